/*
 * Holds the fixed strings, patterns and type handles used to build and parse OSLC RDF resources
 * over HTTP: query operators, header and method names, namespace prefixes and URIs, property and
 * class local names with their prefixed forms, URI templates with positional placeholders, regular
 * expressions, and texts for editor sections. Every field of the interface is implicitly public
 * static final. The literal-only Strings are compile-time constants that javac copies into each
 * class that reads them, so changing one means rebuilding those classes. The Pattern fields, the
 * VERDICT_URI strings, the arrays and TEST_ENVIRONMENT_ITEM_TYPE are evaluated once, in textual
 * order, when the interface is first initialized. The nested CoverageAttribute enum links coverage
 * attribute names to lab types, property names and VerticalFamily values.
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
 * This interface defines constant values for OSLC, including URI values, query parameters, configuration properties, HTTP methods and headers, query operators, etc.
 */
public interface IOslcConstants {

    // URI query operator.
    String OPERATOR_EQ = "="; //$NON-NLS-1$
    /**
     * The two-character operators start with the same character as OPERATOR_GT, OPERATOR_LT or the
     * '!' sign. A scanner that splits an oslc.where term must therefore test "!=", ">=" and "<="
     * before ">", "<" and "="; tested the other way, a>=3 breaks into a, > and =3. In OSLC query
     * order, PROPERTY_DCTERMS_IDENTIFIER + OPERATOR_GT_EQ + "3" gives dcterms:identifier>=3. A
     * string value is wrapped in QUOT on both sides, so PROPERTY_DCTERMS_TITLE + OPERATOR_EQ +
     * QUOT + "x" + QUOT gives dcterms:title="x".
     */
    String OPERATOR_NOT_EQ = "!="; //$NON-NLS-1$
    String OPERATOR_GT = ">"; //$NON-NLS-1$
    String OPERATOR_LT = "<"; //$NON-NLS-1$
    String OPERATOR_GT_EQ = ">="; //$NON-NLS-1$
    String OPERATOR_LT_EQ = "<="; //$NON-NLS-1$
    
    
    String VALUE_EMPTY = ""; //$NON-NLS-1$
    /**
     * YES and NO are lower-case words, and VALUE_NONE below is upper-case. String.equals is
     * case-sensitive, so "Yes" matches neither YES nor NO, and "none" does not equal VALUE_NONE.
     * Callers that need a comparison ignoring case have to use equalsIgnoreCase against these
     * values.
     */
    String YES = "yes"; //$NON-NLS-1$
    String NO = "no"; //$NON-NLS-1$
    String VALUE_NONE = "NONE"; //$NON-NLS-1$
    /**
     * QUESTION opens the query part of a URI and AMP separates its parameters. Joining base +
     * QUESTION + REQ_PARAM_OSLC_WHERE + OPERATOR_EQ + clause + AMP + REQ_PARAM_OSLC_SELECT +
     * OPERATOR_EQ + PROPERTY_WILDCARD gives base?oslc.where=clause&oslc.select=*. These are raw
     * characters: they do no URL encoding, so a clause holding spaces, quotes or '&' has to be
     * encoded before it is joined in.
     */
    String QUESTION = "?"; //$NON-NLS-1$
    String AMP = "&"; //$NON-NLS-1$
    String COMMA = ","; //$NON-NLS-1$
    String SIGN_COLON = ":"; //$NON-NLS-1$
    /**
     * In OSLC select and properties syntax, braces nest the properties to return for a linked
     * resource. PROPERTY_DCTERMS_CREATOR + LEFT_BRACE + PROPERTY_FOAF_NAME + RIGHT_BRACE yields
     * dcterms:creator{foaf:name}. The same characters also mark the {n} placeholders in the URI
     * templates further down. Those templates are filled by positional binding, so a brace written
     * into template text would be read as a placeholder, not as a literal brace.
     */
    String LEFT_BRACE = "{"; //$NON-NLS-1$
    String RIGHT_BRACE = "}"; //$NON-NLS-1$
    String UNDERSCORE = "_"; //$NON-NLS-1$
    String PERIOD = "."; //$NON-NLS-1$
    /**
     * The square brackets enclose the value list of the OSLC "in" operator, with COMMA between
     * items and QUOT around string items. For example, PROPERTY_DCTERMS_IDENTIFIER + " in " +
     * LEFT_SQUARE_BRACKET + QUOT + "1" + QUOT + COMMA + QUOT + "2" + QUOT + RIGHT_SQUARE_BRACKET
     * produces dcterms:identifier in ["1","2"].
     */
    String LEFT_SQUARE_BRACKET = "["; //$NON-NLS-1$
    String RIGHT_SQUARE_BRACKET = "]"; //$NON-NLS-1$
    /**
     * CHAR_QUOT and QUOT hold the same double-quote character, one as a char and one as a String;
     * CHAR_COLON and SIGN_COLON pair up the same way. The char forms suit charAt and indexOf(int)
     * tests, the String forms suit concatenation and split. Keep each pair in step if either is
     * ever changed.
     */
    char CHAR_QUOT = '"';
    char CHAR_COLON = ':';
    String QUOT = "\"";
    /**
     * SHARP splits hash-style namespaces from their local names, and SLASH splits slash-style
     * ones. Cutting RANGE_URI_TEST_CASE after its last SHARP leaves TestCase, which equals
     * RESOURCE_TEST_CASE. These three lines carry no NON-NLS marker; that marker only steers
     * Eclipse's string-externalization check and has no effect at run time.
     */
    String SHARP = "#";
    String SLASH = "/";
    
    /**
     * Lists the separators "#", "?", "/" and ":" in that order, all taken from the constants
     * above. A caller walking the array tries them in this order, so "#" is considered before "/".
     * The field is final, but that fixes only the reference: the four elements live in one shared
     * array that every user of the interface sees. Callers must treat it as read-only, since
     * writing an element changes it for everyone.
     */
    String[] EXTERNAL_URI_VALUE_SPLIT_SIGNS = new String[] { SHARP, QUESTION, SLASH, SIGN_COLON};
    
    /**
     * Holds the rel value that an OSLC extended error uses for an alternate representation of the
     * error. The value is compared as an exact lower-case string.
     */
    String OSLC_EXTENDED_ERROR_REL_ALTERNATE = "alternate"; //$NON-NLS-1$
    /**
     * Used as a suffix, so it is appended to a base message id instead of being compared as a
     * whole id. Nothing in the value adds a separator: an id X becomes X + "useraction" unless the
     * caller inserts one.
     */
    String USER_ACTION_MESSAGE_ID_SUFFIX = "useraction"; //$NON-NLS-1$
    
    /**
     * RENDER_PARAM_SELECTOR starts with an underscore. URI_QUERY_PARAM_KEY_PATTERN further down
     * allows an underscore as the first character, followed by one or more letters, digits, '.',
     * ':', '_' or '-'. So "_selector" and "oslc.where" both fit that pattern. A one-character key
     * such as "q" never fits, because the trailing '+' needs at least one more character.
     */
    String RENDER_PARAM_SELECTOR = "_selector"; //$NON-NLS-1$
    String RENDER_PARAM_FULL_DOCUMENT = "fullDocument"; //$NON-NLS-1$
	String RENDER_PARAM_ABBREV_DOCUMENT = "abbrevDocument"; //$NON-NLS-1$

	// HTTP Methods and their constants.
    String HTTP_METHOD_HEAD = "HEAD"; //$NON-NLS-1$
    /**
     * HEAD asks for the same headers as GET without a body, which makes it a cheap way to read
     * HTTP_HEADER_ETAG. COPY is not a core HTTP/1.1 method: it comes from WebDAV, so clients and
     * proxies that accept only the standard methods may refuse it.
     */
    String HTTP_METHOD_GET = "GET"; //$NON-NLS-1$
    String HTTP_METHOD_PUT = "PUT"; //$NON-NLS-1$
    String HTTP_METHOD_POST = "POST"; //$NON-NLS-1$
    String HTTP_METHOD_DELETE = "DELETE"; //$NON-NLS-1$
    String HTTP_METHOD_COPY = "COPY"; //$NON-NLS-1$

    // HTTP Headers and their constants
    String HTTP_HEADER_ETAG = "ETag"; //$NON-NLS-1$
    /**
     * Under HTTP, a client reads the ETag header value and sends it back unchanged in If-Match on
     * a later PUT. If the resource has changed in the meantime, the server can refuse the update.
     * The two header names belong together in that read-then-update sequence.
     */
    String HTTP_HEADER_IF_MATCH = "If-Match"; //$NON-NLS-1$
    String HTTP_HEADER_ACCEPT = "Accept"; //$NON-NLS-1$
    /**
     * The Link header carries values shaped like LINK_RELATION_PROFILE_POX, that is <uri>;
     * rel="profile". LINK_HEADER_URI_PATTERN and LINK_HEADER_PARAMETER_PATTERN further down take
     * such a value apart again.
     */
    String HTTP_HEADER_LINK = "Link"; //$NON-NLS-1$
    String HTTP_HEADER_CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$
    String HTTP_HEADER_LOCATION = "Location"; //$NON-NLS-1$
    /**
     * OSLC 2.0 clients send OSLC-Core-Version with the value TWO_POINT_ZERO. OSLC-Trs-Version is
     * the matching header for tracked resource set requests. Header names are case-insensitive in
     * HTTP, but a comparison made with String.equals against these constants is not.
     */
    String HTTP_HEADER_OSLC_CORE_VERSION = "OSLC-Core-Version"; //$NON-NLS-1$
    String HTTP_HEADER_OSLC_TRS_VERSION = "OSLC-Trs-Version"; //$NON-NLS-1$
    /**
     * A Cache-Control value is built as HTTP_MAX_AGE + "=" + seconds; for example "max-age" + "="
     * + 60 gives max-age=60. CONFIGURATION_PROPERTY_ACP_CACHE_MAX_AGE further down names the
     * configuration key that is paired with this directive.
     */
    String HTTP_HEADER_CACHE_CONTROL = "Cache-Control"; //$NON-NLS-1$
    String HTTP_HEADER_USER_AGENT = "User-Agent"; //$NON-NLS-1$
    String HTTP_MAX_AGE = "max-age";

    // Media types
    String MEDIA_TYPE_HTML = "text/html"; //$NON-NLS-1$
    String MEDIA_TYPE_WILDCARD_HTML = "*/html"; //$NON-NLS-1$
    String MEDIA_TYPE_WILDCARD = "*/*"; //$NON-NLS-1$

    // Encodings
    String ENCODING_UTF8 = "UTF-8"; //$NON-NLS-1$
    String ENCODING_UTF16 = "UTF-16"; //$NON-NLS-1$
    /**
     * "UTF8" with no hyphen is the historical name that java.io and java.lang use for UTF-8,
     * whereas java.nio.charset reports "UTF-8". Comparing charset names as plain strings therefore
     * needs both ENCODING_UTF8 and ENCODING_UTF8_CANONICAL.
     */
    String ENCODING_UTF8_CANONICAL = "UTF8"; //$NON-NLS-1$

    // XML conversion
    String XML_DECLARATION = "<?xml version=\"1.0\"?>"; //$NON-NLS-1$
    /**
     * These are whole User-Agent values to be compared against the HTTP_HEADER_USER_AGENT request
     * header. A client that sends extra product tokens after them will not equal them exactly, so
     * an exact match is stricter than a startsWith test.
     */
    String USER_AGENT_LQE = "LQE/1.0"; //$NON-NLS-1$
    String USER_AGENT_LDX = "LDX/1.0"; //$NON-NLS-1$
    
    String TWO_POINT_ZERO = "2.0"; //$NON-NLS-1$
    /**
     * @deprecated use TWO_POINT_ZERO
     */
    @Deprecated
    String ONE_POINT_ZERO = "1.0"; //$NON-NLS-1$
    
    /**
     * A MessageFormat-style template with one placeholder. Binding ENCODING_UTF8 into {0} gives
     * <?xml version="1.0" encoding="UTF-8"?>. XML_DECLARATION above is the form that carries no
     * encoding attribute.
     */
    String XML_DECLARATION_ENCODING = "<?xml version=\"1.0\" encoding=\"{0}\"?>"; //$NON-NLS-1$
    
    /**
     * These are Jena writer language names, passed as the lang argument when a model is written
     * out. RDF_XML gives plain RDF/XML, RDF_XML_ABBREVIATED gives the abbreviated form with typed
     * nodes, and RDF_TURTLE gives Turtle. The strings must match exactly the names that Jena
     * recognises.
     */
    String RDF_XML = "RDF/XML"; //$NON-NLS-1$
    String RDF_XML_ABBREVIATED = "RDF/XML-ABBREV"; //$NON-NLS-1$
    String RDF_TURTLE = "TURTLE"; //$NON-NLS-1$

    // Jena RDF writer properties
    String RDF_PROPERTY_SHOW_XML_DECLARATION = "showXmlDeclaration"; //$NON-NLS-1$
    /**
     * These are keys for the Jena RDF/XML writer's setProperty, and they must be set before the
     * model is written. showXmlDeclaration decides whether the declaration line is printed, and
     * the others shape indentation and line width. An unknown key is not one of these names, so a
     * spelling change here stops the setting from reaching the writer.
     */
    String RDF_PROPERTY_INDENT = "indent"; //$NON-NLS-1$
    String RDF_PROPERTY_TAB = "tab"; //$NON-NLS-1$
    String RDF_PROPERTY_WIDTH = "width"; //$NON-NLS-1$
    
    
    // RDF core elements and their constants
    String RDF_ELEMENT_RDF = "RDF"; //$NON-NLS-1$
    /**
     * RDF_ELEMENT_RDF and RDF_ELEMENT_DESCRIPTION are local names in the rdf namespace. Qualified
     * with PREFIX_RDF and SIGN_COLON they become the rdf:RDF root element and rdf:Description node
     * elements of RDF/XML.
     */
    String RDF_ELEMENT_DESCRIPTION = "Description"; //$NON-NLS-1$

    // RDF core attributes and their constants
    String RDF_ATTRIBUTE_ABOUT = "about"; //$NON-NLS-1$
    /**
     * These are attribute local names of RDF/XML. PREFIX_RDF + SIGN_COLON + RDF_ATTRIBUTE_ABOUT
     * gives rdf:about, which names the subject. rdf:resource names an object URI, rdf:datatype
     * types a literal, and rdf:parseType switches how the content is parsed. RDF_ATTRIBUTE_LANG
     * goes with the xml prefix, giving xml:lang, not the rdf prefix.
     */
    String RDF_ATTRIBUTE_ID = "ID"; //$NON-NLS-1$
    String RDF_ATTRIBUTE_RESOURCE = "resource"; //$NON-NLS-1$
    String RDF_ATTRIBUTE_LANG = "lang"; //$NON-NLS-1$
    String RDF_ATTRIBUTE_PARSE_TYPE = "parseType"; //$NON-NLS-1$
    String RDF_ATTRIBUTE_DATATYPE = "datatype"; //$NON-NLS-1$

    // RDF core constants
    String RDF_CONSTANT_LITERAL = "Literal"; //$NON-NLS-1$
    /**
     * "Literal" and "Resource" are the values of rdf:parseType. parseType="Literal" keeps the
     * element content as XML literal text, and parseType="Resource" treats the content as the
     * properties of a new blank node.
     */
    String RDF_CONSTANT_RESOURCE = "Resource"; //$NON-NLS-1$

    // Request query parameters
    String REQ_PARAM_OSLC_WHERE = "oslc.where"; //$NON-NLS-1$
    /**
     * These are the OSLC Core query parameter names. oslc.where filters, oslc.select and
     * oslc.properties pick the properties to return, and oslc.prefix declares pairs of the form
     * pfx=<namespace>. Prefixes used in where or select must either be declared that way or
     * already be known to the server.
     */
    String REQ_PARAM_OSLC_PROPERTIES = "oslc.properties"; //$NON-NLS-1$
    String REQ_PARAM_OSLC_SELECT = "oslc.select"; //$NON-NLS-1$
    String REQ_PARAM_OSLC_PREFIX = "oslc.prefix"; //$NON-NLS-1$
    /**
     * oslc_config.context is the OSLC configuration-management query parameter. Its value is the
     * URI of the configuration in whose context a resource is to be resolved.
     */
    String REQ_PARAM_CONFIG_LC = "oslc_config.context"; //$NON-NLS-1$
    
    // prefix in namespace
    String PREFIX_DC = "dc";
    /**
     * These are short prefixes written before a colon in qualified names. Each one is meant to be
     * bound to a namespace URI from the NAMESPACE_URI constants further down. PREFIX_DCTERMS +
     * SIGN_COLON + PROPERTY_TITLE equals PROPERTY_DCTERMS_TITLE, which shows how the prefixed
     * property constants are put together.
     */
    String PREFIX_DCTERMS = "dcterms";
    String PREFIX_FOAF = "foaf";
    String PREFIX_RQM_QM = "rqm_qm";
    String PREFIX_RQM_AUTO = "rqm_auto";
    String PREFIX_RQM_PROCESS = "rqm_process";
    String PREFIX_RQM_LM = "rqm_lm";
    String PREFIX_OSLC = "oslc";
    String PREFIX_OSLC_CM = "oslc_cm";
    String PREFIX_OSLC_QM = "oslc_qm";
    String PREFIX_OSLC_AUTO = "oslc_auto";
    String PREFIX_OSLC_RM = "oslc_rm";
    String PREFIX_OSLC_CONFIG = "oslc_config";
    /**
     * trs1 and trs2 stand for two different tracked-resource-set namespaces, the older and the
     * newer of the two TRS namespace constants further down. Code that reads TRS data has to
     * recognise terms in either namespace.
     */
    String PREFIX_JAZZ_TRS1 = "trs1";
    String PREFIX_JAZZ_TRS2 = "trs2";
    String PREFIX_JAZZ_ACP = "acp";
    String PREFIX_CALM = "calm";
    String PREFIX_RDF = "rdf";
    String PREFIX_RDFS = "rdfs";
    String PREFIX_XSD = "xsd";
    /**
     * xmlns is reserved by XML for namespace declarations. PREFIX_XMLNS + SIGN_COLON +
     * PREFIX_DCTERMS gives the attribute name xmlns:dcterms, whose value is the matching namespace
     * URI.
     */
    String PREFIX_XMLNS = "xmlns";
    String PREFIX_BP = "bp";
    String PREFIX_LDP = "ldp";
    String PREFIX_OWL = "owl";
    String PREFIX_TRSPATCH = "trspatch";
    String PREFIX_PROCESS = "process";
    String PREFIX_SKOS = "skos";
    String PREFIX_ACC = "acc";
    String PREFIX_XML = "xml";
    String PREFIX_OSLC_CMX = "cmx";
    
