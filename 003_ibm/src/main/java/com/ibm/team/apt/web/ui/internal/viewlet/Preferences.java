/*
 * Binds each constant to one fixed, fully qualified key string, which fqn() returns unchanged.
 */
package com.ibm.team.apt.web.ui.internal.viewlet;

/**
 * Fully qualified names for user preferences
 */
enum Preferences {
	Plan("com.ibm.team.apt.web.ui.planmodeviewlet.planItemId"),
	PlanMode("com.ibm.team.apt.web.ui.planmodeviewlet.planModeItemId"),
	GroupMode("com.ibm.team.apt.web.ui.planstatisticsviewlet.groupModeItemId"),
	ColorFilters("com.ibm.team.apt.web.ui.planstatisticsviewlet.colorFiltersId"),
	ExcludeEmptyGroups("com.ibm.team.apt.web.ui.planstatisticsviewlet.excludeEmptyGroupsId");

	private final String fFqn;

	private Preferences(String fqn) {
		fFqn = fqn;
	}

	/**
	 * Differs from name(): for Plan, name() gives Plan while this gives the full dotted key.
	 */
	public String fqn() {
		return fFqn;
	}
}
