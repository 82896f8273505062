/*
 * Collects the constants shared by the OSLC service layer. They cover HTTP methods and headers,
 * RDF and XML vocabulary prefixes, local names, namespace URIs, full class and datatype URIs, link
 * type IDs, rich-text section texts, URI templates and regular expressions. Many values are built
 * from others: a prefix, SIGN_COLON and a local name give a prefixed name such as dcterms:title,
 * and a namespace URI plus a class name gives a range URI, so editing one base constant changes
 * every value built on it. The Pattern fields are compiled once, when the interface is
 * initialized, and RESOURCE_PATTERN is derived from URI_TEMPLATE_RESOURCE through NLS.bind. The
 * nested CoverageAttribute enum ties each platform coverage attribute name to its lab-management
 * class, property name and vertical family, and lazily builds one shared list of the names that
 * are not top level.
 */
package com.ibm.rqm.oslc;

import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rational.test.lm.service.VerticalFamily;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.team.repository.common.IItemType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.osgi.util.NLS;

/**
 * Holds only fields and one nested enum, and every field of an interface is implicitly public,
 * static and final, so the explicit modifiers further down change nothing. A String field whose
 * initializer uses only literals and other such constants is a compile-time constant that javac
 * copies into each class that reads it, so a changed value reaches those classes only after they
 * are recompiled.
 */
public interface IOslcConstants {
	
    String URL_ERROR_MESSAGE_DOCUMENTATION = "https://galbenia.net/wiki/bin/view/Main/ErrorMessages";
    
    /**
     * A dotted key string, not a value; its text ends in enabled, while the key in
     * OSLC_DISABLE_APPROVAL_COMMENTS ends in disabled, so the two switches read in opposite
     * senses.
     */
    String TRS_ARTIFICIAL_SKIPS_ENABLED = "com.ibm.rqm.oslc.service.trs.artificial.skips.enabled";
    
    String OSLC_DISABLE_APPROVAL_COMMENTS = "com.ibm.rqm.oslc.service.approval.comments.disabled";
 
    /**
     * Goes in front of the handler and message id, joined with SLASH, to form the message URIs
     * whose text is localized through XSLT.
     */
    String MESSAGE_KEY_PREFIX_XSLT_I18N = "xslt_i18n";
    
    // List delimiter used when formatting list of values in a string representation, e.g. a multi-valued property, or error message.
    String LIST_DELIMITER = ", "; //$NON-NLS-1$

    // Constant values
    String OPERATOR_EQ = "=";
    
    /**
     * Two characters long, so a scan for OPERATOR_EQ alone also finds a match at index 1 of this
     * text; a tokenizer has to try '!=' before '='.
     */
    String OPERATOR_NOT_EQ = "!=";
    
    String OPERATOR_GT = ">";
    
    String OPERATOR_LT = "<";

    /**
     * OPERATOR_GT and OPERATOR_LT are prefixes of the two-character forms, so any prefix-based
     * match has to test '>=' and '<=' first or it splits '>=' into '>' and a stray '='.
     */
    String OPERATOR_GT_EQ = ">=";
    
    String OPERATOR_LT_EQ = "<=";
    
    String VALUE_EMPTY = "";
    
    /**
     * Lower case; String.equals is case-sensitive, so 'Yes' or 'YES' equals this value only under
     * equalsIgnoreCase.
     */
    String YES = "yes";
    
    String NO = "no";
    
    /**
     * Upper case, unlike YES and NO, so an exact comparison has to use that case.
     */
    String VALUE_NONE = "NONE";
    
    String QUESTION = "?"; // Separator between resource URI and URI query parameters.
    
    String AMP = "&"; // Separator of URI query parameters, that is "&amp;" in an XML document, e.g. resources.xml?key1=value1&amp;key2=value2.
    
    /**
     * A bare comma, while LIST_DELIMITER adds a space after it; splitting a LIST_DELIMITER-joined
     * text such as 'a, b' on COMMA gives 'a' and ' b', with the space left on every item after the
     * first.
     */
    String COMMA = ",";
    
    String SIGN_COLON = ":";  // Delimiter used in prefixed values of vocabularies
    
    /**
     * The same characters that mark placeholders such as {0} in the URI templates and
     * XML_DECLARATION_ENCODING further down.
     */
    String LEFT_BRACE = "{"; //$NON-NLS-1$
    
    String RIGHT_BRACE = "}"; //$NON-NLS-1$
    
    /**
     * Also the separator inside CUSTOM_ATTRIBUTE_NAMESPACE_PREFIX_TEMPLATE and the last character
     * of CUSTOM_ATTRIBUTE_PROPERTY_DEFINITION.
     */
    String UNDERSCORE = "_"; //$NON-NLS-1$
    
    /**
     * The dot between the {2} and {3} placeholders in the resource URI templates; inside a regular
     * expression it must be escaped, which is why RESOURCE_PATTERN passes a piece ending in a
     * backslash just before it.
     */
    String PERIOD = ".";
    
    String LEFT_SQUARE_BRACKET = "[";
    
    String RIGHT_SQUARE_BRACKET = "]";
    
    /**
     * char form of QUOT, for per-character work such as charAt comparisons or String.indexOf(int);
     * the String form suits concatenation.
     */
    char CHAR_QUOT = '"';
    
    /**
     * char form of SIGN_COLON; a prefixed name like dcterms:title splits at its first colon into
     * the prefix dcterms and the local name title.
     */
    char CHAR_COLON = ':';
    
    String QUOT = "\"";
    
    /**
     * Ends most of the version-2 namespace URIs further down, for example NAMESPACE_URI_OSLC, so a
     * local name is appended directly after the '#'.
     */
    String SHARP = "#";
    
    /**
     * Joins path segments in the URI templates; NAMESPACE_URI_DC_TERMS and the deprecated
     * version-1 namespaces end in it rather than in SHARP.
     */
    String SLASH = "/";
    
    /**
     * Signs used to separate base URI value and simple value, e.g. the fragment in a URI ending with #id.
     */
    String[] EXTERNAL_URI_VALUE_SPLIT_SIGNS = {SHARP, QUESTION};
 
    /**
     * A value for the rel parameter of a Link header; LINK_HEADER_PARAMETER_PATTERN returns such a
     * value as its group 2.
     */
    String OSLC_EXTENDED_ERROR_REL_ALTERNATE = "alternate";
    
    /**
     * Suffix of message uri, required by Extended OSLC Errors 2.0.
     * <p>
     * Message id should have a suffix <em>useraction</em> to allow retrieve I18N message description.
     * I.e. for given message, e.g. QmHandler.AQM0204E, the full message uri will be: <em>QmHandler/AQM0204E/useraction</em>.
     * For I18N, supported by XSLT, full message uri will be <em>xslt_i18n/QmHandler/AQM0204E/useraction</em>.
     */
    String USER_ACTION_MESSAGE_ID_SUFFIX = "useraction";
    	  	
    /**
     * Starts with an underscore, which URI_QUERY_PARAM_KEY_PATTERN allows as a first character, so
     * the key passes that check; a request then reads like ...?_selector=abbrevDocument.
     */
    String RENDER_PARAM_SELECTOR = "_selector";
    
    /**
     * Value of '_selector' parameter to require full document.
     * The value of this parameter is "fullDocument".
     */
    String RENDER_PARAM_FULL_DOCUMENT = "fullDocument";
    
    /**
     * Value of '_selector' parameter to require abbreviated document.
     * For instance, in Dialog request resource shape, '_selector' parameter with value of 'abbrevDocument'
     * will ensure the retrieved resource shape dose not contain resource title, descriptions, e.g. dcterms,oslc_config:name, which are not used in OSLC Picker,
     * and hence to improve performance. 
     * The value of this parameter is "abbrevDocument".
     */
    String RENDER_PARAM_ABBREV_DOCUMENT = "abbrevDocument";
    
    // HTTP methods
    String HTTP_METHOD_HEAD = "HEAD"; //$NON-NLS-1$
    
    /**
     * HTTP method tokens are case-sensitive, unlike header names, so these must stay in upper
     * case.
     */
    String HTTP_METHOD_GET = "GET";
    
    String HTTP_METHOD_PUT = "PUT";
    
    String HTTP_METHOD_POST = "POST";
    
    String HTTP_METHOD_DELETE = "DELETE";
    
    /**
     * COPY comes from WebDAV rather than the core HTTP method set.
     */
    String HTTP_METHOD_COPY = "COPY";

    // HTTP headers
    String HTTP_HEADER_ETAG = "ETag"; //$NON-NLS-1$
    
    /**
     * Request header that sends back a value earlier received in HTTP_HEADER_ETAG; under HTTP, the
     * server refuses the request with status 412 when the resource's current tag no longer
     * matches.
     */
    String HTTP_HEADER_IF_MATCH = "If-Match";
    
    /**
     * HTTP field names are case-insensitive, so a lookup of a received header should not depend on
     * the capitalization held in these constants.
     */
    String HTTP_HEADER_ACCEPT = "Accept";
    
    /**
     * A Link value has the form <uri>; rel="name", as LINK_RELATION_PROFILE_POX shows;
     * LINK_HEADER_URI_PATTERN takes out the URI between the angle brackets.
     */
    String HTTP_HEADER_LINK = "Link"; //$NON-NLS-1$
    
    String HTTP_HEADER_CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$
    
    String HTTP_HEADER_LOCATION = "Location"; //$NON-NLS-1$
    
    /**
     * Carries a version string such as TWO_POINT_ZERO; OSLC 2.0 uses this header to tell version-2
     * exchanges from version-1 ones.
     */
    String HTTP_HEADER_OSLC_CORE_VERSION = "OSLC-Core-Version"; //$NON-NLS-1$
    
    String HTTP_HEADER_OSLC_TRS_VERSION = "OSLC-Trs-Version"; //$NON-NLS-1$
    
    String HTTP_HEADER_CACHE_CONTROL = "Cache-Control";
    
    String HTTP_HEADER_USER_AGENT = "User-Agent";
 
    String HTTP_HEADER_LQE_IGNORE_RESOURCE = "X-LQE-Ignore-Resource";
    
    /**
     * A Cache-Control directive rather than a header name; it is written max-age=N with N in
     * seconds, so max-age=3600 lets a cached copy be reused for one hour.
     */
    String HTTP_MAX_AGE = "max-age";
    
    String HTTP_X_LQE_OP_TYPE = "X-LQE-OP-TYPE";
    
    String HTTP_X_LQE_OP_ID = "X-LQE-OP-ID";

    String MEDIA_TYPE_HTML = "text/html";
    
    String MEDIA_TYPE_WILDCARD_HTML = "*/html"; //$NON-NLS-1$
    
    /**
     * The range that matches any media type in an Accept header; under HTTP content negotiation a
     * more specific range such as MEDIA_TYPE_HTML takes precedence over it.
     */
    String MEDIA_TYPE_WILDCARD = "*/*"; //$NON-NLS-1$

    String ENCODING_UTF8 = "UTF-8";
    
    String ENCODING_UTF16 = "UTF-16";
    
    /**
     * The java.io classes report UTF-8 under the historical name UTF8
     * (InputStreamReader.getEncoding, for instance), so a charset check may have to accept this
     * spelling as well as ENCODING_UTF8.
     */
    String ENCODING_UTF8_CANONICAL = "UTF8";
    
    /**
     * A declaration with no encoding; an XML parser then works out UTF-8 or UTF-16 from the byte
     * order mark or assumes UTF-8, so a body in any other charset needs XML_DECLARATION_ENCODING.
     */
    String XML_DECLARATION = "<?xml version=\"1.0\"?>";
    
    /**
     * Written in the product/version form that HTTP uses for User-Agent values.
     */
    String USER_AGENT_LQE = "LQE/1.0";
    
    String USER_AGENT_LDX = "LDX/1.0";

    /**
     * Version 2.0 of OSLC Service.
     */
    String TWO_POINT_ZERO = "2.0";

    /** Version 1.0 of OSLC Service. 
     * @deprecated
     **/
    @Deprecated
    String ONE_POINT_ZERO = "1.0";

    /**
     * {0} is the placeholder for the charset name; with ENCODING_UTF8 substituted the text becomes
     * <?xml version="1.0" encoding="UTF-8"?>.
     */
    String XML_DECLARATION_ENCODING = "<?xml version=\"1.0\" encoding=\"{0}\"?>";

    /**
     * Names of RDF serialization formats (RDF/XML, its abbreviated variant and Turtle) held as
     * plain strings, so a writer keyed by format name has to see these exact spellings.
     */
    String RDF_XML = "RDF/XML";
    
    String RDF_XML_ABBREVIATED = "RDF/XML-ABBREV";
    
    String RDF_TURTLE = "TURTLE";

    String RDF_PROPERTY_SHOW_XML_DECLARATION = "showXmlDeclaration";
    
    String RDF_PROPERTY_INDENT = "indent";
    
    String RDF_PROPERTY_TAB = "tab";
    
    String RDF_PROPERTY_WIDTH = "width";

    /**
     * Local names from RDF/XML syntax in the NAMESPACE_URI_RDF namespace: RDF is the root element
     * and Description a node element, read as rdf:RDF and rdf:Description once PREFIX_RDF is put
     * in front.
     */
    String RDF_ELEMENT_RDF = "RDF";
    
    String RDF_ELEMENT_DESCRIPTION = "Description";
    
    /**
     * In RDF/XML, rdf:about names a node by full URI, rdf:ID by a fragment resolved against the
     * document base, and rdf:resource gives the object of a property; RDF_ATTRIBUTE_LANG belongs
     * to the xml namespace (xml:lang), not to rdf.
     */
    String RDF_ATTRIBUTE_ABOUT = "about";
    
    String RDF_ATTRIBUTE_ID = "ID";
    
    String RDF_ATTRIBUTE_RESOURCE = "resource";
    
    String RDF_ATTRIBUTE_LANG = "lang"; 
    
    /**
     * rdf:parseType takes RDF_CONSTANT_LITERAL or RDF_CONSTANT_RESOURCE: Literal keeps the element
     * content as an XML literal, and Resource turns it into a blank node without a nested
     * rdf:Description.
     */
    String RDF_ATTRIBUTE_PARSE_TYPE = "parseType";
    
    /**
     * rdf:datatype holds a datatype URI such as VALUE_TYPE_URI_BOOLEAN or
     * VALUE_TYPE_URI_DATE_TIME.
     */
    String RDF_ATTRIBUTE_DATATYPE = "datatype";
    
    String RDF_CONSTANT_LITERAL = "Literal";
    
    String RDF_CONSTANT_RESOURCE = "Resource";
    
    // Request parameters
    String REQ_PARAM_OSLC_WHERE = "oslc.where"; //$NON-NLS-1$
    
    /**
     * The OSLC query keys start with a letter and contain only letters and dots, so each passes
     * URI_QUERY_PARAM_KEY_PATTERN; a query reads like base + QUESTION + oslc.select=* + AMP +
     * oslc.where=....
     */
    String REQ_PARAM_OSLC_PROPERTIES = "oslc.properties"; //$NON-NLS-1$

    String REQ_PARAM_OSLC_SELECT = "oslc.select"; //$NON-NLS-1$
    
    /**
     * In OSLC query syntax oslc.prefix declares extra prefix bindings as name=<namespace> pairs;
     * short names like the PREFIX_ constants below can appear on the left of each pair.
     */
    String REQ_PARAM_OSLC_PREFIX = "oslc.prefix";
    
    /**
     * Query parameter of local configuration context URI.
     */
    String REQ_PARAM_CONFIG_LC= "oslc_config.context";
    
    // XML namespace prefixes
    String PREFIX_DC = "dc";
    
    /**
     * dc and dcterms stand for the two Dublin Core vocabularies, elements
     * (NAMESPACE_URI_DC_ELEMENTS) and terms (NAMESPACE_URI_DC_TERMS), so PROPERTY_DC_TITLE and
     * PROPERTY_DCTERMS_TITLE name different properties that share the local name title.
     */
    String PREFIX_DCTERMS = "dcterms";
    
    String PREFIX_FOAF = "foaf";
    
    /**
     * Joined with SIGN_COLON ahead of a local name in each PROPERTY_RQM_QM_ constant below, as in
     * rqm_qm:verdict.
     */
    String PREFIX_RQM_QM = "rqm_qm";
    
    String PREFIX_RQM_AUTO = "rqm_auto";

    String PREFIX_RQM_PROCESS = "rqm_process";
    
    String PREFIX_RQM_LM = "rqm_lm";

    String PREFIX_OSLC = "oslc";
    
    String PREFIX_OSLC_CM = "oslc_cm";
    
    String PREFIX_OSLC_QM = "oslc_qm";
    
    String PREFIX_OSLC_AUTO = "oslc_auto";
    
    String PREFIX_OSLC_RM = "oslc_rm";

    /**
     * Same text as the part of REQ_PARAM_CONFIG_LC before its dot; in that query key a dot, not a
     * colon, separates prefix and local name.
     */
    String PREFIX_OSLC_CONFIG = "oslc_config";
    
    /**
     * trs1 and trs2 keep two tracked-resource-set vocabularies apart; the value types further down
     * are built on NAMESPACE_URI_JAZZ_TRS_1 and NAMESPACE_URI_JAZZ_TRS_2 and carry the matching
     * digit in their names.
     */
    String PREFIX_JAZZ_TRS1 = "trs1";
    
    String PREFIX_JAZZ_TRS2 = "trs2";
    
    String PREFIX_JAZZ_ACP = "acp";
    
    String PREFIX_CALM = "calm";
    
    String PREFIX_RDF = "rdf";
    
    String PREFIX_RDFS = "rdfs";
    
    /**
     * Prefix of XML Schema (xs), but it is widely used as "xsd".
     */
    String PREFIX_XSD = "xsd";
    
    /**
     * Reserved by the XML Namespaces rules for declaring prefixes, as in xmlns:dcterms="..."; it
     * is never itself bound to a namespace.
     */
    String PREFIX_XMLNS = "xmlns";
    
    String PREFIX_BP = "bp";
    
    String PREFIX_LDP = "ldp";
    
    String PREFIX_OWL = "owl";
    
    String PREFIX_TRSPATCH = "trspatch";
    
    String PREFIX_PROCESS = "process";
    
    String PREFIX_SKOS = "skos";
    
    String PREFIX_ACC = "acc";
    
    /**
     * The XML Namespaces rules fix this prefix to NAMESPACE_URI_XML and forbid binding it to
     * anything else; RDF_ATTRIBUTE_LANG is used under it as xml:lang.
     */
    String PREFIX_XML = "xml";
    
    String PREFIX_OSLC_CMX = "cmx";
    
    String PREFIX_JRS = "jrs";
    
    // OSLC core properties
    String PROPERTY_WILDCARD = "*";

    /**
     * Bare local names with no prefix; the PROPERTY_DC_, PROPERTY_DCTERMS_ and PROPERTY_FOAF_
     * constants further down put a prefix in front, so renaming one of these changes each prefixed
     * form built from it.
     */
    String PROPERTY_CONTRIBUTOR = "contributor";

    String PROPERTY_NAME = "name";

    String PROPERTY_MBOX = "mbox";

    String PROPERTY_NICK = "nick";

    String PROPERTY_CREATED = "created";

    String PROPERTY_CREATOR = "creator";

    String PROPERTY_DESCRIPTION = "description";

    String PROPERTY_IDENTIFIER = "identifier";

    String PROPERTY_MODIFIED = "modified";

    String PROPERTY_SUBJECT = "subject";

    String PROPERTY_ABSTRACT = "abstract";

    String PROPERTY_CATEGORY = "category";

    /**
     * shortId and the next constant, shortIdentifier, are different local names: the first is used
     * with PREFIX_OSLC (oslc:shortId), the second with PREFIX_RQM_QM (rqm_qm:shortIdentifier).
     */
    String PROPERTY_SHORT_ID = "shortId";

    String PROPERTY_SHORT_IDENTIFIER = "shortIdentifier";

    String PROPERTY_TITLE = "title";
    
    /**
     * Its text is testCaseName, not title; the dc: and rqm_qm: forms below are built from it and
     * read dc:testCaseName and rqm_qm:testCaseName.
     */
    String PROPERTY_TESTCASE_TITLE = "testCaseName";

    String PROPERTY_LABEL = "label";
    
    // properties defined in calmServices.
    String PROPERTY_DOMAIN = "domain";

    String PROPERTY_IS_DEFINED_BY = "isDefinedBy";

    String PROPERTY_DIALOG = "dialog";

    /**
     * hintHeight and hintWidth are the OSLC delegated-dialog size hints, given alongside
     * PROPERTY_DIALOG.
     */
    String PROPERTY_HINT_HEIGHT = "hintHeight";

    String PROPERTY_HINT_WIDTH = "hintWidth";

    // PROPERTY_SHORT_TITLE is used for resource shape
    String PROPERTY_SHORT_TITLE = "shortTitle";

    String PROPERTY_MODIFIED_BY = "modifiedBy";

    String PROPERTY_RELATION = "relation";

    String PROPERTY_INSTANCE_SHAPE = "instanceShape";

    // Service Provider properties
    String PROPERTY_SERVICE_PROVIDER = "serviceProvider";

    String PROPERTY_SERVICE = "service";

    String PROPERTY_USAGE = "usage";

    String PROPERTY_QUERY_CAPABILITY = "queryCapability";

    /**
     * In OSLC service descriptions a queryCapability holds a queryBase URI; a query goes to that
     * URI with oslc.where and the other REQ_PARAM_OSLC_ keys appended.
     */
    String PROPERTY_QUERY_BASE = "queryBase";

    String PROPERTY_RESOURCE_TYPE = "resourceType";

    String PROPERTY_FRIENDS = "friends";

    String PROPERTY_ROOT_SERVICES = "rootServices";

    String PROPERTY_CM_SERVICE_PROVIDERS = "cmServiceProviders";
    
    // Dialog properties
    String PROPERTY_SELECTION_DIALOG = "selectionDialog";

    // RequirementCollection properties
    String PROPERTY_RELATED_CHANGE_REQUEST = "relatedChangeRequest";

    String PROPERTY_TESTS_DEVELOPMENT_PLAN = "testsDevelopmentPlan";

    String PROPERTY_USES_TEST_CASE = "usesTestCase";

    // Requirement properties
    String PROPERTY_VALIDATES_REQUIREMENT_COLLECTION = "validatesRequirementCollection";

    String PROPERTY_TESTS_CHANGE_REQUEST = "testsChangeRequest";

    String PROPERTY_USES_TEST_SCRIPT = "usesTestScript";

    String PROPERTY_EXECUTION_INSTRUCTIONS = "executionInstructions";

    String PROPERTY_VALIDATES_REQUIREMENT = "validatesRequirement";

    // TestPlan properties
    String PROPERTY_BLOCKED_BY_CHANGE_REQUEST = "blockedByChangeRequest";

    String PROPERTY_RUNS_ON_TEST_ENVIRONMENT = "runsOnTestEnvironment"; // testEnvironment

    String PROPERTY_RUNS_ON_DEPLOYMENT = "runsOnDeployment";
    
    String PROPERTY_REPORTS_ON_TEST_PLAN = "reportsOnTestPlan";
    
    String PROPERTY_RUNS_TEST_CASE = "runsTestCase";

    // TestResult properties
    String PROPERTY_STATUS = "status";

    // TestExecutionRecord properties
    String PROPERTY_MESSAGE = "message";

    String PROPERTY_STATUS_CODE = "statusCode";
    
    String PROPERTY_AFFECTED_BY_CHANGE_REQUEST = "affectedByChangeRequest";
    
