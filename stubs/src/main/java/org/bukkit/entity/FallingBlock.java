// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface FallingBlock extends Entity {

    BlockData getBlockData();

    Material getMaterial();
}
