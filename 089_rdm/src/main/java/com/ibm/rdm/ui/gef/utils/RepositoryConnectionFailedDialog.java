package com.ibm.rdm.ui.gef.utils;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.gef.Messages;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Error dialog shown when a repository cannot be reached, with optional retry, a link to the
 * repository preferences and checkable follow-up actions.
 */
public class RepositoryConnectionFailedDialog extends MessageDialog {
	
	protected static final String GENERAL_PREFERENCE_PAGE_ID = "com.ibm.rdm.ui.general";

	public interface OptionalAction {
		public String getText();
		public void execute();
		boolean isDefaultEnabled();
	}
	
	public interface Runnable {
		public void run() throws IOException;
	}

	public interface TryAgainHandler {
		public void tryAgain();
	}
	
	/**
	 * Holds the check state chosen in the dialog, starting from the action's default.
	 */
	private static class OptionalActionRef {
		boolean enabled;
		OptionalAction action;

		public OptionalActionRef(OptionalAction action) {
			this.action = action;
			this.enabled = action.isDefaultEnabled();
		}
	}

	/**
	 * Static, so it is shared by all instances and only ever set to true here; openOnDisplaySync
	 * reads it after the dialog closes.
	 */
	private static boolean isTryingAgain = false;
	private Repository repo;
	private Throwable exception;
	private TryAgainHandler tryAgainHandler;

	/**
	 * Starts as the shared immutable empty list and is swapped for a mutable list on the first
	 * add.
	 */
	private List<OptionalActionRef> optionalActions = Collections.emptyList();

	public RepositoryConnectionFailedDialog(Shell parentShell, Repository repo, Throwable exception) {
		this(parentShell, repo, exception, null);
	}

	public RepositoryConnectionFailedDialog(Shell parentShell, Repository repo, Throwable exception, TryAgainHandler tryAgainHandler) {
		this(parentShell, repo, exception, tryAgainHandler, new String[]{IDialogConstants.OK_LABEL});
	}

	public RepositoryConnectionFailedDialog(Shell parentShell, Repository repo, Throwable exception, TryAgainHandler tryAgainHandler, String[] dialogButtonLabels) {
		// Button 0 is the default; the message is built before the fields are assigned.
		super(parentShell, Messages.Repo_open_error_title, null, getMessage(repo, exception), MessageDialog.ERROR, dialogButtonLabels, 0);
		this.repo = repo;
		this.exception = exception;
		this.tryAgainHandler = tryAgainHandler;
	}
	
	public void addOptionalActions(OptionalAction... optionalActions) {
		// Compared by identity with the shared empty list, so it is replaced once only.
		if (this.optionalActions == Collections.EMPTY_LIST) this.optionalActions = new ArrayList<OptionalActionRef>();
		for (OptionalAction action : optionalActions) {
			this.optionalActions.add(new OptionalActionRef(action));
		}
	}

	private static String getMessage(Repository repo, Throwable exception) {
		String repoName = null;
		
		// With no repository given, the only configured repository is named if there is exactly
		// one; otherwise the name and URL are left empty.
		if ( repo == null ) {
			List<Repository> repositories = RepositoryList.getInstance().getRepositories();
			if ( 1 == repositories.size() ) {
				repo = repositories.get(0);
			}
		}
		
		repoName = repo == null ? "" : repo.getName(); //$NON-NLS-1$
		String repoUrl = repo == null ? "" : repo.getUrl().toString(); //$NON-NLS-1$
		
		// The variant with a reason is used only when the exception message is non-null and
		// non-empty.
		return exception.getMessage() != null && exception.getMessage().length() != 0 ?
				NLS.bind(Messages.Repo_open_error_message_reason, new String[] { repoName, repoUrl, exception.getMessage() })
				: 
				NLS.bind(Messages.Repo_open_error_message, new String[] { repoName, repoUrl });
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout());

