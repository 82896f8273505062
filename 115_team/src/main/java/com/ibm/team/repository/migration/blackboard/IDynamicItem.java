package com.ibm.team.repository.migration.blackboard;

import com.ibm.team.repository.common.UUID;

/**
 * An item state of a type the repository does not know, with its properties.
 */
public interface IDynamicItem extends IDynamicItemHandle {

    /**
     * Adds the context id to the identity of the handle.
     */
    UUID getContextId();
}
