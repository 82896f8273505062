/*
 * JUnit tests that drive the local configuration management service and its internal interface
 * through components, root streams, baselines, streams forked from baselines, change sets and
 * dependencies, then assert which concept-to-version mappings each configuration resolves. setUp
 * looks up both service interfaces and registers a participant that turns raw concept and version
 * strings into VersionInfo objects. Tests that depend on background work call
 * setTasksinJunitMode(true) and then run those tasks synchronously through
 * waitForChangeSetDependenciesToBeCalculated or waitForBackGroundJobsToBeCompleted, so each
 * assertion sees the finished result. The migration tests switch the repository's migrating flag
 * on and off and reset it to false in a finally block.
 */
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
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import java.util.Iterator;
import com.ibm.team.repository.common.IItem;
import java.util.Arrays;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.service.vvc.ImmutableConfigurationException;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.vvc.MigrationVersionInfo;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.internal.vvc.UnReferencedVersionsToConsider;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.internal.vvc.ChangeSetDependencyUpdatesAsyncTask;
import com.ibm.team.repository.service.internal.vvc.CreateChangeEventForConfigUpdatesAsyncTask;
import com.ibm.team.repository.service.internal.vvc.UnReferencedVersionsUpdater;

/**
 * Tests the ILocalConfigurationManagementService
 *  
 */
/**
 * Tests the local configuration management service implementation
 */
/**
 * Tests for the local configuration management service.
 */
@Secure
public class LocalConfigurationManagementServiceTests extends AbstractVVCServiceTest {

    /**
     * Three fixed contributor item IDs passed to createContributor and copied into the service
     * contexts of testGetChangeSetsUsingFilters. Using fixed values lets the contributor UUID set
     * on each context match the item ID of the contributor record saved with it.
     */
    private static final UUID TEST_JAZZ_ADMIN1_UUID = UUID.valueOf("_zP_coJleEd-joaYjvz6g2w");
    private static final UUID TEST_JAZZ_ADMIN2_UUID = UUID.valueOf("_zP_coZleEd-joaYjvz6g2w");
    private static final UUID TEST_JAZZ_USER1_UUID = UUID.valueOf("_zP_copleEd-joaYjvz6g2w");

    /**
     * Public service interface under test; reassigned in setUp before every test method, so no
     * state carries over through this field between tests.
     */
    ILocalConfigurationManagementService configService;
    /**
     * Internal interface of the same configuration management service, used for internal updates,
     * raw Configuration and ChangeSet items, query filter executors, change-set dependency lookups
     * and unreferenced-storage queries.
     */
    IInternalConfigurationManagementService internalConfigService;

    /**
     * The test name goes to the superclass; getName() is later combined with suffixes to build the
     * component, stream and concept names each test creates.
     */
    public LocalConfigurationManagementServiceTests(String name) {
        super(name);
    }

    @Override
    public void setUp() throws Exception {
        // Superclass setup runs before any service lookup in this method, so getService is called
        // only after it has finished.
        super.setUp();
        // Looked up fresh for each test; every test method reaches the service only through this
        // field or internalConfigService.
        configService = getService(ILocalConfigurationManagementService.class);
        internalConfigService = getService(IInternalConfigurationManagementService.class);
        // A new participant instance is registered for every test, built by getParticipant;
        // subclasses can override getParticipant to register different mapping logic.
        configService.registerParticipant(getParticipant());
    }

    /**
     * Builds a participant whose getConceptAndVersionURIs maps each raw concept key to a
     * VersionInfo that uses the raw value both as version and as storage URI. For example, a raw
     * mapping "c1" -> "v1" becomes "c1" -> VersionInfo("v1", "v1"). The configuration ID argument
     * plays no part in the result.
     */
    protected LocalConfigurationManagementParticipant getParticipant() {
        return new LocalConfigurationManagementParticipant() {
            @Override
            public Map<String, IVersionInfo> getConceptAndVersionURIs(String configurationId, Map<String, String> rawMappings) {
                // A new map per call, so the caller owns the result; an empty rawMappings yields
                // an empty map rather than null.
                HashMap<String, IVersionInfo> result = new HashMap<String, IVersionInfo>();
                for (Map.Entry<String, String> entry : rawMappings.entrySet()) {
                    String conceptURL = entry.getKey();
                    String versionURL = entry.getValue();
                    // The version URL is passed for both constructor arguments, so storage equals
                    // version for every mapping this participant produces.
                    result.put(conceptURL, new VersionInfo(versionURL, versionURL));
                }
                // Keys keep their original concept strings; only the values are wrapped.
                return result;
            }
        };
    }

  /**
   * A class that is only used for testing iteration over a list.
   *
   */
    private static class StringURIWrapper implements IQueryFilterExecutorBulkElement {

        /**
         * Raw URI handed in by the test; it is returned unchanged as the storage URI the executor
         * checks.
         */
        String stringValue;

        /**
         * Package-private constructor; the tests wrap a version ID here because they create
         * versions with storage equal to version, so the version ID doubles as the storage URI.
         */
        StringURIWrapper(String uri) {
            stringValue = uri;
        }

        /**
         * The bulk checkQueryScopeFor returns the subset of these elements whose storage URI is in
         * scope, and tests then use contains() on that result with the same instances they passed
         * in.
         */
        public String getStorageURI() {
            return stringValue;
        }

    }

    /**
     * Builds root stream -> baseline -> two leaf streams, plus a change set on leaf1, and checks
     * getChildren for both values of the boolean flag. The final assertions, after leaf2 is
     * archived, show that passing true omits archived children while false still lists them;
     * before the archive both flag values return the same sets.
     */
    public void testGetChildren() throws TeamRepositoryException {
        // The hierarchy includes a change set, so the test only runs when the internal service
        // reports local versioning enabled.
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
        // A null third argument creates a component with no associated context; testStreams
        // asserts getAssociatedContext is null for such a component.
        String componentID = configService.createComponent(componentName, componentName, null);

        // create a basic hierarchy of configurations
        rootID = configService.createRootStream(componentID, baseWorkspaceId, baseWorkspaceId);
        // The baseline becomes the root stream's only child; streams are forked from it rather
        // than from the root.
        baseID = configService.createBaseline(rootID, baseSnapshotId, baseSnapshotId);
        // Both leaf streams are forked from the same baseline, which is why the baseline later
        // reports two children.
        leaf1ID = configService.createStreamFromBaseline(baseID, leafWorkspaceId1, leafWorkspaceId1);
        leaf2ID = configService.createStreamFromBaseline(baseID, leafWorkspaceId2, leafWorkspaceId2);
        // The change set is parented by leaf1, so leaf1 has exactly one child and leaf2 none.
        cs1ID = configService.createChangeSet(leaf1ID, leafChangesetId, leafChangesetId);

        // get all children
        Collection<String> childConfigs = configService.getChildren(rootID, true);
        // Only the direct child is returned: the leaf streams hang under the baseline, not under
        // the root, so the root's collection holds just baseID in both calls.
        assertTrue(childConfigs != null && childConfigs.size() == 1 && childConfigs.contains(baseID));
        childConfigs = configService.getChildren(rootID, false);
        assertTrue(childConfigs != null && childConfigs.size() == 1 && childConfigs.contains(baseID));
        childConfigs = configService.getChildren(baseID, true);
        // Both streams forked from the baseline appear; the change set under leaf1 does not, since
        // only direct children are listed.
        assertTrue(childConfigs != null && childConfigs.size() == 2 && childConfigs.contains(leaf1ID) && childConfigs.contains(leaf2ID));
        childConfigs = configService.getChildren(baseID, false);
        assertTrue(childConfigs != null && childConfigs.size() == 2 && childConfigs.contains(leaf1ID) && childConfigs.contains(leaf2ID));
        childConfigs = configService.getChildren(leaf1ID, false);
        // A change set counts as a child of the stream it was created on.
        assertTrue(childConfigs != null && childConfigs.size() == 1 && childConfigs.contains(cs1ID));
        childConfigs = configService.getChildren(leaf1ID, true);
        assertTrue(childConfigs != null && childConfigs.size() == 1 && childConfigs.contains(cs1ID));
        childConfigs = configService.getChildren(leaf2ID, true);
        // A configuration with no children returns an empty collection, not null.
        assertTrue(childConfigs != null && childConfigs.isEmpty());
        try {
            // Asking a change set for its children is expected to throw a TeamRepositoryException
            // rather than return an empty collection.
            childConfigs = configService.getChildren(cs1ID, true);
            fail("Should have failed since changeset is not supported");
        } catch (TeamRepositoryException rte) {
            // This is expected, we currently do not support getChildren for change sets
        }
        // archive the leaf workspace
        configService.archiveConfiguration(leaf2ID);
        childConfigs = configService.getChildren(baseID, false);
        // With false the archived leaf2 is still listed, so archiving does not detach a child from
        // its parent.
        assertTrue(childConfigs != null && childConfigs.size() == 2 && childConfigs.contains(leaf1ID) && childConfigs.contains(leaf2ID));
        childConfigs = configService.getChildren(baseID, true);
        // With true the archived leaf2 is dropped and only leaf1 remains.
        assertTrue(childConfigs != null && childConfigs.size() == 1 && childConfigs.contains(leaf1ID));
    }

    public void testStreams() throws TeamRepositoryException {
        try {
            // All-null arguments must be rejected with a TeamRepositoryException before anything
            // is created.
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
        // An empty description is accepted; the stream name is what getConfigurationTitle returns.
        String streamID = configService.createRootStream(componentID, streamName, "");
        assertNotNull("Create stream failed to return id", streamID);
        Collection<String> configurations = configService.getAllConfigurations();
        // A newly created root stream appears at once in getAllConfigurations.
        assertTrue(streamID + " not found", configurations.contains(streamID));
        assertEquals(streamName, configService.getConfigurationTitle(streamID));
        // The stream reports the component it was created under.
        assertEquals(componentID, configService.getComponent(streamID));

        // The component was created with a null context, so no associated context is returned.
        assertNull(configService.getAssociatedContext(componentID));

        // A new root stream has no explicit concept mappings; the result is an empty collection,
        // not null.
        Collection<String> streamContents = configService.getExplicitConceptsInConfiguration(streamID);
        assertTrue("Stream contents should be empty", streamContents.isEmpty());

        String parentID = configService.getParent(streamID);
        // Root streams have no parent configuration.
        assertNull("Root stream should not have a parent", parentID);

        // create a child baseline
        String baselineName = getUniqueName(getName() + "_childBaseline");
        String child1 = configService.createBaseline(streamID, baselineName, baselineName);
        assertNotNull("Child baseline did not return an id", child1);

        String stream2Name = getUniqueName(getName() + "_grandChildStream");
        // A stream can only be forked from a baseline; testIllegalConfigurationHierarchies shows
        // forking from a stream fails.
        String child2 = configService.createStreamFromBaseline(child1, stream2Name, stream2Name);
        assertNotNull("Child stream did not return an id", child2);

        try {

            // A null baseline, name and description are rejected.
            configService.createStreamFromBaseline(null, null, null);
            fail("Should fail creating null stream from baseline");
        } catch (TeamRepositoryException rte) {
            // expected
        }

        try {

            // A valid baseline is not enough: a null name is still rejected.
            configService.createStreamFromBaseline(child1, null, null);
            fail("Should fail creating null stream from baseline");
        } catch (TeamRepositoryException rte) {
            // expected
        }

        try {
            // Creating a root stream with a name that already exists is expected to throw.
            configService.createRootStream(null, streamName, streamName);
            fail("should fail trying to create duplicate stream");
        } catch (TeamRepositoryException rte) {
            // expected
        }

        // check that we have child2 now
        configurations = configService.getAllConfigurations();
        // The grandchild stream created from the baseline is listed alongside the root stream.
        assertTrue(configurations.contains(child2));
        assertTrue(configurations.contains(streamID));
    }

    /**
     * Creates a stream and a baseline from it, checks title and component on the baseline, then
     * expects null arguments and a repeated baseline name to be rejected.
     */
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
        // The second argument becomes the title and the third the description.
        String baselineID = configService.createBaseline(streamID, baselineName, baselineName);
        assertEquals(baselineName, configService.getConfigurationTitle(baselineID));
        // A baseline reports the same component as the stream it was taken from.
        assertEquals(componentID, configService.getComponent(baselineID));
        assertNotNull("Baseline returned is null", baselineID);
        Collection<String> configurations = configService.getAllConfigurations();
        assertTrue(configurations.contains(baselineID));

        // try to add a null configuration
        try {
            // All-null arguments must fail, so a baseline always needs a parent stream.
            configService.createBaseline(null, null, null);
            fail("Creating null baseline should fail");
        } catch (TeamRepositoryException rte) {
            // expected
        }

        // try to create with a duplicate name
        try {
            // The same name on the same stream a second time is rejected; testUniqueness shows
            // baseline-name uniqueness is checked per component.
            configService.createBaseline(streamID, baselineName, baselineName);
            fail("should fail trying to create duplicate baseline");
        } catch (TeamRepositoryException rte) {
            // expected
        }

    }

    /**
     * Exercises internal concepts, named in the second set of ConceptFilters: they can be added
     * and removed on a stream without producing a change set, they do not carry into baselines or
     * streams forked from them, and a change set holding only internal concepts cannot be
     * committed.
     */
    public void testInternalVersion() throws TeamRepositoryException {
        // Background tasks are put in JUnit mode so their work is driven by this test rather than
        // by the scheduler.
        setTasksinJunitMode(true);
        // create a component
        String componentName = getUniqueName(getName() + "_component");
        String componentID = configService.createComponent(componentName, componentName, null);
        String streamName = getUniqueName(getName() + "_rootStream");
        String baselineName = getUniqueName(getName() + "_baseline1");
        String stream2Name = getUniqueName(getName() + "_stream1");

        String streamID = configService.createRootStream(componentID, streamName, "");
        // Concepts in this set are passed as the second ConceptFilters argument;
        // testChangeSetDependencyAndVersionsImplicitChangeSets passes its ignored list first and
        // internal list second.
        Set<String> internalConcepts = new HashSet<String>();
        String concept1 = getUniqueName(getName() + "_concept1");
        String concept2 = getUniqueName(getName() + "_concept2");
        String concept3 = getUniqueName(getName() + "_concept3");
        String version1 = getUniqueName(getName() + "_version1");
        String version2 = getUniqueName(getName() + "_version2");
        String version3 = getUniqueName(getName() + "_version3");
        Map<String, IVersionInfo> addedTeamVersionsMap = new HashMap<String, IVersionInfo>();
        // The storage argument is the concept string itself, so checkQueryScopeFor(concept1) later
        // asks whether this mapping's storage URI is in scope.
        addedTeamVersionsMap.put(concept1, new VersionInfo(version1, concept1));
        addedTeamVersionsMap.put(concept2, new VersionInfo(version2, concept2));
        // Only concept1 is marked internal; concept2 stays ordinary, which makes the next update a
        // mix of both kinds.
        internalConcepts.add(concept1);
        // Make sure one can't do a mixed update
        try {
            // An update mixing internal and ordinary mappings must be rejected; any Exception
            // satisfies the catch.
            internalConfigService.internalUpdateConfiguration(streamID, addedTeamVersionsMap, null, new ConceptFilters(null, internalConcepts),
                    "");
            fail("Should not be able to do update with mix of internal and non internal mappings");
        } catch (Exception e) {
            // expected
        }
        // With concept2 gone, the update contains only the internal concept1 and is accepted.
        addedTeamVersionsMap.remove(concept2);
        String csId = internalConfigService.internalUpdateConfiguration(streamID, addedTeamVersionsMap, null, new ConceptFilters(null,
                internalConcepts), "");
        // An internal-only update to a stream returns null instead of a change-set ID.
        assertNull(csId);
        // make sure that we can see this one
        IQueryFilterExecutor executor = internalConfigService.getQueryFilterExecutor(Collections.singleton(streamID));
        // The executor matches storage URIs, and concept1 was stored as its own storage URI, so
        // this checks the internal mapping is visible in the stream's scope.
        assertTrue(executor.checkQueryScopeFor(concept1));

        List<IVersionHistoryEntry> history1 = configService.getVersionHistoryInConfiguration(streamID, concept1);
        assertFalse(history1.isEmpty());
        // Exactly one history entry, for the single internal add.
        assertEquals(1, history1.size());
        String baselineID = configService.createBaseline(streamID, baselineName, baselineName);
        // A baseline taken after the internal add still does not hold it: neither the version nor
        // the concept is found.
        assertFalse(configService.isVersionInConfiguration(baselineID, concept1, version1));
        assertFalse(configService.isConceptInConfiguration(baselineID, concept1));
        IQueryFilterExecutor executor2 = internalConfigService.getQueryFilterExecutor(Collections.singleton(baselineID));
        // The baseline's query scope excludes the internal mapping as well.
        assertFalse(executor2.checkQueryScopeFor(concept1));

        String childStreamID = configService.createStreamFromBaseline(baselineID, stream2Name, stream2Name);
        // A stream forked from that baseline inherits nothing of the internal concept.
        assertFalse(configService.isVersionInConfiguration(childStreamID, concept1, version1));
        assertFalse(configService.isConceptInConfiguration(childStreamID, concept1));
        IQueryFilterExecutor executor3 = internalConfigService.getQueryFilterExecutor(Collections.singleton(baselineID));
        // This executor is built for baselineID again, the same scope as executor2.
        assertFalse(executor3.checkQueryScopeFor(concept1));

        List<String> concepts = new ArrayList<String>();
        concepts.add(concept1);
        // Removing the internal concept through the internal update also returns null.
        csId = internalConfigService.internalUpdateConfiguration(streamID, null, concepts, new ConceptFilters(null, internalConcepts), "");
        assertNull(csId);
        List<IVersionHistoryEntry> history2 = configService.getVersionHistoryInConfiguration(streamID, concept1);

        // The removal adds a second history entry, so a removal shows up in version history.
        assertEquals(2, history2.size());
        addedTeamVersionsMap.clear();
        addedTeamVersionsMap.put(concept2, new VersionInfo(version2, concept2));
        internalConcepts.clear();
        internalConcepts.add(concept2);
        // A change set on the stream receives concept2, now the only internal concept, through the
        // public updateConfiguration with filters.
        String changeSetID = configService.createChangeSet(streamID, getUniqueName(getName() + "_cs2"), "");
        configService.updateConfiguration(changeSetID, "", addedTeamVersionsMap, null, new ConceptFilters(null, internalConcepts));
        List<IVersionHistoryEntry> history3 = configService.getVersionHistoryInConfiguration(changeSetID, concept2);
        assertFalse(history3.isEmpty());
        // The change set's history holds the single internal add.
        assertEquals(1, history3.size());

        IQueryFilterExecutor executor4 = internalConfigService.getQueryFilterExecutor(Collections.singleton(changeSetID));
        // concept2 was stored with itself as storage URI, and the change set's scope includes it.
        assertTrue(executor4.checkQueryScopeFor(concept2));
        try {
            // A change set whose content is only internal counts as empty, so commit must fail.
            configService.commitChangeSet(changeSetID);
            fail("Can't commit an empty change set");
        } catch (Exception e) {
            // Expected
        }
        addedTeamVersionsMap.clear();
        // concept3 is added with null filters below, so it is an ordinary concept even though
        // internalConcepts was just cleared.
        addedTeamVersionsMap.put(concept3, new VersionInfo(version3, concept3));
        internalConcepts.clear();

        // Add concept 3 which is not an external concept
        configService.updateConfiguration(changeSetID, "", addedTeamVersionsMap, null, null);
        Configuration csConfig = internalConfigService.getConfiguration(changeSetID);
        UUID cid = csConfig.getItemId();
        // The change set configuration now holds two mapping items: internal concept2 and ordinary
        // concept3.
        assertEquals(2, internalConfigService.getMappingsForConfiguration(cid).size());

        // Now try to commit this.  Because this change set contains non-external concepts, it should be ok.
        configService.commitChangeSet(changeSetID);

        Configuration streamConfig = internalConfigService.getConfiguration(streamID);
        UUID streamId = streamConfig.getItemId();
        // After the commit the stream has at least one mapping item.
        assertFalse(internalConfigService.getMappingsForConfiguration(streamId).isEmpty());
        addedTeamVersionsMap.clear();
        addedTeamVersionsMap.put(concept2, new VersionInfo(version2, concept2));
        internalConcepts.clear();
        internalConcepts.add(concept2);

        // Create a new change set and bring in a new, external concept

        changeSetID = configService.createChangeSet(streamID, getUniqueName(getName() + "_cs3"), "");
        // A fresh change set gets only the internal concept2.
        configService.updateConfiguration(changeSetID, "", addedTeamVersionsMap, null, new ConceptFilters(null, internalConcepts));

        csConfig = internalConfigService.getConfiguration(changeSetID);
        cid = csConfig.getItemId();

        // One mapping item in that change set: the internal concept2.
        assertEquals(1, internalConfigService.getMappingsForConfiguration(cid).size());
        // Discarded because a change set with only internal content cannot be committed.
        configService.discardChangeSet(changeSetID);

        // changeSetID4 exists before the internal update on the stream below; changeSetID5 is
        // created after it.
        String changeSetID4 = configService.createChangeSet(streamID, getUniqueName(getName() + "_cs4"), "");
        addedTeamVersionsMap.clear();
        addedTeamVersionsMap.put(concept1, new VersionInfo(version1, concept1));
        internalConcepts.clear();
        internalConcepts.add(concept1);
        // An internal update made directly on the stream through the public API, with concept1
        // marked internal.
        configService.updateConfiguration(streamID, "", addedTeamVersionsMap, null, new ConceptFilters(null, internalConcepts));
        String changeSetID5 = configService.createChangeSet(streamID, getUniqueName(getName() + "_cs5"), "");
        IQueryFilterExecutor executor5 = internalConfigService.getQueryFilterExecutor(Collections.singleton(changeSetID4));
        // A change set created before the internal stream update does not see concept1's storage
        // in its scope.
        assertFalse(executor5.checkQueryScopeFor(concept1));
        // Nor is the version explicit in that change set, or the concept present.
        assertFalse(configService.isVersionExplicitInConfiguration(changeSetID4, concept1, version1));
        assertFalse(configService.isConceptInConfiguration(changeSetID4, concept1));
        IQueryFilterExecutor executor6 = internalConfigService.getQueryFilterExecutor(Collections.singleton(changeSetID5));
        // A change set created after the update does not see it either, so internal stream
        // mappings do not reach change sets.
        assertFalse(executor6.checkQueryScopeFor(concept1));
        assertFalse(configService.isVersionExplicitInConfiguration(changeSetID4, concept1, version1));
        assertFalse(configService.isConceptInConfiguration(changeSetID4, concept1));

    }

    /**
     * Creates a change set holding a new version, takes a baseline before committing it, then
     * checks the baseline lacks the version and that the stream's version creation time is later
     * than the baseline's.
     */
    public void testChangeSetVersion() throws TeamRepositoryException {
        // create a component
        String componentName = getUniqueName(getName() + "_component");
        String componentID = configService.createComponent(componentName, componentName, null);

        // create a stream
        String streamName = getUniqueName(getName() + "_rootStream");
        String streamID = configService.createRootStream(componentID, streamName, "");

        // create a change set
        String changeSetID = getUniqueName(getName() + "_testChangeSet");
        // The change set's title is the name passed here; it reports the stream's component.
        String testChangeSet = configService.createChangeSet(streamID, changeSetID, changeSetID);
        assertNotNull(testChangeSet);
        Collection<String> configurations = configService.getAllConfigurations();
        assertTrue(configurations.contains(testChangeSet));
        assertEquals(changeSetID, configService.getConfigurationTitle(testChangeSet));
        assertEquals(componentID, configService.getComponent(testChangeSet));
        // A new change set has no explicit concepts of its own.
        assertTrue(configService.getExplicitConceptsInConfiguration(testChangeSet).isEmpty());

        // add a version to the change set
        Map<String, IVersionInfo> addedTeamVersionsMap = new HashMap<String, IVersionInfo>();
        String concept1 = getUniqueName(getName() + "_concept1");
        String version1 = getUniqueName(getName() + "_version1");
        // Version and storage are the same string here.
        addedTeamVersionsMap.put(concept1, new VersionInfo(version1, version1));
        // Null removals and null filters mean a plain add of ordinary concepts.
        configService.updateConfiguration(testChangeSet, "", addedTeamVersionsMap, null, null);

        // ensure that change set contains version
        String verifyVersion = configService.getVersionInConfiguration(testChangeSet, concept1);
        assertNotNull(verifyVersion);
        // The open change set resolves its own version immediately.
        assertEquals(version1, verifyVersion);

        try {
            // The one-second pause separates the change-set update from the baseline, so the
            // before() check later can only pass if the version's creation time on the stream is
            // the commit time rather than the time of the earlier change-set update.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            fail(e.getMessage());
        }

        // make a baseline before committing the change set; the version must not be in that baseline

        String baselineName = getUniqueName(getName() + "_testBaseline");
        // The baseline is taken while the change set is still open.
        String testBaseline = configService.createBaseline(streamID, baselineName, baselineName);
        // Details are read before the commit, so the baseline's creation time is fixed here.
        IConfigurationDetails baselineConfiguration = (IConfigurationDetails) configService.getConfigurationDetails(Collections.singleton(testBaseline)).get(testBaseline);
        assertNotNull(baselineConfiguration);
        // Committing after the baseline exists must not alter that baseline's content.
        configService.commitChangeSet(testChangeSet);

        Collection<String> concepts = new LinkedList<String>();
        concepts.add(concept1);
        Map<String, IVersionInfo> verifyVersions = configService.getVersionsInConfiguration(testBaseline, concepts);
        // One entry per requested concept even when it is absent from the configuration.
        assertEquals(1, verifyVersions.size());
        // The key is present with a null value, meaning the baseline has no version of concept1.
        assertNull(verifyVersions.get(concept1));

        // Get version info from the stream and verify creation time
        Map<String, VersionInfoInternal> versions = internalConfigService.getVersions(streamID, concepts);
        // Checks verifyVersions, the baseline result, again; versions holds the stream result used
        // below.
        assertEquals(1, verifyVersions.size());
        assertTrue(verifyVersions.containsKey(concept1));
        VersionInfoInternal versionInfo = versions.get(concept1);
        // The stream has concept1 after the commit.
        assertNotNull(versionInfo);
        java.sql.Timestamp baselineCreationTime = baselineConfiguration.getCreationTime();
        assertNotNull(baselineCreationTime);
        java.sql.Timestamp versionCreationTime = versionInfo.getCreationTime();
        assertNotNull(versionCreationTime);
        // Baseline creation must come strictly before the committed version's creation time.
        assertTrue("Baseline was created before Version, but version timestamp is before the baseline!",
                baselineCreationTime.before(versionCreationTime));

        // The stream carries the version committed from the change set.
        assertTrue(versionInfo.getVersion().equals(version1));
    }

    /**
     * Checks canCommitChangeSet on a stream, on an empty change set, on a change set whose parent
     * gained content, and on one with a mapping that differs from the stream.
     */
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
        // A change set with no mappings of its own cannot be committed.
        assertFalse(configService.canCommitChangeSet(cs1));

        // now add a concept to the stream
        Map<String, IVersionInfo> astream = new HashMap<String, IVersionInfo>();
        // Literal concept and version strings; the component and stream names are unique so these
        // do not clash across tests.
        astream.put("concept1", new VersionInfo("v1", "v1"));
        // The stream itself is updated, not the change set.
        configService.updateConfiguration(streamID, "", astream, null, null);
        // stream still cant
        assertFalse(configService.canCommitChangeSet(streamID));
        // Content added to the parent stream does not make the change set committable.
        assertFalse(configService.canCommitChangeSet(cs1));

        Map<String, IVersionInfo> acs1 = new HashMap<String, IVersionInfo>();
        // v2 differs from the stream's v1 for the same concept, giving the change set a real
        // change.
        acs1.put("concept1", new VersionInfo("v2", "v2"));
        // now change the concept in the change set... it is different so it can
        // commit and stream cannot
        configService.updateConfiguration(cs1, "", acs1, null, null);
        // Now the change set holds its own differing mapping and can be committed.
        assertTrue(configService.canCommitChangeSet(cs1));

