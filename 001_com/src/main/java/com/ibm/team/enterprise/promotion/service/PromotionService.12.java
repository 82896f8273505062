package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.build.common.model.IBuildConfigurationElement;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildDefinitionInstance;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.common.model.IBuildRequest;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.build.common.model.IConfigurationProperty;
import com.ibm.team.build.common.model.query.IBaseBuildEngineQueryModel;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMapHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFileHandle;
import com.ibm.team.enterprise.internal.promotion.common.PromotionParameters;
import com.ibm.team.enterprise.internal.promotion.common.helper.ValidationHelper;
import com.ibm.team.enterprise.promotion.common.IPromotableResource;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.build.ComponentListPropertyParser;
import com.ibm.team.enterprise.promotion.common.build.IComponentListProperty;
import com.ibm.team.enterprise.promotion.common.build.PromotionBuildPropertyFactory;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfo;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfoUtil;
import com.ibm.team.enterprise.services.common.utils.ConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.IConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.Utils;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.util.ThreadHelper;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PromotionService extends AbstractService implements IPromotionService {
	
	/**
	 * Log used to trace the service.
	 */
	public static Log logger = LogFactory.getLog(PromotionService.class);
	
	/**
	 * Map that contains all threads for a certain request ID
	 * <pre>
	 *   Key = requestID (String), 
	 *   Value = Thread that executes
	 * </pre>
	 */
	private Map<String, Thread> finalizeBMThreadMap; 
	
	/**
	 * Map that contains all error thrown by threads for a certain request ID
	 * <pre>
	 *   Key = requestID (String), 
	 *   Value = error thrown by thread
	 * </pre>
	 */
	private Map<String, Throwable> finalizeBMErrorMap;
	
	/**
	 * Map that contains return status of threads for a certain request ID
	 * <pre>
	 *   Key = requestID (String), 
	 *   Value = the result returned by the thread.
	 * </pre>
	 */
	private Map<String, String> finalizeBMResultMap;
	
	/**
	 * Object used to synchronized access to critical sections in the code
	 */
	private final Object finalizeBMLock = new Object();
	
	/**
	 * This method should be called to collect all buildable files for being promoted from delivered change sets
	 * @param deliveredChangeSets
	 * @param targetStream
	 * @param targetBuildHandle
	 * @param buildableFileHandles
	 * @param platform
	 * @return
	 * @throws TeamRepositoryException
	 */
	private IVersionableHandle[] collectBuildableFilesFromDeliveredChangeSets(
			List<IChangeSet> deliveredChangeSets, IWorkspace targetStream, IBuildDefinitionHandle targetBuildHandle,
			IVersionableHandle[] buildableFileHandles, PromotionInfo.PromotionBuildType platform) throws TeamRepositoryException {

		// The caller's list is sorted in place, oldest change date first, before candidates are
		// gathered from it.
		sortChangeSetsBasedOnTimeStamps(deliveredChangeSets);

		//all buildable files between the change sets
		Set<IVersionableHandle> allBuildableFileHandles = new ItemHandleAwareHashSet(Arrays.asList(buildableFileHandles));

		//collect candidate buildable files from the delivered change sets
		Set<IVersionableHandle> candidates = collectBuildableFiles(deliveredChangeSets.toArray(new IChangeSet[deliveredChangeSets.size()]), targetStream, 
				null, null, null, platform);
		for (IVersionableHandle candidate : candidates) {

			// Lookup the build map of the buildable file that will be promoted as
			// we need to know what the current file state of the buildable file is.			
			IBuildMap targetBuildMap = getBuildMap(candidate, targetBuildHandle.getItemId().getUuidValue(), null);

			//If there is no existing build map entry, the buildable file should be collected
			if (targetBuildMap == null) {
				// With no target build map entry, the file has never been built for the target, so
				// it is always promoted.
				allBuildableFileHandles.add(candidate);
			} else {
				// skip promoting this buildable file if this buildable file was built based on the same
				// file state of the file that is promoting.							
				for (IInputBuildFileHandle input : targetBuildMap.getInputs()) {
					IInputBuildFile buildFile = (IInputBuildFile)input;
					boolean isPromotingFile = candidate.sameItemId(buildFile.getFile());

					//If the promoting file is not the same as input buildable file then skip this file.
					if (isPromotingFile) {

						// Get the file state UUID described by this build map entry.
						UUID buildableFileState = buildFile.getFileStateUUID();
						// A candidate is added only when the target build map recorded a different
						// state of the same file. A matching state means the target was already
						// built from this exact file state. If no input in the build map refers to
						// the candidate, it is not added.
						if (!buildableFileState.equals(candidate.getStateId())) {
							allBuildableFileHandles.add(candidate);
						}	
					}
				}
			}
		}

		return allBuildableFileHandles.toArray(new IVersionableHandle[allBuildableFileHandles.size()]);

	}
	
	/**
	 * Sort change sets based on their timestamps
	 * @param changeSets
	 */
	private void sortChangeSetsBasedOnTimeStamps( List<IChangeSet> changeSets){
		Collections.sort(changeSets, new Comparator<IChangeSet>() {
				public int compare(IChangeSet cs1, IChangeSet cs2) {
					// Sorting by getLastChangeDate gives ascending order; equal dates keep their
					// original relative order because the sort is stable.
					return cs1.getLastChangeDate().compareTo(cs2.getLastChangeDate());
				}
			});

	}
	
	/**
	 * Get build file handle 
	 * @param fileHandles
	 * @param uuid
	 * @return
	 */
	private IVersionableHandle getFileHandle(Collection<IVersionableHandle> fileHandles, UUID uuid) {
		try {
			for (IVersionableHandle fileHandle : fileHandles) {
				if (fileHandle.getItemId().equals(uuid))
					return fileHandle;
			}
		} catch (IllegalArgumentException e) {}
		return null;
	}
	
	/**
	 * get buildable file from source stream or linked workspace
	 * @param buildableFileHandle
	 * @param sourceStreamLatestStateMap
	 * @param linkedBuildableFileMap
	 * @return
	 */
	private IVersionable getBuildableFile(IVersionableHandle buildableFileHandle, Map<UUID, IVersionable> sourceStreamLatestStateMap, Map<UUID, IVersionable> linkedBuildableFileMap) {
		
		// check source stream first 
		if (sourceStreamLatestStateMap != null) {
			// Lookup is by item ID, so whatever state of the file each map holds is returned. An
			// entry in the source stream map wins over the linked workspace map.
			IVersionable buildableFile = sourceStreamLatestStateMap.get(buildableFileHandle.getItemId());
			if (buildableFile != null) {
				return buildableFile;
			}
		}
		
		// if not found check linked workspaces
		if (linkedBuildableFileMap != null) {
			IVersionable buildableFile = linkedBuildableFileMap.get(buildableFileHandle.getItemId());
			if (buildableFile != null) {
				return buildableFile;
			}
		}
		
		return null;
		
	}
	
	/**
	 * Fetch the build properties from build definition
	 * @param buildDefinition
	 * @return
	 */
	private Hashtable<String,String> fetchBuildPropertiesFromBuildDefinition(IBuildDefinition buildDefinition) {
		// initialize the build properties map based on the provided build definition
		List<IBuildProperty> buildProperties = buildDefinition.getProperties();
		Hashtable<String,String> buildDefinitionProperties = new Hashtable<String,String>(); 
		for (IBuildProperty p : buildProperties) {
			// Hashtable rejects null keys and values, so a property with a null name or value
			// makes put throw a NullPointerException.
			buildDefinitionProperties.put(p.getName(), p.getValue());
		}	
		
		return buildDefinitionProperties;
	}
	
	/**
	 * For a given build definition test if an active build engine supports it.
	 *  
	 * @param buildDefinition the build definition
	 * @return True if it is supported, otherwise False.
	 * @throws TeamRepositoryException 
	 */
	private boolean isDefinitionSupported(IBuildDefinition buildDefinition) 
	                                      throws TeamRepositoryException {
		IBaseBuildEngineQueryModel.IBuildEngineQueryModel model = IBaseBuildEngineQueryModel.IBuildEngineQueryModel.ROOT; 
		
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		// This counts active engines that list this definition. Only the first row of a one-row
		// page is read, and it holds the count.
		query.filter(model.active()._isTrue()._and(model.supportedBuildDefinitions()._contains(query.newItemHandleArg())));
		query.select(query.count());
		
		IQueryService queryService = (IQueryService) getService(IQueryService.class);
		IDataQueryPage page = queryService.queryData(query, new Object[] {buildDefinition}, 1);
		IDataRow row = page.getRow(0);
		if (row.getInt(0) > 0) return true; 
		
		return false;
	}
	
	/**
	 * Determine whether the target change set should be included in the promotion.
	 * Ignore the change is the buildable file state is on the same branch as target state and marked for ignore.
	 * @param stateHandle
	 * @param buildFile
	 * @param component
	 * @param sourceStream
	 * @param targetStream
	 * @return
	 * @throws TeamRepositoryException
	 */
	private boolean validateIgnoreChanges(final IVersionableHandle stateHandle, 
			final IInputBuildFile buildFile, final IComponent component, 
			final IWorkspace sourceStream, final IWorkspace targetStream) throws TeamRepositoryException {

		ITransactionService  transactionService = (ITransactionService)getService(ITransactionService.class);
		final IScmService scmService = (IScmService)getService(IScmService.class);
		final IServerSideVersionedContentService serverSideVersionedContentService = 
				(IServerSideVersionedContentService)getService( IServerSideVersionedContentService.class);
		final IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);	
		
		// The lookups run in a read-only transaction; the true argument marks it as read-only. The
		// services are resolved outside the runnable so the anonymous class can capture them as
		// finals.
		return ((Boolean)transactionService.runInTransaction(true, new ITransactionRunnable<Boolean>() {
			public Boolean run() throws TeamRepositoryException {
				IConfigurationUtility sourceStreamConfigUtil = new 
						ConfigurationUtility(component, scmService, serverSideVersionedContentService, 
								sourceStream, repositoryItemService);
				
				List<IVersionableHandle> stateHandlesInSourceStream = sourceStreamConfigUtil.getStateHandles(stateHandle);
				int stateInBuildMapIdIndex = getStateHandleInList(stateHandlesInSourceStream, buildFile.getFileStateUUID());				
				int stateInTargetStreamIndex = getStateHandleInList(stateHandlesInSourceStream, stateHandle.getStateId());
				// Both indexes point into the source stream's state history for this file.
				// getStateHandleInList returns 0 when a state is not found, so a missing state is
				// treated the same as the first entry.
				boolean isStatePromoted = (stateInBuildMapIdIndex >= stateInTargetStreamIndex) ? true : false;			
				boolean areAllMarkedForIgnore;
				if (!isStatePromoted) {
					// The scan walks downward, from just below the higher index to the lower index
					// inclusive. For example, with a build map index of 2 and a target index of 5,
					// states 4, 3 and 2 are checked. When the indexes are equal, the start is
					// below the end, nothing is checked, and the result is true.
					areAllMarkedForIgnore = areAllStatesMarkedForIgnore(stateHandlesInSourceStream, stateInTargetStreamIndex - 1, stateInBuildMapIdIndex);
				} else {
					// This is the mirror case: the build map state is at or after the target
					// state, so the scan runs from one below the build map index down to the
					// target index.
					areAllMarkedForIgnore = areAllStatesMarkedForIgnore(stateHandlesInSourceStream, stateInBuildMapIdIndex - 1, stateInTargetStreamIndex);
				}
				return new Boolean(areAllMarkedForIgnore);				
			}
		}));
	}

	private int getStateHandleInList(List<IVersionableHandle> stateHandlesInSourceStream,  UUID stateHandleId){
		for (int i = 0; i < stateHandlesInSourceStream.size(); i++) {
			if (stateHandlesInSourceStream.get(i).getStateId().equals(stateHandleId)) {
				return i;
			}
		}
		// 0 is returned both for a match at index 0 and for no match at all, so callers cannot
		// tell these apart.
		return 0;
	}	

	private boolean areAllStatesMarkedForIgnore(List<IVersionableHandle> stateHandles, int sIndex, int eIndex) throws TeamRepositoryException {
		// Both bounds are inclusive and the loop counts down. An empty range (sIndex below eIndex)
		// yields true.
		for (int i = sIndex; i >= eIndex; i--) {
			IVersionableHandle stateHandle = stateHandles.get(i);
			boolean markedForIgnore = validateMarkedForIgnore(stateHandle);		
			if (!markedForIgnore) {
				return false;
			}
		}
		return true;
		
	}
	
	
	private boolean validateMarkedForIgnore(IVersionableHandle versionableHandle) throws TeamRepositoryException{
		IScmItemService scmItemService = (IScmItemService)getService(IScmItemService.class);
		IFileItem fileItem = (IFileItem) scmItemService.fetchState(versionableHandle, null);
		Map<String, String> properties = fileItem.getUserProperties();
		String value = properties.get("team.enterprise.build.changes.ignoreForDependencyBuild"); //$NON-NLS-1$
		// Only the text "true" in any letter case marks a state as ignored; a missing or other
		// value means it is not ignored.
		if (value != null && Boolean.parseBoolean(value)){
			return true;
		}
		return false;
	}
	
	protected IProcessArea getProcessArea(IBuildDefinitionHandle buildDefinitionHandle) throws IllegalArgumentException, TeamRepositoryException {
		ValidationHelper.validateNotNull("buildDefinitionHandle", buildDefinitionHandle); //$NON-NLS-1$
		// Get the containing Build Definition to locate the owning process area
		IRepositoryItemService repoService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		// Both the build definition and its process area are fetched in full; the process area
		// handle comes from the definition.
		IBuildDefinition buildDefinition = (IBuildDefinition)repoService.fetchItem(buildDefinitionHandle, IRepositoryItemService.COMPLETE);
		return (IProcessArea)repoService.fetchItem(buildDefinition.getProcessArea(), IRepositoryItemService.COMPLETE);
	}
	
	/**
	 * Calls {@link #finalizeTargetBuildMaps4(String, IBuildResultHandle)} with <code>null</code>
	 * for the 2nd parameter (promotionBuildResultHandle)
	 * 
	 * @param promotionInfoXML the promotion information previously calculated with 
	 *        {@link #simulateComponentPromotion(IBuildRequest, PromotionInfo.PromotionBuildType)}
	 * @return the request ID to pass to {@link #getFinalizeBuildMapStatus(String, boolean)}
	 * @throws TeamRepositoryException 
	 */
	public String finalizeTargetBuildMaps3(final String promotionInfoXML) throws TeamRepositoryException {
		// Passing null means the build maps are not assigned to a promotion build result.
		return finalizeTargetBuildMaps4(promotionInfoXML, null);
	}

	/**
	 * Finalizes the promotion and creates the target build maps in a background thread.
	 * The status and the result of the operation can be read with
	 * {@link #getFinalizeBuildMapStatus(String, boolean)} using the returned request ID.
	 * 
	 * @param promotionInfoXML the promotion information previously calculated with 
	 *        {@link #simulateComponentPromotion(IBuildRequest, PromotionInfo.PromotionBuildType)}
	 * @param promotionBuildResultHandle the result of the actual promotion assembly build. 
	 *        the build maps will be updated/assigned to this build result
	 * @return the request ID identifying the background operation
	 * @throws TeamRepositoryException 
	 */
	public String finalizeTargetBuildMaps4(final String promotionInfoXML, final IBuildResultHandle promotionBuildResultHandle) throws TeamRepositoryException {
		final String methodName = "finalizeTargetBuildMaps4"; //$NON-NLS-1$
		start(methodName);
		
		// initialize maps that are used for checking the status of the process later
		if(finalizeBMThreadMap == null) finalizeBMThreadMap = new HashMap<String, Thread>();
		if(finalizeBMErrorMap == null) finalizeBMErrorMap = new HashMap<String, Throwable>();
		if(finalizeBMResultMap == null) finalizeBMResultMap = new HashMap<String, String>();
		
		// create request ID
		IContributorHandle contributorHandle = getAuthenticatedContributor();
		final String userId = getContributorId(contributorHandle);
		// String.valueOf keeps the ID well formed even when the user ID is null; it then starts
		// with the text "null".
		final String requestId = new StringBuilder(String.valueOf(userId)).append(System.currentTimeMillis()).toString();
		debug(new StringBuilder("User ID: ").append(userId).toString()); //$NON-NLS-1$
		debug(new StringBuilder("request ID: ").append(requestId).toString()); //$NON-NLS-1$
		
		// duplicate current context, we will set it in the thread to make sure we have the same context there
		final TeamServiceContext tc = TeamServiceContext.duplicateContext();
		// the HTTP servlet request must not be carried over into the thread
		tc.setHttpServletRequest(null);
		
		Thread thread = ThreadHelper.createThread(new Runnable() {
			public void run() {
				// update the current context to the context in which we run the thread
				TeamServiceContext savedContext = TeamServiceContext.setCurrent(tc);
				String result = null;
				try {
					result = doFinalizeTargetBuildMaps(promotionInfoXML, promotionBuildResultHandle);
					// The success result is stored without taking finalizeBMLock. Only the error
					// path and the registration step synchronize on it.
					finalizeBMResultMap.put(requestId, result);
				} catch (Throwable t) {
					// signal error in thread to the caller
					synchronized (finalizeBMLock) {
						// The error is stored and the result removed under one lock, so a reader
						// never sees both at once. On the next poll, getFinalizeBuildMapStatus
						// rethrows this error wrapped in a TeamRepositoryException.
						finalizeBMErrorMap.put(requestId, t);
						finalizeBMResultMap.remove(requestId);
					}
					error("An error occurred during finalize target build maps (3)", t); //$NON-NLS-1$
				} finally {
					// The thread's previous context is always restored, even when
					// doFinalizeTargetBuildMaps throws. This keeps the duplicated request context
					// from staying attached to the pooled thread.
					TeamServiceContext.setCurrent(savedContext);
				}
			}
		}, "Finalize Build Maps", (IBaseServerDescriptionService) getService(IBaseServerDescriptionService.class)); //$NON-NLS-1$
		
		// now we tried to create the thread, initialize it in the maps
		synchronized (finalizeBMLock) {
			// Registration happens under the lock before start(), so a status poll can never see
			// the request ID with no thread recorded. Any stale error or result left under the
			// same ID is cleared here. IDs are userId plus the current millisecond, so two calls
			// by one user in the same millisecond share an ID and the second entry replaces the
			// first.
			finalizeBMThreadMap.put(requestId, thread);
			finalizeBMErrorMap.remove(requestId);
			finalizeBMResultMap.remove(requestId);
		}
			
		// now start the thread
		thread.start();
			
		// we simply return the request ID
		finish(methodName);
		return requestId;
	}
	
	/**
	 * Returns the status of an asynchronously running finalize operation. This method works in two modes.
	 * The default mode (<code>isSuppressBuildMapLinks</code> is <code>false</code>) returns the result
	 * produced by method {@link #finalizeTargetBuildMaps3(String)} or {@link #finalizeTargetBuildMaps4(String, IBuildResultHandle)}
	 * once the operation has finished.
	 * 
	 * The other mode (<code>isSuppressBuildMapLinks</code> is <code>true</code>) returns an empty string 
	 * once the operation has finished. In both modes <code>null</code> is returned while the operation is still running.
	 * 
	 * @param requestId - the request ID returned when the operation was started
	 * @param isSuppressBuildMapLinks if <code>true</code> only an empty string is returned once processing has finished
	 * @return the result, an empty string, or <code>null</code> while still in progress
	 * @throws TeamRepositoryException if the processing finished with an error
	 */
	public String getFinalizeBuildMapStatus(String requestId, boolean isSuppressBuildMapLinks) throws TeamRepositoryException {
		String methodName = "getFinalizeBuildMapStatus"; //$NON-NLS-1$
		start(methodName);
		debug(new StringBuilder("Get status for request '").append(requestId).append("' with suppress build map links = ").append(isSuppressBuildMapLinks).toString());  //$NON-NLS-1$//$NON-NLS-2$
		
		// initialize local information variables that get filled in synchronized block
		boolean inProgress = false;
		Throwable error = null;
		Thread finalizeBMThread = null;
		String result = null;
		
		// get a synchronized consistent read of the local field information
		synchronized (finalizeBMLock) {
			finalizeBMThread = finalizeBMThreadMap.get(requestId);
			// A thread that is registered but has finished, or an unknown request ID, counts as
			// not in progress. An unknown ID therefore drops through to the "DONE" path and
			// returns null, or "" when links are suppressed.
			inProgress = ((finalizeBMThread != null) && finalizeBMThread.isAlive());
			error = finalizeBMErrorMap.get(requestId);
			result = finalizeBMResultMap.get(requestId);
		}
	
		// now we do the processing outside the synchronized block
		
		// an error happened, forward it
		if (error != null) {
			// An error is reported before the in-progress check, and the maps are not cleared on
			// this path. Every later poll for the same request therefore throws again.
			throw new TeamRepositoryException(error);
		}
		
		// still in progress, return null
		if (inProgress) {
			finish(methodName + " - Still in progress...");  //$NON-NLS-1$
			return null;
		}
		
		// ok, not in progress anymore, drop the request from the maps
		finalizeBMThreadMap.remove(requestId);
		finalizeBMErrorMap.remove(requestId);
		finalizeBMResultMap.remove(requestId);
		finish(methodName + " - DONE"); //$NON-NLS-1$
		
		// return the result unless build map links are suppressed,
		// otherwise just return an empty string which indicates that processing has finished.
		return (isSuppressBuildMapLinks) ? "" : result;  //$NON-NLS-1$
	}
	
	/**
	 * Extracts the contributorID from an handle
	 * @param contributorHandle
	 * @return
	 */
	protected String getContributorId(IContributorHandle contributorHandle) throws TeamRepositoryException{
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IContributor contributor = (IContributor) itemService.fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
		return contributor.getUserId();
	}
	
	/**
	 * Calculates the simulation of a promotion for the component based promotion build strategy.
	 * It consumes the {@link IBuildRequest} from the promotion assembly and loads the required
	 * build properties, contained build definitions, configuration elements and entries.
	 * It looks up the promoting build maps of the source build definition, copies them for the
	 * target build definition and builds the PromotionInfo object which is serialized back as XML string.
	 * 
	 * @param promotionBuildRequest the build request driving the promotion assembly
	 * @param promotionBuildType the promotion build type
	 * @return the PromotionInfo structure as XML default string representation
	 * @throws TeamRepositoryException 
	 */
	public String simulateComponentPromotion(
			IBuildRequest promotionBuildRequest,
			PromotionInfo.PromotionBuildType promotionBuildType) throws TeamRepositoryException {
		
		// get promotion build definition instance
		IBuildDefinitionInstance promotionBuildDefinitionInstance = promotionBuildRequest.getBuildDefinitionInstance();
		
		// get promotion build configuration element
		String promotionConfigurationId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build", promotionBuildDefinitionInstance); //$NON-NLS-1$
		IBuildConfigurationElement promotionConfigurationElement = promotionBuildDefinitionInstance.getConfigurationElement(promotionConfigurationId);
		
		// get source build definition handle
		String sourceBuildDefinitionUuid = promotionConfigurationElement.getConfigurationProperty("team.enterprise.promotion.sourceDefinition").getValue(); //$NON-NLS-1$
		// UUID.valueOf needs the configuration property to hold a UUID string. These handles are
		// built without fetching the items, so an unknown ID is not detected here.
		IBuildDefinitionHandle sourceBuildDefinitionHandle = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(sourceBuildDefinitionUuid), null);
		
		// get target build definition handle
		String targetBuildDefinitionUuid = promotionConfigurationElement.getConfigurationProperty("team.enterprise.promotion.targetDefinition").getValue(); //$NON-NLS-1$
		IBuildDefinitionHandle targetBuildDefinitionHandle = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(targetBuildDefinitionUuid), null);

		// get promoting baseline list
		IComponent[] promotingComponents = getPromotingComponents(promotionBuildDefinitionInstance, promotionConfigurationElement);
		if (logger.isDebugEnabled()) {
			logger.debug("Number of promoting components: " + promotingComponents.length); //$NON-NLS-1$
		}

		// define a collection of promotable resources
		Map<String, IPromotableResource> promotableResources = new HashMap<String, IPromotableResource>();

		// define a collection that contains all target build maps
		List<PromotionInfo.BuildMapEntry> targetBuildMaps = new ArrayList<PromotionInfo.BuildMapEntry>();

		// Start to collect the promoting build maps.
		List<IBuildMapHandle> promotingBuildMaps = getPromotingBuildMaps(promotingComponents, sourceBuildDefinitionHandle);
		

		// go over all applicable build maps and add them as promoting list to PromotionInfo
		PromotionParameters params = copyBuildMaps(promotionBuildRequest.getBuildDefinitionProperties(), sourceBuildDefinitionHandle, targetBuildDefinitionHandle, promotingBuildMaps, promotableResources, targetBuildMaps);

		// initialize a PromotionInfo object
		PromotionInfo promotionInfo = new PromotionInfo(promotableResources, null, promotionBuildType, PromotionInfo.PromotionType.component);

		// set HFS build directory values for deployment use
		promotionInfo.setSourceHFSDir((String) params.getSourceBuildResultProperties().get("team.enterprise.build.hfs.outputdir")); //$NON-NLS-1$
		// The source directory comes from the source build result properties, while the target
		// directory comes from the target definition properties, both under the same key.
		promotionInfo.setTargetHFSDir((String) params.getTargetBuildDefinitionProperties().get("team.enterprise.build.hfs.outputdir")); //$NON-NLS-1$

		// Add build maps into the PromotionInfo
		promotionInfo.setFinalBuildMaps(targetBuildMaps);

		// resolve the VersionIDs, we need them for reporting...
		resolveVersionIDs(promotionInfo);
		
		// serialize to XML string
		try {
			return PromotionInfoUtil.getXmlString(promotionInfo);
		} catch (Exception e) {
			// in case of an exception forward it as a team repository exception
			throw new TeamRepositoryException(e);
		}
	}
	
	/**
	 * Return a IComponent[] array of all components which are identified as promoting components
	 * @param promotionBuildDefinitionInstance
	 * @param promotionConfigurationElement
	 * @return
	 * @throws TeamRepositoryException
	 */
	private IComponent[] getPromotingComponents(
			IBuildDefinitionInstance promotionBuildDefinitionInstance,
			IBuildConfigurationElement promotionConfigurationElement)
					throws TeamRepositoryException {
		// A component list set as a build property on the request takes precedence over the one in
		// the configuration element.
		IBuildProperty componentListBuildProperty = promotionBuildDefinitionInstance.getProperty("team.enterprise.promotion.componentList"); //$NON-NLS-1$
		String componentUuidValues;
		if (componentListBuildProperty == null) {
			IConfigurationProperty componentListProp = promotionConfigurationElement.getConfigurationProperty("team.enterprise.promotion.componentList"); //$NON-NLS-1$
			componentUuidValues = componentListProp.getValue();
		}
		else {
			componentUuidValues = componentListBuildProperty.getValue();
		}
		
		List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>();
		final List<IComponentListProperty> propertyList = ComponentListPropertyParser.getInstance().decodeString(componentUuidValues);
		for (IComponentListProperty componentListProperty : propertyList) {
			String uuid = componentListProperty.getComponentUUID();
			componentHandles.add((IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null));
		}
		IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IItem[] items = Utils.getItemsFromRepository(repositoryItemService, componentHandles.toArray(new IComponentHandle[componentHandles.size()]), IRepositoryItemService.COMPLETE);
		IComponent[] components = new IComponent[items.length];
		// The array copy requires every fetched item to be an IComponent; otherwise arraycopy
		// throws ArrayStoreException.
		System.arraycopy(items, 0, components, 0, items.length);
		return components;
	}
	
	/**
	 * Query the handles of the promoting build maps
	 * @param promotingComponents
	 * @param sourceBuildDefinitionHandle
	 * @return
	 */
	private List<IBuildMapHandle> getPromotingBuildMaps(IComponent[] promotingComponents, IBuildDefinitionHandle sourceBuildDefinitionHandle) throws TeamRepositoryException {
		String methodName = "getPromotingBuildMapSlugs"; //$NON-NLS-1$
		start(methodName);
		
		List<IBuildMapHandle> promotingBuildMaps = new ArrayList<IBuildMapHandle>();
		
		try {
			// query the promoting build maps of each component
			for(IComponent promotingComponent : promotingComponents) {
				logger.debug("Get promoting buildmap handles for component: " +  promotingComponent.getName()); //$NON-NLS-1$
				int totalSlugs = 0;
				
		        // run the query and page through the results
		        IQueryService queryService = (IQueryService) getService(IQueryService.class);
		        // Results are fetched 512 per page. Both the definition and component item IDs
		        // bind to the query parameters, in that order.
		        IItemQueryPage results = queryService.queryItems(getPromotingBuildMapsQuery(), new Object[] {sourceBuildDefinitionHandle.getItemId(), promotingComponent.getItemId()}, 512);
		        while(true) {
		            for(Object handle : results.getItemHandles()) {
		            	// Handles of any other item type in the page are skipped.
		            	if(handle instanceof IBuildMapHandle)
		            		promotingBuildMaps.add((IBuildMapHandle)handle);
		            }
		        	if(! results.hasNext()) {
	            		// The running total is updated only on the last page, from getResultSize,
	            		// so it reflects the query's reported size rather than the number of
	            		// handles kept.
	            		totalSlugs += results.getResultSize();
	            		logger.debug("Retrieve " + totalSlugs + " promoting buildmap slugs so far."); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}
		        	results = (IItemQueryPage)queryService.fetchPage(results.getToken(), results.getNextStartPosition(), 512);
		        }
				
			}
			
		} catch (Exception e) {
			logger.error("An exception occurred while " + methodName, e); //$NON-NLS-1$
			// Any failure, including a TeamRepositoryException, is wrapped again, and finish is
			// not logged on this path.
			throw new TeamRepositoryException(e);
		}
		
		finish(methodName);
		return promotingBuildMaps;
	}
}
