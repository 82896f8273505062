package com.ibm.team.filesystem.rcp.core.internal.changes;

import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentCollaborationUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ModelUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.PropertyChangeEvent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.ConnectionException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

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
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Tracks which workspaces are loading or loaded and the set of component sync infos built from
 * them, and queues a property change event for each membership change it makes.
 */
public class ComponentSyncManager extends EventSource implements IComponentSyncManager {
    /**
     * Holds connections that have started loading but not finished; loading() and loadingDone()
     * fire events only when membership really changes, so repeated calls stay silent.
     */
    private Set loadingWorkspaces = Collections.synchronizedSet(new HashSet());
    /**
     * Keyed by the resolved workspace item id, so one entry per workspace no matter which
     * connection object was passed to load().
     */
    private Map<UUID, IWorkspaceConnection> loadedWorkspaces = Collections.synchronizedMap(new HashMap<UUID, IWorkspaceConnection>());
    private Set<ComponentSyncInfo> componentSyncs = Collections.synchronizedSet(new HashSet<ComponentSyncInfo>());
    
    private IActiveWorkspaceManager manager;

    /**
     * Serializes whole update() runs; the synchronized collections only guard single calls, not
     * the compare-and-replace that update() performs.
     */
    private Object updateLock = new Object();

    public ComponentSyncManager(IActiveWorkspaceManager manager) {
        this.manager = manager;
    }

    public void dispose() {
    }
    
    /**
     * Empties the loaded workspaces and the component syncs without queuing any events; loading
     * workspaces are left untouched.
     */
    public void clear() {
        loadedWorkspaces.clear();
        componentSyncs.clear();
    }

    @Override
    public IWorkspaceConnection[] getLoadingWorkspaces() {
        // Holding the set's own monitor keeps size() and toArray() consistent against concurrent
        // add or remove.
        synchronized(loadingWorkspaces) {
            return (IWorkspaceConnection[])
                loadingWorkspaces.toArray(
                           new IWorkspaceConnection[loadingWorkspaces.size()]);
        }
    }
    
    @Override
    public Collection<IWorkspaceConnection> getLoadedWorkspaces() {
        // Returns a copy so callers can iterate while load() or unload() change the map.
        synchronized(loadedWorkspaces) {
            return new ArrayList<IWorkspaceConnection>(loadedWorkspaces.values());
        }
    }
    
    @Override
    public void loading(IWorkspaceConnection wc) {
        try {
            // Each mutator runs between acquire() and release(), with release() in finally, so the
            // queued event is handled even if building it throws.
            acquire();
            if (loadingWorkspaces.add(wc)) {
                queueEvent(new PropertyChangeEvent(this, 
                                                   "com.ibm.team.repository.PropertyAdd", //$NON-NLS-1$
                                                   this,
                                                   LOADING_WORKSPACES,
                                                   null,
                                                   wc));
            }
        }
        finally {
            release();
        }
    }
    
    @Override
    public void loadingDone(IWorkspaceConnection wc) {
        try {
            acquire();
            if (loadingWorkspaces.remove(wc)) {
                queueEvent(new PropertyChangeEvent(this, 
                                                   "com.ibm.team.repository.PropertyRemove", //$NON-NLS-1$
                                                   this,
                                                   LOADING_WORKSPACES,
                                                   wc,
                                                   null));
            }
        }
        finally {
            release();
        }
    }

    /**
     * Add a new workspace to the model. There may be no corresponding
     * collaboration connection available (this would be the case if
     * the workspace does not have a parent workspace and was directly
     * created). Even if a parent exists, we may not have permissions
     * to access it.
     * 
     * @param wc
     * @param collaboration
     */
    void load(IWorkspaceConnection wc, IConnection collaboration) {
        try {
            acquire();
            // Replaces any earlier connection for the same workspace id, yet the add event is
            // queued every time, even for a reload.
            loadedWorkspaces.put(wc.getResolvedWorkspace().getItemId(), wc);
            queueEvent(new PropertyChangeEvent(this, 
                                               "com.ibm.team.repository.PropertyAdd", //$NON-NLS-1$
                                               this,
                                               LOADED_WORKSPACES,
                                               collaboration,
                                               wc));
        }
        finally {
            release();
        }
    }
    
