/*
 * Collects a DOORS username and password and a save-credentials choice for a shared connection.
 * Each edit sets a changed flag and completes the page once both fields are non-empty.
 * getConnection always applies the save choice. It copies the typed username and password only
 * when they changed, then clears the flag. When the page is built it either prefills stored
 * credentials or clears them from the connection.
 */
package com.ibm.rdm.integration.ui.doors.wizard;

import com.ibm.rdm.integration.doors.DoorsConnection;
import com.ibm.rdm.integration.ui.doors.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class AuthenticationPage extends WizardPage {

    public static final String PAGE_NAME = "AuthenticationPage";  //$NON-NLS-1$
    
	private Text textUsername;
	private Text textPassword;

	/**
	 * Any edit sets this, including the prefill in createControl, and only getConnection clears
	 * it.
	 */
	private boolean authInfoChanged = false;
	private DoorsConnection con;
	/**
	 * This starts from the connection's setting and is applied back to it only in getConnection.
	 */
	private boolean saveCredentials;


	public AuthenticationPage(DoorsConnection con) {
		super(PAGE_NAME, Messages.AuthenticationPage_DatabaseLogin, null);
		this.con = con;
		this.saveCredentials = con.getStoreCredentials();
		setDescription(Messages.AuthenticationPage_Type_User_Pass);
		// The page stays incomplete until both fields hold text.
		setPageComplete(false);
	}

	protected DoorsConnection getConnection() {
	    // The store choice is pushed on every call, even when no credentials were typed.
	    con.setStoreCredentials(saveCredentials);
		if(authInfoChanged){
		    con.setSessionUsername(textUsername.getText());
		    con.setSessionPassword(textPassword.getText());

		    authInfoChanged = false;
		}
		return con;
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 8;
		composite.setLayout(layout);

		Label dataLabel = new Label(composite, SWT.CENTER);
		// The database label spans both grid columns, above the label-and-field rows.
		GridData d = new GridData(SWT.NONE, SWT.NONE, true, false, 2, 1);
		d.heightHint = 25;
		dataLabel.setText(NLS.bind(Messages.AuthenticationPage_Login_To_DB, 	              		 
				con.getDatabase()));
		dataLabel.setLayoutData(d);

		Label userLabel = new Label(composite, SWT.CENTER);
		userLabel.setText(Messages.ServerPage_userLabel);

		textUsername = new Text(composite, SWT.SINGLE | SWT.BORDER);
		textUsername.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textUsername.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Both fields share this logic, so any change marks the credentials dirty and
				// rechecks completion.
				authInfoChanged = true;
				checkCompletion();
			}
		});

		Label passLabel = new Label(composite, SWT.CENTER);
		passLabel.setText(Messages.ServerPage_passwordLabel);

		textPassword = new Text(composite, SWT.PASSWORD | SWT.SINGLE | SWT.BORDER);
		textPassword.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textPassword.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				authInfoChanged = true;
				checkCompletion();
			}
		});

		Button button = new Button(composite, SWT.CHECK);
		button.setText(Messages.ServerPage_SaveCredentials);
		button.setSelection(con.getStoreCredentials());
		GridData data = new GridData(SWT.BEGINNING, SWT.NONE, true, false, 2, 1);

		button.setLayoutData(data);
		button.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
	            // This toggles instead of reading the checkbox, which stays in step because both
	            // start from getStoreCredentials.
	            saveCredentials = !saveCredentials;
			}
		});

		// Prefilling with setText fires the modify listeners. A stored user "a" with password "b"
		// therefore completes the page and sets authInfoChanged.
		if(con.getStoreCredentials() && con.getSessionUsername() != null ){
			textUsername.setText(con.getSessionUsername());
			textPassword.setText(con.getSessionPassword());
		} else {
			// Without stored credentials, any session credentials are dropped so the user must
			// enter them.
			con.clearCredentials();
		}
		setControl(composite);
	}

	protected void checkCompletion() {
		setPageComplete(isUserNameValid());
	}

	private boolean isUserNameValid() {
		// Both fields must be non-empty, and a blank space counts as text.
		if (textUsername.getText() != null && textUsername.getText().length() > 0
				&& textPassword.getText().length() > 0) {
			return true;
		}
		return false;
	}

	public boolean hasAuthInfoChanged() {
		return authInfoChanged;
	}

}
