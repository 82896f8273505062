/*
 * Forwards workspace resource changes and ignore-manager events to two background jobs that keep
 * ignore state current. A POST_CHANGE resource listener collects changed `.jazzignore` files into
 * a shared queue and schedules `ignoreFilesChangedJob`, which hands the batch to the default
 * ignore provider. Any linked resource change flushes the linked-resource ignore cache.
 * Ignore-manager events of kind "external_change" go to `RefreshOnIgnoreChangeJob`, which
 * processes them one at a time: it sends rules to the server, then syncs pending changes for each
 * event root. `start` registers both listeners before setting `running`, and `stop` clears
 * `running` before unregistering.
 */
package com.ibm.team.filesystem.rcp.core.internal.rest.util;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.ignore.DefaultIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IDefaultIgnoreProviderEvent;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreEvent;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreRule;
import com.ibm.team.filesystem.client.internal.utils.IgnoreUtils;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.resources.LinkedResourceIgnoreProvider;
import com.ibm.team.filesystem.rcp.core.operations.IgnoreOperation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Simple class to listen to various events. When the appropriate event comes in, ignore manager will
 * be triggered to update various things like ignore files on disk
 */
public class IgnoreManagerEventConnector {

    /**
     * Checked first in `resourceChanged`, so deltas delivered while the listener is being added or
     * removed are dropped; it does not gate the ignore-manager listener.
     */
    boolean running = false;

    /**
     * Created lazily by `getInstance`; the constructor is public, so other instances can still
     * exist independently of this one.
     */
    private static IgnoreManagerEventConnector instance;

    public IResourceChangeListener resourceChangeListener = new IResourceChangeListener() {

        public void resourceChanged(IResourceChangeEvent event) {
            if (!running)
                return;

            // Holds because `start` registers the listener for POST_CHANGE only; registering it
            // for other event types would trip this assertion.
            Assert.isTrue(event.getType() == IResourceChangeEvent.POST_CHANGE);

            IResourceDelta delta = event.getDelta();

            // Filled by the visitor below; it is final so the anonymous visitor can add to it.
            final ArrayList<IShareable> ignoreFiles = new ArrayList<IShareable>();

            try {
                //visit added, changed and removed resources
                delta.accept(new IResourceDeltaVisitor() {

                    // Returns true to keep descending for every delta kind, including kinds other
                    // than the three checked; returns false only for an ignore file in a closed
                    // project, which has no children to miss.
                    public boolean visit(IResourceDelta delta) throws CoreException {
                        int kind = delta.getKind();
                        if (kind == IResourceDelta.ADDED || kind == IResourceDelta.CHANGED || kind == IResourceDelta.REMOVED) {
                                                        
                            IResource resource = delta.getResource();
                            if (resource.isLinked()) {
                                // Runs for every linked resource in the delta, so one delta
                                // touching several linked resources triggers several cache
                                // flushes.
                                LinkedResourceIgnoreProvider.triggerCacheFlushFor(SharingManager.getInstance().getIgnoreManager());
                            }
                            
                            IPath path = delta.getFullPath();
                            // Matched by name alone, so an ignore file in any folder of any
                            // project counts.
                            if (".jazzignore".equals(path.lastSegment())) { //$NON-NLS-1$
                                resource = delta.getResource();
                                // Ignore files in closed projects are left out of the batch sent
                                // to the provider.
                                if (!resource.getProject().isOpen())
                                    return false;

                                IShareable file = (IShareable) resource.getAdapter(IShareable.class);
                                // Resources that do not adapt to `IShareable` are skipped
                                // silently.
                                if (file != null)
                                        ignoreFiles.add(file);
                            }

                            return true;
                        }

                        return true;
                    }
                });

                //this will get hit if any changes in .jazzignore happened
                //here all ignore files changed, default ignore provider has a cache that will
                //now be recalculated by comparing the cache to with the file system
                if (ignoreFiles.size() > 0) {
                    // Locks the Job object, which is the same monitor the job's run method takes
                    // with `synchronized (this)`, so queueing and the queue swap cannot
                    // interleave.
                    synchronized (ignoreFilesChangedJob) {
                        ignoreFilesChangeQueue.addAll(ignoreFiles);
                    }
                    // Called outside the lock; Eclipse coalesces schedules of a waiting job and
                    // reruns a running one afterwards, so files queued during a run are handled by
                    // the next run.
                    ignoreFilesChangedJob.schedule();
                }
            } catch (CoreException e) {
                // If the visit fails, files already collected are discarded because the queue and
                // schedule steps are skipped.
                StatusUtil.log("com.ibm.team.filesystem.rcp.core", Messages.IgnoreManagerEventConnector_0, e); //$NON-NLS-1$
            }

        }

    };

