package com.ibm.rdm.client.api.tests.publish;

import com.google.common.collect.Sets;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.tests.RequirementServiceTest;
import com.ibm.rdm.client.api.tests.TestProperties;
import com.ibm.rdm.client.api.tests.fixture.IOperationsFixture;
import com.ibm.rdm.client.api.tests.fixture.OperationsFixture;
import com.ibm.rdm.client.api.tests.process.WriteAccessTestCase;
import com.ibm.rdm.client.api.tests.trs.CoreUpdateEffectsOnBindingsTest;
import com.ibm.rdm.client.api.tests.util.ProjectTypeSystemBuilder;
import com.ibm.rdm.client.api.tests.util.TestProjectTypeSystem;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.util.CharUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.w3c.dom.Document;

/**
 * Tests of the publish ETL feeds against one shared project; each test pages through a feed and
 * some check which artifact URLs come back.
 */
public class PublishETLTests extends ReportTestCase {

	private final PublishFixture __publish = new PublishFixture(this);

	private String projectUrl = null;
	private Date start = null;
    private boolean async = TestProperties.getInstance().isRunningAsync();

	@Override
    protected void setUp() throws Exception {
    	// The start time is taken before setUp creates anything, so the "modified since start"
    	// feeds include whatever setUp and the test itself create.
    	this.start = Calendar.getInstance().getTime();
    	// Set before super.setUp() so the base class does not make a project of its own; this
    	// class uses the JKE project from the fixture.
    	shouldCreateProjectArea = false;
        super.setUp();
		moveRequirementsToFolder = TestProperties.getInstance().isMoveRequirementsToFolder();
        this.projectUrl = __publish.getJKEProjectCreateIfNotPresent();
        // A zero overlap period keeps earlier deletes from being reported again in a "modified
        // since" window.
        setServerProp("RDMPublishDeletesOverlapPeriod", "0");
    }

	/**
	 * Returns null because this class works only with the project URL from getProject().
	 */
	public Project getProjectPojo() {
		return null;
	}

	@Override
	public String getProject() {
		return this.projectUrl;
	}

	public void testGetAllLinkTypesPages() throws Exception {
        System.out.println("ETL: Getting link types pages...");
		this.__publish.retrieveAllPages(this.__publish.getPublishLinkTypesETLUrl(), this.async);
	}

	public void testGetAllResourcesPages() throws Exception {
        System.out.println("ETL: Getting resources pages...");
		this.__publish.retrieveAllPages(this.__publish.getPublishResourcesETLUrl(null), this.async);
	}

    public void testGetNoLinksResourcesPages() throws Exception {
		System.out.println("ETL: Getting resources pages without link info...");
		this.__publish.retrieveAllPages(this.__publish.getPublishResourcesNoLinksETLUrl(null, false), this.async);
	}

    public void testGetLinksOnlyResourcesPages() throws Exception {
		System.out.println("ETL: Getting link info for resources pages...");
		this.__publish.retrieveAllPages(this.__publish.getPublishResourcesLinksOnlyETLUrl(null), this.async);
	}

    public void testGetModifiedResourcesPages() throws Exception {
		System.out.println("ETL: Getting resources pages modified since "+start);
		this.__publish.retrieveAllPages(this.__publish.getPublishResourcesETLUrl(this.start), this.async);
	}

    public void testGetModifiedNoLinksResourcesPages() throws Exception {
		System.out.println("ETL: Getting resources pages (without link info) modified since "+start);
		this.__publish.retrieveAllPages(this.__publish.getPublishResourcesNoLinksETLUrl(this.start, false), this.async);
	}

    public void testGetModifiedLinksOnlyResourcesPages() throws Exception {
		System.out.println("ETL: Getting resources pages (link info only) modified since "+start);
		this.__publish.retrieveAllPages(this.__publish.getPublishResourcesLinksOnlyETLUrl(this.start), this.async);
	}

