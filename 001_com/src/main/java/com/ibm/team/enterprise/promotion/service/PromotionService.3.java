package com.ibm.team.enterprise.promotion.service;

import com.ibm.icu.util.Calendar;
import com.ibm.team.build.common.BuildItemFactory;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.build.internal.common.ITeamBuildService;
import com.ibm.team.build.internal.common.helper.BuildLabelHelper;
import com.ibm.team.build.internal.service.IInternalTeamBuildService;
import com.ibm.team.enterprise.internal.promotion.common.helper.ValidationHelper;
import com.ibm.team.enterprise.internal.promotion.service.nls.Messages;
import com.ibm.team.enterprise.promotion.common.IPromotedComponentMetadata;
import com.ibm.team.enterprise.promotion.common.IPromotionParameters;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.PromotionException;
import com.ibm.team.enterprise.promotion.common.build.PromotionBuildPropertyFactory;
import com.ibm.team.enterprise.promotion.common.report.IPromotionReport;
import com.ibm.team.enterprise.promotion.common.util.PromotedMetadata;
import com.ibm.team.enterprise.promotion.common.util.PromotedMetadataUtil;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfo;
import com.ibm.team.enterprise.scd.internal.common.IScdService;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IResourceDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IImpersonationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PromotionService extends AbstractService implements IPromotionService {
    
    public static Log logger = LogFactory.getLog(PromotionService.class);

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
}