        // now discard
        configService.discardChangeSet(cs1);
    }
	/**
	 * Covers change-set creation rules, commit, and which configurations list the committed change
	 * set: the stream and a baseline taken after the commit do, a baseline taken before does not.
	 * It also shows a change set inherits versions from its stream without counting them as
	 * explicit.
	 */
	public void testChangeSets() throws TeamRepositoryException
	{
		String rootComponentName = getUniqueName(getName() +"_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		String rootStreamName = getUniqueName(getName() +"_rootStream");
		String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");
		
		String testBaselineName = getUniqueName(getName() +"_testBaseline");
		// This baseline is taken before any change set exists.
		String testBaseline = configService.createBaseline(rootStream, testBaselineName, testBaselineName);
		
		try {
			// Null stream, name and description are rejected.
			configService.createChangeSet(null, null, null);
			fail("Should fail trying to create null changeset");
		} catch (TeamRepositoryException e) {
			
		}
		
		String testChangeSetName = getUniqueName(getName() +"_testChangeSet");
		try {
			// Change sets cannot be opened on a baseline, only on a stream.
			configService.createChangeSet(testBaseline, testChangeSetName, testChangeSetName);
			fail("Should fail to create changeset on baseline");
		} catch (TeamRepositoryException e) {
			// pass
		}
		
		String testChangeSet = configService.createChangeSet(rootStream, testChangeSetName, testChangeSetName);
		assertNotNull(testChangeSet);
		
		Collection<String> allConfigs = configService.getAllConfigurations();
		assertTrue(allConfigs.contains(testChangeSet));
		assertEquals(testChangeSetName, configService.getConfigurationTitle(testChangeSet));
		assertEquals(rootComponent, configService.getComponent(testChangeSet));
		// A new change set has no explicit concepts.
		assertTrue(configService.getExplicitConceptsInConfiguration(testChangeSet).isEmpty());
		
		Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>();
		String concept1 = getUniqueName(getName() +"_concept1");
		String version1 = getUniqueName(getName() +"_version1");
		addedVersions.put(concept1, new VersionInfo(version1, version1));
		configService.updateConfiguration(testChangeSet, "", addedVersions, null, null);
		
		String returnedVersion = configService.getVersionInConfiguration(testChangeSet, concept1);
		assertNotNull(returnedVersion);
		// The open change set resolves its own version.
		assertEquals(version1, returnedVersion);
		
		// After the commit the stream carries concept1 -> version1.
		configService.commitChangeSet(testChangeSet);
		
		// Taken after the commit, so it captures the committed change set.
		String testBaseline2 = configService.createBaseline(rootStream, testBaselineName + "2", testBaselineName + "2");
		
		// A null creator list means no creator filter (testGetChangeSetsUsingFilters shows null
		// returns all); only the COMMITTED state is requested.
		List<String> changeSets = configService.getChangeSets(rootStream, null, Collections.singleton(ChangeSetState.COMMITTED_LITERAL));
		assertTrue(changeSets.contains(testChangeSet));
		// The stream has exactly one committed change set.
		assertEquals(1, changeSets.size());
		
		changeSets = configService.getChangeSets(testBaseline2, null, Collections.singleton(ChangeSetState.COMMITTED_LITERAL));
		assertTrue(changeSets.contains(testChangeSet));
		// The later baseline lists the committed change set too.
		assertEquals(1, changeSets.size());
		
		changeSets = configService.getChangeSets(testBaseline, null, Collections.singleton(ChangeSetState.COMMITTED_LITERAL));
		assertFalse(changeSets.contains(testChangeSet));
		// The earlier baseline predates the commit and lists none.
		assertEquals(0, changeSets.size());
		
		// Test getVersionsInConfig, Explicit concepts in a configuration with one explicit concept
		String testChangeSet2Name = getUniqueName(getName() +"_testChangeSet2");
		// A second change set on the stream, which now holds version1.
		String testChangeSet2 = configService.createChangeSet(rootStream, testChangeSet2Name, testChangeSet2Name);
		
		Collection<String> versionList = new LinkedList<String>();
		versionList.add(concept1);
		
		assertNotNull(testChangeSet2);
		Map<String, IVersionInfo> returnedVersions = configService.getVersionsInConfiguration(testChangeSet2, versionList);
		assertEquals(1, returnedVersions.size());
		assertTrue(returnedVersions.containsKey(concept1));
		// Without any update of its own, the change set resolves concept1 to the stream's
		// version1.
		assertTrue(returnedVersions.get(concept1).getVersion().equals(version1));
		
		// Inherited mappings are not explicit, so this change set still has no explicit concepts.
		assertTrue(configService.getExplicitConceptsInConfiguration(testChangeSet2).isEmpty());
		
		String version2 = getUniqueName(getName() +"_version2");
		addedVersions.clear();
		addedVersions.put(concept1, new VersionInfo(version2, version2));
		
		// The change set overrides concept1 with version2.
		configService.updateConfiguration(testChangeSet2, "", addedVersions, null, null);
		
		returnedVersions = configService.getVersionsInConfiguration(testChangeSet2, versionList);
		assertEquals(1, returnedVersions.size());
		assertTrue(returnedVersions.containsKey(concept1));
		// Its own mapping now takes precedence over the stream's version1.
		assertTrue(returnedVersions.get(concept1).getVersion().equals(version2));
		
		Collection<String> returnedConcepts = configService.getExplicitConceptsInConfiguration(testChangeSet2);
		assertFalse(returnedConcepts.isEmpty());
		
		// The override makes concept1 explicit in the change set.
		assertTrue(returnedConcepts.contains(concept1));
	}
	
	/**
	 * Checks components with and without a context: getAllComponents(null) includes context-less
	 * components, an unused context returns null, and two components sharing a context are both
	 * listed and report it.
	 */
	public void testComponents() throws TeamRepositoryException
	{
		// Test Component without Context
		String noContextComponentName = getUniqueName(getName() +"_NoContextComponent");
		String noContextComponent = configService.createComponent(noContextComponentName, noContextComponentName, null);
		
		assertNull(configService.getAssociatedContext(noContextComponent));
		
		// Null asks for components without a context.
		Collection<String> allComponents = configService.getAllComponents(null);
		
		assertTrue("Component without context is retrieved with getAllComponents(null)", allComponents != null && allComponents.contains(noContextComponent));
		
		// Test Components with a project context
		UUID fakeContext = UUID.generate();
		String contextComponentName = getUniqueName(getName() +"_contextComponent");
		
		allComponents = configService.getAllComponents(fakeContext);
		// Before any component uses this random context the call returns null, not an empty
		// collection.
		assertNull(allComponents);
		
		String contextComponent = configService.createComponent(contextComponentName, contextComponentName, fakeContext);
		
		allComponents = configService.getAllComponents(fakeContext);
		assertTrue(!allComponents.isEmpty());
		// Only the component created with this context is listed.
		assertEquals(1, allComponents.size());
		assertTrue(allComponents.contains(contextComponent));
		
		String contextComponent2 = configService.createComponent(contextComponentName + "2", contextComponentName + "2", fakeContext);
		
		allComponents = configService.getAllComponents(fakeContext);
		
		assertTrue(!allComponents.isEmpty());
		// Both components sharing the context are listed and nothing else.
		assertEquals(2, allComponents.size());
		assertTrue(allComponents.contains(contextComponent));
		assertTrue(allComponents.contains(contextComponent2));
		
		// Contexts are compared through their string UUID values.
		assertEquals(fakeContext.getUuidValue(), configService.getAssociatedContext(contextComponent2).getUuidValue());
		assertEquals(fakeContext.getUuidValue(), configService.getAssociatedContext(contextComponent).getUuidValue());
	}
	
	/**
	 * Checks the three uniqueness queries: a name just used is not unique, and a random UUID
	 * string, which no test uses as a name, is. Stream and baseline names are checked within a
	 * component; component names take no scope argument.
	 */
	public void testUniqueness() throws TeamRepositoryException
	{
		String rootComponentName = getUniqueName(getName() +"_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		String rootStreamName = getUniqueName(getName() +"_rootStream");
		String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");
		assertNotNull("Create stream failed to return id", rootStream);
		
		// The stream name just created is taken within rootComponent.
		assertFalse(configService.isStreamNameUnique(rootStreamName, rootComponent));
		// UUID.generate() yields a fresh value, so this name is free.
		assertTrue(configService.isStreamNameUnique(UUID.generate().getUuidValue(), rootComponent));
		
		String baselineName = getUniqueName(getName() + "_baseline");
		configService.createBaseline(rootStream, baselineName, baselineName);
		
		// Baseline uniqueness is asked of the component, not of the stream the baseline came from.
		assertFalse(configService.isBaselineNameUnique(baselineName, rootComponent));
		assertTrue(configService.isBaselineNameUnique(UUID.generate().getUuidValue(), rootComponent));
		
		String componentName = getUniqueName(getName() +"_component");
		configService.createComponent(componentName, componentName, null);
		
		// Component names are checked with no scope argument.
		assertFalse(configService.isComponentNameUnique(componentName));
		assertTrue(configService.isComponentNameUnique(UUID.generate().getUuidValue()));
	}

	/**
	 * Covers archiving and restoring: null and unknown IDs fail, mappings survive an archive and
	 * restore cycle, a child can be archived while its parent is live, a parent cannot be archived
	 * while a child is live, a child cannot be restored while its parent is archived, and change
	 * sets cannot be archived.
	 */
	public void testArchiveAndRestore() throws TeamRepositoryException
	{
		// Test archive with null id
		// Test archive with non-existent id
		
		// Setup: Create component
		String rootComponentName = getUniqueName(getName() +"_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		String rootStreamName = getUniqueName(getName() +"_rootStream");
		String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");
		assertNotNull("Create stream failed to return id", rootStream);
		
		// Test: Try to archive null id, confirm exception is thrown
		try {
			// A null configuration ID is rejected with a TeamRepositoryException.
			configService.archiveConfiguration(null);
			fail("Should fail to archive a null configuration");
		} catch (TeamRepositoryException e) { } // pass
		
		try {
			// A well-formed ID naming no configuration also fails, since the UUID is freshly
			// generated.
			configService.archiveConfiguration("https://localhost:9443/jazz/configurations/" + UUID.generate().getUuidValue());
			fail("Should fail to archive a non-existing configuration");
		} catch (TeamRepositoryException e) { } // pass
		
		// A new stream starts unarchived.
		assertFalse(configService.isConfigurationArchived(rootStream));
		

		configService.archiveConfiguration(rootStream);
		// Archiving a stream with no children succeeds.
		assertTrue(configService.isConfigurationArchived(rootStream));
		
		// Unarchive works on archived configurations
		configService.restoreConfiguration(rootStream);
		// Restoring returns the stream to the unarchived state.
		assertFalse(configService.isConfigurationArchived(rootStream));
		
		Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>();
		String concept1 = getUniqueName(getName() +"_concept1");
		String version1 = getUniqueName(getName() +"_version1");
		addedVersions.put(concept1, new VersionInfo(version1, version1));
		configService.updateConfiguration(rootStream, "", addedVersions, null, null);
		
		// The stream is live and updatable again after the restore.
		assertTrue(configService.getVersionInConfiguration(rootStream, concept1).equals(version1));
		
		configService.archiveConfiguration(rootStream);
		assertTrue(configService.isConfigurationArchived(rootStream));
		
		
		// Restoring keeps the configuration's mappings
		configService.restoreConfiguration(rootStream);
		assertFalse(configService.isConfigurationArchived(rootStream));
		
		// The mapping added before the second archive is still resolved after restoring.
		assertTrue(configService.getVersionInConfiguration(rootStream, concept1).equals(version1));

		String childBaselineName = getUniqueName(getName() + "_childBaseline");
		String childBaseline = configService.createBaseline(rootStream, childBaselineName, childBaselineName);
		// The new baseline starts unarchived.
		assertFalse(configService.isConfigurationArchived(childBaseline));
		
		// When I archive a child, I should be allowed to, even though the parent is not archived
		configService.archiveConfiguration(childBaseline);
		// A child can be archived while its parent stays live.
		assertTrue(configService.isConfigurationArchived(childBaseline));
		
		assertFalse(configService.isConfigurationArchived(rootStream));
		configService.archiveConfiguration(rootStream);
		// Once its only child is archived, the parent can be archived too.
		assertTrue(configService.isConfigurationArchived(rootStream));
		
		// I should not be able to restore the child while the parent is archived
		try {
			// Restoring a child whose parent is archived must fail.
			configService.restoreConfiguration(childBaseline);
			fail("Should fail to restore child when parent is archived");
		} catch (TeamRepositoryException e) {
			//pass
		}
		
		configService.restoreConfiguration(rootStream);
		// Restore order is parent first.
		assertFalse(configService.isConfigurationArchived(rootStream));
		
		configService.restoreConfiguration(childBaseline);
		// With the parent live again, the child can be restored.
		assertFalse(configService.isConfigurationArchived(childBaseline));
		
		
		
		// Test 3: try to archive the parent config while the child is unarchived. This should fail
		try {
			// The child baseline is live again, so archiving its parent fails.
			configService.archiveConfiguration(rootStream);
			fail("Should fail to archive parent when child is unarchived");
		} catch (TeamRepositoryException e) { } // pass
		
		String testChangeSetName = getUniqueName(getName() +"_testChangeSet");
		String changeSet = configService.createChangeSet(rootStream, testChangeSetName, testChangeSetName);
		try {
			// Any exception is accepted here; change sets cannot be archived.
			configService.archiveConfiguration(changeSet);
			fail("Should fail to archive changeset");
		} catch (Exception e) { } // pass
	}

	/**
	 * Checks that version history starts empty, grows by one entry per update of a concept, and
	 * contains both versions after two updates.
	 */
	public void testVersionHistory() throws TeamRepositoryException
	{
		// Create a configuration, no history before creation
		String rootComponentName = getUniqueName(getName() +"_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		String rootStreamName = getUniqueName(getName() +"_rootStream");
		String rootStream = configService.createRootStream(rootComponent, rootStreamName, rootStreamName);
		
		String concept1 = getUniqueName(getName() +"_concept1");
		// A concept never mapped in the stream yields an empty list rather than null.
		List<IVersionHistoryEntry> history = configService.getVersionHistoryInConfiguration(rootStream, concept1);
		assertTrue(history.isEmpty());
		
		// Add one concept and version to a configuration, 1 item in history
		String version1 = getUniqueName(getName() +"_version1");
		Map<String,IVersionInfo> addedVersions = new HashMap<String,IVersionInfo>();
		addedVersions.put(concept1, new VersionInfo(version1, version1));
		configService.updateConfiguration(rootStream, "", addedVersions, null, null);
		
		// The latest update is what the stream resolves.
		assertEquals(version1, configService.getVersionInConfiguration(rootStream, concept1));
		history = configService.getVersionHistoryInConfiguration(rootStream, concept1);
		assertFalse(history.isEmpty());
		
		Iterator<IVersionHistoryEntry> iter = history.iterator();
		assertTrue(iter.hasNext());
		IVersionHistoryEntry info = iter.next();
		// One entry after the first update, holding version1.
		assertTrue(info.getVersion().equals(version1));
		
		// Add another version to the configuration, 2 items in history
		String version2 = getUniqueName(getName() +"_version2");
		addedVersions.clear();
		addedVersions.put(concept1, new VersionInfo(version2, version2));
		// A second update of the same concept.
		configService.updateConfiguration(rootStream, "", addedVersions, null, null);
		
		history = configService.getVersionHistoryInConfiguration(rootStream, concept1);
		assertFalse(history.isEmpty());
		Collection<String> historyContents = new LinkedList<String>();
		iter = history.iterator();
		assertTrue(iter.hasNext());
		// Two entries are read in iteration order and only their membership is checked, so this
		// test does not fix their order.
		info = iter.next();
		historyContents.add(info.getVersion());
		assertTrue(iter.hasNext());
		info = iter.next();
		historyContents.add(info.getVersion());
		assertTrue(historyContents.contains(version1));
		// Both the replaced and the current version stay in the history.
		assertTrue(historyContents.contains(version2));
	}
	
	/**
	 * Checks doesConfigurationExist and doesMappingForConceptExist: the mapping check is still
	 * true after the concept is removed again, and holds for a concept mapped only in a stream
	 * forked from a baseline.
	 */
	public void testConfigurationsForConcept() throws TeamRepositoryException
	{
		String rootComponentName = getUniqueName(getName() +"_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		String rootStreamName = getUniqueName(getName() +"_rootStream");
		String baselineName = getUniqueName(getName() +"_baseline");
		String stream2Name = getUniqueName(getName() +"_stream2");
		
		String rootStream = configService.createRootStream(rootComponent, rootStreamName, rootStreamName);
		String concept1 = getUniqueName(getName() +"_concept1");
		// Same prefix as concept1, but getUniqueName is called again, giving a separate concept
		// for the forked stream.
		String concept2 = getUniqueName(getName() +"_concept1");
		// Test 1: concept does not exist anywhere
		assertFalse(configService.doesConfigurationExist(concept1));
		
		// TEST 2: Check root config
		// add concept to root configuration
		String version1 = getUniqueName(getName() +"_version1");
		Map<String,IVersionInfo> addedVersions = new HashMap<String,IVersionInfo>();
		addedVersions.put(concept1, new VersionInfo(version1, version1));
		configService.updateConfiguration(rootStream, "", addedVersions, null, null);
		// The concept has just been mapped in the root stream.
		assertTrue(configService.doesMappingForConceptExist(concept1));
		
		// remove concept from root configuration
		Collection<String> removed = new ArrayList<String>();
		removed.add(concept1);
		addedVersions.clear();
		configService.updateConfiguration(rootStream, "", null, removed, null);
		// Still true after removal, so the check does not need the concept to be mapped currently.
		assertTrue(configService.doesMappingForConceptExist(concept1));
		
		// TEST 3: Check baseline and inherited configuration
		// create baseline "baseline" from root
		String baseline1 = configService.createBaseline(rootStream, baselineName, baselineName);
		
		// create stream2 from baseline "baseline"
		String stream2 = configService.createStreamFromBaseline(baseline1, stream2Name, stream2Name);
		
		// Create concept2, not in root, not in baseline, not in stream2. check on stream2
		assertFalse(configService.doesMappingForConceptExist(concept2));
		// addedVersions was cleared above, so it now holds only concept2; version1 is reused as
		// its version string.
		addedVersions.put(concept2, new VersionInfo(version1, version1));
		configService.updateConfiguration(stream2, "", addedVersions, null, null);
		// A mapping made only in the forked stream also counts.
		assertTrue(configService.doesMappingForConceptExist(concept2));
	}
	
	/**
	 * A second update with a new version replaces the first; an empty removal list is accepted
	 * alongside the additions.
	 */
	public void testSimpleGetVersion() throws TeamRepositoryException
	{
		String rootComponentName = getUniqueName(getName() +"_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		String rootStreamName = getUniqueName(getName() +"_rootStream");
		String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");
		
		String concept1 = getUniqueName(getName() +"concept1");
		String version1 = getUniqueName(getName() +"version1");
		String version2 = getUniqueName(getName() +"version2");
		Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>();
		Collection<String> removedConcepts = new LinkedList<String>();
		
		addedVersions.put(concept1, new VersionInfo(version1, version1));
		
		// An empty, non-null removal list is accepted together with the addition.
		configService.updateConfiguration(rootStream, "", addedVersions, removedConcepts, null);
		
		String version = configService.getVersionInConfiguration(rootStream, concept1);
		// The stream resolves the version just added.
		assertTrue(version != null && version.equals(version1));
		
		addedVersions.clear();
		// Same concept, new version.
		addedVersions.put(concept1, new VersionInfo(version2, version2));
		
		configService.updateConfiguration(rootStream, "", addedVersions, removedConcepts, null);
		
		version = configService.getVersionInConfiguration(rootStream, concept1);
		// The second update replaces the first in what the stream resolves.
		assertTrue(version != null && version.equals(version2));
	}
	
	/**
	 * Checks the previous-version link on Version items: the first mapping has none, and after a
	 * second update the new Version points to the item of the first one, and both items remain
	 * among the configuration's mappings.
	 */
	public void testPreviousVersion() throws TeamRepositoryException
	{
		String rootComponentName = getUniqueName(getName() +"_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		String rootStreamName = getUniqueName(getName() +"_rootStream");
		String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");
		// The Configuration item supplies the item ID that getMappingsForConfiguration needs.
		Configuration rootStreamConfig = internalConfigService.getConfiguration(rootStream);
		
		Map<String, IVersionInfo> added = new HashMap<String,IVersionInfo>();
		added.put("concept1", new VersionInfo("version1", "version1"));
		configService.updateConfiguration(rootStream, "", added, null, null);
		Set<IItemHandle> mappingsForConfiguration = internalConfigService.getMappingsForConfiguration(rootStreamConfig.getItemId());
		// One Version item per update so far.
		assertEquals(1, mappingsForConfiguration.size());
		
		IItemHandle vHandle = mappingsForConfiguration.iterator().next();
		// The handle is fetched as a Version item with a null property list.
		Version v = (Version) getRepoItemService().fetchItem(vHandle, null);
		// The first version of a concept has no predecessor.
		assertNull(v.getPreviousVersion());
		
		// Creates a configuration with mappings of version1->version2

		added.put("concept1", new VersionInfo("version2", "version2"));
		// The map still holds concept1; put above replaced its value with version2.
		configService.updateConfiguration(rootStream, "", added, null, null);
		mappingsForConfiguration = internalConfigService.getMappingsForConfiguration(rootStreamConfig.getItemId());
		// The old Version item stays in the mapping set, so the set grows to two rather than being
		// replaced.
		assertEquals(2, mappingsForConfiguration.size());
		
		Version v1 = null;
		Version v2 = null;
		// Splits the two items by version string: version2 is the new one, the other is the
		// original.
		for (IItemHandle h : mappingsForConfiguration) {
			v = (Version) getRepoItemService().fetchItem(h, null);
			if (v.getVersion().equals("version2")) {
				v2 = v;
			} else {
				v1 = v;
			}
		}
		
		// The new Version links to a predecessor.
		assertNotNull(v2.getPreviousVersion());
		
		// The handle resolves to the same item as the original version, which the field
		// comparisons below confirm.
		Version prev = (Version) getRepoItemService().fetchItem(v2.getPreviousVersion(), null);
		assertEquals(prev.getConcept(), v1.getConcept());
		assertEquals(prev.getVersion(), v1.getVersion());

		assertEquals(prev.getStorage(), v1.getStorage());
		assertEquals(prev.getChangeSet(), v1.getChangeSet());
		// Matching item IDs show the link is to that exact Version item and not to a copy.
		assertEquals(prev.getItemId(), v1.getItemId());
	}


	/**
	 * Repeats the previous-version check at volume: 2058 concepts, then new versions for all of
	 * them plus one new concept, with mapping handles fetched in slices of at most 2048 per
	 * fetchItems call.
	 */
	public void testPreviousVersionLarge() throws TeamRepositoryException {
		String rootComponentName = getUniqueName(getName() + "_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		String rootStreamName = getUniqueName(getName() + "_rootStream");
		String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");
		Configuration rootStreamConfig = internalConfigService.getConfiguration(rootStream);

		// add a bunch of versions
		Map<String, IVersionInfo> added = new HashMap<String, IVersionInfo>();
		// 2058 is ten above 2048, so the first fetch below needs a second slice holding the
		// remaining ten handles.
		int numConcepts = 2058;
		for (int i=0; i<numConcepts; i++) {
			// For i = 7 this yields concept "c7" -> version "v_7" with storage "s7".
			added.put("c" + i, new VersionInfo("v_" + i, "s" + i));
		}
		// All 2058 concepts go in one update.
		configService.updateConfiguration(rootStream, "", added, null, null);
		
		// get mappings for configuration
		Set<IItemHandle> mappingsForConfiguration = internalConfigService.getMappingsForConfiguration(rootStreamConfig.getItemId());
		// One Version item per concept after the first round.
		assertEquals(numConcepts, mappingsForConfiguration.size());
		
		// fetch ALL mappings
		List<IItem> allMappings = new ArrayList<IItem>();
		// Handles are copied into an array so they can be sliced with Arrays.copyOfRange.
		IItemHandle[] allMappings_ = mappingsForConfiguration.toArray(new IItemHandle[mappingsForConfiguration.size()]);
		IItem[] versions1 = getRepoItemService().fetchItems(Arrays.copyOfRange(allMappings_, 0, 2048), null);
		// Slices cover [0, 2048) and [2048, 2058): 2048 + 10 = 2058 items.
		IItem[] versions2 = getRepoItemService().fetchItems(Arrays.copyOfRange(allMappings_, 2048, 2058), null);
		allMappings.addAll(Arrays.asList(versions1));
		allMappings.addAll(Arrays.asList(versions2));
		
		// check that they dont have previous versions
		Map<String, Version> previousVersions = new HashMap<String, Version>();
		for (IItem i: allMappings) {
			Version v = (Version)i;
			// Each first-round Version is kept by concept so the second round can compare against
			// it.
			previousVersions.put(v.getConcept(), v);
			// No concept had a version before, so no Version has a predecessor.
			assertNull(v.getPreviousVersion());
		}
		
		// now: add new versions and new concepts
		// add a bunch of versions
		for (int i=0; i<numConcepts; i++) {
			// Overwrites every existing key, so the map still has 2058 concept entries before
			// conceptX is added.
			added.put("c" + i, new VersionInfo("v2_" + i, "s2" + i));
		}
		added.put("conceptX", new VersionInfo("versionX", "versionX"));
		// 2059 mappings go in one update: 2058 changed concepts plus the new conceptX.
		configService.updateConfiguration(rootStream, "", added, null, null);
		mappingsForConfiguration = internalConfigService.getMappingsForConfiguration(rootStreamConfig.getItemId());
		// 2 * 2058 + 1 = 4117: the 2058 old items stay, 2058 new ones are added, and conceptX adds
		// one.
		assertEquals(2 * numConcepts + 1, mappingsForConfiguration.size());
		// fetch ALL mappings
		allMappings_ = mappingsForConfiguration.toArray(new IItemHandle[mappingsForConfiguration.size()]);
		allMappings.clear();
		IItem[] tmp;
		// Slices [0, 2048), [2048, 4096) and [4096, 4117) give 2048 + 2048 + 21 = 4117 items.
		tmp = getRepoItemService().fetchItems(Arrays.copyOfRange(allMappings_, 0, 2048), null);
		allMappings.addAll(Arrays.asList(tmp));
		tmp = getRepoItemService().fetchItems(Arrays.copyOfRange(allMappings_, 2048, 4096), null);
		allMappings.addAll(Arrays.asList(tmp));
		tmp = getRepoItemService().fetchItems(Arrays.copyOfRange(allMappings_, 4096, 4117), null);
		allMappings.addAll(Arrays.asList(tmp));

		// for all new mappings, they must have a previous version ... assuming the previous version was a version before this first v2
		for (IItem i: allMappings) {
			Version v = (Version)i;
			String concept = v.getConcept();
			// previousVersions holds a first-round Version for every c<i>, so only conceptX gets
			// null here.
			Version prev = previousVersions.get(concept);
			if (null == prev) {
				// this is a new version of a new concept .. shouldnt have a previous version
				if ("conceptX".equals(concept)) {
					// conceptX is new in the second round and must have no predecessor.
					assertNull(v.getPreviousVersion());
				} else if (v.getVersion().startsWith("v2_")) {
					// no previous mapping known for this concept, nothing to check
				} else {
					// Any other concept without a first-round record fails the test.
					fail("This version must have a previous verion: c=" + v.getConcept() + ", v=" + v.getVersion());
				}
			} else {
				// this is an existing concept
				if (v.getItemId().equals(prev.getItemId())) {
					// no change
 				} else {
 					// change
 					assertNotNull(v.getPreviousVersion());
 					// A changed concept's new Version must link to the first-round item of that
 					// concept, matched by item ID.
 					assertEquals(v.getPreviousVersion().getItemId(), prev.getItemId());
 				}
			}
		}
		
	}

	/**
	 * Checks isConceptInConfiguration, isVersionExplicitInConfiguration and
	 * isVersionInConfiguration through add, remove, re-add, a baseline, a forked stream, and an
	 * override in that stream.
	 */
	public void testIsVersionPresent() throws TeamRepositoryException {

		// make components, all streams, etc.

		String rootComponentName = getUniqueName(getName() + "_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		String rootStreamName = getUniqueName(getName() + "_rootStream");
		String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");
		
		// check with empty configuration
		assertFalse(configService.isConceptInConfiguration(rootStream, UUID.generate().getUuidValue()));
		// Random UUID strings stand for a concept and version that cannot exist, so an empty
		// stream answers false.
		assertFalse(configService.isVersionExplicitInConfiguration(rootStream, UUID.generate().getUuidValue(), UUID.generate().getUuidValue()));
		assertFalse(configService.isVersionInConfiguration(rootStream, UUID.generate().getUuidValue(), UUID.generate().getUuidValue()));
				
		// setup a configuration for testing
		String concept1 = getUniqueName(getName() + "concept1");
		String version1 = getUniqueName(getName() + "version1");
		Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>();
		Collection<String> removedConcepts = new LinkedList<String>();
		addedVersions.put(concept1, new VersionInfo(version1, version1));
		// An empty removal list alongside one addition.
		configService.updateConfiguration(rootStream, "", addedVersions, removedConcepts, null);
		
		// check existence of this mapping
		assertTrue(configService.isConceptInConfiguration(rootStream, concept1));
		assertTrue(configService.isVersionExplicitInConfiguration(rootStream, concept1, version1));
		// Right after the add all three checks are true in the stream.
		assertTrue(configService.isVersionInConfiguration(rootStream, concept1, version1));
		
		// delete this version
		addedVersions.clear();
		removedConcepts.add(concept1);
		// Removing the concept clears all three checks.
		configService.updateConfiguration(rootStream, "", addedVersions, removedConcepts, null);

		// check this mapping is no longer present
		assertFalse(configService.isConceptInConfiguration(rootStream, concept1));
		assertFalse(configService.isVersionExplicitInConfiguration(rootStream, concept1, version1));
		assertFalse(configService.isVersionInConfiguration(rootStream, concept1, version1));
		
		// add it again on same configuration
		addedVersions.clear();
		removedConcepts.clear();
		addedVersions.put(concept1, new VersionInfo(version1, version1));
		// The same concept and version can be added again after removal.
		configService.updateConfiguration(rootStream, "", addedVersions, removedConcepts, null);

		// make a baseline, check same config exists
		String baselineName = getUniqueName(getName() + "_baseline");
		String baseline = configService.createBaseline(rootStream, baselineName, baselineName);
		// check existence of this mapping
		assertTrue(configService.isConceptInConfiguration(baseline, concept1));
		// The baseline reports the mapping as explicit, so a baseline holds the versions it
		// captured as its own.
		assertTrue(configService.isVersionExplicitInConfiguration(baseline, concept1, version1));
		assertTrue(configService.isVersionInConfiguration(baseline, concept1, version1));
		
		// make a stream of baseline ... check same config exists
		String grandChildStreamName = getUniqueName(getName() + "_grandchildStream");
		String grandChildStream = configService.createStreamFromBaseline(baseline, grandChildStreamName, grandChildStreamName);
		assertTrue(configService.isConceptInConfiguration(grandChildStream, concept1));
		// The forked stream resolves the version through its baseline but does not hold it
		// explicitly.
		assertFalse(configService.isVersionExplicitInConfiguration(grandChildStream, concept1, version1));
		assertTrue(configService.isVersionInConfiguration(grandChildStream, concept1, version1));

		// add another version of the same concept .. check version present
		addedVersions.clear();
		String version2 = getUniqueName(getName() + "version2");
		addedVersions.put(concept1, new VersionInfo(version2, version2));
		// removedConcepts was cleared above, so this is a plain override in the forked stream.
		configService.updateConfiguration(grandChildStream, "", addedVersions, removedConcepts, null);
		assertTrue(configService.isConceptInConfiguration(grandChildStream, concept1));
		assertFalse(configService.isVersionExplicitInConfiguration(grandChildStream, concept1, version1));
		// The inherited version1 is hidden once the stream has its own version2.
		assertFalse(configService.isVersionInConfiguration(grandChildStream, concept1, version1));
		assertTrue(configService.isVersionInConfiguration(grandChildStream, concept1, version2));
	}
	
		
	/**
	 * Compares getVersionInConfiguration, getVersionsInConfiguration and
	 * getExplicitConceptsInConfiguration through add, removal, re-add, a baseline and a forked
	 * stream with an override.
	 */
	public void testGetVersions() throws TeamRepositoryException {
		
		String rootComponentName = getUniqueName(getName() + "_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		String rootStreamName = getUniqueName(getName() + "_rootStream");
		String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");
		
		// setup a configuration for testing
		String concept1 = getUniqueName(getName() + "concept1");
		String version1 = getUniqueName(getName() + "version1");
		Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>();
		Collection<String> removedConcepts = new LinkedList<String>();
		addedVersions.put(concept1, new VersionInfo(version1, version1));
		configService.updateConfiguration(rootStream, "", addedVersions, removedConcepts, null);
		Collection<String> concepts = new LinkedList<String>();
		concepts.add(concept1);
		
		String returnedVersion = configService.getVersionInConfiguration(rootStream, concept1);
		assertEquals(returnedVersion, version1);
		// The batch lookup agrees with the single lookup.
		Map<String, IVersionInfo> returnedVersions = configService.getVersionsInConfiguration(rootStream, concepts);
		assertTrue(returnedVersions.containsKey(concept1));
		assertEquals(returnedVersions.get(concept1).getVersion(), version1);
		concepts = configService.getExplicitConceptsInConfiguration(rootStream);
		// An added concept is explicit in the stream.
		assertTrue(concepts.contains(concept1));
		
		// delete the mapping
		addedVersions.clear();
		removedConcepts.add(concept1);
		concepts.clear();
		// concepts is the explicit-concepts result from above, cleared and reused as the lookup
		// list.
		concepts.add(concept1);
		configService.updateConfiguration(rootStream, "", addedVersions, removedConcepts, null);

		returnedVersion = configService.getVersionInConfiguration(rootStream, concept1);
		// A removed concept resolves to null.
		assertNull(returnedVersion);
		returnedVersions = configService.getVersionsInConfiguration(rootStream, concepts);
		assertTrue(returnedVersions.containsKey(concept1));
		// The batch result keeps the key with a null value for the removed concept.
		assertNull(returnedVersions.get(concept1));
		concepts = configService.getExplicitConceptsInConfiguration(rootStream);
		// After removal the concept is still listed as explicit, so a removal counts as an
		// explicit entry in the stream.
		assertTrue(concepts.contains(concept1));
		
		// add it again on same configuration
		addedVersions.clear();
		removedConcepts.clear();
		concepts.clear();
		addedVersions.put(concept1, new VersionInfo(version1, version1));
		// Re-adding version1 before taking the baseline.
		configService.updateConfiguration(rootStream, "", addedVersions, removedConcepts, null);

		// make a baseline 
		String baselineName = getUniqueName(getName() + "_baseline");
		String baseline = configService.createBaseline(rootStream, baselineName, baselineName);
		// check version is in baseline
		concepts.add(concept1);
		returnedVersion = configService.getVersionInConfiguration(baseline, concept1);
		// The baseline holds the version present when it was taken.
		assertEquals(returnedVersion, version1);
		returnedVersions = configService.getVersionsInConfiguration(baseline, concepts);
		assertTrue(returnedVersions.containsKey(concept1));
		assertEquals(returnedVersions.get(concept1).getVersion(), version1);
		
		// make a stream of baseline ... check config contains also
		String grandChildStreamName = getUniqueName(getName() + "_grandchildStream");
		String grandChildStream = configService.createStreamFromBaseline(baseline, grandChildStreamName, grandChildStreamName);
		// check version is in stream, but not explicitly
		concepts.clear();
		concepts.add(concept1);
		returnedVersion = configService.getVersionInConfiguration(grandChildStream, concept1);
		// The forked stream inherits version1 from its baseline.
		assertEquals(returnedVersion, version1);
		returnedVersions = configService.getVersionsInConfiguration(grandChildStream, concepts);
		assertTrue(returnedVersions.containsKey(concept1));
		assertEquals(returnedVersions.get(concept1).getVersion(), version1);
		concepts = configService.getExplicitConceptsInConfiguration(grandChildStream);
		// An inherited mapping is not explicit in the forked stream.
		assertFalse(concepts.contains(concept1));
		
		// add another version of the same concept .. check version present (explicitly)
		addedVersions.clear();
		String version2 = getUniqueName(getName() + "version2");
		addedVersions.put(concept1, new VersionInfo(version2, version2));
		// removedConcepts is empty, so this only overrides concept1 in the forked stream.
		configService.updateConfiguration(grandChildStream, "", addedVersions, removedConcepts, null);
		returnedVersion = configService.getVersionInConfiguration(grandChildStream, concept1);
		assertEquals(returnedVersion, version2);
		concepts.clear();
		concepts.add(concept1);
		returnedVersions = configService.getVersionsInConfiguration(grandChildStream, concepts);
		assertTrue(returnedVersions.containsKey(concept1));
		assertEquals(returnedVersions.get(concept1).getVersion(), version2);
		concepts = configService.getExplicitConceptsInConfiguration(grandChildStream);
		// The override makes concept1 explicit in the forked stream.
		assertTrue(concepts.contains(concept1));
	}
	
	/**
	 * Checks that new mappings are reported since a given time.
	 * 
	 * @throws TeamRepositoryException
	 * @throws InterruptedException 
	 */
	public void testGetNewMappingsSince() throws TeamRepositoryException, InterruptedException {
		// get current time
		long beginningOfTime = System.currentTimeMillis();

		// setup configurations for testing
		String rootComponentName = getUniqueName(getName() + "_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		String rootStreamName = getUniqueName(getName() + "_rootStream");
		String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");
		
		String concept1 = getUniqueName(getName() + "concept1");
		String version1 = getUniqueName(getName() + "version1");
		
		// check: at beginningOfTime, since then, no config changed
		Map<String, IVersionInfo> newMappings = configService.getNewMappingsSince(rootStream, beginningOfTime);
		// beginningOfTime was taken before the component existed, and nothing has been mapped yet,
		// so the result is empty.
		assertTrue(newMappings.isEmpty());
		
		// add a mapping
		Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>();
		addedVersions.put(concept1, new VersionInfo(version1, version1));
		configService.updateConfiguration(rootStream, "", addedVersions, null, null);
		
		// check: we see the new mapping
		newMappings = configService.getNewMappingsSince(rootStream, beginningOfTime);
		// The single add after beginningOfTime is reported.
		assertEquals(1, newMappings.size());
		assertTrue(newMappings.containsKey(concept1));
		// The reported value is the newly mapped version.
		assertEquals(version1, newMappings.get(concept1).getVersion());

		// 1 second sleep so we have time diff is at least one second
		Thread.sleep(1000);
		
		// set new time
		long now = System.currentTimeMillis();
		// now is taken at least a second after the update, so nothing counts as new.
		newMappings = configService.getNewMappingsSince(rootStream, now);
		assertEquals(0, newMappings.size());
	}	


    /**
     * Drives five updates made straight on a root stream through internalUpdateConfiguration, each
     * returning the ID of the change set it created, and checks the dependencies between those
     * change sets and the version map merged from them. Worked trace: cs1 {C1V1}; cs2 {C1V2,
     * C2V1}; cs3 {C1V3, C3V1}; cs4 {C2V2, C3V2 with C3 ignored}; cs5 {C1V4, C3V3}. Each change set
     * depends directly on the earlier ones that touched the same concepts; the transitive form
     * adds their dependencies.
     */
    public void testChangeSetDependencyAndVersionsImplicitChangeSets() throws TeamRepositoryException
    {
    	// Local versioning is disabled. No need to run the test.
    	if (!internalConfigService.isLocalVersioningEnabled())
    		return;

    	// Dependency calculation must run synchronously through
    	// waitForChangeSetDependenciesToBeCalculated for the assertions below to hold.
    	setTasksinJunitMode(true);

        // Create a component
        String rootComponentName = getUniqueName(getName()+"_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null); 

        // Create a root content stream
        String rootStreamName = getUniqueName(getName()+"_rootStream");
        String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");

        String concept1 = "C1";
        VersionInfoInternal concept1Info = new VersionInfoInternal("C1V1", "C1S1");
        // Entries are put through a raw Map cast because the values are VersionInfoInternal
        // objects stored in an IVersionInfo-typed map.
        Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(1);
        ((Map) addedVersions).put(concept1, concept1Info);
        
        // Now add version C1V1 of concept C1 directly to the root stream.
        String changeSet1 = internalConfigService.internalUpdateConfiguration(rootStream, addedVersions, null, null,  "Adding C1V1");
        // The ID list is reused and refilled for each check below.
        ArrayList<String> changeSetIds = new ArrayList<String>(1);
        changeSetIds.add(changeSet1);

        // We need to wait for the change set tasks to actually calculate dependencies
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);

        Map<String, Collection<ChangeSet>> changeSetInfo = internalConfigService.getAllChangeSetDependencies(changeSetIds, true);
        // One key per requested change set.
        assertTrue(changeSetInfo != null && changeSetInfo.size() == 1);
        assertTrue(changeSetInfo.containsKey(internalConfigService.getInternalChangeSet(changeSet1).getId()));
        Collection<ChangeSet> collection = changeSetInfo.get(internalConfigService.getInternalChangeSet(changeSet1).getId());
        // The first change set has nothing earlier to depend on.
        assertTrue(collection.isEmpty());
        Map<String, VersionInfoInternal> mappings = internalConfigService.getVersionsInChangeSet(changeSetIds, false, true);
        assertTrue(mappings != null && mappings.size() == 1);
        // Both boolean combinations give the same single mapping for one change set.
        assertTrue(mappings.containsKey(concept1) && mappings.containsValue(concept1Info));
        mappings = internalConfigService.getVersionsInChangeSet(changeSetIds, false, false);
        assertTrue(mappings != null && mappings.size() == 1);
        assertTrue(mappings.containsKey(concept1) && mappings.containsValue(concept1Info));
        
        
        ChangeSet internalChangeSet1 = internalConfigService.getInternalChangeSet(changeSet1);
        // No other change set yet, so the dependents collection is empty rather than null.
        assertTrue(internalChangeSet1 != null && internalChangeSet1.getDependents() != null && internalChangeSet1.getDependents().isEmpty());
        
        // An empty ignored list; concept3 is added to it for the fourth update.
        Set<String> ignoredList = new HashSet<String>();

        Set<String> internalList = new HashSet<String>();
        // Now add version C2V1 of concept C2, C1V2 of concept C1 and an internal concept to the root stream
        String concept2 = "C2"; // non-internal concept
        String internalConcept = "internalConcept"; // internal concept
        VersionInfoInternal concept2Info = new VersionInfoInternal("C2V1", "C2S1");
        VersionInfoInternal internalConceptInfo = new VersionInfoInternal("internalV1", "internalS1");
        concept1Info = new VersionInfoInternal("C1V2", "C1S2");
        // concept1Info is reassigned, so later containsValue checks compare against the newest C1
        // version.
        addedVersions.clear();
        ((Map) addedVersions).put(concept1, concept1Info);
        ((Map) addedVersions).put(concept2, concept2Info);
        
        // Associate the versions with change sets
        String changeSet2 = internalConfigService.internalUpdateConfiguration(rootStream, addedVersions, null, new ConceptFilters(ignoredList, internalList), "Adding C1V2 and C2V1");
        addedVersions.clear();
        ((Map) addedVersions).put(internalConcept, internalConceptInfo);
        // The internal concept gets its own update, since mixing internal and ordinary mappings is
        // rejected in testInternalVersion.
        internalList.add(internalConcept);
        // Add the internal concept in its own update
       internalConfigService.internalUpdateConfiguration(rootStream, addedVersions, null, new ConceptFilters(ignoredList, internalList), "Adding internal");
        
       // Validate the change sets 
        changeSetIds.clear();
        // Only changeSet2 is checked here; the internal update's return value is not kept.
        changeSetIds.add(changeSet2);
        
        // We need to wait for the change set tasks to actually calculate dependencies
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);
        changeSetInfo = internalConfigService.getAllChangeSetDependencies(changeSetIds, true);
        assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size() == 1);
        // cs2 changes C1, which cs1 changed before, so cs2 depends on cs1.
        assertTrue(validate(changeSetInfo, changeSet2, changeSet1));
        
        mappings = internalConfigService.getVersionsInChangeSet(changeSetIds, false, true); 
        // Two mappings, C1V2 and C2V1; the internal concept does not appear among the change set's
        // versions.
        assertTrue(mappings != null && mappings.size() == 2);
        assertTrue(mappings.containsKey(concept1) && mappings.containsValue(concept1Info));
        assertTrue(mappings.containsKey(concept2) && mappings.containsValue(concept2Info));

        changeSetIds.add(changeSet1);
        mappings = internalConfigService.getVersionsInChangeSet(changeSetIds, false, true);
        // Merging cs1 and cs2 still yields two concepts, with C1 taken from the later cs2 (C1V2).
        assertTrue(mappings != null && mappings.size() == 2);
        assertTrue(mappings.containsKey(concept1) && mappings.containsValue(concept1Info));
        assertTrue(mappings.containsKey(concept2) && mappings.containsValue(concept2Info));
        
        String internalReult = configService.getVersionInConfiguration(rootStream, internalConcept);
        // The internal concept is still resolved in the stream itself.
        assertTrue (internalReult !=null && internalReult.equals("internalV1"));

        // Now add version C3V1 of concept C3, C1V3 of concept C1 to the root stream
        String concept3 = "C3";
        VersionInfoInternal concept3Info = new VersionInfoInternal("C3V1", "C3S1");
        concept1Info = new VersionInfoInternal("C1V3", "C1S3");
        addedVersions.clear();
        ((Map) addedVersions).put(concept1, concept1Info);
        ((Map) addedVersions).put(concept3, concept3Info);
        // Null filters: both concepts are ordinary.
        String changeSet3 = internalConfigService.internalUpdateConfiguration(rootStream, addedVersions, null, null,  "Adding C1V3 and C3V1");

        // Validate the change sets 
        changeSetIds.clear();
        changeSetIds.add(changeSet3);
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);
        // The false flag gives direct dependencies only: cs3 depends on cs2, the last change to C1
        // before it.
        changeSetInfo = internalConfigService.getAllChangeSetDependencies(changeSetIds, false);
        assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size() == 1);
        assertTrue(validate(changeSetInfo, changeSet3, changeSet2));
        mappings = internalConfigService.getVersionsInChangeSet(changeSetIds, false, true); 
        assertTrue(mappings != null && mappings.size() == 2);
        assertTrue(mappings.containsKey(concept1) && mappings.containsValue(concept1Info));
        assertTrue(mappings.containsKey(concept3) && mappings.containsValue(concept3Info));
        
        changeSetInfo = internalConfigService.getAllChangeSetDependencies(changeSetIds, true);
        assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size() == 1);
        // The true flag adds indirect ones, so cs1 is listed through cs2.
        assertTrue(validate(changeSetInfo, changeSet3, changeSet1));
        assertTrue(validate(changeSetInfo, changeSet3, changeSet2));
        
        
        
        // Check for multiple change sets
        changeSetIds.add(changeSet1);
        // Three change sets requested: cs3, cs1 and cs2.
        changeSetIds.add(changeSet2);
        changeSetInfo = internalConfigService.getAllChangeSetDependencies(changeSetIds, true);
        // One key per requested change set, and each relation found singly shows up again.
        assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size() == 3);
        assertTrue(validate(changeSetInfo, changeSet2, changeSet1));
        assertTrue(validate(changeSetInfo, changeSet3, changeSet2));
        assertTrue(validate(changeSetInfo, changeSet3, changeSet1));
        // Keys are the same public IDs used in the request.
        collection  = changeSetInfo.get(changeSet1);
        assertTrue(collection.isEmpty());
        
        mappings = internalConfigService.getVersionsInChangeSet(changeSetIds, false, true); 
        // Three concepts, each from its latest change set: C1V3 from cs3, C2V1 from cs2, C3V1 from
        // cs3.
        assertTrue(mappings != null && mappings.size() == 3);
        assertTrue(mappings.containsKey(concept1) && mappings.containsValue(concept1Info));
        assertTrue(mappings.containsKey(concept2) && mappings.containsValue(concept2Info));
        assertTrue(mappings.containsKey(concept3) && mappings.containsValue(concept3Info));
        
        // Now add version C2V2 of concept C2, C3V2 of concept C3 to the root stream, but with C3 ignored
        concept2Info = new VersionInfoInternal("C2V2", "C2S2");
        concept3Info = new VersionInfoInternal("C3V2", "C3S2");
        addedVersions.clear();
        ((Map) addedVersions).put(concept2, concept2Info);
        ((Map) addedVersions).put(concept3, concept3Info);
        internalList.clear();
        // concept3 is ignored for the next update while concept2 is not; the internal list is now
        // empty.
        ignoredList.add(concept3);
        String changeSet4 = internalConfigService.internalUpdateConfiguration(rootStream, addedVersions, null, new ConceptFilters(ignoredList, internalList),  "Adding C2V2 and C3V2 (ignored)");

        // Validate the change sets 
        changeSetIds.clear();
        changeSetIds.add(changeSet4);
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);
        changeSetInfo = internalConfigService.getAllChangeSetDependencies(changeSetIds, false);
        assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size() == 1);
        // Even the ignored C3 links cs4 to cs3, and C2 links cs4 to cs2.
        assertTrue(validate(changeSetInfo, changeSet4, changeSet3));
        assertTrue(validate(changeSetInfo, changeSet4, changeSet2));
        
        changeSetInfo = internalConfigService.getAllChangeSetDependencies(changeSetIds, true);
        assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size() == 1);
        assertTrue(validate(changeSetInfo, changeSet4, changeSet3));
        assertTrue(validate(changeSetInfo, changeSet4, changeSet2));
        // The transitive form adds cs1 through cs2.
        assertTrue(validate(changeSetInfo, changeSet4, changeSet1));
        
        mappings = internalConfigService.getVersionsInChangeSet(changeSetIds, false, true); 
        assertTrue(mappings != null && mappings.size() == 2);
        assertTrue(mappings.containsKey(concept2) && mappings.containsValue(concept2Info));
        // The ignored concept3 still appears in the change set's mappings, with C3V2.
        assertTrue(mappings.containsKey(concept3) && mappings.containsValue(concept3Info));

        // Check for multiple change sets
        changeSetIds.add(changeSet1);
        changeSetIds.add(changeSet2);
        changeSetIds.add(changeSet3);
        mappings = internalConfigService.getVersionsInChangeSet(changeSetIds, false, true); 
        // Merged over cs4, cs1, cs2 and cs3: C1V3 from cs3, C2V2 and C3V2 from cs4.
        assertTrue(mappings != null && mappings.size() == 3);
        assertTrue(mappings.containsKey(concept1) && mappings.containsValue(concept1Info));
        assertTrue(mappings.containsKey(concept2) && mappings.containsValue(concept2Info));
        assertTrue(mappings.containsKey(concept3) && mappings.containsValue(concept3Info));
        
        // Now add versions C1V4 and C3V3 for concept C1 and C3
        concept1Info = new VersionInfoInternal("C1V4", "C1S4");
        concept3Info = new VersionInfoInternal("C3V3", "C3S3");
        addedVersions.clear();
        ((Map) addedVersions).put(concept1, concept1Info);
        ((Map) addedVersions).put(concept3, concept3Info);
        // Null filters again for C1V4 and C3V3.
        String changeSet5 = internalConfigService.internalUpdateConfiguration(rootStream, addedVersions, null, null,  "Adding C1V4 and C3V3");

        // Validate the change sets 
        changeSetIds.clear();
        changeSetIds.add(changeSet5);
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);
        changeSetInfo = internalConfigService.getAllChangeSetDependencies(changeSetIds, false);
        assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size() == 1);
        // Only cs3 is asserted as a direct dependency of cs5; that C3 was last changed in cs4 is
        // not checked here.
        assertTrue(validate(changeSetInfo, changeSet5, changeSet3));

        mappings = internalConfigService.getVersionsInChangeSet(changeSetIds, false, true); 
        assertTrue(mappings != null && mappings.size() == 2);
        assertTrue(mappings.containsKey(concept1) && mappings.containsValue(concept1Info));
        assertTrue(mappings.containsKey(concept3) && mappings.containsValue(concept3Info));
        
        changeSetInfo = internalConfigService.getAllChangeSetDependencies(changeSetIds, true);
        assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size() == 1);
        assertTrue(validate(changeSetInfo, changeSet5, changeSet3));
        assertTrue(validate(changeSetInfo, changeSet5, changeSet2));
        // Transitively cs5 reaches cs3, cs2 and cs1.
        assertTrue(validate(changeSetInfo, changeSet5, changeSet1));
        
        // Check for multiple change sets
        changeSetIds.add(changeSet1);
        changeSetIds.add(changeSet2);
        changeSetIds.add(changeSet3);
        mappings = internalConfigService.getVersionsInChangeSet(changeSetIds, false, true); 
        // cs4 is not in this request, so C2 comes from cs2.
        assertTrue(mappings != null && mappings.size() == 3);
        assertTrue(mappings.containsKey(concept1) && mappings.containsValue(concept1Info));
        // A freshly built VersionInfoInternal is passed to containsValue, so the check relies on
        // value equality of VersionInfoInternal.
        assertTrue(mappings.containsKey(concept2) && mappings.containsValue(new VersionInfoInternal("C2V1", "C2S1")));
        assertTrue(mappings.containsKey(concept3) && mappings.containsValue(concept3Info));
        
        // Switches the tasks back out of JUnit mode at the end.
        this.setTasksinJunitMode(false);
	}

    /**
     * Ensure internal concepts only appear in content versions, not change sets
     */
    public void testDoNotReturnInternalVersions() throws Exception {
        // Local versioning is disabled. No need to run the test.
        if (!internalConfigService.isLocalVersioningEnabled())
            return;

        // Needed so waitForChangeSetDependenciesToBeCalculated can run the dependency task
        // synchronously.
        setTasksinJunitMode(true);

        // Create a component
        String componentName = getUniqueName(getName()+"_component");
        String componentId = configService.createComponent(componentName, componentName, null);

        // Create a root content stream
        String stream1Name = getUniqueName(getName()+"_stream1");
        String stream1Id = configService.createRootStream(componentId, stream1Name, "");

        // Create an empty change set
        String change1Title = getUniqueName(getName()+"_change1");
        String change1Id = configService.createChangeSet(stream1Id, change1Title, change1Title);

        // Add a new configuration element
        Map<String, IVersionInfo> addedVersions = new HashMap<String,IVersionInfo>();
        String bar = "bar";
        IVersionInfo bar1 = new VersionInfo("barv1", "bars1");
        addedVersions.put(bar, bar1);

        // A null title is accepted for the update.
        configService.updateConfiguration(change1Id, null, addedVersions, null, null);
        configService.commitChangeSet(change1Id);

        // The committed change set must be processed before its versions are queried.
        waitForChangeSetDependenciesToBeCalculated(Collections.singletonList(change1Id));

        Map<String, VersionInfoInternal> versionInfo = internalConfigService.getVersionsInChangeSet(
                Collections.singletonList(change1Id), true, true);
        // The ordinary concept bar is the only version of the committed change set.
        assertTrue(versionInfo.size() == 1);

        // Create a new change set with an internal concept only
        String cs1 = configService.createChangeSet(stream1Id, getUniqueName(getName() + "_cs1"), "");

        addedVersions.clear();
        String foo = "foo";
        IVersionInfo foo1 = new VersionInfo("foov1", "foos1");
        addedVersions.put(foo, foo1);
        Set<String> internalConcepts = new HashSet<String>();
        internalConcepts.add(foo);

        // foo is passed as internal, so cs1 holds no ordinary content.
        configService.updateConfiguration(cs1, "", addedVersions, null, new ConceptFilters(null, internalConcepts));

        // cs1 only has internal changes, so the commit should fail
        try {
            // Commit must fail because cs1 has only internal changes.
            configService.commitChangeSet(cs1);
            fail("Should not be able to commit change set with no content");
        } catch (Exception e) {
        }

        versionInfo = internalConfigService.getVersionsInChangeSet(Collections.singletonList(cs1), true, false);
        // The internal foo version is not returned for the uncommitted change set.
        assertTrue(versionInfo.get(foo) == null);

        // Discarded because it can never be committed.
        configService.discardChangeSet(cs1);

        this.setTasksinJunitMode(false);
    }

    /**
     * Test that we properly track dependencies between explicit change sets
     * @throws Exception
     */
    public void testExplicitChangeSetDependencies() throws Exception {
        // Local versioning is disabled. No need to run the test.
        if (!internalConfigService.isLocalVersioningEnabled())
            return;

        // Dependency calculation must run synchronously for this test.
        setTasksinJunitMode(true);

        // Create a component
        String componentName = getUniqueName(getName()+"_component");
        String componentId = configService.createComponent(componentName, componentName, null);

        // Create a root content stream
        String stream1Name = getUniqueName(getName()+"_stream1");
        String stream1Id = configService.createRootStream(componentId, stream1Name, "");

        // Create an empty change set
        String change1Title = getUniqueName(getName()+"_change1");
        String change1Id = configService.createChangeSet(stream1Id, change1Title, change1Title);

        // Add a new configuration element
        Map<String, IVersionInfo> addedVersions = new HashMap<String,IVersionInfo>();
        String foo = "foo";
        IVersionInfo foo1 = new VersionInfo("foov1", "foos1");
        addedVersions.put(foo, foo1);
        String bar = "bar";
        IVersionInfo bar1 = new VersionInfo("barv1", "bars1");
        addedVersions.put(bar, bar1);

        // Now add versions for concepts foo and bar
        configService.updateConfiguration(change1Id, null, addedVersions, null, null);
        // change1 maps foo and bar.
        configService.commitChangeSet(change1Id);

        // We need to wait for the change set tasks to actually calculate dependencies
        waitForChangeSetDependenciesToBeCalculated(Collections.singletonList(change1Id));

        // Validate the change sets
        Map<String, Collection<ChangeSet>> changeSetInfo = internalConfigService.getAllChangeSetDependencies(Collections.singletonList(change1Id), true);
        // The dependency map is keyed by the public change-set ID.
        assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size() == 1 && changeSetInfo.containsKey(change1Id));
        Collection<ChangeSet> dependencies = changeSetInfo.get(change1Id);
        // The first change set has nothing earlier to depend on.
        assertTrue(dependencies.isEmpty());

        // Now create other change sets
        String change2Title = getUniqueName(getName()+"_change2");
        String change2Id = configService.createChangeSet(stream1Id, change2Title, change2Title);

        // Add a new configuration element
        addedVersions.clear();
        IVersionInfo foo2 = new VersionInfo("foov2", "foos2");
        // foo is changed again in change2; baz is new.
        addedVersions.put(foo, foo2);
        String baz = "baz";
        IVersionInfo baz2 = new VersionInfo("bazv1", "bazs1");
        addedVersions.put(baz, baz2);

        // Now add versions for concepts foo and baz
        configService.updateConfiguration(change2Id, null, addedVersions, null, null);
        configService.commitChangeSet(change2Id);

        // We need to wait for the change set tasks to actually calculate dependencies
        waitForChangeSetDependenciesToBeCalculated(Collections.singletonList(change2Id));

        // Validate the change sets
        changeSetInfo = internalConfigService.getAllChangeSetDependencies(Collections.singletonList(change2Id), true);
        assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size() == 1 && changeSetInfo.containsKey(change2Id));
        // Sharing foo makes change2 depend on change1.
        assertTrue(validate(changeSetInfo, change2Id, change1Id)); // Change2 should now be dependent on change1

        // Restores normal task execution.
        this.setTasksinJunitMode(false);
    }
    

    /**
     * Shows that an explicit change set yields no versions through getVersionsInChangeSet while
     * open or completed, that commit both records its dependency on the earlier implicit change
     * set and makes its version visible, and that its own configuration can no longer be queried
     * after commit.
     */
    public void testExplicitChangeSetDependencyAndVersions() throws TeamRepositoryException {
    	if(!internalConfigService.isLocalVersioningEnabled()) {
    		return;
    	}

    	// Set this to be called synchronously so we can make assertions immediately
    	setTasksinJunitMode(true);
    	
        String rootComponentName = this.getUniqueName(this.getName() + "_component");
        String rootComponent = this.configService.createComponent(rootComponentName, rootComponentName, null);

    	// Create a workspace
    	String rootStreamName = this.getUniqueName(this.getName() + "_rootStream");
    	String rootStream = this.configService.createRootStream(rootComponent, rootStreamName, "");
    	
    	// Create a version so we have something in the changeset
    	String concept1 = "C1";
    	VersionInfoInternal concept1Info = new VersionInfoInternal("C1V1", "C1S1");
        Map<String,IVersionInfo> addedVersions = new HashMap<String,IVersionInfo>(1);
        ((Map) addedVersions).put(concept1, concept1Info);
        // A direct internal update on the stream returns the ID of the change set created for it.
        String changeSet1 = this.internalConfigService.internalUpdateConfiguration(rootStream, addedVersions, null, null, "Adding C1V1");
        
        // Wait for the ChangeSetDependency calculator to process the changeset as it was committed
        List<String> changeSetIds = new ArrayList<String>(1);
        changeSetIds.add(changeSet1);
        // That implicit change set must be processed before it can be a dependency target.
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);
        
    	// Create another changeset
    	String changeSet2 = this.configService.createChangeSet(rootStream, "ChangeSet2", "ChangeSet2");
    	ChangeSet internalChangeSet2 = this.internalConfigService.getInternalChangeSet(changeSet2);
    	// A new explicit change set starts in the OPEN state.
    	assertTrue(internalChangeSet2 != null && internalChangeSet2.getState().equals(ChangeSetState.OPEN_LITERAL));
    	Configuration changeSetConfigurationId = this.internalConfigService.getConfiguration(changeSet2);
    	// The change set has a Configuration item whose ID equals the change-set ID.
    	assertTrue(changeSetConfigurationId != null && changeSetConfigurationId.getId().equals(changeSet2));

    	// Since nothing has been added to the changeset, make sure that no versions are returned for it
    	changeSetIds.clear();
    	changeSetIds.add(changeSet2);
    	Map<String, VersionInfoInternal>mappings = this.internalConfigService.getVersionsInChangeSet(changeSetIds, false, true);

        // Nothing added yet, so the result is an empty map rather than null.
        assertTrue(mappings != null && mappings.size() == 0);
    	
    	// update the changeset using the changeset configuration 
        concept1Info = new VersionInfoInternal("C1V2", "C1S2");
        addedVersions.clear();
        ((Map) addedVersions).put(concept1, concept1Info);
        // Updating through the change set's configuration returns that same change-set ID rather
        // than creating a new change set.
        String changeSetId = this.internalConfigService.internalUpdateConfiguration(changeSetConfigurationId.getId(), addedVersions, null, null, "Adding C1V1");
    	assertTrue(changeSetId != null && changeSetId.equals(changeSet2));
    	
    	// Complete the changeset
    	this.configService.completeChangeSet(changeSet2);
    	internalChangeSet2 = this.internalConfigService.getInternalChangeSet(changeSet2);
    	// Completing moves the change set to the COMPLETED state.
    	assertTrue(internalChangeSet2 != null && internalChangeSet2.getState().equals(ChangeSetState.COMPLETED_LITERAL));
    	
    	// Make sure that nothing is in the the changeset until we are committing
    	mappings = this.internalConfigService.getVersionsInChangeSet(changeSetIds, false, true);
    	// A completed but uncommitted change set still yields no versions here.
    	assertTrue(mappings != null && mappings.size() == 0);
    	
    	// Now that we are committing the changeset, all of the versions should appear
    	this.configService.commitChangeSet(changeSet2);
    	
    	// Wait for the ChangeSetDependency calculator to complete
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);
    	
    	// Make sure the state is committed
    	internalChangeSet2 = this.internalConfigService.getInternalChangeSet(changeSet2);
    	// Commit moves the state to COMMITTED.
    	assertTrue(internalChangeSet2 != null && internalChangeSet2.getState().equals(ChangeSetState.COMMITTED_LITERAL));
    	
    	// Make sure that the changeset is dependent on changeset1
    	Map<String, Collection<ChangeSet>> changeSetInfo = this.internalConfigService.getAllChangeSetDependencies(changeSetIds, true);
    	assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size()== 1);
    	// Both change sets changed C1, so changeSet2 depends on changeSet1.
    	assertTrue(this.validate(changeSetInfo, changeSet2, changeSet1));
    	
    	// Make sure the closure of changesets after the committing the task includes both changeset1 and changeset2 and
    	// the version of the single concept associated wit hthis is the value corresponding to latest changeset which is changeset2
    	changeSetIds.add(changeSet1);
    	mappings = this.internalConfigService.getVersionsInChangeSet(changeSetIds, false, true);
    	assertTrue(mappings != null && mappings.size() == 1);
    	// Merged over both change sets, C1 resolves to C1V2 from the later changeSet2.
    	assertTrue(mappings.containsKey(concept1) && mappings.containsValue(concept1Info));

    	// Lets just make extra sure that the closure API returns version that we expect
        List<String> conceptURIs = new ArrayList<String>();
        conceptURIs.add(concept1);
        Map<String, IVersionInfo> info = null;
        try {
            // Querying the committed change set as a configuration is expected to throw.
            info = this.configService.getVersionsInConfiguration(changeSet2, conceptURIs);
            fail("This should not have happened since the changeset confioguration should have been deleted");
        } catch (Exception e) {
        	// Do nothing
        }
        info = this.configService.getVersionsInConfiguration(rootStream, conceptURIs);
        assertTrue(info != null && info.size() == 1);
    	// The stream resolves the committed C1V2, compared by value with a new
    	// VersionInfoInternal.
    	assertTrue(info.containsKey(concept1) && info.containsValue(new VersionInfoInternal("C1V2", "C1S2")));
    	// Restores normal task execution.
    	setTasksinJunitMode(false);
    }
    
    /**
     * Traces previous-version links for one concept. Stream: v1 (no predecessor) -> v2 -> v3. An
     * open change set then writes v4, v5 and v6, each shown with predecessor v3, the stream's
     * version when the change set was opened. The stream moves on to v7 (predecessor v3) and v8
     * (predecessor v7). After commit, the committed v6 has predecessor v8 and points at the root
     * stream as its configuration.
     */
    public void testChangeSetPreviousVersion() throws Exception {
    	if(!internalConfigService.isLocalVersioningEnabled()) {
    		return;
    	}

    	// Set this to be called synchronously so we can make assertions immediately
    	setTasksinJunitMode(true);
    	
        String workspaceId = this.getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_workspace");
        String concept1 = this.getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_concept1");
        String version1 = this.getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_version1");
        String version2 = this.getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_version2");
        String version3 = this.getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_version3");
        String version4 = this.getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_version4");
        String version5 = this.getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_version5");
        String version6 = this.getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_version6");
        String version7 = this.getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_version7");
        String version8 = this.getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_version8");
        
        String rootComponentName = this.getUniqueName(this.getName() + "_component");
        String rootComponent = this.configService.createComponent(rootComponentName, rootComponentName, null);

        String rootStream = configService.createRootStream(rootComponent, workspaceId, workspaceId);
        
        // Add a single concept and version to this configuration
        this.addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, concept1, version1);
        List<String> concepts = new ArrayList<String>(1);
        concepts.add(concept1);
        // getVersions returns VersionInfoInternal, which carries the Version item's ID.
        Map<String, VersionInfoInternal>result = this.internalConfigService.getVersions(rootStream, concepts);
        assertTrue(result != null && result.size() == 1);
        VersionInfoInternal internal = result.get(concept1);
        assertTrue(internal != null && internal.getVersion().equals(version1));
        
        // Make sure the previous version of version1 is null
        UUID version1UUID = internal.getItemId();
        // The item ID is used to fetch the stored Version record.
        Version version = this.internalConfigService.fetchVersion(version1UUID);
        // The first version of the concept has no predecessor.
        assertTrue(version != null && version.getPreviousVersion() == null);
        
        // update the versions in this configuration
        this.addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, concept1, version2);
        result = this.internalConfigService.getVersions(rootStream, concepts);
        assertTrue(result != null && result.size() == 1);
        internal = result.get(concept1);
        assertTrue(internal != null && internal.getVersion().equals(version2));
        
        // Make sure version2's previous version is version1
        UUID version2UUID = internal.getItemId();
        version = this.internalConfigService.fetchVersion(version2UUID);
        // Each direct stream update links to the version it replaced.
        assertTrue(version != null && version.getPreviousVersion().getItemId().equals(version1UUID));
        
        // update the versions in this configuration
        this.addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, concept1, version3);
        result = this.internalConfigService.getVersions(rootStream, concepts);
        assertTrue(result != null && result.size() == 1);
        internal = result.get(concept1);
        assertTrue(internal != null && internal.getVersion().equals(version3));
        
        // Make sure version3's previous version is version2
        UUID version3UUID = internal.getItemId();
        version = this.internalConfigService.fetchVersion(version3UUID);
        assertTrue(version != null && version.getPreviousVersion().getItemId().equals(version2UUID));

        // Make a change set
        String changeSet1 = this.configService.createChangeSet(rootStream,"ChangeSet1","ChangeSet1");

        // Make a new version of the concept
        this.addSingleVersionToConfigurationUsingLocalConfigMgtService(changeSet1, concept1, version4);
        List<String>changeSetIds = new ArrayList<String>(1);
        changeSetIds.add(changeSet1);
        
        // The previous version should be the latest on the stream, which is version3
        Map<String, VersionInfoInternal>mappings = this.internalConfigService.getVersionsInChangeSet(changeSetIds, true, false);
        assertTrue(mappings != null && mappings.size() == 1);
        internal = mappings.get(concept1);
        assertTrue(internal != null && internal.getVersion().equals(version4));
        assertTrue(internal.getPreviousVersion() != null && internal.getPreviousVersion().getItemId().equals(version3UUID));

        // update the versions in the changeset
        this.addSingleVersionToConfigurationUsingLocalConfigMgtService(changeSet1, concept1, version5);
        mappings = this.internalConfigService.getVersionsInChangeSet(changeSetIds, true, false);
        assertTrue(mappings != null && mappings.size() == 1);
        internal = mappings.get(concept1);
        assertTrue(internal != null && internal.getVersion().equals(version5));
        // A second update inside the change set still links to v3, not to v4.
        assertTrue(internal.getPreviousVersion() != null && internal.getPreviousVersion().getItemId().equals(version3UUID));
      
        // Update the version again (our third update)
        this.addSingleVersionToConfigurationUsingLocalConfigMgtService(changeSet1, concept1, version6);
        mappings = this.internalConfigService.getVersionsInChangeSet(changeSetIds, true, false);
        assertTrue(mappings != null && mappings.size() == 1);
        internal = mappings.get(concept1);
        assertTrue(internal != null && internal.getVersion().equals(version6));
        // A third update, v6, likewise keeps v3 as its predecessor.
        assertTrue(internal.getPreviousVersion() != null && internal.getPreviousVersion().getItemId().equals(version3UUID));
        
        // update the versions in this configuration
        this.addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, concept1, version7);
        result = this.internalConfigService.getVersions(rootStream, concepts);
        assertTrue(result != null && result.size() == 1);
        internal = result.get(concept1);
        assertTrue(internal != null && internal.getVersion().equals(version7));
        
        // Make sure the previous version of version7 is version3
        UUID version7UUID = internal.getItemId();
        version = this.internalConfigService.fetchVersion(version7UUID);
        // The stream's own update links to v3, since the change set has not been committed and v4
        // to v6 never reached the stream.
        assertTrue(version != null && version.getPreviousVersion().getItemId().equals(version3UUID));

        // Update the versions again
        this.addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, concept1, version8);
        result = this.internalConfigService.getVersions(rootStream, concepts);
        assertTrue(result != null && result.size() == 1);
        internal = result.get(concept1);
        assertTrue(internal != null && internal.getVersion().equals(version8));
        
        // Make sure the previous version of version8 is version7
        UUID version8UUID = internal.getItemId();
        version = this.internalConfigService.fetchVersion(version8UUID);
        // v8 follows v7 on the stream.
        assertTrue(version != null && version.getPreviousVersion().getItemId().equals(version7UUID));

        this.configService.commitChangeSet(changeSet1);
        
        // Commit queues dependency work that must finish before the checks below.
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);
        
        // Now that we've committed the change set, the previous version should be
        // the version on the stream at the time of commit, which is version8
        mappings = this.internalConfigService.getVersionsInChangeSet(changeSetIds, true, true);
        assertTrue(mappings != null && mappings.size() == 1);
        internal = mappings.get(concept1);
        assertTrue(internal != null && internal.getVersion().equals(version6));
        // After commit the change set's version is v6 and its predecessor is v8, the stream's
        // version at commit time.
        assertTrue(internal.getPreviousVersion() != null && internal.getPreviousVersion().getItemId().equals(version8UUID));
        
        // Make sure that the actual value for the version contains the correct pointer to the configuration on which it was committed
        UUID version6UUID = internal.getItemId();
        version = this.internalConfigService.fetchVersion(version6UUID);
        // The stored Version record agrees and now names a configuration.
        assertTrue(version != null && version.getPreviousVersion().getItemId().equals(version8UUID) && version.getConfiguration() != null);
        Configuration config = this.internalConfigService.getConfigurationByHandle(version.getConfiguration());
        // That configuration is the root stream, the stream the change set was committed to.
        assertTrue(config != null && config.getId().equals(rootStream));
    	// Restores normal task execution.
    	setTasksinJunitMode(false);
    }

    /**
     * Checks a root stream's type, the rejection of a repeated name, add and remove of one
     * mapping, and that an update to an unknown configuration throws ItemNotFoundException.
     */
    public void testBasicStreamFunctionality() throws TeamRepositoryException {
        String rootStreamName = this.getUniqueName("ConfigurationServiceTest_testBasicWorkspaceFunctionality_workspace");
        String concept = this.getUniqueName("ConfigurationServiceTest_testBasicWorkspaceFunctionality_concept1");
        String version = this.getUniqueName("ConfigurationServiceTest_testBasicWorkspaceFunctionality_version1");

        try {
            // The name has not been used to create a stream yet, so it is not a configuration ID
            // and the call must throw.
            this.configService.getConfigurationType(rootStreamName);
            fail("getConfigurationType() on workspace that does not exist should throw exception");
        } catch (TeamRepositoryException e) {
            // expected
        }

        String rootComponentName = this.getUniqueName(this.getName() + "_component");
        String rootComponent = this.configService.createComponent(rootComponentName, rootComponentName, null);

        String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");

        // Should not succeed with identical names
        try  {
            // A second root stream with the same name in the same component is rejected.
            configService.createRootStream(rootComponent, rootStreamName, "");
            fail("Should not be able to create duplicate streams with the same name");
        } catch (TeamRepositoryException e) {
        	// Expected
        }

        assertEquals(ILocalConfigurationManagementService.CONFIG_TYPE_STREAM, configService.getConfigurationType(rootStream));

        assertFalse(configService.isVersionInConfiguration(rootStream, concept, version));
        // The version string is used as the assertion message; the value checked is null.
        assertNull(version, configService.getVersionInConfiguration(rootStream, concept));
        assertFalse(configService.isConceptInConfiguration(rootStream, concept));

        Map<String,IVersionInfo> addedVersions = new HashMap<String,IVersionInfo>(1);
        addedVersions.put(concept, new VersionInfo(version, version));
        // The second argument is a free-text title for the update.
        configService.updateConfiguration(rootStream, "Adding C1V1", addedVersions, null, null);

        assertTrue(configService.isVersionInConfiguration(rootStream, concept, version));
        assertEquals(version, configService.getVersionInConfiguration(rootStream, concept));
        assertTrue(configService.isConceptInConfiguration(rootStream, concept));

		Collection<String> removedVersions = new ArrayList<String>(1);
		removedVersions.add(concept);
        // A null addition map with a removal list deletes the concept.
        configService.updateConfiguration(rootStream, "Removing C1V1", null, removedVersions, null);

        assertFalse(configService.isVersionInConfiguration(rootStream, concept, version));
        assertNull(version, configService.getVersionInConfiguration(rootStream, concept));
        // After removal the stream no longer resolves the concept.
        assertFalse(configService.isConceptInConfiguration(rootStream, concept));
        
        try {
            // A random UUID names no configuration, so the specific ItemNotFoundException is
            // expected.
            this.configService.updateConfiguration(UUID.generate().getUuidValue(), "Removing C1V1", null, removedVersions, null);
            fail("Should have thrown INF exception");
        } catch (ItemNotFoundException e) {
        	// Expected
        }
    }

    /**
     * Checks that baselines reject both additions and removals with
     * ImmutableConfigurationException, keep their captured versions while the parent stream
     * changes, and that a baseline of a forked stream reflects that stream's own updates.
     */
    public void testBasicBaselineFunctionality() throws TeamRepositoryException {
        String rootStreamName = this.getUniqueName("ConfigurationServiceTest_testBasicSnapshotFunctionality_workspace");
        String snapshotId = this.getUniqueName("ConfigurationServiceTest_testBasicSnapshotFunctionality_snapshot");
        String childWorkspaceId = this.getUniqueName("ConfigurationServiceTest_testBasicSnapshotFunctionality_childWorkspace");
        String childSnapsotId = this.getUniqueName("ConfigurationServiceTest_testBasicSnapshotFunctionality_childSnapshot");
        String concept1 = this.getUniqueName("ConfigurationServiceTest_testBasicSnapshotFunctionality_concept1");
        String version1 = this.getUniqueName("ConfigurationServiceTest_testBasicSnapshotFunctionality_version1");
        String concept2 = this.getUniqueName("ConfigurationServiceTest_testBasicSnapshotFunctionality_concept2");
        String version2 = this.getUniqueName("ConfigurationServiceTest_testBasicSnapshotFunctionality_version2");
        String newVersion1 = this.getUniqueName("ConfigurationServiceTest_testBasicSnapshotFunctionality_newVersion1");

        String rootComponentName = this.getUniqueName(this.getName() + "_component");
        String rootComponent = this.configService.createComponent(rootComponentName, rootComponentName, null);

        String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");

        // The constructor argument is only an initial capacity.
        Map<String,IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(3);
        addedVersions.put(concept1, new VersionInfo(version1, version1));
        addedVersions.put(concept2, new VersionInfo(version2, version2));
        configService.updateConfiguration(rootStream, "Adding C1V1 and C2V2", addedVersions, null, null);

        String baseline1 = configService.createBaseline(rootStream, snapshotId, snapshotId);
        assertEquals(ILocalConfigurationManagementService.CONFIG_TYPE_STREAM, configService.getConfigurationType(rootStream));
        // Stream and baseline report their types through the service's type constants.
        assertEquals(ILocalConfigurationManagementService.CONFIG_TYPE_BASELINE, configService.getConfigurationType(baseline1));

        assertTrue(configService.isVersionInConfiguration(baseline1, concept1, version1));
        assertEquals(version1, configService.getVersionInConfiguration(baseline1, concept1));
        // The baseline holds version1 taken from the stream.
        assertTrue(configService.isConceptInConfiguration(baseline1, concept1));

        // Attempt to update snaphot should throw exception
        addedVersions = new HashMap<String, IVersionInfo>(1);
        addedVersions.put(concept1,  new VersionInfo(newVersion1, newVersion1));

        Collection<String> removedVersions = new ArrayList<String>(1);
        removedVersions.add(concept2);

        try {
            // Adding to a baseline must throw ImmutableConfigurationException specifically.
            configService.updateConfiguration(baseline1, "Changing a baseline", addedVersions, null, null);
            fail("attempting to add versions using updateConfiguration() on snapshot should throw exception");
        } catch (ImmutableConfigurationException e) {
            // expected
        }
        try {
            // Removing from a baseline must also throw.
            configService.updateConfiguration(baseline1, "Changing a baseline", null, removedVersions, null);
            fail("attempting to remove versions using updateConfiguration() on snapshot should throw exception");
        } catch (ImmutableConfigurationException e) {
            // expected
        }

        // Make workspace changes and verify not in snaphot
        configService.updateConfiguration(rootStream, "Changing a baseline", addedVersions, removedVersions, null);

        // The stream moved to newVersion1 and dropped concept2, yet the baseline still resolves
        // version1.
        assertTrue(configService.isVersionInConfiguration(baseline1, concept1, version1));
        assertEquals(version1, configService.getVersionInConfiguration(baseline1, concept1));
        assertEquals(newVersion1, configService.getVersionInConfiguration(rootStream, concept1));
        assertTrue(configService.isConceptInConfiguration(baseline1, concept1));

        // A null description is accepted for the forked stream.
        String childStream = configService.createStreamFromBaseline(baseline1, childWorkspaceId, null);

        // The forked stream receives the same override and removal as the root stream.
        configService.updateConfiguration(childStream, "Changing a child stream", addedVersions, removedVersions, null);

        String childBaseline = configService.createBaseline(childStream, childSnapsotId, null);
        
        // A baseline of the forked stream captures that stream's newVersion1.
        assertEquals(newVersion1, configService.getVersionInConfiguration(childBaseline, concept1));

        assertTrue(configService.isVersionInConfiguration(baseline1, concept1, version1));
        assertEquals(version1, configService.getVersionInConfiguration(baseline1, concept1));
        // The original baseline is still unchanged after all these updates.
        assertTrue(configService.isConceptInConfiguration(baseline1, concept1));
    }

    /**
     * Builds root stream -> baseline -> forked stream -> change set and checks each getParent
     * link, with null for the root.
     */
    public void testGetParent() throws TeamRepositoryException {
        String baseWorkspaceId = this.getUniqueName("ConfigurationServiceTest_testGetParent_baseWorkspace");
        String baseSnapshotId = this.getUniqueName("ConfigurationServiceTest_testGetParent_baseSnapshot");
        String leafWorkspaceId = this.getUniqueName("ConfigurationServiceTest_testGetParent_leafWorkspace");
        String leafChangesetId = this.getUniqueName("ConfigurationServiceTest_testGetParent_leafChangeset");

        String rootComponentName = this.getUniqueName(this.getName() + "_component");
        String rootComponent = this.configService.createComponent(rootComponentName, rootComponentName, null);

        String rootStream = configService.createRootStream(rootComponent, baseWorkspaceId, "");

        String baseline1 = configService.createBaseline(rootStream, baseSnapshotId, baseSnapshotId);

        String childStream = configService.createStreamFromBaseline(baseline1, leafWorkspaceId, null);

        String childChangeSet = configService.createChangeSet(childStream, leafChangesetId, leafChangesetId);

        // A root stream has no parent.
        assertEquals(null, configService.getParent(rootStream));
        assertEquals(rootStream, configService.getParent(baseline1));
        assertEquals(baseline1, configService.getParent(childStream));
        // A change set's parent is the stream it was opened on.
        assertEquals(childStream, configService.getParent(childChangeSet));
    }

    /**
     * 1. Create a root stream, baseline1, a childstream and a change set under the child stream
     * 2. Call getAllConfigurations() and make sure that the following are found: <root>,
     * baseline1, childStream, changeSet
     * 3. Discard the changeSet
     * 4. Call getAllConfigurations() and make sure that the following are found: <root>,
     * baseline1, childStream, and that changeSet is not found
     * 5. Archive the childstream
     * 6. Call getAllConfigurations() and make sure that the following are found: <root>,
     * baseline1, childStream
     */
    public void testGetAllConfigurations() throws TeamRepositoryException {
        // Only run with local versioning enabled; the assertions show a discarded change set drops
        // out of getAllConfigurations while an archived stream stays listed.
        if (!internalConfigService.isLocalVersioningEnabled())
            return;

        // Resource Ids
        String baseWorkspaceId = getUniqueName("ConfigurationServiceTest_testGetParent_baseWorkspace");
        String baseSnapshotId = getUniqueName("ConfigurationServiceTest_testGetParent_baseSnapshot");
        String leafWorkspaceId = getUniqueName("ConfigurationServiceTest_testGetParent_leafWorkspace");
        String leafChangesetId = getUniqueName("ConfigurationServiceTest_testGetParent_leafChangesetId");

        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        String rootStream = configService.createRootStream(rootComponent, baseWorkspaceId, "");
        String baseline1 = configService.createBaseline(rootStream, baseSnapshotId, baseSnapshotId);
        String childStream = configService.createStreamFromBaseline(baseline1, leafWorkspaceId, null);
        String childChangeSet = configService.createChangeSet(childStream, leafChangesetId, leafChangesetId);

        ArrayList<String> configs = new ArrayList<String>();
        configs.add(rootStream);
        configs.add(baseline1);
        configs.add(childStream);
        configs.add(childChangeSet);

        Collection<String> configIds = configService.getAllConfigurations();
        assertTrue(    configIds != null &&
                        configIds.containsAll(configs));

        // Discarding removes the change set entirely.
        configService.discardChangeSet(childChangeSet);
        configs.remove(childChangeSet);

        configIds = configService.getAllConfigurations();
        assertTrue(    configIds != null &&
                       configIds.containsAll(configs) &&
                      !configIds.contains(childChangeSet));

        // An archived stream is still listed by getAllConfigurations.
        configService.archiveConfiguration(childStream);
        configIds = configService.getAllConfigurations();
        assertTrue(    configIds != null &&
                       configIds.containsAll(configs));
    }
    
    /**
     * Checks all eight combinations of the three flags of getAllConfigurationsForComponent. The
     * assertions show the first flag selects streams, the second baselines and the third change
     * sets; for example (false, true, true) returns the baseline and the change set, 2 items.
     */
    public void testGetAllConfigurationsOfAComponent() throws TeamRepositoryException {
        if (!internalConfigService.isLocalVersioningEnabled())
            return;

        // Resource Ids
        String baseWorkspaceId = getUniqueName("ConfigurationServiceTest_testGetParent_baseWorkspace");
        String baseSnapshotId = getUniqueName("ConfigurationServiceTest_testGetParent_baseSnapshot");
        String leafWorkspaceId = getUniqueName("ConfigurationServiceTest_testGetParent_leafWorkspace");
        String leafChangesetId = getUniqueName("ConfigurationServiceTest_testGetParent_leafChangesetId");

        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        String rootStream = configService.createRootStream(rootComponent, baseWorkspaceId, "");
        String baseline1 = configService.createBaseline(rootStream, baseSnapshotId, baseSnapshotId);
        String childStream = configService.createStreamFromBaseline(baseline1, leafWorkspaceId, null);
        String childChangeSet = configService.createChangeSet(childStream, leafChangesetId, leafChangesetId);

        ArrayList<String> configs = new ArrayList<String>();
        configs.add(rootStream);
        configs.add(baseline1);
        configs.add(childStream);
        configs.add(childChangeSet);

        Collection<String> configIds= configService.getAllConfigurationsForComponent(rootComponent, true, true, true);
        assertNotNull(configIds);
        assertTrue(configIds.containsAll(configs));
        // Exactly the four configurations of this component; the component name is unique, so
        // nothing else matches.
        assertEquals(4, configIds.size());

        configIds= configService.getAllConfigurationsForComponent(rootComponent, true, true, false);
        // The change-set flag off drops the one change set: 3 items.
        assertEquals(3, configIds.size());
        assertTrue(configIds.contains(baseline1));
        assertFalse(configIds.contains(childChangeSet));
        assertTrue(configIds.contains(rootStream));
        assertTrue(configIds.contains(childStream));

        configIds= configService.getAllConfigurationsForComponent(rootComponent, true, false, true);
        // The baseline flag off drops the baseline: 3 items.
        assertEquals(3, configIds.size());
        assertFalse(configIds.contains(baseline1));
        assertTrue(configIds.contains(childChangeSet));
        assertTrue(configIds.contains(rootStream));
        assertTrue(configIds.contains(childStream));

        configIds= configService.getAllConfigurationsForComponent(rootComponent, true, false, false);
        // Only streams: root and child, 2 items.
        assertEquals(2, configIds.size());
        assertFalse(configIds.contains(baseline1));
        assertFalse(configIds.contains(childChangeSet));
        assertTrue(configIds.contains(rootStream));
        assertTrue(configIds.contains(childStream));

        configIds= configService.getAllConfigurationsForComponent(rootComponent, false, true, true);
        // Stream flag off: the baseline and the change set.
        assertEquals(2, configIds.size());
        assertTrue(configIds.contains(baseline1));
        assertTrue(configIds.contains(childChangeSet));
        assertFalse(configIds.contains(rootStream));
        assertFalse(configIds.contains(childStream));

        configIds= configService.getAllConfigurationsForComponent(rootComponent, false, true, false);
        // Baselines only.
        assertEquals(1, configIds.size());
        assertTrue(configIds.contains(baseline1));
        assertFalse(configIds.contains(childChangeSet));
        assertFalse(configIds.contains(rootStream));
        assertFalse(configIds.contains(childStream));

        configIds= configService.getAllConfigurationsForComponent(rootComponent, false, false, true);
        // Change sets only.
        assertEquals(1, configIds.size());
        assertFalse(configIds.contains(baseline1));
        assertTrue(configIds.contains(childChangeSet));
        assertFalse(configIds.contains(rootStream));
        assertFalse(configIds.contains(childStream));

        configIds= configService.getAllConfigurationsForComponent(rootComponent, false, false, false);
        // All flags off returns an empty collection, not null.
        assertEquals(0, configIds.size());
    }

    /**
     * A version added at the root is resolved four levels down, through root -> baseline -> forked
     * stream -> baseline of that stream.
     */
    public void testVersionFoundInParent() throws TeamRepositoryException {
        // Resource Ids
        String baseWorkspaceId = getUniqueName("ConfigurationServiceTest_testGetParent_baseWorkspace");
        String baseSnapshotId = getUniqueName("ConfigurationServiceTest_testGetParent_baseSnapshot");
        String leafWorkspaceId = getUniqueName("ConfigurationServiceTest_testGetParent_leafWorkspace");
        String leafSnapshotId = getUniqueName("ConfigurationServiceTest_testGetParent_leafSnapshotSet");
        String conceptId = getUniqueName("ConfigurationServiceTest_testVersionFoundInParent_concept");
        String versionId = getUniqueName("ConfigurationServiceTest_testVersionFoundInParent_version");

        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        String rootStream = configService.createRootStream(rootComponent, baseWorkspaceId, "");
        Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(1);
        addedVersions.put(conceptId, new VersionInfo(versionId, versionId));
        // The mapping is added before the baseline is taken, so every descendant inherits it.
        configService.updateConfiguration(rootStream, "Adding C1V1", addedVersions, null, null);
        String baseline1 = configService.createBaseline(rootStream, baseSnapshotId, baseSnapshotId);
        String childStream = configService.createStreamFromBaseline(baseline1, leafWorkspaceId, null);
        String childBaseline = configService.createBaseline(childStream, leafSnapshotId, leafSnapshotId);

        assertEquals(versionId, configService.getVersionInConfiguration(childBaseline, conceptId));
        assertEquals(versionId, configService.getVersionInConfiguration(childStream, conceptId));
        assertTrue(configService.isVersionInConfiguration(childBaseline, conceptId, versionId));
        assertTrue(configService.isVersionInConfiguration(childStream, conceptId, versionId));
        assertTrue(configService.isConceptInConfiguration(childStream, conceptId));
        // Concept presence holds for both the forked stream and its baseline.
        assertTrue(configService.isConceptInConfiguration(childBaseline, conceptId));
    }

    /**
     * Checks that a stream resolves versions from its parent baseline and from a stream added as a
     * dependency, but counts only its own override as explicit.
     */
    public void testisVersionExplicitInConfiguration() throws TeamRepositoryException {
        // Resource Ids
        String    baseWorkspaceId                = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_baseWorkspace");
        String    baseSnapshotId                = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_baseSnapshot");
        String    leafWorkspaceId                = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_leafWorkspace");
        String    leafWorkspaceDependency        = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_leafWorkspaceDependency");
        String    conceptId1                    = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_concept");
        String    versionId1                    = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_version");
        String    versionId3                    = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_version");
        String    conceptId2                    = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_concept");
        String    versionId2                    = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_version");
        String    conceptId3                    = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_concept");
        String    versionId4                    = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_version");

        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        String rootStream = configService.createRootStream(rootComponent, baseWorkspaceId, "");
        Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(1);
        addedVersions.put(conceptId1, new VersionInfo(versionId1, versionId1));
        // Two concepts in the root: C1 -> version1 and C3 -> version4.
        addedVersions.put(conceptId3, new VersionInfo(versionId4, versionId4));
        configService.updateConfiguration(rootStream, "Adding C1V1 and C3V4", addedVersions, null, null);
        String baseline1 = configService.createBaseline(rootStream, baseSnapshotId, baseSnapshotId);
        String childStream = configService.createStreamFromBaseline(baseline1, leafWorkspaceId, null);
        addedVersions.clear();
        addedVersions.put(conceptId1, new VersionInfo(versionId3, versionId3));
        // The forked stream overrides C1 with version3.
        configService.updateConfiguration(childStream, "Adding C1V3", addedVersions, null, null);
        String dependencyStream = configService.createRootStream(rootComponent, leafWorkspaceDependency, leafWorkspaceDependency);
        addedVersions.clear();
        addedVersions.put(conceptId2, new VersionInfo(versionId2, versionId2));
        // A separate root stream in the same component holds C2 -> version2.
        configService.updateConfiguration(dependencyStream, "Adding C2V2", addedVersions, null, null);
        // A stream, not only a baseline, can be a dependency of another stream.
        configService.addDependency(childStream, dependencyStream);

        assertTrue(configService.isVersionInConfiguration(baseline1, conceptId1, versionId1));
        assertFalse(configService.isVersionInConfiguration(baseline1, conceptId2, versionId2));
        // The baseline was taken before the override, so version3 is not in it.
        assertFalse(configService.isVersionInConfiguration(baseline1, conceptId1, versionId3));
        assertFalse(configService.isVersionInConfiguration(rootStream, conceptId1, versionId3));
        assertTrue(configService.isVersionInConfiguration(rootStream, conceptId1, versionId1));
        assertTrue(configService.isVersionInConfiguration(childStream, conceptId1, versionId3));
        // C2 is reached through the dependency.
        assertTrue(configService.isVersionInConfiguration(childStream, conceptId2, versionId2));
        // C3 comes from the parent baseline.
        assertTrue(configService.isVersionInConfiguration(childStream, conceptId3, versionId4));

        assertFalse(configService.isVersionExplicitInConfiguration(childStream, conceptId2, versionId2));
        assertFalse(configService.isVersionExplicitInConfiguration(childStream, conceptId3, versionId4));
        // Only the override, C1 -> version3, is explicit in the forked stream.
        assertTrue(configService.isVersionExplicitInConfiguration(childStream, conceptId1, versionId3));

    }

    /**
     * Checks getExplicitConceptsInConfiguration on a root stream, a baseline, a forked stream with
     * a dependency, the dependency itself, and an unknown ID.
     */
    public void testGetExplicitConceptsInConfiguration() throws TeamRepositoryException {
        // Resource Ids
        String    baseWorkspaceId                = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_baseWorkspace");
        String    baseSnapshotId = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_baseSnapshot");
        String    leafWorkspaceId = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_leafWorkspace");
        String    leafWorkspaceDependency        = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_leafWorkspaceDependency");
        String    conceptId1                    = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_concept");
        String    versionId1                    = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_version");
        String    versionId3                    = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_version");
        String    conceptId2                    = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_concept");
        String    versionId2                    = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_version");
        String    conceptId3                    = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_concept");
        String    versionId4                    = getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_version");


        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        String rootStream = configService.createRootStream(rootComponent, baseWorkspaceId, "");
        Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(1);
        addedVersions.put(conceptId1, new VersionInfo(versionId1, versionId1));
        addedVersions.put(conceptId3, new VersionInfo(versionId4, versionId4));
        configService.updateConfiguration(rootStream, "Adding C1V1 and C3V4", addedVersions, null, null);
        String baseline1 = configService.createBaseline(rootStream, baseSnapshotId, baseSnapshotId);
        String childStream = configService.createStreamFromBaseline(baseline1, leafWorkspaceId, null);
        addedVersions.clear();
        addedVersions.put(conceptId1, new VersionInfo(versionId3, versionId3));
        configService.updateConfiguration(childStream, "Adding C1V3", addedVersions, null, null);
        String dependencyStream = configService.createRootStream(rootComponent, leafWorkspaceDependency, leafWorkspaceDependency);
        addedVersions.clear();
        addedVersions.put(conceptId2, new VersionInfo(versionId2, versionId2));
        configService.updateConfiguration(dependencyStream, "Adding C2V2", addedVersions, null, null);
        configService.addDependency(childStream, dependencyStream);

        Collection<String> concepts = configService.getExplicitConceptsInConfiguration(rootStream);
        // Both concepts added directly to the root stream are explicit there.
        assertTrue(concepts != null &&
                    concepts.size() == 2 &&
                    concepts.contains(conceptId1) &&
                    concepts.contains(conceptId3));

        try {
            // Asking a baseline for explicit concepts must throw.
            concepts = configService.getExplicitConceptsInConfiguration(baseline1);
            fail("Should have thrown exception when getting explicit concepts for a snapshot");
        }
        catch (TeamRepositoryException e) {
            // Expected
        }

        concepts = configService.getExplicitConceptsInConfiguration(childStream);
        // The forked stream counts only its override of C1; inherited C3 and dependency C2 are
        // left out.
        assertTrue(concepts != null &&
                    concepts.size() == 1 &&
                    concepts.contains(conceptId1));

        concepts = configService.getExplicitConceptsInConfiguration(dependencyStream);
        // The dependency stream counts its own C2.
        assertTrue(concepts != null &&
                    concepts.size() == 1 &&
                    concepts.contains(conceptId2));

        try {
        // A random UUID names no configuration, so ItemNotFoundException is expected.
        configService.getExplicitConceptsInConfiguration(UUID.generate().getUuidValue());
        fail("Should have thrown an INF Exception");
        } catch (ItemNotFoundException e) {
            // expected
        }
    }

    /**
     * Two successive updates of one concept in a stream leave only the second version resolved.
     */
    public void testMultipleVersionsInWorkspace() throws TeamRepositoryException {
        // Resource Ids
        String    workspaceId                    = getUniqueName("ConfigurationServiceTest_testMultipleVersionsInWorkspace_workspace");
        String    conceptId                    = getUniqueName("ConfigurationServiceTest_testMultipleVersionsInWorkspace_concept");
        String    version1                    = getUniqueName("ConfigurationServiceTest_testMultipleVersionsInWorkspace_version1");
        String    version2                    = getUniqueName("ConfigurationServiceTest_testMultipleVersionsInWorkspace_version2");

        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        String rootStream = configService.createRootStream(rootComponent, workspaceId, "");
        Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(1);
        addedVersions.put(conceptId, new VersionInfo(version1, version1));
        configService.updateConfiguration(rootStream, "Adding C1V1", addedVersions, null, null);
        addedVersions.clear();
        addedVersions.put(conceptId, new VersionInfo(version2, version2));
        configService.updateConfiguration(rootStream, "Adding C1V2", addedVersions, null, null);

        // The later update wins.
        assertTrue(configService.isVersionInConfiguration(rootStream, conceptId, version2));
        assertEquals(version2, configService.getVersionInConfiguration(rootStream, conceptId));
        assertTrue(configService.isConceptInConfiguration(rootStream, conceptId));
    }

    /**
     * Three versions of one concept with a baseline after each of the first two; each baseline
     * keeps the version current when it was taken, and the stream keeps only the newest.
     */
    public void testMultipleSnapshotsInWorkspace() throws TeamRepositoryException {
        // Resource Ids
        String    workspaceId                    = getUniqueName("ConfigurationServiceTest_testMultipleSnapshotsInWorkspace_workspace");
        String    snapshot1Id                    = getUniqueName("ConfigurationServiceTest_testMultipleSnapshotsInWorkspace_snapshot1");
        String    snapshot2Id                    = getUniqueName("ConfigurationServiceTest_testMultipleSnapshotsInWorkspace_snapshot2");
        String    conceptId                    = getUniqueName("ConfigurationServiceTest_testMultipleSnapshotsInWorkspace_concpet");
        String    version1                    = getUniqueName("ConfigurationServiceTest_testMultipleSnapshotsInWorkspace_version1");
        String    version2                    = getUniqueName("ConfigurationServiceTest_testMultipleSnapshotsInWorkspace_version2");
        String    version3                    = getUniqueName("ConfigurationServiceTest_testMultipleSnapshotsInWorkspace_version3");

        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        String rootStream = configService.createRootStream(rootComponent, workspaceId, "");
        Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(1);
        addedVersions.put(conceptId, new VersionInfo(version1, version1));
        configService.updateConfiguration(rootStream, "Adding C1V1", addedVersions, null, null);
        String baseline1 = configService.createBaseline(rootStream, snapshot1Id, snapshot1Id);
        addedVersions.clear();
        addedVersions.put(conceptId, new VersionInfo(version2, version2));
        configService.updateConfiguration(rootStream, "Adding C1V2", addedVersions, null, null);
        String baseline2 = configService.createBaseline(rootStream, snapshot2Id, snapshot2Id);
        addedVersions.clear();
        addedVersions.put(conceptId, new VersionInfo(version3, version3));
        configService.updateConfiguration(rootStream, "Adding C1V3", addedVersions, null, null);

        // The stream has moved on to version3.
        assertFalse(configService.isVersionInConfiguration(rootStream, conceptId, version1));
        assertTrue(configService.isVersionInConfiguration(baseline1, conceptId, version1));
        // baseline2 was taken after version2 replaced version1.
        assertFalse(configService.isVersionInConfiguration(baseline2, conceptId, version1));
        assertEquals(version1, configService.getVersionInConfiguration(baseline1, conceptId));

        assertFalse(configService.isVersionInConfiguration(rootStream, conceptId, version2));
        assertFalse(configService.isVersionInConfiguration(baseline1, conceptId, version2));
        // baseline2 holds version2, the stream's version when it was taken.
        assertTrue(configService.isVersionInConfiguration(baseline2, conceptId, version2));
        assertEquals(version2, configService.getVersionInConfiguration(baseline2, conceptId));

        assertTrue(configService.isVersionInConfiguration(rootStream, conceptId, version3));
        assertFalse(configService.isVersionInConfiguration(baseline1, conceptId, version3));
        // version3 came after both baselines.
        assertFalse(configService.isVersionInConfiguration(baseline2, conceptId, version3));
        assertEquals(version3, configService.getVersionInConfiguration(rootStream, conceptId));

        assertTrue(configService.isConceptInConfiguration(rootStream, conceptId));
        assertTrue(configService.isConceptInConfiguration(baseline1, conceptId));
        // The concept is present in all three configurations, each with a different version.
        assertTrue(configService.isConceptInConfiguration(baseline2, conceptId));
    }
  
  /**
   * A stream removes a concept it added; all three lookups then report it absent.
   */
  public void testDeleteInWorkspace() throws TeamRepositoryException {
    String workspaceId = getUniqueName("ConfigurationServiceTest_testDeleteInWorkspace_workspace");
    String conceptId = getUniqueName("ConfigurationServiceTest_testDeleteInWorkspace_concept");
    String version = getUniqueName("ConfigurationServiceTest_testDeleteInWorkspace_version");
    String rootComponentName = getUniqueName(getName() + "_component");
    String rootComponent = configService.createComponent(rootComponentName, rootComponentName,
        null);
    String rootStream = configService.createRootStream(rootComponent, workspaceId, "");
    Map<String, IVersionInfo> addedVersions = new HashMap<>(1);
    addedVersions.put(conceptId, new VersionInfo(version, version));
    configService.updateConfiguration(rootStream, "Adding C1V1", addedVersions, null, null);

    List<String> deletes = new ArrayList<>(1);
    deletes.add(conceptId);
    // A null addition map with a removal list deletes the concept.
    configService.updateConfiguration(rootStream, "Removing C1", null, deletes, null);
    
    assertFalse(configService.isVersionInConfiguration(rootStream, conceptId, version));
    assertNull(configService.getVersionInConfiguration(rootStream, conceptId));
    // Concept presence also clears.
    assertFalse(configService.isConceptInConfiguration(rootStream, conceptId));
  }

  /**
   * A forked stream deletes an inherited concept; both the stream and a baseline of it then report
   * the concept absent.
   */
  public void testDeleteInLeaf() throws TeamRepositoryException {
    String baseWorkspaceId = getUniqueName("ConfigurationServiceTest_testDeleteInLeaf_baseWorkspace");
    String baseSnapshotId = getUniqueName("ConfigurationServiceTest_testDeleteInLeaf_baseSnapshot");
    String leafWorkspaceId = getUniqueName("ConfigurationServiceTest_testDeleteInLeaf_leafWorkspace");
    String leafSnapshotId = getUniqueName("ConfigurationServiceTest_testDeleteInLeaf_leafSnapshot");
    String conceptId = getUniqueName("ConfigurationServiceTest_testDeleteInLeaf_concept");
    String versionId = getUniqueName("ConfigurationServiceTest_testDeleteInLeaf_version");
    
    String rootComponentName = getUniqueName(getName() + "_component");
    String rootComponent = configService.createComponent(rootComponentName, rootComponentName,
        null);
    String rootStream = configService.createRootStream(rootComponent, baseWorkspaceId, "");
    Map<String, IVersionInfo> addedVersions = new HashMap<>(1);
    addedVersions.put(conceptId, new VersionInfo(versionId, versionId));
    // The root mapping is added before the baseline, so the forked stream inherits it.
    configService.updateConfiguration(rootStream, "Adding C1V1", addedVersions, null, null);
    
    String baseline1 = configService.createBaseline(rootStream, baseSnapshotId, baseSnapshotId);
    String childStream = configService.createStreamFromBaseline(baseline1, leafWorkspaceId, null);

    List<String> deletes = new ArrayList<>(1);
    deletes.add(conceptId);
    // The removal is applied to the forked stream, not the root.
    configService.updateConfiguration(childStream, "Removing C1", null, deletes, null);
    
    // Taken after the removal, so it captures the deleted state.
    String baseline2 = configService.createBaseline(childStream, leafSnapshotId, leafSnapshotId);
    
    assertFalse(configService.isVersionInConfiguration(childStream, conceptId, versionId));
    assertFalse(configService.isVersionInConfiguration(baseline2, conceptId, versionId));
    assertFalse(configService.isConceptInConfiguration(childStream, conceptId));
    assertFalse(configService.isConceptInConfiguration(baseline2, conceptId));
    assertNull(configService.getVersionInConfiguration(childStream, conceptId));
    // Neither configuration resolves a version for the deleted concept.
    assertNull(configService.getVersionInConfiguration(baseline2, conceptId));
  }

  /**
   * Deleting a concept in the root stream after a baseline leaves the baseline and the forked
   * stream untouched; deleting it in the forked stream then hides it there, including from the
   * query filter executor.
   */
  public void testDeleteAfterSnapshot() throws TeamRepositoryException {
    String workspaceId = getUniqueName("ConfigurationServiceTest_testDeleteAfterSnapshot_workspace");
    String snapshotId = getUniqueName("ConfigurationServiceTest_testDeleteAfterSnapshot_snapshot");
    String leafWorkspaceId = getUniqueName("ConfigurationServiceTest_testDeleteAfterSnapshot_leafworkspace");
    String conceptId = getUniqueName("ConfigurationServiceTest_testDeleteAfterSnapshot_concept");
    String versionId = getUniqueName("ConfigurationServiceTest_testDeleteAfterSnapshot_version");
    
    String rootComponentName = getUniqueName(getName() + "_component");
    String rootComponent = configService.createComponent(rootComponentName, rootComponentName,
        null);
    String rootStream = configService.createRootStream(rootComponent, workspaceId, "");
    Map<String, IVersionInfo> addedVersions = new HashMap<>(1);
    addedVersions.put(conceptId, new VersionInfo(versionId, versionId));
    configService.updateConfiguration(rootStream, "Adding C1V1", addedVersions, null, null);
    
    String baseline1 = configService.createBaseline(rootStream, snapshotId, snapshotId);
    String childStream = configService.createStreamFromBaseline(baseline1, leafWorkspaceId, null);

    // Remove the concept from the root stream
    List<String> deletes = new ArrayList<>(1);
    deletes.add(conceptId);
    // The root removal happens after the baseline and the fork were created.
    configService.updateConfiguration(rootStream, "Removing C1", null, deletes, null);

    assertTrue(configService.isVersionInConfiguration(baseline1, conceptId, versionId));
    // The baseline still holds the concept.
    assertTrue(configService.isConceptInConfiguration(baseline1, conceptId));
    // The forked stream still inherits it, because its base is the baseline, not the live root.
    assertTrue(configService.isConceptInConfiguration(childStream, conceptId));
    assertEquals(versionId, configService.getVersionInConfiguration(baseline1, conceptId));
    
    // The same removal, now applied to the forked stream.
    configService.updateConfiguration(childStream, "Removing C1", null, deletes, null);
    assertFalse(configService.isConceptInConfiguration(childStream, conceptId));
    assertEquals(null, configService.getVersionInConfiguration(childStream, conceptId));
    List<String> concepts = new ArrayList<>(1);
    concepts.add(conceptId);
    Map<String, IVersionInfo> versions = configService.getVersionsInConfiguration(childStream, concepts);
    assertEquals(1, versions.size());
    // The batch lookup keeps the key with a null value.
    assertEquals(null, versions.get(conceptId));
    
    assertFalse(configService.isVersionInConfiguration(childStream, conceptId, versionId));
    List<String> configIds = new ArrayList<>(1);
    configIds.add(childStream);
    IQueryFilterExecutor executor = internalConfigService.getQueryFilterExecutor(configIds);
    // The version was stored with itself as storage URI, so this checks its storage is out of the
    // forked stream's scope.
    assertFalse(executor.checkQueryScopeFor(versionId));
  }
  
  /**
   * Same scenario as testDeleteAfterSnapshot, but the final scope check uses the bulk form of
   * checkQueryScopeFor with one wrapped version.
   */
  public void testDeleteAfterSnapshot_Batch_Item347271() throws TeamRepositoryException {
    String workspaceId = getUniqueName("ConfigurationServiceTest_testDeleteAfterSnapshot_workspace");
    String snapshotId = getUniqueName("ConfigurationServiceTest_testDeleteAfterSnapshot_snapshot");
    String leafWorkspaceId = getUniqueName("ConfigurationServiceTest_testDeleteAfterSnapshot_leafworkspace");
    String conceptId = getUniqueName("ConfigurationServiceTest_testDeleteAfterSnapshot_concept");
    String versionId = getUniqueName("ConfigurationServiceTest_testDeleteAfterSnapshot_version");
    
    String rootComponentName = getUniqueName(getName() + "_component");
    String rootComponent = configService.createComponent(rootComponentName, rootComponentName,
        null);
    String rootStream = configService.createRootStream(rootComponent, workspaceId, "");
    Map<String, IVersionInfo> addedVersions = new HashMap<>(1);
    addedVersions.put(conceptId, new VersionInfo(versionId, versionId));
    configService.updateConfiguration(rootStream, "Adding C1V1", addedVersions, null, null);
    
    String baseline1 = configService.createBaseline(rootStream, snapshotId, snapshotId);
    String childStream = configService.createStreamFromBaseline(baseline1, leafWorkspaceId, null);

    // Remove the concept from the root stream
    List<String> deletes = new ArrayList<>(1);
    deletes.add(conceptId);
    configService.updateConfiguration(rootStream, "Removing C1", null, deletes, null);

    assertTrue(configService.isVersionInConfiguration(baseline1, conceptId, versionId));
    assertTrue(configService.isConceptInConfiguration(baseline1, conceptId));
    assertTrue(configService.isConceptInConfiguration(childStream, conceptId));
    assertEquals(versionId, configService.getVersionInConfiguration(baseline1, conceptId));
    
    configService.updateConfiguration(childStream, "Removing C1", null, deletes, null);
    assertFalse(configService.isConceptInConfiguration(childStream, conceptId));
    assertEquals(null, configService.getVersionInConfiguration(childStream, conceptId));
    List<String> concepts = new ArrayList<>(1);
    concepts.add(conceptId);
    // One entry per requested concept, null for the deleted one.
    Map<String, IVersionInfo> versions = configService.getVersionsInConfiguration(childStream, concepts);
    assertEquals(1, versions.size());
    assertEquals(null, versions.get(conceptId));
    
    assertFalse(configService.isVersionInConfiguration(childStream, conceptId, versionId));
    List<String> configIds = new ArrayList<>(1);
    configIds.add(childStream);
    IQueryFilterExecutor executor = internalConfigService.getQueryFilterExecutor(configIds);
    ArrayList<IQueryFilterExecutorBulkElement> versionsToCheck = new ArrayList<IQueryFilterExecutorBulkElement>();
    // The wrapper returns versionId as its storage URI, matching how the version was stored.
    StringURIWrapper version1Elem = new StringURIWrapper(versionId);
    versionsToCheck.add(version1Elem);
    // The bulk call returns only the in-scope elements of the list passed in.
    List<IQueryFilterExecutorBulkElement> result = executor.checkQueryScopeFor(versionsToCheck);
    assertFalse(result.contains(version1Elem));
    // Nothing is in scope, so the result is empty rather than null.
    assertEquals(0, result.size());
 
  }

  /**
   * Overriding an inherited concept in a forked stream hides the inherited version.
   */
  public void testOverwrittenVersionNotFound() throws TeamRepositoryException {
    String baseWorkspaceId = getUniqueName("ConfigurationServiceTest_testOverwrittenVersionNotFound_baseWorkspace");
    String baseSnapshotId = getUniqueName("ConfigurationServiceTest_testOverwrittenVersionNotFound_baseSnapshot");
    String leafWorkspaceId = getUniqueName("ConfigurationServiceTest_testOverwrittenVersionNotFound_leafWorkspace");
    String conceptId = getUniqueName("ConfigurationServiceTest_testOverwrittenVersionNotFound_concept");
    String version1Id = getUniqueName("ConfigurationServiceTest_testOverwrittenVersionNotFound_version1");
    String version2Id = getUniqueName("ConfigurationServiceTest_testOverwrittenVersionNotFound_version2");
    
    String rootComponentName = getUniqueName(getName() + "_component");
    String rootComponent = configService.createComponent(rootComponentName, rootComponentName,
        null);
    String rootStream = configService.createRootStream(rootComponent, baseWorkspaceId, "");
    Map<String, IVersionInfo> addedVersions = new HashMap<>(1);
    addedVersions.put(conceptId, new VersionInfo(version1Id, version1Id));
    configService.updateConfiguration(rootStream, "Adding C1V1", addedVersions, null, null);
    
    String baseline1 = configService.createBaseline(rootStream, baseSnapshotId, baseSnapshotId);
    String childStream = configService.createStreamFromBaseline(baseline1, leafWorkspaceId, null);
    // Override the concept version in the child stream
    addedVersions.put(conceptId, new VersionInfo(version2Id, version2Id));
    // The map still holds the same key, so put replaced its value with version2.
    configService.updateConfiguration(childStream, "Adding C1V2", addedVersions, null, null);

    // The inherited version1 is no longer found in the forked stream.
    assertFalse(configService.isVersionInConfiguration(childStream, conceptId, version1Id));
  }

  /**
   * A version added to a stream after its baseline was taken is not in the baseline.
   */
  public void testNewerVersionNotInSnapshotNotFound() throws TeamRepositoryException {
    String workspaceId = getUniqueName("ConfigurationServiceTest_testNewerVersionNotInSnapshotNotFound_workspace");
    String snapshotId = getUniqueName("ConfigurationServiceTest_testNewerVersionNotInSnapshotNotFound_snapshot");
    String conceptId = getUniqueName("ConfigurationServiceTest_testNewerVersionNotInSnapshotNotFound_concept");
    String versionId = getUniqueName("ConfigurationServiceTest_testNewerVersionNotInSnapshotNotFound_version");
    
    String rootComponentName = getUniqueName(getName() + "_component");
    String rootComponent = configService.createComponent(rootComponentName, rootComponentName,
        null);
    String rootStream = configService.createRootStream(rootComponent, workspaceId, "");
    // The baseline is taken from the still-empty stream.
    String baseline1 = configService.createBaseline(rootStream, snapshotId, snapshotId);
    Map<String, IVersionInfo> addedVersions = new HashMap<>(1);
    addedVersions.put(conceptId, new VersionInfo(versionId, versionId));
    configService.updateConfiguration(rootStream, "Adding C1V1", addedVersions, null, null);

    assertFalse(configService.isVersionInConfiguration(baseline1, conceptId, versionId));
    // The baseline resolves no version of the concept.
    assertNull(configService.getVersionInConfiguration(baseline1, conceptId));
  }

  /**
   * A stream forked from an older baseline does not see versions added to the root after that
   * baseline.
   */
  public void testNewerVersionNotInParentSnapshotNotFound() throws TeamRepositoryException {
    String baseWorkspaceId = getUniqueName("ConfigurationServiceTest_testNewerVersionNotInParentSnapshotNotFound_baseWorkspace");
    String baseSnapshotId = getUniqueName("ConfigurationServiceTest_testNewerVersionNotInParentSnapshotNotFound_baseSnapshot");
    String leafWorkspaceId = getUniqueName("ConfigurationServiceTest_testNewerVersionNotInParentSnapshotNotFound_leafWorkspace");
    String conceptId = getUniqueName("ConfigurationServiceTest_testNewerVersionNotInParentSnapshotNotFound_concept");
    String versionId = getUniqueName("ConfigurationServiceTest_testNewerVersionNotInParentSnapshotNotFound_version");
    
    String rootComponentName = getUniqueName(getName() + "_component");
    String rootComponent = configService.createComponent(rootComponentName, rootComponentName,
        null);
    String rootStream = configService.createRootStream(rootComponent, baseWorkspaceId, "");
    // The baseline is taken before the root gets its version.
    String baseline1 = configService.createBaseline(rootStream, baseSnapshotId, baseSnapshotId);
    Map<String, IVersionInfo> addedVersions = new HashMap<>(1);
    addedVersions.put(conceptId, new VersionInfo(versionId, versionId));
    configService.updateConfiguration(rootStream, "Adding C1V1", addedVersions, null, null);
    
    // The fork happens after the root update, but from the earlier baseline.
    String stream2 = configService.createStreamFromBaseline(baseline1, leafWorkspaceId,
        leafWorkspaceId);

    assertFalse(configService.isVersionInConfiguration(stream2, conceptId, versionId));
    assertFalse(configService.isConceptInConfiguration(stream2, conceptId));
    // The forked stream has neither the version nor the concept.
    assertNull(configService.getVersionInConfiguration(stream2, conceptId));
  }

  /**
   * Three illegal hierarchies are rejected: a baseline with a null parent, a stream forked from a
   * stream, and a baseline of a baseline.
   */
  public void testIllegalConfigurationHierarchies() throws TeamRepositoryException {
    String workspaceId = getUniqueName("ConfigurationServiceTest_testIllegalConfigurationHierarchies_workspace");
    String snapshotId = getUniqueName("ConfigurationServiceTest_testIllegalConfigurationHierarchies_snapshot");
    String rootComponentName = getUniqueName(getName() + "_component");
    String rootComponent = configService.createComponent(rootComponentName, rootComponentName,
        null);
    try {
      // A baseline needs a parent stream.
      configService.createBaseline(null, "Test", null);
      fail("Should have thrown exception when creating snapshot with null parent");
    } catch (TeamRepositoryException e) {
      // expected
    }
    String rootStream = configService.createRootStream(rootComponent, workspaceId, "");

    try {
      // Streams can only be forked from baselines.
      configService.createStreamFromBaseline(rootStream, "Test", null);
      fail("Should have thrown exception when creating workspace with workspace parent");
    } catch (TeamRepositoryException e) {
      // expected
    }
    String baseline1 = configService.createBaseline(rootStream, snapshotId, snapshotId);
    try {
      // A baseline cannot be taken of another baseline.
      configService.createBaseline(baseline1, "Test", snapshotId);
      fail("Should have thrown exception when creating snapshot with snapshot parent");
    } catch (TeamRepositoryException e) {
      // expected
    }
  }
  
  /**
   * Only run with local versioning enabled; a change set accepts updates while open and rejects
   * them once completed.
   */
  public void testCannotAddVersionToUnopenedChangeSet() throws TeamRepositoryException {
	  if(!internalConfigService.isLocalVersioningEnabled())
		  return;
	    String workspaceId = getUniqueName("ConfigurationServiceTest_testCannotAddVersionToUnopenedChangeSet_workspace");
	    String changeSetId = getUniqueName("ConfigurationServiceTest_testCannotAddVersionToUnopenedChangeSet_changeSet");
	    String conceptId = getUniqueName("ConfigurationServiceTest_testCannotAddVersionToUnopenedChangeSet_concept");
	    String version1Id = getUniqueName("ConfigurationServiceTest_testCannotAddVersionToUnopenedChangeSet_version1");
	    String version2Id = getUniqueName("ConfigurationServiceTest_testCannotAddVersionToUnopenedChangeSet_version2");
	    
	    String rootComponentName = getUniqueName(getName() + "_component");
	    String rootComponent = configService.createComponent(rootComponentName, rootComponentName,
	        null);
	    String rootStream = configService.createRootStream(rootComponent, workspaceId, "");
	    // A new change set starts open.
	    String changeSet = configService.createChangeSet(rootStream, changeSetId, changeSetId);
	    
	    Map<String, IVersionInfo> addedVersions = new HashMap<>(1);
	    addedVersions.put(conceptId, new VersionInfo(version1Id, version1Id));
	    
	    // Adding a version while the change set is open should succeed
	    configService.updateConfiguration(changeSet, "Adding C1V1", addedVersions, null, null);
	    
	    // Completing closes the change set to further updates.
	    configService.completeChangeSet(changeSet);
	    
	    try {
	      // Adding a version after the change set is completed should fail
	    	addedVersions.clear();
		    addedVersions.put(conceptId, new VersionInfo(version2Id, version2Id));
	    	// The update on the completed change set must throw a TeamRepositoryException.
	    	configService.updateConfiguration(changeSet, "Adding C1V2", addedVersions, null, null);
	    	fail("Should have thrown exception when adding verison to completed change set");
	    } catch (TeamRepositoryException e) {
	      // expected
	    }
  }
  
  /**
   * While a change set is open, and after it is completed, it resolves its own versions over the
   * stream's, inherits concepts it did not touch, and leaves the stream and a baseline unchanged.
   */
  public void testQueryWithVersionsInUncommittedChangeSet() throws TeamRepositoryException {
    String workspaceId = getUniqueName("ConfigurationServiceTest_testQueryWithVersionsInUncommittedChangeSet_workspace");
    String snapshotId = getUniqueName("ConfigurationServiceTest_testQueryWithVersionsInUncommittedChangeSet_snapshot");
    String changeSetId = getUniqueName("ConfigurationServiceTest_testQueryWithVersionsInUncommittedChangeSet_changeSet");
    String conceptAId = getUniqueName("ConfigurationServiceTest_testQueryWithVersionsInUncommittedChangeSet_conceptA");
    String versionA1Id = getUniqueName("ConfigurationServiceTest_testQueryWithVersionsInUncommittedChangeSet_versionA1");
    String versionA2Id = getUniqueName("ConfigurationServiceTest_testQueryWithVersionsInUncommittedChangeSet_versionA2");
    String conceptBId = getUniqueName("ConfigurationServiceTest_testQueryWithVersionsInUncommittedChangeSet_conceptB");
    String versionBId = getUniqueName("ConfigurationServiceTest_testQueryWithVersionsInUncommittedChangeSet_versionB");
    String conceptCId = getUniqueName("ConfigurationServiceTest_testQueryWithVersionsInUncommittedChangeSet_conceptC");
    String versionCId = getUniqueName("ConfigurationServiceTest_testQueryWithVersionsInUncommittedChangeSet_versionC");
    
    String rootComponentName = getUniqueName(getName() + "_component");
    String rootComponent = configService.createComponent(rootComponentName, rootComponentName,
        null);
    String rootStream = configService.createRootStream(rootComponent, workspaceId, "");
    
    Map<String, IVersionInfo> addedVersions = new HashMap<>(1);
    addedVersions.put(conceptAId, new VersionInfo(versionA1Id, versionA1Id));
    addedVersions.put(conceptBId, new VersionInfo(versionBId, versionBId)); 
    // The stream gets A -> A1 and B -> B.
    configService.updateConfiguration(rootStream, "Adding new versions", addedVersions, null, null);
    
    String changeSet = configService.createChangeSet(rootStream, changeSetId, changeSetId);
    addedVersions.clear();
    addedVersions.put(conceptAId, new VersionInfo(versionA2Id, versionA2Id));
    addedVersions.put(conceptCId, new VersionInfo(versionCId, versionCId));
    // The change set overrides A with A2 and adds C, which the stream never gets.
    configService.updateConfiguration(changeSet, "Adding updated versions", addedVersions, null, null);
    
    // The baseline is taken while the change set is open.
    String baseline1 = configService.createBaseline(rootStream, snapshotId, snapshotId);
    
    assertEquals(versionA1Id, configService.getVersionInConfiguration(rootStream, conceptAId));
    // The open change set's A2 is not in the baseline.
    assertEquals(versionA1Id, configService.getVersionInConfiguration(baseline1, conceptAId));
    // The change set resolves its own A2.
    assertEquals(versionA2Id, configService.getVersionInConfiguration(changeSet, conceptAId));
    // B is inherited from the stream.
    assertTrue(configService.isConceptInConfiguration(changeSet, conceptBId));
    // C lives only in the change set.
    assertFalse(configService.isConceptInConfiguration(rootStream, conceptCId));
 
    // Completing does not commit, so none of the results below change.
    configService.completeChangeSet(changeSet);
    
    // After completing the change set
    assertEquals(versionA1Id, configService.getVersionInConfiguration(rootStream, conceptAId));
    assertEquals(versionA1Id, configService.getVersionInConfiguration(baseline1, conceptAId));
    assertEquals(versionA2Id, configService.getVersionInConfiguration(changeSet, conceptAId));
    assertTrue(configService.isConceptInConfiguration(changeSet, conceptBId));
    // C is still absent from the stream after completion.
    assertFalse(configService.isConceptInConfiguration(rootStream, conceptCId));
  }
    
    /**
     * When one update both adds and removes the same concept, the added version is what the change
     * set resolves afterwards.
     */
    @SuppressWarnings("unchecked")
    public void testAddRemoveChangeSetVersion() throws TeamRepositoryException {
        String changeSetId = getUniqueName("testAddRemoveChangeSetVersion_changeset");
        String workspaceId = getUniqueName("testAddRemoveChangeSetVersion_workspace");
        String conceptAId = getUniqueName("testAddRemoveChangeSetVersion_conceptA");
        String versionA1Id = getUniqueName("testAddRemoveChangeSetVersion_versionA1");
        String versionA2Id = getUniqueName("testAddRemoveChangeSetVersion_versionA2");
        
        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, 
                null);
        String rootStream = configService.createRootStream(rootComponent, workspaceId, "");
        String changeSet = configService.createChangeSet(rootStream, changeSetId, changeSetId);
        
        // Raw HashMap and ArrayList constructors, hence the unchecked suppression on the method.
        Map<String, IVersionInfo> addedVersions = new HashMap(1);
        addedVersions.put(conceptAId, new VersionInfo(versionA1Id, versionA1Id));
        configService.updateConfiguration(changeSet, "Adding new versions", addedVersions, null, null);
        
        Collection<String> removedVersions = new ArrayList(1);
        addedVersions.clear();
        addedVersions.put(conceptAId, new VersionInfo(versionA2Id, versionA2Id));
        removedVersions.add(conceptAId);
        // concept A appears both in the additions and in the removals of one update.
        configService.updateConfiguration(changeSet, "Adding and removing versions", addedVersions, removedVersions, null);
        String returnedVersion = configService.getVersionInConfiguration(changeSet, conceptAId);
        // The added A2 wins over the removal.
        assertTrue(returnedVersion.equals(versionA2Id));
    }

    
    /**
     * Exercises historical creation while migrating: each historical call must fail while the
     * migrating-repository property is false and succeed once it is true. Historical change sets,
     * baselines and streams keep the given creator and timestamps; a deletion marker appears in
     * history; and the history is ordered newest first.
     */
    public void testMigrationChangeSetVersion() throws TeamRepositoryException {
        String changeSetId = getUniqueName("testAddRemoveChangeSetVersion_changeset");
        String workspaceId = getUniqueName("testAddRemoveChangeSetVersion_workspace");
        String conceptAId = getUniqueName("testAddRemoveChangeSetVersion_conceptA");
        String conceptBId = getUniqueName("testAddRemoveChangeSetVersion_conceptB");
        
        String versionA1Id = getUniqueName("testAddRemoveChangeSetVersion_versionA1");
        String versionA2Id = getUniqueName("testAddRemoveChangeSetVersion_versionA2");
        String versionA3Id = getUniqueName("testAddRemoveChangeSetVersion_versionA3");
        String versionB1Id = getUniqueName("testAddRemoveChangeSetVersion_versionB1");
        
        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, 
                null);        
        
        // The try spans all the property flips so that the finally block always resets the flag to
        // false.
        try {
            // test that we have to be migrating the repository in order to create historical changesets
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.FALSE);
            
            // Pattern used to parse the fixed date strings below; a bad string raises
            // ParseException, handled by fail() at the end.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            Date backDateRoot = dateFormat.parse("1980/1/20");
            Date backDate = dateFormat.parse("1990/12/12");
            IContributorService contributorService = getService(IContributorService.class);
            // The creator is looked up by the ADMIN user ID and reused for every historical call.
            IContributorHandle creator = contributorService.fetchContributorByUserId("ADMIN");
            try {
            	// With the flag false, creating a historical root stream must throw.
            	configService.createHistoricalRootStream(rootComponent, workspaceId, "", creator, new Timestamp(backDateRoot.getTime()));
            	fail("must be in migration mode");
            } catch (TeamRepositoryException ex)
            {
            	
            }
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.TRUE);
            String rootStream = configService.createHistoricalRootStream(rootComponent, workspaceId, "", creator, new Timestamp(backDateRoot.getTime()));
            Map <String, IConfigurationDetails > rootDetails = configService.getConfigurationDetails(Collections.singleton(rootStream));
            // The stored creation time equals the backdated root timestamp.
            assertEquals(backDateRoot, rootDetails.get(rootStream).getCreationTime());
            // Creators are compared through their string UUID values.
            assertTrue(creator.getItemId().getUuidValue().equals(rootDetails.get(rootStream).getCreator().getItemId().getUuidValue()));
            
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.FALSE);
            try {
                // A historical change set is likewise refused when not migrating.
                configService.createHistoricalChangeSet(rootStream, changeSetId, changeSetId, new Timestamp(backDate.getTime()), creator);
                fail("Must be in migration mode");
            } catch (TeamRepositoryException ex)
            {
            	
            }
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.TRUE);
            String changeSet = configService.createHistoricalChangeSet(rootStream, changeSetId, changeSetId, new Timestamp(backDate.getTime()), creator);

            Map<String, MigrationVersionInfo> updatedVersions = new HashMap();
            // The first boolean is false here; the deletion case further down passes true.
            updatedVersions.put(conceptAId, new MigrationVersionInfo(versionA1Id, versionA1Id, new Timestamp(backDate.getTime()), creator, false, true));
            // check the migration mode
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.FALSE);
            try {
                // A historical update is refused when not migrating.
                configService.updateConfigurationHistorical2(changeSet, "something", updatedVersions, null, new Timestamp(backDate.getTime()), creator);
                fail("must be in migration mode");
            } catch (TeamRepositoryException ex)
            {
            	
            }            
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.TRUE);            
            configService.updateConfigurationHistorical2(changeSet, "something", updatedVersions, null, new Timestamp(backDate.getTime()), creator);
            // The change set is committed through the historical commit.
            configService.commitHistoricalChangeSet(changeSet);

            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.FALSE);
            try {
                // A historical baseline is refused when not migrating.
                configService.createHistoricalBaseline(rootStream, uniqueName("historical baseline 1"), "", new Timestamp(backDate.getTime()),
                        creator, true);
                fail("must be in migration mode");
            } catch (TeamRepositoryException ex)
            {
            	
            }            
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.TRUE);
            // The last argument is true for this baseline; the attempt below to fork with false
            // from it is expected to fail.
            String baseline1 = configService.createHistoricalBaseline(rootStream, uniqueName("historical baseline 1"), "", new Timestamp(backDate.getTime()),
                    creator, true);
            
            updatedVersions.clear();