	/**
	 * Creates 110 requirements, deletes them all, then asks for everything modified since start,
	 * so the deleted entries must appear in the feed.
	 */
	public void testGetDeletedResourcesForETL() throws Exception {
		// create a set of requirements
		int numReqs = 110;
		System.out.println("ETL: Creating "+ numReqs +" requirements ");
		java.util.List<String> locations = createRequirements(numReqs, null, this.projectUrl);

		// 1 wait for 10 secs for the publishing to happen
        thinkPlus(10000);

		// 2 delete the requirements we just created
		System.out.println("ETL: Deleting the newly created requirements");
		// Deletes run only after the first wait, so the creates are likely published before the
		// deletes are.
		for (String location : locations) {
			deleteResource(location);
		}

		// 3 wait again for 15 sec to give a chance for the ETL to see these resources
        thinkPlus(15000);

		// 4 get the resources modified since the test started, including the deleted ones
		this.__publish.retrieveAllPages(this.__publish.getPublishResourcesETLUrl(this.start), this.async);
	}

    public void testGetDeletedResourceLinksForETLDefaultConfig() throws Exception {
        doTestGetDeletedResourceLinksForETL();
    }

    /**
     * This test illustrates the following scenario:
     * 1. Create module M1 and a binding B1 from M1 to its structure
     * 2. Modify the core artifact of B1
     * 3. /publish/cmResources should return 2 resources: B1 (which shares the same core) and CoreA.
     * 4. Create module M2 and another binding: B2 from CoreA (note that its a shared artifact) to M2's structure
     * 5. Modify coreA again
     * 6. /publish/cmResources should return 3 resources as in step 3 plus B2
     */
    public void testUpdatedCoreReturnsItsBindingsAsWell() throws Exception {
        // Every read and update of the core uses this configuration as its resource context.
        String configurationUrl = getCurrentConfiguration();
		RestMethodObject rmo = new RestMethodObject(configurationUrl);
		rmo.setResourceContext(projectUrl);

        TestProjectTypeSystem tTypeSystem =
                ProjectTypeSystemBuilder.buildProjectTypeSystem(repository, projectUrl, configurationUrl);
        com.ibm.rdm.fronting.server.common.types.ObjectType moduleType = new WriteAccessTestCase("helper").getModuleType(projectUrl);

        IOperationsFixture opFixture = new OperationsFixture(this);
        CoreUpdateEffectsOnBindingsTest.ModuleHelper moduleHelper = new CoreUpdateEffectsOnBindingsTest.ModuleHelper("ModuleHelper");
        moduleHelper.init(projectUrl, "JKE", configurationUrl);

        String jtsProjectUri = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectUrl);
        String projectUUID = PublishFixture.getSlug(jtsProjectUri);

        String folder = "Modules_"+ Calendar.getInstance().getTimeInMillis();
        String folderLocation = createFolder(null, folder, projectUrl);

        // Create module 1 and binding1
        String name = "M1_"+ Calendar.getInstance().getTimeInMillis();
        String moduleUrl = opFixture.createModule(repository, projectUrl, configurationUrl, folderLocation, moduleType, name);
        Module module = opFixture.getModule(moduleUrl, repository, configurationUrl);
        thinkPlusFixed(2000);
        String bindingUrl = moduleHelper.createBinding(
                configurationUrl,
                module,
                module.getStructure().getUrl(),
                null,
                false);
        // The timestamp is taken after module and binding creation and a pause, so the first delta
        // should hold only the core update and the binding it affects.
        Date modifiedSince = Calendar.getInstance().getTime();
        System.out.println("Starting modifications: "+ modifiedSince);
        thinkPlusFixed(2000);

        // Update the core artifact
        String coreUrl = this.__publish.getCore(bindingUrl, configurationUrl);
        Model coreModel = BaseJenaServiceClient.getModel(coreUrl, repository, rmo);
        // System properties are stripped first so the server accepts the model on update.
        coreModel = RequirementServiceTest.removeSystemPropertiesInOrderToUpdate(coreModel, coreUrl, tTypeSystem);
        Resource core = coreModel.getResource(coreUrl);
        core.addProperty(DCTerms.description, "core description");
        System.out.println("Updating resource: " + Calendar.getInstance().getTime());
        updateResource(coreUrl, RRMRequirements.serializeModelToString(coreModel), HttpContentTypes.RdfXml.getMimeType());
        thinkPlusFixed(2000);

