// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {

    File getDataFolder();

    FileConfiguration getConfig();

    /** Null when the jar has no such file. */
    InputStream getResource(String filename);

    /** Copies the jar's file into the data folder; an existing file is kept unless replace. */
    void saveResource(String resourcePath, boolean replace);

    Server getServer();

    Logger getLogger();
}
