/*
 * Turns a patch source into a ParsedPatch, adds it to the shared default PatchModel and tells an
 * ApplyPatchDilemmaHandler about the new Patch. There are three sources: a patch stream, a
 * configuration change, or a list of change sets. The stream path first works out which local
 * shareables the patch touches and which namespaces would receive their outgoing changes, and
 * warns the handler if any of those namespaces already has one of the patch's change sets in its
 * history. Patches built from a configuration change or from change sets are disposed in a finally
 * block after they are added. Separate helpers take a component sync context and either close the
 * still-active outgoing change sets or find the current outgoing activity.
 */
package com.ibm.team.internal.filesystem.ui.patches;

import com.ibm.team.filesystem.client.DuplicateShareableException;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.ClientRepositoryUtil;
import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.patches.CreatePatchUtil;
import com.ibm.team.filesystem.client.internal.snapshot.NamespaceSetId;
import com.ibm.team.filesystem.common.changemodel.ChangeDescription;
import com.ibm.team.filesystem.common.changemodel.ConfigurationChange;
import com.ibm.team.filesystem.common.changemodel.IPathResolver;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.filesystem.common.internal.patch.ChangeClassifier;
import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.filesystem.rcp.core.internal.CoreShareablesUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.FallbackPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SnapshotPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.patches.ParsedPatch;
import com.ibm.team.filesystem.rcp.core.patches.Patch;
import com.ibm.team.filesystem.rcp.core.patches.PatchModel;
import com.ibm.team.filesystem.ui.changes.actions.ApplyPatchDilemmaHandler;
import com.ibm.team.filesystem.ui.changes.actions.StandardApplyPatchDilemmaHandler;
import com.ibm.team.filesystem.ui.item.Repositories;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetInContextWrapper;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.PendingChangesUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.IInputStreamProvider;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.subcomponents.SubcomponentCommonUtils;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ItemLists;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Methods for Eclipse-specific applying Patches
 */
public class ApplyPatchUtil
{
    /**
     * Patch type constant taken from ParsedPatch so that UI callers need not reference ParsedPatch
     * directly.
     */
    public static final Object PATCH_TYPE_NORMAL = ParsedPatch.PATCH_TYPE_NORMAL;

    /**
     * Built with new String, so it is a distinct object from any interned "Success" literal, and
     * an identity check (==) matches only this constant.
     */
    public static final Object PATCH_RESULT_SUCCESS = new String("Success"); //$NON-NLS-1$
    
