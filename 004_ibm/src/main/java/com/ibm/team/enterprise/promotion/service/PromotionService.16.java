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
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import java.util.ArrayList;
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

	public static Log logger = LogFactory.getLog(PromotionService.class);

	// a temp cache to store the request and the actual thread
	private Map<String, Thread> promotionProcessThreadMap;

	// a temp cache to store the error  request
	private Map<String, Throwable> promotionProcessErrorMap;

	// a temp cache to store the result of the request
	private Map<String, IObjectsResponse> promotionProcessResultMap;

	// a shared lock used to be synchronized during some critical operations on the above three temp caches.
	private final Object promotionProcessLock = new Object();

	private boolean _moreDebug = false;

	/**
	 * Non-caching {@link VersionableCacheUtility}, used when the
	 * {@link EnterpriseThreadCache} subcache for this service is not enabled.
	 */
	private static final VersionableCacheUtility nonCachingVersionableCacheUtility = new VersionableCacheUtility(null);

	@Override
	public String promoteWorkItems5(IWorkItemHandle[] workItemHandles,
			IBuildDefinitionHandle promotionBuildDefinitionHandle, String[] properties)
			throws TeamRepositoryException {
		// Flags are read by position in properties; any missing trailing entry counts as false, or
		// as no exclusions for index 5. An empty array turns every option off.
		final boolean promoteBinary = properties.length > 0 && Boolean.parseBoolean(properties[0]);
		final boolean includeWorkItemChildren = properties.length > 1 && Boolean.parseBoolean(properties[1]);
		final boolean considerIgnoreChanges = properties.length > 2 && Boolean.parseBoolean(properties[2]);
		boolean preflight = properties.length > 3 && Boolean.parseBoolean(properties[3]);
		final boolean includeImpacted = properties.length > 4 && Boolean.parseBoolean(properties[4]);
		String[] excludedImpactedFiles = properties.length > 5 ?
				parseImpactedFileExclusions(properties[5]) : null;
		final boolean ignoreValidationErrorForImpactedFiles = properties.length > 6 && Boolean.parseBoolean(properties[6]);

		return promoteWorkItemsInNewThread(workItemHandles, promotionBuildDefinitionHandle,
				promoteBinary, includeWorkItemChildren, considerIgnoreChanges, ignoreValidationErrorForImpactedFiles, preflight,
				includeImpacted, excludedImpactedFiles);
	}

	/**
	 * Splits a space-separated list into tokens; e.g. "a  b" gives ["a", "b"] because repeated
	 * spaces yield no empty tokens. A null input gives null and a blank one gives an empty array.
	 */
	private String[] parseImpactedFileExclusions(String uuids) {
		if (uuids == null) {
			return null;
		}

		StringTokenizer tok = new StringTokenizer(uuids, " ");
		String[] result = new String[tok.countTokens()];
		int next = 0;
		while (tok.hasMoreTokens()) {
			result[next] = tok.nextToken();
			next ++;
		}
		return result;
	}

	private String promoteWorkItemsInNewThread(final IWorkItemHandle[] workItemHandles,
			final IBuildDefinitionHandle promotionBuildDefinitionHandle,
			final boolean promoteBinary, final boolean includeWorkItemChildren,
			final boolean considerIgnoreChanges,
			final boolean ignoreValidationErrorForImpactedFiles,
			final boolean preflight, final boolean includeImpacted,
			final String[] excludedImpactedFiles)
					throws TeamRepositoryException {
		String apiName = "promoteWorkItems3"; //$NON-NLS-1$
		start(apiName);

		// Note that the promotionProcessThreadMap and the promotionProcessErrorMap
		// need to be shared between the main server thread and the newly spawned/forked off thread.
		if(promotionProcessThreadMap == null){
			promotionProcessThreadMap = new HashMap<String, Thread>();
		}
		if(promotionProcessErrorMap == null){
			promotionProcessErrorMap = new HashMap<String, Throwable>();
		}
		if(promotionProcessResultMap == null){
			promotionProcessResultMap = new HashMap<String, IObjectsResponse>();
		}

		IContributor contributor = getContributor();
		// The id joins the API name, the caller's user id with no separator, the current
		// millisecond and an optional "_preflight" suffix; e.g. user "bob" at 1700000000000 gives
		// "promoteWorkItems3_bob1700000000000". Two requests by one user in the same millisecond
		// with the same preflight flag get the same id and share map entries.
		final String requestId = apiName + "_" + contributor.getUserId() + System.currentTimeMillis() + (preflight ? "_preflight" : "");
		debug("Request id: " + requestId); //$NON-NLS-1$

		// Duplicate the TeamServiceContext
		final TeamServiceContext tc = TeamServiceContext.duplicateContext();
		// The copied context outlives the servlet request, so the request reference is cleared
		// before the context is handed to the worker thread.
		tc.setHttpServletRequest(null);

		Thread thread = ThreadHelper.createThread(
				new Runnable() {
					public void run() {
						// The worker runs under the copied caller context, and the finally block
						// restores the thread's earlier context whether promotion succeeds or
						// fails.
						TeamServiceContext previousContext = TeamServiceContext.setCurrent(tc);
						try {
							IObjectsResponse objectsResponse =
								promoteWorkItemsInternal(workItemHandles, promotionBuildDefinitionHandle, promoteBinary,
									includeWorkItemChildren, considerIgnoreChanges,
									ignoreValidationErrorForImpactedFiles, preflight,
									includeImpacted, excludedImpactedFiles,
									null, null, false, null);
							promotionProcessResultMap.put(requestId, objectsResponse);
						} catch (Throwable t) {
							// Note that we don't need to wrap the expcetion into a TeamRepositoryException.
							// We can just store t into a map here, then in the later method call, simply
							// throw the t if found.
							synchronized(promotionProcessLock){
								promotionProcessErrorMap.put(requestId, t);
								promotionProcessResultMap.remove(requestId);
							}
							error("An error occurred during promoteWorkItems3", t);
							return;
						} finally {
							TeamServiceContext.setCurrent(previousContext);
						}
					}
				},
				"Promote Work Items", //$NON-NLS-1$
				(IBaseServerDescriptionService)getService(IBaseServerDescriptionService.class));

		// record the above created thread with the given requestId in the map.
		synchronized (promotionProcessLock) {
			// Stale error and result entries are cleared under the lock before the thread starts,
			// so a status poll never sees output left over from an earlier request with the same
			// id.
			promotionProcessThreadMap.put(requestId, thread);
			promotionProcessErrorMap.remove(requestId);
			promotionProcessResultMap.remove(requestId);
		}
		// The thread is started only after it is recorded in the map; a status call made right
		// after this method returns therefore finds the thread and reports the request as in
		// progress rather than finished with no result.
		thread.start();

		finish(apiName);
		return requestId;
	} // promoteWorkItemsInNewThread


	@Override
	public IObjectsResponse getPromoteWorkItemStatus(final String requestId) throws TeamRepositoryException {
		String methodName = "getPromoteWorkItemStatus";
		start(methodName);
		debug("Get status for request id:"+requestId);

		boolean inProgress = false;
		Throwable error = null;
		Thread promoteWorkItemThread = null;
		IObjectsResponse result = null;

		// sync on the lock to get what is needed from the maps
		synchronized(promotionProcessLock){
			promoteWorkItemThread = promotionProcessThreadMap.get(requestId);
			// A request is in progress only while its thread is alive; an unknown id counts as
			// finished and yields a null result.
			inProgress = promoteWorkItemThread != null && promoteWorkItemThread.isAlive();
			error = promotionProcessErrorMap.get(requestId);
			// The result is read only once the thread has ended, so a caller never gets a partial
			// result while work continues.
			if (!inProgress) {
				// no longer in process
				result = promotionProcessResultMap.get(requestId);
			}
		}

		// A stored error is thrown on every poll and the maps are not cleared on this path, so the
		// same error repeats for as long as it is stored.
		if (error !=  null) {
			throw new TeamRepositoryException(error);
		}
		if (inProgress) {
			debug(methodName + " - Still in progress...");
		} else {
			// clear values in the maps
			promotionProcessThreadMap.remove(requestId);
			promotionProcessErrorMap.remove(requestId);
			promotionProcessResultMap.remove(requestId);
			debug(methodName + " - Request has completed.");
		}

		finish(methodName);
		return result;
	}


	protected IContributor getContributor() throws TeamRepositoryException {
		IContributorHandle contributorHandle = getAuthenticatedContributor();
		IRepositoryItemService ris = ((IRepositoryItemService)getService(IRepositoryItemService.class));
		IContributor contributor = (IContributor) ris.fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
		return contributor;
	} // getContributor


	private String getErrMsgInActionLevel(IOperationReport opReport) {
		if (opReport != null) {
			// just get the first one available
			IReportInfo[] reportInfos = opReport.getInfos();
			if (reportInfos != null && reportInfos.length > 0) {
				IReportInfo reportInfo = reportInfos[0];
				if (reportInfo != null && reportInfo.getDescription() != null) {
					return reportInfo.getDescription();
				}
			}
		}
		return null;
	} // getErrMsgInActionLevel

	private IVersionableHandle getVersionableHandle(IChange change) {
		// A change of kind 0 yields no versionable and is left out by the caller.
		if (change.kind() == 0) {
			return null;
		}

		// for this kind of change, use the state before the change
		if (change.kind() == 16) {
			return change.beforeState();
		}

		return change.afterState();
	}

	private List<IVersionableHandle> getAllVersionablesFromChangeSet(IChangeSet changeSet) throws TeamRepositoryException
	{
		List<IVersionableHandle> versionableHandles = new ArrayList<IVersionableHandle>();

		for (IChange change : changeSet.changes()) {
			IVersionableHandle versionableHandle = getVersionableHandle(change);
			if (versionableHandle != null) {
				versionableHandles.add(versionableHandle);
			}
		}

		return versionableHandles;
	} // getAllVersionablesFromChangeSet

	private boolean isVersionableHandleInList(IVersionableHandle aVersionableHandle, List<IVersionableHandle> versionableHandles) {
		for (IVersionableHandle versionableHandle : versionableHandles) {
			// ignore the version when checking
			if (aVersionableHandle.sameItemId(versionableHandle)) {
				return true;
			}
		}
		return false;
	} // isVersionableHandleInList

	/**
	 * Retrieve the {@link VersionableCacheUtility} for the current thread.
	 * If the {@link EnterpriseThreadCache} has the subcache enabled for the
	 * current interface, store or retrieve a {@link VersionableCacheUtility}
	 * there; otherwise use the non-caching one.
	 *
	 * @return A new or previously created {@link VersionableCacheUtility}
	 */
	private VersionableCacheUtility getVersionableCacheUtility() {
		String cacheKey = "VersionableCacheUtility";
		// With the subcache enabled, one utility is created per thread cache and reused on later
		// calls; otherwise the shared instance built with no map is returned.
		if (EnterpriseThreadCache.isSubcacheEnabled(IPromotionService.class.getName())) {
			VersionableCacheUtility util =
					(VersionableCacheUtility)EnterpriseThreadCache.get(IPromotionService.class.getName(), cacheKey);
			if (util == null) {
				util = new VersionableCacheUtility(new HashMap<>());
				EnterpriseThreadCache.put(IPromotionService.class.getName(), cacheKey, util);
			}
			return util;
		}
		else {
			return nonCachingVersionableCacheUtility;
		}
	}

	/**
	 * Walks each parser output of the build map once. An output already in the map, even one with
	 * an empty set, is skipped, which stops cycles between build maps.
	 */
	private void retrieveBuildMapsForParserOutputs(IBuildDefinitionHandle buildDefinitionHandle,
			IBuildMap buildMap,
			Map<OutputBuildFileCacheable, Set<UUID>> parserOutputAndBuildableFilesMap,
			Map<UUID, IBuildMap> buildableFileAndBuildMapMap)
					throws TeamRepositoryException
	{
		List<IOutputBuildFileHandle> parserOutputHandles = buildMap.getParserOutputs();
		for (IOutputBuildFileHandle parserOutputHandle : parserOutputHandles) {

			// The handle is cast straight to the full item, so the parser outputs must already be
			// fetched with the build map.
			IOutputBuildFile parserOutput = (IOutputBuildFile)parserOutputHandle;
			OutputBuildFileCacheable parserOutputCacheable = new OutputBuildFileCacheable(parserOutput);
			Set<UUID> buildableFileUUIDs = parserOutputAndBuildableFilesMap.get(parserOutputCacheable);
			if (buildableFileUUIDs == null) {
				recursivelyRetrieveBuildMapsForParserOutputs(buildDefinitionHandle,
						parserOutputCacheable,
						parserOutputAndBuildableFilesMap,
						buildableFileAndBuildMapMap);
			}
		}
	}

	/**
	 * The buildable files for the output are stored before any recursion, so later visits of the
	 * same output stop at the lookup in the caller. Each build map is fetched at most once per
	 * buildable file UUID, and the recursion depth follows the chain of build maps.
	 */
	private void recursivelyRetrieveBuildMapsForParserOutputs(IBuildDefinitionHandle buildDefinitionHandle,
			OutputBuildFileCacheable parserOutputCacheable,
			Map<OutputBuildFileCacheable, Set<UUID>> parserOutputAndBuildableFilesMap,
			Map<UUID, IBuildMap> buildableFileAndBuildMapMap)
					throws TeamRepositoryException
	{
		Set<UUID> buildableFileUUIDs = BuildMapQueries.queryBuildableFilesForParserOutput(buildDefinitionHandle,
				parserOutputCacheable.getOutputBuildFile(),
				(IQueryService)getService(IQueryService.class));
		parserOutputAndBuildableFilesMap.put(parserOutputCacheable, buildableFileUUIDs);

		if (buildableFileUUIDs.size() <= 0)
			return;

		IBuildMapService buildMapService = (IBuildMapService)getService(IBuildMapService.class);

		// cache buildmap for every buildableFile found
		for (UUID buildableFileUUID : buildableFileUUIDs) {
			if (!buildableFileAndBuildMapMap.containsKey(buildableFileUUID)) {

				// fetch the build map
				IBuildMapHandle buildMapHandle = buildMapService.getBuildMapHandle(buildableFileUUID, buildDefinitionHandle.getItemId());
				IBuildMap buildMap = buildMapService.fetchComplete(buildMapHandle);

				// cache it for buildableFileUUID
				buildableFileAndBuildMapMap.put(buildableFileUUID, buildMap);

				// now recursively build caches for all of the parser outputs of this build map
				retrieveBuildMapsForParserOutputs(buildDefinitionHandle, buildMap, parserOutputAndBuildableFilesMap, buildableFileAndBuildMapMap);
			}
		}
	}

	/**
	 * Sequential files are written as path.file, others as path(file); e.g. path "A.B" and file
	 * "C" give "A.B.C" or "A.B(C)".
	 */
	private String formatOutput(IOutputBuildFile outputBuildFile) {
		if (outputBuildFile.isSequential()) {
			return outputBuildFile.getBuildPath() + '.' + outputBuildFile.getBuildFile(); // dotted format
		} else {
			return outputBuildFile.getBuildPath() + '(' + outputBuildFile.getBuildFile() + ')'; // non-sequential: member in parentheses
		}
	}

	private List<IBuildProperty> saveLinkedArtifactsInBuildProperties(Map<UUID, IVersionable> linkedBuildableFileMap){
		Collection<IVersionable> linkedBuildableFiles = linkedBuildableFileMap.values();
		return Util.convertBuildableFilesToProperties( linkedBuildableFiles.toArray(new IVersionableHandle[linkedBuildableFiles.size()]),
			 "team.enterprise.promotion.linkedTypePromotedFiles");
	}

	/**
	 * Save impacted buildable files in build properties.
	 * @param allImpactedFileUuids
	 * @return
	 */
	private List<IBuildProperty> saveImpactedBuildableFilesInBuildProperties(Set<UUID> allImpactedFileUuids) {
		return Util.convertUUIDsToProperties(allImpactedFileUuids.toArray(new UUID[allImpactedFileUuids.size()]),
				"team.enterprise.promotion.impactedTypePromotedFiles");
	}

	private boolean isMoreDebug() {
		return _moreDebug;
	}

	private void setIsMoreDebug(boolean _moreDebug) {
		this._moreDebug = _moreDebug;
	}

	/**
	 * Extra debug text is logged at warn level.
	 */
	private void moreDebug(String string) {
		logger.warn(string);
	}

	/**
	 * Map key that compares output files by build file, build path and type, never by object
	 * identity, so separately fetched copies of one output hit the same entry.
	 */
	class OutputBuildFileCacheable {

		private final IOutputBuildFile outputBuildFile;

		public OutputBuildFileCacheable(IOutputBuildFile outputBuildFile) {
			super();
			this.outputBuildFile = outputBuildFile;
		}

		public IOutputBuildFile getOutputBuildFile() {
			return outputBuildFile;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			if (outputBuildFile != null) {
				String buildFile = outputBuildFile.getBuildFile();
				String buildPath = outputBuildFile.getBuildPath();
				String type = outputBuildFile.getType();

				result = prime * result + ((buildFile == null) ? 0 : buildFile.hashCode());
				result = prime * result + ((buildPath == null) ? 0 : buildPath.hashCode());
				result = prime * result + ((type == null) ? 0 : type.hashCode());
			}
			return result;
		}

		@Override
		public boolean equals(Object obj) {

			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			OutputBuildFileCacheable other = (OutputBuildFileCacheable) obj;

			// Two keys that both wrap null are equal; a null and a non-null wrapper never are.
			if (outputBuildFile == null && other.getOutputBuildFile() == null) {
				return true;
			} else if (outputBuildFile != null && other.getOutputBuildFile() != null) {

				String buildFile = outputBuildFile.getBuildFile();
				String buildPath = outputBuildFile.getBuildPath();
				String type = outputBuildFile.getType();

				if (buildFile == null) {
					if (other.getOutputBuildFile().getBuildFile() != null)
						return false;
				} else if (!buildFile.equals(other.getOutputBuildFile().getBuildFile()))
					return false;

				if (buildPath == null) {
					if (other.getOutputBuildFile().getBuildPath() != null)
						return false;
				} else if (!buildPath.equals(other.getOutputBuildFile().getBuildPath()))
					return false;

				if (type == null) {
					if (other.getOutputBuildFile().getType() != null)
						return false;
				} else if (!type.equals(other.getOutputBuildFile().getType()))
					return false;

				return true;
			}

			return false;
		}

	}

	class DeliveringPreviewResult {
		protected boolean introduceGap = false;
		protected boolean hasConflictAtSource = false;
		protected boolean introduceConflictAtTarget = false;
		protected TeamRepositoryException exception = null;

	};

	static final ValidationBuildMapResult SUCCESS = new ValidationBuildMapResult(true);
} // PromotionService
