/*
 * Bukkit entry point that reads config.yml into a Settings snapshot, builds an ApiClient and a
 * VoteService from it, and schedules a repeating poll when auto-claim is on. The plugin itself is
 * the service's Platform, mapping its callbacks onto the Bukkit scheduler, console commands, chat
 * and logger. /vote shows the vote link and starts a manual claim; /servotevote reload rebuilds
 * everything through load(), check probes the token on an async task and replies on the main
 * thread, and test runs the reward commands directly. Without a token, api and service stay null
 * and the commands that need them answer with an error.
 */
package fr.syvilio.vote;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Syvilio vote plugin for Bukkit / Spigot / Paper.
 *
 * <p>Wires Bukkit (scheduler, commands, players) to the
 * {@link VoteService} through {@link VoteService.Platform}, loads
 * {@code config.yml} and handles the {@code /vote} and
 * {@code /servotevote} commands.
 */
public final class SyvilioVotePlugin extends JavaPlugin
        implements VoteService.Platform, TabExecutor {

    /**
     * Starts as default Settings so the field holds a usable object before onEnable; load()
     * replaces it with a fresh instance each time.
     */
    private Settings settings = new Settings();
    private ApiClient api;
    private VoteService service;
    /**
     * Repeating poll task; null when auto-claim is off or no token is configured.
     */
    private BukkitTask pollTask;

    @Override
    public void onEnable() {
        // Creates plugins/SyvilioVote/config.yml from the bundled default.
        // Existing configurations are never overwritten.
        saveDefaultConfig();
        load();
    }

    @Override
    public void onDisable() {
        // Stops the repeating poll; main-thread callbacks of async work still running are dropped
        // by sync once the plugin is disabled.
        if (pollTask != null) pollTask.cancel();
    }

    /** (Re)reads config.yml and rebuilds the services. */
    private void load() {
        // Cancelled first so the old task can no longer call poll on the service that is replaced
        // below.
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        // Re-reads the file from disk; without it a reload command would reuse the configuration
        // cached at startup.
        reloadConfig();
        settings = read(getConfig());
        // Cleared before the token check so that, with no token, commands see null and report it
        // instead of using the previous configuration's client.
        api = null;
        service = null;

        if (!settings.hasToken()) {
            getLogger().warning("Aucun token configuré : ouvre plugins/SyvilioVote/"
                + "config.yml, colle le token de ton serveur (dashboard Syvilio) "
                + "puis tape /servotevote reload.");
            return;
        }

        api = new ApiClient(settings.apiUrl, settings.token, getDescription().getVersion());
        service = new VoteService(settings, api, this);

        if (settings.autoClaim) {
            // Poll at most once per 30 s no matter what the config says.
            long period = Math.max(30, settings.autoClaimIntervalSeconds) * 20L;
            pollTask = Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
                @Override
                public void run() {
                    // Reads the service field when the task runs; load() cancels this task before
                    // it reassigns that field.
                    service.poll();
                }
            }, period, period);
        }

        getLogger().info("Prêt : récompenses de vote "
            + (settings.autoClaim
                ? "automatiques (toutes les " + Math.max(30, settings.autoClaimIntervalSeconds)
                    + " s) et via /vote."
                : "via /vote uniquement."));
    }

    private Settings read(FileConfiguration config) {
        Settings s = new Settings();
        // Missing keys fall back to the Settings defaults; URL and token values are trimmed so
        // stray spaces do not end up in requests or defeat the token check.
        s.apiUrl = config.getString("api-url", s.apiUrl).trim();
        // An absent token reads as empty, which hasToken treats as not configured.
        s.token = config.getString("server-token", "").trim();
        s.voteUrl = config.getString("vote-url", s.voteUrl).trim();
        s.autoClaim = config.getBoolean("auto-claim.enabled", true);
        s.autoClaimIntervalSeconds = config.getInt("auto-claim.interval-seconds", s.autoClaimIntervalSeconds);
        // Copied into a mutable list owned by this Settings instance.
        s.rewardCommands = new ArrayList<String>(config.getStringList("rewards.commands"));
        s.broadcast = config.getString("rewards.broadcast", "");
        s.msgVoteLink = config.getString("messages.vote-link", "");
        s.msgChecking = config.getString("messages.checking", "");
        s.msgRewarded = config.getString("messages.rewarded", "");
        s.msgAlreadyClaimed = config.getString("messages.already-claimed", "");
        s.msgNotFound = config.getString("messages.not-found", "");
        s.msgError = config.getString("messages.error", "");
        return s;
    }

    // ------------------------------------------------------------------
    // VoteService.Platform (Bukkit bindings)
    // ------------------------------------------------------------------

    @Override
    public Collection<String> onlinePlayers() {
        List<String> names = new ArrayList<String>();
        for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
        return names;
    }

    @Override
    public void async(Runnable task) {
        // Scheduling is skipped once the plugin is disabled, so callbacks arriving after shutdown
        // are dropped.
        if (isEnabled()) Bukkit.getScheduler().runTaskAsynchronously(this, task);
    }

    @Override
    public void sync(Runnable task) {
        if (isEnabled()) Bukkit.getScheduler().runTask(this, task);
    }

    @Override
    public void dispatch(String command) {
        // Runs with console rights; VoteService has already stripped any leading slash from the
        // command text.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }

    private static String color(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    @Override
    public void broadcast(String message) {
        Bukkit.broadcastMessage(color(message));
    }

    @Override
    public void tell(String playerName, String message) {
        Player player = Bukkit.getPlayerExact(playerName);
        // Offline players (exact name match) and empty messages get nothing, so an empty config
        // message turns that notice off.
        if (player != null && !message.isEmpty()) player.sendMessage(color(message));
    }

    @Override
    public void log(String message) {
        getLogger().info(message);
    }

    @Override
    public void warn(String message) {
        getLogger().warning(message);
    }

    // ------------------------------------------------------------------
    // Commands
    // ------------------------------------------------------------------

    @Override
    public boolean onCommand(CommandSender sender, Command command,
                             String label, String[] args) {
        // Any command other than vote is handled as the administration command further down.
        String name = command.getName();

        // `/vote` — shows the vote link to the player, then checks
        // asynchronously whether they have a vote to claim.
        if (name.equalsIgnoreCase("vote")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("Cette commande est réservée aux joueurs.");
                return true;
            }
            if (service == null) {
                sender.sendMessage(ChatColor.RED + "Le vote n'est pas encore configuré sur ce serveur.");
                return true;
            }
            Player player = (Player) sender;
            player.sendMessage(color(settings.msgVoteLink
                .replace("{url}", settings.voteUrl)
                .replace("{player}", player.getName())));
            if (!settings.msgChecking.isEmpty()) player.sendMessage(color(settings.msgChecking));
            // Manual claim, so every outcome, including not found or already claimed, is reported
            // back to the player.
            service.claim(player.getName(), true);
            return true;
        }

        // `/servotevote ...` — administration.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // With no argument sub is empty and falls through to the usage text.
        if (sub.equals("reload")) {
            load();
            sender.sendMessage(ChatColor.GREEN + "SyvilioVote : configuration rechargée."
                + (service == null ? ChatColor.RED + " (token manquant)" : ""));
        } else if (sub.equals("check")) {
            if (api == null) {
                sender.sendMessage(ChatColor.RED + "Token manquant dans config.yml.");
                return true;
            }
            sender.sendMessage(ChatColor.GRAY + "Test de la connexion à Syvilio…");
            // Copied into a final local so the async task keeps this client even if a reload
            // replaces api meanwhile.
            final ApiClient client = api;
            async(new Runnable() {
                @Override
                public void run() {
                    String message;
                    try {
                        // Blocking HTTP call kept off the main thread; a 404 from the probe
                        // already counts as success inside checkToken.
                        client.checkToken();
                        message = ChatColor.GREEN
                            + "Connexion à Syvilio OK : le token est valide et l'API de vote est active.";
                    } catch (ApiClient.ApiException e) {
                        message = ChatColor.RED + "Refusé par Syvilio (" + e.code
                            + ") : " + e.getMessage();
                    } catch (IOException e) {
                        message = ChatColor.RED + "Syvilio est injoignable : " + e.getMessage();
                    }
                    final String result = message;
                    // The reply goes back through sync so the sender is messaged from the main
                    // thread.
                    sync(new Runnable() {
                        @Override
                        public void run() {
                            sender.sendMessage(result);
                        }
                    });
                }
            });
        } else if (sub.equals("test")) {
            if (service == null) {
                sender.sendMessage(ChatColor.RED + "Token manquant dans config.yml.");
                return true;
            }
            // An explicit name must match an online player exactly; without one a player targets
            // themselves and the console gets the usage error.
            Player target = args.length > 1 ? Bukkit.getPlayerExact(args[1])
                : (sender instanceof Player ? (Player) sender : null);
            if (target == null) {
                sender.sendMessage(ChatColor.RED
                    + "Indique un joueur en ligne : /servotevote test <joueur>");
                return true;
            }
            // Calls giveRewards directly, skipping the API, so commands, message and broadcast run
            // as for a real vote.
            service.giveRewards(target.getName());
            sender.sendMessage(ChatColor.GREEN + "Récompenses de test exécutées pour "
                + target.getName() + " (aucun vote n'est consommé).");
        } else {
            sender.sendMessage(ChatColor.YELLOW + "/servotevote reload"
                + ChatColor.GRAY + " — recharge config.yml");
            sender.sendMessage(ChatColor.YELLOW + "/servotevote check"
                + ChatColor.GRAY + " — teste le token et la connexion");
            sender.sendMessage(ChatColor.YELLOW + "/servotevote test [joueur]"
                + ChatColor.GRAY + " — exécute les commandes de récompense");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        List<String> out = new ArrayList<String>();
        // Suggests only for the first argument of servotevote; an empty prefix matches all three
        // options.
        if (!command.getName().equalsIgnoreCase("servotevote") || args.length != 1) return out;
        for (String option : new String[] {"reload", "check", "test"}) {
            if (option.startsWith(args[0].toLowerCase(Locale.ROOT))) out.add(option);
        }
        return out;
    }
}
