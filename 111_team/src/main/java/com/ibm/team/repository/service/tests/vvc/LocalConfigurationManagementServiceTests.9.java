package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.vvc.IConfigurationDetails;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionHistoryEntry;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.MigrationVersionInfo;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tests for the local configuration management service.
 */
@Secure
public class LocalConfigurationManagementServiceTests extends AbstractVVCServiceTest {

    /**
     * These fixed ids are given to the contributors created below and set again on each service
     * context. The two sets of values must match for the per-user change sets to be attributed
     * correctly.
     */
    private static final UUID TEST_JAZZ_ADMIN1_UUID = UUID.valueOf("_zP_coJleEd-joaYjvz6g2w");
    private static final UUID TEST_JAZZ_ADMIN2_UUID = UUID.valueOf("_zP_coZleEd-joaYjvz6g2w");
    private static final UUID TEST_JAZZ_USER1_UUID = UUID.valueOf("_zP_copleEd-joaYjvz6g2w");

    ILocalConfigurationManagementService configService;

    IInternalConfigurationManagementService internalConfigService;


    /**
     * Tests version history and resolved versions across a chain of historical streams,
     * baselines and change sets created while the repository is migrating.
     *
     * @throws TeamRepositoryException
     */
    public void testMigrationDeeper() throws TeamRepositoryException {
        // The migrating-repository flag is switched on before any historical create call and is
        // switched off again in the finally block, so it is left FALSE even if an assertion fails.
        // It is not restored to whatever value it had before the test.
        RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.TRUE);
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            IContributorService contribServer = getService(IContributorService.class);
            IContributorHandle creator = contribServer.fetchContributorByUserId("ADMIN");

            String componentName = getUniqueName(getName() + "_component");
            String component = configService.createComponent(componentName, componentName, null);
            Date rootDate = dateFormat.parse("1980/1/20");
            String rootStreamName = getUniqueName(getName() + "_root");
            String root = configService.createHistoricalRootStream(component, rootStreamName, "", creator, new Timestamp(
                    rootDate.getTime()));
            //test the configuration details are as expected at creation time.
            IConfigurationDetails configDetails = (IConfigurationDetails) configService.getConfigurationDetails(
                    Collections.singleton(root)).get(root);
            assertEquals(rootDate, configDetails.getCreationTime());
            assertTrue(creator.getItemId().getUuidValue().equals(configDetails.getCreator().getItemId().getUuidValue()));
            assertFalse(configDetails.isArchived());


            //two change sets on root
            Date change1Date = dateFormat.parse("1990/12/12");
            String changeSet1Name = getUniqueName(getName() + "_change1");
            String changeSet1 = configService.createHistoricalChangeSet(root, changeSet1Name, changeSet1Name,
                    new Timestamp(change1Date.getTime()), creator);
            //setup migration versions for change set
            Map<String, MigrationVersionInfo> migrationVersionsToAdd = new HashMap<String, MigrationVersionInfo>();
            String concept = getUniqueName(getName() + "_foo");
            String version1 = getUniqueName(getName() + "_foo1");
            // The version time is one millisecond after the change set time, so the two are never
            // equal. The history checks later compare these exact millisecond values.
            Date foo1Date = new Date(change1Date.getTime() + 1);
            migrationVersionsToAdd.put(concept, new MigrationVersionInfo(version1, version1,
                    new Timestamp(foo1Date.getTime()), creator, false, true));
            //make migration
            configService.updateConfigurationHistorical2(changeSet1, "something", migrationVersionsToAdd, null,
                    new Timestamp(change1Date.getTime()), creator);
            //seal the change set
            configService.commitHistoricalChangeSet(changeSet1);

            //second change set
            Date change2Date = dateFormat.parse("1990/12/13");
            String changeSet2Name = getUniqueName(getName() + "_change2");
            String changeSet2 = configService.createHistoricalChangeSet(root, changeSet2Name, changeSet2Name,
                    new Timestamp(change2Date.getTime()), creator);
            // The map is reused across change sets and cleared so each update call carries only
            // this change set's single entry.
            migrationVersionsToAdd.clear();
            String version2 = getUniqueName(getName() + "_foo2");
            Date foo2Date = new Date(change2Date.getTime() + 1);
            migrationVersionsToAdd.put(concept, new MigrationVersionInfo(version2, version2,
                    new Timestamp(foo2Date.getTime()), creator, false, true));
            configService.updateConfigurationHistorical2(changeSet2, "something", migrationVersionsToAdd, null,
                    new Timestamp(change2Date.getTime()), creator);
            configService.commitHistoricalChangeSet(changeSet2);

