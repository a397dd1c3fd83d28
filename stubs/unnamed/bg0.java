// Stand-in for a shrunk library text helper: trim, split, contains and blank checks.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class bg0 {
    public static CharSequence W(CharSequence value) {
        return value.toString().strip();
    }

    // Splits on the first delimiter into at most limit parts; the last part keeps the rest.
    public static List T(CharSequence value, String[] delimiters, int limit) {
        String text = value.toString();
        String delimiter = delimiters[0];
        List<String> parts = new ArrayList<>();
        int start = 0;
        int found;
        while (parts.size() < limit - 1 && (found = text.indexOf(delimiter, start)) >= 0) {
            parts.add(text.substring(start, found));
            start = found + delimiter.length();
        }
        parts.add(text.substring(start));
        return parts;
    }

    public static boolean M(CharSequence value, CharSequence part) {
        return value.toString().contains(part);
    }

    public static boolean Q(CharSequence value) {
        return value.toString().isBlank();
    }
}
