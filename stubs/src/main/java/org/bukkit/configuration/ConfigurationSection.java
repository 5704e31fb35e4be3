// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit.configuration;

import java.util.Set;

/** Paths are dotted: "players.<uuid>.locale" walks nested sections. */
public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    /** Falls back to the defaults. */
    String getString(String path);

    /** Returns def when the path is absent, whatever the defaults hold. */
    String getString(String path, String def);

    int getInt(String path, int def);

    /** A null value removes the path. */
    void set(String path, Object value);

    ConfigurationSection getConfigurationSection(String path);
}
