// Stand-in for a shrunk library lambda class; the int picks the lambda, and 1, the only one used,
// turns a byte into two lowercase hex digits.
package unnamed;

public final class lc {
    public lc(int kind) {
    }

    public CharSequence invoke(Object item) {
        return String.format("%02x", (Byte) item);
    }
}
