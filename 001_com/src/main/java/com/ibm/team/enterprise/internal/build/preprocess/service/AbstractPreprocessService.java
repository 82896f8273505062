package com.ibm.team.enterprise.internal.build.preprocess.service;

import com.ibm.team.build.common.TeamBuildException;
import com.ibm.team.build.common.model.BuildState;
import com.ibm.team.build.common.model.BuildStatus;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.common.model.IBuildRequest;
import com.ibm.team.build.common.model.IBuildRequestHandle;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.build.common.model.query.IBaseBuildResultQueryModel;
import com.ibm.team.build.internal.common.ITeamBuildService;
import com.ibm.team.build.internal.service.IInternalTeamBuildService;
import com.ibm.team.enterprise.build.buildmap.common.IBuildMapService;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMapHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.util.BuildMapQueries;
import com.ibm.team.enterprise.build.common.util.DeleteFilesUtils;
import com.ibm.team.enterprise.build.preprocess.service.IBuildComponents;
import com.ibm.team.enterprise.build.preprocess.service.IBuildableFilesAndOutputsExtensionContext;
import com.ibm.team.enterprise.build.preprocess.service.IConfigurationPropertyProviderService;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildChangesReport;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildImpactsReport;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildPreprocessRequest;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildPreprocessService;
import com.ibm.team.enterprise.build.preprocess.service.IProcessBuildableFilesAndOutputs;
import com.ibm.team.enterprise.build.preprocess.service.IProcessBuildableFilesAndOutputs2;
import com.ibm.team.enterprise.build.preprocess.service.ProcessBuildableFilesAndOutputsExtensionFactory;
import com.ibm.team.enterprise.buildablesubset.common.IBuildableSubsetServiceAPI;
import com.ibm.team.enterprise.buildablesubset.common.dto.IBuildableFileDesc2;
import com.ibm.team.enterprise.buildablesubset.common.dto.IBuildableSubset2;
import com.ibm.team.enterprise.buildablesubset.common.dto.IBuildableSubsetCriteria2;
import com.ibm.team.enterprise.buildablesubset.common.util.BuildableSubset2Parser;
import com.ibm.team.enterprise.buildablesubset.common.util.BuildableSubsetUtil;
import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.dependencyset.common.IDependencySet;
import com.ibm.team.enterprise.dependencyset.common.IDependencySetService;
import com.ibm.team.enterprise.internal.build.preprocess.service.nls.Messages;
import com.ibm.team.enterprise.internal.build.preprocess.service.utils.BuildResultUtil;
import com.ibm.team.enterprise.internal.build.preprocess.service.utils.BuildableFilesUtilFactory;
import com.ibm.team.enterprise.internal.build.preprocess.service.utils.EnterpriseBuildQueries;
import com.ibm.team.enterprise.internal.build.preprocess.service.utils.EnterpriseBuildUtils;
import com.ibm.team.enterprise.scd.internal.service.InternalScdService;
import com.ibm.team.enterprise.services.common.IBuildableFile;
import com.ibm.team.enterprise.services.common.utils.ConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.IConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.SourceControlUtility;
import com.ibm.team.enterprise.services.common.utils.Utils;
import com.ibm.team.enterprise.services.common.utils.VersionableCacheUtility;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService;
import com.ibm.team.enterprise.systemdefinition.common.model.IIBMiPlatformObject;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPlatformObject;
import com.ibm.team.enterprise.systemdefinition.common.model.IResourceDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISearchPath;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ITranslator;
import com.ibm.team.enterprise.systemdefinition.common.model.IZosPlatformObject;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionUtil;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.internal.dto.ComponentChangeSetEntry;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("restriction")
public abstract class AbstractPreprocessService extends AbstractService implements IEnterpriseBuildPreprocessService, IBuildableFilesAndOutputsExtensionContext {

    protected static final EnterpriseLog logger = new EnterpriseLog(
            EnterpriseBuildPreprocessService.class);
    protected static final String FILE_SEPARATOR = "/";
    protected static final String EMPTY = "";
    protected static final String ITEM_ID_SLUG = "itemId="; //$NON-NLS-1$
    protected static final String UTF_8 = "UTF-8"; //$NON-NLS-1$
    // A list of build properties which impacts dependency analysis.
    protected static final java.util.List<String> DEPENDENCY_IMPACTED_PROPERTIES = Arrays.asList("team.enterprise.scm.resourcePrefix");
    protected boolean isBuildableExtensionsRegistered = false;

    protected IServerSideVersionedContentService fServerSideVersionedContentService;
    protected IRepositoryItemService fRepositoryItemService;
    protected IScmService fScmService;
    protected IContentService fContentService;
    protected IInternalTeamBuildService fInternalTeamBuildService;
    protected ITeamBuildService fTeamBuildService;
    protected ILinkService fLinkService;
    protected IQueryService fQueryService;
    protected IBuildMapService fBuildMapService;
    protected IDependencySetService fDependencySetService;
    protected IConfigurationPropertyProviderService fConfigurationPropertyProviderService;
    protected IBaseServerDescriptionService fBaseService;
    protected ISystemDefinitionModelService fSystemDefinitionService;
    protected IBuildableSubsetServiceAPI fBuildableSubsetService;

    @Override
    protected void activate() {
        super.activate();
        fRepositoryItemService = getService(IRepositoryItemService.class);
        fScmService = getService(IScmService.class);
        fContentService = getService(IContentService.class);
        fInternalTeamBuildService = getService(IInternalTeamBuildService.class);
        fLinkService = getService(ILinkService.class);
        fQueryService = getService(IQueryService.class);
        fBuildMapService = getService(IBuildMapService.class);
        fSystemDefinitionService = getService(ISystemDefinitionModelService.class);
        fBuildableSubsetService = getService(IBuildableSubsetServiceAPI.class);
        fTeamBuildService = getService(ITeamBuildService.class);
        fDependencySetService = getService(IDependencySetService.class);
        fConfigurationPropertyProviderService = getService(IConfigurationPropertyProviderService.class);
        fServerSideVersionedContentService = getService(IServerSideVersionedContentService.class);
        fBaseService = getService(IBaseServerDescriptionService.class);
    }

    /**
     * An extension context hook. Pull the IProcessBuildableFilesAndOutputs extension point
     */
    public void initBuildableAndOutputsExtensionPoints() {
        enter("initBuildableAndOutputsExtensionPoints"); //$NON-NLS-1$

        // Registration runs once per service instance. Later calls return right away, even if an
        // earlier pass skipped services whose lookup failed.
        if (isBuildableExtensionsRegistered) {
            exit("initBuildableAndOutputsExtensionPoints - already registered"); //$NON-NLS-1$
            return;
        }
        List<IProcessBuildableFilesAndOutputs> processBuildableFilesExtensions = ProcessBuildableFilesAndOutputsExtensionFactory.getInstance().getExtensions();
        // short circuit in case there is no extension
        if (processBuildableFilesExtensions == null || processBuildableFilesExtensions.isEmpty()) {
            logger.debug("Noop since there is no buildableFilesAndOutputs extension found");
        } else {
            Map<String, Object> toRegisterServices = new HashMap<String, Object>();
            Set<String> alreadyLoaded = new HashSet<String>();
            for (IProcessBuildableFilesAndOutputs processBuildableFilesExtension : processBuildableFilesExtensions) {
                if (processBuildableFilesExtension.getRequiredServices() != null) {
                    try {
                        for (String requiredServiceName : processBuildableFilesExtension.getRequiredServices()) {
                            // Each service name is resolved once across all extensions. Null names
                            // are skipped. Services this component already binds are not
                            // re-registered.
                            if (!alreadyLoaded.contains(requiredServiceName) && requiredServiceName != null) {
                                if (getService(requiredServiceName) == null) {
                                    Object object = OsgiServicesManager.INSTANCE.getService(requiredServiceName, null);
                                    toRegisterServices.put(requiredServiceName, object);
                                }
                                alreadyLoaded.add(requiredServiceName);
                            }
                        }
                    } catch (TeamServiceRegistryException e) {
                          logger.error(e.getLocalizedMessage(), e);
                    }
                }
            }
            if (!toRegisterServices.isEmpty()) {
                bindRequiredServices(toRegisterServices);
            }
        }
        // Set even when no extension exists, so the factory is not queried again.
        isBuildableExtensionsRegistered = true;
        exit("initBuildableAndOutputsExtensionPoints");
    }

    /**
     * Scans the BuildMapServer for outputs of the impacted files , creating a map of buildable
     * source inputs and their respective outputs
     *
     * @param impactsToReview
     * @param buildDefUUid
     * @return
     * @throws TeamRepositoryException
     */
    final protected Map<IInputBuildFile, List<IOutputBuildFile>> computeBuildableOutputs(Set<UUID> impactsToReview, UUID buildDefUUid) throws TeamRepositoryException {
        enter("computeBuildableOutputs"); //$NON-NLS-1$
        Map<IInputBuildFile, List<IOutputBuildFile>> outputs = new HashMap<IInputBuildFile, List<IOutputBuildFile>>();

        // Files without a build map, or whose build map has no outputs, are skipped and get no
        // entry in the result.
        for (UUID uuid : impactsToReview) {

            // query for a buildMapHandle of the impacted file
            IBuildMapHandle buildMapHandle = fBuildMapService.getBuildMapHandle(uuid, buildDefUUid);
            if (buildMapHandle == null) {
                logger.debug("no build map found for this file - continue to next file"); //$NON-NLS-1$
                continue;
            }

            // query for any existing outputs on this build map
            IBuildMap buildMap = fBuildMapService.fetchComplete(buildMapHandle);
            List<IOutputBuildFileHandle> outputHandles = buildMap.getOutputs();
            if (outputHandles == null) {
                logger.debug("no outputs found for this file - continue to next file"); //$NON-NLS-1$
                continue;
            }
            for (IOutputBuildFileHandle outputHandle : outputHandles) {
                // Output handles are cast to full output files, which relies on fetchComplete
                // having resolved the outputs.
                IInputBuildFile self = (IInputBuildFile) buildMap.getSelf();
                IOutputBuildFile buildFile = (IOutputBuildFile) outputHandle;
                List<IOutputBuildFile> outs = outputs.get(self);
                if (outs == null) {
                    outs = new ArrayList<IOutputBuildFile>();
                    outputs.put(self, outs);
                }
                outs.add(buildFile);
            }
        }
        exit("computeBuildableOutputs"); //$NON-NLS-1$
        return outputs;
    }

    /**
     * Computes the build properties changes.
     *
     * @param report
     * @throws TeamRepositoryException
     */
    final protected void computeBuildPropertiesChanges(EnterpriseBuildChangesReport report) throws TeamRepositoryException {
        enter("computeBuildPropertiesChanges"); //$NON-NLS-1$

        // Without a previous successful build there is nothing to compare, so the report flags
        // stay as they are.
        if (report.getPreviousSuccessfulBuildResult() == null) {
            logger.log(NLS.bind(Messages.ENTERPRISE_PREPROCESS_NO_PREV_RESULT, report.getBuildResult().getLabel()));
            exit("computeBuildPropertiesChanges"); //$NON-NLS-1$
            return;
        }
        List<IBuildProperty> oldProperties = getBuildRequest(report.getPreviousSuccessfulBuildResult()).getBuildDefinitionInstance().getProperties();
        boolean oldTeamzResult = isOldTeamzBuildResult(oldProperties);

        if (haveBuildPropertiesChanged(report.getManagedBuildProperties(), oldProperties, report.isPersonalBuild(), oldTeamzResult)) {
            report.setBuildPropertiesChanged(true);
        }

        // finds out if any language definition was added or removed from the previous and
        // current selected language definitions for the build
        if (!report.getSelectedLangDefs().isEmpty() && !report.getPreviousSuccessfulSelectedLangDefs().isEmpty() &&
            !report.getSelectedLangDefs().equals(report.getPreviousSuccessfulSelectedLangDefs())) {
            report.setBuildLangDefsChanged(true);
            logger.log(Messages.ENTERPRISE_PREPROCESS_BUILD_LDS_CHANGE);
        }

        exit("computeBuildPropertiesChanges"); //$NON-NLS-1$
    }

    /**
     * Compares code baseline changes between previous successfully build build result and the new
     * baseline set
     *
     * @param requestReport
     * @param oldRequest
     *
     * @return
     * @throws TeamRepositoryException
     */
    final protected boolean haveCodeChangesChanged(IEnterpriseBuildPreprocessRequest requestReport, IEnterpriseBuildPreprocessRequest oldRequest) throws TeamRepositoryException {
        enter("haveCodeChangesChanged");
        IBaselineSet oldSnapshot = oldRequest.getBuildResultSnapshot();
        try {
            // A previous request without a snapshot is treated as changed, which forces a full
            // comparison downstream.
            if (oldSnapshot == null) {
                logger.log(NLS.bind(Messages.AbstractPreprocessService_17, oldRequest.getBuildResult().getLabel()));
                return true;
            }

            for (Object obj : oldSnapshot.getBaselines()) {
                if (obj instanceof IBaselineHandle) {
                    IBaselineHandle blHandle = (IBaselineHandle) obj;

                    IWorkspace stream = null;
                    // Baselines are compared against the stream. For a workspace, its flow target
                    // stream is looked up.
                    if (requestReport.getWorkspace().isStream()) {
                        // no need to look up the stream if the workspace already is one
                        stream = requestReport.getWorkspace();
                    } else {
                        stream = (IWorkspace) Utils.getWorkspaceStream(requestReport.getWorkspace(), fRepositoryItemService);
                    }
                    IChangeHistorySyncReport report = fScmService.compareWorkspaceToBaseline(stream, blHandle, null, null);

                    // Any incoming or outgoing change set against any baseline of the snapshot
                    // means the code has changed.
                    if (!(report.incomingChangeSets().isEmpty() && report.outgoingChangeSets().isEmpty())) {
                        logger.log(NLS.bind(Messages.AbstractPreprocessService_18, oldRequest.getBuildResult().getLabel()));
                        return true;
                    }
                }
            }
        } finally {
            exit("haveCodeChangesChanged"); //$NON-NLS-1$
        }
        return false;
    }

