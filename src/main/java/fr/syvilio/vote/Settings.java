package fr.syvilio.vote;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything {@code config.yml} configures, as plain fields.
 *
 * <p>{@code messages.*} values may contain Minecraft colour codes written
 * with {@code &}. The placeholders {@code {player}} and {@code {url}} are
 * substituted there and in {@link #rewardCommands} before anything is sent
 * or executed.
 */
final class Settings {

    /**
     * Used when api-url is absent from config.yml.
     */
    String apiUrl = "https://syvilio.fr/api/v1";
    /**
     * Value of the untouched {@code server-token} placeholder.
     * {@link #hasToken()} treats it as "not configured".
     */
    static final String TOKEN_PLACEHOLDER = "COLLE_TON_TOKEN_ICI";

    /**
     * An empty value, or the untouched placeholder, means the plugin stays inactive after load.
     */
    String token = "";
    String voteUrl = "https://syvilio.fr";

    boolean autoClaim = true;
    /** Raised to at least 30 at runtime. */
    int autoClaimIntervalSeconds = 60;

    /**
     * Each entry may contain {player} and {url}. A leading "/" is stripped before dispatch.
     */
    List<String> rewardCommands = new ArrayList<String>();
    String broadcast = "";

    String msgVoteLink = "";
    String msgChecking = "";
    String msgRewarded = "";
    String msgAlreadyClaimed = "";
    String msgNotFound = "";
    String msgError = "";

    /** True once a real token has been configured (not empty, not the placeholder). */
    boolean hasToken() {
        // Whitespace-only tokens count as missing. read() also trims the token before it is
        // stored.
        return token != null
            && !token.trim().isEmpty()
            && !TOKEN_PLACEHOLDER.equals(token.trim());
    }
}
