/*
 * Exercises the configuration cache service through its public interface and its internal
 * implementation by building chains of workspaces, snapshots and change sets, changing their
 * concept-to-version mappings, and asserting which version each configuration resolves. Each test
 * makes its own configurations from names returned by getUniqueName and works only on those. The
 * assertions fix the resolution rules: a snapshot keeps what its workspace resolved when the
 * snapshot was created; a workspace checks its own mappings, then its parent snapshot and its
 * dependencies; a change set sees its workspace but does not change it. Later tests cover
 * dependency inheritance, the order archiving and unarchiving must follow, the
 * unreferenced-storage time-window query, and the marking calls that work only in migration mode.
 */
package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.internal.vvc.VVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService.VersionAndStorage;
import com.ibm.team.repository.service.vvc.ImmutableConfigurationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Test case for the configuration cache service. Every test creates its configurations through
 * getConfigurationService() and then checks results through that service or through
 * getInternalConfigurationService(). The internal one has the extra boolean that decides whether
 * parents are searched. No fields are kept between tests, so each method sets up the whole
 * hierarchy it needs.
 */
@Secure
public class VVCConfigurationCacheServiceTest extends AbstractVVCServiceTest {

    /**
     * Passes the test name to the base class unchanged; the class keeps no state of its own to set
     * up here.
     */
    public VVCConfigurationCacheServiceTest(String name) {
        super(name);
    }

    /**
     * Covers the life of a single root workspace: lookups on an unknown ID fail, creation cannot
     * be repeated, and one concept is added and then removed while every query form is checked.
     * With no parent there is nothing to inherit, so the with-parents and without-parents queries
     * must agree at every step.
     */
    public void testBasicWorkspaceFunctionality() throws TeamRepositoryException {
        String workspaceId = this.getUniqueName("ConfigurationServiceTest_testBasicWorkspaceFunctionality_workspace");
        String concept = this.getUniqueName("ConfigurationServiceTest_testBasicWorkspaceFunctionality_concept1");
        String version = this.getUniqueName("ConfigurationServiceTest_testBasicWorkspaceFunctionality_version1");

        // getConfigurationType is called before createConfiguration on purpose, so an ID that was
        // never created must raise an exception and not return some default type.
        try {
            this.getConfigurationService().getConfigurationType(workspaceId);
            this.fail("getConfigurationType() on workspace that does not exist should throw exception");
        }
        catch (TeamRepositoryException e) {
            // expected
        }
        // A null parent makes this a root workspace; testIllegalConfigurationHierarchies shows
        // that only workspaces may be created without a parent.
        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);

        // Calling createConfiguration a second time with the same ID must fail. Later tests that
        // reuse an ID after a failed create depend on a failed create leaving nothing behind.
        try {
            this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
            this.fail("Should not be able to create duplicate configurations");
        }
        catch (TeamRepositoryException e) {
            // expected
        }

        this.assertEquals(IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE, this.getConfigurationService().getConfigurationType(workspaceId));

