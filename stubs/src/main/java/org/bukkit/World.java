// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit;

import java.util.UUID;

import org.bukkit.block.Block;

public interface World {

    UUID getUID();

    Block getBlockAt(int x, int y, int z);

    boolean isChunkLoaded(int x, int z);
}
