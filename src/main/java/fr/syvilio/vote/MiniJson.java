/*
 * Parses a JSON text into plain Java values: objects become insertion-ordered maps, arrays lists,
 * strings String, numbers Double, true/false Boolean and null null. parse creates a one-shot
 * parser whose cursor i walks the text; readValue picks a read method from the first character,
 * and those methods recurse for nested values, each leaving i just past what it consumed. Any
 * syntax problem surfaces as an IllegalArgumentException that names the cursor position. The
 * static accessors read typed fields from a parsed object, returning a fallback, null or false
 * when the object or key is missing or the value has another type.
 */
package fr.syvilio.vote;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tiny, dependency-free JSON reader.
 *
 * Strict parser for small payloads: null, booleans, numbers, strings,
 * arrays and objects are all represented with the corresponding java types.
 */
final class MiniJson {

    private final String s;
    /**
     * Cursor into s shared by every read method; error() reports whatever value it holds at the
     * moment of the failure.
     */
    private int i;

    private MiniJson(String s) {
        this.s = s;
    }

    /** Parses a complete JSON document or throws {@link IllegalArgumentException}. */
    static Object parse(String json) {
        MiniJson parser = new MiniJson(json);
        parser.skipWs();
        Object value = parser.readValue();
        parser.skipWs();
        // Rejects anything after the first complete value: "{}x" fails here with i at 2 instead of
        // returning the empty map.
        if (parser.i != parser.s.length()) {
            throw parser.error("contenu inattendu après la valeur");
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asObject(Object value) {
        // Returns null for anything that is not an object, including a JSON null or an array, so
        // callers test for null instead of catching a cast exception.
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    static int intOf(Map<String, Object> object, String key, int fallback) {
        Object v = object == null ? null : object.get(key);
        // Numbers are always parsed as Double, so intValue truncates: 200.0 gives 200 and 1.9
        // gives 1. A missing key, a null object or a non-number value yields fallback.
        return v instanceof Number ? ((Number) v).intValue() : fallback;
    }

    static String stringOf(Map<String, Object> object, String key) {
        Object v = object == null ? null : object.get(key);
        return v instanceof String ? (String) v : null;
    }

    static boolean boolOf(Map<String, Object> object, String key) {
        Object v = object == null ? null : object.get(key);
        // False unless the value is a Boolean true; a missing key or the string "true" both give
        // false.
        return v instanceof Boolean && (Boolean) v;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("JSON invalide (position " + i + ") : " + message);
    }

    private void skipWs() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private Object readValue() {
        if (i >= s.length()) throw error("fin inattendue");
        char c = s.charAt(i);
        if (c == '{') return readObject();
        if (c == '[') return readArray();
        if (c == '"') return readString();
        if (c == 't') return readLiteral("true", Boolean.TRUE);
        if (c == 'f') return readLiteral("false", Boolean.FALSE);
        // Only the first letter picks the literal; readLiteral then requires the whole word, so
        // "nul" or "tru" fail as an unknown literal.
        if (c == 'n') return readLiteral("null", null);
        // Everything not matched above, including a stray ']' or '}', lands here and is rejected
        // when no number character follows.
        return readNumber();
    }

    private Object readLiteral(String word, Object value) {
        if (!s.startsWith(word, i)) throw error("littéral inconnu");
        i += word.length();
        return value;
    }

    private Number readNumber() {
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        // Indexing s at i is in range here because readValue already checked that i is inside the
        // text.
        if (start == i) throw error("caractère inattendu '" + s.charAt(i) + "'");
        try {
            return Double.parseDouble(s.substring(start, i));
        } catch (NumberFormatException e) {
            throw error("nombre invalide");
        }
    }

    private String readString() {
        i++; // opening quote
        StringBuilder out = new StringBuilder();
        while (true) {
            if (i >= s.length()) throw error("chaîne non terminée");
            char c = s.charAt(i++);
            if (c == '"') return out.toString();
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (i >= s.length()) throw error("échappement incomplet");
            char e = s.charAt(i++);
            switch (e) {
                case '"': out.append('"'); break;
                case '\\': out.append('\\'); break;
                case '/': out.append('/'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (i + 4 > s.length()) throw error("séquence \\u incomplète");
                    try {
                        // Turns four hex digits into one UTF-16 unit; a character outside the BMP
                        // arrives as two escapes appended one after the other.
                        out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (NumberFormatException nfe) {
                        throw error("séquence \\u invalide");
                    }
                    i += 4;
                    break;
                default:
                    throw error("échappement inconnu \\" + e);
            }
        }
    }

    private List<Object> readArray() {
        i++; // [
        List<Object> list = new ArrayList<Object>();
        skipWs();
        // The empty array is handled up front because the loop below always expects a value first;
        // "[1,]" fails since the value after the comma starts with ']' and readNumber rejects it.
        if (i < s.length() && s.charAt(i) == ']') {
            i++;
            return list;
        }
        while (true) {
            skipWs();
            list.add(readValue());
            skipWs();
            if (i >= s.length()) throw error("tableau non terminé");
            char c = s.charAt(i++);
            if (c == ']') return list;
            if (c != ',') throw error("',' ou ']' attendu");
        }
    }

    private Map<String, Object> readObject() {
        i++; // {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        skipWs();
        if (i < s.length() && s.charAt(i) == '}') {
            i++;
            return map;
        }
        while (true) {
            skipWs();
            // Keys must be quoted strings; an unquoted key or a comma just before '}' fails here.
            if (i >= s.length() || s.charAt(i) != '"') throw error("clé attendue");
            String key = readString();
            skipWs();
            if (i >= s.length() || s.charAt(i++) != ':') throw error("':' attendu");
            skipWs();
            // A repeated key overwrites the earlier value while keeping that key at its first
            // position in the LinkedHashMap.
            map.put(key, readValue());
            skipWs();
            if (i >= s.length()) throw error("objet non terminé");
            char c = s.charAt(i++);
            if (c == '}') return map;
            if (c != ',') throw error("',' ou '}' attendu");
        }
    }
}
