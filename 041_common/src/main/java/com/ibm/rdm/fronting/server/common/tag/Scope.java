/*
 * Maps the two tag scopes to the text forms written and read in tag RDF.
 */
package com.ibm.rdm.fronting.server.common.tag;

public enum Scope {

    PUBLIC("public"),
    PRIVATE("private");
    private final String value;

    Scope(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static Scope fromValue(String v) {
        for (Scope c: Scope.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Unknown or null text falls back to PUBLIC.
        return PUBLIC;
    }
}
