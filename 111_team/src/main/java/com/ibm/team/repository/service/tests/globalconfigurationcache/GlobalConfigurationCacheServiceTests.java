/*
 * Exercises the global configuration cache service end to end. Each test builds ContributionTree
 * objects whose child ContributionPairs map a component name to a local configuration name, stores
 * them with addGlobalConfigurations, and reads them back with getLocalConfigurations using a
 * configuration name and a set of component names. The tests cover adding, reading, replacing
 * through updateCachedGlobalConfiguration, and deleting, and they expect a lookup of an absent
 * configuration to throw ItemNotFoundException. Every name is prefixed with the test's getName(),
 * and tearDown deletes every cached global configuration, so tests do not see each other's
 * entries. Result checks use containsAll, which proves that the expected names are present but not
 * that other names are absent.
 */
package com.ibm.team.repository.service.tests.globalconfigurationcache;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.globalconfiguration.IGlobalConfigurationCacheService;
import com.ibm.team.repository.service.globalconfiguration.model.ContributionPair;
import com.ibm.team.repository.service.globalconfiguration.model.ContributionTree;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@Secure
public class GlobalConfigurationCacheServiceTests extends AbstractRemoteServiceTestCase {
	
	@Override
	protected void tearDown() throws Exception {
		// The cleanup runs after the base teardown and removes everything getGlobalConfigurations
		// lists, not only the names this test created.
		super.tearDown();
		
		IGlobalConfigurationCacheService gcService = (IGlobalConfigurationCacheService) getService(IGlobalConfigurationCacheService.class);
		for (String gcId : gcService.getGlobalConfigurations())
			gcService.deleteGlobalConfiguration(gcId);
	}

	public GlobalConfigurationCacheServiceTests(String name) {
		super(name);
	}
	
