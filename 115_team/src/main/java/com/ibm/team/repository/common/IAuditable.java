package com.ibm.team.repository.common;

/**
 * A state of an auditable item, which links to the state it was saved from.
 */
public interface IAuditable extends IManagedItem, IAuditableHandle {

    /**
     * A handle for the state this state was saved from, or <code>null</code> for the first state.
     */
    IAuditableHandle getPredecessorState();

    /**
     * The contributor recorded for saving this state.
     */
    IContributorHandle getModifiedBy();
}
