package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.internal.vvc.UnReferencedVersionsToConsider;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.vvc.IConfigurationDetails;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutor;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutorBulkElement;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Secure
public class LocalConfigurationManagementServiceTests extends AbstractVVCServiceTest {
    ILocalConfigurationManagementService configService;
    IInternalConfigurationManagementService internalConfigService;

    /**
     * Wraps a plain string as a bulk element whose storage URI is the string itself. The tests
     * pass version ids here because they register each version with the same value as version and
     * storage URI.
     */
    private static class StringURIWrapper implements IQueryFilterExecutorBulkElement
    {
	String stringValue;

	StringURIWrapper(String value) 
	{
	    stringValue = value;
	}

	@Override
	public String getStorageURI() {
	    return stringValue;
	}	
    }

    /**
     * Batch query should be similar to single ones
     * 
     * @throws TeamRepositoryException
     */
    public void testBasicQueryFilterExecutor_Batch_Item347271() throws TeamRepositoryException {
        // Create test data e.g. Component, Stream, versionable concept uris, versions,
        // storageuris

        String workspaceId = getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_workspace");

        String concept1 = getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_concept1");
        String version1 = getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_version1");

        String concept2 = getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_concept2");
        String version2 = getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_version2");

        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);

        // create a streamStub
        String rootStream = configService.createRootStream(rootComponent, workspaceId, "");

        List<String> configIds = new ArrayList<String>();
        configIds.add(rootStream);

        // This executor is built before anything is added, so the first batch check must match
        // nothing.
        IQueryFilterExecutor executor = internalConfigService.getQueryFilterExecutor(configIds);

        ArrayList<IQueryFilterExecutorBulkElement> versions = new ArrayList<IQueryFilterExecutorBulkElement>();
        
        StringURIWrapper version1Elem = new StringURIWrapper(version1);
        versions.add(version1Elem);
        // version1 is only a name at this point and is not in the stream yet, so the result must
        // be empty.
        List<IQueryFilterExecutorBulkElement> result = executor.checkQueryScopeFor(versions);
        assertFalse(result.contains(version1Elem));
        assertEquals(0, result.size());

        Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(1);
        // Version and storage URI are given the same value so that the wrapped version string
        // matches the stored storage URI.
        addedVersions.put(concept1, new VersionInfo(version1, version1));

        configService.updateConfiguration(rootStream, "Adding new versions", addedVersions, null, null);

        // The executor is fetched again after each update so the next check runs against the
        // updated stream.
        executor = internalConfigService.getQueryFilterExecutor(configIds);

        StringURIWrapper version2Elem = new StringURIWrapper(version2);
        // The same list is reused and grows by one element per round. The result shows which of
        // the accumulated elements are now in scope.
        versions.add(version2Elem);
        
        result = executor.checkQueryScopeFor(versions);
        assertTrue(result.contains(version1Elem));
        assertFalse(result.contains(version2Elem));
        // Only the element added to the stream comes back. version2 is in the request but not yet
        // in the stream.
        assertEquals(1, result.size());

        addedVersions.clear();
        addedVersions.put(concept2, new VersionInfo(version2, version2));

        configService.updateConfiguration(rootStream, "Adding new versions", addedVersions, null, null);

