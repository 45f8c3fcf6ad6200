/*
 * Serializes a value to JSON text by recursing into one StringBuilder. Maps become objects whose
 * keys pass through String.valueOf, and collections become arrays. Numbers, booleans and null are
 * appended as their string forms, and anything else becomes a quoted, escaped string of its
 * toString.
 */
package com.renrelor.agent.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes maps, collections, strings, numbers and booleans as JSON.
 */
public final class Json {

    private Json() {
    }

    public static String toJson(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value instanceof Map) {
            sb.append('{');
            for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator(); it.hasNext();) {
                Map.Entry<?, ?> entry = it.next();
                write(sb, String.valueOf(entry.getKey()));
                sb.append(':');
                write(sb, entry.getValue());
                // A comma is written only when another entry follows, so an empty map gives {} and
                // two entries give {"a":1,"b":2}, in the map's iteration order.
                sb.append(it.hasNext() ? "," : "");
            }
            sb.append('}');
        } else if (value instanceof Collection) {
            sb.append('[');
            for (Iterator<?> it = ((Collection<?>) value).iterator(); it.hasNext();) {
                write(sb, it.next());
                sb.append(it.hasNext() ? "," : "");
            }
            sb.append(']');
        } else if (value instanceof Number || value instanceof Boolean || value == null) {
            // StringBuilder.append(Object) writes null as the bare word null, which is valid JSON.
            sb.append(value);
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < ' ') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
