package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Secure
public class LocalConfigurationManagementServiceTests extends AbstractVVCServiceTest {
	/**
	 * Every test calls into this service, and none of them assigns it, so it must be set before
	 * any test method runs.
	 */
	ILocalConfigurationManagementService configService;

	/*
	 * Tests getting the versions of a set of concepts in streams and baselines
	 */
	public void testGetVersionsInConfiguration() throws TeamRepositoryException {		
		// First create some universal ids.
		String W1 = getUniqueName("testGetVersionsInConfiguration_workspace1");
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
		
		
		// The component name comes from the test name plus a unique suffix, so repeated runs
		// create separate components.
		String rootComponentName = getUniqueName(getName() + "_component");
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
		// Baselines are taken between these steps, so each one freezes a different set of
		// versions. The checks at the end depend on this exact order.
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
		conceptURIs.add(concept1);
		conceptURIs.add(concept5);
		// Only the latest change in the stream counts, so concept1 is C1V2 and concept5 is C5V2.
		// The later baselines and the child streams must not change what NW1 resolves to.
		Map<String, IVersionInfo> result = configService.getVersionsInConfiguration(NW1, conceptURIs);
		assertTrue("Size of results is correct", result != null && result.size() == 2);
		IVersionInfo version1 = result.get(concept1);
		IVersionInfo version2 = result.get(concept5);
		assertTrue("Result has valid values", version1 != null && version2 != null);
		assertEquals(C1V2, version1.getVersion());
		assertEquals(C5V2, version2.getVersion());

		// Get versions of concept1, concept5, concept3 in NW2
		conceptURIs.clear();
		conceptURIs.add(concept1);
		conceptURIs.add(concept5);
		conceptURIs.add(concept3);
		// In NW2, concept1 is C1V2 from its last update, and concept5 is C5V1 from NW2's own add.
		// concept3 is C3V1 because the C3V2 and C3V3 updates were made only in NW1.
		result = configService.getVersionsInConfiguration(NW2, conceptURIs);
		assertTrue("Size of results is correct", result != null && result.size() == 3);
		version1 = result.get(concept1);
		version2 = result.get(concept5);
		IVersionInfo version3 = result.get(concept3);
		assertTrue("Result has valid values", version1 != null && version2 != null && version3 != null);
		assertEquals(C1V2, version1.getVersion());
		assertEquals(C5V1, version2.getVersion());
		assertEquals(C3V1, version3.getVersion());

		// Get versions of concept1, concept2 in NW3	
		conceptURIs.clear();
		conceptURIs.add(concept1);
		conceptURIs.add(concept2);
		// NW3 never touched concept2, so it must still see C2V1 inherited from NW1S2. Changes made
		// to NW2 or NW1 after that baseline stay out of NW3.
		result = configService.getVersionsInConfiguration(NW3, conceptURIs);
		assertTrue("Size of results is correct", result != null && result.size() == 2);
		version1 = result.get(concept1);
		version2 = result.get(concept2);
		assertTrue("Result has valid values", version1 != null && version2 != null);
		assertEquals(C1V2, version1.getVersion());
		assertEquals(C2V1, version2.getVersion());
		
		// Get versions of concept1, concept2, concept3, concept4, concept5 in NW3S1
		conceptURIs.clear();
		conceptURIs.add(concept1);
		conceptURIs.add(concept2);
		conceptURIs.add(concept3);
		conceptURIs.add(concept4);
		conceptURIs.add(concept5);
		// NW3 was created off NW1S2, which holds C1V1, C2V1, C3V1 and C4V1. Before NW3S1 was
		// taken, NW3 overrode concept1 with C1V2 and concept4 with C4V2. Its later C3V2 and C5V1
		// must not leak into the baseline.
		result = configService.getVersionsInConfiguration(NW3S1, conceptURIs);
		// Five entries are expected even though concept5 has no version in NW3S1. Each requested
		// concept comes back as a key, and an unmapped concept gets a null value. So the size
		// check and the assertNull checks below hold together.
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
		assertNull(version5);
		assertEquals(C1V2, version1.getVersion());
		assertEquals(C2V1, version2.getVersion());
		assertEquals(C3V1, version3.getVersion());
		assertEquals(C4V2, version4.getVersion());
		
		// Get versions of concept1, concept2, concept3, concept4, concept5 in NW2S1
		conceptURIs.clear();
		conceptURIs.add(concept1);
		conceptURIs.add(concept2);
		conceptURIs.add(concept3);
		conceptURIs.add(concept4);
		conceptURIs.add(concept5);
		// NW2S1 was taken from NW2, which was created off NW1S1, so it inherits only concept1 at
		// C1V1 and concept2 at C2V1 from that baseline. On top of that it holds the C3V1 and C2V2
		// added to NW2 before the baseline. The later changes to NW2 (concept4, concept5, C2V3,
		// C1V2) must not show here.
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
		// concept4 and concept5 were added to NW2 only after NW2S1 was created, so both keys map
		// to null.
		assertNull(version4);
		assertNull(version5);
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
		String W1S1 = getUniqueName("testGetNewMappingsSince_snapshot1");
		String W1C1 = getUniqueName("testGetNewMappingsSince_changeset1");
		String concept1 = getUniqueName("testGetNewMappingsSince_concept1");
		String concept2 = getUniqueName("testGetNewMappingsSince_concept2");
		String C1V1 = getUniqueName("testGetNewMappingsSince_concept1V1");
		String C1V2 = getUniqueName("testGetNewMappingsSince_concept1V2");
		String C2V1 = getUniqueName("testGetNewMappingsSince_concept2V1");
		String C2V2 = getUniqueName("testGetNewMappingsSince_concept2V2");
		
		String rootComponentName = getUniqueName(getName() + "_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		// Create NW1 off of rootComponent
		String NW1 = configService.createRootStream(rootComponent, W1, W1);
				
		// Create timestamps for testing
		
		// Timestamp 1 happens before any versions are added
		long firstTimestamp = System.currentTimeMillis();
		// Sleep for 1000 milliseconds so the clock definitely has enough time to increment
		Thread.sleep(1000);
		
		// The same variable is reused for every query below, and each assertion checks only the
		// most recent result.
		Map<String, IVersionInfo> newMappings = null;
		
		// Add concept1 v1
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, concept1, C1V1);
		// First timestamp is OLDER than mappings, so should produce 1 new mapping
		newMappings = configService.getNewMappingsSince(NW1, firstTimestamp);
		// firstTimestamp was read a second before this add, so the add is strictly newer and
		// counts.
		assertEquals("Incorrect number of new mappings", 1, newMappings.size());
		assertEquals("Correct version not found in mappings", C1V1, newMappings.get(concept1).getVersion());
		
		// Create timestamp 2 after first version has been added
		long secondTimestamp = System.currentTimeMillis();
		
		// Add concept2 v1
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, concept2, C2V1);
		// First timestamp is older than mappings, so should produce 2 new mapping
		newMappings = configService.getNewMappingsSince(NW1, firstTimestamp);
		assertEquals("Incorrect number of new mappings", 2, newMappings.size());
		assertEquals("Correct version not found in mappings", C1V1, newMappings.get(concept1).getVersion());
		assertEquals("Correct version not found in mappings", C2V1, newMappings.get(concept2).getVersion());
		// Second timestamp is okay, so should produce 1 new mapping
		newMappings = configService.getNewMappingsSince(NW1, secondTimestamp);
		// secondTimestamp was read after concept1's first version was added, so only concept2 is
		// newer than it.
		assertEquals("Incorrect number of new mappings", 1, newMappings.size());
		assertEquals("Version should not be found in mappings", null, newMappings.get(concept1));
		assertEquals("Correct version not found in mappings", C2V1, newMappings.get(concept2).getVersion());
		
