// Stand-in for the cloud management server (a server that commands other machines is not rebuilt: a plain
// in-memory stand-in). One request: its parameters, the caller and what the command acted on.
package com.pelvaro.stubs.cloud;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Call {

    final String command;
    /** The parameters as received (decoded), in order; the signature is checked over these. */
    final List<String[]> pairs;
    private final Map<String, String> p = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    Node user;
    Node account;
    /** What the command created or acted on: the id of an async reply, the owner of its event. */
    Node subject;

    Call(List<String[]> pairs) {
        this.pairs = pairs;
        for (String[] kv : pairs) {
            if (!p.containsKey(kv[0])) {
                p.put(kv[0], kv[1]);
            }
        }
        command = get("command");
    }

    /** The parameter's value (names ignore case); empty counts as absent. */
    String get(String name) {
        String v = p.get(name);
        return v == null || v.isEmpty() ? null : v;
    }

    String req(String name) {
        String v = get(name);
        if (v == null) {
            throw ApiError.bad("Unable to execute API command " + (command == null ? "" : command.toLowerCase() + " ")
                    + "due to missing parameter " + name);
        }
        return v;
    }

    long num(String name, long dflt) {
        String v = get(name);
        try {
            return v == null ? dflt : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            throw ApiError.bad("Invalid parameter " + name + " value=" + v + " due to incorrect long value format");
        }
    }

    boolean flag(String name) {
        return "true".equalsIgnoreCase(get(name));
    }
}
