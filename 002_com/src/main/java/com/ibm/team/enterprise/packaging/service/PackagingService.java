/*
 * Requests package builds for build definitions and work items, and works out which build outputs
 * belong to a set of work items. Both request paths run under the process operation for package
 * requests, build a list of request properties, and may record inputs and outputs on a summary
 * work item through WorkItemReport. To collect outputs, the code follows change-set links and
 * related-artifact links from each work item to buildable files and matches their states against
 * build maps. It then groups the outputs by data set name, adding obsolete outputs from deletions
 * and renames and, on request, impacted outputs. getWorkItemPackagingSummary2 turns the result
 * into a sorted node tree serialized as XML, and files whose state does not match their build map
 * are gathered and reported as one exception after collection.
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
import com.ibm.team.enterprise.systemdefinition.common.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.service.IServerSideSystemDefinitionService;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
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
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.service.IScmItemService;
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

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Server-side service that also passes itself as the context argument to every packaging outputs
 * extension called from getChangeSetAndLinkedOutputs.
 */
public class PackagingService extends AbstractService implements IPackagingService, IPackagingOutputsExtensionContext{

	// ("/") is used as file separator on z/OS
	public static final String FILE_SEPARATOR_ZOS = "/"; //$NON-NLS-1$

	/**
	 * Separator used by getPathSegments to split the path of a related-artifact URI before it is
	 * resolved from the component root.
	 */
	private static final String SLASH = "/"; //$NON-NLS-1$

	/**
	 * Prefix that getItem puts in front of a bare component id so the string can be parsed as an
	 * item location URI.
	 */
	private static final String COMPONENT_OID_PREFIX = "itemOid/com.ibm.team.scm.Component/"; //$NON-NLS-1$

	/**
	 * getItem treats a string of exactly this many characters as a bare item id;
	 * BuildMapNodeFinder also uses it as the starting capacity of its text buffer.
	 */
	private static final int UUID_LEN = 23;

	/**
	 * Shared by all calls on this service instance: the first call that finds extensions sets it
	 * and registers their required services, and later calls skip that step.
	 */
	private Boolean extensionServicesRegistered = false;

	/**
	 * Shared logger; the private log method writes at debug level, so most messages in this class
	 * appear only when debug logging is on.
	 */
	public static EnterpriseLog logger = new EnterpriseLog(PackagingService.class);

	/**
	 * Pairs a buildable file version with the number and UUID of the work item that links to it.
	 * Equality and hashing use only the versionable's item id, so two entries for the same file
	 * from different work items are equal, whatever their state or work item.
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
			return fVersionableHandle;
		}

		public void setWorkItemUUID(String workItemUUID) {
			this.fWorkItemUUID = workItemUUID;
		}

		public String getWorkItemUUID() {
			return fWorkItemUUID;
		}

		@Override
		public int hashCode() {
			// Hashes the item id alone to stay consistent with equals, which ignores state id and
			// work item fields.
			return fVersionableHandle.getItemId().hashCode();
		}

		@Override
		public boolean equals(Object o) {
			// Entries count as equal when their versionables share an item id, even when their
			// states differ.
			if(o instanceof BuildableFileOutput)
				return fVersionableHandle.sameItemId(((BuildableFileOutput)o).fVersionableHandle);

			return false;
		}
	}

	/**
	 * Entry point for packaging work items. It reads the include-children flag from
	 * packagingProperties, expands the selection to child work items if asked, and runs the
	 * package request operation with a parameter that checks work item states over the full list.
	 * Inside the operation, doPackageWorkItemsWithoutProcess makes the build request. The response
	 * carries the summary work item, or no objects when summary reporting is turned off.
	 * packagingProperties must not be null, because the loop reads its length.
	 */
	public IObjectsResponse createPackageFromWorkItems3(IWorkItemHandle[] workItemHandles,
    		IBuildDefinitionHandle packagingBuildDefinitionHandle,
    		IBuildProperty[] packagingProperties,
    		IBuildProperty[] newBuildProperties,
    		IBuildProperty[] deletedBuildProperties) throws TeamRepositoryException {
		// Runs before the null check below; it does nothing for a null handle and throws only when
		// the referenced source build definition is an old dependency build.
		checkForDeprecatedTemplate(packagingBuildDefinitionHandle);
		Boolean includeWorkItemChildren = false;
		// If the property appears more than once, the last value wins; a missing property leaves
		// children excluded.
		for(int i = 0 ; i < packagingProperties.length; i++) {
			if(packagingProperties[i].getName().equals("team.package.common.includeChildrenWorkitem")){ //$NON-NLS-1$
				includeWorkItemChildren = Boolean.parseBoolean(packagingProperties[i].getValue());
			}
		}

        final IObjectsResponse response = ProcessCommon.createObjectsResponse();

        ValidationHelper.validateNotNull("packagingBuildDefinitionHandle", packagingBuildDefinitionHandle);

        final IProjectArea projectArea = getProjectArea(packagingBuildDefinitionHandle);

		final IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		final IServerProcess serverProcess = processService.getServerProcess(projectArea);

		// The selection is kept apart from the expanded list so the build request can record both
		// the selected and the packaged work items.
		final IWorkItemHandle[] selectedWorkItemHandles = workItemHandles;

		final IWorkItemHandle[] allWorkItemHandles = collectWorkItemHandles(workItemHandles, includeWorkItemChildren);

		// The state requirement is checked against every packaged work item, children included,
		// not only the ones the user selected.
		RequireWorkItemStatesProcessDataParameter parameter = new RequireWorkItemStatesProcessDataParameter(packagingBuildDefinitionHandle,
				allWorkItemHandles, true, false, new PackagingRequireWorkItemStatesMessageProvider());

		serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.teamz.deployment.requestPackage", parameter, //$NON-NLS-1$
				getProcessArea(packagingBuildDefinitionHandle)) {
			@Override
			public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
				// Operation data is passed through so the packaging call sees the same process
				// parameter the advisors checked; a null result means no summary work item was
				// created.
				IWorkItemHandle resultWorkItem = doPackageWorkItemsWithoutProcess(allWorkItemHandles, selectedWorkItemHandles,
						packagingBuildDefinitionHandle, packagingProperties, newBuildProperties, deletedBuildProperties,
						(IAdditionalProcessDataParameter) getOperationData());
				if (resultWorkItem != null) {
					response.setClientObjects(new Object[] { resultWorkItem });
				}
				return null;
			}

