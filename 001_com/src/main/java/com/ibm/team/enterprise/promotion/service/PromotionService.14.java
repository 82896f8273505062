package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.enterprise.build.buildmap.common.IBuildMapService;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMapHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.util.BuildMapQueries;
import com.ibm.team.enterprise.common.EnterpriseThreadCache;
import com.ibm.team.enterprise.internal.promotion.service.Util;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.services.common.utils.ConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.VersionableCacheUtility;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.util.ThreadHelper;
import com.ibm.team.scm.common.DeliveryIntroducesConflictsException;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.OutstandingConflictsException;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PromotionService extends AbstractService implements IPromotionService {
    public static Log logger	= LogFactory.getLog(PromotionService.class);
    
	// Maps each promotion request id to the thread, error and response of that request.
	// A new thread is created to handle each promotion request.  If the
	//  map key does not exist, the promotion request is either unknown
	//  or already completed.
	private Map<String,Thread>	promotionProcessThreadMap;	
	private Map<String,Throwable>	promotionProcessErrorMap;
	private Map<String,IObjectsResponse>	promotionProcessResultMap;
	private final Object promotionProcessLock = new Object();
	private static final VersionableCacheUtility nonCachingVersionableCacheUtility = new VersionableCacheUtility(null);
	
	/**
	 * Make a map of work items to change sets to the versionables extracted from
	 * analyzing the gaps.
	 */
	private ItemHandleAwareHashMap<IWorkItem, ItemHandleAwareHashMap<IChangeSet, List<IVersionable>>> createGapErrorInfo(
			IChangeSet[] changeSets,
			GapException gapException,
			ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemHandleChangeSetHandleMap,IWorkspace sourceStream) throws TeamRepositoryException {
		// Only change sets named in the gap are examined; each maps to the component-grouped
		// versionable handles that may have caused it.
		ItemHandleAwareHashMap<IChangeSet, ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>>>  changeSetComponentVersionableHandleMap = findChangeSetsContainingPossibleGaps(
				changeSets, gapException);
		// The work items are resolved once up front, in small profile, so each error change set
		// can be matched to its work item without another fetch.
		List<IWorkItem> workItems = ((IWorkItemServer) getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditables(Arrays.asList( workItemHandleChangeSetHandleMap.keySet().toArray( new IWorkItemHandle[workItemHandleChangeSetHandleMap.size()])), IWorkItem.SMALL_PROFILE, null);
		
		IScmService scmService = (IScmService) getService(IScmService.class);
		IServerSideVersionedContentService versionedContentService =(IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class);
		ItemHandleAwareHashMap<IWorkItem, ItemHandleAwareHashMap<IChangeSet, List<IVersionable>>> workItemChangeSetVersionableMap = new ItemHandleAwareHashMap<IWorkItem, ItemHandleAwareHashMap<IChangeSet, List<IVersionable>>>();
		Set<IChangeSet> errorChangeSets = changeSetComponentVersionableHandleMap.keySet();
		for (IChangeSet errorChangeSet : errorChangeSets) {
			IWorkItem workItem = findWorkItemForChangeSet(errorChangeSet,
					workItems, workItemHandleChangeSetHandleMap);
			// A change set that belongs to none of the given work items is left out of the result.
			if (workItem != null) {

				ItemHandleAwareHashMap<IChangeSet, List<IVersionable>> changeSetVersionableMap = workItemChangeSetVersionableMap
						.get(workItem);
				if (changeSetVersionableMap == null) {
					changeSetVersionableMap = new ItemHandleAwareHashMap<IChangeSet, List<IVersionable>>();
					workItemChangeSetVersionableMap.put(workItem, changeSetVersionableMap);
				}
				ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>> componentVersionableHandleMap = changeSetComponentVersionableHandleMap
						.get(errorChangeSet);
				
				List<IVersionable> versionables = new ArrayList<IVersionable>();
				
				for (IComponentHandle componentHandle : componentVersionableHandleMap.keySet()  ) {
					
					List<IVersionableHandle> versionableHandles = componentVersionableHandleMap
							.get(componentHandle);
					// A configuration is built per component against the source stream, since
					// versionables are fetched in the context of the component that owns them.
					ConfigurationUtility configUtil=new  ConfigurationUtility( componentHandle,
							scmService, versionedContentService,sourceStream);
					// Versionables from all components of one change set are merged into a single
					// list for that change set.
					versionables.addAll(getVersionableCacheUtility().fetchVersionables(configUtil,versionableHandles));
				}
				changeSetVersionableMap.put(errorChangeSet, versionables);
				

			}

		}
		return workItemChangeSetVersionableMap;
	}
	
	private void start(String methodName) {
		logger.debug("START - "  + methodName);
	}
	
	private void finish(String methodName) {
		logger.debug("FINISH - "  + methodName);
	}
	
	
	
	private void debug(String message) {
		logger.debug(message);
	}
	
	private void debug(String message,Throwable t) {
		logger.debug(message,t);
	}
	
	private void error(String methodName,Throwable t) {
		logger.debug("ERROR - "  + methodName,t);
	}
	
	@Override
	public String promoteWorkItems3(IWorkItemHandle[] workItemHandles,
			IBuildDefinitionHandle promotionBuildDefinitionHandle,
			boolean promoteBinary, boolean includeWorkItemChildren,
			boolean considerIgnoreChanges, boolean preflight)
			throws TeamRepositoryException {
		// By default don't ignore validation errors for impacted-type files.
		return promoteWorkItemsInNewThread(workItemHandles, promotionBuildDefinitionHandle, promoteBinary,
				includeWorkItemChildren, considerIgnoreChanges, false, preflight, false, null);
	}

	@Override
	public String promoteWorkItems5(IWorkItemHandle[] workItemHandles,
			IBuildDefinitionHandle promotionBuildDefinitionHandle,
			String[] properties) throws TeamRepositoryException
	{
		// Each flag is read only when the array is long enough, so a shorter properties array
		// leaves the missing flags false and the exclusions null.
		boolean promoteBinary = (properties.length > 0 && Boolean.parseBoolean(properties[0]));
		boolean includeWorkItemChildren = (properties.length > 1 && Boolean.parseBoolean(properties[1]));
		boolean considerIgnoreChanges = (properties.length > 2 && Boolean.parseBoolean(properties[2]));
		boolean preflight = (properties.length > 3 && Boolean.parseBoolean(properties[3]));
		boolean includeImpacted = (properties.length > 4 && Boolean.parseBoolean(properties[4]));
		// Index 5 holds the excluded impacted files as one space-separated string, for example "a
		// b c" gives three entries.
		String excludedImpactedFiles[] = (properties.length > 5) ? parseImpactedFileExclusions(properties[5]) : null;
		boolean ignoreValidationErrorForImpactedFiles = (properties.length > 6 && Boolean.parseBoolean(properties[6]));
		
		return promoteWorkItemsInNewThread(workItemHandles, promotionBuildDefinitionHandle, promoteBinary,
				includeWorkItemChildren, considerIgnoreChanges, ignoreValidationErrorForImpactedFiles, preflight,
				includeImpacted, excludedImpactedFiles);
	}
	
	private String[] parseImpactedFileExclusions(final String uuids)
	{
		if (uuids == null)
		{
			return null;
		}
		
		// Only spaces are delimiters; runs of spaces produce no empty entries, so "a  b" gives two
		// tokens and an empty string gives an empty array.
		final StringTokenizer tok = new StringTokenizer(uuids, " ");
		final String[] result = new String[tok.countTokens()];
		int next = 0;
		
		while (tok.hasMoreTokens())
		{
			result[next] = tok.nextToken();
			++next;
		}
		
		return result;
	}
	
	/**
	 * Runs the promotion on a new thread and returns the request id used to query its status.
	 */
	private String promoteWorkItemsInNewThread(final IWorkItemHandle[] workItemHandles,
			final IBuildDefinitionHandle promotionBuildDefinitionHandle,
			final boolean promoteBinary,
			final boolean includeWorkItemChildren, final boolean considerIgnoreChanges,
			final boolean ignoreValidationErrorForImpactedFiles, final boolean preflight,
			final boolean includeImpacted, final String[] excludedImpactedFiles)
			throws TeamRepositoryException
	{
		start("promoteWorkItems3");
		
		// Create the maps if they don't already exist.
		if (this.promotionProcessThreadMap == null)
			this.promotionProcessThreadMap = new HashMap<String,Thread>();
		if (this.promotionProcessErrorMap == null)
			this.promotionProcessErrorMap = new HashMap<String,Throwable>();
		if (this.promotionProcessResultMap == null) {
			this.promotionProcessResultMap = new HashMap<String,IObjectsResponse>();
		}
		//The request id is a combination of the user id, current time, and whether or not this is
		//	the preflight check, so that a real request and its preflight check get different ids.
		IContributor contributor = getContributor();
		// The user id and the millisecond clock are concatenated with no separator, so two
		// requests from the same user in the same millisecond get the same id and the later one
		// replaces the earlier one's map entries.
		final String requestId = "promoteWorkItems3_" + contributor.getUserId() +  System.currentTimeMillis() + (preflight ? "_preflight": "");
		this.debug("Request id: " + requestId);
		
		// Copy the current TeamServiceContext, but make sure no HTTP request info is copied.
		final TeamServiceContext tc = TeamServiceContext.duplicateContext();
		// The copied context is used after this request returns, so it must not refer to the
		// servlet request of the HTTP call that started the promotion.
		tc.setHttpServletRequest(null);

		Thread promotionThread = ThreadHelper.createThread(new Runnable() {
			public void run() {
				// Set the correct context for the user calling this service on the new promotion thread.
				TeamServiceContext previousContext = TeamServiceContext.setCurrent(tc);
				try {
					IObjectsResponse objectsResponse;
					objectsResponse = promoteWorkItemsInternal(workItemHandles,
							promotionBuildDefinitionHandle, promoteBinary,
							includeWorkItemChildren,
							considerIgnoreChanges, ignoreValidationErrorForImpactedFiles, preflight,
							includeImpacted, excludedImpactedFiles, null, null, false);
					// The result is stored outside the lock, while the error path stores its
					// values inside it.
					promotionProcessResultMap.put(requestId, objectsResponse) ;
				} catch (Throwable t) {
					// On failure the error is recorded and any partial result dropped together, so
					// a status query sees either the error or the result, not both.
					synchronized( promotionProcessLock ) {
						promotionProcessErrorMap.put(requestId, t) ;
						promotionProcessResultMap.remove(requestId);
					}
					error("An error occurred during promoteWorkItems3", t);
				} finally {
					TeamServiceContext.setCurrent(previousContext);
				}
			}
			}, "Promote Work Items", (IBaseServerDescriptionService)getService(IBaseServerDescriptionService.class));
		
			// The thread is registered and any stale error or result for this id is cleared before
			// the thread starts, so a status query can never see the thread missing from the map
			// while it is running.
			synchronized( promotionProcessLock ) {
				promotionProcessThreadMap.put(requestId, promotionThread);
				promotionProcessErrorMap.remove(requestId);
				promotionProcessResultMap.remove(requestId);
			}
			// Starting only after the map entry exists means the worker's result or error is
			// always written after the registration and cleanup above, never before it.
			promotionThread.start();
			finish("promoteWorkItems3");
		return requestId;
	}

		@Override
		public IObjectsResponse getPromoteWorkItemStatus(String requestId)
				throws TeamRepositoryException
		{
			String methodName = "getPromoteWorkItemStatus";
			start(methodName);
			debug("Get status for request id:" + requestId );
			boolean	promoteWorkItemInProgress = false;
			Throwable error = null;
			Thread promoteWorkItemThread = null;
			IObjectsResponse result = null;
			// The thread lookup, the liveness check, the error and the result are read under one
			// lock so they describe the same moment of the request.
			synchronized( promotionProcessLock  ) {
				promoteWorkItemThread = promotionProcessThreadMap.get( requestId );
				
				promoteWorkItemInProgress = ((promoteWorkItemThread == null) ? false : promoteWorkItemThread.isAlive());
				error = promotionProcessErrorMap.get(requestId);
				// A result is only returned once the thread has ended; while it is alive the
				// caller gets null and must poll again.
				if (!promoteWorkItemInProgress) {
					result = promotionProcessResultMap.get(requestId);
				}
			}
			// An error is rethrown before the cleanup below, so the error entry stays in the map
			// and every later query for this id throws the same error again.
			if( error != null ) {
				throw new TeamRepositoryException(error);
			}
			if( promoteWorkItemInProgress == true ) {
				debug( methodName + " - Still in progress...");
			} else {
					// Since we are no longer in progress, remove reference to the thread.
					promotionProcessThreadMap.remove( requestId );
					promotionProcessErrorMap.remove( requestId ) ;
					promotionProcessResultMap.remove(requestId);
			
					debug( methodName + " - Request has completed." );
			}
			finish(methodName);
			return result ;
		}
	/**
	 * @return the authenticated contributor
	 * @throws TeamRepositoryException
	 */
	protected IContributor getContributor() throws TeamRepositoryException {
		IContributorHandle contributorHandle = getAuthenticatedContributor();
		return (IContributor) ((IRepositoryItemService)getService(IRepositoryItemService.class)).
		fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
	}
    
	
	/*
	 * get the first error message which happened in action level
	 * parameter: IOperationReport
	 */
	private String getErrMsgInActionLevel(IOperationReport opReport)
	{
		String errMsg = null ;
		
		if( opReport != null )
		{
			IReportInfo[] rptInfos = opReport.getInfos() ;
			
			if(rptInfos != null && rptInfos.length > 0)
			{
				IReportInfo rptInfo = rptInfos[0] ;
				if( rptInfo != null )
				{
					if( rptInfo.getDescription() != null )
						errMsg = rptInfo.getDescription() ;
				}
			}
		}
		return errMsg;
	}

	/**
	 * Given a IChange, get its IVersionable handle
	 */
	private IVersionableHandle getVersionableHandle(IChange change)
	{
		// kind 0: no change
		if( change.kind() == 0 )
		{
			return null ;
		}
		// kind 16: deletion, only the before state exists
		else if( change.kind() == 16 )
		{
			return change.beforeState() ;
		}
		return change.afterState() ;
	}
	
	/*
	 * Get IVersionable handles from the given Change set
	 */
	private List<IVersionableHandle> getAllVersionablesFromChangeSet (IChangeSet changeSet) throws TeamRepositoryException
	{

		List<IVersionableHandle> versionableHandles = new ArrayList<IVersionableHandle>() ;	
		
		for (IChange change : changeSet.changes()) {
			IVersionableHandle versionableHandle = getVersionableHandle(change);
			
			if( versionableHandle != null )
			{
				versionableHandles.add(versionableHandle) ;
			}
		}
		return versionableHandles ;
	}
	
	/*
	 * If the given IVersionable is contained in the list, then return true ;
	 * Otherwise, return false ;
	 */
	private boolean isVersionableHandleInList( IVersionableHandle aVersionableHandle, List<IVersionableHandle> versionableHandles )
	{
		for(IVersionableHandle versionableHandle : versionableHandles)
		{	
			// Matching is by item id only, so different states of the same item count as the same
			// entry.
			if( aVersionableHandle.sameItemId(versionableHandle) )
			{
				return true ;
			}
		}
		return false ;
	}
	
	/*
     * Returns a version of versionable cache util that will cache the given versionables if the subcache has not been 
     * disabled. Otherwise it will not do any caching
     */
	private VersionableCacheUtility getVersionableCacheUtility() 
	{
		final String cacheKey = "VersionableCacheUtility";
		
		// When the subcache is enabled one caching utility is kept per thread cache, so repeated
		// fetches in the same promotion reuse fetched versionables.
		if (EnterpriseThreadCache.isSubcacheEnabled("com.ibm.team.enterprise.promotion.common.IPromotionService")) {
			VersionableCacheUtility util = 
				(VersionableCacheUtility)EnterpriseThreadCache.get("com.ibm.team.enterprise.promotion.common.IPromotionService", cacheKey);
			
			if (util == null) {
				util = new VersionableCacheUtility(new HashMap<>());
				EnterpriseThreadCache.put("com.ibm.team.enterprise.promotion.common.IPromotionService", cacheKey, util);
			}
			
			return util;
		}
		
        // The shared instance is built with a null cache and is used whenever the subcache is
        // disabled.
        return nonCachingVersionableCacheUtility;
	}
	
	/**
	 * Wraps an output build file so it can key a map by its build file, build path and type rather
	 * than by object identity.
	 */
	class OutputBuildFileCacheable 
	{
		private final IOutputBuildFile outputBuildFile;

		public OutputBuildFileCacheable(IOutputBuildFile outputBuildFile) 
	    {
			this.outputBuildFile = outputBuildFile;
		}

		public IOutputBuildFile getOutputBuildFile() {
			return outputBuildFile;
		}

		@Override
		public int hashCode() 
		{
			final int prime 	= 31;
	        int result 			= 1;
	        
	        // A wrapper around null hashes to 1, which agrees with equals treating two null
	        // wrappers as equal.
	        if (this.outputBuildFile != null) 
	        {
	        	final String buildFile 	= this.outputBuildFile.getBuildFile();
	        	final String buildPath	= this.outputBuildFile.getBuildPath();
	        	final String type 		= this.outputBuildFile.getType();
	        	
	            result = prime * result + ((buildFile == null) ? 0 : buildFile.hashCode());
	            result = prime * result + ((buildPath == null) ? 0 : buildPath.hashCode());
	            result = prime * result + ((type == null) ? 0 	: type.hashCode());
	        }
	        
	        return result;
			
		}

		@Override
		public boolean equals(Object obj) 
		{
			if (this == obj) 
				return true;
			if (obj == null) 
				return false;
			if (getClass() != obj.getClass()) 
				return false;
			
			final OutputBuildFileCacheable other = (OutputBuildFileCacheable) obj;
			
			/* Check to see if both null */
			if (outputBuildFile == null && other.getOutputBuildFile() == null) 
	        	return true;
			/* If one is still null and the other is not */
	        else if ((outputBuildFile == null || other.getOutputBuildFile() == null))
	        	return false;
	        else 
	        { 	/* lastly if both are not null we need to go on with our final compare */
	        	final String buildFile 	= this.outputBuildFile.getBuildFile();
	        	final String buildPath	= this.outputBuildFile.getBuildPath();
	        	final String type 		= this.outputBuildFile.getType();
	        	
				if (buildFile == null) 
				{
					if (other.getOutputBuildFile().getBuildFile() != null)
						return false;
				} 
				else if (!buildFile.equals(other.getOutputBuildFile().getBuildFile()))
				{
					return false;
				}
				
				if (buildPath == null) 
				{
					if (other.getOutputBuildFile().getBuildPath() != null)
						return false;
				} 
				else if (!buildPath.equals(other.getOutputBuildFile().getBuildPath()))
				{
					return false;
				}
				
				if (type == null) 
				{
					if (other.getOutputBuildFile().getType() != null)
						return false;
				} 
				else if (!type.equals(other.getOutputBuildFile().getType()))
				{
					return false;
				}
	        }			
			
			return true;
		}
		
	}

	/**
	 * Retrieves the build maps of the buildable files that produce the parser outputs of the given build map,
	 * 	unless those parser outputs were already looked up.
	 * The passed in parserOutputAndBuildableFilesMap and buildableFileAndBuildMapMap are updated
	 * 	with the retrieved information.
	 * 
	 * @throws TeamRepositoryException 
	 */
	private void retrieveBuildMapsForParserOutputs (IBuildDefinitionHandle buildDefinitionHandle,
				IBuildMap buildMap, 
				Map<OutputBuildFileCacheable, Set<UUID>> parserOutputAndBuildableFilesMap, 
				Map<UUID, IBuildMap> buildableFileAndBuildMapMap) throws TeamRepositoryException {
		
		List<IOutputBuildFileHandle> parserOutputHandles 	= buildMap.getParserOutputs();
		 
		for (Iterator<IOutputBuildFileHandle> iterator = parserOutputHandles.iterator(); iterator.hasNext(); )
		{
			// The handles are cast to full output build files, so the build map must have been
			// fetched completely.
			final IOutputBuildFile parserOutput = (IOutputBuildFile) iterator.next();
			final OutputBuildFileCacheable parserOutputCacheable = new OutputBuildFileCacheable(parserOutput);
			
			Set<UUID> buildableFileUUIDs = parserOutputAndBuildableFilesMap.get(parserOutputCacheable);
			// A parser output already in the map was queried before, which stops repeated queries
			// and ends recursion on cycles.
			if(buildableFileUUIDs == null)
			{
				recursivelyRetrieveBuildMapsForParserOutputs(buildDefinitionHandle,  parserOutputCacheable,
						  parserOutputAndBuildableFilesMap, buildableFileAndBuildMapMap);
			}

		}
	}
	
	/**
	 * A helper method that queries the buildable files producing the given parser output and retrieves
	 * 	their build maps, recursing into the parser outputs of each newly retrieved build map.
	 * @throws TeamRepositoryException 
	 */
	private void recursivelyRetrieveBuildMapsForParserOutputs (IBuildDefinitionHandle buildDefinitionHandle,				
			OutputBuildFileCacheable parserOutputCacheable, 
			Map<OutputBuildFileCacheable, Set<UUID>> parserOutputAndBuildableFilesMap, 
			Map<UUID, IBuildMap> buildableFileAndBuildMapMap) throws TeamRepositoryException {
			
			Set<UUID> buildableFileUUIDs =  BuildMapQueries.queryBuildableFilesForParserOutput(
					buildDefinitionHandle, parserOutputCacheable.getOutputBuildFile(), 
					(IQueryService)getService(IQueryService.class));
			
			// The output is recorded before recursing, even when no buildable file produces it, so
			// it is never queried twice.
			parserOutputAndBuildableFilesMap.put(parserOutputCacheable, buildableFileUUIDs);
	
			if (buildableFileUUIDs.size() > 0) 
			{
				IBuildMap buildMap;
				final IBuildMapService buildMapService = (IBuildMapService)getService(IBuildMapService.class);
	
				for(Iterator<UUID> uuidIterator = buildableFileUUIDs.iterator(); uuidIterator.hasNext();)
				{
					UUID buildableFileUUID = uuidIterator.next();			
				
					// A buildable file whose build map is already fetched is skipped, which also
					// prevents endless recursion between build maps that reference each other.
					if (!buildableFileAndBuildMapMap.containsKey(buildableFileUUID))
					{

						IBuildMapHandle buildMapHandle = buildMapService.getBuildMapHandle(buildableFileUUID, 
													buildDefinitionHandle.getItemId());
						buildMap = buildMapService.fetchComplete(buildMapHandle);
						buildableFileAndBuildMapMap.put(buildableFileUUID, buildMap );

						retrieveBuildMapsForParserOutputs(buildDefinitionHandle, buildMap, 
								parserOutputAndBuildableFilesMap,buildableFileAndBuildMapMap);
					}
				}
			}
	}
	/**
	 * A utility method to get the string format from the given outputBuildFile
	 * 
	 * @param outputBuildFile the output build file to format
	 * @return the build path followed by the build file
	 */
	private String formatOutput(IOutputBuildFile outputBuildFile) {
		// Sequential files are shown as path.file, others as path(file); a null path prints as
		// "null".
		if (outputBuildFile.isSequential())
			return new StringBuilder(String.valueOf(outputBuildFile.getBuildPath())).append('.')
					.append(outputBuildFile.getBuildFile()).toString();
		else
			return new StringBuilder(String.valueOf(outputBuildFile.getBuildPath()))
					.append('(').append(outputBuildFile.getBuildFile())
					.append(')').toString();
	}
	
	private List<IBuildProperty> saveLinkedArtifactsInBuildProperties(Map<UUID,IVersionable> linkedBuildableFileMap)
	{
		// save linked build artifacts in build properties
	    Collection<IVersionable> linkedBuildableFiles = linkedBuildableFileMap.values() ;
	    List<IBuildProperty> buildProperties = 
	    	Util.convertBuildableFilesToProperties(linkedBuildableFiles.toArray(new IVersionableHandle[linkedBuildableFiles.size()]), "team.enterprise.promotion.linkedTypePromotedFiles");
	    
	    return buildProperties;
	}
	
	private List<IBuildProperty> saveImpactedBuildableFilesInBuildProperties(Set<UUID> allImpactedFileUuids)
	{
		// save impacted build artifacts in build properties
		List<IBuildProperty> buildProperties =  
			Util.convertUUIDsToProperties(allImpactedFileUuids.toArray(new UUID[allImpactedFileUuids.size()]), 
				"team.enterprise.promotion.impactedTypePromotedFiles");

		return buildProperties;
	}

	/**
	 * Runs a deliver preview of the given change sets from the source stream to the target stream.
	 * 
	 * @param changeSets the change sets to deliver.
	 * @param sourceStream to deliver from.
	 * @param targetStream to deliver to.
	 * @return a DeliveringPreviewResult recording whether the delivery would introduce a gap or conflicts,
	 * 	and the exception thrown, if any.
	 */
	protected DeliveringPreviewResult deliverPreview(IChangeSet[] changeSets, IWorkspaceHandle sourceStream, IWorkspaceHandle targetStream) {
		DeliveringPreviewResult result = new DeliveringPreviewResult();
		
		// Deliver preview; if the changeSets are ordered OK, no exception should be thrown.
		try {
			((IScmService) getService(IScmService.class)).deliverCombined2(
				sourceStream,
				1,
				null,
				targetStream,
				new IBaselineHandle[0],
				changeSets,
				null,
				null,
				null,
				null);
		} catch (GapException e) {
			result.introduceGap = true;
			result.exception = e;
		} catch (DeliveryIntroducesConflictsException e) {
			result.introduceConflictAtTarget = true;
			result.exception = e;
		} catch (OutstandingConflictsException e) {
			result.hasConflictAtSource = true;
			result.exception = e;
		} catch (TeamRepositoryException e) {
			result.exception = e;
		}
		
		return result;
	}
	
	/**
	 * A simple class to encapsulate the result of the deliver preview.
	 */
	class DeliveringPreviewResult {
		protected boolean introduceGap = false;
		protected boolean hasConflictAtSource = false;
		protected boolean introduceConflictAtTarget = false;
		
		protected TeamRepositoryException exception = null;
	}
}
