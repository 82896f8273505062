package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IHistoryReferenceDescription;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntries;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntry;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto2.IncomingLinkDTO;
import com.ibm.team.scm.common.internal.dto2.RelatedArtifactsDTO;
import com.ibm.team.scm.service.internal.gc.GlobalConfigurationUtils;

public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService,
		IScmHistoryValidationService, IScmConfigurationValidationService {

	/**
	 * Get workspace parent folder configuration.
	 * 
	 * @param workspaceHandle
	 * @param monitor
	 * @return true if the project specific workspace parent folder configurationData exists and it is selected. 
	 */
	public  Boolean getWorkspaceParentFolderConfigurationData(final IWorkspaceHandle workspaceHandle, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
	
		IWorkspace workspace		= (IWorkspace) getRepositoryItemServiceForScm().fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
									  
		
		Boolean returned = false;

		// The owner need not be a process area
		IAuditableHandle owner = workspace.getOwner();
		// A null owner also fails this test, so a workspace with no owner or with a
		// non-process-area owner reports false without any process lookup.
		if (!(owner instanceof IProcessAreaHandle))
			return returned;
		
		// The owner is fetched in full because the server process is resolved from the process
		// area item, not from its handle.
		IProcessArea processArea	= (IProcessArea) getRepositoryItemServiceForScm().fetchItem(owner, IRepositoryItemService.COMPLETE);
		IServerProcess serverProcess= ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);
		// A missing project configuration comes back as null and leads straight to the false
		// result, so a project area that never set this option behaves as if it were unselected.
		IProcessConfigurationData configurationData = serverProcess.getProjectConfigurationData("com.ibm.team.scm.service.useWorkspaceParentFolder");
							  
		if (configurationData!=null) {
			IProcessConfigurationElement [] elements = configurationData.getElements();
			for (IProcessConfigurationElement configurationElement:elements) {
				if ("useWorkspaceParentFolder".equals(configurationElement.getName())) {
					String useParentFolderString = configurationElement.getAttribute("selected");
					// A missing or empty "selected" attribute leaves the previous value in place.
					// Any other text goes through the Boolean(String) constructor, which yields
					// true only for "true" in any letter case; every other value gives false. If
					// several "useWorkspaceParentFolder" elements are present, the last one with a
					// non-empty attribute wins.
					if (useParentFolderString!=null && useParentFolderString.length()>0)
						returned = new Boolean(useParentFolderString);
				}
			}
			return returned;
		}

		return returned;
	}


	@Override
	public void addBaselineSetAssociation(
			final IBaselineSetHandle baselineSetHandle,
			final IItemHandle itemHandle,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		
		// Check if handle to baseline set is null
		if (baselineSetHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		// Check if item handle is null
		if (itemHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		// Check the sync times
		checkSyncTimes(syncTimes);


		// Check if writing workspace must be validated
		// NOTE: The fetch also checks the validity of the baseline set handle
		IBaselineSet baselineSet = (IBaselineSet) getRepositoryItemServiceForScm().fetchItem(baselineSetHandle, IRepositoryItemService.COMPLETE);
		
		// If owner is not null, fetch it for validation			
		IWorkspaceHandle owner = baselineSet.getOwner();
		// This stays null when the baseline set has no owner or the owning workspace has been
		// deleted. The permission check then runs against the baseline set alone.
		IWorkspace ownerWorkspace = null;
		if (owner != null) {
			try {
				ownerWorkspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(owner, IRepositoryItemService.COMPLETE);
			} catch (ItemNotFoundException e) {
				// Workspace does not exist anymore, just validate the baseline set
			}
		}
		
		// Validate the baseline set
		checkBaselineSetPermissions(baselineSet, ownerWorkspace);

		// Validate that the item handle exists
		try {
			// A null profile is enough here because only existence matters. Any repository
			// failure, including an item that cannot be found, is rethrown as a bad-argument error
			// so callers see it as invalid input.
			getRepositoryItemServiceForScm().fetchItem(itemHandle, null);
		} catch (TeamRepositoryException e) {
			throw new TeamRepositoryException(new IllegalArgumentException(e));
		}

		// All argument and permission checks run before this point, outside the transaction. The
		// write itself is delegated to the internal service. The mutating calls pass false here,
		// while the read-only fetches pass true.
		runInTransaction(false,
				new AbstractScmService.IScmRunnable() {
					public Object run(IScmService internal,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						internal.addBaselineSetAssociation(baselineSetHandle,
								itemHandle, syncTimes, monitor);
						return null;
					}
				}, monitor);
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean removeBaselineSetAssociation(
			final IBaselineSetHandle baselineSetHandle,
			final IItemHandle itemHandle,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		// Check if handle to baseline set is null
		if (baselineSetHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		// Check if item handle is null
		if (itemHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		// Check the sync times
		checkSyncTimes(syncTimes);

		// Check if writing workspace must be validated
		// NOTE: The fetch also checks the validity of the baseline set handle
		IBaselineSet baselineSet = (IBaselineSet) getRepositoryItemServiceForScm().fetchItem(baselineSetHandle, IRepositoryItemService.COMPLETE);
		
		// If owner is not null, fetch it for validation			
		IWorkspaceHandle owner = baselineSet.getOwner();
		// This follows the same rule as in addBaselineSetAssociation: null when there is no owner
		// or the workspace is gone, and the baseline set is then validated on its own. Unlike the
		// add, the item handle is not fetched to confirm that it exists.
		IWorkspace ownerWorkspace = null;
		if (owner != null) {
			try {
				ownerWorkspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(owner, IRepositoryItemService.COMPLETE);
			} catch (ItemNotFoundException e) {
				// Workspace does not exist anymore, just validate the baseline set
			}
		}
		
		// Validate the baseline set
		checkBaselineSetPermissions(baselineSet, ownerWorkspace);

		// The result of the internal call is returned as a Boolean and unboxed to the primitive
		// return type.
		return (Boolean) runInTransaction(false,
				new AbstractScmService.IScmRunnable() {
					public Boolean run(IScmService internal,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						return internal.removeBaselineSetAssociation(
								baselineSetHandle, itemHandle, syncTimes,
								monitor);
					}
				}, monitor);
	}

	@Override
	public Configuration fetchConfiguration(
			final ServiceConfigurationProvider provider,
			final int flags, final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		return (Configuration) runInTransaction(true,
				new AbstractScmService.IScmRunnable() {
					public Configuration run(IScmService internal,
							IRepositoryProgressMonitorHandle m)
							throws TeamRepositoryException {
						// This cast relies on the internal service object also implementing
						// IScmConfigurationValidationService. No argument validation is done
						// before delegating.
						return ((IScmConfigurationValidationService) internal)
								.fetchConfiguration(provider, flags, m);
					}
				}, monitor);
	}

	/*
	 * FILE SYSTEM SUPPORT
	 */

	@Override
	public void cacheBlameResult(final UUID stateId,
			final IChangeSetHandle[] changeSetHandles,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		runInTransaction(false,
				new AbstractScmService.IScmRunnable() {
					public Object run(IScmService internal,
							IRepositoryProgressMonitorHandle m)
							throws TeamRepositoryException {
						((IScmFsService) internal).cacheBlameResult(stateId,
								changeSetHandles, m);
						return null;
					}
				}, monitor);
	}

	@Override
	public IChangeSetHandle[] fetchBlameResult(final UUID stateId,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		// Check if stateId is null
		if (stateId == null) {
			// Only the state id is checked. The blame lookup is keyed by it alone.
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		return (IChangeSetHandle[]) runInTransaction(true,
				new AbstractScmService.IScmRunnable<IChangeSetHandle[]>() {
					public IChangeSetHandle[] run(IScmService internal,
							IRepositoryProgressMonitorHandle m)
							throws TeamRepositoryException {
						return ((IScmFsService) internal).fetchBlameResult(
								stateId, m);
					}
				}, monitor);
	}

	/*
	 * EXTERNAL LINK SUPPORT
	 */

	@Override
	@Deprecated
	public ExternalLinkEntry[] getLinks(final IVersionableHandle vh,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// Links belong to a particular state of a versionable, so a handle without a state id is
		// rejected as well as a null one.
		if (vh == null || !vh.hasStateId())
			throw new TeamRepositoryException(new IllegalArgumentException());

		return runInTransaction(true,
				new AbstractScmService.IScmRunnable<ExternalLinkEntry[]>() {
					public ExternalLinkEntry[] run(IScmService internal,
							IRepositoryProgressMonitorHandle m)
							throws TeamRepositoryException {
						return internal.getLinks(vh, m);
					}
				}, monitor);
	}

	@Override
	public ExternalLinkEntries[] getLinksInternal(
			final IVersionableHandle[] itemStateHandles, final String[] options,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		// Validate arguments
		if (itemStateHandles == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// Every handle is checked before any work starts, and a single null or state-less entry
		// rejects the whole request. An empty array passes validation. options is not checked and
		// may be null.
		for (IVersionableHandle handle : itemStateHandles) {
			if (handle == null || !handle.hasStateId()) {
				throw new TeamRepositoryException(
						new IllegalArgumentException());
			}
		}

		return runInTransaction(true,
				new AbstractScmService.IScmRunnable<ExternalLinkEntries[]>() {
					public ExternalLinkEntries[] run(IScmService internal,
							IRepositoryProgressMonitorHandle m)
							throws TeamRepositoryException {
						return internal.getLinksInternal(itemStateHandles, options, m);
					}
				}, monitor);
	}

	/*
	 * INCOMING EXTERNAL LINK SUPPORT
	 */
	@Override
	@Deprecated
	public IncomingLinkDTO[] getIncomingLinks(final IVersionableHandle vh, final String gcURL,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// gcURL is required in addition to a state-carrying handle.
		if (vh == null || !vh.hasStateId() || gcURL == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		// The transaction mode is taken from GlobalConfigurationUtils rather than fixed, so it
		// matches what the global configuration calls need.
		return runInTransaction(GlobalConfigurationUtils.getTxModelForGcSDK(),
				new AbstractScmService.IScmRunnable<IncomingLinkDTO[]>() {
					public IncomingLinkDTO[] run(IScmService internal,
							IRepositoryProgressMonitorHandle m)
							throws TeamRepositoryException {
						return internal.getIncomingLinks(vh, gcURL, m);
					}
				}, monitor);
	}
	
	/*
	 * RELATED ARTIFACTS SUPPORT
	 */
	@Override
	public RelatedArtifactsDTO[] getRelatedArtifacts(final IVersionableHandle[] itemStateHandles, final String gcURL,
			final String[] options, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Validate arguments
		if (itemStateHandles == null || options == null) {
			// Unlike getLinksInternal, options must be non-null here. gcURL is passed through
			// without a check.
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// As with the link lookup, one bad handle fails the whole request, and an empty array is
		// accepted.
		for (IVersionableHandle handle : itemStateHandles) {
			if (handle == null || !handle.hasStateId()) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}

		return runInTransaction(GlobalConfigurationUtils.getTxModelForGcSDK(),
			new AbstractScmService.IScmRunnable<RelatedArtifactsDTO[]>() {
				public RelatedArtifactsDTO[] run(IScmService internal, IRepositoryProgressMonitorHandle m) throws TeamRepositoryException {
		  		return internal.getRelatedArtifacts(itemStateHandles, gcURL, options, monitor);
				}
			}, monitor);
	}

	/*
	 * HISTORY SUPPORT
	 */

	@Override
	public IHistoryReferenceDescription getHistoryDescription(
			final IHistoryReference historyReference,
			final IComponentHandle[] componentFilter,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// historyReference and componentFilter are passed on as given, with no null checks at this
		// level.
		return (IHistoryReferenceDescription) runInTransaction(true,
				new AbstractScmService.IScmRunnable<IHistoryReferenceDescription>() {
					public IHistoryReferenceDescription run(
							IScmService internal,
							IRepositoryProgressMonitorHandle m)
							throws TeamRepositoryException {
						return internal.getHistoryDescription(historyReference,
								componentFilter, monitor);
					}
				}, monitor);
	}

}
