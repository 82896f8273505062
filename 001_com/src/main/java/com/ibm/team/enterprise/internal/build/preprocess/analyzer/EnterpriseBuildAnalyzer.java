/*
 * Decides which source files of an enterprise build must be rebuilt, and records the result in an
 * analysis report together with outputs, translators, definitions and files to load.
 * getAndInitAnalyzer picks one of three analyzer subclasses from the impacts report, creates the
 * translator cache and runs the subclass prerequisites. runAnalysis then runs the subclass file
 * pass, followed by the shared system-definition, output and load-file passes, and finally
 * releases the caches. Folder walks and subset passes feed createBuildableFile, which builds an
 * IBuildableFile from the folder attributes held in fResourceProperties and hands it to
 * processFileToBuild for the rebuild decision. Services are looked up lazily and kept per
 * instance, and per-run caches of version IDs, components and configuration utilities save
 * repository round trips.
 */
package com.ibm.team.enterprise.internal.build.preprocess.analyzer;

import com.ibm.team.build.internal.common.helper.ItemHandleAwareHashMap;
import com.ibm.team.build.internal.service.IInternalTeamBuildService;
import com.ibm.team.enterprise.build.buildmap.common.IBuildMapService;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMapHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFileHandle;
import com.ibm.team.enterprise.build.common.IDeletedOutputFile;
import com.ibm.team.enterprise.build.common.util.DeleteFilesUtils;
import com.ibm.team.enterprise.build.preprocess.fileagent.FileAgentOperationListUtil;
import com.ibm.team.enterprise.build.preprocess.service.IBuildComponents;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildAnalysisReport;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildChangesReport;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildChangesReport.FileChangeReason;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildImpactsReport;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildImpactsReport.ImpactType;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildPlatformAnalyzer;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildPreprocessRequest;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildPreprocessService;
import com.ibm.team.enterprise.build.preprocess.service.utils.IBuildableFilesUtil;
import com.ibm.team.enterprise.buildablesubset.common.dto.IBuildableFileDesc2;
import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.dependencyset.common.DependencySetException;
import com.ibm.team.enterprise.dependencyset.common.IDependencySet;
import com.ibm.team.enterprise.dependencyset.common.impl.DependencySet;
import com.ibm.team.enterprise.dependencyset.service.DependencySetUtil;
import com.ibm.team.enterprise.dependencyset.service.IDependencySetServerService;
import com.ibm.team.enterprise.dependencyset.service.IPhysicalDependencyCalculator;
import com.ibm.team.enterprise.internal.build.preprocess.service.BuildableFile;
import com.ibm.team.enterprise.internal.build.preprocess.service.EnterpriseBuildAnalysisReport;
import com.ibm.team.enterprise.internal.build.preprocess.service.EnterpriseHFSBuild;
import com.ibm.team.enterprise.internal.build.preprocess.service.FAFileInfo;
import com.ibm.team.enterprise.internal.build.preprocess.service.ServerSideSystemDefinitionCache;
import com.ibm.team.enterprise.internal.build.preprocess.service.exceptions.MissingTranslatorPropertyException;
import com.ibm.team.enterprise.internal.build.preprocess.service.nls.Messages;
import com.ibm.team.enterprise.internal.build.preprocess.service.utils.BuildCapabilitiesUtil;
import com.ibm.team.enterprise.internal.build.preprocess.service.utils.BuildableFilesUtilFactory;
import com.ibm.team.enterprise.internal.build.preprocess.service.utils.DownloadPublisher;
import com.ibm.team.enterprise.internal.build.preprocess.service.utils.EnterpriseBuildQueries;
import com.ibm.team.enterprise.internal.build.preprocess.service.utils.EnterpriseBuildUtils;
import com.ibm.team.enterprise.internal.build.preprocess.service.utils.GeneratorUtil;
import com.ibm.team.enterprise.internal.dependencyset.service.utils.PhysicalDependencyCalculatorFactory;
import com.ibm.team.enterprise.services.common.IBuildableFile;
import com.ibm.team.enterprise.services.common.locator.EnterpriseServiceLocator;
import com.ibm.team.enterprise.services.common.locator.IEnterpriseServiceLocator;
import com.ibm.team.enterprise.services.common.utils.ConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.IConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.SourceControlUtility;
import com.ibm.team.enterprise.services.common.utils.Utils;
import com.ibm.team.enterprise.services.common.utils.VersionableCacheUtility;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IIBMiPlatformObject;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IResourceDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IResourceDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.ITranslator;
import com.ibm.team.enterprise.systemdefinition.common.model.ITranslatorEntry;
import com.ibm.team.enterprise.systemdefinition.common.model.IZosPlatformObject;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchParameter;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchResult;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.service.IServerSideVersionedContentService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

/*
* The runAnalysis method will run all the logic to identify the files to build  
* and store results in the analysis report.
*/
public abstract class EnterpriseBuildAnalyzer {

    /**
     * Starting value for translator UUID strings in doComputeSysDefsInfo and getTranslatorsToRun;
     * an entry whose kind matches neither of the two known kinds keeps it.
     */
    protected static final String ZERO_LENGTH_STRING = "";

    /**
     * Static and shared by all analyzer instances; enter and exit write their debug trace through
     * it, tagged with the runtime subclass name rather than this base class.
     */
    protected static final EnterpriseLog logger = new EnterpriseLog(EnterpriseBuildAnalyzer.class);

    /**
     * Joins the project name and the project-relative path in gatherFileInfo, e.g. project App and
     * path src/a.cbl give App/src/a.cbl.
     */
    protected static final String FILE_SEPARATOR = "/";
    /**
     * Report that the analyzer reads its flags and inputs from and writes every result into; it is
     * set once in the constructor and is the object runAnalysis returns.
     */
    protected IEnterpriseBuildAnalysisReport fReport;
    /**
     * Static, so every analyzer instance shares one locator; each lazy service getter at the end
     * of the class resolves its service through it on first use.
     */
    private static IEnterpriseServiceLocator fServicesLocator = EnterpriseServiceLocator.getServiceLocator();

    // Cached miscellaneous resource attributes of the folder being processed
    protected HashMap<String, String> fResourceProperties;

    // Cache to avoid repeating the conversion from version handle to version ID
    protected ItemHandleAwareHashMap<IVersionableHandle, String> fVersionIdCache;

    // the logic will add the UUID to this list when a parent folder folder does NOT have
    // a Source library, object library or resource definition
    protected Set<UUID> nonzOSSrcFolders;
    /**
     * Passed to EnterpriseHFSBuild.createBuildableFile each time an HFS file is considered, so
     * that call can keep folder state across files of one analysis.
     */
    protected Set<UUID> hfsSrcFolders;

    // Keep an hashmap of IConfigurationUtility references to the main components we need to check
    // in order to aoid creating the utility class more times than necessary
    protected Map<IComponentHandle, IConfigurationUtility> fCachedConfigurationUtilities;

    /**
     * Chosen in the constructor by platform: the zos utility for z/OS reports and the ibmi utility
     * for any other platform; getEffectiveObjectLibUUID uses it to resolve object libraries.
     */
    protected IBuildableFilesUtil fBuildableFilesUtil;

    // Cache to collect those files that couldn't compute a dependency set only for logging purposes
    // Contents added in createDependencySet
    protected Set<String> fFilesNoDependencyCache = new HashSet<String>();
    /**
     * Translator definitions keyed by UUID. getAndInitAnalyzer creates it rather than the
     * constructor, and doComputeSysDefsInfo and cleanUp both dereference it.
     */
    protected ServerSideSystemDefinitionCache fTranslatorsCache;

    // Caching Components
    protected Map<UUID, IComponent> fFetchedComponents;
    /**
     * Item IDs of the requested subset files; filled only for subset builds and left null
     * otherwise, so readers either test isSubsetBuild first or check for null.
     */
    protected Set<UUID> fSubsetFileUUIDS;
    /**
     * Item IDs of the mandatory subset; the constructor always creates it, empty when the report
     * has no mandatory subset, and cleanUp clears and nulls it.
     */
    protected Set<UUID> fMandatorySubsetFileUUIDS;
    /**
     * Progress publishing interval read by runAnalysis from the managed build properties, 100 when
     * the property is absent; a value of zero or less turns off the periodic publishing in
     * increaseNumOfPrograms.
     */
    protected int fNumberOfPreproccessedToUpdated;
    /**
     * Count of processed files whose rebuild flag was set when processFileToBuild returned;
     * published together with the processed count.
     */
    protected int fNumOfProgramsToBuild;
    /**
     * Count of files that went through processFileToBuild from createBuildableFile, including
     * files that were not marked for rebuild.
     */
    protected int fNumOfProgramsProcessed;

    // Default value to false. 
    protected boolean fCompareAllDependencySets;

    /**
     * Processed count as of the last periodic publish, moved forward by the interval each time;
     * runAnalysis compares it with fNumOfProgramsProcessed to decide whether a final progress
     * publish is still owed.
     */
    private int fRealUpdatedPreprocessedNum = 0;

