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

public class PromotionService
	extends AbstractService
	implements IPromotionService
{
	
	public static final String PROMOTED_INFO_PROPERTY =
		"com.ibm.team.enterprise.promotion.promotedInfo";
	
	private static final String SLASH = "/"; //$NON-NLS-1$
	
	public static Log logger = LogFactory.getLog(PromotionService.class);
	
	private static final String PLUGIN_ID =
		"com.ibm.team.enterprise.promotion.service"; //$NON-NLS-1$
	
	private Map<String, Thread> finalizeBMThreadMap;
	private Map<String, Throwable> finalizeBMErrorMap;
	private Map<String, String> finalizeBMResultMap;
	private final Object finalizeBMLock = new Object();
	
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
	
}
