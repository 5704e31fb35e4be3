// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
