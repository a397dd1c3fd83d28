// Stand-in for a shrunk library helper that joins two values into a string.
package unnamed;

public final class cn {
    public static String k(String a, Object b) {
        return a + b;
    }
}