	/**
	 * Checks that a lookup fails before anything is stored, then checks that both local
	 * configurations of a freshly added tree come back.
	 */
	public void testCreateConfiguration() throws TeamRepositoryException {
		String GC_COMPONENT_NAME = getName() + "GCCompTestCache1";
		String GC_CONFIGURATION_NAME = getName() + "GcConfTestCache1";	
		String CONF_COMPONENT_NAME = getName() + "Component";
		
		// create a contribution tree with only local configs
		ContributionTree tree = new ContributionTree(GC_COMPONENT_NAME,GC_CONFIGURATION_NAME,"123",false);
		// Both pairs share one component, so a request for that single component is expected to
		// return conf1 and conf2 together.
		tree.getChildren().add(new ContributionPair(CONF_COMPONENT_NAME,"conf1"));
		tree.getChildren().add(new ContributionPair(CONF_COMPONENT_NAME,"conf2"));
		
		List<String> expectedConfs = Arrays.asList(new String[]{"conf1","conf2"});
		
		IGlobalConfigurationCacheService gcService = (IGlobalConfigurationCacheService) getService(IGlobalConfigurationCacheService.class);
		
		try {
			// Looks up getName() itself, not GC_CONFIGURATION_NAME, and relies on the cache
			// holding no entry under that plain name at this point.
			gcService.getLocalConfigurations(getName(),new HashSet<String>(Arrays.asList(new String[]{CONF_COMPONENT_NAME})),true);
			// Reached only if no exception was thrown; assertTrue with false then fails the test
			// with the given message.
			assertTrue("ItemNotFound should have been thrown",false);
		}
		catch(ItemNotFoundException e) {
			// Expected Exception 
		}
		
		gcService.addGlobalConfigurations(tree);
		
		// The third argument is true in every lookup here; testUpdateConfiguration shows that with
		// this flag set, names from nested child pairs are expected in the result.
		assertNotNull(gcService.getLocalConfigurations(GC_CONFIGURATION_NAME,new HashSet<String>(Arrays.asList(new String[]{CONF_COMPONENT_NAME})),true));		
		assertTrue(gcService.getLocalConfigurations(GC_CONFIGURATION_NAME,new HashSet<String>(Arrays.asList(new String[]{CONF_COMPONENT_NAME})),true).containsAll(expectedConfs));
		
	}
	/**
	 * Stores two trees one after the other, then checks that each is read under its own
	 * configuration name and that adding the second leaves the first readable.
	 */
	public void testRetrieveConfiguration() throws TeamRepositoryException {
		String GC_COMPONENT_NAME1 = getName() + "GCCompTestCache1";
		String GC_CONFIGURATION_NAME1 = getName() + "GcConfTestCache1";	
		String CONF_COMPONENT_NAME1 = getName() + "Component1";
		
		String GC_COMPONENT_NAME2 = getName() + "GCCompTestCache2";
		String GC_CONFIGURATION_NAME2 = getName() + "GcConfTestCache2";	
		String CONF_COMPONENT_NAME2 = getName() + "Component2";
		// This name ends in "Component2" just like CONF_COMPONENT_NAME2, so the two strings are
		// equal: both tree2 pairs use one component, and the two-element array in the later lookup
		// gives a one-entry HashSet.
		String CONF_COMPONENT_NAME3 = getName() + "Component2";
		
		// create a contribution tree with only local configs
		ContributionTree tree1= new ContributionTree(GC_COMPONENT_NAME1,GC_CONFIGURATION_NAME1,"123",false);
		tree1.getChildren().add(new ContributionPair(CONF_COMPONENT_NAME1,"conf1"));
		tree1.getChildren().add(new ContributionPair(CONF_COMPONENT_NAME1,"conf2"));
	
		// Uses the same version string "123" and flag as tree1; only the component and
		// configuration names differ.
		ContributionTree tree2= new ContributionTree(GC_COMPONENT_NAME2,GC_CONFIGURATION_NAME2,"123",false);
		tree2.getChildren().add(new ContributionPair(CONF_COMPONENT_NAME2,"conf11"));
		tree2.getChildren().add(new ContributionPair(CONF_COMPONENT_NAME3,"conf22"));
		
		List<String> expectedConfs1 = Arrays.asList(new String[]{"conf1","conf2"});
		List<String> expectedConfs2 = Arrays.asList(new String[]{"conf11","conf22"});
		// containsAll checks only that conf22 is present, so extra names such as conf11 in the
		// result would not fail the test.
		List<String> expectedConfs3 = Arrays.asList(new String[]{"conf22"});
		
		IGlobalConfigurationCacheService gcService = (IGlobalConfigurationCacheService) getService(IGlobalConfigurationCacheService.class);
		
		// create tree1
		gcService.addGlobalConfigurations(tree1);
		
		// Checks tree1 before tree2 exists, which gives a baseline for the later read of tree1
		// after the second add.
		assertNotNull(gcService.getLocalConfigurations(GC_CONFIGURATION_NAME1,new HashSet<String>(Arrays.asList(new String[]{CONF_COMPONENT_NAME1})),true));		
		assertTrue(gcService.getLocalConfigurations(GC_CONFIGURATION_NAME1,new HashSet<String>(Arrays.asList(new String[]{CONF_COMPONENT_NAME1})),true).containsAll(expectedConfs1));
		
		// add tree2
		gcService.addGlobalConfigurations(tree2);
		
		//retrieve configuration inside tree 2
		assertNotNull(gcService.getLocalConfigurations(GC_CONFIGURATION_NAME2,new HashSet<String>(Arrays.asList(new String[]{CONF_COMPONENT_NAME3,CONF_COMPONENT_NAME2})),true));		
		// Reads tree2 by its own configuration name after both adds.
		assertTrue(gcService.getLocalConfigurations(GC_CONFIGURATION_NAME2,new HashSet<String>(Arrays.asList(new String[]{CONF_COMPONENT_NAME3,CONF_COMPONENT_NAME2})),true).containsAll(expectedConfs2));
		
		// retrieve local configuration inside tree 1
		assertNotNull(gcService.getLocalConfigurations(GC_CONFIGURATION_NAME1,new HashSet<String>(Arrays.asList(new String[]{CONF_COMPONENT_NAME1})),true));
		
		// retrieve local configurations in tree 2 for a single requested component
		assertTrue(gcService.getLocalConfigurations(GC_CONFIGURATION_NAME2,new HashSet<String>(Arrays.asList(new String[]{CONF_COMPONENT_NAME3})),true).containsAll(expectedConfs3));
	}
	
