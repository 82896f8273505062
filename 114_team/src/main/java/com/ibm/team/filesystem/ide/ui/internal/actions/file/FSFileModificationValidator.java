/*
 * Checks edits to files under Jazz SCM control and, where a file's workspace flows to a stream,
 * locks it before the file is made writable. validateEdit keeps only read-only files that adapt to
 * IShareable. With no UI context it calls acquireLocks directly. Otherwise it moves to the UI
 * thread, and requestLockInUI runs acquireLocks inside a cancelable progress dialog. acquireLocks
 * queues locks on one lock operation, may ask the user, runs the operation once, then makes every
 * read-only shareable writable. Checked failures become IStatus values, and user or monitor
 * cancellation becomes CANCEL_STATUS.
 */
package com.ibm.team.filesystem.ide.ui.internal.actions.file;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.operations.ILockOperation;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnLockUser;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.ConnectionDescriptor;
import com.ibm.team.scm.client.internal.FlowUtils;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.team.FileModificationValidationContext;
import org.eclipse.core.resources.team.FileModificationValidator;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Validates modifications to files under Jazz SCM control by obtaining locks on
 * the referenced files, if locks are not already in place and the file has been
 * configured to require locks.
 */
@SuppressWarnings("restriction")
public class FSFileModificationValidator extends FileModificationValidator {

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.resources.team.FileModificationValidator#validateEdit(org.eclipse.core.resources.IFile[], org.eclipse.core.resources.team.FileModificationValidationContext)
	 */
	public IStatus validateEdit(final IFile[] files, final FileModificationValidationContext context) {
		// Writable files and files that do not adapt to IShareable are dropped here, so an edit
		// touching only such files is approved at once.
		List<IShareable> shareables = getReadOnlyShareables(files);
		if (shareables.size() == 0) {
			// No read only files to lock, return OK.
			return Status.OK_STATUS;
		}
		// A null context means no UI is available, so acquireLocks gets a null shell; it then
		// never prompts and throws failures, which are turned into a status here.
		if (context == null) {
			// No user interface context; acquire the locks without prompting.
			try {
				return acquireLocks(null, shareables, null);
			} catch (CoreException e) {
				return FileSystemStatusUtil.getStatusFor(e);
			} catch (TeamRepositoryException e) {
				return FileSystemStatusUtil.getStatusFor(e);
			} catch (OperationCanceledException e) {
				return Status.CANCEL_STATUS;
			}
		}
		// Try to get a handle to the UI thread dispatch delegate.
		Display display = Display.getCurrent();
		// Display.getCurrent is null off the UI thread, so the work is pushed onto the default
		// display with syncExec, which blocks until it finishes.
		if (display == null)
		{
			// A one-element array carries the status out of the anonymous Runnable, because a
			// captured local must be final.
			final IStatus[] result = new IStatus[] { Status.OK_STATUS };
			
			Display.getDefault().syncExec(new Runnable()  {
				public void run()
				{
					result[0] = requestLockInUI(context, shareables);
				}
			});
			return result[0];
		}
		return requestLockInUI(context, shareables);
	}

	/**
	 * Answer the shareables of the given files that are read only.
	 * @param files the files to check
	 * @return the read only shareables
	 */
	private List<IShareable> getReadOnlyShareables(IFile[] files) {
		List<IShareable> shareables = new ArrayList<IShareable>();
		for (IFile file : files) {
			if (file.isReadOnly()) {
				IShareable shareable = getShareable(file);
				if (shareable != null) {
					shareables.add(shareable);
				}
			}
		}
		return shareables;
	}

	/**
	 * Answer the shareable that corresponds to the file.
	 * @param file
	 * @return IShareable
	 */
	private IShareable getShareable(IFile file) {
		Object adapted = file.getAdapter(IShareable.class);
		if (adapted instanceof IShareable) {
			return (IShareable) adapted;
		}
		return null;
	}