		// Retry is offered only for connection-level failures.
		if (exception instanceof ConnectException
				|| exception instanceof UnknownHostException
				|| exception instanceof SocketException) {
			if (tryAgainHandler == null) {
				Label tryAgainLabel = new Label(comp, SWT.WRAP);
				tryAgainLabel.setText(Messages.Repo_open_error_connection_failed_message);
			} else {
				Link tryAgainLink = new Link(comp, SWT.NONE);
				tryAgainLink.setText(Messages.Repo_open_error_connection_failed_message_with_try_again);
				tryAgainLink.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Flag is set before closing so the caller of open sees a retry, and the
						// handler runs after the dialog is gone.
						isTryingAgain = true;
						close();
						tryAgainHandler.tryAgain();
					}
				});
			}
		}

		Link link = new Link(comp, SWT.NONE);
		link.setText(Messages.Repo_open_error_connection_edit_repositories_link);
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				PreferencesUtil.createPreferenceDialogOn(
						getShell(),
						GENERAL_PREFERENCE_PAGE_ID,
						new String[] { GENERAL_PREFERENCE_PAGE_ID }, null).open();
			}
		});
		
		for (final OptionalActionRef action : optionalActions) {
			final Button check = new Button(comp, SWT.CHECK);
			check.setText(action.action.getText());
			check.setSelection(action.enabled);
			check.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					action.enabled = check.getSelection();
				}
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
		}

		return comp;
	}
	
	@Override
	public void create() {
		super.create();
		// Focus on the first button, so Enter activates it.
		getButton(0).setFocus();
	}
	
	@Override
	public int open() {
		// The error is registered every time the dialog opens.
		RepositoryErrorRegistry.INSTANCE.errorReported(repo, exception);
		
		return super.open();
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// The button action is derived from its label, not its id: anything but the Retry label
		// counts as abort.
		int buttonValue = toDialogConstantId(getButtonLabels()[buttonId]);

		switch (buttonValue) {
		case IDialogConstants.RETRY_ID:
			// Retry needs a handler; a dialog given a Retry label without one throws here.
			tryAgainHandler.tryAgain();
			// fall through: retry also runs the optional actions and closes
		case IDialogConstants.OK_ID:
		case IDialogConstants.ABORT_ID:
			// Checked actions run only for OK, Abort or Retry, before the dialog closes.
			for (OptionalActionRef action : optionalActions) {
				if (action.enabled) action.action.execute();
			}
			super.okPressed();
			break;
		default:
			break;
		}
	}
	
	private int toDialogConstantId(String string) {
		if (IDialogConstants.RETRY_LABEL.equals(string)) {
			return IDialogConstants.RETRY_ID;
		}
		else {
			return IDialogConstants.ABORT_ID;
		}
	}

	/**
	 * Closes every editor on the page whose input is not the same instance as the excluded input.
	 */
	private static class CloseAllEditorsAction implements OptionalAction {
		private IEditorPart exclude;
		private IEditorInput excludeInput;

		public CloseAllEditorsAction(IEditorPart exclude) {
			this(exclude,exclude.getEditorInput());
		}
		public CloseAllEditorsAction(IEditorPart exclude, IEditorInput excludeInput) {
			this.exclude = exclude;
			this.excludeInput = excludeInput;
		}
		public void execute() {
			IWorkbenchPage page = exclude.getEditorSite().getPage();
			List<IEditorReference> toClose = new ArrayList<IEditorReference>();
			for (IEditorReference ref : page.getEditorReferences()) {
				try {
					// Identity comparison: an equal but distinct input object is still closed.
					if (ref.getEditorInput() != excludeInput)  {
						toClose.add(ref);
					}
				} catch (PartInitException e) {
				}
			}
			for (IEditorReference ref : toClose) {
				try {
					// Closing by reference also closes editors whose part is not restored; any
					// failure is ignored so the rest still close.
					page.closeEditors(new IEditorReference[] { ref }, false);
				} catch (Exception e) {
					// eat exceptions
				}
			}
		}
		public String getText() {
			return Messages.RepositoryConnectionFailedDialog_closeAllEditorsText;
		}
		public boolean isDefaultEnabled() {
			return true;
		}
	}
	
	/**
	 * Create an optional action that can be checked to close all the editors
	 * on the dialog close
	 * 
	 * @param editorPart
	 */
	public static OptionalAction createCloseAllEditorsAction(IEditorPart editorPart) {
		return new CloseAllEditorsAction(editorPart);
	}

	/**
	 * Create an optional action that can be checked to close all the editors
	 * on the dialog close. The editor being compared will be compared with the passed in editorInput so
	 * that editors not based on that input will be closed.
	 * 
	 * @param editorPart
	 */
	public static OptionalAction createCloseAllEditorsAction(IEditorPart editorPart, IEditorInput editorInput) {
		return new CloseAllEditorsAction(editorPart, editorInput);
	}
	
	/**
	 * Open the dialog for the repository and exception.
	 * @param repository
	 * @param e
	 * @return true if the user chooses to abort, false if they choose to try again
	 */
	public static boolean openOnDisplaySync(final Repository repository, final Throwable e) {
		return openOnDisplaySync(repository, e, null);
	}

	/**
	 * Open the dialog for the repository and exception.
	 * @param repository
	 * @param e
	 * @return true if the user chooses to abort, false if they choose to try again
	 */
	public static boolean openOnDisplaySync(final Repository repository, final Throwable e, final TryAgainHandler tryAgainHandler) {
		// Array lets the UI-thread runnable hand back its result.
		final boolean[] result = new boolean[1];
		Display.getDefault().syncExec(new java.lang.Runnable() {
			public void run() {
				RepositoryConnectionFailedDialog dialog = 
					new RepositoryConnectionFailedDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), repository, e, tryAgainHandler);
				isTryingAgain = false;
				dialog.open();
				// True unless the try-again link was chosen.
				result[0] = !isTryingAgain();
			}
		});
		return result[0];
	}
	
	protected static boolean isTryingAgain() {
		return isTryingAgain;
	}

	/**
	 * Run a runnable that could cause an IO exception. If an exception occurs, a dialog will be display
	 * asking the user if they want to retry or cancel.
	 * 
	 * @param runnable
	 * @return true if the runnable was successfully run
	 */
	public static boolean safeRun(final Repository repository, Runnable runnable) {
		// Array so the anonymous handler can request another attempt.
		final boolean[] tryAgain = new boolean[]{true};
		while(tryAgain[0]) {
			tryAgain[0] = false;
			try {
				runnable.run();
			} catch (IOException e) {
				RDMPlatform.log("com.ibm.rdm.ui.gef", e); //$NON-NLS-1$
				boolean cancelled = RepositoryConnectionFailedDialog.openOnDisplaySync(repository, e, new TryAgainHandler() {
					public void tryAgain() {
						tryAgain[0] = true;
					}
				});
				
				// Loops again only on an explicit retry; a cancel/default result ends the
				// run as failed.
				if (!cancelled && tryAgain[0] == true) // Retry
					continue;
				else
					return false;
			}
			
		}
		return true;
	}

}
