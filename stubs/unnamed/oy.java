// Stand-in for a shrunk library helper that builds a map from pairs, in their order.
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class oy {
    public static Map g0(i40[] pairs) {
        Map map = new LinkedHashMap(pairs.length);
        for (i40 pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