    // Resource property names
    String PROPERTY_WILDCARD = "*"; //$NON-NLS-1$
    /**
     * These are bare local names with no prefix. The same local name can live in several
     * namespaces: title is used with both dc and dcterms further down. The prefixed constants are
     * built by putting a prefix and a colon in front of these names.
     */
    String PROPERTY_CONTRIBUTOR = "contributor"; //$NON-NLS-1$
    String PROPERTY_NAME = "name"; //$NON-NLS-1$
    String PROPERTY_MBOX = "mbox"; //$NON-NLS-1$
    String PROPERTY_NICK = "nick"; //$NON-NLS-1$
    String PROPERTY_CREATED = "created"; //$NON-NLS-1$
    String PROPERTY_CREATOR = "creator"; //$NON-NLS-1$
    String PROPERTY_DESCRIPTION = "description"; //$NON-NLS-1$
    String PROPERTY_IDENTIFIER = "identifier"; //$NON-NLS-1$
    String PROPERTY_MODIFIED = "modified"; //$NON-NLS-1$
    String PROPERTY_SUBJECT = "subject"; //$NON-NLS-1$
    String PROPERTY_ABSTRACT = "abstract"; //$NON-NLS-1$
    String PROPERTY_CATEGORY = "category"; //$NON-NLS-1$
    String PROPERTY_SHORT_ID = "shortId"; //$NON-NLS-1$
    /**
     * shortId and shortIdentifier are different local names and do not stand in for each other.
     * PROPERTY_OSLC_SHORT_ID qualifies the first with the oslc prefix, while the rqm_qm short
     * identifier constant further down qualifies the second.
     */
    String PROPERTY_SHORT_IDENTIFIER = "shortIdentifier"; //$NON-NLS-1$
    String PROPERTY_TITLE = "title"; //$NON-NLS-1$
    /**
     * Although the constant is called PROPERTY_TESTCASE_TITLE, its value is testCaseName, not
     * title. It does not equal PROPERTY_TITLE, and its prefixed forms are dc:testCaseName and
     * rqm_qm:testCaseName.
     */
    String PROPERTY_TESTCASE_TITLE = "testCaseName"; //$NON-NLS-1$
    String PROPERTY_LABEL = "label"; //$NON-NLS-1$
    String PROPERTY_DOMAIN = "domain"; //$NON-NLS-1$
    String PROPERTY_IS_DEFINED_BY = "isDefinedBy"; //$NON-NLS-1$
    String PROPERTY_DIALOG = "dialog"; //$NON-NLS-1$
    String PROPERTY_HINT_HEIGHT = "hintHeight"; //$NON-NLS-1$
    String PROPERTY_HINT_WIDTH = "hintWidth"; //$NON-NLS-1$
    String PROPERTY_SHORT_TITLE = "shortTitle"; //$NON-NLS-1$
    String PROPERTY_MODIFIED_BY = "modifiedBy"; //$NON-NLS-1$
    String PROPERTY_RELATION = "relation"; //$NON-NLS-1$
    String PROPERTY_INSTANCE_SHAPE = "instanceShape"; //$NON-NLS-1$
    String PROPERTY_SERVICE_PROVIDER = "serviceProvider"; //$NON-NLS-1$
    String PROPERTY_SERVICE = "service"; //$NON-NLS-1$
    String PROPERTY_USAGE = "usage"; //$NON-NLS-1$
    String PROPERTY_QUERY_CAPABILITY = "queryCapability"; //$NON-NLS-1$
    String PROPERTY_QUERY_BASE = "queryBase"; //$NON-NLS-1$
    String PROPERTY_RESOURCE_TYPE = "resourceType"; //$NON-NLS-1$
    String PROPERTY_FRIENDS = "friends"; //$NON-NLS-1$
    String PROPERTY_ROOT_SERVICES = "rootServices"; //$NON-NLS-1$
    String PROPERTY_CM_SERVICE_PROVIDERS = "cmServiceProviders"; //$NON-NLS-1$
    String PROPERTY_SELECTION_DIALOG = "selectionDialog"; //$NON-NLS-1$
    String PROPERTY_RELATED_CHANGE_REQUEST = "relatedChangeRequest"; //$NON-NLS-1$
    String PROPERTY_TESTS_DEVELOPMENT_PLAN = "testsDevelopmentPlan"; //$NON-NLS-1$
    String PROPERTY_USES_TEST_CASE = "usesTestCase"; //$NON-NLS-1$
    String PROPERTY_VALIDATES_REQUIREMENT_COLLECTION = "validatesRequirementCollection"; //$NON-NLS-1$
    String PROPERTY_TESTS_CHANGE_REQUEST = "testsChangeRequest"; //$NON-NLS-1$
    String PROPERTY_USES_TEST_SCRIPT = "usesTestScript"; //$NON-NLS-1$
    String PROPERTY_EXECUTION_INSTRUCTIONS = "executionInstructions"; //$NON-NLS-1$
    String PROPERTY_VALIDATES_REQUIREMENT = "validatesRequirement"; //$NON-NLS-1$
    String PROPERTY_BLOCKED_BY_CHANGE_REQUEST = "blockedByChangeRequest"; //$NON-NLS-1$
    String PROPERTY_RUNS_ON_TEST_ENVIRONMENT = "runsOnTestEnvironment"; //$NON-NLS-1$
    String PROPERTY_RUNS_ON_DEPLOYMENT = "runsOnDeployment"; //$NON-NLS-1$
    String PROPERTY_REPORTS_ON_TEST_PLAN = "reportsOnTestPlan"; //$NON-NLS-1$
    String PROPERTY_RUNS_TEST_CASE = "runsTestCase"; //$NON-NLS-1$
    String PROPERTY_STATUS = "status"; //$NON-NLS-1$
    String PROPERTY_MESSAGE = "message"; //$NON-NLS-1$
    String PROPERTY_STATUS_CODE = "statusCode"; //$NON-NLS-1$
    String PROPERTY_AFFECTED_BY_CHANGE_REQUEST = "affectedByChangeRequest"; //$NON-NLS-1$
    String PROPERTY_EXECUTES_TEST_SCRIPT = "executesTestScript"; //$NON-NLS-1$
    String PROPERTY_EXECUTES_ON_ADAPTER = "executesOnAdapter"; //$NON-NLS-1$

    /**
     * These local names describe automation adapter and machine properties: work polling, assigned
     * work URL, host, address and capability. They are prefixed with rqm_auto in the prefixed
     * section further down, for example rqm_auto:pollingInterval.
     */
    String PROPERTY_WORKAVAILABLE = "workAvailable"; //$NON-NLS-1$
    String PROPERTY_WORKAVAILABLE_URL = "workAvailableUrl"; //$NON-NLS-1$
    String PROPERTY_ASSIGNEDWORK_URL = "assignedWorkUrl"; //$NON-NLS-1$
    String PROPERTY_POLLING_INTERVAL = "pollingInterval"; //$NON-NLS-1$
    String PROPERTY_HOSTNAME = "hostname"; //$NON-NLS-1$
    String PROPERTY_FQDN = "fullyQualifiedDomainName"; //$NON-NLS-1$
    String PROPERTY_IP_ADDRESS = "ipAddress"; //$NON-NLS-1$
    String PROPERTY_MAC_ADDRESS = "macAddress"; //$NON-NLS-1$
    String PROPERTY_CAPABILITY = "capability"; //$NON-NLS-1$
    String PROPERTY_RUNS_ON_MACHINE = "runsOnMachine"; //$NON-NLS-1$

    String PROPERTY_START_TIME = "startTime"; //$NON-NLS-1$
	String PROPERTY_END_TIME = "endTime"; //$NON-NLS-1$
    String PROPERTY_STATUS_RESPONSE = "statusResponse"; //$NON-NLS-1$
    String PROPERTY_EXPECTED_RESULT = "expectedResult"; //$NON-NLS-1$
    String PROPERTY_ACTUAL_RESULT = "actualResult"; //$NON-NLS-1$
    String PROPERTY_COMMENT = "comment"; //$NON-NLS-1$
    String PROPERTY_STEP_TYPE = "stepType"; //$NON-NLS-1$
    String PROPERTY_TEST_SUITE_RESULT = "testSuiteResult"; //$NON-NLS-1$
    String PROPERTY_HAS_TEST_RESULT = "hasTestResult"; //$NON-NLS-1$
    String PROPERTY_PROGRESS = "progress"; //$NON-NLS-1$
    String PROPERTY_TAKEN = "taken"; //$NON-NLS-1$
    String PROPERTY_REQUEST_TYPE = "requestType"; //$NON-NLS-1$
    String PROPERTY_PRODUCED_BY_TEST_EXECUTION_RECORD = "producedByTestExecutionRecord"; //$NON-NLS-1$
    String PROPERTY_REPORTS_ON_TEST_CASE = "reportsOnTestCase"; //$NON-NLS-1$
    String PROPERTY_NEXT_PAGE = "nextPage"; //$NON-NLS-1$
    /**
     * nextPage and totalCount are the OSLC ResponseInfo paging properties. A client follows
     * oslc:nextPage until it is absent, and totalCount reports the full count across all pages,
     * not just the size of the current page.
     */
    String PROPERTY_TOTAL_COUNT = "totalCount"; //$NON-NLS-1$
    String PROPERTY_SCORE = "score"; //$NON-NLS-1$
    String PROPERTY_DESCRIBES = "describes"; //$NON-NLS-1$
    String PROPERTY_PROPERTY = "property"; //$NON-NLS-1$
    /**
     * These are OSLC ResourceShape vocabulary names, used when a shape describes its properties.
     * Examples include occurs, valueType, range, representation, readOnly, hidden, allowedValues
     * and defaultValue. Their values take the OCCURS_URI, VALUE_TYPE_URI and REPRESENTATION_URI
     * constants further down.
     */
    String PROPERTY_ALLOWED_VALUES = "allowedValues"; //$NON-NLS-1$
    String PROPERTY_ALLOWED_VALUE = "allowedValue"; //$NON-NLS-1$
    String PROPERTY_DEFAULT_VALUE = "defaultValue"; //$NON-NLS-1$
    String PROPERTY_HIDDEN = "hidden"; //$NON-NLS-1$
    String PROPERTY_IS_MEMBER_PROPERTY = "isMemberProperty"; //$NON-NLS-1$
    String PROPERTY_MAX_SIZE = "maxSize"; //$NON-NLS-1$
    String PROPERTY_OCCURS = "occurs"; //$NON-NLS-1$
    String PROPERTY_PROPERTY_DEFINITION = "propertyDefinition"; //$NON-NLS-1$
    String PROPERTY_RANGE = "range"; //$NON-NLS-1$
    String PROPERTY_READ_ONLY = "readOnly"; //$NON-NLS-1$
    String PROPERTY_REPRESENTATION = "representation"; //$NON-NLS-1$
    String PROPERTY_VALUE_TYPE = "valueType"; //$NON-NLS-1$
    String PROPERTY_VALUE = "value"; //$NON-NLS-1$
    String PROPERTY_NUMERIC_VALUE = "numericValue"; //$NON-NLS-1$
    String PROPERTY_DATETIME_VALUE = "dateTimeValue"; //$NON-NLS-1$
    String PROPERTY_VALUE_SHAPE = "valueShape"; //$NON-NLS-1$
    String PROPERTY_TYPE = "type"; //$NON-NLS-1$
    /**
     * These are the tracked-resource-set names: cutoffEvent, base, pageNum, changeLog, changes,
     * change, order, changed, beforeEtag, afterEtag and rdfPatch. order ranks change events, and
     * the two etag names pair a change with the resource state before and after it.
     */
    String PROPERTY_CUTOFF_EVENT = "cutoffEvent"; //$NON-NLS-1$
    String PROPERTY_MEMBER = "member"; //$NON-NLS-1$
    String PROPERTY_BASE = "base"; //$NON-NLS-1$
    String PROPERTY_PAGE_NUM = "pageNum"; //$NON-NLS-1$
    String PROPERTY_DATE = "date"; //$NON-NLS-1$
    String PROPERTY_CHANGELOG = "changeLog"; //$NON-NLS-1$
    String PROPERTY_CHANGES = "changes"; //$NON-NLS-1$
    String PROPERTY_CHANGE = "change"; //$NON-NLS-1$
    /**
     * membershipResource and hasMemberRelation are the LDP direct-container terms. They go with
     * VALUE_TYPE_URI_DIRECT_CONTAINER and the ldp prefix.
     */
    String PROPERTY_MEMBERSHIP_RESOURCE = "membershipResource"; //$NON-NLS-1$
    String PROPERTY_HAS_MEMBER_RELATION = "hasMemberRelation"; //$NON-NLS-1$
    String PROPERTY_ORDER = "order"; //$NON-NLS-1$
    String PROPERTY_CHANGED = "changed"; //$NON-NLS-1$
    String PROPERTY_BEFORE_ETAG = "beforeEtag"; //$NON-NLS-1$
    String PROPERTY_AFTER_ETAG = "afterEtag"; //$NON-NLS-1$
    String PROPERTY_RDF_PATCH = "rdfPatch"; //$NON-NLS-1$
    String PROPERTY_SELECTIONS = "selections"; //$NON-NLS-1$
    String PROPERTY_SELECTS = "selects"; //$NON-NLS-1$
    String PROPERTY_PREVIOUS = "previous"; //$NON-NLS-1$
    String PROPERTY_ACCESS_CONTROL = "accessControl"; //$NON-NLS-1$
    String PROPERTY_CONTAINER_SORT_PREDICATES = "containerSortPredicates"; //$NON-NLS-1$
    String PROPERTY_ORDER_INDEX = "orderIndex"; //$NON-NLS-1$
    String PROPERTY_PARAMETER_DEFINITION = "parameterDefinition"; //$NON-NLS-1$
    String PROPERTY_STATE = "state"; //$NON-NLS-1$
    /**
     * These are the OSLC automation request and result terms, such as state, desiredState,
     * verdict, input and output parameters, and the links between plan, request and result. They
     * are qualified with the oslc_auto prefix in the section further down.
     */
    String PROPERTY_DESIRED_STATE = "desiredState"; //$NON-NLS-1$
    String PROPERTY_VERDICT = "verdict"; //$NON-NLS-1$
    String PROPERTY_INPUT_PARAMETER = "inputParameter"; //$NON-NLS-1$
    String PROPERTY_OUTPUT_PARAMETER = "outputParameter"; //$NON-NLS-1$
    String PROPERTY_EXECUTES_AUTOMATION_PLAN = "executesAutomationPlan"; //$NON-NLS-1$
    String PROPERTY_REPORTSON_AUTOMATION_PLAN = "reportsOnAutomationPlan"; //$NON-NLS-1$
    String PROPERTY_PRODUCEDBY_AUTOMATION_REQUEST = "producedByAutomationRequest"; //$NON-NLS-1$
    String PROPERTY_EXECUTED_ON_BUILD = "executedOnBuild"; //$NON-NLS-1$
    String PROPERTY_EXECUTED_ON_MACHINE = "executedOnMachine"; //$NON-NLS-1$
	String PROPERTY_EXECUTED_ON_DEPLOYMENT = "executedOnDeployment"; //$NON-NLS-1$
	String PROPERTY_CONTRIBUTION = "contribution";	
    String PROPERTY_WEBID = "webId"; //$NON-NLS-1$
    String PROPERTY_UPLOAD_ATTACHMENT_URL = "uploadAttachmentUrl"; //$NON-NLS-1$
    String PROPERTY_STATE_URL = "stateUrl"; //$NON-NLS-1$
    String PROPERTY_ATTACHMENT = "attachment"; //$NON-NLS-1$
    String PROPERTY_STEP_RESULT = "stepResult"; //$NON-NLS-1$
    
    /**
     * Unlike the camel-case local names around it, this value has the form of an X- prefixed
     * header name. It cannot be used as an RDF local name, because the hyphen-separated form
     * differs from every prefixed property constant.
     */
    String PROPERTY_COPY_OPTIONS = "X-com-ibm-rqm-copy-options";
    String PROPERTY_COPY_OPTION_INCLUDE_BACKLINKS = "include-backlinks";
    String PROPERTY_VALIDATED_BY = "validatedBy";
    String PROPERTY_USES = "uses";
    String PROPERTY_FILTER = "filter";
    String PROPERTY_FILTER_BASE = "filerBase";
    String PROPERTY_SOFT_DELETED = "softDeleted";
    String PROPERTY_COMPONENT = "component";
    String PROPERTY_MUTABLE = "mutable";
    String PROPERTY_ACTION = "action";
    String PROPERTY_CONTAINS_RELATION = "containsRelation";
    String PROPERTY_SUPPORTS_GLOBAL_CONFIGURATIONS = "supportsGlobalConfigurations";
    String PROPERTY_COPIED_FROM = "copiedFrom";
    String PROPERTY_COPIED_ROOT = "copiedRoot";
    /**
     * The value is spelled isIncludeBuiltInVariables, while the constant name reads BUILDIN. Any
     * lookup has to use the value as written here.
     */
    String PROPERTY_IS_INCLUDE_BUILDIN_VARIABLES = "isIncludeBuiltInVariables";
    String PROPERTY_IS_LOCKED = "isLocked";
    String PROPERTY_CONTAINS_TEST_SCRIPT_STEP = "containsTestScriptStep";
    String PROPERTY_MANAGED_BY_ADAPTER = "managedByAdapter";
	String PROPERTY_EXECUTED_ON_ADAPTER = "executedOnAdapter";
    String PROPERTY_IS_MANAGED_BY_ADAPTER = "isManagedByAdapter";
    String PROPERTY_SHARE_PREFIX = "sharePrefix";
    String PROPERTY_FULL_PATH = "fullPath";
    String PROPERTY_RELATIVE_PATH = "relativePath";
    String PROPERTY_HAS_WORKFLOW_STATE = "hasWorkflowState";
    String PROPERTY_SCRIPT_TYPE = "scriptType";
    String PROPERTY_SCRIPT_STEP_TYPE = "scriptStepType";
    String PROPERTY_TEAM_AREA = "teamArea";
    String PROPERTY_APPROVAL = "approval";
    String PROPERTY_HAS_CHILD_PLAN = "hasChildPlan";
    String PROPERTY_CUSTOM_ATTRIBUTE = "customAttribute";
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
	String PROPERTY_CUMULATIVE_STATE_DATE = "cumulativeStateChangeDate";
	String PROPERTY_CUMULATIVE_STATE = "cumulativeState";
	String PROPERTY_FORMAL_REVIEW = "formalReview";
	String PROPERTY_APPROVAL_DESCRIPTOR = "approvalDescriptor";
	String PROPERTY_APPROVAL_STATUS = "approvalStatus";
	String PROPERTY_STATE_CHANGE_DATE = "stateChangeDate";
	String PROPERTY_APPROVAL_COMMENT = "approvalComment";
    String PROPERTY_GENERAL_COMMENT = "generalComment";
    String PROPERTY_ACTUAL_VALUE = "actualValue";
    String PROPERTY_OBJECTIVE = "objective";
    String PROPERTY_IS_REQUIRED = "isRequired";
    String PROPERTY_RICH_TEXT_SECTION = "richTextSection";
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
    String PROPERTY_REVISION = "revision";
    String PROPERTY_RISK_LEVEL = "riskLevel";
    String PROPERTY_COST = "cost";
    String PROPERTY_WEIGHT= "weight";
    String PROPERTY_PROBABILITY = "probability";
    String PROPERTY_MITIGATION_ACTION = "mitigationAction";
    String PROPERTY_CURRENT_IMPACT = "currentImpact";
    String PROPERTY_RISK_SCORE = "riskScore";
    String PROPERTY_RISK_FACTOR = "riskFactor";
    String PROPERTY_COMMUNITY_ASSESSMENT_RISK_LEVEL = "riskLevelOfCommunityAssessment";
    String PROPERTY_VERY_HIGH_AMOUNT = "veryHighAmount";
    String PROPERTY_HIGH_AMOUNT = "highAmount";
    String PROPERTY_NEUTRAL_AMOUNT = "neutralAmount";
    String PROPERTY_VERY_LOW_AMOUNT = "veryLowAmount";
    String PROPERTY_LOW_AMOUNT = "lowAmount";
    String PROPERTY_RISK_COMMENT = "riskComment";
    String PROPERTY_REASON = "reason";
    String PROPERTY_LINKED_KEYWORD = "linkedKeyword";
    String PROPERTY_INCLUDED_IN_TEST_SCRIPT = "includedInTestScript";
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
    String PROPERTY_TRIGGER = "trigger";
    String PROPERTY_VARIABLE = "variable";
    String PROPERTY_IS_CURRENT = "isCurrent";
    String PROPERTY_IS_ROLLUP = "isRollup";
    String PROPERTY_ITERATIONS_NUMBER = "numberOfIterations";
    String PROPERTY_LOG = "log";
    /**
     * These are counters of points attempted, blocked, failed, inconclusive, passed, deferred,
     * permanently failed and completed. Each has a prefixed rqm_qm twin further down.
     */
    String PROPERTY_POINTS_ATTEMPTED = "pointsAttempted";
    String PROPERTY_POINTS_BLOCKED = "pointsBlocked";
    String PROPERTY_POINTS_FAILED = "pointsFailed";
    String PROPERTY_POINTS_INCONCLUSIVE = "pointsInconclusive";
    String PROPERTY_POINTS_PASSED = "pointsPassed";
    String PROPERTY_POINTS_DEFERRED = "pointsDeferred";
    String PROPERTY_POINTS_PERM_FAILED = "pointsPermFailed";
    String PROPERTY_POINTS_COMPLETED = "pointsCompleted";
    String PROPERTY_CONTAINS_STEP_RESULT = "containsStepResult";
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
    String PROPERTY_COLUMN_NAME = "columnName";
    String PROPERTY_OPERATOR = "operator";
    String PROPERTY_TARGET_VALUE = "targetValue";
    String PROPERTY_EVALUATOR = "evaluator";
    String PROPERTY_DATA_TYPE = "dataType";
    String PROPERTY_PARENT_FAMILY = "parentFamily";
    String PROPERTY_DESCENDANT = "descendant";
    String PROPERTY_CHANNEL_ATTRIBUTE = "channelAttribute";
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
     * The constant name reads DEFEERED, but the value reads numberOfDeferredTestCases. Code that
     * matches incoming RDF compares against the value, so the constant name has no effect on
     * matching.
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
     * These values follow the pattern scriptStepCount plus an outcome, as in
     * scriptStepCountPassed. They do not follow the numberOf... pattern of the constant names. The
     * total is the bare scriptStepCount.
     */
    String PROPERTY_NUMBER_OF_ATTEMPTED_SCRIPT_STEPS = "scriptStepCountAttempted";
    String PROPERTY_NUMBER_OF_BLOCKED_SCRIPT_STEPS = "scriptStepCountBlocked";
    String PROPERTY_NUMBER_OF_DEFERRED_SCRIPT_STEPS = "scriptStepCountDeferred";
    String PROPERTY_NUMBER_OF_FAILED_SCRIPT_STEPS = "scriptStepCountFailed";
    String PROPERTY_NUMBER_OF_INCONCLUSIVE_SCRIPT_STEPS = "scriptStepCountInconclusive";
    String PROPERTY_NUMBER_OF_PASSED_SCRIPT_STEPS = "scriptStepCountPassed";
    String PROPERTY_NUMBER_OF_PERM_FAILED_SCRIPT_STEPS = "scriptStepCountPermFailed";
    String PROPERTY_NUMBER_OF_TOTAL_SCRIPT_STEPS = "scriptStepCount";
    String PROPERTY_IS_VERSION_OF = "isVersionOf";
    String PROPERTY_TEMPLATE = "template";
    String PROPERTY_RECORD_SELECTION_CRITERIA = "recordSelectionCriteria";
    String PROPERTY_PLAN_DETAIL = "planDetail";
    String PROPERTY_BROADER = "broader";
    String PROPERTY_NARROWER = "narrower";
    String PROPERTY_SCOPE = "scope";
    String PROPERTY_IS_MULTI_SELECTABLE = "isMultiSelectable";
    String PROPERTY_ACCESS_CONTEXT = "accessContext";
    String PROPERTY_LAB_RESOURCE_DESCRIPTION = "labResourceDescription";
    String PROPERTY_ASSOCIATES_CHANNEL_SCRIPT = "associatesChannelScript";
    String PROPERTY_DEFAULT_TEST_SCRIPT = "defaultTestScript";
    String PROPERTY_COMPARE = "compare";
    String PROPERTY_INCLUDED_IN_TEST_RESULT = "includedInTestResult";
    String PROPERTY_SAME_AS = "sameAs";
    String PROPERTY_TEST_DATA_VARIABLE = "testDataVariable";
    String PROPERTY_OPERATING_SYSTEM = "operatingSystem";
    /**
     * The local names keep their exact mixed case, cPU and dataBase. CoverageAttribute takes them
     * as property names for CPU and DATABASE, and matching against RDF is case-sensitive, so cpu
     * or database would not match.
     */
    String PROPERTY_CPU = "cPU";
    String PROPERTY_DATABASE = "dataBase";
    String PROPERTY_APPLICATION_SERVER = "applicationServer";
    String PROPERTY_BROWSER = "browser";
    String PROPERTY_TEST_ADAPTER = "testAdapter";
    String PROPERTY_MANAGEMENT_AGENT = "managementAgent";
    String PROPERTY_CATEGORY_TYPE = "categoryType";
    String PROPERTY_VARIABLE_TYPE = "variableType";
    String PROPERTY_APPROVAL_DESCRIPTOR_TYPE = "approvalDescriptorType";
    String PROPERTY_REL = "rel";
    String PROPERTY_PROFILE = "profile";
    String PROPERTY_CONFIGURATIONS = "configurations";
    String PROPERTY_PAUSED_TIME = "pausedTime";
    String PROPERTY_TOTAL_RUN_TIME = "totalRunTime";
    String PROPERTY_ACTUAL_RUN_TIME = "actualRunTime";

