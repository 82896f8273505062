/*
 * Server-side packaging service that turns a packaging build definition, and optionally a set of
 * work items, into a queued package build, and works out which build outputs those work items
 * stand for. The public createPackage* entry points run a process advisor operation whose run step
 * calls doPackageWorkItemsWithoutProcess or doPackageWithoutProcess; these add summary work item
 * and packaging properties and then call requestBuild. Output discovery starts in
 * getOutputsInternal, which walks each work item's change sets against build maps. The results are
 * then merged with linked buildable files, impacted files, extension results and obsolete outputs
 * into a map keyed by data set name. getWorkItemPackagingSummary2 renders that map as an XML tree
 * of nodes grouped by work item. State shared between calls is a per-thread versionable cache
 * enabled for the length of a summary or output call, three lazily built output queries, and a
 * flag recording that extension services were bound.
 */
package com.ibm.team.enterprise.packaging.service;

import com.ibm.team.build.common.BuildItemFactory;
import com.ibm.team.build.common.TeamBuildException;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.common.model.IBuildRequest;
import com.ibm.team.build.common.model.query.IBaseBuildEngineQueryModel;
import com.ibm.team.build.internal.common.ITeamBuildRequestService;
import com.ibm.team.enterprise.automation.common.helper.ValidationHelper;
import com.ibm.team.enterprise.automation.common.internal.summary.NodeFactory;
import com.ibm.team.enterprise.automation.common.internal.summary.SummaryNode;
import com.ibm.team.enterprise.automation.common.internal.summary.WorkItemNode;
import com.ibm.team.enterprise.automation.common.summary.INode;
import com.ibm.team.enterprise.automation.common.summary.IOutputNode;
import com.ibm.team.enterprise.automation.common.summary.ISummaryNode;
import com.ibm.team.enterprise.automation.common.util.PropertyParser;
import com.ibm.team.enterprise.build.buildmap.common.IBuildMapService;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMapHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.OutputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.query.BaseBuildMapQueryModel;
import com.ibm.team.enterprise.build.buildmap.common.model.util.BuildFileComparator;
import com.ibm.team.enterprise.build.buildmap.common.model.util.BuildMapQueries;
import com.ibm.team.enterprise.build.buildmap.compatability.util.BuildMapConversionUtil;
import com.ibm.team.enterprise.build.common.IBuildUtility;
import com.ibm.team.enterprise.build.common.Messages;
import com.ibm.team.enterprise.buildmap.common.IBuildFile;
import com.ibm.team.enterprise.buildmap.common.IInput;
import com.ibm.team.enterprise.buildmap.common.util.BuildMapUtil;
import com.ibm.team.enterprise.buildmap.service.internal.BuildMapService;
import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.common.EnterpriseThreadCache;
import com.ibm.team.enterprise.common.utils.StringMatcher;
import com.ibm.team.enterprise.internal.build.preprocess.service.EnterpriseHFSBuild;
import com.ibm.team.enterprise.internal.packaging.service.PackagingOutputsExtensionFactory;
import com.ibm.team.enterprise.internal.process.common.AdditionalProcessDataParameter;
import com.ibm.team.enterprise.internal.process.common.RequireWorkItemStatesProcessDataParameter;
import com.ibm.team.enterprise.jfs.commons.sdk.StorageUtil;
import com.ibm.team.enterprise.packaging.common.IPackagingService;
import com.ibm.team.enterprise.packaging.common.process.IProcessConstants;
import com.ibm.team.enterprise.packaging.common.util.Output;
import com.ibm.team.enterprise.process.common.IAdditionalProcessDataParameter;
import com.ibm.team.enterprise.services.common.utils.ConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.IConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.Utils;
import com.ibm.team.enterprise.services.common.utils.VersionableCacheUtility;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinitionHandle;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.foundation.common.internal.util.Dates;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IImpersonationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Besides serving the packaging interface, the instance is handed to every packaging outputs
 * extension as its context (the trailing "this" argument in doGetChangeSetAndLinkedOutputs), so
 * the extension context methods must stay usable while output collection is in progress.
 */
public class PackagingService extends AbstractService implements IPackagingService, IPackagingOutputsExtensionContext {

    /**
     * Used only when building HFS labels: the separator is inserted between directory and member
     * unless the directory already ends with it, so "/u/app/" plus "prog" gives "/u/app/prog"
     * rather than "/u/app//prog".
     */
    public static final String FILE_SEPARATOR_ZOS = "/"; //$NON-NLS-1$
    /**
     * Separator for getPathSegments; String.split takes a regular expression, and this single
     * character has no special meaning there, so the path is split on each literal slash.
     */
    private static final String SLASH = "/"; //$NON-NLS-1$

    /**
     * Prefix that getItem puts in front of a bare component identifier so that Location.location
     * can parse it as an item location URI; identifiers that already start with it are left
     * unchanged.
     */
    private static final String COMPONENT_OID_PREFIX = "itemOid/com.ibm.team.scm.Component/"; //$NON-NLS-1$
    /**
     * Serves two purposes: the starting capacity of BuildMapNodeFinder's text buffer, and the
     * exact length getItem checks before adding COMPONENT_OID_PREFIX to an identifier.
     */
    private static final int UUID_LEN = 23;

    /**
     * SAX handler that gathers the character data of elements whose qualified name equals
     * nodeName. Text from several characters() callbacks, and from several matching elements, is
     * appended to the same buffer, so callers read one concatenated value. The storage lookups use
     * value.length() > 0 as the sign that the element was present and non-empty, and then use the
     * value as a revision identifier.
     */
    private class BuildMapNodeFinder extends DefaultHandler {
    	
    	final String nodeName;
    	final StringBuilder value;
    	/**
    	 * True between the start and end tags of a matching element; characters() keeps text only
    	 * while it is set, so text outside the node is ignored.
    	 */
    	boolean insideNode;

    	public BuildMapNodeFinder(String nodeName) {
			this.nodeName = nodeName;
			this.value = new StringBuilder(UUID_LEN);
		}

    	@Override
    	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
    		// Matching is on qName, the prefixed form such as "buildmap:outputsRevision", not on
    		// localName, so a document that binds the same namespace to a different prefix would
    		// not match.
    		if (qName.equals(nodeName)) {
    			insideNode = true;
    		}
    	}

    	@Override
    	public void endElement(String uri, String localName, String qName) throws SAXException {
    		// Only the closing tag with the same qualified name ends collection; nested elements
    		// of other names inside the node do not reset the flag, so their text is collected
    		// too.
    		if (insideNode && qName.equals(nodeName)) {
    			insideNode = false;
    		}
    	}

