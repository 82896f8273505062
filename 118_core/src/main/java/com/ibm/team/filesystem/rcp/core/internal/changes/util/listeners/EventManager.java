/*
 * Turns events from many sources into refresh requests on the model's update manager, each tagged
 * with one of the operation keys declared below. The sources are the active workspace manager, the
 * sync model and its component sync manager, team repositories and their workspace managers,
 * workspace connections, item and link managers, the local change manager and plugin preferences.
 * The constructor registers the model-wide listeners, add and remove register and release
 * per-context listeners, and dispose releases whatever is left. The shared state is the context
 * set, the per-context listener tables, the tracked event sources and the watched repositories,
 * each guarded by synchronizing on itself. handleEvents works on a snapshot of the contexts and
 * narrows each event to the contexts it affects before asking for an update.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.util.listeners;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.ILocalChangeEvent;
import com.ibm.team.filesystem.client.ILocalChangeListener;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.internal.OperationFactory;
import com.ibm.team.filesystem.client.operations.OperationOptions;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.ComponentSyncInfo;
import com.ibm.team.filesystem.rcp.core.internal.changes.IActiveWorkspaceManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentBaselineUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IBaselineGroup;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedItemProvider;
import com.ibm.team.filesystem.rcp.core.internal.changes.update.IUpdateManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.update.util.UpdateManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IModelMutator;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IMutate;
import com.ibm.team.links.client.ILinkEvent;
import com.ibm.team.links.client.ILinkManager;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ISharedItemChangeEvent;
import com.ibm.team.repository.client.ISharedItemChangeListener;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.ITeamRepositoryService;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.client.util.IPropertyChangeEvent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.events.IChangeHistoryEvent;
import com.ibm.team.scm.client.events.ICommitEvent;
import com.ibm.team.scm.client.events.IConfigurationUpdateEvent;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Preferences;

/**
 * Acts as one listener for three kinds of notification: generic team events through handleEvents,
 * plugin preference changes through propertyChange, and repositories joining the repository
 * service through addedRepository.
 */
public class EventManager implements IListener, Preferences.IPropertyChangeListener, ITeamRepositoryService.IRepositoryServiceListener {

    /**
     * Operation keys passed with each request to the update manager; every value is spelled
     * exactly like its constant's name.
     */
    public final static String COLLABORATION_UPDATE_OPERATION = "COLLABORATION_UPDATE_OPERATION";
	public final static String CONTEXT_DIRTY_ITEMS_OPERATION = "CONTEXT_DIRTY_ITEMS_OPERATION";
	public final static String MODEL_MUTATOR_REFRESH_DIRTY_ITEMS = "MODEL_MUTATOR_REFRESH_DIRTY_ITEMS";
    public final static String CONTEXT_FULL_REFRESH_OPERATION = "CONTEXT_FULL_REFRESH_OPERATION";
	public final static String CONTEXT_REFRESH_OPERATION = "CONTEXT_REFRESH_OPERATION";
    public final static String CONTEXT_REFRESH_COMPARE_OPERATION = "CONTEXT_REFRESH_COMPARE_OPERATION";
    public final static String CONTEXT_REFRESH_COMPARE_NOTIFY_ACCEPT_OPERATION = "CONTEXT_REFRESH_COMPARE_NOTIFY_ACCEPT_OPERATION";
    public final static String CONTEXT_REFRESH_SUSPEND_OPERATION = "CONTEXT_REFRESH_SUSPEND_OPERATION";
    public final static String CONTEXT_REFRESH_LOCAL_CHANGES_OPERATION = "CONTEXT_REFRESH_LOCAL_CHANGES_OPERATION";
    public final static String CONTEXT_REFRESH_UNRESOLVED_CHANGES_OPERATION = "CONTEXT_REFRESH_UNRESOLVED_CHANGES_OPERATION";
    public final static String ACTIVE_WORKSPACE_MANAGER_VALIDATE_WORKSPACES_OPERATION = "ACTIVE_WORKSPACE_MANAGER_VALIDATE_WORKSPACES_OPERATION";
    public final static String CONTEXT_REFRESHED_REMOTE_PROGRESS_OPERATION = "CONTEXT_REFRESHED_REMOTE_PROGRESS_OPERATION"; 
    public final static String CONTEXT_CURRENT_ACTIVITY_OPERATION = "CONTEXT_CURRENT_ACTIVITY_OPERATION";
    public final static String COMPONENT_SYNC_MODEL_UPDATE_OPERATION = "COMPONENT_SYNC_MODEL_UPDATE_OPERATION";
    public final static String COMPONENT_SYNC_MANAGER_UPDATE_OPERATION = "COMPONENT_SYNC_MANAGER_UPDATE_OPERATION";    
    public final static String MODEL_ALL_CONTEXTS_REFRESH_COMPARE_OPERATION = "MODEL_ALL_CONTEXTS_REFRESH_COMPARE_OPERATION";
    public final static String MODEL_ALL_CONTEXTS_MAX_CHANGES_PER_CHANGESET = "MODEL_ALL_CONTEXTS_MAX_CHANGES_PER_CHANGESET"; 
    public final static String REFRESH_OSLC_LINK_TARGETS_BY_REPO_OPERATION = "REFRESH_OSLC_LINK_TARGETS_BY_REPO_OPERATION"; 
    
    
	/**
	 * Sync model whose update manager, component sync manager and compare settings this class
	 * drives.
	 */
	ComponentSyncModel model;
    /**
     * Contexts currently watched; add, remove, dispose and handleEvents all synchronize on this
     * set before reading or changing it.
     */
    Set contexts = new HashSet();
    /**
     * Receives every update request made here; it is taken from the model at construction.
     */
    public IUpdateManager updateManager;
    /**
     * One item change listener per context, kept so that remove and dispose can unregister the
     * same instance that add registered.
     */
    Hashtable<IComponentSyncContext, ISharedItemChangeListener> sharedItemChangeListeners = new Hashtable<IComponentSyncContext, ISharedItemChangeListener>();
    /**
     * Local change listeners per context; only contexts with both a local change source and an
     * outgoing team place get an entry.
     */
    Hashtable<IComponentSyncContext, ILocalChangeListener> localChangeListeners = new Hashtable<IComponentSyncContext, ILocalChangeListener>();
    /**
     * Providers are stored here; getItemProviders hands out a copy.
     */
    Set<IUnresolvedItemProvider> providers = new HashSet<IUnresolvedItemProvider>();
    /**
     * May be null, in which case no active workspace or collaboration events are received from it.
     */
    IActiveWorkspaceManager manager;
    /**
     * Repositories that got "state" and "error_state" listeners, so dispose can remove them again.
     */
    Set<ITeamRepository> stateRepos = new HashSet<ITeamRepository>();