			@Override
			public String[] getActions() {
				return IProcessConstants.REQUEST_PACKAGE_OPERATION_ACTION;
			}
		});

		return response;
    }

	/**
	 * Looks up the source build definition UUID from the z/OS property, falling back to the common
	 * one, and fetches that definition. Any TeamRepositoryException during the lookup leaves
	 * foundDeprecated false, so a missing or unreadable source definition does not block
	 * packaging. Only the final throw, which sits outside the try, reaches the caller.
	 */
	private void checkForDeprecatedTemplate(IBuildDefinitionHandle packagingBuildDefinitionHandle) throws TeamRepositoryException{
		if(packagingBuildDefinitionHandle != null) {
			boolean foundDeprecated = false;
			try {
				IRepositoryItemService repositoryItemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
				IBuildDefinition packageDefinition = (IBuildDefinition) repositoryItemSvc.fetchItem(packagingBuildDefinitionHandle,
						new String[]{IBuildDefinition.PROPERTY_PROPERTIES});

				if(packageDefinition != null) {

					IBuildProperty buildUUID = packageDefinition.getProperty("team.package.zos.buildDefinition.uuid"); //$NON-NLS-1$
					if(buildUUID == null)
						buildUUID = packageDefinition.getProperty("team.package.common.buildDefinition.uuid"); //$NON-NLS-1$

					// An empty or missing UUID value skips the lookup, so such definitions are
					// treated as not deprecated.
					if(buildUUID != null && buildUUID.getValue() != null && !buildUUID.getValue().isEmpty()) {
						IBuildDefinitionHandle sourceBuildDefinitionHandle = (IBuildDefinitionHandle)
								IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(buildUUID.getValue()), null);

						IBuildDefinition sourceBuildDefinition = (IBuildDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(sourceBuildDefinitionHandle,
								new String[]{IBuildDefinition.PROPERTY_CONFIGURATION_ELEMENTS});


						foundDeprecated = (sourceBuildDefinition != null && IBuildUtility.isOldDependencyBuild(sourceBuildDefinition));
					}
				}
			} catch(TeamRepositoryException e) {
				// treated as not deprecated
			}
			if(foundDeprecated)
				throw new TeamRepositoryException(Messages.DEPRECATED_TEMPLATE_NOT_SUPPORTED);
		}
	}

	/**
	 * Converts the older argument list into properties. The include-children and
	 * work-item-packaging flags go in the packaging properties, which createPackageFromWorkItems3
	 * and doPackageWorkItemsWithoutProcess read. The shiplists, container mappings and timestamp
	 * become new build properties, each added only when its argument is non-null. No properties
	 * are deleted.
	 */
	public IObjectsResponse createPackageFromWorkItems2(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle packagingBuildDefinitionHandle,
			boolean includeWorkItemChildren, String includeShiplist, String excludeShiplist, String containerMappings, boolean workItemPackaging, String timestamp) throws TeamRepositoryException {
		IBuildProperty[] internalProperties = new IBuildProperty[2];
		internalProperties[0]= BuildItemFactory.createBuildProperty("team.package.common.includeChildrenWorkitem", Boolean.toString(includeWorkItemChildren)); //$NON-NLS-1$
		internalProperties[1] = BuildItemFactory.createBuildProperty("team.package.common.workItemPackaging", Boolean.toString(workItemPackaging)); //$NON-NLS-1$
		List<IBuildProperty> additionalPackageProperties = new ArrayList<IBuildProperty>();
		if(includeShiplist != null)
			additionalPackageProperties.add(BuildItemFactory.createBuildProperty("team.package.common.include.binaries", includeShiplist)); //$NON-NLS-1$
		if(excludeShiplist != null)
			additionalPackageProperties.add(BuildItemFactory.createBuildProperty("team.package.common.exclude.binaries", excludeShiplist)); //$NON-NLS-1$
		if(containerMappings != null)
			additionalPackageProperties.add(BuildItemFactory.createBuildProperty("team.package.restore.mapping", containerMappings)); //$NON-NLS-1$
		// The since-timestamp property is added only for non-work-item packaging; with
		// workItemPackaging true the timestamp is dropped even when given.
		if(!workItemPackaging && timestamp != null)
			additionalPackageProperties.add(BuildItemFactory.createBuildProperty("team.package.common.packageBinariesSinceTimestamp", timestamp)); //$NON-NLS-1$

		return createPackageFromWorkItems3(workItemHandles, packagingBuildDefinitionHandle, internalProperties, additionalPackageProperties.toArray(new IBuildProperty[0]), null);

	}

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.packaging.common.IPackagingService#createPackageFromWorkItems(com.ibm.team.workitem.common.model.IWorkItemHandle[], com.ibm.team.build.common.model.IBuildDefinitionHandle, boolean)
	 */
	public IObjectsResponse createPackageFromWorkItems(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle packagingBuildDefinitionHandle,
			boolean includeWorkItemChildren) throws TeamRepositoryException {
		// Empty strings are not null, so the include, exclude and mapping properties are still
		// added with empty values. Because workItemPackaging is true, the empty timestamp is
		// ignored.
		return createPackageFromWorkItems2(workItemHandles, packagingBuildDefinitionHandle, includeWorkItemChildren, "", "", "", true, ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}


	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.packaging.common.IPackagingService#createPackage(com.ibm.team.build.common.model.IBuildDefinitionHandle, com.ibm.team.build.common.model.IBuildProperty[])
	 */
	public IObjectsResponse createPackage(final IBuildDefinitionHandle packagingBuildDefinitionHandle,
			final IBuildProperty[] newAndModifiedBuildProperties) throws TeamRepositoryException {

        // Unlike the work item path, the operation runs with no operation data, and
        // doPackageWithoutProcess fills this response with the build request and, if one was
        // created, the summary work item.
        final IObjectsResponse response = ProcessCommon.createObjectsResponse();

        ValidationHelper.validateNotNull("packagingBuildDefinitionHandle", packagingBuildDefinitionHandle);

        final IProjectArea projectArea = getProjectArea(packagingBuildDefinitionHandle);

		final IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		final IServerProcess serverProcess = processService.getServerProcess(projectArea);


		serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.teamz.deployment.requestPackage", null, //$NON-NLS-1$
				getProcessArea(packagingBuildDefinitionHandle)) {
			@Override
			public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
				doPackageWithoutProcess(packagingBuildDefinitionHandle, newAndModifiedBuildProperties, response);
				return null;
			}

			@Override
			public String[] getActions() {
				return IProcessConstants.REQUEST_PACKAGE_OPERATION_ACTION;
			}
		});
        return response;
	}

	/**
	 * @param newProperties
	 *             a list of additional properties to include with the package build request
	 */
	private IWorkItemHandle doPackageWorkItemsWithoutProcess(IWorkItemHandle[] allWorkItemHandles,
			IWorkItemHandle[] selectedWorkItemHandles,
			IBuildDefinitionHandle packageBuildDefinitionHandle,
			IBuildProperty[] properties, IBuildProperty[] newProperties,
			IBuildProperty[] deletedProperties,
			IAdditionalProcessDataParameter operationData)
			throws TeamRepositoryException {
		// Reads the work-item-packaging and impacted-objects flags from the packaging properties;
		// a missing property leaves the flag false. Then it checks that an active build engine
		// supports the definition, optionally reports inputs to a summary work item, requests the
		// build with the combined properties, and reports the build result as output. It returns
		// the summary work item, or null when reporting is disabled.
		Boolean workItemPackaging = false;
		Boolean includeImpactedObjects = false;
		for (int i = 0; i < properties.length; i++) {
			if (properties[i].getName().equals(
					"team.package.common.workItemPackaging")) { //$NON-NLS-1$
				workItemPackaging = Boolean.parseBoolean(properties[i].getValue());
			}
			if (properties[i].getName().equals(
					"team.enterprise.packaging.includeImpactedObjects")) { //$NON-NLS-1$
				includeImpactedObjects = Boolean
						.parseBoolean(properties[i].getValue());
			}
		}

		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

		// The complete definition is needed because its item id goes into a request property and
		// the definition itself is passed to requestBuild.
		IBuildDefinition packageBuildDefinition = (IBuildDefinition) repositoryItemService
				.fetchItem(packageBuildDefinitionHandle, IRepositoryItemService.COMPLETE);

		// isDefinitionSupported counts active build engines that list this definition; with none,
		// the request would have no engine, so it fails here with the definition id in the
		// message.
		if (!isDefinitionSupported(packageBuildDefinition)) {
			throw new TeamRepositoryException(NLS.bind(com.ibm.team.enterprise.internal.packaging.service.nls.Messages.PackagingService_Message_51E, packageBuildDefinition.getId()));
		}

		// Null when the project's process configuration disables the result work item; every
		// reporting step below checks for that.
		WorkItemReport workItemReport = createWorkItemReport(getProjectArea(packageBuildDefinitionHandle));
		
		//get the work item input files
		List<IWorkItem> workItems = null;
		if (workItemReport != null) {
			IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
			workItems = workItemServer.getAuditableCommon().resolveAuditables(Arrays.asList(allWorkItemHandles),
					IWorkItem.SMALL_PROFILE,null);

			workItemReport.reportInputs(workItems);
			IBuildDefinition buildDefinition = (IBuildDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class))
					.fetchItem(packageBuildDefinitionHandle, new String[]{
							IBuildDefinition.PROPERTY_ID
					});
			workItemReport.reportInputs(buildDefinition);
		}

		// Caller-supplied properties come first, followed by the fixed packaging properties, all
		// sent together as new or modified build properties.
		List<IBuildProperty> additionalProperties = new ArrayList<IBuildProperty>();
		if(newProperties != null){
			for(IBuildProperty newProperty : newProperties){
				additionalProperties.add(newProperty);
			}
		}

		final IBuildProperty property = BuildItemFactory.createBuildProperty(
				"team.deploy.packageDefinitionUUID", //$NON-NLS-1$
				packageBuildDefinition.getItemId().getUuidValue());

		additionalProperties.add(property);

		additionalProperties.add(BuildItemFactory.createBuildProperty(
				"team.package.common.workitem.option", Boolean.toString(true))); //$NON-NLS-1$

		// For work item packaging the empty-shiplist flag is false; otherwise it is true. For
		// example, workItemPackaging=false gives the value "true".
		additionalProperties.add(BuildItemFactory.createBuildProperty(
				"team.package.common.generate.empty.workitem.shiplist", Boolean.toString(!workItemPackaging))); //$NON-NLS-1$

		additionalProperties.add(BuildItemFactory.createBuildProperty(
				"team.enterprise.packaging.packageWorkitems.option", Boolean.toString(true))); //$NON-NLS-1$
		additionalProperties.add(BuildItemFactory.createBuildProperty(
				"team.enterprise.packaging.includeImpactedObjects", Boolean.toString(includeImpactedObjects))); //$NON-NLS-1$

		// packagedWorkitems lists every work item including expanded children, and
		// selectedWorkitems lists only what the caller passed. Both are serialized with
		// PropertyParser.
		additionalProperties.add(BuildItemFactory.createBuildProperty("team.enterprise.packaging.packagedWorkitems", //$NON-NLS-1$
				PropertyParser.toString(allWorkItemHandles)));
		additionalProperties.add(BuildItemFactory.createBuildProperty("team.enterprise.packaging.selectedWorkitems", //$NON-NLS-1$
				PropertyParser.toString(selectedWorkItemHandles)));
		// Records the UUID of the contributor making this call.
		additionalProperties.add(BuildItemFactory.createBuildProperty("team.enterprise.packaging.userUUID", //$NON-NLS-1$
				getAuthenticatedContributor().getItemId().getUuidValue()));

		// These properties let the build find the summary work item by both id and UUID; they are
		// added only when a report exists.
		if (workItemReport != null) {
			additionalProperties.add(BuildItemFactory.createBuildProperty(
					"team.enterprise.packaging.summaryWorkItemId", workItemReport.getResultWorkItem().getId() + "")); //$NON-NLS-1$ //$NON-NLS-2$
			additionalProperties.add(BuildItemFactory.createBuildProperty(
					"team.enterprise.packaging.summaryWorkItemUUID", workItemReport.getResultWorkItem().getItemId().getUuidValue())); //$NON-NLS-1$
		}

		IBuildRequest request = requestBuild(packageBuildDefinition,
				additionalProperties.toArray(new IBuildProperty[0]), deletedProperties);
		
		// A request call that returns no build request is turned into a packaging failure instead
		// of returning a null work item.
		if (request == null) {
			throw new TeamRepositoryException(com.ibm.team.enterprise.internal.packaging.service.nls.Messages.PackagingService_Message_50E);
		}

		// The build result is attached to the summary work item only after the request succeeds.
		if (workItemReport != null) {
			workItemReport.reportOutputs(request.getBuildResult());
		}

		if (workItemReport != null) {
			return workItemReport.getResultWorkItem();
		}

		return null;

	}

	/**
	 * True only when the definition's template id property exactly equals the given template id;
	 * the property is read without a null check.
	 */
	private boolean isIBMiBuildTemplate(IBuildDefinition definition) {
		return definition.getProperty("com.ibm.team.build.internal.template.id").getValue().equals("com.ibm.team.enterprise.ibmi.build.dependency.template"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Same check as isIBMiBuildTemplate for a different template id; getWorkItemPackagingSummary2
	 * uses it to choose which workspace property to read.
	 */
	private boolean isOldZOSTemplate(IBuildDefinition definition) {
		return definition.getProperty("com.ibm.team.build.internal.template.id").getValue().equals("com.ibm.teamz.build.dependency.template"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Non-work-item request path. It copies the caller's properties, adds the summary work item id
	 * and UUID when reporting is enabled, requests the build, and fills the response with the
	 * request followed by the summary work item when there is one.
	 */
	private void doPackageWithoutProcess(IBuildDefinitionHandle packageBuildDefinitionHandle,
			IBuildProperty[] newAndModifiedBuildProperties, IObjectsResponse response)
					throws TeamRepositoryException {
	    IRepositoryItemService repositoryItemService = (IRepositoryItemService)
	    	getService(IRepositoryItemService.class);

		IBuildDefinition packageBuildDefinition = (IBuildDefinition) repositoryItemService.fetchItem(
				packageBuildDefinitionHandle, IRepositoryItemService.COMPLETE);

		List<IBuildProperty> requestBuildProperties = new ArrayList<IBuildProperty>();
		// A null property array is allowed and leaves the list empty apart from any summary
		// properties.
		if (newAndModifiedBuildProperties != null) {
			Collections.addAll(requestBuildProperties, newAndModifiedBuildProperties);
		}

		WorkItemReport workItemReport = createWorkItemReport(getProjectArea(packageBuildDefinitionHandle));

		if (workItemReport != null) {
			workItemReport.reportInputs(packageBuildDefinition);

			requestBuildProperties.add(BuildItemFactory.createBuildProperty("team.enterprise.packaging.summaryWorkItemId", workItemReport.getResultWorkItem().getId()+"")); //$NON-NLS-1$ //$NON-NLS-2$
			requestBuildProperties.add(BuildItemFactory.createBuildProperty("team.enterprise.packaging.summaryWorkItemUUID", workItemReport.getResultWorkItem().getItemId().getUuidValue())); //$NON-NLS-1$
		}

		IBuildRequest request = requestBuild(packageBuildDefinition,
				requestBuildProperties.toArray(new IBuildProperty[requestBuildProperties.size()]), null);

		if(request==null){
			throw new TeamRepositoryException(com.ibm.team.enterprise.internal.packaging.service.nls.Messages.PackagingService_Message_50E);
		}

		IWorkItem summaryWorkItem = null;
		if (workItemReport != null) {
			workItemReport.reportOutputs(request.getBuildResult());
			summaryWorkItem = workItemReport.getResultWorkItem();
		}

		if(summaryWorkItem != null) {
			// Clients get either one element, the request, or two, the request and then the
			// summary work item.
			response.setClientObjects(new Object[] { request, summaryWorkItem });
		}else{
			response.setClientObjects(new Object[] { request });
		}
    }


	/**
	 * Requests a package build
	 *
	 * @param buildDefinitionHandle
	 * @param newAndModifiedBuildProperties
	 *             any build properties to append to the build request
	 * @param deletedProperties
	 * @return the package build request
	 * @throws TeamRepositoryException
	 */
	private IBuildRequest requestBuild(IBuildDefinitionHandle buildDefinitionHandle,
			IBuildProperty[] newAndModifiedBuildProperties,
			IBuildProperty[] deletedProperties)
	throws TeamRepositoryException {
		// Requests the build through the team build request service and returns the first item of
		// its response; callers treat a null result as a failed request.
		ITeamBuildRequestService teamBuildRequestService = (ITeamBuildRequestService)
			getService(ITeamBuildRequestService.class);

		IItemsResponse requestResponse = teamBuildRequestService.requestBuild(buildDefinitionHandle, newAndModifiedBuildProperties, deletedProperties, true, false);
		return (IBuildRequest) requestResponse.getFirstClientItem();
	}

	/**
	 * Walks from the build definition to its process area and then to that area's project area,
	 * with three repository fetches. The result is the owning project area even when the
	 * definition belongs to a team area.
	 */
	protected IProjectArea getProjectArea(IBuildDefinitionHandle buildDefinitionHandle)
			throws IllegalArgumentException, TeamRepositoryException {
        ValidationHelper.validateNotNull("buildDefinitionHandle", buildDefinitionHandle); //$NON-NLS-1$

        IRepositoryItemService repoService = (IRepositoryItemService) getService(IRepositoryItemService.class);

        IBuildDefinition buildDef = (IBuildDefinition) repoService.fetchItem(buildDefinitionHandle, new String[] { IBuildDefinition.PROPERTY_PROCESS_AREA });

        IProcessArea processArea = (IProcessArea) repoService.fetchItem(buildDef.getProcessArea(),new String[] {"projectArea"});

        return (IProjectArea) repoService.fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
    }

	/**
	 * Older form that passes "false" for include-impacted-objects.
	 */
	public String getWorkItemPackagingSummary(IWorkItemHandle[] workItemHandles,
			boolean includeChildren, IBuildDefinition packageDefinition) throws TeamRepositoryException {

		return getWorkItemPackagingSummary2(workItemHandles, new String[] {Boolean.toString(includeChildren), "false"}, packageDefinition); //$NON-NLS-1$
	}


	/**
	 * properties must hold at least two entries: index 0 is the include-children flag and index 1
	 * the include-impacted-objects flag. The source build definition comes from the package
	 * definition's z/OS UUID property or, failing that, the common one. If the source definition
	 * no longer exists, the method returns a summary containing a single work item node with a
	 * message instead of failing. Otherwise it collects outputs, builds the node tree, sorts it
	 * and serializes it to XML.
	 */
	@SuppressWarnings("nls")
	public String getWorkItemPackagingSummary2(IWorkItemHandle[] workItemHandles,
			String[] properties, IBuildDefinition packageDefinition) throws TeamRepositoryException {

		Boolean includeChildren = Boolean.parseBoolean(properties[0]);
		Boolean includeImpactedObjects = Boolean.parseBoolean(properties[1]);

		IBuildProperty buildUUIDProperty = packageDefinition.getProperty("team.package.zos.buildDefinition.uuid");
		if(buildUUIDProperty == null)
			buildUUIDProperty = packageDefinition.getProperty("team.package.common.buildDefinition.uuid");
		final String buildUUID = buildUUIDProperty.getValue();
		final IBuildDefinitionHandle buildDefinitionHandle = (IBuildDefinitionHandle)
			IBuildDefinition.ITEM_TYPE.createItemHandle(com.ibm.team.repository.common.UUID.valueOf(buildUUID), null);

		IBuildDefinition buildDefinition = null;
		try {
			buildDefinition = (IBuildDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(buildDefinitionHandle,
					IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			final ISummaryNode node = new SummaryNode(""); //$NON-NLS-1$
			node.addChild(new WorkItemNode(node, null, com.ibm.team.enterprise.internal.packaging.service.nls.Messages.PackagingService_0));
			String xmlContent = null;
			try {
				xmlContent = NodeFactory.getInstance().toXML(node);
			} catch (Exception e1) {
				throw new TeamRepositoryException(e1);
			}
			return xmlContent;
		}

		// The older z/OS template keeps its workspace UUID under a different property name than
		// the newer templates.
		final boolean oldStyle = isOldZOSTemplate(buildDefinition);
		final String workspaceUUID;
		if(oldStyle) {
			 workspaceUUID =  buildDefinition.getProperty("teamz.scm.workspaceUUID").getValue();
		} else {
			 workspaceUUID = buildDefinition.getProperty("team.enterprise.scm.workspaceUUID").getValue();
		}
		final IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(com.ibm.team.repository.common.UUID.valueOf(workspaceUUID), null);
		final IWorkspace workspace = (IWorkspace) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(workspaceHandle,
				IRepositoryItemService.COMPLETE);

        // Deletion labels are added only when the requesting configuration is below 5.0.2; for
        // those clients the deletion is shown in the label text instead of relying on the node's
        // deletion flag alone.
        boolean addDeletionToLabel = !isRequestingConfigurationGreaterOrEqual("com.ibm.team.jazz.foundation", new int [] { 5, 0, 2} ); //$NON-NLS-1$
        ISummaryNode summaryNode = NodeFactory.getInstance().createSummaryNode();

        // Flat case: every packaged work item becomes a direct child of the summary node, and
        // outputs with no work item go under an additional-outputs node.
        if (!includeChildren) {
            // simple case no recursive children
		    final Map<String, INode> wiNodes = new HashMap<String, INode>();

			// gather the work items
			IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
			List<IWorkItem> workItems = workItemServer.getAuditableCommon().resolveAuditables(Arrays.asList(workItemHandles), IWorkItem.SMALL_PROFILE,null);

			final boolean isIBMiTemplate = isIBMiBuildTemplate(buildDefinition);
			Map<String, List<Output>> outputs;
            try {
                outputs = getChangeSetAndLinkedOutputs(workItems, buildUUID, oldStyle, isIBMiTemplate, includeImpactedObjects, workspace, packageDefinition);
            } catch (TeamRepositoryException e) {
                // An error whose message starts with this prefix is shown as a node in the
                // returned summary instead of failing the call; any other error is rethrown.
                if (e.getMessage().startsWith("CRJZZ0956E")) { //$NON-NLS-1$
                    NodeFactory.getInstance().createWorkItemNode(summaryNode, e.getMessage());
                    log(e.getMessage());
                    try {
                        return NodeFactory.getInstance().toXML(summaryNode);
                    } catch (Exception e1) {
                        throw new TeamRepositoryException(e1);
                    }
                }
                throw e;
            }
			Set<String> keySet = outputs.keySet();
			for (String pds : keySet) {
				List<Output> pdsOutputs = outputs.get(pds);

				for (Output output : pdsOutputs) {
					String label;
					// Label formats: for example, data set A.B with member M gives "A.B(M)", an
					// empty member gives just "A.B", and under the template checked by
					// isIBMiBuildTemplate it becomes "A.B/M OBJTYPE(type)".
					if (isIBMiTemplate) {
						label = output.getDataSetName() + "/" + output.getMember() + " OBJTYPE(" + output.getOutputType()
								+ ")";
					} else {
						if (output.getMember().length() > 0) {
							label = output.getDataSetName() + "(" + output.getMember() + ")";
						} else {
							label = output.getDataSetName();
						}
					}

					if (addDeletionToLabel && output.isDeletion()) {
						label = NLS.bind(com.ibm.team.enterprise.internal.packaging.service.nls.Messages.PackagingService_RESOURCE_DELETION, label, new Object[0]);
					}
					// findNode reuses a cached node per work item number, so several outputs of
					// one work item end up under the same node.
					INode parentNode = findNode(wiNodes, output.getWorkItem(), workItems, summaryNode);

					NodeFactory.getInstance().createOutputNode(parentNode, label, output.isDeletion());
				}
			}

			// make sure all work items get a node. Some work items don't list any outputs
			for (IWorkItem workItem : workItems) {
				findNode(wiNodes, workItem.getId() + "", workItems, summaryNode);
			}

		} else {
			// Recursive case: children are nested under their parent's node, and the outputs set
			// tracks what earlier levels already placed so duplicates can be replaced or skipped.
			final Map<String, INode> wiNodes = new HashMap<String, INode>();
			Set<Output> outputs = new HashSet<Output>();
			// Recursive Children Case
			recursivelyCollectChildren(workItemHandles, summaryNode, buildUUID, workspace, oldStyle, isIBMiBuildTemplate(buildDefinition), includeImpactedObjects, wiNodes, outputs, packageDefinition);
			// In this case labels are rewritten after the tree is built, since
			// recursivelyCollectChildren creates labels without the deletion marker.
			if (addDeletionToLabel) {
				tweakDeletionLabelsForOldClients(summaryNode);
			}
		}




		// sort
		Collections.sort(summaryNode.getChildren(), new Comparator<INode>() {
			@Override
			public int compare(INode object1, INode object2) {
				return object1.getLabel().compareTo(object2.getLabel());
			}
		});

		// sort the children
		for (INode node : summaryNode.getChildren()) {
			// Within each work item node, non-deletion outputs come before deletion outputs, then
			// labels decide; other node types compare by label alone.
			Collections.sort(node.getChildren(), new Comparator<INode>() {
				@Override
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

		String xmlContent = null;
		try {
			xmlContent = NodeFactory.getInstance().toXML(summaryNode);
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
		return xmlContent;
	}

	/**
	 * Walks the whole node tree and wraps the label of every output node flagged as a deletion in
	 * the deletion message, the same text the flat case builds inline.
	 */
	private void tweakDeletionLabelsForOldClients(INode node) {
		if (node == null) {
			return;
		}

		if (node.getType() == INode.Type.OUTPUT && ((IOutputNode) node).isDeletion()) {
			node.setLabel(NLS.bind(com.ibm.team.enterprise.internal.packaging.service.nls.Messages.PackagingService_RESOURCE_DELETION, node.getLabel(), new Object[0]));
		}

		if (node.hasChildren()) {
			for (INode kid : node.getChildren()) {
				tweakDeletionLabelsForOldClients(kid);
			}
		}
	}


	/**
	 * Builds one level of the summary tree for the given work items and then recurses into each
	 * one's children under that work item's node. outputs collects everything placed at earlier
	 * levels, so an output met again is either skipped or moved by removing its old node. wiNodes
	 * is shared across all levels and keyed by work item number, so a work item met twice reuses
	 * its first node.
	 */
	private void recursivelyCollectChildren(IWorkItemHandle[] workItemHandles,
			INode parentNode, String buildUUID, IWorkspace workspace, boolean oldStyle, boolean isIBMiTemplate, boolean includeImpactedObjects, Map<String, INode> wiNodes, Set<Output> outputs, IBuildDefinition packageDefinition) throws TeamRepositoryException {

		IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
		List<IWorkItem> workItems = workItemServer.getAuditableCommon().resolveAuditables(Arrays.asList(workItemHandles), IWorkItem.SMALL_PROFILE,null);
		Map<String, List<Output>> outputsFromWorkitems = getChangeSetAndLinkedOutputs(workItems, buildUUID, oldStyle, isIBMiTemplate, includeImpactedObjects, workspace, packageDefinition);

		Set<String> keySet = outputsFromWorkitems.keySet();
		for (String pds : keySet) {
			List<Output> pdsOutputs = outputsFromWorkitems.get(pds);

			for (Output output : pdsOutputs) {
				String label;
				if (isIBMiTemplate) {
					label = output.getDataSetName() + "/" + output.getMember() + " OBJTYPE(" + output.getOutputType()
							+ ")";
				} else {
					if (output.getMember().length() > 0) {
						label = output.getDataSetName() + "(" + output.getMember() + ")";
					} else {
						label = output.getDataSetName();
					}
				}

				// First sighting across levels: place the output under its work item's node, or
				// under the additional-outputs node when it has no work item.
				if (!outputs.contains(output)) {
					INode pNode = findNode(wiNodes, output.getWorkItem(), workItems, parentNode);

					NodeFactory.getInstance().createOutputNode(pNode, label, output.isDeletion());
				} else {
					// Seen before: a deletion replaces an existing node with the same label; an
					// add or change with a work item always replaces; an add or change without a
					// work item replaces only an existing deletion. In every other case the output
					// is dropped.
					boolean replace = false;

					if (output.isDeletion()) {
						replace = findExistingNode(wiNodes.values(), label) != null;
					} else if (output.getWorkItem() != null && !output.getWorkItem().isEmpty()) {
						// If this is an add or update for a specific Work Item, remove any existing node for a deletion
						replace = true;
					} else {
						// If this is an add or update, and already exists for None Work Item and it was already marked as
						// a deletion, replace the existing node
						INode node = findExistingNode(wiNodes.values(), label);
						if (node instanceof IOutputNode && ((IOutputNode) node).isDeletion()) {
							replace = true;
						}
					}

					if (replace) {
						deletePreviousOutputNode(wiNodes.values(), label);

						INode pNode = findNode(wiNodes, output.getWorkItem(), workItems, parentNode);

						NodeFactory.getInstance().createOutputNode(pNode, label, output.isDeletion());
					}
				}
			}
		}

		// Outputs are added to the shared set only after the whole level has been placed, so
		// outputs within one level are not compared with each other here.
		for (List<Output> nextOutputs : outputsFromWorkitems.values()) {
			outputs.addAll(nextOutputs);
		}

		for (IWorkItem workItem: workItems) {
			IWorkItemHandle[] children = findChildren(workItem);
			// The parent node for a child level is this work item's node, which is created here if
			// the work item had no outputs.
			INode node = findNode(wiNodes, workItem.getId() + "", workItems, parentNode); //$NON-NLS-1$
			if (children.length > 0)
			{
				recursivelyCollectChildren(children, node, buildUUID, workspace, oldStyle, isIBMiTemplate, includeImpactedObjects, wiNodes, outputs, packageDefinition);
			}
		}
	}

	/**
	 * Searches each parent's direct children for an output node with the label, descending into
	 * non-output children, and removes the first direct match it finds in a parent's list before
	 * returning. Matches nested below are removed by the recursive call itself.
	 */
	private void deletePreviousOutputNode(Collection<INode> parentNodes, String label) {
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
	 * Returns an output node with the given label, found under the given parents or their
	 * non-output descendants, or null when there is none.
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
	 * Looks up or creates the node for a work item number. A null or empty number maps to a single
	 * additional-outputs node, which HashMap stores even under a null key. A number not found
	 * among workItems creates nothing and returns null.
	 */
	private INode findNode(Map<String, INode> wiNodes, String workItemNumber,
			List<IWorkItem> workItems, INode parentNode) {
		INode node = wiNodes.get(workItemNumber);
		if (node == null) {

			if (workItemNumber == null || workItemNumber.isEmpty()) {

				node = NodeFactory.getInstance().createAdditionalOutputsNode(parentNode);
				wiNodes.put(workItemNumber, node);
			} else {
				for (IWorkItem wi : workItems) {
					if (workItemNumber.equals(Integer.toString(wi.getId()))) {

						node = NodeFactory.getInstance().createWorkItemNode(parentNode, wi);
						wiNodes.put(workItemNumber, node);
						break;
					}
				}
			}
		}
		return node;
	}


	/**
	 * Finds children through parent links where the given work item is the link target: each
	 * link's source is a child. Links whose source is not an item reference are skipped.
	 */
	private IWorkItemHandle[] findChildren(
			IWorkItemHandle workItemHandle) throws TeamRepositoryException  {

		IReference reference = IReferenceFactory.INSTANCE.createReferenceToItem(workItemHandle);

		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILink[] links = (ILink[]) linkService.findAuditableLinksByNamesByTarget(new String[]{"com.ibm.team.workitem.linktype.parentworkitem"},reference); //$NON-NLS-1$

		List<IWorkItemHandle> children = new ArrayList<IWorkItemHandle>(links.length);
		for (ILink link : links) {
			IReference linkReference = link.getSourceRef();
			if (linkReference.isItemReference())
			{
				children.add((IWorkItemHandle) ((IItemReference) linkReference).getReferencedItem());
			}
		}

		return children.toArray(new IWorkItemHandle[children.size()]);
	}


	/**
	 * Returns the input array unchanged when children are not wanted; otherwise it returns the
	 * inputs plus all descendants, deduplicated by item handle, in the set's own order.
	 */
	private IWorkItemHandle[] collectWorkItemHandles(IWorkItemHandle[] workItemHandles,
			boolean includeWorkItemChildren) throws TeamRepositoryException {

		if (!includeWorkItemChildren) {
			return workItemHandles;
		}

		// resolve the work item children
		Set<IWorkItemHandle> workItemHandleSet = new ItemHandleAwareHashSet<IWorkItemHandle>();
		recursivelyCollectChildren(workItemHandles, workItemHandleSet);

		return workItemHandleSet.toArray(new IWorkItemHandle[workItemHandleSet
				.size()]);
	}


	/**
	 * Adds each handle and then descends into its children; the set only removes duplicates and
	 * does not stop the descent into items already added.
	 */
	private void recursivelyCollectChildren(IWorkItemHandle[] workItemHandles,Set<IWorkItemHandle> workItemHandleSet) throws TeamRepositoryException {
		for (IWorkItemHandle workItemHandle : workItemHandles) {
			workItemHandleSet.add(workItemHandle);

			IWorkItemHandle[] children = findChildren(workItemHandle);
			if (children.length > 0)
			{
				recursivelyCollectChildren(children, workItemHandleSet);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.packaging.common.IPackagingService#getChildrenWorkItems(com.ibm.team.workitem.common.model.IWorkItemHandle[])
	 */
	public String getChildrenWorkItems(IWorkItemHandle[] workItemHandles) throws TeamRepositoryException {
		// The result includes the given work items themselves as well as all their descendants,
		// serialized with PropertyParser.
		String childrenWorkItemString = null;
		Set<IWorkItemHandle> childrenWorkItemHandleSet = new ItemHandleAwareHashSet<IWorkItemHandle>();
		recursivelyCollectChildren(workItemHandles, childrenWorkItemHandleSet);
		IWorkItemHandle[] childrenWorkItemsArray = childrenWorkItemHandleSet.toArray(new IWorkItemHandle[childrenWorkItemHandleSet
                 							                				.size()]);
		childrenWorkItemString = new String(PropertyParser.toString(childrenWorkItemsArray));
		return childrenWorkItemString;
	}

	/**
	 * Collects only outputs reached through change sets, with no workspace, no package definition
	 * and no deletion tracking. Any state mismatches found are thrown by checkFailedMembers
	 * instead of being returned.
	 */
	public Set<Output> getOutputs(List<IWorkItem> workItems, String buildUUID, boolean oldStyle, boolean isIBMiTemplate, boolean includeImpactedObjects) throws TeamRepositoryException {
		Set<Output> outputs = new HashSet<Output>();
		Map<UUID, FailedMember> failedMembers = new HashMap<UUID, FailedMember>();

		getOutputsInternal(workItems, UUID.valueOf(buildUUID), oldStyle, isIBMiTemplate, includeImpactedObjects, null, null, outputs, null, failedMembers);
		checkFailedMembers(failedMembers);

		return outputs;
	}

	/**
	 * Retrieve the buildable output outputs
	 *
	 * @param workItems
	 *            workItems
	 * @param buildUUID
	 *            buildUUID
	 * @return map of data sets and outputs
	 * @throws TeamRepositoryException
	 */
	public Map<String, List<Output>> getChangeSetAndLinkedOutputs(List<IWorkItem> workItems, String buildUUID, boolean oldStyle, boolean isIBMiTemplate,boolean includeImpactedObjects, IWorkspace workspace, IBuildDefinition packageDefinition) throws TeamRepositoryException {

		// Order matters. First come outputs from linked change sets, then outputs of buildable
		// files linked as related artifacts, which also clear state-mismatch failures for those
		// files. Then failures are thrown, packaging extensions run, and finally the obsolete
		// outputs that survive the sanity checks are merged in. The map key is the data set name.
		final Map<String, List<Output>> pdsOutputsMap = new HashMap<String, List<Output>>();
		Set<Output> outputsToDelete = null;
		// Deletion tracking needs both the package definition property and a workspace; without a
		// workspace it is turned off with a debug message.
		boolean deleteObsoleteOutputs = false;
		if (packageDefinition != null) {
			deleteObsoleteOutputs = Boolean.parseBoolean(packageDefinition.getPropertyValue("team.enterprise.packaging.deleteObsoleteOutputs", "false")); //$NON-NLS-1$ //$NON-NLS-2$
			if (deleteObsoleteOutputs && workspace == null) {
				log("getOutputs2() workspace is null so deleting outputs is disabled"); //$NON-NLS-1$
				deleteObsoleteOutputs = false;
			}
		}

		// A null outputsToDelete means deletion tracking is off, and every helper below checks for
		// null before recording deletions.
		if (deleteObsoleteOutputs) {
			outputsToDelete = new HashSet<Output>();
		}

		final Map<UUID, FailedMember> failedMembers = new HashMap<UUID, FailedMember>();

		Set<Output> outputsToPackage = new HashSet<Output>();
		getOutputsInternal(workItems, UUID.valueOf(buildUUID), oldStyle, isIBMiTemplate, includeImpactedObjects, workspace, packageDefinition, outputsToPackage, outputsToDelete, failedMembers);

		updatePDSToOutputList(outputsToPackage, pdsOutputsMap);

		// then collect the related buildable file outputs
		collectBuildableFileOutputsInternal(UUID.valueOf(buildUUID), workspace, workItems.toArray(new IWorkItem[workItems.size()]), pdsOutputsMap, outputsToDelete, failedMembers);
		// Runs after both collection passes, so a file that failed the change-set match but is
		// linked directly as a related artifact no longer causes an error.
		checkFailedMembers(failedMembers);

		final List<IPackagingOutputsExtension> extensions = PackagingOutputsExtensionFactory.getInstance().getExtensions();

		if (!extensions.isEmpty()) {
			// Registration happens once per service instance. Services that getService can already
			// supply are skipped, alreadyLoaded avoids looking up one name twice, and a lookup
			// failure for one extension is logged without stopping the others.
			synchronized (extensionServicesRegistered) {
				if (!extensionServicesRegistered) {
					extensionServicesRegistered = Boolean.TRUE;
					Map<String, Object> toRegister = new HashMap<String, Object>();
					Set<String> alreadyLoaded = new HashSet<String>();
					for (IPackagingOutputsExtension ext : extensions) {
						try {
							for (String service : ext.getRequiredServices()) {
								if (!alreadyLoaded.contains(service)) {
									if (getService(service) == null) {
										Object object = OsgiServicesManager.INSTANCE.getService(service, null);
										toRegister.put(service, object);
									}
									alreadyLoaded.add(service);
								}
							}
						} catch (TeamServiceRegistryException e) {
							logger.error(e.getMessage(), e);
						}
					}

					if (!toRegister.isEmpty()) {
						bindRequiredServices(toRegister);
					}
				}
			}

			// Each extension may change the output map and the deletion set in place; this service
			// is passed as the context argument.
			for (IPackagingOutputsExtension ext : extensions) {
				ext.processWorkItemOutputs(pdsOutputsMap, outputsToDelete, workItems, workspace, packageDefinition,
						buildUUID, includeImpactedObjects, logger, Collections.emptyMap(), this);
			}

			// make sure every output to delete is flagged as a deletion
			if (outputsToDelete != null && !outputsToDelete.isEmpty()) {
				// Extensions may add outputs to the deletion set without flagging them, so every
				// entry is marked as a deletion here.
				for (Output output : outputsToDelete) {
					output.setIsDeletion(true);
				}
			}
		}

		if (outputsToDelete != null && !outputsToDelete.isEmpty()) {
			// Unless the system property turns the checks off, outputs also present in the package
			// map are taken out of the deletion set, relying on Output equality, and then any
			// output still listed by a live build map is removed too.
			if (!DISABLE_DELETION_SANITY_CHECKS) {
				int sizeBefore = outputsToDelete.size();
				for (List<Output> outputs : pdsOutputsMap.values()) {
					outputsToDelete.removeAll(outputs);
				}

				if (sizeBefore > outputsToDelete.size()) {
					log(sizeBefore - outputsToDelete.size()
							+ " outputs have been removed from the list to delete since they are in the list to be packaged"); //$NON-NLS-1$
				}

				// See if they are still referenced by a build map
				if (!outputsToDelete.isEmpty()) {
					removeOutputsStillReferenced(outputsToDelete, buildUUID, isIBMiTemplate);
				}
			}

			// Surviving deletions are merged into the same data-set map as the packaged outputs,
			// carrying their deletion flag.
			if (!outputsToDelete.isEmpty()) {
				log("Found " + outputsToDelete.size() + " outputs to be deleted"); //$NON-NLS-1$ //$NON-NLS-2$
				updatePDSToOutputList(outputsToDelete, pdsOutputsMap);
			}
		}

		return pdsOutputsMap;
	}

	/**
	 * Records the state of a buildable file that did not match its build map and whether that
	 * state was judged newer than the build map's state.
	 */
	private class FailedMember {
		IVersionableHandle versionableHandle;
		boolean newerThanBuildMap;

		public FailedMember(IVersionableHandle versionableHandle, boolean newerThanBuildMap) {
			this.versionableHandle = versionableHandle;
			this.newerThanBuildMap = newerThanBuildMap;
		}
	}

	/**
	 * Does nothing for an empty map. Otherwise it fetches the names of the failed file states,
	 * splits them by the newerThanBuildMap flag, and throws one exception whose message depends on
	 * which groups are non-empty. For example, names X and Y in one group become "X, Y, ", and the
	 * last two characters are deleted to give "X, Y".
	 */
	private void checkFailedMembers(Map<UUID, FailedMember> failedMembers) throws TeamRepositoryException {
		if (!failedMembers.isEmpty()) {
			StringBuilder namesTooOld = new StringBuilder(100);
			StringBuilder namesTooNew = new StringBuilder(100);

			Collection<FailedMember> members = failedMembers.values();
			IVersionableHandle[] handles = new IVersionableHandle[members.size()];
			ItemHandleAwareHashSet<IVersionableHandle> newerThanBuildMap = new ItemHandleAwareHashSet<IVersionableHandle>();
			int j = 0;
			for (FailedMember member : members) {
				handles[j++] = member.versionableHandle;
				if (member.newerThanBuildMap) {
					newerThanBuildMap.add(member.versionableHandle);
				}
			}

			IScmService scmService = (IScmService) getService(IScmService.class);
			// Names are fetched by handle, so each name comes from the exact state that failed.
			IVersionable[] versions = scmService.fetchStates(handles, new String[] {IVersionable.NAME_PROPERTY}, null);
			for (IVersionable version : versions) {
				if (newerThanBuildMap.contains(version)) {
					namesTooNew.append(version.getName());
					namesTooNew.append(", "); //$NON-NLS-1$
				} else {
					namesTooOld.append(version.getName());
					namesTooOld.append(", "); //$NON-NLS-1$
				}
			}

			String insert1, insert2, insert;
			if (namesTooOld.length() > 0 && namesTooNew.length() > 0) {
				insert1 = namesTooOld.delete(namesTooOld.length() - 2, namesTooOld.length()).toString();
				insert2 = namesTooNew.delete(namesTooNew.length() - 2, namesTooNew.length()).toString();
				throw new TeamRepositoryException(NLS.bind(com.ibm.team.enterprise.internal.packaging.service.nls.Messages.ERROR_WORK_ITEM_PACKAGING_NEWER_AND_OLDER_OUTPUTS,
						insert1, insert2));
			} else if (namesTooOld.length() > 0) {
				insert = namesTooOld.delete(namesTooOld.length() - 2, namesTooOld.length()).toString();
				throw new TeamRepositoryException(NLS.bind(com.ibm.team.enterprise.internal.packaging.service.nls.Messages.ERROR_WORK_ITEM_PACKAGING_NEWER_OUTPUTS,
						insert));
			} else if (namesTooNew.length() > 0) {
				insert = namesTooNew.delete(namesTooNew.length() - 2, namesTooNew.length()).toString();
				throw new TeamRepositoryException(NLS.bind(com.ibm.team.enterprise.internal.packaging.service.nls.Messages.ERROR_WORK_ITEM_PACKAGING_OLDER_OUTPUTS,
						insert));
			}
		}
	}

	/**
	 * Collects the outputs of the buildable files changed by the work items
	 *
	 * @param workItems
	 *            workItems
	 * @param buildUUID
	 *            buildUUID
	 * @throws TeamRepositoryException
	 */
	private void getOutputsInternal(List<IWorkItem> workItems, UUID buildUUID, boolean oldStyle, boolean isIBMiTemplate,boolean includeImpactedObjects,
			IWorkspace workspace, IBuildDefinition packageDefinition, Set<Output> outputsToPackage, Set<Output> outputsToDelete, Map<UUID, FailedMember> failedMembers) throws TeamRepositoryException {

		// An empty list returns at once and leaves the output sets untouched. exactMatches is
		// shared across all work items in this call, so once a file's state has matched its build
		// map, later work items skip the match for that file.
		if (workItems.size() == 0) {
			return;
		}

		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IScmItemService scmItemService = (IScmItemService) getService(IScmItemService.class);
		List<UUID> exactMatches = new ArrayList<UUID>();

		for (IWorkItem workItem : workItems) {
			// These collections are per work item, so the same file changed in two work items is
			// handled separately for each.
			Map<UUID, List<IVersionableHandle>> changedFiles = new HashMap<UUID, List<IVersionableHandle>>();
			Set<UUID> addedUUIDs = new HashSet<UUID>();
			Set<UUID> changedUUIDs = new HashSet<UUID>();

			String workItemNumber = Integer.toString(workItem.getId());
			String workItemUUID = workItem.getItemId().getUuidValue();

			// find the changeset connected to the workitem
			IReference reference = IReferenceFactory.INSTANCE.createReferenceToItem(workItem);

			ILinkService linkService = (ILinkService) getService(ILinkService.class);

			// Change-set links are searched with the work item as an endpoint, and each link's
			// source is taken as the change set.
			ILink[] links = (ILink[]) linkService.findAuditableLinksByNameByEndpoint("com.ibm.team.filesystem.workitems.change_set", reference); //$NON-NLS-1$
			List<IChangeSetHandle> children = new ArrayList<IChangeSetHandle>(links.length);
			for (ILink link : links) {
				IItemReference srcRef = (IItemReference) link.getSourceRef();
				children.add((IChangeSetHandle) srcRef.getReferencedItem());
			}
			// A storage helper and a configuration cache are created for each work item; the cache
			// keeps one configuration utility per component for the duration of that work item.
			StorageUtil storageUtil = new StorageUtil((IStorageService) getService(IStorageService.class), getPublicRepositoryURL());

			ConfigutationUtilCache configUtilCache = new ConfigutationUtilCache(workspace);

			Map<IVersionableHandle, IComponentHandle> changeToComponentMap = new HashMap<IVersionableHandle, IComponentHandle>();
			Map<IComponentHandle, List<IChange>> deletionsByComponent = new HashMap<IComponentHandle, List<IChange>>();
			Map<IVersionableHandle, IChange> renames = new HashMap<IVersionableHandle, IChange>();
			// first gather all the buildable input files changed, added or deleted
			for (IChangeSetHandle changeSetHandle : children) {
				IChangeSet changeSet = (IChangeSet) repositoryItemService.fetchItem(changeSetHandle,
						IRepositoryItemService.COMPLETE);
				IComponentHandle componentHandle = changeSet.getComponent();
				List<IChange> changes = changeSet.changes();
				for (IChange change : changes) {
					IVersionableHandle item = change.item();
					UUID itemUUID = item.getItemId();
					// if adding, check state
					if (change.beforeState() == null) {
						// Added files, whose before state is null, are checked at once against
						// their single after state, and their component is mapped for the
						// newer-state check.
						addedUUIDs.add(itemUUID);
						IVersionableHandle afterState = change.afterState();
						List<IVersionableHandle> states = new ArrayList<IVersionableHandle>(1);
						states.add(afterState);
						Map<IVersionableHandle, IComponentHandle> componentMap = new HashMap<IVersionableHandle, IComponentHandle>(1);
						componentMap.put(afterState, componentHandle);
						// add to the package files
						addOutputsFromBuildableFileIfStateMatches(itemUUID, states, componentMap, buildUUID, outputsToPackage, workItemNumber, workItemUUID, exactMatches, outputsToDelete, failedMembers, storageUtil, null, configUtilCache);
					} else if (change.afterState() == null) {
						// deleting the input file
						if (outputsToDelete != null) {
							// Deletions are gathered per component only when deletion tracking is
							// on; otherwise deleted files are ignored.
							List<IChange> deletions = deletionsByComponent.get(componentHandle);
							if (deletions == null) {
								deletions = new ArrayList<IChange>();
								deletionsByComponent.put(componentHandle, deletions);
							}
							deletions.add(change);
						}
					} else {
						// Other changes to buildable input files
						IVersionableHandle afterState = change.afterState();
						// Modified files keep every after state seen across the work item's change
						// sets, in encounter order, so any of them can match the build map.
						if (!changedUUIDs.contains(itemUUID)) {
							changedUUIDs.add(itemUUID);
							List<IVersionableHandle> listOfVersions = new ArrayList<IVersionableHandle>();
							listOfVersions.add(afterState);
							changedFiles.put(itemUUID, listOfVersions);
						} else {
							List<IVersionableHandle> listOfVersions = changedFiles.get(itemUUID);
							listOfVersions.add(afterState);
						}
						changeToComponentMap.put(afterState, componentHandle);

						// get the rename info
						if (outputsToDelete != null) {
							// A rename is recorded when the before state is a file item and its
							// name differs from the after state's; this needs two extra state
							// fetches per change, so it runs only with deletion tracking.
							IVersionable[] versionables = scmItemService.fetchStates(
									new IVersionableHandle[] { change.beforeState(), change.afterState() },
									new String[] { IVersionable.NAME_PROPERTY, IVersionable.PARENT_PROPERTY });
							// The check needs exactly two fetched states, both non-null, before
							// the names are compared.
							if (versionables.length == 2 && versionables[0] != null &&
									versionables[1] != null && versionables[0] instanceof IFileItem &&
									!versionables[0].getName().equals(versionables[1].getName()) ) {

								renames.put(change.afterState(), change);
							}
						}
					}
				}
			}
			// now process the changed files
			for (UUID buildableFileUUID : changedFiles.keySet()) {
				// Changed files are matched only after all change sets are read, so every state of
				// a file from this work item is considered together.
				addOutputsFromBuildableFileIfStateMatches(buildableFileUUID, changedFiles.get(buildableFileUUID), changeToComponentMap, buildUUID, outputsToPackage, workItemNumber, workItemUUID, exactMatches, outputsToDelete, failedMembers, storageUtil, renames, configUtilCache);
			}

			// do we need to delete any outputs?
			if(outputsToDelete != null && deletionsByComponent.size() > 0) {
				// Deletions are checked only after adds and changes, so a file added or changed
				// earlier in this work item has already been recorded as matched.
				deleteOutputsFromBuildableFileIfStateMatches(deletionsByComponent, buildUUID, exactMatches, failedMembers, outputsToDelete, workItemNumber, workItemUUID, storageUtil, configUtilCache);
			}

			// Check for impacted files if necessary
			if (includeImpactedObjects && (!changedUUIDs.isEmpty() || !addedUUIDs.isEmpty() || !changedFiles.isEmpty())) {

				// The impacted query runs only when some file was changed, and only for files
				// changed but not also added in this work item. The files it returns have their
				// outputs gathered with an empty work item number, so they appear under the
				// additional-outputs node.
				if (!changedFiles.isEmpty()) {
					IQueryService queryService = (IQueryService) getService(IQueryService.class);
					Set<UUID> impactedFileUUIDs = new HashSet<UUID>();
					Set<UUID> temp = new HashSet<UUID>();
					temp.addAll(changedUUIDs);
					temp.removeAll(addedUUIDs);
					if (!temp.isEmpty()) {
						// query for the buildable files impacted by the changed files
						IDataQuery query = BuildMapQueries.getImpactedFilesQueryMatchingStates(
								changedUUIDs, addedUUIDs, changedFiles);

						// Results are read 512 rows at a time, and later pages are fetched with
						// the token and start position from the previous page until hasNext is
						// false.
						IDataQueryPage result = queryService.queryData(query,
								new Object[] { buildUUID }, 512);

						// collect the buildable file UUIDs from the query result
						for (;;) {
							for (int i = 0; i < result.getSize(); i++) {
								impactedFileUUIDs.add(result.getRow(i).getUUID(0));
							}
							if (!result.hasNext()) {
								break;
							}
							result = (IDataQueryPage) queryService.fetchPage(result.getToken(),
										result.getNextStartPosition(), 512);
						}
					}

					// add all the impacted outputs to outputsToPackage
					gatherParserOutputFilesToBuildWork(impactedFileUUIDs, buildUUID,
							outputsToPackage, "", null, includeImpactedObjects); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Matches a buildable file's states against its current build map for the given build
	 * definition. A build map that cannot be fetched is logged and the file is skipped without
	 * recording a failure. For each state, a match adds the build map's outputs to the package set
	 * and may find obsolete outputs; a miss may record a failure. Each state is then checked for
	 * renames.
	 */
	private void addOutputsFromBuildableFileIfStateMatches(UUID buildableFileUUID, List<IVersionableHandle> states, Map<IVersionableHandle, IComponentHandle> componentMap, UUID buildUUID, Set<Output> packageOutputs, String workItemNumber,
			String workItemUUID, List<UUID> exactMatches, Set<Output> outputsToDelete, Map<UUID, FailedMember> failedMembers, StorageUtil storageUtil, Map<IVersionableHandle, IChange> renames, ConfigutationUtilCache configUtilCache) throws TeamRepositoryException {

		IBuildMapService buildMapService =  (IBuildMapService) getService(IBuildMapService.class);
		IBuildMap buildMap = null;
		IBuildMapHandle handle = buildMapService.getBuildMapHandle(buildableFileUUID, buildUUID);
		if (handle != null) {
			try {
				buildMap = (IBuildMap) buildMapService.fetchComplete(handle);
			} catch (Exception e) {
				log("failed to retrieve build map outputs for " + buildableFileUUID); //$NON-NLS-1$
				log(e.getMessage());
				return;
			}
		}

		// Worked out at most once per call. With no build map or an archived one, a failure is
		// reported only when deletion tracking is on and the map is archived. A live map that does
		// not match is always reported.
		Boolean reportErrorForWrongState = null;
		UUID stateUUID;
		IVersionableHandle buildMapState = null;
		for (IVersionableHandle state : states) {
			boolean exactMatch = false;
			boolean checkForRenames = true;
			UUID languageDefUUID = null;
			String languageDefName = null;
			if(!exactMatches.contains(buildableFileUUID)) {
				// does the build map exist and have the correct input file state?
				find_input_match: {
					// Archived maps never match. The language definition is taken from the map, or
					// from the matching input file's user property when the map has none.
					if(buildMap != null && !buildMap.isArchived()) {
						languageDefUUID = buildMap.getLanguageDefinitionUUID();
						for (Object input : buildMap.getInputs()) {
							IInputBuildFile file = (IInputBuildFile) input;
							if(file.getFile() != null && buildableFileUUID.equals(file.getFile().getItemId())) {
								if(state.getStateId().equals(file.getFileStateUUID())) {
									exactMatch = true;
									if(languageDefUUID == null && (file.getFile() instanceof IFileItem)) {
										// get the language definition from the file, it may not be set in the BuildMap
										Map<String, String> userProps = ((IFileItem) file.getFile()).getUserProperties();
										String stringlanguageDefUUID = userProps.get("team.enterprise.language.definition"); //$NON-NLS-1$
										if(stringlanguageDefUUID != null && !stringlanguageDefUUID.isEmpty()) {
											languageDefUUID = UUID.valueOf(stringlanguageDefUUID);
										}
									}
									break find_input_match;
								}
							}
						}
					}
				}

				// exact match, add to set
				if(exactMatch) {

					// keep track in case it later fails and we need to throw an error
					failedMembers.remove(buildableFileUUID);
					// The match removes any failure recorded earlier for this file and stops later
					// states and work items from matching it again.
					exactMatches.add(buildableFileUUID);

					// an exact match needs no check for renames
					checkForRenames = false;
					// Each output of the build map becomes an Output tagged with this work item;
					// an empty output type is stored as null.
					List<IOutputBuildFileHandle> outputs = buildMap.getOutputs();
					for (IOutputBuildFileHandle output : outputs) {
						IOutputBuildFile outputFile = (IOutputBuildFile) output;
						String outputType = outputFile.getOutputType();
						if (outputType != null && outputType.isEmpty()) {
							outputType = null;
						}

						// if sequential, combine the path and file
						String buildPath = outputFile.getBuildPath();
						String buildFile = outputFile.getBuildFile();
						String deployType = outputFile.getDeployType();

						// For sequential outputs the file is folded into the path: path HLQ.SEQ
						// with file OUT becomes data set HLQ.SEQ.OUT with an empty member.
						if (outputFile.isSequential() && buildFile.length() > 0) {
							// sequential, combine file and path
							buildPath = buildPath + "." + buildFile; //$NON-NLS-1$
							buildFile = ""; //$NON-NLS-1$
						}

						if(languageDefUUID != null) {
							// get the language definition name
							ILanguageDefinition langDef = ((IServerSideSystemDefinitionService) getService(IServerSideSystemDefinitionService.class)).getLanguageDefinition(languageDefUUID);
							if (langDef != null) {
								languageDefName = langDef.getName();
							}
						}
						Output packageOutput = new Output(buildPath, buildFile, outputType, Long.toString(outputFile.getTimestamp().getTime()), workItemNumber, workItemUUID, languageDefUUID == null ? null : languageDefUUID.getUuidValue(), languageDefName);
						if(deployType != null) {
							packageOutput.setDeployType(deployType);
						}
						// if an equal output is already present, replace it with this one
						if(!packageOutputs.add(packageOutput)) {
							// The set keeps an existing equal element on add, so it is removed and
							// added again to keep this work item's attribution and timestamp.
							packageOutputs.remove(packageOutput);
							packageOutputs.add(packageOutput);
						}
					}

					// find obsolete outputs for this buildable file if necessary
					if(outputsToDelete != null) {
						// With deletion tracking, outputs the previous build map revision had but
						// this one lacks are recorded for deletion.
						addObsoleteOutputsForAddOrChange(buildableFileUUID, state, buildUUID, outputsToDelete, buildMap, workItemNumber, workItemUUID, storageUtil);
					}

				} else {
					// only report a failure when it's really needed
					if (reportErrorForWrongState == null) {
						if (buildMap == null || buildMap.isArchived()) {
							if (outputsToDelete == null) {
								reportErrorForWrongState = false;
							} else {
								reportErrorForWrongState = buildMap != null && buildMap.isArchived();
							}
						} else {
							// it's live, not matching, may need to work on it
							reportErrorForWrongState = true;
						}
					}
				
					if (reportErrorForWrongState) {
						// look at changes in the component to see if the version in the BuildMap would have been newer than what is being built.
						boolean newerThanBuildMap = false;
						// The build map's own input state is built once per call. The component's
						// state history is then walked, and if it reaches the requested state
						// before the build map's state, the failure is marked as newer than the
						// build map.
						if (buildMap != null) {
							if(buildMapState == null) {
								
								IInputBuildFile file = (IInputBuildFile) buildMap.getSelf();
								stateUUID = file.getFileStateUUID();
								buildMapState = (IVersionableHandle) IFileItem.ITEM_TYPE
										.createItemHandle(state.getItemId(), stateUUID);
							}
							if (buildMapState != null) {
								IComponentHandle componentHandle = componentMap.get(state);
								IConfigurationUtility configUtil = configUtilCache.getConfigUtil(componentHandle);
							
								List<IVersionableHandle> orderedStates = configUtil.getStateHandles(state);
								for (IVersionableHandle nextState : orderedStates) {
									if (nextState.sameStateId(state)) {
										newerThanBuildMap = true;
										break;
									} else if (nextState.sameStateId(buildMapState)) {
										break;
									}
								}
							}
						}
						
						
						// Failures are keyed by file UUID, so a later failing state of the same
						// file replaces an earlier one.
						failedMembers.put(buildableFileUUID, new FailedMember(state, newerThanBuildMap));
					}
				}
			}

			// Renames are checked for every state that did not match in this iteration, including
			// states skipped because the file had matched earlier.
			if(checkForRenames && outputsToDelete != null && renames != null && !renames.isEmpty()) {
				IChange rename = renames.get(state);
				if (rename != null) {
					addObsoleteOutputsForRename(buildableFileUUID, buildUUID, storageUtil, rename.beforeState(), rename.afterState(),
							workItemNumber, workItemUUID, outputsToDelete);
				}
			}
		}
	}

	/**
	 * For each deleted file, a deletion counts as matched only when there is no live build map and
	 * the deleted state is the most recent state in the component's history. A match records every
	 * output of the build map's previous revision as obsolete. A miss records a failure, unless
	 * the file had already matched.
	 */
	private void deleteOutputsFromBuildableFileIfStateMatches(Map<IComponentHandle, List<IChange>> deletionsByComponent, UUID buildUUID, List<UUID> exactMatches, Map<UUID, FailedMember> failedMembers, Set<Output> outputsToDelete, String workItemNumber, String workItemUUID, StorageUtil storageUtil, ConfigutationUtilCache configUtilCache) throws TeamRepositoryException {

		IBuildMapService buildMapService =  (IBuildMapService) getService(IBuildMapService.class);
		for(Map.Entry<IComponentHandle, List<IChange>> entry  : deletionsByComponent.entrySet()) {
			IComponentHandle componentHandle = entry.getKey();
			IConfigurationUtility configUtil = configUtilCache.getConfigUtil(componentHandle);

			for(IChange deletion : entry.getValue()) {
				IVersionableHandle beforeState = (IVersionableHandle) deletion.beforeState();
				UUID buildableFileUUID = beforeState.getItemId();

				// get the build map so we can check the inputs
				IBuildMapHandle handle = buildMapService.getBuildMapHandle(buildableFileUUID, buildUUID);
				IBuildMap buildmap = null;
				if(handle != null) {
					buildmap = buildMapService.fetchComplete(handle);
				}

				boolean exactMatch = false;
				// if we don't have a BuildMap or it's archived we check for a deletion
				if (buildmap == null || buildmap.isArchived()) {
					// This branch runs only when the build map is missing or archived; a live
					// build map leaves exactMatch false.
					List<IVersionableHandle> allStates = configUtil.getStateHandles(beforeState);
					if(allStates.size() > 0) {
						// first one is the most recent
						UUID finalStateBeforeDeletion = ((IVersionableHandle)allStates.get(0)).getStateId();
						exactMatch = finalStateBeforeDeletion.equals(beforeState.getStateId());
					}
				}

				if(exactMatch) {
					exactMatches.add(buildableFileUUID);
					failedMembers.remove(buildableFileUUID);

					// Revision 1 is read as the outputs before the deletion; a null result records
					// nothing.
					List<IOutputBuildFile> lastOutputs = getOutputsRevision(buildableFileUUID, buildUUID, storageUtil, 1);

					if (lastOutputs != null) {
						addObsoleteOutputs(null, lastOutputs, outputsToDelete, workItemNumber, workItemUUID);
					}

				} else if(!exactMatches.contains(buildableFileUUID)) {

					// Deletion failures are always marked as not newer than the build map.
					failedMembers.put(buildableFileUUID, new FailedMember(beforeState, false));
				}
			}
		}
	}

	/**
	 * Read once when the class loads, from a JVM system property; the default "false" leaves the
	 * checks on.
	 */
	private static final boolean DISABLE_DELETION_SANITY_CHECKS =
			Boolean.parseBoolean(System.getProperty("team.enterprise.output.deletion.disable.sanity.checks", "false")); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Returns the outputs of an earlier build map revision, using the repository state at index
	 * countFromEnd when the repository keeps enough states, or else falling back to storage. A
	 * file with no build map handle returns null.
	 */
	private List<IOutputBuildFile> getOutputsRevision(UUID buildableFileUUID, UUID buildUUID, StorageUtil storageUtil, int countFromEnd) throws TeamRepositoryException {
		IBuildMapHandle handle = ((IBuildMapService) getService(IBuildMapService.class)).getBuildMapHandle(buildableFileUUID, buildUUID);
		if (handle == null) {
			return null;
		}
		IAuditableHandle[] handles = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchAllStates(handle);
		if (handles.length > countFromEnd) {
			return getOutputsForBuildMapRevision((IBuildMapHandle) handles[countFromEnd]);
		}
		int targetCount = 0;
		// not enough revisions in the repository, fall back on the storage service
		if(handles.length != 0) {
			// Worked numbers for countFromEnd 1: one repository state gives target 1+2-1 = 2, and
			// no repository states give target 1.
			targetCount = countFromEnd + 2 - handles.length;
		} else {
			targetCount = countFromEnd;
		}
		return getOutputsForBuildMapResource(getOutputsRevision(buildableFileUUID.getUuidValue(), buildUUID.getUuidValue(), storageUtil, targetCount), storageUtil);
	}

	/**
	 * Retrieve the outputs revision for a buildmap. Traverses backward the input revisions
	 * for the BuildMap then moves to the corresponding outputs file to get the proper revision.
	 * @return the outputs resource, or null if missing intermediates
	 */
	private IResource getOutputsRevision(String buildableFileUUID, String buildUUID, StorageUtil storageUtil, int countFromEnd) throws TeamRepositoryException {
		// Reads an earlier outputs revision from storage, trying the current storage area first
		// and then the older one. It steps back countFromEnd revisions of the main resource; if
		// that revision names an outputsRevision, that outputs revision is returned. Otherwise it
		// counts how many main revisions, from the latest back to countFromEnd, mention the
		// outputs slug, and steps back that many minus one from the latest outputs revision.
		final String slug = BuildMapService.generateSlug(buildableFileUUID, buildUUID);
		String storageArea = "enterprise_buildmap"; //$NON-NLS-1$
		// the new storage area may not exist, check the old one
		IResource mainResource = storageUtil.getLastRevision(storageArea, slug);
		if (mainResource == null) {
			storageArea = "teamz_buildmap"; //$NON-NLS-1$
			mainResource = storageUtil.getLastRevision(storageArea, slug);
		}

		if (mainResource == null) {
			return null;
		}

		final String outputSlug = slug + "_outputs"; //$NON-NLS-1$

		IResource currResource = mainResource;
		// Runs countFromEnd+1 times, moving to the predecessor on every pass except the last, and
		// returns null as soon as a predecessor is missing.
		for (int i = 0; i <= countFromEnd; i++) {
			if (currResource == null) {
				return null;
			}
			if (i == countFromEnd) {
				String contents = storageUtil.convertStreamToString(currResource);
				// The cheap text check avoids parsing revisions that cannot hold the element; a
				// parse failure is logged at debug level and falls through to the counting method.
				if (contents.contains("outputsRevision")) { //$NON-NLS-1$
					try {
						SAXParserFactory factory = SAXParserFactory.newInstance();
						// External general and parameter entities are turned off before the stored
						// XML is parsed.
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
						SAXParser parser = factory.newSAXParser();
						BuildMapNodeFinder handler = new BuildMapNodeFinder("buildmap:outputsRevision"); //$NON-NLS-1$
						parser.parse(new InputSource(new StringReader(contents)), handler);
						if (handler.value.length() > 0) {
							return storageUtil.getResource(storageArea, outputSlug + "?revision=" + handler.value.toString()); //$NON-NLS-1$
						}
					} catch (Exception e) {
						// Exception is trapped so to return null
						logger.debug(e.getMessage(), e);
					}
				}
			} else if (i < countFromEnd) {
				currResource = currResource.getPredecessor();
			}
		}

		// now count how many outputs files there were
		int outputsCountFromEnd = -1;
		// Counting example: with countFromEnd 2 and all three main revisions mentioning the
		// outputs slug, the count ends at 2, so the latest outputs revision is stepped back twice.
		// If none mention it, the count stays -1 and null is returned.
		for (int i = 0; i <= countFromEnd; i++) {
			if (mainResource == null) {
				return null;
			}
			String contents = storageUtil.convertStreamToString(mainResource);
			if (contents.contains(outputSlug)) {
				outputsCountFromEnd++;
			}

			if(i < countFromEnd) {
				mainResource = mainResource.getPredecessor();
			}
		}

		if (outputsCountFromEnd > -1) {
			IResource outputsResource = storageUtil.getLastRevision(storageArea, outputSlug);
			for (int i = 0; i < outputsCountFromEnd; i++) {
				if (outputsResource == null) {
					return null;
				}
				outputsResource = outputsResource.getPredecessor();
			}
			return outputsResource;
		}
		return null;
	}

	/**
	 * Finds the build map outputs recorded for the after state and then for the before state of a
	 * renamed file. It looks through the repository states of the build map first and then, for
	 * states not yet found, through stored revisions. When both are found and at least one output
	 * list exists, the before outputs that the after outputs lack are recorded as obsolete.
	 */
	private void addObsoleteOutputsForRename(UUID buildableFileUUID,
			UUID buildUUID, StorageUtil storageUtil, IVersionableHandle beforeState, IVersionableHandle afterState, String workItemNumber,
			String workItemUUID, Set<Output> outputsToDelete) throws TeamRepositoryException {

		UUID beforeStateUUID = beforeState.getStateId();
		UUID afterStateUUID = afterState.getStateId();
		boolean foundBeforeStateMatch = false;
		boolean foundAfterStateMatch = false;
		List<IOutputBuildFile> beforeStateOutputs = null;
		List<IOutputBuildFile> afterStateOutputs = null;

		// get the build map handle
		IBuildMapHandle handle = ((IBuildMapService) getService(IBuildMapService.class)).getBuildMapHandle(buildableFileUUID, buildUUID);
		if (handle != null) {
			// States are searched in the order fetchAllStates returns them. The after state is
			// searched for first, and only after it is found does the search switch to the before
			// state.
			IAuditableHandle[] states = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchAllStates(handle);
			for (int i = 0; i < states.length; i++) {
				UUID stateUUID = foundAfterStateMatch ? beforeStateUUID : afterStateUUID;
				IBuildMap bm = (IBuildMap) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchState(states[i],
						new String[] {IBuildMap.PROPERTY_SELF, IBuildMap.PROPERTY_INPUTS, IBuildMap.PROPERTY_INPUT_STATES, IBuildMap.PROPERTY_OUTPUTS,
							IBuildMap.PROPERTY_OUTPUT_STATES });

				if(bm != null) {
					boolean exactMatch = false;

					UUID inputBuildFileState = null;
					// The build file's own input state sits at the same index in the input-states
					// list as the build file in the inputs list; it stays null if the list is
					// shorter.
					for(int j = 0; j < bm.getInputs().size(); j++) {
						if(bm.getSelf().sameItemId((IItemHandle) bm.getInputs().get(j))) {
							if(bm.getInputStates().size() > j) {
								inputBuildFileState = (UUID) bm.getInputStates().get(j);
							}
							break;
						}
					}

					if(inputBuildFileState == null) {
						log("Could not find matching inputBuildFileState");
					} else {
						// The input is fetched at that exact state, and it matches only when its
						// file is this buildable file and its file state equals the state being
						// searched for.
						IInputBuildFile bf = (IInputBuildFile) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchState(
								(IInputBuildFileHandle) IInputBuildFile.ITEM_TYPE.createItemHandle(bm.getSelf().getItemId(), inputBuildFileState),
								new String[] { IInputBuildFile.PROPERTY_FILE, IInputBuildFile.PROPERTY_FILE_STATE });

						// make sure that the file and state match
						exactMatch = bf.getFile() != null && bf.getFile().getItemId().equals(buildableFileUUID) &&
								bf.getFileStateUUID() != null && bf.getFileStateUUID().equals(stateUUID);

						// exact match, we have our outputs
						if (exactMatch) {
							// Must add actual states in order for api to retrieve outputs that may have been altered by local writes
							IOutputBuildFileHandle[] oHandles = new IOutputBuildFileHandle[bm.getOutputs().size()];
							// Handles are built with the recorded output states, so outputs are
							// fetched as they were in this build map revision, not as their latest
							// state.
							for (int outputIndex = 0; outputIndex < bm.getOutputs().size(); outputIndex++) {
								oHandles[outputIndex] = (IOutputBuildFileHandle) IOutputBuildFile.ITEM_TYPE
										.createItemHandle(((IOutputBuildFileHandle) bm.getOutputs().get(outputIndex)).getItemId(),
												(UUID) bm.getOutputStates().get(outputIndex));
							}
							IAuditable[] temp = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchStates((IAuditableHandle[]) oHandles,
									IRepositoryItemService.COMPLETE);

							List<IOutputBuildFile> stateOutputs = Arrays.asList(Arrays.copyOf(temp, temp.length, IOutputBuildFile[].class));

							if(foundAfterStateMatch) {
								beforeStateOutputs = stateOutputs;
								foundBeforeStateMatch = true;
								break;
							}
							afterStateOutputs = stateOutputs;
							foundAfterStateMatch = true;
						}

					}

				} else {
					log("Could not find buildmap for " + states[i]);
				}
			}
		}

		// Storage is searched for both states again, but a state already found in the repository
		// is kept, since the flags carry over.
		if (!foundAfterStateMatch || !foundBeforeStateMatch) {
			// either there was no buildmap, or they weren't found in the revisions, try the storage service
			final String slug = BuildMapService.generateSlug(buildableFileUUID.getUuidValue(), buildUUID.getUuidValue());
			String storageArea = "enterprise_buildmap"; //$NON-NLS-1$
			// the new storage area may not exist, check the old one
			IResource mainResource = storageUtil.getLastRevision(storageArea, slug);
			if (mainResource == null) {
				storageArea = "teamz_buildmap"; //$NON-NLS-1$
				mainResource = storageUtil.getLastRevision(storageArea, slug);
			}
			if (mainResource == null) {
				return;
			}
			final String inputSlug = slug + "_inputs"; //$NON-NLS-1$
			final String outputSlug = slug + "_outputs"; //$NON-NLS-1$

			// Walks main revisions from latest to oldest and stops once both states are found or
			// the revisions run out.
			while (mainResource != null) {
				String mainContents = storageUtil.convertStreamToString(mainResource);
				if (mainContents.contains("inputsRevision")) { //$NON-NLS-1$
					try {
						SAXParserFactory factory = SAXParserFactory.newInstance();
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
						SAXParser parser = factory.newSAXParser();
						BuildMapNodeFinder inputsHandler = new BuildMapNodeFinder("buildmap:inputsRevision");
						parser.parse(new InputSource(new StringReader(mainContents)), inputsHandler);
						if (inputsHandler.value.length() > 0) {
							// found the inputsRevision, now look for the correct input matching the required before state
							IResource inputsResource = storageUtil.getResource(storageArea,
									inputSlug + "?revision=" + inputsHandler.value.toString().trim());
							if (inputsResource != null) {
								String stateUUID = foundAfterStateMatch ? beforeStateUUID.getUuidValue()
										: afterStateUUID.getUuidValue();
								String inputContents = storageUtil.convertStreamToString(inputsResource);
								// A text search for the state UUID skips revisions that cannot
								// match before the inputs are parsed.
								if (inputContents.contains(stateUUID)) {
									boolean exactMatch = false;
									Set<IInput> inputs = BuildMapUtil.createBuildMapInputsFromRDFXML(inputContents);
									for (IInput input : inputs) {
										IBuildFile file = (IBuildFile) input.getArtifact();
										if (buildableFileUUID.equals(com.ibm.team.repository.common.UUID.valueOf(file.getFileUUID()))) {
											String fileStateUUID = file.getFileStateUUID();
											if (stateUUID.equals(fileStateUUID)) {
												exactMatch = true;
												break;
											}
										}
									}

									if (exactMatch) {
										// now look for the corresponding outputs
										List<IOutputBuildFile> outputs;
										// A main revision without an outputsRevision element gives
										// null outputs, but the state still counts as found.
										if (mainContents.contains("outputsRevision")) { //$NON-NLS-1$
											parser = factory.newSAXParser();
											BuildMapNodeFinder outputsHandler = new BuildMapNodeFinder(
													"buildmap:outputsRevision");
											parser.parse(new InputSource(new StringReader(mainContents)),
													outputsHandler);
											if (outputsHandler.value.length() > 0) {
												IResource outputsResource = storageUtil.getResource(storageArea,
														outputSlug + "?revision="
																+ outputsHandler.value.toString().trim());
												outputs = getOutputsForBuildMapResource(outputsResource,
														storageUtil);
											} else {
												log("Could not find outputsRevision node value");
												outputs = null;
											}
										} else {
											outputs = null;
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
						// Any parse or storage error here fails the whole call, unlike the
						// repository pass, which only logs a missing build map.
						throw new TeamRepositoryException(e);
					}
				}

				if (foundAfterStateMatch && foundBeforeStateMatch) {
					break;
				}

				mainResource = mainResource.getPredecessor();
			}
		}

		// With after outputs null, every before output becomes obsolete; with before outputs null,
		// addObsoleteOutputs finds nothing to delete.
		if (foundAfterStateMatch && foundBeforeStateMatch &&
				(afterStateOutputs != null || beforeStateOutputs != null)) {
			addObsoleteOutputs(afterStateOutputs, beforeStateOutputs, outputsToDelete, workItemNumber, workItemUUID);
		} else if (logger.isDebugEnabled()) {
			if (!foundBeforeStateMatch) {
				log("Could not find rename before state revision for buildable file "
						+ buildableFileUUID + ", build def " + buildUUID + ", before state " + beforeStateUUID);
			}
			if (!foundAfterStateMatch) {
				log("Could not find rename after state revision for buildable file "
						+ buildableFileUUID + ", build def " + buildUUID + ", after state " + afterStateUUID);
			}
		}
	}

	/**
	 * SAX handler that appends the text of every element whose qualified name equals nodeName.
	 * Text delivered in several chunks is joined, and text from several matching elements is
	 * concatenated into one value.
	 */
	private class BuildMapNodeFinder extends DefaultHandler {
		final String nodeName;
		final StringBuilder value;
		boolean insideNode;

		public BuildMapNodeFinder(String nodeName) {
			this.nodeName = nodeName;
			value = new StringBuilder(UUID_LEN);
		}

		public void startElement(String uri, String localName,
				String qName, Attributes attrs) throws SAXException {

			// Matching uses the qualified name, prefix included, so the callers' names carry the
			// prefix.
			if (qName.equals(nodeName)) {
				insideNode = true;
			}
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {

			if (insideNode && qName.equals(nodeName)) {
				insideNode = false;
			}
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {

			if (insideNode) {
				value.append(ch, start, length);
			}
		}
	}

	private void addObsoleteOutputsForAddOrChange(UUID buildableFileUUID,IVersionableHandle fileStateHandle, UUID buildUUID,
			Set<Output> outputsToDelete, IBuildMap latestBuildMap, String workItemNumber,
			String workItemUUID, StorageUtil storageUtil) throws TeamRepositoryException {

		if (logger.isDebugEnabled()) {
			log("Checking for obsolete outputs for buildableFileUUID=" + buildableFileUUID + ", buildDefUUID="
					+ buildUUID + ", fileStateUUID=" + fileStateHandle.getStateId().getUuidValue());
		}

		/*
		 * compare the current outputs of the build map with the outputs of its
		 * previous revision
		 */
		List<IOutputBuildFileHandle> buildMapOutputsMatchingState = latestBuildMap.getOutputs();
		// Compares the current build map outputs with the previous revision's; with no previous
		// outputs, nothing is obsolete.
		List<IOutputBuildFile> previousBuildMapOutputs = getOutputsRevision(buildableFileUUID, buildUUID,storageUtil, 1);

		if (previousBuildMapOutputs == null || previousBuildMapOutputs.isEmpty()) {
			return;
		}

		addObsoleteOutputs(buildMapOutputsMatchingState, previousBuildMapOutputs, outputsToDelete, workItemNumber, workItemUUID);
	}


	/**
	 * Works out the previous outputs that are not in the current list and records each one as a
	 * deletion Output tagged with the work item. A TreeSet with BuildFileComparator decides
	 * equality, so handles and full items with the same build file compare equal. With no current
	 * outputs, every previous output is obsolete.
	 */
	private void addObsoleteOutputs(List<? extends IOutputBuildFileHandle> currentOutputs, List<IOutputBuildFile> previousOutputs,
			Set<Output> outputsToDelete, String workItemNumber, String workItemUUID) {

		Set<IOutputBuildFile> toDelete = null;
		if (currentOutputs != null && !currentOutputs.isEmpty()) {
			if (previousOutputs != null && !previousOutputs.isEmpty()) {
				/*
				 * Now check for any previous outputs not included in the
				 * current list; those need to be deleted. use a TreeSet of
				 * IOutputBuildFiles to avoid duplicate issues with handles
				 * and snapshots
				 */
				toDelete = new TreeSet<IOutputBuildFile>(new BuildFileComparator());
				toDelete.addAll(previousOutputs);
				// removeAll uses the comparator, so a current handle removes the matching previous
				// item even though they are different objects.
				toDelete.removeAll(currentOutputs);
			}
		} else {
			toDelete = new TreeSet<IOutputBuildFile>(new BuildFileComparator());
			toDelete.addAll(previousOutputs);
		}
		if (toDelete != null && !toDelete.isEmpty()) {
			for (IOutputBuildFile outputFile : toDelete) {
				String outputType = outputFile.getOutputType();
				if (outputType != null && outputType.isEmpty()) {
					outputType = null;
				}

				String buildPath = outputFile.getBuildPath();
				String buildFile = outputFile.getBuildFile();
				// The same sequential folding used for packaged outputs, so a deletion matches the
				// data set name the packaged output would have had.
				if (outputFile.isSequential() && buildFile.length() > 0) {
					// sequential, combine file and path
					buildPath = buildPath + "." + buildFile; //$NON-NLS-1$
					buildFile = ""; //$NON-NLS-1$
				}

				Output packageOutput = new Output(buildPath, buildFile, outputType, Long.toString(outputFile.getTimestamp().getTime()),
						workItemNumber,workItemUUID, true);

				outputsToDelete.add(packageOutput);
				if (logger.isDebugEnabled()) {
					log("Adding output to the deletion list: " //$NON-NLS-1$
							+ packageOutput.getDataSetName() + "(" //$NON-NLS-1$
							+ packageOutput.getMember() + ")" //$NON-NLS-1$
							+ (outputType == null ? "" : "OBJTYPE(" + outputType + ")")); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
				}

			}
		}
	}

	/**
	 * Checks each output to see if it's used by any other buildfile. If it is, it is removed from list so it will not be
	 * packaged for deletion.
	 * @param outputs
	 * @param buildDefUUID
	 *
	 * @throws TeamRepositoryException
	 */
	private void removeOutputsStillReferenced(Set<Output> outputs, String buildDefUUID, boolean isIBMiTemplate) throws TeamRepositoryException {
		// Drops from the set every output that a live build map for the build definition still
		// lists. Any failure while checking one output stops the whole pass with a build
		// exception.
		log("Checking " + outputs.size() + " outputs to see if they are being referenced by any build maps"); //$NON-NLS-1$ //$NON-NLS-2$

		Iterator<Output> it = outputs.iterator();
		while (it.hasNext()) {
			Output output = it.next();
			try {
				if (isOutputsStillReferenced(output, UUID.valueOf(buildDefUUID), isIBMiTemplate)) {
					if (logger.isDebugEnabled()) {
						log("Removing output " + output.getDataSetName() + "(" + output.getMember() + ")"
								+ (isIBMiTemplate ? " OBJTYPE(" + output.getOutputType() + ")" : "")
								+ " because another build map lists it as an output");
					}

					it.remove();
				}
			} catch (Exception e) {
				throw new TeamBuildException(com.ibm.team.enterprise.internal.packaging.service.nls.Messages.ERROR_PARSING_WORKITEM_OUTPUTS_QUERY, e);
			}
		}
	}

	/**
	 * @param output
	 * @param buildDefinitionUUID
	 * @return true if the output is output/use on/by another buildable file for the same build definition
	 */
	private boolean isOutputsStillReferenced(Output output, UUID buildDefinitionUUID, boolean isIBMiTemplate)
			throws TeamRepositoryException {

		// Queries non-temporary, non-archived build maps of this build definition that have an
		// output whose build file equals the member and whose build path equals the data set name.
		// The output type is added to the filter only for the template checked by
		// isIBMiBuildTemplate when a type is set. One row is enough.
		BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		IPredicate filter = model.temporary()._isFalse();
		filter = filter._and(model.archived()._isFalse()._and(
				model.buildDefinition().itemId()._eq(query.newUUIDArg())));
		filter = filter._and(model.outputs().buildFile()._eq(
				query.newStringArg())._and(
				model.outputs().buildPath()._eq(query.newStringArg())));

		Object[] params;
		if(isIBMiTemplate && output.getOutputType() != null && !output.getOutputType().isEmpty()) {
			filter = filter._and(model.outputs().outputType()._eq(query.newStringArg()));
			params = new Object[] { buildDefinitionUUID, output.getMember(),
				output.getDataSetName(), output.getOutputType() };
		} else {
			params = new Object[] { buildDefinitionUUID, output.getMember(),
				output.getDataSetName() };
		}

		query.filter(filter);
		query.select(model.buildableFile().itemId());
		query.setResultLimit(1);
		IDataQueryPage results = ((IQueryService) getService(IQueryService.class)).queryData(query, params, 1);
		if (results.getResultSize() > 0) {
			return true;
		}
		// A sequential output is folded into one path with an empty member, while the build map
		// keeps its path and file apart, so the split form is queried as well.
		int lastDot = output.getDataSetName().lastIndexOf('.');
		if (output.getMember().length() == 0 && lastDot > 0) {
			// Example: data set HLQ.SEQ.OUT with an empty member is queried again as member OUT in
			// path HLQ.SEQ. A name whose only dot is its first character is not split.
			params[1] = output.getDataSetName().substring(lastDot + 1);
			params[2] = output.getDataSetName().substring(0, lastDot);
			results = ((IQueryService) getService(IQueryService.class)).queryData(query, params, 1);
			return results.getResultSize() > 0;
		} else {
			return false;
		}
	}

	/**
	 * Fetches a build map revision's outputs at the exact recorded output states. It returns null,
	 * not an empty list, when the revision is missing or has no outputs.
	 */
	private List<IOutputBuildFile> getOutputsForBuildMapRevision(IBuildMapHandle stateHandle) throws TeamRepositoryException {

		IBuildMap map = (IBuildMap) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchState(
				stateHandle, new String[] {IBuildMap.PROPERTY_OUTPUTS, IBuildMap.PROPERTY_OUTPUT_STATES});
		if (map == null) {
			return null;
		}
		if (!map.getOutputs().isEmpty()) {
			// Must add actual states in order for api to retrieve outputs that may have been altered by local writes
			IOutputBuildFileHandle[] outputs = new IOutputBuildFileHandle[map.getOutputs().size()];
			for (int i = 0; i < outputs.length; i++) {
				outputs[i] = (IOutputBuildFileHandle) OutputBuildFile.ITEM_TYPE.createItemHandle(((IOutputBuildFileHandle) map.getOutputs().get(i)).getItemId(),
						(UUID) map.getOutputStates().get(i));
			}
			IAuditable[] auditables = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchStates((IAuditableHandle[]) outputs,
					IRepositoryItemService.COMPLETE);

			return Arrays.asList(Arrays.copyOf(auditables, auditables.length, IOutputBuildFile[].class));
		}

		return null;
	}

	private List<IOutputBuildFile> getOutputsForBuildMapResource(IResource resource, StorageUtil storageUtil) throws TeamRepositoryException {
		// A missing or deleted stored resource returns null; parse errors in the stored XML are
		// wrapped as repository exceptions.
		if (resource == null || resource.isDeleted()) {
			return null;
		}
		String content;

		content = storageUtil.convertStreamToString(resource);
		try {
			ArrayList<IOutputBuildFile> outputs = new ArrayList<IOutputBuildFile>();
			BuildMapConversionUtil.convertBuildFiles(outputs, BuildMapUtil
					.createBuildMapOutputsFromRDFXML(content), IOutputBuildFile.ITEM_TYPE);
			return outputs;
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} catch (SAXException e) {
			throw new TeamRepositoryException(e);
		} catch (ParserConfigurationException e) {
			throw new TeamRepositoryException(e);
		}
	}


	/**
	 * Gather all output files transitively related to the build work (input
	 * files that were built and added or changed or impacted, or output files
	 * of those files). This method updates packageOutputs with the newly
	 * discovered outputs.
	 *
	 * @param filesBeingBuiltUUIDs
	 *            set of UUIDs for work item files being built
	 * @param buildUUID
	 *            UUID for the build definition
	 * @param packageOutputs
	 *            set of executable outputs related to the build work
	 * @param workItemNumber
	 *            number of the associated work item
	 * @param workItemUUID
	 *            UUID of the associated work item
	 *
	 * @throws TeamRepositoryException
	 *             thrown in case of error
	 */
	protected void gatherParserOutputFilesToBuildWork(Set<UUID> filesBeingBuiltUUIDs, UUID buildUUID,
			Set<Output> packageOutputs, String workItemNumber, String workItemUUID, boolean includeImpacted)
					throws TeamRepositoryException {
		// Starts the impacted-output walk with an empty set of processed file UUIDs.
		gatherParserOutputFilesToBuildWork(filesBeingBuiltUUIDs, buildUUID, packageOutputs, workItemNumber, workItemUUID, includeImpacted, new HashSet<UUID>());
	}

	private void gatherParserOutputFilesToBuildWork(Set<UUID> filesBeingBuiltUUIDs, UUID buildUUID,
			Set<Output> packageOutputs, String workItemNumber, String workItemUUID, boolean includeImpacted, Set<UUID> processedUUIDs)
					throws TeamRepositoryException {

		// Processes one level of files. Their UUIDs are marked as processed first, each file's
		// build map outputs are added, and, when impacted objects are wanted, files found by the
		// parser-output query for each output are queued for the next level. Outputs created here
		// carry an empty work item number and UUID, whatever the arguments.
		processedUUIDs.addAll(filesBeingBuiltUUIDs);
		Set<UUID> additionalFilesToBeBuilt = new HashSet<UUID>();
		for (UUID uuid : filesBeingBuiltUUIDs) {

			IBuildMapHandle handle = ((IBuildMapService) getService(IBuildMapService.class)).getBuildMapHandle(uuid, buildUUID);
			// Files without a build map are logged and skipped.
			if (handle == null) {
                log("failed to find buildmap for " + uuid); //$NON-NLS-1$
                continue;
			}

			IBuildMap buildMap = (IBuildMap) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle,
					new String[] { IBuildMap.PROPERTY_OUTPUTS, IBuildMap.PROPERTY_LANGUAGE_DEFINITION });

			List<IOutputBuildFileHandle> outputHandles = buildMap.getOutputs();
			if (outputHandles == null || outputHandles.isEmpty()) {
				continue;
			}

			String languageDefName = null;
			final UUID languageDefUUID = buildMap.getLanguageDefinitionUUID();

			if(languageDefUUID != null) {
				// get the language definition name
				ILanguageDefinition langDef = ((IServerSideSystemDefinitionService) getService(IServerSideSystemDefinitionService.class)).getLanguageDefinition(languageDefUUID);
				if (langDef != null) {
					languageDefName = langDef.getName();
				}
			}
			// fetch the output build files
			IItem[] outputs = Utils.getItemsFromRepository((IRepositoryItemService) getService(IRepositoryItemService.class), outputHandles
					.toArray(new IOutputBuildFileHandle[0]), new String[] {
					IOutputBuildFile.PROPERTY_BUILD_FILE, IOutputBuildFile.PROPERTY_BUILD_PATH,
					IOutputBuildFile.PROPERTY_TIMESTAMP,
					IOutputBuildFile.PROPERTY_OUTPUT_TYPE,
					IOutputBuildFile.PROPERTY_SEQUENTIAL });
			for (IItem outputItem : outputs) {
				IOutputBuildFile outputFile = (IOutputBuildFile) outputItem;
				String outputType = outputFile.getOutputType();
				if ("".equals(outputType)) { //$NON-NLS-1$
					outputType = null;
				}

				// if sequential, combine the path and file
				String buildPath = outputFile.getBuildPath();
				String buildFile = outputFile.getBuildFile();
				if (outputFile.isSequential() && buildFile.length() > 0) {
					// sequential, combine file and path
					buildPath = buildPath + "." + buildFile; //$NON-NLS-1$
					buildFile = ""; //$NON-NLS-1$
				}

				// Impacted outputs use the same sequential folding and empty-type normalization as
				// matched outputs, so equal outputs collapse in the set.
				Output newOutput = new Output(buildPath, buildFile, outputType,
                        Long.toString(outputFile.getTimestamp().getTime()), "", "", languageDefUUID == null ? null : languageDefUUID.getUuidValue(), languageDefName);
				newOutput.setDeployType(outputFile.getDeployType());
				packageOutputs.add(newOutput);

				if(includeImpacted) {

					// query for additional modified files and queue those for
					// additional processing during the next iteration
					IDataQueryPage results = BuildMapQueries.queryParserOutputFiles((IQueryService) getService(IQueryService.class),
							buildUUID, outputFile);

					for (;;) {
						for (int rowIndex = 0; rowIndex < results.getSize(); rowIndex++) {
							UUID parserOutputFileUUID = results.getRow(rowIndex).getUUID(0);
							// Files already processed are skipped, so each file is handled once
							// and cycles between files stop.
							if (parserOutputFileUUID != null && !processedUUIDs.contains(parserOutputFileUUID)) {
								additionalFilesToBeBuilt.add(parserOutputFileUUID);
							}
						}
						if (!results.hasNext()) {
							break;
						}
						results = (IDataQueryPage) ((IQueryService) getService(IQueryService.class)).fetchPage(results.getToken(), results.getNextStartPosition(),
								512);
					}
				}
			}
		}

		// recursively process newly requested files if necessary
		if (additionalFilesToBeBuilt.size() > 0) {
			// Recursion continues level by level until a level finds no new files.
			gatherParserOutputFilesToBuildWork(additionalFilesToBeBuilt, buildUUID, packageOutputs, "", null, includeImpacted, processedUUIDs); //$NON-NLS-1$
		}
	}

	/**
	 * Reads the result work item settings from the project's process configuration; if several
	 * resultWorkItem elements exist, the last one wins. It returns null when disabled. Type and
	 * filed-against may be null when not configured.
	 */
	private WorkItemReport createWorkItemReport(IProjectArea projectArea) throws TeamRepositoryException {
		WorkItemReport report = null;
		boolean disable = false;
		String resultWorkItemType = null;
		String resultWorkItemFiledAgainst = null;

		IProcessServerService service = (IProcessServerService) getService(IProcessServerService.class);
		IServerProcess serverProcess = service.getServerProcess(projectArea);

		IProcessConfigurationData data = serverProcess
				.getProjectConfigurationData("com.ibm.team.enterprise.process.configuration.packaging.resultWorkItem"); //$NON-NLS-1$
		if (data != null) {
			IProcessConfigurationElement[] elements = data.getElements();
			for (int i = 0; i < elements.length; i++) {
	           	IProcessConfigurationElement element = elements[i];
	           	if("resultWorkItem".equals(element.getName())) { //$NON-NLS-1$
	           		disable = Boolean.parseBoolean(element.getAttribute("disable")); //$NON-NLS-1$
	           		resultWorkItemType = element.getAttribute("workItemTypeId"); //$NON-NLS-1$
	           		resultWorkItemFiledAgainst = element.getAttribute("workItemFiledAgainst"); //$NON-NLS-1$
	           	}
	        }
		}

		if(!disable){
			report = new WorkItemReport(
					projectArea,
					(IWorkItemServer) getService(IWorkItemServer.class),
					(ILinkService) getService(ILinkService.class),
					(IRepositoryItemService) getService(IRepositoryItemService.class),
					resultWorkItemType,
					resultWorkItemFiledAgainst);
		}
		return report;
	}


	private BuildableFileOutput[] collectLinkedBuildableFiles(BuildableFileOutput[] versionableHandles,
				IWorkItemHandle[] workItemHandles, IWorkspace sourceStream, boolean includeDeletedFiles)	throws TeamRepositoryException {

		Set<BuildableFileOutput> allVersionables = null;
		// Starts from the given entries, if any, and adds one entry per linked buildable file;
		// entries are equal by file item id, so a file linked from several work items keeps its
		// first entry.
		if(versionableHandles != null)
			allVersionables = new ItemHandleAwareHashSet(Arrays.asList(versionableHandles));
		else
			allVersionables = new ItemHandleAwareHashSet();

		for (IWorkItemHandle workItemHandle: workItemHandles) {

			IReference reference = IReferenceFactory.INSTANCE.createReferenceToItem(workItemHandle);

			ILinkService linkService = (ILinkService) getService(ILinkService.class);

			ILink[] links = (ILink[]) linkService.findAuditableLinksByNameByEndpoint("com.ibm.team.workitem.linktype.relatedartifact", reference); //$NON-NLS-1$

			IWorkItem workItem = null;
			// Only URI targets of related-artifact links are considered. The work item is fetched
			// at most once per work item, and only when one of its links resolves to a buildable
			// file.
			for (final ILink link : links) {
				final IReference linkReference = link.getTargetRef();
				if (linkReference.isURIReference()) {
					final URI uri = ((IURIReference) linkReference).getURI();

					IVersionableHandle bf = getBuildableFileFromURI(uri, sourceStream, includeDeletedFiles);
					if (bf != null) {
						if (workItem == null) {
							workItem = (IWorkItem) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(workItemHandle,
									IRepositoryItemService.COMPLETE);
						}
						BuildableFileOutput buildableFileOutput = new BuildableFileOutput(workItem.getId(),workItem.getItemId().getUuidValue(),bf);
						allVersionables.add(buildableFileOutput);
					}
				}
			}
		}
		return allVersionables.toArray(new BuildableFileOutput[allVersionables.size()]);
	}

	/**
	 * Resolves a related-artifact URI to a buildable file in two formats: an item path with query
	 * parameters, or query arguments giving workspace, component and item ids. Deleted or
	 * discarded files are returned as a bare handle with no state, and only when
	 * includeDeletedFiles is set. Anything else returns null.
	 */
	private IVersionableHandle getBuildableFileFromURI(URI uri, IWorkspace sourceStream, boolean includeDeletedFiles) throws TeamRepositoryException {

		final String uriString = uri.toString();
		if (uriString.indexOf("resource/itemPath/com.ibm.team.scm.Versionable/") > 0) { //$NON-NLS-1$
			final Location location = Location.location(uri);

			final Map<String, String[]> queryParms = location.getQueryParms();
			// The item path format requires a component parameter; its first value is resolved as
			// a component item.
			final String componentUri = queryParms.get("component")[0]; //$NON-NLS-1$
			final IComponent component = (IComponent) getItem(componentUri, COMPONENT_OID_PREFIX);

			final ConfigurationUtility config = new ConfigurationUtility(component,
					(IScmService) getService(IScmService.class), (IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class),
                        sourceStream,(IRepositoryItemService) getService(IRepositoryItemService.class));

			final String[] itemID = queryParms.get("itemID"); //$NON-NLS-1$
			if (itemID != null && itemID.length > 0) {
				final IFileItemHandle fileItemHandle = (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(itemID[0]), null);
				try {
					final IVersionable versionable = config.fetchCompleteItem(fileItemHandle);
					if (isBuildableFile(versionable)) {
						return versionable;
					}
				} catch (final ItemNotFoundException e) {
					// ignore; a deleted resource is checked below
				}

				// A file counts as deleted when the configuration utility says so, or when it has
				// no history in the stream at all.
				if (includeDeletedFiles) {
					if (config.isDeletedVersionable(fileItemHandle)) {
						if (logger.isDebugEnabled()) {
							log("Deleted resource found for linked related artifact " + uriString);
						}
						return fileItemHandle;
					} else if (!config.hasHistory(fileItemHandle)) {
						if (logger.isDebugEnabled()) {
							log("Resource appears to have been completely discarded from the stream. Treating this as a deletion for linked related artifact " + uriString);
						}
						return fileItemHandle;
					}
				}

			}

			// fall back on resolving the file path
			final String path = location.getPath();
			// When the item id is absent or does not resolve to a buildable file, the URI path is
			// resolved from the component root instead.
			final String[] pathSegments = getPathSegments(path);

			try {
				final IVersionableHandle versionableHandle = config.resolvePathFromRoot(pathSegments);
				if (versionableHandle == null) {
					return null;
				}
				final IVersionable versionable = config.fetchCompleteItem(versionableHandle);
				if (!isBuildableFile(versionable)) {
					return null;
				}
				return versionable;
			} catch (final ItemNotFoundException e) {
				if (includeDeletedFiles && logger.isDebugEnabled()) {
					log("File not found for URI and this URI format does not support checking for deleted buildable files " + uriString);
				}
				return null;
			}
		}
		// URI format with workspace and component item ids
		if (uriString.indexOf("workspaceItemId") > 0 && uriString.indexOf("componentItemId") > 0) { //$NON-NLS-1$ //$NON-NLS-2$

			// A missing argument gives an empty string, which fails this check, so the URI is not
			// resolved.
			final String itemType = extractArgument(uriString, "itemType"); //$NON-NLS-1$
			// only file items are supported
			if (!itemType.equals("com.ibm.team.filesystem.FileItem")) { //$NON-NLS-1$
				return null;
			}

			final String componentId = extractArgument(uriString, "componentItemId"); //$NON-NLS-1$
			final String fileId = extractArgument(uriString, "itemId"); //$NON-NLS-1$

			final IFileItemHandle fileItemHandle = (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(fileId), null);

			final IComponent component = (IComponent) getItem(componentId, COMPONENT_OID_PREFIX);
			final IConfigurationUtility config = new ConfigurationUtility(component, (IScmService) getService(IScmService.class),
					(IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class),
					sourceStream,(IRepositoryItemService) getService(IRepositoryItemService.class));
			try {
				final IVersionable versionable = config.fetchCompleteItem(fileItemHandle);
				if (isBuildableFile(versionable)) {
					return versionable;
				}
			} catch (final ItemNotFoundException e) {
				// ignore; perhaps the version file for this deleted resource was cleaned up
			}
			if (includeDeletedFiles) {
				if (config.isDeletedVersionable(fileItemHandle)) {
					if (logger.isDebugEnabled()) {
						log("Deleted resource found for linked related artifact " + uriString);
					}
					return fileItemHandle;
				} else if (!config.hasHistory(fileItemHandle)) {
					if (logger.isDebugEnabled()) {
						log("Resource appears to have been completely discarded from the stream. Treating this as a deletion for linked related artifact " + uriString);
					}
					return fileItemHandle;
				}
			}
		}
		return null;
	}


	/**
	 * Returns the value of an argument preceded by "&", up to the next "&" or the end. For
	 * "...?a=1&itemId=X&componentItemId=Y", the name itemId gives "X". An argument placed directly
	 * after "?" is not found and gives "".
	 */
	private String extractArgument(final String uri, final String name) {

		final int index = uri.indexOf("&" + name + "="); //$NON-NLS-1$ //$NON-NLS-2$
		if (index < 0) {
			return ""; //$NON-NLS-1$
		}
		final int indexOfNextArg = uri.indexOf("&", index + 1); //$NON-NLS-1$
		if (indexOfNextArg > 0) {
			return uri.substring(index + name.length() + 2, indexOfNextArg);
		}
		return uri.substring(index + name.length() + 2);
	}

	/**
	 * A file is buildable only when it has a language definition that lists at least one
	 * translator.
	 */
	private boolean isBuildableFile(IVersionable v) throws TeamRepositoryException {

		final String uuid = getLanguageDefinitionUUID(v);

		if (uuid != null) {
			final ILanguageDefinition languageDefinition = getLanguageDefinition(uuid);

			if (languageDefinition != null) {
				if (languageDefinition.getTranslators().size() > 0) {
					return true;
				}
				else {
					return false;
				}
			}
		}

		return false;
	}

	protected String getLanguageDefinitionUUID(IVersionable v) throws IllegalArgumentException, TeamRepositoryException
	{
		// The user property takes precedence; a blank or missing value falls back to the default
		// language definition for a name containing a dot. If neither exists, the property value
		// is returned as it is.
		String uuid = (String) v.getUserProperties().get("team.enterprise.language.definition"); //$NON-NLS-1$
		if ((uuid == null || uuid.trim().equals("")) && v.getName().indexOf('.') >= 0) { //$NON-NLS-1$
			ILanguageDefinition ld = ((IServerSideSystemDefinitionService) getService(IServerSideSystemDefinitionService.class)).getDefaultLanguageDefinition(v.getName());
			if (ld != null) {
				return ld.getUuid();
			}

		}
		return uuid;
	}

	protected ILanguageDefinition getLanguageDefinition(String langDefUUID) throws IllegalArgumentException, TeamRepositoryException
	{
		return ((IServerSideSystemDefinitionService) getService(IServerSideSystemDefinitionService.class)).getLanguageDefinition(UUID.valueOf(langDefUUID));
	}

	private IItem getItem(String itemURI, String oidPrefix) throws TeamRepositoryException {
		// Only a string of exactly UUID_LEN characters without the prefix is taken as a bare id;
		// any other string is parsed as given.
		if (!itemURI.startsWith(oidPrefix) && itemURI.length() == UUID_LEN) {
			itemURI = oidPrefix + itemURI;
		}

		try {
            final Location loc = Location.location(new URI(itemURI));
            return ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(loc.getItemHandle(), IRepositoryItemService.COMPLETE);
        } catch (URISyntaxException e) {
            throw new TeamRepositoryException(e);
        }
	}

	private String[] getPathSegments(final String path) {

		// String.split keeps a leading empty segment for a path starting with "/" and drops
		// trailing empty ones.
		return path.split(SLASH);
	}

	private IBuildMap getBuildMap(BuildableFileOutput buildableFile, final UUID buildDefinitionUUID) throws TeamRepositoryException {

		IBuildMapService buildMapService = (IBuildMapService) getService(IBuildMapService.class);
		IBuildMapHandle handle = buildMapService.getBuildMapHandle(buildableFile.getVersionableHandle().getItemId(), buildDefinitionUUID);
		if (handle == null) {
			return null;
		}

		// Returns a working copy of the complete build map, or null when the file has no build map
		// for the definition.
		return (IBuildMap) buildMapService.fetchComplete(handle).getWorkingCopy();
	}


	private boolean isDefinitionSupported(final IBuildDefinition buildDefinition) throws TeamRepositoryException {
        IBaseBuildEngineQueryModel.IBuildEngineQueryModel buildEngineQueryModel = IBaseBuildEngineQueryModel.IBuildEngineQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(buildEngineQueryModel);
        // Counts active build engines whose supported definitions contain this one; the single
        // result row holds the count.
        query.filter(
                buildEngineQueryModel.active()._isTrue()._and(
                buildEngineQueryModel.supportedBuildDefinitions()._contains(query.newItemHandleArg())));
        query.select(query.count());
        IDataQueryPage page = ((IQueryService) getService(IQueryService.class)).queryData(query, new Object[] {buildDefinition},
                1);
        IDataRow row = page.getRow(0);

        return (row.getInt(0) > 0) ? true : false;
    }


	/**
	 * collects all packagable outputs in sourceBuildMap and add them to the outputs map
	 * @param sourceBuildMap
	 * @param workItemNumber
	 * @param workItemUUID
	 * @param packageOutputs
	 * @throws TeamRepositoryException
	 */
	private void collectPackagableResources(IBuildMap sourceBuildMap, int workItemNumber, String workItemUUID, Map<String, List<Output>> packageOutputs, IVersionableHandle versionHandle, Set<Output> outputsToDelete, UUID buildableFileUUID, UUID buildUUID, StorageUtil storageUtil) throws TeamRepositoryException {

		// Adds the outputs of a live build map to the data-set map under the work item's number,
		// and skips a null or archived map. The deletion step at the end still runs in that case:
		// with no build map, every output of the previous revision is recorded as obsolete.
		if(sourceBuildMap != null && !sourceBuildMap.isArchived()) {
			List<IOutputBuildFileHandle> outputs = sourceBuildMap.getOutputs();
			String sourcePDS;
			UUID languageDefUUID = null;
			String languageDefName = null;

			languageDefUUID = sourceBuildMap.getLanguageDefinitionUUID();

			// With no language definition on the build map, the input file's user property is
			// used, but only when the handle is a full file item; a bare handle for a deleted file
			// has no properties.
			if(outputs.size() > 0) {
				// if there is no language definition for this outputs, keep the language defintion
				// of the input file if there is one
				if(languageDefUUID == null && (versionHandle instanceof IFileItem)) {
					// get the language definition from the file, it may not be set in the BuildMap
					Map<String, String> userProps = ((IFileItem) versionHandle).getUserProperties();
					String stringlanguageDefUUID = userProps.get("team.enterprise.language.definition"); //$NON-NLS-1$
					if(stringlanguageDefUUID != null && !stringlanguageDefUUID.isEmpty()) {
						languageDefUUID = UUID.valueOf(stringlanguageDefUUID);
					}
				}
				if(languageDefUUID != null) {
					// get the language definition name
					ILanguageDefinition langDef = ((IServerSideSystemDefinitionService) getService(IServerSideSystemDefinitionService.class)).getLanguageDefinition(languageDefUUID);
					if (langDef != null) {
						languageDefName = langDef.getName();
					}
				}
			}

			for(IOutputBuildFileHandle output : outputs) {
				Output memberOutput;
				if(output instanceof IOutputBuildFile) {
					IOutputBuildFile buildArtifact = (IOutputBuildFile) output;
					sourcePDS = buildArtifact.getBuildPath();
					// A build path starting with the data set prefix variable has it replaced by
					// the build map's resource prefix, for example
					// "${teamz.scm.dataset.prefix}.LOAD" with prefix HLQ becomes "HLQ.LOAD".
					if(sourcePDS.startsWith("${teamz.scm.dataset.prefix}")) {
						sourcePDS = sourcePDS.replace("${teamz.scm.dataset.prefix}", sourceBuildMap.getResourcePrefix());
					}
					String sourceMember = buildArtifact.getBuildFile();
					String type = buildArtifact.getOutputType();

					if (buildArtifact.isSequential() && sourceMember.length() > 0) {
						// sequential, combine file and path
						sourcePDS = sourcePDS + "." + sourceMember; //$NON-NLS-1$
						sourceMember = ""; //$NON-NLS-1$
					}

					// see if this is an IBMi Build Map to set the outputType
					if(type != null && !type.trim().isEmpty()) {
						// A non-blank output type selects the constructor that stores the type;
						// otherwise the type-less constructor is used.
						memberOutput = new Output(sourcePDS, sourceMember, type, Long.toString(buildArtifact.getTimestamp().getTime()), Integer.toString(workItemNumber), workItemUUID, languageDefUUID == null ? null : languageDefUUID.getUuidValue(), languageDefName);
					} else {
						memberOutput = new Output(sourcePDS, sourceMember, Long.toString(buildArtifact.getTimestamp().getTime()), Integer.toString(workItemNumber), workItemUUID, languageDefUUID == null ? null : languageDefUUID.getUuidValue(), languageDefName);
					}
					memberOutput.setDeployType(buildArtifact.getDeployType());

					// check to see if we are already keeping track of an output from this data set
					if (packageOutputs.containsKey(sourcePDS)) {
						List<Output> dsOutputs = packageOutputs.get(sourcePDS);
						boolean found = false;
						for(Output out : dsOutputs) {
							// since one build definition should not have the same output twice with the same member name,
							// unless they are for IBM i with type also set...
							// Set the language def if it's missing
							if(out.getDataSetName().equals(sourcePDS)
								&& out.getMember().equals(sourceMember)
								&& (type == null || type.trim().isEmpty() || out.getOutputType().equals(type))) {
								// An existing entry with the same data set and member, and the
								// same type when a type is set, is kept instead of adding a new
								// one, but it gains the language definition if it had none.
								found = true;
								if(out.getLanguageDefUUID() == null && languageDefUUID != null) {
									out.setLanguageDefUUID(languageDefUUID.getUuidValue());
									out.setLanguageDefName(languageDefName);
								}
							}
						}
						if(!found) {
							// not tracking this particular dataset, member, and type, so add it
							dsOutputs.add(memberOutput);
						}
					} else {
						// create the list of outputs and add that pds to the map
						List<Output> dsOutputs = new ArrayList<Output>();
						dsOutputs.add(memberOutput);
						packageOutputs.put(sourcePDS, dsOutputs);
					}
				}
			}
		}

		// Deletion tracking compares the previous build map revision with the current outputs, or
		// with none when there is no build map.
		if(outputsToDelete != null) {

			List<IOutputBuildFile> outputsPreviousRevision = getOutputsRevision(buildableFileUUID, buildUUID, storageUtil, 1);
			if(outputsPreviousRevision != null && !outputsPreviousRevision.isEmpty()) {
				List<IOutputBuildFileHandle> currentOutputs = sourceBuildMap == null ? null : sourceBuildMap.getOutputs();
				addObsoleteOutputs(currentOutputs, outputsPreviousRevision, outputsToDelete, Integer.toString(workItemNumber), workItemUUID);
			}
		}
	}

	/**
	 * Merges outputs into the data-set map in place and returns the same map. An output is skipped
	 * when its list already holds one with the same data set, member and output type, where two
	 * null types also count as equal.
	 */
	public Map<String, List<Output>> updatePDSToOutputList(Set<Output> wiOutputs, Map<String, List<Output>> pdsOutputs) {
		String foundOutputType;

		for (Output output : wiOutputs) {
			if(pdsOutputs.containsKey(output.getDataSetName())) {
				List<Output> dsOutputs = pdsOutputs.get(output.getDataSetName());
				boolean found = false;
				for (Output foundOutput : dsOutputs) {
					foundOutputType = foundOutput.getOutputType();
					// since one build definition should not have the same output twice with the same member name,
					// and the load module/exec vs. objtype(*pgm) should match...
					if(foundOutput.getDataSetName().equals(output.getDataSetName())
						&& foundOutput.getMember().equals(output.getMember())
						&& ((foundOutputType == null && output.getOutputType() == null) || (foundOutputType != null && foundOutputType.equals(output.getOutputType())))) {
						found = true;
					}
				}
				if(!found) {
					// not tracking this particular dataset, member, and type, so add it
					dsOutputs.add(output);
				}
			} else {
				// create the list of outputs and add that pds to the map
				List<Output> dsOutputs = new ArrayList<Output>();
				dsOutputs.add(output);
				pdsOutputs.put(output.getDataSetName(), dsOutputs);
			}
		}


		return pdsOutputs;
	}

	public Map<String, List<Output>> collectBuildableFileOutputs(String buildUUID, IWorkspace workspace,
			IWorkItemHandle[] allWorkItemHandles, Map<String, List<Output>> outputs) throws TeamRepositoryException {
		// Public form without deletion tracking; any failures it would clear are recorded in a map
		// that is then thrown away.
		return collectBuildableFileOutputsInternal(UUID.valueOf(buildUUID), workspace, allWorkItemHandles, outputs, null, new HashMap<UUID, FailedMember>());
	}

	private Map<String, List<Output>> collectBuildableFileOutputsInternal(UUID buildUUID, IWorkspace workspace,
			IWorkItemHandle[] allWorkItemHandles, Map<String, List<Output>> outputs, Set<Output> outputsToDelete, Map<UUID, FailedMember> failedMembers) throws TeamRepositoryException {

		// Deleted linked files are included only when deletion tracking is on, so their obsolete
		// outputs can be recorded.
		final BuildableFileOutput[] buildableFiles = collectLinkedBuildableFiles(null, allWorkItemHandles, workspace, outputsToDelete != null);
		final StorageUtil storageUtil = new StorageUtil((IStorageService) getService(IStorageService.class), getPublicRepositoryURL());
		for(BuildableFileOutput buildableFile : buildableFiles) {

			// A file linked directly as a related artifact clears any state-mismatch failure
			// recorded for it during the change-set pass.
			failedMembers.remove(buildableFile.getVersionableHandle().getItemId());

			IBuildMap sourceBuildMap = getBuildMap(buildableFile, buildUUID);
			collectPackagableResources(sourceBuildMap, buildableFile.getWorkItemNumber(), buildableFile.getWorkItemUUID(), outputs, buildableFile.getVersionableHandle(), outputsToDelete, buildableFile.getVersionableHandle().getItemId(), buildUUID, storageUtil);
		}

		return outputs;
	}

	public void runWorkItemPackagingFollowUps(IWorkItemHandle[] workItemHandles,
			IBuildDefinitionHandle packagingBuildDefinitionHandle,
			IContributorHandle contributor) throws TeamRepositoryException {
        final IProjectArea projectArea = getProjectArea(packagingBuildDefinitionHandle);
        final IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		final IServerProcess serverProcess = processService.getServerProcess(projectArea);

		// Runs the package request operation again with an empty body and no actions, so the
		// process configuration for that operation is applied to the given work items and
		// contributor without making any build request.
		final IAdditionalProcessDataParameter data = new AdditionalProcessDataParameter(packagingBuildDefinitionHandle, workItemHandles, contributor, false, true);
		runNoOpAdviseAndExecute(serverProcess, data, getProcessArea(packagingBuildDefinitionHandle), new String[0]);
	}

	private void runNoOpAdviseAndExecute(
			final IServerProcess serverProcess,
			final IAdditionalProcessDataParameter data,
            final IProcessArea processArea, final String[] actions) throws TeamRepositoryException {
		serverProcess.adviseAndExecute(new AdvisableOperation(
				"com.ibm.teamz.deployment.requestPackage", data, //$NON-NLS-1$
				processArea) {

			@Override
			public IOperationReport run(
					IBehaviorConfiguration configuration,
					IProgressMonitor monitor)
					throws TeamRepositoryException {
				return null;
			}

			@Override
			public String[] getActions() {
				return actions;
			}
		});
	}

    protected IProcessArea getProcessArea(
        IBuildDefinitionHandle buildDefinitionHandle)
        throws IllegalArgumentException, TeamRepositoryException
    {
    	ValidationHelper.validateNotNull("buildDefinitionHandle", buildDefinitionHandle);
        IRepositoryItemService repoService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IBuildDefinition buildDefinition = (IBuildDefinition)
        		repoService.fetchItem(buildDefinitionHandle, new String[] {
        IBuildDefinition.PROPERTY_PROCESS_AREA });
        // Returns the complete process area that owns the build definition; callers use it as the
        // area for the advisable operations.
        return (IProcessArea)repoService.fetchItem(buildDefinition.getProcessArea(),IRepositoryItemService.COMPLETE);
    }

	private void log(String log) {

		logger.debug(log);
	}

	/**
	 * Caches one configuration utility per component for a single workspace, keyed by item handle.
	 * The services are fetched only on the first cache miss.
	 */
	private class ConfigutationUtilCache {

		IWorkspace workspace;
		ItemHandleAwareHashMap<IComponentHandle, IConfigurationUtility> cache;
		IScmService scmService;
		IServerSideVersionedContentService serverSideVersionedContentService;
		IRepositoryItemService repositoryItemService;

		ConfigutationUtilCache(IWorkspace workspace) {
			this.workspace = workspace;
			this.cache = new ItemHandleAwareHashMap<IComponentHandle, IConfigurationUtility>();
		}

		IConfigurationUtility getConfigUtil(IComponentHandle componentHandle) {
			IConfigurationUtility util = (IConfigurationUtility) cache.get(componentHandle);
			if(util == null) {
				if(scmService == null) {
					scmService = (IScmService) getService(IScmService.class);
					serverSideVersionedContentService = (IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class);
					repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
				}
				// The utility is built from the handle, so later calls for the same component
				// reuse it.
				util = new ConfigurationUtility(componentHandle, scmService, serverSideVersionedContentService, workspace, repositoryItemService);
				cache.put(componentHandle, util);
			}
			return util;
		}
	}

}
