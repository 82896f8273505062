package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IAuditableHandle;

/**
 * A representation of the model object '<em><b>AuditableHandle</b></em>'.
 * @generated
 */
public interface AuditableHandle extends ManagedItemHandle, IAuditableHandle {
} // AuditableHandle
