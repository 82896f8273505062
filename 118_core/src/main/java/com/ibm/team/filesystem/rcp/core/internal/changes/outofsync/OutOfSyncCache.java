/*
 * Keeps a map from workspace item id to component item id to the shares that a verify-in-sync run
 * reported as out of sync, reached through one lazily created instance from get(). Readers call
 * getOutOfSync or getOutOfSyncCount, while update() schedules a background job that verifies every
 * local component sync context, collects reported shares into a fresh map through a dilemma
 * handler and then swaps that map in whole. An OUT_OF_SYNC event is queued only when the new map
 * differs from the old one, so listeners should re-read the cache after that event.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.outofsync;

import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.IVerifyInSyncOperation;
import com.ibm.team.filesystem.client.operations.OutOfSyncDilemmaHandler;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.repository.client.util.Event;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

public class OutOfSyncCache extends EventSource {
    public final static String OUT_OF_SYNC = "out_of_sync"; //$NON-NLS-1$
    
    /**
     * Created on first call to the synchronized get() and reused afterwards.
     */
    static OutOfSyncCache INSTANCE;
    
    /**
     * Runs the private update(monitor); both shouldRun and shouldSchedule return false once the
     * plugin is shutting down, so no verify runs then.
     */
    Job updateJob = new Job(Messages.OutOfSyncCache_0) {
        @Override
        protected IStatus run(IProgressMonitor monitor) {
            return update(monitor); 
        }

        @Override
        public boolean shouldRun() {
            return !isShuttingDown();
        }

        // A null plugin default instance is taken to mean the plugin has stopped.
        protected boolean isShuttingDown() {
            if (FileSystemResourcesPlugin.getDefault() == null) {
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldSchedule() {
            return !isShuttingDown();
        }
        
    };
    /**
     * Never edited after it is published: update assigns a newly built map, and volatile makes the
     * new reference visible to threads that read it.
     */
    volatile HashMap<UUID, HashMap<UUID, HashSet<IShare>>> cache = new HashMap<UUID, HashMap<UUID, HashSet<IShare>>>();
    
    public static synchronized OutOfSyncCache get() {
        if (INSTANCE == null) {
            INSTANCE = new OutOfSyncCache();
        }
        return INSTANCE;
    }
    
    /**
     * Returns the stored set itself, not a copy; an unknown workspace or component yields the
     * shared empty list.
     */
    public Collection<IShare> getOutOfSync(IWorkspaceHandle workspace, IComponentHandle component) {
        Collection<IShare> result = null;
        HashMap<UUID, HashSet<IShare>> componentCache = cache.get(workspace.getItemId());
        if (componentCache != null) {
            result = componentCache.get(component.getItemId());
        }
        return (result != null) ? result : Collections.EMPTY_LIST;
    }
    
    /**
     * Sums share counts over all components of the workspace, for example components holding 3 and
     * 1 shares give 4; an unknown workspace gives 0.
     */
    public int getOutOfSyncCount(IWorkspaceHandle workspace) {
        int result = 0;
        HashMap<UUID, HashSet<IShare>> componentCache = cache.get(workspace.getItemId());
        if (componentCache != null) {
            for (Map.Entry<UUID, HashSet<IShare>> entry : componentCache.entrySet()) {
                result += entry.getValue().size();
            }
        } else {
            return result;
        }
        return result;
    }
    
    public void update() {
        // Delays the run by 1000 milliseconds.
        updateJob.schedule(1000);
    }

    private IStatus update(IProgressMonitor monitor) {
        SubMonitor progress = SubMonitor.convert(monitor, Messages.OutOfSyncCache_1, 100);
        
        // Shadows the field so the handler fills a new map while readers keep using the current
        // one.
        final HashMap<UUID, HashMap<UUID, HashSet<IShare>>> cache = new HashMap<UUID, HashMap<UUID, HashSet<IShare>>>();
        
        OutOfSyncDilemmaHandler handler = new OutOfSyncDilemmaHandler() {

            // Shares whose descriptor is not tied to a workspace, or that have no component, are
            // skipped; a share reported twice stays once in its HashSet.
            public int outOfSync(Collection<IShareOutOfSync> sharesOutOfSync) {
                for (IShareOutOfSync shareOutOfSync : sharesOutOfSync) {
                    IShare share = shareOutOfSync.getShare();
                    ISharingDescriptor sd = share.getSharingDescriptor();
                    IWorkspaceHandle workspace = (sd.associatedWithWorkspace()) ? (IWorkspaceHandle)sd.getConnectionHandle() : null;
                    IComponentHandle component = sd.getComponent();
                    if (workspace != null && component != null) {
                        HashMap<UUID, HashSet<IShare>> componentCache = cache.get(workspace.getItemId());
                        if (componentCache == null) {
                            componentCache = new HashMap<UUID, HashSet<IShare>>();
                            cache.put(workspace.getItemId(), componentCache);
                        }
                        HashSet<IShare> shares = componentCache.get(component.getItemId());
                        if (shares == null) {
                            shares = new HashSet<IShare>();
                            componentCache.put(component.getItemId(), shares);
                        }
                        shares.add(share);
                    }
                }
                return 0;
            }  
        };

        IVerifyInSyncOperation verifyOp = IOperationFactory.instance.getVerifyInSyncOperation(handler);
        // Only local components are verified
        for (IComponentSyncContext context : FileSystemResourcesPlugin.getComponentSyncModel().getComponentSyncContexts()) {
            if (context.isLocal()) {
                verifyOp.addToVerify(context.getOutgoingTeamPlace(), context.getComponent());
            }
        }
        
        verifyOp.setVerifyAgainstCache(true);
        try {
            verifyOp.run(progress);
        } catch (ComponentNotInWorkspaceException e) {
            return Status.OK_STATUS;
        } catch (TeamRepositoryException e) {
            return FileSystemStatusUtil.getStatusFor(e);
        }
        
        // HashMap equality compares the nested maps and sets by content, so an unchanged result
        // fires nothing.
        if (!this.cache.equals(cache)) {
            this.cache = cache;
            queueEvent(new Event(this, OUT_OF_SYNC));
        }
        
        return Status.OK_STATUS;
    }



}
