/*
 * Drives the server's compare-and-deliver REST service end to end through the shared test
 * fixtures. Each test builds a parent configuration with artifacts, derives a child stream or a
 * change set from it, and makes adds, updates, deletes and folder posts there. It then does one of
 * three things: posts a deliver request and checks the status code and the session Location
 * header; runs a full delivery and checks what became visible in the target; or fetches compare
 * results and matches them against expected Delta records. Requests follow the current
 * configuration held by the base class, so each test switches it with setCurrentConfiguration and
 * often waits for the query scope event before the next step.
 */
package com.ibm.rdm.unit.tests.vvc.compareanddeliver;

import com.google.common.base.Throwables;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.client.api.ClientFactory;
import com.ibm.rdm.client.api.FolderServiceClient;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.fixture.IOperationsFixture;
import com.ibm.rdm.client.api.tests.fixture.OperationsFixture;
import com.ibm.rdm.client.api.tests.fixture.RMConfigurationFixture;
import com.ibm.rdm.client.api.tests.fixture.ResourceFixture;
import com.ibm.rdm.client.api.tests.fixture.VVCFixture;
import com.ibm.rdm.client.api.tests.fixture.folders.FoldersFixture;
import com.ibm.rdm.client.api.tests.modules.LockFixture;
import com.ibm.rdm.client.api.tests.vvc.VVCTestCase;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.core.request.normaliser.json.RdfJsonConv;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.service.vvc.Delta;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

/**
 * Extends VVCTestCase, which supplies repository, project, author, personalWorkspace and the vvc,
 * resource, folders and operations fixture fields that setUp assigns, plus helpers such as
 * createChildConfiguration, createChangeset, think and waitForQueryScopeEvent.
 */
@SuppressWarnings("nls")
public class CompareMergeDeliverServiceTest extends VVCTestCase {
	
	/**
	 * Operations fixture used only by the permission helpers below; each helper assigns a fresh
	 * instance before using it, separate from the inherited operationsFixture assigned in setUp.
	 */
	private OperationsFixture operationFixture;
    /**
     * Builds deliver request JSON through its static helpers and runs deliveries, either expecting
     * success or expecting a forbidden or 412 response.
     */
    private RMConfigurationFixture rmConfigFixture = null;
    /**
     * User ids filled in by setUpLockPermissions, which also adds these users to the project.
     */
    private String admin1;
    private String commenter;
    private String authorWithoutDeliverChangesetMine;
    /**
     * Acquires and reads locks; it is created only after super.setUp() has run.
     */
    private LockFixture lockFixture;
    
	public CompareMergeDeliverServiceTest(String name) {
		super(name);
	}
	
