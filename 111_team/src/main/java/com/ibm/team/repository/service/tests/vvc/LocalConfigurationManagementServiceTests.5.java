package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.ImmutableConfigurationException;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tests the ILocalConfigurationManagementService
 *  
 */
@Secure
public class LocalConfigurationManagementServiceTests extends AbstractVVCServiceTest {
	
    ILocalConfigurationManagementService configService;
    IInternalConfigurationManagementService internalConfigService;
    

    /**
     * Drives a change set through open, completed and committed. It checks that the commit records
     * a dependency on the earlier change set touching the same concept, and that the committed
     * version lands on the stream.
     */
    public void testExplicitChangeSetDependencyAndVersions() throws TeamRepositoryException {
    	// Local versioning is a server setting. When it is off, the test returns early and passes
    	// without checking anything.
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
        // Updating the stream directly produces a committed change set. Its id becomes changeSet1,
        // the dependency target checked at 105.
        String changeSet1 = this.internalConfigService.internalUpdateConfiguration(rootStream, addedVersions, null, null, "Adding C1V1");
        
        // Wait for the ChangeSetDependency calculator to process the changeset as it was committed
        List<String> changeSetIds = new ArrayList<String>(1);
        changeSetIds.add(changeSet1);
        // changeSet1 must be fully processed before changeSet2 is committed. Otherwise the
        // dependency from changeSet2 to changeSet1 may not be found.
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);
        
    	// Create another changeset
    	String changeSet2 = this.configService.createChangeSet(rootStream, "ChangeSet2", "ChangeSet2");
    	ChangeSet internalChangeSet2 = this.internalConfigService.getInternalChangeSet(changeSet2);
    	assertTrue(internalChangeSet2 != null && internalChangeSet2.getState().equals(ChangeSetState.OPEN_LITERAL));
    	// A change set has its own configuration whose id equals the change set id. The update at
    	// 80 targets that configuration.
    	Configuration changeSetConfigurationId = this.internalConfigService.getConfiguration(changeSet2);
    	assertTrue(changeSetConfigurationId != null && changeSetConfigurationId.getId().equals(changeSet2));

    	// Since nothing has been added to the changeset, make sure that no versions are returned for it
    	changeSetIds.clear();
    	changeSetIds.add(changeSet2);
    	Map<String, VersionInfoInternal>mappings = this.internalConfigService.getVersionsInChangeSet(changeSetIds, false, true);

        assertTrue(mappings != null && mappings.size() == 0);
    	
    	// update the changeset using the changeset configuration 
        concept1Info = new VersionInfoInternal("C1V2", "C1S2");
        addedVersions.clear();
        ((Map) addedVersions).put(concept1, concept1Info);
        // The commit message text is reused from the first update and has no effect on the
        // assertions.
        String changeSetId = this.internalConfigService.internalUpdateConfiguration(changeSetConfigurationId.getId(), addedVersions, null, null, "Adding C1V1");
    	// Updating through the change set configuration returns the change set id itself, not a
    	// new change set.
    	assertTrue(changeSetId != null && changeSetId.equals(changeSet2));
    	
    	// Complete the changeset
    	this.configService.completeChangeSet(changeSet2);
    	internalChangeSet2 = this.internalConfigService.getInternalChangeSet(changeSet2);
    	assertTrue(internalChangeSet2 != null && internalChangeSet2.getState().equals(ChangeSetState.COMPLETED_LITERAL));
    	
    	// Make sure that nothing is in the the changeset until we are committing
    	mappings = this.internalConfigService.getVersionsInChangeSet(changeSetIds, false, true);
    	assertTrue(mappings != null && mappings.size() == 0);
    	
    	// Now that we are committing the changeset, all of the versions should appear
    	this.configService.commitChangeSet(changeSet2);
    	
