/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): where framework code finds
 * the scenario of the current thread; the application sets the source.
 */
package com.ibm.team.jfs.app.scenario.internal;

public final class ScenarioFactory {

	private static volatile IScenarioTeamServiceContext scenarioTeamService;

	private ScenarioFactory() {
	}

	public static void setScenarioTeamService(IScenarioTeamServiceContext service) {
		scenarioTeamService = service;
	}

	/** The scenario of the current thread, or null when none is known. */
	public static IScenarioTeamServiceContext.Scenario getScenario() {
		IScenarioTeamServiceContext service = scenarioTeamService;
		return service == null ? null : service.getScenario();
	}
}
