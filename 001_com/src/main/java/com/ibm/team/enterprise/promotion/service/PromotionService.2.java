package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.build.common.model.BuildState;
import com.ibm.team.build.common.model.BuildStatus;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.enterprise.build.buildmap.common.IBuildMapService;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMapHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.util.BuildMapUtil;
import com.ibm.team.enterprise.build.common.DependencyBuildPropertyFactory;
import com.ibm.team.enterprise.internal.promotion.common.PromotableFile;
import com.ibm.team.enterprise.internal.promotion.common.PromotableResource;
import com.ibm.team.enterprise.internal.promotion.common.PromotionParameters;
import com.ibm.team.enterprise.internal.promotion.service.Util;
import com.ibm.team.enterprise.internal.promotion.service.nls.Messages;
import com.ibm.team.enterprise.promotion.common.IPromotableFile;
import com.ibm.team.enterprise.promotion.common.IPromotableResource;
import com.ibm.team.enterprise.promotion.common.IPromotionParameters;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.PromotionException;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfo;
import com.ibm.team.enterprise.services.common.utils.IConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.Utils;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PromotionService extends AbstractService implements IPromotionService {

	public static Log logger = LogFactory.getLog(PromotionService.class);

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
}
