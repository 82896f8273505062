package com.ibm.team.repository.common.transport.internal.registry;

/**
 * A service property: a name and a value.
 */
public interface IPropertyElementDescriptor {

    /**
     * Name and value are the attributes as written, and either can be null.
     */
    String getNameAttribute();

    String getValueAttribute();
}