    void unload(IWorkspaceConnection wc) {
        try {
            acquire();
            // The remove event is queued even if the workspace was not loaded.
            loadedWorkspaces.remove(wc.getResolvedWorkspace().getItemId());
            queueEvent(new PropertyChangeEvent(this, 
                                               "com.ibm.team.repository.PropertyRemove", //$NON-NLS-1$
                                               this,
                                               LOADED_WORKSPACES,
                                               wc,
                                               null));
        }
        finally {
            release();
        }
    }
    
    @Override
    public boolean isLoading(IWorkspaceHandle workspace) {
        // Iteration over a synchronized set has to hold the set's lock by hand.
        synchronized(loadingWorkspaces) {
            for (Iterator i=loadingWorkspaces.iterator(); i.hasNext(); ) {
                IWorkspaceConnection wc = (IWorkspaceConnection)i.next();
                if (wc.getResolvedWorkspace().sameItemId(workspace))
                    return true;
            }
        }
        return false;
    }

    /**
     * Looks up by item id, so any handle to the same workspace matches.
     */
    public boolean isLoaded(IWorkspaceHandle workspace) {
        return loadedWorkspaces.containsKey(workspace.getItemId());
    }
 
    
    @Override
    public void update(IProgressMonitor monitor) throws TeamRepositoryException {
    	// A null monitor is allowed and replaced with a no-op one.
    	monitor = monitor == null ? new NullProgressMonitor() : monitor;
        long traceBegin = 0;
        if (ModelUtil.TRACE_REFRESH) {
            traceBegin = ModelUtil.logBegin("ComponentSyncManager.update");  //$NON-NLS-1$
        }

        /*
         * It is conceivable, though quite unlikely, that two updates would
         * take place at the same time. It would also be very bad, as one of
         * the incoming changes lists would be thrown away. So we synchronize
         * the operation here.
         */
        synchronized(updateLock) {
            // Two units: one for refreshing the workspace connections, the rest is rescaled once
            // the loaded count is known.
            SubMonitor progress = SubMonitor.convert(monitor, 2);
            updateWorkspaceConnections(progress.newChild(1));
            // Snapshot taken after the loaded workspaces are refreshed and before any add or
            // remove, so the diff below compares against the state at the start of this run.
            ComponentSyncInfo[] oldSyncs = getComponentSyncs();

            /* 
             * Collect all underlying connections for which we expect changes to 
             * be pulled so we can prime our cache in one go.  
             */
            Set<IWorkspaceConnection> allConnections = new HashSet<IWorkspaceConnection>();
            for (ComponentSyncInfo info : oldSyncs) {
                /*
                 * Remember, the info object has a local connection that IS A
                 * workspace and remote connection that MAY BE a baseline.
                 */
                if (info.local instanceof IWorkspaceConnection) {
                    allConnections.add((IWorkspaceConnection)info.local);
                }
                // Resolving the remote descriptor may need the server, and it runs on the parent
                // monitor, not on a child.
                IWorkspaceConnection remoteConnection = info.remote.getWorkspaceConnection(progress);
                if (remoteConnection instanceof IWorkspaceConnection) {
                    allConnections.add(remoteConnection);
                }
            }

            /* 
             * Since the model can change with getLoadedWorkspaces(), this is
             * the correct way to retrieve the connections to be processed.
             */
            Collection<IWorkspaceConnection> loaded = getLoadedWorkspaces();
            
            try {
				// Ten units for each loaded workspace; for example 3 workspaces give 30 units,
				// then the count is reset after the cache refresh.
				progress.setWorkRemaining(loaded.size() * 10);
	            Map<IWorkspaceConnection, IConnection[]> collaborations = new HashMap<IWorkspaceConnection, IConnection[]>();
	            List<ComponentSyncInfo> newSyncs = new ArrayList<ComponentSyncInfo>();
	            
	            FileSystemResourcesPlugin fileSystemResourcesPlugin = FileSystemResourcesPlugin.getDefault();
	            // Without the plugin nothing is computed; monitor.done() still runs through the
	            // finally and old syncs stay in place.
	            if (fileSystemResourcesPlugin == null) {
	            	return;
                }

	            /* 
	             * For each loaded workspace, get the list of collaboration
	             * targets (likely a parent workspace) so we know the workspaces 
	             * involved.
	             */
	            boolean allFlows = fileSystemResourcesPlugin.getPluginPreferences().getBoolean("show_all_flow_targets"); //$NON-NLS-1$
	            for (Iterator i = loaded.iterator(); i.hasNext(); ) {
	                IWorkspaceConnection local = (IWorkspaceConnection)i.next();
	                IConnection[] flows;
	                /*
	                 * Do not filter targets if preference is set
	                 */
	                if (allFlows) {
	                    // With the preference set, every collaboration is used unfiltered.
	                    flows = ComponentCollaborationUtil.getAllWorkspaceCollaborationConnections(local, progress.newChild(1));
	                }
	                else {
		                try {
		                    IConnection collaboration = ComponentCollaborationUtil.getWorkspaceCollaborationConnection(local, progress.newChild(1));
		                    flows = new IConnection[]{collaboration};
		                }
		                catch (NotLoggedInException e) {
		                    /*
		                     * Not logged in. Do not filter targets.
		                     */
	                        IConnection collaboration = null;
	                        // When not logged in the workspace is its own flow target, so it is
	                        // compared with itself.
	                        flows = new IConnection[]{local};
		                }
		                catch (PermissionDeniedException e) {
		                    /*
		                     * The workspace does not have any flow targets, or we don't 
		                     * have permissions to view them.
		                     */
	                        IConnection collaboration = null;
	                        // An empty target list makes create() yield no syncs for this
	                        // workspace, so its old syncs get removed below.
	                        flows = new IConnection[0];
		                }
	                }
	                // Only a null from getAllWorkspaceCollaborationConnections skips the map, and
	                // then the loop below over flows would throw.
	                if (flows != null) {  
	                	/*
	                	 * Keep a map of each local workspace and its flow 
	                	 * targets so we don't have to recompute it again later.
	                	 */
		                collaborations.put(local, flows);
		            }
	                /*
	                 * Add all the new workspace connections to the list.
	                 */
	                allConnections.add(local);
	                for (IConnection flow : flows) {
		                if (flow instanceof IWorkspaceConnection) {
		                	allConnections.add((IWorkspaceConnection)flow);
		                }
	                }
	            }
				/* 
	             * Fill cache with all workspace connections so
	             * now we will use cached values when filtering components.
	             */
	            QueryCache cache = new QueryCache();
	            // One cache refresh for every connection gathered, so create() can read the flow
	            // tables and components from the cache.
	            cache.refresh(allConnections, progress.newChild(1));
				progress.setWorkRemaining(collaborations.entrySet().size());
	                        
	            /*
	             * Now compute the sync infos from the cache.
	             */
	            for (Iterator i=collaborations.entrySet().iterator(); i.hasNext(); ) {
	                Map.Entry entry = (Map.Entry)i.next();
		            // Each entry gets one progress unit, matching the setWorkRemaining just above.
		            newSyncs.addAll(create((IWorkspaceConnection)entry.getKey(), (IConnection[])entry.getValue(), allFlows, cache, progress.newChild(1)));
	            }
	            
	            /*
	             * Calculate the difference between existing and new syncs
	             * and send our events accordingly. We do not send a 
	             * "REPLACE" event if only a baseline changed.
	             */
	            for (int i=0; i<oldSyncs.length; i++) {
	                boolean removed = true;
	                for (Iterator s=newSyncs.iterator(); s.hasNext(); ) {
	                    ComponentSyncInfo info = (ComponentSyncInfo)s.next();
	                    if (oldSyncs[i].equals(info)) {
	                        removed = false;
	                        break;
	                    }
	                }
	                if (removed) {
	                    remove(oldSyncs[i]);
	                }
	            }
	            // Only new infos with no equal old one are added, so unchanged ones keep their
	            // instance and queue no event.
	            for (Iterator s=newSyncs.iterator(); s.hasNext(); ) {
	                ComponentSyncInfo info=(ComponentSyncInfo)s.next();
	                boolean added = true;
	                for (int i=0; i<oldSyncs.length; i++) {
	                    if (info.equals(oldSyncs[i])) {
	                        added = false;
	                        break;
	                    }
	                }
	                if (added) {
	                    add(info);
	                }
	            }
			} finally {
				// Runs even on exceptions or the early return, so the caller's monitor always
				// ends.
				monitor.done();
			}
        }
        if (ModelUtil.TRACE_REFRESH) {
            ModelUtil.logEnd("ComponentSyncManager.update", traceBegin);  //$NON-NLS-1$
        }
    }
    
