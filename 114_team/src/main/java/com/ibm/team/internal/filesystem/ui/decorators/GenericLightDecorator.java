/*
 * Supplies lightweight label decorations that show source-control state for workbench resource
 * mappings and remote resources. The states are dirty, outgoing, incoming, conflicting,
 * team-conflicting, added, ignored, share root and lock owner. Background jobs rebuild two
 * path-keyed trees: one holds per-item change state taken from the component sync model and pushed
 * up to ancestors, and the other holds share roots with descendant share counts. Each rebuild
 * fills a fresh tree, publishes it under treeLock, diffs it against the previous tree and posts
 * label-change events only for paths that differ. Decorating only reads the current tree
 * snapshots, so it never waits on a rebuild.
 */
package com.ibm.team.internal.filesystem.ui.decorators;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ICopyFileAreaEvent;
import com.ibm.team.filesystem.client.ICopyFileAreaListener;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IFileStorageVisitor;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.TempHelper;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreEvent;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.ComponentSyncInfo;
import com.ibm.team.filesystem.rcp.core.internal.changes.locks.UserLockCache;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IBaselineGroup;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ILocalChangeSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.resources.IRepositoryProviderMappingEvent;
import com.ibm.team.filesystem.rcp.core.internal.resources.RepositoryProviderChangeNotifier;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.adapters.AbstractAdaptableRemoteResource;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.ui.TeamUI;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * One instance receives several kinds of notification. Sync model, lock and provider-mapping
 * events arrive through handleEvents. Team preference changes arrive through propertyChange. Copy
 * file area events arrive through change.
 */
