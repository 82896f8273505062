/*
 * Populates and measures a version/configuration cache service through timed test methods, each
 * printing its timings and memory figures to standard output. The enterprise generator spawns one
 * thread per root number through executeRunnables, and each thread builds one workspace and one
 * snapshot per depth and fills new workspaces via addVersionsToConfiguration. The validation test
 * reads the same names back through the two name-builder methods, so it needs the generated data
 * to be present. The remaining tests build either bulk, single-concept or search runnables and run
 * them inline or on their own threads.
 */
package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutor;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService.VersionAndStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Test;
import junit.framework.TestSuite;

@Secure
public class VVCConfigurationCachePerformanceTests extends
		AbstractVVCServiceTest {

	/*
	 * Creates a new instance of this test.
	 */
	public VVCConfigurationCachePerformanceTests(String name) {
		super(name);
	}

	/*
	 * Returns the suite for this test.
	 */
	public static Test suite() {
		return new TestSuite(VVCConfigurationCachePerformanceTests.class);
	}

	/**
	 * Builds a version name from the workspace name at the same location, so every workspace gets
	 * a distinct version for each shared concept; for example root 1, depth 3, concept 4 gives
	 * "concept_4_version_ENTERPRISE_TEST_workspace_H1_D3_4".
	 */
	protected String getVersionNameForLocation(int rootNumber, int depth,
			int concept) {
		String parentName = getConfigurationNameForLocation(rootNumber, depth,
				false);
		return "concept_" + concept + "_version_" + parentName + "_" + concept;
	}

	/**
	 * Names are derived only from root number, depth and kind, so the generator and the validator
	 * compute identical names independently; root 2, depth 0, workspace gives
	 * "ENTERPRISE_TEST_workspace_H2_D0".
	 */
	protected String getConfigurationNameForLocation(int rootNumber, int depth,
			boolean snapshot) {
		if (snapshot) {
			return "ENTERPRISE_TEST_snapshot_H" + rootNumber + "_D" + depth;
		}
		return "ENTERPRISE_TEST_workspace_H" + rootNumber + "_D" + depth;
	}

	/*
	 * Convenience class to keep track of how many items are created by a runner
	 */
	private static class CreationCounter {
		/**
		 * Each generation runnable gets its own counter, so no two threads write the same fields;
		 * the test reads them only after the threads are joined.
		 */
		public int snapshots = 0;
		public int workspaces = 0;
		public int versionConcepts = 0;
	}
	
	/* 
	 * Changeable properties that dictate how much data is added 
	 */
	private static int maxRootConfigurations = 5;
	/**
	 * Loops run depth from 0 while depth < maxHierarchyDepth - 1, so the value 25 yields 24
	 * levels, depths 0 to 23.
	 */
	private static int maxHierarchyDepth = 25;
	private static int newVersionsPerConfiguration = 1;
	/**
	 * Shared concepts are "concept_0" up to "concept_(numberOfEnterpriseConcepts -
	 * newVersionsPerConfiguration - 1)"; with 10 and 1 that is concept_0 to concept_8, nine
	 * concepts.
	 */
	private static int numberOfEnterpriseConcepts = 10;
	/**
	 * A batch is written once the pending map holds more than this many entries, so with 200 each
	 * intermediate write carries 201 versions.
	 */
	private static int bulkVersionSaves = 200;
	/**
	 * Count of concepts with random names added last to each new workspace, giving them versions
	 * no other configuration holds.
	 */
	private static int newConceptsPerConfiguration = 2;

	/*
	 * For each root number this test creates a series of workspaces, one per
	 * depth, each with a snapshot whose parent is that workspace. Every newly
	 * created workspace receives new concepts, new versions of the shared
	 * concepts and further new concepts. The amounts are set by the static
	 * fields of the class. One thread is used per root number.
	 */
	public void testGenerateEnterpriseConfigurationData()
			throws TeamRepositoryException {

		// Keeps the count of shared concepts (the difference of the two fields) from going
		// negative, which would empty the version loops and make the checks vacuous.
		assertTrue("New versions cannot exceed total number of concepts",
				newVersionsPerConfiguration <= numberOfEnterpriseConcepts);
		long startTime = System.currentTimeMillis();
		int snapshotCount = 0;
		int workspaceCount = 0;
		int versionConceptCount = 0;
		List<ITransactionRunnable<Object>> runnables = new ArrayList<ITransactionRunnable<Object>>(
				maxRootConfigurations);
		List<CreationCounter> counters = new ArrayList<CreationCounter>(
				maxRootConfigurations);
		// Counters are kept in the same index order as the runnables so the results can be matched
		// to root numbers after the threads finish.
		for (int configuration = 0; configuration < maxRootConfigurations; configuration++) {
			CreationCounter counter = new CreationCounter();
			ITransactionRunnable<Object> generationRunnable = createGenerationRunnable(
					configuration, counter);
			runnables.add(generationRunnable);
			counters.add(counter);
		}
		// Blocks until every thread has been joined, and returns false if any runnable threw.
		boolean completed = executeRunnables(runnables);
		if (!completed) {
			fail("Not all generation threads completed successfully");
		}
		for (int conf = 0; conf < maxRootConfigurations; conf++) {

			// Get the counts allocated by the threads for each config
			CreationCounter counter = counters.get(conf);

			// Thread.join in executeRunnables makes each worker's counter writes visible here.
			// With defaults and an empty repository that is 5 roots × 24 depths, so 120 workspaces
			// and 120 snapshots; each new workspace adds 1 + 9 + 2 = 12 versions.
			snapshotCount += counter.snapshots;
			workspaceCount += counter.workspaces;
			versionConceptCount += counter.versionConcepts;

			// A partial check to see that the versions applied to the top
			// level config are in it
			String rootConfName = getConfigurationNameForLocation(conf, 0, false);
			// Only depth 0 is checked, and only the shared concepts, because those version names
			// are predictable from the location.
			for (int concept = 0; concept < numberOfEnterpriseConcepts
					- newVersionsPerConfiguration; concept++) {
				String lastConceptURI = "concept_" + concept;
				String lastVersionURI = getVersionNameForLocation(conf, 0,
						concept);
				assertTrue(lastVersionURI + " not found in " + rootConfName,
						getConfigurationService()
								.isVersionExplicitInConfiguration(rootConfName,
										lastConceptURI, lastVersionURI));
			}
		}

		long endTime = System.currentTimeMillis();
		System.out.println("Creation time: " + (endTime - startTime)
				+ " milliseconds.");
		System.out.println("Created " + workspaceCount + " workspaces and "
				+ snapshotCount + " snapshots with " + versionConceptCount
				+ " versions");
	}

	/*
	 * Returns a runnable that will generate resources for a set of
	 * configurations
	 */
	public ITransactionRunnable<Object> createGenerationRunnable(
			final int configuration, final CreationCounter counter) {
		ITransactionRunnable<Object> runner = new ITransactionRunnable<Object>() {

			// Walks the depths in order; each workspace is created before the snapshot that names
			// it as parent, and versions are added only to workspaces created in this run, so
			// rerunning against existing data adds nothing and counts nothing.
			public CreationCounter run() throws TeamRepositoryException {
				boolean created = false;
				for (int depth = 0; depth < maxHierarchyDepth - 1; depth++) {
					String configName = getConfigurationNameForLocation(configuration,
							depth, false);
					created = createPossiblyExistingConfiguration(configName, null,
							IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
					if (created) {
						counter.workspaces++;
						try {
							// The sleeps inside addVersionsToConfiguration can throw
							// InterruptedException, which run cannot declare, so it is wrapped in
							// TeamRepositoryException.
							counter.versionConcepts += addVersionsToConfiguration(
									configuration, depth, configName);
						} catch (InterruptedException e) {
							throw new TeamRepositoryException(e);
						}
					}
					// now wrap the workspace in a default snapshot
					String snapshotName = getConfigurationNameForLocation(configuration,
							depth, true);
					// The snapshot is created whenever it is missing, even if its workspace
					// already existed, and is counted only when it is newly created.
					created = createPossiblyExistingConfiguration(snapshotName,
							configName,
							IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
					if (created) {
						counter.snapshots++;
					}

				}
				return counter;

			}
		};
		return runner;
	}

	/*
	 * This test validates the data that was added in the previous test.
	 */
	public void testValidateEnterpriseConfigurationData() throws Exception {
		// Collects the distinct concept names checked, nine with default settings, independent of
		// root and depth.
		Set<String> uniqueConcepts = new HashSet<String>();
		int totalVersions = 0;
		for (int conf = 0; conf < maxRootConfigurations; conf++) {
			for (int concept = 0; concept < numberOfEnterpriseConcepts
					- newVersionsPerConfiguration; concept++) {
				String lastConceptURI = "concept_" + concept;
				uniqueConcepts.add(lastConceptURI);
				for (int depth = 0; depth < maxHierarchyDepth - 1; depth++) {
					String workspaceName = getConfigurationNameForLocation(conf,
							depth, false);
					String snapshotName = getConfigurationNameForLocation(conf,
							depth, true);
					String lastworkspaceVersionURI = getVersionNameForLocation(
							conf, depth, concept);
					// The workspace check uses isVersionInConfiguration, while the snapshot check
					// uses the explicit variant, so the snapshot must hold the version itself
					// rather than only through its parent workspace.
					assertTrue(
							lastworkspaceVersionURI + " not found in "
									+ workspaceName,
							getConfigurationService()
									.isVersionInConfiguration(workspaceName,
											lastConceptURI,
											lastworkspaceVersionURI));
					totalVersions++;
					assertTrue(
							lastworkspaceVersionURI + " not found in "
									+ snapshotName,
							getConfigurationService()
									.isVersionExplicitInConfiguration(
											snapshotName, lastConceptURI,
											lastworkspaceVersionURI));
					// Two checks per depth; with defaults 5 roots × 9 concepts × 24 depths × 2
					// gives 2160.
					totalVersions++;
				}
			}
		}
		// A collection request before sampling so that the used-memory figure, total minus free,
		// reflects retained data more than garbage.
		System.gc();
		long endingTotalMemory = Runtime.getRuntime().totalMemory();
		long endingFreeMemory = Runtime.getRuntime().freeMemory();
		System.out.println("Unique concepts checked: " + uniqueConcepts.size());
		System.out.println("Total versions checked: " + totalVersions);
		System.out.println("Ending free memory: " + endingFreeMemory);
		System.out.println("Ending total memory: " + endingTotalMemory);
		System.out.println("Used memory: " + (endingTotalMemory - endingFreeMemory));
	}
	
	// Disabled by the leading underscore in the name
	public void _testSearchManyThreadsManyConceptAndManyConfig()
			throws TeamRepositoryException {
		// Disabled by its leading underscore, since JUnit 3 only runs public methods whose names
		// start with "test". Each loop pass builds its own hierarchy and search runnable, so
		// threads share no input lists or maps.
		int numberOfConceptsInEachConfig = 300;
		int numberOfThreads = 1;
		int numberOfDependencies = 0;
		int numberOfChildWorkspaces = 10;
		int numberOfSearchAttempts = 20;
		int depthOfDependencies = 0;
		List<ITransactionRunnable<Object>> runnables = new ArrayList<ITransactionRunnable<Object>>(
				1);
		for (int y = 0; y < numberOfThreads; y++) {
			// get the hierarchy
			ArrayList<String> configurationIds = new ArrayList<String>(1);
			Map<String, VersionAndStorage> addedVersions = new HashMap<String, VersionAndStorage>(
					1);
			// createHierarchy fills addedVersions with the concepts and versions it stored and
			// returns the workspace to search, which is the only configuration handed to the query
			// executor.
			String workspaceToSearch = createHierarchy(null,
					numberOfConceptsInEachConfig, numberOfDependencies,
					depthOfDependencies, numberOfChildWorkspaces, addedVersions);
			configurationIds.add(workspaceToSearch);
			// now create a runnable that searches the hierarchy
			runnables.add(createSearchRunnable(configurationIds, addedVersions,
					workspaceToSearch, numberOfSearchAttempts));
		}
		assertTrue(executeRunnables(runnables));
	}

	/**
	 * The runnable is called directly on the test thread, not through executeRunnables, so it runs
	 * without the runAsAdmin wrapper and its assertion failures propagate to JUnit unchanged.
	 */
	public void testSearchOneThreadManyConceptAndManyConfig()
			throws TeamRepositoryException {
		int numberOfConceptsInEachConfig = 50;
		int numberOfDependencies = 2;
		int numberOfChildWorkspaces = 2;
		int numberOfSearchAttempts = 10;
		int depthOfDependencies = 2;
		ArrayList<String> configurationIds = new ArrayList<String>(1);
		Map<String, VersionAndStorage> addedVersions = new HashMap<String, VersionAndStorage>(
				1);
		String workspaceToSearch = createHierarchy(null,
				numberOfConceptsInEachConfig, numberOfDependencies,
				depthOfDependencies, numberOfChildWorkspaces, addedVersions);
		configurationIds.add(workspaceToSearch);
		ITransactionRunnable<Object> runnable = createSearchRunnable(
				configurationIds, addedVersions, workspaceToSearch,
				numberOfSearchAttempts);
		Boolean result = (Boolean) runnable.run();
		assertTrue(result != null && result.booleanValue());
	}

	public void testUpdateOneThreadUniqueConceptAndConfig()
			throws TeamRepositoryException {
		// One configuration and one concept receive 1000 sequential single-version updates, each
		// read back and checked.
		int numberOfVersions = 1000;
		IVVCConfigurationCacheService configService = getConfigurationService();
		String configId = getUniqueName(getName() + "_config");
		String newConcept = getUniqueName(getName() + "_concept");
		configService.createConfiguration(configId, null,
				IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
		ITransactionRunnable<Object> runnable = createRunnable(configId,
				newConcept, numberOfVersions);
		Boolean result = (Boolean) runnable.run();
		assertTrue(result != null && result.booleanValue());
	}

	public void testUpdateOneThreadManyConceptAndManyConfig()
			throws TeamRepositoryException {
		// Five fresh workspaces, each taken through add, update, change-set and removal cycles of
		// 500 concepts on the current thread.
		int numberOfConfigs = 5;
		int numberOfConcepts = 500;
		ITransactionRunnable<Object> runnable = createBulkRunnable(
				numberOfConfigs, numberOfConcepts);
		Boolean result = (Boolean) runnable.run();
		assertTrue(result != null && result.booleanValue());
	}

	/**
	 * Disabled; two threads each create their own uniquely named configurations and concepts.
	 */
	public void _testUpdateManyThreadsManyConceptAndManyConfig() {
		int numberOfConfigs = 2;
		int numberOfConcepts = 2;
		int numberOfThreads = 2;
		List<ITransactionRunnable<Object>> runnables = new ArrayList<ITransactionRunnable<Object>>(
				1);
		for (int y = 0; y < numberOfThreads; y++) {
			runnables.add(createBulkRunnable(numberOfConfigs,
					numberOfConcepts));
		}
		assertTrue(executeRunnables(runnables));
	}

	public void _testUpdateManyThreadsUniqueConceptAndConfig()
			throws TeamRepositoryException {
		int numberOfVersions = 5;
		int numberOfThreads = 3;
		IVVCConfigurationCacheService configService = getConfigurationService();
		List<ITransactionRunnable<Object>> runnables = new ArrayList<ITransactionRunnable<Object>>(
				1);
		for (int y = 0; y < numberOfThreads; y++) {
			String configId = getUniqueName(getName() + "_config");
			String newConcept = getUniqueName(getName() + "_concept");
			configService.createConfiguration(configId, null,
					IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
			runnables.add(createRunnable(configId, newConcept, numberOfVersions));
		}
		assertTrue(executeRunnables(runnables));
	}

	public void _testUpdateManyThreadsSameConceptAndConfig()
			throws TeamRepositoryException {
		int numberOfVersions = 1000;
		int numberOfThreads = 10;
		IVVCConfigurationCacheService configService = getConfigurationService();
		List<ITransactionRunnable<Object>> runnables = new ArrayList<ITransactionRunnable<Object>>(
				1);
		// All ten threads share one configuration and one concept, so their updates contend on the
		// same entry; the per-update read-back in createRunnable expects its own latest version.
		String configId = getUniqueName(getName() + "_config");
		String newConcept = getUniqueName(getName() + "_concept");
		configService.createConfiguration(configId, null,
				IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
		for (int y = 0; y < numberOfThreads; y++) {

			runnables.add(createRunnable(configId, newConcept, numberOfVersions));
		}
		assertTrue(executeRunnables(runnables));
	}

	public void _testUpdateManyThreadsUniqueConceptAndSameConfig()
			throws TeamRepositoryException {
		int numberOfVersions = 1000;
		int numberOfThreads = 10;
		IVVCConfigurationCacheService configService = getConfigurationService();
		List<ITransactionRunnable<Object>> runnables = new ArrayList<ITransactionRunnable<Object>>(
				1);
		// One shared configuration, but each thread updates its own uniquely named concept.
		String configId = getUniqueName(getName() + "_config");
		configService.createConfiguration(configId, null,
				IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
		for (int y = 0; y < numberOfThreads; y++) {
			String newConcept = getUniqueName(getName() + "_concept");
			runnables.add(createRunnable(configId, newConcept, numberOfVersions));
		}
		assertTrue(executeRunnables(runnables));
	}

	/**
	 * Uses getConfigurationType as an existence probe, and any TeamRepositoryException from it is
	 * taken to mean the configuration is absent. Returns true only when this call created it, so
	 * callers count and populate only new configurations.
	 */
	private boolean createPossiblyExistingConfiguration(String configId,
			String parentId, String type) throws TeamRepositoryException {
		IVVCConfigurationCacheService configService = getConfigurationService();
		try {
			configService.getConfigurationType(configId);
		} catch (TeamRepositoryException e) {
			configService.createConfiguration(configId, parentId, type);
			return true;
		}
		return false;
	}

	/*
	 * Provides a variety of change additions for any particular workspace @param
	 * configName - the name of the configuration to update @return - the number
	 * of versions added
	 */
	private int addVersionsToConfiguration(final int configuration,
			final int depth, String configName)
			throws TeamRepositoryException, InterruptedException {
		// Fills one workspace in three phases through a single pending map: random new concepts,
		// new versions of the shared concepts named by location, and random-prefix concepts.
		// Entries already explicit in the workspace are skipped in the first two phases; the map
		// is flushed whenever it exceeds bulkVersionSaves, and once more at the end. Returns the
		// number of versions queued.
		IVVCConfigurationCacheService configService = getConfigurationService();
		Map<String, VersionAndStorage> addedVersions = new HashMap<String, VersionAndStorage>(
				1);
		int totalVersions = 0;
		// Each pass generates a fresh UUID, so both the concept and its version name are unique;
		// newVersionsPerConfiguration sets how many such concepts are made.
		for (int newConcept = 0; newConcept < newVersionsPerConfiguration; newConcept++) {
			
			// First add a number of new concepts
			UUID randomizer = UUID.generate();
			String newConceptName = "concept_" + randomizer;
			String newVersionName = newConceptName + "_" + randomizer;
			
			// Skipping entries already explicit keeps totalVersions equal to the versions actually
			// queued for writing.
			if(!configService.isVersionExplicitInConfiguration(configName, newConceptName, newVersionName)) {
				addedVersions.put(newConceptName,
						getVS(newVersionName));
				totalVersions++;
				if (addedVersions.size() > bulkVersionSaves) {
					getConfigurationService().updateConfiguration(configName, addedVersions, null);
					addedVersions.clear();
				}
			}
		}
		
		// Next add a number of modifications to existing concepts
		int remainingConcepts = numberOfEnterpriseConcepts - newVersionsPerConfiguration;
		// With defaults this queues concept_0 to concept_8, each with the version named after this
		// root and depth, which are the pairs that both tests later assert.
		for (int oldConcept = 0; oldConcept < remainingConcepts; oldConcept++) {
			String oldConceptName = "concept_" + oldConcept;
			String newVersionName = getVersionNameForLocation(configuration, depth, oldConcept);
			if(!configService.isVersionExplicitInConfiguration(configName, oldConceptName, newVersionName)) {
				addedVersions.put(oldConceptName, getVS(newVersionName));
				totalVersions++;
				if (addedVersions.size() > bulkVersionSaves) {
					getConfigurationService().updateConfiguration(configName, addedVersions, null);
					// The pause after a batch write is the reason this method declares
					// InterruptedException.
					Thread.sleep(100);
					addedVersions.clear();
				}
			}
		}
		
		// Then add a number of new modifications as new concepts so that there is no possibility they exist in other configs 
		String randomizer = UUID.generate().getUuidValue();
		// One randomizer is shared by all concepts of this phase and the index is appended, giving
		// names like "concept_<uuid>_0" and "concept_<uuid>_1".
		for(int newConcept = 0; newConcept < newConceptsPerConfiguration; newConcept++ ) {
			String newConceptName = "concept_" + randomizer + "_" + newConcept;
			// Version names come from the location with the loop index as the concept number, so
			// for indices 0 and 1 they equal the names queued for concept_0 and concept_1 in the
			// previous phase.
			String newVersionName = getVersionNameForLocation(configuration, depth, newConcept);
			addedVersions.put(newConceptName, getVS(newVersionName));
			totalVersions++;
			if (addedVersions.size() > bulkVersionSaves) {
				getConfigurationService().updateConfiguration(configName, addedVersions, null);
				Thread.sleep(100);
				addedVersions.clear();
			}
		}
		// Writes the remainder; with defaults the 12 queued versions never exceed 200, so this is
		// the only write.
		if (addedVersions.size() > 0) {
			getConfigurationService().updateConfiguration(configName, addedVersions, null);
		}
		return totalVersions;
	}

	/**
	 * Returns a runnable that creates numberOfConfigs workspaces, then for each one times an
	 * initial add of numberOfConcepts versions, a replacement of every version, a read, a
	 * change-set write and a removal, asserting results after each step. Returns Boolean.TRUE only
	 * if every assertion passes.
	 */
	private ITransactionRunnable<Object> createBulkRunnable(
			final int numberOfConfigs, final int numberOfConcepts) {
		return new ITransactionRunnable<Object>() {

			public Object run() throws TeamRepositoryException {
				Map<String, VersionAndStorage> addedVersions = new HashMap<String, VersionAndStorage>(
						1);
				long createsum = 0;
				long updatesum = 0;
				long getsum = 0;
				long deletesum = 0;
				long changesetCreateSum = 0;
				List<String> configurationIds = new ArrayList<String>(
						numberOfConfigs);
				for (int x = 0; x < numberOfConfigs; x++) {
					String configName = getUniqueName(getName() + x);
					configurationIds.add(configName);
					getConfigurationService()
							.createConfiguration(
									configName,
									null,
									IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
				}
				for (String config : configurationIds) {
					addedVersions.clear();
					// The sums are reset for each configuration, so the printed "Average" figures
					// are the elapsed time of that configuration's single call.
					createsum = 0;
					updatesum = 0;
					getsum = 0;
					deletesum = 0;
					changesetCreateSum = 0;
					for (int x = 0; x < numberOfConcepts; x++) {
						String newConcept = getUniqueName(getName() + x
								+ "_concept");
						String newVersion = getUniqueName(getName() + x
								+ "_version");
						addedVersions.put(newConcept, getVS(newVersion));
					}
					long time = System.currentTimeMillis();
					doUpdateConfiguration(config, addedVersions, null);
					long expiredTime = System.currentTimeMillis();
					createsum += (expiredTime - time);

					// Every concept must come back, with no null version.
					Map<String, VersionAndStorage> getVersions = getConfigurationService()
							.getVersionsInConfiguration(config,
									addedVersions.keySet());
					assertTrue(getVersions.size() == numberOfConcepts
							&& !getVersions.values().contains(null));
					// now update the config
					Collection<String> concepts = new ArrayList<String>();
					// The concept keys are copied before the map is cleared, because later steps
					// reuse the map but still need the same concept set.
					concepts.addAll(addedVersions.keySet());
					addedVersions.clear();
					int counter = 0;
					for (String concept : concepts) {
						String newVersion = getUniqueName(getName() + counter++
								+ "_updatedVersion");
						addedVersions.put(concept, getVS(newVersion));
					}
					time = System.currentTimeMillis();
					doUpdateConfiguration(config, addedVersions, null);
					expiredTime = System.currentTimeMillis();
					updatesum += (expiredTime - time);

					time = System.currentTimeMillis();
					getVersions = getConfigurationService()
							.getVersionsInConfiguration(config, concepts);
					expiredTime = System.currentTimeMillis();
					getsum += (expiredTime - time);
					assertTrue(getVersions.size() == numberOfConcepts
							&& !getVersions.values().contains(null));
					// create a changeset
					String changeset = getUniqueName(getName() + config
							+ "changeset");
					// The change set is created with the workspace as its parent, then receives
					// its own version for every concept.
					getConfigurationService()
							.createConfiguration(
									changeset,
									config,
									IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET);
					addedVersions.clear();
					// Holds each concept mapped to null, so the removal check can test for null
					// values in the result.
					Map<String, VersionAndStorage> nullValues = new HashMap<String, VersionAndStorage>(
							1);
					counter = 0;
					for (String concept : concepts) {
						String newVersion = getUniqueName(getName() + counter++
								+ "_changesetVersion");
						addedVersions.put(concept, getVS(newVersion));
						nullValues.put(concept, null);
					}
					// now add a changeset
					time = System.currentTimeMillis();
					doUpdateConfiguration(changeset, addedVersions, null);
					expiredTime = System.currentTimeMillis();
					changesetCreateSum += (expiredTime - time);
					getVersions = getConfigurationService()
							.getVersionsInConfiguration(changeset, concepts);
					assertTrue(getVersions.size() == numberOfConcepts
							&& !getVersions.values().contains(null));

					// and verify the changeset again
					getVersions = getConfigurationService()
							.getVersionsInConfiguration(changeset, concepts);
					assertTrue(getVersions.size() == numberOfConcepts
							&& !getVersions.values().contains(null));

					// now clear it
					time = System.currentTimeMillis();
					// A null map with a concept collection removes those concepts from the
					// workspace.
					doUpdateConfiguration(config, null, concepts);
					expiredTime = System.currentTimeMillis();
					deletesum += (expiredTime - time);
					// now verify the versions are gone
					getVersions = getConfigurationService()
							.getVersionsInConfiguration(config, concepts);
					// After removal the read is still expected to return one entry per concept,
					// with null among its values.
					assertTrue(getVersions.size() == numberOfConcepts
							&& getVersions.values().containsAll(
									nullValues.values()));
					// done with the config
					System.out
							.println("Average taken for operations in configuration "
									+ config);
					System.out
							.println("Average taken to add "
									+ numberOfConcepts
									+ " resources in thread "
									+ Thread.currentThread().getId()
									+ " is="
									+ createsum);
					System.out.println("Average taken to update "
							+ numberOfConcepts + " resources in thread "
							+ Thread.currentThread().getId() + " is="
							+ updatesum);
					System.out.println("Average taken to get "
							+ numberOfConcepts + " resources in thread "
							+ Thread.currentThread().getId() + " is=" + getsum);
					System.out.println("Average taken to add "
							+ numberOfConcepts + " resources in thread "
							+ Thread.currentThread().getId()
							+ "for changeset is=" + changesetCreateSum);
					System.out.println("Average taken to remove "
							+ numberOfConcepts + " resources in thread "
							+ Thread.currentThread().getId() + " is="
							+ deletesum);
					System.out.println();
				}
				return Boolean.TRUE;
			}
		};
	}

	/**
	 * Starts one thread per runnable, each running its runnable through
	 * TeamServiceContext.runAsAdmin, then joins every thread before deciding the result. Any
	 * Throwable, including assertion failures and an interrupted join, is recorded; the result is
	 * true only when none was recorded, and an empty runnable list gives true.
	 */
	private boolean executeRunnables(
			final List<ITransactionRunnable<Object>> runnables) {
		List<Throwable> failures = new ArrayList<Throwable>(1);
		List<Thread> threads = new ArrayList<Thread>(1);
		for (int i = 0; i < runnables.size(); i++) {
			final int index = i;
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						TeamServiceContext.runAsAdmin(runnables.get(index));
					} catch (Throwable e) {
						// Catching Throwable keeps an assertion error on a worker thread from
						// being lost, since JUnit only sees failures on the test thread.
						failures.add(e);
					}
				}
			});
			thread.start();
			threads.add(thread);
		}
		for (Thread next : threads) {
			try {
				next.join();
			} catch (InterruptedException e) {
				failures.add(e);
			}
		}
		// Only the first recorded failure has its stack trace printed; any further failures only
		// count toward the false result.
		boolean result = true;
		// only the first failure is reported
		for (Iterator it = failures.iterator(); it.hasNext();) {
			Throwable failure = (Throwable) it.next();
			failure.printStackTrace();
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Returns a runnable that performs numberOfVersions updates of one concept, each carrying a
	 * new unique version, and reads the version back after every update. numberOfVersions must be
	 * positive, since the average divides by it.
	 */
	private ITransactionRunnable<Object> createRunnable(
			final String configurationId, final String conceptName,
			final int numberOfVersions) {
		return new ITransactionRunnable<Object>() {
			public Object run() throws TeamRepositoryException {
				long updatesum = 0;
				Map<String, VersionAndStorage> addedVersions = new HashMap<String, VersionAndStorage>(
						1);
				for (int x = 0; x < numberOfVersions; x++) {
					// The map is cleared each pass so each update carries exactly one version.
					addedVersions.clear();
					String newVersion = getUniqueName(getName() + x
							+ "_version");
					addedVersions.put(conceptName, getVS(newVersion));
					long time = System.currentTimeMillis();
					doUpdateConfiguration(configurationId, addedVersions, null);
					long expiredTime = System.currentTimeMillis();
					updatesum += (expiredTime - time);
					// now verify
					String currentVersion = getConfigurationService()
							.getVersionInConfiguration(configurationId,
									conceptName);
					// The read-back must equal the version just written.
					assertTrue(currentVersion != null
							&& currentVersion.equals(newVersion));
				}
				// The average is integer division of total milliseconds; for example 1000 updates
				// taking 2500 ms print 2.
				System.out
						.println("Average taken to update one resource in thread "
								+ Thread.currentThread().getId()
								+ " and config "
								+ configurationId
								+ " is="
								+ (updatesum / numberOfVersions));
				System.out.println();
				return Boolean.TRUE;
			}
		};
	}

	/**
	 * Returns a runnable that times query-scope checks and version reads over configurationIds. It
	 * first runs two warm-up rounds, then noOfTries timed rounds, each of which obtains a new
	 * STRUCTURED query executor, checks every stored version's storage against it, and re-reads
	 * all concepts from workspaceToSearch. The inputs are only read, and noOfTries must be
	 * positive for the averages.
	 */
	private ITransactionRunnable<Object> createSearchRunnable(
			final List<String> configurationIds,
			final Map<String, VersionAndStorage> addedVersions,
			final String workspaceToSearch, final int noOfTries) {
		return new ITransactionRunnable<Object>() {
			public Object run() throws TeamRepositoryException {
				long getsum = 0;
				long querysum = 0;
				ArrayList<String> testConcepts = new ArrayList<String>(1);
				testConcepts.addAll(addedVersions.keySet());
				ArrayList<VersionAndStorage> items = new ArrayList<VersionAndStorage>(
						1);
				items.addAll(addedVersions.values());
				// The concept and VersionAndStorage lists are copied from the map once, so every
				// round checks the same items.
				IQueryFilterExecutor queryExecutor = getInternalConfigurationService()
						.getQueryFilterExecutor(
								configurationIds,
								IInternalVVCConfigurationCacheService.QueryExecutorContext.STRUCTURED);
				// Call this once to warmup
				for (VersionAndStorage storage : items) {
					// Warm-up results are discarded; only the rounds in the timed loop are
					// measured and asserted.
					queryExecutor.checkQueryScopeFor(storage.storage);
				}
				// Retrieve at the outer config to warm up
				Map<String, VersionAndStorage> getVersions = getConfigurationService()
						.getVersionsInConfiguration(workspaceToSearch,
								testConcepts);

				// Run it a second time to warm up further
				queryExecutor = getInternalConfigurationService()
						.getQueryFilterExecutor(
								configurationIds,
								IInternalVVCConfigurationCacheService.QueryExecutorContext.STRUCTURED);
				for (VersionAndStorage storage : items) {
					queryExecutor.checkQueryScopeFor(storage.storage);
				}
				// Retrieve at the outer config to warm up
				getVersions = getConfigurationService().getVersionsInConfiguration(
						workspaceToSearch, testConcepts);
				for (int x = 0; x < noOfTries; x++) {
					List<Boolean> results = new ArrayList<Boolean>(1);
					// we want to time the whole query
					long time = System.currentTimeMillis();
					// Obtaining the executor is timed separately because it gathers the relevant
					// configurations and caches before any check runs.
					queryExecutor = getInternalConfigurationService()
							.getQueryFilterExecutor(
									configurationIds,
									IInternalVVCConfigurationCacheService.QueryExecutorContext.STRUCTURED);
					long expiredTime = System.currentTimeMillis();
					long timeToGatherConfigsAndCaches = (expiredTime - time);
					time = System.currentTimeMillis();
					for (VersionAndStorage storage : items) {
						boolean result = queryExecutor
								.checkQueryScopeFor(storage.storage);
						results.add(result);
					}

					expiredTime = System.currentTimeMillis();
					long timeToRunQuery = (expiredTime - time);
					querysum += timeToRunQuery;
					// The query total counts both executor acquisition and the checks, so the
					// printed average includes both.
					querysum += timeToGatherConfigsAndCaches;
					System.out.println(" Total configs to search is "
							+ configurationIds.size());
					System.out
							.println("Time for gathering relevant configs and caches is "
									+ timeToGatherConfigsAndCaches);
					System.out.println("Time for query for run " + x + " for "
							+ addedVersions.size()
							+ " storage URLs in thread "
							+ Thread.currentThread().getId() + " is="
							+ timeToRunQuery);

					// assert that at least one storage url is in scope
					assertTrue(results.contains(Boolean.TRUE));

					// now time the get again
					time = System.currentTimeMillis();
					// Versions are always read from workspaceToSearch, the configuration that
					// createHierarchy returned.
					getVersions = getConfigurationService()
							.getVersionsInConfiguration(workspaceToSearch,
									testConcepts);
					expiredTime = System.currentTimeMillis();
					getsum += (expiredTime - time);
					System.out.println("Time for get for run " + x + " for "
							+ testConcepts.size() + " in thread "
							+ Thread.currentThread().getId() + " is="
							+ (expiredTime - time));
					// Only the entry count is compared, one per concept; the versions themselves
					// are not.
					assertTrue(getVersions.size() == testConcepts.size());
				}
				// Both averages are integer milliseconds divided by noOfTries; for example a query
				// total of 95 ms over 10 tries prints 9.
				System.out.println("Average time query in thread "
						+ Thread.currentThread().getId() + " and configs "
						+ configurationIds.size() + " is="
						+ (querysum / noOfTries));
				System.out.println("Average taken for getting versions in "
						+ "thread " + Thread.currentThread().getId()
						+ " for deepest config is=" + (getsum / noOfTries));
				System.out.println();
				return Boolean.TRUE;
			}
		};
	}
}