        // The last argument of the internal isVersionInConfiguration chooses whether parents are
        // searched (true) or only the configuration's own mappings (false). Before any update both
        // must be false for a concept the workspace has never seen.
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(workspaceId, concept, version,
                false));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(workspaceId, concept, version,
                true));
        this.assertNull(version, this.getConfigurationService().getVersionInConfiguration(workspaceId, concept));
        this.assertFalse(this.getInternalConfigurationService().isConceptInConfiguration(workspaceId, concept, false));
        this.assertFalse(this.getInternalConfigurationService().isConceptInConfiguration(workspaceId, concept, true));

        // Additions map a concept ID to a VersionAndStorage built by getVS from the version
        // string. The null third argument to doUpdateConfiguration stands for "nothing removed"
        // and must be accepted.
        Map<String, VersionAndStorage> addedVersions = new HashMap<String, VersionAndStorage>(1);
        addedVersions.put(concept, getVS(version));
        this.doUpdateConfiguration(workspaceId, addedVersions, null);

        // After the add, all five lookups agree: the version is present with and without parents,
        // getVersionInConfiguration returns it, and the concept counts as present both ways.
        this.assertTrue(this.getInternalConfigurationService().isVersionInConfiguration(workspaceId, concept, version,
                false));
        this.assertTrue(this.getInternalConfigurationService().isVersionInConfiguration(workspaceId, concept, version,
                true));
        this.assertEquals(version, this.getConfigurationService().getVersionInConfiguration(workspaceId, concept));
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(workspaceId, concept, false));
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(workspaceId, concept, true));

        // Removal goes by concept ID, not by version, so the collection holds only the concept;
        // the null additions argument means nothing is added in this call.
        Collection<String> removedVersions = new ArrayList<String>(1);
        removedVersions.add(concept);
        this.doUpdateConfiguration(workspaceId, null, removedVersions);

        // With the only mapping removed, the workspace is back to its first state: each lookup is
        // false and getVersionInConfiguration gives no version.
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(workspaceId, concept, version,
                false));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(workspaceId, concept, version,
                true));
        this.assertNull(version, this.getConfigurationService().getVersionInConfiguration(workspaceId, concept));
        this.assertFalse(this.getInternalConfigurationService().isConceptInConfiguration(workspaceId, concept, false));
        this.assertFalse(this.getInternalConfigurationService().isConceptInConfiguration(workspaceId, concept, true));

        // An update aimed at a freshly generated UUID, which names no configuration, must fail
        // with ItemNotFoundException in particular, not only some repository exception.
        try {
            this.doUpdateConfiguration(UUID.generate().getUuidValue(), null, removedVersions);
            this.fail("Should have thrown INF exception");
        }
        catch (ItemNotFoundException e) {
            // good
        }
    }

    /**
     * Shows that a snapshot freezes the versions its workspace held when the snapshot was created:
     * it rejects updates, ignores later workspace changes, and passes its frozen state on to a
     * workspace created from it and to that workspace's own snapshot.
     */
    public void testBasicSnapshotFunctionality() throws TeamRepositoryException {
        String workspaceId = this.getUniqueName("ConfigurationServiceTest_testBasicSnapshotFunctionality_workspace");
        String snapshotId = this.getUniqueName("ConfigurationServiceTest_testBasicSnapshotFunctionality_snapshot");
        String childWorkspaceId = this.getUniqueName("ConfigurationServiceTest_testBasicSnapshotFunctionality_childWorkspace");
        String childSnapsotId = this.getUniqueName("ConfigurationServiceTest_testBasicSnapshotFunctionality_childSnapshot");
        String concept1 = this.getUniqueName("ConfigurationServiceTest_testBasicSnapshotFunctionality_concept1");
        String version1 = this.getUniqueName("ConfigurationServiceTest_testBasicSnapshotFunctionality_version1");
        String concept2 = this.getUniqueName("ConfigurationServiceTest_testBasicSnapshotFunctionality_concept2");
        String version2 = this.getUniqueName("ConfigurationServiceTest_testBasicSnapshotFunctionality_version2");
        String newVersion1 = this.getUniqueName("ConfigurationServiceTest_testBasicSnapshotFunctionality_newVersion1");

        // The workspace gets two concepts before the snapshot exists, so the snapshot has exactly
        // these two mappings to capture.
        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        Map<String, VersionAndStorage> addedVersions = new HashMap<String, VersionAndStorage>(3);

        addedVersions.put(concept1, getVS(version1));
        addedVersions.put(concept2, getVS(version2));

        this.doUpdateConfiguration(workspaceId, addedVersions, null);

        // The snapshot's parent is the workspace; its type is checked next to the workspace's so
        // the two are not mixed up in storage.
        this.getConfigurationService().createConfiguration(snapshotId, workspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.assertEquals(IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE, this.getConfigurationService().getConfigurationType(workspaceId));
        this.assertEquals(IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT, this.getConfigurationService().getConfigurationType(snapshotId));
        this.assertTrue(this.getInternalConfigurationService().isVersionInConfiguration(snapshotId, concept1, version1,
                false));
        this.assertTrue(this.getInternalConfigurationService().isVersionInConfiguration(snapshotId, concept1, version1,
                true));
        this.assertEquals(version1, this.getConfigurationService().getVersionInConfiguration(snapshotId, concept1));
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(snapshotId, concept1, false));
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(snapshotId, concept1, true));

        // One update set is prepared and used three times: against the snapshot (must fail),
        // against the workspace, and against the child workspace. It replaces concept1 with
        // newVersion1 and removes concept2.
        addedVersions = new HashMap<String, VersionAndStorage>(1);
        addedVersions.put(concept1, getVS(newVersion1));
        Collection<String> removedVersions = new ArrayList<String>(1);
        removedVersions.add(concept2);

        // Adding to a snapshot must raise ImmutableConfigurationException, the more specific type,
        // and not some other repository error.
        try {
            this.doUpdateConfiguration(snapshotId, addedVersions, null);
            this.fail("attempting to add versions using updateConfiguration() on snapshot should throw exception");
        }
        catch (ImmutableConfigurationException e) {
            // expected
        }
        // Removing alone is rejected as well, so immutability is checked for every kind of update,
        // not only for additions.
        try {
            this.doUpdateConfiguration(snapshotId, null, removedVersions);
            this.fail("attempting to remove versions using updateConfiguration() on snapshot should throw exception");
        }
        catch (ImmutableConfigurationException e) {
            // expected
        }

        // The same update on the parent workspace succeeds. Afterwards the snapshot still gives
        // version1 for concept1 while the workspace gives newVersion1, which shows the snapshot
        // holds its own copy and does not read through to the live workspace.
        this.doUpdateConfiguration(workspaceId, addedVersions, removedVersions);
        this.assertTrue(this.getInternalConfigurationService().isVersionInConfiguration(snapshotId, concept1, version1,
                false));
        this.assertTrue(this.getInternalConfigurationService().isVersionInConfiguration(snapshotId, concept1, version1,
                true));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(snapshotId, concept1,
                newVersion1, false));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(snapshotId, concept1,
                newVersion1, true));
        this.assertEquals(version1, this.getConfigurationService().getVersionInConfiguration(snapshotId, concept1));
        this.assertEquals(newVersion1, this.getConfigurationService().getVersionInConfiguration(workspaceId, concept1));
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(snapshotId, concept1, false));
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(snapshotId, concept1, true));

        // The child workspace starts from the frozen snapshot, so before its own update it
        // resolves concept1 to version1 and concept2 to version2.
        this.getConfigurationService().createConfiguration(childWorkspaceId, snapshotId, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        // In the child this update removes concept2, which the child only inherits, and replaces
        // concept1; the child snapshot taken next must see newVersion1.
        this.doUpdateConfiguration(childWorkspaceId, addedVersions, removedVersions);
        this.getConfigurationService().createConfiguration(childSnapsotId, childWorkspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.assertEquals(newVersion1, this.getConfigurationService().getVersionInConfiguration(childSnapsotId, concept1));
        // After the whole chain is built, the original snapshot is checked again to show that
        // children built on it cannot change it.
        this.assertTrue(this.getInternalConfigurationService().isVersionInConfiguration(snapshotId, concept1, version1,
                false));
        this.assertTrue(this.getInternalConfigurationService().isVersionInConfiguration(snapshotId, concept1, version1,
                true));
        this.assertEquals(version1, this.getConfigurationService().getVersionInConfiguration(snapshotId, concept1));
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(snapshotId, concept1, false));
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(snapshotId, concept1, true));
    }

    /**
     * Builds a four-level chain (workspace, snapshot, workspace, change set) and checks that
     * getParent returns exactly the parent ID given at creation for each level, and null for the
     * root.
     */
    public void testGetParent() throws TeamRepositoryException {
        String baseWorkspaceId = this.getUniqueName("ConfigurationServiceTest_testGetParent_baseWorkspace");
        String baseSnapshotId = this.getUniqueName("ConfigurationServiceTest_testGetParent_baseSnapshot");
        String leafWorkspaceId = this.getUniqueName("ConfigurationServiceTest_testGetParent_leafWorkspace");
        String leafChangesetId = this.getUniqueName("ConfigurationServiceTest_testGetParent_leafChangeset");
        this.getConfigurationService().createConfiguration(baseWorkspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().createConfiguration(baseSnapshotId, baseWorkspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.getConfigurationService().createConfiguration(leafWorkspaceId, baseSnapshotId, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().createConfiguration(leafChangesetId, leafWorkspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET);

        this.assertEquals(null, this.getConfigurationService().getParent(baseWorkspaceId));
        this.assertEquals(baseWorkspaceId, this.getConfigurationService().getParent(baseSnapshotId));
        this.assertEquals(baseSnapshotId, this.getConfigurationService().getParent(leafWorkspaceId));
        this.assertEquals(leafWorkspaceId, this.getConfigurationService().getParent(leafChangesetId));
    }

    /**
     * Checks that getAllConfigurations includes every configuration of a four-level chain, that
     * archiving keeps a configuration listed, and that deleting drops it.
     */
    public void testGetAllConfigurations() throws TeamRepositoryException {
        String baseWorkspaceId = this.getUniqueName("ConfigurationServiceTest_testGetParent_baseWorkspace");
        String baseSnapshotId = this.getUniqueName("ConfigurationServiceTest_testGetParent_baseSnapshot");
        String leafWorkspaceId = this.getUniqueName("ConfigurationServiceTest_testGetParent_leafWorkspace");
        String leafChangesetId = this.getUniqueName("ConfigurationServiceTest_testGetParent_leafChangeset");
        this.getConfigurationService().createConfiguration(baseWorkspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().createConfiguration(baseSnapshotId, baseWorkspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.getConfigurationService().createConfiguration(leafWorkspaceId, baseSnapshotId, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().createConfiguration(leafChangesetId, leafWorkspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET);

        // Only containment is asserted, because the repository may also hold configurations made
        // by other tests, so the returned collection can be larger than this list.
        ArrayList<String> configs = new ArrayList<String>();
        configs.add(baseWorkspaceId);
        configs.add(baseSnapshotId);
        configs.add(leafWorkspaceId);
        configs.add(leafChangesetId);
        Collection<String> configIds = this.getConfigurationService().getAllConfigurations();
        this.assertTrue(configIds != null && configIds.containsAll(configs));
        // An archived change set is still reported, so archiving hides nothing from
        // getAllConfigurations.
        this.getConfigurationService().archiveConfiguration(leafChangesetId);
        configIds = this.getConfigurationService().getAllConfigurations();
        this.assertTrue(configIds != null && configIds.containsAll(configs));
        // After deletion the ID is also taken out of the expected list; otherwise containsAll
        // would fail and the last assertion could not check both that the rest are still present
        // and that the deleted ID is gone.
        this.getConfigurationService().deleteConfiguration(leafChangesetId);
        configs.remove(leafChangesetId);
        configIds = this.getConfigurationService().getAllConfigurations();
        this.assertTrue(configIds != null && configIds.containsAll(configs) && !configIds.contains(leafChangesetId));
    }

    /**
     * Checks lookups that must go two levels up: the leaf workspace has no mappings of its own and
     * gets the version only through baseSnapshot, which captured baseWorkspace.
     */
    public void testVersionFoundInParent() throws TeamRepositoryException {
        String baseWorkspaceId = this.getUniqueName("ConfigurationServiceTest_testVersionFoundInParent_baseWorkspace");
        String baseSnapshotId = this.getUniqueName("ConfigurationServiceTest_testVersionFoundInParent_baseSnapshot");
        String leafWorkspaceId = this.getUniqueName("ConfigurationServiceTest_testVersionFoundInParent_leafWorkspace");
        String leafSnapshotId = this.getUniqueName("ConfigurationServiceTest_testVersionFoundInParent_leafSnapshot");

        String conceptId = this.getUniqueName("ConfigurationServiceTest_testVersionFoundInParent_concept");
        String versionId = this.getUniqueName("ConfigurationServiceTest_testVersionFoundInParent_version");

        // The version is added before baseSnapshot is created, so the snapshot captures it; the
        // leaf configurations created later inherit it from there.
        this.getConfigurationService().createConfiguration(baseWorkspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(baseWorkspaceId, conceptId, versionId);
        this.getConfigurationService().createConfiguration(baseSnapshotId, baseWorkspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        this.getConfigurationService().createConfiguration(leafWorkspaceId, baseSnapshotId, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().createConfiguration(leafSnapshotId, leafWorkspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        // getVersionInConfiguration walks up the hierarchy for both leaves, so the leaf snapshot
        // and the leaf workspace both resolve to versionId.
        this.assertEquals(versionId, this.getConfigurationService().getVersionInConfiguration(leafSnapshotId, conceptId));
        this.assertEquals(versionId, this.getConfigurationService().getVersionInConfiguration(leafWorkspaceId, conceptId));

        this.assertTrue(this.getInternalConfigurationService().isVersionInConfiguration(leafSnapshotId, conceptId,
                versionId, true));
        this.assertTrue(this.getInternalConfigurationService().isVersionInConfiguration(leafWorkspaceId, conceptId,
                versionId, true));
        // Without parents the two leaves differ: the leaf snapshot holds the version as its own
        // mapping, since it captured what its workspace resolved, while the leaf workspace has no
        // mapping of its own and must report false.
        this.assertTrue(this.getInternalConfigurationService().isVersionInConfiguration(leafSnapshotId, conceptId,
                versionId, false));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(leafWorkspaceId, conceptId,
                versionId, false));
        // isConceptInConfiguration follows the same rule as the version check: true for both with
        // parents, and without parents true only for the snapshot.
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(leafSnapshotId, conceptId, true));
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(leafWorkspaceId, conceptId, true));
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(leafSnapshotId, conceptId, false));
        this.assertFalse(this.getInternalConfigurationService().isConceptInConfiguration(leafWorkspaceId, conceptId, false));
    }

    /**
     * Separates versions a workspace holds explicitly from those it sees through its parent
     * snapshot or through a dependency. leafWorkspace overrides conceptId1, gets conceptId2 from a
     * dependency, and inherits conceptId3 from baseSnapshot.
     */
    public void testisVersionExplicitInConfiguration() throws TeamRepositoryException {
        String baseWorkspaceId = this.getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_baseWorkspace");
        String baseSnapshotId = this.getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_baseSnapshot");
        String leafWorkspaceId = this.getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_leafWorkspace");
        String leafWorkspaceDependency = this.getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_leafWorkspaceDependency");

        // versionId1 and versionId3 come from the same name prefix, as do the concept IDs; the
        // assertions can only hold if getUniqueName gives distinct results for equal prefixes.
        String conceptId1 = this.getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_concept");
        String versionId1 = this.getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_version");
        String versionId3 = this.getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_version");

        String conceptId2 = this.getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_concept");
        String versionId2 = this.getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_version");

        String conceptId3 = this.getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_concept");
        String versionId4 = this.getUniqueName("ConfigurationServiceTest_testisVersionExplicitInConfiguration_version");

        // baseWorkspace holds conceptId1 to versionId1 and conceptId3 to versionId4, and
        // baseSnapshot captures both.
        this.getConfigurationService().createConfiguration(baseWorkspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(baseWorkspaceId, conceptId1, versionId1);
        this.addSingleVersionToConfiguration(baseWorkspaceId, conceptId3, versionId4);
        this.getConfigurationService().createConfiguration(baseSnapshotId, baseWorkspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        this.getConfigurationService().createConfiguration(leafWorkspaceId, baseSnapshotId, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(leafWorkspaceId, conceptId1, versionId3);

        // The dependency is an unrelated root workspace; its only mapping, conceptId2 to
        // versionId2, reaches leafWorkspace only through addDependencies.
        this.getConfigurationService().createConfiguration(leafWorkspaceDependency, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);

        this.addSingleVersionToConfiguration(leafWorkspaceDependency, conceptId2, versionId2);

        ArrayList<String> dependencies = new ArrayList<String>(1);
        dependencies.add(leafWorkspaceDependency);
        this.getConfigurationService().addDependencies(leafWorkspaceId, dependencies);

        // baseSnapshot lies above leafWorkspace, so it sees neither the dependency's version nor
        // the leaf's override of conceptId1.
        this.assertTrue(this.getConfigurationService().isVersionInConfiguration(baseSnapshotId, conceptId1, versionId1));
        this.assertFalse(this.getConfigurationService().isVersionInConfiguration(baseSnapshotId, conceptId2, versionId2));
        this.assertFalse(this.getConfigurationService().isVersionInConfiguration(baseSnapshotId, conceptId1, versionId3));

        // baseWorkspace keeps versionId1 and never sees versionId3, which is held only in its
        // grandchild.
        this.assertFalse(this.getConfigurationService().isVersionInConfiguration(baseWorkspaceId, conceptId1, versionId3));
        this.assertTrue(this.getConfigurationService().isVersionInConfiguration(baseWorkspaceId, conceptId1, versionId1));

        // The public isVersionInConfiguration (no flag) finds all three sources for the leaf: its
        // own versionId3, versionId2 from the dependency, and versionId4 from the parent snapshot.
        this.assertTrue(this.getConfigurationService().isVersionInConfiguration(leafWorkspaceId, conceptId1, versionId3));
        this.assertTrue(this.getConfigurationService().isVersionInConfiguration(leafWorkspaceId, conceptId2, versionId2));
        this.assertTrue(this.getConfigurationService().isVersionInConfiguration(leafWorkspaceId, conceptId3, versionId4));

        // Only versionId3 was set directly on leafWorkspace, so it is the one explicit version;
        // dependency and inherited versions are visible but not explicit.
        this.assertFalse(this.getConfigurationService().isVersionExplicitInConfiguration(leafWorkspaceId, conceptId2, versionId2));
        this.assertFalse(this.getConfigurationService().isVersionExplicitInConfiguration(leafWorkspaceId, conceptId3, versionId4));
        this.assertTrue(this.getConfigurationService().isVersionExplicitInConfiguration(leafWorkspaceId, conceptId1, versionId3));
    }

    /**
     * Checks that getExplicitConceptsInConfiguration returns only the concepts set directly on a
     * workspace, rejects snapshots, and fails on unknown IDs. It uses the same hierarchy as the
     * explicit-version test.
     */
    public void testGetExplicitConceptsInConfiguration() throws TeamRepositoryException {
        String baseWorkspaceId = this.getUniqueName("ConfigurationServiceTest_getExplicitConceptsInConfiguration_baseWorkspace");
        String baseSnapshotId = this.getUniqueName("ConfigurationServiceTest_getExplicitConceptsInConfiguration_baseSnapshot");
        String leafWorkspaceId = this.getUniqueName("ConfigurationServiceTest_getExplicitConceptsInConfiguration_leafWorkspace");
        String leafWorkspaceDependency = this.getUniqueName("ConfigurationServiceTest_getExplicitConceptsInConfiguration_leafWorkspaceDependency");

        String conceptId1 = this.getUniqueName("ConfigurationServiceTest_getExplicitConceptsInConfiguration_concept");
        String versionId1 = this.getUniqueName("ConfigurationServiceTest_getExplicitConceptsInConfiguration_version");
        String versionId3 = this.getUniqueName("ConfigurationServiceTest_getExplicitConceptsInConfiguration_version");

        String conceptId2 = this.getUniqueName("ConfigurationServiceTest_getExplicitConceptsInConfiguration_concept");
        String versionId2 = this.getUniqueName("ConfigurationServiceTest_getExplicitConceptsInConfiguration_version");

        String conceptId3 = this.getUniqueName("ConfigurationServiceTest_getExplicitConceptsInConfiguration_concept");
        String versionId4 = this.getUniqueName("ConfigurationServiceTest_getExplicitConceptsInConfiguration_version");

        this.getConfigurationService().createConfiguration(baseWorkspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(baseWorkspaceId, conceptId1, versionId1);
        this.addSingleVersionToConfiguration(baseWorkspaceId, conceptId3, versionId4);
        this.getConfigurationService().createConfiguration(baseSnapshotId, baseWorkspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        this.getConfigurationService().createConfiguration(leafWorkspaceId, baseSnapshotId, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(leafWorkspaceId, conceptId1, versionId3);

        this.getConfigurationService().createConfiguration(leafWorkspaceDependency, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);

        this.addSingleVersionToConfiguration(leafWorkspaceDependency, conceptId2, versionId2);

        ArrayList<String> dependencies = new ArrayList<String>(1);
        dependencies.add(leafWorkspaceDependency);
        this.getConfigurationService().addDependencies(leafWorkspaceId, dependencies);

        // baseWorkspace set two concepts itself, so the result has exactly two entries: conceptId1
        // and conceptId3.
        Collection<String> concepts = this.getConfigurationService().getExplicitConceptsInConfiguration(baseWorkspaceId);
        this.assertTrue(concepts != null && concepts.size() == 2 && concepts.contains(conceptId1)
                && concepts.contains(conceptId3));

        // Explicit concepts are defined for workspaces only; asking a snapshot must raise an
        // exception.
        try {
            concepts = this.getConfigurationService().getExplicitConceptsInConfiguration(baseSnapshotId);
            this.fail("Should have thrown exception when getting explicit concepts for a snapshot");
        }
        catch (TeamRepositoryException e) {
            // good
        }
        // leafWorkspace gives one concept: its override of conceptId1. Inherited conceptId3 and
        // dependency conceptId2 are excluded, so the size is 1, not 3.
        concepts = this.getConfigurationService().getExplicitConceptsInConfiguration(leafWorkspaceId);
        this.assertTrue(concepts != null && concepts.size() == 1 && concepts.contains(conceptId1));

        // The dependency workspace lists its own conceptId2, which shows a dependency is counted
        // for itself and not only for whoever depends on it.
        concepts = this.getConfigurationService().getExplicitConceptsInConfiguration(leafWorkspaceDependency);
        this.assertTrue(concepts != null && concepts.size() == 1 && concepts.contains(conceptId2));
        try {
            this.getConfigurationService().getExplicitConceptsInConfiguration(UUID.generate().getUuidValue());
            this.fail("Should have thrown an INF Exception");
        }
        catch (ItemNotFoundException e) {
            // good
        }
    }

    /**
     * Adding a second version of the same concept replaces the first: afterwards only version2
     * resolves, and version1 is no longer in the workspace even with parents searched.
     */
    public void testMultipleVersionsInWorkspace() throws TeamRepositoryException {
        String workspaceId = this.getUniqueName("ConfigurationServiceTest_testMultipleVersionsInWorkspace_workspace");
        String conceptId = this.getUniqueName("ConfigurationServiceTest_testMultipleVersionsInWorkspace_concept");
        String version1 = this.getUniqueName("ConfigurationServiceTest_testMultipleVersionsInWorkspace_version1");
        String version2 = this.getUniqueName("ConfigurationServiceTest_testMultipleVersionsInWorkspace_version2");

        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(workspaceId, conceptId, version1);
        this.addSingleVersionToConfiguration(workspaceId, conceptId, version2);

        this.assertTrue(this.getInternalConfigurationService().isVersionInConfiguration(workspaceId, conceptId, version2,
                true));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(workspaceId, conceptId, version1,
                true));
        this.assertEquals(version2, this.getConfigurationService().getVersionInConfiguration(workspaceId, conceptId));
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(workspaceId, conceptId, true));
    }

    /**
     * Takes two snapshots between three successive versions of one concept so that each
     * configuration holds a different version: snapshot1 holds version1, snapshot2 holds version2,
     * and the workspace holds version3.
     */
    public void testMultipleSnapshotsInWorkspace() throws TeamRepositoryException {
        String workspaceId = this.getUniqueName("ConfigurationServiceTest_testMultipleSnapshotsInWorkspace_workspace");
        String snapshot1Id = this.getUniqueName("ConfigurationServiceTest_testMultipleSnapshotsInWorkspace_snapshot1");
        String snapshot2Id = this.getUniqueName("ConfigurationServiceTest_testMultipleSnapshotsInWorkspace_snapshot2");
        String conceptId = this.getUniqueName("ConfigurationServiceTest_testMultipleSnapshotsInWorkspace_concpet");
        String version1 = this.getUniqueName("ConfigurationServiceTest_testMultipleSnapshotsInWorkspace_version1");
        String version2 = this.getUniqueName("ConfigurationServiceTest_testMultipleSnapshotsInWorkspace_version2");
        String version3 = this.getUniqueName("ConfigurationServiceTest_testMultipleSnapshotsInWorkspace_version3");

        // The order of steps defines the expected results: version1 is added, snapshot1 is taken,
        // version2 replaces it, snapshot2 is taken, then version3 replaces version2 in the
        // workspace only.
        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(workspaceId, conceptId, version1);
        this.getConfigurationService().createConfiguration(snapshot1Id, workspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.addSingleVersionToConfiguration(workspaceId, conceptId, version2);
        this.getConfigurationService().createConfiguration(snapshot2Id, workspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.addSingleVersionToConfiguration(workspaceId, conceptId, version3);

        // version1 is found only in snapshot1, with or without parents; the workspace has moved on
        // and snapshot2 was taken after it was replaced.
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(workspaceId, conceptId, version1,
                true));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(workspaceId, conceptId, version1,
                false));
        this.assertTrue(this.getInternalConfigurationService().isVersionInConfiguration(snapshot1Id, conceptId, version1,
                true));
        this.assertTrue(this.getInternalConfigurationService().isVersionInConfiguration(snapshot1Id, conceptId, version1,
                false));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(snapshot2Id, conceptId, version1,
                true));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(snapshot2Id, conceptId, version1,
                false));
        this.assertEquals(version1, this.getConfigurationService().getVersionInConfiguration(snapshot1Id, conceptId));

        // version2 is found only in snapshot2: snapshot1 was taken before it was added and the
        // workspace has since replaced it with version3.
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(workspaceId, conceptId, version2,
                true));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(workspaceId, conceptId, version2,
                false));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(snapshot1Id, conceptId, version2,
                true));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(snapshot1Id, conceptId, version2,
                false));
        this.assertTrue(this.getInternalConfigurationService().isVersionInConfiguration(snapshot2Id, conceptId, version2,
                true));
        this.assertTrue(this.getInternalConfigurationService().isVersionInConfiguration(snapshot2Id, conceptId, version2,
                false));
        this.assertEquals(version2, this.getConfigurationService().getVersionInConfiguration(snapshot2Id, conceptId));

        // version3 is found only in the workspace, because it was added after both snapshots were
        // taken.
        this.assertTrue(this.getInternalConfigurationService().isVersionInConfiguration(workspaceId, conceptId, version3,
                true));
        this.assertTrue(this.getInternalConfigurationService().isVersionInConfiguration(workspaceId, conceptId, version3,
                false));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(snapshot1Id, conceptId, version3,
                true));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(snapshot1Id, conceptId, version3,
                false));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(snapshot2Id, conceptId, version3,
                true));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(snapshot2Id, conceptId, version3,
                false));
        this.assertEquals(version3, this.getConfigurationService().getVersionInConfiguration(workspaceId, conceptId));

        // The concept is present in all three configurations both ways; only the version differs,
        // so the concept checks do not depend on which version each holds.
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(workspaceId, conceptId, true));
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(workspaceId, conceptId, false));
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(snapshot1Id, conceptId, true));
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(snapshot1Id, conceptId, false));
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(snapshot2Id, conceptId, true));
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(snapshot2Id, conceptId, false));
    }

    /**
     * Adds one concept to a root workspace and removes it with
     * deleteSingleConceptFromConfiguration, then checks that it is gone and that deleting an
     * unknown configuration fails.
     */
    public void testDeleteInWorkspace() throws TeamRepositoryException {
        String workspaceId = this.getUniqueName("ConfigurationServiceTest_testDeleteInWorkspace_workspace");
        String conceptId = this.getUniqueName("ConfigurationServiceTest_testDeleteInWorkspace_concept");
        String version = this.getUniqueName("ConfigurationServiceTest_testDeleteInWorkspace_version");

        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(workspaceId, conceptId, version);
        // After the removal getVersionInConfiguration returns null, not the old version, even
        // though the version was stored before.
        this.deleteSingleConceptFromConfiguration(workspaceId, conceptId);
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(workspaceId, conceptId, version,
                true));

        this.assertNull(this.getConfigurationService().getVersionInConfiguration(workspaceId, conceptId));
        this.assertFalse(this.getInternalConfigurationService().isConceptInConfiguration(workspaceId, conceptId, true));

        // deleteConfiguration on a freshly generated UUID must raise ItemNotFoundException.
        try {
            this.getConfigurationService().deleteConfiguration(UUID.generate().getUuidValue());
            this.fail("Should have thrown an INF Exception");
        }
        catch (ItemNotFoundException e) {
            // this is good
        }
    }

    /**
     * Removes in the leaf workspace a concept it only inherits from baseSnapshot. The removal must
     * hide the inherited mapping, and a snapshot of the leaf taken afterwards must not bring it
     * back.
     */
    public void testDeleteInLeaf() throws TeamRepositoryException {
        String baseWorkspaceId = this.getUniqueName("ConfigurationServiceTest_testDeleteInLeaf_baseWorkspace");
        String baseSnapshotId = this.getUniqueName("ConfigurationServiceTest_testDeleteInLeaf_baseSnapshot");
        String leafWorkspaceId = this.getUniqueName("ConfigurationServiceTest_testDeleteInLeaf_leafWorkspace");
        String leafSnapshotId = this.getUniqueName("ConfigurationServiceTest_testDeleteInLeaf_leafSnapshot");
        String conceptId = this.getUniqueName("ConfigurationServiceTest_testDeleteInLeaf_concept");
        String versionId = this.getUniqueName("ConfigurationServiceTest_testDeleteInLeaf_version");

        this.getConfigurationService().createConfiguration(baseWorkspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(baseWorkspaceId, conceptId, versionId);
        this.getConfigurationService().createConfiguration(baseSnapshotId, baseWorkspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.getConfigurationService().createConfiguration(leafWorkspaceId, baseSnapshotId, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        // The leaf has no mapping of its own for conceptId, yet the delete is accepted and is
        // expected to hide the version that would otherwise come from baseSnapshot.
        this.deleteSingleConceptFromConfiguration(leafWorkspaceId, conceptId);
        // leafSnapshot is taken after the removal, so it captures the leaf's state without the
        // concept.
        this.getConfigurationService().createConfiguration(leafSnapshotId, leafWorkspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        // Every check, both leaves, both flags, concept and version, must be false or null; the
        // inherited version must not leak through when parents are searched.
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(leafWorkspaceId, conceptId,
                versionId, false));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(leafWorkspaceId, conceptId,
                versionId, true));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(leafSnapshotId, conceptId,
                versionId, false));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(leafSnapshotId, conceptId,
                versionId, true));
        this.assertFalse(this.getInternalConfigurationService().isConceptInConfiguration(leafWorkspaceId, conceptId, false));
        this.assertFalse(this.getInternalConfigurationService().isConceptInConfiguration(leafWorkspaceId, conceptId, true));
        this.assertFalse(this.getInternalConfigurationService().isConceptInConfiguration(leafSnapshotId, conceptId, false));
        this.assertFalse(this.getInternalConfigurationService().isConceptInConfiguration(leafSnapshotId, conceptId, true));
        this.assertNull(this.getConfigurationService().getVersionInConfiguration(leafWorkspaceId, conceptId));
        this.assertNull(this.getConfigurationService().getVersionInConfiguration(leafSnapshotId, conceptId));
    }

    /**
     * Removes a concept from the base workspace after a snapshot and a leaf workspace were built
     * on it, checks that both still see the frozen version, and then removes it from the leaf
     * itself.
     */
    public void testDeleteAfterSnapshot() throws TeamRepositoryException {
        String workspaceId = this.getUniqueName("ConfigurationServiceTest_testDeleteAfterSnapshot_workspace");
        String snapshotId = this.getUniqueName("ConfigurationServiceTest_testDeleteAfterSnapshot_snapshot");
        String leafWorkspaceId = this.getUniqueName("ConfigurationServiceTest_testDeleteAfterSnapshot_leafworkspace");
        String conceptId = this.getUniqueName("ConfigurationServiceTest_testDeleteAfterSnapshot_concept");
        String versionId = this.getUniqueName("ConfigurationServiceTest_testDeleteAfterSnapshot_version");

        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(workspaceId, conceptId, versionId);
        // The snapshot and the leaf are created before the delete at the next step, so both must
        // still see versionId afterwards.
        this.getConfigurationService().createConfiguration(snapshotId, workspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.getConfigurationService().createConfiguration(leafWorkspaceId, snapshotId, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.deleteSingleConceptFromConfiguration(workspaceId, conceptId);

        // Removing from the live workspace leaves the snapshot unchanged, both with and without
        // parents.
        this.assertTrue(this.getInternalConfigurationService().isVersionInConfiguration(snapshotId, conceptId, versionId,
                false));
        this.assertTrue(this.getInternalConfigurationService().isVersionInConfiguration(snapshotId, conceptId, versionId,
                true));
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(snapshotId, conceptId, false));
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(snapshotId, conceptId, true));
        // The leaf still finds the concept with parents, since its parent is the snapshot and not
        // the workspace that dropped it.
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(leafWorkspaceId, conceptId, true));
        this.assertEquals(versionId, this.getConfigurationService().getVersionInConfiguration(snapshotId, conceptId));

        // Now the removal is made in the leaf itself, so it hides the version the leaf inherits.
        this.deleteSingleConceptFromConfiguration(leafWorkspaceId, conceptId);

        this.assertFalse(this.getInternalConfigurationService().isConceptInConfiguration(leafWorkspaceId, conceptId, true));
        this.assertEquals(null, this.getConfigurationService().getVersionInConfiguration(leafWorkspaceId, conceptId));

        // getVersionsInConfiguration returns one entry per requested concept: the map has size 1
        // and the removed concept is mapped to null instead of being left out.
        List<String> concepts = new ArrayList<String>(1);
        concepts.add(conceptId);
        Map<String, VersionAndStorage> versions = this.getConfigurationService().getVersionsInConfiguration(
                leafWorkspaceId, concepts);
        this.assertEquals(1, versions.size());
        this.assertEquals(null, versions.get(conceptId));

        // Both the concept-based and the storage-based checks agree that versionId is no longer
        // reachable from the leaf.
        this.assertFalse(this.getConfigurationService().isVersionInConfiguration(leafWorkspaceId, conceptId, versionId));
        this.assertFalse(this.getConfigurationService().isStorageURLInConfiguration(leafWorkspaceId, versionId));
    }

    /**
     * The leaf sets version2Id for a concept whose version1Id it inherits from baseSnapshot;
     * searching with parents must then not report version1Id, because the leaf's own mapping hides
     * the inherited one.
     */
    public void testOverwrittenVersionNotFound() throws TeamRepositoryException {
        String baseWorkspaceId = this.getUniqueName("ConfigurationServiceTest_testOverwrittenVersionNotFound_baseWorkspace");
        String baseSnapshotId = this.getUniqueName("ConfigurationServiceTest_testOverwrittenVersionNotFound_baseSnapshot");
        String leafWorkspaceId = this.getUniqueName("ConfigurationServiceTest_testOverwrittenVersionNotFound_leafWorkspace");
        String conceptId = this.getUniqueName("ConfigurationServiceTest_testOverwrittenVersionNotFound_concept");
        String version1Id = this.getUniqueName("ConfigurationServiceTest_testOverwrittenVersionNotFound_version1");
        String version2Id = this.getUniqueName("ConfigurationServiceTest_testOverwrittenVersionNotFound_version2");

        this.getConfigurationService().createConfiguration(baseWorkspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(baseWorkspaceId, conceptId, version1Id);
        this.getConfigurationService().createConfiguration(baseSnapshotId, baseWorkspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.getConfigurationService().createConfiguration(leafWorkspaceId, baseSnapshotId, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(leafWorkspaceId, conceptId, version2Id);

        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(leafWorkspaceId, conceptId,
                version1Id, true));
    }

    /**
     * The snapshot is created before the version is added, so it captured an empty workspace and
     * must not report the version by any check.
     */
    public void testNewerVersionNotInSnapshotNotFound() throws TeamRepositoryException {
        String workspaceId = this.getUniqueName("ConfigurationServiceTest_testNewerVersionNotInSnapshotNotFound_workspace");
        String snapshotId = this.getUniqueName("ConfigurationServiceTest_testNewerVersionNotInSnapshotNotFound_snapshot");
        String conceptId = this.getUniqueName("ConfigurationServiceTest_testNewerVersionNotInSnapshotNotFound_concept");
        String versionId = this.getUniqueName("ConfigurationServiceTest_testNewerVersionNotInSnapshotNotFound_version");

        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().createConfiguration(snapshotId, workspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.addSingleVersionToConfiguration(workspaceId, conceptId, versionId);

        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(snapshotId, conceptId, versionId,
                true));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(snapshotId, conceptId, versionId,
                false));

        this.assertNull(this.getConfigurationService().getVersionInConfiguration(snapshotId, conceptId));
    }

    /**
     * baseSnapshot is taken before the version is added to baseWorkspace, so the leaf workspace
     * created on top of it must not see the version, even though the leaf was created after the
     * version existed.
     */
    public void testNewerVersionNotInParentSnapshotNotFound() throws TeamRepositoryException {
        String baseWorkspaceId = this.getUniqueName("ConfigurationServiceTest_testNewerVersionNotInParentSnapshotNotFound_baseWorkspace");
        String baseSnapshotId = this.getUniqueName("ConfigurationServiceTest_testNewerVersionNotInParentSnapshotNotFound_baseSnapshot");
        String leafWorkspaceId = this.getUniqueName("ConfigurationServiceTest_testNewerVersionNotInParentSnapshotNotFound_leafWorkspace");
        String conceptId = this.getUniqueName("ConfigurationServiceTest_testNewerVersionNotInParentSnapshotNotFound_concept");
        String versionId = this.getUniqueName("ConfigurationServiceTest_testNewerVersionNotInParentSnapshotNotFound_version");

        this.getConfigurationService().createConfiguration(baseWorkspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().createConfiguration(baseSnapshotId, baseWorkspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        // The order of steps matters: the version is added to baseWorkspace only after
        // baseSnapshot exists, so the later leaf inherits nothing for conceptId.
        this.addSingleVersionToConfiguration(baseWorkspaceId, conceptId, versionId);
        this.getConfigurationService().createConfiguration(leafWorkspaceId, baseSnapshotId, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);

        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(leafWorkspaceId, conceptId,
                versionId, true));
        this.assertFalse(this.getInternalConfigurationService().isVersionInConfiguration(leafWorkspaceId, conceptId,
                versionId, false));
        this.assertFalse(this.getInternalConfigurationService().isConceptInConfiguration(leafWorkspaceId, conceptId, true));
        this.assertFalse(this.getInternalConfigurationService().isConceptInConfiguration(leafWorkspaceId, conceptId, false));

        this.assertNull(this.getConfigurationService().getVersionInConfiguration(leafWorkspaceId, conceptId));
    }

    /**
     * Checks which parent and type combinations createConfiguration rejects. Together with the
     * rest of the file the rules are: a workspace has a null parent or a snapshot parent, a
     * snapshot has a workspace parent, and a change set has a workspace parent.
     */
    public void testIllegalConfigurationHierarchies() throws TeamRepositoryException {
        String workspaceId = this.getUniqueName("ConfigurationServiceTest_testIllegalConfigurationHierarchies_workspace");
        String snapshotId = this.getUniqueName("ConfigurationServiceTest_testIllegalConfigurationHierarchies_snapshot");

        // A snapshot must have a parent; with null it would have no workspace to capture. The
        // fixed ID is never stored because the create fails.
        try {
            this.getConfigurationService().createConfiguration("illegalSnapWithNullParent", null, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

            this.fail("Should have thrown exception when creating snapshot with null parent");
        }
        catch (TeamRepositoryException e) {
            // expected
        }

        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);

        // A workspace may not be created directly from another workspace; it has to start from a
        // snapshot.
        try {
            this.getConfigurationService().createConfiguration("illegalWorkspaceWithWorkspaceParent", workspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
            this.fail("Should have thrown exception when creating workspace with workspace parent");
        }
        catch (TeamRepositoryException e) {
            // expected
        }

        this.getConfigurationService().createConfiguration(snapshotId, workspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        // A snapshot may not be taken from another snapshot; its parent must be a workspace.
        try {
            this.getConfigurationService().createConfiguration("illegalSnapWithSnapshotParent", snapshotId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
            this.fail("Should have thrown exception when creating snapshot with snapshot parent");
        }
        catch (TeamRepositoryException e) {
            // expected
        }
    }

    /**
     * Once makeConfigurationImmutable has been called on a change set, adding to it must fail; the
     * same call on an unknown ID must fail with ItemNotFoundException.
     */
    public void testCannotAddVersionToUnopenedChangeSet() throws TeamRepositoryException {
        String workspaceId = this.getUniqueName("ConfigurationServiceTest_testCannotAddVersionToUnopenedChangeSet_workspace");
        String changeSetId = this.getUniqueName("ConfigurationServiceTest_testCannotAddVersionToUnopenedChangeSet_changeSet");
        String conceptId = this.getUniqueName("ConfigurationServiceTest_testCannotAddVersionToUnopenedChangeSet_concept");
        String version1Id = this.getUniqueName("ConfigurationServiceTest_testCannotAddVersionToUnopenedChangeSet_version1");
        String version2Id = this.getUniqueName("ConfigurationServiceTest_testCannotAddVersionToUnopenedChangeSet_version2");

        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().createConfiguration(changeSetId, workspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET);
        this.addSingleVersionToConfiguration(changeSetId, conceptId, version1Id);
        // Before this call the change set accepts version1Id; after it, further additions must be
        // rejected.
        this.getConfigurationService().makeConfigurationImmutable(changeSetId);

        try {
            this.addSingleVersionToConfiguration(changeSetId, conceptId, version2Id);
            this.fail("Should have thrown exception when adding verison to completed change set");
        }
        catch (TeamRepositoryException e) {
            // expected
        }

        // The generated UUID names no configuration, so the not-found error is expected, not an
        // immutability error.
        try {
            this.getConfigurationService().makeConfigurationImmutable(UUID.generate().getUuidValue());
            this.fail("Should have thrown INF exception");
        }
        catch (ItemNotFoundException e) {
            // good
        }
    }

    /**
     * Puts versions in a change set and checks that they never show up in its parent workspace or
     * in a snapshot of that workspace, before and after the change set is made immutable.
     */
    public void testQueryWithVersionsInUncommittedChangeSet() throws TeamRepositoryException {
        String workspaceId = this.getUniqueName("ConfigurationServiceTest_testQueryWithVersionsInUncommittedChangeSet_workspace");
        String snapshotId = this.getUniqueName("ConfigurationServiceTest_testQueryWithVersionsInUncommittedChangeSet_snapshot");
        String changeSetId = this.getUniqueName("ConfigurationServiceTest_testQueryWithVersionsInUncommittedChangeSet_changeSet");
        String conceptAId = this.getUniqueName("ConfigurationServiceTest_testQueryWithVersionsInUncommittedChangeSet_conceptA");
        String versionA1Id = this.getUniqueName("ConfigurationServiceTest_testQueryWithVersionsInUncommittedChangeSet_versionA1");
        String versionA2Id = this.getUniqueName("ConfigurationServiceTest_testQueryWithVersionsInUncommittedChangeSet_versionA2");
        String conceptBId = this.getUniqueName("ConfigurationServiceTest_testQueryWithVersionsInUncommittedChangeSet_conceptB");
        String versionBId = this.getUniqueName("ConfigurationServiceTest_testQueryWithVersionsInUncommittedChangeSet_versionB");
        String conceptCId = this.getUniqueName("ConfigurationServiceTest_testQueryWithVersionsInUncommittedChangeSet_conceptC");
        String versionCId = this.getUniqueName("ConfigurationServiceTest_testQueryWithVersionsInUncommittedChangeSet_versionC");

        // The workspace holds A1 and B; the change set replaces A with A2 and adds C; the snapshot
        // is taken from the workspace after those change set edits.
        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(workspaceId, conceptAId, versionA1Id);
        this.addSingleVersionToConfiguration(workspaceId, conceptBId, versionBId);
        this.getConfigurationService().createConfiguration(changeSetId, workspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET);
        this.addSingleVersionToConfiguration(changeSetId, conceptAId, versionA2Id);
        this.addSingleVersionToConfiguration(changeSetId, conceptCId, versionCId);
        this.getConfigurationService().createConfiguration(snapshotId, workspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        // The workspace and its snapshot both still give A1, while the change set gives its own
        // A2.
        this.assertEquals(versionA1Id, this.getConfigurationService().getVersionInConfiguration(workspaceId, conceptAId));
        this.assertEquals(versionA1Id, this.getConfigurationService().getVersionInConfiguration(snapshotId, conceptAId));
        this.assertEquals(versionA2Id, this.getConfigurationService().getVersionInConfiguration(changeSetId, conceptAId));

        // The change set sees conceptB only through its parent workspace (true with parents, false
        // without), and conceptC from the change set is not visible in the workspace.
        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(changeSetId, conceptBId, true));
        this.assertFalse(this.getInternalConfigurationService().isConceptInConfiguration(changeSetId, conceptBId, false));
        this.assertFalse(this.getInternalConfigurationService().isConceptInConfiguration(workspaceId, conceptCId, true));

        // Making the change set immutable does not fold its versions into the workspace; the
        // following checks repeat the earlier ones and must give the same results.
        this.getConfigurationService().makeConfigurationImmutable(changeSetId);

        this.assertEquals(versionA1Id, this.getConfigurationService().getVersionInConfiguration(workspaceId, conceptAId));
        this.assertEquals(versionA1Id, this.getConfigurationService().getVersionInConfiguration(snapshotId, conceptAId));
        this.assertEquals(versionA2Id, this.getConfigurationService().getVersionInConfiguration(changeSetId, conceptAId));

        this.assertTrue(this.getInternalConfigurationService().isConceptInConfiguration(changeSetId, conceptBId, true));
        this.assertFalse(this.getInternalConfigurationService().isConceptInConfiguration(changeSetId, conceptBId, false));
        this.assertFalse(this.getInternalConfigurationService().isConceptInConfiguration(workspaceId, conceptCId, true));
    }

    /**
     * Sends one update to a change set that both adds a new version for conceptA and removes
     * conceptA. The expected result is versionA2, so within one update the addition wins over the
     * removal of the same concept.
     */
    public void testAddRemoveChangeSetVersion() throws TeamRepositoryException {
        String changeSetId = this.getUniqueName("testAddRemoveChangeSetVersion_changeset");
        String workspaceId = this.getUniqueName("testAddRemoveChangeSetVersion_workspace");
        String conceptAId = this.getUniqueName("testAddRemoveChangeSetVersion_conceptA");
        String versionA1Id = this.getUniqueName("testAddRemoveChangeSetVersion_versionA1");
        String versionA2Id = this.getUniqueName("testAddRemoveChangeSetVersion_versionA2");

        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().createConfiguration(changeSetId, workspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET);
        this.addSingleVersionToConfiguration(changeSetId, conceptAId, versionA1Id);

        Map<String, VersionAndStorage> addedVersions = new HashMap<String, VersionAndStorage>(1);
        Collection<String> removedVersions = new ArrayList<String>(1);
        addedVersions.put(conceptAId, getVS(versionA2Id));
        removedVersions.add(conceptAId);
        // Worked case: the change set holds A to versionA1 before the call; after adding versionA2
        // and removing A together, the lookup must return versionA2, not null and not versionA1.
        this.doUpdateConfiguration(changeSetId, addedVersions, removedVersions);

        String returnedVersion = this.getConfigurationService().getVersionInConfiguration(changeSetId, conceptAId);
        assertTrue(returnedVersion.equals(versionA2Id));
    }

    /**
     * Covers deleting a change set: deleting an ID that does not exist yet fails, an immutable
     * change set can still be deleted, its version never reaches the workspace, and adding to it
     * afterwards fails.
     */
    public void testDiscardChangeSet() throws TeamRepositoryException {
        String workspaceId = this.getUniqueName("ConfigurationServiceTest_testDiscardChangeSet_workspace");
        String changeSetId = this.getUniqueName("ConfigurationServiceTest_testDiscardChangeSet_changeSet");
        String conceptId = this.getUniqueName("ConfigurationServiceTest_testDiscardChangeSet_concept");
        String version1Id = this.getUniqueName("ConfigurationServiceTest_testDiscardChangeSet_version1");
        String version2Id = this.getUniqueName("ConfigurationServiceTest_testDiscardChangeSet_version2");

        // changeSetId is used here before it has been created, so this delete must raise
        // ItemNotFoundException.
        try {
            this.getConfigurationService().deleteConfiguration(changeSetId);
            this.fail("Should have failed trying to delete non-existent item");
        }
        catch (ItemNotFoundException e) {
            // good
        }

        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().createConfiguration(changeSetId, workspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET);
        this.addSingleVersionToConfiguration(changeSetId, conceptId, version1Id);
        // The change set is made immutable and then deleted, so deletion is allowed even after it
        // has been closed.
        this.getConfigurationService().makeConfigurationImmutable(changeSetId);
        this.getConfigurationService().deleteConfiguration(changeSetId);

        // The deleted change set's only concept must not appear in its parent workspace, even with
        // parents searched.
        this.assertFalse(this.getInternalConfigurationService().isConceptInConfiguration(workspaceId, conceptId, true));
        // Adding to the deleted change set must fail, because the ID no longer names a
        // configuration.
        try {
            this.addSingleVersionToConfiguration(changeSetId, conceptId, version2Id);
            this.fail("Should not have been able to add to a discarded change set");
        }
        catch (TeamRepositoryException e) {
            // expected
        }
    }

    /**
     * A change set created from a workspace sets its own version2Id, but the workspace must keep
     * resolving the concept to version1Id.
     */
    public void testVersionInChangeSetDoesNotOverrideWorkspace() throws TeamRepositoryException {
        String workspaceId = this.getUniqueName("ConfigurationServiceTest_testVersionInChangeSetDoesNotOverrideWorkspace_workspace");
        String changeSetId = this.getUniqueName("ConfigurationServiceTest_testVersionInChangeSetDoesNotOverrideWorkspace_changeSet");
        String conceptId = this.getUniqueName("ConfigurationServiceTest_testVersionInChangeSetDoesNotOverrideWorkspace_concept");
        String version1Id = this.getUniqueName("ConfigurationServiceTest_testVersionInChangeSetDoesNotOverrideWorkspace_version1");
        String version2Id = this.getUniqueName("ConfigurationServiceTest_testVersionInChangeSetDoesNotOverrideWorkspace_version2");

        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(workspaceId, conceptId, version1Id);
        this.getConfigurationService().createConfiguration(changeSetId, workspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET);
        this.addSingleVersionToConfiguration(changeSetId, conceptId, version2Id);

        this.assertEquals(version1Id, this.getConfigurationService().getVersionInConfiguration(workspaceId, conceptId));
    }

    /**
     * Replaces a workspace version once and expects the replaced version to be the only
     * unreferenced storage URL reported for the test's time window.
     */
    public void testGetUnreferencedStorageURLsWithinWorkspace() throws TeamRepositoryException, InterruptedException {
        // The test switches the service and its background tasks into the mode set by
        // setVVCServiceAndBackgroundTasksinJunitMode(true) and switches back at the end of the
        // method.
        this.setVVCServiceAndBackgroundTasksinJunitMode(true);

        // startTime is taken before any configuration is created, so every version change in the
        // test falls inside the queried window.
        long startTime = this.getBufferedCurrentTimeMillis();

        String workspaceId = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsWithinWorkspace_workspace");
        String conceptId = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsWithinWorkspace_concept");
        String version1Id = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLWithinWorkspace_version1");
        String version2Id = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsWithinWorkspace_version2");

        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(workspaceId, conceptId, version1Id);
        // waitForUnReferencedVersionUpdates is called after each change so that the unreferenced
        // query, made later, runs after the update for that change.
        waitForUnReferencedVersionUpdates();

        this.addSingleVersionToConfiguration(workspaceId, conceptId, version2Id);
        waitForUnReferencedVersionUpdates();

        // The window runs from startTime to a fresh value of getBufferedCurrentTimeMillis. Worked
        // case: adding version1 references it, and adding version2 for the same concept makes
        // version1 unreferenced, so one result is expected.
        IDataQueryResult result = this.getInternalConfigurationService().getUnreferencedStorageURLsSince(startTime,
                this.getBufferedCurrentTimeMillis());

        // drainResult turns the query result into a list of storage URLs; here the version ID
        // string is used as its storage URL, which is why it is compared directly to version1Id.
        List<String> storageAreas = drainResult(result);
        assertEquals(1, storageAreas.size());
        this.assertEquals(version1Id, storageAreas.get(0));
        // No new change events are expected from getAllNewChangeEvents after this sequence.
        this.assertEquals(0, this.getAllNewChangeEvents().size());

        this.setVVCServiceAndBackgroundTasksinJunitMode(false);
    }

    /**
     * The same replace-one-version check as the workspace case, but inside a change set: version2
     * replaces version1 in the change set, so only version1 is reported unreferenced.
     */
    public void testGetUnreferencedStorageURLsWithinChangeSet() throws TeamRepositoryException, InterruptedException {
        this.setVVCServiceAndBackgroundTasksinJunitMode(true);

        long startTime = this.getBufferedCurrentTimeMillis();

        String workspaceId = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsWithinChangeSet_workspace");
        String changeSetId = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsWithinChangeSet_changeSet");
        String conceptId = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsWithinChangeSet_concept");
        String version1Id = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsWithinChangeSet_version1");
        String version2Id = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsWithinChangeSet_version2");

        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().createConfiguration(changeSetId, workspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET);
        this.addSingleVersionToConfiguration(changeSetId, conceptId, version1Id);
        waitForUnReferencedVersionUpdates();

        this.addSingleVersionToConfiguration(changeSetId, conceptId, version2Id);
        waitForUnReferencedVersionUpdates();

        IDataQueryResult result = this.getInternalConfigurationService().getUnreferencedStorageURLsSince(startTime,
                this.getBufferedCurrentTimeMillis());
        List<String> storageAreas = drainResult(result);
        assertEquals(1, storageAreas.size());
        this.assertEquals(version1Id, storageAreas.get(0));
        this.assertEquals(0, this.getAllNewChangeEvents().size());

        this.setVVCServiceAndBackgroundTasksinJunitMode(false);
    }

    /**
     * Adds three successive versions with cutoffs taken between them and expects only version2 in
     * the window from beginCutoff to endCutoff.
     */
    public void testGetUnreferencedStorageURLsTimeRestricted() throws TeamRepositoryException {
        this.setVVCServiceAndBackgroundTasksinJunitMode(true);

        String workspaceId = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsTimeRestricted_workspace");
        String conceptId = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsTimeRestricted_concept");
        String version1Id = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLTimeRestricted_version1");
        String version2Id = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsTimeRestricted_version2");
        String version3Id = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsTimeRestricted_version3");

        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        addSingleVersionToConfiguration(workspaceId, conceptId, version1Id);
        waitForUnReferencedVersionUpdates();
        // beginCutoff is taken after version1 was added, and endCutoff after version2 was added.
        long beginCutoff = System.currentTimeMillis();

        addSingleVersionToConfiguration(workspaceId, conceptId, version2Id);
        waitForUnReferencedVersionUpdates();
        long endCutoff = System.currentTimeMillis();

        addSingleVersionToConfiguration(workspaceId, conceptId, version3Id);
        waitForUnReferencedVersionUpdates();

        // Worked case: version1 is added before beginCutoff, version2 inside the window, version3
        // after endCutoff and still current. Only version2 is expected, although version1 stopped
        // being current inside the window, so the assertion implies the window is matched against
        // when a version was added.
        IDataQueryResult result = this.getInternalConfigurationService().getUnreferencedStorageURLsSince(beginCutoff,
                endCutoff);

        List<String> storageAreas = drainResult(result);
        assertEquals(1, storageAreas.size());
        this.assertEquals(version2Id, storageAreas.get(0));
        this.assertEquals(0, this.getAllNewChangeEvents().size());

        this.setVVCServiceAndBackgroundTasksinJunitMode(false);
    }

    /**
     * Puts one version in a change set and deletes the change set; the version is no longer
     * referenced by anything and must be the single result.
     */
    public void testGetUnreferencedStorageURLsDiscardedChangeSet() throws TeamRepositoryException, InterruptedException {
        this.setVVCServiceAndBackgroundTasksinJunitMode(true);

        long startTime = this.getBufferedCurrentTimeMillis();

        String workspaceId = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsDiscardedChangeSet_workspace");
        String changeSetId = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsDiscardedChangeSet_changeSet");
        String conceptId = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsDiscardedChangeSet_concept");
        String versionId = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsDiscardedChangeSet_version");

        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().createConfiguration(changeSetId, workspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET);
        this.addSingleVersionToConfiguration(changeSetId, conceptId, versionId);
        waitForUnReferencedVersionUpdates();
        // Deleting the change set is the step that makes versionId unreferenced; nothing else in
        // the test replaces it.
        this.getConfigurationService().deleteConfiguration(changeSetId);
        waitForUnReferencedVersionUpdates();

        IDataQueryResult result = this.getInternalConfigurationService().getUnreferencedStorageURLsSince(startTime,
                this.getBufferedCurrentTimeMillis());

        List<String> storageAreas = drainResult(result);
        assertEquals(1, storageAreas.size());
        this.assertEquals(versionId, storageAreas.get(0));
        this.assertEquals(0, this.getAllNewChangeEvents().size());

        this.setVVCServiceAndBackgroundTasksinJunitMode(false);
    }
    
    /**
     * Shows that a version held by a snapshot stays referenced after the workspace replaces it, so
     * only the version replaced before the snapshot is reported.
     */
    public void testGetUnreferencedStorageURLsSnapshot() throws TeamRepositoryException, InterruptedException {
        this.setVVCServiceAndBackgroundTasksinJunitMode(true);

        long startTime = this.getBufferedCurrentTimeMillis();

        String workspaceId = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsSnapshot_workspace");
        String snapshotId = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsSnapshot_snapshot");
        String conceptId = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsSnapshot_concept");
        String version1Id = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsSnapshot_version1");
        String version2Id = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsSnapshot_version2");
        String version3Id = this.getUniqueName("ConfigurationServiceTest_testGetUnreferencedStorageURLsSnapshot_version3");

        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(workspaceId, conceptId, version1Id);
        waitForUnReferencedVersionUpdates();
        
        this.addSingleVersionToConfiguration(workspaceId, conceptId, version2Id);
        waitForUnReferencedVersionUpdates();
        
        // The snapshot is taken while the workspace holds version2; adding version3 next replaces
        // version2 in the workspace but the snapshot still holds it.
        this.getConfigurationService().createConfiguration(snapshotId, workspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.addSingleVersionToConfiguration(workspaceId, conceptId, version3Id);
        waitForUnReferencedVersionUpdates();

        IDataQueryResult result = this.getInternalConfigurationService().getUnreferencedStorageURLsSince(startTime,
                this.getBufferedCurrentTimeMillis());

        List<String> storageAreas = drainResult(result);
        assertEquals(1, storageAreas.size());
        // Worked case: version1 was replaced before the snapshot and nothing holds it; version2 is
        // held by the snapshot; version3 is current. Exactly one result is expected: version1.
        this.assertEquals(version1Id, storageAreas.get(0));
        this.assertEquals(0, this.getAllNewChangeEvents().size());

        this.setVVCServiceAndBackgroundTasksinJunitMode(false);
    }

    /**
     * Checks the storage URL test on a single workspace as versions for two different concepts are
     * added: each URL turns true only once its version has been added, and adding the second
     * concept does not affect the first.
     */
    public void testBasicIsStorageURLInConfiguration() throws TeamRepositoryException {
        String workspaceId = this.getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_workspace");
        String concept1 = this.getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_concept1");
        String version1 = this.getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_version1");
        String concept2 = this.getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_concept2");
        String version2 = this.getUniqueName("ConfigurationServiceTest_testBasicIsStorageURLInConfiguration_version2");

        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.assertEquals(IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE, this.getConfigurationService().getConfigurationType(workspaceId));
        this.assertFalse(this.getConfigurationService().isStorageURLInConfiguration(workspaceId, version1));
        this.assertFalse(this.getConfigurationService().isStorageURLInConfiguration(workspaceId, version1));
        this.addSingleVersionToConfiguration(workspaceId, concept1, version1);
        // Once version1 is added its storage URL is found, while version2's storage URL is still
        // absent.
        this.assertTrue(this.getConfigurationService().isStorageURLInConfiguration(workspaceId, version1));
        this.assertFalse(this.getConfigurationService().isStorageURLInConfiguration(workspaceId, version2));
        this.addSingleVersionToConfiguration(workspaceId, concept2, version2);
        this.assertTrue(this.getConfigurationService().isStorageURLInConfiguration(workspaceId, version1));
        this.assertTrue(this.getConfigurationService().isStorageURLInConfiguration(workspaceId, version2));
    }

    /**
     * Checks isStorageURLInConfigurations across a two-workspace hierarchy with snapshots and a
     * change set. Each step puts one ID into the list, asserts with and without parents, and takes
     * it out again, so every check runs against exactly one configuration.
     */
    public void testIsStorageURLInConfiguration() throws TeamRepositoryException {
        String workspaceId = this.getUniqueName("testIsStorageURLInConfiguration_workspace1");

        String workspace2Id = this.getUniqueName("testIsStorageURLInConfiguration_workspace2");
        String snapshot1Id = this.getUniqueName("testIsStorageURLInConfiguration_snapshot1");
        String snapshotId2 = this.getUniqueName("testIsStorageURLInConfiguration_snapshot2");
        String conceptId1 = this.getUniqueName("testIsStorageURLInConfiguration_concept1");
        String conceptId2 = this.getUniqueName("testIsStorageURLInConfiguration_concept2");
        String conceptId3 = this.getUniqueName("testIsStorageURLInConfiguration_concept3");
        String changeSetId = this.getUniqueName("testIsStorageURLInConfiguration_changeSet");
        String version1Id = this.getUniqueName("testIsStorageURLInConfiguration_version1");
        String version2Id = this.getUniqueName("testIsStorageURLInConfiguration_version2");
        String version3Id = this.getUniqueName("testIsStorageURLInConfiguration_version3");
        String version4Id = this.getUniqueName("testIsStorageURLInConfiguration_version4");
        String version5Id = this.getUniqueName("testIsStorageURLInConfiguration_version5");
        String version6Id = this.getUniqueName("testIsStorageURLInConfiguration_version6");
        String version7Id = this.getUniqueName("testIsStorageURLInConfiguration_version7");

        // The same list is reused throughout; each add is paired with a remove so the next block
        // starts empty.
        List<String> configurations = new ArrayList<String>(1);

        // workspace1 holds conceptId1 to version1Id and conceptId3 to version6Id, and snapshot1
        // captures both.
        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(workspaceId, conceptId1, version1Id);
        this.addSingleVersionToConfiguration(workspaceId, conceptId3, version6Id);
        this.getConfigurationService().createConfiguration(snapshot1Id, workspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        
        configurations.add(workspaceId);
        assertTrue("Version1 not found in workspace1", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version1Id, false));

        // snapshot1 finds both captured versions with parents off, since a snapshot holds the
        // versions it captured itself.
        configurations.remove(workspaceId);
        configurations.add(snapshot1Id);
        assertTrue("Version1 not found in snapshot1", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version1Id, false));
        assertTrue("Version6 not found in snapshot1", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version6Id, false));
        configurations.remove(snapshot1Id);
        
        // version2Id replaces version1Id in workspace1; the workspace then reports version2Id and
        // no longer version1Id.
        this.addSingleVersionToConfiguration(workspaceId, conceptId1, version2Id);
        configurations.add(workspaceId);
        assertTrue("Version2 not found in workspace1", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version2Id, false));
        assertFalse("Version1 should not be found in workspace1, as it is not current", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version1Id, false));
        configurations.remove(workspaceId);
        
        // workspace2 starts from snapshot1 and adds conceptId2 to version5Id; snapshot2 captures
        // workspace2 at this point: version1Id, version5Id and version6Id.
        this.getConfigurationService().createConfiguration(workspace2Id, snapshot1Id, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(workspace2Id, conceptId2, version5Id);
        this.getConfigurationService().createConfiguration(snapshotId2, workspace2Id, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        configurations.add(workspace2Id);
        // With parents on, workspace2 finds its own version5Id plus version1Id and version6Id
        // through snapshot1.
        assertTrue("Version1 not found in workspace2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version1Id, true));
        assertTrue("Version5 not found in workspace2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version5Id, true));
        assertTrue("Version6 not found in workspace2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version6Id, true));

        configurations.remove(workspace2Id);
        
        // workspace2 now overrides conceptId1 with version3Id, and workspace1 gains conceptId2 to
        // version4Id, which workspace2 cannot see because it sits above snapshot1.
        this.addSingleVersionToConfiguration(workspace2Id, conceptId1, version3Id);
        this.addSingleVersionToConfiguration(workspaceId, conceptId2, version4Id);
        configurations.add(workspace2Id);
        // With parents off, workspace2 holds only version3Id and version5Id itself, so version1Id
        // and version6Id, held only by snapshot1, are not found.
        assertFalse("Version1 found in workspace2 without parents", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version1Id, false));
        assertFalse("Version6 found in workspace2 without parents", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version6Id, false));

        // version2Id and version4Id were added to workspace1 after snapshot1 was taken, so
        // workspace2 must not find them even with parents on.
        assertFalse("Version2 found in workspace2 when not in parent snapshot", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version2Id, true));
        assertFalse("Version4 found in workspace2 when not in parent snapshot", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version4Id, true));
        assertTrue("Version3 not found in workspace2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version3Id, false));
        assertTrue("Version5 not found in workspace2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version5Id, true));
        assertTrue("Version6 not found in workspace2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version6Id, true));
        configurations.remove(workspace2Id);

        // workspace1 now resolves conceptId1 to version2Id, conceptId2 to version4Id, and
        // conceptId3 to version6Id; version1Id was replaced.
        configurations.add(workspaceId);
        
        assertFalse("Version1 found in workspace1, but it is not current", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version1Id, false));
        assertTrue("Version2 not found in workspace1", this.getInternalConfigurationService().isStorageURLInConfigurations(
                configurations, version2Id, true));
        assertTrue("Version4 not found in workspace1", this.getInternalConfigurationService().isStorageURLInConfigurations(
                configurations, version4Id, true));
        assertTrue("Version6 not found in workspace1", this.getInternalConfigurationService().isStorageURLInConfigurations(
                configurations, version6Id, true));

        configurations.remove(workspaceId);

        // snapshot2 has no own copy of version1Id or version6Id to prove here, so those are
        // checked with parents on, while version5Id is found even with parents off.
        configurations.add(snapshotId2);
        assertTrue("Version5 not found in snapshot2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version5Id, false));
        assertTrue("Version1 not found in snapshot2", this.getInternalConfigurationService().isStorageURLInConfigurations(
                configurations, version1Id, true));
        assertTrue("Version6 not found in snapshot2", this.getInternalConfigurationService().isStorageURLInConfigurations(
                configurations, version6Id, true));

        // snapshot2 was taken before version3Id was added to workspace2, and it never sees
        // version2Id or version4Id from workspace1.
        assertFalse("Version2 should not found in snapshot2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version2Id, true));
        assertFalse("Version3 should not be found in snapshot2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version3Id, true));
        assertFalse("Version4 should not be found in snapshot2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version4Id, true));
        configurations.remove(snapshotId2);

        // The messages in this block name snapshot2 but the list holds snapshot1; with parents off
        // it finds version1Id and version6Id, its captured versions, and not the later version2Id
        // or version4Id.
        configurations.add(snapshot1Id);
        assertTrue("Version1 not found in snapshot2", this.getInternalConfigurationService().isStorageURLInConfigurations(
                configurations, version1Id, false));

        assertTrue("Version6 not found in snapshot2", this.getInternalConfigurationService().isStorageURLInConfigurations(
                configurations, version6Id, false));

        assertFalse("Version2 found in snapshot2", this.getInternalConfigurationService().isStorageURLInConfigurations(
                configurations, version2Id, false));
        assertFalse("Version4 found in snapshot2", this.getInternalConfigurationService().isStorageURLInConfigurations(
                configurations, version4Id, false));
        configurations.remove(snapshot1Id);

        // The change set hangs off workspace2 and replaces conceptId2 with version7Id, so
        // version5Id is hidden in it.
        this.getConfigurationService().createConfiguration(changeSetId, workspace2Id, IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET);
        this.addSingleVersionToConfiguration(changeSetId, conceptId2, version7Id);
        configurations.add(changeSetId);
        // With parents off the change set holds only version7Id; version3Id and version6Id are
        // found only with parents on, through workspace2 and snapshot1.
        assertTrue("Version7 not found in changeset", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version7Id, false));
        assertTrue("Version3 not found in changeset with parents", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version3Id, true));
        assertTrue("Version6 not found in changeset with parents", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version6Id, true));
        assertFalse("Version3 should not be found in changeset", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version3Id, false));
        assertFalse("Version6 should not be found in changeset", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version6Id, false));
        // version1Id is hidden by workspace2's version3Id, version5Id by the change set's
        // version7Id, and version2Id and version4Id never reached this branch.
        assertFalse("Version1 should not be found in changeset", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version1Id, true));
        assertFalse("Version5 should not be found in changeset", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version5Id, true));
        assertFalse("Version2 should not be found in changeset", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version2Id, true));
        assertFalse("Version4 should not be found in changeset", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, version4Id, true));
        configurations.remove(changeSetId);
    }

    /**
     * Builds three workspaces with four, two and two snapshots over five concepts, then asks
     * getVersionsInConfiguration for several concepts at once in workspaces and snapshots at
     * different depths.
     */
    public void testGetVersionsInConfiguration() throws TeamRepositoryException {
        // String configurations
        String W1 = this.getUniqueName("testGetVersionsInConfiguration_workspace1");
        String W1S1 = this.getUniqueName("testGetVersionsInConfiguration_W1S1");
        String W1S2 = this.getUniqueName("testGetVersionsInConfiguration_W1S2");
        String W1S3 = this.getUniqueName("testGetVersionsInConfiguration_W1S3");
        String W1S4 = this.getUniqueName("testGetVersionsInConfiguration_W1S4");

        String W2 = this.getUniqueName("testGetVersionsInConfiguration_workspace2");
        String W2S1 = this.getUniqueName("testGetVersionsInConfiguration_W2S1");
        String W2S2 = this.getUniqueName("testGetVersionsInConfiguration_W2S2");

        String W3 = this.getUniqueName("testGetVersionsInConfiguration_workspace3");
        String W3S1 = this.getUniqueName("testGetVersionsInConfiguration_W3S1");
        String W3S2 = this.getUniqueName("testGetVersionsInConfiguration_W3S2");

        // String Concepts
        String concept1 = this.getUniqueName("testGetVersionsInConfiguration_concept1");
        String concept2 = this.getUniqueName("testGetVersionsInConfiguration_concept2");
        String concept3 = this.getUniqueName("testGetVersionsInConfiguration_concept3");
        String concept4 = this.getUniqueName("testGetVersionsInConfiguration_concept4");
        String concept5 = this.getUniqueName("testGetVersionsInConfiguration_concept5");
        // String versions
        String C1V1 = this.getUniqueName("testGetVersionsInConfiguration_concept1V1");
        String C1V2 = this.getUniqueName("testGetVersionsInConfiguration_concept1V2");

        String C2V1 = this.getUniqueName("testGetVersionsInConfiguration_concept2V1");
        String C2V2 = this.getUniqueName("testGetVersionsInConfiguration_concept2V2");
        String C2V3 = this.getUniqueName("testGetVersionsInConfiguration_concept2V3");

        String C3V1 = this.getUniqueName("testGetVersionsInConfiguration_concept3V1");
        String C3V2 = this.getUniqueName("testGetVersionsInConfiguration_concept3V2");
        String C3V3 = this.getUniqueName("testGetVersionsInConfiguration_concept3V3");

        String C4V1 = this.getUniqueName("testGetVersionsInConfiguration_concept4V1");
        String C4V2 = this.getUniqueName("testGetVersionsInConfiguration_concept4V2");

        String C5V1 = this.getUniqueName("testGetVersionsInConfiguration_concept5V1");
        String C5V2 = this.getUniqueName("testGetVersionsInConfiguration_concept5V2");

        // Mappings per configuration after setup: W1S1 has c1 V1 and c2 V1; W1S2 adds c3 V1 and c4
        // V1; W1S3 has c1 V2, c2 V1, c3 V2, c4 V1 and c5 V1; W1S4 has c3 V3 and c4 V2; W1 ends
        // with c5 V2.
        this.getConfigurationService().createConfiguration(W1, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);

        this.addSingleVersionToConfiguration(W1, concept1, C1V1);
        this.addSingleVersionToConfiguration(W1, concept2, C2V1);

        this.getConfigurationService().createConfiguration(W1S1, W1, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        this.addSingleVersionToConfiguration(W1, concept3, C3V1);
        this.addSingleVersionToConfiguration(W1, concept4, C4V1);

        this.getConfigurationService().createConfiguration(W1S2, W1, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        this.addSingleVersionToConfiguration(W1, concept1, C1V2);
        this.addSingleVersionToConfiguration(W1, concept3, C3V2);
        this.addSingleVersionToConfiguration(W1, concept5, C5V1);

        this.getConfigurationService().createConfiguration(W1S3, W1, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        this.addSingleVersionToConfiguration(W1, concept4, C4V2);
        this.addSingleVersionToConfiguration(W1, concept3, C3V3);

        this.getConfigurationService().createConfiguration(W1S4, W1, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        // C4V2 is added again with the same version it already had; the later lookups must still
        // give C4V2.
        this.addSingleVersionToConfiguration(W1, concept4, C4V2);
        this.addSingleVersionToConfiguration(W1, concept5, C5V2);

        // W2 starts from W1S1, so it inherits only c1 V1 and c2 V1; W2S1 then holds c1 V1, c2 V2
        // and c3 V1, and W2S2 adds c4 V1, c5 V1 and c2 V3.
        this.getConfigurationService().createConfiguration(W2, W1S1, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);

        this.addSingleVersionToConfiguration(W2, concept3, C3V1);
        this.addSingleVersionToConfiguration(W2, concept2, C2V2);

        this.getConfigurationService().createConfiguration(W2S1, W2, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        this.addSingleVersionToConfiguration(W2, concept4, C4V1);
        this.addSingleVersionToConfiguration(W2, concept5, C5V1);
        this.addSingleVersionToConfiguration(W2, concept2, C2V3);

        this.getConfigurationService().createConfiguration(W2S2, W2, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.addSingleVersionToConfiguration(W2, concept4, C4V2);
        this.addSingleVersionToConfiguration(W2, concept1, C1V2);

        // W3 starts from W1S2: c1 V1, c2 V1, c3 V1, c4 V1. It overrides c1 and c4 with V2, so W3S1
        // holds c1 V2, c2 V1, c3 V1 and c4 V2; c5 first appears in W3 after W3S1.
        this.getConfigurationService().createConfiguration(W3, W1S2, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);

        this.addSingleVersionToConfiguration(W3, concept1, C1V2);
        this.addSingleVersionToConfiguration(W3, concept4, C4V2);

        this.getConfigurationService().createConfiguration(W3S1, W3, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        this.addSingleVersionToConfiguration(W3, concept3, C3V2);
        this.addSingleVersionToConfiguration(W3, concept5, C5V1);

        this.getConfigurationService().createConfiguration(W3S2, W3, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        this.addSingleVersionToConfiguration(W3, concept5, C5V2);

        // test cases: get w1 concept 1 and concept 5 should be v2 and v2 respectively
        List<String> conceptURIs = new ArrayList<String>(1);
        conceptURIs.add(concept1);
        conceptURIs.add(concept5);

        // W1 resolves concept1 to C1V2 (added after W1S2) and concept5 to C5V2 (the last add on
        // W1), so the map has exactly two non-null entries.
        Map<String, VersionAndStorage> result = this.getConfigurationService().getVersionsInConfiguration(W1, conceptURIs);
        this.assertTrue("Size of results is correct", result != null && result.size() == 2);
        VersionAndStorage version1 = result.get(concept1);
        VersionAndStorage version2 = result.get(concept5);
        this.assertTrue("Result has valid values", version1 != null && version2 != null);
        this.assertEquals(C1V2, version1.version);
        this.assertEquals(C5V2, version2.version);

        // test cases: get w2 concept 1, 5 and 3 should be: v2, v1, and v1 respectively
        conceptURIs.clear();
        conceptURIs.add(concept1);
        conceptURIs.add(concept5);
        conceptURIs.add(concept3);

        // W2 gets C1V2 from its own last add, C5V1 from its own add after W2S1, and C3V1 from its
        // own add; none come from W1, which went on to newer versions.
        result = this.getConfigurationService().getVersionsInConfiguration(W2, conceptURIs);
        this.assertTrue("Size of results is correct", result != null && result.size() == 3);
        version1 = result.get(concept1);
        version2 = result.get(concept5);
        VersionAndStorage version3 = result.get(concept3);
        this.assertTrue("Result has valid values", version1 != null && version2 != null && version3 != null);
        this.assertEquals(C1V2, version1.version);
        this.assertEquals(C5V1, version2.version);
        this.assertEquals(C3V1, version3.version);

        // test cases: get W3 concept 1 and 2 should be: v2 and v1 (inherits from parent snapshot) respectively
        conceptURIs.clear();
        conceptURIs.add(concept1);
        conceptURIs.add(concept2);

        // W3's concept2 is never set on W3 itself, so C2V1 must come from W1S2, the snapshot W3
        // was created from.
        result = this.getConfigurationService().getVersionsInConfiguration(W3, conceptURIs);
        this.assertTrue("Size of results is correct", result != null && result.size() == 2);
        version1 = result.get(concept1);
        version2 = result.get(concept2);
        this.assertTrue("Result has valid values", version1 != null && version2 != null);
        this.assertEquals(C1V2, version1.version);
        this.assertEquals(C2V1, version2.version);

        // test cases: get w3 snapshot 1 concept 1.2.3.4.5 should be: v2, v1, v1, v2
        // and notfound
        conceptURIs.clear();
        conceptURIs.add(concept1);
        conceptURIs.add(concept2);
        conceptURIs.add(concept3);
        conceptURIs.add(concept4);
        conceptURIs.add(concept5);
        // W3S1 must return all five concepts as keys; concept5 was added to W3 only after W3S1 was
        // taken, so its value is null but it still counts toward size 5.
        result = this.getConfigurationService().getVersionsInConfiguration(W3S1, conceptURIs);
        this.assertTrue("Size of results is correct", result != null && result.size() == 5);
        version1 = result.get(concept1);
        version2 = result.get(concept2);
        version3 = result.get(concept3);
        VersionAndStorage version4 = result.get(concept4);
        VersionAndStorage version5 = result.get(concept5);
        // A requested concept with no version is given as a null value under its key, not left
        // out, which is why both the size check and the null check are needed.
        this.assertTrue("Result has valid values", version1 != null && version2 != null && version3 != null && version4 != null && version5 == null);
        this.assertEquals(C1V2, version1.version);
        this.assertEquals(C2V1, version2.version);
        this.assertEquals(C3V1, version3.version);
        this.assertEquals(C4V2, version4.version);

        // test cases: get w2 snapshot 1 concept 1.2.3.4.5 should be: v1, v2, v1, notfound
        // and notfound
        conceptURIs.clear();
        conceptURIs.add(concept1);
        conceptURIs.add(concept2);
        conceptURIs.add(concept3);
        conceptURIs.add(concept4);
        conceptURIs.add(concept5);
        // W2S1 gives C1V1 inherited from W1S1, its own C2V2 and C3V1, and null for concept4 and
        // concept5, which were added to W2 only after W2S1 was taken.
        result = this.getConfigurationService().getVersionsInConfiguration(W2S1, conceptURIs);
        this.assertTrue("Size of results is correct", result != null && result.size() == 5);
        version1 = result.get(concept1);
        version2 = result.get(concept2);
        version3 = result.get(concept3);
        version4 = result.get(concept4);
        version5 = result.get(concept5);
        this.assertTrue("Result has valid values", version1 != null && version2 != null && version3 != null && version4 == null && version5 == null);

        this.assertEquals(C1V1, version1.version);
        this.assertEquals(C2V2, version2.version);
        this.assertEquals(C3V1, version3.version);

    }

    /**
     * Checks getNewMappingsSince, which gives the mappings a mutable configuration set at or after
     * a time, including removals as null values, and fails for immutable configurations.
     */
    public void testGetNewMappingsSince() throws TeamRepositoryException, InterruptedException {
        // String configurations
        String W1 = this.getUniqueName("testGetNewMappingsSince_workspace1");
        String W1S1 = this.getUniqueName("testGetNewMappingsSince_snapshot1");
        String W1C1 = this.getUniqueName("testGetNewMappingsSince_changeset1");
      
        // String Concepts
        String concept1 = this.getUniqueName("testGetNewMappingsSince_concept1");
        String concept2 = this.getUniqueName("testGetNewMappingsSince_concept2");
      
        // String versions
        String C1V1 = this.getUniqueName("testGetNewMappingsSince_concept1V1");
        String C1V2 = this.getUniqueName("testGetNewMappingsSince_concept1V2");
        String C2V1 = this.getUniqueName("testGetNewMappingsSince_concept2V1");
        String C2V2 = this.getUniqueName("testGetNewMappingsSince_concept2V2");
        IVVCConfigurationCacheService configService = this.getConfigurationService();
        
        // The one-second sleep puts the creation and first add clearly after firstTimestamp, so
        // the comparison does not rely on sub-millisecond clock precision.
        long firstTimestamp = System.currentTimeMillis();
        Thread.sleep(1000);
        
        Map<String, VersionAndStorage> newMappings = null;
        this.getConfigurationService().createConfiguration(W1, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(W1, concept1, C1V1);
        // Since firstTimestamp, W1 has exactly one new mapping: concept1 to C1V1.
        newMappings = configService.getNewMappingsSince(W1, firstTimestamp);
        assertEquals("Incorrect number of new mappings", 1, newMappings.size());
        assertEquals("Correct version not found in mappings", C1V1, newMappings.get(concept1).version);
        
        // secondTimestamp is taken before concept2 is added, so from that point only the concept2
        // mapping counts as new.
        long secondTimestamp = System.currentTimeMillis();
        this.addSingleVersionToConfiguration(W1, concept2, C2V1);
        newMappings = configService.getNewMappingsSince(W1, firstTimestamp);
        assertEquals("Incorrect number of new mappings", 2, newMappings.size());
        assertEquals("Correct version not found in mappings", C1V1, newMappings.get(concept1).version);
        assertEquals("Correct version not found in mappings", C2V1, newMappings.get(concept2).version); 

        // Worked case: since secondTimestamp only concept2 to C2V1 qualifies; concept1 was set
        // before it, so its get returns null and the size is 1.
        newMappings = configService.getNewMappingsSince(W1, secondTimestamp);
        assertEquals("Incorrect number of new mappings", 1, newMappings.size());
        assertEquals("Version should not be found in mappings", null, newMappings.get(concept1)); 
        assertEquals("Correct version not found in mappings", C2V1, newMappings.get(concept2).version); 

        // Re-setting concept1 to C1V2 gives it a new timestamp, so it now shows up since
        // secondTimestamp too and the count there rises from 1 to 2.
        this.addSingleVersionToConfiguration(W1, concept1, C1V2);
        newMappings = configService.getNewMappingsSince(W1, firstTimestamp);
        assertEquals("Incorrect number of new mappings", 2, newMappings.size());
        assertEquals("Correct version not found in mappings", C1V2, newMappings.get(concept1).version);
        assertEquals("Correct version not found in mappings", C2V1, newMappings.get(concept2).version); 

        newMappings = configService.getNewMappingsSince(W1, secondTimestamp);
        assertEquals("Incorrect number of new mappings", 2, newMappings.size());
        assertEquals("Correct version not found in mappings", C1V2, newMappings.get(concept1).version);
        assertEquals("Correct version not found in mappings", C2V1, newMappings.get(concept2).version);
        
        // Nothing changes after thirdTimestamp, so the map is empty and both lookups are null.
        long thirdTimestamp = System.currentTimeMillis();
        newMappings = configService.getNewMappingsSince(W1, thirdTimestamp);
        assertEquals("Incorrect number of new mappings", 0, newMappings.size());
        assertEquals("Correct version not found in mappings", null, newMappings.get(concept1));
        assertEquals("Correct version not found in mappings", null, newMappings.get(concept2));

        // A concept removal is sent directly through updateConfiguration with null additions, not
        // through the test helpers.
        ArrayList<String> removedConcepts = new ArrayList<String>(0);
        removedConcepts.add(concept1);
        configService.updateConfiguration(W1, null, removedConcepts);
        
        // The removal is still reported: the map has two keys, concept1 mapped to null and
        // concept2 to C2V1. A removed concept is a null value, not a missing key.
        newMappings = configService.getNewMappingsSince(W1, firstTimestamp);
        assertEquals("Incorrect number of new mappings", 2, newMappings.size());
        assertEquals("Correct version not found in mappings", null, newMappings.get(concept1));
        assertEquals("Correct version not found in mappings", C2V1, newMappings.get(concept2).version);
        
        // Since thirdTimestamp the only change is the removal, so the size is 1 and concept1 is
        // mapped to null.
        newMappings = configService.getNewMappingsSince(W1, thirdTimestamp);
        assertEquals("Incorrect number of new mappings", 1, newMappings.size());
        assertEquals("Correct version not found in mappings", null, newMappings.get(concept1));
        
        // A change set created from W1 has no new mappings of its own, so the result is empty even
        // with the earliest timestamp; inherited mappings are not reported.
        this.getConfigurationService().createConfiguration(W1C1, W1, IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET);
        newMappings = configService.getNewMappingsSince(W1C1, firstTimestamp);
        assertEquals("Incorrect number of new mappings", 0, newMappings.size());
        
        long fourthTimestamp = System.currentTimeMillis();
        // fourthTimestamp is taken before the change set's first add; since firstTimestamp the
        // change set then reports exactly concept2 to C2V2.
        this.addSingleVersionToConfiguration(W1C1, concept2, C2V2);
        newMappings = configService.getNewMappingsSince(W1C1, firstTimestamp);
        assertEquals("Incorrect number of new mappings", 1, newMappings.size());
        assertEquals("Correct version not found in mappings", C2V2, newMappings.get(concept2).version);
        
        removedConcepts.clear();
        removedConcepts.add(concept2);
        // Removing concept2 from the change set leaves a single null entry when queried since
        // fourthTimestamp.
        configService.updateConfiguration(W1C1, null, removedConcepts);
        
        newMappings = configService.getNewMappingsSince(W1C1, fourthTimestamp);
        assertEquals("Incorrect number of new mappings", 1, newMappings.size());
        assertEquals("Correct version not found in mappings", null, newMappings.get(concept2));
        
        // After makeConfigurationImmutable the same query must fail; getNewMappingsSince is only
        // allowed on mutable configurations.
        configService.makeConfigurationImmutable(W1C1);
        
        try {
            configService.getNewMappingsSince(W1C1, fourthTimestamp);
            fail("Should have failed calling getNewMappingsSince on immutable configuration");
        } catch (TeamRepositoryException e) {
            // Expected error
        }
        
        // A snapshot is immutable from creation, so it is rejected the same way without any extra
        // call.
        configService.createConfiguration(W1S1, W1, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        
        try {
            configService.getNewMappingsSince(W1S1, fourthTimestamp);
            fail("Should have failed calling getNewMappingsSince on immutable configuration");
        } catch (TeamRepositoryException e) {
            // Expected error
        }

    }
    
    /**
     * Checks archiving rules: an archived workspace accepts no new child, and a configuration can
     * be archived only after all its descendants are, including grandchildren reached through a
     * snapshot.
     */
    public void testArchiveWorkspaceAndSnapshot() throws TeamRepositoryException {
        String workspace1Id = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_workspace1a");
        String workspace2Id = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_workspace2");

        String snapshot1Id = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_snapshot1");
        String snapshot2Id = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_snapshot2");
        String conceptId = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_concpet");
        String version1 = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_version1");
        String version2 = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_version2");
        String version3 = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_version3");

       
        this.getConfigurationService().createConfiguration(workspace1Id, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(workspace1Id, conceptId, version1);
        // A new workspace starts unarchived; after archiveConfiguration isConfigurationArchived
        // must report true.
        this.assertFalse(this.getConfigurationService().isConfigurationArchived(workspace1Id));
        this.getConfigurationService().archiveConfiguration(workspace1Id);
        assertTrue(this.getConfigurationService().isConfigurationArchived(workspace1Id));
        // Creating a snapshot under an archived workspace must fail; snapshot1Id is used again
        // below, which works only if this failed create stored nothing.
        try {
          this.getConfigurationService().createConfiguration(snapshot1Id, workspace1Id, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
          this.fail("Should have failed to add child to archived configuration.");
        }
        catch (TeamRepositoryException e) {
            // expected
        }
        

        // A fresh workspace gets two snapshots taken between three versions, so it has two
        // unarchived children.
        workspace1Id = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_workspace1b");
        this.getConfigurationService().createConfiguration(workspace1Id, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(workspace1Id, conceptId, version1);
        this.getConfigurationService().createConfiguration(snapshot1Id, workspace1Id, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.addSingleVersionToConfiguration(workspace1Id, conceptId, version2);
        this.getConfigurationService().createConfiguration(snapshot2Id, workspace1Id, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.addSingleVersionToConfiguration(workspace1Id, conceptId, version3);
        // With both snapshots still active the workspace cannot be archived.
        try {
            this.getConfigurationService().archiveConfiguration(workspace1Id);
            this.fail("Should have failed trying to archive configuration with unarchived children");
        }
        catch (TeamRepositoryException e) {
            // good
        }

        // Archiving one of two children is not enough; the next attempt must still fail because
        // snapshot2 is active.
        this.getConfigurationService().archiveConfiguration(snapshot1Id);

        try {
            this.getConfigurationService().archiveConfiguration(workspace1Id);
            this.fail("Should have failed trying to archive configuration with unarchived children");
        }
        catch (TeamRepositoryException e) {
            // good
        }

        this.getConfigurationService().archiveConfiguration(snapshot2Id);
       
        // With both children archived the workspace can be archived; any exception here fails the
        // test.
        try {
            this.getConfigurationService().archiveConfiguration(workspace1Id);
            
        }
        catch (TeamRepositoryException e) {
           this.fail("Should not have failed when archiving configuration with no unarchived children");
        }
        assertTrue(this.getConfigurationService().isConfigurationArchived(workspace1Id));

        // A third hierarchy adds a grandchild: workspace1 has snapshot1, and snapshot1 has
        // workspace2.
        workspace1Id = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_workspace1b");
        this.getConfigurationService().createConfiguration(workspace1Id, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(workspace1Id, conceptId, version1);
        snapshot1Id = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_snapshot1b");
        this.getConfigurationService().createConfiguration(snapshot1Id, workspace1Id, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.addSingleVersionToConfiguration(workspace1Id, conceptId, version2);
        this.getConfigurationService().createConfiguration(workspace2Id, snapshot1Id, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(workspace2Id, conceptId, version3);
        // The check reaches past direct children: workspace1 is refused while grandchild
        // workspace2 is active.
        try {
            this.getConfigurationService().archiveConfiguration(workspace1Id);
            this.fail("Should have failed trying to archive configuration with unarchived grandchildren");
            
        }
        catch (TeamRepositoryException e) {
            // good
        }
       
        // snapshot1 is refused too, because its child workspace2 is still active.
        try {
            this.getConfigurationService().archiveConfiguration(snapshot1Id);
            this.fail("Should have failed trying to archive configuration with unarchived child");
        }
        catch (TeamRepositoryException e) {
            // good
        }
        
       
        // Archiving bottom-up (workspace2, then snapshot1, then workspace1) succeeds at every
        // step.
        this.getConfigurationService().archiveConfiguration(workspace2Id);
        assertTrue(this.getConfigurationService().isConfigurationArchived(workspace2Id));
        this.getConfigurationService().archiveConfiguration(snapshot1Id);
        assertTrue(this.getConfigurationService().isConfigurationArchived(snapshot1Id));
        this.getConfigurationService().archiveConfiguration(workspace1Id);
        assertTrue(this.getConfigurationService().isConfigurationArchived(workspace1Id));
    }
    /**
     * A change set with no children can be archived and then unarchived; isConfigurationArchived
     * follows both changes.
     */
    public void testArchiveUnarchiveChangeset() throws TeamRepositoryException {
        String workspaceId = this.getUniqueName("ConfigurationServiceTest_testUnarchiveChangeset_workspace");
        String changeSetId = this.getUniqueName("ConfigurationServiceTest_testUnarchiveChangeset_changeSet");
        String conceptAId = this.getUniqueName("ConfigurationServiceTest_testUnarchiveChangeset_conceptA");
        String versionA1Id = this.getUniqueName("ConfigurationServiceTest_testUnarchiveChangeset_versionA1");
        String versionA2Id = this.getUniqueName("ConfigurationServiceTest_testUnarchiveChangeset_versionA2");

        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(workspaceId, conceptAId, versionA1Id);
        this.getConfigurationService().createConfiguration(changeSetId, workspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET);
        this.addSingleVersionToConfiguration(changeSetId, conceptAId, versionA2Id);
        assertFalse(this.getConfigurationService().isConfigurationArchived(changeSetId));
        this.getConfigurationService().archiveConfiguration(changeSetId);
        assertTrue(this.getConfigurationService().isConfigurationArchived(changeSetId));
        this.getConfigurationService().unArchiveConfiguration(changeSetId);
        assertFalse(this.getConfigurationService().isConfigurationArchived(changeSetId));
    }
    
    /**
     * Checks the reverse order for unarchiving: a configuration cannot be unarchived while its
     * parent is archived. It also checks that an archived workspace rejects addDependencies and
     * that archive calls fail on unknown IDs.
     */
    public void testUnArchiveWorkspaceAndSnapshot() throws TeamRepositoryException {
        String workspace1Id = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_workspace1a");
        String workspace2Id = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_workspace2");
        String snapshot1Id = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_snapshot1");
        String snapshot2Id = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_snapshot2");
        String conceptId = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_concpet");
        String version1 = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_version1");
        String version2 = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_version2");
        String version3 = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_version3");
       
        // The hierarchy is workspace1, then snapshot1, then workspace2, then snapshot2.
        this.getConfigurationService().createConfiguration(workspace1Id, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(workspace1Id, conceptId, version1);
        this.getConfigurationService().createConfiguration(snapshot1Id, workspace1Id, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.addSingleVersionToConfiguration(workspace1Id, conceptId, version2);
        this.getConfigurationService().createConfiguration(workspace2Id, snapshot1Id, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(workspace2Id, conceptId, version1);
        this.getConfigurationService().createConfiguration(snapshot2Id, workspace2Id, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.addSingleVersionToConfiguration(workspace1Id, conceptId, version3);
        
        // Archiving goes leaf first; each step is allowed because every descendant is already
        // archived.
        this.getConfigurationService().archiveConfiguration(snapshot2Id);
        this.getConfigurationService().archiveConfiguration(workspace2Id);
        this.getConfigurationService().archiveConfiguration(snapshot1Id);
        this.getConfigurationService().archiveConfiguration(workspace1Id);
        // Each of the three lower configurations has an archived parent, so each unarchive attempt
        // must fail and leave all four archived.
        try {
            this.getConfigurationService().unArchiveConfiguration(snapshot2Id);
            this.fail("Should have failed trying to unarchive snapshot2Id with archived parents");
        }
        catch (TeamRepositoryException e) {
            // good
        }
        try {
            this.getConfigurationService().unArchiveConfiguration(workspace2Id);
            this.fail("Should have failed trying to unarchive workspace2Id with archived parents");
        }
        catch (TeamRepositoryException e) {
            // good
        }
        try {
            this.getConfigurationService().unArchiveConfiguration(snapshot1Id);
            this.fail("Should have failed trying to unarchive snapshot1Id with archived parents");
        }
        catch (TeamRepositoryException e) {
            // good
        }
        assertTrue(this.getConfigurationService().isConfigurationArchived(workspace1Id));
        assertTrue(this.getConfigurationService().isConfigurationArchived(snapshot1Id));
        assertTrue(this.getConfigurationService().isConfigurationArchived(workspace2Id));
        assertTrue(this.getConfigurationService().isConfigurationArchived(snapshot2Id));
        // Unarchiving top-down works: each configuration's parent was unarchived in the step
        // before.
        this.getConfigurationService().unArchiveConfiguration(workspace1Id);
        assertFalse(this.getConfigurationService().isConfigurationArchived(workspace1Id));
        this.getConfigurationService().unArchiveConfiguration(snapshot1Id);
        assertFalse(this.getConfigurationService().isConfigurationArchived(snapshot1Id));
        this.getConfigurationService().unArchiveConfiguration(workspace2Id);
        assertFalse(this.getConfigurationService().isConfigurationArchived(workspace2Id));
        this.getConfigurationService().unArchiveConfiguration(snapshot2Id);
        assertFalse(this.getConfigurationService().isConfigurationArchived(snapshot2Id));
        
        //Make sure adding dependencies to an archived configuration fails
        String workspace3Id = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_workspace3");
        // workspace3 is a new root workspace, archived before any dependency is added; snapshot1
        // is used as the dependency only because it exists and is active.
        List<String> testDependencies = new LinkedList<String>();
        testDependencies.add(snapshot1Id);
        this.getConfigurationService().createConfiguration(workspace3Id, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().archiveConfiguration(workspace3Id);
        // Adding dependencies to an archived configuration must fail.
        try {
            this.getConfigurationService().addDependencies(workspace3Id, testDependencies);
            this.fail("should have failed trying to archive a configuration with dependencies");
        }
        catch (TeamRepositoryException e) {
            //expected
        }
        
        //Do the sanity check
        try {
            this.getConfigurationService().archiveConfiguration(UUID.generate().getUuidValue());
            this.fail("Should have thrown an INF Exception");
        }
        catch (ItemNotFoundException e) {
            // good
        }
        
        //Do the sanity check
        try {
            this.getConfigurationService().unArchiveConfiguration(UUID.generate().getUuidValue());
            this.fail("Should have thrown an INF Exception");
        }
        catch (ItemNotFoundException e) {
            // good
        }
        
        // isConfigurationArchived on an unknown ID raises ItemNotFoundException and does not
        // return false.
        try {
            this.getConfigurationService().isConfigurationArchived(UUID.generate().getUuidValue());
            this.fail("Should have thrown an INF Exception");
        }
        catch (ItemNotFoundException e) {
            // good
        }
        
        
    }

    /**
     * Builds the same five-concept, three-workspace hierarchy as testGetVersionsInConfiguration
     * and checks with isStorageURLInConfigurations, one configuration at a time, which versions
     * each snapshot and workspace holds.
     */
    public void testMultiLevelHierarchy() throws TeamRepositoryException {
        // String configurations
        String W1 = this.getUniqueName("testMultiLevelHierarchy_workspace1");
        String W1S1 = this.getUniqueName("testMultiLevelHierarchy_W1S1");
        String W1S2 = this.getUniqueName("testMultiLevelHierarchy_W1S2");
        String W1S3 = this.getUniqueName("testMultiLevelHierarchy_W1S3");
        String W1S4 = this.getUniqueName("testMultiLevelHierarchy_W1S4");

        String W2 = this.getUniqueName("testMultiLevelHierarchy_workspace2");
        String W2S1 = this.getUniqueName("testMultiLevelHierarchy_W2S1");
        String W2S2 = this.getUniqueName("testMultiLevelHierarchy_W2S2");

        String W3 = this.getUniqueName("testMultiLevelHierarchy_workspace3");
        String W3S1 = this.getUniqueName("testMultiLevelHierarchy_W3S1");
        String W3S2 = this.getUniqueName("testMultiLevelHierarchy_W3S2");

        // String Concepts
        String concept1 = this.getUniqueName("testMultiLevelHierarchy_concept1");
        String concept2 = this.getUniqueName("testMultiLevelHierarchy_concept2");
        String concept3 = this.getUniqueName("testMultiLevelHierarchy_concept3");
        String concept4 = this.getUniqueName("testMultiLevelHierarchy_concept4");
        String concept5 = this.getUniqueName("testMultiLevelHierarchy_concept5");
        // String versions
        String C1V1 = this.getUniqueName("testMultiLevelHierarchy_concept1V1");
        String C1V2 = this.getUniqueName("testMultiLevelHierarchy_concept1V2");

        String C2V1 = this.getUniqueName("testMultiLevelHierarchy_concept2V1");
        String C2V2 = this.getUniqueName("testMultiLevelHierarchy_concept2V2");
        String C2V3 = this.getUniqueName("testMultiLevelHierarchy_concept2V3");

        String C3V1 = this.getUniqueName("testMultiLevelHierarchy_concept3V1");
        String C3V2 = this.getUniqueName("testMultiLevelHierarchy_concept3V2");
        String C3V3 = this.getUniqueName("testMultiLevelHierarchy_concept3V3");

        String C4V1 = this.getUniqueName("testMultiLevelHierarchy_concept4V1");
        String C4V2 = this.getUniqueName("testMultiLevelHierarchy_concept4V2");

        String C5V1 = this.getUniqueName("testMultiLevelHierarchy_concept5V1");
        String C5V2 = this.getUniqueName("testMultiLevelHierarchy_concept5V2");

        // ground work

        this.getConfigurationService().createConfiguration(W1, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);

        // Resolved states are the same as in testGetVersionsInConfiguration: for example W1S3
        // holds C1V2, C2V1, C3V2, C4V1 and C5V1, and W2 holds C1V2, C2V3, C3V1, C4V2 and C5V1.
        this.addSingleVersionToConfiguration(W1, concept1, C1V1);
        this.addSingleVersionToConfiguration(W1, concept2, C2V1);

        this.getConfigurationService().createConfiguration(W1S1, W1, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        this.addSingleVersionToConfiguration(W1, concept3, C3V1);
        this.addSingleVersionToConfiguration(W1, concept4, C4V1);

        this.getConfigurationService().createConfiguration(W1S2, W1, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        this.addSingleVersionToConfiguration(W1, concept1, C1V2);
        this.addSingleVersionToConfiguration(W1, concept3, C3V2);
        this.addSingleVersionToConfiguration(W1, concept5, C5V1);

        this.getConfigurationService().createConfiguration(W1S3, W1, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        this.addSingleVersionToConfiguration(W1, concept4, C4V2);
        this.addSingleVersionToConfiguration(W1, concept3, C3V3);

        this.getConfigurationService().createConfiguration(W1S4, W1, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        this.addSingleVersionToConfiguration(W1, concept4, C4V2);
        this.addSingleVersionToConfiguration(W1, concept5, C5V2);

        this.getConfigurationService().createConfiguration(W2, W1S1, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);

        this.addSingleVersionToConfiguration(W2, concept3, C3V1);
        this.addSingleVersionToConfiguration(W2, concept2, C2V2);

        this.getConfigurationService().createConfiguration(W2S1, W2, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        this.addSingleVersionToConfiguration(W2, concept4, C4V1);
        this.addSingleVersionToConfiguration(W2, concept5, C5V1);
        this.addSingleVersionToConfiguration(W2, concept2, C2V3);

        this.getConfigurationService().createConfiguration(W2S2, W2, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.addSingleVersionToConfiguration(W2, concept4, C4V2);
        this.addSingleVersionToConfiguration(W2, concept1, C1V2);

        this.getConfigurationService().createConfiguration(W3, W1S2, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);

        this.addSingleVersionToConfiguration(W3, concept1, C1V2);
        this.addSingleVersionToConfiguration(W3, concept4, C4V2);

        this.getConfigurationService().createConfiguration(W3S1, W3, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        this.addSingleVersionToConfiguration(W3, concept3, C3V2);
        this.addSingleVersionToConfiguration(W3, concept5, C5V1);

        this.getConfigurationService().createConfiguration(W3S2, W3, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        this.addSingleVersionToConfiguration(W3, concept5, C5V2);

        // Each block puts one configuration into the list and removes it after its checks, so only
        // the named configuration is searched.
        List<String> configurations = new ArrayList<String>(1);
        configurations.add(W1S1);
        // W1S1 was taken after the first two adds, so only C1V1 and C2V1 are found; versions added
        // to W1 later are absent even with parents on.
        assertTrue("C1V1 not found in W1S1", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C1V1, false));
        assertTrue("C2V1 not found in W1S1", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C2V1, false));
        assertFalse("C3V1 should not be found in W1S1", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C3V1, true));
        assertFalse("C1V2 should not be found in W1S1", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C1V2, true));
        assertFalse("C4V2 should not be found in W1S1", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C4V2, true));
        assertFalse("C5V2 should not be found in W1S1", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C5V2, true));
        configurations.remove(W1S1);
        configurations.add(W1S2);
        // W1S2 finds all four first versions; C1V2, C4V2 and C5V2 came later.
        assertTrue("C1V1 not found in W1S2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C1V1, true));
        assertTrue("C2V1 not found in W1S2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C2V1, true));
        assertTrue("C3V1 not found in W1S2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C3V1, true));
        assertTrue("C4V1 not found in W1S2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C4V1, true));
        assertFalse("C1V2 should not be found in W1S2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C1V2, true));
        assertFalse("C4V2 should not be found in W1S2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C4V2, true));
        assertFalse("C5V2 should not be found in W1S2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C5V2, true));
        configurations.remove(W1S2);
        configurations.add(W1S3);
        // W1S3 is the first snapshot to see C1V2, C3V2 and C5V1; C1V1 and C3V1 are now hidden by
        // the newer versions of the same concepts.
        assertTrue("C1V2 not found in W1S3", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C1V2, true));
        assertTrue("C2V1 not found in W1S3", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C2V1, true));
        assertTrue("C3V2 not found in W1S3", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C3V2, true));
        assertTrue("C4V1 not found in W1S3", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C4V1, true));
        assertTrue("C5V1 not found in W1S3", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C5V1, true));
        assertFalse("C1V1 should not be found in W1S3", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C1V1, true));
        assertFalse("C3V1 should not be found in W1S3", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C3V1, true));
        assertFalse("C5V2 should not be found in W1S3", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C5V2, true));
        configurations.remove(W1S3);
        configurations.add(W1S4);
        // W1S4 holds C3V3 and C4V2; C5V1 is still current because C5V2 was added after W1S4.
        assertTrue("C1V2 not found in W1S4", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C1V2, true));
        assertTrue("C2V1 not found in W1S4", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C2V1, true));
        assertTrue("C3V3 not found in W1S4", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C3V3, true));
        assertTrue("C4V2 not found in W1S4", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C4V2, true));
        assertTrue("C5V1 not found in W1S4", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C5V1, true));
        assertFalse("C1V1 should not be found in W1S4", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C1V1, true));
        assertFalse("C3V2 should not be found in W1S4", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C3V2, true));
        assertFalse("C4V1 should not be found in W1S4", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C4V1, true));
        assertFalse("C5V2 should not be found in W1S4", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C5V2, true));
        configurations.remove(W1S4);
        configurations.add(W2S1);
        // W2S1 mixes sources: C1V1 inherited through W1S1, and C2V2 and C3V1 set on W2 itself;
        // C2V1 is hidden by C2V2.
        assertTrue("C1V1 not found in W2S1", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C1V1, true));
        assertTrue("C2V2 not found in W2S1", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C2V2, true));
        assertTrue("C3V1 not found in W2S1", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C3V1, true));
        assertFalse("C2V1 should not be found in W2S1", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C2V1, true));
        assertFalse("C3V2 should not be found in W2S1", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C3V2, true));
        assertFalse("C4V1 should not be found in W2S1", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C4V1, true));
        assertFalse("C5V2 should not be found in W2S1", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C5V2, true));
        configurations.remove(W2S1);
        configurations.add(W2S2);
        // W2S2 replaces C2V2 with C2V3 and adds C4V1 and C5V1; C4V2 arrives only after W2S2.
        assertTrue("C1V1 not found in W2S2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C1V1, true));
        assertTrue("C2V3 not found in W2S2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C2V3, true));
        assertTrue("C3V1 not found in W2S2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C3V1, true));
        assertTrue("C4V1 not found in W2S2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C4V1, true));
        assertTrue("C5V1 not found in W2S2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C5V1, true));
        assertFalse("C2V2 should not be found in W2S2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C2V2, true));
        assertFalse("C3V2 should not be found in W2S2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C3V2, true));
        assertFalse("C4V2 should not be found in W2S2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C4V2, true));
        assertFalse("C5V2 should not be found in W2S2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C5V2, true));
        configurations.remove(W2S2);
        configurations.add(W2);
        // Live W2 holds C1V2 and C4V2 from its last two adds, so C1V1 and C4V1 are no longer
        // found.
        assertTrue("C1V2 not found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C1V2, true));
        assertTrue("C2V3 not found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C2V3, true));
        assertTrue("C3V1 not found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C3V1, true));
        assertTrue("C4V2 not found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C4V2, true));
        assertTrue("C5V1 not found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C5V1, true));
        assertFalse("C1V1 should not be found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C1V1, true));
        assertFalse("C2V2 should not be found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C2V2, true));
        assertFalse("C3V2 should not be found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C3V2, true));
        assertFalse("C4V1 should not be found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C4V1, true));
        assertFalse("C5V2 should not be found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C5V2, true));
        configurations.remove(W2);
        configurations.add(W3S1);
        // The messages in this block name W2 but the list holds W3S1: C1V2 and C4V2 come from W3,
        // while C2V1 and C3V1 come from W1S2.
        assertTrue("C1V2 not found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C1V2, true));
        assertTrue("C2V1 not found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C2V1, true));
        assertTrue("C3V1 not found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C3V1, true));
        assertTrue("C4V2 not found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C4V2, true));
        assertFalse("C1V1 should not be found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C1V1, true));
        assertFalse("C2V2 should not be found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C2V2, true));
        assertFalse("C3V2 should not be found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C3V2, true));
        assertFalse("C4V1 should not be found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C4V1, true));
        assertFalse("C5V2 should not be found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C5V2, true));
        configurations.remove(W3S1);
        configurations.add(W3S2);
        // W3S2 adds C3V2 and C5V1 from W3's adds after W3S1; C3V1 is now hidden.
        assertTrue("C1V2 not found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C1V2, true));
        assertTrue("C2V1 not found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C2V1, true));
        assertTrue("C3V2 not found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C3V2, true));
        assertTrue("C4V2 not found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C4V2, true));
        assertTrue("C5V1 not found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C5V1, true));
        assertFalse("C1V1 should not be found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C1V1, true));
        assertFalse("C2V2 should not be found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C2V2, true));
        assertFalse("C3V1 should not be found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C3V1, true));
        assertFalse("C4V1 should not be found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C4V1, true));
        assertFalse("C5V2 should not be found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C5V2, true));
        configurations.remove(W3S2);
        configurations.add(W3);
        // Live W3 holds C5V2 from its last add, so C5V1 is hidden, while the other four match
        // W3S2.
        assertTrue("C1V2 not found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C1V2, true));
        assertTrue("C2V1 not found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C2V1, true));
        assertTrue("C3V2 not found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C3V2, true));
        assertTrue("C4V2 not found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C4V2, true));
        assertTrue("C5V2 not found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C5V2, true));
        assertFalse("C1V1 should not be found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C1V1, true));
        assertFalse("C2V2 should not be found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C2V2, true));
        assertFalse("C3V1 should not be found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C3V1, true));
        assertFalse("C4V1 should not be found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C4V1, true));
        assertFalse("C5V1 should not be found in W2", this.getInternalConfigurationService()
                .isStorageURLInConfigurations(configurations, C5V1, true));
        configurations.remove(W3);
    }

    /**
     * Checks addDependencies, getDependencies and removeDependencies: snapshots copy their
     * workspace's dependencies, workspaces inherit them from their parent snapshot, a direct
     * dependency can hide inherited ones, and dependencies of a dependency are picked up.
     */
    public void testDependencies() throws Exception {
        String W1 = this.getUniqueName("testDependencies_workspace1");
        String W2 = this.getUniqueName("testDependencies_workspace2");
        String W1S1 = this.getUniqueName("testDependencies_snapshot1");
        String W1S2 = this.getUniqueName("testDependencies_snapshot2");
        String W1S3 = this.getUniqueName("testDependencies_snapshot13");
        String W2S1 = this.getUniqueName("testDependencies_snapshot3");
        String W2S2 = this.getUniqueName("testDependencies_snapshot4");
        String archivedWorkspace = this.getUniqueName("testDependencies_archivedWorkspace");

        this.getConfigurationService().createConfiguration(W1, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().createConfiguration(W1S1, W1, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.getConfigurationService().createConfiguration(W1S2, W1, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        this.getConfigurationService().createConfiguration(W2, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().createConfiguration(W2S1, W2, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.getConfigurationService().createConfiguration(W2S2, W2, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        List<String> dependencies = new LinkedList<String>();
        // An empty dependency list is rejected with IllegalArgumentException, not a repository
        // exception.
        try {
            this.getConfigurationService().addDependencies(W1, dependencies);
            this.fail("Should have thrown an exception with empty dependencies");
        }
        catch (IllegalArgumentException e) {
            // expected
        }

        // The same list object is edited and passed again for each call, so each call sends
        // exactly the IDs in the list at that moment.
        dependencies.add(W2S1);
        this.getConfigurationService().addDependencies(W1, dependencies);
        this.assertTrue(this.getConfigurationService().getDependencies(W1).contains(W2S1));

        dependencies.remove(W2S1);
        dependencies.add(W2S2);
        this.getConfigurationService().addDependencies(W1, dependencies);
        this.assertTrue(this.getConfigurationService().getDependencies(W1).contains(W2S2));

        // remove the dependencies
        this.getConfigurationService().removeDependencies(W1, dependencies);
        this.assertFalse(this.getConfigurationService().getDependencies(W1).contains(W2S2));
        dependencies.remove(W2S2);

        // Removing W2S1, added earlier in its own call, takes it off too.
        dependencies.add(W2S1);
        this.getConfigurationService().removeDependencies(W1, dependencies);
        this.assertFalse(this.getConfigurationService().getDependencies(W1).contains(W2S1));

        // need both in the dependencies
        dependencies.add(W2S2);
        this.getConfigurationService().addDependencies(W1, dependencies);
        this.assertTrue(this.getConfigurationService().getDependencies(W1).contains(W2S1));
        this.assertTrue(this.getConfigurationService().getDependencies(W1).contains(W2S2));
        // W1S3 is taken while W1 depends on both W2 snapshots, so getDependencies on W1S3 returns
        // both.
        this.getConfigurationService().createConfiguration(W1S3, W1, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.assertTrue(this.getConfigurationService().getDependencies(W1S3).contains(W2S1));
        this.assertTrue(this.getConfigurationService().getDependencies(W1S3).contains(W2S2));

        // When W1 no longer depends on W2S1 and W2S2, we check that W1S3 still does, which it should.
        this.getConfigurationService().removeDependencies(W1, dependencies);
        this.assertFalse(this.getConfigurationService().getDependencies(W1).contains(W2S1));
        this.assertFalse(this.getConfigurationService().getDependencies(W1).contains(W2S2));
        this.assertTrue(this.getConfigurationService().getDependencies(W1S3).contains(W2S1));
        this.assertTrue(this.getConfigurationService().getDependencies(W1S3).contains(W2S2));

        // Reset dependencies
        dependencies.remove(W2S1);
        dependencies.remove(W2S2);

        // now a workspace out of a snapshot to see how it inherits dependencies
        String W3 = this.getUniqueName("testDependencies_workspace3");
        // W3 starts from W1S3 and reports its dependencies W2S1 and W2S2 without any
        // addDependencies call.
        this.getConfigurationService().createConfiguration(W3, W1S3, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.assertTrue(this.getConfigurationService().getDependencies(W3).contains(W2S1));
        this.assertTrue(this.getConfigurationService().getDependencies(W3).contains(W2S2));

        // a new snapshot of W2 replaces the inherited W2 dependencies
        String W2S3 = this.getUniqueName("testDependencies_snapshot23");
        this.getConfigurationService().createConfiguration(W2S3, W2, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        dependencies.add(W2S3);
        // Adding W2S3 directly on W3 hides the inherited W2S1 and W2S2, so getDependencies returns
        // W2S3 and neither of the others.
        this.getConfigurationService().addDependencies(W3, dependencies);
        this.assertFalse(this.getConfigurationService().getDependencies(W3).contains(W2S1));
        this.assertFalse(this.getConfigurationService().getDependencies(W3).contains(W2S2));
        this.assertTrue(this.getConfigurationService().getDependencies(W3).contains(W2S3));

        // snapshot out of W3
        String W3S1 = this.getUniqueName("testDependencies_snapshot31");
        // W3S1 captures W3's state at this point: W2S3 only.
        this.getConfigurationService().createConfiguration(W3S1, W3, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

        this.assertFalse(this.getConfigurationService().getDependencies(W3S1).contains(W2S1));
        this.assertFalse(this.getConfigurationService().getDependencies(W3S1).contains(W2S2));
        this.assertTrue(this.getConfigurationService().getDependencies(W3S1).contains(W2S3));

        // remove W2S3 again, W2S1 and W2S2 should be back
        this.getConfigurationService().removeDependencies(W3, dependencies);
        this.assertTrue(this.getConfigurationService().getDependencies(W3).contains(W2S1));
        this.assertTrue(this.getConfigurationService().getDependencies(W3).contains(W2S2));
        this.assertFalse(this.getConfigurationService().getDependencies(W3).contains(W2S3));

        // create another snapshot out of W3, it should have W2S1 and W2S2
        String W3S2 = this.getUniqueName("testDependencies_snapshot32");
        // W3S2 is taken after the removal, so it captures W2S1 and W2S2 and not W2S3.
        this.getConfigurationService().createConfiguration(W3S2, W3, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.assertTrue(this.getConfigurationService().getDependencies(W3S2).contains(W2S1));
        this.assertTrue(this.getConfigurationService().getDependencies(W3S2).contains(W2S2));
        this.assertFalse(this.getConfigurationService().getDependencies(W3S2).contains(W2S3));

        dependencies.remove(W2S3);
        String W4 = this.getUniqueName("testDependencies_workspace4");
        String W5 = this.getUniqueName("testDependencies_workspace5");
        String W5S1 = this.getUniqueName("testDependencies_snapshot51");
        this.getConfigurationService().createConfiguration(W4, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().createConfiguration(W5, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);

        // dependencies of a dependency are inherited transitively
        dependencies.add(W3S2);
        this.getConfigurationService().addDependencies(W5, dependencies);
        dependencies.remove(W3S2);
        this.getConfigurationService().createConfiguration(W5S1, W5, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.assertTrue(this.getConfigurationService().getDependencies(W5S1).contains(W3S2));
        this.assertTrue(this.getConfigurationService().getDependencies(W5S1).contains(W2S1));
        this.assertTrue(this.getConfigurationService().getDependencies(W5S1).contains(W2S2));

        // Test Exceptions
        dependencies.add(W2S1);
        this.getConfigurationService().createConfiguration(archivedWorkspace, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().archiveConfiguration(archivedWorkspace);
        try {
            this.getConfigurationService().addDependencies(archivedWorkspace, dependencies);
            this.fail("Should have failed trying to add a dependency to an archived configuration");
        }
        catch (TeamRepositoryException e) {
            // good
        }

        // this is a sanity check
        dependencies.remove(W2S1);
        try {
            this.getConfigurationService().isConfigurationArchived(UUID.generate().getUuidValue());
            this.fail("Should have thrown an INF Exception");
        }
        catch (ItemNotFoundException e) {
            // good
        }
    }

    /**
     * Checks that versions reached through a dependency are found by storage and concept lookups
     * even with parents off, that an explicit mapping hides a dependency's version, and that
     * removing the dependency drops only what it provided.
     */
    public void testDependencySearches() throws Exception {
        String W1 = this.getUniqueName("testDependencySearches_workspace1");
        String W1S1 = this.getUniqueName("testDependencySearches_snapshot1");
        String C1 = this.getUniqueName("testDependencySearches_concept1");
        String C2 = this.getUniqueName("testDependencySearches_concept2");
        String V1 = this.getUniqueName("testDependencySearches_version1");
        String V2 = this.getUniqueName("testDependencySearches_version2");
        String V3 = this.getUniqueName("testDependencySearches_version3");
        String testWorkspace = this.getUniqueName("testDependencySearches_testWorkspace");
        
        this.getConfigurationService().createConfiguration(testWorkspace, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().createConfiguration(W1, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.addSingleVersionToConfiguration(W1, C1, V1);
        this.addSingleVersionToConfiguration(W1, C2, V2);
        this.getConfigurationService().createConfiguration(W1S1, W1, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        // testWorkspace starts empty, so neither V1 nor V2 is found and both requested concepts
        // map to null.
        List<String> configurations = new ArrayList<String>(1);
        configurations.add(testWorkspace);
        assertFalse(this.getInternalConfigurationService().isStorageURLInConfigurations(configurations, V1, false));
        assertFalse(this.getInternalConfigurationService().isStorageURLInConfigurations(configurations, V2, false));
        List<String> conceptURIs = new ArrayList<String>(2);
        conceptURIs.add(C1);
        conceptURIs.add(C2);
        Map<String, VersionAndStorage> versionsInConfiguration = this.getConfigurationService().getVersionsInConfiguration(testWorkspace, conceptURIs);
        assertEquals(null,versionsInConfiguration.get(C1));
        assertEquals(null,versionsInConfiguration.get(C2));
        
        // Adding W1S1 as a dependency makes its C1 to V1 and C2 to V2 visible in testWorkspace
        // without any parent link.
        List<String> addedDependencies = new ArrayList<String>(1);
        addedDependencies.add(W1S1);
        this.getConfigurationService().addDependencies(testWorkspace, addedDependencies);
        assertTrue(this.getInternalConfigurationService().isStorageURLInConfigurations(configurations, V1, false));
        assertTrue(this.getInternalConfigurationService().isStorageURLInConfigurations(configurations, V2, false));
        versionsInConfiguration = this.getConfigurationService().getVersionsInConfiguration(testWorkspace, conceptURIs);
        assertTrue(versionsInConfiguration.containsKey(C1));
        assertTrue(versionsInConfiguration.get(C1).version.equals(V1));
        assertTrue(versionsInConfiguration.containsKey(C2));
        assertTrue(versionsInConfiguration.get(C2).version.equals(V2));
        
        // An explicit C1 to V3 in testWorkspace hides the dependency's V1, while C2 still resolves
        // to V2 through W1S1.
        this.addSingleVersionToConfiguration(testWorkspace, C1, V3);     
        assertFalse(this.getInternalConfigurationService().isStorageURLInConfigurations(configurations, V1, false));
        assertTrue(this.getInternalConfigurationService().isStorageURLInConfigurations(configurations, V2, false));
        versionsInConfiguration = this.getConfigurationService().getVersionsInConfiguration(testWorkspace, conceptURIs);
        assertTrue(versionsInConfiguration.containsKey(C1));
        assertTrue(versionsInConfiguration.get(C1).version.equals(V3));
        assertTrue(versionsInConfiguration.containsKey(C2));
        assertTrue(versionsInConfiguration.get(C2).version.equals(V2));

        // Once the dependency is removed only V3 is left: C1 gives V3 and C2 maps to null.
        this.getConfigurationService().removeDependencies(testWorkspace, addedDependencies);     
        assertFalse(this.getInternalConfigurationService().isStorageURLInConfigurations(configurations, V1, false));
        assertFalse(this.getInternalConfigurationService().isStorageURLInConfigurations(configurations, V2, false));
        assertTrue(this.getInternalConfigurationService().isStorageURLInConfigurations(configurations, V3, false));
        versionsInConfiguration = this.getConfigurationService().getVersionsInConfiguration(testWorkspace, conceptURIs);
        assertTrue(versionsInConfiguration.containsKey(C1));
        assertEquals(V3, versionsInConfiguration.get(C1).version);
        assertEquals(null, versionsInConfiguration.get(C2));
    }
    /**
     * Checks getChildren: the boolean true leaves out archived children and false includes them, a
     * leaf workspace gives an empty collection, and change sets are rejected.
     */
    public void testGetChildren() throws TeamRepositoryException {
        String baseWorkspaceId = this.getUniqueName("ConfigurationServiceTest_testGetParent_baseWorkspace");
        String baseSnapshotId = this.getUniqueName("ConfigurationServiceTest_testGetParent_baseSnapshot");
        String leafWorkspaceId1 = this.getUniqueName("ConfigurationServiceTest_testGetParent_leafWorkspace1");
        String leafWorkspaceId2 = this.getUniqueName("ConfigurationServiceTest_testGetParent_leafWorkspace2");
        String leafChangesetId = this.getUniqueName("ConfigurationServiceTest_testGetParent_leafChangeset");
        this.getConfigurationService().createConfiguration(baseWorkspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().createConfiguration(baseSnapshotId, baseWorkspaceId, IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
        this.getConfigurationService().createConfiguration(leafWorkspaceId1, baseSnapshotId, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().createConfiguration(leafWorkspaceId2, baseSnapshotId, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        this.getConfigurationService().createConfiguration(leafChangesetId, leafWorkspaceId1, IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET);

        // baseWorkspace has one child, baseSnapshot, so both flag values give the same
        // single-element result before anything is archived.
        Collection<String> children = this.getConfigurationService().getChildren(baseWorkspaceId, true);
        this.assertTrue(children != null && children.size() == 1 && children.contains(baseSnapshotId));
        children = this.getConfigurationService().getChildren(baseWorkspaceId, false);
        this.assertTrue(children != null && children.size() == 1 && children.contains(baseSnapshotId));
        // baseSnapshot has two child workspaces, and leafWorkspaceId1 has one child change set;
        // leafWorkspaceId2 gives an empty collection, not null.
        children = this.getConfigurationService().getChildren(baseSnapshotId, true);
        this.assertTrue(children != null && children.size() == 2 && children.contains(leafWorkspaceId1)
                && children.contains(leafWorkspaceId2));
        children = this.getConfigurationService().getChildren(baseSnapshotId, false);
        this.assertTrue(children != null && children.size() == 2 && children.contains(leafWorkspaceId1)
                && children.contains(leafWorkspaceId2));
        children = this.getConfigurationService().getChildren(leafWorkspaceId1, false);
        this.assertTrue(children != null && children.size() == 1 && children.contains(leafChangesetId));
        children = this.getConfigurationService().getChildren(leafWorkspaceId1, true);
        this.assertTrue(children != null && children.size() == 1 && children.contains(leafChangesetId));
        children = this.getConfigurationService().getChildren(leafWorkspaceId2, true);
        this.assertTrue(children != null && children.isEmpty());

        // getChildren on a change set must raise an exception.
        try {
            children = this.getConfigurationService().getChildren(leafChangesetId, true);
            this.fail("Should have failed since changeset is not supported");
        }
        catch (TeamRepositoryException e) {
            // good
        }

        // After leafWorkspaceId2 is archived, false still lists both children while true drops it,
        // which shows what the flag does.
        this.getConfigurationService().archiveConfiguration(leafWorkspaceId2);
        children = this.getConfigurationService().getChildren(baseSnapshotId, false);
        this.assertTrue(children != null && children.size() == 2 && children.contains(leafWorkspaceId1)
                && children.contains(leafWorkspaceId2));
        children = this.getConfigurationService().getChildren(baseSnapshotId, true);
        this.assertTrue(children != null && children.size() == 1 && children.contains(leafWorkspaceId1));
    }
    
    /**
     * Checks the marking calls: each must fail outside migration mode, and inside it each changes
     * which storage URLs getUnreferencedStorageURLsSince reports. Each call is wrapped in
     * setMigrationMode and disableMigrationMode.
     */
    public void testMarkAsUnreferenced() throws TeamRepositoryException {
        String workspaceId = this.getUniqueName("testSetUnReferencedFlag_workspace");
        String conceptAId = this.getUniqueName("testSetUnReferencedFlag_conceptA");
       
        String versionA1Id = this.getUniqueName("testSetUnReferencedFlag_versionA1");
        String versionA2Id = this.getUniqueName("testSetUnReferencedFlag_versionA2");
        String versionA3Id = this.getUniqueName("testSetUnReferencedFlag_versionA3");
        String versionA4Id = this.getUniqueName("testSetUnReferencedFlag_versionA4");

        this.getConfigurationService().createConfiguration(workspaceId, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
        // startTime is taken after the workspace is created but before its three versions are
        // added, so each added version falls inside the window queried later.
        long startTime = System.currentTimeMillis();
        this.addSingleVersionToConfiguration(workspaceId, conceptAId, versionA1Id);
        this.addSingleVersionToConfiguration(workspaceId, conceptAId, versionA2Id);
        this.addSingleVersionToConfiguration(workspaceId, conceptAId, versionA3Id);
   
        // Outside migration mode the call must fail; this check comes before setMigrationMode so
        // the failure is not caused by anything else.
        try {
            this.getConfigurationService().markNonCurrentVersionsAsUnReferenced(workspaceId);
            fail("Should have failed since server is not in migration mode");
        }
        catch (TeamRepositoryException e) {
                //expected
        }
        this.setMigrationMode();
        this.getConfigurationService().markNonCurrentVersionsAsUnReferenced(workspaceId);
        this.disableMigrationMode();
        // Of A1, A2 and A3 only A3 is current, so marking non-current versions gives exactly A1
        // and A2.
        IDataQueryResult result = this.getInternalConfigurationService().getUnreferencedStorageURLsSince(startTime,
                System.currentTimeMillis());
        List<String> storageURLs = drainResult(result);
        assertEquals(2, storageURLs.size());
        this.assertTrue(storageURLs.contains(versionA2Id) && storageURLs.contains(versionA1Id));
        try {
            this.getConfigurationService().markAllVersionsAsUnReferenced(workspaceId);
            fail("Should have failed since server is not in migration mode");
        }
        catch (TeamRepositoryException e) {
                //expected
        }
        this.setMigrationMode();
        // Marking every version adds A3, so the window now holds all three storage URLs.
        this.getConfigurationService().markAllVersionsAsUnReferenced(workspaceId);
        this.disableMigrationMode();
        result = this.getInternalConfigurationService().getUnreferencedStorageURLsSince(startTime,
                System.currentTimeMillis());
        storageURLs = drainResult(result);
        assertEquals(3, storageURLs.size());
        this.assertTrue(storageURLs.contains(versionA2Id) && storageURLs.contains(versionA1Id)
                && storageURLs.contains(versionA3Id));
        
        // setUnReferencedFlag on the internal service takes the workspace, an enum scope and a
        // boolean; it too requires migration mode.
        try {
            this.getInternalConfigurationService().setUnReferencedFlag(workspaceId, VVCConfigurationCacheService.UnReferencedActionScope.allVersions, true);
            fail("Should have failed since server is not in migration mode");
        }
        catch (TeamRepositoryException e) {
                //expected
        }
        this.setMigrationMode();
        this.getInternalConfigurationService().setUnReferencedFlag(workspaceId, VVCConfigurationCacheService.UnReferencedActionScope.allVersions, true);
        this.disableMigrationMode();
        result = this.getInternalConfigurationService().getUnreferencedStorageURLsSince(startTime,
                System.currentTimeMillis());
        storageURLs = drainResult(result);
        // After setUnReferencedFlag with scope allVersions and true, the window query returns no
        // storage URLs at all.
        assertEquals(0, storageURLs.size());
        // A4 is added before the specific marking; the expected result below still holds only A1
        // and A2.
        this.addSingleVersionToConfiguration(workspaceId, conceptAId, versionA4Id);
        ArrayList<String> versions = new ArrayList<String>();
        versions.add(versionA1Id);
        versions.add(versionA2Id);
        try {
            this.getConfigurationService().markSpecifiedVersionsAsUnReferenced(workspaceId, versions);
            fail("Should have failed since server is not in migration mode");
        }
        catch (TeamRepositoryException e) {
                //expected
        }
        this.setMigrationMode();
        // Only the two listed versions are marked, so the query gives exactly A1 and A2.
        this.getConfigurationService().markSpecifiedVersionsAsUnReferenced(workspaceId, versions);
        this.disableMigrationMode();
        result = this.getInternalConfigurationService().getUnreferencedStorageURLsSince(startTime,
                System.currentTimeMillis());
        storageURLs = drainResult(result);
        assertEquals(2, storageURLs.size());
        this.assertTrue(storageURLs.contains(versionA2Id) && storageURLs.contains(versionA1Id));
        
        // Migration mode is kept on for the unknown-ID checks below, so each call fails with
        // ItemNotFoundException and not with the migration-mode error.
        this.setMigrationMode();
        //Do the sanity check
        try {
            this.getConfigurationService().markAllVersionsAsUnReferenced(UUID.generate().getUuidValue());
            this.fail("Should have thrown an INF Exception");
        }
        catch (ItemNotFoundException e) {
            // good
        }
      //Do the sanity check
        try {
            this.getConfigurationService().markNonCurrentVersionsAsUnReferenced(UUID.generate().getUuidValue());
            this.fail("Should have thrown an INF Exception");
        }
        catch (ItemNotFoundException e) {
            // good
        }
      //Do the sanity check
        try {
            this.getConfigurationService().markSpecifiedVersionsAsUnReferenced(UUID.generate().getUuidValue(), versions);
            this.fail("Should have thrown an INF Exception");
        }
        catch (ItemNotFoundException e) {
            // good
        }
        
        // Migration mode is turned off again once the unknown-ID checks are done.
        this.disableMigrationMode();
    }
}
