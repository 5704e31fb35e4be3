// Stand-in for the server API (Bukkit/Paper), which no registry here serves.
package org.bukkit.util;

import java.util.Collection;

public class StringUtil {

    /** Adds each original that starts with token, ignoring case, and returns collection. */
    public static <T extends Collection<? super String>> T copyPartialMatches(String token, Iterable<String> originals, T collection) {
        for (String original : originals) {
            if (original.regionMatches(true, 0, token, 0, token.length())) {
                collection.add(original);
            }
        }
        return collection;
    }
}
