package com.ibm.team.repository.common;

/**
 * A group (role) of the external user registry.
 */
public interface IExternalGroup {

    /**
     * @return the name of the group
     */
    String getName();
}
