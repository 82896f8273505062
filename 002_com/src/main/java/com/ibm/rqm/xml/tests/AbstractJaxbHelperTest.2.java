package com.ibm.rqm.xml.tests;
import com.ibm.rqm.common.tests.integration.util.SystemLogParser;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.xml.bind.ReportableArtifact;
import com.ibm.rqm.xml.bind.testsuitelog.ObjectFactory;
import com.ibm.rqm.xml.tests.client.ConfigAwareJRSHttpsClient;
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
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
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

// Performs the task of a rest API test
public abstract class AbstractJaxbHelperTest<T> {
	protected static final Pattern DIV_TAGS_PATTERN = Pattern.compile("<div[^>]*>(.*)</div[^>]*>",
			Pattern.DOTALL);

	protected static Marshaller marshaller;
	protected static Unmarshaller unmarshaller;
	protected static ConfigAwareJRSHttpsClient httpclient;
	protected static String baseUrlProj1;
	protected static boolean hasMappings = false;

	protected static String CATEGORY_TYPE_SCOPE = null;

	protected static boolean isInitialized = false;
	protected static String JUNIT_LABRESOURCE_URL = null;
	protected static String CONTRIBUTOR_BASE_URL = null;

	// Server and user settings; modifiable as needed
	protected static String ISPRODUCTION = "false";
	protected static String ADMINUSER = "TestJazzAdmin1";
	protected static String ADMINPASS = "password";
	protected static String APPROVALUSER1 = "qmuser";
	protected static String APPROVALUSER2 = "TestJazzAdmin2";
	protected static String HOST = "localhost";
	protected static int PORT = 9443;
	protected static String CONTEXTROOT = "jazz";
	/* partial (encoded) url strings identifying the QM project areas */
	protected static String PROJECT1 = "pa1+%28Quality+Management%29";
	protected static String PROJECT2 = "pa2+%28Quality+Management%29";
	/* LPA project names */
	protected static String LPAPROJ1 = "lpa1";
	protected static String LPAPROJ2 = "lpa2";

	protected static String TEST_PERFORMANCE = "true";

	protected static Map<String, String/*team area URI*/> projectAreasTeamAreasMap;
	protected static Map<String, String/*project development timeline parent iteration URI*/> projectAreasProjectDevelopmentTimelineParentIterationsMap;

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

/////////////////////////////////////////////////////////////////////////////
///// Data classes
/////////////////////////////////////////////////////////////////////////////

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
			if (obj instanceof FullTagName) {
				FullTagName compObj = (FullTagName)obj;

				if (compObj.namespace.equals(this.namespace) && compObj.tag.equals(this.tag)) {
					return true;
				}

				return false;
			}

			return false;
		}

		@Override
		public int hashCode() {
			return toString().hashCode();
		}

		@Override
		public String toString() {
			return namespace + ':' + tag;
		}

		@Override
		public int compareTo(FullTagName fullTagName) {
			return toString().compareTo(fullTagName.toString());
		}
	};
}
