/*
 * Loads per-locale message files into an in-memory cache and returns color-translated strings with
 * fallbacks. load and loadServer fill the cache through loadConfig, which extracts the bundled
 * messages_<locale>.yml when it is absent, overwrites it when its lang-version is older, and
 * attaches the bundled copy as defaults. get reads only from the cache, so a locale must be loaded
 * before its strings appear; until then lookups fall through to the server locale, then "en", then
 * the key itself.
 */
package elteto.nest.shotcrete.lang;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * メッセージ管理クラス。複数のロケールのメッセージ設定ファイルを保持・管理します。
 */
public class MessageManager {

    private final Plugin plugin;
    /**
     * Keyed by the exact locale string passed to load; the shown code only adds entries, so a
     * loaded file stays for the life of this instance and later edits on disk are not re-read.
     */
    private final Map<String, FileConfiguration> cache = new HashMap<>();
    /**
     * Starts as "en" and changes only through loadServer, so get has a second lookup target even
     * before any server locale is set.
     */
    private String serverLocale = "en";

    private static final String FALLBACK_LOCALE = "en";
    
    // 現在の最新バージョン定義
    private static final int LATEST_LANG_VERSION = 1;

    public MessageManager(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 指定したロケールのメッセージファイルをメモリにロードします。
     * 既存のファイルをバージョンチェックし、古い場合は自動更新します。
     */
    public boolean load(String locale) {
        if (cache.containsKey(locale)) {
            return true;
        }

        FileConfiguration config = loadConfig(locale);
        if (config != null) {
            cache.put(locale, config);
            return true;
        }

        // ロードに失敗した場合（ファイルが存在せずリソースにもない場合）、フォールバックを試みる
        if (!locale.equals(FALLBACK_LOCALE)) {
            plugin.getLogger().warning(
                "Language file 'messages_" + locale + ".yml' not found. "
                + "Falling back to '" + FALLBACK_LOCALE + "'."
            );
            // The recursion is bounded because the nested call uses "en", which cannot reach this
            // branch again. It returns true if "en" loads, even though the requested locale itself
            // is not cached.
            return load(FALLBACK_LOCALE);
        }

        plugin.getLogger().severe("No language files could be loaded!");
        return false;
    }

    /**
     * サーバーのデフォルト言語をセットします。
     */
    public boolean loadServer(String locale) {
        boolean success = load(locale);
        if (success) {
            // load also returns true after falling back, so serverLocale can name a locale that is
            // not in the cache; get then skips it and uses "en".
            this.serverLocale = locale;
        }
        return success;
    }

    /**
     * 指定したキーのメッセージを取得します。
     */
    public String get(String locale, String key) {
        FileConfiguration config = cache.get(locale);
        if (config == null) {
            // 指定ロケールがない場合はサーバーデフォルト、それもなければEnにフォールバック
            config = cache.get(serverLocale);
        }
        if (config == null) {
            config = cache.get(FALLBACK_LOCALE);
        }
        if (config == null) {
            return key; // 最悪キーを返す
        }

        String raw = config.getString(key, null);
        // Runs only when raw is missing. There, getString(key, key) makes a key missing from "en"
        // yield the key, while a missing "en" file leaves raw null for the check below.
        if (raw == null && !locale.equals(FALLBACK_LOCALE)) {
            // 指定ロケールになければフォールバック(en)を探す
            FileConfiguration fallback = cache.get(FALLBACK_LOCALE);
            if (fallback != null) {
                raw = fallback.getString(key, key);
            }
        }

        if (raw == null) {
            raw = key;
        }

        // カラーコード変換 (&a や &l 等を ChatColor に変換)
        return ChatColor.translateAlternateColorCodes('&', raw);
    }

    /**
     * プレースホルダーを置換して文字列を取得
     */
    public String get(String locale, String key, String... replacements) {
        String msg = get(locale, key);
        // Arguments are name/value pairs; with an odd count nothing is replaced. For example
        // get(l, k, "count", "3") turns "{count} left" into "3 left". Replacement happens after
        // color translation, so '&' codes inside values stay unconverted.
        if (replacements.length % 2 != 0) {
            return msg;
        }
        for (int i = 0; i < replacements.length; i += 2) {
            msg = msg.replace("{" + replacements[i] + "}", replacements[i + 1]);
        }
        return msg;
    }

    /**
     * プレイヤーに合わせてメッセージを返します。
     * ロケールの解決は PlayerLocaleManager に委譲します。
     */
    public String getFor(Player player, PlayerLocaleManager localeManager, String key) {
        return get(localeManager.resolveLocale(player), key);
    }

    public String getFor(Player player, PlayerLocaleManager localeManager, String key, String... replacements) {
        return get(localeManager.resolveLocale(player), key, replacements);
    }

    /**
     * 指定したロケールがサポートされている（ファイルが存在する）かチェックします。
     */
    public boolean isSupported(String locale) {
        if (locale == null || locale.isEmpty()) return false;
        if (cache.containsKey(locale)) return true;

        String fileName = "messages_" + locale + ".yml";
        File file = new File(plugin.getDataFolder(), fileName);
        // Only reports that a file could be loaded; it neither loads nor caches it, and a bundled
        // resource counts even if it has not been extracted yet.
        return file.exists() || plugin.getResource(fileName) != null;
    }

    public String getServerLocale() {
        return serverLocale;
    }

    // ================================================================
    //  プライベートメソッド
    // ================================================================

    /**
     * ロケールに応じたConfigurationを読み込み、必要であれば更新・初期化を行う
     */
    private FileConfiguration loadConfig(String locale) {
        String fileName = "messages_" + locale + ".yml";
        File file = new File(plugin.getDataFolder(), fileName);

        // 1. ファイルが存在する場合：バージョンチェック
        if (file.exists()) {
            FileConfiguration existing = YamlConfiguration.loadConfiguration(file);
            // A file without lang-version reads as 0, so it counts as outdated and is replaced
            // when a bundled copy exists.
            int currentVer = existing.getInt("lang-version", 0);

            if (currentVer < LATEST_LANG_VERSION) {
                plugin.getLogger().info(fileName + " を v" + currentVer + " -> v" + LATEST_LANG_VERSION + " へ更新します。");
                
                // resourceが見つかる場合のみ上書き保存を行う
                InputStream bundled = plugin.getResource(fileName);
                if (bundled != null) {
                    closeQuietly(bundled);
                    // Passing true overwrites the user's file, discarding any edits in it; with no
                    // bundled copy the outdated file is kept and loaded as it is.
                    plugin.saveResource(fileName, true);
                }
            }
        } 
        // 2. ファイルが存在しない場合：JAR内リソースから展開
        else {
            InputStream resource = plugin.getResource(fileName);
            if (resource == null) {
                // リソースもない場合はロード失敗
                return null;
            }
            closeQuietly(resource);
            // 新規展開 (プラグインフォルダが存在することを確認)
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            plugin.saveResource(fileName, false);
        }

        // 3. ファイルをロード
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);

        // 4. デフォルト値の設定（JAR内に新しいキーがある場合の穴埋め用）
        InputStream defStream = plugin.getResource(fileName);
        if (defStream != null) {
            try {
                FileConfiguration defConfig = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defStream, StandardCharsets.UTF_8));
                // Keys present in the jar's copy but missing from the data file are supplied as
                // defaults; a read or parse failure leaves the config without defaults rather than
                // failing the load.
                config.setDefaults(defConfig);
            } catch (Exception ignored) {
                // 読み込み失敗時は無視
            }
        }

        return config;
    }

    /**
     * Closes a bundled stream that was opened only to see whether the resource exists.
     */
    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException ignored) {
            // 閉じられなくても読み込みは続ける
        }
    }
}