public class GenericLightDecorator extends LabelProvider implements ILightweightLabelDecorator,
    IPropertyChangeListener, IListener, ICopyFileAreaListener {

    /**
     * Attribute name read from each decoratorSource extension element to create its factory
     * object.
     */
    private static final String DECORATOR_SOURCE_CLASS = "class"; //$NON-NLS-1$
    /**
     * Extension point whose contributions supply the objects to refresh for paths in sandboxes
     * that are not file-system path locations; getResources uses it for those sandboxes.
     */
    private static final String EP_DECORATOR_SOURCE = "com.ibm.team.filesystem.ide.ui.decoratorSource"; //$NON-NLS-1$

    /**
     * Turns on only when the system property GenericLightDecoratorDebug is exactly "true"; any
     * other value, or no property at all, leaves debug output off.
     */
    public final static boolean DEBUG = "true" //$NON-NLS-1$
        .equals(System.getProperty("GenericLightDecoratorDebug", "")); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Formats debug timestamps as hours, minutes, seconds and milliseconds, for example
     * 14:03:07.250.
     */
    private final DateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Prints its arguments on one debug line with no separators and returns the current time in
     * milliseconds, so callers can print elapsed time later. When DEBUG is off it prints nothing
     * and returns 0. A ResourceMapping argument is printed as the resources of its single
     * traversal, or as a count such as <3 traversals> when it has more than one.
     */
    private long debugLog(Object... msg) {
        long start = 0;
        if (DEBUG) {
            start = System.currentTimeMillis();
            Date date = new Date(start);
            System.out.print("[GLD] ");
            System.out.print(DATE_FORMAT.format(date));
            System.out.print(" - ");
            for (int i = 0; i < msg.length; i++) {
                if (msg[i] instanceof ResourceMapping) {
                    ResourceMapping mapping = (ResourceMapping) msg[i];
                    try {
                        ResourceTraversal[] traversals = mapping.getTraversals(null, TempHelper.MONITOR);
                        if (traversals.length > 1) {
                            System.out.print('<');
                            System.out.print(traversals.length);
                            System.out.print(" traversals>");
                        } else {
                            for (ResourceTraversal trav : mapping.getTraversals(null, TempHelper.MONITOR)) {
                                for (IResource r : trav.getResources()) {
                                    System.out.print(r);
                                }
                            }
                        }
                    } catch (CoreException e) {
                        // A failure while describing a mapping is printed, and the rest of the
                        // message is still printed.
                        System.out.println("Exception during debug");
                        e.printStackTrace();
                    }
                } else {
                    System.out.print(msg[i]);
                }
            }
            System.out.println();
        }
        return start;
    }

    /**
     * Decorator id; the static refresh method passes the same literal to the decorator manager.
     */
    public static final String ID = "com.ibm.team.filesystem.decorator"; //$NON-NLS-1$

    /**
     * Shared by all instances. CoreExceptions raised while visiting a project in refresh(IProject)
     * are passed to this collector, which is created with error severity and the UI plugin's log.
     */
    private static ExceptionCollector exceptions =
        new ExceptionCollector("Exceptions decorating",
            "com.ibm.team.filesystem.ide.ui", IStatus.ERROR, UiPlugin.getDefault().getLog());

    /**
     * Delay in milliseconds applied when an event schedules a rebuild. A job that is already
     * waiting to run is not queued a second time, so events that arrive within the delay share one
     * rebuild.
     */
    private static final int SCHEDULING_DELAY = 1000;

    /**
     * Guards only the writes and reads of the two tree references. Each tree is fully built before
     * its reference is published under this lock, and readers copy the reference under the lock
     * and then read the tree without holding it.
     */
    private Object treeLock = new Object();
    /**
     * Change state per sandbox root and IDE-relative path, covering an item's own state and the
     * state of its descendants. recomputeChanges replaces the whole tree each time.
     */
    private ChangesTree<ChangesTreeEntry> changesTree = new ChangesTree<ChangesTreeEntry>();
    /**
     * Share roots keyed the same way as changesTree, plus entries for their ancestor folders that
     * count the shares beneath them. recomputeShareRoots replaces the whole tree each time.
     */
    private ChangesTree<ShareRootEntry> shareRootTree = new ChangesTree<ShareRootEntry>();

    /**
     * Rebuilds changesTree. It is scheduled at construction and after sync model or copy file area
     * events that affect decorations.
     */
    private Job updateDecoratorsJob = new UpdateDecoratorsJob();

    private UpdateIgnoreJob updateIgnoreJob = new UpdateIgnoreJob();
    private UpdateSharesJob updateSharesJob = new UpdateSharesJob();

    /**
     * System job at decorate priority, so it is hidden from the progress UI and runs behind
     * interactive work.
     */
    private class UpdateDecoratorsJob extends Job {
        public UpdateDecoratorsJob() {
            super(Messages.GenericLightDecorator_3);
            setPriority(Job.DECORATE);
            setSystem(true);
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            recomputeChanges(monitor);
            return Status.OK_STATUS;
        }

    }

    /**
     * Queues ignore-manager events and, when it runs, refreshes the labels under the affected
     * shareables one event at a time. Events that arrive while it is running are picked up by the
     * same loop.
     */
    private class UpdateIgnoreJob extends Job implements IListener {

        /**
         * Guarded by synchronizing on the list itself. handleEvents fills it on the notifying
         * thread and run drains it on the job thread.
         */
        LinkedList<IIgnoreEvent> events = new LinkedList<IIgnoreEvent>();

        public UpdateIgnoreJob() {
            super(Messages.GenericLightDecorator_4);
            setPriority(Job.DECORATE);
            setSystem(true);
        }

        @Override
        protected IStatus run(IProgressMonitor progress) {
            // The initial total of 2 is replaced on each loop by the number of queued events. Each
            // event then uses ticks for finding its changed shareables and one tick for
            // recomputeIgnore.
            SubMonitor monitor = SubMonitor.convert(progress, 2);
            while (true) {
                // Buffered events are processed one at a time
                final IIgnoreEvent event;
                Collection<IShareable> updateRoots;
                synchronized (events) {
                    monitor.setWorkRemaining(events.size());
                    // The queue is checked and emptied under the same lock that handleEvents uses.
                    // An event added after the job sees an empty queue is therefore covered by the
                    // schedule call that follows that add.
                    if (events.isEmpty()) {
                        break;
                    }
                    event = events.removeFirst();
                    updateRoots = null;
                }
                try {
                    // When the event reports no specific changed shareables, all of its roots are
                    // refreshed instead.
                    if (event.getChanged(monitor.newChild(1)) == null) {
                        updateRoots = event.getRoots();
                    } else {
                        updateRoots = event.getChanged(monitor.newChild(1));
                    }
                } catch (FileSystemException e) {
                    // A failure while gathering shareables ends the job with an error status.
                    // Events still queued stay in the list until the next time the job is
                    // scheduled.
                    return FileSystemStatusUtil.getStatusFor(IStatus.ERROR,
                        "com.ibm.team.filesystem.ide.ui", "Exception while gathering ignore changes", e); //$NON-NLS-1$
                }
                try {
                    recomputeIgnore(updateRoots, monitor.newChild(1));
                } catch (FileSystemException e) {
                    // A failure while refreshing labels is only logged, and the loop moves on to
                    // the next event.
                    StatusUtil.log("com.ibm.team.filesystem.ide.ui", "Exception while computing decoration for ignores", e);
                }
            }
            monitor.done();

            return Status.OK_STATUS;
        }

        /**
         * Appends each event under the queue lock and then schedules the job. Scheduling a job
         * that is currently running makes it run again afterwards, so nothing queued is left
         * behind.
         */
        public void handleEvents(List newEvents) {
            synchronized (events) {
                for (IEvent event : (List<IEvent>) newEvents) {
                    events.add((IIgnoreEvent) event);
                }
            }
            schedule();
        }
    }

    /**
     * Rebuilds shareRootTree. It is scheduled at construction and after copy file area events.
     */
    private class UpdateSharesJob extends Job {
        public UpdateSharesJob() {
            super(Messages.GenericLightDecorator_SHARE_ROOT_DECORATOR);
            setPriority(Job.DECORATE);
            setSystem(true);
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            recomputeShareRoots(monitor);
            return Status.OK_STATUS;
        }
    }

    /**
     * Map key for one versionable item as seen through one component, one workspace or baseline
     * context and one sandbox. The same item in several sandboxes gets a separate conflict record
     * in each.
     */
    private static class ItemKey {
        private final IVersionableHandle item;
        private final IComponentHandle component;
        private final IContextHandle connection;
        private final ISandbox sandbox;

        public ItemKey(IVersionableHandle item, IComponentHandle component, IContextHandle connection, ISandbox sandbox) {
            this.item = item;
            this.component = component;
            this.connection = connection;
            this.sandbox = sandbox;
        }

        /**
         * XORs the item ids of the three handles with the sandbox's own hash. This is consistent
         * with equals, which compares the handles by item id and the sandbox with equals.
         */
        @Override
        public int hashCode() {
            return item.getItemId().hashCode() ^
                component.getItemId().hashCode() ^
                connection.getItemId().hashCode() ^
                sandbox.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ItemKey)) {
                return false;
            }
            ItemKey other = (ItemKey) obj;
            if (other.item.sameItemId(item) && other.component.sameItemId(component) &&
                other.connection.sameItemId(connection) && sandbox.equals(other.sandbox)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Mutable accumulator for one ItemKey while recomputeChanges gathers local, outgoing and
     * incoming changes. Its path can start as null and be filled in later by resolvePaths from the
     * parent and name.
     */
    private static class ResourceConflict {
        /**
         * The sandbox root and IDE-relative path together locate this record's entry in the
         * changes tree.
         */
        private ILocation sandboxRoot;
        private IRelativeLocation path;
        /**
         * Parent folder and name taken from the first change summary that has a parent. They are
         * used only when the item's own IDE path is unknown.
         */
        private IFolderHandle parent;
        private String name;
        /**
         * Direction flags set by computeChanges for outgoing and incoming sources. The incoming
         * flag also feeds the team-conflict rule.
         */
        private boolean outgoing;
        private boolean incoming;
        /**
         * Set when the item has an uncommitted local change; it becomes the dirty flag in the
         * tree.
         */
        private boolean pendingLocal;
        /**
         * Set when any of the item's change summaries is unresolved in its sync context.
         */
        private boolean conflicting;
        private boolean isFile;
        /**
         * Set by computeLocalChanges from the type check on each local change, ORed across
         * changes.
         */
        private boolean isAddition;
    }

    /**
     * Registers for sharing-manager copy file area events, sync model refreshes, team preference
     * changes, ignore events (which are queued into updateIgnoreJob), lock events, and project map
     * and unmap events. It then schedules both rebuilds so that decorations appear without waiting
     * for the first event.
     */
    public GenericLightDecorator() {
        FileSystemCore.getSharingManager().addListener(this);
        addSyncModelListener();

        TeamUI.addPropertyChangeListener(this);
        SharingManager.getInstance().getIgnoreManager().addGenericListener(IIgnoreEvent.ALL_EVENTS, updateIgnoreJob);
        UserLockCache.get().addGenericListener("lock", this);
        RepositoryProviderChangeNotifier.getInstance().addGenericListener("map", this);
        RepositoryProviderChangeNotifier.getInstance().addGenericListener("unmap", this);
        updateDecoratorsJob.schedule();
        updateSharesJob.schedule();
    }

    /**
     * Listens only for completed remote refreshes and refreshed shareable changes. Both arrive in
     * handleEvents and are filtered by isSyncModelChange.
     */
    private void addSyncModelListener() {
        IComponentSyncModel syncModel = FileSystemResourcesPlugin.getComponentSyncModel();
        syncModel.addGenericListener("refreshedRemoteCompleted", this);
        syncModel.addGenericListener("shareablesChangedRefreshed", this);
    }

    private void removeSyncModelListener() {
        IComponentSyncModel syncModel = FileSystemResourcesPlugin.getComponentSyncModel();
        syncModel.removeGenericListener(this);
    }

    /**
     * Returns a provider only when the resource's project is mapped to this SCM provider id; it
     * returns null for other providers and for unshared projects.
     */
    private static RepositoryProvider getProviderFor(IResource resource) {
        return RepositoryProvider.getProvider(resource.getProject(),
            "com.ibm.team.filesystem.rcp.core.provider"); //$NON-NLS-1$
    }

    /**
     * Accepts a resource directly or through adaptation, and returns null for anything else,
     * including null.
     */
    private static IResource getResource(Object object) {
        if (object instanceof IResource) {
            return (IResource) object;
        } else if (object instanceof IAdaptable) {
            return (IResource) ((IAdaptable) object).getAdapter(IResource.class);
        }
        return null;
    }

    /**
     * Always true, so every remote resource passes the interest check.
     */
    private boolean isRemoteResourceInteresting(AbstractAdaptableRemoteResource remoteResource) {
        // All remote resources are treated as interesting
        return true;
    }

    /**
     * Only mappings and remote resources can be of interest; every other type yields false.
     */
    private boolean isObjectInteresting(Object element) {
        if (element instanceof ResourceMapping) {
            return isResourceMappingInteresting((ResourceMapping) element);
        } else if (element instanceof AbstractAdaptableRemoteResource) {
            return isRemoteResourceInteresting((AbstractAdaptableRemoteResource) element);
        }
        return false;
    }

    /**
     * Entry point the workbench decorator manager calls for each label. It filters to the
     * supported element types, builds a DecorationDescriptor from the current trees and applies
     * it.
     */
    @Override
    public void decorate(Object element, IDecoration decoration) {
        debugLog("Decorating: ", element);
        if (!(element instanceof ResourceMapping || element instanceof AbstractAdaptableRemoteResource)) {
            // Must be able to get traversals from the element
            return;
        }

        if (!isObjectInteresting(element)) {
            return;
        }

        // An IllegalStateException raised while the file system client bundle is no longer active,
        // such as during shutdown, is swallowed so decorating does not fail. While the bundle is
        // active, the exception propagates.
        try {
            DecorationDescriptor interimDecoration = decorate(element);
            interimDecoration.apply(decoration);
        } catch (IllegalStateException e) {
            // only rethrow while the FSC bundle is active, otherwise suppress it
            if (Platform.getBundle("com.ibm.team.filesystem.client").getState() == Bundle.ACTIVE) { //$NON-NLS-1$
                throw e;
            }
        }
    }

    /**
     * Excludes null and the workspace root; every other resource type is decorated.
     */
    private static boolean isIResourceInteresting(IResource resource) {
        // Avoid decorating the workspace root
        if (resource != null && resource.getType() != IResource.ROOT) {
            return true;
        }
        return false;
    }

    /**
     * A mapping qualifies when any of its projects is shared with this provider. It also qualifies
     * when a traversal resource is reached through a link whose target lies in a shared project
     * inside the workspace tree. Example: a linked folder pointing at <workspace>/projB/src gives
     * the target path projB/src, so projB's provider decides.
     */
    private boolean isResourceMappingInteresting(ResourceMapping mapping) {
        if (mapping == null) return false;
        for (IProject proj : mapping.getProjects()) {
            if (getProviderFor(proj) != null) {
                return true;
            }
        }
        ResourceTraversal[] traversals;
        try {
            traversals = mapping.getTraversals(null, TempHelper.MONITOR);
        } catch (CoreException e) {
            // Returning false leaves the element undecorated.
            StatusUtil.log("com.ibm.team.filesystem.client", "Couldn't get traversals", e);
            return false;
        }
        // See if any of the IResources are "external" via a WorkspaceLink
        for (ResourceTraversal trav : traversals) {
            for (IResource resource : trav.getResources()) {
                if (resource.isLinked(IResource.CHECK_ANCESTORS)) {
                    IPath targetPath = findWorkspaceLinkPath(resource);
                    if (targetPath == null) {
                        continue;
                    }

                    // The first segment of the workspace-relative target names the project.
                    IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(targetPath.segment(0));

                    if (getProviderFor(proj) != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Searches for a workspace path accessed via a explicit resource link.
     *
     * @param resource a local resource
     * @return a path in the workspace if this resource was accessed via another location, null if none
     */
    private IPath findWorkspaceLinkPath(IResource resource) {
        // Requires IResource#CHECK_ANCESTORS
        assert resource.isLinked(IResource.CHECK_ANCESTORS);
        // Works on the resolved file-system location, so a resource reached through a link reports
        // where it really lives. Virtual or unresolvable resources have no location and give null.
        IPath absolute = resource.getLocation();
        if (absolute == null) {
            return null;
        }
        IPath wsRoot = ResourcesPlugin.getWorkspace().getRoot().getLocation();
        // Strips the workspace root's segments. With root /ws and location /ws/projB/src/A.java
        // the result is projB/src/A.java. A location outside the workspace root gives null.
        if (wsRoot.isPrefixOf(absolute)) {
            return absolute.removeFirstSegments(wsRoot.segmentCount());
        }
        return null;
    }

    /**
     * Common view over a mapping traversal or a single remote resource: a depth, and the objects
     * to look up at that depth.
     */
    private interface ITraversalWrapper {
        public int getDepth();

        public Object[] getInterestingResources();
    }

    /**
     * Wraps one ResourceTraversal and drops null and the workspace root from its resources.
     */
    private class ResourceTraversalWrapper implements ITraversalWrapper {
        private final ResourceTraversal wrappedTraversal;

        ResourceTraversalWrapper(ResourceTraversal traversal) {
            wrappedTraversal = traversal;
        }

        @Override
        public int getDepth() {
            return wrappedTraversal.getDepth();
        }

        @Override
        public Object[] getInterestingResources() {
            IResource[] resources = wrappedTraversal.getResources();
            List<Object> interestingResources = new ArrayList<Object>(resources.length);
            for (IResource r : resources) {
                if (isIResourceInteresting(r)) {
                    interestingResources.add(r);
                }
            }
            return interestingResources.toArray();
        }
    }

    /**
     * Treats a remote resource as one traversal of infinite depth, so decorate uses the state of
     * its whole subtree.
     */
    private class RemoteTraversalWrapper implements ITraversalWrapper {
        private final AbstractAdaptableRemoteResource remote;

        public RemoteTraversalWrapper(AbstractAdaptableRemoteResource remote) {
            this.remote = remote;
        }

        @Override
        public int getDepth() {
            return IResource.DEPTH_INFINITE;
        }

        @Override
        public Object[] getInterestingResources() {
            if (isRemoteResourceInteresting(remote)) {
                return new Object[] { remote };
            } else {
                return new Object[0];
            }
        }
    }

    /**
     * Returns null for unsupported elements. The public decorate filters element types before this
     * is reached, so in practice it never returns null here.
     */
    private ITraversalWrapper[] getTraversals(Object element) throws CoreException {
        if (element instanceof ResourceMapping) {
            ResourceTraversal[] traversals = ((ResourceMapping) element).getTraversals(null, TempHelper.MONITOR);
            ResourceTraversalWrapper[] wrappers = new ResourceTraversalWrapper[traversals.length];
            for (int i = 0; i < traversals.length; i++) {
                wrappers[i] = new ResourceTraversalWrapper(traversals[i]);
            }
            return wrappers;
        } else if (element instanceof AbstractAdaptableRemoteResource) {
            return new ITraversalWrapper[] { new RemoteTraversalWrapper((AbstractAdaptableRemoteResource) element) };
        } else {
            return null;
        }
    }

    /**
     * Builds the descriptor in three stages. First it classifies the element and finds its
     * shareable, returning a mostly empty descriptor when the resource is missing or not
     * shareable. Next it ORs together change flags from changesTree for each traversal resource at
     * that traversal's depth. Last it attaches share-root and lock details. Repository and core
     * exceptions are logged, and whatever was set up to that point is returned.
     */
    private DecorationDescriptor decorate(Object element) {
        final DecorationDescriptor decoration = new DecorationDescriptor();

        IResource resource = null;
        if (element instanceof ResourceMapping) {
            // A mapping's model object may be a resource or may adapt to one. A null result means
            // the mapping has no single resource, and the fixed type value below is used instead.
            resource = getResource(((ResourceMapping) element).getModelObject());
        }
        boolean hasRemote = false;
        IShareable shareable = null;
        try {
            if (element instanceof ResourceMapping) {
                if (resource != null) {
                    // The resource type is set before the existence check, so even a missing
                    // resource carries it.
                    decoration.setResourceType(resource.getType());
                    if (!resource.exists()) {
                        return decoration;
                    }
                    // Resources that do not adapt to a shareable get only their type.
                    shareable = (IShareable) resource.getAdapter(IShareable.class);
                    if (shareable == null) {
                        return decoration;
                    }
                    // hasRemote starts from the element itself and is widened below by each
                    // traversal resource.
                    hasRemote = shareable.getRemote(TempHelper.MONITOR) != null;

                } else {
                    decoration.setResourceType(1000);
                }
            } else {
                AbstractAdaptableRemoteResource remoteResource = (AbstractAdaptableRemoteResource) element;
                shareable = (IShareable) remoteResource.getAdapter(IShareable.class);
                // Remote types other than FILE and FOLDER leave the resource type unset but are
                // still decorated. A remote resource without a type or a shareable gets an empty
                // descriptor.
                ResourceType rType = remoteResource.getType();
                if (rType != null && shareable != null) {
                    if (rType == ResourceType.FILE) {
                        decoration.setResourceType(IResource.FILE);
                    } else if (rType == ResourceType.FOLDER) {
                        decoration.setResourceType(IResource.FOLDER);
                    }

                    hasRemote = shareable.getRemote(TempHelper.MONITOR) != null;
                } else {
                    return decoration;
                }
            }

            // if there are changes set the self-state
            final ITraversalWrapper[] traversals = getTraversals(element);
            boolean isIgnored = false;
            boolean dirty = false;
            boolean outgoing = false;
            boolean incoming = false;
            boolean conflicting = false;
            boolean teamConflicting = false;
            boolean addition = false;
            boolean isShareRoot = false;

            // Flags are ORed across every traversal and resource, so one changed resource marks
            // the whole element.
            for (int i = 0; i < traversals.length; i++) {
                int depth = traversals[i].getDepth();
                Object[] resources = traversals[i].getInterestingResources();

                final ChangesTree<ChangesTreeEntry> changesTree;
                final ChangesTree<ShareRootEntry> shareRootTree;
                // The tree references are read under the lock once per traversal. A rebuild that
                // publishes new trees partway through the loop only affects later traversals.
                synchronized (treeLock) {
                    changesTree = this.changesTree;
                    shareRootTree = this.shareRootTree;
                }
                for (int j = 0; j < resources.length; j++) {
                    ILocation sandbox = null;
                    IRelativeLocation decorateAs = null;
                    IAdaptable adaptFrom = null;
                    if (resources[j] instanceof IResource) {
                        IResource thisIResource = (IResource) resources[j];
                        // A linked resource is looked up by its target's workspace path, so a link
                        // into another shared project shows that project's state. Links that lead
                        // outside the workspace are skipped.
                        if (thisIResource.isLinked(IResource.CHECK_ANCESTORS)) {
                            IPath targetPath = findWorkspaceLinkPath(thisIResource);
                            if (targetPath == null) {
                                continue;
                            }
                            decorateAs = pathToRelativeLocation(targetPath);
                            if (decorateAs == null) {
                                continue;
                            }
                        } else {
                            decorateAs = pathToRelativeLocation(thisIResource.getFullPath());
                        }
                        // For a linked resource this is the target member, whose shareable
                        // supplies the sandbox and the ignore state.
                        adaptFrom = ResourcesPlugin.getWorkspace().getRoot().findMember(decorateAs.toPath());
                    } else {
                        AbstractAdaptableRemoteResource remoteResource = (AbstractAdaptableRemoteResource) resources[j];
                        adaptFrom = remoteResource;
                        // A remote resource is keyed by its shareable's local path.
                        IShareable s = (IShareable) remoteResource.getAdapter(IShareable.class);
                        if (s != null) {
                            decorateAs = s.getLocalPath();
                        }
                    }

                    if (adaptFrom != null) {
                        IShareable s = (IShareable) adaptFrom.getAdapter(IShareable.class);
                        if (s != null) {
                            // Ignore and remote state are ORed, so one ignored resource marks the
                            // whole element as ignored.
                            isIgnored |= s.shouldBeIgnored(TempHelper.MONITOR);
                            hasRemote |= s.getRemote(TempHelper.MONITOR) != null;
                            ISandbox sb = s.getSandbox();
                            // The sandbox root is the first key into both trees; when there is no
                            // shareable, nothing is looked up.
                            sandbox = sb.getRoot();
                        }
                    }

                    if (decorateAs != null && sandbox != null) {
                        ChangesTreeEntry state = changesTree.getEntry(sandbox, decorateAs);
                        if (state != null) {
                            addition |= state.isAddition();
                            // Depth zero uses the item's own state. Depth one uses the state of
                            // the item and its direct file children. Deeper traversals use the
                            // whole subtree. These match the self, shallow and deep flags that
                            // recomputeChanges stores.
                            switch (depth) {
                                case IResource.DEPTH_ZERO:
                                    dirty |= state.isSelfDirty();
                                    outgoing |= state.isSelfOutgoing();
                                    incoming |= state.isSelfIncoming();
                                    conflicting |= state.isSelfConflicting();
                                    teamConflicting |= state.isSelfTeamConflicting();
                                    break;
                                case IResource.DEPTH_ONE:
                                    dirty |= state.isShallowDirty();
                                    outgoing |= state.isShallowOutgoing();
                                    incoming |= state.isShallowIncoming();
                                    conflicting |= state.isShallowConflicting();
                                    teamConflicting |= state.isShallowTeamConflicting();
                                    break;
                                default:
                                    dirty |= state.isDirty();
                                    outgoing |= state.isOutgoing();
                                    incoming |= state.isIncoming();
                                    conflicting |= state.isConflicting();
                                    teamConflicting |= state.isTeamConflicting();
                                    break;
                            }
                        }

                        ShareRootEntry shareRoot = shareRootTree.getEntry(sandbox, decorateAs);
                        // An entry without a share is an ancestor folder that only records how
                        // many shares lie beneath it.
                        if (shareRoot != null) {
                            IShare share = shareRoot.getShare();
                            if (share == null) {
                                decoration.setSharedDescendents(shareRoot.getDescendentShareCount());
                            } else {
                                ISharingDescriptor sharingDescriptor = share.getSharingDescriptor();
                                if (sharingDescriptor != null) {
                                    // Share-root details come from the sharing descriptor. The
                                    // repository URI is set only when the descriptor's repository
                                    // id resolves to a known repository.
                                    isShareRoot = true;
                                    decoration.setWorkspaceName(getConnectionName(sharingDescriptor));
                                    decoration.setComponentName(getComponentName(sharingDescriptor));

                                    ITeamRepository repository = RepositoryUtils.getTeamRepositoryById(sharingDescriptor
                                        .getRepositoryId());
                                    if (repository != null) {
                                        decoration.setRepository(repository.getRepositoryURI());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // An added item shows only the added state; the remote marker is set only for items
            // that are not added.
            if (addition) {
                decoration.setAdded(true);
            } else {
                decoration.setHasRemote(hasRemote);
            }

            decoration.setIgnored(isIgnored);
            decoration.setDirty(dirty);
            decoration.setOutgoing(outgoing);
            decoration.setIncoming(incoming);
            decoration.setConflicting(conflicting);
            decoration.setTeamConflicting(teamConflicting);
            decoration.setShareRoot(isShareRoot);

            // Sets the lock owner and the lock's resolved target workspace, or nulls when the
            // cache holds no lock for the element's shareable.
            if (shareable != null) {
                UserLockCache.LockInfo info = UserLockCache.get().getLock(shareable);
                IContributor owner = null;
                IWorkspace target = null;
                if (info != null) {
                    owner = info.owner;
                    target = info.stream.getResolvedWorkspace();
                }
                decoration.setLockInfo(owner, target);
            }

        } catch (TeamRepositoryException e) {
            StatusUtil.log(GenericLightDecorator.class, e);
        } catch (CoreException e) {
            StatusUtil.log(GenericLightDecorator.class, e);
        }
        return decoration;
    }

    /**
     * Force a refresh of this decorator.
     */
    public static void refresh() {
        // the label decorator changes happen in the UI thread and
        // the thread that calls this method is unknown
        if (Display.getCurrent() != null) {
            // Asks the decorator manager to recompute every label of this decorator. Off the UI
            // thread, the same call is posted asynchronously to the default display.
            PlatformUI.getWorkbench().getDecoratorManager().update(
                "com.ibm.team.filesystem.decorator");
        } else {
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    PlatformUI.getWorkbench().getDecoratorManager().update(
                        "com.ibm.team.filesystem.decorator");
                }
            });
        }
    }

    /**
     * Posts one label change covering the project and every resource found by a full visit of it.
     * An inaccessible project, such as a closed one, cannot be visited, so only the project itself
     * is refreshed. Visit failures go to the shared exception collector.
     */
    public void refresh(IProject project) {
        if (!project.isAccessible()) {
            postLabelEvent(new LabelProviderChangedEvent(this, new Object[] { project }));
            return;
        }

        final List<IResource> resources = new ArrayList<IResource>();
        try {
            project.accept(new IResourceVisitor() {
                public boolean visit(IResource resource) {
                    resources.add(resource);
                    return true;
                }
            });
            postLabelEvent(new LabelProviderChangedEvent(this, resources.toArray()));
        } catch (CoreException e) {
            handleException(e);
        }
    }

    /**
     * Fires the event asynchronously on the workbench display. When the workbench is not running,
     * the event is dropped.
     */
    private void postLabelEvent(final LabelProviderChangedEvent event) {
        Object[] elts = event.getElements();
        debugLog("postLabelEvent for ", elts == null ? "<all>" : Integer.toString(elts.length), " elements");
        boolean DEBUG = false;
        if (DEBUG) {
            for (int i = 0; i < event.getElements().length; i++) {
                if (!((IResource) event.getElements()[i]).exists())
                    throw new IllegalArgumentException();
            }
        }
        // see comment on refresh()
        if (PlatformUI.isWorkbenchRunning()) {
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                public void run() {
                    fireLabelProviderChanged(event);
                }
            });
        }
    }

    /**
     * Unregisters the listeners for team properties, the sync model, the sharing manager, locks
     * and provider mapping changes.
     */
    @Override
    public void dispose() {
        super.dispose();
        TeamUI.removePropertyChangeListener(this);
        removeSyncModelListener();
        FileSystemCore.getSharingManager().removeListener(this);
        UserLockCache.get().removeGenericListener("lock", this);
        RepositoryProviderChangeNotifier.getInstance().purgeTypedListener(this);
    }

    private static void handleException(CoreException e) {
        exceptions.handleException(e);
    }

    /**
     * A team preference change to the global ignores or file types refreshes all labels of this
     * decorator at once.
     */
    public void propertyChange(PropertyChangeEvent event) {
        if (isEventOfInterest(event)) {
            refresh();
        }
    }

    private boolean isEventOfInterest(PropertyChangeEvent event) {
        String prop = event.getProperty();
        if (prop.equals("org.eclipse.team.uiglobal_ignores_changed") || prop.equals("org.eclipse.team.uiglobal_file_types_changed")) {
            return true;
        }
        return false;
    }

    /**
     * For sandboxes rooted at a file-system path location, uses the IDE path from the shareable's
     * file storage instead of its local path; other sandboxes use the local path.
     */
    private static IRelativeLocation getIDEPath(IShareable shareable) {
        if (shareable.getSandbox().getRoot() instanceof PathLocation) {
            return ((Shareable) shareable).getFileStorage().getIDEPath();
        }
        return shareable.getLocalPath();
    }

    /**
     * Records one direction of remote change for every shareable of every item touched by the
     * source's change sets, including change sets inside baselines. Summaries are first grouped by
     * item id, so each item is looked up in the sharing manager only once. Records are then merged
     * into conflicts keyed by item, component, context and sandbox.
     */
    private void computeChanges(IComponentSyncContext context, IActivitySource source,
        boolean isIncoming, IComponentHandle component, IContextHandle connection,
        Map<ItemKey, ResourceConflict> conflicts, IProgressMonitor monitor) {
        // For incoming changes the change-set list is reversed before grouping. Only the first
        // summary's item and the first parent found depend on that order.
        boolean reverse = isIncoming;
        List<IRemoteActivity> changesets = new ArrayList<IRemoteActivity>(source.getActivities());
        for (IBaselineGroup bg : source.getBaselines()) {
            changesets.addAll(bg.getActivities());
        }

        Map<UUID, List<IRemoteChangeSummary>> itemChanges = getItemChangesMap(changesets, reverse);

        SubMonitor progress = SubMonitor.convert(monitor, itemChanges.size());
        ISharingManager sharingManager = FileSystemCore.getSharingManager();
        for (List<IRemoteChangeSummary> summaries : itemChanges.values()) {
            // Every summary in a group has the same item id, so the first one stands for the item.
            IVersionableHandle item = summaries.get(0).getItem();
            Collection<IShareable> shareables;
            try {
                // A failed lookup is logged and the item is skipped. Each item uses one progress
                // tick.
                shareables = sharingManager.findShareables(connection, component, item, progress.newChild(1));
            } catch (FileSystemException e) {
                StatusUtil.log("com.ibm.team.filesystem.ide.ui",
                    new StringBuilder("Couldn't get shareable for ").append(item.getItemId()).toString(), null); //$NON-NLS-1$
                continue;
            }
            for (IShareable shareable : shareables) {
                ItemKey key = new ItemKey(item, component, connection, shareable.getSandbox());
                ResourceConflict conflict = conflicts.get(key);
                if (conflict == null) {
                    conflict = new ResourceConflict();
                    conflicts.put(key, conflict);
                    conflict.isFile = item instanceof IFileItemHandle;
                    conflict.sandboxRoot = key.sandbox.getRoot();
                    conflict.path = getIDEPath(shareable);
                }

                // Once a record is conflicting, its remaining summaries need not be checked.
                if (!conflict.conflicting) {
                    for (IRemoteChangeSummary summary : summaries) {
                        if (context.isUnresolved(summary)) {
                            conflict.conflicting = true;
                            break;
                        }
                    }
                }

                // Parent and name are gathered only when the item has no IDE path of its own and
                // none was found earlier; resolvePaths turns them into a path.
                if (conflict.path == null && conflict.parent == null) {
                    for (IRemoteChangeSummary summary : summaries) {
                        IFolderHandle parent = summary.getChangeSummary().parent();
                        if (parent != null) {
                            conflict.parent = parent;
                            conflict.name = summary.getResourceName();
                            break;
                        }
                    }
                }

                if (isIncoming) {
                    conflict.incoming = true;
                } else {
                    conflict.outgoing = true;
                }
            }
        }
        progress.done();
    }

    /**
     * Marks every item that has a local change as pending. Changes whose shareable is null are
     * skipped, since no sandbox key can be built for them. Records created here share the same map
     * with computeChanges, so one item ends up with one record per sandbox.
     */
    private void computeLocalChanges(IComponentSyncContext context, IComponentHandle component, IContextHandle connection,
        Map<ItemKey, ResourceConflict> conflicts) {
        ILocalChangeSource localSource = context.getLocalChangeSource();
        List<ILocalChange> localChanges = localSource.getLocalChanges();
        for (ILocalChange localChange : localChanges) {
            IShareable shareable = localChange.getShareable();
            if (shareable == null) {
                continue;
            }

            ItemKey key = new ItemKey(localChange.getTarget(), component, connection, shareable.getSandbox());
            ResourceConflict conflict = conflicts.get(key);
            if (conflict == null) {
                conflict = new ResourceConflict();
                conflicts.put(key, conflict);
                conflict.isFile = localChange.getTarget() instanceof IFileItemHandle;
                conflict.sandboxRoot = key.sandbox.getRoot();
                conflict.path = getIDEPath(shareable);
            }

            conflict.pendingLocal = true;

            // Addition is ORed, so any qualifying local change on the item keeps it marked.
            conflict.isAddition |= (localChange.isType(2));
        }
    }

    /**
     * Makes sure every record ends with a path or is dropped. Records with neither path nor parent
     * are removed at once. Other records without a path take it from a parent record in the same
     * map, or from a lookup of the parent in the sandbox. Passes repeat while any record gains a
     * path. Example: folder F has only parent P, and file G's parent is F. G waits until F gets
     * P's path plus F's name, then G gets F's path plus its own name.
     */
    private void resolvePaths(Map<ItemKey, ResourceConflict> conflicts, IProgressMonitor monitor) {
        // Keeps the original iteration order across passes.
        Map<ItemKey, ResourceConflict> unresolved = new LinkedHashMap<ItemKey, ResourceConflict>();
        for (Iterator<Map.Entry<ItemKey, ResourceConflict>> conflictIter = conflicts.entrySet().iterator(); conflictIter
            .hasNext();) {
            Map.Entry<ItemKey, ResourceConflict> e = conflictIter.next();
            ResourceConflict conflict = e.getValue();
            if (conflict.path == null) {
                if (conflict.parent == null) {
                    conflictIter.remove();
                    continue;
                }
                unresolved.put(e.getKey(), conflict);
            }
        }

        Map<UUID, IRelativeLocation> resolvedPaths = new HashMap<UUID, IRelativeLocation>();
        // Parent ids whose sandbox lookup returned no shareable; they are not looked up again in
        // later passes.
        Set<UUID> unresolvedPaths = new HashSet<UUID>();
        SubMonitor progressMon = SubMonitor.convert(monitor, unresolved.size());
        while (true) {
            boolean progress = false;
            for (Iterator<Map.Entry<ItemKey, ResourceConflict>> unresolvedIter = unresolved.entrySet()
                .iterator(); unresolvedIter.hasNext();) {
                Map.Entry<ItemKey, ResourceConflict> e = unresolvedIter.next();
                ResourceConflict conflict = e.getValue();
                ItemKey key = e.getKey();
                ItemKey parentKey =
                    new ItemKey(conflict.parent, key.component, key.connection, key.sandbox);
                // A parent that has its own record must be resolved first. Until then the child
                // stays queued and counts as no progress.
                ResourceConflict parentConflict = conflicts.get(parentKey);
                if (parentConflict != null) {
                    if (parentConflict.path != null) {
                        conflict.path = parentConflict.path.append(conflict.name);
                        unresolvedIter.remove();
                        progress = true;
                    }
                    continue;
                }

                IRelativeLocation parentPath = resolvedPaths.get(conflict.parent.getItemId());
                if (parentPath == null && !unresolvedPaths.contains(conflict.parent.getItemId())) {
                    try {
                        IShareable shareable =
                            key.sandbox.findShareable(key.connection, key.component, conflict.parent,
                                progressMon.newChild(1));
                        if (shareable != null) {
                            parentPath = shareable.getLocalPath();
                        } else {
                            // be nice to remote resources and don't keep trying
                            unresolvedPaths.add(conflict.parent.getItemId());
                        }
                    } catch (FileSystemException ex) {
                        StatusUtil.log(this, ex);
                    }
                }
                // A record whose parent has no record and cannot be found is dropped from the
                // result. Either way, the record leaves the unresolved set.
                if (parentPath != null) {
                    conflict.path = parentPath.append(conflict.name);
                    progress = true;
                } else {
                    conflicts.remove(key);
                }
                unresolvedIter.remove();
            }
            // A pass with no new paths ends the loop. Records still waiting on unresolved parent
            // records are then dropped, which also ends parent cycles.
            if (!progress) {
                conflicts.keySet().removeAll(unresolved.keySet());
                progressMon.done();
                return;
            }
        }
    }

    /**
     * Expects getEntryPath to return one slot per prefix of the parent path, from the empty root
     * path at index 0 up to the parent itself, with null where no entry exists. For a/b/c the
     * slots are root, a and a/b, and the walk visits a/b, then a, then root.
     */
    private void updateParents(ChangesTreeEntry entry, ILocation sandboxRoot, IRelativeLocation path, ChangesTree<ChangesTreeEntry> tree) {
        // propagates the entry's state to its ancestors, stopping once an ancestor no longer changes;
        // for files, the entry's self state is also ORed into the parent's shallow state

        // return early for resources at the root
        int segmentCount = path.segmentCount();
        // A path with no segments is the sandbox root and has no ancestors.
        if (segmentCount == 0) {
            return;
        }

        final IRelativeLocation parentPath = path.removeLastSegments(1);
        final List<ChangesTreeEntry> entries = tree.getEntryPath(sandboxRoot, parentPath);

        // The deep flags start from the entry's own deep state and grow with each ancestor's flags
        // as the walk goes up. Each ancestor therefore ends with the OR of itself and everything
        // below it on this path.
        boolean isOutgoing = entry.isOutgoing();
        boolean isIncoming = entry.isIncoming();
        boolean isDirty = entry.isDirty();
        boolean isConflicting = entry.isConflicting();
        boolean isTeamConflicting = entry.isTeamConflicting();

        boolean  isFile    = entry.isFile();

        boolean isShallowOutgoing = false;
        boolean isShallowIncoming = false;
        boolean isShallowDirty = false;
        boolean isShallowConflicting = false;
        boolean isShallowTeamConflicting = false;

        ChangesTreeEntry parentEntry = entries.get(segmentCount-1);

        boolean allowNoChange = false;

        // A parent created here has no earlier state to compare with. allowNoChange forces the
        // walk past it even if its new state matches its old one. Storing it in entries lets the
        // loop reuse it instead of creating a second one.
        if (parentEntry == null) {
            allowNoChange = true;
            parentEntry = new ChangesTreeEntry();
            tree.addEntry(sandboxRoot, parentPath, parentEntry);
            entries.set(segmentCount-1, parentEntry);
        }
        else if (isFile) {
            isShallowOutgoing       = parentEntry.isShallowOutgoing();
            isShallowIncoming       = parentEntry.isShallowIncoming();
            isShallowDirty          = parentEntry.isShallowDirty();
            isShallowConflicting    = parentEntry.isShallowConflicting();
            isShallowTeamConflicting= parentEntry.isShallowTeamConflicting();
        }

        if (isFile) {
            isShallowOutgoing       |= entry.isSelfOutgoing();
            isShallowIncoming       |= entry.isSelfIncoming();
            isShallowDirty          |= entry.isSelfDirty();
            isShallowConflicting    |= entry.isSelfConflicting();
            isShallowTeamConflicting|= entry.isSelfTeamConflicting();

            // The parent's shallow flags become its own shallow state plus the self state of each
            // direct file child.
            parentEntry.setShallowOutgoing(isShallowOutgoing);
            parentEntry.setShallowIncoming(isShallowIncoming);
            parentEntry.setShallowDirty(isShallowDirty);
            parentEntry.setShallowConflicting(isShallowConflicting);
            parentEntry.setShallowTeamConflicting(isShallowTeamConflicting);
        }

        // walk from the nearest parent up to the root
        for (int i=segmentCount-1; i>=0; i--) {
            ChangesTreeEntry ancestorEntry = entries.get(i);

            // A missing ancestor is compared against EMPTY, so it counts as changed whenever any
            // flag is set.
            final ChangesTreeEntry oldEntry;
            if (ancestorEntry == null) {
                oldEntry = ChangesTreeEntry.EMPTY;
                ancestorEntry = new ChangesTreeEntry();
                tree.addEntry(sandboxRoot, path.removeLastSegments(segmentCount-i), ancestorEntry);
            } else {
                oldEntry = ancestorEntry.copy();

                // if ancestor had it, don't reset!
                isOutgoing |= ancestorEntry.isOutgoing();
                isIncoming |= ancestorEntry.isIncoming();
                isDirty |= ancestorEntry.isDirty();
                isConflicting |= ancestorEntry.isConflicting();
                isTeamConflicting |= ancestorEntry.isTeamConflicting();
            }

            ancestorEntry.setOutgoing(isOutgoing);
            ancestorEntry.setIncoming(isIncoming);
            ancestorEntry.setDirty(isDirty);
            ancestorEntry.setConflicting(isConflicting);
            ancestorEntry.setTeamConflicting(isTeamConflicting);

            // The walk stops at the first ancestor whose deep flags did not change and leaves
            // higher ancestors as they are. The one exception is the step right after a freshly
            // created parent.
            if (oldEntry.equals(ancestorEntry) && !allowNoChange) {
                break;
            } else {
                allowNoChange = false;
            }
        }
    }

    /**
     * Handles sync model, lock and provider-mapping events. A lock event refreshes all labels at
     * once. The first sync model change found flags a delayed rebuild and stops the scan. A second
     * pass fires label changes for projects whose mapping changed.
     */
    public void handleEvents(List events) {
        boolean shouldUpdate = false;
        Iterator i = events.iterator();
        while (i.hasNext()) {
            IEvent event = (IEvent) i.next();
            debugLog("received generic event, reason: ", event.getEventType());
            // Lock changes do not alter the trees, since decorate reads lock info from the cache
            // directly, so only the labels are refreshed, once per lock event.
            if (event.getEventType().equals("lock")) {
                refresh();
            } else {
                boolean syncModelChange = isSyncModelChange(event);
                if (syncModelChange) {
                    debugLog("-> Interesting!");
                    shouldUpdate = true;
                    break;
                }
            }
        }
        // Notify projects whose repository provider mapping changed
        ArrayList<IProject> toNotify = null;
        // Scans the whole batch regardless of the break above, so mapping events are handled even
        // after a sync model change.
        for (IEvent candidate : (List<IEvent>) events) {
            if (candidate instanceof IRepositoryProviderMappingEvent) {
                IRepositoryProviderMappingEvent event = (IRepositoryProviderMappingEvent) candidate;
                if (toNotify == null) { // Lazy initialization for most events which aren't sharing changed events
                    toNotify = new ArrayList<IProject>();
                }
                toNotify.add(event.getProject());
            }
        }
        if (toNotify != null) {
            // Fired directly on the calling thread, unlike events sent through postLabelEvent.
            fireLabelProviderChanged(new LabelProviderChangedEvent(this, toNotify.toArray()));
        }
        if (shouldUpdate) {
            debugLog("Scheduling update due to generic event");
            updateDecoratorsJob.schedule(SCHEDULING_DELAY);
        }
    }

    /**
     * An event from a component sync context counts only when the context is local and the local
     * synchronization manager reports its workspace and component as shared. An event from a local
     * change source counts only for the shareablesChangedRefreshed type. An event from any other
     * source always counts.
     */
    private boolean isSyncModelChange(IEvent event) {
        IEventSource eventSource = event.getEventSource();
        if (eventSource instanceof IComponentSyncContext) {
            IComponentSyncContext context = (IComponentSyncContext) eventSource;
            if (context.isLocal()) {
                ComponentSyncInfo info = context.getComponentSyncInfo();
                if ((context.getComponentSyncModel().getLocalSynchronizationManager().isShared(info
                    .getLocalWorkspaceConnection().getResolvedWorkspace(), info.getComponent()))) {
                    return true;
                }
            }
            return false;
        }
        if (eventSource instanceof ILocalChangeSource) {
            return "shareablesChangedRefreshed".equals(event.getEventType());
        }
        return true;
    }

    /**
     * Rebuilds changesTree from scratch. For each sync context it gathers local, outgoing and
     * incoming changes into conflict records, then fills in missing paths. Each record is turned
     * into self, shallow and deep flags, and its ancestors are updated. The tree is then published
     * under treeLock, and label events are posted for paths whose state differs from the previous
     * tree. Gathering takes 70 of the 100 progress units and path resolution takes 30.
     */
    public void recomputeChanges(IProgressMonitor monitor) {
        final IComponentSyncModel model;
        model = FileSystemResourcesPlugin.getComponentSyncModel();
        if (model == null) {
            return;
        }

        long start = debugLog("Starting recomputeChanges");

        // The reference seen at the start is compared at publish time to detect whether another
        // rebuild published in between.
        final ChangesTree<ChangesTreeEntry> startTree;
        synchronized (treeLock) {
            startTree = changesTree;
        }

        IComponentSyncContext[] contexts = model.getComponentSyncContexts();
        Map<ItemKey, ResourceConflict> newConflicts = new HashMap<ItemKey, ResourceConflict>();

        SubMonitor progress = SubMonitor.convert(monitor, 100);
        SubMonitor subProgress = progress.newChild(70);
        // Two ticks per context, one each for the outgoing and incoming passes.
        subProgress.setWorkRemaining(contexts.length * 2);
        for (int i = 0; i < contexts.length; i++) {
            IComponentSyncContext context = contexts[i];
            IConnection conn = context.getOutgoingConnection();
            final IContextHandle connectionHandle;
            // The context handle is the baseline for a baseline connection; otherwise it is the
            // connection's resolved workspace, reached through a cast to a workspace connection.
            if (conn instanceof IBaselineConnection) {
                connectionHandle = ((IBaselineConnection) conn).getBaseline();
            } else {
                connectionHandle = (IWorkspaceHandle) ((IWorkspaceConnection) conn).getResolvedWorkspace().getItemHandle();
            }
            final IComponentHandle component = (IComponentHandle) context.getComponent().getItemHandle();

            // Each context adds into the same map, so an item touched in several ways ends with
            // one record per sandbox.
            computeLocalChanges(context, component, connectionHandle, newConflicts);

            computeChanges(context, context.getOutgoingActivitySource(), false, component, connectionHandle,
                newConflicts, subProgress.newChild(1));

            computeChanges(context, context.getIncomingActivitySource(), true, component, connectionHandle, newConflicts,
                subProgress.newChild(1));
        }
        subProgress.done();

        resolvePaths(newConflicts, progress.newChild(30));

        final ChangesTree<ChangesTreeEntry> newTree = new ChangesTree<ChangesTreeEntry>();
        for (ResourceConflict conflict : newConflicts.values()) {
            boolean isOutgoing = conflict.outgoing;
            boolean isIncoming = conflict.incoming;
            boolean isDirty = conflict.pendingLocal;
            boolean isConflicting = conflict.conflicting;
            // A team conflict means incoming changes meet outgoing or local ones on the same item.
            // For example, incoming plus pending local gives true, and incoming alone gives false.
            boolean isTeamConflicting = isIncoming && (isOutgoing || isDirty);
            boolean isFile = conflict.isFile;
            boolean isAddition = conflict.isAddition;

            ChangesTreeEntry entry = newTree.getEntry(conflict.sandboxRoot, conflict.path);
            // Two records can map to the same path, such as one item seen through different
            // components or contexts, and their flags merge. The merge is team-conflicting in two
            // cases: the existing entry is dirty or outgoing and the new record is neither; or the
            // new record is dirty or outgoing and the existing entry is neither but is incoming.
            if (entry != null) {
                if (!isOutgoing && !isDirty) {
                    if (entry.isSelfDirty() || entry.isSelfOutgoing()) {
                        isTeamConflicting = true;
                    }
                } else if ((isDirty || isOutgoing) && !(entry.isSelfOutgoing() || entry.isSelfDirty())) {
                    if (entry.isSelfIncoming()) {
                        isTeamConflicting = true;
                    }
                }
                isOutgoing |= entry.isSelfOutgoing();
                isIncoming |= entry.isSelfIncoming();
                isDirty |= entry.isSelfDirty();
                isConflicting |= entry.isSelfConflicting();
                isTeamConflicting |= entry.isSelfTeamConflicting();
                isFile |= entry.isFile();
            } else {
                entry = new ChangesTreeEntry();
                newTree.addEntry(conflict.sandboxRoot, conflict.path, entry);
            }

            entry.setSelfOutgoing(isOutgoing);
            entry.setSelfIncoming(isIncoming);
            entry.setSelfDirty(isDirty);
            entry.setSelfConflicting(isConflicting);
            entry.setSelfTeamConflicting(isTeamConflicting);
            entry.setFile(isFile);
            // Addition comes from the latest record at this path and is not ORed.
            entry.setAddition(isAddition);

            // The entry's own state also feeds its shallow and deep flags. These may already hold
            // bits set earlier, when the entry was created as an ancestor of another record.
            entry.setShallowOutgoing(isOutgoing | entry.isShallowOutgoing());
            entry.setShallowIncoming(isIncoming | entry.isShallowIncoming());
            entry.setShallowDirty(isDirty | entry.isShallowDirty());
            entry.setShallowConflicting(isConflicting | entry.isShallowConflicting());
            entry.setShallowTeamConflicting(isTeamConflicting | entry.isShallowTeamConflicting());

            entry.setOutgoing(isOutgoing | entry.isOutgoing());
            entry.setIncoming(isIncoming | entry.isIncoming());
            entry.setDirty(isDirty | entry.isDirty());
            entry.setConflicting(isConflicting | entry.isConflicting());
            entry.setTeamConflicting(isTeamConflicting | entry.isTeamConflicting());

            // make sure we set all parents for this resource
            updateParents(entry, conflict.sandboxRoot, conflict.path, newTree);
        }

        final ChangesTree<ChangesTreeEntry> oldTree;
        synchronized (treeLock) {
            oldTree = changesTree;
            // Another rebuild published between the start and now. The event is logged and this
            // tree still replaces that one.
            if (oldTree != startTree) {
                StatusUtil.log(this, "Two GenericLightDecorator update jobs are running concurrently!");
            }
            changesTree = newTree;
        }

        // Only paths whose entries differ between the trees are posted, grouped by sandbox root,
        // with one label event per sandbox.
        Map<ILocation, List< IRelativeLocation>> changedPaths = oldTree.diff(newTree);
        for (Map.Entry<ILocation, List< IRelativeLocation>> changed : changedPaths.entrySet()) {
            if (changed.getValue().isEmpty()) {
                continue;
            }
            List<Object> modifiedResources = getResources(changed.getKey(), changed.getValue());
            postLabelEvent(new LabelProviderChangedEvent(this, modifiedResources.toArray()));
        }
        progress.done();
        debugLog("Done recomputeChanges (", changedPaths.size(), " changes, ", System.currentTimeMillis() - start, "ms)");
    }

    /**
     * Visits each root's file storage with no depth limit and collects the workspace resource of
     * every storage that adapts to one; the visitor returns false for a storage without a
     * resource. All collected resources are refreshed in one label event fired on the job thread.
     */
    protected void recomputeIgnore(Collection<IShareable> roots, final SubMonitor subMonitor) throws FileSystemException {
        final LinkedList<IResource> toRefresh = new LinkedList<IResource>();
        subMonitor.beginTask(Messages.GenericLightDecorator_18, roots.size());
        for (IShareable shareable : roots) {
            ((Shareable) shareable).getFileStorage().accept(new IFileStorageVisitor() {
                @Override
                public boolean visit(IFileStorage storage, IProgressMonitor monitor) {
                    IShareable shareable = storage.getShareable();
                    IResource resource = (IResource) shareable.getAdapter(IResource.class);
                    if (resource != null) {
                        toRefresh.add(resource);
                        return true;
                    }
                    return false;
                }
            }, Integer.MAX_VALUE, subMonitor.newChild(1));
        }
        fireLabelProviderChanged(new LabelProviderChangedEvent(this, toRefresh.toArray()));
    }

    /**
     * Converts a workspace path into the tree's key form from its segments, dropping the leading
     * separator, so /projA/src becomes the segments projA and src.
     */
    private static IRelativeLocation pathToRelativeLocation(IPath path) {
        return new RelativeLocation(path.segments());
    }

    /**
     * Rebuilds shareRootTree from every share known to the sharing manager. A share whose root is
     * a workspace resource, or is not a file-system location, gets an entry at its IDE path and
     * raises a descendant count on each ancestor. A share outside the workspace at a file-system
     * location is attached to every project located beneath it. The new tree is published, and its
     * differences from the previous tree are posted.
     */
    protected void recomputeShareRoots(IProgressMonitor progress) {
        // Four of the five ticks go to listing shares; the remaining work is then reset to one per
        // share.
        SubMonitor monitor = SubMonitor.convert(progress, 5);
        final ChangesTree<ShareRootEntry> startTree;
        synchronized (treeLock) {
            startTree = shareRootTree;
        }
        final ChangesTree<ShareRootEntry> newTree = new ChangesTree<ShareRootEntry>();

        IShare[] shares;
        try {
            shares = SharingManager.getInstance().allShares(monitor.newChild(4));
        } catch (FileSystemException e) {
            StatusUtil.log(GenericLightDecorator.class, e);
            // If listing fails, the previous tree stays published.
            return;
        }
        monitor.setWorkRemaining(shares.length);
        ArrayList<IShare> outside = new ArrayList<IShare>(shares.length);
        for (IShare share : shares) {
            IShareable shareRoot = share.getShareable();
            ILocation rootLocation = shareRoot.getFullPath();
            IResource root = (IResource) shareRoot.getAdapter(IResource.class);
            // A share whose root has no workspace resource but is a file-system path location lies
            // outside the workspace. These shares are matched against projects after this loop.
            if (root == null && rootLocation instanceof PathLocation) {
                outside.add(share);
            } else {

                IRelativeLocation idePath = null;
                if (root != null) {
                    idePath = pathToRelativeLocation(root.getFullPath());
                } else {
                    idePath = shareRoot.getLocalPath();
                }
                if (idePath != null) {
                    ShareRootEntry entry = new ShareRootEntry();
                    entry.setShare(share);
                    final ILocation sandboxRoot = share.getSandbox().getRoot();
                    newTree.addEntry(sandboxRoot, idePath, entry);
                    // Example: a share at projA/sub adds an entry there and raises projA's count
                    // by one. The path with zero segments is never counted.
                    IRelativeLocation parentPath = idePath.removeLastSegments(1);
                    while (parentPath.segmentCount() > 0) {
                        ShareRootEntry parentEntry = newTree.getEntry(sandboxRoot, parentPath);
                        if (parentEntry == null) {
                            parentEntry = new ShareRootEntry();
                            newTree.addEntry(sandboxRoot, parentPath, parentEntry);
                        }
                        parentEntry.incrementDescendentShareCount();
                        parentPath = parentPath.removeLastSegments(1);
                    }
                }
            }
        }
        for (IShare share : outside) {

            ILocation shareRoot = share.getShareable().getFullPath();
            for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
                IPath projectRoot = project.getLocation();
                if (projectRoot == null) {
                    continue;
                }
                // Every project whose location lies under the share root gets an entry keyed by
                // its workspace path and marked as below the share root. An existing entry is
                // reused and its share replaced.
                if (shareRoot.isPrefixOf(new PathLocation(projectRoot))) {
                    IRelativeLocation projLocation = pathToRelativeLocation(project.getFullPath());
                    final ILocation sandboxRoot = share.getSandbox().getRoot();
                    ShareRootEntry entry = newTree.getEntry(sandboxRoot, projLocation);
                    if (entry == null) {
                        entry = new ShareRootEntry();
                        newTree.addEntry(sandboxRoot, projLocation, entry);
                    }
                    entry.setShare(share);
                    entry.setBelowShareRoot(true);
                }
            }
        }
        synchronized (treeLock) {
            shareRootTree = newTree;
        }

        // Differences are computed against the tree seen at the start of this rebuild.
        Map<ILocation, List< IRelativeLocation>> diff = startTree.diff(newTree);
        for (Map.Entry<ILocation, List< IRelativeLocation>> entry : diff.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            List<Object> modifiedResources = getResources(entry.getKey(), entry.getValue());
            postLabelEvent(new LabelProviderChangedEvent(this, modifiedResources.toArray()));
        }
        monitor.done();
    }

    /**
     * Maps changed tree paths back to objects the viewers label. For file-system sandboxes, the
     * workspace member at the path is expanded to every resource that shares its location, so
     * linked or nested copies refresh too. Other sandboxes ask each contributed decorator source
     * factory for an object at the sandbox root plus the path. Paths with no member or source are
     * skipped.
     */
    private List<Object> getResources(ILocation sandboxLocation, List< IRelativeLocation> paths) {
        List<Object> resources = new ArrayList<Object>(paths.size());
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        for (IRelativeLocation path : paths) {

            if (sandboxLocation instanceof PathLocation) {
                IResource resource = root.findMember(path.toPath());
                if (resource != null) {
                    URI uri = resource.getLocationURI();
                    if (uri != null) {
                        if (resource instanceof IContainer) {
                            Collections.addAll(resources, root.findContainersForLocationURI(uri));
                        } else if (resource instanceof IFile) {
                            Collections.addAll(resources, root.findFilesForLocationURI(uri));
                        }
                    } else {
                        // A resource without a location URI is refreshed as itself.
                        resources.add(resource);
                    }
                }
            } else {
                Collection<AbstractDecoratorSourceFactory> factories = getDecoratorSourceFactories();
                for (AbstractDecoratorSourceFactory factory : factories) {
                    Object source = factory.getDecoratorSource(sandboxLocation.append(path));
                    if (source != null) {
                        resources.add(source);
                    }
                }
            }
        }
        return resources;
    }

    /**
     * Guards lazy creation of the factory list, which all instances share.
     */
    private static Object factoriesLock = new Object();
    private static Collection<AbstractDecoratorSourceFactory> factories = null;

    /**
     * Created once, on first use, from every contributed extension. An extension that fails to
     * instantiate is logged and left out. The list is never rebuilt, even if it ends up empty.
     */
    private static Collection<AbstractDecoratorSourceFactory> getDecoratorSourceFactories() {
        synchronized (factoriesLock) {
            if (factories != null) {
                return factories;
            }
            factories = new ArrayList<AbstractDecoratorSourceFactory>();
            for (IConfigurationElement element : Platform.getExtensionRegistry()
                .getConfigurationElementsFor(EP_DECORATOR_SOURCE)) {
                try {
                    AbstractDecoratorSourceFactory factory =
                        (AbstractDecoratorSourceFactory) element.createExecutableExtension(DECORATOR_SOURCE_CLASS);
                    factories.add(factory);
                } catch (CoreException e) {
                    StatusUtil.log("com.ibm.team.filesystem.ide.ui", e.getMessage(), e);
                }
            }
            return factories;
        }
    }

    /**
     * Groups change summaries by item id, keeping the order of change sets and of the changes
     * within each. With reverse set, the caller's list is reversed in place first; computeChanges
     * passes a fresh copy for this reason.
     */
    private static Map<UUID, List<IRemoteChangeSummary>> getItemChangesMap(List<IRemoteActivity> changesets,
        boolean reverse) {
        if (reverse) {
            Collections.reverse(changesets);
        }

        Map<UUID, List<IRemoteChangeSummary>> itemChanges = new HashMap<UUID, List<IRemoteChangeSummary>>();
        for (IRemoteActivity activity : changesets) {

            List<IRemoteChangeSummary> changes = activity.getChanges();
            for (IRemoteChangeSummary summary : changes) {

                UUID itemId = summary.getItem().getItemId();
                List<IRemoteChangeSummary> summaries = itemChanges.get(itemId);
                if (summaries == null) {
                    summaries = new ArrayList<IRemoteChangeSummary>();
                    itemChanges.put(itemId, summaries);
                }
                summaries.add(summary);
            }
        }
        return itemChanges;
    }

    /**
     * Reacts to copy file area events; reasons 1 and 2 schedule delayed rebuilds of both trees,
     * and other reasons are ignored. When the event path belongs to a file-system location and has
     * at least one segment, and its last segment names an existing project, that project's labels
     * are refreshed right away.
     */
    @Override
    public void change(ICopyFileAreaEvent[] events) {
        boolean shouldUpdate = false;
        for (ICopyFileAreaEvent event : events) {
            debugLog("Received CFA event, reason: ", event.getReason(), "  path:", event.getPath());
            switch (event.getReason()) {
                case 1:
                case 2:
                    shouldUpdate = true;
                    if (event.getPath() == null) {
                        break; // Ignore because it's not something we can decorate in the IDE
                    }
                    if (!(event.getCopyFileAreaRoot() instanceof PathLocation)) {
                        break;
                    }
                    if (event.getPath().segmentCount() < 1) {
                        break; // Ignore because it's not something we can decorate in the IDE
                    }
                    // Only the path's last segment is looked up at the workspace root, so a match
                    // is used only when it is a project.
                    final IResource resource = ResourcesPlugin.getWorkspace().getRoot()
                        .findMember(event.getPath().getName());
                    if (resource != null && resource.exists() && resource instanceof IProject) {
                        IProject project = (IProject) resource;
                        debugLog("Refreshing project due to CFA event: ", project);
                        refresh(project);
                        debugLog("Refreshing project done (queued): ", project);
                    }
                    break;
                default:
                    break;
            }
        }
        if (shouldUpdate) {
            debugLog("Scheduling update due to CFA event");
            updateDecoratorsJob.schedule(SCHEDULING_DELAY);
            updateSharesJob.schedule(SCHEDULING_DELAY);
        }
    }

    /**
     * Delegates to the shared name manager; both name lookups feed the share-root decoration.
     */
    public static String getConnectionName(ISharingDescriptor sharingDescriptor) {

        return ConnectionComponentNameManager.getInstance().getConnectionName(sharingDescriptor);
    }

    public static String getComponentName(ISharingDescriptor sharingDescriptor) {
        return ConnectionComponentNameManager.getInstance().getComponentName(sharingDescriptor);
    }
}
