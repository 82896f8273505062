package com.ibm.team.repository.common;

/**
 * A handle for an auditable item whose states are selected by a configuration.
 */
public interface IConfigurationAwareItemHandle extends IAuditableHandle {

    /**
     * Makes this handle refer to the given state of its item.
     */
    void setStateId(UUID stateId);

    Object getAdapter(Class adapter);
}