    /** Event sources this event manager has registered generic listeners with.
     */
    Set<IEventSource> eventSourceTracked = Collections.synchronizedSet(new HashSet<IEventSource>());

	/**
	 * Set by dispose so that later calls to add return without registering anything.
	 */
	boolean isDisposed;
	
    /**
     * Registers all model-wide listeners; the per-context listeners are added later by add. The
     * model must already have its update manager and component sync manager, since both are
     * fetched here.
     */
    public EventManager(ComponentSyncModel model, IActiveWorkspaceManager manager) {
		this.model = model;
        this.updateManager = model.getUpdateManager();
		this.manager = manager;
		
        // The three collaboration properties are only heard when an active workspace manager was
        // supplied.
        if (manager != null) {
            manager.addGenericListener("activeWorkspaces", this); 
            manager.addGenericListener("workspaceCollaboration", this); 
            manager.addGenericListener("componentCollaboration", this); 
            eventSourceTracked.add(manager);
        }
        // Tracked so that internalIsBusy also checks the component sync manager's pending events.
        eventSourceTracked.add(model.getComponentSyncManager());

        FileSystemResourcesPlugin.getDefault().getPluginPreferences().addPropertyChangeListener(this);
        model.addGenericListener("requestInit", this);
        model.addGenericListener("created", this);
        model.getComponentSyncManager().addGenericListener("loadedWorkspaces", this);
        model.getComponentSyncManager().addGenericListener("componentSyncs", this);
        // The service listener is added before the loop, so repositories that join later reach
        // addedRepository through the service, and those already present are handled by the loop.
        TeamPlatform.getTeamRepositoryService().addRepositoryServiceListener(this);
        for (ITeamRepository repository : TeamPlatform.getTeamRepositoryService().getTeamRepositories()) {
            addedRepository(repository);
        }
        
        // Pushes the current commit-related preferences to the operation factory once at start;
        // propertyChange repeats this when one of them changes.
        setOperationOptionPreference();
    }

    /**
     * Undoes the constructor and every add that has not yet been matched by remove, in roughly the
     * reverse order of registration.
     */
    public void dispose() {
        // Set first so that an add arriving during disposal returns early instead of registering
        // new listeners.
        isDisposed = true;
        
        if (manager != null) {
            manager.removeGenericListener("activeWorkspaces", this); 
            manager.removeGenericListener("workspaceCollaboration", this); 
            manager.removeGenericListener("componentCollaboration", this);
            eventSourceTracked.remove(manager);
        }
        eventSourceTracked.remove(model.getComponentSyncManager());

        // remove any remaining generic listeners for IWorkspaceConnections
        synchronized(eventSourceTracked) {
            for(IEventSource eventSource : eventSourceTracked){
                // The same twelve event types that add registers on an outgoing connection are
                // removed here, which also covers any incoming connection, since it got a subset
                // of them.
                if(eventSource instanceof IWorkspaceConnection){
                    IWorkspaceConnection connection = (IWorkspaceConnection)eventSource;
                    connection.removeGenericListener("com.ibm.team.scm.Commit", this);
                    connection.removeGenericListener("com.ibm.team.scm.ChangeHistoryEvent.Deliver", this);
                    connection.removeGenericListener("com.ibm.team.scm.ChangeHistoryEvent.AcceptChangeSets", this);
                    connection.removeGenericListener("com.ibm.team.scm.ChangeHistoryEvent.AcceptCombined", this);
                    connection.removeGenericListener("com.ibm.team.scm.ChangeHistoryEvent.CreateChangeSet", this);
                    connection.removeGenericListener("com.ibm.team.scm.ChangeHistoryEvent.DiscardChangeSet", this);
                    connection.removeGenericListener("com.ibm.team.scm.ChangeHistoryEvent.CloseChangeSets", this);
                    connection.removeGenericListener("bases", this);
                    connection.removeGenericListener("flow table", this);
                    connection.removeGenericListener("components", this);
                    connection.removeGenericListener("com.ibm.team.scm.CurrentChangeSet", this);
                    connection.removeGenericListener("com.ibm.team.scm.ConfigurationUpdate", this);
                }
            }
        }

        FileSystemResourcesPlugin.getDefault().getPluginPreferences().removePropertyChangeListener(this);
        model.removeGenericListener("requestInit", this);
        model.removeGenericListener("created", this);
        model.getComponentSyncManager().removeGenericListener("loadedWorkspaces", this);
        model.getComponentSyncManager().removeGenericListener("componentSyncs", this);
        TeamPlatform.getTeamRepositoryService().removeRepositoryServiceListener(this);   
        // Each watched repository loses its state listeners and its workspace manager loses the
        // "suspended" listener, mirroring addedRepository.
        synchronized (stateRepos) {
            for (ITeamRepository repo : stateRepos) {
                repo.removeGenericListener("state", this);
                repo.removeGenericListener("error_state", this);
                SCMPlatform.getWorkspaceManager(repo).removeGenericListener("suspended", this);
            }
        }

        // Item change, link-manager and patchChange listeners of contexts still registered.
        synchronized (contexts) {
            // Each context's listener was registered for the workspace, component and change set
            // item types, so all three are removed with the same instance.
            for (Map.Entry<IComponentSyncContext, ISharedItemChangeListener> entry : sharedItemChangeListeners.entrySet()) {
                IItemManager itemManager = entry.getKey().localTeamRepository().itemManager();
                itemManager.removeItemChangeListener(IWorkspace.ITEM_TYPE, entry.getValue());
                itemManager.removeItemChangeListener(IComponent.ITEM_TYPE, entry.getValue());
                itemManager.removeItemChangeListener(IChangeSet.ITEM_TYPE, entry.getValue());
                ILinkManager linkManager = (ILinkManager)entry.getKey().localTeamRepository().getClientLibrary(ILinkManager.class);
                linkManager.removeGenericListener("com.ibm.team.links.LinkSaveEvent", this);
                linkManager.removeGenericListener("com.ibm.team.links.LinkDeletedEvent", this);
            }
            model.removeGenericListener("patchChange", this);
        }

        // Every local change listener still held is released from the local change manager.
        synchronized(localChangeListeners){
	        for (ILocalChangeListener listener : localChangeListeners.values()) {
	            FileSystemCore.getSharingManager().getLocalChangeManager().removeLocalChangeListener(listener);
	        }
        }
    }
    