    /**
     * Creates a patch and adds it to the PatchModel.
     * @param patch
     * @param encoding
     * @param targetPath
     * @param operationName
     * @param monitor
     * @throws TeamRepositoryException
     * @throws OperationFailedException 
     */
    @SuppressWarnings("restriction")
    public static void applyPatch(ApplyPatchDilemmaHandler handler, IInputStreamProvider patch, String encoding, IPath targetPath, String operationName, IProgressMonitor monitor)
    	throws TeamRepositoryException, OperationFailedException
    {
        // Ticks are split among the steps below; the duplicate scan takes the largest share (91).
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        try
        {
		    ParsedPatch parsedPatch = null;
			parsedPatch = ParsedPatch.parse(patch, encoding, 0, targetPath, progress.newChild(3));
            // Versionable paths the patch touches, resolved against targetPath.
            Set<VersionablePath> affected = parsedPatch.getAffectedVersionablePaths(targetPath, progress.newChild(3));
            
            // A path with no local shareable maps to null; the loop below drops those so that only
            // real shareables are looked up.
            Map<VersionablePath, IShareable> affectedToWorkspacePathMap = ParsedPatch.getAffectedShareables(affected, progress.newChild(3));
            Set<IShareable> affectedShareables = new HashSet<IShareable>();
            for (IShareable shareable : affectedToWorkspacePathMap.values()) {
            	if (shareable != null) {
               		affectedShareables.add(shareable);
            	}
            }
            // Namespaces that would receive outgoing changes for the affected shareables; they are
            // used only by the duplicate scan below.
            Set<ItemNamespace> namespaces = getContributorPlacesFor(affectedShareables, progress.newChild(3));
            
            // parsedPatch was empty
            if (parsedPatch.isEmpty()) {
                // The emptiness check runs only after the lookups above; an empty patch ends here,
                // and nothing reaches the PatchModel.
                handler.reportNothingToDo();
            	return;
            }
            
            // See if one of the affected components already has some of the change sets in its history.
            boolean foundDupe = false;
            // IDs of the change sets recorded in the patch description; when this is empty, no
            // duplicate can be flagged.
            Collection<ItemId<IChangeSet>> changeSets = parsedPatch.getDescription().getChangeSets();
            try {
            	// Each namespace gets one tick, split 50/50 between getting its item context and
            	// querying its history.
            	SubMonitor child = progress.newChild(91).setWorkRemaining(namespaces.size());
            	for (ItemNamespace workspace : namespaces) {
            	    SubMonitor child2 = child.newChild(1).setWorkRemaining(100);
            	    IItemContext context = workspace.getContext(child2.newChild(50));
            	    Collection<ItemId<IChangeSet>> foundSets = context.changeSetsInHistory(changeSets, child2.newChild(50));
            	    // The flag is set if any namespace's history holds any of the patch's change
            	    // sets; the loop does not stop at the first hit.
            	    if ( !changeSets.isEmpty() && !foundSets.isEmpty()) {
            			foundDupe = true;
            		}
            	}
            	
            } catch (com.ibm.team.repository.common.TeamRepositoryException t) {
            	// NotLoggedIn and ItemNotFound failures are ignored and other repository failures
            	// are logged; either way the scan stops at that namespace, and the patch is still
            	// applied with whatever foundDupe holds.
            	if (t instanceof NotLoggedInException || t instanceof ItemNotFoundException) {
            		// nothing
            	} else {
            		StatusUtil.log(ApplyPatchUtil.class, t);
            	}
			}
            if (foundDupe) {
	       	    // The handler is warned before the apply below, which still runs unless the
	       	    // handler throws.
	       	    handler.duplicateChangeFound();
        	}	
            applyPatch(handler, parsedPatch, targetPath, operationName, progress.newChild(1));		
        }
        catch (CoreException e)
        {
            // A CoreException from parsing or from the model is wrapped; a TeamRepositoryException
            // outside the scan passes through unchanged.
            throw new OperationFailedException(StatusUtil.newStatus(CreatePatchUtil.class, e));
        }
    }

    /**
     * Get the places that will receive outgoing changes for the local targets.
     * @param affected
     * @return
     * @throws TeamRepositoryException 
     */
    private static Set<ItemNamespace> getContributorPlacesFor(Set<IShareable> affected, IProgressMonitor monitor) throws TeamRepositoryException {
    	// Each non-null shareable costs one tick, and shareables without a contributor place are
    	// skipped; because this is a set, shareables that share a namespace yield it once.
    	Set<ItemNamespace> result = NewCollection.hashSet();
    	SubMonitor progress = SubMonitor.convert(monitor, affected.size());
    	for (IShareable shareable : affected) {
    	    if (shareable != null) {
    			ItemNamespace namespace = CoreShareablesUtil.getContributorPlace(shareable, progress.newChild(1));
            	if  (namespace != null) {
    	            result.add(namespace);
            	}
    	    }
    	}
    	return result;
	}

