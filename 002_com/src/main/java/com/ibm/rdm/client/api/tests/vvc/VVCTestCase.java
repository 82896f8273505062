/*
 * A JUnit base class for tests of versioned configurations on a requirements server, which it
 * drives over REST. setUp builds four fixtures bound to this test and runs the superclass setup.
 * It then creates a project from a template and makes that project's configuration the current
 * one. The helpers check whether a version is in a configuration's query scope, compare two
 * versions of a concept through describe results or storage models, and create or update module
 * bindings, asserting the structure, versions, describe entries and view results afterwards. The
 * inner TestChangesetVersioning runs a create and update scenario inside a new change set, and
 * DifferenceUrl builds diff service URLs.
 */
package com.ibm.rdm.client.api.tests.vvc;

import com.google.common.base.Throwables;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.BaseResourceServiceClient;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.RequirementServiceTest;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.ServerTestCase;
import com.ibm.rdm.client.api.tests.fixture.IOperationsFixture;
import com.ibm.rdm.client.api.tests.fixture.IResourceFixture;
import com.ibm.rdm.client.api.tests.fixture.IRestFixture;
import com.ibm.rdm.client.api.tests.fixture.IVVCFixture;
import com.ibm.rdm.client.api.tests.fixture.OperationsFixture;
import com.ibm.rdm.client.api.tests.fixture.ResourceFixture;
import com.ibm.rdm.client.api.tests.fixture.VVCFixture;
import com.ibm.rdm.client.api.tests.fixture.folders.FoldersFixture;
import com.ibm.rdm.client.api.tests.fixture.folders.IFoldersFixture;
import com.ibm.rdm.client.api.tests.process.WriteAccessTestCase;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestDataHelper;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.ContainedFolder;
import com.ibm.rdm.fronting.server.common.folder.ContainedResource;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.jena.core.RRMCollection;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMOperation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.modules.RelativeBindingTargetPosition;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import junit.framework.Assert;

public class VVCTestCase extends WriteAccessTestCase {

	/**
	 * Seeded from the clock when the class loads. changeProjectName refreshes it, so every name
	 * derived from it later picks up the new value.
	 */
	private static long unique = System.currentTimeMillis();
	
	/**
	 * Static, so every test instance in the JVM shares one project name until changeProjectName
	 * replaces it.
	 */
	private static String vvcProjectName = "UC_VVC"+unique;

	private static final String projectTemplateName = "Use Case Requirements Template";

	protected String getProjectName() {
		return vvcProjectName;
	}

	/**
	 * Replaces the project and configuration names together with a fresh timestamp, e.g. a clock
	 * reading of 1700 gives "UC_VVC1700" for both. The two names stay equal, so the later
	 * configuration lookup by name still matches the project.
	 */
	protected String changeProjectName() {
		unique = System.currentTimeMillis();
		vvcProjectName = "UC_VVC"+unique;
		vvcConfigurationName = vvcProjectName;
		return vvcProjectName;
	}

	/**
	 * Static initializers run in textual order, so vvcProjectName is already set here and the
	 * configuration starts out named after the project.
	 */
	public static String vvcConfigurationName = vvcProjectName;

	/**
	 * Computed once at class load from the first value of unique. changeProjectName does not touch
	 * it, so it can drift from the current project name.
	 */
	public static final String personalWorkspace = "PersonalWorkspace"+unique;
	
	public IVVCFixture vvcFixture;
	public IResourceFixture resourceFixture;
	public IFoldersFixture foldersFixture;
	public IOperationsFixture operationsFixture;

	public VVCTestCase(String name) {
		super(name);
	}

	/**
	 * The fixtures exist before the superclass setup runs. The project is created only afterwards,
	 * because setupProject needs both the repository and operationsFixture.
	 */
	@Override
	protected void setUp() throws Exception {
		vvcFixture = new VVCFixture(this);
		resourceFixture = new ResourceFixture(this);
		foldersFixture = new FoldersFixture(this);
		operationsFixture = new OperationsFixture(this);
		super.setUp();
		setupProject();
	}
	
	/**
	 * Limits request and response tracing to the owning-context, request URI, configuration and
	 * Location headers that the versioning checks care about.
	 */
	public void setTraceInterestingHeaders() {
		setTraceInterestingRequestHeaders(new String[] {"net.galbenia.jfs.owning-context", "Request-URI", "vvc.configuration"});
		setTraceInterestingResponseHeaders(new String[] {"net.galbenia.jfs.owning-context", "Location"});
	}
	
	/**
	 * Restricts traced queries to paths containing these service segments.
	 */
	public void setTraceQueryPathFilter() {
		setTraceQueryPathFilter(new String[] {"folders", "resources", "vvcQuery", "vvcProxy"});
	}

	/**
	 * The first attempt passes false as its last argument, and a null project is taken as failure.
	 * The retry calls the four-argument overload with a new name. Java evaluates arguments left to
	 * right, so changeProjectName runs before vvcConfigurationName is read, and the retry receives
	 * the new configuration name as well.
	 */
	protected void setupProject() throws Exception {
		project = operationsFixture.createProjectFromTemplate(repository, getProjectName(), projectTemplateName, vvcConfigurationName, false);
		if(project == null) {
			project = operationsFixture.createProjectFromTemplate(repository, changeProjectName(), projectTemplateName, vvcConfigurationName);
		}

		// Configurations must be enabled on the project before its named configuration can be
		// looked up and made current.
		enableConfigurations(repository, project);
		setCurrentConfiguration(getConfiguration(repository, vvcConfigurationName));
	}

	/**
	 * A null configuration fails with an explicit message before any request is sent.
	 */
	protected void assertQueryScopeContains(String configuration, String concept, String version) throws Exception {
		assertNotNull("The query scope location must not be null.", configuration);
		assertTrue("Query scope should contain " + version, queryScopeContainsLocation(configuration, concept, version));
	}
	
	void assertQueryScopeDoesNotContain(String configuration, String concept, String version) throws Exception {
		assertFalse("Query scope should not contain " + version, queryScopeContainsLocation(configuration, concept, version));		
	}
		
