package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.internal.vvc.UnReferencedVersionsToConsider;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Secure
public class LocalConfigurationManagementServiceTests extends AbstractVVCServiceTest {

	ILocalConfigurationManagementService configService;
	IInternalConfigurationManagementService internalConfigService;

    public void testGetUnreferencedStorageURLsDiscardedChangeSet() throws TeamRepositoryException, InterruptedException {
    	// These tests only apply when local versioning is on; otherwise they pass without checking
    	// anything.
    	if (!internalConfigService.isLocalVersioningEnabled()) {
			return;
		}

    	setTasksinJunitMode(true);

    	// The start time is taken before anything is created so that every unreferenced URL
    	// produced by this test falls inside the queried window.
    	long startTime = getBufferedCurrentTimeMillis();

        String workspaceId = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsDiscardedChangeSet_workspace");
        String changeSetId = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsDiscardedChangeSet_changeSet");
        String conceptId = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsDiscardedChangeSet_concept");
        String versionId = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsDiscardedChangeSet_version");

        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        String rootStream = configService.createRootStream(rootComponent, workspaceId, workspaceId);
        String childChangeSet = configService.createChangeSet(rootStream, changeSetId, changeSetId);

        // add 1 version to the change set - this should be the one that is listed
        UnReferencedVersionsToConsider output = addSingleVersionToConfigurationUsingLocalConfigMgtService(childChangeSet, conceptId, versionId);
        // Background jobs must finish before discarding, otherwise the version may not yet be
        // recorded and the unreferenced query could miss it or race with it.
        waitForBackGroundJobsToBeCompleted(output);

        // discard the change set which should make it unreferenced
        configService.discardChangeSet(childChangeSet);
        // Discarding starts its own background work; waiting here makes the unreferenced list
        // complete before it is queried.
        waitForBackGroundJobsToBeCompleted(null);


        // get all the unreferenced storage URLs since the start time
        IDataQueryResult result = internalConfigService.getUnreferencedStorageURLsSince(startTime, getBufferedCurrentTimeMillis());

        // Exactly one URL is expected: the discarded change set held a single version, and nothing
        // else in this fresh stream became unreferenced.
        List<String> storageAreas = drainResult(result);
        assertEquals(1, storageAreas.size());
        assertEquals(versionId,  storageAreas.get(0));

        // Running tasks in JUnit mode must not raise change events; any leftover event would mean
        // the test's work leaked outside this mode.
        assertEquals(0, getAllNewChangeEvents().size());

        // JUnit mode is switched off only when all asserts pass; a failure leaves it on for later
        // tests.
        setTasksinJunitMode(false);
        
    }

    public void testGetUnreferencedStorageURLsSnapshot() throws TeamRepositoryException, InterruptedException {
    	// Skipped unless local versioning is enabled, as above.
    	if (!internalConfigService.isLocalVersioningEnabled()) {
			return;
		}

    	setTasksinJunitMode(true);

    	// Captured before the stream is built so version1 becoming unreferenced falls inside the
    	// query window.
    	long startTime = getBufferedCurrentTimeMillis();

        String workspaceId = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsSnapshot_workspace");
        String snapshotId = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsSnapshot_snapshot");
        String conceptId = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsSnapshot_concept");
        String version1Id = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsSnapshot_version1");
        String version2Id = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsSnapshot_version2");
        String version3Id = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsSnapshot_version3");

        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        String rootStream = configService.createRootStream(rootComponent, workspaceId, workspaceId);


        // add 1 version to the stream
        UnReferencedVersionsToConsider output = addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId, version1Id);
        waitForBackGroundJobsToBeCompleted(output);

