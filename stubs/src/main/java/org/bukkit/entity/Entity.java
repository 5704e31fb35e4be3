// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {

    UUID getUniqueId();

    void remove();
}
