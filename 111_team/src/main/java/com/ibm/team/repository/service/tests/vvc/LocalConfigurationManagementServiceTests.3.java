package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every test builds its own component and root stream under getUniqueName, so the tests do not
 * depend on one another or on existing repository data.
 */
@Secure
public class LocalConfigurationManagementServiceTests extends AbstractVVCServiceTest {

	ILocalConfigurationManagementService configService;
	IInternalConfigurationManagementService internalConfigService;


	public void testPreviousVersionLarge() throws TeamRepositoryException {
		String rootComponentName = getUniqueName(getName() + "_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		String rootStreamName = getUniqueName(getName() + "_rootStream");
		String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");
		Configuration rootStreamConfig = internalConfigService.getConfiguration(rootStream);

		// add a bunch of versions
		Map<String, IVersionInfo> added = new HashMap<String, IVersionInfo>();
		// Chosen just above 2048 so that both the update and the later fetches must cross the
		// 2048-item slice size used below.
		int numConcepts = 2058;
		for (int i=0; i<numConcepts; i++) {
			added.put("c" + i, new VersionInfo("v_" + i, "s" + i));
		}
		configService.updateConfiguration(rootStream, "", added, null, null);
		
		// get mappings for configuration
		Set<IItemHandle> mappingsForConfiguration = internalConfigService.getMappingsForConfiguration(rootStreamConfig.getItemId());
		assertEquals(numConcepts, mappingsForConfiguration.size());
		
		// fetch ALL mappings
		List<IItem> allMappings = new ArrayList<IItem>();
		IItemHandle[] allMappings_ = mappingsForConfiguration.toArray(new IItemHandle[mappingsForConfiguration.size()]);
		// The mappings are fetched in two slices of at most 2048 handles, 2048 + 10 = 2058; if
		// numConcepts changes, these bounds must change with it, or handles are missed or
		// copyOfRange pads the array with nulls.
		IItem[] versions1 = getRepoItemService().fetchItems(Arrays.copyOfRange(allMappings_, 0, 2048), null);
		IItem[] versions2 = getRepoItemService().fetchItems(Arrays.copyOfRange(allMappings_, 2048, 2058), null);
		allMappings.addAll(Arrays.asList(versions1));
		allMappings.addAll(Arrays.asList(versions2));
		
		// check that they dont have previous versions
		Map<String, Version> previousVersions = new HashMap<String, Version>();
		for (IItem i: allMappings) {
			Version v = (Version)i;
			// Recorded per concept so the second round can check each new mapping's link to this
			// exact item.
			previousVersions.put(v.getConcept(), v);
			assertNull(v.getPreviousVersion());
		}
		
		// now: add new versions and new concepts
		// add a bunch of versions
		for (int i=0; i<numConcepts; i++) {
			// Reusing the same map overwrites every c<i> entry, so this update replaces each
			// concept's version rather than adding new concepts beside the old ones.
			added.put("c" + i, new VersionInfo("v2_" + i, "s2" + i));
		}
		added.put("conceptX", new VersionInfo("versionX", "versionX"));
		configService.updateConfiguration(rootStream, "", added, null, null);
		mappingsForConfiguration = internalConfigService.getMappingsForConfiguration(rootStreamConfig.getItemId());
		// The old mappings stay attached to the configuration, so each of the 2058 concepts now
		// has two mappings, plus one for conceptX: 2 * 2058 + 1 = 4117.
		assertEquals(2 * numConcepts + 1, mappingsForConfiguration.size());
		// fetch ALL mappings
		allMappings_ = mappingsForConfiguration.toArray(new IItemHandle[mappingsForConfiguration.size()]);
		allMappings.clear();
		IItem[] tmp;
		tmp = getRepoItemService().fetchItems(Arrays.copyOfRange(allMappings_, 0, 2048), null);
		allMappings.addAll(Arrays.asList(tmp));
		tmp = getRepoItemService().fetchItems(Arrays.copyOfRange(allMappings_, 2048, 4096), null);
		allMappings.addAll(Arrays.asList(tmp));
		// Fetch the mappings in slices of at most 2048 handles; 2 * 2058 + 1 = 4117 mappings give
		// the slices 0-2048, 2048-4096 and 4096-4117, and changing numConcepts means recomputing
		// these bounds.
		tmp = getRepoItemService().fetchItems(Arrays.copyOfRange(allMappings_, 4096, 4117), null);
		allMappings.addAll(Arrays.asList(tmp));

		// for all new mappings, they must have a previous version ... assuming the previous version was a version before this first v2
		for (IItem i: allMappings) {
			Version v = (Version)i;
			String concept = v.getConcept();
			Version prev = previousVersions.get(concept);
			// previousVersions holds the first-round mapping per concept, so a miss means this
			// mapping was created in the second round.
			if (null == prev) {
				// this is a new version of a new concept .. shouldnt have a previous version
				if ("conceptX".equals(concept)) {
					assertNull(v.getPreviousVersion());
				} else if (v.getVersion().startsWith("v2_")) {
					// no previous mapping known for this concept, nothing to check
				} else {
					fail("This version must have a previous verion: c=" + v.getConcept() + ", v=" + v.getVersion());
				}
			} else {
				// this is an existing concept
				if (v.getItemId().equals(prev.getItemId())) {
					// no change
 				} else {
 					// change
 					assertNotNull(v.getPreviousVersion());
 					// A changed mapping must link back to exactly the first-round mapping of its
 					// concept, not just to some previous version.
 					assertEquals(v.getPreviousVersion().getItemId(), prev.getItemId());
 				}
			}
		}
		
	}

	public void testIsVersionPresent() throws TeamRepositoryException {

		// make components, all streams, etc.

		String rootComponentName = getUniqueName(getName() + "_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		String rootStreamName = getUniqueName(getName() + "_rootStream");
		String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");
		
		// check with empty configuration
		assertFalse(configService.isConceptInConfiguration(rootStream, UUID.generate().getUuidValue()));
		assertFalse(configService.isVersionExplicitInConfiguration(rootStream, UUID.generate().getUuidValue(), UUID.generate().getUuidValue()));
		assertFalse(configService.isVersionInConfiguration(rootStream, UUID.generate().getUuidValue(), UUID.generate().getUuidValue()));
				
		// setup a configuration for testing
		String concept1 = getUniqueName(getName() + "concept1");
		String version1 = getUniqueName(getName() + "version1");
		Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>();
		Collection<String> removedConcepts = new LinkedList<String>();
		addedVersions.put(concept1, new VersionInfo(version1, version1));
		configService.updateConfiguration(rootStream, "", addedVersions, removedConcepts, null);
		
		// check existence of this mapping
		assertTrue(configService.isConceptInConfiguration(rootStream, concept1));
		assertTrue(configService.isVersionExplicitInConfiguration(rootStream, concept1, version1));
		assertTrue(configService.isVersionInConfiguration(rootStream, concept1, version1));
		
		// delete this version
		addedVersions.clear();
		// The same collections are reused for each update, so they are cleared or refilled before
		// every call to keep earlier entries from being resent.
		removedConcepts.add(concept1);
		configService.updateConfiguration(rootStream, "", addedVersions, removedConcepts, null);

		// check this mapping is no longer present
		assertFalse(configService.isConceptInConfiguration(rootStream, concept1));
		assertFalse(configService.isVersionExplicitInConfiguration(rootStream, concept1, version1));
		assertFalse(configService.isVersionInConfiguration(rootStream, concept1, version1));
		
		// add it again on same configuration
		addedVersions.clear();
		removedConcepts.clear();
		addedVersions.put(concept1, new VersionInfo(version1, version1));
		configService.updateConfiguration(rootStream, "", addedVersions, removedConcepts, null);

		// make a baseline, check same config exists
		String baselineName = getUniqueName(getName() + "_baseline");
		String baseline = configService.createBaseline(rootStream, baselineName, baselineName);
		// check existence of this mapping
		assertTrue(configService.isConceptInConfiguration(baseline, concept1));
		assertTrue(configService.isVersionExplicitInConfiguration(baseline, concept1, version1));
		assertTrue(configService.isVersionInConfiguration(baseline, concept1, version1));
		
		// make a stream of baseline ... check same config exists
		String grandChildStreamName = getUniqueName(getName() + "_grandchildStream");
		String grandChildStream = configService.createStreamFromBaseline(baseline, grandChildStreamName, grandChildStreamName);
		assertTrue(configService.isConceptInConfiguration(grandChildStream, concept1));
		// A stream from a baseline inherits the mapping, so the version is present but not
		// explicit until the stream itself sets it.
		assertFalse(configService.isVersionExplicitInConfiguration(grandChildStream, concept1, version1));
		assertTrue(configService.isVersionInConfiguration(grandChildStream, concept1, version1));

		// add another version of the same concept .. check version present
		addedVersions.clear();
		String version2 = getUniqueName(getName() + "version2");
		addedVersions.put(concept1, new VersionInfo(version2, version2));
		configService.updateConfiguration(grandChildStream, "", addedVersions, removedConcepts, null);
		assertTrue(configService.isConceptInConfiguration(grandChildStream, concept1));
		assertFalse(configService.isVersionExplicitInConfiguration(grandChildStream, concept1, version1));
		// After the grandchild stream overrides the concept, the inherited version1 no longer
		// counts as present there.
		assertFalse(configService.isVersionInConfiguration(grandChildStream, concept1, version1));
		assertTrue(configService.isVersionInConfiguration(grandChildStream, concept1, version2));
	}
	
		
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
		Map<String, IVersionInfo> returnedVersions = configService.getVersionsInConfiguration(rootStream, concepts);
		assertTrue(returnedVersions.containsKey(concept1));
		assertEquals(returnedVersions.get(concept1).getVersion(), version1);
		concepts = configService.getExplicitConceptsInConfiguration(rootStream);
		assertTrue(concepts.contains(concept1));
		
		// delete the mapping
		addedVersions.clear();
		removedConcepts.add(concept1);
		concepts.clear();
		concepts.add(concept1);
		configService.updateConfiguration(rootStream, "", addedVersions, removedConcepts, null);

		returnedVersion = configService.getVersionInConfiguration(rootStream, concept1);
		assertNull(returnedVersion);
		returnedVersions = configService.getVersionsInConfiguration(rootStream, concepts);
		// A removed concept still comes back as a key, with a null value rather than being left
		// out of the map.
		assertTrue(returnedVersions.containsKey(concept1));
		assertNull(returnedVersions.get(concept1));
		concepts = configService.getExplicitConceptsInConfiguration(rootStream);
		// A removal counts as an explicit entry, so the concept stays listed as explicit after
		// deletion.
		assertTrue(concepts.contains(concept1));
		
		// add it again on same configuration
		addedVersions.clear();
		removedConcepts.clear();
		concepts.clear();
		addedVersions.put(concept1, new VersionInfo(version1, version1));
		configService.updateConfiguration(rootStream, "", addedVersions, removedConcepts, null);

		// make a baseline 
		String baselineName = getUniqueName(getName() + "_baseline");
		String baseline = configService.createBaseline(rootStream, baselineName, baselineName);
		// check version is in baseline
		concepts.add(concept1);
		returnedVersion = configService.getVersionInConfiguration(baseline, concept1);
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
		assertEquals(returnedVersion, version1);
		returnedVersions = configService.getVersionsInConfiguration(grandChildStream, concepts);
		assertTrue(returnedVersions.containsKey(concept1));
		assertEquals(returnedVersions.get(concept1).getVersion(), version1);
		concepts = configService.getExplicitConceptsInConfiguration(grandChildStream);
		// The inherited mapping is resolved through the baseline, so the concept is not explicit
		// in the new stream.
		assertFalse(concepts.contains(concept1));
		
		// add another version of the same concept .. check version present (explicitly)
		addedVersions.clear();
		String version2 = getUniqueName(getName() + "version2");
		addedVersions.put(concept1, new VersionInfo(version2, version2));
		configService.updateConfiguration(grandChildStream, "", addedVersions, removedConcepts, null);
		returnedVersion = configService.getVersionInConfiguration(grandChildStream, concept1);
		assertEquals(returnedVersion, version2);
		concepts.clear();
		concepts.add(concept1);
		returnedVersions = configService.getVersionsInConfiguration(grandChildStream, concepts);
		assertTrue(returnedVersions.containsKey(concept1));
		assertEquals(returnedVersions.get(concept1).getVersion(), version2);
		concepts = configService.getExplicitConceptsInConfiguration(grandChildStream);
		// The grandchild now sets its own version, so the concept becomes explicit there.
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
		// The root stream is created after beginningOfTime but has no mappings yet, so the result
		// must be empty.
		assertTrue(newMappings.isEmpty());
		
		// add a mapping
		Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>();
		addedVersions.put(concept1, new VersionInfo(version1, version1));
		// A null removed-concepts collection is passed here, as in the first test.
		configService.updateConfiguration(rootStream, "", addedVersions, null, null);
		
		// check: we see the new mapping
		newMappings = configService.getNewMappingsSince(rootStream, beginningOfTime);
		assertEquals(1, newMappings.size());
		assertTrue(newMappings.containsKey(concept1));
		assertEquals(version1, newMappings.get(concept1).getVersion());

		// 1 second sleep so we have time diff is at least one second
		Thread.sleep(1000);
		
		// set new time
		long now = System.currentTimeMillis();
		// Taken after the one-second sleep, so the mapping added earlier falls before this time
		// and is not reported.
		newMappings = configService.getNewMappingsSince(rootStream, now);
		assertEquals(0, newMappings.size());
	}	
	    
}
