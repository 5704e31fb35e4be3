// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit.metadata;

public interface MetadataValue {
}
