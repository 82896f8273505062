/*
 * A simple item that is also its own handle type, declaring nothing more.
 */
package com.ibm.team.projectmove.common;

import com.ibm.team.repository.common.ISimpleItem;

public interface IProjectMoveStatus extends ISimpleItem, IProjectMoveStatusHandle {
}
