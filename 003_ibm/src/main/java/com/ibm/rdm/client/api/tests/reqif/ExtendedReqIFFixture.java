/*
 * Test fixture that extends ReqIFFixture with helpers for ReqIF tests: creating template-based
 * projects, finding artifacts and views by title, inspecting spec objects and types, and reading
 * the server's ReqIF diagnostics endpoints. The diagnostics helpers send GET requests to the
 * repository's ReqIF diagnostics URL, parse RDF/XML bodies into Jena models and pass them to an
 * AlternateIDService to build mapping tables. The component lookup chains two calls: the
 * "/context" map gives the component's map resource URI, which then selects the entries read from
 * "/map". The diagnostics GET helpers return null or -1 when the server answers with anything but
 * 200.
 */
package com.ibm.rdm.client.api.tests.reqif;

import com.google.common.base.Optional;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.ServerTestCase;
import com.ibm.rdm.client.api.tests.fixture.OperationsFixture;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfDataType;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.services.uid.AlternateIDService;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDImportMapping;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDMapping;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDService;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Extended Functionality / Fixture
 */
@SuppressWarnings("deprecation")
public class ExtendedReqIFFixture extends ReqIFFixture {

	/**
	 * ExtendedReqIFFixture Constructor.
	 */
	public ExtendedReqIFFixture(ServerTestCase parentTest) {
		super(parentTest);
	}

	//
	// Project Descriptions
	//
	public static final int EMPTY_DEV_PROJECT = 0;

	/**
	 * Template indices for createTemplatedProject; the index goes to the ReqIfProjectDescriptor
	 * constructor, whose baseName, archiveName and projectName fields are then read.
	 */
	public static final int DEV_PROJECT_1 = 1;
	public static final int DEV_PROJECT_2 = 2;
	public static final int DEV_PROJECT_3 = 3;
	public static final int DEV_PROJECT_4 = 4;
	public static final int DEV_PROJECT_5 = 5;
	public static final int DEV_PROJECT_6 = 6;
	public static final int DEV_PROJECT_7 = 7;

	public ReqIfProjectDescriptor createEmptyProject() throws Exception {
		return createTemplatedProject(EMPTY_DEV_PROJECT);
	}

	public ReqIfProjectDescriptor createTemplatedProject(int projectIndex)
			throws Exception {
		// projectUrl is the only field set here, and it comes from getAnyProject_CreateIfNotExist
		// using the descriptor's three names.
		ReqIfProjectDescriptor result = new ReqIfProjectDescriptor(projectIndex);
		result.projectUrl = getAnyProject_CreateIfNotExist(result.baseName,
				result.archiveName, result.projectName);

		return result;
	}

	/**
	 * 
	 * Extend the project area with a BRM team area and add the test users.
	 */
	public void extendProjectAreaForLockingTest(String projectUri) throws Exception {
		// The team area must exist before AUTHOR1 is added to it on the last call. AUTHOR1 gets
		// the Author role both in the project and in the BRM team area, while ADMIN1 and
		// COMMENTER1 are added only at project level.
		OperationsFixture fixture = new OperationsFixture(test);
		String da = fixture.createTeamArea(projectUri, "BRM");
		fixture.addUserToProject(ServerTestCase.repository, projectUri,
				ServerSetupTestCase.User.ADMIN1.getUserId(), "Administrator");
		fixture.addUserToProject(ServerTestCase.repository, projectUri,
				ServerSetupTestCase.User.AUTHOR1.getUserId(), "Author");
		fixture.addUserToProject(ServerTestCase.repository, projectUri,
				ServerSetupTestCase.User.COMMENTER1.getUserId(), "Commenter");
		fixture.addUserToTeamArea(da, ServerSetupTestCase.User.AUTHOR1.getUserId(),
				"Author");

	}

