/*
 * Gathers local shareables, versioned items and remote change summaries that are all bound to one
 * connection, then marks them as ignored under locks. Each addIgnoreable or setIgnoreRules call
 * passes through ensureUnlocked, which binds the first connection and rejects calls after the
 * operation is locked. execute locks the operation and write-locks the components of the queued
 * items. Inside the file system lock it takes a copy file area lock and checks that the component
 * set has not changed, retrying if it has. run then syncs pending changes, drops items nested
 * under ignored folders, and adds remote changes found under ignored items. Finally it either
 * sends each queued shareable to the default ignore provider or, in rules mode, applies the stored
 * rules.
 */
package com.ibm.team.filesystem.rcp.core.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Share;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.AbstractLock;
import com.ibm.team.filesystem.client.internal.copyfileareas.CFALockUtil;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreasLock;
import com.ibm.team.filesystem.client.internal.ignore.DefaultIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreRule;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowNodeLock;
import com.ibm.team.filesystem.client.internal.utils.IRunnableWithProgress;
import com.ibm.team.filesystem.client.internal.utils.IgnoreUtils;
import com.ibm.team.filesystem.client.internal.utils.WorkspaceLockUtil;
import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.INameItemPair;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Each instance runs once: items and rules must be added before execute, and setIgnoreRules must
 * come before any addIgnoreable call, because it locks the operation when it finishes.
 */
public class IgnoreOperation {
    /**
     * One queued ignore; getShareable resolves the local shareable, which may be null, and
     * getComponent gives the component whose configuration is locked during execute.
     */
    private static abstract class Ignoreable {
        /**
         * When false, the entry still takes part in syncing, purging and locking, but
         * updateIgnoreManager does not pass its shareable to the ignore provider.
         */
        boolean shouldUpdateIgnoreManager;

        public abstract IShareable getShareable(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException;

        abstract IComponentHandle getComponent(SubMonitor monitor) throws FileSystemException, TeamRepositoryException;
    }

    /**
     * Wraps a remote change summary; its component comes from the summary and its shareable is
     * whatever was given, possibly null.
     */
    public static class IgnoreableRemoteChangeSummary extends Ignoreable {
        IRemoteChangeSummary summary;

        private IShareable shareable;

        public IgnoreableRemoteChangeSummary(IRemoteChangeSummary summary, IShareable shareable, boolean updateIgnoreManager) {
            super();
            this.summary = summary;
            this.shareable = shareable;
            this.shouldUpdateIgnoreManager = updateIgnoreManager;
        }

        @Override
        public IShareable getShareable(IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
            // No lookup is needed, so a given monitor is marked done at once.
            if (progress != null) {
                progress.done();
            }
            return shareable;
        }

        @Override
        IComponentHandle getComponent(SubMonitor monitor) throws FileSystemException, TeamRepositoryException {
            // The component is read from the wrapped change summary, so no progress is reported.
            return summary.getChangeSummary().component();
        }
    }

    /**
     * Used for a shared item that has no remote handle yet, so only its local shareable and share
     * are known; it always updates the ignore manager.
     */
    private static class IgnoreablePendingShareable extends Ignoreable {
        private IShareable shareable;

        public IgnoreablePendingShareable(IShareable shareable) {
            super();
            this.shareable = shareable;
            this.shouldUpdateIgnoreManager = true;
        }

        @Override
        public IShareable getShareable(IProgressMonitor mon) throws FileSystemException, TeamRepositoryException {
            return shareable;
        }

        @Override
        IComponentHandle getComponent(SubMonitor monitor) throws FileSystemException, TeamRepositoryException {
            // Two units: one for getShareable, one for the share lookup that yields the component.
            monitor.setWorkRemaining(2);
            IShareable shareable = this.getShareable(monitor.newChild(1));
            IShare share = shareable.getShare(monitor.newChild(1));
            // addIgnoreable checked the share at enqueue time; this assert fails if the item has
            // been unshared since then.
            Assert.isNotNull(share);
            return share.getSharingDescriptor().getComponent();
        }
    }