    /**
     * @param requestReport
     * @param oldRequest
     * @return
     * @throws TeamRepositoryException
     */
    final protected boolean haveCodeChangesChanged(IEnterpriseBuildPreprocessRequest requestReport, IBuildRequest oldRequest) throws TeamRepositoryException {
        enter("haveCodeChangesChanged"); //$NON-NLS-1$
        try {
            IWorkspace stream = null;
            if (requestReport.getWorkspace().isStream()) {
                stream = requestReport.getWorkspace();
            } else {
                stream = (IWorkspace) Utils.getWorkspaceStream(requestReport.getWorkspace(), fRepositoryItemService);
            }
            IBuildResultHandle resultHandle = oldRequest.getBuildResult();
            if (resultHandle != null) {
                IBuildResult oldResult = (IBuildResult) fRepositoryItemService.fetchItem(resultHandle, IBuildResult.PROPERTIES_COMPLETE);
                // Only the first buildSnapshot contribution is used, through
                // getSnapshotFromBuildContrib.
                IBuildResultContribution[] previousContributions = fTeamBuildService.getBuildResultContributions(oldResult, new String[] { "buildSnapshot" }); //$NON-NLS-1$ // NON-NLS-1
                IBaselineSetHandle previousSnapshotHandle = getSnapshotFromBuildContrib(previousContributions);
                if (previousSnapshotHandle == null) {
                    logger.log(NLS.bind(Messages.AbstractPreprocessService_17, oldResult.getLabel()));
                    return true;
                }
                IBaselineSet snapshot = (IBaselineSet) fRepositoryItemService.fetchItem(previousSnapshotHandle, new String[] {IBaselineSet.BASELINES_PROPERTY});
                if (snapshot == null) {
                    logger.log(NLS.bind(Messages.AbstractPreprocessService_17, oldResult.getLabel()));
                    return true;
                }

                for (Object obj : snapshot.getBaselines()) {
                    if (obj instanceof IBaselineHandle) {
                        IBaselineHandle blHandle = (IBaselineHandle) obj;
                        IChangeHistorySyncReport report = fScmService.compareWorkspaceToBaseline(stream, blHandle, null, null);

                        if (!(report.incomingChangeSets().isEmpty() && report.outgoingChangeSets().isEmpty())) {
                            logger.log(NLS.bind(Messages.AbstractPreprocessService_18, oldResult.getLabel()));
                            return true;
                        }
                    }
                }
            } else {
                logger.log(Messages.AbstractPreprocessService_NoBuildResultForSCMChanges);
                return true;
            }
        } finally {
            exit("haveCodeChangesChanged"); //$NON-NLS-1$
        }
        return false;
    }

    /**
     * Compare Properties between current and previous builds.
     *
     * @param propertiesA
     *                The Build properties of the current (new) build.
     * @param propertiesB
     *                The Build properties of the previous Build.
     * @param isPersonalBuild
     *                   whether this is a personal build
     * @param isOldTeamzBuildResult
     *                   whether the previous build result uses the old teamz property names
     * @return <code>true</code>, if the buildProperties has been changed
     *         <code>false</code>, if the buildProperties hasn't been
     *         changed.
     */
    final protected boolean haveBuildPropertiesChanged(Map<String, String> propertiesA, List<IBuildProperty> propertiesB, boolean isPersonalBuild, boolean isOldTeamzBuildResult) {
        enter("haveBuildPropertiesChanged"); //$NON-NLS-1$

        for (Iterator iterator = propertiesB.iterator(); iterator.hasNext();) {
            IBuildProperty oldProperty = (IBuildProperty) iterator.next();
            String name = oldProperty.getName();
            String newPropertyValue = null;
            // A previous result from the old teamz template stores properties under teamz names.
            // They are mapped to team.enterprise names before the lookup.
            if (isOldTeamzBuildResult) {
                name = getCorrespondingTeamEnterpriseProperty(name);
            }
            newPropertyValue = propertiesA.get(name);
            // A property counts as changed when the current build lacks it or holds a different
            // value. Even then, it matters only if it impacts dependency analysis. New properties
            // not present in the previous build are never looked at.
            if ((newPropertyValue == null || !newPropertyValue.equals(oldProperty.getValue())) && isDependencyImpactingProperty(oldProperty, name, isPersonalBuild)) {
                logger.log(NLS.bind(Messages.BuildableFilesGenerator_PROPERTY_MISSING, name));
                exit("haveBuildComponentsChanged(4) - true"); //$NON-NLS-1$
                return true;
            }
        }
        exit("haveBuildPropertiesChanged"); //$NON-NLS-1$
        return false;
    }

    /**
     * Determine if a property is an impactful property that should be taken into consideration
     * when dependency analysis is made.
     *
     * @param buildProperty
     * @param enterprisePropertyName
     * @param isPersonalBuild
     * @return
     */
    final protected boolean isDependencyImpactingProperty(IBuildProperty buildProperty, String enterprisePropertyName,
            boolean isPersonalBuild) {
        enter("isDependencyImpactingProperty");
        // Any changes in those dependency-impacting property types
        // would impact dependency.
        if ("com.ibm.teamz.build.property.dataset.definition".equals(buildProperty.getKind()) ||
                "com.ibm.teamz.build.property.translator".equals(buildProperty.getKind()) ||
                ("com.ibm.team.enterprise.ibmi.build.property.searchpath".equals(buildProperty.getKind()))) {
            logger.debug(NLS.bind("{0} is considered a dependency impacting property because it is either dataset definition, translator or search path property types.", enterprisePropertyName));
            return true;
        }
        // Removal of resource prefix property in personal build should not be considered
        // as a impacting property as the resource prefix inserted in personal is unique
        // to the personal sandbox which wouldn't impact the actual dependency
        // association in any way.
        if (isPersonalBuild && "team.enterprise.scm.resourcePrefix".equals(buildProperty.getName())) {
            logger.debug(NLS.bind("{0} is not considered a dependency impacting property because this is a personal build.", enterprisePropertyName));
            return false;
        }
        // Any change of those properties absence would nullify the dependency association.
        boolean result = DEPENDENCY_IMPACTED_PROPERTIES.contains(buildProperty.getName());
        if (result) {
            logger.debug(NLS.bind("{0} is considered a dependency impacting property.", enterprisePropertyName));
        }
        exit("isDependencyImpactingProperty");
        return result;
    }

    /**
     * Convert an old teamz build property name to the new property name.
     * @param enterpriseProperty
     * @return
     */
    private String getCorrespondingTeamEnterpriseProperty(String enterpriseProperty) {
        enter("getCorrespondingTeamEnterpriseProperty");
        try {
            // The dataset prefix is renamed outright. Other teamz.* names swap the prefix, for
            // example "teamz.scm.foo" becomes "team.enterprise.scm.foo". String.replace changes
            // every occurrence, not only the leading one.
            if (enterpriseProperty.equals("teamz.scm.dataset.prefix")) {
                return "team.enterprise.scm.resourcePrefix";
            } else if (!enterpriseProperty.startsWith("teamz.")) {
                return enterpriseProperty;
            } else {
                return enterpriseProperty.replace("teamz.", "team.enterprise.");
            }
        } finally {
            exit("getCorrespondingTeamEnterpriseProperty");
        }
    }

    /**
     * Gather the given list of build properties and determine whether the build result was
     * created from the old teamz dependency build template.
     *
     * @param buildProperties
     * @return
     */
    final protected boolean isOldTeamzBuildResult(List<IBuildProperty> buildProperties) {
        enter("isOldTeamzBuildResult");
        String buildTemplateIdName = "com.ibm.team.build.internal.template.id";
        for (IBuildProperty buildProperty : buildProperties) {
            if (buildProperty.getName().equals(buildTemplateIdName)) {
                exit("isOldTeamzBuildResult");
                // Only the first template id property is checked.
                return buildProperty.getValue().equals("com.ibm.teamz.build.dependency.template");
            }
        }
        exit("isOldTeamzBuildResult");
        return false;
    }

    /**
     * Get BuildRequest given BuildResultHandle
     *
     * @param buildResultHandle
     * @return
     * @throws TeamRepositoryException
     */
    final protected IBuildRequest getBuildRequest(IBuildResultHandle buildResultHandle) throws TeamRepositoryException {
        enter("getBuildRequest");
        IItem resultItem = fRepositoryItemService.fetchItem(buildResultHandle, null);
        IBuildRequest buildRequest = null;
        if (resultItem != null && resultItem instanceof IBuildResult) {
            buildRequest = getBuildRequest((IBuildResult) resultItem);
        }
        exit("getBuildRequest");
        return buildRequest;
    }

    /**
     * Get BuildRequest of the Original user request from the BuildResult
     *
     * @param buildResult
     * @return
     * @throws TeamRepositoryException
     */
    final protected IBuildRequest getBuildRequest(IBuildResult buildResult) throws TeamRepositoryException {
        enter("getBuildRequest");
        @SuppressWarnings("unchecked")
        IBuildRequestHandle[] buildRequestHandles = (IBuildRequestHandle[]) buildResult.getBuildRequests().toArray(new IBuildRequestHandle[0]);
        IItem[] buildRequests = Utils.getItemsFromRepository(this.fRepositoryItemService, buildRequestHandles, null);
        IBuildRequest buildRequest = null;
        // Find out the original build request from the Build Result
        for (IItem request : buildRequests) {
            IBuildRequest br = (IBuildRequest) request;
            // The original request is the one whose action is requestBuild. Other requests on the
            // same result are ignored, and null is returned when none matches.
            if (request != null && br.getBuildAction().getAction().equals("com.ibm.team.build.action.requestBuild")) {
                buildRequest = br;
                break;
            }
        }
        exit("getBuildRequest - " + buildRequest);
        return buildRequest;
    }

    /**
     * Computes the build component changes.
     *
     * @param report
     * @throws TeamRepositoryException
     */
    final protected void computeBuildComponentsChanges(EnterpriseBuildChangesReport report)
            throws TeamRepositoryException {
        enter("computeBuildComponentsChanges"); //$NON-NLS-1$

        // A missing previous build components record forces a changed result.
        if (report.getPreviousSuccessfulBuildComponents() == null) {
            logger.log(Messages.BuildableFilesGenerator_NO_BUILD_COMPONENTS_XML);
            exit("computeBuildComponentsChanges(2) - true"); //$NON-NLS-1$
            report.setBuildComponentsChanged(true);
            return;
        }
        // if they don't match it's because the system definitions or subset has changed
        if (!this.isBuildComponentsMatch(report, null)) {
            exit("computeBuildComponentsChanges(3) - true"); //$NON-NLS-1$
            report.setBuildComponentsChanged(true);
            return;
        }
        exit("computeBuildComponentsChanges - true"); //$NON-NLS-1$
        report.setBuildComponentsChanged(false);
    }

    /**
     * Compares the system definitions between the previous successfully built build result and
     * the current one.
     *
     * @param requestReport
     * @param toCompareReport
     * @return
     */
    final protected boolean isBuildComponentsMatch(IEnterpriseBuildPreprocessRequest requestReport,
        IEnterpriseBuildPreprocessRequest toCompareReport) {
        enter("isBuildComponentsMatch");

        IBuildComponents newComps = requestReport.getBuildComponents();
        // With no comparison request, the previous successful build's components are the baseline.
        IBuildComponents oldComps = toCompareReport == null ? requestReport.getPreviousSuccessfulBuildComponents() : toCompareReport.getBuildComponents();
        // The build components may lack the subset slug. If a subset name is present without
        // a slug, compute the slug on the fly.
        String oldBuildableSubsetName = oldComps.getBuildableSubsetName();
        String newBuildableSubsetName = newComps.getBuildableSubsetName();
        String oldBuildableSubsetSlug = oldComps.getBuildableSubsetSlug();
        String newBuildableSubsetSlug = newComps.getBuildableSubsetSlug();
        // A slug is derived only when a subset name is present and the slug is missing. The build
        // definition UUID is used for both sides, so the same name yields the same slug. The
        // computed slug is written back into the components object.
        if (oldBuildableSubsetName != null && !oldBuildableSubsetName.isEmpty() && (oldBuildableSubsetSlug == null || oldBuildableSubsetSlug.isEmpty())) {
            oldBuildableSubsetSlug = BuildableSubsetUtil.getSlug(oldBuildableSubsetName, requestReport.getBuildResult().getBuildDefinition().getItemId().getUuidValue());
            oldComps.setBuildableSubsetSlug(oldBuildableSubsetSlug);
        }
        if (newBuildableSubsetName != null && !newBuildableSubsetName.isEmpty() && (newBuildableSubsetSlug == null || newBuildableSubsetSlug.isEmpty())) {
            newBuildableSubsetSlug = BuildableSubsetUtil.getSlug(newBuildableSubsetName, requestReport.getBuildResult().getBuildDefinition().getItemId().getUuidValue());
            newComps.setBuildableSubsetSlug(newBuildableSubsetSlug);
        }
        // Loop through all the system definitions to check for any change.
        if (!isBuildComponentsMatchRaw(newComps, oldComps, requestReport)) {
            // The system definitions or current subset in use do not match so we do not need to do
            // the full blown excluded component check
            return false;
        }

        // if they are equal, we need to still need to check the excludedComponents to make sure the
        // changes caused the exclusion
        Set<UUID> removedComps = new HashSet<UUID>(oldComps.getExcludedComponents());
        removedComps.removeAll(newComps.getExcludedComponents());
        Set<UUID> addedComps = new HashSet<UUID>(newComps.getExcludedComponents());
        addedComps.removeAll(oldComps.getExcludedComponents());
        // Identical exclusion sets are the only path that reports a match after the raw comparison
        // passes.
        if (addedComps.isEmpty() && removedComps.isEmpty()) {
            exit("isBuildComponentsMatch"); //$NON-NLS-1$
            return true;
        } else {
            try {
                // Only components still in the workspace are looked up for their names. Excluded
                // components no longer in the workspace are counted but not named.
                IComponentHandle[] handles = fScmService.getComponentsForWorkspace(requestReport.getWorkspace(), null);
                Map<UUID, IComponentHandle> removedCompsH = new HashMap<UUID, IComponentHandle>();
                Map<UUID, IComponentHandle> addedCompsH = new HashMap<UUID, IComponentHandle>();
                for (IComponentHandle componentHandle : handles) {
                    if (addedComps.contains(componentHandle.getItemId().getUuidValue())) {
                        addedCompsH.put(componentHandle.getItemId(), componentHandle);
                    } else if (removedComps.contains(componentHandle.getItemId().getUuidValue())) {
                        removedCompsH.put(componentHandle.getItemId(), componentHandle);
                    }
                }
                List<IComponentHandle> handlesToFetch = new ArrayList<IComponentHandle>();
                handlesToFetch.addAll(removedCompsH.values());
                handlesToFetch.addAll(addedCompsH.values());
                IItem[] compsItems = Utils.getItemsFromRepository(fRepositoryItemService, handlesToFetch.toArray(new IComponentHandle[handlesToFetch.size()]), IRepositoryItemService.COMPLETE);
                for (IItem compItem : compsItems) {
                    if (removedComps.contains(compItem.getItemId().getUuidValue())) {
                        IComponent comp = (IComponent) compItem;
                        logger.log(NLS.bind(Messages.ENTERPRISE_PREPROCESS_REMOVED_IGNORED_COMP, comp.getName()));
                    } else if (addedComps.contains(compItem.getItemId().getUuidValue())) {
                        IComponent comp = (IComponent) compItem;
                        logger.log(NLS.bind(Messages.ENTERPRISE_PREPROCESS_NEW_IGNORED_COM, comp.getName()));
                    }
                }
                logger.log(Messages.EXCLUDED_COMPONENTS_HAVE_CHANGED);
            } catch (Exception e) {
                logger.error(Messages.AbstractPreprocessService_60, e);
                return false;
            }
        }
        // Any difference in exclusions ends here as a mismatch, after the names are logged.
        exit("isBuildComponentsMatchRaw");
        return false;
    }

