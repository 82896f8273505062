package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;

/**
 * A representation of the model object '<em><b>ComponentHandle</b></em>'.
 * @generated
 */
public interface ComponentHandle extends AuditableHandle, IComponentHandle {
} // ComponentHandle
