// Stand-in for React Native's JS side (0.63 fork): prints, one line each, everything the native side sends to JavaScript.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public final class JsOutput {

    private JsOutput() {
    }

    /** The JavaScript side that answers JS module calls (the console plays it); null: they are only printed. */
    public interface JsSide {
        void onCall(String module, String method, Object[] args);
    }

    public static volatile JsSide jsSide;

    public static void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    public static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        append(sb, value);
        return sb.toString();
    }

    private static void append(StringBuilder sb, Object v) {
        if (v instanceof ReadableMap) {
            v = ((ReadableMap) v).toHashMap();
        } else if (v instanceof ReadableArray) {
            v = ((ReadableArray) v).toArrayList();
        } else if (v instanceof Object[]) {
            v = java.util.Arrays.asList((Object[]) v);
        }
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                append(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) sb.append(',');
                first = false;
                append(sb, o);
            }
            sb.append(']');
        } else if (v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) sb.append("null");
            else if (d == Math.rint(d) && Math.abs(d) < 1e15) sb.append((long) d);
            else sb.append(d);
        } else if (v instanceof Number) {
            sb.append(v);
        } else {
            quote(sb, v.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }
}