		// Update concept1 to v2
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, concept1, C1V2);
		// First timestamp older than mappings, so should produce 2 new mapping
		newMappings = configService.getNewMappingsSince(NW1, firstTimestamp);
		assertEquals("Incorrect number of new mappings", 2, newMappings.size());
		assertEquals("Correct version not found in mappings", C1V2, newMappings.get(concept1).getVersion());
		assertEquals("Correct version not found in mappings", C2V1, newMappings.get(concept2).getVersion());
		// Second timestamp is okay, so should produce 2 new new mapping
		newMappings = configService.getNewMappingsSince(NW1, secondTimestamp);
		// Updating concept1 to C1V2 makes it new again relative to secondTimestamp, so both
		// concepts are reported.
		assertEquals("Incorrect number of new mappings", 2, newMappings.size());
		assertEquals("Correct version not found in mappings", C1V2, newMappings.get(concept1).getVersion());
		assertEquals("Correct version not found in mappings", C2V1, newMappings.get(concept2).getVersion());
		
		// Create timestamp after last update
		long thirdTimestamp = System.currentTimeMillis();
		
		// Timestamp should be okay, so should produce 0 new mappings
		newMappings = configService.getNewMappingsSince(NW1, thirdTimestamp);
		// No change has happened since thirdTimestamp, so the map is empty rather than null.
		assertEquals("Incorrect number of new mappings", 0, newMappings.size());
		assertEquals("Correct version not found in mappings", null, newMappings.get(concept1));
		assertEquals("Correct version not found in mappings", null, newMappings.get(concept2));
		
		// Delete concept1
		
		ArrayList<String> removedConcepts = new ArrayList<String>(0);
		removedConcepts.add(concept1);
		// Passing concept1 in the removal list takes its mapping out of NW1. The other two
		// arguments are null, so nothing is added or changed.
		configService.updateConfiguration(NW1, "Removing stuff", null, removedConcepts, null);
		// First timestamp is older, so should produce 2 new mapping
		newMappings = configService.getNewMappingsSince(NW1, firstTimestamp);
		// Make sure concept1 is NULL
		assertEquals("Incorrect number of new mappings", 2, newMappings.size());
		// A removed concept still counts as a change. It stays in the map as a key with a null
		// value, which is why the size is 2 while get(concept1) returns null.
		assertEquals("Correct version not found in mappings", null, newMappings.get(concept1));
		assertEquals("Correct version not found in mappings", C2V1, newMappings.get(concept2).getVersion());
		// Third timestamp is okay, so should produce 1 new mapping
		newMappings = configService.getNewMappingsSince(NW1, thirdTimestamp);
		// Only the removal happened after thirdTimestamp, so the single entry is concept1 mapped
		// to null.
		assertEquals("Incorrect number of new mappings", 1, newMappings.size());
		assertEquals("Correct version not found in mappings", null, newMappings.get(concept1));
		
		// Create change set
		String changeSet = configService.createChangeSet(NW1, W1C1, W1C1);
		// Ensure that 0 mappings exist in change set
		
		newMappings = configService.getNewMappingsSince(changeSet, firstTimestamp);
		// A new change set reports nothing, even against the earliest timestamp. The mappings it
		// inherits from NW1 do not count as new in the change set.
		assertEquals("Incorrect number of new mappings", 0, newMappings.size());
		
		// Create timestamp after change set creation
		long fourthTimestamp = System.currentTimeMillis();
		
		// Add a version to the change set
		addSingleVersionToConfigurationUsingLocalConfigMgtService(changeSet, concept2, C2V2);
		
		// First timestamp older, so should produce 1 new mapping
		newMappings = configService.getNewMappingsSince(changeSet, firstTimestamp);
		assertEquals("Incorrect number of new mappings", 1, newMappings.size());
		assertEquals("Correct version not found in mappings", C2V2, newMappings.get(concept2).getVersion());
		
		// remove version from changeset
		removedConcepts.clear();
		removedConcepts.add(concept2);
		configService.updateConfiguration(changeSet, "Removing Stuff", null, removedConcepts, null);
		// Fourth timestamp produces a removed mapping
		newMappings = configService.getNewMappingsSince(changeSet, fourthTimestamp);
		// The version was added and then removed after fourthTimestamp, so one key remains and its
		// value is null.
		assertEquals("Incorrect number of new mappings", 1, newMappings.size());
		assertEquals("Correct version not found in mappings", null, newMappings.get(concept2));
		
		// complete change set
		configService.completeChangeSet(changeSet);
		// Once the change set is completed it is immutable, and asking it for new mappings must
		// throw TeamRepositoryException. An empty catch means the expected failure happened.
		try {
			// Fourth timestamp is OK, but the call should fail since this is now an immutable configuration
			newMappings = configService.getNewMappingsSince(changeSet, fourthTimestamp);
			fail("Should have failed calling getNewMappingsSince on immutable configuration");
		} catch (TeamRepositoryException e) {
			
		}
		
		// Create snapshot
		String snapshot1 = configService.createBaseline(NW1, W1S1, W1S1);
		
		// Baselines are immutable too, so this query on one must throw just like the query on the
		// completed change set.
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
		String snapshot1Id = getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_snapshot1");
		String snapshot2Id = getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_snapshot2");
		String conceptId = getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_concpet");
		String version1 = getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_version1");
		String version2 = getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_version2");
		String version3 = getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_version3");
		
		String rootComponentName = getUniqueName(getName() + "_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		// Create NW1 off of rootComponent
		String NW1 = configService.createRootStream(rootComponent, workspace1Id, workspace1Id);
		
		// Make sure that trying to add a child to an archived configuration fails
		
		// Add version1
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, conceptId, version1);

		// A configuration starts out not archived. It is archived only after this call, and after
		// that it can take no new baseline.
		assertFalse(configService.isConfigurationArchived(NW1));
		configService.archiveConfiguration(NW1);
		assertTrue(configService.isConfigurationArchived(NW1));
		
		// Creating a baseline under an archived stream must throw TeamRepositoryException. The
		// catch is empty on purpose, because the failure is the expected result.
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
		
		// Both baselines of NW1 are still active, so archiving NW1 must be refused.
		try {
			// Try to archive workspace while it still has snapshots 1 and 2
			configService.archiveConfiguration(NW1);
			fail("Should have failed trying to archive configuration with unarchived children");
		} catch (TeamRepositoryException e) {
			
		}
		
		// Archive snapshot 1
		configService.archiveConfiguration(NW2);
		// One baseline is still active, so archiving NW1 is still refused. Every child must be
		// archived before its parent.
		try {
			// Try to archive workspace while it still has snapshot 2
			configService.archiveConfiguration(NW1);
			fail("Should have failed trying to archive configuration with unarchived children");
		} catch (TeamRepositoryException e) {
			
		}
		
		// Archive snapshot 2
		configService.archiveConfiguration(NW3);

		// With both baselines archived, archiving NW1 must now succeed, so a thrown exception here
		// fails the test.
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
		// This baseline has a stream created from it below, which builds the three-level tree that
		// the archiving checks need.
		String snapshot1 = configService.createBaseline(NW1, snapshot1Id, snapshot1Id);
		
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, conceptId, version2);
		
		// Create child workspace off of snapshot 1
		String NW4 = configService.createStreamFromBaseline(snapshot1, "Child Stream", "Child Stream");
        
		addSingleVersionToConfigurationUsingLocalConfigMgtService(NW4, conceptId, version3);
		
		// Make sure can't archive snapshot 1 or workspace 1 while child workspace still active

		try {
			// Try to archive workspace 1 while it still has active grandchild
			configService.archiveConfiguration(NW1);
			fail("Should have failed trying to archive configuration with unarchived grandchildren");
		} catch (TeamRepositoryException e) {
			
		}
		
		// snapshot1 has the active child stream NW4, so it cannot be archived either.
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

}
