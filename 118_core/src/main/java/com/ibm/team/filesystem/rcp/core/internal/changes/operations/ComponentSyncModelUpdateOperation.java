/*
 * Rebuilds a ComponentSyncModel's workspace contexts, component contexts and repository set from
 * the sync manager's current state. execute builds a fresh WorkspaceSyncContext for each loaded
 * workspace connection and a ComponentSyncContext for each ComponentSyncInfo.
 * ComponentConflictUtil.update then reconciles each fresh set with a copy of the model's set,
 * using UpdateItem callbacks that decide which items count as the same. Added component contexts
 * are initialized and removed ones disposed through updateComponentContexts, before the copies
 * replace the model's sets and add/remove events are queued. The static create registers a single
 * context outside this flow and shares the same init/dispose helper.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowTableUtil;
import com.ibm.team.filesystem.client.operations.DilemmaHandler;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.ComponentSyncInfo;
import com.ibm.team.filesystem.rcp.core.internal.changes.QueryCache;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentConflictUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IBaselineSetSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IMultiComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ModelUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.WorkspaceSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.ItemCache;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.PropertyChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.ConnectionDescriptor;
import com.ibm.team.scm.common.IChangeSetHandle;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class ComponentSyncModelUpdateOperation extends FileSystemOperation {

	/**
	 * Assigned by update, which must run before execute because execute dereferences it
	 * immediately.
	 */
	ComponentSyncModel model;
	public ComponentSyncModelUpdateOperation(DilemmaHandler handler) {
		super(handler);
	}
	public void update(ComponentSyncModel model) {
		this.model = model;
	}
	
	@Override
	protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		Collection<IWorkspaceConnection> loaded = model.getComponentSyncManager().getLoadedWorkspaces();
		ComponentSyncInfo[] infos = model.getComponentSyncManager().getComponentSyncs();
		
		// Working on copies means a failed updateComponentContexts throws before the assignments
		// further down, leaving the model with its previous sets.
		final Set<IWorkspaceSyncContext> workspaceContexts = new HashSet<IWorkspaceSyncContext>(model.workspaceContexts);
		final Set<IComponentSyncContext> componentContexts = new HashSet<IComponentSyncContext>(model.componentContexts);
		final Set<ITeamRepository> teamRepositories = new HashSet<ITeamRepository>(model.teamRepositories);
		
		final Set<IWorkspaceSyncContext> newWorkspaceContexts = Collections.synchronizedSet(new HashSet<IWorkspaceSyncContext>());
		final Set<IComponentSyncContext> newComponentContexts = Collections.synchronizedSet(new HashSet<IComponentSyncContext>());
		final Set<ITeamRepository> newTeamRepositories = new HashSet<ITeamRepository>();
		
		final Map<IWorkspaceConnection, WorkspaceSyncContext> newConnection2WorkspaceContext = new HashMap<IWorkspaceConnection, WorkspaceSyncContext>();
		
		SubMonitor progress = SubMonitor.convert(monitor, loaded.size());
		for (Iterator<IWorkspaceConnection> ws = loaded.iterator(); ws.hasNext();) {
			IWorkspaceConnection wc = ws.next();
			// When the workspace has a current collaboration descriptor, the remote side is built
			// from that descriptor; otherwise it is built from the workspace connection itself.
			final ConnectionDescriptor collaboration = FlowTableUtil.getCurrentCollaborationDescriptor(wc);
			final ConnectionFacade collaborationConnection;
			if (collaboration == null) {
				collaborationConnection = new ConnectionFacade(wc);
			} else {
				collaborationConnection = new ConnectionFacade(collaboration, ModelUtil.phantomRepositoryResolutionAllowed);
				try {
					// Only this branch consumes one progress tick per workspace. A connection
					// failure is swallowed, so one unreachable collaboration does not abort the
					// rebuild for the other workspaces.
					collaborationConnection.getConnection(progress.newChild(1));
				} catch (TeamRepositoryException e) {
					// don't throw
				}
			}
			WorkspaceSyncContext wsc = new WorkspaceSyncContext(model, wc.teamRepository(), wc, collaborationConnection, null);

			newWorkspaceContexts.add(wsc);
			newConnection2WorkspaceContext.put(wc, wsc);
			newTeamRepositories.add(wc.teamRepository());
		}
	
		for (ComponentSyncInfo info : infos) {
			// Looked up by the info's local connection; if that workspace is not among the loaded
			// ones, HashMap.get yields null and the component context is created with a null
			// parent.
			WorkspaceSyncContext wsc = newConnection2WorkspaceContext.get(info.getLocal());
			ComponentSyncContext context = ComponentSyncContext.create(info, model, model.getEventManager(), new ItemCache(), wsc);
			newComponentContexts.add(context);
		}
		
		// Filled by wUpdateItem.updateSameItem with the argument passed as other as the key and
		// the one passed as object as the value. The parent-fixing loop below looks it up with a
		// new component's parent, which is a freshly built workspace context, to find the instance
		// to use instead.
		final Map<IWorkspaceSyncContext, IWorkspaceSyncContext> updates = new HashMap<IWorkspaceSyncContext, IWorkspaceSyncContext>();
		
		ComponentConflictUtil.UpdateItem wUpdateItem = new ComponentConflictUtil.UpdateItem() {
			public void updateSameItem(Object object, Object other) {
				updates.put((IWorkspaceSyncContext)other, (IWorkspaceSyncContext)object);
			}
			public boolean sameItem(Object object, Object other) {
				WorkspaceSyncContext wsc1 = (WorkspaceSyncContext)object;
				WorkspaceSyncContext wsc2 = (WorkspaceSyncContext)other;
				// Two workspace contexts match only when repository, local connection and remote
				// side are all equal.
				if (wsc1.repo.equals(wsc2.repo) && wsc1.local.equals(wsc2.local) && wsc1.remote.equals(wsc2.remote)) {
					return true;
				}
				return false;
			} 
			
		};
		
		ComponentConflictUtil.update(workspaceContexts, newWorkspaceContexts, wUpdateItem);
		
		ComponentConflictUtil.UpdateItem cUpdateItem = new ComponentConflictUtil.UpdateItem() {
			public void updateSameItem(Object object, Object other) {
				// sameItem: match = two instances of the same item - don't collide although they are dupes
			}
			public boolean sameItem(Object object, Object other) {
				ComponentSyncContext csc1 = (ComponentSyncContext)object;
				ComponentSyncContext csc2 = (ComponentSyncContext)other;
				// Component contexts match when their ComponentSyncInfo objects are equal, and
				// matches need no extra bookkeeping.
				return csc1.info.equals(csc2.info);
			}
		};
		
		ComponentConflictUtil.update(componentContexts, newComponentContexts, cUpdateItem);
		
		// Added component contexts still point at the freshly built workspace contexts. Where one
		// of those was matched to a workspace context, the parent is switched to the instance that
		// updates records, so components are not attached to a discarded duplicate.
		for (Iterator<ComponentSyncContext> additions = cUpdateItem.getAdditions().iterator(); additions.hasNext();) {
			ComponentSyncContext csc = additions.next();
			IWorkspaceSyncContext parent = updates.get(csc.parent);
			if (parent != null) {
				csc.parent = parent;
			}
		}
		
		ComponentConflictUtil.UpdateItem tUpdateItem = new ComponentConflictUtil.UpdateItem() {
			public void updateSameItem(Object object, Object other) {
				// sameItem: match = two instances of the same item - don't collide although they are dupes
			}
			public boolean sameItem(Object object, Object other) {
				return object.equals(other);
			}
		};
		
		// Repositories are matched by plain equals.
		ComponentConflictUtil.update(teamRepositories, newTeamRepositories, tUpdateItem);
		
		// Disposes removed contexts and initializes and refreshes added ones. An ERROR status is
		// turned into a TeamRepositoryException here, before the model's sets are touched.
		IStatus status = updateComponentContexts(model, cUpdateItem.getAdditions(), cUpdateItem.getRemovals(), monitor);
		if (status.getSeverity() == IStatus.ERROR) {
			throw new TeamRepositoryException(status.getMessage(), status.getException());
		}
		
		model.teamRepositories = teamRepositories;
		model.workspaceContexts = workspaceContexts;
		model.componentContexts = componentContexts;
		
		// One event is queued per property and direction, and only when there is something to
		// report; for example, no new repositories means no teamRepositories add event.
		if (!tUpdateItem.getAdditions().isEmpty()) {
			model.queueEvent(new PropertyChangeEvent(model, "com.ibm.team.repository.PropertyAddMany", this, "teamRepositories", null, tUpdateItem.getAdditions())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!tUpdateItem.getRemovals().isEmpty()) {
			model.queueEvent(new PropertyChangeEvent(model, "com.ibm.team.repository.PropertyRemoveMany", this, "teamRepositories", tUpdateItem.getRemovals(), null)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!wUpdateItem.getAdditions().isEmpty()) {
			model.queueEvent(new PropertyChangeEvent(model, "com.ibm.team.repository.PropertyAddMany", this, "workspaceSyncContexts", null, wUpdateItem.getAdditions())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!wUpdateItem.getRemovals().isEmpty()) {
			model.queueEvent(new PropertyChangeEvent(model, "com.ibm.team.repository.PropertyRemoveMany", this, "workspaceSyncContexts", wUpdateItem.getRemovals(), null)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!cUpdateItem.getAdditions().isEmpty()) {
			model.queueEvent(new PropertyChangeEvent(model, "com.ibm.team.repository.PropertyAddMany", this, "componentSyncContexts", null, cUpdateItem.getAdditions())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!cUpdateItem.getRemovals().isEmpty()) {
			model.queueEvent(new PropertyChangeEvent(model, "com.ibm.team.repository.PropertyRemoveMany", this, "componentSyncContexts", cUpdateItem.getRemovals(), null)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Registers one component context under its parent. The model holds at most one baseline-set
	 * context and at most one other multi-component context, so passing a different instance of
	 * either throws IllegalStateException. A workspace context is added, with its events, only
	 * when the model has none for the same local workspace. The new context is initialized, added,
	 * announced, then passed to updateComponentContexts; the status that call returns is not
	 * checked here.
	 */
	public static IComponentSyncContext create(final ComponentSyncModel model, ComponentSyncInfo info, IMultiComponentSyncContext workspaceContext, IProgressMonitor monitor) {
		if (workspaceContext instanceof IBaselineSetSyncContext) {
			if (model.baselineSetSyncContext != null) {
				if (model.baselineSetSyncContext != workspaceContext) {
					throw new IllegalStateException();
				}
			} else {
				model.baselineSetSyncContext = (IBaselineSetSyncContext)workspaceContext;
			}
		} else if (workspaceContext instanceof IWorkspaceSyncContext) {
			IWorkspaceSyncContext wsc = (IWorkspaceSyncContext)workspaceContext;
			if (model.getWorkspaceSyncContext(wsc.getLocal()) == null) {
				model.workspaceContexts.add(wsc);
				ITeamRepository repo = wsc.teamRepository();
				// Set.add returns true only for a repository the model did not already have, so
				// its add event is queued once.
				if (model.teamRepositories.add(repo)) {
					model.queueEvent(new PropertyChangeEvent(model, "com.ibm.team.repository.PropertyAddMany", model, "teamRepositories", null, Collections.singletonList(repo))); //$NON-NLS-1$ //$NON-NLS-2$
				}
				model.queueEvent(new PropertyChangeEvent(model, "com.ibm.team.repository.PropertyAddMany", model, "workspaceSyncContexts", null, Collections.singletonList(workspaceContext))); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			if (model.multiContext != null && model.multiContext != workspaceContext) {
				throw new IllegalStateException();
			}
			model.multiContext = workspaceContext;
		}
		ComponentSyncContext context = ComponentSyncContext.create(info, model, model.getEventManager(), new ItemCache(), workspaceContext);
		context.init();
		model.componentContexts.add(context);
		model.queueEvent(new PropertyChangeEvent(model, "com.ibm.team.repository.PropertyAddMany", model, "componentSyncContexts", null, Collections.singletonList(context))); //$NON-NLS-1$ //$NON-NLS-2$
		updateComponentContexts(model, Collections.singletonList((IComponentSyncContext)context), Collections.EMPTY_LIST, monitor);
		
		return context;
	}

	/**
	 * Disposes disposeContexts, then for initContexts computes the change sets after basis,
	 * prefetches their link summaries into a new QueryCache, initializes each context with its
	 * local change source, and refreshes each. FileSystemException and TeamRepositoryException
	 * become an ERROR status rather than being thrown. The model stays acquired throughout and is
	 * released in the outer finally.
	 */
	public static IStatus updateComponentContexts(ComponentSyncModel model, Collection<IComponentSyncContext> initContexts, Collection<IComponentSyncContext> disposeContexts, IProgressMonitor monitor) {
		try {
			model.acquire();
			try {
				// Progress on a 100-unit scale: 1 for the change-set query, 1 for the link
				// summary, 10 after initialization, then the remainder is reset to one unit per
				// refresh. For 3 contexts, 12 units are used and then 3 remain.
				SubMonitor progress = SubMonitor.convert(monitor, NLS.bind(Messages.ComponentSyncModel_28, Integer.valueOf(initContexts.size())), 100);
				for (IComponentSyncContext context : disposeContexts) {
					context.dispose();
				}
				
				Collection<IChangeSetHandle> changeSets;
				changeSets = ModelUtil.newChangeSetsAfterBasis(initContexts, false, progress.newChild(1));
				
				// The cache exists on the model only for this call; the outer finally sets it back
				// to null.
				model.cache = new QueryCache();
				model.cache.getChangeSetLinkSummary(changeSets, progress.newChild(1));
				
				for (IComponentSyncContext context : initContexts) {
					((ComponentSyncContext)context).init();
					context.getLocalChangeSource().update();
				}
				progress.worked(10);
				progress.setWorkRemaining(initContexts.size());
				for (IComponentSyncContext context : initContexts) {
					progress.subTask(NLS.bind(Messages.ComponentSyncModel_29, context.getComponent().getName()));
					context.refresh(true, progress.newChild(1));
				}
			} catch (FileSystemException e) {
				return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "Could not initialize component sync context", e); //$NON-NLS-1$
			} catch (TeamRepositoryException e) {
				return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "Could not initialize component sync context", e); //$NON-NLS-1$
			} finally {
				// Runs on both the normal and the error-status return.
				monitor.done();
			}
		} finally {
			model.cache = null;
			model.release();
		}
		return Status.OK_STATUS;
	}
}