	/**
	 * The resource, folder, VVC, configuration and operations fixtures are assigned before
	 * super.setUp(), while the lock fixture and lock permissions are set up after it;
	 * setUpLockPermissions works on the repository and project fields of the base class.
	 */
	@Override
	public void setUp() throws Exception {
		vvcFixture = new VVCFixture(this);
		rmConfigFixture = new RMConfigurationFixture(this);
        resourceFixture = new ResourceFixture(this);
        foldersFixture = new FoldersFixture(this);
        operationsFixture = new OperationsFixture(this);
		super.setUp();
		// In acceptance runs, query path tracing is narrowed to the two multi-request paths.
		if (isAcceptanceTest) {
			setTraceQueryPathFilter(new String[] {"requirements-multi-request", "multi-request"});
		}
		lockFixture = new LockFixture(this);
        setUpLockPermissions();
	}
	
	
	/**
	 * Creates an artifact in the parent, then a child stream holding a new artifact, an update of
	 * the parent's artifact and a new folder, and posts a deliver request from child to parent; a
	 * 201 with a Location header means the deliver session exists.
	 */
	public void testCreateDeliverSession() throws Exception {

		String configurationUrl = getCurrentConfiguration();
		assertNotNull(configurationUrl);
		
		// add a resource
		String artifact0_target = getSampleModel(project, "artifact0");
		String location0_target = this.resourceFixture.createResourceInFolder(artifact0_target, getRootFolder(repository, project));
		

		// The timestamp suffix keeps the child stream name unique, so repeated runs in the same
		// project do not collide.
		String childConfigurationUrl = createChildConfiguration(repository, configurationUrl, personalWorkspace+"_childStream"+System.currentTimeMillis());
		// Creating a child configuration fires a query scope event, which is processed before work
		// continues in the new stream.
		waitForQueryScopeEvent();
		think();
		assertNotNull(childConfigurationUrl);	
		setCurrentConfiguration(childConfigurationUrl);
		final String artifact0 = getSampleModel(project, "artifact0");
		final String location0 = this.resourceFixture.createResourceInFolder(artifact0, getRootFolder(repository, project));
		final String artifact0_updated = getSampleModel(project, "artifact1");
		setCurrentConfiguration(childConfigurationUrl);
		// The parent's artifact is rewritten with the artifact1 sample inside the child
		// configuration, so the child differs from the parent by a change as well as by the added
		// artifact.
		this.resourceFixture.updateResource(location0_target, artifact0_updated, project, childConfigurationUrl);
		
		Thread.sleep(2000);
		foldersFixture.doPostFolder(getRootFolder(repository, project), "CI_CH_Stream_"+System.currentTimeMillis(),"See if this can make into target stream");
		
		vvcFixture.getVersion(repository, configurationUrl, location0);

		String deliverJSON = RMConfigurationFixture.getJSONForDeliverRequest(childConfigurationUrl, configurationUrl);
		// The body is the deliver JSON from child to parent, encoded as UTF-8 and sent as
		// application/json to the repository's deliver URL; this call passes the project, while
		// the other deliver posts in this class pass null.
		RestResponse response = doPostResourceBytesReturnResponse(repository, repository.getDeliverUrl(),
                deliverJSON.getBytes(CharSet.Utf8.toString()), HttpContentTypes.ApplicationJSON.getMimeType(),
                null, getProject(), -1, true, null); 

		// Ensure the deliver session was created
		assertTrue(201 == response.getResponseCode());
		// The new session's URL comes back in the Location response header, not in the body.
		String deliverSession = null;
		Map<String, String> attributes = response.getResponseHeaders();
		deliverSession = attributes.get("Location");
		
		System.out.println("Deliver session is:" + deliverSession);
		assertNotNull(deliverSession);
		
	}
	
	
	/**
	 * A deliver session can not be created when the source or the target is missing
	 * @throws Exception 
	 */
	public void OboletetestCanNotCreateDeliverSessionWithoutSourceAndTarget() throws Exception {

		// Posts three deliver requests, with no source, with neither source nor target, and with
		// no target, and each must be refused with 403.
		String configurationUrl = getCurrentConfiguration();
		assertNotNull(configurationUrl);

		// add a resource
		String artifact0_target = getSampleModel(project, "artifact0");
		this.resourceFixture.createResourceInFolder(artifact0_target, getRootFolder(repository, project));

	
		
		// An existing child configuration named after personalWorkspace is reused; one is created,
		// with the query scope wait, only when the lookup returns null.
		String childConfigurationUrl = getChildConfiguration(repository, configurationUrl, personalWorkspace);
		if (childConfigurationUrl == null) {
			childConfigurationUrl = createChildConfiguration(repository, configurationUrl, personalWorkspace);
			waitForQueryScopeEvent();
			think();
		}
		assertNotNull(childConfigurationUrl);	
		
		
		// No source
		String deliverJSON = RMConfigurationFixture.getJSONForDeliverRequest(null, configurationUrl);
		// A null source goes into the JSON, and no project is passed with the request.
		RestResponse response = doPostResourceBytesReturnResponse(repository, repository.getDeliverUrl(),
                deliverJSON.getBytes(CharSet.Utf8.toString()), HttpContentTypes.ApplicationJSON.getMimeType(),
                null, null, -1, true, null); 

		assertTrue(403 == response.getResponseCode());

		// Neither source nor target
		deliverJSON = RMConfigurationFixture.getJSONForDeliverRequest(null, null);
		response = doPostResourceBytesReturnResponse(repository, repository.getDeliverUrl(),
                deliverJSON.getBytes(CharSet.Utf8.toString()), HttpContentTypes.ApplicationJSON.getMimeType(),
                null, null, -1, true, null); 

		assertTrue(403 == response.getResponseCode());
		
		// No target
		deliverJSON = RMConfigurationFixture.getJSONForDeliverRequest(childConfigurationUrl, null);
		response = doPostResourceBytesReturnResponse(repository, repository.getDeliverUrl(),
                deliverJSON.getBytes(CharSet.Utf8.toString()), HttpContentTypes.ApplicationJSON.getMimeType(),
                null, null, -1, true, null); 

		assertTrue(403 == response.getResponseCode());
		
	}

	/**
	 * Opens a deliver session between a fresh child stream and its parent, then deletes the
	 * session resource at the returned location before any compare or delivery step is run on it.
	 */
	public void testCancelInitialisedSession_Defect_96813() throws Exception {
		
		String targetConfiguration = getCurrentConfiguration();
		String sourceConfiguration = createChildConfiguration(repository, targetConfiguration, "ChildStream" + System.currentTimeMillis());
		

		String deliverJSON = RMConfigurationFixture.getJSONForDeliverRequest(sourceConfiguration, targetConfiguration);
		RestResponse response = doPostResourceBytesReturnResponse(repository, repository.getDeliverUrl(),
                deliverJSON.getBytes(CharSet.Utf8.toString()), HttpContentTypes.ApplicationJSON.getMimeType(),
                null, null, -1, true, null); 

		// Ensure the deliver session was created
		assertTrue(201 == response.getResponseCode());
		
		/* this is close */
		this.resourceFixture.deleteResource(response.getLocation().toString());
	}
	/**
	 * Adds an artifact inside a change set, shows that the parent answers 410 for it, delivers the
	 * change set to the parent and then expects 200 for the same URI.
	 */
	public void testDeliverFromChangeSetScenario() throws Exception {

		String configurationUrl = getCurrentConfiguration();
		assertNotNull(configurationUrl);

		// add a resource
		String artifact0_target = getSampleModel(project, "artifact0");
		this.resourceFixture.createResourceInFolder(artifact0_target, getRootFolder(repository, project));

	
		// The change set is created on top of the parent configuration, and its timestamped name
		// keeps it distinct from earlier runs.
		String changesetConfigurationUrl = createChangeset(repository, configurationUrl, "junit changeset "+System.currentTimeMillis());
		think();
		assertNotNull(changesetConfigurationUrl);	
		setCurrentConfiguration(changesetConfigurationUrl);
		/*
		 * Creating a changeset fires a query scope event, wait for it to be processed
		 */
		waitForQueryScopeEvent();
		final String artifactCS0 = getSampleModel(project, "artifactCS0");
		// The root folder is resolved in the change set configuration, so the new artifact exists
		// only there.
		final String locationCS0 = this.resourceFixture.createResourceInFolder(artifactCS0, getRootFolder(repository, project,changesetConfigurationUrl));

		// Switching back to the parent makes the next GET run against the target, where the
		// artifact must not exist yet.
		setCurrentConfiguration(configurationUrl);
		waitForQueryScopeEvent();
		/*
		 * Before the delivery does not exist in target (410)
		 */
		this.resourceFixture.doGet(locationCS0, 410);
		// Delivery is started from the change set as current configuration; the change-set tests
		// pass true as the last argument to the deliver helpers, and the stream tests pass false.
		setCurrentConfiguration(changesetConfigurationUrl);
		waitForQueryScopeEvent();
		/*
		 * Deliver from changset to target stream
		 */
		rmConfigFixture.performDeliverOperation(changesetConfigurationUrl, configurationUrl, true);

		// After delivery the parent is made current again, so the GET checks the target
		// configuration.
		setCurrentConfiguration(configurationUrl);
		waitForQueryScopeEvent();
		/*
		 * After the delivery the resource exists in the target stream!
		 */
		this.resourceFixture.doGet(locationCS0, 200);
	}
	
