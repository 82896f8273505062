/*
 * Declares no members beyond ISimpleItemHandle; IURLMapping extends it.
 */
package com.ibm.team.projectmove.common;

import com.ibm.team.repository.common.ISimpleItemHandle;

public interface IURLMappingHandle extends ISimpleItemHandle {
}
