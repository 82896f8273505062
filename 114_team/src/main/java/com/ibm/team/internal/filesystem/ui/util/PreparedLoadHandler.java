/*
 * Answers load dilemmas from answers recorded in advance instead of asking the user at each step.
 * Setters record choices keyed by a share's local path: whether to load it, which location to load
 * a collision to, whether to remove a share, which invalid requests to ignore, and which shares
 * are out of sync. The overridden dilemma callbacks apply these answers to the collision and share
 * objects they receive. They gather a status for each path that has no usable answer and show
 * those statuses in an error dialog. trimAnswersFor drops answers a given load operation no longer
 * needs, and reset clears every store.
 */
package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICollision;
import com.ibm.team.filesystem.client.operations.IInvalidLoadLocation;
import com.ibm.team.filesystem.client.operations.IInvalidLoadRequest;
import com.ibm.team.filesystem.client.operations.ILoadLocation;
import com.ibm.team.filesystem.client.operations.ILoadOperation;
import com.ibm.team.filesystem.client.operations.ILoadOverlap;
import com.ibm.team.filesystem.client.operations.ILoadRequest;
import com.ibm.team.filesystem.client.operations.IMultipleSandboxLoad;
import com.ibm.team.filesystem.client.operations.IRemovedShare;
import com.ibm.team.filesystem.client.operations.IShareOutOfSync;
import com.ibm.team.filesystem.client.operations.IShareableToLoad;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.ide.ui.internal.wizards.load.LoadOperationInput;
import com.ibm.team.filesystem.ide.ui.internal.wizards.load.ProblemReport;
import com.ibm.team.filesystem.rcp.ui.internal.util.StatusDialog;
import com.ibm.team.filesystem.rcp.ui.internal.util.WarnBackupUser;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListDialog;

/**
 * Answers live only in the five collections below; nothing here talks to a repository, so the
 * result of a callback depends on which setters ran before it.
 */
public class PreparedLoadHandler extends LoadDilemmaHandler {
    
    /**
     * Keys are local paths as produced by getLocalPath().toString(). A missing key means no
     * answer, which differs from FALSE. This map is replaced, not cleared, by trimAnswersFor.
     */
    private Map<String, Boolean> preparedSharesToLoad;
    /**
     * Keyed by IRelativeLocation rather than its string form, unlike the two Boolean maps.
     */
    private Map<IRelativeLocation, ILoadLocation> preparedCollisionLocations;
    private Map<String, Boolean> preparedRemovedShares;
    /**
     * Requests in this set have their invalid-request and invalid-location problems left out of
     * the reported statuses.
     */
    private Collection<ILoadRequest> preparedInvalidRequests;
    private Map<IRelativeLocation, IShareOutOfSync> preparedSharesOutOfSync;
    /**
     * Used to build overlap messages and to turn invalid locations and multiple sandbox loads into
     * statuses.
     */
    private final LoadOperationInput input;
    
    public PreparedLoadHandler(LoadOperationInput input) {
        this.input = input;
        preparedSharesToLoad = new HashMap<String, Boolean>();
        preparedCollisionLocations = new HashMap<>();
        preparedRemovedShares = new HashMap<>();
        preparedInvalidRequests = new HashSet<>();
        preparedSharesOutOfSync = new HashMap<>();
    }
    
    /*
     * Used to set the location we will load the collision to.
     */
    public void setLocation(IRelativeLocation path, ILoadLocation location) {
        // A later call for the same path replaces the earlier location.
        preparedCollisionLocations.put(path, location);
    }
    
    public void newLoad(String path, boolean load) {
        // TRUE means load the share. In trimAnswersFor, FALSE on a colliding share also makes its
        // prepared location be dropped.
        preparedSharesToLoad.put(path, Boolean.valueOf(load));
    }
    
    public void removeShare(String path, boolean remove) {
        preparedRemovedShares.put(path, Boolean.valueOf(remove));
    }
    
    public void setInvalidLoadRequests(Collection<ILoadRequest> invalidRequests) {
        // Replaces the whole set instead of adding to it, so requests from an earlier call no
        // longer count as ignored.
        preparedInvalidRequests.clear();
        preparedInvalidRequests.addAll(invalidRequests);
    }
    
    public void setOutOfSync(IRelativeLocation path, IShareOutOfSync shareOutOfSync) {
        // A null value deletes the entry, so preparedCollisions no longer looks up an out-of-sync
        // location for that path.
        if (shareOutOfSync == null)
            preparedSharesOutOfSync.remove(path);
        else
            preparedSharesOutOfSync.put(path, shareOutOfSync);
    }
    
