package com.ibm.team.projectmove.internal.projectmove;

import com.ibm.team.repository.common.model.SimpleItemHandle;

/**
 * A representation of the model object '<em><b>ItemStatesCopiedHandle</b></em>'.
 * @generated
 */
public interface ItemStatesCopiedHandle extends SimpleItemHandle {
} // ItemStatesCopiedHandle
