package com.ibm.team.enterprise.promotion.service;

import com.ibm.team.build.common.model.IBuildDefinitionHandle;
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
import com.ibm.team.enterprise.promotion.common.util.PromotionInfo.BuildMapEntry;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfo.PromotionType;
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
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildFile;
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
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.service.IContentService;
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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import com.ibm.team.build.common.model.IBuildConfigurationElement;
import com.ibm.team.build.common.model.IBuildEngine;
import com.ibm.team.build.common.model.IConfigurationProperty;
import com.ibm.team.build.internal.common.model.dto.IBuildResultRecord;
import com.ibm.team.enterprise.build.common.IBuildUtility;
import com.ibm.team.enterprise.internal.process.common.AdditionalProcessDataParameter;
import com.ibm.team.enterprise.internal.process.common.RequireWorkItemStatesProcessDataParameter;
import com.ibm.team.enterprise.internal.promotion.common.process.ProcessConstants;
import com.ibm.team.enterprise.internal.promotion.service.PromotionRequireWorkItemStatesMessageProvider;
import com.ibm.team.enterprise.internal.promotion.service.report.XMLPreflightReport;
import com.ibm.team.enterprise.process.common.IAdditionalProcessDataParameter;
import com.ibm.team.enterprise.process.common.IPreconditionReport;
import com.ibm.team.enterprise.scd.common.model.IScanConfiguration;
import com.ibm.team.enterprise.scd.internal.common.IScdQueryService;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IProcessReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.scm.common.IBaselineSetHandle;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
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
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import java.util.HashSet;
import java.util.Set;
import com.ibm.team.enterprise.build.buildmap.common.model.util.BuildMapQueries;
import com.ibm.team.enterprise.internal.promotion.common.DeliveryContext;
import com.ibm.team.enterprise.promotion.common.report.info.ChangeSetNotInStreamErrorInfo;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinitionHandle;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IComponent;
import java.net.URISyntaxException;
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
import com.ibm.team.build.internal.common.ITeamBuildRequestService;
import com.ibm.team.enterprise.build.buildmap.common.model.BuildMap;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.enterprise.internal.build.preprocess.service.EnterpriseHFSBuild;
import com.ibm.team.enterprise.promotion.common.report.info.DeliverChangeSetsErrorInfo;
import com.ibm.team.enterprise.promotion.common.report.info.IErrorInfo;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.enterprise.promotion.common.report.info.ErrorInfo;
import com.ibm.team.scm.service.IScmItemService;
import java.util.Iterator;
import com.ibm.team.enterprise.automation.common.internal.summary.NodeFactory;
import com.ibm.team.enterprise.automation.common.summary.IAdditionalOutputsNode;
import com.ibm.team.enterprise.automation.common.summary.INode;
import com.ibm.team.enterprise.automation.common.summary.ISummaryNode;
import com.ibm.team.enterprise.automation.common.summary.IWorkItemNode;
import com.ibm.team.enterprise.internal.promotion.service.report.SummaryPromotionReport;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import java.util.Comparator;
import com.ibm.team.build.common.model.IBuildDefinitionInstance;
import com.ibm.team.build.common.model.query.IBaseBuildEngineQueryModel;
import com.ibm.team.enterprise.promotion.common.build.ComponentListPropertyParser;
import com.ibm.team.enterprise.promotion.common.build.IComponentListProperty;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import java.util.Collection;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.scm.common.dto.IGapDescription;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import com.ibm.team.scm.common.DeliveryIntroducesConflictsException;
import com.ibm.team.scm.common.OutstandingConflictsException;
import java.util.StringTokenizer;

/**
 * Implementation of the promotion service
 */
