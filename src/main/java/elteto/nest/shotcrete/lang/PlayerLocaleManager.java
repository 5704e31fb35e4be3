/*
 * Chooses the message locale for each player and stores manual per-player choices in
 * shotcrete_players.yml under players.<uuid>.locale. The constructor reads that file into an
 * in-memory map, and setLocale updates both the map and the YAML tree, then writes the file at
 * once. resolveLocale tries, in order, the manual choice, the client's language code, the plugin
 * config "language" value, the JVM default language and finally "en". It accepts each automatic
 * candidate only if MessageManager.isSupported finds a file for it.
 */
package elteto.nest.shotcrete.lang;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * プレイヤーごとの言語設定を管理するクラス。
 * プレイヤーのMinecraftクライアントのロケール、または手動で設定された
 * 言語設定（shotcrete_players.yml）を読み込み、メッセージ送信用のロケールを解決します。
 */
public class PlayerLocaleManager {

    private final Plugin plugin;
    private final MessageManager messageManager;

    /**
     * Mirrors the locale entries in config; load and setLocale keep the two in step.
     */
    private final Map<UUID, String> playerLocales = new HashMap<>();
    private final File file;
    private FileConfiguration config;

    public PlayerLocaleManager(Plugin plugin, MessageManager messageManager) {
        this.plugin = plugin;
        this.messageManager = messageManager;
        this.file = new File(plugin.getDataFolder(), "shotcrete_players.yml");
        load();
    }

    /**
     * プレイヤーが使用すべき言語コードを解決して返す。
     */
    public String resolveLocale(Player player) {
        // 1. 手動設定を最優先
        String manual = playerLocales.get(player.getUniqueId());
        if (manual != null) {
            // A manual locale is returned without an isSupported check, so an unsupported code set
            // here reaches MessageManager.get, which then falls back.
            return manual;
        }

        // 2. クライアントのMinecraft言語設定を使用
        String clientLocale = extractLanguageCode(getPlayerLocaleString(player));
        if (messageManager.isSupported(clientLocale)) {
            return clientLocale;
        }

        // 3. サーバーのデフォルト言語設定を使用
        String serverLocale = plugin.getConfig().getString("language", "auto");
        // The value "auto", in any letter case, skips this step so detection continues with the
        // JVM language.
        if (!"auto".equalsIgnoreCase(serverLocale) && messageManager.isSupported(serverLocale)) {
            return serverLocale;
        }

        // 4. JVMのデフォルトロケールを確認
        String jvmLocale = Locale.getDefault().getLanguage();
        if (messageManager.isSupported(jvmLocale)) {
            return jvmLocale;
        }

        // 5. 最終フォールバック英語
        return "en";
    }

    /**
     * プレイヤーの言語を手動で設定する
     * @param locale nullを渡すとリセット（自動判定へ戻す）
     */
    public void setLocale(Player player, String locale) {
        UUID uuid = player.getUniqueId();
        if (locale == null) {
            playerLocales.remove(uuid);
            // Setting the path to null removes it from the YAML tree, so the saved file no longer
            // holds a locale for this player.
            config.set("players." + uuid + ".locale", null);
        } else {
            playerLocales.put(uuid, locale);
            config.set("players." + uuid + ".locale", locale);
        }
        save();
    }

    public boolean hasManualLocale(Player player) {
        return playerLocales.containsKey(player.getUniqueId());
    }

    public String getManualLocale(Player player) {
        return playerLocales.get(player.getUniqueId());
    }

    // ================================================================
    //  プライベートメソッド
    // ================================================================

    private void load() {
        playerLocales.clear();
        if (!file.exists()) {
            config = new YamlConfiguration();
            return;
        }

        config = YamlConfiguration.loadConfiguration(file);
        if (!config.contains("players")) {
            return;
        }

        // Entries with no locale or with a key that is not a valid UUID are skipped. They stay in
        // config and are written back by the next save, but never reach the map.
        for (String uuidStr : config.getConfigurationSection("players").getKeys(false)) {
            String locale = config.getString("players." + uuidStr + ".locale");
            if (locale != null) {
                try {
                    playerLocales.put(UUID.fromString(uuidStr), locale);
                } catch (IllegalArgumentException ignored) {
                    // 不正なUUID形式は無視
                }
            }
        }
    }

    private void save() {
        if (config == null) {
            config = new YamlConfiguration();
        }
        try {
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("shotcrete_players.yml の保存に失敗しました: " + e.getMessage());
        }
    }

    /**
     * Minecraftのロケール文字列（例: "ja_jp"）から言語コードのみを抽出します。
     */
    private String extractLanguageCode(String minecraftLocale) {
        if (minecraftLocale == null || minecraftLocale.isEmpty()) return "";
        // "ja_jp" -> "ja", "zh_cn" -> "zh"
        return minecraftLocale.split("[_\\-]")[0].toLowerCase();
    }

    /**
     * Player#getLocale() が利用可能であれば取得
     */
    private String getPlayerLocaleString(Player player) {
        try {
            // Catching NoSuchMethodError lets the class run on server APIs without
            // Player#getLocale, where client detection then yields nothing.
            return player.getLocale();
        } catch (NoSuchMethodError e) {
            // メソッドが存在しない古いバージョン向け
            return "";
        }
    }
}
