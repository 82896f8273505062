package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.filesystem.ide.ui.internal.compare.DelegatingSaveableCompareEditorInput;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.compare.ComparePropertiesState;
import com.ibm.team.filesystem.ui.changes.actions.OpenInCompareAction;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.utils.UIContext;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Dilemma handler used for external compare of a single conflict.
 * The handler asks whether to open the internal compare editor instead
 * and opens it for the conflict if the user agrees.
 */
public class WarnOpenConflictInExternalCompare extends WarnOpenInExternalCompare
{
	/**
	 * Conflict opened in the internal compare editor when the user accepts the offer.
	 */
	private IConflictItem conflict;

	public WarnOpenConflictInExternalCompare(UIContext context, IConflictItem change)
	{
		super(context);
		conflict = change;
	}

	/**
	 * Opens the internal compare for the conflict instead of the comparison passed in, then
	 * returns 0 whether or not the editor is opened.
	 */
	@Override
	public int differentProperties(ComparePropertiesState comparison, String errorMessage)
			throws TeamRepositoryException
	{
		openFilteredConflictCompareEditor();
		
		return 0;
	}

	private void openFilteredConflictCompareEditor()
	{
		// Passing false means the remember-my-decision toggle is never offered here, though a
		// stored "always" or "never" preference still applies.
		if (doOpenInternalCompare(false))
		{
			Display currentDisplay = Display.getDefault();
			// The editor is opened later on the UI thread, so this method returns before it
			// appears.
			currentDisplay.asyncExec(new Runnable() {
				public void run()
				{
					final IWorkbenchPage workbenchPage = getContext().getPage();
					OpenInCompareAction.openCompareEditor(DelegatingSaveableCompareEditorInput.createInput(workbenchPage, conflict, true), workbenchPage);
				}
			});
		}
	}
}
