package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutor;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutorBulkElement;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Tests of ILocalConfigurationManagementService: archive and restore order, dependency inheritance
 * by baselines and forks, and how dependencies widen the query scope seen by the internal service.
 */
@Secure
public class LocalConfigurationManagementServiceTests extends AbstractVVCServiceTest {


	ILocalConfigurationManagementService configService;
	IInternalConfigurationManagementService internalConfigService;
        
	/**
	 * Minimal bulk element whose storage URI is just the given version string, so
	 * checkQueryScopeFor(List) can be fed versions by name. It keeps identity equality, so the
	 * result checks below only pass if the executor returns the same instances it was given.
	 */
	private static class StringURIWrapper implements IQueryFilterExecutorBulkElement {
		String stringValue;
		StringURIWrapper(String value) { stringValue = value; }
		public String getStorageURI() {return stringValue;} 
	}

	/**
	 * Builds a chain NW11 -> NW11S1 -> NW22 -> NW22S2, archives all four, and checks that restore
	 * succeeds only parent first. Restoring a child while its parent is still archived must throw.
	 */
	public void testUnArchiveWorkspaceAndSnapshot() throws TeamRepositoryException {

		// let's create and archive a bunch of configurations
		String workspace1Id = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_workspace1a");
		// Each name goes through getUniqueName so repeated runs against the same repository do not
		// collide.
		String workspace2Id = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_workspace2");
		String snapshot1Id = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_snapshot1");
		String snapshot2Id = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_snapshot2");
		String conceptId = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_concpet");
		String version1 = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_version1");
		String version2 = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_version2");
		String version3 = this.getUniqueName("ConfigurationServiceTest_testArchiveWorkspace_version3");
		
		String rootComponentName = getUniqueName(getName() + "_component");
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		String NW11 = configService.createRootStream(rootComponent, workspace1Id, workspace1Id);
		this.addSingleVersionToConfigurationUsingLocalConfigMgtService( NW11, conceptId, version1 );
		String NW11S1 = configService.createBaseline(NW11, snapshot1Id, snapshot1Id);
		// now change the workspace again to get a third state
		this.addSingleVersionToConfigurationUsingLocalConfigMgtService( NW11, conceptId, version2 );
		
		// NW22 is forked from NW11S1, which makes NW11S1 the parent that must be restored before
		// NW22.
		String NW22 = configService.createStreamFromBaseline(NW11S1, workspace2Id, workspace2Id);
        this.addSingleVersionToConfigurationUsingLocalConfigMgtService( NW22, conceptId, version1 );
        String NW22S2 = configService.createBaseline(NW22, snapshot2Id, snapshot2Id);
        // now change the workspace again to get a third state
        this.addSingleVersionToConfigurationUsingLocalConfigMgtService( NW11, conceptId, version3 );

        // archive all of the configurations
        configService.archiveConfiguration(NW22S2);
        // Archiving goes child first here; the test only relies on all four ending up archived,
        // not on the archive order.
        configService.archiveConfiguration(NW22);
        configService.archiveConfiguration(NW11S1);
        configService.archiveConfiguration(NW11);
                
        // we should not be able to unarchive some of these guys 
        try {
        	// Each of these three still has an archived ancestor (NW11 at the least), so every
        	// restore has to fail. NW11 is not tried, because it is restored later in the valid
        	// order.
        	configService.restoreConfiguration(NW22S2);
        	fail("Should have failed trying to unarchive snapshot2Id with archived parents");
        } catch (TeamRepositoryException e) {}
        try {
            configService.restoreConfiguration(NW22);
        	fail("Should have failed trying to unarchive workspace2Id with archived parents");
        } catch (TeamRepositoryException e) {}
        try {
            configService.restoreConfiguration(NW11S1);
        	fail("Should have failed trying to unarchive snapshot1Id with archived parents");
        } catch (TeamRepositoryException e) {}
        
        // Let's make sure they are archived
        assertTrue(configService.isConfigurationArchived(NW11));
        assertTrue(configService.isConfigurationArchived(NW11S1));
        assertTrue(configService.isConfigurationArchived(NW22));
        
        assertTrue(configService.isConfigurationArchived(NW22S2));
        
        // Let's unarchive things in the proper order but again make sure they aren't archived
        configService.restoreConfiguration(NW11);
        assertFalse(configService.isConfigurationArchived(NW11));
        configService.restoreConfiguration(NW11S1);  
        assertFalse(configService.isConfigurationArchived(NW11S1));
        configService.restoreConfiguration(NW22);
        assertFalse(configService.isConfigurationArchived(NW22));
        configService.restoreConfiguration(NW22S2);   
        assertFalse(configService.isConfigurationArchived(NW22S2));

	}

