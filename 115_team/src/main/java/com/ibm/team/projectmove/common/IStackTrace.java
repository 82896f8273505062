/*
 * Declares no members beyond IHelper; only the type itself is declared.
 */
package com.ibm.team.projectmove.common;

import com.ibm.team.repository.common.IHelper;

public interface IStackTrace extends IHelper {
}
