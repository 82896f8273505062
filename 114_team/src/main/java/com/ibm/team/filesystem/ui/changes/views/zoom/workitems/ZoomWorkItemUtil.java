/*
 * Static, stateless helpers for the work items zoom view. They compute overlay flag sets for work
 * item roots and remote activities, and build component-name label text. They also answer queries
 * over the work items under a root: which roots are parents, whether a root is active, whether it
 * belongs to the logged-in user, and its earliest change date. Component state is always reached
 * through ComponentSyncUtil.getContext and IComponentSyncContext. Several methods cast every
 * element of a root to IFileSystemWorkItem, so roots are expected to hold only such items.
 */
package com.ibm.team.filesystem.ui.changes.views.zoom.workitems;

import com.ibm.team.filesystem.rcp.core.internal.changes.locks.LockQuery;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IFileSystemWorkItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingWorkItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingWorkItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ISuspendedWorkItem;
import com.ibm.team.filesystem.ui.changes.views.zoom.IZoomRoot;
import com.ibm.team.filesystem.ui.changes.views.zoom.ZoomRootUtil;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.scm.common.IChangeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.eclipse.osgi.util.NLS;

/**
 * Utilities for dealing with workitems
 */
public class ZoomWorkItemUtil {
    
    /**
     * @param wiRoot
     * @return the contexts under the given wiRoot.  Does not force query.
     */
    public static Collection<IComponentSyncContext> getContexts(IZoomWorkItemRoot wiRoot) {
        // When the root already holds elements they are used as they are; otherwise the root's
        // zoom context is asked for the root's children instead.
        if (!wiRoot.getElements().isEmpty()) {
            // They're already set, use them
            return ComponentSyncUtil.getContexts(wiRoot.getElements());
        } else {
            // Get the children from the context
            return ComponentSyncUtil.getContexts(Arrays.asList(wiRoot.getContext().getChildren(wiRoot)));
        }
    }
    
    /**
     * @param root
     * @return the contexts under the given root.  Does not force query.
     */
    public static Collection<IComponentSyncContext> getContexts(IZoomRoot root) {
        // Only work item roots get the fallback to context children; any other root uses its own
        // elements alone.
        if (root instanceof IZoomWorkItemRoot) {
            return getContexts ((IZoomWorkItemRoot)root);
        } else {
            return ComponentSyncUtil.getContexts(root.getElements());
        }
    }
    
    /**
     * @param item
     * @return the decoration flags for work item decorator.
     */
    public static int getDecorationFlags(IZoomWorkItemRoot item) {
        // get status of underlying elements
        boolean incoming = false;
        // Suspended items count as outgoing. The active flag is set only when an outgoing or
        // suspended item's activity is active in its component context.
        boolean outgoing = false;
        boolean active = false;
        for (Object element : item.getElements()) {
            if (element instanceof IIncomingWorkItem) {
                incoming = true;
            }
            if (element instanceof IOutgoingWorkItem || element instanceof ISuspendedWorkItem) {
                outgoing = true;
                IFileSystemWorkItem node = (IFileSystemWorkItem)element;
                IRemoteActivity activity = node.getActivity();
                if (ComponentSyncUtil.getContext(activity).isActive(activity)) {
                    active = true;
                }
            }
        }

        int flags = 0;
        // At most one direction bit is set. For example, one incoming and one outgoing element
        // give 0x4000, and only incoming elements give 0x1000.
        if (outgoing && incoming) {
            flags |= 0x4000;
        } else if (outgoing) {
            flags |= 0x2000;
        } else if (incoming) {
            flags |= 0x1000;
        }
        // Bit 8 marks a root with no active outgoing activity. An empty root gets no bits at all
        // and returns 0, so the decorator falls back to the superclass; a root holding only
        // incoming items returns 0x1008.
        if (!active && !item.getElements().isEmpty()) {
            flags |= 8;
        }
        return flags;
    }
    
    /**
     * Builds an activity's flags by OR-ing independent checks on its own component context:
     * conflict, current, check-in or inactive, work item count, locks and direction.
     */
    public static int getDecorationFlags(IRemoteActivity activity) {
        IComponentSyncContext context= activity.getActivitySource().getModel();

        int flags= 0;
        if (context.hasConflict(activity)) {
            flags |= 0x400;
        }
        if (context.isCurrent(activity)) {
            flags |= 4;
        }
        if (context.isActive(activity)) {
            // The check-in bit is only possible for an active activity; an inactive one always
            // gets bit 8 instead, the same bit a root uses.
            if (context.isCheckinIn(activity)) {
                flags |= 0x8000;
            }
        } else {
            flags |= 8;
        }
        // No linked work items add nothing, exactly one adds 0x10000, and two or more add 0x20000.
        int nDefects= activity.getWorkItems().size();
        if (nDefects==1) {
            flags |= 0x10000;
        } else if (nDefects>1) {
            flags |= 0x20000;
        }
        LockQuery.LockCount lockCount= LockQuery.countLocks(activity);
        // Blocking locks take precedence over owned ones, so at most one of the two lock bits is
        // set.
        if (lockCount.locksBlocking>0) {
            flags |= 0x80000;
        } else if (lockCount.locksOwned>0) {
            flags |= 0x100000;
        }
        // The direction bits match the values getDecorationFlags uses for roots.
        if (activity instanceof IOutgoingRemoteActivity) {
            flags |= 0x2000;
        } else if (activity instanceof IIncomingRemoteActivity) {
            flags |= 0x1000;
        }
        return flags;
    }
    
