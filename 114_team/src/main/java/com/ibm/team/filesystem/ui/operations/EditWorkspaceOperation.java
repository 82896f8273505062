/*
 * Saves the edits held in a TeamPlaceWorkingCopy to its repository workspace or stream, as a
 * repository operation run under a write lock on that workspace. repositoryRun sorts the working
 * copy's component additions, removals and replacements through partitionEntries, then calls
 * editWorkspace twice. The preflight pass only queues replaced components with the verify-in-sync
 * operation, which runs between the passes. The real pass writes name, description, owner,
 * visibility, lock patterns, component, property and collaboration changes. Component ops add
 * their update reports to a shared list, which doEclipseWorkspaceUpdate applies to local files and
 * then clears.
 */
package com.ibm.team.filesystem.ui.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.operations.UpdateOperation;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.FlowTableUtil;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.client.operations.IUnshareOperation;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.ide.ui.internal.actions.load.LoadAction;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.ui.actions.teamplace.UnloadAction;
import com.ibm.team.filesystem.ui.views.CollaborationEntry;
import com.ibm.team.filesystem.ui.views.ComponentEntry;
import com.ibm.team.filesystem.ui.views.TeamPlaceWorkingCopy;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.IgnoreOutOfSyncOnUpdate;
import com.ibm.team.internal.filesystem.ui.util.WorkspaceUtil;
import com.ibm.team.internal.filesystem.ui.views.search.component.ComponentDetails;
import com.ibm.team.internal.filesystem.ui.views.search.component.ComponentDetailsFunction;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IFlowNodeConnection.IComponentAdditionOp;
import com.ibm.team.scm.client.IFlowNodeConnection.IComponentOp;
import com.ibm.team.scm.client.IFlowNodeConnection.IComponentReplacementOp;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.ConnectionDescriptor;
import com.ibm.team.scm.client.internal.FlowUtils;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public class EditWorkspaceOperation extends RepositoryOperation {

	/**
	 * Gets an operation that can be used to add a component to the specified workspace.
	 * @param workspace workspace connection
	 * @param addedEntry entry for component being added
	 * @param progress progress monitor
	 * @return operation that can be used to add the component
	 * @throws TeamRepositoryException
	 */
	public static IComponentOp getAdditionOp(
			IWorkspaceConnection workspace, ComponentEntry addedEntry, SubMonitor progress) throws TeamRepositoryException {
		// Two units are budgeted: one for resolving the seed connection and one for creating a
		// brand-new component; only one of them is ever used per call.
		progress.setWorkRemaining(2);

		// A non-null source means the entry was picked from an existing baseline or workspace
		// component, so that same component is added, seeded from its connection, instead of a new
		// one being created.
		IComponent sourceComponent = getSourceComponent(addedEntry);
		// was this component selected to be added from an existing component?
		if (sourceComponent != null) {
			IConnection seed = getSeed(addedEntry, progress.newChild(1));
			return workspace.componentOpFactory().addComponent(sourceComponent, seed, false);
		}

		// No source was found, so only the create step is left and the unused unit is dropped.
		progress.setWorkRemaining(1);
		ITeamRepository repo = workspace.teamRepository();
		IAuditableHandle ownerHandle = WorkspaceUtil.getComponentOwner(workspace);
		// The new component is created here, while the addition op is only built, so the component
		// exists before applyComponentOps applies anything.
		IComponent component = SCMPlatform.getWorkspaceManager(repo).createComponent(addedEntry.getName(), ownerHandle, progress.newChild(1));
		return workspace.componentOpFactory().addComponent(component, false);
	}

	/**
	 * Gets an operation that can be used to remove the specified component from workspace
	 */
	private static IComponentOp getComponentRemovalOp(
			IWorkspaceConnection connection, ComponentEntry removeEntry) {
		// Removal needs the entry's existing ComponentWrapper; the double getComponent() goes from
		// entry to wrapper to the IComponent already in the workspace.
		return connection.componentOpFactory().removeComponent(removeEntry.getComponent().getComponent(), false);
	}

	/**
	 * Precondition: the entry has a source baseline or source component, otherwise the Assert
	 * fails before any op is built.
	 */
	private static IComponentOp getComponentReplacementOp(
			IWorkspaceConnection connection, ComponentEntry replaceEntry, SubMonitor progress) throws TeamRepositoryException {
		IComponent sourceComponent = getSourceComponent(replaceEntry);
		Assert.isNotNull(sourceComponent);
		IConnection seed = getSeed(replaceEntry, progress);
		return connection.componentOpFactory().replaceComponent(sourceComponent, seed, true);
	}

	/**
	 * Gets the seed for the added component from an entry object.
	 */
	public static IConnection getSeed(ComponentEntry addEntryicon, SubMonitor progress) throws TeamRepositoryException {
		// A source baseline takes precedence over a source component, the same order
		// getSourceComponent uses, so the component and its seed always come from one source; only
		// the baseline path takes the progress monitor.
		if (addEntryicon.getSourceBaseline() != null) {
			return addEntryicon.getSourceBaseline().getBaselineConnection(progress);
		} else if (addEntryicon.getSourceComponent() != null) {
			return addEntryicon.getSourceComponent().getWorkspaceConnection();
		}

		// An entry with neither source is a caller error; Assert.isTrue(false) throws, so the null
		// return is never reached.
		Assert.isTrue(false);
		return null;
	}

	/**
	 * Get the source component (the component to track)
	 * @param addEntryicon
	 * @return null iff the component is not based on any other
	 */
	public static IComponent getSourceComponent(ComponentEntry addEntryicon) {
		if (addEntryicon.getSourceBaseline() != null) {
			return addEntryicon.getSourceBaseline().getComponent();
		} else if (addEntryicon.getSourceComponent() != null) {
			return addEntryicon.getSourceComponent().getComponent();
		}
		return null;
	}

	/**
	 * Holds every value this operation writes; the constructor asserts it carries a workspace
	 * wrapper.
	 */
	private TeamPlaceWorkingCopy workingCopy;
	/**
	 * The set of update reports generated by the component ops
	 */
	private List<IUpdateReport> updateReports = new ArrayList<IUpdateReport>();

	/**
	 * Receives the replaced components in the preflight pass and is run once by repositoryRun
	 * before the real pass.
	 */
	private IVerifyInSyncOperation verifyOp;

	/**
	 * Never null after construction, because a null argument is replaced by the default handler.
	 */
	private UpdateDilemmaHandler updateProblemHandler;

	/**
	 * These four lists stay null until partitionEntries runs, so editWorkspace must only be
	 * reached through repositoryRun.
	 */
	private List<ComponentEntry> componentAdditions;

	private List<ComponentEntry> componentRemovals;

	private List<ComponentEntry> componentReplacements;
	private List<ComponentEntry> componentUpdates;
	/**
	 * @param workingCopy
	 * @param updateProblemHandler may be <code>null</code>
	 */
	public EditWorkspaceOperation(TeamPlaceWorkingCopy workingCopy, UpdateDilemmaHandler updateProblemHandler) {
		this.workingCopy = workingCopy;
		if (updateProblemHandler == null) {
			this.updateProblemHandler = UpdateDilemmaHandler.getDefault();
		} else {
			this.updateProblemHandler = updateProblemHandler;
		}

		Assert.isNotNull(workingCopy.getWorkspaceWrapper());
		// The verify op is built from the same handler's out-of-sync dilemma handler, so its
		// prompts follow the same policy as the local update.
		this.verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(this.updateProblemHandler.getOutOfSyncDilemmaHandler());
	}

	/**
	 * Partitions the entries to add into components to just add and components to replace.
	 */
	private void partitionEntries() {
		// Property updates are copied unchanged; only additions and removals are re-sorted.
		componentUpdates = new ArrayList<ComponentEntry>(workingCopy.getComponentsToUpdate());
		componentAdditions = new ArrayList<ComponentEntry>();
		componentRemovals = new ArrayList<ComponentEntry>();
		componentReplacements = new ArrayList<ComponentEntry>();

		// Records the source components that became replacements, so the matching removals can be
		// dropped in the second loop.
		Set<IComponent> replacedComponents = new HashSet<IComponent>();
		// if the working copy marks the added component as a replacement, replace it
		for (ComponentEntry addEntry : workingCopy.getComponentsToAdd()) {
			IComponent component = getSourceComponent(addEntry);
			// Example: the working copy adds component C from a baseline and also removes the
			// existing C; isReplacement(C) is true, so the add entry becomes a replacement, C is
			// recorded, and the removal of C is skipped below, leaving one replace op instead of a
			// remove plus an add.
			if (component != null && workingCopy.isReplacement(component)) {
				componentReplacements.add(addEntry);
				replacedComponents.add(component);
				continue;
			}
			componentAdditions.add(addEntry);
		}

		// remove any remove op that is associated with a replace
		for (ComponentEntry removeEntry : workingCopy.getComponentsToRemove()) {
			// Membership is checked in a HashSet, so this relies on IComponent equality for the
			// component in the removal entry.
			if (!replacedComponents.contains(removeEntry.getComponent().getComponent())) {
				componentRemovals.add(removeEntry);
			}
		}
	}

	/**
	 * Adds, removes and replaces the components in the workspace
	 * @param preflight <code>true</code> to perform just the verify operation; <code>false</code> to perform the actual changes
	 * @param connection
	 * @param progress
	 * @throws FileSystemException
	 * @throws TeamRepositoryException
	 */
	private void doComponentOps(boolean preflight,
			IWorkspaceConnection connection, SubMonitor progress) throws FileSystemException, TeamRepositoryException {
		// Preflight changes nothing in the repository; it only registers each replacement's source
		// component against this connection so verifyOp can check sync before anything is
		// replaced.
		if (preflight) {
			for (ComponentEntry replacement : componentReplacements) {
				verifyOp.addToVerify(connection, getSourceComponent(replacement));
			}
		} else {
			// Half the work goes to building ops and half to applying them; collectProgress has
			// one unit per addition or replacement, because building a removal op takes no
			// monitor.
			progress.setWorkRemaining(100);
			SubMonitor collectProgress = progress.newChild(50);
			collectProgress.setWorkRemaining(componentAdditions.size() + componentReplacements.size());

			// LinkedHashMap keeps additions, then removals, then replacements in order for the op
			// list, and keys each op by its entry so applyComponentOps can map resulting
			// components back to entries.
			Map<ComponentEntry, IComponentOp> opMap = new LinkedHashMap<ComponentEntry, IComponentOp>();
			for (ComponentEntry addEntry : componentAdditions) {
				opMap.put(addEntry, getAdditionOp(connection, addEntry, collectProgress.newChild(1)));
			}
			for (ComponentEntry removeEntry : componentRemovals) {
				opMap.put(removeEntry, getComponentRemovalOp(connection, removeEntry));
			}
			for (ComponentEntry replaceEntry : componentReplacements) {
				opMap.put(replaceEntry, getComponentReplacementOp(connection, replaceEntry, collectProgress.newChild(1)));
			}

			// A null report means the map was empty, so nothing is queued for the local update.
			IUpdateReport updateReport = applyComponentOps(connection, opMap, progress.newChild(50));
			if (updateReport != null) {
				updateReports.add(updateReport);
			}
		}
	}


	private void loadComponentsIfNeeded(IWorkspaceConnection connection, List<ComponentEntry> entriesToLoad, IProgressMonitor monitor) throws FileSystemException,
			TeamRepositoryException {
		// Nothing to check out when no entries were passed.
		if (entriesToLoad.isEmpty()) {
			return;
		}

		// compute the list of added components
		List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>();
		for (ComponentEntry componentEntry : entriesToLoad) {
			// Runs after applyComponentOps has rewrapped each added entry, so these handles are
			// the components now in the workspace, including newly created ones.
			componentHandles.add(componentEntry.getComponent().getComponent());
		}

		// load the added components if set.
		if (workingCopy.getLoadOnSave()) {
			LoadAction.checkout(workingCopy.getShell().getDisplay(), workingCopy.getShell(), connection, componentHandles, workingCopy.getOperationRunner(), monitor);
		}
	}

	/**
	 * Apply the specified component ops to the specified workspace.
	 *
	 * @param connection
	 * @param opMap
	 * @param progress
	 * @return update report with the changes, or <code>null</code> if there were no component ops
	 * @throws TeamRepositoryException
	 */
	private IUpdateReport applyComponentOps(IWorkspaceConnection connection,
			Map<ComponentEntry, IComponentOp> opMap, SubMonitor progress) throws TeamRepositoryException {
		// An empty map makes no repository call and returns null.
		if (!opMap.isEmpty()) {
			progress.setWorkRemaining(20);
			List<IComponentOp> ops = new ArrayList<IComponentOp>(opMap.values());
			IUpdateReport updateReport = connection.applyComponentOperations(ops, true, progress.newChild(10));
			List<ComponentWrapper> wrappers = new ArrayList<ComponentWrapper>();
			for (Map.Entry<ComponentEntry, IComponentOp> e : opMap.entrySet()) {
				ComponentEntry entry = e.getKey();
				IComponentOp op = e.getValue();
				// Only additions and replacements are rewrapped; removal entries keep their old
				// wrapper. For a newly created component, the op's component becomes the entry's
				// component, which loadComponentsIfNeeded and doEclipseWorkspaceUpdate read later.
				if (op instanceof IComponentAdditionOp || op instanceof IComponentReplacementOp) {
					// wrap the added or replaced component for the entry
					IComponent component = (IComponent) op.getComponent();
					ComponentWrapper wrapper = new ComponentWrapper(connection.teamRepository(), component);
					entry.setComponent(wrapper);
					wrappers.add(wrapper);
				}
			}
			if (wrappers.size() > 0) {
				// Details are fetched in one batch for all new wrappers and looked up by the
				// wrapper just set on each entry; removal entries find no details and keep the
				// ones they had.
				Map<ComponentWrapper, ComponentDetails> componentDetails = ComponentDetailsFunction.fetchComponentDetails(wrappers, progress.newChild(10));
				for (Map.Entry<ComponentEntry, IComponentOp> e : opMap.entrySet()) {
					ComponentEntry entry = e.getKey();
					ComponentDetails details = componentDetails.get(entry.getComponent());
					if (details != null) {
						entry.setDetails(details);
					}
				}
			}
			// Uses up any units left unused when there were no wrappers to fetch.
			progress.done();
			return updateReport;
		}
		return null;
	}

	/**
	 * Updates the specified component's properties
	 * @param connection
	 * @param entry
	 * @param progress
	 * @throws TeamRepositoryException
	 */
	private void doComponentPropertyUpdate(IWorkspaceConnection connection, ComponentEntry entry, SubMonitor progress) throws TeamRepositoryException {
		// if component changed name, change on component
		IComponent component = entry.getComponent().getComponent();
		// Precondition: entry.getName() is non-null, or the comparison throws
		// NullPointerException; the rename is sent only when the name differs.
		String oldName = component.getName();
		String name = entry.getName();
		IWorkspaceManager mgr = SCMPlatform.getWorkspaceManager(connection.teamRepository());
		if (!name.equals(oldName)) {
			mgr.renameComponent(component, name, progress);
		}
		// if component changed owner, change on component
		ComponentDetails details = entry.getDetails();
		// The owner is written only when the details report a change, and reset() clears that
		// state so the same change is not sent again on a later save; both calls share one
		// monitor.
		if (details.hasOwnerChanged()) {
			mgr.setComponentOwner(entry.getBackingComponentItem(), (IAuditableHandle) details.getOwner().getItem(), progress);
			details.reset();
		}
	}

	private void doWorkspaceRename(IWorkspaceConnection connection, SubMonitor progress) throws TeamRepositoryException {
		String oldName = connection.getName();
		String name = workingCopy.getPlaceName();
		// A null working-copy name means no rename was requested; an unchanged name makes no call.
		if (name != null && !name.equals(oldName)) {
			connection.setName(name, progress);
		}
	}

	private void doDescriptionChange(IWorkspaceConnection connection, SubMonitor progress) throws TeamRepositoryException {
		String oldDesc = connection.getDescription();
		// Setting the missing server value to a default lets equals compare it with the working
		// copy; a null working-copy description means no change.
		if (oldDesc == null) oldDesc = ""; //$NON-NLS-1$
		String desc = workingCopy.getDescription();
		if (desc != null && !desc.equals(oldDesc)) {
			connection.setDescription(desc, progress);
		}
	}


	private void doUpdateWorkspaceOwnerAndVisibility(IWorkspaceConnection connection, SubMonitor progress) throws TeamRepositoryException {
		// Owners are compared by item id through ItemId, so distinct handle objects for the same
		// contributor count as unchanged; owner and visibility are written together when either
		// differs.
		ItemId<IAuditable> oldOwner = new ItemId<IAuditable>(connection.getOwner());
		ItemId<IAuditable> newOwner = new ItemId<IAuditable>(workingCopy.getOwner());
		IReadScope oldReadScope = connection.getReadScope();
		IReadScope newReadScope = workingCopy.getReadScope();
		if (!oldOwner.equals(newOwner) || !sameScope(newReadScope, oldReadScope)) {
			connection.setOwnerAndVisibility(workingCopy.getOwner(), newReadScope, progress);
		}
	}

	private void doAutoLockPatternsChange(IWorkspaceConnection connection, SubMonitor progress) throws TeamRepositoryException {
		// Same null handling as the description: a missing server value is given a default, and a
		// null working-copy pattern writes nothing.
		String oldPattern = connection.getExclusiveFileLockPatterns();
		if (oldPattern == null)
			oldPattern = ""; //$NON-NLS-1$
		String pattern = workingCopy.getAutoLockPatterns();
		if (pattern != null && !pattern.equals(oldPattern)) {
			connection.setExclusiveFileLockPatterns(pattern, progress);
		}
	}

	/**
	 * Precondition: left is non-null. Scopes match when their classes match and, for
	 * contributor-deferring scopes, their deferred items have the same id; two deferring scopes
	 * naming different items return false, so owner and visibility are rewritten.
	 */
	private boolean sameScope(IReadScope left, IReadScope right) {
		if (! left.getClass().equals(right.getClass())) {
			return false;
		}
		if (left instanceof IContributorDeferringScope &&
				right instanceof IContributorDeferringScope) {
			return ((IContributorDeferringScope)left).getScope().sameItemId(
						((IContributorDeferringScope)right).getScope());
		}
		return true;
	}


	/**
	 * Applies the new collaboration entries and the new current and default values
	 * @param connection
	 * @param progress
	 * @throws TeamRepositoryException
	 */
	private void doUpdateCollaborations(IWorkspaceConnection connection, SubMonitor progress) throws TeamRepositoryException {

		progress.setWorkRemaining(100);

		// Edits go to a working copy of the flow table, and changed records whether setFlowTable
		// is needed, so a save without collaboration edits makes no flow-table write.
		IFlowTable flowTable = connection.getFlowTable().getWorkingCopy();
		boolean changed = false;

		List collaborationsToRemove = workingCopy.getCollaborationsToRemove();
		if (collaborationsToRemove.size() > 0) {
			for (Iterator i=collaborationsToRemove.iterator(); i.hasNext();) {
				CollaborationEntry entry = (CollaborationEntry) i.next();
				FlowTableUtil.removeCollaboration(flowTable, entry.getHandle());
			}
			changed = true;
		}

		List collaborationsToAdd = workingCopy.getCollaborationsToAdd();
		if (collaborationsToAdd.size() > 0) {
			// 70 units are split evenly over the added collaborations, since each one resolves a
			// remote workspace connection.
			SubMonitor addProgress = progress.newChild(70);
			addProgress.setWorkRemaining(collaborationsToAdd.size());
			for (Iterator i=collaborationsToAdd.iterator(); i.hasNext();) {
				CollaborationEntry entry = (CollaborationEntry)i.next();
				// Entries marked deleted are skipped here and in the update loop, so they neither
				// add a flow nor set scopes.
				if (!entry.isDeleted()) {
					IWorkspaceConnection remote = entry.getCollaboration().getWorkspaceConnection(addProgress.newChild(1));
					FlowTableUtil.addCollaboration(flowTable, connection, remote);
					flowTable.setComponentScopes(entry.getCollaboration().getWorkspace(), entry.getComponentScopes());
					changed = true;
				}
			}
		}

		List collaborationsToUpdate = workingCopy.getCollaborationsToUpdate();
		if (collaborationsToUpdate.size() > 0) {
			for (Iterator i=collaborationsToUpdate.iterator(); i.hasNext();) {
				CollaborationEntry entry = (CollaborationEntry)i.next();
				if (!entry.isDeleted()) {
					flowTable.setComponentScopes(entry.getCollaboration().getWorkspace(), entry.getComponentScopes());
					changed = true;
				}
			}
		}

		CollaborationEntry defaultCollabEntry = workingCopy.getDefaultCollaboration();
		if (defaultCollabEntry != null && !defaultCollabEntry.isDeleted()) {
			IWorkspace defaultCollabWorkspace = defaultCollabEntry.getCollaboration().getWorkspace();
			ConnectionDescriptor defaultFlowTarget = FlowUtils.getDefaultFlowTargetDescriptor(connection);
			// The default is rewritten only when the chosen workspace's item id differs from the
			// current default flow target; a null target is compared as a null handle.
			if (!defaultCollabWorkspace.sameItemId(defaultFlowTarget == null ? null : defaultFlowTarget.connectionHandle)) {
				IWorkspaceHandle defaultWorkspaceHandle = (IWorkspaceHandle) defaultCollabWorkspace.getItemHandle();
				FlowTableUtil.setDefaultCollaboration(flowTable, defaultWorkspaceHandle);
				changed = true;
			}
		}

		// Stays null when there is no current collaboration or it was deleted, which means the
		// current collaboration is to be cleared.
		IWorkspaceConnection newCurrentConnection = null;
		CollaborationEntry currentCollabEntry = workingCopy.getCurrentCollaboration();
		if (currentCollabEntry != null && !currentCollabEntry.isDeleted()) {
			newCurrentConnection = currentCollabEntry.getCollaboration().getWorkspaceConnection(progress.newChild(5));
		}
		ConnectionDescriptor oldCurrentConnection = FlowTableUtil.getCurrentCollaborationDescriptor(connection);
		// With no old current, a change means a new one exists; with an old one, a change means
		// the new id differs. Example: old current W and new current null compares W against a
		// null handle, giving a change that clears it.
		boolean currentChanged = oldCurrentConnection == null ?
				newCurrentConnection != null :
				!oldCurrentConnection.connectionHandle.sameItemId(newCurrentConnection == null ? null : newCurrentConnection.getContextHandle());
		if (currentChanged) {
			FlowTableUtil.setCurrentCollaboration(flowTable, newCurrentConnection == null ? null : newCurrentConnection.getResolvedWorkspace());
			changed = true;
		}

		// One write stores all removals, additions, scope, default and current changes together.
		if (changed) {
			connection.setFlowTable(flowTable, progress.newChild(25));
		}

		// Listeners are told only after the flow table holding the new current collaboration has
		// been written.
		if (currentChanged) {
			// notify listeners that current collaboration has changed
			FileSystemResourcesPlugin.getActiveWorkspaceManager().setWorkspaceCollaboration(connection.getResolvedWorkspace(), newCurrentConnection, false, null);
		}
	}

	private void doComponentPropertyUpdates(IWorkspaceConnection connection,
			SubMonitor progress) throws FileSystemException, TeamRepositoryException {
		// One unit per component whose name or owner may have changed.
		progress.setWorkRemaining(componentUpdates.size());
		for (ComponentEntry updateEntry : componentUpdates) {
			doComponentPropertyUpdate(connection, updateEntry, progress.newChild(1));
		}
	}

	/**
	 * Updates the shares from the specified workspace to remove the removed components.
	 * @param connection
	 * @param progress
	 * @throws FileSystemException
	 * @throws TeamRepositoryException
	 */
	private void doProjectUnshares(IWorkspaceConnection connection,
			SubMonitor progress) throws FileSystemException, TeamRepositoryException {
		progress.setWorkRemaining(100);
		List<ConfigurationFacade> configurationsToUnshare = new ArrayList<ConfigurationFacade>();
		// Each removed component becomes a ConfigurationFacade for this workspace; the unshare
		// keeps file content on disk because setDeleteContent(false) is set.
		for (ComponentEntry entry : componentRemovals) {
			configurationsToUnshare.add(new ConfigurationFacade(connection, entry.getBackingComponentItem()));
		}
		if (!configurationsToUnshare.isEmpty()) {
			// unshare the specified projects
			IUnshareOperation op = IOperationFactory.instance.getUnshareOperation(UnloadAction.getUnshareDilemmaHandler(), IRepositoryResolver.EXISTING_SHARED);
			op.requestUnshare(configurationsToUnshare);
			op.setDeleteContent(false);
			op.run(progress.newChild(100));
		} else {
			// Uses up the budget when no components were removed.
			progress.worked(100);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.rcp.ui.operations.RepositoryOperation#repositoryRun(org.eclipse.core.runtime.IProgressMonitor, com.ibm.team.repository.rcp.ui.operations.IStatusCollector)
	 */
	@Override
	public void repositoryRun(IProgressMonitor monitor,
			IStatusCollector problems) throws TeamRepositoryException, FileSystemException {
		IWorkspaceConnection connection = workingCopy.getWorkspaceConnection();
		Assert.isNotNull(connection);
		final String jobName = connection.isStream() ? Messages.EditWorkspaceOperation_savingStream : Messages.EditWorkspaceOperation_saving;
		SubMonitor progress = SubMonitor.convert(monitor, jobName, 100);

		// refresh sync status if workspace is empty since we will be adding components to it
		final boolean refresh = connection.getComponents().size() == 0;
		// The write lock covers both passes, the verification and the refetch, and the finally
		// block releases it on failure or cancellation too.
		FlowNodeLock workspaceLock = WorkspaceLockUtil.acquireWrite(connection, progress.newChild(5));
		try {
			// sort the add/remove component entries into replaces vs. (add|remove)
			partitionEntries();

			// Preflight only queues replacements; verifyOp then checks them, and cancellation is
			// tested before the real pass makes any change.
			editWorkspace(true, progress.newChild(15), connection);
			// run local and remote verifications;
			verifyOp.run(progress.newChild(10));
			if (monitor.isCanceled())
				throw new OperationCanceledException();
			editWorkspace(false, progress.newChild(55), connection);
			// Refreshes the workspace item in the item manager once all edits are stored.
			connection.teamRepository().itemManager().fetchCompleteItem(connection.getResolvedWorkspace(), 1, progress.newChild(5));
		} finally {
			WorkspaceLockUtil.release(workspaceLock);
			// Resets the remaining work to 10 so the sync refresh has its budget however much of
			// the earlier children was used.
			progress.setWorkRemaining(10);
		}
		// refresh the files to get the new sync status of files in the added component
		if (refresh) {
			FileSystemResourcesPlugin.getComponentSyncModel().getComponentSyncManager().update(progress.newChild(10));
		}
		progress.done();
	}

	/*
	 * Do the edit and optionally report on out of sync conditions
	 */
	private void editWorkspace(boolean preflight, SubMonitor progress, IWorkspaceConnection connection) throws TeamRepositoryException,
			FileSystemException {
		// The preflight budget of 20 goes entirely to doComponentOps; the real budget of 60 is
		// 3+2+3+2+20+5+10+5+7+3.
		progress.setWorkRemaining(preflight ? 20 : 60);
		if (!preflight) {
			// Component ops must come before doEclipseWorkspaceUpdate and loadComponentsIfNeeded,
			// which read the update reports and the rewrapped entries they leave behind.
			doWorkspaceRename(connection, progress.newChild(3));
			doDescriptionChange(connection, progress.newChild(2));
			doUpdateWorkspaceOwnerAndVisibility(connection, progress.newChild(3));
			doAutoLockPatternsChange(connection, progress.newChild(2));
		}
		doComponentOps(preflight, connection, progress.newChild(20));
		if (!preflight) {
			doComponentPropertyUpdates(connection, progress.newChild(5));
		}
		// Unsharing, the local file update and loading run only in EDIT_WORKSPACE mode; any other
		// mode makes repository-side changes only.
		boolean isWorkspace = workingCopy.isInMode(TeamPlaceWorkingCopy.MODE.EDIT_WORKSPACE);
		if (isWorkspace && !preflight) {
			doProjectUnshares(connection, progress.newChild(10));
		}
		if (!preflight) {
			doUpdateCollaborations(connection, progress.newChild(5));
		}
		if (isWorkspace && !preflight) {
			doEclipseWorkspaceUpdate(connection, progress.newChild(7));
			loadComponentsIfNeeded(connection, componentAdditions, progress.newChild(3));
		}
		progress.done();
	}

	/**
	 * Updates the specified workspace with any previous components ops from {@link #doComponentOps(boolean, IWorkspaceConnection, SubMonitor)}.
	 * @param connection
	 * @param monitor
	 * @throws FileSystemException
	 * @throws TeamRepositoryException
	 */
	private void doEclipseWorkspaceUpdate(IWorkspaceConnection connection,
			IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// No reports means no component op produced changes to bring into local files.
		if (!updateReports.isEmpty()) {
			try {
				// exclude the added and removed components from the update
				List<IComponentHandle> toExclude = new ArrayList<IComponentHandle>();
				for (ComponentEntry entry : componentAdditions) {
					toExclude.add(entry.getComponent().getComponent());
				}
				for (ComponentEntry entry : componentRemovals) {
					toExclude.add(entry.getComponent().getComponent());
				}
				IgnoreOutOfSyncOnUpdate ignoreSyncs = new IgnoreOutOfSyncOnUpdate(updateProblemHandler);
				List<IUpdateReport> reportsToApply = new ArrayList<IUpdateReport>(updateReports);
				// The field is cleared before the run so the same reports are not applied twice;
				// if the run fails, they are already gone from the list.
				updateReports.clear();

				UpdateOperation op = new UpdateOperation(connection, reportsToApply, toExclude, 3, ignoreSyncs, null);
				op.run(monitor);
			} catch (FileSystemStatusException e) {
				// Errors and cancellations are rethrown; warnings and info are logged, and the
				// save continues.
				if (e.getStatus().getSeverity() > IStatus.WARNING) {
					throw e;
				}
				// log warnings instead of failing
				StatusUtil.log(this, Messages.EditWorkspaceOperation_updateWarning, e);
			}
		}
	}

	/**
	 * Get component sources.  By definition, this method excludes components that
	 * there is no source, i.e., newly created components.
	 * @param componentEntries components for which there is to be a source
	 * @param monitor
	 * @return component sources
	 * @throws TeamRepositoryException
	 */
	public static Collection<ConfigurationFacade> getComponentSources(List<ComponentEntry> componentEntries, IProgressMonitor monitor) throws TeamRepositoryException {
		// One unit per entry, used either while resolving its seed or by worked(1) for entries
		// with no source.
		SubMonitor progress = SubMonitor.convert(monitor, componentEntries.size());
		ArrayList<ConfigurationFacade> descriptors = new ArrayList<ConfigurationFacade>(componentEntries.size());
		for (ComponentEntry replaceEntry : componentEntries) {
			IComponent sourceComponent = getSourceComponent(replaceEntry);
			if (sourceComponent != null) {
				IConnection seed = getSeed(replaceEntry, progress.newChild(1));
				// A workspace seed needs the component to form a configuration, while a baseline
				// seed is used on its own; a seed of any other type is dropped.
				if (seed instanceof IWorkspaceConnection) {
					descriptors.add(new ConfigurationFacade((IWorkspaceConnection) seed, sourceComponent));
				} else if (seed instanceof IBaselineConnection) {
					descriptors.add(new ConfigurationFacade((IBaselineConnection) seed));
				}
			} else {
				progress.worked(1);
			}
		}
		return descriptors;
	}

}