    /**
     * A versioned item known by its remote handle; when no shareable is given, the shareable is
     * looked up in the sandbox on first use.
     */
    private static class IgnoreableVersionedShareable extends Ignoreable {
        private ISandbox sandbox;
        private IShareable shareable;
        private IVersionableHandle remote;
        private IComponentHandle component;
        private IContextHandle ws;

        IgnoreableVersionedShareable(ISandbox sandbox, IWorkspaceConnection connection, IShareable shareable, IVersionableHandle remote,
                IContextHandle connectableHandle, IComponentHandle component, boolean updateIgnoreManager,
                boolean cancelChange, IProgressMonitor monitor) throws FileSystemException {
            super();
            if (remote == null) {
                throw new IllegalArgumentException("Remote handle may not be null"); //$NON-NLS-1$
            }

            // The shareable's own remote is read only for the cancelChange checks below; without a
            // shareable this is null and those checks are skipped.
            IVersionableHandle shareableRemoteHandle = shareable != null ? shareable.getRemote(monitor) : null;

            // To cancel a change the shareable must already be versioned, and its remote item id
            // must equal the given remote's id, checked next.
            if (cancelChange && shareable != null && shareableRemoteHandle == null) {
                throw new IllegalArgumentException("shareable must have a remote to cancel change"); //$NON-NLS-1$
            }
            if (cancelChange && shareable != null && !remote.getItemId().equals(shareableRemoteHandle.getItemId())) {
                throw new IllegalArgumentException("UUID of shareable and UUID remote item do not match(" + //$NON-NLS-1$
                        shareableRemoteHandle.getItemId() + " != " + remote.getItemId() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // The context handle and component are stored and later passed to
            // sandbox.findShareable, so both must be present.
            if (connectableHandle == null) {
                throw new IllegalArgumentException("connection may not be null"); //$NON-NLS-1$
            }
            if (component == null) {
                throw new IllegalArgumentException("component may not be null"); //$NON-NLS-1$
            }

            this.sandbox = sandbox;

            this.shareable = shareable;
            this.remote = remote;
            this.ws = connectableHandle;
            this.component = component;
            this.shouldUpdateIgnoreManager = updateIgnoreManager;
        }

        @Override
        public String toString() {
            return new StringBuilder("Ignoreable(").append(shareable).append(", ").append(remote).append(")").toString(); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
        }

        @Override
        public IShareable getShareable(IProgressMonitor monitor) throws FileSystemException {
            // A cached shareable costs one unit of work and no lookup.
            if (shareable != null) {
                monitor.beginTask(null, 1);
                monitor.worked(1);
                monitor.done();
                return shareable;
            }
            // Lookup uses the stored context, component and remote; a null result is not cached,
            // so the next call looks it up again.
            if (sandbox != null) {
                shareable = sandbox.findShareable(ws, component, remote, monitor);
            }
            return shareable;
        }

        @Override
        IComponentHandle getComponent(SubMonitor monitor) throws FileSystemException, TeamRepositoryException {
            return component;
        }
    }

    /**
     * Queue of pending ignores; purgeContainedIgnoreables removes entries from it and
     * collectContainedChanges appends to it during run.
     */
    List<Ignoreable> toIgnore = new LinkedList<Ignoreable>();
    /**
     * A non-null value switches updateIgnoreManager into rules mode, where the rules are applied
     * instead of ignoring each shareable.
     */
    Collection<? extends IIgnoreProvider.IIgnoreRule> rules = null;

    /**
     * Adds the specified versioned item to the items to be ignored.
     *
     * @param sandbox
     *            The sandbox used to look up the shareable if none is given
     * @param connection
     *            The connection the item is shared on
     * @param shareable
     *            The shareable to be ignored
     * @param remote
     *            The remote item of the shareable, must not be null
     * @param workspace
     *            The address of the workspace where the item is being ignored
     * @param component
     *            The address of the component where the item is being ignored
     * @param summary
     *            summary the remote item being ignored
     * @param cancelChange
     *            {@code true} if this ignore is to cancel the item
     * @param monitor
     *            Used to collect data. (Optional)
     * @return this operation
     * @throws FileSystemException
     */
    public IgnoreOperation addIgnoreable(ISandbox sandbox, IWorkspaceConnection connection, IShareable shareable,
            IVersionableHandle remote, IContextHandle workspace, IComponentHandle component,
            IRemoteChangeSummary summary, boolean cancelChange, IProgressMonitor monitor) throws FileSystemException {
        // Binds the operation to this connection on the first call; a different connection, or a
        // call after execute, throws IllegalStateException before anything is queued.
        ensureUnlocked(connection, component);
        // The constructor validates the handles and may throw IllegalArgumentException; it also
        // fetches the shareable's remote for the cancelChange id check.
        toIgnore.add(new IgnoreableVersionedShareable(sandbox, connection, shareable, remote, workspace, component,
                true, cancelChange, monitor));
        return this;
    }

    /**
     * Prevent the specified sharable at the connection specified from appearing
     * in unshared changes anymore. The specified resource will continue to be
     * shared but its changes will be canceled.
     *
     * This version will only cancel the change if the version has been
     * determined.
     *
     * @param sandbox
     *            the sandbox to associate with this ignoreable
     *
     * @param connection
     *            the connection to cancel the changes on
     * @param shareable
     *            the shared resource that has changes
     * @param monitor
     *            for the lookup of the item's remote item handle
     * @return this operation
     * @throws FileSystemException
     *             if there is a problem looking up the item handle
     */
    public IgnoreOperation addIgnoreable(ISandbox sandbox, IWorkspaceConnection connection, IShareable shareable,
            IProgressMonitor monitor) throws FileSystemException {
        // 100 units split 33 for the share, 33 for the remote handle and 34 for the constructor's
        // remote lookup.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        IShare share = shareable.getShare(progress.newChild(33));
        if (share == null) {
            throw new IllegalArgumentException("Cannot ignore unshared item"); //$NON-NLS-1$
        }

        // The component checked and recorded is the one the share is configured with.
        ensureUnlocked(connection, share.getSharingDescriptor().getComponent());

        // A null remote means the item has no version yet, so it is queued as pending; otherwise
        // it is queued as versioned with cancelChange set to true.
        IVersionableHandle h = shareable.getRemote(progress.newChild(33));
        if (h == null) {
            toIgnore.add(new IgnoreablePendingShareable(shareable));
        } else {
            // The remote h came from this same shareable, so the id match check in the constructor
            // holds unless the shareable's remote changes in between.
            toIgnore.add(new IgnoreableVersionedShareable(sandbox, connection, shareable, h,
                    share.getSharingDescriptor().getConnectionHandle(), share.getSharingDescriptor().getComponent(), true, true,
                    progress.newChild(34)));
        }
        return this;
    }

    /**
     * Prevent the specified Remote Change Summary from appearing in the
     * outgoing changes of the specified connection anymore, until this
     * baseline of the component is updated such that the changes specified
     * are no longer reported by the synchronizer.
     *
     * This version will mark the shareable table if the shareable is
     * specified.
     *
     * @return this operation
     */
    public IgnoreOperation addIgnoreable(IConnection conn, IComponentHandle component, IRemoteChangeSummary summary,
            IShareable shareable) {
        // The component of the operation is taken from the first add call; later calls only have
        // to match the connection.
        ensureUnlocked(conn, component);
        // The given shareable may be null; in that case the entry only contributes its component
        // to locking.
        toIgnore.add(new IgnoreableRemoteChangeSummary(summary, shareable, true));
        return this;
    }

    /**
     * Perform the operation.
     * @param m non-null
     * @throws TeamRepositoryException
     * @throws FileSystemException
     */
    public void execute(IProgressMonitor m) throws TeamRepositoryException, FileSystemException {
        // Locking first makes every later addIgnoreable or setIgnoreRules call throw
        // IllegalStateException.
        lock();

        // A null connection means no add or rules call ever bound one, so nothing is queued and
        // there is nothing to do.
        if (this.connection == null) {
            assert this.component == null;
            assert toIgnore == null || toIgnore.size() == 0;
            assert rules == null || rules.size() == 0;
            m.done();
            return;
        }

        // Ten units; each pass resets the remaining work to 9: 1 to compute components, 1 to
        // acquire the flow lock, 5 for the file system lock run, and the rest is left over.
        SubMonitor monitor = SubMonitor.convert(m, 10);

        // Shared between this loop and the runnable: the loop adds each configuration it locks,
        // and the runnable removes each one it finds again; any mismatch means the component set
        // changed.
        final HashSet<ConfigurationFacade> descriptors = new HashSet<ConfigurationFacade>();
        // Repeats until the components computed under the copy file area lock match the set that
        // was write-locked; each pass builds new locks from the current items.
        while (true) {
            monitor.setWorkRemaining(9);
            final Collection<IComponentHandle> components = getAffectedComponents(monitor.newChild(1));
            // Write locks on every affected configuration; released in the finally block whether
            // the pass succeeds, retries or throws.
            FlowNodeLock flowLock = new FlowNodeLock();
            for (IComponentHandle cHandle : components) {
                ConfigurationFacade desc = new ConfigurationFacade(connection, cHandle);
                flowLock.toWriteLock(desc);
                descriptors.add(desc);
            }
            flowLock.acquire(monitor.newChild(1));
            try {
                // performing operations only from here should guarantee a consistent state all over
                final boolean[] done = new boolean[1];
                IRunnableWithProgress runnable = new IRunnableWithProgress() {
                    public void run(IProgressMonitor progress) throws InvocationTargetException, InterruptedException {
                        SubMonitor monitor = SubMonitor.convert(progress);
                        try {
                            // Write lock request over every configuration locked above, taken
                            // inside the file system lock.
                            ICopyFileAreasLock lock = ICopyFileAreaManager.instance.lock(Collections.singleton(ICopyFileAreaManager.instance.lockRequestFactory()
                                    .getLockRequest(descriptors, true)), monitor.newChild(1));
                            try {
                                Collection<IComponentHandle> myComps = getAffectedComponents(monitor.newChild(1));
                                for (IComponentHandle cHandle : myComps) {
                                    ConfigurationFacade desc = new ConfigurationFacade(connection, cHandle);
                                    // A component that was not locked appeared, for example when A
                                    // and B were locked but A, B and C are now affected; the set
                                    // is cleared and the outer loop tries again with new locks.
                                    if (!descriptors.remove(desc)) {
                                        descriptors.clear();
                                        done[0] = false;
                                        return;
                                    }
                                }
                                // Leftover entries mean a locked component is no longer affected,
                                // for example when A and B were locked but only A remains; this is
                                // also retried.
                                if (!descriptors.isEmpty()) {
                                    descriptors.clear();
                                    done[0] = false;
                                    return;
                                }

                                // Runs only when the locked set matches exactly.
                                IgnoreOperation.this.run(monitor.newChild(4));
                                done[0] = true;
                            } finally {
                                // Released in finally, so early returns on a mismatch also free
                                // the lock before the retry.
                                lock.release(monitor.newChild(1));
                            }
                        } catch (FileSystemException e) {
                            throw new InvocationTargetException(e);
                        } catch (TeamRepositoryException e) {
                            throw new InvocationTargetException(e);
                        }
                    }

                };

                try {
                    SharingManager.getInstance().runWithinFileSystemLock(runnable, null, monitor.newChild(5));
                } catch (InvocationTargetException e) {
                    // The original TeamRepositoryException or FileSystemException is rethrown as
                    // is; any other cause is wrapped with the failure message.
                    Throwable cause = e.getCause();
                    if (cause instanceof TeamRepositoryException) {
                        throw (TeamRepositoryException) cause;
                    } else if (cause instanceof FileSystemException) {
                        throw (FileSystemException) cause;
                    } else {
                        throw new TeamRepositoryException(Messages.IgnoreOperation_IGNORE_OPERATION_FAILED, cause);
                    }
                } catch (InterruptedException e) {
                    // Interruption of the runnable is reported as a cancellation.
                    throw new OperationCanceledException();
                }
                // The break runs after the flow lock is released in the finally block; on a
                // mismatch the loop makes another pass.
                if (done[0]) break;
            } finally {
                WorkspaceLockUtil.release(flowLock);
            }
        }
    }

    /**
     * Deduplicates components by item id, so when two handles share an id the one queued later is
     * kept; an entry whose component lookup fails is logged and left out, so its component is not
     * locked.
     */
    private Collection<IComponentHandle> getAffectedComponents(SubMonitor monitor) {
        monitor.setWorkRemaining(toIgnore.size());
        HashMap<UUID, IComponentHandle> toReturn = new HashMap<UUID, IComponentHandle>();
        for (Ignoreable ignoreable : toIgnore) {
            try {
                IComponentHandle h = ignoreable.getComponent(monitor.newChild(1));
                toReturn.put(h.getItemId(), h);
            } catch (FileSystemException e) {
                StatusUtil.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.IgnoreOperation_ErrorMessageComponents, e));
            } catch (TeamRepositoryException e) {
                StatusUtil.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.IgnoreOperation_ErrorMessageComponents, e));
            }
        }
        return toReturn.values();
    }

    /**
     * The three steps each get one unit of the 38, and done() completes the rest; syncing comes
     * first so later lookups see current sandbox state, and the set of items is settled before the
     * ignore manager is updated.
     */
    private void run(IProgressMonitor m) throws TeamRepositoryException, FileSystemException {
        SubMonitor monitor = SubMonitor.convert(m, 38);
        try {
            // update the sandbox about all pending changes
            syncPendingChanges(monitor.newChild(1));

            // rationalize the shareables that can be ignored
            rationalizeIgnoreables(monitor.newChild(1));

            // tell each of the shareables that they should be ignored
            updateIgnoreManager(monitor.newChild(1));
        } finally {
            monitor.done();
        }
    }

    /**
     * Keeps one share for each sandbox, then for each one locks its copy file area for update on
     * the share's connection and component, syncs the changes and ends the batching.
     */
    private void syncPendingChanges(SubMonitor monitor) throws FileSystemException, TeamRepositoryException {
        monitor = SubMonitor.convert(monitor, 100);

        // collect the sandbox folders from ignoreable
        Map<ISandbox, Share> shares = new HashMap<ISandbox, Share>();
        SubMonitor subProgress = monitor.newChild(50).setWorkRemaining(toIgnore.size());
        for (Ignoreable ignoreable : toIgnore) {
            SubMonitor iterProgress = subProgress.newChild(1).setWorkRemaining(100);
            IShareable shareable = ignoreable.getShareable(iterProgress.newChild(50));
            // Entries with no local shareable, or a shareable that is not shared, add nothing to
            // sync.
            if (shareable == null) continue;
            IShare share = shareable.getShare(iterProgress.newChild(50));
            if (share == null) continue;
            if (!shares.containsKey(shareable.getSandbox())) {
                // The cast to the implementation class gives access to getSandbox,
                // getSharingDescriptor and syncChanges used below.
                shares.put(shareable.getSandbox(), (Share) share);
            }
        }

        // sync all components of those sandboxes
        subProgress = monitor.newChild(50).setWorkRemaining(shares.size());
        for (Map.Entry<ISandbox, Share> entry : shares.entrySet()) {
            SubMonitor iterProgress = subProgress.newChild(1).setWorkRemaining(100);
            if (entry.getValue() == null) continue;
            Share share = entry.getValue();
            // Per sandbox: 10 units to lock, 80 to sync and 10 to end batching.
            AbstractLock rule = CFALockUtil.createAndLockForUpdate(share.getSandbox().getRoot(), share.getSharingDescriptor().getConnectionHandle(),
                    share.getSharingDescriptor().getComponent(), iterProgress.newChild(10));
            try {
                share.syncChanges(iterProgress.newChild(80));
            } finally {
                // Batching ends in finally, so the lock is released even if syncing fails.
                CFALockUtil.endBatching(rule, iterProgress.newChild(10));
            }
        }
    }

    /**
     * Monitor guarding locked, connection and component across threads.
     */
    private final Object lock = new Object();
    private boolean locked = false;
    /**
     * Bound by the first ensureUnlocked call and null until then; execute treats null as an empty
     * operation.
     */
    IConnection connection;
    IComponentHandle component;
    private void lock() {
        synchronized (lock) {
            locked = true;
        }
    }
    /**
     * The first call records the connection and component; later calls compare only the
     * connection's context item id, so items on other components of the same connection are
     * accepted.
     */
    private void ensureUnlocked(IConnection conn, IComponentHandle comp) {
        synchronized (lock) {
            if (connection == null) {
                assert component == null;
                connection = conn;
                component = comp;
            } else {
                // Raised before the locked check, so a mismatched connection is reported even
                // after execute.
                if (!conn.getContextHandle().sameItemId(connection.getContextHandle())) {
                    throw new IllegalStateException("IgnoreOperation may only be called on items shared on the same connection."); //$NON-NLS-1$
                }
            }

            // Set by execute and at the end of setIgnoreRules; after either, the operation can no
            // longer be modified.
            if (locked) throw new IllegalStateException("execute() has already been called on " + getClass().getSimpleName()); //$NON-NLS-1$
        }
    }

    /**
     * Find contained shareables and changes
     */
    private void rationalizeIgnoreables(SubMonitor monitor) throws FileSystemException, TeamRepositoryException {
        // Purging comes first, so contained changes are gathered only for ignoreables that are not
        // already covered by an ignored folder.
        monitor.beginTask(Messages.IgnoreOperation_FindingIgnoresProgressMessage, 3);
        purgeContainedIgnoreables(monitor.newChild(1));
        collectContainedChanges(monitor.newChild(2));
    }

    /**
     * Remove all of the ignoreables whose shareables are contained in folders
     * that are being ignored as well
     */
    private void purgeContainedIgnoreables(SubMonitor monitor) throws FileSystemException, TeamRepositoryException {
        // Five units per entry are budgeted; the two loops use up to three per entry.
        monitor.beginTask(Messages.IgnoreOperation_RemovingIgnoresProgressMessage, 5 * toIgnore.size());
        // Local paths of every queued folder, used as candidate ancestors.
        Set<IRelativeLocation> parents = new HashSet<IRelativeLocation>();
        for (Ignoreable ignoreable : toIgnore) {
            IShareable shareable = ignoreable.getShareable(monitor.newChild(1));
            if (shareable == null) continue;
            if (shareable.getResourceType(monitor.newChild(1)) == ResourceType.FOLDER) {
                parents.add(shareable.getLocalPath());
            }
        }
        // Removes each entry whose path lies strictly under a queued folder; with folders /a and
        // /a/b and a file /a/b/c.txt, only /a is kept, and entries without a shareable are always
        // kept.
        nextPath: for (Iterator<Ignoreable> iToIgnore = toIgnore.iterator(); iToIgnore.hasNext();) {
            Ignoreable ignoreable = iToIgnore.next();
            IShareable shareable = ignoreable.getShareable(monitor.newChild(1));
            if (shareable == null) continue;
            IRelativeLocation path = shareable.getLocalPath();
            for (IRelativeLocation possibleAncestor : parents) {
                // Without this, a folder would never be removed merely for being in the set
                // itself.
                if (possibleAncestor.equals(path)) {
                    // same path: skip prefix test
                    continue;
                }
                if (possibleAncestor.isPrefixOf(path)) {
                    iToIgnore.remove();
                    // go to next ignoreable
                    continue nextPath;
                }
            }

        }
    }

    /**
     * Find contained remote changes and add all relevant files to toIgnore.
     */
    private void collectContainedChanges(SubMonitor monitor) throws FileSystemException, TeamRepositoryException {
        // Two units per entry; the first loop uses one each, and the remaining work is then reset
        // to the number of configurations.
        monitor.beginTask(Messages.IgnoreOperation_FindingChangesProgressMessage, toIgnore.size() * 2);

        try {
            // Both maps are keyed by the outgoing connection and component of each shareable's
            // sync context, so changes are only matched against ignored items of the same
            // configuration.
            Map<ConfigurationFacade, Set<IRemoteActivity>> allActivities = new HashMap<ConfigurationFacade, Set<IRemoteActivity>>();
            Map<ConfigurationFacade, Map<UUID, IShareable>> allIgnoreableIds = new HashMap<ConfigurationFacade, Map<UUID, IShareable>>();

            // collect all activities and a map from their ids to shareables.
            for (Ignoreable ignoreable : toIgnore) {
                SubMonitor iterProgress = monitor.newChild(1).setWorkRemaining(100);
                IShareable shareable = ignoreable.getShareable(iterProgress.newChild(50));
                if (shareable == null) continue;
                IVersionableHandle item = shareable.getRemote(iterProgress.newChild(50));
                // Items without a remote handle have no item id to match against change paths, so
                // they are skipped.
                if (item == null) continue;

                // Shareables with no component sync context contribute no activities.
                IComponentSyncContext context = ComponentSyncUtil.getContext(shareable);
                if (context != null) {
                    ConfigurationFacade descriptor = new ConfigurationFacade(context.getOutgoingConnection(),
                            context.getComponent());
                    Set<IRemoteActivity> activities = allActivities.get(descriptor);
                    if (activities == null) {
                        activities = new HashSet<IRemoteActivity>();
                        allActivities.put(descriptor, activities);
                    }
                    // Activities gathered into a set, so one shared by several ignored items is
                    // scanned only once per configuration.
                    activities.addAll(context.getOutgoingActivitySource().getActivities());

                    Map<UUID, IShareable> ignorableIds = allIgnoreableIds.get(descriptor);
                    if (ignorableIds == null) {
                        ignorableIds = new HashMap<UUID, IShareable>();
                        allIgnoreableIds.put(descriptor, ignorableIds);
                    }
                    ignorableIds.put(item.getItemId(), shareable);
                }
                checkCancelled(monitor);
            }

            // check for path overlaps
            monitor.setWorkRemaining(allActivities.size());
            for (Map.Entry<ConfigurationFacade, Set<IRemoteActivity>> entry : allActivities.entrySet()) {
                Map<UUID, IShareable> ignorableIds = allIgnoreableIds.get(entry.getKey());
                for (IRemoteActivity activity : entry.getValue()) {
                    // For each change, the ancestor path hint is walked; the first entry, other
                    // than the final one, whose item id is an ignored item causes the change to be
                    // queued once, with ignore-manager updates off.
                    nextChange: for (IRemoteChangeSummary summary : (List<IRemoteChangeSummary>) activity.getChanges()) {
                        IChange change = summary.getChange();
                        // Changes that are null or whose kind is 0 are skipped.
                        if (change == null || change.kind() == 0) continue;
                        IChangeSummary changeSummary = summary.getChangeSummary();
                        List<INameItemPair> ancestorPath;
                        // Summaries of change type 8 are matched on their new ancestor path hint;
                        // all others use the plain ancestor path hint.
                        if (changeSummary.isChangeType(8)) {
                            ancestorPath = changeSummary.getNewAncestorPathHint();
                        } else {
                            ancestorPath = changeSummary.getAncestorPathHint();
                        }

                        for (Iterator<INameItemPair> iPair = ancestorPath.iterator(); iPair.hasNext();) {
                            INameItemPair pair = iPair.next();
                            IShareable s = ignorableIds.get(pair.getItem().getItemId());
                            // The final path entry is excluded, so a change whose only match is
                            // that entry is not queued; with a path of root, X, f and X ignored,
                            // the change is queued.
                            if (iPair.hasNext() && s != null) {
                                // Looks up, in the ignored ancestor's sandbox, the shareable for
                                // the matched ancestor item under this configuration's connection
                                // and component.
                                IShareable descShareable = s.getSandbox().findShareable(entry.getKey().getConnectionHandle(),
                                        entry.getKey().getComponentHandle(), pair.getItem(), monitor);
                                // Appended after purging, so these entries are not checked against
                                // ignored folders; they are not sent to the ignore provider.
                                toIgnore.add(new IgnoreableRemoteChangeSummary(summary, descShareable, false));
                                // Moves to the next change so one change is queued at most once
                                // even when several ancestors match.
                                continue nextChange;
                            }
                        }
                    }
                }
                monitor.worked(1);
                checkCancelled(monitor);
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * Turns a cancelled monitor into an OperationCanceledException, which ends collection early.
     */
    private void checkCancelled(SubMonitor monitor) {
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
    }

    /**
     * Three units per entry; entries flagged not to update use their three units in one worked
     * call.
     */
    private void updateIgnoreManager(SubMonitor monitor) throws FileSystemException, TeamRepositoryException {
        // In rules mode, the entries only served for syncing and locking; the stored rules are
        // applied instead.
        if (rules != null) {
            applyIgnoreRules(monitor);
            return;
        }

        monitor = SubMonitor.convert(monitor, toIgnore.size() * 3);
        try {
            int i = 0;
            for (Ignoreable ignoreable : toIgnore) {
                // Shows the running position, for example 2 of 5.
                monitor.setTaskName(NLS.bind(Messages.IgnoreOperation_UpdatingProgressMessage, ++i, toIgnore.size()));
                if (ignoreable.shouldUpdateIgnoreManager) {
                    IShareable shareable = ignoreable.getShareable(monitor.newChild(1));
                    if (shareable != null) {
                        // Entries whose shareable cannot be resolved are skipped without an error.
                        DefaultIgnoreProvider.getDefault(monitor.newChild(1)).ignore(shareable, monitor.newChild(1));
                    }
                } else {
                    monitor.worked(3);
                }
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * Each rule is added through its own provider, one unit per rule; a provider that is not a
     * DefaultIgnoreProvider causes a ClassCastException.
     */
    private void applyIgnoreRules(SubMonitor monitor) throws FileSystemException {
        Assert.isNotNull(rules);
        monitor = SubMonitor.convert(monitor, rules.size());
        try {
            DefaultIgnoreProvider currentProvider = null;
            for (IIgnoreProvider.IIgnoreRule rule : rules) {
                currentProvider = (DefaultIgnoreProvider) rule.getProvider();
                currentProvider.addIgnoreRule(rule, monitor.newChild(1));
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * Apply ignore rules for the specified ignoreables
     * @param rules the ignorables to apply
     * @return this operation
     * @throws FileSystemException
     */
    public IgnoreOperation setIgnoreRules(IWorkspaceConnection connection, IComponentHandle component,
            final Collection<? extends IgnoreRule> rules, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
        // Delegates with includeIgnoreResources set to false.
        return setIgnoreRules(connection, component, rules, false, monitor);
    }

    /**
     * Apply ignore rules for the specified ignoreables
     * @param rules the ignorables to apply
     * @return this operation
     * @throws FileSystemException
     */
    public IgnoreOperation setIgnoreRules(IWorkspaceConnection connection, IComponentHandle component,
            final Collection<? extends IgnoreRule> rules, boolean includeIgnoreResources, IProgressMonitor progress) throws FileSystemException {
        // An empty collection is accepted; a null one throws before the operation is bound to a
        // connection.
        if (rules == null) {
            throw new IllegalArgumentException("rules may not be null"); //$NON-NLS-1$
        }
        ensureUnlocked(connection, component);
        // Rules mode has to be chosen before any item is queued; the entries added below are
        // derived from the rules themselves.
        if (toIgnore.size() > 0) {
            throw new IllegalStateException("Cannot set ignore rule. #addIgnoreable() has already been called"); //$NON-NLS-1$
        }
        final SubMonitor monitor = SubMonitor.convert(progress, 10);
        // Stored before the lookup, so updateIgnoreManager switches to applying rules.
        this.rules = rules;

        try {
            Set<IShareable> ignored = new HashSet<IShareable>();
            // Nine of ten units go to finding the shareables matched by the rules; the last unit
            // is shared among them.
            IgnoreUtils.findIgnoresForRules(rules, includeIgnoreResources, ignored, monitor.newChild(9));
            monitor.setWorkRemaining(ignored.size());
            for (IShareable shareable : ignored) {
                // Each match passes through the shareable form of addIgnoreable, which throws for
                // an unshared item and queues a pending or versioned entry used for syncing and
                // locking.
                addIgnoreable(shareable.getSandbox(), connection, shareable, monitor.newChild(1));
            }
        } finally {
            // Locks in finally, so even after a failure no more items or rules can be added; only
            // execute remains.
            IgnoreOperation.this.lock();
            monitor.done();
        }

        return this;
    }
}
