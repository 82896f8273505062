/*
 * Runs a background job that batches requested updates to one component sync model and then
 * performs them. The request methods post a "Update Status Queued" event to the update manager,
 * merge their items into a shared queue keyed by operation type, and schedule the job after a
 * one-second delay. `run` takes a snapshot of that queue and clears it, then handles each
 * operation type in a fixed order: sync manager, init, model update, collaborations, workspaces,
 * contexts, mutators and OSLC links. It reports "Started" and "Completed" events for the snapshot
 * around that work. A failure in most steps returns at once, and the later steps of that snapshot
 * are not processed.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.util.listeners;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.IActiveWorkspaceManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ActivityIterator;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentCollaborationUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.operations.ComponentSyncModelInitOperation;
import com.ibm.team.filesystem.rcp.core.internal.changes.operations.ComponentSyncModelUpdateOperation;
import com.ibm.team.filesystem.rcp.core.internal.changes.operations.UpdateSuspendedActivitySourcesOperation;
import com.ibm.team.filesystem.rcp.core.internal.changes.update.IUpdateManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.update.util.UpdateEvent;
import com.ibm.team.filesystem.rcp.core.internal.changes.update.util.UpdateManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.LocalChangeSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.UnresolvedSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IModelMutator;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IMutate;
import com.ibm.team.filesystem.rcp.core.internal.oslc.OslcLinkWrapper;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.Event;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ConnectionException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IChangeSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Each instance is bound to one model and one optional repository scope, and all of its requests
 * feed the single `queue` table below.
 */
public class UpdateChangesJob extends Job
{

    /**
     * The model whose contexts are processed; the init and update operations always run against
     * this field, not against the value stored in the queue.
     */
    ComponentSyncModel model;
    UpdateManager updateManager;
    /**
     * Passed to collaboration updates only.
     */
    IActiveWorkspaceManager manager;

    /**
     * Maps an operation-type key to either the model itself (model-wide operations) or a mutable
     * `Set` of contexts, items or wrappers. It is guarded by synchronizing on the table itself,
     * because requests and `run` touch it from different threads.
     */
    Hashtable queue = new Hashtable();
    /**
     * May be null. When set, it names the job's progress task, and it is required by the OSLC link
     * step, which throws `IllegalStateException` without it.
     */
    ITeamRepository scope;

    public UpdateChangesJob(UpdateManager updateManager, ComponentSyncModel model, IActiveWorkspaceManager manager,
        ITeamRepository scope)
    {

        // The constant message becomes the job's display name.
        super(Messages.EventManager_2);
        this.model = model;
        this.updateManager = updateManager;
        this.manager = manager;
        this.scope = scope;
    }

    /**
     * Checks under the queue lock, so the answer reflects pending entries that a run has not yet
     * taken a snapshot of.
     */
    public boolean isQueueEmpty()
    {
        synchronized (queue)
        {
            return queue.isEmpty();
        }
    }

    /**
     * Queues a model-wide operation: the value stored is always the model, so a second request of
     * the same type just overwrites it and results in one execution.
     */
    public IUpdateManager requestModelUpdate(Object type)
    {
        try
        {
            // The event is posted between acquire and release, so listeners see it as one batch;
            // `release` in `finally` keeps the manager from staying held if posting throws.
            updateManager.acquire();
            updateManager.queueEvent(new UpdateEvent(updateManager, "Update Status Queued", type, Collections //$NON-NLS-1$
                .singletonList(model)));
        }
        finally
        {
            updateManager.release();
        }
        synchronized (queue)
        {
            queue.put(type, model);
        }
        // A request arriving while the job is running makes the job run again after it finishes,
        // which picks up entries added after the snapshot was taken.
        schedule(1000L);
        return updateManager;
    }