    /**
    * Listens to events from the ignore providers. The {@link RefreshOnIgnoreChangeJob} will receive all
    * events.
    */
    private IListener ignoreFileChangedListener = new IListener() {

        @SuppressWarnings("rawtypes")
        public void handleEvents(List events) {

            // The raw list is handed on unchecked; `processIgnoreEvent` later casts each element
            // to `IDefaultIgnoreProviderEvent`.
            refreshOnIgnoreChangeJob.addEvent(events);
        }

    };

    /**
     * Replaced, not cleared, by the job under the lock, so each run owns its batch while the
     * listener fills a fresh list.
     */
    private List<IShareable> ignoreFilesChangeQueue = new LinkedList<IShareable>();
    private final Job ignoreFilesChangedJob = new Job(Messages.IgnoreManagerEventConnector_1) {

        @Override
        protected IStatus run(IProgressMonitor progress) {
            //get the queued ignore files that changed. The default ignore provider will use the set of files
            //to update the cache of them.
            
            List<IShareable> ignoreFiles;
            synchronized (this) {
                ignoreFiles = ignoreFilesChangeQueue;
                // Swapping in a new list means the old reference can be read below without holding
                // the lock.
                ignoreFilesChangeQueue = new ArrayList<IShareable>();
            }
            // One unit for the provider lookup and one for the cache update.
            SubMonitor monitor = SubMonitor.convert(progress, 2);
            // The cast requires the provider registered as "default" to be a
            // `DefaultIgnoreProvider`.
            DefaultIgnoreProvider dip = (DefaultIgnoreProvider) SharingManager.getInstance().getIgnoreManager().getIgnoreProvider("default", //$NON-NLS-1$
                    monitor.newChild(1));
            IStatus filesChangedResult = dip.ignoreFilesChanged(ignoreFiles, monitor.newChild(1));
            // Report error states from the provider
            if (!filesChangedResult.isOK()) {
                // A non-OK provider status becomes the job result so it is reported by the job
                // framework.
                return filesChangedResult;
            }
            return Status.OK_STATUS;
        }
    };

    /**
     * Processes the events received from the ignore providers, one at a time.
     * 
     */
    public static class RefreshOnIgnoreChangeJob extends Job {

        private RefreshOnIgnoreChangeJob(String name) {
            super(name);
            // A system job, so it is not shown as a user job in progress views.
            setSystem(true);
        }

        /**
         * FIFO of pending events, guarded by its own monitor in both `addEvent` and `run`.
         */
        private LinkedList<IIgnoreEvent> events = new LinkedList<IIgnoreEvent>();

        public void addEvent(List<IIgnoreEvent> newEvents) {
            synchronized (events) {
                events.addAll(newEvents);
            }
            // Scheduling a job that is already running makes it run again afterwards, so no batch
            // is left unprocessed.
            this.schedule();
        }

        @Override
        protected IStatus run(IProgressMonitor progress) {
            SubMonitor monitor = SubMonitor.convert(progress);
            MultiStatus errors = null;

            try {
                // Drains the list until it is empty, so events added during a run are handled in
                // the same run. Errors are collected rather than stopping the loop. For example,
                // with three events where the second throws, the first and third are still
                // processed and a MultiStatus with one child is returned.
                while (true) {
                    IIgnoreEvent event;
                    IStatus errorStatus = null;
                    // Get the next event
                    synchronized (events) {
                        // Resets the progress budget to the current queue length on every pass, so
                        // progress follows the remaining count.
                        monitor.setWorkRemaining(events.size());
                        if (events.size() <= 0) {
                            if (errors == null)
                                return Status.OK_STATUS;
                            else
                                return errors;
                        }
                        // The event is taken under the lock but processed outside it, so
                        // `addEvent` never waits on server calls.
                        event = events.removeFirst();
                    }

                    // Now process it
                    try {
                        // Only these two exception types are caught. Any other exception, such as
                        // the `IllegalArgumentException` from `getContributorTeamPlace`, ends the
                        // run, and the remaining events wait for the next `addEvent`.
                        processIgnoreEvent(event, monitor.newChild(1));
                    } catch (FileSystemStatusException e) {
                        errorStatus = e.getStatus();
                    } catch (TeamRepositoryException e) {
                        errorStatus = FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "com.ibm.team.filesystem.rcp.core", Messages.IgnoreManagerEventConnector_2, e); //$NON-NLS-1$
                    }

                    if (errorStatus != null) {
                        if (errors == null) {
                            // Created on first failure only, so a run without errors returns
                            // `OK_STATUS`.
                            errors = new MultiStatus("com.ibm.team.filesystem.rcp.core", -1, Messages.IgnoreManagerEventConnector_3, null); //$NON-NLS-1$
                        }

                        errors.add(errorStatus);
                    }
                }
            }
            finally {
                monitor.done();
            }
        }