	/**
	 * Same change set setup as the lock test, with a new artifact and an update of the parent's
	 * artifact, but the delivery is sent through a client built for the author user and must be
	 * forbidden.
	 */
	public void testCanNotDeliverChangesetWithoutPermission() throws Exception {

		String configurationUrl = getCurrentConfiguration();
		assertNotNull(configurationUrl);

		// add a resource
		String artifact0_target = getSampleModel(project, "artifact0");
		// This artifact lives in the parent and is later updated in the change set, so the change
		// set carries a change as well as an add.
		String targe_ConfigRes = this.resourceFixture.createResourceInFolder(artifact0_target, getRootFolder(repository, project));

		String changesetConfigurationUrl = createChangeset(repository, configurationUrl, "junit changeset "+System.currentTimeMillis());
		think();
		assertNotNull(changesetConfigurationUrl);	
		setCurrentConfiguration(changesetConfigurationUrl);
		/*
		 * Creating a changeset fires a query scope event, wait for it to be processed
		 */
		waitForQueryScopeEvent();
		final String artifactCS0 = getSampleModel(project, "artifactCS0");
		final String locationCS0 = this.resourceFixture.createResourceInFolder(artifactCS0, getRootFolder(repository, project,changesetConfigurationUrl));

		
		/*
		 * Update the target artifact in the change set
		 */
		String artifact0_updated = getSampleModel(project, "artifact1");
		this.resourceFixture.updateResource(targe_ConfigRes, artifact0_updated, project, changesetConfigurationUrl);

		setCurrentConfiguration(configurationUrl);
		waitForQueryScopeEvent();
		/*
		 * Before the delivery does not exist in target (410)
		 */
		this.resourceFixture.doGet(locationCS0, 410);
		
		// Client built from the author user id set in setUpLockPermissions; that user holds only
		// the Author role here, and this test expects a delivery by it to be forbidden.
		final Repository repo = ClientFactory.INSTANCE.createRepository(author, testProperties.getServer(), author, author);
		
		setCurrentConfiguration(changesetConfigurationUrl);
		waitForQueryScopeEvent();
		/*
		 * Delivery as author is forbidden
		 */
		rmConfigFixture.deliveryFailsWithForbidden(repo, changesetConfigurationUrl, configurationUrl, true);
	}
	
	/**
	 * Test lock on ariftact in stream
	 * @throws Exception
	 */
	public void testCanNotDeliverChangesetWhenArtfiactLocked() throws Exception {

		// Builds a change set that adds an artifact and updates a parent artifact, has the author
		// lock that parent artifact in the parent configuration, and expects delivering the change
		// set to fail with 412.
		String configurationUrl = getCurrentConfiguration();
		assertNotNull(configurationUrl);

		// add a resource
		String artifact0_target = getSampleModel(project, "artifact0");
		String targe_ConfigRes = this.resourceFixture.createResourceInFolder(artifact0_target, getRootFolder(repository, project));

		String changesetConfigurationUrl = createChangeset(repository, configurationUrl, "junit changeset "+System.currentTimeMillis());
		think();
		assertNotNull(changesetConfigurationUrl);	
		setCurrentConfiguration(changesetConfigurationUrl);
		/*
		 * Creating a changeset fires a query scope event, wait for it to be processed
		 */
		waitForQueryScopeEvent();
		final String artifactCS0 = getSampleModel(project, "artifactCS0");
		final String locationCS0 = this.resourceFixture.createResourceInFolder(artifactCS0, getRootFolder(repository, project,changesetConfigurationUrl));
		
		
		/*
		 * Update the target artifact in the change set
		 */
		String artifact0_updated = getSampleModel(project, "artifact1");
		this.resourceFixture.updateResource(targe_ConfigRes, artifact0_updated, project, changesetConfigurationUrl);

		setCurrentConfiguration(configurationUrl);
		waitForQueryScopeEvent();
		/*
		 * Before the delivery does not exist in target (410)
		 */
		this.resourceFixture.doGet(locationCS0, 410);
		
		// When the lock is taken, the parent is the current configuration, so
		// getCurrentConfiguration() in the lock parameters names the delivery target;
		// If-None-Match "*" asks for the lock only when none exists yet.
		final Repository authorRepo = ClientFactory.INSTANCE.createRepository(author, testProperties.getServer(), author, author);
		
		/*
		 * Acquire lock as author on the target artifact
		 */
		LockFixture.LockResponse response = lockFixture.acquire(new LockFixture.LockParams(authorRepo, getProject(), getCurrentConfiguration())
								.setResourceURI(targe_ConfigRes)
								.setIfNoneMatch("*"));
		// The lock must really be held before delivery, otherwise the 412 check below would not be
		// caused by the lock.
		assertLockAcquired(response);

		// Delivery is started from the change set, while the lock stays on the artifact in the
		// parent.
		setCurrentConfiguration(changesetConfigurationUrl);
		waitForQueryScopeEvent();
		/*
		 * Deliver from changset to target stream
		 * Expect conflict as locked
		 */
		rmConfigFixture.deliveryFailsWith412Code(changesetConfigurationUrl, configurationUrl, true);
	}