        // Assert both the core and the binding are returned
        List<Document> delta = this.__publish.retrieveAllPages(
                this.__publish.getPublishResourcesETLUrl(modifiedSince, projectUUID, false), this.async);
        // Only the first page is checked; this assumes the two or three expected artifacts fit on
        // one page.
        List<ReportResource> artifacts = this.__publish.getPageArtifacts(delta.get(0));
        assertEquals("Expected 2 artifacts: modified core + affected binding", 2, artifacts.size());
		// The feed order of core and binding is not fixed, so both orders are accepted.
		assertTrue("Expected the returned urls to match the core and the binding",
                (artifacts.get(0).getUrl().equals(coreUrl) && artifacts.get(1).getUrl().equals(bindingUrl) ||
                 artifacts.get(0).getUrl().equals(bindingUrl) && artifacts.get(1).getUrl().equals(coreUrl)));

        // Create module2 and binding2 (add it on top of core)
        name = "M2_"+ Calendar.getInstance().getTimeInMillis();
        String module2Url = opFixture.createModule(repository, projectUrl, configurationUrl, folderLocation, moduleType, name);
        Module module2 = opFixture.getModule(module2Url, repository, configurationUrl);
        // binding2 is added on top of the existing core, so core and binding2 share one core
        // artifact.
        String binding2Url = moduleHelper.addBinding(getCurrentConfiguration(), coreUrl, module2.getStructure().getUrl());
        thinkPlusFixed(2000);

        // Update the core again on top of binding2
        modifiedSince = Calendar.getInstance().getTime();
        System.out.println("Starting modifications 2: "+ modifiedSince);
        thinkPlusFixed(2000);
        // The same coreModel is edited again; removing the old description first leaves only one
        // description value.
        core.removeAll(DCTerms.description);
        core.addProperty(DCTerms.description, "core description modified again");
        System.out.println("Updating resource: " + Calendar.getInstance().getTime());
        updateResource(coreUrl, RRMRequirements.serializeModelToString(coreModel), HttpContentTypes.RdfXml.getMimeType());
        thinkPlusFixed(2000);

