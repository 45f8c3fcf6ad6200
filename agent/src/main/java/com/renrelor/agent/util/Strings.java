/*
 * Static string helpers: one trims each string of a collection into a new list, the other joins
 * strings with a single-character delimiter.
 */
package com.renrelor.agent.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Strings {

    private Strings() {
    }

    /**
     * Each string without its leading and trailing white space.
     */
    public static List<String> trim(Collection<String> strings) {
        // The list is presized to the input and keeps the input's iteration order.
        List<String> trimmed = new ArrayList<String>(strings.size());
        for (String s : strings) {
            trimmed.add(s.trim());
        }
        return trimmed;
    }

    public static String join(char delimiter, String... strings) {
        StringBuilder sb = new StringBuilder();
        for (String s : strings) {
            // The delimiter goes only between pieces, so join(',', "a", "b") gives "a,b" and no
            // strings at all give an empty string.
            if (sb.length() > 0) {
                sb.append(delimiter);
            }
            sb.append(s);
        }
        return sb.toString();
    }
}
