package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.model.SimpleItemHandle;

/**
 * A representation of the model object '<em><b>PLEEnabledProjectAreaIdHandle</b></em>'.
 * @generated
 */
public interface PLEEnabledProjectAreaIdHandle extends SimpleItemHandle {
} // PLEEnabledProjectAreaIdHandle
