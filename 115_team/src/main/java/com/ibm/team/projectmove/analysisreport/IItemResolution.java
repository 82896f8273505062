/*
 * Declares no members beyond IHelper; only the type itself is declared.
 */
package com.ibm.team.projectmove.analysisreport;

import com.ibm.team.repository.common.IHelper;

public interface IItemResolution extends IHelper {
}
