package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Each test creates a new component with uniquely named resources, so tests do not depend on one
 * another's data.
 */
@Secure
public class LocalConfigurationManagementServiceTests extends AbstractVVCServiceTest {

    ILocalConfigurationManagementService configService;
    
    IInternalConfigurationManagementService internalConfigService;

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
        // These two tests are skipped, and pass without asserting anything, when local versioning
        // is disabled; the other tests run regardless.
        if (!internalConfigService.isLocalVersioningEnabled())
            return;

        // Resource Ids
        String baseWorkspaceId = getUniqueName("ConfigurationServiceTest_testGetParent_baseWorkspace");
        String baseSnapshotId = getUniqueName("ConfigurationServiceTest_testGetParent_baseSnapshot");
        String leafWorkspaceId = getUniqueName("ConfigurationServiceTest_testGetParent_leafWorkspace");
        String leafChangesetId = getUniqueName("ConfigurationServiceTest_testGetParent_leafChangesetId");

        String rootComponentName = getUniqueName(getName() + "_component");
        // The component name is built from the test name and made unique, so repeated runs do not
        // collide.
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        // The root stream needs a component, and every baseline, child stream and change set below
        // is derived from it, so the order of these calls matters.
        String rootStream = configService.createRootStream(rootComponent, baseWorkspaceId, "");
        String baseline1 = configService.createBaseline(rootStream, baseSnapshotId, baseSnapshotId);
        // The child stream is created from baseline1, not from the root stream directly; its
        // content comes through that baseline.
        String childStream = configService.createStreamFromBaseline(baseline1, leafWorkspaceId, null);
        String childChangeSet = configService.createChangeSet(childStream, leafChangesetId, leafChangesetId);

        ArrayList<String> configs = new ArrayList<String>();
        configs.add(rootStream);
        configs.add(baseline1);
        configs.add(childStream);
        configs.add(childChangeSet);

        // The check uses containsAll rather than an exact size, because the repository may hold
        // configurations made by other tests.
        Collection<String> configIds = configService.getAllConfigurations();
        assertTrue(    configIds != null &&
                        configIds.containsAll(configs));

        // Discarding removes the change set from the results, so it is also removed from the
        // expected list before the next check.
        configService.discardChangeSet(childChangeSet);
        configs.remove(childChangeSet);

        configIds = configService.getAllConfigurations();
        assertTrue(    configIds != null &&
                       configIds.containsAll(configs) &&
                      !configIds.contains(childChangeSet));

