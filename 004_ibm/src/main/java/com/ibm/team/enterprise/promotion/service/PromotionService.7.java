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
import com.ibm.team.scm.common.DeliveryIntroducesConflictsException;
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
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.OutstandingConflictsException;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PromotionService extends AbstractService implements 
													IPromotionService{

	public static Log logger = LogFactory.getLog(PromotionService.class);


	class DeliveringPreviewResult {
		/** Does delivering introduce a gap? */
		protected boolean introduceGap = false;
		/** Does source workspace contain a conflict? */
		protected boolean hasConflictAtSource = false;
		/** Does delivering introduce a conflict? */
		protected boolean introduceConflictAtTarget = false;
		/** If any exception then keep it for trouble shooting */
		protected TeamRepositoryException exception = null;
	}

	
	/**
	 * Collect all impacted files from the build map and add them to the versionable handles
	 * @param allImpactedFileUUIDs The list of impacted files that were added
	 * @param excludedImpactedFiles The excluded files that should not be included in the impacted files
	 * @param buildUUID The UUID to search the build mapping model
	 * @param versionableHandles The list of versionable handles
	 * @param sourceStream The source stream
	 * @throws TeamRepositoryException
	 */
	private void collectImpactedBuildableFiles(IChangeSetHandle[] changeSetHandles, Set<UUID> allImpactedFileUUIDs,
			String[] excludedImpactedFiles,
			UUID buildUUID, List<IVersionableHandle> versionableHandles, 
			Set<IVersionableHandle> nonBuildableFileHandles,
			IWorkspace sourceStream,
			IPromotionReport reporter) throws TeamRepositoryException {
		
		if (versionableHandles.size() == 0 && nonBuildableFileHandles.size() == 0)
			return; // no files to calculate impacts for

		IRepositoryItemService repositoryItemService = 
								(IRepositoryItemService) getService(IRepositoryItemService.class);
	
		//
		// Collect added, changed or moved files to query build mapping service to find impacted files
		//
		Set<UUID> addedUUIDs = new HashSet<UUID>();
		Set<UUID> changedUUIDs = new HashSet<UUID>();
		Map<UUID, List<UUID>> changedFiles = new HashMap<UUID, List<UUID>>(); // saves all versions for changed files
		for (IChangeSetHandle changeSetHandle : changeSetHandles ) {
			IChangeSet changeSet = (IChangeSet)repositoryItemService.fetchItem(changeSetHandle, 
						IRepositoryItemService.COMPLETE);
			
			// Use the versionable cache to look up versionables
			ConfigurationUtility configUtil = new ConfigurationUtility(changeSet.getComponent(), 
					(IScmService)getService(IScmService.class), 
					(IServerSideVersionedContentService)getService(IServerSideVersionedContentService.class), 
					sourceStream,
					(IRepositoryItemService)getService(IRepositoryItemService.class));
			List<IChange> changes = changeSet.changes();
			// collect added and changed files
			for (IChange change : changes) {
				int changeKind = change.kind();
				if (changeKind == 0) // no change
					continue;
				UUID itemUUID = change.item().getItemId();
				// Only changes to files already selected for promotion, buildable or not, feed the
				// impact calculation; other items in the change set are ignored.
				if (!containsUUID(itemUUID, versionableHandles, nonBuildableFileHandles)) // no current using files
					continue;
			
				IVersionable versionable = getVersionableCacheUtility().fetchVersionable(
						configUtil, 
						change.afterState() != null ? change.afterState() : change.beforeState());
				if (versionable != null) {
					ILanguageDefinition ld = getLanguageDefinition(versionable);
					// A file with no language definition, or whose versionable cannot be fetched,
					// still takes part in impact calculation; only an explicit opt-out skips it.
					if (ld != null && !ld.isCalculateImpacts()) {
						if (reporter != null) reporter.reportSkippedImpactCalculation(versionable.getName(), ld);
						continue; // skip
					}
				}
				
				// Bit 0x01 marks an add and bit 0x10 a delete; an add wins even if other bits are
				// set, and a pure delete is dropped because it has no after state to match in the
				// build map.
				if ((changeKind & 0x01) != 0) { // added
					addedUUIDs.add(itemUUID);
				} else if ((changeKind & 0x10) == 0) { // not deleted
					// it's a change
					IVersionableHandle state = change.afterState(); // get the current state
					// Every after state of a changed file is kept, so a file changed in three
					// change sets contributes three state ids to the query.
					if (state != null) {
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
		} // for changeset
		
		// remove all UUIDs that are being added from the changed UUID list
		changedUUIDs.removeAll(addedUUIDs);
		// Added files must leave both structures so their states never reach the state-matching
		// query and they are never treated as changed; a file added in one change set and edited
		// in another counts only as added.
		changedFiles.keySet().removeAll(addedUUIDs);
		
		// Flatten all states of the changed files for the build mapping query
		Set<UUID> tempChangedFileStates = new HashSet<UUID>();
		for (List<UUID> fileStates : changedFiles.values()) {
			tempChangedFileStates.addAll(fileStates);
		}
		
		//
		// Calculate direct impacts first
		//
		Set<UUID> impactedFileUUIDs = new HashSet<UUID>();
		if (changedUUIDs.size() > 0) {
			IQueryService queryService = 
				(IQueryService) getService(IQueryService.class);
			// The query can be null, in which case no direct impacts are found and the parser
			// output walk is skipped entirely.
			IDataQuery query = BuildMapQueries.getImpactedFilesQueryMatchingStates(changedUUIDs, tempChangedFileStates);
			if (query != null) {
				IDataQueryPage results =queryService.queryData(
						query,
						new Object[]{buildUUID}, 
						512);
				// Results arrive in pages of 512 rows; the loop keeps fetching with the page token
				// until no further page exists.
				while (true) {
					int resultSize = results.getSize();
					for( int i = 0; i < resultSize; i++ )
				   {
						impactedFileUUIDs.add((UUID)results.getRow(i).getUUID(0));
				   }
					if (!results.hasNext())
						break;
					results = (IDataQueryPage)queryService.fetchPage(results.getToken(), results.getNextStartPosition(), 512);
				}		
			}
		}
		
		
		//
		// Iteratively search for all parser outputs that could have a compile relationship between them.
		// This keeps going until no more related parser outputs exist.
		//
		     
		if (impactedFileUUIDs.size() > 0) {
			// Files already being delivered seed the non-impacted set so the walk still follows
			// their parser outputs without reporting them as impacted.
			Set<UUID> nonImpactedFiles = new HashSet<UUID>(versionableHandles.size());
			for (IVersionableHandle handle : versionableHandles) {
				nonImpactedFiles.add(handle.getItemId());
			}
			gatherImpactedParserOutputs(impactedFileUUIDs, buildUUID, nonImpactedFiles, allImpactedFileUUIDs, reporter);
			// now remove the files that we don't want to consider 
			  // the impacted
			 if (excludedImpactedFiles != null && excludedImpactedFiles.length > 0) {
				 if (allImpactedFileUUIDs.size() > 0) {
					 for( String excluded : excludedImpactedFiles) {
						 // Each excluded entry must be a parseable UUID string; an entry that
						 // cannot be parsed aborts the whole calculation.
						 allImpactedFileUUIDs.remove(UUID.valueOf(excluded));
					 }
				 }
			 }
		}		

		// merge the impacted files into the change sets to deliver
		debug("Total number of impacted files: "+ allImpactedFileUUIDs.size());
		
		// New handles carry a null state id so the current state in the source stream is what gets
		// promoted.
		if (allImpactedFileUUIDs.size() > 0) {
			// if any newly impacted files were found then we must promote them to the target stream
			for (UUID uuid : allImpactedFileUUIDs) {
				// avoid duplicates
				if (!containsUUID(uuid, versionableHandles, nonBuildableFileHandles))
				{
					IVersionableHandle handle = (IVersionableHandle)IFileItem.ITEM_TYPE.createItemHandle(uuid, null);
					versionableHandles.add(handle);					
				}
			}
		}
		
	}

	
	/**
	 * Linear scan over both collections because handles are matched by item id only, regardless of
	 * state; cost grows with the list size for each lookup.
	 */
	private boolean containsUUID(UUID uuid, List<IVersionableHandle> list, Set<IVersionableHandle> nonBuildables) {
		
		for (IVersionableHandle handle : list) {
			if (uuid.equals(((UUID)handle.getItemId()))) { // we have already this UUID
				return true;
			}
		}
		for (IVersionableHandle handle : nonBuildables) {
			if (uuid.equals(((UUID)handle.getItemId()))) { // we have already this UUID
				return true;
			}
		}
		return false;
			
	}

	/**
	 * Walks parser output relationships breadth first: each round's outputs feed the next call,
	 * which ends when a round finds no new files.
	 */
	private void gatherImpactedParserOutputs(Set<UUID> impactedFileUUIDs, UUID buildUUID, Set<UUID> allNonImpactedFiles,
											Set<UUID> allImpactedFileUUIDs, IPromotionReport reporter) throws TeamRepositoryException {
		// iteratively search through impacted files until there is no new impacts discovered
		Set<UUID> additionalFiles = new HashSet<UUID>();
			
		IBuildMapService buildMapService = 
			(IBuildMapService) getService(IBuildMapService.class);
		IRepositoryItemService repoItemService = 
			(IRepositoryItemService) getService(IRepositoryItemService.class);
		IQueryService queryService = 
				(IQueryService) getService(IQueryService.class);
		
		ISystemDefinitionModelService sysDefService = (ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class);
		for (UUID uuid : impactedFileUUIDs) {
			// files already part of the delivery are processed but not recorded as impacted;
			// other files are skipped when they were already found as impacted
			if (!allNonImpactedFiles.contains(uuid) && !allImpactedFileUUIDs.add(uuid))
				continue;			
			
			IBuildMapHandle handle = buildMapService.getBuildMapHandle(uuid, buildUUID);
			if (handle == null) 
				continue;

			IBuildMap bm = buildMapService.fetch(handle);
			IItem[] outputs = 
				Utils.getItemsFromRepository(
						repoItemService, 
						bm.getOutputs().toArray(new IOutputBuildFileHandle[bm.getOutputs().size()]), 
						IRepositoryItemService.COMPLETE);
			// A build map with no outputs has nothing others can consume, so the file ends the
			// chain here.
			if (outputs == null || outputs.length == 0)
				continue;
			
			// First check if we should calculate the impacts for the head file and it's parser outputs
			boolean calculateImpactsOfOutputs = true;
			ILanguageDefinition langDef = null;
			UUID languageDefUUID = bm.getLanguageDefinitionUUID();
			if (languageDefUUID != null) {
				// the input file has a language definition - fetch it and find out whether we should skip this file
				UUID languageDefRevision = bm.getLanguageDefinitionStateUUID() == null ? null : bm.getLanguageDefinitionStateUUID(); 
				ILanguageDefinitionHandle langHandle = (ILanguageDefinitionHandle)ILanguageDefinition.ITEM_TYPE.createItemHandle(languageDefUUID, languageDefRevision);
				langDef = (ILanguageDefinition)sysDefService.fetchDefinition(langHandle, null);
				if (langDef != null) {
					// A language definition that cannot be fetched leaves impact calculation on.
					calculateImpactsOfOutputs = langDef.isCalculateImpacts();
				}
			}
			if (!calculateImpactsOfOutputs) {
				if (reporter != null) {
					// Get the name of the input file to log the reason why it was skipped
					IInputBuildFile self = (IInputBuildFile)repoItemService.fetchItem(bm.getSelf(), IRepositoryItemService.COMPLETE);
					String fileName = self.getPathName();
					int lastSlash = fileName.lastIndexOf('/');
					// Only the last path segment is reported, for example "src/cobol/PROG1.cbl"
					// becomes "PROG1.cbl".
					if (lastSlash != -1) fileName = fileName.substring(lastSlash + 1);
					reporter.reportSkippedImpactCalculation(fileName, langDef);
				}
			}

			if (calculateImpactsOfOutputs) {
				for (IItem o :outputs) {
					IOutputBuildFile output = (IOutputBuildFile)o;
					// Only outputs consumable as source, such as copybooks, can pull other files
					// into the impact set.
					if (output.isConsumableAsSource()) {
						// search for all references to this parser output
						IDataQueryPage results = BuildMapQueries.queryParserOutputFiles(queryService, buildUUID, output);
						while (true) {
							int resultSize = results.getSize();
							for( int i = 0; i < resultSize; i++ )
						   {
								UUID fileUUID = (UUID)results.getRow(i).getUUID(0);
								additionalFiles.add(fileUUID);
						   }
							if (!results.hasNext())
								break;
							results = (IDataQueryPage)queryService.fetchPage(results.getToken(), results.getNextStartPosition(), 512);
						}
					}
				}
			}
		}
		
		if (additionalFiles.size() > 0) {
			gatherImpactedParserOutputs(additionalFiles, buildUUID, allNonImpactedFiles, allImpactedFileUUIDs, reporter);
		}
	}

		
	private IVersionableHandle getBuildableFileFromURI(URI uri, IWorkspace sourceStream) throws TeamRepositoryException {
		
		String uriString = uri.toString();
		
		// The match requires the marker after position 0, so a URI beginning with it is not
		// handled by this branch.
		if (uriString.indexOf("resource/itemPath/com.ibm.team.scm.Versionable/") > 0) {
			Location location = Location.location(uri);
			// get the path of the item 
			String path = location.getPath();
			
			Map<String, String[]> queryParms = location.getQueryParms();
			// A URI without a component parameter throws here rather than returning null.
			String componentUri = queryParms.get("component")[0];
			IComponent component = null;
			try {
				component = (IComponent)getItem(componentUri, "itemOid/com.ibm.team.scm.Component/");
			} catch (TeamRepositoryException e) {
				// An unreadable component is treated as an unresolvable link rather than a failure
				// of the promotion.
				return null;
			}
			String[] pathSegments = getPathSegments(path);
			ConfigurationUtility config = new ConfigurationUtility(
							component, 
							(IScmService)getService(IScmService.class), 
							(IServerSideVersionedContentService)getService(IServerSideVersionedContentService.class), 
							sourceStream);
			try {
				IVersionableHandle versionableHandle = config.resolvePathFromRoot(pathSegments);
				if (versionableHandle == null) return null;
				// Use the versionable cache to look up versionables
				IVersionable versionable = getVersionableCacheUtility().fetchVersionable(config, versionableHandle);
				if (!isBuildableFile(versionable))  // not a buildable file
					return null;
				return versionable;
			} catch (ComponentNotInWorkspaceException e) {
				return null;
			} catch (ItemNotFoundException e) {
				// A path that no longer resolves is logged and skipped instead of failing the
				// promotion.
				logger.info(NLS.bind(Messages.PromotionService_LinkedFileNotFound, uriString));
				return null;
			}
		}
		
		if (uriString.indexOf("workspaceItemId")  > 0 && uriString.indexOf("componentItemId") > 0) {
			String itemType = extractArgument(uriString, "itemType");
			// extractArgument returns an empty string when the parameter is absent, so a missing
			// item type also returns null here.
			if (!itemType.equals("com.ibm.team.filesystem.FileItem"))  // only files
				return null;
			String componentId = extractArgument(uriString, "componentItemId");
			String fileId = extractArgument(uriString, "itemId");

			IFileItemHandle fileItemHandle = (IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(fileId), null);
			
			IComponent component = null;
			try {
				component = (IComponent)getItem(componentId, "itemOid/com.ibm.team.scm.Component/");
			} catch (TeamRepositoryException e) {
				return null;
			}
			ConfigurationUtility config = new ConfigurationUtility(
					component, 
					(IScmService)getService(IScmService.class), 
					(IServerSideVersionedContentService)getService(IServerSideVersionedContentService.class), 
					sourceStream);
			try {
				// Use the versionable cache to look up versionables
				IVersionable versionable = getVersionableCacheUtility().fetchVersionable(config, fileItemHandle);
				if (!isBuildableFile(versionable))  // not a buildable file
					return null;
				return versionable;
			} catch (ComponentNotInWorkspaceException e) {
				return null;
			} 
		}

		return null;
	}
	
	
	private String[] getPathSegments(String path) {
		return path.split("/");
	}

	private String extractArgument(String uri, String name) {
		// Only parameters preceded by '&' are found; a parameter directly after '?' is never
		// matched.
		int index = uri.indexOf("&"+name+"=");
		if (index < 0) return "";
		int indexOfNextArg = uri.indexOf("&", index +1);
		if (indexOfNextArg > 0) {
			// The value starts after "&", the name and "=", hence the two extra characters; for
			// "&itemId=_abc&x" with name itemId the result is "_abc".
			return uri.substring(index+name.length()+2, indexOfNextArg);
		}
		return uri.substring(index+name.length()+2);
	}

	private IItem getItem(String itemURI, String oidPrefix) throws TeamRepositoryException {
		
		if (!itemURI.startsWith(oidPrefix)) {
			// A bare item id is 23 characters long; anything else without the prefix is parsed as
			// given.
			if (itemURI.length() == 23) // we only have the UUID and not a URI
				itemURI = oidPrefix+itemURI;
		}
			
		try {
			Location loc = Location.location(new URI(itemURI));
			return ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(
					(IItemHandle)loc.getItemHandle(), IRepositoryItemService.COMPLETE);
		} catch (URISyntaxException e) {
			// Malformed identifiers surface as repository exceptions so callers handle a single
			// exception type.
			throw new TeamRepositoryException(e);
		}
	}
	
			
	protected void deliverChangeSets(IChangeSet[] changeSets, IWorkspace sourceStream, IWorkspace targetStream, 
			ItemHandleAwareHashMap<IWorkItemHandle,List<IChangeSetHandle>> workItemChangeSetMap, IPromotionReport report) throws TeamRepositoryException {

		String methodName = "deliverChangeSets"; //$NON-NLS-1$
		start(methodName);
		IScmService scmService = 
			(IScmService) getService(IScmService.class);	
		try {
			debug("delivering change sets: "+ (changeSets == null ? "NULL" : changeSets.length)); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				
				// Set 'In Promotion' service call context for the delivery.
				DeliveryContext.setInPromotionContext();
				
				scmService.deliverCombined(sourceStream,
						null, targetStream, new IBaselineHandle[0], changeSets, null, null, null, null);
			} finally {
				// 'Out-of' promotion context.
				DeliveryContext.setOutOfPromotionContext();
			}
			
			if ( report != null ) {
				report.reportChangeSetsDelivered(changeSets);
			}
		} catch (GapException e) {
			reportGapDetails(report, changeSets, targetStream);
			error(methodName, e);
			throw new TeamRepositoryException(composeGapExceptionMessageOnDeliver(e,
					changeSets, sourceStream, workItemChangeSetMap), e);
		}
		finish(methodName);
	}
	
	
	protected DeliveringPreviewResult deliverPreview(IChangeSet[] changeSets,
			IWorkspaceHandle sourceStream, IWorkspaceHandle targetStream) {

		DeliveringPreviewResult result = new DeliveringPreviewResult();
		try {
			IScmService scmService = 
				(IScmService) getService(IScmService.class);
			// Preview mode: the delivery is simulated and its outcome is read solely from the
			// exception thrown.
			scmService.deliverCombined2(sourceStream, 1,
					null, targetStream, new IBaselineHandle[0], changeSets, null, null, null, null);
		} catch (GapException e) {
			result.introduceGap = true;
			result.exception = e;
		} catch (DeliveryIntroducesConflictsException e) {
			result.introduceConflictAtTarget = true;
			result.exception = e;
		} catch (OutstandingConflictsException e) {
			result.hasConflictAtSource = true;
			result.exception = e;
		} catch (TeamRepositoryException e) {
			// Any other repository failure is kept without setting a flag, so callers must check
			// the exception as well as the flags.
			result.exception = e;
		}
		return result;
	}

	

	private boolean areAllChangeSetsInWorkspace(IChangeSet[] changeSets, IWorkspace stream, List<IChangeSet> missingChangeSets, IPromotionReport reporter) throws TeamRepositoryException {
	
		IScmService scmService = (IScmService) getService(IScmService.class);
	
		IChangeSetHandle[] existingChangeSets = scmService.changeSetsInWorkspace(stream, changeSets, null, null);
		// Comparing counts assumes the service returns each found change set once; missing ones
		// are only listed when the counts differ.
		boolean areAllIn = existingChangeSets.length == changeSets.length;
		if (!areAllIn) {
			for (IChangeSet changeSet : changeSets) {
				if (!Util.containsChangeSet(existingChangeSets, changeSet)) {
					missingChangeSets.add(changeSet);
					// Validation errors go to the report only during preflight; otherwise the
					// caller gets the missing list alone.
					if (reporter != null && reporter.isPreflight()) {
						reporter.reportChangeSetValidation(changeSet, new ChangeSetNotInStreamErrorInfo(Messages.PromotionReport_ERR_CHANGESET_NOT_IN_STREAM, stream));
					}
				}
			}
		}
		
		return areAllIn;
			
	}
}
