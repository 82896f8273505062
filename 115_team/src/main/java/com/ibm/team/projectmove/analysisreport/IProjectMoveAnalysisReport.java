/*
 * Declares no members and extends nothing; IProjectMoveService.resumeProjectMove accepts it.
 */
package com.ibm.team.projectmove.analysisreport;

public interface IProjectMoveAnalysisReport {
}
