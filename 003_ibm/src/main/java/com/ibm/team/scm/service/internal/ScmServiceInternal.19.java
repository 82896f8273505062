package com.ibm.team.scm.service.internal;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.rtc.common.service.util.ServiceUtils;
import com.ibm.team.scm.common.HierarchicalComponentsChangeNotPermittedException;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.dto.ConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntries;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntry;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.dto2.IncomingLinkDTO;
import com.ibm.team.scm.common.internal.dto2.OslcFileLinkDTO;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.gc.GCUriUtils;
import com.ibm.team.scm.common.internal.util.FileLinkTypes;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.StateId;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.sdk.IScmLinkQueryService;
import com.ibm.team.scm.service.internal.db.metadata.versionable.StateCacheData;
import com.ibm.team.scm.service.internal.db.metadata.versionable.StateCacheTableHelper;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;
import com.ibm.team.scm.service.internal.utils.ExtendAttributesOperationsUtil;
import com.ibm.team.scm.service.internal.utils.IScmServiceGetter;
import com.ibm.team.scm.service.internal.utils.ScmServiceUtils;
import com.ibm.team.scm.service.internal.utils.UriUtils;
import com.ibm.team.scm.service.internal.utils.VersionableUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {
	
	private final ScmTransactionContext rtc;
	
	private void assertNoHierarchicalComponentsChange(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, List<? extends IVersionableHandle> toCheck) throws TeamRepositoryException {
		if (SubcomponentUtils.hasSubcomponentFile(workspaceHandle, componentHandle, toCheck, rtc)) {
			throw new HierarchicalComponentsChangeNotPermittedException(""); //$NON-NLS-1$
		}
	}
	
	@Override
	public Boolean getWorkspaceParentFolderConfigurationData(IWorkspaceHandle workspaceHandle, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void addBaselineSetAssociation(IBaselineSetHandle baselineSetHandle, IItemHandle itemHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		BaselineSet baselineSet = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineSetHandle);
		baselineSet = (BaselineSet) rtc.getWorkingCopy(baselineSet);
		baselineSet.addAssociatedItem(itemHandle);
		ValidationUtils.checkPropertyConstraints(baselineSet);
	}
	
	@Override
	public boolean removeBaselineSetAssociation(IBaselineSetHandle baselineSetHandle, IItemHandle itemHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		BaselineSet baselineSet = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineSetHandle);
		baselineSet = (BaselineSet) rtc.getWorkingCopy(baselineSet);
		return baselineSet.removeAssociatedItem(itemHandle);
	}

	@Override
	public Configuration fetchConfiguration(ServiceConfigurationProvider provider, int flags, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		ConfigurationHandle configurationHandle = getConfigurationHandle(provider);
		if (configurationHandle == null) {
			throw new ItemNotFoundException("No configuration found for provide parameters");
		}
		Configuration configuration = (Configuration) this.rtc.fetchLatest(configurationHandle);
		if (configuration == null){
			throw new ItemNotFoundException(NLS.bind("No configuration found for configuration with id = {0}", configurationHandle.getItemId().getUuidValue()));
		}
		// bit 1: validate that the selections form a single tree
		if ((flags & 1) != 0) {
			Map<UUID, StateSelection> selections = new HashMap<>();
			Map<UUID, Map<String, StateSelection>> childSelections = new HashMap<>();
			List<StateSelection> rootSelections = new ArrayList<>();
			for (Iterator iter = configuration.getSelections().iterator(); iter.hasNext();) {
				Object o = iter.next();
				if (o instanceof StateSelection) {
					StateSelection ss = (StateSelection)o;
					selections.put(ss.getItem().getItemId(), ss);
					if (ss.getParent() == null) {
						rootSelections.add(ss);
					} else {
						Map<String, StateSelection> map = childSelections.get(ss.getParent());
						if (map == null) {
							map = new HashMap<>();
							childSelections.put(ss.getParent(), map);
						}
						StateSelection oldSelection = map.put(ss.getName(), ss);
						if (oldSelection != null) {
							throw new TeamRepositoryException(NLS.bind("Parent {1} in configuration {0} has multiple children items {2} and {3} named {4}",
									new String[] { configurationHandle.getItemId().getUuidValue(), ss.getParent().getUuidValue(), oldSelection.getItem().getItemId().getUuidValue(),
											ss.getItem().getItemId().getUuidValue(), ss.getName() }));
						}
					}
				}
			}
			if (rootSelections.size() == 0) {
				throw new TeamRepositoryException(NLS.bind("Configuration {0} has no root item", configurationHandle.getItemId().getUuidValue()));
			}
			if (rootSelections.size() > 1) {
				String ids = getItemIdStringList(selections.values());
				throw new TeamRepositoryException(NLS.bind("Configuration {0} has multiple root items", configurationHandle.getItemId().getUuidValue(), ids));
			}
			StateSelection ss = rootSelections.get(0);
			validateStateSelection(selections, childSelections, ss);
			if (!selections.isEmpty()) {
				String ids = getItemIdStringList(selections.values());
				throw new TeamRepositoryException(NLS.bind("Configuration {0} contains orphaned state selections for items with ids {1}",
						configurationHandle.getItemId().getUuidValue(), ids));
			}
			return configuration;
		} else {
			return configuration;
		}
	}

	private String getItemIdStringList(Collection<StateSelection> selections) {
		StringBuffer buffer = new StringBuffer();
		int commaCount = selections.size() - 1;
		for (Iterator<StateSelection> iter = selections.iterator(); iter.hasNext();) {
			StateSelection stateSelection = iter.next();
			buffer.append(stateSelection.getItem().getItemId().getUuidValue());
			if (commaCount-- > 0) {
				buffer.append(", "); //$NON-NLS-1$
			}
		}
		return buffer.toString();
	}
	
	private void validateStateSelection(Map<UUID, StateSelection> selections, Map<UUID, Map<String, StateSelection>> childSelections, StateSelection ss) {
		selections.remove(ss.getItem().getItemId());
		Map<String, StateSelection> map = childSelections.get(ss.getItem().getItemId());
		if (map != null) {
			for (Iterator<StateSelection> iter = map.values().iterator(); iter.hasNext();) {
				StateSelection child = iter.next();
				validateStateSelection(selections, childSelections, child);
			}
		}
	}
	
	private ConfigurationHandle getConfigurationHandle(ServiceConfigurationProvider provider) throws TeamRepositoryException {
		ConfigurationProvider configurationProvider = (ConfigurationProvider) provider;
		if (configurationProvider != null) {
			WorkspaceComponentPair wcp = configurationProvider.getWorkspaceComponentPair();
			if (wcp != null) {
				IWorkspaceHandle workspaceHandle = wcp.getWorkspace();
				IComponentHandle componentHandle = wcp.getComponent();
				ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, new IComponentHandle[0]);
				ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(componentHandle);
				return rtc.getConfigForComponentEntry(workspaceHandle, componentHandle);
			} else if (configurationProvider.getBaseline() != null) {
				ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(configurationProvider.getBaseline());
				return retrieveOrBuildConfigHandleFromBaseline(configurationProvider.getBaseline());
			} else if (configurationProvider.getConfiguration() != null) {
				return configurationProvider.getConfiguration();
			}
		}
		return null;
	}
	
	@Override
	public void cacheBlameResult(UUID stateId, IChangeSetHandle[] changeSetHandles, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		StateCacheTableHelper helper = new StateCacheTableHelper(rtc);
		StateCacheData[] result = helper.queryForBlameData(new UUID[] { stateId });
		if (result[0] != null) {
			return;
		}
		helper.addBlame(stateId, changeSetHandles);
	}
	
	@Override
	public IChangeSetHandle[] fetchBlameResult(UUID stateId, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		StateCacheTableHelper helper = new StateCacheTableHelper(rtc);
		StateCacheData[] result = helper.queryForBlameData(new UUID[] { stateId });
		if (result[0] != null) {
			return result[0].getBlame();
		}
		return null;
	}
	
	@Override
	public ExternalLinkEntry[] getLinks(IVersionableHandle vh, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		Collection<ILink> links = ExtendAttributesOperationsUtil.getLinks(vh, rtc, true);
		return createExternalLinkEntryArray(links);
	}

	@Override
	public ExternalLinkEntries[] getLinksInternal(IVersionableHandle[] itemStateHandles, String[] optionsArray, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		Map<StateId<IVersionable>, Collection<ILink>> linkData = ExtendAttributesOperationsUtil.getLinks(Arrays.asList(itemStateHandles), rtc, true);
		ExternalLinkEntries[] result = new ExternalLinkEntries[itemStateHandles.length];
		int i = 0;
		for(IVersionableHandle h : itemStateHandles) {
			StateId<IVersionable> key = new StateId<>(h);
			Collection<ILink> links = linkData.get(key);
			ExternalLinkEntries entries = ScmDtoFactory.eINSTANCE.createExternalLinkEntries();
			entries.getLinks().addAll(Arrays.asList(createExternalLinkEntryArray(links)));
			result[i++] = entries;
		}
		return result;
	}
	
	private ExternalLinkEntry[] createExternalLinkEntryArray(Collection<ILink> links) {
		if (links != null && !links.isEmpty()) {
			Collection<ExternalLinkEntry> linkInfo = NewCollection.arrayList();
			for (ILink link : links) {
				if (link.getTargetRef().isURIReference()) {
					ExternalLinkEntry linkEntry = ScmDtoFactory.eINSTANCE.createExternalLinkEntry();
					linkEntry.setType(link.getLinkTypeId());
					linkEntry.setToLink(((IURIReference) link.getTargetRef()).getURI().toString());
					linkInfo.add(linkEntry);
				}
			}
			return linkInfo.toArray(new ExternalLinkEntry[linkInfo.size()]);
		} else {
			return new ExternalLinkEntry[0];
		}
	}
	
	private Collection<IncomingLinkDTO> toIncomingLinkDTO(IScmLinkQueryService.ILinkQueryResults queryResults, URI targetUri) {
		Collection<IncomingLinkDTO> linkIncoming = NewCollection.arrayList();
		
		if (queryResults != null && queryResults.getRelatedObjects(targetUri) != null) {
			for (Map.Entry<IScmLinkQueryService.IRelationshipInfo, Collection<URI>> entry : queryResults.getRelatedObjects(targetUri).entrySet()) {
				IScmLinkQueryService.IRelationshipInfo relationship = entry.getKey();
				for (URI sourceUri : entry.getValue()) {
					IncomingLinkDTO linkEntry = ScmDto2Factory.eINSTANCE.createIncomingLinkDTO();
					linkEntry.setDisplayLabel(relationship.getRelationshipDisplayName());
					linkEntry.setSourceURI(sourceUri.toASCIIString());
					linkEntry.setIconURI(relationship.getRelationshipIcon().toASCIIString());
					linkIncoming.add(linkEntry);
				}
			}
		}
		
		return linkIncoming;
	}

	private Collection<IncomingLinkDTO> getLocalIncomingLinks(URI targetUri, URI gcUri, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		URI[] targets = new URI[] { targetUri };
		IScmServiceGetter serviceGetter = ScmServiceUtils.getter((AbstractScmService) rtc.getServiceCalled());
		IScmLinkQueryService.ILinkQueryResults queryResults = VersionableUtils.queryLocalIncomingLinks(targets, gcUri, serviceGetter);
		return toIncomingLinkDTO(queryResults, targetUri);
	}

	private Collection<IncomingLinkDTO> getRemoteIncomingLinks(URI targetUri, URI gcUri, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		IScmLinkQueryService scmLinkQueryService = (IScmLinkQueryService) rtc.service(IScmLinkQueryService.class);
		URI[] targets = new URI[] {targetUri};
		IScmLinkQueryService.ILinkQueryResults queryResults = scmLinkQueryService.queryForLinks(targets, gcUri);
		return toIncomingLinkDTO(queryResults, targetUri);
	}
	
	private Map<IScmLinkQueryService.IRelationshipInfo, Collection<URI>> mergeIncomingLinks(
			Map<IScmLinkQueryService.IRelationshipInfo, Collection<URI>> links1,
			Map<IScmLinkQueryService.IRelationshipInfo, Collection<URI>> links2) {
		
		Map<IScmLinkQueryService.IRelationshipInfo, Collection<URI>> mergedLinks = NewCollection.hashMap(links1);
		for (Map.Entry<IScmLinkQueryService.IRelationshipInfo, Collection<URI>> links2Entry : links2.entrySet()) {
			IScmLinkQueryService.IRelationshipInfo relationshipInfo = links2Entry.getKey();
			Collection<URI> allRelatedObjs = links2Entry.getValue();
			if (mergedLinks.containsKey(relationshipInfo)) {
				allRelatedObjs = NewCollection.hashSet(allRelatedObjs);
				allRelatedObjs.addAll(mergedLinks.get(relationshipInfo));
			}
			mergedLinks.put(relationshipInfo, allRelatedObjs);
		}
		return mergedLinks;
	}

	private Map<IVersionableHandle, Map<IScmLinkQueryService.IRelationshipInfo, Collection<URI>>> getIncomingLinksInternal(
			Collection<? extends IVersionableHandle> vhs, URI gcUri, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

		Map<IVersionableHandle, URI> targetURLMap = NewCollection.hashMap();
		IScmServiceGetter serviceGetter = ScmServiceUtils.getter((AbstractScmService) rtc.getServiceCalled());
		IServerDescriptionService service = (IServerDescriptionService) serviceGetter.getService(IServerDescriptionService.class);

		for (IVersionableHandle handle : vhs) {
			targetURLMap.put(handle, VersionableUtils.getConceptResourceUri(service, handle));
		}

		URI[] targetURLs = targetURLMap.values().toArray(new URI[0]);
		IScmLinkQueryService.ILinkQueryResults localIncommingLinks = VersionableUtils.queryLocalIncomingLinks(targetURLs, gcUri, serviceGetter);

		IScmLinkQueryService scmLinkQueryService = (IScmLinkQueryService) rtc.service(IScmLinkQueryService.class);
		IScmLinkQueryService.ILinkQueryResults remoteIncommingLinks = scmLinkQueryService.queryForLinks(targetURLs, gcUri);

		Map<IVersionableHandle, Map<IScmLinkQueryService.IRelationshipInfo, Collection<URI>>> allIncomingLinks = NewCollection.hashMap();

		for (IVersionableHandle handle : vhs) {
			URI targetURL = targetURLMap.get(handle);

			boolean hasLocalLinks = localIncommingLinks != null && localIncommingLinks.getRelatedObjects(targetURL) != null;
			boolean hasRemoteLinks = remoteIncommingLinks != null && remoteIncommingLinks.getRelatedObjects(targetURL) != null;

			if (hasLocalLinks || hasRemoteLinks) {
				if (!hasRemoteLinks) {
					allIncomingLinks.put(handle, localIncommingLinks.getRelatedObjects(targetURL));
				} else if (!hasLocalLinks) {
					allIncomingLinks.put(handle, remoteIncommingLinks.getRelatedObjects(targetURL));
				} else {
					allIncomingLinks.put(handle, mergeIncomingLinks(localIncommingLinks.getRelatedObjects(targetURL), remoteIncommingLinks.getRelatedObjects(targetURL)));
				}
			}
		}

		return allIncomingLinks;
	}

	@Override
	public IncomingLinkDTO[] getIncomingLinks(IVersionableHandle vh, String gcURL, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		IServerDescriptionService service = (IServerDescriptionService) ServiceUtils.getter((AbstractScmService) rtc.getServiceCalled()).getService(IServerDescriptionService.class);
		URI targetUri = VersionableUtils.getConceptResourceUri(service, vh);
		URI gcUri = GCUriUtils.optionalUri(gcURL);

		Collection<IncomingLinkDTO> localIncomingLinks = getLocalIncomingLinks(targetUri, gcUri, monitor);
		Collection<IncomingLinkDTO> remoteIncomingLinks = getRemoteIncomingLinks(targetUri, gcUri, monitor);
		localIncomingLinks.addAll(remoteIncomingLinks);

		return localIncomingLinks.toArray(new IncomingLinkDTO[localIncomingLinks.size()]);
	}

	private OslcFileLinkDTO createOslcFileLinkDTOFromILink(ILink link, String gcURL) throws TeamRepositoryException {
		if (link.getTargetRef().isURIReference()) {
			
			URI relatedArtifactConceptUri = ((IURIReference) link.getTargetRef()).getURI();
			
			OslcFileLinkDTO linkEntry = ScmDto2Factory.eINSTANCE.createOslcFileLinkDTO();
			linkEntry.setIsOutgoingLink(true);
			
			FileLinkTypes.FileLinkTypeInfo linkTypeInfo = (FileLinkTypes.FileLinkTypeInfo) FileLinkTypes.getSupportedLinkTypes().get(link.getLinkTypeId());
			if (linkTypeInfo != null) {
				linkEntry.setOslcRelationshipUri(linkTypeInfo.getOslcPropertyUri().toString());
				linkEntry.setRelationshipDisplayName(linkTypeInfo.getLabel());
				IServerDescriptionService serverDescriptionService = (IServerDescriptionService) ServiceUtils.getter((AbstractScmService) rtc.getServiceCalled()).getService(IServerDescriptionService.class);
				URI iconUri = linkTypeInfo.getPublicIconUrl(UriUtils.getPublicRepositoryURL(serverDescriptionService));
				linkEntry.setRelationshipIcon(iconUri==null ? null : iconUri.toString());
			} else {
				linkEntry.setOslcRelationshipUri(link.getLinkTypeId());
				linkEntry.setRelationshipDisplayName(link.getLinkTypeId());
				linkEntry.setRelationshipIcon(null);
			}
			
			URI gcUri = GCUriUtils.optionalUri(gcURL);
			linkEntry.setRelatedArtifactUrl(GCUriUtils.makeGCQualifiedUri(relatedArtifactConceptUri, gcUri).toString());

			return linkEntry;
		}
		return null;
	}
}
