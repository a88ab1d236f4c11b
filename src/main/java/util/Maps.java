/*
 * Builds a string-keyed map from KeyValue entries, keeping the order in which they are given.
 */
package util;

import common.KeyValue;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {
    /** An insertion-ordered map of the entries. */
    public static Map<String, Object> ofEntries(KeyValue... entries) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (KeyValue entry : entries) {
            // A repeated name overwrites the earlier value but keeps the position of its first
            // insertion.
            map.put(entry.name, entry.value);
        }
        return map;
    }
}
