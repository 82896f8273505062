package com.ibm.team.projectmove.internal.projectmove;

import com.ibm.team.repository.common.model.SimpleItemHandle;

/**
 * A representation of the model object '<em><b>ItemStatesProcessedCountHandle</b></em>'.
 * @generated
 */
public interface ItemStatesProcessedCountHandle extends SimpleItemHandle {
} // ItemStatesProcessedCountHandle
