/*
 * Lets the user abort the port in progress for one component of a repository workspace, chosen as
 * a single CurrentPortNode. abortCurrentPort inspects the current patch and the accept queue, then
 * shows AbortCurrentPortDialog to choose discard, discard along with the queue, requeue or cancel,
 * and reads the dialog's flags. When the choice is not cancel and the flags pass
 * AcceptQueueFlags.isValidForAbort, it enqueues a repository operation that calls
 * abortCurrentPatch with those flags and a dilemma handler tied to the shell.
 */
package com.ibm.team.filesystem.ide.ui.internal.actions.port;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.operations.AbortCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.CurrentPortNode;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnAbortPortsUser;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.AcceptQueueFlags;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.ICurrentPatch;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;

public class AbortCurrentPortAction extends AbstractPortAction {
	/**
	 * Warning dialog whose button set depends on whether the port has a source change set. The
	 * index of the pressed button is turned into both a return code, one of the constants below,
	 * and the flags value read through getFlags.
	 */
	protected static class AbortCurrentPortDialog extends MessageDialog {
		
		private static final String DIALOG_TITLE = Messages.AbortCurrentPortAction_DIALOG_TITLE;
		private static final String DISCARD_CURRENT_PORT_BUTTON_TEXT = Messages.AbortCurrentPortAction_DISCARD_CURRENT_PORT_BUTTON_TEXT; 
		private static final String CANCEL_BUTTON_TEXT = Messages.AbortCurrentPortAction_CANCEL_BUTTON_TEXT; 
		// has source
		private boolean fHasSourceChangeSet;
		private static final String DIALOG_MESSAGE_HAS_SOURCE = Messages.AbortCurrentPortAction_DIALOG_MESSAGE;
		private static final String REQUEUE_CURRENT_PORT_BUTTON_TEXT = Messages.AbortCurrentPortAction_REQUEUE_CURRENT_PORT_BUTTON_TEXT;
		/**
		 * Discard, requeue, cancel; default index 2 selects cancel.
		 */
		private static String[] fButtonsWithSource = new String[] { DISCARD_CURRENT_PORT_BUTTON_TEXT, REQUEUE_CURRENT_PORT_BUTTON_TEXT, CANCEL_BUTTON_TEXT };
		private static int fDefaultIndexWithSource = 2;
		// no source
		private static final String DIALOG_MESSAGE_NO_SOURCE = Messages.AbortCurrentPortAction_DIALOG_MESSAGE_NO_SOURCE;
		/**
		 * Discard, cancel; default index 1 selects cancel.
		 */
		private static String[] fButtonsNoSource = new String[] { DISCARD_CURRENT_PORT_BUTTON_TEXT, CANCEL_BUTTON_TEXT };
		private static int fDefaultIndexNoSource = 1;
		
		/** whether to allow the abort to discard nodes in the compared-in component's merge queue.
		 * This implies that the queue is non-empty
		 * */
		private boolean fAllowDiscardMergeQueue;

		/** widget asking whether to discard nodes in the compared-in component's merge queue.
		 * This implies that the queue is non-empty
		 * */
		Button fDiscardFromMergeQueueButton;

		/**
		 * Return codes from open; they are distinct from the button indexes handled in
		 * buttonPressed.
		 */
		public static final int CANCEL = 1;
		public static final int DISCARD_CURRENT_PORT = 2;
		public static final int DISCARD_CURRENT_PORT_AND_MERGE_QUEUE = 3;
		public static final int REQUEUE_CURRENT_PORT = 4;
		/**
		 * Stays at its initial value unless a button is pressed; abortCurrentPort only acts on it
		 * when open did not return CANCEL.
		 */
		private int fFlags = CANCEL;

		public AbortCurrentPortDialog(Shell shell, boolean hasSourceChangeSet, boolean allowDiscardMergeQueue) {
			super(shell, DIALOG_TITLE, null, hasSourceChangeSet ? DIALOG_MESSAGE_HAS_SOURCE : DIALOG_MESSAGE_NO_SOURCE, WARNING, hasSourceChangeSet ? fButtonsWithSource
					: fButtonsNoSource, hasSourceChangeSet ? fDefaultIndexWithSource : fDefaultIndexNoSource);
			fHasSourceChangeSet = hasSourceChangeSet;
			fAllowDiscardMergeQueue = allowDiscardMergeQueue;
		}

		public int open() {
			int exitCode = super.open();
			// -1 is folded into CANCEL so callers test a single value for dismissal.
			if (exitCode == -1) {
				return CANCEL;
			}
			return exitCode;
		}