    /**
     * Adds one item to the dirty-items set, creating the set on first use; duplicates collapse
     * because it is a `HashSet`.
     */
    public IUpdateManager requestUpdate(IMutate element)
    {
        try
        {
            updateManager.acquire();
            updateManager.queueEvent(new UpdateEvent(updateManager, "Update Status Queued", //$NON-NLS-1$
                "CONTEXT_DIRTY_ITEMS_OPERATION", Collections.singletonList((element)))); //$NON-NLS-1$
        }
        finally
        {
            updateManager.release();
        }
        synchronized (queue)
        {
            Set dirtyContextItems = (Set) queue.get("CONTEXT_DIRTY_ITEMS_OPERATION"); //$NON-NLS-1$
            if (dirtyContextItems == null)
            {
                dirtyContextItems = new HashSet();
                queue.put("CONTEXT_DIRTY_ITEMS_OPERATION", dirtyContextItems); //$NON-NLS-1$
            }
            dirtyContextItems.add(element);
        }
        schedule(1000L);
        return updateManager;
    }

    /**
     * Merges `newContexts` into the set for `type`. A fresh copy is stored on first use, so the
     * caller's set is never held by the queue and later calls only add to the copy.
     */
    public IUpdateManager requestUpdate(Set newContexts, Object type)
    {
        try
        {
            updateManager.acquire();
            updateManager.queueEvent(new UpdateEvent(updateManager, "Update Status Queued", type, newContexts)); //$NON-NLS-1$
        }
        finally
        {
            updateManager.release();
        }
        synchronized (queue)
        {
            Set contexts = (Set) queue.get(type);
            if (contexts != null)
            {
                contexts.addAll(newContexts);
            }
            else
            {
                queue.put(type, new HashSet(newContexts));
            }
        }
        schedule(1000L);
        return updateManager;
    }

    /**
     * The assertions only run when enabled. The first compares by identity, so it holds only for
     * the exact literal instance; the second requires the job's scope to match `repo`.
     */
    public IUpdateManager requestSecondaryUpdate(Object secondaryType, ITeamRepository repo, Set elements)
    {
        assert secondaryType == "REFRESH_OSLC_LINK_TARGETS_BY_REPO_OPERATION"; //$NON-NLS-1$
        assert scope != null && scope.equals(repo);
        
        try
        {
            updateManager.acquire();
            updateManager.queueEvent(new UpdateEvent(updateManager, "Update Status Queued", secondaryType, elements)); //$NON-NLS-1$
        }
        finally
        {
            updateManager.release();
        }
        // Delegates the queue merge and scheduling to `requestUpdate`, which posts a further
        // queued event of its own.
        requestUpdate(elements, secondaryType);
        return updateManager;
    }

    /**
     * Lets the steps in `run` treat a missing key as an empty set. The returned empty set is
     * immutable, which is why later steps replace it with a new `HashSet` before adding to it.
     */
    Set checkNull(Set set)
    {
        return set != null ? set : Collections.EMPTY_SET;
    }

