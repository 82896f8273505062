package com.ibm.team.filesystem.ui.changes;

import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.RepositoryUtils;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.scm.common.IChangeSet;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Helper class for renaming a change set
 */
public abstract class RenameChangeSetUtil {

    /**
     * Return codes of allowRename and ownerIsLoggedIn. RENAME_NOT_DONE_LOADING is returned while
     * the change set is still null.
     */
    public static final int RENAME_OK = 0;
    public static final int RENAME_NOT_LOGGED_IN = 1;
    public static final int RENAME_NOT_DONE_LOADING = 2;
    public static final int RENAME_OWNER_NOT_LOGGED_IN = 3;
    public static final int RENAME_NOT_ALLOWED_UNKNOWN = 4;
    
    private static final String MRU_COMMENTS = "MruComments"; //$NON-NLS-1$
    /**
     * Upper bound on stored comments. It is enforced on save by updateMruComments and on load by
     * loadMruComments.
     */
    public static final int MAX_MRU_COMMENTS = 10;
    
    /**
     * Do we allow renaming this object
     * @param element the object
     * @param showErrorDialog true if we show an error dialog
     * @param runner the operation runner
     * @return one of the RENAME_* constants
     */
    public static int allowRename(Object element, boolean showErrorDialog, IOperationRunner runner) {
        if (element != null && element instanceof IRemoteActivity) {
            final IRemoteActivity activity = (IRemoteActivity) element;
            final IActivitySource activitySource = activity.getActivitySource();
            // Incoming activities are checked against the remote repository, and all others
            // against the local one.
            ITeamRepository repo = activitySource.getModel().localTeamRepository();
            if (activitySource instanceof IIncomingActivitySource) {
                repo = activitySource.getModel().remoteTeamRepository();
            }
            // are we logged in to the repo of this change set
            if (!repo.loggedIn()) {
                if (showErrorDialog) {
                    showNotLoggedInDialog(repo, runner);
                }
                return RENAME_NOT_LOGGED_IN;
            }
            // the change set must be loaded
            IChangeSet changeSet = activity.getChangeSet();
            if (changeSet == null) {
                return RENAME_NOT_DONE_LOADING;
            }
            // Only login is checked here. Authorship is not tested, even though
            // showNotAuthorDialog exists.
            return ownerIsLoggedIn(repo,changeSet, showErrorDialog, runner);
        }
        return RENAME_NOT_ALLOWED_UNKNOWN;
    }

    /**
     * Do we allow renaming this change set
     * @param element the change set to rename
     * @return one of the RENAME_* constants
     */
    public static int allowRename(Object element) {
        // Never shows dialogs, so passing a null runner is fine.
        return allowRename(element, false, null);
    }
    
    
    /**
     * Display the not logged in dialog
     * @param repo the repository in question
     * @param runner the operation runner
     */
    public static void showNotLoggedInDialog(final ITeamRepository repo, final IOperationRunner runner) {
        int button = JFaceUtils.showMessageButtonsBlocking(Messages.RenameChangeSetUtil_NotLoggedInDialogTitle, Messages.RenameChangeSetUtil_NotLoggedInDialogMessage, 
            new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, MessageDialog.QUESTION, 0);
        // Yes is button index 0, which equals Window.OK, so choosing Yes starts an asynchronous
        // login.
        if (button == Window.OK) {
            RepositoryUtils.asyncLogin(repo, runner);
        }
    }

    /**
     * Display the not author dialog
     */
    public static void showNotAuthorDialog() {
        JFaceUtils.showMessage(Messages.RenameChangeSetUtil_NotAuthorizedTitle, Messages.RenameChangeSetUtil_CreatorSetDialogMessage,MessageDialog.WARNING);
    }

    /**
     * Display the connection refused dialog
     */
    public static void showConnectionRefusedDialog() {
        JFaceUtils.showMessage(Messages.RenameChangeSetUtil_ConnectionErrorTitle, Messages.RenameChangeSetUtil_NotLoggedIChecknDialogMessage,MessageDialog.WARNING);
    }
    
