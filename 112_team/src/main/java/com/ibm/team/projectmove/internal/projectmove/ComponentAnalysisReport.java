/*
 * Declares the model contract for a named component analysis report linked to a move status
 * handle; each property has get, set, unset and is-set, so an explicit value is told apart from an
 * unset one.
 */
package com.ibm.team.projectmove.internal.projectmove;

import com.ibm.team.projectmove.analysisreport.IComponentAnalysisReport;
import com.ibm.team.projectmove.common.IProjectMoveStatusHandle;
import com.ibm.team.repository.common.model.SimpleItem;

public interface ComponentAnalysisReport extends SimpleItem, ComponentAnalysisReportHandle, IComponentAnalysisReport {
    String getName();
    void setName(String newName);
    void unsetName();
    boolean isSetName();
    IProjectMoveStatusHandle getMoveStatus();
    void setMoveStatus(IProjectMoveStatusHandle newMoveStatus);
    void unsetMoveStatus();
    boolean isSetMoveStatus();
}
