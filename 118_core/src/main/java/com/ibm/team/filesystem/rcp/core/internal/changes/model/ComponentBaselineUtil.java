/*
 * Builds and maintains the baseline-group and change-set nodes of the component sync model, and
 * answers questions about which baselines or change sets still need to flow. createBaselineGroups
 * fetches full baselines and pairs each one with the next. createBaselineActivities fills a group
 * with change-set nodes tied to the group's incoming or outgoing workspace connection. The update
 * methods merge a freshly built list into the current one and renumber the id field that compareTo
 * orders by, so they must run before nodes are compared. FlowInfo walks contexts grouped by source
 * and target workspace so that subclasses can act on each pair.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import com.ibm.team.filesystem.rcp.core.internal.changes.update.IUpdateManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.BaselineGroupNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ChangeSetNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.IncomingBaselineGroupNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.IncomingChangeSetNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ModelUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.OutgoingBaselineGroupNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.OutgoingChangeSetNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IMutate;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class ComponentBaselineUtil {

    public static List/*<IBaselineGroup>*/ createBaselineGroups(List/*<IBaselineHandle>*/ baselines, final IActivitySource model, final IBaselineHandle lastAncestor, final IProgressMonitor monitor) throws TeamRepositoryException {
    	// When an ancestor is given it is appended to a new list of size n+1 so it can be fetched
    	// in the same round trip. Otherwise the caller's list is passed on as it is.
    	final List/*<IBaselineHandle>*/ saved = lastAncestor != null ? new ArrayList(baselines.size() + 1) : baselines;
    	if (saved != baselines) {
    		saved.addAll(baselines);
    		saved.add(lastAncestor);
    	}
    	
    	final ITeamRepository repo;
    	if (model instanceof IIncomingActivitySource) {
    		repo = model.getModel().getComponentSyncInfo().getRemote().getTeamRepository();
    	} else {
    		repo = model.getModel().localTeamRepository();
    	}
    	
    	// The code relies on the fetched list keeping input order, so that its last entry is the
    	// ancestor.
    	baselines = repo.itemManager().fetchCompleteItems(saved, 0, monitor);
    	IBaseline lastBaselineAncestor = null;
    	if (lastAncestor != null) {
    		lastBaselineAncestor = (IBaseline) baselines.get(baselines.size() - 1);
    		baselines = baselines.subList(0, baselines.size() - 1);
    	}
    	
    	// Each baseline is paired with the next one, and the last baseline is paired with the
    	// ancestor. For example, [B1,B2,B3] with ancestor A gives groups (B1,B2), (B2,B3), (B3,A).
    	// Without an ancestor the last pair is (B3,null). An empty input gives an empty result.
    	List/*<IBaselineGroup>*/ result = new ArrayList();
    	if (!baselines.isEmpty()) {
	    	Iterator iter = baselines.iterator();
	    	IBaseline iband = (IBaseline) iter.next();
	    	while (iter.hasNext()) {
	    		IBaseline ibase = (IBaseline) iter.next();
	    		BaselineGroupNode group = null;
	    		// Only outgoing and incoming activity sources are accepted. Any other source kind
	    		// is rejected.
	    		if (model instanceof IOutgoingActivitySource) {
	    			group = new OutgoingBaselineGroupNode(iband, ibase, model, repo);
	    		} else if (model instanceof IIncomingActivitySource) {
	    			group = new IncomingBaselineGroupNode(iband, ibase, model, repo);
	    		} else {
	    			throw new IllegalArgumentException();
	    		}
	    		result.add(group);
	    		iband = ibase;
	    	}
	    	
			BaselineGroupNode group = null;
			if (model instanceof IOutgoingActivitySource) {
				group = new OutgoingBaselineGroupNode(iband, lastBaselineAncestor, model, repo);
			} else if (model instanceof IIncomingActivitySource) {
				group = new IncomingBaselineGroupNode(iband, lastBaselineAncestor, model, repo);
			} else {
				throw new IllegalArgumentException();
			}
			result.add(group);
    	}
    	return result;
    }
    
    public static void updateBaselineGroups(List/*<IBaselineGroup>*/ current, List/*<IBaselineGroup>*/ updated) {
    	// Groups are matched by the item id of their baseline. The matched-pair callback does
    	// nothing.
    	ComponentConflictUtil.updateSorted(current, updated, new ComponentConflictUtil.UpdateItem() {
	        public boolean sameItem(Object object, Object object2) {
	        	BaselineGroupNode curGroup = (BaselineGroupNode) object;
	        	BaselineGroupNode updGroup = (BaselineGroupNode) object2;
	        	return curGroup.getBaseline().sameItemId(updGroup.getBaseline());
            }
	        public void updateSameItem(Object object, Object object2) {
	        	// no-op
            }
    	});
    	// Ids are renumbered 0, 1, 2… in the order of the updated list. compareTo orders groups by
    	// these ids.
    	int id = 0;
    	for (Iterator iter = updated.iterator(); iter.hasNext();) {
    		BaselineGroupNode group = (BaselineGroupNode) iter.next();
    		group.id = id++;
    	}
    }

	public static List/*<IRemoteActivity>*/ createBaselineActivities(List/*<IChangeSetHandle>*/ sets, final BaselineGroupNode group, final IProgressMonitor monitor) throws TeamRepositoryException {
		List/*<IRemoteActivity>*/ activities = new ArrayList();
		// The connection comes from the group's direction: incoming groups use the context's
		// incoming team place and outgoing groups use the outgoing one. A context without that
		// connection throws IllegalStateException.
		IComponentSyncContext componentSyncModel = (IComponentSyncContext) group.getActivitySource().getModel();
		
		IWorkspaceConnection connection = null;
		if (group instanceof IncomingBaselineGroupNode) {
			connection = componentSyncModel.getIncomingTeamPlace();
		} else if (group instanceof OutgoingBaselineGroupNode) {
			connection = componentSyncModel.getOutgoingTeamPlace();
		} else {
			throw new IllegalArgumentException();
		}
		if (connection == null) {
			throw new IllegalStateException();
		}
		
		for (Iterator iter = sets.iterator(); iter.hasNext();) {
			IChangeSetHandle set = (IChangeSetHandle) iter.next();
			ChangeSetNode activity = null;
			if (group instanceof IncomingBaselineGroupNode) {
				activity = new IncomingChangeSetNode(connection, set, (IIncomingActivitySource) group.getActivitySource());
			} else if (group instanceof OutgoingBaselineGroupNode) {
				activity = new OutgoingChangeSetNode(connection, set, (IOutgoingActivitySource) group.getActivitySource());
			} else {
				throw new IllegalArgumentException();
			}
			activities.add(activity);
		}
		// For example, sets [C1,C2,C3] come out as nodes for [C3,C2,C1].
		Collections.reverse(activities); // reverse the order of the given change sets
		
		return activities;
	}
    
    public static void updateActivities(List/*<IRemoteActivity>*/ current, List/*<IRemoteActivity>*/ updated) {
    	// Activities are matched by change-set item id. After the merge, the current list is
    	// renumbered from 0 in its own order.
    	ComponentConflictUtil.update(current, updated, new ComponentConflictUtil.UpdateItem() {
	        public boolean sameItem(Object object, Object object2) {
	        	IRemoteActivity curActivity = (IRemoteActivity) object;
	        	IRemoteActivity updActivity = (IRemoteActivity) object2;
	        	return curActivity.getChangeSetHandle().sameItemId(updActivity.getChangeSetHandle());
            }
	        public void updateSameItem(Object object, Object object2) {
	        	// no-op
            }
    	});
    	int id = 0;
    	for (Iterator iter = current.iterator(); iter.hasNext();) {
    		ChangeSetNode activity = (ChangeSetNode) iter.next();
    		activity.id = id++;
    	}
    }
    
    /**
     * The group must also be an IMutate. Besides the group's own update, a full refresh of its
     * whole context is requested through the component sync model's update manager.
     */
    public static void resolve(IBaselineGroup group) {
    	group.setResolve(true);
		ComponentSyncContext context = (ComponentSyncContext) group.getActivitySource().getModel();
		IUpdateManager um = context.getComponentSyncModel().getUpdateManager();
		um.requestUpdate((IMutate) group);
		um.requestUpdate(Collections.singleton(context), "CONTEXT_FULL_REFRESH_OPERATION");
    }
    
    /**
     * This only sets the flag and marks the group dirty. No update is requested here.
     */
    public static void syncResolve(IBaselineGroup group) {
    	group.setResolve(true);
    	((IMutate) group).markDirty();
    }
    
    public static int compareTo(IBaselineGroup g1, IBaselineGroup g2) {
    	BaselineGroupNode group1 = (BaselineGroupNode) g1;
    	BaselineGroupNode group2 = (BaselineGroupNode) g2;
    	// For example, ids 0 and 2 give -1, and equal ids give 0.
    	return group1.id < group2.id ? -1 : group1.id == group2.id ? 0 : 1; 
    }
    
    /**
     * A group is returned when any of its activities has a change set with the same item id as any
     * accepted set. Only contexts whose incoming team place is the same object as the incoming
     * argument are searched. The result set keeps each group once.
     */
    public static Collection/*<IBaselineGroup>*/ getIncomingBaselineGroups(Collection/*<IComponentSyncContext>*/ contexts, IWorkspaceConnection incoming, Collection/*<IChangeSetHandle>*/ acceptedChangeSets) {
		Set/*<IBaselineGroup>*/ result = new HashSet();
		for (Iterator iter = contexts.iterator(); iter.hasNext();) {
			IComponentSyncContext context = (IComponentSyncContext) iter.next();
			if (context.getIncomingTeamPlace() != incoming) {
				continue;
			}
			for (Iterator iterator = context.getIncomingActivitySource().getBaselines().iterator(); iterator.hasNext();) {
				IBaselineGroup group = (IBaselineGroup) iterator.next();
				boolean found = false;
				for (Iterator iter2 = group.getActivities().iterator(); iter2.hasNext();) {
					IRemoteActivity activity = (IRemoteActivity) iter2.next();
					for (Iterator iter3 = acceptedChangeSets.iterator(); iter3.hasNext();) {
						IChangeSetHandle set = (IChangeSetHandle) iter3.next();
						if (activity.getChangeSetHandle().sameItemId(set)) {
							found = true;
							break;
						}
					}
					if (found) {
						break;
					}
				}
				if (found) {
					result.add(group);
				}
			}
		}
		return result;
	}

	/**
	 * Keeps the elements of a, in a's order, whose item id appears in b. Duplicates in a are kept,
	 * so [X,Y,X] with [X] gives [X,X].
	 */
	public static List intersect(List a, List b) {
		List result = new ArrayList();
		for (Iterator iteratora = a.iterator(); iteratora.hasNext();) {
			IItemHandle ha = (IItemHandle) iteratora.next();
			for (Iterator iteratorb = b.iterator(); iteratorb.hasNext();) {
				IItemHandle hb = (IItemHandle) iteratorb.next();
				if (ha.sameItemId(hb)) {
					result.add(ha);
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Keeps the elements of a whose item id is absent from b. For example, [X,Y] with [X] gives
	 * [Y]. Both this and intersect compare every pair, so the cost is |a|·|b|.
	 */
	public static List diff(List a, List b) {
		List/*IItemHandle*/ result = new ArrayList();
		for (Iterator iteratora = a.iterator(); iteratora.hasNext();) {
			IItemHandle ha = (IItemHandle) iteratora.next();
			boolean found = false;
			for (Iterator iteratorb = b.iterator(); iteratorb.hasNext();) {
				IItemHandle hb = (IItemHandle) iteratorb.next();
				if (ha.sameItemId(hb)) {
					found = true;
					break;
				}
			}
			if (!found) {
				result.add(ha);
			}
		}
		return result;
	}
	
	/**
	 * Only contexts of type 2 with a sync report can qualify. The result is true when the outgoing
	 * workspace's basis baseline for the component is among the report's outgoing baselines, or
	 * when outgoing change sets exist after that basis.
	 */
	static boolean needDeliverWithBaselines(IComponentSyncContext context) throws TeamRepositoryException {
		if (context.getType() != 2) {
			return false;
		}
		
		IWorkspaceConnection wcFrom = context.getOutgoingTeamPlace();
		IComponentHandle component = context.getComponent();

		IChangeHistorySyncReport syncReport = context.getChangeHistorySyncReport();
		if (syncReport == null) {
			return false;
		}
		
		IBaselineHandle baseline = (IBaselineHandle) wcFrom.getComponentInfo(component).basis();
		
		List/*<IBaselineHandle>*/ baselines = Collections.EMPTY_LIST;

		List/*<IBaselineHandle>*/ outgoingBaselines = syncReport.outgoingBaselines(component);
		if (ModelUtil.containsSameItemId(outgoingBaselines, baseline)) {
			baselines = Collections.singletonList(baseline);
		}
		List/*<IChangeSetHandle>*/ outgoingChangeSets = syncReport.outgoingChangeSetsAfterBasis(component);
		if (baselines.isEmpty() && outgoingChangeSets.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * This is the incoming counterpart of needDeliverWithBaselines. The baseline checked is the
	 * component's remote basis taken from the sync report's remoteBases map.
	 */
	static boolean needAcceptWithBaselines(IComponentSyncContext context) throws TeamRepositoryException {
		if (context.getType() != 2) {
			return false;
		}
		
		context.getIncomingTeamPlace();
		IComponentHandle component = context.getComponent();

		IChangeHistorySyncReport syncReport = context.getChangeHistorySyncReport();
		if (syncReport == null) {
			return false;
		}
		
		IBaselineHandle baseline = (IBaselineHandle) syncReport.remoteBases().get(component);
		
		List/*<IBaselineHandle>*/ baselines = Collections.EMPTY_LIST;

		List/*<IBaselineHandle>*/ incomingBaselines = syncReport.incomingBaselines(component);
		if (ModelUtil.containsSameItemId(incomingBaselines, baseline)) {
			baselines = Collections.singletonList(baseline);
		}
		List/*<IChangeSetHandle>*/ incomingChangeSets = syncReport.incomingChangeSetsAfterBasis(component);
		if (baselines.isEmpty() && incomingChangeSets.isEmpty()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Groups contexts by source (outgoing team place) and target (incoming team place). Both are
	 * compared by object identity.
	 */
	static class FlowInfo {
		Collection<IComponentSyncContext> contexts;

		public FlowInfo(Collection<IComponentSyncContext> contexts) {
			this.contexts = contexts;
		}
		
		public Set<IWorkspaceConnection> getSources() {
			Set<IWorkspaceConnection> result = new HashSet<IWorkspaceConnection>();
			for (IComponentSyncContext context : contexts) {
				if (context.getOutgoingTeamPlace() == null) {
					// Every context must have an outgoing team place, or the whole walk is
					// rejected.
					throw new IllegalArgumentException();
				}
				result.add(context.getOutgoingTeamPlace());
			}
			return result;
		}
		
		public Set<IWorkspaceConnection> getTargets(IWorkspaceConnection source) {
			Set<IWorkspaceConnection> result = new HashSet<IWorkspaceConnection>();
			for (IComponentSyncContext context : contexts) {
				IWorkspaceConnection wc = context.getIncomingTeamPlace();
				if (source == context.getOutgoingTeamPlace()) {
					result.add(wc);
				}
			}
			return result;
		}

		public Set<IComponentSyncContext> getContexts(IConnection source, IConnection target) {
			Set<IComponentSyncContext> result = new HashSet<IComponentSyncContext>();
			for (IComponentSyncContext context : contexts) {
				// The source must be the identical connection object, while the target is matched
				// through describesConnection.
				if (context.getOutgoingConnection() == source && context.getIncomingConnection().describesConnection(target)) {
					result.add(context);
				}
			}
			return result;
		}
		
		/**
		 * This hook is called once per source-target pair with the contexts that flow between
		 * them. By default it does nothing.
		 */
		public void iterate(IWorkspaceConnection source, IWorkspaceConnection target, Set<IComponentSyncContext> contexts, IProgressMonitor monitor) throws TeamRepositoryException {
			// subclasses may override
		}
		
		public void start(IProgressMonitor monitor, String taskName) throws TeamRepositoryException {
			Set<IWorkspaceConnection> sources = getSources();
			// The monitor is split into one unit per source, and each unit is split again into one
			// unit per target of that source.
			SubMonitor progress = SubMonitor.convert(monitor, taskName, sources.size());
			for (IWorkspaceConnection source : sources) {
				Set<IWorkspaceConnection> targets = getTargets(source);
				SubMonitor subMonitor = progress.newChild(1);
				subMonitor.setWorkRemaining(targets.size());
				for (IWorkspaceConnection target : targets) {
					iterate(source, target, getContexts(source, target), subMonitor.newChild(1));
				}
			}			
		}
	}
}
