package com.ibm.rqm.xml.tests;

import com.hp.hpl.jena.rdf.model.InfModel;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFErrorHandler;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.reasoner.ValidityReport;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.util.iterator.Filter;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.xml.bind.Category;
import com.ibm.rqm.xml.bind.CategoryType;
import com.ibm.rqm.xml.tests.client.ConfigAwareJRSHttpsClient;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.xml.bind.Unmarshaller;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;
import org.apache.abdera.model.Entry;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.w3c.dom.Node;

/**
 * This class provides common utility methods required by its sub-classes.
 */
public abstract class AbstractJaxbHelperTest<T> {
	
	/**
	 * This enum represents the RDF/XML serializer to use to serialize a RDF model in the method
	 * {@link AbstractJaxbHelperTest#serializeModel(Model, RdfXmlSerializer)}.
	 */
	public enum RdfXmlSerializer {
		/**
		 * Indicates that the Jena RDF/XML serializer is to be used.
		 */
		JENA_RDF_XML,
		/**
		 * Indicates that the Jena abbreviated RDF/XML serializer is to be used.
		 */
		JENA_ABBREVIATED_RDF_XML
	};
	
	/**
	 * The JAXB unmarshaller.
	 */
	protected static Unmarshaller unmarshaller;
	/**
	 * The HTTPS client.
	 */
	protected static ConfigAwareJRSHttpsClient httpclient;
	
	/**
	 * The base URL of the test project area.
	 */
	protected static String baseUrlProj1;
	
	/**
	 * The host name or IP address of the server.
	 */
	protected static String HOST = "localhost";
	/**
	 * The port number of the server.
	 */
	protected static int PORT = 9443;
	/**
	 * The context root of the server.
	 */
	protected static String CONTEXTROOT = "jazz";
	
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
}