	public void testCanNotDeliverToStreamWhenArtfiactLocked() throws Exception {
	
			// Builds a child stream with an added artifact, a new folder, an update and a delete
			// of parent artifacts, locks the updated artifact in the parent as the author, and
			// expects the stream delivery to fail with 412.
			String configurationUrl = getCurrentConfiguration();
			assertNotNull(configurationUrl);
	
			String rootFolderConceptUri = getRootFolder(repository, project);

			// Setup an artifact in the parent component
			String artifact0_target = getSampleModel(project, "artifact0");
			// Two artifacts are created from the same sample in the parent: the first is later
			// updated in the child and the second is deleted there.
			final String parentStreamArtifact = this.resourceFixture.createResourceInFolder(artifact0_target,
					getRootFolder(repository, project));

			// Setup an artifact to be deleted in the parent component
			final String parentStreamArtifactDelete = this.resourceFixture.createResourceInFolder(artifact0_target,
					getRootFolder(repository, project));

			think();
	
			String childConfigurationUrl = createChildConfiguration(repository, configurationUrl, personalWorkspace+"_childStream"+System.currentTimeMillis());
			waitForQueryScopeEvent();
			think();
			assertNotNull(childConfigurationUrl);
			setCurrentConfiguration(childConfigurationUrl);
	
			// Create a resource in a stream
			final String artifact0 = getSampleModel(project, "artifact0");
			final String artifactInChildStream = this.resourceFixture.createResourceInFolder(artifact0,
					getRootFolder(repository, project));

			// Create a folder in the child stream
			final String folderInChildStream = this.foldersFixture.doPostFolder(repository, getProject(), getCurrentConfiguration(), getRootFolder(repository, project), "CI_CH_Stream_" + System.currentTimeMillis(), "");
			// Listing the root folder in the child configuration confirms that the new folder is
			// visible there before any delivery is tried.
			ContainedResources cr = FolderServiceClient.getContainedResources(rootFolderConceptUri,
					requirementsRepository, new RestMethodObject(getCurrentConfiguration()));
			boolean result = containsResource(cr, folderInChildStream);
			assertTrue("The contained resources should contain the folder concept URI", result);
			
			// Update the parentStreamArtifact in the child stream
			final String parentStreamArtifactUpdated = getSampleModel(project, "artifact1");
			this.resourceFixture.updateResource(parentStreamArtifact, parentStreamArtifactUpdated, project, childConfigurationUrl);


			// Delete the parentStreamArtifactDelete in the child stream
			this.resourceFixture.deleteResource(parentStreamArtifactDelete);

			// From here on, requests run against the parent, which is the delivery target.
			setCurrentConfiguration(configurationUrl);

			/*
			 * Before the delivery does not exist in target (410)
			 */
			this.resourceFixture.doGet(artifactInChildStream, 410);
			
			// Here the lock parameters name configurationUrl directly rather than the current
			// configuration, and the lock is taken on the artifact that the child stream updated.
			final Repository authorRepo = ClientFactory.INSTANCE.createRepository(author, testProperties.getServer(), author, author);
			
			/*
			 * Acquire lock as author on the target artifact
			 */
			LockFixture.LockResponse response = lockFixture.acquire(new LockFixture.LockParams(authorRepo, getProject(), configurationUrl)
									.setResourceURI(parentStreamArtifact)
									.setIfNoneMatch("*"));
			assertLockAcquired(response);
			
			
			/*
			 * Delivery from the child stream to the parent stream fails as the artifact is locked
			 */
			rmConfigFixture.deliveryFailsWith412Code(childConfigurationUrl, configurationUrl, false);
		}

