package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.enterprise.build.buildmap.common.IBuildMapService;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMapHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.util.BuildMapQueries;
import com.ibm.team.enterprise.internal.promotion.common.DeliveryContext;
import com.ibm.team.enterprise.internal.promotion.service.Util;
import com.ibm.team.enterprise.internal.promotion.service.nls.Messages;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.report.IPromotionReport;
import com.ibm.team.enterprise.promotion.common.report.info.ChangeSetNotInStreamErrorInfo;
import com.ibm.team.enterprise.services.common.utils.ConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.Utils;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinitionHandle;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("restriction")
public class PromotionService extends AbstractService implements IPromotionService {

	public static Log logger = LogFactory.getLog(PromotionService.class);
 
    /**
	 * Queries the Links service for work item hyperlinks related to the specified work items, and adds
	 * URIReference items to the list of versionables if they are valid versionable URI references.
	 * 
	 * @param buildableFileHandles		List of selected versionables (updated).
	 * @param workItemHandles			Work item handles for selected work items.
	 * @param sourceStream				Source stream.
	 * @param linkedBuildableFileMap	Map of linked buildable file handles and states (updated).
	 * @param reporter					An 'IPromotionReport' implementation that captures the preflight report.
	 * @throws TeamRepositoryException
	 */
	private void collectLinkedBuildableFiles(List<IVersionableHandle> buildableFileHandles, IWorkItemHandle[] workItemHandles, IWorkspace sourceStream, Map<UUID, IVersionable> linkedBuildableFileMap, IPromotionReport reporter) throws TeamRepositoryException {
		// turn into set for quick lookups of existing versionables so only new versionables have full analysis
		// requires overriding equals() in the item handles passed to set operations
		Set<IVersionableHandle> allVersionables = new ItemHandleAwareHashSet(buildableFileHandles);
		// loop through all the work items from the change set list
		for (IWorkItemHandle workItemHandle : workItemHandles) {
			// One reference per work item is built and used as the link endpoint for the
			// related-artifact query.
			IReference reference = IReferenceFactory.INSTANCE.createReferenceToItem(workItemHandle);
			ILinkService linkService = (ILinkService)getService(ILinkService.class);
			// get all relatedartifact work item links
			ILink[] links = linkService.findAuditableLinksByNameByEndpoint("com.ibm.team.workitem.linktype.relatedartifact", reference);
			List<IReference> topLevelRefs = new ArrayList<IReference>(links.length);
			// loop through the links
			for (ILink link : links) {
				IReference linkReference = link.getTargetRef();
				// process links of type URIReferences that are versionable Items
				if (linkReference.isURIReference()) {
					URI uri = ((IURIReference)linkReference).getURI();
					// get the buildable file represented by the URIReference and process
					// to add to list of versionables for impact analysis
					IVersionableHandle bf = getBuildableFileFromURI(uri, sourceStream);
					// The set add both filters duplicates and records the new file, so a file
					// linked from several work items is added and reported only once, for the
					// first work item met.
					if (bf != null && allVersionables.add(bf)) {
						buildableFileHandles.add(bf);
						// Only fetched versionables are recorded in the map; a bare handle is
						// added to the list but not the map.
						if (bf instanceof IVersionable) {
							linkedBuildableFileMap.put(bf.getItemId(), (IVersionable)bf);
						}
						// if reporting preflight validation info then add to map of work items associated to buildable file
						if (reporter != null && reporter.isPreflight()) {
							reporter.reportBuildableFileWorkItemInfo(bf, workItemHandle);
						}
					}
				}
			}
		}
	}

	
	/**
	 * Collect the buildable files impacted by changes in the specified change sets.
	 * 
	 * @param changeSetHandles		Change set handles.
	 * @param allImpactedFileUUIDs	Accumulated set of impacted file UUIDs (updated).
	 * @param excludedImpactedFiles Array of excluded file UUIDs as strings.
	 * @param sourceBuildUUID		UUID of the source build snapshot from which the selection list originated.
	 * @param versionableHandles	Selected versionables.	
	 * @param nonBuildableFileHandles List of non-buildable versionables in change sets.
	 * @param sourceStream			Source stream.
	 * @param reporter				An 'IPromotionReport' implementation that captures the preflight report.
	 * @return						Combined array of selected versionables including impacted files.
	 * @throws TeamRepositoryException
	 */
	private IVersionableHandle[] collectImpactedBuildableFiles(IChangeSetHandle[] changeSetHandles, Set<UUID> allImpactedFileUUIDs, String[] excludedImpactedFiles, UUID sourceBuildUUID, IVersionableHandle[]  versionableHandles, Set<IVersionableHandle> nonBuildableFileHandles, IWorkspace sourceStream, IPromotionReport reporter) throws TeamRepositoryException {
		
		// With nothing selected and no non-buildable files, no change item can pass the
		// containsUUID filter below, so the input array is returned unchanged and no service is
		// touched.
		if (versionableHandles.length == 0 && nonBuildableFileHandles.size() == 0) {
			return versionableHandles;
		}
		
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);

