package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.IConfigurationDetails;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutor;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutorBulkElement;
import com.ibm.team.repository.service.vvc.IVersionHistoryEntry;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.LocalConfigurationManagementParticipant;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tests the local configuration service: building stream, baseline and change set hierarchies,
 * rejecting null and duplicate inputs, commit rules, and keeping internal concepts out of derived
 * configurations.
 */
@Secure
public class LocalConfigurationManagementServiceTests extends AbstractVVCServiceTest {

    private static final UUID TEST_JAZZ_ADMIN1_UUID = UUID.valueOf("_zP_coJleEd-joaYjvz6g2w");
    private static final UUID TEST_JAZZ_ADMIN2_UUID = UUID.valueOf("_zP_coZleEd-joaYjvz6g2w");
    private static final UUID TEST_JAZZ_USER1_UUID = UUID.valueOf("_zP_copleEd-joaYjvz6g2w");

    ILocalConfigurationManagementService configService;
    IInternalConfigurationManagementService internalConfigService;

    public LocalConfigurationManagementServiceTests(String name) {
        super(name);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        configService = getService(ILocalConfigurationManagementService.class);
        internalConfigService = getService(IInternalConfigurationManagementService.class);
        // The participant is registered in every test so that raw mappings can be turned into
        // version info.
        configService.registerParticipant(getParticipant());
    }

    /**
     * Uses each raw version string as both arguments of VersionInfo. For example, the pair ("c1",
     * "v1") becomes c1 mapped to VersionInfo("v1", "v1").
     */
    protected LocalConfigurationManagementParticipant getParticipant() {
        return new LocalConfigurationManagementParticipant() {
            @Override
            public Map<String, IVersionInfo> getConceptAndVersionURIs(String configurationId, Map<String, String> rawMappings) {
                HashMap<String, IVersionInfo> result = new HashMap<String, IVersionInfo>();
                for (Map.Entry<String, String> entry : rawMappings.entrySet()) {
                    String conceptURL = entry.getKey();
                    String versionURL = entry.getValue();
                    result.put(conceptURL, new VersionInfo(versionURL, versionURL));
                }
                return result;
            }
        };
    }

    /**
     * Lets a plain storage URI string be passed wherever a bulk element is expected.
     */
    private static class StringURIWrapper implements IQueryFilterExecutorBulkElement {

        String stringValue;

        StringURIWrapper(String uri) {
            stringValue = uri;
        }

        public String getStorageURI() {
            return stringValue;
        }

    }