	public void testCanNotDeliverToStreamWhithoutDeliverAny() throws Exception {
	
			// Same child stream setup as the stream lock test, with no lock taken; the delivery
			// through the author's client must be forbidden.
			String configurationUrl = getCurrentConfiguration();
			assertNotNull(configurationUrl);
	
			String rootFolderConceptUri = getRootFolder(repository, project);

			// Setup an artifact in the parent component
			String artifact0_target = getSampleModel(project, "artifact0");
			final String parentStreamArtifact = this.resourceFixture.createResourceInFolder(artifact0_target,
					getRootFolder(repository, project));

			// Setup an artifact to be deleted in the parent component
			final String parentStreamArtifactDelete = this.resourceFixture.createResourceInFolder(artifact0_target,
					getRootFolder(repository, project));

			think();
	
			String childConfigurationUrl = createChildConfiguration(repository, configurationUrl, personalWorkspace+"_childStream"+System.currentTimeMillis());
			waitForQueryScopeEvent();
			think();
			assertNotNull(childConfigurationUrl);
			setCurrentConfiguration(childConfigurationUrl);
	
			// Create a resource in a stream
			final String artifact0 = getSampleModel(project, "artifact0");
			final String artifactInChildStream = this.resourceFixture.createResourceInFolder(artifact0,
					getRootFolder(repository, project));

			// Create a folder in the child stream
			final String folderInChildStream = this.foldersFixture.doPostFolder(repository, getProject(), getCurrentConfiguration(), getRootFolder(repository, project), "CI_CH_Stream_" + System.currentTimeMillis(), "");
			ContainedResources cr = FolderServiceClient.getContainedResources(rootFolderConceptUri,
					requirementsRepository, new RestMethodObject(getCurrentConfiguration()));
			boolean result = containsResource(cr, folderInChildStream);
			assertTrue("The contained resources should contain the folder concept URI", result);
			
			// Update the parentStreamArtifact in the child stream
			final String parentStreamArtifactUpdated = getSampleModel(project, "artifact1");
			this.resourceFixture.updateResource(parentStreamArtifact, parentStreamArtifactUpdated, project, childConfigurationUrl);


			// Delete the parentStreamArtifactDelete in the child stream
			this.resourceFixture.deleteResource(parentStreamArtifactDelete);

			setCurrentConfiguration(configurationUrl);

			/*
			 * Before the delivery does not exist in target (410)
			 */
			this.resourceFixture.doGet(artifactInChildStream, 410);

			// Client for the author user, who has no deliver-any privilege granted in this test.
			final Repository tempRepo = ClientFactory.INSTANCE.createRepository(author, testProperties.getServer(), author, author);
			// Delivery is started with the child stream as the current configuration, after
			// waiting for the query scope event.
			setCurrentConfiguration(childConfigurationUrl);
			waitForQueryScopeEvent();
			/*
			 * Delivery as author is forbidden
			 */
			rmConfigFixture.deliveryFailsWithForbidden(tempRepo,childConfigurationUrl, configurationUrl, false);
		}

    /**
     * A lock counts as acquired when the POST answered 201 with a lock body and its etag equals
     * the one returned by reading the lock URI back, with the main test repository client and the
     * current configuration.
     */
    private void assertLockAcquired(LockFixture.LockResponse response) {
    	Assert.assertEquals(201, response.getResponseCode());
    	Assert.assertNotNull(response.getLock());
    	Assert.assertEquals("POSTed etag doesn't match GET", response.getEtag(), lockFixture.read(new LockFixture.LockParams(repository, getProject(), getCurrentConfiguration())
    					.setLockURI(response.getLocation())).getEtag());
    }

    
    /**
     * A conditional lock request counts as refused when it answers 403, still returns a lock body
     * and returns no etag.
     */
    private void assertLockForbiddenDueToLock(LockFixture.LockResponse acquired, LockFixture.LockResponse conditional) {
    	Assert.assertEquals(403, conditional.getResponseCode());
    	Assert.assertNotNull(conditional.getLock());
    	Assert.assertNull(conditional.getEtag());
    }

	
	/**
	 * Test the compare preview results between a change set and its stream
	 * @throws Exception
	 */
	public void testCompareChangeSet() throws Exception {

		// Records an expected Delta for each change made in a change set (an added artifact, an
		// added folder, a change and a delete) and checks that the compare results of the change
		// set against its parent report each of them with the matching type.
		String configurationUrl = getCurrentConfiguration();
		assertNotNull(configurationUrl);

		String rootFolderConceptUri = getRootFolder(repository, project);

		String artifact0_target = getSampleModel(project, "artifact0");
		final String parentStreamArtifact = this.resourceFixture.createResourceInFolder(artifact0_target, rootFolderConceptUri);
		final String parentStreamArtifactDelete = this.resourceFixture.createResourceInFolder(artifact0_target, rootFolderConceptUri);

		think();

		// The change set is made current without a query scope wait here, unlike the deliver
		// tests.
		String changesetUrl = createChangeset(repository, configurationUrl,
				"testCompareChangeSet " + System.currentTimeMillis());
		assertNotNull(changesetUrl);
		setCurrentConfiguration(changesetUrl);

		// Order in this list does not matter, because assertDeltasResults looks each one up by
		// concept URI.
		List<Delta> expectedSourceDeltas = new ArrayList<Delta>();
		
		// Create a child resource 
		final String artifact0 = getSampleModel(project, "artifact0");
		final String artifactInChildStream = this.resourceFixture.createResourceInFolder(artifact0, getRootFolder(repository, project));
		expectedSourceDeltas.add(createDelta(artifactInChildStream, Delta.Type.Add, false));
		
		// Create a child folder
		final String folderInChildStream = this.foldersFixture.doPostFolder(repository, getProject(), getCurrentConfiguration(), getRootFolder(repository, project), "CI_CH_Stream_"
				+ System.currentTimeMillis(), "");
		expectedSourceDeltas.add(createDelta(folderInChildStream, Delta.Type.Add, false));
		// Check the folder contents to make sure the folder is there
		ContainedResources cr = FolderServiceClient.getContainedResources(rootFolderConceptUri, requirementsRepository,
				new RestMethodObject(getCurrentConfiguration()));
		boolean result = containsResource(cr, folderInChildStream);
		assertTrue("The contained resources should contain the folder concept URI", result);

		// Update the parentStreamArtifact in the child stream
		final String parentStreamArtifactUpdated = getSampleModel(project, "artifact1");
		// The update is written in the change set configuration, so the parent keeps the original
		// content and the compare reports a Change.
		this.resourceFixture.updateResource(parentStreamArtifact, parentStreamArtifactUpdated, project, changesetUrl);
		expectedSourceDeltas.add(createDelta(parentStreamArtifact, Delta.Type.Change, false));

		// Delete the parentStreamArtifactDelete in the child stream
		this.resourceFixture.deleteResource(parentStreamArtifactDelete);
		expectedSourceDeltas.add(createDelta(parentStreamArtifactDelete, Delta.Type.Delete, false));

		// Passing false makes getCompareResults select every change set in the session before
		// reading the diffs; the resource diffs of the source side are under "descendant".
		JSONObject jsonCompare = getCompareResults(changesetUrl, configurationUrl, false);
		assertDeltasResults(expectedSourceDeltas, (JSONObject) jsonCompare.get("descendant"));
	}