    // Resource names
    String RESOURCE_ONTOLOGY = "Ontology"; //$NON-NLS-1$
    /**
     * These are class local names. Appended to a namespace URI they form type URIs: the OSLC QM
     * namespace plus RESOURCE_TEST_CASE equals RANGE_URI_TEST_CASE. Several also appear as the {2}
     * segment of the URI templates further down.
     */
    String RESOURCE_RESOURCE_SHAPE = "ResourceShape"; //$NON-NLS-1$
    String RESOURCE_ALLOWED_VALUES = "AllowedValues"; //$NON-NLS-1$
    String RESOURCE_PROPERTY = "Property"; //$NON-NLS-1$
    String RESOURCE_RESPONSE_INFO = "ResponseInfo"; //$NON-NLS-1$
    String RESOURCE_PERSON = "Person"; //$NON-NLS-1$
    String RESOURCE_SERVICE_PROVIDER = "ServiceProvider"; //$NON-NLS-1$
    String RESOURCE_CHANGE_REQUEST = "ChangeRequest"; //$NON-NLS-1$
    String RESOURCE_TEST_PLAN = "TestPlan"; //$NON-NLS-1$
    String RESOURCE_TEST_CASE = "TestCase"; //$NON-NLS-1$
    String RESOURCE_TEST_SCRIPT = "TestScript"; //$NON-NLS-1$
    String RESOURCE_TEST_SCRIPT_STEP = "TestScriptStep"; //$NON-NLS-1$
    String RESOURCE_TEST_RESULT = "TestResult"; //$NON-NLS-1$
    String RESOURCE_TEST_SUITE_RESULT = "TestSuiteResult"; //$NON-NLS-1$
    String RESOURCE_TEST_EXECUTION_RECORD = "TestExecutionRecord"; //$NON-NLS-1$
    String RESOURCE_REQUIREMENT = "Requirement"; //$NON-NLS-1$
    String RESOURCE_REQUIREMENT_COLLECTION = "RequirementCollection"; //$NON-NLS-1$
    String RESOURCE_CATEGORY = "Category"; //$NON-NLS-1$
    String RESOURCE_CATEGORY_TYPE = "CategoryType"; //$NON-NLS-1$
    String RESOURCE_PLAN = "Plan"; //$NON-NLS-1$
    String RESOURCE_PARAMETER_INSTANCE = "ParameterInstance"; //$NON-NLS-1$
    String RESOURCE_ATTACHMENT = "Attachment"; //$NON-NLS-1$
    String RESOURCE_STEP_RESULT = "StepResult"; //$NON-NLS-1$
    String RESOURCE_MESSAGE = "Message"; //$NON-NLS-1$
    String RESOURCE_STATUS_RESPONSE = "StatusResponse"; //$NON-NLS-1$
    String RESOURCE_TEST_SUITE = "TestSuite"; //$NON-NLS-1$
    String RESOURCE_TEST_SUITE_EXECUTION_RECORD = "TestSuiteExecutionRecord"; //$NON-NLS-1$
    String RESOURCE_TEST_SUITE_ELEMENT = "TestSuiteElement"; //$NON-NLS-1$
    String RESOURCE_TEST_EXECUTION_SUITE_ELEMENT = "TestExecutionSuiteElement"; //$NON-NLS-1$
    String RESOURCE_TEST_EXECUTION_SUITE_SCRIPT_ELEMENT = "TestExecutionSuiteScriptElement"; //$NON-NLS-1$
    String RESOURCE_CLASS = "Class"; //$NON-NLS-1$
    String RESOURCE_QUALITY_APPROVAL = "QualityApproval"; //$NON-NLS-1$
    String RESOURCE_APPROVAL_DESCRIPTOR = "ApprovalDescriptor"; //$NON-NLS-1$
    String RESOURCE_APPROVAL = "Approval"; //$NON-NLS-1$
    String RESOURCE_COMMENT = "Comment"; //$NON-NLS-1$
    String RESOURCE_STATE = "State"; //$NON-NLS-1$
    String RESOURCE_OBJECTIVE = "Objective"; //$NON-NLS-1$
    String RESOURCE_OBJECTIVE_STATUS = "ObjectiveStatus"; //$NON-NLS-1$
    String RESOURCE_OBJECTIVE_STATUS_GROUP = "ObjectiveStatusGroup"; //$NON-NLS-1$
    String RESOURCE_QUALITY_OBJECTIVES = "QualityObjectives"; //$NON-NLS-1$
    String RESOURCE_ENTRY_CRITERIA = "EntryCriteria"; //$NON-NLS-1$
    String RESOURCE_EXIT_CRITERIA = "ExitCriteria"; //$NON-NLS-1$
    /**
     * This value contains a hyphen, E-Signature. RANGE_URI_ESIGNATURE ends in the same hyphenated
     * form, so the two stay equal under namespace-plus-local-name joining.
     */
    String RESOURCE_ESIGNATURE = "E-Signature"; //$NON-NLS-1$
    String RESOURCE_TEST_PHASE = "TestPhase"; //$NON-NLS-1$
    String RESOURCE_RISK = "Risk"; //$NON-NLS-1$
    String RESOURCE_RISK_FACTOR = "RiskFactor"; //$NON-NLS-1$
    String RESOURCE_VARIABLE = "Variable"; //$NON-NLS-1$
    String RESOURCE_CUSTOM_ATTRIBUTE = "CustomAttribute"; //$NON-NLS-1$
    String RESOURCE_CHANNEL = "Channel"; //$NON-NLS-1$
    String RESOURCE_DATAPOOL = "Datapool"; //$NON-NLS-1$
    String RESOURCE_VERSIONED_RESOURCE = "VersionResource"; //$NON-NLS-1$
    String RESOURCE_RICH_TEXT_SECTION = "RichTextSection"; //$NON-NLS-1$
    String RESOURCE_SNAPSHOT = "Snapshot"; //$NON-NLS-1$
    String RESOURCE_RECORD_SELECTION_CRITERIA = "RecordSelectionCriteria"; //$NON-NLS-1$
    String RESOURCE_TEST_CASE_RECORD_SELECTION_CRITERIA = "TestCaseRecordSelectionCriteria"; //$NON-NLS-1$    
    String RESOURCE_PLAN_DETAIL = "PlanDetail"; //$NON-NLS-1$
    String RESOURCE_KEY_DATE = "KeyDate"; //$NON-NLS-1$
    String RESOURCE_CONCEPT = "Concept"; //$NON-NLS-1$
    String RESOURCE_TEST_ENVIRONMENT = "TestEnvironment"; //$NON-NLS-1$
    String RESOURCE_LAB_RESOURCE_DESCRIPTION = "LabResourceDescription"; //$NON-NLS-1$
    String RESOURCE_LAB_RESOURCE_DESCRIPTION_ATTRIBUTE = "LabResourceDescriptionAttribute"; //$NON-NLS-1$
    String RESOURCE_LAB_RESOURCE_ATTRIBUTE = "LabResourceAttribute"; //$NON-NLS-1$
    String RESOURCE_LAB_RESOURCE_TYPE_ATTRIBUTE = "LabResourceTypeAttribute"; //$NON-NLS-1$
    String RESOURCE_KEYWORD = "Keyword";
    String RESOURCE_CHANNEL_SCRIPT = "ChannelScript"; //$NON-NLS-1$
    String RESOURCE_TEST_DATA = "TestData"; //$NON-NLS-1$
    String RESOURCE_VERDICT = "Verdict";
    String RESOURCE_TEST_SCRIPT_STEP_RESULT = "TestScriptStepResult"; //$NON-NLS-1$
    String RESOURCE_SCRIPT_TYPE = "ScriptType"; //$NON-NLS-1$
    String RESOURCE_SCRIPT_STEP_TYPE = "ScriptStepType"; //$NON-NLS-1$
    String RESOURCE_SHAPE = "Shape"; //$NON-NLS-1$
    String RESOURCE_TEST_DATA_VARIABLE = "TestDataVariable"; //$NON-NLS-1$
    String RESOURCE_PLATFORM_COVERAGE = "PlatformCoverage"; //$NON-NLS-1$
    String RESOURCE_AUTOMATION_PLAN = "AutomationPlan"; //$NON-NLS-1$
	String RESOURCE_AUTOMATION_REQUEST = "AutomationRequest"; //$NON-NLS-1$
	String RESOURCE_AUTOMATION_RESULT = "AutomationResult"; //$NON-NLS-1$
	String RESOURCE_AUTOMATION_ADAPTER = "AutomationAdapter"; //$NON-NLS-1$
	String RESOURCE_CONFIGURATION = "Configuration"; //$NON-NLS-1$
	String RESOURCE_BASELINE = "Baseline"; //$NON-NLS-1$
	String RESOURCE_COMPONENT = "Component"; //$NON-NLS-1$
	String RESOURCE_SELECTIONS = "Selections"; //$NON-NLS-1$
	String RESOURCE_CONTAINER = "Container"; //$NON-NLS-1$
	String RESOURCE_WORKFLOW_STATE = "WorkflowState"; //$NON-NLS-1$
	String RESOURCE_PRIORITY = "Priority"; //$NON-NLS-1$
	/**
	 * These are lab-management type names that CoverageAttribute uses as its type.
	 * OPERATING_SYSTEM maps to OperatingSystem and CPU to CPU. The five remaining coverage
	 * attributes all share SoftwareInstall, so type alone cannot tell them apart; getName or
	 * getPropertyName has to be used for that.
	 */
	String RESOURCE_RQM_LM_OPERATING_SYSTEM = "OperatingSystem";//$NON-NLS-1$
	String RESOURCE_RQM_LM_CPU = "CPU";//$NON-NLS-1$
	String RESOURCE_RQM_LM_SOFTWARE_INSTALL = "SoftwareInstall";//$NON-NLS-1$
	String RESOURCE_PROJECT_AREA = "ProjectArea";//$NON-NLS-1$
	String RESOURCE_ITERATION = "Iteration";//$NON-NLS-1$
	String RESOURCE_TEAM_AREA = "TeamArea";//$NON-NLS-1$
	

    /**
     * Property URIs. These are need for describing properties not in the core namespace in a Shape.
     */
    
    // skos
    String PROPERTY_SKOS_BROADER = "skos:broader"; //$NON-NLS-1$
    /**
     * These are prefixed names, not full URIs. Replacing the prefix and colon with the bound
     * namespace gives the full URI: skos:narrower expands to NAMESPACE_URI_SKOS +
     * PROPERTY_NARROWER. The prefix must be declared in the same document, for example through
     * oslc.prefix or xmlns, or the name cannot be expanded.
     */
    String PROPERTY_SKOS_NARROWER = "skos:narrower"; //$NON-NLS-1$
    
    // acc
    String PROPERTY_ACC_ACCESS_CONTEXT = "acc:accessContext"; //$NON-NLS-1$
    
    // Dublin core properties
    String PROPERTY_DC_CREATOR = "dc:creator"; //$NON-NLS-1$
    /**
     * The dc constants and the dcterms constants further down are bound to two different
     * namespaces, NAMESPACE_URI_DC_ELEMENTS and NAMESPACE_URI_DC_TERMS. dc:title and dcterms:title
     * are therefore distinct properties and are not interchangeable in a query.
     */
    String PROPERTY_DC_CONTRIBUTOR = "dc:contributor"; //$NON-NLS-1$
    String PROPERTY_DC_DESCRIPTION = "dc:description"; //$NON-NLS-1$
    String PROPERTY_DC_IDENTIFIER = "dc:identifier"; //$NON-NLS-1$
    String PROPERTY_DC_MODIFIED = "dc:modified"; //$NON-NLS-1$
    String PROPERTY_DC_TITLE = "dc:title"; //$NON-NLS-1$
    /**
     * This pairs the dc prefix with testCaseName, not with title, so it differs from
     * PROPERTY_DC_TITLE.
     */
    String PROPERTY_DC_TESTCASE_TITLE = "dc:testCaseName"; //$NON-NLS-1$
    String PROPERTY_DC_RELATION = "dc:relation"; //$NON-NLS-1$
        
    // RDF properties
    // DCTerms namespace
    String PROPERTY_DCTERMS_CREATOR = "dcterms:creator"; //$NON-NLS-1$
    String PROPERTY_DCTERMS_CONTRIBUTOR = "dcterms:contributor"; //$NON-NLS-1$
    String PROPERTY_DCTERMS_DESCRIPTION = "dcterms:description"; //$NON-NLS-1$
    String PROPERTY_DCTERMS_TYPE = "dcterms:type"; //$NON-NLS-1$
    String PROPERTY_DCTERMS_IDENTIFIER = "dcterms:identifier"; //$NON-NLS-1$
    String PROPERTY_DCTERMS_SUBJECT = "dcterms:subject"; //$NON-NLS-1$
    String PROPERTY_DCTERMS_MODIFIED = "dcterms:modified"; //$NON-NLS-1$
    String PROPERTY_DCTERMS_RELATION = "dcterms:relation"; //$NON-NLS-1$
    String PROPERTY_DCTERMS_TITLE = "dcterms:title"; //$NON-NLS-1$
    String PROPERTY_DCTERMS_CREATED = "dcterms:created"; //$NON-NLS-1$
    String PROPERTY_DCTERMS_DATE = "dcterms:date"; //$NON-NLS-1$
    String PROPERTY_DCTERMS_ABSTRACT = "dcterms:abstract"; //$NON-NLS-1$
    
    // FOAF properties
    String PROPERTY_FOAF_NAME = "foaf:name"; //$NON-NLS-1$
    String PROPERTY_FOAF_MBOX = "foaf:mbox"; //$NON-NLS-1$
    String PROPERTY_FOAF_NICK = "foaf:nick"; //$NON-NLS-1$

    // Jazz project properties
    String PROPERTY_JAZZ_PROCESS_PROJECT_AREA = "process:projectArea"; //$NON-NLS-1$
    /**
     * These qualify projectArea, teamArea and iteration with the process prefix. The matching
     * range URIs further down join the process namespace with RESOURCE_PROJECT_AREA,
     * RESOURCE_TEAM_AREA and RESOURCE_ITERATION.
     */
    String PROPERTY_JAZZ_PROCESS_TEAM_AREA = "process:teamArea"; //$NON-NLS-1$
    String PROPERTY_JAZZ_PROCESS_ITERATION = "process:iteration"; //$NON-NLS-1$
    
