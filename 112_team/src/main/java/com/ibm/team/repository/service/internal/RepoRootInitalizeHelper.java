/*
 * Brings the stored repository root into a usable state and returns it. ensureInitialized fetches
 * the root; when a reset is flagged, it deletes the root and saves a freshly built one. Otherwise,
 * if the license state is unset, it saves a completed copy under the same item id; if neither
 * applies, it returns the fetched root as is. Each save runs in one transaction, and a missing
 * item or stale data makes the save return null, so the loop fetches the root again and retries.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryRoot;

/**
 * Responsible for examining the RepositoryRoot, resetting or upgrading it as needed.
 */
public class RepoRootInitalizeHelper {
    /**
     * Source of the root, the transaction service and the CRUD service used for every read and
     * write here.
     */
    private RepositoryItemService repoService;

    public RepoRootInitalizeHelper(RepositoryItemService service) {
        repoService = service;
    }

    public IRepositoryRoot ensureInitialized() throws TeamRepositoryException {
        IRepositoryRoot newRoot = null;
        // A null result means the save hit a missing or stale root, so the root is fetched and
        // judged again; a fetch that returns null ends the loop with an exception instead.
        while (newRoot == null) {
            RepositoryRoot repoRoot = (RepositoryRoot) repoService.fetchRepositoryRoot();
            if (repoRoot == null) {
                throw new TeamRepositoryException("Failed to fetch repository root");
            }
            if (repoRoot.isResetRequired()) {
                newRoot = initializeRepositoryRoot(repoRoot);
            } else {
                // ensure updated to latest version and add new fields if necessary.
                newRoot = makeRootComplete(repoRoot);
            }
        }
        return newRoot;
    }

    /**
     * Returns the fetched root itself when its license state is already set, so no write happens;
     * otherwise it saves the completed copy without deleting anything, since both carry the same
     * item id.
     */
    private IRepositoryRoot makeRootComplete(RepositoryRoot oldRoot) throws TeamRepositoryException {
        if (!oldRoot.isSetLicenseState()) {
            IRepositoryRoot newRoot = completeRootLicenseState(oldRoot);
            return updateRepoRoot(oldRoot, newRoot, false);
        }
        return oldRoot;
    }

    /**
     * A reset replaces the root with a new item under a newly generated item id, so the old root
     * is deleted in the same transaction before the new one is saved.
     */
    private IRepositoryRoot initializeRepositoryRoot(final IRepositoryRoot oldRoot) throws TeamRepositoryException {
        final IRepositoryRoot newRoot = createNewRepositoryRoot();
        return updateRepoRoot(oldRoot, newRoot, true);
    }

    /**
     * Returns newRoot once saved, or null when the transaction throws ItemNotFoundException or
     * StaleDataException, which ensureInitialized treats as a signal to retry; any other
     * TeamRepositoryException propagates to the caller.
     */
    private IRepositoryRoot updateRepoRoot(final IRepositoryRoot oldRoot, final IRepositoryRoot newRoot,
            final boolean delete) throws TeamRepositoryException {
        try {
            IRepositoryRoot savedRoot = repoService.getInternalTransactionService().runInTransaction(false,
                    new IRepositoryRunnable<IRepositoryRoot>() {
                        public IRepositoryRoot run(IRepositoryDataMediator mediator) throws TeamRepositoryException {
                            // Only the reset path deletes; the completion path writes a new state
                            // of the same item.
                            if (delete) {
                                repoService.getRepositoryItemCrudService().deleteItem(oldRoot);
                            }
                            repoService.getRepositoryItemCrudService().saveItem(newRoot);
                            return newRoot;
                        }
                    });
            return savedRoot;
        } catch (ItemNotFoundException e) {
            return null;
        } catch (StaleDataException e) {
            // the root was changed concurrently. Loop back around to pick up the new version
            return null;
        }
    }

    private IRepositoryRoot createNewRepositoryRoot() throws TeamRepositoryException {
        RepositoryRoot repoRoot = (RepositoryRoot) IRepositoryRoot.ITEM_TYPE.createItem();
        repoRoot.setName("Repo");
        repoRoot.setItemId(UUID.generate());
        repoRoot.setStateId(UUID.generate());
        // Clearing the reset flag keeps the next fetch from resetting the root again.
        repoRoot.setResetRequired(false);
        repoRoot.setLicenseState(null);
        repoRoot.setContextId(IContext.PUBLIC);
        return repoRoot;
    }

    /*
     * When a repository root that was written by an old repo is found, completen the fields that were added
     * later in it's upgrade to be a current root.
     */
    private IRepositoryRoot completeRootLicenseState(RepositoryRoot oldRoot) throws TeamRepositoryException {
        RepositoryRoot repoRoot = (RepositoryRoot) IRepositoryRoot.ITEM_TYPE.createItem();
        repoRoot.setName(oldRoot.getName());
        repoRoot.setItemId(oldRoot.getItemId());
        // A new state id whose predecessor is the fetched state id records this save as the next
        // state of the root that was read; the name, item id and modification data are carried
        // over.
        repoRoot.setStateId(UUID.generate());
        repoRoot.setWorkingCopyPredecessor(oldRoot.getStateId());
        repoRoot.setModifiedBy(oldRoot.getModifiedBy());
        repoRoot.setModified(oldRoot.getModified());
        // This copies false, because makeRootComplete is only reached when no reset is required.
        repoRoot.setResetRequired(oldRoot.isResetRequired());
        repoRoot.setLicenseState(null);
        repoRoot.setContextId(IContext.PUBLIC);
        return repoRoot;
    }
}