    String PROPERTY_EXECUTES_TEST_SCRIPT = "executesTestScript";
    
    // Automation request/plan

    String PROPERTY_EXECUTES_ON_ADAPTER = "executesOnAdapter";

    // Automation agent
    String PROPERTY_WORKAVAILABLE = "workAvailable";

    String PROPERTY_WORKAVAILABLE_URL = "workAvailableUrl";
    
    String PROPERTY_ASSIGNEDWORK_URL = "assignedWorkUrl";

    // Automation agent
    String PROPERTY_POLLING_INTERVAL = "pollingInterval";
    String PROPERTY_HOSTNAME = "hostname";
    String PROPERTY_FQDN = "fullyQualifiedDomainName";
    String PROPERTY_IP_ADDRESS = "ipAddress";
    String PROPERTY_MAC_ADDRESS = "macAddress";
    String PROPERTY_CAPABILITY = "capability";
    String PROPERTY_RUNS_ON_MACHINE = "runsOnMachine";
    /**
     * startTime is joined with two prefixes below, giving both rqm_auto:startTime and
     * rqm_qm:startTime; only the prefix tells them apart.
     */
    String PROPERTY_START_TIME = "startTime";
    String PROPERTY_END_TIME = "endTime";
    String PROPERTY_STATUS_RESPONSE = "statusResponse";
    String PROPERTY_EXPECTED_RESULT = "expectedResult";
    String PROPERTY_ACTUAL_RESULT = "actualResult";
    String PROPERTY_COMMENT = "comment";
    String PROPERTY_STEP_TYPE = "stepType";
    String PROPERTY_TEST_SUITE_RESULT = "testSuiteResult";
    String PROPERTY_HAS_TEST_RESULT = "hasTestResult";

    // WorkRequest
    String PROPERTY_PROGRESS = "progress";

    String PROPERTY_TAKEN = "taken";

    String PROPERTY_REQUEST_TYPE = "requestType";

    String PROPERTY_PRODUCED_BY_TEST_EXECUTION_RECORD = "producedByTestExecutionRecord";
    
    String PROPERTY_REPORTS_ON_TEST_CASE = "reportsOnTestCase";

    // Paged results properties
    String PROPERTY_NEXT_PAGE = "nextPage";
    
    /**
     * Also joined with PREFIX_RQM_QM as PROPERTY_RQM_QM_TOTAL_COUNT.
     */
    String PROPERTY_TOTAL_COUNT = "totalCount";
    
    String PROPERTY_SCORE = "score";
    
    // Property definition
    String PROPERTY_DESCRIBES = "describes";

    String PROPERTY_PROPERTY = "property";

    /**
     * Differs from the next constant by one letter: in OSLC resource shapes, allowedValues points
     * to a resource listing the choices, and allowedValue names each choice; only the singular has
     * an oslc: form below, PROPERTY_OSLC_ALLOWED_VALUE.
     */
    String PROPERTY_ALLOWED_VALUES = "allowedValues";
    
    String PROPERTY_ALLOWED_VALUE = "allowedValue";

    String PROPERTY_DEFAULT_VALUE = "defaultValue";

    String PROPERTY_HIDDEN = "hidden";

    String PROPERTY_IS_MEMBER_PROPERTY = "isMemberProperty";

    String PROPERTY_MAX_SIZE = "maxSize";

    /**
     * In a resource shape its object is one of the four OCCURS_URI_ values.
     */
    String PROPERTY_OCCURS = "occurs";

    String PROPERTY_PROPERTY_DEFINITION = "propertyDefinition";

    String PROPERTY_RANGE = "range";

    String PROPERTY_READ_ONLY = "readOnly";

    /**
     * In a resource shape its object is REPRESENTATION_URI_REFERENCE, REPRESENTATION_URI_INLINE or
     * REPRESENTATION_URI_EITHER.
     */
    String PROPERTY_REPRESENTATION = "representation";

    /**
     * Its object is a value type URI such as VALUE_TYPE_URI_STRING or VALUE_TYPE_URI_RESOURCE.
     */
    String PROPERTY_VALUE_TYPE = "valueType";
    
    String PROPERTY_VALUE = "value";
    
    String PROPERTY_NUMERIC_VALUE = "numericValue";
    
    String PROPERTY_DATETIME_VALUE = "dateTimeValue";
    
    String PROPERTY_VALUE_SHAPE = "valueShape";

    // EventLog Properties
    String PROPERTY_TYPE = "type";

    String PROPERTY_CUTOFF_EVENT = "cutoffEvent";

    String PROPERTY_MEMBER = "member";

    String PROPERTY_BASE = "base";

    String PROPERTY_PAGE_NUM = "pageNum";

    String PROPERTY_DATE = "date";

    // TRS properties
    String PROPERTY_CHANGELOG = "changeLog";

    String PROPERTY_CHANGES = "changes";

    String PROPERTY_CHANGE = "change";

    String PROPERTY_MEMBERSHIP_RESOURCE = "membershipResource";

    String PROPERTY_HAS_MEMBER_RELATION = "hasMemberRelation";

    /**
     * In a TRS change log each change event carries an order number, and a base's cutoffEvent
     * names the newest event the base already reflects, so a reader replays only events ordered
     * after it.
     */
    String PROPERTY_ORDER = "order";

    String PROPERTY_CHANGED = "changed";

    String PROPERTY_BEFORE_ETAG = "beforeEtag";

    String PROPERTY_AFTER_ETAG = "afterEtag";

    // New TRS patch properties
    String PROPERTY_RDF_PATCH = "rdfPatch";

    // Configuration
    String PROPERTY_SELECTIONS = "selections";

    String PROPERTY_SELECTS = "selects";

    String PROPERTY_PREVIOUS = "previous";

    String PROPERTY_ACCESS_CONTROL = "accessControl";

    // Container
    String PROPERTY_CONTAINER_SORT_PREDICATES = "containerSortPredicates";

    String PROPERTY_ORDER_INDEX = "orderIndex";

    // Automation
    String PROPERTY_PARAMETER_DEFINITION = "parameterDefinition";

    String PROPERTY_STATE = "state";

    String PROPERTY_DESIRED_STATE = "desiredState";

    String PROPERTY_VERDICT = "verdict";

    String PROPERTY_STEP_RESULTS_UPDATE_STATUS = "stepResultsUpdateStatus";

    //automation
    String PROPERTY_INPUT_PARAMETER = "inputParameter";

    String PROPERTY_OUTPUT_PARAMETER = "outputParameter";
    
    String PROPERTY_EXECUTES_AUTOMATION_PLAN = "executesAutomationPlan";

    String PROPERTY_REPORTSON_AUTOMATION_PLAN = "reportsOnAutomationPlan";
    
    //Build
    String PROPERTY_BUILD_DEFINITION = "buildDefinition";
    
    String PROPERTY_BUILD_RECORD = "buildRecord";
    
    String PROPERTY_BUILD_PROVIDER_TYPE_ID = "buildProviderTypeId";
    
    String PROPERTY_PRODUCEDBY_AUTOMATION_REQUEST = "producedByAutomationRequest";

    // automation result
    String PROPERTY_EXECUTED_ON_BUILD = "executedOnBuild";
    
    String PROPERTY_EXECUTED_ON_MACHINE = "executedOnMachine";
    
    String PROPERTY_EXECUTED_ON_DEPLOYMENT = "executedOnDeployment";
    
    String PROPERTY_CONTRIBUTION = "contribution";
    
    String PROPERTY_WEBID = "webId";

    String PROPERTY_UPLOAD_ATTACHMENT_URL = "uploadAttachmentUrl";

    String PROPERTY_STATE_URL = "stateUrl";

    String PROPERTY_ATTACHMENT = "attachment";

    String PROPERTY_STEP_RESULT = "stepResult";
    
    // Request header property, used for copy from OSLC REST POST request.
    String PROPERTY_COPY_OPTIONS = "X-com-ibm-rqm-copy-options";
    
    // Copy option - include back-links from unselected resources. 
    String PROPERTY_COPY_OPTION_INCLUDE_BACKLINKS = "include-backlinks";

    /**
     * Same text as INVERSE_PROPERTY_VALIDATED_BY; only the inverse one is made into a full URI, in
     * the RM namespace.
     */
    String PROPERTY_VALIDATED_BY = "validatedBy";
    
    String PROPERTY_USES = "uses";
    
    String PROPERTY_FILTER = "filter";
    
    String PROPERTY_INVERSE_PROPERTY_DEFINITION = "inversePropertyDefinition";
    
    String PROPERTY_INVERSE_PROPERTY_LABEL = "inversePropertyLabel";
    
    /**
     * Property namespace prefix, used in its local name, to specify filter <em>TestData</em> base <em>QueryResult</em> in requirement shape.
     */
    String PROPERTY_FILER_BASE = "filerBase"; // Don't change it.
    
    String PROPERTY_FILTER_BASE = "filterBase"; // Correct spelling.
    
    String PROPERTY_SOFT_DELETED = "softDeleted";
    
    // Configuration
    String PROPERTY_COMPONENT = "component";
    
    String PROPERTY_MUTABLE = "mutable";
    
    String PROPERTY_ACTION = "action";
    
    String PROPERTY_CONTAINS_RELATION = "containsRelation";
    
    String PROPERTY_SUPPORTS_GLOBAL_CONFIGURATIONS = "supportsGlobalConfigurations";
    
    String PROPERTY_COPIED_FROM = "copiedFrom";
    
    String PROPERTY_COPIED_ROOT = "copiedRoot";
    
    String PROPERTY_IS_INCLUDE_BUILDIN_VARIABLES = "isIncludeBuiltInVariables";

    String PROPERTY_IS_LOCKED = "isLocked";
    
    // TestPlan
    String PROPERTY_CONTAINS_TEST_SCRIPT_STEP = "containsTestScriptStep";
    
    // TestExecutionRecord
    String PROPERTY_MANAGED_BY_ADAPTER = "managedByAdapter";
    
    String PROPERTY_EXECUTED_ON_ADAPTER = "executedOnAdapter";
    
    String PROPERTY_IS_MANAGED_BY_ADAPTER = "isManagedByAdapter";
    
    // Precondition
    String PROPERTY_SHARE_PREFIX = "sharePrefix";
    String PROPERTY_FULL_PATH = "fullPath";
    String PROPERTY_RELATIVE_PATH = "relativePath";
    
    // Planning
    String PROPERTY_HAS_WORKFLOW_STATE = "hasWorkflowState";
    
    // Test script
    String PROPERTY_SCRIPT_TYPE = "scriptType";
    
    //  Test Script Step
    String PROPERTY_SCRIPT_STEP_TYPE = "scriptStepType";
    
    // TestPlan/TestCase RTC Approval
    String PROPERTY_TEAM_AREA = "teamArea";
    
    String PROPERTY_APPROVAL = "approval";

    // TestPlan
    String PROPERTY_HAS_CHILD_PLAN = "hasChildPlan";
    
    // Custom attributes
    String PROPERTY_CUSTOM_ATTRIBUTE = "customAttribute";
    
    // Auto
    String PROPERTY_ESIGNATURE = "eSignature";
    
    String PROPERTY_PLANNING_EFFORT = "planningEffort";
    
    String PROPERTY_EXECUTION_EFFORT = "executionEffort";
    
    String PROPERTY_KEY_DATE = "keyDate";
    
    String PROPERTY_OBJECTIVE_STATUS = "objectiveStatus";
    
    String PROPERTY_OBJECTIVE_STATUS_GROUP = "objectiveStatusGroup";
    
    String PROPERTY_QUALITY_OBJECTIVES = "qualityObjectives";
    
    String PROPERTY_ENTRY_CRITERIA = "entryCriteria";
    
    String PROPERTY_EXIT_CRITERIA = "exitCriteria";
    
    String PROPERTY_RESOURCE = "resource";
    
    String PROPERTY_PLATFORM_COVERAGE = "platformCoverage";
    
    String PROPERTY_HAS_PRIORITY = "hasPriority";
    
    String PROPERTY_PROJECT_AREA = "projectArea";
    
    String PROPERTY_RISK = "risk";
    
    String PROPERTY_SNAPSHOT = "snapshot";
    
    String PROPERTY_TEST_SCHEDULE = "testSchedule";
    
    String PROPERTY_CONTAINS_TEST_SUITE = "containsTestSuite";
    
    String PROPERTY_DUE_DATE = "dueDate";
    
    /**
     * The text is cumulativeStateChangeDate, longer than the constant name suggests;
     * PROPERTY_RQM_QM_CUMULATIVE_STATE_DATE carries the same local name.
     */
    String PROPERTY_CUMULATIVE_STATE_DATE = "cumulativeStateChangeDate";
    
    String PROPERTY_CUMULATIVE_STATE = "cumulativeState";
    
    String PROPERTY_FORMAL_REVIEW = "formalReview";
    
    String PROPERTY_APPROVAL_DESCRIPTOR = "approvalDescriptor";
    
    String PROPERTY_APPROVAL_STATUS = "approvalStatus";
    
    String PROPERTY_STATE_CHANGE_DATE = "stateChangeDate";

    /*
     * ApprovalDescriptor specifies the name of the comment that is used to record decisions;
     */
    String PROPERTY_APPROVAL_COMMENT = "approvalComment";

    /*
     * ApprovalDescriptor specifies the name of a general comment that is used to record comments about the state of the
     * approval.
     */
    String PROPERTY_GENERAL_COMMENT = "generalComment";

    // Approval
    String PROPERTY_ACTUAL_VALUE = "actualValue";

    // Keydate
    String PROPERTY_OBJECTIVE = "objective";

    // QualityGoal
    String PROPERTY_IS_REQUIRED = "isRequired";
    
    // TestPlan
    String PROPERTY_RICH_TEXT_SECTION = "richTextSection";
    
    // Section
    String PROPERTY_CONTENT = "content";
    
    String PROPERTY_START_DATE = "startDate";
        
    String PROPERTY_END_DATE = "endDate";
    
    String PROPERTY_EXPECTED_START_DATE = "expectedStartDate";
    
    String PROPERTY_EXPECTED_END_DATE = "expectedEndDate";
    
    String PROPERTY_DURATION = "duration";
    
    String PROPERTY_EXPECTED_DURATION = "expectedDuration";
    
    String PROPERTY_ITERATION = "iteration";
    
    String PROPERTY_EXPECTED_DEFECT_NUMBER = "expectedDefectNumber";
    
    String PROPERTY_EXPECTED_TOTAL_POINTS = "expectedTotalPoints";
    
    String PROPERTY_EXPECTED_VALIDITY_RATE = "expectedValidityRate";
    
    String PROPERTY_TARGET_TESTPLAN = "targetTestPlan";
    
    //Shape
    String PROPERTY_REVISION = "revision";
    
    String PROPERTY_RISK_LEVEL = "riskLevel";
    
    // RiskFactor
    String PROPERTY_COST = "cost";
    
    String PROPERTY_WEIGHT = "weight";
    
    String PROPERTY_PROBABILITY = "probability";
    
    String PROPERTY_MITIGATION_ACTION = "mitigationAction";
    
    String PROPERTY_CURRENT_IMPACT = "currentImpact";
    
    // Risk
    String PROPERTY_RISK_SCORE = "riskScore";
    
    String PROPERTY_RISK_FACTOR = "riskFactor";
    
    /**
     * The text is riskLevelOfCommunityAssessment, with the words in a different order from the
     * constant name.
     */
    String PROPERTY_COMMUNITY_ASSESSMENT_RISK_LEVEL = "riskLevelOfCommunityAssessment";
    
    String PROPERTY_VERY_HIGH_AMOUNT = "veryHighAmount";
    
    String PROPERTY_HIGH_AMOUNT = "highAmount";
    
    String PROPERTY_NEUTRAL_AMOUNT = "neutralAmount";
    
    String PROPERTY_VERY_LOW_AMOUNT = "veryLowAmount";
    
    String PROPERTY_LOW_AMOUNT = "lowAmount";
    
    String PROPERTY_RISK_COMMENT = "riskComment";
    
    String PROPERTY_REASON = "reason";
    
//  TestStep
    String PROPERTY_LINKED_KEYWORD = "linkedKeyword";
    
    String PROPERTY_INCLUDED_IN_TEST_SCRIPT = "includedInTestScript";
    
    // TestPlan
    String PROPERTY_INDEX = "index";
    
    String PROPERTY_ESTIMATE = "estimate";
    
    String PROPERTY_TIME_SPENT = "timeSpent";
    
    String PROPERTY_PRODUCES_TEST_RESULT = "producesTestResult";
    
    String PROPERTY_CURRENT_TEST_RESULT = "currentTestResult";
    
    String PROPERTY_LAST_ROLLUP_RESULT = "lastRollupResult";
    
    String PROPERTY_LAST_PASSED_TEST_RESULT = "lastPassedTestResult";
    
    String PROPERTY_LAST_FAILED_TEST_RESULT = "lastFailedTestResult";
    
    String PROPERTY_ACTIVITY = "activity";
    
    String PROPERTY_IS_SUSPECT = "isSuspect";
    
    String PROPERTY_TEST_CASE_RECORD_SELECTION_CRITERIA = "testCaseRecordSelectionCriteria";
    
    // AutomationRequest
    String PROPERTY_TRIGGER = "trigger";
    
    // TestDataPool
    String PROPERTY_VARIABLE = "variable";
    
    // Variable
    String PROPERTY_IS_CURRENT = "isCurrent";
    
    String PROPERTY_IS_CURRENT_FOR_BUILD = "isCurrentForBuild";
    
    String PROPERTY_IS_ROLLUP = "isRollup";
    
    /**
     * The text is numberOfIterations, not the order the constant name gives.
     */
    String PROPERTY_ITERATIONS_NUMBER = "numberOfIterations";
    
    String PROPERTY_LOG = "log";
    
    // Test result
    String PROPERTY_POINTS_ATTEMPTED = "pointsAttempted";
    
    String PROPERTY_POINTS_BLOCKED = "pointsBlocked";
    
    String PROPERTY_POINTS_FAILED = "pointsFailed";
    
    String PROPERTY_POINTS_INCONCLUSIVE = "pointsInconclusive";
    
    String PROPERTY_POINTS_PASSED = "pointsPassed";
    
    String PROPERTY_POINTS_DEFERRED = "pointsDeferred";
    
    String PROPERTY_POINTS_SKIPPED = "pointsSkipped";
    
    String PROPERTY_POINTS_PERM_FAILED = "pointsPermFailed";
    
    String PROPERTY_POINTS_COMPLETED = "pointsCompleted";
    
    /**
     * Each points counter from pointsAttempted through totalPoints has an rqm_qm: form below, for
     * example PROPERTY_RQM_QM_POINTS_PASSED.
     */
    String PROPERTY_TOTAL_POINTS = "totalPoints";
    
    String PROPERTY_CONTAINS_STEP_RESULT = "containsStepResult";
    
    /**
     * These four workflow-state names take PREFIX_RQM_PROCESS, not PREFIX_RQM_QM, in the prefixed
     * forms below, as in rqm_process:testcaseWorkflowState.
     */
    String PROPERTY_TESTCASE_WORKFLOW_STATE = "testcaseWorkflowState";
    
    String PROPERTY_TESTPLAN_WORKFLOW_STATE = "testplanWorkflowState";
    
    String PROPERTY_TESTSCRIPT_WORKFLOW_STATE = "testscriptWorkflowState";
    
    String PROPERTY_TESTSUITE_WORKFLOW_STATE = "testsuiteWorkflowState";
    
    String PROPERTY_TESTED_BY = "testedBy";
    
    String PROPERTY_CHANNEL = "channel";
    
    String PROPERTY_USES_TEST_DATA = "usesTestData";
    
    String PROPERTY_INCLUDED_IN_TESTSUITE_RESULT = "includedInTestSuiteResult";
    
    String PROPERTY_EXECUTION_VARIABLE = "executionVariable";
    
    String PROPERTY_EXECUTION_VARIABLE_VALUE = "executionVariableValue";
    
    String PROPERTY_IS_ARCHIVED = "isArchived";
    
    // LDX criteria
    String PROPERTY_COLUMN_NAME = "columnName";
    
    String PROPERTY_OPERATOR = "operator";
    
    String PROPERTY_TARGET_VALUE = "targetValue";
    
    // Switch Dataset
    String PROPERTY_EVALUATOR = "evaluator";
    
    String PROPERTY_DATA_TYPE = "dataType";
    
    // verticals
    String PROPERTY_PARENT_FAMILY = "parentFamily";
    
    String PROPERTY_DESCENDANT = "descendant";
    
    // channel result
    String PROPERTY_CHANNEL_ATTRIBUTE = "channelAttribute";
    
    // test suite
    String PROPERTY_IS_HALT_ON_FAILURE = "isHaltOnFailure";
   
    String PROPERTY_HAS_PASSED_VARIABLE = "hasPassedVariable";
    
    String PROPERTY_IS_SEQUENTIAL_EXECUTION = "isSequentialExecution";
    
    String PROPERTY_IS_SCRIPT_EXECUTION = "isScriptExecution";
    
    String PROPERTY_TEST_SUITE_ELEMENT = "testSuiteElement";
    
    String PROPERTY_TEST_CELL = "testCell";
    
    String PROPERTY_PRODUCES_TEST_SUITE_RESULT = "producesTestSuiteResult";
    
    String PROPERTY_CURRENT_TEST_SUITE_RESULT = "currentTestSuiteResult";
    
    String PROPERTY_LAST_PASSED_TEST_SUITE_RESULT = "lastPassedTestSuiteResult";
    
    String PROPERTY_LAST_FAILED_TEST_SUITE_RESULT = "lastFailedTestSuiteResult";
    
    String PROPERTY_RUNS_TEST_SUITE = "runsTestSuite";
    
    String PROPERTY_PRODUCED_BY_TEST_SUITE_EXECUTION_RECORD = "producedByTestSuiteExecutionRecord";
    
    String PROPERTY_REPORTS_ON_TEST_SUITE = "reportsOnTestSuite";
    
    String PROPERTY_TEST_EXECUTION_SUITE_ELEMENT = "testExecutionSuiteElement";
    
    String PROPERTY_TEST_EXECUTION_SUITE_SCRIPT_ELEMENT = "testExecutionSuiteScriptElement";
    
    String PROPERTY_NUMBER_OF_BLOCKED_TEST_CASES = "numberOfBlockedTestCases";
    
    /**
     * The text is numberOfDeferredTestCases; the constant name's spelling does not carry over into
     * the value.
     */
    String PROPERTY_NUMBER_OF_DEFEERED_TEST_CASES = "numberOfDeferredTestCases";
    
    String PROPERTY_NUMBER_OF_ERROR_TEST_CASES = "numberOfErrorTestCases";
    
    String PROPERTY_NUMBER_OF_FAILED_TEST_CASES = "numberOfFailedTestCases";
    
    String PROPERTY_NUMBER_OF_INCOMPLETE_TEST_CASES = "numberOfIncompleteTestCases";
    
    String PROPERTY_NUMBER_OF_INCONCLUSIVE_TEST_CASES = "numberOfInconclusiveTestCases";
    
    String PROPERTY_NUMBER_OF_INPROGRESS_TEST_CASES = "numberOfInprogressTestCases";
    
    String PROPERTY_NUMBER_OF_NOT_STARTED_TEST_CASES = "numberOfNotStartedTestCases";
    
    String PROPERTY_NUMBER_OF_PARTIALLY_BLOCKED_TEST_CASES = "numberOfPartiallyBlockedTestCases";
    
    String PROPERTY_NUMBER_OF_PASSED_TEST_CASES = "numberOfPassedTestCases";
    