		// Get delta from source only
		Set<UUID> addedUUIDs = new HashSet<UUID>();
		Set<UUID> changedUUIDs = new HashSet<UUID>();
		Map<UUID, List<UUID>> changedFiles = new HashMap<UUID, List<UUID>>();
		for (IChangeSetHandle changeSetHandle : changeSetHandles) {
			IChangeSet changeSet = (IChangeSet) itemService.fetchItem(changeSetHandle, IRepositoryItemService.COMPLETE);
			ConfigurationUtility configUtil = new ConfigurationUtility(changeSet.getComponent(),	(IScmService)getService(IScmService.class), (IServerSideVersionedContentService)getService(IServerSideVersionedContentService.class), sourceStream, (IRepositoryItemService)getService(IRepositoryItemService.class));
			List<IChange> changes = changeSet.changes();
			for (IChange change : changes) {
				int changeKind = change.kind();
				// A change kind of zero carries no add, modify or delete bits and is skipped
				// before any fetch is made.
				if (changeKind == 0) {
					continue;
				}
				UUID itemUUID = change.item().getItemId();
				// Only items that are part of the promotion selection, either as selected
				// versionables or as non-buildable files, are considered; other changes in the
				// same change set are ignored.
				if (!containsUUID(itemUUID, versionableHandles, nonBuildableFileHandles)) {
					continue;
				}
				// A deleted item has no after state, so the before state is fetched instead,
				// letting its language definition still be checked.
				IVersionable versionable = getVersionableCacheUtility().fetchVersionable(configUtil, (change.afterState() == null) ? change.beforeState() : change.afterState());
				if (versionable != null) {
					ILanguageDefinition ld = getLanguageDefinition(versionable);
					// A language definition that turns off impact calculation removes the item
					// from both the added and changed sets, so it never drives the impacted-files
					// query.
					if (ld != null && !ld.isCalculateImpacts()) {
						if (reporter != null) {
							reporter.reportSkippedImpactCalculation(versionable.getName(), ld);
						}
						continue;
					}
				}
				// Bit 1 marks an addition. Added files are kept apart because a new file has no
				// earlier build map entries to match against.
				if ((changeKind & 1) != 0) {
					addedUUIDs.add(itemUUID);
				} else if ((changeKind & 0x10) == 0) {
					IVersionableHandle state = change.afterState();
					if (state != null) {
						// One item may be changed in several change sets, so every after state id
						// is collected per item, for example two change sets on one file give a
						// list of two state ids.
						if (!changedUUIDs.contains(itemUUID)) {
							changedUUIDs.add(itemUUID);
							List<UUID> listOfVersions = new ArrayList<UUID>();
							listOfVersions.add(state.getStateId());
							changedFiles.put(itemUUID, listOfVersions);
						} else {
							List<UUID> listOfVersions = changedFiles.get(itemUUID);
							listOfVersions.add(state.getStateId());
						}
					}
				}
			}
		}

		// if files have been added remove it from the lists below
		changedUUIDs.removeAll(addedUUIDs);
		changedFiles.keySet().removeAll(addedUUIDs);
		// a quick list of all the changed states to throw into the query
		Set<UUID> tempChangedFileStates = new HashSet<UUID>();
		for (List<UUID> states : changedFiles.values()) {
			tempChangedFileStates.addAll(states);
		}

		// Get files which were impacted
		Set<UUID> impactedFileUUIDs = new HashSet<UUID>();