    // Initializes the caches and sets the analysis report
    protected EnterpriseBuildAnalyzer(IEnterpriseBuildAnalysisReport analysisReport) {

        // The caches are created here so the folder walks and subclass passes can fill them;
        // cleanUp empties them and sets them to null at the end of runAnalysis.
        this.fResourceProperties = new HashMap<String, String>();
        this.fVersionIdCache = new ItemHandleAwareHashMap<IVersionableHandle, String>();
        this.nonzOSSrcFolders = new HashSet<UUID>();
        this.hfsSrcFolders = new HashSet<UUID>();

        // Compares platform classes, so only z/OS reports get the zos utility and every other
        // platform, IBM i included, gets the ibmi one.
        if (analysisReport.getPlatform().equals(IZosPlatformObject.class))
            fBuildableFilesUtil = BuildableFilesUtilFactory.getInstance().getBuildableFilesUtil("zos");
        else {
            fBuildableFilesUtil = BuildableFilesUtilFactory.getInstance().getBuildableFilesUtil("ibmi");
        }

        // One configuration utility per component, shared with the dependency set service through
        // createDependencySet and filled on demand by getConfigUtility.
        this.fCachedConfigurationUtilities = new HashMap<IComponentHandle, IConfigurationUtility>();

        this.fReport = analysisReport;
        // Components cached by item ID; filled by fetchComponents and by cache misses in
        // createBuildableFile and gatherFileInfo, so each component is usually fetched once per
        // run.
        this.fFetchedComponents = new HashMap<UUID, IComponent>();

        // Subset UUIDs are collected only for subset builds. A subset build whose subset is null
        // gets an empty set, so processFilesForBuildCandidates then skips every file that is not
        // always-build.
        if (analysisReport.isSubsetBuild()) {
            List<IBuildableFileDesc2> subsetFiles = analysisReport.getSubset() == null ? Collections.<IBuildableFileDesc2>emptyList()
                    : analysisReport.getSubset().getBuildableFileDescs();
            fSubsetFileUUIDS = new HashSet<UUID>(subsetFiles.size());
            for (IBuildableFileDesc2 subsetFile : subsetFiles) {
                fSubsetFileUUIDS.add(subsetFile.getFileItem().getItemId());
            }
        }

        // The mandatory subset is read for every kind of build; the first rebuild check in
        // processFileToBuild gives reason 7 to files outside the requested subset but inside this
        // one.
        List<IBuildableFileDesc2> mandatorySubset = analysisReport.getMandatorySubset() == null ? Collections
                .<IBuildableFileDesc2>emptyList() : analysisReport.getMandatorySubset().getBuildableFileDescs();
        fMandatorySubsetFileUUIDS = new HashSet<UUID>(mandatorySubset.size());
        for (IBuildableFileDesc2 subsetFile : mandatorySubset) {
            fMandatorySubsetFileUUIDS.add(subsetFile.getFileItem().getItemId());
        }

        // CREATE_ALLDEPSETS wins outright. Otherwise the flag is only computed for non-personal
        // changes-only builds with snapshot comparison, and every other build keeps the default
        // false. Example: BUILD_CHANGES_ONLY set, a team build, snapshot comparison on and changed
        // build components give true, so the dependency set check in processFileToBuild then runs
        // for every file.
        if (fReport.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.CREATE_ALLDEPSETS)) {
            // Always compare the existing and new Dependency set for the Build
            fCompareAllDependencySets = true;
        }
        // For a changes only team build with snapshot comparison, compare all dependency sets
        // when the subset, the build components or the language definition list have changed
        else if (fReport.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.BUILD_CHANGES_ONLY) && !fReport.isPersonalBuild()
                && !fReport.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.NO_SNAPSHOT_COMPARISON)) {

            // Any one of the three conditions is enough: a previous subset file missing from the
            // current subset, changed build components, or a changed language definition list.
            fCompareAllDependencySets = fReport.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.SUBSET_PREVIOUS_NOT_INCURRENT)
                    || fReport.haveBuildComponentsChanged() || fReport.haveBuildLangListChanged();
        }
    }

    /**
     * Factory that wraps the impacts report in a new analysis report, creates the matching
     * analyzer, creates its translator cache and runs computePrereqs, so runAnalysis can be called
     * on the result right away.
     */
    public static EnterpriseBuildAnalyzer getAndInitAnalyzer(IEnterpriseBuildImpactsReport impactsReport) throws TeamRepositoryException,
            SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException {

        // Determine which Analyzer for the Build to use
        IEnterpriseBuildAnalysisReport analysisReport = new EnterpriseBuildAnalysisReport(impactsReport);
        EnterpriseBuildAnalyzer bfFileGenerator = null;

        // Change-set analysis takes precedence even for subset builds; FullSubsetAnalyzer is only
        // chosen when change-set analysis is not possible, and the full workspace analyzer is the
        // fallback.
        if (impactsReport.canDoChangeSetAnalysis()) {

            logger.log(Messages.EnterpriseBuildAnalyzer_1);
            bfFileGenerator = new ChangeSetAnalyzer(analysisReport);

        } else if (impactsReport.isSubsetBuild()) {

            logger.log(Messages.EnterpriseBuildAnalyzer_2);
            bfFileGenerator = new FullSubsetAnalyzer(analysisReport);

        } else {

            logger.log(Messages.EnterpriseBuildAnalyzer_3);
            bfFileGenerator = new FullWorkspaceAnalyzer(analysisReport);
        }

        // Initialize the translators cache
        bfFileGenerator.fTranslatorsCache = new ServerSideSystemDefinitionCache(bfFileGenerator.getSystemDefinitionService(),
                "translator");

        // Initialize prereqs
        bfFileGenerator.computePrereqs();

        return bfFileGenerator;
    }

    /**
     * Builds component handles from raw UUIDs, with no state ID, and leaves the batch fetch to
     * fetchComponents, which fills fFetchedComponents.
     */
    protected final void fetchComponentsFromUUID(List<UUID> compUUIDs) throws TeamRepositoryException {
        List<IComponentHandle> compHandles = new ArrayList<IComponentHandle>(compUUIDs.size());
        for (UUID uuid : compUUIDs) {
            IComponentHandle compHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(uuid, null);
            if (compHandle != null) {
                compHandles.add(compHandle);
            }
        }
        fetchComponents(compHandles);
    }

    /**
     * Fetches all handles in one repository call and caches each returned component by item ID.
     * Null or non-component results are dropped, so a missing component simply stays uncached and
     * later lookups fetch it one at a time.
     */
    protected final void fetchComponents(List<IComponentHandle> compHandles) throws TeamRepositoryException {
        IItem[] items = Utils.getItemsFromRepository(getRepositoryItemService(), compHandles.toArray(new IComponentHandle[compHandles.size()]),
                IRepositoryItemService.COMPLETE);
        for (IItem item : items) {
            if (item != null && item instanceof IComponent) {
                fFetchedComponents.put(item.getItemId(), (IComponent) item);
            }
        }
    }

    /**
     * Returns each top-level folder of the component, mapped to its fetched children. Folders that
     * isInterestedProject rejects are skipped unless IGNORE_FILTER_NON_EE_PROJECTS is set. On IBM
     * i with updateBuildComponents, the project's source and object library UUIDs are also stored
     * in fResourceProperties and their definitions added to the build components, but only when
     * each definition matches the report platform.
     */
    protected Map<IVersionable, List<IVersionable>> getProjectsForComponent(IConfigurationUtility config, boolean updateBuildComponents)
            throws Exception {
        Map<IVersionable, List<IVersionable>> processedProjects = new HashMap<IVersionable, List<IVersionable>>();

        enter("getProjectsForComponent");
        // Root entries come from the configuration's root folder; their fetch also fills
        // fVersionIdCache through fetchVersionables.
        Map<String, IVersionableHandle> childrenMap = config.childEntriesForRoot();
        List<IVersionable> projects = fetchVersionables(config, new ArrayList<IVersionableHandle>(childrenMap.values()));
        for (IVersionable v : projects) {
            // The fetched item is tested against IFolderHandle, so every folder version passes and
            // files at the component root are ignored.
            if (v instanceof IFolderHandle) {
                // Get projects for current component
                Map<String, IVersionableHandle> subFolderMap = config.childEntries((IFolderHandle) v);
                // Children are fetched before the filter because isInterestedProject decides from
                // them, and the same list becomes the map value.
                List<IVersionable> subFolders = fetchVersionables(config, new ArrayList<IVersionableHandle>(subFolderMap.values()));
                // Check if it is an IBM EE related project
                if (!fReport.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.IGNORE_FILTER_NON_EE_PROJECTS)) {
                    if (!isInterestedProject((IFolder) v, subFolders, config))
                        continue;
                }

                processedProjects.put(v, subFolders);
                //Add SourceLib, Object Library to the fResourceProperties
                if (fReport.getPlatform().equals(IIBMiPlatformObject.class)) {
                    if (updateBuildComponents) {
                        // Property values are UUID strings. Missing or empty values are skipped
                        // without touching fResourceProperties, so a value stored for an earlier
                        // project stays in place.
                        String sourceLibUUID = (String) v.getUserProperties().get("team.enterprise.source.library");
                        if (sourceLibUUID != null && sourceLibUUID.length() > 0) {
                            ISystemDefinition sysDef = getSystemDefinitionService().findSystemDefinitionComplete(sourceLibUUID, null,
                                    IResourceDefinition.ITEM_TYPE);
                            // A definition for another platform is ignored rather than reported as
                            // an error; nothing is then stored or added.
                            if (EnterpriseBuildUtils.verifySystemDefinitionPlatform(sysDef, fReport.getPlatform())) {
                                fResourceProperties.put("team.enterprise.source.library", sourceLibUUID);
                                updateBuildComponents(sourceLibUUID, IResourceDefinition.ITEM_TYPE);
                            }
                        }

                        String objectLibUUID = (String) v.getUserProperties().get("team.enterprise.object.library");
                        if (objectLibUUID != null && objectLibUUID.length() > 0) {

                            ISystemDefinition sysDef = getSystemDefinitionService().findSystemDefinitionComplete(objectLibUUID, null,
                                    IResourceDefinition.ITEM_TYPE);
                            if (EnterpriseBuildUtils.verifySystemDefinitionPlatform(sysDef, fReport.getPlatform())) {
                                fResourceProperties.put("team.enterprise.object.library", objectLibUUID);
                                updateBuildComponents(objectLibUUID, IResourceDefinition.ITEM_TYPE);
                            }
                        }
                    }
                }
            }
        }
        exit("getProjectsForComponent");
        return processedProjects;
    }

    /**
     * Fetches only the name, archived and migration properties of the definition, which is what
     * the build components entry is built from; when the fetch returns null nothing is added.
     */
    private void updateBuildComponents(String itemUuidString, IItemType itemType) throws IllegalArgumentException, TeamRepositoryException {

        ISystemDefinitionHandle handle = (ISystemDefinitionHandle) itemType.createItemHandle(UUID.valueOf(itemUuidString), null);
        ISystemDefinition sysDef = getSystemDefinitionService().fetchDefinition(
                handle,
                new String[] { ISystemDefinition.NAME_PROPERTY, ISystemDefinition.ARCHIVED_PROPERTY, ISystemDefinition.MIGRATED_ITEM_ID_PROPERTY,
                        ISystemDefinition.MIGRATED_STATE_ID_PROPERTY });
        if (sysDef != null) {
            updateBuildComponents(sysDef);
        }
    }

    /**
     * Null-tolerant helper that adds a fetched definition to the report's build components; the
     * other overload and gatherFolderResourceInfo both end here.
     */
    private void updateBuildComponents(ISystemDefinition sysDef) throws IllegalArgumentException, TeamRepositoryException {

        if (sysDef != null) {
            fReport.getBuildComponents().addDefinitionEntry(sysDef);
        }
    }

    /* The following method will check if this folder is related to EE or not. The criteria are:
     *  for zOS case,
     *  1.  There is a folder named zOSSrc. 
     *  2.  Have a .project file that contains com.ibm.teamz.zcomponent.zComponent.
     *  
     *  For IBMi case 
     *  1. There is a ".ibmi" folder
     *  2. Have a .project file, with a nature of com.ibm.etools.iseries.perspective.nature. 
     * */
    private boolean isInterestedProject(IFolder folder, List<IVersionable> children, IConfigurationUtility config) {
        // A marker child folder returns true at once; otherwise the last .project file among the
        // children decides, by whether its text contains the platform's marker string. Because &&
        // binds tighter than ||, the .ibmi test does not require the child to be a folder. Without
        // a .project file, and on any exception, the folder is kept, so a read error never drops a
        // project.
        try {
            IFileItem dotProjectFile = null;
            for (IVersionable child : children) {
                if ((child instanceof IFolder) && "zOSSrc".equalsIgnoreCase(child.getName()) && fReport.getPlatform().equals(IZosPlatformObject.class)
                        || ".ibmi".equalsIgnoreCase(child.getName()) && fReport.getPlatform().equals(IIBMiPlatformObject.class)) {
                    // folder has subfolder zOSSrc or .ibmi
                    return true;
                }
                if ((child instanceof IFileItem) && ".project".equals(child.getName())) {
                    dotProjectFile = (IFileItem) child;
                }
            }
            if (dotProjectFile != null) {
                IFileContent content = dotProjectFile.getContent();
                ByteArrayOutputStream baos = config.getFileOutputStream(dotProjectFile);
                // Decodes the bytes with the character encoding stored in the file content, so the
                // marker search works on text in the right encoding.
                String contentString = baos.toString(content.getCharacterEncoding());
                if (contentString.contains("com.ibm.teamz.zcomponent.zComponent") && fReport.getPlatform().equals(IZosPlatformObject.class) //$NON-NLS-1$
                        || contentString.contains("com.ibm.etools.iseries.perspective.nature") && fReport.getPlatform().equals(IIBMiPlatformObject.class)) { //$NON-NLS-1$
                    return true;
                }
                // A .project file without the marker for the report platform rejects the folder,
                // even when it carries the other platform's marker.
                return false;
            } else {
                // Do no know is it real EE project or not. Assume it is EE project.
                return true;
            }
        } catch (Exception e) {
            logger.error(Messages.EnterpriseBuildAnalyzer_12, e);
            return true;
        }
    }

    /**
     * Depth-first walk. Each folder sets or removes the data set definition key in
     * fResourceProperties before its children are visited, and each file goes to
     * createBuildableFile with its parent's name. The key is not restored when the recursion
     * returns, so files listed after a subfolder in the parent see whatever the deepest visited
     * folder left.
     */
    protected void processProjectFoldersForBuildCandidates(IVersionable project, IConfigurationUtility config, IVersionable parent,
            List<IVersionable> toCheck, boolean updateBuildComponents) throws Exception {
        enter("processProjectFoldersForBuildCandidates");

        for (IVersionable v : toCheck) {
            if (v instanceof IFolderHandle) {
                // Full workspace - if folder does not have a data set definition assigned
                // Personal build - make sure we always have the most current info in the cache to identify the correct data set for a folder
                String dataSetUUID = (String) v.getUserProperties().get("team.enterprise.resource.definition");

                // A data set definition counts only when the UUID is non-empty and resolves to a
                // definition for the report platform; otherwise the key is removed, so files below
                // do not inherit a value from an earlier folder.
                if (dataSetUUID != null && dataSetUUID.length() > 0
                        && EnterpriseBuildUtils.verifySystemDefinitionPlatform(fSystemDefinitionService.findSystemDefinitionComplete(dataSetUUID,
                                null, IResourceDefinition.ITEM_TYPE), fReport.getPlatform())) {
                    fResourceProperties.put("team.enterprise.resource.definition", dataSetUUID);
                    if (updateBuildComponents) {
                        updateBuildComponents(dataSetUUID, IDataSetDefinition.ITEM_TYPE);
                    }
                } else {
                    fResourceProperties.remove("team.enterprise.resource.definition");
                }

                // Check if there are contents in this folder
                Map<String, IVersionableHandle> childrenMap = config.childEntries((IFolderHandle) v);
                // Children are fetched through fetchVersionables so their version IDs are cached
                // before createBuildableFile needs them.
                List<IVersionable> childFolders = fetchVersionables(config, new ArrayList<IVersionableHandle>(childrenMap.values()));
                // Recurses with this folder as the new parent, so files inside get its name as
                // parent.name.
                processProjectFoldersForBuildCandidates(project, config, v, childFolders, updateBuildComponents);

            } else if (v instanceof IFileItemHandle) {

                // Add file
                fResourceProperties.put("parent.name", parent.getName());
                // parent.name is set right before the call because createBuildableFile reads it
                // from fResourceProperties.
                createBuildableFile(project, v, config);
            }
        }
        exit("processProjectFoldersForBuildCandidates");
    }

    /**
     * Fetches through the shared versionable cache, then fills fVersionIdCache for the results so
     * createBuildableFile can set version IDs without another server call.
     */
    private List<IVersionable> fetchVersionables(IConfigurationUtility configurationUtility, List<IVersionableHandle> versionableHandles)
            throws TeamRepositoryException {
        List<IVersionable> versionables = VersionableCacheUtility.getVersionableCacheUtility().fetchVersionables(configurationUtility,
                versionableHandles);
        this.fetchVersionIDs(versionables);
        return versionables;
    }

    /**
     * Single-item form of fetchVersionables; the version ID lookup still goes through the batch
     * path with a one-element list.
     */
    private IVersionable fetchVersionable(IConfigurationUtility configurationUtility, IVersionableHandle versionableHandle)
            throws TeamRepositoryException {
        IVersionable v = VersionableCacheUtility.getVersionableCacheUtility().fetchVersionable(configurationUtility, versionableHandle);
        this.fetchVersionIDs(Arrays.asList(v));
        return v;
    }

    /**
     * Looks up version identifiers only for versionables not yet cached, in one SCM call. The
     * returned array is read by position, so ids[i] belongs to notCached.get(i). Null identifiers
     * are skipped, and those items are asked for again on the next call. Example: three
     * versionables with one already cached send two handles and store up to two short version IDs.
     */
    private void fetchVersionIDs(List<IVersionable> versionables) throws TeamRepositoryException {

        List<IVersionable> notCached = new ArrayList<IVersionable>(versionables.size());
        for (IVersionable v : versionables) {
            if (!fVersionIdCache.containsKey(v)) {
                notCached.add(v);
            }
        }
        if (!notCached.isEmpty()) {
            IVersionableIdentifier[] ids = getSCMService().getVersionableIdentifiers(notCached.toArray(new IVersionableHandle[notCached.size()]),
                    null);
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] != null) {
                    fVersionIdCache.put(notCached.get(i), ids[i].getShortVersionId());
                }
            }
        }
    }

    //v  is of type IFolder (HFS), IFileItem, or null
    protected final IBuildableFile createBuildableFile(IVersionable project, IVersionable v, IConfigurationUtility config) throws Exception {

        // Builds a buildable file from the current fResourceProperties state and decides its
        // rebuild status. Returns null when no language definition applies, when the definition is
        // not selected or has no translators, or when the file lies in a folder that is not
        // processed; nothing is added to the report then. A returned file has already been through
        // processFileToBuild and been counted.
        enter("createBuildableFile - " + v.getName());

        IBuildableFile bfile = null;

        // Polling abandoned builds
        getPreprocessService().checkAbandoned(fReport);

        // If user has requested to always load this file, add it to the list of files to load
        if (!fReport.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.IGNORE_ALWAYS_LOAD)
                && v.getUserProperties().containsKey("team.enterprise.build.alwaysload")
                && Boolean.parseBoolean((String) v.getUserProperties().get("team.enterprise.build.alwaysload"))) {

            // Gather everything we need to know about this file to identify an impacted source later
            FAFileInfo fi = gatherFileInfo(v, config);

            // Make sure we found a source resource
            if (fi.hasSourceResourceDefinition()) {
                // The load request is made before the language definition check, so an always-load
                // file is loaded even when it is not buildable, provided a source resource
                // definition was found for it.
                fReport.addFileToLoad(fi);
            }
        }

        // The language definition is resolved from the file, the platform and the configuration;
        // null means the file is not a build candidate.
        ILanguageDefinition langDef = EnterpriseBuildUtils.getLanguageDefinition(v, fReport.getPlatform(), getSystemDefinitionService(), config);
        // Check if logic couldn't identify a language definition for this file
        if (langDef != null) {
            // Selection is checked by UUID value string; an unselected definition neither enters
            // the build components nor produces a buildable file.
            boolean isLanguageDefinitionSelected = fReport.isLanguageDefinitionSelected(langDef.getItemId().getUuidValue());

            // Add the language definition to the report if selected
            if (isLanguageDefinitionSelected) {
                fReport.getBuildComponents().addDefinitionEntry(langDef);

            }

            // Both conditions are needed: a selected definition without translators is still
            // recorded in the build components but produces no buildable file, so bfile stays
            // null.
            if ((langDef.getTranslators() != null) && (langDef.getTranslators().size() > 0) && isLanguageDefinitionSelected) {

                    // Get logical file Name and source definition for this file
                    IResourceDefinition srcLib = null;
                    IDataSetDefinition dataSet = null;

                    // Personal builds use the team prefix for files that have not changed, unless
                    // a full minimum load or no snapshot comparison was requested
                    String prefix = fReport.getPersonalPrefix();
                    // Example: a personal build with neither FULL_MINIMUM_LOAD nor
                    // NO_SNAPSHOT_COMPARISON, for a file not among the changed files, uses the
                    // team prefix; a changed file keeps the personal prefix.
                    if (fReport.isPersonalBuild() && !fReport.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.FULL_MINIMUM_LOAD)
                            && !fReport.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.NO_SNAPSHOT_COMPARISON)
                            && !fReport.getAllChangedFilesUUID().contains(v.getItemId())) {
                        prefix = fReport.getTeamPrefix();
                    }

                    // parent.name was put into fResourceProperties by the caller just before this
                    // call.
                    String parentName = fResourceProperties.get("parent.name");

                    // The source library is whatever the folder walk last stored, which may come
                    // from the project rather than from the file's own folder.
                    String uuid = fResourceProperties.get("team.enterprise.source.library");
                    if (uuid != null) {
                        srcLib = (IResourceDefinition) getSystemDefinitionService().findSystemDefinitionComplete(uuid, null,
                                IResourceDefinition.ITEM_TYPE);
                    }

                    // Object libraries are resolved only when a source library UUID is present;
                    // otherwise the list is empty, which sends IBM i files to the branch that
                    // builds without an object library.
                    ArrayList<IResourceDefinition> objLibs = getEffectiveObjectLibUUID(langDef,
                            fResourceProperties.get("team.enterprise.object.library"), uuid);

                    // Only file items take the folder's data set definition; a folder versionable,
                    // as in the HFS flow, keeps dataSet null.
                    if (v instanceof IFileItem) {
                        // Get the data set definition of the file's folder
                        uuid = fResourceProperties.get("team.enterprise.resource.definition");
                        if (uuid != null) {
                            dataSet = (IDataSetDefinition) getSystemDefinitionService().findSystemDefinitionComplete(uuid, null,
                                    IResourceDefinition.ITEM_TYPE);
                        }
                    }

                    // Use data set definition to extract the hlq and logical file name
                    if (dataSet != null) {

                        // A data set definition takes precedence over all the platform branches
                        // below.
                        bfile = new BuildableFile(v, dataSet, parentName);

                    } else if (fReport.getPlatform() != null && fReport.getPlatform().equals(IZosPlatformObject.class)) {

                        // Check if we've already confirmed that zOSSrc folders are not zFolders
                        IFolderHandle folderHandle = v.getParent();
                        // Folders already found outside zOSSrc on a non-HFS build are skipped
                        // without fetching them or walking their parents again.
                        if (folderHandle != null && nonzOSSrcFolders.contains(folderHandle.getItemId()))

                            return null; // Not a folder to be processed

                        // Check if we're processing a folder that is nested under "zOSSrc" folder
                        IFolder folder = (IFolder) config.fetchCompleteItem(folderHandle);
                        // A file nested anywhere below a zOSSrc folder must have a data set
                        // definition; without one the analysis stops with an error that names the
                        // folder, the project and the component.
                        boolean isPartOfzOSSrc = isPartOfzOSsrc(folder, config);

                        // A file under zOSSrc without a data set definition is an error
                        if (isPartOfzOSSrc) {
                            String compName;
                            // Uses the cached component name when present and otherwise fetches
                            // the component just to name it in the error.
                            if (fFetchedComponents.containsKey(config.getComponentHandle().getItemId()))
                                compName = fFetchedComponents.get(config.getComponentHandle().getItemId()).getName();
                            else {
                                IComponent component = (IComponent) getRepositoryItemService().fetchItem(config.getComponentHandle(),
                                        IRepositoryItemService.COMPLETE);
                                compName = component.getName();

                            }
                            throw new TeamRepositoryException(NLS.bind(Messages.BuildableFilesGenerator_NO_DSD_FOR_FOLDER_WITH_DETAILS,
                                    new String[] { folder.getName(), project.getName(), compName }));
                        }

                        // Other thing to do is check we're under an HFS build
                        if (!EnterpriseHFSBuild.isHFSBuild()) {
                            // Recording the folder lets later files of the same folder return null
                            // at the check above without another parent walk.
                            logger.debug(NLS.bind(Messages.BuildableFilesGenerator_NOT_ZFOLDER, folder.getName()));
                            nonzOSSrcFolders.add(folder.getItemId()); // Folder is not a zFolder
                            return null;
                        }

                        // Create the HFS buildable file; the data set is still null here
                        bfile = EnterpriseHFSBuild.createBuildableFile(hfsSrcFolders, v, dataSet, parentName, config);
                        logger.debug("HFS build considered " + v.getName() + "; "
                                + (bfile == null ? "didn't identify a buildable file" : "buildablefile is " + bfile.getName()));

                        // Just in case we couldn't identify a buildable file
                        if (bfile == null) {
                            // No HFS buildable file was identified, so the file is neither
                            // processed nor counted.
                            return null;
                        } else {
                            // Let us have a reference to the HFS file here
                            v = bfile.getVersionable();
                        }

                    } else if (objLibs.size() > 0) {
                        // Only the first resolved object library is passed to the buildable file.
                        bfile = new BuildableFile(v, srcLib, objLibs.get(0), parentName);

                    } else { // For IBMi
                        // Reached on non-z/OS platforms with no data set definition and no
                        // resolved object library; srcLib may also be null here.
                        bfile = new BuildableFile(v, srcLib, null, parentName);
                    }

                    /*
                     * Begin resetting buildable file common properties
                     */
                    bfile.setLanguageDefinition(langDef);
                    // Common properties are set on each branch's result. For HFS, v now refers to
                    // the versionable of the HFS buildable file, so the path and version ID below
                    // belong to it.
                    bfile.setComponentHandle(config.getComponentHandle());
                    bfile.setPrefix(prefix);
                    // getProjectAndPath returns the project at index 0 and the project-relative
                    // path at index 1, read the same way in gatherFileInfo.
                    bfile.setPath((String) config.getProjectAndPath(VersionableCacheUtility.getVersionableCacheUtility(), v)[1]);

                    // Try to retrieve the file version ID from the cache
                    String versionId = fVersionIdCache.get(v);
                    // The version ID stays unset when fVersionIdCache has none for this
                    // versionable, for instance when fetchVersionIDs got a null identifier for it.
                    if (versionId != null) {
                        bfile.setVersionId(versionId);
                    }

                    // Project name and component name
                    bfile.setProjectName(project.getName());
                    // A component fetched on a cache miss is stored here, so later files of the
                    // same component skip the fetch.
                    if (fFetchedComponents.containsKey(config.getComponentHandle().getItemId()))
                        bfile.setComponentName(fFetchedComponents.get(config.getComponentHandle().getItemId()).getName());
                    else {
                        IComponent component = (IComponent) getRepositoryItemService().fetchItem(config.getComponentHandle(),
                                IRepositoryItemService.COMPLETE);
                        fFetchedComponents.put(component.getItemId(), component);
                        bfile.setComponentName(component.getName());
                    }
                    /*
                     * End resetting common properties
                     */

                    processFileToBuild(bfile, config);
                    // Counters are updated after the decision, so the published totals include
                    // this file's rebuild status.
                    increaseNumOfPrograms(bfile.isRebuild());
            }

        } else if (fReport.isSubsetBuild()) {
            logger.log(NLS.bind(Messages.BuildableFilesGenerator_NO_LD_FOR_BUILDABLE_SUBSET_FILE, v.getName()));
        }

        exit("createBuildableFile");

        return bfile;
    }

    /*
     * Method that identifies if the buildable file should be rebuilt or not.
     */
    protected boolean processFileToBuild(IBuildableFile bfile, IConfigurationUtility config) throws TeamRepositoryException {

        // Returns true when the file was added to the report and false when it was left out.
        // Dependency builds run the rebuild checks in a fixed order and then look up outputs;
        // other builds only add files when CREATE_BUILDMAPS is set. exit runs in the finally block
        // so the debug trace stays paired even when a check throws.
        enter("processFileToBuild");
        try {
            UUID currUUID = bfile.getVersionable().getItemId();

            if (fReport.isDependencyBuild()) {

                /*
                 * Check the rebuild reasons in this order until one applies
                 */
                int[] reasonsToCheckInOrder = { -1, 1, 2, 4, 3, 5 };

                // Each pass runs one check, and the loop stops right after the first check that
                // sets the rebuild flag, so later checks neither run nor overwrite its reason or
                // dependencies. Example: a directly impacted changed file gets reason 1 on the
                // second pass, and the build map and dependency set checks never run for it.
                for (int reasonCodeToCheck : reasonsToCheckInOrder) {
                    // Reset on every pass; only some checks load the previous build map into it.
                    IBuildMap oldBuildMap = null;
                    switch (reasonCodeToCheck) {

                    // Applies to full builds, and to builds without snapshot comparison unless
                    // they are promotions; every file reaching it is then rebuilt with a freshly
                    // computed dependency set.
                    case -1: {

                        // Full Build?
                        if (fReport.isFullBuild()
                                || (fReport.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.NO_SNAPSHOT_COMPARISON) && !fReport.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.PROMOTION))) {

                            // Stays -1 unless there is a subset and the file lies outside the
                            // requested subset but inside the mandatory subset, which gives 7.
                            int reason = -1;

                            // Do we even need to consider required subset?
                            if (fReport.getSubset() != null) {
                                // If it is part of the subset, then obviously, it should be part of the required subset
                                // because required subset is part of the subset. So only look for mandatory.
                                if ((fSubsetFileUUIDS == null || (fSubsetFileUUIDS != null && !fSubsetFileUUIDS.contains(currUUID)))
                                        && (fMandatorySubsetFileUUIDS.contains(currUUID))) {
                                    reason = 7;
                                }
                            }

                            bfile.setRebuild(true);
                            bfile.setDependencies(getDependencySet(bfile).getPhysicalDependencies());
                            bfile.setReason(reason);
                        }
                        break;
                    }

                    case 1: {

                        if (!fReport.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.NO_SNAPSHOT_COMPARISON)) {

                            // Direct impacts come from the impacts report. Among them, an
                            // always-build file gets 7, any other changed file 1, and an unchanged
                            // file 2, logged as changed dependencies.
                            if (fReport.getImpactedFilesUUIDByType(ImpactType.DIRECT).contains(currUUID)) {

                                // Sets the reason
                                // Determine if the file has changed with respect to the previous build
                                bfile.setRebuild(true);
                                bfile.setDependencies(getDependencySet(bfile).getPhysicalDependencies());

                                if (fReport.getAllChangedFilesUUID().contains(currUUID)) {

                                    if (fReport.getAllFilesUUIDByChange(FileChangeReason.ALWAYS_BUILD).contains(currUUID)) {
                                        bfile.setReason(7);
                                        logger.log(NLS.bind(Messages.BuildableFilesGenerator_ALWAYS_BUILD_FILE, bfile.getVersionable().getName()));
                                    } else {
                                        bfile.setReason(1);
                                        logger.log(NLS.bind(Messages.BuildableFilesGenerator_FILE_CHANGED, bfile.getVersionable().getName()));
                                    }
                                } else {
                                    bfile.setReason(2);
                                    logger.log(NLS.bind(Messages.BuildableFilesGenerator_DEPENDENCIES_CHANGED, bfile.getVersionable().getName()));
                                }
                            }
                        }
                        break;
                    }

                    // Indirect impacts; skipped entirely when SKIP_IMPACTS_PARSER_OUTPUT is set.
                    case 3: {

                        if (!fReport.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.SKIP_IMPACTS_PARSER_OUTPUT)) {

                            // Indirectly impacted files are rebuilt with reason 3. Their
                            // dependencies come from a fresh dependency set when all sets are
                            // compared, or otherwise are copied from the inputs of the previous
                            // build map.
                            if (fReport.getImpactedFilesUUIDByType(ImpactType.INDIRECT).contains(currUUID)) {
                                // Reuse the inputs of the previous build map unless all dependency sets are compared
                                if (fCompareAllDependencySets) {
                                    bfile.setDependencies(getDependencySet(bfile).getPhysicalDependencies());
                                } else {
                                    IBuildMapHandle bmh = getBuildMapService().getBuildMapHandle(bfile.getVersionable().getItemId(),
                                            fReport.getBuildDefinition().getItemId());
                                    // The handle is kept on the buildable file so
                                    // computeOutputsForBF reuses it instead of looking it up
                                    // again.
                                    bfile.setPreviousBuildMapHandle(bmh);
                                    oldBuildMap = getBuildMapService().fetchComplete(bmh);
                                    List<IInputBuildFile> dependencies = new ArrayList<IInputBuildFile>();
                                    for (IInputBuildFileHandle inputHandle : oldBuildMap.getInputs())
                                        dependencies.add((IInputBuildFile) inputHandle);
                                    bfile.setDependencies(dependencies);
                                }
                                bfile.setRebuild(true);
                                bfile.setReason(3);
                                logger.log(NLS.bind(Messages.BuildableFilesGenerator_DEPENDENCIES_CHANGED, bfile.getVersionable().getName()));
                            }
                            // Runs even when the file was just marked above, since both tests sit
                            // in the same case. A file in INDIRECT_PREV is rebuilt as soon as one
                            // of its previous parser outputs matches the query for outputs not yet
                            // built.
                            if (fReport.getImpactedFilesUUIDByType(ImpactType.INDIRECT_PREV).contains(currUUID)) {
                                logger.debug("File: " + bfile.getVersionable().getName() + " - " + bfile.getVersionable().getItemId());
                                IBuildMapHandle handle = getBuildMapService().getBuildMapHandle(bfile.getVersionable().getItemId(),
                                        fReport.getBuildDefinition().getItemId());
                                IBuildMap selfBuildMap = getBuildMapService().fetchComplete(handle);
                                List<IOutputBuildFileHandle> parserOutputHandles = selfBuildMap.getParserOutputs();
                                boolean rebuild = false;
                                logger.debug("There are " + parserOutputHandles.size() + " parserOutputs that " + bfile.getVersionable().getName()
                                        + " depends on");
                                // Stops at the first matching parser output, so the file is marked
                                // once however many outputs match.
                                for (IOutputBuildFileHandle parserOutputHandle : parserOutputHandles) {
                                    IOutputBuildFile parserOutput = (IOutputBuildFile) parserOutputHandle;
                                    if (EnterpriseBuildQueries.queryOutputNotBeenBuild(parserOutput, fReport.getBuildDefinition().getItemId(),
                                            getQueryService())) {
                                        logger.debug("This parserOutput has changed: " + parserOutput.getBuildPath() + "("
                                                + parserOutput.getBuildFile() + ").  " + bfile.getVersionable().getName() + " will be rebuilt");
                                        rebuild = true;
                                    }
                                    // we only want to rebuild bfile one time, so break here.
                                    if (rebuild)
                                        break;
                                }
                                if (rebuild) {
                                    bfile.setReason(3);
                                    bfile.setDependencies(getDependencySet(bfile).getPhysicalDependencies());
                                    bfile.setRebuild(true);
                                    logger.log(NLS.bind(Messages.BuildableFilesGenerator_DEPENDENCIES_CHANGED, bfile.getVersionable().getName()));
                                }
                            }
                        }
                        break;

                    }

                    case 4: {

                        // Modified files that are not directly impacted and new files need a current build map
                        boolean shouldCheckForBuildMap = false;
                        // A modified file that is also directly impacted was handled by the direct
                        // check, so only other modified files and new files are tested here.
                        if (fReport.getAllFilesUUIDByChange(FileChangeReason.MODIFIED_FILE).contains(currUUID)
                                && !fReport.getImpactedFilesUUIDByType(ImpactType.DIRECT).contains(currUUID)) {
                            shouldCheckForBuildMap = true;
                        } else if (fReport.getAllFilesUUIDByChange(FileChangeReason.NEW_FILE).contains(currUUID)) {
                            shouldCheckForBuildMap = true;
                        }

                        if (shouldCheckForBuildMap) {
                            IBuildMap buildMap = null;
                            IBuildMapHandle handle = getBuildMapService().getBuildMapHandle(currUUID, fReport.getBuildDefinition().getItemId());
                            if (handle != null) {
                                buildMap = getBuildMapService().fetch(handle);
                            }
                            // A missing or archived build map leaves nothing to compare against,
                            // so the file is rebuilt with reason 4 and a fresh dependency set.
                            if (buildMap == null || buildMap.isArchived()) {
                                bfile.setReason(reasonCodeToCheck);
                                bfile.setRebuild(true);
                                bfile.setDependencies(getDependencySet(bfile).getPhysicalDependencies());
                                logger.log(NLS.bind(Messages.BuildableFilesGenerator_NO_BUILD_MAP, bfile.getVersionable().getName()));
                            }
                        }
                        break;
                    }

                    // Runs when every dependency set is compared or when the report lists this
                    // file for comparison. The fresh set is stored on the file before the
                    // comparison, so it is kept whether or not the file ends up rebuilt.
                    case 5: {

                        // See if should check all dependency sets
                        if (fCompareAllDependencySets || fReport.getDependencySetComparisonFilesUUID().contains(currUUID)) {

                            boolean isDifferent = true;
                            IDependencySet depSet = getDependencySet(bfile);
                            bfile.setDependencies(depSet.getPhysicalDependencies());

                            // Check if this file has changed w.r.t. the previous build map
                            IBuildMapHandle bmh = getBuildMapService().getBuildMapHandle(bfile.getVersionable().getItemId(),
                                    fReport.getBuildDefinition().getItemId());
                            // Save build map handle
                            bfile.setPreviousBuildMapHandle(bmh);
                            // Fetch the previous build map if there is one
                            if (bmh != null) {
                                oldBuildMap = getBuildMapService().fetchComplete(bmh);
                            }

                            // A non-OK status marks the new dependency set as different from the
                            // previous build map and its message is logged as the explanation; bmh
                            // may be null here for a file with no previous build map.
                            IStatus status = GeneratorUtil.compareDependencies(bfile, depSet, bmh, getBuildMapService(), fReport,
                                    VersionableCacheUtility.getVersionableCacheUtility(), getSCMService(),
                                    getServerSideVersionedContentService(), getRepositoryItemService(), getSystemDefinitionService());

                            isDifferent = !status.isOK();
                            if (isDifferent) {
                                bfile.setRebuild(true);
                                // Keeps any reason already set on the file and uses 5 only when
                                // the reason is still 0.
                                if (bfile.getReason() == 0)
                                    bfile.setReason(5);
                                logger.log(NLS.bind(Messages.BuildableFilesGenerator_DEPENDENCY_SET_CHANGED, bfile.getVersionable().getName()));
                                logger.log(status.getMessage());
                            }
                        }
                        break;
                    }
                    default:// nothing
                        break;
                    }

                    // See if there's a solid reason to rebuild
                    if (bfile.isRebuild())
                        break;
                }

                /*
                 * Add outputs of the buildable file, then add the file to the report
                 * if it is marked for rebuild or its outputs need to be checked
                 */
                computeOutputsForBF(bfile);
                // Previous outputs are looked up for every file of a dependency build, rebuilt or
                // not. A file not marked for rebuild is still added when it is always-build, with
                // reason 7, or when outputs are not trusted, so its outputs can be checked; with
                // TRUST_OUTPUTS it is left out and false is returned.
                if (!bfile.isRebuild()) {

                    // If we trust the outputs or not, it might be necessary to decide
                    // if we need to add this file if we've been asked to always build
                    if (fReport.getAllFilesUUIDByChange(FileChangeReason.ALWAYS_BUILD).contains(currUUID)) {

                        bfile.setRebuild(true);
                        bfile.setDependencies(getDependencySet(bfile).getPhysicalDependencies());
                        bfile.setReason(7);
                        // addBuildableFile is called exactly once on each path of this method that
                        // returns true.
                        fReport.addBuildableFile(bfile, null);
                        logger.log(NLS.bind(Messages.BuildableFilesGenerator_ALWAYS_BUILD_FILE, bfile.getVersionable().getName()));
                        return true;
                    }

                    // If we don't trust the outputs, need to check with the build engine if files exists
                    // Added only if outputs cannot be trusted
                    if (!fReport.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.TRUST_OUTPUTS)) {
                        fReport.addBuildableFile(bfile, null);
                        logger.log(NLS.bind("Buildable file {0} not marked for rebuild. Output needs to be checked.", bfile.getVersionable().getName()));
                    } else {
                        return false;
                    }

                } else
                    fReport.addBuildableFile(bfile, null);
            }

            else if (fReport.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.CREATE_BUILDMAPS)) {
                //createBuildableFile will ensure it gets here only if LanguageDefinition is present
                bfile.setRebuild(true);
                // Reason -1 and a self-only dependency list; no rebuild checks or output lookups
                // run on this path.
                bfile.setReason(-1);
                bfile.setDependencies(Arrays.asList(getDependencySetService().buildSelfDependencyForBFile(bfile)));
                fReport.addBuildableFile(bfile, null);

            } else
                return false;

        } finally {
            exit("processFileToBuild");
        }

        return true;
    }

    /**
     * Leaves output computation for the language definitions to the platform analyzer, chosen as
     * elsewhere: zos for z/OS and ibmi for every other platform. A missing analyzer and a
     * ClassNotFoundException from the factory both surface as TeamRepositoryException with the
     * same message.
     */
    protected void doComputeOutputsInfo() throws TeamRepositoryException {
        try {

            IEnterpriseBuildPlatformAnalyzer platfAnalyzer = fReport.getPlatform().equals(IZosPlatformObject.class) ? EnterpriseAnalyzerFactory
                    .getInstance().getAnalyzer("zos") : EnterpriseAnalyzerFactory.getInstance().getAnalyzer("ibmi");

            if (platfAnalyzer != null)
                platfAnalyzer.computeOutputsForLangDefs(fReport, getSystemDefinitionService());
            else
                throw new TeamRepositoryException(Messages.EnterpriseBuildAnalyzer_32);

        } catch (ClassNotFoundException e) {
            throw new TeamRepositoryException(Messages.EnterpriseBuildAnalyzer_32, e);
        }
    }

    /**
     * Prefers the build map handle saved during the rebuild checks and looks one up only when none
     * was saved. Without a handle there are no previous outputs and nothing is added; a handle
     * whose fetch returns null is only logged.
     */
    protected void computeOutputsForBF(IBuildableFile bfile) throws TeamRepositoryException {

        IBuildMapHandle buildMapHandle = bfile.getPreviousBuildMapHandle();
        if (buildMapHandle == null)
            buildMapHandle = getBuildMapService().getBuildMapHandle(bfile.getVersionable().getItemId(), fReport.getBuildDefinition().getItemId());
        if (buildMapHandle != null) {
            IBuildMap buildMap = getBuildMapService().fetchComplete(buildMapHandle);
            if (buildMap == null)
                logger.debug(NLS.bind("Unable to retrieve a build map for buildable file {0}", bfile.getBuildFileName())); // $NON-NLS-1$
            else
                fReport.addOutputsForBF(bfile, buildMap.getOutputs(), buildMap.getParserOutputs());
        }
    }

    /**
     * Collects what a load request needs about a file or folder: item and state UUIDs, component,
     * path and resource definition UUIDs. For a file item the folder is its parent; any other
     * versionable is treated as the folder itself. An empty FAFileInfo comes back when there is no
     * folder.
     */
    protected final FAFileInfo gatherFileInfo(IVersionable versionable, IConfigurationUtility configurationUtility)
            throws TeamRepositoryException {
        enter("gatherFileInfo - " + versionable.getName());
        FAFileInfo fi = new FAFileInfo();
        IFolderHandle folderHandle = null;
        if (versionable != null)
            folderHandle = (versionable instanceof IFileItem) ? ((IFileItem) versionable).getParent() : (IFolderHandle) versionable;
        if (folderHandle == null)
            return fi;

        // The folder is fetched through fetchVersionable so its version ID is cached as well.
        IFolder folder = (IFolder) fetchVersionable(configurationUtility, folderHandle);
        Object[] projectAndPath = configurationUtility.getProjectAndPath(VersionableCacheUtility.getVersionableCacheUtility(), versionable);
        IFolder project = (IFolder) projectAndPath[0];
        String path = (String) projectAndPath[1];
        // The component is fetched on a cache miss and stored for later calls.
        IComponent component = fFetchedComponents.get(configurationUtility.getComponentHandle().getItemId());
        if (component == null) {
            component = (IComponent) getRepositoryItemService().fetchItem(configurationUtility.getComponentHandle(), null);
            fFetchedComponents.put(component.getItemId(), component);
        }
        // Checked after the component is known, so the error can name both the file and its
        // component.
        if (project == null)
            throw new TeamRepositoryException(NLS.bind(Messages.BuildableFilesGenerator_PROJECT_INACCESSIBLE, versionable.getName(),
                    component.getName()));

        // Add file UUID and state UUID so we can write them out as file properties in the generated files
        String fileUUID = versionable.getItemId().getUuidValue();
        fi.setFileUUID(fileUUID);
        String fileStateUUID = versionable.getStateId().getUuidValue();
        fi.setFileStateUUID(fileStateUUID);

        // Add all the source resource info to the file info object
        String dataSetDefUUID = (String) folder.getUserProperties().get("team.enterprise.resource.definition");
        // Resource UUIDs are gathered only for file items; for a folder versionable only IDs,
        // component and path are filled.
        if (versionable instanceof IFileItem) {
            // A folder data set definition is enough by itself. Without one, the project's source
            // library is optional and only logged when missing, while a missing object library
            // ends the analysis with an error; the project's data set definition is then copied in
            // as well.
            if (dataSetDefUUID != null) {
                fi.setDataSetDefinitionUUID(dataSetDefUUID);
            } else {
                String srcLibUUID = (String) project.getUserProperties().get("team.enterprise.source.library");
                if (srcLibUUID != null) {
                    fi.setSourceLibDefinitionUUID(srcLibUUID);
                } else {
                    logger.debug(NLS.bind(Messages.BuildableFilesGenerator_NO_SOURCE_LIBRARY, project.getName()), new TeamRepositoryException(NLS
                            .bind(Messages.BuildableFilesGenerator_NO_SOURCE_LIBRARY, project.getName())));
                }

                String objLibUUID = (String) project.getUserProperties().get("team.enterprise.object.library");
                if (objLibUUID != null) {
                    fi.setObjectLibDefinitionUUID(objLibUUID);
                } else {
                    throw new TeamRepositoryException(NLS.bind(Messages.BuildableFilesGenerator_NO_OBJECT_LIBRARY, project.getName()));
                }
                // We need to have the Dataset definition in the Proxy object
                fi.setDataSetDefinitionUUID((String) project.getUserProperties().get("team.enterprise.resource.definition"));
            }
        }

        fi.setComponent(component);
        fi.setFilePath(project.getName() + FILE_SEPARATOR + path);
        exit("gatherFileInfo");
        return fi;
    }

    /**
     * Called once from getAndInitAnalyzer, after the translator cache exists and before
     * runAnalysis.
     */
    protected abstract void computePrereqs() throws TeamRepositoryException;

    /**
     * Runs the passes in a fixed order: the subclass file pass, then system definitions, then
     * outputs, then extra load files. cleanUp runs in finally, so the caches are released even
     * when a pass throws, and the instance cannot run a second analysis afterwards.
     */
    public IEnterpriseBuildAnalysisReport runAnalysis() throws TeamRepositoryException {
        try {

            /*
             * Retrieve number of files to report as processed by dependency calculator
             */
            String numOfPreprocessedStr = (String) fReport.getManagedBuildProperties().get("team.enterprise.build.dependency.preprocessUpdateF");
            // A non-numeric property value makes Integer.valueOf throw NumberFormatException
            // before any file is processed.
            fNumberOfPreproccessedToUpdated = numOfPreprocessedStr == null ? 100 : Integer.valueOf(numOfPreprocessedStr).intValue();

            doComputeBFilesInfo();
            // Publishes a final progress count only when files were processed after the last
            // periodic publish. Example: interval 100 and 250 processed files publish at 100 and
            // 200 during the pass, leave fRealUpdatedPreprocessedNum at 200, and so publish 250
            // here; with exactly 200 files nothing more is published.
            if (fNumOfProgramsProcessed>0 && fNumOfProgramsProcessed!=fRealUpdatedPreprocessedNum)
                DownloadPublisher.publishBuildReportExtendedContributionWithPreprocess(fReport.getBuildResult(), getInternalBuildService(), Messages.BuildableFilesGenerator_Preprocessed_Buildable_Files,
                                                                                       fNumOfProgramsProcessed,fNumOfProgramsToBuild);

            doComputeSysDefsInfo();
            doComputeOutputsInfo();
            doComputeAdditionalFiles();

            // Written as true or false on every run that reaches this point, depending on whether
            // any deleted outputs were queued in the report.
            if (fReport.getDeletedOuputs() != null && !fReport.getDeletedOuputs().isEmpty()) {
                fReport.setManagedBuildProperty("team.enterprise.build.dependency.realToDeleteOutputs", Boolean.TRUE.toString());
            } else {
                fReport.setManagedBuildProperty("team.enterprise.build.dependency.realToDeleteOutputs", Boolean.FALSE.toString());
            }

            // nothingToBuild is only set when outputs are trusted, since with untrusted outputs
            // files not marked for rebuild are still in the report for output checks; this method
            // never writes it as false.
            if (!fReport.areProgramsToBuild() && fReport.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.TRUST_OUTPUTS)) {
                fReport.setManagedBuildProperty("team.enterprise.build.dependency.nothingToBuild", Boolean.TRUE.toString());
                logger.log(Messages.BuildableFilesGenerator_NOTHING_TO_BUILD);
            }

            return fReport;

        } finally {
            cleanUp();
        }
    }

    /**
     * Empties the caches and then drops the references. After this, getConfigUtility recreates its
     * map on demand, but fVersionIdCache, fResourceProperties and fTranslatorsCache stay null.
     */
    protected void cleanUp() {

        // Cleanup all caches
        fVersionIdCache.clear();
        fResourceProperties.clear();
        nonzOSSrcFolders.clear();
        fCachedConfigurationUtilities.clear();
        fFilesNoDependencyCache.clear();
        this.fTranslatorsCache.clear();
        this.fFetchedComponents.clear();

        // Set references to null
        fVersionIdCache = null;
        fResourceProperties = null;
        nonzOSSrcFolders = null;
        fCachedConfigurationUtilities = null;
        fFilesNoDependencyCache = null;
        fTranslatorsCache = null;
        fFetchedComponents = null;

        // The subset set is null for non-subset builds, hence the guard before clearing it.
        if (fSubsetFileUUIDS != null) {
            fSubsetFileUUIDS.clear();
            fSubsetFileUUIDS = null;
        }
        if (fMandatorySubsetFileUUIDS != null) {
            fMandatorySubsetFileUUIDS.clear();
            fMandatorySubsetFileUUIDS = null;
        }
    }

    // Abstract; implemented by each analyzer
    protected abstract void doComputeBFilesInfo() throws TeamRepositoryException;

    // Common to all
    protected void doComputeSysDefsInfo() throws TeamRepositoryException {

        // For each language definition in the build components, prefers the copy carried by a
        // buildable file and fetches the definition only when none is found. Missing or archived
        // definitions are skipped. Each translator to run is resolved, directly or through a
        // managed build property; each non-archived one is added to the build components and the
        // report, and the platform analyzer adds its search path components.
        enter("doComputeSysDefsInfo");

        for (IBuildComponents.IBuildCompsSystemDefinition sysdefComp : fReport.getBuildComponents().getDefinitionsInfo(
                ILanguageDefinition.ITEM_TYPE)) {

            ILanguageDefinition langDef = fReport.getLangDefFromBFileToBuild(sysdefComp.getDefinitionItemId());

            if (langDef == null) {

                langDef = (ILanguageDefinition) getSystemDefinitionService().fetchDefinitionComplete(sysdefComp.createSystemDefHandle());
            }

			if (langDef != null && !langDef.isArchived()) {
				// remove unnecessary translator calls
				List<ITranslatorEntry> translatorEntries = getTranslatorsToRun(langDef);
				// In preview mode the list can hold nulls for skipped conditional calls; each null
				// is reported as a null translator for the language definition.
				for (ITranslatorEntry translatorEntry : translatorEntries) {
					if (translatorEntry != null) {
						ITranslator translator;
						if (!fReport.isPreview()) {
							// Outside preview, each conditional entry marks build capability 5 as
							// required in the managed properties.
							if (translatorEntry.getCondition() != null && !translatorEntry.getCondition().isEmpty()) {
								// Conditional translator calls require the matching build capability
								BuildCapabilitiesUtil.setBuildCapabilityRequired(fReport.getManagedBuildProperties(), 5);
							}
						}

						String kind = translatorEntry.getKind();
						String uuidString = ZERO_LENGTH_STRING;
						if ("com.ibm.team.enterprise.systemdefinition.entry.translator".equals(kind)) {
							uuidString = translatorEntry.getValue();
						} else if ("com.ibm.team.enterprise.systemdefinition.entry.substitution_variable".equals(kind)) {

							// Substitution entries name a managed build property, written with or
							// without ${...}, whose value is the translator UUID; a missing
							// property stops the analysis with MissingTranslatorPropertyException.
							String propertyName = getPropertyName(translatorEntry.getValue());
							String propertyValue = (String) fReport.getManagedBuildProperties().get(propertyName);
							if (propertyValue == null) {
								throw new MissingTranslatorPropertyException(langDef.getName(), propertyName, fReport.getBuildRequest()
										.getBuildDefinitionInstance().getBuildDefinitionId());
							}
							uuidString = propertyValue;
						}

						// Translators come from the per-run cache, keyed by UUID, so a translator
						// shared by several language definitions is resolved once.
						translator = (ITranslator) fTranslatorsCache.get(UUID.valueOf(uuidString));

						if (translator != null && !translator.isArchived()) {
							fReport.getBuildComponents().addDefinitionEntry(translator);
							// Add translator info to report
							fReport.addTranslatorToReport(translator, langDef);

							addSearchPathComponents(translator);
						}
					} else {
						// Translator is intentionally ignored because of the condition
						fReport.addTranslatorToReport(null, langDef);
					}
				}

			}
        }

        exit("doComputeSysDefsInfo");
    }

    // Additional files may be added by each specific analyzer
    protected void doComputeAdditionalFiles() throws TeamRepositoryException {
        // The base version only computes the load list.
        computeLoadFiles();
    }

    /*
     * Method designed to retrieve the list of files that need to be loaded into the workspace
     * in order to support integrated builds.
     */
    private void computeLoadFiles() throws TeamRepositoryException {

        /*
         * Start with the list of files loaded by the last successful build, unless this is
         * a personal build of outgoing changes only
         */
        List<UUID> filesToBeLoaded = null;
        // Starts from the load list of the previous successful build, unless there is none or this
        // is a personal build of outgoing changes only. Then drops the don't-load files and
        // appends always-load files and, for personal builds without FULL_MINIMUM_LOAD, files
        // forced by the personal load reason, each appended at most once.
        if (!(fReport.isPersonalBuild() && fReport.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.ONLY_OUTGOING_CHANGES))
                && fReport.getPreviousSuccessfulBuildResult() != null) {
            List<String> uuidStrings = FileAgentOperationListUtil.fetchLoadFilesFromBuildResult(fReport.getPreviousSuccessfulBuildResult(),
                    getInternalBuildService(), getContentService(), EnterpriseLog.get());
            if (uuidStrings != null && !uuidStrings.isEmpty()) {
                filesToBeLoaded = new ArrayList<UUID>();
                for (String uuidString : uuidStrings) {
                    filesToBeLoaded.add(UUID.valueOf(uuidString));
                }
            }
        }

        // A missing or empty previous list becomes an empty list so the removals and additions
        // below work the same way.
        if (filesToBeLoaded == null)
            filesToBeLoaded = new ArrayList<UUID>();

        // Remove from the list any files that are now on the don't load list
        filesToBeLoaded.removeAll(fReport.getFilesUUIDNotLoad());
        // Add to the list any files that are now on the always list
        for (UUID fileUUID : fReport.getFilesUUIDAlwaysLoad()) {
            // Appends only files not yet listed, keeping the previous entries first.
            if (!filesToBeLoaded.contains(fileUUID))
                filesToBeLoaded.add(fileUUID);
        }

        if (fReport.isPersonalBuild() && !fReport.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.FULL_MINIMUM_LOAD)) {
            for (UUID fileUUID : fReport.getFilesUUILoadByReason(IEnterpriseBuildChangesReport.FileLoadForceOpts.PERSONAL_LOAD)) {
                if (!filesToBeLoaded.contains(fileUUID)) {
                    filesToBeLoaded.add(fileUUID);
                }
            }
        }

        for (UUID fileUUID : filesToBeLoaded) {


            // Each UUID is treated as a file item handle with no state.
            IVersionableHandle versionableHandle = (IVersionableHandle) IFileItem.ITEM_TYPE.createItemHandle(fileUUID, null);

            // A file no longer found in any workspace component resolves to null and is skipped.
            IComponentHandle componentHandle = SourceControlUtility.resolveComponentInWorkspace(getSCMService(), fReport.getWorkspace(),
                    versionableHandle);

            // Might have found a deleted file
            if (componentHandle == null)
                continue;

            IConfigurationUtility configUtil = getConfigUtility(componentHandle);
            IVersionable v = (IVersionable) configUtil.fetchCompleteItem(versionableHandle);
            // A file whose project cannot be found makes gatherFileInfo throw, which ends the
            // analysis.
            if (v != null) {
                FAFileInfo fi = gatherFileInfo(v, configUtil);
                fReport.addFileToLoad(fi);
            }
        }
    }

    // Common to all
    protected List<IBuildableFile> processFilesForBuildCandidates(IConfigurationUtility config, List<IVersionable> toCheck, boolean updateBuildComponents)
            throws Exception {

        // Groups the versionables by parent folder, loads the folder's resource attributes once
        // per folder, then creates a buildable file per item and returns the non-null results.
        List<IBuildableFile> bFiles = new ArrayList<IBuildableFile>();

        Map<IFolder, List<IVersionable>> versPerFolder = organizeVersionsPerFolder(config, toCheck);
        for (Entry<IFolder, List<IVersionable>> folderVEntry : versPerFolder.entrySet()) {

            List<IVersionable> childItems = folderVEntry.getValue();
            // getProject receives the parent folder and returns the first named folder on its
            // ancestor path.
            IFolder project = getProject(folderVEntry.getKey(), config);

            // On IBM i the attributes come from the project folder; elsewhere from the parent
            // folder itself.
            if (fReport.getPlatform().equals(IIBMiPlatformObject.class))
                gatherFolderResourceInfo(project, updateBuildComponents);
            else
                gatherFolderResourceInfo(folderVEntry.getKey(), updateBuildComponents);
            //Add Folder to the BuildFileProperties
            fResourceProperties.put("parent.name", folderVEntry.getKey().getName());

            for (IVersionable item : childItems) {
                // In a subset build, items outside the subset are skipped unless they are
                // always-build files.
                if (fReport.isSubsetBuild() && !fSubsetFileUUIDS.contains(item.getItemId())
                        && !fReport.getAllFilesUUIDByChange(FileChangeReason.ALWAYS_BUILD).contains(item.getItemId())) {
                    continue;
                }
                IBuildableFile bf = createBuildableFile(project, item, config);
                if (bf != null)
                    bFiles.add(bf);
            }
        }

        return bFiles;
    }

    /**
     * Increase the number of processed programs and publish the progress
     * every fNumberOfPreproccessedToUpdated processed programs
     * 
     * @throws TeamRepositoryException
     */
    private void increaseNumOfPrograms(boolean isRebuild) throws TeamRepositoryException {
        fNumOfProgramsProcessed++;
        if (isRebuild) {
            fNumOfProgramsToBuild++;

        }
        // The interval guard avoids a modulo by zero. Example: interval 100 publishes when the
        // processed count reaches 100, 200 and so on, each time moving fRealUpdatedPreprocessedNum
        // forward by 100.
        if (fNumberOfPreproccessedToUpdated>0 && fNumOfProgramsProcessed%fNumberOfPreproccessedToUpdated==0){
        	fRealUpdatedPreprocessedNum+=fNumberOfPreproccessedToUpdated;
            DownloadPublisher.publishBuildReportExtendedContributionWithPreprocess(fReport.getBuildResult(), getInternalBuildService(), Messages.BuildableFilesGenerator_Preprocessed_Buildable_Files,
                                                                                   fNumOfProgramsProcessed,fNumOfProgramsToBuild);
        }
        
    }

    /**
     * Returns a map from each fetched parent folder to its items in input order; null or empty
     * input gives an empty map. Folders are fetched once per parent UUID and used as keys through
     * the cached instance. The map is a HashMap, so callers see folders in no particular order.
     */
    private Map<IFolder, List<IVersionable>> organizeVersionsPerFolder(IConfigurationUtility config, List<IVersionable> toCheck)
            throws TeamRepositoryException {
        Map<IFolder, List<IVersionable>> perFolderMap = new HashMap<IFolder, List<IVersionable>>();
        if ((toCheck != null) && (toCheck.size() > 0)) {

            // Improve performance by caching the folder if seen before
            Map<UUID, IFolder> cache = new HashMap<UUID, IFolder>();
            for (IVersionable item : toCheck) {

                // item.getParent() is dereferenced, so every item passed in needs a parent folder.
                if (!cache.containsKey(item.getParent().getItemId())) {
                    IFolder folder = (IFolder) fetchVersionable(config, item.getParent());
                    cache.put(item.getParent().getItemId(), folder);
                }

                List<IVersionable> versions = perFolderMap.get(cache.get(item.getParent().getItemId()));
                if (versions == null) {
                    versions = new ArrayList<IVersionable>();
                    perFolderMap.put(cache.get(item.getParent().getItemId()), versions);
                }

                versions.add(item);
            }
        }
        return perFolderMap;
    }

    protected void processFileDescsForBuildCandidates(IConfigurationUtility config, List<IBuildableFileDesc2> toCheck, boolean updateBuildComponents)
            throws Exception {

        // For each subset file descriptor: decides whether the file is deleted, queues old outputs
        // for deletion when DELETE_OUTPUTS is set, records a deleted file once, and for a live
        // file loads resource attributes and creates a buildable file.
        ArrayList<IVersionableHandle> handlesToRetrieve = new ArrayList<IVersionableHandle>(toCheck.size());
        for (IBuildableFileDesc2 fileDesc : toCheck) {
            // Handles are rebuilt from item IDs only, without state, so the configuration decides
            // which state is fetched.
            IFileItemHandle fileItemHandle = (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(fileDesc.getFileItem().getItemId(), null);
            handlesToRetrieve.add(fileItemHandle);
        }

        List<IVersionable> items = fetchVersionables(config, handlesToRetrieve);

        for (IVersionable item : items) {

            // A file also counts as deleted when it has no parent folder yet still has a build
            // map; a parentless file without a build map is only logged further down.
            boolean fileIsDeleted = config.isDeletedVersionable(item);
            IFolderHandle folderHandle = item.getParent();
            // A build map handle found by the parentless check is reused by the output deletion
            // step to avoid a second lookup.
            IBuildMapHandle buildMapHandle = null;
            // In case folder is null, check if a build map does exist for this file
            if (!fileIsDeleted && folderHandle == null && (buildMapHandle = getBuildMapService().getBuildMapHandle(item.getItemId(), fReport.getBuildDefinition().getItemId())) != null) {
                fileIsDeleted = true;
            }


            // Output deletion applies to live and deleted files alike; the deleted output records
            // the item UUID of a live file and null for a deleted one.
            if (fReport.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.DELETE_OUTPUTS)) {
                if (buildMapHandle == null) {
                    buildMapHandle = getBuildMapService().getBuildMapHandle(item.getItemId(), fReport.getBuildDefinition().getItemId());
                }
                if (buildMapHandle != null) {
                    IBuildMap buildMap = (IBuildMap) getBuildMapService().fetchComplete(buildMapHandle);

                    List<IOutputBuildFileHandle> outputs = buildMap.getOutputs();
                    boolean isIBMiTemplate = fReport.getPlatform().equals(IIBMiPlatformObject.class);


                    for (IOutputBuildFileHandle outputHandle : outputs) {

                        IOutputBuildFile outputFile = (IOutputBuildFile) outputHandle;
                        // HFS outputs, and outputs with no timestamp or a zero timestamp, are
                        // never queued for deletion.
                        if (outputFile.isHFS()) {
                            logger.debug("Output (" + outputFile.getBuildFile() + " : " + outputFile.getBuildPath()
                                    + ") is not added to the deleted output list because it is an HFS output");
                            continue;
                        }
                        if (outputFile.getTimestamp() == null || outputFile.getTimestamp().getTime() == 0) {
                            logger.debug("Output (" + outputFile.getBuildFile() + " : " + outputFile.getBuildPath()
                                    + ") is not added to the deleted output list because it has no timestamp");
                            continue;
                        }
                        // The output type is passed only for IBM i; other platforms get null.
                        IDeletedOutputFile deletedOutputFile = DeleteFilesUtils.createDeletedOuputFile(outputFile.getBuildFile(),
                                outputFile.getBuildPath(), isIBMiTemplate ? outputFile.getOutputType() : null, Boolean.toString(outputFile.isSequential()),
                                fileIsDeleted ? null : item.getItemId().getUuidValue(), outputFile.getTimestamp().getTime());

                        // If output has been deleted in an earlier subset but still in the list
                        if (!fReport.getDeletedOuputs().contains(deletedOutputFile)) {
                            // The contains check keeps an output queued once even when several
                            // files or passes list it.
                            fReport.addDeletedOutput(deletedOutputFile);

                            // set build capability
                            int capability = fReport.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.ALLOW_DELETEOUT_502BTK) ? 6
                                    : 9;
                            // Each newly queued output marks capability 6 when
                            // ALLOW_DELETEOUT_502BTK is set and 9 otherwise.
                            BuildCapabilitiesUtil.setBuildCapabilityRequired(fReport.getManagedBuildProperties(), capability);

                            logger.debug("Adding the output(" + outputFile.getBuildFile() + " : " + outputFile.getBuildPath()
                                    + ") to the deleted output list.");
                        }
                    }
                }
            }

            // A deleted file is added to the changed files and to the deleted buildable files only
            // when the report does not already flag it as deleted.
            if (fileIsDeleted) {

                // File may already be flagged as deleted, don't add it again
                if (!fReport.getAllFilesUUIDByChange(FileChangeReason.DELETED_FILE).contains(item.getItemId())) {

                    // Add to list of changed files
                    ((EnterpriseBuildAnalysisReport) fReport).addChangedFile(item, config.getComponentHandle().getItemId(),
                            FileChangeReason.DELETED_FILE);

                    // Need file name prior to deletion
                    String name = item.getItemId().getUuidValue();
                    // The item UUID stands in as the name when the name is null or empty.
                    if (item.getName() != null && !item.getName().isEmpty()) {
                        name = item.getName();
                    }

                    fReport.addDeletedBuildableFile(DeleteFilesUtils.createDeletedBuildableFile(item.getItemId().getUuidValue(), name));
                }

            } else {

                // A live file without a parent folder is only logged and never built.
                if (folderHandle == null) {
                    String name = item.getItemId().getUuidValue();
                    if (item.getName() != null && !item.getName().isEmpty()) {
                        name = item.getName();
                    }

                    logger.debug(NLS.bind(Messages.BuildableFilesGenerator_NO_PARENT_ERROR, name));

                } else {
                    IFolder folder = (IFolder) fetchVersionable(config, folderHandle);
                    // Resource attributes are looked up on the project first and on the file's own
                    // folder only when the project has none.
                    IFolder project = getProject(folder, config);
                    boolean resourceDefinitionFound = gatherFolderResourceInfo(project, updateBuildComponents);

                    if (!resourceDefinitionFound) {
                        resourceDefinitionFound = gatherFolderResourceInfo(folder, updateBuildComponents);
                    }

                        // With no definition on project or folder, only a folder item in an HFS
                        // build goes on to createBuildableFile; anything else is logged and
                        // skipped.
                        if (!resourceDefinitionFound) {
                            // HFS flow
                            if (item instanceof IFolder && EnterpriseHFSBuild.isHFSBuild()) {

                            // Add Folder resource info to the BFileProperties
                            fResourceProperties.put("parent.name", folder.getName());
                            createBuildableFile(project, item, config);

                        } else {
                            //log, folder doesn't go through createbuildableFile
                            logger.debug(NLS.bind(Messages.BuildableFilesGenerator_NO_DSD_SPECIFIED_FOR_FILE_IN_SUBSET, item.getName(), folder.getName()));

                            continue;
                        }
                    } else {
                        //Add Folder resource info to the BFileProperties
                        fResourceProperties.put("parent.name", folder.getName());
                        createBuildableFile(project, item, config);
                    }
                }
            }
        }
    }

    // Common to All
    protected boolean gatherFolderResourceInfo(IFolder folder, boolean updateBuildComponents) throws TeamRepositoryException {
        // Reads the source library, object library and resource definition UUIDs from the folder,
        // stores each that resolves to a definition for the report platform in
        // fResourceProperties, and returns true when at least one does. Keys are only set, never
        // removed, so values from an earlier folder stay until overwritten. With
        // updateBuildComponents, each accepted definition is also added to the build components.
        boolean resourceDefinitionFound = false;
        try {

            String sourceLibUUID = (String) folder.getUserProperties().get("team.enterprise.source.library");
            if (sourceLibUUID != null && sourceLibUUID.length() > 0) {

                IResourceDefinitionHandle handle = (IResourceDefinitionHandle) (IResourceDefinition.ITEM_TYPE).createItemHandle(
                        UUID.valueOf(sourceLibUUID), null);

                ISystemDefinition sysDef = (ISystemDefinition) getSystemDefinitionService().fetchDefinition(
                        handle,  
                        new String[] { ISystemDefinition.NAME_PROPERTY, ISystemDefinition.ARCHIVED_PROPERTY,
                                ISystemDefinition.MIGRATED_ITEM_ID_PROPERTY, ISystemDefinition.MIGRATED_STATE_ID_PROPERTY });

                if (sysDef != null && EnterpriseBuildUtils.verifySystemDefinitionPlatform(sysDef, fReport.getPlatform())) {
                    resourceDefinitionFound = true;
                    fResourceProperties.put("team.enterprise.source.library", sourceLibUUID);
                    if (updateBuildComponents) {
                        updateBuildComponents(sysDef);
                    }
                }
            }

            String objectLibUUID = (String) folder.getUserProperties().get("team.enterprise.object.library");
            if (objectLibUUID != null && objectLibUUID.length() > 0) {

                IResourceDefinitionHandle handle = (IResourceDefinitionHandle) (IResourceDefinition.ITEM_TYPE).createItemHandle(
                        UUID.valueOf(objectLibUUID), null);

                ISystemDefinition sysDef = (ISystemDefinition) getSystemDefinitionService().fetchDefinition(
                        handle,  
                        new String[] { ISystemDefinition.NAME_PROPERTY, ISystemDefinition.ARCHIVED_PROPERTY,
                                ISystemDefinition.MIGRATED_ITEM_ID_PROPERTY, ISystemDefinition.MIGRATED_STATE_ID_PROPERTY });

                if (sysDef != null && EnterpriseBuildUtils.verifySystemDefinitionPlatform(sysDef, fReport.getPlatform())) {
                    resourceDefinitionFound = true;
                    fResourceProperties.put("team.enterprise.object.library", objectLibUUID);
                    if (updateBuildComponents) {
                        updateBuildComponents(sysDef);
                    }
                }

            }

            String resourceDefUUID = (String) folder.getUserProperties().get("team.enterprise.resource.definition");
            if (resourceDefUUID != null && resourceDefUUID.length() > 0) {

                IResourceDefinitionHandle handle = (IResourceDefinitionHandle) (IResourceDefinition.ITEM_TYPE).createItemHandle(
                        UUID.valueOf(resourceDefUUID), null);

                ISystemDefinition sysDef = (ISystemDefinition) getSystemDefinitionService().fetchDefinition(
                        handle,  
                        new String[] { ISystemDefinition.NAME_PROPERTY, ISystemDefinition.ARCHIVED_PROPERTY,
                                ISystemDefinition.MIGRATED_ITEM_ID_PROPERTY, ISystemDefinition.MIGRATED_STATE_ID_PROPERTY });

                if (sysDef != null && EnterpriseBuildUtils.verifySystemDefinitionPlatform(sysDef, fReport.getPlatform())) {
                    resourceDefinitionFound = true;
                    fResourceProperties.put("team.enterprise.resource.definition", resourceDefUUID);
                    if (updateBuildComponents) {
                        updateBuildComponents(sysDef);
                    }
                }
            }

            // Add Folder resource info to the BFileProperties
            if (resourceDefinitionFound) {
                // parent.name is only set when a definition was accepted, so otherwise the
                // caller's earlier value stays.
                fResourceProperties.put("parent.name", folder.getName());
            }

        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException raised in the block is rethrown as
            // TeamRepositoryException, so callers handle one exception type.
            throw new TeamRepositoryException(e);
        }
        return resourceDefinitionFound;
    }

    private IFolder getProject(IFolderHandle rootFolder, IConfigurationUtility configurationUtility) throws TeamRepositoryException {
        // Asks SCM for the ancestor path of the folder and returns the first entry with a
        // non-empty name, fetched through the versionable cache; null when there is no report or
        // no named entry.
        enter("getProject");
        try {

            ServiceConfigurationProvider scp = ServiceConfigurationProvider.FACTORY.create(configurationUtility.getWorkspace(),
                    configurationUtility.getComponentHandle());
            IAncestorReport[] reports = getSCMService().configurationLocateAncestors(scp, new IVersionableHandle[] { rootFolder }, null, null);
            if (reports != null && reports.length > 0) {
                List<INameItemPair> pathnamePairs = reports[0].getNameItemPairs();
                for (INameItemPair pair : pathnamePairs) {
                    if (pair.getName() != null && !pair.getName().isEmpty()) {
                        // This is the name of the root folder, or project
                        return (IFolder) VersionableCacheUtility.getVersionableCacheUtility()
                                .fetchVersionable(configurationUtility, pair.getItem());
                    }
                }
            }
        } finally {
            exit("getProject");
        }

        return null;
    }

    protected Map<UUID, List<IBuildableFileDesc2>> organizeSubSetFilesPerComponent(List<IBuildableFileDesc2> fileDescs)
            throws TeamRepositoryException {

        // Groups descriptors by component UUID, resolving the component in the report workspace
        // when the descriptor has none; descriptors whose component cannot be resolved are dropped
        // silently.
        Map<UUID, List<IBuildableFileDesc2>> map = new HashMap<UUID, List<IBuildableFileDesc2>>();
        for (IBuildableFileDesc2 fileDesc : fileDescs) {

            UUID compUUID = null;
            if (fileDesc.getComponent() == null) {
                IComponentHandle compHandle = SourceControlUtility.resolveComponentInWorkspace(getSCMService(), fReport.getWorkspace(),
                        fileDesc.getFileItem());
                if (compHandle != null)
                    compUUID = compHandle.getItemId();
            } else {
                compUUID = fileDesc.getComponent().getItemId();
            }

            if (compUUID == null)
                continue;

            // Add to file descriptor map
            List<IBuildableFileDesc2> filesList = map.get(compUUID);
            if (filesList == null) {
                filesList = new ArrayList<IBuildableFileDesc2>();
                map.put(compUUID, filesList);
            }
            filesList.add(fileDesc);
        }

        return map;
    }

    protected Map<UUID, List<IVersionable>> organizeVersionsPerComponent(Set<UUID> fileUUIDs) throws TeamRepositoryException {
        // Finds which workspace component holds each file UUID by batch fetching the same handles
        // in every component and keeping the results whose state is not the deleted marker.
        Map<UUID, List<IVersionable>> result = new HashMap<UUID, List<IVersionable>>();
        IComponentHandle[] compsInWorkspace = getSCMService().getComponentsForWorkspace(fReport.getWorkspace(), null);
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(
                    "Starting logic to locate the components of {0} files from their UUIDs. {1} {2} components from the workspace will be used.",
                    new Object[] { Integer.valueOf(fileUUIDs.size()), System.lineSeparator(), Integer.valueOf(compsInWorkspace.length) }));
        }
        
        ServiceConfigurationProvider [] configProviders = new ServiceConfigurationProvider[compsInWorkspace.length];
        ComponentizedFetchParameter [] fetchParams = new ComponentizedFetchParameter[compsInWorkspace.length];
        // The per-request budget is split among the components: with 4 components each batch holds
        // 2048 / 4 = 512 files, so one request carries at most 2048 handles in total.
        int maxToFetchPerComponent =  2048 / compsInWorkspace.length;
        int left = fileUUIDs.size();
        
        int start = 0;
        int filesToLocate = fileUUIDs.size();
        UUID[] filesUUIDsArray = fileUUIDs.toArray(new UUID[fileUUIDs.size()]);
        // Example: 1000 files and 4 components give batches of 512 and 488, each sent to all 4
        // components; start moves to 512 after the first batch.
        while (left != 0) {
            
            int size = Math.min(maxToFetchPerComponent, left);
            
            List<IVersionableHandle> handlesFromUuids = new ArrayList<IVersionableHandle>(size);
            // Loop over the files of the current batch
            for (int i = start; i < start + size; i++) {
                IVersionableHandle fileHandle = (IVersionableHandle) IFileItem.ITEM_TYPE.createItemHandle(filesUUIDsArray[i], null);
                handlesFromUuids.add(fileHandle);
            }
            
            for (int i=0; i < compsInWorkspace.length; i++) {
                // Providers and parameters are rebuilt for every batch, each component getting the
                // same batch of handles.
                configProviders[i] = ServiceConfigurationProvider.FACTORY.create(fReport.getWorkspace(), compsInWorkspace[i]);
                
                ComponentizedFetchParameter param = ScmDtoFactory.eINSTANCE.createComponentizedFetchParameter();
                // Add the handles for all the files for which we want to check the component in the current workspace
                param.getHandles().addAll(handlesFromUuids);
                fetchParams[i] = param;
            }
            
            // Fetch complete on all files and see which one has no state
            ComponentizedFetchResult[] fetchResultPerComp = getSCMService().configurationBatchFetch(configProviders, fetchParams,
                     IScmService.COMPLETE, null, null);
            if (logger.isDebugEnabled()) {
                logger.debug("Analyzing batch fetch operation result to locate the files in components.");
            }
            
            // Move to the next batch
            left = left - size;
            start = start + size;
            
            for (int j=0; j < compsInWorkspace.length; j++) {
                ComponentizedFetchResult rForComp = fetchResultPerComp[j];
                // Iterate over the state result and look for actual versionables
                for (int x=0; x<rForComp.getItemIds().size(); x++) {
                    IVersionable v = (IVersionable) rForComp.getStates().get(x);
                    // Check if we were able to fetch the state ID otherwise it is deleted like ItemUtil.DELETED_UUID
                    if (!v.getStateId().equals(ItemUtil.DELETED_UUID)) {
                        List<IVersionable> vForComp = result.get(compsInWorkspace[j].getItemId());
                        if (vForComp == null) {
                            vForComp = new ArrayList<IVersionable>();
                            result.put(compsInWorkspace[j].getItemId(), vForComp);
                        }
                        vForComp.add(v);
                        // Returns as soon as the count of files to locate reaches zero, skipping
                        // the remaining components and batches.
                        if (--filesToLocate <= 0)
                            return result;
                    }
                }
            }
        }
        
        if (logger.isDebugEnabled() && (filesToLocate > 0)) {
            logger.debug(NLS.bind("{0} files were found in any of the components in the workspace", Integer.valueOf(filesToLocate)));
        }

        return result;
    }

    /* 
     * Helper function to determine if the folder where the given file resides is inside the zOSSrc folder
     */
    private boolean isPartOfzOSsrc(IFolder folder, IConfigurationUtility configUtil) throws TeamRepositoryException {

        // Walks up from the folder through its parents, fetching each one, until a folder named
        // zOSsrc in any letter case is found or the root is passed; the folder itself is checked
        // first.
        IFolder parentFolder = folder;
        IFolderHandle parentFolderHandle;
        while (parentFolder != null && !"zOSsrc".equalsIgnoreCase(parentFolder.getName())) {
            parentFolderHandle = parentFolder.getParent();
            parentFolder = parentFolderHandle == null ? null : (IFolder) configUtil.fetchCompleteItem(parentFolderHandle);
        }

        if (parentFolder != null)
            return true;
        else
            return false;

    }

    /*
     * Resolves the object libraries for the language definition when a source library is set.
     */
    private ArrayList<IResourceDefinition> getEffectiveObjectLibUUID(ILanguageDefinition languageDefinition, String objectLibUUID, String sourceLibUUID)
            throws TeamRepositoryException {

        // Returns an empty list when no source library UUID is given. Otherwise the resolved value
        // is split on whitespace and each token is looked up as a resource definition, so a value
        // of two UUIDs separated by a space gives a two-element list in that order.
        ArrayList<IResourceDefinition> objLibs = new ArrayList<IResourceDefinition>();
        String objlibInString = null;
        if (sourceLibUUID != null) {
            String buildDefinitionId = fReport.getBuildDefinition().getItemId().getUuidValue();
            objlibInString = fBuildableFilesUtil.resolveObjectLibrary(languageDefinition, fReport.getManagedBuildProperties(), buildDefinitionId,
                    getSystemDefinitionService(), objectLibUUID);

        }

        if (objlibInString != null) {
            StringTokenizer st = new StringTokenizer(objlibInString);

            while (st.hasMoreTokens()) {
                objLibs.add((IResourceDefinition) getSystemDefinitionService().findSystemDefinitionComplete(st.nextToken(), null,
                        IResourceDefinition.ITEM_TYPE));
            }
            return objLibs;
        }
        return objLibs;
    }

    protected IDependencySet getDependencySet(IBuildableFile bf) throws TeamRepositoryException {
        // Personal dependency builds reuse the previous build map's inputs, replacing each input
        // whose file changed with a freshly computed dependency; a changed file that was deleted
        // keeps its old entry. Without a build map the file depends only on itself. Other builds
        // compute the full set through createDependencySet.
        enter("getDependencySet");

        IDependencySet ds = null;
        // For personal dependency builds start from the dependencies in the previous build map
        if (fReport.isPersonalBuild() && fReport.isDependencyBuild()) {

            IBuildMapHandle buildMapHandle = getBuildMapService().getBuildMapHandle(bf.getVersionable().getItemId(),
                    fReport.getBuildDefinition().getItemId());
            if (buildMapHandle == null) {
                // We don't have a dependency list...
                ds = new DependencySet(Arrays.asList(getDependencySetService().buildSelfDependencyForBFile(bf)));
                exit("getDependencySet(1)");
                return ds;
            }

            // Fetches input files from the build map
            ds = DependencySetUtil.createDependencySetFromBuildMap(buildMapHandle, fBuildMapService);

            // Replace the dependencies on changed files
            List<IInputBuildFile> physicalDependencies = ds.getPhysicalDependencies();

            // Replacements are collected first and applied after the loop, so the list is not
            // modified while it is being iterated.
            ArrayList<IBuildFile> toRemove = new ArrayList<IBuildFile>();
            ArrayList<IInputBuildFile> toAdd = new ArrayList<IInputBuildFile>();

            for (IInputBuildFile physicalDependency : physicalDependencies) {
                if (physicalDependency.getFile() != null && fReport.getAllChangedFilesUUID().contains(physicalDependency.getFile().getItemId())) {
                    // Make sure we're not trying to re-set a deleted file
                    if (fReport.getAllFilesUUIDByChange(FileChangeReason.DELETED_FILE).contains(physicalDependency.getFile().getItemId()))
                        continue;

                    // A change detected
                    IVersionableHandle versionableHandle = physicalDependency.getFile();

                    IComponentHandle componentHandle = SourceControlUtility.resolveComponentInWorkspace(getSCMService(), fReport.getWorkspace(),
                            versionableHandle);

                    // A changed dependency whose component cannot be resolved stops the analysis;
                    // the message names its SCM location or, when that is empty, its item UUID.
                    if (componentHandle == null) {
                        String name = physicalDependency.getSCMLocation();
                        // Couldn't confirm component associated with the file
                        throw new TeamRepositoryException(NLS.bind(Messages.BuildableFilesGenerator_UNABLE_TO_RETRIEVE_COMPONENT_FOR_FILE, new String[] {
                                name != null && name.length() > 0 ? name : physicalDependency.getFile().getItemId().getUuidValue(),
                                Integer.toString(0) }));

                    }

                    IConfigurationUtility configurationUtility = getConfigUtility(componentHandle);

                    // The calculator follows the same z/OS versus ibmi split as elsewhere; when
                    // the factory has none for the platform a DependencySetException is thrown.
                    String platform = fReport.getPlatform().equals(IZosPlatformObject.class) ? "zos" : "ibmi";
                    IPhysicalDependencyCalculator physicalDependencyCalculator = PhysicalDependencyCalculatorFactory.getInstance()
                            .getPhysicalDependencyCalculator(platform);
                    if (physicalDependencyCalculator == null) {
                        throw new DependencySetException(NLS.bind(Messages.EnterpriseBuildAnalyzer_54, platform));
                    }
                    physicalDependencyCalculator.setSystemDefinitionService(fSystemDefinitionService);
                    physicalDependencyCalculator.setRepositoryItemService(fRepositoryItemService);
                    physicalDependencyCalculator.setScmService(fSCMService);

                    IVersionable v = (IVersionable) configurationUtility.fetchCompleteItem(versionableHandle);

                    // The new dependency keeps the old build file name and dependency type and
                    // uses the personal prefix.
                    IInputBuildFile updatedPhysicalDependency = physicalDependencyCalculator.createPhysicalDependencyWithType(bf,
                            physicalDependency.getBuildFile(), v, physicalDependency.getType(), configurationUtility,
                            VersionableCacheUtility.getVersionableCacheUtility(), fReport.getPersonalPrefix());

                    // Set file as a replacement
                    toRemove.add(physicalDependency);
                    toAdd.add(updatedPhysicalDependency);

                }
            }

            // removeAll then addAll moves the replaced entries to the end of the list.
            if (toRemove.size() > 0) {
                physicalDependencies.removeAll(toRemove);
                physicalDependencies.addAll(toAdd);
            }

        } else {
            ds = createDependencySet(bf);
        }

        // In subset builds with more than one dependency, each dependency's non-archived resource
        // definition for the report platform is added to the build components.
        if (fReport.isSubsetBuild() && ds.getPhysicalDependencies().size() > 1) {
            for (IInputBuildFile file : ds.getPhysicalDependencies()) {
                if (file.getResourceDefinitionUUID() != null) {
                    IResourceDefinition resDef = (IResourceDefinition) fSystemDefinitionService.findSystemDefinitionComplete(file
                            .getResourceDefinitionUUID().getUuidValue(), null, IResourceDefinition.ITEM_TYPE);
                    if (resDef != null && !resDef.isArchived() && EnterpriseBuildUtils.verifySystemDefinitionPlatform(resDef, fReport.getPlatform())) {
                        updateBuildComponents(resDef);
                    }
                }
            }
        }

        exit("getDependencySet");

        return ds;
    }

    /**
     * Passes the per-run configuration utility cache and the no-dependency cache to the service,
     * so both persist across files until cleanUp.
     */
    protected IDependencySet createDependencySet(IBuildableFile bf) throws TeamRepositoryException {

        enter("createDependencySet");
        IDependencySet ds = getDependencySetService().buildDependencySetWithLoggingForBFile(bf, fReport.getWorkspace(),
                fReport.getManagedBuildProperties(), fCachedConfigurationUtilities, fFilesNoDependencyCache);

        exit("createDependencySet");

        return ds;

    }

    // Get a new configuration utility only if it hasn't been created before for this build engine process
    protected IConfigurationUtility getConfigUtility(IComponentHandle componentHandle) throws TeamRepositoryException {

        // Returns one utility per component handle. The map is recreated when cleanUp has set it
        // to null, so calls after cleanUp still work.
        IConfigurationUtility configUtil = null;
        if (fCachedConfigurationUtilities == null) {
            fCachedConfigurationUtilities = new HashMap<IComponentHandle, IConfigurationUtility>();
        } else {
            configUtil = fCachedConfigurationUtilities.get(componentHandle);
        }

        if (configUtil == null) {
            configUtil = new ConfigurationUtility(componentHandle, getSCMService(), getServerSideVersionedContentService(), fReport.getWorkspace(),
                    getRepositoryItemService());
            fCachedConfigurationUtilities.put(componentHandle, configUtil);
        }

        return configUtil;
    }

    // Lets the platform analyzer add the search path components of the translator
    protected void addSearchPathComponents(ITranslator translator) throws TeamRepositoryException {

        // Same factory choice and error mapping as doComputeOutputsInfo; the message carries the
        // translator name.
        try {
            IEnterpriseBuildPlatformAnalyzer plaformAnalyzer = fReport.getPlatform().equals(IZosPlatformObject.class) ? EnterpriseAnalyzerFactory
                    .getInstance().getAnalyzer("zos") : EnterpriseAnalyzerFactory.getInstance().getAnalyzer("ibmi");

            if (plaformAnalyzer != null)
                plaformAnalyzer.addSearchPathComponents(fReport, translator, getSystemDefinitionService());
            else
                throw new TeamRepositoryException(Messages.EnterpriseBuildAnalyzer_58 + translator.getName());

        } catch (ClassNotFoundException e) {
            throw new TeamRepositoryException(Messages.EnterpriseBuildAnalyzer_58 + translator.getName(), e);
        }
    }

    /*
     * Removes unnecessary translator calls if build runs in preview mode
     */
    
    protected List<ITranslatorEntry> getTranslatorsToRun(ILanguageDefinition langDef) throws TeamRepositoryException {
        // Outside preview the language definition's own list is returned unchanged.
        List<ITranslatorEntry> translators = langDef.getTranslators();

        if (!fReport.isPreview()) {
            return translators;
        }

        // In preview the result has one slot per entry, in the same order, with null for each
        // skipped conditional call. Example: entries A unconditional, A conditional, B
        // conditional, B conditional give A, null, B, null.
        List<ITranslatorEntry> newList = new ArrayList<ITranslatorEntry>(translators.size());
        List<String> nonConditionalUUIDs = new ArrayList<String>(translators.size());

        // First pass on the translator entries collects the UUIDs of all the
        // non-conditional calls in the list of translators
        for (ITranslatorEntry entry : translators) {
            if (entry.getCondition() == null || entry.getCondition().isEmpty()) {
                String kind = entry.getKind();
                String uuidString = ZERO_LENGTH_STRING;
                if ("com.ibm.team.enterprise.systemdefinition.entry.translator".equals(kind)) {
                    uuidString = entry.getValue();
                } else if ("com.ibm.team.enterprise.systemdefinition.entry.substitution_variable".equals(kind)) {

                    String propertyName = getPropertyName(entry.getValue());
                    String propertyValue = (String) fReport.getManagedBuildProperties().get(propertyName);
                    if (propertyValue == null) {
                        throw new MissingTranslatorPropertyException(langDef.getName(), propertyName, fReport.getBuildDefinition().getId());
                    }
                    uuidString = propertyValue;
                }

                if (uuidString != null && !uuidString.isEmpty())
                    nonConditionalUUIDs.add(uuidString);
            }
        }

        // Second pass keeps each conditional call only once and only if no
        // non-conditional call runs the same translator; skipped entries are added as null
        List<String> conditionalUUIDs = new ArrayList<String>(translators.size());
        for (ITranslatorEntry entry : translators) {

            if (entry.getCondition() != null && !entry.getCondition().isEmpty()) {
                String kind = entry.getKind();
                String uuidString = ZERO_LENGTH_STRING;
                if ("com.ibm.team.enterprise.systemdefinition.entry.translator".equals(kind)) {
                    uuidString = entry.getValue();
                } else if ("com.ibm.team.enterprise.systemdefinition.entry.substitution_variable".equals(kind)) {

                    String propertyName = getPropertyName(entry.getValue());
                    String propertyValue = (String) fReport.getManagedBuildProperties().get(propertyName);
                    if (propertyValue == null) {
                        throw new MissingTranslatorPropertyException(langDef.getName(), propertyName, fReport.getBuildDefinition().getId());
                    }
                    uuidString = propertyValue;
                }

                // A conditional entry is skipped when its UUID is empty, already kept by an
                // earlier conditional entry, or run unconditionally elsewhere in the list.
                if (uuidString == null || uuidString.isEmpty() || conditionalUUIDs.contains(uuidString) || nonConditionalUUIDs.contains(uuidString)) {
                    newList.add(null); // ignored
                } else {
                    conditionalUUIDs.add(uuidString);
                    newList.add(entry);
                }

            }
            // non-conditional precede over conditional
            else {
                newList.add(entry);
            }
        }

        return newList;

    }

    protected String getPropertyName(String s) {
        enter("getPropertyName - " + s);
        // Null passes through unchanged.
        if (s == null) {
            exit("getPropertyName(1) - " + s);
            return s;
        }

        // Trims, then strips a leading ${ and a trailing } independently. Example: " ${my.prop} "
        // gives my.prop, and my.prop} also gives my.prop.
        s = s.trim();
        if (s.startsWith("${")) {
            s = s.substring(2);
        }

        if (s.endsWith("}")) {
            s = s.substring(0, s.length() - 1);
        }

        exit("getPropertyName(2) - " + s);
        return s;

    }

    // Common to all analyzers

    private IScmService fSCMService;
    
    /**
     * Each service getter resolves its service through the shared locator on first call and keeps
     * it on the instance; code that reads one of these private fields directly sees null until its
     * getter has run once.
     */
    protected IScmService getSCMService() throws TeamRepositoryException {
        if (fSCMService == null) {
            fSCMService = (IScmService) fServicesLocator.getService(IScmService.class);
        }
        return fSCMService;
    }

    private IServerSideVersionedContentService fServerSideVersionedContentService;

    protected IServerSideVersionedContentService getServerSideVersionedContentService() throws TeamRepositoryException {
        if (fServerSideVersionedContentService == null) {
            fServerSideVersionedContentService = (IServerSideVersionedContentService) fServicesLocator
                    .getService(IServerSideVersionedContentService.class);
        }
        return fServerSideVersionedContentService;
    }

    private ISystemDefinitionModelService fSystemDefinitionService; 

    protected ISystemDefinitionModelService getSystemDefinitionService() throws TeamRepositoryException {
        if (fSystemDefinitionService == null) {
            fSystemDefinitionService = (ISystemDefinitionModelService) fServicesLocator.getService(ISystemDefinitionModelService.class);
        }
        return fSystemDefinitionService;
    }

    private IBuildMapService fBuildMapService; 

    protected IBuildMapService getBuildMapService() throws TeamRepositoryException {
        if (fBuildMapService == null) {
            fBuildMapService = (IBuildMapService) fServicesLocator.getService(IBuildMapService.class);
        }
        return fBuildMapService;
    }

    private IRepositoryItemService fRepositoryItemService;

    protected IRepositoryItemService getRepositoryItemService() throws TeamRepositoryException {
        if (fRepositoryItemService == null) {
            fRepositoryItemService = (IRepositoryItemService) fServicesLocator.getService(IRepositoryItemService.class);
        }
        return fRepositoryItemService;
    }

    private IEnterpriseBuildPreprocessService fPreprocService;

    /**
     * Declared final, so subclasses cannot replace the service used for the per-file abandonment
     * polling.
     */
    protected final IEnterpriseBuildPreprocessService getPreprocessService() throws TeamRepositoryException {
        if (fPreprocService == null) {
            fPreprocService = (IEnterpriseBuildPreprocessService) fServicesLocator.getService(IEnterpriseBuildPreprocessService.class);
        }
        return fPreprocService;
    }

    private IDependencySetServerService fDependencySetService;

    protected IDependencySetServerService getDependencySetService() throws TeamRepositoryException {
        if (fDependencySetService == null) {
            fDependencySetService = (IDependencySetServerService) fServicesLocator.getService(IDependencySetServerService.class);
        }
        return fDependencySetService;
    }

    private IQueryService fQueryService;

    protected IQueryService getQueryService() throws TeamRepositoryException {
        if (fQueryService == null) {
            fQueryService = (IQueryService) fServicesLocator.getService(IQueryService.class);
        }
        return fQueryService;
    }

    private IInternalTeamBuildService fInternalBuildService;

    protected IInternalTeamBuildService getInternalBuildService() throws TeamRepositoryException {
        if (fInternalBuildService == null) {
            fInternalBuildService = (IInternalTeamBuildService) fServicesLocator.getService(IInternalTeamBuildService.class);
        }
        return fInternalBuildService;
    }

    private IContentService fContentService;
	protected IContentService getContentService() throws TeamRepositoryException { 
		if (fContentService == null) { 
			fContentService = (IContentService) fServicesLocator.getService(IContentService.class); 
		} 
		return fContentService; 
	}

	/**
	 * Debug trace marker: + followed by the runtime class simple name and the method, e.g.
	 * +FullSubsetAnalyzer.getProject.
	 */
	protected void enter(String methodName) {
		logger.debug("+" + this.getClass().getSimpleName() + "." + methodName);
	}

	/**
	 * Matching - marker on exit; some callers pass a suffixed name such as getDependencySet(1) to
	 * tell early returns apart.
	 */
	protected void exit(String methodName) {
		logger.debug("-" + this.getClass().getSimpleName() + "." + methodName);
	}

}