	/**
	 * Test the compare preview results between two streams
	 * @throws Exception
	 */
	public void testCompareStreams() throws Exception {

		// Same expectations as testCompareChangeSet, but the changes are made in a child stream
		// and the child stream is compared with the parent.
		String configurationUrl = getCurrentConfiguration();
		assertNotNull(configurationUrl);

		String rootFolderConceptUri = getRootFolder(repository, project);

		String artifact0_target = getSampleModel(project, "artifact0");
		final String parentStreamArtifact = this.resourceFixture.createResourceInFolder(artifact0_target, rootFolderConceptUri);
		final String parentStreamArtifactDelete = this.resourceFixture.createResourceInFolder(artifact0_target, rootFolderConceptUri);

		think();

		String childConfigurationUrl = createChildConfiguration(repository, configurationUrl,
				personalWorkspace + "_childStream" + System.currentTimeMillis());
		waitForQueryScopeEvent();
		think();
		assertNotNull(childConfigurationUrl);
		setCurrentConfiguration(childConfigurationUrl);

		List<Delta> expectedSourceDeltas = new ArrayList<Delta>();
		
		// Create a child resource 
		final String artifact0 = getSampleModel(project, "artifact0");
		final String artifactInChildStream = this.resourceFixture.createResourceInFolder(artifact0, getRootFolder(repository, project));
		expectedSourceDeltas.add(createDelta(artifactInChildStream, Delta.Type.Add, false));
		
		// Create a child folder
		final String folderInChildStream = this.foldersFixture.doPostFolder(repository, getProject(), getCurrentConfiguration(), getRootFolder(repository, project), "CI_CH_Stream_"
				+ System.currentTimeMillis(), "");
		expectedSourceDeltas.add(createDelta(folderInChildStream, Delta.Type.Add, false));
		// Check the folder contents to make sure the folder is there
		ContainedResources cr = FolderServiceClient.getContainedResources(rootFolderConceptUri, requirementsRepository,
				new RestMethodObject(getCurrentConfiguration()));
		boolean result = containsResource(cr, folderInChildStream);
		assertTrue("The contained resources should contain the folder concept URI", result);

		// Update the parentStreamArtifact in the child stream
		final String parentStreamArtifactUpdated = getSampleModel(project, "artifact1");
		this.resourceFixture.updateResource(parentStreamArtifact, parentStreamArtifactUpdated, project, childConfigurationUrl);
		expectedSourceDeltas.add(createDelta(parentStreamArtifact, Delta.Type.Change, false));

		// Delete the parentStreamArtifactDelete in the child stream
		this.resourceFixture.deleteResource(parentStreamArtifactDelete);
		expectedSourceDeltas.add(createDelta(parentStreamArtifactDelete, Delta.Type.Delete, false));

		JSONObject jsonCompare = getCompareResults(childConfigurationUrl, configurationUrl, false);
		assertDeltasResults(expectedSourceDeltas, (JSONObject) jsonCompare.get("descendant"));
	}

	/**
	 * Construct a Delta object
	 * @param concept
	 * @param deltaType
	 * @param isConflict
	 * @return
	 */
	private Delta createDelta(String concept, Delta.Type deltaType, boolean isConflict) {
		// Only concept, sourceType and isConflict are set; assertDeltasResults reads concept and
		// sourceType, and never isConflict.
		Delta addedInChildStream = new Delta();
		addedInChildStream.concept = concept;
		addedInChildStream.sourceType = deltaType;
		addedInChildStream.isConflict = isConflict;
		return addedInChildStream;
	}

