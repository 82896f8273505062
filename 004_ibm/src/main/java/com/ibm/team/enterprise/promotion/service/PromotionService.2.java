package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.build.common.model.BuildState;
import com.ibm.team.build.common.model.BuildStatus;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.enterprise.build.buildmap.common.IBuildMapService;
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
import com.ibm.team.repository.common.ItemNotFoundException;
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

/**
 * Promotion service. Builds promotion parameters from build results or build definitions, and
 * walks the folder tree to create temporary build maps and promotable resources for each file.
 */
public class PromotionService extends AbstractService implements IPromotionService {
	enum BuildFileType {
		INPUT, OUTPUT, PARSER_OUTPUT
	}

	public static Log logger = LogFactory.getLog(PromotionService.class);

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
			PromotionParameters params = new PromotionParameters(
					sourceWorkspaceHandle, null,
					targetWorkspaceHandle, targetBuildDefinitionHandle,
					new IBaselineHandle[0], sourceStreamHandle, targetStreamHandle,
					sourceBuildResultProperties, sourceBuildDefinitionDsDefProperties,
					targetBuildDefinitionProperties,
					linkedTypePromotedFiles,
					impactedTypePromotedFiles);
			return params;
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
			PromotionParameters params = new PromotionParameters(
					sourceWorkspaceHandle, sourceBuildResultHandle,
					targetWorkspaceHandle, targetBuildDefinitionHandle,
					baselineHandles, sourceStreamHandle, targetStreamHandle,
					sourceBuildResultProperties,
					sourceBuildDefinitionDsDefProperties,
					targetBuildDefinitionProperties, null, null);
			return params;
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
}
