/*
 * Declares the model contract for one entry of an analysis report: a description, a report type,
 * an order value, a handle back to its component analysis report, a list of possible resolutions
 * and a selected resolution. Each property keeps explicit-assignment state through its unset and
 * is-set operations.
 */
package com.ibm.team.projectmove.internal.projectmove;

import com.ibm.team.projectmove.analysisreport.IComponentAnalysisReportHandle;
import com.ibm.team.projectmove.analysisreport.IItemResolution;
import com.ibm.team.projectmove.analysisreport.IReportItem;
import com.ibm.team.repository.common.model.SimpleItem;

import java.util.List;

public interface ReportItem extends SimpleItem, ReportItemHandle, IReportItem {
    String getDescription();
    void setDescription(String newDescription);
    void unsetDescription();
    boolean isSetDescription();
    ReportType getType();
    void setType(ReportType newType);
    void unsetType();
    boolean isSetType();
    /**
     * The possible resolutions are exposed only as a list, with unset and is-set; no setter is
     * declared.
     */
    List getPossibleResolutions();
    void unsetPossibleResolutions();
    boolean isSetPossibleResolutions();
    IComponentAnalysisReportHandle getComponentAnalysisReport();
    void setComponentAnalysisReport(IComponentAnalysisReportHandle newComponentAnalysisReport);
    void unsetComponentAnalysisReport();
    boolean isSetComponentAnalysisReport();
    long getOrder();
    void setOrder(long newOrder);
    void unsetOrder();
    boolean isSetOrder();
    IItemResolution getSelectedResolution();
    void setSelectedResolution(IItemResolution newSelectedResolution);
    void unsetSelectedResolution();
    boolean isSetSelectedResolution();
}
