/*
 * Shows a contributor selection dialog and returns what the user picked, in a single-pick form and
 * a multi-pick form. Each form sets the same text on the dialog, opens it, and returns the chosen
 * contributor or contributors only when the user confirms with OK and at least one is selected.
 * Every other outcome throws OperationCanceledException, so callers must treat that exception as
 * "nothing chosen".
 */
package com.ibm.team.internal.filesystem.ui.picker;

import com.ibm.team.process.rcp.ui.TeamContributorSelectionDialog;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.window.Window;

/**
 * Used to pick one or more contributors.
 * 
 */
public class ContributorPicker  {

    public static ItemId<IContributor> pickContributor(UIContext context, String title, String message, ITeamRepository repository) throws OperationCanceledException {
        // An empty list means no contributors are passed as the dialog's filter list.
        return pickContributor(context, title, message, repository, Collections.EMPTY_LIST);
    }

    public static ItemId<IContributor> pickContributor(UIContext context, String title, String message, ITeamRepository repository, List filteredContributors) throws OperationCanceledException {
        // A null filter list is replaced by an empty list. The only difference from
        // pickContributors is the final constructor argument: false here, true there.
        TeamContributorSelectionDialog dialog = new TeamContributorSelectionDialog(context.getShell(), repository, filteredContributors == null ? Collections.EMPTY_LIST : filteredContributors, false);
        dialog.setTitle(title);
        // The same title is used both inside the dialog and on its window frame.
        dialog.setShellTitle(title);
        dialog.setMessage(message);
        if (dialog.open() == Window.OK) {
            IContributorHandle[] contributorResult = dialog.getContributorResult();
            // Only the first handle is returned, even if the dialog gives back several. A null or
            // empty result is treated the same as a cancel.
            if (contributorResult != null && contributorResult.length >= 1) {
                return new ItemId<IContributor>(contributorResult[0]);
            }
        }
        // Reached when the dialog is cancelled or closed, or when it returns no contributors.
        // Callers cannot tell these cases apart.
        throw new OperationCanceledException();
    }

    /**
     * Select multiple contributors
     * @param context
     * @param title
     * @param message
     * @param repository
     * @param filteredContributors - null ok
     * @return contributorResult
     * @throws OperationCanceledException
     */
    public static IContributorHandle[] pickContributors(UIContext context, String title, String message, ITeamRepository repository, List filteredContributors) throws OperationCanceledException {
        // Same setup as the single-pick form, but passes true as the final argument.
        TeamContributorSelectionDialog dialog = new TeamContributorSelectionDialog(context.getShell(), repository, filteredContributors == null ? Collections.EMPTY_LIST : filteredContributors, true);
        dialog.setTitle(title);
        dialog.setShellTitle(title);
        dialog.setMessage(message);
        if (dialog.open() == Window.OK) {
            IContributorHandle[] contributorResult = dialog.getContributorResult();
            // The array is returned as the dialog produced it and is never empty on this path.
            if (contributorResult != null && contributorResult.length >= 1) {
                return contributorResult;
            }
        }
        throw new OperationCanceledException();
    }
}