    public void testGetChildren() throws TeamRepositoryException {
        // The hierarchy checks depend on local versioning, so the test does nothing when it is
        // off.
        if (!internalConfigService.isLocalVersioningEnabled())
            return;
        String rootID;
        String baseID;
        String leaf1ID;
        String leaf2ID;
        String cs1ID;
        String baseWorkspaceId = getUniqueName("ConfigurationServiceTest_testGetParent_baseWorkspace");
        String baseSnapshotId = getUniqueName("ConfigurationServiceTest_testGetParent_baseSnapshot");
        String leafWorkspaceId1 = getUniqueName("ConfigurationServiceTest_testGetParent_leafWorkspace1");
        String leafWorkspaceId2 = getUniqueName("ConfigurationServiceTest_testGetParent_leafWorkspace2");
        String leafChangesetId = getUniqueName("ConfigurationServiceTest_testGetParent_leafChangeset");

        // create a component
        String componentName = getUniqueName(getName() + "_component");
        String componentID = configService.createComponent(componentName, componentName, null);

        // create a basic hierarchy of configurations
        rootID = configService.createRootStream(componentID, baseWorkspaceId, baseWorkspaceId);
        baseID = configService.createBaseline(rootID, baseSnapshotId, baseSnapshotId);
        leaf1ID = configService.createStreamFromBaseline(baseID, leafWorkspaceId1, leafWorkspaceId1);
        leaf2ID = configService.createStreamFromBaseline(baseID, leafWorkspaceId2, leafWorkspaceId2);
        cs1ID = configService.createChangeSet(leaf1ID, leafChangesetId, leafChangesetId);

        // get all children
        Collection<String> childConfigs = configService.getChildren(rootID, true);
        assertTrue(childConfigs != null && childConfigs.size() == 1 && childConfigs.contains(baseID));
        childConfigs = configService.getChildren(rootID, false);
        assertTrue(childConfigs != null && childConfigs.size() == 1 && childConfigs.contains(baseID));
        childConfigs = configService.getChildren(baseID, true);
        assertTrue(childConfigs != null && childConfigs.size() == 2 && childConfigs.contains(leaf1ID) && childConfigs.contains(leaf2ID));
        childConfigs = configService.getChildren(baseID, false);
        assertTrue(childConfigs != null && childConfigs.size() == 2 && childConfigs.contains(leaf1ID) && childConfigs.contains(leaf2ID));
        childConfigs = configService.getChildren(leaf1ID, false);
        assertTrue(childConfigs != null && childConfigs.size() == 1 && childConfigs.contains(cs1ID));
        childConfigs = configService.getChildren(leaf1ID, true);
        assertTrue(childConfigs != null && childConfigs.size() == 1 && childConfigs.contains(cs1ID));
        childConfigs = configService.getChildren(leaf2ID, true);
        assertTrue(childConfigs != null && childConfigs.isEmpty());
        try {
            // Change sets do not support getChildren, so this call must throw.
            childConfigs = configService.getChildren(cs1ID, true);
            fail("Should have failed since changeset is not supported");
        } catch (TeamRepositoryException rte) {
            // This is expected, we currently do not support getChildren for change sets
        }
        // archive the leaf workspace
        configService.archiveConfiguration(leaf2ID);
        // With false, the archived leaf2 is still listed. With true, it is left out, so only leaf1
        // remains.
        childConfigs = configService.getChildren(baseID, false);
        assertTrue(childConfigs != null && childConfigs.size() == 2 && childConfigs.contains(leaf1ID) && childConfigs.contains(leaf2ID));
        childConfigs = configService.getChildren(baseID, true);
        assertTrue(childConfigs != null && childConfigs.size() == 1 && childConfigs.contains(leaf1ID));
    }

    public void testStreams() throws TeamRepositoryException {
        try {
            // A null component, id and title must be rejected.
            configService.createRootStream(null, null, null);
            fail("Should have failed trying to create null stream");
        } catch (TeamRepositoryException rte) {
            // expected
        }

        // create a component
        String componentName = getUniqueName(getName() + "_component");
        String componentID = configService.createComponent(componentName, componentName, null);

        // create a root stream
        String streamName = getUniqueName(getName() + "_rootStream");
        String streamID = configService.createRootStream(componentID, streamName, "");
        assertNotNull("Create stream failed to return id", streamID);
        Collection<String> configurations = configService.getAllConfigurations();
        assertTrue(streamID + " not found", configurations.contains(streamID));
        assertEquals(streamName, configService.getConfigurationTitle(streamID));
        assertEquals(componentID, configService.getComponent(streamID));

        // A component made with a null context has no associated context.
        assertNull(configService.getAssociatedContext(componentID));

        Collection<String> streamContents = configService.getExplicitConceptsInConfiguration(streamID);
        assertTrue("Stream contents should be empty", streamContents.isEmpty());

        String parentID = configService.getParent(streamID);
        assertNull("Root stream should not have a parent", parentID);

        // create a child baseline
        String baselineName = getUniqueName(getName() + "_childBaseline");
        String child1 = configService.createBaseline(streamID, baselineName, baselineName);
        assertNotNull("Child baseline did not return an id", child1);

        String stream2Name = getUniqueName(getName() + "_grandChildStream");
        String child2 = configService.createStreamFromBaseline(child1, stream2Name, stream2Name);
        assertNotNull("Child stream did not return an id", child2);

        try {

            configService.createStreamFromBaseline(null, null, null);
            fail("Should fail creating null stream from baseline");
        } catch (TeamRepositoryException rte) {
            // expected
        }

        try {

            configService.createStreamFromBaseline(child1, null, null);
            fail("Should fail creating null stream from baseline");
        } catch (TeamRepositoryException rte) {
            // expected
        }

        try {
            // This title already names a stream, so the call must throw, even with a null
            // component.
            configService.createRootStream(null, streamName, streamName);
            fail("should fail trying to create duplicate stream");
        } catch (TeamRepositoryException rte) {
            // expected
        }

        // check that we have child2 now
        configurations = configService.getAllConfigurations();
        assertTrue(configurations.contains(child2));
        assertTrue(configurations.contains(streamID));
    }

