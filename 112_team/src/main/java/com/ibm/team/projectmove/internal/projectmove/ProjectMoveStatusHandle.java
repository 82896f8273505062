package com.ibm.team.projectmove.internal.projectmove;

import com.ibm.team.projectmove.common.IProjectMoveStatusHandle;
import com.ibm.team.repository.common.model.SimpleItemHandle;

/**
 * A representation of the model object '<em><b>ProjectMoveStatusHandle</b></em>'.
 * @generated
 */
public interface ProjectMoveStatusHandle extends SimpleItemHandle, IProjectMoveStatusHandle {
} // ProjectMoveStatusHandle