    /*
     * Get the location we are loading a collision to. Return null if we don't have any
     * answers loaded.
     */
    public ILoadLocation getLocation(IRelativeLocation path) {
        // Also null after trimAnswersFor has dropped the location because it was no longer offered
        // or its share was answered FALSE.
        return preparedCollisionLocations.get(path);
    }
    
    /*
     * Whether we will load the share to the cnx
     */
    public Boolean isNewLoad(String path) {
        // Null means the path was never answered or was trimmed away. The other callers treat null
        // as a missing answer and report it.
        return preparedSharesToLoad.get(path);
    }
    
    /*
     * Whether we will remove the share from the cnx
     */
    public Boolean isRemoved(String path) {
        return preparedRemovedShares.get(path);
    }
    
    public void clearNewLoad() {
        // Only values of existing keys change, so the iteration has no structural change. The
        // paths stay known and then read as answered FALSE rather than missing.
        for (String path : preparedSharesToLoad.keySet())
            preparedSharesToLoad.put(path, Boolean.FALSE);
    }
    
    public void clearRemoveShare() {
        for (String path : preparedRemovedShares.keySet())
            preparedRemovedShares.put(path, Boolean.FALSE);
    }
    
    /**
     * Not a pure query: preparedCollisions also sets or clears the load location on each collision
     * in the operation.
     */
    public List<IStatus> isPreparedForCollisions(ILoadOperation loadOperation) {
        return preparedCollisions(loadOperation.getCollisions());
    }
    
    public List<IStatus> isPreparedForRemovedShares(ILoadOperation loadOperation) {
        // Also passes each answer, or false, to isToBeDeleted on the operation's removed shares.
        return preparedRemovedShares(loadOperation.getSharesToBeRemoved());
    }
    
    public List<IStatus> isPreparedForNewItemsToLoad(ILoadOperation loadOperation) {
        // Passing false keeps each share's willLoad untouched and selects the second message text.
        return preparedNewItemsToLoad(loadOperation.getNewSharesToLoad(), false);
    }
    
    public boolean isPreparedFor(ILoadOperation loadOperation) {
        // Removed shares are not checked here, so a missing removal answer does not make this
        // false.
        return isPreparedForCollisions(loadOperation).size() == 0 &&
            isPreparedForNewItemsToLoad(loadOperation).size() == 0 ? true : false;
    }
    
    /*
     * This goes through and trims out any answers that are now obsolete, based
     * on the info contained in the load operation.
     */
    public void trimAnswersFor(ILoadOperation loadOperation) {
        
        // local collisions
        Map<IRelativeLocation, ILoadLocation> newCollisionLocations = new HashMap<IRelativeLocation, ILoadLocation>();
        // Fresh maps are filled and then swapped in, so any answer whose path is not in the
        // operation is dropped.
        Map<String, Boolean> newRemovedShares = new HashMap<String, Boolean>();
        Map<String, Boolean> newSharesToLoad = new HashMap<String, Boolean>();
        
        // First pass keeps the load answers of colliding shares. A FALSE answer marks the
        // collision so its location is discarded in the next pass.
        List<ICollision> doNotOverwrite = new ArrayList<ICollision>();
        for (ICollision collision : loadOperation.getCollisions()) { 
            final String path = collision.getShareable().getLocalPath().toString();
            final Boolean overwrite = preparedSharesToLoad.get(path);
            if (overwrite != null) {
                // don't bother adding if we don't care
                newSharesToLoad.put(path, overwrite);
                if (!overwrite.booleanValue())
                    doNotOverwrite.add(collision);
            }
        }
        
        // Example: path p has location L and no load answer. p is not in doNotOverwrite, so L is
        // kept if the collision still offers L. With a FALSE answer, L is dropped even if offered.
        for (ICollision collision : loadOperation.getCollisions()) {
            final IRelativeLocation path = collision.getShareable().getLocalPath();
            final ILoadLocation location = preparedCollisionLocations.get(path);
            
                                        // can't be doing it if we're not doing it
            if (location != null && !doNotOverwrite.contains(collision) &&
                                        // can't be doing something if it's not capable of being done
                collision.getLocations().contains(location)) {
                newCollisionLocations.put(path, location);
            }
        }
        // The out-of-sync map and the invalid request set are not trimmed here; only reset clears
        // them.
        preparedCollisionLocations = newCollisionLocations;
        
        // removed shares
        for (IRemovedShare removedShare : loadOperation.getSharesToBeRemoved()) {
            final String path = removedShare.getLocalPath().toString();
            final Boolean answer = preparedRemovedShares.get(path);
            if (answer != null) {
                newRemovedShares.put(path, answer);
            }
        }
        preparedRemovedShares = newRemovedShares;
        
        // new shares to load
        for (IShareableToLoad shareToLoad : loadOperation.getNewSharesToLoad()) {
            final String path = shareToLoad.getShareable().getLocalPath().toString();
            final Boolean answer = preparedSharesToLoad.get(path);
            if (answer != null) {
                newSharesToLoad.put(path, answer);
            }
        }
        preparedSharesToLoad = newSharesToLoad;
    }

