package com.ibm.team.repository.common.transport.internal.registry;

/**
 * A service a service needs: its interface name and an optional LDAP filter its properties must
 * match.
 */
public interface IPrerequisiteServiceElementDescriptor {

    /**
     * The interface attribute as written. It is not checked, so it can be null.
     */
    String getInterfaceAttribute();

    /**
     * @return the LDAP filter, or null when there is none
     */
    String getFilterAttribute();
}
