package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IChangeEventHandle;

/**
 * A representation of the model object '<em><b>ChangeEventHandle</b></em>'.
 * @generated
 */
public interface ChangeEventHandle extends SimpleItemHandle, IChangeEventHandle {
} // ChangeEventHandle
