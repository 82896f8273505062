/*
 * Rich-client answers to the create-patch questions. Each one runs a dialog through the display's
 * syncExec, which blocks the caller until the user responds, and carries the outcome out through a
 * one-element array, because the anonymous Runnable can only capture effectively final locals.
 * Non-text changes are offered for selection, and a null selection cancels the operation.
 * Conflicts and gaps become a confirm prompt whose answer is returned as 0 or 1. A subcomponent
 * change produces an information dialog.
 */
package com.ibm.team.internal.filesystem.ui.patches;

import com.ibm.team.filesystem.client.internal.patches.CreatePatchDilemmaHandler;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.DetailsDialog;
import com.ibm.team.filesystem.ui.changes.actions.QuerySelectionDialog;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.rcp.ui.internal.utils.BaseLabelProvider;
import com.ibm.team.repository.rcp.ui.internal.viewers.WritableSetWithListeners;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ViewerLabel;

/**
 * A standard implementation for use in a Eclipse RCP application
 */
public class StandardCreatePatchDilemmaHandler extends CreatePatchDilemmaHandler
{
    /**
     * Supplies the display for syncExec and the parent shell for every dialog.
     */
    private UIContext context;

    public StandardCreatePatchDilemmaHandler(UIContext context)
    {
        this.context = context;
    }

    @Override
    public Collection<FileChange> nonTextChangesDetected(final Collection<FileChange> nonText) throws OperationCanceledException
    {
        // An empty input returns a new empty list without showing any dialog.
        if (nonText.isEmpty())
        {
            return new ArrayList<FileChange>();
        }

        // Holder for the dialog's Object[] result, written inside the Runnable and read after
        // syncExec returns.
        final Object[] result[] = new Object[1][];

        context.getDisplay().syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                WritableSetWithListeners<FileChange> items = new WritableSetWithListeners<FileChange>();
                items.addAll(nonText);

                ILabelProvider labelProvider = new BaseLabelProvider()
                {
                    @Override
                    public void updateLabel(ViewerLabel label, Object element)
                    {
                        FileChange fileChange = (FileChange) element;

                        String path;
                        // A deleted file is labelled with the name from its initial state and any
                        // other file with the name from its final state; only the name is shown,
                        // not the full path.
                        if (fileChange.getFinal().isDeleted())
                        {
                            path = fileChange.getInitial().getPath().getName().toString();
                        }
                        else
                        {
                            path = fileChange.getFinal().getPath().getName().toString();
                        }
                        label.setText(path);
                    }
                };

                QuerySelectionDialog dlg = QuerySelectionDialog.create(context.getShell(), items, labelProvider, Messages.StandardCreatePatchDilemmaHandler_0);
                dlg.setTitle(Messages.StandardCreatePatchDilemmaHandler_1);
                dlg.open();
                result[0] = dlg.getResult();
            }
        });

        // A null dialog result is treated as a cancel and aborts the caller's operation.
        if (result[0] == null)
        {
            throw new OperationCanceledException();
        }

        List<FileChange> resultList = new ArrayList<FileChange>();
        for (Object element : result[0])
        {
            // The dialog returns plain Objects, so each selected element is cast back to
            // FileChange.
            resultList.add((FileChange) element);
        }

        return resultList;
    }

    /**
     * Returns 0 when the map is empty or the user confirms, and 1 when the user declines; an int
     * array element starts at 0.
     */
    public int handleConflictsAndGaps(final Map<SiloedItemId, List<FileChange>> conflictsAndGaps)
    {
        final int[] result = new int[1];
        if (!conflictsAndGaps.isEmpty())
        {
            context.getDisplay().syncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    if (MessageDialog.openConfirm(context.getShell(), Messages.StandardCreatePatchDilemmaHandler_2, Messages.StandardCreatePatchDilemmaHandler_3) == false)
                    {
                        result[0] = 1;
                    }
                }
            });
        }
        return result[0];
    }

    @Override
    public void reportSubcomponentChange()
    {
        // Blocks until the user dismisses the single-button information dialog; nothing is
        // returned or thrown.
        context.getDisplay().syncExec(new Runnable()
        {
            @Override
            public void run()
            {
                new DetailsDialog(context.getShell(),
                    Messages.StandardCreatePatchDilemmaHandler_CannotPatchSubcomponentChange_Title,
                    Messages.StandardCreatePatchDilemmaHandler_CannotPatchSubcomponentChange_Text,
                    IStatus.INFO,
                    DetailsDialog.ButtonBar.Ok).open();
            }
        });
    }
}
