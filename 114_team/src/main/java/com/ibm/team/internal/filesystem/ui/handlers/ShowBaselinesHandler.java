/*
 * Builds a repository baselines history input for the component of the first selected entry in the
 * active change summary view, then shows it in the history view.
 */
package com.ibm.team.internal.filesystem.ui.handlers;

import com.ibm.team.internal.filesystem.ui.views.ce.ChangeSummaryView;
import com.ibm.team.internal.filesystem.ui.views.ce.CombinedChangeSetsComponentEntry;
import com.ibm.team.internal.filesystem.ui.views.history.HistoryViewUtil;
import com.ibm.team.internal.filesystem.ui.views.history.inputs.BaselinesInRepositoryHistoryViewInput;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.internal.util.ItemId;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the baselines history view to show the baselines for a component UUID.
 */
public class ShowBaselinesHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        ChangeSummaryView view = (ChangeSummaryView) HandlerUtil.getActivePartChecked(event);
        // The checked lookup throws ExecutionException when there is no selection. Only the first
        // element is used, and it must be a CombinedChangeSetsComponentEntry or the cast fails.
        IStructuredSelection selection = (IStructuredSelection)HandlerUtil.getCurrentSelectionChecked(event);
        CombinedChangeSetsComponentEntry entry = (CombinedChangeSetsComponentEntry) selection.getFirstElement();
        // Turns the entry's component UUID into a component handle with no state id, then wraps
        // that handle as an ItemId.
        ItemId<IComponent> itemId = ItemId.create(IComponent.ITEM_TYPE.createItemHandle(entry.getComponentId(), null));
        // The repository comes from the view's snapshot, so baselines are read from the same
        // repository the view is showing.
        BaselinesInRepositoryHistoryViewInput input = new BaselinesInRepositoryHistoryViewInput(view.getSnapshotId().getRepository(), itemId);
        HistoryViewUtil.showHistory(UIContext.createPartContext(view), input);
        return null;
    }
    
}