	public Optional<String> retrieveArtifactFromProject(String artifactName,
			String projectUri) {
		Optional<String> retArtifactUrl = Optional.absent();
		QueryResults queryResults = QueryServiceClient.query("dc:title=\"" + artifactName
				+ "\" and jazz:resourceContext=<" + projectUri + ">", null,
				null, 512,
				ServerSetupTestCase.repository, new RestMethodObject(
						test.getCurrentConfiguration()));
		// The result is absent when the query returns no matches.
		if (!queryResults.getResults().isEmpty()) {
			// Only the "resource" binding of the first result is used, so when several artifacts
			// share the title, the one returned depends on the query service's result order.
			retArtifactUrl = Optional.of(queryResults.getResults().get(0)
					.getBindingByName("resource").getUri());
		}

		return retArtifactUrl;
	}
	
	/**
	 * @param title
	 *            title of the view
	 * @param projectUri
	 *            project area the view belongs to
	 * @return SPARQL query selecting the view resource
	 */
	public static String buildViewRetrievalQuery(String title, String projectUri) {
		// For title "V1" the body contains the triple pattern ?resource dc:title "V1" . and
		// matches only that exact literal within the given resource context.
		StringBuilder sb = new StringBuilder();

		// Prefixes
		sb.append("PREFIX dc: <http://purl.org/dc/terms/>");
		sb.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>");

		// Main body of the query
		sb.append("SELECT ?resource \n");
		sb.append("WHERE { \n");
		sb.append("?resource dc:title \"" + title + "\" .\n");
		sb.append("?resource jfs:resourceContext <" + projectUri + "> .\n");
		sb.append("} \n");

		return sb.toString();
	}

	/**
	 * Return the URI of the view with the given name
	 * 
	 * @param name
	 *            of the view
	 * @param projectUri
	 *            component project uri
	 * @return URI of the first matching view
	 * @throws Exception
	 */
	public String getViewUri(String name, String projectUri)
			throws Exception {
		// The view query filters on the JTS project area derived from the component project URI,
		// but the request itself is scoped with the original component project URI through
		// buildQueryWithContext.
		String vcProjectUri = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectUri);
		String query = buildViewRetrievalQuery(name, vcProjectUri);

		InputStream response = test.getResource(
				test.buildQueryWithContext(query, projectUri), "");

		QueryResultsParser qp = new QueryResultsParser(response);

		QueryResults qrs = qp.getQueryResults();

		List<Result> results = qrs.getResults();
		// The first result is taken without a check, so when no view matches, get(0) throws
		// IndexOutOfBoundsException instead of returning null.
		Result r = results.get(0);

		Binding b = r.getBindingByName("resource");

		String viewUri = b.getUri();

