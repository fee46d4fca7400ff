/*
 * Tests the lower layers on their own: MiniJson parsing, and how ApiClient turns HTTP answers into
 * results or ApiException. A loopback HttpServer answers every path with whatever status and body
 * the test last set through answer. Each case therefore sets an answer first and then calls the
 * client method it checks. claimFailure wraps the common case of a claim that must fail and hands
 * back its exception.
 */
package fr.syvilio.vote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The rules that the jobs rest on: MiniJson's parsing and ApiClient's reading of answers. */
class RulesTest {

    private HttpServer http;
    /**
     * volatile because the handler reads these on the HttpServer's thread while the test thread
     * writes them.
     */
    private volatile int status;
    private volatile String body;
    private ApiClient client;

    /** A loopback server that answers every request with {@link #status} and {@link #body}. */
    @BeforeEach
    void start() throws IOException {
        // Port 0 picks a free port, which is read back for the client's base URL.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                // The declared length is the byte count of the UTF-8 body, which differs from the
                // string length for accented text.
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        http.start();
        // Every path gets the same answer, so only the host and port of this base URL matter.
        client = new ApiClient("http://127.0.0.1:" + http.getAddress().getPort() + "/", "t", "test");
    }

    @AfterEach
    void stop() {
        http.stop(0);
    }

    private void answer(int status, String body) {
        this.status = status;
        this.body = body;
    }

    /** The ApiException that a claim gets from the answer {@code status} / {@code body}. */
    private ApiClient.ApiException claimFailure(int status, String body) throws IOException {
        answer(status, body);
        try {
            client.claim("Steve");
        } catch (ApiClient.ApiException e) {
            return e;
        }
        // fail always throws; returning its result only lets the method compile with its
        // ApiException return type.
        return fail("no ApiException for " + status + " " + body);
    }

    @Test
    void miniJsonReadsValuesAndEscapes() {
        Map<String, Object> json = MiniJson.asObject(MiniJson.parse(
            " {\"a\": [1, -2.5e1, true, false, null, {}, []], \"s\": \"q\\\"b\\\\s\\/n\\nu\\u00e9\", \"n\": 2.7} "));
        // Numbers come back as Double, so 1 is 1.0 and -2.5e1 is -25.0; the empty object and array
        // compare equal to freshly parsed ones.
        assertEquals(Arrays.asList(1.0, -25.0, true, false, null, MiniJson.parse("{}"), MiniJson.parse("[]")),
            json.get("a"));
        assertEquals("q\"b\\s/n\nué", MiniJson.stringOf(json, "s"));
        // 2.7 is truncated to 2; a string under the key gives the default -1 instead.
        assertEquals(2, MiniJson.intOf(json, "n", -1));
        assertEquals(-1, MiniJson.intOf(json, "s", -1));
        // Only a real JSON boolean counts, so the string "true" reads as false.
        assertFalse(MiniJson.boolOf(MiniJson.asObject(MiniJson.parse("{\"b\":\"true\"}")), "b"));
        assertNull(MiniJson.asObject(MiniJson.parse("[]")));
    }

    @Test
    void miniJsonRejectsBadInput() {
        // Each input breaks a different rule: empty text, trailing text, trailing commas, a
        // missing colon, an unquoted key, cut-off or overlong literals, an unterminated string, an
        // unknown, short or non-hex escape, a lone minus, a missing comma and an unexpected
        // character.
        for (String bad : new String[] {"", "{} x", "[1,]", "{\"a\":1,}", "{\"a\" 1}", "{a:1}", "truex", "nul",
                "\"abc", "\"\\q\"", "\"\\u12\"", "\"\\u12zz\"", "-", "[1 2]", "@"}) {
            try {
                MiniJson.parse(bad);
                fail("accepted: " + bad);
            } catch (IllegalArgumentException expected) {
                // Every rejection is an IllegalArgumentException whose message starts with the
                // position prefix.
                assertTrue(expected.getMessage().startsWith("JSON invalide (position "));
            }
        }
    }

    @Test
    void unreadableOrFailedAnswersBecomeApiExceptions() throws IOException {
        ApiClient.ApiException e = claimFailure(502, "<html>Bad gateway</html>");
        assertEquals(502, e.code);
        assertEquals("Réponse illisible (HTTP 502).", e.getMessage());
        // Valid JSON that is not an object is unreadable too, and so is an empty body; the
        // exception code keeps the HTTP status in both cases.
        assertEquals(200, claimFailure(200, "[1]").code);
        assertEquals(500, claimFailure(500, "").code);

        // A code and message in the body win over the HTTP status: a 200 answer still fails, with
        // 403 and the body's text.
        e = claimFailure(200, "{\"code\":403,\"message\":\"Interdit\"}");
        assertEquals(403, e.code);
        assertEquals("Interdit", e.getMessage());
        // With no message in the body, the text falls back to "Erreur" followed by the status.
        assertEquals("Erreur 429", claimFailure(429, "{}").getMessage());
    }

    @Test
    void claimAcceptsOnlyZeroToTwo() throws Exception {
        // 3, -1 and a missing count are all refused as unexpected, with code 500 even though the
        // HTTP status is 200.
        for (String bad : new String[] {"{\"code\":200,\"claimed\":3}", "{\"claimed\":-1}", "{\"code\":200}"}) {
            ApiClient.ApiException e = claimFailure(200, bad);
            assertEquals(500, e.code);
            assertEquals("Réponse inattendue de l'API.", e.getMessage());
        }
        answer(200, "{\"code\":200,\"claimed\":2.9}");
        // 2.9 is accepted and read as 2.
        assertEquals(2, client.claim("Steve"));
    }

    @Test
    void checkTokenSwallowsOnlyNotFound() throws Exception {
        answer(404, "{\"code\":404,\"message\":\"Aucun vote\"}");
        // A 404 returns normally, so the token check treats "no vote" as a working token, while a
        // 401 still throws with its code.
        client.checkToken();
        answer(401, "{\"code\":401,\"message\":\"Token invalide\"}");
        try {
            client.checkToken();
            fail("401 swallowed");
        } catch (ApiClient.ApiException e) {
            assertEquals(401, e.code);
        }
    }

    @Test
    void lastVotesSkipsMalformedEntries() throws Exception {
        // Only two of the four entries are kept: the bare number and the object without playername
        // are dropped, and claimed given as the string "yes" reads as false.
        answer(200, "{\"code\":200,\"votes\":[{\"playername\":\"Steve\",\"claimed\":true}, 1, {\"claimed\":false},"
            + " {\"playername\":\"Alex\",\"claimed\":\"yes\"}]}");
        List<ApiClient.Vote> votes = client.lastVotes();
        assertEquals(2, votes.size());
        assertEquals("Steve", votes.get(0).playerName);
        assertTrue(votes.get(0).claimed);
        assertEquals("Alex", votes.get(1).playerName);
        assertFalse(votes.get(1).claimed);

        // A votes field that is an object instead of an array gives an empty list rather than an
        // error.
        answer(200, "{\"code\":200,\"votes\":{}}");
        assertTrue(client.lastVotes().isEmpty());
    }
}
