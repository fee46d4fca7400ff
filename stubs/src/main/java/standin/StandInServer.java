package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for a Bukkit server, not a game: it loads one plug-in (the class that its plugin.yml
 * names as {@code main}), gives it {@code plugins/<name>/} as data folder, enables it, routes the
 * commands that its plugin.yml declares to it, and prints what players and the console receive,
 * broadcasts, log lines and every command that no plug-in owns. A main thread ticks 20 times a
 * second; tests build the server in-process and call {@link #tick()} by hand instead.
 *
 * <p>Console lines: {@code join <player>}, {@code leave <player>}, {@code as <player> <command>},
 * {@code tab <partly typed command>}, {@code stop}; any other line runs as a console command.
 */
public final class StandInServer {

    /** Every line printed, in order. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<String>());
    private final BukkitScheduler scheduler = new BukkitScheduler();
    /** Online players by lowercased name. */
    private final Map<String, Player> players = new LinkedHashMap<String, Player>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }
    };
    private final JavaPlugin plugin;

    /** Loads the plug-in whose plugin.yml {@code loader} holds and enables it, in {@code dir}. */
    public StandInServer(File dir, ClassLoader loader) throws Exception {
        Bukkit.setServer(this);
        PluginDescriptionFile description =
            new PluginDescriptionFile(FileConfiguration.load(loader.getResourceAsStream("plugin.yml")));
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        final String name = description.getName();
        plugin.init(description, new File(dir, "plugins/" + name), new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                print("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }
        });
        print("Enabling " + name + " v" + description.getVersion());
        plugin.setEnabled(true);
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    public synchronized Collection<Player> getOnlinePlayers() {
        return new ArrayList<Player>(players.values());
    }

    public synchronized Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** One main-thread tick. */
    public synchronized void tick() {
        scheduler.tick();
    }

    /** Disables the plug-in, as a server does on stop. */
    public synchronized void stop() {
        print("Disabling " + plugin.getDescription().getName());
        plugin.setEnabled(false);
    }

    /** Runs {@code commandLine} as {@code sender}: the plug-in's commands go to it, others are printed. */
    public synchronized boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = command(words[0]);
        if (command == null) {
            print("[command] " + commandLine);
            return false;
        }
        return plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The plug-in's completions of a partly typed command line, as the Tab key asks for them. */
    public synchronized List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        Command command = command(words[0]);
        return command == null ? Collections.<String>emptyList()
            : plugin.onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private Command command(String label) {
        String name = label.toLowerCase(Locale.ROOT);
        return plugin.isEnabled() && plugin.getDescription().hasCommand(name) ? new Command(name) : null;
    }

    /** Runs one console line (see the class comment). */
    public synchronized void console(String line) {
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            if (words[0].equals("join") && !rest.isEmpty()) {
                players.put(rest.toLowerCase(Locale.ROOT), player(rest));
                print(rest + " joined the game");
            } else if (words[0].equals("leave") && !rest.isEmpty()) {
                players.remove(rest.toLowerCase(Locale.ROOT));
                print(rest + " left the game");
            } else if (words[0].equals("as") && rest.contains(" ")) {
                String[] as = rest.split(" ", 2);
                Player player = getPlayerExact(as[0]);
                if (player == null) print(as[0] + " is not online");
                else dispatchCommand(player, as[1].replaceFirst("^/", ""));
            } else if (words[0].equals("tab")) {
                print("[tab] " + tabComplete(console, line.replaceFirst("^\\s*tab ?", "")));
            } else if (!words[0].isEmpty()) {
                dispatchCommand(console, line.trim().replaceFirst("^/", ""));
            }
        } catch (RuntimeException e) {
            print("[error] " + e);
        }
    }

    private Player player(final String name) {
        return new Player() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void sendMessage(String message) {
                print("[" + name + "] " + message);
            }
        };
    }

    /** {@code java -jar standin-server.jar <plug-in jar>}, run in the folder that holds plugins/. */
    public static void main(String[] args) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()},
            StandInServer.class.getClassLoader());
        final StandInServer server = new StandInServer(new File("."), loader);
        Thread mainThread = new Thread("server-main") {
            @Override
            public void run() {
                while (true) {
                    server.tick();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        mainThread.setDaemon(true);
        mainThread.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) server.console(line);
        server.stop();
        System.exit(0);
    }
}
