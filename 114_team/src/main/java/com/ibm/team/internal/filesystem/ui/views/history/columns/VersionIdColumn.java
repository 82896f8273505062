/*
 * This column shows a versionable entry's version id. Entries with no id are labelled as deleted
 * when their target item's file item is deleted. Every other case, including entries that are not
 * versionable, shows a not-applicable message, and the column's default visibility comes from the
 * input.
 */
package com.ibm.team.internal.filesystem.ui.views.history.columns;

import com.ibm.team.filesystem.ui.configuration.IHistoryEntry;
import com.ibm.team.filesystem.ui.wrapper.AbstractFileSystemItemWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.history.entries.VersionableHistoryEntry;
import com.ibm.team.internal.filesystem.ui.views.history.inputs.AbstractHistoryViewInput;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.IConversion;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;

public class VersionIdColumn extends ConvertColumn<IHistoryEntry, String> implements IHistoryViewColumn {

    public VersionIdColumn(SimpleTableViewer<IHistoryEntry> viewer, String name, int width) {
        super(viewer, name, width, new IConversion<IHistoryEntry, String>() {
            public String createAdapter(IHistoryEntry source) {
                if (source instanceof VersionableHistoryEntry) {
                    VersionableHistoryEntry entry = (VersionableHistoryEntry) source;
                    // A present version id always wins, even for a deleted item.
                    if (entry.getVersionId() != null) {
                        return entry.getVersionId();
                    }
                    // No version id: label deleted items as such
                    AbstractFileSystemItemWrapper item = entry.getTargetItem();
                    // Only a non-null target item is checked. A null item, or one that is not
                    // deleted, falls through to the not-applicable text below.
                    if (item != null && item.getFileItem().isDeleted()) {
                        return Messages.HistoryView_deletedVersionLabel;
                    }
                }
                // This covers three cases: non-versionable entries, versionable entries without an
                // id or target item, and versionable entries whose item is not deleted.
                return Messages.IHistoryViewColumn_NOT_APPLICABLE;
            }
        });
    }

    public boolean getDefaultVisible(AbstractHistoryViewInput input) {
        return input.getShowVersionIdColumn();
    }
}
