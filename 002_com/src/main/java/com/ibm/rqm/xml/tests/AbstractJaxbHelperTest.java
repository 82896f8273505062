package com.ibm.rqm.xml.tests;

import com.ibm.rqm.xml.tests.client.ConfigAwareJRSHttpsClient;
import java.util.Map;
import java.util.regex.Pattern;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import com.ibm.rqm.common.tests.integration.util.SystemLogParser;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.xml.bind.ReportableArtifact;
import com.ibm.rqm.xml.bind.testsuitelog.ObjectFactory;
import com.ibm.rqm.xml.tests.client.IConfigAwareConstants;
import com.ibm.rqm.xml.tests.client.LPAProject;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import junit.framework.Assert;
import junit.framework.AssertionFailedError;
import junit.framework.TestCase;
import org.apache.abdera.model.Feed;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import java.net.URLEncoder;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.junit.Test;
import org.apache.abdera.Abdera;
import org.apache.abdera.model.Entry;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import com.ibm.rqm.xml.bind.Snapshot;
import javax.xml.namespace.QName;
import org.apache.abdera.model.Link;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import java.net.URLDecoder;
import com.ibm.rqm.xml.bind.Attachment;
import java.io.File;
import java.io.StringReader;
import java.net.URL;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import com.ibm.rqm.xml.bind.Approvals.ApprovalDescriptor.Approval.ApprovalOwner;
import com.ibm.rqm.xml.bind.Creator;
import com.ibm.rqm.xml.bind.Owner;
import com.ibm.rqm.xml.bind.Request.Fulfiller;
import com.ibm.rqm.xml.bind.Request.Requester;
import com.ibm.rqm.xml.bind.Variables;
import com.ibm.rqm.xml.dc.SimpleLiteral;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Properties;
import javax.xml.bind.JAXBElement;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;
import org.xml.sax.SAXException;
import com.ibm.rqm.xml.bind.ApprovalComment;
import com.ibm.rqm.xml.bind.Approvals;
import com.ibm.rqm.xml.bind.Approvals.ApprovalDescriptor;
import com.ibm.rqm.xml.bind.Approvals.ApprovalDescriptor.Approval;
import com.ibm.rqm.xml.bind.CustomAttributes;
import com.ibm.rqm.xml.bind.CustomAttributes.CustomAttribute;
import com.ibm.rqm.xml.bind.Richtext;
import com.ibm.rqm.xml.tests.client.IConfigAwareConstants.Configuration;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.net.MalformedURLException;
import java.util.Scanner;
import java.util.UUID;
import org.apache.abdera.model.Content;
import org.apache.commons.httpclient.URI;
import org.w3c.dom.NamedNodeMap;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import org.w3c.dom.DocumentType;
import com.hp.hpl.jena.rdf.model.InfModel;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFErrorHandler;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.reasoner.ValidityReport;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.util.iterator.Filter;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.xml.bind.Category;
import com.ibm.rqm.xml.bind.CategoryType;
import java.io.InputStream;
import java.util.Iterator;
import com.ibm.rqm.xml.bind.Executionvariable;
import com.ibm.rqm.xml.bind.Executionvariablevalue;
import java.io.ByteArrayInputStream;
import java.util.Collections;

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

	protected static final String CUSTOM_ATTR3_TYPE = "MEDIUM_STRING";
	protected static final String CUSTOM_ATTR4_ID = "Sample_Custom_Attr4";
	protected static final String CUSTOM_ATTR4_NAME = "Sample_Custom_Attr4";
	protected static final String CUSTOM_ATTR4_VALUE = "2012-12-21T02:30:00.000Z";
	protected static final String CUSTOM_ATTR4_DESC = "Here goes the sample timestamp custom attr description";
	protected static final String CUSTOM_ATTR4_TYPE = "TIMESTAMP";

	protected static final String PRIORITY_UNASSIGN = "literal.priority.101";
	protected static final String PRIORITY_LOW = "literal.priority.110";
	protected static final String PRIORITY_MEDIUM = "literal.priority.120";
	protected static final String PRIORITY_HIGH = "literal.priority.130";

	// Matches the content between an opening and closing tag named by argument {0}
	protected static final String XML_OPEN_CLOSE_TAGS = "<{0}>([\\s\\S]*?)</{0}>";

	protected static final Pattern OPTION_REST_SERVICE_VALUE_PATTERN = Pattern.compile(MessageFormat.format(XML_OPEN_CLOSE_TAGS,
			"value"), Pattern.DOTALL);
	protected static final Pattern OPTION_REST_SERVICE_ITEM_ID_PATTERN = Pattern.compile("xsi:type=\"lm:Option\"\\s+itemId=\"(_[A-Za-z0-9-_]{22})\"",
			Pattern.DOTALL);
	protected static final String OPTION_REST_SERVICE_DEFAULT_VALUE = "{\"disableApplyAll\":false,\"wiStatus\":true,\"blockOnPlanitems\":false,\"buildStatus\":false,\"assignOwner\":false,\"showChannel\":true,\"createTCERsWithTSER\":true,\"searchAdapterBy\":\"NO_ENVIRONMENT\",\"serachAdapterWithinCell\":true,\"serachAdapterIfAssignedAdapterNotFound\":true,\"doReserveByArtifactCheck\":false,\"disallowMultiUserCheck\":true,\"customSearchSetting\":{\"CPU\":false,\"Browsers\":false,\"Test Adapter\":false,\"DataBase\":false,\"Application Server\":false,\"ManagementAgent\":false,\"OperatingSystem\":false}}";

	protected static final Pattern SERVER_CONFIGURATION_REST_SERVICE_PROPERTIES_PATTERN = Pattern.compile(MessageFormat.format(XML_OPEN_CLOSE_TAGS,
			"properties"), Pattern.DOTALL);
	protected static final Pattern SERVER_CONFIGURATION_REST_SERVICE_NAME_PATTERN = Pattern.compile(MessageFormat.format(XML_OPEN_CLOSE_TAGS,
			"name"), Pattern.DOTALL);
	protected static final Pattern SERVER_CONFIGURATION_REST_SERVICE_OVERRIDE_VALUE_PATTERN = Pattern.compile(MessageFormat.format(XML_OPEN_CLOSE_TAGS,
			"overrideValue"), Pattern.DOTALL);

	protected static SystemLogParser logParser;

	protected static Map<String, IConfigAwareConstants.Configuration> projectAreasRootWSConfigurationMap = null;

	/////////////////////////////////////////////////////////////////////////////
	///// JUnit class initializer and ancestor
	/////////////////////////////////////////////////////////////////////////////

	private static void checkProjectExists(String qmProjName, String lpaProjName) throws Exception {
		if (httpclient == null){
			ConfigAwareJRSHttpsClient jrsHttpsClient = new ConfigAwareJRSHttpsClient("https", HOST, PORT, CONTEXTROOT);
			jrsHttpsClient.registerTrustingSSL();
			jrsHttpsClient.login(ADMINUSER, ADMINPASS);
			httpclient = jrsHttpsClient;
		}
		/* check if the project is already configured */
		String projUrlStr = getProjectUrlStr(qmProjName);
		/* if there is no existing project, create it */
		if (projUrlStr == null){
			/* create lpa project and qm project */
			LPAProject lpaProj = new LPAProject(HOST, PORT, CONTEXTROOT, ADMINUSER, ADMINPASS);
			Assert.assertTrue(lpaProj.isLoginSuccessful());
			String projLoc = lpaProj.createProject(lpaProjName, qmProjName);
			Assert.assertNotNull(projLoc);
			String[] users = {ADMINUSER, APPROVALUSER1, APPROVALUSER2};
			lpaProj.addUserRoles(qmProjName, Arrays.asList(users));
			/* create team area */
			lpaProj.createTeamArea(qmProjName, qmProjName + "+Team");
		}
	}

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		if (!isInitialized) {
			loadProperties();
			JUNIT_LABRESOURCE_URL = baseUrlProj1 + "labresource/p/pi/junit" + getUniqueString();
			
			String contribRoot;
			if (CONTEXTROOT.equals("qm")) {
				contribRoot = "jts";
			} else {
				contribRoot = "jazz";
			}
			
			CONTRIBUTOR_BASE_URL = "https://" + HOST + (PORT > -1 ? (":" + PORT) : "") + "/" + contribRoot + "/" + "resource/itemName/com.ibm.team.repository.Contributor/";
			if (marshaller == null && unmarshaller == null) {
				String packages = com.ibm.rqm.xml.bind.ObjectFactory.class.getPackage().getName() + ":"
						+ ObjectFactory.class.getPackage().getName();

				JAXBContext jaxbContext = JAXBContext.newInstance(packages, AbstractJaxbHelperTest.class.getClassLoader());

				marshaller = jaxbContext.createMarshaller();

				unmarshaller = jaxbContext.createUnmarshaller();
			}
			if (Boolean.parseBoolean(ISPRODUCTION)){
				checkProjectExists(PROJECT1, LPAPROJ1);
				checkProjectExists(PROJECT2, LPAPROJ2);
			}
		}
		logParser = new SystemLogParser("https", HOST, PORT, CONTEXTROOT, ADMINUSER, ADMINPASS);
	}

	@Before
	public void setUp() throws Exception {
		URIContextMgr.getInstance().reset();
		httpclient = getHttpClient();

		if (!isInitialized) {
			// Determine whether the server has rename mappings
			hasMappings = !getServerRenameMappings().isEmpty();

			projectAreasTeamAreasMap = new HashMap<String, String>();
			projectAreasTeamAreasMap.put(PROJECT1, getTeamAreaUrl(PROJECT1).toString());
			projectAreasTeamAreasMap.put(PROJECT2, getTeamAreaUrl(PROJECT2).toString());

			projectAreasProjectDevelopmentTimelineParentIterationsMap = new HashMap<String, String>();
			projectAreasProjectDevelopmentTimelineParentIterationsMap.put(PROJECT1, getProjectDevelopmentTimelineParentIterationUrl(PROJECT1).toString());
			projectAreasProjectDevelopmentTimelineParentIterationsMap.put(PROJECT2, getProjectDevelopmentTimelineParentIterationUrl(PROJECT2).toString());

			projectAreasRootWSConfigurationMap = new HashMap<String, IConfigAwareConstants.Configuration>();
			projectAreasRootWSConfigurationMap.put(PROJECT1, get1stRootWorkspaceConfig(PROJECT1));
			projectAreasRootWSConfigurationMap.put(PROJECT2, get1stRootWorkspaceConfig(PROJECT2));

			enableChannels ();

			boolean isDerbyDatabase = getDatabaseVendorServerConfigurationProperty().equalsIgnoreCase("DERBY");

			if (isDerbyDatabase) {
				//Disable performance tests on Derby.
				TEST_PERFORMANCE = "false";
			}

			//Resolve the category type scope for the current system.
			CATEGORY_TYPE_SCOPE = resolveCategoryTypeScope();

			isInitialized = true;
		}
		
		logParser.logNewTestCase();
	}


	@AfterClass
	public static void tearDownClass() throws Exception {
		if (logParser != null) {
			logParser.parseSystemLog();
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	///// HTTP client methods
	/////////////////////////////////////////////////////////////////////////////
	protected ConfigAwareJRSHttpsClient getHttpClient() throws Exception {
		return getHttpClient(HOST);
	}

	protected ConfigAwareJRSHttpsClient getHttpClient(String host) throws Exception {
		return getHttpClient("https", host, PORT, CONTEXTROOT, ADMINUSER, ADMINPASS);
	}

	protected ConfigAwareJRSHttpsClient getHttpClient(String protocol, String host, int port, String contextRoot, String user, String password) throws Exception {
		ConfigAwareJRSHttpsClient jrsHttpsClient = new ConfigAwareJRSHttpsClient(protocol, host, port, contextRoot) {
			@Override
			public int executeMethod(HttpMethod method) throws HttpException, IOException {

				IConfigAwareConstants.Configuration rootWSConfig = null;
				String methodUri = method.getURI().toString();

				// Send the first root workspace configuration of the project area the request refers to
				if (methodUri.contains(PROJECT1)) {
					rootWSConfig = projectAreasRootWSConfigurationMap.get(PROJECT1);
				} else if (methodUri.contains(PROJECT2)) {
					rootWSConfig = projectAreasRootWSConfigurationMap.get(PROJECT2);
				}

				return super.executeMethod(method, new IConfigAwareConstants.ConfigurationConfig(IConfigAwareConstants.ConfigRequest.HEADER,
						IConfigAwareConstants.ConfigValueType.LOCAL_URL, rootWSConfig));
			}
		};

		jrsHttpsClient.registerTrustingSSL();
		jrsHttpsClient.login(user, password);

		return jrsHttpsClient;
	}

	/////////////////////////////////////////////////////////////////////////////
	///// Test resource methods
	/////////////////////////////////////////////////////////////////////////////

	protected T getFirstJaxbResource() throws Exception {
		return (T) URIContextMgr.getInstance().getFirst().getJaxbResource();
	}

	protected T getUniqueFirstJaxbResource() throws Exception {
		T resource = getFirstJaxbResource();

		modifyResources(resource);

		return resource;
	}

	protected T getSecondJaxbResource() throws Exception {
		IURLContext secondUrlContext = URIContextMgr.getInstance().getSecond();

		if (secondUrlContext != null) {
			return (T) secondUrlContext.getJaxbResource();
		}

		return getFirstJaxbResource();
	}

	/////////////////////////////////////////////////////////////////////////////
	///// JUnit common override and helper methods
	/////////////////////////////////////////////////////////////////////////////

	protected Set<FullTagName> getOptionalReferenceProperties() {
		return new HashSet<FullTagName>();
	}

	protected Set<FullTagName> getSupportedProperties() {
		Set<FullTagName> supportedProperties = new HashSet<FullTagName>();
		supportedProperties.add(new FullTagName("http://purl.org/dc/elements/1.1/", "identifier"));

		return supportedProperties;
	}

	protected Set<FullTagName> getComparisonProperties() {
		// Supported properties without the special ones
		Set<FullTagName> comparisonProperties = getSupportedProperties();
		comparisonProperties.removeAll(getSpecialProperties());

		return comparisonProperties;
	}

	protected Set<FullTagName> getArchivedProperties() {
		Set<FullTagName> properties = new HashSet<FullTagName>();
		properties.add(new FullTagName("http://purl.org/dc/elements/1.1/", "identifier"));

		return properties;
	}

	protected Set<FullTagName> getSelectedNestedProperties() {
		Set<FullTagName> properties = new HashSet<FullTagName>();

		if (supportsOslc()) {
			properties.add(new FullTagName("http://purl.org/dc/terms/", "title"));
			properties.add(new FullTagName("http://open-services.net/ns/core#", "shortId"));
			properties.add(new FullTagName("http://purl.org/dc/terms/", "created"));
			properties.add(new FullTagName("http://purl.org/dc/terms/", "modified"));
			properties.add(new FullTagName("http://purl.org/dc/terms/", "creator"));
			properties.add(new FullTagName("http://purl.org/dc/terms/", "contributor"));
		}

		return properties;
	}

	protected Set<NestedSelectPropertyHelper> getNestedSelectPropertyHelpers() {
		Set<NestedSelectPropertyHelper> nestedSelectPropertyHelpers = new HashSet<NestedSelectPropertyHelper>();

		return nestedSelectPropertyHelpers;
	}

	protected Set<FullTagName> getXmlAnyElements() {
		return new HashSet<FullTagName>();
	}

	protected Set<FullTagName> getRichTextProperties() {
		Set<FullTagName> richTextProperties = new HashSet<FullTagName>();
		richTextProperties.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "comment"));

		return richTextProperties;
	}

	protected Set<FullTagName> getSpecialProperties() {
		Set<FullTagName> specialProperties = new HashSet<FullTagName>();
		specialProperties.add(new FullTagName("http://purl.org/dc/elements/1.1/", "identifier"));

		return specialProperties;
	}

	protected void assertArchivedResourceEquals(T local, T remote) throws AssertionFailedError {
		assertResourceEquals(local, remote, getArchivedProperties());
	}

	protected void assertResourceEquals(T local, T remote) throws AssertionFailedError {
		assertResourceEquals(local, remote, null);
	}

	/**
	 * Asserts that the local and remote resources are equal.  Specifically test whether properties supported by
	 * the resource are equal.
	 * @param local basis for comparison
	 * @param remote expected to match the local resource
	 * @param compProperties properties to compare, or null for the comparison properties
	 * @throws AssertionFailedError if the local and remote resources differ in actual value for any properties tested.
	 */
	protected void assertResourceEquals(T local, T remote, Set<FullTagName> compProperties) throws AssertionFailedError {
		String error = null;

		// References are the same instance so the values are automatically equal
		if (local == remote || local == null || remote == null) {
			// that's ok if both are null. Otherwise, there's a problem.
			if (local != remote) {
				error = format(local, remote);
			}
		} else {

			try {
				if (remote instanceof ReportableArtifact) {

					ReportableArtifact reportableArtifact = (ReportableArtifact) remote;
					ReportableArtifact.ProjectArea projectArea = reportableArtifact.getProjectArea();

					if (projectArea != null) {
						// ensure the project area is project area 1 or 2 - if we have one
						assertContains(projectArea.getAlias(), PROJECT1, PROJECT2);

						// set the project area to null
						reportableArtifact.setProjectArea(null);

						Assert.assertTrue(local instanceof ReportableArtifact);
						
						((ReportableArtifact) local).setProjectArea(null);
					}

				}

				if (supportsXmlAnyElement()) {
					List<?> actualXmlAnyElements = getListProperty(remote, "any");

					Assert.assertNotNull(actualXmlAnyElements);

					Set<FullTagName> expectedXmlAnyElements = getXmlAnyElements();

					if (!expectedXmlAnyElements.isEmpty()) {
						Assert.assertEquals("Number of XML any elements is different.", expectedXmlAnyElements.size(), actualXmlAnyElements.size());

						for (FullTagName expectedXmlAnyElement : expectedXmlAnyElements) {
							int foundResources = 0;

							for (Object actualXmlAnyElement : actualXmlAnyElements) {
								Assert.assertTrue(actualXmlAnyElement instanceof Element);

								if (expectedXmlAnyElement.tag.equals(((Element) actualXmlAnyElement).getLocalName())) {
									foundResources++;
								}
							}

							if (foundResources == 0) {
								Assert.fail("XML any element named '" + expectedXmlAnyElement.tag + "' does not exist.");
							} else if (foundResources > 1) {
								Assert.fail(foundResources + " XML any elements named '" + expectedXmlAnyElement.tag + "' exist.");
							}
						}
					} else {
						Assert.assertTrue(actualXmlAnyElements.isEmpty());
					}
				}

				// Get the local and remote DOM documents
				DocumentBuilder docBuilder = XMLParsers.createDocumentBuilder(false);
				Document localDoc = docBuilder.newDocument();
				Document remoteDoc = docBuilder.newDocument();
				marshaller.marshal(local, localDoc);
				marshaller.marshal(remote, remoteDoc);

				if (compProperties == null) {
					compProperties = getComparisonProperties();
				}

				Element localRoot = localDoc.getDocumentElement();
				Element remoteRoot = remoteDoc.getDocumentElement();

				// Obtain the text values of the comparison properties from each resource's DOM document
				// and compare them against each other
				for (FullTagName property : compProperties) {
					String ns = property.getNamespace();
					String name = property.getTag();

					// Obtain the property values from the DOM documents
					NodeList expectedElements = localRoot.getElementsByTagNameNS(ns, name);
					List<Node> expectedNodes = new ArrayList<Node>(expectedElements.getLength());

					for (int expectedIndex = 0; expectedIndex < expectedElements.getLength(); expectedIndex++) {
						Node expectedElement = expectedElements.item(expectedIndex);

						if (expectedElement.getParentNode() == localRoot) {
							expectedNodes.add(expectedElement);
						}
					}

					NodeList actualElements = remoteRoot.getElementsByTagNameNS(ns, name);
					List<Node> actualNodes = new ArrayList<Node>(actualElements.getLength());

					for (int actualIndex = 0; actualIndex < actualElements.getLength(); actualIndex++) {
						Node actualElement = actualElements.item(actualIndex);

						if (actualElement.getParentNode() == remoteRoot) {
							actualNodes.add(actualElement);
						}
					}

					assertNodeLists(expectedNodes, actualNodes);
				}
			} catch (AssertionFailedError a) {

				try {
					// For AssertionFailedException, add the serialized local and
					// remote XML into the error message.
					StringWriter localXml = new StringWriter();
					StringWriter remoteXml = new StringWriter();

					marshaller.marshal(local, localXml);
					marshaller.marshal(remote, remoteXml);

					AssertionFailedError assertionFailedError = new AssertionFailedError(a.getMessage() + " local XML: "
							+ escapeXml(normalizeUrls(localXml.toString())) + " remote XML: " + escapeXml(normalizeUrls(remoteXml.toString())));
					assertionFailedError.setStackTrace(a.getStackTrace());

					throw assertionFailedError;
				} catch (JAXBException e) {
					throw a;
				}
			} catch (Exception e) {
				// For other exceptions, create an AssertionFailedError object
				// to report the exception.
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				throw new AssertionFailedError("Error comparing local and remote resources.  Reason: " + stackTrace.toString());
			}
		}

		if (error != null) {
			throw new AssertionFailedError(error);
		}
	}

	private static String convertToPlainText(String richText) {
		String plainText = new String(richText);
		Matcher divTagsMatcher = DIV_TAGS_PATTERN.matcher(plainText);

		while (divTagsMatcher.find()) {
			plainText = divTagsMatcher.group(1);
			divTagsMatcher = DIV_TAGS_PATTERN.matcher(plainText);
		}

		return plainText.trim();
	}

	private String format(Object expected, Object actual) {
		return TestCase.format(null, expected, actual);
	}

	protected String getHandlerPath() {
		return getResourceName();
	}

	protected String getSlug() {
		return getUniqueString();
	}

	protected static RequestEntity createRequestEntity(Feed feed) throws Exception {
		return createRequestEntity(resolveResourceXml(feed));
	}

	protected static RequestEntity createRequestEntity(IURLContext urlContext) throws Exception {
		return createRequestEntity((Object) urlContext.getJaxbResource());
	}

	protected static RequestEntity createRequestEntity(Object jaxbResource) throws Exception {
		return createRequestEntity(resolveResourceXml(jaxbResource));
	}

	protected static RequestEntity createRequestEntity(String xml) throws Exception {
		return new StringRequestEntity(xml, "application/xml", "UTF-8");
	}

    protected static String resolveResourceXml(Feed feed) throws Exception {
        StringWriter stringWriter = new StringWriter();
        feed.getDocument().writeTo(stringWriter);

        return stringWriter.toString();
    }

    protected static String resolveResourceXml(Object jaxbResource) throws Exception {
        StringWriter stringWriter = new StringWriter();
        marshaller.marshal(jaxbResource, stringWriter);

        return stringWriter.toString();
    }

    @Test
    public void testRejectInvalidResourceXml() throws Exception {
        if (!supportsPut()) {
            return;
        }

        PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), "BOGUSBOGUSBOGUS");

        StringRequestEntity invalidXml = new StringRequestEntity("<;&<xml><><>////// some invalid XML>>>>>", "application/xml", "UTF-8");
        put.setRequestEntity(invalidXml);

        httpclient.executeMethod(put);
        checkStatusCode(put, new int[] { 400, 406 });
    }

    @Test
    public void testRejectInvalidFieldsParameter() throws Exception {
        if (!(supportsPut() && !supportsPutPostWorkAround()) && !FAIL_IF_NOT_IMPLEMENTED) {
            return;
        }

        String id = generateId();
        PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
        putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
        
        int responseCode = httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, new int[] { 201, 303 });
        
        SystemLogParser systemLogParser = new SystemLogParser("https", HOST, PORT,
                CONTEXTROOT, ADMINUSER, ADMINPASS,
                new String[] {"AQXIN5016E"});

        systemLogParser.logNewTestCase();

        String[] invalidQueryParameters = {
                "abbreviate=false",
                "nosteps=false",
                "richtext=true",
                "richtext.maxlength=100",
                "calmlinks=true",
                "includeTestPlanPhases=true",
                "abbreviate=false&nosteps=false&richtext=true&richtext.maxlength=100" +
                                "&calmlinks=true&includeTestPlanPhases=true" };

        for (String invalidQueryParameter : invalidQueryParameters) {
            
            // Step 1: Send a GET request to a resource collection with 
            // strictFields=false and valid "fields" parameter which contains
            // a non-existent query parameter. Verify that the service responds 
            // with a 200 status code. Check the system log for any reported AQXIN5016E 
            // errors.
            GetMethod getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "/*", "UTF-8"));

            appendQueryString(getMethod, invalidQueryParameter);
            appendQueryString(getMethod, "strictFields=false");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod);

            // Step 2: Send a GET request to a resource collection with 
            // strictFields=true and valid "fields" parameter which contains
            // a non-existent query parameter. Verify that the service responds 
            // with a 400 status code and a reported AQXIN5016E error.
            getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "/*", "UTF-8"));

            appendQueryString(getMethod, invalidQueryParameter);
            appendQueryString(getMethod, "strictFields=true");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod, 400);
            Assert.assertTrue(getMethod.getResponseBodyAsString().contains(
                    "AQXIN5016E"));

            // Step 3: Send a GET request to a single resource with 
            // strictFields=false and valid "fields" parameter which contains a 
            // non-existent query parameter. Verify that the service responds with 
            // a 200 status code. Check the system log for any reported AQXIN5016E 
            // errors.
            if (responseCode == 303) {
                getMethod = new GetMethod(
                        putMethod.getResponseHeader("Content-Location").getValue());
            } else {
                getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
            }
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "/*", "UTF-8"));

            appendQueryString(getMethod, invalidQueryParameter);
            appendQueryString(getMethod, "strictFields=false");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod);

            // Step 4: Send a GET request to a single resource with 
            // strictFields=true and valid "fields" parameter which contains a 
            // non-existent query parameter. Verify that the service responds with 
            // a 400 status code and a reported AQXIN5016E error.
            if (responseCode == 303) {
                getMethod = new GetMethod(
                        putMethod.getResponseHeader("Content-Location").getValue());
            } else {
                getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
            }
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "/*", "UTF-8"));

            appendQueryString(getMethod, invalidQueryParameter);
            appendQueryString(getMethod, "strictFields=true");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod, 400);
            Assert.assertTrue(getMethod.getResponseBodyAsString().contains(
                    "AQXIN5016E"));
        }
        
        if (!Boolean.parseBoolean(ISPRODUCTION)) {
            try {
                systemLogParser.parseSystemLog();
                Assert.fail("The AQXIN5016E log message was not logged.");
            } catch (Exception e) {
                ;
            }
        }

        systemLogParser = new SystemLogParser("https", HOST, PORT,
                CONTEXTROOT, ADMINUSER, ADMINPASS,
                new String[] {"AQXIN5013E"});

        systemLogParser.logNewTestCase();

        // Step 5: Send a GET request to a resource collection with strictFields=false
        // and a "fields" parameter selecting all resource properties. Verify that 
        // the service responds with a 200 status code. Check the system log for any 
        // reported AQXIN5013E errors.
        GetMethod getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
        appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                "feed/entry/content/" + getResourceName() + "/*", "UTF-8"));
        appendQueryString(getMethod, "strictFields=false");

        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod);

        // Step 6: Send a GET request to a resource collection with strictFields=true
        // and a "fields" parameter selecting all resource properties. Verify that 
        // the service responds with a 200 status code. Check the system log for any 
        // reported AQXIN5013E errors.
        getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
        appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                "feed/entry/content/" + getResourceName() + "/*", "UTF-8"));
        appendQueryString(getMethod, "strictFields=true");

        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod);

        if (!supportsFields()) {
            // Step 7: Send a GET request to a resource collection with 
            // strictFields=true and a "fields" parameter value with a nested 
            // field selector. Verify that the service responds with a 400 status 
            // code and a reported AQXIN5013E error.
            getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "[title='title']/*", "UTF-8"));
            appendQueryString(getMethod, "strictFields=true");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod, 400);
            Assert.assertTrue(getMethod.getResponseBodyAsString().contains(
                    "AQXIN5013E"));
        }

        // Step 8: Send a GET request to a single resource with strictFields=false
        // and a "fields" parameter selecting all resource properties. Verify that 
        // the service responds with a 200 status code. Check the system log for any 
        // reported AQXIN5013E errors.
        if (responseCode == 303) {
            getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
        } else {
            getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
        }
        appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                "feed/entry/content/" + getResourceName() + "/*", "UTF-8"));
        appendQueryString(getMethod, "strictFields=false");

        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod);

        // Step 9: Send a GET request to a single resource with strictFields=true
        // and a "fields" parameter selecting all resource properties. Verify that 
        // the service responds with a 200 status code. Check the system log for any 
        // reported AQXIN5013E errors.
        if (responseCode == 303) {
            getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
        } else {
            getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
        }
        appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                "feed/entry/content/" + getResourceName() + "/*", "UTF-8"));
        appendQueryString(getMethod, "strictFields=true");

        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod);

        if (!supportsFields()) {
            // Step 10: Send a GET request to a single resource with strictFields=true
            // and a "fields" parameter value with a nested field selector. Verify 
            // that the service responds with a 400 status code and a reported 
            // AQXIN5013E error.
            if (responseCode == 303) {
                getMethod = new GetMethod(
                        putMethod.getResponseHeader("Content-Location").getValue());
            } else {
                getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
            }
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "[title='title']/*", "UTF-8"));
            appendQueryString(getMethod, "strictFields=true");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod, 400);
            Assert.assertTrue(getMethod.getResponseBodyAsString().contains(
                    "AQXIN5013E"));
        }
        
        if (!Boolean.parseBoolean(ISPRODUCTION)) {
            if (supportsFields()) {
                systemLogParser.parseSystemLog();
            } else {
                try {
                    systemLogParser.parseSystemLog();
                    Assert.fail("The AQXIN5013E log message was not logged.");
                } catch (Exception e) {
                    ;
                }
            }
        }

        if (supportsFields()) {
            systemLogParser = new SystemLogParser("https", HOST, PORT,
                    CONTEXTROOT, ADMINUSER, ADMINPASS,
                    new String[] {"AQXIN5014E"});

            systemLogParser.logNewTestCase();

            // Step 11: Send a GET request to a resource collection with 
            // strictFields=false and a "fields" parameter value which contains
            // a many examples of invalid nested propSelectors. Verify that the 
            // service responds with a 200 status code. Check the system log for 
            // any reported AQXIN5014E errors.
            getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "/[/[/[INVALID]/]/]", "UTF-8"));
            appendQueryString(getMethod, "strictFields=false");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod);

            // Step 12: Send a GET request to a resource collection with 
            // strictFields=true and a "fields" parameter value which contains a 
            // many examples of invalid nested propSelectors. Verify that the 
            // service responds with a 400 status code and a reported AQXIN5014E 
            // error.
            getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "/[/[/[INVALID]/]/]", "UTF-8"));
            appendQueryString(getMethod, "strictFields=true");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod, 400);
            Assert.assertTrue(getMethod.getResponseBodyAsString().contains(
                    "AQXIN5014E"));

            // Step 13: Send a GET request to a single resource with 
            // strictFields=false and a "fields" parameter value which contains
            // a many examples of invalid nested propSelectors. Verify that the 
            // service responds with a 200 status code. Check the system log for 
            // any reported AQXIN5014E errors.
            if (responseCode == 303) {
                getMethod = new GetMethod(
                        putMethod.getResponseHeader("Content-Location").getValue());
            } else {
                getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
            }
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "/[/[/[INVALID]/]/]", "UTF-8"));
            appendQueryString(getMethod, "strictFields=false");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod);

            // Step 14: Send a GET request to a single resource with 
            // strictFields=true and a "fields" parameter value which contains
            // a many examples of invalid nested propSelectors. Verify that the 
            // service responds with a 400 status code and a reported AQXIN5014E 
            // error.
            if (responseCode == 303) {
                getMethod = new GetMethod(
                        putMethod.getResponseHeader("Content-Location").getValue());
            } else {
                getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
            }
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "/[/[/[INVALID]/]/]", "UTF-8"));
            appendQueryString(getMethod, "strictFields=true");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod, 400);
            Assert.assertTrue(getMethod.getResponseBodyAsString().contains(
                    "AQXIN5014E"));
            
            if (!Boolean.parseBoolean(ISPRODUCTION)) {
                try {
                    systemLogParser.parseSystemLog();
                    Assert.fail("The AQXIN5014E log message was not logged.");
                } catch (Exception e) {
                    ;
                }
            }

            systemLogParser = new SystemLogParser("https", HOST, PORT,
                    CONTEXTROOT, ADMINUSER, ADMINPASS,
                    new String[] {"AQXIN5015E"});

            systemLogParser.logNewTestCase();

            // Step 15: Send a GET request to a resource collection with 
            // strictFields=false and a "fields" parameter value which contains
            // an invalid property selector. Verify that the service responds
            // with a 200 status code. Check the system log for any reported 
            // AQXIN5015E errors.
            getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "[INVALID='true']/*", "UTF-8"));
            appendQueryString(getMethod, "strictFields=false");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod);

            // Step 16: Send a GET request to a resource collection with 
            // strictFields=true and a "fields" parameter value which contains
            // an invalid property selector. Verify that the service responds 
            // with a 400 status code and a reported AQXIN5015E error.
            getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "[INVALID='true']/*", "UTF-8"));
            appendQueryString(getMethod, "strictFields=true");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod, 400);
            Assert.assertTrue(getMethod.getResponseBodyAsString().contains(
                    "AQXIN5015E"));
            
            if (!Boolean.parseBoolean(ISPRODUCTION)) {
                try {
                    systemLogParser.parseSystemLog();
                    Assert.fail("The AQXIN5015E log message was not logged.");
                } catch (Exception e) {
                    ;
                }
            }

            if (supportsUpdatedFieldsFilter()) {
                systemLogParser = new SystemLogParser("https", HOST, PORT,
                        CONTEXTROOT, ADMINUSER, ADMINPASS,
                        new String[] {"AQXIN5017E"});

                systemLogParser.logNewTestCase();

                // Step 17: Send a GET request to a resource collection with 
                // strictFields=false and a "fields" parameter value which contains
                // an invalid "updated" property selector. Verify that the service 
                // responds with a 200 status code. Check the system log for any 
                // reported AQXIN5017E errors. The "updated" property selector is 
                // a special case.
                getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
                appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                        "feed/entry/content/" + getResourceName() + "[updated='INVALID']/*", "UTF-8"));
                appendQueryString(getMethod, "strictFields=false");

                httpclient.executeMethod(getMethod);
                checkStatusCode(getMethod);

                // Step 18: Send a GET request to a resource collection with 
                // strictFields=true and a "fields" parameter value which contains
                // an invalid "updated" property selector. Verify that the service 
                // responds with a 400 status code and a reported AQXIN5017E error.
                // The "updated" property selector is a special case.
                getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
                appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                        "feed/entry/content/" + getResourceName() + "[updated='INVALID']/*", "UTF-8"));
                appendQueryString(getMethod, "strictFields=true");

                httpclient.executeMethod(getMethod);
                checkStatusCode(getMethod, 400);
                Assert.assertTrue(getMethod.getResponseBodyAsString().contains(
                        "AQXIN5017E"));
                
                if (!Boolean.parseBoolean(ISPRODUCTION)) {
                    try {
                        systemLogParser.parseSystemLog();
                        Assert.fail("The AQXIN5017E log message was not logged.");
                    } catch (Exception e) {
                        ;
                    }
                }
            } else {
                systemLogParser = new SystemLogParser("https", HOST, PORT,
                        CONTEXTROOT, ADMINUSER, ADMINPASS,
                        new String[] {"AQXIN5015E"});

                systemLogParser.logNewTestCase();

                // Step 17: Send a GET request to a resource collection with 
                // strictFields=false and a "fields" parameter value which contains
                // an invalid "updated" property selector. Verify that the service 
                // responds with a 200 status code. Check the system log for any 
                // reported AQXIN5015E errors. The "updated" property selector is 
                // a special case.
                getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
                appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                        "feed/entry/content/" + getResourceName() + "[updated='INVALID']/*", "UTF-8"));
                appendQueryString(getMethod, "strictFields=false");

                httpclient.executeMethod(getMethod);
                checkStatusCode(getMethod);

                // Step 18: Send a GET request to a resource collection with 
                // strictFields=true and a "fields" parameter value which contains
                // an invalid "updated" property selector. Verify that the service 
                // responds with a 400 status code and a reported AQXIN5015E error.
                // The "updated" property selector is a special case.
                getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
                appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                        "feed/entry/content/" + getResourceName() + "[updated='INVALID']/*", "UTF-8"));
                appendQueryString(getMethod, "strictFields=true");

                httpclient.executeMethod(getMethod);
                checkStatusCode(getMethod, 400);
                Assert.assertTrue(getMethod.getResponseBodyAsString().contains(
                        "AQXIN5015E"));
                
                if (!Boolean.parseBoolean(ISPRODUCTION)) {
                    try {
                        systemLogParser.parseSystemLog();
                        Assert.fail("The AQXIN5015E log message was not logged.");
                    } catch (Exception e) {
                        ;
                    }
                }
            }
        }
    }

    @Test
    public void testRejectInvalidExternalId() throws Exception {
        if (!(supportsPut() && !supportsPutPostWorkAround()) && !FAIL_IF_NOT_IMPLEMENTED) {
            return;
        }

        RequestEntity requestEntity = createRequestEntity(getUniqueFirstJaxbResource());

        SystemLogParser systemLogParser = new SystemLogParser("https", HOST, PORT,
                CONTEXTROOT, ADMINUSER, ADMINPASS,
                new String[] {"AQXIN2512W"});
        
        systemLogParser.logNewTestCase();

        // Step 1: Use the PUT operation to create a resource using characters 
        // that are reserved by RFC 2396 in the "{id}" URL template variable. 
        // Verify that the service responds with a 200 OK, 201 Created or 
        // 303 See Other status code. Check the system log for any reported 
        // AQXIN2512W warnings.
        PutMethod putMethod =
                getPutMethod(getResourceUrl(baseUrlProj1),
                             getUniqueString() + "!*\'();:@&=+$,");
        putMethod.setRequestEntity(requestEntity);

        httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, new int[] { 200, 201, 303 });
        
        if (!Boolean.parseBoolean(ISPRODUCTION)) {
            try {
                systemLogParser.parseSystemLog();
                Assert.fail("The AQXIN2512W log message was not logged.");
            } catch (Exception e) {
                ;
            }
        }

        // Step 2: Use the PUT operation to create a resource using whitespace in 
        // the "{id}" URL template variable. Verify that the service responds 
        // with a 400 Bad Request status code. Check the system log for any 
        // reported AQXIN2512W warnings.
        systemLogParser.logNewTestCase();

        putMethod =
                getPutMethod(getResourceUrl(baseUrlProj1),
                             getUniqueString() + URLEncoder.encode(" \t\n\u000B\f\r", "UTF-8"));
        putMethod.setRequestEntity(requestEntity);

        httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, 400);
        
        if (!Boolean.parseBoolean(ISPRODUCTION)) {
            try {
                systemLogParser.parseSystemLog();
                Assert.fail("The AQXIN2512W log message was not logged.");
            } catch (Exception e) {
                ;
            }
        }

        // Step 3: Use the PUT operation to create a resource using an overly 
        // long "{id}" URL template variable. Verify that the service responds 
        // with a 400 Bad Request status code. Check the system log for any 
        // reported AQXIN2512W warnings.
        systemLogParser.logNewTestCase();

        char[] longExternalIdCharacters = new char[300];
        Arrays.fill(longExternalIdCharacters, 'x');

        putMethod = getPutMethod(getResourceUrl(baseUrlProj1),
                                 getUniqueString() + new String(longExternalIdCharacters));
        putMethod.setRequestEntity(requestEntity);

        httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, 400);
        
        if (!Boolean.parseBoolean(ISPRODUCTION)) {
            try {
                systemLogParser.parseSystemLog();
                Assert.fail("The AQXIN2512W log message was not logged.");
            } catch (Exception e) {
                ;
            }
        }

        // Step 4: Use the PUT operation to create a resource without using an 
        // "{id}" URL template variable. Verify that the service responds with a 
        // 400 Bad Request status code if supportsMissingIdsForPutRequests() 
        // returns false, otherwise it succeeds.
        putMethod = getPutMethod(getResourceUrl(baseUrlProj1));
        putMethod.setRequestEntity(requestEntity);
        httpclient.executeMethod(putMethod);
        if (supportsMissingIdsForPutRequests()) {
            checkStatusCode(putMethod, new int[] { 201,
                    303 });
        } else {
            checkStatusCode(putMethod, 400);
        }
    }

    @Test
    public void testRejectInvalidProjectAreaAlias() throws Exception {
        if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED) {
            return;

        }
        
        RequestEntity requestEntity = createRequestEntity(getUniqueFirstJaxbResource());

        SystemLogParser systemLogParser = new SystemLogParser("https", HOST, PORT,
                CONTEXTROOT, ADMINUSER, ADMINPASS,
                new String[] {"AQXIN2512W"});
        
        systemLogParser.logNewTestCase();

        // Step 1: Use the PUT operation to create a resource using a project area
        // using characters that are reserved by RFC 2396 in the project area alias.
        // Verify that the service responds with a 400 Bad Request status code. 
        // Check the system log for any reported AQXIN2512W warnings.
        PutMethod putMethod =
                getPutMethod(getResourceUrl(baseUrlProj1).replace(PROJECT1, PROJECT1 + "!*\'();:@&=+$,"),
                             generateId());
        putMethod.setRequestEntity(requestEntity);

        httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, 400);
        
        if (!Boolean.parseBoolean(ISPRODUCTION)) {
            try {
                systemLogParser.parseSystemLog();
                Assert.fail("The AQXIN2512W log message was not logged.");
            } catch (Exception e) {
                ;
            }
        }

        // Step 2: Use the PUT operation to create a resource using a project area
        // using whitespace in the project area alias. Verify that the service 
        // responds with a 400 Bad Request status code. Check the system log for 
        // any reported AQXIN2512W warnings.
        systemLogParser.logNewTestCase();

        putMethod =
                getPutMethod(getResourceUrl(baseUrlProj1).replace(PROJECT1, PROJECT1 + 
                                                                  URLEncoder.encode(" \t\n\u000B\f\r", "UTF-8")),
                             generateId());
        putMethod.setRequestEntity(requestEntity);

        httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, 400);
        
        if (!Boolean.parseBoolean(ISPRODUCTION)) {
            try {
                systemLogParser.parseSystemLog();
                Assert.fail("The AQXIN2512W log message was not logged.");
            } catch (Exception e) {
                ;
            }
        }
    }

	/**
	 * HttpMethodBase has no method for the LOCK verb, so this subclass supplies it only through
	 * getName; the request otherwise behaves like any other method.
	 */
	protected class LockMethod extends HttpMethodBase {
		public LockMethod() {
		}

		public LockMethod(String uri) throws IllegalArgumentException, IllegalStateException {
			super(uri);
		}

		@Override
		public String getName() {
			return "LOCK";
		}

	}

	/**
	 * Same as LockMethod but sends the UNLOCK verb.
	 */
	protected class UnlockMethod extends HttpMethodBase {
		public UnlockMethod() {
		}

		public UnlockMethod(String uri) throws IllegalArgumentException, IllegalStateException {
			super(uri);
		}

		@Override
		public String getName() {
			return "UNLOCK";
		}

	}
		
	@Test
	public void testResourceNotFound() throws Exception {
		GetMethod get = getGetMethod(getResourceUrl(baseUrlProj1), "BOGUSBOGUSBOGUS");
		httpclient.executeMethod(get);
		checkStatusCode(get, HttpStatus.SC_NOT_FOUND);
	}

	@Test
	public void testHeadResource() throws Exception {
		if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED)
			return;

		// The resource is created first so the HEAD request targets a URI that exists; the test
		// expects HEAD itself to be rejected with 501 rather than 404.
		PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), generateId());
		putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
		httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });
		
		HeadMethod headMethod = getHeadMethod(putMethod.getURI().toString());
		httpclient.executeMethod(headMethod);
		checkStatusCode(headMethod, HttpStatus.SC_NOT_IMPLEMENTED);
	}

	@Test
	public void testPutResource() throws Exception {
		if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED)
			return;

		// create an RequestEntity that's stored internally
		RequestEntity reqEntity = createRequestEntity(getFirstJaxbResource());
		// This call uses the same entity that is sent again below, so the entity is sent twice and
		// must be repeatable.
		createResourceWithInternalId("PUT", reqEntity);

		String id = generateId();

		PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
		put.setRequestEntity(reqEntity);
		httpclient.executeMethod(put);
		checkStatusCode(put, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });
	}

	@Test
	public void testUpdateConflict() throws Exception {

		if (!supportsConcurrency() && !FAIL_IF_NOT_IMPLEMENTED)
			return;

		String id = generateId();

		PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
		putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
		// The response code is kept because a 303 means the server chose its own location, which
		// must then be read from Content-Location instead of rebuilt from id.
		int responseCode = httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });

		GetMethod getMethod;
		if (responseCode == HttpStatus.SC_SEE_OTHER) {
			// see other
			getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
		} else {
			getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
		}

		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_OK);

		String firstETagHeaderValue = assertETagHeader(getMethod);

		T resource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());

		modifyResources(resource);

		putMethod = getPutMethod(getMethod.getURI().toString());
		putMethod.setRequestEntity(createRequestEntity(resource));
		// Sending the ETag from the first read makes the update conditional; the server must
		// accept it because nothing changed the resource in between.
		putMethod.setRequestHeader("If-Match", firstETagHeaderValue);
		httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, HttpStatus.SC_OK);

		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_OK);

		String secondETagHeaderValue = assertETagHeader(getMethod);

		// The ETag has to change after a successful update, otherwise the stale-tag check below
		// would prove nothing.
		Assert.assertTrue("ETag after update is not different", !firstETagHeaderValue.equals(secondETagHeaderValue));

		String invalidUuid = "!@#$%^&*()";
		// Confirms the bogus value cannot accidentally be a valid UUID, so a 412 below can only
		// come from the mismatched If-Match value.
		Assert.assertFalse("UUID " + invalidUuid + " is not invalid.", isValidUUID(invalidUuid));

		modifyResources(resource);

		putMethod = getPutMethod(getMethod.getURI().toString());
		putMethod.setRequestEntity(createRequestEntity(resource));
		// The value is quoted to form a syntactically valid entity tag that matches no version, so
		// the server should answer 412 Precondition Failed.
		putMethod.setRequestHeader("If-Match", "\"" + invalidUuid + "\"");
		httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, HttpStatus.SC_PRECONDITION_FAILED);
	}

	@Test
	public void testPutResourceScopedInProjectArea() throws Exception {
		if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED)
			return;

		String id = generateId();

		PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
		put.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
		int responseCode = httpclient.executeMethod(put);
		checkStatusCode(put, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });

		GetMethod get;
		if (responseCode == HttpStatus.SC_SEE_OTHER) {
			// see other
			get = new GetMethod(put.getResponseHeader("Content-Location").getValue());
		} else {
			get = getGetMethod(getResourceUrl(baseUrlProj1), id);
		}
		httpclient.executeMethod(get);
		checkStatusCode(get, HttpStatus.SC_OK);

		// The same id must not be visible from the second project area, showing that ids are
		// scoped per project area.
		get = getGetMethod(getResourceUrl(baseUrlProj2), id);
		httpclient.executeMethod(get);
		checkStatusCode(get, HttpStatus.SC_NOT_FOUND);

		// Creating the same id in the second project area must succeed, since it does not clash
		// with the resource already created in the first one.
		put = getPutMethod(getResourceUrl(baseUrlProj2), id);
		put.setRequestEntity(createRequestEntity(getSecondJaxbResource()));
		responseCode = httpclient.executeMethod(put);
		checkStatusCode(put, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });

		if (responseCode == HttpStatus.SC_SEE_OTHER) {
			// see other
			get = new GetMethod(put.getResponseHeader("Content-Location").getValue());
		} else {
			get = getGetMethod(getResourceUrl(baseUrlProj2), id);
		}
		httpclient.executeMethod(get);
		checkStatusCode(get, HttpStatus.SC_OK);
	}
	
	public void XXXXtestPutInvalidResourceScopedInProjectArea() throws Exception {
		if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED)
			return;

		String id = generateId();

		T localResource = getFirstJaxbResource();
		
		PutMethod put = getPutMethod(getResourceUrl(baseUrlProj2), id);
		put.setRequestEntity(createRequestEntity(localResource));
		httpclient.executeMethod(put);
		checkStatusCode(put, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });

		GetMethod get = getGetMethod(getResourceUrl(baseUrlProj2), id);
		httpclient.executeMethod(get);
		checkStatusCode(get, HttpStatus.SC_OK);

		T remoteResource = (T) unmarshaller.unmarshal(get.getResponseBodyAsStream());

		FullTagName templateFullTagName = new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "template");
		
		Set<FullTagName> comparisonProperties = getComparisonProperties();
		// The set is changed in place, so getComparisonProperties must return a fresh, mutable set
		// each call, or later callers see the removals.
		comparisonProperties.removeAll(getOptionalReferenceProperties());
		// The template is left out of the equality check because the server fills it in; it is
		// checked separately below.
		comparisonProperties.remove(templateFullTagName);
		
		assertResourceEquals(localResource, remoteResource, comparisonProperties);
		
		if (getSupportedProperties().contains(templateFullTagName)) {
			Object templatePropertyValue = getProperty(remoteResource, templateFullTagName.tag);
			// Fails with NullPointerException rather than an assertion message if the href is
			// missing.
			Assert.assertTrue(getStringProperty(templatePropertyValue, "href").endsWith(".default"));
		}
		
		for (FullTagName optionalReferenceProperty : getOptionalReferenceProperties()) {
			Object optionalReferencePropertyValue = getProperty(remoteResource, optionalReferenceProperty.tag);
			// Optional references are expected to be dropped across project areas: list-valued
			// ones must come back empty, single ones null.
			if (optionalReferencePropertyValue instanceof List) {
				Assert.assertTrue("List property " + optionalReferenceProperty.tag + " should be empty but contains " + optionalReferencePropertyValue + ".",
						((List<?>) optionalReferencePropertyValue).isEmpty());				
			} else {
				Assert.assertNull("Property " + optionalReferenceProperty.tag + " should be null but is " + optionalReferencePropertyValue + ".", optionalReferencePropertyValue);
			}
		}
	}
	
	@Test
	public void testPostResource() throws Exception {
		if (!supportsPost() && !FAIL_IF_NOT_IMPLEMENTED)
			return;

		// create an RequestEntity that's stored internally
		RequestEntity reqEntity = createRequestEntity(getFirstJaxbResource());
		createResourceWithInternalId("POST", reqEntity);

		PostMethod post = getPostMethod(getResourceUrl(baseUrlProj1));
		post.setRequestEntity(reqEntity);
		httpclient.executeMethod(post);
		checkStatusCode(post, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });

		// Throws NullPointerException instead of failing the assertion below when the response has
		// no Content-Location header.
		String externalid = post.getResponseHeader("Content-Location").getValue();

		Assert.assertNotNull(externalid);
	}

	@Test
	public void testPostResourceWithSlug() throws Exception {
		if (!supportsSlugHeader() && !FAIL_IF_NOT_IMPLEMENTED)
			return;

		PostMethod post = getPostMethod(getResourceUrl(baseUrlProj1));
		String slug = getSlug();
		post.setRequestHeader(new Header("Slug", slug));
		RequestEntity reqEntity = createRequestEntity(getFirstJaxbResource());
		post.setRequestEntity(reqEntity);
		int responseCode = httpclient.executeMethod(post);
		checkStatusCode(post, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });
		String externalid = post.getResponseHeader("Content-Location").getValue();

		// With 201 the server used the Slug as given, so the location must equal it exactly; with
		// 303 the server may have picked a different location, so only its presence is checked.
		if (responseCode == HttpStatus.SC_CREATED) {
			// ok
			Assert.assertEquals(slug, externalid);
		} else {
			Assert.assertNotNull(externalid);
		}
	}

	@Test
	public void testUpdateResource() throws Exception {

		if (!supportsUpdate() && !FAIL_IF_NOT_IMPLEMENTED)
			return;

		String id = generateId();

		T localResource = getFirstJaxbResource();
		PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
		RequestEntity reqEntity = createRequestEntity(localResource);
		put.setRequestEntity(reqEntity);

		int responseCode = httpclient.executeMethod(put);
		checkStatusCode(put, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });

		GetMethod getMethod;
		if (responseCode == HttpStatus.SC_SEE_OTHER) {
			// see other
			getMethod = new GetMethod(put.getResponseHeader("Content-Location").getValue());
		} else {
			getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
		}

		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_OK);

		T resource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());

		// The created resource must read back equal to what was sent before it is modified, so a
		// later mismatch can be blamed on the update alone.
		assertResourceEquals(localResource, resource);

		modifyResources(resource);

		put = getPutMethod(getMethod.getURI().toString());
		reqEntity = createRequestEntity(resource);
		put.setRequestEntity(reqEntity);

		httpclient.executeMethod(put);
		checkStatusCode(put, HttpStatus.SC_OK);

		// The same GetMethod is executed again to fetch the state after the update from the same
		// URI.
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_OK);

		T remoteResource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());

		assertResourceEquals(resource, remoteResource);
	}

	@Test
	public void testDeleteResource() throws Exception {
		if ((!supportsDelete() || !supportsPut()) && !FAIL_IF_NOT_IMPLEMENTED)
			return;

		String id = generateId();

		PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
		RequestEntity reqEntity = createRequestEntity(getFirstJaxbResource());
		put.setRequestEntity(reqEntity);
		httpclient.executeMethod(put);
		checkStatusCode(put, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });

		DeleteMethod delete = getDeleteMethod(getResourceUrl(baseUrlProj1), id);
		httpclient.executeMethod(delete);
		checkStatusCode(delete, HttpStatus.SC_OK);

		GetMethod get = getGetMethod(getResourceUrl(baseUrlProj1), id);
		httpclient.executeMethod(get);
		checkStatusCode(get, HttpStatus.SC_NOT_FOUND);
	}

	@Test
	public void testResourceHistory() throws Exception {
		if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED)
			return;
		String id = generateId();
		PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
		putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
		int responseCode = httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });

		Header contentLocationHeader = putMethod.getResponseHeader("Content-Location");
		// Without Content-Location the generated id stays in use; with it, a 303 carries a URL
		// from which the id must be extracted, while a 201 value is used as the id directly.
		if (contentLocationHeader != null) {
			// get the id from the content location
			if (responseCode == HttpStatus.SC_SEE_OTHER) {
				// see other
				id = resolveResourceIdFromResourceUrl(contentLocationHeader.getValue());
			} else {
				id = contentLocationHeader.getValue();
			}
		}

		GetMethod getMethod;
		if (responseCode == HttpStatus.SC_SEE_OTHER) {
			// see other
			getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
		} else {
			getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
		}
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_OK);

		Object resource = unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
		// The title is read now because the history feed title is built from it as "History for
		// <ui name> <title>".
		String title = getStringProperty(resource, "title");

		// History is requested by id under the separate history base URL, so id must hold the
		// server's id after the step above.
		getMethod = getGetMethod(getResourceUrl(baseHistoryUrlProj1), id);
		httpclient.executeMethod(getMethod);
		if (supportsResourceHistory()) {
			// With no expected code given this presumably accepts a success status; without
			// history support the server must answer 501.
			checkStatusCode(getMethod);
			org.apache.abdera.model.Document<Feed> getFeedDocument = Abdera.getNewParser().parse(getMethod.getResponseBodyAsStream());
			Feed getFeed = (Feed) getFeedDocument.getRoot();
			String feedTitle = getFeed.getTitle();
			if (supportsTitle()) {
				Assert.assertNotNull(feedTitle);
				Assert.assertEquals("History for " + getResourceUiName() + " " + title, feedTitle);
			} else {
				Assert.assertNull(feedTitle);
			}
			List<Entry> entries = getFeed.getEntries();
			Assert.assertFalse(entries.isEmpty());
			for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++) {
				Entry entry = entries.get(entryIndex);
				Assert.assertNotNull(entry.getTitle());
				Assert.assertNotNull(entry.getUpdated());
				Assert.assertNotNull(entry.getSummary());
			}
		} else {
			checkStatusCode(getMethod, HttpStatus.SC_NOT_IMPLEMENTED);
		}
	}

	@Test
	public void testArchivedResourceHistory() throws Exception {
		if ((!supportsPut() || !supportsDelete()) && !FAIL_IF_NOT_IMPLEMENTED)
			return;
		String id = generateId();
		PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
		putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
		int responseCode = httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });

		Header contentLocationHeader = putMethod.getResponseHeader("Content-Location");
		if (contentLocationHeader != null) {
			// get the id from the content location
			if (responseCode == HttpStatus.SC_SEE_OTHER) {
				// see other
				id = resolveResourceIdFromResourceUrl(contentLocationHeader.getValue());
			} else {
				id = contentLocationHeader.getValue();
			}
		}
		DeleteMethod deleteMethod = getDeleteMethod(getResourceUrl(baseUrlProj1), id);
		httpclient.executeMethod(deleteMethod);
		checkStatusCode(deleteMethod, HttpStatus.SC_OK);

		// The archive feed is per resource type, not per id, so only the resource name is
		// appended; it must list at least the resource deleted above.
		GetMethod getMethod = new GetMethod(baseHistoryUrlProj1 + getResourceName());
		httpclient.executeMethod(getMethod);
		if (supportsArchivedHistory()) {
			checkStatusCode(getMethod);
			org.apache.abdera.model.Document<Feed> getFeedDocument = Abdera.getNewParser().parse(getMethod.getResponseBodyAsStream());
			Feed getFeed = (Feed) getFeedDocument.getRoot();
			Assert.assertEquals("Item Archive/Deletion History", getFeed.getTitle());
			List<Entry> entries = getFeed.getEntries();
			Assert.assertFalse(entries.isEmpty());
			for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++) {
				Entry entry = entries.get(entryIndex);
				Assert.assertNotNull(entry.getTitle());
				Assert.assertNotNull(entry.getUpdated());
				Assert.assertNotNull(entry.getSummary());
			}
		} else {
			checkStatusCode(getMethod, HttpStatus.SC_NOT_IMPLEMENTED);
		}
	}

	@Test
	public void testLockAndUnlockResource() throws Exception {
		if (!supportsLockAndUnlock() && !FAIL_IF_NOT_IMPLEMENTED)
			return;

		String id = generateId();

		PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
		T local = getFirstJaxbResource();
		RequestEntity requestEntity = createRequestEntity(local);
		put.setRequestEntity(requestEntity);
		httpclient.executeMethod(put);
		checkStatusCode(put, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });

		LockMethod lock = new LockMethod(put.getURI().toString());
		httpclient.executeMethod(lock);
		checkStatusCode(lock, HttpStatus.SC_OK);

		// 423 Locked
		httpclient.executeMethod(put);
		checkStatusCode(put, 423);

		UnlockMethod unlock = new UnlockMethod(put.getURI().toString());
		httpclient.executeMethod(unlock);
		checkStatusCode(unlock, HttpStatus.SC_OK);

		// After unlocking, the same PUT must succeed as an update, so 200 is expected rather than
		// 201.
		httpclient.executeMethod(put);
		checkStatusCode(put, HttpStatus.SC_OK);
	}

    /**
     * Commons HttpClient has no SNAPSHOT verb, so this subclass reuses the entity-enclosing
     * machinery and only swaps in the method name sent on the request line.
     */
    protected class SnapshotMethod extends EntityEnclosingMethod {

        public SnapshotMethod(String uri) throws IllegalArgumentException, IllegalStateException {
            super(uri);
        }

        @Override
        public String getName() {
            return "SNAPSHOT"; //$NON-NLS-1$
        }

    }

    /**
     * Order matters: create, snapshot, then modify. If the modify ran before the snapshot, the
     * snapshot title would no longer equal the original title.
     */
    @Test
    public void testSnapshot() throws Exception {
        if (!supportsSnapshot()) {
            return;
        }

        /* put */
        String id = generateId();
        String name = new StringBuilder("Snapshot").append(getUniqueString()).toString(); //$NON-NLS-1$
        String description = "A snapshot generated by the api tests."; //$NON-NLS-1$

        PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
        T local = getFirstJaxbResource();

        String originalResourceName = getStringProperty(local, "title"); //$NON-NLS-1$

        RequestEntity requestEntity = createRequestEntity(local);
        put.setRequestEntity(requestEntity);

        httpclient.executeMethod(put);
        checkStatusCode(put, new int[] { 201, 303 });

        /* snapshot */
        SnapshotMethod snapshot = new SnapshotMethod(put.getURI().toString());
        Snapshot ssdata = new Snapshot();
        ssdata.setDescription(description);
        ssdata.setTitle(name);
        StringWriter sw = new StringWriter();
        marshaller.marshal(ssdata, sw);
        StringRequestEntity entity = new StringRequestEntity(sw.toString(),
                "application/xml", "UTF-8"); //$NON-NLS-1$

        snapshot.setRequestEntity(entity);

        httpclient.executeMethod(snapshot);
        checkStatusCode(snapshot, 200);

        /* modify */
        put = getPutMethod(getResourceUrl(baseUrlProj1), id);
        T updatedResource = getFirstJaxbResource();

        setStringProperty(updatedResource, "title", getUniqueString()); //$NON-NLS-1$

        requestEntity = createRequestEntity(updatedResource);
        put.setRequestEntity(requestEntity);

        httpclient.executeMethod(put);
        checkStatusCode(put, 200);

        /* assert snapshot values */
        String snapshotLocation = snapshot.getResponseHeader("Content-Location") //$NON-NLS-1$
                .getValue();

        GetMethod get = new GetMethod(snapshotLocation);
        httpclient.executeMethod(get);
        checkStatusCode(get, 200);
        T remote = (T) unmarshaller.unmarshal(get.getResponseBodyAsStream());

        String snapshotResourceName = getStringProperty(remote, "title"); //$NON-NLS-1$
        Assert.assertEquals(new StringBuilder("title returned for snapshot (") //$NON-NLS-1$
                .append(snapshotResourceName)
                .append(") should match the original title (") //$NON-NLS-1$
                .append(originalResourceName).append(")").toString(), //$NON-NLS-1$
                originalResourceName, snapshotResourceName);

        String snapshotResourceIdentifier =
                getStringProperty(remote, "identifier"); //$NON-NLS-1$
        Assert.assertNotNull(snapshotResourceIdentifier);
        // The identifier must end in "?revision=<digits>" with nothing after it. For example
        // ".../resource?revision=7" matches and group(1) is "7".
        Matcher revisionUrlMatcher = REVISION_URL_PATTERN.matcher(snapshotResourceIdentifier.trim());
        Assert.assertTrue(new StringBuilder("identifier returned for snapshot (") //$NON-NLS-1$
                .append(snapshotResourceIdentifier)
                .append(") is missing the revision parameter").toString(), //$NON-NLS-1$
                revisionUrlMatcher.matches());

        Snapshot snapshotProperty = (Snapshot) getProperty(remote, "snapshot"); //$NON-NLS-1$
        Assert.assertNotNull(snapshotProperty);
        Assert.assertEquals(name, snapshotProperty.getTitle());
        Assert.assertEquals(description, snapshotProperty.getDescription());
        // the revision number is taken from the "revision=" parameter of the identifier
        Assert.assertEquals(Integer.valueOf(revisionUrlMatcher.group(1)),
                snapshotProperty.getRevision());
        Assert.assertEquals(getXMLGregorianCalendarProperty(remote, "updated"), //$NON-NLS-1$
                snapshotProperty.getUpdated());

        /*
         * verify that the snapshot property is absent when getting the
         * snapshot with abbreviate=true.
         */
        appendQueryString(get, "abbreviate=true"); //$NON-NLS-1$
        httpclient.executeMethod(get);
        checkStatusCode(get, 200);
        remote = (T) unmarshaller.unmarshal(get.getResponseBodyAsStream());
        snapshotProperty = (Snapshot) getProperty(remote, "snapshot"); //$NON-NLS-1$
        Assert.assertNull(snapshotProperty);
    }

    @Test
    public void testResourceRoundTrip() throws Exception {
        if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED) {
            return;
        }

        // create
        String id = generateId();
        PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
        T local = getFirstJaxbResource();
        RequestEntity requestEntity = createRequestEntity(local);

        put.setRequestEntity(requestEntity);

        // code should be 303 or 201
        int responseCode = httpclient.executeMethod(put);
        checkStatusCode(put, new int[] { 201, 303 });

        // get
        GetMethod get;

        // on a redirect, get the content-location
        if (responseCode == 303) {
            get = new GetMethod(put.getResponseHeader("Content-Location") //$NON-NLS-1$
                    .getValue());
        } else { // try the old way
            get = getGetMethod(getResourceUrl(baseUrlProj1), id);
        }
        httpclient.executeMethod(get);
        checkStatusCode(get, 200);

        // check equality
        T remote = (T) unmarshaller.unmarshal(get.getResponseBodyAsStream());
        assertResourceEquals(local, remote);
    }

    /*
     * Asserts that a title containing non-ASCII punctuation appears in the
     * resource XML and in the feed entry in its scrubbed form, while the
     * unmarshalled resource and the entry title still match the local values.
     */
    @Test
    public void testInvalidXmlCharacters() throws Exception {
        if (!(supportsPut() && supportsTitle()
                || FAIL_IF_NOT_IMPLEMENTED)) {
            return;
        }
        // @formatter:off
        String title = new StringBuilder(
                "en dash: \u2013, em dash: \u2014, prime: \u2032, left/right double quote: \u201c\u201d, left/right single quote: \u2018\u2019, ") //$NON-NLS-1$
                .append(getUniqueString()).toString();
        // @formatter:on
        String scrubbedTitle = scrubXmlCharacters(title);
        T localResource = getFirstJaxbResource();
        setStringProperty(localResource, "title", title); //$NON-NLS-1$

        // create
        String id = generateId();
        PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
        putMethod.setRequestEntity(createRequestEntity(localResource));

        // response code should be 303 or 201
        int responseCode = httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, new int[] { 201, 303 });

        // get
        GetMethod getMethod;

        // on a redirect, get the content-location
        if (responseCode == 303) {
            getMethod = getResourceGetMethod(putMethod.getResponseHeader("Content-Location") //$NON-NLS-1$
                    .getValue());
        } else { // try the old way
            getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
        }
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod, 200);

        // verify that the XML response holds the scrubbed title
        String resourceXml = getMethod.getResponseBodyAsString();
        Assert.assertTrue(resourceXml.contains(new StringBuilder(":title>") //$NON-NLS-1$
                .append(scrubbedTitle).append("</").toString())); //$NON-NLS-1$

        // check resource equality from XML response and local
        T remoteResource = (T) unmarshaller
                .unmarshal(XMLParsers.getSAXSource(resourceXml));
        assertResourceEquals(localResource, remoteResource);

        String identifier = getStringProperty(remoteResource, "identifier"); //$NON-NLS-1$

        // verify that the ATOM feed entry holds the scrubbed title
        getMethod = getResourceGetMethod(getFeedUrl(baseUrlProj1));
        httpclient.executeMethod(getMethod);
        // The query string is appended after executeMethod has already run, so the pages read
        // below come from the request as sent without it.
        appendQueryString(getMethod, "abbreviate=false"); //$NON-NLS-1$
        checkStatusCode(getMethod, 200);
        boolean isFound = false;
        for (String feedPage : getFeedPages(getMethod)) {
            // The entry is found by its exact "<id>identifier</id>" text, so the identifier must
            // be written in the feed with no whitespace or escaping around it.
            int entryIdIndex = feedPage.indexOf(new StringBuilder("<id>").append(identifier) //$NON-NLS-1$
                    .append("</id>").toString()); //$NON-NLS-1$
            if (entryIdIndex == -1) {
                continue;
            }
            // Keep everything up to and including the closing tag after the id; 8 is the length of
            // "</entry>", so the closing tag stays inside the slice.
            String entryXml = feedPage.substring(0,
                    feedPage.indexOf("</entry>", entryIdIndex) + 8); //$NON-NLS-1$
            // Cut back to the last Atom entry start before the matched id, so entryXml spans
            // exactly the one entry that holds the id. The namespace attribute must match the
            // served markup character for character, or lastIndexOf returns -1 and substring
            // throws.
            entryXml = entryXml.substring(entryXml.lastIndexOf(
                    "<entry xmlns=\"http://www.w3.org/2005/Atom\">")); //$NON-NLS-1$
            Assert.assertTrue(entryXml.contains(new StringBuilder(":title>") //$NON-NLS-1$
                    .append(scrubbedTitle).append("</").toString())); //$NON-NLS-1$
            Assert.assertTrue(entryXml.contains(
                    new StringBuilder("<title type=\"text\">") //$NON-NLS-1$
                            .append(scrubbedTitle)
                            .append("</title").toString())); //$NON-NLS-1$
            isFound = true;
            break;
        }
        Assert.assertTrue(new StringBuilder(
                "Cannot find feed page containing resource '") //$NON-NLS-1$
                .append(identifier).append("'.").toString(), //$NON-NLS-1$
                isFound);

        // verify the ATOM entry title and content
        Entry entry = findEntry(resolveResourceId(baseUrlProj1, id), getMethod);
        Assert.assertNotNull(entry);
        Assert.assertEquals(title, entry.getTitle());
        remoteResource = (T) unmarshaller
                .unmarshal(XMLParsers.getSAXSource(entry.getContent()));
        assertResourceEquals(localResource, remoteResource);
    }

    @Test
    public void testResourceIncludeArchived() throws Exception {
        if (!supportsResourceIncludeArchived() && !FAIL_IF_NOT_IMPLEMENTED) {
            return;
        }

        // create a resource
        String externalResourceId = generateId();
        PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), externalResourceId);
        putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
        int responseCode = httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, new int[] { 201, 303 });

        String internalResourceId;
        Header contentLocationHeader = putMethod.getResponseHeader("Content-Location"); //$NON-NLS-1$
        // After a 303 the header holds a resource URL that must be reduced to an id; otherwise its
        // value is used as the id directly. With no header the generated id stays.
        if (contentLocationHeader != null) {
            if (responseCode == 303) {
                externalResourceId = resolveResourceIdFromResourceUrl(contentLocationHeader.getValue());
            } else {
                externalResourceId = contentLocationHeader.getValue();
            }
        }
        // resolve the internal resource ID
        internalResourceId = resolveResourceInternalId(baseUrlProj1, externalResourceId);

        // get the resource
        GetMethod getMethod = getGetMethod(getResourceUrl(baseUrlProj1), externalResourceId);
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod, 200);
        T localResource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());

        // delete the resource
        DeleteMethod deleteMethod = getDeleteMethod(getResourceUrl(baseUrlProj1), externalResourceId);
        httpclient.executeMethod(deleteMethod);
        checkStatusCode(deleteMethod, 200);

        // get the resource; should be not found
        getMethod = getGetMethod(getResourceUrl(baseUrlProj1), externalResourceId);
        httpclient.executeMethod(getMethod);
        // A plain GET and one with includeArchived=false must both return 404, so false is
        // expected to behave like the default.
        checkStatusCode(getMethod, 404);

        // get the resource with includeArchived=false; should be not found
        getMethod = getGetMethod(getResourceUrl(baseUrlProj1), externalResourceId);
        appendQueryString(getMethod, "includeArchived=false"); //$NON-NLS-1$
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod, 404);

        // get the resource with includeArchived=true; should be found
        getMethod = getGetMethod(getResourceUrl(baseUrlProj1), externalResourceId);
        appendQueryString(getMethod, "includeArchived=true"); //$NON-NLS-1$
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod, 200);
        T remoteResource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
        // The archived copy is compared against the copy read before deletion, not against the
        // resource that was sent, so fields filled in by the server line up.
        assertArchivedResourceEquals(localResource, remoteResource);

        // get the resource using the internal ID with includeArchived=true;
        // should be found
        getMethod = getGetMethod(getResourceUrl(baseUrlProj1), internalResourceId);
        appendQueryString(getMethod, "includeArchived=true"); //$NON-NLS-1$
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod, 200);
        remoteResource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
        assertArchivedResourceEquals(localResource, remoteResource);
    }

    @Test
    public void testGetResourceFeed() throws Exception {
        if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED) {
            return;
        }

        // create a resource
        String id = new StringBuilder("foo").append(getUniqueString()).toString(); //$NON-NLS-1$
        PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
        RequestEntity reqEntity = createRequestEntity(getFirstJaxbResource());
        put.setRequestEntity(reqEntity);

        int responseCode = httpclient.executeMethod(put);
        checkStatusCode(put, new int[] { 201, 303 });

        Header contentLocationHeader = put.getResponseHeader("Content-Location"); //$NON-NLS-1$
        if (contentLocationHeader != null) {
            if (responseCode == 303) {
                id = resolveResourceIdFromResourceUrl(contentLocationHeader.getValue());
            } else {
                id = contentLocationHeader.getValue();
            }
        }

        String feedID = resolveResourceId(baseUrlProj1, id);

        GetMethod get = getGetMethod(getFeedUrl(baseUrlProj1));

        // verify that the resource exists in the feed
        Entry entry = findEntry(feedID, get);
        Assert.assertNotNull(entry);

        // verify this same info against the resource that we get

        // get the resource
        get = getGetMethod(getResourceUrl(baseUrlProj1), id);
        get.addRequestHeader("Content-Type", "application/xml"); //$NON-NLS-1$ //$NON-NLS-2$
        httpclient.executeMethod(get);
        checkStatusCode(get, 200);
        T getResource = (T) unmarshaller.unmarshal(get.getResponseBodyAsStream());

        // verify alternate link
        String identifierProperty =
                resolveResourceStringProperty(baseUrlProj1, id, "identifier", false); //$NON-NLS-1$
        Link alternativeLink = entry.getAlternateLink();
        Assert.assertNotNull(alternativeLink);
        // In the default feed both the alternate link and the entry id equal the resource
        // identifier property; with etlmode the id must be a UUID instead.
        Assert.assertEquals(identifierProperty, alternativeLink.getHref().toString());
        Assert.assertNotNull(alternativeLink.getTitle());
        Assert.assertTrue(alternativeLink.getTitle().trim().isEmpty());
        // verify enclosure link
        Link enclosureLink = entry.getEnclosureLink();
        // the entry has an enclosure link only when a UI editor is supported
        if (supportsUiEditor()) {
            Assert.assertNotNull(enclosureLink);
            Assert.assertNotNull(enclosureLink.getHref());
            // Turn encoded spaces into '+' so the href can be compared with PROJECT1, which uses
            // '+' for spaces.
            String enclosureLinkHref =
                    enclosureLink.getHref().toString().replaceAll("%20", "+"); //$NON-NLS-1$ //$NON-NLS-2$

            // Expected href: CONTEXTROOT_URL + "web/console/" + project [+ "/" + configItemId] +
            // "#action=...actionDispatcher". The configItemId part is present only when the
            // project maps to a configuration with one set.
            StringBuilder expectedBuf = new StringBuilder(CONTEXTROOT_URL);
            expectedBuf.append("web/console/"); //$NON-NLS-1$
            expectedBuf.append(PROJECT1);

            IConfigAwareConstants.Configuration configuration = projectAreasRootWSConfigurationMap.get(PROJECT1);
            if (configuration != null) {
                String configItemId = configuration.configItemId;
                if (configItemId != null) {
                    expectedBuf.append("/"); //$NON-NLS-1$
                    expectedBuf.append(configItemId);
                }
            }
            expectedBuf.append("#action="); //$NON-NLS-1$
            expectedBuf.append("com.ibm.rqm.planning.home.actionDispatcher"); //$NON-NLS-1$
            // we have to strip away the subAction
            Assert.assertEquals(expectedBuf.toString(), enclosureLinkHref
                    .substring(0, enclosureLinkHref.lastIndexOf("&subAction="))); //$NON-NLS-1$
            Assert.assertEquals("Web Console", enclosureLink.getTitle()); //$NON-NLS-1$
        } else {
            Assert.assertNull(enclosureLink);
        }
        Assert.assertEquals(identifierProperty, entry.getId().toString());
        String entryTitle = getEntryTitle(getResource);

        // A null property means the entry title must still be present but blank; the same rule
        // applies to the summary below.
        if (entryTitle != null) {
            Assert.assertEquals(entryTitle, entry.getTitle());
        } else {
            Assert.assertNotNull(entry.getTitle());
            Assert.assertTrue(entry.getTitle().trim().isEmpty());
        }

        String entryDescription = getEntryDescription(getResource);
        if (entryDescription != null) {
            Assert.assertEquals(entryDescription, entry.getSummary());
        } else {
            Assert.assertNotNull(entry.getSummary());
            Assert.assertTrue(entry.getSummary().trim().isEmpty());
        }

        String entryUpdated = getEntryUpdated(getResource);
        // The updated value is checked only when the resource carries one; no rule applies when it
        // is null.
        if (entryUpdated != null) {
            Assert.assertEquals(entryUpdated, entry.getUpdated());
        }

        get = getGetMethod(getFeedUrl(baseUrlProj1));

        // the etl mode makes the feed return the OSLC identifier
        appendQueryString(get, "etlmode=true"); //$NON-NLS-1$

        String oslcIdentifier =
                resolveResourceStringProperty(baseUrlProj1, id, "identifier", true); //$NON-NLS-1$

        // verify the resource exists in the feed
        entry = findEntry(oslcIdentifier, get, false);
        Assert.assertNotNull(
                new StringBuilder("Cannot find resource with OSLC-style identifier ") //$NON-NLS-1$
                        .append(oslcIdentifier).append(" and external ID ") //$NON-NLS-1$
                        .append(feedID).append(" in feed ") //$NON-NLS-1$
                        .append(get.getURI().toString()).append(".").toString(), //$NON-NLS-1$
                entry);

        // verify alternate link
        alternativeLink = entry.getAlternateLink();
        Assert.assertNotNull(alternativeLink);
        Assert.assertEquals(oslcIdentifier, alternativeLink.getHref().toString());
        Assert.assertNotNull(alternativeLink.getTitle());
        Assert.assertTrue(alternativeLink.getTitle().trim().isEmpty());
        // verify enclosure link
        enclosureLink = entry.getEnclosureLink();
        // the entry has an enclosure link only when a UI editor is supported
        if (supportsUiEditor()) {
            Assert.assertNotNull(enclosureLink);
            Assert.assertNotNull(enclosureLink.getHref());
            String enclosureLinkHref =
                    enclosureLink.getHref().toString().replaceAll("%20", "+"); //$NON-NLS-1$ //$NON-NLS-2$

            StringBuilder expectedBuf = new StringBuilder(CONTEXTROOT_URL);
            expectedBuf.append("web/console/"); //$NON-NLS-1$
            expectedBuf.append(PROJECT1);

            IConfigAwareConstants.Configuration configuration = projectAreasRootWSConfigurationMap.get(PROJECT1);
            if (configuration != null) {
                String configItemId = configuration.configItemId;
                if (configItemId != null) {
                    expectedBuf.append("/"); //$NON-NLS-1$
                    expectedBuf.append(configItemId);
                }
            }
            expectedBuf.append("#action="); //$NON-NLS-1$
            expectedBuf.append("com.ibm.rqm.planning.home.actionDispatcher"); //$NON-NLS-1$
            Assert.assertEquals(expectedBuf.toString(), enclosureLinkHref
                    .substring(0, enclosureLinkHref.lastIndexOf("&subAction=")));
            Assert.assertEquals("Web Console", enclosureLink.getTitle()); //$NON-NLS-1$
        } else {
            Assert.assertNull(enclosureLink);
        }
        Assert.assertTrue(isValidUUID(entry.getId().toString()));
        entryTitle = getEntryTitle(getResource);
        if (entryTitle != null) {
            Assert.assertEquals(entryTitle, entry.getTitle());
        } else {
            Assert.assertNotNull(entry.getTitle());
            Assert.assertTrue(entry.getTitle().trim().isEmpty());
        }

        entryDescription = getEntryDescription(getResource);
        if (entryDescription != null) {
            Assert.assertEquals(entryDescription, entry.getSummary());
        } else {
            Assert.assertNotNull(entry.getSummary());
            Assert.assertTrue(entry.getSummary().trim().isEmpty());
        }

        entryUpdated = getEntryUpdated(getResource);
        if (entryUpdated != null) {
            Assert.assertEquals(entryUpdated, entry.getUpdated());
        }

        if (supportsDelete() || FAIL_IF_NOT_IMPLEMENTED) {
            /* delete the resource */
            DeleteMethod delete = getDeleteMethod(getResourceUrl(baseUrlProj1), id);
            httpclient.executeMethod(delete);
            checkStatusCode(delete, 200);

            /* verify the resource feed is without it (normal case)*/
            get = getGetMethod(getFeedUrl(baseUrlProj1));
            // After deletion the default feed must leave the entry out; only includeArchived=true
            // should bring it back, and only when deletes are soft.
            entry = findEntry(feedID, get);
            Assert.assertNull(entry);

            if (supportsSoftDelete()) {
                // get the feed with includeArchived=true
                get = getGetMethod(getFeedUrl(baseUrlProj1));
                appendQueryString(get, "includeArchived=true"); //$NON-NLS-1$
                entry = findEntry(feedID, get);
                Assert.assertNotNull(entry);
                // verify alternate link
                alternativeLink = entry.getAlternateLink();
                Assert.assertNotNull(alternativeLink);
                Assert.assertEquals(identifierProperty,
                        alternativeLink.getHref().toString());
                Assert.assertNotNull(alternativeLink.getTitle());
                Assert.assertTrue(alternativeLink.getTitle().trim().isEmpty());
                // verify enclosure link
                enclosureLink = entry.getEnclosureLink();
                // the entry has an enclosure link only when a UI editor is supported
                if (supportsUiEditor()) {

                    Assert.assertNotNull(enclosureLink);
                    Assert.assertNotNull(enclosureLink.getHref());
                    String enclosureLinkHref = enclosureLink.getHref().toString()
                            .replaceAll("%20", "+"); //$NON-NLS-1$ //$NON-NLS-2$

                    StringBuilder expectedBuf = new StringBuilder(CONTEXTROOT_URL);
                    expectedBuf.append("web/console/"); //$NON-NLS-1$
                    expectedBuf.append(PROJECT1);

                    IConfigAwareConstants.Configuration configuration = projectAreasRootWSConfigurationMap
                            .get(PROJECT1);
                    if (configuration != null) {
                        String configItemId = configuration.configItemId;
                        if (configItemId != null) {
                            expectedBuf.append("/"); //$NON-NLS-1$
                            expectedBuf.append(configItemId);
                        }
                    }
                    expectedBuf.append("#action="); //$NON-NLS-1$
                    expectedBuf.append("com.ibm.rqm.planning.home.actionDispatcher"); //$NON-NLS-1$
                    Assert.assertEquals(expectedBuf.toString(), enclosureLinkHref
                            .substring(
                                    0, enclosureLinkHref.lastIndexOf("&subAction=")));
                    Assert.assertEquals("Web Console", enclosureLink.getTitle()); //$NON-NLS-1$
                } else {
                    Assert.assertNull(enclosureLink);
                }
                Assert.assertEquals(identifierProperty, entry.getId().toString());
                // verify resource title and content
                entryTitle = getEntryTitle(getResource);
                if (entryTitle != null) {
                    Assert.assertEquals(entryTitle, entry.getTitle());
                } else {
                    Assert.assertNotNull(entry.getTitle());
                    Assert.assertTrue(entry.getTitle().trim().isEmpty());
                }

                entryDescription = getEntryDescription(getResource);
                if (entryDescription != null) {
                    Assert.assertEquals(entryDescription, entry.getSummary());
                } else {
                    Assert.assertNotNull(entry.getSummary());
                    Assert.assertTrue(entry.getSummary().trim().isEmpty());
                }

                entryUpdated = getEntryUpdated(getResource);
                if (entryUpdated != null) {
                    Assert.assertEquals(entryUpdated, entry.getUpdated());
                }
                // now verify the archived extension element
                QName qname = new QName("http://galbenia.net/xmlns/alm/qm/v0.1/", "archived"); //$NON-NLS-1$ //$NON-NLS-2$
                org.apache.abdera.model.Element element = entry.getExtension(qname);
                Assert.assertNotNull(element);
                Assert.assertTrue(Boolean.valueOf(element.getText()));
            }
        }
    }

    /**
     * Gets the resource title expected as the feed entry title.
     * 
     * @param resource
     * @return
     * @throws Exception
     */
    protected String getEntryTitle(T resource) throws Exception {
        return getStringProperty(resource, "title"); //$NON-NLS-1$
    }

    protected String getEntryDescription(T resource) throws Exception {
        return getStringProperty(resource, "description"); //$NON-NLS-1$
    }

    protected String getEntryUpdated(T resource) throws Exception {
        return getStringProperty(resource, "updated"); //$NON-NLS-1$
    }

	private void setMaxFeedEntriesAdvancedProperty(int maxEntries) throws Exception {
		updatedServerConfigurationProperty(
				"feed.maxentries",
				"com.ibm.rqm.integration.service.internal.IntegrationService",
				String.valueOf(maxEntries));
	}

	/**
	 * The values are put into the JSON text without escaping, so a quote or backslash in them
	 * would break the update payload.
	 */
	private void updatedServerConfigurationProperty(String name, String serviceImplementationName, String value)  throws Exception {
		PostMethod postMethod = new PostMethod(CONTEXTROOT_URL + "service/com.ibm.team.repository.service.internal.IServerConfigurationRestService/configurationUpdates");
		appendQueryString(postMethod, "fast=true");
		appendQueryString(postMethod, "updates=" +
				URLEncoder.encode(
						"[{\"name\":\"" + name + "\","
						+ "\"serviceImplementationName\":\"" + serviceImplementationName + "\","
						+ "\"value\":\"" + value + "\"}]",
						"UTF-8"));

		httpclient.executeMethod(postMethod);
		checkStatusCode(postMethod);
	}

	private static String getDatabaseVendorServerConfigurationProperty() throws Exception {
		return getServerConfigurationProperty("db.vendor", "com.ibm.team.repository.service.internal.rdb.ConnectionPoolService");
	}

	/**
	 * Scans each properties block for a name that matches after trimming, ignoring case, and
	 * returns its trimmed override value. A matching name with no override value is skipped, and
	 * the search continues with the next block.
	 */
	private static String getServerConfigurationProperty(String name, String implementationClassName) throws Exception {
		String ret = null;

		GetMethod get = new GetMethod(CONTEXTROOT_URL + "service/com.ibm.team.repository.service.internal.IServerConfigurationRestService/serviceConfiguration");
		appendQueryString(get, "implementationClassName=" + implementationClassName);

		httpclient.executeMethod(get);
		checkStatusCode(get);

		Matcher propertiesMatcher = SERVER_CONFIGURATION_REST_SERVICE_PROPERTIES_PATTERN.matcher(get.getResponseBodyAsString());
		while (propertiesMatcher.find()) {
			String properties = propertiesMatcher.group(1);

			Matcher nameMatcher = SERVER_CONFIGURATION_REST_SERVICE_NAME_PATTERN.matcher(properties);
			if (nameMatcher.find()) {
				if (name.trim().equalsIgnoreCase(nameMatcher.group(1).trim())) {
					Matcher overrideValueMatcher = SERVER_CONFIGURATION_REST_SERVICE_OVERRIDE_VALUE_PATTERN.matcher(properties);
					if (overrideValueMatcher.find()) {
						ret = overrideValueMatcher.group(1).trim();
						break;
					}
				}
			}
		}

		if (ret != null) {
			return ret;
		}

		// Assert.fail throws, so the null return below is never reached; it only satisfies the
		// compiler.
		Assert.fail("Could not find server configuration property '" + name + "' from implementation class '" + implementationClassName + "'.");
		return null;
	}

	@Test
	public void testGetResourceFeedPaged() throws Exception {
		// Creating and deleting resources is required; without both the test is skipped unless
		// FAIL_IF_NOT_IMPLEMENTED is set.
		if ((!supportsPut() || !supportsDelete()) && !FAIL_IF_NOT_IMPLEMENTED) {
			return;
		}

		// A page size of 3 with 5 resources forces the feed onto at least two pages, so
		// findEntries has to follow paging to find every ID.
		setMaxFeedEntriesAdvancedProperty(3);

		try {
			// Create 5 resources
			List<String> ids = new ArrayList<String>(5);
			for (int counter = 0; counter < 5; counter++) {
				String id = generateId();
				PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
				putMethod.setRequestEntity(createRequestEntity(getUniqueFirstJaxbResource()));
				httpclient.executeMethod(putMethod);
				checkStatusCode(putMethod, 201);
				Header contentLocationHeader = putMethod.getResponseHeader("Content-Location");
				if (contentLocationHeader != null) {
					id = contentLocationHeader.getValue();
				}
				// The Content-Location header, when present, takes the place of the generated ID
				// before it is turned into the ID the feed uses.
				id = resolveResourceId(baseUrlProj1, id);
				Assert.assertNotNull(id);
				Assert.assertFalse(id.trim().isEmpty());
				ids.add(id);
			}
			Assert.assertEquals(5, ids.size());

			// Verify that all ids are in the feed
			GetMethod getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
			List<Entry> entries = new ArrayList<Entry>(5);
			findEntries(entries, ids.toArray(new String[5]), getMethod, true);
			Assert.assertEquals(5, entries.size());

			// Delete the 5 resources
			for (String id : ids) {
				DeleteMethod deleteMethod = new DeleteMethod(getResourceUrl(baseUrlProj1) + "/" + id);
				httpclient.executeMethod(deleteMethod);
				checkStatusCode(deleteMethod);
			}

			// Verify that all of the deleted ids are NOT in the feed
			getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
			entries = new ArrayList<Entry>(5);
			findEntries(entries, ids.toArray(new String[5]), getMethod, true);
			// After deletion none of the five may appear; the same lookup that found five must now
			// find zero.
			Assert.assertEquals(0, entries.size());
		}  finally {
			// Sets the page size to 50 even when the test fails, so later tests do not see pages
			// of 3.
			setMaxFeedEntriesAdvancedProperty(50);
		}
	}

	@Test
	public void testCrossProjectGetResourceFeed() throws Exception {
		if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED) {
			return;
		}

		String firstResourceId = generateId();
		String secondResourceId = generateId();

		// Create resource in project 1
		PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), firstResourceId);
		putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
		int responseCode = httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, new int[] {
				201,
				303
		});
		Header contentLocationHeader = putMethod.getResponseHeader("Content-Location");
		if (contentLocationHeader != null) {
			// A 303 returns the full resource URL, so the ID is taken from its path. A 201 header
			// value is used as the ID as it stands.
			if (responseCode == 303) {
				firstResourceId = resolveResourceIdFromResourceUrl(contentLocationHeader.getValue());
			} else {
				firstResourceId = contentLocationHeader.getValue();
			}
		}

		// Create resource in project 2
		putMethod = getPutMethod(getResourceUrl(baseUrlProj2), secondResourceId);
		putMethod.setRequestEntity(createRequestEntity(getSecondJaxbResource()));
		responseCode = httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, new int[] {
				201,
				303
		});
		contentLocationHeader = putMethod.getResponseHeader("Content-Location");
		if (contentLocationHeader != null) {
			if (responseCode == 303) {
				secondResourceId = resolveResourceIdFromResourceUrl(contentLocationHeader.getValue());
			} else {
				secondResourceId  = contentLocationHeader.getValue();
			}
		}

		// Verify that both resources are in the cross project feed
		GetMethod get = getGetMethod(getFeedUrl(baseUrlCrossProj));
		List<Entry> entries = new ArrayList<Entry>();
		findEntries(entries, new String[] {
				resolveResourceId(baseUrlProj1, firstResourceId),
		resolveResourceId(baseUrlProj2, secondResourceId) }, get, true);
		Assert.assertEquals(2, entries.size());

		// In ETL mode the feed is matched on OSLC identifiers, fetched with oslclinks, rather than
		// on resolved resource IDs.
		get = getGetMethod(getFeedUrl(baseUrlCrossProj));
		appendQueryString(get, "etlmode=true");
		entries = new ArrayList<Entry>();
		String oslcIdentifier1 = resolveResourceStringProperty(baseUrlProj1, firstResourceId, "identifier", true);
		String oslcIdentifier2 = resolveResourceStringProperty(baseUrlProj2, secondResourceId, "identifier", true);
		findEntries(entries, new String[] {
				oslcIdentifier1,
				oslcIdentifier2
		}, get, false);
		Assert.assertEquals(2, entries.size());
	}

	@Test
	public void testBulkUpload() throws Exception {
		if (!supportsBulkUpload() && !FAIL_IF_NOT_IMPLEMENTED) {
			return;
		}

		Feed postFeed = null;
		PostMethod postMethod = null;

		// POST an empty feed
		postFeed = Abdera.getNewFactory().newFeed();
		postMethod = getPostMethod(getResourceUrl(baseUrlProj1));
		postMethod.setRequestEntity(createRequestEntity(postFeed));
		postMethod.addRequestHeader("Content-Type", "application/atom+xml");

		httpclient.executeMethod(postMethod);
		// An empty feed must be rejected with 400.
		checkStatusCode(postMethod, 400);


		// POST a feed with an invalid resource in it
		postFeed = createBulkUploadFeed(2);

		// Replace the contents of the second entry with an invalid project-specific XML.
		Entry lastEntry = postFeed.getEntries().get(1);
		String lastResourceXml = lastEntry.getContent();
		String invalidResourceXml = lastResourceXml.replace(getResourceName(), "invalidResourceName");
		invalidResourceXml = scrubXmlCharacters(invalidResourceXml);
		lastEntry.setContent(invalidResourceXml, "application/xml");

		String requestUrl = null;
		String requestXml = null;
		String responseXml = null;
		try {
			requestUrl = getResourceUrl(baseUrlProj1);
			postMethod = getPostMethod(requestUrl);
			postMethod.setRequestEntity(createRequestEntity(invalidResourceXml));
			postMethod.addRequestHeader("Content-Type", "application/xml");

			// The server first gets the invalid resource posted on its own. Its status is taken as
			// the status the bulk feed holding the same content must return.
			int expectedStatusCode = httpclient.executeMethod(postMethod);

			requestXml = resolveResourceXml(postFeed);
			postMethod = getPostMethod(requestUrl);
			postMethod.setRequestEntity(createRequestEntity(requestXml));
			postMethod.addRequestHeader("Content-Type", "application/atom+xml");

			httpclient.executeMethod(postMethod);
			responseXml = postMethod.getResponseBodyAsString();

			// If the single post fails, the bulk post must fail with the same status and an Error
			// body. Otherwise the bulk post must redirect with 303.
			if (expectedStatusCode >= 400) {
				checkStatusCode(postMethod, expectedStatusCode);

				com.ibm.rqm.xml.bind.Error error = (com.ibm.rqm.xml.bind.Error) unmarshaller.unmarshal(
						XMLParsers.getSAXSource(responseXml));
				Assert.assertEquals(expectedStatusCode, error.getStatusCode().intValue());

			} else {
				checkStatusCode(postMethod, 303);
			}

			// POST a feed with resources with content that are missing value elements
			postFeed = createBulkUploadFeed(2);

			// Replace the contents of the second entry resource content by removing the value elements.
			lastEntry = postFeed.getEntries().get(1);
			lastResourceXml = lastEntry.getContent();

			// Remove the resource value
			String emptyResourceXml = scrubXmlCharacters(lastResourceXml.substring(0, lastResourceXml.indexOf(">") + 1).concat(lastResourceXml.substring(lastResourceXml.lastIndexOf("<"))));
			emptyResourceXml = scrubXmlCharacters(emptyResourceXml);
			lastEntry.setContent(emptyResourceXml, "application/xml");

			postMethod = getPostMethod(requestUrl);
			postMethod.setRequestEntity(createRequestEntity(emptyResourceXml));
			postMethod.addRequestHeader("Content-Type", "application/xml");

			expectedStatusCode = httpclient.executeMethod(postMethod);

			requestXml = resolveResourceXml(postFeed);
			postMethod = getPostMethod(requestUrl);
			postMethod.setRequestEntity(createRequestEntity(requestXml));
			postMethod.addRequestHeader("Content-Type", "application/atom+xml");

			httpclient.executeMethod(postMethod);
			responseXml = postMethod.getResponseBodyAsString();

			if (expectedStatusCode >= 400) {
				checkStatusCode(postMethod, expectedStatusCode);

				com.ibm.rqm.xml.bind.Error error = (com.ibm.rqm.xml.bind.Error) unmarshaller.unmarshal(
						XMLParsers.getSAXSource(responseXml));
				Assert.assertEquals(expectedStatusCode, error.getStatusCode().intValue());

				// Verify the feed item with the empty resource content is returned in the error response
				Assert.assertTrue("Error message '" + error.getMessage() + "' does not contain resource ID '" + lastEntry.getId().toString() + "'.", error.getMessage().startsWith("[" + lastEntry.getId().toString() + "]"));
			} else {
				checkStatusCode(postMethod, 303);
			}
		} catch (AssertionFailedError a) {
			AssertionFailedError assertionFailedError = new AssertionFailedError(a.getMessage() + " URL: " + requestUrl + " Request: " + requestXml + " Response: " + responseXml);
			assertionFailedError.setStackTrace(a.getStackTrace());
			throw assertionFailedError;
		}

		// Create a feed with 8 valid resources.
		// Measure the amount of time to create each resource individually by sending the target resource content as the POST body.
		// Measure the amount of time to create a feed with 8 resources.
		long singleResourcePostTime = -1;
		// The single-resource timing is measured only when performance testing is on; otherwise -1
		// is passed along.
		if (Boolean.parseBoolean(TEST_PERFORMANCE)) {
			singleResourcePostTime = resolveSingleResourcePostTime();
		}

		assertBulkUpload(1);

		// The 8-resource bulk upload runs only outside production.
		if (!Boolean.parseBoolean(ISPRODUCTION)) {
			assertBulkUpload(8, singleResourcePostTime);
		}
	}

	protected String resolveResourceStringProperty(String base, String externalId, String propertyName, boolean isOslc) throws Exception {
		Object property = resolveResourceProperty(base,externalId, propertyName, isOslc);
		// Any value that is not a String, including null, gives null.
		if (property instanceof String) {
			return (String) property;
		} else {
			return null;
		}
	}

	protected Object resolveResourceProperty(String base, String externalId, String propertyName, boolean isOslc) throws Exception {
		GetMethod getMethod = getGetMethod(getResourceUrl(base), externalId);
		if (isOslc) {
			appendQueryString(getMethod, "oslclinks=true");
		}
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, 200);
		T resource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
		return getProperty(resource, propertyName);
	}

	protected String resolveResourceId(String base, String externalId) throws Exception {
		// When resource IDs are unique, the ID is taken from the identifier URL; otherwise the
		// external ID is used as it is.
		if (hasUniqueResourceId()) {
			String identifierProperty = resolveResourceStringProperty(base, externalId, "identifier", false);
			return resolveResourceIdFromResourceUrl(identifierProperty);
		} else {
			return externalId;
		}
	}

	/**
	 * If the webId is missing or not an integer, parseInt throws and the ID is taken from the
	 * identifier URL instead.
	 */
	protected String resolveResourceInternalId(String base, String externalId) throws Exception {
		try {
			return "urn:com.ibm.rqm:" + getResourceName() + ":" + Integer.parseInt(resolveResourceStringProperty(base, externalId, "webId", false));
		} catch (Exception e) {
			return resolveResourceIdFromResourceUrl(resolveResourceStringProperty(base, externalId, "identifier", false));
		}
	}

	/**
	 * Falls back to the identifier URL when webId does not parse. In that case only a numeric
	 * internal ID gives a result; anything else throws.
	 */
	protected int resolveResourceWebId(String base, String externalId) throws Exception {
		try {
			return Integer.parseInt(resolveResourceStringProperty(base, externalId, "webId", false));
		} catch (Exception e) {
			return resolveResourceWebIdFromResourceUrl(resolveResourceStringProperty(base, externalId, "identifier", false));
		}
	}

	protected int resolveResourceWebIdFromResourceUrl(String resourceUrl) throws Exception {
		String id = resolveResourceIdFromResourceUrl(resourceUrl);
		Matcher internalIdMatcher = INTERNAL_ID_PATTERN.matcher(id);
		if (internalIdMatcher.matches()) {
			// Group 2 is only the digits form; a 22-character ID has no group 2 and does not reach
			// this point as a number.
			return Integer.parseInt(internalIdMatcher.group(2));
		}
		throw new Exception("Invalid internal ID '" + id + "'.");
	}

	/**
	 * Adds to any query already present with "&"; a null or blank query is replaced outright.
	 * Values are added as given, without encoding.
	 */
	protected static void appendQueryString(HttpMethod httpMethod, String queryParameter) {
		String queryString = httpMethod.getQueryString();
		if (queryString == null || queryString.trim().isEmpty()) {
			queryString = queryParameter;
		} else {
			queryString += "&" + queryParameter;
		}
		httpMethod.setQueryString(queryString);
	}

	/**
	 * Fails the test unless the alias is found in the team area map with a non-blank URL.
	 */
	protected static String resolveTeamAreaUrlFromResourceUrl(String baseUrl) {
		Matcher baseUrlMatcher = BASE_URL_PATTERN.matcher(baseUrl);
		if (baseUrlMatcher.matches()) {
			String projectAreaAlias = baseUrlMatcher.group(1);
			if (projectAreaAlias != null && !(projectAreaAlias.trim().isEmpty())) {
				String teamAreaUrl = projectAreasTeamAreasMap.get(projectAreaAlias);
				if (teamAreaUrl != null && !(teamAreaUrl.trim().isEmpty())) {
					return teamAreaUrl;
				}
			}
		}

		Assert.fail("Cannot resolve the team area URL for base URL '" + baseUrl + "'.");
		return null;
	}

	protected static String resolveProjectDevelopmentLineParentIterationUrlFromResourceUrl(String baseUrl) {
		Matcher baseUrlMatcher = BASE_URL_PATTERN.matcher(baseUrl);
		if (baseUrlMatcher.matches()) {
			String projectAreaAlias = baseUrlMatcher.group(1);
			if (projectAreaAlias != null && !(projectAreaAlias.trim().isEmpty())) {
				String projectDevelopmentTimelineParentIterationUrl = projectAreasProjectDevelopmentTimelineParentIterationsMap.get(projectAreaAlias);
				if (projectDevelopmentTimelineParentIterationUrl != null && !(projectDevelopmentTimelineParentIterationUrl.trim().isEmpty())) {
					return projectDevelopmentTimelineParentIterationUrl;
				}
			}
		}

		Assert.fail("Cannot resolve the project development timeline parent iteration URL for base URL '" + baseUrl + "'.");
		return null;
	}

	/**
	 * Returns the path after the feed segment, which may itself contain slashes. A missing or
	 * blank remainder fails the test.
	 */
	protected String resolveResourceIdFromResourceUrl(String resourceUrl) {
		Matcher integrationServiceUrlMatcher = INTEGRATION_SERVICE_URL_PATTERN.matcher(resourceUrl);
		if (integrationServiceUrlMatcher.matches()) {
			String resourceId = integrationServiceUrlMatcher.group(3);
			if (resourceId != null && !resourceId.trim().isEmpty()) {
				return resourceId;
			}
		}

		Assert.fail("Cannot resolve resource ID for resource URL '" + resourceUrl + "'.");
		return null;
	}

	protected static String resolveFeedUrlFromResourceUrl(String resourceUrl) {
		Matcher integrationServiceUrlMatcher = INTEGRATION_SERVICE_URL_PATTERN.matcher(resourceUrl);
		if (integrationServiceUrlMatcher.matches()) {
			String feedUrl = integrationServiceUrlMatcher.group(1);
			if (feedUrl != null && !feedUrl.trim().isEmpty()) {
				return feedUrl;
			}
		}

		Assert.fail("Cannot feed URL for resource URL '" + resourceUrl + "'.");
		return null;
	}

	protected Entry findEntry(String id, GetMethod feed) throws Exception {
		return findEntry(id, feed, true);
	}

	protected Entry findEntry(String id, GetMethod feed, boolean isAbbreviated) throws Exception {
		return findEntry(id, feed, isAbbreviated, false);
	}

	/**
	 * A strict search for one ID must give at most one entry; finding none returns null rather
	 * than failing.
	 */
	protected Entry findEntry(String id, GetMethod feed, boolean isAbbreviated, boolean isStrict) throws Exception {
		List<Entry> entries = new ArrayList<Entry>();
		findEntries(entries, new String[] { id }, feed, isAbbreviated, isStrict);
		if (entries.isEmpty()) {
			return null;
		}
		Assert.assertEquals(1, entries.size());
		return entries.get(0);
	}

	protected void assertFeed(List<Entry> entries, String[] resourceUrls, boolean contains) throws Exception {
		for (String resourceUrl : resourceUrls) {
			// Both sides are URL-decoded before comparing, so encoded and plain forms of the same
			// URL match.
			resourceUrl = URLDecoder.decode(resourceUrl, "UTF-8");
			boolean found = false;
			for (Entry entry : entries) {
				if (resourceUrl.equals(URLDecoder.decode(getIdentifierProperty(entry, false), "UTF-8"))) {
					found = true;
					break;
				}
			}
			// Fails both when a resource that should be present is missing and when one that
			// should be absent is found.
			Assert.assertEquals("Resource '" + resourceUrl + "' was" + (contains ? " not " : " ") + "found.", contains, found);
		}
	}

	protected void findEntries(List<Entry> entries, String[] ids, GetMethod feed, boolean isAbbreviated) throws Exception {
		findEntries(entries, ids, feed, isAbbreviated, false);
	}

    /**
     * Walks every page of the feed and collects the entries whose identifier ends with one of the
     * ids. Each entry is added at most once because of the break. The walk stops as soon as the
     * list holds as many entries as there are ids. In strict mode, any comparison that does not
     * match fails the test at once.
     */
    protected void findEntries(List<Entry> entries, String[] ids, GetMethod feed,
            boolean isAbbreviated, boolean isStrict) throws Exception {
        for (Entry entry : getEntries(feed)) {
            for (String id : ids) {
                String identifierProperty = getIdentifierProperty(entry, isAbbreviated);

                if (identifierProperty.endsWith(id)) {
                    entries.add(entry);
                    break;
                } else {
                    if (isStrict)
                        Assert.fail(new StringBuilder("Unexpected entry '")
                                .append(identifierProperty).append("' found.").toString());
                }
            }
            // Entries already in the list before the call count toward this total, so a list that
            // is not empty makes the search stop earlier.
            if (entries.size() == ids.length)
                return;
        }
    }

    protected String getIdentifierProperty(Entry entry) throws Exception {
        return this.getIdentifierProperty(entry, true);

    }

    protected String getTitleProperty(Entry entry) {
        return entry.getTitle();
    }


    /**
     * An abbreviated identifier is the path of the Atom entry id. Otherwise the entry content is
     * unmarshalled and its "identifier" property is read.
     */
    protected String getIdentifierProperty(Entry entry, boolean isAbbreviated) throws Exception {
        if (isAbbreviated)
            return entry.getId().getPath();
        else
            return getStringProperty(unmarshaller.unmarshal(XMLParsers.getSAXSource(entry
                    .getContent())), "identifier");

    }

    /**
     * Follows the "next" links until a page has none, reusing the same request object. Each page's
     * entries are appended in order. An entry id that was already seen on an earlier page fails
     * the test.
     */
    protected static List<Entry> getEntries(GetMethod request) throws Exception {
        List<Entry> entries = new ArrayList<Entry>();

        while (true) {
            httpclient.executeMethod(request);
            checkStatusCode(request);

            String response = request.getResponseBodyAsString();

            try {
                org.apache.abdera.model.Document<Feed> feed = Abdera.getNewParser().parse(
                        new StringReader(response));

                for (Entry entry : feed.getRoot().getEntries()) {
                    for (Entry existingEntry : entries)
                        Assert.assertFalse(new StringBuilder("Duplicate entry ID '")
                                .append(entry.getId().toString())
                                .append("' in feed '")
                                .append(request.getURI().toString())
                                .append("'.").toString(),
                                existingEntry.getId().toString().equals(entry.getId().toString()));
                    entries.add(entry);
                }

                Link nextLink = feed.getRoot().getLink("next");
                if (nextLink != null) {
                    // The true flag marks the href as already escaped, so it is not encoded a
                    // second time.
                    request.setURI(new org.apache.commons.httpclient.URI(nextLink
                            .getAttributeValue("href"), true));
                } else
                    break;

            } catch (Exception e) {
                // Parse and assertion errors are wrapped with the request URI and the raw body of
                // the page that failed, which makes a bad page easy to find.
                throw new Exception(new StringBuilder("Error resolving entries from feed: Request: ")
                        .append(request.getURI().toString()).append(" Response: ").append(response)
                        .toString(), e);
            }
        }
        return entries;
    }

    /**
     * Returns the raw body of every page, in order, by following "next" links the same way
     * getEntries does. It does not check for duplicate entries.
     */
    protected static List<String> getFeedPages(GetMethod request) throws Exception {
        List<String> pages = new ArrayList<String>();

        while (true) {
            httpclient.executeMethod(request);
            checkStatusCode(request);

            String responseContent = request.getResponseBodyAsString();
            pages.add(responseContent);

            org.apache.abdera.model.Document<Feed> feed = Abdera.getNewParser().parse(
                    new StringReader(responseContent));
            Link nextLink = feed.getRoot().getLink("next");
            if (nextLink != null) {
                request.setURI(new org.apache.commons.httpclient.URI(nextLink
                        .getAttributeValue("href"), true));
            } else
                break;
        }

        return pages;
    }

    /**
     * Writes a header row and five data rows as quoted CSV. The header gives each column a name
     * and type after a colon. The file is removed when the JVM exits.
     */
    protected File createTemporaryDatapool() throws Exception {
        File temporaryDatapoolFile = File.createTempFile("datapool", ".csv");
        temporaryDatapoolFile.deleteOnExit();
        PrintWriter temporaryDatapoolFileWriter = null;
        try {
            temporaryDatapoolFileWriter = new PrintWriter(temporaryDatapoolFile);
            temporaryDatapoolFileWriter.println("\"Composer:STRING\",\"Item:STRING\"");
            temporaryDatapoolFileWriter.println("\"Haydn\",\"Violin Concertos 1\"");
            temporaryDatapoolFileWriter.println("\"Bach\",\"Violin Concertos 2\"");
            temporaryDatapoolFileWriter.println("\"Mozart\",\"Violin Concertos 3\"");
            temporaryDatapoolFileWriter.println("\"Beethoven\",\"Violin Concertos 4\"");
            temporaryDatapoolFileWriter.println("\"Schubert\",\"Violin Concertos 5\"");
        } finally {
            if (temporaryDatapoolFileWriter != null)
                temporaryDatapoolFileWriter.close();
        }
        return temporaryDatapoolFile;
    }

    protected URL postNewDatapool() throws Exception {
        return postNewAttachment(createTemporaryDatapool());
    }

    /**
     * Uploads the file as a multipart POST and expects 201. It then fetches the new attachment
     * from the URL in the Content-Location header and returns the identifier held in its XML.
     */
    protected URL postNewAttachment(File file) throws Exception {

        String attachmentUrlString = new StringBuilder(String.valueOf(baseUrlProj1)).append("attachment")
                .toString();
        Part[] parts = {
                new FilePart(file.getName(), file, "ISO-8859-1", "UTF-8")
        };
        PostMethod postMethod = getPostMethod(attachmentUrlString);
        postMethod.setRequestEntity(new MultipartRequestEntity(parts, postMethod.getParams()));

        httpclient.executeMethod(postMethod);
        checkStatusCode(postMethod, HttpStatus.SC_CREATED); // 201

        // The Content-Location value is appended after a '/', so it is taken as an id relative to
        // the attachment URL.
        GetMethod getMethod = getGetMethod(attachmentUrlString, postMethod.getResponseHeader("Content-Location").getValue());
        getMethod.addRequestHeader("Accept", "application/xml");

        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod, HttpStatus.SC_OK); // 200

        Attachment attachment = (Attachment) unmarshaller.unmarshal(getMethod
                .getResponseBodyAsStream());
        return new URL(attachment.getIdentifier());
    }

    /**
     * The two-argument builders below all assert that neither part is null or blank. They then
     * join the URL and the id with a single '/'.
     */
    protected HeadMethod getHeadMethod(String resourceUrl, String id) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        Assert.assertNotNull(id);
        Assert.assertTrue(id.trim().length() > 0);
        return getHeadMethod(new StringBuilder(resourceUrl).append('/').append(id).toString());
    }

    protected HeadMethod getHeadMethod(String resourceUrl) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        return new HeadMethod(resourceUrl);
    }

    protected PutMethod getPutMethod(String resourceUrl, String id) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        Assert.assertNotNull(id);
        Assert.assertTrue(id.trim().length() > 0);
        return getPutMethod(new StringBuilder(resourceUrl).append('/').append(id).toString());
    }

    protected PutMethod getPutMethod(String resourceUrl) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        return new PutMethod(resourceUrl);
    }

    protected String putResource(String resourceUrl, Object resource) throws Exception {
        return putResource(resourceUrl, generateId(), resource);
    }

    /**
     * Accepts 200, 201 or 303. After a 303 the resource lives at the location in the
     * Content-Location header. Otherwise it lives at the URL that was sent in the PUT.
     */
    protected String putResource(String resourceUrl, String id, Object resource) throws Exception {
        PutMethod putMethod = getPutMethod(resourceUrl, id);
        putMethod.setRequestEntity(createRequestEntity(resource));

        int responseCode = httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, new int[] {
                HttpStatus.SC_OK, // 200
                HttpStatus.SC_CREATED, // 201
                HttpStatus.SC_SEE_OTHER, // 303
        });

        String resourceLocation = putMethod.getURI().toString();
        if (responseCode == 303)
            resourceLocation = putMethod.getResponseHeader("Content-Location").getValue();
        return resourceLocation;
    }

    protected PostMethod getPostMethod(String resourceUrl, String id) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        Assert.assertNotNull(id);
        Assert.assertTrue(id.trim().length() > 0);
        return getPostMethod(new StringBuilder(resourceUrl).append('/').append(id).toString());
    }

    protected PostMethod getPostMethod(String resourceUrl) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        return new PostMethod(resourceUrl);
    }

    protected GetMethod getGetMethod(String resourceUrl, String id) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        Assert.assertNotNull(id);
        Assert.assertTrue(id.trim().length() > 0);

        return getGetMethod(new StringBuilder(resourceUrl).append('/').append(id).toString());
    }

    /**
     * The parameters are appended after '?' as they are, with no encoding, so the caller must
     * supply an already-formed query string.
     */
    protected GetMethod getGetMethod(String resourceUrl, String id, String parameters) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        Assert.assertNotNull(id);
        Assert.assertTrue(id.trim().length() > 0);

        return getGetMethod(new StringBuilder(resourceUrl).append('/').append(id).append("?").append(parameters).toString());
    }

    protected GetMethod getResourceGetMethod(String resourceUrl) {
        return getGetMethod(resourceUrl);
    }

    protected GetMethod getGetMethod(String resourceUrl) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        return new GetMethod(resourceUrl);
    }

    protected Object getResource(String resourceUrl) throws Exception {
        GetMethod getMethod = getGetMethod(resourceUrl);
        getMethod.setRequestHeader("Accept", "application/xml");

        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod);

        return unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
    }

    protected Object getFeed(String feedUrl) throws Exception {
        return getFeed(feedUrl, null);
    }

    /**
     * A null or blank query string leaves the request URL as it is. Every page of the feed is
     * read.
     */
    protected List<Entry> getFeed(String feedUrl, String queryString) throws Exception {
        GetMethod getMethod = getGetMethod(feedUrl);
        getMethod.setRequestHeader("Accept", "application/xml");
        if (queryString != null && !queryString.trim().isEmpty())
            getMethod.setQueryString(queryString);
        return getEntries(getMethod);
    }

    protected DeleteMethod getDeleteMethod(String resourceUrl, String id) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        Assert.assertNotNull(id);
        Assert.assertTrue(id.trim().length() > 0);
        return getDeleteMethod(new StringBuilder(resourceUrl).append('/').append(id).toString());
    }

    protected DeleteMethod getDeleteMethod(String resourceUrl) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        return new DeleteMethod(resourceUrl);
    }

    /**
     * Produces ids of the form ARTIFACT_ID + "/" + a unique string.
     */
    protected String generateId() {
        return new StringBuilder(String.valueOf(ARTIFACT_ID)).append("/").append(getUniqueString()).toString();
    }

    /**
     * Sends a request to a URN-style internal id built from the next unavailable internal id. A
     * POST is expected to return 201 or 303 only when the subclass supports internal ids for POST
     * requests. Every other combination, including any PUT, must return 400.
     */
    protected void createResourceWithInternalId(String methodType, RequestEntity reqEntity) throws Exception {

        // Construct an urn for an internal ID
        String internalId = new StringBuilder("urn:com.ibm.rqm:").append(getResourceName()).append(
                ":").append(getNextUnavailableInternalId()).toString();

        EntityEnclosingMethod method = null;
        if ("POST".equals(methodType)) {
            method = getPostMethod(new StringBuilder(String.valueOf(getResourceUrl(baseUrlProj1))).append("/")
                    .append(internalId).toString());
        } else if ("PUT".equals(methodType)) {
            method = getPutMethod(new StringBuilder(String.valueOf(getResourceUrl(baseUrlProj1))).append("/")
                    .append(internalId).toString());
        } else {
            // Any other method type is rejected before a request is sent.
            throw new IllegalArgumentException("PUT or POST is required for the methodType");
        }
        method.setRequestEntity(reqEntity);

        httpclient.executeMethod(method);

        if (supportsInternalIdsForPostRequests() && "POST".equals(methodType)) {
            checkStatusCode(method, new int[] {
                    HttpStatus.SC_CREATED,
                    HttpStatus.SC_SEE_OTHER });
        } else {
            // if internal IDs are not supported a bad request is expected
            checkStatusCode(method, HttpStatus.SC_BAD_REQUEST);
        }

    }

    /**
     * Capability flags that subclasses override to match the resource type under test. Several of
     * them default to another flag, so overriding the base flag changes the dependent flags as
     * well.
     */
    boolean supportsPost() {
        return true;
    }

    boolean supportsPut() {
        return true;
    }

    boolean supportsDelete() {
        return true;
    }

    boolean supportsSoftDelete() {
        return supportsDelete();
    }

    boolean supportsResourceIncludeArchived() {
        return false;
    }

    boolean supportsUpdate() {
        return supportsPut();
    }

    boolean supportsUiEditor() {
        return true;
    }

    boolean supportsBulkUpload() {
        return supportsPost();
    }

    boolean supportsSlugHeader() {
        return supportsPost();
    }

    boolean supportsGeneratedSlugId() {
        return supportsPost();
    }

    boolean supportsPutPostWorkAround() {
        return false;
    }

    boolean supportsConcurrency() {
        return supportsUpdate();
    }

    boolean supportsSnapshot() {
        return false;
    }

    boolean supportsLockAndUnlock() {
        return false;
    }

    /**
     * Priority counts as supported only when PUT is supported and priority is among the comparison
     * properties, in either of the two namespaces listed.
     */
    boolean supportsPriority() {
        Set<FullTagName> comparisonProperties = getComparisonProperties();
        if (supportsPut()
                && (comparisonProperties.contains(new FullTagName(
                        "http://galbenia.net/xmlns/alm/qm/v0.1/", "priority"))
                        || comparisonProperties
                                .contains(new FullTagName(
                                        "http://galbenia.net/xmlns/alm/qm/v0.1/executionworkitem/v0.1",
                                        "priority")))) {
            return true;
        } else
            return false;
    }

    /**
     * Approvals need PUT support and the approvals property in the qm namespace.
     */
    boolean supportsApprovals() {
        if ((supportsPut() && (getComparisonProperties().contains(new FullTagName(
                "http://galbenia.net/xmlns/alm/qm/v0.1/", "approvals"))))) {
            return true;
        } else
            return false;
    }


    /**
     * Title is supported when it is compared in either the Dublin Core namespace or the qm
     * namespace. Description below follows the same rule.
     */
    boolean supportsTitle() {
        Set<FullTagName> comparisonProperties = getComparisonProperties();
        if (comparisonProperties.contains(new FullTagName("http://purl.org/dc/elements/1.1/",
                "title"))
                || comparisonProperties.contains(new FullTagName(
                        "http://galbenia.net/xmlns/alm/qm/v0.1/", "title")))
            return true;
        else
            return false;
    }

    boolean supportsDescription() {
        Set<FullTagName> comparisonProperties = getComparisonProperties();
        if (comparisonProperties.contains(new FullTagName(
                "http://purl.org/dc/elements/1.1/", "description"))
                || comparisonProperties.contains(new FullTagName(
                        "http://galbenia.net/xmlns/alm/qm/v0.1/", "description")))
            return true;
        else
            return false;
    }

    boolean supportsXmlAnyElement() {
        return false;
    }


    boolean supportsNumericalId() {
        return true;
    }

    boolean supportsCategories() {
        return false;
    }

    boolean supportsExternalId() {
        return true;
    }

    /**
     * A resource id counts as unique exactly when external ids are not supported.
     */
    boolean hasUniqueResourceId() {
        return !supportsExternalId();
    }

    boolean supportsHtml() {
        return true;
    }

    boolean supportsResourceHistory() {
        return false;
    }

    boolean supportsArchivedHistory() {
        return false;
    }

    boolean supportsOslc() {
        return false;
    }

    boolean supportsInternalIdsForPostRequests() {
        return false;
    }

    boolean supportsMissingIdsForPutRequests() {
        return false;
    }

    boolean supportsFields() {
        return false;
    }

    boolean supportsUpdatedFieldsFilter() {
        return supportsFields();
    }

    boolean supportsCustomSections() {
        return false;
    }

    boolean supportsRichText() {
        return false;
    }

    boolean supportsNestedPropertiesSelection() {
        return false;
    }
	
	private static void loadProperties() {
		String val = null;

		Properties properties = new Properties();
		try {
			properties.load(new FileInputStream("apitest.properties"));
		} catch (IOException e) {
			// a missing properties file leaves the defaults in place
		}
		if (properties.containsKey("com.ibm.rqm.rest.test.isProduction"))
			ISPRODUCTION = properties.getProperty("com.ibm.rqm.rest.test.isProduction");
		else
			if ((val = System.getProperty("com.ibm.rqm.rest.test.isProduction")) != null)
				ISPRODUCTION = val;
	
		if (properties.containsKey("Adminuser"))
			ADMINUSER = properties.getProperty("Adminuser");
		else
			if ((val = System.getProperty("Adminuser")) != null)
				ADMINUSER = val;

		if (properties.containsKey("Adminpass"))
			ADMINPASS = properties.getProperty("Adminpass");
		else
			if ((val = System.getProperty("Adminpass")) != null)
				ADMINPASS = val;

		if (properties.containsKey("Approvaluser1"))
			APPROVALUSER1 = properties.getProperty("Approvaluser1");
		else
			if ((val = System.getProperty("Approvaluser1")) != null)
				APPROVALUSER1 = val;
			
		if (properties.containsKey("Approvaluser2"))
			APPROVALUSER2 = properties.getProperty("Approvaluser2");
		else
			if ((val = System.getProperty("Approvaluser2")) != null)
				APPROVALUSER2 = val;
		
		if (properties.containsKey("reqproUrlSuffix"))
			reqproUrlSuffix = properties.getProperty("reqproUrlSuffix");
		else
			if ((val = System.getProperty("reqproUrlSuffix")) != null)
				reqproUrlSuffix = val;
		
		if (properties.containsKey("host"))
			HOST = properties.getProperty("host");
		else
			if ((val = System.getProperty("host")) != null)
				HOST = val;

		if (properties.containsKey("renamedHost"))
			RENAMED_HOST = properties.getProperty("renamedHost");
		else
			if ((val = System.getProperty("renamedHost")) != null)
				RENAMED_HOST = val;

		if (properties.containsKey("port"))
			PORT = Integer.valueOf(properties.getProperty("port"));
		else
			if ((val = System.getProperty("port")) != null)
				PORT = Integer.valueOf(val);

		if (properties.containsKey("contextRoot"))
			CONTEXTROOT = properties.getProperty("contextRoot");
		else
			if ((val = System.getProperty("contextRoot")) != null)
				CONTEXTROOT = val;

		if (properties.containsKey("project1"))
			PROJECT1 = properties.getProperty("project1");
		else
			if ((val = System.getProperty("project1")) != null)
				PROJECT1 = val;
		
		if (properties.containsKey("project2"))
			PROJECT2 = properties.getProperty("project2");
		else
			if ((val = System.getProperty("project2")) != null)
				PROJECT2 = val;
				
			if (properties.containsKey("lpaproject1"))
				LPAPROJ1 = properties.getProperty("lpaproject1");
			else
				if ((val = System.getProperty("lpaproject1")) != null)
					LPAPROJ1 = val;

			if (properties.containsKey("lpaproject2"))
				LPAPROJ2 = properties.getProperty("lpaproject2");
			else
				if ((val = System.getProperty("lpaproject2")) != null)
					LPAPROJ2 = val;
				
		CONTEXTROOT_URL = "https://" + HOST + (PORT > -1 ? ":" + PORT : "") + "/" + CONTEXTROOT + "/";
		RENAMED_CONTEXTROOT_URL = "https://" + RENAMED_HOST + (PORT > -1 ? ":" + PORT : "") + "/" + CONTEXTROOT + "/";

		if (properties.containsKey("com.ibm.rqm.rest.test.testPerformance"))
			TEST_PERFORMANCE = properties.getProperty("com.ibm.rqm.rest.test.testPerformance");
		else
			if ((val = System.getProperty("com.ibm.rqm.rest.test.testPerformance")) != null)
				TEST_PERFORMANCE = val;
		
		//HTTP service URLs to be used in all tests.
		baseHistoryUrlProj1 = CONTEXTROOT_URL+"service/com.ibm.rqm.integration.service.IIntegrationService/history?resourceId=resources/"+PROJECT1+"/";
		baseHistoryUrlProj2 = CONTEXTROOT_URL+"service/com.ibm.rqm.integration.service.IIntegrationService/history?resourceId=resources/"+PROJECT2+"/";
		baseUrlProj1 = CONTEXTROOT_URL+"service/com.ibm.rqm.integration.service.IIntegrationService/resources/"+PROJECT1+"/";
		baseUrlProj2 = CONTEXTROOT_URL+"service/com.ibm.rqm.integration.service.IIntegrationService/resources/"+PROJECT2+"/";
		baseUrlCrossProj = CONTEXTROOT_URL+"service/com.ibm.rqm.integration.service.IIntegrationService/resources/";
		baseProcessInfoUrl = CONTEXTROOT_URL+"service/com.ibm.rqm.integration.service.IIntegrationService/process-info/";
		baseProcessInfoUrlProj1 = baseProcessInfoUrl+PROJECT1+"/";
		baseProcessInfoUrlProj2 = baseProcessInfoUrl+PROJECT2+"/";
	}

	protected final void modifyResources(final T... resources) throws Exception {
		final List<T> resourcesList = new ArrayList<T>();
		for (final T resource : resources) {
			resourcesList.add(resource);
		}
		modifyResources(resourcesList);
	}
	
	protected void modifyResources(final List<T> resources) throws Exception {
		if (supportsTitle()) {
			final String title = getUniqueString();
			for (final T resource : resources) {
				setStringProperty(resource, "title", title);
			}
		}
	}
	
	protected void setStringProperty(final Object jaxbObject, String name, final String value) throws Exception {
		final Object returnObj = getProperty(jaxbObject, name);
		if (returnObj instanceof JAXBElement<?>) {
			@SuppressWarnings("unchecked")
			final JAXBElement<SimpleLiteral> element = (JAXBElement<SimpleLiteral>) returnObj; 
			element.getValue().getContent().set(0, value);
		} else if (returnObj instanceof String) {
			name = name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
			final Method setter = jaxbObject.getClass().getMethod("set" + name, String.class);
			setter.invoke(jaxbObject, value);		
		}
	}

	protected String getStringProperty(final Object jaxbObject, final String name) throws Exception {
		final Object property = getProperty(jaxbObject, name);
		if (property instanceof String) {
			return (String)property;
		}
		return null;
	}

	protected javax.xml.datatype.XMLGregorianCalendar getXMLGregorianCalendarProperty(final Object jaxbObject, final String name) throws Exception {
		final Object property = getProperty(jaxbObject, name);
		if (property instanceof javax.xml.datatype.XMLGregorianCalendar) {
			return (javax.xml.datatype.XMLGregorianCalendar)property;
		}
		return null;
	}

	protected List<?> getListProperty(final Object jaxbObject, final String name) throws Exception {
		final Object property = getProperty(jaxbObject, name);
		if (property instanceof List<?>) {
			return (List<?>)property;
		}
		return null;
	}

	protected Object getProperty(final Object jaxbObject, final String name) throws Exception {
		Object property = null;
		try {
			final Method getter = jaxbObject.getClass().getMethod("get" + name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1), null);
			property = getter.invoke(jaxbObject, (Object[])null);
		} catch (final Exception e) {
			// Ignore if property can not be obtained
		}
		return property;
	}

	@SuppressWarnings("unused")
	private void removeProperty(final Object jaxbObject, final String name, final Class<?> type) throws Exception {
		if (type.isPrimitive()) {
			if (type == void.class) {
				// void
			} else if (type == boolean.class) {
				setProperty(jaxbObject, name, type, Boolean.FALSE);
			} else if (type == char.class) {
				setProperty(jaxbObject, name, type, Character.valueOf('\u0000'));
			} else {
				setProperty(jaxbObject, name, type, Integer.valueOf(0));
			}
		} else {
			setProperty(jaxbObject, name, type, null);
		}
	}

	private void setProperty(final Object jaxbObject, String name, final Class<?> type, final Object value) throws Exception {
		name = name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
		final Method getter = jaxbObject.getClass().getMethod("set" + name, type);
		getter.invoke(jaxbObject, value);
	}
	
	protected Creator getCreator(final String userId) {
		final Creator creator = new Creator();
		creator.setResource(CONTRIBUTOR_BASE_URL + userId);
		creator.setContent(userId);
		return creator;
	}
	
	protected void assertCreator(final Creator expectedCreator, final Creator actualCreator ) throws Exception {
		Assert.assertNotNull(expectedCreator);
		Assert.assertNotNull(actualCreator);
		Assert.assertEquals(expectedCreator.getResource(), actualCreator.getResource());
		Assert.assertEquals(expectedCreator.getContent(), actualCreator.getContent());
	}

	
	protected Owner getOwner(final String userId) {
		final Owner owner = new Owner();
		owner.setResource(CONTRIBUTOR_BASE_URL + userId);
		owner.setContent(userId);
		return owner;
	}

	protected String getUserId(final String userUri) {
		String userId = null;
		if(userUri != null && !userUri.trim().isEmpty() && userUri.contains("/")) {
			userId = userUri.substring(userUri.lastIndexOf("/") + 1);
		}
		return userId;
	}
	
	protected Requester getRequester(final String userId ) {
		final Requester requester = new Requester();
		requester.setResource(CONTRIBUTOR_BASE_URL + userId);
		requester.setContent(userId);
		return requester;
	}

	protected Fulfiller getFulfiller(final String userId) {
		final Fulfiller fulfiller = new Fulfiller();
		fulfiller.setResource(CONTRIBUTOR_BASE_URL + userId);
		fulfiller.setContent(userId);
		return fulfiller;
	}
	
	public ApprovalOwner getApprovalOwner(final String userId) {
		final ApprovalOwner approvalOwner = new ApprovalOwner();
		approvalOwner.setResource(CONTRIBUTOR_BASE_URL + userId);
		approvalOwner.setContent(userId);
		return approvalOwner;
	}
	
	protected void assertApprovalOwner(final ApprovalOwner expectedApprovalOwner, final ApprovalOwner actualApprovalOwner) throws Exception {
		Assert.assertNotNull(expectedApprovalOwner);
		Assert.assertNotNull(actualApprovalOwner);
		Assert.assertEquals(expectedApprovalOwner.getResource(), actualApprovalOwner.getResource());
		Assert.assertEquals(expectedApprovalOwner.getContent(), actualApprovalOwner.getContent());
	}

	/**
	 * Check the status code to see if it is the expected one (200 only)
	 */
	protected static void checkStatusCode(final HttpMethod httpMethod) {
		checkStatusCode(httpMethod, HttpStatus.SC_OK);
	}

	/**
	 * Check the status code to see if it is the expected one
	 * 
	 * @param httpMethod
	 *            The HTTP method to check status code from
	 * @param expectedStatusCode
	 *            The status code expected
	 */
	protected static void checkStatusCode(final HttpMethod httpMethod, final int expectedStatusCode) {
		checkStatusCode(httpMethod, expectedStatusCode, false);
	}

	/**
	 * Check the status code to see if it is the expected one
	 * 
	 * @param httpMethod
	 *            The HTTP method to check status code from
	 * @param expectedStatusCode 		The status code expected which is treated as an exclusive upper bound if isUpperBound is true.
	 * @param isUpperBound
	 *            if True it indicates the expectedStatusCode is an exclusive upper bound (i.e. asserts that the status
	 *            is less than expectedStatusCode (e.g. Assert.assertTrue(status_code < expectedStatusCode), instead of
	 *            exact matching (the default behavior) Assert.assertEquals(status_code, expectedStatusCode))
	 */

	protected static void checkStatusCode(final HttpMethod httpMethod, final int expectedStatusCode, final boolean isUpperBound) {
		final int actualStatusCode = httpMethod.getStatusCode();

		// if we have a 303 (content location) header, ensure that it does not return null
		if (actualStatusCode == HttpStatus.SC_SEE_OTHER) {
			Assert.assertNotNull(httpMethod.getResponseHeader("Content-Location").getValue());
		}

		if ((isUpperBound) && (actualStatusCode >= expectedStatusCode) || (!isUpperBound) // if exact value
				&& (actualStatusCode != expectedStatusCode)) {
			statusCodeFailure(httpMethod, expectedStatusCode, actualStatusCode);
		}

	}
	
	protected static void checkStatusCode(final HttpMethod httpMethod, final int[] allowedStatusCodes) {
		final int actualStatusCode = httpMethod.getStatusCode();

		// if we have a 303 (content location) header, ensure that it does not return null
		if (actualStatusCode == HttpStatus.SC_SEE_OTHER) {
			Assert.assertNotNull(httpMethod.getResponseHeader("Content-Location").getValue());
		}

		for (final int code : allowedStatusCodes) {
			if (code == actualStatusCode) {
				return;
			}
		}
		
		statusCodeFailure(httpMethod, allowedStatusCodes[0], actualStatusCode);
	}

    protected static void statusCodeFailure(HttpMethod httpMethod, final int expectedStatusCode, final int actualStatusCode) {
        StringBuffer errorBuffer = new StringBuffer();
        String responseBody = "";
        try {
            if (actualStatusCode < 400) {
                errorBuffer.append("Message: Unexpected HTTP response code "+actualStatusCode+" returned, expecting "+expectedStatusCode);
                errorBuffer.append(" Original response content: "+httpMethod.getResponseBodyAsString());
            } else {
                responseBody = httpMethod.getResponseBodyAsString();
                // attempt to parse response to an error, if we cannot then show the response body or catch exceptions
                com.ibm.rqm.xml.bind.Error error =
                        (com.ibm.rqm.xml.bind.Error) unmarshaller.unmarshal(XMLParsers.getSAXSource(responseBody));
                errorBuffer.append("Message: ");
                String message = error.getMessage();
                if ((message != null) && (message.trim().length() > 0)) {
                    errorBuffer.append(message);
                } else {
                    errorBuffer.append("[none]");
                }
                String trace = error.getTrace();
                if ((trace != null) && (trace.trim().length() > 0)) {
                    errorBuffer.append(" Error: ");
                    errorBuffer.append(trace);
                }
            }
        } catch (Exception e) {
            errorBuffer.append("Could not parse error from response. Response: ");
            try {
                errorBuffer.append(httpMethod.getResponseBodyAsString());
            } catch (IOException i) {
                errorBuffer.append("[Could not resolve response due to " + i.getMessage() + "]");
            }
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            errorBuffer.append(" Reason: ");
            errorBuffer.append(stringWriter.toString());
        }
        
        // Some of the tests will fail if the max number of category types is exceeded, so we check for the specific limit exceeded error.
        if(errorBuffer.indexOf("CategoryType limit exceeded") != -1) {
            errorBuffer.append(" Cause: Each resource type within a project area can have only a maximum of 50 category types."	
                    + " Solution: Change com.ibm.rqm.xml.tests.AbstractJaxbHelperTest.CATEGORY_TYPE_SCOPE"
                    +" to another test resource that supports categories and/or delete/recreate/reconfigure the project area.");
        }

		if (httpMethod instanceof EntityEnclosingMethod) {
			RequestEntity requestEntity = ((EntityEnclosingMethod) httpMethod).getRequestEntity();
			if (requestEntity instanceof StringRequestEntity) {
				String content = ((StringRequestEntity) requestEntity).getContent();
				if ((content != null) && (content.length() > 0)) {
					errorBuffer.append(" Request Entity: ");
					errorBuffer.append(content);
				}
			}
		}

		Assert.fail("Unexpected status code (expected " + expectedStatusCode + " but was " + actualStatusCode + "). "
				+ errorBuffer.toString());
	}

	public static Variables getProjectExecVariableMap(Variables.Variable.Executionvariable var,
			Variables.Variable.Executionvariablevalue val, String projectVarName, String projectValName) {
		Variables projectExecVariableMap = new Variables();
		Variables.Variable projectVar = new Variables.Variable();
		projectVar.setExecutionvariable(var);
		projectVar.setName(projectVarName);
		projectVar.setExecutionvariablevalue(val);
		projectVar.setValue(projectValName);
		projectExecVariableMap.getVariable().add(projectVar);
		return projectExecVariableMap;
	}
	
	
	public static Variables getExecVariableMap() {
		Variables.Variable variable = new Variables.Variable();
		variable.setName("variable1");
		variable.setValue("Howdy Howdy Howdy");

		Variables enumerationMap = new Variables();
		enumerationMap.getVariable().add(variable);
		return enumerationMap;
	}
	
	// methods expected to be redefined by test case subclasses
	protected abstract String getResourceName();

	protected abstract String getResourceUiName();

	protected String getOslcResourceName() {
		throwUnsupportedOperationException("getOslcResourceName");
		return null;
	}

	protected String getFeedUrl(String baseUrl) {
		return getResourceUrl(baseUrl);
	}

	protected String getResourceUrl(String baseUrl) {
		return baseUrl + getHandlerPath();
	}

	protected String getBaseUrl(String resourceUrl) {
		return resourceUrl.substring(0, resourceUrl.indexOf(getHandlerPath()));
	}

	protected static String resolveContributorName(final String contributorUrl) throws Exception {
		final GetMethod getMethod = new GetMethod(contributorUrl);
		getMethod.setRequestHeader("Accept", "text/xml");
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod);
		final Document document = XMLParsers.createDocumentBuilder(false).parse(getMethod.getResponseBodyAsStream());
		final XPath xPath = XPathFactory.newInstance().newXPath();
		final XPathExpression xPathExpression = xPath.compile("/Contributor/name");
		final String contributorName = xPathExpression.evaluate(document);
		Assert.assertNotNull(contributorName);
		Assert.assertFalse(contributorName.isEmpty());
		return contributorName;
	}
	
	protected static String getProjectUrlStr(String project) throws HttpException, IOException, SAXException, ParserConfigurationException, XPathExpressionException {
		final URL projectsCollectionUrl = new URL (CONTEXTROOT_URL + "process/project-areas");
		GetMethod get = new GetMethod(projectsCollectionUrl.toString());
		
		int status = httpclient.executeMethod(get);
		assert (status == HttpStatus.SC_OK);
		
		// need to decode to go from UTF8 string to chars
		final String projectName = URLDecoder.decode(project, "UTF-8");
		
		Document document = XMLParsers.createDocumentBuilder(false).parse(get.getResponseBodyAsStream());
		XPath xpath = XPathFactory.newInstance().newXPath();
		// the project name is bound as an XPath variable so quotes in it cannot alter the expression
		xpath.setXPathVariableResolver(new XPathVariableResolver() {
			public Object resolveVariable(QName variableName) {
				return projectName;
			}
		});
		XPathExpression xpathExpr = xpath.compile("/project-areas/project-area[@name=$projectName]/url");
		String projectUrl = xpathExpr.evaluate(document);
		
		if (projectUrl.length() == 0)
			projectUrl = null;
		return projectUrl;
	}
	
	protected static String getProjectUuid(String project) throws HttpException, IOException, SAXException, ParserConfigurationException, XPathExpressionException {
		
		final String projectUrl = getProjectUrlStr(project);
		
		if (projectUrl != null && !projectUrl.trim().isEmpty() && projectUrl.contains("/")) {
			return  projectUrl.substring(projectUrl.lastIndexOf('/') +1);
		}
		return null;
	}
    
    /**
     * Resolve the first team area associated with the given project and
     * return its URL.
     * 
     * @param project
     *            the project name to resolve.
     * @throws HttpException
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws XPathExpressionException
     * 
     */
    protected static URL getTeamAreaUrl(String project)
            throws HttpException, IOException, SAXException,
            ParserConfigurationException, XPathExpressionException {
        // The project areas collection is read first. Its entry for the named project gives the
        // URL of that project's team areas collection.
        URL projectsCollectionUrl = new URL(CONTEXTROOT_URL
                + "process/project-areas");
        GetMethod get = new GetMethod(projectsCollectionUrl.toString());

        int status = httpclient.executeMethod(get);
        // A Java assert is only checked when the JVM runs with -ea. Without it, a non-200 status
        // goes on to parsing whatever body came back.
        assert (status == 200);

        // The project name may be passed URL-encoded. Decoding turns "%20" and "+" into spaces, so
        // it matches the plain name attribute in the XML.
        String projectName = URLDecoder.decode(project, "UTF-8");

        Document document = XMLParsers.createDocumentBuilder(false).parse(
                get.getResponseBodyAsStream());
        XPath xpath = XPathFactory.newInstance().newXPath();

        // The name is placed inside a single-quoted XPath literal. A project name that contains an
        // apostrophe ends the literal early and the compile fails.
        XPathExpression xpathExpr = xpath
                .compile("/project-areas/project-area[@name='" + projectName
                        + "']/team-areas-url");
        // evaluate returns the string value of the first match, or "" when nothing matches. new
        // URL("") then throws MalformedURLException, which is an IOException.
        URL teamAreaCollectionUrl = new URL(xpathExpr.evaluate(document));

        get = new GetMethod(teamAreaCollectionUrl.toString());

        status = httpclient.executeMethod(get);
        assert (status == 200);

        document = XMLParsers.createDocumentBuilder(false).parse(
                get.getResponseBodyAsStream());
        xpath = XPathFactory.newInstance().newXPath();

        // XPath positions start at 1, so [1] picks the first team area in document order. Any
        // further team areas are ignored.
        xpathExpr = xpath.compile("/team-areas/team-area[1]/url");
        return new URL(xpathExpr.evaluate(document));
    }

    /**
     * Resolve the URL of the parent most iteration of the development timeline of
     * given project. i.e., resolve the non-archived project timeline of the
     * project and return the URL of its non-archived iteration.
     * 
     * @throws XPathExpressionException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     * @throws HttpException
     * 
     */
    protected static URL getProjectDevelopmentTimelineParentIterationUrl(
            String project) throws HttpException, IOException, SAXException,
            ParserConfigurationException, XPathExpressionException {
        URL projectsCollectionUrl = new URL(CONTEXTROOT_URL
                + "process/project-areas");
        GetMethod get = new GetMethod(projectsCollectionUrl.toString());

        int status = httpclient.executeMethod(get);
        assert (status == 200);

        String projectName = URLDecoder.decode(project, "UTF-8");

        Document document = XMLParsers.createDocumentBuilder(false).parse(
                get.getResponseBodyAsStream());
        XPath xpath = XPathFactory.newInstance().newXPath();

        XPathExpression xpathExpr = xpath
                .compile("/project-areas/project-area[@name='" + projectName
                        + "']/timelines-url");
        URL timelineCollectionUrl = new URL(xpathExpr.evaluate(document));

        get = new GetMethod(timelineCollectionUrl.toString());

        status = httpclient.executeMethod(get);
        assert (status == 200);

        document = XMLParsers.createDocumentBuilder(false).parse(
                get.getResponseBodyAsStream());
        xpath = XPathFactory.newInstance().newXPath();

        // Both conditions compare child element text to the strings 'true' and 'false'. If several
        // timelines match, only the first in document order is used.
        xpathExpr = xpath
                .compile("/timelines/timeline[project-timeline='true' and archived='false']/iterations-url");
        URL projectDevelopmentTimelineUrl = new URL(
                xpathExpr.evaluate(document));

        get = new GetMethod(projectDevelopmentTimelineUrl.toString());

        status = httpclient.executeMethod(get);
        assert (status == 200);

        document = XMLParsers.createDocumentBuilder(false).parse(
                get.getResponseBodyAsStream());
        xpath = XPathFactory.newInstance().newXPath();

        // If more than one iteration is not archived, the first in document order is returned.
        xpathExpr = xpath
                .compile("/iterations/iteration[archived='false']/url");
        URL projectDevelopmentTimelineParentIterationUrl = new URL(
                xpathExpr.evaluate(document));

        return projectDevelopmentTimelineParentIterationUrl;
    }
    
    /**
     * Reads the configurations of the project, looked up by project UUID, and copies the item id,
     * id URL and name of the first one returned into a new Configuration.
     */
    protected static IConfigAwareConstants.Configuration get1stRootWorkspaceConfig(String project) throws HttpException, IOException, SAXException, ParserConfigurationException, XPathExpressionException {

        URL configurationURL = new URL(
                CONTEXTROOT_URL +
                    "service/com.ibm.rqm.configmanagement.service.rest.IConfigurationManagementRestService/configurations?projectArea=" + 
                        getProjectUuid(project));

        GetMethod get = new GetMethod(configurationURL.toString());

        int status = httpclient.executeMethod(get);
        assert (status == 200);

        IConfigAwareConstants.Configuration config = new IConfigAwareConstants.Configuration();
        Document document = XMLParsers.createDocumentBuilder(false).parse(
                get.getResponseBodyAsStream());
        XPath xpath = XPathFactory.newInstance().newXPath();

        // The paths start at /Envelope with no namespace prefix, so they only match if the parsed
        // document's element names carry no namespace.
        XPathExpression xpathExpr = xpath.compile("/Envelope/Body/response/returnValue/values[1]/itemId");
        config.configItemId = xpathExpr.evaluate(document);

        xpathExpr = xpath.compile("/Envelope/Body/response/returnValue/values[1]/id");
        config.configIdURL = xpathExpr.evaluate(document);

        xpathExpr = xpath.compile("/Envelope/Body/response/returnValue/values[1]/name");
        config.name = xpathExpr.evaluate(document);

        // Unlike the asserts on status, this JUnit check always runs. An empty item id means no
        // configuration came back, because evaluate yields "" on no match.
        Assert.assertTrue(
                "The 1st configuration returned does not have ItemId UUID set",
                config.configItemId.length() > 0);
        
        return config;
    }
    
    private static Configuration getDefaultWorkspaceConfig(String project) throws Exception {
        
        return null;
    }
    
    /**
     * Checks an Approvals resource against the data built by createApprovalsResourceHelper. It
     * compares list positions, so it depends on the order in which the resource lists its
     * elements.
     */
    protected void assertApprovalsResource(Approvals approvals)
            throws Exception {
        // Two general comments are expected, in creation order: first from APPROVALUSER1, then
        // from APPROVALUSER2.
        Assert.assertEquals(2, approvals.getApprovalComment().size());
        ApprovalComment generalComment = approvals.getApprovalComment().get(0);

        Assert.assertNotNull(generalComment);
        assertCreator(getCreator(APPROVALUSER1), generalComment.getCreator());
        assertXMLGregorianCalendar(generalComment.getCommentDate());
        assertRichText(APPROVALUSER1
                + " is giving general comments for this test case",
                generalComment.getComment());

        generalComment = approvals.getApprovalComment().get(1);
        Assert.assertNotNull(generalComment);
        assertCreator(getCreator(APPROVALUSER2), generalComment.getCreator());
        assertXMLGregorianCalendar(generalComment.getCommentDate());
        assertRichText(APPROVALUSER2
                + " also has something to say about this",
                generalComment.getComment());

        // The review descriptor (id 1) is expected at index 0 and the approval descriptor (id 0)
        // at index 1. That is the reverse of the order in which the helper adds them.
        Assert.assertEquals(2, approvals.getApprovalDescriptor().size());
        ApprovalDescriptor approvalDescriptor = approvals
                .getApprovalDescriptor().get(0);
        Assert.assertNotNull(approvalDescriptor);
        Assert.assertEquals("this is my review 1", approvalDescriptor.getName());
        // Uses a boxed Integer so that assertEquals compares objects with the Integer returned by
        // getId.
        Assert.assertEquals(new Integer(1), approvalDescriptor.getId());
        Assert.assertFalse(approvalDescriptor.isArchived());
        Assert.assertEquals("com.ibm.team.workitem.approvalType.review",
                approvalDescriptor.getApprovalType());
        assertXMLGregorianCalendar(approvalDescriptor.getApprovalDate());
        assertXMLGregorianCalendar(approvalDescriptor
                .getApprovalStateChangedDate());
        Assert.assertEquals(3, approvalDescriptor.getApproval().size());
        Approval approval = approvalDescriptor.getApproval().get(0);
        Assert.assertNotNull(approval);
        assertApprovalOwner(getApprovalOwner(ADMINUSER),
                approval.getApprovalOwner());
        Assert.assertEquals("com.ibm.team.workitem.approvalState.rejected",
                approval.getApprovalStatus());
        assertXMLGregorianCalendar(approval.getApprovalStateChangedDate());
        // No approval built by the helper gets a comment, so each one must come back null.
        Assert.assertNull(approval.getComment());
        approval = approvalDescriptor.getApproval().get(1);
        Assert.assertNotNull(approval);
        assertApprovalOwner(getApprovalOwner(APPROVALUSER1),
                approval.getApprovalOwner());
        Assert.assertEquals("com.ibm.team.workitem.approvalState.approved",
                approval.getApprovalStatus());
        assertXMLGregorianCalendar(approval.getApprovalStateChangedDate());
        Assert.assertNull(approval.getComment());
        approval = approvalDescriptor.getApproval().get(2);
        Assert.assertNotNull(approval);
        assertApprovalOwner(getApprovalOwner(APPROVALUSER2),
                approval.getApprovalOwner());
        Assert.assertEquals("com.ibm.team.workitem.approvalState.rejected",
                approval.getApprovalStatus());
        assertXMLGregorianCalendar(approval.getApprovalStateChangedDate());
        Assert.assertNull(approval.getComment());

        Assert.assertEquals(3, approvalDescriptor.getApprovalComment().size());
        ApprovalComment approvalComment = approvalDescriptor
                .getApprovalComment().get(0);
        Assert.assertNotNull(approvalComment);
        assertCreator(getCreator(ADMINUSER), approvalComment.getCreator());
        assertXMLGregorianCalendar(approvalComment.getCommentDate());
        assertRichText(ADMINUSER + " is commenting on review 1",
                approvalComment.getComment());
        approvalComment = approvalDescriptor.getApprovalComment().get(1);
        Assert.assertNotNull(approvalComment);
        assertCreator(getCreator(APPROVALUSER1), approvalComment.getCreator());
        assertXMLGregorianCalendar(approvalComment.getCommentDate());
        assertRichText(APPROVALUSER1 + " has a comment for review 1",
                approvalComment.getComment());
        approvalComment = approvalDescriptor.getApprovalComment().get(2);
        Assert.assertNotNull(approvalComment);
        assertCreator(getCreator(APPROVALUSER2), approvalComment.getCreator());
        assertXMLGregorianCalendar(approvalComment.getCommentDate());
        assertRichText(APPROVALUSER2 + " has a comment for review 1",
                approvalComment.getComment());

        approvalDescriptor = approvals.getApprovalDescriptor().get(1);
        Assert.assertNotNull(approvalDescriptor);
        Assert.assertEquals("this is my approval 1", approvalDescriptor
                .getName());
        Assert.assertEquals(new Integer(0), approvalDescriptor.getId());
        Assert.assertFalse(approvalDescriptor.isArchived());
        Assert.assertEquals("com.ibm.team.workitem.approvalType.approval",
                approvalDescriptor.getApprovalType());
        assertXMLGregorianCalendar(approvalDescriptor.getApprovalDate());
        assertXMLGregorianCalendar(approvalDescriptor
                .getApprovalStateChangedDate());
        Assert.assertEquals(3, approvalDescriptor.getApproval().size());
        approval = approvalDescriptor.getApproval().get(0);
        Assert.assertNotNull(approval);
        assertApprovalOwner(getApprovalOwner(ADMINUSER),
                approval.getApprovalOwner());
        Assert.assertEquals("com.ibm.team.workitem.approvalState.pending",
                approval.getApprovalStatus());
        // The pending approval has no state change yet, so its date must be null. Every approved
        // or rejected approval must carry a date.
        Assert.assertNull(approval.getApprovalStateChangedDate());
        Assert.assertNull(approval.getComment());
        approval = approvalDescriptor.getApproval().get(1);
        Assert.assertNotNull(approval);
        assertApprovalOwner(getApprovalOwner(APPROVALUSER1),
                approval.getApprovalOwner());
        Assert.assertEquals("com.ibm.team.workitem.approvalState.approved",
                approval.getApprovalStatus());
        assertXMLGregorianCalendar(approval.getApprovalStateChangedDate());
        Assert.assertNull(approval.getComment());
        approval = approvalDescriptor.getApproval().get(2);
        Assert.assertNotNull(approval);
        assertApprovalOwner(getApprovalOwner(APPROVALUSER2),
                approval.getApprovalOwner());
        Assert.assertEquals("com.ibm.team.workitem.approvalState.rejected",
                approval.getApprovalStatus());
        assertXMLGregorianCalendar(approval.getApprovalStateChangedDate());
        Assert.assertNull(approval.getComment());

        Assert.assertEquals(3, approvalDescriptor.getApprovalComment().size());
        approvalComment = approvalDescriptor.getApprovalComment().get(0);
        Assert.assertNotNull(approvalComment);
        assertCreator(getCreator(ADMINUSER), approvalComment.getCreator());
        assertXMLGregorianCalendar(approvalComment.getCommentDate());
        assertRichText(ADMINUSER + " is commenting on approval 1",
                approvalComment.getComment());
        approvalComment = approvalDescriptor.getApprovalComment().get(1);
        Assert.assertNotNull(approvalComment);
        assertCreator(getCreator(APPROVALUSER1), approvalComment.getCreator());
        assertXMLGregorianCalendar(approvalComment.getCommentDate());
        assertRichText(APPROVALUSER1
                + " is commenting why they reject approval 1",
                approvalComment.getComment());
        // The third comment on approval 1 is also by APPROVALUSER1, not APPROVALUSER2. This
        // matches what the helper builds.
        approvalComment = approvalDescriptor.getApprovalComment().get(2);
        Assert.assertNotNull(approvalComment);
        assertCreator(getCreator(APPROVALUSER1), approvalComment.getCreator());
        assertXMLGregorianCalendar(approvalComment.getCommentDate());
        assertRichText("oops, I forgot to mention another reason "
                + APPROVALUSER1 + " is rejecting approval 1",
                approvalComment.getComment());
    }

    /**
     * Builds an Approvals resource with two descriptors and two general comments. Descriptor
     * "approval 1" has id 0 and descriptor "review 1" has id 1; each has three approvals (one per
     * user) and three comments. All dates come from getCurrentDate at build time.
     */
    protected Approvals createApprovalsResourceHelper() {

        ApprovalDescriptor approvalDescriptor = new ApprovalDescriptor();
        approvalDescriptor.setName("this is my approval 1");
        approvalDescriptor.setId(0);
        approvalDescriptor.setArchived(false);
        approvalDescriptor.setApprovalType("com.ibm.team.workitem.approvalType.approval");
        approvalDescriptor.setApprovalDate(getCurrentDate());
    
        // 0. set 3 approval sub elements
        Approval approval = new Approval();
        approval.setApprovalOwner(getApprovalOwner(ADMINUSER));
        approval.setApprovalStatus("com.ibm.team.workitem.approvalState.pending");
        approvalDescriptor.getApproval().add(approval);
    
        approval = new Approval();
        approval.setApprovalOwner(getApprovalOwner(APPROVALUSER1));
        approval.setApprovalStatus("com.ibm.team.workitem.approvalState.approved");
        approvalDescriptor.getApproval().add(approval);
    
        approval = new Approval();
        approval.setApprovalOwner(getApprovalOwner(APPROVALUSER2));
        approval.setApprovalStatus("com.ibm.team.workitem.approvalState.rejected");
        // This Richtext instance gets the first comment's text a few lines below.
        Richtext commentRichText = new Richtext();
        approvalDescriptor.getApproval().add(approval);
    
        // 1. add seeded approval comment 1
        ApprovalComment approvalcomment = new ApprovalComment();
        approvalcomment.setCreator(getCreator(ADMINUSER));
        approvalcomment.setCommentDate(getCurrentDate());
        commentRichText.getContent().add(ADMINUSER + " is commenting on approval 1");
        approvalcomment.setComment(commentRichText);
        approvalDescriptor.getApprovalComment().add(approvalcomment);
    
        // 2. add approval concrete comment 2 by approver1
        approvalcomment = new ApprovalComment();
        approvalcomment.setCreator(getCreator(APPROVALUSER1));
        approvalcomment.setCommentDate(getCurrentDate());
        commentRichText = new Richtext();
        commentRichText.getContent().add(APPROVALUSER1 + " is commenting why they reject approval 1");
        approvalcomment.setComment(commentRichText);
        approvalDescriptor.getApprovalComment().add(approvalcomment);
    
        // 3. add approval concrete comment 3 by approver1
        approvalcomment = new ApprovalComment();
        approvalcomment.setCreator(getCreator(APPROVALUSER1));
        approvalcomment.setCommentDate(getCurrentDate());
        commentRichText = new Richtext();
        commentRichText.getContent().add("oops, I forgot to mention another reason " + APPROVALUSER1 + " is rejecting approval 1");
        approvalcomment.setComment(commentRichText);
        approvalDescriptor.getApprovalComment().add(approvalcomment);
    
        // The approval descriptor is added first and the review descriptor second.
        Approvals approvals = new Approvals();
        approvals.getApprovalDescriptor().add(approvalDescriptor);
    
        // instantiate reviewDescriptor
        approvalDescriptor = new ApprovalDescriptor();
        approvalDescriptor.setName("this is my review 1");
        approvalDescriptor.setId(1);
        approvalDescriptor.setArchived(false);
        approvalDescriptor.setApprovalType("com.ibm.team.workitem.approvalType.review");
        approvalDescriptor.setApprovalDate(getCurrentDate());
    
        approval = new Approval();
        approval.setApprovalOwner(getApprovalOwner(ADMINUSER));
        approval.setApprovalStatus("com.ibm.team.workitem.approvalState.rejected");
        approvalDescriptor.getApproval().add(approval);
    
        approval = new Approval();
        approval.setApprovalOwner(getApprovalOwner(APPROVALUSER1));
        approval.setApprovalStatus("com.ibm.team.workitem.approvalState.approved");
        approvalDescriptor.getApproval().add(approval);
    
        approval = new Approval();
        approval.setApprovalOwner(getApprovalOwner(APPROVALUSER2));
        approval.setApprovalStatus("com.ibm.team.workitem.approvalState.rejected");
        approvalDescriptor.getApproval().add(approval);
    
        // 1. add seeded review comment 1
        ApprovalComment approvalcomment2 = new ApprovalComment();
        approvalcomment2.setCreator(getCreator(ADMINUSER));
        approvalcomment2.setCommentDate(getCurrentDate());
        commentRichText = new Richtext();
        commentRichText.getContent().add(ADMINUSER + " is commenting on review 1");
        approvalcomment2.setComment(commentRichText);
        approvalDescriptor.getApprovalComment().add(approvalcomment2);
    
        // 2. add review concrete comment 2 by approver1
        approvalcomment2 = new ApprovalComment();
        approvalcomment2.setCreator(getCreator(APPROVALUSER1));
        approvalcomment2.setCommentDate(getCurrentDate());
        commentRichText = new Richtext();
        commentRichText.getContent().add(APPROVALUSER1 + " has a comment for review 1");
        approvalcomment2.setComment(commentRichText);
        approvalDescriptor.getApprovalComment().add(approvalcomment2);
    
        // 3. add review concrete comment 3 by approver2
        approvalcomment2 = new ApprovalComment();
        approvalcomment2.setCreator(getCreator(APPROVALUSER2));
        approvalcomment2.setCommentDate(getCurrentDate());
        commentRichText = new Richtext();
        commentRichText.getContent().add(APPROVALUSER2 + " has a comment for review 1");
        approvalcomment2.setComment(commentRichText);
        approvalDescriptor.getApprovalComment().add(approvalcomment2);
    
        approvals.getApprovalDescriptor().add(approvalDescriptor);
    
        // 1. add approvals ONLY comment 1 by approver1 (general comment)
        ApprovalComment approvalcomment1 = new ApprovalComment();
        approvalcomment1.setCreator(getCreator(APPROVALUSER1));
        approvalcomment1.setCommentDate(getCurrentDate());
        commentRichText = new Richtext();
        commentRichText.getContent().add(APPROVALUSER1 + " is giving general comments for this test case");
        approvalcomment1.setComment(commentRichText);
        approvals.getApprovalComment().add(approvalcomment1);
    
        // 2. add approvals ONLY comment 2 by approver2
        ApprovalComment approvalcomment3 = new ApprovalComment();
        approvalcomment3.setCreator(getCreator(APPROVALUSER2));
        approvalcomment3.setCommentDate(getCurrentDate());
        commentRichText = new Richtext();
        commentRichText.getContent().add(APPROVALUSER2 + " also has something to say about this");
        approvalcomment3.setComment(commentRichText);
        approvals.getApprovalComment().add(approvalcomment3);
    
        return approvals;
    }
    
    /**
     * Returns "2147483647", the largest int, as a string.
     */
    protected String getNextUnavailableInternalId() {
        // just return Integer.MAX_VALUE
        return Integer.toString(Integer.MAX_VALUE);
    }
    
    /**
     * Builds four custom attributes, one for each type: SMALL_STRING, INTEGER, MEDIUM_STRING and
     * TIMESTAMP. Each uses the same string for its first two arguments and passes true as the last
     * one.
     */
    protected CustomAttributes getCustomAttributes() {
        CustomAttributes customAttrs = new CustomAttributes();

        String value1 = "sample small string custom attr value";
        // The INTEGER attribute still takes its value as a string.
        String value2 = "100";
        String value3 = "sample median string custom attr value";
        // ISO 8601 timestamp in UTC ("Z"), with milliseconds, for the TIMESTAMP attribute.
        String value4 = "2012-12-21T02:30:00.000Z";

        CustomAttribute customAttr1 = getCustomAttribute("Sample_Custom_Attr1",
                "Sample_Custom_Attr1", value1,
                "Here goes the sample small string custom attr description",
                "SMALL_STRING", true);
        CustomAttribute customAttr2 = getCustomAttribute("Sample_Custom_Attr2",
                "Sample_Custom_Attr2", value2,
                "Here goes the sample integer custom attr description",
                "INTEGER", true);
        CustomAttribute customAttr3 = getCustomAttribute("Sample_Custom_Attr3",
                "Sample_Custom_Attr3", value3,
                "Here goes the sample median string custom attr description",
                "MEDIUM_STRING", true);
        CustomAttribute customAttr4 = getCustomAttribute("Sample_Custom_Attr4",
                "Sample_Custom_Attr4", value4,
                "Here goes the sample timestamp custom attr description",
                "TIMESTAMP", true);
        // Attributes are added in numbered order, 1 to 4.
        customAttrs.getCustomAttribute().add(customAttr1);
        customAttrs.getCustomAttribute().add(customAttr2);
        customAttrs.getCustomAttribute().add(customAttr3);
        customAttrs.getCustomAttribute().add(customAttr4);

        return customAttrs;
    }

	private CustomAttributes.CustomAttribute getCustomAttribute(String id, String name,
			String value, String description, String type, boolean required) {
		CustomAttributes.CustomAttribute customAttr = new CustomAttributes.CustomAttribute();
		customAttr.setIdentifier(id);
		customAttr.setName(name);
		customAttr.setValue(value);
		customAttr.setDescription(description);
		customAttr.setType(type);
		customAttr.setRequired(required);
		return customAttr;
	}

	/**
	 * Unlike assertPlainTextContent, an empty content list fails here even when the expected text
	 * is empty.
	 */
	protected void assertRichText(String expectedPlainText, Richtext richtext) throws Exception {
		Assert.assertNotNull(richtext);
		List<Object> content = richtext.getContent();
		Assert.assertNotNull(content);
		Assert.assertFalse(content.isEmpty());
		assertPlainTextContent(expectedPlainText, content);
	}

	/**
	 * Joins the text of all content nodes: DOM elements are serialized without an XML declaration
	 * and reduced to plain text, strings are trimmed, and nulls are skipped. The whole result is
	 * trimmed before comparing, so an empty list matches only an empty expected string.
	 */
	protected void assertPlainTextContent(String expectedPlainText, List<Object> content)
			throws Exception {
		Assert.assertNotNull(content);
		StringBuffer actualPlainText = new StringBuffer();
		for (Object contentElement : content) {
			if (contentElement != null) {
				if (contentElement instanceof Element) {
					TransformerFactory xsltFactory = TransformerFactory.newInstance();
					Transformer transformer = xsltFactory.newTransformer();
					transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					StringWriter stringWriter = new StringWriter();
					transformer.transform(new DOMSource((Element) contentElement), new StreamResult(
							stringWriter));
					actualPlainText.append(convertToPlainText(stringWriter.toString().trim()));
				} else {
					// Any non-Element entry is assumed to be a String; another type fails with
					// ClassCastException.
					actualPlainText.append(((String) contentElement).trim());
				}
			}
		}
		Assert.assertEquals(expectedPlainText, actualPlainText.toString().trim());
	}

	@Test
	public void testProcessInfo() throws Exception {
		GetMethod getMethod = new GetMethod(baseUrlProj1 + "priority");
		// Redirects are not followed so the 302 status and its Location header can be inspected
		// directly.
		getMethod.setFollowRedirects(false);
		appendQueryString(getMethod, "redirect=process-info");
		appendQueryString(getMethod, "modifiedSince=2002-10-10T12:00:00-05:00");
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_MOVED_TEMPORARILY);
		String locationHeader = getMethod.getResponseHeader("Location").getValue();
		// The server may emit the two query parameters in either order, so the first assertion's
		// failure falls through to the reversed order; the colons of the date must come back
		// percent-encoded as %3A.
		try {
			Assert.assertEquals(baseProcessInfoUrlProj1 + "priority"
					+ "?redirect=process-info&modifiedSince=2002-10-10T12%3A00%3A00-05%3A00",
					locationHeader);
		} catch (AssertionError e) {
			Assert.assertEquals(baseProcessInfoUrlProj1 + "priority"
					+ "?modifiedSince=2002-10-10T12%3A00%3A00-05%3A00&redirect=process-info",
					locationHeader);
		}
		
		getMethod = new GetMethod(baseUrlProj1 + "priority");
		getMethod.setFollowRedirects(false);
		appendQueryString(getMethod, "redirect=process-info");
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_MOVED_TEMPORARILY);
		locationHeader = getMethod.getResponseHeader("Location").getValue();
		Assert.assertEquals(baseProcessInfoUrlProj1 + "priority"
				+ "?redirect=process-info",
				locationHeader);
		getMethod = new GetMethod(baseProcessInfoUrlProj1 + "priority");
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_OK);
		Model processInfoModel = readResourceModel(getMethod.getResponseBodyAsStream(), getMethod
				.getURI().toString(), null, true);
		Resource processInfoResource = getRootResource(processInfoModel,
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/ProcessInfo");
		Assert.assertNotNull(processInfoResource);
		List<Statement> hasPriorityStatements = processInfoModel.listStatements(
				processInfoResource, processInfoModel.createProperty(
						"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasPriority"), null)
				.toList();
		Assert.assertTrue(hasPriorityStatements.size() > 0);
		for (Statement hasPriorityStatement : hasPriorityStatements) {
			String priorityUri = hasPriorityStatement.getObject().asResource().getURI();
			Assert.assertNotNull(priorityUri);
			// Every priority link must point into the shared process-info space, even when the
			// info was fetched for a single project.
			Assert.assertTrue(priorityUri.startsWith(baseProcessInfoUrl));
		}
		
		// Cross-project requests redirect to the shared process-info base instead of the
		// project-specific one.
		getMethod = new GetMethod(baseUrlCrossProj + "priority");
		getMethod.setFollowRedirects(false);
		appendQueryString(getMethod, "redirect=process-info");
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_MOVED_TEMPORARILY);
		locationHeader = getMethod.getResponseHeader("Location").getValue();
		Assert.assertEquals(baseProcessInfoUrl + "priority"
				+ "?redirect=process-info",
				locationHeader);
		getMethod = new GetMethod(baseProcessInfoUrl + "priority");
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_OK);
		processInfoModel = readResourceModel(getMethod.getResponseBodyAsStream(), getMethod
				.getURI().toString(), null, true);
		processInfoResource = getRootResource(processInfoModel,
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/ProcessInfo");
		Assert.assertNotNull(processInfoResource);
		hasPriorityStatements = processInfoModel.listStatements(
				processInfoResource, processInfoModel.createProperty(
						"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasPriority"), null)
				.toList();
		Assert.assertTrue(hasPriorityStatements.size() > 0);
		for (Statement hasPriorityStatement : hasPriorityStatements) {
			String priorityUri = hasPriorityStatement.getObject().asResource().getURI();
			Assert.assertNotNull(priorityUri);
			Assert.assertTrue(priorityUri.startsWith(baseProcessInfoUrl));
		}
		
		
		getMethod = new GetMethod(baseUrlProj1 + "workflowstate");
		getMethod.setFollowRedirects(false);
		appendQueryString(getMethod, "redirect=process-info");
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_MOVED_TEMPORARILY);
		locationHeader = getMethod.getResponseHeader("Location").getValue();
		Assert.assertEquals(baseProcessInfoUrlProj1 + "workflowstate"
				+ "?redirect=process-info",
				locationHeader);
		getMethod = new GetMethod(baseProcessInfoUrlProj1 + "workflowstate");
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_OK);
		processInfoModel = readResourceModel(getMethod.getResponseBodyAsStream(), getMethod
				.getURI().toString(), null, true);
		processInfoResource = getRootResource(processInfoModel,
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/ProcessInfo");
		Assert.assertNotNull(processInfoResource);
		List<Statement> hasWorkflowStateStatements = processInfoModel.listStatements(
				processInfoResource, processInfoModel.createProperty(
						"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasWorkflowState"), null)
				.toList();
		Assert.assertTrue(hasWorkflowStateStatements.size() > 0);
		for (Statement hasWorkflowStateStatement : hasWorkflowStateStatements) {
			String workflowStateUri = hasWorkflowStateStatement.getObject().asResource().getURI();
			Assert.assertNotNull(workflowStateUri);
			Assert.assertTrue(workflowStateUri.startsWith(baseProcessInfoUrl));
		}
		
		getMethod = new GetMethod(baseUrlCrossProj + "workflowstate");
		getMethod.setFollowRedirects(false);
		appendQueryString(getMethod, "redirect=process-info");
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_MOVED_TEMPORARILY);
		locationHeader = getMethod.getResponseHeader("Location").getValue();
		Assert.assertEquals(baseProcessInfoUrl + "workflowstate"
				+ "?redirect=process-info",
				locationHeader);
		getMethod = new GetMethod(baseProcessInfoUrl + "workflowstate");
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, HttpStatus.SC_OK);
		processInfoModel = readResourceModel(getMethod.getResponseBodyAsStream(), getMethod
				.getURI().toString(), null, true);
		processInfoResource = getRootResource(processInfoModel,
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/ProcessInfo");
		Assert.assertNotNull(processInfoResource);
		hasWorkflowStateStatements = processInfoModel.listStatements(
				processInfoResource, processInfoModel.createProperty(
						"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", "hasWorkflowState"), null)
				.toList();
		Assert.assertTrue(hasWorkflowStateStatements.size() > 0);
		for (Statement hasWorkflowStateStatement : hasWorkflowStateStatements) {
			String workflowStateUri = hasWorkflowStateStatement.getObject().asResource().getURI();
			Assert.assertNotNull(workflowStateUri);
			Assert.assertTrue(workflowStateUri.startsWith(baseProcessInfoUrl));
		}
	}
	
	@Test
	public void testPriority() throws Exception {
		// Skipped, not failed, when the subtype reports no priority support, unless
		// FAIL_IF_NOT_IMPLEMENTED is set.
		if (!supportsPriority() && !FAIL_IF_NOT_IMPLEMENTED) {
			return;
		}
		
		// put
		String id = generateId();
		PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
		
		RequestEntity reqEntity = createRequestEntity(getFirstJaxbResource());
		put.setRequestEntity(reqEntity);
		
		int responseCode = httpclient.executeMethod(put);
		checkStatusCode(put, new int[] {HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER});
	
		GetMethod get = null;
		// A 303 means the server stored the resource somewhere other than the PUT URL, so it is
		// read from Content-Location; on 201 it lives at the URL built from the id.
		if (responseCode == HttpStatus.SC_SEE_OTHER) {
			// get the created resource
			get = new GetMethod(put.getResponseHeader("Content-Location").getValue());
		} else {
			
			// get the created resource
			get = getGetMethod(getResourceUrl(baseUrlProj1), id);
	
		}
		
		httpclient.executeMethod(get);
		checkStatusCode(get,HttpStatus.SC_OK);
		T resource = (T)unmarshaller.unmarshal(get.getResponseBodyAsStream());
		
		assertPriority(resource);
	}
	
	@Test
	public void testApprovals() throws Exception {
		if (!supportsApprovals() && !FAIL_IF_NOT_IMPLEMENTED) {
			return;
		}
		// create
		String id = generateId();
		PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
		putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
		int responseCode = httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, new int[] {HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER});
		
		GetMethod getMethod;
		if (responseCode == HttpStatus.SC_SEE_OTHER) {
			// get the created resource
			getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location")
					.getValue());
		} else {
			getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
		}
		
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod,HttpStatus.SC_OK);
		Object resource = unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
		
		// check the approvals of the resource
		Approvals approvals = (Approvals) getProperty(resource, "approvals");
		assertApprovalsResource(approvals);
		
		// send the same approvals back to the resource
		putMethod = getPutMethod(getMethod.getURI().toString());
		putMethod.setRequestEntity(createRequestEntity(resource));
		httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, HttpStatus.SC_OK);
		
		// check the approvals are preserved
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod,HttpStatus.SC_OK);
		resource = unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
		approvals = (Approvals) getProperty(resource, "approvals");
		assertApprovalsResource(approvals);
		
		// add legacy comment to an approval
		((Approvals.ApprovalDescriptor.Approval)((ApprovalDescriptor)approvals.getApprovalDescriptor().get(0)).getApproval().get(0)).setComment("This is an approval comment for backward compatibility.");
		
		// modify the approvals
		putMethod = getPutMethod(getMethod.getURI().toString());
		putMethod.setRequestEntity(createRequestEntity(resource));
		httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, HttpStatus.SC_OK);
		
		// check the approvals are preserved
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod,HttpStatus.SC_OK);
		resource = unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
		approvals = (Approvals) getProperty(resource, "approvals");
		ApprovalDescriptor approvalDescriptor = (Approvals.ApprovalDescriptor)approvals.getApprovalDescriptor().get(0);
		List<ApprovalComment> approvalComments = approvalDescriptor.getApprovalComment();
		
		// make sure the comment was moved
		Assert.assertEquals(4, approvalComments.size());
		
		ApprovalComment approvalComment = approvalComments.get(3);
		Assert.assertNotNull(approvalComment);
		
		// assert the comment owner
		Approvals.ApprovalDescriptor.Approval.ApprovalOwner  approvalOwner = ((Approvals.ApprovalDescriptor.Approval)approvalDescriptor.getApproval().get(0)).getApprovalOwner();
		Creator creator = new Creator();
		creator.setResource(approvalOwner.getResource());
		creator.setContent(approvalOwner.getContent());
		assertCreator(creator, approvalComment.getCreator());
		
		// assert the date
		assertXMLGregorianCalendar(approvalComment.getCommentDate());
		
		// assert the comment	
		assertRichText("This is an approval comment for backward compatibility.", approvalComment.getComment());
		
		// remove the approvals from the resource
		removeProperty(resource, "approvals", Approvals.class);
		putMethod = getPutMethod(getMethod.getURI().toString());
		putMethod.setRequestEntity(createRequestEntity(resource));
		httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, HttpStatus.SC_OK);
		
		// externalized approval comments are kept intact
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod,HttpStatus.SC_OK);
		resource = unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
		approvals = (Approvals) getProperty(resource, "approvals");
		// After removing the approvals property and PUTting, descriptors are gone but the two
		// externalized approval comments stay on the resource.
		Assert.assertTrue(approvals.getApprovalDescriptor().isEmpty());
		Assert.assertEquals(2, approvals.getApprovalComment().size());
		
		// create a new resource with externalized approvals
		resource = getFirstJaxbResource();
		Approvals newApprovals = new Approvals();
		// Only the externalized comments are carried into the new resource; the GET below checks
		// that the server stores no descriptors for it and keeps both comments.
		newApprovals.getApprovalComment().addAll(approvals.getApprovalComment());
		setProperty(resource, "approvals", Approvals.class, newApprovals);
		id = generateId();
		putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
		putMethod.setRequestEntity(createRequestEntity(resource));
		responseCode = httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, new int[] {HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER});
		
		if (responseCode == HttpStatus.SC_SEE_OTHER) {
			// get the created resource
			getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location")
					.getValue());
		} else {
			getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
		}
		
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod,HttpStatus.SC_OK);
		resource = unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
		approvals = (Approvals) getProperty(resource, "approvals");
		// check that externalized approval descriptors are dropped
		Assert.assertTrue(approvals.getApprovalDescriptor().isEmpty());
		// the externalized approvals comments have been preserved
		Assert.assertEquals(2, approvals.getApprovalComment().size());
	}
	
	@Test
	public void testServerRename() throws Exception {
		// Needs update and delete, since the test cleans up its resources through the renamed
		// host.
		if ((!supportsUpdate() || !supportsDelete()) && !FAIL_IF_NOT_IMPLEMENTED) {
			return;
		}
		
		// create
		PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), generateId());
		putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
		int responseCode = httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, new int[] {HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER});
		// Defaults to the PUT target; a 303 response names the actual location in Content-Location
		// instead.
		String resourceLocation = putMethod.getURI().toString();
		if (responseCode == HttpStatus.SC_SEE_OTHER) {
			// get the created resource
			resourceLocation = putMethod.getResponseHeader("Content-Location").getValue();
		}

		// Computed before the rename so the same resource can be addressed through the new host
		// once the server is renamed.
		String renamedResourceLocation = rename(resourceLocation);
		
		// get the created resource
		GetMethod getMethod = new GetMethod(resourceLocation);
		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod);
		T remoteResource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
		// Expected form of the resource once the host is rewritten; GET responses under the new
		// host are compared against it.
		T renamedRemoteResource = rename(remoteResource, resourceLocation);
		
		// Everything after renameServer runs inside try so that restoreServer always runs, even
		// when an assertion fails; otherwise later tests would run against a renamed host.
		try {
			// rename the server
			renameServer();
			// The client must be rebuilt for the renamed host because the old one still targets
			// the original host name.
			httpclient = getHttpClient(RENAMED_HOST);
			
			// get the created resource
			getMethod = new GetMethod(renamedResourceLocation);
			httpclient.executeMethod(getMethod);
			checkStatusCode(getMethod);
			remoteResource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
			
			// assert that the host is rewritten in the URLs of the GET response 
			assertResourceEquals(renamedRemoteResource, remoteResource);
			
			// send the same resource to update
			modifyResources(renamedRemoteResource, remoteResource);
			putMethod = getPutMethod(renamedResourceLocation);
			putMethod.setRequestEntity(createRequestEntity(remoteResource));
			httpclient.executeMethod(putMethod);
			checkStatusCode(putMethod);
			
			// get the resource again
			getMethod = new GetMethod(renamedResourceLocation);
			httpclient.executeMethod(getMethod);
			checkStatusCode(getMethod);
			remoteResource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
			
			// assert that the host is rewritten in the URLs of the GET response 
			assertResourceEquals(renamedRemoteResource, remoteResource);
		
			// delete
			DeleteMethod deleteMethod = new DeleteMethod(renamedResourceLocation);
			httpclient.executeMethod(deleteMethod);
			checkStatusCode(deleteMethod);
			
			// Reuses the last GET on the deleted location; a 404 proves the DELETE took effect.
			httpclient.executeMethod(getMethod);
			checkStatusCode(getMethod, HttpStatus.SC_NOT_FOUND);
			
			// cross-create
			putMethod = getPutMethod(rename(getResourceUrl(baseUrlProj1)), generateId());
			putMethod.setRequestEntity(createRequestEntity(rename(getFirstJaxbResource(), getResourceUrl(baseUrlProj1))));
			responseCode = httpclient.executeMethod(putMethod);
			checkStatusCode(putMethod, new int[] {HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER});
			renamedResourceLocation = putMethod.getURI().toString();
			if (responseCode == HttpStatus.SC_SEE_OTHER) {
				// get the created resource
				renamedResourceLocation = putMethod.getResponseHeader("Content-Location").getValue();
			}
			
			// get the created resource
			getMethod = new GetMethod(renamedResourceLocation);
			httpclient.executeMethod(getMethod);
			checkStatusCode(getMethod);
			remoteResource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
			renamedRemoteResource = rename(remoteResource, renamedResourceLocation);
			
			// get the resource again
			getMethod = new GetMethod(renamedResourceLocation);
			httpclient.executeMethod(getMethod);
			checkStatusCode(getMethod);
			remoteResource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
			
			// assert that the host is rewritten in the URLs of the GET response 
			assertResourceEquals(renamedRemoteResource, remoteResource);
		
			// send the same resource to update
			modifyResources(renamedRemoteResource, remoteResource);
			putMethod = getPutMethod(renamedResourceLocation);
			putMethod.setRequestEntity(createRequestEntity(remoteResource));
			httpclient.executeMethod(putMethod);
			checkStatusCode(putMethod);
			
			getMethod = new GetMethod(renamedResourceLocation);
			httpclient.executeMethod(getMethod);
			checkStatusCode(getMethod);
			remoteResource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
			
			// assert that the host is rewritten in the URLs of the GET response 
			assertResourceEquals(renamedRemoteResource, remoteResource);
			
			// delete
			deleteMethod = new DeleteMethod(renamedResourceLocation);
			httpclient.executeMethod(deleteMethod);
			checkStatusCode(deleteMethod);
		
			httpclient.executeMethod(getMethod);
			checkStatusCode(getMethod, HttpStatus.SC_NOT_FOUND);
		} finally {
			// restore the server name
			restoreServer();
		}
	}
	
	@Test
	public void testHtml() throws Exception {
		// Needs both PUT, to create the resource, and HTML support.
		if ((!supportsPut() || !supportsHtml()) && !FAIL_IF_NOT_IMPLEMENTED) {
			return;
		}
		
		PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), generateId());
		putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
		int responseCode = httpclient.executeMethod(putMethod);
		checkStatusCode(putMethod, new int[] {HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER});
		String resourceLocation = putMethod.getURI().toString();
		if (responseCode == HttpStatus.SC_SEE_OTHER) {
			// get the created resource
			resourceLocation = putMethod.getResponseHeader("Content-Location").getValue();
		}

		// The HTML representation is requested four ways: a console-redirect cookie and three
		// browser User-Agent values.
		assertHtmlRequest(resourceLocation, new Header("Cookie", "doConsoleRedirect=true"));
		assertHtmlRequest(resourceLocation, new Header("User-Agent", "Firefox"));
		assertHtmlRequest(resourceLocation, new Header("User-Agent", "MSIE"));
		assertHtmlRequest(resourceLocation, new Header("User-Agent", "Chrome"));
	}

    private void assertHtmlRequest(String resourceLocation, Header header)
            throws Exception {
        // the HTML request is expected to be redirected
        GetMethod getMethod = new GetMethod(resourceLocation);
        // Redirects are not followed so that the 302 and its Location header can be asserted.
        getMethod.setFollowRedirects(false);
        getMethod.setRequestHeader(header);
        getMethod.setRequestHeader("Accept", "text/html");
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod, HttpStatus.SC_MOVED_TEMPORARILY);

        // A missing Location header throws here before the null check below is reached.
        String locationHeader = getMethod.getResponseHeader("Location").getValue();
        if ((locationHeader != null) && locationHeader.contains("&subAction=")) {
            StringBuilder expectedBuf = new StringBuilder(CONTEXTROOT_URL);
            expectedBuf.append("web/console/");
            expectedBuf.append(PROJECT1);

            // The configuration id is part of the path only when the project area has a root
            // workspace configuration with an id.
            IConfigAwareConstants.Configuration configuration = projectAreasRootWSConfigurationMap.get(PROJECT1);

            if (configuration != null) {
                String configItemId = configuration.configItemId;
                if (configItemId != null) {
                    expectedBuf.append("/");
                    expectedBuf.append(configItemId);
                }
            }

            expectedBuf.append("#action=com.ibm.rqm.planning.home.actionDispatcher");

            // Everything from the last "&subAction=" onward is ignored; only the console URL
            // prefix, with the optional configuration item id, must match.
            assertEquals(expectedBuf.toString(),
                    locationHeader.substring(0, locationHeader.lastIndexOf("&subAction=")));
        } else {
            Assert.fail("Invalid HTML URI: " + locationHeader);
        }

        // The same GetMethod is reused for the redirect target, with the original headers, because
        // automatic redirects were turned off above.
        getMethod.setURI(new URI(locationHeader, false));
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod, HttpStatus.SC_OK);
        Assert.assertTrue(getMethod.getResponseHeader("Content-Type").getValue()
                .contains("text/html"));
        // Passing this block requires that the HTML body fails to unmarshal as a resource. The
        // fail() call throws an AssertionError, which is an Error rather than an Exception, so it
        // is not swallowed by the catch below.
        try {
            String responseContent = getMethod.getResponseBodyAsString();
            unmarshaller.unmarshal(XMLParsers.getSAXSource(responseContent));
            Assert.fail("XML response from HTML request for resource '" + resourceLocation
                    + "': " + responseContent);
        } catch (Exception e) {
            // illegal content exceptions are expected here
        }

    }

    /**
     * Rename the server host, port, protocol and context root based on the values of the
     * {@link #CONTEXTROOT_URL} and {@link #RENAMED_CONTEXTROOT_URL}.
     * 
     * @param resource
     * @param resourceLocation
     *
     * @return the re-named resource.
     * @throws Exception
     */
    private T rename(T resource, String resourceLocation) throws Exception {
        StringWriter resourceXml = new StringWriter();
        marshaller.marshal(resource, resourceXml);
        // The resource is round-tripped through XML so every URL inside it is renamed, whatever
        // field holds it.
        String renamedResourceXml = rename(resourceXml.toString());
        return (T) unmarshaller.unmarshal(XMLParsers.getSAXSource(renamedResourceXml));
    }

    /**
     * Rename the server host, port, protocol and context root based on the values of the
     * {@link #CONTEXTROOT_URL} and {@link #RENAMED_CONTEXTROOT_URL}.
     * 
     * @param string
     *
     * @return the re-named XML.
     * @throws Exception
     */
    protected String rename(String string) throws Exception {
        // The URL is quoted because it holds regex metacharacters such as "." and "?". The
        // replacement is not quoted, so a "$" or "\" in the renamed URL would be read as a group
        // reference.
        return string.replaceAll(Pattern.quote(CONTEXTROOT_URL), RENAMED_CONTEXTROOT_URL);
    }

    /**
     * Rename the server host, port, protocol and context root based on the values of the
     * {@link #CONTEXTROOT_URL} and {@link #RENAMED_CONTEXTROOT_URL}.
     * 
     * @throws Exception
     */
    private void renameServer() throws Exception {

        // Renaming happens at most once per run while the server is in the renamed state;
        // restoreServer clears it only by renaming back.
        if (!isServerRenamed) {
            // Confirmation is asked interactively only once, since the flag is static and stays
            // true for later tests in the same run.
            if (!confirmTestServerRename) {
                System.out
                        .println("WARNING: Running the server rename tests will permanently change the RQM public root URI from "
                                + CONTEXTROOT_URL + " to " + RENAMED_CONTEXTROOT_URL + ".");
                System.out.print("Type \"YES\" to continue: ");
                // The Scanner is not closed because closing it would also close System.in for
                // later prompts.
                Scanner scanner = new Scanner(System.in);
                // Any answer other than "YES" (case-insensitive, trimmed) leaves the flag false,
                // and the test then fails instead of renaming.
                if (scanner.nextLine().trim().equalsIgnoreCase("YES")) {
                    System.out
                            .println("NOTE: Running the server rename tests requires the following hosts file entry:");
                    System.out.println("<IP address of " + HOST + "> " + RENAMED_HOST);
                    System.out.print("Press Enter to continue: ");
                    scanner.nextLine();

                    confirmTestServerRename = true;
                }
            }

            if (confirmTestServerRename) {
                renameServer(CONTEXTROOT_URL, RENAMED_CONTEXTROOT_URL);
            } else {
                Assert.fail("Running the server rename tests requires permanently changing the RQM public root URI from "
                        + CONTEXTROOT_URL + " to " + RENAMED_CONTEXTROOT_URL + ".");
            }
        }

    }

    /**
     * Revert the server host, port, protocol and context root to original values based on the
     * values of {@link #RENAMED_CONTEXTROOT_URL} and {@link #CONTEXTROOT_URL}.
     * 
     * @throws Exception
     */
    private void restoreServer() throws Exception {

        if (isServerRenamed) {
            renameServer(RENAMED_CONTEXTROOT_URL, CONTEXTROOT_URL);
        }

    }

    /**
     * Rename the server host, port, protocol and context root.
     * 
     * @param sourceUrl
     * @param targetUrl
     * @throws Exception
     */
    private void renameServer(String sourceUrl, String targetUrl) throws Exception {

        // create the server rename text to post
        StringBuffer mappingFileText = new StringBuffer();
        mappingFileText.append("source=");
        mappingFileText.append(sourceUrl);
        mappingFileText.append("\n");
        mappingFileText.append("target=");
        mappingFileText.append(targetUrl);

        // POST the server rename
        RequestEntity mappingFileTextRequestEntity = new StringRequestEntity("&mappingFileText="
                + URLEncoder.encode(mappingFileText.toString(), "UTF-8"),
                "application/x-www-form-urlencoded", "UTF-8");
        // The service is called on the source URL because the server still answers there until the
        // mapping is applied.
        URL serverRenameTestServiceUrl = new URL(
                sourceUrl
                        + "service/com.ibm.team.repository.tests.service.mapping.IServerRenameTestService/serverRename");
        PostMethod postMethod = new PostMethod(serverRenameTestServiceUrl.toString());
        postMethod.setRequestEntity(mappingFileTextRequestEntity);
        postMethod.setRequestHeader("Content-Encoding", "UTF-8");
        postMethod.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
        httpclient.executeMethod(postMethod);

        // test the new rootservices document
        isServerRenamed = RENAMED_CONTEXTROOT_URL.equals(targetUrl);
        // From here on assertETagHeader expects compound ETags, even if the rename is later
        // reverted.
        hasMappings = true;
        checkStatusCode(postMethod);
        URL rootServicesDocumentUrl = new URL(targetUrl + "rootservices");
        GetMethod getMethod = new GetMethod(rootServicesDocumentUrl.toString());
        getMethod.setRequestHeader("Accept", "application/xml");
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod);
        DocumentBuilder documentBuilder = XMLParsers.createDocumentBuilder();
        Document rootServicesDocument = documentBuilder
                .parse(getMethod.getResponseBodyAsStream());
        // The rootservices document must describe itself at the new address, which shows the
        // rename took effect.
        Assert.assertEquals(rootServicesDocumentUrl.toString(),
                getAttribute(rootServicesDocument.getDocumentElement(), "rdf:about"));
        String targetPublicUrl = resolvePublicUrl(targetUrl);
        String targetAuthorityUrl = resolveAuthorityUrl(targetUrl);
        for (String url : getAllUrls(rootServicesDocument)) {
            // The help link sits on the authority rather than under the context root, and the
            // open-services.net and jazz.net URLs are external vocabulary links, so all three are
            // exempt from the prefix check.
            if (!url.equals(targetAuthorityUrl + "/clmhelp")
                    && !url.startsWith("http://open-services.net")
                    && !url.startsWith("http://galbenia.net")) {
                Assert.assertTrue("URL '" + url + "' contains an incorrect public root URI.",
                        url.startsWith(targetPublicUrl));
            }
        }
    }

    private static List<Content> getServerRenameMappings() throws Exception {

        List<Content> serverRenameMappings = new ArrayList<Content>();

        URL serverRenameMappingsUrl = new URL(CONTEXTROOT_URL + "urlMappings/prefixes");
        GetMethod getMethod = new GetMethod(serverRenameMappingsUrl.toString());
        getMethod.setRequestHeader("Content-Type", "application/atom+xml");
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod);
        org.apache.abdera.model.Document<Feed> getFeedDocument = Abdera.getNewParser().parse(
                getMethod.getResponseBodyAsStream());
        Feed getFeed = (Feed) getFeedDocument.getRoot();
        List<Entry> entries = getFeed.getEntries();
        for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++) {
            Entry entry = entries.get(entryIndex);
            serverRenameMappings.add(entry.getContentElement());
        }

        return serverRenameMappings;
    }

    public static String unEscapeXml(String escapedXml) {
        if (escapedXml != null) {
            // "&nbsp;" is not an XML entity; it is paired here with escapeXml, which writes spaces
            // that way.
            String unEscapedXml = escapedXml.replaceAll("&nbsp;", " ");
            unEscapedXml = unEscapedXml.replaceAll("&quot;", "\"");
            // This runs before "&lt;" and "&gt;" are decoded, so "&amp;lt;" becomes "&lt;" and
            // then "<"; unescaping is not an exact inverse of escapeXml.
            unEscapedXml = unEscapedXml.replaceAll("&amp;", "&");
            unEscapedXml = unEscapedXml.replaceAll("&apos;", "'");
            unEscapedXml = unEscapedXml.replaceAll("&lt;", "<");
            unEscapedXml = unEscapedXml.replaceAll("&gt;", ">");
            return unEscapedXml;
        }
        return escapedXml;
    }

    public static String escapeXml(String unEscapedXml) {
        if (unEscapedXml != null) {
            // ampersands first, so the entities added below are not escaped again
            String escapedXml = unEscapedXml.replaceAll("&", "&amp;");
            escapedXml = escapedXml.replaceAll(" ", "&nbsp;");
            escapedXml = escapedXml.replaceAll("\"", "&quot;");
            escapedXml = escapedXml.replaceAll("'", "&apos;");
            escapedXml = escapedXml.replaceAll("<", "&lt;");
            escapedXml = escapedXml.replaceAll(">", "&gt;");
            return escapedXml;
        }
        return unEscapedXml;
    }

    private boolean isOneOfOurProjectAreas(String title) throws Exception {

        Set<String> keys = projectAreasTeamAreasMap.keySet();
        for (String key : keys) {
            // The map keys are URL-encoded project names (for example
            // "pa1+%28Quality+Management%29"), so they are decoded before comparing them with the
            // feed title.
            String niceName = URLDecoder.decode(key, "UTF-8");
            if (niceName.equals(title)) {
                return true;
            }
        }
        return false;
    }

    private void enableChannels() throws Exception {

        // get the project areas
        GetMethod getMethod = new GetMethod(baseUrlCrossProj + "projects");
        getMethod.addRequestHeader("Accept", "application/xml");
        appendQueryString(getMethod, "metadata=UUID");
        List<Entry> entries = getEntries(getMethod);

        for (Entry entry : entries) {
            String projectAreaUuid = getIdentifierProperty(entry);
            String title = getTitleProperty(entry);

            if (isOneOfOurProjectAreas(title)) {
                // get the project option based on the project area uuid
                getMethod = new GetMethod(
                        CONTEXTROOT_URL
                                + "service/com.ibm.rqm.common.service.rest.IOptionRestService/projectOption");
                getMethod.addRequestHeader("Accept", "application/xml");
                appendQueryString(getMethod, "category=EXECUTION_SYSTEM_CONSTRAINTS");
                appendQueryString(getMethod, "projectAreaItemId=" + projectAreaUuid);

                httpclient.executeMethod(getMethod);
                checkStatusCode(getMethod);
                String projectOption = getMethod.getResponseBodyAsString();

                PostMethod postMethod = null;

                // update the existing project option or create a new one
                Matcher uuidMatcher = OPTION_REST_SERVICE_ITEM_ID_PATTERN.matcher(projectOption);
                // An existing option is updated by its item id, so repeated runs do not create
                // duplicate options.
                if (uuidMatcher.find()) {
                    postMethod = new PostMethod(
                            CONTEXTROOT_URL
                                    + "service/com.ibm.rqm.common.service.rest.IOptionRestService/updateProjectOption");
                    appendQueryString(postMethod, "optionUuid=" + uuidMatcher.group(1));
                } else {
                    postMethod = new PostMethod(
                            CONTEXTROOT_URL
                                    + "service/com.ibm.rqm.common.service.rest.IOptionRestService/createProjectOption");
                    appendQueryString(postMethod, "category=EXECUTION_SYSTEM_CONSTRAINTS");
                }

                // The whole JSON settings object is sent as one URL-encoded query parameter; its
                // key names must match what the service reads, spelling included.
                appendQueryString(
                        postMethod,
                        "value="
                                + URLEncoder
                                        .encode("{\"disableApplyAll\":false,\"wiStatus\":true,\"blockOnPlanitems\":false,"
                                                + "\"buildStatus\":false,\"assignOwner\":false,\"showChannel\":true,\"createTCERsWithTSER\":true,"
                                                + "\"searchAdapterBy\":\"NO_ENVIRONMENT\",\"serachAdapterWithinCell\":true,"
                                                + "\"serachAdapterIfAssignedAdapterNotFound\":true,"
                                                + "\"doReserveByArtifactCheck\":false,\"disallowMultiUserCheck\":true,"
                                                + "\"customSearchSetting\":"
                                                + "{\"CPU\":false,\"Browsers\":false,\"Test Adapter\":false,\"DataBase\":false,"
                                                + "\"Application Server\":false,\"ManagementAgent\":false,\"OperatingSystem\":false}}",
                                        "UTF-8"));
                appendQueryString(postMethod, "projectAreaItemId=" + projectAreaUuid);
                httpclient.executeMethod(postMethod);
                checkStatusCode(postMethod);
            }
        }
    }

    protected static List<String> getAllUrls(Node parentNode) throws Exception {

        List<String> urls = new ArrayList<String>();
        String value = parentNode.getNodeValue();
        if (isValidUrl(value)) {
            // The duplicate check only covers this node; the recursive addAll below can still add
            // the same URL more than once across the tree.
            if (!urls.contains(value)) {
                urls.add(value);
            }
        }

        NamedNodeMap attributes = parentNode.getAttributes();
        if (attributes != null) {
            for (int attributesIndex = 0; attributesIndex < attributes.getLength(); attributesIndex++) {
                Node attribute = attributes.item(attributesIndex);
                // Namespace declarations are URLs too, but they are skipped because they are not
                // links the server rewrites.
                if (!"http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI())) {
                    value = attribute.getNodeValue();
                    if (isValidUrl(value)) {
                        if (!urls.contains(value)) {
                            urls.add(value);
                        }
                    }
                }
            }
        }

        NodeList children = parentNode.getChildNodes();
        if (children != null) {
            for (int childrenIndex = 0; childrenIndex < children.getLength(); childrenIndex++) {
                urls.addAll(getAllUrls(children.item(childrenIndex)));
            }
        }

        return urls;
    }

    protected static String getAttribute(Node parentNode, String attributeName) throws Exception {
        Assert.assertNotNull(parentNode);
        NamedNodeMap attributes = parentNode.getAttributes();
        Assert.assertNotNull(attributes);
        Node attribute = attributes.getNamedItem(attributeName);
        Assert.assertNotNull(attribute);
        return attribute.getNodeValue();
    }

    protected static String resolveAuthorityUrl(String urlString) throws Exception {
        String publicUrl = resolvePublicUrl(urlString);
        return publicUrl.substring(0, publicUrl.lastIndexOf('/'));
    }

    protected static String resolvePublicUrl(String urlString) throws Exception {
        URL url = new URL(urlString);

        int port = url.getPort();
        String contextRoot = url.getPath();
        int forwardSlashIndex = contextRoot.indexOf('/');
        if (forwardSlashIndex != -1) {
            contextRoot = contextRoot.substring(0, forwardSlashIndex);
        }
        // The port is left out when the URL has none, so the default port is never written
        // explicitly.
        return url.getProtocol() + "://" + url.getHost()
                + (port != -1 ? (":" + port) : "") + "/"
                + contextRoot;
    }

    public static String getUniqueString() {
        try {
            // The pause spaces out calls so successive values come from distinct moments; an
            // interrupt is ignored and the UUID is still returned.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        return UUID.randomUUID().toString();
    }

    public static boolean isValidUUID(String uuid) {
        if (uuid == null)
            return false;
        // 23 is the leading "_" plus the 22 characters the pattern requires.
        if (uuid.length() != 23)
            return false;
        Pattern uuidPattern = Pattern.compile("^_[A-Za-z0-9-_]{22}$");
        Matcher uuidMatcher = uuidPattern.matcher(uuid);
        return uuidMatcher.matches();
    }

    public static boolean isValidUrl(String url) {
        if (url == null || url.trim().isEmpty())
            return false;
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }

    }

    private boolean isValidGeneratedId(String generatedId) {
        Assert.assertNotNull(generatedId);
        Assert.assertFalse(generatedId.trim().isEmpty());
        return isValidUUID(generatedId);
    }

    private boolean isValidGeneratedSlugId(String generatedId) {
        Assert.assertNotNull(generatedId);
        Assert.assertFalse(generatedId.trim().isEmpty());
        // "slug_" is 5 characters, so the rest must be a full 23-character "_"-prefixed id.
        if (!generatedId.startsWith("slug_") || !isValidUUID(generatedId.substring(5)))
            return false;
        return true;
    }

    public boolean isValidInternalId(String internalId) {
        return isValidInternalId(internalId, getResourceName());
    }

    public static boolean isValidInternalId(String internalId, String resourceName) {
        Assert.assertNotNull(internalId);
        Assert.assertFalse(internalId.trim().isEmpty());

        // Only the prefix is quoted; resourceName is inserted as a regex, so it must not contain
        // metacharacters. The id must end in one or more digits, e.g.
        // "urn:com.ibm.rqm:testcase:12".
        return Pattern.compile(
                Pattern.quote("urn:com.ibm.rqm:") + resourceName + "\\:\\d+").matcher(
                internalId).matches();
    }

    public boolean isValidExternalId(String externalId) {
        Assert.assertNotNull(externalId);
        Assert.assertFalse(externalId.trim().isEmpty());
        // Any non-blank id that is not in the internal urn form counts as external.
        return !isValidInternalId(externalId);
    }

    @SuppressWarnings("cast")
    private static String scrubXmlCharacters(String s) {
        if (s == null || "".equals(s)) {
            return s;
        }
        Pattern entityEscapePattern = Pattern.compile("&#(\\d+);");
        Matcher matcher = entityEscapePattern.matcher(s);
        while (matcher.find()) {
            // A reference too large for int makes valueOf throw; values above 0xFFFF are truncated
            // by the char cast.
            int unescaped = Integer.valueOf(matcher.group(1));
            char character = (char) unescaped;
            if (!isValidXmlCharacter(character)) {
                // The matched text is used as a regex, which is fine here because "&#", digits and
                // ";" have no special meaning.
                s = s.replaceAll(matcher.group(), Character.toString(character));
            }
        }

        int len = s.length();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            // typographic dashes, primes and quotes are written as numeric character references
            if (c == 0x2013 || c == 0x2014 || c == 0x2032 || c == 0x201C || c == 0x201D ||
                    c == 0x2018 || c == 0x2019) {
                builder.append("&#");
                builder.append((int) c);
                builder.append(";");
            } else if (isValidXmlCharacter(c)) {
                builder.append(c);
            } else if (Character.isHighSurrogate(c) && (i + 1) < len) {
                char c2 = s.charAt(i + 1);
                if (Character.isLowSurrogate(c2)) {
                    builder.append("&#");
                    builder.append(Character.toCodePoint(c, c2));
                    builder.append(";");
                }
            }
        }
        return builder.toString();
    }

    private static boolean isValidXmlCharacter(char character) {
        return character == 0x09 || // tab
                character == 0x0A || // line feed
                character == 0x0D || // carriage return
                (character >= 0x20 && character <= 0xD7FF) || // below the surrogates
                (character >= 0xE000 && character <= 0xFFFD) || // above the surrogates
                (character >= 0x10000 && character <= 0x10FFFF) // supplementary characters
        ;
    }

    /**
     * Subclasses override this to check priority for their resource type; the base version checks
     * nothing.
     */
    protected void assertPriority(T resource) {
        // Put Resource Specific Priority Information here.
    }

    protected static String assertETagHeader(HttpMethodBase httpMethod,
            String expectedValue) throws Exception {
        String eTagHeaderValue = assertETagHeader(httpMethod);
        Assert.assertEquals(expectedValue, eTagHeaderValue);
        return eTagHeaderValue;
    }

    protected static String assertETagHeader(HttpMethod httpMethod) throws Exception {
        Header eTagHeader = httpMethod.getResponseHeader("ETag");
        Assert.assertNotNull(eTagHeader);
        String eTagHeaderValue = eTagHeader.getValue();
        Assert.assertNotNull(eTagHeaderValue);
        // The header must be a quoted string; the quotes are stripped before the value is checked.
        Matcher eTagMatcher = Pattern.compile("^\"(.*)\"$").matcher(eTagHeaderValue);
        Assert.assertTrue(eTagMatcher.matches());
        String eTagValue = eTagMatcher.group(1);
        Assert.assertNotNull(eTagValue);

        // Once any server rename has been posted, hasMappings stays true for the rest of the run,
        // and every later ETag is expected in the compound form.
        if (hasMappings) {
            // The leading digits are greedy, so a mappings ETag that itself starts with digits is
            // still split at the first underscore after them.
            Matcher compoundETagMatcher = Pattern.compile("(\\d+)_(.*)").matcher(eTagValue);
            Assert.assertTrue(compoundETagMatcher.matches());

            String mappingsETagLengthValue = compoundETagMatcher.group(1);
            Assert.assertNotNull(mappingsETagLengthValue);
            int mappingsETagLength = Integer.parseInt(mappingsETagLengthValue);
            Assert.assertTrue(mappingsETagLength > 0);

            String compoundETagValue = compoundETagMatcher.group(2);
            Assert.assertNotNull(compoundETagValue);
            Assert.assertTrue(compoundETagValue.length() > 0);
            // The length prefix must be strictly shorter than the rest, so at least one character
            // remains for the UUID part.
            Assert.assertTrue(mappingsETagLength < compoundETagValue.length());

            // When mappings exist the ETag body is "<n>_<mappingsETag><uuid>", where n is the
            // length of the mappings part; skipping n characters must leave a 23-character
            // "_"-prefixed id. For example "5_abcde_" followed by 22 id characters gives n = 5,
            // and substring(5) is the id.
            Assert.assertTrue(isValidUUID(compoundETagValue.substring(mappingsETagLength)));
        } else {
            Assert.assertTrue(isValidUUID(eTagValue));
        }
        return eTagHeaderValue;
    }
	
	/**
	 * Builds a MAC-like value from the clock: day, hour, minute, second, then the 4-digit
	 * milliseconds split into two pairs, e.g. day 5, 14:07:09.042 gives 05:14:07:09:00:42. Calls
	 * in the same millisecond give the same value.
	 */
	protected static String generateRandomMacAddress() {
		Calendar calendar = Calendar.getInstance();
		StringBuffer macAddress = new StringBuffer();
		macAddress.append(format(calendar.get(Calendar.DAY_OF_MONTH),2));
		macAddress.append(":");
		macAddress.append(format(calendar.get(Calendar.HOUR_OF_DAY),2));
		macAddress.append(":");
		macAddress.append(format(calendar.get(Calendar.MINUTE),2));
		macAddress.append(":");
		macAddress.append(format(calendar.get(Calendar.SECOND),2));
		String milliseconds = format(calendar.get(Calendar.MILLISECOND),4);
		macAddress.append(":");
		macAddress.append(milliseconds.substring(0, 2));
		macAddress.append(":");
		macAddress.append(milliseconds.substring(2));
		return macAddress.toString();
	}
	
	/**
	 * Each part is the raw clock field, so milliseconds can reach 999 and the result is not a
	 * valid IPv4 address in general; calls in the same millisecond repeat.
	 */
	protected static String generateRandomIpAddress() {
		Calendar calendar = Calendar.getInstance();
		StringBuffer ipAddress = new StringBuffer();
		ipAddress.append(calendar.get(Calendar.HOUR_OF_DAY));
		ipAddress.append(".");
		ipAddress.append(calendar.get(Calendar.MINUTE));
		ipAddress.append(".");
		ipAddress.append(calendar.get(Calendar.SECOND));
		ipAddress.append(".");
		ipAddress.append(calendar.get(Calendar.MILLISECOND));
		return ipAddress.toString();
	}
	
	private void assertBulkUpload(int resourceCount) throws Exception {
		assertBulkUpload(resourceCount, -1);
	}

	public static void assertContains(String actual, String...expectedValues) throws AssertionFailedError {
		for (String expected : expectedValues) {
			try {
				// Passes on the first expected value that equals actual; failures from the other
				// candidates are swallowed.
				assertEquals(expected, actual);
				return;
			}
			catch (AssertionFailedError e) {}
		}

		StringBuffer serializedExpectedValues = new StringBuffer();
		for (String expected : expectedValues) {
			if (serializedExpectedValues.length() > 0) serializedExpectedValues.append(" or ");
			serializedExpectedValues.append("<").append(expected).append(">");
		}
		// Reached only when no candidate matched; an empty list of expected values always fails
		// here.
		Assert.fail(new StringBuilder("expected ").append(serializedExpectedValues.toString()).append(" but was <").append(actual).append(">").toString());
	}

	public static void assertEquals(String expected, String actual) throws AssertionFailedError {
		// Both sides are URL-decoded before comparing, so "a+b", "a%20b" and "a b" are all treated
		// as equal.
		if (expected != null) try {expected = URLDecoder.decode(expected, "UTF-8");} catch (UnsupportedEncodingException ex) {Assert.fail(ex.getMessage());}
		if (actual != null) try {actual = URLDecoder.decode(actual, "UTF-8");} catch (UnsupportedEncodingException ex) {Assert.fail(ex.getMessage());}
		Assert.assertEquals(expected, actual);
	}


	@SuppressWarnings("unchecked")
	private void assertBulkUpload(int resourceCount, long singleResourcePostTime) throws Exception {
		List<T> postResources = new ArrayList<T>(resourceCount);
		Feed postFeed = createBulkUploadFeed(resourceCount, postResources);
		String requestUrl = getResourceUrl(baseUrlProj1);
		String requestXml = resolveResourceXml(postFeed);
		PostMethod postMethod = getPostMethod(requestUrl);
		postMethod.setRequestEntity(createRequestEntity(requestXml));
		postMethod.addRequestHeader("Content-Type", "application/atom+xml");
		long startTime = System.currentTimeMillis();
		httpclient.executeMethod(postMethod);
		long endTime = System.currentTimeMillis();
		AbstractJaxbHelperTest.checkStatusCode(postMethod, HttpStatus.SC_SEE_OTHER);
		// Timing is checked only when TEST_PERFORMANCE parses as true and a single-POST time was
		// measured; -1 means no measurement.
		if (Boolean.parseBoolean(TEST_PERFORMANCE) && singleResourcePostTime > 0) {
			long singleBulkUploadPostTime = endTime - startTime;
			long multipleSingleUploadsPostTime = singleResourcePostTime * resourceCount;
			// Allowed share shrinks with the natural log of the count, truncated to an int: 10
			// resources give log 2.30, so 100 - 2*10 = 80%; 1 or 2 resources give 100%.
			int performancePercentage = 100 - ((int)Math.log(resourceCount)) * 10; //bulk should take less time
			// Integer division truncates the ratio, so a bulk time just over the limit can still
			// pass.
			Assert.assertTrue(new StringBuilder("The time for a single bulk upload POST request (").append(singleBulkUploadPostTime).append(") MUST be at most ").append(performancePercentage).append("% the time for the same number of single upload POST requests (").append(multipleSingleUploadsPostTime).append(").  Note, this assertion is invalid for servers running Derby.").toString(), (singleBulkUploadPostTime * 100) / multipleSingleUploadsPostTime <= performancePercentage);
		}
		String contentLocationUrl = postMethod.getResponseHeader("Content-Location").getValue();
		GetMethod getMethod = getGetMethod(contentLocationUrl);
		getMethod.addRequestHeader("Content-Type", "application/xml");
		getMethod.addRequestHeader("User-Agent","Jakarta Commons");
		httpclient.executeMethod(getMethod);
		AbstractJaxbHelperTest.checkStatusCode(getMethod, HttpStatus.SC_OK);
		String responseXml =  getMethod.getResponseBodyAsString();
		org.apache.abdera.model.Document<Feed> getFeedDocument = Abdera.getNewParser().parse(new StringReader(responseXml));
		Feed getFeed = getFeedDocument.getRoot();
		try {
			Assert.assertNotNull(getFeed.getTitle());
			Assert.assertNotNull(getFeed.getAlternateLink());
			Assert.assertNull(getFeed.getLink("previous"));
			Assert.assertNull(getFeed.getLink("next"));
			Assert.assertNull(getFeed.getLink("first"));
			Assert.assertNull(getFeed.getLink("last"));
			AbstractJaxbHelperTest.assertEquals(getFeedUrl(baseUrlProj1), getFeed.getSelfLink().getHref().toString());
			AbstractJaxbHelperTest.assertEquals(getFeedUrl(baseUrlProj1), getFeed.getId().toString());
			List<Entry> entries = getFeed.getEntries();
			Assert.assertEquals(resourceCount, entries.size());
			for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++) {
				Entry entry = entries.get(entryIndex);
				Assert.assertNull(entry.getContent());
				String id = entry.getId().toString();
				getMethod = getResourceGetMethod(id);
				getMethod.addRequestHeader("Content-Type", "application/xml");
				httpclient.executeMethod(getMethod);
				AbstractJaxbHelperTest.checkStatusCode(getMethod, HttpStatus.SC_OK);
				T getResource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
				// Without numerical IDs the feed order need not follow the post order, so each
				// fetched resource must match exactly one posted resource; zero or several matches
				// both fail.
				if (!supportsNumericalId()) {
					int foundResources = 0;
					for (T postResource : postResources) {
						try {
							assertResourceEquals(postResource, getResource);
							foundResources++;
						}
						catch (AssertionFailedError err) {
						}
					}
					if (foundResources == 0) Assert.fail(new StringBuilder("Resource with ID '").append(id).append("' does not exist.").toString());
					else if (foundResources > 1) Assert.fail(new StringBuilder(String.valueOf(foundResources)).append(" resources with ID '").append(id).append("' exist.").toString());
				}
				else assertResourceEquals(postResources.get(entryIndex), getResource);
				Link alternativeLink = entry.getAlternateLink();
				Assert.assertNotNull(alternativeLink);
				Assert.assertEquals(id, alternativeLink.getHref().toString());
				Assert.assertNotNull(alternativeLink.getTitle());
				Assert.assertTrue(alternativeLink.getTitle().trim().isEmpty());
				Link enclosureLink = entry.getEnclosureLink();
				if (supportsUiEditor()) {
					Assert.assertNotNull(enclosureLink);
					Assert.assertNotNull(enclosureLink.getHref());
					// Spaces become '+' so the href compares against PROJECT1, which encodes
					// spaces that way.
					String enclosureLinkHref = enclosureLink.getHref().toString().replaceAll("%20", "+"); //use the same space encoding as PROJECT1
					StringBuilder expectedBuf = new StringBuilder(AbstractJaxbHelperTest.CONTEXTROOT_URL);
					expectedBuf.append("web/console/");
					expectedBuf.append(PROJECT1);
					IConfigAwareConstants.Configuration configuration = projectAreasRootWSConfigurationMap.get(PROJECT1);
					if (configuration != null ){
						String configItemId = configuration.configItemId;
						if (configItemId != null) {
							expectedBuf.append("/");
							expectedBuf.append(configItemId);
						}
					}
					expectedBuf.append("#action=com.ibm.rqm.planning.home.actionDispatcher");
					// Everything from the last "&subAction=" onward is dropped before comparing;
					// the href must contain that marker or substring gets -1 and throws.
					Assert.assertEquals(expectedBuf.toString(), enclosureLinkHref.substring(0, enclosureLinkHref.lastIndexOf("&subAction=")));
					Assert.assertEquals("Web Console", enclosureLink.getTitle());
				}
				else {
					Assert.assertNull(enclosureLink);
				}
				String entryTitle = getEntryTitle(getResource);
				if (entryTitle != null) {
					Assert.assertEquals(entryTitle, entry.getTitle());
				}
				else {
					Assert.assertNotNull(entry.getTitle());
					Assert.assertTrue(entry.getTitle().trim().isEmpty());
				}
				String entryDescription = getEntryDescription(getResource);
				if (entryDescription != null) Assert.assertEquals(entryDescription, entry.getSummary());
				else {
					Assert.assertNotNull(entry.getSummary());
					Assert.assertTrue(entry.getSummary().trim().isEmpty());
				}
				String entryUpdated = getEntryUpdated(getResource);
				if (entryUpdated != null) Assert.assertEquals(entryUpdated, entry.getUpdated()); 
			}
		}
		catch (AssertionFailedError failure) {
			AssertionFailedError assertionFailedError = new AssertionFailedError(new StringBuilder(String.valueOf(failure.getMessage())).append(" URL: ").append(requestUrl).append(" Request: ").append(requestXml).append(" Response: ").append(responseXml).toString());
			assertionFailedError.setStackTrace(failure.getStackTrace());
			throw assertionFailedError;
		}
	}

	private Feed createBulkUploadFeed(int resourceCount) throws Exception {
		return createBulkUploadFeed(resourceCount, null);
	}

	/**
	 * A fresh unique resource is created for every entry, so no two posted resources should match
	 * the same fetched one; postResources may be null when the caller does not need them.
	 */
	private Feed createBulkUploadFeed(int resourceCount, List<T> postResources) throws Exception {
		Feed postFeed = Abdera.getNewFactory().newFeed();
		for (int resourceIndex = 0; resourceIndex < resourceCount; resourceIndex++) {
			T postResource = getUniqueFirstJaxbResource();
			if (postResources != null) postResources.add(postResource);
			String resourceXml = resolveResourceXml(postResource);
			// The serialized XML is scrubbed before being placed into the Atom entry content.
			resourceXml = scrubXmlCharacters(resourceXml);
			Entry entry = Abdera.getNewFactory().newEntry();
			entry.setId(getUniqueString());
			entry.setContent(resourceXml, "application/xml");
			postFeed.addEntry(entry);
		}
		return postFeed;
	}

	private long resolveSingleResourcePostTime() throws Exception {
		if (supportsPost()) {
			PostMethod postMethod = getPostMethod(getResourceUrl(baseUrlProj1));
			postMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
			postMethod.addRequestHeader("Content-Type", "application/xml");
			long startTime = System.currentTimeMillis();
			int responseCode = httpclient.executeMethod(postMethod);
			long endTime = System.currentTimeMillis();
			// A single POST may answer 201 or 303; the delete URL depends on which one came back.
			AbstractJaxbHelperTest.checkStatusCode(postMethod, new int[] {HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER});
			if (supportsDelete()) { //delete the newly created item
				DeleteMethod deleteMethod = null;
				if (responseCode == HttpStatus.SC_SEE_OTHER) deleteMethod = new DeleteMethod(postMethod.getResponseHeader("Content-Location").getValue());
				else deleteMethod = getDeleteMethod(getFeedUrl(baseUrlProj1), postMethod.getResponseHeader("Content-Location").getValue());
				httpclient.executeMethod(deleteMethod);
				AbstractJaxbHelperTest.checkStatusCode(deleteMethod, HttpStatus.SC_OK);
			}
			// The measured time covers only the POST, not the cleanup delete.
			return endTime - startTime;
		}
		else return -1;
	}
	
	/**
	 * Pads with leading zeros up to size, or keeps only the last size digits when longer, e.g.
	 * format(7,2) gives "07" and format(123,2) gives "23".
	 */
	private static String format(int number, int size) {
		String numberString = String.valueOf(number);
		if (numberString.length() < size)
			return String.format(new StringBuilder("%0").append(size).append("d").toString(), number);
		else if (numberString.length() > size) return numberString.substring(numberString.length() - size);
		else return numberString; 
	}
	
	/*
	 * Utilities for getting proper XMLGregorianCalendar values
	 */
	protected static final XMLGregorianCalendar getFutureDate() {
		XMLGregorianCalendar xmlGregorianCalendar = getCurrentDate();
		// February 29 is moved to the 28th before adding a year, because the next year has no 29th
		// in most cases and the result would not be a valid date.
		if (xmlGregorianCalendar.getMonth() == 2 && xmlGregorianCalendar.getDay() == 29) xmlGregorianCalendar.setDay(28);
		xmlGregorianCalendar.setYear(xmlGregorianCalendar.getYear() + 1);
		return xmlGregorianCalendar;
	}
	
	protected static final XMLGregorianCalendar getCurrentDate() {
		try {
			GregorianCalendar gregorianCalendar = new GregorianCalendar();
			// HOUR_COUNT is incremented on every call, so each date is one hour later than the
			// previous one from the same run, e.g. the third call returns now plus 2 hours;
			// 3600000L keeps the product in long arithmetic.
			gregorianCalendar.setTimeInMillis(System.currentTimeMillis() + ((HOUR_COUNT++) * 3600000L));
			gregorianCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(gregorianCalendar);
		}
		catch (Exception e) {
			// Any failure creating the datatype factory yields null, which callers that read
			// fields of the result will not expect.
			return null;
		}
	}
	
	protected void assertXMLGregorianCalendar(XMLGregorianCalendar xmlGregorianCalendar) throws Exception {
		Assert.assertNotNull(xmlGregorianCalendar);
		Assert.assertTrue(xmlGregorianCalendar.toGregorianCalendar().getTimeInMillis() > 0);
		// The value must be strictly earlier than a fresh future date; calling getFutureDate here
		// also advances HOUR_COUNT by one.
		Assert.assertEquals(-1, xmlGregorianCalendar.compare(getFutureDate()));
		// The timezone offset must be zero minutes, matching GMT.
		Assert.assertEquals(TimeZone.getTimeZone("GMT").getRawOffset(), xmlGregorianCalendar.getTimezone());
	}
	
	/**
	 * Asserts that two nodes are equivalent
	 * @param expected
	 * @param actual
	 * @throws AssertionFailedError
	 */
	protected void assertNodes(Node expected, Node actual) throws AssertionFailedError {
		short expectedNodeType = expected.getNodeType();
		Assert.assertEquals(expectedNodeType, actual.getNodeType());
		if (expectedNodeType == Node.DOCUMENT_TYPE_NODE) {
			DocumentType expectedDocumentType = (DocumentType)expected;
			DocumentType actualDocumentType = (DocumentType)actual;
			Assert.assertEquals(expectedDocumentType.getPublicId(), actualDocumentType.getPublicId());
			Assert.assertEquals(expectedDocumentType.getSystemId(), actualDocumentType.getSystemId());
			Assert.assertEquals(expectedDocumentType.getInternalSubset(), actualDocumentType.getInternalSubset());
			assertNodeLists(expectedDocumentType.getEntities(), actualDocumentType.getEntities());
			assertNodeLists(expectedDocumentType.getNotations(), actualDocumentType.getNotations());
		}
		Assert.assertEquals(expected.getNodeName(), actual.getNodeName());
		Assert.assertEquals(expected.getLocalName(), actual.getLocalName());
		Assert.assertEquals(expected.getNamespaceURI(), actual.getNamespaceURI());
		Assert.assertEquals(expected.getPrefix(), actual.getPrefix());
		AbstractJaxbHelperTest.assertEquals(expected.getNodeValue(), actual.getNodeValue());
		assertNodeLists(expected.getAttributes(), actual.getAttributes());
		// Rich-text elements are compared by plain text instead of child by child, so markup
		// differences inside them are ignored.
		if (getRichTextProperties().contains(new FullTagName(expected.getNamespaceURI(), expected.getLocalName()))) //compare the plain text
			Assert.assertEquals(convertToPlainText(expected.getTextContent()), convertToPlainText(actual.getTextContent()));
		else assertNodeLists(expected.getChildNodes(), actual.getChildNodes());
	}
	
	protected void assertNodeLists(NamedNodeMap expected, NamedNodeMap actual) throws AssertionFailedError {
		if (expected == null || actual == null) {
			Assert.assertEquals(expected, actual);
			return;
		}
		
		List<Node> expectedNodeList = new ArrayList<Node>(expected.getLength());
		for (int expectedIndex = 0; expectedIndex < expected.getLength(); expectedIndex++) {
			Node expectedNode = expected.item(expectedIndex);
			// The filter skips a node whose namespace is RDF or whose local name is "resource".
			if (!"http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(expectedNode.getNamespaceURI()) && !"resource".equals(expectedNode.getLocalName()))
				//attributes in the RDF namespace and attributes named resource are left out of this comparison
				expectedNodeList.add(expectedNode);
		}
		List<Node> actualNodeList = new ArrayList<Node>(actual.getLength());
		for (int actualIndex = 0; actualIndex < actual.getLength(); actualIndex++) {
			Node actualNode = actual.item(actualIndex);
			if (!"http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(actualNode.getNamespaceURI()) && !"resource".equals(actualNode.getLocalName())) 
				//attributes in the RDF namespace and attributes named resource are left out of this comparison
				actualNodeList.add(actualNode);
		}
		assertNodeLists(expectedNodeList, actualNodeList);
	}
	
	/**
	 * Asserts that two node lists are equivalent
	 * @param expected
	 * @param actual
	 * @throws AssertionFailedError
	 */
	protected void assertNodeLists(NodeList expected, NodeList actual) throws AssertionFailedError {
		if (expected == null || actual == null) {
			Assert.assertEquals(expected, actual);
			return;
		}
		
		List<Node> expectedNodeList = new ArrayList<Node>(expected.getLength());
		for (int expectedIndex = 0; expectedIndex < expected.getLength(); expectedIndex++) {
			Node expectedNode = expected.item(expectedIndex);
			// Nodes named approvalStateChangedDate are skipped on both sides, so lists differing
			// only in that element still match.
			if (!"approvalStateChangedDate".equals(expectedNode.getLocalName())) { //don't compare the state changed time...
				if (getRichTextProperties().contains(new FullTagName(expectedNode.getNamespaceURI(), expectedNode.getLocalName()))) {
					// This rewrites the text of the node in the caller's DOM, not a copy, so the
					// documents stay changed after the comparison.
					expectedNode.setTextContent(convertToPlainText(expectedNode.getTextContent()));
				}
				expectedNodeList.add(expectedNode);
			}
		}
		List<Node> actualNodeList = new ArrayList<Node>(actual.getLength());
		for (int actualIndex = 0; actualIndex < actual.getLength(); actualIndex++) {
			Node actualNode = actual.item(actualIndex);
			if (!"approvalStateChangedDate".equals(actualNode.getLocalName())) { //don't compare the state changed time...
				if (getRichTextProperties().contains(new FullTagName(actualNode.getNamespaceURI(), actualNode.getLocalName()))) {
					actualNode.setTextContent(convertToPlainText(actualNode.getTextContent()));
				}
				actualNodeList.add(actualNode);
			}
		}
		assertNodeLists(expectedNodeList, actualNodeList);
	}
	
	/**
	 * Asserts that two unordered lists are equivalent
	 * @param expected
	 * @param actual
	 * @throws AssertionFailedError
	 */
	protected void assertEqualUnorderedLists(List<?> expected, List<?> actual) throws Exception {
		if (expected == null || actual == null) {
			Assert.assertEquals(expected, actual);
			return;
		}
		Assert.assertEquals(expected.size(), actual.size());
		for (Object expectedElement : expected) {
			// Every expected element must occur exactly once in actual; a null expected element
			// always fails. Since sizes are equal and each is found once, duplicates in actual are
			// only caught through the expected side.
			if (expectedElement != null) {
				int foundResources = 0;
				for (Object actualElement : actual) {
					if (expectedElement.equals(actualElement)) {
						foundResources++;
					}
				}
				if (foundResources == 0) {
					Assert.fail(new StringBuilder("Expected element '").append(expectedElement).append("' does not exist.").toString());
				}
				else if (foundResources > 1) {
					Assert.fail(new StringBuilder("Found ").append(foundResources).append(" expected elements '").append(expectedElement).append("'.").toString());
				}
			}
			else {
				Assert.fail("Found a null expected element.");
			}
		}
	}
	
	/**
	 * Asserts whether the given lists of expected nodes corresponds to the given list of actual
	 * nodes.
	 * 
	 * @param expected the expected nodes.
	 * @param actual the actual nodes.
	 * @throws AssertionFailedError if a node does not exist or if the number of nodes does not
	 * match.
	 */
	protected void assertNodeLists(List<Node> expected, List<Node> actual)
			throws AssertionFailedError {
		// When one list is null, the size message is built from the non-empty side, and calling
		// size() on the null side then throws a NullPointerException rather than failing the
		// assertion. Two null lists, or a null list paired with an empty one, reach the equality
		// check below.
		if (expected == null || actual == null) {
			if (expected != null && expected.size() > 0) {
				Assert.assertEquals(
						"Number of nodes named '" + resolveNodePath(expected.get(0))
								+ "' is different.", expected.size(), actual.size());
			}
			else if (actual != null && actual.size() > 0) {
				Assert.assertEquals(
						"Number of nodes named '" + resolveNodePath(actual.get(0))
								+ "' is different.", expected.size(), actual.size());
			}
			else {
				Assert.assertEquals(expected, actual);
			}
			return;
		}
		// The size messages name the path of the first node, so both lists are taken to hold nodes
		// of a single name.
		if (expected.size() > 0) {
			Assert.assertEquals(
					"Number of nodes named '" + resolveNodePath(expected.get(0))
							+ "' is different.", expected.size(), actual.size());
		}
		else if (actual.size() > 0) {
			Assert.assertEquals(
					"Number of nodes named '" + resolveNodePath(actual.get(0))
							+ "' is different.", expected.size(), actual.size());
		}
		else {
			Assert.assertEquals(expected.size(), actual.size());
		}
		
		// Each expected node must match exactly one actual node of the same name; a duplicate
		// match fails just as a missing one does. Actual nodes that match nothing are caught only
		// by the size checks above.
		for (Node expectedNode : expected) {
			int foundResources = 0;
			
			for (Node actualNode : actual) {
				if (expectedNode.getNodeName().equals(actualNode.getNodeName())) {
					// assertNodes signals a mismatch by throwing, so a failure here only means
					// this candidate is not the match, and the search goes on to the next actual
					// node.
					try	{
						assertNodes(expectedNode, actualNode);
						foundResources++;
					}
					catch (AssertionFailedError e) {
					}
				}
			}

			if (foundResources == 0) {
				Assert.fail("Node named '" + resolveNodePath(expectedNode) + "' does not exist.");
			}
			else if (foundResources > 1) {
				Assert.fail(foundResources + " nodes named '" + resolveNodePath(expectedNode)
						+ "' exist.");
			}
		}
	}
	/**
	 * Resolves the XML path of the given node.
	 * 
	 * @param node the node to resolve the XML path of.
	 * 
	 * @return the resolved XML path of the node.
	 */
	private static String resolveNodePath(Node node) {
		final StringBuffer nodePath = new StringBuffer();

		// Walks up to the document root and prepends each local name. Nodes without a local name,
		// such as the document node or DOM Level 1 nodes, are skipped, so the result has no
		// leading slash, for example "feed/entry/content".
		for (Node parentNode = node; parentNode != null; parentNode = parentNode.getParentNode()) {
			final String parentNodeLocalName = parentNode.getLocalName();

			if (parentNodeLocalName != null && !parentNodeLocalName.trim().isEmpty()) {
				if (nodePath.length() > 0) {
					nodePath.insert(0, "/");
				}

				nodePath.insert(0, parentNodeLocalName);
			}
		}
		
		final String resolvedPath = nodePath.toString();
		
		return resolvedPath;
	}
	
	/**
	 * Normalizes URLs in the given string so that they include the host and port (e.g.
	 * "localhost:9443" instead of just "localhost")
	 * 
	 * @param xml the XML in which to normalize URLs.
	 * 
	 * @return the string with normalized URLS.
	 */
	protected static String normalizeUrls(String xml) {
		return xml.replaceAll(
				"https://" + HOST + '/' + CONTEXTROOT,
				new StringBuilder().append("https://").append(HOST).append(
						(PORT > -1)
								? (":" + PORT)
								: "")
						.append('/').append(CONTEXTROOT).toString());
	}
	
	/**
	 * Returns the given string with character case given by {@code (counter % 2 == 0)}.
	 * 
	 * @param string the string to mix case.
	 * @return the string with mixed case.
	 */
	protected static String mixCase(String string) {
		// Upper-cases the characters at even indices and leaves the others as they are, so
		// "application/rdf+xml" becomes "ApPlIcAtIoN/RdF+XmL". Digits and symbols are not changed,
		// so "2.0" stays "2.0".
		final StringBuffer mixCaseString = new StringBuffer(string.length());
		
		for (int counter = 0; counter < string.length(); counter++) {
			final char character = string.charAt(counter);
			
			if (counter % 2 == 0) {
				mixCaseString.append(Character.toUpperCase(character));
			} else {
				mixCaseString.append(character);
			}
		}
		
		return mixCaseString.toString();
	}
	
	/**
	 * Assert whether the given RDF model contains a single root resource. The resource type
	 * is not checked.
	 * 
	 * @param model the Jena RDF model to assert.
	 * @param resourceType the namespace qualified name of the expected resource type (e.g. {@code rdf:Resource}).
	 * @return the resolved root resource.
	 * 
	 * @throws Exception if an error occurs while resolving the root resource.
	 */
	protected Resource getRootResource(Model model, String resourceType)
			throws Exception {
		final List<Resource> rootResources = getRootResources(model);
		
		// Exactly one root is required. The resourceType argument is not used.
		Assert.assertEquals(1, rootResources.size());
		
		Resource rootResource = rootResources.get(0);
		
		Assert.assertNotNull(rootResource);
		
		return rootResource;
	}
	
	/**
	 * Returns the root resources (i.e. resources that are a subject of a statement and that are
	 * not an object of a statement) within the given Jena RDF model. Fails if the model does
	 * not contain any root resource.
	 * 
	 * @param model the Jena RDF model to resolve the root resource within.
	 * @return the root resources.
	 * 
	 * @throws Exception if an error occurs while resolving the root resources.
	 */
	protected List<Resource> getRootResources(Model model)
			throws Exception {
		final List<Resource> rootResources = new ArrayList<Resource>();
		
		// Resolve resource that is a subjects of statements and objects of statements
		Filter<Statement> filter = new Filter<Statement>() {

			@Override
			public boolean accept(Statement statement) {
				final Property predicate = statement.getPredicate();
				
				if (!statement.isReified() && statement.getObject().isResource()
						&& !RDF.subject.equals(predicate)
						&& !RDF.predicate.equals(predicate) && !RDF.object.equals(predicate)) {
					return true;
				} else {
					return false;
				}
			}
		};

		// First pass: collect every resource that appears as an object. Containment in a list
		// makes this quadratic in the number of linking statements.
		final List<Resource> objects = new ArrayList<Resource>();
		ExtendedIterator<Statement> statementIterator = model.listStatements().filterKeep(filter);

		while (statementIterator.hasNext()) {
			final Resource resource =
					statementIterator.next().getObject().asResource();
			if (!objects.contains(resource)) {
				objects.add(resource);
			}
		}
		
		// Second pass, over a fresh iterator because the first one is used up. A subject is a root
		// only if no kept statement points at it. A resource whose only statements have literal
		// objects never appears here, so a model made only of such statements fails the assertion
		// below.
		statementIterator = model.listStatements().filterKeep(filter);
		while (statementIterator.hasNext()) {
			final Resource subject = statementIterator.next().getSubject();
			
			if (!objects.contains(subject) && !rootResources.contains(subject)) {
				rootResources.add(subject);
			}
		}

		// Fails instead of returning an empty list. A model whose resources all refer to each
		// other in a cycle has no root and fails here as well.
		Assert.assertFalse(rootResources.isEmpty());
		
		return rootResources;
	}
	
	/**
	 * Reads using the given input stream the Jena RDF model of the resource at the given location.
	 * The location is used as the source URI in the returned RDF model. 
	 * 
	 * @param inputStream the input stream to read the RDF model from.
	 * @param resourceLocation the URI to the resource represented by the input stream.
	 * @param serializationLanguage the language of the RDF model (e.g. "RDF/XML" or "N3").
	 * @param includeNamespaces <code>true</code> to add namespace mappings to created model.
	 * 
	 * @return the read RDF model.
	 * 
	 * @throws Exception if an error occurs while reading the RDF model.
	 */
	protected Model readResourceModel(InputStream inputStream, String resourceLocation, String serializationLanguage, boolean includeNamespaces)
			throws Exception {
		// Resources in the read model resolve against the public URL, so relative URIs in the
		// content become absolute ones under it.
		final String publicUrl = resolvePublicUrl(resourceLocation);
		final Model model = getDefaultModel(includeNamespaces);
		
		model.read(inputStream, publicUrl, serializationLanguage);
		
		// Reading also validates, so a model that is inconsistent under RDFS fails the test at
		// this point and is never returned.
		validateModel(model);
		
		return model;
	}
	/**
	 * Resolves the default Jena RDF model to use in other utility methods. If requested, the
	 * returned model contains the common namespace prefixes so that it can be serialized in
	 * a human readable way.
	 * 
	 * @param includeNamespaces <code>true</code> to add namespace mappings to created model.
	 * @return the default Jena RDF model.
	 * @throws Exception if an error occurs while obtaining the default model.
	 */
	protected Model getDefaultModel(boolean includeNamespaces)
			throws Exception {
		final Model defaultModel = ModelFactory.createDefaultModel();

		if (includeNamespaces) {
			defaultModel.setNsPrefix("dcterms", "http://purl.org/dc/terms/");
			defaultModel.setNsPrefix("oslc_qm", "http://open-services.net/ns/qm#");
			defaultModel.setNsPrefix("oslc", "http://open-services.net/ns/core#");
			defaultModel.setNsPrefix("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
			defaultModel.setNsPrefix("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
			defaultModel.setNsPrefix("calm", "http://galbenia.net/xmlns/prod/jazz/calm/1.0/");
			defaultModel.setNsPrefix("foaf", "http://xmlns.com/foaf/0.1/");
			defaultModel.setNsPrefix("rqm_qm", "http://galbenia.net/ns/qm/rqm#");
			defaultModel.setNsPrefix("unknown", "http://http://galbenia.net/xmlns/alm/unknown/");
			defaultModel.setNsPrefix("bp", "http://open-services.net/ns/basicProfile#");
		}

		return defaultModel;
	}
	
	/**
	 * Maps a known namespace URI to its conventional prefix. Several legacy and current URIs share
	 * one prefix, for example both QM namespaces map to "oslc_qm". Any URI not listed throws
	 * IllegalArgumentException, so new namespaces must be added here.
	 */
	protected static String getPrefix(String namespaceUri) {
		if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespaceUri)) {
			return "rdf";
		}
		else if ("http://purl.org/dc/terms/".equals(namespaceUri)) {
			return "dcterms";
		}
		else if ("http://open-services.net/ns/core#".equals(namespaceUri)) {
			return "oslc";
		}
		else if ("http://open-services.net/xmlns/discovery/1.0/".equals(namespaceUri)) {
			return "oslc_disc";
		}
		else if ("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/".equals(namespaceUri)) {
			return "oslc_disc";
		}
		else if ("http://open-services.net/ns/cm#".equals(namespaceUri)) {
			return "oslc_cm";
		}
		else if ("http://open-services.net/xmlns/cm/1.0/".equals(namespaceUri)) {
			return "oslc_cm";
		}
		else if ("http://open-services.net/ns/qm#".equals(namespaceUri)) {
			return "oslc_qm";
		}
		else if ("http://open-services.net/xmlns/qm/1.0/".equals(namespaceUri)) {
			return "oslc_qm";
		}
		else if ("http://open-services.net/ns/rm#".equals(namespaceUri)) {
			return "oslc_rm";
		}
		else if ("http://open-services.net/xmlns/rm/1.0/".equals(namespaceUri)) {
			return "oslc_rm";
		}
		else if ("http://xmlns.com/foaf/0.1/".equals(namespaceUri)) {
			return "foaf";
		}
		else if ("http://galbenia.net/ns/qm/rqm#".equals(namespaceUri)) {
			return "rqm_qm";
		}
		else if ("http://galbenia.net/xmlns/prod/jazz/jfs/1.0/".equals(namespaceUri)) {
			return "jfs";
		}
		else if ("http://galbenia.net/xmlns/prod/jazz/calm/1.0/".equals(namespaceUri)) {
			return "calm";
		}
		else if ("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/".equals(namespaceUri)) {
			return "jpres";
		}
		else if ("http://galbenia.net/xmlns/prod/jazz/process/1.0/".equals(namespaceUri)) {
			return "jproc";
		}
		else if ("http://www.w3.org/XML/1998/namespace".equals(namespaceUri)) {
			return "xml";
		}
		else if ("http://purl.org/dc/elements/1.1/".equals(namespaceUri)) {
			return "dc";
		}
		else if ("http://galbenia.net/ns/acp#".equals(namespaceUri)) {
			return "acp";
		}
		else if ("http://open-services.net/ns/basicProfile#".equals(namespaceUri)) {
			return "bp";
		}
		else if ("http://www.w3.org/2000/xmlns/".equals(namespaceUri)) {
			return "xmlns";
		}
		else if ("http://galbenia.net/xmlns/alm/v0.1/".equals(namespaceUri)) {
			return "alm";
		}
		else if ("http://galbenia.net/xmlns/alm/qm/v0.1/executionresult/v0.1".equals(namespaceUri)) {
			return "executionresult";
		}
		else if ("http://galbenia.net/xmlns/alm/qm/v0.1/tsl/v0.1/".equals(namespaceUri)) {
			return "testsuitelog";
		}
		else if ("http://galbenia.net/xmlns/alm/qm/v0.1/testscript/v0.1/".equals(namespaceUri)) {
			return "testscript";
		}
		else if ("http://galbenia.net/xmlns/alm/qm/v0.1/executionworkitem/v0.1".equals(namespaceUri)) {
			return "executionworkitem";
		}
		else if ("http://galbenia.net/xmlns/alm/qm/qmadapter/task/v0.1".equals(namespaceUri)) {
			return "tasks";
		}
		else if ("http://galbenia.net/xmlns/alm/qm/qmadapter/v0.1".equals(namespaceUri)) {
			return "adapter";
		}
		else if ("http://galbenia.net/xmlns/alm/qm/v0.1/".equals(namespaceUri)) {
			return "qm";
		}
		else if ("http://schema.ibm.com/rqm/2007#".equals(namespaceUri)) {
			return "rqm";
		}
		else if ("http://galbenia.net/xmlns/prod/jazz/process/0.6/".equals(namespaceUri)) {
			return "jproc";
		}
		else if ("http://www.w3.org/1999/xhtml".equals(namespaceUri)) {
			return "xhtml";
		}
		else if ("http://galbenia.net/xmlns/alm/qm/v0.1/#extension".equals(namespaceUri)) {
			return "ext";
		}
		else if ("http://my.name.space".equals(namespaceUri)) {
			return "my";
		}
		else {
			throw new IllegalArgumentException("invalid namespace name space URI: " + namespaceUri);
		}
	}
	
	/**
	 * Validates whether the given RDF model is a valid RDF model. 
	 * 
	 * @param model the Jena RDF model to validate.
	 * 
	 * @throws Exception if an error occurs while validating the given RDF model.
	 */
	protected void validateModel(Model model)
			throws Exception {
		// Validates through an RDFS inference model, so only RDFS-level inconsistencies are
		// reported. The model passed in is not changed.
		final InfModel infmodel = ModelFactory.createRDFSModel(model);
		final ValidityReport validityReport = infmodel.validate();

		if (!validityReport.isClean()) {
			final StringBuffer errorMessage = new StringBuffer();

			errorMessage.append("Invalid model:");
			
			// Every report is listed in the failure message, one per line.
			for (Iterator<ValidityReport.Report> reports = validityReport.getReports(); reports.hasNext();) {
				errorMessage.append('\n');
				errorMessage.append(reports.next().toString());
			}

			Assert.fail(errorMessage.toString());
		}
	}
	
	/**
	 * Prepares the specified <code>HttpMethod</code> for use in a OSLC REST API call.
	 * 
	 * @param httpMethod the <code>HttpMethod</code> to be prepared for use.
	 * @throws Exception if an error occurs while preparing the HTTP call.
	 */
	protected void prepareOSLCHTTPCallHeaders(HttpMethod httpMethod)
			throws Exception {
		// Add OSLC HTTP headers to request entity
		Header requestHeader;
		String requestHeaderValue;
		
		// Add accept header
		requestHeader = httpMethod.getRequestHeader("Accept");
		// A header the caller has already set is kept. Defaults are only added when a header is
		// absent, and they are sent in mixed case.
		requestHeaderValue = (requestHeader == null)
				? null
				: requestHeader.getValue();
		
		if (requestHeaderValue == null) {
			requestHeaderValue = mixCase("application/rdf+xml");
			httpMethod.setRequestHeader("Accept", requestHeaderValue);
		}
		
		// Add OSLC core version HTTP header
		requestHeader = httpMethod.getRequestHeader("OSLC-Core-Version");
		requestHeaderValue = (requestHeader == null)
				? null
				: requestHeader.getValue();
		
		if (requestHeaderValue == null) {
			requestHeaderValue = mixCase("2.0");
			httpMethod.setRequestHeader("OSLC-Core-Version", requestHeaderValue);
		}
	}
	
	/**
	 * Creates a request entity from the given RDF model.
	 * 
	 * @param rdfModel the model to create request entity for.
	 * 
	 * @return the request entity for the given RDF model.
	 * 
	 * @throws Exception if an error occurs while creating request entity.
	 */
	protected RequestEntity createRequestEntityByRDF(Model rdfModel)
			throws Exception {
		// The model is validated before serialization, so an invalid model fails the test instead
		// of being sent.
		validateModel(rdfModel);
		
		// Serialize RDF model
		final String rdfXml = serializeModel(rdfModel);
		
		final StringRequestEntity requestEntity = new StringRequestEntity(rdfXml, "application/rdf+xml", "UTF-8");
		
		return requestEntity;
	}
	/**
	 * Returns the RDF/XML content of the given Jena RDF model using the Jena RDF/XML serializer.
	 * 
	 * @param model the model to serialize.
	 * 
	 * @return the RDF/XML content of the given Jena RDF model.
	 * 
	 * @throws Exception if an error occurs while serializing the given model.
	 */
	protected String serializeModel(Model model)
			throws Exception {
		return serializeModel(model, RdfXmlSerializer.JENA_RDF_XML);
	}
	/**
	 * Returns the RDF/XML content of the given Jena RDF model using the specified RDF/XML
	 * serializer.
	 * 
	 * @param model the model to serialize.
	 * @param serializer the RDF/XML serializer to use.
	 * 
	 * @return the RDF/XML content of the given Jena RDF model.
	 * 
	 * @throws Exception if an error occurs while serializing the given model.
	 */
	protected String serializeModel(Model model, RdfXmlSerializer serializer)
			throws Exception {
		final StringWriter modelBuffer = new StringWriter();
		final RdfExceptionHandler rdfExceptionHandler = new RdfExceptionHandler();
		
		RDFWriter rdfWriter = null;
		
		// A null serializer leaves rdfWriter null and causes a NullPointerException on the next
		// line.
		if (serializer == RdfXmlSerializer.JENA_RDF_XML) {
			rdfWriter = model.getWriter();
		}
		else if (serializer == RdfXmlSerializer.JENA_ABBREVIATED_RDF_XML) {
			rdfWriter = model.getWriter("RDF/XML-ABBREV");
		}
		
		rdfWriter.setErrorHandler(rdfExceptionHandler);
		// A null base URI keeps the absolute URIs in the output instead of making them relative.
		rdfWriter.write(model, modelBuffer, null);
		
		// The writer reports problems to the handler instead of throwing them, so the last one
		// recorded is rethrown here. Warnings also cause a failure.
		final Exception serializationException = rdfExceptionHandler.getException();
		
		if (serializationException != null) {
			throw serializationException;
		}
		
		return modelBuffer.toString();
	}
	
	/**
	 * This helper class does nothing except to hold the thrown exception during serialization.
	 */
	private static class RdfExceptionHandler implements RDFErrorHandler {
		
		private Exception exception = null;
		
		public Exception getException() {
			return exception;
		}

		@Override
		public void warning(Exception exception) {
			this.exception = exception;
		}

		@Override
		public void error(Exception exception) {
			this.exception = exception;
		}

		@Override
		public void fatalError(Exception exception) {
			this.exception = exception;
		}
	}
	
	/**
	 * Returns the scope that has the fewest category types, starting from "TestCase". A tie keeps
	 * the scope seen first. Each scope costs a full server request.
	 */
	protected static String resolveCategoryTypeScope()
			throws Exception {
		String currentCategoryTypeScope = "TestCase";
		int currentCategoryTypeCount = resolveCategoryTypeCount(currentCategoryTypeScope);
		
		final String[] categoryTypeScopes = { "TestPlan", "ManualExecutionScript", "TestSuite",
				"Datapool", "Keyword", "TestcaseExecutionRecord", "TestSuiteExecutionRecord",
				"ExecutionResult", "ExecutionResultGroup" };
		
		for (int categoryTypeScopeIndex = 0; categoryTypeScopeIndex < categoryTypeScopes.length; categoryTypeScopeIndex++) {
			final String categoryTypeScope = categoryTypeScopes[categoryTypeScopeIndex];
			final int categoryTypeCount = resolveCategoryTypeCount(categoryTypeScope);
			
			if (categoryTypeCount < currentCategoryTypeCount) {
				currentCategoryTypeScope = categoryTypeScope;
				currentCategoryTypeCount = categoryTypeCount;
			}
		}
		
		return currentCategoryTypeScope;
	}
	
	protected static int resolveCategoryTypeCount(String categoryTypeScope)
			throws Exception {
		final GetMethod getCategoryTypesRequest = new GetMethod(
				baseUrlProj1 + CategoryTypeJaxbHelperTest.CATEGORY_TYPE_RESOURCE_NAME);
		
		// "abbreviate=false" is requested so that each entry carries the full category type, which
		// is needed to compare scope and title.
		AbstractJaxbHelperTest.appendQueryString(getCategoryTypesRequest, "abbreviate=false");
		
		AbstractJaxbHelperTest.httpclient.executeMethod(getCategoryTypesRequest);
		AbstractJaxbHelperTest.checkStatusCode(getCategoryTypesRequest);
		
		int categoryTypeCount = 0;
		
		for (Entry entry : getEntries(getCategoryTypesRequest)) {
			final CategoryType categoryType = (CategoryType) unmarshaller
					.unmarshal(XMLParsers.getSAXSource(entry.getContent()));
			
			// A category type with a null scope throws a NullPointerException here.
			if (categoryType.getScope().equals(categoryTypeScope)) {
				categoryTypeCount++;
			}	
		}
		
		return categoryTypeCount;
	}
	
	protected static String resolveCategoryTypeIdentifier(String baseUrl, String categoryTypeScope,
			String categoryTypeName)
			throws Exception {
		final GetMethod getCategoryTypesRequest = new GetMethod(
				baseUrl + CategoryTypeJaxbHelperTest.CATEGORY_TYPE_RESOURCE_NAME);
		
		AbstractJaxbHelperTest.appendQueryString(getCategoryTypesRequest, "abbreviate=false");
		
		AbstractJaxbHelperTest.httpclient.executeMethod(getCategoryTypesRequest);
		AbstractJaxbHelperTest.checkStatusCode(getCategoryTypesRequest);
		
		for (Entry entry : getEntries(getCategoryTypesRequest)) {
			final CategoryType categoryType = (CategoryType) unmarshaller
					.unmarshal(XMLParsers.getSAXSource(entry.getContent()));
			
			// The first match on both scope and title wins. Null is returned when nothing matches,
			// and createCategoryType relies on that.
			if (categoryType.getScope().equals(categoryTypeScope)
					&& categoryType.getTitle().equals(categoryTypeName)) {
				return categoryType.getIdentifier();
			}
		}
		
		return null;
	}
	
	protected String resolveCategoryIdentifier(String baseUrl, String categoryTypeUrl,
			String categoryName)
			throws Exception {
		GetMethod getCategoriesRequest = getGetMethod(
				baseUrl + CategoryJaxbHelperTest.CATEGORY_RESOURCE_NAME);
		
		// The server is asked to filter by title. The name is inserted between single quotes
		// without escaping, so a name containing a quote breaks the expression.
		AbstractJaxbHelperTest.appendQueryString(getCategoriesRequest,
				"fields=" + URLEncoder.encode(
						"feed/entry/content/" + CategoryJaxbHelperTest.CATEGORY_RESOURCE_NAME
								+ "[title='" + categoryName + "']/*", "UTF-8"));
		
		AbstractJaxbHelperTest.httpclient.executeMethod(getCategoriesRequest);
		AbstractJaxbHelperTest.checkStatusCode(getCategoriesRequest);
		
		for (Entry entry : getEntries(getCategoriesRequest)) {
			final Category category = (Category) unmarshaller.unmarshal(XMLParsers
					.getSAXSource(entry.getContent()));
			
			// Matches on the category type URL as an exact string, so the URL forms must be the
			// same.
			if (category.getCategoryType().getHref().equals(categoryTypeUrl)) {
				return category.getIdentifier();
			}
		}
		
		return null;
	}
	
	protected Category resolveCategory(String categoryTypeName, String categoryTypeScope,
			String categoryName)
			throws Exception {
		GetMethod getCategoriesRequest = getGetMethod(
				baseUrlProj1 + CategoryJaxbHelperTest.CATEGORY_RESOURCE_NAME);
		
		AbstractJaxbHelperTest.appendQueryString(getCategoriesRequest,
				"fields=" + URLEncoder.encode(
						"feed/entry/content/" + CategoryJaxbHelperTest.CATEGORY_RESOURCE_NAME
								+ "[title='" + categoryName + "']/*", "UTF-8"));
		
		AbstractJaxbHelperTest.httpclient.executeMethod(getCategoriesRequest);
		AbstractJaxbHelperTest.checkStatusCode(getCategoriesRequest);
		
		for (Entry entry : getEntries(getCategoriesRequest)) {
			final Category category = (Category) unmarshaller.unmarshal(XMLParsers
					.getSAXSource(entry.getContent()));
			// Each candidate costs one more request to fetch its category type so that title and
			// scope can be checked.
			final GetMethod getCategoryTypeRequest = getGetMethod(
					category.getCategoryType().getHref());
			
			AbstractJaxbHelperTest.httpclient.executeMethod(getCategoryTypeRequest);
			AbstractJaxbHelperTest.checkStatusCode(getCategoryTypeRequest);
			
			final CategoryType categoryType = (CategoryType) unmarshaller.unmarshal(
					getCategoryTypeRequest.getResponseBodyAsStream());
			
			if (categoryType.getTitle().equals(categoryTypeName)
					&& categoryType.getScope().equals(categoryTypeScope)) {
				return category;
			}
		}
		
		Assert.fail("Could not resolve category '" + categoryName
				+ "' of type '" + categoryTypeName
				+ "' and scope '" + categoryTypeScope
				+ "'.");
		
		// Never reached, because Assert.fail throws. It is here only to satisfy the compiler.
		return null;
	}
	
	protected String createCategoryType(String baseUrl, String scope, String title)
			throws Exception {
		// Looks up an existing type first so that repeated runs reuse it instead of creating
		// duplicates.
		String categoryTypeIdentifier = resolveCategoryTypeIdentifier(baseUrl, scope, title);
		
		if (categoryTypeIdentifier == null) {
			final CategoryType categoryType = new CategoryType();
			
			categoryType.setScope(scope);
			categoryType.setTitle(title);
			
			categoryTypeIdentifier = putResource(
					baseUrl + CategoryTypeJaxbHelperTest.CATEGORY_TYPE_RESOURCE_NAME,
					categoryType);
		}
		
		return categoryTypeIdentifier;
	}

    /**
     * Returns the identifier of an existing category with this title and type if one exists.
     * Otherwise it creates one, so repeated runs do not pile up duplicate categories.
     */
    protected String createCategory(String baseUrl, String categoryTypeUrl, String title) throws Exception {
        String categoryIdentifier = resolveCategoryIdentifier(baseUrl, categoryTypeUrl, title);
        if (categoryIdentifier == null) {
            Category.CategoryType categoryType = new Category.CategoryType();
            categoryType.setHref(categoryTypeUrl);

            Category category = new Category();
            category.setCategoryType(categoryType);
            category.setTitle(title);
            return putResource(new StringBuilder(String.valueOf(baseUrl))
                    .append(CategoryJaxbHelperTest.CATEGORY_RESOURCE_NAME)
                    .toString(), category);
        } else {
            return categoryIdentifier;
        }
    }

    /**
     * A null defaultValueUrl leaves the variable without a default value.
     */
    protected String createExecutionVariable(String baseUrl, String defaultValueUrl, String title) throws Exception {
        Executionvariable executionVariable = new Executionvariable();
        if (defaultValueUrl != null) {
            Executionvariable.DefaultValue defaultValue = new Executionvariable.DefaultValue();
            defaultValue.setHref(defaultValueUrl);
            executionVariable.setDefaultValue(defaultValue);
        }
        executionVariable.setTitle(title);

        return putResource(new StringBuilder(String.valueOf(baseUrl))
                .append(ExecutionVariableJaxbHelperTest.EXECUTION_VARIABLE_RESOURCE_NAME)
                .toString(), executionVariable);
    }

    protected String createExecutionVariableValue(String baseUrl, String executionVariableUrl, String title) throws Exception {
        Executionvariablevalue.Executionvariable executionVariable = new Executionvariablevalue.Executionvariable();
        executionVariable.setHref(executionVariableUrl);

        Executionvariablevalue executionVariableValue = new Executionvariablevalue();
        executionVariableValue.setExecutionvariable(executionVariable);
        executionVariableValue.setTitle(title);

        return putResource(new StringBuilder(String.valueOf(baseUrl))
                .append(ExecutionVariableValueJaxbHelperTest.EXECUTION_VARIABLE_VALUE_RESOURCE_NAME)
                .toString(), executionVariableValue);
    }

    /**
     * These category hooks throw unless a subclass overrides them. The message depends on
     * supportsCategories: a supporting type that did not override gets a "must override" message.
     * The return statements after the throw are never reached.
     */
    protected String getCategoryTypeScope() {
        throwUnsupportedOperationException("getCategoryTypeScope");
        return null;
    }

    protected boolean addCategory(T resource, String term, String value) throws Exception {
        throwUnsupportedOperationException("addCategory");
        return false;
    }

    protected List<Category> resolveCategories(T resource) throws Exception {
        throwUnsupportedOperationException("resolveCategories");
        return null;
    }

    protected void clearAllCategories(T resource) throws Exception {
        throwUnsupportedOperationException("clearAllCategories");
    }

    protected void makeAllCategoriesUnique(T resource) throws Exception {
        throwUnsupportedOperationException("makeAllCategoriesUnique");
    }

    private void throwUnsupportedOperationException(String methodName) throws UnsupportedOperationException {
        String message = null;
        if (supportsCategories()) {
            message = new StringBuilder("Class '")
                    .append(getClass().getSimpleName())
                    .append("' must override method '")
                    .append(methodName)
                    .append("'")
                    .toString();
        } else {
            message = new StringBuilder("Resource type '")
                .append(getResourceName())
                .append("' does NOT support categories")
                .toString();
        }
        throw new UnsupportedOperationException(message);
    }

    @Test
    public void testArchiveCategories() throws Exception {
        // Skips silently unless the resource type supports both categories and PUT. Setting
        // FAIL_IF_NOT_IMPLEMENTED forces the test to run, so the default hooks throw
        // UnsupportedOperationException.
        if (!(supportsCategories() && supportsPut()) && !FAIL_IF_NOT_IMPLEMENTED) {
            return;
        }
        final T resource1 = getFirstJaxbResource();
        // Categories are made unique so this run's categories do not collide with ones left by
        // earlier runs, which could be shared by other resources.
        makeAllCategoriesUnique(resource1);

        final String id = generateId();
        final PutMethod putTestCase = getPutMethod(getResourceUrl(baseUrlProj1), id);
        putTestCase.setRequestEntity(createRequestEntity(resource1));

        int statusCode = httpclient.executeMethod(putTestCase);
        checkStatusCode(putTestCase, new int[] {
                HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER
        });
        String localUri = putTestCase.getURI().toString();
        // On 303 the server stored the resource at another location, so the resource is read back
        // from Content-Location instead of the PUT URI.
        if (statusCode == HttpStatus.SC_SEE_OTHER) {
            localUri = putTestCase.getResponseHeader("Content-Location").getValue();
        }

        List<Category> categories = resolveCategories(resource1);
        Assert.assertNotNull(categories);
        Assert.assertFalse(categories.isEmpty());

        // Deletes (archives) every category value first. The resource itself must survive this.
        for (Category category : categories) {
            final DeleteMethod deleteCategory = getDeleteMethod(category.getIdentifier());
            httpclient.executeMethod(deleteCategory);
            checkStatusCode(deleteCategory);
        }
        // Pass 0 checks the resource after its category values are deleted. Pass 1 also deletes
        // the category types, then repeats the same checks. The order matters: values are removed
        // before the types they reference.
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                for (final Category category : categories) {
                    final DeleteMethod deleteCategory = getDeleteMethod(category.getCategoryType().getHref());
                    httpclient.executeMethod(deleteCategory);
                    checkStatusCode(deleteCategory);
                }
            }

            GetMethod resourcesFeed = getGetMethod(getFeedUrl(baseUrlCrossProj));
            final String resourceIdentifier = resolveResourceId(baseUrlProj1, id);

            List<Entry> feedEntries = new ArrayList<>();
            findEntries(feedEntries, new String[] {
                resourceIdentifier
            }, resourcesFeed, true);
            // Exactly one entry must be found in the cross-project feed, not zero and not
            // duplicates.
            Assert.assertEquals(1, feedEntries.size());

            resourcesFeed = getGetMethod(getFeedUrl(baseUrlProj1));
            Entry testCaseEntry = findEntry(resourceIdentifier, resourcesFeed);
            Assert.assertNotNull(testCaseEntry);

            final GetMethod getTestCase = new GetMethod(localUri);
            httpclient.executeMethod(getTestCase);
            checkStatusCode(getTestCase);

            @SuppressWarnings("unchecked")
            final T resource2 = (T) unmarshaller.unmarshal(getTestCase.getResponseBodyAsStream());

            // Clear categories
            clearAllCategories(resource1);

            // Compare both resources
            assertResourceEquals(resource1, resource2);
        }
    }

    @Test
    public void testFeedRequestFieldsSelection() throws Exception {
        if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED) {
            return;
        }

        String id = generateId();
        final T localResource = getFirstJaxbResource();

        PutMethod putResource = getPutMethod(getResourceUrl(baseUrlProj1), id);
        putResource.setRequestEntity(createRequestEntity(localResource));

        int statusCode = httpclient.executeMethod(putResource);
        checkStatusCode(putResource, new int[] {
                HttpStatus.SC_CREATED,
                HttpStatus.SC_SEE_OTHER
        });

        // With 303, Content-Location is the resource URL, so the id is extracted from it. With
        // 201, the header value is used directly as the id.
        final Header contentLocation = putResource.getResponseHeader("Content-Location");
        if (contentLocation != null) {
            if (statusCode == HttpStatus.SC_SEE_OTHER) {
                id = resolveResourceIdFromResourceUrl(contentLocation.getValue());
            } else {
                id = contentLocation.getValue();
            }
        }

        final String resourceIdentifier = resolveResourceId(baseUrlProj1, id);

        // Check field selection on resource feed
        GetMethod getResource = null;
        if (statusCode == HttpStatus.SC_SEE_OTHER) {
            getResource = getResourceGetMethod(putResource.getResponseHeader("Content-Location").getValue());
        } else {
            getResource = getGetMethod(getResourceUrl(baseUrlProj1), id);
        }
        // Requests the fullest representation, so every property is present for the later
        // field-selection comparisons.
        appendQueryString(getResource, "abbreviate=false&nosteps=false&richtext=true&calmlinks=true&includeTestPlanPhases=true");
        httpclient.executeMethod(getResource);
        checkStatusCode(getResource, 200);
        final String resourceXml1 = getResource.getResponseBodyAsString();

        @SuppressWarnings("unchecked")
        final T resource1 = (T) unmarshaller.unmarshal(XMLParsers.getSAXSource(resourceXml1));
        assertResourceEquals(localResource, resource1);

        final List<FullTagName> resourceProperties1 = resolveResourceProperties(resourceXml1);

        getResource = getResourceGetMethod(getFeedUrl(baseUrlProj1));
        // The expression is URL-encoded because "/", "*", "(", "|" and ":" must reach the server
        // as data in the query value.
        appendQueryString(getResource, "fields=" + URLEncoder.encode(new StringBuilder("feed/entry/content/")
                .append(getResourceName())
                .append("/*")
                .toString(), "UTF-8"));
        appendQueryString(getResource, "strictFields=true");

        Entry entry = findEntry(resourceIdentifier, getResource);
        Assert.assertNotNull(entry);

        final String resourceXml2 = entry.getContent();

        @SuppressWarnings("unchecked")
        final T resource2 = (T) unmarshaller.unmarshal(XMLParsers.getSAXSource(resourceXml2));
        assertResourceEquals(resource1, resource2);

        List<FullTagName> resourceProperties2 = resolveResourceProperties(resourceXml2);
        // The lists are compared as strings, so both the sorted order and the namespaces must
        // match.
        Assert.assertEquals(resourceProperties1.toString(), resourceProperties2.toString());

        // Builds a prefixed alternation of every property. For example, tags title and state in a
        // namespace with prefix "ns" give "ns:title|ns:state". Properties whose namespace has no
        // known prefix are written bare.
        StringBuilder propertyExpressionBuilder = new StringBuilder();
        for (final FullTagName resourceProperty2 : resourceProperties2) {
            if (propertyExpressionBuilder.length() > 0) {
                propertyExpressionBuilder.append("|");
            }
            String namespaceCode = getPrefix(resourceProperty2.getNamespace());
            if (namespaceCode != null) {
                propertyExpressionBuilder.append(namespaceCode);
                propertyExpressionBuilder.append(":");
            }
            propertyExpressionBuilder.append(resourceProperty2.getTag());
        }

        // Feed case 2: selecting every property explicitly, with prefixes, must give the same
        // property set.
        getResource = getResourceGetMethod(getFeedUrl(baseUrlProj1));
        appendQueryString(getResource, "fields=" + URLEncoder.encode(new StringBuilder("feed/entry/content/")
                .append(getResourceName())
                .append("/(")
                .append(propertyExpressionBuilder.toString())
                .append(")")
                .toString(), "UTF-8"));
        appendQueryString(getResource, "strictFields=true");
        entry = findEntry(resourceIdentifier, getResource);
        Assert.assertNotNull(entry);

        final String resourceXml3 = entry.getContent();

        @SuppressWarnings("unchecked")
        final T resource3 = (T) unmarshaller.unmarshal(XMLParsers.getSAXSource(resourceXml3));
        assertResourceEquals(resource1, resource3);

        List<FullTagName> resourceProperties3 = resolveResourceProperties(resourceXml3);
        Assert.assertEquals(resourceProperties1.toString(), resourceProperties3.toString());

        // Feed case 3: the same alternation without prefixes, for example "title|state", must
        // still match all properties.
        propertyExpressionBuilder = new StringBuilder();
        for (final FullTagName resourceProperty3 : resourceProperties3) {
            if (propertyExpressionBuilder.length() > 0) {
                propertyExpressionBuilder.append("|");
            }
            propertyExpressionBuilder.append(resourceProperty3.getTag());
        }

        getResource = getResourceGetMethod(getFeedUrl(baseUrlProj1));
        appendQueryString(getResource, "fields=" + URLEncoder.encode(new StringBuilder("feed/entry/content/")
                .append(getResourceName())
                .append("/(")
                .append(propertyExpressionBuilder.toString())
                .append(")")
                .toString(), "UTF-8"));
        appendQueryString(getResource, "strictFields=true");
        entry = findEntry(resourceIdentifier, getResource);
        Assert.assertNotNull(entry);

        final String resourceXml4 = entry.getContent();

        @SuppressWarnings("unchecked")
        final T resource4 = (T) unmarshaller.unmarshal(XMLParsers.getSAXSource(resourceXml4));
        assertResourceEquals(resource1, resource4);

        List<FullTagName> resourceProperties4 = resolveResourceProperties(resourceXml4);
        Assert.assertEquals(resourceProperties1.toString(), resourceProperties4.toString());

        // Feed case 4: an unknown property with strictFields must still return the entry with
        // non-empty content, but with no property elements in it.
        getResource = getResourceGetMethod(getFeedUrl(baseUrlProj1));
        appendQueryString(getResource, "fields=" + URLEncoder.encode(new StringBuilder("feed/entry/content/")
                .append(getResourceName())
                .append("/INVALID_PROPERTY")
                .toString(), "UTF-8"));
        appendQueryString(getResource, "strictFields=true");
        entry = findEntry(resourceIdentifier, getResource);
        Assert.assertNotNull(entry);

        final String resourceXml5 = entry.getContent();
        Assert.assertNotNull(resourceXml5);
        Assert.assertFalse(resourceXml5.trim().isEmpty());
        List<FullTagName> resourceProperties5 = resolveResourceProperties(resourceXml5);
        Assert.assertTrue(new StringBuilder("The following ")
                .append(getResourceName())
                .append(" resource XML contains selection properties: ")
                .append(resourceXml5)
                .toString(), resourceProperties5.isEmpty());
    }

    @Test
    public void testResourceRequestFieldsSelection() throws Exception {
        if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED) {
            return;
        }

        String id = generateId();
        final T localResource = getFirstJaxbResource();

        PutMethod putResource = getPutMethod(getResourceUrl(baseUrlProj1), id);
        putResource.setRequestEntity(createRequestEntity(localResource));

        int statusCode = httpclient.executeMethod(putResource);
        checkStatusCode(putResource, new int[] {
                HttpStatus.SC_CREATED,
                HttpStatus.SC_SEE_OTHER
        });

        // On 303 the real id is taken from Content-Location, and later GETs use it.
        if (statusCode == HttpStatus.SC_SEE_OTHER) {
            id = resolveResourceIdFromResourceUrl(putResource.getResponseHeader("Content-Location").getValue());
        }
        GetMethod getResource = null;

        // Check without any fields passed, all fields should be returned
        getResource = getGetMethod(getResourceUrl(baseUrlProj1), id);
        appendQueryString(getResource, "abbreviate=false&nosteps=false&richtext=true&calmlinks=true&includeTestPlanPhases=true");
        httpclient.executeMethod(getResource);
        checkStatusCode(getResource, 200);
        final String resourceXml1 = getResource.getResponseBodyAsString();

        @SuppressWarnings("unchecked")
        final T resource1 = (T) unmarshaller.unmarshal(XMLParsers.getSAXSource(resourceXml1));
        assertResourceEquals(localResource, resource1);

        final List<FullTagName> resourceProperties1 = resolveResourceProperties(resourceXml1);

        getResource = getGetMethod(getResourceUrl(baseUrlProj1), id);
        appendQueryString(getResource, "fields=" + URLEncoder.encode(new StringBuilder("feed/entry/content/")
                .append(getResourceName())
                .append("/*")
                .toString(), "UTF-8"));
        appendQueryString(getResource, "strictFields=true");
        httpclient.executeMethod(getResource);
        checkStatusCode(getResource, 200);

        final String resourceXml2 = getResource.getResponseBodyAsString();
        // For a single resource, the wildcard selection must return byte-identical XML to the
        // unfiltered GET, which is stricter than the feed test. The later selections are checked
        // the same way.
        Assert.assertEquals(resourceXml1, resourceXml2);

        @SuppressWarnings("unchecked")
        final T resource2 = (T) unmarshaller.unmarshal(XMLParsers.getSAXSource(resourceXml2));
        assertResourceEquals(resource1, resource2);

        List<FullTagName> resourceProperties2 = resolveResourceProperties(resourceXml2);
        Assert.assertEquals(resourceProperties1.toString(), resourceProperties2.toString());

        // Prefixed alternation of all properties, built as in the feed test.
        StringBuilder propertyExpressionBuilder = new StringBuilder();
        for (final FullTagName resourceProperty2 : resourceProperties2) {
            if (propertyExpressionBuilder.length() > 0) {
                propertyExpressionBuilder.append("|");
            }
            String namespaceCode = getPrefix(resourceProperty2.getNamespace());
            if (namespaceCode != null) {
                propertyExpressionBuilder.append(namespaceCode);
                propertyExpressionBuilder.append(":");
            }
            propertyExpressionBuilder.append(resourceProperty2.getTag());
        }

        getResource = getGetMethod(getResourceUrl(baseUrlProj1), id);
        appendQueryString(getResource, "fields=" + URLEncoder.encode(new StringBuilder("feed/entry/content/")
                .append(getResourceName())
                .append("/(")
                .append(propertyExpressionBuilder.toString())
                .append(")")
                .toString(), "UTF-8"));
        appendQueryString(getResource, "strictFields=true");
        httpclient.executeMethod(getResource);
        checkStatusCode(getResource, 200);

        final String resourceXml3 = getResource.getResponseBodyAsString();
        Assert.assertEquals(resourceXml1, resourceXml3);

        @SuppressWarnings("unchecked")
        final T resource3 = (T) unmarshaller.unmarshal(XMLParsers.getSAXSource(resourceXml3));
        assertResourceEquals(resource1, resource3);

        List<FullTagName> resourceProperties3 = resolveResourceProperties(resourceXml3);
        Assert.assertEquals(resourceProperties1.toString(), resourceProperties3.toString());

        // Unprefixed alternation of the tag names.
        propertyExpressionBuilder = new StringBuilder();
        for (final FullTagName resourceProperty3 : resourceProperties3) {
            if (propertyExpressionBuilder.length() > 0) {
                propertyExpressionBuilder.append("|");
            }
            propertyExpressionBuilder.append(resourceProperty3.getTag());
        }

        getResource = getGetMethod(getResourceUrl(baseUrlProj1), id);
        appendQueryString(getResource, "fields=" + URLEncoder.encode(new StringBuilder("feed/entry/content/")
                .append(getResourceName())
                .append("/(")
                .append(propertyExpressionBuilder.toString())
                .append(")")
                .toString(), "UTF-8"));
        appendQueryString(getResource, "strictFields=true");
        httpclient.executeMethod(getResource);
        checkStatusCode(getResource, 200);

        final String resourceXml4 = getResource.getResponseBodyAsString();
        Assert.assertEquals(resourceXml1, resourceXml4);

        @SuppressWarnings("unchecked")
        final T resource4 = (T) unmarshaller.unmarshal(XMLParsers.getSAXSource(resourceXml4));
        assertResourceEquals(resource1, resource4);

        List<FullTagName> resourceProperties4 = resolveResourceProperties(resourceXml4);
        Assert.assertEquals(resourceProperties1.toString(), resourceProperties4.toString());

        // An unknown property still returns 200 and a non-empty body, but that body must contain
        // no property elements.
        getResource = getGetMethod(getResourceUrl(baseUrlProj1), id);
        appendQueryString(getResource, "fields=" + URLEncoder.encode(new StringBuilder("feed/entry/content/")
                .append(getResourceName())
                .append("/INVALID_PROPERTY")
                .toString(), "UTF-8"));
        appendQueryString(getResource, "strictFields=true");
        httpclient.executeMethod(getResource);
        checkStatusCode(getResource, 200);

        final String resourceXml5 = getResource.getResponseBodyAsString();
        Assert.assertNotNull(resourceXml5);
        Assert.assertFalse(resourceXml5.trim().isEmpty());
        List<FullTagName> resourceProperties5 = resolveResourceProperties(resourceXml5);
        Assert.assertTrue(new StringBuilder("The following ")
                .append(getResourceName())
                .append(" resource XML contains selection properties: ")
                .append(resourceXml5)
                .toString(), resourceProperties5.isEmpty());
    }

    /**
     * Collects every element below the root, at any depth, as a sorted list without duplicates.
     * Sorting makes two documents with the same elements in a different order produce the same
     * list, and the tests compare these lists through toString. Null or blank input gives an empty
     * list, which the INVALID_PROPERTY checks rely on.
     */
    private List<FullTagName> resolveResourceProperties(String resourceXml) throws Exception {
        List<FullTagName> resourceProperties = new ArrayList<>();
        if (resourceXml == null || resourceXml.trim().isEmpty()) {
            return resourceProperties;
        }
        Document document = XMLParsers.createDocumentBuilder().parse(new ByteArrayInputStream(resourceXml.getBytes("UTF-8")));
        // "*" matches all descendant elements, not only direct children. The document element
        // itself is excluded, so only the resource's properties are gathered.
        NodeList entryChildrenElements = document.getDocumentElement().getElementsByTagName("*");
        for (int i = 0; i < entryChildrenElements.getLength(); i++) {
            Node entryChild = entryChildrenElements.item(i);

            String namespace = entryChild.getNamespaceURI();
            // Each property must be namespace-qualified, because the field expressions built from
            // these names depend on the namespace prefix.
            Assert.assertNotNull(new StringBuilder("Element '")
                    .append(entryChild.toString())
                    .append("' is missing a namespace.")
                    .toString(), namespace);
            Assert.assertFalse(new StringBuilder("Element '")
                    .append(entryChild.toString())
                    .append("' is missing a namespace.")
                    .toString(), namespace.trim().isEmpty());

            String localName = entryChild.getLocalName();
            Assert.assertNotNull(new StringBuilder("Element '")
                    .append(entryChild.toString())
                    .append("' is missing a local name.")
                    .toString(), localName);
            Assert.assertFalse(new StringBuilder("Element '")
                    .append(entryChild.toString())
                    .append("' is missing a local name.")
                    .toString(), localName.trim().isEmpty());

            FullTagName fullTagName = new FullTagName(namespace, localName);
            // A repeated element, such as several entries of the same tag, is listed only once.
            // For example, two title elements in one namespace give a single entry.
            if (!resourceProperties.contains(fullTagName)) {
                resourceProperties.add(fullTagName);
            }
        }

        if (!resourceProperties.isEmpty()) {
            Collections.sort(resourceProperties);
        }

        return resourceProperties;
    }
 

	/*-----------------------------------------------------------------------------------------*/
	/*-----------------------------------   FIELDS TEST   -------------------------------------*/
	/*-----------------------------------------------------------------------------------------*/
	@Test
	public void testCategoryFieldsFiltering()throws Exception
	{
		// && binds tighter than ||, so this reads (supportsCategories() && supportsPut()) ||
		// FAIL_IF_NOT_IMPLEMENTED; the flag alone is enough to run the body.
		if (supportsCategories() && supportsPut() ||
			FAIL_IF_NOT_IMPLEMENTED){
			//Create the category types and categories
			String cT1Url = createCategoryType(baseUrlProj1, getCategoryTypeScope(), "cT1");
			createCategory(baseUrlProj1, cT1Url, "cT1C1");
			createCategory(baseUrlProj1, cT1Url, "cT1C2");
			
			String cT2Url = createCategoryType(baseUrlProj1, getCategoryTypeScope(), "cT2");
			createCategory(baseUrlProj1, cT2Url, "cT2C1");
			createCategory(baseUrlProj1, cT2Url, "cT2C2");
			
			String cT3Url = createCategoryType(baseUrlProj1, getCategoryTypeScope(), "cT3");
			// Category type cT3 reuses the value names cT1C1 and cT2C1 from cT1 and cT2. A filter
			// on @value alone therefore also matches categories under cT3, while a filter that
			// pairs @term with @value does not.
			createCategory(baseUrlProj1, cT3Url, "cT1C1");
			createCategory(baseUrlProj1, cT3Url, "cT2C1");
			
			////Create specific resources and put them to the server.
			//cT1C1, cT2C2, cT2C1
			T cT1C1cT2C2cT2C1Resource = getUniqueFirstJaxbResource();
			addCategory(cT1C1cT2C2cT2C1Resource, "cT1", "cT1C1");
			addCategory(cT1C1cT2C2cT2C1Resource, "cT2", "cT2C2");
			// This resource's third category has the value cT2C1 under term cT3, not under cT2.
			// Clauses such as @term='cT2' and @value='cT2C1' should not be satisfied by this
			// category alone.
			addCategory(cT1C1cT2C2cT2C1Resource, "cT3", "cT2C1");
			// Every resource is fetched with getUniqueFirstJaxbResource(), so each PUT returns its
			// own URL. The assertions tell resources apart only by these URLs.
			String cT1C1cT2C2cT2C1ResourceUrl = putResource(getResourceUrl(baseUrlProj1), cT1C1cT2C2cT2C1Resource);

			//cT1C1, cT2C1
			T cT1C1cT2C1Resource = getUniqueFirstJaxbResource();
			addCategory(cT1C1cT2C1Resource, "cT1", "cT1C1");
			addCategory(cT1C1cT2C1Resource, "cT2", "cT2C1");
			String cT1C1cT2C1ResourceUrl = putResource(getResourceUrl(baseUrlProj1), cT1C1cT2C1Resource);

			//cT1C1
			T cT1C1Resource = getUniqueFirstJaxbResource();
			addCategory(cT1C1Resource, "cT1", "cT1C1");
			String cT1C1ResourceUrl = putResource(getResourceUrl(baseUrlProj1), cT1C1Resource);
			
			//cT1C2
			T cT1C2Resource = getUniqueFirstJaxbResource();
			addCategory(cT1C2Resource, "cT1", "cT1C2");
			String cT1C2ResourceUrl = putResource(getResourceUrl(baseUrlProj1), cT1C2Resource);
			
			//cT2C1
			T cT2C1Resource = getUniqueFirstJaxbResource();
			addCategory(cT2C1Resource, "cT2", "cT2C1");
			String cT2C1ResourceUrl = putResource(getResourceUrl(baseUrlProj1), cT2C1Resource);
			
			//cT2C2
			T cT2C2Resource = getUniqueFirstJaxbResource();
			addCategory(cT2C2Resource, "cT2", "cT2C2");
			String cT2C2ResourceUrl = putResource(getResourceUrl(baseUrlProj1), cT2C2Resource);
			
			//Without category(s)
			T resourceWithoutCategories = getUniqueFirstJaxbResource();
			// This resource has no categories. It is the control that any category predicate
			// should exclude, except where a test below expects it.
			String resourceUrl = putResource(getResourceUrl(baseUrlProj1), resourceWithoutCategories);
			
			//@term='cT1'
			List<Entry> feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT1']" + ")", "UTF-8"));
			// The boolean selects the assertion: true means each listed URL must be in the feed,
			// false means none may be. The two calls together cover all seven resources, except
			// where only one side is asserted.
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//@value='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@value='cT1C1']" + ")", "UTF-8"));
			// Filtering on @value alone still matches only resources that carry cT1C1 under cT1.
			// No resource was given cT1C1 under cT3.
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//@term='cT1' and @value='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT1' and @value='cT1C1']" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//@term!='cT1' and @value='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term!='cT1' and @value='cT1C1']" + ")", "UTF-8"));
			// No resource carries the value cT1C1 under a term other than cT1, so all seven
			// resources are expected to be absent.
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//@term='cT1' and @value!='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT1' and @value!='cT1C1']" + ")", "UTF-8"));
			// cT1C2 is the only value other than cT1C1 that any resource uses under term cT1.
			assertFeed(feedEntries, new String[]{cT1C2ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//@term='cT1' or @value='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT1' or @value='cT1C1']" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//@term!='cT1' or @value='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term!='cT1' or @value='cT1C1']" + ")", "UTF-8"));
			// Every resource except cT1C2 either has a category whose term is not cT1 or has the
			// cT1C1 value. The uncategorised resource is also expected here.
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C2ResourceUrl}, false);
			
			//@term='cT1' or @value!='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT1' or @value!='cT1C1']" + ")", "UTF-8"));
			// Only the presence side is asserted, and it lists all seven resources, the
			// uncategorised one included.
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl,  cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, true);
			
			//@term='cT1' or @value='cT1C1' or @term='cT2' or @value='cT2C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT1' or @value='cT1C1' or @term='cT2' or @value='cT2C1']" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{resourceUrl}, false);
		
			//(@term='cT1' or @value='cT1C1') or (@term='cT2' or @value='cT2C1')
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[(@term='cT1' or @value='cT1C1') or (@term='cT2' or @value='cT2C1')]" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{resourceUrl}, false);
			
			//@term='cT1' or @value='cT1C1' and @term='cT2' or @value='cT2C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT1' or @value='cT1C1' and @term='cT2' or @value='cT2C1']" + ")", "UTF-8"));
			// 'and' binds tighter than 'or', so this reads @term='cT1' or (@value='cT1C1' and
			// @term='cT2') or @value='cT2C1'. That selects the cT1 resources plus cT2C1, but not
			// cT2C2.
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT2C2ResourceUrl, resourceUrl}, false);
			
			//(@term='cT1' or @value='cT1C1') and (@term='cT2' or @value='cT2C1')
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[(@term='cT1' or @value='cT1C1') and (@term='cT2' or @value='cT2C1')]" + ")", "UTF-8"));
			// With explicit parentheses, both groups must hold. Only the two resources that carry
			// both a cT1 category and a cT2C1 value are expected.
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//@term='cT1' and @value='cT1C1' or @term='cT2' and @value='cT2C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT1' and @value='cT1C1' or @term='cT2' and @value='cT2C1']" + ")", "UTF-8"));
			// This reads (cT1 with cT1C1) or (cT2 with cT2C1), the same as the parenthesised form
			// below, so both queries expect the same four resources.
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C2ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//(@term='cT1' and @value='cT1C1') or (@term='cT2' and @value='cT2C1')
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[(@term='cT1' and @value='cT1C1') or (@term='cT2' and @value='cT2C1')]" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C2ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//@term='cT1' and @value='cT1C1' and @term='cT2' and @value='cT2C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT1' and @value='cT1C1' and @term='cT2' and @value='cT2C1']" + ")", "UTF-8"));
			// The four-way conjunction is expected to return only the resource with cT1C1 under
			// cT1 and cT2C1 under cT2. The resource whose cT2C1 value sits under cT3 is expected
			// to be absent.
			assertFeed(feedEntries, new String[]{cT1C1cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//(@term='cT1' and @value='cT1C1') and (@term='cT2' and @value='cT2C1')
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[(@term='cT1' and @value='cT1C1') and (@term='cT2' and @value='cT2C1')]" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			/*Reverse order*/
			
			//@term='cT2' or @value='cT2C1' or @term='cT1' or @value='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT2' or @value='cT2C1' or @term='cT1' or @value='cT1C1']" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{resourceUrl}, false);
		
			//(@term='cT2' or @value='cT2C1') or (@term='cT1' or @value='cT1C1')
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[(@term='cT2' or @value='cT2C1') or (@term='cT1' or @value='cT1C1')]" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{resourceUrl}, false);
			
			//@term='cT2' or @value='cT2C1' and @term='cT1' or @value='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT2' or @value='cT2C1' and @term='cT1' or @value='cT1C1']" + ")", "UTF-8"));
			// Reversed, precedence gives @term='cT2' or (@value='cT2C1' and @term='cT1') or
			// @value='cT1C1'. This now includes cT2C2 and excludes cT1C2, the mirror of the
			// forward query above.
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C2ResourceUrl, resourceUrl}, false);
			
			//(@term='cT2' or @value='cT2C1') and (@term='cT1' or @value='cT1C1')
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[(@term='cT2' or @value='cT2C1') and (@term='cT1' or @value='cT1C1')]" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//@term='cT2' and @value='cT2C1' or @term='cT1' and @value='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT2' and @value='cT2C1' or @term='cT1' and @value='cT1C1']" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C2ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//(@term='cT2' and @value='cT2C1') or (@term='cT1' and @value='cT1C1')
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[(@term='cT2' and @value='cT2C1') or (@term='cT1' and @value='cT1C1')]" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1cT2C1ResourceUrl, cT1C1ResourceUrl, cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C2ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//@term='cT2' and @value='cT2C1' and @term='cT1' and @value='cT1C1'
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[@term='cT2' and @value='cT2C1' and @term='cT1' and @value='cT1C1']" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
			
			//(@term='cT2' and @value='cT2C1') and (@term='cT1' and @value='cT1C1')
			feedEntries = getFeed(getFeedUrl(baseUrlProj1), "fields=" + URLEncoder.encode("feed/entry/content/"+getResourceName()+"/" + "(" + "identifier" + "|" + "category[(@term='cT2' and @value='cT2C1') and (@term='cT1' and @value='cT1C1')]" + ")", "UTF-8"));
			assertFeed(feedEntries, new String[]{cT1C1cT2C1ResourceUrl}, true);
			assertFeed(feedEntries, new String[]{cT1C1cT2C2cT2C1ResourceUrl, cT1C1ResourceUrl, cT1C2ResourceUrl, cT2C1ResourceUrl, cT2C2ResourceUrl, resourceUrl}, false);
		}
	}

  //-------------------------- CATEGORIES

  @Test
  public void testDuplicateCategories() throws Exception {

    // && binds tighter than ||, so the test runs when both capabilities are supported, or
    // unconditionally when FAIL_IF_NOT_IMPLEMENTED is set.
    if (supportsCategories() && supportsPut() || FAIL_IF_NOT_IMPLEMENTED) {

      /* DUPLICATE CATEGORY TYPES */

      String categoryTypeName1 = "dcT1";
      T jaxbResource = getFirstJaxbResource();
      addCategory(jaxbResource, categoryTypeName1, categoryTypeName1 + "C1");
      addCategory(jaxbResource, categoryTypeName1, categoryTypeName1 + "C2");

      String resourceId = generateId();
      PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), resourceId);
      putMethod.setRequestEntity(createRequestEntity(jaxbResource));
      httpclient.executeMethod(putMethod);
      checkStatusCode(putMethod, new int[] { HttpStatus.SC_CREATED,
        HttpStatus.SC_SEE_OTHER });

      GetMethod getMethod =
        getGetMethod(baseUrlProj1 + CategoryTypeJaxbHelperTest.CATEGORY_TYPE_RESOURCE_NAME);
      appendQueryString(
        getMethod,
        "fields=" +
          URLEncoder.encode("feed/entry/content/" +
            CategoryTypeJaxbHelperTest.CATEGORY_TYPE_RESOURCE_NAME +
            "[title='" +
            categoryTypeName1 +
            "']/*", "UTF-8"));
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod);
      int duplicateCategoryTypes = 0;

      for (Entry entry : getEntries(getMethod)) {

        CategoryType categoryType =
          (CategoryType) unmarshaller.unmarshal(XMLParsers.getSAXSource(entry.getContent()));

        // The title query can return category types from other scopes with the same name; only
        // those in this resource's scope count toward the duplicate check.
        if (categoryType.getScope().equals(getCategoryTypeScope())) {
          duplicateCategoryTypes++;
        }
      }
      // Two categories were added under the same type name, yet exactly one category type must
      // exist in this scope: the server reuses the type instead of creating a second one.
      Assert.assertEquals(1, duplicateCategoryTypes);

      /* DUPLICATE CATEGORIES */

      String categoryTypeName2 = "dcT2";
      jaxbResource = getFirstJaxbResource();
      addCategory(jaxbResource, categoryTypeName2, categoryTypeName2 + "C1");
      // The same category value is added twice on purpose; the server must store a single category
      // for it.
      addCategory(jaxbResource, categoryTypeName2, categoryTypeName2 + "C1");

      resourceId = generateId();
      putMethod = getPutMethod(getResourceUrl(baseUrlProj1), resourceId);
      putMethod.setRequestEntity(createRequestEntity(jaxbResource));
      httpclient.executeMethod(putMethod);
      checkStatusCode(putMethod, new int[] { HttpStatus.SC_CREATED,
        HttpStatus.SC_SEE_OTHER });

      getMethod = getGetMethod(baseUrlProj1 + CategoryJaxbHelperTest.CATEGORY_RESOURCE_NAME);
      appendQueryString(
        getMethod,
        "fields=" +
          URLEncoder.encode("feed/entry/content/" +
            CategoryJaxbHelperTest.CATEGORY_RESOURCE_NAME + "[title='" + categoryTypeName2 +
            "C1']/*", "UTF-8"));
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod);
      int duplicateCategories = 0;

      for (Entry entry : getEntries(getMethod)) {

        Category category =
          (Category) unmarshaller.unmarshal(XMLParsers.getSAXSource(entry.getContent()));

        // A category entry only links to its type, so the type is fetched to learn its scope;
        // getMethod is reassigned inside the loop after the feed entries were read.
        getMethod = getGetMethod(category.getCategoryType().getHref());
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod);
        CategoryType categoryType = (CategoryType) unmarshaller.unmarshal(getMethod
          .getResponseBodyAsStream());

        if (categoryType.getScope().equals(getCategoryTypeScope())) {
          duplicateCategories++;
        }
      }
      // Exactly one category named dcT2C1 may exist in this scope despite being sent twice.
      Assert.assertEquals(1, duplicateCategories);
    }
  }

  @Test
  public void testMultiSelectableCategories() throws Exception {

    if (supportsCategories() && supportsPut() || FAIL_IF_NOT_IMPLEMENTED) {

      // A unique suffix keeps the type name fresh, so earlier runs cannot leave a type that is
      // already multi-selectable.
      String categoryTypeName = "mscT1_" + getUniqueString();

      // CREATE RESOURCE WITH A SINGLE CATEGORY

      T jaxbResource = getFirstJaxbResource();
      addCategory(jaxbResource, categoryTypeName, categoryTypeName + "C1");

      String resourceId = generateId();
      PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), resourceId);
      putMethod.setRequestEntity(createRequestEntity(jaxbResource));
      int responseCode = httpclient.executeMethod(putMethod);
      checkStatusCode(putMethod, new int[] { HttpStatus.SC_CREATED,
        HttpStatus.SC_SEE_OTHER });

      // VALIDATE MSC DEFINITION

      GetMethod getMethod =
        getGetMethod(baseUrlProj1 + CategoryTypeJaxbHelperTest.CATEGORY_TYPE_RESOURCE_NAME);
      appendQueryString(
        getMethod,
        "fields=" +
          URLEncoder.encode("feed/entry/content/" +
            CategoryTypeJaxbHelperTest.CATEGORY_TYPE_RESOURCE_NAME + "[title='" +
            categoryTypeName + "']/*", "UTF-8"));
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod);
      int categoryTypes = 0;

      for (Entry entry : getEntries(getMethod)) {

        CategoryType categoryType =
          (CategoryType) unmarshaller.unmarshal(XMLParsers.getSAXSource(entry.getContent()));

        if (categoryType.getScope().equals(getCategoryTypeScope())) {
          // With one category the server creates the type as single-select.
          Assert.assertFalse(categoryType.isMultiSelectable());
          categoryTypes++;
        }
      }
      Assert.assertEquals(1, categoryTypes);

      // HTTP GET newly created resource

      if (responseCode == HttpStatus.SC_SEE_OTHER) {
        // A 303 means the server placed the resource elsewhere; Content-Location gives the real
        // address, so the GET must follow it rather than the requested id.
        getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
      } else {
        getMethod = getGetMethod(getResourceUrl(baseUrlProj1), resourceId);
      }
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod, HttpStatus.SC_OK);
      T resource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());

      // REPLACE THE SINGLE CATEGORY

      clearAllCategories(resource);
      addCategory(resource, categoryTypeName, categoryTypeName + "C2");
      // The PUT reuses the URI of the GET that returned the resource, so an address from a 303
      // redirect is kept.
      putMethod = getPutMethod(getMethod.getURI().toString());

      putMethod.setRequestEntity(createRequestEntity(resource));
      httpclient.executeMethod(putMethod);
      checkStatusCode(putMethod);

      // VALIDATE MSC DEFINITION

      getMethod = getGetMethod(baseUrlProj1 + CategoryTypeJaxbHelperTest.CATEGORY_TYPE_RESOURCE_NAME);
      appendQueryString(getMethod, "fields=" +
        URLEncoder.encode("feed/entry/content/" + CategoryTypeJaxbHelperTest.CATEGORY_TYPE_RESOURCE_NAME +
          "[title='" + categoryTypeName + "']/*", "UTF-8"));
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod);
      categoryTypes = 0;

      for (Entry entry : getEntries(getMethod)) {

        CategoryType categoryType =
          (CategoryType) unmarshaller.unmarshal(XMLParsers.getSAXSource(entry.getContent()));

        if (categoryType.getScope().equals(getCategoryTypeScope())) {
          // Replacing one category with another still holds one value, so the type must stay
          // single-select.
          Assert.assertFalse(categoryType.isMultiSelectable());
          categoryTypes++;
        }
      }
      Assert.assertEquals(1, categoryTypes);

      // *********** WORKING WITH MULTI SELECT CATEGORIES **********

      getMethod = getGetMethod(putMethod.getURI().toString());
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod);
      resource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());

      // UPDATE MULTI SELECT CATEGORIES

      clearAllCategories(resource);
      addCategory(resource, categoryTypeName, categoryTypeName + "C1");
      addCategory(resource, categoryTypeName, categoryTypeName + "C2");
      // Three values of one type in a single resource should turn the type multi-selectable.
      addCategory(resource, categoryTypeName, categoryTypeName + "C3");
      putMethod = getPutMethod(getMethod.getURI().toString());

      putMethod.setRequestEntity(createRequestEntity(resource));
      httpclient.executeMethod(putMethod);
      checkStatusCode(putMethod);

      // VALIDATE MSC DEFINITION

      getMethod = getGetMethod(baseUrlProj1 + CategoryTypeJaxbHelperTest.CATEGORY_TYPE_RESOURCE_NAME);
      appendQueryString(getMethod, "fields=" +
        URLEncoder.encode("feed/entry/content/" + CategoryTypeJaxbHelperTest.CATEGORY_TYPE_RESOURCE_NAME +
          "[title='" + categoryTypeName + "']/*", "UTF-8"));
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod);
      categoryTypes = 0;

      for (Entry entry : getEntries(getMethod)) {

        CategoryType categoryType =
          (CategoryType) unmarshaller.unmarshal(XMLParsers.getSAXSource(entry.getContent()));

        if (categoryType.getScope().equals(getCategoryTypeScope())) {
          // After the update holding three values, the same type must now report multi-selectable.
          Assert.assertTrue(categoryType.isMultiSelectable());
          categoryTypes++;
        }
      }
      Assert.assertEquals(1, categoryTypes);
    }
  }

  @Test
  public void testOslcUrls() throws Exception {

    if (supportsOslc() && supportsPut() || FAIL_IF_NOT_IMPLEMENTED) {

      // CREATE NEW RESOURCE
      String resourceId = generateId();
      PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), resourceId);
      putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
      int responseCode = httpclient.executeMethod(putMethod);
      checkStatusCode(putMethod, new int[] { HttpStatus.SC_CREATED,
        HttpStatus.SC_SEE_OTHER });

      // ASSIGN GET METHOD
      GetMethod getMethod;
      if (responseCode == HttpStatus.SC_SEE_OTHER) {
        getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
      } else {
        getMethod = getGetMethod(getResourceUrl(baseUrlProj1), resourceId);
      }

      // GET OSLC PROPERTIES
      appendQueryString(getMethod, "oslclinks=true");
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod, HttpStatus.SC_OK);
      T resource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
      String identifierProperty = (String) getStringProperty(resource, "identifier");

      // VALIDATE OSLC IDENTIFIER

      Matcher integrationServiceUrlMatcher = OSLC_URL_PATTERN.matcher(identifierProperty);
      Assert.assertTrue(integrationServiceUrlMatcher.matches());
      // Group 3 holds everything after the resource name, which must be a UUID for the exact URL
      // comparison below to hold.
      String resourceItemId = integrationServiceUrlMatcher.group(3);
      Assert.assertTrue("Invalid item UUID '" + resourceItemId + "'.",
        isValidUUID(resourceItemId));
      // The expected URL is rebuilt from its parts so host, project UUID and resource name are all
      // checked at once, not only the item id.
      String expectedOslcUrl =
        MessageFormat.format("{0}oslc_qm/contexts/{1}/resources/{2}/{3}",
          CONTEXTROOT_URL, getProjectUuid(PROJECT1), getOslcResourceName(), resourceItemId);
      Assert.assertEquals(expectedOslcUrl, identifierProperty);
    }

  }

  @Test
  public void testIdentifierProperty() throws Exception {

    String identifierProperty;

    // Returns early only when PUT is unsupported and the fail flag is off; the POST branch below
    // also depends on supportsPost.
    if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED) {
      return;
    }

    // CREATE FIRST RESOURCE

    if (supportsPost()) {

      // ***************** TEST GENERATED ID

      // CREATE NEW RESOURCE USING HTTP POST

      PostMethod postMethod = getPostMethod(getResourceUrl(baseUrlProj1));
      postMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
      int responseCode = httpclient.executeMethod(postMethod);
      checkStatusCode(postMethod, new int[] { HttpStatus.SC_CREATED,
        HttpStatus.SC_SEE_OTHER });

      // ASSIGN GET METHOD

      GetMethod getMethod;
      if (responseCode == HttpStatus.SC_SEE_OTHER) {
        getMethod = new GetMethod(postMethod.getResponseHeader("Content-Location").getValue());
      } else {
        // On 201 the Content-Location header is taken as a path relative to the feed URL.
        getMethod =
          getGetMethod(getFeedUrl(baseUrlProj1), postMethod.getResponseHeader("Content-Location")
            .getValue());
      }
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod, HttpStatus.SC_OK);
      T resource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
      identifierProperty = (String) getStringProperty(resource, "identifier");

      // VALIDATE IDENTIFIER

      Assert.assertNotNull(identifierProperty);
      // The id segment is taken from the returned identifier URL, not from the request, since POST
      // lets the server choose it.
      String generatedId = resolveResourceIdFromResourceUrl(identifierProperty);
      Assert.assertNotNull(generatedId);
      // Which id format is valid depends on the service: external-id services generate slug or
      // generated ids, others return internal ids.
      if (supportsExternalId()) {
        if (supportsGeneratedSlugId()) {
          Assert.assertTrue("Invalid generated ID '" + generatedId + "'.",
            isValidGeneratedSlugId(generatedId));
        } else {
          Assert.assertTrue("Invalid generated ID '" + generatedId + "'.",
            isValidGeneratedId(generatedId));
        }
      } else {
        Assert.assertTrue("Invalid generated ID '" + generatedId + "'.",
          isValidInternalId(generatedId));
      }
      // The identifier uses the project alias PROJECT1 as written, still URL-encoded, not the
      // project UUID used by OSLC URLs.
      String expectedIntegrationServiceUrl =
        MessageFormat.format(
          "{0}service/com.ibm.rqm.integration.service.IIntegrationService/resources/{1}/{2}/{3}",
          CONTEXTROOT_URL, PROJECT1, getHandlerPath(), generatedId);
      Assert.assertEquals(expectedIntegrationServiceUrl, identifierProperty);

    }

    // ***************** TEST EXTERNAL ID

    // CREATE NEW RESOURCE USING HTTP PUT

    String externalId = generateId();
    PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), externalId);
    putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
    int responseCode = httpclient.executeMethod(putMethod);
    checkStatusCode(putMethod, new int[] { HttpStatus.SC_CREATED,
      HttpStatus.SC_SEE_OTHER });

    // ASSIGN GET METHOD

    GetMethod getMethod;
    if (responseCode == HttpStatus.SC_SEE_OTHER) {
      getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
    } else {
      getMethod = getGetMethod(getResourceUrl(baseUrlProj1), externalId);
    }
    httpclient.executeMethod(getMethod);
    checkStatusCode(getMethod, HttpStatus.SC_OK);
    T resource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
    identifierProperty = (String) getStringProperty(resource, "identifier");

    // VALIDATE EXTERNAL ID

    Assert.assertNotNull(identifierProperty);
    // externalId is overwritten with the id the server reports, so the checks below test what was
    // stored, not what was sent.
    externalId = resolveResourceIdFromResourceUrl(identifierProperty);
    Assert.assertNotNull(externalId);
    if (supportsExternalId()) {
      Assert.assertTrue("Invalid external ID '" + externalId + "'.", isValidExternalId(externalId));
    } else {
      Assert.assertTrue("Invalid external ID '" + externalId + "'.", isValidInternalId(externalId));
    }
    String expectedIntegrationServiceUrl =
      MessageFormat.format(
        "{0}service/com.ibm.rqm.integration.service.IIntegrationService/resources/{1}/{2}/{3}",
        CONTEXTROOT_URL, PROJECT1, getHandlerPath(), externalId);
    Assert.assertEquals(expectedIntegrationServiceUrl, identifierProperty);
  }

  /**
   * Each call builds a new owner Document, so the element is not attached to any tree yet. A null
   * display name or text leaves that attribute or text node out.
   */
  private Element createSectionElement(String sectionNamespaceUri, String sectionName,
                                       String sectionDisplayName, String textContent)
    throws ParserConfigurationException {

    Document doc = XMLParsers.createDocumentBuilder(false).newDocument();

    Element sectionElement = doc.createElementNS(sectionNamespaceUri, sectionName);

    if (sectionDisplayName != null) {
      sectionElement.setAttribute("extensionDisplayName", sectionDisplayName);
    }
    if (textContent != null) {
      sectionElement.appendChild(doc.createTextNode(textContent));
    }

    return sectionElement;
  }

  protected Element createSectionElement(String sectionNamespaceUri, String sectionName,
                                         String sectionDisplayName)
    throws ParserConfigurationException {
    return createSectionElement(sectionNamespaceUri, sectionName, sectionDisplayName,
      "content for the " + sectionName + " section");
  }

  protected Element createCustomSectionElement(String customSectionName)
    throws ParserConfigurationException {
    // A null namespace creates an element with no namespace.
    return createSectionElement(null, customSectionName, null);
  }

  protected Element createDynamicSectionElement() throws ParserConfigurationException {
    // A unique suffix keeps section names distinct between runs and resources.
    final String SECTION_NAME = "dynamicSection_" + getUniqueString();
    final String SECTION_DISPLAY_NAME = "JUnit Test Section";
    return createSectionElement(null, SECTION_NAME, SECTION_DISPLAY_NAME);
  }

  /**
   * Returns the first element in the resource's "any" list whose local name matches, or null when
   * none matches or the property is not a List.
   */
  protected Element resolveCustomSectionElement(T resource, String customSectionName)
    throws Exception {

    Object anyElementsObject = getProperty(resource, "any");

    // instanceof also rejects null, so a resource without the property yields null instead of an
    // exception.
    if (anyElementsObject instanceof List) {

      for (Element anyElement : (List<Element>) anyElementsObject) {

        if (customSectionName.equals(anyElement.getLocalName())) {
          return anyElement;
        }
      }
    }

    return null;
  }

  /**
   * Empty default; subclasses whose resources carry URIs may override it.
   */
  protected void setRelativeURI(T resource) {}

  /**
   * Default returns null; subclasses may override it.
   */
  protected String toRelativeURI(String uri) {
    return null;
  }

  /* WRITE CONTENT */

  @Test
  public void testWriteContent() throws Exception {
    // This block needs both rich text and xs:any support; the href check below only needs xs:any.
    if (supportsRichText() && supportsXmlAnyElement()) {

      // **************** TEST DEFAULT CONTENT

      String id = generateId();
      T local = getFirstJaxbResource();
      Object anySection = getProperty(local, "any");
      List<Element> localSections = (List<Element>) anySection;
      int sectionSize = localSections.size();

      // Add a section when the resource has none
      if (sectionSize == 0) {
        addSectionProperty(local, createDynamicSectionElement());
        sectionSize = 1;
      }

      PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
      RequestEntity reqEntity = createRequestEntity(local);
      put.setRequestEntity(reqEntity);
      int responseCode = httpclient.executeMethod(put);
      checkStatusCode(put, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });
      GetMethod getMethod = null;
      if (responseCode == HttpStatus.SC_SEE_OTHER) {
        getMethod = new GetMethod(put.getResponseHeader("Content-Location").getValue());
      } else {
        getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
      }
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod, HttpStatus.SC_OK);
      T remote = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());

      anySection = getProperty(remote, "any");
      List<Element> remoteSections = (List<Element>) anySection;
      // The server must keep every section sent, neither dropping nor adding any.
      Assert.assertEquals(sectionSize, remoteSections.size());
    }

    // **************** TEST CONTENT WITH EMBEDDED HREFS

    if (supportsXmlAnyElement()) {

      String id = generateId();
      T localResource = getFirstJaxbResource();
      List<Element> localElements = new ArrayList<>();
      final String SECTION_NAME = "dynamicSection_" + getUniqueString();
      final String SECTION_DISPLAY_NAME = "JUnit Test Section";
      // A relative path with ".." segments is sent on purpose; the server is expected to resolve
      // it before returning the resource.
      String attachmentUri =
        "/jazz/web/dojo/../../service/com.ibm.rqm.planning.service.internal.rest.IAttachmentRestService/in-editor-attachment";
      // The href value is unquoted, so the section text holds markup-like content the server must
      // handle itself.
      String attachmentTag = "<a href=" + attachmentUri + ">img.png</a>";
      addSectionProperty(localResource,
        createSectionElement(null, SECTION_NAME, SECTION_DISPLAY_NAME, attachmentTag));
      PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
      RequestEntity reqEntity = createRequestEntity(localResource);
      put.setRequestEntity(reqEntity);
      int responseCode = httpclient.executeMethod(put);
      checkStatusCode(put, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });
      GetMethod getMethod = null;
      if (responseCode == HttpStatus.SC_SEE_OTHER) {
        getMethod = new GetMethod(put.getResponseHeader("Content-Location").getValue());
      } else {
        getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
      }
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod, HttpStatus.SC_OK);
      T remote = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());

      /* EVERY HREF IN THE RETURNED RESOURCE MUST BE ABSOLUTE */

      StringWriter remoteXml = new StringWriter();
      marshaller.marshal(remote, remoteXml);
      String xml = remoteXml.toString();
      // Only double-quoted href values are captured; single-quoted ones are not checked.
      String reg = "href=\"([^\"]*)\"";
      Matcher matcher = Pattern.compile(reg).matcher(xml);
      while (matcher.find()) {

        String uri = matcher.group(1);
        // URI.isAbsolute is true only when a scheme is present, so host-relative paths such as
        // /jazz/... fail.
        Assert.assertTrue(new java.net.URI(uri).isAbsolute());

      }
    }
  }


	@Test
	public void testCustomSections() throws Exception
	{
		// All three capabilities are needed: the section is added through the getAny list, sent by
		// PUT, and then read back; the flag forces the test to run anyway.
		if ((supportsCustomSections() && supportsXmlAnyElement() && supportsPut()) || FAIL_IF_NOT_IMPLEMENTED)
		{
			String customSectionName = "customSection";
						
			// Ensure that the resource contains a custom section
			String id = generateId();	
			T localResource = getFirstJaxbResource();
		
			addSectionProperty(localResource, createCustomSectionElement(customSectionName));
			
			// PUT the resource
			PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
			putMethod.setRequestEntity(createRequestEntity(localResource));

			int responseCode = httpclient.executeMethod(putMethod);
			// Only 201 or 303 is accepted; on 303 the stored copy lives at the Content-Location
			// URL rather than at the generated id.
			checkStatusCode(putMethod, new int[]{ HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });
			GetMethod getMethod;	
			if (responseCode == HttpStatus.SC_SEE_OTHER)
				getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
			else
				getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
		
			// GET the resource
			httpclient.executeMethod(getMethod);
			checkStatusCode(getMethod, 200);
	
			T remoteResource = (T)unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
	
			// Ensure that the resource returned by the server contains the custom section
			Element customSectionElement = resolveCustomSectionElement(remoteResource, customSectionName);		
			Assert.assertNotNull(new StringBuilder("Could not find custom section named '").append(customSectionName)
													.append("' in ").append(getResourceName())
													.append(" resource with ID '").append(id).append("'.")
													.toString(), 
								customSectionElement);

			// GET the resource in etl mode
			appendQueryString(getMethod, "etlmode=true");
			httpclient.executeMethod(getMethod);
			checkStatusCode(getMethod, 200);

			remoteResource = (T)unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());

			// Ensure that the resource returned by the server does NOT contain the custom section when in ETL mode
			customSectionElement = resolveCustomSectionElement(remoteResource, customSectionName);		
			Assert.assertNull(new StringBuilder("Found custom section named '").append(customSectionName)
												.append("' in ").append(getResourceName())
												.append(" resource with ID '").append(id).append("'.")
												.toString(), 
							customSectionElement);
		}

	}
	
	@Test
	public void testResourceRoundTripWithNsClean() throws Exception
	{
		if (supportsPut() || FAIL_IF_NOT_IMPLEMENTED)
		{
			String id = generateId();
			PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
			T local = getFirstJaxbResource();
			RequestEntity requestEntity = createRequestEntity(local);
			put.setRequestEntity(requestEntity);
			
			int responseCode = httpclient.executeMethod(put);
			checkStatusCode(put, new int[]{ HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });
	
			GetMethod get;
			if (responseCode == HttpStatus.SC_SEE_OTHER)
				get = new GetMethod(new StringBuilder(String.valueOf(put.getResponseHeader("Content-Location").getValue())).append("?nscleanmode=true").toString());
			else
				get = getGetMethod(getResourceUrl(baseUrlProj1), id, "nscleanmode=true");
			
			httpclient.executeMethod(get);
			checkStatusCode(get, 200);
			T remote = (T)unmarshaller.unmarshal(get.getResponseBodyAsStream());		
	
			// The server copy, fetched in namespace-clean mode, must match the local object field
			// for field.
			assertResourceEquals(local, remote);
		}
	}
	
	/**
	 * Reflection is used because T is unknown here; the JAXB class must expose a public getAny()
	 * returning a live List, otherwise NoSuchMethodException or an unsupported add is thrown.
	 */
	private void addSectionProperty(Object jaxbObject, Element element) throws Exception {
		Method getter = jaxbObject.getClass().getMethod("getAny");
		List<Element> elementList = (List<Element>)getter.invoke(jaxbObject);
        elementList.add(element);
	}
	
	protected static class NestedSelectPropertyHelper 
	{
		private FullTagName propertyTag, resourceTag;
		
		private String resourceJaxbHelperTest;
	
		private AbstractJaxbHelperTest helperTestClazz;
		
		public NestedSelectPropertyHelper(FullTagName propertyTag, 
										FullTagName resourceTag, 
										String resourceJaxbHelperTest) throws Exception
		{
			this.propertyTag = propertyTag;
			this.resourceTag = resourceTag;
			this.resourceJaxbHelperTest = resourceJaxbHelperTest;
			// Builds the helper test for the nested resource by class name; it needs a public
			// no-argument constructor and must extend this class.
			helperTestClazz = (AbstractJaxbHelperTest)Class.forName(resourceJaxbHelperTest).newInstance();
		}

		public FullTagName getPropertyTag() {
			return propertyTag;
		}

		public FullTagName getResourceTag() {
			return resourceTag;
		}
		
		/**
		 * A null prefix leaves the bare tag, for example "title"; otherwise the result is
		 * "prefix:title".
		 */
		public String getPropertyTagText()
		{
			StringBuilder text = new StringBuilder();
			String namespacePrefix = getPrefix(propertyTag.getNamespace());
			if (namespacePrefix != null)
			{
				text.append(namespacePrefix);
				text.append(":");
			}
			text.append(propertyTag.getTag());
			return text.toString();			
		}
		
		public String getResourceTagText()
		{
			StringBuilder text = new StringBuilder();
			String namespacePrefix = getPrefix(resourceTag.getNamespace());
			if (namespacePrefix != null)
			{
				text.append(namespacePrefix);
				text.append(":");
			}
			text.append(resourceTag.getTag());
			return text.toString();			
		}
		
		public AbstractJaxbHelperTest getHelperTestClazz()
		{
			return helperTestClazz;
		}

		public String getResourceJaxbHelperTest() {
			return resourceJaxbHelperTest;
		}
	
		/**
		 * Yields "property/resource/" with a trailing slash, which callers rely on either to strip
		 * it or to extend it.
		 */
		public String getResourcePath()
		{
			return new StringBuilder(getPropertyTagText()).append("/").append(getResourceTagText()).append("/").toString();
		}
		
		/**
		 * Builds one path per selected nested property joined by "|", for example
		 * "p/r/a|p/r/ns:b"; an empty set gives an empty string.
		 */
		public String getNestedPropsSelectionExpression()
		{		
			String resourcePath = getResourcePath();		
			Set<FullTagName> nestedPropsSet = getHelperTestClazz().getSelectedNestedProperties();
			StringBuilder nestedPropsExpression = new StringBuilder();
			for (FullTagName nestedProp : nestedPropsSet)
			{
				if (nestedPropsExpression.length() > 0)
				{
					nestedPropsExpression.append("|");	
				}
				
				nestedPropsExpression.append(resourcePath);
				String namespacePrefix = getPrefix(nestedProp.getNamespace());
				if (namespacePrefix != null)
				{
					nestedPropsExpression.append(namespacePrefix);
					nestedPropsExpression.append(":");	
				}
				nestedPropsExpression.append(nestedProp.getTag());				
			}
			
			return nestedPropsExpression.toString();
		}
	
		public String getResourceName()
		{
			return getHelperTestClazz().getResourceName();
		}
		
		public String resolveResourceStringProperty(String base, String externalId, String propertyName, boolean isOslc) 
		throws Exception
		{
			return getHelperTestClazz().resolveResourceStringProperty(base, externalId, propertyName, isOslc);
		}
	}
	
	@Test
	public void testNestedProperties() throws Exception
	{
		// Runs when either capability is reported, so a resource that supports only one of them
		// still reaches the PUT and the selection queries below.
		if (supportsPut() || supportsNestedPropertiesSelection() || FAIL_IF_NOT_IMPLEMENTED)
		{
			String id = generateId();	
			T local = getFirstJaxbResource();
			PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
			putMethod.setRequestEntity(createRequestEntity(local));

			int responseCode = httpclient.executeMethod(putMethod);
			checkStatusCode(putMethod, new int[]{ HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });
			// After a redirect the server chose the URL, so the id is re-read from
			// Content-Location; otherwise the generated id is used for every later GET.
			if (responseCode == HttpStatus.SC_SEE_OTHER)
				id = resolveResourceIdFromResourceUrl(putMethod.getResponseHeader("Content-Location").getValue());
			
			// Get the expected resource XML.
			GetMethod getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
			// The expected XML is the resource's own direct children only; with strictFields=true,
			// each later selection that adds nothing beyond the resource itself must produce this
			// exact text.
			appendQueryString(getMethod, new StringBuilder("fields=").append(URLEncoder.encode(new StringBuilder
										("feed/entry/content/").append(getResourceName()).append("/*").toString(),
										"UTF-8")).toString());
			appendQueryString(getMethod, "strictFields=true");
			httpclient.executeMethod(getMethod);
			checkStatusCode(getMethod, 200);	
			String expectedResourceXml = getMethod.getResponseBodyAsString();	
						
			Set<NestedSelectPropertyHelper> helpers = getNestedSelectPropertyHelpers(); 
			
			// Iteration order is whatever the set yields; the buffers and the checked list grow
			// together, so index i always covers the first i+1 helpers.
			NestedSelectPropertyHelper[] helperArray = helpers.toArray(new NestedSelectPropertyHelper[helpers.size()]);
			
			StringBuffer propertyBuffer = new StringBuffer();
			StringBuffer propertyWildcardBuffer = new StringBuffer();
			StringBuffer resourcePathBuffer = new StringBuffer();
			StringBuffer resourcePathWildcardBuffer = new StringBuffer();
			StringBuffer nestedPropertiesBuffer = new StringBuffer();
			
			List<NestedSelectPropertyHelper> checkedHelpers = new ArrayList<NestedSelectPropertyHelper>(helpers.size());
			for (int index = 0; index < helperArray.length; index++)
			{
				NestedSelectPropertyHelper helper = helperArray[index];
	
				checkedHelpers.add(helper);
				
				// Each alternative is separated by "|" inside "(*|...)"; none is added before the
				// first entry, so the group never begins with an empty alternative.
				if (index != 0)
				{
					propertyBuffer.append("|");
					propertyWildcardBuffer.append("|");
					resourcePathBuffer.append("|");
					resourcePathWildcardBuffer.append("|");
					nestedPropertiesBuffer.append("|");
				}
			
				propertyBuffer.append(helper.getPropertyTagText());
				
				propertyWildcardBuffer.append("/*");
				
				String resourcePath = helper.getResourcePath();
				
				// Drops the trailing slash from the resource path, so "prop/res/" becomes
				// "prop/res"; this selects the nested element itself but none of its children, so
				// the output must still equal the baseline.
				resourcePathBuffer.append(resourcePath.substring(0, resourcePath.length() - 1));
	
				resourcePathWildcardBuffer.append(resourcePath).append("*");
				
				nestedPropertiesBuffer.append(helper.getNestedPropsSelectionExpression());
				
				// Test that a /foo feed is equal to a /foo/* feed 
				getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);				
				appendQueryString(getMethod, new StringBuilder("fields=").append(URLEncoder.encode(new StringBuilder
						("feed/entry/content/").append(getResourceName()).append("/(*|").append
						(propertyBuffer.toString()).append(")").toString(), "UTF-8")).toString());
				appendQueryString(getMethod, "strictFields=true");
				httpclient.executeMethod(getMethod);
				checkStatusCode(getMethod, 200);			
				String actualResourceXml = getMethod.getResponseBodyAsString();		
				Assert.assertEquals(expectedResourceXml, actualResourceXml);
									
				// Test that a /foo feed is equal to a /foo/* feed 
				getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
				appendQueryString(getMethod, new StringBuilder("fields=").append(URLEncoder.encode(new StringBuilder
							("feed/entry/content/").append(getResourceName())
							.append("/(*|").append(propertyWildcardBuffer.toString()).append(")").toString(),
							"UTF-8")).toString());
				appendQueryString(getMethod, "strictFields=true");
				httpclient.executeMethod(getMethod);
				checkStatusCode(getMethod, 200);			

				actualResourceXml = getMethod.getResponseBodyAsString();		

				Assert.assertEquals(expectedResourceXml, actualResourceXml);
					
				// Test that a feed path is equal to a /* feed 		
				getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
				appendQueryString(getMethod, new StringBuilder("fields=").append(URLEncoder.encode(new StringBuilder
							("feed/entry/content/").append(getResourceName())
							.append("/(*|").append(resourcePathBuffer.toString()).append(")")
							.toString(), "UTF-8")).toString());
				appendQueryString(getMethod, "strictFields=true");
				httpclient.executeMethod(getMethod);
				checkStatusCode(getMethod, 200);			

				actualResourceXml = getMethod.getResponseBodyAsString();		

				Assert.assertEquals(expectedResourceXml, actualResourceXml);
				
				// Test that a wildcard feed path includes the nested properties and so differs from a /* feed 		
				getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
				appendQueryString(getMethod, new StringBuilder("fields=").append(URLEncoder.encode(new StringBuilder
							("feed/entry/content/").append(getResourceName())
							.append("/(*|").append(resourcePathWildcardBuffer.toString()).append(")")
							.toString(), "UTF-8")).toString());
				appendQueryString(getMethod, "strictFields=true");
				appendQueryString(getMethod, "oslclinks=true");
				httpclient.executeMethod(getMethod);
				checkStatusCode(getMethod, 200);			
	
				actualResourceXml = getMethod.getResponseBodyAsString();	
	
				Assert.assertFalse("The XML including nested properties should be different than the one that excludes nested properties.", 
								   expectedResourceXml.equals(actualResourceXml));
	
				/* Reset the expected XML to the full object with the nested properties - this giving it a basis to compare other
				 * partial feeds. 
				 */
				String expectedAllNestedPropsXML  = actualResourceXml;
								
				// The wildcard response is parsed from the string already read, because the
				// response body was consumed as text above.
				T actualResource = (T)unmarshaller.unmarshal(XMLParsers.getSAXSource(actualResourceXml));
						
				// Every helper added so far is checked, not only the current one, since the
				// selection buffers are cumulative and the response includes all nested properties
				// up to this index.
				for (NestedSelectPropertyHelper checkedHelper : checkedHelpers)
				{		
					String nestedPropertyName = checkedHelper.getPropertyTag().getTag();
						
					Object nestedProperty = getProperty(actualResource, nestedPropertyName);
					
					Assert.assertNotNull(nestedProperty);
					
					boolean isListProperty = false;
					
					// A list-valued nested property is checked only by size against the resource
					// and the local copy; identifiers are compared only for single-valued
					// properties.
					if (nestedProperty instanceof List<?>)
					{
						isListProperty = true;
					}
						
					String nestedResourceName = checkedHelper.getResourceName();
						
					if (isListProperty)
					{
						List<?> nestedPropertyList = (List<?>)nestedProperty;
							
						Assert.assertTrue(nestedPropertyList.size() > 0);
						
						List<?> nestedResourceList = getListProperty(actualResource, nestedResourceName);
						
						Assert.assertNotNull(nestedResourceList);
						Assert.assertEquals(nestedResourceList.size(), nestedPropertyList.size());
											
						// Make sure that the nested resource list matches the local resource nested property list size
						List<?> localNestedResourceList = getListProperty(local, nestedResourceName);
						Assert.assertNotNull(localNestedResourceList);
						Assert.assertEquals(localNestedResourceList.size(), nestedPropertyList.size());
	
						// Skips the identifier comparison below, which reads "about" and "href"
						// from single objects and does not apply to lists.
						continue;
					}
										
					String nestedResourceTagName = checkedHelper.getResourceTag().getTag();
					Object nestedResource = getProperty(nestedProperty, nestedResourceTagName);
					
					String actualIdentifier = getStringProperty(nestedResource, "about");
					Assert.assertNotNull(actualIdentifier);
					Assert.assertTrue(actualIdentifier.length() > 0);
							
					// The identifier inside the nested property ("about") must match the link
					// ("href") on the resource's own property of the same resource name.
					nestedResource = getProperty(actualResource, nestedResourceName);
					
					String expectedIdentifier = getStringProperty(nestedResource, "href");
					Assert.assertNotNull(expectedIdentifier);
					Assert.assertEquals(expectedIdentifier, actualIdentifier);
						
					// Make sure that the nested resource when resolved matches the local resource nested property identifier
					nestedResource = getProperty(local, nestedResourceName);
					expectedIdentifier = getStringProperty(nestedResource, "href");
					
					// The local object holds the link by URL; the id is taken from it so the
					// linked resource can be fetched and its "identifier" compared with what the
					// server nested.
					String resourceId = resolveResourceIdFromResourceUrl(expectedIdentifier);				
					
					expectedIdentifier = checkedHelper.resolveResourceStringProperty(baseUrlProj1, resourceId, "identifier", true);
					Assert.assertNotNull(expectedIdentifier);
					Assert.assertEquals(expectedIdentifier, actualIdentifier);
				}
	
				
				// Test a query with all of nested property paths	
				getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
				appendQueryString(getMethod, new StringBuilder("fields=").append(URLEncoder.encode(new StringBuilder
							("feed/entry/content/").append(getResourceName())
							.append("/(*|").append(nestedPropertiesBuffer.toString()).append(")")
							.toString(), "UTF-8")).toString());
				appendQueryString(getMethod, "strictFields=true");
				appendQueryString(getMethod, "oslclinks=true");
				httpclient.executeMethod(getMethod);
				checkStatusCode(getMethod, 200);			
	
				actualResourceXml = getMethod.getResponseBodyAsString();		

				// Listing every nested property path explicitly must give exactly the same XML as
				// the cumulative wildcard form captured for this index.
				Assert.assertEquals(expectedAllNestedPropsXML, actualResourceXml);			
			}
		}
	}
}