    /**
     * Swaps entries in place and queues no events; keys that are not present are skipped, so their
     * values are never added.
     */
    public void replace(Map<ComponentSyncInfo, ComponentSyncInfo> oldInfo2NewInfo) {
        synchronized(componentSyncs) {
            for (Iterator i=oldInfo2NewInfo.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = 
                    (Map.Entry)i.next();
                if (componentSyncs.remove(entry.getKey())) {
                    componentSyncs.add((ComponentSyncInfo)entry.getValue());
                }
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.filesystem.rcp.core.internal.changes.IComponentSyncManager#getComponentSyncs()
     */
    @Override
    public ComponentSyncInfo[] getComponentSyncs() {
        synchronized(componentSyncs) {
            return componentSyncs.toArray(new ComponentSyncInfo[componentSyncs.size()]);
        }
    }
    
    void add(ComponentSyncInfo info) {
        try {
            acquire();
            if (componentSyncs.add(info)) {
                queueEvent(new PropertyChangeEvent(this, 
                                               "com.ibm.team.repository.PropertyAdd", //$NON-NLS-1$
                                               this,
                                               COMPONENT_SYNCS,
                                               null,
                                               info));
            }
        }
        finally {
            release();
        }
    }
    
    void remove(ComponentSyncInfo info) {
        try {
            acquire();
            if (componentSyncs.remove(info)) {
                queueEvent(new PropertyChangeEvent(this, 
                                               "com.ibm.team.repository.PropertyRemove", //$NON-NLS-1$
                                               this,
                                               COMPONENT_SYNCS,
                                               info,
                                               null));
            }
        }
        finally {
            release();
        }
    }
    
    /**
     * Create a list of ComponentSyncInfos from the components of the local
     * workspace and of each collaboration. If appropriate, include the baseline or 
     * workspace reachable thru the components default flow. 
     * 
     * @param local
     * @param collaborations
     * @param allFlows
     * @param cache
     * @param monitor
     * @return the created sync infos
     * @throws TeamRepositoryException 
     */
    List<ComponentSyncInfo> create(IWorkspaceConnection local, IConnection[] collaborations, boolean allFlows, QueryCache cache, IProgressMonitor monitor) throws TeamRepositoryException {
    	// Ten units, rescaled to two per component once the component count is known.
    	SubMonitor progress = SubMonitor.convert(monitor, 10);
    	// Cache refresh failures from login, connection or permission problems are swallowed; the
    	// code falls back to uncached lookups.
    	if (local instanceof IWorkspaceConnection) {
	        try {
				cache.refresh(local, progress.newChild(1));
			} catch (NotLoggedInException e) {
				// OK to ignore and do no disk caching
			} catch (ConnectionException e) {
		        // OK to ignore and do no disk caching
			} catch (PermissionDeniedException e) {
				// OK to ignore and do no disk caching
			}
    	}
    	
        List result = new ArrayList();
	    
        for (IConnection collaboration : collaborations) {
		    // The local workspace appears as its own collaboration when not logged in, so a second
		    // refresh of it is skipped.
		    if (local != collaboration && collaboration instanceof IWorkspaceConnection){
		        try {
					cache.refresh((IWorkspaceConnection) collaboration, progress.newChild(1));
				} catch (NotLoggedInException e) {
					// OK to ignore and do no disk caching
				} catch (ConnectionException e) {
			        // OK to ignore and do no disk caching
				} catch (PermissionDeniedException e) {
					// OK to ignore and do no disk caching
				}
		    }
        
	        List localComponents = ModelUtil.getComponents(local);
	        List remoteComponents = ModelUtil.getComponents(collaboration);  
	        
	        /*
	         * Filter the list of components that are going to be kept
	         * synchronized depending on whether the local workspace has
	         * flow targets.
	         */
	        Collection componentScopes = null;
	        if (collaboration instanceof IWorkspaceConnection) {
                /*
                 * The table and its contents should all be in the local cache. 
                 */
	            Collection flowTargetScopes = local.getFlowTable().getComponentScopes(
                		((IWorkspaceConnection)collaboration).getResolvedWorkspace());
	            if (!flowTargetScopes.isEmpty()) {
	            	componentScopes = flowTargetScopes;
	            }
	        }
	        
	        /*
	         * Break out the local and remote "on their own" components
	         * so that we can localize calls to fetchCompleteItems.
	         */
	        List<IComponentHandle> locals = new ArrayList<IComponentHandle>();
	        List<IComponentHandle> remoteOnly = new ArrayList<IComponentHandle>();
			for (Iterator iLocalComponents = localComponents.iterator(); iLocalComponents.hasNext();) {
				IComponentHandle handle = (IComponentHandle) iLocalComponents.next();
				if (componentScopes == null || sameItemId(componentScopes, handle)) {
					locals.add(handle);
				}
			}
			
			for (Iterator iRemoteComponents = remoteComponents.iterator(); iRemoteComponents.hasNext();) {
				IComponentHandle handle = (IComponentHandle) iRemoteComponents.next();
				// Components found on both sides are fetched once, from the local repository.
				if ( (componentScopes == null || sameItemId(componentScopes, handle)) && !sameItemId(locals, handle) ) {
					remoteOnly.add(handle);
				}
			}
			
			/*
			 * Fetch for both the locals and the remotes going in separate calls
			 */
			List<IComponent> allComponents = new ArrayList<IComponent>();
			// Local and remote may live in different repositories, so each list is fetched through
			// its own repository's item manager.
			allComponents.addAll(local.teamRepository().itemManager().fetchCompleteItems(locals, 
					0, progress.newChild(1)));
			allComponents.addAll(collaboration.teamRepository().itemManager().fetchCompleteItems(remoteOnly, 
					0, progress.newChild(1)));
			
	        progress.setWorkRemaining(2 * allComponents.size());
	        for (Iterator iAllComponents = allComponents.iterator(); iAllComponents.hasNext(); ) {
	            IComponent component = (IComponent)iAllComponents.next();
		            // fetchCompleteItems can return null entries; those components are skipped.
		            if (component == null){
	            	continue;
	            }
	                
	            ConnectionFacade remoteDescriptor;
		        if (allFlows) {
		            remoteDescriptor = new ConnectionFacade(collaboration);
		        }
		        else {
		            remoteDescriptor = ComponentCollaborationUtil.getComponentCollaborationConnection(local, component, new ConnectionFacade(collaboration), progress.newChild(1));
		        }
		        
		        // Failures in resolving or caching the remote are swallowed, and the sync info is
		        // still created with the unresolved descriptor.
		        try {
	                IConnection remote = remoteDescriptor.getConnection(progress.newChild(1)); 
		            if (remote instanceof IWorkspaceConnection) {
	                	cache.refresh((IWorkspaceConnection) remote, progress.newChild(1));
		            }
		            else {
		            	// Keeps the progress count even when the remote is a baseline and needs no
		            	// refresh.
		            	progress.worked(1);
		            }
		        } catch (NotLoggedInException e) {
					// OK to ignore and do no disk caching
				} catch (ConnectionException e) {
			        // OK to ignore and do no disk caching
				} catch (ItemNotFoundException e) {
				} catch (TeamRepositoryException e) {
				}
		        
		        result.add(new ComponentSyncInfo(component, local, remoteDescriptor));
            }
        }
        return result;
    }
    
    /**
     * Linear scan comparing item ids, not object identity.
     */
    static boolean sameItemId(Collection handles, IItemHandle handle) {
        for (Iterator iHandles=handles.iterator(); iHandles.hasNext(); ) {
            IItemHandle current = (IItemHandle)iHandles.next();
            if (handle.sameItemId(current)) {
                return true;
            }
        }
        return false;
    }
    
    void updateWorkspaceConnections(IProgressMonitor monitor) {
        // With no manager, nothing is loaded or unloaded and the monitor is just closed.
        if (manager == null) {
            monitor.done();
			return;
        }
        IWorkspaceHandle activeWorkspaces[] = manager.getActiveWorkspaces();
        // Three units per active workspace: getting the connection, getting the collaboration, and
        // loading.
        SubMonitor progress = SubMonitor.convert(monitor, activeWorkspaces.length * 3);
        // Iterates a copy, so unload() may change the map during the loop.
        for (Iterator i=getLoadedWorkspaces().iterator(); i.hasNext(); ) {
            IWorkspaceConnection wc = (IWorkspaceConnection)i.next();
            if (!manager.isActive(wc.getResolvedWorkspace())) {
                unload(wc);
            }
        }
        for (IWorkspaceHandle workspace : activeWorkspaces) {
            // Only workspaces not already loaded are connected; ones whose repository is logged
            // out are skipped.
            if (loadedWorkspaces.get(workspace.getItemId()) == null) {
                ITeamRepository repo = (ITeamRepository)workspace.getOrigin();
                if (repo.loggedIn()) {
                    IWorkspaceConnection wc = null;
                    try {
                        wc = SCMPlatform.getWorkspaceManager(repo).getWorkspaceConnection(workspace, progress.newChild(1));
                        IConnection collaboration = ComponentCollaborationUtil.getWorkspaceCollaborationConnection(wc, progress.newChild(1));
                        load(wc, collaboration);
						progress.worked(1);
                    } catch (PermissionDeniedException e) {
                        /*
                         * We may not have permissions to see the collaboration;
                         * we may still be able to look at the workspace.
                         */
                        if (wc != null) {
                        	// A connection was obtained but its collaboration was denied, so the
                        	// workspace loads without one.
                        	load(wc, null);
						}
                        else {
							/* since we don't have access to the flow table, we can't tell if the current active IWorkspace is a "missing workspace"
							 * so we have to rerun the validate workspaces action to ensure that we don't leave a non-existent workspace in the active list 
							 */
                        	manager.validateWorkspaces(progress.newChild(1));
						}
                    } catch (ItemNotFoundException e) {
                        /*
                         * the referenced active workspace maybe non-existent;  we
                         * need to re-run the validate workspace action to ensure that
                         * we do not leave non-existent entries in the active list
                         */
                    	manager.validateWorkspaces(progress.newChild(1));
					} catch (NotLoggedInException e) {
                        /*
                         * We are not logged in. We may already be logged out.
                         */
                        if (wc != null) {
                        	load(wc, null);
						}
                    } catch (TeamRepositoryException e) {
                    	// Any other repository failure is logged and the remaining workspaces are
                    	// still processed.
                    	StatusUtil.log(this, e);
					}
                }
            }
        }
    }
    
}