		return viewUri;
	}

	/**
	 * Checks if an XHTML value of the spec object contains the string
	 * 
	 * @param specObject
	 * @param searchStr
	 */
	public boolean containsTitle(SpecObject specObject, String searchStr) {
		boolean contains = false;

		List<SpecObjectValue> specObjectValues = specObject
				.getSpecObjectValues();

		// Only XHTML-typed values are searched, so a match inside a value of any other type is
		// ignored; the loop stops at the first XHTML value that contains searchStr.
		for (SpecObjectValue value : specObjectValues) {
			if (value.type == ReqIfDataType.XHTML) {
				if (value.getXhtmlValue().contains(searchStr)) {
					contains = true;
					break;
				}
			}
		}

		return contains;
	}

	/**
	 * Returns the number of attribute definitions on the type with the given
	 * long name, or 0 if no such type exists.
	 * 
	 * @param specObjectTypes
	 * @param longTypeName
	 */
	public int getAttributeCountOnType(
			Collection<SpecObjectType> specObjectTypes, String longTypeName) {
		int numAttribs = 0;
		// The loop stops at the first type whose long name equals longTypeName, so with duplicate
		// long names only the first in iteration order counts.
		for (SpecObjectType specObjectType : specObjectTypes) {
			if (specObjectType.getLongName().equals(longTypeName) ) {
				Collection<AttributeDefinition> attributeDefinitions = specObjectType
						.getAttributeDefinitions();
				numAttribs = attributeDefinitions.size();
				break;
			}
		}

		return numAttribs;
	}

	private Map<String, String> parseUIDContextMap(Repository repository,
			Model res) {
		Map<String, String> resultUIDMap = new HashMap<String, String>();
		IAlternateIDService alternateIDService = new AlternateIDService();
		// No separator is inserted, so the repository URL must end with "/"; for example a URL
		// ending in "/rm/" gives ".../rm/UID/alternateIDServices". The empty HashMap created above
		// is replaced by the service's result.
		final String contextGraphLocation = repository.getUrl()
				.toString() + "UID/alternateIDServices";

		resultUIDMap = alternateIDService.readContextToMappingLocationModel(
				res, contextGraphLocation);
		return resultUIDMap;
	}

	public Map<String, String> retrieveRepositoryUIDContextMap(
			Repository repository) throws Exception {

		Map<String, String> mappingModel = null;
		final RRCRestClient restClient = new RRCRestClient(true);
		final String importEndpoint = repository.getReqIfDiagnosticsUrl();
		final String url = importEndpoint + "/context";
		final Map<String, String> requestHeader = new HashMap<String, String>();
		// Sends a GET to "<diagnostics URL>/context" with no extra headers and reads the body as
		// RDF/XML. Any other status leaves the result null. This client is built with true, while
		// the map helpers pass false.
		final RestResponse response = restClient.performGet(repository,
				url, requestHeader);

		if (response.getResponseCode() == 200) {
			final InputStream responseStream = response.getStream();
			Model dataRes = ModelFactory.createDefaultModel();
			dataRes.read(responseStream, null, "RDF/XML");
			mappingModel = parseUIDContextMap(repository, dataRes);
		}

		return mappingModel;

	}

	public IAlternateIDMapping retrieveMappingTable(Repository repository,
			String contextId, String mappingContext) throws IOException {
		IAlternateIDImportMapping mapping = null;
		final RRCRestClient restClient = new RRCRestClient(false);
		final Map<String, String> requestHeader = new HashMap<String, String>();
		requestHeader.put("X-Component", contextId);
		String importURL = repository
				.getReqIfDiagnosticsUrl() + "/map";
		// mappingContext is appended as is, so it must already be valid in a query string; the
		// same value then selects the map resource when the model is read.
		importURL = importURL + "?resource=" + mappingContext;
		final RestResponse response = restClient.performGet(repository, importURL, requestHeader);
		if (response.getResponseCode() == 200) {
			final InputStream responseStream = response.getStream();
			Model mappingModel = ModelFactory.createDefaultModel();
			mappingModel.read(responseStream, null, "RDF/XML");
			IAlternateIDService alternateIDService = new AlternateIDService();
			// A new InternalHttpExecutionContext fills the service's context parameter; the two
			// empty strings and false are passed through unchanged.
			InternalHttpExecutionContext fakeContext = new InternalHttpExecutionContext();
			mapping = (IAlternateIDImportMapping) alternateIDService
					.readIdMappingModelForImport(mappingModel, mappingContext, "", "", fakeContext, false);
		}

		return (IAlternateIDMapping) mapping;

	}

	public HashMap<String, MappingValue> retrieveMappingTable(
			Repository repository,  String projectURI) throws Exception {

		// Converts the project URI to the component resource URI that the component lookup sends
		// as X-Component. A failed map request makes the mapping null, so the call on the next
		// line depends on that request succeeding.
		String componentURI = ComponentProjectUris.componentResourceUriFromComponentProjectUri(projectURI);
		IAlternateIDMapping mapping = retrieveMappingTableForComponent(repository, componentURI);
		return mapping.getIdToURIMap();
	}

	/**
	 * Gets the identifier map table that contains all entries for the
	 * specified component
	 * 
	 * @param repository
	 * @param configurationAlias
	 *            component URI sent in the X-Component header
	 * @return the mapping, or null if the request failed
	 */

	public IAlternateIDMapping retrieveMappingTableForComponent(
			Repository repository, String configurationAlias) throws Exception {
		IAlternateIDImportMapping mapping = null;
		final RRCRestClient restClient = new RRCRestClient(false);
		final Map<String, String> requestHeader = new HashMap<String, String>();
		requestHeader.put("X-Component",
				configurationAlias);
		String importURL = repository
				.getReqIfDiagnosticsUrl() + "/map";
		// Two server calls happen here: a GET to "/map" for the component, then, through
		// getMapResourceUriForComponentUri, a GET to "/context" to find which map resource in the
		// returned model belongs to this component. If the component has no context entry, a null
		// URI is passed on.
		final RestResponse response = restClient.performGet(repository, importURL, requestHeader);
		if (response.getResponseCode() == 200) {
			final InputStream responseStream = response.getStream();
			Model mappingModel = ModelFactory.createDefaultModel();
			mappingModel.read(responseStream, null, "RDF/XML");
			IAlternateIDService alternateIDService = new AlternateIDService();
			InternalHttpExecutionContext fakeContext = new InternalHttpExecutionContext();
			String mapResourceURI =  getMapResourceUriForComponentUri(configurationAlias);
			mapping = (IAlternateIDImportMapping) alternateIDService
					.readIdMappingModelForImport(mappingModel, mapResourceURI, "", "", fakeContext, false);

		}

		return (IAlternateIDMapping) mapping;

	}

	
	/**
	 * Gets the Identifier Map entry depth for the specified component
	 * 
	 * @param repository
	 * @param configurationAlias
	 *            component URI sent in the X-Component header
	 * 
	 * @return depth of the map entry chain, or -1 if the request failed
	 */
	public int retrieveIdentifierMapChainDepth(
			Repository repository, String configurationAlias)
			throws IOException {

		// The -1 default lets callers tell a non-200 response from a real depth. The body must be
		// a plain integer: "3" gives 3, and any other text makes Integer.valueOf throw
		// NumberFormatException.
		int depth = -1;
		final RRCRestClient restClient = new RRCRestClient(false);
		final Map<String, String> requestHeader = new HashMap<String, String>();
		requestHeader.put("X-Component",
				configurationAlias);
		String importURL = repository
				.getReqIfDiagnosticsUrl() + "/map/depth";
		final RestResponse response = restClient.performGet(repository, importURL, requestHeader);
		if (response.getResponseCode() == 200) {
			final InputStream responseStream = response.getStream();
			String responseString = StreamUtil.inputStreamToString(responseStream);
			depth = Integer.valueOf(responseString).intValue();
		}
		return depth;
	}

	/**
	 * Looks up the map resource URI of the given component in the
	 * repository's UID context map
	 * 
	 * @param componentURI
	 * @return the map resource URI, or null if the component is not mapped
	 * @throws Exception
	 */
	public String getMapResourceUriForComponentUri(String componentURI) throws Exception {
		String mapResourceURI = null;
		Map<String, String> contextMap = new HashMap<String, String>();
		try {
			// The context map always comes from ServerSetupTestCase.repository and not from a
			// repository chosen by the caller. A non-200 response gives a null map, and iterating
			// it throws here. That exception, like any other, is replaced by a generic Exception
			// with a fixed message.
			contextMap = retrieveRepositoryUIDContextMap(ServerSetupTestCase.repository);
			// Linear scan with exact key equality, with the same result as
			// contextMap.get(componentURI); it stays null when no key matches.
			for(Map.Entry<String, String> contextEntry: contextMap.entrySet()){
				if (contextEntry.getKey().equals(componentURI) ){
					mapResourceURI = contextEntry.getValue();
					break;
				}
			}
		} catch (Exception e) {
			throw new Exception("Fixture method call failed");
		}
		return mapResourceURI;
	}

}
