// Stand-in for a shrunk library helper that views an array as a list.
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ja {
    public static List f0(Object[] items) {
        return Arrays.asList(items);
    }
}