        // add another version to the stream - version 1 is now unreferenced
        output = addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId, version2Id);
        waitForBackGroundJobsToBeCompleted(output);

        // now create a snapshot - it keeps version 2 referenced
        configService.createBaseline(rootStream, snapshotId, snapshotId);

        // now replace version 2 with version 3 - version 2 stays referenced by the snapshot
        output = addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId, version3Id);
        waitForBackGroundJobsToBeCompleted(output);


        // get all the unreferenced storage URLs since the start time
        IDataQueryResult result = internalConfigService.getUnreferencedStorageURLsSince(startTime, getBufferedCurrentTimeMillis());

        // Only version1 is expected: version2 was replaced in the stream but the snapshot still
        // references it, and version3 is current.
        List<String> storageAreas = drainResult(result);
        assertEquals(1, storageAreas.size());
        assertEquals(version1Id,  storageAreas.get(0));

        // No change events may remain after the tasks run in JUnit mode.
        assertEquals(0, getAllNewChangeEvents().size());

        setTasksinJunitMode(false);
    }

    public void testBasicIsVersionInConfiguration() throws TeamRepositoryException {
        String workspaceId = getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_workspace");
        String concept1 = getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_concept1");
        String version1 = getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_version1");
        String concept2 = getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_concept2");
        String version2 = getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_version2");

        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        String rootStream = configService.createRootStream(rootComponent, workspaceId, workspaceId);

        // A root stream must report the stream configuration type, which the membership checks
        // below rely on.
        assertEquals(ILocalConfigurationManagementService.CONFIG_TYPE_STREAM, configService.getConfigurationType(rootStream));

        // initially no versions should be found
        assertFalse(configService.isVersionInConfiguration(rootStream, concept1, version1));
        assertFalse(configService.isVersionInConfiguration(rootStream, concept2, version2));

        // add 1 version to the stream
        addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, concept1, version1);

        // Adding one concept must not make an unrelated concept appear.
        assertTrue(configService.isVersionInConfiguration(rootStream, concept1, version1));
        assertFalse(configService.isVersionInConfiguration(rootStream, concept2, version2));

        // add 2nd version to the stream
        addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, concept2, version2);

        assertTrue(configService.isVersionInConfiguration(rootStream, concept1, version1));
        assertTrue(configService.isVersionInConfiguration(rootStream, concept2, version2));
    }

    public void testAdvancedIsVersionInConfiguration() throws TeamRepositoryException {
        String workspaceId = getUniqueName("testIsStorageURLInConfiguration_workspace1");
        String workspace2Id = getUniqueName("testIsStorageURLInConfiguration_workspace2");
        String workspace3Id = getUniqueName("testIsStorageURLInConfiguration_workspace3");
        String snapshot1Id = getUniqueName("testIsStorageURLInConfiguration_snapshot1");
        String snapshotId2 = getUniqueName("testIsStorageURLInConfiguration_snapshot2");
        String snapshotId3 = getUniqueName("testIsStorageURLInConfiguration_snapshot3");
        String snapshotId4 = getUniqueName("testIsStorageURLInConfiguration_snapshot4");
        String snapshotId5 = getUniqueName("testIsStorageURLInConfiguration_snapshot5");
        String conceptId1 = getUniqueName("testIsStorageURLInConfiguration_concept1");
        String conceptId2 = getUniqueName("testIsStorageURLInConfiguration_concept2");
        String conceptId3 = getUniqueName("testIsStorageURLInConfiguration_concept3");
        String conceptId4 = getUniqueName("testIsStorageURLInConfiguration_concept4");
        String changeSetId = getUniqueName("testIsStorageURLInConfiguration_changeSet");

        String version1Id = getUniqueName("testIsStorageURLInConfiguration_version1");
        String version2Id = getUniqueName("testIsStorageURLInConfiguration_version2");
        String version3Id = getUniqueName("testIsStorageURLInConfiguration_version3");
        String version4Id = getUniqueName("testIsStorageURLInConfiguration_version4");
        String version5Id = getUniqueName("testIsStorageURLInConfiguration_version5");
        String version6Id = getUniqueName("testIsStorageURLInConfiguration_version6");
        String version7Id = getUniqueName("testIsStorageURLInConfiguration_version7");

        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        String rootStream = configService.createRootStream(rootComponent, workspaceId, workspaceId);

        // set version 1 of concept 1, and version 6 of concept 3
        addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId1, version1Id);
        addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId3, version6Id);

        // create a baseline
        String baseline1 = configService.createBaseline(rootStream, snapshot1Id, snapshot1Id);

        assertTrue("Version1 found in workspace1", configService.isVersionInConfiguration(rootStream, conceptId1, version1Id));
        assertTrue("Version1 found in snapshot1", configService.isVersionInConfiguration(baseline1, conceptId1, version1Id));
        assertTrue("Version6 found in snapshot1", configService.isVersionInConfiguration(baseline1, conceptId3, version6Id));

        // set version 2 of concept 1
        addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId1, version2Id);

        assertTrue("Version2 found in workspace1", configService.isVersionInConfiguration(rootStream, conceptId1, version2Id));
        // Membership means the current version only: once version2 replaces version1 in the
        // stream, version1 is no longer in it even though baseline1 still holds it.
        assertFalse("Version1 should not be found in workspace1, as it is not current", configService.isVersionInConfiguration(rootStream, conceptId1, version1Id));


        // create a stream from the baseline
        String stream2 = configService.createStreamFromBaseline(baseline1, workspace2Id, workspace2Id);

        // add version 5 of concept 2
        addSingleVersionToConfigurationUsingLocalConfigMgtService(stream2, conceptId2, version5Id);

        // create a baseline
        String baseline2 = configService.createBaseline(stream2, snapshotId2, snapshotId2);


        // stream 2 should now contain: concept1 version1, concept3 version6, concept2 version5
        assertTrue("Version1 found in workspace2", configService.isVersionInConfiguration(stream2, conceptId1, version1Id));
        // A stream created from a baseline starts with exactly that baseline's versions.
        assertTrue("Version6 found in workspace2", configService.isVersionInConfiguration(stream2, conceptId3, version6Id));
        assertTrue("Version5 found in workspace2", configService.isVersionInConfiguration(stream2, conceptId2, version5Id));

        // set version3 of concept 1 - this will replace version1 for stream2
        addSingleVersionToConfigurationUsingLocalConfigMgtService(stream2, conceptId1, version3Id);

        // also add version 4 of concept 2 in workspace1
        addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId2, version4Id);

        // create a baseline
        String baseline3 = configService.createBaseline(stream2, snapshotId3, snapshotId3);

        // create a new stream from snapshot3
        try {
            // The pause keeps stream3's creation time distinct from baseline3's; version lookups
            // resolve by time, so equal timestamps could make stream3 resolve against the wrong
            // state.
            Thread.sleep(10); // sleep a bit to make sure the timestamps on the two streams is different
        } catch (InterruptedException e) {}
        String stream3 = configService.createStreamFromBaseline(baseline3, workspace3Id, workspace3Id);

        // create a baseline
        try {
            // Same reason as above: baseline4 must carry a later timestamp than stream3's creation
            // so it captures stream3's content and not an earlier state.
            Thread.sleep(10); // sleep a bit to make sure the timestamps on the two baselines is different
        } catch (InterruptedException e) {}
        String baseline4 = configService.createBaseline(stream3, snapshotId4, snapshotId4);

        // also add version 1 of concept 4 in stream 2, and v2 of concept 4 in stream 3
        addSingleVersionToConfigurationUsingLocalConfigMgtService(stream2, conceptId4, version1Id);
        addSingleVersionToConfigurationUsingLocalConfigMgtService(stream3, conceptId4, version2Id);

        String baseline5 = configService.createBaseline(stream3, snapshotId5, snapshotId5);

        // go through stream2, snapshot3, stream3, snapshot4
        // these should all contain the same versions of concepts 1 to 3
        for (String id : new String[] { stream2, baseline3, stream3, baseline4 } ) {
            String title = configService.getConfigurationTitle(id);

            assertFalse("Version1 found in " + title, configService.isVersionInConfiguration(id, conceptId1, version1Id)); // concept1: version1 replaced by version3
            assertTrue("Version6 not found in " + title, configService.isVersionInConfiguration(id, conceptId3, version6Id)); // concept3: version6 in current and future streams

            // Changes made in workspace1 after baseline1 never reach streams derived from
            // baseline1.
            assertFalse("Version2 found in " + title, configService.isVersionInConfiguration(id, conceptId1, version2Id));  // concept1: version2 only in workspace1
            assertFalse("Version4 found in " + title, configService.isVersionInConfiguration(id, conceptId2, version4Id)); // concept2: version4 only in workspace1

            assertTrue("Version3 not found in " + title, configService.isVersionInConfiguration(id, conceptId1, version3Id));  // concept1: version3 in all current streams
            assertTrue("Version5 not found in " + title, configService.isVersionInConfiguration(id, conceptId2, version5Id)); // concept2: version5 in current and future streams
        }
        assertTrue("Version2 not found in stream3", configService.isVersionInConfiguration(stream3, conceptId4, version2Id)); // concept4: version2 in latest stream
        // Concept membership follows the stream: concept4 was added to stream3 but never to the
        // root stream.
        assertTrue("Concept4 should be in stream 3", configService.isConceptInConfiguration(stream3, conceptId4));
        assertFalse("Concept4 should not be in stream1", configService.isConceptInConfiguration(rootStream, conceptId4));


        // baseline4 was taken before concept4 was added to stream3, so a baseline is a fixed point
        // in time and later stream changes must not leak into it.
        assertFalse("Version2 found in stream3", configService.isVersionInConfiguration(baseline4, conceptId4, version2Id)); // concept4: version2 not in baseline created before it was added
        assertFalse("Concept4 should not be in baseline 4", configService.isConceptInConfiguration(baseline4, conceptId4));
        assertTrue("Version2 not found in stream3", configService.isVersionInConfiguration(baseline5, conceptId4, version2Id)); // concept4: version2 in later baseline
        assertTrue("Concept4 should be in baseline 5", configService.isConceptInConfiguration(baseline5, conceptId4));

        // version1Id is reused here as a version of concept4, so membership is checked per concept
        // and version pair, not by version id alone.
        assertTrue("Version1 not found in stream3", configService.isVersionInConfiguration(stream2, conceptId4, version1Id)); // concept4: version1 in current stream


        // go through a series of tests to get versions in configuration
        List<String> concepts = new ArrayList<String>();
        concepts.add(conceptId1);
        concepts.add(conceptId2);
        concepts.add(conceptId3);
        concepts.add(conceptId4);


        // stream3
        Map<String, IVersionInfo> versionsInConfiguration = configService.getVersionsInConfiguration(stream3, concepts);
        assertEquals(version3Id, versionsInConfiguration.get(conceptId1).getVersion());
        assertEquals(version5Id, versionsInConfiguration.get(conceptId2).getVersion());
        assertEquals(version6Id, versionsInConfiguration.get(conceptId3).getVersion());
        assertEquals(version2Id, versionsInConfiguration.get(conceptId4).getVersion()); // concept4 version2 in latest stream 3


        // baseline4
        versionsInConfiguration = configService.getVersionsInConfiguration(baseline4, concepts);
        assertEquals(version3Id, versionsInConfiguration.get(conceptId1).getVersion());
        assertEquals(version5Id, versionsInConfiguration.get(conceptId2).getVersion());
        assertEquals(version6Id, versionsInConfiguration.get(conceptId3).getVersion());
        // A concept absent from the configuration yields no map entry at all, so get returns null
        // rather than an IVersionInfo with an empty version.
        assertEquals(null, versionsInConfiguration.get(conceptId4)); // baseline 4 does not contain concept4 - should be no version


        // baseline5
        versionsInConfiguration = configService.getVersionsInConfiguration(baseline5, concepts);
        assertEquals(version3Id, versionsInConfiguration.get(conceptId1).getVersion());
        assertEquals(version5Id, versionsInConfiguration.get(conceptId2).getVersion());
        assertEquals(version6Id, versionsInConfiguration.get(conceptId3).getVersion());
        assertEquals(version2Id, versionsInConfiguration.get(conceptId4).getVersion()); // concept4 version2 in latest stream 3



        // stream2
        versionsInConfiguration = configService.getVersionsInConfiguration(stream2, concepts);
        assertEquals(version3Id, versionsInConfiguration.get(conceptId1).getVersion());
        assertEquals(version5Id, versionsInConfiguration.get(conceptId2).getVersion());
        assertEquals(version6Id, versionsInConfiguration.get(conceptId3).getVersion());
        // stream2 and stream3 share history up to baseline3 but diverge afterwards: concept4 is
        // version1 here and version2 in stream3, so changes in one stream never show in the other.
        assertEquals(version1Id, versionsInConfiguration.get(conceptId4).getVersion()); // concept4 version1 in latest stream 2


        // baseline 2
        versionsInConfiguration = configService.getVersionsInConfiguration(baseline2, concepts);
        // baseline2 was taken before version3 replaced version1 in stream2, so it still reports
        // version1 for concept1.
        assertEquals(version1Id, versionsInConfiguration.get(conceptId1).getVersion());
        assertEquals(version5Id, versionsInConfiguration.get(conceptId2).getVersion());
        assertEquals(version6Id, versionsInConfiguration.get(conceptId3).getVersion());
        assertEquals(null, versionsInConfiguration.get(conceptId4));


        // baseline 1
        versionsInConfiguration = configService.getVersionsInConfiguration(baseline1, concepts);
        assertEquals(version1Id, versionsInConfiguration.get(conceptId1).getVersion());
        // concept2 was first added after baseline1 was taken, so baseline1 has no entry for it.
        assertEquals(null, versionsInConfiguration.get(conceptId2));
        assertEquals(version6Id, versionsInConfiguration.get(conceptId3).getVersion());
        assertEquals(null, versionsInConfiguration.get(conceptId4));




        // go back through the rootStream streams again
        assertFalse("Version1 not found in workspace1", configService.isVersionInConfiguration(rootStream, conceptId1, version1Id)); // concept1: version1 replaced by version2
        assertTrue("Version6 found in workspace1", configService.isVersionInConfiguration(rootStream, conceptId3, version6Id)); // concept3: version6 in streams

        assertTrue("Version2 found in workspace1", configService.isVersionInConfiguration(rootStream, conceptId1, version2Id)); // concept1: version1 replaced by version2
        assertTrue("Version4 found in workspace1", configService.isVersionInConfiguration(rootStream, conceptId2, version4Id)); // concept2: version4 in current streams

        // baseline2 must still match stream2 as it was before version3 and the workspace1 change
        // were made.
        assertTrue("Version1 found in snapshot2", configService.isVersionInConfiguration(baseline2, conceptId1, version1Id));
        assertTrue("Version5 found in snapshot2", configService.isVersionInConfiguration(baseline2, conceptId2, version5Id));
        assertTrue("Version6 found in snapshot2", configService.isVersionInConfiguration(baseline2, conceptId3, version6Id));
        assertFalse("Version2 should not found in snapshot2", configService.isVersionInConfiguration(baseline2, conceptId1, version2Id));
        assertFalse("Version3 should not be found in snapshot2", configService.isVersionInConfiguration(baseline2, conceptId1, version3Id));
        assertFalse("Version4 should not be found in snapshot2", configService.isVersionInConfiguration(baseline2, conceptId2, version4Id));

        assertTrue("Version1 found in snapshot1", configService.isVersionInConfiguration(baseline1, conceptId1, version1Id));
        assertTrue("Version6 found in snapshot1", configService.isVersionInConfiguration(baseline1, conceptId3, version6Id));
        assertFalse("Version2 not found in snapshot1",  configService.isVersionInConfiguration(baseline1, conceptId1, version2Id));
        assertFalse("Version4 not found in snapshot1", configService.isVersionInConfiguration(baseline1, conceptId2, version4Id));



        // create a change set on stream2
        String changeSet1 = configService.createChangeSet(stream2, changeSetId, changeSetId);

        // add version 7 of concept 2
        addSingleVersionToConfigurationUsingLocalConfigMgtService(changeSet1, conceptId2, version7Id);

        // changeset should contain version 7, version 6, and version 3
        assertTrue("Version7 found in changeset", configService.isVersionInConfiguration(changeSet1, conceptId2, version7Id));
        assertTrue("Version6 found in changeset", configService.isVersionInConfiguration(changeSet1, conceptId3, version6Id));
        assertTrue("Version3 found in changeset", configService.isVersionInConfiguration(changeSet1, conceptId1, version3Id));

        assertFalse("Version1 should not be found in changeset", configService.isVersionInConfiguration(changeSet1, conceptId1, version1Id));
        // The change set's version7 replaces version5 of concept2 inside the change set only.
        assertFalse("Version5 should not be found in changeset", configService.isVersionInConfiguration(changeSet1, conceptId2, version5Id));
        assertFalse("Version2 should not be found in changeset", configService.isVersionInConfiguration(changeSet1, conceptId1, version2Id));
        assertFalse("Version4 should not be found in changeset", configService.isVersionInConfiguration(changeSet1, conceptId2, version4Id));
    }

}
