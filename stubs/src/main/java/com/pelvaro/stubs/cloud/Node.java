// Stand-in for the cloud management server (a server that commands other machines is not rebuilt: a plain
// in-memory stand-in). One object of its state or of a reply: a kind plus ordered fields.
package com.pelvaro.stubs.cloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Field values are a String, a Node (one child element) or a List of Nodes (repeated child elements, each
 * named after the field). Fields whose name starts with "_" are kept in the state but never written.
 */
final class Node {

    final String kind;
    final Map<String, Object> f = new LinkedHashMap<String, Object>();

    Node(String kind) {
        this.kind = kind;
    }

    String get(String key) {
        Object v = f.get(key);
        return v instanceof String ? (String) v : null;
    }

    /** The field, or its hidden twin "_key". */
    String own(String key) {
        String v = get(key);
        return v != null ? v : get("_" + key);
    }

    boolean is(String key) {
        return "true".equalsIgnoreCase(own(key));
    }

    Node set(String key, Object value) {
        if (value == null) {
            f.remove(key);
        } else {
            f.put(key, value instanceof Number || value instanceof Boolean ? value.toString() : value);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    List<Node> list(String key) {
        List<Node> l = (List<Node>) f.get(key);
        if (l == null) {
            l = new ArrayList<Node>();
            f.put(key, l);
        }
        return l;
    }

    Node copy() {
        Node n = new Node(kind);
        n.f.putAll(f);
        return n;
    }

    void xml(StringBuilder sb, String tag) {
        sb.append('<').append(tag).append('>');
        for (Map.Entry<String, Object> e : shown()) {
            Object v = e.getValue();
            for (Object o : v instanceof List ? (List<?>) v : Collections.singletonList(v)) {
                if (o instanceof Node) {
                    ((Node) o).xml(sb, e.getKey());
                } else {
                    sb.append('<').append(e.getKey()).append('>').append(((String) o).replace("&", "&amp;")
                            .replace("<", "&lt;").replace(">", "&gt;").replaceAll("[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f]", " "))
                            .append("</").append(e.getKey()).append('>');
                }
            }
        }
        sb.append("</").append(tag).append('>');
    }

    /** {"field":"text", "field":{...}, "field":[{...}, ...]}; counts and codes as numbers. */
    void json(StringBuilder sb) {
        String sep = "{";
        for (Map.Entry<String, Object> e : shown()) {
            sb.append(sep).append('"').append(e.getKey()).append("\":");
            sep = ",";
            Object v = e.getValue();
            if (v instanceof Node) {
                ((Node) v).json(sb);
            } else if (v instanceof List) {
                String itemSep = "[";
                for (Object o : (List<?>) v) {
                    sb.append(itemSep);
                    itemSep = ",";
                    ((Node) o).json(sb);
                }
                sb.append(itemSep.equals("[") ? "[]" : "]");
            } else if (e.getKey().matches("count|errorcode|jobstatus|jobresultcode")) {
                sb.append(v);
            } else {
                sb.append('"').append(((String) v).replace("\\", "\\\\").replace("\"", "\\\"")
                        .replaceAll("[\\x00-\\x1f]", " ")).append('"');
            }
        }
        sb.append(sep.equals("{") ? "{}" : "}");
    }

    /** The fields written in replies (not the hidden "_" ones). */
    private List<Map.Entry<String, Object>> shown() {
        List<Map.Entry<String, Object>> l = new ArrayList<Map.Entry<String, Object>>();
        for (Map.Entry<String, Object> e : f.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                l.add(e);
            }
        }
        return l;
    }
}
