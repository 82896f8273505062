/*
 * Holds string constants for the calm XML vocabulary: a namespace prefix and URI, element names
 * for requirement links, filter and url, one id attribute, and four item ids.
 */
package com.ibm.rdm.fronting.server.common.xml.oslc.constants;

/**
 * Calm 1.0 specify the constants XML namespace definitions
 */
public interface CALM {

	public final static String ID_PLAN_ITEM = "planItem";
	public final static String ID_ITERATION_PLAN = "iterationPlan";
	public final static String ID_TEST_CASE = "testcase";
	public final static String ID_TEST_PLAN = "testplan";

	
	/**
	 * Interface fields are implicitly public static final, so these unmarked ones are as visible
	 * as the ID constants above.
	 */
	final static String NAMESPACE = "calm";
	final static String NAMESPACE_URI = "http://galbenia.net/xmlns/prod/jazz/calm/1.0/";
	
	// Tags
	final static String IMPLEMENTS_REQUIREMENT = "implementsRequirement";
	final static String IMPLEMENTS_REQUIREMENT_SET = "implementsRequirementSet";
	final static String VALIDATES_REQUIREMENT = "validatesRequirement";
	final static String VALIDATES_REQUIREMENT_SET = "validatesRequirementSet";
	final static String FILTER = "filter";
	final static String URL = "url";

	// Attributes
	final static String ATTR_ID = "id";

}
