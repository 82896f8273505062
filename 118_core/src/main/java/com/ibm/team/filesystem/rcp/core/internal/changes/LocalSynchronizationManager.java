/*
 * Keeps a background-refreshed record of which workspace and component pairs are loaded in
 * registered sandboxes whose repository is logged in, and answers isShared queries from it. init()
 * must be called once before use: it creates an inner listener that subscribes to sharing-manager
 * copy-file-area events and repository "state" events, and each of these requests a delayed rescan
 * job. The job builds a whole new map without holding the lock, swaps it in under
 * sharedComponentsLock, then queues a "loadedComponents" event so listeners can refresh. dispose()
 * unsubscribes and drops the listener.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.ICopyFileAreaEvent;
import com.ibm.team.filesystem.client.ICopyFileAreaListener;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.client.internal.utils.LoadedConfigurationDescriptor;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.util.Event;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ConnectionException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

public class LocalSynchronizationManager extends EventSource implements ILocalSynchronizationManager {
    
    /**
     * Null until init() and again after dispose(); every public query checks it, so calls made
     * outside that window do nothing or return false.
     */
    SharingManagerListener sharingManagerListener;
    ComponentSyncModel model;
    /**
     * Volatile so that getters called on other threads see the latest setter value; both flags
     * start false and the getters read only these fields.
     */
    volatile boolean autoSave;
    volatile boolean autoComplete;
    IListener modelListener;

    public LocalSynchronizationManager(ComponentSyncModel model) {
        super(model);
        
        this.model = model;
    }

    public boolean getAutoSave() {
        return autoSave;
    }
    
    public boolean getAutoComplete() {
        return autoComplete;
    }
    
    public void setAutoSave(boolean enable) {
        autoSave = enable;
        // The field is written before the model call, so getAutoSave reports the new value even if
        // the model update throws.
        ComponentSyncUtil.setAutoSave(model, enable);
    }


    public void setAutoComplete(boolean enable) {
        autoComplete = enable;
        ComponentSyncUtil.setAutoComplete(model, enable);
    }

    /**
     * Only requests a rescan that starts about one second later, so isShared can still give the
     * old answer right after this returns.
     */
    public void update() {
        if (sharingManagerListener != null) {
            sharingManagerListener.update();
        }
    }
    
    public boolean isShared(IWorkspaceHandle workspace, IComponentHandle component) {
        // Returns false for every pair before init() or after dispose().
        return sharingManagerListener != null? sharingManagerListener.isShared(workspace, component): false;
    }

    public IComponentSyncModel getComponentSyncModel() {
        return model;
    }
    
    public void dispose() {
        if (sharingManagerListener != null) {
            sharingManagerListener.dispose();
        }
        // Clearing the field lets init() be called again after dispose(); otherwise init() would
        // throw IllegalStateException.
        this.sharingManagerListener = null;
    }
    
    public void init() {
            // A second init() would register a second listener pair while the first stays
            // subscribed, so it is refused.
            if (this.sharingManagerListener != null) { throw new IllegalStateException(); }
            this.sharingManagerListener = new SharingManagerListener();
            this.sharingManagerListener.start();
    }
  
    /**
     * Bridges change notifications to the rescan job and owns the current snapshot of shared
     * pairs, keyed by sandbox root.
     */
    class SharingManagerListener implements ICopyFileAreaListener {
        
        private UpdateSharesJob updateSharesJob;
        private IListener serverListener = null;
        private Object sharedComponentsLock = new Object();
        /* @GuardedBy("sharedComponentsLock") */
        private Map<ILocation, Set<WorkspaceComponent>> sharedComponentWorkspaces = new HashMap<ILocation, Set<WorkspaceComponent>>();
        
        public SharingManagerListener() {
            this.updateSharesJob = new UpdateSharesJob();
            // DECORATE gives the rescan a low scheduling priority.
            this.updateSharesJob.setPriority(Job.DECORATE);
            this.serverListener = new IListener() {

                @Override
                public void handleEvents(List events) {
                    // The loop stops at the first event whose source is a logged-in repository,
                    // because one rescan covers all repositories; events from logged-out
                    // repositories schedule nothing.
                    for (Iterator i = events.iterator(); i.hasNext();) {
                        IEvent event = (IEvent) i.next();
                        Object notifier = event.getEventSource();
                        if (notifier instanceof ITeamRepository) {
                            if (((ITeamRepository)notifier).loggedIn()) {
                                SharingManagerListener.this.update();
                                break;
                            }
                        }
                    }
                }};
        }
        
        public void update() {
            // updateSharesJob is null after dispose(), so events that arrive late schedule
            // nothing.
            if (this.updateSharesJob != null) {
                this.updateSharesJob.requestUpdate();
            }
        }
    
        public boolean isShared(IWorkspaceHandle workspace, IComponentHandle component) {
            synchronized(this.sharedComponentsLock) {
                // Membership relies on WorkspaceComponent equality; a pair counts as shared if the
                // set of any sandbox root contains it, checked one root after another.
                WorkspaceComponent wc = new WorkspaceComponent(workspace, component);
                for (Iterator<Set<WorkspaceComponent>> i = this.sharedComponentWorkspaces.values().iterator(); i.hasNext(); ) {
                    Set<WorkspaceComponent> components = i.next();
                    if (components.contains(wc)) {
                        return true;
                    }
                }
                return false;
            }
        }

        public void change(ICopyFileAreaEvent[] events) {
            for (ICopyFileAreaEvent event : events) {
                // A batch that holds reason 7 or 8 triggers one update and stops there; all other
                // reasons are skipped.
                switch (event.getReason()) {
                // component loaded or unloaded
                case 7:
                case 8:
                    update();
                    return;
                default:
                    continue;
                }
                
            }
        }

        public void start() {
            // Listeners are registered before the first request, so a change that happens during
            // the first scan still schedules another.
            FileSystemCore.getSharingManager().addListener(this);
            TeamPlatform.getTeamRepositoryService().addGenericListener("state", this.serverListener); //$NON-NLS-1$
            
            updateSharesJob.requestUpdate();
        }
    
        public void dispose() {
            FileSystemCore.getSharingManager().removeListener(this);
            TeamPlatform.getTeamRepositoryService().removeGenericListener("state", this.serverListener); //$NON-NLS-1$
            // The job is not cancelled here; a run that is already scheduled can still finish,
            // replace the map and queue its event.
            this.updateSharesJob = null;
        }
        
        class UpdateSharesJob extends Job {
            public UpdateSharesJob() {
                super(Messages.LocalSynchronizationManager_JobName);
            }
           
            public void requestUpdate() {
                // Scheduling a job that is already waiting restarts its one-second delay, so a
                // burst of requests gives a single rescan.
                schedule(1000);
            }
            
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    // A fresh map is filled here so that isShared keeps reading the previous
                    // complete snapshot while the scan runs.
                    Map<ILocation, Set<WorkspaceComponent>> newSharedComponentWorkspaces = new HashMap<ILocation, Set<WorkspaceComponent>>();
                    ISharingManager sharingManager = FileSystemCore.getSharingManager();
                    Collection<ISandbox> sandboxes = sharingManager.getRegisteredSandboxes();
                    // One unit of work per sandbox; each sandbox's child is split into 40 of 100
                    // for loading configurations and the rest for connecting.
                    SubMonitor progress = SubMonitor.convert(monitor, sandboxes.size());
                    for (ISandbox sandbox : sandboxes) {
                        SubMonitor subProgress = progress.newChild(1);
                        subProgress.setWorkRemaining(100);
                        Collection<LoadedConfigurationDescriptor> loadedComponents = sandbox.allLoadedConfigurations(subProgress.newChild(40));
                        Set<WorkspaceComponent> components = new HashSet<WorkspaceComponent>();
                        // This spreads the remaining 60 across the loaded components; with three
                        // components, each newChild(1) takes 20.
                        subProgress.setWorkRemaining(loadedComponents.size());
                        for (LoadedConfigurationDescriptor loaded : loadedComponents) {
                            // Only descriptors whose connection handle is an IWorkspaceHandle are
                            // considered.
                            if (loaded.getConnectionHandle() instanceof IWorkspaceHandle) {
                                ITeamRepository repo = RepositoryUtils.getTeamRepositoryById(loaded.getRepositoryId());
                                // Descriptors whose repository is unknown or logged out are
                                // skipped, so they never count as shared.
                                if (repo != null && repo.loggedIn()) {
                                    ConfigurationFacade loadedComponent = new ConfigurationFacade(repo, loaded.getConnectionHandle(), loaded.getComponentHandle());
                                    IWorkspaceHandle workspace = (IWorkspaceHandle) loadedComponent.getConnectionHandle();
                                    IComponentHandle component = loadedComponent.getComponentHandle();
                                    IWorkspaceConnection wc = null;
                                    try {
                                        // Resolving the connection checks that the workspace is
                                        // reachable; the pair is added only on success, so stale
                                        // handles and connection failures leave it out.
                                        wc = (IWorkspaceConnection) loadedComponent.getConnection(subProgress.newChild(1));
                                    } catch (ItemNotFoundException e) {
                                        // this handle is stale, nothing we can do.
                                    } catch (ConnectionException e) {
                                        // TODO:
                                        // Some kind of communications failure, but CopyFileAreaDescriptor doesn't have
                                        // enough information to help. The best thing to do is probably 
                                        // treat this change as a component unload.
                                    }
                                    if (wc != null) {
                                        components.add(new WorkspaceComponent(workspace, component));
                                    }
                                }
                            }
                        }
                        // Sandboxes with no qualifying pair get no entry, so every set in the map
                        // is non-empty.
                        if (!components.isEmpty()) {
                            newSharedComponentWorkspaces.put(sandbox.getRoot(), components);
                        }
                    }
                    
                    synchronized(sharedComponentsLock) {
                        sharedComponentWorkspaces = newSharedComponentWorkspaces;
                    }
                    /* Send out an event here so that UI can be updated */
                    queueEvent(new Event(LocalSynchronizationManager.this, "loadedComponents")); //$NON-NLS-1$
                    progress.done();
                } catch (TeamRepositoryException e) {
                    // Any repository failure returns here before the swap, so the previous
                    // snapshot stays in place.
                    return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.LocalSynchronizationManager_ErrorRefreshingLoadedWorkspaceList, e);
                }
                return Status.OK_STATUS;
            }
            
            /**
             * Both shouldRun and shouldSchedule refuse once the plugin's default instance is gone,
             * which stops rescans during shutdown.
             */
            public boolean shouldRun() {
                return !isShuttingDown();
            }

            protected boolean isShuttingDown() {
                
                if (FileSystemResourcesPlugin.getDefault() == null) {
                    return true;
                }
                return false;
            }
            
            public boolean shouldSchedule() {
                return !isShuttingDown();
            }
            
        } /* class UpdateSharesJob */
        
    } /* class SharingManagerListener */
}