    /**
     * Get a decoration for a group of contexts.
     * @param contexts
     * @return the appropriate decoration
     */
    public static String getComponentsDecoration(Collection<IComponentSyncContext> contexts) {
        // One context names its component, and two contexts name both components. Any other size,
        // including zero, reports only the count.
        String result = null;
        if (contexts.size() == 1) {
            IComponentSyncContext context = (IComponentSyncContext) ZoomRootUtil.getAny(contexts);
            result = NLS.bind(Messages.ZoomWorkItemUtil_0, context.getComponent().getName());
        } else if (contexts.size() == 2) {
            // More than one component
            IComponentSyncContext[] cscs = contexts.toArray(new IComponentSyncContext[contexts.size()]);
            String name1 = cscs[0].getComponent().getName();
            String name2 = cscs[1].getComponent().getName();
            // The two names are swapped into String.compareTo order, so the label does not depend
            // on collection order: components "B" and "A" always appear as "A", "B".
            if (name1.compareTo(name2) > 0) {
                String temp = name1;
                name1 = name2;
                name2 = temp;
            }
            result = NLS.bind(Messages.ZoomWorkItemUtil_1, name1, name2);
        } else {
            // More than one component
            result = NLS.bind(Messages.ZoomWorkItemUtil_2, contexts.size());
        }
        return result;
    }
    
    /**
     * Uses the same message as the single-component case of getComponentsDecoration.
     */
    public static String decorateText(IRemoteActivity activity) {
        IComponentSyncContext context = ComponentSyncUtil.getContext(activity);
        return NLS.bind(Messages.ZoomWorkItemUtil_0, context.getComponent().getName());
    }
    
    /**
     * @param activity
     * @param context
     * @return the work item roots in <code>context</code> that contain any of the activity's work items
     */
    public static List<IZoomWorkItemRoot> getParents(IRemoteActivity activity, WorkItemsZoomContext context) {
        List<IFileSystemWorkItem> workItems = activity.getWorkItems();
        // find the nodes for each workItem
        List<IZoomWorkItemRoot> result = new ArrayList<IZoomWorkItemRoot>();
        // Only the context's top-level children are scanned, and the result keeps their order.
        for (Object element : context.getChildren(context)) {
            if (element instanceof IZoomWorkItemRoot) {
                IZoomWorkItemRoot root = (IZoomWorkItemRoot)element;
                for (IFileSystemWorkItem workItem : workItems) {
                    if (root.getElements().contains(workItem)) {
                        result.add(root);
                        // The break adds a root once even when it holds several of the activity's
                        // work items.
                        break;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Unlike getDecorationFlags, every element is checked here, not just outgoing or suspended
     * ones; the first active activity returns true, and an empty root returns false.
     */
    public static boolean isActive(IZoomWorkItemRoot wiRoot) {
        for (Object element : wiRoot.getElements()) {
            IFileSystemWorkItem item = (IFileSystemWorkItem)element;
            IRemoteActivity activity = item.getActivity();
            if (ComponentSyncUtil.getContext(activity).isActive(activity)) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean belongsToLoggedInUser(IZoomWorkItemRoot wiRoot) {
        for (Object element : wiRoot.getElements()) {
            IFileSystemWorkItem item = (IFileSystemWorkItem)element;
            if (belongsToLoggedInUser(item.getActivity())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An activity without a change set never counts as the user's. Otherwise the change set author
     * is compared by item id with the repository's logged-in contributor.
     */
    public static boolean belongsToLoggedInUser(IRemoteActivity activity) {
        ITeamRepository repo= ComponentSyncUtil.getTeamRepository(activity);
        IChangeSet changeSet= activity.getChangeSet();
        if (changeSet != null && changeSet.getAuthor().sameItemId(repo.loggedInContributor())) {
            return true;
        }
        return false;
    }
    
    /**
     * @param intervalOfChange
     * @param intervalToCompare
     * @return <code>true</code> if the earliest last change date of the activities in <code>intervalOfChange</code> is earlier
     * than that of <code>intervalToCompare</code>.
     */
    public static boolean isEarliestLastChangeDate(IZoomWorkItemRoot intervalOfChange, IZoomWorkItemRoot intervalToCompare) {
        Date change = getEarliestLastChangeDate(intervalOfChange);
        Date compare = getEarliestLastChangeDate(intervalToCompare);
        // Returns false when either root has no change sets at all, and also when both dates are
        // equal.
        if (change != null && compare != null) {
            return change.compareTo(compare) < 0;
        }
        return false;
    }
    
    /**
     * @param intervalOfChange
     * @return the earliest last change date among all the activities in <code>intervalOfChange</code>
     */
    public static Date getEarliestLastChangeDate(IZoomWorkItemRoot intervalOfChange) {
        // Takes the minimum of the last change dates and skips activities that have no change set.
        // For example, dates t2 and then an earlier t1 yield t1, and a root with no change sets
        // yields null.
        Date result = null;
        for (Object element : intervalOfChange.getElements()) {
            IFileSystemWorkItem workItem = (IFileSystemWorkItem)element;
            IRemoteActivity activity = workItem.getActivity();
            IChangeSet changeSet = activity.getChangeSet();
            if (changeSet == null) {
                continue;
            }
            if (result == null) {
                result = changeSet.getLastChangeDate();
            } else {
                if (changeSet.getLastChangeDate().compareTo(result) < 0) {
                    result = changeSet.getLastChangeDate();
                }
            }
        }
        return result;
    }
}