    // RQM_QM properties
    String PROPERTY_RQM_QM_CATEGORY = "rqm_qm:category"; //$NON-NLS-1$
    /**
     * The rqm_qm prefix followed by a colon and a local name declared above, so
     * PROPERTY_RQM_QM_VERDICT equals PREFIX_RQM_QM + SIGN_COLON + PROPERTY_VERDICT. When a local
     * name changes, its prefixed twin here has to change with it.
     */
    String PROPERTY_RQM_QM_TEST_SUITE_RESULT = "rqm_qm:testSuiteResult"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_VERDICT = "rqm_qm:verdict"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_EXECUTED_ON_BUILD = "rqm_qm:executedOnBuild"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_HAS_TEST_RESULT = "rqm_qm:hasTestResult"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_RUNS_ON_DEPLOYMENT = "rqm_qm:runsOnDeployment"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_EXECUTED_ON_DEPLOYMENT = "rqm_qm:executedOnDeployment"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_EXPECTED_RESULT = "rqm_qm:expectedResult"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_ACTUAL_RESULT = "rqm_qm:actualResult"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_END_TIME = "rqm_qm:endTime"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_START_TIME = "rqm_qm:startTime"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_IS_CURRENT = "rqm_qm:isCurrent"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_IS_ROLLUP = "rqm_qm:isRollup"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_ITERATIONS_NUMBER = "rqm_qm:numberOfIterations"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_LOG = "rqm_qm:log"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_POINTS_ATTEMPTED = "rqm_qm:pointsAttempted"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_POINTS_BLOCKED = "rqm_qm:pointsBlocked"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_POINTS_FAILED = "rqm_qm:pointsFailed"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_POINTS_INCONCLUSIVE = "rqm_qm:pointsInconclusive"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_POINTS_PASSED = "rqm_qm:pointsPassed"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_POINTS_DEFERRED = "rqm_qm:pointsDeferred"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_POINTS_PERM_FAILED= "rqm_qm:pointsPermFailed"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_POINTS_COMPLETED = "rqm_qm:pointsCompleted"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_CONTAINS_STEP_RESULT = "rqm_qm:containsStepResult"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_TESTED_BY = "rqm_qm:testedBy"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_CHANNEL = "rqm_qm:channel"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_USES_TEST_DATA = "rqm_qm:usesTestData"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_INCLUDED_IN_TESTSUITE_RESULT = "rqm_qm:includedInTestSuiteResult"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_COPIED_FROM = "rqm_qm:copiedFrom"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_COPIED_ROOT = "rqm_qm:copiedRoot"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_IS_INCLUDE_BUILDIN_VARIABLES = "rqm_qm:isIncludeBuiltInVariables"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_IS_LOCKED = "rqm_qm:isLocked"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_CONTAINS_TEST_SCRIPT_STEP = "rqm_qm:containsTestScriptStep"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_MANAGED_BY_ADAPTER = "rqm_qm:managedByAdapter"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_EXECUTED_ON_ADAPTER = "rqm_qm:executedOnAdapter"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_IS_MANAGED_BY_ADAPTER = "rqm_qm:isManagedByAdapter"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_SHARE_PREFIX = "rqm_qm:sharePrefix"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_FULL_PATH = "rqm_qm:fullPath"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_RELATIVE_PATH = "rqm_qm:relativePath"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_SCRIPT_TYPE = "rqm_qm:scriptType"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_SCRIPT_STEP_TYPE = "rqm_qm:scriptStepType"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_FORMAL_REVIEW = "rqm_qm:formalReview"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_ESIGNATURE = "rqm_qm:eSignature"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_SNAPSHOT = "rqm_qm:snapshot"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_COMMENT = "rqm_qm:comment"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_HAS_CHILD_PLAN = "rqm_qm:hasChildPlan"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_PLANNING_EFFORT = "rqm_qm:planningEffort"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_EXECUTION_EFFORT = "rqm_qm:executionEffort"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_KEY_DATE = "rqm_qm:keyDate"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_OBJECTIVE = "rqm_qm:objective"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_OBJECTIVE_STATUS_GROUP = "rqm_qm:objectiveStatusGroup"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_RICH_TEXT_SECTION = "rqm_qm:richTextSection"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_RESOURCE = "rqm_qm:resource"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_PLATFORM_COVERAGE = "rqm_qm:platformCoverage"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_WEIGHT= "rqm_qm:weight"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_ESTIMATE = "rqm_qm:estimate"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_TIME_SPENT = "rqm_qm:timeSpent"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_PRODUCES_TEST_RESULT = "rqm_qm:producesTestResult"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_CURRENT_TEST_RESULT = "rqm_qm:currentTestResult"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_LAST_ROLLUP_RESULT = "rqm_qm:lastRollupResult"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_LAST_PASSED_TEST_RESULT = "rqm_qm:lastPassedTestResult"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_LAST_FAILED_TEST_RESULT = "rqm_qm:lastFailedTestResult"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_ACTIVITY = "rqm_qm:activity"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_IS_SUSPECT = "rqm_qm:isSuspect"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_TEST_CASE_RECORD_SELECTION_CRITERIA = "rqm_qm:testCaseRecordSelectionCriteria"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_TRIGGER = "rqm_qm:trigger"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_VARIABLE = "rqm_qm:variable"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_IS_REQUIRED = "rqm_qm:isRequired"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_IS_HALT_ON_FAILURE = "rqm_qm:isHaltOnFailure"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_HAS_PASSED_VARIABLE = "rqm_qm:hasPassedVariable"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_IS_SEQUENTIAL_EXECUTION = "rqm_qm:isSequentialExecution"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_IS_SCRIPT_EXECUTION = "rqm_qm:isScriptExecution"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_TEST_SUITE_ELEMENT = "rqm_qm:testSuiteElement"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_TEST_CELL = "rqm_qm:testCell"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_PRODUCES_TEST_SUITE_RESULT = "rqm_qm:producesTestSuiteResult"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_CURRENT_TEST_SUITE_RESULT = "rqm_qm:currentTestSuiteResult"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_LAST_PASSED_TEST_SUITE_RESULT = "rqm_qm:lastPassedTestSuiteResult"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_LAST_FAILED_TEST_SUITE_RESULT = "rqm_qm:lastFailedTestSuiteResult"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_RUNS_TEST_SUITE = "rqm_qm:runsTestSuite"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_PRODUCED_BY_TEST_SUITE_EXECUTION_RECORD = "rqm_qm:producedByTestSuiteExecutionRecord"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_REPORTS_ON_TEST_SUITE = "rqm_qm:reportsOnTestSuite"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_TEST_EXECUTION_SUITE_ELEMENT = "rqm_qm:testExecutionSuiteElement"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_TEST_EXECUTION_SUITE_SCRIPT_ELEMENT = "rqm_qm:testExecutionSuiteScriptElement"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_NUMBER_OF_BLOCKED_TEST_CASES = "rqm_qm:numberOfBlockedTestCases"; //$NON-NLS-1$
    /**
     * As with the local-name constant, the name reads DEFEERED while the value carries
     * numberOfDeferredTestCases.
     */
    String PROPERTY_RQM_QM_NUMBER_OF_DEFEERED_TEST_CASES = "rqm_qm:numberOfDeferredTestCases"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_NUMBER_OF_ERROR_TEST_CASES = "rqm_qm:numberOfErrorTestCases"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_NUMBER_OF_FAILED_TEST_CASES = "rqm_qm:numberOfFailedTestCases"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_NUMBER_OF_INCOMPLETE_TEST_CASES = "rqm_qm:numberOfIncompleteTestCases"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_NUMBER_OF_INCONCLUSIVE_TEST_CASES = "rqm_qm:numberOfInconclusiveTestCases"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_NUMBER_OF_INPROGRESS_TEST_CASES = "rqm_qm:numberOfInprogressTestCases"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_NUMBER_OF_NOT_STARTED_TEST_CASES = "rqm_qm:numberOfNotStartedTestCases"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_NUMBER_OF_PARTIALLY_BLOCKED_TEST_CASES = "rqm_qm:numberOfPartiallyBlockedTestCases"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_NUMBER_OF_PASSED_TEST_CASES = "rqm_qm:numberOfPassedTestCases"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_NUMBER_OF_PAUSED_TEST_CASES = "rqm_qm:numberOfPausedTestCases"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_NUMBER_OF_PERM_FAILED_TEST_CASES = "rqm_qm:numberOfPermFailedTestCases"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_NUMBER_OF_TOTAL_TEST_CASES = "rqm_qm:numberOfTotalTestCases"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_NUMBER_OF_ATTEMPTED_SCRIPT_STEPS = "rqm_qm:scriptStepCountAttempted"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_NUMBER_OF_BLOCKED_SCRIPT_STEPS = "rqm_qm:scriptStepCountBlocked"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_NUMBER_OF_DEFERRED_SCRIPT_STEPS = "rqm_qm:scriptStepCountDeferred"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_NUMBER_OF_FAILED_SCRIPT_STEPS = "rqm_qm:scriptStepCountFailed"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_NUMBER_OF_INCONCLUSIVE_SCRIPT_STEPS = "rqm_qm:scriptStepCountInconclusive"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_NUMBER_OF_PASSED_SCRIPT_STEPS = "rqm_qm:scriptStepCountPassed"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_NUMBER_OF_PERM_FAILED_SCRIPT_STEPS = "rqm_qm:scriptStepCountPermFailed"; //$NON-NLS-1$
    /**
     * The total count of script steps is the bare scriptStepCount, with no outcome suffix,
     * matching PROPERTY_NUMBER_OF_TOTAL_SCRIPT_STEPS.
     */
    String PROPERTY_RQM_QM_NUMBER_OF_TOTAL_SCRIPT_STEPS = "rqm_qm:scriptStepCount"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_RISK = "rqm_qm:risk"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_TEST_SCHEDULE = "rqm_qm:testSchedule"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_TARGET_TESTPLAN = "rqm_qm:targetTestPlan"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_START_DATE = "rqm_qm:startDate"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_END_DATE = "rqm_qm:endDate"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_EXPECTED_START_DATE = "rqm_qm:expectedStartDate"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_EXPECTED_END_DATE = "rqm_qm:expectedEndDate"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_DURATION = "rqm_qm:duration"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_EXPECTED_DURATION = "rqm_qm:expectedDuration"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_EXPECTED_DEFECT_NUMBER = "rqm_qm:expectedDefectNumber"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_EXPECTED_VALIDITY_RATE = "rqm_qm:expectedValidityRate"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_EXPECTED_TOTAL_POINTS = "rqm_qm:expectedTotalPoints"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_CONTAINS_TEST_SUITE = "rqm_qm:containsTestSuite"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_LINKED_KEYWORD = "rqm_qm:linkedKeyword"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_INCLUDED_IN_TEST_SCRIPT = "rqm_qm:includedInTestScript"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_INDEX = "rqm_qm:index"; //$NON-NLS-1$
    
    String PROPERTY_RQM_QM_DUE_DATE = "rqm_qm:dueDate"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_CUMULATIVE_STATE_DATE = "rqm_qm:cumulativeStateChangeDate"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_CUMULATIVE_STATE = "rqm_qm:cumulativeState"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_APPROVAL_DESCRIPTOR= "rqm_qm:approvalDescriptor"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_APPROVAL= "rqm_qm:approval"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_APPROVAL_STATUS= "rqm_qm:approvalStatus"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_STATE_CHANGE_DATE= "rqm_qm:stateChangeDate"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_APPROVAL_COMMENT= "rqm_qm:approvalComment"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_GENERAL_COMMENT= "rqm_qm:generalComment"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_ACTION= "rqm_qm:action"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_REASON= "rqm_qm:reason"; //$NON-NLS-1$
            
    String PROPERTY_RQM_QM_RISK_LEVEL = "rqm_qm:riskLevel"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_RISK_FACTOR = "rqm_qm:riskFactor"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_COST = "rqm_qm:cost"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_PROBABILITY = "rqm_qm:probability"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_MITIGATION_ACTION = "rqm_qm:mitigationAction"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_CURRENT_IMPACT = "rqm_qm:currentImpact"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_RISK_SCORE = "rqm_qm:riskScore"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_COMMUNITY_ASSESSMENT_RISK_LEVEL = "rqm_qm:riskLevelOfCommunityAssessment"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_VERY_HIGH_AMOUNT= "rqm_qm:veryHighAmount"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_HIGH_AMOUNT= "rqm_qm:highAmount"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_NEUTRAL_AMOUNT= "rqm_qm:neutralAmount"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_LOW_AMOUNT= "rqm_qm:lowAmount"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_VERY_LOW_AMOUNT= "rqm_qm:veryLowAmount"; //$NON-NLS-1$
    
    String PROPERTY_RQM_QM_CONTENT= "rqm_qm:content"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_REVISION= "rqm_qm:revision"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_OBJECTIVE_STATUS= "rqm_qm:objectiveStatus"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_ACTUAL_VALUE= "rqm_qm:actualValue"; //$NON-NLS-1$
    
    String PROPERTY_RQM_QM_STATE= "rqm_qm:state"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_OPERATOR = "rqm_qm:operator"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_TARGET_VALUE = "rqm_qm:targetValue"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_EVALUATOR = "rqm_qm:evaluator"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_VALUE= "rqm_qm:value"; //$NON-NLS-1$    
    String PROPERTY_RQM_QM_NUMERIC_VALUE= "rqm_qm:numericValue"; //$NON-NLS-1$    
    String PROPERTY_RQM_QM_DATETIME_VALUE= "rqm_qm:dateTimeValue"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_ATTACHMENT = "rqm_qm:attachment"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_TEMPLATE = "rqm_qm:template"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_RECORD_SELECTION_CRITERIA = "rqm_qm:recordSelectionCriteria"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_COLUMN_NAME = "rqm_qm:columnName"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_PLAN_DETAIL = "rqm_qm:planDetail"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_SCOPE = "rqm_qm:scope"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_IS_MULTI_SELECTABLE = "rqm_qm:isMultiSelectable"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_LAB_RESOURCE_DESCRIPTION = "rqm_qm:labResourceDescription"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_ASSOCIATES_CHANNEL_SCRIPT = "rqm_qm:associatesChannelScript"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_DEFAULT_TEST_SCRIPT = "rqm_qm:defaultTestScript"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_COMPARE = "rqm_qm:compare"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_INCLUDED_IN_TEST_RESULT = "rqm_qm:includedInTestResult"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_TEST_DATA_VARIABLE = "rqm_qm:testDataVariable"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_CATEGORY_TYPE = "rqm_qm:categoryType"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_VARIABLE_TYPE = "rqm_qm:variableType"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_APPROVAL_DESCRIPTOR_TYPE = "rqm_qm:approvalDescriptorType"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_SHORT_IDENTIFIER = "rqm_qm:shortIdentifier"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_PAUSED_TIME = "rqm_qm:pausedTime"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_TOTAL_RUN_TIME = "rqm_qm:totalRunTime"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_ACTUAL_RUN_TIME = "rqm_qm:actualRunTime"; //$NON-NLS-1$
    
    
    // RQM_AUTO properties
    String PROPERTY_RQM_AUTO_PROGRESS = "rqm_auto:progress"; //$NON-NLS-1$
    /**
     * These put rqm_auto in front of the adapter and automation local names above; for example
     * rqm_auto:startTime pairs with PROPERTY_START_TIME. PROPERTY_RQM_AUTO_TEST_STEP_RESULT
     * carries rqm_auto:stepResult, following its value, not its name.
     */
    String PROPERTY_RQM_AUTO_TAKEN = "rqm_auto:taken"; //$NON-NLS-1$
    String PROPERTY_RQM_AUTO_REQUEST_TYPE = "rqm_auto:requestType"; //$NON-NLS-1$
    String PROPERTY_RQM_AUTO_EXECUTES_ON_ADAPTER = "rqm_auto:executesOnAdapter"; //$NON-NLS-1$
    String PROPERTY_RQM_AUTO_WORKAVAILABLE = "rqm_auto:workAvailable"; //$NON-NLS-1$
    String PROPERTY_RQM_AUTO_WORKAVAILABLE_URL = "rqm_auto:workAvailableUrl"; //$NON-NLS-1$
    String PROPERTY_RQM_AUTO_ASSIGNEDWORK_URL = "rqm_auto:assignedWorkUrl"; //$NON-NLS-1$
    String PROPERTY_RQM_AUTO_POLLING_INTERVAL = "rqm_auto:pollingInterval"; //$NON-NLS-1$
    String PROPERTY_RQM_AUTO_HOSTNAME = "rqm_auto:hostname"; //$NON-NLS-1$
    String PROPERTY_RQM_AUTO_FQDN = "rqm_auto:fullyQualifiedDomainName"; //$NON-NLS-1$
    String PROPERTY_RQM_AUTO_IP_ADDRESS = "rqm_auto:ipAddress"; //$NON-NLS-1$
    String PROPERTY_RQM_AUTO_MAC_ADDRESS = "rqm_auto:macAddress"; //$NON-NLS-1$
    String PROPERTY_RQM_AUTO_CAPABILITY = "rqm_auto:capability"; //$NON-NLS-1$
    String PROPERTY_RQM_AUTO_EXECUTED_ON_MACHINE = "rqm_auto:executedOnMachine";//$NON-NLS-1$
    String PROPERTY_RQM_AUTO_RUNS_ON_MACHINE = "rqm_auto:runsOnMachine";//$NON-NLS-1$
    String PROPERTY_RQM_AUTO_STARTTIME = "rqm_auto:startTime"; //$NON-NLS-1$
    String PROPERTY_RQM_AUTO_ENDTIME = "rqm_auto:endTime"; //$NON-NLS-1$
    String PROPERTY_RQM_AUTO_ATTACHMENT = "rqm_auto:attachment"; //$NON-NLS-1$
    String PROPERTY_RQM_AUTO_TEST_STEP_RESULT = "rqm_auto:stepResult"; //$NON-NLS-1$
    String PROPERTY_RQM_AUTO_STATUS_RESPONSE = "rqm_auto:statusResponse";//$NON-NLS-1$
    String PROPERTY_RQM_AUTO_MESSAGE = "rqm_auto:message";//$NON-NLS-1$
    String PROPERTY_RQM_AUTO_UPLOAD_ATTACHMENT_URL = "rqm_auto:uploadAttachmentUrl";//$NON-NLS-1$
    String PROPERTY_RQM_AUTO_STATE_URL = "rqm_auto:stateUrl";//$NON-NLS-1$
    String PROPERTY_RQM_AUTO_WEBID = "rqm_auto:webId";//$NON-NLS-1$    
    
    // rqm_process properties
    String PROPERTY_RQM_PROCESS_HAS_WORKFLOW_STATE = "rqm_process:hasWorkflowState"; //$NON-NLS-1$
    /**
     * These are rqm_process names for workflow state and priority. They also include one
     * workflow-state property each for test case, plan, suite and script.
     */
    String PROPERTY_RQM_PROCESS_HAS_PRIORITY = "rqm_process:hasPriority"; //$NON-NLS-1$
    String PROPERTY_RQM_PROCESS_TESTCASE_WORKFLOW_STATE = "rqm_process:testcaseWorkflowState"; //$NON-NLS-1$
    String PROPERTY_RQM_PROCESS_TESTPLAN_WORKFLOW_STATE = "rqm_process:testplanWorkflowState"; //$NON-NLS-1$
    String PROPERTY_RQM_PROCESS_TESTSUITE_WORKFLOW_STATE = "rqm_process:testsuiteWorkflowState"; //$NON-NLS-1$
    String PROPERTY_RQM_PROCESS_TESTSCRIPT_WORKFLOW_STATE = "rqm_process:testscriptWorkflowState"; //$NON-NLS-1$
    