    String PROPERTY_NUMBER_OF_PAUSED_TEST_CASES = "numberOfPausedTestCases";
    
    String PROPERTY_NUMBER_OF_PERM_FAILED_TEST_CASES = "numberOfPermFailedTestCases";
    
    String PROPERTY_NUMBER_OF_TOTAL_TEST_CASES = "numberOfTotalTestCases";
    
    /**
     * Unlike the numberOf...TestCases names above, the script-step counters use a
     * scriptStepCount... form, and the total is plain scriptStepCount with no suffix.
     */
    String PROPERTY_NUMBER_OF_ATTEMPTED_SCRIPT_STEPS = "scriptStepCountAttempted";
    
    String PROPERTY_NUMBER_OF_BLOCKED_SCRIPT_STEPS = "scriptStepCountBlocked";
    
    String PROPERTY_NUMBER_OF_DEFERRED_SCRIPT_STEPS = "scriptStepCountDeferred";
    
    String PROPERTY_NUMBER_OF_SKIPPED_SCRIPT_STEPS = "scriptStepCountSkipped";
    
    String PROPERTY_NUMBER_OF_FAILED_SCRIPT_STEPS = "scriptStepCountFailed";
    
    String PROPERTY_NUMBER_OF_INCONCLUSIVE_SCRIPT_STEPS = "scriptStepCountInconclusive";
    
    String PROPERTY_NUMBER_OF_PASSED_SCRIPT_STEPS = "scriptStepCountPassed";
    
    String PROPERTY_NUMBER_OF_PERM_FAILED_SCRIPT_STEPS = "scriptStepCountPermFailed";
    
    String PROPERTY_NUMBER_OF_TOTAL_SCRIPT_STEPS = "scriptStepCount";
    
    String PROPERTY_IS_VERSION_OF = "isVersionOf";
    
    String PROPERTY_TEMPLATE = "template";
    
    String PROPERTY_RECORD_SELECTION_CRITERIA = "recordSelectionCriteria";
    
    String PROPERTY_PLAN_DETAIL = "planDetail";
    
    // Concept
    String PROPERTY_BROADER = "broader";
    
    String PROPERTY_NARROWER = "narrower";
    
    String PROPERTY_SCOPE = "scope";
    
    String PROPERTY_IS_MULTI_SELECTABLE = "isMultiSelectable";
    
    // TestEnvironment
    String PROPERTY_ACCESS_CONTEXT = "accessContext";
    
    String PROPERTY_LAB_RESOURCE_DESCRIPTION = "labResourceDescription";
    
    // Channel Script
    String PROPERTY_ASSOCIATES_CHANNEL_SCRIPT = "associatesChannelScript";
    
    String PROPERTY_DEFAULT_TEST_SCRIPT = "defaultTestScript";
    
    String PROPERTY_COMPARE = "compare";
    
    // TestDataVariable
    String PROPERTY_INCLUDED_IN_TEST_RESULT = "includedInTestResult";
    
    String PROPERTY_SAME_AS = "sameAs";
    
    String PROPERTY_TEST_DATA_VARIABLE = "testDataVariable";
    
    // PlatformCoverage
    String PROPERTY_OPERATING_SYSTEM = "operatingSystem";    
    /**
     * The text is cPU with a lower-case first letter; CoverageAttribute.CPU returns it from
     * getPropertyName, and PROPERTY_RQM_LM_CPU makes rqm_lm:cPU from it.
     */
    String PROPERTY_CPU = "cPU";
    /**
     * dataBase here, while PLATFORM_COVERAGE_ATTRIBUTE_DATABASE is DataBase; the two differ only
     * in the case of the first letter, so String.equals tells them apart.
     */
    String PROPERTY_DATABASE = "dataBase";
    String PROPERTY_APPLICATION_SERVER = "applicationServer";
    String PROPERTY_BROWSER = "browser";
    String PROPERTY_TEST_ADAPTER = "testAdapter";
    String PROPERTY_MANAGEMENT_AGENT = "managementAgent";

    // Category
    String PROPERTY_CATEGORY_TYPE = "categoryType";
    
    // Variable
    String PROPERTY_VARIABLE_TYPE = "variableType";
    
    //ApprovalDescriptor
    String PROPERTY_APPROVAL_DESCRIPTOR_TYPE = "approvalDescriptorType";
    
    // ResponseInfo
    String PROPERTY_REL = "rel";
    
    // ProjectArea
    String PROPERTY_PROFILE = "profile";
    
    // Configuration
    String PROPERTY_CONFIGURATIONS = "configurations";
    
    // TestExecution
    String PROPERTY_PAUSED_TIME = "pausedTime";
    
    String PROPERTY_TOTAL_RUN_TIME = "totalRunTime";
    
    String PROPERTY_ACTUAL_RUN_TIME = "actualRunTime";
    
    // Build
    String PROPERTY_BUILD_STATE = "buildState";
    
    String PROPERTY_BUILD_STATUS = "buildStatus";
    
    String PROPERTY_VALIDATES_ARCHITECTURE_ELEMENT = "validatesArchitectureElement";

    String PROPERTY_EXECUTION_CUSTOM_PROPERTY = "executionCustomProperty";

    // OSLC core resources
    String RESOURCE_ONTOLOGY = "Ontology";

    /**
     * Class local names start with an upper-case letter, property local names with a lower-case
     * one; the RANGE_URI_ constants join these class names to a namespace, for example
     * NAMESPACE_URI_OSLC + ResourceShape.
     */
    String RESOURCE_RESOURCE_SHAPE = "ResourceShape";

    String RESOURCE_ALLOWED_VALUES = "AllowedValues";
    
    String RESOURCE_PROPERTY = "Property";

    String RESOURCE_RESPONSE_INFO = "ResponseInfo";

    String RESOURCE_PERSON = "Person";

    String RESOURCE_SERVICE_PROVIDER = "ServiceProvider";

    // NOTE: for Change and TestResult properties, use resource defined in OSLC CM.

    String RESOURCE_CHANGE_REQUEST = "ChangeRequest";

    /**
     * Joined with NAMESPACE_URI_OSLC_QM in RANGE_URI_TEST_PLAN, while TestSuite and its records
     * are joined with NAMESPACE_URI_JAZZ_QM instead.
     */
    String RESOURCE_TEST_PLAN = "TestPlan";

    String RESOURCE_TEST_CASE = "TestCase";

    String RESOURCE_TEST_SCRIPT = "TestScript";

    String RESOURCE_TEST_SCRIPT_STEP = "TestScriptStep";

    String RESOURCE_TEST_RESULT = "TestResult";

    String RESOURCE_TEST_SUITE_RESULT = "TestSuiteResult";

    String RESOURCE_TEST_EXECUTION_RECORD = "TestExecutionRecord";

    String RESOURCE_REQUIREMENT = "Requirement";

    String RESOURCE_REQUIREMENT_COLLECTION = "RequirementCollection";

    String RESOURCE_CATEGORY = "Category";
    
//  Category resource in the new model
    String RESOURCE_CATEGORY_NEWMODEL = "CategoryResource";

    String RESOURCE_CATEGORY_TYPE = "CategoryType";

    //NOTE: use PlanItemResource or PlanItemCollectionResource from CM model for TestPlan Package/Collection 
    //      resource type.
    String RESOURCE_PLAN = "Plan";
//   ParameterInstance
// NOTE: use type.galbenia.net instead of type.open-services.net. Which requires definitions for 'ass:Attribute' 
// and 'ass:TypedAttribute' from OSLC QM vocabulary 
    String RESOURCE_PARAMETER_INSTANCE = "ParameterInstance";
    
    // Attachment
    String RESOURCE_ATTACHMENT = "Attachment";
    
    // TestStepResult
    String RESOURCE_STEP_RESULT = "StepResult";
    
    String RESOURCE_MESSAGE = "Message";
    
    String RESOURCE_STATUS_RESPONSE = "StatusResponse";
    
    // TestSuiteResult
    String RESOURCE_TEST_SUITE = "TestSuite";
    
    String RESOURCE_TEST_SUITE_EXECUTION_RECORD = "TestSuiteExecutionRecord";
    
    String RESOURCE_TEST_SUITE_ELEMENT = "TestSuiteElement";
    
    String RESOURCE_TEST_EXECUTION_SUITE_ELEMENT = "TestExecutionSuiteElement";
    
    String RESOURCE_TEST_EXECUTION_SUITE_SCRIPT_ELEMENT = "TestExecutionSuiteScriptElement";
    
    // RTC Integration
    String RESOURCE_CLASS = "Class";
    
    String RESOURCE_QUALITY_APPROVAL = "QualityApproval";
    
    String RESOURCE_APPROVAL_DESCRIPTOR = "ApprovalDescriptor";
    
    String RESOURCE_APPROVAL = "Approval";
    
    String RESOURCE_COMMENT = "Comment";
    
    String RESOURCE_STATE = "State";
    
    // Quality Goal
    String RESOURCE_OBJECTIVE = "Objective";
    
    String RESOURCE_OBJECTIVE_STATUS = "ObjectiveStatus";
    
    String RESOURCE_OBJECTIVE_STATUS_GROUP = "ObjectiveStatusGroup";
    
    String RESOURCE_QUALITY_OBJECTIVES = "QualityObjectives";
    
    String RESOURCE_ENTRY_CRITERIA = "EntryCriteria";
    
    String RESOURCE_EXIT_CRITERIA = "ExitCriteria";
    
    /**
     * Contains a hyphen, which XML names allow after the first character; it feeds
     * RANGE_URI_ESIGNATURE.
     */
    String RESOURCE_ESIGNATURE = "E-Signature";
    
    // TestPlan
    String RESOURCE_TEST_PHASE = "TestPhase";
    
    String RESOURCE_RISK = "Risk";
    
    String RESOURCE_RISK_FACTOR = "RiskFactor";
    
    String RESOURCE_VARIABLE = "Variable";
    
    String RESOURCE_CUSTOM_ATTRIBUTE = "CustomAttribute";
    
    String RESOURCE_CHANNEL = "Channel";
    
    String RESOURCE_DATAPOOL = "Datapool";
    
    /**
     * The text is VersionResource even though the constant name says VERSIONED.
     */
    String RESOURCE_VERSIONED_RESOURCE = "VersionResource";
    
    String RESOURCE_RICH_TEXT_SECTION = "RichTextSection";
    
    // Section
    String RESOURCE_SNAPSHOT = "Snapshot";
    
    String RESOURCE_RECORD_SELECTION_CRITERIA = "RecordSelectionCriteria";
    
    String RESOURCE_TEST_CASE_RECORD_SELECTION_CRITERIA = "TestCaseRecordSelectionCriteria";
    
    String RESOURCE_PLAN_DETAIL = "PlanDetail";
    
    String RESOURCE_KEY_DATE = "KeyDate";
    
    String RESOURCE_CONCEPT = "Concept";
    
    String RESOURCE_TEST_ENVIRONMENT = "TestEnvironment";
    
    String RESOURCE_LAB_RESOURCE_DESCRIPTION = "LabResourceDescription";
    
    String RESOURCE_LAB_RESOURCE_DESCRIPTION_ATTRIBUTE = "LabResourceDescriptionAttribute";
    
    String RESOURCE_LAB_RESOURCE_ATTRIBUTE = "LabResourceAttribute";
    
    String RESOURCE_LAB_RESOURCE_TYPE_ATTRIBUTE = "LabResourceTypeAttribute";
    
    String RESOURCE_KEYWORD = "Keyword";
    
    String RESOURCE_CHANNEL_SCRIPT = "ChannelScript";
    
    String RESOURCE_TEST_DATA = "TestData";
    
    String RESOURCE_VERDICT = "Verdict";
    
    String RESOURCE_TEST_SCRIPT_STEP_RESULT = "TestScriptStepResult";
    
    String RESOURCE_SCRIPT_TYPE = "ScriptType";
    
    String RESOURCE_SCRIPT_STEP_TYPE = "ScriptStepType";
    
    // CALM Shape
    String RESOURCE_SHAPE = "Shape";
    
    String RESOURCE_TEST_DATA_VARIABLE = "TestDataVariable";
    
    String RESOURCE_PLATFORM_COVERAGE = "PlatformCoverage";
    
    String RESOURCE_EXECUTED_ON_MACHINE = "ExecutedOnMachine";
    
    // Automation 
    String RESOURCE_AUTOMATION_PLAN = "AutomationPlan";

    String RESOURCE_AUTOMATION_REQUEST = "AutomationRequest";
    
    String RESOURCE_AUTOMATION_RESULT = "AutomationResult";
    
    String RESOURCE_AUTOMATION_ADAPTER = "AutomationAdapter";
    
    String RESOURCE_BUILD_RECORD = "BuildRecord";
    
    String RESOURCE_BUILD_DEFINITION = "BuildDefinition";
    
    String RESOURCE_BUILD_STATE = "BuildState";
    
    String RESOURCE_BUILD_STATUS = "BuildStatus";    
    
    String RESOURCE_TEST_CELL = "TestCell";
   
    // Configuration
    String RESOURCE_CONFIGURATION = "Configuration";
    
    String RESOURCE_BASELINE = "Baseline";
    
    String RESOURCE_COMPONENT = "Component";
    
    String RESOURCE_SELECTIONS = "Selections";
    
    // Container
    String RESOURCE_CONTAINER = "Container";
    
    // Planning
    String RESOURCE_WORKFLOW_STATE = "WorkflowState";
    
    String RESOURCE_PRIORITY = "Priority";
    
    // Lab Management
    String RESOURCE_RQM_LM_OPERATING_SYSTEM = "OperatingSystem";
    
    /**
     * Upper-case CPU, the lab-management class name that CoverageAttribute.CPU.getType() returns;
     * the property name is the separate PROPERTY_CPU, cPU.
     */
    String RESOURCE_RQM_LM_CPU = "CPU";
    
    /**
     * The type of the five CoverageAttribute constants whose isTopLevel is false; same text as
     * CATALOG_SOFTWARE_INSTALL.
     */
    String RESOURCE_RQM_LM_SOFTWARE_INSTALL = "SoftwareInstall";
    
    String RESOURCE_PROJECT_AREA = "ProjectArea";
    
    String RESOURCE_ITERATION = "Iteration";


    String RESOURCE_TEAM_AREA = "TeamArea";
    
    // Architecture management
    String RESOURCE_ARCHITECTURE_ELEMENT = "Resource";

    // Vocabulary property names and xmlns prefixed values: For resources defined in multiple OSLC CM versions.
    String PROPERTY_SKOS_BROADER = PREFIX_SKOS + SIGN_COLON + PROPERTY_BROADER; //$NON-NLS-1$
    /**
     * Each prefixed name is prefix + SIGN_COLON + local name, so PREFIX_SKOS, ':' and
     * PROPERTY_NARROWER give skos:narrower; the whole expression is a compile-time constant, fixed
     * when this interface is compiled.
     */
    String PROPERTY_SKOS_NARROWER = PREFIX_SKOS + SIGN_COLON + PROPERTY_NARROWER; //$NON-NLS-1$

    
    /**
     * acc:accessContext, a different prefix and local name from PROPERTY_JAZZ_ACCESS_CONTROL
     * (acp:accessControl).
     */
    String PROPERTY_ACC_ACCESS_CONTEXT = PREFIX_ACC + SIGN_COLON + PROPERTY_ACCESS_CONTEXT;

    /**
     * The dc: forms start here and the dcterms: forms at PROPERTY_DCTERMS_CREATOR; both sets reuse
     * the same local-name constants, so dc:title and dcterms:title differ only in the prefix.
     */
    String PROPERTY_DC_CREATOR = PREFIX_DC + SIGN_COLON + PROPERTY_CREATOR;
    
    String PROPERTY_DC_CONTRIBUTOR = PREFIX_DC + SIGN_COLON + PROPERTY_CONTRIBUTOR;
 
    String PROPERTY_DC_DESCRIPTION = PREFIX_DC + SIGN_COLON + PROPERTY_DESCRIPTION;

    String PROPERTY_DC_IDENTIFIER = PREFIX_DC + SIGN_COLON + PROPERTY_IDENTIFIER;

    String PROPERTY_DC_MODIFIED = PREFIX_DC + SIGN_COLON + PROPERTY_MODIFIED;

    String PROPERTY_DC_TITLE = PREFIX_DC + SIGN_COLON + PROPERTY_TITLE;
    
    String PROPERTY_DC_TESTCASE_TITLE = PREFIX_DC + SIGN_COLON + PROPERTY_TESTCASE_TITLE;

    String PROPERTY_DC_RELATION = PREFIX_DC + SIGN_COLON + PROPERTY_RELATION;

    String PROPERTY_DCTERMS_CREATOR = PREFIX_DCTERMS + SIGN_COLON + PROPERTY_CREATOR;
    
    String PROPERTY_DCTERMS_CONTRIBUTOR = PREFIX_DCTERMS + SIGN_COLON + PROPERTY_CONTRIBUTOR;

    String PROPERTY_DCTERMS_DESCRIPTION = PREFIX_DCTERMS + SIGN_COLON + PROPERTY_DESCRIPTION;

    /**
     * Uses the literal type rather than PROPERTY_TYPE; the result is still dcterms:type, but a
     * change to PROPERTY_TYPE would not reach it.
     */
    String PROPERTY_DCTERMS_TYPE = PREFIX_DCTERMS + SIGN_COLON + "type";

    String PROPERTY_DCTERMS_IDENTIFIER = PREFIX_DCTERMS + SIGN_COLON + PROPERTY_IDENTIFIER;

    String PROPERTY_DCTERMS_SUBJECT = PREFIX_DCTERMS + SIGN_COLON + PROPERTY_SUBJECT;

    String PROPERTY_DCTERMS_MODIFIED = PREFIX_DCTERMS + SIGN_COLON + PROPERTY_MODIFIED;

    String PROPERTY_DCTERMS_RELATION = PREFIX_DCTERMS + SIGN_COLON + PROPERTY_RELATION;

    String PROPERTY_DCTERMS_TITLE = PREFIX_DCTERMS + SIGN_COLON + PROPERTY_TITLE;

    String PROPERTY_DCTERMS_CREATED = PREFIX_DCTERMS + SIGN_COLON + PROPERTY_CREATED;

    /**
     * Uses the literal date rather than PROPERTY_DATE, so it stays dcterms:date even if
     * PROPERTY_DATE changes.
     */
    String PROPERTY_DCTERMS_DATE = PREFIX_DCTERMS + SIGN_COLON + "date";

    String PROPERTY_DCTERMS_ABSTRACT = PREFIX_DCTERMS + SIGN_COLON + PROPERTY_ABSTRACT;

    String PROPERTY_FOAF_NAME = PREFIX_FOAF + SIGN_COLON + PROPERTY_NAME;

    String PROPERTY_FOAF_MBOX = PREFIX_FOAF + SIGN_COLON + PROPERTY_MBOX;

    String PROPERTY_FOAF_NICK = PREFIX_FOAF + SIGN_COLON + PROPERTY_NICK;
    
    /**
     * process: forms for project area, team area and iteration; the matching class URIs are
     * RANGE_URI_PROJECT_AREA, RANGE_URI_TEAM_AREA and RANGE_URI_ITERATION under
     * NAMESPACE_URI_JAZZ_PROCESS.
     */
    String PROPERTY_JAZZ_PROCESS_PROJECT_AREA = PREFIX_PROCESS + SIGN_COLON + PROPERTY_PROJECT_AREA;
    
    String PROPERTY_JAZZ_PROCESS_TEAM_AREA = PREFIX_PROCESS + SIGN_COLON + PROPERTY_TEAM_AREA;
    
    String PROPERTY_JAZZ_PROCESS_ITERATION = PREFIX_PROCESS + SIGN_COLON + PROPERTY_ITERATION;

    String PROPERTY_RQM_QM_CATEGORY = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_CATEGORY;

    String PROPERTY_RQM_QM_TEST_SUITE_RESULT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_TEST_SUITE_RESULT;
    
    String PROPERTY_RQM_QM_VERDICT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_VERDICT;
    
    String PROPERTY_RQM_QM_STEP_RESULTS_UPDATE_STATUS = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_STEP_RESULTS_UPDATE_STATUS;
    
    String PROPERTY_RQM_QM_EXECUTED_ON_BUILD = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_EXECUTED_ON_BUILD;
    
    String PROPERTY_RQM_QM_HAS_TEST_RESULT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_HAS_TEST_RESULT;
    
    String PROPERTY_RQM_QM_RUNS_ON_DEPLOYMENT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_RUNS_ON_DEPLOYMENT;
    
    String PROPERTY_RQM_QM_EXECUTED_ON_DEPLOYMENT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_EXECUTED_ON_DEPLOYMENT;
    
    String PROPERTY_RQM_QM_EXPECTED_RESULT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_EXPECTED_RESULT;
    
    String PROPERTY_RQM_QM_ACTUAL_RESULT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_ACTUAL_RESULT;

    String PROPERTY_RQM_QM_END_TIME = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_END_TIME;

    String PROPERTY_RQM_QM_START_TIME = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_START_TIME;
    
    String PROPERTY_RQM_QM_IS_CURRENT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_IS_CURRENT;
    
    String PROPERTY_RQM_QM_IS_CURRENT_FOR_BUILD = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_IS_CURRENT_FOR_BUILD;
    
    String PROPERTY_RQM_QM_IS_ROLLUP = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_IS_ROLLUP;
    
    String PROPERTY_RQM_QM_ITERATIONS_NUMBER = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_ITERATIONS_NUMBER;
    
    String PROPERTY_RQM_QM_LOG = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_LOG;
    
    String PROPERTY_RQM_QM_POINTS_ATTEMPTED = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_POINTS_ATTEMPTED;
    
    String PROPERTY_RQM_QM_POINTS_BLOCKED = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_POINTS_BLOCKED;
    
    String PROPERTY_RQM_QM_POINTS_FAILED = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_POINTS_FAILED;
    
    String PROPERTY_RQM_QM_POINTS_INCONCLUSIVE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_POINTS_INCONCLUSIVE;
    
    String PROPERTY_RQM_QM_POINTS_PASSED = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_POINTS_PASSED;
    
    String PROPERTY_RQM_QM_POINTS_DEFERRED = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_POINTS_DEFERRED;
    
    String PROPERTY_RQM_QM_POINTS_SKIPPED = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_POINTS_SKIPPED;
    
    String PROPERTY_RQM_QM_POINTS_PERM_FAILED = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_POINTS_PERM_FAILED;
    
    String PROPERTY_RQM_QM_POINTS_COMPLETED = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_POINTS_COMPLETED;
    
    String PROPERTY_RQM_QM_TOTAL_POINTS = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_TOTAL_POINTS;
    
    String PROPERTY_RQM_QM_CONTAINS_STEP_RESULT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_CONTAINS_STEP_RESULT;
    
    String PROPERTY_RQM_QM_TESTED_BY = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_TESTED_BY;
    
    String PROPERTY_RQM_QM_CHANNEL = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_CHANNEL;
    
    String PROPERTY_RQM_QM_USES_TEST_DATA = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_USES_TEST_DATA;
    
    String PROPERTY_RQM_QM_INCLUDED_IN_TESTSUITE_RESULT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_INCLUDED_IN_TESTSUITE_RESULT;
    
    String PROPERTY_RQM_QM_COPIED_FROM = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_COPIED_FROM;
 
    String PROPERTY_RQM_QM_COPIED_ROOT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_COPIED_ROOT;
 