            //retrieve history on root
            List<IVersionHistoryEntry> history = configService.getVersionHistoryInConfiguration(root, concept);
            //one concept has 2 entries due to its 2 migrated versions
            assertEquals(2, history.size());


            //create a baseline
            Date baseline1Date = dateFormat.parse("1990/12/14");
            String baseline1Name = getUniqueName("baseline1");
            String baseline1 = configService.createHistoricalBaseline(root, baseline1Name, "",
                    new Timestamp(baseline1Date.getTime()), creator, false);

            //create a stream from the baseline
            Date stream1Date = dateFormat.parse("1992/12/10");
            String stream1Name = getUniqueName("child1");
            String stream1 = configService.createHistoricalStreamFromBaseline(baseline1, stream1Name, "nothing",
                    new Timestamp(stream1Date.getTime()), creator, false);
            //test the configuration details are as expected at creation time.
            configDetails = (IConfigurationDetails) configService.getConfigurationDetails(Collections
                    .singleton(stream1)).get(
                    stream1);
            // Times are compared as millisecond values, so the check holds whatever Date subtype
            // getCreationTime returns.
            assertEquals("wrong date", stream1Date.getTime(), configDetails.getCreationTime().getTime());
            assertTrue(creator.getItemId().getUuidValue().equals(configDetails.getCreator().getItemId().getUuidValue()));
            assertFalse(configDetails.isArchived());
            assertTrue(configDetails.isStream());

            //two change sets on stream1
            Date change3Date = dateFormat.parse("1991/12/12");
            String changeSet3Name = getUniqueName("change3");
            String changeSet3 = configService.createHistoricalChangeSet(stream1, changeSet3Name, changeSet3Name,
                    new Timestamp(change3Date.getTime()), creator);
            //setup migration versions for change set
            migrationVersionsToAdd.clear();
            String version3 = getUniqueName("foo3");
            Date foo3Date = new Date(change3Date.getTime() + 1);
            migrationVersionsToAdd.put(concept, new MigrationVersionInfo(version3, version3,
                    new Timestamp(foo3Date.getTime()), creator, false, true));
            //make migration
            configService.updateConfigurationHistorical2(changeSet3, "something", migrationVersionsToAdd, null,
                    new Timestamp(change3Date.getTime()), creator);
            //seal the change set
            configService.commitHistoricalChangeSet(changeSet3);

            Date change4Date = dateFormat.parse("1991/12/13");
            String changeSet4Name = getUniqueName("change4");
            String changeSet4 = configService.createHistoricalChangeSet(stream1, changeSet4Name, changeSet4Name,
                    new Timestamp(change4Date.getTime()), creator);
            //setup migration versions for change set
            migrationVersionsToAdd.clear();
            String foo4 = getUniqueName("foo4");
            Date foo4Date = new Date(change4Date.getTime() + 1);
            migrationVersionsToAdd.put(concept, new MigrationVersionInfo(foo4, foo4, new Timestamp(foo4Date
                    .getTime()), creator, false, true));
            //make migration
            configService.updateConfigurationHistorical2(changeSet4, "something", migrationVersionsToAdd, null,
                    new Timestamp(change4Date.getTime()), creator);
            //seal the change set
            configService.commitHistoricalChangeSet(changeSet4);

            //retrieve history on stream1
            history = configService.getVersionHistoryInConfiguration(stream1, concept);
            //concept has 4 entries in the history
            assertEquals(4, history.size());


            //create a baseline from stream1
            Date baseline2Date = dateFormat.parse("1991/12/14");
            String baseline2Name = getUniqueName("baseline2");
            String baseline2 = configService.createHistoricalBaseline(stream1, baseline2Name, "",
                    new Timestamp(baseline2Date.getTime()), creator, false);

