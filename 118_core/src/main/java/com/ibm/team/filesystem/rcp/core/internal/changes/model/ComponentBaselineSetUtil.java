/*
 * Builds a component sync model that compares two sides, each a workspace, baseline or baseline
 * set handle, or a connection. init checks the inputs and turns handles into connections or
 * complete baseline sets. It wraps each side in a Container that maps component ids to components
 * and connections, and pairs components into ComponentSyncInfo entries. It then optionally filters
 * the entries by the requested components, picks a sync context from the kind of source, and runs
 * one update operation per entry. customChangeSetsPerComponent groups custom-query change sets by
 * component for the contexts.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.ComponentSyncInfo;
import com.ibm.team.filesystem.rcp.core.internal.changes.operations.ComponentSyncModelUpdateOperation;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.BaselineSetSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ModelUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.MultiComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.WorkspaceSyncContext;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class ComponentBaselineSetUtil {

	public static IComponentSyncModel create(CompareInput input, int maxResults, IProgressMonitor monitor) throws TeamRepositoryException {
		// The model is returned only after init completes, so a failure while querying propagates
		// as an exception instead of leaving a half-filled model with the caller.
		IComponentSyncModel model = new ComponentSyncModel(null, 7, maxResults);
		
		init(model, input, monitor);
		
		return model;
	}

	/**
	 * Returns a model with no input; init must be called on it to fill it.
	 */
	public static IComponentSyncModel create() {
		return new ComponentSyncModel(null, 7, -1);
	}

	public static void init(IComponentSyncModel model, CompareInput input,
			IProgressMonitor monitor) throws TeamRepositoryException {
		
		monitor = ModelUtil.monitorFor(monitor);
		try {
			// The 100 units are split as 5+5 for fetching, 10+10 for containers, 50 for pairing
			// and 15 for custom changes, followed by 5 per component entry.
			monitor.beginTask("", 100);
			((ComponentSyncModel)model).input = input;
			Object source = input.getSource();
			Object target = input.getTarget();
			// Types are checked before fetching, so the error message names the object the caller
			// passed.
			if(source == null && target == null) {
				throw new IllegalArgumentException("Source and target cannot be both null");
			} else if(source != null
					&& !(source instanceof IWorkspaceHandle) 
					&& !(source instanceof IBaselineHandle)
					&& !(source instanceof IBaselineSetHandle)
					&& !(source instanceof IConnection)) {
				throw new IllegalArgumentException("Wrong type for source "
						+ source);
			} else if(target != null
					&& !(target instanceof IWorkspaceHandle) 
					&& !(target instanceof IBaselineHandle)
					&& !(target instanceof IBaselineSetHandle)
					&& !(target instanceof IConnection)) {
				throw new IllegalArgumentException("Wrong type for target "
						+ target);
			}
			
			// A single given side is compared against itself. For example, a change-set
			// CompareInput has a null target, so both sides become its source.
			if(target == null) {
				target = source;
			}
			if(source == null) {
				source = target;
			}
			
			// After fetch, each side is either an IConnection or a complete IBaselineSet, which is
			// what Container.get dispatches on.
			source = fetch(source, new SubProgressMonitor(monitor, 5));
			target = fetch(target, new SubProgressMonitor(monitor, 5));

			Container containerSource = Container.get(source, new SubProgressMonitor(monitor, 10));
			Container containerTarget = Container.get(target, new SubProgressMonitor(monitor, 10));
			List<ComponentSyncInfo> infos = getInfos(containerSource, containerTarget, new SubProgressMonitor(monitor, 50));
			
			// Filtering happens after pairing, so only requested components that exist on both
			// sides survive.
			List components = input.getComponents();
			if(components != null)
				filterInfos(infos, components);
			
			MultiComponentSyncContext mcsc = null;
			// The repository comes from the source side, falling back to the target side.
			ITeamRepository repo = containerSource.repo != null ? containerSource.repo : containerTarget.repo;
			// The target is used as the remote only when it is the same kind as the source.
			// Otherwise the source is compared with itself, for example a workspace source against
			// a baseline target.
			if(containerSource.source instanceof IWorkspaceConnection) {
				IWorkspaceConnection local = (IWorkspaceConnection) containerSource.source;
				IConnection remote = (containerTarget.source instanceof IConnection) ?
						(IConnection)containerTarget.source : local;
				
				mcsc = new WorkspaceSyncContext(model, repo, local, new ConnectionFacade(remote), input);
			} else if(containerSource.source instanceof IBaselineSet) {
				IBaselineSet local = (IBaselineSet) containerSource.source;
				IBaselineSet remote = (containerTarget.source instanceof IBaselineSet) ?
						(IBaselineSet)containerTarget.source : local;
				
				mcsc = new BaselineSetSyncContext(model, repo, local, remote, input);
			} else {
				mcsc = new MultiComponentSyncContext(model, repo, input);
			}
			
			// Custom changes are loaded once before the loop, so getCustomChanges can be asked
			// cheaply for each component.
			boolean useCustomQuery = input.useCustomQuery();
			if(useCustomQuery) {
				mcsc.refreshCustomChanges(new SubProgressMonitor(monitor, 15));
			} else {
				monitor.worked(15);
			}
			
			for (ComponentSyncInfo info : infos) {
				boolean include = true;
				// A component is included if it has custom change sets in either direction.
				// Skipped components still consume their 5 units, so progress keeps advancing.
				if(useCustomQuery) {
					// only add the component if it has custom incoming or outgoing change sets
					include = mcsc.getCustomChanges(info.getComponent(), true).size() > 0 ||
								mcsc.getCustomChanges(info.getComponent(), false).size() > 0;
				}
				
				if(include) {
					ComponentSyncModelUpdateOperation.create((ComponentSyncModel) model, info, mcsc, new SubProgressMonitor(monitor, 5));
				} else {
					monitor.worked(5);
				}
			}
			
		} finally {
			monitor.done();
		}
	}

	/**
	 * Returns null for null and connections unchanged. Any other value must be an item handle
	 * whose origin is its repository.
	 */
	private static Object fetch(Object elt,
			IProgressMonitor monitor) throws TeamRepositoryException {
		try {
			monitor.beginTask("", 1);
			if (elt == null) {
				return null;
			} else if (elt instanceof IConnection) {
				return elt;
			} else if (!(elt instanceof IItemHandle)) {
				throw new IllegalArgumentException("Wrong type for " + elt);
			}
	
			IItemHandle handle = (IItemHandle) elt;
			ITeamRepository repo = (ITeamRepository) handle.getOrigin();
			
			if (repo == null) {
				throw new IllegalArgumentException("Origin not set on " + handle);
			}
			
			if(handle instanceof IBaselineSetHandle) {
				// Baseline sets are returned as complete items, not connections. Container builds
				// one baseline connection per baseline from them.
				return repo.itemManager().fetchCompleteItem(handle, 0, new SubProgressMonitor(monitor, 1));
			} else if(handle instanceof IWorkspaceHandle) {	
				IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);
				return wm.getWorkspaceConnection((IWorkspaceHandle) handle, new SubProgressMonitor(monitor, 1));
			} else if(handle instanceof IBaselineHandle) {
				IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);
				return wm.getBaselineConnection((IBaselineHandle) handle, new SubProgressMonitor(monitor, 1));
			} else {
				// init's type checks allow only these three handle kinds plus connections, so
				// other handles are rejected here.
				throw new IllegalStateException("Unsupported type " + elt);
			}
		} finally {
			monitor.done();
		}
	}
	
	/**
	 * One side of the comparison, keyed by component item id: the full component and the
	 * connection serving it.
	 */
	static class Container {
		Object source;
		ITeamRepository repo;
		Map<UUID, IComponent> components = new HashMap<UUID, IComponent>();
		Map<UUID, IConnection> connections = new HashMap<UUID, IConnection>();
		
		/**
		 * The workspace connection covering all components, or null if the source is a baseline or a baseline set
		 */
		IConnection other;
		
		/**
		 * A baseline connection covers exactly one component.
		 */
		static Container init(IBaselineConnection bc, IProgressMonitor monitor) throws TeamRepositoryException {
			Container c = new Container();
			c.source = bc;
			c.repo = bc.teamRepository();
			c.components.put(bc.getComponent().getItemId(), (IComponent) bc.teamRepository().itemManager().fetchCompleteItem(bc.getComponent(), 0, monitor));
			c.connections.put(bc.getComponent().getItemId(), bc);
			c.other = null;
			
			return c;
		}

		/**
		 * Every component maps to the same workspace connection. other is set so that components
		 * unique to the opposite side can be compared against this workspace.
		 */
		static Container init(IWorkspaceConnection wc, IProgressMonitor monitor) throws TeamRepositoryException {
			Container c = new Container();
			c.source = wc;
			c.repo = wc.teamRepository();
			for (IComponent component : wc.teamRepository().itemManager().fetchCompleteItems(wc.getComponents(), 0, monitor)) {
				c.components.put(component.getItemId(), component);
				c.connections.put(component.getItemId(), wc);
			}
			c.other = wc;
			return c;
		}

		/**
		 * Work is 3 × size: size units for fetching baselines, size for components, and 1 per
		 * baseline connection.
		 */
		static Container init(IBaselineSet bs, IProgressMonitor monitor) throws TeamRepositoryException {
			try {
				int size = bs.getBaselines().size();
				monitor.beginTask(Messages.ComponentBaselineSetUtil_ProgressMessage, 3 * size);
				Container c = new Container();
				c.source = bs;
				ITeamRepository repo = (ITeamRepository) bs.getOrigin();
				c.repo = repo;
				List<IBaseline> baselines = repo.itemManager().fetchCompleteItems(bs.getBaselines(), 0, new SubProgressMonitor(monitor, size));
				IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);
				
				List<IComponentHandle> components = new ArrayList<IComponentHandle>();
				for (IBaseline baseline : baselines) {
					components.add(baseline.getComponent());
				}
				// index pairs the i-th fetched component with the i-th baseline, because the
				// handle list was built in baseline order.
				int index = 0;
				for (IComponent component : (List<IComponent>) (List) repo.itemManager().fetchCompleteItems(components, 0, new SubProgressMonitor(monitor, size))) {
					c.components.put(component.getItemId(), component);
					c.connections.put(component.getItemId(), wm.getBaselineConnection(baselines.get(index), new SubProgressMonitor(monitor, 1)));
					index++;
				}
				
				c.other = null;
				
				return c;
			} finally {
				monitor.done();
			}
		}
		
		/**
		 * Connections other than baseline or workspace connections are rejected here.
		 */
		static Container get(Object object, IProgressMonitor monitor) throws TeamRepositoryException {
			if(object instanceof IBaselineSet) {
				return init((IBaselineSet) object, monitor);
			} else if(object instanceof IBaselineConnection) {
				return init((IBaselineConnection) object, monitor);
			} else if(object instanceof IWorkspaceConnection) {
				return init((IWorkspaceConnection) object, monitor);
			} else {
				throw new IllegalArgumentException("Unsupported type " + object);
			}
		}
		
	}

	/**
	 * The first pass pairs each source component with the target's connection for the same id. The
	 * second pass adds components found only in the target, and only when both sides are
	 * workspaces. Components with no counterpart are dropped in all other cases.
	 */
	private static List<ComponentSyncInfo> getInfos(Container source, Container target, IProgressMonitor monitor) throws TeamRepositoryException {
		
		List<ComponentSyncInfo> infos = new ArrayList<ComponentSyncInfo>();
		
		for (UUID key : source.components.keySet()) {
			IComponent component = source.components.get(key);
			IConnection connectionSource = source.connections.get(key);
			IConnection connectionTarget = target.connections.get(key);
			
			// For example, if workspace A holds component X and workspace B lacks it, X is
			// compared against B's workspace connection as a whole.
			if(connectionTarget == null && 
					(connectionSource instanceof IWorkspaceConnection) && 
					(target.other instanceof IWorkspaceConnection)) {
				connectionTarget = target.other;
			}
			
			// For example, a component that exists in the source baseline set but not in the
			// target baseline set gets no entry.
			if(connectionTarget != null) {
				infos.add(new ComponentSyncInfo(component, connectionSource, new ConnectionFacade(connectionTarget)));
			}
		}
		
		for (UUID key : target.components.keySet()) {
			IComponent component = target.components.get(key);
			if(source.components.get(key) != null) {
				// Only interested on unique components in target
				continue;
			}
			// The source workspace stands in as the source side of a target-only component. For a
			// baseline or baseline-set source, other is null and the instanceof check skips the
			// component.
			IConnection connectionSource = source.other;
			IConnection connectionTarget = target.connections.get(key);

			if(connectionSource instanceof IWorkspaceConnection && connectionTarget instanceof IWorkspaceConnection) {
				infos.add(new ComponentSyncInfo(component, connectionSource, new ConnectionFacade(connectionTarget)));
			}
		}
		
		return infos;
	}

	private static void filterInfos(List<ComponentSyncInfo> infos,
			List<IComponentHandle> components) {
		
		// Iterates over an array copy so that removing from infos does not disturb the iteration.
		for (ComponentSyncInfo info : infos.toArray(new ComponentSyncInfo[infos.size()])) {
			// An entry is kept only when ModelUtil.find locates its component in the requested
			// list.
			if(ModelUtil.find(components, info.getComponent(), false) == null) {
				infos.remove(info);
			}
		}
	}

	/**
	 * Maps each component id to two lists: index 0 holds outgoing (source) change sets and index 1
	 * holds incoming (target) change sets.
	 */
	public static HashMap<UUID/*Component Id*/, List<IChangeSetHandle>[]/*cs from source, cs from target to be displayed*/> customChangeSetsPerComponent(CompareInput input,
			ITeamRepository repo, IProgressMonitor monitor)
					throws TeamRepositoryException {

		if(!input.useCustomQuery()) {
			throw new IllegalArgumentException("Must be custom query");
		}
		// Runs the query with no progress monitor before reading its lists.
		input.runCustomQuery(null);

		List itemHandles = input.getOutgoing();
		// A null list becomes empty. Change sets are fetched completely because their component is
		// needed to group them.
		List<IChangeSet> outgoing = (itemHandles != null) ? repo.itemManager().<IChangeSet>fetchCompleteItems(input.getOutgoing(), 0, null) : Collections.<IChangeSet>emptyList();
		itemHandles = input.getIncoming();
		List<IChangeSet> incoming = (itemHandles != null) ? repo.itemManager().<IChangeSet>fetchCompleteItems(itemHandles, 0, null) : Collections.<IChangeSet>emptyList();		
		
		HashMap<UUID, List<IChangeSetHandle>[]> result = new HashMap<UUID, List<IChangeSetHandle>[]>();

		// Both lists are created the first time a component appears in either direction, so
		// neither slot is ever null. For example, a component with one incoming change set maps to
		// [[], [cs]].
		for (IChangeSet changeSet : outgoing) {
			List[] value = result.get(changeSet.getComponent().getItemId());
			if(value == null) {
				value = new ArrayList[2];
				
				value[0] = new ArrayList<IChangeSetHandle>();
				value[1] = new ArrayList<IChangeSetHandle>();
				
				result.put(changeSet.getComponent().getItemId(), value);
			}
			value[0].add(changeSet);
		}

		for (IChangeSet changeSet : incoming) {
			List[] value = result.get(changeSet.getComponent().getItemId());
			if(value == null) {
				value = new ArrayList[2];
				
				value[0] = new ArrayList<IChangeSetHandle>();
				value[1] = new ArrayList<IChangeSetHandle>();
				
				result.put(changeSet.getComponent().getItemId(), value);
			}
			value[1].add(changeSet);
		}

		return result;
	}
}