    /**
     * Built from PROPERTY_IS_INCLUDE_BUILDIN_VARIABLES, so the text is
     * rqm_qm:isIncludeBuiltInVariables.
     */
    String PROPERTY_RQM_QM_IS_INCLUDE_BUILDIN_VARIABLES = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_IS_INCLUDE_BUILDIN_VARIABLES;
 
    String PROPERTY_RQM_QM_IS_LOCKED = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_IS_LOCKED;

    String PROPERTY_RQM_QM_CONTAINS_TEST_SCRIPT_STEP = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_CONTAINS_TEST_SCRIPT_STEP;
    
    String PROPERTY_RQM_QM_MANAGED_BY_ADAPTER = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_MANAGED_BY_ADAPTER;
    
    String PROPERTY_RQM_QM_EXECUTED_ON_ADAPTER = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_EXECUTED_ON_ADAPTER;
    
    String PROPERTY_RQM_QM_IS_MANAGED_BY_ADAPTER = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_IS_MANAGED_BY_ADAPTER;
    
    String PROPERTY_RQM_QM_SHARE_PREFIX = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_SHARE_PREFIX;
    
    String PROPERTY_RQM_QM_FULL_PATH = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_FULL_PATH;
    
    String PROPERTY_RQM_QM_RELATIVE_PATH = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_RELATIVE_PATH;
    
    String PROPERTY_RQM_QM_SCRIPT_TYPE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_SCRIPT_TYPE;
    
    // test script
    String PROPERTY_RQM_QM_SCRIPT_STEP_TYPE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_SCRIPT_STEP_TYPE;

    String PROPERTY_RQM_QM_EXECUTION_CUSTOM_PROPERTY = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_EXECUTION_CUSTOM_PROPERTY;

    // RTC Approval
    String PROPERTY_RQM_QM_FORMAL_REVIEW = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_FORMAL_REVIEW;

    String PROPERTY_RQM_QM_ESIGNATURE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_ESIGNATURE;

    String PROPERTY_RQM_QM_SNAPSHOT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_SNAPSHOT;

    String PROPERTY_RQM_QM_COMMENT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_COMMENT;

    String PROPERTY_RQM_QM_HAS_CHILD_PLAN = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_HAS_CHILD_PLAN;

    String PROPERTY_RQM_QM_PLANNING_EFFORT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_PLANNING_EFFORT;

    String PROPERTY_RQM_QM_EXECUTION_EFFORT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_EXECUTION_EFFORT;

    String PROPERTY_RQM_QM_KEY_DATE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_KEY_DATE;

    String PROPERTY_RQM_QM_OBJECTIVE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_OBJECTIVE;

    String PROPERTY_RQM_QM_OBJECTIVE_STATUS_GROUP = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_OBJECTIVE_STATUS_GROUP;

    String PROPERTY_RQM_QM_RICH_TEXT_SECTION = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_RICH_TEXT_SECTION;
    
    String PROPERTY_RQM_QM_RESOURCE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_RESOURCE;
    
    String PROPERTY_RQM_QM_PLATFORM_COVERAGE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_PLATFORM_COVERAGE;
    
    String PROPERTY_RQM_QM_WEIGHT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_WEIGHT;
    
    String PROPERTY_RQM_QM_ESTIMATE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_ESTIMATE;
    
    String PROPERTY_RQM_QM_TIME_SPENT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_TIME_SPENT;
    
    String PROPERTY_RQM_QM_PRODUCES_TEST_RESULT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_PRODUCES_TEST_RESULT;
    
    String PROPERTY_RQM_QM_CURRENT_TEST_RESULT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_CURRENT_TEST_RESULT;
    
    String PROPERTY_RQM_QM_LAST_ROLLUP_RESULT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_LAST_ROLLUP_RESULT;
    
    String PROPERTY_RQM_QM_LAST_PASSED_TEST_RESULT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_LAST_PASSED_TEST_RESULT;
    
    String PROPERTY_RQM_QM_LAST_FAILED_TEST_RESULT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_LAST_FAILED_TEST_RESULT;
    
    String PROPERTY_RQM_QM_ACTIVITY = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_ACTIVITY;
    
    String PROPERTY_RQM_QM_IS_SUSPECT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_IS_SUSPECT;
    
    String PROPERTY_RQM_QM_TEST_CASE_RECORD_SELECTION_CRITERIA = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_TEST_CASE_RECORD_SELECTION_CRITERIA;
    
    String PROPERTY_RQM_QM_TRIGGER = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_TRIGGER;
    
    String PROPERTY_RQM_QM_VARIABLE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_VARIABLE;

    String PROPERTY_RQM_QM_IS_REQUIRED = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_IS_REQUIRED;
    
    String PROPERTY_RQM_QM_IS_HALT_ON_FAILURE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_IS_HALT_ON_FAILURE;
    
    String PROPERTY_RQM_QM_HAS_PASSED_VARIABLE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_HAS_PASSED_VARIABLE;
    
    String PROPERTY_RQM_QM_IS_SEQUENTIAL_EXECUTION = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_IS_SEQUENTIAL_EXECUTION;
    
    String PROPERTY_RQM_QM_IS_SCRIPT_EXECUTION = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_IS_SCRIPT_EXECUTION;
    
    String PROPERTY_RQM_QM_TEST_SUITE_ELEMENT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_TEST_SUITE_ELEMENT;
    
    String PROPERTY_RQM_QM_TEST_CELL = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_TEST_CELL;
    
    String PROPERTY_RQM_QM_PRODUCES_TEST_SUITE_RESULT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_PRODUCES_TEST_SUITE_RESULT;
    
    String PROPERTY_RQM_QM_CURRENT_TEST_SUITE_RESULT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_CURRENT_TEST_SUITE_RESULT;
    
    String PROPERTY_RQM_QM_LAST_PASSED_TEST_SUITE_RESULT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_LAST_PASSED_TEST_SUITE_RESULT;
    
    String PROPERTY_RQM_QM_LAST_FAILED_TEST_SUITE_RESULT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_LAST_FAILED_TEST_SUITE_RESULT;
    
    String PROPERTY_RQM_QM_RUNS_TEST_SUITE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_RUNS_TEST_SUITE;
    
    String PROPERTY_RQM_QM_PRODUCED_BY_TEST_SUITE_EXECUTION_RECORD = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_PRODUCED_BY_TEST_SUITE_EXECUTION_RECORD;
    
    String PROPERTY_RQM_QM_REPORTS_ON_TEST_SUITE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_REPORTS_ON_TEST_SUITE;
    
    String PROPERTY_RQM_QM_TEST_EXECUTION_SUITE_ELEMENT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_TEST_EXECUTION_SUITE_ELEMENT;
    
    String PROPERTY_RQM_QM_TEST_EXECUTION_SUITE_SCRIPT_ELEMENT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_TEST_EXECUTION_SUITE_SCRIPT_ELEMENT;
    
    String PROPERTY_RQM_QM_NUMBER_OF_BLOCKED_TEST_CASES = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_BLOCKED_TEST_CASES;
    
    String PROPERTY_RQM_QM_NUMBER_OF_DEFEERED_TEST_CASES = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_DEFEERED_TEST_CASES;
    
    String PROPERTY_RQM_QM_NUMBER_OF_ERROR_TEST_CASES = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_ERROR_TEST_CASES;
    
    String PROPERTY_RQM_QM_NUMBER_OF_FAILED_TEST_CASES = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_FAILED_TEST_CASES;

    String PROPERTY_RQM_QM_NUMBER_OF_INCOMPLETE_TEST_CASES = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_INCOMPLETE_TEST_CASES;
    
    String PROPERTY_RQM_QM_NUMBER_OF_INCONCLUSIVE_TEST_CASES = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_INCONCLUSIVE_TEST_CASES;
    
    String PROPERTY_RQM_QM_NUMBER_OF_INPROGRESS_TEST_CASES = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_INPROGRESS_TEST_CASES;
    
    String PROPERTY_RQM_QM_NUMBER_OF_NOT_STARTED_TEST_CASES = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_NOT_STARTED_TEST_CASES;
    
    String PROPERTY_RQM_QM_NUMBER_OF_PARTIALLY_BLOCKED_TEST_CASES = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_PARTIALLY_BLOCKED_TEST_CASES;
    
    String PROPERTY_RQM_QM_NUMBER_OF_PASSED_TEST_CASES = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_PASSED_TEST_CASES;
    
    String PROPERTY_RQM_QM_NUMBER_OF_PAUSED_TEST_CASES = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_PAUSED_TEST_CASES;
    
    String PROPERTY_RQM_QM_NUMBER_OF_PERM_FAILED_TEST_CASES = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_PERM_FAILED_TEST_CASES;
    
    String PROPERTY_RQM_QM_NUMBER_OF_TOTAL_TEST_CASES = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_TOTAL_TEST_CASES;
    
    /**
     * The script-step counters keep their scriptStepCount... local names, so this is
     * rqm_qm:scriptStepCountAttempted, not a numberOf... form.
     */
    String PROPERTY_RQM_QM_NUMBER_OF_ATTEMPTED_SCRIPT_STEPS = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_ATTEMPTED_SCRIPT_STEPS;

    String PROPERTY_RQM_QM_NUMBER_OF_BLOCKED_SCRIPT_STEPS = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_BLOCKED_SCRIPT_STEPS; 

    String PROPERTY_RQM_QM_NUMBER_OF_DEFERRED_SCRIPT_STEPS = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_DEFERRED_SCRIPT_STEPS; 

    String PROPERTY_RQM_QM_NUMBER_OF_SKIPPED_SCRIPT_STEPS = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_SKIPPED_SCRIPT_STEPS; 

    String PROPERTY_RQM_QM_NUMBER_OF_FAILED_SCRIPT_STEPS = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_FAILED_SCRIPT_STEPS; 

    String PROPERTY_RQM_QM_NUMBER_OF_INCONCLUSIVE_SCRIPT_STEPS = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_INCONCLUSIVE_SCRIPT_STEPS; 

    String PROPERTY_RQM_QM_NUMBER_OF_PASSED_SCRIPT_STEPS = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_PASSED_SCRIPT_STEPS; 

    String PROPERTY_RQM_QM_NUMBER_OF_PERM_FAILED_SCRIPT_STEPS = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_PERM_FAILED_SCRIPT_STEPS; 

    String PROPERTY_RQM_QM_NUMBER_OF_TOTAL_SCRIPT_STEPS = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMBER_OF_TOTAL_SCRIPT_STEPS; 

    String PROPERTY_RQM_QM_RISK = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_RISK;
    
    String PROPERTY_RQM_QM_TEST_SCHEDULE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_TEST_SCHEDULE;
    
    String PROPERTY_RQM_QM_TARGET_TESTPLAN = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_TARGET_TESTPLAN;

    String PROPERTY_RQM_QM_START_DATE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_START_DATE;

    String PROPERTY_RQM_QM_END_DATE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_END_DATE;
    
    String PROPERTY_RQM_QM_EXPECTED_START_DATE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_EXPECTED_START_DATE;

    String PROPERTY_RQM_QM_EXPECTED_END_DATE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_EXPECTED_END_DATE;
    
    String PROPERTY_RQM_QM_DURATION = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_DURATION;
    
    String PROPERTY_RQM_QM_EXPECTED_DURATION = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_EXPECTED_DURATION;
    
    String PROPERTY_RQM_QM_EXPECTED_DEFECT_NUMBER = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_EXPECTED_DEFECT_NUMBER;
    
    String PROPERTY_RQM_QM_EXPECTED_VALIDITY_RATE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_EXPECTED_VALIDITY_RATE;
    
    String PROPERTY_RQM_QM_EXPECTED_TOTAL_POINTS = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_EXPECTED_TOTAL_POINTS;
    
    String PROPERTY_RQM_QM_CONTAINS_TEST_SUITE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_CONTAINS_TEST_SUITE;
    
    String PROPERTY_RQM_QM_LINKED_KEYWORD = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_LINKED_KEYWORD;
    
    String PROPERTY_RQM_QM_INCLUDED_IN_TEST_SCRIPT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_INCLUDED_IN_TEST_SCRIPT;
    
    String PROPERTY_RQM_QM_INDEX = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_INDEX;
    
    String PROPERTY_RQM_QM_DUE_DATE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_DUE_DATE;

    /**
     * Gives rqm_qm:cumulativeStateChangeDate, because the local name it uses carries the word
     * Change.
     */
    String PROPERTY_RQM_QM_CUMULATIVE_STATE_DATE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_CUMULATIVE_STATE_DATE;
   
    String PROPERTY_RQM_QM_CUMULATIVE_STATE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_CUMULATIVE_STATE;

    String PROPERTY_RQM_QM_APPROVAL_DESCRIPTOR = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_APPROVAL_DESCRIPTOR;

    String PROPERTY_RQM_QM_APPROVAL = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_APPROVAL;

    String PROPERTY_RQM_QM_APPROVAL_STATUS = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_APPROVAL_STATUS;

    String PROPERTY_RQM_QM_STATE_CHANGE_DATE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_STATE_CHANGE_DATE;
    
    String PROPERTY_RQM_QM_APPROVAL_COMMENT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_APPROVAL_COMMENT;
    
    String PROPERTY_RQM_QM_GENERAL_COMMENT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_GENERAL_COMMENT;
    
    String PROPERTY_RQM_QM_ACTION = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_ACTION;
    
    String PROPERTY_RQM_QM_REASON = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_REASON;
    
    String PROPERTY_RQM_QM_RISK_LEVEL = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_RISK_LEVEL;
    
    String PROPERTY_RQM_QM_RISK_FACTOR = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_RISK_FACTOR;
    
    String PROPERTY_RQM_QM_COST = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_COST;
    
    String PROPERTY_RQM_QM_PROBABILITY = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_PROBABILITY;

    String PROPERTY_RQM_QM_MITIGATION_ACTION = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_MITIGATION_ACTION;
    
    String PROPERTY_RQM_QM_CURRENT_IMPACT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_CURRENT_IMPACT;    
    
    String PROPERTY_RQM_QM_RISK_SCORE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_RISK_SCORE;
    
    String PROPERTY_RQM_QM_COMMUNITY_ASSESSMENT_RISK_LEVEL = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_COMMUNITY_ASSESSMENT_RISK_LEVEL;
    
    String PROPERTY_RQM_QM_VERY_HIGH_AMOUNT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_VERY_HIGH_AMOUNT;
    
    String PROPERTY_RQM_QM_HIGH_AMOUNT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_HIGH_AMOUNT;
    
    String PROPERTY_RQM_QM_NEUTRAL_AMOUNT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NEUTRAL_AMOUNT;
    
    String PROPERTY_RQM_QM_LOW_AMOUNT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_LOW_AMOUNT;
    
    String PROPERTY_RQM_QM_VERY_LOW_AMOUNT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_VERY_LOW_AMOUNT;
 
    String PROPERTY_RQM_QM_CONTENT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_CONTENT;
    
    String PROPERTY_RQM_QM_REVISION = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_REVISION;
    
    String PROPERTY_RQM_QM_OBJECTIVE_STATUS = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_OBJECTIVE_STATUS;
    
    String PROPERTY_RQM_QM_ACTUAL_VALUE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_ACTUAL_VALUE;
    
    String PROPERTY_RQM_QM_STATE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_STATE;
 
    String PROPERTY_RQM_QM_OPERATOR = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_OPERATOR;
 
    String PROPERTY_RQM_QM_TARGET_VALUE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_TARGET_VALUE;

    String PROPERTY_RQM_QM_EVALUATOR = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_EVALUATOR;

    String PROPERTY_RQM_QM_VALUE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_VALUE;

    String PROPERTY_RQM_QM_NUMERIC_VALUE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_NUMERIC_VALUE;

    String PROPERTY_RQM_QM_DATETIME_VALUE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_DATETIME_VALUE;

    String PROPERTY_RQM_QM_ATTACHMENT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_ATTACHMENT;
 
    String PROPERTY_RQM_QM_TEMPLATE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_TEMPLATE;
 
    String PROPERTY_RQM_QM_RECORD_SELECTION_CRITERIA = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_RECORD_SELECTION_CRITERIA;
    
    String PROPERTY_RQM_QM_COLUMN_NAME = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_COLUMN_NAME;
    
    String PROPERTY_RQM_QM_PLAN_DETAIL = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_PLAN_DETAIL; 
    
    String PROPERTY_RQM_QM_SCOPE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_SCOPE;
    
    String PROPERTY_RQM_QM_IS_MULTI_SELECTABLE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_IS_MULTI_SELECTABLE;
    
    String PROPERTY_RQM_QM_LAB_RESOURCE_DESCRIPTION = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_LAB_RESOURCE_DESCRIPTION;
    
    String PROPERTY_RQM_QM_ASSOCIATES_CHANNEL_SCRIPT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_ASSOCIATES_CHANNEL_SCRIPT;
    
    String PROPERTY_RQM_QM_DEFAULT_TEST_SCRIPT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_DEFAULT_TEST_SCRIPT;
    
    String PROPERTY_RQM_QM_COMPARE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_COMPARE;
    
    String PROPERTY_RQM_QM_INCLUDED_IN_TEST_RESULT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_INCLUDED_IN_TEST_RESULT;
 
    String PROPERTY_RQM_QM_TEST_DATA_VARIABLE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_TEST_DATA_VARIABLE;
    
    String PROPERTY_RQM_QM_CATEGORY_TYPE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_CATEGORY_TYPE;
     
    String PROPERTY_RQM_QM_VARIABLE_TYPE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_VARIABLE_TYPE;
    
    String PROPERTY_RQM_QM_APPROVAL_DESCRIPTOR_TYPE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_APPROVAL_DESCRIPTOR_TYPE;
    
    String PROPERTY_RQM_QM_SHORT_IDENTIFIER = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_SHORT_IDENTIFIER;
    
    String PROPERTY_RQM_QM_PAUSED_TIME = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_PAUSED_TIME;
    
    String PROPERTY_RQM_QM_TOTAL_RUN_TIME = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_TOTAL_RUN_TIME;
    
    String PROPERTY_RQM_QM_ACTUAL_RUN_TIME = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_ACTUAL_RUN_TIME;
    
    String PROPERTY_RQM_QM_VALIDATES_ARCHITECTURE_ELEMENT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_VALIDATES_ARCHITECTURE_ELEMENT;

    //RqmAutomation
    String PROPERTY_RQM_AUTO_PROGRESS = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_PROGRESS;
    
    /**
     * rqm_auto: forms; several share local names with rqm_qm: forms, as rqm_auto:startTime does
     * with rqm_qm:startTime, so the prefix is what tells them apart.
     */
    String PROPERTY_RQM_AUTO_TAKEN = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_TAKEN;

    String PROPERTY_RQM_AUTO_REQUEST_TYPE = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_REQUEST_TYPE;

    String PROPERTY_RQM_AUTO_EXECUTES_ON_ADAPTER = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_EXECUTES_ON_ADAPTER;
    
    String PROPERTY_RQM_AUTO_WORKAVAILABLE = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_WORKAVAILABLE;
    
    String PROPERTY_RQM_AUTO_WORKAVAILABLE_URL = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_WORKAVAILABLE_URL; 
    
    String PROPERTY_RQM_AUTO_ASSIGNEDWORK_URL = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_ASSIGNEDWORK_URL;
    
    String PROPERTY_RQM_AUTO_POLLING_INTERVAL= PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_POLLING_INTERVAL;
    
    String PROPERTY_RQM_AUTO_HOSTNAME = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_HOSTNAME;
    
    String PROPERTY_RQM_AUTO_FQDN = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_FQDN;
    
    String PROPERTY_RQM_AUTO_IP_ADDRESS = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_IP_ADDRESS;
    
    String PROPERTY_RQM_AUTO_MAC_ADDRESS = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_MAC_ADDRESS;
    
    String PROPERTY_RQM_AUTO_CAPABILITY = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_CAPABILITY;
            
    String PROPERTY_RQM_AUTO_EXECUTED_ON_MACHINE = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_EXECUTED_ON_MACHINE;
    
    String PROPERTY_RQM_AUTO_RUNS_ON_MACHINE = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_RUNS_ON_MACHINE;
    
    String PROPERTY_RQM_AUTO_STARTTIME = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_START_TIME;
    
    String PROPERTY_RQM_AUTO_ENDTIME = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_END_TIME;
   
    String PROPERTY_RQM_AUTO_ATTACHMENT = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_ATTACHMENT;
   
    String PROPERTY_RQM_AUTO_TEST_STEP_RESULT = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_STEP_RESULT;
    
    String PROPERTY_RQM_AUTO_STATUS_RESPONSE = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_STATUS_RESPONSE;
    
    String PROPERTY_RQM_AUTO_MESSAGE = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_MESSAGE;
    
    String PROPERTY_RQM_AUTO_UPLOAD_ATTACHMENT_URL = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_UPLOAD_ATTACHMENT_URL;
    
    String PROPERTY_RQM_AUTO_STATE_URL = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_STATE_URL;
    
    String PROPERTY_RQM_AUTO_WEBID = PREFIX_RQM_AUTO + SIGN_COLON + PROPERTY_WEBID;

    // Process Planning namespace
    String PROPERTY_RQM_PROCESS_HAS_WORKFLOW_STATE = PREFIX_RQM_PROCESS + SIGN_COLON + PROPERTY_HAS_WORKFLOW_STATE;

    String PROPERTY_RQM_PROCESS_HAS_PRIORITY = PREFIX_RQM_PROCESS + SIGN_COLON + PROPERTY_HAS_PRIORITY;

    String PROPERTY_RQM_PROCESS_TESTCASE_WORKFLOW_STATE = PREFIX_RQM_PROCESS + SIGN_COLON + PROPERTY_TESTCASE_WORKFLOW_STATE;

    String PROPERTY_RQM_PROCESS_TESTPLAN_WORKFLOW_STATE = PREFIX_RQM_PROCESS + SIGN_COLON + PROPERTY_TESTPLAN_WORKFLOW_STATE;

    String PROPERTY_RQM_PROCESS_TESTSUITE_WORKFLOW_STATE = PREFIX_RQM_PROCESS + SIGN_COLON + PROPERTY_TESTSUITE_WORKFLOW_STATE;

    String PROPERTY_RQM_PROCESS_TESTSCRIPT_WORKFLOW_STATE = PREFIX_RQM_PROCESS + SIGN_COLON + PROPERTY_TESTSCRIPT_WORKFLOW_STATE;

    // Lab Management namespace
    String PROPERTY_RQM_LM_DATABASE = PREFIX_RQM_LM + SIGN_COLON + PROPERTY_DATABASE;

    /**
     * rqm_lm: forms built from the platform-coverage local names; each also appears as a
     * CoverageAttribute property name, for example operatingSystem for OPERATING_SYSTEM.
     */
    String PROPERTY_RQM_LM_OPERATING_SYSTEM = PREFIX_RQM_LM + SIGN_COLON + PROPERTY_OPERATING_SYSTEM;

    String PROPERTY_RQM_LM_APPLICATION_SERVER = PREFIX_RQM_LM + SIGN_COLON + PROPERTY_APPLICATION_SERVER;

    String PROPERTY_RQM_LM_BROWSER = PREFIX_RQM_LM + SIGN_COLON + PROPERTY_BROWSER;

    String PROPERTY_RQM_LM_TEST_ADAPTER = PREFIX_RQM_LM + SIGN_COLON + PROPERTY_TEST_ADAPTER;

    /**
     * Gives rqm_lm:cPU, with the same lower-case c as PROPERTY_CPU.
     */
    String PROPERTY_RQM_LM_CPU = PREFIX_RQM_LM + SIGN_COLON + PROPERTY_CPU;