    	// Wait for the ChangeSetDependency calculator to complete
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);
    	
    	// Make sure the state is committed
    	internalChangeSet2 = this.internalConfigService.getInternalChangeSet(changeSet2);
    	assertTrue(internalChangeSet2 != null && internalChangeSet2.getState().equals(ChangeSetState.COMMITTED_LITERAL));
    	
    	// Make sure that the changeset is dependent on changeset1
    	Map<String, Collection<ChangeSet>> changeSetInfo = this.internalConfigService.getAllChangeSetDependencies(changeSetIds, true);
    	assertTrue(changeSetInfo != null && !changeSetInfo.isEmpty() && changeSetInfo.size()== 1);
    	assertTrue(this.validate(changeSetInfo, changeSet2, changeSet1));
    	
    	// Make sure the closure of changesets after the committing the task includes both changeset1 and changeset2 and
    	// the version of the single concept associated wit hthis is the value corresponding to latest changeset which is changeset2
    	changeSetIds.add(changeSet1);
    	mappings = this.internalConfigService.getVersionsInChangeSet(changeSetIds, false, true);
    	assertTrue(mappings != null && mappings.size() == 1);
    	assertTrue(mappings.containsKey(concept1) && mappings.containsValue(concept1Info));

    	// Lets just make extra sure that the closure API returns version that we expect
        List<String> conceptURIs = new ArrayList<String>();
        conceptURIs.add(concept1);
        Map<String, IVersionInfo> info = null;
        // After commit, the change set configuration is gone. Any exception counts as a pass here,
        // so this block does not distinguish the expected not-found error from other failures.
        try {
            info = this.configService.getVersionsInConfiguration(changeSet2, conceptURIs);
            fail("This should not have happened since the changeset confioguration should have been deleted");
        } catch (Exception e) {
        	// Do nothing
        }
        info = this.configService.getVersionsInConfiguration(rootStream, conceptURIs);
        assertTrue(info != null && info.size() == 1);
    	// Equality here relies on VersionInfoInternal value equality with a freshly built
    	// instance, not on reference identity.
    	assertTrue(info.containsKey(concept1) && info.containsValue(new VersionInfoInternal("C1V2", "C1S2")));
    	setTasksinJunitMode(false);
    }
    
    /**
     * Walks one concept through stream edits, a change set and a commit. Before commit, every
     * change set version points back to the stream version current when the change set was created
     * (version3). After commit, the surviving version points to the stream version current at
     * commit time (version8).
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
        Map<String, VersionInfoInternal>result = this.internalConfigService.getVersions(rootStream, concepts);
        assertTrue(result != null && result.size() == 1);
        VersionInfoInternal internal = result.get(concept1);
        assertTrue(internal != null && internal.getVersion().equals(version1));
        
        // Make sure the previous version of version1 is null
        UUID version1UUID = internal.getItemId();
        Version version = this.internalConfigService.fetchVersion(version1UUID);
        // The first version of a concept on a stream has no predecessor.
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
        // Each direct stream update chains the new version to the one it replaced.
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
        // Repeated edits inside an open change set do not chain to each other. Each one keeps the
        // stream version it branched from, so version5's previous version is still version3, not
        // version4.
        assertTrue(internal.getPreviousVersion() != null && internal.getPreviousVersion().getItemId().equals(version3UUID));
      
        // Update the version again (our third update)
        this.addSingleVersionToConfigurationUsingLocalConfigMgtService(changeSet1, concept1, version6);
        mappings = this.internalConfigService.getVersionsInChangeSet(changeSetIds, true, false);
        assertTrue(mappings != null && mappings.size() == 1);
        internal = mappings.get(concept1);
        assertTrue(internal != null && internal.getVersion().equals(version6));
        // This is a third edit in the same change set, and it still points to version3 for the
        // same reason.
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
        // Edits to the stream are unaffected by the open change set. version7 follows version3
        // because the change set versions are not yet on the stream.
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
        assertTrue(version != null && version.getPreviousVersion().getItemId().equals(version7UUID));

        // commitChangeSet rewrites the previous-version links checked at 253 to 264, so these
        // checks must come after this wait.
        this.configService.commitChangeSet(changeSet1);
        
        waitForChangeSetDependenciesToBeCalculated(changeSetIds);
        
        // Now that we've committed the change set, the previous version should be
        // the version on the stream at the time of commit, which is version8
        mappings = this.internalConfigService.getVersionsInChangeSet(changeSetIds, true, true);
        assertTrue(mappings != null && mappings.size() == 1);
        internal = mappings.get(concept1);
        // Only the last version written in the change set (version6) survives the commit. The
        // intermediate change set versions, version4 and version5, are not reported.
        assertTrue(internal != null && internal.getVersion().equals(version6));
        // version7 and version8 were added to the stream after the change set branched. The commit
        // re-parents version6 onto version8, so it no longer points to version3.
        assertTrue(internal.getPreviousVersion() != null && internal.getPreviousVersion().getItemId().equals(version8UUID));
        
        // Make sure that the actual value for the version contains the correct pointer to the configuration on which it was committed
        UUID version6UUID = internal.getItemId();
        version = this.internalConfigService.fetchVersion(version6UUID);
        // The committed version records the configuration it was committed into, which is the root
        // stream rather than the change set.
        assertTrue(version != null && version.getPreviousVersion().getItemId().equals(version8UUID) && version.getConfiguration() != null);
        Configuration config = this.internalConfigService.getConfigurationByHandle(version.getConfiguration());
        assertTrue(config != null && config.getId().equals(rootStream));
    	setTasksinJunitMode(false);
    }

    /**
     * Covers the stream lifecycle: lookup of a missing id, duplicate names, add, remove, and
     * update of an unknown id.
     */
    public void testBasicStreamFunctionality() throws TeamRepositoryException {
        String rootStreamName = this.getUniqueName("ConfigurationServiceTest_testBasicWorkspaceFunctionality_workspace");
        String concept = this.getUniqueName("ConfigurationServiceTest_testBasicWorkspaceFunctionality_concept1");
        String version = this.getUniqueName("ConfigurationServiceTest_testBasicWorkspaceFunctionality_version1");

        try {
            // Before creation, the name is not a configuration id, so the type lookup must fail.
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
            // Stream names must be unique, so a second stream with the same name is rejected.
            configService.createRootStream(rootComponent, rootStreamName, "");
            fail("Should not be able to create duplicate streams with the same name");
        } catch (TeamRepositoryException e) {
        	// Expected
        }

        assertEquals(ILocalConfigurationManagementService.CONFIG_TYPE_STREAM, configService.getConfigurationType(rootStream));

        assertFalse(configService.isVersionInConfiguration(rootStream, concept, version));
        // The first argument is only the assertion message.
        assertNull(version, configService.getVersionInConfiguration(rootStream, concept));
        assertFalse(configService.isConceptInConfiguration(rootStream, concept));

        Map<String,IVersionInfo> addedVersions = new HashMap<String,IVersionInfo>(1);
        addedVersions.put(concept, new VersionInfo(version, version));
        configService.updateConfiguration(rootStream, "Adding C1V1", addedVersions, null, null);

        assertTrue(configService.isVersionInConfiguration(rootStream, concept, version));
        assertEquals(version, configService.getVersionInConfiguration(rootStream, concept));
        assertTrue(configService.isConceptInConfiguration(rootStream, concept));

		Collection<String> removedVersions = new ArrayList<String>(1);
		removedVersions.add(concept);
        // Removal is keyed by concept, not by version.
        configService.updateConfiguration(rootStream, "Removing C1V1", null, removedVersions, null);

        assertFalse(configService.isVersionInConfiguration(rootStream, concept, version));
        assertNull(version, configService.getVersionInConfiguration(rootStream, concept));
        assertFalse(configService.isConceptInConfiguration(rootStream, concept));
        
        try {
            // A freshly generated UUID never names an existing configuration. The update must fail
            // with ItemNotFoundException specifically, because a broader TeamRepositoryException
            // is not caught here.
            this.configService.updateConfiguration(UUID.generate().getUuidValue(), "Removing C1V1", null, removedVersions, null);
            fail("Should have thrown INF exception");
        } catch (ItemNotFoundException e) {
        	// Expected
        }
    }

    /**
     * A baseline is an immutable snapshot of a stream. Later edits to the stream, or to a stream
     * derived from the baseline, must not change it.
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

        Map<String,IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(3);
        addedVersions.put(concept1, new VersionInfo(version1, version1));
        addedVersions.put(concept2, new VersionInfo(version2, version2));
        configService.updateConfiguration(rootStream, "Adding C1V1 and C2V2", addedVersions, null, null);

        String baseline1 = configService.createBaseline(rootStream, snapshotId, snapshotId);
        assertEquals(ILocalConfigurationManagementService.CONFIG_TYPE_STREAM, configService.getConfigurationType(rootStream));
        assertEquals(ILocalConfigurationManagementService.CONFIG_TYPE_BASELINE, configService.getConfigurationType(baseline1));

        assertTrue(configService.isVersionInConfiguration(baseline1, concept1, version1));
        assertEquals(version1, configService.getVersionInConfiguration(baseline1, concept1));
        assertTrue(configService.isConceptInConfiguration(baseline1, concept1));

        // Attempt to update snaphot should throw exception
        addedVersions = new HashMap<String, IVersionInfo>(1);
        addedVersions.put(concept1,  new VersionInfo(newVersion1, newVersion1));

        Collection<String> removedVersions = new ArrayList<String>(1);
        removedVersions.add(concept2);

        try {
            // Both adds and removes on a baseline raise ImmutableConfigurationException. Each is
            // tried separately so neither masks the other.
            configService.updateConfiguration(baseline1, "Changing a baseline", addedVersions, null, null);
            fail("attempting to add versions using updateConfiguration() on snapshot should throw exception");
        } catch (ImmutableConfigurationException e) {
            // expected
        }
        try {
            configService.updateConfiguration(baseline1, "Changing a baseline", null, removedVersions, null);
            fail("attempting to remove versions using updateConfiguration() on snapshot should throw exception");
        } catch (ImmutableConfigurationException e) {
            // expected
        }

        // Make workspace changes and verify not in snaphot
        configService.updateConfiguration(rootStream, "Changing a baseline", addedVersions, removedVersions, null);

        assertTrue(configService.isVersionInConfiguration(baseline1, concept1, version1));
        assertEquals(version1, configService.getVersionInConfiguration(baseline1, concept1));
        assertEquals(newVersion1, configService.getVersionInConfiguration(rootStream, concept1));
        assertTrue(configService.isConceptInConfiguration(baseline1, concept1));

        // The child stream starts from baseline1's content and can be edited, unlike the baseline.
        String childStream = configService.createStreamFromBaseline(baseline1, childWorkspaceId, null);

        configService.updateConfiguration(childStream, "Changing a child stream", addedVersions, removedVersions, null);

        String childBaseline = configService.createBaseline(childStream, childSnapsotId, null);
        
        // The child baseline captures the child stream after the edit, so it holds newVersion1.
        assertEquals(newVersion1, configService.getVersionInConfiguration(childBaseline, concept1));

        // baseline1 still shows version1 after both the parent and child streams changed.
        assertTrue(configService.isVersionInConfiguration(baseline1, concept1, version1));
        assertEquals(version1, configService.getVersionInConfiguration(baseline1, concept1));
        assertTrue(configService.isConceptInConfiguration(baseline1, concept1));
    }

    /**
     * Parent chain: a root stream has no parent. A baseline's parent is its stream, a derived
     * stream's parent is its baseline, and a change set's parent is the stream it was created on.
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

        // A root stream has no parent, so getParent returns null.
        assertEquals(null, configService.getParent(rootStream));
        assertEquals(rootStream, configService.getParent(baseline1));
        assertEquals(baseline1, configService.getParent(childStream));
        assertEquals(childStream, configService.getParent(childChangeSet));
    }
}
