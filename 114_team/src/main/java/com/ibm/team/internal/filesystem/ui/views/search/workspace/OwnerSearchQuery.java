/*
 * Keeps a search query's owner filter in step with the process areas that a project area selects.
 * computeOwners turns the configured owner into the set of owner ids to search. That set is the
 * logged-in contributor, the selected process areas of a project area (archived ones dropped
 * unless the preference shows them), the owner itself, or the shared ALL_OWNERS instance when the
 * owner id is null. While a project area is the owner, the query listens to the registry and to
 * each fetched process area, and either listener calls update. attachListeners registers only the
 * registry listener; computeOwners adds the fetcher listeners, and detachListeners drops all of
 * them.
 */
package com.ibm.team.internal.filesystem.ui.views.search.workspace;

import com.ibm.team.filesystem.common.internal.util.ItemUtil;
import com.ibm.team.filesystem.rcp.core.internal.FilteredFetcher;
import com.ibm.team.filesystem.rcp.core.internal.ItemChangeEvent;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.rcp.ui.ProcessRCPUI;
import com.ibm.team.process.rcp.ui.teamnavigator.IConnectedProjectAreaRegistry;
import com.ibm.team.process.rcp.ui.teamnavigator.IConnectedProjectAreaRegistryChangeEvent;
import com.ibm.team.process.rcp.ui.teamnavigator.IConnectedProjectAreaRegistryListener;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.IChangeListener;
import com.ibm.team.repository.rcp.ui.internal.viewers.RepositoryQuery;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ItemLists;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public abstract class OwnerSearchQuery<T> extends RepositoryQuery<T> {

    /**
     * Returned as-is when the owner id is null. Callers compare it by identity, so an empty set
     * that is not this instance means something different.
     */
    protected static final Set<ItemId<? extends IAuditable>> ALL_OWNERS = NewCollection.hashSet();
    
    /**
     * Sentinel owner standing for whoever is logged in. It is compared with ==, so only this
     * instance selects that behaviour; an equal ItemId built elsewhere does not.
     */
    public static final ItemId<IContributor> CURRENT_CONTRIBUTOR = new ItemId<IContributor>(IContributor.ITEM_TYPE, ItemId.getNullItemUUID());
    
    private ItemId<? extends IAuditable> owner;
    private IConnectedProjectAreaRegistry registry;
    /**
     * Process areas that currently carry itemListener, kept so every registration can be undone;
     * it is read and changed only under the query's monitor.
     */
    private List<IItem> listeningAreas;
    
    /**
     * Reacts only to registry changes for this query's own repository, and only when the owner is
     * a project area, because only then do the selected process areas feed computeOwners.
     */
    private IConnectedProjectAreaRegistryListener projectAreaListener = new IConnectedProjectAreaRegistryListener() {

        public void connectedProjectAreaRegistryChanged(IConnectedProjectAreaRegistryChangeEvent changeEvent) {
            ITeamRepository teamRepository = changeEvent.getTeamRepository();
            if (teamRepository == OwnerSearchQuery.this.getRepository()) {
                IItemHandle ownerHandle = owner.toHandle(getRepository());
                if (ownerHandle instanceof IProjectAreaHandle) {
                    update();
                }
            }
        }
        
    };
    
    /**
     * Calls update once if any event in the batch carries a before state; a batch whose events all
     * lack one causes no update.
     */
    private IChangeListener<FilteredFetcher, List<ItemChangeEvent>> itemListener = new IChangeListener<FilteredFetcher, List<ItemChangeEvent>>() {
        
        public void changed(FilteredFetcher source, List<ItemChangeEvent> property) {
            boolean refresh = false;
            for (ItemChangeEvent event : property) {
                if (event.getBeforeState() != null) {
                    refresh = true;
                    break;
                }
            }
            if (refresh) {
                update();
            }
            
        }        
    };

    private FilteredFetcher fetcher;
    
    public OwnerSearchQuery(Realm realm, ITeamRepository repo,IOperationRunner runner, ItemId<? extends IAuditable> owner, IConnectedProjectAreaRegistry registry){
        super(realm, repo, runner);
        this.fetcher = new FilteredFetcher(repo);
        this.owner = owner;
        this.registry = registry;
        this.listeningAreas = new ArrayList<IItem>();
    }
    
    protected void attachListeners() {
        registry.addListener(projectAreaListener);        
    }

    protected void detachListeners(){
        registry.removeListener(projectAreaListener);
        removeFetcherListeners();
    }
    
    private void removeFetcherListeners() {
        synchronized (this) { //Lock on the query since we can be called from projectAreaListener and compute owners
            for (IItem next : listeningAreas) {
                fetcher.removeListener(next, itemListener);
            }
            // Cleared so that a later add starts from an empty list and no area is removed twice.
            listeningAreas.clear();
        }        
    }

    private void addFetcherListeners(Collection<? extends IItem> items) {
        synchronized (this) { //Lock on the query since we can be called from fetcher listener (item listener) and compute owners
            for (IItem processArea : items) {
                fetcher.addListener(processArea, itemListener);
                listeningAreas.add(processArea);
            }
        }        
    }
    
    /**
     * Old process-area listeners are dropped first, so whichever branch is taken, only the areas
     * found in this call stay watched. Example: a project area owner selects areas A and B, B is
     * archived, and archived items are hidden; the result is {A} and only A is listened to.
     */
    protected Set<ItemId<? extends IAuditable>> computeOwners(boolean needsRefresh, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        removeFetcherListeners();
        // An identity check against the sentinel. The contributor is resolved from the current
        // login on each call, so a change of user is picked up on the next computation.
        if (owner == CURRENT_CONTRIBUTOR) {
            HashSet<ItemId<? extends IAuditable>> result = NewCollection.hashSet();
            ItemId<IContributor> current = ItemUtil.getContributor(getRepository().loggedInContributor());
            result.add(current);
            
            return result;
        }
        
        IItemHandle ownerHandle = owner.toHandle(getRepository());
        if (ownerHandle instanceof IProjectAreaHandle) {
            IProjectAreaHandle pah = (IProjectAreaHandle) ownerHandle;
            List<ItemId<IProcessArea>> processAreaHands = ItemLists.handlesToIds(registry.getSelectedProcessAreas(pah));
            // The whole progress budget goes to this fetch.
            Map<ItemId<IProcessArea>, IProcessArea> processAreas = RepoFetcher.fetchCurrents(getRepository(), processAreaHands, needsRefresh, progress.newChild(100));
            filterArchivedProcessAreasIfNeeded(processAreas);
            // Removal and re-adding happen under one lock, so a concurrent call to
            // removeFetcherListeners or addFetcherListeners cannot interleave with the swap.
            synchronized (this) { // Locked to block the itemListener
                removeFetcherListeners();
                addFetcherListeners(processAreas.values());
            }
            
            // Keys are read after filtering, so archived areas removed from the map are not in the
            // owner set. An empty map yields an empty set that is not ALL_OWNERS.
            return new HashSet<ItemId<? extends IAuditable>>(processAreas.keySet());
        }
                        
        // A concrete owner that is not a project area is searched on its own.
        if (!owner.isNull()) {
            HashSet<ItemId<? extends IAuditable>> result = NewCollection.hashSet();
            result.add(owner);
            return result;
        }
        
        // A null owner id gets the shared instance, so subclasses can recognise the
        // no-specific-owner case by identity.
        return ALL_OWNERS;
    }
    
    /**
     * Removes archived process areas unless the preference to show archived
     * items is set.
     */
    private void filterArchivedProcessAreasIfNeeded(Map<ItemId<IProcessArea>, IProcessArea> processAreas) {
        // When this preference is false, archived process areas are removed before they become
        // owners.
        boolean shouldFilterArchived = !ProcessRCPUI.getPreferenceStore()
            .getBoolean("teamArtifactsNavigator.showArchived"); //$NON-NLS-1$
        if (shouldFilterArchived)
            filterArchivedProcessAreas(processAreas);
    }
        
    private void filterArchivedProcessAreas(Map<ItemId<IProcessArea>, IProcessArea> processAreas) {
        Collection<IProcessArea> processAreaList = processAreas.values();
        // Removing through the iterator of the values() view also removes the map entry, which is
        // how the caller's map and its keySet are trimmed in place.
        Iterator<IProcessArea> iterator = processAreaList.iterator();
        while (iterator.hasNext()) {
            IProcessArea processArea = iterator.next();
            if (processArea.isArchived())
                iterator.remove();
        }
    }
}