    String PROPERTY_RQM_LM_MANAGEMENT_AGENT = PREFIX_RQM_LM + SIGN_COLON + PROPERTY_MANAGEMENT_AGENT;

    String PROPERTY_RQM_QM_TOTAL_COUNT = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_TOTAL_COUNT;
    
    String PROPERTY_RQM_QM_ORDER_INDEX = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_ORDER_INDEX;
    
    String PROPERTY_RQM_QM_TESTCASE_TITLE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_TESTCASE_TITLE;
    
// New vocabulary names and  prefixed value, used its local name,  for same concepts defined in both XSLT and services. Same format after transformed.

    String PROPERTY_OSLC_SERVICE_PROVIDER = PREFIX_OSLC + SIGN_COLON + PROPERTY_SERVICE_PROVIDER;
    
    /**
     * oslc: forms of core properties; oslc:instanceShape points from a resource to the shape that
     * describes it.
     */
    String PROPERTY_OSLC_INSTANCE_SHAPE = PREFIX_OSLC + SIGN_COLON + PROPERTY_INSTANCE_SHAPE;
        
    String PROPERTY_OSLC_SHORT_ID = PREFIX_OSLC + SIGN_COLON + PROPERTY_SHORT_ID;

    // Namespaces changed for resources defined in multiple OSLC CM versions, i.e. 1.0/2.0
    String PROPERTY_OSLC_SHORT_TITLE = PREFIX_OSLC + SIGN_COLON + PROPERTY_SHORT_TITLE;
    
    String PROPERTY_OSLC_MODIFIED_BY = PREFIX_OSLC + SIGN_COLON + PROPERTY_MODIFIED_BY;
    
    String PROPERTY_OSLC_ALLOWED_VALUE = PREFIX_OSLC + SIGN_COLON + PROPERTY_ALLOWED_VALUE;
 
    String PROPERTY_OSLC_HIDDEN = PREFIX_OSLC + SIGN_COLON + PROPERTY_HIDDEN;

    String PROPERTY_OSLC_OCCURS = PREFIX_OSLC + SIGN_COLON + PROPERTY_OCCURS;

    String PROPERTY_OSLC_VALUE_TYPE = PREFIX_OSLC + SIGN_COLON + PROPERTY_VALUE_TYPE;
 
    /**
     * oslc_config: forms; PROPERTY_OSLC_CONFIG_ACTION and PROPERTY_RQM_QM_ACTION share the local
     * name action and differ only in prefix.
     */
    String PROPERTY_OSLC_CONFIG_COMPONENT = PREFIX_OSLC_CONFIG + SIGN_COLON + PROPERTY_COMPONENT;

    String PROPERTY_OSLC_CONFIG_MUTABLE = PREFIX_OSLC_CONFIG + SIGN_COLON + PROPERTY_MUTABLE;
    
    String PROPERTY_OSLC_CONFIG_ACTION = PREFIX_OSLC_CONFIG + SIGN_COLON +PROPERTY_ACTION;
    
    String PROPERTY_LDP_CONTAINS_RELATION = PREFIX_LDP + SIGN_COLON + PROPERTY_CONTAINS_RELATION;
    
    /**
     * acp:accessControl, not to be confused with PROPERTY_ACC_ACCESS_CONTEXT (acc:accessContext).
     */
    String PROPERTY_JAZZ_ACCESS_CONTROL = PREFIX_JAZZ_ACP + SIGN_COLON + PROPERTY_ACCESS_CONTROL;
    
    // OSLC QM Resources
    String PROPERTY_OSLC_QM_STATUS = PREFIX_OSLC_QM + SIGN_COLON + PROPERTY_STATUS;

    /**
     * oslc_qm: forms of the standard QM relationship properties; their objects are typically
     * resources such as change requests, test cases or test scripts.
     */
    String PROPERTY_OSLC_QM_AFFECTED_BY_CHANGE_REQUEST = PREFIX_OSLC_QM + SIGN_COLON + PROPERTY_AFFECTED_BY_CHANGE_REQUEST;
    
    String PROPERTY_OSLC_QM_EXECUTES_TEST_SCRIPT = PREFIX_OSLC_QM + SIGN_COLON + PROPERTY_EXECUTES_TEST_SCRIPT;
    
    String PROPERTY_OSLC_QM_PRODUCED_BY_TEST_EXECUTION_RECORD = PREFIX_OSLC_QM + SIGN_COLON + PROPERTY_PRODUCED_BY_TEST_EXECUTION_RECORD;
    
    String PROPERTY_OSLC_QM_REPORTS_ON_TEST_CASE = PREFIX_OSLC_QM + SIGN_COLON + PROPERTY_REPORTS_ON_TEST_CASE;
    
    String PROPERTY_OSLC_QM_REPORTS_ON_TEST_PLAN = PREFIX_OSLC_QM + SIGN_COLON + PROPERTY_REPORTS_ON_TEST_PLAN;

    String PROPERTY_OSLC_QM_VALIDATES_REQUIREMENT_COLLECTION = PREFIX_OSLC_QM + SIGN_COLON + PROPERTY_VALIDATES_REQUIREMENT_COLLECTION;

    String PROPERTY_OSLC_QM_USES_TEST_CASE = PREFIX_OSLC_QM + SIGN_COLON + PROPERTY_USES_TEST_CASE;

    String PROPERTY_OSLC_QM_RELATED_CHANGE_REQUEST = PREFIX_OSLC_QM + SIGN_COLON + PROPERTY_RELATED_CHANGE_REQUEST;

    String PROPERTY_OSLC_QM_VALIDATES_REQUIREMENT = PREFIX_OSLC_QM + SIGN_COLON + PROPERTY_VALIDATES_REQUIREMENT;

    String PROPERTY_OSLC_QM_TESTS_CHANGE_REQUEST = PREFIX_OSLC_QM + SIGN_COLON + PROPERTY_TESTS_CHANGE_REQUEST;

    String PROPERTY_OSLC_QM_USES_TEST_SCRIPT = PREFIX_OSLC_QM + SIGN_COLON + PROPERTY_USES_TEST_SCRIPT;

    String PROPERTY_OSLC_QM_EXECUTION_INSTRUCTIONS = PREFIX_OSLC_QM + SIGN_COLON + PROPERTY_EXECUTION_INSTRUCTIONS;

    String PROPERTY_OSLC_QM_BLOCKED_BY_CHANGE_REQUEST = PREFIX_OSLC_QM + SIGN_COLON + PROPERTY_BLOCKED_BY_CHANGE_REQUEST;

    String PROPERTY_OSLC_QM_RUNS_ON_TEST_ENVIRONMENT = PREFIX_OSLC_QM + SIGN_COLON + PROPERTY_RUNS_ON_TEST_ENVIRONMENT;

    String PROPERTY_OSLC_QM_RUNS_TEST_CASE = PREFIX_OSLC_QM + SIGN_COLON + PROPERTY_RUNS_TEST_CASE;
    
//  CALM service resources
    String PROPERTY_CALM_TESTS_DEV_PLAN = PREFIX_CALM + SIGN_COLON + PROPERTY_TESTS_DEVELOPMENT_PLAN;

    /**
     * calm:filter; the other calm: form is PROPERTY_CALM_TESTS_DEV_PLAN.
     */
    String PROPERTY_CALM_FILTER_SERVICE = PREFIX_CALM + SIGN_COLON + PROPERTY_FILTER;

//  RDF resources, including those defined in both XSLT and services.
    String PROPERTY_RDF_TYPE = PREFIX_RDF + SIGN_COLON + "type";

    /**
     * rdfs:label and rdfs:range are the prefixed forms of rdfsLabel and rdfsRange, which are
     * written out further down as full URIs.
     */
    String PROPERTY_RDFS_LABEL = PREFIX_RDFS + SIGN_COLON + PROPERTY_LABEL;

    String PROPERTY_RDFS_RANGE = PREFIX_RDFS + SIGN_COLON + PROPERTY_RANGE;

    // RqmAutomation
    String PROPERTY_OSLC_AUTO_PARAM_DEF = PREFIX_OSLC_AUTO + SIGN_COLON + PROPERTY_PARAMETER_DEFINITION;

    /**
     * oslc_auto: forms of automation properties; the matching classes are the
     * RANGE_URI_AUTOMATION_ constants under NAMESPACE_URI_OSLC_AUTO.
     */
    String PROPERTY_OSLC_AUTO_EXECUTES_AUTOMATION_PLAN = PREFIX_OSLC_AUTO + SIGN_COLON + PROPERTY_EXECUTES_AUTOMATION_PLAN;

    String PROPERTY_OSLC_AUTO_DESIRED_STATE = PREFIX_OSLC_AUTO + SIGN_COLON + PROPERTY_DESIRED_STATE;

    String PROPERTY_OSLC_AUTO_STATE = PREFIX_OSLC_AUTO + SIGN_COLON + PROPERTY_STATE;

    String PROPERTY_OSLC_AUTO_VERDICT = PREFIX_OSLC_AUTO + SIGN_COLON + PROPERTY_VERDICT;

    String PROPERTY_OSLC_AUTO_INPUT_PARAM = PREFIX_OSLC_AUTO + SIGN_COLON + PROPERTY_INPUT_PARAMETER;

    String PROPERTY_OSLC_AUTO_OUTPUT_PARAM = PREFIX_OSLC_AUTO + SIGN_COLON + PROPERTY_OUTPUT_PARAMETER;
    
    String PROPERTY_OSLC_AUTO_REPORTSON_AUTOMATION_PLAN = PREFIX_OSLC_AUTO + SIGN_COLON + PROPERTY_REPORTSON_AUTOMATION_PLAN;
    
    String PROPERTY_OSLC_AUTO_PRODUCEDBY_AUTOMATION_REQUEST = PREFIX_OSLC_AUTO + SIGN_COLON + PROPERTY_PRODUCEDBY_AUTOMATION_REQUEST;
    
    String PROPERTY_OSLC_AUTO_CONTRIBUTION = PREFIX_OSLC_AUTO + SIGN_COLON + PROPERTY_CONTRIBUTION;
    
   // Build 
    String PROPERTY_RQM_QM_BUILD_STATE = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_BUILD_STATE;
    
    String PROPERTY_RQM_QM_BUILD_STATUS = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_BUILD_STATUS;
    
    String PROPERTY_RQM_QM_BUILD_DEFINITION = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_BUILD_DEFINITION;
    
    String PROPERTY_RQM_QM_BUILD_RECORD = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_BUILD_RECORD;
    
    String PROPERTY_RQM_QM_BUILD_PROVIDER_TYPE_ID = PREFIX_RQM_QM + SIGN_COLON + PROPERTY_BUILD_PROVIDER_TYPE_ID;
    
    /**
     * owl:sameAs, pairing PREFIX_OWL with NAMESPACE_URI_OWL by name.
     */
    String PROPERTY_OWL_SAME_AS = PREFIX_OWL + SIGN_COLON + PROPERTY_SAME_AS;
    
    // LDX supported OSLC Link IDs 

    // TestPlan link IDs
    String LINK_ID_TESTPLAN_VALIDATES_REQUIREMENT_COLLECTION = "com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet";

    /**
     * Link type IDs are dotted identifiers, not URIs, so they are compared as opaque strings and
     * only the constant name ties each one to an OSLC property.
     */
    String LINK_ID_TESTPLAN_TESTS_DEVELOPMENT_PLAN = "com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan";

    String LINK_ID_TESTPLAN_RELATED_CHANGE_REQUEST = "com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest";

    String LINK_ID_TESTPLAN_CONTAINS_TESTSUITE = "com.ibm.rqm.execution.linktype.relatedsuite";
    
    String LINK_ID_TESTPLAN_RUNS_ON_TEST_ENVIRONMENT = "com.ibm.rqm.planning.environments";
   
    /**
     * referencedplan and relatedplan in the next constant differ in one word and are separate link
     * types.
     */
    String LINK_ID_TESTPLAN_HAS_CHILD_PLAN = "com.ibm.rqm.planning.linktype.referencedplan";
    
    String LINK_ID_RELATED_PLAN = "com.ibm.rqm.planning.linktype.relatedplan";

    // TestCase link IDs
    String LINK_ID_TESTCASE_VALIDATES_REQUIREMENT = "com.ibm.rqm.planning.linktype.testcase.validatesRequirement";

    String LINK_ID_TESTCASE_RELATED_CHANGE_REQUEST = "com.ibm.rqm.planning.linktype.testcase.relatedChangeRequest";

    /**
     * Its last segment, testedByTestCase, is the same text as
     * INVERSE_PROPERTY_TESTED_BY_TEST_CASE.
     */
    String LINK_ID_TESTCASE_TESTS_CHANGE_REQUEST = "com.ibm.rqm.planning.linktype.testedByTestCase";
    
    String LINK_ID_TESTCASE_VALIDATES_ARCHITECTURE_ELEMENT = "com.ibm.rqm.planning.linktype.testcase.validatesArchitectureElement";
   
    String LINK_ID_RELATED_CASE = "com.ibm.rqm.planning.linktype.relatedcase";

    // TestScript link IDs
    String LINK_ID_TESTSCRIPT_VALIDATES_REQUIREMENT = "com.ibm.rqm.oslc.linktype.testscript.validatesRequirement";

    /**
     * The test script and script step IDs use an oslc.linktype segment where the test case IDs use
     * planning.linktype; an ID must match the full string exactly.
     */
    String LINK_ID_TESTSCRIPT_RELATED_CHANGE_REQUEST = "com.ibm.rqm.oslc.linktype.testscript.relatedChangeRequest";

    String LINK_ID_RELATED_SCRIPT = "com.ibm.rqm.planning.linktype.relatedscript";

    // TestScriptStep link IDs
    String LINK_ID_TESTSCRIPTSTEP_VALIDATES_REQUIREMENT = "com.ibm.rqm.oslc.linktype.testscriptstep.validatesRequirement";
    
    // TestResultStep link IDs
    String LINK_ID_TESTSCRIPTSTEPRESULT_CALM_REQUIREMENT = "com.ibm.rqm.calmrequirement.linkType.testResultStep";
    
    String LINK_ID_TESTSCRIPTSTEPRESULT_AFFECTED_BY_CHANGE_REQUEST = "com.ibm.rqm.execution.linktype.defect.relatedToExecutionElementResult";
    
    String LINK_ID_TESTSCRIPTSTEPRESULT_RELATED_CHANGE_REQUEST = "com.ibm.rqm.execution.linktype.testitem.relatedToExecutionElementResult";

    // TestTestCaseExecutionRecord link IDs
    String LINK_ID_TESTEXECUTIONRECORD_BLOCKED_BY_CHANGE_REQUEST = "com.ibm.rqm.execution.linktype.ewiblockingdefect";

    /**
     * Uses the oslc.linktype form, while the other execution-record IDs here use
     * execution.linktype.
     */
    String LINK_ID_TESTEXECUTIONRECORD_RELATED_CHANGE_REQUEST = "com.ibm.rqm.oslc.linktype.testexecutionrecord.relatedChangeRequest";

    String LINK_ID_TESTEXECUTIONRECORD_RUNS_ON_DEPLOYMENT = "com.ibm.rqm.execution.linktype.runsondeployment";

    // TestCaseResult link IDs
    String LINK_ID_TESTRESULT_AFFECTED_BY_CHANGE_REQUEST = "com.ibm.rqm.execution.linktype.eresultrelatedtodefect";

    String LINK_ID_TESTRESULT_RELATED_CHANGE_REQUEST = "com.ibm.rqm.execution.linktype.relatedtestresult";
    
    String LINK_ID_TESTRESULT_EXECUTED_ON_BUILD_RESULT = "com.ibm.rqm.execution.linktype.executedonbuild";

    String LINK_ID_TESTSUITERESULT_EXECUTED_ON_BUILD_RESULT = "com.ibm.rqm.execution.linktype.suiteexecutedonbuild";
    
    String LINK_ID_TESTRESULT_EXECUTED_ON_DEPLOYMENT = "com.ibm.rqm.execution.linktype.executedondeployment";

    // TestSuite link IDs
    String LINK_ID_TESTSUITE_RELATED_CHANGE_REQUEST = "com.ibm.rqm.execution.linktype.relatedsuite";
    
    String LINK_ID_RELATED_SUITE = "com.ibm.rqm.execution.linktype.relatedsuite";

    // Vocabulary namespace URIs: For vocabularies shared by multiple SPs with same namespace, define namespaces at a central place.
    String NAMESPACE_URI_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$

    /**
     * Ends in '#', as does NAMESPACE_URI_RDF above, so RANGE_URI_RDFS_CLASS appends Class directly
     * after it.
     */
    String NAMESPACE_URI_RDFS = "http://www.w3.org/2000/01/rdf-schema#"; //$NON-NLS-1$
    
    String NAMESPACE_URI_DC_TERMS = "http://purl.org/dc/terms/"; //$NON-NLS-1$

    /**
     * Ends in SHARP, so VALUE_TYPE_URI_RESOURCE, the OCCURS_URI_ values and the
     * REPRESENTATION_URI_ values append their local names straight after the '#'.
     */
    String NAMESPACE_URI_OSLC = "http://open-services.net/ns/core#"; //$NON-NLS-1$
    
    String NAMESPACE_URI_JAZZ_TRS_1 = "http://galbenia.net/ns/trs#";
    
    String NAMESPACE_URI_JAZZ_TRS_2 = "http://open-services.net/ns/core/trs#";
    
    String NAMESPACE_URI_VVC = "http://galbenia.net/ns/vvc#";
    
    String NAMESPACE_URI_OWL = "http://www.w3.org/2002/07/owl#";
    
    String NAMESPACE_URI_TRS_PATCH = "http://open-services.net/ns/core/trspatch#";
    
    String NAMESPACE_URI_LDP = "http://www.w3.org/ns/ldp#";
    
    String NAMESPACE_URI_SKOS = "http://www.w3.org/2004/02/skos/core#";
    
    String NAMESPACE_URI_JRS = "http://galbenia.net/ns/jrs#";

    @Deprecated
    String NAMESPACE_URI_OSLC_CM_V1 = "http://open-services.net/xmlns/cm/1.0/"; //$NON-NLS-1$
    
    String NAMESPACE_URI_OSLC_CM = "http://open-services.net/ns/cm#"; //$NON-NLS-1$

    /**
     * Only a stem: NAMESPACE_URI_OSLC_QM_V1 adds 1.0/ to it, giving a namespace that ends in a
     * slash.
     */
    String NAMESPACE_URI_OSLC_QM_PREFIX = "http://open-services.net/xmlns/qm/"; //$NON-NLS-1$
    
    @Deprecated
    String NAMESPACE_URI_OSLC_QM_V1 = NAMESPACE_URI_OSLC_QM_PREFIX + "1.0/"; //$NON-NLS-1$
    
    String NAMESPACE_URI_OSLC_QM = "http://open-services.net/ns/qm#"; //$NON-NLS-1$ 

    @Deprecated
    String NAMESPACE_URI_OSLC_RM_V1 = "http://open-services.net/xmlns/rm/1.0/"; //$NON-NLS-1$
    
    String NAMESPACE_URI_OSLC_RM = "http://open-services.net/ns/rm#"; //$NON-NLS-1$

    String NAMESPACE_URI_JAZZ_CALM = "http://galbenia.net/xmlns/prod/jazz/calm/1.0/"; //$NON-NLS-1$
    
    String NAMESPACE_URI_JAZZ_PROCESS = "http://galbenia.net/ns/process#";
    
    String NAMESPACE_URI_JAZZ_QM = "http://galbenia.net/ns/qm/rqm#"; //$NON-NLS-1$
    
    String NAMESPACE_URI_JAZZ_AUTO_RQM = "http://galbenia.net/ns/auto/rqm#"; //$NON-NLS-1$
    
    /**
     * Unlike most namespaces here, it ends in neither '#' nor '/', so appending a local name
     * directly would run the two together; it is the fixed namespace of the xml prefix.
     */
    String NAMESPACE_URI_XML = "http://www.w3.org/XML/1998/namespace";
    
    String NAMESPACE_URI_DC_ELEMENTS = "http://purl.org/dc/elements/1.1/";
    
    String NAMESPACE_URI_FOAF = "http://xmlns.com/foaf/0.1/";
    
    /**
     * Ends in '#', so NAMESPACE_URI_XML_SCHEMA + boolean gives the RDF datatype URI for
     * xsd:boolean used by VALUE_TYPE_URI_BOOLEAN.
     */
    String NAMESPACE_URI_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema#";
    
    String NAMESPACE_URI_ACCESS_CONTROL = "http://galbenia.net/ns/acp#";
    
    String NAMESPACE_URI_BP = "http://open-services.net/ns/basicProfile#";
    
    // for automation service
    String NAMESPACE_URI_OSLC_AUTO = "http://open-services.net/ns/auto#";
    
    // for automation request type
    String NAMESPACE_URI_OSLC_AUTO_TEST = "http://open-services.net/ns/auto#Test";
    
    // for configuration
  	String NAMESPACE_URI_OSLC_CONFIG = "http://open-services.net/ns/config#";
    
    /**
     * This process namespace ends in '/', while NAMESPACE_URI_JAZZ_PROCESS ends in '#';
     * RANGE_URI_RQM_PROCESS_WORKFLOW_STATE and RANGE_URI_RQM_PROCESS_PRIORITY build on this one.
     */
    String NAMESPACE_URI_JAZZ_QM_PROCESS = "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/";

    String NAMESPACE_URI_ACC = "http://open-services.net/ns/core/acc#";

    String NAMESPACE_URI_JAZZ_RM =  "http://galbenia.net/ns/rm#";
    
    String NAMESPACE_URI_OSLC_CMX = "http://open-services.net/ns/cm-x#";
    
    /**
     * The lab-management namespace; the RANGE_URI_RQM_LM_ constants append OperatingSystem, CPU or
     * SoftwareInstall, the same names that CoverageAttribute.getType returns.
     */
    String NAMESPACE_URI_JAZZ_QM_LM = "http://galbenia.net/ns/qm/rqm/labmanagement#";
    
    String NAMESPACE_URI_OSLC_AM = "http://open-services.net/ns/am#";

    // XSD datatypes.
    String VALUE_TYPE_URI_BOOLEAN = NAMESPACE_URI_XML_SCHEMA + "boolean"; //$NON-NLS-1$

    /**
     * Each is the XML Schema namespace plus a datatype name, for example NAMESPACE_URI_XML_SCHEMA
     * + dateTime.
     */
    String VALUE_TYPE_URI_DATE_TIME = NAMESPACE_URI_XML_SCHEMA + "dateTime"; //$NON-NLS-1$

    String VALUE_TYPE_URI_DECIMAL = NAMESPACE_URI_XML_SCHEMA + "decimal"; //$NON-NLS-1$

    String VALUE_TYPE_URI_DOUBLE = NAMESPACE_URI_XML_SCHEMA + "double"; //$NON-NLS-1$

    String VALUE_TYPE_URI_FLOAT = NAMESPACE_URI_XML_SCHEMA + "float"; //$NON-NLS-1$

    String VALUE_TYPE_URI_INTEGER = NAMESPACE_URI_XML_SCHEMA + "integer"; //$NON-NLS-1$

    /**
     * int is the 32-bit signed XML Schema type and integer the unbounded one, so 3000000000 is a
     * valid integer but not a valid int.
     */
    String VALUE_TYPE_URI_INT = NAMESPACE_URI_XML_SCHEMA + "int";   //$NON-NLS-1$

    String VALUE_TYPE_URI_STRING = NAMESPACE_URI_XML_SCHEMA + "string"; //$NON-NLS-1$