        executor = internalConfigService.getQueryFilterExecutor(configIds);
        result = executor.checkQueryScopeFor(versions);
        assertTrue(result.contains(version1Elem));
        assertTrue(result.contains(version2Elem));
        // After both updates, both elements are in scope.
        assertEquals(2, result.size());
    }
    /**
     * Single-element form of the batch test above, with the same steps and the same expectations
     * per version.
     */
    public void testBasicQueryFilterExecutor() throws TeamRepositoryException {
        // Create test data e.g. Component, Stream, versionable concept uris, versions,
        // storageuris

        String workspaceId = getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_workspace");

        String concept1 = getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_concept1");
        String version1 = getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_version1");

        String concept2 = getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_concept2");
        String version2 = getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_version2");

        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);

        // create a streamStub
        String rootStream = configService.createRootStream(rootComponent, workspaceId, "");

        List<String> configIds = new ArrayList<String>();
        configIds.add(rootStream);

        IQueryFilterExecutor executor = internalConfigService.getQueryFilterExecutor(configIds);

        assertFalse(executor.checkQueryScopeFor(version1));

        Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(1);
        // Version and storage URI are the same value, so checking by the version string hits the
        // stored storage URI.
        addedVersions.put(concept1, new VersionInfo(version1, version1));

        configService.updateConfiguration(rootStream, "Adding new versions", addedVersions, null, null);

        // The executor is fetched again after the update so the check sees the new version.
        executor = internalConfigService.getQueryFilterExecutor(configIds);

        assertTrue(executor.checkQueryScopeFor(version1));

        // version2 has not been added yet, so it must still be out of scope.
        assertFalse(executor.checkQueryScopeFor(version2));

        addedVersions.clear();
        addedVersions.put(concept2, new VersionInfo(version2, version2));

        configService.updateConfiguration(rootStream, "Adding new versions", addedVersions, null, null);

        // Fetched again after the second update, so both versions are now expected in scope.
        executor = internalConfigService.getQueryFilterExecutor(configIds);

        assertTrue(executor.checkQueryScopeFor(version1));
        assertTrue(executor.checkQueryScopeFor(version2));
    }

    public void testDeltaChangeSetsBetweenSrcAndTargetStreams() throws TeamRepositoryException {
        
    	// This test and the unreferenced storage tests do nothing when local versioning is
    	// disabled, and then they pass without checking anything.
    	if( !internalConfigService.isLocalVersioningEnabled() )
    		return;
    	
    	// Switches background tasks to the test mode that the waits below depend on.
    	setTasksinJunitMode(true);
    	String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);

        // create a streamStub
        String rootStreamName = getUniqueName(getName() + "_rootStream");
        String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");
        
        //create a change set with one additions pair of versions to the versionable concepts 
        String concept1 = "C1";
        VersionInfo concept1Info = new VersionInfo("C1V1", "C1S1");
        
        Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(1);
        addedVersions.put(concept1, concept1Info);
        
        String changeSet1  = internalConfigService.internalUpdateConfiguration(rootStream, addedVersions, null, null, "Adding C1V1");

        ArrayList<String> changeSetIds = new ArrayList<String>(1);
        changeSetIds.add(changeSet1);
        // The baseline is taken only after the dependencies of changeSet1 are calculated, so that
        // it contains a settled change set.
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);
        
        String baseline1 = configService.createBaseline(rootStream, "baseline1", null);
        Collection<ChangeSet> collection = internalConfigService.calculateDeltaChangeSetsBetweenStreams(baseline1, rootStream);
        // A baseline and the stream it was just taken from hold the same change sets, so the delta
        // is empty in both directions.
        assertEquals(0, collection.size());
        
        collection = internalConfigService.calculateDeltaChangeSetsBetweenStreams(rootStream, baseline1);
        assertEquals(0, collection.size());

        
        String childStream1 = configService.createStreamFromBaseline(baseline1, "childStream1", null);
        
        String concept2 = "C2";        
        VersionInfo concept2Info = new VersionInfo("C2V1", "C2S1");

        // changeSet2 also replaces concept1 in the child stream, on top of adding concept2.
        concept1Info = new VersionInfo("C1V3", "C1S3");
        
        addedVersions = new HashMap<String, IVersionInfo>(1);
        addedVersions.put(concept2, concept2Info);
        addedVersions.put(concept1, concept1Info);
        
        String changeSet2  = internalConfigService.internalUpdateConfiguration(childStream1, addedVersions, null, null, "Adding C2V1");
        changeSetIds.clear();
        changeSetIds.add(changeSet2);
        
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);
        Map<String, Collection<ChangeSet>> info = internalConfigService.getAllChangeSetDependenciesNotInStream(rootStream, changeSetIds, true);
        // Exactly one entry is expected, keyed by changeSet2, with no dependencies missing from
        // the root stream.
        assertTrue(info.size() == 1 && info.containsKey(changeSet2) && info.get(changeSet2).size() == 0);
        
        // deliver the second change set into the root stream
        ArrayList<IChangeSetHandle> deliverChangeSetHandles = new ArrayList<IChangeSetHandle>(1);
        deliverChangeSetHandles.add(internalConfigService.getInternalChangeSet(changeSet2));
        // changeSet2 is delivered to the root stream, so only changes made after this point count
        // as delta.
        internalConfigService.handleDeliverySessionUpdates(deliverChangeSetHandles, rootStream);
      
        //add new content concept values to the child stream and wait for the dependencies to be calculated in the background
        concept1Info = new VersionInfo("C1V2", "C1S2");
        concept2Info = new VersionInfo("C2V2", "C2S2");
        addedVersions.clear();
        addedVersions.put(concept1, concept1Info);
        addedVersions.put(concept2, concept2Info);
        
        // changeSet3 touches both concepts again in the child stream only.
        String changeSet3  = internalConfigService.internalUpdateConfiguration(childStream1, addedVersions, null, null, "Adding C1V2 and C2V2");
        changeSetIds.clear();
        changeSetIds.add(changeSet3);
        
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);
        
        collection = internalConfigService.calculateDeltaChangeSetsBetweenStreams(childStream1, rootStream);
        // changeSet2 was delivered, so changeSet3 must be the only change set found in the child
        // stream and missing from root.
        assertTrue(collection != null && collection.size() == 1);
        boolean doesExist = false;
        for( ChangeSet change : collection ) {
        	if( change.getId().equals(changeSet3) ) {
        		doesExist = true;
        		break;
        	}
        }
        assertTrue(doesExist);
        info = internalConfigService.getAllChangeSetDependenciesNotInStream(rootStream, changeSetIds, true);
        // changeSet3 depends on nothing that is absent from the root stream, because its
        // predecessor changeSet2 was delivered.
        assertTrue(info.size() == 1 && info.containsKey(changeSet3) && info.get(changeSet3).size() == 0);
    }
    
    //The intent here is to check whether updating versions in quick succession is reflected in the configuration caches
    public void testSimpleUpdateAndWaitBeforeQueryingForVersion() throws TeamRepositoryException {
        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);

        // create a streamStub
        String rootStreamName = getUniqueName(getName() + "_rootStream");
        String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");

        String configurationUri = rootStream;
        String title = "junit";
        
        String fronting = "https://server.example:9444/rdm/resources/";
        String storage = "https://server.example:9444/rdm/storage/com.ibm.rdm.resources/";
        
        String res = "R";
         
        // The concept URI is built the same way as the version URI for i = 0. In the first round,
        // the concept and its version share one URI.
        String conceptUri = fronting + res +  "V0";
        
        int i = 0;
        // Four updates are made back to back, with no wait between an update and the read that
        // follows it.
        for( i  = 0 ; i < 4 ; ++i ) {
        	
        	String versionUri = fronting + res +  "V" + i;
        	String storageVersionUri = storage + res +  "V" + i;
        	
        	Map<String, IVersionInfo> addRefConceptToVersionAndStorageMap = new HashMap<String, IVersionInfo>(1); 
        	addRefConceptToVersionAndStorageMap.put(conceptUri, new VersionInfo(versionUri, storageVersionUri));
        	
        	//this is a very quick update
        	configService.updateConfiguration(configurationUri, title, addRefConceptToVersionAndStorageMap, null, null);
        	//check if the latest version has been updated in the caches
        	String cacheVersionUri = configService.getVersionInConfiguration(configurationUri, conceptUri);
        	// Each read must return the version just written, never the one from the round before.
        	assertTrue(cacheVersionUri.equals(versionUri));
        }
    }
    
    public void testConfigurationDetails() throws TeamRepositoryException {
        // Create test data e.g. Component, Stream, Baseline, ChangeSet tree
        String baseWorkspaceId = getUniqueName("ConfigurationServiceTest_testGetParent_baseWorkspace");
        String baseSnapshotId = getUniqueName("ConfigurationServiceTest_testGetParent_baseSnapshot");
        String leafWorkspaceId = getUniqueName("ConfigurationServiceTest_testGetParent_leafWorkspace");
        String leafChangesetId = getUniqueName("ConfigurationServiceTest_testGetParent_leafChangesetId");

        String rootComponentName = getUniqueName(getName() + "_component");
        // Unlike the other tests, this one passes a generated UUID rather than null as the third
        // argument.
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, UUID.generate());

        // Create configuration tree

        String rootStream = configService.createRootStream(rootComponent, baseWorkspaceId, baseWorkspaceId);
        String baseline1 = configService.createBaseline(rootStream, baseSnapshotId, baseSnapshotId);
        String childStream = configService.createStreamFromBaseline(baseline1, leafWorkspaceId, leafWorkspaceId);
        String childChangeSet = configService.createChangeSet(childStream, leafChangesetId, leafChangesetId);

        ArrayList<String> configs = new ArrayList<String>();
        configs.add(rootStream);
        configs.add(baseline1);
        configs.add(childStream);
        configs.add(childChangeSet);
        // Retrieve configuration details for all configurations
        Map<String, IConfigurationDetails> configDetails = configService.getConfigurationDetails(configs);

        // ensure we got the configurations details back for every configuration
        assertTrue(configDetails != null && configDetails.size() == configs.size() && configDetails.keySet().containsAll(configs));
        // verify each configuration
        for (Map.Entry<String, IConfigurationDetails> entry : configDetails.entrySet()) {
            IConfigurationDetails value = entry.getValue();
            assertTrue(value != null && value.getDescription() != null && value.getCreationTime() != null && value.getCreator() != null);
            // The configuration id is used as the assertion message, so a failure names the
            // configuration involved.
            assertNotNull(entry.getKey(), value.getModifiedBy());
            assertNotNull(entry.getKey(), value.getLastModified());
        }

        IConfigurationDetails details = configDetails.get(rootStream);
        assertTrue(details.getDescription().equals(baseWorkspaceId));

        details = configDetails.get(baseline1);
        assertTrue(details.getDescription().equals(baseSnapshotId));

        details = configDetails.get(childStream);
        assertTrue(details.getDescription().equals(leafWorkspaceId));

        details = configDetails.get(childChangeSet);
        assertTrue(details.getDescription().equals(leafChangesetId));

    }

    public void testGetUnreferencedStorageURLsWithinWorkspace() throws TeamRepositoryException, InterruptedException {
        if (!internalConfigService.isLocalVersioningEnabled())
            return;

        setTasksinJunitMode(true);
        // The buffered time is taken before any data exists, so the query window covers every
        // version added below.
        long startTime = getBufferedCurrentTimeMillis();

        // Create test data e.g. Component, Stream, versionable concept uris, versions,
        // storageuris

        String workspaceId = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsWithinWorkspace_workspace");
        String conceptId = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsWithinWorkspace_concept");
        String version1Id = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLWithinWorkspace_version1");
        String version2Id = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsWithinWorkspace_version2");

        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        String rootStream = configService.createRootStream(rootComponent, workspaceId, workspaceId);

        UnReferencedVersionsToConsider output;

        // Each add is followed by a wait for the background jobs it started, so that the
        // unreferenced versions are recorded before the query.
        output = addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId, version1Id);
        waitForBackGroundJobsToBeCompleted(output);
        // version2 replaces version1 for the same concept, which leaves version1 unreferenced.
        output = addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId, version2Id);
        waitForBackGroundJobsToBeCompleted(output);

        // Asked for unreferenced versions from the service
        IDataQueryResult result = internalConfigService.getUnreferencedStorageURLsSince(startTime, getBufferedCurrentTimeMillis());
        List<String> storageAreas = drainResult(result);

        // Only the replaced version is expected. The current version2 is still referenced.
        assertEquals(1, storageAreas.size());
        // We are now asking for the i-1th version, for which this is the old
        // version
        assertEquals(version1Id, storageAreas.get(0));        
        
        // Ensure that the events were not leaked through.
        assertEquals(0, getAllNewChangeEvents().size());

        // Restores the normal task mode. This is skipped if an assertion above fails.
        setTasksinJunitMode(false);
    }

    public void testGetUnreferencedStorageURLsWithinChangeSet() throws TeamRepositoryException, InterruptedException {
        if (!internalConfigService.isLocalVersioningEnabled())
            return;

        setTasksinJunitMode(true);
        long startTime = getBufferedCurrentTimeMillis();

        // Create test data e.g. Component, Stream, ChangeSet, versionable concept uris, versions,
        // storageuris

        String workspaceId = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsWithinChangeSet_workspace");
        String changeSetId = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsWithinChangeSet_changeSet");
        String conceptId = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsWithinChangeSet_concept");
        String version1Id = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsWithinChangeSet_version1");
        String version2Id = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsWithinChangeSet_version2");

        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        String rootStream = configService.createRootStream(rootComponent, workspaceId, workspaceId);
        // Same scenario as the workspace test, with the versions added to a change set created on
        // the stream instead of the stream itself.
        String childChangeSet = configService.createChangeSet(rootStream, changeSetId, changeSetId);
        
        UnReferencedVersionsToConsider output;

        output = addSingleVersionToConfigurationUsingLocalConfigMgtService(childChangeSet, conceptId, version1Id);
        waitForBackGroundJobsToBeCompleted(output);

        // The second version replaces the first inside the change set, so only version1 should be
        // reported.
        output = addSingleVersionToConfigurationUsingLocalConfigMgtService(childChangeSet, conceptId, version2Id);
        waitForBackGroundJobsToBeCompleted(output);

        // Asked for unreferenced versions from the service
        IDataQueryResult result = internalConfigService.getUnreferencedStorageURLsSince(startTime, getBufferedCurrentTimeMillis());
        List<String> storageAreas = drainResult(result);

        assertEquals(1, storageAreas.size());
        // We are now asking for the i-1th version, for which this is the old
        // version
        assertEquals(version1Id, storageAreas.get(0));        

        // Ensure that the events were not leaked through.
        assertEquals(0, getAllNewChangeEvents().size());

        setTasksinJunitMode(false);
    }

    public void testGetUnreferencedStorageURLsTimeRestricted() throws TeamRepositoryException {
        if (!internalConfigService.isLocalVersioningEnabled())
            return;

        setTasksinJunitMode(true);

        // Create test data e.g. Component, Stream, versionable concept uris, versions,
        // storageuris

        String workspaceId = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsTimeRestricted_workspace");
        String conceptId = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsTimeRestricted_concept");
        String version1Id = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLTimeRestricted_version1");
        String version2Id = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsTimeRestricted_version2");
        String version3Id = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsTimeRestricted_version3");

        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        String rootStream = configService.createRootStream(rootComponent, workspaceId, workspaceId);

        long timeStamp;

        UnReferencedVersionsToConsider output;

        // version1 is added before the window opens.
        output = addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId, version1Id);
        waitForBackGroundJobsToBeCompleted(output);

        // determine a starting start time
        timeStamp = System.currentTimeMillis();
        // version2 is added inside the window that starts at timeStamp.
        output = addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId, version2Id);
        waitForBackGroundJobsToBeCompleted(output);

        // determine an ending end time
        long endCutoff = System.currentTimeMillis();
        // version3 is added after endCutoff, outside the queried window.
        output = addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId, version3Id);
        waitForBackGroundJobsToBeCompleted(output);

        // Asked for unreferenced versions from the service that need to be deleted
        IDataQueryResult result = internalConfigService.getUnreferencedStorageURLsSince(timeStamp, endCutoff);
        List<String> storageAreas = drainResult(result);

        // Exactly one storage URL is expected from this window, namely version2Id.
        assertEquals(1, storageAreas.size());
        // Only the version replaced within the time window is returned
        assertEquals(version2Id, storageAreas.get(0));
        
        // Ensure that the events were not leaked through.
        assertEquals(0, getAllNewChangeEvents().size());

        setTasksinJunitMode(false);
    }

}
