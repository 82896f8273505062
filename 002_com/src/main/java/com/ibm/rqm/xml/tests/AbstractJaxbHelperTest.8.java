package com.ibm.rqm.xml.tests;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.xml.bind.Approvals.ApprovalDescriptor.Approval.ApprovalOwner;
import com.ibm.rqm.xml.bind.Creator;
import com.ibm.rqm.xml.bind.Owner;
import com.ibm.rqm.xml.bind.Request.Fulfiller;
import com.ibm.rqm.xml.bind.Request.Requester;
import com.ibm.rqm.xml.bind.Variables;
import com.ibm.rqm.xml.dc.SimpleLiteral;
import com.ibm.rqm.xml.tests.client.ConfigAwareJRSHttpsClient;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import junit.framework.Assert;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class AbstractJaxbHelperTest<T> {
	protected static Unmarshaller unmarshaller;

	protected static ConfigAwareJRSHttpsClient httpclient;
	
	protected static String baseHistoryUrlProj1 ;	
	protected static String baseHistoryUrlProj2;	
	protected static String baseUrlProj1; 
	protected static String baseUrlProj2;
	protected static String baseUrlCrossProj;
	protected static String baseProcessInfoUrl;
	protected static String baseProcessInfoUrlProj1;
	protected static String baseProcessInfoUrlProj2;
	
	protected static String reqproUrlSuffix = null;
	
	protected static String CONTRIBUTOR_BASE_URL = null;
	
	// Test env default values (can be overridden by apitest.properties or system properties)
	protected static String ISPRODUCTION = "false";
	protected static String ADMINUSER = "TestJazzAdmin1"; 
	protected static String ADMINPASS = "password";

	protected static String APPROVALUSER1 = "qmuser";
	
	protected static String APPROVALUSER2 = "TestJazzAdmin2";
	
	protected static String HOST = "localhost";
	// host to use for the renamed context root URL
	protected static String RENAMED_HOST = "rqm";
	protected static int PORT = 9443; // -1 leaves the port out of the URLs
	protected static String CONTEXTROOT = "jazz";
	
	protected static String PROJECT1 = "pa1+%28Quality+Management%29";
	protected static String PROJECT2 = "pa2+%28Quality+Management%29";
			
	protected static String LPAPROJ1 = "lpa1";
	protected static String LPAPROJ2 = "lpa2";

	protected static String TEST_PERFORMANCE = "true";
	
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
	
}