    // These value types are defined in open services (OSLC) vocabulary.
    String VALUE_TYPE_URI_XML_LITERAL = NAMESPACE_URI_RDF + "XMLLiteral"; //$NON-NLS-1$
    
    /**
     * OSLC value types: Resource for a value given by URI, LocalResource for a blank-node value,
     * AnyResource for either; with the REPRESENTATION_URI_ values they tell how a shape's property
     * is written.
     */
    String VALUE_TYPE_URI_RESOURCE = NAMESPACE_URI_OSLC + "Resource"; //$NON-NLS-1$

    String VALUE_TYPE_URI_LOCAL = NAMESPACE_URI_OSLC + "LocalResource"; //$NON-NLS-1$

    String VALUE_TYPE_URI_ANY_RESOURCE = NAMESPACE_URI_OSLC + "AnyResource"; //$NON-NLS-1$

    String VALUE_TYPE_URI_RESPONSE_INFO = NAMESPACE_URI_OSLC + "ResponseInfo"; //$NON-NLS-1$

    String VALUE_TYPE_URI_SERVICE = NAMESPACE_URI_OSLC + "Service"; //$NON-NLS-1$
    
    // TRS and LDP value types
    String VALUE_TYPE_URI_TRACKED_RESOURCE_SET_1 = NAMESPACE_URI_JAZZ_TRS_1 + "TrackedResourceSet";

    String VALUE_TYPE_URI_TRACKED_RESOURCE_SET_2 = NAMESPACE_URI_JAZZ_TRS_2 + "TrackedResourceSet";

    String VALUE_TYPE_URI_CHANGE_LOG_1 = NAMESPACE_URI_JAZZ_TRS_1 + "ChangeLog";
    
    String VALUE_TYPE_URI_CHANGE_LOG_2 = NAMESPACE_URI_JAZZ_TRS_2 + "ChangeLog";
    
    /**
     * Each change kind exists under both TRS namespaces with identical local names, so code that
     * accepts both versions has to check both URIs, such as VALUE_TYPE_URI_TRS1_CREATION and
     * VALUE_TYPE_URI_TRS2_CREATION.
     */
    String VALUE_TYPE_URI_TRS1_MODIFICATION = NAMESPACE_URI_JAZZ_TRS_1 + "Modification";
    
    String VALUE_TYPE_URI_TRS1_CREATION = NAMESPACE_URI_JAZZ_TRS_1 + "Creation";
    
    String VALUE_TYPE_URI_TRS1_DELETION = NAMESPACE_URI_JAZZ_TRS_1 + "Deletion";
    
    String VALUE_TYPE_URI_TRS2_MODIFICATION = NAMESPACE_URI_JAZZ_TRS_2 + "Modification";
    
    String VALUE_TYPE_URI_TRS2_CREATION = NAMESPACE_URI_JAZZ_TRS_2 + "Creation";
    
    String VALUE_TYPE_URI_TRS2_DELETION = NAMESPACE_URI_JAZZ_TRS_2 + "Deletion";
    
    /**
     * LDP namespace plus DirectContainer; RANGE_URI_LDP_CONTAINER further down uses the same
     * namespace with Container.
     */
    String VALUE_TYPE_URI_DIRECT_CONTAINER = NAMESPACE_URI_LDP + "DirectContainer";

    // Range of resource properties.
    String RANGE_URI_PERSON = NAMESPACE_URI_FOAF + RESOURCE_PERSON; //$NON-NLS-1$

    /**
     * OSLC core namespace plus RESOURCE_SERVICE_PROVIDER, the class of
     * PROPERTY_OSLC_SERVICE_PROVIDER values.
     */
    String RANGE_URI_SERVICE_PROVIDER = NAMESPACE_URI_OSLC + RESOURCE_SERVICE_PROVIDER; //$NON-NLS-1$ 

    String RANGE_URI_RESOURCE_SHAPE = NAMESPACE_URI_OSLC + RESOURCE_RESOURCE_SHAPE; //$NON-NLS-1$
    
    String RANGE_URI_PROPERTY = NAMESPACE_URI_OSLC + RESOURCE_PROPERTY; //$NON-NLS-1$

    /**
     * The OSLC CM namespace plus ChangeRequest; the inverse-property URIs further down use the
     * same namespace.
     */
    String RANGE_URI_CHANGE_REQUEST = NAMESPACE_URI_OSLC_CM + RESOURCE_CHANGE_REQUEST; //$NON-NLS-1$ 

    String RANGE_URI_TEST_PLAN = NAMESPACE_URI_OSLC_QM + RESOURCE_TEST_PLAN; //$NON-NLS-1$
    
    String RANGE_URI_TEST_CASE = NAMESPACE_URI_OSLC_QM + RESOURCE_TEST_CASE; //$NON-NLS-1$

    String RANGE_URI_TEST_SCRIPT = NAMESPACE_URI_OSLC_QM + RESOURCE_TEST_SCRIPT; //$NON-NLS-1$

    // TestScriptStep right now is only in RQM namespace, no need for OSLC QM.
    String RANGE_URI_TEST_SCRIPT_STEP = NAMESPACE_URI_JAZZ_QM + RESOURCE_TEST_SCRIPT_STEP; //$NON-NLS-1$

    String RANGE_URI_TEST_RESULT = NAMESPACE_URI_OSLC_QM + RESOURCE_TEST_RESULT; //$NON-NLS-1$

    String RANGE_URI_TEST_EXECUTION_RECORD = NAMESPACE_URI_OSLC_QM + RESOURCE_TEST_EXECUTION_RECORD; //$NON-NLS-1$

    /**
     * Requirement classes sit in the OSLC RM namespace, as does
     * INVERSE_PROPERTY_DEFINITION_URI_VALIDATED_BY.
     */
    String RANGE_URI_REQUIREMENT = NAMESPACE_URI_OSLC_RM + RESOURCE_REQUIREMENT; //$NON-NLS-1$

    String RANGE_URI_REQUIREMENT_COLLECTION = NAMESPACE_URI_OSLC_RM + RESOURCE_REQUIREMENT_COLLECTION; //$NON-NLS-1$

    /**
     * Built on the cm-x namespace with the short class name Plan.
     */
    String RANGE_URI_DEVELOPMENT_PLAN = NAMESPACE_URI_OSLC_CMX + RESOURCE_PLAN;

    String RANGE_URI_CATEGORY = NAMESPACE_URI_JAZZ_QM + RESOURCE_CATEGORY;
    
    // Category as a first-class resource
    String RANGE_URI_CATEGORY_NEWMODEL = NAMESPACE_URI_JAZZ_QM + RESOURCE_CATEGORY_NEWMODEL;
    
    String RANGE_URI_CATEGORY_TYPE = NAMESPACE_URI_JAZZ_QM + RESOURCE_CATEGORY_TYPE;
    
    String RANGE_URI_RESPONSE_INFO = NAMESPACE_URI_OSLC + RESOURCE_RESPONSE_INFO;
     
    // Vertical 
    String RANGE_URI_CONCEPT = NAMESPACE_URI_SKOS + RESOURCE_CONCEPT;
    
    /**
     * The AM namespace plus the class name Resource, which has the same text as
     * RDF_CONSTANT_RESOURCE.
     */
    String RANGE_URI_ARCHITECTURE_ELEMENT = NAMESPACE_URI_OSLC_AM + RESOURCE_ARCHITECTURE_ELEMENT;
    
    /**
     * Same text as rdfClass further down, which is written out as a literal rather than built from
     * these constants.
     */
    String RANGE_URI_RDFS_CLASS = NAMESPACE_URI_RDFS + RESOURCE_CLASS;

    /**
     * Test suites and their records use the product namespace NAMESPACE_URI_JAZZ_QM, not the OSLC
     * QM namespace used for test plans, cases and scripts.
     */
    String RANGE_URI_TEST_SUITE = NAMESPACE_URI_JAZZ_QM + RESOURCE_TEST_SUITE;
    
    String RANGE_URI_TEST_SUITE_EXECUTION_RECORD = NAMESPACE_URI_JAZZ_QM + RESOURCE_TEST_SUITE_EXECUTION_RECORD;
    
    String RANGE_URI_TEST_SUITE_RESULT = NAMESPACE_URI_JAZZ_QM + RESOURCE_TEST_SUITE_RESULT;
    
    String RANGE_URI_RQM_STATUS_RESPONSE = NAMESPACE_URI_JAZZ_QM + RESOURCE_STATUS_RESPONSE;
    
    String RANGE_URI_RQM_MESSAGE = NAMESPACE_URI_JAZZ_QM + RESOURCE_MESSAGE;
    
    String RANGE_URI_TEST_ENVIRONMENT = NAMESPACE_URI_JAZZ_QM + RESOURCE_TEST_ENVIRONMENT;
    
    String RANGE_URI_KEYWORD = NAMESPACE_URI_JAZZ_QM + RESOURCE_KEYWORD;
    
    String RANGE_URI_TEST_DATA = NAMESPACE_URI_JAZZ_QM + RESOURCE_TEST_DATA;
    
    String RANGE_URI_VERDICT = NAMESPACE_URI_JAZZ_QM + RESOURCE_VERDICT;
    
    String RANGE_URI_TEST_SCRIPT_STEP_RESULT = NAMESPACE_URI_JAZZ_QM + RESOURCE_TEST_SCRIPT_STEP_RESULT;
    
    // RTC integration
    String RANGE_URI_ESIGNATURE = NAMESPACE_URI_JAZZ_QM + RESOURCE_ESIGNATURE;
    
    //Section
    String RANGE_URI_TEST_PHASE = NAMESPACE_URI_JAZZ_QM + RESOURCE_TEST_PHASE;
    
    // PlanDetail
    String RANGE_URI_PLAN_DETAIL =  NAMESPACE_URI_JAZZ_QM + RESOURCE_PLAN_DETAIL;
    
    // KeyDate
    String RANGE_URI_KEY_DATE = NAMESPACE_URI_JAZZ_QM + RESOURCE_KEY_DATE;
        
    /**
     * Approval-related classes all use NAMESPACE_URI_JAZZ_QM, each joined with a RESOURCE_ class
     * name.
     */
    String RANGE_URI_QUALITY_APPROVAL = NAMESPACE_URI_JAZZ_QM + RESOURCE_QUALITY_APPROVAL;
    
    String RANGE_URI_APPROVAL_DESCRIPTOR = NAMESPACE_URI_JAZZ_QM + RESOURCE_APPROVAL_DESCRIPTOR;
    
    String RANGE_URI_APPROVAL = NAMESPACE_URI_JAZZ_QM + RESOURCE_APPROVAL;
    
    String RANGE_URI_COMMENT = NAMESPACE_URI_JAZZ_QM + RESOURCE_COMMENT;
    
    String RANGE_URI_RISK = NAMESPACE_URI_JAZZ_QM + RESOURCE_RISK;
    
    String RANGE_URI_RISK_FACTOR = NAMESPACE_URI_JAZZ_QM + RESOURCE_RISK_FACTOR;
    
    String RANGE_URI_VARIABLE = NAMESPACE_URI_JAZZ_QM + RESOURCE_VARIABLE;
    
    String RANGE_URI_OBJECTIVE_STATUS_GROUP = NAMESPACE_URI_JAZZ_QM + RESOURCE_OBJECTIVE_STATUS_GROUP;
    
    String RANGE_URI_OBJECTIVE_STATUS = NAMESPACE_URI_JAZZ_QM + RESOURCE_OBJECTIVE_STATUS;
    
    String RANGE_URI_OBJECTIVE = NAMESPACE_URI_JAZZ_QM + RESOURCE_OBJECTIVE;
    
    String RANGE_URI_TEST_SUITE_ELEMENT = NAMESPACE_URI_JAZZ_QM + RESOURCE_TEST_SUITE_ELEMENT;
    
    String RANGE_URI_TEST_EXECUTION_SUITE_ELEMENT = NAMESPACE_URI_JAZZ_QM + RESOURCE_TEST_EXECUTION_SUITE_ELEMENT;
    
    String RANGE_URI_TEST_EXECUTION_SUITE_SCRIPT_ELEMENT = NAMESPACE_URI_JAZZ_QM + RESOURCE_TEST_EXECUTION_SUITE_SCRIPT_ELEMENT;
    
    String RANGE_URI_RICH_TEXT_SECTION = NAMESPACE_URI_JAZZ_QM + RESOURCE_RICH_TEXT_SECTION;
    
    String RANGE_URI_SNAPSHOT = NAMESPACE_URI_JAZZ_QM + RESOURCE_SNAPSHOT;
    
    String RANGE_URI_RECORD_SELECTION_CRITERIA = NAMESPACE_URI_JAZZ_QM + RESOURCE_RECORD_SELECTION_CRITERIA;
    
    String RANGE_URI_TEST_CASE_RECORD_SELECTION_CRITERIA = NAMESPACE_URI_JAZZ_QM + RESOURCE_TEST_CASE_RECORD_SELECTION_CRITERIA;
    
    String RANGE_URI_SCRIPT_TYPE = NAMESPACE_URI_JAZZ_QM + RESOURCE_SCRIPT_TYPE;
    
    String RANGE_URI_SCRIPT_STEP_TYPE = NAMESPACE_URI_JAZZ_QM + RESOURCE_SCRIPT_STEP_TYPE;
    
    // Channel Script
    String RANGE_URI_CHANNEL_SCRIPT = NAMESPACE_URI_JAZZ_QM + RESOURCE_CHANNEL_SCRIPT;
    
    String RANGE_URI_TEST_DATA_VARIABLE = NAMESPACE_URI_JAZZ_QM + RESOURCE_TEST_DATA_VARIABLE;
    
    String RANGE_URI_LAB_RESOURCE_DESCRIPTION = NAMESPACE_URI_JAZZ_QM + RESOURCE_LAB_RESOURCE_DESCRIPTION;
    
    String RANGE_URI_PLATFORM_COVERAGE = NAMESPACE_URI_JAZZ_QM + RESOURCE_PLATFORM_COVERAGE;
    
    String RANGE_URI_TEST_CELL = NAMESPACE_URI_JAZZ_QM + RESOURCE_TEST_CELL;
    
    // RqmAutomation
    String RANGE_URI_RQM_AUTOMATION_ADAPTER = NAMESPACE_URI_JAZZ_AUTO_RQM + RESOURCE_AUTOMATION_ADAPTER;
    
    /**
     * Standard automation classes use NAMESPACE_URI_OSLC_AUTO, while the adapter and
     * executed-on-machine classes use NAMESPACE_URI_JAZZ_AUTO_RQM.
     */
    String RANGE_URI_AUTOMATION_PLAN = NAMESPACE_URI_OSLC_AUTO + RESOURCE_AUTOMATION_PLAN;
    
    String RANGE_URI_AUTOMATION_REQUEST = NAMESPACE_URI_OSLC_AUTO + RESOURCE_AUTOMATION_REQUEST;
    
    String RANGE_URI_AUTOMATION_RESULT = NAMESPACE_URI_OSLC_AUTO + RESOURCE_AUTOMATION_RESULT;
    
    String RANGE_URI_AUTOMATION_PARAMETER_INSTANCE = NAMESPACE_URI_OSLC_AUTO + RESOURCE_PARAMETER_INSTANCE;
    
    String RANGE_URI_RQM_AUTOMATION_EXECUTED_ON_MACHINE = NAMESPACE_URI_JAZZ_AUTO_RQM + RESOURCE_EXECUTED_ON_MACHINE;
    
    // Build
    String RANGE_URI_BUILD_STATE = NAMESPACE_URI_JAZZ_QM + RESOURCE_BUILD_STATE;
    
    String RANGE_URI_BUILD_STATUS = NAMESPACE_URI_JAZZ_QM + RESOURCE_BUILD_STATUS;
    
    String RANGE_URI_BUILD_DEFINITION = NAMESPACE_URI_JAZZ_QM + RESOURCE_BUILD_DEFINITION;
    
    String RANGE_URI_BUILD_RECORD = NAMESPACE_URI_JAZZ_QM + RESOURCE_BUILD_RECORD;
    
    // Configuration
   	String RANGE_URI_RQM_CONFIGURATION = NAMESPACE_URI_OSLC_CONFIG + RESOURCE_CONFIGURATION;
   	
   	/**
   	 * Configuration classes come from the OSLC config namespace, joined with RESOURCE_ names such
   	 * as Component.
   	 */
   	String RANGE_URI_RQM_COMPONENT = NAMESPACE_URI_OSLC_CONFIG + RESOURCE_COMPONENT;
   	
   	String RANGE_URI_SELECTIONS = NAMESPACE_URI_OSLC_CONFIG + RESOURCE_SELECTIONS;
   	
   	String RANGE_URI_BASELINE = NAMESPACE_URI_OSLC_CONFIG + RESOURCE_BASELINE;
   	
   	// Container
   	String RANGE_URI_LDP_CONTAINER = NAMESPACE_URI_LDP + "Container";
   	
   	// Planning
   	String RANGE_URI_RQM_PROCESS_WORKFLOW_STATE = NAMESPACE_URI_JAZZ_QM_PROCESS + RESOURCE_WORKFLOW_STATE;
   	
   	/**
   	 * Built on NAMESPACE_URI_JAZZ_QM_PROCESS, the process namespace ending in '/'.
   	 */
   	String RANGE_URI_RQM_PROCESS_PRIORITY = NAMESPACE_URI_JAZZ_QM_PROCESS + RESOURCE_PRIORITY;
   	
   	// Lab Management 
   	String RANGE_URI_RQM_LM_OPERATING_SYSTEM = NAMESPACE_URI_JAZZ_QM_LM + RESOURCE_RQM_LM_OPERATING_SYSTEM;
   	
   	/**
   	 * Same class name that CoverageAttribute.CPU.getType() returns, joined with the lab-management
   	 * namespace.
   	 */
   	String RANGE_URI_RQM_LM_CPU = NAMESPACE_URI_JAZZ_QM_LM + RESOURCE_RQM_LM_CPU;
   	
   	String RANGE_URI_RQM_LM_SOFTWARE_INSTALL = NAMESPACE_URI_JAZZ_QM_LM + RESOURCE_RQM_LM_SOFTWARE_INSTALL;
   	
   	// RTC process
   	String RANGE_URI_PROJECT_AREA = NAMESPACE_URI_JAZZ_PROCESS + RESOURCE_PROJECT_AREA;
   	
   	/**
   	 * Built on NAMESPACE_URI_JAZZ_PROCESS; the matching property is
   	 * PROPERTY_JAZZ_PROCESS_ITERATION.
   	 */
   	String RANGE_URI_ITERATION = NAMESPACE_URI_JAZZ_PROCESS + RESOURCE_ITERATION;
   	
   	String RANGE_URI_TEAM_AREA = NAMESPACE_URI_JAZZ_PROCESS + RESOURCE_TEAM_AREA;
   	
   	// Shape
   	String SHAPE_URI_PROJECT_AREA = "http://galbenia.net/ns/process/shapes/ProjectArea";
   	
   	/**
   	 * The shape URIs are written out in full rather than built from NAMESPACE_URI_JAZZ_PROCESS, so
   	 * a change to that constant does not reach them.
   	 */
   	String SHAPE_URI_TEAM_AREA = "http://galbenia.net/ns/process/shapes/TeamArea";
   	
   	String SHAPE_URI_ITERATION = "http://galbenia.net/ns/process/shapes/Iteration";
   	
    /* 
     * Prefixed values of "oslc:occurs" property used in resource shape. 
     */
    String OCCURS_URI_EXACTLY_ONE = NAMESPACE_URI_OSLC + "Exactly-one"; //$NON-NLS-1$

    /**
     * In a resource shape the occurs value sets a property's minimum and maximum count:
     * OCCURS_URI_ZERO_OR_ONE allows none or one value, never two.
     */
    String OCCURS_URI_ZERO_OR_ONE = NAMESPACE_URI_OSLC + "Zero-or-one"; //$NON-NLS-1$

    String OCCURS_URI_ZERO_OR_MANY = NAMESPACE_URI_OSLC + "Zero-or-many"; //$NON-NLS-1$

    String OCCURS_URI_ONE_OR_MANY = NAMESPACE_URI_OSLC + "One-or-many"; //$NON-NLS-1$

    /* 
     * Prefixed values of "oslc:representation" property used in resource shape.
     */
    String REPRESENTATION_URI_REFERENCE = NAMESPACE_URI_OSLC + "Reference"; //$NON-NLS-1$

    /**
     * Reference means the value is a link to a resource held elsewhere, Inline that its properties
     * are nested in the same document, Either that both forms are allowed.
     */
    String REPRESENTATION_URI_INLINE = NAMESPACE_URI_OSLC + "Inline"; //$NON-NLS-1$

    String REPRESENTATION_URI_EITHER = NAMESPACE_URI_OSLC + "Either"; //$NON-NLS-1$

    /* 
     * For properties in QM service (TestPlan, TestScript, TestCase, TestResult, TestEnvironmentResult, and TestScriptStepResult) 
     * whose values are property (inverse property) of a CM service resource (change request, approval), 
     * the service resource has pointer to it which is unknown, unless use LDX queries. 
     * For such properties, define inverse property URI of target resource, and separate inverse properties from other properties.
     * The oslc:inversePropertyDefinition property is not in prefixed form when used in XML document, to avoid 
     * mapping namespaces in the whole ResourceShape.
     * 
     * All inverse properties listed except the last are defined in CM service; the last one is defined in RM service.
     */
    String INVERSE_PROPERTY_AFFECTS_TEST_RESULT = "affectsTestResult"; //$NON-NLS-1$

    /**
     * Local names only; the INVERSE_PROPERTY_DEFINITION_URI_ constants below put a namespace in
     * front, as in NAMESPACE_URI_OSLC_CM + blocksTestExecutionRecord.
     */
    String INVERSE_PROPERTY_BLOCKS_TEST_EXECUTION_RECORD = "blocksTestExecutionRecord"; //$NON-NLS-1$

    String INVERSE_PROPERTY_RELATED_TEST_CASE = "relatedTestCase"; //$NON-NLS-1$

    String INVERSE_PROPERTY_RELATED_TEST_EXECUTION_RECORD = "relatedTestExecutionRecord"; //$NON-NLS-1$

    String INVERSE_PROPERTY_RELATED_TEST_PLAN = "relatedTestPlan"; //$NON-NLS-1$

    String INVERSE_PROPERTY_RELATED_TEST_SCRIPT = "relatedTestScript"; //$NON-NLS-1$

    String INVERSE_PROPERTY_TESTED_BY_TEST_CASE = "testedByTestCase"; //$NON-NLS-1$
    
    String INVERSE_PROPERTY_VALIDATED_BY = "validatedBy"; //$NON-NLS-1$
    
    String INVERSE_PROPERTY_DEFINITION_URI_AFFECTS_TEST_RESULT = NAMESPACE_URI_OSLC_CM + INVERSE_PROPERTY_AFFECTS_TEST_RESULT;

    String INVERSE_PROPERTY_DEFINITION_URI_BLOCKS_TEST_EXECUTION_RECORD = NAMESPACE_URI_OSLC_CM + INVERSE_PROPERTY_BLOCKS_TEST_EXECUTION_RECORD;

    String INVERSE_PROPERTY_DEFINITION_URI_RELATED_TEST_CASE = NAMESPACE_URI_OSLC_CM + INVERSE_PROPERTY_RELATED_TEST_CASE;

    String INVERSE_PROPERTY_DEFINITION_URI_RELATED_TEST_EXECUTION_RECORD = NAMESPACE_URI_OSLC_CM + INVERSE_PROPERTY_RELATED_TEST_EXECUTION_RECORD;