        // Archiving the child stream must not remove it from getAllConfigurations(); the same
        // list, without the discarded change set, is still expected.
        configService.archiveConfiguration(childStream);
        configIds = configService.getAllConfigurations();
        assertTrue(    configIds != null &&
                       configIds.containsAll(configs));
    }
    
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

        // Flags are passed as (streams, baselines, change sets), as the eight combinations below
        // show. With all three true, exactly the four configurations created above are returned,
        // so the component holds nothing else.
        Collection<String> configIds= configService.getAllConfigurationsForComponent(rootComponent, true, true, true);
        assertNotNull(configIds);
        assertTrue(configIds.containsAll(configs));
        assertEquals(4, configIds.size());

        // Turning off the third flag drops only the change set, so the third flag selects change
        // sets.
        configIds= configService.getAllConfigurationsForComponent(rootComponent, true, true, false);
        assertEquals(3, configIds.size());
        assertTrue(configIds.contains(baseline1));
        assertFalse(configIds.contains(childChangeSet));
        assertTrue(configIds.contains(rootStream));
        assertTrue(configIds.contains(childStream));

        // Turning off the second flag drops only baseline1, so the second flag selects baselines.
        configIds= configService.getAllConfigurationsForComponent(rootComponent, true, false, true);
        assertEquals(3, configIds.size());
        assertFalse(configIds.contains(baseline1));
        assertTrue(configIds.contains(childChangeSet));
        assertTrue(configIds.contains(rootStream));
        assertTrue(configIds.contains(childStream));

        // Streams only: both the root stream and the stream created from a baseline count as
        // streams of this component.
        configIds= configService.getAllConfigurationsForComponent(rootComponent, true, false, false);
        assertEquals(2, configIds.size());
        assertFalse(configIds.contains(baseline1));
        assertFalse(configIds.contains(childChangeSet));
        assertTrue(configIds.contains(rootStream));
        assertTrue(configIds.contains(childStream));

        // The first flag selects streams; with it off, only baseline1 and the change set remain.
        configIds= configService.getAllConfigurationsForComponent(rootComponent, false, true, true);
        assertEquals(2, configIds.size());
        assertTrue(configIds.contains(baseline1));
        assertTrue(configIds.contains(childChangeSet));
        assertFalse(configIds.contains(rootStream));
        assertFalse(configIds.contains(childStream));

        configIds= configService.getAllConfigurationsForComponent(rootComponent, false, true, false);
        assertEquals(1, configIds.size());
        assertTrue(configIds.contains(baseline1));
        assertFalse(configIds.contains(childChangeSet));
        assertFalse(configIds.contains(rootStream));
        assertFalse(configIds.contains(childStream));

        configIds= configService.getAllConfigurationsForComponent(rootComponent, false, false, true);
        assertEquals(1, configIds.size());
        assertFalse(configIds.contains(baseline1));
        assertTrue(configIds.contains(childChangeSet));
        assertFalse(configIds.contains(rootStream));
        assertFalse(configIds.contains(childStream));

        // All flags off must give an empty, non-null collection, since size() is called on it
        // directly.
        configIds= configService.getAllConfigurationsForComponent(rootComponent, false, false, false);
        assertEquals(0, configIds.size());
    }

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
        // The map is reused for each update; it is cleared before new entries are added, so each
        // update sends only that step's versions.
        Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(1);
        addedVersions.put(conceptId, new VersionInfo(versionId, versionId));
        // The version is added before baseline1 is taken, so the baseline and everything derived
        // from it include it.
        configService.updateConfiguration(rootStream, "Adding C1V1", addedVersions, null, null);
        String baseline1 = configService.createBaseline(rootStream, baseSnapshotId, baseSnapshotId);
        String childStream = configService.createStreamFromBaseline(baseline1, leafWorkspaceId, null);
        String childBaseline = configService.createBaseline(childStream, leafSnapshotId, leafSnapshotId);

        // The child baseline and the child stream never had conceptId set on them directly; the
        // version must be resolved through baseline1 from the root stream.
        assertEquals(versionId, configService.getVersionInConfiguration(childBaseline, conceptId));
        assertEquals(versionId, configService.getVersionInConfiguration(childStream, conceptId));
        assertTrue(configService.isVersionInConfiguration(childBaseline, conceptId, versionId));
        assertTrue(configService.isVersionInConfiguration(childStream, conceptId, versionId));
        assertTrue(configService.isConceptInConfiguration(childStream, conceptId));
        assertTrue(configService.isConceptInConfiguration(childBaseline, conceptId));
    }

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
        // Two concepts go into the root stream before the baseline, so the child inherits both.
        Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(1);
        addedVersions.put(conceptId1, new VersionInfo(versionId1, versionId1));
        addedVersions.put(conceptId3, new VersionInfo(versionId4, versionId4));
        configService.updateConfiguration(rootStream, "Adding C1V1 and C3V4", addedVersions, null, null);
        String baseline1 = configService.createBaseline(rootStream, baseSnapshotId, baseSnapshotId);
        String childStream = configService.createStreamFromBaseline(baseline1, leafWorkspaceId, null);
        addedVersions.clear();
        // The child stream overrides conceptId1 with versionId3, while conceptId3 stays inherited.
        addedVersions.put(conceptId1, new VersionInfo(versionId3, versionId3));
        configService.updateConfiguration(childStream, "Adding C1V3", addedVersions, null, null);
        // dependencyStream is a second root stream of the same component and is unrelated to the
        // root stream's history.
        String dependencyStream = configService.createRootStream(rootComponent, leafWorkspaceDependency, leafWorkspaceDependency);
        addedVersions.clear();
        addedVersions.put(conceptId2, new VersionInfo(versionId2, versionId2));
        configService.updateConfiguration(dependencyStream, "Adding C2V2", addedVersions, null, null);
        // The dependency is added after all updates, so the assertions below also check that
        // content added before the link is visible through it.
        configService.addDependency(childStream, dependencyStream);

        assertTrue(configService.isVersionInConfiguration(baseline1, conceptId1, versionId1));
        assertFalse(configService.isVersionInConfiguration(baseline1, conceptId2, versionId2));
        // baseline1 was taken before versionId3 was added to the child stream, so later stream
        // updates must not leak back into it.
        assertFalse(configService.isVersionInConfiguration(baseline1, conceptId1, versionId3));
        // Changes to the child stream must not flow up to the root stream it was derived from.
        assertFalse(configService.isVersionInConfiguration(rootStream, conceptId1, versionId3));
        assertTrue(configService.isVersionInConfiguration(rootStream, conceptId1, versionId1));
        assertTrue(configService.isVersionInConfiguration(childStream, conceptId1, versionId3));
        // conceptId2 was only ever added to dependencyStream; it becomes visible in the child
        // stream through addDependency.
        assertTrue(configService.isVersionInConfiguration(childStream, conceptId2, versionId2));
        assertTrue(configService.isVersionInConfiguration(childStream, conceptId3, versionId4));

        // A version reached only through the dependency (conceptId2) or inherited from the parent
        // baseline (conceptId3) is in the configuration but is not explicit in it.
        assertFalse(configService.isVersionExplicitInConfiguration(childStream, conceptId2, versionId2));
        assertFalse(configService.isVersionExplicitInConfiguration(childStream, conceptId3, versionId4));
        // versionId3 was set directly on the child stream, so it is explicit there and overrides
        // versionId1 from the baseline.
        assertTrue(configService.isVersionExplicitInConfiguration(childStream, conceptId1, versionId3));

    }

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

        // The root stream had exactly two concepts set directly on it, conceptId1 and conceptId3.
        Collection<String> concepts = configService.getExplicitConceptsInConfiguration(rootStream);
        assertTrue(concepts != null &&
                    concepts.size() == 2 &&
                    concepts.contains(conceptId1) &&
                    concepts.contains(conceptId3));

        try {
            // A baseline has no explicit concepts of its own, so asking for them must throw rather
            // than return an empty collection.
            concepts = configService.getExplicitConceptsInConfiguration(baseline1);
            fail("Should have thrown exception when getting explicit concepts for a snapshot");
        }
        catch (TeamRepositoryException e) {
            // Expected
        }

        // Only conceptId1 was set directly on the child stream. conceptId3, inherited from
        // baseline1, and conceptId2, from the dependency stream, are visible in the stream but are
        // not explicit, so the size must be exactly 1.
        concepts = configService.getExplicitConceptsInConfiguration(childStream);
        assertTrue(concepts != null &&
                    concepts.size() == 1 &&
                    concepts.contains(conceptId1));

        // The dependency stream's own explicit content is just conceptId2, whatever streams depend
        // on it.
        concepts = configService.getExplicitConceptsInConfiguration(dependencyStream);
        assertTrue(concepts != null &&
                    concepts.size() == 1 &&
                    concepts.contains(conceptId2));

        try {
        // A freshly generated UUID names no configuration, so the lookup must throw
        // ItemNotFoundException in particular, not just any TeamRepositoryException.
        configService.getExplicitConceptsInConfiguration(UUID.generate().getUuidValue());
        fail("Should have thrown an INF Exception");
        } catch (ItemNotFoundException e) {
            // expected
        }
    }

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

        // A second update for the same concept replaces the first, so the stream reports only
        // version2.
        assertTrue(configService.isVersionInConfiguration(rootStream, conceptId, version2));
        assertEquals(version2, configService.getVersionInConfiguration(rootStream, conceptId));
        assertTrue(configService.isConceptInConfiguration(rootStream, conceptId));
    }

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
        // Each baseline is taken right after an update, so it captures the version current at that
        // moment.
        String baseline1 = configService.createBaseline(rootStream, snapshot1Id, snapshot1Id);
        addedVersions.clear();
        addedVersions.put(conceptId, new VersionInfo(version2, version2));
        configService.updateConfiguration(rootStream, "Adding C1V2", addedVersions, null, null);
        String baseline2 = configService.createBaseline(rootStream, snapshot2Id, snapshot2Id);
        addedVersions.clear();
        addedVersions.put(conceptId, new VersionInfo(version3, version3));
        configService.updateConfiguration(rootStream, "Adding C1V3", addedVersions, null, null);

        // After three updates the stream reports only version3, while each baseline keeps the
        // version current when it was taken: baseline1 has version1 and baseline2 has version2.
        assertFalse(configService.isVersionInConfiguration(rootStream, conceptId, version1));
        assertTrue(configService.isVersionInConfiguration(baseline1, conceptId, version1));
        assertFalse(configService.isVersionInConfiguration(baseline2, conceptId, version1));
        assertEquals(version1, configService.getVersionInConfiguration(baseline1, conceptId));

        assertFalse(configService.isVersionInConfiguration(rootStream, conceptId, version2));
        assertFalse(configService.isVersionInConfiguration(baseline1, conceptId, version2));
        assertTrue(configService.isVersionInConfiguration(baseline2, conceptId, version2));
        assertEquals(version2, configService.getVersionInConfiguration(baseline2, conceptId));

        assertTrue(configService.isVersionInConfiguration(rootStream, conceptId, version3));
        assertFalse(configService.isVersionInConfiguration(baseline1, conceptId, version3));
        assertFalse(configService.isVersionInConfiguration(baseline2, conceptId, version3));
        assertEquals(version3, configService.getVersionInConfiguration(rootStream, conceptId));

        // The concept stays present in every configuration even though each holds a different
        // version of it.
        assertTrue(configService.isConceptInConfiguration(rootStream, conceptId));
        assertTrue(configService.isConceptInConfiguration(baseline1, conceptId));
        assertTrue(configService.isConceptInConfiguration(baseline2, conceptId));
    }
}
