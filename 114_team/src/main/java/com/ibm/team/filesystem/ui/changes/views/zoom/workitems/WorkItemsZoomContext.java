/*
 * Supplies the tree content for a work-item zoom over a component sync model. The top level holds
 * unresolved folders plus three kinds of roots: one root per linked work item, one root for
 * activities without a work item, and one root for unresolved baselines. init registers a model
 * listener and builds the first roots. Each model event schedules updateJob, which reruns
 * modelUpdate off the event thread after a one-second delay. modelUpdate rebuilds both lists and
 * reuses matching existing root objects, so the tree keeps their identity. It then swaps in the
 * new lists and notifies the context listener. dispose only unregisters the model listener.
 */
package com.ibm.team.filesystem.ui.changes.views.zoom.workitems;

import com.ibm.team.filesystem.rcp.core.internal.changes.model.ActivityIterator;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentConflictUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IBaselineGroup;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IFileSystemWorkItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingBaselineGroup;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingBaselineGroup;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedFolder;
import com.ibm.team.filesystem.ui.changes.views.zoom.IZoomContext;
import com.ibm.team.filesystem.ui.changes.views.zoom.IZoomContextListener;
import com.ibm.team.filesystem.ui.changes.views.zoom.IZoomManager;
import com.ibm.team.filesystem.ui.changes.views.zoom.IZoomRoot;
import com.ibm.team.filesystem.ui.changes.views.zoom.ZoomRootUtil;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class WorkItemsZoomContext implements IZoomContext, IZoomManager {
    
    IComponentSyncModel model;
    /**
     * Both lists are replaced as a whole by modelUpdate and never changed in place, so a reader on
     * another thread sees either the old list or the new one.
     */
    volatile List<IUnresolvedFolder> folderRoots = new ArrayList<IUnresolvedFolder>();
    volatile List<IZoomRoot> roots = new ArrayList<IZoomRoot>();
    IZoomContextListener contextListener;
    /**
     * Chooses which folders and baselines are gathered, which activities the iterator visits, and
     * which root kind ZoomWorkItemRoot creates.
     */
    ActivityIterator.Flow flow;
    Job updateJob = new Job(Messages.WorkItemsZoomContext_0) {
        
        @Override
        protected IStatus run(IProgressMonitor monitor) {
            modelUpdate();
            return Status.OK_STATUS;
        }
    };

    public WorkItemsZoomContext(IComponentSyncModel model, IZoomContextListener listener, ActivityIterator.Flow flow) {
        this.model = model;
        this.contextListener = listener;
        this.flow = flow;
    }

    /**
     * The top level lists folder roots before the other roots. A work-item root maps each of its
     * work items to that item's activity; the HashSet removes duplicates, so two items on one
     * activity give one child. A root with no work items shows its stored activities instead.
     * Activities expand to their folders, and a baselines root to its groups. Anything else
     * returns null.
     */
    public Object[] getChildren(Object element) {
        if (element == this) {
            List<Object> children = new ArrayList<Object>();
            children.addAll(folderRoots);
            children.addAll(roots);
            return children.toArray();
        } else if (element instanceof IZoomWorkItemRoot) {
            IZoomWorkItemRoot root = (IZoomWorkItemRoot)element;
            HashSet<Object> children = new HashSet<Object>();
            if (!root.getElements().isEmpty()) {
                for (Object object : root.getElements()) {
                    IFileSystemWorkItem wi = (IFileSystemWorkItem)object;
                    children.add(wi.getActivity());
                }
            } else {
                children.addAll(((ZoomWorkItemRoot)root).activities);
            }
            return children.toArray();
        } else if (element instanceof IRemoteActivity) {
            IRemoteActivity activity = (IRemoteActivity)element;
            return activity.getFolders().toArray();
        } else if (element instanceof IZoomBaselinesRoot) {
            IZoomBaselinesRoot baselinesRoot = (IZoomBaselinesRoot)element;
            return baselinesRoot.getElements().toArray();
        }
        return null;
    }

    public Object getParent(Object element) {
        if (element instanceof IRemoteActivity) {
            IRemoteActivity activity = (IRemoteActivity)element;
            // An activity linked to several work items reports only the first parent root that
            // ZoomWorkItemUtil finds.
            List<IZoomWorkItemRoot> parents = ZoomWorkItemUtil.getParents(activity, this);
            return !parents.isEmpty() ? parents.get(0) : null;
        } else if (element instanceof IUnresolvedFolder) {
            return this;
        } else if (element instanceof IZoomWorkItemRoot) {
            return this;
        } else if (element instanceof IZoomBaselinesRoot) {
            return this;
        }
        return null;
    }
    
    /**
     * Event contents are ignored; every batch of events triggers a full rebuild after a delay.
     */
    IListener listener = new IListener() {
        public void handleEvents(List events) {
            updateJob.schedule(1000);
        }
    };

    public void modelUpdate() {
        List<IUnresolvedFolder> folderRoots = new ArrayList<IUnresolvedFolder>();
        List<IComponentSyncContext> contexts = ZoomRootUtil.getFilteredContexts(model);
        List<IBaselineGroup> baselineGroups = new ArrayList<IBaselineGroup>();
        for (IComponentSyncContext context : contexts) {
            // OUTGOING_ACTIVE collects only unresolved folders. OUTGOING adds unresolved outgoing
            // baselines to those folders. INCOMING collects only unresolved incoming baselines and
            // no folders.
            if (flow == ActivityIterator.Flow.OUTGOING_ACTIVE) {
                folderRoots.addAll(context.getUnresolvedSource().getFolders());
            }
            if (flow == ActivityIterator.Flow.OUTGOING) {
                folderRoots.addAll(context.getUnresolvedSource().getFolders());
                for (IOutgoingBaselineGroup bg : context.getOutgoingActivitySource().getBaselines()) {
                    if (!bg.isResolved()) {
                        baselineGroups.add(bg);
                    }
                }
            }
            if (flow == ActivityIterator.Flow.INCOMING) {
                for (IIncomingBaselineGroup bg : context.getIncomingActivitySource().getBaselines()) {
                    if (!bg.isResolved()) {
                        baselineGroups.add(bg);
                    }
                }
            }
        }
        
        // Groups work-item references by work item id across activities. If activities A and B
        // both link to item X, X's set holds two references and becomes one root.
        final HashMap<UUID, HashSet<IFileSystemWorkItem>> tempMap = new HashMap<UUID, HashSet<IFileSystemWorkItem>>();
        final HashSet<IRemoteActivity> noWorkItemActivities = new HashSet<IRemoteActivity>();
        new ActivityIterator() {
            
            @Override
            public void visit(IRemoteActivity activity) {
                // In the active outgoing flow, an activity is skipped when it has no change set or
                // when its change set's author is not the contributor logged in to the activity's
                // repository.
                if (WorkItemsZoomContext.this.flow == ActivityIterator.Flow.OUTGOING_ACTIVE) {
                    IChangeSet changeSet = activity.getChangeSet();
                    IComponentSyncContext context = ComponentSyncUtil.getContext(activity);
                    if (changeSet == null || !changeSet.getAuthor().sameItemId(context.localTeamRepository().loggedInContributor())) {
                        return;
                    }
                }
                List<IFileSystemWorkItem> workItems = activity.getWorkItems();
                if (!workItems.isEmpty()) {
                    for (IFileSystemWorkItem wi : workItems) {
                        UUID uuid = wi.getWorkItemHandle().getItemId();
                        HashSet<IFileSystemWorkItem> items = tempMap.get(uuid);
                        if (items == null) {
                            items = new HashSet<IFileSystemWorkItem>();
                            tempMap.put(uuid, items);
                        }
                        items.add(wi);
                    }
                } else {
                    noWorkItemActivities.add(activity);
                }
            }
        }.iterate(contexts, flow);
        
        List<IZoomRoot> newRoots = new ArrayList<IZoomRoot>();
        for (Map.Entry<UUID, HashSet<IFileSystemWorkItem>> entry : tempMap.entrySet()) {
            HashSet<IFileSystemWorkItem> value = entry.getValue();
            // Every reference in the set shares the same item id, so any one of them supplies the
            // handle.
            IAuditableHandle workItem = ((IFileSystemWorkItem) ZoomRootUtil.getAny(value)).getWorkItemHandle();
            ZoomWorkItemRoot newRoot = ZoomWorkItemRoot.create(workItem, value, this, flow);
            newRoots.add(newRoot);
        }

        // All activities without a work item share one root, which is added only if there is at
        // least one such activity.
        if (!noWorkItemActivities.isEmpty()) {
            IZoomWorkItemRoot newNoWorkItemRoot = ZoomWorkItemRoot.create(noWorkItemActivities, this, flow);
            newRoots.add(newNoWorkItemRoot);
        }

        if (!baselineGroups.isEmpty()) {
            IZoomBaselinesRoot newBaselinesRoot = new ZoomBaselinesRoot(baselineGroups, this);
            newRoots.add(newBaselinesRoot);
        }
        
        // The update runs on a copy of the current roots. A match by work-item id, or two null
        // work items, keeps the old object and replaces its fields. Any two baselines roots match
        // each other.
        List<IZoomRoot> roots = new ArrayList<IZoomRoot>(this.roots);
        ComponentConflictUtil.update(roots, newRoots, new ComponentConflictUtil.UpdateItem() {
            public boolean sameItem(Object object, Object other) {
                if (object instanceof ZoomWorkItemRoot && other instanceof ZoomWorkItemRoot) {
                    ZoomWorkItemRoot root1 = (ZoomWorkItemRoot)object;
                    ZoomWorkItemRoot root2 = (ZoomWorkItemRoot)other;
                    return root1.workItem == null ? root2.workItem == null : root1.workItem.sameItemId(root2.workItem);
                } else if (object instanceof ZoomBaselinesRoot && other instanceof ZoomBaselinesRoot) {
                    return true;
                } else {
                    return false;
                }
            }
            public void updateSameItem(Object object, Object other) {
                if (object instanceof ZoomWorkItemRoot && other instanceof ZoomWorkItemRoot) {
                    ZoomWorkItemRoot root1 = (ZoomWorkItemRoot)object;
                    ZoomWorkItemRoot root2 = (ZoomWorkItemRoot)other;
                    root1.workItems = root2.workItems;
                    root1.activities = root2.activities;
                }
                if (object instanceof ZoomBaselinesRoot && other instanceof ZoomBaselinesRoot) {
                    ZoomBaselinesRoot root1 = (ZoomBaselinesRoot)object;
                    ZoomBaselinesRoot root2 = (ZoomBaselinesRoot)other;
                    root1.baselines = root2.baselines;
                }
            }
        });
        
        // The new lists are published only after they are fully built, and the listener is told
        // afterwards so it reads the updated state.
        this.folderRoots = folderRoots;
        this.roots = roots;
        contextListener.contextUpdate();
    }

    /**
     * The listener is registered before the first build, so model changes that arrive during that
     * build still schedule another update.
     */
    public void init() {
        model.addGenericListener(listener);
        modelUpdate();
    }

    public void dispose() {
        model.removeGenericListener(listener);
    }

}
