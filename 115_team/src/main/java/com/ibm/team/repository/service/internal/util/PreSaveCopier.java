package com.ibm.team.repository.service.internal.util;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;

/**
 * Builds the state the repository stores from a working copy: a copy of its persistent part with
 * the ids, predecessor and modification data of the new (or updated) state, the references to other
 * items in their stored form, and the content it holds collected for saving. The result is
 * immutable and protected, so it can be shared with the caches.
 */
public class PreSaveCopier {

    /**
     * A new state of the item.
     * 
     * @param predecessorState the state the new one follows, or null (new item, or history deleted)
     * @param workingCopy the item as the caller changed it (not altered)
     * @param foundContent receives the content values the new state holds
     * @param modified the modification time of the new state
     * @param contrib who saves it
     * @param claimed whether the content is already claimed (not used for the copy)
     * @param deleteHistory whether the save replaces the item's history (no predecessor then)
     * @return the new state
     */
    public Item copy(IItem predecessorState, IItem workingCopy, Collection<IContent> foundContent, Timestamp modified,
            IContributorHandle contrib, boolean claimed, Connection conn, IJPIMappingService jpiMappingService,
            IComponentMetadataProviderManagerService cmpms, boolean deleteHistory) throws TeamRepositoryException {
        // Copy of the persistent part only, so the working copy itself stays unchanged.
        Item newState = persistentCopy(workingCopy);
        // No predecessor when there is no earlier state or the history is dropped, so the new
        // state starts a fresh history.
        UUID predecessorId = (predecessorState == null || deleteHistory) ? null : predecessorState.getStateId();
        if (newState instanceof Auditable) {
            Auditable auditable = (Auditable) newState;
            auditable.setPredecessor(predecessorId);
            // Reads the working copy as Auditable, which holds because newState is a copy of it.
            auditable.setMergePredecessor(((Auditable) workingCopy).getWorkingCopyMergePredecessor());
        } else if (newState instanceof SimpleItem) {
            ((SimpleItem) newState).setPredecessor(predecessorId);
        }
        // A fresh state id on every save, so each save adds a distinct state.
        newState.setStateId(UUID.generate());
        newState.setModified(modified);
        newState.setModifiedBy(contrib);
        // Finishing comes last because it makes the state immutable, so every setter must run
        // before it.
        return finish(newState, foundContent);
    }

    /**
     * The state that replaces a stored state in place: it keeps the state id and the modification
     * data of the stored state.
     * 
     * @param predecessor the predecessor of the stored state, or null
     * @param isRewrite whether URLs in the state are rewritten to their stored form (URL mappings)
     */
    public Item copyForUpdate(IItem predecessor, IItem workingCopy, Collection<IContent> foundContent, Timestamp modified,
            IContributorHandle modifiedBy, UUID stateId, boolean isRewrite, Connection conn, IJPIMappingService jpiMappingService,
            IComponentMetadataProviderManagerService cmpms) throws TeamRepositoryException {
        Item newState = persistentCopy(workingCopy);
        // Auditable states get the predecessor passed in, while SimpleItem keeps the predecessor
        // its working copy already holds.
        UUID predecessorId = predecessor == null ? null : predecessor.getStateId();
        if (newState instanceof Auditable) {
            ((Auditable) newState).setPredecessor(predecessorId);
        } else if (newState instanceof SimpleItem) {
            ((SimpleItem) newState).setPredecessor(((SimpleItem) workingCopy).getPredecessor());
        }
        // The stored state's id is reused, so this state replaces it rather than adding one.
        newState.setStateId(stateId);
        newState.setModified(modified);
        newState.setModifiedBy(modifiedBy);
        if (isRewrite) {
            // The rewrite changes the state and so must happen before finish makes it immutable.
            ItemURLRewriter.rewriteItemAndPopulateQueryableJPIMapping(newState, jpiMappingService, true, cmpms, conn);
        }
        return finish(newState, foundContent);
    }

    private Item persistentCopy(IItem workingCopy) {
        Item copy = (Item) ItemEmfUtils.copyPersistent((EObject) workingCopy.getAdapter(EObject.class));
        ItemEmfUtils.setIdOfAllHelpers(copy, false);
        // References to other items are put in their stored form before the state is finished.
        ItemEmfUtils.INSTANCE.dissolveAndBundleReferencesDepthZero((EObject) copy, null);
        return copy;
    }

    private Item finish(Item newState, Collection<IContent> foundContent) {
        // Derived properties are fixed first, so the content scan and the frozen state both see
        // them.
        newState.fixDerivedProperties();
        // content values are contained objects of the state or of its helpers
        for (Iterator<EObject> it = ((EObject) newState).eAllContents(); it.hasNext();) {
            EObject each = it.next();
            if (each instanceof IContent) {
                // Appended to the caller's collection, which is not cleared; whether duplicates
                // are kept depends on that collection.
                foundContent.add((IContent) each);
            }
        }
        // After this no change is possible, which is why the state can be shared with the caches.
        newState.makeImmutable();
        newState.protect();
        return newState;
    }
}