    /**
     * Work units follow the number of distinct operation types in the snapshot: most steps take
     * one unit via `newChild(1)` or `worked(1)`, while the unresolved and mutator steps take one
     * unit per item.
     */
    protected IStatus run(IProgressMonitor pm)
    {
        SubMonitor progress = SubMonitor.convert(pm, 100);
        Hashtable currentQueue = new Hashtable();
        try
        {
            // The copy and the clear happen under one lock, so a concurrent request lands either
            // in this snapshot or in the cleared queue for the next run, never lost in between.
            synchronized (queue)
            {
                currentQueue.putAll(queue);
                queue.clear();
            }

            int total = currentQueue.size();
            String name = scope == null ? Messages.EventManager_3 : NLS.bind(Messages.UpdateChangesJob_0, scope.getName());
            progress.beginTask(name, total);
            // Listeners are told the snapshot has started before the disposed check, and the
            // `finally` block still sends "Completed" if the model is disposed.
            notifyUpdateManager(currentQueue, "Update Status Started"); //$NON-NLS-1$

            if (model.isDisposed())
            {
                return Status.OK_STATUS;
            }

            // Unlike the init and update steps, this one uses the model stored under the key to
            // reach its sync manager.
            IComponentSyncModel syncManagerUpdateModel = (IComponentSyncModel) currentQueue.get("COMPONENT_SYNC_MANAGER_UPDATE_OPERATION"); //$NON-NLS-1$
            if (syncManagerUpdateModel != null)
            {
                try
                {
                    syncManagerUpdateModel.getComponentSyncManager().update(progress.newChild(1));
                }
                catch (TeamRepositoryException e)
                {
                    return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.EventManager_4, e);
                }
            }

            // The stored value only signals that init was requested; the operation is initialised
            // with the job's own `model`.
            IComponentSyncModel initModel = (IComponentSyncModel) currentQueue.get("requestInit"); //$NON-NLS-1$
            if (initModel != null)
            {
                ComponentSyncModelInitOperation operation = new ComponentSyncModelInitOperation(null);
                operation.init(model);
                try
                {
                    operation.run(progress.newChild(1));
                }
                catch (FileSystemException e)
                {
                    return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.EventManager_4, e);
                }
                catch (TeamRepositoryException e)
                {
                    return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.EventManager_4, e);
                }
            }

            IComponentSyncModel updateModel = (IComponentSyncModel) currentQueue.get("COMPONENT_SYNC_MODEL_UPDATE_OPERATION"); //$NON-NLS-1$
            if (updateModel != null)
            {
                ComponentSyncModelUpdateOperation operation = new ComponentSyncModelUpdateOperation(null);
                operation.update(model);
                try
                {
                    operation.run(progress.newChild(1));
                }
                catch (FileSystemException e)
                {
                    return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.EventManager_4, e);
                }
                catch (TeamRepositoryException e)
                {
                    return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.EventManager_4, e);
                }

            }

            IComponentSyncModel collaborationUpdateModel = (IComponentSyncModel) currentQueue
                .get("COLLABORATION_UPDATE_OPERATION"); //$NON-NLS-1$
            if (collaborationUpdateModel != null)
            {

                try
                {
                    ComponentCollaborationUtil.updateCollaborations(model, manager, progress.newChild(1));
                }
                catch (FileSystemException e)
                {
                    return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.EventManager_4, e);
                }
                catch (TeamRepositoryException e)
                {
                    return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.EventManager_4, e);
                }
            }

            // Validation is global through the plugin's workspace manager; the set's contents are
            // not passed on, only whether it is non-empty.
            Set deletedWorkspaces = checkNull((Set) currentQueue
                .get("ACTIVE_WORKSPACE_MANAGER_VALIDATE_WORKSPACES_OPERATION")); //$NON-NLS-1$
            if (!deletedWorkspaces.isEmpty())
            {
                FileSystemResourcesPlugin.getActiveWorkspaceManager().validateWorkspaces(progress.newChild(1));
            }

            // Marking items dirty is cheap and local, so all of them share a single unit of
            // progress.
            Set dirtyContextItems = checkNull((Set) currentQueue.get("CONTEXT_DIRTY_ITEMS_OPERATION")); //$NON-NLS-1$
            if (dirtyContextItems.size() > 0)
            {
                for (Iterator i = dirtyContextItems.iterator(); i.hasNext();)
                {
                    IMutate dirtyItem = (IMutate) i.next();
                    dirtyItem.markDirty();
                }
                progress.worked(1);
            }

            // A full refresh calls `refresh(true, …)`. Disposed contexts are skipped but still
            // counted in the child's work, and a failure on one context stops the whole run.
            Set fullRefreshContexts = checkNull((Set) currentQueue.get("CONTEXT_FULL_REFRESH_OPERATION")); //$NON-NLS-1$
            if (fullRefreshContexts.size() > 0)
            {
                SubMonitor subMonitor = progress.newChild(1);
                subMonitor.setWorkRemaining(fullRefreshContexts.size());
                for (Iterator i = fullRefreshContexts.iterator(); i.hasNext();)
                {
                    ComponentSyncContext context = (ComponentSyncContext) i.next();
                    if (context.isDisposed())
                    {
                        continue;
                    }
                    try
                    {
                        String message = NLS.bind(Messages.EventManager_6, context.getDescription());
                        subMonitor.subTask(message);
                        context.refresh(true, subMonitor.newChild(1));
                    }
                    catch (FileSystemException e)
                    {
                        return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.EventManager_7, e);
                    }
                    catch (TeamRepositoryException e)
                    {
                        return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.EventManager_7, e);
                    }
                }
            }

            // When the model-wide max-changes request is present, each context is scanned and any
            // context holding an oversized or erroring activity is added to the ordinary refresh
            // set handled next.
            IComponentSyncModel allContextsMaxChangesModel = (IComponentSyncModel) currentQueue
                .get("MODEL_ALL_CONTEXTS_MAX_CHANGES_PER_CHANGESET"); //$NON-NLS-1$
            Set refreshContexts = checkNull((Set) currentQueue.get("CONTEXT_REFRESH_OPERATION")); //$NON-NLS-1$
            if (allContextsMaxChangesModel != null)
            {
                IComponentSyncContext[] contexts = model.getComponentSyncContexts();
                // An empty set here may be the immutable one from `checkNull`, so it is replaced
                // before `toRefresh` adds to it.
                if (refreshContexts.isEmpty())
                {
                    refreshContexts = new HashSet();
                }
                // Example: with a limit of 100, a change set holding 150 changes is marked dirty
                // and its context refreshed. A negative limit turns off the size test, leaving
                // only activities with error changes.
                final int maxChanges = model.getMaxChangesPerChangeSet();
                final Set toRefresh = refreshContexts;
                for (final IComponentSyncContext context : contexts)
                {
                    new ActivityIterator(context)
                    {

                        @Override
                        public void visit(IRemoteActivity activity)
                        {
                            IChangeSet changeSet = activity.getChangeSet();
                            if (activity.errorChanges() || (maxChanges >= 0 && changeSet != null
                                && changeSet.changes().size() > maxChanges))
                            {
                                ((IMutate) activity).markDirty();
                                toRefresh.add((ComponentSyncContext) context);
                            }
                        }

                    }.iterate();
                }
                progress.worked(1);
            }
            // The set may have grown through the scan above. This refresh passes `false`, unlike
            // the full refresh.
            if (refreshContexts.size() > 0)
            {
                SubMonitor subMonitor = progress.newChild(1);
                subMonitor.setWorkRemaining(refreshContexts.size());
                for (Iterator i = refreshContexts.iterator(); i.hasNext();)
                {
                    ComponentSyncContext context = (ComponentSyncContext) i.next();
                    if (context.isDisposed())
                    {
                        continue;
                    }
                    try
                    {
                        String message = NLS.bind(Messages.EventManager_9, context.getDescription());
                        subMonitor.subTask(message);
                        // Connection and not-logged-in exceptions are swallowed, so an offline
                        // context is skipped and the loop goes on to the remaining contexts
                        // instead of failing the run.
                        context.refresh(false, subMonitor.newChild(1));
                    }
                    catch (ConnectionException e)
                    {
                        // Ignore offline exceptions here.
                    }
                    catch (NotLoggedInException e)
                    {
                        // Ignore offline exceptions here.
                    }
                    catch (FileSystemException e)
                    {
                        return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.EventManager_7, e);
                    }
                    catch (TeamRepositoryException e)
                    {
                        return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.EventManager_7, e);
                    }
                }
            }

            // A model-wide compare request adds every context of the model to the compare set, on
            // top of any contexts queued one by one.
            IComponentSyncModel allContextsRefreshCompareModel = (IComponentSyncModel) currentQueue
                .get("MODEL_ALL_CONTEXTS_REFRESH_COMPARE_OPERATION"); //$NON-NLS-1$
            Set compareRefreshContexts = checkNull((Set) currentQueue
                .get("CONTEXT_REFRESH_COMPARE_OPERATION")); //$NON-NLS-1$
            if (allContextsRefreshCompareModel != null)
            {
                IComponentSyncContext[] contexts = model.getComponentSyncContexts();
                if (compareRefreshContexts.isEmpty())
                {
                    compareRefreshContexts = new HashSet();
                }
                for (IComponentSyncContext context : contexts)
                {
                    compareRefreshContexts.add((ComponentSyncContext) context);
                }
                progress.worked(1);
            }

            // These contexts are also compared, and they are the only ones for which
            // `refreshCompare` is later passed `true`.
            Set<ComponentSyncContext> compareRefreshNotifyAcceptContexts = checkNull((Set) currentQueue
                .get("CONTEXT_REFRESH_COMPARE_NOTIFY_ACCEPT_OPERATION")); //$NON-NLS-1$
            if (!compareRefreshNotifyAcceptContexts.isEmpty())
            {
                if (compareRefreshContexts.isEmpty())
                {
                    compareRefreshContexts = new HashSet();
                }
                compareRefreshContexts.addAll(compareRefreshNotifyAcceptContexts);
                progress.worked(1);
            }

            // A context in both the plain and notify-accept sets is compared once, because the
            // `HashSet` removes duplicates, and it gets the `true` flag.
            if (compareRefreshContexts.size() > 0)
            {
                SubMonitor subMonitor = progress.newChild(1);
                subMonitor.setWorkRemaining(compareRefreshContexts.size());
                for (Iterator i = compareRefreshContexts.iterator(); i.hasNext();)
                {
                    ComponentSyncContext context = (ComponentSyncContext) i.next();
                    if (context.isDisposed())
                    {
                        continue;
                    }
                    try
                    {
                        String message = NLS.bind(Messages.EventManager_12, context.getDescription());
                        subMonitor.subTask(message);
                        context.refreshCompare(compareRefreshNotifyAcceptContexts.contains(context),
                            subMonitor.newChild(1));
                    }
                    catch (ConnectionException e)
                    {
                        // Ignore offline exceptions here.
                    }
                    catch (NotLoggedInException e)
                    {
                        // Ignore offline exceptions here.
                    }
                    catch (FileSystemException e)
                    {
                        return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.EventManager_4, e);
                    }
                    catch (TeamRepositoryException e)
                    {
                        return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.EventManager_4, e);
                    }
                }
            }

            Set suspendRefreshContexts = checkNull((Set) currentQueue
                .get("CONTEXT_REFRESH_SUSPEND_OPERATION")); //$NON-NLS-1$
            if (suspendRefreshContexts.size() > 0)
            {
                SubMonitor subMonitor = progress.newChild(1);
                subMonitor.setWorkRemaining(suspendRefreshContexts.size());
                for (Iterator i = suspendRefreshContexts.iterator(); i.hasNext();)
                {
                    ComponentSyncContext context = (ComponentSyncContext) i.next();
                    if (context.isDisposed())
                    {
                        continue;
                    }
                    try
                    {
                        String message = Messages.EventManager_15 + context.getDescription();
                        subMonitor.subTask(message);
                        // The child monitor itself is passed on rather than a `newChild(1)`, so
                        // this update draws on the work that the loop set aside for all contexts.
                        new UpdateSuspendedActivitySourcesOperation()
                            .update(Collections.singletonList(context.getSuspendedActivitySource()),
                                subMonitor);
                    }
                    catch (FileSystemException e)
                    {
                        return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.EventManager_4, e);
                    }
                    catch (TeamRepositoryException e)
                    {
                        return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.EventManager_4, e);
                    }
                }

            }

            // No remote call is made here: each live context simply emits a
            // "refreshedRemoteProgress" event while held, with `release` in `finally` so an
            // exception in queueing doesn't leave it held.
            Set progressContexts = checkNull((Set) currentQueue
                .get("CONTEXT_REFRESHED_REMOTE_PROGRESS_OPERATION")); //$NON-NLS-1$
            if (progressContexts.size() > 0)
            {
                SubMonitor subMonitor = progress.newChild(1);
                subMonitor.setWorkRemaining(progressContexts.size());
                for (Iterator i = progressContexts.iterator(); i.hasNext();)
                {
                    ComponentSyncContext context = (ComponentSyncContext) i.next();
                    if (context.isDisposed())
                    {
                        continue;
                    }
                    try
                    {
                        context.acquire();
                        context.queueEvent(new Event(context, "refreshedRemoteProgress")); //$NON-NLS-1$
                        subMonitor.worked(1);
                    }
                    finally
                    {
                        context.release();
                    }
                }
            }

            // Same pattern as above, emitting "currentActivity" instead.
            Set currentChangeContexts = checkNull((Set) currentQueue
                .get("CONTEXT_CURRENT_ACTIVITY_OPERATION")); //$NON-NLS-1$
            if (currentChangeContexts.size() > 0)
            {
                SubMonitor subMonitor = progress.newChild(1);
                subMonitor.setWorkRemaining(currentChangeContexts.size());
                for (Iterator i = currentChangeContexts.iterator(); i.hasNext();)
                {
                    ComponentSyncContext context = (ComponentSyncContext) i.next();
                    if (context.isDisposed())
                    {
                        continue;
                    }
                    try
                    {
                        context.acquire();
                        context.queueEvent(new Event(context, "currentActivity")); //$NON-NLS-1$
                        subMonitor.worked(1);
                    }
                    finally
                    {
                        context.release();
                    }
                }
            }

            // Unlike the steps above, local-change failures are collected here instead of ending
            // the run. With no child added, the multi-status stays OK and is returned as the job
            // result.
            MultiStatus result = new MultiStatus("com.ibm.team.filesystem.rcp.core", 0, Messages.EventManager_21, null); //$NON-NLS-1$

            Set localChangeContexts = checkNull((Set) currentQueue
                .get("CONTEXT_REFRESH_LOCAL_CHANGES_OPERATION")); //$NON-NLS-1$
            if (localChangeContexts.size() > 0)
            {
                SubMonitor subMonitor = progress.newChild(1);
                subMonitor.setWorkRemaining(localChangeContexts.size());
                for (Iterator i = localChangeContexts.iterator(); i.hasNext();)
                {
                    ComponentSyncContext context = (ComponentSyncContext) i.next();
                    if (context.isDisposed())
                    {
                        continue;
                    }
                    LocalChangeSource source = (LocalChangeSource) context.getLocalChangeSource();
                    // Re-arm auto check-in unless the last attempt ended with an error.
                    if (source.getAutoCheckinMode() && !source.isAutoCheckinArmed() && source.getAutoCheckinLastError() == null)
                    {
                        source.setAutoCheckinArmed(true);
                    }
                        
                    // Each context gets one unit of the child monitor. A non-OK status from
                    // `updateJob` is added to `result`, and the loop goes on to the next context.
                    subMonitor.subTask("Reconciling local changes for " + context.getDescription()); //$NON-NLS-1$
                    IStatus status = source.updateJob(CommitDilemmaHandler.getDefault(), subMonitor.newChild(1));
                    if (!status.isOK())
                    {
                        result.add(status);
                    }
                }
            }

            // Each context's unresolved source is updated with no monitor, and progress is charged
            // one unit of the parent per context.
            Set unresolvedChangeContexts = checkNull((Set) currentQueue
                .get("CONTEXT_REFRESH_UNRESOLVED_CHANGES_OPERATION")); //$NON-NLS-1$
            if (unresolvedChangeContexts.size() > 0)
            {
                for (Iterator i = unresolvedChangeContexts.iterator(); i.hasNext();)
                {
                    ComponentSyncContext context = (ComponentSyncContext) i.next();
                    if (context.isDisposed())
                    {
                        continue;
                    }
                    ((UnresolvedSource) context.getUnresolvedSource()).update();
                    progress.worked(1);
                }
            }

            // Each mutator gets its own unit of the parent monitor; the first failing refresh
            // stops the run with an error status.
            Set dirtyMutators = checkNull((Set) currentQueue.get("MODEL_MUTATOR_REFRESH_DIRTY_ITEMS")); //$NON-NLS-1$
            if (dirtyMutators.size() > 0)
            {
                for (Iterator i = dirtyMutators.iterator(); i.hasNext();)
                {
                    IModelMutator mutator = (IModelMutator) i.next();
                    try
                    {
                        mutator.refresh(progress.newChild(1));
                    }
                    catch (FileSystemException e)
                    {
                        return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.EventManager_7, e);
                    }
                    catch (TeamRepositoryException e)
                    {
                        return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.EventManager_7, e);
                    }
                }
            }

            // Wrappers queued through `requestSecondaryUpdate` are fetched in one batch against
            // the job's repository scope.
            Collection oslcLinkWrappers = checkNull((Set) currentQueue.get(
                    "REFRESH_OSLC_LINK_TARGETS_BY_REPO_OPERATION")); //$NON-NLS-1$
            if (oslcLinkWrappers.size() > 0)
            {
                if (scope == null)
                    throw new IllegalStateException();

                OslcLinkWrapper.fetchDetails(scope, oslcLinkWrappers, progress.newChild(1));
                // After the fetch, each context that owns a wrapper emits
                // "refreshedRemoteProgress" so its views update. These contexts are not checked
                // for disposal, unlike the ones in the loops above.
                Collection contexts = OslcLinkWrapper.getContexts(oslcLinkWrappers);
                for (Iterator i = contexts.iterator(); i.hasNext();)
                {
                    ComponentSyncContext csc = (ComponentSyncContext) i.next();
                    try
                    {
                        csc.acquire();
                        csc.queueEvent(new Event(csc, "refreshedRemoteProgress")); //$NON-NLS-1$
                    }
                    finally
                    {
                        csc.release();
                    }
                }
            }

            return result;
        }
        finally
        {
            // Runs whether the job returns normally, returns early with an error, or throws, so
            // listeners always get a "Completed" for every type in the snapshot.
            pm.done();
            notifyUpdateManager(currentQueue, "Update Status Completed"); //$NON-NLS-1$
        }

    }

    /**
     * Posts one event per snapshot entry inside a single acquire/release. Model-valued entries are
     * wrapped in a one-element list so every event carries a collection, matching the shape used
     * by the request methods.
     */
    void notifyUpdateManager(Hashtable currentQueue, String updateStatus)
    {
        try
        {
            updateManager.acquire();
            for (Iterator i = currentQueue.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry entry = (Map.Entry) i.next();
                Object entryValue = entry.getValue();
                // Every stored value is either the model or a non-null set, so a null here means
                // the snapshot is corrupt and the method throws rather than posting an empty
                // event.
                if (entryValue == null)
                {
                    throw new IllegalStateException();
                }
                Collection wrappers = null;
                if (entryValue instanceof Collection)
                {
                    wrappers = (Collection) entryValue;
                }
                else
                {
                    wrappers = Collections.singletonList(entryValue);
                }
                updateManager.queueEvent(new UpdateEvent(updateManager, updateStatus, entry.getKey(), wrappers));
            }
        }
        finally
        {
            updateManager.release();
        }
    }

    /**
     * The Jobs framework consults this just before running; once the plugin's default instance is
     * gone, pending work is dropped instead of being run.
     */
    @Override
    public boolean shouldRun()
    {
        return !isShuttingDown();
    }

    /**
     * Shutdown is inferred solely from the plugin's default instance being null.
     */
    protected boolean isShuttingDown()
    {
        if (FileSystemResourcesPlugin.getDefault() == null)
            return true;
        return false;
    }

    /**
     * Checked when `schedule` is called, so requests made during shutdown still change the queue
     * but never start the job.
     */
    @Override
    public boolean shouldSchedule()
    {
        return !isShuttingDown();
    }
}