    String INVERSE_PROPERTY_DEFINITION_URI_RELATED_TEST_PLAN = NAMESPACE_URI_OSLC_CM + INVERSE_PROPERTY_RELATED_TEST_PLAN;

    String INVERSE_PROPERTY_DEFINITION_URI_RELATED_TEST_SCRIPT = NAMESPACE_URI_OSLC_CM + INVERSE_PROPERTY_RELATED_TEST_SCRIPT; //$NON-NLS-1$

    String INVERSE_PROPERTY_DEFINITION_URI_TESTED_BY_TEST_CASE = NAMESPACE_URI_OSLC_CM + INVERSE_PROPERTY_TESTED_BY_TEST_CASE; //$NON-NLS-1$
    
    /**
     * The one inverse URI built on NAMESPACE_URI_OSLC_RM; each of the others here uses
     * NAMESPACE_URI_OSLC_CM.
     */
    String INVERSE_PROPERTY_DEFINITION_URI_VALIDATED_BY = NAMESPACE_URI_OSLC_RM + INVERSE_PROPERTY_VALIDATED_BY; //$NON-NLS-1$
    
    // URIs of all verdicts, in the RQM namespace.
    String VERDICT_URI_PAUSED = NAMESPACE_URI_JAZZ_QM + IExecutionResultStateService.DefaultExecutionState.PAUSED.getId(); //$NON-NLS-1$

    /**
     * Each verdict URI is NAMESPACE_URI_JAZZ_QM followed by a state's id from getId(). Because
     * getId() runs at run time, these are not compile-time constants: reading any of them makes
     * the JVM initialize this interface, which also compiles the Pattern fields.
     */
    String VERDICT_URI_IN_PROGRESS = NAMESPACE_URI_JAZZ_QM + IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId(); //$NON-NLS-1$

    String VERDICT_URI_NOTRUN = NAMESPACE_URI_JAZZ_QM + IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId(); //$NON-NLS-1$

    String VERDICT_URI_PASSED = NAMESPACE_URI_JAZZ_QM + IExecutionResultStateService.DefaultExecutionState.PASSED.getId(); //$NON-NLS-1$

    String VERDICT_URI_PERM_FAILED = NAMESPACE_URI_JAZZ_QM + IExecutionResultStateService.DefaultExecutionState.PERM_FAILED.getId(); //$NON-NLS-1$

    String VERDICT_URI_INCOMPLETE = NAMESPACE_URI_JAZZ_QM + IExecutionResultStateService.DefaultExecutionState.INCOMPLETE.getId(); //$NON-NLS-1$

    String VERDICT_URI_INCONCLUSIVE = NAMESPACE_URI_JAZZ_QM + IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId(); //$NON-NLS-1$

    String VERDICT_URI_PARTIALLY_BLOCKED = NAMESPACE_URI_JAZZ_QM + IExecutionResultStateService.DefaultExecutionState.PARTIALLY_BLOCKED.getId(); //$NON-NLS-1$

    String VERDICT_URI_DEFERRED = NAMESPACE_URI_JAZZ_QM + IExecutionResultStateService.DefaultExecutionState.DEFERRED.getId(); //$NON-NLS-1$

    String VERDICT_URI_FAILED = NAMESPACE_URI_JAZZ_QM + IExecutionResultStateService.DefaultExecutionState.FAILED.getId(); //$NON-NLS-1$

    String VERDICT_URI_ERROR = NAMESPACE_URI_JAZZ_QM + IExecutionResultStateService.DefaultExecutionState.ERROR.getId(); //$NON-NLS-1$

    String VERDICT_URI_BLOCKED = NAMESPACE_URI_JAZZ_QM + IExecutionResultStateService.DefaultExecutionState.BLOCKED.getId(); //$NON-NLS-1$
    
    // Configuration property IDs used in configuration.properties file
    String CONFIGURATION_PROPERTY_ACP_CACHE_MAX_AGE = "acp.cache.maxage"; //$NON-NLS-1$
    
    // Additional path used for OSLC dialog unit testing 
    String CONFIGURATION_PROPERTY_OSLC_DIALOG_DEBUG = "oslc.dialog.debug"; //$NON-NLS-1$

    // Business Objectives
    String RQM_KEY_TP_BUSS_OBJ_ID = "com.ibm.rqm.planning.editor.section.planBusinessObjectives"; //$NON-NLS-1$
    /**
     * Each section has an ID, a TITLE and a DESC constant sharing one stem; the ID is a dotted
     * key, and the //$NON-NLS-1$ markers tell the Eclipse externalization check to skip these
     * literals.
     */
    String RQM_KEY_TP_BUSS_OBJ_TITLE = "Business Objectives"; //$NON-NLS-1$
    String RQM_KEY_TP_BUSS_OBJ_DESC = "Define the overall business goals and strategy for your test phase(s)."; //$NON-NLS-1$

    // Test Objectives
    String RQM_KEY_TP_TEST_OBJ_ID = "com.ibm.rqm.planning.editor.section.planTestObjectives"; //$NON-NLS-1$
    String RQM_KEY_TP_TEST_OBJ_TITLE = "Test Objectives"; //$NON-NLS-1$
    String RQM_KEY_TP_TEST_OBJ_DESC = "Define the overall execution goals and strategy for your test phase(s)."; //$NON-NLS-1$

    // Test Equipment
    String RQM_KEY_TP_TEST_EQUIPMENT_ID = "com.ibm.rqm.planning.editor.section.planTestEquipment"; //$NON-NLS-1$
    String RQM_KEY_TP_TEST_EQUIPMENT_TITLE = "Instruments and Test Equipment"; //$NON-NLS-1$
    /**
     * The pieces are joined at compile time, and + adds no separator, so each piece carries its
     * own spacing.
     */
    String RQM_KEY_TP_TEST_EQUIPMENT_DESC = "Specifies the instruments and test equipment which will be used " + //$NON-NLS-1$
                                    " to execute this test plan. This section should also include" + //$NON-NLS-1$ 
                                    " the calibration policy and traceability for those instruments and test equipment," + //$NON-NLS-1$ 
                                    " such as how, when, and how often the calibration is being done, and who is doing it." + //$NON-NLS-1$ 
                                    " This section can also discuss what is the confidence level for each instrument and test equipment."; //$NON-NLS-1$
       
    // Sampling strategy
    String RQM_KEY_TP_SAMPLING_STRATEGY_ID = "com.ibm.rqm.planning.editor.section.planSamplingStrategy"; //$NON-NLS-1$
    String RQM_KEY_TP_SAMPLING_STRATEGY_TITLE = "Sampling Strategy"; //$NON-NLS-1$
    String RQM_KEY_TP_SAMPLING_STRATEGY_DESC = "Specifies what is the sampling strategy to be used for the end-of-line testing" + //$NON-NLS-1$ 
                                             " of the system. "  + //$NON-NLS-1$ 
                                             " This section should define the size of the sample; and what method is being used;" +  //$NON-NLS-1$ 
                                             " such as simple random sampling or systematic sampling."; //$NON-NLS-1$


     // Software test environment details
    String RQM_KEY_TP_TEST_ENV_DETAIL_ID = "com.ibm.rqm.planning.editor.section.planTestEnvDetails"; //$NON-NLS-1$
    String RQM_KEY_TP_TEST_ENV_DETAIL_TITLE = "Software Test Environment Details"; //$NON-NLS-1$
    String RQM_KEY_TP_TEST_ENV_DETAIL_DESC = "Use this section to document details of the Software Test Environment " + //$NON-NLS-1$ 
                                             "beyond what is documented in the Test Environment section of the test plan." + //$NON-NLS-1$ 
                                             " Additional documentation should include any additional materials required" + //$NON-NLS-1$ 
                                             " for the test; any security; licensing or proprietary rights issues" + //$NON-NLS-1$ 
                                             " associated with the test environment." + //$NON-NLS-1$ 
                                             " This section should also document the installation plan for the test" + //$NON-NLS-1$ 
                                             " environment as well as the orientation plan to describe an training or orientation" + //$NON-NLS-1$ 
                                             " needed prior to testing."; //$NON-NLS-1$


    //  Specifies the steps required to prepare the test bed to execute this test plan.
    String RQM_KEY_TP_TEST_BED_ID = "com.ibm.rqm.planning.editor.section.planTestBed"; //$NON-NLS-1$
    String RQM_KEY_TP_TEST_BED_TITLE = "Test Bed"; //$NON-NLS-1$
    String RQM_KEY_TP_TEST_BED_DESC = "Specifies the steps required to prepare the test bed to execute this test plan." + //$NON-NLS-1$ 
                                        " This can include the way the target hardware should be configured; and how to connect the test tools to the target environment." + //$NON-NLS-1$ 
                                        " This section should also explain differences between the test bed and the actual system if any;" + //$NON-NLS-1$ 
                                        " and the risks mitigations to ensure proper verification of the software capabilities."; //$NON-NLS-1$

    // Test conditions
    String RQM_KEY_TP_TEST_CONDITION_ID = "com.ibm.rqm.planning.editor.section.planTestCondition"; //$NON-NLS-1$
    String RQM_KEY_TP_TEST_CONDITION_TITLE = "Test Conditions"; //$NON-NLS-1$
    String RQM_KEY_TP_TEST_CONDITION_DESC = "Specifies the test conditions to be applied; such as the temperature," + //$NON-NLS-1$ 
                                            " pressure, humidity, acceleration, vibration, acoustic noise," + //$NON-NLS-1$ 
                                            " shock, acidic atmosphere, icing; solar radiation and so forth."; //$NON-NLS-1$

    //  Specifies the data sets to be used to execute this test plan.
    String RQM_KEY_TP_TEST_DATA_ID = "com.ibm.rqm.planning.editor.section.planTestData"; //$NON-NLS-1$
    String RQM_KEY_TP_TEST_DATA_TITLE = "Test Data"; //$NON-NLS-1$
    String RQM_KEY_TP_TEST_DATA_DESC = "Specifies the data sets to be used to execute this test plan. This section should explain how to build the data sets or where they are stored, and if any transformation needs to occur to be able to use those." + //$NON-NLS-1$
                        " Also, this section should say whether or not it is needed to create a copy of the data set; because running the test would modify it."; //$NON-NLS-1$

    // Use this section to document the following test details:
    String RQM_KEY_TP_TEST_IDENTIFICATION_ID = "com.ibm.rqm.planning.editor.section.planTestIdentification"; //$NON-NLS-1$
    String RQM_KEY_TP_TEST_IDENTIFICATION_TITLE = "Test Identification"; //$NON-NLS-1$
    String RQM_KEY_TP_TEST_IDENTIFICATION_DESC = "Use this section to document the following test details: " + //$NON-NLS-1$
            " the levels of testing to be performed, the classes of testing to be performed, general test conditions and any data recording, reduction and analysis procedures which will be used." + //$NON-NLS-1$
            " This section should also document the project unique identifier for this test."; //$NON-NLS-1$

    /**
     * The test plan scope section follows the same ID, TITLE and DESC pattern as the sections
     * above.
     */
    String RQM_KEY_TP_TEST_SCOPE_ID = "com.ibm.rqm.planning.editor.section.planTestScope"; //$NON-NLS-1$
    String RQM_KEY_TP_TEST_SCOPE_TITLE = "Test Plan Scope"; //$NON-NLS-1$
    String RQM_KEY_TP_TEST_SCOPE_DESC = "Use the full-text editor to provide the full identification of the software" + //$NON-NLS-1$
                                        " and system to which this test plan applies." + //$NON-NLS-1$
                                        " The Test Plan Scope should also include an overview of the" + //$NON-NLS-1$
                                        " purpose of the software and systems associated with this test plan and" + //$NON-NLS-1$
                                        " describe any security or privacy implications associated with their use."; //$NON-NLS-1$

    // Specifies what is covered by this test plan in terms of the test levels, such as unit testing, integration testing or system testing, and the quality characteristics, such as functionality, reliability, usability,
    String RQM_KEY_TP_TEST_STRATEGY_ID = "com.ibm.rqm.planning.editor.section.planTestStrategy"; //$NON-NLS-1$
    String RQM_KEY_TP_TEST_STRATEGY_TITLE = "Test Strategy"; //$NON-NLS-1$
    String RQM_KEY_TP_TEST_STRATEGY_DESC = "Specifies what is covered by this test plan in terms of the test levels, such as unit testing, integration testing or system testing, and the quality characteristics, such as functionality, reliability, usability, the parts or components of the system under test, and the test design techniques, such as black_box or white-box testing, or state transition testing."; //$NON-NLS-1$

    // Quality Goals
    String RQM_KEY_PROC_QUALITY_GOAL_TITLE = "Quality Objectives"; //$NON-NLS-1$
    /**
     * The three RQM_KEY_PROC_ sections have a TITLE and a DESC but no ID constant.
     */
    String RQM_KEY_PROC_QUALITY_GOAL_DESC = "Defines the overall metrics for what constitutes a quality product."; //$NON-NLS-1$

    // Entry Criteria
    String RQM_KEY_PROC_ENTRY_CRITERIA_TITLE = "Entry Criteria"; //$NON-NLS-1$
    String RQM_KEY_PROC_ENTRY_CRITERIA_DESC = "Defines the prerequisite items that must be achieved before testing can begin."; //$NON-NLS-1$

    // Exit Criteria
    String RQM_KEY_PROC_EXIT_CRITERIA_TITLE = "Exit Criteria"; //$NON-NLS-1$
    String RQM_KEY_PROC_EXIT_CRITERIA_DESC = "Defines the conditions that need to be met before the testing can be concluded."; //$NON-NLS-1$

    // Case Design
    String RQM_KEY_TC_DESIGN_ID = "com.ibm.rqm.planning.editor.section.testCaseDesign"; //$NON-NLS-1$
    String RQM_KEY_TC_DESIGN_TITLE = "Test Case Design"; //$NON-NLS-1$
    String RQM_KEY_TC_DESIGN_DESC = "Define the overall design for the current test case.  This can include any background setup information or topologies."; //$NON-NLS-1$

    // Test Case Pre-Condition
    String RQM_KEY_TC_PRE_COND_ID = "com.ibm.rqm.planning.editor.section.testCasePreCondition"; //$NON-NLS-1$
    /**
     * Same title text as RQM_KEY_TS_PRE_COND_TITLE; only the ID constants tell the test-case and
     * test-suite sections apart.
     */
    String RQM_KEY_TC_PRE_COND_TITLE = "Pre-Condition"; //$NON-NLS-1$
    String RQM_KEY_TC_PRE_COND_DESC = "Defines the items that must occur before you can begin executing this test case.  " + //$NON-NLS-1$
                                        "For example, another test case might have to complete before you can begin this particular test case."; //$NON-NLS-1$
    // Test Case Post-Condition
    String RQM_KEY_TC_POST_COND_ID = "com.ibm.rqm.planning.editor.section.testCasePostCondition"; //$NON-NLS-1$
    String RQM_KEY_TC_POST_COND_TITLE = "Post-Condition"; //$NON-NLS-1$
    String RQM_KEY_TC_POST_COND_DESC = "Defines what needs to occur after the test case has been completed. " + //$NON-NLS-1$
                                        " You can highlight any cleanup items here or uninstall instructions."; //$NON-NLS-1$

    // Expected Results
    String RQM_KEY_TC_EXP_RESULTS_ID = "com.ibm.rqm.planning.editor.section.testCaseExpectedResults"; //$NON-NLS-1$
    String RQM_KEY_TC_EXP_RESULTS_TITLE = "Expected Results"; //$NON-NLS-1$
    String RQM_KEY_TC_EXP_RESULTS_DESC = "Document what results must be achieved before you can consider " + //$NON-NLS-1$
                                        "the test case successful. You can attach a file or image that" + //$NON-NLS-1$
                                        " shows the state of the user interface or the resulting code."; //$NON-NLS-1$

    // Notes
    String RQM_KEY_TC_NOTES_ID = "com.ibm.rqm.planning.editor.section.testCaseNotes"; //$NON-NLS-1$
    String RQM_KEY_TC_NOTES_TITLE = "Notes"; //$NON-NLS-1$
    String RQM_KEY_TC_NOTES_DESC = "Record any related details that you want to reference from your test case."; //$NON-NLS-1$

    // Scope 
    String RQM_KEY_TC_SCOPE_ID = "com.ibm.rqm.planning.editor.section.caseTestScope"; //$NON-NLS-1$
    String RQM_KEY_TC_SCOPE_TITLE = "Test Case Scope"; //$NON-NLS-1$
    String RQM_KEY_TC_SCOPE_DESC = "Use this section to provide the full identification of the software" + //$NON-NLS-1$
                                        " and system to which this test case  applies." + //$NON-NLS-1$
                                        " The Test Case  Scope should also include an overview of the" + //$NON-NLS-1$
                                        " purpose of the software and systems associated with this test case  and" + //$NON-NLS-1$
                                        " describe any security or privacy implications associated with their use."; //$NON-NLS-1$

    // Description
    String RQM_KEY_TC_DESCRIPTION_ID = "com.ibm.rqm.planning.editor.section.caseTestDescription"; //$NON-NLS-1$
    String RQM_KEY_TC_DESCRIPTION_TITLE = "Test Description"; //$NON-NLS-1$
    String RQM_KEY_TC_DESCRIPTION_DESC = "Use this section to document the description of the test case." + //$NON-NLS-1$
             " This should include a project-unique identifier of the test case." + //$NON-NLS-1$
             " It should also include pre-requisites for running the test, a description of the test data and" + //$NON-NLS-1$
             " an explanation of the criteria which will be used to evaluate the results." + //$NON-NLS-1$
             " Any assumptions or constraints associated with the test case should be noted" + //$NON-NLS-1$
             " in this section."; //$NON-NLS-1$

    // Prep
    String RQM_KEY_TC_PREP_ID = "com.ibm.rqm.planning.editor.section.caseTestPreparation"; //$NON-NLS-1$
    String RQM_KEY_TC_PREP_TITLE = "Test Preparation"; //$NON-NLS-1$
    String RQM_KEY_TC_PREP_DESC = "Use this section to document details of the preparing for the test." + //$NON-NLS-1$
             " This should include the procedures necessary to prepare or configure any" + //$NON-NLS-1$
             " hardware or software used in the test, including the software under test." + //$NON-NLS-1$
             " This section should also document any other preparations, procedures or" + //$NON-NLS-1$
             " personnel actions required to perform the test."; //$NON-NLS-1$

    // Test Suite Design
    String RQM_KEY_TS_DESIGN_ID = "com.ibm.rqm.execution.editor.section.design"; //$NON-NLS-1$
    /**
     * This ID sits under an execution editor key, while the other test-suite section IDs below sit
     * under planning keys.
     */
    String RQM_KEY_TS_DESIGN_TITLE = "Test Suite Design"; //$NON-NLS-1$
    String RQM_KEY_TS_DESIGN_DESC = "Defines the test suite design."; //$NON-NLS-1$

    // Test Suite Pre-Condition
    String RQM_KEY_TS_PRE_COND_ID = "com.ibm.rqm.planning.editor.section.testSuitePreCondition"; //$NON-NLS-1$
    String RQM_KEY_TS_PRE_COND_TITLE = "Pre-Condition"; //$NON-NLS-1$
    String RQM_KEY_TS_PRE_COND_DESC = "Defines the items that must occur before you can begin executing this test suite. " + //$NON-NLS-1$
                                        "For example, another test suite might have to complete before you can begin this particular test suite."; //$NON-NLS-1$
    // Test Suite Post-Condition
    String RQM_KEY_TS_POST_COND_ID = "com.ibm.rqm.planning.editor.section.testSuitePostCondition"; //$NON-NLS-1$
    String RQM_KEY_TS_POST_COND_TITLE = "Post-Condition"; //$NON-NLS-1$
    String RQM_KEY_TS_POST_COND_DESC = "Defines what needs to occur after the test suite has been completed." + //$NON-NLS-1$
                                        " You can highlight any cleanup items here or uninstall instructions."; //$NON-NLS-1$

    // Expected Results
    String RQM_KEY_TS_EXP_RESULTS_ID = "com.ibm.rqm.planning.editor.section.testSuiteExpectedResults"; //$NON-NLS-1$
    String RQM_KEY_TS_EXP_RESULTS_TITLE = "Expected Results"; //$NON-NLS-1$
    String RQM_KEY_TS_EXP_RESULTS_DESC = "Document what results must be achieved before you can consider " + //$NON-NLS-1$
                                        "the test suite successful. You can attach a file or image that" + //$NON-NLS-1$
                                        " shows the state of the user interface or the resulting code."; //$NON-NLS-1$



    //Keyword detailed description
 	String RQM_KEY_KEYWORD_DESIGN_ID = "com.ibm.rqm.keyword.editor.section.keywordDesign";
 	String RQM_KEY_KEYWORD_DESIGN_TITLE = "Detailed Description";
    String RQM_KEY_KEYWORD_DESIGN_DESC = "Defines a detailed description of this keyword.";

    //Test Case result notes
    String RQM_KEY_TC_RESULT_NOTES_ID = "com.ibm.rqm.execution.editor.section.tcResultNotes";
    /**
     * Same text as RQM_KEY_TC_NOTES_TITLE; the ID keeps the two sections apart.
     */
    String RQM_KEY_TC_RESULT_NOTES_TITLE = "Notes";
    String RQM_KEY_TC_RESULT_NOTES_DESC = "Defines a detailed description for the test case result.";
    
 //  link format
    String PROFILE_URI_POX = "http://galbenia.net/ns/profile#POX";
    /**
     * A literal, not built from PROFILE_URI_POX, though it wraps the same URI in angle brackets
     * before ; rel="profile"; LINK_HEADER_URI_PATTERN applied to it yields PROFILE_URI_POX as
     * group 1.
     */
    String LINK_RELATION_PROFILE_POX = "<http://galbenia.net/ns/profile#POX>; rel=\"profile\"";
    
    /**
     * Same text as PROPERTY_CUSTOM_ATTRIBUTE; the next constant adds an underscore, so a
     * startsWith test with this shorter prefix also accepts every name that starts with the longer
     * one.
     */
    String CUSTOM_ATTRIBUTE_PREFIX= "customAttribute";
    String CUSTOM_ATTRIBUTE_PROPERTY_DEFINITION= "customAttribute_";
    
    // URI Template
	// OSLC dialog/creation dialog/query dialog definitions
	String URI_TEMPLATE_SERVICE_PROVIDER = "{0}/contexts/{1}/services.xml";
	/**
	 * Each template adds the slash after {0}, so {0} is a base without a trailing slash; with
	 * base, p1, x, y and z for {0} to {4} this gives base/contexts/p1/dialog/x/y.z.
	 */
	String URI_TEMPLATE_DIALOG = "{0}/contexts/{1}/dialog/{2}/{3}.{4}";
	/**
	 * With {0}=base, {1}=p1, {2}=a and {3}=b this gives base/contexts/p1/shape/resource/a.b.
	 */
	String URI_TEMPLATE_RESOURCE_SHAPE = "{0}/contexts/{1}/shape/resource/{2}.{3}";
	String URI_TEMPLATE_CREATION_SHAPE = "{0}/contexts/{1}/shape/creation/{2}.{3}";
	String URI_TEMPLATE_QUERY_SHAPE = "{0}/contexts/{1}/shape/query/{2}.{3}";
	/**
	 * One segment longer than URI_TEMPLATE_QUERY_SHAPE, query/resource instead of query, with the
	 * same placeholders.
	 */
	String URI_TEMPLATE_QUERY_RESOURCE_SHAPE = "{0}/contexts/{1}/shape/query/resource/{2}.{3}";
	// Resources URI
	String URI_TEMPLATE_RESOURCE_CREATION = "{0}/contexts/{1}/resources/{2}.{3}";
	/**
	 * RESOURCE_PATTERN is built from this template, so a change here also changes what that
	 * pattern matches; base/contexts/p1/resources/a.TestCase/42 fills {2} with a, {3} with
	 * TestCase and {4} with 42.
	 */
	String URI_TEMPLATE_RESOURCE = "{0}/contexts/{1}/resources/{2}.{3}/{4}";
	/**
	 * Adds a sixth placeholder, {5}, as one more path segment after the resource id.
	 */
	String URI_TEMPLATE_VERSION_RESOURCE = "{0}/contexts/{1}/resources/{2}.{3}/{4}/{5}";
	// Property value URI for property with non-primitive range/value type.
	String URI_TEMPLATE_PROPERTY = "{0}/contexts/{1}/resources/{2}.{3}/{4}/links/{5}";
	
