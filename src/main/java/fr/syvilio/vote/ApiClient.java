package fr.syvilio.vote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Minimal client for the Syvilio public vote API
 * ({@code GET /votes/claim-username} and {@code GET /votes/last}).
 *
 * <p>A response whose {@code code} is not 200 is turned into an
 * {@link ApiException} carrying that code so that callers can decide
 * how to react.
 */
final class ApiClient {

    /** API-level failure, carrying the HTTP-equivalent code. */
    static final class ApiException extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One entry of {@code GET /votes/last}. */
    static final class Vote {
        final String playerName;
        final boolean claimed;

        Vote(String playerName, boolean claimed) {
            this.playerName = playerName;
            this.claimed = claimed;
        }
    }

    /**
     * Upper bound on a response body: 1 << 20 = 1,048,576 bytes. read() aborts with an IOException
     * once more than this has been buffered.
     */
    private static final int MAX_BODY_BYTES = 1 << 20;

    private final String baseUrl;
    private final String token;
    private final String userAgent;

    ApiClient(String apiUrl, String token, String pluginVersion) {
        // Trailing slash is tolerated: the endpoint path always starts with "/".
        this.baseUrl = apiUrl.endsWith("/")
            ? apiUrl.substring(0, apiUrl.length() - 1)
            : apiUrl;
        this.token = token;
        this.userAgent = "SyvilioVote/" + pluginVersion + " (+https://syvilio.fr)";
    }

    /**
     * Calls {@code /votes/claim-username} and returns its {@code claimed}
     * field: {@code 0}, {@code 1} or {@code 2}. Any other value is reported
     * as an unexpected response.
     */
    int claim(String playerName) throws ApiException, IOException {
        // Extra parameters start with "&" because get() always puts "?standard_http_code=true"
        // first. The name is URL-encoded, so a space is sent as "+".
        Map<String, Object> json = get("/votes/claim-username",
            "&playername=" + enc(playerName));
        // -1 is the fallback when "claimed" is missing or not a number, so the range check below
        // rejects it. Numbers arrive as doubles and are truncated, so 1.9 becomes 1.
        int claimed = MiniJson.intOf(json, "claimed", -1);
        if (claimed < 0 || claimed > 2) {
            // Reported as 500 even though the HTTP exchange itself succeeded.
            throw new ApiException(HttpURLConnection.HTTP_INTERNAL_ERROR, "Réponse inattendue de l'API.");
        }
        return claimed;
    }

    /** Calls {@code /votes/last} and returns the listed votes. */
    List<Vote> lastVotes() throws ApiException, IOException {
        Map<String, Object> json = get("/votes/last", "");
        // A missing or non-array "votes" gives an empty list, not an error. Entries that are not
        // objects, or that lack a string "playername", are skipped. A missing or non-boolean
        // "claimed" reads as false.
        Object votes = json.get("votes");
        List<Vote> result = new ArrayList<Vote>();
        if (votes instanceof List) {
            for (Object v : (List<?>) votes) {
                Map<String, Object> vote = MiniJson.asObject(v);
                String name = vote == null ? null : MiniJson.stringOf(vote, "playername");
                if (name != null) {
                    result.add(new Vote(name, MiniJson.boolOf(vote, "claimed")));
                }
            }
        }
        return result;
    }

    /**
     * Token validity probe (used by the {@code check} sub-command) against
     * {@code /votes/check} with a dummy player name. A 404 answer counts as
     * success; any other error is rethrown.
     */
    void checkToken() throws ApiException, IOException {
        try {
            get("/votes/check", "&playername=syvilio-token-check");
        } catch (ApiException e) {
            // Only a 404 is swallowed. 401, 500, unreadable bodies and network errors all reach
            // the caller.
            if (e.code != HttpURLConnection.HTTP_NOT_FOUND) throw e;
        }
    }

    private Map<String, Object> get(String path, String params)
            throws ApiException, IOException {
        // The standard_http_code flag is always the first query parameter, which is why every
        // params string must begin with "&" or be empty.
        URL url = new URL(baseUrl + path + "?standard_http_code=true" + params);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        try {
            http.setConnectTimeout(5000);
            http.setReadTimeout(10000);
            http.setRequestProperty("Authorization", "Bearer " + token);
            http.setRequestProperty("Accept", "application/json");
            http.setRequestProperty("User-Agent", userAgent);

            // For statuses >= 400, getInputStream() throws, so the error stream is read instead.
            // It can be null, which is treated as an empty body.
            int status = http.getResponseCode();
            InputStream stream = status >= 400
                ? http.getErrorStream() : http.getInputStream();
            // An empty body fails to parse, and the caller then gets an ApiException carrying the
            // HTTP status.
            String body = stream == null ? "" : read(stream);

            Map<String, Object> json;
            try {
                json = MiniJson.asObject(MiniJson.parse(body));
            } catch (IllegalArgumentException e) {
                throw new ApiException(status, "Réponse illisible (HTTP " + status + ").");
            }
            // Valid JSON that is not an object, such as an array or a bare number, is rejected the
            // same way.
            if (json == null) {
                throw new ApiException(status, "Réponse illisible (HTTP " + status + ").");
            }

            // The body code wins; the HTTP status is used when it is missing.
            int code = MiniJson.intOf(json, "code", status);
            // With no "code" field, an HTTP 200 response is accepted as is.
            if (code != HttpURLConnection.HTTP_OK) {
                String message = MiniJson.stringOf(json, "message");
                throw new ApiException(code, message != null ? message : "Erreur " + code);
            }
            return json;
        } finally {
            // Runs on every path, including the exceptions thrown above.
            http.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                // The size check runs after each write, so up to one extra 4096-byte buffer can be
                // held before the abort.
                if (out.size() > MAX_BODY_BYTES) {
                    throw new IOException("Réponse trop volumineuse.");
                }
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            // The stream is closed even when the size limit throws.
            in.close();
        }
    }

    private static String enc(String value) throws IOException {
        // Form encoding in UTF-8. UnsupportedEncodingException is an IOException, which explains
        // the declared throws.
        return URLEncoder.encode(value, "UTF-8");
    }
}