    public IComponentSyncModel getComponentSyncModel() {
    	return model;
    }

    public void addItemProvider(IUnresolvedItemProvider provider) {
        synchronized (providers) {
            this.providers.add(provider);
        }
    }
    
    /**
     * Copies the providers under the lock, so callers can iterate the result while other threads
     * keep adding providers.
     */
    public Collection<IUnresolvedItemProvider> getItemProviders(){
        Collection result = null;
        synchronized (providers) {
            result = new ArrayList<IUnresolvedItemProvider>(this.providers);
        }
        return result; 
    }
    
    /**
     * Starts watching one context: its workspace connections, its local repository's items and
     * links, the model's patch changes and, when possible, local file changes. Each registration
     * here has a counterpart in remove.
     */
    public void add(final IComponentSyncContext context){
        // After dispose nothing is registered, so the context is not recorded either.
        if (isDisposed) {
            return;
        }
        
        synchronized (contexts) {
        	contexts.add(context);
        }
        
        // The outgoing connection gets twelve event types, including "flow table",
        // "CurrentChangeSet" and "CloseChangeSets", which the incoming connection does not get.
        if (context.getOutgoingTeamPlace() != null) {
            IWorkspaceConnection from = context.getOutgoingTeamPlace();
            from.addGenericListener("com.ibm.team.scm.Commit", this);
            from.addGenericListener("com.ibm.team.scm.ChangeHistoryEvent.Deliver", this);
            from.addGenericListener("com.ibm.team.scm.ChangeHistoryEvent.AcceptChangeSets", this);
            from.addGenericListener("com.ibm.team.scm.ChangeHistoryEvent.AcceptCombined", this);
            from.addGenericListener("com.ibm.team.scm.ChangeHistoryEvent.CreateChangeSet", this);
            from.addGenericListener("com.ibm.team.scm.ChangeHistoryEvent.DiscardChangeSet", this);
            from.addGenericListener("com.ibm.team.scm.ChangeHistoryEvent.CloseChangeSets", this);
            from.addGenericListener("bases", this);
            from.addGenericListener("flow table", this);
            from.addGenericListener("components", this);
            from.addGenericListener("com.ibm.team.scm.CurrentChangeSet", this);
            from.addGenericListener("com.ibm.team.scm.ConfigurationUpdate", this);
            ((Set) eventSourceTracked).add(from);
        }
        
        // The incoming connection is skipped when it is the very same object as the outgoing one,
        // so a shared connection is not registered twice; it gets nine event types.
        if (context.getIncomingTeamPlace() != null && context.getIncomingTeamPlace() != context.getOutgoingTeamPlace()) {
            IWorkspaceConnection to = context.getIncomingTeamPlace();
            to.addGenericListener("com.ibm.team.scm.Commit", this);
            to.addGenericListener("com.ibm.team.scm.ChangeHistoryEvent.Deliver", this);
            to.addGenericListener("com.ibm.team.scm.ChangeHistoryEvent.AcceptChangeSets", this);
            to.addGenericListener("com.ibm.team.scm.ChangeHistoryEvent.AcceptCombined", this);
            to.addGenericListener("components", this);
            to.addGenericListener("com.ibm.team.scm.ChangeHistoryEvent.CreateChangeSet", this);
            to.addGenericListener("com.ibm.team.scm.ChangeHistoryEvent.DiscardChangeSet", this);
            to.addGenericListener("bases", this);
            to.addGenericListener("com.ibm.team.scm.ConfigurationUpdate", this);
            ((Set) eventSourceTracked).add(to);
        }

        // Item listener bound to this context; it filters item changes down to the ones that
        // concern the context before asking for a refresh.
        ISharedItemChangeListener sharedItemChangeListener = new ISharedItemChangeListener() {
            @SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
            public void itemsChanged(List events) {
                // Items with no before state are skipped, so newly appearing items never trigger a
                // refresh.
                for (Iterator iEvents = events.iterator(); iEvents.hasNext();) {
                    ISharedItemChangeEvent event = (ISharedItemChangeEvent) iEvents.next();
                    if (event.getBeforeState() == null)
                        continue;
                    // A workspace whose after state is null has been deleted; the loop then goes
                    // on to the next event rather than stopping.
                    if (event.getSharedItem().getItemType() == IWorkspace.ITEM_TYPE && event.getAfterState() == null) {
                        // workspace has been deleted, validate the active workspaces
                        updateManager.requestUpdate(Collections.singleton(event.getSharedItem()), ACTIVE_WORKSPACE_MANAGER_VALIDATE_WORKSPACES_OPERATION);
                    } else if (!shouldIgnore(event)) { 
                        // The first relevant change is enough, because one refresh request covers
                        // the whole context; the break drops the remaining events of the batch.
                        updateManager.requestUpdate(Collections.singleton(context), CONTEXT_REFRESHED_REMOTE_PROGRESS_OPERATION);
                        break;
                    }
                }
            }

            // Returns true for changes this context does not care about. Change sets count only
            // when they belong to the context's component and their comment changed; other items
            // count only when they are one of the context's two activity source workspaces or its
            // component.
            boolean shouldIgnore(ISharedItemChangeEvent event) {
                IItem item = event.getSharedItem();
                if (item instanceof IChangeSet) {
                    IChangeSet after = (IChangeSet) event.getAfterState();
                    if (!after.getComponent().sameItemId(context.getComponent()))
                        return true;
                    IChangeSet before = (IChangeSet) event.getBeforeState();
                    // With the component matching, an unchanged comment means the change is
                    // ignored, so only comment edits cause a refresh.
                    return before.getComment().equals(after.getComment());
                }
                // Compared by object identity, so only the very instances held by the activity
                // sources and the context match.
                if (item != context.getIncomingActivitySource().getWorkspace() && item != context.getOutgoingActivitySource().getWorkspace() && item != context.getComponent())
                    return true;
                if (item instanceof IWorkspace) {
                    IWorkspace before = (IWorkspace) event.getBeforeState();
                    IWorkspace after = (IWorkspace) event.getAfterState();
                    // A workspace change is ignored when both states are present and neither the
                    // name nor the owner's item id changed.
                    if (before != null && after != null && before.getName().equals(after.getName()) && before.getOwner().sameItemId(after.getOwner()))
                        return true;
                    return false;
                }
                // A matching component item is never ignored.
                return false;
            }
        };

        // The listener is attached on the context's local repository, which is also where remove
        // and dispose detach it.
        IItemManager itemManager = context.localTeamRepository().itemManager();
        itemManager.addItemChangeListener(IWorkspace.ITEM_TYPE, sharedItemChangeListener);
        itemManager.addItemChangeListener(IComponent.ITEM_TYPE, sharedItemChangeListener);
        itemManager.addItemChangeListener(IChangeSet.ITEM_TYPE, sharedItemChangeListener);

        // Link save and delete events are handled by handleEvents, which refreshes activities
        // linked to the affected change sets.
        ILinkManager linkManager = (ILinkManager)context.localTeamRepository().getClientLibrary(ILinkManager.class);
        linkManager.addGenericListener("com.ibm.team.links.LinkSaveEvent", this);
        linkManager.addGenericListener("com.ibm.team.links.LinkDeletedEvent", this);
        
        // Stored under the context so remove can unregister exactly this listener instance.
        sharedItemChangeListeners.put(context, sharedItemChangeListener);

        // Patch changes make handleEvents refresh the unresolved changes of every watched context.
        model.addGenericListener("patchChange", this);
        // Local changes are watched only when the context has both a local change source and an
        // outgoing team place, since the listener reads the outgoing place's workspace.
        if (context.getLocalChangeSource() != null && context.getOutgoingTeamPlace() != null) {
            ILocalChangeListener localChangeListener = new ILocalChangeListener() {
                public void changeOccurred(ILocalChangeEvent event) {
                    // The workspace is resolved at event time rather than when the listener is
                    // made, so it follows whatever the outgoing place resolves to now.
                    IWorkspaceHandle workspace = context.getOutgoingTeamPlace().getResolvedWorkspace();
                    IComponentHandle component = context.getComponent();
                    // A refresh is requested if the event reports changes of any of the three
                    // kinds passed as 2, 3 and 1 for this workspace and component.
                    if (event.hasChanges(workspace, component, 2) ||
                    	event.hasChanges(workspace, component, 3) ||
                    	event.hasChanges(workspace, component, 1)) {
                    		updateManager.requestUpdate(Collections.singleton(context), CONTEXT_REFRESH_LOCAL_CHANGES_OPERATION);
                    }
                }
            };
            FileSystemCore.getSharingManager().getLocalChangeManager().addLocalChangeListener(localChangeListener);
            synchronized (localChangeListeners) {
                localChangeListeners.put(context, localChangeListener);
            }
        }
    }

