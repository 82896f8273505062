/*
 * Kinds of object a transaction can concern, each paired with the lowercase name that getName
 * returns; for example, REQUIREMENT_TYPES gives requirementtype.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

public enum TransactionObjectType {
    PROJECTS("project"),

    REQUIREMENTS("requirement"),

    PACKAGES("package"),

    REQUIREMENT_TYPES("requirementtype"),

    ATTRIBUTES("attribute");

    private final String name;

    TransactionObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
