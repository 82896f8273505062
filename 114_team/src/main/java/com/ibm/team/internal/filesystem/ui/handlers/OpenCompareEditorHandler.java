/*
 * Handles a command by asking the active change summary view to open whatever is currently
 * selected, and does nothing when the selection is not a structured one.
 */
package com.ibm.team.internal.filesystem.ui.handlers;

import com.ibm.team.internal.filesystem.ui.views.ce.ChangeSummaryView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenCompareEditorHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        ISelection selection = HandlerUtil.getCurrentSelection(event);
        // getActivePartChecked throws ExecutionException when no part is active, and the cast
        // fails if the active part is not a ChangeSummaryView.
        ChangeSummaryView view = (ChangeSummaryView) HandlerUtil.getActivePartChecked(event);
        if (view != null && selection instanceof IStructuredSelection) {
            view.openSelection((IStructuredSelection) selection);
        }
        return null;
    }
}
