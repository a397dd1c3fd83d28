// Stand-in for a shrunk library helper that joins items to a string; the mask marks the defaulted
// arguments, which arrive here as null.
package unnamed;

public final class ia {
    public static String g0(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix,
            lc transform, int mask) {
        StringBuilder builder = new StringBuilder(prefix == null ? "" : prefix);
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                builder.append(separator);
            }
            first = false;
            builder.append(transform == null ? String.valueOf(item) : transform.invoke(item));
        }
        return builder.append(postfix == null ? "" : postfix).toString();
    }
}