	/**
	 * Assert results meet expectations
	 * @param expectedDeltas
	 * @param jsonResults
	 */
	private void assertDeltasResults(List<Delta> expectedDeltas, JSONObject jsonResults) {

		// Each entry of "resourceDiffs" is mapped from its concept to its deltaType; if two
		// entries share a concept, the later one overwrites the earlier, and entries that no
		// expected delta names are ignored.
		JSONArray aresources = (JSONArray)jsonResults.get("resourceDiffs");
		Map<Object, Object> resConceptDeltaType = new HashMap<Object, Object>();
		for (Iterator iterator = aresources.iterator(); iterator.hasNext();) {
			JSONObject jsonObject = (JSONObject) iterator.next();
			resConceptDeltaType.put(jsonObject.get("concept"), jsonObject.get("deltaType"));
		}
		
		// Every expected delta must be reported in the results and is checked against its expected type
		for (Iterator<Delta> iterator = expectedDeltas.iterator(); iterator.hasNext();) {
			Delta delta = iterator.next();
			Object deltaTypeObj = resConceptDeltaType.get(delta.concept);
			// An expected delta that the results do not report fails the test.
			assertNotNull("Expected delta not reported: " + delta.concept, deltaTypeObj);
			if (deltaTypeObj != null) {
				String deltaTypeString = (String) deltaTypeObj;
				// Matching is by prefix: a reported type that begins with the enum name, such as
				// one starting with "Delete" for Delta.Type.Delete, passes.
				assertTrue(deltaTypeString.startsWith(delta.sourceType.name()));
			}
		}
	}

	/**
	 * Create a deliver session from source to dest and get its resource differences
	 * @param source
	 * @param dest
	 * @param extractAllChangesets when false, all change sets of the session are selected first
	 * @return
	 * @throws Exception
	 */
	private JSONObject getCompareResults(String source, String dest, boolean extractAllChangesets) throws Exception {
		// Opens a deliver session from source to dest, optionally marks all of its change sets as
		// selected by rewriting the session model, then reads the session's resources sub-resource
		// as JSON.
		String deliverJSON = RMConfigurationFixture.getJSONForDeliverRequest(source, dest);
		// As in the other deliver posts, the JSON goes to the deliver URL as UTF-8 with no
		// project, and only a 201 with a Location header lets the method go on.
		RestResponse response = doPostResourceBytesReturnResponse(repository, repository.getDeliverUrl(),
                deliverJSON.getBytes(CharSet.Utf8.toString()), HttpContentTypes.ApplicationJSON.getMimeType(),
                null, null, -1, true, null); 

		// Ensure the deliver session was created
		assertTrue(201 == response.getResponseCode());
		String deliverSession = null;
		Map<String, String> attributes = response.getResponseHeaders();
		deliverSession = attributes.get("Location");
		assertNotNull(deliverSession);
		// The session is read in RDF/JSON and converted into a Jena Model, so the change set
		// selections can be edited as triples.
		InputStream deliverSessionModel = doGetResource(deliverSession, null);
		Model deliverModel = RdfJsonConv.getInstance().toModel(deliverSessionModel);

		// Select all changesets, as this is required by the summary...
		if (!extractAllChangesets) {
			// The selection is made in the local model only; the model is serialized back to
			// RDF/JSON and PUT to the session URL, and only then does the server see it.
			RMConfigurationFixture.selectAllChangeSets(deliverModel, deliverSession);

			String content = RdfJsonConv.getInstance().fromModel(deliverModel);

			updateResourceWithResponse(deliverSession, content, HttpContentTypes.ApplicationJSON.getMimeType(), null);

		}

		JSONObject jsonResults = null;
		// The differences sit below the session URL: for a session at S they are fetched from
		// S/resources.
		String deliverResultsUrl = deliverSession + "/" + "resources";
		InputStream diffs = doGetResource(deliverResultsUrl, null);
		// If the GET returns no stream, null is returned; callers then cast fields of that value
		// without checking it.
		if (diffs != null) {
			jsonResults = (JSONObject) JSONObject.parse(new InputStreamReader(diffs, CharSet.Utf8.getJavaCanonicalForm()));
		}
		return jsonResults;
	}

