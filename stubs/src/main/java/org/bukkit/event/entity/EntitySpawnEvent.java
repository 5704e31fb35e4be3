// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Bukkit reads the location from the spawned entity, but this stub takes it as a separate
 * argument.
 */
public class EntitySpawnEvent extends Event implements Cancellable {

    private final Entity entity;
    private final Location location;
    private boolean cancelled;

    public EntitySpawnEvent(Entity entity, Location location) {
        this.entity = entity;
        this.location = location;
    }

    public Entity getEntity() {
        return entity;
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