        private boolean shouldProcessIgnoreEvent(IDefaultIgnoreProviderEvent dipe, SubMonitor monitor) throws FileSystemException {
            /**
             * only events with an unknown change type are handled here
             */
            if (!"unknown".equals(dipe.getChangeType())) //$NON-NLS-1$
                return false;

            IShareable file = dipe.getIgnoreFile();
            
            // An ignore file with no share has no repository target, so there is nothing to send.
            if (file.getShare(monitor) == null)
                return false;

            IResource resource = (IResource) file.getAdapter(IResource.class);
            // Requires the file to map to a workspace resource in an open project.
            if (resource == null || !resource.getProject().isOpen()) {
                return false;
            }
            return true;
        }

        /**
         * process the ignore event to make sure the function is consistent with ignore events from the resource manager.
         * The rules are sent to the server via an ignore operation and the pending changes of the event roots are synced.
         * 
         * @param event
         * @param monitor
         * @throws FileSystemException
         * @throws TeamRepositoryException
         */
        private void processIgnoreEvent(IIgnoreEvent event, SubMonitor monitor) throws FileSystemException, TeamRepositoryException {
            // Requires every event from the "external_change" listener to be a default-provider
            // event.
            IDefaultIgnoreProviderEvent dipe = (IDefaultIgnoreProviderEvent) event;
            // Budget of 100: 1 for the check, 1 for the share, 10 for the connection and 1 for
            // setting rules; it is reset before execute.
            monitor = SubMonitor.convert(monitor, 100);
            if (!shouldProcessIgnoreEvent(dipe, monitor.newChild(1)))
                return;

            // `getShare` is safe to dereference here because `shouldProcessIgnoreEvent` already
            // returned false for a null share.
            ISharingDescriptor descriptor = dipe.getIgnoreFile().getShare(monitor.newChild(1)).getSharingDescriptor();
            IWorkspaceConnection conn;
            try {
                // A logged-out repository drops the event silently, with no entry in the job's
                // MultiStatus.
                conn = getContributorTeamPlace(descriptor, monitor.newChild(10));
            } catch (NotLoggedInException e) {
                //not logged in, just return
                return;
            }
            Collection<? extends IgnoreRule> rules = event.getRules();
            IgnoreOperation op = new IgnoreOperation();

            // Null rules mean the ignored shareables must be found by walking the event; otherwise
            // the given rules are applied to the descriptor's component.
            if (rules == null) {
                configureIgnoreOpForUnknownEventType(op, dipe);
            } else {
                op.setIgnoreRules(conn, descriptor.getComponent(), rules, true, monitor.newChild(1));
            }

            // Resets the budget so execute always gets 90 of 100, however much the earlier steps
            // used.
            monitor.setWorkRemaining(100);
            op.execute(monitor.newChild(90));
            
            ILocalChangeManager lcm = FileSystemCore.getSharingManager().getLocalChangeManager();
            // One unit per root; roots sharing a sandbox are synced once each, not once per
            // sandbox.
            monitor.setWorkRemaining(event.getRoots().size());
            for (IShareable root: event.getRoots()) {
                lcm.syncPendingChanges(descriptor.getConnectionHandle(), descriptor.getComponent(), root.getSandbox(), monitor.newChild(1));
            }

        }

        /**
         * Resolves a connection only when the share's handle is a workspace; any other handle type
         * throws.
         */
        private static IWorkspaceConnection getContributorTeamPlace(ISharingDescriptor descriptor, IProgressMonitor monitor)
                throws TeamRepositoryException {
            IContextHandle connectable = descriptor.getConnectionHandle();
            if (connectable instanceof IWorkspaceHandle) {
                IWorkspaceHandle workspace = (IWorkspaceHandle) connectable;
                ITeamRepository server = RepositoryUtils.getTeamRepository(descriptor);
                // Looks up the repository from the descriptor and opens the workspace connection
                // through that repository's workspace manager.
                return SCMPlatform.getWorkspaceManager(server).getWorkspaceConnection(workspace, monitor);

            }

            throw new IllegalArgumentException("Sharing descriptor must be shared with a workspace"); //$NON-NLS-1$
        }

