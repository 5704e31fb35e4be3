// Stand-in server (no Paper, Spigot or Folia can be had here): loads plug-ins and runs a console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A plain server for one world: it loads each plug-in by its plugin.yml, routes commands and events
 * to it and keeps the console. Every console line maps to one method here, which tests call directly.
 * What the console and players receive is printed and kept in {@link #lines}.
 */
public class StandInServer implements Server, PluginManager, ConsoleCommandSender {

    private static final String USAGE = "Lines: join NAME [client-locale] | NAME /COMMAND ... | console /COMMAND ..."
            + " | NAME tab /COMMAND ... | NAME place X Y Z MATERIAL | NAME break X Y Z | set X Y Z MATERIAL"
            + " | fall X Y Z | summon X Y Z MATERIAL | piston X Y Z FACE extend|retract | block X Y Z | tick N"
            + " | quit NAME | stop";

    public final File folder;
    public final boolean folia;
    public final StandInWorld world = new StandInWorld(this);
    public final Ticks scheduler;
    public final List<String> lines = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(EventHandler annotation, Listener listener, Method method) {
    }

    /** A player on an offline server: the UUID comes from the name, the same every run. */
    private record StandInPlayer(StandInServer server, String name, UUID getUniqueId, String getLocale) implements Player {
        @Override
        public void sendMessage(String message) {
            server.print("[" + name + "] " + message);
        }

        @Override
        public void remove() {
        }
    }

    public StandInServer(File folder, boolean folia) {
        this.folder = folder;
        this.folia = folia;
        this.scheduler = new Ticks(folia);
        Bukkit.setServer(this);
    }

    /** Starts in run/ with the built jar in its plugins folder and reads console lines until stop. */
    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        File plugins = new File("run/plugins");
        plugins.mkdirs();
        Path jar = Path.of(System.getProperty("plugin.jar"));
        Files.copy(jar, plugins.toPath().resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        StandInServer server = new StandInServer(new File("run"), Arrays.asList(args).contains("--folia"));
        for (File file : plugins.listFiles((dir, name) -> name.endsWith(".jar"))) {
            server.load(file);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            try {
                if (!line.isBlank()) server.console(line);
            } catch (RuntimeException e) {
                server.print("Error: " + e);
                server.print(USAGE);
            }
        }
        server.stop();
    }

    /** Loads the plug-in in a jar or classes folder by its plugin.yml and enables it. */
    public JavaPlugin load(File source) throws IOException {
        PluginLoader loader = new PluginLoader(this, source);
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) loader.loadClass((String) loader.description.get("main"))
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + source, e);
        }
        Object names = loader.description.get("commands");
        if (names instanceof Map<?, ?> map) {
            map.keySet().forEach(name -> commands.put(String.valueOf(name).toLowerCase(), plugin));
        }
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        // Bukkit disables plug-ins in reverse load order and cancels their tasks, but this stub
        // calls onDisable in load order and leaves the scheduler alone.
        plugins.forEach(JavaPlugin::onDisable);
    }

    public void console(String line) {
        String[] words = line.strip().split(" +");
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 ? words[2] : "en_us");
            case "quit" -> quit(words[1]);
            case "tick" -> scheduler.tick(Integer.parseInt(words[1]));
            case "set" -> world.at(words, 1).setType(Material.valueOf(words[4]));
            case "fall" -> world.fall(world.at(words, 1));
            case "summon" -> world.summon(world.at(words, 1), Material.valueOf(words[4]));
            case "piston" -> world.piston(world.at(words, 1), BlockFace.valueOf(words[4]), words[5].equals("extend"));
            case "block" -> print(world.at(words, 1).toString());
            default -> {
                CommandSender sender = words[0].equals("console") ? this : players.get(words[0]);
                if (sender == null || words.length < 2) throw new IllegalArgumentException(line);
                switch (words[1]) {
                    case "tab" -> print(String.valueOf(tab(sender, line.substring(line.indexOf('/')))));
                    case "place" -> world.place((Player) sender, world.at(words, 2), Material.valueOf(words[5]));
                    case "break" -> world.breakBlock((Player) sender, world.at(words, 2));
                    default -> command(sender, line.strip().substring(words[0].length()).strip());
                }
            }
        }
    }

    /**
     * Unlike a real server, joining fires no PlayerJoinEvent, so listeners see only the quit.
     */
    public Player join(String name, String clientLocale) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new StandInPlayer(this, name, uuid, clientLocale);
        players.put(name, player);
        print(name + " joined the game");
        return player;
    }

    public void quit(String name) {
        Player player = players.remove(name);
        if (player == null) throw new IllegalArgumentException("No player " + name);
        call(new PlayerQuitEvent(player));
        print(name + " left the game");
    }

    /** A line like "/shotcrete lang ja", routed by the command names in plugin.yml. */
    public void command(CommandSender sender, String line) {
        if (!line.startsWith("/")) throw new IllegalArgumentException(line);
        String[] words = line.substring(1).split(" ");
        JavaPlugin plugin = commands.get(words[0].toLowerCase());
        if (plugin == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else {
            // The boolean from onCommand is ignored here, while Bukkit sends the command's usage
            // message when it returns false.
            plugin.onCommand(sender, new Command(words[0]) { }, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** What tab completion offers for the line; a trailing space starts an empty next word. */
    public List<String> tab(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" ", -1);
        JavaPlugin plugin = commands.get(words[0].toLowerCase());
        // When onTabComplete returns null, Bukkit falls back to online player names, but this stub
        // returns the null, which the console prints as "null".
        return plugin == null ? List.of()
                : plugin.onTabComplete(sender, new Command(words[0]) { }, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Runs the handlers by priority, LOWEST to MONITOR, skipping ignoreCancelled ones once cancelled. */
    public <T extends Event> T call(T event) {
        for (Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            if (handler.annotation.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                // Bukkit catches and logs a handler's exception and goes on to the next handler,
                // but here it propagates to the caller and stops the remaining handlers.
                throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }

    public void print(String line) {
        System.out.println(line);
        lines.add(line);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, while Bukkit also registers the listener class's own
        // non-public @EventHandler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(annotation, listener, method));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation.priority()));
    }

    @Override
    public void sendMessage(String message) {
        print(message);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this;
    }

    @Override
    public Ticks getScheduler() {
        return scheduler;
    }

    @Override
    public World getWorld(UUID uid) {
        return world.getUID().equals(uid) ? world : null;
    }
}