    	@Override
    	public void characters(char[] ch, int start, int length) throws SAXException {
    		// SAX may deliver one text node in several chunks, which is why each chunk is appended
    		// rather than assigned.
    		if (insideNode) {
    			value.append(ch, start, length);
    		}
    	}
    }

    // Used to optimize the perf of querying back IVersionable
    // thru the scm service. 
    private class ConfigutationUtilCache {
        /**
         * Workspace given to every ConfigurationUtility this cache builds; it can be null, as when
         * getOutputs passes a null workspace into getOutputsInternal.
         */
        IWorkspace workspace;
        /**
         * One configuration utility per component, created on the first request for that component
         * and reused for every later change in the same work item pass.
         */
        ItemHandleAwareHashMap<IComponentHandle, IConfigurationUtility> cache;
        /**
         * The three services are looked up together on the first cache miss; a null scmService
         * means none of them has been fetched yet, so a cache that is never missed never touches
         * the service registry.
         */
        IScmService scmService;
        IServerSideVersionedContentService serverSideVersionedContentService;
        IRepositoryItemService repositoryItemService;

        ConfigutationUtilCache(IWorkspace workspace) {
            this.workspace = workspace;
            this.cache = new ItemHandleAwareHashMap<IComponentHandle, IConfigurationUtility>();
        }

        /**
         * Returns the cached utility for the component or creates one bound to this cache's
         * workspace. Example: the first call for component C builds and stores a utility; a second
         * call for C returns that same object with no service lookups.
         */
        IConfigurationUtility getConfigUtil(IComponentHandle componentHandle) {
            IConfigurationUtility util = cache.get(componentHandle);
            if (util == null) {
                if (scmService == null) {
                    scmService = (IScmService) getService(IScmService.class);
                    serverSideVersionedContentService = (IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class);
                    repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                }
                util = new ConfigurationUtility(componentHandle, scmService, serverSideVersionedContentService, workspace, repositoryItemService);
                cache.put(componentHandle, util);
            }
            return util;
        }
    }

    /**
     * Pairs a linked buildable file with the work item that linked it. equals and hashCode look
     * only at the versionable's item id, so two instances for the same file from different work
     * items are equal, and a set built from them keeps a single entry per file.
     */
    public class BuildableFileOutput {

        private int fWorkItemNumber;
        private String fWorkItemUUID;
        private IVersionableHandle fVersionableHandle;

        public BuildableFileOutput(int workItemNumber, String workItemUUID, IVersionableHandle versionableHandle) {
            setWorkItemNumber(workItemNumber);
            setWorkItemUUID(workItemUUID);
            setVersionableHandle(versionableHandle);
        }

        public void setWorkItemNumber(int workItemNumber) {
            this.fWorkItemNumber = workItemNumber;
        }

        public int getWorkItemNumber() {
            return fWorkItemNumber;
        }

        public void setVersionableHandle(IVersionableHandle versionableHandle) {
            this.fVersionableHandle = versionableHandle;
        }

        public IVersionableHandle getVersionableHandle() {
            return this.fVersionableHandle;
        }

        public void setWorkItemUUID(String workItemUUID) {
            this.fWorkItemUUID = workItemUUID;
        }

        public String getWorkItemUUID() {
            return this.fWorkItemUUID;
        }

        /**
         * Hash on the item id alone, matching equals, which ignores the work item fields and the
         * versionable's state.
         */
        @Override
        public int hashCode() {
            return fVersionableHandle.getItemId().hashCode();
        }

        /**
         * Uses sameItemId, so two different states of the same file are equal here.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof BuildableFileOutput) {
                return fVersionableHandle.sameItemId(((BuildableFileOutput) o).fVersionableHandle);
            }
            return false;
        }

    }

    // Set once the services required by the packaging outputs extensions have been looked up and bound.
    private Boolean extensionServicesRegistered = Boolean.FALSE;
 	
    /**
     * Package from WorkItems - new API.
     * 
     * @param workItemHandles
     *            the workitems
     * @param packagingBuildDefinitionHandle
     *            The package build definition
     * @param packagingProperties
     *            Properties from process UI configuration
     * @param newBuildProperties
     *            Properties from request dialog
     * @param deletedBuildProperties
     *            Properties from request dialog
     * @return IObjectsResponse
     * @throws TeamRepositoryException
     *             if an operation fails
     */
    public IObjectsResponse createPackageFromWorkItems3(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle packagingBuildDefinitionHandle, final IBuildProperty[] packagingProperties,
            final IBuildProperty[] newBuildProperties, final IBuildProperty[] deletedBuildProperties) throws TeamRepositoryException 
    {
        // Runs first so that a packaging definition built on an old dependency build template is
        // rejected before any property parsing, process advice or build request happens.
        checkForDeprecatedTemplate(packagingBuildDefinitionHandle);
        
        // Discover which kind of packaging will be performed
        Boolean includeWorkItemChildren = Boolean.FALSE;
        // Both flags default to false and are set from the caller's packaging properties; a later
        // entry with the same name overrides an earlier one, and any value other than a
        // case-insensitive "true" parses as false.
        Boolean includeImpactedObjects = Boolean.FALSE;
        // Assumes packagingProperties is non-null; createPackageFromWorkItems2 always passes a
        // two-element array here.
        for (int i=0; i < packagingProperties.length; i++)
        {
            if( packagingProperties[i].getName().equals("team.package.common.includeChildrenWorkitem") ) {
                // get prop called include children
                includeWorkItemChildren = Boolean.parseBoolean(packagingProperties[i].getValue());
            }
            else if ( packagingProperties[i].getName().equals("team.enterprise.packaging.includeImpactedObjects") ) {
            	// get prop called include impacted 
            	includeImpactedObjects = Boolean.parseBoolean(packagingProperties[i].getValue());
            }
        }
        
        // Override the includeImpacteds property if we are told to prohibit it
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // The package definition is read to honour the prohibit property; that property wins over
        // whatever the caller asked for.
        IBuildDefinition packageDefinition = (IBuildDefinition) repositoryItemService.fetchItem(packagingBuildDefinitionHandle, IRepositoryItemService.COMPLETE);
        // getPropertyValue falls back to null when the property is absent, and
        // Boolean.parseBoolean(null) is false, so a missing property leaves the caller's choice in
        // force.
        Boolean omitImpactedProperty = Boolean.parseBoolean(packageDefinition.getPropertyValue("team.enterprise.packaging.prohibitImpactedObjects", null)); //$NON-NLS-1$ 
        if (omitImpactedProperty == true) {
            includeImpactedObjects = false;
        }
        
        // Response returned to the caller; the operation's run step fills it only when a summary
        // work item was produced, otherwise its client objects stay unset.
        final IObjectsResponse response = ProcessCommon.createObjectsResponse();
        ValidationHelper.validateNotNull("packagingBuildDefinitionHandle", packagingBuildDefinitionHandle); //$NON-NLS-1$
        // The project area is needed to obtain the server process that evaluates the request
        // package operation.
        IProjectArea projectArea = getProjectArea(packagingBuildDefinitionHandle);
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        final IServerProcess serverProcess = processService.getServerProcess(projectArea);
        // The caller's original selection is kept apart from the expanded list so that both can be
        // recorded on the build request as separate properties.
        final IWorkItemHandle[] selectedWorkItemHandles = workItemHandles;
        // When children are included this expands the list recursively through parent links;
        // otherwise the caller's array is returned as is.
        final IWorkItemHandle[] allWorkItemHandles = collectWorkItemHandles(workItemHandles, includeWorkItemChildren); 
        // Operation data for process advisors carrying the definition, the expanded work item list
        // and the children and impacted-object flags, with a packaging-specific message provider
        // for work item state checks.
        final IAdditionalProcessDataParameter data = new RequireWorkItemStatesProcessDataParameter(packagingBuildDefinitionHandle, allWorkItemHandles, true, false,
                false, includeWorkItemChildren, false, includeImpactedObjects, new PackagingRequireWorkItemStatesMessageProvider(), null);

        // The process runs its advice for the operation id and process area and then invokes run;
        // preconditions that fail stop the request before any build is queued.
        serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.teamz.deployment.requestPackage", data, getProcessArea(packagingBuildDefinitionHandle)) { //$NON-NLS-1$
            public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                // getOperationData returns the data passed to the constructor above, so the same
                // advisor parameter object travels into the build property assembly.
                final IWorkItemHandle resultWorkItem = doPackageWorkItemsWithoutProcess(allWorkItemHandles, selectedWorkItemHandles, packagingBuildDefinitionHandle, packagingProperties, newBuildProperties,
                        deletedBuildProperties, (IAdditionalProcessDataParameter)getOperationData());
                if (resultWorkItem != null) {
                    response.setClientObjects(new Object[] { resultWorkItem });
                }
                return null;
            }

            // The actions reported for this operation are the request package actions declared in
            // IProcessConstants.
            public String[] getActions() {
                return IProcessConstants.REQUEST_PACKAGE_OPERATION_ACTION;
            }
        });
        
        return response;
    }

    /**
     * Throws when the source build definition named by the packaging definition is an old-style
     * dependency build. Repository errors during the lookup are swallowed, so only a positive
     * detection blocks the request; a null handle skips the check altogether.
     */
    private void checkForDeprecatedTemplate(IBuildDefinitionHandle packagingBuildDefinitionHandle) throws TeamRepositoryException
    {
        // If the packager template (suffix 'template') is built on top of 
        // (and thus the build properties have the UUID of) an old dependency build 
        // template, it will not work.
        if (packagingBuildDefinitionHandle != null)
        {
            boolean foundDeprecated = false;
            try
            {
                IRepositoryItemService repositoryItemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
                IBuildDefinition packageDefinition = (IBuildDefinition) repositoryItemSvc.fetchItem(packagingBuildDefinitionHandle, IRepositoryItemService.COMPLETE);
                if (packageDefinition != null)
                {
                    // The z/OS-specific property is read first and the common property is used
                    // only when the first is missing.
                    IBuildProperty buildUUID = packageDefinition.getProperty("team.package.zos.buildDefinition.uuid"); // checked first, falling back to the common property //$NON-NLS-1$
                    if (buildUUID == null) {
                        buildUUID = packageDefinition.getProperty("team.package.common.buildDefinition.uuid"); //$NON-NLS-1$
                    }
                    // A missing or empty UUID means there is no source build definition to
                    // inspect, so foundDeprecated stays false.
                    if (buildUUID != null && buildUUID.getValue() != null && !buildUUID.getValue().isEmpty()) 
                    {
                        // The handle is created without a state id, so the fetch returns the
                        // current state of the source build definition.
                        IBuildDefinitionHandle sourceBuildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(buildUUID.getValue()), null);
                        IBuildDefinition sourceBuildDefinition = (IBuildDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(sourceBuildDefinitionHandle, IRepositoryItemService.COMPLETE);
                        // foundDeprecated is only set when the source definition was fetched and
                        // IBuildUtility reports it as an old dependency build.
                        foundDeprecated = (sourceBuildDefinition != null) && IBuildUtility.isOldDependencyBuild(sourceBuildDefinition);
                    }
                }
            }
            catch (TeamRepositoryException e)
            {
                // ignore it and proceed
            }
            // Thrown outside the try so that this exception is not caught by the repository
            // exception handler above.
            if (foundDeprecated)
            {
                throw new TeamRepositoryException(Messages.DEPRECATED_TEMPLATE_NOT_SUPPORTED);
            }
        }
    }
    
    /**
     * Package from WorkItems - new API.
     * 
     * @param workItemHandles
     *            the workitems
     * @param packagingBuildDefinitionHandle
     *            The package build definition
     * @param includeWorkItemChildren
     *            Indicates whether workitem's children should be considered for packaging.
     * @param includeShiplist
     *            Shiplist to include since last successful package.
     * @param excludeShiplist
     *            Shiplist to exclude since last successful package.
     * @param containerMappings
     *            Map between the containers in the source system and the target systems.
     * @param workItemPackaging
     *            Indicates whether work item packaging is performed.
     * @param timestamp
     *            Timestamp to compare with modified date when work item packaging is not performed.
     * @return IObjectsResponse
     * @throws TeamRepositoryException
     *             if an operation fails
     */
    public IObjectsResponse createPackageFromWorkItems2(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle packagingBuildDefinitionHandle, boolean includeWorkItemChildren,
            String includeShiplist, String excludeShiplist, String containerMappings, boolean workItemPackaging, String timestamp)
            throws TeamRepositoryException {
        // These two entries become the packagingProperties that createPackageFromWorkItems3 and
        // doPackageWorkItemsWithoutProcess scan. Example: includeWorkItemChildren true and
        // workItemPackaging false give the values "true" and "false".
        IBuildProperty[] internalProperties = new IBuildProperty[2];
        internalProperties[0] = BuildItemFactory.createBuildProperty("team.package.common.includeChildrenWorkitem", Boolean.toString(includeWorkItemChildren));
        internalProperties[1] = BuildItemFactory.createBuildProperty("team.package.common.workItemPackaging", Boolean.toString(workItemPackaging)); // note property is either "true" or "false"

        // Request properties added to the build. Null arguments are skipped, while empty strings
        // are still added, so the old API's "" arguments produce three properties with empty
        // values.
        List<IBuildProperty> newProperties = new ArrayList<IBuildProperty>();
        if ( includeShiplist != null )
            newProperties.add(BuildItemFactory.createBuildProperty("team.package.common.include.binaries", includeShiplist));

        if ( excludeShiplist != null )
            newProperties.add(BuildItemFactory.createBuildProperty("team.package.common.exclude.binaries", excludeShiplist));
            
        // The mapping between source and target containers goes to the build under the restore
        // mapping property.
        if ( containerMappings != null )
            newProperties.add(BuildItemFactory.createBuildProperty("team.package.restore.mapping", containerMappings));

        // The timestamp is only passed on when work item packaging is not performed.
        if ( workItemPackaging == false && timestamp != null )
            newProperties.add(BuildItemFactory.createBuildProperty("team.package.common.packageBinariesSinceTimestamp", timestamp));

        // No deleted properties are passed on this path.
        return createPackageFromWorkItems3(workItemHandles, 
                                                packagingBuildDefinitionHandle, internalProperties, (newProperties.toArray(new IBuildProperty[0])), null);
    }

    /**
     * Package from WorkItems - old API.
     * 
     * @param workItemHandles
     *            the workitems
     * @param packagingBuildDefinitionHandle
     *            The package build definition
     * @param includeWorkItemChildren
     *            Indicates whether workitem's children should be considered for packaging.
     * @return IObjectsResponse
     * @throws TeamRepositoryException
     *             if an operation fails
     */
    public IObjectsResponse createPackageFromWorkItems(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle packagingBuildDefinitionHandle, boolean includeWorkItemChildren)
            throws TeamRepositoryException {
        // Old-API adapter: work item packaging is on, so the empty timestamp is never added, while
        // the include, exclude and mapping properties are added with empty values.
        IObjectsResponse response = createPackageFromWorkItems2(workItemHandles,
                packagingBuildDefinitionHandle, includeWorkItemChildren, "", "", "", true, ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        return response;
    }

    /**
     * {@inheritDoc}
     */
    public IObjectsResponse createPackage(IBuildDefinitionHandle packagingBuildDefinitionHandle, IBuildProperty[] newAndModifiedBuildProperties) throws TeamRepositoryException {
        // Unlike the work item variants, this path does no deprecated-template check and no
        // property scanning before entering the process operation.
        final IObjectsResponse response = ProcessCommon.createObjectsResponse();
        ValidationHelper.validateNotNull("packagingBuildDefinitionHandle", packagingBuildDefinitionHandle); //$NON-NLS-1$
        IProjectArea projectArea = getProjectArea(packagingBuildDefinitionHandle);
        IProcessServerService processService = (IProcessServerService)getService(IProcessServerService.class);
        IServerProcess serverProcess = processService.getServerProcess(projectArea);
        // The operation has no advisor data, so advisors see only the operation id and process
        // area.
        serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.teamz.deployment.requestPackage", null, getProcessArea(packagingBuildDefinitionHandle)) { //$NON-NLS-1$
            public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                // The response is filled inside run with the build request and, when one exists,
                // the summary work item.
                doPackageWithoutProcess(packagingBuildDefinitionHandle, newAndModifiedBuildProperties, response);
                return null;
            }
            
            public String[] getActions() {
            	return IProcessConstants.REQUEST_PACKAGE_OPERATION_ACTION;
            }
        });
        return response;
    }

    /**
     * Builds the property list for a work item package request and queues the build. A result work
     * item report is created unless the process configuration disables it; when present it records
     * the inputs before the request and the build result after it. Returns the summary work item,
     * or null when reports are disabled.
     */
    private IWorkItemHandle doPackageWorkItemsWithoutProcess(IWorkItemHandle[] allWorkItemHandles, IWorkItemHandle[] selectedWorkItemHandles,
            IBuildDefinitionHandle packageBuildDefinitionHandle, IBuildProperty[] properties, IBuildProperty[] newProperties, IBuildProperty[] deletedProperties, IAdditionalProcessDataParameter operationData)
            throws TeamRepositoryException {
        
        // Discover which type of package this will be and whether to include impacted objects
        Boolean workItemPackaging = false;
        // These are re-read from the properties because only the property array, not the parsed
        // flags, is passed through the process operation.
        Boolean includeImpactedObjects = false;
        // Both names are checked on every entry with independent if statements, so one property
        // cannot satisfy both tests.
        for (int i=0; i < properties.length; i++) {
            if( properties[i].getName().equals("team.package.common.workItemPackaging") ) { //$NON-NLS-1$
                // get prop workItemPackaging
                workItemPackaging = Boolean.parseBoolean(properties[i].getValue());
            }
            if ( properties[i].getName().equals("team.enterprise.packaging.includeImpactedObjects")) { //$NON-NLS-1$
            	// get prop to include impacted objects
            	includeImpactedObjects = Boolean.parseBoolean(properties[i].getValue());
            }
        }

        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IBuildDefinition packageBuildDefinition = (IBuildDefinition) repositoryItemService.fetchItem(packageBuildDefinitionHandle, IRepositoryItemService.COMPLETE);

        // Override the includeImpactedObjects property if we are told to prohibit it
        Boolean omitImpactedProperty = Boolean.parseBoolean(packageBuildDefinition.getPropertyValue("team.enterprise.packaging.prohibitImpactedObjects", null)); //$NON-NLS-1$ 
        // Repeats the prohibit override from createPackageFromWorkItems3 so that the value written
        // to the build request matches what the advisors saw.
        if (omitImpactedProperty == true) {
            includeImpactedObjects = false;
        }
        
        // verify that an active build engine supports the build definition
        if (!isDefinitionSupported(packageBuildDefinition)) {
            // Fails before creating any report or request when no active build engine lists this
            // definition as supported.
            throw new TeamRepositoryException(NLS.bind(com.ibm.team.enterprise.internal.packaging.service.nls.Messages.PackagingService_Message_51E, packageBuildDefinition.getId()));
        }
        
        // build additional properties
        WorkItemReport workItemReport = createWorkItemReport(getProjectArea(packageBuildDefinitionHandle));
        List<IWorkItem> workItems = null;
        // When the report is enabled, the work items are resolved in the small profile and
        // recorded as inputs together with the package definition.
        if (workItemReport != null) {
            IWorkItemServer workItemService = ((IWorkItemServer) getService(IWorkItemServer.class));
            workItems = (List<IWorkItem>) workItemService.getAuditableCommon().resolveAuditables(Arrays.asList(allWorkItemHandles), IWorkItem.SMALL_PROFILE, null);
            workItemReport.reportInputs(workItems);
            // A second complete fetch of the same definition, this one for the report's inputs.
            IBuildDefinition buildDefinition = (IBuildDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(packageBuildDefinitionHandle, IRepositoryItemService.COMPLETE);
            workItemReport.reportInputs(buildDefinition);
        }
        List<IBuildProperty> additionalProperties = new ArrayList<IBuildProperty>();
        // Caller-supplied properties come first; the service properties below are appended after
        // them.
        if (newProperties != null) {
	        for (IBuildProperty newProperty : newProperties) {
	            additionalProperties.add(newProperty);
	        }
        }
        // Records the package definition UUID on the request.
        IBuildProperty property = BuildItemFactory.createBuildProperty("team.deploy.packageDefinitionUUID", packageBuildDefinition.getItemId().getUuidValue());
        additionalProperties.add(property);
        additionalProperties.add(BuildItemFactory.createBuildProperty("team.package.common.workitem.option", Boolean.toString(true)));
        // The empty shiplist flag is the inverse of workItemPackaging: a non-work-item package
        // asks for an empty work item shiplist.
        additionalProperties.add(BuildItemFactory.createBuildProperty("team.package.common.generate.empty.workitem.shiplist", Boolean.toString(!workItemPackaging)));
        additionalProperties.add(BuildItemFactory.createBuildProperty("team.enterprise.packaging.packageWorkitems.option", Boolean.toString(true))); //$NON-NLS-1$
        additionalProperties.add(BuildItemFactory.createBuildProperty("team.enterprise.packaging.includeImpactedObjects", Boolean.toString(includeImpactedObjects))); //$NON-NLS-1$
        // The full expanded list and the user's original selection are serialized with
        // PropertyParser so that the build can tell children added by expansion from items picked
        // directly.
        additionalProperties.add(BuildItemFactory.createBuildProperty("team.enterprise.packaging.packagedWorkitems", PropertyParser.toString(allWorkItemHandles))); //$NON-NLS-1$
        additionalProperties.add(BuildItemFactory.createBuildProperty("team.enterprise.packaging.selectedWorkitems", PropertyParser.toString(selectedWorkItemHandles))); //$NON-NLS-1$
        // The requesting user's UUID is taken from the authenticated contributor of this service
        // call.
        additionalProperties.add(BuildItemFactory.createBuildProperty("team.enterprise.packaging.userUUID", getAuthenticatedContributor().getItemId().getUuidValue())); //$NON-NLS-1$
        if (workItemReport != null) {
            // The summary work item's id and UUID let the build and
            // addSkippedImpactsToSummaryWorkItem find the report later.
            additionalProperties.add(BuildItemFactory.createBuildProperty("team.enterprise.packaging.summaryWorkItemId", Integer.toString(workItemReport.getResultWorkItem().getId()))); //$NON-NLS-1$
            additionalProperties.add(BuildItemFactory.createBuildProperty("team.enterprise.packaging.summaryWorkItemUUID", workItemReport.getResultWorkItem().getItemId().getUuidValue())); //$NON-NLS-1$
        }
        
        // The caller's deleted properties are forwarded unchanged.
        IBuildRequest request = requestBuild(packageBuildDefinition, additionalProperties.toArray(new IBuildProperty[0]), deletedProperties);

        // requestBuild returns null when the response carries no client item; that is treated as a
        // failed request.
        if (request == null) {
            throw new TeamRepositoryException(com.ibm.team.enterprise.internal.packaging.service.nls.Messages.PackagingService_Message_50E);
        }

        if (workItemReport != null) {
            // The report links the summary work item to the new build result.
            workItemReport.reportOutputs(request.getBuildResult());
        }

        // Callers put this work item into the response only when it is non-null.
        if (workItemReport != null) {
            return workItemReport.getResultWorkItem();
        } else {
            return null;
        }
    }

    /**
     * True only when the build definition's internal template id property equals the IBM i
     * dependency template id; the property is read without a null check.
     */
    private boolean isIBMiBuildTemplate(IBuildDefinition definition) {
        String template = definition.getProperty("com.ibm.team.build.internal.template.id").getValue(); //$NON-NLS-1$
        return template.equals("com.ibm.team.enterprise.ibmi.build.dependency.template"); //$NON-NLS-1$
    }

    /**
     * True only for the older z/OS dependency template id; getWorkItemPackagingSummary2 uses this
     * to pick the teamz workspace property name.
     */
    private boolean isOldZOSTemplate(IBuildDefinition definition) {
        String template = definition.getProperty("com.ibm.team.build.internal.template.id").getValue(); //$NON-NLS-1$
        return template.equals("com.ibm.teamz.build.dependency.template"); //$NON-NLS-1$
    }

    /**
     * Queues a package build from the definition and the caller's properties with no work item
     * processing, then places the request, and the summary work item when one exists, into the
     * response.
     */
    private void doPackageWithoutProcess(IBuildDefinitionHandle packageBuildDefinitionHandle, IBuildProperty[] newAndModifiedBuildProperties, IObjectsResponse response) throws TeamRepositoryException {
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IBuildDefinition packageBuildDefinition = (IBuildDefinition) repositoryItemService.fetchItem(packageBuildDefinitionHandle, IRepositoryItemService.COMPLETE);

        List<IBuildProperty> requestBuildProperties = new ArrayList<IBuildProperty>();
        if (newAndModifiedBuildProperties != null) {
            // A null property array is allowed and simply adds nothing.
            Collections.addAll(requestBuildProperties, newAndModifiedBuildProperties);
        }
        // build additional outputs
        WorkItemReport workItemReport = createWorkItemReport(getProjectArea(packageBuildDefinitionHandle));
        // With the report enabled, the package definition is recorded as its input and the summary
        // work item id and UUID are added to the request.
        if (workItemReport != null) {
            workItemReport.reportInputs(packageBuildDefinition);
            // add properties
            requestBuildProperties.add(BuildItemFactory.createBuildProperty("team.enterprise.packaging.summaryWorkItemId", Integer.toString(workItemReport.getResultWorkItem().getId()))); //$NON-NLS-1$
            requestBuildProperties.add(BuildItemFactory.createBuildProperty("team.enterprise.packaging.summaryWorkItemUUID", workItemReport.getResultWorkItem().getItemId().getUuidValue())); //$NON-NLS-1$
        }
        
        // Null deleted properties: this path never removes definition properties.
        IBuildRequest request = requestBuild(packageBuildDefinition, requestBuildProperties.toArray(new IBuildProperty[requestBuildProperties.size()]), null);

        if (request == null) {
            throw new TeamRepositoryException(com.ibm.team.enterprise.internal.packaging.service.nls.Messages.PackagingService_Message_50E);
        }

        // Stays null when the report is disabled, which selects the one-element response below.
        IWorkItem summaryWorkItem = null;
        if (workItemReport != null) {
            workItemReport.reportOutputs(request.getBuildResult());
            summaryWorkItem = workItemReport.getResultWorkItem();
        }

        // The client sees the request first and the summary work item second when both exist.
        if (summaryWorkItem != null) {
            response.setClientObjects(new Object[] { request, summaryWorkItem });
        } else {
            response.setClientObjects(new Object[] { request });
        }
    }

    /**
     * Queues a build of the definition with the given property overrides and removals through the
     * team build request service, and returns the first client item of the response as the build
     * request, or null if there is none.
     */
    private IBuildRequest requestBuild(IBuildDefinitionHandle buildDefinitionHandle, IBuildProperty[] newAndModifiedBuildProperties, IBuildProperty[] deletedProperties) throws TeamRepositoryException  {
        // Perform the package request
        ITeamBuildRequestService teamBuildRequestService = (ITeamBuildRequestService) getService(ITeamBuildRequestService.class);
        IItemsResponse requestResponse = teamBuildRequestService.requestBuild(buildDefinitionHandle, newAndModifiedBuildProperties, deletedProperties, true, false);
        return (IBuildRequest) requestResponse.getFirstClientItem();
    }

    /**
     * Get the ProjectArea for the specified build definition
     * 
     * @param buildDefinitionHandle
     *            the buid definition handle
     * @return IProjectArea for the specified build def
     * @throws IllegalArgumentException
     * @throws TeamRepositoryException
     */
    protected IProjectArea getProjectArea(IBuildDefinitionHandle buildDefinitionHandle) throws IllegalArgumentException, TeamRepositoryException {
        // Three fetches are chained: the build definition, then its owning process area, then that
        // area's project area.
        ValidationHelper.validateNotNull("buildDefinitionHandle", buildDefinitionHandle); //$NON-NLS-1$
        IRepositoryItemService repoService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IBuildDefinition buildDef = (IBuildDefinition) repoService.fetchItem(buildDefinitionHandle, IRepositoryItemService.COMPLETE);
        IProcessArea processArea = (IProcessArea) repoService.fetchItem(buildDef.getProcessArea(), IRepositoryItemService.COMPLETE);
        return (IProjectArea) repoService.fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.enterprise.packaging.common.IPackagingService#getWorkItemPackagingSummary(com.ibm.team.workitem.common.model.IWorkItemHandle[], boolean,
     * com.ibm.team.build.common.model.IBuildDefinition)
     */
    public String getWorkItemPackagingSummary(IWorkItemHandle[] workItemHandles, final boolean includeChildren, IBuildDefinition packageDefinition) throws TeamRepositoryException {
    	String[] properties = new String[2];
    	properties[0] = Boolean.toString(includeChildren);
    	properties[1] = "false"; // do not include impacted objects
    	return getWorkItemPackagingSummary2(workItemHandles, properties, packageDefinition);
    }
    
    /**
     * Builds the XML summary of outputs per work item. properties[0] is the include-children flag
     * and properties[1] the include-impacted flag, so the array must hold at least two entries. A
     * missing source build definition produces a summary containing one error node instead of an
     * exception. The non-recursive path labels outputs directly; the recursive path walks the
     * child work item tree.
     */
    public String getWorkItemPackagingSummary2(IWorkItemHandle[] workItemHandles, String[] properties, IBuildDefinition packageDefinition) throws TeamRepositoryException {
    	
    	// Boolean.parseBoolean treats null and anything except a case-insensitive "true" as false.
    	Boolean includeChildren = Boolean.parseBoolean(properties[0]); 
    	Boolean includeImpactedObjects = Boolean.parseBoolean(properties[1]);

    	// Same precedence as in checkForDeprecatedTemplate: the z/OS property first, the common
    	// property as fallback.
    	IBuildProperty buildUUIDProperty = packageDefinition.getProperty("team.package.zos.buildDefinition.uuid"); // checked first, falling back to the common property
        if ( buildUUIDProperty == null ) buildUUIDProperty = packageDefinition.getProperty("team.package.common.buildDefinition.uuid"); //$NON-NLS-1$

        String buildUUID = buildUUIDProperty.getValue();
        // Handle without a state id, so the fetch below reads the current definition.
        IBuildDefinitionHandle buildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(buildUUID), null);
        IBuildDefinition buildDefinition = null;
        // ItemNotFoundException is handled by returning a one-node summary; other repository
        // errors propagate to the caller.
        try {
            buildDefinition = (IBuildDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(buildDefinitionHandle,
                    IRepositoryItemService.COMPLETE);
        } catch (ItemNotFoundException e) {
        	// create a node indicating the error
            ISummaryNode node = new SummaryNode(""); //$NON-NLS-1$
            // The single child is a work item node with no work item and an explanatory message as
            // its label.
            node.addChild(new WorkItemNode(node, null, com.ibm.team.enterprise.internal.packaging.service.nls.Messages.PackagingService_0));

        	// return the XML representation of the summary node
            String xmlContent = null;
            try {
                xmlContent = NodeFactory.getInstance().toXML(node);
            } catch (Exception e2) {
                throw new TeamRepositoryException(e2);
            }
            return xmlContent;
        }
        // The two template generations keep the workspace UUID under different property names,
        // hence the switch below.
        boolean oldStyle = isOldZOSTemplate(buildDefinition);

        String workspaceUUID;
        if (oldStyle) {
            workspaceUUID = buildDefinition.getProperty("teamz.scm.workspaceUUID").getValue(); //$NON-NLS-1$
        }
        else {
            workspaceUUID = buildDefinition.getProperty("team.enterprise.scm.workspaceUUID").getValue(); //$NON-NLS-1$
        }
        // The workspace is fetched in full and later passed to the configuration utilities that
        // resolve file states.
        IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(workspaceUUID), null);
        IWorkspace workspace = (IWorkspace) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);

        // Override the includeImpactedObjects property if we are told to prohibit it
        Boolean omitImpactedProperty = Boolean.parseBoolean(packageDefinition.getPropertyValue("team.enterprise.packaging.prohibitImpactedObjects", null)); //$NON-NLS-1$ 
        // The prohibit property on the package definition overrides the caller's impacted-objects
        // flag, as on the request path.
        if (omitImpactedProperty == true) {
            includeImpactedObjects = false;
        }

        // Clients whose foundation configuration is older than 5.0.2 receive deletions marked in
        // the label text instead of relying on the node's deletion flag.
        boolean addDeletionToLabel = !isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int[] { 5, 0, 2 }); //$NON-NLS-1$
        
        // create the root node
        ISummaryNode summaryNode = NodeFactory.getInstance().createSummaryNode();

        // The finally block clears the thread cache whether or not it was enabled, so a cache left
        // from earlier work on this thread is also discarded.
        try {
        	// enable the thread cache subcache for lifetime of this call 
            if (buildDefinition != null && !Boolean.parseBoolean(buildDefinition.getPropertyValue("team.enterprise.packaging.noPreprocessorCache", null))) { //$NON-NLS-1$
	            // Enabling the subcache makes getVersionableCacheUtility hand out a caching
	            // utility stored in the thread cache for the rest of this call.
	            EnterpriseThreadCache.init();
	            EnterpriseThreadCache.enableSubcache(IPackagingService.class.getName());
            }
            // Without children, outputs of all selected work items are gathered in one pass;
            // otherwise recursivelyCollectChildren descends through the parent link hierarchy.
            if (!includeChildren) {
		        // Compile the list of outputs for the work items.
		        Map<String, INode> wiNodes = new HashMap<String, INode>();
		        IWorkItemServer workItemService = (IWorkItemServer) getService(IWorkItemServer.class);
		        // Resolved in the small profile; findNode compares these work items' ids against
		        // the work item numbers carried by outputs.
		        List<IWorkItem> workItems = (List<IWorkItem>) workItemService.getAuditableCommon().resolveAuditables(Arrays.asList(workItemHandles), IWorkItem.SMALL_PROFILE, null);
		        // Decides which label format the loop below uses for non-HFS outputs.
		        boolean isIBMiTemplate = isIBMiBuildTemplate(buildDefinition);
		        Map<String, List<Output>> outputs;
	            try {
	                // A null build request means skipped-impact notes are not gathered or written
	                // to a summary work item on this path.
	                outputs= doGetChangeSetAndLinkedOutputs(workItems, buildUUID, oldStyle, isIBMiTemplate, includeImpactedObjects, workspace, packageDefinition, null);
	            } catch (TeamRepositoryException e) {
	                // for this error, make just a single node to show the reason
	                if (e.getMessage().startsWith("CRJZZ0956E")) { //$NON-NLS-1$
	                	// For errors whose message starts with that id, the summary is reduced to
	                	// a single work item node showing the message, and that XML is returned
	                	// instead of an exception.
	                	NodeFactory.getInstance().createWorkItemNode(summaryNode, e.getMessage());
	                    log(e.getMessage());
		            	// return the XML representation of the summary node
		                try {
		                    return NodeFactory.getInstance().toXML(summaryNode);
		                } catch (Exception e2) {
		                    throw new TeamRepositoryException(e2);
		                }
	                }
	                else {
	                    // Any other repository failure propagates unchanged.
	                    throw e;
	                }
	            }
		        // Outputs arrive grouped by data set name; each output node is placed under its
		        // owning work item regardless of data set.
		        Set<String> keySet = outputs.keySet();
		        for (String pds : keySet) {
		            List<Output> pdsOutputs = outputs.get(pds);
		        	for (Output output : pdsOutputs) {
		                // get the label for the outputs node
		                String label;
		                // Label formats by case. HFS: directory, then "/" if the directory is
		                // non-empty and does not already end with one, then member, e.g. "/u/app"
		                // and "prog" give "/u/app/prog". IBM i: "LIB1/PGM1 OBJTYPE(T)". With a
		                // member: "HLQ.LOAD(PGM1)". Sequential or member-less: the data set name
		                // alone, e.g. "HLQ.DATA.SEQ".
		                if (output.isHFS()) {
		                    StringBuilder buf = new StringBuilder();
		                    buf.append(output.getDataSetName());
		                    if ( (output.getDataSetName().length() > 0)  && 
		                          !(output.getDataSetName().endsWith(FILE_SEPARATOR_ZOS)) ) {
		                       buf.append('/');
		                    }
		                    buf.append(output.getMember());
		                    label = buf.toString();
		                } else if (isIBMiTemplate) {
		                	label = output.getDataSetName() + "/" + output.getMember() + " OBJTYPE(" + output.getOutputType() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		                } else if (output.getMember().length() > 0) {
		                    label = output.getDataSetName() + "(" + output.getMember() + ")";  //$NON-NLS-1$ //$NON-NLS-2$
		                } else {
		                    label = output.getDataSetName();
		                }
	
		                // if this is a deletion and we're dealing with old clients, tweak the label
		                if (addDeletionToLabel && output.isDeletion()) {
		                    // The deletion message wraps the label so older clients can see that
		                    // the entry is a deletion.
		                    label = NLS.bind(com.ibm.team.enterprise.internal.packaging.service.nls.Messages.PackagingService_RESOURCE_DELETION, label);
		                }
	
		                // Find or create the node for the owning work item.
		                INode parentNode = findNode(wiNodes, output.getWorkItem(), workItems, summaryNode);
	
		                // Create the output node underneath it.
		                NodeFactory.getInstance().createOutputNode(parentNode, label, output.isDeletion(), output.getDeployType(), output.isExactMatch());
		            }
		        }
		        // Ensures every selected work item gets a node even when it produced no outputs;
		        // findNode returns the existing node for those that already have one.
		        for (IWorkItem workItem : workItems) {
		        	findNode(wiNodes, Integer.toString(workItem.getId()), workItems, summaryNode);
		        }
            }
            else {
		    	// recursive packaging
		        Map<String, INode> wiNodes = new HashMap<String, INode>();
		        Set<Output> outputs = new HashSet<Output>();
		        
		        // The shared wiNodes map and outputs set carry state between recursion levels so
		        // that each work item and each output is placed once.
		        recursivelyCollectChildren(workItemHandles, summaryNode, buildUUID, workspace, oldStyle, isIBMiBuildTemplate(buildDefinition), includeImpactedObjects, wiNodes, outputs, packageDefinition);
		        
		        // In the recursive path the deletion text is added afterwards by walking the
		        // finished tree, because nodes can be replaced during the walk.
		        if (addDeletionToLabel) {
		            tweakDeletionLabelsForOldClients(summaryNode);
		        }
            }
        } finally {
        	// disable the cache
	        EnterpriseThreadCache.clear();
        }
        
        // sort outputs files so that the deletion records are last, per work item
        Collections.sort(summaryNode.getChildren(), new Comparator<INode>() {
            // Top-level nodes, one per work item plus any additional-outputs node, are ordered by
            // label.
            public int compare(INode object1, INode object2) {
                return object1.getLabel().compareTo(object2.getLabel());
            }
        });
        // Inside each top-level node, output nodes that are not deletions come first and deletions
        // last; ties, and any pair that is not two outputs, are ordered by label. Only these first
        // two levels are sorted.
        for (INode node : summaryNode.getChildren()) {
            Collections.sort(node.getChildren(), new Comparator<INode>() {
                public int compare(INode object1, INode object2) {
                    if (object1.getType() == INode.Type.OUTPUT && object2.getType() == INode.Type.OUTPUT) {
                        boolean object1Deletion = ((IOutputNode) object1).isDeletion();
                        boolean object2Deletion = ((IOutputNode) object2).isDeletion();
                        if (object1Deletion != object2Deletion) {
                            if (object1Deletion) {
                                return 1;
                            } else {
                                return -1;
                            }
                        }
                    }
                    return object1.getLabel().compareTo(object2.getLabel());
                }
            });
        }
        // return the XML representation of the summary node
        String xmlContent = null;
        try {
            // Any serialization failure surfaces as a TeamRepositoryException wrapping the cause.
            xmlContent = NodeFactory.getInstance().toXML(summaryNode);
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }

        return xmlContent;
    }

    /**
     * Depth-first walk that wraps the label of every deletion output node in the deletion message;
     * a null node ends that branch.
     */
    private void tweakDeletionLabelsForOldClients(INode node) {
        if (node == null) {
            return;
        }
        if (node.getType() == INode.Type.OUTPUT && ((IOutputNode) node).isDeletion()) {
            node.setLabel(NLS.bind(com.ibm.team.enterprise.internal.packaging.service.nls.Messages.PackagingService_RESOURCE_DELETION, node.getLabel()));
        }
        if (node.hasChildren()) {
            for (INode kid : node.getChildren()) {
                tweakDeletionLabelsForOldClients(kid);
            }
        }
    }
    
    /**
     * Summary builder for one level of the work item tree. Outputs of these work items are placed
     * under their work item nodes, and an output already seen at a higher level is either ignored
     * or moved by removing the old node and creating a new one. Then each work item's children are
     * processed with that work item's node as parent.
     */
    private void recursivelyCollectChildren(IWorkItemHandle[] workItemHandles, INode parentNode, String buildUUID, IWorkspace workspace, boolean oldStyle, boolean isIBMiTemplate, boolean includeImpactedObjects, Map<String, INode> wiNodes, Set<Output> outputs, IBuildDefinition packageDefinition) throws TeamRepositoryException {
	    // Compile the list of outputs for the work items.
    	IWorkItemServer workItemService = (IWorkItemServer) getService(IWorkItemServer.class);
        // Handles at this level are resolved in the small profile so their ids can be matched by
        // findNode.
        List<IWorkItem> workItems = (List<IWorkItem>) workItemService.getAuditableCommon().resolveAuditables(Arrays.asList(workItemHandles), IWorkItem.SMALL_PROFILE, null);
        // A null build request here as well, so skipped-impact notes are not written from the
        // summary path.
        Map<String, List<Output>> outputsFromWorkitems = doGetChangeSetAndLinkedOutputs(workItems, buildUUID, oldStyle, isIBMiTemplate, includeImpactedObjects, workspace, packageDefinition, null);
        
        // "outputs" holds the outputs already seen at higher levels of the work item hierarchy.
        Set<String> keySet = outputsFromWorkitems.keySet();
        for (String pds : keySet) {
            List<Output> pdsOutputs = outputsFromWorkitems.get(pds);
	    	for (Output output : pdsOutputs) {
	            // get the label for the outputs node
	            String label;
	            if (output.isHFS()) {
	                StringBuilder buf = new StringBuilder();
	                buf.append(output.getDataSetName());
	                // In this path the separator is added whenever the directory does not end with
	                // "/", including an empty directory, so "" and "prog" give "/prog".
	                if ( !(output.getDataSetName().endsWith(FILE_SEPARATOR_ZOS)) ) {
	                   buf.append('/');
	                }
	                buf.append(output.getMember());
	                label = buf.toString();
	            } else if (isIBMiTemplate) {
	            	label = output.getDataSetName() + "/" + output.getMember() + " OBJTYPE(" + output.getOutputType() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	            } else if (output.getMember().length() > 0) {
	                label = output.getDataSetName() + "(" + output.getMember() + ")";  //$NON-NLS-1$ //$NON-NLS-2$
	            } else {
	                label = output.getDataSetName();
	            }
	
	            // First sighting: the output goes under its owning work item, or under the
	            // additional-outputs node when it carries no work item number.
	            if (!outputs.contains(output)) {
	                // Find or create the node for the owning work item.
	                INode pNode = findNode(wiNodes, output.getWorkItem(), workItems, parentNode);
		            // create output node under workitem node
		            NodeFactory.getInstance().createOutputNode(pNode, label, output.isDeletion(), output.getDeployType(), output.isExactMatch());
	            } else {
	            	// output seen before: are we replacing the old node with a new one, or creating nothing?
	            	boolean replace = false;
	            	// A deletion seen before replaces the earlier entry only if a node with the
	            	// same label already exists somewhere in the tree.
	            	if (output.isDeletion()) {
	            		replace = findExistingNode(wiNodes.values(), label) != null;
	            	} else { // not a deletion
	            		// A non-deletion carrying a work item always replaces the earlier node, so
	            		// the output ends up under the deepest work item that claims it.
	            		if (output.getWorkItem() != null && !output.getWorkItem().isEmpty()) { // output comes from a work item
	            			replace = true;
	            		} else {
		            		// A non-deletion without a work item (for example an impacted output)
		            		// replaces only an earlier deletion node with the same label, turning
		            		// it back into a package entry.
		            		INode node = findExistingNode(wiNodes.values(), label);
		            		if (node instanceof IOutputNode) {
		            			if (((IOutputNode) node).isDeletion()) {
		            				replace = true;
		            			}
		            		}
	            		}
	            	}
	            	if (replace) {
	                    // The old node with this label is removed before the new one is created,
	                    // so one label appears once.
	                    deletePreviousOutputNode(wiNodes.values(), label);
		                // Find or create the node for the owning work item.
		                INode pNode = findNode(wiNodes, output.getWorkItem(), workItems, parentNode);
		            	NodeFactory.getInstance().createOutputNode(pNode, label, output.isDeletion(), output.getDeployType(), output.isExactMatch());
		            }
	            }
            }
        }
        // Remember the outputs seen so far, then walk over the work items to check for children
        for (List<Output> nextOutputs : outputsFromWorkitems.values()){
            // The seen-set is updated only after this whole level is placed, so work items on the
            // same level do not count as seen for one another.
            outputs.addAll(nextOutputs); 
        }
        for (IWorkItem workItem : workItems) {
            // Children are found through parent links in which this work item is the link target.
            IWorkItemHandle[] children = findChildren(workItem);
            // Creates the work item's node even when it has no outputs, so its children hang under
            // it in the tree.
            INode node = findNode(wiNodes, Integer.toString(workItem.getId()), workItems, parentNode); 
            // Recursion stops at work items without children.
            if ( children.length > 0 ) {
            	recursivelyCollectChildren(children, node, buildUUID, workspace, oldStyle, isIBMiTemplate, includeImpactedObjects, wiNodes, outputs, packageDefinition);
            }
        }
    }
    
    /**
     * Removes the first output node with the given label found among the children of the given
     * nodes. Non-output children are searched recursively; a removal at the top level stops the
     * search.
     */
    private void deletePreviousOutputNode(Collection<INode> parentNodes, String label) {
    	INode nodeFound = null;
    	for (INode pNode : parentNodes) {
	    	List<INode> nodes = pNode.getChildren();
	    	for (INode node : nodes) {
	    		// Output nodes are leaves for this search; only non-output nodes are descended
	    		// into.
	    		if (node instanceof IOutputNode) {
	        		if (node.getLabel().equals(label)) {
	        			nodeFound = node;
	        			break;
	            	}
	    		} else {
	    			if (node.getChildren() != null) {
	    				deletePreviousOutputNode(node.getChildren(), label);
	    			}
	    		}
	    	}
	    	if (nodeFound != null) {
		    	nodes.remove(nodeFound);
		    	return;
	    	}
    	}
    }
    
    /**
     * Returns the first output node with the given label under the given nodes, searching
     * non-output nodes recursively, or null when none matches.
     */
    private INode findExistingNode(Collection<INode> parentNodes, String label) {
    	INode nodeFound = null;
    	for (INode pNode : parentNodes) {
	    	List<INode> nodes = pNode.getChildren();
	    	for (INode node : nodes) {
	    		if (node instanceof IOutputNode) {
	        		if (node.getLabel().equals(label)) {
	        			nodeFound = node;
	        			break;
	            	}
	    		} else {
	    			if (node.getChildren() != null) {
	    				nodeFound = findExistingNode(node.getChildren(), label);
	    			}
	    		}
	    	}
	    	if (nodeFound != null) {
		    	return nodeFound;
	    	}
    	}
    	return null;
    }
    
    /**
     * Looks up or creates the summary node for a work item number. Example: "123" not yet in
     * wiNodes and a work item with id 123 in the list gives a new work item node under parentNode,
     * stored under "123". A null or empty number gives the shared additional-outputs node, cached
     * under that key. A number matching no listed work item returns null and caches nothing.
     */
    private INode findNode(Map<String, INode> wiNodes, String workItemNumber, List<IWorkItem> workItems, INode parentNode) {
        INode node = wiNodes.get(workItemNumber);
        if (node == null) {
        	// HashMap accepts a null key, so outputs with a null number and with an empty number
        	// get separate additional-outputs nodes.
        	if (workItemNumber != null && !workItemNumber.isEmpty()) {
                // see if we are dealing with a real work item
                for (IWorkItem wi : workItems) {
                	if ( workItemNumber.equals(Integer.toString(wi.getId())) ) {
                        node = NodeFactory.getInstance().createWorkItemNode(parentNode, wi);
		                wiNodes.put(workItemNumber, node);
		                break;
                	}
                }
            } else {
            	// the outputs do not belong to a work item
                node = NodeFactory.getInstance().createAdditionalOutputsNode(parentNode);
                wiNodes.put(workItemNumber, node);
            }
        }
        return node;
    }
    
    // Retrieve the direct child workitem nodes of the specified workitem node.
    private IWorkItemHandle[] findChildren(IWorkItemHandle workItemHandle) throws TeamRepositoryException {
        // Links of the parent link type are searched with this work item as target; each link's
        // source is taken as a child.
        IReference reference = IReferenceFactory.INSTANCE.createReferenceToItem(workItemHandle);
        ILink[] links = ((ILinkService) getService(ILinkService.class)).findAuditableLinksByNamesByTarget(new String[] { "com.ibm.team.workitem.linktype.parentworkitem" }, reference); //$NON-NLS-1$

        // Sized for the worst case where every link source is an item reference.
        List<IWorkItemHandle> children = new ArrayList<IWorkItemHandle>(links.length);
        for (ILink link : links) {
            IReference linkReference = link.getSourceRef();
            // Sources that are not item references are skipped, so only repository work items
            // count as children.
            if (linkReference.isItemReference()) {
                children.add((IWorkItemHandle) ((IItemReference) linkReference).getReferencedItem());
            }
        }
        return children.toArray(new IWorkItemHandle[children.size()]);
    }

    // Check whether the given workitems were specified to be recursively packaged.
    // And if so, also return their child workitems.
    private IWorkItemHandle[] collectWorkItemHandles(IWorkItemHandle[] workItemHandles, boolean includeWorkItemChildren) throws TeamRepositoryException {
        // With children excluded, the caller's array is returned unchanged, so duplicates in it
        // are kept.
        if (!includeWorkItemChildren) {
            return workItemHandles;
        }
        // A set collects the whole tree so that a work item reached more than once appears once;
        // the result order is the set's iteration order, not the input order.
        Set<IWorkItemHandle> workItemHandleSet = new ItemHandleAwareHashSet();
        recursivelyCollectChildren(workItemHandles, workItemHandleSet);
        return workItemHandleSet.toArray(new IWorkItemHandle[workItemHandleSet.size()]);
    }

    // Recursively collect the child workitems of the given workitems.
    private void recursivelyCollectChildren(IWorkItemHandle[] workItemHandles, Set<IWorkItemHandle> workItemHandleSet) throws TeamRepositoryException {
        // Depth-first: each handle is added, then its children are collected before the next
        // sibling.
        for (IWorkItemHandle workItemHandle : workItemHandles) {
            workItemHandleSet.add(workItemHandle);
            IWorkItemHandle[] children = findChildren(workItemHandle);
            if (children.length > 0) {
                recursivelyCollectChildren(children, workItemHandleSet);
            }
        }
    }

    /**
     * Returns the given work items and all their descendants serialized by PropertyParser; the
     * given items themselves are part of the result.
     */
    public String getChildrenWorkItems(IWorkItemHandle[] workItemHandles) throws TeamRepositoryException {
        String childrenWorkItemString = null;
        Set<IWorkItemHandle> childrenWorkItemHandleSet = new ItemHandleAwareHashSet();
        recursivelyCollectChildren(workItemHandles, childrenWorkItemHandleSet);
        IWorkItemHandle[] childrenWorkItemsArray = childrenWorkItemHandleSet.toArray(new IWorkItemHandle[childrenWorkItemHandleSet.size()]);
        childrenWorkItemString = new String(PropertyParser.toString(childrenWorkItemsArray));
        return childrenWorkItemString;
    }

    /**
     * Returns all of the outputs associated with the specified workitems in the context of the specified build definition.
     * 
     * @param workItems
     *            List<IWorkItem>
     * @param buildUUID
     *            UUID of the build definition
     * @param isIBMiTemplate
     *            Is it IBMI package
     * @return the set of outputs
     * @throws TeamRepositoryException
     *             if an error occurs
     * @deprecated This variant considers neither deleted outputs nor linked buildable files.
     */
    @Deprecated
    public Set<Output> getOutputs(List<IWorkItem> workItems, String buildUUID, boolean oldStyle, boolean isIBMiTemplate, boolean includeImpactedObjects ) throws TeamRepositoryException {
        
        // The set gathers outputs to package across every work item; there is no deletion tracking
        // on this path.
        Set<Output> outputs = new HashSet<Output>();

        Map<UUID, FailedMember> failedMembers = new HashMap<UUID, FailedMember>();
        Map<UUID, IWorkItem> parasiteWorkItems = new HashMap<UUID, IWorkItem>();
        boolean isSkipOutputStateCheck = false;
        // Called with no workspace, no package definition, no deletion set, no build request and
        // no property filters, with the state check enforced and parasite detection off.
        getOutputsInternal(workItems, UUID.valueOf(buildUUID), oldStyle, isIBMiTemplate, includeImpactedObjects, isSkipOutputStateCheck, null, null, outputs, 
                null, failedMembers, null, false, parasiteWorkItems, null);
        // Throws when any changed file's state did not match its build map.
        checkFailedMembers(failedMembers);
        checkParasiteWorkItems(parasiteWorkItems);
        return outputs;
    }

    /**
     * Get outputs from ChangeSets
     * 
     * @throws TeamRepositoryException
     */
    public Map<String, List<Output>> getChangeSetAndLinkedOutputs(List<IWorkItem> workItems, String buildUUID, boolean oldStyle, boolean isIBMiTemplate, boolean includeImpactedObjects,
                                    IWorkspace workspace, IBuildDefinition packageDefinition) throws TeamRepositoryException {
        // Same as the variant with a build request, passing null, so skipped-impact notes are not
        // written.
        return getChangeSetAndLinkedOutputs2(workItems, buildUUID, oldStyle, isIBMiTemplate, includeImpactedObjects, workspace, packageDefinition, null);
    }

    /** 
     * Get outputs from ChangeSets
     * @throws TeamRepositoryException
     */
    public Map<String, List<Output>> getChangeSetAndLinkedOutputs2(List<IWorkItem> workItems, String buildUUID, boolean oldStyle, boolean isIBMiTemplate, boolean includeImpactedObjects,
            IWorkspace workspace, IBuildDefinition packageDefinition, IBuildRequest buildRequest) throws TeamRepositoryException {

    	// The thread cache is enabled unless the package definition sets the no-preprocessor-cache
    	// property, and is cleared in finally even if it was never enabled.
    	try {
	        // enable the thread cache subcache for lifetime of this call 
	        if (packageDefinition != null && !Boolean.parseBoolean(packageDefinition.getPropertyValue("team.enterprise.packaging.noPreprocessorCache", null))) { //$NON-NLS-1$
		        EnterpriseThreadCache.init();
		        EnterpriseThreadCache.enableSubcache(IPackagingService.class.getName());
	        }
	        return doGetChangeSetAndLinkedOutputs(workItems, buildUUID, oldStyle, isIBMiTemplate, includeImpactedObjects, workspace, packageDefinition, buildRequest);
    	} finally {
	        EnterpriseThreadCache.clear();
    	}
    }

    /**
     * Core output computation. Order matters: changed files are scanned first, then linked
     * buildable files are merged, failed state checks are raised, version ids resolved, extensions
     * run, and finally deletions are filtered and merged. Returns outputs keyed by data set name,
     * with deletions included as Output entries marked as deletions.
     */
    private Map<String, List<Output>> doGetChangeSetAndLinkedOutputs(List<IWorkItem> workItems, String buildDefinitionUUID, boolean oldStyle, boolean isIBMiTemplate, boolean includeImpactedObjects,
            IWorkspace workspace, IBuildDefinition packageDefinition, IBuildRequest buildRequest) throws TeamRepositoryException {

        // This initial map is passed to updatePDSToOutputList, which fills it in place and returns
        // it.
        Map<String, List<Output>> pdsOutputsMap = new HashMap<String, List<Output>>();
      
        
        // The outputsToDelete set is for old member names that should be deleted.  It could be 
        // null if the old member names should not be deleted.  In that case, any found 
        // outputs to delete shall be ignored and no error or backend action taken re them.
        Set<Output> outputsToDelete = null;
        boolean deleteObsoleteOutputs = false;
        boolean isSkipOutputStateCheck = false;

        if (packageDefinition != null) {
            // Deletion of obsolete outputs is opt-in through the package definition; without a
            // workspace it is switched off, because file states cannot be resolved.
            deleteObsoleteOutputs = Boolean.parseBoolean(packageDefinition.getPropertyValue("team.enterprise.packaging.deleteObsoleteOutputs", "false")); //$NON-NLS-1$ //$NON-NLS-2$
            if (deleteObsoleteOutputs && workspace == null) {
                log("getOutputs2() workspace is null so deleting outputs is disabled"); //$NON-NLS-1$
                deleteObsoleteOutputs = false;
            }

            // With the skip flag, a state mismatch against the build map still packages the
            // outputs as inexact matches and does not record a failed member.
            isSkipOutputStateCheck = Boolean.parseBoolean(packageDefinition.getPropertyValue("team.enterprise.packaging.skipoutputstatecheck", "false")); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // A non-null outputsToDelete is the signal, for every helper below, that deletions are
        // wanted.
        if (deleteObsoleteOutputs) {
            outputsToDelete = new HashSet<Output>();
        }
        
        // The failedMembers map accumulates the files that failed to have their outputs included 
        // in the package because of the wrong file state having been found.
        Map<UUID, FailedMember> failedMembers = new HashMap<UUID, FailedMember>();

        // Impacted files whose build maps name work items outside the package fail the request
        // only when this property is true.
        boolean failForImpactedParasiteWorkitems = packageDefinition != null && Boolean.parseBoolean(packageDefinition.getPropertyValue("team.enterprise.packaging.failImpactedUnspecifiedWorkitems", "false")); //$NON-NLS-1$ //$NON-NLS-2$
        Map<UUID, IWorkItem> parasiteWorkItems = new HashMap<UUID, IWorkItem>();

        List<StringMatcher> userPropertyFilters = new ArrayList<StringMatcher>();

        // A comma-separated list of user property name patterns; empty pieces are dropped.
        // Example: "abc*,,x?" gives two matchers, and "" gives none, so no user properties are
        // copied.
        String userPropertyFilterProperties = packageDefinition == null ? "" : packageDefinition.getPropertyValue("team.enterprise.packaging.userPropertyFilters", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (userPropertyFilterProperties.length() > 0) {
            String[] split = userPropertyFilterProperties.split(","); //$NON-NLS-1$
            for (String s : split) {
                if (!s.isEmpty()) {
                    userPropertyFilters.add(new StringMatcher(s, false, false));
                }
            }
        }

        // Filled by getOutputsInternal with outputs of changed and impacted files.
        Set<Output> outputsToPackage = new HashSet<Output>();
        
        // Find the outputs that need to be packaged.
        getOutputsInternal(workItems, UUID.valueOf(buildDefinitionUUID), oldStyle, isIBMiTemplate, includeImpactedObjects, isSkipOutputStateCheck, workspace, packageDefinition, outputsToPackage, outputsToDelete,
                failedMembers, buildRequest, failForImpactedParasiteWorkitems, parasiteWorkItems, userPropertyFilters);

        // Merge outputs by PDS into map.
        pdsOutputsMap =  updatePDSToOutputList( outputsToPackage, pdsOutputsMap);
        // Collect any linked buildable files and their outputs, and merge into map.
        pdsOutputsMap = collectBuildableFileOutputsInternal(UUID.valueOf(buildDefinitionUUID), workspace, workItems.toArray(new IWorkItem[workItems.size()]), pdsOutputsMap, outputsToDelete, failedMembers, userPropertyFilters);

        // Runs after buildable-file collection because that step removes failed members for files
        // that are also linked from a work item, overriding their state mismatch.
        checkFailedMembers(failedMembers);
        checkParasiteWorkItems(parasiteWorkItems);

        // Resolve the version IDs.  Do this after getting and modifying all the outputs, before any 
        // filtering that uses the version marker.
        resolveVersionIDs(outputsToPackage, outputsToDelete);
        
        // apply extension points from packaging.outputs.extension
        List<IPackagingOutputsExtension> extensions = PackagingOutputsExtensionFactory.getInstance().getExtensions();
        // Extensions are consulted only when at least one is registered.
        if ( !extensions.isEmpty() ) {
        	// Service binding happens once: the first call to arrive sets the flag, and later
        	// calls go straight to the extensions.
        	synchronized(extensionServicesRegistered) {
	        	if ( !extensionServicesRegistered ) {
	        		extensionServicesRegistered = Boolean.TRUE;
		        	// we need to find all required services exposed as OSGi services for this thread
		        	Map<String, Object> toRegister = new HashMap<String, Object>();
		        	Set<String> alreadyLoaded = new HashSet<String>();
		        	for (IPackagingOutputsExtension ext : extensions) {
		        		try {
			        		// Each extension names the service interfaces it needs by qualified
			        		// name; a name already handled for an earlier extension is not looked
			        		// up again.
			        		for (String service : ext.getRequiredServices()) {
			        			if (!alreadyLoaded.contains(service)) {
				        			// each service is a qualified name of a service interface
				        			if (getService(service) == null) { // skip acquiring if already registered
				                        // The object found in the OSGi registry is recorded
				                        // against the interface name for binding below.
				                        Object object = OsgiServicesManager.INSTANCE.getService(service, null);
				                        toRegister.put(service, object);
				        			}
				        			alreadyLoaded.add(service);
			        			}
			        		}
		        		} catch(TeamServiceRegistryException e) {
		        			// A registry failure for one extension is logged and the remaining
		        			// extensions are still processed.
		        			logger.error(e.getMessage(), e);
		        		}
		        	}
		        	// try to bind now.
		        	if (!toRegister.isEmpty()) {
		        		// Everything gathered is bound in one call, and only when something was
		        		// found.
		        		bindRequiredServices(toRegister);
		        	}
	        	}
        	}
        	// Let the extensions do what they will!
        	for (IPackagingOutputsExtension ext : extensions) {
        		// Each extension may change both the output map and the deletion set; extensions
        		// run in factory order and see earlier extensions' changes.
        		ext.processWorkItemOutputs(pdsOutputsMap, outputsToDelete, workItems, workspace, packageDefinition, buildDefinitionUUID, includeImpactedObjects, logger, Collections.<String, Object> emptyMap(),
        				this);
        	}
        	
        	if (outputsToDelete != null && !outputsToDelete.isEmpty()) {
        		// Extensions may have merged outputs into outputsToDelete, so mark every one of them as a deletion.
    			for (Output output : outputsToDelete) {
    				// Entries an extension put into the deletion set may not carry the flag, so
    				// every entry is marked here.
    				output.setIsDeletion(true);
				}
        	}
    	} // end-of-packaging outputs extensions
        
        if (outputsToDelete != null && !outputsToDelete.isEmpty()) {
        	// The checks below are skipped only when the JVM system property read at class load is
        	// true.
        	if (!DISABLE_DELETION_SANITY_CHECKS) {
        		// Remove any outputs that are also in the list to be packaged.
	            int sizeBefore = outputsToDelete.size();
	            // Anything also listed for packaging is dropped from the deletion set, so an
	            // output is never both loaded and deleted; the comparison uses Output equality.
	            for ( List<Output> outputs : pdsOutputsMap.values()) {
	            	outputsToDelete.removeAll(outputs);
	            }
	            if (sizeBefore > outputsToDelete.size()) {
	                // The logged count is the number removed. Example: 10 before and 7 after logs
	                // "3 outputs have been removed".
	                log((sizeBefore - outputsToDelete.size()) + " outputs have been removed from the list to delete since they are in the list to be packaged"); //$NON-NLS-1$
	            }
	            
	            // Remove any outputs that are still being referenced by another build map.
	            if (!outputsToDelete.isEmpty()) {
	                // An output still listed by another active build map of this definition is
	                // kept out of deletion.
	                removeOutputsStillReferenced(outputsToDelete, buildDefinitionUUID, isIBMiTemplate);
	            }
	            
        	}
            // Finally, add anything left of outputsToDelete to pdsOutputsMap.
            if (!outputsToDelete.isEmpty()) {
                log((new StringBuilder("Found ")).append(outputsToDelete.size()).append(" outputs to be deleted").toString()); //$NON-NLS-1$ //$NON-NLS-2$
                // Deletions are merged through the same routine as packaged outputs, which keeps
                // an existing entry with the same data set, member and type, so with the sanity
                // checks off a deletion matching a packaged output is dropped here.
                pdsOutputsMap = updatePDSToOutputList(outputsToDelete, pdsOutputsMap);
            }
        }
       
        return pdsOutputsMap;
    }

    /**
     * Throws when any file failed the state check, naming the files grouped by the
     * newerThanBuildMap flag. Each list is joined with ", " and the trailing separator is trimmed
     * by deleting its last two characters, e.g. "A, B, " becomes "A, B". Both lists non-empty
     * selects the combined message; otherwise the message for whichever list is present.
     */
    private void checkFailedMembers(Map<UUID, FailedMember> failedMembers) throws TeamRepositoryException {
        // If some resources have output revisions inconsistent with the current file revisions,
        //  we will fail the request, listing the files with older and newer output revisions.
        if ( ! failedMembers.isEmpty()) {
            StringBuilder namesTooOld = new StringBuilder(100);
            StringBuilder namesTooNew = new StringBuilder(100);
            Collection<FailedMember> members = failedMembers.values();
            // Handles are copied into an array for a single bulk fetch; the flagged ones are also
            // kept in a set for the split below.
            IVersionableHandle[] handles = new IVersionableHandle[members.size()];
            ItemHandleAwareHashSet<IVersionableHandle> newerThanBuildMap = new ItemHandleAwareHashSet<IVersionableHandle>();
            int j = 0;
            for (FailedMember member : members) {
                handles[j++] = member.versionableHandle;
                if (member.newerThanBuildMap) {
                    newerThanBuildMap.add(member.versionableHandle);
                }
            }
            // Only the name property is fetched, since the message needs names alone.
            for (IVersionable version : ((IScmService) getService(IScmService.class)).fetchStates(handles, new String[]{IVersionable.NAME_PROPERTY}, null)) {
                if (newerThanBuildMap.contains(version)) {
                    namesTooNew.append(version.getName());
                    namesTooNew.append(", "); //$NON-NLS-1$
                } else {
                    namesTooOld.append(version.getName());
                    namesTooOld.append(", "); //$NON-NLS-1$
                }
            }
            if (namesTooOld.length() > 0 && namesTooNew.length() > 0) {
                String insert1 = namesTooOld.delete(namesTooOld.length() - 2, namesTooOld.length()).toString();
                String insert2 = namesTooNew.delete(namesTooNew.length() - 2, namesTooNew.length()).toString();
                throw new TeamRepositoryException(NLS.bind(
                        com.ibm.team.enterprise.internal.packaging.service.nls.Messages.ERROR_WORK_ITEM_PACKAGING_NEWER_AND_OLDER_OUTPUTS, insert1, insert2));
            }
            else if (namesTooOld.length() > 0) {
                String insert = namesTooOld.delete(namesTooOld.length() - 2, namesTooOld.length()).toString();
                throw new TeamRepositoryException(NLS.bind(
                        com.ibm.team.enterprise.internal.packaging.service.nls.Messages.ERROR_WORK_ITEM_PACKAGING_NEWER_OUTPUTS, insert));
            }
            else if (namesTooNew.length() > 0) {
                String insert = namesTooNew.delete(namesTooNew.length() - 2, namesTooNew.length()).toString();
                throw new TeamRepositoryException(NLS.bind(
                        com.ibm.team.enterprise.internal.packaging.service.nls.Messages.ERROR_WORK_ITEM_PACKAGING_OLDER_OUTPUTS, insert));
            }
        }
    }
    
    /**
     * Throws when parasite work items were found, listing their ids joined by ", ", e.g. "12, 40".
     * The map is keyed by impacted file UUID, so each file contributes one work item and a work
     * item may be listed once per file.
     */
    private void checkParasiteWorkItems(Map<UUID, IWorkItem> parasiteWorkItems) throws TeamRepositoryException {
        if ( ! parasiteWorkItems.isEmpty()) {
            StringBuilder parasiteWorkItemString = new StringBuilder();
            for (Map.Entry<UUID, IWorkItem> entry : parasiteWorkItems.entrySet()){
                if (parasiteWorkItemString.length() > 0) { parasiteWorkItemString.append(", ");} //$NON-NLS-1$ 
                parasiteWorkItemString.append(entry.getValue().getId());
            }
            throw new TeamRepositoryException(NLS.bind(
                    com.ibm.team.enterprise.internal.packaging.service.nls.Messages.ERROR_WORK_ITEM_PACKAGING_PARASITE_IN_IMPACTED, 
                    parasiteWorkItemString.toString()));
        }
    }
    
    /**
     * Sets the short version id on outputs whose versionable carries a state id. Outputs and
     * handles are collected in parallel lists, so ids[i] belongs to outputs.get(i); a null
     * identifier leaves that output unchanged. Nothing is fetched when no output qualifies.
     */
    private void resolveVersionIDs(Set<Output> outputsToPackage, Set<Output> outputsToDelete) throws TeamRepositoryException {
        List<Output> outputs = new ArrayList<Output>();
        List<IVersionableHandle> handles = new ArrayList<IVersionableHandle>();
        for (Output output : outputsToPackage) {
            if (output.getVersionable()!=null && output.getVersionable().hasStateId()) {
                outputs.add(output);
                handles.add(output.getVersionable());
            }
        }
        if (outputsToDelete != null) {
            for (Output output : outputsToDelete) {
                if (output.getVersionable()!=null && output.getVersionable().hasStateId()) {
                    outputs.add(output);
                    handles.add(output.getVersionable());
                }
            }
        }
        if (handles.isEmpty()) {
            return;
        }
        IVersionableIdentifier[] ids = ((IScmService) getService(IScmService.class)).getVersionableIdentifiers(handles.toArray(new IVersionableHandle[handles.size()]), null);
        for (int i=0; i < ids.length; i++) {
            if (ids[i]!=null) {
                outputs.get(i).setVersionId(ids[i].getShortVersionId());
            }
        }
    } 

    /**
     * Scans each work item's linked change sets. Additions are matched against build maps at once;
     * modifications are grouped per file and matched after all change sets; deletions are grouped
     * per component and handled last. exactMatches and inexactMatchMap are shared across work
     * items so a file matched once is not reported again. Impacted files are gathered per work
     * item, and skipped-impact notes are written once at the end.
     */
    private void getOutputsInternal( List<IWorkItem> workItems, UUID buildDefinitionUUID, boolean oldStyle, boolean isIBMiTemplate, boolean includeImpactedObjects, 
                                        boolean isSkipOutputStateCheck, IWorkspace workspace, IBuildDefinition packageDefinition, Set<Output> outputsToPackage, 
                                        Set<Output> outputsToDelete, Map<UUID, FailedMember> failedMembers, IBuildRequest buildRequest,
                                        boolean failForImpactedParasiteWorkitems, Map<UUID, IWorkItem> parasiteWorkItems, List<StringMatcher> userPropertyFilters) throws TeamRepositoryException 
    {
        // An empty list returns at once, so no summary work item note is written either.
        if (workItems.size()==0) {
            return;
        }
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // Files whose outputs have already been taken, whether exact or accepted inexact, across
        // all work items in this call.
        List<UUID> exactMatches = new ArrayList<UUID>();
        // Outputs accepted without an exact state match, keyed by file, so a later exact match can
        // upgrade them.
        Map<UUID, List<Output>> inexactMatchMap = new HashMap<UUID, List<Output>>();
        
        // Files skipping impact calculation, grouped by language definition; only tracked for a build request.
        Map<UUID, Set<String>> filesSkippingImpacts = buildRequest == null ? null : new HashMap<UUID, Set<String>>();
        // Everything declared inside the loop is per work item; only the match lists, failed
        // members, parasite map and skip notes persist across work items.
        for (IWorkItem workItem : workItems) {
            // File UUID to the after-states of every modification of that file in this work item's
            // change sets.
            Map<UUID, List<IVersionableHandle>> changedFiles = new HashMap<UUID, List<IVersionableHandle>>();
            // Added and modified files whose language definitions allow impact calculation, kept
            // apart because added files are excluded from the impact query.
            Set<UUID> addedUUIDsToCheckImpacts = new HashSet<UUID>();
            Set<UUID> changedUUIDsToCheckImpacts = new HashSet<UUID>();
            

            // Work item number and UUID recorded on the outputs.
            String workItemNumber = Integer.toString(workItem.getId());
            // Recorded on each output so the summary and the build can attribute it to this work
            // item.
            String workItemUUID = workItem.getItemId().getUuidValue();
            
            // Retrieve the changesets associated with the workitem.
            IReference reference = IReferenceFactory.INSTANCE.createReferenceToItem(workItem);
            // Change sets are found through change set links that have this work item as an
            // endpoint.
            ILink[] links = ((ILinkService) getService(ILinkService.class)).findAuditableLinksByNameByEndpoint("com.ibm.team.filesystem.workitems.change_set", reference); //$NON-NLS-1$
            List<IChangeSetHandle> children = new ArrayList<IChangeSetHandle>(links.length);
            for (ILink link : links) {
                // Each link source is cast to an item reference and taken as a change set handle.
                IItemReference srcRef = (IItemReference) link.getSourceRef();
                children.add((IChangeSetHandle) srcRef.getReferencedItem());
            }
            
            // A new storage helper and configuration cache are made per work item, so
            // configuration utilities are not shared between work items.
            StorageUtil storageUtil = new StorageUtil((IStorageService) getService(IStorageService.class), getPublicRepositoryURL());
            // Map the UUIDs of the changed buildable files to the list of their changed states.
            ConfigutationUtilCache configUtilCache = new ConfigutationUtilCache(workspace);
            // Maps each modified after-state to its change set's component, so the right
            // configuration utility can resolve it later.
            Map<IVersionableHandle, IComponentHandle> changeToComponentMap = new HashMap<IVersionableHandle, IComponentHandle>();
            Map<IComponentHandle, List<IChange>> deletionsByComponent = new HashMap<IComponentHandle, List<IChange>>();
            // After-state to change for renamed files, used to find outputs that belonged to the
            // old name.
            Map<IVersionableHandle, IChange> renames = new HashMap<IVersionableHandle, IChange>();
            for (IChangeSetHandle changeSetHandle : children) {
                // Change sets are fetched complete because their component and change list are
                // both needed.
                IChangeSet changeSet = (IChangeSet) repositoryItemService.fetchItem(changeSetHandle, IRepositoryItemService.COMPLETE);
                IComponentHandle componentHandle = changeSet.getComponent();
                List<IChange> changes = changeSet.changes();
                for (IChange change : changes) {
                    IVersionableHandle item = change.item();
                    UUID itemUUID = item.getItemId();
                    int changeKind = change.kind();
                    // A zero kind carries no change to act on.
                    if (changeKind == 0) {
                        // Nothing to do
                        continue;
                    }
                    // Additions are checked first, so a change whose kind has the add bit goes
                    // here even if other bits are also set.
                    if ((changeKind & 1) != 0) { // added
                        IVersionableHandle afterState = change.afterState();
                        // Examine the language definition to see if we should compute impacts of new files
                        if (includeImpactedObjects && shouldComputeImpacts(afterState, componentHandle, configUtilCache, filesSkippingImpacts)) {
                        	// Added files are recorded so the impact query can tell new files from
                        	// existing ones.
                        	addedUUIDsToCheckImpacts.add(itemUUID);
                        }
                        
                        // An addition has a single after-state, so it is matched at once with its
                        // own one-entry component map and no rename map.
                        List<IVersionableHandle> states = new ArrayList<IVersionableHandle>(1);
                        states.add(afterState);
                        
                        Map<IVersionableHandle, IComponentHandle> componentMap = new HashMap<IVersionableHandle, IComponentHandle>(1);
                        componentMap.put(afterState, componentHandle);
                        addOutputsFromBuildableFileIfStateMatches(itemUUID, states, componentMap, buildDefinitionUUID, outputsToPackage, workItemNumber, workItemUUID, exactMatches, inexactMatchMap, 
                                                                    outputsToDelete, failedMembers, storageUtil, null, configUtilCache, isSkipOutputStateCheck, userPropertyFilters);
                    } else {
                        // Since the result of multiple operations can be ANDed, this adjusted check is needed
                        if ((changeKind & 0x10) != 0) { // deleted
                            // Deletions are collected only when obsolete outputs are being
                            // tracked; otherwise they are ignored entirely.
                            if (outputsToDelete != null) {
                                List<IChange> deletions = deletionsByComponent.get(componentHandle);
                                if (deletions == null) {
                                    deletions = new ArrayList<IChange>();
                                    deletionsByComponent.put(componentHandle, deletions);
                                }
                                deletions.add(change);
                            }
                        } else {
                            // Anything that is neither an addition nor a deletion is treated as a
                            // modification with an after-state.
                            IVersionableHandle afterState = change.afterState();
                            if (includeImpactedObjects && shouldComputeImpacts(afterState, componentHandle, configUtilCache, filesSkippingImpacts)) {
                            	changedUUIDsToCheckImpacts.add(itemUUID);
                            }
                            
                            // Every after-state of the same file across change sets is kept, in
                            // change set order, so the matcher can try each one. Example: a file
                            // changed in two change sets gets a two-entry list.
                            if (!changedFiles.containsKey(itemUUID)) {
                                List<IVersionableHandle> listOfVersions = new ArrayList<IVersionableHandle>();
                                listOfVersions.add(afterState);
                                changedFiles.put(itemUUID, listOfVersions);
                            } else {
                                List<IVersionableHandle> listOfVersions = changedFiles.get(itemUUID);
                                listOfVersions.add(afterState);
                            }
                            // A later change set in another component overwrites this entry only
                            // for the same after-state handle.
                            changeToComponentMap.put(afterState, componentHandle);
                            
                            // Track renames so the outputs of the old name can be deleted.
                            if ((outputsToDelete != null) && (changeKind & 4) != 0) {
                                // Renames are remembered only when deletions are tracked, since
                                // they matter only for deleting the old name's outputs.
                                renames.put(change.afterState(), change);
                            }
                        }
                    }
                }
            }
            
            // Modified files are matched after all change sets are read, each with its full list
            // of states.
            for (UUID buildableFileUUID : changedFiles.keySet()) {
                addOutputsFromBuildableFileIfStateMatches(buildableFileUUID, changedFiles.get(buildableFileUUID), changeToComponentMap, 
                            buildDefinitionUUID, outputsToPackage, workItemNumber, workItemUUID, exactMatches, inexactMatchMap, 
                            outputsToDelete, failedMembers, storageUtil, renames, configUtilCache, isSkipOutputStateCheck, userPropertyFilters);
            }
            // Deletions run after additions and modifications so a file already matched exactly is
            // not reported as a failed member.
            if ((outputsToDelete != null) && deletionsByComponent.size() > 0) {
                deleteOutputsFromBuildableFileIfStateMatches(deletionsByComponent, buildDefinitionUUID, exactMatches, failedMembers, outputsToDelete, workItemNumber, workItemUUID, storageUtil, configUtilCache);
            }
            // Impacts are computed only when requested, when some file qualifies, and when at
            // least one file was modified; a work item with additions only computes none.
            if (includeImpactedObjects && (!changedUUIDsToCheckImpacts.isEmpty() || !addedUUIDsToCheckImpacts.isEmpty()) && !changedFiles.isEmpty()) {
	              
              IQueryService queryService = (IQueryService)getService(IQueryService.class);
              
              // If there are changed files for which to compute impacts,
              // find all files with a parser output matching one of the used parser outputs of one of the changedFiles.
              
              Set<UUID> impactedFileUUIDs = new HashSet<UUID>();
              
              // Exclude any added files from the changedUUIDs
              Set<UUID> temp = new HashSet<UUID>();
              // temp holds modified files that were not also added; if every qualifying file was
              // an addition, no query runs and an empty set is passed on.
              temp.addAll(changedUUIDsToCheckImpacts);
              temp.removeAll(addedUUIDsToCheckImpacts);
              if (!temp.isEmpty()) {
              
	              // get impacted files in one query
	              IDataQuery query =
	               BuildMapQueries.getImpactedFilesQueryMatchingStates(
	                  changedUUIDsToCheckImpacts, addedUUIDsToCheckImpacts, changedFiles
	              );
	              // The query's single argument is the build definition UUID; results come in
	              // pages of 512 rows.
	              IDataQueryPage result = queryService.queryData(query, new Object[]{buildDefinitionUUID}, 512);
	              
	              /* Page through the results */
	              while (true) {
	                // The first column of each row is the UUID of an impacted file.
	                for (int i = 0; i < result.getSize(); ++i) {
	                  impactedFileUUIDs.add(result.getRow(i).getUUID(0));
	                }
	                if (!result.hasNext()) {
	                  break;
	                }
	                // The next page is fetched with the token and start position from the current
	                // one until hasNext is false.
	                result = (IDataQueryPage)queryService.fetchPage(result.getToken(),
	                    result.getNextStartPosition(), 512);
	              }
              }

              // Impacted outputs carry an empty work item number and a null UUID, so the summary
              // puts them under the additional-outputs node.
              gatherParserOutputFilesToBuildWork(impactedFileUUIDs, buildDefinitionUUID, outputsToPackage, "", null, filesSkippingImpacts, workItems, //$NON-NLS-1$
            		  failForImpactedParasiteWorkitems, parasiteWorkItems, userPropertyFilters);
            }
        }

        // add impact analysis skip comment once per package
        addSkippedImpactsToSummaryWorkItem(filesSkippingImpacts, buildRequest);
    }
    
    /**
     * Returns false when the file's language definition turns impact calculation off, recording
     * the file name under that definition's id when skip tracking is on. A file that cannot be
     * fetched, or has no language definition, counts as calculating impacts.
     */
    private boolean shouldComputeImpacts(IVersionableHandle state, IComponentHandle componentHandle, ConfigutationUtilCache configUtilCache,
			Map<UUID, Set<String>> filesSkippingImpacts) throws TeamRepositoryException {
		
		// Goes through the versionable cache utility, which caches only while the packaging
		// subcache is enabled on this thread.
		IVersionable versionable = getVersionableCacheUtility().fetchVersionable(configUtilCache.getConfigUtil(componentHandle), state);
		if (versionable != null) {
			ILanguageDefinition ld = getLanguageDefinition(versionable);
			if (ld != null && !ld.isCalculateImpacts()) {
				// The map is null when there is no build request, so names are only gathered when
				// they can be written to a summary work item.
				if (filesSkippingImpacts != null) {
					Set<String> fileNames = filesSkippingImpacts.get(ld.getItemId());
					if (fileNames == null) {
						fileNames = new HashSet<String>();
						filesSkippingImpacts.put(ld.getItemId(), fileNames);
					}
					fileNames.add(versionable.getName());
				}
				return false;
			}
		}
		return true;
	}

    /**
     * Appends to the summary work item's description a block listing, per language definition, the
     * files whose impact calculation was skipped. Nothing happens without a build request, without
     * skip notes, or when the request's definition instance has no non-blank summary work item
     * UUID.
     */
    private void addSkippedImpactsToSummaryWorkItem(Map<UUID, Set<String>> filesSkippingImpacts, IBuildRequest buildRequest) throws TeamRepositoryException {
		if (buildRequest != null && filesSkippingImpacts != null && !filesSkippingImpacts.isEmpty()) {
    	
			// The UUID is read from the build request's definition instance, where doPackage*
			// placed it as a request property.
			IBuildProperty property = buildRequest.getBuildDefinitionInstance().getProperty("team.enterprise.packaging.summaryWorkItemUUID"); //$NON-NLS-1$ 
			// A blank value means the summary report was disabled for this request.
			if (property != null && !property.getValue().trim().isEmpty()) {
	    		// find the summary workitem
	   			IWorkItemHandle wiHandle = (IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(UUID.valueOf(property.getValue()), null);
	    		final IWorkItemServer workItemService = (IWorkItemServer) getService(IWorkItemServer.class);
	    		// The full profile is needed because the description is edited and saved.
	    		final IWorkItem summaryWorkItem = (IWorkItem) workItemService.getAuditableCommon().resolveAuditable(wiHandle, IWorkItem.FULL_PROFILE, null);
	
	    		// aggregate list of language definition names and files skipping impacts
	    		StringBuilder buf = new StringBuilder(200);
	    		// Plain text block: a blank line, the label, a dashed rule, then one line per
	    		// language definition.
	    		buf.append("\n"); //$NON-NLS-1$
	    		buf.append(com.ibm.team.enterprise.internal.packaging.service.nls.Messages.WorkItemReport_SKIPPED_IMPACTS_LABEL);
	    		buf.append("\n-------------------------------\n"); //$NON-NLS-1$
	    		for (Map.Entry<UUID, Set<String>> entry : filesSkippingImpacts.entrySet()) {
	    			// Definitions with no files are skipped, and so are definitions that can no
	    			// longer be fetched.
	    			if (!entry.getValue().isEmpty()) {
	    				ILanguageDefinitionHandle handle = (ILanguageDefinitionHandle) ILanguageDefinition.ITEM_TYPE.createItemHandle(entry.getKey(), null);
	    				final ILanguageDefinition langDef = (ILanguageDefinition) ((ISystemDefinitionModelService) getService(ISystemDefinitionModelService.class)).fetchDefinition(handle, null);
	    				if (langDef != null) {
	    					StringBuilder fileBuf = new StringBuilder(100);
	    					for (String fileName : entry.getValue()) {
	    						if (fileBuf.length() != 0) {
	    							fileBuf.append(", "); //$NON-NLS-1$
	    						}
	    						fileBuf.append(fileName);
	    					}
	    					// One line per definition, e.g. name "COBOL" with files "a.cbl, b.cbl"
	    					// bound into the message.
	    					buf.append(NLS.bind(com.ibm.team.enterprise.internal.packaging.service.nls.Messages.WorkItemReport_LANGDEF_FILES, langDef.getName(), fileBuf.toString()));
	    					buf.append("\n"); //$NON-NLS-1$
	    				}
	    			}
	    		}
	    		buf.append("\n"); //$NON-NLS-1$
	    		// Final copy for the anonymous runnable, which can only capture final or
	    		// effectively final variables.
	    		final String xmlAddition = buf.toString();
	    		
	    		// add the skipped impacts list to the summary workitem, running as the contributor who requested the build
	    		try {
					((IImpersonationService) getService(IImpersonationService.class)).runAs(buildRequest.getInitiatingContributor(), new IImpersonationService.ImpersonationRunnable() {
	    				// Runs as the contributor who requested the build, so the save is
	    				// attributed to that user.
	    				public void run() throws Exception {
	    					IWorkItem workingCopy = (IWorkItem) summaryWorkItem.getWorkingCopy();
			    			XMLString xmlString = workingCopy.getHTMLDescription();
			    			// The block is converted from plain text and appended after the
			    			// existing description.
			    			xmlString = xmlString.concat(XMLString.createFromPlainText(xmlAddition));
			    			workingCopy.setHTMLDescription(xmlString);
	    	        		workItemService.saveWorkItem2(workingCopy, null, null);
	    				}
	    			});
				}
				catch (ExecutionException e) {
					// Failures inside the impersonated runnable arrive as ExecutionException and
					// are rethrown as repository exceptions.
					throw new TeamRepositoryException(e);
				}
			}
    	}
	}

	/**
     * Find all the outputs for a particular workitem.
     * 
     * @param buildableFileUUID
     * @param states
     * @param workItemNumber
     * @param workItemUUID
     * @param exactMatches
     * @param outputsToDelete
     * @param failedMembers
     * @throws TeamRepositoryException
     */
    private void addOutputsFromBuildableFileIfStateMatches(UUID buildableFileUUID, List<IVersionableHandle> states, Map<IVersionableHandle, IComponentHandle> componentMap, UUID buildDefinitionUUID, Set<Output> packageOutputs,
                    String workItemNumber, String workItemUUID, List<UUID> exactMatches, Map<UUID, List<Output>> inexactMatchMap, 
                    Set<Output> outputsToDelete, Map<UUID, FailedMember> failedMembers, StorageUtil storageUtil, Map<IVersionableHandle, IChange> renames, ConfigutationUtilCache configUtilCache,
                    boolean isSkipOutputStateCheck, List<StringMatcher> userPropertyFilters) throws TeamRepositoryException {

        // Search for the build map of the buildable file in the build definition
        Boolean reportErrorForWrongState = null;
        // Computed lazily on the first state that does not match, then reused for every later
        // state of this file.
        IBuildMapService buildMapService = null;
        IBuildMap buildMap = null;
        // Handle of the file state recorded in the build map, built once when needed to decide
        // whether the change is newer or older than the build map.
        IVersionableHandle buildMapState = null;

        IBuildMapHandle handle;

        // The lookup below is by file and build definition, so each file has at most one build map
        // per definition.
        buildMapService = (IBuildMapService) getService(IBuildMapService.class);
        
        handle = buildMapService.getBuildMapHandle(buildableFileUUID, buildDefinitionUUID);
        if (handle != null) {
            try {
                // A failed fetch is logged and the file is skipped with no output and no failed
                // member.
                buildMap = (IBuildMap) buildMapService.fetchComplete(handle);
            } catch (Exception e) {
                log("failed to retrieve build map outputs for " + buildableFileUUID.getUuidValue()); //$NON-NLS-1$
                log(e.getMessage());
                return;
            }
        } else if (!states.isEmpty()) {
            // Check if newer HFS file has build map based on its related mainframe buildable file
            IComponentHandle component = componentMap.get(states.get(0));
            // Without a build map of its own, the file's HFS folder is tried; this uses the first
            // state's component.
            IConfigurationUtility config = configUtilCache.getConfigUtil(component);
            IFolder hfsDir = EnterpriseHFSBuild.getHFSfolder(states.get(0), config);
            if (hfsDir != null) {
                // When the folder has a build map, the rest of this method works on the folder:
                // its handle becomes the only state and its id the file UUID.
                handle = buildMapService.getBuildMapHandle(hfsDir.getItemId(), buildDefinitionUUID);
                if (handle != null) {
                    try {
                        buildMap = (IBuildMap) buildMapService.fetchComplete(handle);
                        states = new ArrayList<IVersionableHandle>(1);
                        states.add(hfsDir);
                        componentMap.put(hfsDir, component);
	                    buildableFileUUID = hfsDir.getItemId();
                    } catch (Exception e) {
                        log("failed to retrieve build map outputs for " + hfsDir.getItemId().getUuidValue()); //$NON-NLS-1$
                        log(e.getMessage());
                        return;
                    }
                }
            }
        }
        
        // Each changed state is tried in turn; an earlier state's exact or inexact match makes
        // later states of the same file take the already-processed branch.
        for (IVersionableHandle state : states) {
            boolean exactMatch = false;
            boolean inexactAcceptableMatch = false;
            boolean checkForRenames = true;
            UUID languageDefUUID = null;
            String languageDefName = null;
            
            // A file already taken, by an earlier state or an earlier work item, is not packaged
            // again.
            boolean isBuildFileAlreadyProcessed = exactMatches.contains(buildableFileUUID);
            if (isBuildFileAlreadyProcessed) {
                UUID match = exactMatches.get(exactMatches.indexOf(buildableFileUUID));
                // Check if a matching input is found and if inexactMatchMap contains that match.
                // If inexactMatchMap contains that match, set all the corrosponding outputs to be exact matches
                boolean foundExactMatch = false;
                // If the earlier match was inexact and this state matches the build map input
                // exactly, the earlier outputs are upgraded to exact and dropped from the inexact
                // map.
                if(inexactMatchMap.containsKey(match)){
                	for(IInputBuildFileHandle input : buildMap.getInputs()){
                		IInputBuildFile file = (IInputBuildFile) input;
                        if (file.getFile() != null  && buildableFileUUID.equals(file.getFile().getItemId()) && state.getStateId().equals(file.getFileStateUUID())) {
                            foundExactMatch = true;
                            break;
                        	
                        }
                        
                    }
                	if(foundExactMatch){
                        List<Output> inexactOutputs = inexactMatchMap.get(match);
                        for(Output o : inexactOutputs){
                        	o.setIsExactMatch(true);
                        }
                        inexactMatchMap.remove(match);
                	}
                }
            } else {
                // Archived or missing build maps never match, which leads to the wrong-state
                // handling below.
                if (buildMap != null && !buildMap.isArchived()) { 
                    // Ensure the inputs file state UUID matches what was changed in the change set
                    languageDefUUID = buildMap.getLanguageDefinitionUUID();
                    
                    // need to handle null statuses
                    for (IInputBuildFileHandle input : buildMap.getInputs()) {
                        // The input entry for the file itself is the one whose file item id equals
                        // buildableFileUUID.
                        IInputBuildFile file = (IInputBuildFile) input;
                        if ( (file.getFile() != null) && (buildableFileUUID.equals(file.getFile().getItemId())) ) {
                            // Exact when the changed state is the one the build map was built
                            // from; with the skip flag, any other state of the same file is
                            // accepted as inexact.
                            if (state.getStateId().equals(file.getFileStateUUID())) {
                                exactMatch = true;
                            } else if (isSkipOutputStateCheck) {
                                inexactAcceptableMatch = true;
                            }
                            if (exactMatch || inexactAcceptableMatch) {
                                // Set the language definition UUID if there is one.  For older build maps, check the file to see if there is one.
                                if (languageDefUUID == null && file.getFile() instanceof IFileItem) {
                                    // Get user data
                                    Map<String, String> userProps = ((IFileItem) file.getFile()).getUserProperties();
                                    // Older build maps may lack a language definition; the file's
                                    // user property is then used.
                                    String stringlanguageDefUUID = userProps.get("team.enterprise.language.definition"); //$NON-NLS-1$
                                    if (stringlanguageDefUUID != null && !stringlanguageDefUUID.isEmpty()) {
                                        languageDefUUID = UUID.valueOf(stringlanguageDefUUID);
                                    }
                                }
                                // Stops at the first input for this file once a match is decided.
                                break;
                            }
                        }
                    }
                }
                if (exactMatch || inexactAcceptableMatch) {
                    // A match clears an earlier failure for the same file from another work item
                    // or state.
                    failedMembers.remove(buildableFileUUID);
                    exactMatches.add(buildableFileUUID);
                    // Rename handling is skipped because the file's outputs are already on the
                    // package list.
                    checkForRenames = false; // There's no need to identify renames when the outputs from this file are already being packaged.  (The outputs will go through a delete-then-load cycle.)
                    List<Output> inexactOutputs = null;
                    if (inexactAcceptableMatch) {
                        inexactOutputs = new ArrayList<Output>();
                    }
                    for (IOutputBuildFileHandle output : buildMap.getOutputs()) {
                        IOutputBuildFile outputFile = (IOutputBuildFile) output;
                        String outputType = outputFile.getOutputType();
                        // An empty output type is normalized to null so type comparisons elsewhere
                        // treat both alike.
                        if (outputType != null && outputType.isEmpty()) {
                            outputType = null;
                        }
                        String buildPath = outputFile.getBuildPath();
                        String buildFile = outputFile.getBuildFile();
                        String deployType = outputFile.getDeployType();
                        
                        // if type is sequential, create a buildPath including member name
                        if ( outputFile.isSequential() && buildFile.length() > 0 ) {
                            // A sequential data set's member is folded into the path. Example:
                            // path "HLQ.DATA" and member "MEM" become path "HLQ.DATA.MEM" and
                            // member "".
                            buildPath = buildPath + "." + buildFile; //$NON-NLS-1$
                            buildFile = ""; //$NON-NLS-1$
                        }
                        
                        // Add an entry to outputs so that we know how to backout and package the member.
                        if (languageDefUUID != null) {
                            // The language definition is fetched inside the loop, once for every
                            // output of the build map.
                            ILanguageDefinitionHandle langHandle = (ILanguageDefinitionHandle) ILanguageDefinition.ITEM_TYPE.createItemHandle(languageDefUUID, null);
                            final ILanguageDefinition langDef = (ILanguageDefinition) ((ISystemDefinitionModelService) getService(ISystemDefinitionModelService.class)).fetchDefinition(langHandle, null);

                            if ( langDef != null ) {
                                languageDefName = langDef.getName();
                            }
                        }

                        // The timestamp is stored as milliseconds in decimal text, the language
                        // definition UUID only when known, and the deletion flag false.
                        Output packageOutput = new Output(buildPath, buildFile, 
                                        outputType, Long.toString(outputFile.getTimestamp().getTime()), 
                                        workItemNumber, workItemUUID, languageDefUUID == null ? null : languageDefUUID.getUuidValue(), 
                                        languageDefName, false, outputFile.isHFS());

                        // The component of the current state selects the configuration utility
                        // used to read the user properties.
                        addUserProperties(buildMap, packageOutput, userPropertyFilters, configUtilCache.getConfigUtil(componentMap.get(state)));

                        if( deployType != null ) packageOutput.setDeployType(deployType);
                        packageOutput.setVersionable(state);
                        // Outputs of an inexact match are marked as such and kept so a later exact
                        // match can upgrade them.
                        if (inexactAcceptableMatch) {
                            packageOutput.setIsExactMatch(false);
                            inexactOutputs.add(packageOutput);
                        }
                        // When an equal output is already present, it is removed and this one
                        // added, so the latest work item's Output wins.
                        if (!packageOutputs.add(packageOutput)) {
                            packageOutputs.remove(packageOutput);
                            packageOutputs.add(packageOutput);
                        }
                    }
                    if (inexactAcceptableMatch) {
                        inexactMatchMap.put(buildableFileUUID, inexactOutputs);
                    }
                    // With deletion tracking, outputs of the previous build map revision that are
                    // missing from this one become deletions.
                    if (outputsToDelete != null) {
                        // Check if there are outputs that existed in the previous build map that do not exist in the current build map
                        addObsoleteOutputsForAddOrChange(buildableFileUUID, state, buildDefinitionUUID, outputsToDelete, buildMap, workItemNumber, workItemUUID, storageUtil);
                    }
                } else {
                    // The reporting decision depends only on the build map, so it is made once per
                    // file.
                    if (reportErrorForWrongState == null) {
                        // Report the wrong state for members where the buildmap currently exists. 
                        if (buildMap != null && !buildMap.isArchived()) {
                            // A live build map whose input state differs from the change is
                            // reported as a failure.
                            reportErrorForWrongState = Boolean.TRUE;
                        } else if (outputsToDelete == null) {
                            // The buildmap doesn't exist, and old member names should not be deleted anyway,
                            //  so not doing this package is a non-event.
                            reportErrorForWrongState = Boolean.FALSE;
                        } else {
                            // Old member names should be deleted by this package; report failure only for an archived buildmap.
                            reportErrorForWrongState = (buildMap != null && buildMap.isArchived());
                        }
                    }
                    // Decides whether the changed state is newer than the build map's state by
                    // walking the state history, newest first, which is how
                    // deleteOutputsFromBuildableFileIfStateMatches also reads it. Example: history
                    // S3, S2, S1 with the build map at S2: change S3 meets S3 first and is newer;
                    // change S1 meets S2 first and is older.
                    if (reportErrorForWrongState) {
                        boolean newerThanBuildMap = false;
                        if (buildMap != null) {
                            if (buildMapState == null) {
                                IInputBuildFile file = (IInputBuildFile) buildMap.getSelf();
                                UUID stateUUID = file.getFileStateUUID();
                                buildMapState = (IVersionableHandle) IFileItem.ITEM_TYPE.createItemHandle(state.getItemId(), stateUUID);
                            }
                            if (buildMapState != null) {
                                IComponentHandle componentHandle = componentMap.get(state);
                                IConfigurationUtility configUtil = configUtilCache.getConfigUtil(componentHandle);
                                List<IVersionableHandle> orderedStates = configUtil.getStateHandles(state);
                                for (IVersionableHandle nextState : orderedStates) {
                                    if (nextState.sameStateId(state)) {
                                        newerThanBuildMap = true;
                                        break;
                                    }
                                    if (nextState.sameStateId(buildMapState)) {
                                        break;
                                    }
                                }
                            }
                        }
                        // With the skip flag set, a mismatch is never recorded as a failed member.
                        if (!isSkipOutputStateCheck) {
                            failedMembers.put(buildableFileUUID, new FailedMember(state, newerThanBuildMap));
                        }
                    }
                }
            }
        
            // A renamed file that was not packaged still gets its old name's outputs checked for
            // deletion.
            if (checkForRenames && (outputsToDelete != null) && (renames != null) && !renames.isEmpty()) {
                IChange rename = renames.get(state);
                if (rename != null) {
                    addObsoleteOutputsForRename(buildableFileUUID, buildDefinitionUUID, storageUtil, rename.beforeState(), rename.afterState(), workItemNumber, workItemUUID, outputsToDelete);
                }
            }
        }
    }
    
    /**
     * Copies user properties whose names match any filter from the build map's own input file
     * state onto the output. The first matching filter decides, and a later copy of the same key
     * overwrites. Nothing happens without filters, or when the map's self reference is only a
     * handle and not a loaded input build file.
     */
    private void addUserProperties(IBuildMap buildMap, Output output, List<StringMatcher> userPropertyFilters, IConfigurationUtility configUtil) throws TeamRepositoryException {
        // Add selected mainframe user properties to the output
        if (userPropertyFilters != null && !userPropertyFilters.isEmpty()) {
            IInputBuildFileHandle self = buildMap.getSelf();
            if (self instanceof IInputBuildFile) {
                IVersionableHandle handle = ((IInputBuildFile) self).getFile();
                // A handle with the exact state recorded in the build map, so properties come from
                // the built version rather than the current one.
                IVersionableHandle statefulHandle = (IVersionableHandle) handle.getItemType().createItemHandle(handle.getItemId(), ((IInputBuildFile) self).getFileStateUUID());
                final IVersionable v; 
                // With a configuration utility the state is fetched through the versionable cache;
                // without one it is fetched straight from the SCM service.
                if (configUtil != null) {
                    v = getVersionableCacheUtility().fetchVersionable(configUtil, statefulHandle);
                } else {
                    v = (IVersionable) ((IScmService) getService(IScmService.class)).fetchState(statefulHandle, null, null);
                }
                if (v != null) {
                    Map<String, String> userProperties = v.getUserProperties();
                    for (Map.Entry<String, String> entry : userProperties.entrySet()) {
                        for (StringMatcher matcher : userPropertyFilters) {
                            if (matcher.match(entry.getKey())) {
                                output.getProperties().put(entry.getKey(), entry.getValue());
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @param deletionsByComponent
     *            the grouping by component of the deletes
     * @param buildDefinitionUUID
     *            the buildDef that maps to the target env
     * @param exactMatches
     *            the files that have received exactly the right change
     * @param failedMembers
     *            the files that failed the revision check
     * @param outputsToDelete
     *            the set of outputs to delete
     * @param workItemNumber
     *            the work item id
     * @param workItemUUID
     *            the work item uuid
     * @throws TeamRepositoryException
     *             if an operation fails
     */
    private void deleteOutputsFromBuildableFileIfStateMatches(Map<IComponentHandle, List<IChange>> deletionsByComponent, UUID buildDefinitionUUID, List<UUID> exactMatches, Map<UUID, FailedMember> failedMembers,
                    Set<Output> outputsToDelete, String workItemNumber, String workItemUUID, StorageUtil storageUtil, ConfigutationUtilCache configUtilCache) 
        throws TeamRepositoryException {
    
        // Each deleted file is checked for output removal; a deletion counts only if the file has
        // no live build map and the deleted state is the latest in its history, so outputs of the
        // last build can go.
        IBuildMapService buildMapService = (IBuildMapService) getService(IBuildMapService.class);
        
        for (Map.Entry<IComponentHandle, List<IChange>> entry : deletionsByComponent.entrySet()) {
            IComponentHandle componentHandle = entry.getKey();
            IConfigurationUtility configUtil = configUtilCache.getConfigUtil(componentHandle);
            for (IChange deletion : entry.getValue()) {
                // The before-state identifies the file and the exact version that was deleted.
                IVersionableHandle beforeState = deletion.beforeState();
                UUID buildableFileUUID = beforeState.getItemId();
                IBuildMapHandle handle = buildMapService.getBuildMapHandle(buildableFileUUID, buildDefinitionUUID);
                IBuildMap buildmap = null;
                // The build map is fetched only when a handle exists.
                if (handle != null) {
                    buildmap = buildMapService.fetchComplete(handle);
                }
                
                boolean exactMatch = false;
                // A live build map means the file still builds in this environment, so the
                // deletion does not match.
                if (buildmap == null || buildmap.isArchived()) {

                    List<IVersionableHandle> allStates = configUtil.getStateHandles(beforeState);

                    // The first state is the most recent state.
                    if (allStates.size() > 0) {
                        // The first state returned is the most recent; the deletion matches only
                        // if it deleted that state.
                        final UUID finalStateBeforeDeletion = allStates.get(0).getStateId(); 
                        exactMatch = finalStateBeforeDeletion.equals(beforeState.getStateId());
                    }
                }
                if (exactMatch) {
                    exactMatches.add(buildableFileUUID);
                    failedMembers.remove(buildableFileUUID);

                    // With countFromEnd 1, the outputs of the revision before the latest are read
                    // and all of them become deletions, since no current outputs are passed.
                    List<IOutputBuildFile> lastOutputs = getOutputsRevision(buildableFileUUID, buildDefinitionUUID, storageUtil, 1);
                    if ( lastOutputs != null ) {
                        addObsoleteOutputs(null, lastOutputs, outputsToDelete, workItemNumber, workItemUUID, beforeState);
                    }
                } else {
                    // The beforeState did not match the current owning environment; report it as a failed member
                    if (!exactMatches.contains(buildableFileUUID)) {
                        // A file already matched exactly elsewhere is not turned into a failure by
                        // a non-matching deletion.
                        failedMembers.put(buildableFileUUID, new FailedMember(beforeState, false));
                    }
                }
            }
        }
    }
    
    /**
     * Returns the output files of a build map revision counted back from the newest, where 0 is
     * the newest and 1 the one before it. Repository states are used when there are more than
     * countFromEnd of them; otherwise the older storage area revisions are consulted. Returns null
     * when there is no build map.
     */
    private List<IOutputBuildFile> getOutputsRevision( UUID buildableFileUUID, UUID buildDefinitionUUID, StorageUtil storageUtil, int countFromEnd ) throws TeamRepositoryException { 
        IBuildMapHandle handle = ((IBuildMapService) getService(IBuildMapService.class)).getBuildMapHandle(buildableFileUUID, buildDefinitionUUID);
        if ( handle == null ) {
            return null; // No build map, so no earlier outputs are known.
        }
        IAuditableHandle[] handles = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchAllStates(handle);
        // Example: three states and countFromEnd 1 sorts them newest first and reads index 1, the
        // previous revision.
        if ( handles.length > countFromEnd) {
            IAuditable[] auditables = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchStates(handles, IRepositoryItemService.COMPLETE);
            // Dates.compareTo with arguments reversed gives newest-first order by modification
            // date.
            Arrays.sort(auditables, new Comparator<IItem>() {
                public int compare(IItem o1, IItem o2) {
                    return Dates.compareTo(o2.modified(), o1.modified()); // newest first
                }
            });    
            return getOutputsForBuildMapRevision((IBuildMap) auditables[countFromEnd]);
        } else {
        // Not enough repository states: fall back to the build map storage.
            int targetCount = 0;
            if ( handles.length != 0 ) { 
                // Example: one repository state and countFromEnd 1 gives a storage count of 1 + 2
                // - 1 = 2; no repository states passes countFromEnd unchanged.
                targetCount = countFromEnd + 2 - handles.length;
            }
            else {
                targetCount = countFromEnd;
            }
            // The storage resource found is converted to output build files, or null if none.
            return getOutputsForBuildMapResource(getOutputsRevision(buildableFileUUID.getUuidValue(), buildDefinitionUUID.getUuidValue(), storageUtil, targetCount), storageUtil);
        }
    }
    
    /*
     * Note that the parameter countFromEnd starts at zero (i.e. passing 1 will return second last revision). 
     */
    private IResource getOutputsRevision(String buildableFileUUID, String buildDefinitionUUID, StorageUtil storageUtil, int countFromEnd) throws TeamRepositoryException {
        // Storage-area form of the lookup. The main revision countFromEnd steps back is checked
        // for an outputsRevision element naming the outputs resource revision. Failing that, the
        // newest countFromEnd + 1 main revisions that mention the outputs slug are counted and
        // that many steps are taken back through the outputs resource history. The newer storage
        // area is tried before the older one.
        String slug = BuildMapService.generateSlug(buildableFileUUID, buildDefinitionUUID);
        String storageArea = "enterprise_buildmap"; //$NON-NLS-1$
        IResource mainResource = storageUtil.getLastRevision(storageArea, slug);
        if ( mainResource == null ) {
            // give the teamz_buildmap storage area a try before calling it a loss
            storageArea = "teamz_buildmap"; //$NON-NLS-1$
            mainResource = storageUtil.getLastRevision(storageArea, slug);
        }
        if ( mainResource == null ) {
            // No build map --> No buildmap outputs
            return null;
        }
        
        // Outputs are stored under the main slug with an "_outputs" suffix in the same storage
        // area.
        String outputSlug = slug + "_outputs"; //$NON-NLS-1$
        
        //first try finding in the same storage area the mainResource came from
        IResource currResource = mainResource;
        // Example: countFromEnd 1 moves to the predecessor at i = 0 and reads it at i = 1; a
        // missing predecessor ends the search with null.
        for ( int i = 0 ; i <= countFromEnd ; i++) { 
            if (currResource == null) {
                return null;
            } // else continue
            
            if (i == countFromEnd) {
                String contents = storageUtil.convertStreamToString(currResource);
                if (contents.contains("outputsRevision")) //$NON-NLS-1$
                     {
                    try {
                        // External general and parameter entities are turned off, so parsing does
                        // not resolve entity references that point outside the document.
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
                        SAXParser parser = factory.newSAXParser();
                        BuildMapNodeFinder handler = new BuildMapNodeFinder("buildmap:outputsRevision"); //$NON-NLS-1$
                        parser.parse(new InputSource(new StringReader(contents)), handler);
                        // A found revision value addresses the outputs resource through a revision
                        // query on its slug.
                        if (handler.value.length() > 0) { // the outputs revision is what we are looking for, if found at all. 
                            return storageUtil.getResource(storageArea, outputSlug + "?revision=" + handler.value.toString()); //$NON-NLS-1$
                        }
                    } catch (Exception e) {
                        // Parse failures are logged at debug level and the counting fallback below
                        // is tried.
                        logger.debug(e.getMessage(), e);
                    }
                }
            } else if ( i < countFromEnd ) {
                currResource = currResource.getPredecessor();
            }
        }
        
        // not found yet: count the main revisions that reference the outputs slug

        int outputsCountFromEnd = -1;
        // Counts, from -1, how many of the inspected main revisions mention the outputs slug.
        // Example: countFromEnd 1 with both newest revisions mentioning it gives 1, one step back
        // from the latest outputs revision.
        for ( int i = 0 ; i <= countFromEnd ; i++) {
            if (mainResource == null) {
                return null;
            } // else continue
            String contents = storageUtil.convertStreamToString(mainResource);
            //found a candidate?
            if (contents.contains(outputSlug)) {
                outputsCountFromEnd++;
            }
            
            if ( i < countFromEnd) {
                mainResource = mainResource.getPredecessor();
            }
        }
        
        // -1 means no inspected revision referred to the outputs, so nothing is returned.
        if ( outputsCountFromEnd > -1 ) { 
            IResource outputsResource = storageUtil.getLastRevision(storageArea, outputSlug);
            // A gap in the outputs history yields null rather than a wrong revision.
            for ( int i = 0 ; i < outputsCountFromEnd ; i++) {
                if (outputsResource == null) {
                    return null;
                } // else continue
               outputsResource = outputsResource.getPredecessor();
        
            }
            return outputsResource;
            
        }
    
        return null;
        
    }
    
    /**
     * Finds the build map revision built from the renamed file's after-state, then an older
     * revision built from its before-state, and marks outputs present before but absent after as
     * deletions. Repository states are searched first and the storage areas after that if either
     * state is still missing. Nothing is added unless both revisions are found.
     */
    private void addObsoleteOutputsForRename(UUID buildableFileUUID, UUID buildDefinitionUUID, StorageUtil storageUtil, IVersionableHandle beforeState, IVersionableHandle afterState, String workItemNumber, String workItemUUID, Set<Output> outputsToDelete) throws TeamRepositoryException {
        UUID beforeStateUUID = beforeState.getStateId();
        UUID afterStateUUID = afterState.getStateId();
        boolean foundBeforeStateMatch = false;
        boolean foundAfterStateMatch = false;
        List<IOutputBuildFile> beforeStateOutputs = null;
        List<IOutputBuildFile> afterStateOutputs = null;

        IBuildMapHandle handle = ((IBuildMapService) getService(IBuildMapService.class)).getBuildMapHandle(buildableFileUUID, buildDefinitionUUID);

        if (handle != null) {
            IAuditableHandle[] states = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchAllStates(handle);
            for (int i=0; i < states.length; i++) {
                // Until the after-state is found the target is the after-state; after that it
                // switches to the before-state.
                UUID stateUUID = foundAfterStateMatch ? beforeStateUUID : afterStateUUID; // Get the correct match state
                // Only the self, input, input state, output and output state properties are
                // fetched for each revision.
                IBuildMap bm = (IBuildMap) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchState(states[i], new String[] { IBuildMap.PROPERTY_SELF, IBuildMap.PROPERTY_INPUTS, IBuildMap.PROPERTY_INPUT_STATES, IBuildMap.PROPERTY_OUTPUTS, IBuildMap.PROPERTY_OUTPUT_STATES });
                if (bm != null) {
                    boolean exactMatch = false;
                    UUID inputBuildFileState = null;
                    // Input handles and input states are parallel lists; the state at the self
                    // input's index is the file state that revision was built from.
                    for(int j=0; j<bm.getInputs().size(); j++){
                        if(bm.getSelf().sameItemId(bm.getInputs().get(j))){
                            if(bm.getInputStates().size()>j){
                                inputBuildFileState = bm.getInputStates().get(j);
                            }
                            break;
                        }
                    }
                    if( inputBuildFileState == null )
                    {
                        log("Could not find matching inputBuildFileState");  //$NON-NLS-1$
                    }
                    else
                    {
                        IInputBuildFile bf = (IInputBuildFile) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchState((IInputBuildFileHandle) IInputBuildFile.ITEM_TYPE.createItemHandle(bm.getSelf().getItemId(), inputBuildFileState), new String[] { IInputBuildFile.PROPERTY_FILE, IInputBuildFile.PROPERTY_FILE_STATE});
                        // Matches when the revision's input file is this file and its recorded
                        // state equals the current target state.
                        exactMatch = bf.getFile() != null && bf.getFile().getItemId().equals(buildableFileUUID) && bf.getFileStateUUID() != null && bf.getFileStateUUID().equals(stateUUID);
                        if (exactMatch) {
                            IOutputBuildFileHandle[] oHandles = new IOutputBuildFileHandle[bm.getOutputs().size()];
                            for(int j=0; j<bm.getOutputs().size(); j++){
                                // Output handles are paired with their recorded states by index,
                                // so each output is read as it was in that revision.
                                oHandles[j] = (IOutputBuildFileHandle) IOutputBuildFile.ITEM_TYPE.createItemHandle(bm.getOutputs().get(j).getItemId(), bm.getOutputStates().get(j));
                            }
                            IAuditable[] temp = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchStates(oHandles, IRepositoryItemService.COMPLETE);
                            List<IOutputBuildFile> stateOutputs = Arrays.asList(Arrays.copyOf(temp, temp.length, IOutputBuildFile[].class));
                            if (foundAfterStateMatch) {
                                beforeStateOutputs = stateOutputs;
                                foundBeforeStateMatch = true;
                                // Both revisions have been found, so the repository search stops.
                                break;
                            } else {
                                afterStateOutputs = stateOutputs;
                                foundAfterStateMatch = true;
                            }
                        }
                    }
                } else {
                    log("Could not find buildmap for " + states[i]); //$NON-NLS-1$
                }
            }
        }
        
        // The storage areas are searched only when the repository states did not yield both
        // revisions.
        if ( ! foundAfterStateMatch || ! foundBeforeStateMatch ) {
            String slug = BuildMapService.generateSlug(buildableFileUUID.getUuidValue(), buildDefinitionUUID.getUuidValue());
            String storageArea = "enterprise_buildmap"; //$NON-NLS-1$
            IResource mainResource = storageUtil.getLastRevision(storageArea, slug);
            if ( mainResource == null ) {
                // Fall back to the teamz_buildmap storage area.
                storageArea = "teamz_buildmap"; //$NON-NLS-1$
                mainResource = storageUtil.getLastRevision(storageArea, slug);
            }
            if ( mainResource == null ) {
                // No build map --> No buildmap outputs
                return;
            }
            // Inputs and outputs are stored under suffixed slugs beside the main resource.
            String inputSlug = slug + "_inputs"; //$NON-NLS-1$
            String outputSlug = slug + "_outputs"; //$NON-NLS-1$
            // Walks main revisions from newest to oldest, using the same after-then-before target
            // order as the repository search.
            for(; mainResource!= null; mainResource = mainResource.getPredecessor()) {
                String mainContents = storageUtil.convertStreamToString(mainResource);
                if (mainContents.contains("inputsRevision")) //$NON-NLS-1$
                 {
                    try {
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
                        SAXParser parser = factory.newSAXParser();
                        BuildMapNodeFinder inputsHandler = new BuildMapNodeFinder("buildmap:inputsRevision"); //$NON-NLS-1$
                        parser.parse(new InputSource(new StringReader(mainContents)), inputsHandler);
                        if ( inputsHandler.value.length() > 0 ) {
                            // The revision value is trimmed because the collected element text may
                            // carry surrounding whitespace.
                            IResource inputsResource = storageUtil.getResource(storageArea, inputSlug + "?revision=" + inputsHandler.value.toString().trim()); //$NON-NLS-1$
                            if ( inputsResource != null ) {
                                String stateUUID = foundAfterStateMatch ? beforeStateUUID.getUuidValue() : afterStateUUID.getUuidValue();
                                String inputContents = storageUtil.convertStreamToString(inputsResource);
                                // quick text check before parsing the inputs
                                if (inputContents.contains(stateUUID)){
                                    boolean exactMatch = false;
                                    Set<IInput> inputs = BuildMapUtil.createBuildMapInputsFromRDFXML(inputContents);
                                    for (IInput input : inputs) {
                                        IBuildFile file = (IBuildFile) input.getArtifact();
                                        // The file UUID is stored as text and parsed for
                                        // comparison, while the state is compared as text.
                                        if ((buildableFileUUID.equals(UUID.valueOf(file.getFileUUID()))) && stateUUID.equals(file.getFileStateUUID())) {
                                            exactMatch = true;
                                            break;
                                        }
                                    }
                                    if (exactMatch) {
                                        List<IOutputBuildFile> outputs = null;
                                        // The outputs are left null when the main revision does
                                        // not name an outputs revision; the match still counts.
                                        if ( mainContents.contains("outputsRevision")) {//$NON-NLS-1$ 
                                            parser = factory.newSAXParser();
                                            BuildMapNodeFinder outputsHandler = new BuildMapNodeFinder("buildmap:outputsRevision"); //$NON-NLS-1$
                                            parser.parse(new InputSource(new StringReader(mainContents)), outputsHandler);
                                            if ( outputsHandler.value.length() > 0 ) {
                                                IResource outputsResource = storageUtil.getResource(storageArea, outputSlug + "?revision=" + outputsHandler.value.toString().trim()); //$NON-NLS-1$
                                                outputs = getOutputsForBuildMapResource(outputsResource, storageUtil);
                                            } else {
                                                log("Could not find outputsRevision node value"); //$NON-NLS-1$
                                            }
                                        }
                                        if (foundAfterStateMatch) {
                                            beforeStateOutputs = outputs;
                                            foundBeforeStateMatch = true;
                                        } else {
                                            afterStateOutputs = outputs;
                                            foundAfterStateMatch = true;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while reading or parsing storage content aborts the rename
                        // check with a repository exception.
                        throw new TeamRepositoryException(e);
                    }
                }
                if ( foundAfterStateMatch && foundBeforeStateMatch ) {
                    break;
                }
            }
        }
        // The after-state outputs serve as the current set and the before-state outputs as the
        // previous set, so outputs that existed only under the old name become deletions. A null
        // after list deletes every before output.
        if (foundAfterStateMatch && foundBeforeStateMatch && (afterStateOutputs != null || beforeStateOutputs != null)) {
            addObsoleteOutputs(afterStateOutputs, beforeStateOutputs, outputsToDelete, workItemNumber, workItemUUID, beforeState);
        } else {
            if (logger.isDebugEnabled()) {
                // Missing revisions are only logged at debug level; the rename then adds no
                // deletions.
                if (!foundBeforeStateMatch)
                 {
                    log("Could not find rename before state revision for buildable file " + buildableFileUUID + ", build def " + buildDefinitionUUID + ", before state " + beforeStateUUID); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                if (!foundAfterStateMatch)
                 {
                    log("Could not find rename after state revision for buildable file " + buildableFileUUID + ", build def " + buildDefinitionUUID + ", after state " + afterStateUUID); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
        }
    }

    /**
     * Marks as deletions the outputs of the previous build map revision that the latest build map
     * no longer lists. Nothing is added when there is no previous revision or it had no outputs.
     */
    private void addObsoleteOutputsForAddOrChange(UUID buildableFileUUID, IVersionableHandle fileStateHandle, UUID buildDefinitionUUID, Set<Output> outputsToDelete, IBuildMap latestBuildMap, String workItemNumber, String workItemUUID, StorageUtil storageUtil) throws TeamRepositoryException {
        if (logger.isDebugEnabled()) {
            log("Checking for obsolete outputs for buildableFileUUID=" + buildableFileUUID + ", buildDefUUID=" + buildDefinitionUUID + ", fileStateUUID="  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ fileStateHandle.getStateId().getUuidValue());
        }
        
        // Compare the previous build map's outputs to the latest build map's outputs.
        List<IOutputBuildFileHandle> buildMapOutputsMatchingState = latestBuildMap.getOutputs();
        // countFromEnd 1 selects the revision before the latest.
        List<IOutputBuildFile> previousBuildMapOutputs = getOutputsRevision(buildableFileUUID, buildDefinitionUUID, storageUtil, 1);
        if ( ( previousBuildMapOutputs == null ) || previousBuildMapOutputs.isEmpty()) {
            return;
        }
        addObsoleteOutputs(buildMapOutputsMatchingState, previousBuildMapOutputs, outputsToDelete, workItemNumber, workItemUUID, fileStateHandle);   
    }

    /**
     * Adds to outputsToDelete every previous output not in the current list, or every previous
     * output when the current list is null or empty. Each becomes an Output with the deletion flag
     * set, no language definition, the given work item, and state as its versionable.
     */
    private void addObsoleteOutputs(List<? extends IOutputBuildFileHandle> currentOutputs, List<IOutputBuildFile> previousOutputs, 
                                        Set<Output> outputsToDelete, String workItemNumber, String workItemUUID, IVersionableHandle state) {
        Set<IOutputBuildFile> toDelete = null;

        if ( currentOutputs == null || currentOutputs.isEmpty() ) {
            // Delete the entire set of previous outputs
            toDelete = new TreeSet<IOutputBuildFile>(new BuildFileComparator());
            toDelete.addAll(previousOutputs);
        } else if (previousOutputs != null && !previousOutputs.isEmpty()) {
            // Identify the set difference between previous and current
            toDelete = new TreeSet<IOutputBuildFile>(new BuildFileComparator());
            toDelete.addAll(previousOutputs);
            // Removes current outputs from the previous set, leaving those that disappeared.
            toDelete.removeAll(currentOutputs);
        }

        if ( toDelete != null && !toDelete.isEmpty()) {
            for (IOutputBuildFile outputFile : toDelete) {
                String outputType = outputFile.getOutputType();
                if (outputType != null && outputType.isEmpty()) {
                    outputType = null;
                }
                String buildPath = outputFile.getBuildPath();
                String buildFile = outputFile.getBuildFile();
                String deployType = outputFile.getDeployType();
                
                // if type is sequential, create a buildPath including member name
                if ( outputFile.isSequential() && buildFile.length() > 0 ) {
                    // Sequential outputs are folded as in the package path, so the deletion
                    // entry's data set and member match the form used for packaged outputs.
                    buildPath = buildPath + "." + buildFile; //$NON-NLS-1$
                    buildFile = ""; //$NON-NLS-1$
                }
                
                Output packageOutput = new Output(buildPath, buildFile, outputType, Long.toString(outputFile.getTimestamp().getTime()), workItemNumber, workItemUUID, null, null, true, outputFile.isHFS());
                if( deployType != null ) packageOutput.setDeployType(deployType);
                packageOutput.setVersionable(state);
                outputsToDelete.add(packageOutput);
                if (logger.isDebugEnabled()) {
                    log("Adding output to the deletion list: "  //$NON-NLS-1$ 
                                        + packageOutput.getDataSetName() + "(" + packageOutput.getMember() + ")" //$NON-NLS-1$ //$NON-NLS-2$
                                        + (outputType == null ? "" : "OBJTYPE(" + outputType + ")")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
        }
    }

    /**
     * Drops from the set every output that some other live build map of the definition still
     * lists. Any failure of the query aborts with a build exception rather than leaving a partly
     * filtered set.
     */
    private void removeOutputsStillReferenced(Set<Output> outputs, String buildDefUUID, boolean isIBMiTemplate) throws TeamRepositoryException {
        String msg = "Checking " + outputs.size() + " outputs to see if they are being referenced by any build maps"; //$NON-NLS-1$ //$NON-NLS-2$
        log(msg);
        Iterator<Output> it = outputs.iterator();
        while (it.hasNext()) {
            Output output = it.next();
            try {
                if (isOutputsStillReferenced(output, UUID.valueOf(buildDefUUID), isIBMiTemplate)) {
                    if (logger.isDebugEnabled()) {
                        log("Removing output " + output.getDataSetName() + "(" + output.getMember() + ")" + (isIBMiTemplate ? " OBJTYPE(" + output.getOutputType() + ")" : "") + " because another build map lists it as an output"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
                    }
                    // Removal goes through the iterator so the set can be changed while it is
                    // walked.
                    it.remove();
                }
            } catch (Exception e) {
                throw new TeamBuildException(com.ibm.team.enterprise.internal.packaging.service.nls.Messages.ERROR_PARSING_WORKITEM_OUTPUTS_QUERY, e);
            }
        }
    }

    /**
     * Returns true when a non-temporary, non-archived build map of this definition lists an output
     * with the same member and path; for IBM i outputs with a type, the type must match too. The
     * query returns only one row, since existence is all that matters.
     */
    private boolean isOutputsStillReferenced(Output output, UUID buildDefinitionUUID, boolean isIBMiTemplate) throws TeamRepositoryException {
        BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        // The argument placeholders are created in order, definition UUID, member, path, so the
        // params arrays below must follow that order.
        IPredicate filter = model.temporary()._isFalse()._and(model.archived()._isFalse()._and(model.buildDefinition().itemId()._eq(query.newUUIDArg())));
        filter = filter._and(model.outputs().buildFile()._eq(query.newStringArg())._and(model.outputs().buildPath()._eq(query.newStringArg())));
        Object[] params;
        // The type condition is appended last, matching its position as the fourth parameter.
        if (isIBMiTemplate && output.getOutputType() != null && !output.getOutputType().isEmpty()) {
            filter = filter._and(model.outputs().outputType()._eq(query.newStringArg()));
            params = new Object[] { buildDefinitionUUID, output.getMember(), output.getDataSetName(), output.getOutputType() };
        } else {
            params = new Object[] { buildDefinitionUUID, output.getMember(), output.getDataSetName() };
        }
        query.filter(filter);
        query.select(new ISelectionElement[] { model.buildableFile().itemId() });
        query.setResultLimit(1);

        IDataQueryPage results = ((IQueryService) getService(IQueryService.class)).queryData(query, params, 1);
        
        // Any row means the output is still referenced.
        if (results.getResultSize() > 0) {
            return true;
        }
        // A sequential output is folded into one path with an empty member, while the build map
        // keeps its path and file apart, so the split form is queried as well.
        int lastDot = output.getDataSetName().lastIndexOf('.');
        // Example: data set "HLQ.DATA.MEM" with an empty member is re-queried as member "MEM" and
        // path "HLQ.DATA"; a name without a dot after its first character is not split.
        if (output.getMember().length() == 0 && lastDot > 0) {
            params[1] = output.getDataSetName().substring(lastDot + 1);
            params[2] = output.getDataSetName().substring(0, lastDot);
            results = ((IQueryService) getService(IQueryService.class)).queryData(query, params, 1);
            return results.getResultSize() > 0;
        } else {
            return false;
        }
    }
    
    /**
     * Fetches the output build files of one build map revision at the states recorded in that
     * revision, or null when the map is null or lists no outputs.
     */
    private List<IOutputBuildFile> getOutputsForBuildMapRevision(IBuildMap map) throws TeamRepositoryException {
        if ( map == null ) {
            return null;
        }
        if ( ! map.getOutputs().isEmpty() ) {
            IOutputBuildFileHandle[] outputs = new IOutputBuildFileHandle[map.getOutputs().size()];
            for ( int i = 0; i < outputs.length; i++) {
                // Outputs and output states are parallel lists, so index i pairs an output with
                // its state.
                outputs[i] = (IOutputBuildFileHandle) OutputBuildFile.ITEM_TYPE.createItemHandle(map.getOutputs().get(i).getItemId(), map.getOutputStates().get(i));
            }
            IAuditable[] auditables = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchStates(outputs, IRepositoryItemService.COMPLETE);
            // The fetched auditables are copied into an array of the output build file type before
            // being wrapped as a list.
            return Arrays.asList(Arrays.copyOf(auditables, auditables.length, IOutputBuildFile[].class));
        }
        return null;
    }
    
    /**
     * Converts a stored outputs resource from its RDF/XML content into output build files; a null
     * or deleted resource returns null, and parse failures become repository exceptions.
     */
    private List<IOutputBuildFile> getOutputsForBuildMapResource(IResource resource, StorageUtil storageUtil) throws TeamRepositoryException {
        if ( resource != null && ! resource.isDeleted() ) {
            String content = storageUtil.convertStreamToString(resource);
            try {
                ArrayList<IOutputBuildFile> outputs = new ArrayList<IOutputBuildFile>();
                BuildMapConversionUtil.convertBuildFiles(outputs, BuildMapUtil.createBuildMapOutputsFromRDFXML(content), IOutputBuildFile.ITEM_TYPE);
                return outputs;
                
            } catch (IOException e) {
                throw new TeamRepositoryException(e);
            }
            catch (SAXException e) {
                throw new TeamRepositoryException(e);
            }
            catch (ParserConfigurationException e) {
                throw new TeamRepositoryException(e);   
            }
        }
        return null;
    }
    
    /* 
     * "parasiteWorkItems" collects all those work items from the build maps which weren't selected or impacted.
     * these are so called parasite work items, since they are just introduced in build map and not selected when
     * creating the package
     *
     */
    private void getParasiteWorkItems(Map<UUID, IWorkItem> parasiteWorkItems , List<IWorkItem> allPackageWorkItems, UUID fileBeingBuiltUUID, IBuildMap buildMap) throws TeamBuildException {
        // A map work item counts as a parasite when no package work item has the same item id. The
        // parasite is stored under the impacted file's UUID, so a later parasite for the same file
        // replaces an earlier one. A fetch failure is logged and ends the check for this build
        // map.
        List<IWorkItemHandle> mapWIs = buildMap.getWorkitems();
        for (IWorkItemHandle mapWiHandle : mapWIs) {
            boolean parasiteDetected = true;
            for (IWorkItem pkgWi : allPackageWorkItems) {
                if (mapWiHandle.getItemId().equals(pkgWi.getItemId())) {
                    parasiteDetected = false;
                    break;
                }
            }
            if (parasiteDetected) {
                final IRepositoryItemService itemService = ((IRepositoryItemService) getService(IRepositoryItemService.class));
                IWorkItem mapWi;
                try {
                    mapWi = (IWorkItem) itemService.fetchItem(mapWiHandle, IRepositoryItemService.COMPLETE);
                } catch (TeamRepositoryException e) {
                    log("failed to retrieve build map outputs for " + fileBeingBuiltUUID); //$NON-NLS-1$
                    log(e.getMessage());
                    return; 
                }
                parasiteWorkItems.put(fileBeingBuiltUUID, mapWi);
            }
        }
    }
    
    
    /**
     * Adds the outputs of the given impacted files, then repeats for files that consume those
     * outputs as source, until no new files turn up. Files handled in earlier rounds are skipped,
     * so each file is visited once even when outputs consume each other in a cycle.
     */
    protected void gatherParserOutputFilesToBuildWork(Set<UUID> filesBeingBuiltUUIDs, UUID buildUUID, Set<Output> packageOutputs, String workItemNumber, String workItemUUID, 
                Map<UUID, Set<String>> filesSkippingImpacts, List<IWorkItem> allPackageWorkItems, boolean failForImpactedParasiteWorkitems, Map<UUID, IWorkItem> parasiteWorkItems, List<StringMatcher> userPropertyFilters) throws TeamRepositoryException {
        // Starts the recursion with an empty processed set, so each public call begins fresh.
        gatherParserOutputFilesToBuildWork(filesBeingBuiltUUIDs, buildUUID, packageOutputs, workItemNumber, workItemUUID, filesSkippingImpacts, allPackageWorkItems,
                failForImpactedParasiteWorkitems, parasiteWorkItems, userPropertyFilters, new HashSet<UUID>());
    }

    /**
     * One round of the impact walk. Each file's build map outputs are added to the package set;
     * outputs that can be consumed as source and whose language definitions allow impacts are
     * queried for files using them, and files not seen in any earlier round form the next round.
     * processedUUIDs grows each round, so a cycle ends once every file in it has been handled.
     */
    private void gatherParserOutputFilesToBuildWork(Set<UUID> filesBeingBuiltUUIDs, UUID buildUUID, Set<Output> packageOutputs, String workItemNumber, String workItemUUID, 
                Map<UUID, Set<String>> filesSkippingImpacts, List<IWorkItem> allPackageWorkItems, boolean failForImpactedParasiteWorkitems, Map<UUID, IWorkItem> parasiteWorkItems, List<StringMatcher> userPropertyFilters,
                Set<UUID> processedUUIDs) throws TeamRepositoryException {
        // The whole round is marked processed first, so files in this round are not queued again
        // by their own outputs.
        processedUUIDs.addAll(filesBeingBuiltUUIDs);
        final IBuildMapService buildMapService = (IBuildMapService) getService(IBuildMapService.class);
        IRepositoryItemService repoItemService =  (IRepositoryItemService) getService(IRepositoryItemService.class);
        IQueryService queryService =(IQueryService)getService(IQueryService.class);
        final ISystemDefinitionModelService modelService = (ISystemDefinitionModelService) getService(ISystemDefinitionModelService.class);
        
        // First Find the build map for the file whose UUID is fileBeingBuiltUUID
        Set<UUID> additionalFilesToBeBuilt = new HashSet<UUID>();
        for (UUID uuid : filesBeingBuiltUUIDs) {
            IBuildMapHandle handle = buildMapService.getBuildMapHandle(uuid, buildUUID);
            // A file without a build map for this definition is logged and contributes nothing.
            if (handle == null) {
                log("failed to find buildmap for " + uuid); //$NON-NLS-1$
                continue;
            }
            
            final IBuildMap buildMap = (IBuildMap) repoItemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
            
            List<IOutputBuildFileHandle> outputHandles = buildMap.getOutputs();
            // A build map with no outputs has nothing to package and nothing to trace.
            if ((outputHandles == null) || outputHandles.isEmpty()) {
                continue;
            }
            
            boolean calculateImpactsOfOutputs = true;
            String languageDefName = null;
            UUID languageDefUUID = buildMap.getLanguageDefinitionUUID();
            if (languageDefUUID != null) {
                // The language definition is read at the revision recorded in the build map when
                // present.
                UUID languageDefRevision = buildMap.getLanguageDefinitionStateUUID() == null ? null : buildMap.getLanguageDefinitionStateUUID();
                ILanguageDefinitionHandle langHandle = (ILanguageDefinitionHandle) ILanguageDefinition.ITEM_TYPE.createItemHandle(languageDefUUID, languageDefRevision);
                ILanguageDefinition langDef = (ILanguageDefinition) modelService.fetchDefinition(langHandle, null);
                if ( langDef != null ) {
                    // Without a fetched language definition, impacts stay on and the name stays
                    // null.
                    calculateImpactsOfOutputs = langDef.isCalculateImpacts();
                    languageDefName = langDef.getName();
                }
            }

            // Files whose outputs are not traced further are noted for the summary work item,
            // keyed by language definition.
            if (!calculateImpactsOfOutputs) {
                if (filesSkippingImpacts != null) {
                    IInputBuildFile self = (IInputBuildFile) repoItemService.fetchItem(buildMap.getSelf(), IRepositoryItemService.COMPLETE);
                    
                    // this removes all path information including separators - this might cause collisions but should not cause too much confusion
                    String fileName = self.getPathName();
                    // Example: path "src/cobol/prog.cbl" is recorded as "prog.cbl"; a path without
                    // "/" is kept whole.
                    int lastSlash = fileName.lastIndexOf('/');
                    if (lastSlash != -1) {
                        fileName = fileName.substring(lastSlash+1);
                    }

                    Set<String> files = filesSkippingImpacts.get(languageDefUUID);
                    if (files == null) {
                    	files = new HashSet<String>();
                    	filesSkippingImpacts.put(languageDefUUID, files);
                    }
                    files.add(fileName);
                }
            }
            
            // Parasite detection runs only when enabled and a package work item list exists to
            // compare against.
            if (failForImpactedParasiteWorkitems && allPackageWorkItems != null && !allPackageWorkItems.isEmpty()) {
                getParasiteWorkItems(parasiteWorkItems, allPackageWorkItems, uuid, buildMap);
            }

            // The output handles are resolved to complete output build files in one call.
            IItem[] outputs = Utils.getItemsFromRepository(repoItemService, outputHandles.toArray(new IOutputBuildFileHandle[0]), IRepositoryItemService.COMPLETE);
            // The file state the build map was built from becomes the versionable of every output
            // added from it.
            IVersionableHandle selfState = getSelfWithState(buildMap);
            
            for (IItem output : outputs) {
                final IOutputBuildFile outputFile = (IOutputBuildFile)output;
                String outputType = outputFile.getOutputType();
                // Empty output type normalized to null, matching the other output builders.
                if ("".equals(outputType)) { //$NON-NLS-1$
                    outputType = null;
                }
                
                String buildPath = outputFile.getBuildPath();
                String buildFile = outputFile.getBuildFile();

                // if type is sequential, create a buildPath including member name
                if ( outputFile.isSequential() && buildFile.length() > 0 ) {
                    // Same sequential folding as elsewhere, so an impacted output compares equal
                    // to the same output found from a change set.
                    buildPath = buildPath + "." + buildFile; //$NON-NLS-1$
                    buildFile = ""; //$NON-NLS-1$
                }
                
                // Impacted outputs carry an empty work item number and UUID, marking them as not
                // owned by any work item.
                Output newOutput = new Output(buildPath, buildFile, 
                                outputType, Long.toString(outputFile.getTimestamp().getTime()), 
                                "", "", languageDefUUID == null ? null : languageDefUUID.getUuidValue(), //$NON-NLS-1$ //$NON-NLS-2$
                                		languageDefName, false, outputFile.isHFS());

                // A null configuration utility makes addUserProperties fetch the state straight
                // from the SCM service.
                addUserProperties(buildMap, newOutput, userPropertyFilters, null);
                newOutput.setDeployType(outputFile.getDeployType());
                if ( selfState != null ) {
                    newOutput.setVersionable(selfState);
                }
                // Plain add: an equal output already in the set, such as one from a changed file,
                // is kept.
                packageOutputs.add(newOutput);
                
                // Tracing stops at outputs that cannot be consumed as source, and at every output
                // of a language definition with impacts off.
                if (!calculateImpactsOfOutputs || !outputFile.isConsumableAsSource()) {
                    continue;
                }
                // Finds files whose build maps use this output as a parser input; rows hold the
                // file UUID in column 0.
                IDataQueryPage results = BuildMapQueries.queryParserOutputFiles(queryService, buildUUID, outputFile);
                
                while (true) {
                    for (int i = 0; i<results.getSize(); i++) {
                        final IDataRow row = results.getRow(i);
                        UUID parserOutputFileUUID = row.getUUID(0);
                        // Files processed in any earlier round are not queued again.
                        if (parserOutputFileUUID != null && !processedUUIDs.contains(parserOutputFileUUID)) {
                            additionalFilesToBeBuilt.add(parserOutputFileUUID);
                        }
                    }
                    if (!results.hasNext()) {
                        break;
                    }
                    // Further pages are fetched 512 rows at a time until no more remain.
                    results = (IDataQueryPage)queryService.fetchPage(results.getToken(), results.getNextStartPosition(), 512);
                }
                           
            }
        }
        // Recursion continues only while new files turn up; later rounds pass an empty work item
        // number and a null work item UUID.
        if (additionalFilesToBeBuilt.size() > 0) {
            // keep going
            gatherParserOutputFilesToBuildWork(additionalFilesToBeBuilt, buildUUID, packageOutputs, "", null, filesSkippingImpacts, allPackageWorkItems, failForImpactedParasiteWorkitems, parasiteWorkItems, userPropertyFilters, processedUUIDs); //$NON-NLS-1$ 
        }
    }
    
    /**
     * Returns the build map's own file with the state it was built from, fetching the self input
     * build file when the map holds only its handle. Returns null when there is no self reference.
     */
    private IVersionableHandle getSelfWithState(IBuildMap buildMap) throws TeamRepositoryException {
        Object self = buildMap.getSelf();
        if (self != null && !(self instanceof IInputBuildFile)) {
            // self is only a handle, so fetch the complete input build file
            self = (IInputBuildFile) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem((IItemHandle) self, IRepositoryItemService.COMPLETE);
        }
        if (self instanceof IInputBuildFile) { 
            IVersionableHandle handleNoState = ((IInputBuildFile) self).getFile();
            // A new handle of the file's item type is built with the recorded state id.
            return (IVersionableHandle) handleNoState.getItemType().createItemHandle(handleNoState.getItemId(), ((IInputBuildFile) self).getFileStateUUID());
        }
        return null;
    }
    
    /**
     * Reads the result work item configuration of the project area; returns null when it sets
     * disable to true, otherwise a report configured with the optional work item type and
     * filed-against values. With no configuration, the report is created with null type and
     * filed-against values.
     */
    private WorkItemReport createWorkItemReport(IProjectArea projectArea) throws TeamRepositoryException {
        WorkItemReport report = null;
        boolean disable = false;
        String resultWorkItemType = null;
        String resultWorkItemFiledAgainst = null;
        IProcessServerService service = (IProcessServerService) getService(IProcessServerService.class);
        IServerProcess serverProcess = (IServerProcess) service.getServerProcess(projectArea);
        IProcessConfigurationData data = serverProcess.getProjectConfigurationData("com.ibm.team.enterprise.process.configuration.packaging.resultWorkItem"); //$NON-NLS-1$
        if (data != null) {
            IProcessConfigurationElement[] elements = data.getElements();
            // If several resultWorkItem elements exist, the last one's attributes win.
            for (int i = 0; i < elements.length; i++) {
                IProcessConfigurationElement element = elements[i];
                if ("resultWorkItem".equals(element.getName())) { //$NON-NLS-1$
                    disable = Boolean.parseBoolean(element.getAttribute("disable")); //$NON-NLS-1$
                    resultWorkItemType = element.getAttribute("workItemTypeId"); //$NON-NLS-1$
                    resultWorkItemFiledAgainst = element.getAttribute("workItemFiledAgainst"); //$NON-NLS-1$
                }
            }
        }

        if (!disable) {
            report = new WorkItemReport(projectArea, (IWorkItemServer) getService(IWorkItemServer.class), (ILinkService) getService(ILinkService.class), (IRepositoryItemService) getService(IRepositoryItemService.class),
                            resultWorkItemType, resultWorkItemFiledAgainst);
        }
        return report;
    }

    /**
     * Merges outputs into lists keyed by data set name. An output is added only when no entry in
     * its list has the same data set, member and output type, where two null types also match; the
     * existing entry is kept. Example: "HLQ.LOAD(A)" already present with type null means a second
     * "HLQ.LOAD(A)" with null type is skipped, while one with type "X" is added.
     */
    public Map<String, List<Output>> updatePDSToOutputList(Set<Output> wiOutputs, Map<String, List<Output>> pdsOutputs) {
        for (Output output : wiOutputs) {
        	if (pdsOutputs.containsKey(output.getDataSetName())) {
        		List<Output> dsOutputs = pdsOutputs.get(output.getDataSetName());
            	boolean found = false;
            	for ( Output foundOutput : dsOutputs) {
                    String foundOutputType = foundOutput.getOutputType();
                	if (foundOutput.getDataSetName().equals(output.getDataSetName()) && 
                        	foundOutput.getMember().equals(output.getMember()) &&
                        	( (foundOutputType == null && output.getOutputType() == null) || 
                            foundOutputType != null && foundOutputType.equals(output.getOutputType()))) {
                    		found = true;
                        }
            	}
                if (!found) {
            		dsOutputs.add(output);
                }
            } else {
            	List<Output> dsOutputs = new ArrayList<Output>();
            	dsOutputs.add(output);
                pdsOutputs.put(output.getDataSetName(), dsOutputs);
            }
        }
        return pdsOutputs;
    }
	
    /**
     * Find all the outputs of the buildable files linked to the given workitems.
     * 
     * @param buildUUID
     *            the target environment build definition
     * @param workspace
     *            the source stream
     * @param allWorkItemHandles
     *            All workitems being processed for this request (including implied child workitems).  
     * @param outputs
     *            map of outputs to add to
     * @return Map<String, List<Output>>
     * @throws TeamRepositoryException
     *             if an operation fails
     */
    public Map<String, List<Output>> collectBuildableFileOutputs(String buildUUID, IWorkspace workspace, IWorkItemHandle[] allWorkItemHandles,
                    Map<String, List<Output>> outputs) throws TeamRepositoryException {
        // Public variant with deletion tracking off, a throwaway failed-member map, and no user
        // property filters.
        return collectBuildableFileOutputsInternal(UUID.valueOf(buildUUID), workspace, allWorkItemHandles, outputs, null, new HashMap<UUID, FailedMember>(), null);
    } 
    
    /**
     * 
     * @param outputsToDelete
     *            If this is set to null, deleting old member names will be skipped.
     * @param failedMembers
     * @return the map of outputs by data set
     * @throws TeamRepositoryException
     */
    private Map<String, List<Output>> collectBuildableFileOutputsInternal(UUID buildDefinitionUUID, IWorkspace sourceStream, IWorkItemHandle[] allWorkItemHandles,
                    Map<String, List<Output>> pdsOutputsMap, Set<Output> outputsToDelete, Map<UUID, FailedMember> failedMembers, List<StringMatcher> userPropertyFilters) 
                                    throws TeamRepositoryException {
        
        // Deleted files are looked up among the links only when deletions are tracked.
        BuildableFileOutput[] bfileOutputs = collectLinkedBuildableFiles(null, allWorkItemHandles, sourceStream, outputsToDelete != null);
        // One storage helper is shared by every linked file in this call.
        StorageUtil storageUtil = new StorageUtil((IStorageService) getService(IStorageService.class), getPublicRepositoryURL());
        for (BuildableFileOutput buildableFile : bfileOutputs) {
            // A file linked directly from a work item clears any earlier state failure for it, so
            // a linked artifact is packaged even if its change set state did not match.
            failedMembers.remove(buildableFile.getVersionableHandle().getItemId());

            // The build map may be null; collectPackagableResources then adds no outputs but can
            // still record deletions.
            IBuildMap sourceBuildMap = getBuildMap(buildableFile, buildDefinitionUUID);
            collectPackagableResources(sourceBuildMap, buildableFile.getWorkItemNumber(), buildableFile.getWorkItemUUID(), pdsOutputsMap, buildableFile.getVersionableHandle(), outputsToDelete,
                    buildableFile.getVersionableHandle().getItemId(), buildDefinitionUUID, storageUtil, userPropertyFilters);
        }
        return pdsOutputsMap;
    }

    /**
     * @param includeDeletedFiles
     *            Whether links to deleted files are reported too.
     */
    private BuildableFileOutput[] collectLinkedBuildableFiles(BuildableFileOutput[] versionableHandles, IWorkItemHandle[] workItemHandles, IWorkspace sourceStream, 
                    boolean includeDeletedFiles) throws TeamRepositoryException {
        // Starts from the given entries when provided; callers here pass null, so the set starts
        // empty.
        Set<BuildableFileOutput> allVersionables = null;
        if (versionableHandles != null) {
            allVersionables = new ItemHandleAwareHashSet(Arrays.asList(versionableHandles));
        } else {
            allVersionables = new ItemHandleAwareHashSet();
        }

        for (IWorkItemHandle workItemHandle : workItemHandles) {
            
            // query work item for any incoming or outgoing links that are remote versionable resources
            IReference reference = IReferenceFactory.INSTANCE.createReferenceToItem(workItemHandle);
            // Related artifact links are inspected; only URI targets can name buildable files.
            ILink[] links = ((ILinkService) getService(ILinkService.class)).findAuditableLinksByNameByEndpoint("com.ibm.team.workitem.linktype.relatedartifact", reference); //$NON-NLS-1$
            IWorkItem workItem = null;
            for (ILink link : links) {
                IReference linkReference = link.getTargetRef();
                if (linkReference.isURIReference()) {
                    URI uri = ((IURIReference) linkReference).getURI();
                    IVersionableHandle bf = getBuildableFileFromURI(uri, sourceStream, includeDeletedFiles);
                    if (bf != null) {
                        if (workItem == null)
                         {
                            // The work item is fetched at most once, and only when one of its
                            // links resolves to a buildable file.
                            workItem = (IWorkItem) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(workItemHandle, IRepositoryItemService.COMPLETE);
                        }
                        // Equality by file means a file linked from several work items is kept
                        // once.
                        allVersionables.add(new BuildableFileOutput(workItem.getId(), workItem.getItemId().getUuidValue(), bf));
                    }
                }
            }
        }

        // Returned in the set's iteration order.
        return allVersionables.toArray(new BuildableFileOutput[allVersionables.size()]);
    }

    /**
     * 
     * @param includeDeletedFiles
     *            Whether a link to a deleted file is reported too.
     */
    private IVersionableHandle getBuildableFileFromURI(URI uri, IWorkspace sourceStream, boolean includeDeletedFiles) throws TeamRepositoryException {
        // Two URI shapes are recognised: item path resources with query parameters, and URIs
        // carrying workspace and component item ids; anything else returns null.
        String uriString = uri.toString();
        // item path format
        if (uriString.indexOf("resource/itemPath/com.ibm.team.scm.Versionable/") > 0) { //$NON-NLS-1$
            // The query parameters must include a component; the first value is used.
            Location location = Location.location(uri);
            Map<String, String[]> queryParms = location.getQueryParms();
            
            String componentUri = queryParms.get("component")[0]; //$NON-NLS-1$
            // The component is fetched complete so the configuration utility can resolve files
            // within it.
            IComponent component = (IComponent) getItem(componentUri, COMPONENT_OID_PREFIX);
            ConfigurationUtility config = new ConfigurationUtility(component, ((IScmService) getService(IScmService.class)),
                             (IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class), sourceStream, (IRepositoryItemService) getService(IRepositoryItemService.class));

            // When an itemID parameter is present, the file is resolved by id first; a file that
            // is found but not buildable falls through to the path lookup.
            String[] itemID = queryParms.get("itemID"); //$NON-NLS-1$
            if (itemID != null && itemID.length > 0) {
                IFileItemHandle fileItemHandle = (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(itemID[0]), null);
                try {
                    IVersionable versionable = config.fetchCompleteItem(fileItemHandle);
                    if (isBuildableFile(versionable)) {
                        return versionable;
                    }
                } catch (ItemNotFoundException e) {
                    // item might be a deleted item
                }
                // A file that is not found may still count as a deleted link when deletions are
                // tracked: either a deleted versionable or one with no history at all.
                if (includeDeletedFiles) {
                    if (config.isDeletedVersionable(fileItemHandle)) {
                        if (logger.isDebugEnabled()) {
                            log("Deleted resource found for linked related artifact " + uriString); //$NON-NLS-1$
                        }
                        return fileItemHandle;
                    } else if (!config.hasHistory(fileItemHandle)) {
                        if (logger.isDebugEnabled()) {
                            log("Resource appears to have been completely discarded from the stream. Treating this as a deletion for linked related artifact " + uriString); //$NON-NLS-1$
                        }
                        return fileItemHandle;
                    }
                }
            }

            // Path lookup from the component root, split on "/".
            String path = location.getPath();
            String[] pathSegments = getPathSegments(path);
            try {
                IVersionableHandle versionableHandle = config.resolvePathFromRoot(pathSegments);
                if (versionableHandle == null) {
                    return null;
                }
                // Get and check if resource is buildable file
                IVersionable versionable = config.fetchCompleteItem(versionableHandle);
                if (!isBuildableFile(versionable)) {
                    return null;
                }
                // Only files with a language definition that has at least one translator are
                // returned.
                return versionable;
            } catch (ItemNotFoundException e) {
                // item could have been deleted. If we are asked to include deleted files then report it back, otherwise
                // we don't know whether this is a deleted member with a path name that ends this way, or if this link doesn't apply to
                // a buildable file at all
                if (includeDeletedFiles) {
                    // Path-resolved files that no longer exist are logged and treated as not
                    // buildable.
                    if (logger.isDebugEnabled()) {
                        log("File not found for URI and this URI format does not support checking for deleted buildable files " + uriString); //$NON-NLS-1$
                    }
                }
            }
        }
        // handle exported URIs
        else if (uriString.indexOf("workspaceItemId") > 0 && uriString.indexOf("componentItemId") > 0) {  //$NON-NLS-1$ //$NON-NLS-2$
            // Only file items are accepted; any other item type returns null.
            String itemType = extractArgument(uriString, "itemType"); //$NON-NLS-1$
            if (!itemType.equals("com.ibm.team.filesystem.FileItem")) { //$NON-NLS-1$
                return null;
            }
            
            // Both identifiers are read with extractArgument, which expects each to follow an "&".
            String componentId = extractArgument(uriString, "componentItemId"); //$NON-NLS-1$
            String fileId = extractArgument(uriString, "itemId"); //$NON-NLS-1$

            // Handle without a state id, resolved against the source stream's current
            // configuration.
            IFileItemHandle fileItemHandle = (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(fileId), null);
            IComponent component = (IComponent) getItem(componentId, COMPONENT_OID_PREFIX);
            IConfigurationUtility config = new ConfigurationUtility(component, ((IScmService) getService(IScmService.class)),
                            (IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class), sourceStream, (IRepositoryItemService) getService(IRepositoryItemService.class));
            try {
                IVersionable versionable = config.fetchCompleteItem(fileItemHandle);
                if (isBuildableFile(versionable)) {
                    return versionable;
                }
            } catch (ItemNotFoundException e) {
                // item might be a deleted item
            }
            // When checking for deletions in change sets, we want to treat remote related artifacts to deleted files as deletions
            if (includeDeletedFiles) {
                // Deletion handling mirrors the item path branch.
                if (config.isDeletedVersionable(fileItemHandle)) {
                    if (logger.isDebugEnabled()) {
                        log("Deleted resource found for linked related artifact " + uriString); //$NON-NLS-1$
                    }
                    return fileItemHandle;
                } else if (!config.hasHistory(fileItemHandle)) {
                    if (logger.isDebugEnabled()) {
                        log("Resource appears to have been completely discarded from the stream. Treating this as a deletion for linked related artifact " + uriString); //$NON-NLS-1$
                    }
                    return fileItemHandle;
                }
            }
        }
        return null;
    }

    /**
     * Returns the value of a query argument that follows "&", or "" when it is absent. Example:
     * "x?a=1&itemId=ABC&b=2" with name "itemId" finds "&itemId=" and returns "ABC", the text
     * between "=" and the next "&". An argument directly after "?" is not found.
     */
    private String extractArgument(String uri, String name) {
        int index = uri.indexOf("&" + name + "="); //$NON-NLS-1$ //$NON-NLS-2$
        if (index < 0) {
            return ""; //$NON-NLS-1$
        }
        int indexOfNextArg = uri.indexOf("&", index + 1); //$NON-NLS-1$
        if (indexOfNextArg > 0) {
            return uri.substring(index + name.length() + 2, indexOfNextArg);
        }
        return uri.substring(index + name.length() + 2);
    }

    /**
     * Returns true only when the file resolves to a language definition with at least one
     * translator.
     */
    private boolean isBuildableFile(IVersionable versionable) throws TeamRepositoryException {
        // A file is a buildable file if it has a language definition and there is at least one
        // translator associated
        ILanguageDefinition languageDefinition = getLanguageDefinition(versionable);
        if (languageDefinition != null) {
            if (languageDefinition.getTranslators().size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the language definition named by the file's user property when that holds a parseable
     * UUID and the definition is found; otherwise falls back to the default definition for the
     * file name. May return null.
     */
    private ILanguageDefinition getLanguageDefinition(IVersionable file) throws TeamRepositoryException {
        ILanguageDefinition langdef = null;
        // Get user data
        String langdefValue = (String) file.getUserProperties().get("team.enterprise.language.definition"); //$NON-NLS-1$
        if (isValidUUID(langdefValue)) {
            langdef = (ILanguageDefinition) ((ISystemDefinitionModelService) getService(ISystemDefinitionModelService.class)).findSystemDefinition(langdefValue, null, ILanguageDefinition.ITEM_TYPE);
        }

        if (langdef == null) {
            // no language definition defined on userdata, search based on file name
            langdef = ((ISystemDefinitionModelService) getService(ISystemDefinitionModelService.class)).getDefaultLanguageDefinition(file.getName());
        }

        return langdef;
    }
    
    /**
     * True only for a non-empty string that UUID.valueOf accepts; a parse exception means invalid.
     */
    private boolean isValidUUID(String uuidValue) {
        if (uuidValue != null && !uuidValue.isEmpty()) {
            try {
                UUID.valueOf(uuidValue);
                return true;
            } catch (Exception e) {
                // Handle invalid UUID
            }
        }
        return false;
    }

    /**
     * A bare identifier exactly UUID_LEN characters long gets COMPONENT_OID_PREFIX put in front;
     * other strings are parsed as location URIs as they are. The item is fetched complete, and a
     * malformed URI becomes a repository exception.
     */
    private IItem getItem(String itemURI, String oidPrefix) throws TeamRepositoryException {
        if (!itemURI.startsWith(oidPrefix) && itemURI.length() == UUID_LEN) {
            itemURI = oidPrefix + itemURI;
        }
        try {
            Location loc;
            loc = Location.location(new URI(itemURI));
            return ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(loc.getItemHandle(), IRepositoryItemService.COMPLETE);
        } catch (URISyntaxException e) {
            throw new TeamRepositoryException(e);
        }
    }
    
    private String[] getPathSegments(String path) {
        // A leading "/" yields an empty first segment, which is passed on as is to
        // resolvePathFromRoot.
        return path.split(SLASH);
    }

    /**
     * Returns a working copy of the file's build map for this definition, or null when none
     * exists.
     */
    private IBuildMap getBuildMap(BuildableFileOutput buildableFile, UUID buildDefinitionUUID) throws TeamRepositoryException {
        IBuildMapService buildMapService = (IBuildMapService) getService(IBuildMapService.class);
        IBuildMapHandle handle = buildMapService.getBuildMapHandle(buildableFile.getVersionableHandle().getItemId(), buildDefinitionUUID);
        if (handle == null) {
            return null;
        }
        return (IBuildMap) buildMapService.fetchComplete(handle).getWorkingCopy();
    }

    /*
     * Returns true if an active build engine supports the build definition.
     */
    private boolean isDefinitionSupported(IBuildDefinition buildDefinition) throws TeamRepositoryException {
        // Counts active build engines whose supported definitions contain this definition; any
        // count above zero means supported.
        IBaseBuildEngineQueryModel.IBuildEngineQueryModel buildEngineQueryModel = IBaseBuildEngineQueryModel.IBuildEngineQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(buildEngineQueryModel);
        query.filter(buildEngineQueryModel.active()._isTrue()._and(
        		buildEngineQueryModel.supportedBuildDefinitions()._contains(query.newItemHandleArg())));
        query.select(query.count());
        IDataQueryPage page = ((IQueryService) getService(IQueryService.class)).queryData(query, new Object[] { buildDefinition }, 1);
        
        // A count query returns one row whose first column holds the count.
        IDataRow row = page.getRow(0);
        
        if (row.getInt(0) > 0) {
            return true;
        }
        
        return false;
    }

    /*
     * Collect the packagable resources of the build map.
     * 
     * @param outputsToDelete
     *            If this is set to null, deleting old member names will be skipped.
     */
    private void collectPackagableResources( IBuildMap sourceBuildMap, int workItemNumber, String workItemUUID, Map<String, List<Output>> packageOutputs, 
                        IVersionableHandle versionHandle, Set<Output> outputsToDelete, UUID buildableFileUUID, UUID buildDefinitionUUID, StorageUtil storageUtil, 
                        List<StringMatcher> userPropertyFilters)
                                        throws TeamRepositoryException {
        // Stays null when there is no live build map, so deletion entries then carry no
        // versionable.
        IVersionableHandle selfState = null;
        // Archived build maps contribute no outputs, though deletions below are still considered.
        if (sourceBuildMap != null && !sourceBuildMap.isArchived()) {
            List<IOutputBuildFileHandle> outputs = sourceBuildMap.getOutputs();

            UUID languageDefUUID = null;
            String languageDefName = null;
            languageDefUUID = sourceBuildMap.getLanguageDefinitionUUID();
            // The language definition is resolved only when there is at least one output to label.
            if( outputs.size() > 0 ) {
                // Set the language definition UUID if there is one.  For older build maps, check the file to see if there is one.
                if (languageDefUUID == null && versionHandle instanceof IFileItem) {
                    // Get user data
                    Map<String, String> userProps = ((IFileItem)versionHandle).getUserProperties();
                    String stringlanguageDefUUID = userProps.get("team.enterprise.language.definition"); //$NON-NLS-1$
                    if ( (stringlanguageDefUUID != null) && (!stringlanguageDefUUID.isEmpty()) ){
                        languageDefUUID = UUID.valueOf(stringlanguageDefUUID);
                    }
                }
                if (languageDefUUID != null) {
                    ILanguageDefinitionHandle langHandle = (ILanguageDefinitionHandle) ILanguageDefinition.ITEM_TYPE.createItemHandle(languageDefUUID, null);
                    final ILanguageDefinition langDef = (ILanguageDefinition) ((ISystemDefinitionModelService) getService(ISystemDefinitionModelService.class)).fetchDefinition(langHandle, null);
                    if ( langDef != null ) {
                        languageDefName = langDef.getName();
                    }
                }
            }
            // The build map's own file at its built state becomes each output's versionable.
            selfState = getSelfWithState(sourceBuildMap);
            for (IOutputBuildFileHandle output : outputs) {
                // Entries that are only handles, not loaded output files, are skipped.
                if (!(output instanceof IOutputBuildFile))
                 {
                    continue;
                }
                IOutputBuildFile buildArtifact = (IOutputBuildFile) output;
                String sourcePDS = buildArtifact.getBuildPath();
                // handle resource name containing the data set prefix variable
                if ( sourcePDS.startsWith("${teamz.scm.dataset.prefix}") ) { //$NON-NLS-1$
                    // The data set prefix variable is replaced with the build map's resource
                    // prefix. Example: "${teamz.scm.dataset.prefix}.LOAD" with prefix "HLQ"
                    // becomes "HLQ.LOAD".
                    sourcePDS = sourcePDS.replace("${teamz.scm.dataset.prefix}", sourceBuildMap.getResourcePrefix()); //$NON-NLS-1$
                }
                String sourceMember = buildArtifact.getBuildFile();
                String type = buildArtifact.getOutputType();
                // we have a single member name in sequential packaging.  Treat this as a PDS(MEM) format.
                if ( buildArtifact.isSequential() && sourceMember.length() > 0 ) {
                    // Sequential folding: path "HLQ.SEQ" with member "M" becomes "HLQ.SEQ.M" with
                    // an empty member.
                    sourcePDS += "." + sourceMember; //$NON-NLS-1$
                    sourceMember = ""; //$NON-NLS-1$
                }
                // Add an entry at the top level map and sub level map
                Output memberOutput = new Output(sourcePDS, sourceMember, type,
                                Long.toString(buildArtifact.getTimestamp().getTime()), Integer.toString(workItemNumber), workItemUUID, languageDefUUID == null ? null : languageDefUUID.getUuidValue(), 
                                languageDefName, false, buildArtifact.isHFS());

                // A null configuration utility makes addUserProperties fetch the state from the
                // SCM service.
                addUserProperties(sourceBuildMap, memberOutput, userPropertyFilters, null);
                memberOutput.setVersionable(selfState);
                memberOutput.setDeployType(buildArtifact.getDeployType());

                // Add the output to the pdsmember map
                if (packageOutputs.containsKey(sourcePDS)) {
                    // We have multiple members with the same name.
                    // Filter them by OBJTYPE (for IBMi).
                    List<Output> dsOutputs = packageOutputs.get(sourcePDS);
                    // An existing entry with the same data set and member matches when this
                    // output's type is blank or equal to the existing type; the existing entry is
                    // kept.
                    boolean found = false;
                    for ( Output out : dsOutputs) {
                            if (out.getDataSetName().equals(sourcePDS) && 
                                out.getMember().equals(sourceMember) &&
                                ( type == null || type.trim().isEmpty() ||
                                   out.getOutputType().equals(type) ) ) {
                                found = true;
                                // Do we have a languageDefUUID on the map yet?
                                if( (out.getLanguageDefUUID() == null) && (languageDefUUID != null)) {
                                    // A matching entry that lacks a language definition takes this
                                    // one's UUID and name.
                                    out.setLanguageDefUUID(languageDefUUID.getUuidValue());
                                    out.setLanguageDefName(languageDefName);
                                }
                            } 
                    }
                    if (!found) {
                        dsOutputs.add(memberOutput);
                    }
                } else {
                    List<Output> dsOutputs = new ArrayList<Output>();
                    dsOutputs.add(memberOutput);
                    packageOutputs.put(sourcePDS, dsOutputs);
                }
            }
        }
        // Handle deleted outputs
        if (outputsToDelete != null) {
            // Deletions compare the previous build map revision with the current outputs; a
            // missing build map passes null, so every previous output becomes a deletion.
            List<IOutputBuildFile> outputsPreviousRevision = getOutputsRevision(buildableFileUUID, buildDefinitionUUID, storageUtil, 1);
            if ( (outputsPreviousRevision != null) && !outputsPreviousRevision.isEmpty() ) {
                List<IOutputBuildFileHandle> currentOutputs = (sourceBuildMap == null) ? null : sourceBuildMap.getOutputs();
                addObsoleteOutputs(currentOutputs, outputsPreviousRevision, outputsToDelete, Integer.toString(workItemNumber), workItemUUID, selfState);
            }
        }
    }

    /**
     * Runs the request package operation with data marked for follow-up, so process participants
     * and advisors act on the work items, while the operation itself does nothing and reports no
     * actions.
     */
    public void runWorkItemPackagingFollowUps(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle packagingBuildDefinitionHandle, IContributorHandle contributor) throws TeamRepositoryException {
        // Obtain instances of necessary repository services
        IProjectArea projectArea = getProjectArea(packagingBuildDefinitionHandle);
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IServerProcess serverProcess = (IServerProcess) processService.getServerProcess(projectArea);

        // The two booleans are passed to the data parameter as given; the work items and
        // contributor identify what the follow-ups apply to.
        AdditionalProcessDataParameter data = new AdditionalProcessDataParameter(packagingBuildDefinitionHandle, workItemHandles, contributor, false, true);
        runNoOpAdviseAndExecute(serverProcess, data, getProcessArea(packagingBuildDefinitionHandle), new String[0]);
    }
    
    /**
     * Wraps adviseAndExecute with a run step that returns null and the given action list, so only
     * the process advice and participants do work.
     */
    private void runNoOpAdviseAndExecute(IServerProcess serverProcess, final IAdditionalProcessDataParameter data, IProcessArea processArea, final String[] actions) throws TeamRepositoryException {
        serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.teamz.deployment.requestPackage", data, processArea) { //$NON-NLS-1$
            public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                    return null;
            }

            public String[] getActions() {
            	return actions;
            }
        });
    }

    /**
     * The query used to retrieve outputs.  Lazy initialized the first time it is needed.
     */
    private IDataQuery allOutputsQuery;
    /**
     * Like allOutputsQuery, each query variant is built on first use and then reused by this
     * service instance for later calls.
     */
    private IDataQuery allHFSOutputsQuery;
    private IDataQuery allNonHFSOutputsQuery;

    /**
     * This fetches all the outputs for a given build definition UUID. When HFS param is null then there is no filter on the outputs being queried.
     * 
     * @param buildDefinition
     *            The build definition for which to fetch outputs
     * @param hfs
     *            Retrieve only hfs outputs
     * @return The first page of results
     * @throws TeamRepositoryException
     */
    public IDataQueryPage getAllOutputs(UUID buildDefinition, Boolean hfs) throws TeamRepositoryException {
        // Picks one of three cached queries: no HFS filter when hfs is null, HFS outputs only when
        // true, non-HFS outputs only when false.
        IDataQuery dataQuery;
        
        if (hfs == null) {
            if (allOutputsQuery==null) {
                BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
                IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
                // Live, non-temporary build maps of the definition that have at least one output.
                IPredicate filter = model.buildDefinition().itemId()._eq(query.newUUIDArg())
                    ._and(model.temporary()._isFalse())
                    ._and(model.archived()._isFalse()._and(model.outputs().itemId()._isNull()._not()));
                query.filter(filter);
                // Callers read row columns in this order: prefix, path, file, timestamp, type,
                // sequential, output id, HFS flag.
                query.select(
                    new ISelectionElement[] { 
                        model.resourcePrefix(), 
                        model.outputs().buildPath(), 
                        model.outputs().buildFile(), 
                        model.outputs().timestamp(), 
                        model.outputs().outputType(),
                        model.outputs().sequential(),
                        model.outputs().itemId(),
                        model.outputs().HFS()
                    }
                );
                allOutputsQuery = query;
            }
            dataQuery = allOutputsQuery;
        } else {
            if (hfs == true) {
                if (allHFSOutputsQuery==null) {
                    BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
                    IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
                    IPredicate filter = model.buildDefinition().itemId()._eq(query.newUUIDArg())
                        ._and(model.temporary()._isFalse())
                        ._and(model.archived()._isFalse()._and(model.outputs().itemId()._isNull()._not())._and(model.outputs().HFS()._isTrue()));
                    query.filter(filter);
                    query.select(
                        new ISelectionElement[] { 
                            model.resourcePrefix(), 
                            model.outputs().buildPath(), 
                            model.outputs().buildFile(), 
                            model.outputs().timestamp(), 
                            model.outputs().outputType(),
                            model.outputs().sequential(),
                            model.outputs().itemId(),
                            model.outputs().HFS()
                        }
                    );
                    allHFSOutputsQuery = query;
                }
                dataQuery = allHFSOutputsQuery;
            } else {
                if (allNonHFSOutputsQuery==null) {
                    BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
                    IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
                    IPredicate filter = model.buildDefinition().itemId()._eq(query.newUUIDArg())
                        ._and(model.temporary()._isFalse())
                        ._and(model.archived()._isFalse()._and(model.outputs().itemId()._isNull()._not())._and(model.outputs().HFS()._isFalse()));
                    query.filter(filter);
                    query.select(
                        new ISelectionElement[] { 
                            model.resourcePrefix(), 
                            model.outputs().buildPath(), 
                            model.outputs().buildFile(), 
                            model.outputs().timestamp(), 
                            model.outputs().outputType(),
                            model.outputs().sequential(),
                            model.outputs().itemId(),
                            model.outputs().HFS()
                        }
                    );
                    allNonHFSOutputsQuery = query;
                }
                dataQuery = allNonHFSOutputsQuery;
            }
        }
        // Returns only the first page of up to 512 rows; callers fetch later pages themselves.
        return ((IQueryService) getService(IQueryService.class)).queryData(dataQuery, new Object[] { buildDefinition }, 512);
    }

    /**
     * Every message goes out at debug level, so it is hidden unless debug logging is on for this
     * class.
     */
    private void log(String log) {
        logger.debug(log);
    }

    /**
     * This is a utility that wraps the ConfigurationUtility with caching of versionables for the
     * lifetime of the request packaging operation.
     */
    private static final VersionableCacheUtility nonCachingVersionableCacheUtility = new VersionableCacheUtility(null);
    /**
     * Returns a per-thread caching utility, stored in the thread cache under this class's simple
     * name, while the packaging subcache is enabled on the thread; otherwise a shared utility
     * built with a null map.
     */
    private VersionableCacheUtility getVersionableCacheUtility() {

        String cacheKey = VersionableCacheUtility.class.getSimpleName();
        if (EnterpriseThreadCache.isSubcacheEnabled(IPackagingService.class.getName()) ) {
            VersionableCacheUtility util = (VersionableCacheUtility)EnterpriseThreadCache.get(IPackagingService.class.getName(), cacheKey);
            // The first call after the subcache is enabled creates the caching utility; later
            // calls in the same call return it.
            if ( util == null ) {
                util = new VersionableCacheUtility(new HashMap<IItemHandle, IItem>());
                EnterpriseThreadCache.put(IPackagingService.class.getName(), cacheKey, util);
            } 
            return util;
        } else {
            return nonCachingVersionableCacheUtility;
        }
    }

    /**
     * Records a file whose changed state did not match its build map, together with whether the
     * change was newer than the build map state; checkFailedMembers uses the flag to split the
     * error message.
     */
    private class FailedMember {
        IVersionableHandle versionableHandle;
        boolean newerThanBuildMap;
    
        public FailedMember(IVersionableHandle versionableHandle, boolean newerThanBuildMap) {
            this.versionableHandle = versionableHandle;
            this.newerThanBuildMap = newerThanBuildMap;
        }
    }

    // Read once when the class is loaded.
	private static final String DISABLE_DELETION_SANITY_CHECKS_ARG = "team.enterprise.output.deletion.disable.sanity.checks"; //$NON-NLS-1$
	/**
	 * Read once from the JVM system properties when the class loads, defaulting to false; changing
	 * the property later has no effect until the class is loaded again.
	 */
	private static final boolean DISABLE_DELETION_SANITY_CHECKS = Boolean.parseBoolean(System.getProperty(DISABLE_DELETION_SANITY_CHECKS_ARG, "false")); //$NON-NLS-1$
	
    /**
     * Shared by all instances; log() writes through it at debug level, and it is also passed to
     * every packaging outputs extension.
     */
    public static EnterpriseLog logger = new EnterpriseLog(PackagingService.class);
}