	/**
	 * Covers dependency rules: null and unknown targets are rejected, add and remove work after
	 * the fact, baselines snapshot the current set, forks inherit from their baseline, and
	 * archived configurations refuse new dependencies.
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
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		String NW1 = configService.createRootStream(rootComponent, W1, W1);
		configService.createBaseline(NW1, W1S1, W1S1);
		configService.createBaseline(NW1, W1S2, W1S2);
		
		String NW2 = configService.createRootStream(rootComponent, W2, W2);
		String NW2S1 = configService.createBaseline(NW2, W2S1, W2S1);
		String NW2S2 = configService.createBaseline(NW2, W2S2, W2S2);
		
		try {
			// A null target is a precondition failure (IllegalArgumentException), unlike an
			// unknown target, which is a TeamRepositoryException.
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
		// Adding and removing one by one must leave an empty, non-null collection, not null.
		assertTrue(configService.getDependencies(NW1).contains(NW2S1));
		    
		configService.addDependency(NW1, NW2S2);
		Collection<String> dependencies = configService.getDependencies(NW1);
		assertTrue(dependencies != null && dependencies.size() == 2);
		assertTrue(dependencies.contains(NW2S1) && dependencies.contains(NW2S2));
		
		configService.removeDependency(NW1, NW2S2);
		dependencies = configService.getDependencies(NW1);
		assertTrue(dependencies != null && dependencies.size() == 1);
		assertTrue(dependencies.contains(NW2S1));
		
		configService.removeDependency(NW1, NW2S1);
		dependencies = configService.getDependencies(NW1);
		assertTrue(dependencies != null && dependencies.size() == 0);
		
		
		
		configService.addDependency(NW1, NW2S1);
		configService.addDependency(NW1, NW2S2);
        
		dependencies = configService.getDependencies(NW1);
		assertTrue(dependencies != null && dependencies.size() == 2);
		assertTrue(dependencies.contains(NW2S1) && dependencies.contains(NW2S2));
		
		// if we create a snapshot we should keep the dependencies
		String NW1S3 = configService.createBaseline(NW1, W1S3, W1S3);
		
 		// The new baseline takes a copy of NW1's dependencies at creation time; removing them from
 		// NW1 afterwards must leave NW1S3 with both.
 		dependencies = configService.getDependencies(NW1S3);
		assertTrue(dependencies != null && dependencies.size() == 2);
		assertTrue(dependencies.contains(NW2S1) && dependencies.contains(NW2S2));
		
		// if we remove the dependencies from the workspace
		// any subsequent snapshot should not have the dependencies
		//   except for the old (should have the dependencies)
		configService.removeDependency(NW1, NW2S1);
		configService.removeDependency(NW1, NW2S2);
		dependencies = configService.getDependencies(NW1);
		assertTrue(dependencies != null && dependencies.size() == 0);
		dependencies = configService.getDependencies(NW1S3);
		assertTrue(dependencies != null && dependencies.size() == 2);
		assertTrue(dependencies.contains(NW2S1) && dependencies.contains(NW2S2));
		
		
		// a fork should inherit the dependencies of the parent
		String W3 = this.getUniqueName("testDependencies_workspace3");
		// The fork starts with NW1S3's two dependencies even though NW1 itself now has none.
		String NW3 = configService.createStreamFromBaseline(NW1S3, W3, W3);
		dependencies = configService.getDependencies(NW3);
		assertTrue(dependencies != null && dependencies.size() == 2);
		assertTrue(dependencies.contains(NW2S1) && dependencies.contains(NW2S2));

		// if I add specific baselines on workspace 2 I should get the baselines 
		String W2S3 = this.getUniqueName("testDependencies_snapshot23");
		String NW2S3 = configService.createBaseline(NW2, W2S3, W2S3);
		// An explicit dependency on the fork replaces the inherited set: the count drops from 2 to
		// 1 instead of rising to 3.
		configService.addDependency(NW3, NW2S3);
		
		
		dependencies = configService.getDependencies(NW3);
		assertTrue(dependencies != null && dependencies.size() == 1);
		assertTrue(dependencies.contains(NW2S3));
		
		// if we capture a configuration based on the target
		// we should get that also...
		
		String W3S1 = this.getUniqueName("testDependencies_snapshot31");
		String NW3S1 = configService.createBaseline(NW3, W3S1, W3S1);
		dependencies = configService.getDependencies(NW3S1);
		assertTrue(dependencies != null && dependencies.size() == 1);
		assertTrue(dependencies.contains(NW2S3));
		
		
		
		// if we remove the baselines from the target we should
		// get the state of the target instead
		configService.removeDependency(NW3, NW2S3);
		// Once the explicit dependency is removed, the fork falls back to what it inherited from
		// NW1S3 (NW2S1 and NW2S2), not to an empty set.
		dependencies = configService.getDependencies(NW3);
		
		assertTrue(dependencies != null && dependencies.size() == 2);
		assertTrue(dependencies.contains(NW2S1) && dependencies.contains(NW2S2));
		
		// but snapshots created from the targets should be wiped out of 
		// that state
		String W3S2 = this.getUniqueName("testDependencies_snapshot32");
		String NW3S2 = configService.createBaseline(NW3, W3S2, W3S2);
		dependencies = configService.getDependencies(NW3S2);
		assertTrue(dependencies != null && dependencies.size() == 2);
		assertTrue(dependencies.contains(NW2S1) && dependencies.contains(NW2S2));
		
		
		// let's add some more level interaction
		
		String W4 = this.getUniqueName("testDependencies_workspace4");
		String W5 = this.getUniqueName("testDependencies_workspace5");
		String W5S1 = this.getUniqueName("testDependencies_snapshot51");
		// W4 is created but never used as a dependency; only NW5 takes part below.
		configService.createRootStream(rootComponent, W4, W4);
		String NW5 = configService.createRootStream(rootComponent, W5, W5);
		

		
		// NW5 depends on NW3S2, which itself carries NW2S1 and NW2S2.
		configService.addDependency(NW5, NW3S2);
		
		// now add a snapshot for the parent
		String NW5S1 = configService.createBaseline(NW5, W5S1, W5S1);
		dependencies = configService.getDependencies(NW5S1);
		// A baseline of NW5 reports the transitive closure: NW3S2 plus its two, giving 3.
		assertTrue(dependencies != null && dependencies.size() == 3);
		assertTrue(dependencies.contains(NW2S1) && dependencies.contains(NW2S2) && dependencies.contains(NW3S2));
		
		
        
		String archiveStream = configService.createRootStream(rootComponent, archivedWorkspace, archivedWorkspace);
		// Once archived, a configuration must reject addDependency with a TeamRepositoryException.
		configService.archiveConfiguration(archiveStream);
		try {
        	  configService.addDependency(archiveStream, NW2S1);
              fail("Should have failed trying to add a dependency to an archived configuration");
        } catch (TeamRepositoryException e) {} 
		
	}

	
	/**
	 * Checks that versions reached through a dependency count as in scope for NW1 and show up in
	 * getVersionsInConfiguration, and that a version set directly on NW1 hides the dependency's
	 * version of the same concept.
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
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		// create two workspaces and a snapshot, and let's add some versions
		String NW1 = configService.createRootStream(rootComponent, testWorkspace, testWorkspace);
		
		String NW2 = configService.createRootStream(rootComponent, W1, W1);
		// version in workspace 2
		this.addSingleVersionToConfigurationUsingLocalConfigMgtService( NW2, C1, V1 );
		this.addSingleVersionToConfigurationUsingLocalConfigMgtService( NW2, C2, V2 );
		String NW2S1 = configService.createBaseline(NW2, W1S1, W1S1);
		
		// configurations to search against
		List<String> configurations= new ArrayList<String>(1);
		configurations.add(NW1);
		
		// Scope starts empty: NW1 has no versions and no dependencies yet.
		IQueryFilterExecutor executor = this.internalConfigService.getQueryFilterExecutor(configurations);
		assertFalse(executor.checkQueryScopeFor(V1));
		assertFalse(executor.checkQueryScopeFor(V2));	
		
		// now let's try with concepts -- we should get nulls since NW1 is empty
		List<String> conceptURIs = new ArrayList<String>(2);
		conceptURIs.add(C1);
		conceptURIs.add(C2);
		// Concepts that are not found give null map entries, not exceptions.
		Map<String,IVersionInfo> versionsInConfiguration = configService.getVersionsInConfiguration(NW1, conceptURIs);
		assertEquals(null, versionsInConfiguration.get(C1));
		assertEquals(null, versionsInConfiguration.get(C2));
		
		
		// now add a dependency from NW1 to NW2S1 -- we should be able to track to that version
		configService.addDependency(NW1, NW2S1);
		
		// now let's try to find the versions again
		executor = this.internalConfigService.getQueryFilterExecutor(configurations);
		assertTrue(executor.checkQueryScopeFor(V1));
		assertTrue(executor.checkQueryScopeFor(V2));	
		
		// now let's try with the concepts -- we should get the versions out
		versionsInConfiguration = configService.getVersionsInConfiguration(NW1, conceptURIs);
		assertTrue(versionsInConfiguration.containsKey(C1));
		assertTrue(versionsInConfiguration.get(C1).getVersion().equals(V1));
		assertTrue(versionsInConfiguration.containsKey(C2));
		assertTrue(versionsInConfiguration.get(C2).getVersion().equals(V2));
		
		// now if we change c1 in NW1 we should force the dependencies to be taken into account
		this.addSingleVersionToConfigurationUsingLocalConfigMgtService(NW1, C1, V3);
		// V3 is added both through the local service and through the base helper, so C1 in NW1 is
		// set by both paths before the checks.
		addSingleVersionToConfiguration(NW1, C1, V3);
		
		executor = this.internalConfigService.getQueryFilterExecutor(configurations);
		// C1 is now V3 in NW1, which shadows V1 from NW2S1, but C2 still comes from the
		// dependency, so V2 stays in scope.
		assertFalse(executor.checkQueryScopeFor(V1));
		assertTrue(executor.checkQueryScopeFor(V2));	
		
		// now let's try with the concepts -- we should get the versions out
		versionsInConfiguration = configService.getVersionsInConfiguration(NW1, conceptURIs);
		assertTrue(versionsInConfiguration.containsKey(C1));
		assertTrue(versionsInConfiguration.get(C1).getVersion().equals(V3));
		assertTrue(versionsInConfiguration.containsKey(C2));
		assertTrue(versionsInConfiguration.get(C2).getVersion().equals(V2));
		
		// let's now remove the dependency when V1 is still in
		// the component list
		configService.removeDependency(NW1, NW2S1);
		
	    // now let's try to find the versions again
		executor = this.internalConfigService.getQueryFilterExecutor(configurations);
		// With the dependency gone, only NW1's own V3 remains. V1 and V2 drop out of scope, and C2
		// reads as null.
		assertFalse(executor.checkQueryScopeFor(V1));
		assertFalse(executor.checkQueryScopeFor(V2));	
		assertTrue(executor.checkQueryScopeFor(V3));	
		
		// now let's try with the concepts -- we should get the versions out
		versionsInConfiguration = configService.getVersionsInConfiguration(NW1, conceptURIs);
		assertTrue(versionsInConfiguration.containsKey(C1));
		assertEquals(V3, versionsInConfiguration.get(C1).getVersion());
		assertEquals(null, versionsInConfiguration.get(C2));
		
	}
	
	/**
	 * Same scenario as testDependencySearches, but driven through the bulk
	 * checkQueryScopeFor(List). The result must hold exactly the in-scope elements, so both
	 * membership and size are asserted.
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
		String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
		
		// create two workspaces and a snapshot, and let's add some versions
		String NW1 = configService.createRootStream(rootComponent, testWorkspace, testWorkspace);
		
		String NW2 = configService.createRootStream(rootComponent, W1, W1);
		// version in workspace 2
		this.addSingleVersionToConfigurationUsingLocalConfigMgtService( NW2, C1, V1 );
		this.addSingleVersionToConfigurationUsingLocalConfigMgtService( NW2, C2, V2 );
		String NW2S1 = configService.createBaseline(NW2, W1S1, W1S1);
		
		
		// versions to search for
		ArrayList<IQueryFilterExecutorBulkElement> versionsToCheck = new ArrayList<IQueryFilterExecutorBulkElement>();
		StringURIWrapper V1Elem = new StringURIWrapper(V1);
		StringURIWrapper V2Elem = new StringURIWrapper(V2);
		versionsToCheck.add(V1Elem);
		versionsToCheck.add(V2Elem);
		
		// configurations to search against
		List<String> configurations= new ArrayList<String>(1);
		configurations.add(NW1);
		
		
		IQueryFilterExecutor executor = this.internalConfigService.getQueryFilterExecutor(configurations);
		List<IQueryFilterExecutorBulkElement> result = executor.checkQueryScopeFor(versionsToCheck);
		assertFalse(result.contains(V1Elem));
		assertFalse(result.contains(V2Elem));
		// With an empty NW1 the bulk call returns an empty list, not null.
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
		// Size 2 also shows the executor returns no duplicates and no extra elements.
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
			
		// V3Elem is added only now, so the final check also shows that an element added later is
		// judged against the current scope.
		StringURIWrapper V3Elem = new StringURIWrapper(V3);
		versionsToCheck.add(V3Elem);
		
	    // now let's try to find the versions again
		executor = this.internalConfigService.getQueryFilterExecutor(configurations);
		result = executor.checkQueryScopeFor(versionsToCheck);
		assertFalse(result.contains(V1Elem));
		assertFalse(result.contains(V2Elem));
		assertTrue(result.contains(V3Elem));
		// Only V3 remains in scope; V1 and V2 fell out when the dependency was removed, so the
		// size is 1.
		assertEquals(1, result.size());
		
		
		// now let's try with the concepts -- we should get the versions out
		versionsInConfiguration = configService.getVersionsInConfiguration(NW1, conceptURIs);
		assertTrue(versionsInConfiguration.containsKey(C1));
		assertEquals(V3, versionsInConfiguration.get(C1).getVersion());
		assertEquals(null, versionsInConfiguration.get(C2));
			
	}
	
	
}
