package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Syvilio vote API, which cannot be reached here: a small working replacement on
 * the loopback address, built on the JDK's HTTP server. Every call needs
 * {@code Authorization: Bearer <token>}; the HTTP status is the body's {@code code}. It answers
 * {@code .../votes/claim-username}, {@code .../votes/last} and {@code .../votes/check} from the
 * votes recorded, each by the console line {@code vote <player>}, as when a player votes on the site.
 *
 * <p>{@code java -cp standin-server.jar standin.VoteApi <port> <token>}
 */
public final class VoteApi implements HttpHandler {

    private static final class Vote {
        final String playerName;
        boolean claimed;

        Vote(String playerName) {
            this.playerName = playerName;
        }
    }

    /** Newest first. */
    private final List<Vote> votes = new ArrayList<Vote>();
    private final String token;
    private final HttpServer http;

    /** Starts serving on 127.0.0.1:{@code port} (0 picks a free port). */
    public VoteApi(int port, String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Records a vote of {@code playerName}, not yet claimed. */
    public synchronized void vote(String playerName) {
        votes.add(0, new Vote(playerName));
    }

    /** 1 when the player's oldest unclaimed vote is now claimed, 2 when all are claimed, 0 when none. */
    private int claim(String playerName) {
        int claimed = 0;
        for (int i = votes.size() - 1; i >= 0; i--) {
            Vote vote = votes.get(i);
            if (!vote.playerName.equalsIgnoreCase(playerName)) continue;
            if (!vote.claimed) {
                vote.claimed = true;
                return 1;
            }
            claimed = 2;
        }
        return claimed;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String playerName = param(exchange.getRequestURI().getRawQuery(), "playername");
        int code = 200;
        String body;
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            body = ",\"message\":\"Token invalide ou manquant.\"";
        } else if (path.endsWith("/votes/claim-username")) {
            body = ",\"claimed\":" + claim(playerName);
        } else if (path.endsWith("/votes/last")) {
            StringBuilder list = new StringBuilder();
            for (Vote vote : votes) {
                list.append(list.length() == 0 ? "" : ",").append("{\"playername\":\"")
                    .append(vote.playerName.replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\",\"claimed\":").append(vote.claimed).append('}');
            }
            body = ",\"votes\":[" + list + "]";
        } else if (path.endsWith("/votes/check")) {
            boolean voted = false;
            for (Vote vote : votes) voted |= vote.playerName.equalsIgnoreCase(playerName);
            code = voted ? 200 : 404;
            body = voted ? ",\"voted\":true" : ",\"message\":\"Aucun vote pour ce joueur.\"";
        } else {
            code = 404;
            body = ",\"message\":\"Route inconnue.\"";
        }
        byte[] bytes = ("{\"code\":" + code + body + "}").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String param(String query, String name) throws IOException {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        VoteApi api = new VoteApi(Integer.parseInt(args[0]), args[1]);
        System.out.println("Syvilio vote API stand-in on http://127.0.0.1:" + api.getPort()
            + "/api/v1 ; type: vote <player>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && words[0].equals("vote")) {
                api.vote(words[1]);
                System.out.println("Vote recorded for " + words[1]);
            }
        }
    }
}