	/**
	 * Stops watching a context; connection listeners are kept while another remaining context
	 * still uses the same connection.
	 */
	public void remove(IComponentSyncContext context) {
        IWorkspaceConnection from = context.getOutgoingTeamPlace();
        IWorkspaceConnection to = context.getIncomingTeamPlace();
        
        boolean hasConnectionFrom;
        boolean hasConnectionTo;
        
		// The decisions are taken under the contexts lock so that a concurrent add or remove
		// cannot change which connections are still in use; the listener calls themselves run
		// outside the lock.
		synchronized(contexts){
			// An unknown or already removed context leaves everything unchanged.
			if (!contexts.remove(context)) return;
			
            // True when no remaining context uses the outgoing connection. For example, with two
            // contexts sharing connection A, removing the first leaves A in use and keeps its
            // listeners, and removing the second makes this true.
            hasConnectionFrom = from != null && !hasConnection(contexts, from);
            // A connection that is also the outgoing one is left to the first branch, matching
            // add, which registered it only once.
            hasConnectionTo = to != null && to != from && !hasConnection(contexts, to);
			
			// Link and patch-change listeners are dropped only when the last context goes, using
			// the removed context's repository to find the link manager.
			if(contexts.isEmpty()){
	            ILinkManager linkManager = (ILinkManager)context.localTeamRepository().getClientLibrary(ILinkManager.class);
	            linkManager.removeGenericListener("com.ibm.team.links.LinkSaveEvent", this);
	            linkManager.removeGenericListener("com.ibm.team.links.LinkDeletedEvent", this);

			    model.removeGenericListener("patchChange", this);
			}
        }
        
        // Removes the twelve event types that add registered on an outgoing connection.
        if (hasConnectionFrom) {
            from.removeGenericListener("com.ibm.team.scm.Commit", this);
            from.removeGenericListener("com.ibm.team.scm.ChangeHistoryEvent.Deliver", this);
            from.removeGenericListener("com.ibm.team.scm.ChangeHistoryEvent.AcceptChangeSets", this);
            from.removeGenericListener("com.ibm.team.scm.ChangeHistoryEvent.AcceptCombined", this);
            from.removeGenericListener("components", this);
            from.removeGenericListener("com.ibm.team.scm.ChangeHistoryEvent.CreateChangeSet", this);
            from.removeGenericListener("com.ibm.team.scm.CurrentChangeSet", this);
            from.removeGenericListener("com.ibm.team.scm.ChangeHistoryEvent.DiscardChangeSet", this);
            from.removeGenericListener("com.ibm.team.scm.ChangeHistoryEvent.CloseChangeSets", this);
            from.removeGenericListener("flow table", this);
            from.removeGenericListener("bases", this);
            from.removeGenericListener("com.ibm.team.scm.ConfigurationUpdate", this);
        }
        
        // Removes the nine event types that add registered on an incoming connection.
        if (hasConnectionTo) {
            to.removeGenericListener("com.ibm.team.scm.Commit", this);
            to.removeGenericListener("com.ibm.team.scm.ChangeHistoryEvent.Deliver", this);
            to.removeGenericListener("com.ibm.team.scm.ChangeHistoryEvent.AcceptChangeSets", this);
            to.removeGenericListener("com.ibm.team.scm.ChangeHistoryEvent.AcceptCombined", this);
            to.removeGenericListener("components", this);
            to.removeGenericListener("com.ibm.team.scm.ChangeHistoryEvent.CreateChangeSet", this);
            to.removeGenericListener("com.ibm.team.scm.ChangeHistoryEvent.DiscardChangeSet", this);
            to.removeGenericListener("bases", this);
            to.removeGenericListener("com.ibm.team.scm.ConfigurationUpdate", this);
        }
        
        // Item listeners belong to a single context, so they are always removed, whether or not
        // its connections are still shared.
        ISharedItemChangeListener sharedItemChangeListener = sharedItemChangeListeners.remove(context);
        IItemManager itemManager = context.localTeamRepository().itemManager();
        if (sharedItemChangeListener != null) {
            itemManager.removeItemChangeListener(IWorkspace.ITEM_TYPE, sharedItemChangeListener);
            itemManager.removeItemChangeListener(IComponent.ITEM_TYPE, sharedItemChangeListener);
            itemManager.removeItemChangeListener(IChangeSet.ITEM_TYPE, sharedItemChangeListener);
        }
        synchronized(localChangeListeners){
            ILocalChangeListener localChangeListener = localChangeListeners.remove(context);
            if(localChangeListener != null){
    	        FileSystemCore.getSharingManager().getLocalChangeManager().removeLocalChangeListener(localChangeListener);
            }
        }
    }

