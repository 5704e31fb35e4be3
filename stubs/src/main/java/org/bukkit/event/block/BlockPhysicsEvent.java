// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * This stub carries no changed type or source block, unlike Bukkit's event.
 */
public class BlockPhysicsEvent extends Event implements Cancellable {

    private final Block block;
    private boolean cancelled;

    public BlockPhysicsEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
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
