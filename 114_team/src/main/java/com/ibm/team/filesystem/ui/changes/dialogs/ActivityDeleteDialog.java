/*
 * Builds a question-icon confirmation dialog for one of nine activity operations, taking its title
 * and message from parallel string tables indexed by the operation type constant. A collection of
 * exactly one activity selects the singular wording; any other size selects the plural wording,
 * and the plural message gets the count bound into it.
 */
package com.ibm.team.filesystem.ui.changes.dialogs;

import com.ibm.team.internal.filesystem.ui.Messages;

import java.util.Collection;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;

/**
 * Generic confirmation dialog for operations on activities that deal with abandoning some activity or its changes
 */
public class ActivityDeleteDialog extends MessageDialog {

    /**
     * Operation types. Each value is an index into all four string tables below, so adding a type
     * means adding an entry at the same position in every table. A value outside 0 to 8 throws
     * ArrayIndexOutOfBoundsException when the dialog is built.
     */
    public static final int OUTGOING_ACTIVITY_SUSPEND = 0;
    public static final int SUSPENDED_ACTIVITY_RESUME = 1;
    public static final int SUSPENDED_ACTIVITY_REMOVE = 2;
    public static final int ACCEPTED_ACTIVITY_DISCARD = 3;
    public static final int ACCEPTED_ACTIVITY_ROLLBACK = 4;
    public static final int DELIVERED_ACTIVITY_ROLLBACK = 5;
    public static final int FILE_CHANGE_UNDO = 6;
    public static final int WORK_ITEM_REMOVE = 7;
    public static final int IGNORE_CHANGE = 8;

    /**
     * The four tables run in parallel: entry n of each table belongs to type n, and each table
     * holds nine entries.
     */
    private static final String[] TITLE_SINGLE = new String[] { Messages.ActivityDeleteDialog_0, Messages.ActivityDeleteDialog_1, Messages.ActivityDeleteDialog_2, Messages.ActivityDeleteDialog_3,
            Messages.ActivityDeleteDialog_4, Messages.ActivityDeleteDialog_5, Messages.ActivityDeleteDialog_6, Messages.ActivityDeleteDialog_7, Messages.ActivityDeleteDialog_34 };
    private static final String[] TITLE_MULTI = new String[] { Messages.ActivityDeleteDialog_8, Messages.ActivityDeleteDialog_9, Messages.ActivityDeleteDialog_10, Messages.ActivityDeleteDialog_11,
            Messages.ActivityDeleteDialog_12, Messages.ActivityDeleteDialog_13, Messages.ActivityDeleteDialog_14, Messages.ActivityDeleteDialog_15, Messages.ActivityDeleteDialog_35 };
    private static final String[] MESSAGE_SINGLE = new String[] { Messages.ActivityDeleteDialog_16, Messages.ActivityDeleteDialog_17, Messages.ActivityDeleteDialog_18, Messages.ActivityDeleteDialog_19,
            Messages.ActivityDeleteDialog_20, Messages.ActivityDeleteDialog_21, Messages.ActivityDeleteDialog_22, Messages.ActivityDeleteDialog_23, Messages.ActivityDeleteDialog_36 };
    private static final String[] MESSAGE_MULTI = new String[] { Messages.ActivityDeleteDialog_24, Messages.ActivityDeleteDialog_25, Messages.ActivityDeleteDialog_26, Messages.ActivityDeleteDialog_27,
            Messages.ActivityDeleteDialog_28, Messages.ActivityDeleteDialog_29, Messages.ActivityDeleteDialog_30, Messages.ActivityDeleteDialog_31, Messages.ActivityDeleteDialog_37 };

    /**
     * Only a size of exactly one gets the single title; any other size, including an empty
     * collection, gets the plural one.
     */
    static String getDialogTitle(Collection activities, int type) {
        return activities.size() == 1 ? TITLE_SINGLE[type] : TITLE_MULTI[type];
    }

    static String getDialogMessage(Collection activities, int type) {
        // Plural messages go through NLS.bind, so for three activities the value 3 fills the
        // message's first placeholder. Single messages are used as they stand.
        return activities.size() == 1 ? MESSAGE_SINGLE[type] : NLS.bind(MESSAGE_MULTI[type], Integer.valueOf(activities.size()));
    }

    /**
     * No title image is passed. The button index 1 makes the second of the two button labels the
     * default button.
     */
    public ActivityDeleteDialog(Shell parent, Collection activities, int type) {
        super(parent, getDialogTitle(activities, type), null, getDialogMessage(activities, type), MessageDialog.QUESTION, new String[] { Messages.ActivityDeleteDialog_32,
                Messages.ActivityDeleteDialog_33 }, 1);
    }
}
