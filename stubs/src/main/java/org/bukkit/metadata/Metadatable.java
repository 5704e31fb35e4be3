// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface Metadatable {

    void setMetadata(String key, MetadataValue value);

    void removeMetadata(String key, Plugin owningPlugin);

    boolean hasMetadata(String key);
}
