package com.ibm.team.repository.common;

/**
 * A type of the repository's models (an item type or a helper type), named by its class name and
 * the namespace URI of its model.
 */
public interface IType {

    /**
     * Unique only together with the namespace URI, not on its own.
     */
    String getName();

    String getNamespaceURI();
}
