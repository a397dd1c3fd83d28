// Stand-in for a shrunk library helper: null-safe equality.
package unnamed;

import java.util.Objects;

public final class cv {
    public static boolean a(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
