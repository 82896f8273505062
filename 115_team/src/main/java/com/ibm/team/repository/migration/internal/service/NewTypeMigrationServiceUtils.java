package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.model.SimpleItem;

/**
 * Helpers of the new-type migration: the new item made for a state of a replaced type takes over
 * the identity and history of that state.
 */
public final class NewTypeMigrationServiceUtils {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private NewTypeMigrationServiceUtils() {
    }

    /**
     * Copies the state fields of an auditable state to its replacement: item id, context,
     * modifier, predecessors and the state id and modification time. After the online migration
     * the states are written directly, so the state id and time are set on the new item; during
     * it the new state is saved through the item service, so they are requested
     * (requestedStateId/requestedModified) for the save to use.
     */
    public static void copyStateFields(Auditable oldItem, Auditable newItem, boolean afterOnlineMigration) {
        // The predecessor links are copied as they are, so the new state points at the old state's
        // predecessors, not at the old state.
        copyItemFields(oldItem, newItem, afterOnlineMigration);
        newItem.setPredecessor(oldItem.getPredecessor());
        newItem.setMergePredecessor(oldItem.getMergePredecessor());
        newItem.setWorkingCopyPredecessor(oldItem.getWorkingCopyPredecessor());
        newItem.setWorkingCopyMergePredecessor(oldItem.getWorkingCopyMergePredecessor());
    }

    /**
     * Copies the state fields of a simple item state to its replacement (item id, state id,
     * context, modification time and modifier, predecessor).
     */
    public static void copyStateFields(SimpleItem oldItem, SimpleItem newItem) {
        // Simple item states always get the state id and time set directly, never only requested.
        copyItemFields(oldItem, newItem, true);
        newItem.setPredecessor(oldItem.getPredecessor());
    }

    /**
     * Item id, context and modifier are always copied. With setState false, only a ManagedItem
     * target gets the state id and time, as requested values; any other target gets neither.
     */
    private static void copyItemFields(Item oldItem, Item newItem, boolean setState) {
        newItem.setItemId(oldItem.getItemId());
        newItem.setContextId(oldItem.getContextId());
        newItem.setModifiedBy(oldItem.getModifiedBy());
        if (setState) {
            newItem.setStateId(oldItem.getStateId());
            newItem.setModified(oldItem.getModified());
        } else if (newItem instanceof ManagedItem) {
            ManagedItem managed = (ManagedItem) newItem;
            managed.setRequestedStateId(oldItem.getStateId());
            managed.setRequestedModified(oldItem.getModified());
        }
    }
}