    public void testBaselines() throws TeamRepositoryException {
        // create a component
        String componentName = getUniqueName(getName() + "_component");
        String componentID = configService.createComponent(componentName, componentName, null);

        // create a stream
        String streamName = getUniqueName(getName() + "_rootStream");
        String streamID = configService.createRootStream(componentID, streamName, "");
        assertNotNull("Create stream failed to return id", streamID);

        // create a baseline
        String baselineName = getUniqueName(getName() + "_baseline");
        String baselineID = configService.createBaseline(streamID, baselineName, baselineName);
        assertEquals(baselineName, configService.getConfigurationTitle(baselineID));
        assertEquals(componentID, configService.getComponent(baselineID));
        assertNotNull("Baseline returned is null", baselineID);
        Collection<String> configurations = configService.getAllConfigurations();
        assertTrue(configurations.contains(baselineID));

        // try to add a null configuration
        try {
            configService.createBaseline(null, null, null);
            fail("Creating null baseline should fail");
        } catch (TeamRepositoryException rte) {
            // expected
        }

        // try to create with a duplicate name
        try {
            // A second baseline with the same title on the same stream must be rejected.
            configService.createBaseline(streamID, baselineName, baselineName);
            fail("should fail trying to create duplicate baseline");
        } catch (TeamRepositoryException rte) {
            // expected
        }

    }