//          how many versions 
            List<IVersionHistoryEntry> versionHistoryInConfiguration = configService.getVersionHistoryInConfiguration(rootStream, conceptAId);
            // One committed version of concept A in the stream's history so far.
            assertEquals(1, versionHistoryInConfiguration.size());
            
//          let's create a new stream off an old baseline
            Date backDateStreamOffBaseline = dateFormat.parse("1992/12/10");
            
            String childStreamid = getUniqueName("testAddRemoveChangeSetVersion_childStream");            
            try {
            	// Forking with false as the last argument from this baseline must fail.
            	configService.createHistoricalStreamFromBaseline(baseline1, childStreamid, "nothing", new Timestamp(backDateStreamOffBaseline.getTime()), creator, false);
            	fail("can't create live stream off archived baseline");
            } catch (TeamRepositoryException e)
            {
            	
            }

            // With true the fork succeeds.
            String childStream1 = configService.createHistoricalStreamFromBaseline(baseline1, childStreamid, "nothing", new Timestamp(backDateStreamOffBaseline.getTime()), creator, true);
            IConfigurationDetails childDetails = configService.getConfigurationDetails(Collections.<String>singleton(childStream1)).get(childStream1);
            // Creation time is compared in milliseconds.
            assertEquals("wrong date", backDateStreamOffBaseline.getTime(), childDetails.getCreationTime().getTime());
            assertTrue(creator.getItemId().getUuidValue().equals(childDetails.getCreator().getItemId().getUuidValue()));
            // The forked stream reports isArchived() true, matching the true passed as its last
            // argument.
            assertEquals (true, childDetails.isArchived());
            assertTrue(childDetails.isStream());
            
            // let's commit another version of the concept in that stream
            Date backDate2 = dateFormat.parse("1991/12/12");            
            String changeSetId2 = getUniqueName("testAddRemoveChangeSetVersion_changeset");
            // This change set is opened on rootStream, not on the forked stream.
            String changeSet2 = configService.createHistoricalChangeSet(rootStream, changeSetId2, changeSetId2, new Timestamp(backDate2.getTime()), creator);
            updatedVersions.put(conceptAId, new MigrationVersionInfo(versionA2Id, versionA2Id, new Timestamp(backDate2.getTime()), creator, false, true));
            // A2 is stamped with the second backdated time.
            configService.updateConfigurationHistorical2(changeSet2, "something", updatedVersions, null, new Timestamp(backDate2.getTime()), creator);
            configService.commitHistoricalChangeSet(changeSet2);
            // now a baseline after the commit to make sure this is captured correctly
            
            String baseline2 = configService.createHistoricalBaseline(rootStream, uniqueName("historical baseline 2"), "", new Timestamp(backDate2.getTime()),
                    creator, true);
            
            updatedVersions.clear();
