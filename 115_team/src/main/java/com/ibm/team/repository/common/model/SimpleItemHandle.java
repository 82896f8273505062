package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.ISimpleItemHandle;

/**
 * A representation of the model object '<em><b>SimpleItemHandle</b></em>'.
 * @generated
 */
public interface SimpleItemHandle extends ManagedItemHandle, ISimpleItemHandle {
} // SimpleItemHandle
