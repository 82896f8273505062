package com.ibm.team.projectmove.internal.projectmove;

import com.ibm.team.projectmove.common.IURLMappingHandle;
import com.ibm.team.repository.common.model.SimpleItemHandle;

/**
 * A representation of the model object '<em><b>URLMappingHandle</b></em>'.
 * @generated
 */
public interface URLMappingHandle extends SimpleItemHandle, IURLMappingHandle {
} // URLMappingHandle