    /**
     * Compares connections by identity, like add and filterContexts, so two distinct connection
     * objects never count as the same.
     */
    boolean hasConnection(Set<IComponentSyncContext> contexts, IWorkspaceConnection wc) {
        for (IComponentSyncContext context : contexts) {
            if (context.getOutgoingTeamPlace() == wc || context.getIncomingTeamPlace() == wc)
                return true;
        }
        return false;
    }

    /**
     * Watches the repository's "state" and "error_state" events and its workspace manager's
     * "suspended" event; the repository is recorded so that dispose can undo this.
     */
    public void addedRepository(ITeamRepository repository) {
        synchronized (stateRepos) {
            stateRepos.add(repository);
            repository.addGenericListener("state", this);
            repository.addGenericListener("error_state", this);
        }
        SCMPlatform.getWorkspaceManager(repository).addGenericListener("suspended", this);
    }

    /**
     * Listeners added to a repository stay in place until dispose.
     */
    public void removedRepository(ITeamRepository repository) {
        // do nothing.
    }

    /**
     * Dispatches each event by property name first and then by event type, turning it into
     * model-wide or per-context update requests.
     */
    public void handleEvents(List events) {
    	// A snapshot of the contexts lets the filters run without holding the lock, and adds or
    	// removes made during dispatch do not affect this batch.
    	Set<IComponentSyncContext> contexts = null;
    	synchronized(this.contexts){
    		contexts = new HashSet<IComponentSyncContext>(this.contexts);
    	}
        
        for (Iterator iEvents = events.iterator(); iEvents.hasNext();) {
            IEvent event = (IEvent) iEvents.next();
            String type = event.getEventType();
            // Property events whose property is not matched here, such as "flow table",
            // "components" or "bases" from connections, fall through to the type checks below.
            if (event instanceof IPropertyChangeEvent) {
                // general property change event
                IPropertyChangeEvent pce = (IPropertyChangeEvent) event;
                
                if (pce.getProperty().equals("loadedWorkspaces")
                		|| pce.getProperty().equals("componentSyncs")) {
                    updateManager.requestModelUpdate(COMPONENT_SYNC_MODEL_UPDATE_OPERATION);
                    continue;
                } else if (pce.getProperty().equals("workspaceCollaboration")) {
                    updateManager.requestModelUpdate(COLLABORATION_UPDATE_OPERATION);
                    continue;
                } else if (pce.getProperty().equals("activeWorkspaces")) {
                    updateManager.requestModelUpdate(COMPONENT_SYNC_MANAGER_UPDATE_OPERATION);
                    continue;
                } else if (pce.getProperty().equals("state")) {
                    // The event's object is the repository whose state changed.
                    ITeamRepository server = (ITeamRepository) pce.getObject();
                    // Only this particular state and error state combination refreshes the manager
                    // and compares the contexts whose remote repository is this server.
                    if (server.getState() == 1 && server.getErrorState() == 0) {
                        updateManager.requestModelUpdate(COMPONENT_SYNC_MANAGER_UPDATE_OPERATION);
                        Set<IComponentSyncContext> filteredContexts = filterContextsRemote(contexts, server);
                        updateManager.requestUpdate(filteredContexts, CONTEXT_REFRESH_COMPARE_OPERATION);
                    }
                    // Checked independently of the test above, so a different state value leads to
                    // a compare that also notifies about accepts, for the same set of contexts.
                    if (server.getState() == 3) {
                        Set<IComponentSyncContext> filteredContexts = filterContextsRemote(contexts, server);
                        updateManager.requestUpdate(filteredContexts, CONTEXT_REFRESH_COMPARE_NOTIFY_ACCEPT_OPERATION);
                    }
                    continue;
                } else if (pce.getProperty().equals("error_state")) {
                    ITeamRepository server = (ITeamRepository) pce.getObject();
                    // Any non-zero error state refreshes the contexts whose remote repository is
                    // the server.
                    if (server.getErrorState() != 0) {
                        Set<IComponentSyncContext> filteredContexts = filterContextsRemote(contexts, server);
                        updateManager.requestUpdate(filteredContexts, CONTEXT_REFRESH_COMPARE_NOTIFY_ACCEPT_OPERATION);
                    }
                    continue;
                } else if (pce.getProperty().equals("suspended")) {
                    // Suspension comes from a repository's workspace manager, so contexts are
                    // matched on their local repository rather than their remote one.
                    IWorkspaceManager wm = (IWorkspaceManager) pce.getEventSource();
                    Set<IComponentSyncContext> filteredContexts = filterContexts(contexts, wm.teamRepository());
                    updateManager.requestUpdate(filteredContexts, CONTEXT_REFRESH_SUSPEND_OPERATION);
                    continue;
                }
            } 
            if (type.equals("requestInit")) {
                updateManager.requestModelUpdate("requestInit");
            } else if (type.equals("created")) {
                // The event source itself is sent as the single target of the suspend refresh.
                updateManager.requestUpdate(Collections.singleton(event.getEventSource()), CONTEXT_REFRESH_SUSPEND_OPERATION);
            } else if (type.equals("componentCollaboration")) {
                updateManager.requestModelUpdate(COLLABORATION_UPDATE_OPERATION);
            } else if (type.equals("patchChange")) {
                // Patch changes apply to every watched context, so the whole snapshot is passed.
                updateManager.requestUpdate(contexts,CONTEXT_REFRESH_UNRESOLVED_CHANGES_OPERATION );
            } else if (event instanceof ILinkEvent) {
                // Link events only matter when the link's source resolves to a change set handle;
                // other sources produce no request.
                ILink link = ((ILinkEvent)event).getLink();
                IReference sourceRef = link.getSourceRef();
                
                // Only interested in changesets
                Object sourceRefObject = sourceRef.resolve();
                if (sourceRefObject instanceof IChangeSetHandle) {
                    IChangeSetHandle changeSetHandle = (IChangeSetHandle)sourceRefObject;
                    // Each related activity is refreshed on its own, and the set makes sure each
                    // mutator is asked only once. For example, three activities sharing one
                    // mutator give three activity requests and one mutator request.
                    List<IRemoteActivity> relatedActivities = ComponentSyncUtil.getAllRelatedActivitiesFor(model, Collections.singletonList(changeSetHandle));
                    Set<IModelMutator> mutators = new HashSet();
                    for (IRemoteActivity remoteActivity : relatedActivities) {
                        IMutate mutate = (IMutate) remoteActivity;
                        mutators.add(mutate.getModelMutator());
                        updateManager.requestUpdate(mutate);
                    }
                    updateManager.requestUpdate(mutators, MODEL_MUTATOR_REFRESH_DIRTY_ITEMS);
                }
                
            } else {
                // Every remaining event is expected to come from a workspace connection, which is
                // cast here.
                IWorkspaceConnection wc = (IWorkspaceConnection) event.getEventSource();
                List<IChangeSetHandle> changeSets = Collections.emptyList(); 
                IComponentHandle component = null;
                // A commit names one change set; its activities are refreshed before the contexts
                // are compared again.
                if (event instanceof ICommitEvent) {
                    // if a commit event happens locally, just update the changes
                    ICommitEvent commitEvent = ((ICommitEvent) event);
                    changeSets = Collections.singletonList(commitEvent.getChangeSet());

                    // refresh the committed activities before refreshing the contexts
                    Set<IComponentSyncContext> filteredContexts = filterContexts(contexts, wc, changeSets);
                    for (IComponentSyncContext context : filteredContexts) {
                        IChangeSetHandle changeSet = commitEvent.getChangeSet();
                        // Contexts with no outgoing activity for the committed change set get only
                        // the context compare.
                        IOutgoingRemoteActivity activity = ComponentSyncUtil.find(context, changeSet);
                        if (activity != null)
                            updateManager.requestUpdate((IMutate)activity);
                    }
                    updateManager.requestUpdate(filteredContexts, CONTEXT_REFRESH_COMPARE_OPERATION);
                    continue;
                }
                // The history event's change sets and component drive the filtering for the four
                // branches below.
                if (event instanceof IChangeHistoryEvent) {
                    IChangeHistoryEvent changeHistoryEvent = ((IChangeHistoryEvent) event);
                    changeSets = changeHistoryEvent.getChangeSets();
                    component = changeHistoryEvent.getComponent();
                    // A delivery with no change sets produces no request.
                    if (type == "com.ibm.team.scm.ChangeHistoryEvent.Deliver") {
                        if (!changeSets.isEmpty()) {
                            Set<IComponentSyncContext> filteredContexts = filterContexts(contexts, wc, changeSets);
                            updateManager.requestUpdate(filteredContexts, CONTEXT_FULL_REFRESH_OPERATION);
                        }
                        continue;
                    } else if (type == "com.ibm.team.scm.ChangeHistoryEvent.AcceptChangeSets") {
                        // update the incoming baseline group
                        IChangeHistoryEvent historyEvent = (IChangeHistoryEvent)event;
                        // The incoming baseline groups are refreshed even when the change set list
                        // is empty; only the context compare below depends on it being non-empty.
                        Collection groups = ComponentBaselineUtil.getIncomingBaselineGroups(contexts, historyEvent.getWorkspaceConnection(), historyEvent.getChangeSets());
                        for (Iterator iGroups = groups.iterator(); iGroups.hasNext();) {
                            IBaselineGroup group = (IBaselineGroup) iGroups.next();
                            updateManager.requestUpdate((IMutate)group);
                        }
                        if (!changeSets.isEmpty()) {
                            Set<IComponentSyncContext> filteredContexts = null;
                            // When the event names a component the contexts are matched on it;
                            // otherwise each change set is looked up to find its component.
                            if (component != null) {
                                filteredContexts = filterContexts(contexts, wc, component);
                            }
                            else {
                                filteredContexts = filterContexts(contexts, wc, changeSets);
                            }
                            updateManager.requestUpdate(filteredContexts, CONTEXT_REFRESH_COMPARE_NOTIFY_ACCEPT_OPERATION);
                        }
                        continue;
                    } else if (type == "com.ibm.team.scm.ChangeHistoryEvent.CreateChangeSet" || type == "com.ibm.team.scm.ChangeHistoryEvent.AcceptCombined" || type == "com.ibm.team.scm.ChangeHistoryEvent.DiscardChangeSet" ||
                            type == "com.ibm.team.scm.ChangeHistoryEvent.CloseChangeSets") {
                        if (!changeSets.isEmpty()) {
                            Set<IComponentSyncContext> filteredContexts = null;
                            if (component != null) {
                                filteredContexts = filterContexts(contexts, wc, component);
                            }
                            else {
                                filteredContexts = filterContexts(contexts, wc, changeSets);
                            }
                            updateManager.requestUpdate(filteredContexts, CONTEXT_REFRESH_COMPARE_NOTIFY_ACCEPT_OPERATION);
                        }
                        // Closing change sets also refreshes every activity related to them, on
                        // top of the context compare.
                        if (type == "com.ibm.team.scm.ChangeHistoryEvent.CloseChangeSets") {
                            List<IRemoteActivity> relatedActivities = ComponentSyncUtil.getAllRelatedActivitiesFor(model, changeSets);
                            Set<IModelMutator> mutators = new HashSet();
                            for (IRemoteActivity remoteActivity : relatedActivities) {
                                IMutate mutate = (IMutate) remoteActivity;
                                mutators.add(mutate.getModelMutator());
                                updateManager.requestUpdate(mutate);
                            }
                        }
                        continue;
                    }
                }
                // A switch of the current change set touches every context that uses this
                // connection, whichever side it is on.
                if (type == "com.ibm.team.scm.CurrentChangeSet") {
                    // switching current activity for either the source or target
                    Set<IComponentSyncContext> filteredContexts = filterContexts(contexts, wc);
                    updateManager.requestUpdate(filteredContexts, CONTEXT_CURRENT_ACTIVITY_OPERATION);
                } else {
                    if (event instanceof IPropertyChangeEvent) {
                        IPropertyChangeEvent propertyChangeEvent = (IPropertyChangeEvent) event;
                        // A flow table change both validates the source connection and updates the
                        // component sync manager.
                        if (propertyChangeEvent.getProperty() == "flow table") {
                            updateManager.requestUpdate(Collections.singleton(event.getEventSource()), ACTIVE_WORKSPACE_MANAGER_VALIDATE_WORKSPACES_OPERATION);
                            updateManager.requestModelUpdate(COMPONENT_SYNC_MANAGER_UPDATE_OPERATION);
                            continue;
                        } else if (propertyChangeEvent.getProperty() == "components") {
                            updateManager.requestModelUpdate(COLLABORATION_UPDATE_OPERATION);
                            continue;
                        } else if (propertyChangeEvent.getProperty() == "bases") {
                            // figure out what components have actually changed
                            Map<IComponentHandle, IBaselineHandle> oldValue = (Map<IComponentHandle, IBaselineHandle>)propertyChangeEvent.getOldValue();
                            Map<IComponentHandle, IBaselineHandle> newValue = (Map<IComponentHandle, IBaselineHandle>)propertyChangeEvent.getNewValue();
                            List<IComponentHandle> modifiedComponents = new ArrayList();
                            for (IComponentHandle newComponent : oldValue.keySet()) {
                                for (IComponentHandle oldComponent : newValue.keySet()) {
                                    if (newComponent.sameItemId(oldComponent) && !oldValue.get(newComponent).sameItemId(newValue.get(oldComponent))) {
                                        modifiedComponents.add(newComponent);
                                        break;
                                    }
                                }
                            }

                            // If no component changed, the list is empty and
                            // filterContextsByComponents falls back to every context using this
                            // connection.
                            Set<IComponentSyncContext> filteredContexts = filterContextsByComponents(contexts, wc, modifiedComponents);
                            updateManager.requestUpdate(filteredContexts, CONTEXT_REFRESH_COMPARE_NOTIFY_ACCEPT_OPERATION);
                            continue;
                        }
                    }
                    // The connection is taken from the update event itself, and an empty list of
                    // affected components stops the event here.
                    if (type == "com.ibm.team.scm.ConfigurationUpdate") {
                        IConfigurationUpdateEvent e = (IConfigurationUpdateEvent)event;
                        wc = e.getWorkspaceConnection();
                        List modifiedComponents = e.getUpdateReport().getAffectedComponents();
                        if (modifiedComponents.isEmpty())   // nothing has actually changed
                            continue;
                        Set<IComponentSyncContext> filteredContexts = filterContextsByComponents(contexts, wc, modifiedComponents);
                        updateManager.requestUpdate(filteredContexts, CONTEXT_REFRESH_COMPARE_OPERATION);
                    } else if (type == "com.ibm.team.scm.PatchUpdate") {
                        continue;
                    } else {
                        // Any other event is logged with a new exception so its stack trace is
                        // recorded; no update is requested.
                        StatusUtil.log("com.ibm.team.filesystem.client", "Unhandled event " + event, new IllegalStateException());
                    }
                }
            }
        }
    }
    