		/*
		 * (non-Javadoc)
		 * @see org.eclipse.jface.dialogs.MessageDialog#createCustomArea(org.eclipse.swt.widgets.Composite)
		 */
		protected Control createCustomArea(Composite parent) {
			// The checkbox exists only when the queue may be discarded; otherwise the field stays
			// null, which buttonPressed checks.
			if (fAllowDiscardMergeQueue) {
				WidgetToolkit toolkit = WidgetFactoryContext.forDialogBox().getToolkit();
				toolkit.createLabel(parent, null); // spacer
				fDiscardFromMergeQueueButton = toolkit.createButton(parent, Messages.AbortCurrentPortAction_DISCARD_MERGE_QUEUE_CHECKBOX, SWT.CHECK);
				fDiscardFromMergeQueueButton.setSelection(false);
				fDiscardFromMergeQueueButton.addSelectionListener(new SelectionAdapter() {
				});
			}
			// No extra control is returned; the widgets are added directly to parent.
			return null;
		}

		protected void buttonPressed(int buttonId) {
			// Index 0 is always discard. Index 1 is requeue when there is a source change set, but
			// cancel without one, where it is the last button; index 2 occurs only with a source.
			// Example: with no source and Cancel pressed, index 1 gives return code CANCEL and
			// flags -1.
			switch (buttonId) {
			case 0:
				// the value of fFlags depends on "discard merge queue" choice
				if (fDiscardFromMergeQueueButton != null && fDiscardFromMergeQueueButton.getSelection()) {
					setReturnCode(DISCARD_CURRENT_PORT_AND_MERGE_QUEUE);
					fFlags = 2;
				} else {
					setReturnCode(DISCARD_CURRENT_PORT);
					fFlags = 1;
				}
				break;
			case 1:
				if (fHasSourceChangeSet) {
					setReturnCode(REQUEUE_CURRENT_PORT);
					fFlags = 0;
				} else {
					setReturnCode(CANCEL);
					fFlags = -1;
				}
				break;
			case 2:
				setReturnCode(CANCEL);
				fFlags = -1;
				break;
			}
			// Called for every index, so any button ends the dialog.
			close();
		}

		public int getFlags() {
			return fFlags;
		}
	}

	/**
	 * Opens a modal dialog on the part's shell, so it must be called on the UI thread; only the
	 * abort itself is queued to run later.
	 */
	public static void abortCurrentPort(final IWorkspaceConnection workspace, final IComponent component, IWorkbenchPart workbenchPart, final IOperationRunner runner) {
		Shell shell = workbenchPart.getSite().getShell();
		// Assumed true unless the current patch has a source whose change set is null; a patch
		// with no source keeps true.
		boolean hasSourceChangeSet = true;
		{
			ICurrentPatch currentPath = workspace.getCurrentPatch(component);
			if (currentPath.getSource() != null && currentPath.getSource().getChangeSet() == null)
				hasSourceChangeSet = false;
		}
		boolean showDiscardMergeQueueButton = false;
		try {
			// The checkbox is offered only for a non-empty accept queue.
			showDiscardMergeQueueButton = workspace.getAcceptQueueSize(component) > 0;
		} catch (ComponentNotInWorkspaceException e) {
			// ignore -- button will not be shown if component is not in the workspace
		}
		AbortCurrentPortDialog dialog = new AbortCurrentPortDialog(shell, hasSourceChangeSet, showDiscardMergeQueueButton);
		int exitCode = dialog.open();
		final int flags = dialog.getFlags();
		if (exitCode != AbortCurrentPortDialog.CANCEL && AcceptQueueFlags.isValidForAbort(flags)) {
			final String JOB_NAME = Messages.AbortCurrentPortAction_JOB_NAME;
			// The handler is built here, with a context for the shell, before the operation is
			// queued.
			final AbortCurrentPatchDilemmaHandler dilemmaHandler = getAbortPortsDilemmaHandler(shell);
			runner.enqueue(JOB_NAME, new RepositoryOperation() {
				public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
					// The dialog's flags are passed through unchanged.
					workspace.abortCurrentPatch(component, dilemmaHandler, flags, monitor);
				}
			});
		}
	}

	protected static AbortCurrentPatchDilemmaHandler getAbortPortsDilemmaHandler(Shell shell) {
		return new WarnAbortPortsUser(UIContext.createShellContext(shell));
	}

	/**
	 * Enabled only when the selection is exactly one CurrentPortNode.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		
		boolean isValid = false;
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			if (ss.size() == 1) {
				Object object = ss.getFirstElement();
				if (object instanceof CurrentPortNode) {
					isValid = true;
				}
			}
		}
		action.setEnabled(isValid);
	}

	public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
		// Repeats the single-node check, so any other selection does nothing.
		if (selection.size() == 1) {
			Object object = selection.getFirstElement();
			if (object instanceof CurrentPortNode) {
				CurrentPortNode currentPortNode = (CurrentPortNode) object;
				abortCurrentPort(currentPortNode.getWorkspaceConnection(), currentPortNode.getComponent(), getPart(), getOperationRunner());
			}
		}
	}
}
