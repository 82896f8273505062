package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.build.internal.common.ITeamBuildService;
import com.ibm.team.enterprise.build.buildmap.common.IBuildMapService;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMapHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.util.BuildMapUtil;
import com.ibm.team.enterprise.internal.promotion.common.PromotionParameters;
import com.ibm.team.enterprise.internal.promotion.service.nls.Messages;
import com.ibm.team.enterprise.promotion.common.IPromotableFile;
import com.ibm.team.enterprise.promotion.common.IPromotableResource;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.PromotionException;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfo;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfoUtil;
import com.ibm.team.enterprise.services.common.utils.ConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.IConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.VersionableCacheUtility;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.util.ThreadHelper;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.teamz.internal.langdef.common.helper.StringHelperUtil;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.ibm.team.build.common.model.BuildState;
import com.ibm.team.build.common.model.BuildStatus;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFileHandle;
import com.ibm.team.enterprise.build.common.DependencyBuildPropertyFactory;
import com.ibm.team.enterprise.internal.promotion.common.PromotableFile;
import com.ibm.team.enterprise.internal.promotion.common.PromotableResource;
import com.ibm.team.enterprise.internal.promotion.service.Util;
import com.ibm.team.enterprise.promotion.common.IPromotionParameters;
import com.ibm.team.enterprise.services.common.utils.Utils;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import java.util.Hashtable;
import com.ibm.icu.util.Calendar;
import com.ibm.team.build.common.BuildItemFactory;
import com.ibm.team.build.internal.common.helper.BuildLabelHelper;
import com.ibm.team.build.internal.service.IInternalTeamBuildService;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildFile;
import com.ibm.team.enterprise.internal.promotion.common.helper.ValidationHelper;
import com.ibm.team.enterprise.promotion.common.IPromotedComponentMetadata;
import com.ibm.team.enterprise.promotion.common.build.PromotionBuildPropertyFactory;
import com.ibm.team.enterprise.promotion.common.report.IPromotionReport;
import com.ibm.team.enterprise.promotion.common.util.PromotedMetadata;
import com.ibm.team.enterprise.promotion.common.util.PromotedMetadataUtil;
import com.ibm.team.enterprise.scd.internal.common.IScdService;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IResourceDefinition;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.service.IImpersonationService;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import com.ibm.team.build.common.model.IBuildConfigurationElement;
import com.ibm.team.build.common.model.IBuildEngine;
import com.ibm.team.build.common.model.IConfigurationProperty;
import com.ibm.team.build.internal.common.model.dto.IBuildResultRecord;
import com.ibm.team.enterprise.build.common.IBuildUtility;
import com.ibm.team.enterprise.internal.process.common.AdditionalProcessDataParameter;
import com.ibm.team.enterprise.process.common.IAdditionalProcessDataParameter;
import com.ibm.team.enterprise.scd.common.model.IScanConfiguration;
import com.ibm.team.enterprise.scd.internal.common.IScdQueryService;
import com.ibm.team.enterprise.systemdefinition.common.util.ItemHandleAwareHashSet;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IProcessReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareLinkedHashSet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;
import com.ibm.team.enterprise.internal.process.common.RequireWorkItemStatesProcessDataParameter;
import com.ibm.team.enterprise.internal.promotion.common.process.ProcessConstants;
import com.ibm.team.enterprise.internal.promotion.service.PromotionRequireWorkItemStatesMessageProvider;
import com.ibm.team.enterprise.internal.promotion.service.report.XMLPreflightReport;
import com.ibm.team.enterprise.process.common.IPreconditionReport;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.repository.common.PermissionDeniedException;
import org.eclipse.core.runtime.IProgressMonitor;
import com.ibm.team.build.common.model.IBuildRequest;
import com.ibm.team.enterprise.build.buildmap.common.model.query.BaseBuildMapQueryModel;
import com.ibm.team.enterprise.build.buildmap.common.model.util.InListIteratorAdapter;
import com.ibm.team.enterprise.common.EnterpriseThreadCache;
import com.ibm.team.enterprise.internal.promotion.service.report.WorkItemReport;
import com.ibm.team.enterprise.promotion.common.PromotionChangeEventHelper;
import com.ibm.team.enterprise.promotion.common.PromotionPreconditionException;
import com.ibm.team.enterprise.promotion.common.PromotionPreconditionOverruleException;
import com.ibm.team.enterprise.promotion.common.build.PropertyParser;
import com.ibm.team.enterprise.promotion.common.util.PromotionBuildUtil;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import java.util.HashSet;
import java.util.Set;
import org.eclipse.core.runtime.IStatus;
import com.ibm.team.enterprise.build.buildmap.common.model.util.BuildMapQueries;
import com.ibm.team.enterprise.internal.promotion.common.DeliveryContext;
import com.ibm.team.enterprise.promotion.common.report.info.ChangeSetNotInStreamErrorInfo;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinitionHandle;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.scm.common.DeliveryIntroducesConflictsException;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.OutstandingConflictsException;
import java.net.URISyntaxException;
import java.util.Iterator;
import com.ibm.team.enterprise.promotion.common.report.info.ComponentNotInStreamErrorInfo;
import com.ibm.team.scm.common.dto.IAcceptCombinedUpdateReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesComponentReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesReport;
import com.ibm.team.scm.common.dto.IConsolidatedItemChanges;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReport;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReportList;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.IScmQueryService;
import java.util.Collections;
import org.eclipse.core.runtime.Status;
import com.ibm.team.enterprise.build.buildmap.common.model.BuildMap;
import com.ibm.team.enterprise.systemdefinition.common.model.IScopedProperty;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.build.internal.common.ITeamBuildRequestService;
import com.ibm.team.enterprise.internal.build.preprocess.service.EnterpriseHFSBuild;
import com.ibm.team.enterprise.promotion.common.report.info.DeliverChangeSetsErrorInfo;
import com.ibm.team.enterprise.promotion.common.report.info.IErrorInfo;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.enterprise.promotion.common.report.info.ErrorInfo;
import com.ibm.team.scm.service.IScmItemService;
import java.util.Collection;
import com.ibm.team.enterprise.automation.common.internal.summary.NodeFactory;
import com.ibm.team.enterprise.automation.common.summary.IAdditionalOutputsNode;
import com.ibm.team.enterprise.automation.common.summary.INode;
import com.ibm.team.enterprise.automation.common.summary.ISummaryNode;
import com.ibm.team.enterprise.automation.common.summary.IWorkItemNode;
import com.ibm.team.enterprise.internal.promotion.service.report.SummaryPromotionReport;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import java.util.Comparator;
import com.ibm.team.build.common.model.query.IBaseBuildEngineQueryModel;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.build.common.model.IBuildDefinitionInstance;
import com.ibm.team.enterprise.promotion.common.build.ComponentListPropertyParser;
import com.ibm.team.enterprise.promotion.common.build.IComponentListProperty;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import com.ibm.team.scm.common.dto.IGapDescription;
import java.util.StringTokenizer;

/**
 * Promotion service. Builds promotion parameters from build results or build definitions, and
 * walks the folder tree to create temporary build maps and promotable resources for each file.
 */
/**
 * Server-side promotion service. Every public entry point funnels into promoteWorkItemsInternal,
 * which validates the inputs, builds a report and runs the promotion under process advice or with
 * a no-op advice pass first.
 */
/**
 * Server-side promotion service. Moves work items' change sets from a source stream to a target
 * stream and may then request a promotion build for the affected buildable files.
 */
public class PromotionService extends AbstractService implements IPromotionService {

	private static final String MORE_DEBUG = "team.enterprise.promotion.moreDebug"; //$NON-NLS-1$
	public static final String SKIP_FIX_TO_AVOID_UNNECESSARY_TEMPORARY_BUILDMAPS = "team.enterprise.promotion.skipFixToAvoidUnnecessaryTemporaryBuildmaps"; //$NON-NLS-1$
	public static final String PROMOTED_INFO_PROPERTY = "com.ibm.team.enterprise.promotion.promotedInfo"; //$NON-NLS-1$

	/*
	 * The Log object for the promotion service.
	 */
    /**
     * the logger
     */
	public static Log logger = LogFactory.getLog(PromotionService.class);
	
	private static final String SLASH = "/";
	
	// dataset name build property that holds dataset definition - used to identify dsdef files
	public static final String DSDEF_BUILD_PROPERTY_TYPE = "com.ibm.teamz.build.property.dataset.definition"; //$NON-NLS-1$

	// Enumeration for build file types
	// Kinds of build files
	enum BuildFileType {
		INPUT,
		OUTPUT,
		PARSER_OUTPUT
	}

	private Map<String, Thread> finalizeBMThreadMap;
	private Map<String, Throwable> finalizeBMErrorMap;
	private Map<String, String> finalizeBMResultMap;
	
    // guards the finalize build map thread, error and result maps
	private final Object finalizeBMLock = new Object();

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
	
	private static final String COMPONENT_OID_PREFIX = "itemOid"+SLASH+"com.ibm.team.scm.Component"+SLASH; //$NON-NLS-1$ //$NON-NLS-2$
	
	private static final int UUID_LEN = 23;
	
	/* Identifies PromotionService for RAS logging */
	private static final String PLUGIN_ID = "com.ibm.team.enterprise.promotion.service"; //$NON-NLS-1$
	
	public void deleteTemporaryBuildMaps(String promotionInfoXML) throws TeamRepositoryException {

		String methodName = "deleteTemporaryBuildMaps"; //$NON-NLS-1$
		start(methodName);

		doDeleteTemporaryBuildMaps(promotionInfoXML); // don't need return

		finish(methodName);
	}
	
	/**
	 * Returns the number of temporary build maps deleted, or 0 when there are none. The first
	 * delete that fails stops the loop with a TeamRepositoryException, and maps deleted before it
	 * stay deleted.
	 */
	private int doDeleteTemporaryBuildMaps(String promotionInfoXML) throws TeamRepositoryException {
		
		String methodName = "doDeleteTemporaryBuildMaps"; //$NON-NLS-1$
		start(methodName);

		// Parse out the PromotionInfo
		PromotionInfo promotionInfo = null;
		try {
			promotionInfo = PromotionInfoUtil.parsePromotionInfo(promotionInfoXML);
		} catch (Exception e) {
			error(methodName, e);
			throw new PromotionException(Messages.getCommonString("PromotionService_0"));//$NON-NLS-1$
		}
		
		IBuildMapService enterpriseBuildMapService = (IBuildMapService) getService(IBuildMapService.class);

		// Delete the buildMaps
		List<PromotionInfo.BuildMapEntry> buildMaps = promotionInfo.getTemporaryBuildMaps();
		if (buildMaps != null && buildMaps.size() > 0) {
			debug("The number of temporary buildmaps is: "+buildMaps.size()+""); //$NON-NLS-1$ //$NON-NLS-2$
			for (PromotionInfo.BuildMapEntry buildMap : buildMaps) {
				try {
					enterpriseBuildMapService.delete((IBuildMapHandle) Location.location(new URI(buildMap.slug)).getItemHandle());
				} catch (Exception e) {
					error(methodName, e); 
					throw new TeamRepositoryException(e); 
				}
			}
			
			return buildMaps.size();
		}

		finish(methodName);

		return 0;
	}

	public String deleteTemporaryBuildMaps2(String promotionInfoXML) throws TeamRepositoryException {
		String methodName = "deleteTemporaryBuildMaps2"; //$NON-NLS-1$
		start(methodName);
		
		// The request maps are created lazily on the first asynchronous request and are shared by
		// every later request on this service.
		if (this.promotionProcessThreadMap ==null) {
			this.promotionProcessThreadMap = new HashMap<String, Thread>();
		}
		
		if (this.promotionProcessErrorMap == null) {
			this.promotionProcessErrorMap = new HashMap<String, Throwable>();
		}
		
		if (this.promotionProcessResultMap == null) {
			this.promotionProcessResultMap = new HashMap<String, IObjectsResponse>();
		}
		
		IContributor contributor = this.getContributor();
		// The request id joins the user id with the current time in milliseconds, and the caller
		// uses it to find the thread, error and result of this run later.
		final String requestId = "deleteTemporaryBuildMaps2_"+contributor.getUserId()+System.currentTimeMillis(); //$NON-NLS-1$
		debug("Request id: "+requestId); //$NON-NLS-1$

		// The worker thread runs with a copy of the caller's service context that has no HTTP
		// request, and the thread's previous context is restored when it finishes.
		final TeamServiceContext tc = TeamServiceContext.duplicateContext();
		tc.setHttpServletRequest(null);
		
		Thread thread = ThreadHelper.createThread(new Runnable() {
			@Override
			public void run() {
				
				TeamServiceContext previousContext = TeamServiceContext.setCurrent(tc);
				
				try {
					int numBuildMaps = doDeleteTemporaryBuildMaps(promotionInfoXML);
					IObjectsResponse response = ProcessCommon.createObjectsResponse();
					response.setClientObjects(new Object[] { StringHelperUtil.toStringHelper(String.valueOf(numBuildMaps)) });
					// The result is the count of deleted build maps as a string, wrapped for the
					// client.
					promotionProcessResultMap.put(requestId, response);
				} catch (Throwable t) {
					// On failure the error is recorded and any result is removed under the lock,
					// so a request id has an error or a result but not both.
					synchronized (promotionProcessLock) {
						promotionProcessErrorMap.put(requestId, t);
						promotionProcessResultMap.remove(requestId);
					}
					
					error("deleteTemporaryBuildMaps2", t); //$NON-NLS-1$
				} finally {
					TeamServiceContext.setCurrent(previousContext);
				}
			}
		}, "Delete temporary build maps", (IBaseServerDescriptionService) this.getService(IBaseServerDescriptionService.class)); //$NON-NLS-1$
		
		// The maps are registered and stale entries for this id are cleared before the thread
		// starts, so the worker cannot write before its entries exist.
		synchronized (promotionProcessLock) {
			promotionProcessThreadMap.put(requestId, thread);
			promotionProcessErrorMap.remove(requestId);
			promotionProcessResultMap.remove(requestId);
		}
		
		thread.start();
		
		finish(methodName);
		return requestId;
	}
	
	public String finalizeTargetBuildMaps2(String promotionInfoXML) throws TeamRepositoryException {
		// Passes no build result, so the saved final maps carry no promotion build result.
		return doFinalizeTargetBuildMaps(promotionInfoXML, null);
	}

	public void finalizeTargetBuildMaps(String promotionInfoXML) throws TeamRepositoryException {
		doFinalizeTargetBuildMaps(promotionInfoXML, null);
	}
	
	/**
	 * Utility method to aggregate temporary build maps created for a generation into a finalized target build map.
	 */
	protected String doFinalizeTargetBuildMaps(String promotionInfoXML, IBuildResultHandle buildResult) throws TeamRepositoryException {
		String methodName = "doFinalizeTargetBuildMaps"; //$NON-NLS-1$
		start(methodName);
		
		PromotionInfo promotionInfo = null;
		try {
			promotionInfo = PromotionInfoUtil.parsePromotionInfo(promotionInfoXML);
		} catch (Exception e) {
			error(methodName, e); 
			throw new PromotionException(Messages.getCommonString("PromotionService_0"), e); //$NON-NLS-1$ 
		}
				
		// Finalize temporary buildmaps and create final buildmaps.
		List<PromotionInfo.BuildMapEntry> tempBuildMaps = promotionInfo.getTemporaryBuildMaps();
		if (tempBuildMaps != null && tempBuildMaps.size() > 0) {
			debug("Number of temporary buildmaps: "+(tempBuildMaps==null ? "0" : String.valueOf(tempBuildMaps.size()))); //$NON-NLS-1$ //$NON-NLS-2$
			
			// Process list of temporary buildmaps.
			List<PromotionInfo.BuildMapEntry> finalBuildMaps = new ArrayList<PromotionInfo.BuildMapEntry>();
			for (PromotionInfo.BuildMapEntry tempBuildMap : tempBuildMaps) {
				boolean shouldDeleteTemp = true; // delete temp buildmap is true by default
				
				IBuildMap buildMap = null;
				IBuildMapHandle buildMapHandle = null;
				try {
					buildMapHandle = (IBuildMapHandle) Location.location(new URI(tempBuildMap.slug)).getItemHandle();
					buildMap = ((IBuildMapService) getService(IBuildMapService.class)).fetchComplete(buildMapHandle);
				} catch (Exception e) { // ignore
					debug("Exception trying to find buildmap with slug "+tempBuildMap.slug, e); //$NON-NLS-1$
				} 
				
				// Any failure to locate or fetch the temporary map ends up here, so a bad slug and
				// a missing map both produce the same PromotionException.
				if (buildMap == null) {
					debug("Cannot find buildmap with slug "+tempBuildMap.slug); //$NON-NLS-1$
					throw new PromotionException(NLS.bind(Messages.getCommonString("PromotionService_2"), tempBuildMap.slug)); //$NON-NLS-1$
				}
				
				try {
					// Does final buildmap exist?
					IBuildMapHandle finalHandle = ((IBuildMapService) getService(IBuildMapService.class)).getBuildMapHandle(
							buildMap.getBuildableFile().getItemId(),
							buildMap.getBuildDefinition().getItemId());

					String finalSlug = null;
					if (finalHandle == null) {
						// When no final build map exists for this buildable file and build
						// definition, the temporary map itself is saved as the final one, so it
						// must survive the delete step below.
						shouldDeleteTemp = false; // Do not delete temp, it has become finalized buildmap
						
						// If buildmap does not exist, mark current temp buildmap as final
						buildMap = (IBuildMap) buildMap.getWorkingCopy();
						buildMap.setTemporary(false);
						// Annotate the buildmap with the promotion build result 
						buildMap.setPromotionBuildResult(buildResult);
						finalHandle = ((IBuildMapService) getService(IBuildMapService.class)).save(buildMap);
					} else {
						// Merge temp into final
						IBuildMap buildMapFinal = (IBuildMap) ((IBuildMapService) getService(IBuildMapService.class)).fetchComplete(finalHandle).getWorkingCopy();
						// The temporary map's contents are merged into a working copy of the final
						// map, and the temporary flag is cleared after the merge so the saved
						// result is always marked final.
						buildMapFinal = BuildMapUtil.mergeIntoComplete(buildMap, buildMapFinal);
						buildMapFinal.setTemporary(false);
						// Annotate the buildmap with the promotion build result 
						buildMapFinal.setPromotionBuildResult(buildResult);
						finalHandle = ((IBuildMapService) getService(IBuildMapService.class)).save(buildMapFinal);
					}
					
					// The slug is built from the saved final handle. For example, a relative state
					// URI of "a/b" gives "_buildableFileUUID/../a/b".
					finalSlug = "_buildableFileUUID/.."+SLASH+Location.stateLocation(finalHandle, getPublicRepositoryURL()).toRelativeUri().toString(); //$NON-NLS-1$
					
					// The label defaults to the buildable file's OID and is replaced by a readable
					// name only when the map's self is an input build file.
					String buildableFileName = buildMap.getBuildableFile().getItemId().toString(); // this is the OID
					IInputBuildFileHandle self = buildMap.getSelf();
					if (self instanceof IInputBuildFile) {
						IInputBuildFile input = (IInputBuildFile) self;
						
						String dataSetName = input.getPromotionBuildPath();
						// if there is a variable on the build path, actualize it using the
						// buildmap's resource prefix
						String memberName = input.getBuildFile();
						String replacedString = null;
						// Only this one variable is replaced, using the build map's resource
						// prefix; a path without it is used as it is.
						if (dataSetName.contains("${team.enterprise.scm.resourcePrefix}")) { //$NON-NLS-1$
							replacedString = "${team.enterprise.scm.resourcePrefix}"; //$NON-NLS-1$
						}
						if(replacedString != null) {
							dataSetName = dataSetName.replace(replacedString, buildMap.getResourcePrefix());
						}
						// The label is the path for HFS files, datasetname(membername) otherwise
						if (((IInputBuildFile) self).isHFS()) {
							buildableFileName = dataSetName;
						} else {
							buildableFileName = dataSetName + "(" + memberName + ")"; //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					
					debug("Save buildmap of "+buildableFileName +" with this slug "+finalSlug); //$NON-NLS-1$ //$NON-NLS-2$

					PromotionInfo.BuildMapEntry finalBuildMap = new PromotionInfo.BuildMapEntry();
					finalBuildMap.slug = finalSlug;
					finalBuildMap.label = buildableFileName;
					// The version id is carried over from the temporary entry, so a final entry
					// keeps the version resolved when the temporary map was recorded.
					finalBuildMap.versionId = tempBuildMap.versionId;
					finalBuildMaps.add(finalBuildMap);
				} catch (Exception e) {
					error(methodName, e);
					throw new PromotionException(NLS.bind(Messages.getCommonString("PromotionService_3"), tempBuildMap.slug)); //$NON-NLS-1$
				}
				
				try { // Delete the temporary buildmap
					// Only reached when the temporary map was merged into an existing final map; a
					// temporary map promoted to final keeps its handle and must not be deleted.
					if (shouldDeleteTemp) // if final buildmap is OTHER than the temp buildmap, delete the temp one
						((IBuildMapService) getService(IBuildMapService.class)).delete(buildMapHandle);
				} catch (Exception e) { 
					error(methodName, e); 
					throw new TeamRepositoryException(e); 
				}
			}
			
			// Recreate the promotion info
			PromotionInfo pi = new PromotionInfo(finalBuildMaps, promotionInfo.getPromotionBuildType(), promotionInfo.getPromotionType());
			
			// Return the promotion info
			try {
				String xmlContents = PromotionInfoUtil.getXmlString(pi);
				finish(methodName + (xmlContents==null ? ". PromotionInfo is NULL" : ". Length of promotionInfo XML is: "+xmlContents.length())); //$NON-NLS-1$ //$NON-NLS-2$
				return xmlContents;
			} catch (Exception e) {
				error(methodName, e); 
			}
		}
		
		finish(methodName);
		return ""; //$NON-NLS-1$
	}
	
	/**
	 * Not a preview and no build properties, so temporary build maps are never skipped.
	 */
	public String processBuildMapsforPromotion(
			IBuildResultHandle sourceBuildResultHandle, 
			IBuildDefinitionHandle targetBuildDefinitionHandle, 
			IBaselineHandle[] baselineHandles) throws TeamRepositoryException {
		return processBuildMapsforPromotion2(sourceBuildResultHandle, targetBuildDefinitionHandle, baselineHandles, false, null);
	}	
	
	@Override	
	public String processBuildMapsforPromotion2(
			IBuildResultHandle sourceBuildResultHandle, 
			IBuildDefinitionHandle targetBuildDefinitionHandle, 
			IBaselineHandle[] baselineHandles,
			boolean isPreview,
			List buildProperties) throws TeamRepositoryException {
		
		String methodName = "processBuildMapsforPromotion"; //$NON-NLS-1$
		start(methodName);

		PromotionParameters params = null;
		
		// Validate the inputs required for promotion
		try {
			params = createPromotionParameters(sourceBuildResultHandle, targetBuildDefinitionHandle, baselineHandles);
		} catch (Exception e) {
			error(methodName, e); 
			throw new PromotionException(e.getMessage()); 
		}
		
		String errorMessage = validateInputs(params);
		if (errorMessage != null) {
			debug("Failed to validate inputs: " + errorMessage); //$NON-NLS-1$
			throw new PromotionException(errorMessage);
		}

		IBaselineHandle[] baselinesToPromote = params.getBaselineHandles();		
    
		IConfigurationUtility configuration = null;

		// Collecting items for the promotion info.
		List<PromotionInfo.BuildMapEntry> temporaryBuildMaps = new ArrayList<PromotionInfo.BuildMapEntry>();
		HashMap<String, IPromotableResource> promotableResources = new HashMap<String, IPromotableResource>();
		HashMap<String, String> rebuildBuildMapSlugs = new HashMap<String, String>();
		
		// Collect rebuild buildmap slugs from the source build result's link contributions
		String binaryRebuild = (String) params.getSourceBuildResultProperties().get("teamz.build.dependency.rebuild.binary"); //$NON-NLS-1$
		// An absent property or any value other than "true" (case-insensitive) skips this link
		// scan entirely.
		if (null != binaryRebuild && Boolean.parseBoolean(binaryRebuild)) {
			IBuildResultContribution[] links = ((ITeamBuildService) 
					getService(ITeamBuildService.class)).getBuildResultContributions(
							params.getSourceBuildResultHandle(), new String[]{IBuildResultContribution.LINK_EXTENDED_CONTRIBUTION_ID});
			for (IBuildResultContribution link : links) {
				
				String fileURL = link.getExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_URL);
				
				// Build maps are only collected when the binary rebuild property is "true". The
				// key is the text between "_buildableFileUUID=" and "_buildDefinitionUUID=", and
				// the value is the URL from the slug marker onward.
				int slugStart = fileURL.indexOf("_buildableFileUUID="); //$NON-NLS-1$
				if (slugStart >=0) {
					String fileUUID = fileURL.substring(
							slugStart + "_buildableFileUUID=".length(), //$NON-NLS-1$
							fileURL.indexOf("_buildDefinitionUUID=") //$NON-NLS-1$
							);
					
					
					rebuildBuildMapSlugs.put(fileUUID, fileURL.substring(slugStart));
				}																		
			}
		}
		
		boolean avoidUnnecessaryTemporaryBuildmaps = canAvoidUnnecessaryTemporaryBuildmaps(isPreview, buildProperties);		
		
		// A single configuration is built for each baseline, and all baselines add to the same
		// maps, so resources and build maps from every baseline end up in one PromotionInfo.
		for (IBaselineHandle baselineHandle : baselinesToPromote) {

			configuration = new ConfigurationUtility(baselineHandle,
					(IScmService) getService(IScmService.class),
					(IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class));

			// process the source files to determine what to promote!
			Map<String, IVersionableHandle> childrenMap = configuration.childEntriesForRoot();

			// A baseline whose configuration returns no children adds nothing to the promotion
			// info.
			if (childrenMap != null) { // skip baselines without children
				try {
					debug("Number of projects to be processed: "+childrenMap.size()); //$NON-NLS-1$
					
					processProjects(
							configuration, 
							childrenMap, 
							params, 
							temporaryBuildMaps,
							promotableResources, 
							rebuildBuildMapSlugs,
							avoidUnnecessaryTemporaryBuildmaps);

				} catch (Exception e) {
					error(methodName, e); 
					throw new PromotionException(Messages.getCommonString("PromotionService_4"), e); //$NON-NLS-1$  
				}						
			}
		}
		
		// Create an PromotionInfo with promotableResources, temporaryBuildMaps
		PromotionInfo promotionInfo = new PromotionInfo(promotableResources, temporaryBuildMaps, params.getPromotionBuildType(), PromotionInfo.PromotionType.component);		
		promotionInfo.setSourceHFSDir((String) params.getSourceBuildResultProperties().get("team.enterprise.build.hfs.outputdir")); //$NON-NLS-1$
		promotionInfo.setTargetHFSDir((String) params.getTargetBuildDefinitionProperties().get("team.enterprise.build.hfs.outputdir")); //$NON-NLS-1$
		
		// Resolve versionIDs for temporary buildmaps and promotable resources
		resolveVersionIDs(promotionInfo);

		// Return the promotion info XML
		try {
			String xmlContents = PromotionInfoUtil.getXmlString(promotionInfo);		
			finish(methodName + (xmlContents==null ? ". PromotionInfo is NULL" : ". Length of promotionInfo XML is: "+xmlContents.length())); //$NON-NLS-1$ //$NON-NLS-2$
			return xmlContents;
		} catch (Exception e) {
			error(methodName, e); 
			throw new PromotionException(Messages.getCommonString("PromotionService_5"), e); //$NON-NLS-1$ 
		}
		
	}
	
	private static boolean canAvoidUnnecessaryTemporaryBuildmaps(boolean preview, List<IBuildProperty> buildProperties) {
		// Skipping unnecessary temporary build maps is only considered for a preview, and a
		// preview can turn it off with the skip build property set to true. The first matching
		// property decides.
		boolean result = preview;
		if (result) {		
			// process preview build properties
			try {
				for (IBuildProperty prop : buildProperties) {
					if (prop.getName().equals(SKIP_FIX_TO_AVOID_UNNECESSARY_TEMPORARY_BUILDMAPS)) {
						result = !Boolean.valueOf(prop.getValue()).booleanValue();
						break;
					}						
				}
			} catch (Exception e) {
				// Exception could be raised 
				// if passed in buildProperties is null,
				// if any entry of buildProperties is null
				result = false;
			}
		}
		return result;
	}
	
	// Resolves version ids for the buildmap slugs and promotable resources in the PromotionInfo
	private void resolveVersionIDs(PromotionInfo info) throws TeamRepositoryException {
		// Resolve version ids for the buildmap slugs
		List<PromotionInfo.BuildMapEntry> buildMaps = new ArrayList<PromotionInfo.BuildMapEntry>();
		List<IVersionableHandle> versionables = new ArrayList<IVersionableHandle>();		
		if (info.getTemporaryBuildMaps() != null) {
			for (PromotionInfo.BuildMapEntry entry : info.getTemporaryBuildMaps()) {
				if ((entry.versionable != null) && (entry.versionable.hasStateId())) {
					buildMaps.add(entry);
					versionables.add(entry.versionable);
				}
			}
		}
		if (info.getFinalBuildMaps() != null) {
			for (PromotionInfo.BuildMapEntry entry : info.getFinalBuildMaps()) {
				if ((entry.versionable != null) && (entry.versionable.hasStateId())) {
					buildMaps.add(entry);
					versionables.add(entry.versionable);
				}
			}
		}
		
		// Versionable handles are keyed in an item-handle-aware map.
		ItemHandleAwareHashMap<IVersionableHandle, String> versionableIdMap = new ItemHandleAwareHashMap<IVersionableHandle, String>();		
		if (!versionables.isEmpty()) {
			IVersionableIdentifier[] ids =
				((IScmService) getService(IScmService.class)).getVersionableIdentifiers(
						versionables.toArray(new IVersionableHandle[versionables.size()]), null);

			for(int i=0; i<ids.length; i++) {
				if (ids[i] != null) {
					// The identifiers come back in the same order as the handles passed in, so
					// index i in ids matches index i in buildMaps and versionables; both lists are
					// filled together above to keep that pairing. A null entry leaves that build
					// map's versionId as it was.
					buildMaps.get(i).versionId = ids[i].getShortVersionId();
					versionableIdMap.put(versionables.get(i), ids[i].getShortVersionId());
				}
			}
		}
		
		// Resolve versionIDs for the promotable resources
		List<IPromotableFile> promotables = new ArrayList<IPromotableFile>();
		// The list is reused for the second lookup, so it must be emptied first or the positions
		// would no longer line up with promotables.
		versionables.clear();
		for (IPromotableResource resource : info.getPromotableResources().values()) {
			for (IPromotableFile file : resource.getFiles()) {
				if (file.getVersionable() != null && 
						file.getVersionable().hasStateId()) {					
					// reuse version ids already resolved for the buildmaps
					String id = versionableIdMap.get(file.getVersionable());
					if (id != null) {
						file.setVersionId(id);
					} else {
						promotables.add(file);
						versionables.add(file.getVersionable());
					}
				}
			}
		}
		
		if (!versionables.isEmpty()) {
			IVersionableIdentifier[] ids =
				((IScmService) getService(IScmService.class)).getVersionableIdentifiers(
						versionables.toArray(new IVersionableHandle[versionables.size()]), null);

			for(int i=0; i<ids.length; i++) {
				if (ids[i] != null) {
					// Same positional pairing as for the build maps: promotables and versionables
					// are appended together, so ids[i] belongs to promotables.get(i).
					promotables.get(i).setVersionId(ids[i].getShortVersionId());
				}
			}
		}
	}

	/**
	 * Create a promotion parameters
	 *
	 * @param sourceBuildDefinitionHandle
	 *            The source build definition
	 * @param targetBuildDefinitionHandle
	 *            The target build definition
	 * @param promotionBuildProperties
	 *            The promotion build properties
	 * @return The promotion parameters
	 * @throws PromotionException
	 */
	private PromotionParameters createPromotionParameters(
			final IBuildDefinitionHandle sourceBuildDefinitionHandle, final IBuildDefinitionHandle targetBuildDefinitionHandle,
			Map<String, String> promotionBuildProperties ) throws PromotionException
	{
		try {
			// Extracts the source stream handle
			IBuildDefinition sourceBuildDefinition = (IBuildDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(sourceBuildDefinitionHandle, IRepositoryItemService.COMPLETE);
			Map<String, String> sourceBuildResultProperties = fetchBuildPropertiesFromBuildDefinition(sourceBuildDefinition);
			// The resolved property id is reused below to read the target definition's workspace
			// UUID, so both definitions are read with the same property name.
			String workspaceUUIDElementId = DependencyBuildPropertyFactory.getInstance().resolvePropertyId(
					"teamz.scm.workspaceUUID", sourceBuildResultProperties);

			// UUID.valueOf receives the property value directly, so the source definition must
			// define the workspace UUID property.
			IWorkspaceHandle sourceWorkspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(sourceBuildResultProperties
					.get(workspaceUUIDElementId)), null);
			IWorkspaceHandle sourceStreamHandle = Utils.getWorkspaceStream(sourceWorkspaceHandle,
					(IRepositoryItemService) getService(IRepositoryItemService.class));

			// Extracts the target stream handle
			IBuildDefinition targetBuildDefinition = (IBuildDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(targetBuildDefinitionHandle, IRepositoryItemService.COMPLETE);
			Hashtable<String, String> targetBuildDefinitionProperties = fetchBuildPropertiesFromBuildDefinition(targetBuildDefinition);
			IWorkspaceHandle targetWorkspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(targetBuildDefinitionProperties
					.get(workspaceUUIDElementId)), null);
			IWorkspaceHandle targetStreamHandle = Utils.getWorkspaceStream(targetWorkspaceHandle,
					(IRepositoryItemService) getService(IRepositoryItemService.class));
			// The linked and impacted file lists come from the caller's promotion properties, not
			// from either build definition.
			List<UUID> linkedTypePromotedFiles = Util.convertToUUIDs(Util.parseVersionaleHandleFromProperties(promotionBuildProperties,
					"team.enterprise.promotion.linkedTypePromotedFiles"));
			List<UUID> impactedTypePromotedFiles = Util.convertToUUIDs(Util.parseVersionaleHandleFromProperties(promotionBuildProperties,
					"team.enterprise.promotion.impactedTypePromotedFiles"));
			Hashtable<String, String> sourceBuildDefinitionDsDefProperties = fetchDSDefBuildPropertiesFromBuildDefinition(sourceBuildDefinition);

			// Built from a definition, there is no source build result and no baselines, so null
			// and an empty array are passed.
			return new PromotionParameters(
					sourceWorkspaceHandle, null,
					targetWorkspaceHandle, targetBuildDefinitionHandle,
					new IBaselineHandle[0], sourceStreamHandle, targetStreamHandle,
					sourceBuildResultProperties, sourceBuildDefinitionDsDefProperties,
					targetBuildDefinitionProperties,
					linkedTypePromotedFiles,
					impactedTypePromotedFiles);
		} catch (TeamRepositoryException e) {
			throw new PromotionException(e);
		}
	}

	/**
	 * Create a promotion parameters
	 *
	 * @param sourceBuildResultHandle
	 *            The source build result
	 * @param targetBuildDefinitionHandle
	 *            The target build definition
	 * @param baselineHandles
	 *            The baselines
	 * @return The promotion parameters
	 * @throws PromotionException
	 */
	private PromotionParameters createPromotionParameters(
			final IBuildResultHandle sourceBuildResultHandle, final IBuildDefinitionHandle targetBuildDefinitionHandle,
			IBaselineHandle[] baselineHandles) throws PromotionException
	{
		try {
			IBuildResult buildResult = (IBuildResult) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(sourceBuildResultHandle,
					IRepositoryItemService.COMPLETE);

			// Only a build that finished with state COMPLETED and status OK can serve as a
			// promotion source.
			if (buildResult.getState() != BuildState.COMPLETED) {
				throw new PromotionException(Messages.getCommonString("PromotionService_37")); //$NON-NLS-1$
			}
			if (buildResult.getStatus() != BuildStatus.OK) {
				throw new PromotionException(Messages.getCommonString("PromotionService_38")); //$NON-NLS-1$
			}
			Map<String, String> sourceBuildResultProperties = fetchBuildPropertiesFromBuildResult(sourceBuildResultHandle);

			// Extracts the source stream handle
			String workspaceUUID = DependencyBuildPropertyFactory.getInstance().getBuildPropertyValue("teamz.scm.workspaceUUID", sourceBuildResultProperties);
			IWorkspaceHandle sourceWorkspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(workspaceUUID), null);
			IWorkspaceHandle sourceStreamHandle = Utils.getWorkspaceStream(sourceWorkspaceHandle,
					(IRepositoryItemService) getService(IRepositoryItemService.class));

			// Extracts the target stream handle
			IBuildDefinition targetBuildDefinition = (IBuildDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(targetBuildDefinitionHandle, IRepositoryItemService.COMPLETE);
			List<IBuildProperty> buildProperties = targetBuildDefinition.getProperties();
			Hashtable<String, String> targetBuildDefinitionProperties = new Hashtable<String, String>();
			// Target properties are copied into a table so the same property lookup used on the
			// source can read the workspace UUID.
			for (IBuildProperty p : buildProperties)
			{
				targetBuildDefinitionProperties.put(p.getName(), p.getValue());
			}

			workspaceUUID = DependencyBuildPropertyFactory.getInstance().getBuildPropertyValue("teamz.scm.workspaceUUID",
					targetBuildDefinitionProperties);

			IWorkspaceHandle targetWorkspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(workspaceUUID), null);
			IWorkspaceHandle targetStreamHandle = Utils.getWorkspaceStream(targetWorkspaceHandle,
					(IRepositoryItemService) getService(IRepositoryItemService.class));

			Hashtable<String, String> sourceBuildDefinitionDsDefProperties = null;

			// If the source build definition no longer exists, its dataset definition properties
			// stay null and promotion continues without them.
			try
			{
				IBuildDefinition definition = (IBuildDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class)).
						fetchItem(buildResult.getBuildDefinition(), IBuildDefinition.PROPERTIES_COMPLETE);
				sourceBuildDefinitionDsDefProperties = fetchDSDefBuildPropertiesFromBuildDefinition(definition);
			}
			catch (ItemNotFoundException e) { }

			// Promotion from a build result carries no linked or impacted file lists.
			return new PromotionParameters(
					sourceWorkspaceHandle, sourceBuildResultHandle,
					targetWorkspaceHandle, targetBuildDefinitionHandle,
					baselineHandles, sourceStreamHandle, targetStreamHandle,
					sourceBuildResultProperties,
					sourceBuildDefinitionDsDefProperties,
					targetBuildDefinitionProperties, null, null);
		} catch (TeamRepositoryException e) {
			throw new PromotionException(e);
		}
	}

	/**
	 * Process
	 *
	 * @param configuration
	 * @param childrenMap
	 * @throws Exception
	 */
	private void processProjects(IConfigurationUtility configuration,
			Map<String, IVersionableHandle> childrenMap, IPromotionParameters params, List<PromotionInfo.BuildMapEntry> temporaryBuildMaps,
			HashMap<String, IPromotableResource> promotableResources, HashMap<String, String> rebuildBuildMapSlugs, boolean avoidUnnecessaryTemporaryBuildmaps)
			throws Exception
	{
		String methodName = "processProjects"; //$NON-NLS-1$
		start(methodName);

		// All top-level children are fetched together. Only folders are walked below, and loose
		// files at this level are ignored.
		List<IVersionable> projects = getVersionableCacheUtility().fetchVersionables(configuration, new ArrayList<IVersionableHandle>(childrenMap.values()));

		// loop through projects (folder)
		for (IVersionable v : projects) {
			if (v instanceof IFolderHandle) {
				if (v != null) debug(new StringBuilder("Process project: ").append(v.getName()).toString()); //$NON-NLS-1$
				// Walking starts at level 0, so level 1 means a direct child folder of a project.
				processFolder(configuration, v, params, temporaryBuildMaps, promotableResources, rebuildBuildMapSlugs, 0, avoidUnnecessaryTemporaryBuildmaps);
			}
		}
		finish(methodName);
	}

	/**
	 * Process
	 *
	 * @param configuration
	 * @param folder
	 * @throws Exception
	 */
	private void processFolder(IConfigurationUtility configuration, IVersionable folder,
			IPromotionParameters params, List<PromotionInfo.BuildMapEntry> temporaryBuildMaps,
			HashMap<String, IPromotableResource> promotableResources, HashMap<String, String> rebuildBuildMapSlugs, int level,
			boolean avoidUnnecessaryTemporaryBuildmaps)
					throws Exception
	{
		String methodName = "processFolder"; //$NON-NLS-1$
		start(methodName);

		// For z/OS promotion, a folder one level below a project that is not named "zOSsrc" is
		// itself passed to processFile before its children are walked, so it can get its own
		// temporary build map.
		if ((params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.zos) && (level == 1) && !"zOSsrc".equals(folder.getName())) {
			processFile(folder, configuration, params, temporaryBuildMaps, promotableResources, rebuildBuildMapSlugs, avoidUnnecessaryTemporaryBuildmaps);
		}

		Map<String, IVersionableHandle> childrenMap = configuration.childEntries((IFolderHandle) folder);
		List<IVersionable> children = getVersionableCacheUtility().fetchVersionables(configuration, new ArrayList<IVersionableHandle>(childrenMap.values()));
		// loop through files in folder (folder)
		for (IVersionable v : children) {
			if (v != null) debug(new StringBuilder("Process: ").append(v.getName()).toString()); //$NON-NLS-1$
			if (v instanceof IFolderHandle) {
				// The level goes up by one for each nested folder, so the z/OS folder check above
				// only applies to direct children of a project.
				processFolder(configuration, v, params, temporaryBuildMaps, promotableResources, rebuildBuildMapSlugs, level + 1, avoidUnnecessaryTemporaryBuildmaps);
			} else if (v instanceof IFileItemHandle) {
				processFile(v, configuration, params, temporaryBuildMaps, promotableResources, rebuildBuildMapSlugs, avoidUnnecessaryTemporaryBuildmaps);
			}
		}
		finish(methodName);
	}

	/**
	 * @param v
	 * @param configuration
	 * @param params
	 * @throws Exception
	 */
	private void processFile(IVersionable v, IConfigurationUtility configuration,
			IPromotionParameters params, List<PromotionInfo.BuildMapEntry> temporaryBuildMaps,
			HashMap<String, IPromotableResource> promotableResources, HashMap<String, String> rebuildBuildMapSlugs, boolean avoidUnnecessaryTemporaryBuildmaps)
					throws Exception {
		String methodName = "processFile"; //$NON-NLS-1$
		start(methodName);
		ILanguageDefinition langDef = getLanguageDefinition(v);
		// Files with no language definition, or one with no translators, produce no temporary map.
		// Only the first of these cases is logged.
		if (langDef != null) {
			if (langDef.getTranslators() != null && langDef.getTranslators().size() > 0) {
				debug(new StringBuilder("Process file: ").append(v.getName()).append(" with language definition: ").append(langDef.getName()).toString());//$NON-NLS-1$ //$NON-NLS-2$
				IBuildMapService enterpriseBuildMapService = (IBuildMapService) getService(IBuildMapService.class);
				String sourceBuildMapSlug = null;
				IBuildMap sourceBuildMap = null;
				// An item whose UUID is a key in rebuildBuildMapSlugs gets no source map lookup.
				// sourceBuildMap then stays null, and the null check below logs and returns, so no
				// temporary map is made for it.
				if (rebuildBuildMapSlugs.size() <= 0 || !rebuildBuildMapSlugs.containsKey(v.getItemId().getUuidValue())) {
					String buildDefinitionUUIDProperty = "team.enterprise.buildDefinitionUUID";
					// The oldzos build type stores the source build definition UUID under the
					// older "teamz." property prefix.
					if (params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.oldzos)
						buildDefinitionUUIDProperty = "teamz.buildDefinitionUUID";
					IBuildMapHandle bmh = enterpriseBuildMapService.getBuildMapHandle(v.getItemId(), UUID.valueOf((String) params.getSourceBuildResultProperties().get(buildDefinitionUUIDProperty)));
					if (bmh != null) {
						sourceBuildMapSlug = Location.stateLocation(bmh, null).toRelativeUri().toString();

						sourceBuildMap = enterpriseBuildMapService.fetchComplete(bmh);
					}
				}
				if (sourceBuildMap == null) {
					logger.info(NLS.bind(Messages.getCommonString("PromotionService_9"), //$NON-NLS-1$
							getVersionableCacheUtility().fetchVersionable(configuration, v).getName()));
					return;
				}
				// The target map is looked up by the same file item under the target build
				// definition.
				IBuildMapHandle targetBuildMapHandle = enterpriseBuildMapService.getBuildMapHandle(v.getItemId(), params.getTargetBuildDefinitionHandle().getItemId());
				if (targetBuildMapHandle != null) {
					IBuildMap targetBuildMap = enterpriseBuildMapService.fetch(targetBuildMapHandle);
					if (targetBuildMap != null) {
						String sourceBuildMapSlugInTarget = targetBuildMap.getPromotedSourceBuildMapSlug();
						// Skip the file if the target map was already promoted from this same
						// source map. The source can be identified by its state slug or by its v5
						// slug, so either match counts.
						if ((sourceBuildMapSlugInTarget != null) && (sourceBuildMapSlugInTarget.equals(sourceBuildMapSlug) || sourceBuildMapSlugInTarget.equals(sourceBuildMap.getV5slug()))) {
							logger.info(NLS.bind(Messages.getCommonString("PromotionService_12"), //$NON-NLS-1$
									getVersionableCacheUtility().fetchVersionable(configuration, v).getName()));
							return;
						}
					}
				}
				// Copy into temporary build map
				IBuildMap temporaryBuildMap = (IBuildMap) IBuildMap.ITEM_TYPE.createItem();
				// mergeIntoComplete returns the merged map, so its result must be assigned. The
				// new item only serves as the merge target, which keeps sourceBuildMap unchanged.
				temporaryBuildMap = BuildMapUtil.mergeIntoComplete(sourceBuildMap, temporaryBuildMap);

				temporaryBuildMap.setTemporary(true);

				String scmFile = Util.getSelfScmLocation(sourceBuildMap);
				IVersionableHandle selfState = getSelfWithState(sourceBuildMap);

				// Update the outputs
				List<IOutputBuildFileHandle> outputs = temporaryBuildMap.getOutputs();
				for (IOutputBuildFileHandle outputHandle : outputs) {
					if (outputHandle instanceof IOutputBuildFile) {
						IOutputBuildFile output = (IOutputBuildFile) outputHandle;
						// Paths are resolved while the temporary map still carries the source
						// resource prefix. This must run before setResourcePrefix below replaces
						// it with the target prefix.
						String tempNames[] = resolveSourceAndTargetBuildPaths(output, BuildFileType.OUTPUT, params, temporaryBuildMap.getResourcePrefix());
						String sourcePDS = tempNames[0];
						String targetPDS = tempNames[1];

						String sourceMember = output.getBuildFile();
						long timestamp = output.getTimestamp().getTime();
						boolean isDeployable = false;
						String fileType = output.getOutputType();
						output.setBuildPath(targetPDS);
						// The promotion build path is only overwritten when it does not already
						// start with the target dataset. A more specific path under the target
						// dataset is kept.
						if (!((IOutputBuildFile) output).getPromotionBuildPath().startsWith(targetPDS))
						{
							output.setPromotionBuildPath(targetPDS);
						}

						// Promotable resources are keyed by source dataset. Every output going to
						// the same source dataset, across all files in the walk, is added to one
						// shared resource.
						IPromotableResource o = promotableResources.get(sourcePDS);
						if (o == null) {
							o = new PromotableResource(new ArrayList<IPromotableFile>(), sourcePDS, targetPDS);
							promotableResources.put(sourcePDS, o);
						}

						if (output.isSequential()) {
							fileType = "sequential";
							o.setType("sequential");
						} else if (output.isHFS()){
							fileType = "file";
							// An HFS output with an empty member name is promoted as the wildcard
							// "**".
							if (sourceMember.isEmpty())
							{
								sourceMember = "**";
							}

						}

						IPromotableFile promotableFile = new PromotableFile(sourceMember, isDeployable, timestamp,
								fileType, null, scmFile
								, IPromotableFile.Reason.CHANGESET
								);
						if (selfState != null)
						{
							promotableFile.setVersionable(selfState);
						}

						if (output.getDeployType() != null) {
							promotableFile.setDeployType(output.getDeployType());
						}

						// Duplicate entries are skipped using PromotableFile equality, because
						// several build maps can name the same output.
						if (!o.getFiles().contains(promotableFile)) {
							o.getFiles().add(promotableFile);
						}
					}
				}
				// Update inputs
				for (IInputBuildFileHandle inputHandle : temporaryBuildMap.getInputs()) {
					if (inputHandle instanceof IInputBuildFile) {
						IInputBuildFile input = (IInputBuildFile) inputHandle;
						String tempNames[] = resolveSourceAndTargetBuildPaths(input, BuildFileType.INPUT, params, temporaryBuildMap.getResourcePrefix());
						String targetPDS = tempNames[1];
						if (!input.getBuildPath().equals(targetPDS))
							input.setBuildPath(targetPDS);
					}
				}
				// Update parser outputs
				try
				{
					for (IOutputBuildFileHandle outputHandle : temporaryBuildMap.getParserOutputs()) {
						if (outputHandle instanceof IOutputBuildFile) {
							IOutputBuildFile output = (IOutputBuildFile) outputHandle;
							// This uses the source map's prefix, which still equals the temporary
							// map's prefix at this point, since the merge copied it.
							String tempNames[] = resolveSourceAndTargetBuildPaths(output, BuildFileType.PARSER_OUTPUT, params, sourceBuildMap.getResourcePrefix());
							String targetPDS = tempNames[1];
							if (!output.getBuildPath().equals(targetPDS))
								output.setBuildPath(targetPDS);
						}
					}
				}
				catch (Exception e)
				{
					error(methodName, e);
				}

				// Override properties
				temporaryBuildMap.setPromotedSourceBuildMapSlug(sourceBuildMapSlug);
				// Property names for the target prefix, fetch destination and workspace depend on
				// the build type. The oldzos type uses the "teamz." names.
				String datasetPrefix = getResourcePrefixPropertyName(params);
				String fetchDestination = "team.enterprise.scm.fetchDestination";
				String workspaceUUID = "team.enterprise.scm.workspaceUUID";
				if (params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.oldzos) {
					fetchDestination = "teamz.scm.fetchDestination";
					workspaceUUID = "teamz.scm.workspaceUUID";
				}
				String targetResPrefix = (String) (
						params.getTargetBuildDefinitionProperties().get(datasetPrefix));
				temporaryBuildMap.setResourcePrefix(targetResPrefix);
				temporaryBuildMap.setFetchDestination((String) params.getTargetBuildDefinitionProperties().get(fetchDestination));
				temporaryBuildMap.setBuildDefinition(params.getTargetBuildDefinitionHandle());
				// The target definition must hold a workspace UUID under the chosen property name,
				// or UUID.valueOf gets no usable value.
				temporaryBuildMap.setWorkspace((IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf((String) params.getTargetBuildDefinitionProperties().get(
						workspaceUUID)), null));
				// The build result, label and snapshot are cleared because they belong to the
				// source build and do not apply under the target definition.
				temporaryBuildMap.setBuildResult(null);
				temporaryBuildMap.setBuildLabel(""); //$NON-NLS-1$
				temporaryBuildMap.setSnapshot(""); //$NON-NLS-1$
				temporaryBuildMap.setTemporary(true);
				// Save the map
				if (!avoidUnnecessaryTemporaryBuildmaps)
					(((IBuildMapService) getService(IBuildMapService.class))).save(temporaryBuildMap);

				// The slug comes from the item location, so it is known whether or not the map was
				// saved.
				String tempSlug = Location.itemLocation(temporaryBuildMap, null).toRelativeUri().toString();
				debug(new StringBuilder("Successfully saving buildmap with uri: ").append(tempSlug).toString()); //$NON-NLS-1$
				PromotionInfo.BuildMapEntry temp = new PromotionInfo.BuildMapEntry();
				temp.slug = tempSlug;
				temp.versionable = selfState;
				temporaryBuildMaps.add(temp);
			}
		}else
		{
			logger.info(NLS.bind(Messages.getCommonString("PromotionService_46"), //$NON-NLS-1$
					getVersionableCacheUtility().fetchVersionable(configuration, v).getName()));
		}
		finish(methodName);
	}

	private IVersionableHandle getSelfWithState(IBuildMap buildMap)
	{
		IInputBuildFileHandle self = buildMap.getSelf();
		if (self instanceof IInputBuildFile)
		{
			IVersionableHandle handleNoState = ((IInputBuildFile)self).getFile();
			// This rebuilds the handle with the file state UUID so it points at the exact version
			// that was built, not just the item. It returns null when self is only a handle and
			// not a full IInputBuildFile.
			return (IVersionableHandle) handleNoState.getItemType().createItemHandle(
					handleNoState.getItemId(), ((IInputBuildFile)self).getFileStateUUID());
		}
		return null;
	}
	
	/**
	 * Resolve the source and target build paths. The source build path value is directly used 
	 * from the file mapping record. The target build path value may be changed if any property
	 * substitution is needed during promotion (E.g. a parser output path for a z/OS build may
	 * need to be mapped to an underlying data set name).
	 * 
	 * @param buildFile  The build file/output file being processed
	 * @param buildFileType The file type being processed
	 * @param params The promotion parameters
	 * @param resourcePrefix The source resource prefix
	 * @return String array with two values: first is the resolved source build path for the file,
	 * the second is the resolved target build path for that file. 
	 */
	private String[] resolveSourceAndTargetBuildPaths(IBuildFile buildFile, 
			                                          BuildFileType buildFileType,  
			                                          IPromotionParameters params, 
			                                          String resourcePrefix
			                                          ) {
	
		// For an HFS (Hierarchical File System) output file, the target is the stored
		// promotionBuildPath with the target build definition properties substituted.
		if(buildFile instanceof IOutputBuildFile && ((IOutputBuildFile)buildFile).isHFS()) {
			String path = buildFile.getPromotionBuildPath();
			if (!params.getTargetBuildDefinitionProperties().isEmpty()) {
				path = Util.replaceProperties(path, params.getTargetBuildDefinitionProperties());
			}
			
			return new String[]{buildFile.getBuildPath(), path};
		} 
		
		// If the promotionBuildPath field is not available, or if doing an old z/OS promotion, fall back to using 
		// the buildPath value. 
		String paths = buildFile.getPromotionBuildPath();
		// Falls back to the plain build path when no promotion path was stored, or when the
		// promotion type is oldzos, which always uses the build path even if a promotion path
		// exists.
		if (paths == null || paths.trim().isEmpty() || params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.oldzos) {
			paths = buildFile.getBuildPath();
		}	
		
		// The promotionBuildPath field or buildPath field name can contain multiple paths separated by ":", we must
		// process each file individually and resolve them as such in case they are MVS data sets within the buildPath field
		StringBuffer sourceBuildPathBuffer = new StringBuffer();
		StringBuffer targetBuildPathBuffer = new StringBuffer();		
		// A build path can list several files joined by ':'. An empty path still yields one empty
		// segment, so the result arrays are never empty.
		String[] sourceBuildPaths = paths.split(":"); //$NON-NLS-1$
				
		for (int i=0; i < sourceBuildPaths.length; i++) {
			String sourceBuildPath = sourceBuildPaths[i];
			
			// Now resolve the source and target build paths for this individual file
			String[] resolvedPaths = resolveSourceAndTargetBuildPaths( sourceBuildPath, buildFileType, params, resourcePrefix );
			sourceBuildPathBuffer.append( resolvedPaths[0] );
			targetBuildPathBuffer.append( resolvedPaths[1] );
			// The separator goes only between segments, so source and target keep the same number
			// of ':'-joined entries in the same order. For example, "A:B" gives "A':B'".
			if (i < sourceBuildPaths.length-1) {
				sourceBuildPathBuffer.append(':');
				targetBuildPathBuffer.append(':');
			}
		}
		
		return new String[]{sourceBuildPathBuffer.toString(), targetBuildPathBuffer.toString()};
	}	
	
	/**
	 * Resolve the source and target build paths for a single file
	 * 
	 * @param sourceBuildPath The build path of the single file being resolved
	 * @param buildFileType The file type being processed
	 * @param params The promotion parameters
	 * @param resourcePrefix The prefix, if any, to be added to the source and target build path
	 * @return String array of length 2, first element is the source build path and second is
	 *                 the substituted target build path
	 */
	private String[] resolveSourceAndTargetBuildPaths(String sourceBuildPath,                                                                                                  
                                                      BuildFileType buildFileType,     
                                                      IPromotionParameters params, 
                                                      String resourcePrefix
                                                      ) {
		String targetBuildPath;
		boolean hasPrefix = false;
		boolean hasNonFullyQualifiedPrefix = false;
		String resourcePrefixPropertyName;
		String prefixInBuildMap;
		// fileName starts as the whole path. When no prefix rule applies, the target path ends up
		// identical to the source path.
		String fileName = new String(sourceBuildPath);
		
		resourcePrefixPropertyName = getResourcePrefixPropertyName(params);
		// Builds the literal variable token as it appears in a build map. For a zos or ibmi
		// promotion this is "${team.enterprise.scm.resourcePrefix}".
		prefixInBuildMap = new StringBuilder("${").append(resourcePrefixPropertyName).append("}").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		
		// If the source build path starts with the resource prefix variable, this is the value that needs
		// to be substituted with the source and target resource prefix parameters. 
		// For IBMi:
		//    ${prefix}/web/auth_server/ears/auth_server_web.war = /opt/ibm/was/test/web/auth_server/ears/auth_server_web.war
		// For zOS:
		//    ${prefix}.test.BASAPPL = GPnn.D1.test.BASAPPL 
		if (sourceBuildPath.startsWith(prefixInBuildMap)) {
			if (params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.ibmi) {
			// For the IBMi case, skip the prefix and only copy the unix-style path after the prefix.
			// For example, given '${prefix}/web/auth_server/ears/auth_server_web.war', the file 
			// name will be '/web/auth_server/ears/auth_server_web.war'. 
				fileName = sourceBuildPath.substring(prefixInBuildMap.length());			
			} else {
			// For the z/OS case, assume prefix will be allocated one token then skip the join character (.)
			// and only copy the buildpath after it. 
			// e.g. For '${prefix}.test.BASAPPL',  the file name will be 'test.BASAPPL' 
				fileName = sourceBuildPath.substring(prefixInBuildMap.length()+1);
			}
			// Every occurrence of the variable token in the source path is replaced by the source
			// prefix, not just the leading one.
			sourceBuildPath = sourceBuildPath.replace(prefixInBuildMap, resourcePrefix);
			hasPrefix = true;
			// This flag marks the variable form. The literal-prefix form below sets only hasPrefix
			// and is joined without a dot.
			hasNonFullyQualifiedPrefix = true;
			
		// Build path has resource prefix but the resource prefix in this build path is fully qualified 
		// (literal prefix)
		// E.g. buildPath=GPnn.D1X.Y.Z   resourcePrefix (GPnn)=GPnn.D1   
		//      Then fileName=X.Y.Z
		} else if (resourcePrefix!=null && !resourcePrefix.isEmpty() && sourceBuildPath.startsWith(resourcePrefix)) {   // Literal prefix
			//target dataset names have same prefix so get the remaining string by stripping away the prefix
			fileName = sourceBuildPath.substring(resourcePrefix.length());
			hasPrefix = true;	
		}
		
		targetBuildPath = fileName;
		
		if(hasNonFullyQualifiedPrefix) {
			
			//IBMi
			// fileName = /web/auth_server/ears/auth_server_web.war
            // targeBuildPath = target prefix + fileName
			if (params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.ibmi) {
				// No separator is inserted because the IBMi fileName keeps its leading '/'. For
				// example, "/opt/ibm/was/test" + "/web/x.war".
				targetBuildPath = params.getTargetBuildDefinitionProperties().get(resourcePrefixPropertyName).concat(targetBuildPath);
				
			//zOS
			// fileName = test.BASAPPL
            // targeBuildPath = target prefix + "." + fileName
			} else {
				// Re-inserts the '.' stripped above. For example, target prefix "GPnn.D2" + "." +
				// "test.BASAPPL".
				targetBuildPath = params.getTargetBuildDefinitionProperties().get(resourcePrefixPropertyName).concat(new StringBuilder(".").append(targetBuildPath).toString()); //$NON-NLS-1$
			}
			
		} else if(hasPrefix){
			
			//targeBuildPath = target prefix + fileName
			String targetPrefix = params.getTargetBuildDefinitionProperties().get(resourcePrefixPropertyName);
			// Without a target prefix property, the target stays as the source path with the
			// literal prefix stripped.
			if(targetPrefix!=null){			
				targetBuildPath = targetPrefix.concat(targetBuildPath);
			}

		// If the sourceBuildPath is a DSN like ${DSDVARIABLE}, resolve the DSD UUIDs into 
		// data set names (assuming they have been specified).
		// The source is resolved to the old name, and the target be the new name. If a target cannot
		// be resolved, then the target keeps the default value.
		} else if (sourceBuildPath.startsWith("${") &&  //$NON-NLS-1$
				sourceBuildPath.endsWith("}")) {          //$NON-NLS-1$
			// Strips "${" and "}" to get the property name. For example, "${SRCLIB}" gives
			// "SRCLIB".
			String dsdVariableName = sourceBuildPath.substring(2, sourceBuildPath.length()-1);
			try {
				// Get source DSD value
				String dsdUuidValue = (String) params.getSourceBuildResultProperties().get(dsdVariableName);
				IDataSetDefinition dataset = getDataset(dsdUuidValue);
				if(dataset!= null){
					String datasetName = dataset.getDsName();
					if (datasetName != null) {
						// A prefixed DSN is qualified with the source result's resource prefix
						// plus '.'. For example, "GPnn.D1" + "." + "COBOL".
						if (dataset.isPrefixDSN()) {
							datasetName = params.getSourceBuildResultProperties().get(resourcePrefixPropertyName).concat(new StringBuilder(".").append(datasetName).toString()); //$NON-NLS-1$
						} 
						sourceBuildPath = datasetName;
					}
				}
				// Get target DSD value
				dsdUuidValue = (String) params.getTargetBuildDefinitionProperties().get(dsdVariableName);
				dataset = getDataset(dsdUuidValue);
				if(dataset!= null){
					String datasetName = dataset.getDsName();
					if (datasetName != null) {
						if (dataset.isPrefixDSN()) {
							datasetName = params.getTargetBuildDefinitionProperties().get(resourcePrefixPropertyName).concat(new StringBuilder(".").append(datasetName).toString()); //$NON-NLS-1$
						} 
						targetBuildPath = datasetName;
					}
				}
			} catch(TeamRepositoryException e) {
				// The failure is logged, not thrown. Whatever was resolved before the exception is
				// still returned.
				logger.error( new StringBuilder("An error occurred when resolving ").append(sourceBuildPath).append(" during promotion: ").append(e.getMessage()).toString(), e); //$NON-NLS-1$
			}
		}
		// If this is an indirect dependency of build file type PARSER_OUTPUT, try to substitute
		// the build path using the DSD properties of the source build result.
		else if (buildFileType == BuildFileType.PARSER_OUTPUT) {
			Map<String, String> dsDefProp = params.getSourceBuildResultDSDefProperties();	
			boolean replaced = false;
			// The first data set definition whose name prefixes the path wins, so the result
			// depends on the map's iteration order when several names match.
			for(String propName : dsDefProp.keySet()) {
				String dsdefUUID = dsDefProp.get(propName);
				try {
					IDataSetDefinition sourceDsDef = getDataset(dsdefUUID);
					String sourceDatasetName = sourceDsDef != null ? sourceDsDef.getDsName() : null;
					// This is a plain string prefix match, so a shorter data set name can match a
					// longer path that merely starts with the same characters.
					if (sourceDsDef != null && sourceBuildPath.startsWith(sourceDatasetName)) {
						String dsdUuidValue = params.getTargetBuildDefinitionProperties().get(propName);
						IDataSetDefinition targetDataset = getDataset(dsdUuidValue);
						if (targetDataset != null) {
							String targetDatasetName = targetDataset.getDsName();
							// replace swaps every occurrence of the source data set name in the
							// path, not only the leading one.
							targetBuildPath = sourceBuildPath.replace(sourceDatasetName, targetDatasetName);
							replaced = true;
							break;
						}
					}
				} catch (TeamRepositoryException e) {
					logger.error( new StringBuilder("An error occurred when resolving ").append(sourceBuildPath).append(" during promotion: ").append(e.getMessage()).toString(), e); //$NON-NLS-1$
					// A lookup failure for one property does not stop the search; the loop moves
					// on to the next property.
					continue;
				}		
			}
			// When nothing matched, the target keeps the source path unchanged, and only a warning
			// is logged.
			if (!replaced) {
				logger.warn(new StringBuilder("Promotion could not substitute the build path ").append(sourceBuildPath).append(" of an indirect dependency").toString()); //$NON-NLS-1$
			}			
		}
			
		return new String[]{sourceBuildPath, targetBuildPath};
	}
	
	/**
	 * Get the data set definition
	 * 
	 * @param dsdUuidValue The UUID value for the DSDefinition
	 * @return the DSDefinition or null if not available 
	 * @throws TeamRepositoryException
	 */
	private IDataSetDefinition getDataset(String dsdUuidValue) throws TeamRepositoryException {
		IResourceDefinition resourceDefinition;
		
		// Get values from DSD definition if specified
		if (dsdUuidValue != null && dsdUuidValue.length() > 0) {
			final ISystemDefinitionModelService systemDefinitionModelService = getService(ISystemDefinitionModelService.class);
			resourceDefinition = (IResourceDefinition)systemDefinitionModelService.findSystemDefinition(dsdUuidValue, null, IDataSetDefinition.ITEM_TYPE);
		
			// A definition that is found but is not a data set definition is treated as absent.
			if(resourceDefinition!=null && resourceDefinition instanceof IDataSetDefinition) {
				return (IDataSetDefinition) resourceDefinition;
			} 
		} 
		return null;
	}

	/**
	 * Get the name of the property for the resource prefix. This will vary depending on whether this is 
	 * a zOS or IBMi promotion or anything else.
	 * @param params The promotion parameters
	 * @return the name of the resource prefix property
	 */
	private String getResourcePrefixPropertyName(IPromotionParameters params) {
		// Determine resource prefix based on whether or not this is a zOS or IBMi build.
		if (params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.zos || 
		    params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.ibmi ) {
			
			// zos and ibmi promotions share this property name. Every other promotion type uses
			// the one below.
			return "team.enterprise.scm.resourcePrefix"; //$NON-NLS-1$
		} else {
			return "teamz.scm.dataset.prefix"; //$NON-NLS-1$
		}
	}

	private ILanguageDefinition getLanguageDefinition(IVersionable file) throws TeamRepositoryException {

		ILanguageDefinition langdef = null;
		// Try using the UUID language definition ID.
		String langdefValue = (String)file.getUserProperties().get("team.enterprise.language.definition"); //$NON-NLS-1$
		// Only a value that parses as a UUID is looked up; any other value goes straight to the
		// file-name default.
		if( isValidUUID(langdefValue)){
			IResourceDefinition resourceDefinition = null;
			final ISystemDefinitionModelService systemDefinitionModelService = getService(ISystemDefinitionModelService.class);
			resourceDefinition = (IResourceDefinition)systemDefinitionModelService.findSystemDefinition(langdefValue, null, ILanguageDefinition.ITEM_TYPE);

			if(resourceDefinition!=null) {
				langdef = (ILanguageDefinition) resourceDefinition;
			} 	
		}

		// Didn't find a langdef item; is it a file item?  If so, but no language
		// definition provided, try to determine a default based on the file name.
		if (langdef==null) {
			// The default lookup by file name is tried only for file items. Anything else returns
			// null when no UUID definition was found.
			if (file instanceof IFileItemHandle) {
				langdef = getService(ISystemDefinitionModelService.class).getDefaultLanguageDefinition( file.getName() );
			}
		}

		return langdef;	
	}
	
	/**
	 * To see if the string is a valid uuid
	 * @param uuidValue the value to check
	 * @return true if the value is a valid UUID
	 */
	private boolean isValidUUID(String uuidValue){
		if(uuidValue == null || uuidValue.isEmpty()) return false;
		try {
			// Any exception thrown while parsing counts as "not a UUID", so this check never
			// throws.
			UUID.valueOf(uuidValue);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Create a static admin handle so we can impersonate later.
	 * @return the admin contributor handle
	 */
	protected static ContributorHandle getAdminHandle() {
		final IItemType type = IContributor.ITEM_TYPE;
		// Creates a handle from the fixed admin UUID without fetching the item. It is used only as
		// the identity for impersonation.
		final IItemHandle handle = type.createItemHandle(Contributor.ADMIN_UUID, null);
		return (ContributorHandle)handle;
	}
	
	/**
	 * Promote the source control  in the specified build result to the target stream
	 * @param sourceBuildResultHandle The "promotable" build result handle of the build result to promote
	 * @param sourceStreamHandle The source stream handle
	 * @param targetStreamHandle The target stream handle
	 * @param baselineHandles The baselines to promote
	 */
	public String promoteSourceCodeData(IBuildResultHandle sourceBuildResultHandle, IWorkspaceHandle sourceStreamHandle,
			IWorkspaceHandle targetStreamHandle, IBaselineHandle[] baselineHandles)
			throws TeamRepositoryException {
		start("promoteSourceCodeData"); //$NON-NLS-1$
		ValidationHelper.validateNotNull("sourceBuildResultHandle", sourceBuildResultHandle); //$NON-NLS-1$
		ValidationHelper.validateNotNull("sourceStreamHandle", sourceStreamHandle); //$NON-NLS-1$
		ValidationHelper.validateNotNull("targetStreamHandle", targetStreamHandle); //$NON-NLS-1$
		// An empty baseline array is rejected here, before any stream is changed.
		ValidationHelper.validateNotEmpty("baselineHandles", baselineHandles); //$NON-NLS-1$

		String promotedInfo = doPromoteMetadataWithoutProcess(sourceBuildResultHandle, sourceStreamHandle,
				targetStreamHandle, baselineHandles);

		finish("promoteSourceCodeData"); //$NON-NLS-1$
		return promotedInfo;
	}
	
	/**
	 * Update the target stream components and metadata from the given baselines.
	 * @param sourceBuildResultHandle
	 * @param sourceStreamHandle
	 * @param targetStreamHandle
	 * @param baselineHandles
	 * @return the promoted metadata as an XML string
	 * @throws TeamRepositoryException
	 */
	private String doPromoteMetadataWithoutProcess(IBuildResultHandle sourceBuildResultHandle, IWorkspaceHandle sourceStreamHandle,
			IWorkspaceHandle targetStreamHandle, IBaselineHandle[] baselineHandles)
			throws TeamRepositoryException{
		final String methodName = "doPromoteMetadataWithoutProcess"; //$NON-NLS-1$
		start(methodName);
		
		final List<IPromotedComponentMetadata> promotedComponentsMetadata = new ArrayList<IPromotedComponentMetadata>();
		final PromotedMetadata promotedMetadata = new PromotedMetadata(promotedComponentsMetadata, sourceStreamHandle.getItemId()
				.getUuidValue(), targetStreamHandle.getItemId().getUuidValue());
		
		// Collect the component ids of the baselines
		final ArrayList<UUID> componentIds2 = new ArrayList<UUID>();
		for (IBaselineHandle baselineHandle : baselineHandles) {

			final IBaseline baseline = (IBaseline)getService(IRepositoryItemService.class).fetchItem(
					baselineHandle, IRepositoryItemService.COMPLETE);

			// One component id is collected per baseline, in array order. Duplicate components are
			// not removed.
			componentIds2.add(baseline.getComponent().getItemId());
		}
		
		final IScdService scdService = (IScdService)getService(IScdService.class);
		
		// Stream components are updated under the caller's identity before the metadata workspaces
		// are updated.
		scdService.updateStreamComponentsFromBaseline(targetStreamHandle,
				sourceBuildResultHandle, sourceStreamHandle, componentIds2
						.toArray(new UUID[componentIds2.size()]));
		
		IImpersonationService impersonationService = (IImpersonationService) getService(IImpersonationService.class);
		
		// Update the metadata workspaces of the target stream as admin
		try {
			// The metadata workspace update runs as the admin contributor rather than as the
			// caller.
			impersonationService.runAs(getAdminHandle(), new IImpersonationService.ImpersonationRunnable() {

				public void run() throws Exception {
					scdService.updateMetadataWorkspaces(targetStreamHandle, baselineHandles);
					
				}
								
			});
		} catch (ExecutionException e) {
			error(methodName, e);
			// A failure inside the impersonated block surfaces as an ExecutionException and is
			// rethrown as a PromotionException.
			throw new PromotionException(e);
		}

		String xmlResult = null;
		try {
			xmlResult = PromotedMetadataUtil.getXmlString(promotedMetadata);
			debug(new StringBuilder("Promote metadata XML string size: ").append(xmlResult==null?" NULL ":xmlResult.length()).toString()); //$NON-NLS-1$
			finish(methodName);
			return xmlResult;
		} catch (Exception e) {
			error(methodName, e);
			throw new PromotionException(Messages.getCommonString("PromotionService_27"), e); //$NON-NLS-1$
		}
	}
	
	@Override
	public void updateTargetStream(IWorkspaceHandle targetStreamHandle,
			IBaselineHandle[] baselineHandles) throws TeamRepositoryException {
		// No promotion build definition or build result handle is passed
		updateTargetStream2(targetStreamHandle, null, null, baselineHandles);
	}
	
	public void updateTargetStream2(IWorkspaceHandle targetStreamHandle,
			                            IBuildDefinitionHandle promotionBuildDefinitionHandle, 
			                            IBuildResultHandle buildResutlHandle,
			                            IBaselineHandle[] baselineHandles) 
			                                throws TeamRepositoryException 
			                                {
		IBuildDefinition promotionBuildDefinition = null;
		if(promotionBuildDefinitionHandle != null){
			// The full definition item is fetched only when a handle was given.
			promotionBuildDefinition = (IBuildDefinition) getService(IRepositoryItemService.class).fetchItem(promotionBuildDefinitionHandle, IRepositoryItemService.COMPLETE);
		}
		performUpdateTargetStream(targetStreamHandle, promotionBuildDefinition, buildResutlHandle, baselineHandles);		
	}


	public boolean isTargetStreamUpdated(IWorkspaceHandle targetStreamHandle,
			IBaselineHandle[] baselineHandles) throws TeamRepositoryException {
		IComponentHandle componentHandle;
		IScmService scmService = (IScmService) getService(IScmService.class);
		ComponentEntry entry;
			// Returns false at the first baseline whose component is missing from the stream or
			// whose current basis differs. An empty array returns true.
			for (IBaselineHandle baselineHandle : baselineHandles) {
				IBaseline baseline = (IBaseline)getService(IRepositoryItemService.class).fetchItem(baselineHandle, IRepositoryItemService.COMPLETE);
				componentHandle = baseline.getComponent();
				try {
					entry = scmService.getComponentEntry(targetStreamHandle, componentHandle, null);
					if (entry.getBasis().getItemId().equals(baselineHandle.getItemId())) {
						continue;
					}
				} catch (ComponentNotInWorkspaceException e) {
					return false;
				}
				// Reached only when the component's current basis is a different baseline.
				return false;
			}
		
		return true;
	}

	/**
	 * Create a snapshot of the current contents of the target stream
	 * @param targetStreamHandle
	 * @param promotionBuildDefinition
	 * @param workItemHandles
	 * @param snapshotName
	 * @param report 
	 * @return the created snapshot, or null if none was created
	 * @throws TeamRepositoryException 
	 */
	private IBaselineSet createSnapshot(IWorkspaceHandle targetStreamHandle,
			IBuildDefinition promotionBuildDefinition, IWorkItemHandle[] workItemHandles, String snapshotName, IPromotionReport report)
			throws TeamRepositoryException {
		if(promotionBuildDefinition != null){
			// Check if we should snapshot after promotion
			String promotionElementId = PromotionBuildPropertyFactory.getInstance()
					.resolvePropertyId("com.ibm.team.enterprise.promotion.build",promotionBuildDefinition); //$NON-NLS-1$
			// Any value other than a case-insensitive "true", including an absent one, means no
			// snapshot is created.
			String shouldCreate = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,"com.ibm.team.enterprise.promotion.createSnapshot", null); //$NON-NLS-1$
			if (shouldCreate != null
					&& Boolean.parseBoolean(shouldCreate)) {
				IScmService scmService = (IScmService) getService(IScmService.class);
				IComponentHandle[] componentHandles = scmService.getComponentsForWorkspace(targetStreamHandle, null);
				// A stream with no components gets no snapshot, and null is returned.
				if(componentHandles == null || componentHandles.length == 0){
					logger.debug(new StringBuilder("No components for target stream ").append(targetStreamHandle.getItemId().getUuidValue()).append(", cannot create snapshot").toString()); //$NON-NLS-1$ //$NON-NLS-2$
					return null;
				}
				// Get the snapshot name if specified
				String name;
				if (snapshotName == null
						|| snapshotName.length() ==0) {
					// Default name is the build definition id + "_" + a generated time label.
					name = new StringBuilder(String.valueOf(promotionBuildDefinition.getId())).append("_").append( //$NON-NLS-1$
							BuildLabelHelper.generateLabel(Calendar.getInstance(), false)).toString();
				} else {
					name = snapshotName;
				}
				String snapshotDesc;
				final int DESC_LIMIT = 1000;
				if (workItemHandles != null && workItemHandles.length != 0) {
					StringBuilder buf = new StringBuilder();
					IWorkItemServer itemService = (IWorkItemServer) getService(IWorkItemServer.class);
					List<IWorkItem> workItems = itemService.getAuditableCommon().resolveAuditables(Arrays.asList(workItemHandles),
							IWorkItem.SMALL_PROFILE, null);
					// The description lists work item ids separated by ", " in resolved order.
					for (int i = 0; i < workItems.size(); i++) {
						if (i != 0) {
							buf.append(", "); //$NON-NLS-1$
						}
						buf.append(workItems.get(i).getId());

					}
					snapshotDesc = NLS.bind(Messages.PromotionService_SNAPSHOT_CREATED_BY_WORKITEM_PROMOTION,
							buf.toString());
					
					// The snapshot description can be at most 1000 characters
					if (snapshotDesc.length() > DESC_LIMIT) {
						String tempSnapshotDesc = NLS.bind(Messages.PromotionService_SNAPSHOT_CREATED_BY_WORKITEM_PROMOTION_TRUNCATED,
								buf.toString());
						// The truncated-message variant is cut to exactly DESC_LIMIT characters,
						// so its end can fall mid-id.
						snapshotDesc = tempSnapshotDesc.substring(0, DESC_LIMIT);
					}
				} else {
					snapshotDesc = Messages.PromotionService_SNAPSHOT_CREATED_BY_COMPONENT_PROMOTION;
				}
				// Passes an empty component array, and the first returned item is taken as the new
				// snapshot.
				WorkspaceItemListResult result = scmService.createBaselineSet2(
						targetStreamHandle, new IComponentHandle[0], name, snapshotDesc,
						1,
						IScmService.DELTA_PER_INVOCATION, null, null);
				IBaselineSet snapshot = (IBaselineSet) result.getItems()
						.get(0);
				// Reporting is optional; without a report the snapshot is still created and
				// returned.
				if (report != null) {
					report.reportSnapshot(snapshot);
				}
				return snapshot;
	
			}
		}
		return null;
	}
	
	/**
	 * Add a reference to the snapshot to the build result
	 * @param snapshot
	 * @param resultHandle
	 * @throws TeamRepositoryException 
	 */
	private void addSnapshotToResult(IBaselineSet snapshot, IBuildResultHandle resultHandle)
			throws TeamRepositoryException {
		// Does nothing unless both a result and a snapshot are present.
		if(resultHandle != null && snapshot != null ){
			// Update result with reference to snapshot
			IBuildResultContribution contribution = BuildItemFactory.createBuildResultContribution();
			contribution.setExtendedContributionTypeId("buildSnapshot"); //$NON-NLS-1$
			// The snapshot contribution does not change the build result's primary status.
			contribution.setImpactsPrimaryResult(false);
			contribution.setLabel(NLS.bind(Messages.PromotionService_SNAPSHOT_LABEL,
					snapshot.getName()));
			contribution.setExtendedContribution(snapshot);
			((IInternalTeamBuildService)getService(IInternalTeamBuildService.class)).addBuildResultContributionsWithoutProcess(resultHandle, new IBuildResultContribution[]{ contribution }, IBuildResult.PROPERTIES_REQUIRED);
		}	
	}

    /**
     * Perform the work to update the target stream with all of the components
     * contained in the specified baselines.
     *
     * @param targetStreamHandle
     * @param promotionBuildDefinition
     * @param buildResultHandle
     * @param baselines
     * @throws TeamRepositoryException
     */
    private void performUpdateTargetStream(IWorkspaceHandle targetStreamHandle,
            IBuildDefinition promotionBuildDefinition,
            IBuildResultHandle buildResultHandle,
            IBaselineHandle[] baselines) throws TeamRepositoryException {
        // Create and save a snapshot of the target stream prior to any changes being made to it. This will be
        // added to the build result so that we can allow users to undo this promotion request.
        IBaselineSet snapshot = createSnapshot(targetStreamHandle, promotionBuildDefinition, null, null, null);

        // Add the snapshot to the build request:
        addSnapshotToResult(snapshot, buildResultHandle);

        // Now update the target stream to include the required baselines:

        String methodName = "performUpdateTargetStream"; //$NON-NLS-1$
        // Tracing starts only after the snapshot has been created and attached. Those two steps
        // are therefore outside the traced span, and a failure in them happens before the stream
        // has been changed.
        start(methodName);

        IScmService scmService = (IScmService)getService(IScmService.class);
        // Baselines are applied one at a time with no rollback. If a later one fails, the earlier
        // ones stay in the stream, and the snapshot attached above is the only record of the state
        // before promotion.
        for (IBaselineHandle baselineHandle : baselines) {
            // Each baseline is fetched in full, because its component handle and name are both
            // needed below.
            IBaseline baseline = (IBaseline)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(baselineHandle, IRepositoryItemService.COMPLETE);
            IComponentHandle componentHandle = baseline.getComponent();
            try {
                debug("Replacing component in baseline: " + baseline.getName()); //$NON-NLS-1$
                // The common case is a component the stream already holds, so replace is tried
                // first. Only the ComponentNotInWorkspaceException path falls back to adding it;
                // every other failure propagates.
                scmService.replaceComponent(targetStreamHandle,
                        componentHandle,
                        baselineHandle,
                        false,
                        false,
                        null,
                        null,
                        null);
            }
            catch (ComponentNotInWorkspaceException e) {
                debug("Could not replace component so adding component from baseline: " + baseline.getName(), e); //$NON-NLS-1$
                scmService.addComponentFromBaseline(targetStreamHandle,
                        componentHandle,
                        baselineHandle,
                        false,
                        null,
                        null,
                        null);
            }
        }

        finish(methodName);
    }


    /**
     *
     * Fetch the contents of the artifact 'build.properties', from the
     * contributions of the build result. Throw an exception if this is not
     * found.
     *
     * @param buildResult
     * @return the retrieved build properties
     * @throws IllegalArgumentException
     * @throws TeamRepositoryException
     */
    private Map<String, String> fetchBuildPropertiesFromBuildResult(IBuildResultHandle buildResult) throws
            IllegalArgumentException,
            TeamRepositoryException {

        // find the build.properties file in the result!

        IBuildResultContribution[] previousContributions = ((ITeamBuildService)getService(ITeamBuildService.class)).getBuildResultContributions(buildResult, new String[] {
                IBuildResultContribution.ARTIFACT_EXTENDED_CONTRIBUTION_ID
        });


        // No artifact contributions at all also gets the "not found" error; both exits throw the
        // same message, so callers never get null or an empty map back.
        if (previousContributions.length > 0) {
            for (IBuildResultContribution contribution : previousContributions) {
                String fileName = contribution.getExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_FILE_NAME);
                // Only the first contribution named exactly "build.properties" is read, and the
                // name match is case-sensitive. This line assumes every artifact contribution
                // carries a file name property.
                if (fileName.equals("build.properties")) { //$NON-NLS-1$

                    // now fetch the content of the BUILD PROPERTIES file!
                    IContent content = contribution.getExtendedContributionData();
                    // The 8192 is only the starting capacity of the buffer; a larger file still
                    // gets read in full.
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(8192);
                    ((IContentService)getService(IContentService.class)).retrieveContent(content, outputStream);
                    String encoding = content.getCharacterEncoding();
                    if (encoding == null) {
                        // if none defined, use default
                        encoding = "UTF-8";
                    }
                    String buildPropertiesContent = ""; //$NON-NLS-1$
                    // convert the BUILD PROPERTIES file into a properties
                    // object, and then return
                    try {
                        buildPropertiesContent = outputStream.toString(encoding);
                        if (!buildPropertiesContent.isEmpty()) {

                            try {
                                Properties p = new Properties();
                                // The text is encoded back to bytes in the same charset before
                                // loading. Properties.load on a byte stream reads ISO 8859-1, so
                                // non-Latin characters only come through if they are written as
                                // escapes in the file.
                                p.load(new ByteArrayInputStream(buildPropertiesContent.getBytes(encoding)));
                                HashMap<String, String> properties = new HashMap<String, String>();
                                // propertyNames() also returns keys from the defaults chain. This
                                // object has no defaults, so every key here comes from the file
                                // itself.
                                for (@SuppressWarnings("unchecked")
                                Enumeration<String> e = (Enumeration<String>)p.propertyNames(); e.hasMoreElements(); ) {
                                    String key = e.nextElement();
                                    String value = p.getProperty(key);
                                    properties.put(key, value);
                                }
                                return properties;
                            }
                            catch (Exception e) {
                                // A malformed escape in the file, or any other load failure,
                                // becomes a PromotionException. The encoding failure is handled
                                // separately below.
                                throw new PromotionException(Messages.getCommonString("PromotionService_33"), e); //$NON-NLS-1$
                            }
                        }
                        // Reached only when build.properties decodes to an empty string; the loop
                        // stops and the "not found" error below is thrown, so an empty file counts
                        // the same as a missing one.
                        break;
                    } catch (UnsupportedEncodingException e) {
                        // Thrown when the encoding named on the stored content is not known to the
                        // JVM. The UTF-8 fallback used when no encoding is set is always
                        // supported.
                        throw new PromotionException(Messages.getCommonString("PromotionService_34"), e); //$NON-NLS-1$
                    }
                }
            }
            throw new PromotionException(Messages.getCommonString("PromotionService_45")); //$NON-NLS-1$
        }
        else {
            throw new PromotionException(Messages.getCommonString("PromotionService_45")); //$NON-NLS-1$
        }
    }

    /**
     * Determine the project area associated with the specified build result. The build result is
     * mapped to process area via the build definition.
     *
     * @param sourceBuildResultHandle build result item handle
     * @return the project area associated with the specified build result
     * @throws IllegalArgumentException if input parameter is <code>null</code>
     * @throws TeamRepositoryException
     */
    protected IProjectArea getProjectArea(IBuildResultHandle sourceBuildResultHandle)  throws IllegalArgumentException, TeamRepositoryException {
        ValidationHelper.validateNotNull("sourceBuildResultHandle", sourceBuildResultHandle); //$NON-NLS-1$
        IRepositoryItemService repoService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IBuildResult buildResult = (IBuildResult)repoService.fetchItem(sourceBuildResultHandle, IRepositoryItemService.COMPLETE);
        return getProjectArea(buildResult.getBuildDefinition());
    }

    /**
     * Determine the project area associated with the specified build definition. The build definition is
     * mapped to the project area via its process area.
     *
     * @param buildDefinitionHandle build definition item handle
     * @return the project area associated with the specified build definition
     * @throws IllegalArgumentException if input parameter is <code>null</code>
     * @throws TeamRepositoryException
     */
    protected IProjectArea getProjectArea(IBuildDefinitionHandle buildDefinitionHandle)  throws IllegalArgumentException, TeamRepositoryException {
        ValidationHelper.validateNotNull("buildDefinitionHandle", buildDefinitionHandle); //$NON-NLS-1$
        IRepositoryItemService repoService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IBuildDefinition buildDef = (IBuildDefinition)repoService.fetchItem(buildDefinitionHandle, IRepositoryItemService.COMPLETE);
        IProcessArea processArea = (IProcessArea)repoService.fetchItem(buildDef.getProcessArea(), IRepositoryItemService.COMPLETE);
        return (IProjectArea)repoService.fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
    }


    /**
     *
     * Obtain the snapshot that has been built into the specified build result.
     *
     * @param sourceBuildResult the build result
     *
     * @return the corresponding snapshot, if available, otherwise <code>null</code>
     */
    @Override
    public IBaselineSetHandle getBaselineSetForBuildResult(IBuildResultHandle sourceBuildResult) throws TeamRepositoryException {

        IBuildResultContribution[] contributions = ((ITeamBuildService)getService(ITeamBuildService.class)).getBuildResultContributions(sourceBuildResult,
                new String[] {"buildSnapshot"}); //$NON-NLS-1$

        IBaselineSetHandle buildSnapshotHandle = null;
        if (contributions.length > 0) {
            // Only the first buildSnapshot contribution is used; any others are ignored.
            buildSnapshotHandle = (IBaselineSetHandle)contributions[0].getExtendedContribution();
        }

        // fetchBuildPropertiesFromBuildResult throws if the result has no build.properties, so
        // even the null-snapshot path needs that artifact.
        if (buildSnapshotHandle == null) {
            // snapshot was not added to this build result ...

            // check if the source build result was incremental/full rebuild
            // and if full rebuild, generate a user friendly message to this effect

            Map<String, String> sourceBuildResultProperties = fetchBuildPropertiesFromBuildResult(sourceBuildResult);

            // Once this key is present, the full-rebuild check in the else branch is skipped, even
            // if its value is false.
            String binaryRebuild = sourceBuildResultProperties.get("teamz.build.dependency.rebuild.binary"); //$NON-NLS-1$
            if (binaryRebuild != null) {
                // For binary build, snapshot should be obtained from original result
                if (Boolean.parseBoolean(binaryRebuild)) {
                    // For a binary rebuild the snapshot comes from the original build the rebuild
                    // was based on. UUID.valueOf is handed whatever this property holds, so a
                    // binary rebuild without it fails here.
                    String originalResultUUID = sourceBuildResultProperties.get("teamz.build.dependency.rebuild.resultUuid"); //$NON-NLS-1$
                    IBuildResultHandle originalResult = (IBuildResultHandle)IBuildResult.ITEM_TYPE.createItemHandle(UUID.valueOf(originalResultUUID), null);
                    contributions = ((ITeamBuildService)getService(ITeamBuildService.class)).getBuildResultContributions(originalResult,
                            new String[] {"buildSnapshot"}); //$NON-NLS-1$
                    if (contributions.length > 0) {
                        buildSnapshotHandle = (IBaselineSetHandle)contributions[0].getExtendedContribution();
                    }
                }
            }
            else {
                String fullRebuild = sourceBuildResultProperties.get("teamz.build.dependency.rebuild.full"); //$NON-NLS-1$
                // A full rebuild that recorded no snapshot is reported as an error. Any other
                // build without a snapshot returns null.
                if (fullRebuild != null && Boolean.parseBoolean(fullRebuild)) {
                    throw new PromotionException(Messages.getCommonString("PromotionService_6")); //$NON-NLS-1$
                }
            }
        }

        return buildSnapshotHandle;
    }


    public String validateInputs(IBuildResultHandle sourceBuildResult,
            IBuildDefinitionHandle targetBuildDefinition,
            IBaselineHandle[] baselineHandles) throws TeamRepositoryException {

        PromotionParameters params = null;

        try {
            params = createPromotionParameters(sourceBuildResult,
                    targetBuildDefinition,
                    baselineHandles);
        } catch (Exception e) {
            // Any failure while building the parameters is turned into an error message instead of
            // being thrown, which matches the "message or null" contract of the private overload.
            return e.getMessage();
        }

        return validateInputs(params);
    }

    /**
     * Checks the promotion parameters.
     *
     * @param params the promotion parameters
     * @return an error message, or <code>null</code> if the parameters are valid
     * @throws TeamRepositoryException
     */
    private String validateInputs(PromotionParameters params) throws TeamRepositoryException {

        //
        // validate source build
        //

        if (!IBuildUtility.isDependencyBuild(params.getSourceBuildResultProperties())
                && !IBuildUtility.isOldDependencyBuild(params.getSourceBuildResultProperties()))
            return Messages.getCommonString("PromotionService_36"); //$NON-NLS-1$

        //
        // check that source build has properly completed
        //
        IBuildResult buildResult = (IBuildResult)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(params.getSourceBuildResultHandle(), IRepositoryItemService.COMPLETE);
        // The state is checked before the status, so a build that is still running reports "not
        // completed" rather than a status error.
        if (buildResult.getState() != BuildState.COMPLETED)
            return Messages.getCommonString("PromotionService_37"); //$NON-NLS-1$

        if (buildResult.getStatus() != BuildStatus.OK)
            return Messages.getCommonString("PromotionService_38"); //$NON-NLS-1$


        //
        // validate target build def
        //
        if (!IBuildUtility.isDependencyBuild(params.getTargetBuildDefinitionProperties())
                && !IBuildUtility.isOldDependencyBuild(params.getTargetBuildDefinitionProperties()))
            return Messages.getCommonString("PromotionService_39"); //$NON-NLS-1$

        String sourceBuildTemplateId = (String)params.getSourceBuildResultProperties().get("com.ibm.team.build.internal.template.id"); //$NON-NLS-1$
        String targetBuildTemplateId = (String)params.getTargetBuildDefinitionProperties().get("com.ibm.team.build.internal.template.id"); //$NON-NLS-1$
        // sourceBuildTemplateId must be non-null here or this throws. Source and target must come
        // from the same build template.
        if (!sourceBuildTemplateId.equals(targetBuildTemplateId)) {
            return Messages.getCommonString("PromotionService_0537E"); //$NON-NLS-1$
        }

        //
        // validate target stream handle
        //
        IWorkspaceHandle targetStreamHandle = params.getTargetStreamHandle();

        if (targetStreamHandle == null)
            return Messages.getCommonString("PromotionService_40"); //$NON-NLS-1$

        // check to see if there is a valid scan configuration associated with the target stream.
        IScanConfiguration scanConfiguration = ((IScdQueryService)getService(IScdQueryService.class)).queryScanConfiguration(targetStreamHandle);
        if (scanConfiguration == null) {
            return Messages.getCommonString("PromotionService_47"); //$NON-NLS-1$
        }

        // every other build engine supporting the target build definition must run on the source engine's hostname
        IBuildResultRecord sourceRecord = ((ITeamBuildService)getService(ITeamBuildService.class)).getBuildResultRecord(params.getSourceBuildResultHandle(), IBuildResult.PROPERTIES_REQUIRED);
        IBuildEngine sourceBuildEngine = sourceRecord.getBuildEngine();
        IBuildConfigurationElement element = sourceBuildEngine.getConfigurationElement("com.ibm.rational.buildforge.buildagent"); //$NON-NLS-1$
        // This assumes the source engine has the agent configuration element and the hostname
        // property. Only the other engines are null-checked below.
        String sourceBuildEngineHostname = element.getConfigurationProperty("com.ibm.rational.buildforge.buildagent.hostname").getValue(); //$NON-NLS-1$
        for (IBuildEngine buildEngine : ((ITeamBuildService)getService(ITeamBuildService.class)).getBuildEngines()) {

            // determine hostname, and check equality:
            List<Object> supportedDefinitions = buildEngine.getSupportedBuildDefinitions();
            for (Object object : supportedDefinitions) {
                IBuildDefinitionHandle supportedDefinition = (IBuildDefinitionHandle)object;

                if (supportedDefinition.getItemId().equals(params.getTargetBuildDefinitionHandle().getItemId())) {
                    // The source engine is skipped. Every other engine that supports the target
                    // definition must report the same hostname, compared case-sensitively.
                    if (!sourceBuildEngine.getItemId().equals(buildEngine.getItemId())) {
                        element = buildEngine.getConfigurationElement("com.ibm.rational.buildforge.buildagent"); //$NON-NLS-1$
                        if (element == null)
                            return Messages.getCommonString("PromotionService_42"); //$NON-NLS-1$

                        IConfigurationProperty property = element.getConfigurationProperty("com.ibm.rational.buildforge.buildagent.hostname"); //$NON-NLS-1$
                        // A missing hostname property on another engine makes property.getValue()
                        // throw rather than return this message.
                        if (!sourceBuildEngineHostname.equals(property.getValue()))
                            return Messages.getCommonString("PromotionService_43"); //$NON-NLS-1$
                    }
                }
            }
        }


        // determine if multiple flows exist in the source build,
        // then we must insure the same exist in the target build to guarantee proper assignment
        IBuildDefinition sourceBuildDefinition = sourceRecord.getBuildDefinition();
        // Any build that is not a z/OS dependency build is treated as an IBM i dependency build
        // when looking up the flows property.
        String confElementId =
            IBuildUtility.isZOSDependencyBuild(sourceBuildDefinition) ?
                    "com.ibm.team.enterprise.zos.build.common.IZosDependencyBuildConfigurationElement" : //$NON-NLS-1$
                    "com.ibm.team.enterprise.ibmi.build.common.IIBMiDependencyBuildConfigurationElement"; //$NON-NLS-1$
        Boolean additionalFlowsInSrcBuild = Boolean.valueOf(
                sourceBuildDefinition.getConfigurationPropertyValue(confElementId, "team.enterprise.build.dependency.resolveAdditionalFlowsDependencies", "false")); //$NON-NLS-1$ //$NON-NLS-2$


        if (additionalFlowsInSrcBuild) {
            IFlowTable sourceWorkspaceFlows = Utils.getWorkspaceFlowTable(params.getSourceWorkspaceHandle(), (IRepositoryItemService)getService(IRepositoryItemService.class));
            // A single accept source means the check below is not needed; it runs only when there
            // is more than one flow.
            if (sourceWorkspaceFlows.acceptSources().size() > 1) {
                // there are multiple flows in the source build
                // check if any component in the workspace of the current promotion does not exists in the source stream
                // and if so extra flows must be defined in the target build if not in the target stream.
                // If these conditions are met, check that the flows in the target build exist in the target stream

                IComponentHandle[] componentsInSourceWks =
                    ((IScmService)getService(IScmService.class)).getComponentsForWorkspace(params.getSourceWorkspaceHandle(), null);
                IComponentHandle[] componentsInSourceStream =
                    ((IScmService)getService(IScmService.class)).getComponentsForWorkspace(params.getSourceStreamHandle(), null);
                ItemHandleAwareHashSet<IComponentHandle> componentsInSourceWksSet =
                    new ItemHandleAwareHashSet<IComponentHandle>(Arrays.asList(componentsInSourceWks));
                // This removal uses handle-aware item-id equality, so the set ends up holding only
                // the components that reach the source workspace through an additional flow.
                componentsInSourceWksSet.removeAll(Arrays.asList(componentsInSourceStream));
                if (!componentsInSourceWksSet.isEmpty()) {
                    // check all component from the source workspace that are not in source stream are defined as part of the target build
                    IBuildDefinition targetBuildDefinition = (IBuildDefinition)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(
                            params.getTargetBuildDefinitionHandle(), IBuildDefinition.PROPERTIES_COMPLETE);
                    Boolean additionalFlowsInTargetBuild = Boolean.valueOf(
                            targetBuildDefinition.getConfigurationPropertyValue(confElementId, "team.enterprise.build.dependency.resolveAdditionalFlowsDependencies", "false")); //$NON-NLS-1$ //$NON-NLS-2$

                    // fetch the flows defined in the target stream, and in the target build
                    IFlowTable targetWorkspaceFlows = Utils.getWorkspaceFlowTable(params.getTargetWorkspaceHandle(), (IRepositoryItemService)getService(IRepositoryItemService.class));

                    // perform the check
                    List<IComponentHandle> missingComponentsHandles = new ArrayList<IComponentHandle>();
                    for (IComponentHandle componentInSourceWks : componentsInSourceWksSet) {
                        IWorkspaceHandle flowWithComponent = getWorkspaceAcceptFlowContainingComponent(targetWorkspaceFlows, componentInSourceWks);
                        // A component fails the check if no target accept flow holds it at all. It
                        // also fails if it is reachable only through a flow other than the target
                        // stream while the target build does not resolve additional flows.
                        if (flowWithComponent == null || (!additionalFlowsInTargetBuild && !flowWithComponent.sameItemId(params.getTargetStreamHandle())))
                            missingComponentsHandles.add(componentInSourceWks);
                    }

                    if (!missingComponentsHandles.isEmpty()) {
                        // Need to report an error.
                        // Create a list of the components names:
                        IItem[] missingComponents =
                            ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItems(
                                    missingComponentsHandles.toArray(new IComponentHandle[missingComponentsHandles.size()]),
                                    new String[]{IComponent.NAME_PROPERTY});
                        StringBuilder missingCompsNames = new StringBuilder();
                        for (IItem missingComponentItem : missingComponents) {
                            if (missingCompsNames.length() > 0) {
                                missingCompsNames.append(","); //$NON-NLS-1$
                            }
                            missingCompsNames.append(((IComponent)missingComponentItem).getName());
                        }
                        // The missing component names are joined with commas and no spaces, for
                        // example "A,B".
                        String errorMsg = NLS.bind(Messages.getCommonString("PromotionService_48"), //$NON-NLS-1$
                                System.lineSeparator(), new Object[]{missingCompsNames.toString()});
                        return errorMsg;
                    }

                }
            }

        }

        return null;
    }

    /**
     * Search in the given flow table the workspace accept flow having the component {@code componentToLookFor} in its current binding
     * @param flowTableOfWorkspace The flow table of the workspace examined
     * @param componentToLookFor the component searched
     * @return the workspace's accept flow matching the search criteria or null if not found
     * @throws TeamRepositoryException
     */
    private IWorkspaceHandle getWorkspaceAcceptFlowContainingComponent(IFlowTable flowTableOfWorkspace, IComponentHandle componentToLookFor)
            throws TeamRepositoryException {
        // Null means the component was found in none of the accept flows.
        IWorkspaceHandle flowWithComponent = (IWorkspaceHandle)null;
        IScmService scmService = (IScmService)getService(IScmService.class);
        // A linked set keeps the search order (default, then current, then the other sources) and
        // drops repeats. The default and current flows usually appear among the accept sources as
        // well.
        ItemHandleAwareLinkedHashSet<IFlowEntry> acceptFlowEntries = new ItemHandleAwareLinkedHashSet<IFlowEntry>();
        acceptFlowEntries.add(flowTableOfWorkspace.getDefaultAcceptFlow());
        acceptFlowEntries.add(flowTableOfWorkspace.getCurrentAcceptFlow());
        acceptFlowEntries.addAll(flowTableOfWorkspace.acceptSources());
        for (IFlowEntry acceptFlowEntry : acceptFlowEntries) {
            try {
                // Membership is tested by whether the lookup throws. The first flow that holds the
                // component wins.
                scmService.getComponentEntry((IWorkspaceHandle)acceptFlowEntry.getFlowNode(), componentToLookFor, null);
                flowWithComponent = (IWorkspaceHandle)acceptFlowEntry.getFlowNode();
                break;
            } catch (ComponentNotInWorkspaceException e) {
                // not in this flow
            }
        }

        return flowWithComponent;
    }

    public void runWorkItemPromotionFollowUps(IWorkItemHandle[] workItemHandles,
            IBuildDefinitionHandle promotionBuildDefinitionHandle,
            IContributorHandle contributor) throws TeamRepositoryException {

        // determine the project area from the build definition
        IProjectArea projectArea = getProjectArea(promotionBuildDefinitionHandle);

        IProcessServerService processService = (IProcessServerService)getService(IProcessServerService.class);

        // obtain the server process associated with the specified project area
        IServerProcess serverProcess = processService.getServerProcess(projectArea);

        // The two flags are passed in positionally, false then true; what they mean is set by
        // AdditionalProcessDataParameter.
        IAdditionalProcessDataParameter data = new AdditionalProcessDataParameter(promotionBuildDefinitionHandle,
                workItemHandles,
                contributor,
                false,
                true);

        // Run the no op advice and execute
        try {
            // The empty array passes no extra operation arguments.
            runNoOpAdviseAndExecute(serverProcess, data, promotionBuildDefinitionHandle, new String[0]);
        } catch (TeamRepositoryException e) {
            // re-throw with just the message for the error
            Object reportData = e.getData();
            if (reportData instanceof IOperationReport) {
                IOperationReport report = (IOperationReport)reportData;
                for (IProcessReport processReport : report.getNestedReports()) {
                    // severity 4 is an error
                    if (processReport.getSeverity() == 4) {
                        for (IReportInfo info : processReport.getInfos()) {
                            if (info.getSeverity() == 4) {
                                throw new TeamRepositoryException(info.getDescription(), e);
                            }
                        }
                    }
                }
            }
            // If there is no operation report, or it holds no error-level info, the original
            // exception is rethrown unchanged.
            throw e;
        }
    }

    public IObjectsResponse promoteWorkItems(IWorkItemHandle[] workItemHandles,
            IBuildDefinitionHandle promotionBuildDefinitionHandle,
            boolean promoteBinary,
            boolean includeWorkItemChildren,
            boolean preflight) throws TeamRepositoryException {
        // This keeps the older signature working: considerIgnoreChanges is false and every other
        // option takes its default. promoteWorkItems2 differs only in passing
        // considerIgnoreChanges through.
        return promoteWorkItemsInternal(workItemHandles,
                promotionBuildDefinitionHandle,
                promoteBinary, includeWorkItemChildren,
                false,
                false,
                preflight,
                false,
                null, null, null,
                false,
                null
        );
    }

    public IObjectsResponse promoteWorkItems2(IWorkItemHandle[] workItemHandles,
            IBuildDefinitionHandle promotionBuildDefinitionHandle,
            boolean promoteBinary,
            boolean includeWorkItemChildren,
            boolean considerIgnoreChanges,
            boolean preflight) throws TeamRepositoryException {
        return promoteWorkItemsInternal(workItemHandles,
                promotionBuildDefinitionHandle,
                promoteBinary, includeWorkItemChildren,
                considerIgnoreChanges,
                false,
                preflight,
                false,
                null, null, null,
                false,
                null
        );
    }

	/**
	 * Promotes the given work items with the given promotion build definition.
	 */
	public IObjectsResponse promoteWorkItems4(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle promotionBuildDefinitionHandle, final String[] properties)
		throws TeamRepositoryException {
		return promoteWorkItems6(workItemHandles, promotionBuildDefinitionHandle, properties, null, null);
	}
	
	/**
	 * Promotes the given work items with the given promotion build definition.
	 * The options are read by position from the properties array; missing
	 * entries default to false (or null).
	 */
	public IObjectsResponse promoteWorkItems6(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle promotionBuildDefinitionHandle, final String[] properties,
												final IBuildProperty[] newOrModifiedProperties, final IBuildProperty[] deletedProperties)
			throws TeamRepositoryException {
			// The options are read by index: 0 binary, 1 children, 2 ignore changes, 3 preflight,
			// 4 impacted, 5 impacted exclusions, 6 skip build map check, 7 ignore impacted
			// validation errors, 8 snapshot name. With a shorter array, for example of length 2,
			// only binary and children are read and the rest default to false or null. A null
			// array throws NullPointerException.
			final boolean promoteBinary = properties.length > 0 ? Boolean.parseBoolean(properties[0]) : false;
			final boolean includeWorkItemChildren = properties.length > 1 ? Boolean.parseBoolean(properties[1]) : false;
			final boolean considerIgnoreChanges = properties.length > 2 ? Boolean.parseBoolean(properties[2]) : false;
			final boolean preflight = properties.length > 3 ? Boolean.parseBoolean(properties[3]) : false;
			final boolean includeImpacted = properties.length > 4 ? Boolean.parseBoolean(properties[4]) : false;
			final String[] excludedImpactedFiles = properties.length > 5 ? parseImpactedFileExclusions(properties[5]) : null;
			final boolean ignoreBuildMapCheckValidation = properties.length > 6 ? Boolean.parseBoolean(properties[6]) : false;
			final boolean ignoreValidationErrorForImpactedFiles = properties.length > 7 ? Boolean.parseBoolean(properties[7]) : false;
			final String snapshotName = properties.length > 8 ? properties[8] : null;

			return promoteWorkItemsInternal(workItemHandles, promotionBuildDefinitionHandle, promoteBinary, includeWorkItemChildren,
					considerIgnoreChanges, ignoreValidationErrorForImpactedFiles, preflight, includeImpacted, excludedImpactedFiles, newOrModifiedProperties, deletedProperties,
					ignoreBuildMapCheckValidation, snapshotName);
	}

	private  IObjectsResponse promoteWorkItemsInternal(IWorkItemHandle[] workItemHandles, final IBuildDefinitionHandle promotionBuildDefinitionHandle,
													   final boolean promoteBinary, final boolean includeWorkItemChildren, final boolean considerIgnoreChanges,
													   final boolean ignoreValidationErrorForImpactedFiles,final boolean preflight, final boolean includeImpacted,
													   final String[] excludedImpactedFiles, final IBuildProperty[] newOrModifiedProperties, final IBuildProperty[] deletedProperties,
													   final boolean ignoreBuildMapValidation, String snapshotName)
			throws TeamRepositoryException {

			final String methodName = "promoteWorkItemsInternal"; //$NON-NLS-1$
			start(methodName);
			
			// This runs before the null check on the handle. It returns quietly on null, so a null
			// handle fails at the validation step below instead.
			checkForDeprecatedTemplate(promotionBuildDefinitionHandle);
			
			final IObjectsResponse response = ProcessCommon.createObjectsResponse();
	
			ValidationHelper.validateNotNull("promotionBuildDefinitionHandle", promotionBuildDefinitionHandle); //$NON-NLS-1$
			ValidationHelper.validateNotEmpty("workItemHandles", workItemHandles); //$NON-NLS-1$
			// When includeWorkItemChildren is set, the children are added here. All later steps,
			// the process data included, use this expanded array.
			final IWorkItemHandle[] allWorkItemHandles = collectWorkItemHandles(workItemHandles, includeWorkItemChildren);
	
			final IProjectArea projectArea = getProjectArea(promotionBuildDefinitionHandle);
			IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
			final IServerProcess serverProcess = processService.getServerProcess(projectArea);
			
			IPromotionReport reporter = null;
			if(preflight) {
				reporter = (IPromotionReport) new XMLPreflightReport((IRepositoryItemService)getService(IRepositoryItemService.class), getPublicRepositoryURL());
			} else {
				reporter = createWorkItemReport(projectArea);
			}
			final IWorkItemServer workItemServerSvc = (IWorkItemServer) getService(IWorkItemServer.class);
			final List<IWorkItem> workItems = workItemServerSvc.getAuditableCommon().resolveAuditables(Arrays.asList(allWorkItemHandles),
																									   IWorkItem.SMALL_PROFILE, null);
			debug("Number of work items: " + (workItems == null ? "NULL" : workItems.size()));

			final IBuildDefinition promotionBuildDefinition = (IBuildDefinition) ((IRepositoryItemService)getService(IRepositoryItemService.class))
															    .fetchItem(promotionBuildDefinitionHandle, IRepositoryItemService.COMPLETE);
			if (reporter != null) {
				reporter.reportInputs(workItems);
				reporter.reportInputs(promotionBuildDefinition);
				reporter.reportInputOptions(Messages.PromotionReport_INCLUDE_BINARY_OPTION, promoteBinary);
				reporter.reportInputOptions(Messages.PromotionReport_INCLUDE_CHILDREN_OPTION, includeWorkItemChildren);
				reporter.reportInputOptions(Messages.PromotionReport_INCLUDE_IMPACTED_OPTION, includeImpacted);
			}
			
			// This is a final copy, so the anonymous operation below can capture the reporter.
			final IPromotionReport aReporter = reporter;
				
			final RequireWorkItemStatesProcessDataParameter data = new RequireWorkItemStatesProcessDataParameter(
					promotionBuildDefinitionHandle, allWorkItemHandles, true, false, promoteBinary, includeWorkItemChildren, considerIgnoreChanges,
					includeImpacted, new PromotionRequireWorkItemStatesMessageProvider(), (IPreconditionReport) reporter);
			// Concurrency is turned on only by an explicit build property. Absent properties mean
			// false.
			data.setAllowConcurrent(getIsAllowedConcurrent(newOrModifiedProperties));
			// Skipping build map validation turns off the precondition checks run as advice.
			data.setCanRunPreconditions(!ignoreBuildMapValidation);
			String[] actions;
			
			try {
				debug("Preview: " + preflight);
				// Preflight, and binary promotion with impacted files included, skip
				// adviseAndExecute for the promotion itself. Advice runs first as a no-op under
				// the chosen action, and then the promotion runs directly with the same data.
				if(preflight || (includeImpacted && promoteBinary)) {
					// run a no-op for previewing and no-op advice
					actions = ProcessConstants.PROMOTE_WORK_ITEMS_OPERATION_ACTION;
					if (preflight) {
						actions = ProcessConstants.PREVIEW_PROMOTE_WORK_ITEMS_OPERATION_ACTION;
					}
					try {
						runNoOpAdviseAndExecute(serverProcess, data, promotionBuildDefinitionHandle, actions);
					} catch (final TeamOperationCanceledException e) {
						// During preflight a cancelled operation is recorded in the report, and
						// the preview still runs. Otherwise the cancellation stops the promotion.
						if (preflight) {
							if (reporter != null) {
								reporter.reportGeneralError(e.getLocalizedMessage());
							}
						} else {
							throw e;
						}
					}
					doPromoteWorkItemsWithoutProcess(allWorkItemHandles, workItems, promotionBuildDefinition, promoteBinary, includeWorkItemChildren,
							data, reporter, considerIgnoreChanges, ignoreValidationErrorForImpactedFiles, includeImpacted, excludedImpactedFiles, snapshotName,
							newOrModifiedProperties, deletedProperties);
				} else {
					serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.teamz.promotion.promoteWorkItems", data, getProcessArea(promotionBuildDefinitionHandle)) { //$NON-NLS-1$
						@Override
						public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
							doPromoteWorkItemsWithoutProcess(allWorkItemHandles, workItems, promotionBuildDefinition, promoteBinary,
									includeWorkItemChildren, (IAdditionalProcessDataParameter) getOperationData(), aReporter, considerIgnoreChanges,
									ignoreValidationErrorForImpactedFiles, includeImpacted, excludedImpactedFiles, snapshotName,
									newOrModifiedProperties, deletedProperties);
							// A null report means the run itself adds nothing to the operation
							// report. Results go to the reporter.
							return null;
						}
						@Override
						public String[] getActions() {
							return ProcessConstants.PROMOTE_WORK_ITEMS_OPERATION_ACTION;
						}
						@Override
						public boolean shouldThrowPermissionDeniedException() {
							// A permission failure surfaces as PermissionDeniedException, which
							// the catch block below turns into a report message.
							return true;
						}
					});
				}
			} catch (PermissionDeniedException pde) {
				error(methodName, pde);
				String msg = pde.getLocalizedMessage();
				IOperationReport opReport = (IOperationReport)pde.getProcessReportData();
				// The action-level message, when present, is appended on a new line after the
				// top-level message.
				String errMsgInActionLevel = getErrMsgInActionLevel(opReport); 
				if (errMsgInActionLevel != null) {
					msg = msg + "\n" + errMsgInActionLevel;
				}			
				if (reporter != null) {
					reporter.reportGeneralError(msg);
				}
				
				// A permission failure during preflight is only recorded in the report, and the
				// method goes on to return that report. A real promotion rethrows it.
				if (!preflight) {
					throw pde;
				}
			} catch (TeamRepositoryException e) {
				error(methodName, e);
				if (reporter != null) {
					reporter.reportGeneralError(e.getLocalizedMessage());
					// The report data is attached only when the exception carries none, so data
					// set further down is not overwritten.
					if (e.getData() == null)
						e.setData(reporter.getReportData());
				}
			
				throw e;
			} finally {
				if (reporter != null) {
					Object reportData = reporter.getReportData();
					if (reportData instanceof Exception) {
						throw new TeamRepositoryException((Exception)reportData);
					} else {
						response.setClientObjects(new Object[] { reportData });
					}
				}
			}
			

			finish(methodName);
			
			return response;
	}
	
	/**
	 * Returns the value of the first allowConcurrentBuilds property that has a non-null value.
	 * Later duplicates are ignored. Any value other than "true", ignoring case, gives false.
	 */
	private boolean getIsAllowedConcurrent(IBuildProperty[] properties) {
		boolean isAllowed = false;
		if (properties == null || properties.length == 0) {
			return isAllowed;
		}
		for (IBuildProperty property : properties) {
			final String propertyName = property.getName();
			if ("team.enterprise.promotion.allowConcurrentBuilds".equals(propertyName)) { //$NON-NLS-1$
				String isAllowedStr = property.getValue();
				if (isAllowedStr != null) {
					isAllowed = Boolean.valueOf(isAllowedStr);
					return isAllowed;
				}
			}
		}
		return isAllowed;
	}
	
	/**
	 * Rejects promotion definitions whose source build definition is an old dependency build. Any
	 * repository failure while resolving the source is swallowed, so only a positive detection
	 * throws.
	 */
	private void checkForDeprecatedTemplate(IBuildDefinitionHandle promotionBuildDefinitionHandle) throws TeamRepositoryException {
		
		if (promotionBuildDefinitionHandle != null) {
			boolean foundDeprecated = false;
			try {
				final IRepositoryItemService repositoryItemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class); 
				final IBuildDefinition promotionBuildDefinition = (IBuildDefinition) repositoryItemSvc.fetchItem(promotionBuildDefinitionHandle, IRepositoryItemService.COMPLETE);

				final String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build", promotionBuildDefinition); //$NON-NLS-1$
	        
				String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.sourceDefinition", null); //$NON-NLS-1$
			
				// A missing source definition property leaves a null UUID string here. Only a
				// TeamRepositoryException from this block is caught, so other failures propagate.
				IBuildDefinitionHandle sourceBuildDefinitionHandle = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(sourceBuildDefinitionUUID), null);
			
				final IBuildDefinition sourceBuildDefinition = (IBuildDefinition) repositoryItemSvc.fetchItem(sourceBuildDefinitionHandle, IRepositoryItemService.COMPLETE);
				foundDeprecated = sourceBuildDefinition != null && IBuildUtility.isOldDependencyBuild(sourceBuildDefinition);
			} catch(TeamRepositoryException e1) {
				// ignore
			}
		
			if(foundDeprecated) {
				throw new TeamRepositoryException(com.ibm.team.enterprise.build.common.Messages.DEPRECATED_TEMPLATE_NOT_SUPPORTED);
			}
		}
	}

	/**
	 * Promotes work items without process checks. Validation failure is thrown as one of three
	 * exception types. On every exit it clears the thread cache. A promotion change event is
	 * recorded here only for preflight or when no build is requested; otherwise the build records
	 * it.
	 */
	private void doPromoteWorkItemsWithoutProcess(IWorkItemHandle[] workItemHandles,
			List<IWorkItem> workItems,
			IBuildDefinition promotionBuildDefinition, boolean promoteBinary,
			boolean includeWorkItemChildren,
			IAdditionalProcessDataParameter operationData,
			IPromotionReport reporter, boolean considerIgnoreChanges,
			boolean ignoreValidationErrorForImpactedFiles,
			boolean includeImpacted, String[] excludedImpactedFiles,
			String snapshotName, IBuildProperty[] newProperties,
			IBuildProperty[] deletedProperties) throws TeamRepositoryException {

		String methodName = "doPromoteWorkItemsWithoutProcess";
		start(methodName);

		debug("promoteBinary: " + promoteBinary);
		debug("includeWorkItemChildren: " + includeWorkItemChildren);
		debug("considerIgnoreChanges: " + considerIgnoreChanges);
		debug("includeImpacted: " + includeImpacted);
		debug("excludedImpactedFiles length: "
				+ (excludedImpactedFiles == null ? 0 : excludedImpactedFiles.length));

		// A null reporter is never treated as preflight, so without a reporter the snapshot and
		// delivery always happen.
		boolean preflight = reporter != null && reporter.isPreflight();
		boolean isPromotionBuildNeeded = false;
		boolean isPromotionCompletedSuccessfully = false;
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// get source stream and build definition from promotion build
		// definition
		String promotionElementId = PromotionBuildPropertyFactory
				.getInstance().resolvePropertyId(
						"com.ibm.team.enterprise.promotion.build",
						promotionBuildDefinition);
		// The source and target definition UUIDs come from the promotion build's configuration.
		// UUID.valueOf is given the value unchecked, so the definition must carry both properties.
		String sourceBuildDefinitionUUID = promotionBuildDefinition
				.getConfigurationPropertyValue(promotionElementId,
						"team.enterprise.promotion.sourceDefinition",
						null);

		IBuildDefinitionHandle sourceBuildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE
				.createItemHandle(UUID.valueOf(sourceBuildDefinitionUUID),
						null);
		IWorkspaceHandle sourceStreamHandle = getStreamFromBuildDefinition(
				sourceBuildDefinitionUUID, repositoryItemService);

		IWorkspace sourceStream = (IWorkspace) repositoryItemService
				.fetchItem(sourceStreamHandle,
						IRepositoryItemService.COMPLETE);
		// get target stream and build definition from promotion build
		// definition
		String targetBuildDefinitionUUID = promotionBuildDefinition
				.getConfigurationPropertyValue(promotionElementId,
						"team.enterprise.promotion.targetDefinition",
						null);
		IBuildDefinitionHandle targetBuildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE
				.createItemHandle(UUID.valueOf(targetBuildDefinitionUUID),
						null);
		IWorkspaceHandle targetStreamHandle = getStreamFromBuildDefinition(
				targetBuildDefinitionUUID, repositoryItemService);
		IWorkspace targetStream = (IWorkspace) repositoryItemService
				.fetchItem(targetStreamHandle,
						IRepositoryItemService.COMPLETE);
		/*
		 * start MORE debug if build definition needs it
		 */
		String debug = promotionBuildDefinition.getPropertyValue(
				"team.enterprise.promotion.moreDebug", null);
		// Any value for moreDebug turns on extra logging, even "false"; only the property's
		// absence leaves it off.
		if (debug != null){
			setIsMoreDebug(true);
			logger.warn("\n **** beginning of promotion **** \n");
		}
		// The platform defaults to z/OS and changes only for IBM i promotion builds. It is passed
		// to validation and to the collection of files from delivered change sets.
		PromotionInfo.PromotionBuildType platform = PromotionInfo.PromotionBuildType.zos;  // default ZOS behavior
		// This null check comes too late to matter, because the definition was already
		// dereferenced above.
		if (promotionBuildDefinition != null
				&& PromotionBuildUtil
						.isIBMiPromotionBuild(promotionBuildDefinition)) {
			/*
			 * if it is an IBMi Promotion Build, change the platform 
			 */
			platform = PromotionInfo.PromotionBuildType.ibmi;
		}
	
		try {
			// The cache is set up unless noPreprocessorCache parses as true. A missing property
			// parses as false, so the cache is on by default.
			if (!Boolean.parseBoolean(promotionBuildDefinition
					.getPropertyValue(
							"team.enterprise.promotion.noPreprocessorCache",
							null))) {
				EnterpriseThreadCache.init();
				EnterpriseThreadCache
						.enableSubcache("com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService");
				EnterpriseThreadCache
						.enableSubcache("com.ibm.team.enterprise.promotion.common.IPromotionService");
			}

			/*
			 * Calculate input work items and change sets
			 */
			ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap = getWorkItemChangeSetMap(workItemHandles);
			IChangeSetHandle[] totalChangeSetHandles = extractChangeSets(workItemChangeSetMap);
			// get full change sets
			List<IChangeSet> totalChangeSets = fetchChangeSets(totalChangeSetHandles);
			debug("Total change sets: " + (totalChangeSets == null ? "NULL" : totalChangeSets.size()));
			// filter out all change sets that already delivered
			List<IChangeSet> deliveredChangeSets = new ArrayList<IChangeSet>();
			// Change sets already in the target stream go into deliveredChangeSets and are left
			// out of validation and delivery. Their buildable files are still picked up after
			// delivery.
			List<IChangeSet> changeSets = removeDeliveredChangeSets(totalChangeSets.toArray(new IChangeSet[totalChangeSets.size()]), sourceStream, targetStream, deliveredChangeSets);
			debug("Change sets need to be promoted: " + (changeSets == null ? "NULL" :changeSets.size()));
			
			if ( reporter != null) {
				// set work item report inputs
				reporter.reportInputs(workItemChangeSetMap, totalChangeSets, changeSets, targetStream);
			}
			List<IChangeSet> orderedChangeSets = new ArrayList<IChangeSet>();
			// collect current buildable files
			List<IVersionableHandle> buildableFileHandles = new ArrayList<IVersionableHandle>();
			Map<UUID,IVersionable> linkedBuildableFileMap = new HashMap<UUID,IVersionable>();
			// Files linked to the work items are collected first, so validation sees them together
			// with the change-set files.
			collectLinkedBuildableFiles(buildableFileHandles,workItemHandles,sourceStream,linkedBuildableFileMap,reporter);
			Set<IVersionableHandle> nonBuildableFileHandles = new com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet<IVersionableHandle>();
			Set<UUID> allImpactedFileUUIDs = new HashSet<UUID>();
			// validate and get ordered change-sets
			IStatus status = validatePromotion(changeSets.toArray(new IChangeSet[changeSets.size()]),
															  orderedChangeSets,
															  buildableFileHandles, 
															  sourceStream, 
															  targetStream, 
															  sourceBuildDefinitionHandle, 
															  promoteBinary, 
															  linkedBuildableFileMap, 
															  promotionBuildDefinition, 
															  workItemChangeSetMap, 
															  reporter, 
															  considerIgnoreChanges,
															  ignoreValidationErrorForImpactedFiles, 
															  nonBuildableFileHandles, 
															  operationData,
															  platform, 
															  totalChangeSetHandles, 
															  allImpactedFileUUIDs,
															  excludedImpactedFiles,
															  includeImpacted);
			// Validation also fills orderedChangeSets, nonBuildableFileHandles and
			// allImpactedFileUUIDs. The later steps depend on these outputs.
			debug("Validate promotion status: " + status.isOK());
			boolean ignoreBuildMapValidationFailure=false;
			boolean checkBuildMap=false;			
			// The exception type tells the caller how to treat the failure. An overrule exception
			// is used only for source promotion when the process parameter asks to report the
			// failure. A precondition exception is used when the build map check is on. Otherwise
			// a plain PromotionException is thrown.
			if ( ! status.isOK() ) {
				if ( operationData != null ) {
					if( operationData instanceof RequireWorkItemStatesProcessDataParameter && ! promoteBinary) {
						ignoreBuildMapValidationFailure = ((RequireWorkItemStatesProcessDataParameter) operationData)
								.reportValidationFailure();
						checkBuildMap = ((RequireWorkItemStatesProcessDataParameter) operationData)
								.isCheckBuildMap();
						
					}
				}
				if ( ignoreBuildMapValidationFailure && (!promoteBinary) ) {
					throw new PromotionPreconditionOverruleException(status.getMessage());
				}
				// throw exception with the problem
				else if (checkBuildMap) {
					throw new PromotionPreconditionException(status.getMessage());
				} else {
					throw new PromotionException(status.getMessage());
				}
			}			
			IBaselineSet snapshot = null;
			// Preflight only reports. No snapshot is created and nothing is delivered, so the
			// snapshot stays null.
			if ( ! preflight ) {
				/*
				 * if not preflight, we will create snapshot and deliver change-sets to the target stream.
				 */
				snapshot = createSnapshot(targetStreamHandle, promotionBuildDefinition,
						workItemHandles, snapshotName, reporter);
				
				// deliver change-sets to the target stream
				deliverChangeSets(orderedChangeSets.toArray(new IChangeSet[orderedChangeSets.size()]), 
						                   sourceStream,
										            targetStream, 
										            workItemChangeSetMap, 
										            reporter);	
			}
			// add buildable files from the delivered change sets in the target stream
			IVersionableHandle[] versionableHandles = buildableFileHandles.toArray(new IVersionableHandle[buildableFileHandles.size()]);	
			// The method returns a new array that adds files from the already-delivered change
			// sets. Only the returned value should be used from here on.
			versionableHandles = collectBuildableFilesFromDeliveredChangeSets(deliveredChangeSets, 
																			  targetStream, 
																			  targetBuildDefinitionHandle, 
																			  versionableHandles,
																			  platform);
				
			
			
			// Only binary promotion reports a file list; source promotion reports null.
			if (reporter != null) {
				if (promoteBinary) {
					reporter.reportPromotingBuildableFiles(Arrays.asList(versionableHandles));
				} else {
					reporter.reportPromotingBuildableFiles(null);
				}
			}
			debug("Number of buildable files: "
					+ (versionableHandles == null ? "NULL" : versionableHandles.length));

			// A build is requested only for binary promotion with at least one buildable file. In
			// every other case the change event is created below instead.
			isPromotionBuildNeeded = promoteBinary
					&& versionableHandles.length > 0;

			if (isPromotionBuildNeeded) {
				if (preflight) {
					Map<String, String> promotionBuildProperties = new HashMap<String, String>();
					// The return value of this call is discarded. The same call is made again on
					// the next line, and that result is the one used.
					saveLinkedArtifactsInBuildProperties(linkedBuildableFileMap);
					// In preflight the build properties are only gathered into a map for the
					// reported PromotionInfo. No build request is made.
					Util.addBuildPropertiesToMap(saveLinkedArtifactsInBuildProperties(linkedBuildableFileMap),
												 promotionBuildProperties);
					if ( includeImpacted ) {
						Util.addBuildPropertiesToMap(saveImpactedBuildableFilesInBuildProperties(allImpactedFileUUIDs),
												 	 promotionBuildProperties);
					}
					boolean avoidUnnecessaryTemporaryBuildmaps = canAvoidUnnecessaryTemporaryBuildmaps(preflight, promotionBuildDefinition.getProperties()); 
					PromotionInfo promotionInfo = generatePromotionInfo(versionableHandles,
																	    sourceBuildDefinitionHandle, 
																	    targetBuildDefinitionHandle,
																	    promotionBuildProperties,
																	    avoidUnnecessaryTemporaryBuildmaps);
					reporter.reportPromotingOutputs(promotionInfo);

				} else {
					List<IBuildProperty> additionalProperties = new ArrayList<IBuildProperty>(20);
					
					// Caller-supplied properties replace the definition's own properties; they are
					// not merged.
					if (newProperties != null) {
						for (IBuildProperty property : newProperties) {
							additionalProperties.add(property);
						}						
					} else {
						// add build definition properties as additionalProperties
						additionalProperties.addAll(promotionBuildDefinition.getProperties());
					}
					
					// set build property to indicate this is a promotion build
					// and its workitems
					additionalProperties
							.add(BuildItemFactory.createBuildProperty(
									"team.enterprise.promotion.workitemPromotion",
									"true"));
					additionalProperties.add(BuildItemFactory
							.createBuildProperty(
									"team.enterprise.promotion.promotedWorkitems",
									PropertyParser.toString(workItemHandles)));
					additionalProperties.add(BuildItemFactory
							.createBuildProperty(
									"team.enterprise.promotion.promotedWorkItemIds",
									PropertyParser.toString(workItems)));
					additionalProperties.addAll(Util
							.convertBuildableFilesToProperties(
									versionableHandles,
									"team.enterprise.promotion.buildableFileList"));
					additionalProperties.addAll(saveLinkedArtifactsInBuildProperties(linkedBuildableFileMap));
					if ( includeImpacted ) {
						additionalProperties.addAll(saveImpactedBuildableFilesInBuildProperties(allImpactedFileUUIDs));
					}
					// Set the reference of the promotion summary work item if
					// available
					if (reporter != null) {
						// This assumes the report data of a non-null reporter is a work item. A
						// different type would raise a ClassCastException here.
						IWorkItem summaryWorkItem = (IWorkItem) reporter
								.getReportData();
						additionalProperties
								.add(BuildItemFactory
										.createBuildProperty(
												"team.enterprise.promotion.summaryWorkItem",
												summaryWorkItem.getItemId()
														.getUuidValue()));
						additionalProperties
								.add(BuildItemFactory
										.createBuildProperty(
												"team.enterprise.promotion.summaryWorkItemId",
												String.valueOf(summaryWorkItem
														.getId())));
					}
					additionalProperties.add(BuildItemFactory
							.createBuildProperty(
									"team.enterprise.promotion.promotionUserUUID",
									getAuthenticatedContributor()
											.getItemId().getUuidValue()));

					// Set the reference of the promotion snapshot
					if ( snapshot != null ) {
						additionalProperties.add(BuildItemFactory
								.createBuildProperty(
										"team.enterprise.promotion.snapshotUUID", snapshot
												.getItemId().getUuidValue()));
					}

					// create build request
					IBuildRequest request = requestBuild(promotionBuildDefinition,
							additionalProperties
									.toArray(new IBuildProperty[additionalProperties
											.size()]),
							deletedProperties);
					// A null request is treated as a failure. It goes through the catch block, so
					// the change event is still attempted.
					if (request == null) {
						throw new TeamRepositoryException(
								Messages.PromotionService_Message_50E);
					}
					if (reporter != null) {
						((WorkItemReport) reporter).reportOutputs(request
								.getBuildResult());
					}
				}
			} else {
				// Follow-up operations are allowed only after a real, non-preflight promotion that
				// needs no build.
				if (!preflight && operationData != null) {
					operationData.setCanRunFollowUps(true);
				}
			}
		} catch (Throwable e) {
			EnterpriseThreadCache.clear();
			try {
				// Add a promotion change event if doing preflight or if no
				// build is started. If starting
				// a build the promotion change event will be created at the end
				// of the build
				if (preflight || !isPromotionBuildNeeded) {
					int[] workItemIds = new int[workItems.size()];

					for (int i = 0; i < workItems.size(); i++) {
						workItemIds[i] = workItems.get(i).getId();
					}
					PromotionChangeEventHelper
							.createPromotionChangeEvent(
									promotionBuildDefinition, workItemIds,
									preflight,
									isPromotionCompletedSuccessfully, 
									true,
									null,
									(IChangeEventService) getService(IChangeEventService.class));
				}
			} catch (Exception ex) {
				logger.warn("An error occurred while creating promotion change event",
						ex);
			}
			throw e;
		}
		// This is set only after the try block completes without error, so the event below reports
		// success.
		isPromotionCompletedSuccessfully = true;
		
		EnterpriseThreadCache.clear();
		try {
			// Add a promotion change event if doing preflight or if no build is
			// started. If starting
			// a build the promotion change event will be created at the end of
			// the build
			if (preflight || !isPromotionBuildNeeded) {
				int[] workItemIds = new int[workItems.size()];
				for (int i = 0; i < workItems.size(); i++) {
					workItemIds[i] = workItems.get(i).getId();
				}
				
				PromotionChangeEventHelper.createPromotionChangeEvent(
						promotionBuildDefinition, workItemIds, preflight,
						isPromotionCompletedSuccessfully, 
						true,
						null,
						(IChangeEventService) getService(IChangeEventService.class));
			}
		} catch (Exception e) {
			logger.warn(
					"An error occurred while creating promotion change event",
					e);
		}


		if ( isMoreDebug() ) {
			moreDebug("\n **** end of promotion **** \n");		
		}
		finish(methodName);
	}
	
	/**
	 * Returns the first page of buildable-file ids and SCM locations from build maps of one build
	 * definition. Temporary and archived maps are excluded. The definition UUID fills the single
	 * query argument.
	 */
	private  IDataQueryPage queryForUUIDPaths(Set<UUID> uuids, UUID buildDefinition) throws TeamRepositoryException {
	    IDataQueryPage page;
	    BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
	    IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
	    IPredicate p = model.temporary()._isFalse()._and(model.archived()._isFalse()._and(model.buildDefinition().itemId()._eq(query.newUUIDArg())));
	    // More than 100 ids use the large-list predicate fed by an iterator, and 100 or fewer use
	    // a plain IN array. An empty set goes through the IN branch with no values.
	    if ( uuids.size() > 100)
	        p = p._and(model.buildableFile().itemId()._inLargeList(new InListIteratorAdapter(uuids.iterator())));
	    else    
	        p = p._and(model.buildableFile().itemId()._in((UUID[])uuids.toArray(new UUID[0])));
	    query.filter(p);
	    query.select(model.buildableFile().itemId(), model.self().SCMLocation());
	    // Only the first page, with up to 512 rows, is fetched here. Later pages must be requested
	    // by the caller.
	    page = ((IQueryService)getService(IQueryService.class)).queryData(query, new Object[] { buildDefinition }, 512);
	    return page;
	}
		
	/**
	 * Creates the work item report that collects the promotion outputs,
	 * unless the result work item is disabled in the project configuration.
	 * 
	 * @param projectArea
	 *            the project area.
	 * @return the work item report to collect the outputs, or null if disabled.
	 * @throws TeamRepositoryException
	 */
	private IPromotionReport createWorkItemReport(IProjectArea projectArea)
			throws TeamRepositoryException {
		WorkItemReport workItemReport = null;
		boolean disable = false;
		String resultWorkItemType = null;
		String resultWorkItemFiledAgainst = null;
		
		IProcessServerService processServerService = (IProcessServerService)getService(IProcessServerService.class);
		IServerProcess serverProcess = processServerService.getServerProcess(projectArea);
		
		IProcessConfigurationData configPropData = serverProcess.getProjectConfigurationData("com.ibm.team.enterprise.process.configuration.promotion.resultWorkItem");
		if (configPropData != null) {
			IProcessConfigurationElement [] configElementArray = configPropData.getElements();
			// If there are several resultWorkItem elements, the last one decides all three values.
			for (int i = 0; i < configElementArray.length; ++i) {
				IProcessConfigurationElement element = configElementArray[i];
				if ("resultWorkItem".equals(element.getName())) {
					disable = Boolean.parseBoolean(element.getAttribute("disable"));
					resultWorkItemType = element.getAttribute("workItemTypeId");
					resultWorkItemFiledAgainst = element.getAttribute("workItemFiledAgainst");
				}
			}
		}
		// Without a configuration, disable stays false, so a report is created with null type and
		// filed-against values.
		if (!disable) {
			workItemReport = new WorkItemReport(projectArea,
					(IWorkItemServer) getService(IWorkItemServer.class),
					(ILinkService) getService(ILinkService.class),
					(IRepositoryItemService) getService(IRepositoryItemService.class),
					(IImpersonationService) getService(IImpersonationService.class),
					getAuthenticatedContributor(),
					resultWorkItemType, resultWorkItemFiledAgainst, true);
		}
		return workItemReport;
	}

	private void collectLinkedBuildableFiles(
			List<IVersionableHandle> buildableFileHandles,
			IWorkItemHandle[] workItemHandles, IWorkspace sourceStream, 
			Map<UUID, IVersionable> linkedBuildableFileMap, IPromotionReport reporter) throws TeamRepositoryException {
		
		String methodName = "collectLinkedBuildableFiles";
		start(methodName);
		// The set starts with the handles the caller passed in, so a file already in the list is
		// never added twice. Handle-aware equality compares item ids, not object identity.
		Set<IVersionableHandle> allVersionables = new com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet<IVersionableHandle>(buildableFileHandles);
		for (IWorkItemHandle workItemHandle : workItemHandles) {
			IReference reference = IReferenceFactory.INSTANCE
					.createReferenceToItem(workItemHandle);
			ILink[] links = ((ILinkService) getService(ILinkService.class))
					.findAuditableLinksByNameByEndpoint(
							"com.ibm.team.workitem.linktype.relatedartifact", reference);
			List<IVersionableHandle> linkBuildableFiles = new ArrayList<IVersionableHandle>(
					links.length);
			for (ILink link : links) {
				IReference linkReference = link.getTargetRef();
				// Only URI references are followed. Links to items are ignored.
				if (linkReference.isURIReference()) {
					URI uri = ((IURIReference) linkReference).getURI();
					IVersionableHandle bf = getBuildableFileFromURI(uri, sourceStream);
					if (bf != null) {
						// add returns false for duplicates, so each file is appended and reported
						// only once. This holds even when several work items link to it.
						if ( allVersionables.add(bf)) { // unique list of files
							if ( isMoreDebug() ) moreDebug("allVersionables.add : " 
																			   + bf.getItemId().getUuidValue());
							buildableFileHandles.add(bf);
							/*
							 * Keep the linked versionables for later use when building properties.
							 */
							if ( bf instanceof IVersionable) {
								linkedBuildableFileMap
										.put(bf.getItemId(), (IVersionable) bf);
							}
							
							if ( reporter != null && reporter.isPreflight()) {
								reporter.reportBuildableFileWorkItemInfo(bf, workItemHandle);
							}							
						}
					}
				}
			}
		}
		finish(methodName);
    }


	/**
	 * Flags from a delivery preview. The exception is set to describe a conflict found in the
	 * preview.
	 */
	class DeliveringPreviewResult {
		/** Does delivering introduce a gap? */
		protected boolean introduceGap = false;
		/** Does source workspace contain a conflict? */
		protected boolean hasConflictAtSource = false;
		/** Does delivering introduce a conflict? */
		protected boolean introduceConflictAtTarget = false;
		/** If any exception then keep it for trouble shooting */
		protected TeamRepositoryException exception = null;
	}

	
	/**
	 * Collect all impacted files from the build map and add them to the versionable handles
	 * @param allImpactedFileUUIDs The list of impacted files that were added
	 * @param excludedImpactedFiles The excluded files that should not be included in the impacted files
	 * @param buildUUID The UUID to search the build mapping model
	 * @param versionableHandles The list of versionable handles
	 * @param sourceStream The source stream
	 * @throws TeamRepositoryException
	 */
	private void collectImpactedBuildableFiles(IChangeSetHandle[] changeSetHandles, Set<UUID> allImpactedFileUUIDs,
			String[] excludedImpactedFiles,
			UUID buildUUID, List<IVersionableHandle> versionableHandles, 
			Set<IVersionableHandle> nonBuildableFileHandles,
			IWorkspace sourceStream,
			IPromotionReport reporter) throws TeamRepositoryException {
		
		if (versionableHandles.size() == 0 && nonBuildableFileHandles.size() == 0)
			return; // no files to calculate impacts for

		IRepositoryItemService repositoryItemService = 
								(IRepositoryItemService) getService(IRepositoryItemService.class);
	
		//
		// Collect added, changed or moved files to query build mapping service to find impacted files
		//
		Set<UUID> addedUUIDs = new HashSet<UUID>();
		Set<UUID> changedUUIDs = new HashSet<UUID>();
		Map<UUID, List<UUID>> changedFiles = new HashMap<UUID, List<UUID>>(); // saves all versions for changed files
		for (IChangeSetHandle changeSetHandle : changeSetHandles ) {
			IChangeSet changeSet = (IChangeSet)repositoryItemService.fetchItem(changeSetHandle, 
						IRepositoryItemService.COMPLETE);
			
			// Use the versionable cache to look up versionables
			ConfigurationUtility configUtil = new ConfigurationUtility(changeSet.getComponent(), 
					(IScmService)getService(IScmService.class), 
					(IServerSideVersionedContentService)getService(IServerSideVersionedContentService.class), 
					sourceStream,
					(IRepositoryItemService)getService(IRepositoryItemService.class));
			List<IChange> changes = changeSet.changes();
			// collect added and changed files
			for (IChange change : changes) {
				int changeKind = change.kind();
				if (changeKind == 0) // no change
					continue;
				UUID itemUUID = change.item().getItemId();
				// Only changes to files already selected for promotion, buildable or not, feed the
				// impact calculation; other items in the change set are ignored.
				if (!containsUUID(itemUUID, versionableHandles, nonBuildableFileHandles)) // no current using files
					continue;
			
				IVersionable versionable = getVersionableCacheUtility().fetchVersionable(
						configUtil, 
						change.afterState() != null ? change.afterState() : change.beforeState());
				if (versionable != null) {
					ILanguageDefinition ld = getLanguageDefinition(versionable);
					// A file with no language definition, or whose versionable cannot be fetched,
					// still takes part in impact calculation; only an explicit opt-out skips it.
					if (ld != null && !ld.isCalculateImpacts()) {
						if (reporter != null) reporter.reportSkippedImpactCalculation(versionable.getName(), ld);
						continue; // skip
					}
				}
				
				// Bit 0x01 marks an add and bit 0x10 a delete; an add wins even if other bits are
				// set, and a pure delete is dropped because it has no after state to match in the
				// build map.
				if ((changeKind & 0x01) != 0) { // added
					addedUUIDs.add(itemUUID);
				} else if ((changeKind & 0x10) == 0) { // not deleted
					// it's a change
					IVersionableHandle state = change.afterState(); // get the current state
					// Every after state of a changed file is kept, so a file changed in three
					// change sets contributes three state ids to the query.
					if (state != null) {
						if (!changedUUIDs.contains(itemUUID)) {
							changedUUIDs.add(itemUUID);
							List<UUID> listOfVersions = new ArrayList<UUID>();
							listOfVersions.add(state.getStateId());
							changedFiles.put(itemUUID, listOfVersions);
						} else {
							List<UUID> listOfVersions = changedFiles.get(itemUUID);
							listOfVersions.add(state.getStateId());
						}
					}
				}
										
			} 
		} // for changeset
		
		// remove all UUIDs that are being added from the changed UUID list
		changedUUIDs.removeAll(addedUUIDs);
		// Added files must leave both structures so their states never reach the state-matching
		// query and they are never treated as changed; a file added in one change set and edited
		// in another counts only as added.
		changedFiles.keySet().removeAll(addedUUIDs);
		
		// Flatten all states of the changed files for the build mapping query
		Set<UUID> tempChangedFileStates = new HashSet<UUID>();
		for (List<UUID> fileStates : changedFiles.values()) {
			tempChangedFileStates.addAll(fileStates);
		}
		
		//
		// Calculate direct impacts first
		//
		Set<UUID> impactedFileUUIDs = new HashSet<UUID>();
		if (changedUUIDs.size() > 0) {
			IQueryService queryService = 
				(IQueryService) getService(IQueryService.class);
			// The query can be null, in which case no direct impacts are found and the parser
			// output walk is skipped entirely.
			IDataQuery query = BuildMapQueries.getImpactedFilesQueryMatchingStates(changedUUIDs, tempChangedFileStates);
			if (query != null) {
				IDataQueryPage results =queryService.queryData(
						query,
						new Object[]{buildUUID}, 
						512);
				// Results arrive in pages of 512 rows; the loop keeps fetching with the page token
				// until no further page exists.
				while (true) {
					int resultSize = results.getSize();
					for( int i = 0; i < resultSize; i++ )
				   {
						impactedFileUUIDs.add((UUID)results.getRow(i).getUUID(0));
				   }
					if (!results.hasNext())
						break;
					results = (IDataQueryPage)queryService.fetchPage(results.getToken(), results.getNextStartPosition(), 512);
				}		
			}
		}
		
		
		//
		// Iteratively search for all parser outputs that could have a compile relationship between them.
		// This keeps going until no more related parser outputs exist.
		//
		     
		if (impactedFileUUIDs.size() > 0) {
			// Files already being delivered seed the non-impacted set so the walk still follows
			// their parser outputs without reporting them as impacted.
			Set<UUID> nonImpactedFiles = new HashSet<UUID>(versionableHandles.size());
			for (IVersionableHandle handle : versionableHandles) {
				nonImpactedFiles.add(handle.getItemId());
			}
			gatherImpactedParserOutputs(impactedFileUUIDs, buildUUID, nonImpactedFiles, allImpactedFileUUIDs, reporter);
			// now remove the files that we don't want to consider 
			  // the impacted
			 if (excludedImpactedFiles != null && excludedImpactedFiles.length > 0) {
				 if (allImpactedFileUUIDs.size() > 0) {
					 for( String excluded : excludedImpactedFiles) {
						 // Each excluded entry must be a parseable UUID string; an entry that
						 // cannot be parsed aborts the whole calculation.
						 allImpactedFileUUIDs.remove(UUID.valueOf(excluded));
					 }
				 }
			 }
		}		

		// merge the impacted files into the change sets to deliver
		debug("Total number of impacted files: "+ allImpactedFileUUIDs.size());
		
		// New handles carry a null state id so the current state in the source stream is what gets
		// promoted.
		if (allImpactedFileUUIDs.size() > 0) {
			// if any newly impacted files were found then we must promote them to the target stream
			for (UUID uuid : allImpactedFileUUIDs) {
				// avoid duplicates
				if (!containsUUID(uuid, versionableHandles, nonBuildableFileHandles))
				{
					IVersionableHandle handle = (IVersionableHandle)IFileItem.ITEM_TYPE.createItemHandle(uuid, null);
					versionableHandles.add(handle);					
				}
			}
		}
		
	}

	
	/**
	 * Linear scan over both collections because handles are matched by item id only, regardless of
	 * state; cost grows with the list size for each lookup.
	 */
	private boolean containsUUID(UUID uuid, List<IVersionableHandle> list, Set<IVersionableHandle> nonBuildables) {
		
		for (IVersionableHandle handle : list) {
			if (uuid.equals(((UUID)handle.getItemId()))) { // we have already this UUID
				return true;
			}
		}
		for (IVersionableHandle handle : nonBuildables) {
			if (uuid.equals(((UUID)handle.getItemId()))) { // we have already this UUID
				return true;
			}
		}
		return false;
			
	}

	/**
	 * Walks parser output relationships breadth first: each round's outputs feed the next call,
	 * which ends when a round finds no new files.
	 */
	private void gatherImpactedParserOutputs(Set<UUID> impactedFileUUIDs, UUID buildUUID, Set<UUID> allNonImpactedFiles,
											Set<UUID> allImpactedFileUUIDs, IPromotionReport reporter) throws TeamRepositoryException {
		// iteratively search through impacted files until there is no new impacts discovered
		Set<UUID> additionalFiles = new HashSet<UUID>();
			
		IBuildMapService buildMapService = 
			(IBuildMapService) getService(IBuildMapService.class);
		IRepositoryItemService repoItemService = 
			(IRepositoryItemService) getService(IRepositoryItemService.class);
		IQueryService queryService = 
				(IQueryService) getService(IQueryService.class);
		
		ISystemDefinitionModelService sysDefService = (ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class);
		for (UUID uuid : impactedFileUUIDs) {
			// files already part of the delivery are processed but not recorded as impacted;
			// other files are skipped when they were already found as impacted
			if (!allNonImpactedFiles.contains(uuid) && !allImpactedFileUUIDs.add(uuid))
				continue;			
			
			IBuildMapHandle handle = buildMapService.getBuildMapHandle(uuid, buildUUID);
			if (handle == null) 
				continue;

			IBuildMap bm = buildMapService.fetch(handle);
			IItem[] outputs = 
				Utils.getItemsFromRepository(
						repoItemService, 
						bm.getOutputs().toArray(new IOutputBuildFileHandle[bm.getOutputs().size()]), 
						IRepositoryItemService.COMPLETE);
			// A build map with no outputs has nothing others can consume, so the file ends the
			// chain here.
			if (outputs == null || outputs.length == 0)
				continue;
			
			// First check if we should calculate the impacts for the head file and it's parser outputs
			boolean calculateImpactsOfOutputs = true;
			ILanguageDefinition langDef = null;
			UUID languageDefUUID = bm.getLanguageDefinitionUUID();
			if (languageDefUUID != null) {
				// the input file has a language definition - fetch it and find out whether we should skip this file
				UUID languageDefRevision = bm.getLanguageDefinitionStateUUID() == null ? null : bm.getLanguageDefinitionStateUUID(); 
				ILanguageDefinitionHandle langHandle = (ILanguageDefinitionHandle)ILanguageDefinition.ITEM_TYPE.createItemHandle(languageDefUUID, languageDefRevision);
				langDef = (ILanguageDefinition)sysDefService.fetchDefinition(langHandle, null);
				if (langDef != null) {
					// A language definition that cannot be fetched leaves impact calculation on.
					calculateImpactsOfOutputs = langDef.isCalculateImpacts();
				}
			}
			if (!calculateImpactsOfOutputs) {
				if (reporter != null) {
					// Get the name of the input file to log the reason why it was skipped
					IInputBuildFile self = (IInputBuildFile)repoItemService.fetchItem(bm.getSelf(), IRepositoryItemService.COMPLETE);
					String fileName = self.getPathName();
					int lastSlash = fileName.lastIndexOf('/');
					// Only the last path segment is reported, for example "src/cobol/PROG1.cbl"
					// becomes "PROG1.cbl".
					if (lastSlash != -1) fileName = fileName.substring(lastSlash + 1);
					reporter.reportSkippedImpactCalculation(fileName, langDef);
				}
			}

			if (calculateImpactsOfOutputs) {
				for (IItem o :outputs) {
					IOutputBuildFile output = (IOutputBuildFile)o;
					// Only outputs consumable as source, such as copybooks, can pull other files
					// into the impact set.
					if (output.isConsumableAsSource()) {
						// search for all references to this parser output
						IDataQueryPage results = BuildMapQueries.queryParserOutputFiles(queryService, buildUUID, output);
						while (true) {
							int resultSize = results.getSize();
							for( int i = 0; i < resultSize; i++ )
						   {
								UUID fileUUID = (UUID)results.getRow(i).getUUID(0);
								additionalFiles.add(fileUUID);
						   }
							if (!results.hasNext())
								break;
							results = (IDataQueryPage)queryService.fetchPage(results.getToken(), results.getNextStartPosition(), 512);
						}
					}
				}
			}
		}
		
		if (additionalFiles.size() > 0) {
			gatherImpactedParserOutputs(additionalFiles, buildUUID, allNonImpactedFiles, allImpactedFileUUIDs, reporter);
		}
	}

		
	private IVersionableHandle getBuildableFileFromURI(URI uri, IWorkspace sourceStream) throws TeamRepositoryException {
		
		String uriString = uri.toString();
		
		// The match requires the marker after position 0, so a URI beginning with it is not
		// handled by this branch.
		if (uriString.indexOf("resource/itemPath/com.ibm.team.scm.Versionable/") > 0) {
			Location location = Location.location(uri);
			// get the path of the item 
			String path = location.getPath();
			
			Map<String, String[]> queryParms = location.getQueryParms();
			// A URI without a component parameter throws here rather than returning null.
			String componentUri = queryParms.get("component")[0];
			IComponent component = null;
			try {
				component = (IComponent)getItem(componentUri, "itemOid/com.ibm.team.scm.Component/");
			} catch (TeamRepositoryException e) {
				// An unreadable component is treated as an unresolvable link rather than a failure
				// of the promotion.
				return null;
			}
			String[] pathSegments = getPathSegments(path);
			ConfigurationUtility config = new ConfigurationUtility(
							component, 
							(IScmService)getService(IScmService.class), 
							(IServerSideVersionedContentService)getService(IServerSideVersionedContentService.class), 
							sourceStream);
			try {
				IVersionableHandle versionableHandle = config.resolvePathFromRoot(pathSegments);
				if (versionableHandle == null) return null;
				// Use the versionable cache to look up versionables
				IVersionable versionable = getVersionableCacheUtility().fetchVersionable(config, versionableHandle);
				if (!isBuildableFile(versionable))  // not a buildable file
					return null;
				return versionable;
			} catch (ComponentNotInWorkspaceException e) {
				return null;
			} catch (ItemNotFoundException e) {
				// A path that no longer resolves is logged and skipped instead of failing the
				// promotion.
				logger.info(NLS.bind(Messages.PromotionService_LinkedFileNotFound, uriString));
				return null;
			}
		}
		
		if (uriString.indexOf("workspaceItemId")  > 0 && uriString.indexOf("componentItemId") > 0) {
			String itemType = extractArgument(uriString, "itemType");
			// extractArgument returns an empty string when the parameter is absent, so a missing
			// item type also returns null here.
			if (!itemType.equals("com.ibm.team.filesystem.FileItem"))  // only files
				return null;
			String componentId = extractArgument(uriString, "componentItemId");
			String fileId = extractArgument(uriString, "itemId");

			IFileItemHandle fileItemHandle = (IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(fileId), null);
			
			IComponent component = null;
			try {
				component = (IComponent)getItem(componentId, "itemOid/com.ibm.team.scm.Component/");
			} catch (TeamRepositoryException e) {
				return null;
			}
			ConfigurationUtility config = new ConfigurationUtility(
					component, 
					(IScmService)getService(IScmService.class), 
					(IServerSideVersionedContentService)getService(IServerSideVersionedContentService.class), 
					sourceStream);
			try {
				// Use the versionable cache to look up versionables
				IVersionable versionable = getVersionableCacheUtility().fetchVersionable(config, fileItemHandle);
				if (!isBuildableFile(versionable))  // not a buildable file
					return null;
				return versionable;
			} catch (ComponentNotInWorkspaceException e) {
				return null;
			} 
		}

		return null;
	}
	
	
	private String[] getPathSegments(String path) {
		return path.split("/");
	}

	private String extractArgument(String uri, String name) {
		// Only parameters preceded by '&' are found; a parameter directly after '?' is never
		// matched.
		int index = uri.indexOf("&"+name+"=");
		if (index < 0) return "";
		int indexOfNextArg = uri.indexOf("&", index +1);
		if (indexOfNextArg > 0) {
			// The value starts after "&", the name and "=", hence the two extra characters; for
			// "&itemId=_abc&x" with name itemId the result is "_abc".
			return uri.substring(index+name.length()+2, indexOfNextArg);
		}
		return uri.substring(index+name.length()+2);
	}

	private IItem getItem(String itemURI, String oidPrefix) throws TeamRepositoryException {
		
		if (!itemURI.startsWith(oidPrefix)) {
			// A bare item id is 23 characters long; anything else without the prefix is parsed as
			// given.
			if (itemURI.length() == UUID_LEN) // we only have the UUID and not a URI
				itemURI = oidPrefix+itemURI;
		}
			
		try {
			Location loc = Location.location(new URI(itemURI));
			return ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(
					(IItemHandle)loc.getItemHandle(), IRepositoryItemService.COMPLETE);
		} catch (URISyntaxException e) {
			// Malformed identifiers surface as repository exceptions so callers handle a single
			// exception type.
			throw new TeamRepositoryException(e);
		}
	}
	
			
	protected void deliverChangeSets(IChangeSet[] changeSets, IWorkspace sourceStream, IWorkspace targetStream, 
			ItemHandleAwareHashMap<IWorkItemHandle,List<IChangeSetHandle>> workItemChangeSetMap, IPromotionReport report) throws TeamRepositoryException {

		String methodName = "deliverChangeSets"; //$NON-NLS-1$
		start(methodName);
		IScmService scmService = 
			(IScmService) getService(IScmService.class);	
		try {
			debug("delivering change sets: "+ (changeSets == null ? "NULL" : changeSets.length)); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				
				// Set 'In Promotion' service call context for the delivery.
				DeliveryContext.setInPromotionContext();
				
				scmService.deliverCombined(sourceStream,
						null, targetStream, new IBaselineHandle[0], changeSets, null, null, null, null);
			} finally {
				// 'Out-of' promotion context.
				DeliveryContext.setOutOfPromotionContext();
			}
			
			if ( report != null ) {
				report.reportChangeSetsDelivered(changeSets);
			}
		} catch (GapException e) {
			reportGapDetails(report, changeSets, targetStream);
			error(methodName, e);
			throw new TeamRepositoryException(composeGapExceptionMessageOnDeliver(e,
					changeSets, sourceStream, workItemChangeSetMap), e);
		}
		finish(methodName);
	}
	
	
	protected DeliveringPreviewResult deliverPreview(IChangeSet[] changeSets,
			IWorkspaceHandle sourceStream, IWorkspaceHandle targetStream) {

		DeliveringPreviewResult result = new DeliveringPreviewResult();
		try {
			IScmService scmService = 
				(IScmService) getService(IScmService.class);
			// Preview mode: the delivery is simulated and its outcome is read solely from the
			// exception thrown.
			scmService.deliverCombined2(sourceStream, 1,
					null, targetStream, new IBaselineHandle[0], changeSets, null, null, null, null);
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
			// Any other repository failure is kept without setting a flag, so callers must check
			// the exception as well as the flags.
			result.exception = e;
		}
		return result;
	}

	

	private boolean areAllChangeSetsInWorkspace(IChangeSet[] changeSets, IWorkspace stream, List<IChangeSet> missingChangeSets, IPromotionReport reporter) throws TeamRepositoryException {
	
		IScmService scmService = (IScmService) getService(IScmService.class);
	
		IChangeSetHandle[] existingChangeSets = scmService.changeSetsInWorkspace(stream, changeSets, null, null);
		// Comparing counts assumes the service returns each found change set once; missing ones
		// are only listed when the counts differ.
		boolean areAllIn = existingChangeSets.length == changeSets.length;
		if (!areAllIn) {
			for (IChangeSet changeSet : changeSets) {
				if (!Util.containsChangeSet(existingChangeSets, changeSet)) {
					missingChangeSets.add(changeSet);
					// Validation errors go to the report only during preflight; otherwise the
					// caller gets the missing list alone.
					if (reporter != null && reporter.isPreflight()) {
						reporter.reportChangeSetValidation(changeSet, new ChangeSetNotInStreamErrorInfo(Messages.PromotionReport_ERR_CHANGESET_NOT_IN_STREAM, stream));
					}
				}
			}
		}
		
		return areAllIn;
			
	}

	/**
	 * Checks to see if the components of all change sets are in the given workspace. If a
	 * component is not present in the workspace, it is considered an error.
	 * 
	 * @param changeSets: change sets to be delivered
	 * @param workspaceHandle: workspace to which the change sets will be delivered
	 * @param missingComponents: missing components
	 * @param changeSetsInMissingComponent: change sets to be delivered from a missing component
	 * @param reporter: report that receives a validation entry per change set in preflight mode, may be null
	 * @return true if no change set belongs to a missing component
	 * @throws TeamRepositoryException
	 */
	private boolean areAllChangeSetComponentsInWorkspace(IChangeSet[] changeSets, IWorkspaceHandle workspaceHandle, List<IComponent> missingComponents, List<IChangeSet> changeSetsInMissingComponent, IPromotionReport reporter) throws TeamRepositoryException {
		
		// Collect all the components in the workspace
		com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet<IComponentHandle> components = new com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet<IComponentHandle>();
		IComponentHandle[] componentsInWorkspace = ((IScmService) getService(IScmService.class)).getComponentsForWorkspace(workspaceHandle, null);
		for (IComponentHandle component : componentsInWorkspace) {
			components.add(component);
		}

		ItemHandleAwareHashMap<IComponentHandle, IComponent> resolvedComponents = new ItemHandleAwareHashMap<IComponentHandle, IComponent>();
		for (IChangeSet changeSet : changeSets) {
			// A change set whose component is not in the workspace is always recorded, even when
			// its component was already seen.
			if (!components.contains(changeSet.getComponent())) {
				changeSetsInMissingComponent.add(changeSet);
				// Each missing component is fetched once, so missingComponents gets no duplicates.
				IComponent component = resolvedComponents.get(changeSet.getComponent());
				if (component == null) {
					component = (IComponent) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(changeSet.getComponent(), IRepositoryItemService.COMPLETE);
					resolvedComponents.put(changeSet.getComponent(), component);
					missingComponents.add(component);
				}
				if (reporter != null && reporter.isPreflight()) {
					// In preflight mode the workspace name is fetched for every reported change
					// set.
					IWorkspace workspace = (IWorkspace) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(workspaceHandle, new String[] {IWorkspace.NAME_PROPERTY});
					reporter.reportChangeSetValidation(changeSet, new ComponentNotInStreamErrorInfo(Messages.PromotionReport_ERR_COMPONENT_NOT_IN_STREAM, component, workspace));
				}
			}
		}
		
		// The caller's list is not cleared first, so it must be passed in empty for this result to
		// reflect only these change sets.
		return changeSetsInMissingComponent.isEmpty();
	}

	/**
	 * Fills gapErrorChangeSets with each delivered change set and the changes that depend on a gap
	 * filler. Returns true when gap filling needs change sets beyond those given. The source
	 * stream is not used.
	 */
	private boolean getChangeSetsCausingGaps(IChangeSet[] changeSets, IWorkspace sourceStream, IWorkspace targetStream, ItemHandleAwareHashMap<IChangeSet, List<IChange>> gapErrorChangeSets) throws TeamRepositoryException {
		Map<UUID, List<IChangeSet>> changeSetsByComponent = new HashMap<UUID, List<IChangeSet>>();
		for (IChangeSet cs : changeSets) {
			List<IChangeSet> componentChangeSets = changeSetsByComponent.get(cs.getComponent().getItemId());
			if (componentChangeSets == null) {
				componentChangeSets = new ArrayList<IChangeSet>();
				changeSetsByComponent.put(cs.getComponent().getItemId(), componentChangeSets);
			}
			componentChangeSets.add(cs);
		}
		int totalCount = 0;
		IGapFillingChangeSetsReportList gapReportList = ((IScmQueryService) getService(IScmQueryService.class)).findChangeSetsToAcceptToFillGap(targetStream, changeSets, null);		
		for (IGapFillingChangeSetsReport gapReport : gapReportList.getReports()) {
			List<IChangeSetHandle> gapFilledChangeSets = gapReport.getChangeSets();
			totalCount += gapFilledChangeSets.size();
			List<IChangeSet> origChangeSets = changeSetsByComponent.get(gapReport.getComponent().getItemId());
			// Skip components that get no extra change sets from gap filling. That is either the
			// component has none of the delivered change sets, or its report lists no more change
			// sets than were asked for, so no filler was added.
			if (origChangeSets == null || gapFilledChangeSets.size() <= origChangeSets.size()) {
				continue;
			}
			for (int i=0; i<gapFilledChangeSets.size(); i++) {
				IChangeSetHandle gapFilledHandle = gapFilledChangeSets.get(i);
				IChangeSet gapFilledChangeSet = findChangeSetFromHandle(origChangeSets, gapFilledHandle);
				if (gapFilledChangeSet != null) {
					continue;
				}
				gapFilledChangeSet = (IChangeSet) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(gapFilledHandle, IRepositoryItemService.COMPLETE);
				
				// get all the artifacts in the gap filler
				List<IVersionableHandle> gapFillerVersionableHandles = getAllVersionablesFromChangeSet(gapFilledChangeSet);
					// Only change sets to be delivered that come after this filler in the report's
					// order are checked. Only their changes that touch one of the filler's
					// versionables are recorded as gap errors.
					if (gapFillerVersionableHandles.size() > 0) {							
						// find the changes of the change sets to be delivered that follow the gap filler
						// and touch one of its artifacts
						for (int j=i+1; j<gapFilledChangeSets.size(); j++) {
							IChangeSetHandle nextHandle = gapFilledChangeSets.get(j);
							IChangeSet origChangeSet = findChangeSetFromHandle(origChangeSets, nextHandle);
							if (origChangeSet != null) {
								for (IChange change : origChangeSet.changes()) {
									IVersionableHandle versionableHandle = getVersionableHandle(change);
									if (versionableHandle != null) {
										if (isVersionableHandleInList(versionableHandle, gapFillerVersionableHandles)) {
											List<IChange> changes = gapErrorChangeSets.get(origChangeSet);
											if (changes == null) {
												changes = new ArrayList<IChange>();
												gapErrorChangeSets.put(origChangeSet, changes);
											}
											changes.add(change);
										}
									}
								}
							}
						}
					}
			}
		}
		
		// The reports list the requested change sets plus any fillers, so a total above the input
		// count means at least one filler is needed. For example, 3 change sets whose reports list
		// 5 in all gives true. A component skipped above still counts toward the total.
		if (totalCount > changeSets.length) {
			return true;
		}
		return false;
	}

	/**
	 * A linear search by item id. Returns null when the handle matches no change set in the list.
	 */
	private IChangeSet findChangeSetFromHandle(List<IChangeSet> changeSets, IChangeSetHandle handle) {
		UUID uuid = handle.getItemId();
		for (IChangeSet cs : changeSets) {
			if (uuid.equals(cs.getItemId())) {
				return cs;
			}
		}
		return null;
	}

	/**
	 * Builds one error status per delivering change set that causes a gap or conflict. Statuses
	 * for failures that involve no single change set map to null. An empty input gives an empty
	 * map without any preview.
	 */
	private Map<IStatus, IChangeSet> validateDeliveringChangeSets(IChangeSet[] changeSets, IWorkspace sourceStream, IWorkspace targetStream, ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap, IPromotionReport report) {
		Map<IStatus, IChangeSet> resultMap = new HashMap<IStatus, IChangeSet>();
		
		if (changeSets.length == 0) {
			return resultMap;
		}
		
		IScmService scmService = (IScmService) getService(IScmService.class);
		DeliveringPreviewResult deliverPreviewResult = deliverPreview(changeSets, sourceStream, targetStream);
		
		try {
			ItemHandleAwareHashMap<IChangeSet, List<IChange>> gapErrorChangeSets = new ItemHandleAwareHashMap<IChangeSet, List<IChange>>();
			boolean hasGaps = deliverPreviewResult.introduceGap;
			if (hasGaps) {
				hasGaps = getChangeSetsCausingGaps(changeSets, sourceStream, targetStream, gapErrorChangeSets);
			}
			if (hasGaps) {
				reportGapDetails(report, changeSets, targetStream);
				// Names are fetched in one page of at most 2048 entries.
				IConsolidatedChangesReport changesetReport = scmService.getConsolidatedChanges(gapErrorChangeSets.keySet().toArray(new IChangeSet[gapErrorChangeSets.keySet().size()]), IPagedFetchDescriptor.FACTORY.maxEntries(2048), null);
				for (IChangeSet cs : gapErrorChangeSets.keySet()) {
					String fileList = ""; //$NON-NLS-1$
					for (IConsolidatedChangesComponentReport componentReport : changesetReport.getReports()) {
						if (cs.getComponent().getItemId().equals(componentReport.getComponentId())) {
							for (IChange change : gapErrorChangeSets.get(cs)) {
								IConsolidatedItemChanges changeReport = componentReport.getChangesReport(change.item().getItemId());
								for (String itemName : changeReport.getNames()) {
									if (itemName != null) {
										// Each file name is added on its own line to the reason
										// text.
										fileList = fileList + itemName + '\n';
									}
								}
							}
						}
					}
					String reasonMessage = Messages.PromotionService_GAP_Reason_Message + '\n' + fileList;
					String msg = NLS.bind(Messages.getCommonString("PromotionService_GAP_Message"), reasonMessage); //$NON-NLS-1$
					IStatus status = new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", msg, new GapException(msg)); //$NON-NLS-1$
					resultMap.put(status, cs);
				}
			}
		} catch (TeamRepositoryException tre) {
			debug("Exception found when finding gap errors", tre); //$NON-NLS-1$
			Status status = new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", tre.getLocalizedMessage(), tre); //$NON-NLS-1$
			// Statuses not tied to a single change set are stored with a null value.
			resultMap.put(status, null);
		}
		
		// The exception is read only when one of the conflict flags is set. Gap errors alone never
		// reach it.
		if (deliverPreviewResult.hasConflictAtSource || deliverPreviewResult.introduceConflictAtTarget) {
			Status status = new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", deliverPreviewResult.exception.getLocalizedMessage(), deliverPreviewResult.exception); //$NON-NLS-1$
			resultMap.put(status, null);
		} else {
			try {
				Map<UUID, IComponentHandle> componentMaps = new HashMap<UUID, IComponentHandle>();
				for (IChangeSet changeSet : changeSets) {
					IComponentHandle componentHandle = changeSet.getComponent();
					UUID componentUUID = componentHandle.getItemId();
					if (!componentMaps.containsKey(componentUUID)) {
						componentMaps.put(componentUUID, componentHandle);
					}
				}
				ItemHandleAwareHashMap<IChangeSet, List<IChange>> conflictChangeSets = new ItemHandleAwareHashMap<IChangeSet, List<IChange>>();
				IAcceptCombinedUpdateReport conflictReport = scmService.prepareAcceptCombinedUpdateReport(targetStream, sourceStream, null, 96, componentMaps.values().toArray(new IComponentHandle[componentMaps.values().size()]), null, null);
				IUpdateReport updateReport = conflictReport.getUpdateReport();
				if (updateReport.hasErrors()) {
					for (IItemConflictReport conflict : updateReport.conflicts()) {
						// Match the proposed contributor state against the change states
						IVersionableHandle conflictHandle = conflict.getProposedContributorState();
						boolean added = false;
						for (IChangeSet cs : changeSets) {
							for (IChange change : cs.changes()) {
								IVersionableHandle state = change.afterState();
								// A change with no after state still has an item handle, so that
								// handle is matched against the conflict instead.
								if (state == null) {
									state = change.item();
								}
								if (state.sameItemId(conflictHandle) && state.sameStateId(conflictHandle)) {
									added = true;
									List<IChange> changes = conflictChangeSets.get(cs);
									if (changes == null) {
										changes = new ArrayList<IChange>();
										conflictChangeSets.put(cs, changes);
									}
									changes.add(change);
									// Each conflict is attributed to the first matching change
									// only. The breaks here and below stop both loops once a match
									// is found.
									break;
								}
							}
							if (added) {
								break;
							}
						}
					}
					IConsolidatedChangesReport changesetReport = scmService.getConsolidatedChanges(conflictChangeSets.keySet().toArray(new IChangeSet[conflictChangeSets.keySet().size()]), IPagedFetchDescriptor.FACTORY.maxEntries(2048), null);
					// determine which files ran into conflict for each change set
					for (IChangeSet cs : conflictChangeSets.keySet()) {
						String fileList = ""; //$NON-NLS-1$
						for (IConsolidatedChangesComponentReport componentReport : changesetReport.getReports()) {
							if (cs.getComponent().getItemId().equals(componentReport.getComponentId())) {
								for (IChange change : conflictChangeSets.get(cs)) {
									IConsolidatedItemChanges changeReport = componentReport.getChangesReport(change.item().getItemId());
									for (String itemName : changeReport.getNames()) {
										if (itemName != null) {
											fileList = fileList + itemName + '\n';
										}
									}
								}
							}
						}
						String reasonMessage = Messages.getCommonString("PromotionService_Message_60E_Reason_Message") + '\n' + fileList; //$NON-NLS-1$
						String msg = NLS.bind(Messages.getCommonString("PromotionService_Message_60E"), reasonMessage); //$NON-NLS-1$
						IStatus status = new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", msg, new PromotionException(msg)); //$NON-NLS-1$
						resultMap.put(status, cs);
					}
					// When conflicts exist, the result is returned here with one status per
					// conflicting change set. Any gap statuses added above are kept.
					return resultMap;
				}
			} catch (TeamRepositoryException tre) {
				debug("Exception found when finding conflicts", tre); //$NON-NLS-1$
				Status status = new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", tre.getLocalizedMessage(), tre); //$NON-NLS-1$
				resultMap.put(status, null);
			}
		}
		
		return resultMap;
	}
	
	/**
	 * Reports the change sets that would fill the gap, with their work items. It does nothing when
	 * there is no report.
	 */
	private void reportGapDetails(IPromotionReport report, IChangeSetHandle[] changeSets, IWorkspaceHandle targetStream) {
		if (report == null) {
			return;
		}
		
		List<IChangeSet> gapFillers = null;
		
		try {
			IChangeSetHandle[] gapFillerHandles = getGapFillingChangeSets(changeSets, targetStream);
			if (gapFillerHandles != null) {
				// An empty array means no fillers are needed. Null means gap filling could not be
				// resolved, which is reported as a general error below.
				if (gapFillerHandles.length == 0) {
					gapFillers = Collections.EMPTY_LIST;
				} else {
					gapFillers = fetchChangeSets(gapFillerHandles);
				}
			}
		} catch (TeamRepositoryException e) {
			// We handle this below
		}
		
		// Null here covers both a failed lookup and an unresolvable gap.
		if (gapFillers == null) {
			report.reportGeneralError(Messages.PromotionReport_COULD_NOT_FILL_GAPS);
		} else if (gapFillers.size() > 0) {
			Map<IChangeSet, List<IWorkItem>> changeSetToWorkItemsMap = new HashMap<IChangeSet, List<IWorkItem>>();
		
			for (IChangeSet cs : gapFillers) {
				try {
					List<IWorkItem> workItems = getWorkItems(cs);
					changeSetToWorkItemsMap.put(cs, workItems);
				} catch (TeamRepositoryException e) {
					report.reportGeneralError(e.getLocalizedMessage());
				}
			}
			report.reportGapChangeSets(changeSetToWorkItemsMap);
		}
	}

	/**
	 * Returns the change sets that must also be delivered to fill gaps for the given work items,
	 * or an empty array when none are needed. It can return null when the gap cannot be filled.
	 */
	public IChangeSetHandle[] checkForGaps(IWorkItemHandle[] workItemHandles, boolean includeWorkItemChildren, IBuildDefinitionHandle promotionDefinitionHandle) throws TeamRepositoryException
	{
		ValidationHelper.validateNotEmpty("workItemHandles", workItemHandles); //$NON-NLS-1$
		ValidationHelper.validateNotNull("promotionDefinitionHandle", promotionDefinitionHandle); //$NON-NLS-1$
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IBuildDefinition promotionBuildDefinition = (IBuildDefinition) repositoryItemService.fetchItem(promotionDefinitionHandle, IRepositoryItemService.COMPLETE);
		PromotionBuildPropertyFactory basePropertyFactory  =  PromotionBuildPropertyFactory.getInstance();
		String propertyGroupId = "com.ibm.team.enterprise.promotion.build"; //$NON-NLS-1$
		String promotionElementId = basePropertyFactory.resolvePropertyId(propertyGroupId, promotionBuildDefinition);
		// Find source stream
		String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.sourceDefinition", null); //$NON-NLS-1$
		IWorkspaceHandle sourceStreamHandle = getStreamFromBuildDefinition(sourceBuildDefinitionUUID, repositoryItemService);
		// Find target stream
		String targetBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.targetDefinition", null); //$NON-NLS-1$
		IWorkspaceHandle targetStreamHandle = getStreamFromBuildDefinition(targetBuildDefinitionUUID, repositoryItemService);
		IWorkItemHandle[] allWorkItemHandles = collectWorkItemHandles(workItemHandles, includeWorkItemChildren);
		ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap = getWorkItemChangeSetMap(allWorkItemHandles);
		IChangeSetHandle[] changeSetHandles = extractChangeSets(workItemChangeSetMap);
		List<IChangeSet> resolvedChangeSets = fetchChangeSets(changeSetHandles);
		// The list is copied so change sets already in the target stream can be removed without
		// touching the fetched list.
		List<IChangeSet> changeSetsWithoutDuplicates = new ArrayList<IChangeSet>(changeSetHandles.length);
		changeSetsWithoutDuplicates.addAll(resolvedChangeSets);
		// Remove all changeSets that are already present
		IScmService scmService = ((IScmService) getService(IScmService.class));
		IChangeSetHandle[] existingChangeSetHandles = scmService.changeSetsInWorkspace(targetStreamHandle, changeSetHandles, null, null);
		for(IChangeSetHandle existingChangeSetHandle : existingChangeSetHandles)
		{
			removeDuplicatedChangeSets(changeSetsWithoutDuplicates, existingChangeSetHandle, null);
		}
		IChangeSet[] changeSetToCheck = changeSetsWithoutDuplicates.toArray(new IChangeSet[changeSetsWithoutDuplicates.size()]);
		// The preview runs on the change sets in the order returned by the sync. The gap lookup
		// below uses the unordered list.
		IChangeSet[] orderingChangeSets  = syncChangeSets(changeSetToCheck, sourceStreamHandle, targetStreamHandle);

		DeliveringPreviewResult previewResult =  deliverPreview(orderingChangeSets, sourceStreamHandle, targetStreamHandle);
		// Gap fillers are only needed when the delivery introduces a gap
		if(previewResult.introduceGap)
		{
			return getGapFillingChangeSets(changeSetToCheck, targetStreamHandle);		
		}
		return new IChangeSetHandle[0];
	}
	
	/**
	 * Returns only the extra change sets needed to fill gaps. An empty input gives an empty array
	 * without any query.
	 */
	private IChangeSetHandle[] getGapFillingChangeSets(IChangeSetHandle[] changeSetHandles, IWorkspaceHandle targetStreamHandle) throws TeamRepositoryException
	{
		if(changeSetHandles.length == 0)
			return new IChangeSetHandle[0];
			
		boolean couldNotHandle = false;
		// The extra room allows for a few fillers beyond the requested change sets.
		Set<IChangeSetHandle> changeSetsIncludingGaps = new HashSet<IChangeSetHandle>(changeSetHandles.length + 10);
		IGapFillingChangeSetsReportList gapReportList = ((IScmQueryService) getService(IScmQueryService.class)).findChangeSetsToAcceptToFillGap(targetStreamHandle, changeSetHandles, null);
		for(IGapFillingChangeSetsReport report : gapReportList.getReports())
		{
			// A component report with no change sets means the gap cannot be filled. The whole
			// lookup then returns null rather than a partial set.
			if(report.getChangeSets().size() == 0)
			{
				couldNotHandle  = true;
				break;
			}
			changeSetsIncludingGaps.addAll(report.getChangeSets());
		}
		
		if(couldNotHandle)
			return null;
		// If the set holds exactly the requested count, no fillers were added.
		if(changeSetsIncludingGaps.size() == changeSetHandles.length)
			return new IChangeSetHandle[0];
			
		com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet<IChangeSetHandle> gapFillingChangeSets = new com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet<IChangeSetHandle>(changeSetsIncludingGaps);
		// Removing the requested handles leaves only the fillers the caller must also accept.
		gapFillingChangeSets.removeAll(Arrays.asList(changeSetHandles));
		
		return gapFillingChangeSets.toArray(new IChangeSetHandle[gapFillingChangeSets.size()]);
	}

	/**
	 * Check if a file is buildable, which means its language definition has
	 * translators and does not disable build maps.
	 * 
	 * @param versionable
	 * @return true if file is buildable, otherwise false if file is not
	 *         buildable
	 * @throws TeamRepositoryException
	 */
	private boolean isBuildableFile(IVersionable versionable) throws TeamRepositoryException {
		ILanguageDefinition languageDefinition = getLanguageDefinition(versionable);
		if (languageDefinition != null) {
			boolean hasTranslators = languageDefinition.getTranslators().size() > 0;
			if (!hasTranslators)
				return false;

			List<IScopedProperty> props = languageDefinition.getScopedProperties();
			for (IScopedProperty prop : props) {
				if (prop.getName().equals("team.enterprise.build.noBuildmap")) {
					String value = prop.getValue();
					if (value != null && value.equalsIgnoreCase("true")) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public String generatePromotionInfoXml(IVersionableHandle[] buildableFiles,
			IBuildDefinitionHandle sourceBuildDefinitionHandle, IBuildDefinitionHandle targetBuildDefinitionHandle,
			Map<String, String> promotionBuildProperties) throws TeamRepositoryException {
		try {
			return PromotionInfoUtil
					.getXmlString(generatePromotionInfo(buildableFiles, sourceBuildDefinitionHandle,
							targetBuildDefinitionHandle, promotionBuildProperties, false));
		} catch (Exception e) {
			throw new TeamRepositoryException(Messages.getCommonString("PromotionService_5"), e);
		}
	}

	/*
	 * When avoidUnnecessaryTemporaryBuildmaps is set, the temporary build maps are
	 * not saved.
	 */
	private PromotionInfo generatePromotionInfo(IVersionableHandle[] buildableFiles,
			IBuildDefinitionHandle sourceBuildDefinitionHandle, IBuildDefinitionHandle targetBuildDefinitionHandle,
			Map<String, String> promotionBuildProperties, boolean avoidUnnecessaryTemporaryBuildmaps)
			throws TeamRepositoryException {
		final String methodName = "generatePromotionInfo"; //$NON-NLS-1$

		start(methodName);

		IPromotionParameters params = createPromotionParameters(sourceBuildDefinitionHandle,
				targetBuildDefinitionHandle, promotionBuildProperties);

		HashMap<String, String> rebuildBuildMapSlugs = new HashMap<String, String>();
		List<PromotionInfo.BuildMapEntry> temporaryBuildMaps = new ArrayList<PromotionInfo.BuildMapEntry>();
		HashMap<String, IPromotableResource> promotableResources = new HashMap<String, IPromotableResource>();
		for (IVersionableHandle buildableFile : buildableFiles) {

			IBuildMap sourceBuildMap = getBuildMap(buildableFile, sourceBuildDefinitionHandle.getItemId().getUuidValue(),
					rebuildBuildMapSlugs);

			if (sourceBuildMap != null) {
				// The fetched build map is replaced by its working copy before anything is
				// changed. The edits below then never touch the fetched item, and updateBuildMaps
				// can read the working-copy predecessor to build the source slug.
				sourceBuildMap = (IBuildMap) sourceBuildMap.getWorkingCopy();
				
				// This must run before updateBuildMaps, because it rewrites the build paths to the
				// target locations that the merged temporary build map then copies.
				collectPromotableResources(buildableFile, sourceBuildMap, promotableResources, params);
				updateBuildMaps(sourceBuildMap, params, temporaryBuildMaps,
						avoidUnnecessaryTemporaryBuildmaps);
			}

		}

		PromotionInfo promotionInfo = new PromotionInfo(promotableResources, temporaryBuildMaps,
				params.getPromotionBuildType(), PromotionInfo.PromotionType.workitem);
		// The source output directory is read from the source build result properties. The target
		// directory is read from the target definition properties, because no target build has run
		// yet.
		promotionInfo.setSourceHFSDir((String) params.getSourceBuildResultProperties().get(
				"team.enterprise.build.hfs.outputdir"));
		promotionInfo.setTargetHFSDir((String) params.getTargetBuildDefinitionProperties().get(
				"team.enterprise.build.hfs.outputdir"));
		
		// Version ids are resolved only after every resource and temporary build map has been
		// collected.
		resolveVersionIDs(promotionInfo);

		debug("Number of promotable resources: " + promotionInfo.getPromotableResources().size());
		debug("Number of temporary build maps: " + promotionInfo.getTemporaryBuildMaps().size());

		finish(methodName);

		return promotionInfo;
	}

	private IBuildMap getBuildMap(IVersionableHandle buildableFile, String buildDefinitionUUID,
			HashMap<String, String> rebuildBuildMapSlugs) throws TeamRepositoryException {
		IBuildMapService enterpriseBuildMapService = (IBuildMapService) getService(IBuildMapService.class);
		StringBuffer slug = new StringBuffer();
		// The slug map is only read here and never filled in this class. If it has no entry for
		// the file, the buffer stays empty.
		if (rebuildBuildMapSlugs != null && rebuildBuildMapSlugs.size() > 0
				&& rebuildBuildMapSlugs.containsKey(buildableFile.getItemId().getUuidValue())) {
			slug.append(rebuildBuildMapSlugs.get(buildableFile.getItemId().getUuidValue()));
		}

		// A null handle means the file has never been built under this definition, and the caller
		// treats that as "not buildable here".
		IBuildMapHandle handle = enterpriseBuildMapService.getBuildMapHandle(buildableFile.getItemId(),
				UUID.valueOf(buildDefinitionUUID));
		if (isMoreDebug()) {
			moreDebug("get Build Map, getBuildMapHandle for " +
					buildableFile.getItemId().getUuidValue() + " answers " + handle);
		}

		if (handle == null) {
			return null;
		}
		IBuildMap bm = enterpriseBuildMapService.fetchComplete(handle);
		if (isMoreDebug()) {
			String bmText = "";
			if (bm == null) {
				bmText = "Null";
			} else {
				bmText = Util.getSelfScmLocation(bm);
			}
			moreDebug("get Build Map, fetchComplete for " +	handle.getItemId().getUuidValue() + " answers " + bmText);	
		}
		return bm;
	}

	private void collectPromotableResources(IVersionableHandle buildableFile, IBuildMap sourceBuildMap,
			HashMap<String, IPromotableResource> promotableResources, IPromotionParameters params) {
		String scmFile = Util.getSelfScmLocation(sourceBuildMap);
		IVersionableHandle selfState = getSelfWithState(sourceBuildMap);

		// Entries may be replaced in place while looping, so the index is used instead of an
		// iterator. That avoids changing the list under an active iterator.
		for (int i = 0; i < sourceBuildMap.getOutputs().size(); i++) {
			IOutputBuildFileHandle output = (IOutputBuildFileHandle) sourceBuildMap.getOutputs().get(i);
			// Only resolved IOutputBuildFile entries are processed. Bare handles are left as they
			// are and contribute no promotable file.
			if (output instanceof IOutputBuildFile) {
				IOutputBuildFile buildFile = (IOutputBuildFile) output;

				// Replace the entry with its working copy
				if (!buildFile.isWorkingCopy()) {
					buildFile = (IOutputBuildFile) buildFile.getWorkingCopy();
					// The working copy is stored back into the list so that the later merge into
					// the new build map sees the edited paths.
					sourceBuildMap.getOutputs().set(i, buildFile);
				}

				String[] tempNames = resolveSourceAndTargetBuildPaths(buildFile, BuildFileType.OUTPUT, params,
						sourceBuildMap.getResourcePrefix());
				String sourcePDS = tempNames[0];
				String targetPDS = tempNames[1];
				String sourceMember = buildFile.getBuildFile();
				long timestamp = buildFile.getTimestamp().getTime();
				boolean isDeployable = false;
				String fileType = buildFile.getOutputType();

				// The build path is always moved to the target. The promotion build path is only
				// moved when it is not already under the target, so a more specific path below the
				// target is kept.
				buildFile.setBuildPath(targetPDS);

				/*
				 * If the promotion build path already starts with the target path don't
				 * update it.
				 */
				if (!buildFile.getPromotionBuildPath().startsWith(targetPDS)) {
					buildFile.setPromotionBuildPath(targetPDS);
				}

				// Resources are keyed by source data set. Outputs from several build maps that
				// share one source data set therefore end up in a single resource.
				IPromotableResource resource = promotableResources.get(sourcePDS);
				if (resource == null) {
					resource = new PromotableResource(new ArrayList<IPromotableFile>(), sourcePDS, targetPDS);
					promotableResources.put(sourcePDS, resource);
				}

				if (buildFile.isSequential()) {
					fileType = "sequential";
					// A sequential output marks the whole shared resource as sequential, whatever
					// type earlier files gave it.
					resource.setType("sequential");
				} else if (buildFile.isHFS()) {
					fileType = "file";
					if (sourceMember.isEmpty()) {
						// An HFS output with an empty member name stands for the whole directory,
						// so "**" is used as the member pattern.
						sourceMember = "**";
					}
				}

				// By default the reason is CHANGESET if not changeset
				// then impacted or linked
				IPromotableFile.Reason reason = IPromotableFile.Reason.CHANGESET;
				// LINKED takes priority over IMPACTED when a file is both. CHANGESET applies only
				// when it is neither.
				if (params.isLinkedTypePromotedFile(buildableFile)) {
					reason = IPromotableFile.Reason.LINKED;
				} else if(params.isImpactedTypePromotedFile(buildableFile)) {
					reason = IPromotableFile.Reason.IMPACTED;
				}

				IPromotableFile promotableFile = new PromotableFile(sourceMember, isDeployable, timestamp, fileType, null, scmFile, reason);
				

				if (selfState != null) {
					promotableFile.setVersionable(selfState);
				}
				
				
				// Add the deploy type if not null
				String deployType = buildFile.getDeployType();
				if (deployType != null) {
					promotableFile.setDeployType(deployType);
				}
				

				// This skips a file already listed under the same source data set. The check
				// relies on PromotableFile equality.
				if (!resource.getFiles().contains(promotableFile)) {
					resource.getFiles().add(promotableFile);
				}
			}
		}

		/*
		 * Fix up the build paths of the parser outputs.
		 */
		try {
			for (int i = 0; i < sourceBuildMap.getParserOutputs().size(); i++) {
				IOutputBuildFileHandle parserOutputFile = (IOutputBuildFileHandle) sourceBuildMap.getParserOutputs().get(i);
				if (parserOutputFile instanceof IOutputBuildFile) {
					IOutputBuildFile pOutput = (IOutputBuildFile) parserOutputFile;
					/*
					 * Replace the entry with its working copy
					 */
					if (!pOutput.isWorkingCopy()) {
						pOutput = (IOutputBuildFile) pOutput.getWorkingCopy();
						sourceBuildMap.getParserOutputs().set(i, pOutput);
					}
					String[] tempNames = resolveSourceAndTargetBuildPaths(pOutput, BuildFileType.PARSER_OUTPUT, params,
							sourceBuildMap.getResourcePrefix());
					pOutput.setBuildPath(tempNames[1]);
				}
			}
		} catch (Exception e) {
			error("collectPromotableResources", e); //$NON-NLS-1$
		}

		/*
		 * Fix up the inputs.
		 */
		for (int i = 0; i < sourceBuildMap.getInputs().size(); i++) {
			IInputBuildFileHandle inputHandle = (IInputBuildFileHandle) sourceBuildMap.getInputs().get(i);
			if (inputHandle instanceof IInputBuildFile) {
				IInputBuildFile input = (IInputBuildFile) inputHandle;
				// Replace the entry with its working copy
				if (!input.isWorkingCopy()) {
					input = (IInputBuildFile) input.getWorkingCopy();
					sourceBuildMap.getInputs().set(i, input);
				}

				String[] tempNames = resolveSourceAndTargetBuildPaths(input, BuildFileType.INPUT, params,
						sourceBuildMap.getResourcePrefix());
				// Inputs get the target build path (element 1 of the returned pair), the same way
				// outputs do.
				input.setBuildPath(tempNames[1]);
			}
		}
	}

	private void updateBuildMaps(IBuildMap sourceBuildMap, IPromotionParameters params,
			List<PromotionInfo.BuildMapEntry> temporaryBuildMaps, boolean avoidUnnecessaryTemporaryBuildmaps) throws PromotionException {
		IBuildMapService buildMapService = (IBuildMapService) getService(IBuildMapService.class);
		// Track the source buildmap identifier in the target buildmap
		String sourceBuildMapSlug =
				Location.stateLocation(IBuildMap.ITEM_TYPE.createItemHandle(sourceBuildMap.getItemId(),
						((BuildMap) sourceBuildMap).getWorkingCopyPredecessor()), null).toRelativeUri().toString();
		sourceBuildMap.setPromotedSourceBuildMapSlug(sourceBuildMapSlug);

		// The old z/OS build type uses the "teamz." property names. Every other build type uses
		// "team.enterprise." names for the fetch destination and the workspace UUID.
		String datasetPrefix = getResourcePrefixPropertyName(params);
		String fetchDestination = "team.enterprise.scm.fetchDestination";
		String workspaceUUID = "team.enterprise.scm.workspaceUUID";
		// z/OS params
		if (params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.oldzos) {
			fetchDestination = "teamz.scm.fetchDestination";
			workspaceUUID = "teamz.scm.workspaceUUID";
		}

		IBuildMap newBuildMap = (IBuildMap) IBuildMap.ITEM_TYPE.createItem();
		// The source content is merged into a fresh item, and the target-specific fields are then
		// overwritten. Build result, label and snapshot are cleared because no target build exists
		// yet.
		newBuildMap = BuildMapUtil.mergeIntoComplete(sourceBuildMap, newBuildMap);
		newBuildMap.setResourcePrefix((String) params.getTargetBuildDefinitionProperties().get(datasetPrefix));
		newBuildMap.setFetchDestination((String) params.getTargetBuildDefinitionProperties().get(fetchDestination));
		newBuildMap.setBuildDefinition(params.getTargetBuildDefinitionHandle());
		// UUID.valueOf gets whatever the target definition holds for the workspace UUID property.
		// A missing or malformed value makes this fail before any save.
		newBuildMap.setWorkspace((IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf((String) params
				.getTargetBuildDefinitionProperties().get(workspaceUUID)), null));
		newBuildMap.setBuildResult(null);
		newBuildMap.setBuildLabel("");
		newBuildMap.setSnapshot("");

		try {
			newBuildMap.setTemporary(true);
			Location loc = null;
			// When saving is skipped, the entry's slug stays null, but the versionable is still
			// recorded so the entry can be matched to its source file.
			if (!avoidUnnecessaryTemporaryBuildmaps) {
				IBuildMapHandle bmh = buildMapService.save(newBuildMap);
				loc = Location.itemLocation(bmh, null);
			}
			PromotionInfo.BuildMapEntry temp = new PromotionInfo.BuildMapEntry();
			temp.slug = (loc == null) ? null : loc.toRelativeUri().toString(); // If we skip creating the temp buildmap it gets left as null
			temp.versionable = getSelfWithState(sourceBuildMap);
			temporaryBuildMaps.add(temp);
		} catch (Exception e) {
			throw new PromotionException(Messages.getCommonString("PromotionService_4"), e); //$NON-NLS-1$
		}
	}

	private IWorkItemHandle[] collectWorkItemHandles(IWorkItemHandle[] workItemHandles,
			boolean includeWorkItemChildren) throws TeamRepositoryException {
		if (!includeWorkItemChildren) {
			return workItemHandles;
		}

		// A handle-aware set is used so that a work item reached twice, for example as a child of
		// two selected parents, is collected only once.
		Set<IWorkItemHandle> workItemHandleSet = new com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet<IWorkItemHandle>();

		recursivelyCollectChildren(workItemHandles, workItemHandleSet);

		return workItemHandleSet.toArray(new IWorkItemHandle[workItemHandleSet.size()]);
	}

	/**
	 * Adds the work items and, recursively, their children to the set.
	 */
	private void recursivelyCollectChildren(IWorkItemHandle[] workItemHandles, Set<IWorkItemHandle> workItemHandleSet)
			throws TeamRepositoryException {
		for (IWorkItemHandle workItemHandle : workItemHandles) {
			workItemHandleSet.add(workItemHandle);

			IWorkItemHandle[] children = findChildren(workItemHandle);
			// No cycle check is made beyond the set, so a parent link cycle would recurse without
			// end.
			if (children.length > 0) {
				recursivelyCollectChildren(children, workItemHandleSet);
			}
		}
	}

	protected ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> getWorkItemChangeSetMap(
			IWorkItemHandle[] workItemHandles) throws TeamRepositoryException {
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		IReferenceFactory referenceFactory = IReferenceFactory.INSTANCE;

		ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> map = new ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>>();

		for (IWorkItemHandle workItemHandle : workItemHandles) {

			List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();

			IReference workItemReference = referenceFactory.createReferenceToItem(workItemHandle);
			// Change sets are found through links whose target is the work item. Only item
			// references on the source side are kept, and other reference kinds are ignored.
			ILink[] links = (ILink[]) linkService.findAuditableLinksByNamesByTarget(
					new String[] { "com.ibm.team.filesystem.workitems.change_set" }, workItemReference);

			for (ILink link : links) {
				IReference sourceReference = link.getSourceRef();
				if (sourceReference.isItemReference()) {
					IChangeSetHandle changeSetHandle = (IChangeSetHandle) ((IItemReference) sourceReference)
							.getReferencedItem();
					changeSetHandles.add(changeSetHandle);
				}
			}

			// Every work item gets an entry, with an empty list if it has no linked change sets.
			map.put(workItemHandle, changeSetHandles);
		}

		return map;
	}

	private IChangeSetHandle[] extractChangeSets(ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> map)
			throws TeamRepositoryException {

		// A change set linked from several work items appears once in the result.
		Set<IChangeSetHandle> changeSetHandles = new com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet<IChangeSetHandle>();

		for (IWorkItemHandle workItemHandle : map.keySet()) {
			for (IChangeSetHandle changeSetHandle : map.get(workItemHandle)) {
				changeSetHandles.add(changeSetHandle);
			}
		}

		return changeSetHandles.toArray(new IChangeSetHandle[changeSetHandles.size()]);
	}

	private IWorkItemHandle[] findChildren(IWorkItemHandle workItemHandle) throws TeamRepositoryException {
		IReference reference = IReferenceFactory.INSTANCE.createReferenceToItem(workItemHandle);
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		// Children are found as link sources that point to this work item with the parent link
		// type.
		ILink[] links = (ILink[]) linkService.findAuditableLinksByNamesByTarget(
				new String[] { "com.ibm.team.workitem.linktype.parentworkitem" }, reference);
		List<IWorkItemHandle> children = new ArrayList<IWorkItemHandle>(links.length);
		for (ILink link : links) {
			IReference linkReference = link.getSourceRef();
			if (linkReference.isItemReference()) {
				IItemReference itemReference = (IItemReference) linkReference;
				children.add((IWorkItemHandle) itemReference.getReferencedItem());
			}
		}

		return children.toArray(new IWorkItemHandle[children.size()]);
	}

	private void removeDuplicatedChangeSets(List<IChangeSet> changeSets, IChangeSetHandle aChangeSetHandle,
			List<IChangeSet> removedChangeSets) {
		// Only the first change set with a matching item id is removed. The list is matched by
		// item id, not by state.
		int index = 0;
		for (index = 0; index < changeSets.size(); index++) {
			IChangeSetHandle changeSetHandle = changeSets.get(index);
			if (changeSetHandle.sameItemId(aChangeSetHandle)) {
				break;
			}
		}

		if (index < changeSets.size()) {
			IChangeSet removedChangeSet = changeSets.remove(index);
			// Passing null for removedChangeSets removes the change set without recording it.
			if (removedChangeSets != null) {
				removedChangeSets.add(removedChangeSet);
			}
		}
	}


	private IWorkspace getStreamFromBuildDefinition(String buildDefinitionUUID,
			IRepositoryItemService repositoryItemService) throws TeamRepositoryException {
		if (buildDefinitionUUID == null) {
			throw new IllegalArgumentException("buildDefinitionUUID");
		}

		IBuildDefinitionHandle buildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE
				.createItemHandle(UUID.valueOf(buildDefinitionUUID), null);

		IBuildDefinition buildDefinition = (IBuildDefinition) repositoryItemService.fetchItem(buildDefinitionHandle,
				IRepositoryItemService.COMPLETE);

		// The property id is resolved through the factory, so a definition that maps
		// "teamz.scm.workspaceUUID" to another name is still read correctly.
		String workspaceUUID = DependencyBuildPropertyFactory.getInstance().resolvePropertyId(
				"teamz.scm.workspaceUUID", buildDefinition);
		IBuildProperty workspaceUUIDProperty = buildDefinition.getProperty(workspaceUUID);
		IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(
				UUID.valueOf(workspaceUUIDProperty.getValue()), null);
		IWorkspace stream = Utils.getWorkspaceStream(workspaceHandle, repositoryItemService);
		// A workspace that does not resolve to a stream is an error that names the build
		// definition, rather than a null return.
		if (stream == null) {
			throw new TeamRepositoryException(NLS.bind(
					Messages.PromotionService_Message_56E, buildDefinition.getId()));
		}
		return stream;
	}

	/**
	 * Resolves the workspace from the build definition's workspace UUID property. A null UUID is
	 * rejected up front instead of failing later inside UUID.valueOf.
	 */
	private IWorkspaceHandle getWorkspaceFromBuildDefinition(String buildDefinitionUUID
			, IRepositoryItemService repositoryItemService) throws TeamRepositoryException {
		if(buildDefinitionUUID == null) {
			throw new IllegalArgumentException("buildDefinitionUUID"); //$NON-NLS-1$

		}
		IBuildDefinitionHandle buildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(buildDefinitionUUID), null);
		IBuildDefinition buildDefinition = (IBuildDefinition) repositoryItemService.fetchItem(buildDefinitionHandle, IRepositoryItemService.COMPLETE);		
		// The property id is resolved through the factory rather than used as a raw literal, so
		// the key read below can differ from the literal string.
		String workspaceUUID = DependencyBuildPropertyFactory.getInstance().resolvePropertyId("teamz.scm.workspaceUUID", buildDefinition); //$NON-NLS-1$
		IBuildProperty workspaceUUIDProperty = buildDefinition.getProperty(workspaceUUID);
		return (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(workspaceUUIDProperty.getValue()), null);
	}


	private IBuildRequest requestBuild(IBuildDefinition buildDefinition
			, IBuildProperty[] newAndModifiedBuildProperties, IBuildProperty[] deletedProperties) throws TeamRepositoryException {
		ITeamBuildRequestService teamBuildRequestService = (ITeamBuildRequestService) getService(ITeamBuildRequestService.class);
		IItemsResponse requestResponse = teamBuildRequestService.requestBuild(buildDefinition
				, newAndModifiedBuildProperties, deletedProperties, true , false);
		return (IBuildRequest) requestResponse.getFirstClientItem();
	}

	/**
	 * Returns the given change sets that appear as outgoing from source to target, in the order
	 * the sync report lists them. Change sets that are not outgoing are dropped, and with no
	 * outgoing change sets the result is empty.
	 */
	private IChangeSet[] syncChangeSets(IChangeSet[] changeSets,  IWorkspaceHandle sourceStream
			, IWorkspaceHandle targetStream) throws TeamRepositoryException {
		List<IChangeSet> tempChangeSets = new ArrayList<IChangeSet>();
		Collections.addAll(tempChangeSets, changeSets);
		IChangeHistorySyncReport syncReport = ((IScmService)getService(IScmService.class)).compareWorkspaces(sourceStream, targetStream, null, 0, new IComponentHandle[0], null, null);

		List<IChangeSetHandle> outgoingChangeSets = syncReport.outgoingChangeSets();
		IChangeSet NULL_CHANGE_SET = null;
		// Starts as one null per outgoing change set so that add(i, ...) always has a valid index;
		// each insert shifts the later nulls right, and the nulls are removed afterwards, leaving
		// only the matches in outgoing order.
		List<IChangeSet> orderedChangeSets = new ArrayList<IChangeSet>(Collections.nCopies(outgoingChangeSets.size(), NULL_CHANGE_SET));
		for(int i = 0; i < outgoingChangeSets.size(); i++) {
			// Each match is removed from the working copy, so a change set passed twice is placed
			// at most once per outgoing entry.
			IChangeSet changeSet = Util.findAndRemove(tempChangeSets, outgoingChangeSets.get(i));
			if(changeSet != null) {
				orderedChangeSets.add(i, changeSet);
			}
		}

		// Drops every leftover placeholder; it removes all nulls, not just the first.
		orderedChangeSets.removeAll(Collections.singleton(NULL_CHANGE_SET));
		return orderedChangeSets.toArray(new IChangeSet[orderedChangeSets.size()]);
	}

	/**
	 * Walks the change sets from last to first, so a deletion in a later change set is recorded
	 * before an earlier change set's version of the same item is seen. Buildable handles go into
	 * the returned set; the optional map and set are filled only when they are non-null.
	 */
	private Set<IVersionableHandle> collectBuildableFiles(IChangeSet[] changeSets, IWorkspace sourceStream
										, Map<UUID, IVersionable> fetchedBuildableFiles, Set<IVersionableHandle> nonBuildableFileHandles, IPromotionReport reporter, PromotionInfo.PromotionBuildType platform) throws TeamRepositoryException {

		//Iterate all change sets from the last to the first
		IScmService scmService = (IScmService) getService(IScmService.class);
        IServerSideVersionedContentService serverSideVersionedContentService = (IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class);
		Set<IVersionableHandle> totalBuildableFiles = new com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet();
		List<UUID> fileItemsUUIDToSkip = new ArrayList<UUID>();

		if(logger.isDebugEnabled())
			logger.debug("changesets = "+changeSets.length); //$NON-NLS-1$

		if(changeSets.length > 0){
			for(int index = changeSets.length - 1; index >= 0; index--) {

				IChangeSet changeSet = changeSets[index];
				List<IVersionableHandle> fileItemHandles = new ArrayList<IVersionableHandle>();
				List<IVersionableHandle> buildableFileHandles = new ArrayList<IVersionableHandle>();

				List<IChange> changes = changeSet.changes();

				//Filter out all file change handles to be fetched
				for(IChange change : changes) {
					IVersionableHandle state = change.afterState();
					// A deletion has no after-state, so the item handle is used instead, and its
					// id is skipped from then on.
					if(state == null) {
						//Deletion change
						state = change.item();
						// The id is added before the check below, so the deleted item itself never
						// reaches fileItemHandles, and neither do its states in any earlier change
						// set.
						fileItemsUUIDToSkip.add(state.getItemId());
						if(logger.isDebugEnabled())
							logger.debug("change is a deletion of "+ state.getItemId()); //$NON-NLS-1$
					}

					// Only files and folders are fetched; other versionable kinds are ignored.
					if((state instanceof IFileItemHandle || state instanceof IFolderHandle) && (!fileItemsUUIDToSkip
										.contains(state.getItemId()))) {
						fileItemHandles.add(state);
						if(logger.isDebugEnabled())
							logger.debug("adding to fileItemHandles "+ state); //$NON-NLS-1$
					}
				}

				if(logger.isDebugEnabled())
					logger.debug("total fileItemhandles "+fileItemHandles.size()); //$NON-NLS-1$

				//Batch fetch versionable objects using VCU
				ConfigurationUtility config = new ConfigurationUtility(changeSet.getComponent(), scmService, serverSideVersionedContentService, sourceStream);
				List<IVersionable> versionables = getVersionableCacheUtility().fetchVersionables(config, fileItemHandles);
				if(logger.isDebugEnabled())
					logger.debug("total versionables returned by VCU "+versionables.size()); //$NON-NLS-1$

				for(int i = 0; i < versionables.size(); i++) {
					IVersionable versionable = versionables.get(i);
					IVersionableHandle handle = versionable;

					if(logger.isDebugEnabled())
						logger.debug("versionable "+versionable); //$NON-NLS-1$
					boolean isBuildable = isBuildableFile(versionable);		
					// On z/OS a non-buildable file can still count when its HFS folder is
					// buildable; the folder then takes the file's place, and its state handle is
					// what gets recorded.
					if (!isBuildable && platform == PromotionInfo.PromotionBuildType.zos) {
						IFolder hfsDir = EnterpriseHFSBuild.getHFSfolder(versionable, config);
						if (hfsDir != null) {
							if (isBuildableFile(hfsDir)) {
								isBuildable = true;
								versionable = hfsDir;
								handle = (IVersionableHandle) hfsDir.getStateHandle();
							}

						}

					}

					if(logger.isDebugEnabled())
						logger.debug("isBuildable "+isBuildable); //$NON-NLS-1$
					if(isBuildable) {
						buildableFileHandles.add(handle);

						if(isMoreDebug()){						
							moreDebug("buildableFileHandles.add(handle) : "+handle.getItemId().getUuidValue()); //$NON-NLS-1$
						}

						if(fetchedBuildableFiles != null) {
							// Keyed by item id, so when a later change set was processed first,
							// its version is not replaced by an earlier one only if the earlier
							// one was skipped; otherwise the last put wins.
							fetchedBuildableFiles.put(handle.getItemId(), versionable);
							if(isMoreDebug()){
								moreDebug("fetchedBuildableFiles.put(handle.getItemId(), versionable) : "+versionable.getItemId().getUuidValue()); //$NON-NLS-1$
							}
						}
						if(reporter != null && reporter.isPreflight()) {
							reporter.reportBuildableFileChangeSetInfo(handle, changeSet);
						}
					} else if(nonBuildableFileHandles != null) {
						nonBuildableFileHandles.add(handle);
					}
				}

				totalBuildableFiles.addAll(buildableFileHandles);
			}
		}
		return totalBuildableFiles;
	}

	/**
	 * Returns an ERROR status on the first blocking problem, and OK otherwise. In preflight,
	 * missing target components and build-map errors do not stop validation; they are left to the
	 * reporter. The ordered change sets and buildable files are returned through the two result
	 * lists.
	 */
	private IStatus validatePromotion(IChangeSet[] changeSets, List<IChangeSet> resultOrderedChangeSets, List<IVersionableHandle> resultBuildableFiles
			, IWorkspace sourceStream, IWorkspace targetStream, IBuildDefinitionHandle sourceBuildDefinitionHandle
			, boolean promoteBinary, Map<UUID, IVersionable> linkedBuildableFileMap, IBuildDefinition promotionBuildDefinition
			, ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap, IPromotionReport reporter
			, boolean considerIgnoreChanges, boolean ignoreValidationErrorForImpactedFiles
			, Set<IVersionableHandle> nonBuildableFileHandles, IAdditionalProcessDataParameter operationData, PromotionInfo.PromotionBuildType platform,
			IChangeSetHandle[] totalChangeSetHandles, Set<UUID> allImpactedFileUUIDs, String[] excludedImpactedFiles, boolean includeImpacted) throws TeamRepositoryException {
		String methodName = "validatePromotion";
		start(methodName);
		boolean preflight = reporter != null && reporter.isPreflight();
		//It's a promotion failure if one or more change sets doesn't take place in the source stream already.
		List<IChangeSet> missingChangeSets = new ArrayList<IChangeSet>();
		boolean allChangeSetsInSourceStream = areAllChangeSetsInWorkspace(changeSets, sourceStream, missingChangeSets, reporter);
		debug("Are all change sets in source stream: "+allChangeSetsInSourceStream);
		// Work items are resolved once, up front, and shared by every error description and by
		// build-map validation.
		List<IWorkItem> workItems = ((IWorkItemServer) getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditables(new ArrayList<IWorkItemHandle>(workItemChangeSetMap.keySet()), IWorkItem.SMALL_PROFILE, null);
		// A change set missing from the source stream is always fatal, even in preflight.
		if(!allChangeSetsInSourceStream) {
			StringBuilder buffer = new StringBuilder(100);
			IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			for(IChangeSet missingChangeSet : missingChangeSets) {
				buffer.append("\n"); //$NON-NLS-1$
				IWorkItem workItem = Util.getAssociatedWorkItem(missingChangeSet, workItems, workItemChangeSetMap);
				buffer.append(Util.getDescription(missingChangeSet, workItem, repositoryItemService));
			}

			return new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", NLS.bind(Messages.PromotionService_Message_51E, buffer.toString()));//$NON-NLS-1$
		}

		//check if destination stream includes all the required components from the promotion change sets
		List<IComponent> missingComponents = new ArrayList<IComponent>();
		List<IChangeSet> changeSetsInMissingComponent = new ArrayList<IChangeSet>();
		boolean allChangeSetComponentsInWorkspace = areAllChangeSetComponentsInWorkspace(changeSets, targetStream, missingComponents, changeSetsInMissingComponent, reporter);
		debug("Are all required components in target stream: "+allChangeSetComponentsInWorkspace);
		if(!allChangeSetComponentsInWorkspace && !preflight) {
			StringBuilder componentBuf = new StringBuilder(100);
			for(IComponent component : missingComponents) {
				componentBuf.append("\n"); //$NON-NLS-1$
				componentBuf.append(component.getName());
			}
			StringBuilder changeSetBuf = new StringBuilder(100);
			IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			for(IChangeSet missingChangeSet : changeSetsInMissingComponent) {
				changeSetBuf.append("\n"); //$NON-NLS-1$
				IWorkItem workItem = Util.getAssociatedWorkItem(missingChangeSet, workItems, workItemChangeSetMap);
				changeSetBuf.append(Util.getDescription(missingChangeSet, workItem, repositoryItemService));
			}
			return new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", NLS.bind(Messages.PromotionService_Message_MISSING_COMPONENTS, componentBuf.toString(), changeSetBuf.toString()));
		}

		// Only change sets that are still outgoing to the target survive, so later steps never see
		// ones already delivered.
		IChangeSet[] orderedChangeSets = syncChangeSets(changeSets, sourceStream, targetStream);
		Collections.addAll(resultOrderedChangeSets, orderedChangeSets);
		if(preflight) {
			Map<IStatus, IChangeSet> resultMap = validateDeliveringChangeSets(orderedChangeSets, sourceStream, targetStream, workItemChangeSetMap, reporter);
			if(!resultMap.isEmpty()) {
				for(IStatus status : resultMap.keySet()) {
					IErrorInfo errorInfo = new DeliverChangeSetsErrorInfo(targetStream, status.getException());
					IChangeSet errorChangeSet = resultMap.get(status);
					// A null change set means the delivery error is not tied to a single change
					// set.
					if(errorChangeSet == null) {
						reporter.reportChangeSetValidation(null, errorInfo);
					}
					else {
						reporter.reportChangeSetValidation(errorChangeSet, errorInfo);
					}
				}
			}
		}

		boolean checkBuildMapForSourceOnly = false;
		// The instanceof check already rules out null; the build-map check applies only to this
		// parameter type.
		if(operationData != null && operationData instanceof RequireWorkItemStatesProcessDataParameter) {
			checkBuildMapForSourceOnly = ((RequireWorkItemStatesProcessDataParameter)operationData).isCheckBuildMap();	
		}

		// Build maps are validated when binaries are promoted or when source-only promotion asks
		// for the build-map check.
		if(promoteBinary || checkBuildMapForSourceOnly) {
			if(!preflight) {
				// The definition support check is skipped in preflight.
				boolean definitionSupported = isDefinitionSupported(promotionBuildDefinition);
				if(!definitionSupported) {
					return new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", NLS.bind(Messages.PromotionService_Message_57E, promotionBuildDefinition.getId()));
				}
			}
			Map<UUID, IVersionable> sourceStreamLatestStateMap = new HashMap<UUID, IVersionable>();
			Set<IVersionableHandle> buildableFileHandles = collectBuildableFiles(orderedChangeSets, sourceStream, sourceStreamLatestStateMap, nonBuildableFileHandles, reporter, platform);

			resultBuildableFiles.addAll(buildableFileHandles);

			// Impacted files are added only for binary promotion, and they are appended to the
			// same result list that is validated below.
			if (includeImpacted && promoteBinary) {
				collectImpactedBuildableFiles(totalChangeSetHandles, allImpactedFileUUIDs, excludedImpactedFiles, sourceBuildDefinitionHandle.getItemId(), resultBuildableFiles, nonBuildableFileHandles, sourceStream, reporter);
			}

			StringBuilder errorMessages = new StringBuilder();
			IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build", promotionBuildDefinition);

			IWorkspaceHandle sourcetBuildDefinitionWorkspaceHandle = getWorkspaceFromBuildDefinition(sourceBuildDefinitionHandle.getItemId().getUuidValue(), repositoryItemService);
			IFlowTable sourceBuildWksFlows = Utils.getWorkspaceFlowTable(sourcetBuildDefinitionWorkspaceHandle, repositoryItemService);
			// The target definition UUID comes from the promotion definition's configuration; when
			// it is absent (null), getWorkspaceFromBuildDefinition throws
			// IllegalArgumentException.
			String targetBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.targetDefinition", null);
			IWorkspaceHandle targetBuildDefinitionWorkspaceHandle = getWorkspaceFromBuildDefinition(targetBuildDefinitionUUID, repositoryItemService);
			IFlowTable targetBuildWksFlows = Utils.getWorkspaceFlowTable(targetBuildDefinitionWorkspaceHandle, repositoryItemService);
			IBuildDefinitionHandle targetBuildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(targetBuildDefinitionUUID), null);
			IBuildDefinition targetBuildDefinition = (IBuildDefinition) repositoryItemService.fetchItem(targetBuildDefinitionHandle, IBuildDefinition.PROPERTIES_COMPLETE);

			// The configuration element is chosen by whether the target is a z/OS dependency
			// build; any other target is read as the IBM i element.
			String confElementId = IBuildUtility.isZOSDependencyBuild(targetBuildDefinition) ? "com.ibm.team.enterprise.zos.build.common.IZosDependencyBuildConfigurationElement" : "com.ibm.team.enterprise.ibmi.build.common.IIBMiDependencyBuildConfigurationElement";
			// A missing property defaults to "false", so extra flows are considered only when it
			// is explicitly enabled.
			boolean considerAdditionalFlowsForValidation = Boolean.valueOf(targetBuildDefinition.getConfigurationPropertyValue(confElementId, "team.enterprise.build.dependency.resolveAdditionalFlowsDependencies", "false"));
			// Every buildable file is checked, and the errors are collected rather than returned
			// on the first failure, so one status reports them all.
			for(IVersionableHandle buildableFileHandle : resultBuildableFiles) {
				IBuildMap sourceBuildMap = getBuildMap(buildableFileHandle, sourceBuildDefinitionHandle.getItemId().getUuidValue(), null);
				IStatus status = validateBuildMapForPromotion(sourceBuildMap, buildableFileHandle, sourceBuildWksFlows, targetBuildWksFlows, sourceBuildDefinitionHandle, promotionBuildDefinition, sourceStreamLatestStateMap, nonBuildableFileHandles, buildableFileHandles, linkedBuildableFileMap, reporter, considerIgnoreChanges, ignoreValidationErrorForImpactedFiles, checkBuildMapForSourceOnly, promoteBinary, considerAdditionalFlowsForValidation, workItems);
				if(logger.isDebugEnabled()){
					if(sourceBuildMap==null){
						debug("Validate build map failed because this build map does not exist at the Source level");						
					}else{
						debug("Validate build map for buildableFile:"+sourceBuildMap.getBuildableFile().getItemId()+" buildDefinition: "+sourceBuildMap.getBuildDefinition().getItemId()+": "+status.isOK());
					}
				}
				if(!status.isOK()) {
					errorMessages = errorMessages.append(status.getMessage()+"\n\n");
				}
			}
			// In preflight, build-map errors are not returned here; validation continues and
			// returns OK.
			if (!preflight && errorMessages.length()!=0){
				return new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", errorMessages.toString());
			}

		}
		
		finish(methodName);
		return Status.OK_STATUS;
	}

	// collects the work items of the outgoing change sets that change the buildable file
	private List<IWorkItem> getWorkItemsFromBuildableFile(
			IWorkspaceHandle sourceStream, IWorkspaceHandle targetStream,
			IVersionableHandle buildableFileHandle)
			throws TeamRepositoryException {
        
		List<IWorkItem> associatedWorkItems = new ArrayList<IWorkItem>();

		IScmService scmService = (IScmService) this
				.getService(IScmService.class);

		// A null component filter and an empty component array compare the two streams across all
		// components; only the outgoing side is used.
		IChangeHistorySyncReport syncReport = scmService.compareWorkspaces(
				sourceStream, targetStream, null, 0,
				new IComponentHandle[] {}, null, null);

		List<IChangeSetHandle> outgoingChangeSets = syncReport
				.outgoingChangeSets();

        
		List<IChangeSet> changeSets = fetchChangeSets(outgoingChangeSets
				.toArray(new IChangeSetHandle[outgoingChangeSets.size()]));

        
		for (IChangeSet changeSet : changeSets) {
            
			for (Iterator changeIterator = changeSet.changes().iterator(); changeIterator
					.hasNext();) {
                
				IChange change = (IChange) changeIterator.next();
				// A deleted item has no after state, so its item handle is used instead; this lets
				// a deletion of the buildable file still match by item id.
				IVersionableHandle state = change.afterState();
				if (state == null) {
					state = change.item();
				}

				if (state.getItemId().equals(buildableFileHandle.getItemId())) {
                    
					List<IWorkItem> sourceWIs = getWorkItems(changeSet);
					// Change sets with no linked work items contribute nothing.
					if (sourceWIs != null) {
						associatedWorkItems.addAll(sourceWIs);
					}
					// Stop at the first matching change so a change set's work items are added
					// only once, even if it touches the file several times.
					break;
				}
                
			}
            
		}
        
		return associatedWorkItems;
	}

	private String getFileNameFromSCMLocation(String location) {

		// Null or empty locations give an empty name rather than failing.
		if (location == null || "".equals(location)) {
			return "";
		}

		// Example: "/proj/src/a.cbl" gives "a.cbl"; a location ending in "/" gives an empty name.
		int theLastSlash = location.lastIndexOf("/"); //$NON-NLS-1$
		if (-1 == theLastSlash)
			return location; // missing '/', return original

		return location.substring(theLastSlash + 1, location.length());

	}
	
	private String getDeptFileNames(Collection<ValidationBuildMapResult> validationResults,
			boolean inSourceStream) {
		// Null or empty input gives an empty string, so callers can concatenate without checks.
		if ((null == validationResults) || (0 == validationResults.size())) {
			return "";
		}
		StringBuilder fileNames = new StringBuilder();
		Iterator<ValidationBuildMapResult> iter = validationResults.iterator();
		int count = 0;
		while (iter.hasNext()) {
			ValidationBuildMapResult thisResult = iter.next();
			IInputBuildFile thisFile = thisResult.getBuildFile();
			// For the source list every name gets a leading ", " because the caller appends the
			// result straight after the buildable file name; for the other lists only names after
			// the first do. Example: inputs a.cpy and b.cpy give ", a.cpy, b.cpy" (so "PROG,
			// a.cpy, b.cpy") in source mode and "a.cpy, b.cpy" otherwise.
			if ((count != 0) && (!inSourceStream)|| inSourceStream) { //comma separated names
				fileNames = fileNames.append(", "); //$NON-NLS-1$
			}
			fileNames = fileNames.append(getFileNameFromSCMLocation(thisFile.getSCMLocation()));
			count++;
		}

		return fileNames.toString();
	}

	private void recordMissingDepdntFiles(
			ArrayList<IInputBuildFile> pfMissingDepdntFiles,
			IInputBuildFile buildFile) {
		// Keeps the list free of duplicates, as judged by equals on the build file.
		if (!pfMissingDepdntFiles.contains(buildFile)) {
			pfMissingDepdntFiles.add(buildFile);
		}
	}

	private IStatus validateBuildMapForPromotion(IBuildMap sourceBuildMap,
			IVersionableHandle buildMapBuildFileHandle,
			IFlowTable sourceBuildDefinitionWorkspaceFlows,
			IFlowTable targetBuildDefinitionWorkspaceFlows,
			IBuildDefinitionHandle sourceBuildDefinitionHandle,
			IBuildDefinition promotionBuildDefinition,
			Map<UUID, IVersionable> sourceStreamLatestStateMap,
			Set<IVersionableHandle> nonBuildableFileHandles,
			Collection<IVersionableHandle> buildableFileHandles,
			Map<UUID, IVersionable> linkedBuildableFileMap,
			IPromotionReport reporter, boolean considerIgnoreChanges, boolean ignoreValidationErrorForImpactedFiles,
			boolean checkBuildMapAdvisor, boolean promoteBinary, boolean checkAdditionalFlowsForInputs,
			List<IWorkItem> workItems)
			throws TeamRepositoryException {

		IScmService scmService = (IScmService) this
				.getService(IScmService.class);

		IServerSideVersionedContentService serverSideVersionedContentService = (IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class);
		// Reporting goes to the reporter only in preflight; otherwise failures are gathered into
		// the returned status.
		boolean preflight = ((reporter != null) && reporter.isPreflight())
				? true
				: false;

		IVersionable buildableFile = getBuildableFile(buildMapBuildFileHandle,
				sourceStreamLatestStateMap, linkedBuildableFileMap);

		Map<String, ValidationBuildMapResult> failedInputsInSource = new HashMap<String, ValidationBuildMapResult>();
		Map<String, ValidationBuildMapResult> failedInputsInTarget = new HashMap<String, ValidationBuildMapResult>();
		boolean sourceStreamValidaitionFailed = false;
		boolean targetStreamValidaitionFailed = false;
		

		String buildableFileName = "";
		if (buildableFile != null) {
			buildableFileName = buildableFile.getName();
		}
		if (sourceBuildMap == null) { // there is no buildmap
			boolean skipBuildMapError = false;
			String bmError = promotionBuildDefinition.getPropertyValue(
					"skipBuildMapError",
					null);
			// Any value of the property, even "false", turns on skipping, because only its
			// presence is tested.
			if (bmError != null) {
				skipBuildMapError = true;
				logger.warn("skip build map error is set");
			}
			if (skipBuildMapError) {
				// it is ok to proceed without a buildmap for this file
				// if the skipBuildMapError property is present on the promotion build definition
				logger.warn("_skipBuildMapError - no build map for "
						+ buildableFileName + " buildableFileHandle is "
						+ buildMapBuildFileHandle.getItemId().getUuidValue());
				// With skipping on, a missing build map counts as a pass for this file.
				return Status.OK_STATUS;
			} else {
				// In preflight the missing build map is also reported against the file; the error
				// status is returned in both modes.
				if (preflight) {
					reporter.reportBuildMapValidation(null, buildableFile,
							new ErrorInfo(NLS.bind(
								Messages.PromotionReport_ERR_NO_BUILDMAP,
								buildableFileName, new Object[0])));
					logger.warn("no build map for "
							+ buildableFileName
							+ " buildableFileHandle is "
							+ buildMapBuildFileHandle.getItemId().getUuidValue());
				} // end: preflight
				// the build map can't be found: report an error
				return new Status(
					IStatus.ERROR,
					"com.ibm.team.enterprise.promotion.service",
					Messages.PromotionService_Message_52E);
			}
		}

		// Without a fetched buildable file, the name is taken from the build map itself.
		if (buildableFileName.length() == 0) {
			buildableFileName = Util.getSelfFileNameOnly(sourceBuildMap);
		}

		List<IInputBuildFileHandle> bmInputs = sourceBuildMap.getInputs();
		for (Iterator<IInputBuildFileHandle> iterator = bmInputs.iterator(); iterator
				.hasNext();) {
			IInputBuildFile inputBuildFile = (IInputBuildFile) iterator.next();

			// Inputs with no component are link files and are not validated.
			if (inputBuildFile.getComponent() == null) {
				continue; // link file
			}

			// Step 1: Validate the state of the input in buildmap. If the buildable file is the one
			// being promoted then fetch its state from the buildmap
			boolean isPromotingBuildableFile = buildMapBuildFileHandle
					.sameItemId(inputBuildFile.getFile());
			
			// The file being promoted is checked against its own build map entry; failures here go
			// to the source map.
			if (isPromotingBuildableFile) {
				ValidationBuildMapResult validationResult = validateInput(
						inputBuildFile, buildMapBuildFileHandle, true);
				if (!validationResult.isSuccess()) {
					// Failures are keyed by build file name, so a second failure for the same name
					// replaces the first.
					failedInputsInSource.put(inputBuildFile.getBuildFile(),
							validationResult);
				}
			}
		
			// Step 2: Validate the state of the input in changeset. If the buildable file is nonbuildable
			// or the buildable file is being promoted but is not part of change sets
			IVersionableHandle fileHandleStateItem = null;
			// The promoted file's handle is used only when it carries a state id; otherwise the
			// state comes from the handles being promoted, nonbuildable ones first, then buildable
			// ones.
			if (isPromotingBuildableFile
					&& (buildMapBuildFileHandle.getStateId() != null)) {
				fileHandleStateItem = buildMapBuildFileHandle;
			} else {
				// get the buildable handle and fetch its state
				fileHandleStateItem = getFileHandle(nonBuildableFileHandles,
						inputBuildFile.getFile().getItemId());
				if (fileHandleStateItem == null) {
					fileHandleStateItem = getFileHandle(buildableFileHandles,
							inputBuildFile.getFile().getItemId());
				}
			}
			
			// An input not among the promoted handles is looked up in the target flows. It is
			// fetched only from the default accept flow unless additional flows are allowed;
			// otherwise it stays null and validateInput sees no state.
			if (fileHandleStateItem == null) {		
				IWorkspaceHandle workspaceToFetchFrom = getWorkspaceAcceptFlowContainingComponent(
																		targetBuildDefinitionWorkspaceFlows,
																		inputBuildFile.getComponent());
				if (workspaceToFetchFrom != null )
				{
					if( workspaceToFetchFrom.sameItemId(targetBuildDefinitionWorkspaceFlows.getDefaultAcceptFlow().getFlowNode())  
						|| checkAdditionalFlowsForInputs)
					{
						fileHandleStateItem = fetchLatestVersionInStream(inputBuildFile, 
                                 inputBuildFile.getComponent(), scmService,  
                                 serverSideVersionedContentService, workspaceToFetchFrom); 
					}
				}
			}
			
			
			// Validate the change in the source stream (is it identical to the state in the buildmap)
			ValidationBuildMapResult result = validateInput(inputBuildFile,
					fileHandleStateItem, true);
			boolean success = result.isSuccess();
			
			if (!success) {

				// Ignoring errors for impacted files takes precedence over ignore changes; the two
				// are never both applied to one input.
				if (ignoreValidationErrorForImpactedFiles) {
					// failed inputs whose language definition does not calculate impacts are ignored
					IScmItemService scmItemService = (IScmItemService) getService(IScmItemService.class);
					IFileItem fileItem = (IFileItem) scmItemService
							.fetchState(fileHandleStateItem, null );

					String msg;

					ILanguageDefinition ld = getLanguageDefinition(fileItem);
					// An input is excused only when its language definition is found and does not
					// calculate impacts; a missing definition leaves the failure in place.
					if (ld != null) {
						success = !ld.isCalculateImpacts();
						if (success) {
							msg = "One of the dependency of '"
									+ buildableFileName
									+ "' is not in right state: '"
									+ fileItem.getName()
									+ "' however its language definition '"
									+ ld.getName()
									+ "' is marked as non impact so it will be ignored for validation";
							debug(msg);
						}
					}

				} else if (considerIgnoreChanges) { 
					// Ignore-change checking looks at the source definition's default accept flow.
					success = validateIgnoreChanges(fileHandleStateItem, inputBuildFile, inputBuildFile
						.getComponent(), (IWorkspaceHandle)sourceBuildDefinitionWorkspaceFlows.getDefaultAcceptFlow());	
				}
			}
			
			
			// Every input that still fails after the excuses above is recorded for the target
			// report.
			if (!success) {
				targetStreamValidaitionFailed = true;
				failedInputsInTarget.put(inputBuildFile.getBuildFile(), result);
			}
		}

		Map<IOutputBuildFile, List<ValidationBuildMapResult>> failedParserOutputs = new HashMap<IOutputBuildFile, List<ValidationBuildMapResult>>();
		// if needed, do a second pass which examines buildmaps for all parser outputs
		// that are inputs of the buildable file being promoted

		boolean isValidatingParserOutputs = Boolean.parseBoolean(promotionBuildDefinition.getPropertyValue("team.enterprise.promotion.workitem.validateIndirectDependencies", "false"));

		if (isValidatingParserOutputs) {

			// parser outputs and the buildable files that they are input to
			Map<OutputBuildFileCacheable, Set<UUID>> parserOutputAndBuildableFilesMap = new HashMap<OutputBuildFileCacheable, Set<UUID>>();
			// the buildmaps that need to be validated
			Map<UUID, IBuildMap> buildableFileAndBuildMapMap = new HashMap<UUID, IBuildMap>();

			// Fills both maps: which buildable files each parser output feeds, and the build map
			// of each such buildable file.
			retrieveBuildMapsForParserOutputs(sourceBuildDefinitionHandle, sourceBuildMap, parserOutputAndBuildableFilesMap, buildableFileAndBuildMapMap);

			// examine the buildmaps that may be affected by a parser output of the buildmap being promoted
			for (OutputBuildFileCacheable parserOutputCacheable : parserOutputAndBuildableFilesMap.keySet()) {

				// get the buildable files actually affected
				Set<UUID> buildableFileUUIDs = parserOutputAndBuildableFilesMap.get(parserOutputCacheable);

				for (UUID buildableFileUUID : buildableFileUUIDs) {
					IBuildMap validatingBuildMap = buildableFileAndBuildMapMap.get(buildableFileUUID);

					// Sized to the input count since at most every input can fail.
					List<ValidationBuildMapResult> failedInputs = new ArrayList<ValidationBuildMapResult>(validatingBuildMap.getInputs().size());

					List<IInputBuildFileHandle> validatingBuildMapInputs = validatingBuildMap.getInputs();

					for (IInputBuildFileHandle input : validatingBuildMapInputs) {

						IInputBuildFile buildFile = (IInputBuildFile) input;

						if (buildFile.getComponent() == null) {
							continue; // link file
						}

						// get handle to compare with corresponding handle in the local workspace
						IVersionableHandle fileHandleStateItem = getFileHandle(buildableFileHandles, buildFile.getFile().getItemId());

						if (fileHandleStateItem == null) {		
							IWorkspaceHandle workspaceToFetchFrom = getWorkspaceAcceptFlowContainingComponent(
																				targetBuildDefinitionWorkspaceFlows,
																				buildFile.getComponent());
							if (workspaceToFetchFrom != null )
							{
								if( workspaceToFetchFrom.sameItemId(targetBuildDefinitionWorkspaceFlows.getDefaultAcceptFlow().getFlowNode())  
									|| checkAdditionalFlowsForInputs)
								{
									fileHandleStateItem = fetchLatestVersionInStream(buildFile, 
                                             buildFile.getComponent(), scmService,  
                                             serverSideVersionedContentService, workspaceToFetchFrom); 
								}
							}
						}

						// validate the state of the input in the buildmap against the state found for it
						ValidationBuildMapResult result = validateInput(buildFile, fileHandleStateItem, true);

						if (!result.isSuccess()) {
							failedInputs.add(result);
						}
					}

					// append to list of failed parser outputs to report later
					if (failedInputs.size() > 0) {
						// Keyed by parser output, so when several buildable files fed by one
						// output fail, the list of the last one examined is kept.
						failedParserOutputs.put(parserOutputCacheable.getOutputBuildFile(), failedInputs);
					}
				}
			}

		}

		// Any kind of failure produces reports or an error status; with none the method falls
		// through to OK.
		if (sourceStreamValidaitionFailed || targetStreamValidaitionFailed
				|| (failedParserOutputs.size() > 0)) {
			StringBuilder errorMessage = new StringBuilder();
			if (failedInputsInSource.size() > 0) { // states in promoting change sets don't match the buildmap
				// Logging is wrapped so that an exception while building log text never stops the
				// error from being reported.
				try {
					logger.info("Cannot promote buildmap of " + buildableFileName+ " because there are "
							+ failedInputsInSource.size()
							+ " inputs failed validation. "
							+ "Their states in promoting change sets are not the same as the states in the buildmap");
					Iterator<ValidationBuildMapResult> validationBuildMapResultIterator = failedInputsInSource
							.values().iterator();
					while (validationBuildMapResultIterator.hasNext()) {
						ValidationBuildMapResult validationBuildMapResult = validationBuildMapResultIterator
								.next();
						String buildFile = validationBuildMapResult.getBuildFile()
								.getBuildFile();
						// A state is shown as "shortVersion@uuid" when a state id is present, else
						// as the bare uuid.
						String stateInChangeSetMsg = validationBuildMapResult.getActualStateId() == null
								? validationBuildMapResult.getActualStateUuid()
										.getUuidValue()
								: ""
										+ validationBuildMapResult.getActualStateId()
												.getShortVersionId()
										+ "@"
										+ validationBuildMapResult.getActualStateUuid()
												.getUuidValue();
						String stateInBuildMapMsg = validationBuildMapResult.getExpectedStateId() == null
								? validationBuildMapResult.getExpectedStateUuid()
										.getUuidValue()
								: ""
										+ validationBuildMapResult.getExpectedStateId()
												.getShortVersionId()
										+ "@"
										+ validationBuildMapResult.getExpectedStateUuid()
												.getUuidValue();
						logger.info("The state of " + buildFile
								+ " in change set " + stateInChangeSetMsg
								+ " is not matching with the state in the build map "
								+ stateInBuildMapMsg);
					}
				} catch (Exception e) {
				}

				String deptFileNames = "";
				if (failedInputsInSource.size() > 0) {
					deptFileNames = getDeptFileNames(failedInputsInSource
							.values(), true);
				}
				String errorText = NLS
						.bind(
								Messages.PromotionService_Message_58E,
								new Object[] {
										buildableFileName,
										buildableFileName + deptFileNames },
								new Object[0]);
				if (preflight) {
					// In preflight, without the advisor check or when promoting binaries, the
					// failure is only recorded as a build map validation result. Otherwise it is
					// raised as an advisor failure listing the work items of the outgoing change
					// sets that change this file, and also as a general error.
					if (((!checkBuildMapAdvisor) || promoteBinary)) { // if not checked or binary, we will allow
						ErrorInfo errorInfo = new ErrorInfo(errorText);
						// The report overload depends on whether a buildable file was fetched; the
						// name is used when it was not.
						if (buildableFile != null) {
							reporter.reportBuildMapValidation(sourceBuildMap,
									buildableFile, errorInfo);
						} else {
							reporter.reportBuildMapValidation(sourceBuildMap,
									buildableFileName, errorInfo);
						}
					} else { //other checked cases will fail
						List<IWorkItem> badWorkItems = new ArrayList<IWorkItem>();
						badWorkItems
								.addAll(getWorkItemsFromBuildableFile((IWorkspaceHandle) sourceBuildDefinitionWorkspaceFlows
										.getDefaultAcceptFlow(),
										(IWorkspaceHandle) targetBuildDefinitionWorkspaceFlows
												.getDefaultAcceptFlow(),
										buildMapBuildFileHandle));

						reporter.reportAdvisorFailed(errorText, //show as advisor
								// failed first with WIs
								badWorkItems);
						reporter.reportGeneralError(errorText); //hard-fail
					}
				} else {
					// Outside preflight the texts are accumulated into one message.
					errorMessage = errorMessage.append(errorText);
				}
			}

			if (failedInputsInTarget.size() > 0) { // states found for the inputs don't match the buildmap
				try {
					logger.debug("Cannot promote buildmap of " + buildableFileName+ " because there are "
							+ failedInputsInTarget.size()
							+ " inputs failed validation because their states in the change sets are either not the same as in promoting buildmap or in buildmap existing at target");
					Iterator<ValidationBuildMapResult> validationBuildMapResultIterator = failedInputsInTarget
							.values().iterator();
					while (validationBuildMapResultIterator.hasNext()) {
						ValidationBuildMapResult validationBuildMapResult = validationBuildMapResultIterator
								.next();
						String buildFile = validationBuildMapResult.getBuildFile()
								.getBuildFile();
						String stateInTargetStreamMsg = validationBuildMapResult.getActualStateId() == null
								? validationBuildMapResult.getActualStateUuid()
										.getUuidValue()
								: ""
										+ validationBuildMapResult.getActualStateId()
												.getShortVersionId()
										+ "@"
										+ validationBuildMapResult.getActualStateUuid()
												.getUuidValue();
						String stateInBuildMapMsg = validationBuildMapResult.getExpectedStateId() == null
								? validationBuildMapResult.getExpectedStateUuid()
										.getUuidValue()
								: ""
										+ validationBuildMapResult.getExpectedStateId()
												.getShortVersionId()
										+ "@"
										+ validationBuildMapResult.getExpectedStateUuid()
												.getUuidValue();
						logger.debug("The state of " + buildFile
								+ " in target stream " + stateInTargetStreamMsg
								+ " is not matching with the state in the build map "
								+ stateInBuildMapMsg);

					}
				} catch (Exception e) {
				}
				
				
				String deptFileNames = "";
				if (failedInputsInTarget.size() > 0) {
					deptFileNames = getDeptFileNames(failedInputsInTarget
							.values(), false);
				}

				String errorText = NLS.bind(
						Messages.PromotionService_Message_59E, new Object[] {
								buildableFileName, buildableFileName,
								deptFileNames
						}, new Object[0]);
				if (preflight) {
					if (((!checkBuildMapAdvisor) || promoteBinary)) { //if not checked, or binary
						ErrorInfo errorInfo = new ErrorInfo(errorText);
						if (buildableFile != null) {
							reporter.reportBuildMapValidation(sourceBuildMap,
									buildableFile, errorInfo);
						} else {
							reporter.reportBuildMapValidation(sourceBuildMap,
									buildableFileName, errorInfo);
						}
					} else {  //other checked cases will fail

						List<IWorkItem> badWorkItems = new ArrayList<IWorkItem>();
						badWorkItems
								.addAll(getWorkItemsFromBuildableFile((IWorkspaceHandle) sourceBuildDefinitionWorkspaceFlows
										.getDefaultAcceptFlow(),
										(IWorkspaceHandle) targetBuildDefinitionWorkspaceFlows
												.getDefaultAcceptFlow(),
										buildMapBuildFileHandle));

						reporter.reportAdvisorFailed(errorText, //show as advisor
								// failed first with WIs
								badWorkItems);
						reporter.reportGeneralError(errorText); //hard-fail
					}
				} else {
					// A blank line separates this text from any source failure text before it.
					errorMessage = errorMessage.append("\n\n");
					errorMessage = errorMessage.append(errorText);
				}
			}

			if (failedParserOutputs.size() > 0) {
				StringBuilder additionalInfoMessage = new StringBuilder();
				Iterator<IOutputBuildFile> iter = failedParserOutputs.keySet().iterator();

				while (iter.hasNext()) {
					IOutputBuildFile failedParserOutput = iter.next();
					additionalInfoMessage.append(
						NLS.bind(Messages.PromotionService_Message_61aE,
								formatOutput(failedParserOutput), new Object[] {
										getDeptFileNames(failedParserOutputs
												.get(failedParserOutput), false)
								}));
					// Parser output entries are joined with "; " with no trailing separator.
					if (iter.hasNext()) {
						additionalInfoMessage.append("; ");
					}
				}

				String errorText = NLS.bind(
						Messages.PromotionService_Message_61E, buildableFileName,
						new Object[] {
								additionalInfoMessage
						});
				if (preflight) {
					if (((!checkBuildMapAdvisor) || promoteBinary)) {
						ErrorInfo errorInfo = new ErrorInfo(errorText);
						reporter.reportBuildMapValidation(sourceBuildMap,
								buildableFile, errorInfo);
					} else {
						List<IWorkItem> badWorkItems = new ArrayList<IWorkItem>();
						badWorkItems
								.addAll(getWorkItemsFromBuildableFile((IWorkspaceHandle) sourceBuildDefinitionWorkspaceFlows
										.getDefaultAcceptFlow(),
										(IWorkspaceHandle) targetBuildDefinitionWorkspaceFlows
												.getDefaultAcceptFlow(),
										buildMapBuildFileHandle));

						reporter.reportAdvisorFailed(errorText,
								badWorkItems);
						reporter.reportGeneralError(errorText);
					}
				} else {
					errorMessage = errorMessage.append(errorText);
				}
			}

			// if not preflight, report the error
			if (!preflight) {
				// report the error message composed as a single status
				return new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service",
						errorMessage.toString());
			} else {
				return Status.OK_STATUS;
			}
		}

		return Status.OK_STATUS;
	}

    static final ValidationBuildMapResult SUCCESS = new ValidationBuildMapResult(true);

    /**
     * This checks a build map input against a versionable. The item ids must always match. When
     * validateState is set, the state ids must match as well, and a null state on the versionable
     * never matches. On success the shared SUCCESS instance is returned. On failure a new result
     * records the expected and actual state details.
     */
    private ValidationBuildMapResult validateInput(IInputBuildFile inputToValidate, IVersionableHandle versionableHandleToValidateAgainst, boolean validateState) throws TeamRepositoryException {

        boolean match = versionableHandleToValidateAgainst != null && inputToValidate.getFile() != null && inputToValidate.getFile().sameItemId(versionableHandleToValidateAgainst);
        match = match && (!validateState || (versionableHandleToValidateAgainst.getStateId() != null && versionableHandleToValidateAgainst.getStateId().equals(inputToValidate.getFileStateUUID())));
        if (match) {
            return SUCCESS;
        } else {
            ValidationBuildMapResult failure = new ValidationBuildMapResult(false);
            failure.setBuildFile(inputToValidate);
            failure.setExpectedStateUuid(inputToValidate.getFileStateUUID());
            if (versionableHandleToValidateAgainst != null) {
                failure.setActualStateUuid(versionableHandleToValidateAgainst.getStateId());
                List<IVersionableHandle> tempHandles = new ArrayList<IVersionableHandle>(2);
                // The expected state is looked up by pairing the versionable's item id with the
                // input's recorded state. Only this one handle is added, so stateIds[1] is set
                // only if the service returns more entries than it was asked for.
                tempHandles.add((IVersionableHandle) IFileItem.ITEM_TYPE.createItemHandle(versionableHandleToValidateAgainst.getItemId(), inputToValidate.getFileStateUUID()));
                IScmService scmService = (IScmService) getService(IScmService.class);
                IVersionableIdentifier[] stateIds = scmService.getVersionableIdentifiers(tempHandles.toArray(new IVersionableHandle[0]), null);
                failure.setExpectedStateId(stateIds[0]);
                if (stateIds.length > 1) {
                    failure.setActualStateId(stateIds[1]);
                }
            }
            return failure;
        }
    }

    private IVersionable fetchLatestVersionInStream(IInputBuildFile buildFile, IComponentHandle componentHandle, IScmService scmService,
            IServerSideVersionedContentService serverSideVersionedContentService, IWorkspaceHandle streamHandle) throws TeamRepositoryException {

        // A handle with a null state lets configurationFetch return whatever version the stream
        // configuration currently holds.
        IFileItemHandle fileItemHandle = (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(buildFile.getFile().getItemId(), null);

        ServiceConfigurationProvider serverConfProvider = ServiceConfigurationProvider.FACTORY.create(streamHandle, componentHandle);
        IVersionable[] versionableInConfig = scmService.configurationFetch(serverConfProvider, new IVersionableHandle[] { fileItemHandle }, null, null, null);
        // Exactly one handle is requested, so only the first entry is read.
        return versionableInConfig[0];
    }

    private List<IChangeSet> fetchChangeSets(IChangeSetHandle[] changeSetHandles) throws TeamRepositoryException {
        List<IChangeSet> changeSets = new ArrayList<IChangeSet>(changeSetHandles.length);
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // The handles are fetched with the COMPLETE profile and cast to IChangeSet. The result
        // keeps the order of the returned items.
        IItem[] items = Utils.getItemsFromRepository(repositoryItemService, changeSetHandles, IRepositoryItemService.COMPLETE);
        for (IItem item : items) {
            changeSets.add((IChangeSet) item);
        }
        return changeSets;
    }

    private List<IWorkItem> fetchWorkItems(IWorkItemHandle[] workItemHandles) throws TeamRepositoryException {
        List<IWorkItem> workItems = new ArrayList<IWorkItem>(workItemHandles.length);
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IItem[] items = Utils.getItemsFromRepository(repositoryItemService, workItemHandles, IRepositoryItemService.COMPLETE);
        for (IItem item : items) {
            workItems.add((IWorkItem) item);
        }
        return workItems;
    }

    private IComponent[] fetchComponentNameIds(IComponentHandle[] componentHandles) throws TeamRepositoryException {
        List<IComponent> components = new ArrayList<IComponent>();

        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IItem[] items = Utils.getItemsFromRepository(repositoryItemService, componentHandles, IRepositoryItemService.COMPLETE);
        for (IItem item : items) {
            components.add((IComponent) item);
        }

        // This returns complete component items in the order the repository returned them.
        return components.toArray(new IComponent[components.size()]);
    }

    /**
     * This builds the summary without impacted outputs and without a promotion definition. With a
     * null definition, the linking step fails inside its catch and only the work item tree is
     * produced.
     */
    public String getWorkItemPromotionSummary(IWorkItemHandle[] workItemHandles, boolean includeChildren) throws TeamRepositoryException {
        return getWorkItemPromotionSummary2(workItemHandles, includeChildren, false, null, null);
    }

    private IDataQueryPage queryForImpactedOutputs(UUID buildDefinitionUUID, Set<UUID> impacted) throws TeamRepositoryException {
        BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        IPredicate predicate = model.temporary()._isFalse()._and(model.archived()._isFalse())._and(model.buildDefinition().itemId()._eq(query.newUUIDArg()));
        // Sets of more than 100 UUIDs are matched with _inLargeList, fed lazily through an
        // iterator adapter. Sets of 100 or fewer are passed inline as an array to _in. Either way
        // only rows for the given source definition that are neither temporary nor archived are
        // selected.
        if (impacted.size() > 100) {
            // sets above 100 entries go through the _inLargeList predicate
            predicate = predicate._and(model.buildableFile().itemId()._inLargeList(new InListIteratorAdapter(impacted.iterator())));
        } else {
            predicate = predicate._and(model.buildableFile().itemId()._in(impacted.toArray(new UUID[] {})));
        }
        query.filter(predicate);
        // Ordering by buildable file item id keeps the rows stable across pages. It also groups
        // the outputs of one input file together.
        query.orderByAsc(model.buildableFile().itemId());
        // Column order matters to the caller: 0 is the build path, 1 is the build file, 2 is the
        // output type.
        query.select(model.outputs().buildPath(), model.outputs().buildFile(), model.outputs().outputType());
        // The single UUID argument fills the newUUIDArg placeholder in the predicate. Results come
        // back in pages of 512 rows, and the caller must follow hasNext/fetchPage to read them
        // all.
        IDataQueryPage results = ((IQueryService) getService(IQueryService.class)).queryData(query, new Object[] { buildDefinitionUUID }, 512);

        return results;
    }

    @SuppressWarnings("unused")
    public String getWorkItemPromotionSummary2(IWorkItemHandle[] workItemHandles, boolean includeChildren, boolean includeImpacted, String excludedImpactedFiles[],
            IBuildDefinition promotionBuildDefinition)
            throws TeamRepositoryException {
        try {
            // The thread cache is set up only when a definition is given and noPreprocessorCache
            // is not "true". A missing property parses as false, so the cache is on by default.
            // The finally block clears it on every exit, including exceptions.
            if (promotionBuildDefinition != null
                    && !Boolean.parseBoolean(promotionBuildDefinition.getPropertyValue("team.enterprise.promotion.noPreprocessorCache", null))) {
                EnterpriseThreadCache.init();
                EnterpriseThreadCache.enableSubcache("com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService");
                EnterpriseThreadCache.enableSubcache("com.ibm.team.enterprise.promotion.common.IPromotionService");
            }
            // Calculate impacted outputs
            ISummaryNode summaryNode = NodeFactory.getInstance().createSummaryNode();
            // Impacted outputs are gathered only when requested and when a promotion definition
            // exists. An empty impacted set adds no additional outputs node at all.
            if (includeImpacted && promotionBuildDefinition != null) {
                // The platform defaults to z/OS and switches to IBM i only when the definition is
                // recognised as an IBM i promotion build.
                PromotionInfo.PromotionBuildType platform = PromotionInfo.PromotionBuildType.zos;
                if (promotionBuildDefinition != null && PromotionBuildUtil.isIBMiPromotionBuild(promotionBuildDefinition)) {
                    platform = PromotionInfo.PromotionBuildType.ibmi;
                }

                Set<UUID> impactedFiles = doGetImpactedFileUUIDs(workItemHandles, includeChildren, excludedImpactedFiles, promotionBuildDefinition, platform);
                if (impactedFiles.size() > 0) {
                    // This only picks the output label format, based on the definition's template
                    // id. The platform passed to impact calculation above comes from
                    // PromotionBuildUtil instead.
                    boolean isIBMi = "com.ibm.team.enterprise.promotion.ibmi".equals(
                            promotionBuildDefinition.getPropertyValue("com.ibm.team.build.internal.template.id", ""));
                    String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build",
                            promotionBuildDefinition);
                    String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,
                            "team.enterprise.promotion.sourceDefinition", null);
                    IAdditionalOutputsNode node = NodeFactory.getInstance().createAdditionalOutputsNode(summaryNode);
                    IDataQueryPage results = queryForImpactedOutputs(UUID.valueOf(sourceBuildDefinitionUUID), impactedFiles);
                    // This drains every page. A later page is requested only while hasNext is
                    // true, using the previous page's token and next start position with the same
                    // 512 page size.
                    while (true) {
                        for (int i = 0; i < results.getSize(); i++) {
                            String path = results.getRow(i).getString(0);
                            String file = results.getRow(i).getString(1);
                            String type = results.getRow(i).getString(2);
                            if (isIBMi) {
                                // IBM i outputs are labelled "path/file OBJTYPE(type)", and all
                                // others "path(file)". For example, path A.LOAD with file PGM1
                                // gives "A.LOAD(PGM1)".
                                NodeFactory.getInstance().createOutputNode(node, path + "/" + file + " OBJTYPE(" + type + ")");
                            } else {
                                NodeFactory.getInstance().createOutputNode(node, path + "(" + file + ")");
                            }
                        }
                        if (results.hasNext()) {
                            results = (IDataQueryPage) ((IQueryService) getService(IQueryService.class)).fetchPage(results.getToken(), results.getNextStartPosition(), 512);
                        } else {
                            break;
                        }
                    }
                }
            }
            // Calculate work items
            Set<IWorkItemHandle> workItemHandleSet = new com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet();
            List<IWorkItem> workItems = null;
            // Without children, only the given work items are resolved, with their change sets
            // added as child nodes. The resolved list is reused further down so it is not resolved
            // a second time.
            if (!includeChildren) {
                workItems = ((IWorkItemServer) getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditables(Arrays.asList(workItemHandles), IWorkItem.SMALL_PROFILE, null);
                for (IWorkItem workItem : workItems) {
                    workItemHandleSet.add(workItem);
                    IWorkItemNode workItemNode = NodeFactory.getInstance().createWorkItemNode(summaryNode, workItem);
                    for (IChangeSet changeSet : getChangeSets(workItem)) {
                        NodeFactory.getInstance().createChangeSetNode(workItemNode, changeSet);
                    }
                }
            } else {
                // With children, the set of handles is filled by the recursive walk, and workItems
                // stays null. It is then resolved from that full set below.
                recursivelyCollectChildren(workItemHandles, summaryNode, workItemHandleSet);
            }

            // Failures while linking buildable files are logged and swallowed, so the summary is
            // still produced. This includes a null promotion definition or a missing source
            // definition property. The work item tree built above is kept in that case.
            try {
                IWorkItemHandle[] allWorkItemHandles = workItemHandleSet.toArray(new IWorkItemHandle[workItemHandleSet.size()]);

                String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build",
                        promotionBuildDefinition);
                String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,
                        "team.enterprise.promotion.sourceDefinition", null);
                IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                IWorkspace sourceStream = getStreamFromBuildDefinition(sourceBuildDefinitionUUID, repositoryItemService);

                Map<UUID, IVersionable> linkedBuildableFileMap = new HashMap<UUID, IVersionable>();
                // The capacity here is always 0, since the map is still empty. The list grows as
                // collectLinkedBuildableFiles fills it.
                List<IVersionableHandle> buildableFileList = new ArrayList<IVersionableHandle>(linkedBuildableFileMap.size());

                SummaryPromotionReport summaryPromotionReport = new SummaryPromotionReport();
                if (workItems == null) {
                    workItems = ((IWorkItemServer) getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditables(Arrays.asList(allWorkItemHandles), IWorkItem.SMALL_PROFILE, null);
                }
                summaryPromotionReport.reportInputs(workItems);
                collectLinkedBuildableFiles(buildableFileList, allWorkItemHandles, sourceStream, linkedBuildableFileMap, summaryPromotionReport);

                if (linkedBuildableFileMap.size() > 0) {
                    // Linked buildable files are attached under every work item node that the
                    // report maps the file to. A work item that appears more than once in the tree
                    // gets the file under each of its nodes.
                    ItemHandleAwareHashMap<IVersionableHandle, IWorkItem> fileToWorkItemMap = summaryPromotionReport.getLinkedArtifactToWorkItem();

                    for (IVersionableHandle versionableHandle : fileToWorkItemMap.keySet()) {
                        List<IWorkItemNode> workItemNodes = summaryNode.getWorkItemNode(fileToWorkItemMap.get(versionableHandle));

                        for (IWorkItemNode workItemNode : workItemNodes) {
                            NodeFactory.getInstance().createLinkedBuildableFileNode(workItemNode, (IVersionable) versionableHandle);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage(), e);
            }

            // The top-level children are sorted by label in place before serialisation, so the XML
            // order does not depend on the order in which they were collected.
            Collections.sort(summaryNode.getChildren(), new Comparator<INode>() {
                public int compare(INode object1, INode object2) {
                    return object1.getLabel().compareTo(object2.getLabel());
                }
            });
            String xmlContent = null;
            // Any failure while serialising to XML is rethrown as a TeamRepositoryException. This
            // is unlike the linking step above, which only logs its errors.
            try {
                xmlContent = NodeFactory.getInstance().toXML(summaryNode);
            } catch (Exception e) {
                throw new TeamRepositoryException(e);
            }
            return xmlContent;
        } finally {
            EnterpriseThreadCache.clear();
        }
    }

    /**
     * This computes the source files impacted by promoting the work items from the source
     * definition's stream to the target's. Both the source and target definition properties must
     * be set, or UUID.valueOf fails.
     */
    private Set<UUID> doGetImpactedFileUUIDs(IWorkItemHandle[] workItemHandles, boolean includeChildren, String excludedImpactedFiles[], IBuildDefinition promotionBuildDefinition,
            PromotionInfo.PromotionBuildType platform)
            throws TeamRepositoryException {
        IWorkItemHandle[] allWorkItemHandles = collectWorkItemHandles(workItemHandles, includeChildren);

        String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build", promotionBuildDefinition);
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.sourceDefinition", null);
        IWorkspaceHandle sourceStreamHandle = getStreamFromBuildDefinition(sourceBuildDefinitionUUID, repositoryItemService);
        IWorkspace sourceStream = (IWorkspace) repositoryItemService.fetchItem(sourceStreamHandle, IRepositoryItemService.COMPLETE);
        String targetBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.targetDefinition", null);
        IBuildDefinitionHandle targetBuildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(targetBuildDefinitionUUID), null);

        IWorkspaceHandle targetStreamHandle = getStreamFromBuildDefinition(targetBuildDefinitionUUID, repositoryItemService);
        IWorkspace targetStream = (IWorkspace) repositoryItemService.fetchItem(targetStreamHandle, IRepositoryItemService.COMPLETE);

        ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap = getWorkItemChangeSetMap(allWorkItemHandles);
        IChangeSetHandle[] totalChangeSetHandles = extractChangeSets(workItemChangeSetMap);

        List<IChangeSet> totalChangeSets = fetchChangeSets(totalChangeSetHandles);
        List<IChangeSet> deliveredChangeSets = new ArrayList<IChangeSet>();

        // remove those changes as delivered changes
        List<IChangeSet> changeSets = removeDeliveredChangeSets(totalChangeSets.toArray(new IChangeSet[totalChangeSets.size()]), sourceStream, targetStream, deliveredChangeSets);

        List<IVersionableHandle> buildableFileHandles = new ArrayList<IVersionableHandle>();

        Map<UUID, IVersionable> linkedBuildableFileMap = new HashMap<UUID, IVersionable>();
        collectLinkedBuildableFiles(buildableFileHandles, allWorkItemHandles, sourceStream, linkedBuildableFileMap, null);

        IChangeSet[] orderedChangeSets = syncChangeSets(changeSets.toArray(new IChangeSet[changeSets.size()]), sourceStream, targetStream);

        Map<UUID, IVersionable> sourceStreamLatestStateMap = new HashMap<UUID, IVersionable>();

        Set<IVersionableHandle> nonBuildableFileHandles = new com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet();
        buildableFileHandles.addAll(collectBuildableFiles(orderedChangeSets, sourceStream, sourceStreamLatestStateMap, nonBuildableFileHandles, null, platform));
        // get all the buildableFiles to calculate impacts

        IVersionableHandle[] versionableHandles = buildableFileHandles.toArray(new IVersionableHandle[buildableFileHandles.size()]);
        // Buildable files from the delivered change sets, resolved against the target stream and
        // its build definition, are merged into the handle array.
        versionableHandles = collectBuildableFilesFromDeliveredChangeSets(deliveredChangeSets, targetStream, targetBuildDefinitionHandle, versionableHandles, platform);

        // Calculate the impacted files

        List<IVersionableHandle> versionableList = new ArrayList<IVersionableHandle>();
        versionableList.addAll(Arrays.asList(versionableHandles));

        Set<UUID> allImpactedFileUUIDs = new HashSet<UUID>();
        // Impact is always calculated from every change set linked to the work items, including
        // the delivered ones, against the source build definition. Files found to be non-buildable
        // are passed in alongside the buildable ones.
        collectImpactedBuildableFiles(totalChangeSetHandles, allImpactedFileUUIDs, excludedImpactedFiles, UUID.valueOf(sourceBuildDefinitionUUID), versionableList, nonBuildableFileHandles, sourceStream,
                null);
        return allImpactedFileUUIDs;
    }

    public String getImpactedFiles(IWorkItemHandle[] workItemHandles,
                                   boolean includeChildren,
                                   String[] excludedImpactedFiles,
                                   IBuildDefinition promotionBuildDefinition)
                    throws TeamRepositoryException {
        try {
            if (promotionBuildDefinition != null) {
                String noPreprocessorCacheValue = promotionBuildDefinition.getPropertyValue("team.enterprise.promotion.noPreprocessorCache", null);
                // The cache is on unless the property parses to true; an absent property (null)
                // parses to false, so the cache is enabled by default.
                boolean initPreprocCache = ! Boolean.parseBoolean(noPreprocessorCacheValue);
                if (initPreprocCache)
                {
                    EnterpriseThreadCache.init();
                    EnterpriseThreadCache.enableSubcache("com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService");
                    EnterpriseThreadCache.enableSubcache(IPromotionService.class.getName());
                }
            }
            // z/OS is the default platform, including when no build definition is given.
            PromotionInfo.PromotionBuildType platform = PromotionInfo.PromotionBuildType.zos;
            if (promotionBuildDefinition != null && PromotionBuildUtil.isIBMiPromotionBuild(promotionBuildDefinition)) {
                platform = PromotionInfo.PromotionBuildType.ibmi;
            }
            Set<UUID> allImpactedFileUUIDs = doGetImpactedFileUUIDs(workItemHandles, includeChildren, excludedImpactedFiles, promotionBuildDefinition, platform);

            JSONArray array = new JSONArray();
            // Skipping the query when nothing is impacted also avoids dereferencing a null build
            // definition on this path.
            if (allImpactedFileUUIDs.size() > 0) {
                String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build", promotionBuildDefinition);
                String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.sourceDefinition", null);

                // Paths are resolved against the source build definition named by the promotion
                // build's configuration; that property must hold a valid UUID or UUID.valueOf
                // fails here.
                IDataQueryPage results = queryForUUIDPaths(allImpactedFileUUIDs, UUID.valueOf(sourceBuildDefinitionUUID));
                // Pages through all results, 512 rows per follow-up fetch, until the query reports
                // no further page.
                while (true) {
                    for (int i = 0; i < results.getSize(); i++) {
                        UUID uuid = results.getRow(i).getUUID(0);
                        String path = results.getRow(i).getString(1);
                        // Rows with no UUID or an empty path are dropped rather than emitted as
                        // incomplete JSON entries.
                        if (uuid != null && path != null && path.length() > 0) {
                            JSONObject obj = new JSONObject();
                            obj.put("uuid", uuid.getUuidValue()); //$NON-NLS-1$
                            obj.put("path", path); //$NON-NLS-1$
                            array.add(obj);
                        }
                    }

                    if (!results.hasNext()) {
                        break;
                    }

                    results = getService(IQueryService.class).fetchPage(results.getToken(), results.getNextStartPosition(), 512);
                }
            }

            return array.toString(false);
        } finally {
            // Always cleared, even when the cache was never initialised or an exception escapes,
            // so no state leaks to later work on this thread.
            EnterpriseThreadCache.clear();
        }
    }

    private void recursivelyCollectChildren(IWorkItemHandle[] workItemHandles,
                                            INode parentNode,
                                            Set<IWorkItemHandle> workItemHandleSet) throws TeamRepositoryException {
        // Every handle is added to the set before recursion, so the set ends up holding the whole
        // tree of work items. A cycle in the child links is not guarded against.
        for (IWorkItemHandle workItemHandle : workItemHandles) {
            workItemHandleSet.add(workItemHandle);
            IWorkItem workItem = getService(IWorkItemServer.class).getAuditableCommon().resolveAuditable(workItemHandle,
                                                                                                         IWorkItem.SMALL_PROFILE,
                                                                                                         null);
            IWorkItemNode workItemNode = NodeFactory.getInstance().createWorkItemNode(parentNode, workItem);

            for (IChangeSet changeSet : getChangeSets(workItem)) {
                NodeFactory.getInstance().createChangeSetNode(workItemNode, changeSet);
            }

            IWorkItemHandle[] children = findChildren(workItemHandle);
            if (children.length > 0) {
                recursivelyCollectChildren(children, workItemNode, workItemHandleSet);
            }
        }
    }

    /*
     * Find real ChangeSets
     */
    private List<IChangeSet> getChangeSets(IWorkItemHandle workItemHandle) throws TeamRepositoryException {
        List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();
        IReferenceFactory referenceFactory = IReferenceFactory.INSTANCE;
        IReference workItemReference = referenceFactory.createReferenceToItem(workItemHandle);

        ILink[] links = getService(ILinkService.class).findAuditableLinksByNamesByTarget(new String[] {"com.ibm.team.filesystem.workitems.change_set"}, workItemReference);
        for (ILink link : links) {
            IReference sourceReference = link.getSourceRef();
            if (sourceReference.isItemReference()) {
                IChangeSetHandle changeSetHandle = (IChangeSetHandle) ((IItemReference) sourceReference).getReferencedItem();
                changeSetHandles.add(changeSetHandle);
            }
        }

        return fetchChangeSets(changeSetHandles.toArray(new IChangeSetHandle[changeSetHandles.size()]));
    }

    private List<IWorkItem> getWorkItems(IChangeSetHandle changeSetHandle) throws TeamRepositoryException {
        List<IWorkItemHandle> workItemHandles = new ArrayList<IWorkItemHandle>();
        IReferenceFactory referenceFactory = IReferenceFactory.INSTANCE;
        IReference changeSetReference = referenceFactory.createReferenceToItem(changeSetHandle);
        ILink[] links = getService(ILinkService.class).findAuditableLinksByNamesBySource(new String[] {"com.ibm.team.filesystem.workitems.change_set"}, changeSetReference);
        for (ILink link : links) {
            IReference targetReference = link.getTargetRef();
            if (targetReference.isItemReference()) {
                IWorkItemHandle workItemHandle = (IWorkItemHandle) ((IItemReference) targetReference).getReferencedItem();
                workItemHandles.add(workItemHandle);
            }
        }

        return fetchWorkItems(workItemHandles.toArray(new IWorkItemHandle[workItemHandles.size()]));
    }

    private List<IChangeSet> removeDeliveredChangeSets(IChangeSet[] changeSets, IWorkspaceHandle sourceStream, IWorkspaceHandle targetStream,
                                                       List<IChangeSet> deliveredChangeSets) throws TeamRepositoryException {
        List<IChangeSet> changeSetList = new ArrayList<IChangeSet>(changeSets.length);
        Collections.addAll(changeSetList, changeSets);

        // Only change sets present in the source stream are checked against the target stream;
        // those found in both are moved out of the returned list by removeDuplicatedChangeSets.
        IChangeSetHandle[] changeSetsInSource = getService(IScmService.class).changeSetsInWorkspace(sourceStream, changeSets, null, null);
        IChangeSetHandle[] existingChangeSetHandles = getService(IScmService.class).changeSetsInWorkspace(targetStream, changeSetsInSource, null, null);
        for (IChangeSetHandle existingChangeSetHandle : existingChangeSetHandles) {
            removeDuplicatedChangeSets(changeSetList, existingChangeSetHandle, deliveredChangeSets);
        }

        return changeSetList;
    }

    private void runNoOpAdviseAndExecute(IServerProcess serverProcess,
                                         IAdditionalProcessDataParameter data,
                                         final IBuildDefinitionHandle promotionBuildDefinition,
                                         final String[] actions) throws TeamRepositoryException {
        // The operation does nothing itself; it exists so process preconditions and permissions
        // for the given actions are checked, and a denial is thrown rather than reported.
        serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.teamz.promotion.promoteWorkItems", data, getProcessArea(promotionBuildDefinition)) {
            @Override
            public IOperationReport run(IBehaviorConfiguration behaviorConfig, IProgressMonitor monitor) throws TeamRepositoryException {
                return null;
            }

            @Override
            public String[] getActions() {
                return actions;
            }

            @Override
            public boolean shouldThrowPermissionDeniedException() {
                return true;
            }
        });
    }


    private IVersionableHandle[] collectBuildableFilesFromDeliveredChangeSets(List<IChangeSet> deliveredChangeSets,
                                                                              IWorkspace targetStream, IBuildDefinitionHandle targetBuildHandle,
                                                                              IVersionableHandle[] buildableFileHandles, PromotionInfo.PromotionBuildType platform)
                    throws TeamRepositoryException {
        final String methodName = "collectBuildableFilesFromDeliveredChangeSets";
        start(methodName);
        
        // Sorts the caller's list in place by last change date, oldest first, so the caller sees
        // the new order.
        sortChangeSetsBasedOnTimeStamps (deliveredChangeSets);

        // A handle-aware set compares by item identity, so a file already in the input array is
        // not added twice.
        Set<IVersionableHandle> allBuildableFileHandles = new com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet(Arrays.asList(buildableFileHandles));
        Set<IVersionableHandle> candidates = collectBuildableFiles(deliveredChangeSets.toArray(new IChangeSet[deliveredChangeSets.size()]),
                                                                   targetStream, null, null, null,
                                                                   platform);

        for (IVersionableHandle candidate : candidates) {
            IBuildMap targetBuildMap = null;
            // A candidate with no build map for the target definition has never been built there
            // and is always included.
            if ((targetBuildMap = getBuildMap(candidate,
                                              targetBuildHandle.getItemId().getUuidValue(),
                                              null)) == null) {
                if ( isMoreDebug() ) {moreDebug("(targetBuildMap == null) allBuildableFileHandles.add : " + candidate.getItemId().getUuidValue()) ;}
                allBuildableFileHandles.add(candidate);
                continue;
            }
            for (IInputBuildFileHandle input : targetBuildMap.getInputs()) {
                IInputBuildFile buildFile = (IInputBuildFile) input;
                boolean isPromotingFile = candidate.sameItemId(buildFile.getFile());
                if (!isPromotingFile) {
                    continue;
                }
                // A file is included when the state recorded in the target build map differs from
                // the candidate state; matching states are skipped as already built.
                if (!buildFile.getFileStateUUID().equals(candidate.getStateId())) {
                    if ( isMoreDebug() ) {moreDebug("allBuildableFileHandles.add : " + candidate.getItemId().getUuidValue()) ;}
                    allBuildableFileHandles.add(candidate);
                }
            }
        }

        finish(methodName);
        return allBuildableFileHandles.toArray(new IVersionableHandle[allBuildableFileHandles.size()]);
    }

    private void sortChangeSetsBasedOnTimeStamps(List<IChangeSet> changeSets) {

         // Comparison is by last change date only, so change sets with equal dates keep their
         // relative order because the sort is stable.
         Collections.sort(changeSets, new Comparator <IChangeSet>() {
                   public int compare(IChangeSet cs1, IChangeSet cs2) {
                       return cs1.getLastChangeDate().compareTo(cs2.getLastChangeDate());
                   };
         });
    }

    private IVersionableHandle getFileHandle(Collection<IVersionableHandle> fileHandles, UUID uuid) {
        try {
            for (IVersionableHandle fileHandle : fileHandles) {
                if (fileHandle.getItemId().equals(uuid)) {
                    return fileHandle;
                }
            }
        }
        catch (IllegalArgumentException e) {}

        return null;
    }

    /**
     * Latest states in the source stream take precedence over linked buildable files; null maps
     * are skipped, and null means neither map has the item.
     */
    private IVersionable getBuildableFile(IVersionableHandle buildableFileHandle,
                                          Map<UUID,IVersionable> sourceStreamLatestStateMap,
                                          Map<UUID,IVersionable> linkedBuildableFileMap ) {
        IVersionable buildableFile;
        if (sourceStreamLatestStateMap != null) {
            buildableFile = sourceStreamLatestStateMap.get(buildableFileHandle.getItemId());
            if (buildableFile != null) {
                return buildableFile;
            }
        }
        if ( linkedBuildableFileMap != null) {
            buildableFile = linkedBuildableFileMap.get(buildableFileHandle.getItemId());
            if (buildableFile != null) {
                return buildableFile;
            }
        }
        return null;
    }

    private Hashtable<String, String> fetchBuildPropertiesFromBuildDefinition(IBuildDefinition buildDefinition) {
        List<IBuildProperty> buildProperties = buildDefinition.getProperties();
        Hashtable<String, String> buildDefinitionProperties = new Hashtable<String, String>();
        // Hashtable rejects null, so a property with a null name or value throws here.
        for (IBuildProperty p : buildProperties) {
            buildDefinitionProperties.put(p.getName(), p.getValue());
        }
        return buildDefinitionProperties;
    }

    /**
     * Only properties whose kind is the dataset definition kind are kept; a repeated name keeps
     * the last value seen.
     */
    private Hashtable<String, String> fetchDSDefBuildPropertiesFromBuildDefinition(IBuildDefinition buildDefinition) {
        List<IBuildProperty> buildProperties = buildDefinition.getProperties();
        Hashtable<String, String> dsDefProperties = new Hashtable<String, String>();
        for (IBuildProperty p : buildProperties) {
            String kind = p.getKind();
            if ("com.ibm.teamz.build.property.dataset.definition".equals(kind)) {
                dsDefProperties.put(p.getName(), p.getValue());
            }
        }
        return dsDefProperties;
    }

    private boolean isDefinitionSupported(IBuildDefinition buildDefinition) throws TeamRepositoryException{
        IBaseBuildEngineQueryModel.IBuildEngineQueryModel buildEngineQueryModel = IBaseBuildEngineQueryModel.IBuildEngineQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(buildEngineQueryModel);
        query.filter(buildEngineQueryModel.active()._isTrue()._and(
                                                                  buildEngineQueryModel.supportedBuildDefinitions()._contains(query.newItemHandleArg())));
        query.select(query.count());
        // A count query always returns one row; the definition is supported when at least one
        // active engine lists it.
        IDataQueryPage page = getService(IQueryService.class).queryData(query, new Object[] {buildDefinition}, 1);
        IDataRow row = page.getRow(0);
        if (row.getInt(0) > 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean validateIgnoreChanges(IVersionableHandle stateHandle, IInputBuildFile buildFile,
                                          IComponentHandle component, IWorkspaceHandle sourceStreamHandle)
                    throws TeamRepositoryException {

        ITransactionService transactionService = getService(ITransactionService.class);

        final IScmService scmService = getService(IScmService.class);
        final IServerSideVersionedContentService serverSideVersionedContentService = getService(IServerSideVersionedContentService.class);
        final IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);

        // A full workspace item is needed to build the configuration utility, so a bare handle is
        // fetched completely first.
        final IWorkspace sourceStream = (IWorkspace) ((sourceStreamHandle instanceof IWorkspace) ?
                                                      sourceStreamHandle
                                                      : repositoryItemService.fetchItem(sourceStreamHandle, IRepositoryItemService.COMPLETE));

        // Runs read-only in a transaction so the configuration utility can read source stream
        // history consistently; the Boolean result is unboxed below and is never null on a normal
        // return.
        Boolean stateMarkedForIgnore = transactionService.runInTransaction(true, new ITransactionRunnable<Boolean>() {
            @SuppressWarnings("synthetic-access")
            @Override
            public Boolean run() throws TeamRepositoryException {
                IConfigurationUtility sourceStreamConfigUtil = new ConfigurationUtility(component, scmService,
                                                                                        serverSideVersionedContentService,
                                                                                        sourceStream, repositoryItemService);
                List<IVersionableHandle> stateHandlesInSourceStream = sourceStreamConfigUtil.getStateHandles(stateHandle);

                int stateInBuildMapIdIndex = getStateHandleInList(stateHandlesInSourceStream, buildFile.getFileStateUUID());
                int stateInTargetStreamIndex = getStateHandleInList(stateHandlesInSourceStream, stateHandle.getStateId());

                // The build map state is treated as already promoted when it sits at or after the
                // target state in the source stream history; which bounds are scanned below
                // depends on this.
                boolean isStatePromoted = stateInBuildMapIdIndex >= stateInTargetStreamIndex;

                boolean areAllMarkedForIgnore; 
                if (!isStatePromoted) {
                    // Scans the states strictly after the build map state up to the target stream
                    // state, excluding the target state itself, and checks that each one is marked
                    // to be ignored.
                    areAllMarkedForIgnore = areAllStatesMarkedForIgnore(stateHandlesInSourceStream, stateInTargetStreamIndex - 1, stateInBuildMapIdIndex);
                } else {
                    // Mirror of the branch above: scans from just before the build map state down
                    // to the target stream state.
                    areAllMarkedForIgnore = areAllStatesMarkedForIgnore(stateHandlesInSourceStream, stateInBuildMapIdIndex - 1, stateInTargetStreamIndex);                    
                }
                return new Boolean(areAllMarkedForIgnore);

            }
        });

        return stateMarkedForIgnore.booleanValue();

    }
    private int getStateHandleInList(List<IVersionableHandle> stateHandlesInSourceStream, UUID stateHandleId) {
        for (int i = 0; i < stateHandlesInSourceStream.size(); i++) {
            if (stateHandlesInSourceStream.get(i).getStateId().equals(stateHandleId)) {
                return i;
            }
        }
        
        // An id not found in the history maps to index 0, the same as a match on the first entry,
        // so a missing state is indistinguishable from the first one.
        return 0;
    }
    
    /**
     * Walks downward from sIndex to eIndex, both inclusive. If sIndex is below eIndex the loop
     * runs zero times and the result is true, so two equal indexes at the call site count as all
     * ignored.
     */
    private boolean areAllStatesMarkedForIgnore(List<IVersionableHandle> stateHandles, int sIndex, int eIndex) throws TeamRepositoryException{
        for (int i = sIndex; i >= eIndex; i--) {
            IVersionableHandle stateHandle = stateHandles.get(i);
            boolean markedForIgnore = validateMarkedForIgnore(stateHandle);
            if (!markedForIgnore) {
                return false;
            }
        }
        return true;
    }
    
    private boolean validateMarkedForIgnore(IVersionableHandle versionableHandle) throws
                                                                                  TeamRepositoryException {

        IScmItemService scmItemService = getService(IScmItemService.class);
        IFileItem fileItem = (IFileItem) scmItemService.fetchState(versionableHandle, null);
        Map<String, String> properties = fileItem.getUserProperties();
        String value = properties.get("team.enterprise.build.changes.ignoreForDependencyBuild");
        // A missing property counts as not ignored; only a value parsing to true marks the state.
        if (value != null && Boolean.parseBoolean(value)) {
            return true;
        }

        return false;

    }

    /**
     * The build definition is fetched in full to reach its process area, which is then fetched in
     * full too. A null handle is rejected before any fetch.
     */
    protected IProcessArea getProcessArea(IBuildDefinitionHandle buildDefinitionHandle) throws IllegalArgumentException,
                                                                                               TeamRepositoryException {
        ValidationHelper.validateNotNull("buildDefinitionHandle", buildDefinitionHandle);
        IRepositoryItemService repoService = getService(IRepositoryItemService.class);
        IBuildDefinition buildDefinition = (IBuildDefinition) repoService.fetchItem(buildDefinitionHandle,
                                                                                    IRepositoryItemService.COMPLETE);
        return (IProcessArea) repoService.fetchItem(buildDefinition.getProcessArea(), IRepositoryItemService.COMPLETE);
    }

    /**
     * Delegates with a null second argument.
     */
    public String finalizeTargetBuildMaps3(String promotionInfoXML) throws TeamRepositoryException{
        return finalizeTargetBuildMaps4(promotionInfoXML, null);
    }

    /**
     * {@inheritDoc}
     */
    public String finalizeTargetBuildMaps4(final String promotionInfoXML, final IBuildResultHandle promotionBuildResult) throws TeamRepositoryException {
        final String methodName = "finalizeTargetBuildMaps4";
        start(methodName);
        
        // create maps
        if (finalizeBMThreadMap == null) {
            finalizeBMThreadMap = new HashMap<String, Thread>();
        }
        if (finalizeBMErrorMap == null) {
            finalizeBMErrorMap = new HashMap<String, Throwable>();
        }
        if (finalizeBMResultMap == null) {
            finalizeBMResultMap = new HashMap<String, String>();
        }
        
        // create a unique request id
        IContributorHandle contributorHandle = getAuthenticatedContributor();
        final String userId = getContributorId(contributorHandle);
        // The request id is the user id followed by the current time in milliseconds, for example
        // "jdoe" and 1234 give "jdoe1234". Two calls by the same user in the same millisecond get
        // the same id, and the later thread replaces the earlier one in the map.
        final String requestId = new StringBuilder().append(userId).append(System.currentTimeMillis()).toString();
        debug("User ID: " + userId);
        debug("request ID: " + requestId);

        // Duplicate our Context so that it can be applied on the target thread.
        // Remove any reference to the HttpServletRequest stored in the ServiceContext.
        final TeamServiceContext tc = TeamServiceContext.duplicateContext();
        // The worker thread can outlive the HTTP call that started it, so the copied context keeps
        // no reference to that request.
        tc.setHttpServletRequest(null);

        Thread thread = ThreadHelper.createThread(new Runnable() {
            @Override
            public void run() {
                // The worker runs under the caller's duplicated context. The thread's previous
                // context is saved so the finally block can restore it.
                TeamServiceContext savedContext = TeamServiceContext.setCurrent(tc);
                String result = null;
                try {
                    result = doFinalizeTargetBuildMaps(promotionInfoXML, promotionBuildResult);
                    
                    // add result
                    synchronized (finalizeBMLock) {
                        finalizeBMResultMap.put(requestId, result);
                    }
                } catch (Throwable t) {
                    synchronized (finalizeBMLock) {
                        // remove result as this status is an error
                        finalizeBMErrorMap.put(requestId, t);
                        // After a failure the id holds only an error, so the status call throws
                        // instead of returning a partial result.
                        finalizeBMResultMap.remove(requestId);
                    }
                    error("An error occurred during finalize target build maps (3)", t);
                } finally {
                    TeamServiceContext.setCurrent(savedContext);
                }
            }
        }, "Finalize Build Maps", (IBaseServerDescriptionService)getService(IBaseServerDescriptionService.class));

        // add thread to thread manager and remove any previous error
        synchronized (finalizeBMLock) {
            // The thread is registered before it starts, so a status call made right after this
            // method returns already sees it as in progress. Clearing the error and result drops
            // stale entries left under a reused id.
            finalizeBMThreadMap.put(requestId, thread);
            finalizeBMErrorMap.remove(requestId);
            finalizeBMResultMap.remove(requestId);
        }
        
        // This method returns at once with the id. Callers poll getFinalizeBuildMapStatus for the
        // outcome.
        thread.start();
        
        finish(methodName);
        return requestId;
    }

    /**
     * {@inheritDoc}
     */
    public String getFinalizeBuildMapStatus(final String requestId, final boolean isSuppressBuildMapLinks) throws TeamRepositoryException {
        final String methodName = "getFinalizeBuildMapStatus";
        start(methodName);
        debug("Get status for request '" + requestId + "' with suppress build map links = " + isSuppressBuildMapLinks);
        
        boolean inProgress = false;
        Throwable error = null;
        Thread finalizeBMThread = null;
        String result = null;
        
        synchronized (finalizeBMLock) {
            finalizeBMThread = finalizeBMThreadMap.get(requestId);
            // An unknown id has no thread, so it counts as not in progress. It then falls through
            // to "done" with a null result.
            inProgress = (finalizeBMThread != null) && finalizeBMThread.isAlive();
            error = finalizeBMErrorMap.get(requestId);
            result = finalizeBMResultMap.get(requestId);
        }
        
        // check for error
        if (error != null) {
            // The error is checked before progress. Entries are not removed on this path, so every
            // later call for the same id throws again.
            throw new TeamRepositoryException(error);
        }
        
        // check if job done already
        if (inProgress) {
            finish(methodName + " - Still in progress...");
            // Null means "still running". Callers must tell this apart from a finished request.
            return null;
        }
        
        // remove finalizing job map entry and return result
        synchronized (finalizeBMLock) {
            // All entries for the id are dropped once it is reported done. A second status call
            // for the same id returns null.
            finalizeBMThreadMap.remove(requestId);
            finalizeBMErrorMap.remove(requestId);
            finalizeBMResultMap.remove(requestId);
        }
        finish(methodName + " - DONE");
        if (isSuppressBuildMapLinks) {
            // With links suppressed, an empty string, not null, is returned, so a finished request
            // is still distinguishable from one in progress.
            return ""; //$NON-NLS-1$
        } else {
            return result;
        }
    }
    
    /**
     * @param contributorHandle
     *          the contributor handle
     * @return
     *          the contributor ID
     * @throws TeamRepositoryException
     */
    protected String getContributorId(IContributorHandle contributorHandle) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IContributor contributor = (IContributor)itemService.fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
        return contributor.getUserId();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String simulateComponentPromotion(IBuildRequest promotionBuildRequest, PromotionInfo.PromotionBuildType promotionBuildType) throws TeamRepositoryException {
        // our promotion info class to hold all the info that gets passed around
        PromotionInfo promotionInfo;
        
        // Get build definition properties for the promotion build
        IBuildDefinitionInstance promotionBuildDefinitionInstance = promotionBuildRequest.getBuildDefinitionInstance();
        String promotionConfigurationId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build", promotionBuildDefinitionInstance);
        IBuildConfigurationElement promotionConfigurationElement = promotionBuildDefinitionInstance.getConfigurationElement(promotionConfigurationId);
        
        // Source Build Definition
        String sourceBuildDefinitionUuid = 
            promotionConfigurationElement.getConfigurationProperty("team.enterprise.promotion.sourceDefinition").getValue();
        // The property value must be a valid UUID string, or UUID.valueOf fails. The handle is
        // created with no state, so only its item id is meaningful.
        IBuildDefinitionHandle sourceBuildDefinitionHandle = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(sourceBuildDefinitionUuid), null);
    
        // Target Build Definition
        String targetBuildDefinitionUuid = 
            promotionConfigurationElement.getConfigurationProperty("team.enterprise.promotion.targetDefinition").getValue();
        IBuildDefinitionHandle targetBuildDefinitionHandle = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(targetBuildDefinitionUuid), null);
        
        // Promoting Component List
        IComponent[] promotingComponents = getPromotingComponents(promotionBuildDefinitionInstance, promotionConfigurationElement);
        if (logger.isDebugEnabled()) {
            logger.debug("Number of promoting components: " + promotingComponents.length);
        }
    
        // Resolve promotable resources map and target build maps. The promotableResources is the Map that will
        // be populated with PromotableResource objects and the targetBuildMaps is the new List to contain all the new
        // BuildMap slugs that will be linked by the target build result.
        Map<String, IPromotableResource> promotableResources = new HashMap<String, IPromotableResource>();
        List<PromotionInfo.BuildMapEntry> targetBuildMaps = new ArrayList<PromotionInfo.BuildMapEntry>();
        
        // The build maps are looked up by the source build definition and each promoting
        // component.
        List<IBuildMapHandle> promotingBuildMaps = getPromotingBuildMaps(promotingComponents, sourceBuildDefinitionHandle);
        
        // copy maps.
        PromotionParameters params = copyBuildMaps(promotionBuildRequest.getBuildDefinitionProperties(),
                                                   sourceBuildDefinitionHandle, targetBuildDefinitionHandle,
                                                   promotingBuildMaps, promotableResources,
                                                   targetBuildMaps);
        
        promotionInfo = new PromotionInfo(promotableResources, null, promotionBuildType, PromotionInfo.PromotionType.component);
        // The source directory comes from the source build result properties, while the target
        // directory comes from the target build definition properties.
        promotionInfo.setSourceHFSDir((String) params.getSourceBuildResultProperties().get("team.enterprise.build.hfs.outputdir")); //$NON-NLS-1$
        promotionInfo.setTargetHFSDir((String) params.getTargetBuildDefinitionProperties().get("team.enterprise.build.hfs.outputdir")); //$NON-NLS-1$
        promotionInfo.setFinalBuildMaps(targetBuildMaps);
        
        // resolve version IDs
        resolveVersionIDs(promotionInfo);
        
        // convert to XML
        try {
            return PromotionInfoUtil.getXmlString(promotionInfo);
        } catch (Exception e) {
            // Any failure while writing the XML is rethrown as a TeamRepositoryException.
            throw new TeamRepositoryException(e);
        }
    }
    
    /**
     * @param promotionBuildDefinitionInstance
     *            Build definition of promotion build
     * @param promotionConfigurationElement
     *            Build configuration element of promotion build
     * @return Array of promotion components
     * @throws TeamRepositoryException
     */
    private IComponent[] getPromotingComponents(
            IBuildDefinitionInstance promotionBuildDefinitionInstance,
            IBuildConfigurationElement promotionConfigurationElement) throws TeamRepositoryException {
        String componentUuidValues;
        
        IBuildProperty componentListBuildProperty = promotionBuildDefinitionInstance.getProperty("team.enterprise.promotion.componentList");
        // A component list set on the build request takes precedence over the one stored in the
        // configuration element.
        if (componentListBuildProperty == null) {
            // runtime component list build property not found so get config element component list
            IConfigurationProperty componentListProp = 
                promotionConfigurationElement.getConfigurationProperty("team.enterprise.promotion.componentList");
            componentUuidValues = componentListProp.getValue();
        } else {
            componentUuidValues = componentListBuildProperty.getValue();
        }
        
        // add handles
        List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>();
        // Each decoded entry must carry a valid component UUID string.
        List<IComponentListProperty> propertyList = ComponentListPropertyParser.getInstance().decodeString(componentUuidValues);
        for (IComponentListProperty componentListProperty : propertyList) {
            String uuid = componentListProperty.getComponentUUID();
            componentHandles.add((IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null));
        }
        
        // convert all to components
        IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IItem[] items = Utils.getItemsFromRepository(repositoryItemService, componentHandles.toArray(new IComponentHandle[componentHandles.size()]), IRepositoryItemService.COMPLETE);
        IComponent[] components = new IComponent[items.length];
        // The fetched items are copied into a typed IComponent array for the callers.
        System.arraycopy(items, 0, components, 0, items.length);
        
        // return list
        return components;
    }
    
    /**
     * @param promotingComponents
     *          the promoting components
     * @param sourceBuildDefinitionHandle
     *          the source build definition handle
     * @return
     *          the list of build map handles
     * @throws TeamRepositoryException
     *          if the query fails
     */
    private List<IBuildMapHandle> getPromotingBuildMaps(IComponent[] promotingComponents, IBuildDefinitionHandle sourceBuildDefinitionHandle) throws TeamRepositoryException {
        final String methodName = "getPromotingBuildMapSlugs";
        start(methodName);
        List<IBuildMapHandle> promotingBuildMaps = new ArrayList<IBuildMapHandle>();
        try {
            for (IComponent promotingComponent : promotingComponents) {
                logger.debug("Get promoting buildmap handles for component: " + promotingComponent.getName());
                // The count is reset for every component, so the log line reports per-component
                // numbers despite its wording.
                int totalSlugs = 0;
                
                // query BuildMapService
                IQueryService queryService = (IQueryService) getService(IQueryService.class);
                // The argument order must match the order in which the query created its UUID
                // arguments: build definition first, then component. Pages are fetched 512 handles
                // at a time.
                IItemQueryPage results = queryService.queryItems(
                        getPromotingBuildMapsQuery(),
                        new Object[] { 
                                sourceBuildDefinitionHandle.getItemId(), 
                                promotingComponent.getItemId() }, 512);
                
                // cycle through results
                while (true) {
                    Iterable<?> handles = results.getItemHandles();
                    for (Object handle : handles) {
                        // Only build map handles are kept. Any other handle types in a page are
                        // skipped.
                        if (handle instanceof IBuildMapHandle) {
                            promotingBuildMaps.add((IBuildMapHandle)handle);
                        }
                    }
                    
                    if (results.hasNext()) {
                        // Paging continues until no further page exists, so every match across all
                        // pages is collected.
                        results = (IItemQueryPage)queryService.fetchPage(results.getToken(), results.getNextStartPosition(), 512);
                    } else {
                        break;
                    }
                }
                // The size is read from the last page object once paging has finished.
                totalSlugs += results.getResultSize();
                logger.debug("Retrieve " + totalSlugs + " promoting buildmap slugs so far.");
            }

        } catch (Exception e) {
            logger.error("An exception occurred while " + methodName, e);
            // Any failure, including an unexpected runtime exception, is logged and rethrown as a
            // TeamRepositoryException.
            throw new TeamRepositoryException(e);
        }
        
        finish(methodName);
        return promotingBuildMaps;
    }

    // cache query
    static IItemQuery promotingBuildMapsQuery = null;
    /**
     * @return IItemQuery the item query
     */
    private IItemQuery getPromotingBuildMapsQuery(){
        // The query is static and built once, then shared by every caller. Only its UUID arguments
        // differ from call to call.
        if (promotingBuildMapsQuery == null) {
            BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
            IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
            // The query matches build maps that are neither temporary nor archived and that belong
            // to the given build definition and component.
            query.filter(
                model.temporary()._isFalse()
                    ._and(model.archived()._isFalse())
                        ._and(model.buildDefinition().itemId()
                                ._eq(query.newUUIDArg())
                    ._and(model.self().component().itemId()
                            ._eq(query.newUUIDArg()))));
            promotingBuildMapsQuery = query;
        }
        return promotingBuildMapsQuery;
    }
    
    /**
     * @param buildRequestProperties
     *          the target build request properties map
     * @param sourceBuildDefinitionHandle
     *          the source build definition
     * @param targetBuildDefinitionHandle
     *          the target build definition
     * @param sourceBuildMaps
     *          the list of source build maps
     * @param promotableResources
     *          the promotable resources map
     * @param targetBuildMaps
     *          the new target build maps entries list
     * @return
     *          the promotion parameters
     * @throws TeamRepositoryException
     */
    private PromotionParameters copyBuildMaps(Map buildRequestProperties,
            IBuildDefinitionHandle sourceBuildDefinitionHandle, IBuildDefinitionHandle targetBuildDefinitionHandle,
            List<IBuildMapHandle> sourceBuildMaps, Map<String, IPromotableResource> promotableResources,
            List<PromotionInfo.BuildMapEntry> targetBuildMaps) throws TeamRepositoryException {
    
        PromotionParameters params = null;
        try {
            // Get promotion parameters
            params = createPromotionParameters(sourceBuildDefinitionHandle, targetBuildDefinitionHandle, buildRequestProperties);
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }
    
        // Get the buildmap service
        IBuildMapService buildMapService = (IBuildMapService)this.getService(IBuildMapService.class);
        
        // A single thread is used unless the property below parses to a value greater than 1.
        int numThreads = 1; // default single thread
        
        // see if the simulation threads property is specified.
        Object numThreadsProp = buildRequestProperties.get("team.enterprise.promotion.simulationThreads");
        // Only String values are parsed. A missing value, a non-String value or an unparseable
        // value leaves one thread. Zero or negative numbers also take the single-threaded path.
        if (numThreadsProp instanceof String) {
            try {
                numThreads = Integer.parseInt((String)numThreadsProp);
            } catch (NumberFormatException nfe) {
                logger.debug("Property team.enterprise.promotion.simulationThreads" +
                             " value \"" + numThreadsProp + 
                             "\" cannot be parsed to an integer. Multithreading will not be enabled.");
            }
        }
        
        String targetBuildDefinitionUuid = targetBuildDefinitionHandle.getItemId().getUuidValue();
        // Copy the buildmaps for each promotable build map slug
    
        int count = 0;                           // the number of buildmaps copied
        
        if (numThreads > 1) {
            if (logger.isDebugEnabled()) {
                logger.debug("Using " + numThreads + " threads to copy buildmaps");
            }
            
            // Integer division. For example, 10 maps over 3 threads gives 3 per thread. If there
            // are fewer maps than threads, this is 0 and the last thread takes every map.
            final int mapsPerThread = sourceBuildMaps.size() / numThreads;
            final int[] totalCount = new int[1];                          // hack: use final int[] so we can 
                                                                        // update from within Runnable
            final TeamRepositoryException[] caughtEx = new TeamRepositoryException[1];
            final PromotionParameters promotionParams = params;
    
            // create thread pool. Executor constructor doesn't throw any exceptions, 
            // so no need to check for them here
            ExecutorService executor = Executors.newFixedThreadPool(numThreads);
            
            for (int i=0; i<numThreads; i++) {
                final int threadNumber = i;
                
                int listStart = mapsPerThread * i;
                int listEnd   = listStart + mapsPerThread;
                
                // make sure the last thread copies any "spillover" (i.e. if 
                // numThreads doesn't divide evenly into the number of 
                // sourceBuildMaps) by having the last thread go to the end
                // of the sourceBuildMaps list
                if ((i == numThreads-1) && (listEnd < sourceBuildMaps.size())) {
                    // Continuing the example, the last thread covers indexes 6 to 10, so it copies
                    // 4 maps instead of 3.
                    listEnd = sourceBuildMaps.size();
                }
                
                // Duplicate our Context so that it can be applied on the target thread.
                // Remove any reference to the HttpServletRequest stored in the ServiceContext.
                final TeamServiceContext tc = TeamServiceContext.duplicateContext();
                // Each task gets its own duplicated context with no servlet request attached.
                tc.setHttpServletRequest(null);
                
                // Sublist of slugs for this thread
                final List<IBuildMapHandle> slugsForThisThread = sourceBuildMaps.subList(listStart, listEnd);
                
                // Queue up a Runnable
                executor.execute(new Runnable()
                {
                    @Override
                    public void run() {
                    TeamServiceContext previousContext = TeamServiceContext.setCurrent(tc);
                    try {
                        int count = 0;
                        for (IBuildMapHandle sourceBuildMap : slugsForThisThread) {
                            
                            // To avoid concurrent processing of the buildMapEntries list,
                            // if an exception is thrown by another thread then exit.
                            if (caughtEx[0] != null) {
                                logger.debug("Thread " + threadNumber +
                                    " is exiting early due to another thread throwing an exception");
                                return;
                            }
                            
                            count++;
                    
                            // Every task passes the same promotableResources map and
                            // targetBuildMaps list.
                            copyBuildMap(sourceBuildMap, targetBuildDefinitionUuid, promotionParams, promotableResources, 
                                targetBuildMaps, buildMapService);
                    
                            if (logger.isDebugEnabled() && (count % 100 == 0)) {
                                logger.debug("Thread " + threadNumber + 
                                    " copied " + count + " buildmaps so far.");
                            }
                        }
                        
                        // The array itself serves as the lock, so concurrent tasks add to the
                        // total one at a time.
                        synchronized (totalCount) {
                            // total up total count (synchronized since all
                            // threads will be updating)
                            totalCount[0] += count;
                        }
                    }
                    catch (TeamRepositoryException e) {
                        // Only a TeamRepositoryException is recorded. If several tasks fail, one
                        // of their exceptions remains to be rethrown.
                        caughtEx[0] = e;
                    } finally {
                        // reset our context
                        TeamServiceContext.setCurrent(previousContext);
                    }
                }});
            }
            
            // shut down the executor and wait until all threads complete
            try {
                executor.shutdown();
                // The timeout is effectively unbounded, so this waits for every task to finish. An
                // interrupt is rethrown as a TeamRepositoryException.
                executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                throw new TeamRepositoryException(ie);
            }
            
            // after threads complete, check whether any errors were thrown
            // and throw if necessary
            if (caughtEx[0] != null) {
                // The exception is rethrown only after all tasks have stopped, so no copy is still
                // running when the caller sees it.
                throw caughtEx[0];
            }
            
            // Tasks that left early or failed added nothing to the total, so this counts only maps
            // copied by tasks that completed.
            count = totalCount[0];
        } else {
            // single-threaded copy
            for (IBuildMapHandle sourceBuildMap : sourceBuildMaps) {
                count++;
                
                copyBuildMap(sourceBuildMap, targetBuildDefinitionUuid, params, promotableResources, 
                    targetBuildMaps, buildMapService);
        
                if (logger.isDebugEnabled() && (count % 100 == 0)) {
                    logger.debug("Copied " + count + " buildmaps so far.");
                }
            }
        }
            
        if (logger.isDebugEnabled()) {
            logger.debug("Copied " + count + " buildmaps total.");
        }
        // The parameters are returned so the caller can read the source and target properties from
        // them.
        return params;
    }

    private void copyBuildMap(IBuildMapHandle sourceBuildMapSlug, String targetBuildDefinitionUuid, PromotionParameters params,
            Map<String, IPromotableResource> promotableResources, /* out */ List<PromotionInfo.BuildMapEntry> targetBuildMaps, IBuildMapService buildMapService) throws TeamRepositoryException {
        IBuildMap sourceBuildMap = buildMapService.fetchComplete(sourceBuildMapSlug);
        if(sourceBuildMap == null) {
            logger.debug(new StringBuilder("Cannot copy buildmap (").append(sourceBuildMapSlug).append(") because it does not exist.").toString());
            return;
        }        
        
        // The revision slug pins the source build map's current state; it is stored on the target
        // below so a later call can tell whether this exact revision was already promoted.
        String sourceBuildMapRevisionSlug = Location.stateLocation(sourceBuildMapSlug, null).toRelativeUri().toString();
        
        // Check to see if this buildmap already exist in the target definition
        String buildableFileUuid = sourceBuildMap.getBuildableFile().getItemId().getUuidValue();
        IBuildMapHandle targetBuildMapHandle = buildMapService.getBuildMapHandle(UUID.valueOf(buildableFileUuid), UUID.valueOf(targetBuildDefinitionUuid));
        IBuildMap targetBuildMap = null;
        
        if(targetBuildMapHandle != null) {
            targetBuildMap = (IBuildMap)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(targetBuildMapHandle, IRepositoryItemService.COMPLETE);

            String sourceBuildMapSlugInTarget = targetBuildMap.getPromotedSourceBuildMapSlug();
            // An existing target counts as already promoted when its recorded source slug matches
            // either the revision slug or the source's v5 slug; a null recorded slug always falls
            // through to a re-copy.
            if(sourceBuildMapSlugInTarget != null && (sourceBuildMapSlugInTarget.equals(sourceBuildMapRevisionSlug) || sourceBuildMapSlugInTarget.equals(sourceBuildMap.getV5slug()))) {
                logger.debug(new StringBuilder("The buildmap (").append(Location.itemLocation(sourceBuildMap, null).toRelativeUri().toString()).append(") does not need to copy because it has already been promoted.").toString());
                return; // We already have the build map
            }

            // This may be a case of promoting a new version of the buildmap from the source definition
            // So we should continue to update the one in the target, but get deep copy of working copy
            targetBuildMap = (IBuildMap)buildMapService.fetchComplete(targetBuildMapHandle).getWorkingCopy();            
        } else {
            // No existing buildmap found we need to create a new one
            targetBuildMap = (IBuildMap)IBuildMap.ITEM_TYPE.createItem();
        }
        
        // From here on every build file is read from the merged target map, so the path rewrites
        // below apply to the copy that gets saved, not to the source map.
        targetBuildMap = BuildMapUtil.mergeIntoComplete(sourceBuildMap, targetBuildMap, true);
        
        IVersionableHandle selfState = getSelfWithState(sourceBuildMap);
        
        List<IOutputBuildFileHandle> outputs = targetBuildMap.getOutputs();
        for (IOutputBuildFileHandle output : outputs) {
            if(output instanceof IOutputBuildFile) {
                IOutputBuildFile buildFile = (IOutputBuildFile)output;
                // Index 0 of the result is the source dataset and index 1 the target dataset; the
                // source one keys the promotable resource map, the target one becomes the new
                // build path.
                String[] tempNames = resolveSourceAndTargetBuildPaths(buildFile, BuildFileType.OUTPUT, params, targetBuildMap.getResourcePrefix());
                String sourcePDS = tempNames[0];
                String targetPDS = tempNames[1];
                
                String sourceMember = buildFile.getBuildFile();
                long timestamp = buildFile.getTimestamp().getTime();
                boolean isDeployable = false;
                String fileType = buildFile.getOutputType();
                
                // Since this build file will be promoted and stored at multiple repository locations
                // reset the main build path to keep data consistent
                buildFile.setBuildPath(targetPDS);

                // The promotion build path is reset only when it does not already start with the
                // target dataset, so a target-relative path with a suffix is kept as is.
                if(!buildFile.getPromotionBuildPath().startsWith(targetPDS)) {
                    buildFile.setPromotionBuildPath(targetPDS);
                } 

                // Resources are grouped by source dataset and the map is shared across calls, so
                // outputs from several build maps that share a source dataset end up in one
                // resource.
                IPromotableResource promotableResource = promotableResources.get(sourcePDS);
                if (promotableResource == null) {
                    promotableResource = new PromotableResource(new ArrayList<IPromotableFile>(), sourcePDS, targetPDS);
                    promotableResources.put(sourcePDS, promotableResource);
                }

                if(buildFile.isSequential()) {
                    fileType = "sequential";
                    // Once any sequential output hits a shared resource, that whole resource is
                    // typed sequential.
                    promotableResource.setType("sequential");
                } else if(buildFile.isHFS()) {
                    // For hfs files, the source path may not be specified, we need to manually fix that here
                    // for the promotable file to work properly
                    fileType = "file";
                    // An HFS output with an empty member name gets the "**" pattern so the
                    // promotable file still matches something; a non-empty name is kept.
                    if(sourceMember.isEmpty())
                        sourceMember = "**"; 
                }
                IPromotableFile promotableFile = new PromotableFile(sourceMember, isDeployable, timestamp, fileType, null);
                if (selfState != null) {
                    promotableFile.setVersionable(selfState);
                }
                // The contains check relies on how PromotableFile defines equality; it stops the
                // same output from being listed twice when several build maps feed the same
                // resource.
                if (!promotableResource.getFiles().contains(promotableFile)) { // Avoid having duplicates
                    promotableResource.getFiles().add(promotableFile);
                }               
            }
        }

        // Inputs and parser outputs only get their build path moved to the target; unlike outputs
        // they add nothing to the promotable resources.
        List<IInputBuildFileHandle> inputs = targetBuildMap.getInputs();
        for (IInputBuildFileHandle input : inputs) {
            if(input instanceof IInputBuildFile) {
                IBuildFile buildFile = (IBuildFile)input;
                
                String[] tempNames = resolveSourceAndTargetBuildPaths(buildFile, BuildFileType.INPUT, params, targetBuildMap.getResourcePrefix());
                String targetPDS = tempNames[1];
                
                // Since this build file will be promoted and stored at multiple repository locations, dataset
                // set for the input needs to match
                if(!buildFile.getBuildPath().equals(targetPDS)) {
                    buildFile.setBuildPath(targetPDS);
                }
            }
        }
        
        List<IOutputBuildFileHandle> parserOutputs = targetBuildMap.getParserOutputs();
        for (IOutputBuildFileHandle handle : parserOutputs) {
            if(handle instanceof IOutputBuildFile) {
                IBuildFile buildFile = (IBuildFile)handle;
                
                String[] tempNames = resolveSourceAndTargetBuildPaths(buildFile, BuildFileType.PARSER_OUTPUT, params, targetBuildMap.getResourcePrefix());
                String targetPDS = tempNames[1];
                
                // Since this build file will be promoted and stored at multiple repository locations,
                // its build path needs to match the target
                if(!buildFile.getBuildPath().equals(targetPDS)) {
                    buildFile.setBuildPath(targetPDS);
                }
            }
        }

        // Save this information so that next time we can validate if the work item has been promoted from a particular source build map
        targetBuildMap.setPromotedSourceBuildMapSlug(sourceBuildMapRevisionSlug);

        // Now save this one as a new build map
        String datasetPrefix = getResourcePrefixPropertyName(params);

        String fetchDestination = "team.enterprise.scm.fetchDestination";
        String workspaceUUID = "team.enterprise.scm.workspaceUUID";
        
        // Old z/OS promotion builds read the fetch destination and workspace UUID from the older
        // "teamz" property names instead of the "team.enterprise" ones.
        if(params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.oldzos) {
            fetchDestination = "teamz.scm.fetchDestination";
            workspaceUUID = "teamz.scm.workspaceUUID";
        }
        
        // The resource prefix, fetch destination and workspace all come from the target build
        // definition's properties, so the saved map points at the target build, not the source.
        String targetResPrefix =(String)params.getTargetBuildDefinitionProperties().get(datasetPrefix);
        
        targetBuildMap.setResourcePrefix(targetResPrefix);
        targetBuildMap.setFetchDestination((String)params.getTargetBuildDefinitionProperties().get(fetchDestination));
        targetBuildMap.setBuildDefinition(params.getTargetBuildDefinitionHandle());

        // The workspace UUID property must hold a valid UUID string; UUID.valueOf is handed
        // whatever the target definition holds.
        targetBuildMap.setWorkspace((IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf((String)params.getTargetBuildDefinitionProperties().get(workspaceUUID)), null));
        
        // Clear the fields that belong to the source build
        targetBuildMap.setBuildResult(null);
        // Result, label and snapshot described the source build, so they are blanked before saving
        // rather than carried over to the target.
        targetBuildMap.setBuildLabel("");
        targetBuildMap.setSnapshot("");

        String savedSlug = null;
        try {
            // Save the buildmap to get its slug
            IBuildMapHandle handle = ((IBuildMapService)getService(IBuildMapService.class)).save(targetBuildMap);
            savedSlug = Location.itemLocation(handle, null).toRelativeUri().toString();
        }
        catch (Exception e) {
            logger.info("Exception creating savedSlug", e);
            // Any save failure is logged and rethrown as TeamRepositoryException, so callers see
            // one checked exception type.
            throw new TeamRepositoryException(e);
        }
        
        String label = generateLabelForBuildMap(targetBuildMap);       
                
        if(logger.isDebugEnabled())
            logger.debug(new StringBuilder("Copy build map successful for ").append(label).append(" to new location (").append(savedSlug).append(")").toString());
        
        PromotionInfo.BuildMapEntry temp = new PromotionInfo.BuildMapEntry();
        temp.label = label;
        // The slug is prefixed with "_buildableFileUUID/../" ahead of the saved item location;
        // consumers of BuildMapEntry get this form, not the bare slug.
        temp.slug = new StringBuilder("_buildableFileUUID/../").append(savedSlug).toString();
        temp.versionable = selfState;
        targetBuildMaps.add(temp);
    }

    /**
     * Falls back to the buildable file UUID when the label cannot be built, e.g. when getSelf is
     * not an IInputBuildFile or a field is null.
     */
    private String generateLabelForBuildMap(IBuildMap buildMap) {
        String label = buildMap.getBuildableFile().getItemId().getUuidValue();

        try {
            IInputBuildFile self = (IInputBuildFile)buildMap.getSelf();
            String dataSetName = self.getPromotionBuildPath();
            String memberName = self.getBuildFile();

            // Replace the resource prefix variable with the build map's resource prefix
            String replacedString = null;
            // Only the "${team.enterprise.scm.resourcePrefix}" variable is expanded, e.g.
            // "${team.enterprise.scm.resourcePrefix}.COBOL" with prefix "PROD" gives the label
            // "PROD.COBOL(member)".
            if(dataSetName.contains("${team.enterprise.scm.resourcePrefix}"))
                replacedString = "${team.enterprise.scm.resourcePrefix}";

            if(replacedString != null)
                dataSetName = dataSetName.replace(replacedString, buildMap.getResourcePrefix());

            label = new StringBuilder(dataSetName).append("(").append(memberName).append(")").toString();
        }
        catch(Exception e) {
            logger.info(new StringBuilder("Exception generating label for buildmap").append(buildMap.getItemHandle()).append(" using label").toString(), e);
        }
        return label;
    }
    
   
    /**
     * Builds change set -> component -> versionables with gaps; a versionable is listed under
     * every change set whose changes touch one of its beginning states.
     */
    private ItemHandleAwareHashMap<IChangeSet, ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>>> 
		findChangeSetsContainingPossibleGaps(IChangeSet[] changeSets, GapException gapException) {

		// Beginning states are keyed by versionable item id; a missing entry means any change on
		// that item counts as a match.
		Map<UUID, Set<UUID>> beginningStates = gapException.getBeginningStates();
		IGapDescription gapDescription = gapException.getData();
		Collection<IVersionableHandle> gapVersionableHandles = gapDescription
				.getItemsForWhichThereAreGaps();
		
		ItemHandleAwareHashMap<IChangeSet, ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>>> changeSetVersionableMap 
			= new ItemHandleAwareHashMap<IChangeSet, ItemHandleAwareHashMap<IComponentHandle,List<IVersionableHandle>>>();
		for (IVersionableHandle gapVersionableHandle : gapVersionableHandles) {
			for (IChangeSet changeSet : changeSets) {
				if (foundInChangeSet(changeSet, gapVersionableHandle,
						beginningStates.get(gapVersionableHandle.getItemId()))) {
					IComponentHandle componentHandle = changeSet.getComponent();
					// It is likely that beginning state of the versionable is in the loaded
					// change set
					ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>> componentVersionablesMap 
						= changeSetVersionableMap.get(changeSet);
					if (componentVersionablesMap == null) {
						componentVersionablesMap 
							= new ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>>();
						changeSetVersionableMap.put(changeSet, componentVersionablesMap);
					}
					List<IVersionableHandle> versionables = componentVersionablesMap.get(componentHandle);
					if (versionables == null) {
						versionables = new ArrayList<IVersionableHandle>();
						componentVersionablesMap.put(componentHandle, versionables);
					}
					versionables.add(gapVersionableHandle);
				}
			}
		}
		
		return changeSetVersionableMap;
	}

	/**
	 * Returns on the first change whose before state is the same item, so later changes to that
	 * item in the same change set are never checked against the states.
	 */
	private boolean foundInChangeSet(IChangeSet changeSet,
			IVersionableHandle versionableHandle, Set<UUID> states) {
		// Only the first change whose before state is the versionable is checked
		for (Object changeObject : changeSet.changes()) {
			IChange change = (IChange) changeObject;
			IVersionableHandle beforeState = change.beforeState();
			if (beforeState != null
					&& beforeState.sameItemId(versionableHandle)) {
				// With a null or empty state set any before state of the item matches; otherwise
				// its state id must be one of the given states.
				if (states != null && !states.isEmpty()) {
					UUID changeStateId =  beforeState.getStateId();
					for (UUID stateId : states) {
						if (stateId.equals(changeStateId)) {
							return true;
						}
					}
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}	
    
	/**
	 * The message lists each work item id followed by the names of its gap versionables in
	 * parentheses, one group per change set, e.g. "123 (a.cbl, b.cbl), 456 (c.cbl)".
	 */
	protected String composeGapExceptionMessageOnDeliver(GapException gapException,
			IChangeSet[] changeSets, IWorkspace sourceStream, 
			ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap) throws TeamRepositoryException {
		ItemHandleAwareHashMap<IWorkItem, ItemHandleAwareHashMap<IChangeSet, List<IVersionable>>> workItemChangeSetVersionableMap = createGapErrorInfo(changeSets, gapException, workItemChangeSetMap, sourceStream);

		Iterator<IWorkItem> workItemIterator = workItemChangeSetVersionableMap.keySet().iterator();
		StringBuilder errorMessageBuffer = new StringBuilder();
		while (workItemIterator.hasNext()) {
			IWorkItem workItem  = workItemIterator.next();
            errorMessageBuffer.append(workItem.getId());
			ItemHandleAwareHashMap<IChangeSet, List<IVersionable>> changeSetVersionableMap = workItemChangeSetVersionableMap.get(workItem);
			for (IChangeSet errorChangeSet : changeSetVersionableMap.keySet()) {
				List<IVersionable> errorVersionables = changeSetVersionableMap.get(errorChangeSet);
				// Change sets with no fetched versionables add nothing after the work item id.
				if (errorVersionables.size() > 0) {
					Iterator<IVersionable> versionableIterator = errorVersionables.iterator();
					errorMessageBuffer.append(" (");
					while (versionableIterator.hasNext()) {
						errorMessageBuffer.append(versionableIterator.next().getName());
						if (versionableIterator.hasNext()) {
							errorMessageBuffer.append(", ");
						}
					}
					errorMessageBuffer.append(')');
				}
			}
			if (workItemIterator.hasNext()) {
				errorMessageBuffer.append(", ");
			}
		}
		return NLS.bind(Messages
				.getCommonString("PromotionService_GAP_ERROR"),
				errorMessageBuffer, new Object[]{});
	}
	
	/**
	 * Returns the first work item whose change set handles include this change set, or null when
	 * none does; every work item key must have a non-null list.
	 */
	private IWorkItem findWorkItemForChangeSet(IChangeSet changeSet,
			List<IWorkItem> workItems,
			ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap) {
		
		for (IWorkItem workItem : workItems) {
			List<IChangeSetHandle> changeSetHandles = workItemChangeSetMap.get(workItem.getItemHandle());
			for (IChangeSetHandle changeSetHandle : changeSetHandles) {
				if (changeSet.getItemHandle().sameItemId(changeSetHandle)) {
					return workItem;
				}
			}
		}
		// Shouldn't be here
		return null;
	}
	
	private ItemHandleAwareHashMap<IWorkItem, ItemHandleAwareHashMap<IChangeSet, List<IVersionable>>> 
		createGapErrorInfo(IChangeSet[] changeSets, GapException gapException, 
				ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemHandleChangeSetHandleMap, IWorkspace sourceStream) throws TeamRepositoryException {
		ItemHandleAwareHashMap<IChangeSet, ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>>> changeSetComponentVersionableHandleMap = findChangeSetsContainingPossibleGaps(changeSets, gapException);
		
		// Resolving the map's keys in one call keeps work item lookups to a single round trip.
		List<IWorkItem> workItems = ((IWorkItemServer)getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditables(Arrays.asList(workItemHandleChangeSetHandleMap.keySet().toArray(new IWorkItemHandle[workItemHandleChangeSetHandleMap.size()])), IWorkItem.SMALL_PROFILE, null);

		IScmService scmService = (IScmService) getService(IScmService.class);
		IServerSideVersionedContentService versionedContentService = (IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class);
			
		ItemHandleAwareHashMap<IWorkItem, ItemHandleAwareHashMap<IChangeSet, List<IVersionable>>> workItemChangeSetVersionableMap = new ItemHandleAwareHashMap<IWorkItem, ItemHandleAwareHashMap<IChangeSet, List<IVersionable>>>();
		
		Set<IChangeSet> errorChangeSets = changeSetComponentVersionableHandleMap.keySet();
		for (IChangeSet errorChangeSet  : errorChangeSets) {
			IWorkItem workItem = findWorkItemForChangeSet(errorChangeSet, workItems, 
					workItemHandleChangeSetHandleMap);
			// Change sets not linked to any supplied work item are left out of the gap report.
			if (workItem != null) {
				ItemHandleAwareHashMap<IChangeSet, List<IVersionable>> changeSetVersionableMap 
					= workItemChangeSetVersionableMap.get(workItem);
				if (changeSetVersionableMap == null) {
					changeSetVersionableMap 
						= new ItemHandleAwareHashMap<IChangeSet, List<IVersionable>>();
					workItemChangeSetVersionableMap.put(workItem, changeSetVersionableMap);
				}
				ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>> componentVersionableHandleMap 
					= changeSetComponentVersionableHandleMap.get(errorChangeSet);
				
				List<IVersionable> versionables = new ArrayList<IVersionable>();
				for (IComponentHandle componentHandle : componentVersionableHandleMap.keySet()) {
					List<IVersionableHandle> versionableHandles = componentVersionableHandleMap
						.get(componentHandle);
					// Versionables are fetched per component because the configuration is scoped
					// to one component in the source stream.
					ConfigurationUtility configUtil = new ConfigurationUtility(componentHandle, scmService, versionedContentService, sourceStream); 
					versionables.addAll(getVersionableCacheUtility().fetchVersionables(configUtil, versionableHandles));
				}
				changeSetVersionableMap.put(errorChangeSet, versionables);
			}
		}
		return workItemChangeSetVersionableMap;
	}
    
    private void start(String method) {
    	logger.debug(new StringBuilder("START - ").append(method).toString());
    	// With extra debugging on, each message is also logged at warn so it shows without
    	// enabling debug logging.
    	if(isMoreDebug())
    	    logger.warn(new StringBuilder("START - ").append(method).toString());
    }
    
    private void finish(String method) {
    	logger.debug(new StringBuilder("FINISH - ").append(method).toString());
    	if(isMoreDebug())
            logger.warn(new StringBuilder("FINISH - ").append(method).toString());
    }
    
    private void debug(String message) {
    	logger.debug(message);
    	if(isMoreDebug())
            logger.warn(message);
    }
    
    private void debug(String message, Throwable t) {
        logger.debug(message, t);
        if(isMoreDebug())
            logger.warn(message, t);
    }
    
    private void error(String method, Throwable t) {
    	logger.debug(new StringBuilder("ERROR - ").append(method).toString(), t);
    	if(isMoreDebug())
            logger.warn(new StringBuilder("ERROR - ").append(method).toString(), t);
    }
    
	@Override
	public String promoteWorkItems3(
			IWorkItemHandle[] workItemHandles,
			IBuildDefinitionHandle promotionBuildDefinitionHandle,
			boolean promoteBinary, 
			boolean includeWorkItemChildren,
			boolean considerIgnoreChanges,
			boolean preflight) throws TeamRepositoryException {
		
		// Delegates to the threaded variant with the two extra flags and the trailing argument
		// fixed at false, false and null.
		return promoteWorkItemsInNewThread(workItemHandles, promotionBuildDefinitionHandle, 
				promoteBinary, 
				includeWorkItemChildren, considerIgnoreChanges, false, preflight, false, null);
	}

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
		return (IContributor) ris.fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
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
}