    /**
     * Returns the union of the per-component matches; an empty list widens to every context on the
     * connection instead of matching nothing.
     */
    Set<IComponentSyncContext> filterContextsByComponents(Set<IComponentSyncContext> contexts, IWorkspaceConnection wc, List<IComponentHandle> components) {
        if (components.isEmpty())
            return filterContexts(contexts, wc);
        Set result = new HashSet();
        for (IComponentHandle component : components) {
            result.addAll(filterContexts(contexts, wc, component));
        }
        return result;
    }
    
    /**
     * Keeps contexts whose local repository equals the given one; used for workspace manager
     * suspension.
     */
    Set<IComponentSyncContext> filterContexts(Set<IComponentSyncContext> contexts, ITeamRepository localRepo) {
        Set result = new HashSet();
        for (IComponentSyncContext context : contexts) {
            if (context.localTeamRepository().equals(localRepo))
                result.add(context);
        }
        return result;
    }
    
    /**
     * Calling equals on the given repository means a context with no remote repository is simply
     * not matched.
     */
    Set<IComponentSyncContext> filterContextsRemote(Set<IComponentSyncContext> contexts, ITeamRepository repo) {
        Set result = new HashSet();
        for (IComponentSyncContext context : contexts) {
            if (repo.equals(context.remoteTeamRepository()))
                result.add(context);
        }
        return result;
    }

