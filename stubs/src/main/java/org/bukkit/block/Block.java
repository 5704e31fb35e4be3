// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.metadata.Metadatable;

public interface Block extends Metadatable {

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Material getType();

    /** The change applies physics to the block and its neighbours. */
    void setType(Material type);

    Block getRelative(BlockFace face);
}
