/*
 * Base class for VVC configuration-cache tests that wraps the configuration services obtained
 * through getService and builds test data on them. Single-version adds and deletes go through
 * doUpdateConfiguration, which sleeps 10 ms before and after each update so it stays apart in time
 * from the calls around it; bulk additions call updateConfiguration directly. createHierarchy and
 * createDependencies build nested workspaces, snapshots and dependency trees, and collect every
 * concept-to-version pair they add into a map the caller supplies. Background processing of
 * unreferenced versions is driven by hand: setVVCServiceAndBackgroundTasksinJunitMode switches the
 * cache service queue and both asynchronous tasks, and waitForUnReferencedVersionUpdates runs the
 * tasks in order.
 */
package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.vvc.CreateChangeEventForConfigUpdatesAsyncTask;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.internal.vvc.UnReferencedVersionsToConsider;
import com.ibm.team.repository.service.internal.vvc.UnReferencedVersionsUpdater;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService.VersionAndStorage;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractVVCServiceTest extends AbstractRemoteServiceTestCase{
	/**
	 * Milliseconds that getBufferedCurrentTimeMillis sleeps on each side of the time it reads.
	 */
	protected final static long BUFFER_PERIOD = 20;
	public AbstractVVCServiceTest(final String name) {
		super(name);
	}

	/**
	 * Adds one concept through the internal management service rather than the cache service,
	 * wrapping versionId in a VersionInfo that uses it for both fields, and returns the background
	 * job data produced by the update. The 10 ms sleeps match doUpdateConfiguration; an
	 * interrupted sleep only prints its trace, and the update still runs.
	 */
	protected UnReferencedVersionsToConsider addSingleVersionToConfigurationUsingLocalConfigMgtService(final String configurationId, final String conceptId, final String versionId) throws TeamRepositoryException{
		final Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(1);
		addedVersions.put(conceptId, new VersionInfo(versionId, versionId));
		
		try {
			Thread.sleep(10);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		final UnReferencedVersionsToConsider result = getInternalConfigurationMgmtService().internalUpdateThatReturnsBackgroundJobData(configurationId, addedVersions, null, null, "JUNIT",false);
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Either the map or the collection may be null: addSingleVersionToConfiguration passes no
	 * removals and deleteSingleConceptFromConfiguration passes no additions. An interrupted sleep
	 * is printed and ignored, so the update is always attempted.
	 */
	protected void doUpdateConfiguration(String configurationId, Map<String, VersionAndStorage> addedVersions, Collection<String> removedConcepts) throws TeamRepositoryException {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		 getConfigurationService().updateConfiguration(configurationId, addedVersions, removedConcepts);
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets a property on the process-wide RepositoryServiceProperties singleton, so the mode stays
	 * on for later code until disableMigrationMode resets it.
	 */
	protected void setMigrationMode(){		
		RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository",  Boolean.TRUE.toString());
	}
	
	protected void disableMigrationMode(){		
		RepositoryServiceProperties.INSTANCE.setProperty("com.ibm.team.repository.service.internal.migratingRepository",  Boolean.FALSE.toString());
	}
	
	protected void addSingleVersionToConfiguration(final String configurationId, final String conceptId, final String versionId) throws TeamRepositoryException{
		final Map<String, VersionAndStorage> addedVersions = new HashMap<String, VersionAndStorage>(1);
		addedVersions.put(conceptId, getVS(versionId));
		doUpdateConfiguration(configurationId, addedVersions, null);
	}
	
	/**
	 * Builds all concepts into one map and sends them in a single updateConfiguration call,
	 * without the sleeps of doUpdateConfiguration. Each concept and version name gets a UUID
	 * suffix, so keys do not collide. With noOfConcepts 0 an empty map is sent and returned. The
	 * returned map is the same one passed to the service.
	 */
	protected Map<String, VersionAndStorage> addBulkUniqueConceptsToConfiguration(final String configurationId, final int noOfConcepts) throws TeamRepositoryException{
		final Map<String, VersionAndStorage> addedVersions = new HashMap<String, VersionAndStorage>(1);
		for(int x = 0; x < noOfConcepts; x++){
			String newConcept = getUniqueName(getName() + x + "_concept");
			String newVersion = getUniqueName(getName() + x + "_version");
			addedVersions.put(newConcept, getVS(newVersion));
		}
		getConfigurationService().updateConfiguration(configurationId, addedVersions, null);
		return addedVersions;
	}
	
	/**
	 * Collects the first column of every row as a string. The finally block closes the result even
	 * if reading a row throws, so callers need not close it.
	 */
	protected List<String> drainResult(IDataQueryResult result) throws TeamRepositoryException{
		final List<String> contents = new ArrayList<String>();
		
		try{
		while(result.hasNext())
				contents.add(result.nextDataRow().getString(0));
	
		return contents;
		} finally {
			result.close();
		}
	}
	


	/**
	 * Runs both asynchronous tasks through their runFromJunitTask entry points in a fixed order.
	 * CreateChangeEventForConfigUpdatesAsyncTask runs first, with the update jobs taken from the
	 * internal cache service, and UnReferencedVersionsUpdater runs after it. If a registry lookup
	 * fails, the trace is printed and the remaining steps are skipped.
	 */
	protected void waitForUnReferencedVersionUpdates() throws TeamRepositoryException{
		List<UnReferencedVersionsToConsider> updateJobs = getInternalConfigurationService().getUpdateJobs();
		CreateChangeEventForConfigUpdatesAsyncTask task1;
		try {
			task1 = getTestHostService().getExtensionServiceToTest(IAsynchronousTask.class,
					CreateChangeEventForConfigUpdatesAsyncTask.class);

			// run the update task
			task1.runFromJunitTask(updateJobs);
			UnReferencedVersionsUpdater task2 = getTestHostService().getExtensionServiceToTest(IAsynchronousTask.class,
					UnReferencedVersionsUpdater.class);
			// wait for the update task to complete
			task2.runFromJunitTask();
		} catch (TeamServiceRegistryException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Switches the cache service queue and both tasks with the same flag so all three agree. If a
	 * task lookup fails, the trace is printed and any switches not yet made are left as they were.
	 */
	protected void setVVCServiceAndBackgroundTasksinJunitMode(final boolean enable){
		try {
			getInternalConfigurationService().enableOrDisableQueueForJunits(enable);
			UnReferencedVersionsUpdater task1 = getTestHostService().getExtensionServiceToTest(
						IAsynchronousTask.class, UnReferencedVersionsUpdater.class);
			task1.enableOrDisableExecutionFromJunit(enable);			
			CreateChangeEventForConfigUpdatesAsyncTask task2 = getTestHostService().getExtensionServiceToTest(
						IAsynchronousTask.class, CreateChangeEventForConfigUpdatesAsyncTask.class);
			task2.enableOrDisableExecutionFromJunit(enable);	
			
		} catch (TeamServiceRegistryException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the events the updater task still holds for processing. If the task cannot be looked
	 * up or the read fails, the trace is printed and an empty list is returned instead of
	 * throwing.
	 */
	protected List<IChangeEvent> getAllNewChangeEvents(){
		UnReferencedVersionsUpdater task1 = null;
		try {
			task1 = getTestHostService().getExtensionServiceToTest(
					IAsynchronousTask.class, UnReferencedVersionsUpdater.class);
		} catch (TeamServiceRegistryException e) {
			e.printStackTrace();
		}
		if(task1 != null)
			try {
				return task1.getAllChangeEventsToProcess();
			} catch (TeamRepositoryException e) {
				e.printStackTrace();
			}
		return new ArrayList<IChangeEvent>(1);
	}

	
	/**
	 * Creates numberOfDependencies new workspaces with numberOfConceptsInEachConfig concepts each
	 * and adds them as dependencies of parentConfigId. It then recurses into each one until
	 * depthOfDependencies reaches 0, so depth 0 gives a single level. For example, 2 dependencies
	 * at depth 1 make 2 direct dependencies plus 2 under each, 6 configurations in all. Every
	 * added concept goes into addedVersions. With numberOfDependencies 0, nothing is created and
	 * no dependency call is made.
	 */
	protected void createDependencies(final String parentConfigId, final int numberOfConceptsInEachConfig, final int numberOfDependencies, final int depthOfDependencies, final Map<String, VersionAndStorage> addedVersions) throws TeamRepositoryException{
		final List<String> dependencyIds = new ArrayList<String>(1);
		for(int a = 0; a< numberOfDependencies; a++){
			String configName = getUniqueName(getName()+a +"_Dependency");
			getConfigurationService().createConfiguration(configName, null, IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
			//get the dependencyids
			dependencyIds.add(configName);
			//add concepts to them
			addedVersions.putAll(addBulkUniqueConceptsToConfiguration(configName, numberOfConceptsInEachConfig));
		}
		if(!dependencyIds.isEmpty()){
			getConfigurationService().addDependencies(parentConfigId, dependencyIds);
			if(depthOfDependencies == 0)
				return;
			
			for(String dependency: dependencyIds)
				createDependencies(dependency, numberOfConceptsInEachConfig, numberOfDependencies, depthOfDependencies - 1, addedVersions);
			}
		}
		
	/**
	 * With a null parent, a root workspace is created; otherwise a snapshot of the parent is
	 * created, and a workspace is created from that snapshot. The new workspace gets its concepts
	 * and dependency tree, then numberOfChildWorkspaces children are chained below it, each
	 * recursive call asking for no further children. The deepest workspace is returned. Starting
	 * from null with 2 children gives root W0, then snapshot S1 and workspace W1 from W0, then
	 * snapshot S2 and workspace W2 from W1, and W2 is returned. With 0 children, the new workspace
	 * itself is returned.
	 */
	protected String createHierarchy(final String parentConfigId,
			final int numberOfConceptsInEachConfig,
			final int numberOfDependencies, final int depthOfDependencies,
			final int numberOfChildWorkspaces,
			final Map<String, VersionAndStorage> addedVersions)
					throws TeamRepositoryException {
		String parent = null;
		if (parentConfigId == null) {
			String configName = getUniqueName(getName() + "_rootWorkspace");
			getConfigurationService().createConfiguration(configName, null,
					IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
			parent = configName;

		} else {
			String configName = getUniqueName(getName() + "_childSnap");
			getConfigurationService().createConfiguration(configName,
					parentConfigId,
					IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);

			String childConfig = getUniqueName(getName() + "_childWorkspace");
			getConfigurationService().createConfiguration(childConfig,
					configName,
					IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
			parent = childConfig;

		}
		Map<String, VersionAndStorage> newCreations = addBulkUniqueConceptsToConfiguration(
				parent, numberOfConceptsInEachConfig);
		addedVersions.putAll(newCreations);
		createDependencies(parent, numberOfConceptsInEachConfig,
				numberOfDependencies, depthOfDependencies, addedVersions);
		String parentId = parent;
		for (int c = 0; c < numberOfChildWorkspaces; c++)
			// create children one at a time, each nested under the previous one
			parentId = createHierarchy(parentId, numberOfConceptsInEachConfig,
					numberOfDependencies, depthOfDependencies, 0, addedVersions);
		return parentId;
	}
	

	/**
	 * Because the method sleeps BUFFER_PERIOD on both sides of the reading, work finished before
	 * the call lies roughly 20 ms or more before the returned time, and work done after it lies
	 * roughly 20 ms or more after it.
	 */
	protected long getBufferedCurrentTimeMillis() throws InterruptedException{
		Thread.sleep(BUFFER_PERIOD);
		long time = System.currentTimeMillis();
		Thread.sleep(BUFFER_PERIOD);
		return time;
	}
	/**
	 * Uses the same id for both fields of VersionAndStorage.
	 */
	protected VersionAndStorage getVS(String id){
		return new VersionAndStorage(id, id);
	}
	
	protected void deleteSingleConceptFromConfiguration(String configurationId, String conceptId) throws TeamRepositoryException{
		final List<String> deletes = new ArrayList<String>(1);
		deletes.add(conceptId);
		doUpdateConfiguration(configurationId, null, deletes);
	    }
	
	/**
	 * Appends a formatted timestamp and a freshly generated UUID value to tag; the UUID keeps
	 * names distinct between calls made within the same formatted time.
	 */
	protected String getUniqueName(String tag){
		Date now=new Date();
		String datePortion = new SimpleDateFormat("dd-MM-yy:HH:mm:SS").format(now);
		String uuidPortion = UUID.generate().getUuidValue();
		return tag+"_"+datePortion+uuidPortion;
	}
	    
	/**
	 * Each accessor calls getService on every call rather than holding a reference in a field.
	 */
	protected IVVCConfigurationCacheService getConfigurationService(){
		return getService(IVVCConfigurationCacheService.class);
	}
	
	protected IInternalVVCConfigurationCacheService getInternalConfigurationService(){
		return getService(IInternalVVCConfigurationCacheService.class);
	}
	
	protected IInternalConfigurationManagementService getInternalConfigurationMgmtService(){
		return getService(IInternalConfigurationManagementService.class);
	}
	
	protected ILocalConfigurationManagementService getLocalConfigurationMgmtService(){
		return getService(ILocalConfigurationManagementService.class);
	}
		
}
