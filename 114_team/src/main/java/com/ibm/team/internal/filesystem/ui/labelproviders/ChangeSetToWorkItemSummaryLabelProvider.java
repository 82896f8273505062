/*
 * Labels a change set description record with its link summary and a change or completed-change
 * icon, overlaid with decoration flags from getFlagsFor.
 */
package com.ibm.team.internal.filesystem.ui.labelproviders;

import com.ibm.team.filesystem.client.internal.namespace.impl.DescriptionRecord;
import com.ibm.team.filesystem.ui.changes.views.DecorationImageDescriptor;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.repository.rcp.ui.internal.utils.BaseLabelProvider;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ViewerLabel;

public class ChangeSetToWorkItemSummaryLabelProvider extends BaseLabelProvider {

	public void updateLabel(ViewerLabel label, Object element) {
		// element must be a DescriptionRecord; anything else throws ClassCastException.
		DescriptionRecord e = (DescriptionRecord) element;
		label.setText(e.getChangeSetLinkSummary().getSummary());
    	ImageDescriptor imageDescriptor = e.isComplete() ? ImagePool.CHANGE_COMPLETED : ImagePool.CHANGE;
    	int flags = getFlagsFor(e);
    	imageDescriptor= new DecorationImageDescriptor(imageDescriptor, flags, 0);
		label.setImage(getImage(imageDescriptor));
	}

    /**
     * Computes the decoration flags for the work item type, completion and
     * rebase state of the given record.
     */
    public static int getFlagsFor(DescriptionRecord record) {
        int flags = 0;
        int type = record.getWorkItemType();
        // Only work item types 1 and 2 add a flag; any other type adds none.
        switch (type) {
        case 1:
            flags |= 0x10000;
            break;
        case 2:
            flags |= 0x20000;
            break;
        default:
            break;
        }
        if (record.isComplete())
        	flags |= 8;
        IChangeSet changeSet = record.getChangeSet();
        // When the change set has an original, the flag chosen depends on whether that original
        // has the same item id as the change set itself. Example: a complete record of type 2 with
        // no change set yields 0x20000 | 8 = 0x20008.
        if(changeSet != null) {
            IChangeSetHandle original = changeSet.getOriginalChangeSet();
            if(original != null) {
                if(original.sameItemId(changeSet))
                    flags |= 0x4000000;
                else
                    flags |= 0x10000000;
            }
        }
        return flags;
    }
	
}
