/*
 * This column shows when an entry was added, but only for entries with no target item whose
 * dynamic context is a WorkspaceContext. All other entries get a not-applicable message. The
 * column type is Object, so one column can hold either the delivery time value or that string.
 */
package com.ibm.team.internal.filesystem.ui.views.history.columns;

import com.ibm.team.filesystem.client.internal.namespace.impl.WorkspaceContext;
import com.ibm.team.filesystem.ui.configuration.IHistoryEntry;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.history.inputs.AbstractHistoryViewInput;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.IConversion;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;

public class DateAddedColumn extends ConvertColumn<IHistoryEntry, Object> implements IHistoryViewColumn {
    public DateAddedColumn(SimpleTableViewer<IHistoryEntry> viewer, String name, int width) {
        super(viewer, name, width, new IConversion<IHistoryEntry, Object>() {
            public Object createAdapter(IHistoryEntry historyEntry) {
                // Both conditions must hold. An entry tied to a specific item, or one viewed
                // outside a workspace context, falls to the not-applicable text.
                boolean showAddedInformation = historyEntry.getTargetItem() == null && 
                (historyEntry.getDynamicContext() instanceof WorkspaceContext);
                return showAddedInformation ? ((Object)historyEntry.getDeliveryTime()) : ((Object)Messages.IHistoryViewColumn_NOT_APPLICABLE);
            }
        }, true);
    }

    @Override
    public boolean getDefaultVisible(AbstractHistoryViewInput input) {
        // The default visibility is taken from the history view input.
        return input.getShowDateAddedColumn();
    }
}
