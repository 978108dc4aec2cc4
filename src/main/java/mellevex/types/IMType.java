package mellevex.types;

import java.util.regex.Pattern;

/**
 * Type of a field: how its values match a filter and how they are shown.
 * Filter language: <code>A;B</code> either value, <code>!x</code> not x, <code>""</code> empty,
 * <code>"x"</code> exactly x, <code>*</code> and <code>?</code> wildcards; a missing value counts
 * as empty, an empty filter matches all.
 */
public class IMType {
    private static final IMType PLAIN = new IMType();

    public IMType() {
    }

    /** The type named typeId; every field has the plain text type. */
    public static IMType getTypeFor(String typeId) {
        return PLAIN;
    }

    /** The type of the field; a field's type is named by its field id. */
    public static IMType getTypeForColid(String colId) {
        return getTypeFor(colId);
    }

    /** The value as shown to people. */
    public String displayText(String value) {
        return value;
    }

    public boolean isMatching(String filter, String value, boolean caseInsensitive) {
        if (filter == null || filter.length() == 0) {
            return true;
        }
        String v = value == null ? "" : value;
        boolean hasEither = false, either = false;
        for (String alt : filter.split(";", -1)) {
            boolean negated = alt.startsWith("!");
            if (negated) {
                alt = alt.substring(1);
            }
            boolean match;
            if (alt.length() >= 2 && alt.startsWith("\"") && alt.endsWith("\"")) {
                alt = alt.substring(1, alt.length() - 1);
                match = caseInsensitive ? alt.equalsIgnoreCase(v) : alt.equals(v);
            } else {
                StringBuilder re = new StringBuilder();
                for (char c : alt.toCharArray()) {
                    re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
                }
                int flags = Pattern.DOTALL | (caseInsensitive ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
                match = Pattern.compile(re.toString(), flags).matcher(v).matches();
            }
            if (negated && match) {
                return false;
            }
            if (!negated) {
                hasEither = true;
                either |= match;
            }
        }
        return !hasEither || either;
    }
}
