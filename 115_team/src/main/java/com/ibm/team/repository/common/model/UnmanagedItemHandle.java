package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>UnmanagedItemHandle</b></em>'.
 * @generated
 */
public interface UnmanagedItemHandle extends ItemHandle {
} // UnmanagedItemHandle