    /**
     * Returns the union of the per-change-set matches; an empty list widens to every context on
     * the connection.
     */
    Set<IComponentSyncContext> filterContexts(Set<IComponentSyncContext> contexts, IWorkspaceConnection wc, List<IChangeSetHandle> changeSets) {
        if (changeSets.isEmpty())
            return filterContexts(contexts, wc);
        Set result = new HashSet();
        for (IChangeSetHandle changeSet : changeSets) {
            result.addAll(filterContexts(contexts, wc, changeSet));
        }
        return result;
    }
    
    /**
     * Keeps contexts whose sync info names a component with the same item id; contexts with no
     * sync info are dropped.
     */
    Set<IComponentSyncContext> filterContexts(Set<IComponentSyncContext> contexts, IWorkspaceConnection wc, IComponentHandle component) {
        Set componentFiltered = new HashSet();
        for (IComponentSyncContext context : contexts) {
            ComponentSyncInfo info = context.getComponentSyncInfo();
            if (info != null && component.sameItemId(info.getComponent())) {
                componentFiltered.add(context);
            }
        }
        return componentFiltered;
    }
    
    Set<IComponentSyncContext> filterContexts(Set<IComponentSyncContext> contexts, IWorkspaceConnection wc, IChangeSetHandle changeSet) {
        // Only a change set the item manager returns here is used; when it or its component is
        // missing, the fallback below takes every context on the connection.
        IChangeSet cs = (IChangeSet) wc.teamRepository().itemManager().getSharedItemIfKnown(changeSet);
        if (cs != null && cs.getComponent() != null)
            return filterContexts(contexts, wc, cs.getComponent());
        // change set not cached, fall back to all contexts of the connection
        return filterContexts(contexts, wc);
    }

