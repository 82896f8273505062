package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.model.SimpleItemHandle;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;

/**
 * A representation of the model object '<em><b>ChangeSetHandle</b></em>'.
 * @generated
 */
public interface ChangeSetHandle extends SimpleItemHandle, IChangeSetHandle {
} // ChangeSetHandle