            //create a stream from the baseline2
            Date stream2Date = dateFormat.parse("1992/12/10");
            String stream2Name = getUniqueName("child2");
            String stream2 = configService.createHistoricalStreamFromBaseline(baseline2, stream2Name, "nothing",
                    new Timestamp(stream2Date.getTime()), creator, false);
            //test the configuration details are as expected at creation time.
            configDetails = (IConfigurationDetails) configService.getConfigurationDetails(Collections
                    .singleton(stream2)).get(
                    stream2);
            assertEquals("wrong date", stream2Date.getTime(), configDetails.getCreationTime().getTime());
            assertTrue(creator.getItemId().getUuidValue().equals(configDetails.getCreator().getItemId().getUuidValue()));
            assertFalse(configDetails.isArchived());
            assertTrue(configDetails.isStream());

            //one change set on stream2
            Date change5Date = dateFormat.parse("2003/12/12");
            String changeSet5Name = getUniqueName("change5");
            String changeSet5 = configService.createHistoricalChangeSet(stream2, changeSet5Name, changeSet5Name,
                    new Timestamp(change5Date.getTime()), creator);
            //setup migration versions for change set
            migrationVersionsToAdd.clear();
            String version5 = getUniqueName("foo5");
            Date foo5Date = new Date(change5Date.getTime() + 1);
            // This entry's last flag is false, while the other four change sets pass true. The
            // resolution and history checks below still count and return it.
            migrationVersionsToAdd.put(concept, new MigrationVersionInfo(version5, version5,
                    new Timestamp(foo5Date.getTime()), creator, false, false));
            //make migration
            configService.updateConfigurationHistorical2(changeSet5, "something", migrationVersionsToAdd, null,
                    new Timestamp(change5Date.getTime()), creator);
            //seal the change set
            configService.commitHistoricalChangeSet(changeSet5);


            //get history on root - 2 changes
            history = configService.getVersionHistoryInConfiguration(root, concept);
            assertEquals(2, history.size());
            // History entries come newest first: index 0 holds the second change set's version
            // (foo2Date) and index 1 the first (foo1Date).
            assertVersionHistoryEntry(history.get(0), creator, foo2Date, version2);
            assertVersionHistoryEntry(history.get(1), creator, foo1Date, version1);

            //get history on stream1
            history = configService.getVersionHistoryInConfiguration(stream1, concept);
            // Four entries means stream1's own two versions plus the two it inherits from root
            // through baseline1. Index 0 and 1 are stream1's own, newest first.
            assertEquals(4, history.size());
            assertVersionHistoryEntry(history.get(0), creator, foo4Date, foo4);
            assertVersionHistoryEntry(history.get(1), creator, foo3Date, version3);

            //get history on stream2
            history = configService.getVersionHistoryInConfiguration(stream2, concept);

            // Five entries means stream2's single version plus the four visible through baseline2,
            // which takes in stream1 and root.
            assertEquals(5, history.size());
            assertVersionHistoryEntry(history.get(0), creator, foo5Date, version5);


            //now get versions and ensure correct.
            Map<String, VersionInfoInternal> internalVersions = internalConfigService.getVersions(root,
                    Collections.singletonList(concept));
            //the final version in root should be the second created
            assertEquals(1, internalVersions.size());
            // Root resolves to the last committed version, version2, not the first.
            assertEquals(version2, internalVersions.get(concept).version);
            //same on baseline1
            internalVersions = internalConfigService.getVersions(baseline1, Collections.singletonList(concept));
            assertEquals(1, internalVersions.size());
            assertEquals(version2, internalVersions.get(concept).version);
            //in stream1 the value on creation is version2, but that changes to foo4 mid-stream,
            //so foo4 is final version
            internalVersions = internalConfigService.getVersions(stream1, Collections.singletonList(concept));
            assertEquals(1, internalVersions.size());
            // The stream resolves to its latest change (foo4), not to the version2 it started with
            // from baseline1.
            assertEquals(foo4, internalVersions.get(concept).version);

            //same on baseline2
            internalVersions = internalConfigService.getVersions(baseline2, Collections.singletonList(concept));
            assertEquals(1, internalVersions.size());
            // baseline2 was taken after both stream1 change sets, so it captures foo4.
            assertEquals(foo4, internalVersions.get(concept).version);

            //stream2 resolves to the version from the fifth change set
            internalVersions = internalConfigService.getVersions(stream2, Collections.singletonList(concept));
            assertEquals(1, internalVersions.size());
            assertEquals(foo5, internalVersions.get(concept).version);