    // rqm lab management
    String PROPERTY_RQM_LM_DATABASE = "rqm_lm:dataBase";//$NON-NLS-1$
    /**
     * These are rqm_lm forms of the coverage property names, keeping their exact case: rqm_lm:cPU
     * and rqm_lm:dataBase.
     */
    String PROPERTY_RQM_LM_OPERATING_SYSTEM = "rqm_lm:operatingSystem";//$NON-NLS-1$
    String PROPERTY_RQM_LM_APPLICATION_SERVER = "rqm_lm:applicationServer";//$NON-NLS-1$
    String PROPERTY_RQM_LM_BROWSER = "rqm_lm:browser";//$NON-NLS-1$
    String PROPERTY_RQM_LM_TEST_ADAPTER = "rqm_lm:testAdapter";//$NON-NLS-1$
    String PROPERTY_RQM_LM_CPU = "rqm_lm:cPU";//$NON-NLS-1$
    String PROPERTY_RQM_LM_MANAGEMENT_AGENT = "rqm_lm:managementAgent";//$NON-NLS-1$

    /**
     * These three rqm_qm constants sit after the rqm_lm group, but they use the rqm_qm prefix like
     * the main group above.
     */
    String PROPERTY_RQM_QM_TOTAL_COUNT = "rqm_qm:totalCount"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_ORDER_INDEX = "rqm_qm:orderIndex"; //$NON-NLS-1$
    String PROPERTY_RQM_QM_TESTCASE_TITLE = "rqm_qm:testCaseName"; //$NON-NLS-1$
       
    // OSLC property
    String PROPERTY_OSLC_SERVICE_PROVIDER = "oslc:serviceProvider"; //$NON-NLS-1$
    /**
     * These are OSLC core names with the oslc prefix; the group ends with three that use
     * oslc_config instead. PROPERTY_OSLC_SHORT_ID is oslc:shortId, not shortIdentifier.
     */
    String PROPERTY_OSLC_INSTANCE_SHAPE = "oslc:instanceShape"; //$NON-NLS-1$
    String PROPERTY_OSLC_SHORT_ID = "oslc:shortId"; //$NON-NLS-1$
    String PROPERTY_OSLC_SHORT_TITLE = "oslc:shortTitle"; //$NON-NLS-1$
    String PROPERTY_OSLC_MODIFIED_BY = "oslc:modifiedBy"; //$NON-NLS-1$
    String PROPERTY_OSLC_ALLOWED_VALUE = "oslc:allowedValue"; //$NON-NLS-1$
    String PROPERTY_OSLC_HIDDEN = "oslc:hidden"; //$NON-NLS-1$
    String PROPERTY_OSLC_OCCURS = "oslc:occurs"; //$NON-NLS-1$
    String PROPERTY_OSLC_VALUE_TYPE = "oslc:valueType"; //$NON-NLS-1$
    String PROPERTY_OSLC_CONFIG_COMPONENT = "oslc_config:component"; //$NON-NLS-1$
    String PROPERTY_OSLC_CONFIG_MUTABLE = "oslc_config:mutable"; //$NON-NLS-1$
    String PROPERTY_OSLC_CONFIG_ACTION = "oslc_config:action"; //$NON-NLS-1$
    
    // LDP property
    String PROPERTY_LDP_CONTAINS_RELATION = "ldp:containsRelation"; //$NON-NLS-1$
    
    // Jazz project property
    String PROPERTY_JAZZ_ACCESS_CONTROL ="acp:accessControl"; //$NON-NLS-1$
    
    // QM properties
    String PROPERTY_OSLC_QM_STATUS = "oslc_qm:status"; //$NON-NLS-1$
    /**
     * These are OSLC QM relationship properties with the oslc_qm prefix. They link test artifacts
     * to change requests, requirements, test scripts, test cases and environments.
     */
    String PROPERTY_OSLC_QM_AFFECTED_BY_CHANGE_REQUEST = "oslc_qm:affectedByChangeRequest"; //$NON-NLS-1$
    String PROPERTY_OSLC_QM_EXECUTES_TEST_SCRIPT = "oslc_qm:executesTestScript"; //$NON-NLS-1$
    String PROPERTY_OSLC_QM_PRODUCED_BY_TEST_EXECUTION_RECORD = "oslc_qm:producedByTestExecutionRecord"; //$NON-NLS-1$
    String PROPERTY_OSLC_QM_REPORTS_ON_TEST_CASE = "oslc_qm:reportsOnTestCase"; //$NON-NLS-1$
    String PROPERTY_OSLC_QM_REPORTS_ON_TEST_PLAN = "oslc_qm:reportsOnTestPlan"; //$NON-NLS-1$
    String PROPERTY_OSLC_QM_VALIDATES_REQUIREMENT_COLLECTION = "oslc_qm:validatesRequirementCollection"; //$NON-NLS-1$
    String PROPERTY_OSLC_QM_USES_TEST_CASE = "oslc_qm:usesTestCase"; //$NON-NLS-1$
    String PROPERTY_OSLC_QM_RELATED_CHANGE_REQUEST = "oslc_qm:relatedChangeRequest"; //$NON-NLS-1$
    String PROPERTY_OSLC_QM_VALIDATES_REQUIREMENT = "oslc_qm:validatesRequirement"; //$NON-NLS-1$
    String PROPERTY_OSLC_QM_TESTS_CHANGE_REQUEST = "oslc_qm:testsChangeRequest"; //$NON-NLS-1$
    String PROPERTY_OSLC_QM_USES_TEST_SCRIPT = "oslc_qm:usesTestScript"; //$NON-NLS-1$
    String PROPERTY_OSLC_QM_EXECUTION_INSTRUCTIONS = "oslc_qm:executionInstructions"; //$NON-NLS-1$
    String PROPERTY_OSLC_QM_BLOCKED_BY_CHANGE_REQUEST = "oslc_qm:blockedByChangeRequest"; //$NON-NLS-1$
    String PROPERTY_OSLC_QM_RUNS_ON_TEST_ENVIRONMENT = "oslc_qm:runsOnTestEnvironment"; //$NON-NLS-1$
    String PROPERTY_OSLC_QM_RUNS_TEST_CASE = "oslc_qm:runsTestCase"; //$NON-NLS-1$

    String PROPERTY_CALM_TESTS_DEV_PLAN = "calm:testsDevelopmentPlan"; //$NON-NLS-1$
    String PROPERTY_CALM_FILTER_SERVICE = "calm:filter"; //$NON-NLS-1$
    
    // RDF properties
    String PROPERTY_RDF_TYPE = "rdf:type"; //$NON-NLS-1$
    /**
     * These are the RDF and RDFS core names. rdf:type gives a resource its class, rdfs:label gives
     * a readable name, and rdfs:range gives the class that a property's values take.
     */
    String PROPERTY_RDFS_LABEL = "rdfs:label"; //$NON-NLS-1$
    String PROPERTY_RDFS_RANGE = "rdfs:range"; //$NON-NLS-1$
    
    // AUTO properties
    String PROPERTY_OSLC_AUTO_PARAM_DEF = "oslc_auto:parameterDefinition"; //$NON-NLS-1$
    /**
     * These are OSLC automation names with the oslc_auto prefix. PROPERTY_OSLC_AUTO_PARAM_DEF and
     * the two parameter constants use the short names PARAM, but their values spell out
     * parameterDefinition, inputParameter and outputParameter.
     */
    String PROPERTY_OSLC_AUTO_EXECUTES_AUTOMATION_PLAN = "oslc_auto:executesAutomationPlan"; //$NON-NLS-1$
    String PROPERTY_OSLC_AUTO_DESIRED_STATE = "oslc_auto:desiredState"; //$NON-NLS-1$
    String PROPERTY_OSLC_AUTO_STATE = "oslc_auto:state"; //$NON-NLS-1$
    String PROPERTY_OSLC_AUTO_VERDICT = "oslc_auto:verdict"; //$NON-NLS-1$
    String PROPERTY_OSLC_AUTO_INPUT_PARAM = "oslc_auto:inputParameter"; //$NON-NLS-1$
    String PROPERTY_OSLC_AUTO_OUTPUT_PARAM = "oslc_auto:outputParameter"; //$NON-NLS-1$
    String PROPERTY_OSLC_AUTO_REPORTSON_AUTOMATION_PLAN= "oslc_auto:reportsOnAutomationPlan"; //$NON-NLS-1$
    String PROPERTY_OSLC_AUTO_PRODUCEDBY_AUTOMATION_REQUEST= "oslc_auto:producedByAutomationRequest"; //$NON-NLS-1$
    String PROPERTY_OSLC_AUTO_CONTRIBUTION= "oslc_auto:contribution"; //$NON-NLS-1$
    
    /**
     * owl:sameAs states that two URIs name the same resource.
     */
    String PROPERTY_OWL_SAME_AS= "owl:sameAs"; //$NON-NLS-1$
    
    /**
     * RQM link type IDs
     */
    String LINK_ID_TESTPLAN_VALIDATES_REQUIREMENT_COLLECTION = "com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet";
    /**
     * These are link type identifiers written as dotted names and compared as whole strings.
     * Lookups match the full value, so two constants with different names but equal values resolve
     * to the same link type.
     */
    String LINK_ID_TESTPLAN_TESTS_DEVELOPMENT_PLAN = "com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan";
    String LINK_ID_TESTPLAN_RELATED_CHANGE_REQUEST = "com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest";
    String LINK_ID_TESTPLAN_CONTAINS_TESTSUITE = "com.ibm.rqm.execution.linktype.relatedsuite";
    String LINK_ID_TESTPLAN_RUNS_ON_TEST_ENVIRONMENT = "com.ibm.rqm.planning.environments";
    String LINK_ID_TESTPLAN_HAS_CHILD_PLAN = "com.ibm.rqm.planning.linktype.referencedplan";
    
    String LINK_ID_TESTCASE_VALIDATES_REQUIREMENT = "com.ibm.rqm.planning.linktype.testcase.validatesRequirement";
    String LINK_ID_TESTCASE_RELATED_CHANGE_REQUEST = "com.ibm.rqm.planning.linktype.testcase.relatedChangeRequest";
    String LINK_ID_TESTCASE_TESTS_CHANGE_REQUEST = "com.ibm.rqm.planning.linktype.testedByTestCase";
    
    String LINK_ID_TESTSCRIPT_VALIDATES_REQUIREMENT = "com.ibm.rqm.oslc.linktype.testscript.validatesRequirement";
    String LINK_ID_TESTSCRIPT_RELATED_CHANGE_REQUEST = "com.ibm.rqm.oslc.linktype.testscript.relatedChangeRequest";
    
    String LINK_ID_TESTSCRIPTSTEP_VALIDATES_REQUIREMENT = "com.ibm.rqm.oslc.linktype.testscriptstep.validatesRequirement";
    String LINK_ID_TESTSCRIPTSTEPRESULT_CALM_REQUIREMENT = "com.ibm.rqm.calmrequirement.linkType.testResultStep";
    
    
    String LINK_ID_TESTEXECUTIONRECORD_BLOCKED_BY_CHANGE_REQUEST = "com.ibm.rqm.execution.linktype.ewiblockingdefect";
    String LINK_ID_TESTEXECUTIONRECORD_RELATED_CHANGE_REQUEST = "com.ibm.rqm.oslc.linktype.testexecutionrecord.relatedChangeRequest";
    String LINK_ID_TESTEXECUTIONRECORD_RUNS_ON_DEPLOYMENT = "com.ibm.rqm.execution.linktype.runsondeployment";
    String LINK_ID_TESTRESULT_AFFECTED_BY_CHANGE_REQUEST = "com.ibm.rqm.execution.linktype.eresultrelatedtodefect";
    String LINK_ID_TESTRESULT_EXECUTED_ON_BUILD_RESULT = "com.ibm.rqm.execution.linktype.executedonbuild";
    String LINK_ID_TESTSUITERESULT_EXECUTED_ON_BUILD_RESULT = "com.ibm.rqm.execution.linktype.suiteexecutedonbuild";
    String LINK_ID_TESTRESULT_EXECUTED_ON_DEPLOYMENT = "com.ibm.rqm.execution.linktype.executedondeployment";
    
    String LINK_ID_TESTSUITE_RELATED_CHANGE_REQUEST = "com.ibm.rqm.execution.linktype.relatedsuite";
        

    /**
     * Namespace URIs. These are the various namespaces used in building OSLC URIs
     */
    String NAMESPACE_URI_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$
    /**
     * Most namespace strings here end in '#' or '/', so a local name can be appended directly: the
     * XML Schema namespace plus "boolean" equals VALUE_TYPE_URI_BOOLEAN. NAMESPACE_URI_XML and
     * NAMESPACE_URI_OSLC_AUTO_TEST have no trailing separator, and appending to them would run the
     * words together.
     */
    String NAMESPACE_URI_RDFS = "http://www.w3.org/2000/01/rdf-schema#"; //$NON-NLS-1$
    String NAMESPACE_URI_DC_TERMS = "http://purl.org/dc/terms/"; //$NON-NLS-1$ 
    String NAMESPACE_URI_OSLC = "http://open-services.net/ns/core#"; //$NON-NLS-1$
    String NAMESPACE_URI_JAZZ_TRS_1 = "http://galbenia.net/ns/trs#"; //$NON-NLS-1$
    /**
     * There are two TRS namespaces, an older one and the OSLC one; PREFIX_JAZZ_TRS1 and
     * PREFIX_JAZZ_TRS2 above are bound to them. The VALUE_TYPE_URI constants with suffixes _1 and
     * _2 further down are built on these two namespaces in the same order.
     */
    String NAMESPACE_URI_JAZZ_TRS_2 = "http://open-services.net/ns/core/trs#"; //$NON-NLS-1$
    String NAMESPACE_URI_VVC = "http://galbenia.net/ns/vvc#"; //$NON-NLS-1$
    String NAMESPACE_URI_OWL= "http://www.w3.org/2002/07/owl#"; //$NON-NLS-1$
    String NAMESPACE_URI_TRS_PATCH = "http://open-services.net/ns/core/trspatch#"; //$NON-NLS-1$
    String NAMESPACE_URI_LDP = "http://www.w3.org/ns/ldp#"; //$NON-NLS-1$
    String NAMESPACE_URI_SKOS = "http://www.w3.org/2004/02/skos/core#"; //$NON-NLS-1$
    
    @Deprecated
    String NAMESPACE_URI_OSLC_CM_V1 = "http://open-services.net/xmlns/cm/1.0/"; //$NON-NLS-1$
	String NAMESPACE_URI_OSLC_CM = "http://open-services.net/ns/cm#";//$NON-NLS-1$
    String NAMESPACE_URI_OSLC_QM_PREFIX = "http://open-services.net/xmlns/qm/"; //$NON-NLS-1$
    @Deprecated
    String NAMESPACE_URI_OSLC_QM_V1 = "http://open-services.net/xmlns/qm/1.0/"; //$NON-NLS-1$
    String NAMESPACE_URI_OSLC_QM = "http://open-services.net/ns/qm#"; //$NON-NLS-1$
    @Deprecated
    String NAMESPACE_URI_OSLC_RM_V1 = "http://open-services.net/xmlns/rm/1.0/"; //$NON-NLS-1$
    String NAMESPACE_URI_OSLC_RM = "http://open-services.net/ns/rm#"; //$NON-NLS-1$
    String NAMESPACE_URI_JAZZ_CALM = "http://galbenia.net/xmlns/prod/jazz/calm/1.0/"; //$NON-NLS-1$
    String NAMESPACE_URI_JAZZ_PROCESS = "http://galbenia.net/ns/process#"; //$NON-NLS-1$
    String NAMESPACE_URI_JAZZ_QM = "http://galbenia.net/ns/qm/rqm#"; //$NON-NLS-1$
    String NAMESPACE_URI_JAZZ_AUTO_RQM = "http://galbenia.net/ns/auto/rqm#"; //$NON-NLS-1$
    String NAMESPACE_URI_XML = "http://www.w3.org/XML/1998/namespace"; //$NON-NLS-1$
    String NAMESPACE_URI_DC_ELEMENTS = "http://purl.org/dc/elements/1.1/"; //$NON-NLS-1$
    String NAMESPACE_URI_FOAF = "http://xmlns.com/foaf/0.1/"; //$NON-NLS-1$
    String NAMESPACE_URI_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema#"; //$NON-NLS-1$
    String NAMESPACE_URI_ACCESS_CONTROL = "http://galbenia.net/ns/acp#"; //$NON-NLS-1$
    String NAMESPACE_URI_BP = "http://open-services.net/ns/basicProfile#"; //$NON-NLS-1$
    String NAMESPACE_URI_OSLC_AUTO= "http://open-services.net/ns/auto#"; //$NON-NLS-1$
	/**
	 * NAMESPACE_URI_OSLC_AUTO + "Test" is a constant expression, so it is still a compile-time
	 * constant. It has no trailing separator, so nothing should be appended to it as if it were a
	 * namespace.
	 */
	String NAMESPACE_URI_OSLC_AUTO_TEST = NAMESPACE_URI_OSLC_AUTO + "Test"; //$NON-NLS-1$
	String NAMESPACE_URI_OSLC_CONFIG = "http://open-services.net/ns/config#"; //$NON-NLS-1$
	String NAMESPACE_URI_JAZZ_QM_PROCESS = "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/"; //$NON-NLS-1$
	String NAMESPACE_URI_ACC = "http://open-services.net/ns/core/acc#";//$NON-NLS-1$
	String NAMESPACE_URI_JAZZ_RM = "http://galbenia.net/ns/rm#";//$NON-NLS-1$
	String NAMESPACE_URI_OSLC_CMX = "http://open-services.net/ns/cm-x#";
	String NAMESPACE_URI_JAZZ_QM_LM= "http://galbenia.net/ns/qm/rqm/labmanagement#";

	// Property Value types
    String VALUE_TYPE_URI_BOOLEAN = "http://www.w3.org/2001/XMLSchema#boolean"; //$NON-NLS-1$
    /**
     * These are XML Schema datatype URIs, each equal to the XML Schema namespace plus a type name,
     * for example decimal or dateTime. They are used as rdf:datatype values and as oslc:valueType
     * values. int and integer are different datatypes with different value ranges.
     */
    String VALUE_TYPE_URI_DATE_TIME = "http://www.w3.org/2001/XMLSchema#dateTime"; //$NON-NLS-1$
    String VALUE_TYPE_URI_DECIMAL = "http://www.w3.org/2001/XMLSchema#decimal"; //$NON-NLS-1$
    String VALUE_TYPE_URI_DOUBLE = "http://www.w3.org/2001/XMLSchema#double"; //$NON-NLS-1$
    String VALUE_TYPE_URI_FLOAT = "http://www.w3.org/2001/XMLSchema#float"; //$NON-NLS-1$
    String VALUE_TYPE_URI_INTEGER = "http://www.w3.org/2001/XMLSchema#integer"; //$NON-NLS-1$
    String VALUE_TYPE_URI_INT = "http://www.w3.org/2001/XMLSchema#int"; //$NON-NLS-1$
    String VALUE_TYPE_URI_STRING = "http://www.w3.org/2001/XMLSchema#string"; //$NON-NLS-1$
    String VALUE_TYPE_URI_XML_LITERAL = "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"; //$NON-NLS-1$
    /**
     * These are OSLC value types for properties whose value is a resource. The three forms are
     * Resource, which is by reference; LocalResource, which is inline; and AnyResource, which is
     * either. VALUE_TYPE_URI_RESPONSE_INFO holds the same string as RANGE_URI_RESPONSE_INFO
     * further down.
     */
    String VALUE_TYPE_URI_RESOURCE = "http://open-services.net/ns/core#Resource"; //$NON-NLS-1$
    String VALUE_TYPE_URI_LOCAL = "http://open-services.net/ns/core#LocalResource"; //$NON-NLS-1$
    String VALUE_TYPE_URI_ANY_RESOURCE = "http://open-services.net/ns/core#AnyResource"; //$NON-NLS-1$
    String VALUE_TYPE_URI_RESPONSE_INFO = "http://open-services.net/ns/core#ResponseInfo"; //$NON-NLS-1$
    String VALUE_TYPE_URI_SERVICE = "http://open-services.net/ns/core#Service"; //$NON-NLS-1$
    String VALUE_TYPE_URI_TRACKED_RESOURCE_SET_1 = "http://galbenia.net/ns/trs#TrackedResourceSet"; //$NON-NLS-1$
    /**
     * These are type URIs for tracked resource sets, change logs and change events. Each one comes
     * twice, once in each TRS namespace. The _1 and TRS1 forms use the older namespace and the _2
     * and TRS2 forms use the OSLC one, so code reading TRS data has to accept both spellings of
     * the same event.
     */
    String VALUE_TYPE_URI_TRACKED_RESOURCE_SET_2 = "http://open-services.net/ns/core/trs#TrackedResourceSet"; //$NON-NLS-1$
    String VALUE_TYPE_URI_CHANGE_LOG_1 = "http://galbenia.net/ns/trs#ChangeLog"; //$NON-NLS-1$
    String VALUE_TYPE_URI_CHANGE_LOG_2 = "http://open-services.net/ns/core/trs#ChangeLog"; //$NON-NLS-1$
    String VALUE_TYPE_URI_TRS1_MODIFICATION = "http://galbenia.net/ns/trs#Modification"; //$NON-NLS-1$
    String VALUE_TYPE_URI_TRS1_CREATION = "http://galbenia.net/ns/trs#Creation"; //$NON-NLS-1$
    String VALUE_TYPE_URI_TRS1_DELETION = "http://galbenia.net/ns/trs#Deletion"; //$NON-NLS-1$
    String VALUE_TYPE_URI_TRS2_MODIFICATION = "http://open-services.net/ns/core/trs#Modification"; //$NON-NLS-1$
    String VALUE_TYPE_URI_TRS2_CREATION = "http://open-services.net/ns/core/trs#Creation"; //$NON-NLS-1$
    String VALUE_TYPE_URI_TRS2_DELETION = "http://open-services.net/ns/core/trs#Deletion"; //$NON-NLS-1$
    /**
     * The LDP DirectContainer type, which goes with PROPERTY_MEMBERSHIP_RESOURCE and
     * PROPERTY_HAS_MEMBER_RELATION.
     */
    String VALUE_TYPE_URI_DIRECT_CONTAINER = "http://www.w3.org/ns/ldp#DirectContainer"; //$NON-NLS-1$
    
