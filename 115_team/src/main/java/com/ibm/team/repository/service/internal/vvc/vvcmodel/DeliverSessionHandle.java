package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.model.SimpleItemHandle;

/**
 * A representation of the model object '<em><b>DeliverSessionHandle</b></em>'.
 * @generated
 */
public interface DeliverSessionHandle extends SimpleItemHandle {
} // DeliverSessionHandle