    /**
     * Compares the system definitions between the previous successfully built build result and the current one.
     *
     * @param newComps
     * @param oldComps
     * @param requestReport
     * @return
     */
    final protected boolean isBuildComponentsMatchRaw(IBuildComponents newComps, IBuildComponents oldComps,
        IEnterpriseBuildPreprocessRequest requestReport) {
        enter("isBuildComponentsMatchRaw");

        final IItemType[] typesToVerify = { ILanguageDefinition.ITEM_TYPE, ITranslator.ITEM_TYPE, IResourceDefinition.ITEM_TYPE, ISearchPath.ITEM_TYPE };
        // Loop through all the system definitions to check for any change.
        for (IItemType itemType : typesToVerify) {
            if (!compareSystemDefinitionStates(newComps, oldComps, itemType)) {
                return false;
            }
        }

        // Compare the current buildable subset to the previous one if any.
        // If there is no subset comparison, compare the subset ID.
        boolean subsetChanged = false;
        // The subset stored with the previous successful result is compared file by file when both
        // it and the current subset exist.
        IBuildableSubset2 previousSubset = getSubsetFromBuildResultContributions(requestReport.getPreviousSuccessfulBuildResult());
        if (previousSubset != null && requestReport.getSubset() != null) {
            // Lets build a comparison map
            List<IBuildableFileDesc2> previousFiles = previousSubset.getBuildableFileDescs();
            List<IBuildableFileDesc2> currentFiles = requestReport.getSubset().getBuildableFileDescs();
            Map<BuildableSubsetUtil.BuildableFileDesc2Key, IBuildableFileDesc2> previousFilesMap = new HashMap<BuildableSubsetUtil.BuildableFileDesc2Key, IBuildableFileDesc2>();
            for (IBuildableFileDesc2 desc : previousFiles) {
                previousFilesMap.put(new BuildableSubsetUtil.BuildableFileDesc2Key(desc), desc);
            }
            // Each current file must match a distinct previous entry. Matches are removed from the
            // map, so a duplicate counts as new. Previous files missing from the current subset do
            // not by themselves mark a change.
            for (IBuildableFileDesc2 desc : currentFiles) {
                IBuildableFileDesc2 matchingDesc = previousFilesMap.remove(new BuildableSubsetUtil.BuildableFileDesc2Key(desc));
                if (matchingDesc == null) {
                    subsetChanged = true;
                    break;
                }
            }

        } else {
            // Without both subsets, the name, revision and slug are compared as strings, with null
            // treated as empty. Any dynamic criterion always counts as a change, since its file
            // list can differ between runs.
            String oldBuildableSubsetName = oldComps.getBuildableSubsetName() == null ? EMPTY : oldComps.getBuildableSubsetName();
            String newBuildableSubsetName = newComps.getBuildableSubsetName() == null ? EMPTY : newComps.getBuildableSubsetName();
            String oldBuildableSubsetRevision = oldComps.getBuildableSubsetRevision() == null ? EMPTY
                    : oldComps.getBuildableSubsetRevision();
            String newBuildableSubsetRevision = newComps.getBuildableSubsetRevision() == null ? EMPTY
                    : newComps.getBuildableSubsetRevision();
            String oldBuildableSubsetSlug = oldComps.getBuildableSubsetSlug() == null ? EMPTY : oldComps.getBuildableSubsetSlug();
            String newBuildableSubsetSlug = newComps.getBuildableSubsetSlug() == null ? EMPTY : newComps.getBuildableSubsetSlug();

              if (!(oldBuildableSubsetName.equals(newBuildableSubsetName)) ||
                !(oldBuildableSubsetRevision.equals(newBuildableSubsetRevision)) || !(oldBuildableSubsetSlug.equals(newBuildableSubsetSlug)) ||
                containsDynamicCriteria(requestReport.getSubset())) {
                subsetChanged = true;
            }
        }
        if (subsetChanged) {
            logger.log(Messages.SUBSET_HAS_CHANGED);
            exit("isBuildComponentsMatchRaw");
            return false;
        }

        exit("isBuildComponentsMatchRaw");
        return true;
    }

