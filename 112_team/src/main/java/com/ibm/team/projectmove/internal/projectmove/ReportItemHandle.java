package com.ibm.team.projectmove.internal.projectmove;

import com.ibm.team.projectmove.analysisreport.IReportItemHandle;
import com.ibm.team.repository.common.model.SimpleItemHandle;

/**
 * A representation of the model object '<em><b>ReportItemHandle</b></em>'.
 * @generated
 */
public interface ReportItemHandle extends SimpleItemHandle, IReportItemHandle {
} // ReportItemHandle
