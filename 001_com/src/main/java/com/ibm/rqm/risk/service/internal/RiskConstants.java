/*
 * Holds shared constants for risk handling: qualified identifiers for link, artifact and work item
 * types, mode words, JSON keys, integer sentinels, and two enums that pair named levels with ints.
 * Assessment covers -1 through 5 and can be looked up by int, while RiskValue covers 1 through 3
 * and has no reverse lookup.
 */
package com.ibm.rqm.risk.service.internal;

public class RiskConstants {

	public static final String LINKTYPE_REQUIREMENT_RISKPROFILE = "com.ibm.rqm.risk.linkType.requirementToProfile";
	public static final String TESTPLAN = "com.ibm.rqm.planning.TestPlan";
	public static final String TESTCASE = "com.ibm.rqm.planning.TestCase";
	public static final String TESTSUITE = "com.ibm.rqm.planning.TestSuite";
	public static final String REQUIREMENT = "com.ibm.rqm.requirement.Requirement";
	public static final String REPLACE = "replace";
	public static final String APPEND = "append";
	public static final String RISKASSESSMENT = "com.ibm.team.workitem.workItemType.requirement.riskAssessment";

	public static final String COMMUNITYRISK = "com.ibm.team.workitem.workItemType.requirement.communityRisk";
	public static final String TESTCASEWEIGHT = "testCaseWeight";
	public static final String TESTSUITEWEIGHT = "testSuiteWeight";
	public static final String NONE = "None";

	/**
	 * NOIMPACT (0) and UNASSIGNED (-1) carry the same ints as Assessment NO_RISK and NOT_RATED.
	 */
	public static final int NOIMPACT = 0;
	public static final int UNASSIGNED = -1;
	public static final int DEFAULT_WEIGHT = 3;

	public static final String JSON_FACTOR_ITEMID = "riskFactorItemId";
	public static final String JSON_LIKELIHOOD = "likelihood";
	public static final String JSON_CURR_IMPACT = "currentImpact";
	public static final String JSON_COST = "cost";
	public static final String JSON_WEIGHT = "weight";
	public static final String JSON_MITIGATION_ACTION = "mitigationAction";
	
	public static final String JSON_DYNAMIC_RISK = "dynamicRiskValues";

	/**
	 * intVal and valueOf(int) invert each other, so valueOf(3) yields MEDIUM and MEDIUM.intVal()
	 * yields 3.
	 */
	public enum Assessment {
		NOT_RATED(-1), NO_RISK(0), VERY_LOW(1), LOW(2), MEDIUM(3), HIGH(4), VERY_HIGH(5);

		private int val;

		Assessment(int val) {
			this.val = val;
		}

		public int intVal() {
			return this.val;
		}

		// Returns null when no constant has the given value.
		public static Assessment valueOf(int value) {
			// Each int appears once among the seven constants, so at most one matches.
			for (Assessment a : Assessment.values()) {
				if (a.val == value)
					return a;
			}
			return null;
		}
	}

	/**
	 * Its ints overlap Assessment but name different levels, so 2 is MEDIUM here and LOW in
	 * Assessment.
	 */
	public enum RiskValue {
		LOW(1), MEDIUM(2), HIGH(3);

		private int val;

		RiskValue(int val) {
			this.val = val;
		}

		public int intVal() {
			return this.val;
		}
	}
}
