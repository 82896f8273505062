package com.ibm.team.repository.service.tests.vvc;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutor;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutorBulkElement;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tests of how concept versions resolve through root streams, baselines, child streams and change
 * sets. Every test builds its own component and stream names with getUniqueName, so runs never
 * share state.
 */
@Secure
public class LocalConfigurationManagementServiceTests extends AbstractVVCServiceTest {
  
  ILocalConfigurationManagementService configService;
  IInternalConfigurationManagementService internalConfigService;
  
  
  /**
   * A class that is only used for testing iteration over a list.
   *
   */
  private static class StringURIWrapper implements IQueryFilterExecutorBulkElement
  {
    String stringValue;
    
    StringURIWrapper(String str)
    {
      stringValue = str;
    }

    public String getStorageURI()
    {
      return stringValue;
    }
}
  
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
    configService.updateConfiguration(rootStream, "Removing C1", null, deletes, null);
    
    // After a delete, all three lookups agree: no version, a null version, and no concept.
    assertFalse(configService.isVersionInConfiguration(rootStream, conceptId, version));
    assertNull(configService.getVersionInConfiguration(rootStream, conceptId));
    assertFalse(configService.isConceptInConfiguration(rootStream, conceptId));
  }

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
    configService.updateConfiguration(rootStream, "Adding C1V1", addedVersions, null, null);
    
    String baseline1 = configService.createBaseline(rootStream, baseSnapshotId, baseSnapshotId);
    String childStream = configService.createStreamFromBaseline(baseline1, leafWorkspaceId, null);

    List<String> deletes = new ArrayList<>(1);
    deletes.add(conceptId);
    // The delete happens in the child stream, which only inherits the concept through baseline1.
    configService.updateConfiguration(childStream, "Removing C1", null, deletes, null);
    
    // This baseline is taken after the delete, so it must capture the removal too, not the
    // inherited version.
    String baseline2 = configService.createBaseline(childStream, leafSnapshotId, leafSnapshotId);
    
    assertFalse(configService.isVersionInConfiguration(childStream, conceptId, versionId));
    assertFalse(configService.isVersionInConfiguration(baseline2, conceptId, versionId));
    assertFalse(configService.isConceptInConfiguration(childStream, conceptId));
    assertFalse(configService.isConceptInConfiguration(baseline2, conceptId));
    assertNull(configService.getVersionInConfiguration(childStream, conceptId));
    assertNull(configService.getVersionInConfiguration(baseline2, conceptId));
  }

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
    configService.updateConfiguration(rootStream, "Removing C1", null, deletes, null);

    // Deleting from the root stream after the baseline must not touch the baseline: it keeps the
    // version it captured.
    assertTrue(configService.isVersionInConfiguration(baseline1, conceptId, versionId));
    assertTrue(configService.isConceptInConfiguration(baseline1, conceptId));
    // The child stream was created from baseline1, so it still sees the concept even though the
    // root stream no longer has it.
    assertTrue(configService.isConceptInConfiguration(childStream, conceptId));
    assertEquals(versionId, configService.getVersionInConfiguration(baseline1, conceptId));
    
    // The same deletes list is reused; only now is the concept removed from the child stream
    // itself.
    configService.updateConfiguration(childStream, "Removing C1", null, deletes, null);
    assertFalse(configService.isConceptInConfiguration(childStream, conceptId));
    assertEquals(null, configService.getVersionInConfiguration(childStream, conceptId));
    List<String> concepts = new ArrayList<>(1);
    concepts.add(conceptId);
    // Asking for a concept that is deleted in this configuration still yields one entry, keyed by
    // the concept id, whose value is null.
    Map<String, IVersionInfo> versions = configService.getVersionsInConfiguration(childStream, concepts);
    assertEquals(1, versions.size());
    assertEquals(null, versions.get(conceptId));
    
    assertFalse(configService.isVersionInConfiguration(childStream, conceptId, versionId));
    List<String> configIds = new ArrayList<>(1);
    configIds.add(childStream);
    // The query filter for the child stream must also leave out the deleted version, not just the
    // direct lookups.
    IQueryFilterExecutor executor = internalConfigService.getQueryFilterExecutor(configIds);
    assertFalse(executor.checkQueryScopeFor(versionId));
  }
  
  /**
   * Same scenario as testDeleteAfterSnapshot, but the final scope check goes through the bulk form
   * of checkQueryScopeFor instead of the single-id form.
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
    Map<String, IVersionInfo> versions = configService.getVersionsInConfiguration(childStream, concepts);
    assertEquals(1, versions.size());
    assertEquals(null, versions.get(conceptId));
    
    assertFalse(configService.isVersionInConfiguration(childStream, conceptId, versionId));
    List<String> configIds = new ArrayList<>(1);
    configIds.add(childStream);
    IQueryFilterExecutor executor = internalConfigService.getQueryFilterExecutor(configIds);
    ArrayList<IQueryFilterExecutorBulkElement> versionsToCheck = new ArrayList<IQueryFilterExecutorBulkElement>();
    StringURIWrapper version1Elem = new StringURIWrapper(versionId);
    versionsToCheck.add(version1Elem);
    // The bulk check returns only the elements that are in scope, so a version deleted in the
    // child stream must leave the result empty.
    List<IQueryFilterExecutorBulkElement> result = executor.checkQueryScopeFor(versionsToCheck);
    // Checked by identity of the wrapper object, since StringURIWrapper does not override equals.
    assertFalse(result.contains(version1Elem));
    assertEquals(0, result.size());
 
  }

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
    configService.updateConfiguration(childStream, "Adding C1V2", addedVersions, null, null);

    // A version overridden in the child must not still be visible there, even though the parent
    // baseline holds it.
    assertFalse(configService.isVersionInConfiguration(childStream, conceptId, version1Id));
  }

  public void testNewerVersionNotInSnapshotNotFound() throws TeamRepositoryException {
    String workspaceId = getUniqueName("ConfigurationServiceTest_testNewerVersionNotInSnapshotNotFound_workspace");
    String snapshotId = getUniqueName("ConfigurationServiceTest_testNewerVersionNotInSnapshotNotFound_snapshot");
    String conceptId = getUniqueName("ConfigurationServiceTest_testNewerVersionNotInSnapshotNotFound_concept");
    String versionId = getUniqueName("ConfigurationServiceTest_testNewerVersionNotInSnapshotNotFound_version");
    
    String rootComponentName = getUniqueName(getName() + "_component");
    String rootComponent = configService.createComponent(rootComponentName, rootComponentName,
        null);
    String rootStream = configService.createRootStream(rootComponent, workspaceId, "");
    // The baseline is taken before the version is added, so it must never see that version.
    String baseline1 = configService.createBaseline(rootStream, snapshotId, snapshotId);
    Map<String, IVersionInfo> addedVersions = new HashMap<>(1);
    addedVersions.put(conceptId, new VersionInfo(versionId, versionId));
    configService.updateConfiguration(rootStream, "Adding C1V1", addedVersions, null, null);

    assertFalse(configService.isVersionInConfiguration(baseline1, conceptId, versionId));
    assertNull(configService.getVersionInConfiguration(baseline1, conceptId));
  }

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
    String baseline1 = configService.createBaseline(rootStream, baseSnapshotId, baseSnapshotId);
    Map<String, IVersionInfo> addedVersions = new HashMap<>(1);
    addedVersions.put(conceptId, new VersionInfo(versionId, versionId));
    configService.updateConfiguration(rootStream, "Adding C1V1", addedVersions, null, null);
    
    // The child is built from the baseline taken before the add, so the later change to the root
    // stream must not leak into it.
    String stream2 = configService.createStreamFromBaseline(baseline1, leafWorkspaceId,
        leafWorkspaceId);

    assertFalse(configService.isVersionInConfiguration(stream2, conceptId, versionId));
    assertFalse(configService.isConceptInConfiguration(stream2, conceptId));
    assertNull(configService.getVersionInConfiguration(stream2, conceptId));
  }

  /**
   * Each illegal parent kind must fail with TeamRepositoryException; any other exception, or none,
   * fails the test.
   */
  public void testIllegalConfigurationHierarchies() throws TeamRepositoryException {
    String workspaceId = getUniqueName("ConfigurationServiceTest_testIllegalConfigurationHierarchies_workspace");
    String snapshotId = getUniqueName("ConfigurationServiceTest_testIllegalConfigurationHierarchies_snapshot");
    String rootComponentName = getUniqueName(getName() + "_component");
    String rootComponent = configService.createComponent(rootComponentName, rootComponentName,
        null);
    try {
      // A baseline needs a parent configuration; null is rejected.
      configService.createBaseline(null, "Test", null);
      fail("Should have thrown exception when creating snapshot with null parent");
    } catch (TeamRepositoryException e) {
      // expected
    }
    String rootStream = configService.createRootStream(rootComponent, workspaceId, "");

    try {
      // A stream may only be made from a baseline, not from another stream.
      configService.createStreamFromBaseline(rootStream, "Test", null);
      fail("Should have thrown exception when creating workspace with workspace parent");
    } catch (TeamRepositoryException e) {
      // expected
    }
    String baseline1 = configService.createBaseline(rootStream, snapshotId, snapshotId);
    try {
      // A baseline may only be made from a stream, not from another baseline.
      configService.createBaseline(baseline1, "Test", snapshotId);
      fail("Should have thrown exception when creating snapshot with snapshot parent");
    } catch (TeamRepositoryException e) {
      // expected
    }
  }
  
  public void testCannotAddVersionToUnopenedChangeSet() throws TeamRepositoryException {
	  // The change set checks only apply with local versioning on; otherwise the test passes
	  // without running.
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
	    String changeSet = configService.createChangeSet(rootStream, changeSetId, changeSetId);
	    
	    Map<String, IVersionInfo> addedVersions = new HashMap<>(1);
	    addedVersions.put(conceptId, new VersionInfo(version1Id, version1Id));
	    
	    // Adding a version while the change set is open should succeed
	    configService.updateConfiguration(changeSet, "Adding C1V1", addedVersions, null, null);
	    
	    // Once completed, the change set must reject further updates.
	    configService.completeChangeSet(changeSet);
	    
	    try {
	      // Adding a version after the change set is completed should fail
	    	addedVersions.clear();
		    addedVersions.put(conceptId, new VersionInfo(version2Id, version2Id));
	    	configService.updateConfiguration(changeSet, "Adding C1V2", addedVersions, null, null);
	    	fail("Should have thrown exception when adding verison to completed change set");
	    } catch (TeamRepositoryException e) {
	      // expected
	    }
  }
  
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
    configService.updateConfiguration(rootStream, "Adding new versions", addedVersions, null, null);
    
    // The change set is created from the root stream, so it starts with A1 and B and then overlays
    // its own changes.
    String changeSet = configService.createChangeSet(rootStream, changeSetId, changeSetId);
    // Cleared so the change set update holds only A2 and C, not the versions already added to the
    // root stream.
    addedVersions.clear();
    addedVersions.put(conceptAId, new VersionInfo(versionA2Id, versionA2Id));
    addedVersions.put(conceptCId, new VersionInfo(versionCId, versionCId));
    configService.updateConfiguration(changeSet, "Adding updated versions", addedVersions, null, null);
    
    // The baseline is taken while the change set is still open, so it must show the root stream
    // alone.
    String baseline1 = configService.createBaseline(rootStream, snapshotId, snapshotId);
    
    assertEquals(versionA1Id, configService.getVersionInConfiguration(rootStream, conceptAId));
    assertEquals(versionA1Id, configService.getVersionInConfiguration(baseline1, conceptAId));
    // Inside the change set, its own A2 hides the A1 it inherited from the root stream.
    assertEquals(versionA2Id, configService.getVersionInConfiguration(changeSet, conceptAId));
    // B was never touched in the change set but is still visible there through the root stream.
    assertTrue(configService.isConceptInConfiguration(changeSet, conceptBId));
    // C was added only in the change set, so the root stream must not see it.
    assertFalse(configService.isConceptInConfiguration(rootStream, conceptCId));
 
    // Completing the change set must not merge it into the root stream: every lookup below must
    // match the ones taken before completion.
    configService.completeChangeSet(changeSet);
    
    // After completing the change set
    assertEquals(versionA1Id, configService.getVersionInConfiguration(rootStream, conceptAId));
    assertEquals(versionA1Id, configService.getVersionInConfiguration(baseline1, conceptAId));
    assertEquals(versionA2Id, configService.getVersionInConfiguration(changeSet, conceptAId));
    assertTrue(configService.isConceptInConfiguration(changeSet, conceptBId));
    assertFalse(configService.isConceptInConfiguration(rootStream, conceptCId));
  }
  
  
}