        // Assert the core and both bindings are returned
        delta = this.__publish.retrieveAllPages(
                this.__publish.getPublishResourcesETLUrl(modifiedSince, projectUUID, false), this.async);
        artifacts = this.__publish.getPageArtifacts(delta.get(0));
        assertEquals("Expected 3 artifacts: modified core + 2 affected bindings", 3, artifacts.size());
        // Each URL returned is removed from the expected set. An empty set means all three were
        // returned, and because size is asserted as 3, there are no extras.
        Set<String> expected = Sets.newHashSet();
        expected.add(coreUrl);
        expected.add(bindingUrl);
        expected.add(binding2Url);
        expected.remove(artifacts.get(0).getUrl());
        expected.remove(artifacts.get(1).getUrl());
        expected.remove(artifacts.get(2).getUrl());
        assertTrue("Expected the 3 artifacts to match the core and the 2 bindings", expected.isEmpty());
    }

	/**
	 * Builds a chain of links over 220 new requirements (219 links, i to i+1), deletes the links,
	 * then checks the link info in the feed.
	 */
	private void doTestGetDeletedResourceLinksForETL() throws Exception {
		// create a set of requirements and link them
		int numReqs = 220;
		System.out.println("ETL: Creating "+ numReqs +" requirements" );
		java.util.List<String> locations = createRequirements(numReqs, null, this.projectUrl);
		// Taken after creation, so the window covers the linking and deleting but not the creates.
		Date modifiedSince = Calendar.getInstance().getTime();

		// 1 wait for 10 secs for the publishing to happen
        thinkPlus(10000);

		// 2 link the requirements we just created
		List <String> links = new ArrayList<String>(120);
		String linkType = getSameAsTypeUrl(
				"http://www.ibm.com/xmlns/rdm/types/Link", projectUrl);
		System.out.println("ETL: Linking the new requirements");
		for (int i = 0; i < locations.size(); i++) {
			// The last requirement has no next element and is skipped, giving size-1 links.
			if (i < locations.size() - 1) {
				String source = locations.get(i);
				String target = locations.get(i + 1);
		        String link = ResourcesTest.createLink(linkType, source, target, repository, projectUrl, true, __publish.getTestConfiguration());
		        System.out.println("Link " + i + " created: "+link);
		        links.add(link);
			}
		}

		// 3 wait again for 15 sec to give a chance for the ETL to see these resources
        thinkPlus(15000);

        // 4 delete the links
        System.out.println("Deleting the new links...");
        for (String link : links) {
            deleteResource(link, projectUrl);
        }

        // 5 wait again for a bit to give a chance for the ETL to see the deletes
        thinkPlus(15000);

		// 6 get the modified resources, validating their link info
		this.__publish.retrieveAllPagesWithLinkValidation(this.__publish.getPublishResourcesETLUrl(modifiedSince), true, this.async);
	}

    /**
     * This test verifies that when a project is first created and the opt-in
     * hasn't been set, we will not publish any artifacts
     */
    public void testOptInShowsNoData() throws Exception {
        // enable configuration
        enableConfigurations(projectUrl);

		// A fixed 60 s wait gives publishing time to run before the empty-feed check, so a zero
		// result is not just a matter of timing.
		thinkPlusFixed(60000);

        String jtsProjectUri = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectUrl);
        String projectUUID = PublishFixture.getSlug(jtsProjectUri);

		List<Document> dataPages = __publish.retrieveAllPages(
                this.__publish.getPublishResourcesETLUrl(start, projectUUID, false), this.async);
        for (Document dataPage : dataPages) {
            List <ReportResource> artifacts = this.__publish.getPageArtifacts(dataPage);
            // Every page must be empty because publishing has not been opted into for this
            // project.
            assertEquals(0, artifacts.size());
        }
        // archive and forget the project
        archiveProject(this.projectUrl);
        __publish.forgetProject(PublishFixture.PROJECT_TEMPLATE_JKE);
    }

    public void testIndexerWithTheETL() throws Exception
	{
    	// The feed window starts here, so only the 250 requirements created in this test and what
    	// follows fall inside it.
    	Date beginTest = Calendar.getInstance().getTime();

		// create a set of requirements
		int numReqs = 250;
		System.out.println("ETL: Creating "+ numReqs +" requirements " );
		java.util.List<String> locationsSet1 = createRequirements(numReqs, null, this.projectUrl);
		// A set, so an artifact seen on more than one page is counted once.
		Set<String> retrieved = new HashSet<String>();
    	// The case when A artifacts are created between ETL publishes.
        //    1. Get the first batch of results from the ETL. (In this example 250 artifacts)
        //    2. Create 250 more artifacts
        //    3. Retrieve ETL with the previous result (second batch) (without filtering against the A artifacts)
        //    4. Expect to receive 500 artifacts
    	Date beginETL = Calendar.getInstance().getTime();
    	// Only the first page is read before the second batch is created; the later pages are
    	// fetched afterwards and may pick up the new artifacts.
    	Document dataPage = __publish.retrievePage(__publish.getPublishResourcesETLUrl(beginTest), null, async);
    	String nextPageUrl = PublishFixture.getNextPageUrl(dataPage);
        List<ReportResource> artifacts = this.__publish.getPageArtifacts(dataPage);
        for (ReportResource reportResource : artifacts) {
			retrieved.add(reportResource.getUrl());
		}
		// 2.
        createRequirements(numReqs, null, this.projectUrl);
    	// 3.
        
		while (!CharUtil.isNullOrBlank(nextPageUrl)) {
			dataPage = __publish.retrievePage(nextPageUrl, null, async);
			nextPageUrl = PublishFixture.getNextPageUrl(dataPage);
	        artifacts = this.__publish.getPageArtifacts(dataPage);
	        for (ReportResource reportResource : artifacts) {
				retrieved.add(reportResource.getUrl());
			}
	        // Redundant with the loop condition when the URL is null; a blank URL ends the loop at
	        // the while check.
	        if (nextPageUrl == null) {
	        	// We reached the end so we're done with step 3.
	        	break;
	        }
		}
		// 500 means both batches (2 x 250) came back through the paged read, and the test ends
		// early. Otherwise the first batch must be fully present and case B runs.
		if(500 == retrieved.size())
		{
			System.out.println("500 is a match.");
			return;
		}

		System.out.println("ETL1 retrieved " + retrieved.size());
		for(String url: locationsSet1)
			assertTrue(url + " should have been retrieved but was not", retrieved.contains(url));
		
    	// B. The case when artifacts are created between ETL publishes and retrieved in one go.
		//    1. Create 250 more artifacts
		//    2. Get results from ETL since the first ETL began and expect to receive the 500 artifacts
		//       created after that point
    	// 1. 
        createRequirements(numReqs, null, this.projectUrl);
        // 2.
        retrieved.clear();
        // Retrieve the whole dataset because the page url may change
        List<Document> dataPages = __publish.retrieveAllPages(__publish.getPublishResourcesETLUrl(beginETL), this.async);
        for (Document document : dataPages) {
	        artifacts = this.__publish.getPageArtifacts(document);
	        for (ReportResource reportResource : artifacts) {
				retrieved.add(reportResource.getUrl());
			}
		}
		// Exact equality also fails if the feed returns artifacts from outside the window.
		assertEquals(500, retrieved.size());
    }

    /**
     * Creates requirements on a worker thread. The latch is counted down in finally, so await()
     * returns even if creation fails; a failure is only printed, and it shows up later as a count
     * mismatch.
     */
    private class RequirementsCreator implements Runnable {

		private int numReqs;
		private CountDownLatch latch;
		private ReportTestCase testCase;

		public RequirementsCreator(int numReqs, ReportTestCase testCase, CountDownLatch latch)
		{
			this.numReqs = numReqs;
			this.latch = latch;
			this.testCase = testCase;
		}

		@Override
		public void run() {
			try
			{
				System.out.println("ETL: Creating "+ numReqs +" requirements " );
				// projectUrl is the outer test's field, read through the inner class.
				this.testCase.createRequirements(numReqs, null, projectUrl);
			} 
			catch (Exception ex) {
				System.err.println(ex.getMessage());
			} 
			finally {
				latch.countDown();
			}
		}
    }

    public void testIndexerWithTheETLMT() throws Exception
	{
    	Date beginTest = Calendar.getInstance().getTime();

		// create a set of requirements in multiple threads
		int noOfThreads = 2;
		CountDownLatch latch = new CountDownLatch(noOfThreads);
		ExecutorService executor = Executors.newFixedThreadPool(noOfThreads);
		int numReqs = 275;
		RequirementsCreator[] retrievers = new RequirementsCreator[noOfThreads];
		for(int i = 0; i < noOfThreads; i++)
		{
			retrievers[i] = new RequirementsCreator(numReqs, this, latch);
			executor.submit(retrievers[i]);
		}

		Set<String> retrieved = new HashSet<String>();
    	Date beginETL = Calendar.getInstance().getTime();
    	// This read can overlap the worker threads and may see only some of their artifacts; the
    	// second read below fills in the rest.
    	List<Document> dataPages = __publish.retrieveAllPages(__publish.getPublishResourcesETLUrl(beginTest), async);
        for (Document document : dataPages) {
	        List<ReportResource> artifacts = this.__publish.getPageArtifacts(document);
	        for (ReportResource reportResource : artifacts) {				
				retrieved.add(reportResource.getUrl());
			}
		}
		// Waits until both creators have finished before the complete read.
		latch.await();

    	// Once both threads are done, retrieve again from the ETL and expect to have
		// received all 550 artifacts created by the 2 threads
        dataPages = __publish.retrieveAllPages(__publish.getPublishResourcesETLUrl(beginETL), this.async);
        for (Document document : dataPages) {
	        List<ReportResource> artifacts = this.__publish.getPageArtifacts(document);
	        for (ReportResource reportResource : artifacts) {
				retrieved.add(reportResource.getUrl());
			}
		}
		// 2 threads x 275 = 550 distinct URLs are expected across both reads.
		assertEquals(noOfThreads * numReqs, retrieved.size());
    }
}