//          how many versions 
            versionHistoryInConfiguration = configService.getVersionHistoryInConfiguration(rootStream, conceptAId);
            // Two versions of concept A in the root stream's history.
            assertEquals(2, versionHistoryInConfiguration.size());
            
            
// let's now destroy the concept
            Date backDate3 = dateFormat.parse("2003/12/12");            
            String changeSetId3 = getUniqueName("testAddRemoveChangeSetVersion_changeset");
            String changeSet3 = configService.createHistoricalChangeSet(rootStream, changeSetId3, changeSetId3, new Timestamp(backDate3.getTime()), creator);
            // The first flag is true for this update, and the history assertions below expect it
            // to appear as the deletion marker's version rather than versionA3Id.
            updatedVersions.put(conceptAId, new MigrationVersionInfo(versionA3Id, versionA3Id, new Timestamp(backDate3.getTime()), creator, true, false));
            configService.updateConfigurationHistorical2(changeSet3, "something", updatedVersions, null, new Timestamp(backDate3.getTime()), creator);
            configService.commitHistoricalChangeSet(changeSet3);
            
            // now a baseline after the commit to make sure this is captured correctly            
            String baseline3 = configService.createHistoricalBaseline(rootStream, uniqueName("historical baseline 3"), "", new Timestamp(backDate3.getTime()),
                    creator, true);
            

            // add a version of the other concept directly to the stream
            updatedVersions.clear();           
            Date backDate4 = dateFormat.parse("2004/12/1");
            updatedVersions.put(conceptBId, new MigrationVersionInfo(versionB1Id, versionB1Id, new Timestamp(backDate4.getTime()), creator, false, false));
            // A historical update made straight on the stream, not through a change set.
            configService.updateConfigurationHistorical2(rootStream, "something", updatedVersions, null, new Timestamp(backDate4.getTime()), creator);
            versionHistoryInConfiguration = configService.getVersionHistoryInConfiguration(rootStream, conceptAId);
            // Concept A's history has three entries: the deletion, A2 and A1.
            assertEquals(3, versionHistoryInConfiguration.size());

            //let's check the creators and timestamps are correct (as well as order nearest first)
            IVersionHistoryEntry versionHistoryEntry = versionHistoryInConfiguration.get(0);
            // getCreator returns a user ID, resolved back to a contributor so its UUID can be
            // compared.
            assertTrue (creator.getItemId().getUuidValue().equals(contributorService.fetchContributorByUserId(versionHistoryEntry.getCreator()).getItemId().getUuidValue()));
            assertTrue (new Timestamp(backDate3.getTime()).equals(versionHistoryEntry.getCreationTime()));
            // The newest entry is the deletion marker, stamped with the third backdated time.
            assertTrue (LocalConfigMgmtCacheManager.DELETED_MARKER.getVersion().equals(versionHistoryEntry.getVersion()));
            
            versionHistoryEntry = versionHistoryInConfiguration.get(1);
            assertTrue (creator.getItemId().getUuidValue().equals(contributorService.fetchContributorByUserId(versionHistoryEntry.getCreator()).getItemId().getUuidValue()));
            assertTrue (new Timestamp(backDate2.getTime()).equals(versionHistoryEntry.getCreationTime()));
            // Next comes A2.
            assertTrue (versionA2Id.equals(versionHistoryEntry.getVersion()));
            
            versionHistoryEntry = versionHistoryInConfiguration.get(2);
            assertTrue (creator.getItemId().getUuidValue().equals(contributorService.fetchContributorByUserId(versionHistoryEntry.getCreator()).getItemId().getUuidValue()));
            assertEquals(versionA1Id, versionHistoryEntry.getVersion());
            // The oldest entry, A1, carries the first backdated time.
            assertEquals (new Timestamp(backDate.getTime()), versionHistoryEntry.getCreationTime());

            //check the other concept too
            versionHistoryInConfiguration = configService.getVersionHistoryInConfiguration(rootStream, conceptBId);            
            // Concept B has the single entry from the direct stream update.
            assertEquals (1, versionHistoryInConfiguration.size());
            IVersionHistoryEntry versionBHistoryEntry = versionHistoryInConfiguration.get(0);
            assertTrue (creator.getItemId().getUuidValue().equals(contributorService.fetchContributorByUserId(versionBHistoryEntry.getCreator()).getItemId().getUuidValue()));
            assertEquals (new Timestamp(backDate4.getTime()), versionBHistoryEntry.getCreationTime());
            assertEquals (versionB1Id, versionBHistoryEntry.getVersion());

            // check that the changeset resolution from the version works
            ChangeSet [] changeSetforVersionMapping = internalConfigService.getChangeSetforVersionMapping(rootStream, versionB1Id);
            // Even the direct stream update is traced back to a change set.
            assertNotNull(changeSetforVersionMapping);
            assertEquals(1, changeSetforVersionMapping.length);
            // That change set carries the backdated update time.
            assertEquals(new Timestamp(backDate4.getTime()), changeSetforVersionMapping[0].getCreationTime());
            
            changeSetforVersionMapping = internalConfigService.getChangeSetforVersionMapping(rootStream, versionA2Id);
            assertNotNull(changeSetforVersionMapping);
            assertEquals(1, changeSetforVersionMapping.length);
            // A2 traces back to the second historical change set.
            assertEquals(new Timestamp(backDate2.getTime()), changeSetforVersionMapping[0].getCreationTime());
            
	        // assertions about the creation time of changesets
	        ChangeSet internalChangeSet = internalConfigService.getInternalChangeSet(changeSet);
	        // Each historical change set keeps its backdated creation time.
	        assertEquals("Wrong time stamp", new Timestamp(backDate.getTime()), internalChangeSet.getCreationTime());
	        internalChangeSet = internalConfigService.getInternalChangeSet(changeSet2);
	        assertEquals("Wrong time stamp", new Timestamp(backDate2.getTime()), internalChangeSet.getCreationTime());
                internalChangeSet = internalConfigService.getInternalChangeSet(changeSet3);
                assertEquals("Wrong time stamp", new Timestamp(backDate3.getTime()), internalChangeSet.getCreationTime());
                
                // check the creation times of baseline 1-3
                List<String> baselines = new ArrayList();
                baselines.add(baseline1);
                baselines.add(baseline2);
                baselines.add(baseline3);
                // Details for all three baselines fetched in one call.
                final Map<String, IConfigurationDetails> configurationDetails = configService.getConfigurationDetails(baselines);

                assertEquals("Wrong timestamp", backDate.getTime(), configurationDetails.get(baseline1).getCreationTime().getTime());
                assertEquals("Wrong timestamp", backDate2.getTime(), configurationDetails.get(baseline2).getCreationTime().getTime());
                // Each baseline keeps the timestamp it was created with.
                assertEquals("Wrong timestamp", backDate3.getTime(), configurationDetails.get(baseline3).getCreationTime().getTime());

        } catch (ParseException e) {
            // Any unparsable date string fails the test.
            fail();
        } finally {
            // Always resets the migrating flag so later tests run outside migration mode.
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.FALSE);
        }
    }


    /**
     * Tests version history and resolved versions across a chain of historical streams,
     * baselines and change sets created while the repository is migrating.
     *
     * @throws TeamRepositoryException
     */
    public void testMigrationDeeper() throws TeamRepositoryException {
        // Migration mode stays on for the whole test and is reset in the finally block.
        RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.TRUE);
        try {
            // Parses the fixed date strings; a ParseException leads to fail().
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            IContributorService contribServer = getService(IContributorService.class);
            // One creator for every historical call, looked up by the ADMIN user ID.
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
            // The root stream keeps the backdated creation time.
            assertEquals(rootDate, configDetails.getCreationTime());
            assertTrue(creator.getItemId().getUuidValue().equals(configDetails.getCreator().getItemId().getUuidValue()));
            // The root stream is created unarchived.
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
            // Each version is stamped one millisecond after its change set, so version and
            // change-set timestamps differ and can be told apart in the assertions.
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
            migrationVersionsToAdd.clear();
            String version2 = getUniqueName(getName() + "_foo2");
            Date foo2Date = new Date(change2Date.getTime() + 1);
            migrationVersionsToAdd.put(concept, new MigrationVersionInfo(version2, version2,
                    new Timestamp(foo2Date.getTime()), creator, false, true));
            // A second version of the same concept in a second change set.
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
            // The last argument is false, so this baseline can be forked from below.
            String baseline1 = configService.createHistoricalBaseline(root, baseline1Name, "",
                    new Timestamp(baseline1Date.getTime()), creator, false);

            //create a stream from the baseline
            Date stream1Date = dateFormat.parse("1992/12/10");
            String stream1Name = getUniqueName("child1");
            // With false as the last argument the forked stream is live; the detail checks below
            // confirm it is not archived.
            String stream1 = configService.createHistoricalStreamFromBaseline(baseline1, stream1Name, "nothing",
                    new Timestamp(stream1Date.getTime()), creator, false);
            //test the configuration details are as expected at creation time.
            configDetails = (IConfigurationDetails) configService.getConfigurationDetails(Collections
                    .singleton(stream1)).get(
                    stream1);
            // Creation times are compared in milliseconds.
            assertEquals("wrong date", stream1Date.getTime(), configDetails.getCreationTime().getTime());
            assertTrue(creator.getItemId().getUuidValue().equals(configDetails.getCreator().getItemId().getUuidValue()));
            assertFalse(configDetails.isArchived());
            // The fork is reported as a stream.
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
            // The forked stream gets its own version of the same concept.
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
            // A second change set on stream1 for the same concept.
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
            // Baseline of stream1, again created unarchived.
            String baseline2 = configService.createHistoricalBaseline(stream1, baseline2Name, "",
                    new Timestamp(baseline2Date.getTime()), creator, false);

            //create a stream from the baseline2
            Date stream2Date = dateFormat.parse("1992/12/10");
            String stream2Name = getUniqueName("child2");
            // A second-level fork, from baseline2.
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
            // This version is passed with both flags false.
            migrationVersionsToAdd.put(concept, new MigrationVersionInfo(version5, version5,
                    new Timestamp(foo5Date.getTime()), creator, false, false));
            //make migration
            configService.updateConfigurationHistorical2(changeSet5, "something", migrationVersionsToAdd, null,
                    new Timestamp(change5Date.getTime()), creator);
            //seal the change set
            configService.commitHistoricalChangeSet(changeSet5);


            //get history on root - 2 changes
            history = configService.getVersionHistoryInConfiguration(root, concept);
            // The root history holds only its own two versions, newest first.
            assertEquals(2, history.size());
            // Entry 0 is foo2 with foo2Date.
            assertVersionHistoryEntry(history.get(0), creator, foo2Date, version2);
            assertVersionHistoryEntry(history.get(1), creator, foo1Date, version1);

            //get history on stream1
            history = configService.getVersionHistoryInConfiguration(stream1, concept);
            // stream1 lists its own two versions plus the root's two: 4 entries.
            assertEquals(4, history.size());
            // stream1's own versions come first, newest first.
            assertVersionHistoryEntry(history.get(0), creator, foo4Date, foo4);
            assertVersionHistoryEntry(history.get(1), creator, foo3Date, version3);

            //get history on stream2
            history = configService.getVersionHistoryInConfiguration(stream2, concept);

            // stream2 lists its own version plus stream1's four entries: 5.
            assertEquals(5, history.size());
            // stream2's own version is the newest entry.
            assertVersionHistoryEntry(history.get(0), creator, foo5Date, version5);


            //now get versions and ensure correct.
            Map<String, VersionInfoInternal> internalVersions = internalConfigService.getVersions(root,
                    Collections.singletonList(concept));
            //the final version in root should be the second created
            assertEquals(1, internalVersions.size());
            // VersionInfoInternal exposes the version string through a public field.
            assertEquals(version2, internalVersions.get(concept).version);
            //same on baseline1
            internalVersions = internalConfigService.getVersions(baseline1, Collections.singletonList(concept));
            assertEquals(1, internalVersions.size());
            // The baseline of root resolves the same as root did when it was taken.
            assertEquals(version2, internalVersions.get(concept).version);
            //in stream1 the value on creation is version2, but that changes to foo4 mid-stream,
            //so foo4 is final version
            internalVersions = internalConfigService.getVersions(stream1, Collections.singletonList(concept));
            assertEquals(1, internalVersions.size());
            // stream1's own later changes replace the inherited version2.
            assertEquals(foo4, internalVersions.get(concept).version);

            //same on baseline2
            internalVersions = internalConfigService.getVersions(baseline2, Collections.singletonList(concept));
            assertEquals(1, internalVersions.size());
            // baseline2 captured stream1's foo4.
            assertEquals(foo4, internalVersions.get(concept).version);

            //stream2 resolves to the version from the fifth change set
            internalVersions = internalConfigService.getVersions(stream2, Collections.singletonList(concept));
            assertEquals(1, internalVersions.size());
            // stream2 resolves to its own version from the fifth change set.
            assertEquals(foo5, internalVersions.get(concept).version);

            //Let's also get change sets and make sure times are retained.
            ChangeSet changeSet = internalConfigService.getInternalChangeSet(changeSet1);
            // Every historical change set keeps its backdated creation time.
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
            // Always leaves migration mode off for later tests.
            RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository", Boolean.FALSE);
        }
    }


    //Asserts that values in the version history entry matches the given values in the parms.
    private void assertVersionHistoryEntry(IVersionHistoryEntry entry, IContributorHandle creator, Date creation,
                                           String version) throws TeamRepositoryException {
        // Compares creator via UUID after resolving the entry's user ID, creation in milliseconds,
        // and the version string; each mismatch fails the calling test.
        IContributorService contribServer = getService(IContributorService.class);
        //same creator
        assertEquals(creator.getItemId().getUuidValue(), contribServer.fetchContributorByUserId(entry.getCreator())
                .getItemId().getUuidValue());
        //correct creation data
        assertEquals(creation.getTime(), entry.getCreationTime().getTime());
        //correct version
        assertEquals(version, entry.getVersion());
    }

    /**
     * A completed change set can still be discarded; its version never reaches the stream, and
     * updates to it afterwards fail.
     */
    public void testDiscardChangeSet() throws TeamRepositoryException {
        if (!internalConfigService.isLocalVersioningEnabled()) {
            // Only runs with local versioning enabled.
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
        // Completed but not committed before the discard.
        configService.completeChangeSet(changeSet);

        configService.discardChangeSet(changeSet);
        // The discarded change set's concept never appears in the stream.
        assertFalse(configService.isConceptInConfiguration(rootStream, concept));

        try {
            changes.clear();
            changes.put(concept, new VersionInfo(version2, version2));
            // Updating a discarded change set must throw.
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
        // An open change set's version of a concept does not change what its parent stream
        // resolves.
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
        // The stream gets version1 first.
        configService.updateConfiguration(rootStream, "Adding new versions", changes, null, null);

        // Create a change set in the same workspace
        String changeSet = configService.createChangeSet(rootStream, changeSetName, changeSetName);

        // Add a change with the same concept to the change set
        changes.clear();
        changes.put(concept, new VersionInfo(version2, version2));
        // The open change set overrides the same concept with version2.
        configService.updateConfiguration(changeSet, "Adding new versions", changes, null, null);

        // Ensure that the workspace still resolves to its own version
        String resolvedVersion = configService.getVersionInConfiguration(rootStream, concept);
        // The stream still resolves its own version1.
        assertEquals(version1, resolvedVersion);
    }

    //creates if necessary
    private IContributor createContributor(String name, UUID id) throws TeamRepositoryException {
        // Looks up the contributor by user ID first, so a repeated call returns the existing
        // record and the id argument is used only when a new contributor is created.
        IContributorHandle ch = getService(IContributorService.class).fetchContributorByUserId(
                name);
        if (ch != null) {
            // An existing contributor is fetched as a complete item.
            return (IContributor) getRepoItemService().fetchItem(ch, IRepositoryItemService.COMPLETE);
        }

        // A new contributor item; the email is built from the name.
        IContributor contrib = (IContributor) IContributor.ITEM_TYPE.createItem();
        contrib.setName(name);
        contrib.setEmailAddress(name + "@does-not.exist");
        contrib.setUserId(name);
        ((ContributorHandle) contrib).setItemId(id);
        // The saved contributor is returned, replacing the unsaved one.
        contrib = getService(IContributorService.class).saveContributor(contrib);
        return contrib;
    }

    /**
     * Creates one change set under each of three contributor identities by swapping the current
     * service context, then filters getChangeSets by creator user IDs and by state, and by both.
     */
    public void testGetChangeSetsUsingFilters() throws TeamRepositoryException {
        String change1Id, change2Id, change3Id;
        // Ensures the three test contributors exist with the fixed UUIDs before their contexts are
        // used.
        createContributor("TestJazzAdmin1", LocalConfigurationManagementServiceTests.TEST_JAZZ_ADMIN1_UUID);
        createContributor("TestJazzAdmin2", LocalConfigurationManagementServiceTests.TEST_JAZZ_ADMIN2_UUID);
        createContributor("TestJazzUser1", LocalConfigurationManagementServiceTests.TEST_JAZZ_USER1_UUID);

        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        // The stream and change-set names are fixed literals; the component name is unique.
        String rootStream1 = configService.createRootStream(rootComponent, "RootStream1", "RootStream1");

        //change set as TestJazzAdmin1
        TeamServiceContext newContext = TeamServiceContext.duplicateContext();
        // The duplicated context takes the first admin test user's ID and UUIDs.
        newContext.setUserid("TestJazzAdmin1");
        newContext.setContributorUUID(LocalConfigurationManagementServiceTests.TEST_JAZZ_ADMIN1_UUID)
                .setContributorRecordUUID(LocalConfigurationManagementServiceTests.TEST_JAZZ_ADMIN1_UUID)
                .setContributorIdentities(new UUID[]{LocalConfigurationManagementServiceTests.TEST_JAZZ_ADMIN1_UUID});

        // setCurrent returns the context it replaced so it can be restored.
        TeamServiceContext saved = TeamServiceContext.setCurrent(newContext);
        try {
            change1Id = configService.createChangeSet(rootStream1, "Change1", "Change1");
        } finally {
            // Restored in finally so later calls run under the original identity even if
            // createChangeSet throws.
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
            // Change2 is created under the second admin test user.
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
            // Change3 is created under the plain test user.
            change3Id = configService.createChangeSet(rootStream1, "Change3", "Change3");
        } finally {
            TeamServiceContext.setCurrent(saved);
        }

        // Filters name creators by user ID strings, not UUIDs.
        ArrayList<String> filterCreators = new ArrayList<String>();
        filterCreators.add("TestJazzUser1");
        filterCreators.add("TestJazzAdmin1");
        filterCreators.add("TestJazzAdmin2");

        ArrayList<ChangeSetState> filterStates = new ArrayList<ChangeSetState>();
        // Only OPEN change sets at first.
        filterStates.add(ChangeSetState.OPEN_LITERAL);

        //Should return all 3 since there are no filters
        List<String> resultChangeSets = configService.getChangeSets(rootStream1, null, null);
        // Null creator and state filters return every change set on the stream.
        assertTrue((resultChangeSets != null) && (resultChangeSets.size() == 3));

        //Again should return all 3 since filters match all 
        resultChangeSets = configService.getChangeSets(rootStream1, filterCreators, filterStates);
        assertTrue((resultChangeSets != null) && (resultChangeSets.size() == 3));
        // All three are open and their creators are all listed.
        assertTrue(resultChangeSets.contains(change1Id) && resultChangeSets.contains(change2Id)
                && resultChangeSets.contains(change3Id));

        filterCreators.remove("TestJazzAdmin2");
        //Should return changes 1 and 3
        resultChangeSets = configService.getChangeSets(rootStream1, filterCreators, filterStates);
        assertTrue((resultChangeSets != null) && (resultChangeSets.size() == 2));
        // Without the second admin, change2 is excluded.
        assertTrue(resultChangeSets.contains(change1Id) && resultChangeSets.contains(change3Id));

        filterCreators.remove("TestJazzAdmin1");
        //Should return change 3
        resultChangeSets = configService.getChangeSets(rootStream1, filterCreators, filterStates);
        assertTrue((resultChangeSets != null) && (resultChangeSets.size() == 1));
        // Only the plain user's change3 remains.
        assertTrue(resultChangeSets.contains(change3Id));

        // change1 leaves the OPEN state, so an OPEN-only filter would now skip it.
        configService.completeChangeSet(change1Id);

        filterCreators.clear();
        filterCreators.add("TestJazzUser1");
        filterCreators.add("TestJazzAdmin1");
        filterCreators.add("TestJazzAdmin2");

        filterStates.clear();
        filterStates.add(ChangeSetState.OPEN_LITERAL);
        // Both OPEN and COMPLETED are accepted from here on.
        filterStates.add(ChangeSetState.COMPLETED_LITERAL);
        //Should return all 3
        resultChangeSets = configService.getChangeSets(rootStream1, filterCreators, filterStates);
        assertTrue((resultChangeSets != null) && (resultChangeSets.size() == 3));
        // With both states allowed, all three match again.
        assertTrue(resultChangeSets.contains(change1Id) && resultChangeSets.contains(change2Id)
                && resultChangeSets.contains(change3Id));

        filterCreators.remove("TestJazzAdmin1");
        //Should return changes 2 and 3
        resultChangeSets = configService.getChangeSets(rootStream1, filterCreators, filterStates);
        assertTrue((resultChangeSets != null) && (resultChangeSets.size() == 2));
        // Removing the first admin excludes change1, even though it is completed.
        assertTrue(resultChangeSets.contains(change2Id) && resultChangeSets.contains(change3Id));

        //Should return all 3
        resultChangeSets = configService.getChangeSets(rootStream1, null, filterStates);
        // A null creator list means no creator filter; the state filter still covers all three.
        assertTrue((resultChangeSets != null) && (resultChangeSets.size() == 3));
        assertTrue(resultChangeSets.contains(change1Id) && resultChangeSets.contains(change2Id)
                && resultChangeSets.contains(change3Id));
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

        // Storage equals version for every mapping below, so each wrapped version string is also
        // the storage URI being checked.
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

        // A new executor is built after each update below, so every check uses a scope taken after
        // the latest change.
        IQueryFilterExecutor executor = internalConfigService.getQueryFilterExecutor(configIds);

        ArrayList<IQueryFilterExecutorBulkElement> versions = new ArrayList<IQueryFilterExecutorBulkElement>();
        
        StringURIWrapper version1Elem = new StringURIWrapper(version1);
        versions.add(version1Elem);
        // Nothing is mapped yet, so nothing is in scope.
        List<IQueryFilterExecutorBulkElement> result = executor.checkQueryScopeFor(versions);
        assertFalse(result.contains(version1Elem));
        // The result is an empty list, not null.
        assertEquals(0, result.size());

        Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(1);
        addedVersions.put(concept1, new VersionInfo(version1, version1));

        configService.updateConfiguration(rootStream, "Adding new versions", addedVersions, null, null);

        executor = internalConfigService.getQueryFilterExecutor(configIds);

        StringURIWrapper version2Elem = new StringURIWrapper(version2);
        // The same list now holds both wrappers.
        versions.add(version2Elem);
        
        result = executor.checkQueryScopeFor(versions);
        assertTrue(result.contains(version1Elem));
        assertFalse(result.contains(version2Elem));
        // Only the mapped version1 is returned.
        assertEquals(1, result.size());

        addedVersions.clear();
        addedVersions.put(concept2, new VersionInfo(version2, version2));

        configService.updateConfiguration(rootStream, "Adding new versions", addedVersions, null, null);

        executor = internalConfigService.getQueryFilterExecutor(configIds);
        result = executor.checkQueryScopeFor(versions);
        assertTrue(result.contains(version1Elem));
        assertTrue(result.contains(version2Elem));
        // Both versions are now in scope.
        assertEquals(2, result.size());
    }
    /**
     * Single-item form of the query filter check: a version is in scope only once it has been
     * mapped in the stream.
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

        // No mapping yet, so version1's storage is out of scope.
        assertFalse(executor.checkQueryScopeFor(version1));

        Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(1);
        addedVersions.put(concept1, new VersionInfo(version1, version1));

        configService.updateConfiguration(rootStream, "Adding new versions", addedVersions, null, null);

        executor = internalConfigService.getQueryFilterExecutor(configIds);

        // Storage equals version for this mapping, so version1 is now in scope.
        assertTrue(executor.checkQueryScopeFor(version1));

        // version2 is not mapped yet.
        assertFalse(executor.checkQueryScopeFor(version2));

        addedVersions.clear();
        addedVersions.put(concept2, new VersionInfo(version2, version2));

        configService.updateConfiguration(rootStream, "Adding new versions", addedVersions, null, null);

        executor = internalConfigService.getQueryFilterExecutor(configIds);

        assertTrue(executor.checkQueryScopeFor(version1));
        // After the second update both are in scope.
        assertTrue(executor.checkQueryScopeFor(version2));
    }

    /**
     * Checks calculateDeltaChangeSetsBetweenStreams and getAllChangeSetDependenciesNotInStream: no
     * delta between a stream and its baseline, and after a child stream's change set is delivered
     * to the root, the delta lists only the child's later change set, whose dependencies are all
     * already in the root.
     */
    public void testDeltaChangeSetsBetweenSrcAndTargetStreams() throws TeamRepositoryException {
        
    	// Only runs with local versioning enabled.
    	if( !internalConfigService.isLocalVersioningEnabled() )
    		return;
    	
    	// Dependency work is run synchronously by this test.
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
        
        // The direct stream update returns the ID of the change set it created.
        String changeSet1  = internalConfigService.internalUpdateConfiguration(rootStream, addedVersions, null, null, "Adding C1V1");

        ArrayList<String> changeSetIds = new ArrayList<String>(1);
        changeSetIds.add(changeSet1);
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);
        
        // A fixed baseline name with a null description.
        String baseline1 = configService.createBaseline(rootStream, "baseline1", null);
        Collection<ChangeSet> collection = internalConfigService.calculateDeltaChangeSetsBetweenStreams(baseline1, rootStream);
        // No change sets differ between a stream and a baseline taken of it.
        assertEquals(0, collection.size());
        
        collection = internalConfigService.calculateDeltaChangeSetsBetweenStreams(rootStream, baseline1);
        // The same holds with the arguments swapped.
        assertEquals(0, collection.size());

        
        String childStream1 = configService.createStreamFromBaseline(baseline1, "childStream1", null);
        
        String concept2 = "C2";        
        VersionInfo concept2Info = new VersionInfo("C2V1", "C2S1");

        concept1Info = new VersionInfo("C1V3", "C1S3");
        
        addedVersions = new HashMap<String, IVersionInfo>(1);
        addedVersions.put(concept2, concept2Info);
        addedVersions.put(concept1, concept1Info);
        
        // changeSet2 is made on the child stream with C2V1 and C1V3.
        String changeSet2  = internalConfigService.internalUpdateConfiguration(childStream1, addedVersions, null, null, "Adding C2V1");
        changeSetIds.clear();
        changeSetIds.add(changeSet2);
        
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);
        Map<String, Collection<ChangeSet>> info = internalConfigService.getAllChangeSetDependenciesNotInStream(rootStream, changeSetIds, true);
        // changeSet2's only dependency, changeSet1, is already in the root, so its entry is empty
        // but present.
        assertTrue(info.size() == 1 && info.containsKey(changeSet2) && info.get(changeSet2).size() == 0);
        
        // deliver the second change set into the root stream
        ArrayList<IChangeSetHandle> deliverChangeSetHandles = new ArrayList<IChangeSetHandle>(1);
        // The ChangeSet item is passed where an IChangeSetHandle is expected.
        deliverChangeSetHandles.add(internalConfigService.getInternalChangeSet(changeSet2));
        // Delivers changeSet2 into the root stream.
        internalConfigService.handleDeliverySessionUpdates(deliverChangeSetHandles, rootStream);
      
        //add new content concept values to the child stream and wait for the dependencies to be calculated in the background
        concept1Info = new VersionInfo("C1V2", "C1S2");
        concept2Info = new VersionInfo("C2V2", "C2S2");
        addedVersions.clear();
        addedVersions.put(concept1, concept1Info);
        addedVersions.put(concept2, concept2Info);
        
        // A third change set on the child, changing both concepts again.
        String changeSet3  = internalConfigService.internalUpdateConfiguration(childStream1, addedVersions, null, null, "Adding C1V2 and C2V2");
        changeSetIds.clear();
        changeSetIds.add(changeSet3);
        
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);
        
        collection = internalConfigService.calculateDeltaChangeSetsBetweenStreams(childStream1, rootStream);
        // changeSet1 and the delivered changeSet2 are shared by both streams, so only changeSet3
        // differs.
        assertTrue(collection != null && collection.size() == 1);
        boolean doesExist = false;
        for( ChangeSet change : collection ) {
        	if( change.getId().equals(changeSet3) ) {
        		doesExist = true;
        		break;
        	}
        }
        // Confirms the single delta entry is changeSet3.
        assertTrue(doesExist);
        info = internalConfigService.getAllChangeSetDependenciesNotInStream(rootStream, changeSetIds, true);
        // changeSet3 depends only on change sets the root already has, so its entry is empty.
        assertTrue(info.size() == 1 && info.containsKey(changeSet3) && info.get(changeSet3).size() == 0);
    }
    
    //The intent here is to check whether updating versions in quick succession is reflected in the configuration caches
    public void testSimpleUpdateAndWaitBeforeQueryingForVersion() throws TeamRepositoryException {
        // Four updates of one concept in quick succession, each followed at once by a read that
        // must return the newest version.
        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);

        // create a streamStub
        String rootStreamName = getUniqueName(getName() + "_rootStream");
        String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");

        String configurationUri = rootStream;
        String title = "junit";
        
        // Prefixes for the version URIs and the storage URIs; the storage URI of each version is
        // its version suffix under the storage prefix.
        String fronting = "https://server.example:9444/rdm/resources/";
        String storage = "https://server.example:9444/rdm/storage/com.ibm.rdm.resources/";
        
        String res = "R";
         
        // The concept URI equals the version URI of the first iteration, i = 0.
        String conceptUri = fronting + res +  "V0";
        
        int i = 0;
        // Runs for i = 0 to 3, producing versions ending V0, V1, V2 and V3.
        for( i  = 0 ; i < 4 ; ++i ) {
        	
        	String versionUri = fronting + res +  "V" + i;
        	String storageVersionUri = storage + res +  "V" + i;
        	
        	Map<String, IVersionInfo> addRefConceptToVersionAndStorageMap = new HashMap<String, IVersionInfo>(1); 
        	// A new single-entry map per iteration.
        	addRefConceptToVersionAndStorageMap.put(conceptUri, new VersionInfo(versionUri, storageVersionUri));
        	
        	//this is a very quick update
        	configService.updateConfiguration(configurationUri, title, addRefConceptToVersionAndStorageMap, null, null);
        	//check if the latest version has been updated in the caches
        	String cacheVersionUri = configService.getVersionInConfiguration(configurationUri, conceptUri);
        	// The read directly after the update must already return this iteration's version.
        	assertTrue(cacheVersionUri.equals(versionUri));
        }
    }
    
    /**
     * Fetches configuration details for a stream, a baseline, a forked stream and a change set in
     * one call, and checks every entry has a description, creation time, creator, modifier and
     * last-modified time, with the description equal to what was passed at creation.
     */
    public void testConfigurationDetails() throws TeamRepositoryException {
        // Create test data e.g. Component, Stream, Baseline, ChangeSet tree
        String baseWorkspaceId = getUniqueName("ConfigurationServiceTest_testGetParent_baseWorkspace");
        String baseSnapshotId = getUniqueName("ConfigurationServiceTest_testGetParent_baseSnapshot");
        String leafWorkspaceId = getUniqueName("ConfigurationServiceTest_testGetParent_leafWorkspace");
        String leafChangesetId = getUniqueName("ConfigurationServiceTest_testGetParent_leafChangesetId");

        String rootComponentName = getUniqueName(getName() + "_component");
        // The component is given a random context.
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
        // Details are requested for all four IDs together.
        configs.add(childChangeSet);
        // Retrieve configuration details for all configurations
        Map<String, IConfigurationDetails> configDetails = configService.getConfigurationDetails(configs);

        // ensure we got the configurations details back for every configuration
        assertTrue(configDetails != null && configDetails.size() == configs.size() && configDetails.keySet().containsAll(configs));
        // verify each configuration
        for (Map.Entry<String, IConfigurationDetails> entry : configDetails.entrySet()) {
            IConfigurationDetails value = entry.getValue();
            // Every entry must have its description, creation time and creator filled in.
            assertTrue(value != null && value.getDescription() != null && value.getCreationTime() != null && value.getCreator() != null);
            assertNotNull(entry.getKey(), value.getModifiedBy());
            // Modifier and last-modified time are set even for configurations never updated; the
            // ID is used as the assertion message.
            assertNotNull(entry.getKey(), value.getLastModified());
        }

        IConfigurationDetails details = configDetails.get(rootStream);
        // The third creation argument comes back as the description.
        assertTrue(details.getDescription().equals(baseWorkspaceId));

        details = configDetails.get(baseline1);
        assertTrue(details.getDescription().equals(baseSnapshotId));

        details = configDetails.get(childStream);
        assertTrue(details.getDescription().equals(leafWorkspaceId));

        details = configDetails.get(childChangeSet);
        // The change set's description is also kept.
        assertTrue(details.getDescription().equals(leafChangesetId));

    }

    /**
     * Replacing a concept's version in a stream makes the earlier version an unreferenced storage
     * URL, reported in the queried time window; no change events leak to the test.
     */
    public void testGetUnreferencedStorageURLsWithinWorkspace() throws TeamRepositoryException, InterruptedException {
        if (!internalConfigService.isLocalVersioningEnabled())
            return;

        setTasksinJunitMode(true);
        // Start of the query window, from the superclass's buffered clock.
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

        // The helper's result is handed to the background tasks so their work finishes before the
        // next step.
        output = addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId, version1Id);
        waitForBackGroundJobsToBeCompleted(output);
        // version2 replaces version1 in the stream.
        output = addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId, version2Id);
        waitForBackGroundJobsToBeCompleted(output);

        // Asked for unreferenced versions from the service
        IDataQueryResult result = internalConfigService.getUnreferencedStorageURLsSince(startTime, getBufferedCurrentTimeMillis());
        // Drains the query result into a list of storage URLs.
        List<String> storageAreas = drainResult(result);

        // Only the replaced version1 is unreferenced.
        assertEquals(1, storageAreas.size());
        // We are now asking for the i-1th version, for which this is the old
        // version
        assertEquals(version1Id, storageAreas.get(0));        
        
        // Ensure that the events were not leaked through.
        assertEquals(0, getAllNewChangeEvents().size());

        // Restores normal task execution.
        setTasksinJunitMode(false);
    }

    /**
     * Same as the workspace case, but both versions are written into an open change set; the
     * replaced one is reported as unreferenced.
     */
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
        // The change set is opened on the root stream.
        String childChangeSet = configService.createChangeSet(rootStream, changeSetId, changeSetId);
        
        UnReferencedVersionsToConsider output;

        // version1 goes into the change set.
        output = addSingleVersionToConfigurationUsingLocalConfigMgtService(childChangeSet, conceptId, version1Id);
        waitForBackGroundJobsToBeCompleted(output);

        // version2 replaces version1 inside the same change set.
        output = addSingleVersionToConfigurationUsingLocalConfigMgtService(childChangeSet, conceptId, version2Id);
        waitForBackGroundJobsToBeCompleted(output);

        // Asked for unreferenced versions from the service
        IDataQueryResult result = internalConfigService.getUnreferencedStorageURLsSince(startTime, getBufferedCurrentTimeMillis());
        List<String> storageAreas = drainResult(result);

        // Only version1 is reported.
        assertEquals(1, storageAreas.size());
        // We are now asking for the i-1th version, for which this is the old
        // version
        assertEquals(version1Id, storageAreas.get(0));        

        // Ensure that the events were not leaked through.
        assertEquals(0, getAllNewChangeEvents().size());

        // Restores normal task execution.
        setTasksinJunitMode(false);
    }

    /**
     * Shows the time window of getUnreferencedStorageURLsSince. version1 is added before
     * timeStamp, version2 between timeStamp and endCutoff, and version3 after endCutoff. The
     * result is only version2, which became unreferenced when version3 replaced it after
     * endCutoff, while version1, replaced inside the window, is not returned.
     */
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
        // version2 replaces version1 inside the window.
        output = addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId, version2Id);
        waitForBackGroundJobsToBeCompleted(output);

        // determine an ending end time
        long endCutoff = System.currentTimeMillis();
        // version3 replaces version2 after the window closes.
        output = addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId, version3Id);
        waitForBackGroundJobsToBeCompleted(output);

        // Asked for unreferenced versions from the service that need to be deleted
        IDataQueryResult result = internalConfigService.getUnreferencedStorageURLsSince(timeStamp, endCutoff);
        List<String> storageAreas = drainResult(result);

        // Exactly one URL is returned for the window.
        assertEquals(1, storageAreas.size());
        // Only the version replaced within the time window is returned
        assertEquals(version2Id, storageAreas.get(0));
        
        // Ensure that the events were not leaked through.
        assertEquals(0, getAllNewChangeEvents().size());

        // Restores normal task execution.
        setTasksinJunitMode(false);
    }

    /**
     * Discarding a change set makes the version held only in it an unreferenced storage URL.
     */
    public void testGetUnreferencedStorageURLsDiscardedChangeSet() throws TeamRepositoryException, InterruptedException {
    	if (!internalConfigService.isLocalVersioningEnabled()) {
			return;
		}

    	setTasksinJunitMode(true);

    	long startTime = getBufferedCurrentTimeMillis();

        String workspaceId = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsDiscardedChangeSet_workspace");
        String changeSetId = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsDiscardedChangeSet_changeSet");
        String conceptId = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsDiscardedChangeSet_concept");
        String versionId = getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsDiscardedChangeSet_version");

        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        String rootStream = configService.createRootStream(rootComponent, workspaceId, workspaceId);
        // The version is added to the change set, never to the stream.
        String childChangeSet = configService.createChangeSet(rootStream, changeSetId, changeSetId);

        // add 1 version to the change set - this should be the one that is listed
        UnReferencedVersionsToConsider output = addSingleVersionToConfigurationUsingLocalConfigMgtService(childChangeSet, conceptId, versionId);
        waitForBackGroundJobsToBeCompleted(output);

        // discard the change set which should make it unreferenced
        configService.discardChangeSet(childChangeSet);
        // Null means no update record: the background tasks run with empty lists so the discard's
        // follow-up work finishes.
        waitForBackGroundJobsToBeCompleted(null);


        // get all the unreferenced storage URLs since the start time
        IDataQueryResult result = internalConfigService.getUnreferencedStorageURLsSince(startTime, getBufferedCurrentTimeMillis());

        List<String> storageAreas = drainResult(result);
        // The discarded change set's only version is reported.
        assertEquals(1, storageAreas.size());
        assertEquals(versionId,  storageAreas.get(0));

        // No change events leaked from the discard.
        assertEquals(0, getAllNewChangeEvents().size());

        // Restores normal task execution.
        setTasksinJunitMode(false);
        
    }

    /**
     * A baseline keeps the version it captured referenced: version1 is replaced before the
     * baseline and reported, while version2 is captured by the baseline and stays referenced after
     * version3 replaces it.
     */
    public void testGetUnreferencedStorageURLsSnapshot() throws TeamRepositoryException, InterruptedException {
    	if (!internalConfigService.isLocalVersioningEnabled()) {
			return;
		}

    	setTasksinJunitMode(true);

    	// Start of the query window.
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
        // version1 is the first version of the concept.
        waitForBackGroundJobsToBeCompleted(output);

        // add another version to the stream - version 1 is now unreferenced
        output = addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId, version2Id);
        // version2 replaces version1, leaving version1 unreferenced.
        waitForBackGroundJobsToBeCompleted(output);

        // now create a snapshot - it keeps version 2 referenced
        configService.createBaseline(rootStream, snapshotId, snapshotId);

        // now replace version 2 with version 3 - version 2 stays referenced by the snapshot
        output = addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId, version3Id);
        // version3 replaces version2 in the stream, but the baseline still holds version2.
        waitForBackGroundJobsToBeCompleted(output);


        // get all the unreferenced storage URLs since the start time
        IDataQueryResult result = internalConfigService.getUnreferencedStorageURLsSince(startTime, getBufferedCurrentTimeMillis());

        List<String> storageAreas = drainResult(result);
        assertEquals(1, storageAreas.size());
        // Only version1 is reported.
        assertEquals(version1Id,  storageAreas.get(0));

        assertEquals(0, getAllNewChangeEvents().size());

        // Restores normal task execution.
        setTasksinJunitMode(false);
    }

    /**
     * Two concepts added one at a time to a root stream; each is found only after its own update.
     */
    public void testBasicIsVersionInConfiguration() throws TeamRepositoryException {
        String workspaceId = getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_workspace");
        String concept1 = getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_concept1");
        String version1 = getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_version1");
        String concept2 = getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_concept2");
        String version2 = getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_version2");

        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        String rootStream = configService.createRootStream(rootComponent, workspaceId, workspaceId);

        // The new configuration reports the stream type.
        assertEquals(ILocalConfigurationManagementService.CONFIG_TYPE_STREAM, configService.getConfigurationType(rootStream));

        // initially no versions should be found
        assertFalse(configService.isVersionInConfiguration(rootStream, concept1, version1));
        // Neither version is present in a new stream.
        assertFalse(configService.isVersionInConfiguration(rootStream, concept2, version2));

        // add 1 version to the stream
        addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, concept1, version1);

        assertTrue(configService.isVersionInConfiguration(rootStream, concept1, version1));
        // Only the first concept is present after the first update.
        assertFalse(configService.isVersionInConfiguration(rootStream, concept2, version2));

        // add 2nd version to the stream
        addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, concept2, version2);

        assertTrue(configService.isVersionInConfiguration(rootStream, concept1, version1));
        // Both are present after the second update.
        assertTrue(configService.isVersionInConfiguration(rootStream, concept2, version2));
    }

    /**
     * Builds three streams and five baselines with overrides and forks, then checks
     * isVersionInConfiguration, isConceptInConfiguration and getVersionsInConfiguration across
     * them. Final state: root C1=v2, C2=v4, C3=v6; baseline1 C1=v1, C3=v6; stream2 C1=v3, C2=v5,
     * C3=v6, C4=v1; baseline2 C1=v1, C2=v5, C3=v6; baseline3 and baseline4 C1=v3, C2=v5, C3=v6;
     * stream3 and baseline5 add C4=v2. Version IDs are checked per concept, so v1 under C4 is
     * separate from v1 under C1.
     */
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
        // The root starts with C1 -> v1 and C3 -> v6.
        addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId3, version6Id);

        // create a baseline
        String baseline1 = configService.createBaseline(rootStream, snapshot1Id, snapshot1Id);

        assertTrue("Version1 found in workspace1", configService.isVersionInConfiguration(rootStream, conceptId1, version1Id));
        // baseline1 captures both root mappings.
        assertTrue("Version1 found in snapshot1", configService.isVersionInConfiguration(baseline1, conceptId1, version1Id));
        assertTrue("Version6 found in snapshot1", configService.isVersionInConfiguration(baseline1, conceptId3, version6Id));

        // set version 2 of concept 1
        addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId1, version2Id);

        assertTrue("Version2 found in workspace1", configService.isVersionInConfiguration(rootStream, conceptId1, version2Id));
        // The root's v2 replaces v1 there; baseline1 keeps v1.
        assertFalse("Version1 should not be found in workspace1, as it is not current", configService.isVersionInConfiguration(rootStream, conceptId1, version1Id));


        // create a stream from the baseline
        String stream2 = configService.createStreamFromBaseline(baseline1, workspace2Id, workspace2Id);

        // add version 5 of concept 2
        addSingleVersionToConfigurationUsingLocalConfigMgtService(stream2, conceptId2, version5Id);

        // create a baseline
        String baseline2 = configService.createBaseline(stream2, snapshotId2, snapshotId2);


        // stream 2 should now contain: concept1 version1, concept3 version6, concept2 version5
        assertTrue("Version1 found in workspace2", configService.isVersionInConfiguration(stream2, conceptId1, version1Id));
        assertTrue("Version6 found in workspace2", configService.isVersionInConfiguration(stream2, conceptId3, version6Id));
        // stream2 has C1 and C3 from baseline1 plus its own C2 -> v5.
        assertTrue("Version5 found in workspace2", configService.isVersionInConfiguration(stream2, conceptId2, version5Id));

        // set version3 of concept 1 - this will replace version1 for stream2
        addSingleVersionToConfigurationUsingLocalConfigMgtService(stream2, conceptId1, version3Id);

        // also add version 4 of concept 2 in workspace1
        addSingleVersionToConfigurationUsingLocalConfigMgtService(rootStream, conceptId2, version4Id);

        // create a baseline
        String baseline3 = configService.createBaseline(stream2, snapshotId3, snapshotId3);

        // create a new stream from snapshot3
        try {
            // The pause keeps the creation times of baseline3 and stream3 apart.
            Thread.sleep(10); // sleep a bit to make sure the timestamps on the two streams is different
        } catch (InterruptedException e) {}
        // stream3 is forked from baseline3, which holds C1 -> v3.
        String stream3 = configService.createStreamFromBaseline(baseline3, workspace3Id, workspace3Id);

        // create a baseline
        try {
            // The pause keeps the creation times of stream3 and baseline4 apart.
            Thread.sleep(10); // sleep a bit to make sure the timestamps on the two baselines is different
        } catch (InterruptedException e) {}
        // baseline4 is taken before either C4 update.
        String baseline4 = configService.createBaseline(stream3, snapshotId4, snapshotId4);

        // also add version 1 of concept 4 in stream 2, and v2 of concept 4 in stream 3
        addSingleVersionToConfigurationUsingLocalConfigMgtService(stream2, conceptId4, version1Id);
        // stream3 gets C4 -> v2 while stream2 gets C4 -> v1.
        addSingleVersionToConfigurationUsingLocalConfigMgtService(stream3, conceptId4, version2Id);

        // baseline5 is taken after stream3's C4 update.
        String baseline5 = configService.createBaseline(stream3, snapshotId5, snapshotId5);

        // go through stream2, snapshot3, stream3, snapshot4
        // these should all contain the same versions of concepts 1 to 3
        for (String id : new String[] { stream2, baseline3, stream3, baseline4 } ) {
            // Titles only feed the assertion messages.
            String title = configService.getConfigurationTitle(id);

            // v1 of C1 was replaced by v3 in stream2 before baseline3 was taken, so all four lack
            // it.
            assertFalse("Version1 found in " + title, configService.isVersionInConfiguration(id, conceptId1, version1Id)); // concept1: version1 replaced by version3
            assertTrue("Version6 not found in " + title, configService.isVersionInConfiguration(id, conceptId3, version6Id)); // concept3: version6 in current and future streams

            assertFalse("Version2 found in " + title, configService.isVersionInConfiguration(id, conceptId1, version2Id));  // concept1: version2 only in workspace1
            // C2 -> v4 exists only in the root stream.
            assertFalse("Version4 found in " + title, configService.isVersionInConfiguration(id, conceptId2, version4Id)); // concept2: version4 only in workspace1

            assertTrue("Version3 not found in " + title, configService.isVersionInConfiguration(id, conceptId1, version3Id));  // concept1: version3 in all current streams
            // C2 -> v5 came from stream2 and flows into baseline3, stream3 and baseline4.
            assertTrue("Version5 not found in " + title, configService.isVersionInConfiguration(id, conceptId2, version5Id)); // concept2: version5 in current and future streams
        }
        assertTrue("Version2 not found in stream3", configService.isVersionInConfiguration(stream3, conceptId4, version2Id)); // concept4: version2 in latest stream
        assertTrue("Concept4 should be in stream 3", configService.isConceptInConfiguration(stream3, conceptId4));
        // C4 was never added to the root stream.
        assertFalse("Concept4 should not be in stream1", configService.isConceptInConfiguration(rootStream, conceptId4));


        assertFalse("Version2 found in stream3", configService.isVersionInConfiguration(baseline4, conceptId4, version2Id)); // concept4: version2 not in baseline created before it was added
        // baseline4 was taken before stream3 got C4.
        assertFalse("Concept4 should not be in baseline 4", configService.isConceptInConfiguration(baseline4, conceptId4));
        assertTrue("Version2 not found in stream3", configService.isVersionInConfiguration(baseline5, conceptId4, version2Id)); // concept4: version2 in later baseline
        // baseline5 was taken after.
        assertTrue("Concept4 should be in baseline 5", configService.isConceptInConfiguration(baseline5, conceptId4));

        // stream2 has its own C4 -> v1.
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
        // stream3's own C4 -> v2.
        assertEquals(version2Id, versionsInConfiguration.get(conceptId4).getVersion()); // concept4 version2 in latest stream 3


        // baseline4
        versionsInConfiguration = configService.getVersionsInConfiguration(baseline4, concepts);
        assertEquals(version3Id, versionsInConfiguration.get(conceptId1).getVersion());
        assertEquals(version5Id, versionsInConfiguration.get(conceptId2).getVersion());
        assertEquals(version6Id, versionsInConfiguration.get(conceptId3).getVersion());
        // baseline4 has no C4; the lookup returns null for it.
        assertEquals(null, versionsInConfiguration.get(conceptId4)); // baseline 4 does not contain concept4 - should be no version


        // baseline5
        versionsInConfiguration = configService.getVersionsInConfiguration(baseline5, concepts);
        assertEquals(version3Id, versionsInConfiguration.get(conceptId1).getVersion());
        assertEquals(version5Id, versionsInConfiguration.get(conceptId2).getVersion());
        assertEquals(version6Id, versionsInConfiguration.get(conceptId3).getVersion());
        // baseline5 matches stream3.
        assertEquals(version2Id, versionsInConfiguration.get(conceptId4).getVersion()); // concept4 version2 in latest stream 3



        // stream2
        versionsInConfiguration = configService.getVersionsInConfiguration(stream2, concepts);
        assertEquals(version3Id, versionsInConfiguration.get(conceptId1).getVersion());
        assertEquals(version5Id, versionsInConfiguration.get(conceptId2).getVersion());
        assertEquals(version6Id, versionsInConfiguration.get(conceptId3).getVersion());
        // stream2's own C4 -> v1.
        assertEquals(version1Id, versionsInConfiguration.get(conceptId4).getVersion()); // concept4 version1 in latest stream 2


        // baseline 2
        versionsInConfiguration = configService.getVersionsInConfiguration(baseline2, concepts);
        // baseline2 predates stream2's override of C1, so it has v1.
        assertEquals(version1Id, versionsInConfiguration.get(conceptId1).getVersion());
        assertEquals(version5Id, versionsInConfiguration.get(conceptId2).getVersion());
        assertEquals(version6Id, versionsInConfiguration.get(conceptId3).getVersion());
        assertEquals(null, versionsInConfiguration.get(conceptId4));


        // baseline 1
        versionsInConfiguration = configService.getVersionsInConfiguration(baseline1, concepts);
        assertEquals(version1Id, versionsInConfiguration.get(conceptId1).getVersion());
        // baseline1 predates stream2, so it has no C2.
        assertEquals(null, versionsInConfiguration.get(conceptId2));
        assertEquals(version6Id, versionsInConfiguration.get(conceptId3).getVersion());
        // Nor does it have C4.
        assertEquals(null, versionsInConfiguration.get(conceptId4));




        // go back through the rootStream streams again
        assertFalse("Version1 not found in workspace1", configService.isVersionInConfiguration(rootStream, conceptId1, version1Id)); // concept1: version1 replaced by version2
        // The root still holds C3 -> v6.
        assertTrue("Version6 found in workspace1", configService.isVersionInConfiguration(rootStream, conceptId3, version6Id)); // concept3: version6 in streams

        assertTrue("Version2 found in workspace1", configService.isVersionInConfiguration(rootStream, conceptId1, version2Id)); // concept1: version1 replaced by version2
        // The root's C2 -> v4.
        assertTrue("Version4 found in workspace1", configService.isVersionInConfiguration(rootStream, conceptId2, version4Id)); // concept2: version4 in current streams

        assertTrue("Version1 found in snapshot2", configService.isVersionInConfiguration(baseline2, conceptId1, version1Id));
        assertTrue("Version5 found in snapshot2", configService.isVersionInConfiguration(baseline2, conceptId2, version5Id));
        assertTrue("Version6 found in snapshot2", configService.isVersionInConfiguration(baseline2, conceptId3, version6Id));
        assertFalse("Version2 should not found in snapshot2", configService.isVersionInConfiguration(baseline2, conceptId1, version2Id));
        assertFalse("Version3 should not be found in snapshot2", configService.isVersionInConfiguration(baseline2, conceptId1, version3Id));
        // baseline2 has only v1, v5 and v6.
        assertFalse("Version4 should not be found in snapshot2", configService.isVersionInConfiguration(baseline2, conceptId2, version4Id));

        assertTrue("Version1 found in snapshot1", configService.isVersionInConfiguration(baseline1, conceptId1, version1Id));
        assertTrue("Version6 found in snapshot1", configService.isVersionInConfiguration(baseline1, conceptId3, version6Id));
        assertFalse("Version2 not found in snapshot1",  configService.isVersionInConfiguration(baseline1, conceptId1, version2Id));
        // baseline1 has only v1 and v6.
        assertFalse("Version4 not found in snapshot1", configService.isVersionInConfiguration(baseline1, conceptId2, version4Id));



        // create a change set on stream2
        String changeSet1 = configService.createChangeSet(stream2, changeSetId, changeSetId);

        // add version 7 of concept 2
        addSingleVersionToConfigurationUsingLocalConfigMgtService(changeSet1, conceptId2, version7Id);

        // changeset should contain version 7, version 6, and version 3
        assertTrue("Version7 found in changeset", configService.isVersionInConfiguration(changeSet1, conceptId2, version7Id));
        // The change set on stream2 overrides C2 with v7 and inherits C3 -> v6 and C1 -> v3 from
        // stream2.
        assertTrue("Version6 found in changeset", configService.isVersionInConfiguration(changeSet1, conceptId3, version6Id));
        assertTrue("Version3 found in changeset", configService.isVersionInConfiguration(changeSet1, conceptId1, version3Id));

        assertFalse("Version1 should not be found in changeset", configService.isVersionInConfiguration(changeSet1, conceptId1, version1Id));
        // The change set's v7 hides stream2's v5.
        assertFalse("Version5 should not be found in changeset", configService.isVersionInConfiguration(changeSet1, conceptId2, version5Id));
        assertFalse("Version2 should not be found in changeset", configService.isVersionInConfiguration(changeSet1, conceptId1, version2Id));
        // v4 exists only in the root stream.
        assertFalse("Version4 should not be found in changeset", configService.isVersionInConfiguration(changeSet1, conceptId2, version4Id));
    }

	/*
	 * Tests getting the versions of a set of concepts in streams and baselines
	 */
	public void testGetVersionsInConfiguration() throws TeamRepositoryException {		
		// First create some universal ids.
		String W1 = getUniqueName("testGetVersionsInConfiguration_workspace1");
		// Names for three streams, six baselines, five concepts and their versions; each is made
		// unique per run.
		String W1S1 = getUniqueName("testGetVersionsInConfiguration_W1S1");
		String W1S2 = getUniqueName("testGetVersionsInConfiguration_W1S2");
		String W1S3 = getUniqueName("testGetVersionsInConfiguration_W1S3");
		String W1S4 = getUniqueName("testGetVersionsInConfiguration_W1S4");
		String W2 = getUniqueName("testGetVersionsInConfiguration_workspace2");
		String W2S1 = getUniqueName("testGetVersionsInConfiguration_W2S1");
		String W2S2 = getUniqueName("testGetVersionsInConfiguration_W2S2");
		String W3 = getUniqueName("testGetVersionsInConfiguration_workspace3");
		String W3S1 = getUniqueName("testGetVersionsInConfiguration_W3S1");
		String W3S2 = getUniqueName("testGetVersionsInConfiguration_W3S2");
		String concept1 = getUniqueName("testGetVersionsInConfiguration_concept1");
		String concept2 = getUniqueName("testGetVersionsInConfiguration_concept2");
		String concept3 = getUniqueName("testGetVersionsInConfiguration_concept3");
		String concept4 = getUniqueName("testGetVersionsInConfiguration_concept4");
		String concept5 = getUniqueName("testGetVersionsInConfiguration_concept5");
		String C1V1 = getUniqueName("testGetVersionsInConfiguration_concept1V1");
		String C1V2 = getUniqueName("testGetVersionsInConfiguration_concept1V2");
		String C2V1 = getUniqueName("testGetVersionsInConfiguration_concept2V1");
		String C2V2 = getUniqueName("testGetVersionsInConfiguration_concept2V2");
		String C2V3 = getUniqueName("testGetVersionsInConfiguration_concept2V3");
		String C3V1 = getUniqueName("testGetVersionsInConfiguration_concept3V1");
		String C3V2 = getUniqueName("testGetVersionsInConfiguration_concept3V2");
		String C3V3 = getUniqueName("testGetVersionsInConfiguration_concept3V3");
		String C4V1 = getUniqueName("testGetVersionsInConfiguration_concept4V1");
		String C4V2 = getUniqueName("testGetVersionsInConfiguration_concept4V2");
		String C5V1 = getUniqueName("testGetVersionsInConfiguration_concept5V1");
		String C5V2 = getUniqueName("testGetVersionsInConfiguration_concept5V2");
		
		
		String rootComponentName = getUniqueName(getName() + "_component");
		// The whole tree lives under one new component.
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		// Create NW1 off of rootComponent
		String NW1 = configService.createRootStream(rootComponent, W1, W1);
		// Add versions concept1V1 and concept2V1
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, concept1, C1V1);
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, concept2, C2V1);

		// Create NW1S1 (W1S1) off NW1
		String NW1S1 = configService.createBaseline(NW1, W1S1, W1S1);
		
		// Add versions concept3V1 and concept4V1
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, concept3, C3V1);
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, concept4, C4V1);
		
		// Create NW1S2 (W1S2) off NW1
		String NW1S2 = configService.createBaseline(NW1, W1S2, W1S2);
		
		// Update concept1 to V2 (C1V2)
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, concept1, C1V2);
		// Update concept3 to V2 (C3V2)
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, concept3, C3V2);
		// Add version concept5V1
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, concept5, C5V1);
		
		// Create NW1S3 (W1S3)
		configService.createBaseline(NW1, W1S3, W1S3);
		
		// Update concept4 to version C4V2
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, concept4, C4V2);
		// Update concept3 to version C3V3
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, concept3, C3V3);
		
		// Create NW1S4 (W1S4)
		configService.createBaseline(NW1, W1S4, W1S4);
		
		// Update concept4 to version C4V2 (same version)
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, concept4, C4V2);		
		// Update concept5 to version C5V2
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, concept5, C5V2);
		
		// Create NW2 (W2) off NW1S1
		String NW2 = configService.createStreamFromBaseline(NW1S1, W2, W2);
		
		// Add concept3 V1 (C3V1)
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW2, concept3, C3V1);
		// Change version of concept2 to V2 (C2V2)
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW2, concept2, C2V2);
		
		// Create NW2S1 (W2S1)
		String NW2S1 = configService.createBaseline(NW2, W2S1, W2S1);
		
		// Add concept4 V1 (C4V1)
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW2, concept4, C4V1);
		// Add concept5 V1 (C5V1)
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW2, concept5, C5V1);
		// Update concept2 to V3 (C2V3)
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW2, concept2, C2V3);
		
		// Create NW2S2 (W2S2)
		configService.createBaseline(NW2, W2S2, W2S2);
		
		// Update concept4 to V2 (C4V2)
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW2, concept4, C4V2);
		// Update concept1 to V2 (C1V2)
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW2, concept1, C1V2);
		
		// Create NW3 (W3) off NW1S2 (W1S2)
		String NW3 = configService.createStreamFromBaseline(NW1S2, W3, W3);
		
		// Add concept1V2 (C1V2)
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW3, concept1, C1V2);
		// Add concept4V2 (C4V2)
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW3, concept4, C4V2);
		
		// Create NW3S1 (W3S1)
		String NW3S1 = configService.createBaseline(NW3, W3S1, W3S1);
		
		// Update concept3 to V2 (C3V2)
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW3, concept3, C3V2);
		// Add concept5 V1 (C5V1)
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW3, concept5, C5V1);
		
		// Create NW3S2 (W3S2)
		configService.createBaseline(NW3, W3S2, W3S2);
		
		// Update concept5 to V2 (C5V2)
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW3, concept5, C5V2);

		// Get versions of concept1 and conpcept5 in NW1
		List<String> conceptURIs = new ArrayList<String>(1);
		// Query of concept1 and concept5 in NW1, whose final state is C1V2, C2V1, C3V3, C4V2 and
		// C5V2.
		conceptURIs.add(concept1);
		conceptURIs.add(concept5);
		Map<String, IVersionInfo> result = configService.getVersionsInConfiguration(NW1, conceptURIs);
		assertTrue("Size of results is correct", result != null && result.size() == 2);
		IVersionInfo version1 = result.get(concept1);
		IVersionInfo version2 = result.get(concept5);
		assertTrue("Result has valid values", version1 != null && version2 != null);
		assertEquals(C1V2, version1.getVersion());
		// C5V2 is NW1's last update of concept5.
		assertEquals(C5V2, version2.getVersion());

		// Get versions of concept1, concept5, concept3 in NW2
		conceptURIs.clear();
		conceptURIs.add(concept1);
		conceptURIs.add(concept5);
		conceptURIs.add(concept3);
		// NW2 was forked from NW1S1 {C1V1, C2V1} and then set C3V1, C2V2, C4V1, C5V1, C2V3, C4V2
		// and C1V2.
		result = configService.getVersionsInConfiguration(NW2, conceptURIs);
		assertTrue("Size of results is correct", result != null && result.size() == 3);
		version1 = result.get(concept1);
		version2 = result.get(concept5);
		IVersionInfo version3 = result.get(concept3);
		assertTrue("Result has valid values", version1 != null && version2 != null && version3 != null);
		assertEquals(C1V2, version1.getVersion());
		// NW2's concept5 is its own C5V1, not NW1's C5V2.
		assertEquals(C5V1, version2.getVersion());
		// NW2's own C3V1.
		assertEquals(C3V1, version3.getVersion());

		// Get versions of concept1, concept2 in NW3	
		conceptURIs.clear();
		conceptURIs.add(concept1);
		conceptURIs.add(concept2);
		// NW3 was forked from NW1S2 {C1V1, C2V1, C3V1, C4V1}.
		result = configService.getVersionsInConfiguration(NW3, conceptURIs);
		assertTrue("Size of results is correct", result != null && result.size() == 2);
		version1 = result.get(concept1);
		version2 = result.get(concept2);
		assertTrue("Result has valid values", version1 != null && version2 != null);
		assertEquals(C1V2, version1.getVersion());
		// NW3 never changed concept2, so C2V1 comes from NW1S2.
		assertEquals(C2V1, version2.getVersion());
		
		// Get versions of concept1, concept2, concept3, concept4, concept5 in NW3S1
		conceptURIs.clear();
		conceptURIs.add(concept1);
		conceptURIs.add(concept2);
		conceptURIs.add(concept3);
		conceptURIs.add(concept4);
		conceptURIs.add(concept5);
		// NW3S1 was taken after NW3 set C1V2 and C4V2, but before it added concept5.
		result = configService.getVersionsInConfiguration(NW3S1, conceptURIs);
		// All five requested concepts are keys, even one with a null value.
		assertTrue("Size of results is correct", result != null && result.size() == 5);
		version1 = result.get(concept1);
		version2 = result.get(concept2);
		version3 = result.get(concept3);
		IVersionInfo version4 = result.get(concept4);
		IVersionInfo version5 = result.get(concept5);
		assertNotNull(version1);
		assertNotNull(version2);
		assertNotNull(version3);
		assertNotNull(version4);
		// concept5 was not yet in NW3 when NW3S1 was taken.
		assertNull(version5);
		assertEquals(C1V2, version1.getVersion());
		assertEquals(C2V1, version2.getVersion());
		assertEquals(C3V1, version3.getVersion());
		// NW3's own C4V2.
		assertEquals(C4V2, version4.getVersion());
		
		// Get versions of concept1, concept2, concept3, concept4, concept5 in NW2S1
		conceptURIs.clear();
		conceptURIs.add(concept1);
		conceptURIs.add(concept2);
		conceptURIs.add(concept3);
		conceptURIs.add(concept4);
		conceptURIs.add(concept5);
		// NW2S1 was taken after NW2 set C3V1 and C2V2.
		result = configService.getVersionsInConfiguration(NW2S1, conceptURIs);
		assertTrue("Size of results is correct", result != null && result.size() == 5);
		version1 = result.get(concept1);
		version2 = result.get(concept2);
		version3 = result.get(concept3);
		version4 = result.get(concept4);
		version5 = result.get(concept5);
		assertNotNull(version1);
		assertNotNull(version2);
		assertNotNull(version3);
		assertNull(version4);
		// concept4 and concept5 reached NW2 only after NW2S1.
		assertNull(version5);
		// concept1 is still C1V1, inherited from NW1S1.
		assertEquals(C1V1, version1.getVersion());
		assertEquals(C2V2, version2.getVersion());
		assertEquals(C3V1, version3.getVersion());
	}
	
	/*
	 * Tests functionality of getting mappings in a configuration that have changed since a 
	 * certain date
	 */
	public void testAdvancedGetNewMappingsSince() throws TeamRepositoryException, InterruptedException {
		// Create 1 workspace, 1 snapshot, and 1 change set
		
		// First create some universal ids.
		String W1 = getUniqueName("testGetNewMappingsSince_workspace1");
		// Names for one stream, one baseline, one change set, two concepts and their versions.
		String W1S1 = getUniqueName("testGetNewMappingsSince_snapshot1");
		String W1C1 = getUniqueName("testGetNewMappingsSince_changeset1");
		String concept1 = getUniqueName("testGetNewMappingsSince_concept1");
		String concept2 = getUniqueName("testGetNewMappingsSince_concept2");
		String C1V1 = getUniqueName("testGetNewMappingsSince_concept1V1");
		String C1V2 = getUniqueName("testGetNewMappingsSince_concept1V2");
		String C2V1 = getUniqueName("testGetNewMappingsSince_concept2V1");
		String C2V2 = getUniqueName("testGetNewMappingsSince_concept2V2");
		
		String rootComponentName = getUniqueName(getName() + "_component");
		// New component for this test.
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		// Create NW1 off of rootComponent
		String NW1 = configService.createRootStream(rootComponent, W1, W1);
				
		// Create timestamps for testing
		
		// Timestamp 1 happens before any versions are added
		long firstTimestamp = System.currentTimeMillis();
		// Sleep for 1000 milliseconds so the clock definitely has enough time to increment
		Thread.sleep(1000);
		
		// Holds each getNewMappingsSince result in turn.
		Map<String, IVersionInfo> newMappings = null;
		
		// Add concept1 v1
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, concept1, C1V1);
		// First timestamp is OLDER than mappings, so should produce 1 new mapping
		newMappings = configService.getNewMappingsSince(NW1, firstTimestamp);
		// One mapping added after firstTimestamp.
		assertEquals("Incorrect number of new mappings", 1, newMappings.size());
		// The reported version is C1V1.
		assertEquals("Correct version not found in mappings", C1V1, newMappings.get(concept1).getVersion());
		
		// Create timestamp 2 after first version has been added
		long secondTimestamp = System.currentTimeMillis();
		
		// Add concept2 v1
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, concept2, C2V1);
		// First timestamp is older than mappings, so should produce 2 new mapping
		newMappings = configService.getNewMappingsSince(NW1, firstTimestamp);
		// Since firstTimestamp both concepts are new.
		assertEquals("Incorrect number of new mappings", 2, newMappings.size());
		assertEquals("Correct version not found in mappings", C1V1, newMappings.get(concept1).getVersion());
		assertEquals("Correct version not found in mappings", C2V1, newMappings.get(concept2).getVersion());
		// Second timestamp is okay, so should produce 1 new mapping
		newMappings = configService.getNewMappingsSince(NW1, secondTimestamp);
		// secondTimestamp was taken after concept1's add, so only concept2 is new.
		assertEquals("Incorrect number of new mappings", 1, newMappings.size());
		// concept1 is absent, so get returns null.
		assertEquals("Version should not be found in mappings", null, newMappings.get(concept1));
		assertEquals("Correct version not found in mappings", C2V1, newMappings.get(concept2).getVersion());
		
		// Update concept1 to v2
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, concept1, C1V2);
		// First timestamp older than mappings, so should produce 2 new mapping
		newMappings = configService.getNewMappingsSince(NW1, firstTimestamp);
		// Still two concepts since firstTimestamp; concept1 now reports C1V2.
		assertEquals("Incorrect number of new mappings", 2, newMappings.size());
		assertEquals("Correct version not found in mappings", C1V2, newMappings.get(concept1).getVersion());
		assertEquals("Correct version not found in mappings", C2V1, newMappings.get(concept2).getVersion());
		// Second timestamp is okay, so should produce 2 new new mapping
		newMappings = configService.getNewMappingsSince(NW1, secondTimestamp);
		// concept1's update after secondTimestamp brings it back into that window: 2 mappings.
		assertEquals("Incorrect number of new mappings", 2, newMappings.size());
		assertEquals("Correct version not found in mappings", C1V2, newMappings.get(concept1).getVersion());
		assertEquals("Correct version not found in mappings", C2V1, newMappings.get(concept2).getVersion());
		
		// Create timestamp after last update
		long thirdTimestamp = System.currentTimeMillis();
		
		// Timestamp should be okay, so should produce 0 new mappings
		newMappings = configService.getNewMappingsSince(NW1, thirdTimestamp);
		// Nothing changed after thirdTimestamp.
		assertEquals("Incorrect number of new mappings", 0, newMappings.size());
		assertEquals("Correct version not found in mappings", null, newMappings.get(concept1));
		// Neither concept is reported.
		assertEquals("Correct version not found in mappings", null, newMappings.get(concept2));
		
		// Delete concept1
		
		ArrayList<String> removedConcepts = new ArrayList<String>(0);
		// The list's initial capacity of zero does not stop it growing.
		removedConcepts.add(concept1);
		// Removes concept1 from the stream.
		configService.updateConfiguration(NW1, "Removing stuff", null, removedConcepts, null);
		// First timestamp is older, so should produce 2 new mapping
		newMappings = configService.getNewMappingsSince(NW1, firstTimestamp);
		// Make sure concept1 is NULL
		assertEquals("Incorrect number of new mappings", 2, newMappings.size());
		// The map still has two entries: the removed concept1 with null and concept2 with C2V1.
		assertEquals("Correct version not found in mappings", null, newMappings.get(concept1));
		assertEquals("Correct version not found in mappings", C2V1, newMappings.get(concept2).getVersion());
		// Third timestamp is okay, so should produce 1 new mapping
		newMappings = configService.getNewMappingsSince(NW1, thirdTimestamp);
		// Since thirdTimestamp only the removal is new, reported as a null-valued entry.
		assertEquals("Incorrect number of new mappings", 1, newMappings.size());
		assertEquals("Correct version not found in mappings", null, newMappings.get(concept1));
		
		// Create change set
		String changeSet = configService.createChangeSet(NW1, W1C1, W1C1);
		// Ensure that 0 mappings exist in change set
		
		newMappings = configService.getNewMappingsSince(changeSet, firstTimestamp);
		// A new change set reports nothing new, even for the window that saw the stream's updates.
		assertEquals("Incorrect number of new mappings", 0, newMappings.size());
		
		// Create timestamp after change set creation
		long fourthTimestamp = System.currentTimeMillis();
		
		// Add a version to the change set
		addSingleVersionToConfigurationUsingLocalConfigMgtService(changeSet, concept2, C2V2);
		
		// First timestamp older, so should produce 1 new mapping
		newMappings = configService.getNewMappingsSince(changeSet, firstTimestamp);
		// The change set reports its own C2V2.
		assertEquals("Incorrect number of new mappings", 1, newMappings.size());
		assertEquals("Correct version not found in mappings", C2V2, newMappings.get(concept2).getVersion());
		
		// remove version from changeset
		removedConcepts.clear();
		removedConcepts.add(concept2);
		// Removes concept2 from the change set.
		configService.updateConfiguration(changeSet, "Removing Stuff", null, removedConcepts, null);
		// Fourth timestamp produces a removed mapping
		newMappings = configService.getNewMappingsSince(changeSet, fourthTimestamp);
		// Since fourthTimestamp the change set reports one entry.
		assertEquals("Incorrect number of new mappings", 1, newMappings.size());
		// That entry is the removal, with a null value.
		assertEquals("Correct version not found in mappings", null, newMappings.get(concept2));
		
		// complete change set
		configService.completeChangeSet(changeSet);
		try {
			// Fourth timestamp is OK, but the call should fail since this is now an immutable configuration
			newMappings = configService.getNewMappingsSince(changeSet, fourthTimestamp);
			fail("Should have failed calling getNewMappingsSince on immutable configuration");
		} catch (TeamRepositoryException e) {
			
		}
		
		// Create snapshot
		String snapshot1 = configService.createBaseline(NW1, W1S1, W1S1);
		
		try {
			// Fourth timestamp is OK, but the call should fail since this is now an immutable configuration
			newMappings = configService.getNewMappingsSince(snapshot1, fourthTimestamp);
			fail("Should have failed calling getNewMappingsSince on immutable configuration");
		} catch (TeamRepositoryException e) {
			
		}
		
	}
	
	/*
	 * Tests functionality of archiving a configuration
	 */
	public void testArchiveWorkspaceAndSnapshot() throws TeamRepositoryException {
		// First create some universal ids.
		String workspace1Id = getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_workspace1a");
		getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_workspace2");
		// Baseline names; the second and third topologies reuse snapshot1Id and snapshot2Id or
		// generate new ones.
		String snapshot1Id = getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_snapshot1");
		String snapshot2Id = getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_snapshot2");
		String conceptId = getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_concpet");
		String version1 = getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_version1");
		String version2 = getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_version2");
		String version3 = getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_version3");
		
		String rootComponentName = getUniqueName(getName() + "_component");
		// New component for this test.
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		// Create NW1 off of rootComponent
		String NW1 = configService.createRootStream(rootComponent, workspace1Id, workspace1Id);
		
		// Make sure that trying to add a child to an archived configuration fails
		
		// Add version1
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, conceptId, version1);

		// Starts unarchived.
		assertFalse(configService.isConfigurationArchived(NW1));
		configService.archiveConfiguration(NW1);
		// Archiving a stream with no children works.
		assertTrue(configService.isConfigurationArchived(NW1));
		
		try {
			// Create snapshot against archived configuration
			configService.createBaseline(NW1, snapshot1Id, snapshot1Id);
			fail("Should have failed to add child to archived configuration.");
		} catch (TeamRepositoryException e) {
			
		}
		
		// Set up configuration tree

		workspace1Id = getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_workspace1b");
		
		// Create NW1 off rootComponent
		NW1 = configService.createRootStream(rootComponent, workspace1Id, workspace1Id);
		
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, conceptId, version1);

		// Create snapshot 1 against workspace
		String NW2 = configService.createBaseline(NW1, snapshot1Id, snapshot1Id);
		
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, conceptId, version2);

		// Create snapshot 2 against workspace
		String NW3 = configService.createBaseline(NW1, snapshot2Id, snapshot2Id);
		
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, conceptId, version3);
		
		try {
			// Try to archive workspace while it still has snapshots 1 and 2
			configService.archiveConfiguration(NW1);
			fail("Should have failed trying to archive configuration with unarchived children");
		} catch (TeamRepositoryException e) {
			
		}
		
		// Archive snapshot 1
		configService.archiveConfiguration(NW2);
		try {
			// Try to archive workspace while it still has snapshot 2
			configService.archiveConfiguration(NW1);
			fail("Should have failed trying to archive configuration with unarchived children");
		} catch (TeamRepositoryException e) {
			
		}
		
		// Archive snapshot 2
		configService.archiveConfiguration(NW3);

		try {
			// Archive workspace now that both snapshots are archived
			configService.archiveConfiguration(NW1);
		} catch (TeamRepositoryException e) {
			
			fail("Should not have failed when archiving configuration with no unarchived children");
		}
		
		// Test isConfigurationArchived
		assertTrue(configService.isConfigurationArchived(NW1));
		
		
		
		// Create new topology - workspace 1 with a snapshot and a child workspace off that snapshot
		
		workspace1Id = getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_workspace1b");
		
		// Create NW1 off of rootComponent again
		NW1 = configService.createRootStream(rootComponent, workspace1Id, workspace1Id);
		
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, conceptId, version1);
		
		// Create snapshot 1 against workspace 1
		snapshot1Id = getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_snapshot1b");
		// snapshot1Id is regenerated so this baseline name does not repeat the earlier one.
		String snapshot1 = configService.createBaseline(NW1, snapshot1Id, snapshot1Id);
		
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, conceptId, version2);
		
		// Create child workspace off of snapshot 1
		String NW4 = configService.createStreamFromBaseline(snapshot1, "Child Stream", "Child Stream");
        
		// The fork gets its own version.
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW4, conceptId, version3);
		
		// Make sure can't archive snapshot 1 or workspace 1 while child workspace still active

		try {
			// Try to archive workspace 1 while it still has active grandchild
			configService.archiveConfiguration(NW1);
			fail("Should have failed trying to archive configuration with unarchived grandchildren");
		} catch (TeamRepositoryException e) {
			
		}
		
		try {
			// Try to archive snapshot 1 while it still has active child
			configService.archiveConfiguration(snapshot1);
			fail("Should have failed trying to archive configuration with unarchived child");
		} catch (TeamRepositoryException e) {
			
		}
		
		// Archive child workspace
		configService.archiveConfiguration(NW4);
		
		// Make sure child workspace is archived
		assertTrue(configService.isConfigurationArchived(NW4));
		
		// Now try to archive snapshot 1
		configService.archiveConfiguration(snapshot1);
		// Make sure it is archived
		assertTrue(configService.isConfigurationArchived(snapshot1));
		
		// Now also archive workspace 1
		configService.archiveConfiguration(NW1);
		// Make sure it is archived
		assertTrue(configService.isConfigurationArchived(NW1));
	}

	/**
	 * Archives a chain root -> baseline -> fork -> baseline from the bottom up, shows that no
	 * archived configuration below the root can be restored while its parent is archived, then
	 * restores them top down.
	 */
	public void testUnArchiveWorkspaceAndSnapshot() throws TeamRepositoryException {

		// let's create and archive a bunch of configurations
		String workspace1Id = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_workspace1a");
		String workspace2Id = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_workspace2");
		String snapshot1Id = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_snapshot1");
		String snapshot2Id = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_snapshot2");
		String conceptId = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_concpet");
		String version1 = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_version1");
		String version2 = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_version2");
		String version3 = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_version3");
		
		String rootComponentName = getUniqueName(getName() + "_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		// Root stream NW11 with version1.
		String NW11 = configService.createRootStream(rootComponent, workspace1Id, workspace1Id);
		this.addSingleVersionToConfigurationUsingLocalConfigMgtService( NW11, conceptId, version1 );
		// NW11S1 captures version1.
		String NW11S1 = configService.createBaseline(NW11, snapshot1Id, snapshot1Id);
		// now change the workspace again to get a third state
		this.addSingleVersionToConfigurationUsingLocalConfigMgtService( NW11, conceptId, version2 );
		
		// NW22 is forked from NW11S1.
		String NW22 = configService.createStreamFromBaseline(NW11S1, workspace2Id, workspace2Id);
        this.addSingleVersionToConfigurationUsingLocalConfigMgtService( NW22, conceptId, version1 );
        // NW22S2 is taken of NW22.
        String NW22S2 = configService.createBaseline(NW22, snapshot2Id, snapshot2Id);
        // now change the workspace again to get a third state
        this.addSingleVersionToConfigurationUsingLocalConfigMgtService( NW11, conceptId, version3 );

        // archive all of the configurations
        configService.archiveConfiguration(NW22S2);
        // Archive order goes from the deepest configuration up.
        configService.archiveConfiguration(NW22);
        configService.archiveConfiguration(NW11S1);
        configService.archiveConfiguration(NW11);
                
        // we should not be able to unarchive some of these guys 
        try {
        	// The parent NW22 is archived, so restoring NW22S2 must fail.
        	configService.restoreConfiguration(NW22S2);
        	fail("Should have failed trying to unarchive snapshot2Id with archived parents");
        } catch (TeamRepositoryException e) {}
        try {
            // The parent NW11S1 is archived, so restoring NW22 must fail.
            configService.restoreConfiguration(NW22);
        	fail("Should have failed trying to unarchive workspace2Id with archived parents");
        } catch (TeamRepositoryException e) {}
        try {
            // The parent NW11 is archived, so restoring NW11S1 must fail.
            configService.restoreConfiguration(NW11S1);
        	fail("Should have failed trying to unarchive snapshot1Id with archived parents");
        } catch (TeamRepositoryException e) {}
        
        // Let's make sure they are archived
        assertTrue(configService.isConfigurationArchived(NW11));
        assertTrue(configService.isConfigurationArchived(NW11S1));
        assertTrue(configService.isConfigurationArchived(NW22));
        
        // The failed restores left every configuration archived.
        assertTrue(configService.isConfigurationArchived(NW22S2));
        
        // Let's unarchive things in the proper order but again make sure they aren't archived
        configService.restoreConfiguration(NW11);
        // The root has no parent, so it can be restored first.
        assertFalse(configService.isConfigurationArchived(NW11));
        configService.restoreConfiguration(NW11S1);  
        assertFalse(configService.isConfigurationArchived(NW11S1));
        configService.restoreConfiguration(NW22);
        assertFalse(configService.isConfigurationArchived(NW22));
        configService.restoreConfiguration(NW22S2);   
        // Restoring top down succeeds at every level.
        assertFalse(configService.isConfigurationArchived(NW22S2));

	}

	/**
	 * Covers adding and removing dependencies, that baselines copy a stream's dependencies, that
	 * forks inherit them, that adding a baseline of the same stream replaces the inherited ones,
	 * that a baseline of a dependent stream reports the dependency's own dependencies too, and
	 * that archived streams reject new dependencies.
	 */
	public void testDependencies() throws Exception  {
		String W1 = getUniqueName("testDependencies_workspace1");
		String W2 = getUniqueName("testDependencies_workspace2");
		String W1S1 = getUniqueName("testDependencies_snapshot1");
		String W1S2 = getUniqueName("testDependencies_snapshot2");
		String W1S3 = getUniqueName("testDependencies_snapshot13");
		String W2S1 = getUniqueName("testDependencies_snapshot3");
		String W2S2 = getUniqueName("testDependencies_snapshot4");
		String archivedWorkspace = getUniqueName("testDependencies_archivedWorkspace");
		
		
		String rootComponentName = getUniqueName(getName() + "_component");
		// New component for this test.
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		String NW1 = configService.createRootStream(rootComponent, W1, W1);
		// NW1's two baselines are created here; the test never uses them again.
		configService.createBaseline(NW1, W1S1, W1S1);
		configService.createBaseline(NW1, W1S2, W1S2);
		
		String NW2 = configService.createRootStream(rootComponent, W2, W2);
		String NW2S1 = configService.createBaseline(NW2, W2S1, W2S1);
		// NW2's baselines serve as dependency targets.
		String NW2S2 = configService.createBaseline(NW2, W2S2, W2S2);
		
		try {
			// A null dependency throws IllegalArgumentException, not a TeamRepositoryException.
			configService.addDependency(NW1, null);
			fail("Should have thrown an exception with null dependency");
		} catch (IllegalArgumentException e) {}
		try {
			// add a nonsense dependency
			configService.addDependency(NW1, "Jordan Bad Snapshot");
			fail("Should have thrown an exception with invalid dependency");
		} catch (TeamRepositoryException e) {}
		
		
		// we should be able to add a dependency to any configuration
		// even after the fact. Lets try a few of those
		configService.addDependency(NW1, NW2S1);
		// A dependency can be added to a stream at any time.
		assertTrue(configService.getDependencies(NW1).contains(NW2S1));
		    
		configService.addDependency(NW1, NW2S2);
		Collection<String> dependencies = configService.getDependencies(NW1);
		assertTrue(dependencies != null && dependencies.size() == 2);
		// Both NW2 baselines are listed.
		assertTrue(dependencies.contains(NW2S1) && dependencies.contains(NW2S2));
		
		configService.removeDependency(NW1, NW2S2);
		dependencies = configService.getDependencies(NW1);
		assertTrue(dependencies != null && dependencies.size() == 1);
		// Removing one leaves the other.
		assertTrue(dependencies.contains(NW2S1));
		
		configService.removeDependency(NW1, NW2S1);
		dependencies = configService.getDependencies(NW1);
		// After both removals an empty collection is returned, not null.
		assertTrue(dependencies != null && dependencies.size() == 0);
		
		
		
		configService.addDependency(NW1, NW2S1);
		// The same two dependencies are added again.
		configService.addDependency(NW1, NW2S2);
        
		dependencies = configService.getDependencies(NW1);
		assertTrue(dependencies != null && dependencies.size() == 2);
		assertTrue(dependencies.contains(NW2S1) && dependencies.contains(NW2S2));
		
		// if we create a snapshot we should keep the dependencies
		String NW1S3 = configService.createBaseline(NW1, W1S3, W1S3);
		
 		dependencies = configService.getDependencies(NW1S3);
		assertTrue(dependencies != null && dependencies.size() == 2);
		// The baseline of NW1 copies its two dependencies.
		assertTrue(dependencies.contains(NW2S1) && dependencies.contains(NW2S2));
		
		// if we remove the dependencies from the workspace
		// any subsequent snapshot should not have the dependencies
		//   except for the old (should have the dependencies)
		configService.removeDependency(NW1, NW2S1);
		configService.removeDependency(NW1, NW2S2);
		dependencies = configService.getDependencies(NW1);
		// NW1 no longer lists any.
		assertTrue(dependencies != null && dependencies.size() == 0);
		dependencies = configService.getDependencies(NW1S3);
		assertTrue(dependencies != null && dependencies.size() == 2);
		// The baseline taken earlier keeps its copies.
		assertTrue(dependencies.contains(NW2S1) && dependencies.contains(NW2S2));
		
		
		// a fork should inherit the dependencies of the parent
		String W3 = this.getUniqueName("testDependencies_workspace3");
		String NW3 = configService.createStreamFromBaseline(NW1S3, W3, W3);
		dependencies = configService.getDependencies(NW3);
		assertTrue(dependencies != null && dependencies.size() == 2);
		// NW3, forked from NW1S3, inherits both dependencies.
		assertTrue(dependencies.contains(NW2S1) && dependencies.contains(NW2S2));

		// if I add specific baselines on workspace 2 I should get the baselines 
		String W2S3 = this.getUniqueName("testDependencies_snapshot23");
		String NW2S3 = configService.createBaseline(NW2, W2S3, W2S3);
		// NW2S3 is a newer baseline of the same NW2.
		configService.addDependency(NW3, NW2S3);
		
		
		dependencies = configService.getDependencies(NW3);
		assertTrue(dependencies != null && dependencies.size() == 1);
		// After the add only NW2S3 is listed; the two inherited NW2 baselines are no longer
		// reported.
		assertTrue(dependencies.contains(NW2S3));
		
		// if we capture a configuration based on the target
		// we should get that also...
		
		String W3S1 = this.getUniqueName("testDependencies_snapshot31");
		String NW3S1 = configService.createBaseline(NW3, W3S1, W3S1);
		dependencies = configService.getDependencies(NW3S1);
		assertTrue(dependencies != null && dependencies.size() == 1);
		// A baseline of NW3 copies the NW2S3 dependency.
		assertTrue(dependencies.contains(NW2S3));
		
		
		
		// if we remove the baselines from the target we should
		// get the state of the target instead
		configService.removeDependency(NW3, NW2S3);
		dependencies = configService.getDependencies(NW3);
		
		assertTrue(dependencies != null && dependencies.size() == 2);
		// Removing NW2S3 brings back the two inherited NW2 baselines.
		assertTrue(dependencies.contains(NW2S1) && dependencies.contains(NW2S2));
		
		// but snapshots created from the targets should be wiped out of 
		// that state
		String W3S2 = this.getUniqueName("testDependencies_snapshot32");
		String NW3S2 = configService.createBaseline(NW3, W3S2, W3S2);
		dependencies = configService.getDependencies(NW3S2);
		assertTrue(dependencies != null && dependencies.size() == 2);
		// A new baseline of NW3 copies that restored pair.
		assertTrue(dependencies.contains(NW2S1) && dependencies.contains(NW2S2));
		
		
		// let's add some more level interaction
		
		String W4 = this.getUniqueName("testDependencies_workspace4");
		String W5 = this.getUniqueName("testDependencies_workspace5");
		String W5S1 = this.getUniqueName("testDependencies_snapshot51");
		configService.createRootStream(rootComponent, W4, W4);
		// NW5 is a new root stream.
		String NW5 = configService.createRootStream(rootComponent, W5, W5);
		

		
		// NW5 depends on NW3S2, which has its own two dependencies.
		configService.addDependency(NW5, NW3S2);
		
		// now add a snapshot for the parent
		String NW5S1 = configService.createBaseline(NW5, W5S1, W5S1);
		dependencies = configService.getDependencies(NW5S1);
		assertTrue(dependencies != null && dependencies.size() == 3);
		// NW5S1 reports three: NW3S2 plus NW3S2's own NW2S1 and NW2S2.
		assertTrue(dependencies.contains(NW2S1) && dependencies.contains(NW2S2) && dependencies.contains(NW3S2));
		
		
        
		String archiveStream = configService.createRootStream(rootComponent, archivedWorkspace, archivedWorkspace);
		// The stream is archived before the dependency attempt.
		configService.archiveConfiguration(archiveStream);
		try {
        	  // Adding a dependency to an archived stream must fail.
        	  configService.addDependency(archiveStream, NW2S1);
              fail("Should have failed trying to add a dependency to an archived configuration");
        } catch (TeamRepositoryException e) {} 
		
	}

	
	/**
	 * Dependencies widen query scope and version lookup: an empty stream sees nothing, after a
	 * dependency on a baseline it sees that baseline's versions, its own mapping of a concept
	 * overrides the dependency, and removing the dependency leaves only its own mapping.
	 */
	public void testDependencySearches() throws Exception  {
		String W1 = getUniqueName("testDependencySearches_workspace1");
		String W1S1 = getUniqueName("testDependencySearches_snapshot1");
		
		String C1 = getUniqueName("testDependencySearches_concept1");
		String C2 = getUniqueName("testDependencySearches_concept2");
		
		String V1 = getUniqueName("testDependencySearches_version1");
		String V2 = getUniqueName("testDependencySearches_version2");
		String V3 = getUniqueName("testDependencySearches_version3");
		
		
		String testWorkspace = getUniqueName("testDependencySearches_testWorkspace");
		
		
		String rootComponentName = getUniqueName(getName() + "_component");
		// New component for this test.
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		// create two workspaces and a snapshot, and let's add some versions
		String NW1 = configService.createRootStream(rootComponent, testWorkspace, testWorkspace);
		
		// NW2 holds the versions that NW1 will reach through the dependency.
		String NW2 = configService.createRootStream(rootComponent, W1, W1);
		// version in workspace 2
		this.addSingleVersionToConfigurationUsingLocalConfigMgtService( NW2, C1, V1 );
		this.addSingleVersionToConfigurationUsingLocalConfigMgtService( NW2, C2, V2 );
		// NW2S1 captures C1 -> V1 and C2 -> V2.
		String NW2S1 = configService.createBaseline(NW2, W1S1, W1S1);
		
		// configurations to search against
		List<String> configurations= new ArrayList<String>(1);
		configurations.add(NW1);
		
		IQueryFilterExecutor executor = this.internalConfigService.getQueryFilterExecutor(configurations);
		// NW1 is empty, so neither version is in scope; the positive check after the dependency is
		// added shows the versions' storage URIs equal V1 and V2.
		assertFalse(executor.checkQueryScopeFor(V1));
		assertFalse(executor.checkQueryScopeFor(V2));	
		
		// now let's try with concepts -- we should get nulls since NW1 is empty
		List<String> conceptURIs = new ArrayList<String>(2);
		conceptURIs.add(C1);
		conceptURIs.add(C2);
		Map<String,IVersionInfo> versionsInConfiguration = configService.getVersionsInConfiguration(NW1, conceptURIs);
		assertEquals(null, versionsInConfiguration.get(C1));
		// No dependency yet, so both lookups give null.
		assertEquals(null, versionsInConfiguration.get(C2));
		
		
		// now add a dependency from NW1 to NW2S1 -- we should be able to track to that version
		configService.addDependency(NW1, NW2S1);
		
		// now let's try to find the versions again
		executor = this.internalConfigService.getQueryFilterExecutor(configurations);
		// The executor is rebuilt after the change and now sees both versions.
		assertTrue(executor.checkQueryScopeFor(V1));
		assertTrue(executor.checkQueryScopeFor(V2));	
		
		// now let's try with the concepts -- we should get the versions out
		versionsInConfiguration = configService.getVersionsInConfiguration(NW1, conceptURIs);
		assertTrue(versionsInConfiguration.containsKey(C1));
		assertTrue(versionsInConfiguration.get(C1).getVersion().equals(V1));
		assertTrue(versionsInConfiguration.containsKey(C2));
		// The lookup also resolves through the dependency.
		assertTrue(versionsInConfiguration.get(C2).getVersion().equals(V2));
		
		// now if we change c1 in NW1 we should force the dependencies to be taken into account
		this.addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, C1, V3);
		// C1 -> V3 is set in NW1 through both superclass helpers.
		addSingleVersionToConfiguration(NW1, C1, V3);
		
		executor = this.internalConfigService.getQueryFilterExecutor(configurations);
		// NW1's own C1 -> V3 takes precedence, so V1 from the dependency drops out of scope.
		assertFalse(executor.checkQueryScopeFor(V1));
		// C2, untouched in NW1, still comes from the dependency.
		assertTrue(executor.checkQueryScopeFor(V2));	
		
		// now let's try with the concepts -- we should get the versions out
		versionsInConfiguration = configService.getVersionsInConfiguration(NW1, conceptURIs);
		assertTrue(versionsInConfiguration.containsKey(C1));
		// C1 now resolves to NW1's V3.
		assertTrue(versionsInConfiguration.get(C1).getVersion().equals(V3));
		assertTrue(versionsInConfiguration.containsKey(C2));
		assertTrue(versionsInConfiguration.get(C2).getVersion().equals(V2));
		
		// let's now remove the dependency when V1 is still in
		// the component list
		configService.removeDependency(NW1, NW2S1);
		
	    // now let's try to find the versions again
		executor = this.internalConfigService.getQueryFilterExecutor(configurations);
		assertFalse(executor.checkQueryScopeFor(V1));
		assertFalse(executor.checkQueryScopeFor(V2));	
		// Only NW1's own V3 stays in scope.
		assertTrue(executor.checkQueryScopeFor(V3));	
		
		// now let's try with the concepts -- we should get the versions out
		versionsInConfiguration = configService.getVersionsInConfiguration(NW1, conceptURIs);
		assertTrue(versionsInConfiguration.containsKey(C1));
		assertEquals(V3, versionsInConfiguration.get(C1).getVersion());
		// C2 came only from the dependency and is now null.
		assertEquals(null, versionsInConfiguration.get(C2));
		
	}
	
	/**
	 * The bulk form of testDependencySearches: the same steps, checking returned lists of wrapped
	 * versions and their sizes.
	 */
	public void testDependencySearches__Batch_Item347271() throws Exception  {
		String W1 = getUniqueName("testDependencySearches_workspace1");
		String W1S1 = getUniqueName("testDependencySearches_snapshot1");
		
		String C1 = getUniqueName("testDependencySearches_concept1");
		String C2 = getUniqueName("testDependencySearches_concept2");
		
		String V1 = getUniqueName("testDependencySearches_version1");
		String V2 = getUniqueName("testDependencySearches_version2");
		String V3 = getUniqueName("testDependencySearches_version3");
		String testWorkspace = getUniqueName("testDependencySearches_testWorkspace");
		
		
		String rootComponentName = getUniqueName(getName() + "_component");
		// New component for this test.
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		// create two workspaces and a snapshot, and let's add some versions
		String NW1 = configService.createRootStream(rootComponent, testWorkspace, testWorkspace);
		
		String NW2 = configService.createRootStream(rootComponent, W1, W1);
		// version in workspace 2
		this.addSingleVersionToConfigurationUsingLocalConfigMgtService( NW2, C1, V1 );
		this.addSingleVersionToConfigurationUsingLocalConfigMgtService( NW2, C2, V2 );
		// NW2S1 captures C1 -> V1 and C2 -> V2.
		String NW2S1 = configService.createBaseline(NW2, W1S1, W1S1);
		
		
		// versions to search for
		ArrayList<IQueryFilterExecutorBulkElement> versionsToCheck = new ArrayList<IQueryFilterExecutorBulkElement>();
		StringURIWrapper V1Elem = new StringURIWrapper(V1);
		StringURIWrapper V2Elem = new StringURIWrapper(V2);
		// Wrappers for V1 and V2; V3 is added to the list later.
		versionsToCheck.add(V1Elem);
		versionsToCheck.add(V2Elem);
		
		// configurations to search against
		List<String> configurations= new ArrayList<String>(1);
		configurations.add(NW1);
		
		
		IQueryFilterExecutor executor = this.internalConfigService.getQueryFilterExecutor(configurations);
		List<IQueryFilterExecutorBulkElement> result = executor.checkQueryScopeFor(versionsToCheck);
		assertFalse(result.contains(V1Elem));
		assertFalse(result.contains(V2Elem));
		// NW1 is empty, so nothing is returned.
		assertEquals(0, result.size());
		
		// now let's try with concepts -- we should get nulls since NW1 is empty
		List<String> conceptURIs = new ArrayList<String>(2);
		conceptURIs.add(C1);
		conceptURIs.add(C2);
		Map<String,IVersionInfo> versionsInConfiguration = configService.getVersionsInConfiguration(NW1, conceptURIs);
		assertEquals(null, versionsInConfiguration.get(C1));
		assertEquals(null, versionsInConfiguration.get(C2));
		
		// now add a dependency from NW1 to NW2S1 -- we should be able to track to that version
		configService.addDependency(NW1, NW2S1);
		
		// now let's try to find the versions again
		executor = this.internalConfigService.getQueryFilterExecutor(configurations);
		result = executor.checkQueryScopeFor(versionsToCheck);
		assertTrue(result.contains(V1Elem));
		assertTrue(result.contains(V2Elem));
		// After the dependency both wrapped versions are returned.
		assertEquals(2, result.size());	
		
		// now let's try with the concepts -- we should get the versions out
		versionsInConfiguration = configService.getVersionsInConfiguration(NW1, conceptURIs);
		assertTrue(versionsInConfiguration.containsKey(C1));
		assertTrue(versionsInConfiguration.get(C1).getVersion().equals(V1));
		assertTrue(versionsInConfiguration.containsKey(C2));
		assertTrue(versionsInConfiguration.get(C2).getVersion().equals(V2));
		
		// now if we change c1 in NW1 we should force the dependencies to be taken into account
		this.addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, C1, V3);
		addSingleVersionToConfiguration(NW1, C1, V3);
		
		executor = this.internalConfigService.getQueryFilterExecutor(configurations);
		result = executor.checkQueryScopeFor(versionsToCheck);
		assertFalse(result.contains(V1Elem));
		assertTrue(result.contains(V2Elem));
		// NW1's own C1 -> V3 hides V1; V2 remains.
		assertEquals(1, result.size());
		
		// now let's try with the concepts -- we should get the versions out
		versionsInConfiguration = configService.getVersionsInConfiguration(NW1, conceptURIs);
		assertTrue(versionsInConfiguration.containsKey(C1));
		assertTrue(versionsInConfiguration.get(C1).getVersion().equals(V3));
		assertTrue(versionsInConfiguration.containsKey(C2));
		assertTrue(versionsInConfiguration.get(C2).getVersion().equals(V2));
		
		// let's now remove the dependency when V1 is still in
		// the component list
		configService.removeDependency(NW1, NW2S1);
			
		StringURIWrapper V3Elem = new StringURIWrapper(V3);
		// V3 is added to the checked list only after the dependency is removed.
		versionsToCheck.add(V3Elem);
		
	    // now let's try to find the versions again
		executor = this.internalConfigService.getQueryFilterExecutor(configurations);
		result = executor.checkQueryScopeFor(versionsToCheck);
		assertFalse(result.contains(V1Elem));
		assertFalse(result.contains(V2Elem));
		assertTrue(result.contains(V3Elem));
		// Only V3, from NW1's own mapping, is in scope.
		assertEquals(1, result.size());
		
		
		// now let's try with the concepts -- we should get the versions out
		versionsInConfiguration = configService.getVersionsInConfiguration(NW1, conceptURIs);
		assertTrue(versionsInConfiguration.containsKey(C1));
		assertEquals(V3, versionsInConfiguration.get(C1).getVersion());
		// C2 is no longer resolved.
		assertEquals(null, versionsInConfiguration.get(C2));
			
	}
    
    
    /**
     * Shows when updateConfigurationNameAndDescription is refused: a null name and description, or
     * both equal to the current values. Changing either one is accepted, and an archived baseline
     * can still be renamed.
     */
    public void testUpdateConfigurationDetails() throws Exception {
        
        String rootComponentName = getUniqueName(getName() + "_component");
        // A random context is given to the component.
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, UUID.generate());
                
        String configName = getUniqueName(getName() + "_rootStream");
        String configId = configService.createRootStream(rootComponent, configName, configName);
        
        String configIdAfterUpdate1 = configName + "_updated1";
        String configIdAfterUpdate2 = configName + "_updated2";
        
        String configurationTitle = configService.getConfigurationTitle(configId);
        // The title starts as the given name.
        assertEquals(configName, configurationTitle);
        
        try {
            // A null name and description are rejected.
            internalConfigService.updateConfigurationNameAndDescription(configId, null, null);
            fail();
        } catch (TeamRepositoryException e) {
            //ok
        }
        
        try {
            // The current name and description together are rejected as no change.
            internalConfigService.updateConfigurationNameAndDescription(configId, configName, configName);
            fail();
        } catch (TeamRepositoryException e) {
            //ok
        }
        
        try {
            // A new name with the old description is accepted.
            internalConfigService.updateConfigurationNameAndDescription(configId, configIdAfterUpdate1, configName);
        } catch (TeamRepositoryException e) {
            fail();
        }
        
        // The name now equals the current one and only the description changes; this is accepted
        // too.
        internalConfigService.updateConfigurationNameAndDescription(configId, configIdAfterUpdate1, configIdAfterUpdate1);
        
        Map<String, IConfigurationDetails> configurationDetails = configService.getConfigurationDetails(Collections.singleton(configId));
        IConfigurationDetails configuration = configurationDetails.get(configId);
        assertEquals(configIdAfterUpdate1, configuration.getTitle());
        // Both fields are read back through the configuration details.
        assertEquals(configIdAfterUpdate1, configuration.getDescription());
        
        
        internalConfigService.updateConfigurationNameAndDescription(configId, configIdAfterUpdate2, configIdAfterUpdate2);
        
        configurationDetails = configService.getConfigurationDetails(Collections.singleton(configId));
        configuration = configurationDetails.get(configId);
        assertEquals(configIdAfterUpdate2, configuration.getTitle());
        // A second rename with both fields changed.
        assertEquals(configIdAfterUpdate2, configuration.getDescription());
        
        try {
            // Repeating the current values is refused again; any exception is accepted.
            internalConfigService.updateConfigurationNameAndDescription(configId, configIdAfterUpdate2, configIdAfterUpdate2);
            fail("Can't update with same name/description");
        } catch (Exception e) {
            
        }
        
        String baselineName = uniqueName("baseline");
        String bdescription = uniqueName("desc1");
        // A baseline of the renamed stream, with its own title and description.
        String baseline = configService.createBaseline(configId, baselineName, bdescription);
        
        configurationDetails = configService.getConfigurationDetails(Collections.singleton(baseline));
        
        configuration = configurationDetails.get(baseline);
        assertEquals(baselineName, configuration.getTitle());
        // The baseline reports its creation-time title and description.
        assertEquals(bdescription, configuration.getDescription());
        
        String baselineName2 = uniqueName("baseline2");
        String bdescription2 = uniqueName("desc2");
        // Baselines can be renamed too.
        internalConfigService.updateConfigurationNameAndDescription(baseline, baselineName2, bdescription2);
        
        configurationDetails = configService.getConfigurationDetails(Collections.singleton(baseline));
        
        configuration = configurationDetails.get(baseline);
        assertEquals(baselineName2, configuration.getTitle());
        // The new values are read back.
        assertEquals(bdescription2, configuration.getDescription());
        
        // The baseline is archived before the next rename.
        configService.archiveConfiguration(baseline);
        
        // Renaming still works on an archived baseline, here back to its first values.
        internalConfigService.updateConfigurationNameAndDescription(baseline, baselineName, bdescription);
        configurationDetails = configService.getConfigurationDetails(Collections.singleton(baseline));
        
        configuration = configurationDetails.get(baseline);
        assertEquals(baselineName, configuration.getTitle());
        // The archived baseline reports the restored values.
        assertEquals(bdescription, configuration.getDescription());
    }
    
    /**
     * A change-set rename must reject null and the current name and accept any new name, which
     * getChangeSetTitle then returns.
     */
    public void testUpdateChangeSetInfo() throws Exception {
    
        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        
        String rootStreamName = getUniqueName(getName() + "_rootStream");
        String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");
        
        String testChangeSetName = getUniqueName(getName() + "_testChangeSet");
        String testChangeSetNameUpdated1 = testChangeSetName + "_updated1";
        String testChangeSetNameUpdated2 = testChangeSetName + "_updated2";
        // Title and description both start as testChangeSetName.
        String testChangeSet = configService.createChangeSet(rootStream, testChangeSetName, testChangeSetName);
        
        try {
            // A null name is rejected.
            internalConfigService.updateChangeSetName(testChangeSet, null);
            fail();
        } catch (TeamRepositoryException e) {
            //ok
        }
        
        try {
            // The current name is rejected as no change.
            internalConfigService.updateChangeSetName(testChangeSet, testChangeSetName);
            fail();
        } catch (TeamRepositoryException e) {
            //ok
        }
        
        internalConfigService.updateChangeSetName(testChangeSet, testChangeSetNameUpdated1);
        // The first rename is read back.
        assertEquals(testChangeSetNameUpdated1, internalConfigService.getChangeSetTitle(testChangeSet));
        
        internalConfigService.updateChangeSetName(testChangeSet, testChangeSetNameUpdated2);
        // A second rename replaces the first.
        assertEquals(testChangeSetNameUpdated2, internalConfigService.getChangeSetTitle(testChangeSet));
    }
    
    
    /**
     * Runs the change-set dependency task synchronously for the given IDs; tests switch tasks to
     * JUnit mode with setTasksinJunitMode(true) before relying on this. A registry lookup failure
     * is only printed, so the test goes on and its later assertions decide the outcome.
     */
    protected void waitForChangeSetDependenciesToBeCalculated(List<String> changeSetIds) throws TeamRepositoryException {      
        try {
            // The task instance is obtained from the test host by its extension interface and
            // class.
            ChangeSetDependencyUpdatesAsyncTask task = getTestHostService().getExtensionServiceToTest(
                     IAsynchronousTask.class, ChangeSetDependencyUpdatesAsyncTask.class);
            // Processes exactly the listed change sets before returning.
            task.runFromJunitTask(changeSetIds);      
    
        } catch (TeamServiceRegistryException e) {
            // Printed only; callers see no exception from a failed lookup.
            e.printStackTrace();
        }
    }
    
    
    /**
     * Runs, in order, the change-event task for the given update, the unreferenced-versions
     * updater, and the dependency task for the update's change set. With a null update both lists
     * stay empty, yet all three tasks still run, which
     * testGetUnreferencedStorageURLsDiscardedChangeSet uses after a discard.
     */
    protected void waitForBackGroundJobsToBeCompleted(UnReferencedVersionsToConsider update) throws TeamRepositoryException {
        
        // Capacity one: at most one update record is added.
        ArrayList<UnReferencedVersionsToConsider> updateJobs = new ArrayList<UnReferencedVersionsToConsider>(1);
        if (update != null) {
            updateJobs.add(update);
        }
        
        ArrayList<String> changeSetIds = new ArrayList<String>(1);
        if (update != null) {
            // The change-set ID is read from the update record's public field.
            changeSetIds.add(update.changeSetId);
        }
        
        try {
           CreateChangeEventForConfigUpdatesAsyncTask task1= getTestHostService().getExtensionServiceToTest(
                    IAsynchronousTask.class, CreateChangeEventForConfigUpdatesAsyncTask.class);
            
            // Change events for the given updates are created first.
            task1.runFromJunitTask(updateJobs);      
           
            UnReferencedVersionsUpdater task2 = getTestHostService().getExtensionServiceToTest(
                    IAsynchronousTask.class, UnReferencedVersionsUpdater.class);
           
            // The unreferenced-versions pass takes no arguments.
            task2.runFromJunitTask();
     
           ChangeSetDependencyUpdatesAsyncTask task3 = getTestHostService().getExtensionServiceToTest(
                    IAsynchronousTask.class, ChangeSetDependencyUpdatesAsyncTask.class);
           
           // Dependencies are computed last, for the update's change set only.
           task3.runFromJunitTask(changeSetIds);      
           
        } catch (TeamServiceRegistryException e) {
            // A lookup failure stops the remaining tasks in this call and is only printed.
            e.printStackTrace();
        }     
    }   
    
    /**
     * Turns JUnit-driven execution on or off for all three background tasks; tests pass true
     * before driving the tasks themselves and false to restore normal execution. All lookups share
     * one try, so a failure stops the remaining toggles and is only printed.
     */
    protected void setTasksinJunitMode(boolean enable) {
      try {
          UnReferencedVersionsUpdater task1 = getTestHostService().getExtensionServiceToTest(
                  IAsynchronousTask.class, UnReferencedVersionsUpdater.class);
          
          // The unreferenced-versions updater is toggled first.
          task1.enableOrDisableExecutionFromJunit(enable);
          
          CreateChangeEventForConfigUpdatesAsyncTask task2 = getTestHostService().getExtensionServiceToTest(
                  IAsynchronousTask.class, CreateChangeEventForConfigUpdatesAsyncTask.class);
          
          // Then the change-event task.
          task2.enableOrDisableExecutionFromJunit(enable);
          
          ChangeSetDependencyUpdatesAsyncTask task = getTestHostService().getExtensionServiceToTest(
                  IAsynchronousTask.class, ChangeSetDependencyUpdatesAsyncTask.class);
         
          // Finally the change-set dependency task.
          task.enableOrDisableExecutionFromJunit(enable);
      } catch (TeamServiceRegistryException e) {
          e.printStackTrace();
      }
    }
    
    /**
     * Checks that sourceChangeSetId is a key of changeSetInfo, then returns whether
     * valueChangeSetId is among the ChangeSets listed under it, matched by getId(). Null arguments
     * or a missing key fail the test here instead of returning false.
     */
    private boolean validate(Map<String, Collection<ChangeSet>>changeSetInfo, String sourceChangeSetId, String valueChangeSetId) {
        assertTrue(changeSetInfo != null && sourceChangeSetId != null && valueChangeSetId != null);
        // A missing source key fails immediately, before any search.
        assertTrue(changeSetInfo.containsKey(sourceChangeSetId));       
        Collection<ChangeSet> collection = changeSetInfo.get(sourceChangeSetId);
        boolean doesExist = false;
        for(ChangeSet change : collection) {
             // Dependencies are matched by their string IDs, not by object identity.
             if(change.getId().equals(valueChangeSetId)) { 
                 doesExist = true;
                 break; }        
        }
        // Callers wrap this result in assertTrue.
        return doesExist;
    }
}
