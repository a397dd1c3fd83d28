// Stand-in for a shrunk library helper that raises the errors reaching the caller.
package unnamed;

public final class jf {
    public static void m(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void h(String message) {
        throw new IllegalStateException(message);
    }
}