    /**
     * @param repo the repository of concern
     * @param changeSet the change set
     * @param showDialog show an error dialog
     * @param runner the operation runnner
     * @return RENAME_OK or RENAME_NOT_LOGGED_IN
     */
    public static int ownerIsLoggedIn(
        final ITeamRepository repo, 
        IChangeSet changeSet, 
        boolean showDialog, 
        final IOperationRunner runner) {
        if (!repo.loggedIn()) {
            if (showDialog) {
                showNotLoggedInDialog(repo, runner);
            }
            return RENAME_NOT_LOGGED_IN;
        }
        return RENAME_OK;
    }

    private static Preferences getPreference() {
        IEclipsePreferences prefs = new InstanceScope().getNode("com.ibm.team.filesystem.ide.ui"); //$NON-NLS-1$
        return prefs.node(RenameChangeSetUtil.class.getName());
    }
    
    /**
     * Api to update the mru comments with a new comment
     * @param newComment the new comment
     */
    public static void updateMruComments(String newComment) {
        // Null or blank comments are not recorded.
        if (newComment == null || newComment.trim().length() == 0)
            return;
        LinkedList<String> mruComments = loadMruComments();
        Iterator<String> iter = mruComments.iterator();
        // Removes an earlier copy of the same comment so it appears only once and moves to the
        // front.
        while (iter.hasNext()) {
            String value = iter.next();
            if (value.equals(newComment)) {
                iter.remove();
                break;
            }
        }
        mruComments.addFirst(newComment);
        // At most one entry is added per call, so a single removeLast keeps the list at
        // MAX_MRU_COMMENTS or fewer.
        if (mruComments.size() > RenameChangeSetUtil.MAX_MRU_COMMENTS) {
            mruComments.removeLast();
        }
        saveMruComments(mruComments);
    }
    
    /**
     * Save the list of mru comments
     * @param comments the list of comments
     */
    public static void saveMruComments(List<String> comments) {
        Preferences prefs = getPreference().node(MRU_COMMENTS);
        try {
            // The node is cleared first so that keys left over from a longer earlier list do not
            // survive. A failure to remove it is ignored.
            prefs.removeNode();
        } catch (BackingStoreException e) {
        }
        prefs = getPreference().node(MRU_COMMENTS);
        for (int i = 0; i < comments.size(); i++) {
            // Keys value0, value1 and so on, in order. loadMruComments depends on this numbering
            // having no gaps.
            prefs.put("value" + i, comments.get(i)); //$NON-NLS-1$
        }
    }
    
    /**
     * Load the mru comments
     * @return the list of mru comments
     */
    public static LinkedList<String> loadMruComments() {
        LinkedList<String> list = new LinkedList<String>();
        Preferences prefs = getPreference().node(MRU_COMMENTS);
        for (int i = 0; i < MAX_MRU_COMMENTS; i++) {
            String value = prefs.get("value" + i, null); //$NON-NLS-1$
            // Stops at the first missing key and never reads more than MAX_MRU_COMMENTS entries.
            if (value == null)
                break;
            list.add(value);
        }
        return list;
    }
    
    /**
     * Computes the text height, adding one row when the text ends
     * with a line break.
     * @param text the text that needs the height
     * @param width the desired width
     * @return the height of the text in pixels
     */
    public static int computeTextHeight(Text text, int width) {
        Point p =text.computeSize(width,-1,false);
        int newTextHeight = p.y;
        String string = text.getText();
        // computeSize does not count an empty final line after a trailing break, so one font line
        // is added for it.
        if (string.endsWith("\n")||string.endsWith("\r")) { //$NON-NLS-1$ //$NON-NLS-2$
            newTextHeight+=getFontMetricHeight(text);
        }
        return newTextHeight;
    }

    /**
     * Computes the height needed to show a specified number of rows of text
     * @param text the text that needs the height
     * @param width the desired width
     * @param numRows the number of rows to have
     * @return the number of pixels for the trim of a specified number of rows
     */
    public static int computeTextHeight(Text text, int width, int numRows) {
        // For example, a 15 px font with 3 rows gives a client height of 45. computeTrim then adds
        // the border.
        int h =getFontMetricHeight(text)*numRows;
        Rectangle r = text.computeTrim(0,0,width, h);
        return r.height;
    }
    
    private static int getFontMetricHeight(Text text) {
        GC gc = new GC(text);
        FontMetrics fm = gc.getFontMetrics();
        // The GC is disposed right after the metrics are read. The returned FontMetrics object is
        // still used afterwards.
        gc.dispose();
        return fm.getHeight();
    }
    
}