    /**
     * Runs with tasks in JUnit mode, so the version history and mapping counts asserted below are
     * read directly after each update.
     */
    public void testInternalVersion() throws TeamRepositoryException {
        setTasksinJunitMode(true);
        // create a component
        String componentName = getUniqueName(getName() + "_component");
        String componentID = configService.createComponent(componentName, componentName, null);
        String streamName = getUniqueName(getName() + "_rootStream");
        String baselineName = getUniqueName(getName() + "_baseline1");
        String stream2Name = getUniqueName(getName() + "_stream1");

        String streamID = configService.createRootStream(componentID, streamName, "");
        Set<String> internalConcepts = new HashSet<String>();
        String concept1 = getUniqueName(getName() + "_concept1");
        String concept2 = getUniqueName(getName() + "_concept2");
        String concept3 = getUniqueName(getName() + "_concept3");
        String version1 = getUniqueName(getName() + "_version1");
        String version2 = getUniqueName(getName() + "_version2");
        String version3 = getUniqueName(getName() + "_version3");
        Map<String, IVersionInfo> addedTeamVersionsMap = new HashMap<String, IVersionInfo>();
        addedTeamVersionsMap.put(concept1, new VersionInfo(version1, concept1));
        addedTeamVersionsMap.put(concept2, new VersionInfo(version2, concept2));
        internalConcepts.add(concept1);
        // Make sure one can't do a mixed update
        try {
            // This map holds concept1 and concept2, but the filter marks only concept1 as
            // internal. Mixing internal and non-internal mappings in one update is expected to
            // throw.
            internalConfigService.internalUpdateConfiguration(streamID, addedTeamVersionsMap, null, new ConceptFilters(null, internalConcepts),
                    "");
            fail("Should not be able to do update with mix of internal and non internal mappings");
        } catch (Exception e) {
            // expected
        }
        // Once concept2 is dropped, every added mapping is internal, so the same call must
        // succeed.
        addedTeamVersionsMap.remove(concept2);
        String csId = internalConfigService.internalUpdateConfiguration(streamID, addedTeamVersionsMap, null, new ConceptFilters(null,
                internalConcepts), "");
        // An internal update writes straight to the stream, so no change set id comes back.
        assertNull(csId);
        // make sure that we can see this one
        IQueryFilterExecutor executor = internalConfigService.getQueryFilterExecutor(Collections.singleton(streamID));
        assertTrue(executor.checkQueryScopeFor(concept1));

        List<IVersionHistoryEntry> history1 = configService.getVersionHistoryInConfiguration(streamID, concept1);
        assertFalse(history1.isEmpty());
        assertEquals(1, history1.size());
        String baselineID = configService.createBaseline(streamID, baselineName, baselineName);
        // Internal concepts are not carried into a baseline. The baseline does not hold concept1,
        // and its query scope must exclude it.
        assertFalse(configService.isVersionInConfiguration(baselineID, concept1, version1));
        assertFalse(configService.isConceptInConfiguration(baselineID, concept1));
        IQueryFilterExecutor executor2 = internalConfigService.getQueryFilterExecutor(Collections.singleton(baselineID));
        assertFalse(executor2.checkQueryScopeFor(concept1));

        String childStreamID = configService.createStreamFromBaseline(baselineID, stream2Name, stream2Name);
        assertFalse(configService.isVersionInConfiguration(childStreamID, concept1, version1));
        assertFalse(configService.isConceptInConfiguration(childStreamID, concept1));
        // This builds the executor from the baseline id, not the child stream id, so it repeats
        // the baseline scope check.
        IQueryFilterExecutor executor3 = internalConfigService.getQueryFilterExecutor(Collections.singleton(baselineID));
        assertFalse(executor3.checkQueryScopeFor(concept1));

        List<String> concepts = new ArrayList<String>();
        concepts.add(concept1);
        // Removing concept1 adds a second history entry rather than erasing the first, so the
        // history size goes from 1 to 2.
        csId = internalConfigService.internalUpdateConfiguration(streamID, null, concepts, new ConceptFilters(null, internalConcepts), "");
        assertNull(csId);
        List<IVersionHistoryEntry> history2 = configService.getVersionHistoryInConfiguration(streamID, concept1);

        assertEquals(2, history2.size());
        addedTeamVersionsMap.clear();
        addedTeamVersionsMap.put(concept2, new VersionInfo(version2, concept2));
        internalConcepts.clear();
        internalConcepts.add(concept2);
        String changeSetID = configService.createChangeSet(streamID, getUniqueName(getName() + "_cs2"), "");
        // concept2 is marked internal here, so this change set counts as empty for commit, even
        // though concept2 is in its history and query scope.
        configService.updateConfiguration(changeSetID, "", addedTeamVersionsMap, null, new ConceptFilters(null, internalConcepts));
        List<IVersionHistoryEntry> history3 = configService.getVersionHistoryInConfiguration(changeSetID, concept2);
        assertFalse(history3.isEmpty());
        assertEquals(1, history3.size());

        IQueryFilterExecutor executor4 = internalConfigService.getQueryFilterExecutor(Collections.singleton(changeSetID));
        assertTrue(executor4.checkQueryScopeFor(concept2));
        try {
            configService.commitChangeSet(changeSetID);
            fail("Can't commit an empty change set");
        } catch (Exception e) {
            // Expected
        }
        addedTeamVersionsMap.clear();
        addedTeamVersionsMap.put(concept3, new VersionInfo(version3, concept3));
        internalConcepts.clear();

        // Add concept 3 which is not an external concept
        configService.updateConfiguration(changeSetID, "", addedTeamVersionsMap, null, null);
        Configuration csConfig = internalConfigService.getConfiguration(changeSetID);
        UUID cid = csConfig.getItemId();
        assertEquals(2, internalConfigService.getMappingsForConfiguration(cid).size());

        // Now try to commit this.  Because this change set contains non-external concepts, it should be ok.
        configService.commitChangeSet(changeSetID);

        Configuration streamConfig = internalConfigService.getConfiguration(streamID);
        UUID streamId = streamConfig.getItemId();
        // After commit, the stream holds the change set's mappings, so its mapping list is no
        // longer empty.
        assertFalse(internalConfigService.getMappingsForConfiguration(streamId).isEmpty());
        addedTeamVersionsMap.clear();
        addedTeamVersionsMap.put(concept2, new VersionInfo(version2, concept2));
        internalConcepts.clear();
        internalConcepts.add(concept2);

        // Create a new change set and bring in a new, external concept

        changeSetID = configService.createChangeSet(streamID, getUniqueName(getName() + "_cs3"), "");
        configService.updateConfiguration(changeSetID, "", addedTeamVersionsMap, null, new ConceptFilters(null, internalConcepts));

        csConfig = internalConfigService.getConfiguration(changeSetID);
        cid = csConfig.getItemId();

        // A change set holding only the internal concept2 has a single mapping. It is discarded,
        // not committed.
        assertEquals(1, internalConfigService.getMappingsForConfiguration(cid).size());
        configService.discardChangeSet(changeSetID);

        String changeSetID4 = configService.createChangeSet(streamID, getUniqueName(getName() + "_cs4"), "");
        addedTeamVersionsMap.clear();
        addedTeamVersionsMap.put(concept1, new VersionInfo(version1, concept1));
        internalConcepts.clear();
        internalConcepts.add(concept1);
        // concept1 is added as internal directly to the stream, after change set 4 was created and
        // before change set 5.
        configService.updateConfiguration(streamID, "", addedTeamVersionsMap, null, new ConceptFilters(null, internalConcepts));
        String changeSetID5 = configService.createChangeSet(streamID, getUniqueName(getName() + "_cs5"), "");
        // concept1 is internal, so neither change set sees it. Change set 4 was created before the
        // stream update, and change set 5 was created after it.
        IQueryFilterExecutor executor5 = internalConfigService.getQueryFilterExecutor(Collections.singleton(changeSetID4));
        assertFalse(executor5.checkQueryScopeFor(concept1));
        assertFalse(configService.isVersionExplicitInConfiguration(changeSetID4, concept1, version1));
        assertFalse(configService.isConceptInConfiguration(changeSetID4, concept1));
        IQueryFilterExecutor executor6 = internalConfigService.getQueryFilterExecutor(Collections.singleton(changeSetID5));
        assertFalse(executor6.checkQueryScopeFor(concept1));
        // These repeat the change set 4 checks; change set 5 is checked only through its executor.
        assertFalse(configService.isVersionExplicitInConfiguration(changeSetID4, concept1, version1));
        assertFalse(configService.isConceptInConfiguration(changeSetID4, concept1));

    }

