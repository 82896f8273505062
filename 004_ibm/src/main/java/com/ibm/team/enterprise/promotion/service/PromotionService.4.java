package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.build.common.model.BuildState;
import com.ibm.team.build.common.model.BuildStatus;
import com.ibm.team.build.common.model.IBuildConfigurationElement;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildEngine;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.build.common.model.IConfigurationProperty;
import com.ibm.team.build.internal.common.ITeamBuildService;
import com.ibm.team.build.internal.common.model.dto.IBuildResultRecord;
import com.ibm.team.enterprise.build.common.IBuildUtility;
import com.ibm.team.enterprise.internal.process.common.AdditionalProcessDataParameter;
import com.ibm.team.enterprise.internal.promotion.common.PromotionParameters;
import com.ibm.team.enterprise.internal.promotion.common.helper.ValidationHelper;
import com.ibm.team.enterprise.internal.promotion.service.nls.Messages;
import com.ibm.team.enterprise.process.common.IAdditionalProcessDataParameter;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.PromotionException;
import com.ibm.team.enterprise.scd.common.model.IScanConfiguration;
import com.ibm.team.enterprise.scd.internal.common.IScdQueryService;
import com.ibm.team.enterprise.services.common.utils.Utils;
import com.ibm.team.enterprise.systemdefinition.common.util.ItemHandleAwareHashSet;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IProcessReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareLinkedHashSet;
import com.ibm.team.workitem.common.model.IWorkItemHandle;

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

public class PromotionService extends AbstractService implements IPromotionService {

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

}