	/**
	 * Full stream delivery: a child stream adds an artifact and a folder, updates one parent
	 * artifact and deletes another; after delivering to the parent, the added artifact and folder
	 * must answer 200 there, the folder must be listed under the root folder, and the deleted
	 * artifact must answer 410.
	 */
	public void testDeliverFromChildStreamScenario() throws Exception {

		String configurationUrl = getCurrentConfiguration();
		assertNotNull(configurationUrl);

		String rootFolderConceptUri = getRootFolder(repository, project);

		// Setup an artifact in the parent component
		String artifact0_target = getSampleModel(project, "artifact0");
		final String parentStreamArtifact = this.resourceFixture.createResourceInFolder(artifact0_target, getRootFolder(repository, project));

		// Setup an artifact to be deleted in the parent component
		final String parentStreamArtifactDelete = this.resourceFixture.createResourceInFolder(artifact0_target, getRootFolder(repository, project));

		think();

		String childConfigurationUrl = createChildConfiguration(repository, configurationUrl,
				personalWorkspace + "_childStream" + System.currentTimeMillis());
		waitForQueryScopeEvent();
		think();
		assertNotNull(childConfigurationUrl);
		setCurrentConfiguration(childConfigurationUrl);

		// Create a resource in a stream
		final String artifact0 = getSampleModel(project, "artifact0");
		final String artifactInChildStream = this.resourceFixture.createResourceInFolder(artifact0, getRootFolder(repository, project));

		// Create a folder in the child stream
		final String folderInChildStream = this.foldersFixture.doPostFolder(repository, getProject(), getCurrentConfiguration(), getRootFolder(repository, project), "CI_CH_Stream_"
				+ System.currentTimeMillis(), "");
		ContainedResources cr = FolderServiceClient.getContainedResources(rootFolderConceptUri, requirementsRepository,
				new RestMethodObject(getCurrentConfiguration()));
		boolean result = containsResource(cr, folderInChildStream);
		assertTrue("The contained resources should contain the folder concept URI", result);

		// Update the parentStreamArtifact in the child stream
		final String parentStreamArtifactUpdated = getSampleModel(project, "artifact1");
		this.resourceFixture.updateResource(parentStreamArtifact, parentStreamArtifactUpdated, project, childConfigurationUrl);


		// Delete the parentStreamArtifactDelete in the child stream
		this.resourceFixture.deleteResource(parentStreamArtifactDelete);

		// The parent stays current from here to the end, so every check after the delivery runs
		// against the target.
		setCurrentConfiguration(configurationUrl);

		/*
		 * Before the delivery does not exist in target (410)
		 */
		this.resourceFixture.doGet(artifactInChildStream, 410);
		
		// Stream delivery passes false, as the other stream tests do; the change set tests pass
		// true.
		rmConfigFixture.performDeliverOperation(childConfigurationUrl, configurationUrl, false);

		// The delivered state is read only after think() returns.
		think();
		/*
		 * After the delivery the resource exists in the target stream!
		 */
		this.resourceFixture.doGet(artifactInChildStream, 200);

		// The folder in the child stream should exist in the parent stream
		this.foldersFixture.doGet(folderInChildStream, 200);
		// Check the folder contains the folder
		cr = FolderServiceClient.getContainedResources(rootFolderConceptUri, requirementsRepository,
				new RestMethodObject(getCurrentConfiguration()));
		result = containsResource(cr, folderInChildStream);
		assertTrue("The contained resources should contain the folder concept URI", result);
		
		

		/*
		 * After the delivery the deleted resource is gone from the target stream
		 */
		this.resourceFixture.doGet(parentStreamArtifactDelete, 410); // This is the original resource URI
	}


	/**
	 * Both project hooks answer true, and the lock permissions granted in setUp are granted on the
	 * project this setup gives.
	 */
	@Override
	protected boolean isUseOneProjectPerTestFixture() {
		return true;
	}
	
	
	@Override
	protected boolean isUseOneProjectPerTestCase() {
		return true;
	}

	/**
	 * Resolves the admin, author and commenter user ids and adds them to the project as
	 * Administrator, Author and Commenter. The ModifyLock operation with acquirePersistent is
	 * granted to the Author and Administrator roles, which the lock tests need so that the author
	 * can take locks.
	 */
	protected void setUpLockPermissions() throws Exception {
        try
        {
            operationFixture = new OperationsFixture(this);
            admin1 = ServerSetupTestCase.User.ADMIN1.getUserId();
            // This overwrites the inherited author field, so the author clients built in the tests
            // log in as this user.
            author = ServerSetupTestCase.User.AUTHOR1.getUserId();
            commenter = ServerSetupTestCase.User.COMMENTER1.getUserId();
            
            operationFixture.addUserToProject(repository, project, admin1, "Administrator");
            operationFixture.addUserToProject(repository, project, author, "Author");
            operationFixture.addUserToProject(repository, project, commenter, "Commenter");
            operationFixture.grantTeamPrivileges(project, "Author", IOperationsFixture.OperationIds.ModifyLock.getId(), "acquirePersistent");
            operationFixture.grantTeamPrivileges(project, "Administrator", IOperationsFixture.OperationIds.ModifyLock.getId(), "acquirePersistent");
        } catch(Exception e) {
			// Guava's propagate rethrows runtime exceptions and errors unchanged and wraps checked
			// exceptions in a RuntimeException, so a failed setup aborts the test.
			throw Throwables.propagate(e);
		}
    }

	/**
	 * Grants the Author role the project privilege /deliver_any on change sets, using a fresh
	 * OperationsFixture.
	 */
	protected void grantDeliverAnyChangeSetPermission() throws Exception {
        try
        {
            operationFixture = new OperationsFixture(this);
            operationFixture.grantProjectPrivileges(project, "Author", "com.ibm.rrs.team.cm.changesets", "/deliver_any");
        } catch(Exception e) {
			throw Throwables.propagate(e);
		}
    }

	/**
	 * Revokes the deliver_mine change set privilege from the Author role at team level, using a
	 * fresh OperationsFixture, with failures rethrown as in the other permission helpers.
	 */
	protected void disableDeliverMyChangeSetPermission() throws Exception {
        try
        {
            operationFixture = new OperationsFixture(this);
            operationFixture.revokeTeamPrivileges(project, "Author", "com.ibm.rrs.team.cm.changesets", "deliver_mine");
        } catch(Exception e) {
			throw Throwables.propagate(e);
		}
	}
}
