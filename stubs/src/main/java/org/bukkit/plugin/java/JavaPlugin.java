// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import standin.PluginLoader;

public abstract class JavaPlugin implements Plugin {

    /** The stand-in server loads each plug-in with a loader that knows its server, name and data folder. */
    private final PluginLoader loader = (PluginLoader) getClass().getClassLoader();
    private final Logger logger = Logger.getAnonymousLogger();
    private FileConfiguration config;

    public JavaPlugin() {
        logger.setUseParentHandlers(false);
        // Log records go to the console sender as "[name] LEVEL: message" instead of through the
        // server's logger as in Bukkit, so nothing reaches the parent handlers.
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                getServer().getConsoleSender().sendMessage(
                        "[" + loader.name + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    @Override
    public File getDataFolder() {
        return loader.dataFolder;
    }

    /** The data folder's config.yml, with the jar's copy as its defaults. */
    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
            InputStream defaults = getResource("config.yml");
            if (defaults != null) {
                config.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defaults, StandardCharsets.UTF_8)));
            }
        }
        return config;
    }

    @Override
    public InputStream getResource(String filename) {
        URL url = loader.findResource(filename);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        File file = new File(getDataFolder(), resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The jar has no " + resourcePath);
            // Bukkit logs a warning when the file already exists and replace is false, but this
            // stub returns without a word.
            if (file.exists() && !replace) return;
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(getDataFolder(), "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    @Override
    public Server getServer() {
        return loader.server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
