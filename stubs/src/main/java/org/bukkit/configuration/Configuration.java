// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {

    void setDefaults(Configuration defaults);
}