    // rdfs:range types
    String RANGE_URI_PERSON = "http://xmlns.com/foaf/0.1/Person"; //$NON-NLS-1$
    /**
     * These are rdfs:range values, each a namespace URI joined to a class local name; for example
     * the OSLC QM namespace plus "TestCase" equals RANGE_URI_TEST_CASE. RANGE_URI_RDFS_CLASS holds
     * the same string as rdfClass further down.
     */
    String RANGE_URI_SERVICE_PROVIDER = "http://open-services.net/ns/core#ServiceProvider"; //$NON-NLS-1$
    String RANGE_URI_RESOURCE_SHAPE = "http://open-services.net/ns/core#ResourceShape";
    String RANGE_URI_PROPERTY = "http://open-services.net/ns/core#Property";
    String RANGE_URI_CHANGE_REQUEST = "http://open-services.net/ns/cm#ChangeRequest"; //$NON-NLS-1$
    String RANGE_URI_TEST_PLAN = "http://open-services.net/ns/qm#TestPlan"; //$NON-NLS-1$
    String RANGE_URI_TEST_CASE = "http://open-services.net/ns/qm#TestCase"; //$NON-NLS-1$
    String RANGE_URI_TEST_SCRIPT= "http://open-services.net/ns/qm#TestScript";//$NON-NLS-1$
    String RANGE_URI_TEST_SCRIPT_STEP= "http://galbenia.net/ns/qm/rqm#TestScriptStep"; //$NON-NLS-1$
    String RANGE_URI_TEST_RESULT= "http://open-services.net/ns/qm#TestResult"; //$NON-NLS-1$
    String RANGE_URI_TEST_EXECUTION_RECORD = "http://open-services.net/ns/qm#TestExecutionRecord"; //$NON-NLS-1$
    String RANGE_URI_REQUIREMENT = "http://open-services.net/ns/rm#Requirement"; //$NON-NLS-1$
    String RANGE_URI_REQUIREMENT_COLLECTION = "http://open-services.net/ns/rm#RequirementCollection"; //$NON-NLS-1$
    String RANGE_URI_DEVELOPMENT_PLAN = "http://open-services.net/ns/cm-x#Plan"; //$NON-NLS-1$
    String RANGE_URI_CATEGORY = "http://galbenia.net/ns/qm/rqm#Category";//$NON-NLS-1$
    String RANGE_URI_CATEGORY_TYPE = "http://galbenia.net/ns/qm/rqm#CategoryType";//$NON-NLS-1$
    String RANGE_URI_RESPONSE_INFO = "http://open-services.net/ns/core#ResponseInfo"; //$NON-NLS-1$
    String RANGE_URI_CONCEPT = "http://www.w3.org/2004/02/skos/core#Concept";//$NON-NLS-1$
    String RANGE_URI_RDFS_CLASS = "http://www.w3.org/2000/01/rdf-schema#Class";//$NON-NLS-1$
    String RANGE_URI_TEST_SUITE = "http://galbenia.net/ns/qm/rqm#TestSuite";//$NON-NLS-1$
	String RANGE_URI_TEST_SUITE_EXECUTION_RECORD = "http://galbenia.net/ns/qm/rqm#TestSuiteExecutionRecord";//$NON-NLS-1$
    String RANGE_URI_TEST_SUITE_RESULT = "http://galbenia.net/ns/qm/rqm#TestSuiteResult";//$NON-NLS-1$
    String RANGE_URI_RQM_STATUS_RESPONSE = "http://galbenia.net/ns/qm/rqm#StatusResponse";
    String RANGE_URI_RQM_MESSAGE = "http://galbenia.net/ns/qm/rqm#Message";
    String RANGE_URI_TEST_ENVIRONMENT = "http://galbenia.net/ns/qm/rqm#TestEnvironment";
    String RANGE_URI_KEYWORD = "http://galbenia.net/ns/qm/rqm#Keyword";
    String RANGE_URI_TEST_DATA = "http://galbenia.net/ns/qm/rqm#TestData";
    String RANGE_URI_VERDICT = "http://galbenia.net/ns/qm/rqm#Verdict";
    String RANGE_URI_TEST_SCRIPT_STEP_RESULT = "http://galbenia.net/ns/qm/rqm#TestScriptStepResult";//$NON-NLS-1$
    String RANGE_URI_ESIGNATURE = "http://galbenia.net/ns/qm/rqm#E-Signature";//$NON-NLS-1$
    String RANGE_URI_TEST_PHASE= "http://galbenia.net/ns/qm/rqm#TestPhase";//$NON-NLS-1$
    String RANGE_URI_PLAN_DETAIL= "http://galbenia.net/ns/qm/rqm#PlanDetail";//$NON-NLS-1$
    String RANGE_URI_KEY_DATE= "http://galbenia.net/ns/qm/rqm#KeyDate";//$NON-NLS-1$
    String RANGE_URI_QUALITY_APPROVAL= "http://galbenia.net/ns/qm/rqm#QualityApproval";//$NON-NLS-1$
    String RANGE_URI_APPROVAL_DESCRIPTOR= "http://galbenia.net/ns/qm/rqm#ApprovalDescriptor";//$NON-NLS-1$
    String RANGE_URI_APPROVAL= "http://galbenia.net/ns/qm/rqm#Approval";//$NON-NLS-1$
    String RANGE_URI_COMMENT= "http://galbenia.net/ns/qm/rqm#Comment";//$NON-NLS-1$
    String RANGE_URI_RISK= "http://galbenia.net/ns/qm/rqm#Risk";//$NON-NLS-1$
    String RANGE_URI_RISK_FACTOR= "http://galbenia.net/ns/qm/rqm#RiskFactor";//$NON-NLS-1$
    String RANGE_URI_VARIABLE= "http://galbenia.net/ns/qm/rqm#Variable";//$NON-NLS-1$
    String RANGE_URI_OBJECTIVE_STATUS_GROUP= "http://galbenia.net/ns/qm/rqm#ObjectiveStatusGroup";//$NON-NLS-1$
    String RANGE_URI_OBJECTIVE_STATUS= "http://galbenia.net/ns/qm/rqm#ObjectiveStatus";//$NON-NLS-1$
    String RANGE_URI_OBJECTIVE= "http://galbenia.net/ns/qm/rqm#Objective";//$NON-NLS-1$
    String RANGE_URI_TEST_SUITE_ELEMENT= "http://galbenia.net/ns/qm/rqm#TestSuiteElement";//$NON-NLS-1$
    String RANGE_URI_TEST_EXECUTION_SUITE_ELEMENT= "http://galbenia.net/ns/qm/rqm#TestExecutionSuiteElement";//$NON-NLS-1$
    String RANGE_URI_TEST_EXECUTION_SUITE_SCRIPT_ELEMENT= "http://galbenia.net/ns/qm/rqm#TestExecutionSuiteScriptElement";//$NON-NLS-1$
    String RANGE_URI_RICH_TEXT_SECTION= "http://galbenia.net/ns/qm/rqm#RichTextSection";//$NON-NLS-1$
    String RANGE_URI_SNAPSHOT= "http://galbenia.net/ns/qm/rqm#Snapshot";//$NON-NLS-1$
    String RANGE_URI_RECORD_SELECTION_CRITERIA= "http://galbenia.net/ns/qm/rqm#RecordSelectionCriteria";//$NON-NLS-1$
    String RANGE_URI_TEST_CASE_RECORD_SELECTION_CRITERIA = "http://galbenia.net/ns/qm/rqm#TestCaseRecordSelectionCriteria";//$NON-NLS-1$
    String RANGE_URI_SCRIPT_TYPE = "http://galbenia.net/ns/qm/rqm#ScriptType";//$NON-NLS-1$
    String RANGE_URI_SCRIPT_STEP_TYPE= "http://galbenia.net/ns/qm/rqm#ScriptStepType";//$NON-NLS-1$
    String RANGE_URI_CHANNEL_SCRIPT= "http://galbenia.net/ns/qm/rqm#ChannelScript";//$NON-NLS-1$
    String RANGE_URI_TEST_DATA_VARIABLE = "http://galbenia.net/ns/qm/rqm#TestDataVariable"; //$NON-NLS-1$
    String RANGE_URI_LAB_RESOURCE_DESCRIPTION = "http://galbenia.net/ns/qm/rqm#LabResourceDescription";//$NON-NLS-1$
    String RANGE_URI_PLATFORM_COVERAGE= "http://galbenia.net/ns/qm/rqm#PlatformCoverage";//$NON-NLS-1$
	String RANGE_URI_RQM_AUTOMATION_ADAPTER = "http://galbenia.net/ns/auto/rqm#AutomationAdapter";//$NON-NLS-1$
	String RANGE_URI_AUTOMATION_PLAN= "http://open-services.net/ns/auto#AutomationPlan"; //$NON-NLS-1$
	String RANGE_URI_AUTOMATION_REQUEST= "http://open-services.net/ns/auto#AutomationRequest"; //$NON-NLS-1$
	String RANGE_URI_AUTOMATION_RESULT= "http://open-services.net/ns/auto#AutomationResult"; //$NON-NLS-1$
	String RANGE_URI_AUTOMATION_PARAMETER_INSTANCE = "http://open-services.net/ns/auto#ParameterInstance"; //$NON-NLS-1$
	String RANGE_URI_RQM_CONFIGURATION = "http://open-services.net/ns/config#Configuration"; //$NON-NLS-1$
	String RANGE_URI_RQM_COMPONENT = "http://open-services.net/ns/config#Component"; //$NON-NLS-1$
	String RANGE_URI_SELECTIONS = "http://open-services.net/ns/config#Selections"; //$NON-NLS-1$
	String RANGE_URI_BASELINE = "http://open-services.net/ns/config#Baseline"; //$NON-NLS-1$
    String RANGE_URI_LDP_CONTAINER = "http://www.w3.org/ns/ldp#Container"; //$NON-NLS-1$
    /**
     * These equal the process namespace ending in '/' joined to "WorkflowState" and "Priority".
     * They use that namespace, not one ending in '#'.
     */
    String RANGE_URI_RQM_PROCESS_WORKFLOW_STATE = "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState"; //$NON-NLS-1$
    String RANGE_URI_RQM_PROCESS_PRIORITY = "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority"; //$NON-NLS-1$
    /**
     * These equal the lab-management namespace joined to RESOURCE_RQM_LM_OPERATING_SYSTEM,
     * RESOURCE_RQM_LM_CPU and RESOURCE_RQM_LM_SOFTWARE_INSTALL, the type names that
     * CoverageAttribute uses.
     */
    String RANGE_URI_RQM_LM_OPERATING_SYSTEM = "http://galbenia.net/ns/qm/rqm/labmanagement#OperatingSystem";//$NON-NLS-1$
    String RANGE_URI_RQM_LM_CPU = "http://galbenia.net/ns/qm/rqm/labmanagement#CPU";//$NON-NLS-1$
    String RANGE_URI_RQM_LM_SOFTWARE_INSTALL = "http://galbenia.net/ns/qm/rqm/labmanagement#SoftwareInstall";//$NON-NLS-1$
    /**
     * These join the process namespace ending in '#' with RESOURCE_PROJECT_AREA,
     * RESOURCE_TEAM_AREA and RESOURCE_ITERATION. SHAPE_URI constants of the same names follow, and
     * they use a slash path instead of '#'.
     */
    String RANGE_URI_PROJECT_AREA= "http://galbenia.net/ns/process#ProjectArea";
    String RANGE_URI_TEAM_AREA= "http://galbenia.net/ns/process#TeamArea";
    String RANGE_URI_ITERATION= "http://galbenia.net/ns/process#Iteration";

    
    
	 // shape URIs
    String SHAPE_URI_PROJECT_AREA = "http://galbenia.net/ns/process/shapes/ProjectArea"; //$NON-NLS-1$
    /**
     * Shape URIs are separate from the class URIs just above: a shape describes a class, it is not
     * the class. The last segment after '/' is the same local name as in the range URI.
     */
    String SHAPE_URI_TEAM_AREA = "http://galbenia.net/ns/process/shapes/TeamArea"; //$NON-NLS-1$
    String SHAPE_URI_ITERATION = "http://galbenia.net/ns/process/shapes/Iteration"; //$NON-NLS-1$
    
    // Property occurs values
    String OCCURS_URI_EXACTLY_ONE = "http://open-services.net/ns/core#Exactly-one"; //$NON-NLS-1$
    /**
     * These are the four OSLC cardinalities for a shape property. Exactly-one and One-or-many
     * require a value, while Zero-or-one and Zero-or-many allow none. The hyphenated spellings are
     * part of the URIs and have to match exactly.
     */
    String OCCURS_URI_ZERO_OR_ONE = "http://open-services.net/ns/core#Zero-or-one"; //$NON-NLS-1$
    String OCCURS_URI_ZERO_OR_MANY = "http://open-services.net/ns/core#Zero-or-many"; //$NON-NLS-1$
    String OCCURS_URI_ONE_OR_MANY = "http://open-services.net/ns/core#One-or-many"; //$NON-NLS-1$

    /**
     * These are the OSLC representation values: Reference for a link by URI, Inline for a nested
     * description, and Either when both are accepted.
     */
    String REPRESENTATION_URI_REFERENCE = "http://open-services.net/ns/core#Reference"; //$NON-NLS-1$
    String REPRESENTATION_URI_INLINE = "http://open-services.net/ns/core#Inline"; //$NON-NLS-1$
    String REPRESENTATION_URI_EITHER = "http://open-services.net/ns/core#Either"; //$NON-NLS-1$
    
    
    
    //verdicts
    String VERDICT_URI_PAUSED		= "http://galbenia.net/ns/qm/rqm#" + IExecutionResultStateService.DefaultExecutionState.PAUSED.getId();
	/**
	 * Like VERDICT_URI_PAUSED above it, this joins the qm namespace string, written out again as a
	 * literal, with the id of a DefaultExecutionState entry. The getId() call means these are not
	 * compile-time constants. They are evaluated when IOslcConstants is first initialized, which
	 * also loads DefaultExecutionState, and readers get the value at run time instead of a copy
	 * compiled into their class.
	 */
	String VERDICT_URI_IN_PROGRESS	= "http://galbenia.net/ns/qm/rqm#" + IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId();
	String VERDICT_URI_NOTRUN 		= "http://galbenia.net/ns/qm/rqm#" + IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId();
	String VERDICT_URI_PASSED 		= "http://galbenia.net/ns/qm/rqm#" + IExecutionResultStateService.DefaultExecutionState.PASSED.getId();
	String VERDICT_URI_PERM_FAILED	= "http://galbenia.net/ns/qm/rqm#" + IExecutionResultStateService.DefaultExecutionState.PERM_FAILED.getId();
	String VERDICT_URI_INCOMPLETE	= "http://galbenia.net/ns/qm/rqm#" + IExecutionResultStateService.DefaultExecutionState.INCOMPLETE.getId();
	String VERDICT_URI_INCONCLUSIVE	= "http://galbenia.net/ns/qm/rqm#" + IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId();
	String VERDICT_URI_PARTIALLY_BLOCKED= "http://galbenia.net/ns/qm/rqm#" + IExecutionResultStateService.DefaultExecutionState.PARTIALLY_BLOCKED.getId();
	String VERDICT_URI_DEFERRED		= "http://galbenia.net/ns/qm/rqm#" + IExecutionResultStateService.DefaultExecutionState.DEFERRED.getId();
	String VERDICT_URI_FAILED		= "http://galbenia.net/ns/qm/rqm#" + IExecutionResultStateService.DefaultExecutionState.FAILED.getId();
	String VERDICT_URI_ERROR		= "http://galbenia.net/ns/qm/rqm#" + IExecutionResultStateService.DefaultExecutionState.ERROR.getId();
	String VERDICT_URI_BLOCKED		= "http://galbenia.net/ns/qm/rqm#" + IExecutionResultStateService.DefaultExecutionState.BLOCKED.getId();
    
   
   // OSLC Server HTTP cache-control max-age configuration
   String CONFIGURATION_PROPERTY_ACP_CACHE_MAX_AGE = "acp.cache.maxage";
   
   // OSLC dialog debug flag configuration
   String CONFIGURATION_PROPERTY_OSLC_DIALOG_DEBUG= "oslc.dialog.debug";
    
   
   // editor section keys, titles and descriptions
   String RQM_KEY_TP_BUSS_OBJ_ID = "com.ibm.rqm.planning.editor.section.planBusinessObjectives"; //$NON-NLS-1$
   /**
    * Editor sections come in triples: an ID key of dotted form, a TITLE, and a DESC. The ID is the
    * lookup key, and the title and description are English display text marked non-NLS, so they
    * are not taken from a message bundle.
    */
   String RQM_KEY_TP_BUSS_OBJ_TITLE = "Business Objectives"; //$NON-NLS-1$
   String RQM_KEY_TP_BUSS_OBJ_DESC = "Define the overall business goals and strategy for your test phase(s)."; //$NON-NLS-1$
       
   String RQM_KEY_TP_TEST_OBJ_ID = "com.ibm.rqm.planning.editor.section.planTestObjectives"; //$NON-NLS-1$
   String RQM_KEY_TP_TEST_OBJ_TITLE = "Test Objectives"; //$NON-NLS-1$
   String RQM_KEY_TP_TEST_OBJ_DESC = "Define the overall execution goals and strategy for your test phase(s)."; //$NON-NLS-1$
       