public class PromotionService
	extends AbstractService
	implements IPromotionService
{
	
	public static final String PROMOTED_INFO_PROPERTY =
		"com.ibm.team.enterprise.promotion.promotedInfo";
	
	private static final String SLASH = "/"; //$NON-NLS-1$
	
	/** Logger instance */
	/**
	 * Log used to trace the service.
	 */
	public static Log logger = LogFactory.getLog(PromotionService.class);
	
	private static final String PLUGIN_ID =
		"com.ibm.team.enterprise.promotion.service"; //$NON-NLS-1$
	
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
	
	// Maps each promotion request id to the thread, error and response of that request.
	// A new thread is created to handle each promotion request.  If the
	//  map key does not exist, the promotion request is either unknown
	//  or already completed.
	private Map<String, Thread> promotionProcessThreadMap;
	private Map<String, Throwable> promotionProcessErrorMap;
	private Map<String, IObjectsResponse> promotionProcessResultMap;
	private final Object promotionProcessLock = new Object();
	
	private static final VersionableCacheUtility nonCachingVersionableCacheUtility = new VersionableCacheUtility(null);
	
	private static final String COMPONENT_OID_PREFIX = "itemOid/com.ibm.team.scm.Component/"; //$NON-NLS-1$
	
	private static final int UUID_LEN = 23;
	
	public void deleteTemporaryBuildMaps(String promotionInfoXML) throws TeamRepositoryException {
    	final String methodName = "deleteTemporaryBuildMaps"; //$NON-NLS-1$
		start(methodName);
		doDeleteTemporaryBuildMaps(promotionInfoXML);
		finish(methodName);		
	}

	private int doDeleteTemporaryBuildMaps(String promotionInfoXML)
			throws TeamRepositoryException {
		final String methodName = "doDeleteTemporaryBuildMaps"; //$NON-NLS-1$
		start(methodName);
		PromotionInfo promotionInfo = null;
		try {
			promotionInfo = PromotionInfoUtil.parsePromotionInfo(promotionInfoXML);
		} catch (Exception e) {
			error(methodName, e);
			throw new PromotionException(
					Messages.getCommonString("PromotionService_0")); //$NON-NLS-1$
		}
		
		IBuildMapService enterpriseBuildMapService = 
			(IBuildMapService) getService(IBuildMapService.class);
    	List<BuildMapEntry> buildMaps = promotionInfo.getTemporaryBuildMaps();
		// The count of deleted maps is returned to the caller; an empty or absent list gives 0 and
		// deletes nothing.
		if (buildMaps != null && buildMaps.size() > 0) {
			debug("The number of temporary buildmaps is: " + buildMaps.size()); //$NON-NLS-1$
	    	for (BuildMapEntry buildMap : buildMaps) {
	    		try {
					// Any failure stops the loop, so maps after the failing one are not deleted.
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


	public String deleteTemporaryBuildMaps2(final String promotionInfoXML)
			throws TeamRepositoryException {
		final String methodName = "deleteTemporaryBuildMaps2"; //$NON-NLS-1$
		start(methodName);
		// The maps are created on first use and then shared by every later request.
		if (promotionProcessThreadMap == null) {
			promotionProcessThreadMap = new HashMap<String, Thread>();
		}
		if (promotionProcessErrorMap == null) {
			promotionProcessErrorMap = new HashMap<String, Throwable>();
		}
		if (promotionProcessResultMap == null) {
			promotionProcessResultMap = new HashMap<String, IObjectsResponse>();
		}
		IContributor contributor = getContributor();
		// The request id combines method name, user id and current time, for example
		// "deleteTemporaryBuildMaps2_user1700000000000"; callers use it to look up the thread,
		// error and result.
		final String requestId = methodName + "_" + contributor.getUserId() //$NON-NLS-1$
		                         + System.currentTimeMillis(); 
		debug("Request id: " + requestId); //$NON-NLS-1$
		// Clone the current TeamServiceContext
		final TeamServiceContext tc = TeamServiceContext.duplicateContext();

		// Clear the HTTP request before handing the context to the worker thread.
		tc.setHttpServletRequest(null);
		// The work runs on its own thread so this call returns the request id without waiting for
		// the deletes.
		Thread thread =
				ThreadHelper.createThread(new Runnable() {
			public void run() {
				// The worker runs under the duplicated context and restores its previous one
				// afterwards, so the thread's own context is left as it was.
				TeamServiceContext previousContext = TeamServiceContext.setCurrent(tc);
				try {
					int numBuildMaps = doDeleteTemporaryBuildMaps(promotionInfoXML);
					IObjectsResponse response = ProcessCommon.createObjectsResponse();
					// The result carries the number of deleted maps as a string.
					response.setClientObjects(new Object [] {StringHelperUtil.toStringHelper(String.valueOf(numBuildMaps))});
					promotionProcessResultMap.put(requestId, response);
				} catch (Throwable t) {
					// On failure the error is recorded and any result for the same id is removed,
					// so a request has either a result or an error.
					synchronized(promotionProcessLock) {
						promotionProcessErrorMap.put(requestId, t);
						promotionProcessResultMap.remove(requestId);
					}
					error(methodName, t);
				} finally {
					TeamServiceContext.setCurrent(previousContext);
				}
			}
		},"Delete temporary build maps", (IBaseServerDescriptionService) getService(IBaseServerDescriptionService.class)); //$NON-NLS-1$

		// The thread is registered and stale error and result entries for this id are cleared
		// before the thread starts, so the worker's own entries cannot be overwritten by this
		// cleanup.
		synchronized(promotionProcessLock) {
			promotionProcessThreadMap.put(requestId, thread);
			promotionProcessErrorMap.remove(requestId);
			promotionProcessResultMap.remove(requestId);
		}
		thread.start();
		finish(methodName);
		return requestId;
		}

	public String finalizeTargetBuildMaps2(String promotionInfoXML) throws TeamRepositoryException {
		return doFinalizeTargetBuildMaps(promotionInfoXML, null);
	}

	public void finalizeTargetBuildMaps(String promotionInfoXML) throws TeamRepositoryException {
		doFinalizeTargetBuildMaps(promotionInfoXML, null);
	}
	
	protected String doFinalizeTargetBuildMaps(String promotionInfoXML, IBuildResultHandle buildResult) throws TeamRepositoryException {
    	final String methodName = "doFinalizeTargetBuildMaps"; //$NON-NLS-1$
		start(methodName);
		PromotionInfo promotionInfo = null;
		try {
			promotionInfo = PromotionInfoUtil.parsePromotionInfo(promotionInfoXML);
		} catch (Exception e) {
			error(methodName, e);
			throw new PromotionException(
					Messages.getCommonString("PromotionService_0"), e); //$NON-NLS-1$
		}
    	List<BuildMapEntry> tempBuildMaps = promotionInfo.getTemporaryBuildMaps();
		if (tempBuildMaps != null && tempBuildMaps.size() > 0) {
			debug("Number of temporary buildmaps: "+ tempBuildMaps.size()); //$NON-NLS-1$
			List<BuildMapEntry> finalBuildMaps = new ArrayList<BuildMapEntry>();
			for (BuildMapEntry tempBuildMap : tempBuildMaps) {
				boolean shouldDeleteTemp = true;
				IBuildMap buildMap = null;
				IBuildMapHandle buildMapHandle = null;
				try {					
					buildMapHandle = (IBuildMapHandle) 
						Location.location(new URI(tempBuildMap.slug)).getItemHandle();
					buildMap = ((IBuildMapService)getService(IBuildMapService.class)).fetchComplete(buildMapHandle);
				} catch (Exception e) {
					debug("Exception trying to find buildmap with slug " + tempBuildMap.slug, e); //$NON-NLS-1$
				}
				// A failed lookup above is only logged at debug level and is reported here as a
				// missing build map.
				if (buildMap == null) {
					debug("Cannot find buildmap with slug "+ tempBuildMap.slug); //$NON-NLS-1$
					throw new PromotionException(
							NLS.bind(Messages.getCommonString("PromotionService_2"), tempBuildMap.slug)); //$NON-NLS-1$
				}
				try {
		    		IBuildMapHandle finalHandle = ((IBuildMapService)getService(IBuildMapService.class)).getBuildMapHandle(buildMap.getBuildableFile().getItemId(), buildMap.getBuildDefinition().getItemId());
		    		String finalSlug = null;
		    		// With no final build map yet for this file and definition, the temporary map
		    		// itself is turned into the final one, so it must not be deleted afterwards.
		    		if (finalHandle == null) {
		    			shouldDeleteTemp = false;
			    		buildMap = (IBuildMap)buildMap.getWorkingCopy();
			    		buildMap.setTemporary(false);
			    		buildMap.setPromotionBuildResult(buildResult);
			    		finalHandle = ((IBuildMapService)getService(IBuildMapService.class)).save(buildMap);
		    		} else {  //Merge the temporary build map into the existing final one
		    			IBuildMap buildMapFinal = (IBuildMap)((IBuildMapService)getService(IBuildMapService.class)).fetchComplete(finalHandle).getWorkingCopy();
				    	buildMapFinal = BuildMapUtil.mergeIntoComplete(buildMap, buildMapFinal);
				    	buildMapFinal.setTemporary(false);
				    	buildMapFinal.setPromotionBuildResult(buildResult);
				    	finalHandle = ((IBuildMapService)getService(IBuildMapService.class)).save(buildMapFinal);
		    		}
		    		// The final slug is the state location of the saved map, relative to the
		    		// public repository URL, with "_buildableFileUUID/../" in front.
		    		finalSlug = "_buildableFileUUID/../" + Location.stateLocation(finalHandle, getPublicRepositoryURL()).toRelativeUri().toString(); //$NON-NLS-1$
		    		// The label defaults to the buildable file's item id and is only replaced when
		    		// the map's self reference is an input build file.
		    		String buildableFileName = buildMap.getBuildableFile().getItemId().toString();
		    		IInputBuildFileHandle self = buildMap.getSelf();
		    		if (self instanceof IInputBuildFile) {
		    			IInputBuildFile input = (IInputBuildFile)self;
		    			String dataSetName = input.getPromotionBuildPath();
		    			String memberName = input.getBuildFile();
		    			
		    			// replace the resource prefix variable in the dataset template
		    			// with the build map's resource prefix for the label
		    			String replacedString = null;
		    			// The dataset template may hold the resource prefix variable; it is
		    			// replaced with this build map's prefix so the label names the real
		    			// dataset.
		    			if(dataSetName.contains("${team.enterprise.scm.resourcePrefix}")){   //$NON-NLS-1$
		    				replacedString = "${team.enterprise.scm.resourcePrefix}"; //$NON-NLS-1$
		    			}
		    			
		    			if(replacedString != null){
		    				dataSetName = dataSetName.replace(replacedString, buildMap.getResourcePrefix());
		    			}
		    			
				    	// An HFS label is the path alone; otherwise it is dataset(member), for
				    	// example "A.B" and "MEM" give "A.B(MEM)".
				    	if (input.isHFS()) {
				    		buildableFileName = dataSetName;
				    	} else {
				    		buildableFileName = dataSetName + "(" + memberName + ")"; //$NON-NLS-1$ //$NON-NLS-2$
				    	}
		    		}
			    	debug("Save buildmap of " + buildableFileName + " with this slug " + finalSlug); //$NON-NLS-1$ //$NON-NLS-2$
		    		BuildMapEntry finalBuildMap = new BuildMapEntry();
		    		finalBuildMap.slug = finalSlug;
		    		finalBuildMap.label = buildableFileName;
		    		finalBuildMap.versionId = tempBuildMap.versionId;  //Passed on unchanged
		    		finalBuildMaps.add(finalBuildMap);
				} catch (Exception e) {
					error(methodName, e);
					throw new PromotionException(
							NLS.bind(Messages.getCommonString("PromotionService_3"), tempBuildMap.slug)); //$NON-NLS-1$
				}
				// The delete happens only after the final entry has been built, so a failed merge
				// or save leaves the temporary map in place.
				try {
					if (shouldDeleteTemp) {
						((IBuildMapService)getService(IBuildMapService.class)).delete(buildMapHandle);
					}
				} catch (Exception e) {
					error(methodName, e);
					throw new TeamRepositoryException(e);				
				}
			}
			// The returned info holds only the final entries and keeps the promotion build type
			// and promotion type from the input.
			PromotionInfo pi = new PromotionInfo(finalBuildMaps, promotionInfo.getPromotionBuildType(), promotionInfo.getPromotionType());
			try {
				String xmlContents = PromotionInfoUtil.getXmlString(pi);
				String postString = xmlContents == null? ". PromotionInfo is NULL" :
				". Length of promotionInfo XML is: " + xmlContents.length(); //$NON-NLS-1$ //$NON-NLS-2$
				finish(methodName + postString);
    			return xmlContents;
    		} catch (Exception e) {
				error(methodName, e);
    		}
		}
		finish(methodName);
		// An empty string is returned when there were no temporary build maps, or when serializing
		// the final info failed after being logged.
		return ""; //$NON-NLS-1$
	}

	public String processBuildMapsforPromotion(
			IBuildResultHandle sourceBuildResultHandle, 
			IBuildDefinitionHandle targetBuildDefinitionHandle,
			IBaselineHandle[] baselineHandles)
		throws TeamRepositoryException {
    	String methodName = "processBuildMapsforPromotion"; //$NON-NLS-1$
		start(methodName);

		PromotionParameters params = null;
		try {
			params = createPromotionParameters(sourceBuildResultHandle,
					targetBuildDefinitionHandle, baselineHandles);
		} catch (Exception e) {
			error(methodName, e);
			throw new PromotionException(e.getMessage());
		}
		
		// validate inputs
		String errorMessage = validateInputs(params);
		if (errorMessage != null) {
			debug("Failed to validate inputs: " + errorMessage); //$NON-NLS-1$
			throw new PromotionException(errorMessage);
		}
		IBaselineHandle[] baselinesToPromote = params.getBaselineHandles();
		IConfigurationUtility configuration = null;
		
    	List<BuildMapEntry> temporaryBuildMaps = new ArrayList<BuildMapEntry>();
    	HashMap<String, IPromotableResource> promotableResources = 
    		new HashMap<String, IPromotableResource>();
		
    	// a mapping of buildable file UUIDs to build map slugs used in binary rebuild mode
    	HashMap<String,String> rebuildBuildMapSlugs = new HashMap<String,String>();    
    	String binaryRebuild = (String) params.getSourceBuildResultProperties().get("teamz.build.dependency.rebuild.binary"); //$NON-NLS-1$    
    	// Only an explicit "true" property turns this on; a missing or other value leaves the slug
    	// map empty.
    	if (binaryRebuild != null && Boolean.parseBoolean(binaryRebuild)) {
    		// binary rebuild mode is on, so collect the build map links
    		// from the source build result's link contributions
    		IBuildResultContribution[] links = ((ITeamBuildService) getService(ITeamBuildService.class)).
    		getBuildResultContributions(params.getSourceBuildResultHandle(), 
    				new String[] {IBuildResultContribution.LINK_EXTENDED_CONTRIBUTION_ID});
    		for (IBuildResultContribution link : links){
    			String fileURL = link.getExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_URL);
    			// In binary rebuild mode a link URL such as
    			// "...?_buildableFileUUID=ABC_buildDefinitionUUID=DEF" maps the file UUID "ABC" to
    			// the slug text starting at "_buildableFileUUID=". Links without that marker are
    			// ignored.
    			int slugStart = fileURL.indexOf("_buildableFileUUID="); //$NON-NLS-1$
    			if (slugStart >= 0) {
    				String fileUUID = fileURL.substring(slugStart + "_buildableFileUUID=".length(), //$NON-NLS-1$
    						fileURL.indexOf("_buildDefinitionUUID=")); //$NON-NLS-1$
    				rebuildBuildMapSlugs.put(fileUUID,fileURL.substring(slugStart));
    			}	
    		}
    	}
		
		// Every baseline writes into the same temporaryBuildMaps, promotableResources and slug
		// map, so the result covers all baselines together.
		for (IBaselineHandle baselineHandle : baselinesToPromote) {
			configuration = new ConfigurationUtility(baselineHandle,
				(IScmService) getService(IScmService.class),
				(IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class));
	    	// Get top-level contents
	    	Map<String, IVersionableHandle> childrenMap = configuration.childEntriesForRoot();
	    	// A baseline with no root entries adds nothing to the result.
	    	if (childrenMap != null) {
		    	try {
		    		debug("Number of projects to be processed: " + childrenMap.size()); //$NON-NLS-1$
		    		processProjects(configuration, childrenMap, params, temporaryBuildMaps, 
		    			promotableResources, rebuildBuildMapSlugs);
		    	} catch (Exception e) {
		    		error(methodName, e);
		    		throw new PromotionException(Messages.getCommonString("PromotionService_4"), e); //$NON-NLS-1$
		    	}
		    }
		}    
    	PromotionInfo promotionInfo = new PromotionInfo(promotableResources, 
    			temporaryBuildMaps, params.getPromotionBuildType(), PromotionType.component);
    	promotionInfo.setSourceHFSDir((String) params.getSourceBuildResultProperties().get("team.enterprise.build.hfs.outputdir")); //$NON-NLS-1$
    	promotionInfo.setTargetHFSDir((String) params.getTargetBuildDefinitionProperties().get("team.enterprise.build.hfs.outputdir")); //$NON-NLS-1$
    	// Version ids are filled in only after all baselines are processed, so each batch lookup
    	// goes to SCM once.
    	resolveVersionIDs(promotionInfo);
		try {
			String xmlContents = PromotionInfoUtil.getXmlString(promotionInfo);
			String postString = xmlContents == null? ". PromotionInfo is NULL" : //$NON-NLS-1$
			". Length of promotionInfo XML is: " + xmlContents.length(); //$NON-NLS-1$
			finish(methodName + postString);
			return xmlContents;
		} catch (Exception e) {
			error(methodName, e);
			throw new PromotionException(Messages.getCommonString("PromotionService_5"), e); //$NON-NLS-1$
		}
	}
	
	private void resolveVersionIDs(PromotionInfo info) throws TeamRepositoryException {
		List<BuildMapEntry> buildMaps = new ArrayList<BuildMapEntry>();
		List<IVersionableHandle> versionables = new ArrayList<IVersionableHandle>();
		if (info.getTemporaryBuildMaps() != null) {
			for (BuildMapEntry entry : info.getTemporaryBuildMaps()) {
				if (entry.versionable != null && entry.versionable.hasStateId()) {
					buildMaps.add(entry); versionables.add(entry.versionable);
				}
			}
		}
		if (info.getFinalBuildMaps() != null) {
			for (BuildMapEntry entry : info.getFinalBuildMaps()) {
				if (entry.versionable != null && entry.versionable.hasStateId()) {
					buildMaps.add(entry); versionables.add(entry.versionable);
				}
			}
		}
		// Keyed by item handle so a promotable file that points at a versionable already resolved
		// for a build map reuses that short version id instead of going into the second lookup.
		ItemHandleAwareHashMap<IVersionableHandle, String> versionableIdMap = new ItemHandleAwareHashMap<IVersionableHandle, String>();
		if (!versionables.isEmpty()) {
			IVersionableIdentifier[] ids = ((IScmService) getService(IScmService.class)).getVersionableIdentifiers(versionables.toArray(new IVersionableHandle[versionables.size()]), null);
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] != null) {
					// The ids array lines up index-for-index with versionables, and buildMaps was
					// filled in step with it, so ids[i] belongs to buildMaps.get(i). Appending to
					// one list without the other would attach version ids to the wrong build map
					// entries.
					buildMaps.get(i).versionId = ids[i].getShortVersionId();
					versionableIdMap.put(versionables.get(i), ids[i].getShortVersionId());
				}
			}
		}
        List<IPromotableFile> promotables = new ArrayList<IPromotableFile>();
        // The list is reused for the second lookup batch, so it must be emptied first or the
        // indexes would no longer match promotables.
        versionables.clear();
        for (IPromotableResource resource : info.getPromotableResources().values()) {
        	for (IPromotableFile file : resource.getFiles()) {
        		// Only handles with a state id can be resolved to a version; files without one
        		// keep whatever version id they already had.
        		if (file.getVersionable() != null && file.getVersionable().hasStateId()) {
        			String id = versionableIdMap.get(file.getVersionable());
        			if (id != null) {
        				file.setVersionId(id);
        			}
        			else {
	        			promotables.add(file); versionables.add(file.getVersionable());
        			}
        		}
        	}
        }

		if (!versionables.isEmpty()) {
			IVersionableIdentifier[] ids = ((IScmService) getService(IScmService.class)).getVersionableIdentifiers(versionables.toArray(new IVersionableHandle[versionables.size()]), null);
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] != null) {
					// The same index pairing holds here: promotables and the rebuilt versionables
					// list were appended together, so ids[i] belongs to promotables.get(i).
					promotables.get(i).setVersionId(ids[i].getShortVersionId());
				}
			}
		}
	}

	/**
	 * Returns an instance of PromotionParameters that contains the promotion
	 * parameters that will be used to promote between a pair of source and
	 * target builds. See {@link IPromotionParameters}. This method also fetches
	 * all the properties associated with the two build definitions.
	 * 
	 * @param sourceBuildDefinitionHandle
	 *            the handle of the source build definition.
	 * @param targetBuildDefinitionHandle
	 *            the handle of the target build definition.
	 * @param promotionBuildProperties
	 *            the properties holding the linked and impacted promoted files.
	 * @return an instance of PromotionParameters that contains the promotion
	 *         parameters that will be used to promote between a pair of source
	 *         and target builds.
	 * @throws PromotionException
	 *             if the repository items cannot be fetched
	 */
	private PromotionParameters createPromotionParameters(IBuildDefinitionHandle sourceBuildDefinitionHandle,
			IBuildDefinitionHandle targetBuildDefinitionHandle, Map<String, String> promotionBuildProperties)
			throws PromotionException {
		PromotionParameters params;

		try {
			// Get source build definition and fetch source build
			// properties

			IBuildDefinition sourceBuildDefinition = (IBuildDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class))
					.fetchItem(sourceBuildDefinitionHandle, IRepositoryItemService.COMPLETE);
			Map<String, String> sourceBuildResultProperties = fetchBuildPropertiesFromBuildDefinition(sourceBuildDefinition);

			// The source stream is derived from the workspace:
			String workspaceUUIDElementId = DependencyBuildPropertyFactory.getInstance()
					.resolvePropertyId("teamz.scm.workspaceUUID", //$NON-NLS-1$
							sourceBuildResultProperties);
			IWorkspaceHandle sourceWorkspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE
					.createItemHandle(UUID.valueOf(sourceBuildResultProperties.get(workspaceUUIDElementId)), null);
			IWorkspaceHandle sourceStreamHandle = Utils.getWorkspaceStream(sourceWorkspaceHandle,
					(IRepositoryItemService) getService(IRepositoryItemService.class));

			// Get target build definition and fetch target build property
			// values directly from build definition

			IBuildDefinition targetBuildDefinition = (IBuildDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class))
					.fetchItem(targetBuildDefinitionHandle, IRepositoryItemService.COMPLETE);

			Hashtable<String, String> targetBuildDefinitionProperties = fetchBuildPropertiesFromBuildDefinition(targetBuildDefinition);

			// The target stream is derived from the workspace:
			IWorkspaceHandle targetWorkspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE
					.createItemHandle(UUID.valueOf(targetBuildDefinitionProperties.get(workspaceUUIDElementId)), null);
			IWorkspaceHandle targetStreamHandle = Utils.getWorkspaceStream(targetWorkspaceHandle,
					(IRepositoryItemService) getService(IRepositoryItemService.class));

			// get the linked and impacted file list
			List<UUID> linkedTypePromotedFiles = Util.convertToUUIDs(Util.parseVersionaleHandleFromProperties(promotionBuildProperties, "team.enterprise.promotion.linkedTypePromotedFiles")); //$NON-NLS-1$
			List<UUID> impactedTypePromotedFiles = Util.convertToUUIDs(Util.parseVersionaleHandleFromProperties(promotionBuildProperties, "team.enterprise.promotion.impactedTypePromotedFiles")); //$NON-NLS-1$
			// Promotion driven by build definitions has no source build result and uses an empty
			// baseline array. It carries the linked and impacted file UUID lists taken from the
			// promotion properties.
			params = new PromotionParameters(null, targetBuildDefinitionHandle, new IBaselineHandle[0], sourceStreamHandle,
					targetStreamHandle, sourceBuildResultProperties, targetBuildDefinitionProperties,
					linkedTypePromotedFiles,
					impactedTypePromotedFiles);

		} catch (TeamRepositoryException e) {
			throw new PromotionException(e);
		}

		return params;
	}

	/**
	 * Returns an instance of PromotionParameters that contains the promotion
	 * parameters that will be used to promote between a pair of source and
	 * target builds. See {@link IPromotionParameters}. This method also fetches
	 * all the properties associated with the source build result and the
	 * target build definition.
	 * 
	 * @param sourceBuildResultHandle
	 *            the handle of the build result used as the promotion source
	 *            build
	 * @param targetBuildDefinitionHandle
	 *            the handle of the target build definition.
	 * @param baselineHandles
	 *            the baselines to be promoted.
	 * @return an instance of PromotionParameters that contains the promotion
	 *         parameters that will be used to promote between a pair of source
	 *         and target builds.
	 * @throws PromotionException
	 *             if the source build is not completed successfully or the
	 *             repository items cannot be fetched
	 */
	private PromotionParameters createPromotionParameters(IBuildResultHandle sourceBuildResultHandle,
			IBuildDefinitionHandle targetBuildDefinitionHandle, IBaselineHandle[] baselineHandles)
			throws PromotionException {
		PromotionParameters params;

		try {
			// Fetch source build properties
			IBuildResult buildResult = (IBuildResult) ((IRepositoryItemService) getService(IRepositoryItemService.class))
					.fetchItem(sourceBuildResultHandle, IRepositoryItemService.COMPLETE);
			// Promotion requires a source build that has finished. A build that is still running
			// or pending is rejected.
			if (buildResult.getState() != BuildState.COMPLETED) {
				throw new PromotionException(Messages.getCommonString("PromotionService_37"));
			}

			// A finished build must also have an OK status. Builds with warnings or errors are
			// rejected.
			if (buildResult.getStatus() != BuildStatus.OK) {
				throw new PromotionException(Messages.getCommonString("PromotionService_38"));
			}

			Map<String, String> sourceBuildResultProperties = fetchBuildPropertiesFromBuildResult(sourceBuildResultHandle);

			// The source stream is derived from the workspace:
			String workspaceUUID = DependencyBuildPropertyFactory.getInstance().getBuildPropertyValue(
					"teamz.scm.workspaceUUID", sourceBuildResultProperties); //$NON-NLS-1$
			IWorkspaceHandle sourceWorkspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE
					.createItemHandle(UUID.valueOf(workspaceUUID), null);
			IWorkspaceHandle sourceStreamHandle = Utils.getWorkspaceStream(sourceWorkspaceHandle,
					(IRepositoryItemService) getService(IRepositoryItemService.class));

			// Get target build definition and read the target build
			// properties from its properties

			IBuildDefinition targetBuildDefinition = (IBuildDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class))
					.fetchItem(targetBuildDefinitionHandle, IRepositoryItemService.COMPLETE);

			List<IBuildProperty> buildProperties = targetBuildDefinition.getProperties();
			// Target properties are copied straight from the definition. If a name appears twice,
			// the later value wins.
			Hashtable<String, String> targetBuildDefinitionProperties = new Hashtable<String, String>();
			for (IBuildProperty p : buildProperties) {
				targetBuildDefinitionProperties.put(p.getName(), p.getValue());
			}

			// The target stream is derived from the workspace:
			workspaceUUID = DependencyBuildPropertyFactory.getInstance().getBuildPropertyValue(
					"teamz.scm.workspaceUUID", //$NON-NLS-1$
					targetBuildDefinitionProperties);
			IWorkspaceHandle targetWorkspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE
					.createItemHandle(UUID.valueOf(workspaceUUID), null);
			IWorkspaceHandle targetStreamHandle = Utils.getWorkspaceStream(targetWorkspaceHandle,
					(IRepositoryItemService) getService(IRepositoryItemService.class));

			// Promotion driven by a build result carries no linked or impacted file lists.
			params = new PromotionParameters(sourceBuildResultHandle, targetBuildDefinitionHandle, baselineHandles,
					sourceStreamHandle, targetStreamHandle, sourceBuildResultProperties,
					targetBuildDefinitionProperties,
					null, null);
		} catch (TeamRepositoryException e) {
			throw new PromotionException(e);
		}

		return params;
	}

	
	/**
	 * Processes all the projects in the map, one at a time.
	 * 
	 * @param configuration
	 *            the configuration utility used for this service.
	 * @param childrenMap
	 *            the handles of the projects to be processed
	 * @throws Exception
	 */
	private void processProjects(IConfigurationUtility configuration,
			Map<String, IVersionableHandle> childrenMap, IPromotionParameters params,
			List<PromotionInfo.BuildMapEntry> temporaryBuildMaps,
			HashMap<String, IPromotableResource> promotableResources,
			HashMap<String, String> rebuildBuildMapSlugs) throws Exception {

		final String methodName = "processProjects"; //$NON-NLS-1$
		start(methodName);

		// Fetching children
		List<IVersionable> projects = (List<IVersionable>) getVersionableCacheUtility().fetchVersionables(
				configuration, new ArrayList<IVersionableHandle>(childrenMap.values()));

		// Walk through projects
		for (IVersionable v : projects) {
			if (v instanceof IFolderHandle) {
				if (v != null) {
					debug("Process project: " + v.getName()); //$NON-NLS-1$
				}
				// Top-level projects start at level 0, so their immediate subfolders are level 1.
				processFolder(configuration, v, params, temporaryBuildMaps, promotableResources, rebuildBuildMapSlugs, 0);
			}
		}
		finish(methodName);
	}

	/**
	 * Fetches and processes all the children of the passed in folder.
	 * 
	 * @param configuration
	 *            the configuration utility used for this service.
	 * @param folder
	 *            the current folder being processed.
	 * @throws Exception
	 */
	private void processFolder(IConfigurationUtility configuration, IVersionable folder, IPromotionParameters params,
			List<PromotionInfo.BuildMapEntry> temporaryBuildMaps, HashMap<String, IPromotableResource> promotableResources,
			HashMap<String, String> rebuildBuildMapSlugs, int level)
			throws Exception {
		final String methodName = "processFolder"; //$NON-NLS-1$
		start(methodName);

		// For z/OS builds, folders at level 1 other than zOSsrc are also processed as files
		if (params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.zos && level == 1
				&& !"zOSsrc".equals(folder.getName())) { //$NON-NLS-1$
			processFile(folder, configuration, params, temporaryBuildMaps, promotableResources, rebuildBuildMapSlugs);
		}

		Map<String, IVersionableHandle> childrenMap = configuration.childEntries((IFolderHandle) folder);

		// Fetching children
		List<IVersionable> children = (List<IVersionable>) getVersionableCacheUtility().fetchVersionables(
				configuration, new ArrayList<IVersionableHandle>(childrenMap.values()));

		// Walk through children files and sub folders
		for (IVersionable v : children) {
			if (v != null) {
				debug("Process: " + v.getName()); //$NON-NLS-1$
			}
			if (v instanceof IFolderHandle) {
				processFolder(configuration, v, params, temporaryBuildMaps, promotableResources, rebuildBuildMapSlugs, level + 1);
			} else if (v instanceof IFileItemHandle) {
				processFile(v, configuration, params, temporaryBuildMaps, promotableResources, rebuildBuildMapSlugs);
			}
		}
		finish(methodName);
	}

	private void processFile(IVersionable v, IConfigurationUtility configuration, IPromotionParameters params,
			List<PromotionInfo.BuildMapEntry> temporaryBuildMaps, HashMap<String, IPromotableResource> promotableResources,
			HashMap<String, String> rebuildBuildMapSlugs)
			throws Exception {
		final String methodName = "processFile"; //$NON-NLS-1$
		start(methodName);

		ILanguageDefinition langDef = getLanguageDefinition(v);
		if (langDef == null) {
			// No language definition, skip this file
			logger.info(NLS.bind(Messages.getCommonString("PromotionService_46"), getVersionableCacheUtility() //$NON-NLS-1$
					.fetchVersionable(configuration, v).getName()));
			// finish is called before the early return so the start and finish trace calls stay
			// paired.
			finish(methodName);
			return;
		}
		// Files whose language definition has no translators produce no outputs, so they are
		// skipped without logging.
		if (langDef.getTranslators() == null || langDef.getTranslators().size() <= 0) {
			// No translators, skip this file
			finish(methodName);
			return;
		}
		debug("Process file: " + v.getName() + " with language definition: " + langDef.getName()); //$NON-NLS-1$ //$NON-NLS-2$

		// Find existing buildmap based on buildDefinitionUUID
		String sourceBuildMapSlug = null;
		IBuildMap sourceBuildMap = null;
		IBuildMapService enterpriseBuildMapService = (IBuildMapService) getService(IBuildMapService.class);
		// The build map lookup runs only when this file's item UUID is not a key in
		// rebuildBuildMapSlugs. For a listed file, sourceBuildMap stays null, so the file is
		// logged and skipped at the null check below.
		if (rebuildBuildMapSlugs.size() <= 0 || !rebuildBuildMapSlugs.containsKey(v.getItemId().getUuidValue())) {
			// Use the build definition uuid to look up the build map
			String buildDefinitionUUIDProperty = "team.enterprise.buildDefinitionUUID"; //$NON-NLS-1$
			// Older z/OS promotions store the source build definition UUID under the "teamz."
			// property name. All other build types use the "team.enterprise." name.
			if (params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.oldzos) {
				buildDefinitionUUIDProperty = "teamz.buildDefinitionUUID"; //$NON-NLS-1$
			}
			IBuildMapHandle bmh = enterpriseBuildMapService.getBuildMapHandle(v.getItemId(),
					UUID.valueOf(params.getSourceBuildResultProperties().get(buildDefinitionUUIDProperty)));

			if (bmh != null) {
				sourceBuildMapSlug = Location.stateLocation(bmh, null).toRelativeUri().toString();
				sourceBuildMap = enterpriseBuildMapService.fetchComplete(bmh);
			}
		}
		if (sourceBuildMap == null) {
			logger.info(NLS.bind(Messages.getCommonString("PromotionService_9"), getVersionableCacheUtility() //$NON-NLS-1$
					.fetchVersionable(configuration, v).getName()));
			return;
		}

		// Detect and skip already promoted file
		IBuildMapHandle targetBuildMapHandle = enterpriseBuildMapService.getBuildMapHandle(v.getItemId(),
				params.getTargetBuildDefinitionHandle().getItemId());
		if (targetBuildMapHandle != null) {
			IBuildMap targetBuildMap = enterpriseBuildMapService.fetch(targetBuildMapHandle);
			if (targetBuildMap != null) {
				String sourceBuildMapSlugInTarget = targetBuildMap.getPromotedSourceBuildMapSlug();
				// The file counts as already promoted when the target map records either of two
				// values as its promoted source: the state-location slug computed above, or the
				// source map's v5 slug. A match on either one skips the file, so both slug forms
				// stay recognised.
				if (sourceBuildMapSlugInTarget != null && (sourceBuildMapSlugInTarget.equals(sourceBuildMapSlug)
						|| sourceBuildMapSlugInTarget.equals(sourceBuildMap.getV5slug()))) {
					// already promoted, skip
					logger.info(NLS.bind(Messages.getCommonString("PromotionService_12"), getVersionableCacheUtility() //$NON-NLS-1$
							.fetchVersionable(configuration, v).getName()));
					return;
				}
			}
		}

		// create temporary buildmap
		IBuildMap temporaryBuildMap = (IBuildMap) IBuildMap.ITEM_TYPE.createItem();
		// The source map is merged into a fresh item. All the path edits below then change only
		// the temporary copy, and the source build map is left as it was.
		temporaryBuildMap = (IBuildMap) BuildMapUtil.mergeIntoComplete(sourceBuildMap, temporaryBuildMap);
		temporaryBuildMap.setTemporary(true);
		
		// build promotable resources
		String scmFile = Util.getSelfScmLocation(sourceBuildMap);
		// get the file state of the build map's self file
		IVersionableHandle selfState = getSelfWithState(sourceBuildMap);
		

		// update build paths
		List<IOutputBuildFileHandle> outputs = (List<IOutputBuildFileHandle>) temporaryBuildMap.getOutputs();
		for (IOutputBuildFileHandle outputHandle : outputs) {
			if (outputHandle instanceof IOutputBuildFile) {
				IOutputBuildFile output = (IOutputBuildFile) outputHandle;
				String[] tempNames = resolveSourceAndTargetBuildPaths(output, params, temporaryBuildMap.getResourcePrefix());
				
				// source PDS
				String sourcePDS = tempNames[0];
				// target PDS
				String targetPDS = tempNames[1];
				String sourceMember = output.getBuildFile();
				long timestamp = output.getTimestamp().getTime();
				boolean isDeployable = false;
				String fileType = output.getOutputType();
				// modify output file's build path to target build path
				output.setBuildPath(targetPDS);
				// An existing promotion build path is kept when it already begins with the
				// resolved target path. Otherwise it is replaced with that path.
				if (output.getPromotionBuildPath() == null || !output.getPromotionBuildPath().startsWith(targetPDS)) {
					output.setPromotionBuildPath(targetPDS);
				}
				// Promotable resources are keyed by source PDS and shared across every file in
				// this run. Outputs from different files that land in the same data set share one
				// resource.
				IPromotableResource promotableResource = promotableResources.get(sourcePDS);
				if (promotableResource == null) {
					promotableResource = new PromotableResource(new ArrayList<IPromotableFile>(), sourcePDS, targetPDS);
					promotableResources.put(sourcePDS, promotableResource);
				}
				// A sequential output marks the whole shared resource as sequential, not just this
				// file.
				if (output.isSequential()) {
					fileType = "sequential"; //$NON-NLS-1$
					promotableResource.setType("sequential"); //$NON-NLS-1$
				} else if (output.isHFS()) {
					fileType = "file"; //$NON-NLS-1$
					// An HFS output with no member name stands for the whole directory, so the
					// "**" pattern is used.
					if (sourceMember.isEmpty()) {
						// no promoted outputs in buildfile, assume all
						sourceMember = "**"; //$NON-NLS-1$
					}
				}
				IPromotableFile promotableFile = new PromotableFile(sourceMember, isDeployable, timestamp,
						fileType, null /* owningProc */, scmFile, IPromotableFile.Reason.CHANGESET);
				// set the file state handle to self versionable state
				if (selfState != null) {
					promotableFile.setVersionable(selfState);
				}
				
				if (output.getDeployType() != null) {
					promotableFile.setDeployType(output.getDeployType());
				}
				// A file is added once per resource. The duplicate check relies on PromotableFile
				// equality.
				if (!promotableResource.getFiles().contains(promotableFile)) {
					promotableResource.getFiles().add(promotableFile);
				}
			}
		}

		for (IInputBuildFileHandle inputHandle : temporaryBuildMap.getInputs()) {
			if (inputHandle instanceof IInputBuildFile) {
				IInputBuildFile input = (IInputBuildFile) inputHandle;
				String[] tempNames = resolveSourceAndTargetBuildPaths(input, params, temporaryBuildMap.getResourcePrefix());
				String targetPDS = tempNames[1];
				// Set target build-path for recipes and include files
				if (!input.getBuildPath().equals(targetPDS)) {
					input.setBuildPath(targetPDS);
				}
			}
		}
		
		// A failure while rewriting parser outputs is only logged. The temporary map is still
		// saved, and its parser outputs may keep their source build paths.
		try {
			for (IOutputBuildFileHandle outputHandle : temporaryBuildMap.getParserOutputs()) {
				if (outputHandle instanceof IOutputBuildFile) {
					IOutputBuildFile output = (IOutputBuildFile) outputHandle;
					// the passed resourcePrefix value is the source build map resource prefix value
					String[] tempNames = resolveSourceAndTargetBuildPaths(output, params, sourceBuildMap.getResourcePrefix());
					String targetPDS = tempNames[1];
					// Set target build-path for parser outputs
					if (!output.getBuildPath().equals(targetPDS)) {
						output.setBuildPath(targetPDS);
					}
				}
			}
		} catch (Exception e) {
			error(methodName, e);
		}

		// set needed buildmap attributes
		temporaryBuildMap.setPromotedSourceBuildMapSlug(sourceBuildMapSlug);
		// The property that names the target resource prefix depends on the promotion parameters.
		// It is read from the target build definition properties.
		String datasetPrefix = getResourcePrefixPropertyName(params);
		// set resource prefix and fetch destination
		String fetchDestination = "team.enterprise.scm.fetchDestination"; //$NON-NLS-1$
		String workspaceUUID = "team.enterprise.scm.workspaceUUID"; //$NON-NLS-1$
		// Older z/OS promotions read the fetch destination and workspace UUID from the "teamz."
		// property names.
		if (params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.oldzos) {
			fetchDestination = "teamz.scm.fetchDestination"; //$NON-NLS-1$
			workspaceUUID = "teamz.scm.workspaceUUID"; //$NON-NLS-1$
		}
		String targetResPrefix = params.getTargetBuildDefinitionProperties().get(datasetPrefix);
		temporaryBuildMap.setResourcePrefix(targetResPrefix);
		temporaryBuildMap.setFetchDestination(params.getTargetBuildDefinitionProperties().get(fetchDestination));
		temporaryBuildMap.setBuildDefinition(params.getTargetBuildDefinitionHandle());
		temporaryBuildMap.setWorkspace((IWorkspaceHandle) IWorkspace.ITEM_TYPE
				.createItemHandle(UUID.valueOf(params.getTargetBuildDefinitionProperties().get(workspaceUUID)), null));
		// The temporary map is tied to the target definition and workspace. It carries no build
		// result, and its label and snapshot are empty.
		temporaryBuildMap.setBuildResult(null);
		temporaryBuildMap.setBuildLabel(""); //$NON-NLS-1$
		temporaryBuildMap.setSnapshot(""); //$NON-NLS-1$
		temporaryBuildMap.setTemporary(true);

		// save temporary buildmap
		((IBuildMapService) getService(IBuildMapService.class)).save(temporaryBuildMap);
		// The slug is read after save, so it refers to the stored temporary map.
		String tempSlug = Location.itemLocation(temporaryBuildMap, null).toRelativeUri().toString();
		debug("Successfully saving buildmap with uri: " + tempSlug); //$NON-NLS-1$
		PromotionInfo.BuildMapEntry temp = new PromotionInfo.BuildMapEntry();
		// Each entry pairs the temporary map slug with the self file state, which may be null when
		// the map has no fetched self file.
		temp.slug = tempSlug;
		temp.versionable = selfState;
		temporaryBuildMaps.add(temp);
		
		finish(methodName);
	}

	// Returns the handle of the build map's self file with its state UUID
	private IVersionableHandle getSelfWithState(IBuildMap buildMap) {
		IInputBuildFileHandle self = buildMap.getSelf();
		if (self instanceof IInputBuildFile) {
			IVersionableHandle handleNoState = ((IInputBuildFile)self).getFile();
			// This rebuilds the self file handle with its recorded file state UUID, so the handle
			// points at the exact version that was built. The result is null when the self file is
			// only a handle.
			return (IVersionableHandle) handleNoState.getItemType().createItemHandle(handleNoState.getItemId(),
					((IInputBuildFile)self).getFileStateUUID());
		}
		return null;
	}
	
	/**
	 * Resolves all the build properties of source and target build paths
	 * 
	 * @param buildFile
	 *            the build file
	 * @param params
	 *            the promotion parameters
	 * @param resourcePrefix
	 *            the resource prefix
	 * @return the source and target build paths
	 */
	private String[] resolveSourceAndTargetBuildPaths(IBuildFile buildFile, IPromotionParameters params,
			String resourcePrefix) {
		
		// Unix output build paths are only resolved against the target build properties
		if (buildFile instanceof IOutputBuildFile && ((IOutputBuildFile) buildFile).isHFS()) {
			// HFS outputs keep their raw build path as the source. Only the promotion path is
			// resolved for the target, and target properties are substituted only when the
			// definition has any.
			String path = buildFile.getPromotionBuildPath();
			if (!params.getTargetBuildDefinitionProperties().isEmpty()) {
				path = Util.replaceProperties(path, params.getTargetBuildDefinitionProperties());
			}
			return new String[] { buildFile.getBuildPath(), path };
		}

		String paths = buildFile.getPromotionBuildPath();
		// Older z/OS promotions always resolve from the build path and ignore any promotion build
		// path.
		if (paths == null || paths.trim().isEmpty()
				|| params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.oldzos) {
			// If the promotion build path is not set, then default to the
			// build path.
			paths = buildFile.getBuildPath();
		}
		StringBuffer sourceBuildPathBuffer = new StringBuffer();
		StringBuffer targetBuildPathBuffer = new StringBuffer();
		
		// Concatenated paths are split on ':', resolved one by one, and rejoined in the same
		// order. For example, "A.LOAD:B.LOAD" gives "srcA:srcB" and "tgtA:tgtB". Trailing empty
		// segments are dropped by split.
		String[] sourceBuildPaths = paths.split(":");

		for (int i = 0; i < sourceBuildPaths.length; i++) {
			String sourceBuildPath = sourceBuildPaths[i];
			// The String overload resolves a single path segment into its source and target forms.
			String[] resolvedPaths = resolveSourceAndTargetBuildPaths(sourceBuildPath, params, resourcePrefix);
			sourceBuildPathBuffer.append(resolvedPaths[0]);
			targetBuildPathBuffer.append(resolvedPaths[1]);
			if (i < sourceBuildPaths.length - 1) {
				sourceBuildPathBuffer.append(':');
				targetBuildPathBuffer.append(':');
			}
		}

		return new String[] { sourceBuildPathBuffer.toString(), targetBuildPathBuffer.toString() };
	}

    /**
     * Resolve the build path.  Basically we need to handle the case that the build result
     * or the build definition contains the oldResourcePrefix variable value that needs to
     * be replaced with a new value.  Also, handle the case that the build result or the
     * build definition contain dataset variables that refer to dataset UUIDs that need to
     * be changed for the pass two.
     * @param sourceBuildPath the build file or build result contribution
     * @param params the promotion build parameter
     * @param oldResourcePrefix the old resource prefix set in a property on the build result
     * @return the updated build path (relative path where promoted) and pass two path
     */
    private String[] resolveSourceAndTargetBuildPaths(String sourceBuildPath, IPromotionParameters params, String oldResourcePrefix) {
        boolean isSourcePrefix = false;
        boolean hasNonFullyQualifiedPrefix = false;
        String targetBuildPath = new String(sourceBuildPath);
        String rpKey = getResourcePrefixPropertyName(params);
        String oldRpKey = "${" + rpKey + "}";
        
        // Resource prefix
        if (sourceBuildPath.startsWith(oldRpKey)) {
            // build result path starts with old resource prefix key
            if (params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.ibmi)
                targetBuildPath = sourceBuildPath.substring(oldRpKey.length());
            else
                targetBuildPath = sourceBuildPath.substring(oldRpKey.length()+1);
            sourceBuildPath = sourceBuildPath.replace(oldRpKey, oldResourcePrefix);
            isSourcePrefix = true;
            // Set only on the token branch. It forces the target prefix to be re-applied with a
            // separator, because the remainder no longer carries one.
            hasNonFullyQualifiedPrefix = true;
        } else if (oldResourcePrefix != null && !oldResourcePrefix.isEmpty() && sourceBuildPath.startsWith(oldResourcePrefix)) {
            // build result path starts with old resource prefix value
            targetBuildPath = sourceBuildPath.substring(oldResourcePrefix.length());
            // Here the literal prefix value is stripped and whatever follows, separator included,
            // is kept. The target prefix is therefore prepended with no extra dot below.
            isSourcePrefix = true;
        }
        
        // The three branches are exclusive in order: first the token prefix, then the literal
        // prefix, then a whole-path dataset variable. A path that matched a prefix is never
        // treated as a dataset variable, even if it also ends with "}".
        if (hasNonFullyQualifiedPrefix) {
            // Only when we have a prefixed resource that we are unsure about, we need to get the target value
            if (params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.ibmi)
                targetBuildPath = params.getTargetBuildDefinitionProperties().get(rpKey).concat(targetBuildPath);
            else
                targetBuildPath = params.getTargetBuildDefinitionProperties().get(rpKey).concat("." + targetBuildPath);
        } else if (isSourcePrefix) {
            // However, if we know that a prefixed resource needs to be promoted, we know to use we just need the target value
            String trp = params.getTargetBuildDefinitionProperties().get(rpKey);
            // On the literal-prefix path, a missing target prefix property leaves the stripped
            // remainder as the target path. The token branch above has no such guard.
            if (trp != null)
                targetBuildPath = trp.concat(targetBuildPath);
        } else if (sourceBuildPath.startsWith("${") && sourceBuildPath.endsWith("}")) {
            // Strips the surrounding "${" and "}" to get the property name. Example: "${ds.out}"
            // gives "ds.out". That name is looked up in the source build result properties and in
            // the target build definition properties, each holding a dataset definition UUID.
            String dsdVariableName = sourceBuildPath.substring(2,sourceBuildPath.length()-1);
            try {
                // Get the pass two dataset name for a pass-two dataset build result contribution
                String dsdUuidValue = params.getSourceBuildResultProperties().get(dsdVariableName);
                // A missing or empty UUID yields null from getDataset. The source path then stays
                // as the raw variable text.
                IDataSetDefinition dataset = getDataset(dsdUuidValue);
                if (dataset != null) {
                    String datasetName = dataset.getDsName();
                    if (datasetName != null) {
                        if (dataset.isPrefixDSN()) {
                            // Prefixed datasets take the source build's resource prefix plus a
                            // dot. Example: prefix "A.B" and name "LOAD" give "A.B.LOAD".
                            datasetName = params.getSourceBuildResultProperties().get(rpKey).concat("." + datasetName);
                        }
                        sourceBuildPath = datasetName;
                    }
                }
                // Get the pass one dataset name for a dataset part associated to pass-two dataset and found in back end map file
                dsdUuidValue = params.getTargetBuildDefinitionProperties().get(dsdVariableName);
                // The target side is resolved independently. If it is not found, the target path
                // keeps the copy of the original variable text made at the start.
                dataset = getDataset(dsdUuidValue);
                if (dataset != null) {
                    String datasetName = dataset.getDsName();
                    if (datasetName != null) {
                        if (dataset.isPrefixDSN()) {
                            datasetName = params.getTargetBuildDefinitionProperties().get(rpKey).concat("." + datasetName);
                        }
                        targetBuildPath = datasetName;
                    }
                }
            } catch (TeamRepositoryException e) {
                // Lookup failures are logged and not rethrown, so the caller still gets a path
                // pair. Either side may be left partly resolved.
                logger.error("An error occurred when resolving " + sourceBuildPath + " during promotion: " +
                                e.getMessage(), e);
            }
        }
        // Index 0 is the source path and index 1 is the target path.
        return new String[] {sourceBuildPath, targetBuildPath};
    }
    
    /**
     * @param dsdUuidValue
     * @return the dataset definition or null if not found
     * @throws TeamRepositoryException
     */
    private IDataSetDefinition getDataset(String dsdUuidValue) throws TeamRepositoryException {
        IDataSetDefinition dataset = null;
        // Null or empty input skips the repository lookup and returns null.
        if (dsdUuidValue != null && dsdUuidValue.length() > 0) {
            ISystemDefinitionModelService modelService = (ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class);
            IResourceDefinition resourceDefinition = (IResourceDefinition)modelService.findSystemDefinition(dsdUuidValue, null, IDataSetDefinition.ITEM_TYPE);
            // The result is returned only when it is a dataset definition, so any other definition
            // type maps to null.
            if (resourceDefinition != null && resourceDefinition instanceof IDataSetDefinition)
                dataset = (IDataSetDefinition)resourceDefinition;
        }
        return dataset;
    }
    
    /**
     * Get the property name for resource prefix.
     * @param params the promotion parameters
     * @return 'teamz.scm.dataset.prefix' or 'team.enterprise.scm.resourcePrefix' 
     */
    private String getResourcePrefixPropertyName(IPromotionParameters params) {
        // Both zos and ibmi use the enterprise property name. Every other build type falls back to
        // the dataset prefix name.
        if ((params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.zos) ||
            (params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.ibmi))
            return "team.enterprise.scm.resourcePrefix";
        else
            return "teamz.scm.dataset.prefix";
    }
       
    /**
     * Find the language definition.  We first look for a language definition ID.  If
     * no language definition ID is found, then we try to find a language definition that
     * is based on the file name.
     * @param file the versionable for the file we're trying to identify the language for.
     * @return the resolved language definition or null
     * @throws TeamRepositoryException
     */
    private ILanguageDefinition getLanguageDefinition(IVersionable file) throws TeamRepositoryException {
        ILanguageDefinition langdef = null;
        String langdefValue = (String)file.getUserProperties().get("team.enterprise.language.definition");
        // A user property that is not a parseable UUID is ignored rather than treated as an error.
        if (isValidUUID(langdefValue)) {
            ISystemDefinitionModelService modelService = (ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class);
            langdef = (ILanguageDefinition)modelService.findSystemDefinition(langdefValue, null, ILanguageDefinition.ITEM_TYPE);
        }
        
        // This also covers a valid UUID that matches no definition. In that case the default
        // language definition for the file name is used.
        if (langdef == null) {
            ISystemDefinitionModelService modelService = (ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class);
            langdef = modelService.getDefaultLanguageDefinition(file.getName());
        }
        
        return langdef;
    }
    
    /**
     * @param uuidValue
     * @return true if valid uuid, false otherwise
     */
    private boolean isValidUUID(String uuidValue) {
        boolean isValid = false;
        if (uuidValue != null && !uuidValue.isEmpty()) {
            try {
                // Used only to test parsing; the parsed value is discarded.
                UUID.valueOf(uuidValue);
                isValid = true;
            } catch (Exception e) { /* not a uuid so not a language definition ID */ }
        }
        return isValid;
    }

    /**
     * @return the built-in ADMIN contributor handle
     */
    protected static ContributorHandle getAdminHandle() {
        IItemType type = IContributor.ITEM_TYPE;
        IItemHandle handle = type.createItemHandle(Contributor.ADMIN_UUID, null);
        return (ContributorHandle)handle;
    }

    public String promoteSourceCodeData(IBuildResultHandle sourceBuildResultHandle, IWorkspaceHandle sourceStreamHandle, IWorkspaceHandle targetStreamHandle,
            IBaselineHandle[] baselineHandles) throws TeamRepositoryException {
        // Argument validation runs after start() is logged. Baselines must be non-empty, since
        // each one drives a component replacement.
        start("promoteSourceCodeData");
        ValidationHelper.validateNotNull("sourceBuildResultHandle", sourceBuildResultHandle);
        ValidationHelper.validateNotNull("sourceStreamHandle", sourceStreamHandle);
        ValidationHelper.validateNotNull("targetStreamHandle", targetStreamHandle);
        ValidationHelper.validateNotEmpty("baselineHandles", baselineHandles);
        String promotedInfo = doPromoteMetadataWithoutProcess(sourceBuildResultHandle, sourceStreamHandle, targetStreamHandle, baselineHandles);
        finish("promoteSourceCodeData");
        return promotedInfo;
    }
    
    /**
     * Perform the promote source code data.
     * @param sourceBuildResultHandle the source build result
     * @param sourceStreamHandle the source stream
     * @param targetStreamHandle the target stream
     * @param baselineHandles the baseline handles for the source code to promote
     * @return the promoted xml
     */
    private String doPromoteMetadataWithoutProcess(IBuildResultHandle sourceBuildResultHandle, IWorkspaceHandle sourceStreamHandle, IWorkspaceHandle targetStreamHandle,
            IBaselineHandle[] baselineHandles) throws TeamRepositoryException {
        String methodName = "doPromoteMetadataWithoutProcess";
        start(methodName);

        List<IPromotedComponentMetadata> promotedComponentsMetadata = new ArrayList<IPromotedComponentMetadata>();
        PromotedMetadata promotedMetadata = new PromotedMetadata(promotedComponentsMetadata, sourceStreamHandle.getItemId().getUuidValue(), targetStreamHandle.getItemId()
                .getUuidValue());
        
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);

        ArrayList<UUID> componentIds = new ArrayList<UUID>();
        // Each baseline is fetched completely to learn its component. The component IDs are passed
        // in the same order as the baselines.
        for (IBaselineHandle baselineHandle : baselineHandles) {
        	IBaseline baseline = (IBaseline)itemService.fetchItem(baselineHandle, IRepositoryItemService.COMPLETE);
        	componentIds.add(baseline.getComponent().getItemId());
        }
        
        // Delegate to scd service to replace the source baselines into the target stream
		final IScdService scdService = (IScdService) getService(IScdService.class);
		// The stream components are replaced first. Metadata workspaces are then updated from the
		// same baselines.
		scdService.updateStreamComponentsFromBaseline(targetStreamHandle, sourceBuildResultHandle, sourceStreamHandle,
				componentIds.toArray(new UUID[componentIds.size()]));

		// Delegate to scd service to update metadata from source baselines into
		// target stream's metadata workspace
		IImpersonationService impersonationService = (IImpersonationService) getService(IImpersonationService.class);
		try {
			// The metadata update runs as the built-in ADMIN contributor, not as the caller.
			impersonationService.runAs(getAdminHandle(), new IImpersonationService.ImpersonationRunnable() {
				public void run() throws Exception {
					scdService.updateMetadataWorkspaces(targetStreamHandle, baselineHandles);
				}
			});
		} catch (ExecutionException e) {
			error(methodName, e);
			// An impersonation failure is wrapped as a PromotionException.
			throw new PromotionException(e);
		}

        // Convert promotedMetadata into XML string
        try {
            // promotedMetadata is serialized with an empty component list. Nothing is ever added
            // to it in this method.
            String xmlResult = PromotedMetadataUtil.getXmlString(promotedMetadata);
            debug("Promote metadata XML string size: " + (xmlResult == null ? " NULL " : xmlResult.length()));
            finish(methodName);
            return xmlResult;
        } catch (Exception e) {
            error(methodName, e);
            throw new PromotionException(Messages.getCommonString("PromotionService_27"), e);
        }

    }

    public void updateTargetStream(IWorkspaceHandle targetStreamHandle, IBaselineHandle[] baselineHandles) throws TeamRepositoryException {
        // This overload runs with no promotion build definition and no build result. As a result
        // no snapshot is created or attached.
        updateTargetStream2(targetStreamHandle, null, null, baselineHandles);
    }

    public void updateTargetStream2(IWorkspaceHandle targetStreamHandle,
    		IBuildDefinitionHandle promotionBuildDefinitionHandle, IBuildResultHandle buildResutlHandle,
    		IBaselineHandle[] baselineHandles) throws TeamRepositoryException {
    	IBuildDefinition promotionBuildDefinition = null;
    	// Without a definition handle, the definition stays null and snapshot creation is skipped.
    	if (promotionBuildDefinitionHandle != null) {
    		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
    		promotionBuildDefinition = (IBuildDefinition) itemService.fetchItem(promotionBuildDefinitionHandle,
    				IRepositoryItemService.COMPLETE);
    	}
    	performUpdateTargetStream(targetStreamHandle, promotionBuildDefinition, buildResutlHandle, baselineHandles);
    }
	
    /**
     * Check the target stream to ensure that the baselines associated with the components
     * match the incoming baselines.
     * @param targetStreamHandle the target stream handle of the stream to check
     * @param baselineHandles the baseline handles of the baselines to compare against
     * @return true   if all of the components match their respective incoming baselines in the 
     *                order given
     *         false  if any of the components does not match its incoming baseline
     * @throws TeamRepositoryException
     */
    public boolean isTargetStreamUpdated(IWorkspaceHandle targetStreamHandle, IBaselineHandle[] baselineHandles) throws TeamRepositoryException {
        IScmService scmService = (IScmService)getService(IScmService.class);
        // Returns false at the first component whose basis differs or which is absent from the
        // stream. It returns true for an empty baseline array.
        for (IBaselineHandle baselineHandle : baselineHandles) {
            IRepositoryItemService repoService = (IRepositoryItemService)getService(IRepositoryItemService.class);
            IBaseline baseline = (IBaseline)repoService.fetchItem(baselineHandle, IRepositoryItemService.COMPLETE);
            IComponentHandle componentHandle = baseline.getComponent();
            try {
                ComponentEntry entry = scmService.getComponentEntry(targetStreamHandle, componentHandle, null);
                if (!entry.getBasis().getItemId().equals(baselineHandle.getItemId())) {
                    return false;
                }
            } catch (ComponentNotInWorkspaceException ex) {
                return false;
            }
        }
        return true;
    }
    
    private IBaselineSet createSnapshot(IWorkspaceHandle targetStreamHandle, IBuildDefinition promotionBuildDefinition,
    		IWorkItemHandle[] workItemHandles, IPromotionReport report) throws TeamRepositoryException {
		if (promotionBuildDefinition != null) {
			String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId(
					"com.ibm.team.enterprise.promotion.build", promotionBuildDefinition);
			String shouldCreate = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,
					"com.ibm.team.enterprise.promotion.createSnapshot", null);
			// A snapshot is made only when the property is present and parses as true. Any other
			// value means no snapshot.
			if (shouldCreate != null && Boolean.parseBoolean(shouldCreate)) {

				// collect the info needed for the snapshot creation
				IScmService scmService = (IScmService) getService(IScmService.class);
				IComponentHandle[] componentHandles = scmService.getComponentsForWorkspace(targetStreamHandle, null);
				// A stream with no components gets no snapshot, and null is returned.
				if (componentHandles == null || componentHandles.length == 0) {
					logger.debug("No components for target stream " + targetStreamHandle.getItemId().getUuidValue()
							+ ", cannot create snapshot");
					return null;
				}
				
				// The name is the build definition ID, an underscore, and a label generated from
				// the current time.
				String snapshotName = promotionBuildDefinition.getId() + "_" + BuildLabelHelper.generateLabel(Calendar.getInstance(), false);
				String snapshotDesc;
				if (workItemHandles == null || workItemHandles.length == 0) {
					snapshotDesc = Messages.PromotionService_SNAPSHOT_CREATED_BY_COMPONENT_PROMOTION;
				} else {
					StringBuilder buf = new StringBuilder();
					IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
					List<IWorkItem> workItems = workItemServer.getAuditableCommon().resolveAuditables(
							Arrays.asList(workItemHandles), IWorkItem.SMALL_PROFILE, null);
					// Work item IDs are joined with ", ". Example: 12, 34.
					for (int i = 0; i < workItems.size(); i++) {
						if (i != 0)
							buf.append(", ");
						buf.append(workItems.get(i).getId());
					}
					String workItemIds = buf.toString();
					snapshotDesc = NLS.bind(Messages.PromotionService_SNAPSHOT_CREATED_BY_WORKITEM_PROMOTION, workItemIds);
				}

				// create the snapshot
				WorkspaceItemListResult result = scmService.createBaselineSet2(targetStreamHandle, new IComponentHandle[0], snapshotName, snapshotDesc, 1,
						IScmService.DELTA_PER_INVOCATION, null, null);
				IBaselineSet snapshot = (IBaselineSet)result.getItems().get(0);

				// notify listener
				if (report != null)
					report.reportSnapshot(snapshot);
				
				return snapshot;
			}
		}
		return null;
    }

    private void addSnapshotToResult(IBaselineSet snapshot, IBuildResultHandle resultHandle) throws TeamRepositoryException {
    	// No build result or no snapshot means nothing is attached.
    	if (resultHandle != null && snapshot != null) {
    		IBuildResultContribution contribution = BuildItemFactory.createBuildResultContribution();
    		contribution.setExtendedContributionTypeId("buildSnapshot");
    		// The snapshot contribution is marked so it does not affect the primary build result.
    		contribution.setImpactsPrimaryResult(false);
    		contribution.setLabel(NLS.bind(Messages.PromotionService_SNAPSHOT_LABEL, snapshot.getName()));
    		contribution.setExtendedContribution(snapshot);
    		IInternalTeamBuildService buildService = (IInternalTeamBuildService) getService(IInternalTeamBuildService.class);
    		buildService.addBuildResultContributionsWithoutProcess(resultHandle, 
    				new IBuildResultContribution[] { contribution }, IBuildResult.PROPERTIES_REQUIRED);
    	}
    }
    
    private void performUpdateTargetStream(IWorkspaceHandle targetStreamHandle, IBuildDefinition promotionBuildDefinition, 
    		IBuildResultHandle buildResultHandle, IBaselineHandle[] baselines) throws TeamRepositoryException {
    		
		// The snapshot is taken before any component is replaced, so it captures the target stream
		// as it was before promotion.
		IBaselineSet snapshot = createSnapshot(targetStreamHandle, promotionBuildDefinition, null, null);
		
		addSnapshotToResult(snapshot, buildResultHandle);
    	
        String methodName = "performUpdateTargetStream";
        start(methodName);
        IScmService scmService = (IScmService)getService(IScmService.class);

        for (IBaselineHandle baselineHandle : baselines) {
            IRepositoryItemService repoService = (IRepositoryItemService)getService(IRepositoryItemService.class);
            IBaseline baseline = (IBaseline)repoService.fetchItem(baselineHandle, IRepositoryItemService.COMPLETE);
            IComponentHandle componentHandle = baseline.getComponent();
            try {
            	debug("Replacing component in baseline: " + baseline.getName());
            	// Replace is tried first. A component not yet in the stream is added from the
            	// baseline instead.
            	scmService.replaceComponent(targetStreamHandle, componentHandle, baselineHandle, 
            			false, false, null, null, null);
            } catch (ComponentNotInWorkspaceException ex) {
            	debug("Could not replace component so adding component from baseline: " + baseline.getName(), ex);
            	scmService.addComponentFromBaseline(targetStreamHandle, componentHandle, baselineHandle, 
            			false, null, null, null);
            }
        }
        finish(methodName);
    }

    /**
     * This method retrieves the build.properties properties files from the build result contributions, parses the content
     * and returns it as a map.
     * 
     * @param buildResult
     * @return Map<String,String> 
     */
    private Map<String, String> fetchBuildPropertiesFromBuildResult(IBuildResultHandle buildResult) throws IllegalArgumentException, TeamRepositoryException {

        // Fetch previous contributions
        ITeamBuildService buildService = (ITeamBuildService)getService(ITeamBuildService.class);
        // Only artifact contributions are searched. None at all fails with the same message as a
        // missing build.properties.
        IBuildResultContribution[] previousContributions = buildService.getBuildResultContributions(buildResult, new String[] { IBuildResultContribution.ARTIFACT_EXTENDED_CONTRIBUTION_ID });

        // Search and return the contribution with the file name = build.properties
        if (previousContributions.length > 0) {
            for (IBuildResultContribution contribution : previousContributions) {
                String fileName = contribution.getExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_FILE_NAME);
                // This assumes every artifact carries a file-name property; only an exact match on
                // "build.properties" is read.
                if (fileName.equals("build.properties")) {
                    IContent content = contribution.getExtendedContributionData();
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(8192);
                    IContentService contentService = (IContentService)getService(IContentService.class);
                    contentService.retrieveContent(content, outputStream);

                    String encoding = content.getCharacterEncoding();
                    // Content with no declared encoding is decoded as UTF-8.
                    if (encoding == null)
                        encoding = "UTF-8";
                    try {
                        String buildPropertiesContent = outputStream.toString(encoding);
                        if (!buildPropertiesContent.isEmpty()) {
                            try {
                                Properties p = new Properties();
                                // The text is re-encoded with the same encoding before
                                // Properties.load, which itself reads the bytes as ISO 8859-1.
                                p.load(new ByteArrayInputStream(buildPropertiesContent.getBytes(encoding)));
                                Map<String, String> properties = new HashMap<String, String>();
                                for (Enumeration<?> e = p.propertyNames(); e.hasMoreElements();) {
                                    String key = (String)e.nextElement();
                                    String value = p.getProperty(key);
                                    properties.put(key, value);
                                }
                                return properties;
                            } catch (Exception e) {
                                throw new PromotionException(Messages.getCommonString("PromotionService_33"), e);
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        throw new PromotionException(Messages.getCommonString("PromotionService_34"), e);
                    }

                    // No need to iterate the remaining contributions if we found build.properties
                    break;
                }
            }
        } else {
            throw new PromotionException(Messages.getCommonString("PromotionService_45"));
        }
        throw new PromotionException(Messages.getCommonString("PromotionService_45"));

    }

    protected IProjectArea getProjectArea(IBuildResultHandle sourceBuildResultHandle) throws IllegalArgumentException, TeamRepositoryException {
        ValidationHelper.validateNotNull("sourceBuildResultHandle", sourceBuildResultHandle);

        IRepositoryItemService repoService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IBuildResult buildResult = (IBuildResult)repoService.fetchItem(sourceBuildResultHandle, IRepositoryItemService.COMPLETE);
        // The project area is taken from the build result's definition, so the full build result
        // is fetched first.
        return getProjectArea(buildResult.getBuildDefinition());
    }
    
    /**
     * Needs three repository fetches: the definition, then its process area, then that area's
     * project area.
     */
    protected IProjectArea getProjectArea(IBuildDefinitionHandle buildDefinitionHandle) throws IllegalArgumentException, TeamRepositoryException {
        ValidationHelper.validateNotNull("buildDefinitionHandle", buildDefinitionHandle);
        IRepositoryItemService repoService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IBuildDefinition buildDef = (IBuildDefinition) repoService.fetchItem(buildDefinitionHandle, IRepositoryItemService.COMPLETE);
        IProcessArea processArea = (IProcessArea) repoService.fetchItem(buildDef.getProcessArea(), IRepositoryItemService.COMPLETE);
        return (IProjectArea) repoService.fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);   
    }
    	
    /**
     * If the dependency rebuild strategy is to update the existing results, this will try to
     * find the build snapshot from the original source build result.
     * If no snapshot is found and the source build was forced to do a full build,
     * an exception is thrown.
     * (non-Javadoc)
     * @see com.ibm.team.enterprise.promotion.common.IPromotionService#getBaselineSetForBuildResult(com.ibm.team.build.common.model.IBuildResultHandle)
     */
    @SuppressWarnings("restriction")
	public IBaselineSetHandle getBaselineSetForBuildResult(IBuildResultHandle sourceBuildResult) throws TeamRepositoryException {
        
        // Looks for the snapshot contribution on the given result first; only the first
        // contribution is used when there are several.
        IBuildResultContribution[] contributions = ((ITeamBuildService)this.getService(ITeamBuildService.class)).getBuildResultContributions(sourceBuildResult, new String[]{"buildSnapshot"});          
        IBaselineSetHandle buildSnapshotHandle = null;
        if (contributions.length > 0) {
            buildSnapshotHandle = (IBaselineSetHandle)contributions[0].getExtendedContribution();
        }
        
        if (buildSnapshotHandle == null) {
            // If there is no build snapshot check if there is a binary rebuild strategy configured.
            // If there isn't then the source build result was not from a dependency build.
            Map<String,String> sourceBuildResultProperties = this.fetchBuildPropertiesFromBuildResult(sourceBuildResult);
            // Binary rebuild results carry no snapshot of their own, so the snapshot is looked up
            // on the earlier result whose UUID is stored in the build properties.
            String binaryRebuild = sourceBuildResultProperties.get("teamz.build.dependency.rebuild.binary");
            // When binary rebuild is set to false, the method returns null without checking for a
            // full rebuild.
            if (binaryRebuild != null) {
                if (Boolean.parseBoolean(binaryRebuild)) {
                    // If binary rebuild strategy and a build snapshot does not exist then we need to see if a full build was forced.
                    // In order to see if a full build was forced we need to find the first binary build since IBuildResultHandles are not generic
                    // we have to parse the UUID out manually to create a handle.
                    String originalResultUUID = sourceBuildResultProperties.get("teamz.build.dependency.rebuild.resultUuid");
                    // UUID.valueOf is given the stored property as is, so a binary rebuild result
                    // must carry that property.
                    IBuildResultHandle originalResult = (IBuildResultHandle) IBuildResult.ITEM_TYPE.createItemHandle(UUID.valueOf(originalResultUUID), null);
                    contributions = ((ITeamBuildService)this.getService(ITeamBuildService.class)).getBuildResultContributions(originalResult, new String[]{"buildSnapshot"});
                    if (contributions.length > 0) {
                        buildSnapshotHandle = (IBaselineSetHandle)contributions[0].getExtendedContribution();
                    }
                }
            } else {
                String fullRebuild = sourceBuildResultProperties.get("teamz.build.dependency.rebuild.full");  //$NON-N$
                if (fullRebuild != null && Boolean.parseBoolean(fullRebuild)) {
                    // The source build was a full rebuild so fail since we can not determine the build snapshot
                    // If there is a valid configuration element in the build definition saying to do a full build the user
                    // can override it using the promotion build properties.
                    throw new PromotionException(Messages.getCommonString("PromotionService_6"));
                }
            }
        }
        // Null means no snapshot was found and the source was not a forced full rebuild.
        return buildSnapshotHandle;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ibm.team.enterprise.promotion.common.IPromotionService#validateInputs
     * (com.ibm.team.build.common.model.IBuildResultHandle,
     * com.ibm.team.build.common.model.IBuildDefinitionHandle,
     * com.ibm.team.scm.common.IBaselineHandle[])
     */
    public String validateInputs(IBuildResultHandle sourceBuildResult, IBuildDefinitionHandle targetBuildDefinition, IBaselineHandle[] baselineHandles) throws TeamRepositoryException {
        
        PromotionParameters params = null;
        try {
            params = createPromotionParameters(sourceBuildResult, targetBuildDefinition, baselineHandles);
        } catch (Exception e) {
            // Any failure while building the parameters is returned as a validation message
            // instead of being thrown.
            return e.getMessage();
        }
        return validateInputs(params);
    }

    /**
     * Returns a localized message for the first failed check, or null when all checks pass. The
     * checks run in order: dependency build result, completed, status OK, dependency target
     * definition, matching template, target stream, scan configuration, build agent hostnames.
     */
    private String validateInputs(PromotionParameters params) throws TeamRepositoryException {
        // Check the source IBuildResultHandle to make sure it's a dependency build result by checking the overall status an the type of build
        if (!IBuildUtility.isDependencyBuild(params.getSourceBuildResultProperties()) && !IBuildUtility.isOldDependencyBuild(params.getSourceBuildResultProperties())) {
            return Messages.getCommonString("PromotionService_36");
        }
        IBuildResult buildResult = (IBuildResult)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(params.getSourceBuildResultHandle(), IRepositoryItemService.COMPLETE);
        if (buildResult.getState() != BuildState.COMPLETED) {
            return Messages.getCommonString("PromotionService_37");
        }
        if (buildResult.getStatus() != BuildStatus.OK) {
            return Messages.getCommonString("PromotionService_38");
        }

        // Check the target build definition, we should know it's a dependency
        // build since we we're able to validate that it's repository
        if (!IBuildUtility.isDependencyBuild(params.getTargetBuildDefinitionProperties()) && !IBuildUtility.isOldDependencyBuild(params.getTargetBuildDefinitionProperties())) {
            return Messages.getCommonString("PromotionService_39");
        }
        // Check the templates to make sure they are the same
        String sourceBuildTemplateId = (String)params.getSourceBuildResultProperties().get("com.ibm.team.build.internal.template.id");
        String targetBuildTemplateId = (String)params.getTargetBuildDefinitionProperties().get("com.ibm.team.build.internal.template.id");
        // The source result must carry the template id property, since equals is called on it
        // directly.
        if (!sourceBuildTemplateId.equals(targetBuildTemplateId)) {
            return Messages.getCommonString("PromotionService_0537E"); //$NON-NLS-N$
        }

        // Check the target stream handle to make sure it exists
            IWorkspaceHandle targetStreamHandle = params.getTargetStreamHandle();
            if (targetStreamHandle == null) {
                return Messages.getCommonString("PromotionService_40");
            }
            IScdQueryService queryService = (IScdQueryService) ((AbstractService)this).getService(IScdQueryService.class);
            IScanConfiguration scanConfiguration = queryService.queryScanConfiguration(targetStreamHandle);
            if (scanConfiguration == null) {
                // The scan configuration is missing or no longer exists
                return Messages.getCommonString("PromotionService_47");
            }
            // call getBuildEngines and see if any of the engines are building the
            // target definition, and if they are, compare the IBuildEngine source
            // have the same IConfigurationProperty com.ibm.rational.buildforge.buildagent.hostname
            // confirm they all have the same value.
            
            // need the IBuildRecord so that we can verify the IBuildEngine that ran
            IBuildResultRecord sourceRecord = ((ITeamBuildService)this.getService(ITeamBuildService.class)).getBuildResultRecord(params.getSourceBuildResultHandle(), IBuildResult.PROPERTIES_REQUIRED);
            IBuildEngine sourceBuildEngine = sourceRecord.getBuildEngine();
            IBuildConfigurationElement element = sourceBuildEngine.getConfigurationElement("com.ibm.rational.buildforge.buildagent");
            // The source build engine must have the build agent element and the hostname property;
            // there is no null check before the value is read.
            String sourceBuildEngineHostname = element.getConfigurationProperty("com.ibm.rational.buildforge.buildagent.hostname").getValue();
            
            for (IBuildEngine buildEngine : ((ITeamBuildService)this.getService(ITeamBuildService.class)).getBuildEngines()) {
                List<Object> supportedDefinitions = buildEngine.getSupportedBuildDefinitions();
                for (Object object : supportedDefinitions) {
                    IBuildDefinitionHandle supportedDefinition = (IBuildDefinitionHandle)object;
                    // Only engines other than the one that built the source, and that support the
                    // target definition, are compared; each one must report the same agent
                    // hostname.
                    if (supportedDefinition.getItemId().equals(params.getTargetBuildDefinitionHandle().getItemId()) && !sourceBuildEngine.getItemId().equals(buildEngine.getItemId())) {
                        element = buildEngine.getConfigurationElement("com.ibm.rational.buildforge.buildagent");
                        if (element == null) {
                            // there is no Hostname to compare against, which means there can only be one build engine that supports the target build definition
                            return Messages.getCommonString("PromotionService_42");
                        }
                        IConfigurationProperty property = element.getConfigurationProperty("com.ibm.rational.buildforge.buildagent.hostname");
                        if (!sourceBuildEngineHostname.equals(property.getValue())) {
                            // The agent that built the source is different than an agent that could build the target
                            return Messages.getCommonString("PromotionService_43");
                        }
                    }
                }
            }     
        return null;
    }
    
    public void runWorkItemPromotionFollowUps(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle promotionBuildDefinitionHandle, IContributorHandle contributor) throws TeamRepositoryException {
        IProjectArea projectArea = getProjectArea(promotionBuildDefinitionHandle);
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IServerProcess serverProcess = processService.getServerProcess(projectArea);
        // The last two flags differ from the ones the promotion itself uses; the empty action
        // array below means only the follow-ups configured for this operation apply.
        IAdditionalProcessDataParameter data = new AdditionalProcessDataParameter(promotionBuildDefinitionHandle, workItemHandles, contributor, false, true);
        try {
            runNoOpAdviseAndExecute(serverProcess, data, promotionBuildDefinitionHandle, new String[0]);
        }
        // rethrow with the description of the first error found in the nested process reports
        catch (TeamRepositoryException e) { 
            Object reportData = e.getData();
            if (reportData instanceof IOperationReport) {
                IOperationReport report = (IOperationReport)reportData;
                for (IProcessReport processReport : report.getNestedReports()) {
                    if (processReport.getSeverity() == IStatus.ERROR) {
                        for (IReportInfo info : processReport.getInfos()) {
                            if (info.getSeverity() == IStatus.ERROR) {
                                throw new TeamRepositoryException (info.getDescription(), e);
                            }
                        }
                    }
                }
            }
            throw e;
        }
    }	
    
	
	// IPromotionService API
	public IObjectsResponse promoteWorkItems(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle promotionBuildDefinitionHandle,
			boolean promoteBinary, boolean includeWorkItemChildren, boolean preflight)
					throws TeamRepositoryException {
		return promoteWorkItemsInternal(workItemHandles, promotionBuildDefinitionHandle, promoteBinary, includeWorkItemChildren, false, false, preflight, false, null, null, null, false);
	}
	
	public IObjectsResponse promoteWorkItems2(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle promotionBuildDefinitionHandle,
			boolean promoteBinary, boolean includeWorkItemChildren, boolean considerIgnoreChanges, boolean preflight) throws TeamRepositoryException {
		return promoteWorkItemsInternal(workItemHandles, promotionBuildDefinitionHandle, promoteBinary, includeWorkItemChildren, considerIgnoreChanges, false, preflight, false, null, null, null, false);
	}

	public IObjectsResponse promoteWorkItems4(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle promotionBuildDefinitionHandle, String[] properties) throws TeamRepositoryException {
		return promoteWorkItems6(workItemHandles, promotionBuildDefinitionHandle, properties, null, null);
	}
	
	public IObjectsResponse promoteWorkItems6(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle promotionBuildDefinitionHandle, String[] properties, IBuildProperty[] newAndModifiedBuildProperties,
			IBuildProperty[] deletedProperties) throws TeamRepositoryException {

		// Positional flags in properties: 0 promote binary, 1 include children, 2 consider ignore
		// changes, 3 preflight, 4 include impacted, 5 excluded impacted files, 6 ignore build map
		// validation, 7 ignore validation errors for impacted files. A missing index counts as
		// false, so a shorter array such as {"true","false"} sets only the first two flags and
		// leaves the rest false.
		boolean promoteBinary = properties.length > 0 && Boolean.parseBoolean(properties[0]);
		boolean includeWorkItemChildren = properties.length > 1 && Boolean.parseBoolean(properties[1]);
		boolean considerIgnoreChanges = properties.length > 2 && Boolean.parseBoolean(properties[2]);
		boolean preflight = properties.length > 3 && Boolean.parseBoolean(properties[3]);
		boolean includeImpacted = properties.length > 4 && Boolean.parseBoolean(properties[4]);
		// Index 5 is a string of exclusions rather than a boolean; when the array has five or
		// fewer entries no exclusions are passed and the value stays null.
		String[] excludedImpactedFiles = (properties.length > 5) ? parseImpactedFileExclusions(properties[5]) : null;
		boolean ignoreBuildMapCheckValidation = properties.length > 6 && Boolean.parseBoolean(properties[6]);
		boolean ignoreValidationErrorForImpactedFiles = properties.length > 7 && Boolean.parseBoolean(properties[7]);
		return promoteWorkItemsInternal(workItemHandles, promotionBuildDefinitionHandle, promoteBinary, includeWorkItemChildren, considerIgnoreChanges, ignoreValidationErrorForImpactedFiles, preflight,
				includeImpacted, excludedImpactedFiles, newAndModifiedBuildProperties, deletedProperties, ignoreBuildMapCheckValidation);
	}

	private IObjectsResponse promoteWorkItemsInternal(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle promotionBuildDefinitionHandle,
			final boolean promoteBinary, final boolean includeWorkItemChildren, final boolean considerIgnoreChanges, final boolean ignoreValidationErrorForImpactedFiles, boolean preflight,
			final boolean includeImpacted, final String[] excludedImpactedFiles, final IBuildProperty[] newOrModifiedProperties, final IBuildProperty[] deletedProperties, boolean ignoreBuildMapValidation)
					throws TeamRepositoryException {

		String methodName = "promoteWorkItemsInternal"; //$NON-NLS-1$
		start(methodName);
		
		// The template check runs before the null check on the handle just below it.
		checkForDeprecatedTemplate(promotionBuildDefinitionHandle);
		IObjectsResponse response = ProcessCommon.createObjectsResponse();

		ValidationHelper.validateNotNull("promotionBuildDefinitionHandle", promotionBuildDefinitionHandle); //$NON-NLS-1$
		// Fails fast on null or empty input before any repository access.
		ValidationHelper.validateNotEmpty("workItemHandles", workItemHandles); //$NON-NLS-1$
		// When includeWorkItemChildren is set, the children are added here, so later steps work on
		// the expanded set rather than the caller's array.
		final IWorkItemHandle[] allWorkItemHandles = collectWorkItemHandles(workItemHandles, includeWorkItemChildren);
		IProjectArea projectArea = getProjectArea(promotionBuildDefinitionHandle);
		
		// get the server process
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		IServerProcess serverProcess = processService.getServerProcess(projectArea);
		
		// Creating the report for reporting errors or general info
		IPromotionReport reporter = null;
		Object reportObject;
		if (preflight) {
			reportObject = new XMLPreflightReport((IRepositoryItemService) getService(IRepositoryItemService.class), getPublicRepositoryURL());
		} else {
			reportObject = createWorkItemReport(projectArea);
		}
		
		List<IWorkItem> workItems = ((IWorkItemServer)getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditables(Arrays.asList(allWorkItemHandles), IWorkItem.SMALL_PROFILE, null);
		
		debug("Number of work items: " + (workItems == null ? "NULL" : workItems.size()));
		
		final IBuildDefinition promotionBuildDefinition = (IBuildDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(promotionBuildDefinitionHandle, IRepositoryItemService.COMPLETE);
		if (reportObject != null) {
			((IPromotionReport) reportObject).reportInputs(workItems);
			((IPromotionReport) reportObject).reportInputs(promotionBuildDefinition);
			// report in the input options
			((IPromotionReport) reportObject).reportInputOptions(Messages.PromotionReport_INCLUDE_BINARY_OPTION, promoteBinary);
			((IPromotionReport) reportObject).reportInputOptions(Messages.PromotionReport_INCLUDE_CHILDREN_OPTION, includeWorkItemChildren);
			((IPromotionReport) reportObject).reportInputOptions(Messages.PromotionReport_INCLUDE_IMPACTED_OPTION, includeImpacted);
		}
		// Effectively final copy so the anonymous AdvisableOperation below can reach the report.
		final Object aReporter = reportObject;
		
		RequireWorkItemStatesProcessDataParameter data = new RequireWorkItemStatesProcessDataParameter(promotionBuildDefinitionHandle, allWorkItemHandles, true, false, promoteBinary, includeWorkItemChildren, considerIgnoreChanges, includeImpacted, 
				new PromotionRequireWorkItemStatesMessageProvider(), (IPreconditionReport)reportObject);
		// Concurrent builds are allowed only when a new or modified build property explicitly
		// enables it; otherwise the default is false.
		data.setAllowConcurrent(getIsAllowedConcurrent(newOrModifiedProperties));
		
		// run the preconditions unless the build map validation is ignored
		data.setCanRunPreconditions(!ignoreBuildMapValidation);
		
		try {
			debug("Preview: " + preflight);
			// Preflight, or binary promotion that includes impacted files, runs the process checks
			// through a no-op operation first and then promotes outside the process. Every other
			// case promotes inside adviseAndExecute so the advisors and the promotion run as one
			// operation.
			if (preflight || (includeImpacted && promoteBinary)) {
				// run the process checks separately from the promotion itself
				String[] actions = ProcessConstants.PROMOTE_WORK_ITEMS_OPERATION_ACTION;
				// Preflight swaps in the preview action IDs so the process configuration can treat
				// a preview differently from a real promotion.
				if (preflight) {
					actions = ProcessConstants.PREVIEW_PROMOTE_WORK_ITEMS_OPERATION_ACTION;
				}
				try {
					runNoOpAdviseAndExecute(serverProcess, data, promotionBuildDefinitionHandle, actions);
				} catch (TeamOperationCanceledException e) {
					// in preview the cancellation is reported instead of failing
					if (!preflight) {
						throw e;
					}
					if (reportObject != null) {
						((IPromotionReport) reportObject).reportGeneralError(e.getLocalizedMessage());
					}
				}
				// In preflight this still runs after a cancelled check, so the preview report also
				// shows what the promotion would have done.
				doPromoteWorkItemsWithoutProcess(allWorkItemHandles, workItems, promotionBuildDefinition, promoteBinary, 
						includeWorkItemChildren, data, (IPromotionReport) reportObject, considerIgnoreChanges, ignoreValidationErrorForImpactedFiles, includeImpacted, excludedImpactedFiles, 
						newOrModifiedProperties, deletedProperties);
			} else {
				serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.teamz.promotion.promoteWorkItems",
						data, getProcessArea(promotionBuildDefinitionHandle)) {

					public IOperationReport run(IBehaviorConfiguration configuration,
							IProgressMonitor monitor) throws TeamRepositoryException {
						// Use (IAdditionalProcessDataParameter)getOperationData() to access input parameter object
						
						doPromoteWorkItemsWithoutProcess(allWorkItemHandles, workItems, promotionBuildDefinition,
								promoteBinary, includeWorkItemChildren, (IAdditionalProcessDataParameter) getOperationData(),
								(IPromotionReport) aReporter, considerIgnoreChanges, ignoreValidationErrorForImpactedFiles, includeImpacted,
								excludedImpactedFiles, newOrModifiedProperties, deletedProperties);

						return null;
					}

					public String[] getActions() {
						return ProcessConstants.PROMOTE_WORK_ITEMS_OPERATION_ACTION;
					}

					// Makes a denied permission surface as PermissionDeniedException, which the
					// handler below reports with the action-level message appended.
					@Override
					public boolean shouldThrowPermissionDeniedException() {
						return true;
					}
				});
			}
		} catch (PermissionDeniedException pde) {
			error(methodName, pde);
			String msg = pde.getLocalizedMessage();
			IOperationReport opReport = (IOperationReport) pde.getProcessReportData();
			String errMsgInActionLevel = getErrMsgInActionLevel(opReport);
			
			if(errMsgInActionLevel != null){
				msg = msg + "\n" + errMsgInActionLevel;
			}
			
			if (reportObject != null) {
				((IPromotionReport) reportObject).reportGeneralError(msg);
			}
			// In preflight a permission failure is only written to the report and the method goes
			// on to return the report data; a real promotion rethrows it.
			if (!preflight) {
				throw pde;
			}
		} catch (TeamRepositoryException e) {
			error(methodName, e);
			if (reportObject != null) {
				((IPromotionReport) reportObject).reportGeneralError(e.getLocalizedMessage());
				// Attaches the report data only when the exception has none yet, so data set
				// further down is never overwritten.
				if (e.getData() == null) {
					e.setData(((IPromotionReport) reportObject).getReportData());
				}
			}
			throw e;
		} finally {
			// Runs on every exit path, so the client gets the report even after an error. A report
			// whose data is an Exception turns into a TeamRepositoryException here, and that
			// replaces any exception already propagating.
			if (reportObject != null) {
				Object reportData = ((IPromotionReport) reportObject).getReportData();
				if (reportData instanceof Exception) {
					throw new TeamRepositoryException((Exception) reportData);
				}
				response.setClientObjects(new Object[] { reportData });
			}
		}
		finish(methodName);
		return response;
	}  
	
	/**
	 * Returns false when properties is null or empty, or when no property with that name has a
	 * non-null value. The first matching property with a non-null value decides, so later
	 * duplicates are ignored. Any value other than "true" (case-insensitive) counts as false.
	 */
	private boolean getIsAllowedConcurrent(IBuildProperty[] properties){
		//just check to see if any of the supplied buildProperties has a buildProperty called to allow concurrent builds
		boolean isAllowed = false;
		if(properties != null && properties.length != 0){
			for(IBuildProperty property : properties){
				if("team.enterprise.promotion.allowConcurrentBuilds".equals(property.getName())){
					String isAllowedStr = property.getValue();
					if(isAllowedStr != null) {
						isAllowed = Boolean.valueOf(isAllowedStr);
						break;
					}
				}
			}
		}
		return isAllowed;
	}

    /**
     * Raises an error only when the source build definition named by the promotion definition's
     * "team.enterprise.promotion.sourceDefinition" property is found and is an old dependency
     * build. A null handle does nothing.
     */
    private void checkForDeprecatedTemplate(IBuildDefinitionHandle promotionBuildDefinitionHandle)
        throws TeamRepositoryException {
        if (promotionBuildDefinitionHandle != null) {
            boolean foundDeprecated = false;
            try {
                IRepositoryItemService repositoryItemSvc = getService(IRepositoryItemService.class);
                IBuildDefinition promotionBuildDefinition = (IBuildDefinition) repositoryItemSvc.fetchItem(
                    promotionBuildDefinitionHandle, IRepositoryItemService.COMPLETE);
                String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId(
                    "com.ibm.team.enterprise.promotion.build", promotionBuildDefinition);
                String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.sourceDefinition",
                    null);
                IBuildDefinitionHandle sourceBuildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(
                    UUID.valueOf(sourceBuildDefinitionUUID), null);
                IBuildDefinition sourceBuildDefinition = (IBuildDefinition) repositoryItemSvc
                    .fetchItem(sourceBuildDefinitionHandle, IRepositoryItemService.COMPLETE);
                foundDeprecated = sourceBuildDefinition != null && IBuildUtility.isOldDependencyBuild(sourceBuildDefinition);
            } catch (TeamRepositoryException e) {
            }
            if (foundDeprecated) {
                throw new TeamRepositoryException(com.ibm.team.enterprise.build.common.Messages.DEPRECATED_TEMPLATE_NOT_SUPPORTED);
            }
        }
    }
    /**
     * Promote work items directly without process enablement.
     * <p />
     * A Collect build is requested if binaries are promoted and there are buildable files to be promoted. The 
     * promotion properties <b>team.enterprise.promotion.promotedWorkitems</b> and
     * <b>team.enterprise.promotion.promotedWorkItemIds</b> are put into the build
     * request.
     * 
     * @param workItemHandles the handles of the work items to be promoted
     * @param workItems the work items to be promoted
     * @param promotionBuildDefinition the promotion build definition to be based on for the Collect build to be created
     * @param promoteBinary <code>true</code> if binary files are to be promoted; <code>false</code>
     *        otherwise.
     * @param includeWorkItemChildren whether child work items are included
     * @param operationData the additional process data for the operation, can be null
     * @param reporter the executor that buffers execution info which can be used to render HTML output, can be null
     * @param considerIgnoreChanges <code>true</code> if change ignore rules are to be applied to the
     *        filter, otherwise <code>false</code>
     * @param ignoreValidationErrorForImpactedFiles <code>true</code> to ignore validation errors for
     *        impacted files; <code>false</code> to fail validation when validation errors are present for impacted files
     * @param includeImpacted whether or not to promote impacted files
     * @param excludedImpactedFiles list of file names to exclude from being promoted for impacted files
     * @param newProperties if not null, build properties for the Collect build are used instead of the ones
     *        defined in the promotion build definition
     * @param deletedProperties properties to be deleted for the Collect build
     * @throws TeamRepositoryException thrown that is not handled by this method
     */
    private void doPromoteWorkItemsWithoutProcess(IWorkItemHandle[] workItemHandles,
        List<IWorkItem> workItems,
        IBuildDefinition promotionBuildDefinition,
        boolean promoteBinary,
        boolean includeWorkItemChildren,
        IAdditionalProcessDataParameter operationData,
        IPromotionReport reporter,
        boolean considerIgnoreChanges,
        boolean ignoreValidationErrorForImpactedFiles,
        boolean includeImpacted,
        String[] excludedImpactedFiles,
        IBuildProperty[] newProperties,
        IBuildProperty[] deletedProperties) throws TeamRepositoryException {

        // Promotes the change sets linked to the given work items from the source stream of the
        // promotion definition to its target stream, then requests a Collect build when binaries
        // are promoted and buildable files remain. In preflight only the report is filled and
        // nothing is delivered or built.
        String methodName = "doPromoteWorkItemsWithoutProcess";
        start(methodName);
        debug("promoteBinary: " + promoteBinary);
        debug("includeWorkItemChildren: " + includeWorkItemChildren);
        debug("considerIgnoreChanges: " + considerIgnoreChanges);
        debug("includeImpacted: " + includeImpacted);
        debug("excludedImpactedFiles length: " + (excludedImpactedFiles == null ? 0 : excludedImpactedFiles.length));
        // A null reporter always means a real run, because preflight is read from the reporter.
        boolean preflight = reporter != null && reporter.isPreflight();
        boolean isPromotionBuildNeeded = false;
        // This stays false until the try block finishes without an exception, so the change event
        // in the catch always reports an unsuccessful promotion.
        boolean isPromotionCompletedSuccessfully = false;
        IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);

        String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId(
            "com.ibm.team.enterprise.promotion.build", promotionBuildDefinition);
        // Both the source and target definitions are found through UUID strings held in the
        // promotion definition's configuration, so the promotion definition must be fully fetched
        // before this point.
        String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.sourceDefinition", null);
        IBuildDefinitionHandle sourceBuildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(
            UUID.valueOf(sourceBuildDefinitionUUID), null);
        IWorkspaceHandle sourceStreamHandle = getStreamFromBuildDefinition(sourceBuildDefinitionUUID, repositoryItemService);
        IWorkspace sourceStream = (IWorkspace) (IWorkspace) repositoryItemService.fetchItem(sourceStreamHandle,
            IRepositoryItemService.COMPLETE);
        String targetBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.targetDefinition",
            null);
        IBuildDefinitionHandle targetBuildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(
            UUID.valueOf(targetBuildDefinitionUUID), null);
        IWorkspaceHandle targetStreamHandle = getStreamFromBuildDefinition(targetBuildDefinitionUUID, repositoryItemService);
        IWorkspace targetStream = (IWorkspace) (IWorkspace) repositoryItemService.fetchItem(targetStreamHandle,
            IRepositoryItemService.COMPLETE);

        // The promotion build type is derived from the promotion build definition
        PromotionInfo.PromotionBuildType platform = PromotionInfo.PromotionBuildType.zos;
        // The platform defaults to z/OS. Only an IBM i promotion build switches it, and the choice
        // changes how validation and delivered-file collection treat files.
        if (promotionBuildDefinition != null && PromotionBuildUtil.isIBMiPromotionBuild(promotionBuildDefinition)) {
            platform = PromotionInfo.PromotionBuildType.ibmi;
        }
        try {
            // The thread cache is set up unless "team.enterprise.promotion.noPreprocessorCache" is
            // "true". It is cleared on both the success and failure paths, so this step and those
            // clears must stay paired.
            if (!Boolean.parseBoolean(promotionBuildDefinition.getPropertyValue(
                "team.enterprise.promotion.noPreprocessorCache", null))) {
                EnterpriseThreadCache.init();
                EnterpriseThreadCache.enableSubcache("com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService");
                EnterpriseThreadCache.enableSubcache("com.ibm.team.enterprise.promotion.common.IPromotionService");
            }
            // Get the map for work item -> change set
            ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap = getWorkItemChangeSetMap(workItemHandles);
            IChangeSetHandle[] totalChangeSetHandles = extractChangeSets(workItemChangeSetMap);
            List<IChangeSet> totalChangeSets = fetchChangeSets(totalChangeSetHandles);
            debug("Total change sets: " + (totalChangeSets == null ? "NULL" : totalChangeSets.size()));

            // Get the filtered change sets
            List<IChangeSet> changeSets;
            List<IChangeSet> deliveredChangeSets = new ArrayList<IChangeSet>();
            // Change sets already in the target stream are moved into deliveredChangeSets instead
            // of being dropped. Their buildable files are still added to the build further down.
            changeSets = removeDeliveredChangeSets(totalChangeSets.toArray(new IChangeSet[totalChangeSets.size()]), sourceStream,
                targetStream, deliveredChangeSets);
            debug("Change sets need to be promoted: " + (changeSets == null ? "NULL" : changeSets.size()));
            if (reporter != null) {
                reporter.reportInputs(workItemChangeSetMap, totalChangeSets, changeSets,targetStream);
            }
            List<IChangeSet> orderedChangeSets = new ArrayList<IChangeSet>();
            List<IVersionableHandle> buildableFileHandles = new ArrayList<IVersionableHandle>();
            Map<UUID, IVersionable> linkedBuildableFileMap = new HashMap<UUID, IVersionable>();
            // Buildable files linked directly to the work items are gathered before validation,
            // because validation and the build properties both need linkedBuildableFileMap.
            collectLinkedBuildableFiles(buildableFileHandles, workItemHandles, sourceStream, linkedBuildableFileMap, reporter);
            Set<IVersionableHandle> nonBuildableFileHandles = new ItemHandleAwareHashSet<IVersionableHandle>();
            // Validation fills orderedChangeSets and adds to buildableFileHandles and
            // nonBuildableFileHandles. Delivery and impacted-file collection below depend on those
            // outputs, so this call must run first.
            IStatus status = validatePromotion(changeSets.toArray(new IChangeSet[changeSets.size()]), orderedChangeSets, buildableFileHandles,
                sourceStream, targetStream, sourceBuildDefinitionHandle, promoteBinary, linkedBuildableFileMap, promotionBuildDefinition, workItemChangeSetMap,
                reporter, considerIgnoreChanges, ignoreValidationErrorForImpactedFiles, nonBuildableFileHandles, operationData, platform);
            debug("Validate promotion status: " + status.isOK());
            if (!status.isOK()) {
                boolean ignoreBuildMapValidationFailure=false;
                boolean checkBuildMap= false;

                // The process-data flags are read only for source-only promotion (promoteBinary
                // false) with the work-item-state parameter. Otherwise every validation failure
                // becomes a plain PromotionException.
                if (operationData != null && operationData instanceof RequireWorkItemStatesProcessDataParameter && !promoteBinary) {
                    ignoreBuildMapValidationFailure = ((RequireWorkItemStatesProcessDataParameter)operationData).reportValidationFailure();
                    checkBuildMap = ((RequireWorkItemStatesProcessDataParameter)operationData).isCheckBuildMap();
                }
                // The order sets precedence: an overrulable failure wins over the build-map
                // precondition, and that wins over the generic error.
                if (ignoreBuildMapValidationFailure && !promoteBinary) {
                    throw new PromotionPreconditionOverruleException(status.getMessage());
                }
                else if (checkBuildMap) {
                    throw new PromotionPreconditionException(status.getMessage());
                } else {
                    throw new PromotionException( status.getMessage());
        }

            }
            // Create the snapshot on the target stream
            IBaselineSet snapshot = null;
            // The snapshot is taken before delivery, so the target stream's state before the
            // promotion is kept. Preflight skips both steps and the snapshot stays null.
            if (!preflight) {
                snapshot = createSnapshot(targetStreamHandle, promotionBuildDefinition, workItemHandles, reporter);
                // Deliver the change sets
                deliverChangeSets(orderedChangeSets.toArray(new IChangeSet[orderedChangeSets.size()]), sourceStream, targetStream, workItemChangeSetMap,
                    reporter);
            }
            // Add the buildable files of the change sets already delivered to the target stream
            IVersionableHandle[] versionableHandles = buildableFileHandles.toArray(new IVersionableHandle[buildableFileHandles.size()]);
            // This call returns a new array, and impacted files are then added on top of it.
            // Reassign the result each time, or files will be lost.
            versionableHandles = collectBuildableFilesFromDeliveredChangeSets(deliveredChangeSets, targetStream, targetBuildDefinitionHandle,
                versionableHandles, platform);
            Set<UUID> allImpactedFileUUIDs = new HashSet<UUID>();
            // Impacted files are collected only when binaries are promoted. The UUIDs gathered
            // into allImpactedFileUUIDs are later written as build properties.
            if (includeImpacted && promoteBinary) {
                versionableHandles = collectImpactedBuildableFiles(totalChangeSetHandles, allImpactedFileUUIDs, excludedImpactedFiles, sourceBuildDefinitionHandle.getItemId(), versionableHandles, nonBuildableFileHandles, sourceStream, reporter);
            }
            if(reporter != null){
                reporter.reportPromotingBuildableFiles(Arrays.asList(versionableHandles));
            }
            debug("Number of buildable files: " + (versionableHandles == null ? "NULL" : versionableHandles.length));
            // Without buildable files no build is requested, even when promoteBinary is true. The
            // promotion event is then raised here, since no build will raise it.
            isPromotionBuildNeeded = promoteBinary && versionableHandles.length > 0;
            if (isPromotionBuildNeeded) {
                if (preflight) {
					// Preflight builds the same linked and impacted properties as a real run, but
					// only as a map inside the PromotionInfo sent to the reporter. The reporter is
					// surely non-null here, because preflight requires it.
					Map<String, String> promotionBuildProperties = new HashMap<String, String>();
					saveLinkedArtifactsInBuildProperties(linkedBuildableFileMap);
					Util.addBuildPropertiesToMap(
							saveLinkedArtifactsInBuildProperties(linkedBuildableFileMap),
							promotionBuildProperties);
					if (includeImpacted) {
						Util.addBuildPropertiesToMap(
								saveImpactedBuildableFilesInBuildProperties(allImpactedFileUUIDs),
								promotionBuildProperties);
					}
					PromotionInfo promotionInfo = generatePromotionInfo(
							versionableHandles, sourceBuildDefinitionHandle,
							targetBuildDefinitionHandle, promotionBuildProperties);
					reporter.reportPromotingOutputs(promotionInfo);
                } else {
                // Kick off Collect build
				List<IBuildProperty> additionalProperties = new ArrayList<IBuildProperty>(20);
					// When newProperties is supplied it fully replaces the definition's own
					// properties rather than merging with them. The promotion-specific properties
					// below are always added after either source.
					if (newProperties != null) {
						for (IBuildProperty property : newProperties) {
							additionalProperties.add(property);
						}
					} else {
						additionalProperties.addAll(promotionBuildDefinition
								.getProperties());
					}
					additionalProperties.add(BuildItemFactory.createBuildProperty(
							"team.enterprise.promotion.workitemPromotion", Boolean.TRUE.toString()));
					additionalProperties.add(BuildItemFactory.createBuildProperty(
							"team.enterprise.promotion.promotedWorkitems",
							PropertyParser.toString(workItemHandles)));
					additionalProperties.add(BuildItemFactory.createBuildProperty(
							"team.enterprise.promotion.promotedWorkItemIds",
							PropertyParser.toString(workItems)));
                additionalProperties.addAll(Util.convertBuildableFilesToProperties(versionableHandles, "team.enterprise.promotion.buildableFileList"));
                additionalProperties.addAll(saveLinkedArtifactsInBuildProperties(linkedBuildableFileMap));
                if (includeImpacted) {
                    additionalProperties.addAll(saveImpactedBuildableFilesInBuildProperties(allImpactedFileUUIDs));
                }
                if (reporter != null){
                    // The report data is cast to IWorkItem, so any reporter used on a real run
                    // must return the summary work item from getReportData.
                    IWorkItem summaryWorkItem = (IWorkItem)reporter.getReportData();
								additionalProperties.add(BuildItemFactory.createBuildProperty(
										"team.enterprise.promotion.summaryWorkItem", summaryWorkItem.getItemId()
												.getUuidValue()));
								additionalProperties.add(BuildItemFactory.createBuildProperty(
										"team.enterprise.promotion.summaryWorkItemId",
										String.valueOf(summaryWorkItem.getId())));
                }
							additionalProperties
									.add(BuildItemFactory.createBuildProperty(
											"team.enterprise.promotion.promotionUserUUID",
											getAuthenticatedContributor()
													.getItemId()
													.getUuidValue()));
                if (snapshot != null) {
								additionalProperties.add(BuildItemFactory.createBuildProperty(
										"team.enterprise.promotion.snapshotUUID", snapshot.getItemId()
												.getUuidValue()));
                }
                IBuildRequest request = requestBuild(promotionBuildDefinition, additionalProperties.toArray(
                    new IBuildProperty[additionalProperties.size()]), deletedProperties);
                // A null request is treated as a failure, so the catch block still clears the
                // cache and, because a build was needed, sends no change event.
                if (request == null) {
                    throw new TeamRepositoryException(Messages.PromotionService_Message_50E);
                } else if (reporter != null) {
                    ((WorkItemReport)reporter).reportOutputs(request.getBuildResult());
                }
            }
            } else if (!preflight){
                // Follow-ups are allowed only when no build is needed on a real run. This line
                // assumes operationData is non-null in that case.
                operationData.setCanRunFollowUps(true);
            }
        } catch (Throwable e) {
            EnterpriseThreadCache.clear();
            /*
             * create the event if preflight or not rebuild
             */
            try {
                // When a Collect build was requested, the event is left to that build, so none is
                // created here.
                if (preflight || !isPromotionBuildNeeded) {
                    int[] workItemIds = new int[workItems.size()];
                    for (int i = 0; i < workItems.size(); i++) {
                        workItemIds[i] = workItems.get(i).getId();
                    }
                    PromotionChangeEventHelper.createPromotionChangeEvent(promotionBuildDefinition, workItemIds,
                        preflight, isPromotionCompletedSuccessfully, true, null, getService(IChangeEventService.class));
                }
            } catch (Exception e1) {
                logger.warn("An error occurred while creating promotion change event", e1);
            }
            throw e;
        }
        isPromotionCompletedSuccessfully = true;
        EnterpriseThreadCache.clear();
        /*
         * create the event if preflight or not rebuild
         */
        try {
            // This is the success path of the same rule: the event is raised now only for
            // preflight or when no build follows.
            if (preflight || !isPromotionBuildNeeded) {
                int[] workItemIds = new int[workItems.size()];
                for (int i = 0; i < workItems.size(); i++) {
                    workItemIds[i] = workItems.get(i).getId();
                }
                PromotionChangeEventHelper.createPromotionChangeEvent(promotionBuildDefinition, workItemIds, preflight,
                    isPromotionCompletedSuccessfully, true, null, getService(IChangeEventService.class));
            }
        } catch (Exception e) {
            logger.warn("An error occurred while creating promotion change event", e);
        }
        finish(methodName);
    }

    /**
     * Query the build map for a set of UUIDs. It will return a IDataPage with two
     * columned data : UUID and SCMLocation
     *
     * @param uuids
     * the set of UUIDs for query
     *
     * @param buildDefinition
     * the build definition to query for scope
     * @return IDataPage
     * @throws TeamRepositoryException
     * when exceptions return
     */
    private IDataQueryPage queryForUUIDPaths(Set<UUID> uuids, UUID buildDefinition) throws TeamRepositoryException {
        // Returns rows of (buildable file UUID, SCM location) from build-map entries for the given
        // build definition that are neither temporary nor archived.
        BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        IPredicate filter = model.temporary()._isFalse()._and(model.archived()._isFalse()._and(
            model.buildDefinition().itemId()._eq(query.newUUIDArg())));
        // More than 100 UUIDs switch to a large-list predicate fed by an iterator, so the query is
        // not limited by the size of an inline IN list. Up to 100 are passed inline.
        if (uuids.size() > 100) {
            filter = filter._and(model.buildableFile().itemId()._inLargeList(new InListIteratorAdapter(
                uuids.iterator())));
        } else {
            filter = filter._and(model.buildableFile().itemId()._in(uuids.toArray(new UUID[0])));
        }
        query.filter(filter);
        query.select(model.buildableFile().itemId(), model.self().SCMLocation());
        // The build definition UUID fills the single UUID argument, and the page size is 512 rows.
        return getService(IQueryService.class).queryData(query, new Object[] { buildDefinition }, 512);
    }

    /**
     * Reads the project's resultWorkItem configuration and returns a WorkItemReport, or null when
     * disable="true". If there are several matching elements, the last one wins. If there is no
     * configuration, a report is created with null type and filed-against values.
     */
    private IPromotionReport createWorkItemReport(IProjectArea projectArea) throws TeamRepositoryException{
        WorkItemReport report = null;
        boolean disable = false;
        String resultWorkItemType = null;
        String resultWorkItemFiledAgainst = null;

        IProcessServerService service = (IProcessServerService)getService(IProcessServerService.class);
        IServerProcess serverProcess = service.getServerProcess(projectArea);
        IProcessConfigurationData data = serverProcess.getProjectConfigurationData("com.ibm.team.enterprise.process.configuration.promotion.resultWorkItem");
        if (data != null) {
            IProcessConfigurationElement[] elements = data.getElements();
            for (int i = 0; i < elements.length; i++) {
                IProcessConfigurationElement element = elements[i];

                if ("resultWorkItem".equals(element.getName())) {
                    disable = Boolean.parseBoolean( element.getAttribute("disable"));
                    resultWorkItemType = element.getAttribute("workItemTypeId");
                    resultWorkItemFiledAgainst = element.getAttribute("workItemFiledAgainst");
                }
            }

        }

        if (!disable) {
            report = new WorkItemReport(projectArea, getService(IWorkItemServer.class), getService(ILinkService.class),
                getService(IRepositoryItemService.class), getService(IImpersonationService.class), getAuthenticatedContributor()
                , resultWorkItemType, resultWorkItemFiledAgainst, true);
        }
        return report;
    }
 
    /**
	 * Queries the Links service for work item hyperlinks related to the specified work items, and adds
	 * URIReference items to the list of versionables if they are valid versionable URI references.
	 * 
	 * @param buildableFileHandles		List of selected versionables (updated).
	 * @param workItemHandles			Work item handles for selected work items.
	 * @param sourceStream				Source stream.
	 * @param linkedBuildableFileMap	Map of linked buildable file handles and states (updated).
	 * @param reporter					An 'IPromotionReport' implementation that captures the preflight report.
	 * @throws TeamRepositoryException
	 */
	private void collectLinkedBuildableFiles(List<IVersionableHandle> buildableFileHandles, IWorkItemHandle[] workItemHandles, IWorkspace sourceStream, Map<UUID, IVersionable> linkedBuildableFileMap, IPromotionReport reporter) throws TeamRepositoryException {
		// turn into set for quick lookups of existing versionables so only new versionables have full analysis
		// requires overriding equals() in the item handles passed to set operations
		Set<IVersionableHandle> allVersionables = new ItemHandleAwareHashSet(buildableFileHandles);
		// loop through all the work items from the change set list
		for (IWorkItemHandle workItemHandle : workItemHandles) {
			// One reference per work item is built and used as the link endpoint for the
			// related-artifact query.
			IReference reference = IReferenceFactory.INSTANCE.createReferenceToItem(workItemHandle);
			ILinkService linkService = (ILinkService)getService(ILinkService.class);
			// get all relatedartifact work item links
			ILink[] links = linkService.findAuditableLinksByNameByEndpoint("com.ibm.team.workitem.linktype.relatedartifact", reference);
			List<IReference> topLevelRefs = new ArrayList<IReference>(links.length);
			// loop through the links
			for (ILink link : links) {
				IReference linkReference = link.getTargetRef();
				// process links of type URIReferences that are versionable Items
				if (linkReference.isURIReference()) {
					URI uri = ((IURIReference)linkReference).getURI();
					// get the buildable file represented by the URIReference and process
					// to add to list of versionables for impact analysis
					IVersionableHandle bf = getBuildableFileFromURI(uri, sourceStream);
					// The set add both filters duplicates and records the new file, so a file
					// linked from several work items is added and reported only once, for the
					// first work item met.
					if (bf != null && allVersionables.add(bf)) {
						buildableFileHandles.add(bf);
						// Only fetched versionables are recorded in the map; a bare handle is
						// added to the list but not the map.
						if (bf instanceof IVersionable) {
							linkedBuildableFileMap.put(bf.getItemId(), (IVersionable)bf);
						}
						// if reporting preflight validation info then add to map of work items associated to buildable file
						if (reporter != null && reporter.isPreflight()) {
							reporter.reportBuildableFileWorkItemInfo(bf, workItemHandle);
						}
					}
				}
			}
		}
	}

	
	/**
	 * Collect the buildable files impacted by changes in the specified change sets.
	 * 
	 * @param changeSetHandles		Change set handles.
	 * @param allImpactedFileUUIDs	Accumulated set of impacted file UUIDs (updated).
	 * @param excludedImpactedFiles Array of excluded file UUIDs as strings.
	 * @param sourceBuildUUID		UUID of the source build snapshot from which the selection list originated.
	 * @param versionableHandles	Selected versionables.	
	 * @param nonBuildableFileHandles List of non-buildable versionables in change sets.
	 * @param sourceStream			Source stream.
	 * @param reporter				An 'IPromotionReport' implementation that captures the preflight report.
	 * @return						Combined array of selected versionables including impacted files.
	 * @throws TeamRepositoryException
	 */
	private IVersionableHandle[] collectImpactedBuildableFiles(IChangeSetHandle[] changeSetHandles, Set<UUID> allImpactedFileUUIDs, String[] excludedImpactedFiles, UUID sourceBuildUUID, IVersionableHandle[]  versionableHandles, Set<IVersionableHandle> nonBuildableFileHandles, IWorkspace sourceStream, IPromotionReport reporter) throws TeamRepositoryException {
		
		// With nothing selected and no non-buildable files, no change item can pass the
		// containsUUID filter below, so the input array is returned unchanged and no service is
		// touched.
		if (versionableHandles.length == 0 && nonBuildableFileHandles.size() == 0) {
			return versionableHandles;
		}
		
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);

		// Get delta from source only
		Set<UUID> addedUUIDs = new HashSet<UUID>();
		Set<UUID> changedUUIDs = new HashSet<UUID>();
		Map<UUID, List<UUID>> changedFiles = new HashMap<UUID, List<UUID>>();
		for (IChangeSetHandle changeSetHandle : changeSetHandles) {
			IChangeSet changeSet = (IChangeSet) itemService.fetchItem(changeSetHandle, IRepositoryItemService.COMPLETE);
			ConfigurationUtility configUtil = new ConfigurationUtility(changeSet.getComponent(),	(IScmService)getService(IScmService.class), (IServerSideVersionedContentService)getService(IServerSideVersionedContentService.class), sourceStream, (IRepositoryItemService)getService(IRepositoryItemService.class));
			List<IChange> changes = changeSet.changes();
			for (IChange change : changes) {
				int changeKind = change.kind();
				// A change kind of zero carries no add, modify or delete bits and is skipped
				// before any fetch is made.
				if (changeKind == 0) {
					continue;
				}
				UUID itemUUID = change.item().getItemId();
				// Only items that are part of the promotion selection, either as selected
				// versionables or as non-buildable files, are considered; other changes in the
				// same change set are ignored.
				if (!containsUUID(itemUUID, versionableHandles, nonBuildableFileHandles)) {
					continue;
				}
				// A deleted item has no after state, so the before state is fetched instead,
				// letting its language definition still be checked.
				IVersionable versionable = getVersionableCacheUtility().fetchVersionable(configUtil, (change.afterState() == null) ? change.beforeState() : change.afterState());
				if (versionable != null) {
					ILanguageDefinition ld = getLanguageDefinition(versionable);
					// A language definition that turns off impact calculation removes the item
					// from both the added and changed sets, so it never drives the impacted-files
					// query.
					if (ld != null && !ld.isCalculateImpacts()) {
						if (reporter != null) {
							reporter.reportSkippedImpactCalculation(versionable.getName(), ld);
						}
						continue;
					}
				}
				// Bit 1 marks an addition. Added files are kept apart because a new file has no
				// earlier build map entries to match against.
				if ((changeKind & 1) != 0) {
					addedUUIDs.add(itemUUID);
				} else if ((changeKind & 0x10) == 0) {
					IVersionableHandle state = change.afterState();
					if (state != null) {
						// One item may be changed in several change sets, so every after state id
						// is collected per item, for example two change sets on one file give a
						// list of two state ids.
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
		}

		// if files have been added remove it from the lists below
		changedUUIDs.removeAll(addedUUIDs);
		changedFiles.keySet().removeAll(addedUUIDs);
		// a quick list of all the changed states to throw into the query
		Set<UUID> tempChangedFileStates = new HashSet<UUID>();
		for (List<UUID> states : changedFiles.values()) {
			tempChangedFileStates.addAll(states);
		}

		// Get files which were impacted
		Set<UUID> impactedFileUUIDs = new HashSet<UUID>();

		// The query runs only when something was changed; a selection made only of additions
		// yields no impacted files from this step.
		if (changedUUIDs.size() > 0) {
			IQueryService queryService = (IQueryService)getService(IQueryService.class);
			IDataQuery query = BuildMapQueries.getImpactedFilesQueryMatchingStates(changedUUIDs, tempChangedFileStates);
			if (query != null) {
				// Results are read in pages of 512 rows; the loop keeps fetching with the page
				// token until hasNext is false, so no row past the first page is lost.
				IDataQueryPage result = queryService.queryData(query, new Object[] {sourceBuildUUID}, 512);
				while (true) {
					for (int i = 0; i < result.getSize(); i++) {
						impactedFileUUIDs.add(result.getRow(i).getUUID(0));
					}
					if (!result.hasNext())
						break;
					result = (IDataQueryPage) queryService.fetchPage(result.getToken(), result.getNextStartPosition(), 512);
				}				
			}
		}

		// Collect parser outputs of impacted files
		if (impactedFileUUIDs.size() > 0) {
			// Files the user selected directly are passed as non-impacted, so they are not counted
			// again as impacted, though their outputs are still followed.
			Set<UUID> nonImpactedFiles = new HashSet<UUID>(versionableHandles.length);
			for (IVersionableHandle handle : versionableHandles) {
				nonImpactedFiles.add(handle.getItemId());
			}
			gatherImpactedParserOutputs(impactedFileUUIDs, sourceBuildUUID, nonImpactedFiles, allImpactedFileUUIDs, reporter);
			// Remove files explicitly excluded by user
			if (excludedImpactedFiles != null &&  excludedImpactedFiles.length > 0) {
				// Exclusions are applied after the recursive gather so that a file reached only
				// through an excluded file's outputs is still kept; only the listed UUIDs
				// themselves are removed.
				if (allImpactedFileUUIDs.size() > 0) {
					for (String excluded : excludedImpactedFiles) {
						allImpactedFileUUIDs.remove(UUID.valueOf(excluded));
					}
				}
			}
		}

		debug("Total number of impacted files: " + allImpactedFileUUIDs.size()); //$NON-NLS-1$
		// Include impacted UUIDs into versionable array to be delivered
		if (allImpactedFileUUIDs.size() > 0) {
			// Get list of versionables already selected by the user for promotion
			Set<IVersionableHandle> itemAwareHandleSet = new ItemHandleAwareHashSet(Arrays.asList(versionableHandles));
			for (UUID uuid : allImpactedFileUUIDs) {
				// Impacted files are added as handles with no state id; each is known only by item
				// id at this point.
				IVersionableHandle handle = (IVersionableHandle)IFileItem.ITEM_TYPE.createItemHandle(uuid, null);
				itemAwareHandleSet.add(handle);
			}
			versionableHandles = itemAwareHandleSet.toArray(new IVersionableHandle[itemAwareHandleSet.size()]);
		}

		return versionableHandles;
	}

	/**
	 * Does the list of VersionableHandles contain the given UUID?
	 * 
	 * @param uuid UUID of file item
	 * @param versionableHandles Array of VersionableHandles
	 * @param nonBuildableFiles	List of non-buildable versionables in change sets.
	 * @return Result of operation
	 */
	private boolean containsUUID(UUID uuid, IVersionableHandle[] versionableHandles, Set<IVersionableHandle> nonBuildableFiles) {
		// Both collections are scanned linearly, so cost grows with the size of the selection for
		// every change examined.
		for (int i = 0; i < versionableHandles.length; i++) {
			if (uuid.equals(versionableHandles[i].getItemId())) {
				return true;
			}
		}
		for (IVersionableHandle handle : nonBuildableFiles) {
			if (uuid.equals(handle.getItemId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recursively add impacted non-promoted parser outputs.
	 * 
	 * @param impactedFileUUIDs
	 * @param buildUUID UUID of promotion source build
	 * @param allNonImpactedFiles Set of UUIDs of files included in promotion but not considered impacted
	 * @param allImpactedFileUUIDs  Accumulated set of impacted parser outputs.
	 * @param reporter				An 'IPromotionReport' implementation that captures the preflight report.
	 * @throws TeamRepositoryException
	 */
	private void gatherImpactedParserOutputs(Set<UUID> impactedFileUUIDs, UUID buildUUID, Set<UUID> allNonImpactedFiles, Set<UUID> allImpactedFileUUIDs, IPromotionReport reporter) throws TeamRepositoryException {
		Set<UUID> additionalFiles = new HashSet<UUID>();
		IBuildMapService buildMapService = (IBuildMapService) getService(IBuildMapService.class);
		IRepositoryItemService repoItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IQueryService queryService = (IQueryService)getService(IQueryService.class);
		ISystemDefinitionModelService modelService = (ISystemDefinitionModelService) getService(ISystemDefinitionModelService.class);

		for (UUID uuid : impactedFileUUIDs) {
			// Files in the list of non-impacted files are not added to the impacted list, but their outputs are still examined;
			// other files already in the impacted list are skipped
			if (!allNonImpactedFiles.contains(uuid) && !allImpactedFileUUIDs.add(uuid)) {
				continue;
			}
			IBuildMapHandle handle = buildMapService.getBuildMapHandle(uuid, buildUUID);
			// A file with no build map in the source build has no recorded outputs to follow.
			if (handle == null) {
				continue;
			}
			IBuildMap bm = buildMapService.fetch(handle);
			IItem[] outputs = Utils.getItemsFromRepository(repoItemService, bm.getOutputs().toArray(new IOutputBuildFileHandle[bm.getOutputs().size()]),
					IRepositoryItemService.COMPLETE);
			if (outputs == null ||  outputs.length == 0) {
				continue;
			}
			boolean calculateImpactsOfOutputs = true;
			UUID languageDefUUID = bm.getLanguageDefinitionUUID();
			ILanguageDefinition langDef = null;
			// get the state id instead of item id from the build map as this is the version we want
			if (languageDefUUID != null) {
				// The build map's stored state id is used so the language definition version that
				// built the file is read, not the current one; a null state gives a handle with no
				// state.
				UUID languageDefRevision = (bm.getLanguageDefinitionStateUUID() == null) ? null : bm.getLanguageDefinitionStateUUID();
				ILanguageDefinitionHandle langHandle = (ILanguageDefinitionHandle)ILanguageDefinition.ITEM_TYPE.createItemHandle(languageDefUUID, languageDefRevision);
				langDef = (ILanguageDefinition) modelService.fetchDefinition(langHandle, null);
				if (langDef != null) {
					calculateImpactsOfOutputs = langDef.isCalculateImpacts();
				}
			}
			if (!calculateImpactsOfOutputs && reporter != null) {
				IInputBuildFile self = (IInputBuildFile) repoItemService.fetchItem(bm.getSelf(), IRepositoryItemService.COMPLETE);
				String fileName = self.getPathName();
				// Only the last path segment is shown in the report, for example "src/a/b.cbl" is
				// reported as "b.cbl".
				int lastSlash = fileName.lastIndexOf('/');
				if (lastSlash != -1) {
					fileName = fileName.substring(lastSlash+1);
				}
				reporter.reportSkippedImpactCalculation(fileName, langDef);
			}
			if (calculateImpactsOfOutputs) {
				for (IItem outputItem : outputs) {
					IOutputBuildFile output = (IOutputBuildFile) outputItem;
					// Only outputs that can be consumed as source, such as generated copybooks,
					// can impact other files, so the rest are not queried.
					if (output.isConsumableAsSource()) {
						IDataQueryPage result = BuildMapQueries.queryParserOutputFiles(queryService, buildUUID, output);
						while (true) {
							for (int i = 0; i < result.getSize(); i++) {
								additionalFiles.add(result.getRow(i).getUUID(0));
							}
							if (!result.hasNext()) {
								break;
							}
							result = (IDataQueryPage) queryService.fetchPage(result.getToken(), result.getNextStartPosition(), 512);
						}
					}
				}
			}
		}
		// Files found through outputs are processed in a further call, one level per call, until a
		// level yields nothing new.
		if (additionalFiles.size() > 0) {
			gatherImpactedParserOutputs(additionalFiles, buildUUID, allNonImpactedFiles, allImpactedFileUUIDs, reporter);
		}
	}

	/**
	 * Convert URI to a buildable file.
	 * 
	 * @param uri		URI to be created.
	 * @param sourceStream	Source stream.
	 * @return			Versionable representing the URI.
	 * @throws TeamRepositoryException
	 */
	private IVersionableHandle getBuildableFileFromURI(URI uri, IWorkspace sourceStream) throws TeamRepositoryException {
		// URI you will see in RTC
		// resource/itemPath/com.ibm.team.scm.Versionable/build/calculator/calculator.a?component=_2DyEwLZoEdyuW9XBnINkcw
		// older style URI
		// file?workspaceItemId=_koC99MV3EdyhkaHY4YMU1A&componentItemId=_DEkgELZnEdyuW9XBnINkcw&itemType=com.ibm.team.filesystem.FileItem&itemId=_lBYrtsV3EdyhkaHY4YMU1A&resolve=resolve&stateId=_nKRRMcV3EdyhkaHY4YMU1A

		String uriString = uri.toString();
		// A match at index zero is not accepted, so the itemPath marker must follow some prefix in
		// the URI.
		if (uriString.indexOf("resource/itemPath/com.ibm.team.scm.Versionable/") > 0) { //$NON-NLS-1$
			Location location = Location.location(uri);
			String path = location.getPath();

			Map<String, String[]> queryParms = location.getQueryParms();
			// A URI of this form without a component parameter makes the map return null here and
			// the lookup throws.
			String componentUri = queryParms.get("component")[0]; //$NON-NLS-1$
			IComponent component = null;
			try {
				component = (IComponent) getItem(componentUri, "itemOid/com.ibm.team.scm.Component/"); //$NON-NLS-1$
			} catch (TeamRepositoryException e) {
				// A component that cannot be fetched makes the link unusable, so the link is
				// ignored rather than failing the whole collection.
				return null;
			}
			String[] pathSegments = getPathSegments(path);

			ConfigurationUtility config = new ConfigurationUtility(component,
					(IScmService)getService(IScmService.class), (IServerSideVersionedContentService)getService(IServerSideVersionedContentService.class), sourceStream);
			try {
				IVersionableHandle versionableHandle = config.resolvePathFromRoot(pathSegments);
				if (versionableHandle == null) {
					return null;
				}

				IVersionable versionable = getVersionableCacheUtility().fetchVersionable(config, versionableHandle);
				// Linked files that resolve but are not buildable are dropped, so only buildable
				// files reach impact analysis.
				if (!isBuildableFile(versionable)) {
					return null;
				}

				return versionable;
			} catch (ComponentNotInWorkspaceException e) {
				return null;
			} catch (ItemNotFoundException e) {
				// A path that no longer resolves in the stream is logged and skipped instead of
				// stopping the promotion.
				logger.info(NLS.bind(Messages.PromotionService_LinkedFileNotFound, uriString));
				return null;
			}
		}

		if (uriString.indexOf("workspaceItemId") > 0 && uriString.indexOf("componentItemId") > 0) { //$NON-NLS-1$ //$NON-NLS-2$
			String itemType = extractArgument(uriString, "itemType"); //$NON-NLS-1$
			// In the older URI form only file items are accepted; a missing itemType parameter
			// yields an empty string and is also rejected.
			if (!itemType.equals("com.ibm.team.filesystem.FileItem")) { //$NON-NLS-1$
				return null;
			}

			String componentId = extractArgument(uriString, "componentItemId"); //$NON-NLS-1$
			String fileId = extractArgument(uriString, "itemId"); //$NON-NLS-1$
			IFileItemHandle fileItemHandle = (IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(fileId), null);

			IComponent component = null;
			try {
				component = (IComponent) getItem(componentId, "itemOid/com.ibm.team.scm.Component/"); //$NON-NLS-1$
			} catch (TeamRepositoryException e) {
				return null;
			}

			ConfigurationUtility config = new ConfigurationUtility(component,
					(IScmService)getService(IScmService.class), (IServerSideVersionedContentService)getService(IServerSideVersionedContentService.class), sourceStream);
			try {
				IVersionable versionable = getVersionableCacheUtility().fetchVersionable(config, fileItemHandle);
				if (!isBuildableFile(versionable)) {
					return null;
				}

				return versionable;
			} catch (ComponentNotInWorkspaceException e) {
				return null;
			}
		}
		return null;
	}

	private String[] getPathSegments(String path) {
		return path.split("/"); //$NON-NLS-1$
	}

	private String extractArgument(String uri, String name) {
		int index = uri.indexOf("&" + name + "="); //$NON-NLS-1$ //$NON-NLS-2$
		// The name must be preceded by an ampersand, so a parameter in first position after the
		// question mark is never found and an empty string is returned.
		if (index < 0)
			return ""; //$NON-NLS-1$
		int indexOfNextArg = uri.indexOf("&", index + 1); //$NON-NLS-1$
		if (indexOfNextArg > 0) {
			// The value starts after the ampersand, the name and the equals sign, hence the offset
			// of name length plus two; for "&itemId=_x&..." the value is "_x".
			return uri.substring(index + name.length() + 2, indexOfNextArg);
		}
		return uri.substring(index + name.length() + 2);
	}

	/**
	 * Return an item based on the item's UUID with the type of the item
	 * represented by the specified item type. An item URI can have the following form:
	 *  1. <scheme>://[host]/resource/itemOid/<type>/<uuid>
	 *      
	 * @param itemURI		The URI of the item.
	 * @param oidPrefix		The prefix of the item type (ie. for Component: 'itemOid/com.ibm.team.scm.Component/')
	 * @return an IItem representing the item
	 * @throws TeamRepositoryException
	 */
	private IItem getItem(String itemURI, String oidPrefix) throws TeamRepositoryException {
		// A bare value of 23 characters is given the type prefix so it can be parsed as an item
		// location; longer values are taken as full item URIs.
		if (!itemURI.startsWith(oidPrefix) && itemURI.length() == UUID_LEN) {
			itemURI = oidPrefix + itemURI;
		}
		try {
			Location loc = Location.location(new URI(itemURI));
			IRepositoryItemService itemSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
			return itemSvc.fetchItem(loc.getItemHandle(), IRepositoryItemService.COMPLETE);
		} catch (URISyntaxException e) {
			// A malformed URI is rethrown as a repository exception so callers handle it like any
			// other lookup failure.
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * This deliverChangeSets method will only complete the delivery of change
	 * sets to a target stream.
	 *
	 * @param changeSets				Change sets being promoted.
	 * @param sourceStream				Source stream.
	 * @param targetStream				Target stream.
	 * @param workItemChangeSetMap		Map of work items to relevant change sets.
	 * @param report					An 'IPromotionReport' implementation that captures the preflight report.
	 * @throws TeamRepositoryException
	 */

	protected void deliverChangeSets(IChangeSet[] changeSets, IWorkspace sourceStream, IWorkspace targetStream, ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap, IPromotionReport report) throws TeamRepositoryException {
		final String methodName = "deliverChangeSets"; //$NON-NLS-1$
		start(methodName);

		IScmService scmService = (IScmService)getService(IScmService.class);


		try {
			debug("delivering change sets: " + (changeSets == null ? "NULL" : changeSets.length)); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				// The promotion context flag is cleared in the finally block so a failed delivery
				// never leaves it set for later deliveries on this thread.
				DeliveryContext.setInPromotionContext();
				//deliver change sets to target stream
				scmService.deliverCombined(sourceStream, null, targetStream, new IBaselineHandle[0], changeSets, null, null, null, null);
			} finally {
				DeliveryContext.setOutOfPromotionContext();
			}
			if (report != null) {
				report.reportChangeSetsDelivered(changeSets);
			}

		} catch (GapException e) {
			// On a gap the details are reported and the exception is rethrown with a message built
			// from the work item map; the finish trace call is then skipped.
			reportGapDetails(report, changeSets, targetStream);
			error(methodName, e);
			throw new TeamRepositoryException(composeGapExceptionMessageOnDeliver(e, changeSets, sourceStream, workItemChangeSetMap), e);
		}

		finish(methodName);
	}

	/**
	 * This method checks the specified change set list is in the specified
	 * workspace. If there are change sets which are not in the workspace, this
	 * method returns them.
	 *
	 * @param changeSets change set list to be checked
	 * @param stream stream which could have the given change sets.
	 * @param missingChangeSets missing change sets
	 * @param reporter				An 'IPromotionReport' implementation that captures the preflight report.
	 * @return true, if all change sets are in the specified workspace.
	 * @throws TeamRepositoryException
	 */
	private boolean areAllChangeSetsInWorkspace(IChangeSet[] changeSets,
			IWorkspace stream, List<IChangeSet> missingChangeSets, IPromotionReport reporter)
					throws TeamRepositoryException {

		final IChangeSetHandle[] existingChangeSets = ((IScmService)getService(IScmService.class)).changeSetsInWorkspace(stream, changeSets, null, null);
		// Comparing counts assumes the returned array has no duplicates; only when the counts
		// differ is each change set checked and the missing ones collected.
		boolean areAllIn = existingChangeSets.length == changeSets.length;
		if(! areAllIn) {
			for(IChangeSet changeSet : changeSets){
				if(! Util.containsChangeSet(existingChangeSets, changeSet)) {
					missingChangeSets.add(changeSet);
					// Missing change sets are always added to the caller's list, but reported only
					// in a preflight run.
					if (reporter != null && reporter.isPreflight()) {
						reporter.reportChangeSetValidation(changeSet, new ChangeSetNotInStreamErrorInfo(Messages.PromotionReport_ERR_CHANGESET_NOT_IN_STREAM, stream));
					}
				}
			}
		}
		return areAllIn;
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

	private boolean areAllChangeSetComponentsInWorkspace(IChangeSet[] changeSets, IWorkspace workspace, List<IComponent> missingComponents,
			List<IChangeSet> changeSetsInMissingComponent, IPromotionReport reporter) throws TeamRepositoryException
	{
		ItemHandleAwareHashSet<IComponentHandle> components = new ItemHandleAwareHashSet<IComponentHandle>();
		IComponentHandle[] componentsInWorkspace = ((IScmService) getService(IScmService.class)).getComponentsForWorkspace(workspace, null);
		for (IComponentHandle component : componentsInWorkspace)
		{
			components.add(component);
		}
		ItemHandleAwareHashMap<IComponentHandle, IComponent> resolvedComponents = new ItemHandleAwareHashMap<IComponentHandle, IComponent>();
		for (IChangeSet changeSet : changeSets)
		{
			if (!components.contains(changeSet.getComponent()))
			{
				changeSetsInMissingComponent.add(changeSet);
				// Each missing component is fetched and added to missingComponents only once,
				// however many change sets belong to it. The reporter still receives one entry for
				// every change set.
				IComponent component = resolvedComponents.get(changeSet.getComponent());
				if (component == null)
				{
					component = (IComponent) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(changeSet.getComponent(),
							IRepositoryItemService.COMPLETE);
					resolvedComponents.put(changeSet.getComponent(), component);
					missingComponents.add(component);
				}
				// Per-change-set errors are reported only during a preflight run. Otherwise the
				// caller relies on the two output lists.
				if (reporter != null && reporter.isPreflight())
				{
					reporter.reportChangeSetValidation(changeSet, new ComponentNotInStreamErrorInfo(Messages.PromotionReport_ERR_COMPONENT_NOT_IN_STREAM,
							component, workspace));
				}
			}
		}
		// Returns true only when no change set lies outside the workspace's components.
		// changeSetsInMissingComponent is supplied by the caller and may already hold entries, so
		// a list that was not empty beforehand makes this method return false.
		return changeSetsInMissingComponent.isEmpty();
	}

	private boolean getChangeSetsCausingGaps(IChangeSet[] changeSets, IWorkspace sourceStream, IWorkspace targetStream,
	        ItemHandleAwareHashMap<IChangeSet, List<IChange>> gapErrorChangeSets) throws TeamRepositoryException
	{
		// Group the delivered change sets by component
		Map<UUID, List<IChangeSet>> changeSetsByComponent = new HashMap<UUID, List<IChangeSet>>();

		for (IChangeSet cs : changeSets)
		{
			List<IChangeSet> componentChangeSets = changeSetsByComponent.get(cs.getComponent().getItemId());
			if (componentChangeSets == null)
			{
				componentChangeSets = new ArrayList<IChangeSet>();
				changeSetsByComponent.put(cs.getComponent().getItemId(), componentChangeSets);
			}
			componentChangeSets.add(cs);
		}
		// for each gap report (for each component), loop through the gapFiller change sets and find the ones not among the delivered change sets;
		// the delivered change sets following such a filler that touch the same items are the ones causing gaps
		int totalCount = 0;
		IGapFillingChangeSetsReportList gapReportList = ((IScmQueryService) getService(IScmQueryService.class)).findChangeSetsToAcceptToFillGap(
		        targetStream, changeSets, null);
		for (IGapFillingChangeSetsReport gapReport : gapReportList.getReports())
		{
			List<IChangeSetHandle> gapFilledChangeSets = gapReport.getChangeSets();
			totalCount += gapFilledChangeSets.size();
			List<IChangeSet> origChangeSets = changeSetsByComponent.get(gapReport.getComponent().getItemId());
			// A report longer than the delivered sets of its component means fillers were added;
			// equal sizes mean this component has no gap and is skipped.
			if (origChangeSets != null && gapFilledChangeSets.size() > origChangeSets.size()) // missing changesets have been added to fill gap
			{
				for (int i = 0; i < gapFilledChangeSets.size(); i++)
				{
					IChangeSetHandle gapFilledHandle = gapFilledChangeSets.get(i);
					// A handle not found among the delivered sets of this component is a filler
					// that the delivery would have to accept as well.
					if (findChangeSetFromHandle(origChangeSets, gapFilledHandle) == null) // missing changeset
					{
						IChangeSet gapFilledChangeSet = (IChangeSet) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(
						        gapFilledHandle, IRepositoryItemService.COMPLETE);
						// Fetch all the versionable handles of the gap filler in one shot
						List<IVersionableHandle> gapFillerVersionableHandles = getAllVersionablesFromChangeSet(gapFilledChangeSet);
						// A filler with no versionable handles cannot share an item with a
						// delivered change, so it is skipped.
						if (gapFillerVersionableHandles.size() > 0)
						{
							// Scan all changesets after this gap filler
							for (int j = i + 1; j < gapFilledChangeSets.size(); j++)
							{
								IChangeSetHandle nextHandle = gapFilledChangeSets.get(j);
								IChangeSet origChangeSet = findChangeSetFromHandle(origChangeSets, nextHandle);
								if (origChangeSet != null) // a delivered changeset, find its changes touching the filler's items
								{
									for (IChange change : origChangeSet.changes())
									{
										IVersionableHandle versionableHandle = getVersionableHandle(change);
										if (versionableHandle != null && isVersionableHandleInList(versionableHandle, gapFillerVersionableHandles))
										{
											List<IChange> changes = gapErrorChangeSets.get(origChangeSet);
											if (changes == null)
											{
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
		}
		// totalCount sums every change set the gap reports return, fillers included, so it exceeds
		// the number delivered only when at least one filler was added; an equal count means the
		// reports held nothing beyond the delivered sets.
		if (totalCount > changeSets.length) // we've found our changeSets causing gap errors
		{
			return true;
		}
		return false;
	}

	private IChangeSet findChangeSetFromHandle(List<IChangeSet> changeSets, IChangeSetHandle handle)
	{
		UUID uuid = handle.getItemId();
		for (IChangeSet cs : changeSets)
		{
			if (uuid.equals(cs.getItemId()))
			{
				return cs;
			}
		}
		return null;
	}

    /**
     * Validate the result of deliver preview and provide a map containing the failure status and the change set.
     * The change set in the failure status may be null in case of exception.
     */
	private Map<IStatus, IChangeSet> validateDeliveringChangeSets(IChangeSet[] changeSets, IWorkspace sourceStream, IWorkspace targetStream,
	        ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap, IPromotionReport report)
	{
		Map<IStatus, IChangeSet> resultMap = new HashMap<IStatus, IChangeSet>();
		if(changeSets.length == 0) {
		    return resultMap;
		}
		IScmService scmService = ((IScmService) getService(IScmService.class));

		// Preview the delivery; gap errors are collected first, then a combined update detects file conflicts
		DeliveringPreviewResult deliverPreviewResult = deliverPreview(changeSets, sourceStream, targetStream);
		boolean hasGaps = deliverPreviewResult.introduceGap;
		try
		{
			ItemHandleAwareHashMap<IChangeSet, List<IChange>> gapErrorChangeSets = new ItemHandleAwareHashMap<IChangeSet, List<IChange>>();
			if (hasGaps)
			{
				// The preview only reports that a gap exists; this step narrows it down to the
				// delivered change sets that touch a filler's items. It can clear hasGaps when the
				// reports contain no fillers.
				hasGaps = this.getChangeSetsCausingGaps(changeSets, sourceStream, targetStream, gapErrorChangeSets);
			}
			if (hasGaps)
			{
				reportGapDetails(report, changeSets, targetStream);
				// A delivered change set that is not linked to any filler item is absent from
				// gapErrorChangeSets and gets no gap status, even when hasGaps is true.
				IConsolidatedChangesReport changesetReport = scmService.getConsolidatedChanges((IChangeSetHandle[]) gapErrorChangeSets.keySet().toArray(
				        new IChangeSet[gapErrorChangeSets.keySet().size()]), IPagedFetchDescriptor.FACTORY.maxEntries(2048), null);
				for (IChangeSet cs : gapErrorChangeSets.keySet())
				{
					String fileList = ""; //$NON-NLS-1$
					for (IConsolidatedChangesComponentReport componentReport : changesetReport.getReports())
					{
						if (cs.getComponent().getItemId().equals(componentReport.getComponentId()))
						{
							for (IChange change : gapErrorChangeSets.get(cs))
							{
								// The consolidated report is fetched with at most 2048 entries.
								// Items outside that page may be missing from the file list.
								IConsolidatedItemChanges changeReport = componentReport.getChangesReport(change.item().getItemId());
								for (String itemName : changeReport.getNames())
								{
									// Null names are skipped so that the word "null" never appears
									// in the list. Each name is followed by a newline, so the list
									// always ends with one.
									if (itemName != null)
									{
										fileList += itemName + '\n';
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
		}
		catch (TeamRepositoryException tre)
		{
			debug("Exception found when finding gap errors", tre); //$NON-NLS-1$
			// The status is stored with a null change set, which the contract above allows. Each
			// Status is a distinct key, so several failures can sit in the map together.
			IStatus status = new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", tre.getLocalizedMessage(), tre); //$NON-NLS-1$
			resultMap.put(status, null);
		}

		// Skip the combined update when the preview already reported conflicts
		if (!deliverPreviewResult.hasConflictAtSource && !deliverPreviewResult.introduceConflictAtTarget)
		{
			try
			{
				// Put the components in a map to avoid duplicates
				Map<UUID, IComponentHandle> componentMaps = new HashMap<UUID, IComponentHandle>();
				for (IChangeSet changeSet : changeSets)
				{
					IComponentHandle componentHandle = changeSet.getComponent();
					UUID componentUUID = componentHandle.getItemId();
					if (!componentMaps.containsKey(componentUUID))
					{
						componentMaps.put(componentUUID, componentHandle);
					}
				}
				ItemHandleAwareHashMap<IChangeSet, List<IChange>> conflictChangeSets = new ItemHandleAwareHashMap<IChangeSet, List<IChange>>();
				// The combined update is requested once for each distinct component of the
				// delivered sets. Without the map, a component shared by several change sets would
				// be passed more than once.
				IAcceptCombinedUpdateReport conflictReport = scmService.prepareAcceptCombinedUpdateReport(targetStream, sourceStream, null,
				        96, componentMaps.values().toArray(new IComponentHandle[componentMaps.values().size()]), null, null);
				IUpdateReport updateReport = conflictReport.getUpdateReport();
				if (updateReport.hasErrors())
				{
					for (IItemConflictReport conflict : updateReport.conflicts())
					{
						// A conflict is matched to the delivered change whose after state, or
						// whose item when there is no after state, has both the same item id and
						// the same state id. Matching on item id alone could blame an older
						// version.
						IVersionableHandle conflictHandle = conflict.getProposedContributorState();
						// Find the changeset containing this version handle (match both item and stateId)
						boolean added = false;
						for (IChangeSet cs : changeSets)
						{
							for (IChange change : cs.changes())
							{
								IVersionableHandle state = change.afterState();
								if (state == null)
								{
									state = change.item();
								}
								if (state.sameItemId(conflictHandle))
								{
									if (state.sameStateId(conflictHandle))
									{
										added = true;
										List<IChange> changes = conflictChangeSets.get(cs);
										if (changes == null)
										{
											changes = new ArrayList<IChange>();
											conflictChangeSets.put(cs, changes);
										}
										changes.add(change);
										break;
									}
								}
							}
							if (added)
							{
								break;
							}
						}
					}
					IConsolidatedChangesReport changesetReport = scmService.getConsolidatedChanges((IChangeSetHandle[]) conflictChangeSets.keySet()
					        .toArray(new IChangeSet[conflictChangeSets.keySet().size()]), IPagedFetchDescriptor.FACTORY.maxEntries(2048), null);
					for (IChangeSet cs : conflictChangeSets.keySet())
					{
						String fileList = ""; //$NON-NLS-1$
						for (IConsolidatedChangesComponentReport componentReport : changesetReport.getReports())
						{
							if (cs.getComponent().getItemId().equals(componentReport.getComponentId()))
							{
								for (IChange change : conflictChangeSets.get(cs))
								{
									IConsolidatedItemChanges changeReport = componentReport.getChangesReport(change.item().getItemId());
									for (String itemName : changeReport.getNames())
									{
										if (itemName != null)
										{
											fileList += itemName + '\n';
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
				}
			}
			catch (TeamRepositoryException tre)
			{
				debug("Exception found when finding conflicts", tre); //$NON-NLS-1$
				IStatus status = new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", tre.getLocalizedMessage(), tre); //$NON-NLS-1$
				resultMap.put(status, null);
			}
		}
		else 
		{
			IStatus status = new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", deliverPreviewResult.exception.getLocalizedMessage(), deliverPreviewResult.exception); //$NON-NLS-1$
			resultMap.put(status, null);
		}

		return resultMap;
	}

	private void reportGapDetails(IPromotionReport report, IChangeSetHandle[] changeSets, IWorkspaceHandle targetStream)
	{
		if (report == null)
		{
			return;
		}
		List<IChangeSet> gapFillers = null;
		try
		{
			// A null result means at least one component's gap could not be closed. It is treated
			// the same way as a repository failure and gives the generic "could not fill gaps"
			// error.
			IChangeSetHandle[] gapFillerHandles = getGapFillingChangeSets(changeSets, targetStream);
			if (gapFillerHandles != null)
			{
				// An empty filler list reports nothing. Only a non-empty list is passed to
				// reportGapChangeSets.
				if (gapFillerHandles.length == 0)
				{
					gapFillers = Collections.emptyList();
				}
				else
				{
					gapFillers = this.fetchChangeSets(gapFillerHandles);
				}
			}
		}
		catch (TeamRepositoryException e)
		{
			// Gap fillers will be null and generic message will be generated below
		}
		if (gapFillers == null)
		{
			report.reportGeneralError(Messages.PromotionReport_COULD_NOT_FILL_GAPS);
		}
		else if (gapFillers.size() > 0)
		{
			Map<IChangeSet, List<IWorkItem>> changeSetToWorkItemsMap = new HashMap<IChangeSet, List<IWorkItem>>();
			for (IChangeSet cs : gapFillers)
			{
				try
				{
					// If work items cannot be read for one filler, that filler is left out of the
					// map and an error is reported for it. The remaining fillers are still
					// reported.
					List<IWorkItem> workItems = getWorkItems(cs);
					changeSetToWorkItemsMap.put(cs, workItems);
				}
				catch (TeamRepositoryException e1)
				{
					report.reportGeneralError(e1.getLocalizedMessage());
				}

			}
			report.reportGapChangeSets(changeSetToWorkItemsMap);
		}
	}

	/**
	 * Returns the change sets needed to fill gaps when delivering the change sets of the given work items
	 * from the source stream to the target stream of the promotion definition.
	 * Returns null if the gaps can't be closed.
	 */
	public IChangeSetHandle[] checkForGaps(IWorkItemHandle[] workItemHandles, boolean includeWorkItemChildren, IBuildDefinitionHandle promotionDefinitionHandle)
	        throws TeamRepositoryException
	{
		ValidationHelper.validateNotEmpty("workItemHandles", workItemHandles); //$NON-NLS-1$
		ValidationHelper.validateNotNull("promotionDefinitionHandle", promotionDefinitionHandle); //$NON-NLS-1$

		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

		IBuildDefinition promotionBuildDefinition = (IBuildDefinition) repositoryItemService.fetchItem(promotionDefinitionHandle,
		        IRepositoryItemService.COMPLETE);
		String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build", //$NON-NLS-1$
		        promotionBuildDefinition);
		String targetBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,
		        "team.enterprise.promotion.targetDefinition", null); //$NON-NLS-1$

		IWorkspaceHandle targetStreamHandle = getStreamFromBuildDefinition(targetBuildDefinitionUUID, repositoryItemService);

		String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,
		        "team.enterprise.promotion.sourceDefinition", null); //$NON-NLS-1$
		IWorkspaceHandle sourceStreamHandle = getStreamFromBuildDefinition(sourceBuildDefinitionUUID, repositoryItemService);
		// step 1: collect the work items, with their children if required
		IWorkItemHandle[] allWorkItemHandles = collectWorkItemHandles(workItemHandles, includeWorkItemChildren);
		// step 2: collect all current change sets linked into the work items
		ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap = getWorkItemChangeSetMap(allWorkItemHandles);
		IChangeSetHandle[] changeSetHandles = extractChangeSets(workItemChangeSetMap);
		List<IChangeSet> resolvedChangeSets = this.fetchChangeSets(changeSetHandles);
		// step 3: drop the change sets already in the target stream
		List<IChangeSet> changeSetsWithoutDuplicates = new ArrayList<IChangeSet>(changeSetHandles.length);
		changeSetsWithoutDuplicates.addAll(resolvedChangeSets);
		IChangeSetHandle[] existingChangeSetHandles =
			((IScmService) getService(IScmService.class)).changeSetsInWorkspace(targetStreamHandle, changeSetHandles, null, null);
		for (IChangeSetHandle existingChangeSetHandle : existingChangeSetHandles)
		{
			removeDuplicatedChangeSets(changeSetsWithoutDuplicates, existingChangeSetHandle, null);
		}
		IChangeSet[] changeSetToCheck = changeSetsWithoutDuplicates.toArray(new IChangeSet[changeSetsWithoutDuplicates.size()]);
		// The preview runs on the sets as ordered by syncChangeSets. The gap fillers, however, are
		// computed from the unsorted changeSetToCheck, and a set's presence there does not depend
		// on its order.
		IChangeSet[] orderingChangeSets = syncChangeSets(changeSetToCheck, sourceStreamHandle, targetStreamHandle);
		DeliveringPreviewResult previewResult = deliverPreview(orderingChangeSets, sourceStreamHandle, targetStreamHandle);
		if (previewResult.introduceGap)
		{
			return getGapFillingChangeSets(changeSetToCheck, targetStreamHandle);
		}
		// An empty array means no gap, while null from getGapFillingChangeSets means the gap
		// cannot be closed. Callers must tell these two results apart.
		return new IChangeSetHandle[0];
	}

    /**
     * Walk through the change sets looking for gap filling change sets. If any change set
     * can't find filler changesets, null is returned. Otherwise, all unique gap filling change sets are returned
     * 
     * @return unique gap filler change set handles or null if we can't close the gap
     */
	private IChangeSetHandle[] getGapFillingChangeSets(IChangeSetHandle[] changeSetHandles, IWorkspaceHandle targetStreamHandle) throws TeamRepositoryException {
	    // Quick escape, no real work to be done:
	    if(changeSetHandles.length == 0) return new IChangeSetHandle[0];
	    
		boolean couldNotHandle = false;
		Set<IChangeSetHandle> changeSetsIncludingGaps = new HashSet<IChangeSetHandle>(changeSetHandles.length + 10);
        IGapFillingChangeSetsReportList gapReportList = ((IScmQueryService) getService(IScmQueryService.class)).findChangeSetsToAcceptToFillGap(
                targetStreamHandle, changeSetHandles, null);
        for (IGapFillingChangeSetsReport report : gapReportList.getReports()) {
            // A component report with no change sets means no filler exists for it. One such
            // component makes the whole result null.
            if (report.getChangeSets().size() == 0) {
                // couldn't find suitable filler change sets
                couldNotHandle = true;
                break;
            } else {
                changeSetsIncludingGaps.addAll(report.getChangeSets());
            }
        }
        if(couldNotHandle)
        	return null;
        // It turns out that there is no gap if found change sets matched number of change sets to deliver
        if(changeSetsIncludingGaps.size() == changeSetHandles.length) return new IChangeSetHandle[0];
        // convert our set of filler change sets into an array for return
        ItemHandleAwareHashSet<IChangeSetHandle> gapFillingChangeSets = new ItemHandleAwareHashSet<IChangeSetHandle>(changeSetsIncludingGaps);
        
        // remove the original change sets, leaving only the gap fillers
        gapFillingChangeSets.removeAll(Arrays.asList(changeSetHandles));
        return gapFillingChangeSets.toArray(new IChangeSetHandle[gapFillingChangeSets.size()]);
    }

	/**
	 * Check to ensure that the versionable element handle is for a versionable element that is buildable
	 * 
	 * @param versionable ({@link IVersionable}) item to check if the resource is buildable
	 * @return true if the item is buildable, false otherwise
	 * @exception TeamRepositoryException thrown when access to the repository item fails.
	 */
	private boolean isBuildableFile(IVersionable versionable) throws TeamRepositoryException
	{
		ILanguageDefinition languageDefinition = getLanguageDefinition(versionable);
		if (languageDefinition != null)
		{
			// A language definition with no translators does not count as buildable, and neither
			// does a versionable with no language definition.
			if (languageDefinition.getTranslators().size() > 0)
			{
				return true;
			}
		}
		return false;
	}

	public String generatePromotionInfoXml(IVersionableHandle[] buildableFiles, IBuildDefinitionHandle sourceBuildDefinitionHandle,
			IBuildDefinitionHandle targetBuildDefinitionHandle, Map<String, String> promotionBuildProperties)
			throws TeamRepositoryException {
		try {
			return PromotionInfoUtil.getXmlString(generatePromotionInfo(buildableFiles, sourceBuildDefinitionHandle, targetBuildDefinitionHandle, promotionBuildProperties));
		} catch (Exception e) {
			// Every failure, including an unchecked exception from building or serializing the
			// info, is wrapped in a TeamRepositoryException with the original as its cause.
			throw new TeamRepositoryException(Messages.getCommonString("PromotionService_5"), e); //$NON-NLS-1$
		}
	}	

	private PromotionInfo generatePromotionInfo(IVersionableHandle[] buildableFiles,
			IBuildDefinitionHandle sourceBuildDefinitionHandle, IBuildDefinitionHandle targetBuildDefinitionHandle,
			Map<String, String> promotionBuildProperties) throws TeamRepositoryException {
		final String methodName = "generatePromotionInfo"; //$NON-NLS-1$
		start(methodName);
		
		IPromotionParameters params = createPromotionParameters(sourceBuildDefinitionHandle, targetBuildDefinitionHandle, promotionBuildProperties);
		
		// maps build file item UUID to it's build map slug
		HashMap<String, String> rebuildBuildMapSlugs = new HashMap<String, String>();
		
		List<PromotionInfo.BuildMapEntry> temporaryBuildMaps = new ArrayList<PromotionInfo.BuildMapEntry>();
		HashMap<String, IPromotableResource> promotableResources = new HashMap<String, IPromotableResource>();
		for (IVersionableHandle buildableFile : buildableFiles) {
			
			// Looks up each file's build map for the source definition; files never built by that
			// definition have no map and are skipped.
			IBuildMap sourceBuildMap = getBuildMap(buildableFile, sourceBuildDefinitionHandle.getItemId().getUuidValue(), rebuildBuildMapSlugs);
			if (sourceBuildMap != null) {
				// enable read/write operations on build map
				sourceBuildMap = (IBuildMap)sourceBuildMap.getWorkingCopy();
				collectPromotableResources(buildableFile, sourceBuildMap, promotableResources, params);
				updateBuildMaps(sourceBuildMap, params, temporaryBuildMaps);
			}
		}
		
		PromotionInfo promotionInfo = new PromotionInfo(promotableResources, temporaryBuildMaps, params.getPromotionBuildType(), PromotionInfo.PromotionType.workitem);
		promotionInfo.setSourceHFSDir((String) params.getSourceBuildResultProperties().get("team.enterprise.build.hfs.outputdir")); //$NON-NLS-1$
		promotionInfo.setTargetHFSDir((String) params.getTargetBuildDefinitionProperties().get("team.enterprise.build.hfs.outputdir")); //$NON-NLS-1$
		// Version ids are resolved only after every build map has been processed, so all resources
		// exist in promotionInfo.
		resolveVersionIDs(promotionInfo);
		debug("Number of promotable resources: " + promotionInfo.getPromotableResources().size()); //$NON-NLS-1$
		debug("Number of temporary build maps: " + promotionInfo.getTemporaryBuildMaps().size()); //$NON-NLS-1$
		finish(methodName);
		return promotionInfo;
	}
	
	/**
	 * Get the complete Build Map of the given buildable file for the given build definition,
	 * or null if there is none.
	 */
	private IBuildMap getBuildMap(IVersionableHandle buildableFile, String buildDefinitionUUID, HashMap<String, String> rebuildBuildMapSlugs) throws TeamRepositoryException {
		IBuildMapService enterpriseBuildMapService = (IBuildMapService) getService(IBuildMapService.class);
	
		StringBuffer slug = new StringBuffer(); 
		// rebuildBuildMapSlugs starts empty in generatePromotionInfo and is never filled, so the
		// slug built here is not used by the lookup below.
		if(rebuildBuildMapSlugs != null && rebuildBuildMapSlugs.size() > 0
				&& rebuildBuildMapSlugs.containsKey(buildableFile.getItemId().getUuidValue())) { //build file has been rebuild
			slug.append(rebuildBuildMapSlugs.get(buildableFile.getItemId().getUuidValue()));
		}
		IBuildMapHandle handle = enterpriseBuildMapService.getBuildMapHandle(buildableFile.getItemId(), UUID.valueOf(buildDefinitionUUID));
		if (handle == null)
			return null;
		return enterpriseBuildMapService.fetchComplete(handle);
	}	

	/*
	 * This method contains the common logic that collects promotable resources from 
	 * one build map.
	 */
	private void collectPromotableResources(IVersionableHandle buildableFile, IBuildMap sourceBuildMap, HashMap<String, IPromotableResource> promotableResources, IPromotionParameters params) {
		/*
		 * Go through the outputs of the build map
		 */
		String scmFile = Util.getSelfScmLocation(sourceBuildMap);
		IVersionableHandle selfState = getSelfWithState(sourceBuildMap);
		for (int i = 0; i < sourceBuildMap.getOutputs().size(); i++) {	
			IOutputBuildFileHandle output = (IOutputBuildFileHandle)sourceBuildMap.getOutputs().get(i);			
			if (output instanceof IOutputBuildFile) {
				IOutputBuildFile buildFile = (IOutputBuildFile) output;
				
				// Outputs must be working copies before setBuildPath is called; the working copy
				// is written back into the same list slot so the change is seen when the build map
				// is merged and saved.
				if(!buildFile.isWorkingCopy()){
					// we may need to change the build path of the output through the original build map. To ensure we save the
					// changes on the correct output, we need to convert this item to be readable/writable and then reset the
					// results of the build map that has been modified
					buildFile = (IOutputBuildFile)buildFile.getWorkingCopy();
					// Replacing by index keeps the output's position; the loop bound is re-read
					// each pass but size is unchanged by set.
					sourceBuildMap.getOutputs().set(i, buildFile);
				}
				
				// Index 0 is the source path and index 1 the target path; sourcePDS keys the
				// promotable resource map, so outputs with the same source path share one
				// resource.
				String[] tempNames = resolveSourceAndTargetBuildPaths(buildFile, params, sourceBuildMap.getResourcePrefix());
				String sourcePDS = tempNames[0];
				String targetPDS = tempNames[1];
				String sourceMember = buildFile.getBuildFile();
				long timestamp = buildFile.getTimestamp().getTime();
				boolean isDeployable = false;
				String fileType = buildFile.getOutputType();
				//update target PDS name on the build file Set this in the build map
				buildFile.setBuildPath(targetPDS);
				// only set the promotion build path when it doesn't already start with the target PDS
				if(!buildFile.getPromotionBuildPath().startsWith(targetPDS)){
					buildFile.setPromotionBuildPath(targetPDS);
				}
				IPromotableResource resource = promotableResources.get(sourcePDS);
				if (resource == null) {
					resource = new PromotableResource(new ArrayList<IPromotableFile>(), sourcePDS, targetPDS);
					promotableResources.put(sourcePDS, resource);
				} 
				/*
				 * If at least one file in the set is sequential, the set is marked sequential
				 */
				if (buildFile.isSequential()) {
					fileType = "sequential"; //$NON-NLS-1$
					resource.setType("sequential");	 //$NON-NLS-1$				
				} else if (buildFile.isHFS()) {
					fileType = "file";	 //$NON-NLS-1$
					// An HFS output with no member name is promoted as the whole directory via the
					// ** pattern.
					if(sourceMember.isEmpty()){
						sourceMember = "**"; //$NON-NLS-1$
					}
				}
			
				IPromotableFile.Reason reason = IPromotableFile.Reason.CHANGESET;
				// Linked takes precedence over impacted; anything else is promoted as a change set
				// file.
				if(params.isLinkedTypePromotedFile(buildableFile))
					reason = IPromotableFile.Reason.LINKED;
				else if (params.isImpactedTypePromotedFile(buildableFile))
					reason = IPromotableFile.Reason.IMPACTED;
			
				PromotableFile promotableFile = new PromotableFile(sourceMember, isDeployable, timestamp, fileType, null, scmFile, reason);
				if(selfState != null)
					promotableFile.setVersionable(selfState);
				
				// propagate the Deploy Type from build map to promotion list
				String deployType = buildFile.getDeployType();
				if (deployType != null){
					promotableFile.setDeployType(deployType);
				}
				//check to see if the member is in the promotable Member list already
				if(!resource.getFiles().contains(promotableFile))
					resource.getFiles().add(promotableFile);
			}
		}
		
		// update build paths associated to parser outputs
		try {
			for (int i = 0; i < sourceBuildMap.getParserOutputs().size(); i++) {	
				IOutputBuildFileHandle parserOutputFile = (IOutputBuildFileHandle)sourceBuildMap.getParserOutputs().get(i);
				if (parserOutputFile instanceof IOutputBuildFile) {
					IOutputBuildFile pOutput = (IOutputBuildFile) parserOutputFile;
					
					if(!pOutput.isWorkingCopy()){
						// we may need to change the build path of the output through the original build map. To ensure we save the
						// changes on the correct output, we need to convert this item to be readable/writable and then reset the
						// results of the build map that has been modified
						pOutput = (IOutputBuildFile)pOutput.getWorkingCopy();
						sourceBuildMap.getParserOutputs().set(i, pOutput);
					}
					
					String[] tempNames = resolveSourceAndTargetBuildPaths(pOutput, params, sourceBuildMap.getResourcePrefix());
					//update target PDS name on the build file Set this in the build map
					pOutput.setBuildPath(tempNames[1]);

				}
			}
		} catch (Exception e) {
			error("collectPromotableResources", e); //$NON-NLS-1$
		}
		
		// update build paths associated to inputs
		for (int i = 0; i < sourceBuildMap.getInputs().size(); i++) {	
			IInputBuildFileHandle inputHandle = (IInputBuildFileHandle)sourceBuildMap.getInputs().get(i);			
			if (inputHandle instanceof IInputBuildFile) {
				IInputBuildFile input = (IInputBuildFile) inputHandle;
				
				if(!input.isWorkingCopy()){
					// we may need to change the build path of the input through the original build map. To ensure we save the
					// changes on the correct input, we need to convert this item to be readable/writable and then reset the
					// inputs of the build map that has been modified
					input = (IInputBuildFile)input.getWorkingCopy();
					sourceBuildMap.getInputs().set(i, input);
				}
				
				String[] tempNames = resolveSourceAndTargetBuildPaths(input, params, sourceBuildMap.getResourcePrefix());
				//update target PDS name on the build file Set this in the build map
				input.setBuildPath(tempNames[1]);
			}
		}
	}
	
	/**
	 * Creates a temporary build map for the target build definition from the source build map
	 * and adds its entry to the temporary build maps.
	 */
	private void updateBuildMaps(IBuildMap sourceBuildMap, IPromotionParameters params, List<PromotionInfo.BuildMapEntry> temporaryBuildMaps) throws PromotionException {
		
		IBuildMapService buildMapService = (IBuildMapService) getService(IBuildMapService.class);
		
		// before proceeding, set the promoted source build map slug before saving the build map
		String sourceBuildMapSlug = Location.stateLocation(IBuildMap.ITEM_TYPE.createItemHandle(sourceBuildMap.getItemId(), ((BuildMap)sourceBuildMap).getWorkingCopyPredecessor()), null).toRelativeUri().toString();
		sourceBuildMap.setPromotedSourceBuildMapSlug(sourceBuildMapSlug);

		// older z/OS promotion builds use the teamz property names
		String datasetPrefix = getResourcePrefixPropertyName(params);
		// Property names used to read the target definition; the old z/OS build type switches them
		// to the teamz names below.
		String fetchDestination = "team.enterprise.scm.fetchDestination";
		String workspaceUUID = "team.enterprise.scm.workspaceUUID";
		if(params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.oldzos){
			fetchDestination = "teamz.scm.fetchDestination";
			workspaceUUID = "teamz.scm.workspaceUUID";
		}	
	
		IBuildMap newBuildMap = (IBuildMap)IBuildMap.ITEM_TYPE.createItem();
		// The merge copies the source map, including the rewritten build paths and the promoted
		// source slug, so collectPromotableResources must run before this method.
		newBuildMap = BuildMapUtil.mergeIntoComplete(sourceBuildMap, newBuildMap);
		// set properties from build definition
		newBuildMap.setResourcePrefix((String) params.getTargetBuildDefinitionProperties().get(datasetPrefix));
		newBuildMap.setFetchDestination((String) params.getTargetBuildDefinitionProperties().get(fetchDestination));
		newBuildMap.setBuildDefinition(params.getTargetBuildDefinitionHandle());
		// Throws if the target definition lacks the workspace UUID property, since UUID.valueOf
		// cannot parse null; that surfaces as a failure of the whole promotion info generation.
		newBuildMap.setWorkspace((IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf((String) params.getTargetBuildDefinitionProperties().get(workspaceUUID)), null));
		// clear out other details no longer necessary
		newBuildMap.setBuildResult(null);
		newBuildMap.setBuildLabel("");
		newBuildMap.setSnapshot("");
		
		try {
			// Marked temporary before saving; the saved item's slug is recorded so later steps can
			// locate this map.
			newBuildMap.setTemporary(true);
			IBuildMapHandle bmh = buildMapService.save(newBuildMap);
			Location loc = Location.itemLocation(bmh, null);
			PromotionInfo.BuildMapEntry temp = new PromotionInfo.BuildMapEntry();
			temp.slug = loc.toRelativeUri().toString();
			temp.versionable = getSelfWithState(sourceBuildMap);
			temporaryBuildMaps.add(temp);
		} catch (Exception e) {
			// Any save failure is rethrown as PromotionException, so no entry is added for this
			// build map.
			throw new PromotionException(Messages.getCommonString("PromotionService_4"), e);//$NON-NLS-1$
		}
	
	}

	private IWorkItemHandle[] collectWorkItemHandles(IWorkItemHandle[] targetIds, boolean findChildren) throws TeamRepositoryException {
		
		final IWorkItemHandle[] workItemHandlesArray;
		// Without child expansion the caller's array is returned as is, duplicates included; with
		// expansion, the set removes duplicates.
		if (!findChildren) {
			workItemHandlesArray = targetIds;
		} else {
			Set<IWorkItemHandle> workItemHandleSet = new ItemHandleAwareHashSet();
			recursivelyCollectChildren(targetIds, workItemHandleSet);
			workItemHandlesArray = workItemHandleSet.toArray(new IWorkItemHandle[workItemHandleSet.size()]);	
		}	
		
		return workItemHandlesArray;	
	}
	
	private void recursivelyCollectChildren(IWorkItemHandle[] parents, Set<IWorkItemHandle> workItemHandleSet) throws TeamRepositoryException {
		for (IWorkItemHandle workItemHandle : parents) {
			// The set dedupes handles, but children are still visited again on every path, so a
			// link cycle would recurse without end.
			workItemHandleSet.add(workItemHandle);

			// recursively collect the children
			final IWorkItemHandle[] children = findChildren(workItemHandle);
			if (children.length > 0) {
				recursivelyCollectChildren(children, workItemHandleSet);
			}
		}
	}
	
	protected ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> getWorkItemChangeSetMap(IWorkItemHandle[] workItemHandles) throws TeamRepositoryException {
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		IReferenceFactory referenceFactory = IReferenceFactory.INSTANCE;

		final ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> map = new ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>>();
			
		for(IWorkItemHandle workItemHandle : workItemHandles) {
			
			List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();
	
			IReference workItemReference = referenceFactory.createReferenceToItem(workItemHandle);
			// Work items are link targets and change sets are link sources; only item references
			// are kept, and a work item with no links maps to an empty list.
			ILink[] links = (ILink[]) linkService.findAuditableLinksByNamesByTarget(new String[] { "com.ibm.team.filesystem.workitems.change_set" }, workItemReference); //$NON-NLS-1$
			for (ILink link : links) {
				IReference sourceReference = link.getSourceRef();
				if (sourceReference.isItemReference()) {
					IChangeSetHandle changeSetHandle = (IChangeSetHandle)((IItemReference) sourceReference).getReferencedItem();
					changeSetHandles.add(changeSetHandle);
				}
			}
			
			map.put(workItemHandle, changeSetHandles);
		}
		
		return map;
	}
	
	private IChangeSetHandle[] extractChangeSets(ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> map) throws TeamRepositoryException {
		final Set<IChangeSetHandle> changeSetHandles = new ItemHandleAwareHashSet();
		// The handle-aware set collapses a change set linked to several work items into one entry.
		for(IWorkItemHandle workItemHandle : map.keySet() ) {
			
			for(IChangeSetHandle changeSetHandle : map.get(workItemHandle) ){
				changeSetHandles.add(changeSetHandle);
			}	
		}
		return changeSetHandles.toArray(new IChangeSetHandle[changeSetHandles.size()]);
	}
	
	
	private IWorkItemHandle[] findChildren(final IWorkItemHandle workItemHandle) throws TeamRepositoryException {
		IReference reference = IReferenceFactory.INSTANCE.createReferenceToItem(workItemHandle);
		// Children are found as sources of parent links targeting this item; an item with no
		// children yields an empty array.
		ILink[] links = (ILink[]) ((ILinkService) getService(ILinkService.class)).findAuditableLinksByNamesByTarget(new String[] { "com.ibm.team.workitem.linktype.parentworkitem" }, reference); //$NON-NLS-1$
		List<IWorkItemHandle> children = new ArrayList<IWorkItemHandle>(links.length);
		for (ILink link : links) {
			IReference linkReference = link.getSourceRef();
			if (linkReference.isItemReference()) {
				children.add((IWorkItemHandle) ((IItemReference) linkReference).getReferencedItem());
			}
		}
		return children.toArray(new IWorkItemHandle[children.size()]);
	}
	
	// removes the first change set with the same item id, recording it in removedChangeSets if given
	private void removeDuplicatedChangeSets(List<IChangeSet> changeSets, IChangeSetHandle aChangeSetHandle, List<IChangeSet> removedChangeSets) {
		int index = 0;
		// Only the first matching item id is removed; further duplicates remain in the list.
		for (; index < changeSets.size(); index++) {
			IChangeSetHandle changeSetHandle = changeSets.get(index);
			if (changeSetHandle.sameItemId(aChangeSetHandle)) {
				break;
			}
		}
		if (index < changeSets.size()) {
			IChangeSet removedChangeSet = changeSets.remove(index);
			if (removedChangeSets != null) {
				removedChangeSets.add(removedChangeSet);
			}
		}
	}
		
	
	/**
	 * Returns the stream configured on the build definition with the given UUID.
	 * @throws TeamRepositoryException
	 */
	private IWorkspace getStreamFromBuildDefinition(String buildDefinitionUUID, IRepositoryItemService repositoryItemService) throws TeamRepositoryException {
		if (buildDefinitionUUID == null) {
			throw new IllegalArgumentException("buildDefinitionUUID"); //$NON-NLS-1$
		}
		
		// Throws before this call if the UUID is null; a malformed UUID string fails in
		// UUID.valueOf.
		IBuildDefinitionHandle buildDefinitionHandle = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(buildDefinitionUUID), null);
		IBuildDefinition buildDefinition = (IBuildDefinition)repositoryItemService.fetchItem(buildDefinitionHandle, IRepositoryItemService.COMPLETE);
		
		// use the target build definition to get the stream information
		String workspaceUUID = DependencyBuildPropertyFactory.getInstance().resolvePropertyId("teamz.scm.workspaceUUID", buildDefinition); //$NON-NLS-1$
		IBuildProperty workspaceUUIDProperty = buildDefinition.getProperty(workspaceUUID);
	
		// Throws if the definition has no workspace UUID property, since workspaceUUIDProperty
		// would then be null.
		IWorkspaceHandle workspaceHandle = (IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(workspaceUUIDProperty.getValue()), null);
		IWorkspace stream = Utils.getWorkspaceStream(workspaceHandle, repositoryItemService);
		// A workspace that is not a stream gives null here and is reported with the build
		// definition id.
		if (stream == null) {
			throw new TeamRepositoryException(NLS.bind(Messages.PromotionService_Message_56E,
					buildDefinition.getId()));
		}	
		return stream;
	}
	
	
	/*
	 * This method requests a build of the given definition and returns the build request.
	 */
	private IBuildRequest requestBuild(IBuildDefinition buildDefinition, IBuildProperty[] newAndModifiedBuildProperties, IBuildProperty[] deletedProperties) throws TeamRepositoryException {
		ITeamBuildRequestService teamBuildRequestService = (ITeamBuildRequestService) getService(ITeamBuildRequestService.class);
		IItemsResponse requestResponse = teamBuildRequestService.requestBuild(buildDefinition, newAndModifiedBuildProperties, deletedProperties, true, false);
		// Only the first client item of the response is returned as the build request.
		return (IBuildRequest)requestResponse.getFirstClientItem();
	}
	
	/**
	 * Performs change history sync between two specified streams and returns the
	 * result in order of change sets that are missing in the target stream.
	 * 
	 * @param changeSets
	 *            Array of change sets
	 * @param sourceStream
	 *            Source stream
	 * @param targetStream
	 *            Target stream
	 * @return Array of change sets sorted out by missing change sets
	 */
	private IChangeSet[] syncChangeSets(IChangeSet[] changeSets, IWorkspaceHandle sourceStream, IWorkspaceHandle targetStream) throws TeamRepositoryException {
		List<IChangeSet> tempChangeSets = new ArrayList<IChangeSet>();
		Collections.addAll(tempChangeSets, changeSets);

		// get initial report
		IScmService scmService = (IScmService) getService(IScmService.class);
		IChangeHistorySyncReport syncReport = scmService.compareWorkspaces(sourceStream, targetStream, null, 0, new IComponentHandle[0], null, null);

		List<IChangeSetHandle> outgoingChangeSets = syncReport.outgoingChangeSets();
		IChangeSet NULL_CHANGE_SET = null;
		// Starts with one null slot per outgoing change set; matches are inserted at index i
		// rather than set, so each insert shifts later entries right. The nulls are dropped at the
		// end, leaving matched change sets in outgoing-report order; supplied change sets absent
		// from the report are left out of the result.
		List<IChangeSet> orderedChangeSets = new ArrayList<IChangeSet>(Collections.nCopies(outgoingChangeSets.size(), NULL_CHANGE_SET));
		for (int i = 0; i < outgoingChangeSets.size(); i++) {
			// Removing the match from the working list means a change set repeated in the report
			// is only returned once.
			IChangeSet changeSet = Util.findAndRemove(tempChangeSets, outgoingChangeSets.get(i));
			if (changeSet != null) {
				// add(i, ...) inserts rather than replaces, so the list grows by one here; the
				// relative order of matched items still follows the report index i because earlier
				// inserts sit before later ones.
				orderedChangeSets.add(i, changeSet);
			}
		}

		// remove elements that are the NULL_CHANGE_SET
		orderedChangeSets.removeAll(Collections.singleton(NULL_CHANGE_SET));

		return orderedChangeSets.toArray(new IChangeSet[orderedChangeSets.size()]);
	}
	
	/**
	 * Collects the buildable files from the provided change sets, considering their component configuration containers
	 * Populates the fetchedBuildableFiles map with the {@link IVersionable} elements of the buildable file {@link IVersionableHandle UUID}s.
	 * Populates the nonBuildableFileHandles with files that are not buildable.
	 * 
	 * @param changeSets		Array of change sets
	 * @param sourceWorkspace	Source workspace
	 * @param fetchedBuildableFiles Map of buildableFile<UUID,IVersionable> buildableFile to be populated with details fetched from the repository
	 * @param nonBuildableFileHandles  Set of {@link IVersionableHandle} files (or folders) to be populated for the files that are not buildable 
	 * @param reporter <code>IPromotionReport</code> for additional details
	 * @param platform	Promotion type value based on platform
	 * @return Set of {@link IVersionableHandle}s of buildable files.
	 * @throws TeamRepositoryException
	 */
	private Set<IVersionableHandle> collectBuildableFiles(IChangeSet[] changeSets, IWorkspace sourceWorkspace, Map<UUID, IVersionable> fetchedBuildableFiles, 
			Set<IVersionableHandle> nonBuildableFileHandles, IPromotionReport reporter, PromotionInfo.PromotionBuildType platform) throws TeamRepositoryException {
		IScmService scmService = (IScmService)getService (IScmService.class);
		IServerSideVersionedContentService serverSideVersionedContentService = (IServerSideVersionedContentService)getService (IServerSideVersionedContentService.class);

		Set<IVersionableHandle> totalBuildableFiles = new ItemHandleAwareHashSet<IVersionableHandle>();
		if (changeSets.length > 0) {
			// Change sets are walked from last to first; the result is a set keyed by item handle,
			// so a file touched by several change sets appears once regardless of order, but
			// preflight reports and the fetched map see later change sets first.
			for (int index = changeSets.length - 1; index >= 0; index--) {
				IChangeSet changeSet = changeSets[index];
				List<IVersionableHandle> fileItemHandles = new ArrayList<IVersionableHandle>();
				List<IVersionableHandle> buildableFileHandles = new ArrayList<IVersionableHandle>();
				
				List<IChange> changes = changeSet.changes();
				
				for (IChange change : changes) {
					IVersionableHandle afterState = change.afterState();

					// Only files and folders are kept; deletions have a null after state and fail
					// both instanceof tests, so they are never looked up.
					if (afterState instanceof IFileItemHandle || afterState instanceof IFolderHandle) {
						fileItemHandles.add(afterState);
					}
				}
				
				ConfigurationUtility config = new ConfigurationUtility(changeSet.getComponent(), scmService, serverSideVersionedContentService, sourceWorkspace);
				
				List<IVersionable> versionables = getVersionableCacheUtility().fetchVersionables(config, fileItemHandles);
				
				//Collect buildable files 
				for (int i=0; i < versionables.size(); i++){
					IVersionable versionable = versionables.get(i);
					IVersionableHandle handle = fileItemHandles.get(i);
					
					boolean isBuildable = isBuildableFile(versionable);
					if (!isBuildable && platform == PromotionInfo.PromotionBuildType.zos) {
						//This checks to see if a file has a parent HFS folder that is buildable and if so 
						//uses that Folder as the 'buildable' file instead
						IFolder hfsDir = EnterpriseHFSBuild.getHFSfolder(versionable, config);
						if (hfsDir != null && isBuildableFile(hfsDir)) {
							isBuildable = true;
							versionable = hfsDir;
							// From here handle points at the folder, which is why the
							// non-buildable branch re-reads fileItemHandles.get(i) rather than
							// using handle.
							handle = (IVersionableHandle)hfsDir.getStateHandle();
						}
					}
					
					if (isBuildable) {
						buildableFileHandles.add(handle);
						if (fetchedBuildableFiles != null) {
							// Keyed by item id, so when several files share one HFS folder, or one
							// file changes in several change sets, the last put wins.
							fetchedBuildableFiles.put(handle.getItemId(), versionable);
						}
						
						if (reporter != null && reporter.isPreflight()) {
							reporter.reportBuildableFileChangeSetInfo(handle, changeSet);
						}
					} else if (nonBuildableFileHandles != null) {
						// Records the original file handle, never the substituted HFS folder.
						nonBuildableFileHandles.add(fileItemHandles.get(i));
					}
				}
				
				totalBuildableFiles.addAll(buildableFileHandles);
			}
			
			// Both branches return the same set; with no change sets it is simply empty.
			return totalBuildableFiles;
		} else {
			return totalBuildableFiles;
		}
	}
	
	/**
	 * Determines whether prerequisites to start a promotion operation have been met and
	 * populates a collection of the ordered change sets. If build map validation has been
	 * requested, the build map of each buildable file in the promotion is validated.
	 * 
	 * <p>If all the change sets in the request are not present in the source
	 * <code>IWorkspace</code>, then the status severity is set to <code>IStatus.ERROR</code>. The
	 * status message contains the list of change sets not present in this <code>IWorkspace</code>. </p> 
	 * 
	 * <p>If the components of all the change sets in the request are not present in the
	 * target <code>IWorkspace</code> and this is not a preflight, then the status severity is set to
	 * <code>IStatus.ERROR</code>. The status message contains the missing components and the
	 * change sets in them. </p> 
	 * 
	 * @param changeSets <code>IChangeSet[]</code>
	 * @param resultOrderedChangeSets To be populated with ordered <code>IChangeSet</code>s in the promotion
	 * @param resultBuildableFiles To be populated with buildable files associated with change sets
	 * @param sourceWorkspace SOURCE <code>IWorkspace</code>
	 * @param targetWorkspace TARGET <code>IWorkspace</code>
	 * @param sourceBuildDefinitionHandle SOURCE <code>IBuildDefinitionHandle</code>
	 * @param promoteBinary is binary promotion requested?
	 * @param linkedBuildableFileMap map of linked buildable files used in build map validation
	 * @param promotionBuildDefinition build definition of the promotion
	 * @param workItemChangeSetMap work items mapped to their change sets
	 * @param reporter <code>IPromotionReport</code>
	 * @param considerIgnoreChanges <code>boolean</code> whether to consider work item ignore changes during validation
	 * @param ignoreValidationErrorForImpactedFiles <code>boolean</code> whether to ignore validation errors for impacted files
	 * @param nonBuildableFileHandles  Set of {@link IVersionableHandle} files (or folders) to be populated for the files that are not buildable
	 * @param operationData ProcessDataParameter of IAdditionalProcessDataParameter type 
	 * @param platform	Promotion type value based on platform	
	 * @return <code>IStatus</code> result of validating promotion
	 * 
	 * @throws TeamRepositoryException
	 */
	private IStatus validatePromotion(IChangeSet[] changeSets, 
								      List<IChangeSet> resultOrderedChangeSets, List<IVersionableHandle> resultBuildableFiles,
									  IWorkspace sourceWorkspace, IWorkspace targetWorkspace,
									  IBuildDefinitionHandle sourceBuildDefinitionHandle, boolean promoteBinary,
									  Map<UUID,IVersionable> linkedBuildableFileMap, IBuildDefinition promotionBuildDefinition, ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap, 
									  IPromotionReport reporter, boolean considerIgnoreChanges, boolean ignoreValidationErrorForImpactedFiles, 
									  Set<IVersionableHandle> nonBuildableFileHandles, IAdditionalProcessDataParameter operationData, PromotionInfo.PromotionBuildType platform) throws TeamRepositoryException {

		final String methodName = "validatePromotion";     //$NON-NLS-1$
		start(methodName);
		
		///////////////////////////////////////////////////////////////
		// Step (1).  Determine whether all change sets are in this workspace
		///////////////////////////////////////////////////////////////
		boolean isPreflight = reporter != null && reporter.isPreflight();
		
		List<IChangeSet> missingChangeSets= new ArrayList<IChangeSet>();
		// missingChangeSets is filled as a side effect and only read when this returns false.
		boolean areAllChangeSetsInSourceStream = areAllChangeSetsInWorkspace(changeSets, sourceWorkspace, missingChangeSets, reporter);
		debug("Are all change sets in source stream: " + areAllChangeSetsInSourceStream); //$NON-NLS-1$

		// Resolved once up front so both error messages below can name the work item of each
		// change set without refetching.
		List<IWorkItem> workItems = ( (IWorkItemServer) getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditables(new ArrayList<IWorkItemHandle>(workItemChangeSetMap.keySet()), IWorkItem.SMALL_PROFILE, null);
		
		if (!areAllChangeSetsInSourceStream){
			StringBuilder buffer = new StringBuilder(100);			
			IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			for (IChangeSet missingChangeSet : missingChangeSets){
				buffer.append("\n"); //$NON-NLS-1$
				IWorkItem workItem = Util.getAssociatedWorkItem(missingChangeSet, workItems, workItemChangeSetMap);
				buffer.append(Util.getDescription( missingChangeSet, workItem, repositoryItemService));
			}
			// Missing change sets in the source stay fatal even for preflight, because ordering
			// and build map checks need them present.
			return  new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service",  NLS.bind(Messages.PromotionService_Message_51E, buffer.toString())); //$NON-NLS-1$
		}
		
		
		///////////////////////////////////////////////////////////////
		// Step (1a).  Determine whether all change sets have components in the target stream
		///////////////////////////////////////////////////////////////
		List<IComponent> missingComponents= new ArrayList<IComponent>();
		List<IChangeSet> changeSetsInMissingComponent = new ArrayList<IChangeSet>();
		boolean areAllChangeSetComponentsInTargetStream = areAllChangeSetComponentsInWorkspace(changeSets, targetWorkspace, missingComponents, changeSetsInMissingComponent, reporter);
		debug("Are all required components in target stream: " + areAllChangeSetComponentsInTargetStream); //$NON-NLS-1$

		// During preflight missing target components are not fatal;
		// areAllChangeSetComponentsInWorkspace receives the reporter and validation continues.
		if (!areAllChangeSetComponentsInTargetStream && !isPreflight){
			StringBuilder componentBuf = new StringBuilder(100);			
			for (IComponent component : missingComponents){
				componentBuf.append("\n"); //$NON-NLS-1$
				componentBuf.append(component.getName());
			}
			StringBuilder changeSetBuf = new StringBuilder(100);			
			IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			for (IChangeSet missingChangeSet : changeSetsInMissingComponent){
				changeSetBuf.append("\n"); //$NON-NLS-1$
				IWorkItem workItem = Util.getAssociatedWorkItem(missingChangeSet, workItems, workItemChangeSetMap);
				changeSetBuf.append(Util.getDescription( missingChangeSet, workItem, repositoryItemService));
			}
			return  new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service",  NLS.bind(Messages.PromotionService_Message_MISSING_COMPONENTS, componentBuf.toString(), changeSetBuf.toString())); //$NON-NLS-1$
		}
		

		///////////////////////////////////////////////////////////////
		// Post Step (1).  Determine ordered change sets
		///////////////////////////////////////////////////////////////
		IChangeSet[] orderedChangeSets = syncChangeSets(changeSets, sourceWorkspace, targetWorkspace);
		// The caller's list receives change sets in sync order, which can differ from the request
		// order.
		Collections.addAll(resultOrderedChangeSets, orderedChangeSets);

		if (isPreflight) {
			// Preflight only: delivery problems are reported per change set rather than failing
			// validation; a status with no change set is reported against null.
			Map<IStatus, IChangeSet> resultMap = validateDeliveringChangeSets(orderedChangeSets, sourceWorkspace, targetWorkspace, workItemChangeSetMap, reporter);

			if (!resultMap.isEmpty()) {
				for (IStatus status : resultMap.keySet()) {
					IErrorInfo errorInfo = new DeliverChangeSetsErrorInfo(targetWorkspace, status.getException());
					IChangeSet errorChangeSet = resultMap.get(status);

					if (errorChangeSet == null) {
						reporter.reportChangeSetValidation(null, errorInfo);
					}
					else {
						reporter.reportChangeSetValidation(errorChangeSet, errorInfo);
					}
				}

			}
		}

		///////////////////////////////////////////////////////////////
		// Step (2).  Determine whether build map validation is requested
		///////////////////////////////////////////////////////////////
		
		boolean checkBuildMapForSourceOnly=false;
		// Build map validation for source-only promotions is switched on only by this parameter
		// type; any other or null operationData leaves it off.
		if (operationData != null && operationData instanceof RequireWorkItemStatesProcessDataParameter){
			checkBuildMapForSourceOnly = ((RequireWorkItemStatesProcessDataParameter)operationData).isCheckBuildMap();			
		}

		// Steps 2 and 3 run only for binary promotion or when build map checking was requested;
		// otherwise resultBuildableFiles stays empty and OK is returned.
		if (promoteBinary || checkBuildMapForSourceOnly) {
			// An unsupported build definition fails a real promotion but is tolerated in
			// preflight.
			if (!isPreflight && !isDefinitionSupported(promotionBuildDefinition)) {
				return  new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", NLS.bind(Messages.PromotionService_Message_57E,promotionBuildDefinition.getId())); //$NON-NLS-1$
			}
			
			IComponentHandle[] componentHandles = ((IScmService)getService (IScmService.class)).getComponentsForWorkspace(sourceWorkspace, null);
			IComponent[] components = fetchComponentNameIds(componentHandles);
			
			///////////////////////////////////////////////////////////////
			// Step (3).  Extract buildable files from the ordered change sets and validate their build maps
			///////////////////////////////////////////////////////////////
			Map<UUID,IVersionable> sourceStreamLatestStateMap = new HashMap<UUID,IVersionable>();
			
			// sourceStreamLatestStateMap is filled here and then passed to every build map
			// validation, so it must be populated before the loop below.
			Set<IVersionableHandle> buildableFileHandles = collectBuildableFiles(orderedChangeSets, sourceWorkspace, sourceStreamLatestStateMap, nonBuildableFileHandles, reporter, platform);
			 
			resultBuildableFiles.addAll(buildableFileHandles);
				
			StringBuilder errorMessages = new StringBuilder();
			// The loop iterates resultBuildableFiles, which is also passed to the validator;
			// anything the caller placed in the list beforehand is validated too.
			for (IVersionableHandle buildableFileHandle : resultBuildableFiles) {				
				IBuildMap sourceBuildMap = getBuildMap(buildableFileHandle, sourceBuildDefinitionHandle.getItemId().getUuidValue(), null);

				IStatus status = validateBuildMapForPromotion(sourceBuildMap, buildableFileHandle, components,
						sourceWorkspace, targetWorkspace, sourceBuildDefinitionHandle, promotionBuildDefinition, 
						sourceStreamLatestStateMap, nonBuildableFileHandles, resultBuildableFiles, 
						linkedBuildableFileMap, reporter, considerIgnoreChanges,
						ignoreValidationErrorForImpactedFiles, 
						checkBuildMapForSourceOnly, promoteBinary, workItems);

				if (logger.isDebugEnabled()) {
					if (sourceBuildMap == null) {
						debug("Validate build map failed because this build map does not exist at the Source level");
					} else {
						debug("Validate build map for buildableFile:"+sourceBuildMap.getBuildableFile().getItemId() + " buildDefinition: " + sourceBuildMap.getBuildDefinition().getItemId() + ": " + status.isOK());
					}
				}
				
				// Failures are collected rather than returned early so one error reports every
				// failing buildable file.
				if (!status.isOK()) {
					errorMessages.append(status.getMessage() + "\n\n"); //$NON-NLS-1$
				}
			}

			// In preflight collected build map errors are not returned; the method still ends with
			// OK.
			if (!(isPreflight) && errorMessages.length() != 0) {
				return  new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", errorMessages.toString()); //$NON-NLS-1$
			}
		}

		// The early error returns above skip finish, so only successful runs are closed in the
		// trace.
		finish(methodName);
		return Status.OK_STATUS;
	}

	private List<IWorkItem> getWorkItemsFromBuildableFile(IWorkspace sourceWorkspace, IWorkspace targetWorkspace, IVersionableHandle buildableFileHandle)
			throws TeamRepositoryException {
		// Add the associated work items that have this buildableFile in them
		List<IWorkItem> associatedWorkItems = new ArrayList<IWorkItem>();
		// Compares the whole source and target workspaces, so outgoing change sets include ones
		// outside the current promotion.
		IChangeHistorySyncReport syncReport = ((IScmService)getService (IScmService.class)).compareWorkspaces(sourceWorkspace, targetWorkspace, null, 0, new IComponentHandle[0], null, null);
		List<IChangeSetHandle> outgoingChangeSets = syncReport.outgoingChangeSets();
		List<IChangeSet> changeSets = fetchChangeSets(outgoingChangeSets.toArray(new IChangeSetHandle[outgoingChangeSets.size()]));
		
		for (IChangeSet changeSet : changeSets) {
			for (IChange change : changeSet.changes()) {
				// deletions have no after state
				if (change.afterState() != null && change.afterState().getItemId().equals(buildableFileHandle.getItemId())) {
					//At least one change is in this buildableFile so we look up the workItems for this changeSet
					List<IWorkItem> sourceWIs = getWorkItems(changeSet);
					if (sourceWIs != null) {
						associatedWorkItems.addAll(sourceWIs);
					}
					// One matching change is enough; the remaining changes in this change set are
					// skipped so its work items are added once.
					break;
				}
			}
		}
		return associatedWorkItems;
	}
	
	private String getFileNameFromSCMLocation(String location) {
		// Null and empty locations both yield an empty name.
		if (location == null || "".equals(location)) { //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		}
		
		int theLastSlash = location.lastIndexOf("/"); //$NON-NLS-1$
		
		if (-1 == theLastSlash) {
			return location; 			// no slash, return entire name
			
		} else {
			// Example: "/comp/zOS/src/PGM1.cbl" gives "PGM1.cbl"; a trailing slash gives an empty
			// name.
			String fileName = location.substring(theLastSlash + 1, location.length());
			return fileName;			// the name after the slash
		}
	}
	
	// Input: A list of the input build files for which validation failed
	// Output: The names of those files, separated by commas
	private String getDeptFileNames(List<IInputBuildFile> failedInputs, boolean isSourceMsg){
		// if failedInputs is null or zero length, then return empty names string 
		if (null == failedInputs || failedInputs.size() == 0) {
			return "";	
		}
		
		// Get the file names of the failed inputs
		StringBuilder fileNames = new StringBuilder();
		for (int i = 0; i < failedInputs.size(); i++) {
			IInputBuildFile thisFile = failedInputs.get(i);
			
			// if this is the first row and we should not prepend the name with a comma
			// then don't prepend ", "
			if (( i != 0 ) && !( isSourceMsg )) {
				fileNames = fileNames.append(", ");  //$NON-NLS-1$
			} else if (isSourceMsg) {
				// For the source level message every name is preceded by the comma separator
				fileNames = fileNames.append(", "); //$NON-NLS-1$
			}
			
			fileNames = fileNames.append(getFileNameFromSCMLocation(thisFile.getSCMLocation()));
		}
		
		return fileNames.toString();
	}
	
	
	private void recordMissingDepdntFiles(ArrayList<IInputBuildFile> missingFiles, IInputBuildFile buildFile){
		// Keeps the list free of duplicates, relying on IInputBuildFile equality; a linear search
		// per add.
		if(!missingFiles.contains(buildFile)){
			missingFiles.add(buildFile);
		}
	}

	
	
	/**
	 * Validate the build map contents for the specified promotion
	 * 
	 * @param sourceBuildMap
	 *            the build map to validate (could be {@code null})
	 * @param buildableFileHandle
	 *            The handle to buildable file
	 * @param components
	 *            The components which should be considered while buildable file's dependencies
	 * @param sourceStream
	 *            Source stream
	 * @param targetStream
	 *            Target stream
	 * @param sourceBuildDefinitionHandle
	 *            Source build definition handler
	 * @param promotionBuildDefinition
	 *            Promotion build definition
	 * @param sourceStreamLatestStateMap
	 *            Map for caching latest state in source stream
	 * @param nonBuildableFileHandles
	 *            {@linkplain IVersionableHandle}s which can't be built or
	 *            deleted during this promotion
	 * @param buildableFileHandles
	 *            {@linkplain IVersionableHandle}s which can be built or deleted
	 *            during this promotion
	 * @param linkedBuildableFileMap
	 *            Map for caching linked build files
	 * @param  reporter
	 * 			IPromotionReport
	 * 
	 * @param checkBuildMapAdvisor
	 *            Whether failures are reported as build map impact advisor failures with the affected work items
	 * @param promoteBinary
	 *            Flag Indicating if the progress is for promoting a binary file
	 * @param workItems
	 *            Not used by this validation
	 *            
	 * @throws TeamRepositoryException
	 */
	private IStatus validateBuildMapForPromotion(IBuildMap sourceBuildMap,
			IVersionableHandle buildableFileHandle,
			IComponent[] components,
			IWorkspace sourceStream,
			IWorkspace targetStream,
			IBuildDefinitionHandle sourceBuildDefinitionHandle,
			IBuildDefinition promotionBuildDefinition,
			Map<UUID, IVersionable> sourceStreamLatestStateMap,
			Set<IVersionableHandle> nonBuildableFileHandles,
			List<IVersionableHandle> buildableFileHandles,
			Map<UUID, IVersionable> linkedBuildableFileMap,
			IPromotionReport  reporter,
			boolean considerIgnoreChanges,
			boolean ignoreValidationErrorForImpactedFiles,
			boolean checkBuildMapAdvisor,
			boolean promoteBinary,
			List <IWorkItem> workItems) throws TeamRepositoryException {
		
		IScmService scmService = (IScmService)getService(IScmService.class);
		IServerSideVersionedContentService serverSideVersionedContentService = (IServerSideVersionedContentService)getService(IServerSideVersionedContentService.class);
	
		boolean preflight = (reporter != null && reporter.isPreflight());
		
		
		IVersionable buildableFile = getBuildableFile(buildableFileHandle,
				sourceStreamLatestStateMap, linkedBuildableFileMap);
	
		ArrayList<IInputBuildFile> failedInputsInSource = new ArrayList<IInputBuildFile>();
		ArrayList<IInputBuildFile> failedInputsInTarget = new ArrayList<IInputBuildFile>();
		boolean sourceStreamValidaitionFailed = false;
		boolean targetStreamValidaitionFailed = false;
		
				
		String buildableFileName = "";
		if (buildableFile  != null)
			buildableFileName = buildableFile.getName();
		
		
		if (sourceBuildMap == null) {
			//errorInfo is used if this is a preflight check (or report);
			if (preflight) {
				ErrorInfo errorInfo = new ErrorInfo(
						NLS.bind(Messages.PromotionReport_ERR_NO_BUILDMAP,
								buildableFileName));
				
				reporter.reportBuildMapValidation(null, buildableFile, errorInfo);		
			}
			return new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service",  //$NON-NLS-1$
					Messages.PromotionService_Message_52E);
		}
		
		for (IInputBuildFileHandle i : sourceBuildMap.getInputs()) {
			IInputBuildFile buildFile = (IInputBuildFile)i;		
			
			IComponent component = findComponentFor(buildFile, components);
			
			//  the input is not in the source streams components
			//  Since not in source component , we don't need to validate it
			if (component == null) 
				continue;
				
			boolean success;
			// Decides which state to compare against: the promoted buildable file is checked
			// against its cached source state and its own handle, every other input against the
			// latest version in the stream.
			boolean isPromotingBuildableFile = buildableFileHandle.sameItemId(buildFile.getFile());
			IVersionable latestVersionInSourceStream;
		
			if (isPromotingBuildableFile) {			
				// The buildable file's source state comes from the caller's cache, not from a
				// fresh fetch, so it must already be present in sourceStreamLatestStateMap.
				latestVersionInSourceStream = sourceStreamLatestStateMap.get(buildFile.getFile().getItemId());
	
			}else{
				latestVersionInSourceStream = fetchLatestVersionInStream(buildFile, component, scmService, serverSideVersionedContentService, sourceStream);
			}

			// check source component to see if dependency is present
			// and latest handle UUID matches the buildmap
			if (latestVersionInSourceStream != null) {
				
				success = validateStateInSourceStream(buildableFileHandle, buildFile,latestVersionInSourceStream.getStateId(), isPromotingBuildableFile);
				if (!success) {
					sourceStreamValidaitionFailed = true;
					recordMissingDepdntFiles(failedInputsInSource,buildFile);
				}
			}
			
			IVersionableHandle fileHandleStateItem = null;
			
			if (isPromotingBuildableFile){
				fileHandleStateItem = buildableFileHandle;
			}else{
				// promoting some other file.
				fileHandleStateItem = getFileHandle(nonBuildableFileHandles,buildFile.getFile().getItemId());
				
				//second chance... check list of buildableFile's dependencies
				if (fileHandleStateItem == null) 
					fileHandleStateItem = getFileHandle(buildableFileHandles,buildFile.getFile().getItemId());
		
			}
			
			// Only when the file is not part of this promotion is the target stream's current
			// version used; this fetch must not return null, since its state id is read next.
			if (fileHandleStateItem == null) 
				fileHandleStateItem = fetchLatestVersionInStream(buildFile,component,scmService,serverSideVersionedContentService,targetStream);

			success = validateStateInTargetStream(fileHandleStateItem.getStateId(), buildFile);
			
			if (!success) {
				// With this flag, a mismatched input is forgiven only when its language definition
				// does not calculate impacts; with no language definition it stays a failure.
				if (ignoreValidationErrorForImpactedFiles) {
					IScmItemService scmItemService = (IScmItemService )getService(IScmItemService.class);
					// Fetch the stated dependent file
					IFileItem  fileItem = (IFileItem)scmItemService.fetchState(fileHandleStateItem, null);
					ILanguageDefinition ld = getLanguageDefinition(fileItem);
					if (ld != null) {
						success = !ld.isCalculateImpacts();
						if (success) {
							debug(new StringBuilder("One of the dependency of '").append(buildableFileName) //$NON-NLS-1$
								.append("' is not in right state: '").append(fileItem.getName()) //$NON-NLS-1$
								.append("' however its language definition '").append(ld.getName()) //$NON-NLS-1$
								.append("' is marked as non impact so it will be ignored for validation") //$NON-NLS-1$
								.toString());
						}
					}
				}else{
					// The ignore-changes check is consulted only when impacted-file errors are not
					// being ignored; the two options never both apply to one input.
					if (considerIgnoreChanges) {
						success = validateIgnoreChanges(fileHandleStateItem, buildFile, component, sourceStream, targetStream);
					}
				}
			}
			

			if (!success) {
				targetStreamValidaitionFailed = true;
				recordMissingDepdntFiles(failedInputsInTarget,buildFile);
			}

			
		}
		
		//Validate parser outputs
		Map<IOutputBuildFile, List<IInputBuildFile>> failedParserOutputs = new HashMap<IOutputBuildFile, List<IInputBuildFile>>();
		// The indirect parser-output check runs only when the promotion build definition sets this
		// property to "true"; a missing property reads as "false".
		boolean isValidatingParserOutputs = Boolean.parseBoolean(promotionBuildDefinition.getPropertyValue("team.enterprise.promotion.workitem.validateIndirectDependencies", "false")); //$NON-NLS-1$ //$NON-NLS-2$
		if (isValidatingParserOutputs) {  
			Map<OutputBuildFileCacheable, Set<UUID>> parserOutputAndBuildableFilesMap = new HashMap<OutputBuildFileCacheable, Set<UUID>>();
			Map<UUID, IBuildMap> buildableFileAndBuildMapMap = new HashMap<UUID, IBuildMap>();
			//retrieve build maps that have the parser outputs (we do indirect build parser output based validations here)
			retrieveBuildMapsForParserOutputs(sourceBuildDefinitionHandle, sourceBuildMap,
					parserOutputAndBuildableFilesMap, buildableFileAndBuildMapMap);
			for (OutputBuildFileCacheable parserOutputCacheable : parserOutputAndBuildableFilesMap.keySet()) {
				Set<UUID> buildableFileUUIDs = parserOutputAndBuildableFilesMap.get(parserOutputCacheable);
				for (UUID buildableFileUUID : buildableFileUUIDs) {
					IBuildMap validatingBuildMap = buildableFileAndBuildMapMap.get(buildableFileUUID);
					
					// Each buildable file that shares a parser output is validated against its own
					// build map, which must be present in buildableFileAndBuildMapMap for every
					// UUID in the set.
					List<IInputBuildFile> failedInputs = new ArrayList<IInputBuildFile>(validatingBuildMap.getInputs().size());
					//ensure all the parser outputs are in synch with the control files
					for (IInputBuildFileHandle i : validatingBuildMap.getInputs()) {
						IInputBuildFile buildFile = (IInputBuildFile)i;		
						
						IComponent component = findComponentFor(buildFile, components);
						
						//  the input is not in the source streams components
						//  Since not in source component , we don't need to validate it
						if (component == null) 
							continue;
							
						boolean success;
						//we are trying to promote the parser output, not the buildable so no need to check that case 

						IVersionableHandle fileHandleStateItem = getFileHandle(buildableFileHandles,buildFile.getFile().getItemId());
						
						if (fileHandleStateItem == null) 
							fileHandleStateItem = fetchLatestVersionInStream(buildFile,component,scmService,serverSideVersionedContentService,targetStream);

						success = validateStateInTargetStream(fileHandleStateItem.getStateId(), buildFile);
						
						if (!success) {
							failedInputs.add(buildFile);
						}
						
					}
					if (failedInputs.size() > 0) {
						// A parser output shared by several buildable files keeps only the failed
						// inputs of the last one that failed, because each put replaces the
						// previous list.
						failedParserOutputs.put(parserOutputCacheable.getOutputBuildFile(), failedInputs); 
					}
				}
			}
		}
		
		// In preflight each failure is reported to the reporter and the method still returns OK;
		// otherwise the messages are joined into one ERROR status.
		if (sourceStreamValidaitionFailed || targetStreamValidaitionFailed || (failedParserOutputs.size() > 0)) { 
			StringBuilder errorMessage = new StringBuilder();
			
			if (sourceStreamValidaitionFailed) {
				String deptFileNames = ""; //$NON-NLS-1$
				if (failedInputsInSource.size() > 0) {
					deptFileNames = getDeptFileNames(failedInputsInSource, true );
				}
				// The second argument is the buildable file name followed directly by the
				// dependent names, so getDeptFileNames must supply any separator itself.
				String errorText = NLS.bind(Messages.PromotionService_Message_58E, new Object[]{buildableFileName,new StringBuilder(buildableFileName).append(deptFileNames).toString()});

				
				if (preflight) {
					//if build map impact advisor is enabled, report the failure with the affected work items
					if (checkBuildMapAdvisor && !promoteBinary) {
						List<IWorkItem> badWorkItems = new ArrayList<IWorkItem>();
						badWorkItems.addAll(getWorkItemsFromBuildableFile(sourceStream, targetStream, buildableFileHandle));
						
						reporter.reportAdvisorFailed(errorText, badWorkItems);
						reporter.reportGeneralError(errorText);
					}else{
						ErrorInfo errorInfo = new ErrorInfo(errorText);
						reporter.reportBuildMapValidation(sourceBuildMap, buildableFile, errorInfo);
					}
				}else{
					errorMessage = errorMessage.append(errorText);
				}
					 			
			}
			
			if (targetStreamValidaitionFailed) {
				String deptFileNames = ""; //$NON-NLS-1$

				if (failedInputsInTarget.size() > 0) {
					deptFileNames = getDeptFileNames(failedInputsInTarget, false ); 
				}
				
				String errorText = NLS.bind(Messages.PromotionService_Message_59E, new Object[]{buildableFileName, buildableFileName, deptFileNames});
				
				if (preflight) {					
					//if build map impact advisor is enabled, report the failure with the affected work items
					if (checkBuildMapAdvisor && !promoteBinary) {
						List<IWorkItem> badWorkItems = new ArrayList<IWorkItem>();
						badWorkItems.addAll(getWorkItemsFromBuildableFile(sourceStream, targetStream, buildableFileHandle));
						
						reporter.reportAdvisorFailed(errorText, badWorkItems);
						reporter.reportGeneralError(errorText);
					}else{
						ErrorInfo errorInfo = new ErrorInfo(errorText);
						reporter.reportBuildMapValidation(sourceBuildMap, buildableFile, errorInfo);
					}
					
				}else{
					// The blank-line separator is added even when no source-stream text precedes
					// it, so a target-only failure message starts with two newlines.
					errorMessage = errorMessage.append("\n\n"); //$NON-NLS-1$
					errorMessage = errorMessage.append(errorText);
				}
				
			}	
			
			if (failedParserOutputs.size() > 0) {
				StringBuilder additionalInfoMessage = new StringBuilder();
				for (Iterator<IOutputBuildFile> iterator = failedParserOutputs.keySet().iterator(); iterator.hasNext();) {
					IOutputBuildFile failedParserOutput = iterator.next();
					additionalInfoMessage.append(NLS.bind(Messages.PromotionService_Message_61aE,
							formatOutput(failedParserOutput), getDeptFileNames(failedParserOutputs.get(failedParserOutput), false)));
					// Entries are joined with "; " and no separator follows the last one; their
					// order follows HashMap iteration and is not stable.
					if (iterator.hasNext()) {
						additionalInfoMessage.append("; "); //$NON-NLS-1$
					}
				}
				String errorText = NLS.bind(Messages.PromotionService_Message_61E, buildableFileName, new Object[] { additionalInfoMessage });
				if (preflight) {					
					//if build map impact advisor is enabled, report the failure with the affected work items
					if (checkBuildMapAdvisor && !promoteBinary) {
						List<IWorkItem> badWorkItems = new ArrayList<IWorkItem>();
						badWorkItems.addAll(getWorkItemsFromBuildableFile(sourceStream, targetStream, buildableFileHandle));
						
						reporter.reportAdvisorFailed(errorText, badWorkItems);
						reporter.reportGeneralError(errorText);
					}else{
						ErrorInfo errorInfo = new ErrorInfo(errorText);
						
						reporter.reportBuildMapValidation(sourceBuildMap, buildableFile, errorInfo);	
					}
					
				}else{
					// Appended without a separator, unlike the target-stream text above.
					errorMessage = errorMessage.append(errorText);
				}
				
			}

			if (!preflight){
				return new Status(IStatus.ERROR,
						"com.ibm.team.enterprise.promotion.service",  //$NON-NLS-1$
						errorMessage.toString());   
			}
			
			
		}
		
		return Status.OK_STATUS;
	}

	
	
	/**
	 * @param promotingBuildableFileHandle - non null is promotion on a buildable
	 * @param buildFile
	 * @param latestStateInSourceStream
	 * @return true if the build map state of the file is valid in the source stream
	 * @throws TeamRepositoryException
	 */
	private boolean validateStateInSourceStream(
			IVersionableHandle promotingBuildableFileHandle,
			IInputBuildFile buildFile,
			UUID latestStateInSourceStream,
			boolean isPromotingBuildableFile) throws TeamRepositoryException {
				
	    // A match with the latest source state is always valid, whichever file is being promoted.
	    if (buildFile.getFileStateUUID().equals(latestStateInSourceStream)) {
	    	return true;
	    }
	    
	    
	    // if we are promoting the buildable file, the promoted state must be the
	    // one in the build map; for any other file this is not an error
	    if (isPromotingBuildableFile &&  
	    	(!promotingBuildableFileHandle.getStateId().equals(buildFile.getFileStateUUID()))) {
	    	return false;
	    } 

	    
	    return true;
	}


	/*   
	 * Check that the state is the one marked in the build map.
	 */
	private boolean validateStateInTargetStream(UUID fileHandleState,
			IInputBuildFile buildFile) throws TeamRepositoryException {
		// Exact state equality: any later or earlier state of the file counts as a failure, even
		// with identical content.
		return  fileHandleState.equals(buildFile.getFileStateUUID());
	}

	
	private IVersionable fetchLatestVersionInStream(IInputBuildFile buildFile,
			IComponentHandle componentHandle, IScmService scmService,
			IServerSideVersionedContentService serverSideVersionedContentService,
			IWorkspace stream) throws TeamRepositoryException {
		// The handle carries only the item id with no state, so the configuration resolves
		// whichever state the given stream currently holds.
		IFileItemHandle fileItemHandle = (IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(buildFile.getFile().getItemId(), null);
		
		ConfigurationUtility config = new ConfigurationUtility(componentHandle, scmService, serverSideVersionedContentService, stream);
		
		return (IVersionable)config.fetchItem(fileItemHandle, IRepositoryItemService.COMPLETE);
	}

	/**
	 * @param buildFile
	 * @param components
	 * @return the IComponent associated with buildFile or null is its not found
	 */
	private IComponent findComponentFor(IInputBuildFile buildFile, IComponent[] components) {
		IComponent result = null;
		IComponentHandle handle = buildFile.getComponent();
		// Inputs with no component, or with a component handle lacking an item id, yield null and
		// are skipped by the callers.
		if(handle == null || handle.getItemId() == null){
			return result;
		}
		for (IComponent component : components) {
			
			if (handle.sameItemId(component)) {
				result = component;
				break;	
			}
		}
		return result;
	}

	
	
	/**
	 * Fetch List<IChangeSet> for a list of IChangeSetHandle.
	 * @param changeSetHandles
	 * @return List<IChangeSet>
	 * @throws TeamRepositoryException
	 */
    private List<IChangeSet> fetchChangeSets(IChangeSetHandle[] changeSetHandles) throws TeamRepositoryException {
		
		// The result holds one entry per item returned by the repository, in that order, each cast
		// to IChangeSet.
		List<IChangeSet> changeSets = new ArrayList<IChangeSet>(changeSetHandles.length);
		IItem[] items = Utils.getItemsFromRepository((IRepositoryItemService)this.getService(IRepositoryItemService.class), changeSetHandles, IRepositoryItemService.COMPLETE);
		for (IItem item : items) {
			changeSets.add((IChangeSet)item);
		}
		
		return changeSets;
	}

    
    /**
	 * Fetch List<IWorkItem> for a list of IWorkItemHandle.
	 * @param workItemHandles
	 * @return List<IWorkItem>
	 * @throws TeamRepositoryException
	 */
    private List<IWorkItem> fetchWorkItems(IWorkItemHandle[] workItemHandles) throws TeamRepositoryException {
		
		List<IWorkItem> workItems = new ArrayList<IWorkItem>(workItemHandles.length);
		IItem[] items = Utils.getItemsFromRepository((IRepositoryItemService)this.getService(IRepositoryItemService.class), workItemHandles, IRepositoryItemService.COMPLETE);
		for (IItem item : items) {
			workItems.add((IWorkItem)item);
		}
		
		return workItems;
	}
	
    private IComponent[] fetchComponentNameIds(IComponentHandle[] componentHandles) throws TeamRepositoryException {
		List<IComponent> components = new ArrayList<IComponent>();
		
		IItem[] items = Utils.getItemsFromRepository((IRepositoryItemService)this.getService(IRepositoryItemService.class), componentHandles, IRepositoryItemService.COMPLETE);
		for (IItem item : items) {
			components.add((IComponent)item);
		}
		
		// Component order follows the order of the items returned by the repository.
		return components.toArray(new IComponent[components.size()]);
	}
    
	
	/**
	 * Retrieve WorkItem Promotion Summary
	 */
	public String getWorkItemPromotionSummary(IWorkItemHandle[] workItemHandles,
			boolean includeChildren) throws TeamRepositoryException { 
		// Equivalent to the extended summary call with the third flag false and both trailing
		// arguments null.
		return getWorkItemPromotionSummary2(workItemHandles, includeChildren,false, null, null);
	}
	
	private IDataQueryPage queryForImpactedOutputs(UUID buildDefinitionUUID, Set<UUID> impacted) throws TeamRepositoryException {
		BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		IPredicate predicate = model.temporary()._isFalse()
				._and(model.archived()._isFalse())
				._and(model.buildDefinition().itemId()._eq(query.newUUIDArg()));
		// large sets of ids need a large in-list
		if (impacted.size() > 100) {
			predicate = predicate._and(model.buildableFile().itemId()._inLargeList(new InListIteratorAdapter<UUID>(impacted.iterator())));
		} else {
			predicate = predicate._and(model.buildableFile().itemId()._in(impacted.toArray(new UUID[0])));
		}
		query.filter(predicate);
		// Ordering by buildable file id keeps each buildable file's output rows grouped together
		// in the result page.
		query.orderByAsc(model.buildableFile().itemId());
		query.select(model.outputs().buildPath(),
				model.outputs().buildFile(),
				model.outputs().outputType());
		IQueryService queryService = (IQueryService)this.getService(IQueryService.class);
		// The single UUID argument binds the build definition placeholder created by newUUIDArg;
		// the page size is 512 rows, so callers must fetch any further pages themselves.
		return queryService.queryData(query, new Object[] { buildDefinitionUUID }, 512); 
	}

	public String getWorkItemPromotionSummary2(IWorkItemHandle[] workItemHandles, boolean includeChildren, boolean includeImpacted,
			final String[] excludedImpactedFiles, IBuildDefinition promotionBuildDefinition) throws TeamRepositoryException {
		try {
			// The thread cache is enabled unless the build definition sets noPreprocessorCache to
			// "true"; any other value, including a missing property, leaves caching on.
			if (promotionBuildDefinition != null
					&& !Boolean.parseBoolean(promotionBuildDefinition.getPropertyValue("team.enterprise.promotion.noPreprocessorCache", null))) { //$NON-NLS-1$
				EnterpriseThreadCache.init();
				EnterpriseThreadCache.enableSubcache("com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService"); //$NON-NLS-1$
				EnterpriseThreadCache.enableSubcache(IPromotionService.class.getCanonicalName());
			}
			ISummaryNode summaryNode = NodeFactory.getInstance().createSummaryNode();

			// Impacted outputs are only added when requested and a build definition is present;
			// the source definition UUID is read from the promotion configuration element.
			if (includeImpacted && promotionBuildDefinition != null) {
				PromotionInfo.PromotionBuildType platform = PromotionInfo.PromotionBuildType.zos;
				if (promotionBuildDefinition != null && PromotionBuildUtil.isIBMiPromotionBuild(promotionBuildDefinition)) {
					platform = PromotionInfo.PromotionBuildType.ibmi;
				}
				Set<UUID> impactedFiles = doGetImpactedFileUUIDs(workItemHandles, includeChildren, excludedImpactedFiles, promotionBuildDefinition,
						platform);
				// An empty impacted set skips the query and leaves no additional outputs node in
				// the summary.
				if (impactedFiles.size() > 0) {
					// The output label format depends on the build template id, not on the
					// platform value computed above.
					boolean isIBMi = "com.ibm.team.enterprise.promotion.ibmi" //$NON-NLS-1$
							.equals(promotionBuildDefinition.getPropertyValue("com.ibm.team.build.internal.template.id", "")); //$NON-NLS-1$ //$NON-NLS-2$
					String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId(
							"com.ibm.team.enterprise.promotion.build", promotionBuildDefinition); //$NON-NLS-1$
					String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,
							"team.enterprise.promotion.sourceDefinition", null); //$NON-NLS-1$
					IAdditionalOutputsNode node = NodeFactory.getInstance().createAdditionalOutputsNode(summaryNode);
					IDataQueryPage results = queryForImpactedOutputs(UUID.valueOf(sourceBuildDefinitionUUID), impactedFiles);
					// page through all query results
					do {
						for (int i = 0; i < results.getSize(); i++) {
							String path = results.getRow(i).getString(0);
							String file = results.getRow(i).getString(1);
							String type = results.getRow(i).getString(2);
							if (isIBMi) {
								// IBM i outputs are shown as path/file OBJTYPE(type), for example
								// LIB/PGM1 OBJTYPE(*PGM).
								NodeFactory.getInstance().createOutputNode(node, path + '/' + file + " OBJTYPE(" + type + ')'); //$NON-NLS-1$
							} else {
								// Other outputs are shown in data set member form, for example
								// HLQ.LOAD(PGM1).
								NodeFactory.getInstance().createOutputNode(node, path + '(' + file + ')');
							}
						}
						if (!results.hasNext())
							break;
						results = (IDataQueryPage) ((IQueryService) getService(IQueryService.class)).fetchPage(results.getToken(),
								results.getNextStartPosition(), 512);
					} while (true);
				}
			}

			Set<IWorkItemHandle> workItemHandleSet = new ItemHandleAwareHashSet();
			List<IWorkItem> workItems = null;

			// Without children, the work items are resolved in one batch and reused later; with
			// children, the recursion fills workItemHandleSet and workItems stays null until it is
			// resolved below.
			if (!includeChildren) {

				workItems = ((IWorkItemServer) getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditables(Arrays.asList(workItemHandles),
						IWorkItem.SMALL_PROFILE, null);

				for (IWorkItem workItem : workItems) {
					workItemHandleSet.add(workItem);
					IWorkItemNode workItemNode = NodeFactory.getInstance().createWorkItemNode(summaryNode, workItem);

					List<IChangeSet> changeSets = getChangeSets(workItem);

					for (IChangeSet changeSet : changeSets) {
						NodeFactory.getInstance().createChangeSetNode(workItemNode, changeSet);
					}
				}
			} else {

				recursivelyCollectChildren(workItemHandles, summaryNode, workItemHandleSet);

			}

			// Failures while gathering linked buildable files are logged and swallowed, so the
			// summary still returns the work item and change set nodes built above.
			try {
				IWorkItemHandle[] allWorkItemHandles = workItemHandleSet.toArray(new IWorkItemHandle[workItemHandleSet.size()]);

				String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId(
						"com.ibm.team.enterprise.promotion.build", promotionBuildDefinition); //$NON-NLS-1$
				String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,
						"team.enterprise.promotion.sourceDefinition", null); //$NON-NLS-1$
				IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

				IWorkspace sourceStream = getStreamFromBuildDefinition(sourceBuildDefinitionUUID, repositoryItemService);

				Map<UUID, IVersionable> linkedBuildableFileMap = new HashMap<UUID, IVersionable>();
				List<IVersionableHandle> buildableFileList = new ArrayList<IVersionableHandle>(linkedBuildableFileMap.size());
				SummaryPromotionReport summaryPromotionReport = new SummaryPromotionReport();

				// Resolves the full collected set, which includes descendants, when the recursive
				// branch was taken.
				if (workItems == null) {
					workItems = ((IWorkItemServer) getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditables(
							Arrays.asList(allWorkItemHandles), IWorkItem.SMALL_PROFILE, null);
				}

				summaryPromotionReport.reportInputs(workItems);
				collectLinkedBuildableFiles(buildableFileList, allWorkItemHandles, sourceStream, linkedBuildableFileMap, summaryPromotionReport);

				// Each linked file is attached under every summary node for the work item it is
				// linked to, because one work item can appear in several places in the tree.
				if (linkedBuildableFileMap.size() > 0) {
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

			// Top-level nodes are ordered by label so the XML output is stable regardless of the
			// order the work items were resolved in.
			Collections.sort(summaryNode.getChildren(), new Comparator<INode>() {
				public int compare(INode o1, INode o2) {
					return o1.getLabel().compareTo(o2.getLabel());
				}
			});

			String xmlContent = null;
			try {
				xmlContent = NodeFactory.getInstance().toXML(summaryNode);
			} catch (Exception e) {
				// Any serialisation failure is rethrown as TeamRepositoryException, so callers
				// only need to handle the declared exception type.
				throw new TeamRepositoryException(e);
			}

			return xmlContent;
		} finally {
			// Runs on every exit, including exceptions, so a cache started above never outlives
			// this call; calling it when the cache was never initialised is part of the normal
			// path when preprocessor caching is turned off.
			EnterpriseThreadCache.clear();
		}
	}

	/**
	 * Computes the UUIDs of files impacted by the given work items' change sets. Change sets
	 * already present in the target stream are split off as delivered, so their files are gathered
	 * from the target side instead of the source side.
	 */
	private Set<UUID> doGetImpactedFileUUIDs(IWorkItemHandle[] workItemHandles, boolean includeChildren, final String[] excludedImpactedFiles,
			IBuildDefinition promotionBuildDefinition, final PromotionInfo.PromotionBuildType platform) throws TeamRepositoryException {
		IWorkItemHandle[] allWorkItemHandles = collectWorkItemHandles(workItemHandles, includeChildren);

		String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId(
				"com.ibm.team.enterprise.promotion.build", promotionBuildDefinition); //$NON-NLS-1$

		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

		String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,
				"team.enterprise.promotion.sourceDefinition", null); //$NON-NLS-1$
		IWorkspaceHandle sourceStreamHandle = getStreamFromBuildDefinition(sourceBuildDefinitionUUID, repositoryItemService);
		IWorkspace sourceStream = (IWorkspace) repositoryItemService.fetchItem(sourceStreamHandle, IRepositoryItemService.COMPLETE);

		// fetch the target stream
		String targetBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,
				"team.enterprise.promotion.targetDefinition", null); //$NON-NLS-1$
		IBuildDefinitionHandle targetBuildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(
				UUID.valueOf(targetBuildDefinitionUUID), null);
		IWorkspaceHandle targetStreamHandle = getStreamFromBuildDefinition(targetBuildDefinitionUUID, repositoryItemService);
		IWorkspace targetStream = (IWorkspace) repositoryItemService.fetchItem(targetStreamHandle, IRepositoryItemService.COMPLETE);

		ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap = getWorkItemChangeSetMap(allWorkItemHandles);

		IChangeSetHandle[] totalChangeSetHandles = extractChangeSets(workItemChangeSetMap);

		List<IChangeSet> totalChangeSets = fetchChangeSets(totalChangeSetHandles);

		List<IChangeSet> deliveredChangeSets = new ArrayList<IChangeSet>();
		// deliveredChangeSets is filled as an output parameter; the returned list holds only the
		// change sets still to promote.
		List<IChangeSet> changeSets = removeDeliveredChangeSets(totalChangeSets.toArray(new IChangeSet[totalChangeSets.size()]), sourceStream,
				targetStream, deliveredChangeSets);

		List<IVersionableHandle> buildableFileHandles = new ArrayList<IVersionableHandle>();
		Map<UUID, IVersionable> linkedBuildableFileMap = new HashMap<UUID, IVersionable>();
		collectLinkedBuildableFiles(buildableFileHandles, allWorkItemHandles, sourceStream, linkedBuildableFileMap, null);

		// Change sets are put in an order against the source and target streams before buildable
		// files are collected, because later states of a file depend on that order.
		IChangeSet[] orderedChangeSets = syncChangeSets(changeSets.toArray(new IChangeSet[changeSets.size()]), sourceStream, targetStream);

		Map<UUID, IVersionable> sourceStreamLatestStateMap = new HashMap<UUID, IVersionable>();

		Set<IVersionableHandle> nonBuildableFileHandles = new ItemHandleAwareHashSet();
		buildableFileHandles.addAll(collectBuildableFiles(orderedChangeSets, sourceStream, sourceStreamLatestStateMap, nonBuildableFileHandles, null,
				platform));

		IVersionableHandle[] versionableHandles = buildableFileHandles.toArray(new IVersionableHandle[buildableFileHandles.size()]);
		// Adds buildable files from already delivered change sets, looked up in the target stream
		// and target build definition.
		versionableHandles = collectBuildableFilesFromDeliveredChangeSets(deliveredChangeSets, targetStream, targetBuildDefinitionHandle,
				versionableHandles, platform);
		Set<UUID> allImpactedFileUUIDs = new HashSet<UUID>();
		collectImpactedBuildableFiles(totalChangeSetHandles, allImpactedFileUUIDs, excludedImpactedFiles, UUID.valueOf(sourceBuildDefinitionUUID),
				versionableHandles, nonBuildableFileHandles, sourceStream, null);
		return allImpactedFileUUIDs;
	}

	public String getImpactedFiles(IWorkItemHandle[] workItemHandles, boolean includeChildren, final String[] excludedImpactedFiles,
			IBuildDefinition promotionBuildDefinition) throws TeamRepositoryException {
		try {
			// Same caching rule as the summary method: only a property value of "true" turns the
			// thread cache off.
			if (promotionBuildDefinition != null
					&& !Boolean.parseBoolean(promotionBuildDefinition.getPropertyValue("team.enterprise.promotion.noPreprocessorCache", null))) { //$NON-NLS-1$
				EnterpriseThreadCache.init();
				EnterpriseThreadCache.enableSubcache("com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService"); //$NON-NLS-1$
				EnterpriseThreadCache.enableSubcache(IPromotionService.class.getCanonicalName());
			}

			PromotionInfo.PromotionBuildType platform = PromotionInfo.PromotionBuildType.zos;
			if (promotionBuildDefinition != null && PromotionBuildUtil.isIBMiPromotionBuild(promotionBuildDefinition)) {
				platform = PromotionInfo.PromotionBuildType.ibmi;
			}

			Set<UUID> allImpactedFileUUIDs = doGetImpactedFileUUIDs(workItemHandles, includeChildren, excludedImpactedFiles, promotionBuildDefinition,
					platform);

			JSONArray array = new JSONArray();
			if (allImpactedFileUUIDs.size() > 0) {
				String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId(
						"com.ibm.team.enterprise.promotion.build", promotionBuildDefinition); //$NON-NLS-1$
				String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,
						"team.enterprise.promotion.sourceDefinition", null); //$NON-NLS-1$
				IDataQueryPage results = queryForUUIDPaths(allImpactedFileUUIDs, UUID.valueOf(sourceBuildDefinitionUUID));
				// page through all query results
				do {
					for (int i = 0; i < results.getSize(); i++) {
						UUID uuid = results.getRow(i).getUUID(0);
						String path = results.getRow(i).getString(1);
						// Rows with a missing UUID or an empty path are dropped from the JSON
						// result.
						if (uuid != null && path != null && path.length() > 0) {
							JSONObject obj = new JSONObject();
							// Each entry has the form {"uuid": ..., "path": ...}.
							obj.put("uuid", uuid.getUuidValue()); //$NON-NLS-1$
							obj.put("path", path); //$NON-NLS-1$
							array.add(obj);
						}
					}
					if (!results.hasNext())
						break;
					results = (IDataQueryPage) ((IQueryService) getService(IQueryService.class)).fetchPage(results.getToken(),
							results.getNextStartPosition(), 512);
				} while (true);
			}
			// An empty impacted set yields an empty JSON array rather than null.
			return array.toString(false);
		} finally {
			// Runs on every exit, including exceptions, so a cache started for this request never
			// leaks onto the next task served by the same thread.
			EnterpriseThreadCache.clear();
		}
	}

	/**
	 * Depth first: each work item is added to the set and given a node, then its children are
	 * nested beneath that node. The set records visits but is not checked before descending, so a
	 * work item reached through two parents gets a node under each.
	 */
	private void recursivelyCollectChildren(IWorkItemHandle[] workItemHandles, INode parentNode, Set<IWorkItemHandle> workItemHandleSet)
			throws TeamRepositoryException {
		for (IWorkItemHandle workItemHandle : workItemHandles) {
			workItemHandleSet.add(workItemHandle);
			IWorkItem workItem = ((IWorkItemServer) getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditable(workItemHandle,
					IWorkItem.SMALL_PROFILE, null);
			IWorkItemNode workItemNode = NodeFactory.getInstance().createWorkItemNode(parentNode, workItem);

			List<IChangeSet> changeSets = getChangeSets(workItem);

			for (IChangeSet changeSet : changeSets) {
				NodeFactory.getInstance().createChangeSetNode(workItemNode, changeSet);
			}

			IWorkItemHandle[] children = findChildren(workItemHandle);
			if (children.length > 0) {
				recursivelyCollectChildren(children, workItemNode, workItemHandleSet);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private List<IChangeSet> getChangeSets(IWorkItemHandle workItemHandle) throws TeamRepositoryException {
		List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();
		IReferenceFactory referenceFactory = IReferenceFactory.INSTANCE;
		IReference workItemReference = referenceFactory.createReferenceToItem(workItemHandle);
		ILink[] links = (ILink[]) ((ILinkService) getService(ILinkService.class)).findAuditableLinksByNamesByTarget(new String[] { "com.ibm.team.filesystem.workitems.change_set" }, //$NON-NLS-1$
				workItemReference);
		for (ILink link : links) {
			IReference sourceReference = link.getSourceRef();
			if (sourceReference.isItemReference()) {
				IChangeSetHandle changeSetHandle = (IChangeSetHandle) ((IItemReference) sourceReference).getReferencedItem();
				changeSetHandles.add(changeSetHandle);
			}
		}
		return fetchChangeSets(changeSetHandles.toArray(new IChangeSetHandle[changeSetHandles.size()]));
	}

	@SuppressWarnings("unchecked")
	private List<IWorkItem> getWorkItems(IChangeSetHandle changeSetHandle) throws TeamRepositoryException {
		List<IWorkItemHandle> workItemHandles = new ArrayList<IWorkItemHandle>();
		IReferenceFactory referenceFactory = IReferenceFactory.INSTANCE;
		IReference changeSetReference = referenceFactory.createReferenceToItem(changeSetHandle);
		ILink[] links = (ILink[]) ((ILinkService) getService(ILinkService.class)).findAuditableLinksByNamesBySource(new String[] { "com.ibm.team.filesystem.workitems.change_set" }, //$NON-NLS-1$
				changeSetReference);
		for (ILink link : links) {
			IReference targetReference = link.getTargetRef();
			if (targetReference.isItemReference()) {
				IWorkItemHandle workItemHandle = (IWorkItemHandle) ((IItemReference) targetReference).getReferencedItem();
				workItemHandles.add(workItemHandle);
			}
		}
		return fetchWorkItems(workItemHandles.toArray(new IWorkItemHandle[workItemHandles.size()]));
	}

	/**
	 * A change set counts as delivered only if it is in the source stream and also in the target
	 * stream; change sets absent from the source are never moved to the delivered list.
	 */
	private List<IChangeSet> removeDeliveredChangeSets(IChangeSet[] changeSets, IWorkspaceHandle sourceStream, IWorkspaceHandle targetStream,
			List<IChangeSet> deliveredChangeSets) throws TeamRepositoryException {
		List<IChangeSet> changeSetList = new ArrayList<IChangeSet>(changeSets.length);
		Collections.addAll(changeSetList, changeSets);

		IChangeSetHandle[] changeSetsInSource = ((IScmService) getService(IScmService.class)).changeSetsInWorkspace(sourceStream, changeSets, null, null);
		IChangeSetHandle[] existingChangeSetHandles = ((IScmService) getService(IScmService.class)).changeSetsInWorkspace(targetStream,
				changeSetsInSource, null, null);
		for (IChangeSetHandle existingChangeSetHandle : existingChangeSetHandles) {
			removeDuplicatedChangeSets(changeSetList, existingChangeSetHandle, deliveredChangeSets);
		}
		return changeSetList;
	}

	/**
	 * Runs the promoteWorkItems operation with an empty body so that process advisors and
	 * permission checks fire for the given actions; a denial is raised as an exception rather than
	 * reported.
	 */
	private void runNoOpAdviseAndExecute(IServerProcess serverProcess, final IAdditionalProcessDataParameter data,
			final IBuildDefinitionHandle promotionBuildDefinition, final String[] actions) throws TeamRepositoryException {
		serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.teamz.promotion.promoteWorkItems", data, getProcessArea(promotionBuildDefinition)) { //$NON-NLS-1$
			public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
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

    static IItemQuery          promotingBuildMapsQuery = null;

    // The query is built lazily and cached in a static field shared by all instances; two callers
    // racing on first use may each build one, and the last assignment wins. Its two UUID arguments
    // are the build definition and then the self file's component.
    private IItemQuery         getPromotingBuildMapsQuery() {
        if (promotingBuildMapsQuery == null) {
            BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
            IItemQuery query = IItemQuery.FACTORY.newInstance(model);
            query.filter(model.temporary()._isFalse()._and(model.archived()._isFalse())
                    ._and(model.buildDefinition().itemId()._eq(query.newUUIDArg())
                        ._and(model.self().component().itemId()._eq(query.newUUIDArg()))));
            promotingBuildMapsQuery = query;
        }
        return promotingBuildMapsQuery;
    }

    private PromotionParameters copyBuildMaps(Map buildRequestProperties,
            IBuildDefinitionHandle sourceBuildDefinitionHandle, IBuildDefinitionHandle targetBuildDefinitionHandle,
            List<IBuildMapHandle> sourceBuildMaps, Map<String, IPromotableResource> promotableResources,
            List<PromotionInfo.BuildMapEntry> targetBuildMaps) throws TeamRepositoryException {
        PromotionParameters params = null;
        try {
            params = createPromotionParameters(sourceBuildDefinitionHandle,
                    targetBuildDefinitionHandle, buildRequestProperties);
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }

        IBuildMapService buildMapService = (IBuildMapService)getService(IBuildMapService.class);

        int numThreads = 1;
        // Only a String value is parsed; any other type, a missing key, or an unparsable value
        // leaves one thread. Zero or a negative number also takes the sequential branch.
        if (buildRequestProperties.get("team.enterprise.promotion.simulationThreads") instanceof String) {
            try {
                String value = (String)buildRequestProperties.get("team.enterprise.promotion.simulationThreads");
                numThreads = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                logger.debug("Property team.enterprise.promotion.simulationThreads value \""
                        + buildRequestProperties.get("team.enterprise.promotion.simulationThreads")
                        + "\" cannot be parsed to an integer. Multithreading will not be enabled.");
            }
        }
        final String targetBuildDefinitionUuid = targetBuildDefinitionHandle.getItemId().getUuidValue();
        int count = 0;

        if (numThreads > 1) {
            if (logger.isDebugEnabled()) {
                logger.debug("Using " + numThreads + " threads to copy buildmaps");
            }
            // Integer division: e.g. 10 maps over 3 threads gives 3 per thread, slices [0,3) [3,6)
            // and [6,10), the last one absorbing the remainder. With fewer maps than threads every
            // slice but the last is empty, so the last thread does all the work.
            final int mapsPerThread = sourceBuildMaps.size() / numThreads;
            final int[] totalCount = new int[1];

            final TeamRepositoryException[] caughtEx = new TeamRepositoryException[1];
            final PromotionParameters promotionParams = params;
            ExecutorService executor = Executors.newFixedThreadPool(numThreads);

            for (int i = 0; i < numThreads; i++) {
                final int threadNumber = i; // Debugging
                int listStart = mapsPerThread * i;
                int listEnd = listStart + mapsPerThread;
                // The last thread also takes the remainder of the list
                if (i == (numThreads - 1) && listEnd < sourceBuildMaps.size()) {
                    listEnd = sourceBuildMaps.size();
                }
                // Each task gets its own duplicated service context with the HTTP request cleared,
                // built here on the submitting thread, so worker threads run outside the incoming
                // request.
                TeamServiceContext tc = TeamServiceContext.duplicateContext();
                tc.setHttpServletRequest(null);
                // subList is a view over sourceBuildMaps; the list must not be structurally
                // changed until every task has finished, or the views fail.
                final List<IBuildMapHandle> slugsForThisThread = sourceBuildMaps.subList(listStart, listEnd);
                Runnable thread = new Runnable() {
                    @Override
                    public void run() {
                        // The worker installs the duplicated context for the duration of its run
                        // and restores whatever was current before, since pool threads are reused.
                        TeamServiceContext previousContext = TeamServiceContext.setCurrent(tc);
                        try {
                            int count = 0;
                            for (IBuildMapHandle sourceBuildMap : slugsForThisThread) {
                                // Checked once per map, so a failure in one task stops the others
                                // only between maps; a copy already in progress still completes.
                                if (caughtEx[0] != null) {
                                    logger.debug("Thread " + threadNumber
                                            + " is exiting early due to another thread throwing an exception");
                                    return;
                                }
                                ++count;
                                // Every task appends to the same promotableResources map and
                                // targetBuildMaps list passed in by the caller, so whether those
                                // collections tolerate concurrent writes decides whether this path
                                // is sound.
                                copyBuildMap(sourceBuildMap, targetBuildDefinitionUuid, promotionParams,
                                        promotableResources, targetBuildMaps, buildMapService);
                                if (logger.isDebugEnabled() && count % 100 == 0) {
                                    logger.debug("Thread " + threadNumber + " copied " + count + " buildmaps so far.");
                                }
                            }
                            // Counts are merged under a lock on the shared array; a task that
                            // exits early or fails never adds its partial count, so the total
                            // logged covers only tasks that finished.
                            synchronized (totalCount) {
                                totalCount[0] += count;
                            }
                        } catch (TeamRepositoryException e) {
                            // Only one exception slot exists; when several tasks fail, whichever
                            // write lands last is the one rethrown. Unchecked exceptions are not
                            // captured here and do not stop the other tasks.
                            caughtEx[0] = e;
                            return;
                        } finally {
                            TeamServiceContext.setCurrent(previousContext);
                        }
                    }
                };
                executor.execute(thread);
            }
            try {
                executor.shutdown();
                // Waits until every task ends before the shared error and count are read.
                executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                throw new TeamRepositoryException(ie);
            }
            if (caughtEx[0] != null) {
                throw caughtEx[0];
            }
            count = totalCount[0];
        } else {
            for (IBuildMapHandle sourceBuildMap : sourceBuildMaps) {
                ++count;
                copyBuildMap(sourceBuildMap, targetBuildDefinitionUuid, params, promotableResources, targetBuildMaps,
                        buildMapService);
                if (logger.isDebugEnabled() && count % 100 == 0) {
                    logger.debug("Copied " + count + " buildmaps so far.");
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Copied " + count + " buildmaps total.");
        }
        return params;
    }

    private void copyBuildMap(IBuildMapHandle sourceBuildMapSlug, String targetBuildDefinitionUuid,
            PromotionParameters params, Map<String, IPromotableResource> promotableResources,
            List<PromotionInfo.BuildMapEntry> targetBuildMaps, IBuildMapService buildMapService) throws TeamRepositoryException {
        IBuildMap sourceBuildMap = buildMapService.fetchComplete(sourceBuildMapSlug);
        if (sourceBuildMap == null) {
            logger.debug("Cannot copy buildmap (" + sourceBuildMapSlug + ") because it does not exist.");
            return;
        }
        String sourceBuildMapRevisionSlug = Location.stateLocation(sourceBuildMapSlug, null).toRelativeUri().toString();

        String buildableFileUuid = sourceBuildMap.getBuildableFile().getItemId().getUuidValue();

        IBuildMapHandle targetBuildMapHandle = buildMapService.getBuildMapHandle(UUID.valueOf(buildableFileUuid),
                UUID.valueOf(targetBuildDefinitionUuid));

        IBuildMap targetBuildMap = null;
        if (targetBuildMapHandle != null) {
            targetBuildMap = (IBuildMap) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                    .fetchItem(targetBuildMapHandle, IRepositoryItemService.COMPLETE);

            String sourceBuildMapSlugInTarget = targetBuildMap.getPromotedSourceBuildMapSlug();
            // A target already promoted from this exact source revision, or from the source's V5
            // slug, is skipped, so repeating a promotion does not save the map again or add a
            // BuildMapEntry for it.
            if (sourceBuildMapSlugInTarget != null && (sourceBuildMapSlugInTarget.equals(sourceBuildMapRevisionSlug) || sourceBuildMapSlugInTarget
                        .equals(sourceBuildMap.getV5slug()))) {
                logger.debug("The buildmap ("
                        + Location.itemLocation(sourceBuildMap, null).toRelativeUri().toString()
                        + ") does not need to copy because it has already been promoted.");
                return;
            }
            // The working copy is fetched only after the skip check, so a skipped map is never
            // turned into a working copy.
            targetBuildMap = (IBuildMap) buildMapService.fetchComplete(targetBuildMapHandle).getWorkingCopy();
        } else {
            targetBuildMap = (IBuildMap) IBuildMap.ITEM_TYPE.createItem();
        }

        // Source content is merged into the existing target (or a fresh item) before its paths are
        // rewritten below; every path change that follows applies to the merged result.
        targetBuildMap = BuildMapUtil.mergeIntoComplete(sourceBuildMap, targetBuildMap, true);

        // getting source build file information
        IVersionableHandle selfState = getSelfWithState(sourceBuildMap);

        // getting target build path
        List<IOutputBuildFileHandle> outputs = targetBuildMap.getOutputs();
        for (IOutputBuildFileHandle output : outputs) {
            if (output instanceof IOutputBuildFile) {
                IOutputBuildFile buildFile = ((IOutputBuildFile) output);
                String[] tempNames = resolveSourceAndTargetBuildPaths(buildFile, params,
                        targetBuildMap.getResourcePrefix());
                String sourcePDS = tempNames[0];
                String targetPDS = tempNames[1];
                String sourceMember = buildFile.getBuildFile();
                long timestamp = buildFile.getTimestamp().getTime();
                boolean isDeployable = false;
                String fileType = buildFile.getOutputType();

                buildFile.setBuildPath(targetPDS);

                // The promotion build path is reset to the target only when it does not already
                // start with it, so a longer path under the target is kept.
                if (!buildFile.getPromotionBuildPath().startsWith(targetPDS)) {
                    buildFile.setPromotionBuildPath(targetPDS);
                }

                // Resources are keyed by source dataset; several outputs sharing a source dataset
                // collect into one resource, and the first one seen fixes its target dataset.
                IPromotableResource resource = (IPromotableResource) promotableResources
                        .get(sourcePDS);
                if (resource == null) {
                    resource = new PromotableResource(new ArrayList<IPromotableFile>(), sourcePDS, targetPDS);
                    promotableResources.put(sourcePDS, resource);
                }

                if (buildFile.isSequential()) {
                    fileType = "sequential";
                    resource.setType("sequential");
                } else if (buildFile.isHFS()) {
                    fileType = "file";
                    // An HFS output with an empty member name is recorded as the wildcard "**".
                    if (sourceMember.isEmpty()) {
                        sourceMember = "**";
                    }
                }

                IPromotableFile promotableFile = new PromotableFile(sourceMember, isDeployable,
                        timestamp, fileType, null);
                if (selfState != null) {
                    promotableFile.setVersionable(selfState);
                }
                // Duplicate files within a resource are suppressed using PromotableFile's
                // equality.
                if (!resource.getFiles().contains(promotableFile)) {
                    resource.getFiles().add(promotableFile);
                }
            }
        }


        // getting target build path
        List<IInputBuildFileHandle> inputs = targetBuildMap.getInputs();
        for (IInputBuildFileHandle input : inputs) {
            if (input instanceof IInputBuildFile) {
                IBuildFile buildFile = (IInputBuildFile) input;
                String[] tempNames = resolveSourceAndTargetBuildPaths(buildFile, params,
                        targetBuildMap.getResourcePrefix());
                String targetPDS = tempNames[1];

                if (!buildFile.getBuildPath().equals(targetPDS)) {
                    buildFile.setBuildPath(targetPDS);
                }
            }
        }

        // getting target build path
        List<IOutputBuildFileHandle> parserOutputFiles = targetBuildMap.getParserOutputs();
        for (IOutputBuildFileHandle parserOutputFile : parserOutputFiles) {
            if (parserOutputFile instanceof IOutputBuildFile) {
                IOutputBuildFile buildFile = (IOutputBuildFile) parserOutputFile;
                String[] tempNames = resolveSourceAndTargetBuildPaths(buildFile, params,
                        targetBuildMap.getResourcePrefix());
                String targetPDS = tempNames[1];

                if (!buildFile.getBuildPath().equals(targetPDS)) {
                    buildFile.setBuildPath(targetPDS);
                }
            }
        }

        // Recording the source revision slug is what lets the skip check above recognise this map
        // on a later promotion.
        targetBuildMap.setPromotedSourceBuildMapSlug(sourceBuildMapRevisionSlug);

        String datasetPrefix = getResourcePrefixPropertyName(params);
        String fetchDestination = "team.enterprise.scm.fetchDestination";
        String workspaceUUID = "team.enterprise.scm.workspaceUUID";

        // The older build type reads its fetch destination and workspace UUID from the teamz
        // property names instead.
        if (params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.oldzos) {
          fetchDestination = "teamz.scm.fetchDestination";
          workspaceUUID = "teamz.scm.workspaceUUID";
        }

        String targetResPrefix = (String) params.getTargetBuildDefinitionProperties().get(datasetPrefix);
        targetBuildMap.setResourcePrefix(targetResPrefix);

        targetBuildMap.setFetchDestination((String) params.getTargetBuildDefinitionProperties().get(fetchDestination));

        targetBuildMap.setBuildDefinition(params.getTargetBuildDefinitionHandle());
        // UUID.valueOf receives the workspace property of the target definition as it stands; an
        // absent property is passed on unchecked.
        targetBuildMap.setWorkspace((IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(
                (String) params.getTargetBuildDefinitionProperties().get(workspaceUUID)), null));

        // The result, label and snapshot are cleared so the promoted map keeps no link to the
        // source build that produced it.
        targetBuildMap.setBuildResult(null);
        targetBuildMap.setBuildLabel("");
        targetBuildMap.setSnapshot("");

        // save the target map
        String savedSlug;
        try {
            IBuildMapHandle handle = ((IBuildMapService) getService(IBuildMapService.class)).save(targetBuildMap);
            savedSlug = Location.itemLocation(handle, null).toRelativeUri().toString();
        } catch (Exception e) {
            logger.info("Exception creating savedSlug", e);
            throw new TeamRepositoryException(e);
        }

        String label = generateLabelForBuildMap(targetBuildMap);
        if (logger.isDebugEnabled()) {
            logger.debug("Copy build map successful for " + label + " to new location (" + savedSlug + ")");
        }

        PromotionInfo.BuildMapEntry temp = new PromotionInfo.BuildMapEntry();
        temp.label = label;
        // The saved item location is prefixed with a fixed relative segment to form the entry's
        // slug.
        temp.slug = "_buildableFileUUID/../" + savedSlug;
        temp.versionable = selfState;

        targetBuildMaps.add(temp);
    }

    // Falls back to the buildable file UUID when the self file cannot be read as an input file,
    // for example on a cast failure or a null path; the error is logged rather than thrown.
    private String generateLabelForBuildMap(IBuildMap buildMap) {
        String label = buildMap.getBuildableFile().getItemId().getUuidValue();
        try {
            IInputBuildFile self = (IInputBuildFile) buildMap.getSelf();
            String dataSetName = self.getPromotionBuildPath();
            String memberName = self.getBuildFile();
            String replacedString = null;
            if (dataSetName.contains("${team.enterprise.scm.resourcePrefix}")) { // Need to refactor so this is not hard-coded
                replacedString = "${team.enterprise.scm.resourcePrefix}";
            }
            if (replacedString != null) {
                // Only the resourcePrefix variable is substituted, using the map's own prefix; any
                // other variable in the path remains literal in the label.
                dataSetName = dataSetName.replace(replacedString, buildMap.getResourcePrefix());
            }
            label = dataSetName + "(" + memberName + ")";
        } catch (Exception e) {
            logger.info("Exception generating label for buildmap" + buildMap.getItemHandle() + " using label", e);
        }
        return label;
    }

    /*
     * This method determines which ChangeSet recorded actions for which work item caused a gap problem.
     */
    private ItemHandleAwareHashMap<IChangeSet, ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>>> findChangeSetsContainingPossibleGaps(
            IChangeSet[] changeSets, GapException gapException) {
        Map<UUID, Set<UUID>> beginningStates = gapException.getBeginningStates();
        IGapDescription gapDescription = gapException.getData();
        Collection<IVersionableHandle> gapVersionableHandles = gapDescription.getItemsForWhichThereAreGaps();

        ItemHandleAwareHashMap<IChangeSet, ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>>> changeSetVersionableMap = new ItemHandleAwareHashMap();

        // For each versionable that had a gap
        for (IVersionableHandle gapVersionableHandle : gapVersionableHandles) {
            // Check each change set
            for (IChangeSet changeSet : changeSets) {
                if (foundInChangeSet(changeSet, gapVersionableHandle,
                        beginningStates.get(gapVersionableHandle.getItemId()))) {
                    IComponentHandle componentHandle = changeSet.getComponent();
                    ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>> componentVersionablesMap = changeSetVersionableMap
                            .get(changeSet);
                    if (componentVersionablesMap == null) {
                        componentVersionablesMap = new ItemHandleAwareHashMap<IComponentHandle, List<IVersionableHandle>>();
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

    /*
     * This method checks that a changeset has recorded an action that begins with the specified state
     * identifier - ie - the purpose of this method is to find the changeset that introduced the state
     * into the stream which then caused the gap exception - the flaw in the delivery.
     */
    private boolean foundInChangeSet(IChangeSet changeSet, IVersionableHandle versionableHandle,
            Set<UUID> states) {
        Iterator changeIterator = changeSet.changes().iterator();
        IVersionableHandle beforeState = null;
        IChange change = null;
        while (changeIterator.hasNext()) {
            change = (IChange) changeIterator.next();
            beforeState = change.beforeState();
            // Only the first change of the versionable is checked against the states
            if ((beforeState != null) && beforeState.sameItemId(versionableHandle)) {
                // With no known beginning states, any change to the item counts as a match.
                if (states == null || states.isEmpty()) {
                    return true;
                }
                UUID changeStateId = beforeState.getStateId();
                for (UUID stateId : states) {
                    if (stateId.equals(changeStateId)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    // Builds one message naming each work item, followed by the names of its offending
    // versionables in parentheses per change set; change sets with no versionables add nothing.
    protected String composeGapExceptionMessageOnDeliver(GapException gapException, IChangeSet[] changeSets,
            IWorkspace sourceStream,
            ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap)
            throws TeamRepositoryException {

        ItemHandleAwareHashMap<IWorkItem, ItemHandleAwareHashMap<IChangeSet, List<IVersionable>>> workItemChangeSetVersionableMap = createGapErrorInfo(
                changeSets, gapException, workItemChangeSetMap, sourceStream);

        Iterator<IWorkItem> workItemIterator = workItemChangeSetVersionableMap.keySet().iterator();
        StringBuilder errorMessageBuffer = new StringBuilder();
        while (workItemIterator.hasNext()) {
            IWorkItem workItem = (IWorkItem) workItemIterator.next();
            errorMessageBuffer.append(workItem.getId());

            ItemHandleAwareHashMap<IChangeSet, List<IVersionable>> changeSetVersionableMap =
                workItemChangeSetVersionableMap.get(workItem);

            for (IChangeSet errorChangeSet : changeSetVersionableMap.keySet()) {
                List<IVersionable> errorVersionables = changeSetVersionableMap.get(errorChangeSet);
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
        // The list of work items and versionables is bound as the message argument; the empty
        // array is passed as a further argument.
        return NLS.bind(Messages.getCommonString("PromotionService_GAP_ERROR"), errorMessageBuffer, new Object[] {});
    }

    private IWorkItem findWorkItemForChangeSet(IChangeSet changeSet, List<IWorkItem> workItems,
            ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap) {
        for (IWorkItem workItem : workItems) {
            List<IChangeSetHandle> changeSetHandles = workItemChangeSetMap.get(workItem.getItemHandle());
            // Throws NullPointerException when a work item in the list has no entry in
            // workItemChangeSetMap. Returns the first work item in list order that owns the change
            // set, or null when none does.
            for (IChangeSetHandle changeSetHandle : changeSetHandles) {
                if (changeSet.getItemHandle().sameItemId(changeSetHandle)) {
                    return workItem;
                }
            }
        }
        return null;
    }
	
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
	
}
