// Stand-in for a shrunk lambda class; the int picks the lambda, and 1, the only one used, turns a
// byte into two lowercase hex digits.
package unnamed;

import kotlin.jvm.functions.Function1;

public final class lc implements Function1<Object, CharSequence> {
    public lc(int kind) {
    }

    @Override
    public CharSequence invoke(Object item) {
        return String.format("%02x", (Byte) item);
    }
}
