package fr.syvilio.vote;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Core of the plugin: claiming votes and paying rewards.
 *
 * <p>Free of any Bukkit type: everything server-specific goes through the
 * {@link Platform} callbacks implemented by the plugin.
 *
 * <p>Threading:
 * <ul>
 *   <li>The blocking API call happens on an async task
 *       ({@link Platform#async(Runnable)}).</li>
 *   <li>Results are handed back to the main thread
 *       ({@link Platform#sync(Runnable)}) and reward commands are
 *       dispatched as the console.</li>
 * </ul>
 */
final class VoteService {

    /** Bukkit-side bindings injected by the plugin. */
    interface Platform {
        /** Usernames of the players currently connected. */
        Collection<String> onlinePlayers();
        /** Runs {@code task} off the main thread. */
        void async(Runnable task);
        /** Runs {@code task} on the main thread. */
        void sync(Runnable task);
        /** Dispatches {@code command} as the console. */
        void dispatch(String command);
        /** Colours {@code message} and broadcasts it to every player. */
        void broadcast(String message);
        /** Colours {@code message} and sends it to {@code playerName} if online. */
        void tell(String playerName, String message);
        /** Logs an information line. */
        void log(String message);
        /** Logs a warning (configuration problems, API errors...). */
        void warn(String message);
    }

    /**
     * Fixed for this instance's lifetime. A reload builds a new VoteService with fresh settings
     * and a fresh client.
     */
    private final Settings settings;
    private final ApiClient api;
    private final Platform platform;

    /** Player names (lowercased) with an API call currently running. */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();

    /**
     * Set before the async call and cleared only in its main-thread callback, so a slow call
     * blocks further polls until it returns.
     */
    private volatile boolean pollRunning;
    /** True while the API keeps failing, to warn only once per outage. */
    private volatile boolean apiProblemLogged;

    VoteService(Settings settings, ApiClient api, Platform platform) {
        this.settings = settings;
        this.api = api;
        this.platform = platform;
    }

    /** Replaces {player} and {url} in a configuration message. */
    private String fmt(String pattern, String playerName) {
        // Example: "Merci {player} !" for Steve gives "Merci Steve !".
        return pattern.replace("{player}", playerName).replace("{url}", settings.voteUrl);
    }

    // ------------------------------------------------------------------
    // Claims (/vote command, and online players found by auto polls)
    // ------------------------------------------------------------------

    /**
     * Asynchronously asks the API whether {@code playerName} voted, and
     * rewards them when a claimable vote is found.
     *
     * @param manual when true (a human ran {@code /vote}) every outcome is
     *               reported to the player; an auto poll only reacts to
     *               fresh votes.
     */
    void claim(final String playerName, final boolean manual) {
        // Root-locale lowercasing makes "Steve" and "steve" share one in-flight slot.
        final String key = playerName.toLowerCase(Locale.ROOT);
        // Dropped silently when a claim is already running for this player.
        if (!inFlight.add(key)) return;

        platform.async(new Runnable() {
            @Override
            public void run() {
                int claimed = -1;
                String error = null;
                try {
                    claimed = api.claim(playerName);
                } catch (ApiClient.ApiException e) {
                    error = e.getMessage();
                } catch (IOException e) {
                    error = "réseau : " + e.getMessage();
                } catch (RuntimeException e) {
                    error = e.toString();
                }
                final int result = claimed;
                final String failure = error;
                platform.sync(new Runnable() {
                    @Override
                    public void run() {
                        // Freed before handling, so the player can claim again as soon as the
                        // result is known.
                        inFlight.remove(key);
                        handleClaim(playerName, result, failure, manual);
                    }
                });
            }
        });
    }

    /** Main-thread follow-up of {@link #claim(String, boolean)}. */
    private void handleClaim(String playerName, int claimed, String failure,
                             boolean manual) {
        if (failure != null) {
            platform.warn("Réclamation du vote de " + playerName + " impossible : " + failure);
            if (manual) platform.tell(playerName, settings.msgError);
            return;
        }
        // 1 is a fresh claim and gets rewarded. 2 selects the already-claimed message, and 0 the
        // not-found message. An auto poll stays silent on 0 and 2.
        if (claimed == 1) {
            giveRewards(playerName);
        } else if (manual) {
            platform.tell(playerName, fmt(
                claimed == 2 ? settings.msgAlreadyClaimed : settings.msgNotFound,
                playerName));
        }
    }

    /** Executes the reward commands and announces the reward. */
    void giveRewards(String playerName) {
        for (String template : settings.rewardCommands) {
            // Example: "/give {player} diamond 1" for Steve dispatches "give Steve diamond 1".
            // Blank entries are skipped.
            String command = fmt(template, playerName).trim();
            if (command.startsWith("/")) command = command.substring(1);
            if (!command.isEmpty()) platform.dispatch(command);
        }
        // Skipped by tell() when the rewarded message is empty.
        platform.tell(playerName, fmt(settings.msgRewarded, playerName));
        if (!settings.broadcast.isEmpty()) {
            platform.broadcast(fmt(settings.broadcast, playerName));
        }
        platform.log("Récompense de vote livrée à " + playerName + ".");
    }

    // ------------------------------------------------------------------
    // Automatic polling
    // ------------------------------------------------------------------

    /**
     * Starts one asynchronous {@code /votes/last} round trip, guarded
     * against overlapping runs when the API is slower than the interval.
     */
    void poll() {
        // Polls are started from the main-thread timer, so check-then-set here does not race with
        // another poll().
        if (pollRunning) return;
        pollRunning = true;

        platform.async(new Runnable() {
            @Override
            public void run() {
                List<ApiClient.Vote> votes = null;
                String error = null;
                try {
                    votes = api.lastVotes();
                } catch (ApiClient.ApiException e) {
                    error = e.getMessage();
                } catch (IOException e) {
                    error = "réseau : " + e.getMessage();
                } catch (RuntimeException e) {
                    error = e.toString();
                }
                final String failure = error;
                final List<ApiClient.Vote> unclaimed = votes;
                platform.sync(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared first so that the next timer tick can poll again on any outcome.
                        pollRunning = false;
                        if (failure != null) {
                            // Warns once per outage. The next successful poll resets the flag.
                            if (!apiProblemLogged) {
                                platform.warn("Vérification automatique des votes impossible : " + failure);
                            }
                            apiProblemLogged = true;
                            return;
                        }
                        apiProblemLogged = false;

                        Set<String> pending = new HashSet<String>();
                        for (ApiClient.Vote vote : unclaimed) {
                            // Only entries not yet claimed count, compared case-insensitively.
                            if (!vote.claimed) pending.add(vote.playerName.toLowerCase(Locale.ROOT));
                        }
                        if (pending.isEmpty()) return;

                        // Only online players are claimed for.
                        for (String name : platform.onlinePlayers()) {
                            // Claims use the name as the server knows it. Offline voters get
                            // nothing this round.
                            if (pending.contains(name.toLowerCase(Locale.ROOT))) {
                                claim(name, false);
                            }
                        }
                    }
                });
            }
        });
    }
}
