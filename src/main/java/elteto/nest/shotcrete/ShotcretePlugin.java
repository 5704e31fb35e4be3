/*
 * Plugin entry point: picks a Folia or Spigot scheduler, loads messages for every listed locale,
 * resolves the server language, and registers the block listener. The scheduler is created before
 * the listener, whose constructor schedules cleanup with it. Commands toggle basic or advanced
 * mode per player, or set a per-player message locale. Two concurrent UUID sets hold each player's
 * mode; the listener reads them through isEnabled and isAdvanced, and turning a mode off also
 * releases that player's protected blocks.
 */
package elteto.nest.shotcrete;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import elteto.nest.shotcrete.lang.MessageManager;
import elteto.nest.shotcrete.lang.PlayerLocaleManager;
import elteto.nest.shotcrete.scheduler.FoliaScheduler;
import elteto.nest.shotcrete.scheduler.SpigotScheduler;
import elteto.nest.shotcrete.scheduler.TaskScheduler;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.StringUtil;

public class ShotcretePlugin extends JavaPlugin {

    /**
     * Serves both as the list of message files preloaded at startup and as the tab-completion
     * choices for "lang".
     */
    private static final List<String> SUPPORTED_LOCALES = Arrays.asList("ja", "en", "zh", "ko", "es", "pt", "ru", "de", "fr");

    /** Read and changed from region threads on Folia, so the sets are concurrent. */
    private final Set<UUID> enabledPlayers = ConcurrentHashMap.newKeySet();
    /**
     * The toggles below keep every advanced player in enabledPlayers as well, so advanced mode
     * implies enabled.
     */
    private final Set<UUID> advancedPlayers = ConcurrentHashMap.newKeySet();

    private ShotcreteListener listener;
    private MessageManager messageManager;
    private PlayerLocaleManager playerLocaleManager;
    private TaskScheduler taskScheduler;

    @Override
    public void onEnable() {
        // Initialize scheduler (Folia or Spigot)
        try {
            // The presence of this class selects the Folia scheduler; ClassNotFoundException falls
            // back to the Spigot one.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            this.taskScheduler = new FoliaScheduler(this);
        } catch (ClassNotFoundException e) {
            this.taskScheduler = new SpigotScheduler(this);
        }

        // Save default config
        saveDefaultConfig();

        // Initialize language system (load ALL locales for per-player support)
        messageManager = new MessageManager(this);
        // Every locale is loaded up front so any player's chosen language is available without
        // loading later.
        for (String lang : SUPPORTED_LOCALES) {
            messageManager.load(lang);
        }
        // A missing key or "auto" uses the JVM's default language if it is supported, otherwise
        // English; a JVM language of "ja" gives "ja", while "it" gives "en".
        String serverLang = getConfig().getString("language", "auto");
        if ("auto".equalsIgnoreCase(serverLang)) {
            String jvmLang = Locale.getDefault().getLanguage();
            serverLang = messageManager.isSupported(jvmLang) ? jvmLang : "en";
        }
        messageManager.loadServer(serverLang);
        playerLocaleManager = new PlayerLocaleManager(this, messageManager);

        listener = new ShotcreteListener(this);
        getServer().getPluginManager().registerEvents(listener, this);

        // Startup message (server locale only — no player context)
        String enabledMsg = messageManager.get(messageManager.getServerLocale(), "plugin.enabled");
        // Translates '&' colour codes before sending the message to the console.
        getServer().getConsoleSender().sendMessage(
                ChatColor.translateAlternateColorCodes('&', enabledMsg));
    }

    @Override
    public void onDisable() {
        // Player modes and protection data are cleared before the scheduler's tasks are cancelled.
        enabledPlayers.clear();
        advancedPlayers.clear();
        if (listener != null) {
            listener.clearAllProtected();
        }
        if (taskScheduler != null) {
            taskScheduler.cancelAll();
        }

        String disabledMsg = messageManager.get(messageManager.getServerLocale(), "plugin.disabled");
        getServer().getConsoleSender().sendMessage(
                ChatColor.translateAlternateColorCodes('&', disabledMsg));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-players get the English message; every path returns true, so Bukkit never prints the
        // command's usage text.
        if (!(sender instanceof Player)) {
            sender.sendMessage(messageManager.get("en", "error.player_only"));
            return true;
        }

        Player player = (Player) sender;

        // Sub-command: lang [locale|reset]
        if (args.length >= 1 && args[0].equalsIgnoreCase("lang")) {
            handleLangCommand(player, args);
            return true;
        }

        // Sub-command: advanced
        if (args.length >= 1 && args[0].equalsIgnoreCase("advanced")) {
            handleAdvancedToggle(player);
            return true;
        }

        // "lang" and "advanced" are matched case-insensitively first; a bare command toggles basic
        // mode, and any other argument gets the unknown-subcommand message.
        if (args.length == 0) {
            handleToggle(player);
            return true;
        }

        player.sendMessage(messageManager.getFor(player, playerLocaleManager, "error.unknown_sub"));
        return true;
    }

