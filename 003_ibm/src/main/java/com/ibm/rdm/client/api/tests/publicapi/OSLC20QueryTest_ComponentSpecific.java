package com.ibm.rdm.client.api.tests.publicapi;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.ViewServiceClient;
import com.ibm.rdm.client.api.tests.ServerTestCase;
import com.ibm.rdm.client.api.tests.TestProperties;
import com.ibm.rdm.client.api.tests.components.ComponentProjectsFixture;
import com.ibm.rdm.client.api.tests.components.RootProjectContextInfo;
import com.ibm.rdm.client.api.tests.fixture.GlobalConfigurationFixture;
import com.ibm.rdm.client.api.tests.fixture.LocalContextInfo;
import com.ibm.rdm.client.api.tests.fixture.expectation.StatusCodeExpectation;
import com.ibm.rdm.client.api.tests.model.jazz.TestDataBuilder;
import com.ibm.rdm.client.api.tests.views.OslcQueryHelper;
import com.ibm.rdm.client.api.tests.views.ViewTestCase;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.views.OslcResultsParser;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.common.xml.jfs.Link;
import com.ibm.rdm.fronting.server.common.xml.jfs.LinksDocument;
import com.ibm.rdm.fronting.server.common.xml.oslc.ServiceProvider;
import com.ibm.rdm.fronting.server.common.xml.oslc.ServiceProviderCatalogDocument;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLCUtil;
import com.ibm.rdm.fronting.server.services.vvc.IConfiguration;
import com.ibm.rdm.fronting.server.services.vvc.vvcclasses.GlobalConfiguration;
import com.ibm.rdm.rql.expr.value.Param;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OSLC20QueryTest_ComponentSpecific extends OSLC20Test {

	// basic test fixtures
	private GlobalConfigurationFixture gcFixture = null;
	private ComponentProjectsFixture cmpProjectFixture = null;
	static StatusCodeExpectation EXPECT_OK = new StatusCodeExpectation(new int[] { 200 });
	static StatusCodeExpectation EXPECT_CREATED = new StatusCodeExpectation(new int[] { 201 });

	private final OslcQueryHelper oslc = OslcQueryHelper.getInstance();

	private final TestDataBuilder viewTestDataBuilder;

	/**
	 * Each test run generates a new link type
	 */
	private final String CUSTOM_LINK_SAME_AS_URL;
	private final String CUSTOM_LINK_SLUG;

	// test model config
	private final String[] EXPECT_NONE = new String[0];

	/**
	 * Helper class to record artifact URLs and IDs
	 */
	public static class ArtifactInfo implements Comparable<ArtifactInfo> {
		final String url;
		final BigInteger id;

		public ArtifactInfo(String url, BigInteger id) {
			this.url = url;
			this.id = id;
		}

		/**
		 * Orders by artifact ID
		 */
		@Override
		public int compareTo(ArtifactInfo that) {
			// Ties are possible if IDs repeat; then the sort keeps their relative order.
			return id.compareTo(that.id);
		}

		@Override
		public String toString() {
			return id + " : " + url;
		}

	}

	public OSLC20QueryTest_ComponentSpecific(String name) {
		super(name);

		viewTestDataBuilder = new TestDataBuilder(this,trackAndDelete);
		CUSTOM_LINK_SAME_AS_URL = makeUniqueSameAs("https://example.com/types#customLink");
		// The slug is the fragment after "#", used as the local name of the custom: prefix in
		// queries. This assumes the unique same-as URL keeps exactly one "#".
		CUSTOM_LINK_SLUG = CUSTOM_LINK_SAME_AS_URL.split("#")[1];
	}

	@Override
	public void setUp() throws Exception {

		// Must run before super.setUp(), which builds its environment from these settings; no
		// standalone project area is created because the component fixtures create their own
		// projects.
		enableComponentsOptOut();
		shouldCreateProjectArea = false;

		super.setUp();
		cmpProjectFixture = new ComponentProjectsFixture(this);
		gcFixture = new GlobalConfigurationFixture(this);

		// Builds the data after both fixtures exist, since buildTestModel uses them.
		buildTestModel();
	}

	/**
	 * Make sure that the URI for query results has the right format.
	 * 
	 * Backing project: P1_...
	 * 
	 * @see OSLC20QueryTest_ComponentSpecific#buildTestModel()
	 */
	public void testQueryResourceResultsURI() throws Exception {

		String q = buildQuery(rp1, "oslc.prefix", oslc.commonPrefixes(), "oslc.select", "dcterms:title, dcterms:identifier", "oslc.where",
				"rdf:type=<http://open-services.net/ns/rm#Requirement>");

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("OSLC-Core-Version", "2.0");

		RestMethodObject rmo = new RestMethodObject();
		rmo.setGlobalConfiguration(gc.getUri());
		rmo.setRequestHeaderAttributes(headers);

		RestResponse response = ViewServiceClient.get(ViewTestCase.getRepository(), rmo, null, q);
		assertEquals(200, response.getResponseCode());

		InputStream is = response.getStream();

		Model model = RRMModel.initialiseRRMModel();
		model.read(is,"");

		/*
		 * The only member is the results container
		 */
		ResIterator resources = model.listResourcesWithProperty(RDFS.member);
		// Only the first resource with rdfs:member is checked; an empty model makes next() throw
		// NoSuchElementException.
		Resource firstResource = resources.next();

		String resourceUri = firstResource.getURI();
		// The expected results URI is the repository's "views" URL plus the OSLC query parameters
		// for the JTS project behind rp1, with the project URI encoded.
		String expectedQueryBase = ViewTestCase.getRepository().getUrl() + "views" + OSLCUtil.getOSLCQueryBaseParams(Boolean.TRUE.toString(), Param.safeEncode(ComponentProjectUris.jtsProjectFromComponentRootProject(rp1.getUri()))); 
		assertTrue("Unexpected resutsl resource URI ", resourceUri.equals(expectedQueryBase));
	}

	/**
	 * Make sure that queries in the context of a Global Configuration return
	 * results from the underlying components.
	 * 
	 * Backing project: P1_...
	 * 
	 * @see OSLC20QueryTest_ComponentSpecific#buildTestModel()
	 */
	public void testQueryInGC_SameProject_MultipleComponents() throws Exception {

		String q = buildQuery(rp1, "oslc.prefix", oslc.commonPrefixes(), "oslc.select", "dcterms:title, dcterms:identifier", "oslc.where",
				"rdf:type=<http://open-services.net/ns/rm#Requirement>");

		/* Query everything in P1 (R5 and R6 belong to P2) */
		QueryResults queryResults = executeQueryInConfiguration(q, gc.getUri());
		// Only P1's components are queried here, so R5 and R6 from C3 are not expected even though
		// the GC contains C3.
		verifyResults(queryResults, buildExpected(artifactInfoMap, "R1", "R2", "R3", "R4"), false);

		/* Query a subset of the artifacts R3 - R4 */
		q = buildQuery(rp1, "oslc.prefix", oslc.commonPrefixes(), "oslc.select", "dcterms:title, dcterms:identifier", "oslc.where", "dcterms:identifier>"
				+ artifactInfoMap.get("R2").id, "oslc.orderBy", "+dcterms:identifier");
		queryResults = executeQueryInConfiguration(q, gc.getUri());
		// With assertOrder true the order must match; +dcterms:identifier sorts ascending, which
		// is also the R-key order.
		verifyResults(queryResults, buildExpected(artifactInfoMap, "R3", "R4"), true);

		/* Query a specific artifact (R2) */
		q = buildQuery(rp1, "oslc.prefix", oslc.commonPrefixes(), "oslc.select", "dcterms:title, dcterms:identifier", "oslc.where", "dcterms:identifier="
				+ artifactInfoMap.get("R2").id, "oslc.orderBy", "+dcterms:identifier");
		queryResults = executeQueryInConfiguration(q, gc.getUri());
		verifyResults(queryResults, buildExpected(artifactInfoMap, "R2"), true);

		/* Query the second project (P2) */
		q = buildQuery(rp2, "oslc.prefix", oslc.commonPrefixes(), "oslc.select", "dcterms:title, dcterms:identifier", "oslc.where", "dcterms:identifier in ["
				+ artifactInfoMap.get("R5").id + "," + artifactInfoMap.get("R6").id + "]");
		queryResults = executeQueryInConfiguration(q, gc.getUri());
		verifyResults(queryResults, buildExpected(artifactInfoMap, "R5", "R6"), false);

	}

	/**
	 * Create several links in the same project, but using different component
	 * configurations, make sure that links are visible in the context of a
	 * different component configuration.
	 * 
	 * Backing project: P1_...
	 * 
	 * @see OSLC20QueryTest_ComponentSpecific#buildTestModel()
	 */
	public void testLinkQueryInGC_SameProject_MultipleComponents() throws Exception {

		// Each check lists, for links that target the given artifact, which sources are expected
		// through rm links, through dcterms:references and through the custom link type.
		verifyLinks(rp1, "R1",
				LT("R2", "R3"),
				R(EXPECT_NONE),
				C(EXPECT_NONE));
		
		verifyLinks(rp1, "R2",
				LT("R1"),
				R("R3"),
				C("R3", "R4"));
		
		verifyLinks(rp1, "R3",
				LT("R1"),
				R("R2"),
				C("R2"));
		
		verifyLinks(rp1, "R4",
				LT(EXPECT_NONE),
				R(EXPECT_NONE),
				C("R2"));
		
		verifyLinks(rp1, "R5",
				LT("R1"),
				R("R3"),
				C(EXPECT_NONE));
		
		verifyLinks(rp1, "R6",
				LT(EXPECT_NONE),
				R("R2"),
				C("R3","R4"));
		
		/* Project 2 Queries */
		
		verifyLinks(rp2, "R1",
				LT("R5"),
				R(EXPECT_NONE),
				C(EXPECT_NONE));

		verifyLinks(rp2, "R2",
				LT(EXPECT_NONE),
				R("R6"),
				C(EXPECT_NONE));

		verifyLinks(rp2, "R3",
				LT(EXPECT_NONE),
				R("R5"),
				C("R6"));

		verifyLinks(rp2, "R4",
				LT(EXPECT_NONE),
				R(EXPECT_NONE),
				C("R6"));

		verifyLinks(rp2, "R5",
				LT(EXPECT_NONE),
				R(EXPECT_NONE),
				C(EXPECT_NONE));

		verifyLinks(rp2, "R6",
				LT(EXPECT_NONE),
				R(EXPECT_NONE),
				C(EXPECT_NONE));

	}

	/**
	 * Runs three queries for one target artifact, one for each way a link is represented, each in
	 * the GC context. Expected sources are compared without order.
	 */
	private void verifyLinks(RootProjectContextInfo queryProviderContext, String linkedArtifactId, String[] expectedRmLinks, String[] expectedReferencesLinks, String[] expectedCustomLinks)
			throws Exception {
		String q;
		QueryResults queryResults;
		/* Links are represented using RRM Link objects */
		q = buildQuery(queryProviderContext, "oslc.prefix", oslc.commonPrefixes() + ",rmtypes=<" + XmlNamespaces.RRS30Types.getURL() + ">", "oslc.select", "dcterms:title, dcterms:identifier, rmtypes:Link",
				"oslc.where",
				"rmtypes:Link in [<" + artifactInfoMap.get(linkedArtifactId).url + ">]");
		queryResults = executeQueryInConfiguration(q, gc.getUri());
		verifyResults(queryResults, buildExpected(artifactInfoMap, expectedRmLinks), false);

		/* Links are represented using dcterms:references */
		q = buildQuery(queryProviderContext, "oslc.prefix", oslc.commonPrefixes(), "oslc.select", "dcterms:title, dcterms:identifier, dcterms:references",
				"oslc.where",
				"dcterms:references in [<" + artifactInfoMap.get(linkedArtifactId).url + ">]");
		queryResults = executeQueryInConfiguration(q, gc.getUri());
		verifyResults(queryResults, buildExpected(artifactInfoMap, expectedReferencesLinks), false);

		/* Links of the custom link type */

		q = buildQuery(queryProviderContext, "oslc.prefix", oslc.commonPrefixes() + ",custom=<https://example.com/types#>","oslc.select", "dcterms:title, dcterms:identifier, custom:" + CUSTOM_LINK_SLUG,
				"oslc.where",
				"custom:" + CUSTOM_LINK_SLUG	+ " in [<" + artifactInfoMap.get(linkedArtifactId).url + ">]");
		queryResults = executeQueryInConfiguration(q, gc.getUri());
		verifyResults(queryResults, buildExpected(artifactInfoMap, expectedCustomLinks), false);
	}

	RootProjectContextInfo rp1;

	RootProjectContextInfo rp2;

	GlobalConfiguration gc;

	/**
	 * Setup a model with two component root projects: P1 with the components
	 * C1 and C2, and P2 with the component C3. The projects behind C1 and C3
	 * are linked to each other.
	 * 
	 * In each component create a text artifact type and a custom link type
	 * (the link types share the same sameAs URL across components) and two
	 * artifacts.
	 * 
	 * The artifacts are named R1 to R6 in ascending ID order: R1, R2 in C1,
	 * R3, R4 in C2 and R5, R6 in C3.
	 * 
	 * Links:
	 * 
	 * R1 -> R2 : rm
	 * 
	 * R1 -> R3 : rm
	 * 
	 * R1 -> R5 : rm (cross project)
	 * 
	 * R2 -> R3 : references
	 * 
	 * R2 -> R4 : custom in C1
	 * 
	 * R2 -> R6 : references (cross project)
	 * 
	 * R3 -> R2 : custom in C2
	 * 
	 * R3 -> R6 : custom in C2
	 * 
	 * R5 -> R3 : references (cross project)
	 * 
	 * R6 -> R4 : custom in C3
	 */
	private void buildTestModel() throws Exception, URISyntaxException {

		/* Create the Root Projects */
		GlobalConfigurationFixture.ProjectDescriptor p1Descriptor = new GlobalConfigurationFixture.ProjectDescriptor("P1_" + System.currentTimeMillis());
		rp1 = cmpProjectFixture.createProject(p1Descriptor, 1);

		GlobalConfigurationFixture.ProjectDescriptor p2Descriptor = new GlobalConfigurationFixture.ProjectDescriptor("P2_" + System.currentTimeMillis());
		rp2 = cmpProjectFixture.createProject(p2Descriptor, 1);

		// refresh the repository after project creation
		repository.reset();

		LocalContextInfo cmp1 = rp1.getInitialLocalContextInfo();
		LocalContextInfo cmp2 = RootProjectContextInfo.getSecondComponent(rp1);
		LocalContextInfo cmp3 = rp2.getInitialLocalContextInfo();

		// The JTS projects behind C1 and C3 must be linked to each other before cross-project
		// links and queries between P1 and P2 are expected to work.
		linkProjectsForComponents(cmp1, cmp3); // P1 <-> P2

		ObjectType ot_cmp1 = gcFixture.createTextArtifactType(cmp1, "OT_comp1_" + System.currentTimeMillis());
		// All three components get a link type with the same same-as URL, so one custom:<slug>
		// query should match custom links created with any of these types.
		String lt_cmp1 = createCustomLinkType(cmp1, CUSTOM_LINK_SAME_AS_URL);
		Map<String, Artifact> cmp1Artifacts = gcFixture.createArtifacts(cmp1, 2, ot_cmp1, 201);

		ObjectType ot_cmp2 = gcFixture.createTextArtifactType(cmp2, "OT_comp2_" + System.currentTimeMillis());
		String lt_cmp2 = createCustomLinkType(cmp2, CUSTOM_LINK_SAME_AS_URL);
		Map<String, Artifact> cmp2Artifacts = gcFixture.createArtifacts(cmp2, 2, ot_cmp2, 201);

		ObjectType ot_cmp3 = gcFixture.createTextArtifactType(cmp3, "OT_comp3_" + System.currentTimeMillis());
		String lt_cmp3 = createCustomLinkType(cmp3, CUSTOM_LINK_SAME_AS_URL);
		Map<String, Artifact> cmp3Artifacts = gcFixture.createArtifacts(cmp3, 2, ot_cmp3, 201);

		artifactInfoMap = buildInfoMap(cmp1, cmp2, cmp3, cmp1Artifacts, cmp2Artifacts, cmp3Artifacts);

		gc = gcFixture.createGC("GC1");
		// Add contributions
		gc.getContributionMembers().add(new IConfiguration.Contribution(GlobalConfigurationFixture.generateUniqueContributionUrl(),
				cmp1.getLocalConfigUrl(), "0"));
		gc.getContributionMembers().add(new IConfiguration.Contribution(GlobalConfigurationFixture.generateUniqueContributionUrl(),
				cmp2.getLocalConfigUrl(), "0"));
		gc.getContributionMembers().add(new IConfiguration.Contribution(GlobalConfigurationFixture.generateUniqueContributionUrl(),
				cmp3.getLocalConfigUrl(), "0"));

		// Contributions are only stored on the server by this update; the returned object replaces
		// gc so later link creation and queries use the saved configuration's URI.
		gc = gcFixture.updateGC(gc, false);

		/* R1 -> R2 */
		createRmLinkToLink("R1", "R2", cmp1, artifactInfoMap);
		/* R1 -> R3 */
		createRmLinkToLink("R1", "R3", cmp1, artifactInfoMap);
		/* R1 -> R5 (cross project P1 -> P2) */
		createRmLinkToLink("R1", "R5", cmp1, artifactInfoMap);

		/* R2 -> R3 */
		createOslcReferencesLink("R2", "R3", cmp1, artifactInfoMap);
		/* R2 -> R4 (custom link type from C1) */
		createCustomLink("R2", "R4", lt_cmp1, cmp1, artifactInfoMap);
		/* R2 -> R6 (cross project P1 -> P2) */
		createOslcReferencesLink("R2", "R6", cmp1, artifactInfoMap);

		/* R3 -> R2 */
		createCustomLink("R3", "R2", lt_cmp2, cmp2, artifactInfoMap);
		/* R3 -> R6 */
		createCustomLink("R3", "R6", lt_cmp2, cmp2, artifactInfoMap);

		/* R5 -> R3 (cross project P2 -> P1) */
		createOslcReferencesLink("R5", "R3", cmp1, artifactInfoMap);

		/* R6 -> R4 (custom link type from C3) */
		createCustomLink("R6", "R4", lt_cmp3, cmp3, artifactInfoMap);

		// Waits after creating data, before the test queries run.
		think();
	}

	private String createCustomLinkType(LocalContextInfo componentContext, String sameAsUrl) {
		return viewTestDataBuilder.linkType(componentContext.getProjectUrl(), componentContext.getLocalConfigUrl(),  makeUniqueName("CUSTOM LINK"), "", "", "", sameAsUrl);
	}

	private void createCustomLink(String from, String to, String linkTypeUri, LocalContextInfo componentContext, Map<String, ArtifactInfo> artifactInfoMap)
			throws Exception {

		// Called only for its effect; the types it returns are not used for custom links.
		gcFixture.wellKnownTypesFor(componentContext);

		String gcUri = null;
		// gc is still null if a link is created before the GC exists; then no GC URI is passed.
		// Links in buildTestModel are created after gc is set.
		if (gc != null)
			gcUri = gc.getUri();

		viewTestDataBuilder.link(artifactInfoMap.get(from).url, from + "->" + to, artifactInfoMap.get(to).url, linkTypeUri, false, false, componentContext.getProjectUrl(),
				componentContext.getLocalConfigUrl(), 201, gcUri);
	}

	/**
	 * @param from
	 *            Source artifact key (R1, R2, etc.)
	 * @param to
	 *            Target artifact key (R1, R2, etc.)
	 * @throws Exception
	 */
	private void createOslcReferencesLink(String from, String to, LocalContextInfo componentContext, Map<String, ArtifactInfo> artifactInfoMap)
			throws Exception {

		GlobalConfigurationFixture.WellKnownTypeUrls types = gcFixture.wellKnownTypesFor(componentContext);
		String gcUri = null;
		if (gc != null)
			gcUri = gc.getUri();

		viewTestDataBuilder.oslclink(artifactInfoMap.get(from).url, from + "->" + to, artifactInfoMap.get(to).url, types.ReferencesLink, false, false,
				componentContext.getProjectUrl(),
				componentContext.getLocalConfigUrl(),
				types.dcTitle, gcUri);
	}

	/**
	 * @param from
	 *            Source artifact key (R1, R2, etc.)
	 * @param to
	 *            Target artifact key (R1, R2, etc.)
	 * @throws Exception
	 */
	private void createRmLinkToLink(String from, String to, LocalContextInfo componentContext, Map<String, ArtifactInfo> artifactInfoMap)
			throws Exception {

		GlobalConfigurationFixture.WellKnownTypeUrls types = gcFixture.wellKnownTypesFor(componentContext);
		String gcUri = null;
		String configuration = componentContext.getLocalConfigUrl();

		if (gc != null) {
			gcUri = gc.getUri();
		}
		
		viewTestDataBuilder.link(artifactInfoMap.get(from).url, from + "->" + to, artifactInfoMap.get(to).url, types.LinksLink, false, false,
				componentContext.getProjectUrl(), configuration, 201,
				gcUri);
	}

	/**
	 * Map from name (R1, R2, etc.) to {@link ArtifactInfo}
	 */
	Map<String, ArtifactInfo> artifactInfoMap;

	/**
	 * Links the JTS projects behind the two components to each other with
	 * related-to links in both directions.
	 * 
	 * @param rp1
	 * @param rp2
	 * @throws URISyntaxException
	 */
	private void linkProjectsForComponents(LocalContextInfo rp1, LocalContextInfo rp2) throws URISyntaxException {

		String proj1JtsUrl = ComponentProjectUris.jtsProjectFromComponentRootProject(rp1.getProjectUrl());
		String proj2JtsUrl = ComponentProjectUris.jtsProjectFromComponentRootProject(rp2.getProjectUrl());

		// Each link points from one project to the other and carries the target project's service
		// provider. A missing catalog entry makes getServiceProvider return null, and new
		// URI(null) then throws.
		Link linkP1toP2 = new Link(null, new URI(proj1JtsUrl), LinksDocument.LinkType.RELATED_TO, new ServiceProvider("P1=>P2 relatedTo", new URI(proj2JtsUrl), new URI(getServiceProvider(proj2JtsUrl))));
		Link linkP2toP1 = new Link(null, new URI(proj2JtsUrl), LinksDocument.LinkType.RELATED_TO, new ServiceProvider("P2=>P1 relatedTo", new URI(proj1JtsUrl), new URI(getServiceProvider(proj1JtsUrl))));

		viewTestDataBuilder.createProjectLink(rp1.getProjectUrl(), rp1.getLocalConfigUrl(), linkP1toP2);
		viewTestDataBuilder.createProjectLink(rp2.getProjectUrl(), rp2.getLocalConfigUrl(), linkP2toP1);

	}

	private void verifyResults(QueryResults queryResults, List<ArtifactInfo> expected, boolean assertOrder) {
		Map<String, ArtifactInfo> actual = buildArtifactInfoFromResults(queryResults);

		// The size check comes first, so extra or duplicate-free missing results fail here even
		// when every expected URL is present. Results are keyed by URL, so two rows with the same
		// URL count once.
		assertEquals(expected.size(), actual.size());

		for (ArtifactInfo expectedArtifact : expected) {
			assertTrue("Artifact (" + expectedArtifact + ") should be returned in results. " + "Results where: \n" + queryResults, actual.containsKey(expectedArtifact.url));
			ArtifactInfo actualArtifactFromResult = actual.get(expectedArtifact.url);

			assertEquals("Artifct Id '" + expectedArtifact.toString() + "' should be returned in results.", expectedArtifact.id, actualArtifactFromResult.id);
		}

		if (assertOrder) {
			for (int i = 0; i < expected.size(); i++) {
				ArtifactInfo expectedArtifact = expected.get(i);
				// Each result row binds the matched artifact to the variable "R1"; this "R1" is
				// the query's result variable, not the test artifact key R1. Result i must be
				// expected artifact i, so the expected list has to be given in the order the
				// query's oslc.orderBy produces.
				String uriInResult = queryResults.getResults().get(i).getUri("R1");
				assertEquals(expectedArtifact.url, uriInResult);
			}

		}
	}

	private String buildQuery(RootProjectContextInfo rp1, String... params) throws Exception {
		String queryUrl = discoverQueryCapability(rp1);

		String q = oslc.createOslcQuery(params);

		// Only the query string of the generated URL is kept; it is appended to the discovered
		// query capability URL with "&", which assumes that URL already carries a "?" query part.
		// A generated query with no "?" would throw ArrayIndexOutOfBoundsException here.
		String withoutServerUrl = q.split("\\?")[1];
		q = queryUrl + "&" + withoutServerUrl;
		return q;
	}

	/**
	 * Builds a {@link Map} relating test artifact keys (R1, R2, etc.) to
	 * {@link ArtifactInfo} objects that track an artifact's URI and ID
	 * 
	 * @param cmp1
	 * @param cmp2
	 * @param cmp3
	 * @param cmp1Artifacts
	 * @param cmp2Artifacts
	 * @param cmp3Artifacts
	 * @return
	 * @throws Exception
	 */
	private Map<String, ArtifactInfo> buildInfoMap(LocalContextInfo cmp1, LocalContextInfo cmp2, LocalContextInfo cmp3,
			Map<String, Artifact> cmp1Artifacts, Map<String, Artifact> cmp2Artifacts, Map<String, Artifact> cmp3Artifacts) throws Exception {

		List<ArtifactInfo> allArtifacts = Lists.newArrayList();

		allArtifacts.addAll(buildArtifactInfos(cmp1, cmp1Artifacts));
		allArtifacts.addAll(buildArtifactInfos(cmp2, cmp2Artifacts));
		allArtifacts.addAll(buildArtifactInfos(cmp3, cmp3Artifacts));

		/* Make order deterministic (ascending ID) */
		Collections.sort(allArtifacts);

		Map<String, ArtifactInfo> artifactInfoMap = Maps.newHashMap();

		int artifactCount = 1;
		// A counter starting at 1 gives "R1" to the smallest ID; with six artifacts the last key
		// is "R6".
		for (ArtifactInfo artifactInfo : allArtifacts) {
			artifactInfoMap.put("R" + artifactCount, artifactInfo);
			artifactCount++;
		}
		return artifactInfoMap;
	}

	private QueryResults executeQueryInConfiguration(String oslcQuery, String configContextUrl) throws Exception {

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("OSLC-Core-Version", "2.0");

		RestMethodObject rmo = new RestMethodObject();
		rmo.setGlobalConfiguration(configContextUrl);
		rmo.setRequestHeaderAttributes(headers);

		RestResponse response = ViewServiceClient.get(ViewTestCase.getRepository(), rmo, null, oslcQuery);
		assertEquals(200, response.getResponseCode());

		InputStream is = response.getStream();
		OslcResultsParser orp = new OslcResultsParser();
		return orp.parse(is);
	}

	/**
	 * Builds a map from artifact URL to {@link ArtifactInfo} for every query
	 * result.
	 */
	private Map<String, ArtifactInfo> buildArtifactInfoFromResults(QueryResults queryResults) {
		Map<String, ArtifactInfo> actual = Maps.newHashMap();

		for (Result result : queryResults.getResults()) {
			// "R1" is the query's result variable, not the test artifact key. The identifier is
			// read as a BigInteger, so a result without a numeric dcterms:identifier fails here
			// with an exception rather than an assertion.
			String url = result.getUri("R1");
			BigInteger id = new BigInteger(result.getString("R1.<http://purl.org/dc/terms/identifier>"));

			actual.put(url, new ArtifactInfo(url, id));

		}
		return actual;
	}

	/**
	 * Returns a list of {@link ArtifactInfo} for the artifact keys in
	 * artifactKeys with the key meanings from {@link #buildTestModel()}
	 * 
	 * @param artifactInfoMap
	 * @param artifactKeys
	 * @return
	 */
	private List<ArtifactInfo> buildExpected(Map<String, ArtifactInfo> artifactInfoMap, String... artifactKeys) {
		List<ArtifactInfo> list = Lists.newArrayList();
		for (String key : artifactKeys) {
			// A key that is not in the map adds null, which fails later in verifyResults with a
			// NullPointerException.
			list.add(artifactInfoMap.get(key));
		}
		return list;
	}

	private String discoverQueryCapability(RootProjectContextInfo rp1) throws Exception, IOException {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("OSLC-Core-Version", "2.0");
		Resource rootServicesResource = getRootServicesResourceFromServer(headers);

		DiscoveryHelper discoveryHelper = new DiscoveryHelper(this);

		Resource rmCatalogResource = discoveryHelper.getRMCatalogResourceFromRootServices(rootServicesResource, headers);
		Resource projectServiceProviderResource = discoveryHelper.getProjectCatalogResource(rp1.getUri(), rmCatalogResource, headers);

		return discoveryHelper.getOSLCV2QueryCapabilityURL(projectServiceProviderResource);
	}

	private List<ArtifactInfo> buildArtifactInfos(LocalContextInfo cmp1, Map<String, Artifact> cmp1Artifacts) throws Exception {

		List<ArtifactInfo> infos = Lists.newArrayList();

		GlobalConfigurationFixture.WellKnownTypeUrls types = gcFixture.wellKnownTypesFor(cmp1);
		for (String key : cmp1Artifacts.keySet()) {
			Artifact artifact = cmp1Artifacts.get(key);

			String artifactUrl = artifact.getUrl();
			// The ID comes from the artifact's dcterms:identifier attribute and must be numeric.
			BigInteger artifactId = new BigInteger(artifact.getAttribute(types.dcIdentifier).getAttrValue());

			infos.add(new ArtifactInfo(artifactUrl, artifactId));
		}
		return infos;
	}

	public String getServiceProvider(String project) {
		ServiceProvider serviceProvider = getServiceProviderObject(project);
		if (serviceProvider == null) {
			return null;
		}
		// Returns the services URL of the provider; null when no catalog entry matches.
		return serviceProvider.getServices().toString();
	}

	private ServiceProvider getServiceProviderObject(String project) {

		try {
			// Prepare to create service provider links between projects.
			String processAreaUrl = null;
			// Component project URIs are mapped to their JTS project area before matching catalog
			// entries; other URIs are used as they are.
			if (ComponentProjectUris.isComponentProjectUri(project))
				processAreaUrl = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(project);
			else
				processAreaUrl = project;

			ServiceProviderCatalogDocument catalog = getServiceProviderCatalog();

			for (ServiceProviderCatalogDocument.Entry entry : catalog.getEntries()) {
				ServiceProviderCatalogDocument.EntryElement e = entry.getEntryElement();
				if (e instanceof ServiceProvider) {
					ServiceProvider serviceProvider = (ServiceProvider) e;
					// The first provider whose details URI equals the project area wins.
					if (serviceProvider.getDetails().equals(new URI(processAreaUrl))) {
						return serviceProvider;
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a malformed URI, becomes unchecked so callers need no throws
			// clause.
			throw new RuntimeException(e);
		}

		return null;

	}

	private ServiceProviderCatalogDocument getServiceProviderCatalog() {
		try {
			// Assumes the configured server URL ends with "/".
			String rmCatalogUrl = TestProperties.getInstance().getServer() + "oslc_rm/catalog";
			RestResponse response = ServerTestCase.getResourceResponse(rmCatalogUrl, 200, null);
			return new ServiceProviderCatalogDocument(response.getStream());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Manual formatting helper
	 */
	private String[] C(String... artifactIds) {
		return artifactIds;
	}

	/**
	 * Manual formatting helper
	 */
	private String[] LT(String... artifactIds) {
		return artifactIds;
	}

	/**
	 * Manual formatting helper
	 */
	private String[] R(String... artifactIds) {
		return artifactIds;
	}

}
