/*
 * This table column shows a baseline's description for baseline history entries and a
 * not-applicable message for every other entry. Whether it is shown by default is read from the
 * history view input.
 */
package com.ibm.team.internal.filesystem.ui.views.history.columns;

import com.ibm.team.filesystem.ui.configuration.IHistoryEntry;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.history.entries.BaselineHistoryEntry;
import com.ibm.team.internal.filesystem.ui.views.history.inputs.AbstractHistoryViewInput;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.IConversion;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;

public class BaselineDescriptionColumn extends ConvertColumn<IHistoryEntry, String> implements IHistoryViewColumn {

    public BaselineDescriptionColumn(SimpleTableViewer<IHistoryEntry> viewer, String name, int width) {
        super(viewer, name, width, new IConversion<IHistoryEntry, String>() {
            public String createAdapter(IHistoryEntry source) {
                // For example, a change set entry shows
                // Messages.IHistoryViewColumn_NOT_APPLICABLE, while a BaselineHistoryEntry shows
                // whatever getBaselineDescription returns.
                return (source instanceof BaselineHistoryEntry) ? ((BaselineHistoryEntry) source).getBaselineDescription() : Messages.IHistoryViewColumn_NOT_APPLICABLE;
            }
        }, true);
    }

    public boolean getDefaultVisible(AbstractHistoryViewInput input) {
        // This is only the default. The input decides it, so different inputs can show or hide the
        // column.
        return input.getShowBaselineDescriptionColumn();
    }
}