    /**
     * Example: a player in basic mode who runs "advanced" gets both flags; running it again
     * removes both and releases every block they own.
     */
    private void handleAdvancedToggle(Player player) {
        UUID uuid = player.getUniqueId();
        if (advancedPlayers.contains(uuid)) {
            advancedPlayers.remove(uuid);
            enabledPlayers.remove(uuid);
            listener.unprotectByPlayer(uuid);
            player.sendMessage(messageManager.getFor(player, playerLocaleManager, "toggle.advanced_disabled"));
        } else {
            advancedPlayers.add(uuid);
            enabledPlayers.add(uuid);
            player.sendMessage(messageManager.getFor(player, playerLocaleManager, "toggle.advanced_enabled"));
        }
    }

    /**
     * Turning basic mode off also drops advanced mode; turning it on leaves advanced mode off.
     */
    private void handleToggle(Player player) {
        UUID uuid = player.getUniqueId();
        if (enabledPlayers.contains(uuid)) {
            enabledPlayers.remove(uuid);
            advancedPlayers.remove(uuid);
            listener.unprotectByPlayer(uuid);
            player.sendMessage(messageManager.getFor(player, playerLocaleManager, "toggle.disabled"));
        } else {
            enabledPlayers.add(uuid);
            player.sendMessage(messageManager.getFor(player, playerLocaleManager, "toggle.enabled"));
        }
    }

    private void handleLangCommand(Player player, String[] args) {
        // With no locale argument, prints the usage line and the list of locales, then stops.
        if (args.length < 2) {
            player.sendMessage(messageManager.getFor(player, playerLocaleManager, "lang.usage"));
            player.sendMessage(messageManager.getFor(player, playerLocaleManager, "lang.list"));
            return;
        }

        // Lowercased, so "EN" is accepted as "en".
        String input = args[1].toLowerCase();

        if (input.equals("reset")) {
            // Null clears the player's override; the confirmation that follows uses whatever
            // locale then applies.
            playerLocaleManager.setLocale(player, null);
            // Confirm in the locale that applies after the reset
            player.sendMessage(messageManager.getFor(player, playerLocaleManager, "lang.reset"));
            return;
        }

        if (!messageManager.isSupported(input)) {
            // Show error message in the player's current resolved locale
            player.sendMessage(messageManager.get(playerLocaleManager.resolveLocale(player), "lang.invalid", "locale", input));
            player.sendMessage(messageManager.getFor(player, playerLocaleManager, "lang.list"));
            return;
        }

        playerLocaleManager.setLocale(player, input);
        // Show confirmation in the NEW locale
        player.sendMessage(messageManager.get(input, "lang.set", "locale", input));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completes only the first argument, or the second after "lang" (locales plus "reset"), by
        // case-insensitive prefix, and sorts the result.
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            StringUtil.copyPartialMatches(args[0], Arrays.asList("advanced", "lang"), completions);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("lang")) {
            List<String> options = new ArrayList<>(SUPPORTED_LOCALES);
            options.add("reset");
            StringUtil.copyPartialMatches(args[1], options, completions);
        }

        Collections.sort(completions);
        return completions;
    }

    /**
     * Read by the listener on every place and break event.
     */
    public boolean isEnabled(Player player) {
        return enabledPlayers.contains(player.getUniqueId());
    }

    /**
     * Called on quit; clears both flags without releasing blocks, which the listener does next.
     */
    public void removeEnabledPlayer(UUID uuid) {
        enabledPlayers.remove(uuid);
        advancedPlayers.remove(uuid);
    }

    public boolean isAdvanced(Player player) {
        return advancedPlayers.contains(player.getUniqueId());
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public PlayerLocaleManager getPlayerLocaleManager() {
        return playerLocaleManager;
    }

    public TaskScheduler getTaskScheduler() {
        return taskScheduler;
    }
}
