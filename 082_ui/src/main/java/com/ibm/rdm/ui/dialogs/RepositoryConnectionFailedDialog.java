/*
 * Error dialog shown when a repository cannot be reached, naming the repository and its URL and
 * adding the exception message when there is one. For socket, connect and unknown-host failures it
 * adds an explanation; when a TryAgainHandler is given, that text is a link that closes the dialog
 * and calls the handler. Opening the dialog first reports the failure to the repository error
 * registry.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.repository.RepositoryErrorRegistry;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class RepositoryConnectionFailedDialog extends MessageDialog {

	public interface TryAgainHandler {

		void tryAgain();
	}

	private Repository repo;

	private Exception exception;

	private TryAgainHandler tryAgainHandler;

	public RepositoryConnectionFailedDialog(Shell shell, Repository repo, Exception e) {
		this(shell, repo, e, null);
	}

	public RepositoryConnectionFailedDialog(Shell shell, Repository repo, Exception e, TryAgainHandler handler) {
		// The message has to be built before the fields exist, so getMessage is static and works
		// only on its arguments.
		super(shell, RDMUIMessages.Repo_open_error_title, null, getMessage(repo, e), ERROR, new String[] { IDialogConstants.OK_LABEL }, 0);
		this.repo = repo;
		this.exception = e;
		this.tryAgainHandler = handler;
	}

	private static String getMessage(Repository repo, Exception e) {
		// A null or empty exception message picks the variant without a reason; anything else
		// fills the third slot.
		if (e.getMessage() != null && e.getMessage().length() != 0)
			return NLS.bind(RDMUIMessages.Repo_open_error_message_reason, new String[] { repo.getName(), repo.getUrl().toString(), e.getMessage() });
		else
			return NLS.bind(RDMUIMessages.Repo_open_error_message, new String[] { repo.getName(), repo.getUrl().toString() });
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		if (exception instanceof ConnectException || exception instanceof UnknownHostException || exception instanceof SocketException) {
			Composite comp = new Composite(parent, SWT.NONE);
			comp.setLayout(new GridLayout());
			if (tryAgainHandler == null) {
				new Label(parent, SWT.WRAP).setText(RDMUIMessages.Repo_open_error_connection_failed_message);
			} else {
				Link link = new Link(parent, SWT.NONE);
				link.setText(RDMUIMessages.Repo_open_error_connection_failed_message_with_try_again);
				link.addSelectionListener(new SelectionAdapter() {

					public void widgetSelected(SelectionEvent e) {
						// The dialog closes before the handler runs, so a retry does not happen
						// with this error still on screen.
						close();
						tryAgainHandler.tryAgain();
					}
				});
			}
			return comp;
		}
		return super.createCustomArea(parent);
	}

	public void create() {
		super.create();
		// super.create builds the button bar first, so the OK button exists by the time it takes
		// focus.
		getButton(IDialogConstants.OK_ID).setFocus();
	}

	public int open() {
		// The failure is reported each time the dialog opens, before the modal loop blocks.
		RepositoryErrorRegistry.INSTANCE.errorReported(repo, exception);

		return super.open();
	}
}
