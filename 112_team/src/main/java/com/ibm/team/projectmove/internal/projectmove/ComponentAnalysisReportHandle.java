package com.ibm.team.projectmove.internal.projectmove;

import com.ibm.team.projectmove.analysisreport.IComponentAnalysisReportHandle;
import com.ibm.team.repository.common.model.SimpleItemHandle;

/**
 * A representation of the model object '<em><b>ComponentAnalysisReportHandle</b></em>'.
 * @generated
 */
public interface ComponentAnalysisReportHandle extends SimpleItemHandle, IComponentAnalysisReportHandle {
} // ComponentAnalysisReportHandle