    public void testChangeSetVersion() throws TeamRepositoryException {
        // create a component
        String componentName = getUniqueName(getName() + "_component");
        String componentID = configService.createComponent(componentName, componentName, null);

        // create a stream
        String streamName = getUniqueName(getName() + "_rootStream");
        String streamID = configService.createRootStream(componentID, streamName, "");

        // create a change set
        String changeSetID = getUniqueName(getName() + "_testChangeSet");
        String testChangeSet = configService.createChangeSet(streamID, changeSetID, changeSetID);
        assertNotNull(testChangeSet);
        Collection<String> configurations = configService.getAllConfigurations();
        assertTrue(configurations.contains(testChangeSet));
        assertEquals(changeSetID, configService.getConfigurationTitle(testChangeSet));
        assertEquals(componentID, configService.getComponent(testChangeSet));
        assertTrue(configService.getExplicitConceptsInConfiguration(testChangeSet).isEmpty());

        // add a version to the change set
        Map<String, IVersionInfo> addedTeamVersionsMap = new HashMap<String, IVersionInfo>();
        String concept1 = getUniqueName(getName() + "_concept1");
        String version1 = getUniqueName(getName() + "_version1");
        addedTeamVersionsMap.put(concept1, new VersionInfo(version1, version1));
        // Without filters, the version is explicit in the change set before commit.
        configService.updateConfiguration(testChangeSet, "", addedTeamVersionsMap, null, null);

        // ensure that change set contains version
        String verifyVersion = configService.getVersionInConfiguration(testChangeSet, concept1);
        assertNotNull(verifyVersion);
        assertEquals(version1, verifyVersion);

        try {
            // Waits a second so the baseline's creation time is strictly later than the version's
            // time, and the timestamp assertion below can tell them apart.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            fail(e.getMessage());
        }

        // make a baseline before committing the change set; the version must not be in that baseline

        String baselineName = getUniqueName(getName() + "_testBaseline");
        String testBaseline = configService.createBaseline(streamID, baselineName, baselineName);
        // The details are read before commit, so the creation time compared below is the
        // baseline's, taken before the change set reaches the stream.
        IConfigurationDetails baselineConfiguration = (IConfigurationDetails) configService.getConfigurationDetails(Collections.singleton(testBaseline)).get(testBaseline);
        assertNotNull(baselineConfiguration);
        configService.commitChangeSet(testChangeSet);

        Collection<String> concepts = new LinkedList<String>();
        concepts.add(concept1);
        // The baseline was taken before commit, so concept1 is present as a key with a null
        // version.
        Map<String, IVersionInfo> verifyVersions = configService.getVersionsInConfiguration(testBaseline, concepts);
        assertEquals(1, verifyVersions.size());
        assertNull(verifyVersions.get(concept1));

        // Get version info from the stream and verify creation time
        Map<String, VersionInfoInternal> versions = internalConfigService.getVersions(streamID, concepts);
        // This checks the baseline result again; the stream result is checked through versionInfo
        // below.
        assertEquals(1, verifyVersions.size());
        assertTrue(verifyVersions.containsKey(concept1));
        VersionInfoInternal versionInfo = versions.get(concept1);
        assertNotNull(versionInfo);
        java.sql.Timestamp baselineCreationTime = baselineConfiguration.getCreationTime();
        assertNotNull(baselineCreationTime);
        java.sql.Timestamp versionCreationTime = versionInfo.getCreationTime();
        assertNotNull(versionCreationTime);
        // The version's creation time is later than the baseline's. This shows it comes from the
        // commit that followed the baseline, not from when the version was added to the change
        // set.
        assertTrue("Baseline was created before Version, but version timestamp is before the baseline!",
                baselineCreationTime.before(versionCreationTime));

        assertTrue(versionInfo.getVersion().equals(version1));
    }

