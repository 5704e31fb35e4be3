// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {

    Material getMaterial();
}