	/**
	 * Calls a server endpoint that reports whether versionUri is in the configuration for
	 * conceptUri. Each value is URL-encoded as UTF-8. The response must be 200, and
	 * Boolean.valueOf returns true only for a body of "true" (any case), so any other body counts
	 * as not contained.
	 */
	boolean queryScopeContainsLocation(String configuration, String concept, String version) throws Exception {
		String url = repository.getUrlString() + "queryvvc/junit_isversioninconfiguration?" +
				"vvc.configuration" + "=" + URLEncoder.encode(configuration, "UTF-8") + 
				"&conceptUri=" + URLEncoder.encode(concept, "UTF-8") +
				"&versionUri=" + URLEncoder.encode(version, "UTF-8");
		RRCRestClient client  = new RRCRestClient();
		RestResponse restResponse = client.performGet(repository, url, null);
		Assert.assertEquals(200, restResponse.getResponseCode());
		return Boolean.valueOf(StreamUtil.inputStreamToString(restResponse.getStream()));
	}
	
	String getStorageUrl(String frontsideLocation) {
		String url = frontsideLocation.substring(repository.getUrlString().length());
		if(url.startsWith("linkPreferences/")) {
			url = url.replace("linkPreferences/", "preferences/");
		}
		return repository.getJfsRepository().getUrlString() +
				"/storage/com.ibm.rdm." +url;
	}
	
	/**
	 * Waits first so the server can index recent changes. It then asserts that the module's
	 * default view and a view filtered on the module both return exactly count results.
	 */
	void verifyViewResults(String configurationUrl, Module module, int count)
			throws Exception {
		
		think();

		QueryResults queryResults = vvcFixture.executeModuleDefaultView(repository, project, configurationUrl, module);
		assertEquals(count, queryResults.getResults().size());

		queryResults = vvcFixture.executeViewWhereModule(repository, project, configurationUrl, module.getUrl());
		assertEquals(count, queryResults.getResults().size());
	}

	/**
	 * Requires the view to return exactly one result, bound to variable R1 with the binding's
	 * concept URI, and to carry a value for R1's ofType property.
	 */
	void verifyViewResultBinding(String configurationUrl, Module module, String bindingConceptUri)
			throws Exception {
		QueryResults queryResults = vvcFixture.executeViewPost(repository, project, configurationUrl, module.getUrl(), bindingConceptUri);
		assertEquals(1, queryResults.getResults().size());
		assertResultFound(bindingConceptUri, queryResults, "R1");
		Result result = getResult(queryResults, bindingConceptUri, "R1");
		Binding binding = result.getBindingByName("R1.<" + RRMRequirements.ofType.getURI() + ">");
		assertNotNull(binding);
	}

