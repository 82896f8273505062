package com.ibm.team.scm.service.internal;
import com.ibm.team.links.common.ILink;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IHistoryReferenceDescription;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.dto2.HistoryReferenceDescriptionDTO;
import com.ibm.team.scm.common.internal.dto2.OslcFileLinkDTO;
import com.ibm.team.scm.common.internal.dto2.RelatedArtifactsDTO;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;
import com.ibm.team.scm.common.internal.gc.GCUriUtils;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.StateId;
import com.ibm.team.scm.sdk.IScmLinkQueryService;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ExtendAttributesOperationsUtil;
import com.ibm.team.scm.service.internal.utils.HistoricEntryUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {
	
	private final ScmTransactionContext rtc;

	private RelatedArtifactsDTO createRelatedArtifactsDTOFromILinks(Collection<ILink> links, String gcURL) throws TeamRepositoryException {
		// Null, not an empty DTO, for no links. Callers test for both null and empty.
		if(links == null || links.isEmpty()) return null;
		
		RelatedArtifactsDTO entries = ScmDto2Factory.eINSTANCE.createRelatedArtifactsDTO();
		
		for(ILink link : links) {
			OslcFileLinkDTO linkEntry = createOslcFileLinkDTOFromILink(link, gcURL);
			// Links that convert to null are skipped rather than failing the whole item.
			if(null!=linkEntry) {
				entries.getRelatedArtifacts().add(linkEntry);
			}
		}
		
		return entries;
	}

	private RelatedArtifactsDTO createRelatedArtifactsDTOFromIncomingLinks(
			Map<com.ibm.team.scm.sdk.IScmLinkQueryService.IRelationshipInfo, Collection<URI>> links, String gcURL) {
		if(links == null || links.isEmpty()) return null;
		
		RelatedArtifactsDTO relatedArtifactsDTO = ScmDto2Factory.eINSTANCE.createRelatedArtifactsDTO();
		
		URI gcUri = GCUriUtils.optionalUri(gcURL);
		
		for(Map.Entry<IScmLinkQueryService.IRelationshipInfo, Collection<URI>> entry : links.entrySet()) {
			IScmLinkQueryService.IRelationshipInfo relationshipInfo = entry.getKey();
			Collection<URI> relatedObjects = entry.getValue();
			for(URI uri : relatedObjects) {
				OslcFileLinkDTO linkEntry = ScmDto2Factory.eINSTANCE.createOslcFileLinkDTO();

				// Every entry built here is an incoming link, which keeps it apart from outgoing
				// entries merged into the same DTO.
				linkEntry.setIsOutgoingLink(false);
				
				linkEntry.setOslcRelationshipUri(relationshipInfo.getOslcPropertyForTheRelationship());
				linkEntry.setRelationshipDisplayName(relationshipInfo.getRelationshipDisplayName());
				URI iconUri = relationshipInfo.getRelationshipIcon();
				// The icon is optional and stays null when the relationship has none.
				linkEntry.setRelationshipIcon(iconUri == null ? null : iconUri.toString());
				linkEntry.setRelatedArtifactUrl(GCUriUtils.makeGCQualifiedUri(uri, gcUri).toString());
				
				relatedArtifactsDTO.getRelatedArtifacts().add(linkEntry);
			}
		}

		return relatedArtifactsDTO;
	}

	/**
	 * Returns an array parallel to itemStateHandles. An entry stays null when the item is
	 * unreadable, has no links, or neither fetch option was given. Options other than the two link
	 * flags are ignored.
	 */
	public RelatedArtifactsDTO[] getRelatedArtifacts(IVersionableHandle[] itemStateHandles, String gcURL,
			String [] options, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				
		Set<String> fetchOptions = NewCollection.hashSet(Arrays.asList(options));
		
		RelatedArtifactsDTO [] result = new RelatedArtifactsDTO[itemStateHandles.length];
		// A hash set, so duplicate handles are queried once. The per-index results below are
		// looked up again for every position.
		Collection<? extends IVersionableHandle  > stateHandlesToQuery = NewCollection.hashSet(Arrays.asList(itemStateHandles));
				
		//remove the items you can't read!
		boolean [] readSatus = ReadAccessUtils.getFactory().getValidator(rtc).validateStates(itemStateHandles);
		// readSatus is indexed like itemStateHandles, so removal goes by the handle at the same
		// position.
		for(int i = 0; i < readSatus.length; i++) {
			if(!readSatus[i]) {
				stateHandlesToQuery.remove(itemStateHandles[i]);
			}
		}

		if(fetchOptions.contains("FETCH_OUTGOING_LINKS")) {
			Map<StateId<IVersionable>, Collection<ILink>> linkData = ExtendAttributesOperationsUtil.getLinks(stateHandlesToQuery,rtc,false);

			for(int i = 0 ; i < itemStateHandles.length;i++) {
				// Map keys are StateIds, so the lookup wraps the handle the same way. Removed
				// unreadable handles find no entry and keep a null slot.
				StateId<IVersionable> key = new StateId<IVersionable>(itemStateHandles[i]);
				
				RelatedArtifactsDTO outgoingRelatedArtifacts = createRelatedArtifactsDTOFromILinks(linkData.get(key),gcURL);
				// A DTO can come back empty when every link converts to null. Only non-empty
				// results are stored.
				if(outgoingRelatedArtifacts!=null &&  !outgoingRelatedArtifacts.getRelatedArtifacts().isEmpty()) {
					result[i] = outgoingRelatedArtifacts;
				}
			}
		}
		
		URI gcURI = GCUriUtils.optionalUri(gcURL); //needed for building incoming links url
		if(fetchOptions.contains("FETCH_INCOMING_LINKS") && gcURI!=null) {
			
			Map<IVersionableHandle, Map<IScmLinkQueryService.IRelationshipInfo, Collection<URI>>> incomingLinks = getIncomingLinksInternal(stateHandlesToQuery, gcURI, monitor);

			for(int i = 0 ; i < itemStateHandles.length;i++) {
				IVersionableHandle h = itemStateHandles[i];

				// merge incoming links into the outgoing ones of the same item
				RelatedArtifactsDTO incomingRelatedArtifacts = createRelatedArtifactsDTOFromIncomingLinks(incomingLinks.get(h),gcURL);
				if(incomingRelatedArtifacts!=null &&  !incomingRelatedArtifacts.getRelatedArtifacts().isEmpty()) {
					// With no outgoing links, the incoming DTO is used as the result itself.
					if (result[i] == null) {
						result[i] = incomingRelatedArtifacts;
					}
					else {
						result[i].getRelatedArtifacts().addAll(incomingRelatedArtifacts.getRelatedArtifacts());
					}
				}
			}
			return result;
		}

		return result;
	}

	
	//
	// Helper method
	//
	
	private List<ComponentEntry> getComponentEntries(IWorkspaceHandle ws) throws TeamRepositoryException {
		List<ComponentEntryHandle> ceHandles = new ArrayList<ComponentEntryHandle>(WorkspaceUtils.findComponentEntriesForWorkspace(ws, rtc));
		List<ComponentEntry> resultEntry = new ArrayList<ComponentEntry>();
		int left = ceHandles.size();
		// fetch in batches of 2048 handles
		for(int i = 0 ; left > 0; i++) {
			int from = i * 2048;
			// With 5000 handles this fetches 2048, 2048, then 904. The last batch is sized by what
			// is left.
			int size = Math.min(2048,left);

			List<ComponentEntry> fetched = rtc.fetchLatest(ceHandles.subList(from, from + size));
			resultEntry.addAll(fetched);
			left -= size;
		}
		return resultEntry;
	}
	
	/**
	 * Accepts a workspace component state, a workspace handle or a baseline set handle. Any other
	 * reference is rejected with IllegalArgumentException.
	 */
	public IHistoryReferenceDescription getHistoryDescription(IHistoryReference historyReference,
			IComponentHandle [] componentFilter, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		
		HistoryReferenceDescriptionDTO result = ScmDto2Factory.eINSTANCE.createHistoryReferenceDescriptionDTO();
		result.setHistoryReference(historyReference);

		if (historyReference instanceof WorkspaceComponentState) {
			WorkspaceComponentState state = (WorkspaceComponentState)historyReference;

			Collection<HistoricEntry> entries = HistoricEntryUtils.getComponentsInWorkspace(
					state, componentFilter,rtc).values();

			// build component state list
			long date = -1;
			for (HistoricEntry he : entries) {
				result.getComponentStates().add(HistoricEntryUtils.createComponentState(he,rtc));
				if (state.getComponent().getItemId().equals(he.getComponentId())) {
					date = he.getDate();
				}
			}
			
			// No listed entry belonged to the state's own component, so its date comes from that
			// state's own historic entry.
			if (date == -1) {
				HistoricEntry historicEntry = rtc.fetchHistoricEntry(state);
				date = historicEntry.getDate();
			}
			result.setName(rtc.fetchLatest(state.getWorkspace()).getName());
			result.setDate(date);
		} else if (historyReference instanceof IWorkspaceHandle) {
			IWorkspace workspace = rtc.fetchLatest((IWorkspaceHandle)historyReference);
			// Reading the workspace itself is checked first. Per-component access is filtered
			// further down.
			validator.checkReadAccess(workspace, new IComponentHandle[0]);
			result.setName(workspace.getName());
			Date date = workspace.modified();
			if (date != null) {
				result.setDate(date.getTime());
			}
			
			HistoricEntry currentEntry = HistoricEntryUtils.getCurrentState(workspace,rtc);
			
			// When a current state exists, it replaces the workspace handle as the reference, and
			// its date overrides the modified date.
			if (currentEntry != null) {
				WorkspaceComponentState currentState = HistoricEntryUtils.createWorkspaceComponentState(
						currentEntry.getWorkspaceId(), currentEntry.getComponentId(), currentEntry.getIndex());
				result.setHistoryReference(currentState);
				result.setDate(currentEntry.getDate());
			}
			
			// A null filter becomes an empty list.
			List<IComponentHandle> filter = componentFilter != null ? (List<IComponentHandle>) Arrays.asList(componentFilter) : Collections.<IComponentHandle>emptyList();
			
			Collection<ComponentEntry> componentEntries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(workspace, filter, rtc);
			
			// Components are matched by item id, so unreadable components are left out instead of
			// failing the call.
			Set<UUID> accessible = checkPermissions(componentEntries, validator);
			
			for (ComponentEntry entry : componentEntries){
				if(accessible.contains(entry.getComponent().getItemId())){
					result.getComponentStates().add(HistoricEntryUtils.createComponentState(entry));
				}
			}

		} else if (historyReference instanceof IBaselineSetHandle) {
			// The access check also returns the fetched snapshot.
			IBaselineSet snapshot = validator.checkReadAccess((IBaselineSetHandle)historyReference);
			result.setName(snapshot.getName());
			result.setDate(snapshot.getCreationDate().getTime());

			// An empty filter keeps every component.
			Set<UUID> filter = new HashSet<UUID>();
			if (componentFilter != null) {
				for (IComponentHandle handle : componentFilter) {
					filter.add(handle.getItemId());
				}
			}

			// build component state list
			List<IBaselineHandle> baselineHandles = snapshot.getBaselines();
			for (int i = 0; i < baselineHandles.size(); i += 2048) {
				// For 5000 baselines the ranges are [0,2048), [2048,4096) and [4096,5000).
				int end = Math.min(i + 2048, baselineHandles.size());
				List<Baseline> baselines = rtc.fetchLatest(baselineHandles.subList(i, end));
				// Unreadable baselines are dropped without raising an error.
				for (Baseline b : validator.filterForReadAccess(baselines)) {
					if (!filter.isEmpty() && !filter.contains(b.getComponent().getItemId()))
						continue;
					result.getComponentStates().add(HistoricEntryUtils.createComponentState(b));
				}
			}
		} else {
			throw new IllegalArgumentException();
		}

		return result;
	}

	/**
	 * Returns the item ids of the components the validator lets through. Duplicate components
	 * collapse to one id.
	 */
	private Set<UUID> checkPermissions(Collection<ComponentEntry> componentEntries, IScmReadAccessValidator validator) throws TeamRepositoryException {
		List<IComponentHandle> readAccess = new ArrayList<IComponentHandle>(componentEntries.size());
		
		for (ComponentEntry entry : componentEntries) {
			readAccess.add(entry.getComponent());
		}
		
		readAccess = validator.filterForReadAccess(readAccess);

		Set<UUID> accessible = new HashSet<UUID>();
		for (IComponentHandle handle : readAccess) {
			accessible.add(handle.getItemId());
		}
		return accessible;
	}

}
