// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit.command;

public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }
}
