/*
 * Handles the cases where an external compare tool cannot show a change. For property differences
 * it asks whether to open Eclipse's internal compare editor and, on yes, opens one later on the UI
 * thread. For moved-but-unchanged files, unloaded components and delete-to-delete conflicts it
 * only shows a blocking message. doOpenInternalCompare reads the "compare_properties" preference
 * and asks the user only when that preference is neither "always" nor "never". Every handler
 * method finally passes the dilemma's error message to TRACE.
 */
package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.ide.ui.internal.compare.DelegatingSaveableCompareEditorInput;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.compare.ComparePropertiesState;
import com.ibm.team.filesystem.rcp.core.internal.compare.OpenInExternalCompareDilemmaHandler;
import com.ibm.team.filesystem.rcp.core.internal.compare.ShareableComparePropertiesState;
import com.ibm.team.filesystem.rcp.ui.internal.compare.FileChangeEditorInput;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.OpenInCompareAction;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.utils.UIContext;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Dilemma handler used for external compare.
 * The handler asks whether to open the internal compare editor instead
 * and reports the cases an external compare cannot handle. It can be used
 * for several changes at once.
 */
public class WarnOpenInExternalCompare extends OpenInExternalCompareDilemmaHandler
{
	/**
	 * Read once per instance from the system property; when the property is missing it falls back
	 * to "false", so tracing is off unless the property is set to true.
	 */
	private final boolean TRACE = Boolean.parseBoolean(System.getProperty("jazz.scm.externalCompare.trace", Boolean.toString(false)));

	private UIContext context;

	public WarnOpenInExternalCompare(UIContext context)
	{
		this.context = context;
	}

	protected UIContext getContext()
	{
		return context;
	}

	@Override
	public int differentProperties(ComparePropertiesState comparison, String errorMessage)
			throws TeamRepositoryException
	{
		// A shareable comparison has a local file on the left, so only its remote right state is
		// needed; any other comparison is opened from its two file states and their labels.
		if (comparison instanceof ShareableComparePropertiesState)
		{
			final ShareableComparePropertiesState scps = (ShareableComparePropertiesState) comparison;
			openFilteredLocalFileCompareEditor(scps.getShareable(), scps.getRight());
		}
		else
		{
			openFilteredFileChangeCompareEditor(comparison.getLeft(), comparison.getLeftLabel(), comparison.getRight(), comparison.getRightLabel());
		}
		
		TRACE(errorMessage);
		// The return value does not depend on whether the user chose the internal editor, because
		// the editor opens asynchronously after this returns.
		return 0;
	}

	@Override
	public int filesMovedButDidNotChangeStatesInRemoteCompare(FileState leftState, FileState rightState, String errorMessage)
	{
		// Blocks until the user dismisses the dialog; the bound message places the right state's
		// path first and the left state's path as the extra argument.
		JFaceUtils.showMessageBlocking(Messages.WarnOpenInExternalCompare_8,
									   NLS.bind(Messages.WarnOpenInExternalCompare_9, rightState.getPath(), new Object[]{leftState.getPath()}),
									   new String[]{IDialogConstants.OK_LABEL},
									   4);

		TRACE(errorMessage);
		return 1;
	}

	@Override
	public int mergeHasUnloadedComponent(IComponentSyncContext context, String errorMessage)
	{
		// The parameter named context shadows the field here, so the component name comes from the
		// sync context, not from the UI context.
		JFaceUtils.showMessageBlocking(Messages.WarnOpenInExternalCompare_4,
									   NLS.bind(Messages.WarnOpenInExternalCompare_5, context.getComponent().getName(), new Object[0]),
									   new String[]{IDialogConstants.OK_LABEL},
									   4);

		TRACE(errorMessage);
		return 0;
	}

	@Override
	public int mergeIsDeleteToDeleteConflict(IConflictItem conflict, String errorMessage)
	{
		JFaceUtils.showMessageBlocking(Messages.WarnOpenInExternalCompare_6,
									   Messages.WarnOpenInExternalCompare_7,
									   new String[]{IDialogConstants.OK_LABEL},
									   4);

		TRACE(errorMessage);
		return 1;
	}
	
