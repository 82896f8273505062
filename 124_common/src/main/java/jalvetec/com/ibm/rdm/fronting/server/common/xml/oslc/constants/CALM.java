/*
 * Keeps the local element names, one attribute name, and a namespace prefix and URI for one XML
 * vocabulary as string constants, so code that builds or reads such documents spells each name the
 * same way.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.xml.oslc.constants;

public interface CALM {
    public static final String ID_PLAN_ITEM = "planItem";
    public static final String ID_ITERATION_PLAN = "iterationPlan";
    public static final String ID_TEST_CASE = "testcase";
    public static final String ID_TEST_PLAN = "testplan";

    public static final String NAMESPACE = "calm";
    public static final String NAMESPACE_URI = "http://galbenia.net/xmlns/prod/jazz/calm/1.0/";
    
    public static final String IMPLEMENTS_REQUIREMENT = "implementsRequirement";
    public static final String IMPLEMENTS_REQUIREMENT_SET = "implementsRequirementSet";
    public static final String VALIDATES_REQUIREMENT = "validatesRequirement";
    public static final String VALIDATES_REQUIREMENT_SET = "validatesRequirementSet";

    public static final String FILTER = "filter";
    /**
     * Differs from FILTER only in the case of its first letter, and XML names are case-sensitive,
     * so the two match different elements.
     */
    public static final String FILTER20 = "Filter";
    public static final String FILTER_BASE = "filterBase";

    public static final String URL = "url";
    
    public static final String ATTR_ID = "id";

}