    /**
     * Get the items that have local changes for the given component. The items may not be the same
     * as the items in the workspace associated with the workspace connection, so beware.
     * @param wc The workspace connection to use.
     * @param component The component in which to search.
     * @param monitor The monitor to use.
     * @return A set of the items changed in the active change sets
     * @throws TeamRepositoryException
     */
    static Set<ItemId> getItemsInActiveChangeSets(IWorkspaceConnection wc, IComponentHandle component, IProgressMonitor monitor) throws TeamRepositoryException {
        // Collects the item of every change in the component's active change sets; the single
        // fetch of current change-set copies takes all 100 ticks, and the set drops repeated
        // items.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        Set<ItemId> itemsWithLocalChanges = NewCollection.hashSet();
        
        // get all active change sets in the component
	    Collection<?> activeChangeSets = wc.activeChangeSets(component);
	    // fetchCurrents works on IDs, so the active change-set handles are converted first.
	    Collection<ItemId<IChangeSet>> ids = ItemLists.handlesToIds(activeChangeSets);
	    Map<ItemId<IChangeSet>, IChangeSet> map = RepoFetcher.fetchCurrents(wc.teamRepository(), ids, progress.newChild(100));
	    Collection<IChangeSet> changeSets = map.values();
	    for (IChangeSet set : changeSets) {
	        List<?> changes1 = set.changes();
	        for (Object object : changes1) {
	            // changes() returns a raw list, so each element is cast to IChange.
	            IChange nextChange = (IChange) object;
	            itemsWithLocalChanges.add(ChangeSetUtil.getItem(nextChange));
	        }
	    }
	    
        return itemsWithLocalChanges;

    }

	/**
     * Applies a patch to the workspace
     * @param parsedPatch
     * @param targetPath 
     * @param operationName
     * @param monitor
     */
    private static void applyPatch(ApplyPatchDilemmaHandler handler, ParsedPatch parsedPatch, IPath targetPath,String operationName, IProgressMonitor monitor) throws CoreException, TeamRepositoryException {
        // Every entry path ends here: the patch is added to the process-wide default model under
        // operationName, and a non-null handler receives a one-element list holding the new Patch.
        PatchModel model = PatchModel.getDefault();
	    Patch apply = model.addPatch(parsedPatch, operationName, monitor);
	    if (handler != null) {
			List<Patch> nested = new ArrayList<Patch>();
			nested.add(apply);
			handler.patchApplied(nested);
	    }
    }
    
    /**
     * Applies a configuration change as a patch
     * @param uiContext
     * @param patch
     * @param resolver
     * @param monitor
     * @throws TeamRepositoryException
     * @throws OperationFailedException
     */
    public static void applyPatch(UIContext uiContext, ConfigurationChange patch, ChangeDescription changeDescription, IPathResolver resolver, IProgressMonitor monitor) throws TeamRepositoryException, OperationFailedException {
    	// Convenience overload that binds a StandardApplyPatchDilemmaHandler to the given UI
    	// context.
    	StandardApplyPatchDilemmaHandler applyPatchDilemmaHandler = new StandardApplyPatchDilemmaHandler(uiContext);
    	applyPatch(applyPatchDilemmaHandler, patch, changeDescription, resolver, monitor);
    }

