// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit.event;

public abstract class Event {
}
