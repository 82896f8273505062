/*
 * Asks for credentials for a repository: a JFace information dialog whose title and message
 * include the repository URL, with OK and Cancel buttons, holds the user id and password controls
 * and a remember-password checkbox. Once the dialog has been opened and closed, callers read what
 * was entered and the checkbox state through the getters, which delegate to the controls.
 */
package com.ibm.rdm.rrcx.ui.facade.impl;

import com.ibm.rdm.ui.RDMUIMessages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class UserIdAndPasswordDialog extends MessageDialog {
	
	private String userId;
	private UserIdAndPasswordControls userIdAndPasswordControls;
	/**
	 * Defaults to true, so the checkbox starts ticked; its selection listener keeps this field in
	 * step with the box.
	 */
	private boolean rememberPassword = true;

	public UserIdAndPasswordDialog(Shell shell, String repoUrl) {
		this(shell, repoUrl, null);
	}
	
	public UserIdAndPasswordDialog(Shell shell, String repoUrl, String userId) {
		this(shell, repoUrl, userId, null);
	}
	
	public UserIdAndPasswordDialog(Shell shell, String repoUrl, String userId, String password) {
		// OK is index 0 in the button labels, and the final argument makes it the default button.
		super(shell, NLS.bind(RDMUIMessages.RepositoryDialog_Connection_Progress, new Object[]{repoUrl}), null, NLS.bind(RDMUIMessages.RepositoryControl_connection_needed_to_open, new Object[]{repoUrl}), MessageDialog.INFORMATION,
			new String[]{IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0);
		this.userId = userId;
		
	}

	/**
	 * MessageDialog calls this while building the dialog area; the stored user id is handed to the
	 * controls, which prefill it and pick the initial focus.
	 */
	@Override
	protected Control createCustomArea(Composite parent) {
		userIdAndPasswordControls = new UserIdAndPasswordControls(parent, SWT.NONE, userId);
		userIdAndPasswordControls.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		final Button rememberPasswordButton = new Button(parent, SWT.CHECK);
		rememberPasswordButton.setText(RDMUIMessages.RepositoryDialog_Remember_Password);
		rememberPasswordButton.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, false));
		rememberPasswordButton.setSelection(rememberPassword);
		rememberPasswordButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) { rememberPassword = rememberPasswordButton.getSelection();}});
		
		return userIdAndPasswordControls;
	}
	
	/**
	 * Requires the custom area to exist already, because the controls field stays null until
	 * createCustomArea has run.
	 */
	public String getUserId() {
		return userIdAndPasswordControls.getUserId();
	}
	
	public String getPassword() {
		return userIdAndPasswordControls.getPassword();
	}
	
	public boolean isRememberPassword() {
		return rememberPassword;
	}
	
}