	/**
	 * Attempt to lock the set of Shareables that are read only.
	 * 
	 * @param context the UI context; must not be null
	 * @param shareables the set of Shareables; must not be null
	 * @return IStatus
	 */
	private IStatus requestLockInUI(final FileModificationValidationContext context, final List<IShareable> shareables) {
		try {
			final Shell shell = getShell(context);
			// The dialog's shell may be null when getShell finds none.
			final ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(shell);
			final IStatus[] result = new IStatus[] { Status.OK_STATUS };
			// Forking runs the runnable outside the UI thread, and cancelable lets the user stop
			// it through the monitor. Checked exceptions must be wrapped to leave run, and
			// unwrapped below.
			progressDialog.run(true, true, new IRunnableWithProgress() {
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// Ten ticks per shareable, so three files give 30 ticks. acquireLocks then
					// divides these into its own size + 1 units.
					SubMonitor subMonitor = SubMonitor.convert(monitor, Messages.FSFileModificationValidator_PROGRESS_MESSAGE, shareables.size() * 10);
					try {
						result[0] = acquireLocks(shell, shareables, subMonitor);
					} catch (CoreException e) {
						throw new InvocationTargetException(e);
					} catch (TeamRepositoryException e) {
						throw new InvocationTargetException(e);
					}
				}
			});
			return result[0];
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// A monitor cancel inside acquireLocks surfaces here as the cause of the wrapper, not
			// as InterruptedException.
			if (cause instanceof OperationCanceledException) {
				// Operation canceled.
				return Status.CANCEL_STATUS;
			}
			return FileSystemStatusUtil.getStatusFor(cause);
		} catch (InterruptedException e) {
			// No op. Return cancelled.
			return Status.CANCEL_STATUS;
		}
	}

	/**
	 * Answer the SWT Shell associated with the provided context.
	 * @param context the FileModificationValidationContext
	 * @return Shell
	 */
	private Shell getShell(final FileModificationValidationContext context) {
		if (context == null) {
			return null;
		}
		
		// getShell returns Object, so it is used only when it really is an SWT Shell.
		if (context.getShell() != null && context.getShell() instanceof Shell) {
			return (Shell) context.getShell();
		}

		// Without a usable context shell, the active workbench window's shell is the next choice.
		IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench != null) {
			IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
			if (window != null) {
				return window.getShell();
			}
		}

		Display display = Display.getCurrent();
		if (display.isDisposed()) {
			return null; // If the shell is not available, do not litter the
			// desktop
		}

		// As a last resort a new shell is created on the current display.
		return new Shell(display);
	}

	/**
	 * Lock the given shareables whose default flow target is a stream, prompting
	 * the user when a shell is available, then make all of them writable.
	 * @return the status of the lock attempt
	 */
	protected IStatus acquireLocks(final Shell shell, final List<IShareable> readOnlyShareables, IProgressMonitor progress) throws CoreException, TeamRepositoryException {
		// One unit per shareable for resolving its lock target, plus one for running the lock
		// operation. Three files give four units.
		SubMonitor monitor = SubMonitor.convert(progress, readOnlyShareables.size() + 1);
		boolean canPrompt = shell != null;
		
		// A single operation collects every lock request, so all locks go to the server in one run
		// at the end.
		ILockOperation lockOperation = IOperationFactory.instance.getLockOperation(new WarnLockUser());

		List<IShareable> shareablesToLock = new ArrayList<IShareable>();
		// Lock the files
		Map<UUID, IWorkspaceConnection> workspaceHandleToFlowTargetConnection = new HashMap<UUID, IWorkspaceConnection>();
		for (IShareable shareable : readOnlyShareables) {
			// Each shareable's unit is split into four: the versionable, the share and up to two
			// connection lookups draw on it.
			SubMonitor innerProgress = monitor.newChild(1).setWorkRemaining(4);
			IVersionableHandle versionableHandle = shareable.getVersionable(innerProgress);
			// Look up the default flow target of the share's workspace
			IShare share = shareable.getShare(innerProgress);
			
			IContextHandle workspaceHandle = share.getSharingDescriptor().getConnectionHandle();
			IWorkspaceConnection workspaceConnection = workspaceHandleToFlowTargetConnection.get(workspaceHandle.getItemId());
			if(workspaceConnection == null) {
				// Only workspace contexts are resolved; a share whose context is not a workspace
				// handle is never locked.
				if (workspaceHandle instanceof IWorkspaceHandle) {
					UUID repositoryId = share.getSharingDescriptor().getRepositoryId();
					ITeamRepository repository = TeamPlatform.getTeamRepositoryService().getTeamRepository(repositoryId);
					// If the repository is not known to the team platform, the shareable is not
					// locked and nothing is cached.
					if (repository != null) {
						IWorkspaceConnection connection = getWorkspaceConnection((IWorkspaceHandle) workspaceHandle, repository, innerProgress.newChild(1));
						ConnectionDescriptor descriptor = FlowUtils.getDefaultFlowTargetDescriptor(connection);
						if (descriptor != null) {
							// Only a flow target that is itself a workspace handle gets a
							// connection; otherwise null is cached and no lock follows.
							if (descriptor.connectionHandle instanceof IWorkspaceHandle) {
								IWorkspaceHandle workspaceHandle2 = (IWorkspaceHandle)descriptor.connectionHandle;
								workspaceConnection = getWorkspaceConnection(workspaceHandle2, repository, innerProgress.newChild(1));
							}
						}
						workspaceHandleToFlowTargetConnection.put(workspaceHandle.getItemId(), workspaceConnection);
					}
				}
			}
			// Locks are queued only when the flow target is a stream. Every other shareable is
			// still made writable at the end, just without a lock.
			if(workspaceConnection != null && workspaceConnection.isStream()) {
				IComponentHandle compHandle = share.getSharingDescriptor().getComponent();
				// lock only records the request; nothing is sent until lockOperation.run.
				lockOperation.lock(workspaceConnection, compHandle, versionableHandle);
				shareablesToLock.add(shareable);
			}
		}
		
		if (! shareablesToLock.isEmpty()) {
			IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
			// Prompting needs both a shell and the preference to be set. Otherwise code stays
			// OK_ID and the locks are taken without asking.
			boolean prompt = canPrompt && store.getBoolean("com.ibm.team.filesystem.ide.ui.prompt_notify_before_lock");
			int code = IDialogConstants.OK_ID;
			if (prompt) {
				// One file is named in the message; for several, only the count is shown.
				if (shareablesToLock.size() == 1) {
					String fileName = shareablesToLock.get(0).getLocalPath().getName();
					code = JFaceUtils.showMessageButtonsBlocking(
							Messages.FSFileModificationValidator_DIALOG_ACQUIRE_LOCK_TITLE,
							NLS.bind(Messages.FSFileModificationValidator_DIALOG_ACQUIRE_LOCK_MESSAGE, fileName),
							new String[] {
								Messages.FSFileModificationValidator_ACQUIRE_LOCK_BUTTON,
								Messages.FSFileModificationValidator_HIJACK_BUTTON,
								Messages.FSFileModificationValidator_CANCEL_BUTTON
							}, 6, 2);
				} else {
					code = JFaceUtils.showMessageButtonsBlocking(
							Messages.FSFileModificationValidator_0,
							NLS.bind(Messages.FSFileModificationValidator_1, Integer.valueOf(shareablesToLock.size())),
							new String[] {
								Messages.FSFileModificationValidator_2,
								Messages.FSFileModificationValidator_3,
								Messages.FSFileModificationValidator_CANCEL_BUTTON
							}, 6, 2);
				}
				// Cancel button (index 2) or dialog closed
				if (code == 2 || code == -1) {
					return Status.CANCEL_STATUS;
				}
			}
			// Take/Acquire the locks
			if (code == IDialogConstants.OK_ID) {
				Exception ex = null;
				try {
					lockOperation.run(monitor.newChild(1));
				} catch (FileSystemException e) {
					// Without a shell nobody can be asked, so the failure goes back to the caller.
					if (! canPrompt) {
						throw e;
					}
					ex = e;
				} catch (TeamRepositoryException e) {
					if (! canPrompt) {
						throw e;
					}
					ex = e;
				}
				if (canPrompt && ex != null) {
					// With a shell, the failure is logged and the user decides through
					// UnableToLockDialog whether to go on unlocked.
					StatusUtil.log(FSFileModificationValidator.this, ex);
					final String errorMessage = ex.getLocalizedMessage();
					final IStatus errorStatus = FileSystemStatusUtil.getStatusFor(ex);
					// Defaults to 1, the Cancel return of the dialog, so an unset result cancels.
					// OK returns 0 and goes on to make the files writable.
					final int[] proceedCode = new int[] { 1 };
					// acquireLocks may be running in the progress dialog's worker thread, so the
					// dialog is opened on the shell's UI thread.
					shell.getDisplay().syncExec(new Runnable() {
						public void run() {
							String message;
							if (shareablesToLock.size() == 1) {
								String fileName = shareablesToLock.get(0).getLocalPath().getName();
								message = NLS.bind(Messages.FSFileModificationValidator_DIALOG_LOCK_MESSAGE, errorMessage, fileName);
							} else {
								message = NLS.bind(Messages.FSFileModificationValidator_4, errorMessage);
							}
							UnableToLockDialog dialog = new UnableToLockDialog(shell, Messages.FSFileModificationValidator_DIALOG_LOCK_TITLE, message, errorStatus);
							proceedCode[0] = dialog.open();
						}
					});
					if (proceedCode[0] == 1) {
						return Status.CANCEL_STATUS;
					}
				} else if (ex != null) {
					return FileSystemStatusUtil.getStatusFor(ex);
				}
			}
		}

		// Every read-only shareable is made writable, including ones that needed no lock or whose
		// lock was declined.
		setWriteable(readOnlyShareables);

		return Status.OK_STATUS;
	}

	private IWorkspaceConnection getWorkspaceConnection(
			IWorkspaceHandle wsHandle, ITeamRepository repo,
			IProgressMonitor monitor) throws TeamRepositoryException {
		IWorkspaceManager wsm = SCMPlatform.getWorkspaceManager(repo);
		return wsm.getWorkspaceConnection(wsHandle, monitor);
	}

	/**
	 * Files locked are currently read-only.
	 * Change to writable to simulate checkout.
	 */
	protected void setWriteable(List<IShareable> shareables) throws CoreException {
		for (IShareable shareable : shareables) {
			// Each shareable is adapted to its local java.io.File. Files missing on disk are
			// skipped, and the boolean result of setWritable is not checked.
			File localFile = (File) shareable.getAdapter(File.class);
			if (localFile.exists()) {
				localFile.setWritable(true);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.resources.team.FileModificationValidator#validateSave(org.eclipse.core.resources.IFile)
	 */
	public IStatus validateSave(IFile file) {
		// For a read-only file the base implementation is used, which calls validateEdit with a
		// null context and so locks without prompting. Writable files pass at once.
		if (file.isReadOnly()) {
			return super.validateSave(file);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Error dialog whose OK and Cancel buttons tell acquireLocks whether to go on after a lock
	 * failure. Only WARNING and ERROR statuses are shown in its details.
	 */
	public static class UnableToLockDialog extends ErrorDialog {

		/**
		 * @param parentShell
		 * @param dialogTitle
		 * @param message
		 * @param status
		 */
		public UnableToLockDialog(Shell parentShell, String dialogTitle,
				String message, IStatus status) {
			super(parentShell, dialogTitle, message, status,
				IStatus.WARNING | IStatus.ERROR);
		}
		
		protected void createButtonsForButtonBar(Composite parent) {
			// create OK and Cancel buttons by default
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
					false);
			// Cancel is the default button, so pressing Enter abandons the edit.
			createButton(parent, IDialogConstants.CANCEL_ID,
					IDialogConstants.CANCEL_LABEL, true);
			
			// The details button lists the child statuses of the lock failure.
			createDetailsButton(parent);
		}
	}
}