            //Let's also get change sets and make sure times are retained.
            ChangeSet changeSet = internalConfigService.getInternalChangeSet(changeSet1);
            // Each change set must keep the historical timestamp it was created with, not the time
            // the test ran.
            assertEquals(change1Date.getTime(), changeSet.getCreationTime().getTime());
            changeSet = internalConfigService.getInternalChangeSet(changeSet2);
            assertEquals(change2Date.getTime(), changeSet.getCreationTime().getTime());
            changeSet = internalConfigService.getInternalChangeSet(changeSet3);
            assertEquals(change3Date.getTime(), changeSet.getCreationTime().getTime());
            changeSet = internalConfigService.getInternalChangeSet(changeSet4);
            assertEquals(change4Date.getTime(), changeSet.getCreationTime().getTime());
            changeSet = internalConfigService.getInternalChangeSet(changeSet5);
            assertEquals(change5Date.getTime(), changeSet.getCreationTime().getTime());
        } catch (ParseException e) {
            //a date string failed to parse
            fail();
        } finally {
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.FALSE);
        }
    }


    //Asserts that values in the version history entry matches the given values in the parms.
    private void assertVersionHistoryEntry(IVersionHistoryEntry entry, IContributorHandle creator, Date creation,
                                           String version) throws TeamRepositoryException {
        // The entry's creator is a user id string, so it is resolved back to a contributor to
        // compare item UUIDs.
        IContributorService contribServer = getService(IContributorService.class);
        //same creator
        assertEquals(creator.getItemId().getUuidValue(), contribServer.fetchContributorByUserId(entry.getCreator())
                .getItemId().getUuidValue());
        //correct creation data
        assertEquals(creation.getTime(), entry.getCreationTime().getTime());
        //correct version
        assertEquals(version, entry.getVersion());
    }

    public void testDiscardChangeSet() throws TeamRepositoryException {
        // When local versioning is disabled the test returns at once and passes without checking
        // anything.
        if (!internalConfigService.isLocalVersioningEnabled()) {
            return;
        }
        String workspaceName = getUniqueName("ConfigurationServiceTest_testDiscardChangeSet_workspace");
        String changeSetName = getUniqueName("ConfigurationServiceTest_testDiscardChangeSet_changeSet");
        String concept = getUniqueName("ConfigurationServiceTest_testDiscardChangeSet_concept");
        String version1 = getUniqueName("ConfigurationServiceTest_testDiscardChangeSet_version1");
        String version2 = getUniqueName("ConfigurationServiceTest_testDiscardChangeSet_version2");

        // Create a root stream
        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        String rootStream = configService.createRootStream(rootComponent, workspaceName, "");

        // Create a change set
        String changeSet = configService.createChangeSet(rootStream, changeSetName, changeSetName);

        // Add some changes and complete the change set
        Map<String, IVersionInfo> changes = new HashMap<String, IVersionInfo>(1);
        changes.put(concept, new VersionInfo(version1, version1));
        configService.updateConfiguration(changeSet, "Adding new versions", changes, null, null);
        configService.completeChangeSet(changeSet);

        // Discarding applies to a change set that is already completed.
        configService.discardChangeSet(changeSet);
        // After the discard, the concept the change set added must be gone from the stream.
        assertFalse(configService.isConceptInConfiguration(rootStream, concept));

        // Any further update to the discarded change set must throw. Reaching fail() means the
        // update was accepted.
        try {
            changes.clear();
            changes.put(concept, new VersionInfo(version2, version2));
            configService.updateConfiguration(changeSet, "Adding new versions", changes, null, null);
            fail("Should not have been able to add to a discarded change set");
        } catch (TeamRepositoryException tre) {
            // expected
        }
    }

    /**
     * Test that a change set is not used in the version resolution algorithm.
     *
     * @throws TeamRepositoryException
     */
    public void testVersionInChangeSetDoesNotOverrideWorkspace() throws TeamRepositoryException {
        String workspaceName = getUniqueName("ConfigurationServiceTest_testVersionInChangeSetDoesNotOverrideWorkspace_workspace");
        String changeSetName = getUniqueName("ConfigurationServiceTest_testVersionInChangeSetDoesNotOverrideWorkspace_changeSet");
        String concept = getUniqueName("ConfigurationServiceTest_testVersionInChangeSetDoesNotOverrideWorkspace_concept");
        String version1 = getUniqueName("ConfigurationServiceTest_testVersionInChangeSetDoesNotOverrideWorkspace_version1");
        String version2 = getUniqueName("ConfigurationServiceTest_testVersionInChangeSetDoesNotOverrideWorkspace_version2");

        // Create a root stream
        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        String rootStream = configService.createRootStream(rootComponent, workspaceName, "");

        // Add some changes to a workspace
        Map<String, IVersionInfo> changes = new HashMap<String, IVersionInfo>(1);
        changes.put(concept, new VersionInfo(version1, version1));
        // The version goes straight into the stream, not through a change set.
        configService.updateConfiguration(rootStream, "Adding new versions", changes, null, null);

        // Create a change set in the same workspace
        String changeSet = configService.createChangeSet(rootStream, changeSetName, changeSetName);

        // Add a change with the same concept to the change set
        changes.clear();
        changes.put(concept, new VersionInfo(version2, version2));
        // This version sits only in the open change set, which is never completed.
        configService.updateConfiguration(changeSet, "Adding new versions", changes, null, null);

        // Ensure that the workspace still resolves to its own version
        String resolvedVersion = configService.getVersionInConfiguration(rootStream, concept);
        // The stream still resolves to the version set directly on it. The change set's version2
        // must not take part in resolution.
        assertEquals(version1, resolvedVersion);
    }

    //creates if necessary
    private IContributor createContributor(String name, UUID id) throws TeamRepositoryException {
        IContributorHandle ch = getService(IContributorService.class).fetchContributorByUserId(
                name);
        // An existing contributor with this user id is returned as is, so repeated runs do not
        // save duplicates. The given id is ignored in that case.
        if (ch != null) {
            return (IContributor) getRepoItemService().fetchItem(ch, IRepositoryItemService.COMPLETE);
        }

        IContributor contrib = (IContributor) IContributor.ITEM_TYPE.createItem();
        contrib.setName(name);
        contrib.setEmailAddress(name + "@does-not.exist");
        contrib.setUserId(name);
        ((ContributorHandle) contrib).setItemId(id);
        contrib = getService(IContributorService.class).saveContributor(contrib);
        return contrib;
    }

    public void testGetChangeSetsUsingFilters() throws TeamRepositoryException {
        String change1Id, change2Id, change3Id;
        createContributor("TestJazzAdmin1", LocalConfigurationManagementServiceTests.TEST_JAZZ_ADMIN1_UUID);
        createContributor("TestJazzAdmin2", LocalConfigurationManagementServiceTests.TEST_JAZZ_ADMIN2_UUID);
        createContributor("TestJazzUser1", LocalConfigurationManagementServiceTests.TEST_JAZZ_USER1_UUID);

        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        // The stream name is fixed, not unique. The checks stay isolated because the component is
        // unique and the filters are applied to this stream only.
        String rootStream1 = configService.createRootStream(rootComponent, "RootStream1", "RootStream1");

        //change set as TestJazzAdmin1
        TeamServiceContext newContext = TeamServiceContext.duplicateContext();
        newContext.setUserid("TestJazzAdmin1");
        newContext.setContributorUUID(LocalConfigurationManagementServiceTests.TEST_JAZZ_ADMIN1_UUID)
                .setContributorRecordUUID(LocalConfigurationManagementServiceTests.TEST_JAZZ_ADMIN1_UUID)
                .setContributorIdentities(new UUID[]{LocalConfigurationManagementServiceTests.TEST_JAZZ_ADMIN1_UUID});

        // setCurrent returns the context it replaces. The finally block puts it back, so later
        // calls run as the original user even if createChangeSet throws.
        TeamServiceContext saved = TeamServiceContext.setCurrent(newContext);
        try {
            change1Id = configService.createChangeSet(rootStream1, "Change1", "Change1");
        } finally {
            TeamServiceContext.setCurrent(saved);
        }

        //change set as TestJazzAdmin2
        newContext = TeamServiceContext.duplicateContext();
        newContext.setUserid("TestJazzAdmin2");
        newContext.setContributorUUID(LocalConfigurationManagementServiceTests.TEST_JAZZ_ADMIN2_UUID)
                .setContributorRecordUUID(LocalConfigurationManagementServiceTests.TEST_JAZZ_ADMIN2_UUID)
                .setContributorIdentities(new UUID[]{LocalConfigurationManagementServiceTests.TEST_JAZZ_ADMIN2_UUID});

        saved = TeamServiceContext.setCurrent(newContext);
        try {
            change2Id = configService.createChangeSet(rootStream1, "Change2", "Change2");
        } finally {
            TeamServiceContext.setCurrent(saved);
        }

        //change set as TestJazzUser1
        newContext = TeamServiceContext.duplicateContext();
        newContext.setUserid("TestJazzUser1");
        newContext.setContributorUUID(LocalConfigurationManagementServiceTests.TEST_JAZZ_USER1_UUID)
                .setContributorRecordUUID(LocalConfigurationManagementServiceTests.TEST_JAZZ_USER1_UUID)
                .setContributorIdentities(new UUID[]{LocalConfigurationManagementServiceTests.TEST_JAZZ_USER1_UUID});

        saved = TeamServiceContext.setCurrent(newContext);
        try {
            change3Id = configService.createChangeSet(rootStream1, "Change3", "Change3");
        } finally {
            TeamServiceContext.setCurrent(saved);
        }

        ArrayList<String> filterCreators = new ArrayList<String>();
        filterCreators.add("TestJazzUser1");
        filterCreators.add("TestJazzAdmin1");
        filterCreators.add("TestJazzAdmin2");

        ArrayList<ChangeSetState> filterStates = new ArrayList<ChangeSetState>();
        // At this point all three change sets are still open, so an OPEN-only filter matches every
        // one of them.
        filterStates.add(ChangeSetState.OPEN_LITERAL);

        //Should return all 3 since there are no filters
        List<String> resultChangeSets = configService.getChangeSets(rootStream1, null, null);
        // Null creator and state filters mean no filtering at all.
        assertTrue((resultChangeSets != null) && (resultChangeSets.size() == 3));

        //Again should return all 3 since filters match all 
        resultChangeSets = configService.getChangeSets(rootStream1, filterCreators, filterStates);
        assertTrue((resultChangeSets != null) && (resultChangeSets.size() == 3));
        assertTrue(resultChangeSets.contains(change1Id) && resultChangeSets.contains(change2Id)
                && resultChangeSets.contains(change3Id));

        // Removing a creator from the filter drops that creator's change set from the result.
        filterCreators.remove("TestJazzAdmin2");
        //Should return changes 1 and 3
        resultChangeSets = configService.getChangeSets(rootStream1, filterCreators, filterStates);
        assertTrue((resultChangeSets != null) && (resultChangeSets.size() == 2));
        assertTrue(resultChangeSets.contains(change1Id) && resultChangeSets.contains(change3Id));

        filterCreators.remove("TestJazzAdmin1");
        //Should return change 3
        resultChangeSets = configService.getChangeSets(rootStream1, filterCreators, filterStates);
        assertTrue((resultChangeSets != null) && (resultChangeSets.size() == 1));
        assertTrue(resultChangeSets.contains(change3Id));

        // Completing change1 moves it out of the OPEN state. From here the state filter must
        // include COMPLETED to keep returning it.
        configService.completeChangeSet(change1Id);

        filterCreators.clear();
        filterCreators.add("TestJazzUser1");
        filterCreators.add("TestJazzAdmin1");
        filterCreators.add("TestJazzAdmin2");

        filterStates.clear();
        filterStates.add(ChangeSetState.OPEN_LITERAL);
        filterStates.add(ChangeSetState.COMPLETED_LITERAL);
        //Should return all 3
        resultChangeSets = configService.getChangeSets(rootStream1, filterCreators, filterStates);
        assertTrue((resultChangeSets != null) && (resultChangeSets.size() == 3));
        assertTrue(resultChangeSets.contains(change1Id) && resultChangeSets.contains(change2Id)
                && resultChangeSets.contains(change3Id));

        // With TestJazzAdmin1 out of the creator filter, change1 is excluded even though its
        // COMPLETED state is still allowed.
        filterCreators.remove("TestJazzAdmin1");
        //Should return changes 2 and 3
        resultChangeSets = configService.getChangeSets(rootStream1, filterCreators, filterStates);
        assertTrue((resultChangeSets != null) && (resultChangeSets.size() == 2));
        assertTrue(resultChangeSets.contains(change2Id) && resultChangeSets.contains(change3Id));

        //Should return all 3
        resultChangeSets = configService.getChangeSets(rootStream1, null, filterStates);
        assertTrue((resultChangeSets != null) && (resultChangeSets.size() == 3));
        assertTrue(resultChangeSets.contains(change1Id) && resultChangeSets.contains(change2Id)
                && resultChangeSets.contains(change3Id));
    }
}
