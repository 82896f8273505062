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

public class PromotionService extends AbstractService implements IPromotionService {

	private static final String MORE_DEBUG = "team.enterprise.promotion.moreDebug"; //$NON-NLS-1$
	public static final String SKIP_FIX_TO_AVOID_UNNECESSARY_TEMPORARY_BUILDMAPS = "team.enterprise.promotion.skipFixToAvoidUnnecessaryTemporaryBuildmaps"; //$NON-NLS-1$
	public static final String PROMOTED_INFO_PROPERTY = "com.ibm.team.enterprise.promotion.promotedInfo"; //$NON-NLS-1$

	public static Log logger = LogFactory.getLog(PromotionService.class);
	
	private static final String SLASH = "/";
	
	// dataset name build property that holds dataset definition - used to identify dsdef files
	public static final String DSDEF_BUILD_PROPERTY_TYPE = "com.ibm.teamz.build.property.dataset.definition"; //$NON-NLS-1$

	// Kinds of build files
	enum BuildFileType {
		INPUT,
		OUTPUT,
		PARSER_OUTPUT
	}

	private Map<String, Thread> finalizeBMThreadMap;
	private Map<String, Throwable> finalizeBMErrorMap;
	private Map<String, String> finalizeBMResultMap;
	
	private final Object finalizeBMLock = new Object();

	private Map<String, Thread> promotionProcessThreadMap;
	private Map<String, Throwable> promotionProcessErrorMap;
	private Map<String, IObjectsResponse> promotionProcessResultMap;
	
	private final Object promotionProcessLock = new Object();

	private boolean _moreDebug = false;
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
}
