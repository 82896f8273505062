/*
 * Runs a workspace and stream search and keeps its result list current. fetchResult builds the
 * server criteria in constructExpression (name pattern, kind, and owner ids from computeOwners),
 * finds matching handles, fetches the complete items and wraps them. After that, a listener on
 * placeFetcher re-tests each changed item's before and after states with passesFilter, the
 * client-side form of the same criteria, and adds or removes wrappers on the realm. Two pieces of
 * state are shared under the query's lock. cachedOwners is written by constructExpression and read
 * by passesFilter. counter is bumped after each fetch so that queued changes gathered before it
 * are discarded.
 */
package com.ibm.team.internal.filesystem.ui.views.search.workspace;

import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.common.internal.util.ItemUtil;
import com.ibm.team.filesystem.rcp.core.internal.FilteredFetcher;
import com.ibm.team.filesystem.rcp.core.internal.ItemChangeEvent;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WorkspaceUtil;
import com.ibm.team.process.rcp.ui.teamnavigator.IConnectedProjectAreaRegistry;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.IChangeListener;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IPrivateScope;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class PlaceSearchQuery extends OwnerSearchQuery<AbstractPlaceWrapper> {

    private PlaceSearchCriteria searchCriteria;
    /**
     * Empty until the first constructExpression, so before then an explicit owner filter in
     * passesFilter rejects every workspace.
     */
    private Set<ItemId<? extends IAuditable>> cachedOwners = Collections.emptySet();
    private IChangeListener<FilteredFetcher, List<ItemChangeEvent>> listener;
    /**
     * Generation number of the result list; it is incremented after each successful fetch.
     */
    private long counter = 0;
    /**
     * Separate from the superclass fetcher, which tracks process areas; this one watches the
     * searched item type.
     */
    private FilteredFetcher placeFetcher;
   
    protected PlaceSearchQuery(ITeamRepository repository, IOperationRunner runner, PlaceSearchCriteria searchCriteria, IConnectedProjectAreaRegistry registry) {
        super(Realm.getDefault(), repository, runner, searchCriteria.getOwnedBy(), registry);
        this.placeFetcher = new FilteredFetcher(repository);
        this.searchCriteria = searchCriteria;
        
        listener = new IChangeListener<FilteredFetcher, List<ItemChangeEvent>>() {

            public void changed(FilteredFetcher source, List<ItemChangeEvent> eventList) {
                // A null realm means the query was cancelled, so nothing is done.
                Realm currentRealm = getRealm();
                if (currentRealm == null)
                    return;

                // Captured now so that the realm-side runnable can tell whether a new fetch
                // finished in between.
                final long timestamp = counter;
                Set<IWorkspace> added = new HashSet<IWorkspace>();
                Set<IWorkspace> removed = new HashSet<IWorkspace>();
                for (ItemChangeEvent event : eventList) {
                    // passesFilter returns false for null, so an event with no before state counts
                    // as newly included when its after state matches.
                    boolean beforeWasIncluded = passesFilter(event.getBeforeState());
                    boolean afterWasIncluded = passesFilter(event.getAfterState());
                    
                    if (beforeWasIncluded && !afterWasIncluded) {
                        IWorkspace toRemove = (IWorkspace) event.getSharedItem();
                        removed.add(toRemove);
                        // Removing each item from the opposite set lets the last transition in a
                        // batch win: an item that leaves and then re-enters ends up only in added.
                        added.remove(toRemove);
                    }                    
                    if (afterWasIncluded && !beforeWasIncluded) {
                        IWorkspace toAdd = (IWorkspace) event.getSharedItem();
                        added.add(toAdd);
                        removed.remove(toAdd);
                    }
                }
                
                // No item crossed the filter boundary, so nothing is posted to the realm.
                if (added.isEmpty() && removed.isEmpty())
                    return;

                SWTUtil.greedyExec(currentRealm, new Runnable() {
                    public void run() {
                        synchronized (PlaceSearchQuery.this) { // Lock the query to block operations upon a cancel
                            if (counter != timestamp) { // A reset happened so don't add/remove elements
                                return;
                            }
                            
                            if (getRealm() == null) {// We've been cancelled
                                return;
                            }
                        }
                        addElements(WorkspaceUtil.itemsToWrappers(getRepository(), added));
                        removeElements(WorkspaceUtil.itemsToWrappers(getRepository(), removed));
                    }
                });
            }
            
        };
    }

    /**
     * Superclass listeners are attached first, and detachListeners removes them in the reverse
     * order.
     */
    protected void attachListeners() {
        super.attachListeners();
        placeFetcher.addListener(searchCriteria.getItemType(), listener);
    }

    protected void detachListeners() {
        placeFetcher.removeListener(searchCriteria.getItemType(), listener);
        super.detachListeners();
    }

    public IWorkspaceSearchCriteria constructExpression(boolean needsRefresh, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        IWorkspaceSearchCriteria result = IWorkspaceSearchCriteria.FACTORY.newInstance();
        // An exactly empty name leaves partial-name matching unset, so names are not restricted.
        if (!searchCriteria.getNameContains().equals("")) { //$NON-NLS-1$
            result.setPartialName(WorkspaceUtil.convertToQueryPattern(searchCriteria.getNameContains(),true,true));
        }
        // Maps the three type constants onto kinds 1, 2 and 3; any other value leaves the kind
        // unset.
        if (searchCriteria.getType() == PlaceSearchCriteria.TYPE_STREAM) {
            result.setKind(1);
        } else if (searchCriteria.getType() == PlaceSearchCriteria.TYPE_WORKSPACE) {
            result.setKind(2);
        } else if (searchCriteria.getType() == PlaceSearchCriteria.TYPE_ANY) {
            result.setKind(3);
        }
        //add options for which owner to search for 
        Set<ItemId<? extends IAuditable>> owners = computeOwners(needsRefresh, progress);
        // Published under the lock because passesFilter, called from the change listener, reads it
        // at the same time.
        synchronized (this) {
            cachedOwners = owners;
        }
        
        
        // Each owner id becomes an optional owner filter, and ids without a handle are skipped. An
        // owner set with no members adds no owner filter at all.
        if (owners.size() > 0) {
            for (ItemId<? extends IAuditable> owner : owners) {
                IAuditableHandle auditableHandle = (IAuditableHandle) owner.toHandle();
                if (auditableHandle != null) {
                    result.getFilterByOwnerOptional().add(auditableHandle);
                }
            }
            
            return result;
        }
            
        return result;
        
    }

    protected List fetchResult(boolean needsRefresh, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        IWorkspaceSearchCriteria query = constructExpression(needsRefresh, progress.newChild(10));
        // An identity test. An empty owner set that is not ALL_OWNERS, such as a project area
        // whose selected process areas were all filtered out, cannot match anything, so the server
        // is not asked.
        if (cachedOwners != null && cachedOwners.isEmpty() && cachedOwners != ALL_OWNERS) {
            return Collections.emptyList();
        }
        
        final List<IWorkspace> workspaces;
        try {
            // Integer.MAX_VALUE lifts the result limit. Progress is split into 10 for the
            // criteria, 40 for the search and 40 for fetching complete items.
            List<IWorkspaceHandle> handles = SCMPlatform.getWorkspaceManager(getRepository()).findWorkspaces(query, Integer.MAX_VALUE, progress.newChild(40));
            workspaces = getRepository().itemManager().fetchCompleteItems(handles, 0, progress.newChild(40));
        } catch (TeamRepositoryException e) {
            // On failure the error is logged, an empty list is returned, and counter is not
            // advanced.
            LoggingHelper.log("com.ibm.team.filesystem.ide.ui", e); //$NON-NLS-1$
            return Collections.emptyList();
        }
        // Bumping the generation makes runnables that the listener queued for events gathered
        // before this point drop their changes.
        synchronized (this) {
            counter++;
        }
        return WorkspaceUtil.itemsToWrappers(getRepository(), workspaces);
    }    
    
    public String getName() {
        return Messages.PlaceSearchQuery_queryName;
    }

    /**
     * Mirrors constructExpression on the client: anything that is not an IWorkspace, including
     * null, fails, and a workspace must pass the name, owner and type checks.
     */
    public boolean passesFilter(Object toTest) {
        if (toTest instanceof IWorkspace) {
            IWorkspace workspace = (IWorkspace) toTest;
            
            String nameContains = searchCriteria.getNameContains();
            if (!nameContains.equals("")) { //$NON-NLS-1$
                // The converted pattern must match the whole workspace name, ignoring case.
                Pattern pattern = Pattern.compile(WorkspaceUtil.convertToRegex(nameContains, true, true), Pattern.CASE_INSENSITIVE);
                if (!pattern.matcher(workspace.getName()).matches()) {
                    return false;
                }
            }
            Set<ItemId<? extends IAuditable>> owners;
            // A snapshot taken under the lock, so one consistent owner set is used for this check.
            synchronized (this) {
                owners = cachedOwners;
            }
            ItemId<? extends IAuditable> ownedBy = searchCriteria.getOwnedBy();
            // Logged-in user mode: only workspaces whose owner is the current user pass.
            if (ownedBy == CURRENT_CONTRIBUTOR) {
                ItemId<IContributor> loggedInContributor = ItemUtil.getContributor(getRepository().loggedInContributor());
                if (!loggedInContributor.equals(ItemId.create(workspace.getOwner()))) {
                    return false;
                }
            } else if (ownedBy.isNull()) {
                ItemId<IContributor> loggedInContributor = ItemUtil.getContributor(getRepository().loggedInContributor());
                if (!loggedInContributor.equals(ItemId.create(workspace.getOwner()))) {
                    if (workspace.getReadScope() instanceof IPrivateScope) {
                        return false;
                    }
                }
            } else if (!owners.contains(ItemUtil.getOwner(workspace))) {
                return false;
            }
            
            
            Object type = searchCriteria.getType();
            // TYPE_ANY skips this check; otherwise streams and non-stream workspaces are told
            // apart by isStream.
            if (type != PlaceSearchCriteria.TYPE_ANY) {
                if (type == PlaceSearchCriteria.TYPE_STREAM && !workspace.isStream()) {
                    return false;
                }
                if (type == PlaceSearchCriteria.TYPE_WORKSPACE && workspace.isStream()) {
                    return false;
                }
            }    
            return true;
        }
        return false;
    }

    
}