		// The query runs only when something was changed; a selection made only of additions
		// yields no impacted files from this step.
		if (changedUUIDs.size() > 0) {
			IQueryService queryService = (IQueryService)getService(IQueryService.class);
			IDataQuery query = BuildMapQueries.getImpactedFilesQueryMatchingStates(changedUUIDs, tempChangedFileStates);
			if (query != null) {
				// Results are read in pages of 512 rows; the loop keeps fetching with the page
				// token until hasNext is false, so no row past the first page is lost.
				IDataQueryPage result = queryService.queryData(query, new Object[] {sourceBuildUUID}, 512);
				while (true) {
					for (int i = 0; i < result.getSize(); i++) {
						impactedFileUUIDs.add(result.getRow(i).getUUID(0));
					}
					if (!result.hasNext())
						break;
					result = (IDataQueryPage) queryService.fetchPage(result.getToken(), result.getNextStartPosition(), 512);
				}				
			}
		}

		// Collect parser outputs of impacted files
		if (impactedFileUUIDs.size() > 0) {
			// Files the user selected directly are passed as non-impacted, so they are not counted
			// again as impacted, though their outputs are still followed.
			Set<UUID> nonImpactedFiles = new HashSet<UUID>(versionableHandles.length);
			for (IVersionableHandle handle : versionableHandles) {
				nonImpactedFiles.add(handle.getItemId());
			}
			gatherImpactedParserOutputs(impactedFileUUIDs, sourceBuildUUID, nonImpactedFiles, allImpactedFileUUIDs, reporter);
			// Remove files explicitly excluded by user
			if (excludedImpactedFiles != null &&  excludedImpactedFiles.length > 0) {
				// Exclusions are applied after the recursive gather so that a file reached only
				// through an excluded file's outputs is still kept; only the listed UUIDs
				// themselves are removed.
				if (allImpactedFileUUIDs.size() > 0) {
					for (String excluded : excludedImpactedFiles) {
						allImpactedFileUUIDs.remove(UUID.valueOf(excluded));
					}
				}
			}
		}

		debug("Total number of impacted files: " + allImpactedFileUUIDs.size()); //$NON-NLS-1$
		// Include impacted UUIDs into versionable array to be delivered
		if (allImpactedFileUUIDs.size() > 0) {
			// Get list of versionables already selected by the user for promotion
			Set<IVersionableHandle> itemAwareHandleSet = new ItemHandleAwareHashSet(Arrays.asList(versionableHandles));
			for (UUID uuid : allImpactedFileUUIDs) {
				// Impacted files are added as handles with no state id; each is known only by item
				// id at this point.
				IVersionableHandle handle = (IVersionableHandle)IFileItem.ITEM_TYPE.createItemHandle(uuid, null);
				itemAwareHandleSet.add(handle);
			}
			versionableHandles = itemAwareHandleSet.toArray(new IVersionableHandle[itemAwareHandleSet.size()]);
		}

