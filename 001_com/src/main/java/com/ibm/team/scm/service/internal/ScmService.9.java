package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchParameter;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchResult;
import com.ibm.team.scm.common.internal.dto.ComponentizedFolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.HistoryProvider;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.process.ModifyStreamOperationData;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.common.process.RunnableAdvisableOperation;
import com.ibm.team.scm.service.internal.process.ServerAdvisableOperation;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class ScmService extends AbstractScmService implements
		IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {

	public void removeBaselineSet(final IWorkspaceHandle workspaceHandle,
			final IBaselineSetHandle baselineSet, final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		if (workspaceHandle == null || baselineSet == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		// check sync times
		checkSyncTimes(syncTimes);

		// Only the workspace owner or the baseline set creator can modify a workspace
		IWorkspace ws = null;
		// A missing workspace is not an error here; it leaves ws null so the baseline set creator
		// check below decides instead.
		try {
			ws = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(
					workspaceHandle, IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException ge) {
			// Ignore

		}
		// With no workspace to check against, the creator of the baseline set may remove it;
		// anyone else must hold the JazzAdmins permission or the call fails.
		if (ws == null) { // workspace not found: check the baseline set creator
			IBaselineSet bs = (IBaselineSet) getRepositoryItemServiceForScm()
					.fetchItem(baselineSet, IRepositoryItemService.COMPLETE);		
			if (!getAuthenticatedContributor().sameItemId(
					bs.getCreator())) {
					// The current user is not the creator of the baseline set
				getPermissionService().assertPermissionWithMessage("JazzAdmins", Messages.getString("ScmService.37")); //$NON-NLS-1$
			}
		} else { // workspace exists: check the snapshot delete permission
			// The override lets the workspace owner pass the process check on a workspace they
			// own.
			WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(
					this, workspaceHandle, getAuthenticatedContributor());
			assertAllPermissions(workspaceHandle, null,
					"com.ibm.team.scm.server.modifySnapshot", //$NON-NLS-1$
					new String[] { "delete" }, //$NON-NLS-1$
					new String[] {}, null, override);
		}

		// Permission checks run before the transaction, so a refused caller never opens a write
		// transaction.
		runInTransaction(false, new IScmRunnable() {
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				internal.removeBaselineSet(workspaceHandle, baselineSet,
						syncTimes, monitor);
				return null;
			}
		}, monitor);
	}

	public IBaselineSetHandle[] getBaselineSets(final IWorkspaceHandle handle,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (handle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		checkSyncTimes(syncTimes);

		return (IBaselineSetHandle[]) runInTransaction(true,
				new IScmRunnable() {
					public Object run(IScmService internal,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						IBaselineSetHandle[] result = internal.getBaselineSets(
								handle, syncTimes, monitor);
						return result;
					}
				}, monitor);
	}

	public IBaselineSet addBaselineSet(final IWorkspaceHandle workspaceHandle,
			final IBaselineSetHandle baselineSetHandle, final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle repoMonitor)
			throws TeamRepositoryException {

		if (workspaceHandle == null || baselineSetHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		// check sync times
		checkSyncTimes(syncTimes);

		IBaselineSet baselineSet = (IBaselineSet) getRepositoryItemServiceForScm()
				.fetchItem(baselineSetHandle, IRepositoryItemService.COMPLETE);
		IWorkspace newOwner = (IWorkspace) getRepositoryItemServiceForScm()
				.fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
	
		// Determine the current owner of the baseline set
		IWorkspace currentOwner = null;

		// A baseline set whose owning workspace no longer exists keeps currentOwner null, which
		// sends the check to the creator/JazzAdmins branch.
		try {
			currentOwner = (IWorkspace) getRepositoryItemServiceForScm()
				.fetchItem(baselineSet.getOwner(), IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException ge) {
			// Ignore: null workspace will be interpreted as a non-existing workspace
		}
		
		if (currentOwner == null) { 
			if (!getAuthenticatedContributor().sameItemId(
					baselineSet.getCreator())) {
					// The current user is not the creator of the baseline set
				getPermissionService().assertPermissionWithMessage("JazzAdmins", Messages.getString("ScmService.34")); //$NON-NLS-1$
			}
		}  else {
			IWorkspaceHandle sourceArea = null;
			IProcessArea targetArea = null;
			String[] sourceActionsIds = { "modify/stream/snapshots" }; //$NON-NLS-1$
			String[] targetActionsIds = { "modify/stream/snapshots" }; //$NON-NLS-1$
			
			// Which side is checked depends on the owner kinds: stream to stream checks the new
			// stream as source and the current stream's owning process area as target; a move
			// involving a workspace validates workspace ownership and checks only the stream side;
			// workspace to workspace validates ownership of both and skips the process permission.
			if(currentOwner.isStream() && newOwner.isStream()) {
				sourceArea = workspaceHandle;
				// The current stream's owner is fetched as a process area and used as the
				// permission target.
				targetArea = (IProcessArea) getRepositoryItemServiceForScm()
						.fetchItem(currentOwner.getOwner(), IRepositoryItemService.COMPLETE);
			} else if (currentOwner.isStream() && !newOwner.isStream()) {
				new WorkspaceOwnershipProcessOverride(this, newOwner, getAuthenticatedContributor()).validateAndThrow();	
				sourceArea = currentOwner;
			} else if (!currentOwner.isStream() && newOwner.isStream()) {
				new WorkspaceOwnershipProcessOverride(this, currentOwner, getAuthenticatedContributor()).validateAndThrow();	
				sourceArea = newOwner;
			} else {
				new WorkspaceOwnershipProcessOverride(this, newOwner, getAuthenticatedContributor()).validateAndThrow();
				new WorkspaceOwnershipProcessOverride(this, currentOwner, getAuthenticatedContributor()).validateAndThrow();
			}
			
			// sourceArea stays null only in the workspace-to-workspace case, where ownership
			// checks alone apply.
			if(sourceArea != null) {
				assertAllPermissions(sourceArea, targetArea, "com.ibm.team.scm.server.modifyStream", //$NON-NLS-1$
					sourceActionsIds, targetActionsIds, null, null);
			}
		}
		
		// One-element array so the anonymous runnable can hand its result back; it stays null if
		// the block never runs.
		final IBaselineSet[] finalResult = new IBaselineSet[1];
		RepositoryRunnable block = new RepositoryRunnable() {

			@SuppressWarnings("unchecked")
			public Object run(IProgressMonitor monitor)
					throws TeamRepositoryException {
				finalResult[0] = (IBaselineSet) runInTransaction(false,
						new AbstractScmService.IScmRunnable() {
							public Object run(IScmService internal,
									IRepositoryProgressMonitorHandle repoMonitor)
									throws TeamRepositoryException {
								IBaselineSet result = internal.addBaselineSet(
										workspaceHandle, baselineSetHandle,
										syncTimes, repoMonitor);
								// The result is wrapped so the item returned reflects its state
								// after the save.
								return new ItemCurrentAfterSave(result);
							}
						}, repoMonitor);
				// The real result travels through finalResult; the block's own return value is
				// unused.
				return null;
			}
		};
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		IRepositoryItemService itemService = getRepositoryItemServiceForScm();
		IContributorHandle authenticatedContributor = getAuthenticatedContributor();		
		
		// Only if the new owner is a stream, add the operation data
		ModifyStreamOperationData opData = null;
		// Operation data is built only for stream targets, so advisors see null when the new owner
		// is a workspace.
		if(newOwner.isStream()) {
			// The operation kind passed here is the fixed value 8 as it stands.
			opData = new ModifyStreamOperationData(newOwner, 8);
			opData.setAddedBaselineSetName(baselineSet.getName());
		}
		
		RunnableAdvisableOperation operation = new ServerAdvisableOperation(
				this, processService, itemService,
				(IScmQueryService)getService(IScmQueryService.class), authenticatedContributor,
				"com.ibm.team.scm.server.modifyStream", opData, newOwner); //$NON-NLS-1$
		operation.setAction(new String[] { "modify/stream/snapshots" }); //$NON-NLS-1$
		operation.setBlock(block);
		operation.setProcessOverride(new WorkspaceOwnershipProcessOverride(
				this, newOwner, authenticatedContributor));
		// Runs the add inside the process framework, so advisors and participants for modifyStream
		// can veto or follow it; finalResult[0] is filled only if the block executed.
		operation.processExec(false, null);

		return finalResult[0];
	}

	public IVersionable fetchState(
			final IVersionableHandle itemStateHandle, final String[] properties,
			final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		return (IVersionable) runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return internal.fetchState(itemStateHandle, properties,
						monitor);
			}
		}, monitor);
	}

	public IVersionable[] fetchStates(
			final IVersionableHandle[] itemStateHandles,
			final String[] properties, final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// Unlike most methods here, a null or empty array fails with an unchecked
		// IllegalArgumentException rather than a TeamRepositoryException.
		if (itemStateHandles == null || itemStateHandles.length == 0)
			throw new IllegalArgumentException(
					"State handles should not be null or empty"); //$NON-NLS-1$

		// fetchStates is not transactional
		return getScmItemService().fetchStates(itemStateHandles, properties);
	}

	public IVersionable[] configurationFetch(
			final ServiceConfigurationProvider configProvider,
			final IVersionableHandle[] versionableItemHandles,
			final String[] properties, final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {


		// checkValidity also asserts the read-access license, so an invalid or unlicensed provider
		// is refused before any fetch.
		if (configProvider == null
				|| !checkValidity(configProvider)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		} 

		if (versionableItemHandles == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		// At most 2048 handles per call; 2048 passes, 2049 is rejected.
		if (versionableItemHandles.length > 2048) {
			String msg = "Item handle array cannot exceed %s elements."; //$NON-NLS-1$
			throw new TeamRepositoryException(new IllegalArgumentException(
					String.format(msg, 2048)));
		}
		// Every handle must be non-null; one null entry rejects the whole request.
		for (int i = 0; i < versionableItemHandles.length; i++) {
			if (versionableItemHandles[i] == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
		}

		checkSyncTimes(syncTimes);

		Object finalResult = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				IVersionable[] result = internal.configurationFetch(
						configProvider, versionableItemHandles, properties,
						syncTimes, monitor);
				return result;
			}
		}, monitor);
		return (IVersionable[]) finalResult;
	}

	public ComponentizedFetchResult[] configurationBatchFetch(
			final ServiceConfigurationProvider[] configProviders,
			final ComponentizedFetchParameter[] toFetch,
			final String[] properties, final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		if (configProviders == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		for (ServiceConfigurationProvider config : configProviders) {
			if (config == null || !checkValidity(config)) {
				throw new TeamRepositoryException(
						new IllegalArgumentException());
			}
		}

		if (toFetch == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		// Providers and parameters are paired by index, so both arrays must be the same length.
		if (toFetch.length != configProviders.length)
			throw new TeamRepositoryException(new IllegalArgumentException());

		// The 2048 limit applies to the sum over all parameters, e.g. three parameters with 1000,
		// 1000 and 49 handles total 2049 and are rejected.
		int totalSize = 0;
		for (ComponentizedFetchParameter parm : toFetch) {
			if (parm == null)
				throw new TeamRepositoryException(
						new IllegalArgumentException());

			// The list is raw, so each element is checked to be a versionable handle before the
			// transaction casts it.
			List handles = parm.getHandles();
			for (Object h : handles) {
				if (h == null) {
					throw new TeamRepositoryException(
							new IllegalArgumentException());
				}
				if (!(h instanceof IVersionableHandle)) {
					throw new TeamRepositoryException(
							new IllegalArgumentException());
				}
			}
			totalSize += handles.size();
		}

		if (totalSize > 2048) {
			String msg = "Item handle array cannot exceed %s elements."; //$NON-NLS-1$
			throw new TeamRepositoryException(new IllegalArgumentException(
					String.format(msg, 2048)));
		}

		checkSyncTimes(syncTimes);

		return (ComponentizedFetchResult[]) runInTransaction(true,
				new IScmRunnable<ComponentizedFetchResult[]>() {
					public ComponentizedFetchResult[] run(IScmService internal,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						return internal.configurationBatchFetch(configProviders,
								toFetch, properties, syncTimes, monitor);
					}
				}, monitor);
	}

	public ComponentizedFolderEntryReport[] configurationBatchChildEntriesForRoot(
			final IWorkspaceHandle workspace,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		checkSyncTimes(syncTimes);

		return runInTransaction(true, new IScmRunnable<ComponentizedFolderEntryReport[]>() {

			public ComponentizedFolderEntryReport[] run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return internal.configurationBatchChildEntriesForRoot(
						workspace, syncTimes, monitor);
			}
		}, monitor);
	}

	
	public IFolder configurationRootFolder(final ServiceConfigurationProvider configProvider,
			final String[] properties, final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		if (configProvider == null
				|| !checkValidity(configProvider)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		// check sync times
		checkSyncTimes(syncTimes);

		Object root = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return internal.configurationRootFolder(configProvider, properties,
						syncTimes, monitor);
			}

		}, monitor);
		return (IFolder) root;
	}

	public IAncestorReport[] configurationDetermineAncestorsInHistory(
			final ServiceConfigurationProvider configProvider,
			final IVersionableHandle[] versionableItemHandles,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		// Only providers with no configuration set are accepted here; a provider carrying a
		// configuration is rejected.
		if (configProvider == null
				|| !checkValidity(configProvider)
				|| ((ConfigurationProvider)configProvider).getConfiguration() != null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		} 

		if (versionableItemHandles == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		// Same 2048-handle cap as configurationFetch, but the message comes from the localized
		// bundle.
		if (versionableItemHandles.length > 2048) {
			throw new TeamRepositoryException(
					NLS.bind(
							Messages.getString("ScmService.45"), 2048), //$NON-NLS-1$
					new IllegalArgumentException());
		}
		for (int i = 0; i < versionableItemHandles.length; i++) {
			if (versionableItemHandles[i] == null) {
				throw new TeamRepositoryException(
						new IllegalArgumentException());
			}
		}

		checkSyncTimes(syncTimes);

		Object finalResult = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				IAncestorReport[] result = internal
						.configurationDetermineAncestorsInHistory(configProvider, versionableItemHandles,
								syncTimes, monitor);
				return result;
			}
		}, monitor);
		return (IAncestorReport[]) finalResult;
	}
	
	/**
	 * Returns false for any provider not of the concrete ConfigurationProvider type; for one that
	 * is, the read-access license is asserted first, which throws rather than returning false when
	 * missing.
	 */
	private boolean checkValidity(ServiceConfigurationProvider configProvider)
		throws TeamRepositoryException {
		
		if(!(configProvider instanceof ConfigurationProvider))
			return false;
		
		assertLicense("com.ibm.team.scm.readaccess.general"); //$NON-NLS-1$
		return ((ConfigurationProvider)configProvider).isValid();
	}

	/**
	 * Same rule as the configuration variant, for history providers.
	 */
	private boolean checkValidity(ServiceHistoryProvider historyProvider)
		throws TeamRepositoryException {
		
		if(!(historyProvider instanceof HistoryProvider))
			return false;
		
		assertLicense("com.ibm.team.scm.readaccess.general"); //$NON-NLS-1$
		return ((HistoryProvider)historyProvider).isValid();
	}
	
	
	public ChangeHistoryEntry[] getRelatedChangeEntries(final ServiceHistoryProvider historyProvider,
			final IChangeSetHandle cs,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
			
		// Also asserts the read-access license through checkValidity.
		if (historyProvider == null || !checkValidity(historyProvider)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		} 

		if (cs == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);

		Object finalResult = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				ChangeHistoryEntry[] result = internal.getRelatedChangeEntries(historyProvider, 
						cs, syncTimes, monitor);
				return result;
			}
		}, monitor);
		return (ChangeHistoryEntry[]) finalResult;
	}
	
	/**
	 * Delegates to updateComponents as a single add operation, never forced.
	 */
	public WorkspaceUpdateReportResult addComponent(final IWorkspaceHandle workspaceHandle,  
			final IComponentHandle component,  
	        final boolean produceDetailedReport,  
	        final WorkspaceRefreshParameter currentState,  
	        final ISynchronizationTimes[] syncTimes,  
	        final IRepositoryProgressMonitorHandle monitor)
                throws TeamRepositoryException {

		final IComponentOpDescriptor desc = IComponentOpDescriptor.FACTORY.addComponent(component, produceDetailedReport);

		// Passing false for force means conflicts are not overridden.
		return updateComponents(workspaceHandle, null, new IComponentOpDescriptor[] {desc}, false, currentState, syncTimes, monitor);
	}

	/**
	 * The force flag is passed through, unlike the add variants.
	 */
	public WorkspaceUpdateReportResult replaceComponent(final IWorkspaceHandle workspaceHandle,
			final IComponentHandle component, final IContextHandle seed, 
	        final boolean produceDetailedReports, final boolean force,
	        final WorkspaceRefreshParameter currentState,
	        final ISynchronizationTimes[] syncTimes,
	        final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
	
		final IComponentOpDescriptor desc = IComponentOpDescriptor.FACTORY.replaceComponent(component, seed,
				produceDetailedReports);

		return updateComponents(workspaceHandle, null, new IComponentOpDescriptor[] {desc}, force, currentState, syncTimes, monitor);
	}

	/**
	 * Adds the component with its state taken from sourceWorkspace; like addComponent it never
	 * forces.
	 */
	public WorkspaceUpdateReportResult addComponentFromWorkspace(final IWorkspaceHandle workspaceHandle,  
			final IComponentHandle component, 
	        final IWorkspaceHandle sourceWorkspace, 
	        final boolean produceDetailedReport,  
	        final WorkspaceRefreshParameter currentState,  
	        final ISynchronizationTimes[] syncTimes,  
	        final IRepositoryProgressMonitorHandle monitor)
                throws TeamRepositoryException {
                    
		final IComponentOpDescriptor desc = IComponentOpDescriptor.FACTORY.addComponent(component, sourceWorkspace, produceDetailedReport);

		return updateComponents(workspaceHandle, null, new IComponentOpDescriptor[] {desc}, false, currentState, syncTimes, monitor);
	}

}
