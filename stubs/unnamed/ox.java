// Stand-in for a shrunk library helper that raises an argument error naming a value.
package unnamed;

public final class ox {
    public static void h(Object value, String prefix) {
        throw new IllegalArgumentException(prefix + value);
    }
}