    /**
     * Applies a configuration change as a patch
     * @param handler
     * @param patch
     * @param resolver
     * @param monitor
     * @throws TeamRepositoryException
     * @throws OperationFailedException
     */
    public static void applyPatch(ApplyPatchDilemmaHandler handler, ConfigurationChange patch, ChangeDescription changeDescription, IPathResolver resolver, IProgressMonitor monitor)
            throws TeamRepositoryException, OperationFailedException
    {
    	SubMonitor progress = SubMonitor.convert(monitor, 100);
        // An empty configuration change is reported before any parsing is done; otherwise parsing
        // and applying each get 50 ticks.
        if (patch.isEmpty())
        {
            handler.reportNothingToDo();
            return;
        }

        ParsedPatch parsedPatch = null;
        try
        {
            parsedPatch = ParsedPatch.createFromConfigurationChange(changeDescription, patch, resolver, progress.newChild(50));
        }
        catch (IOException e)
        {
            // An IOException from building the patch is wrapped; no ParsedPatch exists yet, so
            // there is nothing to dispose.
            throw new OperationFailedException(StatusUtil.newStatus(ApplyPatchUtil.class, e));
        }
        ChangeClassifier changeClassifier = new ChangeClassifier(patch.getChanges());
        // Non-text changes are reported before the patch is applied, so the handler can cancel by
        // throwing, as StandardCreatePatchDilemmaHandler does when its selection dialog yields no
        // result.
        handler.getCreatePatchHandler().nonTextChangesDetected(changeClassifier.getNonText());
        try
        {
            // Patches built from a configuration change are applied with an empty target path and
            // an empty operation name.
            applyPatch(handler, parsedPatch, new Path(""), "", progress.newChild(50)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch (CoreException e)
        {
            throw new OperationFailedException(StatusUtil.newStatus(ApplyPatchUtil.class, e));
        }
        finally
        {
            // parsedPatch is always non-null here, because a failed creation has already thrown
            // above.
            parsedPatch.dispose();
        }
    }

	/**
	 * Close all currently-active outgoing activities in the sync context.
	 */
	public static void closeAllOutgoingChanges(IComponentSyncContext context, IProgressMonitor monitor) throws TeamRepositoryException {
		
		// Only fetch the active ones:
		    
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		// Gathers the change-set IDs of every outgoing activity and fetches their current copies
		// in one call (10 ticks). It keeps only the activities whose change set came back and is
		// still active, and closes those (90 ticks).
		Collection<IRemoteActivity> activities = context.getOutgoingActivitySource().getActivities();
		Collection<IRemoteActivity> activeActivities = NewCollection.arrayList();
		
	    Set<ItemId<IChangeSet>> ids = NewCollection.hashSet();
	    for (IRemoteActivity next : activities) {
	    	ids.add(PendingChangesUtil.getChangeSet(next));
	    }
	    Map<ItemId<IChangeSet>, IChangeSet> map = RepoFetcher.fetchCurrents(Repositories.getRepository(context), ids, progress.newChild(10));
		
		for (IRemoteActivity activity : activities) {
			// An activity whose change set could not be fetched gets null here and is left out.
			IChangeSet changeSet = map.get(PendingChangesUtil.getChangeSet(activity));
	        if (changeSet != null && changeSet.isActive()) {
        		activeActivities.add(activity);
	        }
		}

		// Close them:
		context.getOutgoingTeamPlace().ensureClosed(ComponentSyncUtil.getChangeSetHandles(activeActivities), progress.newChild(90));
	}
	
	/**
	 * Get the current outgoing activity, which may be null
	 */
	public static IOutgoingRemoteActivity getCurrentActivity(IComponentSyncContext context) {
		
		// Returns the first activity in the source's iteration order that is current, active and
		// an IOutgoingRemoteActivity, or null if there is none.
		Collection<IRemoteActivity> activities = context.getOutgoingActivitySource().getActivities();
		for (IRemoteActivity next : activities) {
			if (context.isCurrent(next) && context.isActive(next)) {
				if (next instanceof IOutgoingRemoteActivity) {
					return (IOutgoingRemoteActivity)next;
				}
	        }
	    }
	    
	    return null;
	}
	

	/**
	 * Same as the overload below, with failWhenComponenentsLoadedMultipleTimes set to false.
	 */
	public static void applyAsPatch(ApplyPatchDilemmaHandler handler, List<? extends ChangeSetWrapper> changeSets, boolean reverse, IProgressMonitor monitor) throws TeamRepositoryException, OperationFailedException {
		applyAsPatch(handler, changeSets, reverse, false, monitor);
	}

	@SuppressWarnings("restriction")
	public static void applyAsPatch(ApplyPatchDilemmaHandler handler, List<? extends ChangeSetWrapper> changeSets, boolean reverse, boolean failWhenComponenentsLoadedMultipleTimes, IProgressMonitor monitor) throws TeamRepositoryException, OperationFailedException {

		// Two ticks, one for stripping subcomponent changes and one for applying; the patch
		// creation below is given the raw monitor, not a child.
		SubMonitor progress = SubMonitor.convert(monitor, 2);
   		// Each in-context wrapper overwrites repo with its namespace's repository, and a plain
   		// wrapper sets it only while it is still null. Example: for [plain A, in-context B], repo
   		// first comes from A's change set and then from B's namespace. For an empty list it stays
   		// null.
   		ITeamRepository repo = null;
		Map<ItemId<IComponent>, ItemNamespace> componentToSnapshot = new HashMap<ItemId<IComponent>, ItemNamespace>();
		for (ChangeSetWrapper next : changeSets) {
			IChangeSet changeSet = next.getChangeSet();
			if (next instanceof ChangeSetInContextWrapper) {
				ChangeSetInContextWrapper changeSetInContext = (ChangeSetInContextWrapper) next;
				// One snapshot namespace per component; a later wrapper for the same component
				// replaces the earlier one.
				componentToSnapshot.put(ChangeSetUtil.getComponent(changeSet), changeSetInContext.getNamespace());
				repo = changeSetInContext.getNamespace().getRepository();
			}
			if (repo == null) {
				repo = ClientRepositoryUtil.getRepository(changeSet); 
			}
		}
		
		Set<ItemNamespace> snapshots = NewCollection.hashSet();
		snapshots.addAll(componentToSnapshot.values());
		List<IPathResolver> resolvers = new ArrayList<IPathResolver>();
		if (!snapshots.isEmpty()) {
			// One resolver covers all distinct snapshot namespaces, using the repository of
			// whichever namespace the set yields first; with no snapshots, the fallback resolver
			// gets an empty list.
			resolvers.add(SnapshotPathResolver.create(NamespaceSetId.create(snapshots.iterator().next().getRepository(), snapshots)));
		}
		IPathResolver resolver = new FallbackPathResolver(resolvers);
		
		ParsedPatch parsedPatch = null;
		try {
			parsedPatch = ParsedPatch.createFromChangeSets(repo, ChangeSetWrapper.getChangeSets(changeSets), reverse, failWhenComponenentsLoadedMultipleTimes, resolver, monitor);
			excludeSubcomponentChanges(handler, parsedPatch, progress.newChild(1));
			applyPatch(handler, parsedPatch, new Path(""), "", progress.newChild(1)); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (DuplicateShareableException e) {
			// Reported with a fixed multiple-workspaces message rather than the exception's own
			// status.
			throw new OperationFailedException(StatusUtil.newStatus(ApplyPatchUtil.class, Messages.HistoryReverseChangesAction_multipleWorkspacesMessage));
		} catch (CoreException e) {
			throw new OperationFailedException(StatusUtil.newStatus(ApplyPatchUtil.class, e));		
		} finally {
			// Creation may throw before parsedPatch is assigned, hence the null check.
			if (parsedPatch != null) {
				parsedPatch.dispose();
			}
		}
	}
	
	private static void excludeSubcomponentChanges(ApplyPatchDilemmaHandler handler, ParsedPatch patch, IProgressMonitor monitor) throws FileSystemException {
		// Scans the patch's affected paths for the subcomponent info file name and removes each
		// match from the returned set through the iterator, which avoids a
		// ConcurrentModificationException. The handler is told once, however many paths matched.
		Set<VersionablePath> paths = patch.getAffectedVersionablePaths(new Path(""), monitor); //$NON-NLS-1$
		boolean hasSubcomponentChange = false;
		for (Iterator<VersionablePath> iterator = paths.iterator(); iterator.hasNext();)
		{
			VersionablePath path = iterator.next();
			if (SubcomponentCommonUtils.infoFileName().equals(path.getFileName()))
			{
				hasSubcomponentChange = true;
				iterator.remove();
			}
		}
		if (hasSubcomponentChange)
		{
			handler.getCreatePatchHandler().reportSubcomponentChange();
		}
	}
}