	private void openFilteredLocalFileCompareEditor(final IShareable shareable, final FileState remoteFileState)
	{
		// A deleted remote state sends the question through the dialog with a remember toggle;
		// otherwise the plain yes/no question is used.
		if (doOpenInternalCompare(remoteFileState.isDeleted())) {
			// The editor is opened with asyncExec so it opens after the dilemma handler has
			// returned, not inside the caller's operation.
			context.asyncExec(new Runnable()
			{
				@Override
				public void run()
				{
					OpenInCompareAction.openCompareEditor(DelegatingSaveableCompareEditorInput.createInput((IWorkbenchPage) context.getPage(), shareable,
							remoteFileState, (String) null, true), context.getPage());
				}
			});
		}
	}

	private void openFilteredFileChangeCompareEditor(final FileState leftFileState, final String givenLeftLabel, final FileState rightFileState, final String givenRightLabel) {
		// The remember-toggle dialog is chosen when either side is deleted, for example a file
		// added on the right with a deleted left state.
		if (doOpenInternalCompare((leftFileState.isDeleted() || rightFileState.isDeleted()))) {
			context.asyncExec(new Runnable()
			{
				public void run()
				{
					// The labels from the comparison replace the defaults of FileChangeEditorInput
					// before the editor opens.
					final FileChangeEditorInput editorInput = FileChangeEditorInput.createFrom(leftFileState, rightFileState, true);
					editorInput.setLabels(givenLeftLabel, givenRightLabel);
					OpenInCompareAction.openCompareEditor(editorInput, context.getPage());
				}
			});
		}
	}
	
	protected boolean doOpenInternalCompare(final boolean addedOrRemoved)
	{
		// Single-element arrays let the anonymous Runnable write the answer; the default true is
		// returned unchanged when no workbench page is available.
		boolean[] result = new boolean[]{ true };
		IWorkbenchPage page = JFaceUtils.getWorkbenchPage();
		if (page != null)
		{
			final Shell shell = page.getWorkbenchWindow().getShell();
			final IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
			final String[] pref = new String[] { store.getString("compare_properties") //$NON-NLS-1$
			};
			
			// An unset preference yields an empty string from the store, which matches neither
			// value and leads to the question dialog.
			if (pref[0].equals("always")) { //$NON-NLS-1$
				result[0] = true;
			} else if (pref[0].equals("never")) { //$NON-NLS-1$
				result[0] = false;
			} else {
				// syncExec blocks the calling thread until the user has answered, so result[0] is
				// final when it is returned.
				shell.getDisplay().syncExec(new Runnable()
				{
					public void run()
					{
						if (addedOrRemoved)
						{
							// The toggle dialog is given the store and the "compare_properties"
							// key, so a remembered choice is written under the key that the
							// branches above read, and later calls skip the dialog.
							MessageDialogWithToggle dialog = MessageDialogWithToggle.openYesNoQuestion(shell,
									Messages.WarnOpenInExternalCompare_0,
									Messages.WarnOpenInExternalCompare_1, Messages.WarnOpenInExternalCompare_1_REMEMBER,
									false, store, "compare_properties"); //$NON-NLS-1$

							result[0] = dialog.getReturnCode() == IDialogConstants.YES_ID;
						}
						else
						{
							// This question has no remember option, so it is asked again on every
							// call unless the preference is already set.
							result[0] = MessageDialog.openQuestion(shell, Messages.WarnOpenInExternalCompare_0, Messages.WarnOpenInExternalCompare_1);
						}
					}
				});
			}
		}
		return result[0];
	}
	
	/**
	 * Prints to standard output only when the trace system property was true when the instance was
	 * created.
	 */
	private void TRACE(String message) {
		if (TRACE)
			System.out.println("WarnOpenInExternalCompare dilemma message: " + message); //$NON-NLS-1$
	}
}