    @Override
    public int collision(Collection<ICollision> collisions,
            Collection<IRemovedShare> removedShares, Collection<IShareOutOfSync> sharesOutOfSync) {
        
        
        // Missing answers for collisions and for removed shares go into separate dialogs with
        // their own messages. 0 is returned whether or not either dialog was shown.
        final List<IStatus> stats = preparedCollisions(collisions);
        if (stats.size() > 0)
            JFaceUtils.showError(Messages.PreparedLoadHandler_0, null,
                    new MultiStatus("com.ibm.team.filesystem.client", 1, stats.toArray(new IStatus[stats.size()]), Messages.PreparedLoadHandler_2, null));
        
        final List<IStatus> statsRemoved = preparedRemovedShares(removedShares);
        if (statsRemoved.size() > 0)
            JFaceUtils.showError(Messages.PreparedLoadHandler_1, null,
                    new MultiStatus("com.ibm.team.filesystem.client", 1, statsRemoved.toArray(new IStatus[statsRemoved.size()]), Messages.PreparedLoadHandler_9, null));
        
        return 0;
    }

    @Override
    public int deletedContent(Collection<IShareable> contentDeleted) {
        // The path list is built on the calling thread before the UI work. The local named input
        // hides the field of the same name inside this method.
        final IWorkbench workbench = PlatformUI.getWorkbench();
        Display display = workbench.getDisplay();

        final Collection<IRelativeLocation> input = new ArrayList<IRelativeLocation>();
        for (IShareable share : contentDeleted)
            input.add(share.getLocalPath());

        // syncExec blocks the caller until the dialog has been run on the display thread.
        display.syncExec(new Runnable() {
            public void run() {
                Shell shell = workbench.getActiveWorkbenchWindow().getShell();

                ListDialog dialog = new ListDialog(shell);
                dialog.setInput(input);
                dialog.setMessage(Messages.PreparedLoadHandler_contentDeletedMessage);
                dialog.setTitle(Messages.PreparedLoadHandler_cannotLoadContent);
                dialog.setContentProvider(ArrayContentProvider.getInstance());
                dialog.setLabelProvider(new LabelProvider());
                // The dialog only informs: whatever the user does is not read, and 0 is returned.
                dialog.open();
            }
        });
        return 0;
    }

    /*
     * Private methods
     */
    
