package com.ibm.team.repository.migration.blackboard;

import com.ibm.team.repository.common.UUID;

/**
 * A handle to an item of a type the repository does not know: its type by namespace URI and name,
 * its item id and (optionally) its state id.
 */
public interface IDynamicItemHandle extends IDynamicElement {

    /**
     * Identifies the item across its states, together with the namespace URI and type name.
     */
    UUID getItemId();

    /**
     * @return the state id, or <code>null</code> for a handle to the item rather than one state
     */
    UUID getStateId();
}