    /**
     * Matches contexts whose outgoing or incoming place is this very connection object.
     */
    Set<IComponentSyncContext> filterContexts(Set<IComponentSyncContext> contexts, IWorkspaceConnection wc) {
        Set<IComponentSyncContext> result = new HashSet<IComponentSyncContext>();
        for (IComponentSyncContext context : contexts) {
            if (context.getOutgoingTeamPlace() == wc || context.getIncomingTeamPlace() == wc)
                result.add(context);
        }
        return result;
    }
    
    /**
     * Prints an event to standard output, adding the property name for property events.
     */
    static void dump(IEvent event) {
        if (event instanceof IPropertyChangeEvent) {
            IPropertyChangeEvent pce = (IPropertyChangeEvent) event;
            System.out.println("IPropertyChangeEvent " + pce.getProperty() + " | " + pce);
        } else {
            System.out.println(event);
        }
    }
    
    /**
     * Reports busy while any tracked event source still has pending events or the update job pool
     * has work. The synchronized set is copied to an array so it can be walked without taking its
     * lock.
     */
    public boolean internalIsBusy() {
        for (Object source : eventSourceTracked.toArray()) {
            EventSource eventSource = (EventSource) source;
            if (eventSource.internalIsBusy())
                return true;
        }
        
        // Assumes the update manager is the UpdateManager implementation, since the job pool is
        // reached through that class.
        EventManagerJobPool pool = ((UpdateManager)updateManager).getJobPool();
        return pool.isBusy();
    }
    
    /**
     * The first check is independent of the else-if chain that follows, so each property name maps
     * to at most one action in the chain.
     */
    public void propertyChange(Preferences.PropertyChangeEvent event) {       
        String property = event.getProperty();
        if (property.equals("show_all_flow_targets")) {
            updateManager.requestModelUpdate(COLLABORATION_UPDATE_OPERATION);
        }
        if (property.equals("show_all_baselines")) {
            boolean showAllBaselines = FileSystemResourcesPlugin.getDefault().getPluginPreferences().getBoolean("show_all_baselines");
            // The base flags are 45; showing all baselines ORs in 2 to give 47, otherwise 0x10 is
            // ORed in to give 61.
            int flags = 45;
            if (showAllBaselines) {
                flags |= 2;
            } else {
                flags |= 0x10;
            }
            model.setCompareToFlags(flags);
            updateManager.requestModelUpdate(MODEL_ALL_CONTEXTS_REFRESH_COMPARE_OPERATION);
        } else if (property.equals("max_changes_per_change_set")) {
            int maxChanges = FileSystemResourcesPlugin.getDefault().getPluginPreferences().getInt("max_changes_per_change_set");
            model.setMaxChangesPerChangeSet(maxChanges);
            updateManager.requestModelUpdate(MODEL_ALL_CONTEXTS_MAX_CHANGES_PER_CHANGESET);
        } else if (property.equals("autorefresh_enabled") ||
        		property.equals("non_atomic_commit") ||
        		property.equals("non_atomic_commit_file_update_limit")) {
        	setOperationOptionPreference();
        }
    }

    /**
     * Reads the three commit preferences and hands them to the operation factory; when the factory
     * is some other implementation, nothing is set.
     */
    private void setOperationOptionPreference() {
    	Preferences preferences = FileSystemResourcesPlugin.getDefault().getPluginPreferences();
    	OperationOptions commitOptions = new OperationOptions(
    			preferences.getBoolean("autorefresh_enabled"), 
    			preferences.getBoolean("non_atomic_commit"), 
    			preferences.getInt("non_atomic_commit_file_update_limit"));
    	IOperationFactory factory = IOperationFactory.instance;
    	if (factory instanceof OperationFactory) {
    		((OperationFactory)factory).setOperationOptions(commitOptions);
    	}
    }
}