	/**
	 * The two version URIs must differ. Both versions are then described without a configuration
	 * (empty RestMethodObject), and eight describe keys must match. The result is that two
	 * versions of one concept keep the same type, context, format and module wiring.
	 */
	void compareVersionsWithDescribe(String message, String version1, String version2, String conceptUrl) {
		assertNotNull(version2);
		assertFalse(message, version1.equals(version2));

		// XXX Why does this exist?
		try {
			// Any failure while loading version1 is only printed and never fails the test.
			RestResponse response = getResourceResponse(version1, null);
			Model m = RRMModel.initialiseRRMModel();
			m.read(response.getStream(), version1);
			m.getResource(conceptUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}

		DescribeResult describe1 = QueryServiceClient
				.describeResource(version1, requirementsRepository, new RestMethodObject(""));
		DescribeResult describe2 = QueryServiceClient
				.describeResource(version2, requirementsRepository, new RestMethodObject(""));

		compareDescribeValue( describe1, describe2, "type");
		compareDescribeValue( describe1, describe2, "resourceContext");
		compareDescribeValue( describe1, describe2, "isPartOf");
		compareDescribeValue( describe1, describe2, "format");
		
		compareDescribeValue( describe1, describe2, "module");
		compareDescribeValue( describe1, describe2, "nodeType");

		compareDescribeValue( describe1, describe2, "wrappedResourceMimeType");
		compareDescribeValue( describe1, describe2, "wrappedResourceURI");
	}

	/**
	 * An absent entry becomes null, so a key missing from both results passes, and a key present
	 * in only one fails.
	 */
	void compareDescribeValue(DescribeResult describe1,
			DescribeResult describe2, String key) {
		DescribeEntry entry1 = describe1.getFirstDescribeEntry(key);
		String value1 = entry1 == null ? null : entry1.getValue();
		DescribeEntry entry2 = describe2.getFirstDescribeEntry(key);
		String value2 = entry2 == null ? null : entry2.getValue();
		assertEquals("The describe result does not match for " + key, value1, value2);
	}

	/**
	 * Passes when the key is absent from both results. Otherwise it asserts that the two values
	 * differ.
	 */
	void compareDescribeValueIsDifferent(DescribeResult describe1,
			DescribeResult describe2, String key) {
		DescribeEntry entry1 = describe1.getFirstDescribeEntry(key);
		String value1 = entry1 == null ? null : entry1.getValue();
		DescribeEntry entry2 = describe2.getFirstDescribeEntry(key);
		String value2 = entry2 == null ? null : entry2.getValue();
		if ((value1 == null) & (value2 == null)) {
			return;
		}
		assertFalse("The describe result does match for " + key, value1.equals(value2));
	}

	/**
	 * Compare that the type, module, node type and wrapper fields of the two versions are the same.
	 */
	void compareVersionsWithStorageGET(String version1, String version2, String conceptUrl) { 
		// Uses a default message that states the version was expected to change.
		compareVersionsWithStorageGET("The version should have changed", version1, version2, conceptUrl);
	}

	/**
	 * Same contract as the describe-based comparison, but it reads the raw stored models, so
	 * values come straight from storage rather than through the query service.
	 */
	void compareVersionsWithStorageGET(String message, String version1, String version2, String conceptUrl) {
		assertNotNull(version2);
		assertFalse(message, version1.equals(version2));

		com.hp.hpl.jena.rdf.model.Resource r1 = extractConceptResourceFromVersionGET(version1, conceptUrl);
		com.hp.hpl.jena.rdf.model.Resource r2 = extractConceptResourceFromVersionGET(version2, conceptUrl);

		compareResourceValue(r1, r2, RDF.type);
		compareResourceValue(r1, r2, RRMModules.module);
		compareResourceValue(r1, r2, RRMModules.nodeType);

		compareResourceValue(r1, r2, RRMWrapperResource.wrappedResourceURI);
		compareResourceValue(r1, r2, RRMWrapperResource.wrappedResourceMimeType);
	}

	/**
	 * Throwables.propagate always throws, so a checked failure from the fixture surfaces as an
	 * unchecked exception instead of reaching the return with a null model.
	 */
	private com.hp.hpl.jena.rdf.model.Resource extractConceptResourceFromVersionGET(String version1, String conceptUrl) {
		Model m = null;
		try {
			m = vvcFixture.getStorageModel(version1);
		} catch (Exception e) {
			Throwables.propagate(e);
		}
		return m.getResource(conceptUrl);
	}

	/**
	 * When a resource has several statements for prop, getProperty picks one of them. An absent
	 * property compares as null.
	 */
	void compareResourceValue(com.hp.hpl.jena.rdf.model.Resource res1, com.hp.hpl.jena.rdf.model.Resource res2, Property prop) {
		RDFNode value1 = res1.hasProperty(prop) ? res1.getProperty(prop).getObject() : null;
		RDFNode value2 = res2.hasProperty(prop) ? res2.getProperty(prop).getObject() : null;
		assertEquals("The describe result does not match for " + prop, value1, value2);
	}

	/**
	 * Uses the helper's standard primary text as the body.
	 */
	protected String getSampleModel(String projectUrl, String title) throws Exception {
		return getSampleModel(projectUrl, title, TestDataHelper.examplePrimaryText);
	}

	/**
	 * Builds a requirement of the project's "Actor" type, using the title as both title and
	 * identifier argument. It binds the requirement to the project's default configuration, not
	 * the current one, and returns it serialized to a string for POSTing.
	 */
	protected String getSampleModel(String projectUrl, String title, String content) throws Exception {
		ObjectType type = getObjectType(projectUrl, "Actor");
		
		RequirementServiceTest reqTest = new RequirementServiceTest();
		Model model = reqTest.createExampleRequirementModel(type.getUrl(), 
				title, title,
				content,
				projectUrl, getDefaultConfiguration(repository,project));
		return BaseJenaServiceClient.serialize(model);
	}

	/**
	 * Unlike getSampleModel, this uses the current configuration and the predefined collection
	 * format type, then adds one artifact statement per location. A Jena model holds a set of
	 * statements, so duplicate locations collapse into a single statement.
	 */
	protected Model getSampleCollectionModel(String projectUrl, String title, List<String> locations) throws Exception {
		ObjectType type = getObjectType(projectUrl, "Actor");
		
		RequirementServiceTest reqTest = new RequirementServiceTest();
		Model model = reqTest.createExampleArtifactModel(reqTest.getPredefinedFormatCollectionTypeUrl(projectUrl, getCurrentConfiguration()), 
				type.getUrl(), 
				title, title,
				TestDataHelper.examplePrimaryText,
				projectUrl, getCurrentConfiguration());
		com.hp.hpl.jena.rdf.model.Resource baseResource = reqTest.getBaseResource(model);
		for(String resource: locations)
		baseResource.addProperty(RRMCollection.artifact, model.createResource(resource));
		return model;
	}

	/**
	 * Together, the count check and the membership loop require that the collection references
	 * exactly the given locations. For example, locations [A, B] pass only for a collection with
	 * two artifacts that are each A or B.
	 */
	protected void assertCollection(Model model, List<String> locations) {
		RequirementServiceTest reqTest = new RequirementServiceTest();
		com.hp.hpl.jena.rdf.model.Resource baseResource = reqTest.getBaseResource(model);
		// toList drains the iterator, so the statements are listed again before the membership
		// loop.
		StmtIterator stmtIterator = baseResource.listProperties(RRMCollection.artifact);
		assertEquals(stmtIterator.toList().size(), locations.size());
		stmtIterator = baseResource.listProperties(RRMCollection.artifact);
		while (stmtIterator.hasNext()) {
			Statement stmt = stmtIterator.next();
			String reference = stmt.getObject().toString();
			boolean found = false;
			for (String location : locations) {
				if (reference.equals(location)) {
					found = true;
				}
			}
			assertTrue(found);
		}
	}

	/**
	 * Checks contained resources first, then contained folders, and returns at the first URL
	 * match. An empty listing yields false.
	 */
	public boolean containsResource(ContainedResources resources, String resourceUrl) {
		for(ContainedResource resource: resources.getContainedResource()) {
			if(resourceUrl.equals(resource.getResource())) {
				return true;
			}
		}
		for(ContainedFolder folder: resources.getContainedFolder()) {
			if(resourceUrl.equals(folder.getResource())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Addresses the property as the path "R1.<uri>" on variable R1, the naming scheme used by the
	 * view queries here.
	 */
	void assertPropertyForResult(QueryResults queryResults, String location, Property property, String value) {
		assertPropertyForResult(queryResults, location, "R1.<" + property.getURI() + ">", value, "R1");
	}

	/**
	 * Defaults the result variable to "resource".
	 */
	void assertPropertyForResult(QueryResults queryResults, String location, String propertyName, String value) {
		assertPropertyForResult(queryResults, location, propertyName, value, "resource");
	}

	void assertPropertyForResult(QueryResults queryResults,
			String location, String propertyName, String value, String varName) {
		// Finds the result whose varName binding has the URI location, then requires its
		// propertyName binding to be a literal equal to value.
		Result result = getResult(queryResults, location, varName);
		Binding binding = result.getBindingByName(propertyName);
		assertNotNull(binding);
		assertEquals(value, binding.getLiteral().getContent());
	}

	/**
	 * Returns the first result whose binding for varName has a URI equal to location. Returns null
	 * when no result matches or when no result has that variable.
	 */
	Result getResult(QueryResults queryResults,
			String location, String varName) {
		List<Result> results = queryResults.getResults();
		for(Result result: results) {
			Binding binding = result.getBindingByName(varName);
			if(binding != null) {
				if(binding.getUri() != null && binding.getUri().equals(location)) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Defines "deleted" for a versioned resource. After a fixed wait, neither the concept nor its
	 * bookmark counterpart ("resources" replaced once by "bookmarks") may resolve to a version,
	 * and the old version must have left the query scope. A GET on the concept must return 410.
	 * The stored version must still return 200.
	 */
	void assertGone(Repository repository, String configurationUrl, String conceptUri, String versionUri)
			throws Exception {
		waitForQueryScopeEvent();

		String currentVersionUri = vvcFixture.getVersion(repository, configurationUrl, conceptUri);
		assertNull("Did not expect to find version URI for resource", currentVersionUri);
		assertQueryScopeDoesNotContain(configurationUrl, conceptUri, versionUri);
		
		String currentBookmarkVersionUri = vvcFixture.getVersion(repository, configurationUrl, conceptUri.replaceFirst("resources", "bookmarks"));
		assertNull("Did not expect to find version URI for bookmark resource", currentBookmarkVersionUri);
		
		RestMethodObject rmo = new RestMethodObject(configurationUrl);
		BaseJenaServiceClient.getModel(conceptUri, ServerSetupTestCase.repository, rmo);
		assertEquals(410, rmo.getResponseCode());

		int responseCode = checkStorageResource(versionUri);
		assertEquals("The storage resource should still exist", 200, responseCode);
	}

	int checkStorageResource(String versionUri) throws IOException {
		String content = "updateProp=Update+Property&com.ibm.rdm.fronting.server.debug.enabled=true";
		RestMethodObject restMethodObject = new RestMethodObject("");
		String propertiesUrl =ServerTestCase.repository.getUrlString() + "properties";
		BaseResourceServiceClient.createResource(propertiesUrl, content.getBytes(), HttpContentTypes.TextPlain.getMimeType(), null, ServerTestCase.repository, restMethodObject);
		
		String id = versionUri.substring(versionUri.lastIndexOf("/")+1);
		String serviceName = versionUri.substring(repository.getUrlString().length(),versionUri.lastIndexOf("/"));
		String storageUrl = ServerTestCase.repository.getJfsRepository().getUrlString() + "/storage/com.ibm.rdm." + serviceName + "/" + id;
		String debugUrl = ServerTestCase.repository.getUrlString() + "debug?uri=" + storageUrl;
		restMethodObject = new RestMethodObject("");
		BaseResourceServiceClient.getResource(debugUrl, ServerTestCase.repository, restMethodObject);
		return restMethodObject.getResponseCode();
	}

	/**
	 * Appends "name=value" without encoding, choosing '&' when the URL already has a query, e.g.
	 * ("a?x=1", "b", "2") gives "a?x=1&b=2".
	 */
	String addParameter(String url, String name, String value) {
		StringBuffer buf = new StringBuffer(url);
		buf.append(url.contains("?")? "&" : "?");
		buf.append(name);
		buf.append("=");
		buf.append(value);
		return buf.toString();
	}

	/**
	 * Creates a binding under or beside parentBinding in the module's structure, then checks
	 * server state from several sides. When existingArtifact is set, it binds a newly created
	 * standalone artifact; otherwise the server creates the artifact. It confirms the module and
	 * structure concepts are unchanged, the new binding's first version equals its concept URI,
	 * and the describe result, view and expanded structure place the binding correctly. It returns
	 * the binding's concept URI.
	 */
	protected String createBinding(String configurationUrl,
			Module module, String parentBinding, RelativeBindingTargetPosition relativeTargetPosition, boolean existingArtifact)
					throws Exception {
		
		String moduleUri = module.getUrl();
		// Re-reads the module in the current configuration so the structure URL reflects the
		// server's present state.
		module = fixture.getModule(moduleUri, repository, getCurrentConfiguration());
		String structureConceptUri = module.getStructure().getUrl();
		// Derives the stream concept from the module concept, e.g. ".../resources/M1" becomes
		// ".../resources/S_M1".
		String streamConceptURI = moduleUri.replaceFirst("resources/", "resources/S_");
		
		vvcFixture.getVersion(repository, configurationUrl, moduleUri);
		vvcFixture.getVersion(repository, configurationUrl, structureConceptUri);
		vvcFixture.getVersion(repository, configurationUrl, streamConceptURI);
		
		String requestUrl = parentBinding;
		// targetFolder is sent only when the server must create the bound artifact; it names the
		// module's asset folder as that artifact's home.
		if(!existingArtifact) {
			requestUrl = addParameter(requestUrl, "targetFolder", module.getAssetFolder());
		}
		// Without a position the request must target the structure itself, so the new binding
		// becomes a top-level child.
		if(relativeTargetPosition == null) {
			assertEquals("The relative binding target position must be specified if the parent is not the module structure", structureConceptUri, parentBinding);
		} else {
			requestUrl = addParameter(requestUrl, "relativeTargetPosition", relativeTargetPosition.getParameterName());
		}

		com.ibm.rdm.fronting.server.common.modules.Binding binding;
		String bindingConceptUri;
		if(existingArtifact) {
			// Creates a separate artifact in the project's root folder and a binding with an empty
			// URL that points at it. The POST must return 201. Both the artifact and its bookmark
			// must be in the query scope with their concept URIs as versions.
			String content0 = getSampleModel(project, "artifact0");
			String location0 = resourceFixture.createResourceInFolder(content0, getRootFolder(repository, project));
			binding = new com.ibm.rdm.fronting.server.common.modules.Binding();
			binding.setUrl("");
			binding.setBoundArtifact(location0);
			bindingConceptUri = fixture.createResource(repository, requestUrl, project, configurationUrl,
					BaseJenaServiceClient.serialize(binding.getModel()), 201);
			assertQueryScopeContains(configurationUrl, binding.getBoundArtifact(), binding.getBoundArtifact());
			assertQueryScopeContains(configurationUrl, binding.getBoundArtifact().replaceFirst("resources", "bookmarks"), binding.getBoundArtifact().replaceFirst("resources", "bookmarks"));
		} else {
			// The server creates the artifact here. The binding is re-read to learn the bound
			// artifact's URI, and an RQL query confirms the artifact landed in the module's asset
			// folder.
			ObjectType type = getObjectType(project, "Actor");
			binding = createRequirementBinding(project, type, "BRM_requirement");
			bindingConceptUri = fixture.createResource(repository, requestUrl, project, configurationUrl,
					BaseJenaServiceClient.serialize(binding.getModel()), 201);
			binding = fixture.getBinding(bindingConceptUri, configurationUrl);
			
			String rql = "select R1 where R1.<http://com.ibm.rdm/navigation#parent> in <"+module.getAssetFolder()+">";
			QueryResults queryResults = vvcFixture.executeView(repository, project, configurationUrl, rql);
			assertResultFound(binding.getBoundArtifact(), queryResults, "R1");
		}

		// Confirm state of changes after creating a binding

		module = fixture.getModule(moduleUri, repository, getCurrentConfiguration());
		assertEquals(module.getUrl(), moduleUri); // ensure the concept url has not changed
		assertEquals("The module should still have the structures concept URI", structureConceptUri, module.getStructure().getUrl());

		// A binding that has just been created has only its first version, which carries the
		// concept URI.
		String bindingVersionUri = vvcFixture.getVersion(repository, configurationUrl, bindingConceptUri);
		assertEquals("The concept URI should match the version URI", bindingConceptUri, bindingVersionUri);

		String structureVersionUri2 = vvcFixture.getVersion(repository, configurationUrl, structureConceptUri);
		vvcFixture.getVersion(repository, configurationUrl, streamConceptURI);
		
		com.ibm.rdm.fronting.server.common.modules.Binding structureBinding2 = fixture.getBinding(module.getStructure().getUrl());
		assertEquals("The structure should have the module concept URI", moduleUri, structureBinding2.getModule());

		// The fixed pause gives the describe service time to see the new binding.
		vvcThink();
		DescribeResult describeResource = QueryServiceClient
				.describeResource(bindingConceptUri, requirementsRepository, new RestMethodObject(configurationUrl));

		DescribeEntry firstDescribeEntry = describeResource
				.getFirstDescribeEntry("boundArtifact");
		assertEquals("The bound artifact should not have changed", binding.getBoundArtifact(), firstDescribeEntry.getValue());

		// verify in the view as well

		verifyViewResultBinding(getCurrentConfiguration(), module, bindingConceptUri);

		// Verify the binding is in the correct place in the module structure after creation

		resourceFixture.doGet(structureConceptUri + "?expanded=true");
		// Requesting the expanded structure returns the structure together with its bindings, so
		// the parent and the new binding can be read from one model.
		Model expandedModule = resourceFixture.getModel();
		com.ibm.rdm.fronting.server.common.modules.Binding.fromModel(expandedModule, structureConceptUri);

		com.hp.hpl.jena.rdf.model.Resource parentResource = expandedModule.getResource(parentBinding);
		com.hp.hpl.jena.rdf.model.Resource newResource = expandedModule.getResource(bindingConceptUri);
		String parentBindingUrl = null;
		// A null position means Below. The new binding is a child of parentBinding one level
		// deeper; e.g. a parent at depth 2 gives the child depth 3. The describe result must
		// report the same parent.
		if(relativeTargetPosition == null || relativeTargetPosition.equals(RelativeBindingTargetPosition.Below)) {
			assertEquals("The parentBinding should be the specified parent",
					parentBinding, newResource.getProperty(RRMModules.parentBinding).getResource().getURI());
			assertEquals("The depth should be one more than the parents depth",
					parentResource.getProperty(RRMModules.depth).getInt() + 1, 
					newResource.getProperty(RRMModules.depth).getInt());
			firstDescribeEntry = describeResource
					.getFirstDescribeEntry("parentBinding");
			parentBindingUrl = firstDescribeEntry.getValue();
			assertEquals("The binding should have the specified parent binding URI", parentBinding, parentBindingUrl);
		} else if(relativeTargetPosition.equals(RelativeBindingTargetPosition.Before) || relativeTargetPosition.equals(RelativeBindingTargetPosition.After)){ // TODO: This does not check the position in the model graph.
			// Before and After make the new binding a sibling, so it shares the parent's own
			// parentBinding and depth. The placeholder is only used in the printed report.
			assertEquals("The parentBinding should be the same as the parents",
					parentResource.getProperty(RRMModules.parentBinding).getResource().getURI(), 
					newResource.getProperty(RRMModules.parentBinding).getResource().getURI());
			assertEquals("The depth should be the same as the parents",
					parentResource.getProperty(RRMModules.depth).getInt(), 
					newResource.getProperty(RRMModules.depth).getInt());
			parentBindingUrl = "NOT SPECIFIED";
		}
		
		// Prints the URIs involved to the console so a failing run can be traced by hand.
		System.out.println("CREATE BINDING"); 
		System.out.println("Module Concept URI:\t\t\t\t" + moduleUri); 
		System.out.println("\tStructure Concept URI:\t\t\t" + structureConceptUri); 
		System.out.println("\t\tStructure Version URI:\t\t" + structureVersionUri2); 
		System.out.println("\tBinding Concept URI:\t\t\t" + bindingConceptUri); 
		System.out.println("\t\tBinding Parent URI:\t\t" + parentBindingUrl); 
		System.out.println("\t\tBound Artifact URI:\t\t" + binding.getBoundArtifact());
		
		return bindingConceptUri;
	}

	/**
	 * Creates a server-made requirement binding with only the HTTP 201 check. Unlike createBinding
	 * it sends no targetFolder, and it leaves configurationUrl as the current configuration for
	 * the rest of the test.
	 */
	protected String createBindingMinimalChecks(String configurationUrl,
			Module module, String parentBinding, RelativeBindingTargetPosition relativeTargetPosition)
					throws Exception {

		setCurrentConfiguration(configurationUrl);

		String requestUrl = parentBinding;
		if(relativeTargetPosition != null) {
			requestUrl = addParameter(requestUrl, "relativeTargetPosition", relativeTargetPosition.getParameterName());
		}

		ObjectType type = getObjectType(project, "Actor");
		com.ibm.rdm.fronting.server.common.modules.Binding binding = createRequirementBinding(project, type, "BRM_requirement");
		String bindingConceptUri = fixture.createResource(repository, requestUrl, project, configurationUrl,
				BaseJenaServiceClient.serialize(binding.getModel()), 201);

		waitForQueryScopeEvent();
		think();//HOW MUCH TIME NEEDED?

		return bindingConceptUri;
	}

	protected void updateBinding(String configurationUrl, Module module, com.ibm.rdm.fronting.server.common.modules.Binding binding)
			throws Exception {
		
		// Updating a binding with new artifact values must not change the module or the bound
		// artifact's concept URI, but must give that artifact a new version.
		String bindingConceptUri = binding.getUrl();
		String boundArtifactConceptUri = binding.getBoundArtifact();
		String boundArtifactVersionUri1 = vvcFixture.getVersion(repository, configurationUrl, boundArtifactConceptUri);
		
		// GET the bound artifact
		resourceFixture.doGet(boundArtifactConceptUri);
		Model model = resourceFixture.getModel();
		// The stored artifact supplies the process area and type, so the PUT body keeps them and
		// changes only the format and title.
		com.hp.hpl.jena.rdf.model.Resource resource = model.getResource(boundArtifactConceptUri);

		// Construct a new binding model with updated property values
		com.ibm.rdm.fronting.server.common.modules.Binding artifact = new com.ibm.rdm.fronting.server.common.modules.Binding();
		artifact.setUrl("");
		artifact.setProcessArea(resource.getProperty(RRMOperation.processArea).getResource().getURI());
		artifact.setModule(module.getUrl());

		artifact.addOfType(resource.getProperty(RRMRequirements.ofType).getResource().getURI());
		// The type system is read for the current configuration. The format attribute's value is
		// the ArtifactFormats type URI with "#Text" appended.
		TestProjectTypeSystem typeSystem = ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, project, getCurrentConfiguration());
		String artifactFormatDefinition = typeSystem.getWellKnownType(RRMType.WellKnownAttributeDefinition.ArtifactFormat).getURI();
		String artifactFormatsDefinition = typeSystem.getWellKnownType(RRMType.WellKnownAttributeType.ArtifactFormats).getURI();
		artifact.addAttrVal(artifactFormatDefinition, artifactFormatsDefinition+"#Text", Attribute.Type.RESOURCE);
		String titleDefinition = typeSystem.getWellKnownType(RRMType.WellKnownAttributeDefinition.Title).getURI();
		artifact.addAttrVal(titleDefinition, "b1v2");

		// Update the binding
		fixture.updateBinding(repository, project, binding.getUrl(), artifact.getModel(), 200);
		// The headers belong to the fixture's last request, so they must be read before any
		// further fixture call replaces it.
		Map<String, String> headers = fixture.getRmo().getResponseHeaderAttributes();
		String location = headers.get("Location");
		String etagAfterPut = headers.get("ETag");
		
		assertEquals("Location matches Binding URL", binding.getUrl(), location);

		vvcFixture.getVersion(repository, configurationUrl, bindingConceptUri);
		com.ibm.rdm.fronting.server.common.modules.Binding binding2 = fixture.getBinding(bindingConceptUri);
// Read right after the GET for the same reason: the next fixture call would replace these headers.
String etagFromGet = (String) fixture.getRmo().getResponseHeaderAttributes().get("ETag");
assertEquals("Etag on GET should match what was returned from last PUT.",
		etagAfterPut, etagFromGet);
		assertEquals("The module should not have changed", binding.getModule(), binding2.getModule());
		assertEquals("The bound artifact should always be the concept URI", boundArtifactConceptUri, binding2.getBoundArtifact());

		String boundArtifactVersionUri2 = vvcFixture.getVersion(repository, configurationUrl, boundArtifactConceptUri);
		// compareVersionsWithStorageGET asserts the two version URIs differ, so the update must
		// have produced a new artifact version while the type, module and wrapper properties stay
		// the same.
		compareVersionsWithStorageGET("Bound Artifact Versions should be equal.", boundArtifactVersionUri1, boundArtifactVersionUri2, boundArtifactConceptUri);

		assertQueryScopeContains(configurationUrl, module.getAssetFolder(), module.getAssetFolder());
		// The superseded artifact version must have left the query scope, and the new one, along
		// with the current bookmark version, must be in it.
		assertQueryScopeDoesNotContain(configurationUrl, boundArtifactConceptUri, boundArtifactVersionUri1); 
		assertQueryScopeContains(configurationUrl, boundArtifactConceptUri, boundArtifactVersionUri2);

		// Get the bookmark on the bound artifact
		String boundArtifactBookmarkConceptUri = boundArtifactConceptUri.replaceFirst("resources", "bookmarks");
		String boundArtifactBookmarkVersionUri = vvcFixture.getVersion(repository, configurationUrl, boundArtifactBookmarkConceptUri);
		assertQueryScopeContains(configurationUrl, boundArtifactConceptUri.replaceFirst("resources", "bookmarks"), boundArtifactBookmarkVersionUri);
		
		vvcThink();		
		DescribeResult describeResource = QueryServiceClient
				.describeResource(bindingConceptUri, requirementsRepository, new RestMethodObject(getCurrentConfiguration()));

		DescribeEntry firstDescribeEntry = describeResource
				.getFirstDescribeEntry("parentBinding");
		String parentBinding = firstDescribeEntry.getValue();
		// Requires the binding to sit directly under the structure, so this helper applies only to
		// top-level bindings.
		assertEquals("The binding should have the structure concept URI", module.getStructure().getUrl(), parentBinding);

		System.out.println("UPDATE BINDING"); 
		System.out.println("Module Concept URI:\t\t\t\t" + module.getUrl()); 
		System.out.println("\tStructure Concept URI:\t\t\t" + module.getStructure().getUrl()); 
		System.out.println("\t\tStructure Version URI:\t\t" +  vvcFixture.getVersion(repository, configurationUrl, module.getStructure().getUrl())); 
		System.out.println("\tBinding Concept URI:\t\t\t" + bindingConceptUri); 
		System.out.println("\t\tBinding Parent URI:\t\t" + parentBinding); 

		verifyViewResultBinding(getCurrentConfiguration(), module, bindingConceptUri);
	}

	/**
	 * Execute a text search. To search a folder subtree specify the base folder else specify null.
	 */
	protected QueryResults searchText(String textToFind,
			Repository repository, String configuration, boolean isGlobalConfig, String project, String folder) {
		RestMethodObject rmo = null;
		if(isGlobalConfig) {
			rmo = new RestMethodObject();
			rmo.setGlobalConfiguration(configuration);
		} else {
			rmo = new RestMethodObject(configuration);
		}
		if(project != null) {
			rmo.getRequestHeaderAttributes().put("net.galbenia.jfs.owning-context",project);
		}
		String folderTargetQuery = (folder != null) ? "nav:parent=<" + folder + ">" : null;
		String textSearch = "(content:" + textToFind + "*)";
		return QueryServiceClient.query(textSearch, folderTargetQuery, null, null, repository, rmo);
	}

	/**
	 * A fixed three-second pause. If the thread is interrupted, the pause ends early and the
	 * interrupt is not rethrown.
	 */
	protected static final void vvcThink() {
		try {
			Thread.sleep(3000); 
		} catch (InterruptedException e) {}
	}

	/**
	 * Waits the same fixed time rather than observing any event.
	 */
	public static final void waitForQueryScopeEvent() {
		vvcThink();
	}

	/**
	 * A reusable change set versioning scenario. Subclasses supply create, and may override
	 * update, for one resource type. run creates R0 in the default configuration, switches to a
	 * new change set, creates R1 there and checks which updates produce new versions. As an inner
	 * class it uses the enclosing test's repository, vvcFixture and current configuration.
	 */
	public abstract class TestChangesetVersioning {
	
		/** configurationUrl used for "default" change sets */
		protected final String configurationUrlDefault;
	
		/** non-null if setup code has succeeded in creating a new change set URL */
		protected String configurationUrlChangeset = null;
	
		/**
		 * Shadows the enclosing test's fixture, so unqualified fixture calls in this class go to
		 * the resource fixture that was passed in.
		 */
		protected final IRestFixture fixture;
		
		/**
		 * Captures the current configuration at construction time. run restores it when it
		 * finishes.
		 */
		public TestChangesetVersioning(IRestFixture fixture) throws Exception {
			configurationUrlDefault = getCurrentConfiguration();
			assertNotNull(configurationUrlDefault);
			assertNotNull(fixture);
			this.fixture = fixture;
		}
	
		/**
		 * Create operations against the fixture should be implemented here, and nowhere else.
		 * @param res identifies the resource
		 * @param identfierText the title of the resource to create
		 * @return newly created resource URI
		 */
		abstract String create(Resource res, String identfierText) throws Exception;
	
		/**
		 * Update operations against the fixture should be implemented here, and nowhere else.
		 * @param res identifies the resource
		 * @param identfierText text used in the updated title of the resource
		 */
		void update(Resource res, String identfierText) throws Exception {
			// Reads the resource into fixture state, changes only its title and writes it back
			// with the same state.
			fixture.doGet(res.getUri());
			fixture.setTitle("UpdatedTitle_" + identfierText);
			fixture.doPut();
		}
	
		// cannot invoke create or any other Test method directly; instead use wrappers!
	
		private ResourceImpl invokeCreate(String name, String title) throws Exception {
			// Titles carry the resource name and a counter, so each request is distinguishable.
			// Fixture state is cleared after each operation so later requests start fresh. The
			// returned copy's constructor asserts that the first version equals the concept URI.
			ResourceImpl res = new ResourceImpl(name);
			title = res.makeTitle(title);
			String uri = create(res, title);
			fixture.clearFixtureState();
			return new ResourceImpl(res, uri);
		}
	
		/**
		 * A null expectedVersion skips the check. Otherwise the version after the update must
		 * equal it, and the title serves as the assertion message.
		 */
		private String invokeUpdate(ResourceImpl res, String expectedVersion, String title) throws Exception {
			title = res.makeTitle(title);
			update(res, title);
			fixture.clearFixtureState();
			String version = res.getVersion();
			if (expectedVersion != null)
				assertEquals(title, expectedVersion, version);
			return version;
		}
	
		/**
		 * Handle for a resource under test, exposing its concept URI and the version URI it has in
		 * the current configuration.
		 */
		abstract class Resource {
			public final String name;
			
			public Resource(String name) {
				this.name = name;
			}
	
			/** @return the Concept URI of the resource */
			public abstract String getUri();
	
			/** @return the Version URI of the most recent version of the resource */
			public abstract String getVersion() throws Exception;
		}
	
		/**
		 * verno counts the titles made for this resource. The URI is null until creation succeeds.
		 */
		private class ResourceImpl extends Resource {
			public final String uri;
			protected int verno;
	
			/** creation constructor */
			ResourceImpl(String name) {
				super(name);
				verno = 0;
				uri = null;
			}
	
			/** clone-update constructor */
			ResourceImpl(ResourceImpl rhs, String uri) throws Exception {
				super(rhs.name);
				verno = rhs.verno;
				this.uri = uri;
				// The created URI must be an absolute https URI.
				assertTrue(uri != null && uri.startsWith("https://"));
				assertEquals("Initial version should be the conceptUri", uri, getVersion());
			}
	
			public String makeTitle(String title) {
				// For example, title "T", name "R0" and verno 0 give "T R0v0", and verno becomes
				// 1.
				return String.format("%s %sv%d", title, name, verno++);
			}
	
			@Override
			public String getUri() { 
				assertNotNull(uri);
				return uri;
			}
	
			@Override
			public String getVersion() throws Exception {
				assertNotNull(uri);
				// The version is looked up in whichever configuration is current when called, so
				// the same resource can report different versions before and after run switches to
				// the change set.
				String versionUri = vvcFixture.getVersion(repository, getCurrentConfiguration(), uri);
				assertNotNull(versionUri);
				return versionUri;
			}
		}
	
		/**
		 * The order matters. R0 must exist before the change set is made so it is visible there
		 * unchanged, and the first update in the change set must produce a new version, while
		 * later ones must reuse it.
		 */
		public void run() throws Exception {
			ResourceImpl R0 = invokeCreate("R0", "Create a 1st Resource in the default change set");
	
			try {
				// A random UUID keeps change set names unique across runs.
				String newChangeset = "version test changeset" + UUID.randomUUID().toString();
				configurationUrlChangeset = createChangeset(repository, configurationUrlDefault, newChangeset);
				assertFalse("Configuration url's must differ", configurationUrlChangeset.equals(configurationUrlDefault));
				// Waits two seconds longer than the usual think time so the new change set is
				// ready before it becomes current.
				thinkPlus(2000L);
				assertNotNull("configuration for change set created", configurationUrlChangeset);
				setCurrentConfiguration(configurationUrlChangeset);
	
				fixture.doGet(R0.uri);
				// The change set must serve R0 at its original concept URI, and R0's version must
				// still be that URI because it has not changed there.
				assertEquals("resource should be visible in the change set, with original unchanged Concept.", R0.uri, fixture.getResponseHeader("Location"));
				assertEquals("unchanged resource should have same version regardless of configuration", R0.uri, R0.getVersion());
	
				ResourceImpl R1 = invokeCreate("R1", "Create a 2nd Resource, this one in a new change set");
	
				// The first change to R0 inside the change set must create a new version distinct
				// from its concept URI.
				String V0 = invokeUpdate(R0, null, "Update 1st resources in the context of the *new* change set");
				assertFalse("Verify that R0 had a new version created since it was the first time it was modified in the Changeset CS1.", V0.equals(R0.uri));
	
				assertFalse("Verify that R0 and R1 differ in uri", R0.uri.equals(R1.uri));
				assertFalse("Verify that R0 and R1 differ in version", R0.uri.equals(V0));
	
				// Two more rounds: R0 must keep the version V0, and R1, created inside the change
				// set, must keep its concept URI as its version.
				for (int i = 0; i < 2; ++i) {
					invokeUpdate(R0, V0, "Multiple subsequent updates of R0 should not create a new version");
					invokeUpdate(R1, R1.uri, "Multiple updates of R1 should not create a new version");
				}
			} finally {
				// Restores the default configuration even when an assertion fails, so later tests
				// do not run inside the change set.
				setCurrentConfiguration(configurationUrlDefault);
			}
		}
	}

	/**
	 * Builds diff service URLs.
	 */
	public static class DifferenceUrl {
		
		/** Concept String. */
		private final String conceptUri;
		
		/**
		 * The 'from' argument of the last diff URL made.
		 */
		public String from;
		
		/**
		 * The 'to' argument of the last diff URL made.
		 */
		public String to;
		
		/**
		 * UTF-8 encodes the parameter.
		 * 
		 * @param parameter - string to encode
		 * @return - encoded string, or the parameter unchanged if encoding is unsupported
		 */
		private String encode(String parameter) {
			// Returns the value unencoded only if UTF-8 is unsupported.
			try {
				return URLEncoder.encode(parameter, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return parameter;
			}
		}
		
		/**
		 * Makes string containing concept url, diff criteria (version or
		 * configuration) and parameter.
		 * 
		 * @param diffBy diff criteria (version or configuration).
		 * @param parameter - parameter
		 * @return - full string containing parameters
		 */
		private String makeArg(String diffBy, String parameter) {
			assertTrue(diffBy.equals("vvc.version") || diffBy.equals("vvc.configuration"));
			StringBuilder buff = new StringBuilder();
			buff.append(conceptUri);
			buff.append('?');
			buff.append(diffBy);
			buff.append('=');
			buff.append(parameter);

			return buff.toString();
		}
		
		/**
		 * Makes a diff url builder.
		 * 
		 * @param conceptUri - concept url
		 * @param diffWhat - diff target(structure or artifact).
		 * 
		 */
		public DifferenceUrl(String diffWhat, String conceptUri) {
			// diffWhat becomes the path segment after the diff service URL and is limited to these
			// two targets.
			assertTrue(diffWhat.equals("structure") || diffWhat.equals("artifact"));
			this.diffWhat = diffWhat;
			this.conceptUri = conceptUri;
		}
		
		
		private final String diffWhat;
		
		/**
		 * Makes diff url string.
		 * 
		 * @param diffBy diff criteria(version or configuration)
		 * @param value1 - first argument of diff.
		 * @param value2 - second argument of diff.
		 * @return diff url string
		 */
		public String makeDiffUri(String diffBy, String value1, String value2) {
			// Uses the same criterion for both sides, e.g. two version URIs or two configurations.
			return makeDiffUri(diffBy, value1, diffBy, value2);
		}
		
		/**
		 * Makes diff url string.
		 * 
		 * @param diffByFrom - diff criteria for 'from' argument of diff.(version or configuration)
		 * @param fromValue - 'from' argument of diff.
		 * @param diffByTo - diff criteria for 'to' argument of diff.(version or configuration)
		 * @param toValue - 'to' argument of diff.
		 * @return diff url string
		 */
		public String makeDiffUri(String diffByFrom, String fromValue, String diffByTo, String toValue) {
			// Stores the unencoded arguments in the public fields so callers can inspect the last
			// pair built; each call overwrites them. The arguments above give diffUrl +
			// "/artifact?from=https%3A%2F%2Fh%2Frm%2Fresources%2FA%3Fvvc.version%3DV1&to=...".
			from = makeArg(diffByFrom, fromValue);
			to = makeArg(diffByTo, toValue);
			StringBuilder buff = new StringBuilder();
			
			// This static nested class reads repository without an instance, so repository must be
			// a static field of the enclosing test hierarchy.
			buff.append(repository.getDiffUrl());
			buff.append('/');
			buff.append(diffWhat);
			buff.append("?from=");
			buff.append(encode(from));
			buff.append("&to=");
			buff.append(encode(to));
			
			return buff.toString();
		}
		

	}
}
