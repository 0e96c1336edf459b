// Replacement for the app's server: the reply tree, its JSON and XML writers, and a small JSON reader.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of a reply in the app's mapped-XML form. Keys: "@x" is an attribute (JSON "@x", XML
 * attribute x); "%x" is a plain JSON key but an XML attribute; "$" is the element text; any other
 * key is a child (text element, nested object, or a list of repeated elements). Null values are
 * left out. A key "#n#name" is a child named name (XML only), which lets differently named
 * children keep their order.
 */
final class Obj {
    final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

    Obj put(String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
        return this;
    }

    Obj list(String key, List<?> items) {
        map.put(key, items == null ? new ArrayList<Object>() : items);
        return this;
    }

    // ---- JSON writer

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, v);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object v) {
        if (v instanceof Obj) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Obj) v).map.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                String k = e.getKey();
                quote(sb, k.startsWith("%") ? k.substring(1) : k);
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, o);
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v == null) {
            sb.append("null");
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

    // ---- XML writer

    static String xml(String root, Obj o) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writeXml(sb, root, o);
        return sb.toString();
    }

    private static void writeXml(StringBuilder sb, String name, Obj o) {
        sb.append('<').append(name);
        for (Map.Entry<String, Object> e : o.map.entrySet()) {
            String k = e.getKey();
            if (k.startsWith("@") || k.startsWith("%")) {
                sb.append(' ').append(k.substring(1)).append("=\"").append(esc(String.valueOf(e.getValue()))).append('"');
            }
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> e : o.map.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (k.startsWith("@") || k.startsWith("%")) continue;
            if ("$".equals(k)) {
                body.append(esc(String.valueOf(v)));
            } else if (v instanceof List) {
                for (Object item : (List<?>) v) child(body, k, item);
            } else {
                child(body, k, v);
            }
        }
        if (body.length() == 0) {
            sb.append("/>");
        } else {
            sb.append('>').append(body).append("</").append(name).append('>');
        }
    }

    private static void child(StringBuilder sb, String name, Object v) {
        if (name.startsWith("#")) name = name.substring(name.indexOf('#', 1) + 1); // "#n#name": ordered child
        if (v instanceof Obj) {
            writeXml(sb, name, (Obj) v);
        } else {
            sb.append('<').append(name).append('>').append(esc(String.valueOf(v))).append("</").append(name).append('>');
        }
    }

    private static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default:
                    if (c < 0x20 && c != '\n' && c != '\r' && c != '\t') sb.append(' ');
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- JSON reader: objects become Map<String,Object>, arrays List<Object>, numbers Double or Long

    static Object parse(String s) {
        int[] pos = {0};
        Object v = value(s, pos);
        skip(s, pos);
        if (pos[0] != s.length()) throw new IllegalArgumentException("trailing text at " + pos[0]);
        return v;
    }

    private static void skip(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
    }

    private static Object value(String s, int[] p) {
        skip(s, p);
        if (p[0] >= s.length()) throw new IllegalArgumentException("unexpected end");
        char c = s.charAt(p[0]);
        if (c == '{') {
            p[0]++;
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            skip(s, p);
            if (s.charAt(p[0]) == '}') { p[0]++; return m; }
            while (true) {
                skip(s, p);
                String k = string(s, p);
                skip(s, p);
                expect(s, p, ':');
                m.put(k, value(s, p));
                skip(s, p);
                if (s.charAt(p[0]) == ',') { p[0]++; continue; }
                expect(s, p, '}');
                return m;
            }
        }
        if (c == '[') {
            p[0]++;
            List<Object> l = new ArrayList<Object>();
            skip(s, p);
            if (s.charAt(p[0]) == ']') { p[0]++; return l; }
            while (true) {
                l.add(value(s, p));
                skip(s, p);
                if (s.charAt(p[0]) == ',') { p[0]++; continue; }
                expect(s, p, ']');
                return l;
            }
        }
        if (c == '"') return string(s, p);
        if (s.startsWith("true", p[0])) { p[0] += 4; return Boolean.TRUE; }
        if (s.startsWith("false", p[0])) { p[0] += 5; return Boolean.FALSE; }
        if (s.startsWith("null", p[0])) { p[0] += 4; return null; }
        int start = p[0];
        while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) p[0]++;
        String num = s.substring(start, p[0]);
        if (num.isEmpty()) throw new IllegalArgumentException("bad value at " + start);
        if (num.matches("-?\\d+")) return Long.valueOf(num);
        return Double.valueOf(num);
    }

    private static void expect(String s, int[] p, char c) {
        if (p[0] >= s.length() || s.charAt(p[0]) != c) throw new IllegalArgumentException("expected " + c + " at " + p[0]);
        p[0]++;
    }

    private static String string(String s, int[] p) {
        expect(s, p, '"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = s.charAt(p[0]++);
            if (c == '"') return sb.toString();
            if (c != '\\') { sb.append(c); continue; }
            char e = s.charAt(p[0]++);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16)); p[0] += 4; break;
                default: sb.append(e);
            }
        }
    }
}
