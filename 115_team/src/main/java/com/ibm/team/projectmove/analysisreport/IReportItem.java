/*
 * A simple item that is also its own handle type, with one declared setter that ties it to a
 * component analysis report.
 */
package com.ibm.team.projectmove.analysisreport;

import com.ibm.team.repository.common.ISimpleItem;

public interface IReportItem extends ISimpleItem, IReportItemHandle {

    void setComponentAnalysisReport(IComponentAnalysisReportHandle newComponentAnalysisReport);
}