   String RQM_KEY_TP_TEST_EQUIPMENT_ID = "com.ibm.rqm.planning.editor.section.planTestEquipment"; //$NON-NLS-1$
   String RQM_KEY_TP_TEST_EQUIPMENT_TITLE = "Instruments and Test Equipment"; //$NON-NLS-1$
   /**
    * The + fragments are constant expressions that javac joins at compile time into a single
    * string. The joining spaces sit inside the fragments themselves, so a fragment added without
    * its space runs two words together.
    */
   String RQM_KEY_TP_TEST_EQUIPMENT_DESC = "Specifies the instruments and test equipment which will be used " //$NON-NLS-1$
   		                             +" to execute this test plan. This section should also include the calibration" //$NON-NLS-1$
   		                                 +" policy and traceability for those instruments and test equipment, such as" //$NON-NLS-1$
                                         +" how, when, and how often the calibration is being done, and who is doing" //$NON-NLS-1$
                                         +" it. This section can also discuss what is the confidence level for each" //$NON-NLS-1$
                                        +" instrument and test equipment."; //$NON-NLS-1$

   String RQM_KEY_TP_SAMPLING_STRATEGY_ID = "com.ibm.rqm.planning.editor.section.planSamplingStrategy"; //$NON-NLS-1$
   String RQM_KEY_TP_SAMPLING_STRATEGY_TITLE = "Sampling Strategy"; //$NON-NLS-1$
   String RQM_KEY_TP_SAMPLING_STRATEGY_DESC = "Specifies what is the sampling strategy to be used for the" //$NON-NLS-1$
	                                 +" end-of-line testing of the system.  This section should define the size of" //$NON-NLS-1$
	                                 +" the sample; and what method is being used; such as simple random sampling" //$NON-NLS-1$
	                                 +" or systematic sampling."; //$NON-NLS-1$
		          
   String RQM_KEY_TP_TEST_ENV_DETAIL_ID = "com.ibm.rqm.planning.editor.section.planTestEnvDetails"; //$NON-NLS-1$
   String RQM_KEY_TP_TEST_ENV_DETAIL_TITLE = "Software Test Environment Details"; //$NON-NLS-1$
   String RQM_KEY_TP_TEST_ENV_DETAIL_DESC = "Use this section to document details of the Software Test" //$NON-NLS-1$
                                  +" Environment beyond what is documented in the Test Environment section of the" //$NON-NLS-1$
                                  +" test plan. Additional documentation should include any additional materials" //$NON-NLS-1$
                                  +" required for the test; any security; licensing or proprietary rights issues" //$NON-NLS-1$
                                  +" associated with the test environment. This section should also document the" //$NON-NLS-1$
                                  +" installation plan for the test environment as well as the orientation plan" //$NON-NLS-1$
                                  +" to describe an training or orientation needed prior to testing."; //$NON-NLS-1$
   
   String RQM_KEY_TP_TEST_BED_ID = "com.ibm.rqm.planning.editor.section.planTestBed"; //$NON-NLS-1$
   String RQM_KEY_TP_TEST_BED_TITLE = "Test Bed"; //$NON-NLS-1$
   String RQM_KEY_TP_TEST_BED_DESC = "Specifies the steps required to prepare the test bed to execute this" //$NON-NLS-1$
		           +" test plan. This can include the way the target hardware should be configured;" //$NON-NLS-1$
		           +" and how to connect the test tools to the target environment. This section should" //$NON-NLS-1$
		           +" also explain differences between the test bed and the actual system if any;" //$NON-NLS-1$
		           +" and the risks mitigations to ensure proper verification of the software capabilities."; //$NON-NLS-1$

   String RQM_KEY_TP_TEST_CONDITION_ID = "com.ibm.rqm.planning.editor.section.planTestCondition"; //$NON-NLS-1$
   String RQM_KEY_TP_TEST_CONDITION_TITLE = "Test Conditions"; //$NON-NLS-1$
   String RQM_KEY_TP_TEST_CONDITION_DESC = "Specifies the test conditions to be applied; such as the temperature," //$NON-NLS-1$
		                            +" pressure, humidity, acceleration, vibration, acoustic noise, shock, acidic" //$NON-NLS-1$
		                            +" atmosphere, icing; solar radiation and so forth."; //$NON-NLS-1$
       
   String RQM_KEY_TP_TEST_DATA_ID = "com.ibm.rqm.planning.editor.section.planTestData"; //$NON-NLS-1$
   String RQM_KEY_TP_TEST_DATA_TITLE = "Test Data"; //$NON-NLS-1$
   String RQM_KEY_TP_TEST_DATA_DESC = "Specifies the data sets to be used to execute this test plan. This section" //$NON-NLS-1$
		           +" should explain how to build the data sets or where they are stored, and if any" //$NON-NLS-1$
    	           +" transformation needs to occur to be able to use those. Also, this section should" //$NON-NLS-1$
		           +" say whether or not it is needed to create a copy of the data set; because running" //$NON-NLS-1$
		           +" the test would modify it."; //$NON-NLS-1$
       
   String RQM_KEY_TP_TEST_IDENTIFICATION_ID = "com.ibm.rqm.planning.editor.section.planTestIdentification"; //$NON-NLS-1$
   String RQM_KEY_TP_TEST_IDENTIFICATION_TITLE = "Test Identification"; //$NON-NLS-1$
   String RQM_KEY_TP_TEST_IDENTIFICATION_DESC = "Use this section to document the following test details: " //$NON-NLS-1$
		                            +" the levels of testing to be performed, the classes of testing to be" //$NON-NLS-1$
		                            +" performed, general test conditions and any data recording, reduction" //$NON-NLS-1$
		                            +" and analysis procedures which will be used. This section should also" //$NON-NLS-1$
		                            +" document the project unique identifier for this test."; //$NON-NLS-1$

   String RQM_KEY_TP_TEST_SCOPE_ID = "com.ibm.rqm.planning.editor.section.planTestScope"; //$NON-NLS-1$
   String RQM_KEY_TP_TEST_SCOPE_TITLE = "Test Plan Scope"; //$NON-NLS-1$
   String RQM_KEY_TP_TEST_SCOPE_DESC = "Use the full-text editor to provide the full identification of the software" //$NON-NLS-1$
		           +" and system to which this test plan applies. The Test Plan Scope should also include an overview" //$NON-NLS-1$
		           +" of the purpose of the software and systems associated with this test plan and describe any" //$NON-NLS-1$
		           +" security or privacy implications associated with their use."; //$NON-NLS-1$
       
   String RQM_KEY_TP_TEST_STRATEGY_ID = "com.ibm.rqm.planning.editor.section.planTestStrategy"; //$NON-NLS-1$
   String RQM_KEY_TP_TEST_STRATEGY_TITLE = "Test Strategy"; //$NON-NLS-1$
   String RQM_KEY_TP_TEST_STRATEGY_DESC = "Specifies what is covered by this test plan in terms of the test levels," //$NON-NLS-1$
		            +" such as unit testing, integration testing or system testing, and the quality characteristics," //$NON-NLS-1$
		            +" such as functionality, reliability, usability, the parts or components of the system under test," //$NON-NLS-1$
		            +" and the test design techniques, such as black_box or white-box testing, or state transition testing."; //$NON-NLS-1$

   //DASHBOARD KEYS
   String RQM_KEY_PROC_QUALITY_GOAL_TITLE = "Quality Objectives"; //$NON-NLS-1$
   /**
    * The dashboard entries come as TITLE and DESC pairs only, with no matching ID key, unlike the
    * editor-section triples around them.
    */
   String RQM_KEY_PROC_QUALITY_GOAL_DESC = "Defines the overall metrics for what constitutes a quality product.";; //$NON-NLS-1$
   String RQM_KEY_PROC_ENTRY_CRITERIA_TITLE = "Entry Criteria"; //$NON-NLS-1$
   String RQM_KEY_PROC_ENTRY_CRITERIA_DESC = "Defines the prerequisite items that must be achieved before testing can begin.";; //$NON-NLS-1$
   String RQM_KEY_PROC_EXIT_CRITERIA_TITLE = "Exit Criteria"; //$NON-NLS-1$
   String RQM_KEY_PROC_EXIT_CRITERIA_DESC = "Defines the conditions that need to be met before the testing can be concluded.";; //$NON-NLS-1$

   //TEST CASE KEYS
   String RQM_KEY_TC_DESIGN_ID = "com.ibm.rqm.planning.editor.section.testCaseDesign"; //$NON-NLS-1$
   /**
    * Test case sections follow the same ID, TITLE, DESC pattern as the test plan ones. The IDs are
    * dotted names, each ending in a distinct section name.
    */
   String RQM_KEY_TC_DESIGN_TITLE = "Test Case Design"; //$NON-NLS-1$
   String RQM_KEY_TC_DESIGN_DESC = "Define the overall design for the current test case.  This can include any" //$NON-NLS-1$
		           +" background setup information or topologies."; //$NON-NLS-1$
   
   String RQM_KEY_TC_PRE_COND_ID = "com.ibm.rqm.planning.editor.section.testCasePreCondition"; //$NON-NLS-1$
   String RQM_KEY_TC_PRE_COND_TITLE = "Pre-Condition"; //$NON-NLS-1$
   String RQM_KEY_TC_PRE_COND_DESC = "Defines the items that must occur before you can begin executing this test" //$NON-NLS-1$
		           +" case.  For example, another test case might have to complete before you can begin this particular test case.";  //$NON-NLS-1$
   
   String RQM_KEY_TC_POST_COND_ID = "com.ibm.rqm.planning.editor.section.testCasePostCondition"; //$NON-NLS-1$
   String RQM_KEY_TC_POST_COND_TITLE = "Post-Condition"; //$NON-NLS-1$
   String RQM_KEY_TC_POST_COND_DESC = "Defines what needs to occur after the test case has been completed.  You" //$NON-NLS-1$
		           +" can highlight any cleanup items here or uninstall instructions."; //$NON-NLS-1$
   
   String RQM_KEY_TC_EXP_RESULTS_ID = "com.ibm.rqm.planning.editor.section.testCaseExpectedResults"; //$NON-NLS-1$
   String RQM_KEY_TC_EXP_RESULTS_TITLE = "Expected Results"; //$NON-NLS-1$
   String RQM_KEY_TC_EXP_RESULTS_DESC = "Document what results must be achieved before you can consider the test case" //$NON-NLS-1$
		           +" successful. You can attach a file or image that shows the state of the user interface or the resulting" //$NON-NLS-1$
		           +" code."; //$NON-NLS-1$
   
   String RQM_KEY_TC_NOTES_ID = "com.ibm.rqm.planning.editor.section.testCaseNotes"; //$NON-NLS-1$
   String RQM_KEY_TC_NOTES_TITLE = "Notes"; //$NON-NLS-1$
   String RQM_KEY_TC_NOTES_DESC = "Record any related details that you want to reference from your test case.";
   
   
   String RQM_KEY_TC_SCOPE_ID = "com.ibm.rqm.planning.editor.section.caseTestScope"; //$NON-NLS-1$
   String RQM_KEY_TC_SCOPE_TITLE = "Test Case Scope"; //$NON-NLS-1$
   /**
    * In this group the joining spaces sit at the end of some fragments and at the start of others,
    * so each fragment has to be checked on its own when it is edited.
    */
   String RQM_KEY_TC_SCOPE_DESC = "Use this section to provide the full identification of the software and system to which this test case " //$NON-NLS-1$
   		                     +" applies. The Test Case  Scope should also include an overview of the purpose of the software and systems associated with this test case " //$NON-NLS-1$
                                 +" and describe any security or privacy implications associated with their use."; //$NON-NLS-1$
   
   String RQM_KEY_TC_DESCRIPTION_ID = "com.ibm.rqm.planning.editor.section.caseTestDescription"; //$NON-NLS-1$
   String RQM_KEY_TC_DESCRIPTION_TITLE = "Test Description"; //$NON-NLS-1$
   String RQM_KEY_TC_DESCRIPTION_DESC = "Use this section to document the description of the test case. This should include a " +
   		        "project-unique identifier of the test case. It should also include pre-requisites for running the test, a description of the test data and an " +
   				         "explanation of the criteria which will be used to evaluate the results. Any assumptions or constraints associated with the test case should be noted in this section." ;
   
   String RQM_KEY_TC_PREP_ID = "com.ibm.rqm.planning.editor.section.caseTestPreparation"; //$NON-NLS-1$
   String RQM_KEY_TC_PREP_TITLE = "Test Preparation"; //$NON-NLS-1$
   String RQM_KEY_TC_PREP_DESC = "Use this section to document details of the preparing for the test. This should include the procedures necessary to " +
   		                "prepare or configure any hardware or software used in the test, including the software under test. This section should also document any other preparations, procedures or" +
   				           " personnel actions required to perform the test.";
   
   // TEST SUITE KEYS
   String RQM_KEY_TS_DESIGN_ID = "com.ibm.rqm.execution.editor.section.design"; //$NON-NLS-1$
   /**
    * Test suite sections reuse the pre-condition, post-condition and expected-results titles of
    * the test case group. Only the dotted ID and the description text tell the two groups apart.
    */
   String RQM_KEY_TS_DESIGN_TITLE = "Test Suite Design"; //$NON-NLS-1$
   String RQM_KEY_TS_DESIGN_DESC = "Defines the test suite design.";; //$NON-NLS-1$;
   
   String RQM_KEY_TS_PRE_COND_ID = "com.ibm.rqm.planning.editor.section.testSuitePreCondition"; //$NON-NLS-1$
   String RQM_KEY_TS_PRE_COND_TITLE = "Pre-Condition"; //$NON-NLS-1$
   String RQM_KEY_TS_PRE_COND_DESC = "Defines the items that must occur before you can begin executing this test" //$NON-NLS-1$
		           +" suite. For example, another test suite might have to complete before you can begin this particular test suite.";  //$NON-NLS-1$
   
   String RQM_KEY_TS_POST_COND_ID = "com.ibm.rqm.planning.editor.section.testSuitePostCondition"; //$NON-NLS-1$
   String RQM_KEY_TS_POST_COND_TITLE = "Post-Condition"; //$NON-NLS-1$
   String RQM_KEY_TS_POST_COND_DESC = "Defines what needs to occur after the test suite has been completed. You" //$NON-NLS-1$
		           +" can highlight any cleanup items here or uninstall instructions."; //$NON-NLS-1$
   
   String RQM_KEY_TS_EXP_RESULTS_ID = "com.ibm.rqm.planning.editor.section.testSuiteExpectedResults"; //$NON-NLS-1$
   String RQM_KEY_TS_EXP_RESULTS_TITLE = "Expected Results"; //$NON-NLS-1$
   String RQM_KEY_TS_EXP_RESULTS_DESC = "Document what results must be achieved before you can consider the test suite" //$NON-NLS-1$
		           +" successful. You can attach a file or image that shows the state of the user interface or the resulting" //$NON-NLS-1$
		           +" code."; //$NON-NLS-1$
   
   /**
    * This is the keyword section's ID, title and description, following the same triple pattern as
    * the sections above.
    */
   String RQM_KEY_KEYWORD_DESIGN_ID = "com.ibm.rqm.keyword.editor.section.keywordDesign"; //$NON-NLS-1$
   String RQM_KEY_KEYWORD_DESIGN_TITLE = "Detailed Description"; //$NON-NLS-1$
   String RQM_KEY_KEYWORD_DESIGN_DESC = "Defines a detailed description of this keyword.";

   /**
  	* The link relation parameter to the OSLC RDF/XML capability
  	*/  
   String PROFILE_URI_POX = "http://galbenia.net/ns/profile#POX"; //$NON-NLS-1$
   /**
    * Joins <, the POX profile URI and >; rel="profile" into one Link header value.
    * LINK_HEADER_URI_PATTERN, \<([^\>]+)\>, takes the text between the angle brackets back out as
    * group 1. LINK_HEADER_PARAMETER_PATTERN takes everything before '=' as group 1 and the quoted
    * text as group 2: for the input rel="profile" that gives rel and profile. Any leading space
    * stays in group 1.
    */
   String LINK_RELATION_PROFILE_POX = "<" + PROFILE_URI_POX + ">; rel=\"profile\""; //$NON-NLS-1$
   
    /**
     * The URI template for a service provider document
     */
    String URI_TEMPLATE_SERVICE_PROVIDER = "{0}/contexts/{1}/services.xml"; //$NON-NLS-1$

    /**
     * The delegated UI URI template for management create and select
     */
    String URI_TEMPLATE_DIALOG = "{0}/contexts/{1}/dialog/{2}/{3}.{4}"; //$NON-NLS-1$

    /**
     * The URI template for resource shape
     */
    String URI_TEMPLATE_RESOURCE_SHAPE = "{0}/contexts/{1}/shape/resource/{2}.{3}"; //$NON-NLS-1$
    
    /**
     * The URI template for creation shape of a resource
     */
    String URI_TEMPLATE_CREATION_SHAPE = "{0}/contexts/{1}/shape/creation/{2}.{3}"; //$NON-NLS-1$
    
    /**
     * The URI template for query capability's shape
     */
    String URI_TEMPLATE_QUERY_SHAPE = "{0}/contexts/{1}/shape/query/{2}.{3}"; //$NON-NLS-1$
    
    /**
     * The URI template for query capability's query subject resource's shape
     */
    String URI_TEMPLATE_QUERY_RESOURCE_SHAPE = "{0}/contexts/{1}/shape/query/resource/{2}.{3}"; //$NON-NLS-1$
    
    /**
     * The URI template for creating a resource
     */
    String URI_TEMPLATE_RESOURCE_CREATION = "{0}/contexts/{1}/resources/{2}.{3}"; //$NON-NLS-1$
    
    /**
     * The URI template for a resource
     */
    String URI_TEMPLATE_RESOURCE = "{0}/contexts/{1}/resources/{2}.{3}/{4}"; //$NON-NLS-1$

    /**
     * The URI template for a resoure's version
     */
    String URI_TEMPLATE_VERSION_RESOURCE = "{0}/contexts/{1}/resources/{2}.{3}/{4}/{5}"; //$NON-NLS-1$

    /**
     * The URI template for a property
     */
    String URI_TEMPLATE_PROPERTY = "{0}/contexts/{1}/resources/{2}.{3}/{4}/links/{5}"; //$NON-NLS-1$
    
    /**
     * The URI templates use {n} placeholders filled in by positional binding, as NLS.bind does for
     * RESOURCE_PATTERN further down. Binding B, C, T, x, 7 into URI_TEMPLATE_RESOURCE gives
     * B/contexts/C/resources/T.x/7. These templates add the '/' after {0} themselves, so a base
     * that already ends in '/' produces a double slash.
     */
    String URI_TEMPLATE_TRS_BASE = "{0}/base/{1}"; //$NON-NLS-1$
    /**
     * TRS base and change-log pages both hang off {0}, the base address, with {1} as the page.
     * SCORED_RESULT_URI_PATTERN further down captures the two segments after itemOid/ as groups 1
     * and 2, and any remaining tail as group 4. Matching itemOid/A/B/C/D gives A, B and C/D.
     */
    String URI_TEMPLATE_TRS_CHANGELOG = "{0}/changeLog/{1}"; //$NON-NLS-1$
    
    /**
     * The URI template for access control ACL document
     */
    String URI_TEMPLATE_ACCESS_CONTROL = "{0}/accessControl/{1}"; //$NON-NLS-1$

    /**
     * The URI template for the root services document
     */
    String URI_TEMPLATE_ROOT_SERVICES_DOCUMENT = "{0}/rootservices"; //$NON-NLS-1$
    /**
     * {0} is the help base and {1} the topic name, and ".html" is appended after {1}. The fixed
     * middle path is copied into every URI built from this template.
     */
    String URI_TEMPLATE_INFORMATION_CENTER_ERROR_MESSAGE_TOPIC = "{0}/topic/com.ibm.messages.CLMic/{1}.html"; //$NON-NLS-1$
    
