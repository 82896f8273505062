package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IManagedItemHandle;

/**
 * A representation of the model object '<em><b>ManagedItemHandle</b></em>'.
 * @generated
 */
public interface ManagedItemHandle extends ItemHandle, IManagedItemHandle {
} // ManagedItemHandle