    public void testEmptyChangeSet() throws TeamRepositoryException {
        // create a component
        String componentName = getUniqueName(getName() + "_component");
        String componentID = configService.createComponent(componentName, componentName, null);

        // create a stream
        String streamName = getUniqueName(getName() + "_rootStream");
        String streamID = configService.createRootStream(componentID, streamName, "");

        // should not be able to commit empty stream
        assertFalse(configService.canCommitChangeSet(streamID));

        // create a change set
        String cs1 = configService.createChangeSet(streamID, "empty", "");
        // A new change set with no mappings cannot be committed.
        assertFalse(configService.canCommitChangeSet(cs1));

        // now add a concept to the stream
        Map<String, IVersionInfo> astream = new HashMap<String, IVersionInfo>();
        astream.put("concept1", new VersionInfo("v1", "v1"));
        configService.updateConfiguration(streamID, "", astream, null, null);
        // stream still cant
        assertFalse(configService.canCommitChangeSet(streamID));
        // Adding concept1 to the stream does not give the change set anything of its own to
        // commit.
        assertFalse(configService.canCommitChangeSet(cs1));

        Map<String, IVersionInfo> acs1 = new HashMap<String, IVersionInfo>();
        acs1.put("concept1", new VersionInfo("v2", "v2"));
        // now change the concept in the change set... it is different so it can
        // commit and stream cannot
        configService.updateConfiguration(cs1, "", acs1, null, null);
        // The change set now maps concept1 to v2, which differs from the stream's v1, so it has a
        // change to commit.
        assertTrue(configService.canCommitChangeSet(cs1));

        // now discard
        configService.discardChangeSet(cs1);
    }
}