	//TRS URI template used for link creation.
	String URI_TEMPLATE_TRS_BASE = "{0}/base/{1}";
	/**
	 * {1} is a page id appended after changeLog/; unlike the context templates these have no
	 * contexts segment.
	 */
	String URI_TEMPLATE_TRS_CHANGELOG = "{0}/changeLog/{1}";
	String URI_TEMPLATE_ACCESS_CONTROL = "{0}/accessControl/{1}";
	/**
	 * {0} must not end in a slash, or the result holds two before rootservices.
	 */
	String URI_TEMPLATE_ROOT_SERVICES_DOCUMENT = "{0}/rootservices";
	
    // Query URI template
    /**
     * The prefix of query resource URI, used as query resource ID. 
     */
	String RESOURCE_TEMPLATE_QUERY = "{0}Query";
	
	// Query parameter patterns.
    /**
     * Pattern used for validate request URI query parameter key. 
     * 
     * <p>
     * The first character of parameter key (inc. URI query parameter) should be 
     * <ul>
     * <li>A to Z, a to z</li> 
     * <li>Underscore: it should be allowed to be used as the fist character for OSLC specific CR/AR/TR attributes.</li>
     * </ul>
     * The remaining characters can be
     * <ul>
     * <li>A to Z, a to z, 0 to 9</li> 
     * <li>Dot: separator of URI query parameter namespace prefix and local name for OSLC properties; to make properties have same format in JSON obj as in RDF vocabularies.</li>
     * <li>Colon: separator of URI query parameter namespace prefix and local name for non-OSLC vocabularies, (though for XML tag, the separator is not allowed)</li>
     * <li>Underscore</li>
     * <li>Hyphen</li>
     * </ul>
     */
    Pattern URI_QUERY_PARAM_KEY_PATTERN = Pattern.compile("[a-zA-Z\\_][a-zA-Z0-9\\.\\:\\_\\-]+");
    
    /**
     * Pattern used for retrieve AR URI and measure name from scored result URI.
     * <ul>
     * <li>Group 1: expected to be ItemOid URI.</li>
     * <li>Group 2: measure name encoded.</li>
     * <li>Group 3: measure context encoded, including slash and measure context value.</li>
     * <li>Group 4: measure context encoded.</li>
     * <ul>
     */
    Pattern SCORED_RESULT_URI_PATTERN = Pattern.compile("itemOid\\/([^\\/]+)\\/([^\\/]+)(\\/(.+))?");
    
    /**
     * Pattern used for retrieve URI of linked resource from self URIs (set in Link header).
     * <ul>
     * <li>Group 1: should be URI of the linked resource.
     * </ul>
     */
    Pattern LINK_HEADER_URI_PATTERN = Pattern.compile("\\<([^\\>]+)\\>");
    
    /**
     * Pattern used for retrieve parameter and value pair from self URIs (set in Link header).
     * <ul>
     * <li>Group 1: should be parameter, e.g. rel.</li>
     * <li>Group 2: should be value of the parameter, e.g. alternate.</li>
     * </ul>
     */
    Pattern LINK_HEADER_PARAMETER_PATTERN = Pattern.compile("([^\\=]+)\\=\\\"([^\\\"]+)\\\"");

    /**
     * Template of namespace prefix for custom attribute.
     * <p>
     * Format: project_projectID_attributeID.
     */
    String CUSTOM_ATTRIBUTE_NAMESPACE_PREFIX_TEMPLATE = "project_{0}_{1}";
    
    /**
     * No slash between {0} and process, so {0} must end with one: base/ and ta1 give
     * base/process/team-areas/ta1, while base without the slash would give
     * baseprocess/team-areas/ta1.
     */
    String URI_TEMPLATE_TEAM_AREA = "{0}process/team-areas/{1}";
    
    /**
     * Same rule as URI_TEMPLATE_TEAM_AREA: {0} has to supply the trailing slash.
     */
    String URI_TEMPLATE_ITERATION = "{0}process/iterations/{1}";
    
// Reconcile messages    
    String RECONICLE_NEW_STATUS="new";
    /**
     * RECONICLE_UPDATED_STATUS holds modified, not updated, so matching has to go by the value
     * rather than the constant name.
     */
    String RECONICLE_UPDATED_STATUS="modified";
    String RECONICLE_REMOVED_STATUS="removed";
    String RECONICLE_DELETED_STATUS="deleted";
    String RECONICLE_OTHERS_STATUS="others";
    String RECONICLE_UNPLANNED_STATUS="unplanned";
    
    /**
     * Lower-case status words, like the reconcile statuses above.
     */
    String ADD_BACKLINK_SCUCCESS_STATUS="backlinksuccess";
    String ADD_BACKLINK_FAIL_STATUS="backlinkfailed";
    
    // status orders, used for sorting the reconcile results
    String[] RECONCILE_RESULT_STATUS={RECONICLE_UPDATED_STATUS,RECONICLE_REMOVED_STATUS,RECONICLE_OTHERS_STATUS,ADD_BACKLINK_SCUCCESS_STATUS,RECONICLE_UNPLANNED_STATUS,RECONICLE_DELETED_STATUS,RECONICLE_UNPLANNED_STATUS};
    
    // item type ids
    String TESTPLAN ="com.ibm.rqm.planning.TestPlan";
    /**
     * Item type IDs under the planning root; COMPONENT below uses a different dotted root.
     */
    String TESTCASE="com.ibm.rqm.planning.TestCase";
    String TESTSUITE="com.ibm.rqm.planning.TestSuite";
    String COMPONENT = "com.ibm.team.vvc.Component";
    
    // size limits
    // Small custom attribute value length
    int CUSTOM_ATTRIBUTE_SMALL_STRING_LENGTH = 250;
    // Medium custom attribute value length
    int CUSTOM_ATTRIBUTE_MEDIUM_STRING_LENGTH = 1000;
    // Large custom attribute value length
    int CUSTOM_ATTRIBUTE_LARGE_STRING_LENGTH = 32000;

    // variable types ids
    String VARIABLE_TYPE_ARTIFACT_VARIABLE = "ArtifactVariable";

    /**
     * Variable type names start with an upper-case letter, like the class names used in the
     * RANGE_URI_ constants.
     */
    String VARIABLE_TYPE_PROJECT_VARIABLE = "ProjectVariable";
    
    // test item type
    public static final IItemType TEST_ENVIRONMENT_ITEM_TYPE = ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE;
    
    // vocabulary file name
    public static final String VOCABULARY_QM_RDF = "qm.rdf";  //$NON-NLS-1$
    /**
     * Bare file names with the .rdf extension; each vocabulary's SEE_ALSO_ RDF address further
     * down ends with the same file name.
     */
    public static final String VOCABULARY_RQM_RDF = "rqm.rdf";
    public static final String VOCABULARY_RQM_PROCESS_RDF = "rqm_process.rdf";
    public static final String VOCABULARY_RQM_LABMANAGEMENT_RDF = "rqm_lm.rdf";
    
    /**
     * Each vocabulary has a group of English TITLE, DESC and LABEL texts plus its SEE_ALSO
     * addresses.
     */
    public static final String QM_TITLE = "The OSLC Quality Management(QM) Vocabulary";
    public static final String QM_DESC = "All vocabulary URIs defined in the OSLC Quality Management (QM) namespace.";
    public static final String QM_LABEL = "OSLC Quality Management (QM)";
    public static final String QM_SEE_ALSO_QMHOME = "http://open-services.net/bin/view/Main/QmHome";
    public static final String QM_SEE_ALSO_QMSPEC = "http://open-services.net/bin/view/Main/QmSpecificationV2";
    public static final String QM_SEE_ALSO_QMRDF = "http://open-services.net/ns/qm/qm.rdf";
    
    // Rational QM vocabulary description
    public static final String RQM_TITLE = "The Rational Quality Manager (RQM) Vocabulary";
    public static final String RQM_DESC = "All vocabulary URIs defined in the Rational Quality Manager (RQM) namespace.";
    public static final String RQM_LABEL = "Rational Quality Manager";
    public static final String RQM_SEE_ALSO_RQMHOME = "http://galbenia.net/projects/rational-quality-manager/";
    public static final String RQM_SEE_ALSO_JAZZHOME = "http://galbenia.net/";
    public static final String RQM_SEE_ALSO_RQMRDF = "http://galbenia.net/ns/rqm_qm/rqm.rdf";
    
    // RQM_PROCESS vocabulary description
    public static final String RQM_PROCESS_TITLE = "The Rational Quality Manager Process Vocabulary";
    public static final String RQM_PROCESS_DESC = "All vocabulary URIs defined in the Rational Quality Manager Process namespace.";
    public static final String RQM_PROCESS_LABEL = "Rational Quality Manager Process";
    public static final String RQM_PROCESS_SEE_ALSO_RQMRDF = "http://galbenia.net/ns/rqm_qm/rqm_process.rdf";
    
    // RQM LabManagement vocabulary description
    public static final String RQM_LM_TITLE = "Rational Quality Manager Lab Management Vocabulary";
    public static final String RQM_LM_DESC = "All vocabulary URIs defined in the Rational Quality Manager (RQM) Lab Management namespace.";
    public static final String RQM_LM_LABEL = "Rational Quality Manager Lab Management";
    public static final String RQM_LM_SEE_ALSO_RQMRDF = "http://galbenia.net/ns/rqm_qm/rqm_lm.rdf";
    
    /**
     * Full URIs written as literals rather than built from NAMESPACE_URI_OSLC and the local-name
     * constants, so they do not follow changes to those. By their text, oslcPropDomains and
     * oslcPropSeeAlsos are rdf-schema URIs and oslcPropDesc is a dcterms one.
     */
    public static final String oslcProp = "http://open-services.net/ns/core#property";
    public static final String  oslcPropName ="http://open-services.net/ns/core#name";
    public static final String  oslcPropDesc ="http://purl.org/dc/terms/description";
    public static final String oslcPropRanges = "http://open-services.net/ns/core#range";
    public static final String oslcPropDomains = "http://www.w3.org/2000/01/rdf-schema#domain";
    public static final String oslcPropSeeAlsos = "http://www.w3.org/2000/01/rdf-schema#seeAlso";
    public static final String oslcPropDefinition = "http://open-services.net/ns/core#propertyDefinition";
    public static final String oslcPropValueType = "http://open-services.net/ns/core#valueType";

    /**
     * Same text as RANGE_URI_RDFS_CLASS; rdfsDomain equals oslcPropDomains and rdfsSeeAlso equals
     * oslcPropSeeAlsos.
     */
    public static final String rdfClass = "http://www.w3.org/2000/01/rdf-schema#Class";
    public static final String rdfsLabel    = "http://www.w3.org/2000/01/rdf-schema#label";
    public static final String rdfsIsDefinedBy = "http://www.w3.org/2000/01/rdf-schema#isDefinedBy";
    public static final String rdfsComment = "http://www.w3.org/2000/01/rdf-schema#comment";
    public static final String rdfsSeeAlso  = "http://www.w3.org/2000/01/rdf-schema#seeAlso";
    public static final String rdfsDomain = "http://www.w3.org/2000/01/rdf-schema#domain";
    public static final String rdfsRange = "http://www.w3.org/2000/01/rdf-schema#range";
    /**
     * Equals NAMESPACE_URI_RDF + type, the full URI behind PROPERTY_RDF_TYPE (rdf:type).
     */
    public static final String rdfType = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
    public static final String rdfProperty = "http://www.w3.org/1999/02/22-rdf-syntax-ns#Property";
    
    /**
     * NLS.bind fills URI_TEMPLATE_RESOURCE with regex pieces, giving
     * /contexts/[^/]+/resources/([^/]+)\.([^/\.]+)/?([^/]*): the empty {0} drops the base, the
     * backslash ending the third piece escapes the template's dot, and the leading ? makes the
     * next slash optional. For /contexts/p1/resources/a.b.TestCase/42 the greedy group 1 backs off
     * to the last dot, giving a.b, TestCase and 42; without /42, group 3 is empty.
     */
    public static final Pattern RESOURCE_PATTERN = Pattern.compile(NLS.bind(URI_TEMPLATE_RESOURCE, new String[]{"", "[^/]+", "([^/]+)\\", "([^/\\.]+)", "?([^/]*)"}));

    /**
     * Captures the path segment right after contexts/; in /contexts/p1/resources/a.TestCase/42
     * group 1 is p1. The pattern has no anchors and needs the trailing slash, so it finds the
     * segment with Matcher.find() on a longer path, and a path ending at /contexts/p1 does not
     * match.
     */
    public static final Pattern PROJECT_AREA_PATTERN = Pattern.compile("contexts/([^/]+)/");
    
    /**
     * RQM Calm service message id, used to retrieve message argument from a calm exception message.
     */
    public static final Pattern CALM_MESSAGE_CATALOG_ID_PATTERN = Pattern.compile(".*(AQXCM\\d{1,4}(I|W|E)).*");
    
    /** RQM OOTB 'New' workflow state ID. */
    public static final String OOTB_STATE_NEW_ID = "com.ibm.rqm.planning.common.new";

    /** RQM OOTB 'UnderReview' workflow state ID. */
    public static final String OOTB_STATE_UNDERREVIEW_ID = "com.ibm.rqm.planning.common.underreview";

    /** RQM OOTB 'Approved' workflow state ID. */
    public static final String OOTB_STATE_APPROVED_ID = "com.ibm.rqm.planning.common.approved";

    /** RQM OOTB 'Retired' workflow state ID. */
    public static final String OOTB_STATE_RETIRED_ID = "com.ibm.rqm.planning.common.retired";
    
    /** Configuration part type, e.g. <em>Software build <em>*/
    String CATALOG_CONFIGUREATION_PART_TYPE = "ConfigurationPartType";
    
    /** Asset element of configuration part */
    String CATALOG_ASSETS = "Assets";
    
    /** Attributes element of asset */
    String CATALOG_ATTRIBUTES = "Attributes";
    
    /** Attribute in assets */
    String CATALOG_ATTRIBUTE = "Attribute";
    
    /** Asset instance */
    String CATALOG_ATTRIBUTE_ASSET_INSTANCE = "AssetInstance";
    
    /** Asset type */
    String CATALOG_ATTRIBUTE_ASSET_TYPE = "AssetType";
    
    /** Attribute name */
    String CATALOG_ATTRIBUTE_NAME = "name";
    
    /** Attribute type */
    String CATALOG_ATTRIBUTE_TYPE = "type";
    
    /** Attribute type ID */
    String CATALOG_ATTRIBUTE_TYPE_ID = "typeId";
    
    /** Attribute label */
    String CATALOG_ATTRIBUTE_LABEL = "label";
    
    /** Attribute value */
    String CATALOG_ATTRIBUTE_VALUE = "value";
    
    /** Software install */
    String CATALOG_SOFTWARE_INSTALL = "SoftwareInstall";
    
    /**
     * Platform coverage attributes.
     */
    String PLATFORM_COVERAGE_ATTRIBUTE_OPERATING_SYSTEM  = "operatingsystem";

    /**
     * These are the names that CoverageAttribute.getByName compares with String.equals, so case
     * and spaces count: cpu finds CPU, but CPU or Cpu finds nothing.
     */
    String PLATFORM_COVERAGE_ATTRIBUTE_CPU  = "cpu";

    String PLATFORM_COVERAGE_ATTRIBUTE_DATABASE  = "DataBase";

    /**
     * Contains a space, so it cannot be used as an XML element name, and
     * URI_QUERY_PARAM_KEY_PATTERN rejects it as a query key.
     */
    String PLATFORM_COVERAGE_ATTRIBUTE_APPLICATION_SERVER  = "Application Server";

    String PLATFORM_COVERAGE_ATTRIBUTE_BROWSERS  = "Browsers";

    String PLATFORM_COVERAGE_ATTRIBUTE_TEST_ADAPTER  = "Test Adapter";
    
    String PLATFORM_COVERAGE_ATTRIBUTE_MANAGEMENT_AGENGT  = "ManagementAgent";
    
    /**
     * Software install attribute names
     */
    public enum CoverageAttribute{
    	/**
    	 * Arguments are name, type, propertyName, family and isTopLevel, in that order; only
    	 * OPERATING_SYSTEM and CPU pass true, and they are also the only two whose type is not
    	 * SoftwareInstall.
    	 */
    	OPERATING_SYSTEM (PLATFORM_COVERAGE_ATTRIBUTE_OPERATING_SYSTEM,RESOURCE_RQM_LM_OPERATING_SYSTEM,PROPERTY_OPERATING_SYSTEM,VerticalFamily.OS,true),
    	CPU(PLATFORM_COVERAGE_ATTRIBUTE_CPU,RESOURCE_RQM_LM_CPU,PROPERTY_CPU,VerticalFamily.CPU,true),
    	DATABASE(PLATFORM_COVERAGE_ATTRIBUTE_DATABASE,RESOURCE_RQM_LM_SOFTWARE_INSTALL,PROPERTY_DATABASE,VerticalFamily.DataBase,false),
    	APPLICATION_SERVER(PLATFORM_COVERAGE_ATTRIBUTE_APPLICATION_SERVER,RESOURCE_RQM_LM_SOFTWARE_INSTALL,PROPERTY_APPLICATION_SERVER,VerticalFamily.AppServer,false),
    	BROWSERS(PLATFORM_COVERAGE_ATTRIBUTE_BROWSERS,RESOURCE_RQM_LM_SOFTWARE_INSTALL,PROPERTY_BROWSER,VerticalFamily.Browsers,false),
    	TEST_ADAPTER(PLATFORM_COVERAGE_ATTRIBUTE_TEST_ADAPTER,RESOURCE_RQM_LM_SOFTWARE_INSTALL,PROPERTY_TEST_ADAPTER,VerticalFamily.TestAdapter,false),
    	/**
    	 * The semicolon ends the constant list; the fields and methods have to follow it.
    	 */
    	MANAGEMENT_AGENGT(PLATFORM_COVERAGE_ATTRIBUTE_MANAGEMENT_AGENGT,RESOURCE_RQM_LM_SOFTWARE_INSTALL,PROPERTY_MANAGEMENT_AGENT,VerticalFamily.ManagementAgent,false);
    	
    	/**
    	 * Not the same as Enum.name(): name() returns the constant identifier, such as
    	 * OPERATING_SYSTEM, while this field, read through getName(), holds operatingsystem.
    	 */
    	private final String name;
    	
    	/**
    	 * Lab-management class name (OperatingSystem, CPU or SoftwareInstall); joined with
    	 * NAMESPACE_URI_JAZZ_QM_LM it gives the matching RANGE_URI_RQM_LM_ value.
    	 */
    	private final String type;
    	
    	/**
    	 * Local property name such as operatingSystem or cPU, the same text used after rqm_lm: in
    	 * the PROPERTY_RQM_LM_ constants.
    	 */
    	private final String propertyName;
    	
    	/**
    	 * Vertical family that each constant maps to; the mapping is fixed per constant in the
    	 * list above.
    	 */
    	private final VerticalFamily family;
    	
    	/** Field to indicate whether it is a top level attribute, which is also used in query parameter directly;
    	 *  other software coverage attributes are specified in "catalog.Attributes.Attribute".
    	 */
    	private final boolean isTopLevel;
    	
    	/**
    	 * Enum constructors are implicitly private and run once per constant while the enum class
    	 * is initialized, so these fields never change afterward.
    	 */
    	private CoverageAttribute(String name,String type,String propertyName,VerticalFamily family,boolean isTopLevel){
    		this.name = name;
    		this.type = type;
    		this.propertyName = propertyName;
    		this.family = family;
    		this.isTopLevel = isTopLevel;
    	}

		/**
		 * Returns the coverage attribute name, not the constant identifier that name() returns.
		 */
		public String getName() {
			return name;
		}

		/**
		 * For CPU this returns CPU, which joined with NAMESPACE_URI_JAZZ_QM_LM equals
		 * RANGE_URI_RQM_LM_CPU.
		 */
		public String getType() {
			return type;
		}

		/**
		 * For DATABASE this returns dataBase, while getName returns DataBase; the two differ only
		 * in the case of the first letter.
		 */
		public String getPropertyName() {
			return propertyName;
		}

		/**
		 * Returns the family passed in the constant's declaration, for example VerticalFamily.CPU
		 * for CPU.
		 */
		public VerticalFamily getFamily() {
			return family;
		}
		
		/**
		 * True only for OPERATING_SYSTEM and CPU; the other five are the names getSWAttributeNames
		 * lists.
		 */
		public boolean isTopLevel(){
			return isTopLevel;
		}
		
		/**
		 * Linear search over the seven constants with a case-sensitive exact match, so
		 * getByName("cpu") returns CPU and getByName("CPU") returns null.
		 */
		public static CoverageAttribute getByName(String name) {
			// values() returns a new copy of the constant array on each call, so the loop cannot
			// alter the constants themselves.
			for(CoverageAttribute value: values()){
				if(value.getName().equals(name)){
					return value;
				}
			}   		
    		// Returns null rather than throwing when nothing matches, including for a null
    		// argument, since each constant's name is a non-null string and equals(null) is false.
    		return null;
    	}
		
		/** The name list of software install attributes */
		private static volatile List<String> swAttributeNames;
		
		/** 
		 * @return The name list of software install attributes, except top-level attributes, e.g. OperatingSystem. 
		 */
		public static List<String> getSWAttributeNames() {
			// Unlocked first check: once the volatile field holds the list, readers skip the
			// synchronized method entirely.
			if (swAttributeNames == null) {
				initSWAttributeNames();
			}
			 
	        // Once the list exists, the same ArrayList instance is returned to every caller.
	        return swAttributeNames;
		}
		
		/**
		 * static synchronized locks on the CoverageAttribute class object, so two threads that
		 * both saw null enter one after the other.
		 */
		private static final synchronized void initSWAttributeNames() {
			// Second check under the lock: the thread that enters second finds the list already
			// set and leaves, so the list is built only once.
			if (swAttributeNames != null) {
				return;
			}
			// The list is filled before it is assigned.
			List<String> names = new ArrayList<String>();

			// Walks the constants in declaration order, so the list holds DataBase, Application
			// Server, Browsers, Test Adapter and ManagementAgent, in that order.
			for (CoverageAttribute attr : CoverageAttribute.values()) {
				// Reads the private field directly, which code inside the enum may do; the list
				// keeps only the constants whose isTopLevel is false.
				if (!attr.isTopLevel) {
					names.add(attr.name);
				}
			}
			// The volatile write publishes the filled list, so a reader that sees a non-null value
			// also sees all five names added before it.
			swAttributeNames = names;
		}
    }

	
}