	/**
	 * Replaces a stored tree with one that has the same component, configuration name and version,
	 * then checks that reads reflect the new children.
	 */
	public void testUpdateConfiguration() throws TeamRepositoryException {
		String GC_COMPONENT_NAME = getName() + "GCCompTestCache";
		String GC_CONFIGURATION_NAME = getName() + "GcConfTestCache";	
		String CONF_COMPONENT_NAME = getName() + "Component";
		
		// create a contribution tree with only local configs
		ContributionTree tree= new ContributionTree(GC_COMPONENT_NAME,GC_CONFIGURATION_NAME,"123",false);
		tree.getChildren().add(new ContributionPair(CONF_COMPONENT_NAME,"conf1"));
		tree.getChildren().add(new ContributionPair(CONF_COMPONENT_NAME,"conf2"));	
			
		// The replacement drops conf1, keeps conf2 with conf4 nested under it, and adds conf3;
		// every pair uses the same component.
		ContributionTree treeUpdated = new ContributionTree(GC_COMPONENT_NAME,GC_CONFIGURATION_NAME,"123",false);
		ContributionPair pair = new ContributionPair(CONF_COMPONENT_NAME,"conf2");
		pair.getChildren().add(new ContributionPair(CONF_COMPONENT_NAME,"conf4"));
		treeUpdated.getChildren().add(pair);
		treeUpdated.getChildren().add(new ContributionPair(CONF_COMPONENT_NAME,"conf3"));
		
		// lcs matches the first tree, updatedlcs matches the replacement including the nested
		// conf4, and firstUpdatedlcs is the one name checked with the flag off.
		List<String> lcs = Arrays.asList(new String[]{"conf1","conf2"});
		List<String> updatedlcs = Arrays.asList(new String[]{"conf2","conf4","conf3"});
		List<String> firstUpdatedlcs = Arrays.asList(new String[]{"conf2"});
		
		IGlobalConfigurationCacheService gcService = (IGlobalConfigurationCacheService) getService(IGlobalConfigurationCacheService.class);
		
		// create tree1
		gcService.addGlobalConfigurations(tree);
		
		assertNotNull(gcService.getLocalConfigurations(GC_CONFIGURATION_NAME,new HashSet<String>(Arrays.asList(new String[]{CONF_COMPONENT_NAME})),true));		
		assertTrue(gcService.getLocalConfigurations(GC_CONFIGURATION_NAME,new HashSet<String>(Arrays.asList(new String[]{CONF_COMPONENT_NAME})),true).containsAll(lcs));
		
		// update tree 
		gcService.updateCachedGlobalConfiguration(treeUpdated);
		
		// Read after updateCachedGlobalConfiguration; nothing checks that conf1 is gone, because
		// containsAll looks only for the listed names.
		assertNotNull(gcService.getLocalConfigurations(GC_CONFIGURATION_NAME,new HashSet<String>(Arrays.asList(new String[]{CONF_COMPONENT_NAME})),true));		
		assertTrue(gcService.getLocalConfigurations(GC_CONFIGURATION_NAME,new HashSet<String>(Arrays.asList(new String[]{CONF_COMPONENT_NAME})),true).containsAll(updatedlcs));
		
		// With the flag false, the test only requires conf2, the top-level pair that carries the
		// nested child; it does not check whether conf4 or conf3 are left out.
		assertTrue(gcService.getLocalConfigurations(GC_CONFIGURATION_NAME,new HashSet<String>(Arrays.asList(new String[]{CONF_COMPONENT_NAME})),false).containsAll(firstUpdatedlcs));
		
	}
	/**
	 * Stores a tree, checks that it is readable, deletes it by configuration name, and expects the
	 * next lookup to throw.
	 */
	public void testDeleteConfiguration() throws TeamRepositoryException {
		String GC_COMPONENT_NAME = getName() + "GCCompTestCache1";
		String GC_CONFIGURATION_NAME = getName() + "GcConfTestCache1";	
		String CONF_COMPONENT_NAME = getName() + "Component";
		
		// create a contribution tree with only local configs
		ContributionTree tree= new ContributionTree(GC_COMPONENT_NAME,GC_CONFIGURATION_NAME,"123",false);
		tree.getChildren().add(new ContributionPair(CONF_COMPONENT_NAME,"conf1"));
		tree.getChildren().add(new ContributionPair(CONF_COMPONENT_NAME,"conf2"));	
		List<String> expectedConfs = Arrays.asList(new String[]{"conf1","conf2"});
		
		IGlobalConfigurationCacheService gcService = (IGlobalConfigurationCacheService) getService(IGlobalConfigurationCacheService.class);
		
		// create tree
		gcService.addGlobalConfigurations(tree);
		
		assertNotNull(gcService.getLocalConfigurations(GC_CONFIGURATION_NAME,new HashSet<String>(Arrays.asList(new String[]{CONF_COMPONENT_NAME})),true));		
		assertTrue(gcService.getLocalConfigurations(GC_CONFIGURATION_NAME,new HashSet<String>(Arrays.asList(new String[]{CONF_COMPONENT_NAME})),true).containsAll(expectedConfs));
		
		//delete tree
		gcService.deleteGlobalConfiguration(GC_CONFIGURATION_NAME);
		
		try {
			// The lookup uses the deleted name, so it throws only if the delete above took
			// effect.
			gcService.getLocalConfigurations(GC_CONFIGURATION_NAME,new HashSet<String>(Arrays.asList(new String[]{CONF_COMPONENT_NAME})),true);
			// Fails the test if the lookup after deleteGlobalConfiguration still returned without
			// an exception.
			assertTrue("ItemNotFound should have been thrown",false);
		}
		catch(ItemNotFoundException e) {
			// Expected Exception 
		}
		
	}
}