    /*
     * Check if we're prepared for all colisions in this collection. Also, set the load locations
     * as determined by the prepared answers.
     */
    private List<IStatus> preparedCollisions(Collection<ICollision> collisions) {

        // ERROR statuses mark colliding paths with no answer at all. INFO statuses mark paths that
        // were answered but could not be resolved to a location.
        final List<IStatus> stats = new ArrayList<IStatus>();
        
        /*
         *  Some collides are degenerate. These cases are collides that have no collisions that
         *  are actually 'collisions'.  Just new additions to the tree.
         */
        List<ICollision> toChooseLocation = new ArrayList<ICollision>();
        for (ICollision collision : collisions) {
            // Only collisions with existing content must have an answer in either map; the others
            // go straight to location selection.
            if (collision.collidedWithExistingContent()) {
                final IRelativeLocation path = collision.getShareable().getLocalPath();
                final String stringPath = path.toString();
                // A path found only in the out-of-sync map passes this check but has no load
                // answer, so the second loop still adds an INFO status for it.
                if (preparedSharesOutOfSync.containsKey(path) || preparedSharesToLoad.containsKey(stringPath)) {
                    toChooseLocation.add(collision);
                }
                else {
                    stats.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.PreparedLoadHandler_3, stringPath)));
                    // The location is cleared so a location set on an earlier pass is not reused.
                    collision.setLoadLocation(null);
                }
            }
            else
                toChooseLocation.add(collision);
        }
        
        for (ICollision collision : toChooseLocation) {
            
            final IRelativeLocation path = collision.getShareable().getLocalPath();
            final String pathString = path.toString();
            final Boolean load = preparedSharesToLoad.get(pathString);
            // No load answer: the location is cleared. A FALSE answer falls through both branches
            // and leaves the collision's load location unchanged.
            if (load == null) {
                stats.add(FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.PreparedLoadHandler_4, pathString)));
                collision.setLoadLocation(null);
            }
            else if (load.booleanValue())  {
                
                /*
                 * If this share is out of sync, pick the location that matches its sharing
                 * descriptor; otherwise fall back to the prepared location.
                 */
                final ILoadLocation location;
                // The first offered location whose component and root versionable both match the
                // share's sharing descriptor is used. The labelled break ends the search at that
                // match.
                IShareOutOfSync outOfSync = preparedSharesOutOfSync.get(path);
                ILoadLocation outOfSyncLocation = null;
                if (outOfSync != null) {
                    out: for (ILoadLocation possibleLocation : collision.getLocations()) {
                        ISharingDescriptor sharingDescriptor = outOfSync.getShare().getSharingDescriptor();
                        if (possibleLocation.getComponent().sameItemId(sharingDescriptor.getComponent())
                            && possibleLocation.getRootToLoad().sameItemId(sharingDescriptor.getRootVersionable())) {
                            outOfSyncLocation = possibleLocation;
                            break out;
                        }
                    }
                }
                // A prepared location counts only when no out-of-sync match was found; a match
                // overrides it.
                if (outOfSyncLocation == null)
                    location = preparedCollisionLocations.get(path);
                else
                    location = outOfSyncLocation;
                
                // The location is cleared here too, so the collision does not keep a stale choice.
                if (location == null) {
                    stats.add(FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.PreparedLoadHandler_5, pathString)));
                    collision.setLoadLocation(null);
                }
                
                // the load location is not among the choosable answers
                else if (!collision.getLocations().contains(location)) {
                    stats.add(FileSystemStatusUtil.getStatusFor(IStatus.INFO, 
                                                NLS.bind(Messages.PreparedLoadHandler_6, pathString, location.getComponent().getName())));
                    collision.setLoadLocation(null);
                }

                // otherwise, we are good to go
                else
                    collision.setLoadLocation(location);
            }
        }
            
        return stats;

    }
    
    private List<IStatus> preparedRemovedShares(Collection<IRemovedShare> removedShares) {
        
        final List<IStatus> stats = new ArrayList<IStatus>();
        for (IRemovedShare removedShare : removedShares) {
            
            final String path = removedShare.getLocalPath().toString();
            final Boolean answer = preparedRemovedShares.get(path);
            // An unanswered removed share gets false and is reported with an INFO status.
            if (answer == null) {
                stats.add(FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.PreparedLoadHandler_7, path)));
                removedShare.isToBeDeleted(false);
            } else {
                removedShare.isToBeDeleted(answer.booleanValue());
            }
        }
        
        return stats;
    }

    @Override
    public int newItemsToLoad(Collection<IShareableToLoad> sharesToLoad) {

        // Passing true writes each answer into the share's willLoad, and a missing answer becomes
        // false.
        final List<IStatus> stats = preparedNewItemsToLoad(sharesToLoad, true);
        if (stats.size() > 0)
            JFaceUtils.showError(Messages.PreparedLoadHandler_8, null,
                    new MultiStatus("com.ibm.team.filesystem.client", 1, stats.toArray(new IStatus[stats.size()]), Messages.PreparedLoadHandler_10, null));
        return 0;
    }
    
    private List<IStatus> preparedNewItemsToLoad(Collection<IShareableToLoad> sharesToLoad, boolean setShareToLoad) {
        
        final String message = setShareToLoad ? Messages.PreparedLoadHandler_11 : Messages.PreparedLoadHandler_12;
        final List<IStatus> stats = new ArrayList<IStatus>();
        for (IShareableToLoad shareToLoad : sharesToLoad) {

            final String path = shareToLoad.getShareable().getLocalPath().toString();
            Boolean answer = preparedSharesToLoad.get(path);
            // A missing answer is reported and treated as false. When setShareToLoad is false, the
            // loop only counts missing answers.
            if (answer == null) {
                stats.add(FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(message, path)));
                answer = false;
            }
            if (setShareToLoad)
                shareToLoad.setWillLoad(answer.booleanValue());
        }
        
        return stats;
    }
    
    @Override
    public int overlappingLoadRequests(Collection<ILoadOverlap> foldersOverlapping) {

        // Each string in each array from ProblemReport becomes its own ERROR status. Example: two
        // overlaps giving two messages each yield four statuses and a return of 1. No overlap
        // messages gives 0.
        final List<IStatus> stats = preparedOverlappingRequests(foldersOverlapping);
        // Called before the size check, so the dialog is shown even when the status list is empty.
        JFaceUtils.showError(Messages.PreparedLoadHandler_13, Messages.PreparedLoadHandler_14,
                new MultiStatus("com.ibm.team.filesystem.client", IStatus.ERROR, stats.toArray(new IStatus[stats.size()]), Messages.PreparedLoadHandler_15, null));
        if (stats.size() > 0)
            return 1;
        else
            return 0;
    }
    
    private List<IStatus> preparedOverlappingRequests(Collection<ILoadOverlap> foldersOverlapping) {

        final List<IStatus> stats = new ArrayList<IStatus>();
        for (ILoadOverlap overlap : foldersOverlapping) {
            for (String[] shareOrFolderOverlap : ProblemReport.getOverlapMessages(input, overlap))
                for (String message : shareOrFolderOverlap)
                    stats.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, message));
        }
        
        return stats;
    }

    @Override
    public int invalidLoadRequest(Collection<IInvalidLoadRequest> requests) {
        
        List<IStatus> stats = new ArrayList<IStatus>();
        // Statuses are kept only for requests not in the prepared invalid set; if every request is
        // in that set, no dialog appears.
        for (IInvalidLoadRequest invalid : requests) {
            ILoadRequest request = invalid.getInvalidRequest();
            if (!preparedInvalidRequests.contains(request))
                stats.add(invalid.getStatus());
        }
        
        if (!stats.isEmpty())
            JFaceUtils.showError(
                    Messages.PreparedLoadHandler_16, null,
                    new MultiStatus("com.ibm.team.filesystem.client", IStatus.INFO, stats.toArray(new IStatus[stats.size()]),
                            Messages.PreparedLoadHandler_17, null));
        
        // 0 is returned whether or not problems were shown.
        return 0;
    }

    @Override
    public int invalidLoadLocations(Collection<IInvalidLoadLocation> invalidLoadLocations) {
        // Same filter as invalidLoadRequest, keyed by each location's load request.
        // input.accumulateStatus adds the statuses for each remaining location to the list.
        List<IStatus> stats = new ArrayList<IStatus>(invalidLoadLocations.size());
        for (IInvalidLoadLocation ill : invalidLoadLocations) {
            if (!preparedInvalidRequests.contains(ill.getLoadRequest())) {
                input.accumulateStatus(ill, stats);
            }
        }
        
        if (!stats.isEmpty())
            JFaceUtils.showError(
                    Messages.PreparedLoadHandler_16, null,
                    StatusUtil.newStatus(this, Messages.PreparedLoadHandler_17, stats));
        
        return 0;
    }

    @Override
    public int multipleSandboxLoad(final Collection<IMultipleSandboxLoad> locations) {

        // The one-element array lets the Runnable pass back a result. It starts at 1, so any
        // outcome other than OK returns 1 and OK returns 0. syncExec has finished before result[0]
        // is read.
        final int result[] = new int[] { 1 };
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                IStatus status = createStatus(locations);
                StatusDialog dialog = new StatusDialog(null, Messages.PreparedLoadHandler_MultipleSandboxLoadDialogTitle,
                        Messages.PreparedLoadHandler_MultipleSandboxLoadDialogMessage, null, status,  IStatus.INFO | IStatus.WARNING | IStatus.ERROR);
                if (dialog.open() == IDialogConstants.OK_ID)
                    result[0] = 0;
            }
        });
        return result[0];
    }

    @Override
    public BackupDilemmaHandler getBackupDilemmaHandler() {
        // A new backup handler is built on every call.
        return new WarnBackupUser(null, null);
    }

    private IStatus createStatus(Collection<IMultipleSandboxLoad> locations) {
        List<IStatus> info = new ArrayList<IStatus>();
        for (IMultipleSandboxLoad location : locations) {
            input.accumulateStatus(location, info);
        }
        // A single status is shown as it is. Any other count, including zero, is wrapped in a
        // multi-status.
        if (info.size() == 1)
            return info.get(0);
        return StatusUtil.newStatus(this, Messages.PreparedLoadHandler_MultipleSandboxLoadMultiStatus, info);
    }

    @Override
    public void reset() {
        // Clears all five stores, including the out-of-sync and invalid request entries that
        // trimAnswersFor keeps.
        preparedSharesToLoad.clear();
        preparedCollisionLocations.clear();
        preparedRemovedShares.clear();
        preparedInvalidRequests.clear();
        preparedSharesOutOfSync.clear();
    }
}
