package com.ibm.team.projectmove.analysisreport;

import com.ibm.team.projectmove.internal.projectmove.ProjectmoveFactory;

/**
 * Creates the items of a project move analysis report.
 */
public final class ProjectMoveAnalysisReportFactory {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private ProjectMoveAnalysisReportFactory() {
    }

    /**
     * @return a new, empty report of one component
     */
    public static IComponentAnalysisReport createComponentAnalysisReport() {
        return ProjectmoveFactory.eINSTANCE.createComponentAnalysisReport();
    }
}
