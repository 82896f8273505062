package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.model.SimpleItemHandle;

/**
 * A representation of the model object '<em><b>DeliveredChangeHandle</b></em>'.
 * @generated
 */
public interface DeliveredChangeHandle extends SimpleItemHandle {
} // DeliveredChangeHandle
