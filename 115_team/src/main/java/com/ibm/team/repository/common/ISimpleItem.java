package com.ibm.team.repository.common;

/**
 * The state of a simple item.
 */
public interface ISimpleItem extends IManagedItem, ISimpleItemHandle {

    /**
     * The state id asked for when this state is saved, or <code>null</code>.
     */
    UUID getRequestedStateId();

    /**
     * The modification time asked for when this state is saved, or <code>null</code>.
     */
    java.sql.Timestamp getRequestedModified();
}
