// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit.entity;

public interface Player extends Entity {

    /** The client's locale, like "ja_jp". */
    String getLocale();
}
