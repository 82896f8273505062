/*
 * Builds the description and sync status data shown for sync view elements. An element is looked
 * up by id in the shared ComponentSyncModel singleton, and its runtime type picks one of the
 * setDescription overloads. Each overload appends category and value items to a fresh
 * DescriptionSyncDTO. Conflict items get several labelled lines, component sync models get one
 * uncategorized line, and any other object, including null, leaves the description empty. The sync
 * status is computed from the same singleton's component sync contexts.
 */
package com.ibm.team.filesystem.rcp.core.internal.rest.util;

import com.ibm.team.filesystem.client.rest.parameters.ParmsSyncDescription;
import com.ibm.team.filesystem.common.internal.rest.client.sync.DescriptionItemSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.DescriptionSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.FilesystemRestClientDTOsyncFactory;
import com.ibm.team.filesystem.common.internal.rest.client.sync.SyncStatusDTO;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;

import org.eclipse.core.runtime.IProgressMonitor;

public class SyncDescriptionUtil {
    /**
     * The instanceof order matters, because an object implementing both interfaces gets the
     * conflict description. The casts pick the overload at compile time; without them the empty
     * Object overload would always run.
     */
    public static DescriptionSyncDTO getDescription(ParmsSyncDescription parms) {
        DescriptionSyncDTO description = FilesystemRestClientDTOsyncFactory.eINSTANCE.createDescriptionSyncDTO();
        Object object = SyncViewDTOUtil.find(ComponentSyncModel.getInstance(), parms.id);
        if (object instanceof IConflictItem) {
            setDescription(description, (IConflictItem)object);
        } else if (object instanceof IComponentSyncModel) {
            setDescription(description, (IComponentSyncModel)object);
        } else {
            setDescription(description, object);
        }
        return description;
    }
    /**
     * Items are appended in display order, and each null-category resource line follows the
     * labelled side it belongs to. The two information lines differ only in the boolean passed to
     * getConflictInformation and getDetails.
     */
    static void setDescription(DescriptionSyncDTO description, IConflictItem conflictItem) {
        addItem(description, Messages.FilesystemHTMLGenerator_81, LabelsUtil.getConflictType(conflictItem, false));
        addItem(description, Messages.FilesystemHTMLGenerator_82, LabelsUtil.getConflictInformation(conflictItem, true, false) + LabelsUtil.getDetails(conflictItem, true, false));
        addItem(description, null, LabelsUtil.getConflictLocalResource(conflictItem, true, null));
        addItem(description, Messages.FilesystemHTMLGenerator_83, LabelsUtil.getConflictInformation(conflictItem, false, false) + LabelsUtil.getDetails(conflictItem, false, false));
        addItem(description, null, LabelsUtil.getConflictAcceptedResource(conflictItem, true, null));
        String hint = LabelsUtil.getResolveHint(conflictItem, false);
        // A null or empty hint adds no item, so the description holds five or six items.
        if (hint != null && hint.length() > 0){
            addItem(description, Messages.FilesystemHTMLGenerator_84, hint);
        }
    }
    /**
     * Adds one item with a null category.
     */
    static void setDescription(DescriptionSyncDTO description, IComponentSyncModel csm) {
        addItem(description, null, LabelsUtil.ContentDescription.getDescription(csm.getComponentSyncContexts(), true));
    }
    /**
     * Adds no items, so the returned description is empty.
     */
    static void setDescription(DescriptionSyncDTO description, Object element) {
    }
    /**
     * Appends to the existing item list, so the call order sets the item order, and category may
     * be null.
     */
    static void addItem(DescriptionSyncDTO description, String category, String value) {
        DescriptionItemSyncDTO item = FilesystemRestClientDTOsyncFactory.eINSTANCE.createDescriptionItemSyncDTO();
        item.setCategory(category);
        item.setValue(value);
        description.getItems().add(item);
    }
    public static SyncStatusDTO getSyncStatus(IProgressMonitor monitor) {
        return LabelsUtil.ContentDescription.getSyncStatus(ComponentSyncModel.getInstance().getComponentSyncContexts());
    }
}