        /**
         * configure op with every shareable found ignored for the event. Connections are looked up once
         * per sandbox and cached.
         * 
         * @param op IgnoreOp to be used on the server
         * @param dipe IDefaultIgnoreProviderEvent that will be validated and set as ignore rules as needed.
         * @throws FileSystemException
         */
        private void configureIgnoreOpForUnknownEventType(final IgnoreOperation op, IDefaultIgnoreProviderEvent dipe) throws FileSystemException {
            // The controller caches one connection per sandbox for the life of this event,
            // including a null entry for a failed lookup.
            IgnoreUtils.IIgnoredForRuleController controller = new IgnoreUtils.IIgnoredForRuleController() {

                HashMap<ISandbox, IWorkspaceConnection> sharesToConnections = new HashMap<ISandbox, IWorkspaceConnection>();

                public void addIgnored(IIgnoreProvider.IIgnoreRule rule, IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
                    SubMonitor progress = SubMonitor.convert(monitor, 100);
                    IWorkspaceConnection conn = null;

                    ISandbox sandbox = shareable.getSandbox();
                    // Uses `containsKey` rather than a null check, so a cached null (failed
                    // lookup) is not retried.
                    if (sharesToConnections.containsKey(sandbox)) {
                        conn = sharesToConnections.get(sandbox);
                    } else {
                        try {
                            conn = getConnectionFor(shareable, progress.newChild(70));
                        } catch (TeamRepositoryException e) {
                            StatusUtil.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "com.ibm.team.filesystem.rcp.core", "", e)); //$NON-NLS-1$ //$NON-NLS-2$
                        } finally {
                            // In `finally`, so failures are cached as null too. For example, if
                            // the lookup for sandbox A throws, later shareables in A are skipped
                            // without another server call or log entry.
                            sharesToConnections.put(sandbox, conn);
                        }
                    }

                    if (conn == null)
                        return;

                    // Evens out progress: a cache hit spent nothing and a lookup spent 70, and
                    // both now give 100 to `addIgnoreable`.
                    progress.setWorkRemaining(100);
                    op.addIgnoreable(sandbox, conn, shareable, progress.newChild(100));

                }

                public boolean shouldSkip(IIgnoreProvider.IIgnoreRule rule, IShareable shareable, IProgressMonitor progress) throws FileSystemException {
                    // No shareable is filtered out, so every shareable reported for the event is
                    // offered to `addIgnored`.
                    return false;
                }
            };

            // The controller's `addIgnored` fills `op`, so `op` is configured only after this call
            // returns.
            IgnoreUtils.findIgnoresForEvent(dipe, controller);

        }

        /**
         * Returns null for an unshared shareable, an unknown repository or a non-workspace handle,
         * logging the last two; only the workspace lookup itself may throw.
         */
        final IWorkspaceConnection getConnectionFor(IShareable shareable, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
            SubMonitor progress = SubMonitor.convert(monitor, 100);
            IShare share = shareable.getShare(progress.newChild(10));
            if (share == null)
                return null;

            ISharingDescriptor desc = share.getSharingDescriptor();
            IContextHandle handle = share.getSharingDescriptor().getConnectionHandle();

            ITeamRepository repo = null;
            // Looked up by id among known repositories; null means no repository with that id is
            // available.
            repo = RepositoryUtils.getTeamRepositoryById(desc.getRepositoryId());

            if (repo == null) {
                StatusUtil.log(new Status(IStatus.ERROR, "com.ibm.team.filesystem.rcp.core", NLS.bind( //$NON-NLS-1$
                    Messages.IgnoreManagerEventConnector_6, desc.getConnectionName())));
                return null;
            }

            IWorkspaceManager wsMan = SCMPlatform.getWorkspaceManager(repo);

            if (handle instanceof IWorkspaceHandle) {
                return wsMan.getWorkspaceConnection((IWorkspaceHandle) handle, progress.newChild(90));
            } else {
                StatusUtil.log(new Status(IStatus.ERROR, "com.ibm.team.filesystem.rcp.core", Messages.IgnoreManagerEventConnector_4)); //$NON-NLS-1$
            }

            return null;
        }
    }

    /**
     * Built with each instance and fed only by `ignoreFileChangedListener`.
     */
    RefreshOnIgnoreChangeJob refreshOnIgnoreChangeJob = new RefreshOnIgnoreChangeJob(Messages.IgnoreManagerEventConnector_5);

    /**
     * Synchronized, so concurrent first calls create a single shared instance.
     */
    public static synchronized IgnoreManagerEventConnector getInstance() {
        if (instance == null)
            instance = new IgnoreManagerEventConnector();
        return instance;
    }

    public IgnoreManagerEventConnector() {
        // Marks the ignore-file job as a system job, matching `RefreshOnIgnoreChangeJob`.
        ignoreFilesChangedJob.setSystem(true);
    }

    public void start() {
        ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceChangeListener, IResourceChangeEvent.POST_CHANGE);
        // Only "external_change" events reach `RefreshOnIgnoreChangeJob`; other ignore-manager
        // events are not forwarded.
        SharingManager.getInstance().getIgnoreManager().addGenericListener("external_change", ignoreFileChangedListener); //$NON-NLS-1$
        running = true;
    }

    public void stop() {
        // Cleared before unregistering so in-flight deltas are ignored; jobs already scheduled are
        // not cancelled.
        running = false;
        SharingManager.getInstance().getIgnoreManager().purgeGenericListener(ignoreFileChangedListener);
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceChangeListener);

    }

}
