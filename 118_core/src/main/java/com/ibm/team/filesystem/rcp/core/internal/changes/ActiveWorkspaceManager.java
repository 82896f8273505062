/*
 * Keeps the set of repository workspaces that are active on this client and stores it as numbered
 * child nodes of an instance-scope preference node. Entries whose repository cannot be resolved
 * are kept as inactive item-id/URI pairs, so the next save writes them back. getInstance lazily
 * builds the singleton: it reads the preferences, registers for repository-service and
 * copy-file-area events, and queues a background job that activates each workspace shared into a
 * registered sandbox. activate and deactivate change the in-memory map under acquire/release,
 * rewrite the preferences and queue property-change events. Collaboration settings are delegated
 * to a CollaborationWorkspaceManager, may first be written into the workspace's flow table, and
 * are reconciled by validateWorkspaces.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ICopyFileAreaEvent;
import com.ibm.team.filesystem.client.ICopyFileAreaListener;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowTableUtil;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ModelUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.ITeamRepositoryService;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.PropertyChangeEvent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.ConnectionException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.ConnectionDescriptor;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class ActiveWorkspaceManager extends EventSource implements IActiveWorkspaceManager, ITeamRepositoryService.IRepositoryServiceListener, ICopyFileAreaListener {
    /**
     * Active workspaces keyed by item UUID. Multi-step changes run between acquire and release,
     * and iteration over the map's views synchronizes on the map itself (see getActiveWorkspaces).
     */
    private final Map<UUID, IWorkspaceHandle> activeWorkspaces = Collections.synchronizedMap(new HashMap<UUID, IWorkspaceHandle>());
    /**
     * Maps workspace item-id strings to repository URIs for persisted entries whose repository
     * could not be resolved in read. An entry is dropped when its workspace becomes active, and
     * saveActiveWorkspaces empties the map as it writes the entries back.
     */
    private final Map<String, String> inactiveWorkspaces = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Holds the in-memory workspace-level and component-level collaboration state that the
     * collaboration getters and setters below delegate to.
     */
    private final CollaborationWorkspaceManager cwm = new CollaborationWorkspaceManager();
    final static String PREF_LOADEDWORKSPACES = "loadedWorkspaces"; //$NON-NLS-1$
    /**
     * Volatile so a dispose on one thread is seen by update running on another. Once set, update
     * does nothing.
     */
    volatile boolean disposed;
    
    /**
     * Singleton. Both getInstance and restart are static synchronized, so they assign and clear it
     * under the same class lock.
     */
    static ActiveWorkspaceManager INSTANCE;
    
    private UpdateJob updateJob = new UpdateJob();    
    
    /**
     * Background job that drains a queue of sandboxes and activates every workspace that a sandbox
     * has shares from.
     */
    private class UpdateJob extends Job {

        /**
         * Pending sandboxes. Reads and writes happen only while synchronized on this list.
         */
        private List<ISandbox> updates = new ArrayList<ISandbox>();
        
        public UpdateJob() {
            super(Messages.ActiveWorkspaceManager_UpdateJobName);
        }
        
        
        /**
         * Takes one sandbox at a time under the list lock but activates it outside the lock, so
         * queueUpdate callers are not blocked while shares and workspaces are resolved. A
         * FileSystemException for one sandbox is logged and the loop moves on. The job ends with
         * OK only once the queue is empty, so sandboxes queued during the run are handled in the
         * same run.
         */
        protected IStatus run(IProgressMonitor monitor) {
            while (true) {
                ISandbox next;
                synchronized (updates) {
                    if (updates.isEmpty()) {
                        return Status.OK_STATUS;
                    }
                    next = updates.remove(0);
                }
                try {
                    activateWorkspaces(next, monitor); 
                } catch (FileSystemException e) {
                    StatusUtil.log(this, e);
                }
            }
        }
        
        /**
         * A sandbox that is already pending (by equals) is not added twice. schedule is called
         * only when something was actually added.
         */
        public void queueUpdate(ISandbox sandbox) {
            synchronized (updates) {
                if (!updates.contains(sandbox)) {
                    updates.add(sandbox);
                    schedule();
                }
            }
        }
        
        /**
         * Activation goes through the manager obtained from the plugin. Each activate call ignores
         * workspaces that are already active, so requeuing a sandbox adds no duplicates.
         */
        private void activateWorkspaces(ISandbox sandbox, IProgressMonitor monitor) throws FileSystemException {
            Collection<IWorkspaceHandle> workspaces = getWorkspaces(sandbox, monitor);
            IActiveWorkspaceManager manager = FileSystemResourcesPlugin.getActiveWorkspaceManager();
            for (IWorkspaceHandle handle : workspaces) {
                manager.activate(handle);
            }
        }
        
        /**
         * Collects one handle per workspace item id across all shares, so several shares of the
         * same workspace yield a single handle. Shares not associated with a workspace, whose
         * connection handle is not a workspace handle, or whose repository id is not known locally
         * are skipped.
         */
        private Collection<IWorkspaceHandle> getWorkspaces(ISandbox sandbox, IProgressMonitor monitor) throws FileSystemException {
            IShare[] allShares = sandbox.allShares(monitor);    
            Map<UUID, IWorkspaceHandle> toActivate = new HashMap<UUID, IWorkspaceHandle>();
            for (IShare share : allShares) {
                ISharingDescriptor descriptor = share.getSharingDescriptor();
                if (descriptor.associatedWithWorkspace()) {
                    IContextHandle handle = descriptor.getConnectionHandle();
                    if (handle instanceof IWorkspaceHandle) {
                        ITeamRepository origin = RepositoryUtils.getTeamRepositoryById(descriptor.getRepositoryId());
                        if (origin != null) {
                            // The handle is rebuilt through ItemId against the resolved repository
                            // so that it carries an origin. activate throws
                            // IllegalArgumentException for a handle without one.
                            ItemId<IItem> id = ItemId.create((IWorkspaceHandle)handle);
                            toActivate.put(handle.getItemId(), (IWorkspaceHandle)id.toHandle(origin));
                        }
                    }
                }
            }
            return toActivate.values();
        }                
    }
    
    /**
     * Get the active workspace manager
     * 
     * @return the active workspace manager
     */
    public synchronized static ActiveWorkspaceManager getInstance() {
        // On first call: construct, read the persisted list, register both listeners, then queue
        // the sandboxes. update already runs checkSandboxes, and calling it again here adds
        // nothing for sandboxes still pending, because queueUpdate drops duplicates.
        if(INSTANCE == null) {
            INSTANCE = new ActiveWorkspaceManager();
            INSTANCE.update();
            TeamPlatform.getTeamRepositoryService().addRepositoryServiceListener(INSTANCE);
            FileSystemCore.getSharingManager().addListener(INSTANCE);
            checkSandboxes();
        }
        return INSTANCE;
    }
    
    /**
     * Uses INSTANCE directly, so it must only run after the singleton has been assigned. The local
     * synchronization manager is asked to update only when at least one sandbox is registered.
     */
    private static void checkSandboxes() {
        Collection<ISandbox> sandboxes = FileSystemCore.getSharingManager().getRegisteredSandboxes();
        if (sandboxes.size() > 0) {
            for (ISandbox sandbox : sandboxes) {
                INSTANCE.updateJob.queueUpdate(sandbox);
            }
            FileSystemResourcesPlugin.getComponentSyncModel().getLocalSynchronizationManager().update();
        }
    }
    
    /**
     * Dispose of the active workspace manager
     */
    public synchronized static void restart() {
        // Disposes and clears the singleton, so the next getInstance builds a new one and re-reads
        // the preferences.
        if(INSTANCE != null) {
            INSTANCE.dispose();
            INSTANCE = null;
        }
    }

    /**
     * Reloads the persisted list, logging rather than propagating repository failures, then
     * requeues the registered sandboxes. Returns at once after dispose.
     */
    private void update() {
        if(ModelUtil.TRACE_ACTIVE_WORKSPACES) {
            ModelUtil.log("ActiveWorkspaceManager.update"); //$NON-NLS-1$
        }
        if (disposed) {
            return;
        }
        try {
            read();
        } catch(TeamRepositoryException e) {
            StatusUtil.log(this, e);
        }
        checkSandboxes();
    }

    /**
     * A newly added repository may now resolve entries that read previously recorded as inactive,
     * so the whole list is read again. read puts handles for entries that are already active again
     * and queues an add event for each one.
     */
    public void addedRepository(ITeamRepository repository) {
        update();
    }

    public void removedRepository(ITeamRepository repository) {
        removeWorkspacesFromDeletedRepository(repository);
    }

    /**
     * Indicate that the workspace manager should be disposed
     */
    public void dispose() {
        if(ModelUtil.TRACE_ACTIVE_WORKSPACES) {
            ModelUtil.log("ActiveWorkspaceManager.dispose ", true); //$NON-NLS-1$
        }
        if (disposed) {
            return;
        }
        disposed = true;
        TeamPlatform.getTeamRepositoryService().removeRepositoryServiceListener(this);
        FileSystemCore.getSharingManager().removeListener(this);
    }
    
    /**
     * Clear the active workspace manager
     */
    public void clear() {
        // Removes the whole preference node and empties the active map. No events are queued, and
        // the inactive map and collaboration state are not touched. A backing-store failure is
        // logged, and in that case the active map is not cleared.
        try {
            Preferences loadWorkspacePrefs = getPrefsNode();

            loadWorkspacePrefs.removeNode();
            
            activeWorkspaces.clear();
            
        } catch(BackingStoreException e) {        
            StatusUtil.log(this, "Unable to clear loaded workspace list", e); //$NON-NLS-1$
        }
    }    
    
    /**
     * Remove workspaces from activeWorkspaces list when the repository is deleted
     */
    void removeWorkspacesFromDeletedRepository(ITeamRepository repo) {
        try {
            acquire();
            Set<String> workspaceItemIds = getWorkspaceItemIds(repo.getId());
            for (String workspaceItemId : workspaceItemIds) {
                inactiveWorkspaces.remove(workspaceItemId);
            }
            List<IWorkspaceHandle> deactivated = new ArrayList<IWorkspaceHandle>();
            for (String workspaceItemId : workspaceItemIds) {
                IWorkspaceHandle workspace = activeWorkspaces.remove(UUID.valueOf(workspaceItemId));
                if (workspace != null) {
                    deactivated.add(workspace);
                }
            }
            // Saves even when nothing was removed, which rewrites the preference node from the
            // current maps.
            saveActiveWorkspaces();
            if (deactivated.size() > 0) {
                for (IWorkspaceHandle workspace : deactivated) {
                    queueEvent(new PropertyChangeEvent(this, "com.ibm.team.repository.PropertyRemove", this, "activeWorkspaces", workspace, null)); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        } finally {
            release();
        }
    }
    
    /**
     * Return a list of workspace item ids stored in preferences store for 
     * the repository associate with the uuid passed in
     * @param repoID the uuid of the repo to return from, this is the repository Id, not the url
     */
    Set<String> getWorkspaceItemIds(UUID repoID) {
        Set<String> result = new HashSet<String>();
        Preferences serverPrefs  = getPrefsNode();
        if (serverPrefs == null) {
            return result;
        }
        
        if (repoID == null) {
            return result;
        }
        
        try {    
            acquire();
            String[] allLoadedPrefs = serverPrefs.childrenNames();
            
            for(int i = 0; i < allLoadedPrefs.length; i++) {
            	Preferences prefs = null;
            	try {
            		prefs = serverPrefs.node(allLoadedPrefs[i]);
            	} catch(IllegalStateException e) {
            		continue;
            	}
                
                String uuidValue = prefs.get("id", "");
                String itemid = prefs.get(IWorkspace.ITEM_ID_PROPERTY, null);
                if (repoID.getUuidValue().equals(uuidValue)) {
                    result.add(itemid);
                }
            }
            return result;
        } catch(BackingStoreException e) {            
            StatusUtil.log(this, "Unable to read persisted active workspaces list", e); //$NON-NLS-1$
            return result;
        } finally {
            release();
        }
    }

    /**
     * Rewrites the list from scratch: active workspaces first as children "0", "1", … with item
     * id, URI and, when known, repository id, then the inactive entries with only item id and URI.
     * For example, two active and one inactive gives children 0 and 1 as active and 2 as inactive,
     * and the trace reports 2 active and 1 inactive.
     */
    void saveActiveWorkspaces() {
        if(ModelUtil.TRACE_ACTIVE_WORKSPACES) {
            ModelUtil.log("ActiveWorkspaceManager.save", true); //$NON-NLS-1$
        }
        Preferences loadWorkspacePrefs = getPrefsNode();
        if (loadWorkspacePrefs == null) {
            return;
        }
        try {
            // Removing the node first discards children left over from a longer earlier list,
            // because numbering restarts at 0.
            loadWorkspacePrefs.removeNode();

            // The removed node object cannot be used any more; fetching the path again creates a
            // new, empty node.
            loadWorkspacePrefs = getPrefsNode();

            int i = 0;
    
            for(IWorkspaceHandle workspace : getActiveWorkspaces()) {
                Preferences prefs = loadWorkspacePrefs.node("" + i); //$NON-NLS-1$
                prefs.put(IWorkspace.ITEM_ID_PROPERTY, workspace.getItemId().getUuidValue());
                // The cast assumes the origin is a team repository. activate guarantees an origin
                // is present, and read and getWorkspaces build handles from a repository.
                ITeamRepository repo = (ITeamRepository)workspace.getOrigin();
                // A workspace that is active again loses its inactive entry, so it is not written
                // twice.
                inactiveWorkspaces.remove(workspace.getItemId().getUuidValue());
                prefs.put("uri", repo.getRepositoryURI()); //$NON-NLS-1$
                if (repo.getId() != null) {
                    prefs.put("id", repo.getId().getUuidValue()); //$NON-NLS-1$
                }
                i++;
            }
            
            int inactiveWorkspaceCount = 0;
            // Inactive entries are consumed as they are written, so after a save they exist only
            // in the preferences until the next read rebuilds them.
            for(Iterator<Map.Entry<String, String>> entries = inactiveWorkspaces.entrySet().iterator(); entries.hasNext();) {
                Map.Entry<String, String> entry = entries.next();
                String workspaceId = entry.getKey();
                String repoURI = entry.getValue();
                entries.remove();
                inactiveWorkspaces.remove(workspaceId);
                Preferences prefs = loadWorkspacePrefs.node("" + i); //$NON-NLS-1$
                prefs.put(IWorkspace.ITEM_ID_PROPERTY, workspaceId);
                prefs.put("uri", repoURI); //$NON-NLS-1$
                inactiveWorkspaceCount ++;
                i++;
            }
            // Writes the rebuilt node to the backing store. A failure here or earlier is logged,
            // and the preferences may then hold only part of the list.
            loadWorkspacePrefs.flush();
            if(ModelUtil.TRACE_ACTIVE_WORKSPACES) {
                ModelUtil.log("ActiveWorkspaceManager.save - " + (i - inactiveWorkspaceCount) + " active workspaces saved, " + inactiveWorkspaceCount + " inactive workspaces saved");
            }
        } catch(BackingStoreException e) {            
            StatusUtil.log(this, "Unable to save active workspaces list", e); //$NON-NLS-1$
        }
    }

    /**
     * Instance-scope preference node under a fixed plugin qualifier, with the loaded-workspaces
     * child.
     */
    private Preferences getPrefsNode() {
        return new InstanceScope().getNode("com.ibm.team.filesystem.rcp.core").node(PREF_LOADEDWORKSPACES); //$NON-NLS-1$
    }

    /**
     * For each child node, resolves the repository by stored URI and, when one was saved, by
     * repository id. Unresolved entries go into the inactive map. Resolved ones become handles
     * whose origin is that repository; each is put into the active map and an add event is queued.
     */
    private void read() throws TeamRepositoryException {
        if(ModelUtil.TRACE_ACTIVE_WORKSPACES) {
            ModelUtil.log("ActiveWorkspaceManager.read ", true); //$NON-NLS-1$
        }
                
        try {
            acquire();
        
            Preferences serverPrefs  = getPrefsNode();
            if (serverPrefs == null) {
                return;
            }
            String[] allLoadedPrefs = serverPrefs.childrenNames();
            
            for(int i = 0; i < allLoadedPrefs.length; i++) {
            	Preferences prefs = null;
            	try {
            		prefs = serverPrefs.node(allLoadedPrefs[i]);
            	} catch(IllegalStateException e) {
            		continue;
            	}
                
                ITeamRepository repo;
                String uuidValue = prefs.get("id", ""); //$NON-NLS-1$ //$NON-NLS-2$
                // Entries written for inactive workspaces have no "id", so they are looked up by
                // URI alone.
                if (uuidValue.length() == 0) {
                    repo = RepositoryUtils.getTeamRepository(prefs.get("uri", ""), 4);
                } else {
                    repo = RepositoryUtils.getTeamRepository(prefs.get("uri", ""), 4, UUID.valueOf(uuidValue)); 
                }
                String itemid = prefs.get(IWorkspace.ITEM_ID_PROPERTY, null);              
                if (repo == null) { 
                    inactiveWorkspaces.put(itemid, prefs.get("uri", "")); //$NON-NLS-1$ //$NON-NLS-2$
                    if (ModelUtil.TRACE_ACTIVE_WORKSPACES) {
                        ModelUtil.log("ActiveWorkspaceManager.read - skipping workspace, no connection to repo: " + prefs.get("uri", "")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    continue;
                }               

                // The handle is created with the resolved repository as origin and with no state
                // id.
                IWorkspaceHandle workspace = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(itemid), null);                
                
                activeWorkspaces.put(workspace.getItemId(), workspace);
                inactiveWorkspaces.remove(itemid); //remove if it is in here.
                queueEvent(new PropertyChangeEvent(this, "com.ibm.team.repository.PropertyAdd", this, "activeWorkspaces", null, workspace)); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (ModelUtil.TRACE_ACTIVE_WORKSPACES) {
                ModelUtil.log("ActiveWorkspaceManager.read - " + allLoadedPrefs.length + " active workspaces read, " + activeWorkspaces.size() + " currently active workspaces");
            }
        } catch(BackingStoreException e) {            
            StatusUtil.log(this, "Unable to read persisted active workspaces list", e); //$NON-NLS-1$
        } finally {
            release();
        }
    }

    /**
     * Returns a snapshot array. Holding the map's lock while copying its values is needed because
     * the synchronized wrapper does not lock iteration over its views.
     */
    public IWorkspaceHandle[] getActiveWorkspaces() {
    	synchronized(activeWorkspaces) {
    		return activeWorkspaces.values().toArray(new IWorkspaceHandle[activeWorkspaces.values().size()]);
    	}
    }

    /**
     * Precondition: the handle has an origin, otherwise IllegalArgumentException is thrown before
     * the lock is taken. A workspace whose item id is already active is a no-op, with no save and
     * no event. Otherwise it is added, the whole list is persisted and an add event with old value
     * null is queued.
     */
    public void activate(IWorkspaceHandle workspace) {
        if(ModelUtil.TRACE_ACTIVE_WORKSPACES) {
            ModelUtil.log("activate " + workspace, true); //$NON-NLS-1$
        }
        if(workspace.getOrigin() == null) {
            throw new IllegalArgumentException("Origin not set"); //$NON-NLS-1$
        }
        try {
            acquire();
            
            if (activeWorkspaces.containsKey(workspace.getItemId())) {
                return;
            }
            activeWorkspaces.put(workspace.getItemId(), workspace);
            saveActiveWorkspaces();
            queueEvent(new PropertyChangeEvent(this, "com.ibm.team.repository.PropertyAdd", this, "activeWorkspaces", null, workspace)); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            release();
        }
    }

    /**
     * Matches by item id, so any handle with the same id deactivates the entry. The queued remove
     * event carries the handle that was passed in, not the stored one. An inactive workspace is a
     * no-op.
     */
    public void deactivate(IWorkspaceHandle workspace) {
        if(ModelUtil.TRACE_ACTIVE_WORKSPACES) {
            ModelUtil.log("deactivate " + workspace, true); //$NON-NLS-1$
        }
        
        
        try {
            acquire();
            
            if (!activeWorkspaces.containsKey(workspace.getItemId())) {
                return;
            }
        
            activeWorkspaces.remove(workspace.getItemId());
            saveActiveWorkspaces();
            queueEvent(new PropertyChangeEvent(this, "com.ibm.team.repository.PropertyRemove", this, "activeWorkspaces", workspace, null)); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            release();
        }
    }

    /**
     * Checks each active workspace. Permission-denied or not-found deactivates it, while
     * not-logged-in or connection errors skip it. If the cached workspace collaboration differs
     * from the flow table's current one, the collaboration is reloaded and applied without
     * persisting. Otherwise each component whose collaboration is missing, is not workspace-based,
     * or points to a workspace that no longer exists is reset to the workspace itself, and that
     * reset is persisted.
     */
    public void validateWorkspaces(IProgressMonitor monitor) {
        SubMonitor m = SubMonitor.convert(monitor, 100);
        try {
        	acquire();
        	// A snapshot, shadowing the field, so deactivate calls inside the loop do not disturb
        	// iteration.
        	IWorkspaceHandle[] activeWorkspaces = getActiveWorkspaces();
        	// Two units per workspace: one for opening the connection, one for either the
        	// collaboration reload or the component pass. Three workspaces give six units.
        	m.setWorkRemaining(activeWorkspaces.length * 2);
        	for (IWorkspaceHandle activeWorkspace : activeWorkspaces) {
        		IWorkspaceConnection wc = null;
        		List<IComponentHandle> components = null;
        		try {
        			wc = (IWorkspaceConnection) getConnection(activeWorkspace, m.newChild(1));
        			components = ModelUtil.getComponents(wc); 
        		} catch (PermissionDeniedException e) {
        			deactivate(activeWorkspace);
        		} catch (ItemNotFoundException e) {
        			deactivate(activeWorkspace);
        		} catch (NotLoggedInException e) {
        			// Ignore cases where connection has not been established
        		} catch (ConnectionException e) {
        			// Ignore cases where there is a connection problem
        		}
        		if (wc == null || components == null) {
        			m.worked(1);
        			continue;
        		}
        		
        		ConnectionDescriptor currentDescriptor = FlowTableUtil.getCurrentCollaborationDescriptor(wc);
        		ConnectionFacade cachedFacade = getCachedWorkspaceCollaboration(activeWorkspace);
        		// Out of sync only when both the flow table's current descriptor and the cached
        		// collaboration exist and they differ by descriptor id or by connection item id.
        		// If either is missing, the component check runs instead.
        		boolean outOfSync = currentDescriptor != null && cachedFacade != null && (!currentDescriptor.id.equals(cachedFacade.id) || !currentDescriptor.connectionHandle.sameItemId(cachedFacade.connectionHandle));
        		if (outOfSync) {
        			SubMonitor m2 = m.newChild(1);
        			m2.setWorkRemaining(3);
        			WorkspaceCollaboration workspaceCollaboration = CollaborationWorkspaceManager.load(activeWorkspace, m2.newChild(1));
        			IWorkspaceConnection target = workspaceCollaboration.getCollaboration().getWorkspaceConnection(m2.newChild(1));
        			setWorkspaceCollaboration(activeWorkspace, target, false, m2.newChild(1));
        			// After a reload the components of this workspace are not checked in this
        			// pass.
        			continue;
        		}
        		
        		SubMonitor m2 = m.newChild(1);
        		// Three units per component: looking up its collaboration, then opening the target
        		// or the workspace's own connection, and setting the collaboration.
        		m2.setWorkRemaining(components.size() * 3);
        		for (IComponentHandle component : components) {
        			ConnectionFacade componentCollaboration = getComponentCollaboration(activeWorkspace, component, m2.newChild(1));
        			IContextHandle context = componentCollaboration == null ? null : componentCollaboration.getContextHandle();
        			// A workspace-based collaboration is checked by opening it.
        			// ItemNotFoundException means the target workspace no longer exists, so the
        			// component falls back to the active workspace and the change is persisted.
        			if (context instanceof IWorkspaceHandle) {
        				try {
        					componentCollaboration.getConnection(m.newChild(1));
        					m.worked(1);
        				} catch (ItemNotFoundException e) {
        					IWorkspaceConnection privateCollaboration = (IWorkspaceConnection) getConnection(activeWorkspace, m.newChild(1));
        					setComponentCollaboration(activeWorkspace, Collections.singletonList(component), privateCollaboration, true, m.newChild(1));
        				} catch (NotLoggedInException e) {
        					// Ignore cases where connection has not been established
        				} catch (ConnectionException e) {
        					// Ignore cases where there is a connection problem
        				}
        			} else {
        				// Components with no collaboration or a non-workspace one are also pointed
        				// back at the active workspace, with persist set to true.
        				IWorkspaceConnection privateCollaboration = (IWorkspaceConnection) getConnection(activeWorkspace, m.newChild(1));
        				setComponentCollaboration(activeWorkspace, Collections.singletonList(component), privateCollaboration, true, m.newChild(1));
        			}
        		}
        	}
        } catch (TeamRepositoryException e) {
        	StatusUtil.log(this, e);
        } finally {
        	release();
        	m.done();
        }
    }

    /**
     * Membership is by item id, so any handle for the same workspace counts as active.
     */
    public boolean isActive(IWorkspaceHandle workspace) {
    	
    	if(activeWorkspaces.get(workspace.getItemId()) != null) {
    		return true;
    	}
    	
        return false;
    }

    public ConnectionFacade getCachedWorkspaceCollaboration(IWorkspaceHandle activeWorkspace) {
    	return cwm.getCachedWorkspaceCollaborationContext(activeWorkspace);
    }
    
    public ConnectionFacade getWorkspaceCollaboration(IWorkspaceHandle activeWorkspace, IProgressMonitor monitor) throws TeamRepositoryException {
    	return cwm.getWorkspaceCollaborationContext(activeWorkspace, monitor);
    }

    public ConnectionFacade getComponentCollaboration(IWorkspaceHandle activeWorkspace, IComponentHandle component, IProgressMonitor monitor) throws TeamRepositoryException {
    	return cwm.getComponentCollaboration(activeWorkspace, component, monitor);
    }
    
    /**
     * With persist, the collaboration is first written into the workspace's flow table: it is
     * added if absent, and if it is not already current it becomes the workspace-wide current one
     * while each component's own current collaboration is cleared, so components follow the
     * workspace. The flow table is written back only if it changed. The in-memory state is then
     * updated under the lock, and a set event carrying the old and new connection is queued.
     */
    public void setWorkspaceCollaboration(IWorkspaceHandle activeWorkspace, IWorkspaceConnection collaboration, boolean persist, IProgressMonitor monitor) throws TeamRepositoryException {
    	SubMonitor m = SubMonitor.convert(monitor, 4);
        if (persist) {
            final IWorkspaceConnection local = (IWorkspaceConnection) getConnection(activeWorkspace, m.newChild(1));
            // Edits a working copy; nothing reaches the server until setFlowTable, which is
            // skipped when nothing changed.
            IFlowTable flowTable = local.getFlowTable().getWorkingCopy();
            boolean modified = false;
            if (!FlowTableUtil.hasCollaboration(local, collaboration)) {
                FlowTableUtil.addCollaboration(flowTable, local, collaboration);
                modified = true;
            }
            ConnectionDescriptor currentCollaboration = FlowTableUtil.getCurrentCollaborationDescriptor(local);
            if (!collaboration.getContextHandle().sameItemId(currentCollaboration == null ? null : currentCollaboration.connectionHandle)) {
                FlowTableUtil.setCurrentCollaboration(flowTable, collaboration.getResolvedWorkspace());
                for(IComponentHandle component : local.getComponents()) {
                    FlowTableUtil.setCurrentCollaboration(flowTable, component, null);
                }
                modified = true;
            }
            if (modified) {
                local.setFlowTable(flowTable, m.newChild(1));
            }
        }
        try {
            acquire();
            IConnection old = cwm.setWorkspaceCollaboration(activeWorkspace, collaboration, m.newChild(1));
            queueEvent(new PropertyChangeEvent(this, "com.ibm.team.repository.PropertySet", activeWorkspace, "workspaceCollaboration", old, collaboration)); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            release();
            m.done();
        }
    }

    /**
     * The baseline variant ignores persist and updates only the in-memory state before queueing
     * the set event.
     */
    public void setWorkspaceCollaboration(IWorkspaceHandle activeWorkspace, IBaselineConnection collaboration, boolean persist, IProgressMonitor monitor) throws TeamRepositoryException {
        try {
            acquire();
            IConnection old = cwm.setWorkspaceCollaboration(activeWorkspace, collaboration, monitor);
            queueEvent(new PropertyChangeEvent(this, "com.ibm.team.repository.PropertySet", activeWorkspace, "workspaceCollaboration", old, collaboration)); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            release();
        }
    }
    
    /**
     * Same flow-table handling as the workspace-level setter, applied per component: each listed
     * component whose current collaboration differs gets the new one, and the workspace-level
     * current one is left as it is. One event is queued per component after the in-memory update.
     */
    public void setComponentCollaboration(IWorkspaceHandle activeWorkspace, Collection<? extends IComponentHandle> components, IWorkspaceConnection collaboration, boolean persist, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor m = SubMonitor.convert(monitor, 4);
        if (persist) {
            final IWorkspaceConnection local = (IWorkspaceConnection) getConnection(activeWorkspace, m.newChild(1));
            IFlowTable flowTable = local.getFlowTable().getWorkingCopy();
            boolean modified = false;
            if (!FlowTableUtil.hasCollaboration(local, collaboration)) {
                FlowTableUtil.addCollaboration(flowTable, local, collaboration);
                modified = true;
            }
            for(IComponentHandle component : components) {
                ConnectionDescriptor currentCollaboration = FlowTableUtil.getCurrentCollaborationDescriptor(local, component);
                if (!collaboration.getContextHandle().sameItemId(currentCollaboration == null ? null : currentCollaboration.connectionHandle)) {
                    FlowTableUtil.setCurrentCollaboration(flowTable, component, collaboration.getResolvedWorkspace());
                    modified = true;
                }
            }
            if (modified) {
                local.setFlowTable(flowTable, m.newChild(1));
            }
        }
        try {
            acquire();
            cwm.setComponentCollaboration(activeWorkspace, components, collaboration, m.newChild(1));
            for (IComponentHandle component : components) {
                queueEvent(new ComponentCollaborationEvent(this, activeWorkspace, component, collaboration));
            }
        } finally {
            release();
            m.done();
        }
    }

    /**
     * The baseline variant ignores persist. The caller's monitor goes straight to the
     * collaboration manager, and the local SubMonitor only completes it.
     */
    public void setComponentCollaboration(IWorkspaceHandle activeWorkspace, IComponentHandle component, IBaselineConnection collaboration, boolean persist, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor m = SubMonitor.convert(monitor, 1);
        try {
            acquire();
            cwm.setComponentCollaboration(activeWorkspace, component, collaboration, monitor);
            queueEvent(new ComponentCollaborationEvent(this, activeWorkspace, component, collaboration));
        } finally {
            release();
            m.done();
        }
    }
    
    /**
     * Without a repository, the handle's origin is used. Workspace handles yield a workspace
     * connection, baseline handles a baseline connection, and any other handle yields null.
     */
    public static IConnection getConnection(IContextHandle connectionHandle, ITeamRepository repo, IProgressMonitor monitor) throws TeamRepositoryException {
        if (repo == null) {
            repo = (ITeamRepository) connectionHandle.getOrigin();
        }
        if(connectionHandle instanceof IWorkspaceHandle) {
            return SCMPlatform.getWorkspaceManager(repo).getWorkspaceConnection((IWorkspaceHandle) connectionHandle, monitor);
        } else if(connectionHandle instanceof IBaselineHandle) {
            return SCMPlatform.getWorkspaceManager(repo).getBaselineConnection((IBaselineHandle) connectionHandle, monitor);
        } 
        return null;
    }
    
    public static IConnection getConnection(IContextHandle connectionHandle, IProgressMonitor monitor) throws TeamRepositoryException {
        return getConnection(connectionHandle, null, monitor);
    }

    /**
     * Only events with reason code 9 queue their sandbox, and only when a sandbox is found for the
     * event's root. The local synchronization manager is asked to update after every batch,
     * whether or not anything was queued.
     */
    public void change(ICopyFileAreaEvent[] events) {
        for (ICopyFileAreaEvent event : events) {
            if (event.getReason() == 9) {
                ILocation copyFileAreaRoot = event.getCopyFileAreaRoot();
                ISandbox sandbox = FileSystemCore.getSharingManager().getSandbox(copyFileAreaRoot, true);
                if (sandbox != null) {
                    updateJob.queueUpdate(sandbox);
                }
            }
        }
        FileSystemResourcesPlugin.getComponentSyncModel().getLocalSynchronizationManager().update();
    }

    
}
