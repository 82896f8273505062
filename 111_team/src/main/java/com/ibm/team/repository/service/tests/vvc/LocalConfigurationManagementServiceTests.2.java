package com.ibm.team.repository.service.tests.vvc;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionHistoryEntry;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each test builds its own components and streams with names from getUniqueName, so tests do not
 * depend on each other and can run against one shared repository.
 */
@Secure
public class LocalConfigurationManagementServiceTests extends AbstractVVCServiceTest
{
	ILocalConfigurationManagementService configService;
	IInternalConfigurationManagementService internalConfigService;
	public void testChangeSets() throws TeamRepositoryException
	{
		String rootComponentName = getUniqueName(getName() +"_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		String rootStreamName = getUniqueName(getName() +"_rootStream");
		String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");
		
		String testBaselineName = getUniqueName(getName() +"_testBaseline");
		String testBaseline = configService.createBaseline(rootStream, testBaselineName, testBaselineName);
		
		try {
			// A change set needs a parent stream, so passing null for every argument must throw
			// TeamRepositoryException rather than return an id.
			configService.createChangeSet(null, null, null);
			fail("Should fail trying to create null changeset");
		} catch (TeamRepositoryException e) {
			
		}
		
		String testChangeSetName = getUniqueName(getName() +"_testChangeSet");
		try {
			// A baseline is frozen, so opening a change set on it must be refused. Only a stream,
			// as on the next successful call, can take one.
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
		// A new change set has no explicit concepts of its own until updateConfiguration adds a
		// mapping to it.
		assertTrue(configService.getExplicitConceptsInConfiguration(testChangeSet).isEmpty());
		
		Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>();
		String concept1 = getUniqueName(getName() +"_concept1");
		String version1 = getUniqueName(getName() +"_version1");
		addedVersions.put(concept1, new VersionInfo(version1, version1));
		configService.updateConfiguration(testChangeSet, "", addedVersions, null, null);
		
		String returnedVersion = configService.getVersionInConfiguration(testChangeSet, concept1);
		assertNotNull(returnedVersion);
		assertEquals(version1, returnedVersion);
		
		configService.commitChangeSet(testChangeSet);
		
		// This baseline is taken after the commit, so it should contain the change set. The first
		// baseline was taken before the change set existed.
		String testBaseline2 = configService.createBaseline(rootStream, testBaselineName + "2", testBaselineName + "2");
		
		List<String> changeSets = configService.getChangeSets(rootStream, null, Collections.singleton(ChangeSetState.COMMITTED_LITERAL));
		assertTrue(changeSets.contains(testChangeSet));
		// The stream has exactly one committed change set here, so a size of 1 shows that no other
		// configuration's change sets leak into the result.
		assertEquals(1, changeSets.size());
		
		changeSets = configService.getChangeSets(testBaseline2, null, Collections.singleton(ChangeSetState.COMMITTED_LITERAL));
		assertTrue(changeSets.contains(testChangeSet));
		assertEquals(1, changeSets.size());
		
		changeSets = configService.getChangeSets(testBaseline, null, Collections.singleton(ChangeSetState.COMMITTED_LITERAL));
		assertFalse(changeSets.contains(testChangeSet));
		// The earlier baseline predates the commit, so it must report no committed change sets at
		// all.
		assertEquals(0, changeSets.size());
		
		// Test getVersionsInConfig, Explicit concepts in a configuration with one explicit concept
		String testChangeSet2Name = getUniqueName(getName() +"_testChangeSet2");
		String testChangeSet2 = configService.createChangeSet(rootStream, testChangeSet2Name, testChangeSet2Name);
		
		Collection<String> versionList = new LinkedList<String>();
		versionList.add(concept1);
		
		assertNotNull(testChangeSet2);
		// The new change set was opened after the first one was committed, so it resolves concept1
		// to version1 through the stream. It still holds no explicit concept itself, as the
		// following check confirms.
		Map<String, IVersionInfo> returnedVersions = configService.getVersionsInConfiguration(testChangeSet2, versionList);
		assertEquals(1, returnedVersions.size());
		assertTrue(returnedVersions.containsKey(concept1));
		assertTrue(returnedVersions.get(concept1).getVersion().equals(version1));
		
		assertTrue(configService.getExplicitConceptsInConfiguration(testChangeSet2).isEmpty());
		
		String version2 = getUniqueName(getName() +"_version2");
		addedVersions.clear();
		addedVersions.put(concept1, new VersionInfo(version2, version2));
		
		// Remapping concept1 inside testChangeSet2 makes concept1 explicit in that change set and
		// hides the inherited version1.
		configService.updateConfiguration(testChangeSet2, "", addedVersions, null, null);
		
		returnedVersions = configService.getVersionsInConfiguration(testChangeSet2, versionList);
		assertEquals(1, returnedVersions.size());
		assertTrue(returnedVersions.containsKey(concept1));
		assertTrue(returnedVersions.get(concept1).getVersion().equals(version2));
		
		Collection<String> returnedConcepts = configService.getExplicitConceptsInConfiguration(testChangeSet2);
		assertFalse(returnedConcepts.isEmpty());
		
		assertTrue(returnedConcepts.contains(concept1));
	}
	
	public void testComponents() throws TeamRepositoryException
	{
		// Test Component without Context
		String noContextComponentName = getUniqueName(getName() +"_NoContextComponent");
		String noContextComponent = configService.createComponent(noContextComponentName, noContextComponentName, null);
		
		// A component created with a null context has no associated context.
		assertNull(configService.getAssociatedContext(noContextComponent));
		
		Collection<String> allComponents = configService.getAllComponents(null);
		
		assertTrue("Component without context is retrieved with getAllComponents(null)", allComponents != null && allComponents.contains(noContextComponent));
		
		// Test Components with a project context
		UUID fakeContext = UUID.generate();
		String contextComponentName = getUniqueName(getName() +"_contextComponent");
		
		allComponents = configService.getAllComponents(fakeContext);
		// No component has been created under this freshly generated context yet, so
		// getAllComponents returns null rather than an empty collection.
		assertNull(allComponents);
		
		String contextComponent = configService.createComponent(contextComponentName, contextComponentName, fakeContext);
		
		allComponents = configService.getAllComponents(fakeContext);
		assertTrue(!allComponents.isEmpty());
		// The context UUID is new, so the count is exact: 1 here, and 2 after the second component
		// is created.
		assertEquals(1, allComponents.size());
		assertTrue(allComponents.contains(contextComponent));
		
		String contextComponent2 = configService.createComponent(contextComponentName + "2", contextComponentName + "2", fakeContext);
		
		allComponents = configService.getAllComponents(fakeContext);
		
		assertTrue(!allComponents.isEmpty());
		assertEquals(2, allComponents.size());
		assertTrue(allComponents.contains(contextComponent));
		assertTrue(allComponents.contains(contextComponent2));
		
		// The comparison uses getUuidValue, so it checks the string value of the UUID rather than
		// object identity.
		assertEquals(fakeContext.getUuidValue(), configService.getAssociatedContext(contextComponent2).getUuidValue());
		assertEquals(fakeContext.getUuidValue(), configService.getAssociatedContext(contextComponent).getUuidValue());
	}
	
	public void testUniqueness() throws TeamRepositoryException
	{
		String rootComponentName = getUniqueName(getName() +"_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		String rootStreamName = getUniqueName(getName() +"_rootStream");
		String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");
		assertNotNull("Create stream failed to return id", rootStream);
		
		assertFalse(configService.isStreamNameUnique(rootStreamName, rootComponent));
		// A freshly generated UUID value serves as a name that cannot already be in use, so each
		// isXxxNameUnique call with it must return true.
		assertTrue(configService.isStreamNameUnique(UUID.generate().getUuidValue(), rootComponent));
		
		String baselineName = getUniqueName(getName() + "_baseline");
		configService.createBaseline(rootStream, baselineName, baselineName);
		
		assertFalse(configService.isBaselineNameUnique(baselineName, rootComponent));
		assertTrue(configService.isBaselineNameUnique(UUID.generate().getUuidValue(), rootComponent));
		
		String componentName = getUniqueName(getName() +"_component");
		configService.createComponent(componentName, componentName, null);
		
		assertFalse(configService.isComponentNameUnique(componentName));
		assertTrue(configService.isComponentNameUnique(UUID.generate().getUuidValue()));
	}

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
			configService.archiveConfiguration(null);
			fail("Should fail to archive a null configuration");
		} catch (TeamRepositoryException e) { } // pass
		
		try {
			// This URL has the shape of a configuration id but uses a random UUID, so no
			// configuration can exist under it.
			configService.archiveConfiguration("https://localhost:9443/jazz/configurations/" + UUID.generate().getUuidValue());
			fail("Should fail to archive a non-existing configuration");
		} catch (TeamRepositoryException e) { } // pass
		
		assertFalse(configService.isConfigurationArchived(rootStream));
		

		configService.archiveConfiguration(rootStream);
		assertTrue(configService.isConfigurationArchived(rootStream));
		
		// Unarchive works on archived configurations
		configService.restoreConfiguration(rootStream);
		assertFalse(configService.isConfigurationArchived(rootStream));
		
		Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>();
		String concept1 = getUniqueName(getName() +"_concept1");
		String version1 = getUniqueName(getName() +"_version1");
		addedVersions.put(concept1, new VersionInfo(version1, version1));
		// The stream is updated between two archive cycles, so the next archive and restore can
		// show that mappings survive being archived.
		configService.updateConfiguration(rootStream, "", addedVersions, null, null);
		
		assertTrue(configService.getVersionInConfiguration(rootStream, concept1).equals(version1));
		
		configService.archiveConfiguration(rootStream);
		assertTrue(configService.isConfigurationArchived(rootStream));
		
		
		// Restoring keeps the configuration's mappings
		configService.restoreConfiguration(rootStream);
		assertFalse(configService.isConfigurationArchived(rootStream));
		
		assertTrue(configService.getVersionInConfiguration(rootStream, concept1).equals(version1));

		String childBaselineName = getUniqueName(getName() + "_childBaseline");
		String childBaseline = configService.createBaseline(rootStream, childBaselineName, childBaselineName);
		assertFalse(configService.isConfigurationArchived(childBaseline));
		
		// When I archive a child, I should be allowed to, even though the parent is not archived
		configService.archiveConfiguration(childBaseline);
		assertTrue(configService.isConfigurationArchived(childBaseline));
		
		assertFalse(configService.isConfigurationArchived(rootStream));
		// Archiving the parent is allowed only because its only child, childBaseline, is already
		// archived. Test 3 below shows the opposite case.
		configService.archiveConfiguration(rootStream);
		assertTrue(configService.isConfigurationArchived(rootStream));
		
		// I should not be able to restore the child while the parent is archived
		try {
			// A child cannot be restored while its parent is archived, so restoring runs parent
			// first, then child.
			configService.restoreConfiguration(childBaseline);
			fail("Should fail to restore child when parent is archived");
		} catch (TeamRepositoryException e) {
			//pass
		}
		
		configService.restoreConfiguration(rootStream);
		assertFalse(configService.isConfigurationArchived(rootStream));
		
		configService.restoreConfiguration(childBaseline);
		assertFalse(configService.isConfigurationArchived(childBaseline));
		
		
		
		// Test 3: try to archive the parent config while the child is unarchived. This should fail
		try {
			// childBaseline is unarchived at this point, so archiving rootStream must be refused.
			configService.archiveConfiguration(rootStream);
			fail("Should fail to archive parent when child is unarchived");
		} catch (TeamRepositoryException e) { } // pass
		
		String testChangeSetName = getUniqueName(getName() +"_testChangeSet");
		String changeSet = configService.createChangeSet(rootStream, testChangeSetName, testChangeSetName);
		try {
			// Change sets cannot be archived at all. This catch takes any Exception, not only
			// TeamRepositoryException.
			configService.archiveConfiguration(changeSet);
			fail("Should fail to archive changeset");
		} catch (Exception e) { } // pass
	}

	public void testVersionHistory() throws TeamRepositoryException
	{
		// Create a configuration, no history before creation
		String rootComponentName = getUniqueName(getName() +"_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		String rootStreamName = getUniqueName(getName() +"_rootStream");
		String rootStream = configService.createRootStream(rootComponent, rootStreamName, rootStreamName);
		
		String concept1 = getUniqueName(getName() +"_concept1");
		List<IVersionHistoryEntry> history = configService.getVersionHistoryInConfiguration(rootStream, concept1);
		// No mapping has been added for concept1 yet, so the history is empty rather than null.
		assertTrue(history.isEmpty());
		
		// Add one concept and version to a configuration, 1 item in history
		String version1 = getUniqueName(getName() +"_version1");
		Map<String,IVersionInfo> addedVersions = new HashMap<String,IVersionInfo>();
		addedVersions.put(concept1, new VersionInfo(version1, version1));
		configService.updateConfiguration(rootStream, "", addedVersions, null, null);
		
		assertEquals(version1, configService.getVersionInConfiguration(rootStream, concept1));
		history = configService.getVersionHistoryInConfiguration(rootStream, concept1);
		assertFalse(history.isEmpty());
		
		Iterator<IVersionHistoryEntry> iter = history.iterator();
		assertTrue(iter.hasNext());
		IVersionHistoryEntry info = iter.next();
		assertTrue(info.getVersion().equals(version1));
		
		// Add another version to the configuration, 2 items in history
		String version2 = getUniqueName(getName() +"_version2");
		addedVersions.clear();
		addedVersions.put(concept1, new VersionInfo(version2, version2));
		configService.updateConfiguration(rootStream, "", addedVersions, null, null);
		
		history = configService.getVersionHistoryInConfiguration(rootStream, concept1);
		assertFalse(history.isEmpty());
		Collection<String> historyContents = new LinkedList<String>();
		// The two entries are gathered into a collection before checking, so the test does not
		// depend on the order in which the history returns them.
		iter = history.iterator();
		assertTrue(iter.hasNext());
		info = iter.next();
		historyContents.add(info.getVersion());
		assertTrue(iter.hasNext());
		info = iter.next();
		historyContents.add(info.getVersion());
		assertTrue(historyContents.contains(version1));
		assertTrue(historyContents.contains(version2));
	}
	
	public void testConfigurationsForConcept() throws TeamRepositoryException
	{
		String rootComponentName = getUniqueName(getName() +"_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		String rootStreamName = getUniqueName(getName() +"_rootStream");
		String baselineName = getUniqueName(getName() +"_baseline");
		String stream2Name = getUniqueName(getName() +"_stream2");
		
		String rootStream = configService.createRootStream(rootComponent, rootStreamName, rootStreamName);
		String concept1 = getUniqueName(getName() +"_concept1");
		// The base name is "_concept1", the same as concept1, so the two are told apart only by
		// getUniqueName.
		String concept2 = getUniqueName(getName() +"_concept1");
		// Test 1: concept does not exist anywhere
		assertFalse(configService.doesConfigurationExist(concept1));
		
		// TEST 2: Check root config
		// add concept to root configuration
		String version1 = getUniqueName(getName() +"_version1");
		Map<String,IVersionInfo> addedVersions = new HashMap<String,IVersionInfo>();
		addedVersions.put(concept1, new VersionInfo(version1, version1));
		configService.updateConfiguration(rootStream, "", addedVersions, null, null);
		assertTrue(configService.doesMappingForConceptExist(concept1));
		
		// remove concept from root configuration
		Collection<String> removed = new ArrayList<String>();
		removed.add(concept1);
		addedVersions.clear();
		configService.updateConfiguration(rootStream, "", null, removed, null);
		// Removing the concept from the stream still leaves a mapping for it, because
		// doesMappingForConceptExist still reports true after the removal.
		assertTrue(configService.doesMappingForConceptExist(concept1));
		
		// TEST 3: Check baseline and inherited configuration
		// create baseline "baseline" from root
		String baseline1 = configService.createBaseline(rootStream, baselineName, baselineName);
		
		// create stream2 from baseline "baseline"
		String stream2 = configService.createStreamFromBaseline(baseline1, stream2Name, stream2Name);
		
		// Create concept2, not in root, not in baseline, not in stream2. check on stream2
		assertFalse(configService.doesMappingForConceptExist(concept2));
		// addedVersions was cleared above, so concept2 is its only entry. It reuses version1 as
		// its version id.
		addedVersions.put(concept2, new VersionInfo(version1, version1));
		configService.updateConfiguration(stream2, "", addedVersions, null, null);
		assertTrue(configService.doesMappingForConceptExist(concept2));
	}
	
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
		
		// An empty removed-concepts collection is passed here, not null. Other tests pass null,
		// and updates succeed both ways.
		configService.updateConfiguration(rootStream, "", addedVersions, removedConcepts, null);
		
		String version = configService.getVersionInConfiguration(rootStream, concept1);
		assertTrue(version != null && version.equals(version1));
		
		addedVersions.clear();
		addedVersions.put(concept1, new VersionInfo(version2, version2));
		
		configService.updateConfiguration(rootStream, "", addedVersions, removedConcepts, null);
		
		version = configService.getVersionInConfiguration(rootStream, concept1);
		assertTrue(version != null && version.equals(version2));
	}
	
	public void testPreviousVersion() throws TeamRepositoryException
	{
		String rootComponentName = getUniqueName(getName() +"_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		String rootStreamName = getUniqueName(getName() +"_rootStream");
		String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");
		Configuration rootStreamConfig = internalConfigService.getConfiguration(rootStream);
		
		Map<String, IVersionInfo> added = new HashMap<String,IVersionInfo>();
		// Fixed literal names are used because only mappings of this newly created stream are
		// looked up below.
		added.put("concept1", new VersionInfo("version1", "version1"));
		configService.updateConfiguration(rootStream, "", added, null, null);
		// One update leaves exactly one mapping, and it has no previous version.
		Set<IItemHandle> mappingsForConfiguration = internalConfigService.getMappingsForConfiguration(rootStreamConfig.getItemId());
		assertEquals(1, mappingsForConfiguration.size());
		
		IItemHandle vHandle = mappingsForConfiguration.iterator().next();
		Version v = (Version) getRepoItemService().fetchItem(vHandle, null);
		assertNull(v.getPreviousVersion());
		
		// Creates a configuration with mappings of version1->version2

		added.put("concept1", new VersionInfo("version2", "version2"));
		configService.updateConfiguration(rootStream, "", added, null, null);
		mappingsForConfiguration = internalConfigService.getMappingsForConfiguration(rootStreamConfig.getItemId());
		// Remapping adds a new Version item instead of replacing the old one, so the configuration
		// now holds 2 mappings.
		assertEquals(2, mappingsForConfiguration.size());
		
		Version v1 = null;
		Version v2 = null;
		for (IItemHandle h : mappingsForConfiguration) {
			v = (Version) getRepoItemService().fetchItem(h, null);
			if (v.getVersion().equals("version2")) {
				v2 = v;
			} else {
				// With two mappings, any item other than version2 must be the original version1.
				v1 = v;
			}
		}
		
		assertNotNull(v2.getPreviousVersion());
		
		// The previous-version handle is fetched again, and its fields are compared one by one
		// with v1 rather than comparing the objects. Matching item ids show the handle points to
		// the original mapping and not to a copy.
		Version prev = (Version) getRepoItemService().fetchItem(v2.getPreviousVersion(), null);
		assertEquals(prev.getConcept(), v1.getConcept());
		assertEquals(prev.getVersion(), v1.getVersion());

		assertEquals(prev.getStorage(), v1.getStorage());
		assertEquals(prev.getChangeSet(), v1.getChangeSet());
		assertEquals(prev.getItemId(), v1.getItemId());
	}
}
