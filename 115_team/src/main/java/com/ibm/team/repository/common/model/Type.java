package com.ibm.team.repository.common.model;

/**
 * A type named in the repository's model: the name of an EClass and the namespace URI of its
 * package.
 */
public interface Type {

    /**
     * Returns the name of the type's EClass.
     */
    String getName();

    /**
     * Returns the namespace URI of the package that holds the type.
     */
    String getNamespaceURI();
}
