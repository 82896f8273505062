package com.ibm.rqm.xml.tests;

import com.ibm.rqm.xml.tests.client.ConfigAwareJRSHttpsClient;
import java.util.Map;
import java.util.regex.Pattern;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public abstract class AbstractJaxbHelperTest<T> {

    /**
     * Identifies an XML element by namespace plus local tag. equals, hashCode and compareTo all
     * follow the same two fields, so the class can serve as a key in both hash-based and sorted
     * collections.
     */
    protected static class FullTagName implements Comparable<FullTagName>{
		private String namespace;
		private String tag;
		
		public FullTagName(String ns, String tag) {
			this.namespace = ns;
			this.tag = tag;
		}

		public String getNamespace() {
			return namespace;
		}

		public String getTag() {
			return tag;
		}

		@Override
		public boolean equals(Object obj) {
			// Two names are equal only when both the namespace and the tag match. A different
			// type, or null, gives false.
			if (obj instanceof FullTagName) {
				FullTagName compObj = (FullTagName)obj;
				if (compObj.namespace.equals(this.namespace) && compObj.tag.equals(this.tag)) {
					return true;
				}
			} else {
				return false;
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Hashes the "namespace:tag" form from toString. Names that are equal by namespace and
			// tag therefore always produce the same hash.
			return toString().hashCode();
		}

		@Override
		public String toString() {
			return new StringBuilder().append(namespace).append(':').append(tag).toString();
		}

		public int compareTo(FullTagName fullTagName) {
			// Orders by the combined string rather than by namespace first. The separator ':'
			// therefore takes part in the comparison. Names whose strings are equal compare as 0,
			// which matches equals.
			return toString().compareTo(fullTagName.toString());
		}
		
	}

	public enum RdfXmlSerializer {
		JENA_RDF_XML,
		JENA_ABBREVIATED_RDF_XML
	}
	
	protected static boolean FAIL_IF_NOT_IMPLEMENTED = false;
	
    public static final String HTTP_HEADER_ACCEPT  = "Accept"; 
    public static final String HTTP_HEADER_REFERER  = "Referer"; 
    public static final String HTTP_HEADER_CONTENT_ENCODING = "Content-Encoding";
    public static final String HTTP_HEADER_CONTENT_TYPE  = "Content-Type"; 
    public static final String HTTP_HEADER_LOCATION  = "Location"; 
    public static final String HTTP_HEADER_USER_AGENT  = "User-Agent"; 
    public static final String APPLICATION_ATOM_XML = "application/atom+xml";
    public static final String APPLICATION_TEXT_HTML = "text/html";
    public static final String APPLICATION_TEXT_XML = "text/xml";
    public static final String APPLICATION_FORM_URL_ENCODED = "application/x-www-form-urlencoded";
    public static final String APPLICATION_XML = "application/xml";
    public static final String HTTP_METHOD_PUT = "PUT";
    public static final String HTTP_METHOD_POST = "POST";
    public static final String UTF8 = "UTF-8";
    public static final String CONTENT_LOCATION = "Content-Location";
    /**
     * Evaluated once, when the class is initialised. Every test in the same JVM sees the same
     * value unless one of them reassigns this non-final field.
     */
    public static String ARTIFACT_ID = "myArtifact/abc/def" + getUniqueString();
    public static final String HTTP_HEADER_ETAG = "ETag";
    public static final String HTTP_HEADER_IF_MATCH = "If-Match";
    
    public static final String REQUEST_PARAM_INCLUDE_ARCHIVED = "includeArchived";
    
    public static final String MEDIA_TYPE_RDF_XML = "application/rdf+xml";
    public static final String HTTP_HEADER_OSLC_CORE_VERSION = "OSLC-Core-Version";
    public static final String OSLC_V2 = "2.0";
    
    public static final String PREFIX_DC = "dc";
    public static final String PREFIX_DCTERMS = "dcterms";
    public static final String PREFIX_FOAF = "foaf";
    public static final String PREFIX_RQM_QM = "rqm_qm";
    public static final String PREFIX_RQM_AUTO = "rqm_auto";
    public static final String PREFIX_OSLC = "oslc";
    public static final String PREFIX_OSLC_CM = "oslc_cm";
    public static final String PREFIX_OSLC_QM = "oslc_qm";
    public static final String PREFIX_OSLC_AUTO = "oslc_auto";
    public static final String PREFIX_OSLC_RM = "oslc_rm";
    public static final String PREFIX_OSLC_DISC = "oslc_disc";
    public static final String PREFIX_JAZZ_TRS = "trs";
    public static final String PREFIX_JAZZ_ACP = "acp";
    public static final String PREFIX_CALM = "calm";
    public static final String PREFIX_RDF = "rdf";
    public static final String PREFIX_RDFS = "rdfs";
    public static final String PREFIX_JFS = "jfs";
    public static final String PREFIX_JPRES = "jpres";
    public static final String PREFIX_JPROC = "jproc";
    public static final String PREFIX_XML = "xml";
    public static final String PREFIX_XMLNS = "xmlns";
    public static final String PREFIX_BP = "bp";
    public static final String PREFIX_XSI = "xsi";
    public static final String PREFIX_UNKNOWN = "unknown";
    public static final String PREFIX_ALM = "alm";
    public static final String PREFIX_EXECUTIONRESULT = "executionresult";
    public static final String PREFIX_TESTSUITELOG = "testsuitelog";
    public static final String PREFIX_TESTSCRIPT = "testscript";
    public static final String PREFIX_EXECUTIONWORKITEM = "executionworkitem";
    public static final String PREFIX_TASKS = "tasks";
    public static final String PREFIX_ADAPTER = "adapter";
    public static final String PREFIX_QM = "qm";
    public static final String PREFIX_XHTML = "xhtml";
    public static final String PREFIX_EXT = "ext";
    public static final String PREFIX_MY = "my";
    
    public static final String NAMESPACE_URI_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String NAMESPACE_URI_RDFS = "http://www.w3.org/2000/01/rdf-schema#";
    public static final String NAMESPACE_URI_DC_TERMS = "http://purl.org/dc/terms/";
    public static final String NAMESPACE_URI_OSLC = "http://open-services.net/ns/core#";
    public static final String NAMESPACE_URI_JAZZ_TRS = "http://galbenia.net/ns/trs#";
    public static final String NAMESPACE_URI_RQM_PROCESS = "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/";
    public static final String NAMESPACE_URI_OSLC_CM_V1 = "http://open-services.net/xmlns/cm/1.0/";
    public static final String NAMESPACE_URI_OSLC_CM= "http://open-services.net/ns/cm#";
    public static final String NAMESPACE_URI_OSLC_QM_PREFIX = "http://open-services.net/xmlns/qm/";
    public static final String NAMESPACE_URI_OSLC_QM_V1 = "http://open-services.net/xmlns/qm/1.0/";
    public static final String NAMESPACE_URI_OSLC_QM = "http://open-services.net/ns/qm#";
    public static final String NAMESPACE_URI_OSLC_RM_V1 = "http://open-services.net/xmlns/rm/1.0/";
    public static final String NAMESPACE_URI_OSLC_RM = "http://open-services.net/ns/rm#";
    public static final String NAMESPACE_URI_OSLC_DISC = "http://open-services.net/xmlns/discovery/1.0/";
    public static final String NAMESPACE_URI_OSLC_DISC_JAZZ = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/";
    public static final String NAMESPACE_URI_JAZZ_JFS = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/";
    public static final String NAMESPACE_URI_JAZZ_CALM = "http://galbenia.net/xmlns/prod/jazz/calm/1.0/";
    public static final String NAMESPACE_URI_JAZZ_PRESENTATION = "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/";
    public static final String NAMESPACE_URI_JAZZ_PROCESS = "http://galbenia.net/xmlns/prod/jazz/process/1.0/";
    public static final String NAMESPACE_URI_JAZZ_QM = "http://galbenia.net/ns/qm/rqm#";
    public static final String NAMESPACE_URI_JAZZ_AUTO_RQM = "http://galbenia.net/ns/auto/rqm#";
    public static final String NAMESPACE_URI_XML = "http://www.w3.org/XML/1998/namespace";
    public static final String NAMESPACE_URI_DC_ELEMENTS = "http://purl.org/dc/elements/1.1/";
    public static final String NAMESPACE_URI_FOAF = "http://xmlns.com/foaf/0.1/";
    public static final String NAMESPACE_URI_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema#";
    public static final String NAMESPACE_URI_ACCESS_CONTROL = "http://galbenia.net/ns/acp#";
    public static final String NAMESPACE_URI_BP = "http://open-services.net/ns/basicProfile#";
    public static final String NAMESPACE_URI_OSLC_AUTO = "http://open-services.net/ns/auto#";
    public static final String NAMESPACE_URI_OSLC_AUTO_TEST = "http://open-services.net/ns/auto#Test";
    public static final String NAMESPACE_URI_XMLNS = "http://www.w3.org/2000/xmlns/";
    public static final String NAMESPACE_URI_SAMPLE_UNKNOWN = "http://http://galbenia.net/xmlns/alm/unknown/";
    public static final String NAMESPACE_URI_XHTML = "http://www.w3.org/1999/xhtml";
    
    public static final String RDF_TYPE = "type";
    
    public static final String RDF_XML_ABBREVIATED = "RDF/XML-ABBREV";
    
    public static final String INTERNAL_ID_PREFIX = "urn:com.ibm.rqm:";
    /**
     * Matches internal ids of the form prefix, then a letter-only type, a colon, and either digits
     * or "_" followed by exactly 22 word or hyphen characters. For example,
     * "urn:com.ibm.rqm:testcase:42" matches. The prefix is quoted so its dots match literally.
     * CASE_INSENSITIVE also lets the prefix and the type differ in case.
     */
    public static final Pattern INTERNAL_ID_PATTERN = Pattern.compile(Pattern.quote(INTERNAL_ID_PREFIX) + 
    		"[a-zA-Z]+\\:((\\d+)|(_[\\w\\-]{22}))", Pattern.CASE_INSENSITIVE);
    
    /**
     * DOTALL lets the content span lines. The greedy (.*) captures from the first opening div to
     * the last closing div, so nested or sibling divs end up inside group 1.
     */
    protected static final Pattern DIV_TAGS_PATTERN = Pattern.compile("<div[^>]*>(.*)</div[^>]*>", Pattern.DOTALL);
    
    /**
     * Group 1 is the revision number, which must come at the very end of the URL. For example,
     * ".../testcase/7?revision=3" gives "3". If any text follows the number, the URL does not
     * match.
     */
    protected static final Pattern REVISION_URL_PATTERN = Pattern.compile("^.*\\?revision\\=(\\d+)$");
    
    protected static Marshaller marshaller;
    protected static Unmarshaller unmarshaller;
    protected static ConfigAwareJRSHttpsClient httpclient;
    
    protected static String baseHistoryUrlProj1;
    protected static String  baseHistoryUrlProj2;
    protected static String  baseUrlProj1;
    protected static String  baseUrlProj2;
    protected static String  baseUrlCrossProj;
    protected static String  baseProcessInfoUrl;
    protected static String baseProcessInfoUrlProj1;
    protected static String baseProcessInfoUrlProj2;
    protected static String reqproUrlSuffix = null;

    protected static boolean confirmTestServerRename = false;
    protected static boolean isServerRenamed = false;
    protected static boolean hasMappings = false;
    
    protected static final String CATEGORY_TYPE_SCOPE_TEST_PLAN = "TestPlan";
    protected static final String CATEGORY_TYPE_SCOPE_TEST_CASE = "TestCase";
    protected static final String CATEGORY_TYPE_SCOPE_MANUAL_EXECUTION_SCRIPT = "ManualExecutionScript";
    protected static final String CATEGORY_TYPE_SCOPE_TEST_SUITE = "TestSuite";
    protected static final String CATEGORY_TYPE_SCOPE_DATAPOOL = "Datapool";
    protected static final String CATEGORY_TYPE_SCOPE_KEYWORD = "Keyword";
    protected static final String CATEGORY_TYPE_SCOPE_TEST_CASE_EXECUTION_RECORD = "TestcaseExecutionRecord";
    protected static final String CATEGORY_TYPE_SCOPE_TEST_SUITE_EXECUTION_RECORD = "TestSuiteExecutionRecord";
    protected static final String CATEGORY_TYPE_SCOPE_EXECUTION_RESULT = "ExecutionResult";
    protected static final String CATEGORY_TYPE_SCOPE_EXECUTION_RESULT_GROUP = "ExecutionResultGroup";

    protected static final String PROCESS_INFO_PROVIDER_PROFILE_PRIORITY = "priority";
    protected static final String PROCESS_INFO_PROVIDER_PROFILE_WORK_FLOW_STATE = "workflowstate";
    
    protected static String CATEGORY_TYPE_SCOPE = null;
    
    protected static boolean isInitialized=false;    

    protected static String JUNIT_LABRESOURCE_URL = null;
    protected static String CONTRIBUTOR_BASE_URL = null;
    
    protected static final String JUNIT_TESTSCRIPT_URL_SFX = "testscript/junit_1";
    protected static final String JUNIT_TESTPLAN_URL_SFX = "testplan/junit";
	protected static final String JUNIT_TESTCASE_URL_SFX = "testcase/junit";
	protected static final String JUNIT_TESTPHASE_URL_SFX = "testphase/junit";
	
	protected static final String STATE_PLANNING_OBJECTIVES_NOT_STARTED = "com.ibm.rqm.planning.objectives.not_started";
	protected static final String STATE_PLANNING_NEW = "com.ibm.rqm.planning.common.new";
	protected static final String STATE_EXECUTION_PERM_FAILED = "com.ibm.rqm.execution.common.state.perm_failed";
	protected static final String STATE_EXECUTION_PASSED = "com.ibm.rqm.execution.common.state.passed";
	protected static final String STATE_EXECUTION_FAILED = "com.ibm.rqm.execution.common.state.failed";
	protected static final String STATE_EXECUTION_IN_PROGRESS = "com.ibm.rqm.execution.common.state.inprogress";
	protected static final String STATE_EXECUTION_NOT_TAKEN = "com.ibm.rqm.executionframework.common.requeststate.nottaken";
	protected static final String STATE_EXECUTION_COMPLETE = "com.ibm.rqm.executionframework.common.requeststate.complete";
	protected static final String STATE_BUILD_OK = "com.ibm.rqm.buildintegration.buildstatus.ok";
	protected static final String STATE_BUILD_RUNNING = "com.ibm.rqm.buildintegration.buildstate.running";
	protected static final String STATE_DRAFT = "Draft";
	
	protected static final String OBJECTIVE_STATUS_GROUP_ENTRY_CRITERIA = "com.ibm.rqm.process.web.entryCriteria";
	protected static final String OBJECTIVE_STATUS_GROUP_EXIT_CRITERIA = "com.ibm.rqm.process.web.exitCriteria";
	protected static final String OBJECTIVE_STATUS_GROUP_QUALITY_OBJECTIVE = "com.ibm.rqm.process.web.qualityGoalSection";
	
	protected static final String EVALUATOR_ID_EXECUTION_COUNT = "com.ibm.rqm.execution.objectives.execution.count";
	protected static final String EVALUATOR_ID_WORK_ITEM_COUNT = "com.ibm.rqm.execution.objectives.workitem.count";
	
    protected static final String STEP_RESULT_TYPE_KEYWORD = "com.ibm.rqm.execution.common.elementtype.keyword";
	protected static final String STEP_RESULT_TYPE_EXECUTION = "com.ibm.rqm.execution.common.elementtype.execution";
	
	protected static final String STEP_TYPE_KEYWORD = "keyword";
	protected static final String STEP_TYPE_EXECUTION = "execution";
	protected static final String STEP_TYPE_VERIFICATION = "verification";
	protected static final String STEP_TYPE_GROUP = "group";
	
	protected static final String JUNIT_EWI_URL_SFX = "executionworkitem/junit";
	protected static final String EXECUTIONRESULT_URL_SFX = "executionresult/";
	protected static final String JUNIT_EXECUTIONRESULT_URL_SFX = "executionresult/junit";
	protected static final String JUNIT_TESTSUITE_URL_SFX = "testsuite/junit";
	protected static final String JUNIT_SUITEEXECUTIONRECORD_URL_SFX = "suiteexecutionrecord/junit";
	protected static final String JUNIT_TESTSUITELOG_URL_SFX = "testsuitelog/junit";
	protected static final String JUNIT_CONFIGURATION_URL_SFX = "configuration/providername/providerinstance/junit";
	protected static final String JUNIT_DATAPOOL_URL_SFX = "datapool/junit";
	protected static final String CONTRIBUTOR_BASE_URL_SFX = "resource/itemName/com.ibm.team.repository.Contributor/";
	protected static final String JUNIT_CHANNEL_URL_SFX = "channel/junit";
	protected static final String JUNIT_KEYWORD_URL_SFX = "keyword/junit";
	protected static final String COMMAND_SCRIPT_TYPE = "com.ibm.rqm.adapter.commandline";

	protected static String ISPRODUCTION = "false";
	protected static String ADMINUSER = "TestJazzAdmin1";
	protected static String ADMINPASS = "password";
	protected static String APPROVALUSER1 = "qmuser";
	protected static String APPROVALUSER2 = "TestJazzAdmin2";
		
	protected static String HOST="localhost";

	protected static String RENAMED_HOST="rqm";
	protected static int PORT=9443;
	protected static String CONTEXTROOT="jazz";
	protected static String PROJECT1 = "pa1+%28Quality+Management%29";
	protected static String PROJECT2 = "pa2+%28Quality+Management%29";
	protected static String LPAPROJ1 = "lpa1";
	protected static String LPAPROJ2 = "lpa2";
	protected static String CONTEXTROOT_URL="https://"+HOST+(PORT>-1?(":" + PORT):"")+"/"+CONTEXTROOT+"/";
	protected static String RENAMED_CONTEXTROOT_URL="https://"+RENAMED_HOST+(PORT>-1?(":" + PORT):"")+"/"+CONTEXTROOT+"/";
	protected static String TEST_PERFORMANCE="true";
	   
    protected static Map<String, String> projectAreasTeamAreasMap;
    protected static Map<String, String> projectAreasProjectDevelopmentTimelineParentIterationsMap;

    // Namespace declarations
    protected static final String NS_XMLNS = "http://www.w3.org/2000/xmlns/";
    protected static final String NS_DC = "http://purl.org/dc/elements/1.1/";
    protected static final String NS_ALM = "http://galbenia.net/xmlns/alm/v0.1/";
    protected static final String NS_EXECUTIONRESULT = "http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1";
    protected static final String NS_TESTSUITELOG = "http://galbenia.net/xmlns/alm/qm/v0.1/tsl/v0.1/";
    protected static final String NS_TESTSCRIPT = "http://galbenia.net/xmlns/alm/qm/v0.1/testscript/v0.1/";
    protected static final String NS_EXECUTIONWORKITEM = "http://galbenia.net/xmlns/alm/qm/v0.1/executionworkitem/v0.1";
    protected static final String NS_TASK = "http://galbenia.net/xmlns/alm/qm/qmadapter/task/v0.1";
    protected static final String NS_ADAPTER = "http://galbenia.net/xmlns/alm/qm/qmadapter/v0.1";
    protected static final String NS_QM = "http://galbenia.net/xmlns/alm/qm/v0.1/";
    protected static final String NS_DCTERMS = "http://purl.org/dc/terms/";
    protected static final String NS_RQM = "http://schema.ibm.com/rqm/2007#";
    protected static final String NS_ATOM = "http://www.w3.org/2005/Atom";
    protected static final String NS_JPROC = "http://galbenia.net/xmlns/prod/jazz/process/0.6/";
	protected static final String NS_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	protected static final String NS_EXT = "http://galbenia.net/xmlns/alm/qm/v0.1/#extension"; 
	protected static final String NS_MY = "http://my.name.space";
	protected static final String NS_OSLC = "http://open-services.net/ns/core#";
	protected static final String NS_OSLC_QM = "http://open-services.net/ns/qm#";

	
    protected static final String NS_PREFIX_RQM = "rqm";
    protected static final String INTEGRATION_SERVICE_HISTORY_URL_SEGMENTS = "service/com.ibm.rqm.integration.service.IIntegrationService/history?resourceId=resources/";
    protected static final String INTEGRATION_SERVICE_PROCESS_INFO_URL_SEGMENTS = "service/com.ibm.rqm.integration.service.IIntegrationService/process-info/";
    protected static final String INTEGRATION_SERVICE_URL_SEGMENTS = "service/com.ibm.rqm.integration.service.IIntegrationService/resources/";
    /**
     * Splits an integration-service URL into four groups. For
     * ".../resources/pa1/testcase/junit?x=1" they are: group 1 ".../resources/pa1/testcase", group
     * 2 "pa1/", group 3 "junit", group 4 "?x=1". Group 3 stops at the first '?' or '#' but may
     * contain slashes. Group 4 keeps the query and fragment.
     */
    protected static final Pattern INTEGRATION_SERVICE_URL_PATTERN = Pattern.compile("(.*" + Pattern.quote(INTEGRATION_SERVICE_URL_SEGMENTS) + "([^/]*/)?[^/]*)/([^\\?\\#]*)(.*)");
    /**
     * MessageFormat template that reassembles the URL: {0} is the base before the service
     * segments, {1} the project, {2} the resource type and {3} the id. It must stay in step with
     * the segment constant it embeds.
     */
    protected static final String INTEGRATION_SERVICE_URL_MESSAGE_PATTERN = "{0}" + INTEGRATION_SERVICE_URL_SEGMENTS + "{1}/{2}/{3}";
    /**
     * Group 1 is the path segment after "resources/", which must be followed by a slash (the
     * project). Because the leading .* is greedy, the last occurrence of the service segments in
     * the string is used.
     */
    protected static final Pattern BASE_URL_PATTERN = Pattern.compile(".*" + Pattern.quote(INTEGRATION_SERVICE_URL_SEGMENTS) + "([^/]*)/");
    /**
     * For ".../oslc_qm/contexts/pa1/resources/TestCase/123" the groups are "pa1", "TestCase" and
     * "123". The last group takes the rest of the string, including any query.
     */
    protected static final Pattern OSLC_URL_PATTERN = Pattern.compile(".*" + Pattern.quote("oslc_qm/contexts/") + "([^/]*)/resources/([^/]*)/(.*)");
    /**
     * MessageFormat counterpart of OSLC_URL_PATTERN: {0} is the base URL, then the context, the
     * resource type and the remainder.
     */
    protected static final String OSLC_URL_MESSAGE_PATTERN = "{0}oslc_qm/contexts/{1}/resources/{2}/{3}";


	protected static int HOUR_COUNT=0;
	
    protected static final String CUSTOM_ATTR1_ID="Sample_Custom_Attr1";
    protected static final String CUSTOM_ATTR1_NAME="Sample_Custom_Attr1";
    protected static final String CUSTOM_ATTR1_VALUE="sample small string custom attr value";
    protected static final String CUSTOM_ATTR1_DESC="Here goes the sample small string custom attr description";
    protected static final String CUSTOM_ATTR1_TYPE="SMALL_STRING";

    protected static final String CUSTOM_ATTR2_ID="Sample_Custom_Attr2";
    protected static final String CUSTOM_ATTR2_NAME="Sample_Custom_Attr2";
    protected static final String CUSTOM_ATTR2_VALUE="100";
    protected static final String CUSTOM_ATTR2_DESC="Here goes the sample integer custom attr description";
    protected static final String CUSTOM_ATTR2_TYPE="INTEGER";
    
    protected static final String CUSTOM_ATTR3_ID="Sample_Custom_Attr3";
    protected static final String CUSTOM_ATTR3_NAME="Sample_Custom_Attr3";
    protected static final String CUSTOM_ATTR3_VALUE="sample median string custom attr value";
    protected static final String CUSTOM_ATTR3_DESC="Here goes the sample median string custom attr description";
    
}
