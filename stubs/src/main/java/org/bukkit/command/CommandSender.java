// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);
}