    /**
     * The URI template for OSLC resource query
     */
    String RESOURCE_TEMPLATE_QUERY = "{0}Query"; //$NON-NLS-1$

    /**
     * The Pattern for query parameter keys
     */
    Pattern URI_QUERY_PARAM_KEY_PATTERN = Pattern.compile("[a-zA-Z\\_][a-zA-Z0-9\\.\\:\\_\\-]+");

    /**
     * The Pattern for TRS scored result URI
     */
    Pattern SCORED_RESULT_URI_PATTERN = Pattern.compile("itemOid\\/([^\\/]+)\\/([^\\/]+)(\\/(.+))?");
    
    /**
     * Pattern for parsing Link header URIs
     */
    Pattern LINK_HEADER_URI_PATTERN = Pattern.compile("\\<([^\\>]+)\\>");
    
    /**
     * Pattern for parsing Link header parameters
     */
    Pattern LINK_HEADER_PARAMETER_PATTERN = Pattern.compile("([^\\=]+)\\=\\\"([^\\\"]+)\\\"");

    
	// namespace prefixes for extended properties
	String CUSTOM_ATTRIBUTE_NAMESPACE_PREFIX_TEMPLATE = "project_{0}_{1}"; //$NON-NLS-1$
	/**
	 * Unlike the templates above, these add no '/' after {0}, so {0} must already end in '/'.
	 * Binding B/ and T gives B/process/team-areas/T, while binding B without the slash gives
	 * Bprocess/team-areas/T.
	 */
	String URI_TEMPLATE_TEAM_AREA = "{0}process/team-areas/{1}"; //$NON-NLS-1$
	String URI_TEMPLATE_ITERATION = "{0}process/iterations/{1}"; //$NON-NLS-1$
    

	// new/modified/removed status
	String RECONICLE_NEW_STATUS = "new"; //$NON-NLS-1$
	/**
	 * These are status words, compared as exact lower-case strings. The constant names read
	 * RECONICLE, but only the values matter at run time.
	 */
	String RECONICLE_UPDATED_STATUS = "modified"; //$NON-NLS-1$
	String RECONICLE_REMOVED_STATUS = "removed"; //$NON-NLS-1$
	String RECONICLE_DELETED_STATUS = "deleted"; //$NON-NLS-1$
	String RECONICLE_OTHERS_STATUS = "others"; //$NON-NLS-1$
    String RECONICLE_UNPLANNED_STATUS = "unplanned"; //$NON-NLS-1$

	//backlink
	String ADD_BACKLINK_SCUCCESS_STATUS = "backlinksuccess"; //$NON-NLS-1$
	/**
	 * These status words follow the reconcile statuses; the constant names read SCUCCESS and FAIL.
	 */
	String ADD_BACKLINK_FAIL_STATUS = "backlinkfailed"; //$NON-NLS-1$
	
	/**
	 * The array lists status constants by reference, not by literal, so a change to one of those
	 * literals carries over. As with any array field here, final fixes only the reference: the
	 * shared elements have to be treated as read-only.
	 */
	String[] RECONCILE_RESULT_STATUS = {
		RECONICLE_UPDATED_STATUS,
		RECONICLE_REMOVED_STATUS,
		RECONICLE_OTHERS_STATUS,
		ADD_BACKLINK_SCUCCESS_STATUS,
		RECONICLE_UNPLANNED_STATUS,
		RECONICLE_DELETED_STATUS,
        RECONICLE_UNPLANNED_STATUS
	};

    /**
     * These are dotted type identifiers compared as whole strings. The final modifier repeats what
     * every field of an interface already is.
     */
    final String TESTPLAN = "com.ibm.rqm.planning.TestPlan" ; //$NON-NLS-1$
    final String TESTCASE = "com.ibm.rqm.planning.TestCase" ; //$NON-NLS-1$
    final String TESTSUITE = "com.ibm.rqm.planning.TestSuite" ; //$NON-NLS-1$
    final String COMPONENT = "com.ibm.team.vvc.Component"; //$NON-NLS-1$
    
    /**
     * These int constants are compiled directly into the classes that use them, so a new value
     * only takes effect once those classes are rebuilt.
     */
    int CUSTOM_ATTRIBUTE_SMALL_STRING_LENGTH = 250;
    int CUSTOM_ATTRIBUTE_MEDIUM_STRING_LENGTH = 1000;

    /**
     * These are variable kinds, and their values are exact case-sensitive strings.
     */
    String VARIABLE_TYPE_ARTIFACT_VARIABLE = "ArtifactVariable";
    String VARIABLE_TYPE_PROJECT_VARIABLE = "ProjectVariable";
    
    /**
     * Another name for ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE. It is not a compile-time constant,
     * so reading it initializes IOslcConstants, which compiles every Pattern and builds every
     * VERDICT_URI. If any of those initializers fails, the interface cannot be initialized and
     * every later access to such a field fails as well.
     */
    final IItemType TEST_ENVIRONMENT_ITEM_TYPE = ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE;

    
    // vocabulary document names
    String VOCABULARY_QM_RDF = "qm.rdf"; //$NON-NLS-1$
    /**
     * These are file names of the vocabulary documents, without any path. Each one pairs with one
     * of the title, description and label groups below.
     */
    String VOCABULARY_RQM_RDF = "rqm.rdf"; //$NON-NLS-1$
    String VOCABULARY_RQM_PROCESS_RDF = "rqm_process.rdf"; //$NON-NLS-1$
    String VOCABULARY_RQM_LABMANAGEMENT_RDF = "rqm_lm.rdf"; //$NON-NLS-1$
    
    // QM vocabulary
    String QM_TITLE = "The OSLC Quality Management(QM) Vocabulary"; //$NON-NLS-1$
    /**
     * The texts for the QM vocabulary document: title, description, label and see-also references.
     * The other vocabulary groups below repeat this same arrangement.
     */
    String QM_DESC = "All vocabulary URIs defined in the OSLC Quality Management (QM) namespace."; //$NON-NLS-1$
    String QM_LABEL = "OSLC Quality Management (QM)"; //$NON-NLS-1$
    String QM_SEE_ALSO_QMHOME = "http://open-services.net/bin/view/Main/QmHome"; //$NON-NLS-1$
    String QM_SEE_ALSO_QMSPEC = "http://open-services.net/bin/view/Main/QmSpecificationV2"; //$NON-NLS-1$
    String QM_SEE_ALSO_QMRDF = "http://open-services.net/ns/qm/qm.rdf"; //$NON-NLS-1$
    // RQM vocabulary
    String RQM_TITLE = "The Rational Quality Manager (RQM) Vocabulary"; //$NON-NLS-1$
    /**
     * The same title, description, label and see-also arrangement for the vocabulary named by
     * VOCABULARY_RQM_RDF.
     */
    String RQM_DESC = "All vocabulary URIs defined in the Rational Quality Manager (RQM) namespace."; //$NON-NLS-1$
    String RQM_LABEL = "Rational Quality Manager"; //$NON-NLS-1$
    String RQM_SEE_ALSO_RQMHOME = "http://galbenia.net/projects/rational-quality-manager/"; //$NON-NLS-1$
    String RQM_SEE_ALSO_JAZZHOME = "http://galbenia.net/"; //$NON-NLS-1$
    String RQM_SEE_ALSO_RQMRDF = "http://galbenia.net/ns/rqm_qm/rqm.rdf"; //$NON-NLS-1$
    
    /**
     * The same arrangement for the process vocabulary named by VOCABULARY_RQM_PROCESS_RDF.
     */
    String RQM_PROCESS_TITLE = "The Rational Quality Manager Process Vocabulary"; //$NON-NLS-1$
    String RQM_PROCESS_DESC = "All vocabulary URIs defined in the Rational Quality Manager Process namespace."; //$NON-NLS-1$
    String RQM_PROCESS_LABEL = "Rational Quality Manager Process"; //$NON-NLS-1$
    String RQM_PROCESS_SEE_ALSO_RQMRDF = "http://galbenia.net/ns/rqm_qm/rqm_process.rdf"; //$NON-NLS-1$
    
    /**
     * The same arrangement for the lab-management vocabulary named by
     * VOCABULARY_RQM_LABMANAGEMENT_RDF.
     */
    String RQM_LM_TITLE = "Rational Quality Manager Lab Management Vocabulary"; //$NON-NLS-1$
    String RQM_LM_DESC = "All vocabulary URIs defined in the Rational Quality Manager (RQM) Lab Management namespace."; //$NON-NLS-1$
    String RQM_LM_LABEL = "Rational Quality Manager Lab Management"; //$NON-NLS-1$
    String RQM_LM_SEE_ALSO_RQMRDF = "http://galbenia.net/ns/rqm_qm/rqm_lm.rdf"; //$NON-NLS-1$
    
    // URIs used for jena model
    String oslcProp = "http://open-services.net/ns/core#property"; //$NON-NLS-1$
    /**
     * These are full URIs for building a Jena model, kept apart from the prefixed forms above.
     * Some values repeat others: oslcPropDomains equals rdfsDomain, oslcPropSeeAlsos equals
     * rdfsSeeAlso, and rdfClass equals RANGE_URI_RDFS_CLASS. oslcPropDesc is
     * NAMESPACE_URI_DC_TERMS + "description", a constant expression.
     */
    String oslcPropName = "http://open-services.net/ns/core#name"; //$NON-NLS-1$
    String oslcPropDesc = NAMESPACE_URI_DC_TERMS + "description"; //$NON-NLS-1$
    String oslcPropRanges = "http://open-services.net/ns/core#range"; //$NON-NLS-1$
    String oslcPropDomains = "http://www.w3.org/2000/01/rdf-schema#domain"; //$NON-NLS-1$
    String oslcPropSeeAlsos = "http://www.w3.org/2000/01/rdf-schema#seeAlso"; //$NON-NLS-1$
    String oslcPropDefinition = "http://open-services.net/ns/core#propertyDefinition"; //$NON-NLS-1$
    String oslcPropValueType = "http://open-services.net/ns/core#valueType"; //$NON-NLS-1$
    String rdfClass = "http://www.w3.org/2000/01/rdf-schema#Class"; //$NON-NLS-1$
    String rdfsLabel = "http://www.w3.org/2000/01/rdf-schema#label"; //$NON-NLS-1$
    String rdfsIsDefinedBy = "http://www.w3.org/2000/01/rdf-schema#isDefinedBy"; //$NON-NLS-1$
    String rdfsComment = "http://www.w3.org/2000/01/rdf-schema#comment"; //$NON-NLS-1$
    String rdfsSeeAlso = "http://www.w3.org/2000/01/rdf-schema#seeAlso"; //$NON-NLS-1$
    String rdfsDomain = "http://www.w3.org/2000/01/rdf-schema#domain"; //$NON-NLS-1$
    String rdfsRange = "http://www.w3.org/2000/01/rdf-schema#range"; //$NON-NLS-1$
    String rdfType = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type"; //$NON-NLS-1$
    String rdfProperty = "http://www.w3.org/1999/02/22-rdf-syntax-ns#Property"; //$NON-NLS-1$

    // regex pattern
    Pattern RESOURCE_PATTERN = Pattern.compile(NLS.bind(URI_TEMPLATE_RESOURCE, new String[]{"", "[^/]+", "([^/]+)\\", "([^/\\.]+)", "?([^/]*)"}));
    /**
     * RESOURCE_PATTERN, declared just above, is URI_TEMPLATE_RESOURCE bound with a regex piece in
     * each slot, giving /contexts/[^/]+/resources/([^/]+)\.([^/\.]+)/?([^/]*). For
     * /contexts/p/resources/a.b.TestCase/7 the greedy group 1 backs off to the last dot, giving
     * a.b, TestCase and 7. This pattern instead captures the segment after contexts/, so
     * x/contexts/p/shape gives p.
     */
    Pattern PROJECT_AREA_PATTERN = Pattern.compile("contexts/([^/]+)/");

    /**
     * Captures a message id made of the fixed prefix, one to four digits, and I, W or E. Because
     * the leading .* is greedy, the last such id in the text is the one captured. Five digits
     * followed by the letter do not fit, so that id is not captured.
     */
    Pattern CALM_MESSAGE_CATALOG_ID_PATTERN = Pattern.compile(".*(AQXCM\\d{1,4}(I|W|E)).*");
    
    // out-of-the-box artifact state IDs
 	String OOTB_STATE_NEW_ID = "com.ibm.rqm.planning.common.new";
    /**
     * These are state ids compared as whole dotted strings.
     */
    String OOTB_STATE_UNDERREVIEW_ID = "com.ibm.rqm.planning.common.underreview";
    String OOTB_STATE_APPROVED_ID = "com.ibm.rqm.planning.common.approved";
    String OOTB_STATE_RETIRED_ID = "com.ibm.rqm.planning.common.retired";
    
    /**
     * These are element and attribute names for reading catalog data. Like the other constants,
     * they are matched exactly, including case.
     */
    String CATALOG_CONFIGUREATION_PART_TYPE = "ConfigurationPartType";
    String CATALOG_ASSETS = "Assets" ;
    String CATALOG_ATTRIBUTES = "Attributes";
    String CATALOG_ATTRIBUTE = "Attribute";
    String CATALOG_ATTRIBUTE_ASSET_INSTANCE = "AssetInstance";
    String CATALOG_ATTRIBUTE_ASSET_TYPE = "AssetType";
    String CATALOG_ATTRIBUTE_NAME = "name";
    String CATALOG_ATTRIBUTE_TYPE = "type";
    String CATALOG_ATTRIBUTE_TYPE_ID = "typeId";
    String CATALOG_ATTRIBUTE_LABEL = "label";
    String CATALOG_ATTRIBUTE_VALUE = "value";
    String CATALOG_SOFTWARE_INSTALL = "SoftwareInstall";
    
    /**
     * These are the keys that CoverageAttribute.getByName matches. Case and spaces count:
     * "Application Server" matches, but "application server" or "ApplicationServer" does not.
     */
    String PLATFORM_COVERAGE_ATTRIBUTE_OPERATING_SYSTEM = "operatingsystem";
    String PLATFORM_COVERAGE_ATTRIBUTE_CPU = "cpu";
    String PLATFORM_COVERAGE_ATTRIBUTE_DATABASE = "DataBase";
    String PLATFORM_COVERAGE_ATTRIBUTE_APPLICATION_SERVER = "Application Server";
    String PLATFORM_COVERAGE_ATTRIBUTE_BROWSERS = "Browsers";
    String PLATFORM_COVERAGE_ATTRIBUTE_TEST_ADAPTER = "Test Adapter";
    String PLATFORM_COVERAGE_ATTRIBUTE_MANAGEMENT_AGENGT = "ManagementAgent";
    
    
    /**
     * Each entry ties together a coverage name, a lab type, a property local name, a
     * VerticalFamily and a top-level flag. Declaration order decides the order that values()
     * returns, and so the order of getSWAttributeNames.
     */
    enum CoverageAttribute {        
    	OPERATING_SYSTEM(PLATFORM_COVERAGE_ATTRIBUTE_OPERATING_SYSTEM, RESOURCE_RQM_LM_OPERATING_SYSTEM, PROPERTY_OPERATING_SYSTEM, VerticalFamily.OS, true),
        CPU(PLATFORM_COVERAGE_ATTRIBUTE_CPU, RESOURCE_RQM_LM_CPU, PROPERTY_CPU, VerticalFamily.CPU, true),
        DATABASE(PLATFORM_COVERAGE_ATTRIBUTE_DATABASE, RESOURCE_RQM_LM_SOFTWARE_INSTALL, PROPERTY_DATABASE, VerticalFamily.DataBase, false),
        APPLICATION_SERVER(PLATFORM_COVERAGE_ATTRIBUTE_APPLICATION_SERVER, RESOURCE_RQM_LM_SOFTWARE_INSTALL, PROPERTY_APPLICATION_SERVER, VerticalFamily.AppServer, false),
        BROWSERS(PLATFORM_COVERAGE_ATTRIBUTE_BROWSERS, RESOURCE_RQM_LM_SOFTWARE_INSTALL, PROPERTY_BROWSER, VerticalFamily.Browsers, false),
        TEST_ADAPTER(PLATFORM_COVERAGE_ATTRIBUTE_TEST_ADAPTER, RESOURCE_RQM_LM_SOFTWARE_INSTALL, PROPERTY_TEST_ADAPTER, VerticalFamily.TestAdapter, false),
        MANAGEMENT_AGENGT(PLATFORM_COVERAGE_ATTRIBUTE_MANAGEMENT_AGENGT, RESOURCE_RQM_LM_SOFTWARE_INSTALL, PROPERTY_MANAGEMENT_AGENT, VerticalFamily.ManagementAgent, false);

        /**
         * All five fields are set once in the constructor and never change afterwards. The field
         * name is separate from Enum.name(): OPERATING_SYSTEM.getName() returns "operatingsystem",
         * while name() returns "OPERATING_SYSTEM".
         */
        private final String name;
        private final String type;
        private final String propertyName;
        private final VerticalFamily family;
        private final boolean isTopLevel;
        /**
         * Holds the cached list of non-top-level names, which stays null until first use. volatile
         * makes a list assigned by one thread fully visible to other threads that read the field
         * without locking.
         */
        private static volatile List<String> swAttributeNames;
        
        /**
         * The arguments come from the entry lines above, in this order: name, type, property name,
         * family, top-level flag. Swapping two String arguments would compile without error,
         * because they share a type.
         */
        CoverageAttribute(String name, String type, String propertyName, VerticalFamily family, boolean isTopLevel) {
            this.name = name;
            this.type = type;
            this.propertyName = propertyName;
            this.family = family;
            this.isTopLevel = isTopLevel;
            
        }

        /**
         * Returns the custom coverage name, not the enum constant name, and it is the value that
         * getByName compares against.
         */
        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }
        
        public String getPropertyName() { 
            return propertyName; 
        }
        
        public VerticalFamily getFamily() {
        	return family;
        }
        
        /**
         * Only OPERATING_SYSTEM and CPU are true. The other entries are the software attributes
         * gathered by getSWAttributeNames.
         */
        public boolean isTopLevel() {
        	return isTopLevel;
        }
        
        /**
         * Scans the entries in declaration order and returns the first whose custom name equals
         * the argument. It returns null for an unknown name and also for a null argument, because
         * equals(null) is false for every entry. The match is case-sensitive, so "CPU" does not
         * find CPU, whose name is "cpu".
         */
        public static CoverageAttribute getByName(String name) {
            for (CoverageAttribute value : values()) {
                if (value.getName().equals(name)) {
                    return value;
                }
            }
            return null;
        }
        
        /**
         * Checks the field once without a lock, and calls the synchronized initializer only while
         * the field is still null. Every caller receives the same list instance, which yields
         * "DataBase", "Application Server", "Browsers", "Test Adapter" and "ManagementAgent" in
         * that order. The list is a shared ArrayList, so callers must not modify it.
         */
        public static List<String> getSWAttributeNames() {
        	if (swAttributeNames == null) {
        		initSWAttributeNames();
        	}
        	return swAttributeNames;
        }
        
        /**
         * Being synchronized on the class, two threads that both saw null run this one at a time.
         * The second one finds the list already set and returns, so the list is built only once.
         */
        private static final synchronized void initSWAttributeNames() {
        	if (swAttributeNames != null) {
        		return;
        	} 
        	// Builds the list in a local variable first, so no thread can see the field pointing
        	// at a list that is only half filled.
        	List<String> names = new ArrayList<>();
        	for (CoverageAttribute attr : values()) {
        		// Keeps the entries whose isTopLevel is false, in declaration order. For the
        		// entries above that leaves five names.
        		if(!attr.isTopLevel) {
        			names.add(attr.name);
        		}
        	}
        	// This single volatile write publishes the finished list; from then on,
        	// getSWAttributeNames skips the lock.
        	swAttributeNames = names;
        }
    }
    
}