    private boolean containsDynamicCriteria(IBuildableSubset2 subset) {
        if (subset != null) {
            List<IBuildableSubsetCriteria2> criteria = subset.getCriteria();
            for (IBuildableSubsetCriteria2 criterion : criteria) {
                if (criterion.isDynamic()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Grabs the buildable subset definition from the build contributions of the the
     * provided buildResult.
     *
     * @param buildResult
     *            The result
     * @return The buildable subset of set or null.
     */
    private IBuildableSubset2 getSubsetFromBuildResultContributions(IBuildResult buildResult) {
        if (buildResult != null) {
            try {
                ITeamBuildService teamBuildService = getService(ITeamBuildService.class);
                IBuildResultContribution[] buildResultContributions = teamBuildService.getBuildResultContributions(buildResult,
                        new String[] { IBuildResultContribution.ARTIFACT_EXTENDED_CONTRIBUTION_ID });
                for (IBuildResultContribution buildResultContribution : buildResultContributions) {
                    String name = buildResultContribution.getExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_FILE_NAME);
                    if ("buildSubset.xml".equals(name)) {
                        IContent content = buildResultContribution.getExtendedContributionData();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
                        getService(IContentService.class).retrieveContent(content, baos);
                        return (IBuildableSubset2) new BuildableSubset2Parser().parse(new ByteArrayInputStream(baos.toByteArray()), true);
                    }
                }
            } catch (Exception e) {
                logger.debug(e);
            }
        }
        return null;
    }

    final protected Set<String> getMissingExcludedComponents(Set<String> previousExcludedComponents, Set<String> currentExcludedComponents) {
        enter("getMissingExcludedComponents"); //$NON-NLS-1$
        if (previousExcludedComponents == null || previousExcludedComponents.size() == 0) {
            return Collections.EMPTY_SET;
        }

        Set<String> missingComponents = previousExcludedComponents;
        if (currentExcludedComponents != null && currentExcludedComponents.size() > 0) {
            missingComponents = new HashSet<String>();
            for (String previousExcludedComponent : previousExcludedComponents) {
                if (!currentExcludedComponents.contains(previousExcludedComponent)) {
                    missingComponents.add(previousExcludedComponent);
                }
            }
        }
        exit("getMissingExcludedComponents"); //$NON-NLS-1$
        return missingComponents;
    }

    final protected boolean areAnyMissingExcludedComponentsInWorkspace(IWorkspace workspace, Set<String> missingComponents) {
        enter("areAnyMissingExcludedComponentsInWorkspace"); //$NON-NLS-1$
        try {
            IComponentHandle[] handles = fScmService.getComponentsForWorkspace(workspace, null);
            Set<String> currentComponentInWorkspace = new HashSet<String>();
            for (IComponentHandle componentHandle : handles) {
                currentComponentInWorkspace.add(componentHandle.getItemId().getUuidValue());
            }

            for (String missingComponent : missingComponents) {
                if (currentComponentInWorkspace.contains(missingComponent)) {
                    // as long as it can be found, we are OK to go or return true
                    exit("areAnyMissingExcludedComponentsInWorkspace");
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error(Messages.AbstractPreprocessService_60, e);
            return false;
        } finally {
            exit("areAnyMissingExcludedComponentsInWorkspace");
        }
        return false;
    }

    /**
     * Compares the selected system definitions of a particular type between two configurations
     *
     * @param newComps
     * @param oldComps
     * @param itemType
     *            The item type of System Definitions to compare
     * @return
     */
    private boolean compareSystemDefinitionStates(IBuildComponents newComps,
             IBuildComponents oldComps, IItemType itemType) {
        enter("compareSystemDefinitionStates"); //$NON-NLS-1$

        // Find new and removed system definitions for the given type
        Set<IBuildComponents.IBuildCompsSystemDefinition> removedDefs = new HashSet<IBuildComponents.IBuildCompsSystemDefinition>(oldComps.getDefinitionsInfo(itemType));
        removedDefs.removeAll(newComps.getDefinitionsInfo(itemType));
        Set<IBuildComponents.IBuildCompsSystemDefinition> addedDefs = new HashSet<IBuildComponents.IBuildCompsSystemDefinition>(newComps.getDefinitionsInfo(itemType));
        addedDefs.removeAll(oldComps.getDefinitionsInfo(itemType));
     // Find changed system definitions
        Set<IBuildComponents.IBuildCompsSystemDefinition> changedDefs = new HashSet<IBuildComponents.IBuildCompsSystemDefinition>();
        Iterator<IBuildComponents.IBuildCompsSystemDefinition> addedIterator = addedDefs.iterator();
        Iterator<IBuildComponents.IBuildCompsSystemDefinition> remIterator = removedDefs.iterator();
        // Removed and added definitions are walked in step. A removed entry whose definition UUID
        // still appears in the new components is dropped. An added entry whose UUID is present in
        // the new components is moved to changedDefs, so that only its impact is checked below.
        while (addedIterator.hasNext() || remIterator.hasNext()) {
          IBuildComponents.IBuildCompsSystemDefinition compDefToCheck = null;
          if (remIterator.hasNext()) {
            compDefToCheck = remIterator.next();
            if (newComps.containsSystemDefinitionWithUUID(compDefToCheck.getDefinitionItemId())) {
              remIterator.remove();
            }
          }
          if (addedIterator.hasNext()) {
            compDefToCheck = addedIterator.next();
            if (newComps.containsSystemDefinitionWithUUID(compDefToCheck.getDefinitionItemId())) {
              addedIterator.remove();
              changedDefs.add(compDefToCheck);
            }
          }
        }

        String typeName = SystemDefinitionUtil.getTypeName(itemType);
        // True only when this type shows no additions, removals or changes between the two
        // component sets.
        if (addedDefs.isEmpty() && removedDefs.isEmpty() && changedDefs.isEmpty()) {
            exit("compareSystemDefinitionStates"); //$NON-NLS-1$
            return true;
        }

        // Only the four type names passed in from isBuildComponentsMatchRaw have a message. Any
        // other type name logs no summary line.
        switch (typeName) {
        case "languagedefinition":
            logger.log(Messages.ENTERPRISE_PREPROCESS_LANGUAGE_DEFINITION_LISTS_NOT_MATCH);
            break;
        case "translator":
            logger.log(Messages.ENTERPRISE_PREPROCESS_TRANSLATOR_LISTS_NOT_MATCH);
            break;
        case "resourcedefinition":
            logger.log(Messages.ENTERPRISE_PREPROCESS_RESOURCE_DEFINITION_LISTS_NOT_MATCH);
            break;
        case "searchpath":
            logger.log(Messages.ENTERPRISE_PREPROCESS_SEARCH_PATH_LISTS_NOT_MATCH);
            break;
        }

        for (IBuildComponents.IBuildCompsSystemDefinition newSysDef : addedDefs) {
            logger.log(NLS.bind(Messages.ENTERPRISE_PREPROCESS_NEW_SYSDEF_BUILDCOMPS, itemType.getName(), newSysDef.getName()));
        }
        for (IBuildComponents.IBuildCompsSystemDefinition oldSysDef : removedDefs) {
            logger.log(NLS.bind(Messages.ENTERPRISE_PREPROCESS_REMOVED_SYSDEF_BUILDCOMPS, itemType.getName(), oldSysDef.getName()));
        }
        for (IBuildComponents.IBuildCompsSystemDefinition changedEntry : changedDefs) {
            try {
                ISystemDefinition sd = fSystemDefinitionService.fetchDefinition(changedEntry.createSystemDefHandle(),
                        new String[] {
                                ISystemDefinition.NAME_PROPERTY,
                                ISystemDefinition.NON_IMPACTING_CHANGE_PROPERTY,
                                ISystemDefinition.IGNORED_ONCE_FOR_BUILD_PROPERTY });
                // A changed definition that cannot be fetched is skipped without being treated as
                // impacting.
                if (sd != null) {
                  // If the change is the definition is non-impacting, log message and move on
                  if (sd.isNonImpacting()) {
                    logger.log(NLS.bind(Messages.ENTERPRISE_PREPROCESS_SYSDEFCHANGE_NONIMPACT, sd.getName()));
                  }
                  // If the translator was changed to be ignored once for build, log message and move on
                  else if (sd instanceof ITranslator && sd instanceof IZosPlatformObject
                          && sd.isIgnoredOnceForBuild()) {
                    logger.log(NLS.bind(Messages.ENTERPRISE_PREPROCESS_TRANSLATOR_MIG_IGNORE, sd.getName()));
                  }
                  // The change is impactful, so log message and return false;
                  else {
                    logger.log(NLS.bind(Messages.SYSTEM_DEFINITION_HAS_CHANGED, itemType.getName(), sd.getName()));
                    return false;
                  }
                }
            } catch (TeamRepositoryException e) {
                logger.error(NLS.bind("Exception trying to verify the impact of change of {0} system definition. Impacting change is assumed.", changedEntry.getName()), e);
                return false;
            }
        }
        exit("compareSystemDefinitionStates"); //$NON-NLS-1$
        return addedDefs.isEmpty() && removedDefs.isEmpty();
    }

    /**
     * Get the parser outputs
     *
     * @param outputsToReview
     * @param buildDefUUid
     * @param impactsScope
     * @return
     * @throws TeamRepositoryException
     */
    final protected List<UUID> computeImpactedOutputs(List<IOutputBuildFile> outputsToReview, UUID buildDefUUid,
                                                      List<UUID> impactsScope) throws TeamRepositoryException {
        enter("computeImpactedOutputs"); //$NON-NLS-1$
        List<UUID> impacts = new ArrayList<UUID>();

        for (IOutputBuildFile outputFile : outputsToReview) {
            logger.debug("Querying parser outputs for output " + outputFile.getBuildFile()); //$NON-NLS-1$
            // Only outputs usable as sources can feed parser outputs into other files.
            if (!outputFile.isConsumableAsSource()) {
                continue;
            }

            IDataQueryPage results = BuildMapQueries.queryParserOutputFiles(fQueryService, buildDefUUid, outputFile,
                                                                            impactsScope);
            while (true) {
                // iterate the results

                // add the id's of the results to the impacted files set
                for (int i = 0; i < results.getSize(); i++) {
                    UUID parserOutputFileUUID = results.getRow(i).getUUID(0);
                    if (parserOutputFileUUID != null) {
                        impacts.add(parserOutputFileUUID);
                    }
                }

                // check if the results iterator has another page, if not -
                // break
                if (!results.hasNext()) {
                    break;
                }
                // fetch the next page if there is one
                results = (IDataQueryPage) fQueryService.fetchPage(results.getToken(), results
                        .getNextStartPosition(), 512);
            }
        }
        exit("computeImpactedOutputs"); //$NON-NLS-1$
        return impacts;
    }


    /**
     * Fetches the previous parser output file from the build result.
     *
     * @param previousBuildResult previous build result
     * @return Set of parser output file UUIDs from previous build
     *
     * @throws TeamRepositoryException
     */
    @SuppressWarnings("restriction")
    final protected Set<UUID> fetchPreviousParserOutputs(IBuildResult previousBuildResult) throws TeamRepositoryException {
        enter("fetchPreviousParserOutputs");

        Set<UUID> prevOutputs = new HashSet<UUID>();

        // A previous result without parserOutputs.xml yields an empty set, not an error.
        if (!fileContributionExists(previousBuildResult, new String[] { "parserOutputs.xml" }))  {
            logger.debug(NLS.bind("No parser outputs file ({0}) found in previous build result {1}", "parserOutputs.xml", previousBuildResult.getLabel()));
        } else {
            try {
                InputStream parserOutputStream = BuildResultUtil.getDownloadedFileInBuildResult("parserOutputs.xml", previousBuildResult,
                        fTeamBuildService, fContentService);

                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true); // never forget this!
                // the parser outputs file has no DOCTYPE; reject one to prevent external entity resolution
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                final DocumentBuilder builder = factory.newDocumentBuilder();
                final Document doc = builder.parse(parserOutputStream);

                NodeList fileElements = doc.getElementsByTagNameNS("http://www.ibm.com/team/enterprise/build/buildablefiles/1.0/", "file");  //$NON-NLS-1$
                for (int i = 0; i < fileElements.getLength(); i++) {
                    Element fileElement = (Element)fileElements.item(i);
                    String fileUuid = fileElement.getAttributeNS("http://www.ibm.com/team/enterprise/build/buildablefiles/1.0/", "uuid");  //$NON-NLS-1$
                    prevOutputs.add(UUID.valueOf(fileUuid));
                }
            } catch (Exception e) {
                logger.error(NLS.bind(Messages.BuildableFilesGenerator_WARNING_PREVIOUS_PARSER_OUTPUTS_FETCH_ERROR,
                        previousBuildResult.getLabel(),
                        e.getMessage()));
            }
        }
        exit("fetchPreviousParserOutputs");
        return prevOutputs;
    }

    /**
     * Obtain a list of parser output files from the previous build when that build ended in
     * error or is incomplete.
     *
     * @param report
     * @param resultScope the workspace changes
     * @throws TeamRepositoryException
     */
    final protected void gatherListOfPreviousParserOutputFiles(EnterpriseBuildImpactsReport report,
                                                                List<UUID> resultScope) throws TeamRepositoryException {
        enter("gatherListOfPreviousParserOutputFiles"); //$NON-NLS-1$

        // Get the last complete or abandoned team build of this build definition.
        IBuildResult previousBuildResult = BuildResultUtil.getLastCompleteOrAbandonedTeamBuild(report.getBuildResult(), fQueryService,
                                                                                   fTeamBuildService, fContentService, fRepositoryItemService, true, false);
        if (previousBuildResult != null) {
            BuildState state = previousBuildResult.getState();
            // Parser outputs are carried forward only when the last finished build ended in error
            // or was incomplete. Those files may not have been rebuilt there.
            if (previousBuildResult.getStatus() == BuildStatus.ERROR || state == BuildState.INCOMPLETE) {

                // add previous parser output files
                Set<UUID> prevParserOuts = fetchPreviousParserOutputs(previousBuildResult);
                // A null scope means no restriction.
                if (resultScope != null) {
                    prevParserOuts.retainAll(resultScope);
                }
                report.addImpactedFiles(new ArrayList<UUID>(prevParserOuts), IEnterpriseBuildImpactsReport.ImpactType.INDIRECT_PREV);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind("Number of previous parser output files: {0}", report.getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType.INDIRECT_PREV).size()));
            if (report.getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType.INDIRECT_PREV).size() > 0) {
                StringBuffer buffer = new StringBuffer("Parser output file UUIDs="); //$NON-NLS-1$
                for (UUID impactedUuid : report.getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType.INDIRECT_PREV)) {
                    buffer.append(impactedUuid.getUuidValue()).append(","); //$NON-NLS-1$
                }
                // The substring drops the trailing comma.
                logger.debug(buffer.substring(0, buffer.length() - 1));
            }
        }
        exit("gatherListOfPreviousParserOutputFiles");
    }

    /**
     * Queries the repository to determine which files have user data that has been modified
     * since the start of the previous successful build.
     *
     * @param report
     *                The ibuildpreprocess report for the current result
     *
     * @param resultScope
     *                  limit changes to this scope for building
     * @throws TeamRepositoryException
     */
    final protected void gatherListOfFilesWithChangedUserData(EnterpriseBuildImpactsReport report, List<UUID> resultScope) throws TeamRepositoryException {
        enter("gatherListOfFilesWithChangedUserData");
        IDataQuery changedUserDataQuery = EnterpriseBuildImpactsReport.getChangedUserDataQuery();
        try {
            // Iterate over each page.

            IDataQueryPage results = fQueryService.queryData(
                    changedUserDataQuery, new Object[] { new Timestamp(report
                            .getPreviousSuccessfulBuildResult()
                            .getBuildStartTime()) }, 512);
            // if there are no versionables or no results return
            if (results == null || results.getResultSize() == 0)
                return;

            while (true) {
                // iterate the results

                // add the id's of the results to the impacted files set
                for (int i = 0; i < results.getSize(); i++) {
                    // get the instance uuid
                    UUID fileUUID = results.getRow(i).getUUID(0);
                    if (resultScope == null || resultScope.contains(fileUUID)) {
                        report.addImpactedFile(fileUUID, IEnterpriseBuildImpactsReport.ImpactType.USER_SCD);
                    }
                }

                // check if the results iterator has another page, if not -
                // break
                if (!results.hasNext()) {
                    break;
                }
                // fetch the next page if there is one
                results = (IDataQueryPage) fQueryService.fetchPage(results.getToken(), results.getNextStartPosition(), 512);
            }
        } catch (Exception e) {
            // wrap any exception with TeamBuildException
            throw new TeamBuildException(NLS.bind(Messages.BuildableFilesGenerator_ErrorQueryingChangedUserData, e));
        }
        logger.debug(NLS.bind("Number of files for dependency compare after looking for changed user data: {0}", report.getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType.USER_SCD).size()));
        if (report.getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType.USER_SCD).size() > 0) {
            StringBuffer buffer = new StringBuffer("Dependency set compare file UUIDs="); //$NON-NLS-1$
            for (UUID impactedUuid : report.getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType.USER_SCD)) {
                buffer.append(impactedUuid.getUuidValue()).append(","); //$NON-NLS-1$
            }
            logger.debug(buffer.substring(0, buffer.length() - 1));
        }
        exit("gatherListOfFilesWithChangedUserData");
    }

    /**
     * Queries the repository to determine which files have
     * potential changed content that have been modified in the interim between these two build results.
     *
     * @param report
     *                The ibuildpreprocess report for the current result
     *
     * @param resultScope
     *                  limit changes to this scope for building
     * @throws TeamRepositoryException
     */
     final protected void gatherListOfFilesWithPotentialChangedDependencies(
                EnterpriseBuildImpactsReport report, List<UUID> resultScope)
                throws TeamRepositoryException {
        enter("gatherListOfFilesWithPotentialChangedDependencies");
        logger.debug(NLS.bind("Number of new files = {0}", report.getAllFilesUUIDByChange(IEnterpriseBuildChangesReport.FileChangeReason.NEW_FILE).size()));
        if (report.getAllFilesUUIDByChange(IEnterpriseBuildChangesReport.FileChangeReason.NEW_FILE).size() > 0) {
            // The dependency baseline URL, when it parses, names the stream resource to query. A
            // malformed URL falls back to the stream lookup.
            String baselineURL = report.getManagedBuildProperties().get("team.enterprise.dependencyBaselineURL");
            IItemHandle sd = null;
            if (baselineURL != null) {
                try {
                    sd = Location.location(new URI(baselineURL)).getItemHandle();
                } catch (URISyntaxException e) {
                    logger.debug("Problem create stream directory handle from baselineURL: " + baselineURL + ", attempting to query for default SD");
                }
            }
            if (sd == null) {
                IWorkspace stream = Utils.getWorkspaceStream(report.getWorkspace(), fRepositoryItemService);
                logger.debug("no baseline url provided, querying using stream " + stream.getItemId().getUuidValue());
                IItemQueryPage sdqueryresults = fQueryService.queryItems(InternalScdService.getSDQueryNoBuildResult(), new Object[] {stream.getItemId()}, 1);
                // The fallback needs exactly one stream resource. With zero or several, the method
                // returns and skips the summary logging.
                if (sdqueryresults.getResultSize() == 1) {
                    sd = (IItemHandle) sdqueryresults.getItemHandles().get(0);
                } else {
                    logger.debug("no stream resource found, skipping");
                    return;
                }
            }
            for (UUID uuid : report.getAllFilesUUIDByChange(IEnterpriseBuildChangesReport.FileChangeReason.NEW_FILE)) {
                // In a subset build, new files outside the subset are not examined.
                if (report.isSubsetBuild() && !report.getSubsetsFilesUUID().contains(uuid)) {
                    logger.debug(NLS.bind("Ignoring new file with UUID = {0} as it doesn't belong to the subset being built", uuid));
                    continue;
                }
                Set<UUID> sameDependencyFileUUIDs = new HashSet<UUID>();
                try {
                    IDataQuery q = EnterpriseBuildQueries.getDepInfo();
                    logger.debug(NLS.bind ("dep info query = {0}", q.toString()));
                    // Only the first row is read, giving the logical name and file type of the new
                    // file. Files with no such row are skipped.
                    IDataQueryPage results = fQueryService.queryData(q, new Object[] {sd.getItemId(), uuid}, 1);
                    // if there are no versionables or no results return
                    if (results == null || results.getSize() == 0)
                        continue;
                    String logicalName = results.getRow(0).getString(0);
                    String fileType = results.getRow(0).getString(1);
                    q = EnterpriseBuildQueries.getMatchingFiles();
                    logger.debug(NLS.bind ("matching info query = {0}",q.toString()));
                    results = fQueryService.queryData(q, new Object[] {sd.getItemId(), logicalName, fileType}, 512);
                    // if there are no versionables or no results return
                    if (results == null || results.getSize() == 0)
                        continue;

                    while (true) {
                        // iterate the results
                        for (int i = 0; i < results.getSize(); i++) {
                            // get the instance uuid
                            UUID sameDependencyFileUUID = results.getRow(i).getUUID(0);
                            // The new file itself is excluded from the files sharing its logical
                            // name and type.
                            if (sameDependencyFileUUID != null && !sameDependencyFileUUID.equals(uuid)) {
                                sameDependencyFileUUIDs.add(sameDependencyFileUUID);
                            }

                        }
                        // check if the results iterator has another page, if not -
                        // break
                        if (!results.hasNext()) {
                            break;
                        }
                        // fetch the next page if there is one
                        results = (IDataQueryPage) fQueryService.fetchPage(results.getToken(), results.getNextStartPosition(), 512);
                    }
                } catch (Exception e) {
                    throw new TeamBuildException(NLS.bind(Messages.BuildableFilesGenerator_ErrorQueryingNewFileImpact, e), e);
                }
                logger.debug("Number of same dependencies: " + sameDependencyFileUUIDs.size());
                IBuildDefinition buildDefinition = report.getBuildDefinition();
                // Every buildable file whose build map depends on a file with the same logical
                // name is marked SCD-impacted and queued for dependency set comparison, within the
                // scope.
                for (UUID dependencyFileUUID : sameDependencyFileUUIDs) {
                    IDataQueryPage buildMapsQueryResults = fQueryService.queryData(EnterpriseBuildQueries.getPotentialChangedDependencySetFilesQuery(),
                            new Object[] { buildDefinition, dependencyFileUUID }, 512);
                    while (true) {
                        // iterate the results
                        for (int i = 0; i < buildMapsQueryResults.getSize(); i++) {
                            if (resultScope == null || resultScope.contains((buildMapsQueryResults.getRow(i).getUUID(0)))) {
                                report.addImpactedFile(buildMapsQueryResults.getRow(i).getUUID(0), IEnterpriseBuildImpactsReport.ImpactType.SCD);
                                report.addFileForDependencySetComp(buildMapsQueryResults.getRow(i).getUUID(0));
                            }
                        }
                        // check if the results iterator has another page, if not -
                        // break
                        if (!buildMapsQueryResults.hasNext()) {
                            break;
                        }
                        // fetch the next page if there is one
                        buildMapsQueryResults = (IDataQueryPage) fQueryService.fetchPage(buildMapsQueryResults.getToken(), buildMapsQueryResults.getNextStartPosition(), 512);
                    }
                }
                // The unresolved-dependency lookup uses the name up to the first dot, for example
                // "PROG.cbl" becomes "PROG".
                String name = report.getVersionableChange(uuid).getName();
                int index = name.indexOf("."); //$NON-NLS-1$
                name = index == -1 ? name : name.substring(0, index);
                logger.debug("Find all buildable files that have this dependency as unresolved dependency: " + name);

                IDataQueryPage buildMapsQueryResults = fQueryService.queryData(EnterpriseBuildQueries.getPotentialChangedDependencySetFilesQueryForUnresolvedDependencies(), new Object[] { buildDefinition, name }, 512);
                while (true) {
                    // iterate the results
                    for (int i = 0; i < buildMapsQueryResults.getSize(); i++) {
                        if (resultScope == null || resultScope.contains((buildMapsQueryResults.getRow(i).getUUID(0)))) {
                            report.addImpactedFile(buildMapsQueryResults.getRow(i).getUUID(0), IEnterpriseBuildImpactsReport.ImpactType.SCD);
                            report.addFileForDependencySetComp(buildMapsQueryResults.getRow(i).getUUID(0));
                        }
                    }
                    // check if the results iterator has another page, if not -
                    // break
                    if (!buildMapsQueryResults.hasNext()) {
                        break;
                    }
                    // fetch the next page if there is one
                    buildMapsQueryResults = (IDataQueryPage) fQueryService.fetchPage(buildMapsQueryResults.getToken(), buildMapsQueryResults.getNextStartPosition(), 512);
                }
            }
        }
        logger.debug(NLS.bind("Number of files with potential changed dependencies from new files: {0}", report.getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType.SCD).size()));
        if (report.getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType.SCD).size() > 0) {
            StringBuffer buffer = new StringBuffer("Dependency set compare file UUIDs="); //$NON-NLS-1$
            for (UUID impactedUuid : report.getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType.SCD)) {
                buffer.append(impactedUuid.getUuidValue()).append(","); //$NON-NLS-1$
            }
            logger.debug(buffer.substring(0, buffer.length() - 1));
        }
        exit("gatherListOfFilesWithPotentialChangedDependencies");
    }

    @SuppressWarnings({ "unchecked", "restriction" })
    final protected void gatherListOfFilesFromExtensions(EnterpriseBuildChangesReport report)
                    throws TeamRepositoryException {
        enter("gatherListOfFilesFromExtensions");
        List<IProcessBuildableFilesAndOutputs> extensions = ProcessBuildableFilesAndOutputsExtensionFactory.getInstance().getExtensions();
        if (extensions == null || extensions.isEmpty()) {
            // Noop
        } else {
            initBuildableAndOutputsExtensionPoints();
            for (IProcessBuildableFilesAndOutputs processBuildableFilesExtension : extensions) {
                if (processBuildableFilesExtension instanceof IProcessBuildableFilesAndOutputs2) {
                    List<IBuildableFileDesc2> buildableFileDescs = null;
                    // Without a current enterprise log, extensions get a writer that discards
                    // output, so they always receive a non-null writer.
                    if (EnterpriseLog.get() == null) {
                        final PrintWriter writer = new PrintWriter(new OutputStream() {

                            @Override
                            public void write(int b) throws IOException {
                            }

                        });
                        buildableFileDescs = ((IProcessBuildableFilesAndOutputs2) processBuildableFilesExtension).getAdditionalFilesToBuild(report.getBuildRequest(),
                                report.getManagedBuildProperties(), writer, this);
                    } else {
                        buildableFileDescs = ((IProcessBuildableFilesAndOutputs2) processBuildableFilesExtension).getAdditionalFilesToBuild(report.getBuildRequest(),
                                report.getManagedBuildProperties(), EnterpriseLog.get(), this);
                    }
                    if (buildableFileDescs != null) {
                        report.getAlwaysBuildFilesFromExtensions().addAll(buildableFileDescs);
                        Map<UUID, IConfigurationUtility> componentConfigurationMap = new HashMap<UUID, IConfigurationUtility>();
                        for (IBuildableFileDesc2 buildableFileDesc : buildableFileDescs) {
                            UUID buildableFileItemUUID = buildableFileDesc.getFileItem().getItemId();
                            // Files already reported as changed are left alone. Others are
                            // resolved in their component and added as ALWAYS_BUILD. Files that
                            // cannot be found in the workspace are skipped.
                            if (!report.getAllChangedFilesUUID().contains(buildableFileItemUUID)) {
                                IComponentHandle compHandle = buildableFileDesc.getComponent() == null ?
                                        SourceControlUtility.resolveComponentInWorkspace(fScmService, report.getWorkspace(), buildableFileDesc.getFileItem())
                                        : buildableFileDesc.getComponent();
                                if (compHandle == null) {
                                    // File not found, continue
                                    continue;
                                }
                                // One configuration utility is kept per component within each
                                // extension's batch.
                                IConfigurationUtility configuration = componentConfigurationMap.get(compHandle.getItemId());
                                if (configuration == null) {
                                    configuration = new ConfigurationUtility(compHandle, fScmService, fServerSideVersionedContentService, report.getWorkspace());
                                    componentConfigurationMap.put(compHandle.getItemId(), configuration);
                                }
                                IVersionable v = VersionableCacheUtility.getVersionableCacheUtility().fetchVersionable(configuration, buildableFileDesc.getFileItem());
                                if (v != null && report.addChangedFile(v, configuration.getComponentHandle().getItemId(), IEnterpriseBuildChangesReport.FileChangeReason.ALWAYS_BUILD)) {
                                    logger.debug(NLS.bind("Adding {0} ({1}) to the list of always build programs", v.getName(), v.getItemId()));
                                }
                            } // else we already added them as changes
                        }
                    }
                }
            }
        }
        exit("gatherListOfFilesFromExtensions");
      }

    /**
     * Gathers the compareable components against the previous baseline set
     *
     * @param syncReport
     * @param ignoredComponents
     * @return
     * @throws TeamRepositoryException
     */
    final protected List<IComponentHandle> gatherAddedComponents(IChangeHistorySyncReport syncReport, List<UUID> ignoredComponents) throws TeamRepositoryException {
        enter("gatherAddedComponents");
        List<IComponentHandle> localComponents = syncReport.localComponents();
        List<IComponentHandle> remoteComponents = syncReport.remoteComponents();

        // remove all remote components from the local components and add them to the iteration list
        List<IComponentHandle> addedComponentHandles = new ArrayList<IComponentHandle>();
        for (IComponentHandle localComponent : localComponents) {
            // A component counts as added when it is local only and not ignored.
            if (!isFoundInList(localComponent, remoteComponents) && !ignoredComponents.contains(localComponent.getItemId())) {
                addedComponentHandles.add(localComponent);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.log(NLS.bind(Messages.AbstractPreprocessService_99, addedComponentHandles.size()));
            if (addedComponentHandles.size() > 0) {
                IItem[] componentItems = Utils.getItemsFromRepository(
                           this.fRepositoryItemService,
                           addedComponentHandles.toArray(new IComponentHandle[addedComponentHandles.size()]),
                           new String[] { IComponent.NAME_PROPERTY });
                StringBuffer buffer = new StringBuffer("Added components: "); //$NON-NLS-1$
                for (IItem componentItem : componentItems) {
                  buffer.append(((IComponent) componentItem).getName()).append(','); // $NON-NLS-1$
                }
                logger.debug(buffer.toString());
            }
        }
        exit("gatherAddedComponents");
        return addedComponentHandles;
    }

    /**
     * find all the files from a component and its subfolders and add them to the change report of
     * all loaded and changed files if there are no changes, get them information for loading
     *
     * @param configuration
     *            the configuration utility for this component
     * @param alwaysLoad
     *            should we go get all the information for the current changes
     * @param report
     *            the change report
     * @throws TeamRepositoryException
     */
    public void gatherAllFilesFromComponent(IConfigurationUtility configuration, boolean alwaysLoad, IEnterpriseBuildChangesReport report) throws TeamRepositoryException {
        enter("gatherAllFilesFromComponent");

        // Find the projects in the component and process them
        Map<String, IVersionableHandle> childrenMap = configuration.childEntriesForRoot();
        if (childrenMap != null) {
            gatherAllFilesFromProject(configuration, childrenMap, alwaysLoad, (EnterpriseBuildChangesReport) report);
        }
        exit("gatherAllFilesFromComponent");
    }

    /**
     * Recursively find all the files and folders in a folder and add them to the report of all
     * files in the configuration, of changed files in the configuration
     *
     * @param configuration
     * @param folder
     *            the folder to go through looking for sub-folders
     * @param alwaysLoad
     *            fetch information for getting it produced?
     * @param report
     *            the change report
     * @throws TeamRepositoryException
     *             problems communicating with the server
     */
    protected final void gatherAllFilesFromFolder(final IConfigurationUtility configuration, final IVersionable folder, final boolean alwaysLoad,
                                                  final EnterpriseBuildChangesReport report) throws TeamRepositoryException {
        enter("gatherAllFilesFromFolder");

        // Fetch the contents of the folder. We fetch to get if the file is a folder and
        // actual names of the files if the file is not a folder.
        final Map<String, IVersionableHandle> childrenMap = configuration.childEntries((IFolderHandle) folder);
        // now lets fetch the entities using this information so we know if we need to recursively
        // call or not
        List<IVersionable> children = VersionableCacheUtility.getVersionableCacheUtility().fetchVersionables(configuration, new ArrayList<IVersionableHandle>(childrenMap.values()));
        for (IVersionable v : children) {
            if (v instanceof IFolderHandle) {
                gatherAllFilesFromFolder(configuration, v, alwaysLoad, report);
            } else if (v instanceof IFileItemHandle) {
                // This check can never be true here, because an instanceof test already passed.
                if (v == null)
                    continue;
                // files flagged to be ignored for dependency builds are not reported as changes
                Map<String, String> properties = v.getUserProperties();
                boolean ignoreChange = false;
                if ((properties.containsKey("team.enterprise.build.changes.ignoreForDependencyBuild")) &&
                    (Boolean.parseBoolean(properties.get("team.enterprise.build.changes.ignoreForDependencyBuild")))) {
                    ignoreChange = true;
                }
                // In alwaysLoad mode only files flagged alwaysload with a source resource
                // definition are recorded. Change and personal-load handling are skipped.
                if (alwaysLoad) {
                    if (v.getUserProperties().containsKey("team.enterprise.build.alwaysload") &&
                        Boolean.parseBoolean((String) v.getUserProperties().get("team.enterprise.build.alwaysload"))) {
                            FAFileInfo fi = gatherFileInfo(v, configuration, report);
                            if (fi.hasSourceResourceDefinition()) {
                                report.addFileLoad(v, IEnterpriseBuildChangesReport.FileLoadForceOpts.ALWAYS_LOAD);
                            }
                    }
                    continue;
                } else {
                    if (!ignoreChange) {
                        // make sure the file has the right language definition, otherwise if it is
                        // not scd it can be added incorrectly
                        ILanguageDefinition langDef = EnterpriseBuildUtils.getLanguageDefinition(v, report.getPlatform(),
                                                                                          this.fSystemDefinitionService, configuration);
                        if (langDef != null) {
                            // Files are counted only when their language definition is selected,
                            // or has no translators. Files in a newly added component are
                            // additionally reported as NEW_FILE.
                            if (report.isLanguageDefinitionSelected(langDef.getItemId().getUuidValue()) || langDef.getTranslators().isEmpty()) {
                                if (!EnterpriseHFSBuild.processFileChange(this.fSystemDefinitionService, configuration,
                                                         report, langDef, v,
                                                         configuration.getComponentHandle().getItemId(), IEnterpriseBuildChangesReport.FileChangeReason.MODIFIED_FILE, null)) {
                                    report.addChangedFile(v, configuration.getComponentHandle().getItemId(), IEnterpriseBuildChangesReport.FileChangeReason.MODIFIED_FILE);
                                }
                                if (configuration.isNewlyAddedComponent()) {
                                    report.addChangedFile(v, configuration.getComponentHandle().getItemId(), IEnterpriseBuildChangesReport.FileChangeReason.NEW_FILE);
                                }
                            }
                        }
                    }
                }
                // Personal builds load every non-ignored file visited, unless FULL_MINIMUM_LOAD is
                // set. Files flagged ignoreForDependencyBuild are still loaded.
                if (report.isPersonalBuild() && !report.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.FULL_MINIMUM_LOAD)) {
                    // get the file information
                    FAFileInfo fi = gatherFileInfo(v, configuration, report);
                    // Add the file to the report (will get file contents later)
                    report.addFileToLoad(fi);
                }
            }
        }
        exit("gatherAllFilesFromFolder");
    }

    /**
     * Recursively drill down through a project and find all files/folders in it and add them to
     * the files to change and load
     *
     * @param configuration
     * @param childrenMap
     *            all the children of the project
     * @param alwaysLoad
     *            fetch information for getting it produced?
     * @param report
     *            the change report
     * @throws TeamRepositoryException
     *             problems communicating with the server
     */
    protected final void gatherAllFilesFromProject(IConfigurationUtility configuration, Map<String, IVersionableHandle> childrenMap,
            boolean alwaysLoad, EnterpriseBuildChangesReport report) throws TeamRepositoryException {
        enter("gatherAllFilesFromProject");
        // now lets fetch the entities using this information so we know if we need to recursively
        // call or not
        List<IVersionable> projects = VersionableCacheUtility.getVersionableCacheUtility().fetchVersionables(configuration, new ArrayList<IVersionableHandle>(childrenMap.values()));
        // Only folders at the component root are treated as projects. Loose files at the root are
        // skipped.
        for (IVersionable v : projects) {
            if (v instanceof IFolderHandle) {
                gatherAllFilesFromFolder(configuration, v, alwaysLoad, report);
            }
            // we ignore any non directory files in a project folder
        }
        exit("gatherAllFilesFromProject");
    }

    /**
     * Obtain the folder attributes for a file.
     *
     * @param versionable
     * @param configurationUtility
     * @param report
     *
     * @return
     * @throws TeamRepositoryException
     */
    protected final FAFileInfo gatherFileInfo(IVersionable versionable, IConfigurationUtility configurationUtility,
            EnterpriseBuildChangesReport report) throws TeamRepositoryException {
         enter("gatherFileInfo - " + versionable.getName());
        FAFileInfo fi = new FAFileInfo();
         IFileItem file = (IFileItem) versionable;
        IFolderHandle folderHandle = file.getParent();

        // A file with no parent gets an empty info object.
        if (folderHandle == null)
            return fi;

        IFolder folder = (IFolder) VersionableCacheUtility.getVersionableCacheUtility().fetchVersionable(configurationUtility, folderHandle);
        Object[] projectAndPath = configurationUtility.getProjectAndPath(VersionableCacheUtility.getVersionableCacheUtility(), file);
        IFolder project = (IFolder) projectAndPath[0];
        String path = (String) projectAndPath[1];
        // for error messages
        IComponent component = (IComponent) fRepositoryItemService.fetchItem(configurationUtility.getComponentHandle(), new String[] { IComponent.NAME_PROPERTY });

        // Files not under a project folder are rejected with the file and component names.
        if (project == null) {
            throw new TeamRepositoryException(
                    NLS.bind(Messages.BuildableFilesGenerator_INVALID_FILE_PATH_ROOT, file.getName(), component.getName()));
        }

        // get file information
        String fileUUID = versionable.getItemId().getUuidValue();
        fi.setFileUUID(fileUUID);
        String fileStateUUID = versionable.getStateId().getUuidValue();
        fi.setFileStateUUID(fileStateUUID);
        // get resource information from component or project
        String dataSetDefUUID = (String) folder.getUserProperties().get("team.enterprise.resource.definition");
        if (dataSetDefUUID != null) {
            fi.setDataSetDefinitionUUID(dataSetDefUUID);

        } else {
            fi.setSourceLibDefinitionUUID((String) project.getUserProperties().get("team.enterprise.source.library"));
            fi.setObjectLibDefinitionUUID((String) project.getUserProperties().get("team.enterprise.object.library"));
            fi.setDataSetDefinitionUUID((String) project.getUserProperties().get("team.enterprise.resource.definition"));
        }
        fi.setComponent(component);
        // For example, project "P" and path "src/a.cbl" give "P/src/a.cbl".
        fi.setFilePath(project.getName() + FILE_SEPARATOR + path);
        exit("gatherFileInfo");
        return fi;
    }

    @SuppressWarnings("restriction")
    final protected void gatherFilesFromChangeSet(Map<IChange, IVersionable> changes, Map<UUID, List<Integer>> changesUUIDToItems, boolean isIncoming,
            IConfigurationUtility configuration, EnterpriseBuildChangesReport report) throws TeamRepositoryException {
        enter("gatherFilesFromChangeSet");
        List<IVersionableHandle> newChanges = new ArrayList<IVersionableHandle>();
        List<IVersionableHandle> modChanges = new ArrayList<IVersionableHandle>();
        // list and sort between the changes and the scenario of the change
        for (Map.Entry<IChange, IVersionable> changeEntry : changes.entrySet()) {

            IVersionableHandle afterState;
            if (isIncoming)
                changeEntry.getKey().afterState();
            else {
                // The state passed to the work item lookup is the opposite side of the change from
                // the one named by isIncoming. For an incoming change it is the before state,
                // otherwise the after state. Work items are attached only when that state has the
                // same state id as the fetched versionable.
                changeEntry.getKey().beforeState();
            }
            // sameStateId produces a NPE if afterState is null, so skip the work item lookup then
            afterState = isIncoming ? changeEntry.getKey().beforeState() : changeEntry.getKey().afterState();
            // Work items are attached only when the changed item has at least one linked work item
            // and the state is present. Checking afterState for null first keeps sameStateId from
            // being called on a null handle.
            if (changesUUIDToItems.get(changeEntry.getKey().item().getItemId()) != null &&  changesUUIDToItems.get(changeEntry.getKey().item().getItemId()).size() > 0
                    && afterState != null && afterState.sameStateId(changeEntry.getValue())) {
                report.addVersionableWorkItems(changeEntry.getValue(), changesUUIDToItems.get(changeEntry.getKey().item().getItemId()));
            }

            switch (changeEntry.getKey().kind()) {
            case IChange.ADD:
                newChanges.add(changeEntry.getValue());
                break;
            case IChange.DELETE:
                // Use the value directly if it already is the before state, otherwise
                // fetch the before state to find the file name
                boolean shouldInclude = true;
                // A deleted file has no after state, so its name and properties must come from the
                // before state. The stored value is reused when it already is that state, which
                // saves a repository fetch. Otherwise the complete before state is fetched.
                IVersionable priorDeletedState
                        = changeEntry.getKey().beforeState().sameStateId(changeEntry.getValue()) ? changeEntry.getValue()
                        : (IVersionable) fScmService.fetchState(changeEntry.getKey().beforeState(), IScmService.COMPLETE, null);
                ILanguageDefinition langDef
                        = EnterpriseBuildUtils.getLanguageDefinition(priorDeletedState, report.getPlatform(),
                                                                     this.fSystemDefinitionService, configuration);
                // A deletion is reported only when the file resolves to a language definition that
                // is selected for this build, or to one with no translators. Files with no
                // language definition are never reported as deleted.
                if (langDef != null) {
                    if (report.isLanguageDefinitionSelected(langDef.getItemId().getUuidValue()) || langDef.getTranslators().isEmpty()) {
                        shouldInclude = true;
                    } else {
                        shouldInclude = false;
                    }
                } else {
                    shouldInclude = false;
                }

                // With STRICT_SUBSET_DELETIONS on a subset request, a deletion counts only if the
                // same file item in the same component is listed in the subset. With no subset,
                // nothing matches and every deletion is dropped.
                if (shouldInclude && report.isSubSetRequest()) {
                    if (report.getBuildRequestFlags().contains(IEnterpriseBuildPreprocessRequest.RequestFlag.STRICT_SUBSET_DELETIONS)) {
                        shouldInclude = false;
                        List<IBuildableFileDesc2> bFiles = report.getSubset() == null ? Collections.EMPTY_LIST: report.getSubset().getBuildableFileDescs();
                        for (IBuildableFileDesc2 fileDesc : bFiles) {
                            if (fileDesc.getFileItem().sameItemId(priorDeletedState)
                                    && fileDesc.getComponent().sameItemId(configuration.getComponentHandle())) {
                                shouldInclude = true;
                                break;
                            }
                        }
                    }
                }

                if (shouldInclude) {
                    // processFileChange returning true means the change was fully handled there.
                    // Only when it returns false is the deletion recorded in the report, together
                    // with a deleted buildable file entry built from its UUID and name.
                    if (!EnterpriseHFSBuild.processFileChange(this.fSystemDefinitionService, configuration,
                             report, langDef, priorDeletedState,
                             configuration.getComponentHandle().getItemId(), IEnterpriseBuildChangesReport.FileChangeReason.DELETED_FILE, priorDeletedState.getName())) {
                            // We need to go grab the object again from the SCM because it
                            // could have been a file in an older state
                            report.addChangedFile(priorDeletedState, configuration.getComponentHandle().getItemId(), IEnterpriseBuildChangesReport.FileChangeReason.DELETED_FILE);
                            // And lets grab the name out of the versionable to remove the buildable
                            // files element, just incase
                            report.addDeletedBuildableFile(DeleteFilesUtils.createDeletedBuildableFile(priorDeletedState.getItemId().getUuidValue(), priorDeletedState.getName()));
                        }
                        logger.debug(NLS.bind(Messages.AbstractPreprocessService_111, priorDeletedState.getName(), priorDeletedState.getItemId().getUuidValue()));
                } else {
                    logger.log(NLS.bind(Messages.AbstractPreprocessService_112, priorDeletedState.getName()));
                }
                break;
            default:
                modChanges.add(changeEntry.getValue());
            }
        }
        // backup solution for language definitions, we need to resolve these here
        List<IVersionable> modVersions = VersionableCacheUtility.getVersionableCacheUtility().fetchVersionables(configuration, modChanges);
        for (IVersionable modVersion : modVersions) {
            ILanguageDefinition langDef
                    = EnterpriseBuildUtils.getLanguageDefinition(modVersion, report.getPlatform(),
                                                                 this.fSystemDefinitionService, configuration);
            if (langDef != null) {
                if (report.isLanguageDefinitionSelected(langDef.getItemId().getUuidValue()) || langDef.getTranslators().isEmpty()) {
                    if (!EnterpriseHFSBuild.processFileChange(this.fSystemDefinitionService, configuration,
                            report, langDef, modVersion,
                            configuration.getComponentHandle().getItemId(), IEnterpriseBuildChangesReport.FileChangeReason.MODIFIED_FILE, null)) {
                        report.addChangedFile(modVersion, configuration.getComponentHandle().getItemId(), IEnterpriseBuildChangesReport.FileChangeReason.MODIFIED_FILE);
                    }
                }
            }
        }
        List<IVersionable> newVersions = VersionableCacheUtility.getVersionableCacheUtility().fetchVersionables(configuration, newChanges);
        for (IVersionable newVersion : newVersions) {
            ILanguageDefinition langDef
            = EnterpriseBuildUtils.getLanguageDefinition(newVersion, report.getPlatform(), this.fSystemDefinitionService, configuration);
            if (langDef != null) {
                if (report.isLanguageDefinitionSelected(langDef.getItemId().getUuidValue()) || langDef.getTranslators().isEmpty()) {
                    if (!EnterpriseHFSBuild.processFileChange(this.fSystemDefinitionService, configuration,
                            report, langDef, newVersion,
                            configuration.getComponentHandle().getItemId(), IEnterpriseBuildChangesReport.FileChangeReason.NEW_FILE, null)) {
                        report.addChangedFile(newVersion, configuration.getComponentHandle().getItemId(), IEnterpriseBuildChangesReport.FileChangeReason.NEW_FILE);
                    }
                }
            }
        }
        // Runs after all file changes have gone through processFileChange, so it sees every change
        // from this configuration.
        EnterpriseHFSBuild.report(report);

        // verify that all changed files that are in fileItems have correct parents on the way source
        List<IVersionable> changedFiles = new ArrayList<IVersionable>();
        changedFiles.addAll(modVersions);
        changedFiles.addAll(newVersions);
        verifyFilePath(changedFiles, report, configuration);

        // A personal build without FULL_MINIMUM_LOAD also needs file attributes for every modified
        // and added file, so their contents can be loaded later.
        if (report.isPersonalBuild() && !report.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.FULL_MINIMUM_LOAD)) {
            for (IVersionable v : modVersions) {
                // get the file information

                // file is not the instance to use for eblisting so we do the nasty query again,
                // sadly
                FAFileInfo fi = gatherFileInfo(v, configuration, report);
                // Add the file to the report (will get file contents later)
                report.addFileToLoad(fi);

            }
            for (IVersionable v : newVersions) {
                // get the file information
                FAFileInfo fi = gatherFileInfo(v, configuration, report);
                // Add the file to the report (will get file contents later)
                report.addFileToLoad(fi);

            }
        }
        exit("gatherFilesFromChangeSet");
    }

    private boolean isInterestedProject(IFolder project, EnterpriseBuildChangesReport report, IConfigurationUtility configurationUtility) throws TeamRepositoryException {
        Map<String, IVersionableHandle> children;
        IVersionableHandle dotProjectFileHandle = null;
        if (project != null) {
            children = configurationUtility.childEntries(project);
            // The project's nature is read from its .project file. A project without one is never
            // of interest.
            dotProjectFileHandle = children.get(".project"); //$NON-NLS-1$
        }
        try {
            if (dotProjectFileHandle == null) {
                return false;
            }

            IFileItem dotProjectFile = (IFileItem)VersionableCacheUtility.getVersionableCacheUtility().fetchVersionable(configurationUtility, dotProjectFileHandle);
            IFileContent content = dotProjectFile.getContent();

            ByteArrayOutputStream baos = configurationUtility.getFileOutputStream(dotProjectFile);
            String contentString = baos.toString(content.getCharacterEncoding());
            if (contentString == null) {
               return false;
            }
            // Zos projects have a specific nature
            if (contentString.contains("com.ibm.teamz.zcomponent.zComponent") && report.getPlatform().equals(IZosPlatformObject.class)) {
                return true;
            } else if (contentString.contains("com.ibm.etools.iseries.perspective.nature") && report.getPlatform().equals(IIBMiPlatformObject.class)) {
                // IBM i projects
                return true;
            }
        } catch (Exception e) {
            logger.error("An error occurred while trying to determine if project is Enterprise Extensions project", e);
            // if something happens, return false
            return false;
        }
        return false;
    }

    private void verifyFilePath(List<IVersionable> changedFiles,
            EnterpriseBuildChangesReport report, IConfigurationUtility configurationUtility) throws TeamRepositoryException {
         enter("verifyFilePath");
        List<String> interestedProjects = new ArrayList<String>();
        List<String> notInterestedProjects = new ArrayList<String>();
        for (int i = 0; i < changedFiles.size(); i++) {
            IVersionable versionable = changedFiles.get(i);
            IFolderHandle folderHandle = versionable.getParent();

            if (folderHandle == null)
                continue;

            IFolder folder = (IFolder) VersionableCacheUtility.getVersionableCacheUtility().fetchVersionable(configurationUtility, folderHandle);
            Object[] projectAndPath = configurationUtility.getProjectAndPath(VersionableCacheUtility.getVersionableCacheUtility(), versionable);
            IFolder project = (IFolder) projectAndPath[0];
            String path = (String) projectAndPath[1];

            if (project == null) {
                IComponent component = (IComponent) fRepositoryItemService.fetchItem(configurationUtility.getComponentHandle(), new String[] { IComponent.NAME_PROPERTY });
                throw new TeamRepositoryException(
                        NLS.bind(Messages.BuildableFilesGenerator_INVALID_FILE_PATH_ROOT, versionable.getName(), component.getName()));
            }
            // The cache key joins the component and project UUIDs, so a project is checked once
            // per call even when it holds many changed files.
            String uniqueName = configurationUtility.getComponentHandle().getItemId().getUuidValue() +
                    project.getItemId().getUuidValue();
            if (!interestedProjects.contains(uniqueName) && !notInterestedProjects.contains(uniqueName)) {
                if (!isInterestedProject(project, report, configurationUtility)) {
                    notInterestedProjects.add(uniqueName);
                    continue;
                } else {
                    interestedProjects.add(uniqueName);
                }
            } else if (notInterestedProjects.contains(uniqueName)) {
                    continue;
            }
            // if we don't have a language definition we don't care if the file is in the right
            // folder
            String langDef = getLanguageDefinitionUuid(versionable);
            if ((langDef != null) && (!"".equals(langDef))) {
                String dataSetDefUUID = (String) folder.getUserProperties().get(
                        "team.enterprise.resource.definition");

                boolean originalDual = logger.isDualLoggingEnabled();
                // IBMi does not have a resource def
                if (report.getPlatform().equals(IZosPlatformObject.class)) {
                    // Right now we are forcing warnings because if we fail a build in the UI,
                    // everybody crashes

                    if (dataSetDefUUID == null) {
                        logger.setDualLogging(true);
                        logger.warn(NLS.bind(Messages.BuildableFilesGenerator_INVALID_FILE_PATH, versionable.getName(), path));
                        logger.setDualLogging(originalDual);
                    }
                } else if ((folder.getParent() == null) || ((folder.getParent() != null) && folder.getParent().getItemId() != null && !folder.getParent().getItemId().equals(project.getItemId()))) {
                    logger.setDualLogging(true);
                    logger.warn(NLS.bind(Messages.BuildableFilesGenerator_INVALID_FILE_PATH, versionable.getName(), path));
                    logger.setDualLogging(originalDual);
                }
            }
        }
        exit("verifyFilePath");
    }

    /**
     * Locates all the files that need to be loaded and need to be redo/undone
     * for a build result
     *
     * @param changeSetHandles
     * @param isIncoming
     * @param report
     * @throws TeamRepositoryException
     */
    final protected void gatherFilesFromChangeSets(List<IChangeSetHandle> changeSetHandles, boolean isIncoming, EnterpriseBuildChangesReport report) throws TeamRepositoryException {
        enter("gatherFilesFromChangeSets");

        Map<UUID, List<IChangeSet>> changesPerComponent = new HashMap<UUID, List<IChangeSet>>();
        // Promotion builds skip PROMOTED components, other builds skip EXCLUDED ones.
        List<UUID> ignoredComponents = report.isPromotion() ?
                                       report.getIgnoredComponentsPerReason(IEnterpriseBuildPreprocessRequest.ComponentIgnoreReason.PROMOTED)
                                       : report.getIgnoredComponentsPerReason(IEnterpriseBuildPreprocessRequest.ComponentIgnoreReason.EXCLUDED);
        // resolve changesets
        IItem[] items = Utils.getItemsFromRepository(fRepositoryItemService, changeSetHandles.toArray(new IChangeSetHandle[changeSetHandles.size()]), null);
        for (IItem iItem : items) {
            if (iItem instanceof IChangeSet) {
                IChangeSet cs = (IChangeSet) iItem;
                // filter anything from an ignored component
                if (ignoredComponents == null || !ignoredComponents.contains(cs.getComponent().getItemId())) {
                    List<IChangeSet> changes = changesPerComponent.get(cs.getComponent().getItemId());
                    if (changes == null) {
                        changes = new ArrayList<IChangeSet>();
                        changesPerComponent.put(cs.getComponent().getItemId(), changes);
                    }
                    changes.add(cs);
                }
            }
        }
        for (Map.Entry<UUID, List<IChangeSet>> entry : changesPerComponent.entrySet()) {
            IComponentHandle compHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(entry.getKey(), null);
            IConfigurationUtility configuration = new ConfigurationUtility(compHandle, fScmService, fServerSideVersionedContentService, report.getWorkspace());
            this.gatherFilesFromConfig(entry.getValue(),  configuration, isIncoming, report);
        }
        exit("gatherFilesFromChangeSets");

    }


    final protected void gatherFilesFromConfig(List<IChangeSet> changes,  IConfigurationUtility config, boolean isIncoming, EnterpriseBuildChangesReport report) throws TeamRepositoryException {
        enter("gatherFilesFromConfig");
        // get the list of changeSets
        Map<IChangeSet, Map<IChange, IVersionable>> changesWithVersions = this.gatherVersionablesPerChange(changes, config);
        // filter out changes we want to ignore based on the file properties
        this.filterToIgnoreChanges(changesWithVersions, config, report);
        // get the list of linked work items
        Map<UUID, List<Integer>> changesToItemsMap = this.getLinkedWorkItemsToChange(new ArrayList<IChangeSet>(changesWithVersions.keySet()));
        Map<IChange, IVersionable> changesMap = new HashMap<IChange, IVersionable>();
        for (Map<IChange, IVersionable> map : changesWithVersions.values()) {
            changesMap.putAll(map);
        }

        this.gatherFilesFromChangeSet(changesMap, changesToItemsMap, isIncoming, config, report);
        exit("gatherFilesFromConfig");

    }

    final protected void filterToIgnoreChanges(Map<IChangeSet, Map<IChange, IVersionable>> changesWithVersions, IConfigurationUtility config, EnterpriseBuildChangesReport report)
                    throws TeamRepositoryException {
        enter("filterToIgnoreChanges");
        // go through the list and throw out the changes that have the ignore flag set on the file
        // item
        for (Iterator<Map.Entry<IChangeSet, Map<IChange,IVersionable>>> mainIterator = changesWithVersions.entrySet().iterator(); mainIterator.hasNext();) {
            Map<IChange, IVersionable> changes = mainIterator.next().getValue();
            // go through possible changes and toss ones with the flag set
            for (Iterator<Map.Entry<IChange, IVersionable>> iterator = changes.entrySet().iterator(); iterator.hasNext();) {
                IVersionable v = iterator.next().getValue();

                Map<String, String> properties = v.getUserProperties();
                // Ignored changes are removed from the map but still get their load option
                // recorded below.
                if ((properties.containsKey("team.enterprise.build.changes.ignoreForDependencyBuild")) && (Boolean.parseBoolean(properties.get("team.enterprise.build.changes.ignoreForDependencyBuild")))) {
                    iterator.remove();
                    logger.log(NLS.bind(Messages.BuildableFilesGenerator_CHANGE_IGNORED, v.getName()));
                }
                if (v.getUserProperties().containsKey("team.enterprise.build.alwaysload")) {
                    if (Boolean.parseBoolean((String) v.getUserProperties().get("team.enterprise.build.alwaysload"))) {
                        report.addFileLoad(v, IEnterpriseBuildChangesReport.FileLoadForceOpts.ALWAYS_LOAD);
                    } else {
                        report.addFileLoad(v, IEnterpriseBuildChangesReport.FileLoadForceOpts.IGNORE_LOAD);
                    }
                } else
                    report.addFileLoad(v, IEnterpriseBuildChangesReport.FileLoadForceOpts.IGNORE_LOAD);
                    // Despite the indentation, this block runs for every change, not only for
                    // those lacking the alwaysload property.
                    if (report.isPersonalBuild() && !report.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.FULL_MINIMUM_LOAD)) {
                    // get the file information
                    FAFileInfo fi = gatherFileInfo(v, config, report);
                    if (fi.hasSourceResourceDefinition()) {
                        // Add the file to the report (will get file contents later)
                        report.addFileLoad(v, IEnterpriseBuildChangesReport.FileLoadForceOpts.PERSONAL_LOAD);
                    }
                }
            }
        }
        exit("filterToIgnoreChanges");
    }

    final protected boolean isPersonalBuild(IBuildResultHandle buildResultHandle) throws TeamRepositoryException {
        enter("isPersonalBuild");
        IBuildResult buildResult = null;
        // A full result is used as passed in. A handle is fetched with only the properties needed
        // here.
        if (buildResultHandle instanceof IBuildResult) {
            buildResult = (IBuildResult) buildResultHandle;
        } else {
            buildResult = (IBuildResult) fRepositoryItemService.fetchItem(buildResultHandle, new String[] { IBuildResult.PROPERTY_PERSONAL_BUILD, IBuildResult.PROPERTY_BUILD_REQUESTS });
        }
        exit("isPersonalBuild");
        return buildResult.isPersonalBuild();
    }

    final protected String getLabelPrefix(IBuildRequest buildRequest) {
        for (Object object : buildRequest.getBuildDefinitionInstance().getProperties()) {
            IBuildProperty property = (IBuildProperty) object;
            if (property.getName().equals("buildLabelPrefix")) { //$NON-NLS-1$
                return property.getValue();
            }
        }
        return "";
    }

    final protected IBaselineSetHandle getSnapshotFromBuildContrib(IBuildResultContribution[] contributions) {
        // Only the first contribution is returned.
        if (contributions.length > 0) {
            return (IBaselineSetHandle) contributions[0].getExtendedContribution();
        }
        return null;
    }

    /**
     * Verifies if language definition is resolved to a valid language definition
     *
     * @param languageDefId
     *            the UUID string for the language definition
     * @throws TeamRepositoryException
     */
    final protected boolean verifyLanguageValidDefinition(String languageDefId, IVersionable versionable,
            IComponentHandle componentHandle) throws TeamRepositoryException {
        enter("verifyLanguageValidDefinition");
        // An empty or null id is an error, not a lookup miss.
        if (languageDefId == null || languageDefId.length() == 0) { //$NON-NLS-1$
            throw new TeamRepositoryException(Messages.BuildableFilesGenerator_LanguageDefinitionNotSet);
        }
        ILanguageDefinition def = (ILanguageDefinition) this.fSystemDefinitionService.findSystemDefinitionComplete(languageDefId, null, ILanguageDefinition.ITEM_TYPE);
        // all systems must have the definition so we need to alert build to this
        if (def == null) {
            if (versionable == null) {
                throw new TeamRepositoryException(Messages.BuildableFilesGenerator_SystemDefinitionInvalid);
            } else {
                String versionableName = versionable.getName();
                String componentName = ""; //$NON-NLS-1$
                if (componentHandle != null) {
                    IComponent component = (IComponent) fRepositoryItemService.fetchItem(componentHandle, new String[] { IComponent.NAME_PROPERTY });
                    if (component != null) {
                        componentName = component.getName();
                    }
                }
                throw new TeamRepositoryException(NLS.bind(Messages.BuildableFilesGenerator_SystemDefinitionInvalid2, new String[] { versionableName, componentName, languageDefId }));
            }
        }
        exit("verifyLanguageValidDefinition");
        return true;
    }

    final protected IDependencySet createDependencySet(IBuildableFile bf, EnterpriseBuildAnalysisReport internalReport,
            Set<String> filesNoDependecnyCache) throws Exception {
        enter("createDependencySet");
            IDependencySet ds = fDependencySetService.buildDependencySetWithLogging(bf.getVersionable(),
                    bf.getLanguageDefinition().getItemId().getUuidValue(),
                    bf.getComponentHandle(),
                    internalReport.getWorkspace(),
                    internalReport.getManagedBuildProperties(),
                    VersionableCacheUtility.getVersionableCacheUtility().getVersionableCache(), null, filesNoDependecnyCache);
            exit("createDependencySet");
            return ds;
    }

    /**
     * Obtain the language definition for an IVersionable
     *
     * @param v
     * @return
     * @throws TeamRepositoryException
     * @throws IllegalArgumentException
     */
    final protected String getLanguageDefinitionUuid(IVersionable v) throws IllegalArgumentException, TeamRepositoryException {
        enter("getLanguageDefinitionUuid");
           String uuid = (String) v.getUserProperties().get("team.enterprise.language.definition");
           if (uuid == null || uuid.trim().equals("")) { //$NON-NLS-1$
            ILanguageDefinition ld = this.fSystemDefinitionService.getDefaultLanguageDefinition(v.getName());
            if (ld != null) {
                uuid = ld.getItemId().getUuidValue();
            }
        }
        exit("getLanguageDefinitionUuid");
        return uuid;
    }

    final protected ILanguageDefinition getLanguageDefinition(String langDefUuid, String stateId, boolean isRebuild)
            throws IllegalArgumentException, TeamRepositoryException {
        enter("getLanguageDefinition");
        try {
            if (isRebuild) {
                // A rebuild without a state id accepts only a definition that has no translators.
                // Anything else is an error.
                if (stateId == null) {
                    ILanguageDefinition ld = (ILanguageDefinition) this.fSystemDefinitionService.findSystemDefinitionComplete(langDefUuid, null, ILanguageDefinition.ITEM_TYPE);
                    if (ld != null) {
                        if ((ld.getTranslators() == null) || (ld.getTranslators().size() == 0)) {
                            return ld;
                        }
                    }
                    throw new TeamBuildException(Messages.AbstractBuildFileGenerator_1 + langDefUuid);
                } else {
                    return (ILanguageDefinition) this.fSystemDefinitionService.findSystemDefinitionComplete(langDefUuid, stateId, ILanguageDefinition.ITEM_TYPE);
                }
            } else {
                return (ILanguageDefinition) this.fSystemDefinitionService.findSystemDefinitionComplete(langDefUuid, null, ILanguageDefinition.ITEM_TYPE);
            }
        } finally {
            exit("getLanguageDefinition");
        }

    }

    /**
     * Returns an effective object library uuid
     *
     * @param languageDefinition
     *            the language definition for this instance
     * @param objectLibUUID
     * @param sourceLibUUID
     * @param internalReport
     * @return
     * @throws TeamRepositoryException
     */
    final protected ArrayList<IResourceDefinition> getEffectiveObjectLibUUID(ILanguageDefinition languageDefinition,
            String objectLibUUID, String sourceLibUUID, EnterpriseBuildAnalysisReport internalReport) throws TeamRepositoryException {
        enter("getEffectiveObjectLibUUID");
        ArrayList<IResourceDefinition> objLibs = new ArrayList<IResourceDefinition>();
        String objlibInString = null;
        if (sourceLibUUID != null) {
            String buildDefinitionId = internalReport.getBuildDefinition().getItemId().getUuidValue();
            objlibInString = BuildableFilesUtilFactory.getInstance()
                    .getBuildableFilesUtil(internalReport.getPlatform().toString())
                    .resolveObjectLibrary(
                            languageDefinition,
                            internalReport.getManagedBuildProperties(),
                            buildDefinitionId,
                            this.fSystemDefinitionService,
                            objectLibUUID);
        }
        if (objlibInString != null) {
            // The resolved library string is split on whitespace, and each token is looked up as a
            // resource definition. Ids that are not found add null entries.
            StringTokenizer st = new StringTokenizer(objlibInString);
            while (st.hasMoreTokens()) {
                objLibs.add((IResourceDefinition) this.fSystemDefinitionService.findSystemDefinitionComplete(st.nextToken(), null, IResourceDefinition.ITEM_TYPE));
            }
        }
        exit("getEffectiveObjectLibUUID");
        return objLibs;
    }

    /**
     * Better version of getLanguageDefinition that retrieves it by UUID.
     *
     * @param file
     *            file to get language definition for.
     * @param platform
     *            the platform the language definition must belong to.
     * @return the language definition found or null.
     * @throws Exception
     */
    protected final ILanguageDefinition getLanguageDefinitionForFile(IVersionable file, Class<? extends IPlatformObject> platform) throws Exception {
        enter("getLanguageDefinitionForFile");
        try {
            String languageDefUUID = getLanguageDefinitionUuid(file);
            // Definitions from another platform are returned as null, the same as a missing one.
            if (languageDefUUID == null)
                return null;
            ILanguageDefinition ld = (ILanguageDefinition) this.fSystemDefinitionService.findSystemDefinitionComplete(languageDefUUID, null, ILanguageDefinition.ITEM_TYPE);
            // only interested in def if of the same platform type
            return EnterpriseBuildUtils.verifySystemDefinitionPlatform(ld, platform) ? ld : null;
        } finally {
            exit("getLanguageDefinitionForFile");
        }
    }

    final protected boolean isWorkspaceFlowingToSameStream(
                                         IWorkspaceHandle wksHandle,
                                         Properties propertiesFromOldSnapshot,
                                         IRepositoryItemService repoService)
                                           throws TeamRepositoryException
    {
        enter("isWorkspaceFlowingToSameStream");
         try {
               // With no previous properties, the workspace is assumed to flow to the same stream.
               if (propertiesFromOldSnapshot == null) return true;

             String oldWorkspaceUUID =
                                  propertiesFromOldSnapshot.getProperty("team.enterprise.scm.workspaceUUID");
             if (oldWorkspaceUUID == null) {
                // Falls back to the legacy teamz property name.
                oldWorkspaceUUID =
                             propertiesFromOldSnapshot.getProperty("teamz.scm.workspaceUUID");
            }
             if (oldWorkspaceUUID == null) return false; // Something not right, return false

            if (wksHandle.getItemId().equals(UUID.valueOf(oldWorkspaceUUID))) return true; // match

             IWorkspaceHandle oldWorkspaceHandle =
                    (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(oldWorkspaceUUID), null);

             // If lookup throws ItemNotFoundException, return false
             IWorkspace oldWorkspaceStream = null;
             try {
                 oldWorkspaceStream = (IWorkspace) Utils.getWorkspaceStream(oldWorkspaceHandle, repoService);
             }
             catch (ItemNotFoundException nfe) {
                 logger.log(Messages.BuildableFilesGenerator_WORKSPACE_IN_PREVIOUS_RESULT_DELETED);
                 return false;
             }
             IWorkspace currentWorkspaceStream = (IWorkspace) Utils.getWorkspaceStream(wksHandle, repoService);

             // If one of the streams is null, assume match for continuation
             if (oldWorkspaceStream == null || currentWorkspaceStream == null) return true;

            // If the streams are the same, still in the same stream. Return true
            if (oldWorkspaceStream.sameItemId(currentWorkspaceStream)) return true;

            logger.log(Messages.BuildableFilesGenerator_DIFFERENT_STREAM);
        } finally {
            exit("isWorkspaceFlowingToSameStream");
        }
        return false;
          }

    /**
     * add a flag to a provided set. we pass in the flags as we will have to assign the flags
     * object back in the preprocess request
     *
     * @param flags
     *            the set or flags to add the change to
     * @param flag
     *            the flag
     */
    protected final void addFlag(EnumSet<IEnterpriseBuildPreprocessRequest.RequestFlag> flags, IEnterpriseBuildPreprocessRequest.RequestFlag flag) {
        // The flags are modified in place. A new set created for a null argument is not visible to
        // the caller.
        if (flags == null) {
            flags = EnumSet.of(flag);
        } else {
            flags.add(flag);
        }
    }

    /**
     * fetch all the versionables so we can parse the changesets
     *
     * @param changesets
     *            the list of changesets for the component
     * @param config
     *            the configuration for the component
     * @return a hashmap of change->versionable
     * @throws TeamRepositoryException
     */
    final protected Map<IChangeSet, Map<IChange, IVersionable>> gatherVersionablesPerChange(List<IChangeSet> changesets,
            IConfigurationUtility config) throws TeamRepositoryException {
        enter("gatherVersionablesPerChange");
        List<IVersionableHandle> changeHandles = new ArrayList<IVersionableHandle>();
        List<IVersionableHandle> deleteChangeHandles = new ArrayList<IVersionableHandle>();
        Map<UUID, IChange> changesMap = new HashMap<UUID, IChange>();
        Map<UUID, IChangeSet> changeSetsMap = new HashMap<UUID, IChangeSet>();
        // separate deleted files from changes and non deleted files due to scc
        for (IChangeSet changeset : changesets) {
            for (IChange ch : changeset.changes()) {
                // A delete has no after state, so the before state identifies the item. Every
                // other kind uses the after state. Changes where the chosen state is null are
                // skipped.
                IVersionableHandle vh = (ch.kind() == IChange.DELETE) ? (IVersionableHandle) ch.beforeState() : (IVersionableHandle) ch.afterState();
                // skip changes without a state
                if (vh == null) {
                    continue;
                } else if (vh instanceof IFileItemHandle) {
                    if (ch.kind() == IChange.DELETE) {
                        deleteChangeHandles.add((IVersionableHandle) vh);
                    } else {
                        changeHandles.add((IVersionableHandle) vh);
                    }
                    // Keyed by item id, so when several changes touch one file the last change
                    // wins. The owning change set, in contrast, is the first one seen for that
                    // item.
                    changesMap.put(vh.getItemId(), ch);
                    if (!changeSetsMap.containsKey(vh.getItemId())) {
                        changeSetsMap.put(vh.getItemId(), changeset);
                    }
                } else {
                    // always call the processFolderChange
                    EnterpriseHFSBuild.processFolderChange(changeset, ch, vh, config);
                }
            }
        }
        // fetch the deleted states from the repository
        IVersionable[] deleteVersionables = deleteChangeHandles.isEmpty() ? new IVersionable[0] : fScmService.fetchStates(
                deleteChangeHandles.toArray(new IVersionableHandle[deleteChangeHandles.size()]), IScmService.COMPLETE, null);

        // The raw ArrayList copy is there to pass the handle list where the cache expects a list
        // of versionables.
        List<IVersionable> changeVersionables = VersionableCacheUtility.getVersionableCacheUtility().fetchVersionables(config, new ArrayList(changeHandles));
        // match up the versionables with their corresponding changes and store in hashmap
        List<IVersionable> versionables = new ArrayList<IVersionable>(changeVersionables);
        versionables.addAll(Arrays.asList(deleteVersionables));

        // a linked map preserves the order of the changesets

        Map<IChangeSet, Map<IChange, IVersionable>> versMap = new LinkedHashMap<IChangeSet, Map<IChange, IVersionable>>();
        for (IVersionable versionable : versionables) {
            IChange change = changesMap.get(versionable.getItemId());
            if (change != null) {
                IChangeSet cs = changeSetsMap.get(change.item().getItemId());
                if (cs != null) {
                    Map<IChange, IVersionable> innerMap = versMap.get(cs);
                    if (innerMap == null) {
                        innerMap = new HashMap<IChange, IVersionable>();
                        versMap.put(cs, innerMap);
                    }
                    innerMap.put(change, versionable);
                }
            } else {
                logger.debug(NLS.bind("Change not found for versionable {0}", versionable.getName()));
            }
        }
        exit("gatherVersionablesPerChange");
        return versMap;
    }

    /**
     * Strips out the changesets from the ChangeHistorySync report
     *
     * @param componentChangeSets
     *            the component change sets from the sync report
     * @return the list of changeset handles
     */
    final protected List<IChangeSetHandle> getChangeHandlesFromSyncReport(Object[] componentChangeSets) {
        enter("getChangeHandlesFromSyncReport");
        List<IChangeSetHandle> changeHandles = new ArrayList<IChangeSetHandle>();
        for (Object change : componentChangeSets) {
            if (change instanceof IChangeSetHandle) {
                changeHandles.add((IChangeSetHandle) change);
            } else if (change instanceof ComponentChangeSetEntry) {
                ComponentChangeSetEntry e = (ComponentChangeSetEntry) change;
                if (e.getChangeSets() != null) {
                    changeHandles.addAll(e.getChangeSets());
                }
            }
        }
        exit("getChangeHandlesFromSyncReport");
        return changeHandles;
    }

    /**
     * Fetch all the work items that are linked to each changeset
     *
     * @param changeSets
     *            the changesets to fetch all the work items from
     * @return a map of uuid changeId -> workItemId
     * @throws TeamRepositoryException
     *             issues with the scm service
     */
    @SuppressWarnings("restriction")
    final protected Map<UUID, List<Integer>> getLinkedWorkItemsToChange(List<IChangeSet> changeSets) throws TeamRepositoryException {
        enter("getLinkedWorkItemsToChange");
        List<IChangeSet> reviewList = new ArrayList<IChangeSet>(changeSets);
        Map<UUID, List<Integer>> changesToItems = new HashMap<UUID, List<Integer>>();
        // get the summary of links
        IChangeSetLinkSummary[] linkSummaries = fScmService.getChangeSetLinkSummaries(changeSets.toArray(new IChangeSet[changeSets.size()]), null, null);
        for (IChangeSetLinkSummary linkSummary : linkSummaries) {
            Set<Integer> workItems = new HashSet<Integer>();
            List<ILinkHandle> linkHandles = linkSummary.getLinks();
            IItem[] links = Utils.getItemsFromRepository(fRepositoryItemService, linkHandles.toArray(new ILinkHandle[linkHandles.size()]), IRepositoryItemService.COMPLETE);
            for (IItem linkItem : links) {
                ILink link = (ILink) linkItem;
                if (link.getLinkTypeId().equals("com.ibm.team.filesystem.workitems.change_set") && link.getTargetRef().isItemReference()) {
                    IItemHandle workItemHandle = (IItemHandle) link.getTargetRef().resolve();
                    if (workItemHandle != null) {
                        // A link whose work item no longer exists is skipped.
                        try {
                        IWorkItem workItem = (IWorkItem) fRepositoryItemService.fetchItem(workItemHandle, new String[] { IWorkItem.ID_PROPERTY });
                        if (workItem != null) {
                            workItems.add(workItem.getId());
                        }
                        } catch (ItemNotFoundException e) {
                            // the work item link may no longer be valid; ignore it
                        }

                    }
                }
            }
            // Each change set is matched once. All of its changes get the same work item id list,
            // and a later summary for an item overwrites an earlier one.
            if (!workItems.isEmpty()) {
                Iterator<IChangeSet> iter = reviewList.iterator();
                while (iter.hasNext()) {
                    IChangeSet cs = iter.next();
                    if (cs.getItemId().equals(linkSummary.getChangeSet().getItemId())) {
                        // add the workitems to the changes. do we want a map of changeset ->
                        // workItems?
                        List<IChange> changes = cs.changes();
                        for (IChange change : changes) {
                            changesToItems.put(change.item().getItemId(), new ArrayList<Integer>(workItems));
                        }
                        iter.remove();
                        break;
                    }
                }

            }
        }
        exit("getLinkedWorkItemsToChange");
        return changesToItems;
    }

    /**
     * Finds the most recent earlier build result of the same build definition that ran in
     * simulation mode. The search starts before the given build result and keeps going back
     * until such a build result is found.
     *
     *
     * @param buildResult
     *            the current build result with out a report on it
     * @return the most recent simulation build result, else null.
     * @throws TeamRepositoryException
     *             issues with the server connection
     */
    public IBuildResult getLatestSimulationBuild(IBuildResult buildResult) throws TeamRepositoryException {
        enter("getLatestSimulationBuild");
         try {
        if (buildResult == null) {
            logger.debug("Cannot compute a simulation build for a null build result");
            return null;
        }

        IBaseBuildResultQueryModel.IBuildResultQueryModel queryModel = IBaseBuildResultQueryModel.IBuildResultQueryModel.ROOT;

        // run a query to find previous builds where we meet the following criteria:
        // 1. Same build definition.
        // 2. earlier than this build start time (look at previous build results)
        // Whether the simulation build property was set is checked afterwards.

        IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
        // 1.
        IPredicate one = queryModel.buildDefinition()._eq(q.newItemHandleArg());
            // 2.
        IPredicate two = queryModel.buildStartTime()._lt(q.newLongArg());
        // Each query returns only the newest result that started before the current one. The loop
        // then steps back one result at a time until a match is found or results run out.
        q.filter(one._and(two));
        q.orderByDsc(queryModel.buildStartTime()); // get the most recent
        q.setResultLimit(1);

        while (true) {

            IItemQueryPage queryPage = fQueryService.queryItems(q,
                    new Object[] { buildResult.getBuildDefinition(), buildResult.getBuildStartTime() }, 1);
            IItemHandle[] itemHandles = queryPage.handlesAsArray();

            if (itemHandles.length > 0) {
                // will have the extended contribution for the build snapshot.
                IBuildResult previousResult = (IBuildResult) fRepositoryItemService.fetchItem(itemHandles[0],
                        new String[] { IBuildResult.PROPERTY_BUILD_RESULT_CONTRIBUTIONS, IBuildResult.PROPERTY_BUILD_DEFINITION, IBuildResult.PROPERTY_BUILD_START_TIME,
                                IBuildResult.PROPERTY_BUILD_REQUESTS, IBuildResult.PROPERTY_BUILD_STATE });

                IBuildResultContribution[] previousContributions = fInternalTeamBuildService.getBuildResultContributions(previousResult,
                        new String[] { "buildSnapshot" });

                IBaselineSetHandle previousSnapshotHandle = null;
                if (previousContributions.length > 0) {
                    previousSnapshotHandle = (IBaselineSetHandle) previousContributions[0].getExtendedContribution();
                }
                // if snapshot handle exists and simulation mode was set, this is a dependency build.
                if (previousSnapshotHandle != null) {
                    Properties propertiesFromOldSnapshot = gatherPropertiesFromBuildResult(previousResult);
                    // Only results with a snapshot and simulationMode set to true qualify.
                    if (propertiesFromOldSnapshot != null
                            && Boolean.parseBoolean(propertiesFromOldSnapshot.getProperty("team.enterprise.build.ant.simulationMode"))) {
                        switch (previousResult.getState()) {
                        // A canceled or incomplete simulation build counts only if it contributed
                        // simulationRegistry.xml. Otherwise the search moves further back.
                        case CANCELED:
                        case INCOMPLETE:
                            boolean foundFile = false;

                            // we filter to see if this contribution exists on this previous build
                            // result.
                            previousContributions = fInternalTeamBuildService.getBuildResultContributions(previousResult,
                                    new String[] { IBuildResultContribution.ARTIFACT_EXTENDED_CONTRIBUTION_ID });

                            if (previousContributions.length > 0) {
                                for (IBuildResultContribution contribution : previousContributions) {
                                    String fileName = contribution
                                            .getExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_FILE_NAME);

                                    if ("simulationRegistry.xml".equals(fileName)) {
                                        foundFile = true;
                                        break;
                                    }
                                }
                            }
                            if (!foundFile) {

                                // continue looking, find the prior simulation build snapshot
                                buildResult = previousResult;
                                continue; // to to the outer loop with the new build result.
                            }
                            //$FALL-THROUGH$
                        default:
                            return previousResult;
                        }
                    }
                }
                buildResult = previousResult;
            } else {
                return null;
            }
        }
        } finally {
            exit("getLatestSimulationBuild"); //$NON-NLS-1$
        }
    }

    /**
     * Compares a componentHandle against a list of componentHandles
     *
     * @param aComponentHandle
     * @param componentHandles
     * @return true if aComponentHandle is found in componentHandles
     */
    protected final boolean isFoundInList(IComponentHandle aComponentHandle, List<IComponentHandle> componentHandles) {
        enter("isFoundInList");
          try {
        for (IComponentHandle componentHandle : componentHandles) {
                if (aComponentHandle.sameItemId(componentHandle)) {
                    return true;
            }
        }
        return false;
          } finally {
            exit("isFoundInList");
        }
    }

    /**
     * Converts a list of ChangeSetHandles to a list of ChangeSets
     *
     * @param handles
     * @return a list of changesets
     * @throws TeamRepositoryException
     */
    final protected List<IChangeSet> getChangeSetFromHandles(List<IChangeSetHandle> handles) throws TeamRepositoryException {
        enter("getChangeSetFromHandles");
        List<IChangeSet> changes = new ArrayList<IChangeSet>();

        // resolve changesets
        IItem[] items = Utils.getItemsFromRepository(fRepositoryItemService, handles.toArray(new IChangeSetHandle[handles.size()]), null);
        for (IItem iItem : items) {
            if (iItem instanceof IChangeSet) {
                IChangeSet cs = (IChangeSet) iItem;
                changes.add(cs);
            }
        }
        exit("getChangeSetFromHandles");
        return changes;
    }

    protected File getDocumentFileFromBuild(String originalFile, IBuildResultHandle resultHandle) throws IOException, TeamRepositoryException {
        IBuildResultContribution[] previousContributions;
        previousContributions = fTeamBuildService.getBuildResultContributions(resultHandle,
                new String[] { IBuildResultContribution.ARTIFACT_EXTENDED_CONTRIBUTION_ID });

        if (previousContributions.length > 0) {
            for (IBuildResultContribution contribution : previousContributions) { // we filter to
                // see if this
                // contribution
                // exists on
                // this previous
                // build result.
                String fileName = contribution.getExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_FILE_NAME);

                if (fileName != null && fileName.equals(originalFile)) {
                    String filePath = contribution.getExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_FILE_PATH);
                    if (filePath != null) {
                        // The contribution must have both a matching file name and a file path.
                        // Its data is written to a new temp file that the caller must delete.
                        return readDataToTempFile(contribution.getExtendedContributionData());
                    }
                }

            }
            return null;
        } else {
            // didn't find any contributions on the output build result.
            return null;
        }
    }

    private File readDataToTempFile(IContent sourceContent) throws IOException, TeamRepositoryException {
        // Temp file creation and content retrieval are serialized per service instance.
        synchronized (this) {
            File file = File.createTempFile("rtc", ".tmp");
            FileOutputStream fos = new FileOutputStream(file);
            fContentService.retrieveContent(sourceContent, fos);
            return file;
        }


    }


     /**
        * Issues log message denoting preprocess method entry
        * @param: methodName - name of entered method
        * @return: nothing
        */
    protected final void enter(String methodName) {
          // Entry and exit markers share a prefix, so method spans can be matched in debug logs.
          logger.debug("+PreprocessService." + methodName);
    }

     /**
        * Issues log message denoting preprocess method exit
        * @param: methodName - name of exited method
        * @return: nothing
        */
      protected final void exit(String methodName) {
            logger.debug("-PreprocessService." + methodName);
      }

}