		return versionableHandles;
	}

	/**
	 * Does the list of VersionableHandles contain the given UUID?
	 * 
	 * @param uuid UUID of file item
	 * @param versionableHandles Array of VersionableHandles
	 * @param nonBuildableFiles	List of non-buildable versionables in change sets.
	 * @return Result of operation
	 */
	private boolean containsUUID(UUID uuid, IVersionableHandle[] versionableHandles, Set<IVersionableHandle> nonBuildableFiles) {
		// Both collections are scanned linearly, so cost grows with the size of the selection for
		// every change examined.
		for (int i = 0; i < versionableHandles.length; i++) {
			if (uuid.equals(versionableHandles[i].getItemId())) {
				return true;
			}
		}
		for (IVersionableHandle handle : nonBuildableFiles) {
			if (uuid.equals(handle.getItemId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recursively add impacted non-promoted parser outputs.
	 * 
	 * @param impactedFileUUIDs
	 * @param buildUUID UUID of promotion source build
	 * @param allNonImpactedFiles Set of UUIDs of files included in promotion but not considered impacted
	 * @param allImpactedFileUUIDs  Accumulated set of impacted parser outputs.
	 * @param reporter				An 'IPromotionReport' implementation that captures the preflight report.
	 * @throws TeamRepositoryException
	 */
	private void gatherImpactedParserOutputs(Set<UUID> impactedFileUUIDs, UUID buildUUID, Set<UUID> allNonImpactedFiles, Set<UUID> allImpactedFileUUIDs, IPromotionReport reporter) throws TeamRepositoryException {
		Set<UUID> additionalFiles = new HashSet<UUID>();
		IBuildMapService buildMapService = (IBuildMapService) getService(IBuildMapService.class);
		IRepositoryItemService repoItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IQueryService queryService = (IQueryService)getService(IQueryService.class);
		ISystemDefinitionModelService modelService = (ISystemDefinitionModelService) getService(ISystemDefinitionModelService.class);

		for (UUID uuid : impactedFileUUIDs) {
			// Files in the list of non-impacted files are not added to the impacted list, but their outputs are still examined;
			// other files already in the impacted list are skipped
			if (!allNonImpactedFiles.contains(uuid) && !allImpactedFileUUIDs.add(uuid)) {
				continue;
			}
			IBuildMapHandle handle = buildMapService.getBuildMapHandle(uuid, buildUUID);
			// A file with no build map in the source build has no recorded outputs to follow.
			if (handle == null) {
				continue;
			}
			IBuildMap bm = buildMapService.fetch(handle);
			IItem[] outputs = Utils.getItemsFromRepository(repoItemService, bm.getOutputs().toArray(new IOutputBuildFileHandle[bm.getOutputs().size()]),
					IRepositoryItemService.COMPLETE);
			if (outputs == null ||  outputs.length == 0) {
				continue;
			}
			boolean calculateImpactsOfOutputs = true;
			UUID languageDefUUID = bm.getLanguageDefinitionUUID();
			ILanguageDefinition langDef = null;
			// get the state id instead of item id from the build map as this is the version we want
			if (languageDefUUID != null) {
				// The build map's stored state id is used so the language definition version that
				// built the file is read, not the current one; a null state gives a handle with no
				// state.
				UUID languageDefRevision = (bm.getLanguageDefinitionStateUUID() == null) ? null : bm.getLanguageDefinitionStateUUID();
				ILanguageDefinitionHandle langHandle = (ILanguageDefinitionHandle)ILanguageDefinition.ITEM_TYPE.createItemHandle(languageDefUUID, languageDefRevision);
				langDef = (ILanguageDefinition) modelService.fetchDefinition(langHandle, null);
				if (langDef != null) {
					calculateImpactsOfOutputs = langDef.isCalculateImpacts();
				}
			}
			if (!calculateImpactsOfOutputs && reporter != null) {
				IInputBuildFile self = (IInputBuildFile) repoItemService.fetchItem(bm.getSelf(), IRepositoryItemService.COMPLETE);
				String fileName = self.getPathName();
				// Only the last path segment is shown in the report, for example "src/a/b.cbl" is
				// reported as "b.cbl".
				int lastSlash = fileName.lastIndexOf('/');
				if (lastSlash != -1) {
					fileName = fileName.substring(lastSlash+1);
				}
				reporter.reportSkippedImpactCalculation(fileName, langDef);
			}
			if (calculateImpactsOfOutputs) {
				for (IItem outputItem : outputs) {
					IOutputBuildFile output = (IOutputBuildFile) outputItem;
					// Only outputs that can be consumed as source, such as generated copybooks,
					// can impact other files, so the rest are not queried.
					if (output.isConsumableAsSource()) {
						IDataQueryPage result = BuildMapQueries.queryParserOutputFiles(queryService, buildUUID, output);
						while (true) {
							for (int i = 0; i < result.getSize(); i++) {
								additionalFiles.add(result.getRow(i).getUUID(0));
							}
							if (!result.hasNext()) {
								break;
							}
							result = (IDataQueryPage) queryService.fetchPage(result.getToken(), result.getNextStartPosition(), 512);
						}
					}
				}
			}
		}
		// Files found through outputs are processed in a further call, one level per call, until a
		// level yields nothing new.
		if (additionalFiles.size() > 0) {
			gatherImpactedParserOutputs(additionalFiles, buildUUID, allNonImpactedFiles, allImpactedFileUUIDs, reporter);
		}
	}

	/**
	 * Convert URI to a buildable file.
	 * 
	 * @param uri		URI to be created.
	 * @param sourceStream	Source stream.
	 * @return			Versionable representing the URI.
	 * @throws TeamRepositoryException
	 */
	private IVersionableHandle getBuildableFileFromURI(URI uri, IWorkspace sourceStream) throws TeamRepositoryException {
		// URI you will see in RTC
		// resource/itemPath/com.ibm.team.scm.Versionable/build/calculator/calculator.a?component=_2DyEwLZoEdyuW9XBnINkcw
		// older style URI
		// file?workspaceItemId=_koC99MV3EdyhkaHY4YMU1A&componentItemId=_DEkgELZnEdyuW9XBnINkcw&itemType=com.ibm.team.filesystem.FileItem&itemId=_lBYrtsV3EdyhkaHY4YMU1A&resolve=resolve&stateId=_nKRRMcV3EdyhkaHY4YMU1A

		String uriString = uri.toString();
		// A match at index zero is not accepted, so the itemPath marker must follow some prefix in
		// the URI.
		if (uriString.indexOf("resource/itemPath/com.ibm.team.scm.Versionable/") > 0) { //$NON-NLS-1$
			Location location = Location.location(uri);
			String path = location.getPath();

			Map<String, String[]> queryParms = location.getQueryParms();
			// A URI of this form without a component parameter makes the map return null here and
			// the lookup throws.
			String componentUri = queryParms.get("component")[0]; //$NON-NLS-1$
			IComponent component = null;
			try {
				component = (IComponent) getItem(componentUri, "itemOid/com.ibm.team.scm.Component/"); //$NON-NLS-1$
			} catch (TeamRepositoryException e) {
				// A component that cannot be fetched makes the link unusable, so the link is
				// ignored rather than failing the whole collection.
				return null;
			}
			String[] pathSegments = getPathSegments(path);

			ConfigurationUtility config = new ConfigurationUtility(component,
					(IScmService)getService(IScmService.class), (IServerSideVersionedContentService)getService(IServerSideVersionedContentService.class), sourceStream);
			try {
				IVersionableHandle versionableHandle = config.resolvePathFromRoot(pathSegments);
				if (versionableHandle == null) {
					return null;
				}

				IVersionable versionable = getVersionableCacheUtility().fetchVersionable(config, versionableHandle);
				// Linked files that resolve but are not buildable are dropped, so only buildable
				// files reach impact analysis.
				if (!isBuildableFile(versionable)) {
					return null;
				}

				return versionable;
			} catch (ComponentNotInWorkspaceException e) {
				return null;
			} catch (ItemNotFoundException e) {
				// A path that no longer resolves in the stream is logged and skipped instead of
				// stopping the promotion.
				logger.info(NLS.bind(Messages.PromotionService_LinkedFileNotFound, uriString));
				return null;
			}
		}

		if (uriString.indexOf("workspaceItemId") > 0 && uriString.indexOf("componentItemId") > 0) { //$NON-NLS-1$ //$NON-NLS-2$
			String itemType = extractArgument(uriString, "itemType"); //$NON-NLS-1$
			// In the older URI form only file items are accepted; a missing itemType parameter
			// yields an empty string and is also rejected.
			if (!itemType.equals("com.ibm.team.filesystem.FileItem")) { //$NON-NLS-1$
				return null;
			}

			String componentId = extractArgument(uriString, "componentItemId"); //$NON-NLS-1$
			String fileId = extractArgument(uriString, "itemId"); //$NON-NLS-1$
			IFileItemHandle fileItemHandle = (IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(fileId), null);

			IComponent component = null;
			try {
				component = (IComponent) getItem(componentId, "itemOid/com.ibm.team.scm.Component/"); //$NON-NLS-1$
			} catch (TeamRepositoryException e) {
				return null;
			}

			ConfigurationUtility config = new ConfigurationUtility(component,
					(IScmService)getService(IScmService.class), (IServerSideVersionedContentService)getService(IServerSideVersionedContentService.class), sourceStream);
			try {
				IVersionable versionable = getVersionableCacheUtility().fetchVersionable(config, fileItemHandle);
				if (!isBuildableFile(versionable)) {
					return null;
				}

				return versionable;
			} catch (ComponentNotInWorkspaceException e) {
				return null;
			}
		}
		return null;
	}

	private String[] getPathSegments(String path) {
		return path.split("/"); //$NON-NLS-1$
	}

	private String extractArgument(String uri, String name) {
		int index = uri.indexOf("&" + name + "="); //$NON-NLS-1$ //$NON-NLS-2$
		// The name must be preceded by an ampersand, so a parameter in first position after the
		// question mark is never found and an empty string is returned.
		if (index < 0)
			return ""; //$NON-NLS-1$
		int indexOfNextArg = uri.indexOf("&", index + 1); //$NON-NLS-1$
		if (indexOfNextArg > 0) {
			// The value starts after the ampersand, the name and the equals sign, hence the offset
			// of name length plus two; for "&itemId=_x&..." the value is "_x".
			return uri.substring(index + name.length() + 2, indexOfNextArg);
		}
		return uri.substring(index + name.length() + 2);
	}

	/**
	 * Return an item based on the item's UUID with the type of the item
	 * represented by the specified item type. An item URI can have the following form:
	 *  1. <scheme>://[host]/resource/itemOid/<type>/<uuid>
	 *      
	 * @param itemURI		The URI of the item.
	 * @param oidPrefix		The prefix of the item type (ie. for Component: 'itemOid/com.ibm.team.scm.Component/')
	 * @return an IItem representing the item
	 * @throws TeamRepositoryException
	 */
	private IItem getItem(String itemURI, String oidPrefix) throws TeamRepositoryException {
		// A bare value of 23 characters is given the type prefix so it can be parsed as an item
		// location; longer values are taken as full item URIs.
		if (!itemURI.startsWith(oidPrefix) && itemURI.length() == 23) {
			itemURI = oidPrefix + itemURI;
		}
		try {
			Location loc = Location.location(new URI(itemURI));
			IRepositoryItemService itemSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
			IItem item = itemSvc.fetchItem(loc.getItemHandle(), IRepositoryItemService.COMPLETE);
			return item;
		} catch (URISyntaxException e) {
			// A malformed URI is rethrown as a repository exception so callers handle it like any
			// other lookup failure.
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * This deliverChangeSets method will only complete the delivery of change
	 * sets to a target stream.
	 *
	 * @param changeSets				Change sets being promoted.
	 * @param sourceStream				Source stream.
	 * @param targetStream				Target stream.
	 * @param workItemChangeSetMap		Map of work items to relevant change sets.
	 * @param report					An 'IPromotionReport' implementation that captures the preflight report.
	 * @throws TeamRepositoryException
	 */

	protected void deliverChangeSets(IChangeSet[] changeSets, IWorkspace sourceStream, IWorkspace targetStream, ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap, IPromotionReport report) throws TeamRepositoryException {
		final String methodName = "deliverChangeSets"; //$NON-NLS-1$
		start(methodName);

		IScmService scmService = (IScmService)getService(IScmService.class);


		try {
			debug("delivering change sets: " + (changeSets == null ? "NULL" : changeSets.length)); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				// The promotion context flag is cleared in the finally block so a failed delivery
				// never leaves it set for later deliveries on this thread.
				DeliveryContext.setInPromotionContext();
				//deliver change sets to target stream
				scmService.deliverCombined(sourceStream, null, targetStream, new IBaselineHandle[0], changeSets, null, null, null, null);
			} finally {
				DeliveryContext.setOutOfPromotionContext();
			}
			if (report != null) {
				report.reportChangeSetsDelivered(changeSets);
			}

		} catch (GapException e) {
			// On a gap the details are reported and the exception is rethrown with a message built
			// from the work item map; the finish trace call is then skipped.
			reportGapDetails(report, changeSets, targetStream);
			error(methodName, e);
			throw new TeamRepositoryException(composeGapExceptionMessageOnDeliver(e, changeSets, sourceStream, workItemChangeSetMap), e);
		}

		finish(methodName);
	}

	/**
	 * This method checks the specified change set list is in the specified
	 * workspace. If there are change sets which are not in the workspace, this
	 * method returns them.
	 *
	 * @param changeSets change set list to be checked
	 * @param stream stream which could have the given change sets.
	 * @param missingChangeSets missing change sets
	 * @param reporter				An 'IPromotionReport' implementation that captures the preflight report.
	 * @return true, if all change sets are in the specified workspace.
	 * @throws TeamRepositoryException
	 */
	private boolean areAllChangeSetsInWorkspace(IChangeSet[] changeSets,
			IWorkspace stream, List<IChangeSet> missingChangeSets, IPromotionReport reporter)
					throws TeamRepositoryException {

		final IChangeSetHandle[] existingChangeSets = ((IScmService)getService(IScmService.class)).changeSetsInWorkspace(stream, changeSets, null, null);
		// Comparing counts assumes the returned array has no duplicates; only when the counts
		// differ is each change set checked and the missing ones collected.
		boolean areAllIn = existingChangeSets.length == changeSets.length;
		if(! areAllIn) {
			for(IChangeSet changeSet : changeSets){
				if(! Util.containsChangeSet(existingChangeSets, changeSet)) {
					missingChangeSets.add(changeSet);
					// Missing change sets are always added to the caller's list, but reported only
					// in a preflight run.
					if (reporter != null && reporter.isPreflight()) {
						reporter.reportChangeSetValidation(changeSet, new ChangeSetNotInStreamErrorInfo(Messages.PromotionReport_ERR_CHANGESET_NOT_IN_STREAM, stream));
					}
				}
			}
		}
		return areAllIn;
	}

}
