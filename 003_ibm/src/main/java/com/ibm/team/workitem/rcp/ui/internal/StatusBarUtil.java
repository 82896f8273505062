package com.ibm.team.workitem.rcp.ui.internal;

import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Helper class for status bar API.
 */
public class StatusBarUtil {

    /**
     * Updates the visibility of the given control element
     * on the correct status bar.
     * @param control the control to show or hide
     * @param trimGroup name of the trim group
     * @param visible flag that specifies the visibility status
     */
    public static void setVisible(Composite control, String trimGroup,
            boolean visible) {

        // With no workbench window open the method returns at once and the control is left
        // untouched.
        IWorkbenchWindow[] windows = PlatformUI.getWorkbench()
                .getWorkbenchWindows();
        if (windows.length == 0)
            return;

        if (control != null) {
            control.setVisible(visible);
            RowData rowData = (RowData) control.getLayoutData();
            // The layout data must be a RowData; setting exclude makes the row layout reserve no
            // space for a hidden control.
            rowData.exclude = !visible;
            Shell shell = control.getShell();
            Composite statusBar = control.getParent();
            // Climb to the ancestor whose parent is the shell, so the whole status bar is
            // re-measured.
            while (statusBar.getParent() != shell)
                statusBar = statusBar.getParent();
            statusBar.computeSize(-1, -1, true);
            if (shell != null) shell.layout();
        }
    }
}
