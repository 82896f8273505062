/*
 * Declares no members beyond ISimpleItemHandle; IReportItem extends it.
 */
package com.ibm.team.projectmove.analysisreport;

import com.ibm.team.repository.common.ISimpleItemHandle;

public interface IReportItemHandle extends ISimpleItemHandle {
}
