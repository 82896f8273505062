/*
 * A simple item that is also its own handle type, declaring setters for its name and for the
 * handle of a project move status.
 */
package com.ibm.team.projectmove.analysisreport;

import com.ibm.team.repository.common.ISimpleItem;

import com.ibm.team.projectmove.common.IProjectMoveStatusHandle;
public interface IComponentAnalysisReport extends ISimpleItem, IComponentAnalysisReportHandle {

    void setMoveStatus(IProjectMoveStatusHandle newMoveStatus);

    void setName(String newName);
}
