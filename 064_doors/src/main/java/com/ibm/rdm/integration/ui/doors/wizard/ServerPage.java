package com.ibm.rdm.integration.ui.doors.wizard;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.integration.doors.DoorsConnection;
import com.ibm.rdm.integration.doors.DoorsIntegrationPlugin;
import com.ibm.rdm.integration.ui.doors.Messages;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 
 * This page collects information from the user so
 * that we can connect to DOORS.
 *
 */

public class ServerPage extends WizardPage {

	/*----------------------- Instance Variables --------------------------------------*/
	public static final String PAGE_NAME = "ServerPage"; //$NON-NLS-1$
	
	private DoorsConnection connection;
	private Text textServer;
	private Button secureButton;
	private Text textUsername;
	private Text textPassword;
	private boolean hasPasswordChanged;
	
	/*----------------------- Constructor-----------------------------------------*/
	
	protected ServerPage() {
		super(PAGE_NAME, Messages.ServerPage_title, null);
		setDescription(Messages.ServerPage_description);
	}
	
	/**
	 * Return the configured connection.
	 * 
	 * @return DoorsConnection.
	 */
	public DoorsConnection getConnection() {
		// Copies the current field values into the shared connection on every call, so callers
		// always see what is typed now.
		connection.setServer(getServer());
		connection.setSessionUsername(getUsername());
		connection.setSessionPassword(getPassword());
		return connection;
	}
	
	/**
	 * Configure the connection for DOORS.
	 * @param connection configured for DOORS.
	 */
	public void setConnection(DoorsConnection connection) {
		this.connection = connection;
}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {	
		
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		
		new Label(composite, SWT.CENTER).setText(Messages.ServerPage_serverLabel);
		textServer = new Text(composite, SWT.SINGLE | SWT.BORDER);
		textServer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textServer.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				checkCompletion();
			}
		});
		
		new Label(composite, SWT.NONE); // skip one box
		secureButton = new Button(composite, SWT.CHECK);
		secureButton.setText(Messages.ServerPage_secure);
		
		new Label(composite, SWT.CENTER).setText(Messages.ServerPage_userLabel);
		textUsername = new Text(composite, SWT.SINGLE | SWT.BORDER);
		textUsername.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textUsername.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				checkCompletion();
			}
		});
		
		new Label(composite, SWT.CENTER).setText(Messages.ServerPage_passwordLabel);
		textPassword = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
		textPassword.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textPassword.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				checkCompletion();
			}
		});
		
		// Default the data in the page from the connection.
		setServer(connection.getServer());
		
		setControl(composite);
		
		//validate completion
		checkCompletion();
	}
	
	/**
	 * Extract the Server from the field.
	 * 
	 * @return the server name.
	 */
	private String getServer() {
		// Convert the text in the Server field to a URL (choose http or https)
		StringBuffer buf = new StringBuffer("http"); //$NON-NLS-1$
		if (secureButton.getSelection()) {
			buf.append("s"); //$NON-NLS-1$
		}
		buf.append("://"); //$NON-NLS-1$
		buf.append(textServer.getText());
		String server = buf.toString();
		
		//chop the ending '/' for compat.
		if (server.toString().endsWith("/")) { //$NON-NLS-1$
			server = server.substring(0, server.length() - 1);
		}
		
		return server;
	}
		
	private void setServer(String server) {
		
		if(server == null || server.equals("")) { //$NON-NLS-1$
			return;
		}
		
		//Select the secure option for https servers
		try {
			URL url = new URL(server);
			String repoProtocol = url.getProtocol();
			// Any other scheme leaves the check box as it was.
			if ("https".equalsIgnoreCase(repoProtocol)) { //$NON-NLS-1$
				secureButton.setSelection(true);
			}
		}
		catch (MalformedURLException e) {
			// A malformed stored value is only logged; the text after "://" is still shown.
			RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), e);
		}
		
		//Now chop the protocol to display the host and port number in the field
		server = server.substring(server.indexOf("://")+3); //$NON-NLS-1$
		textServer.setText(server);
		
	}
	
	private String getUsername() {
		return textUsername.getText();
	}
	
	private String getPassword() {
		return textPassword.getText();
	}
	
	private void setUsername(String username) {		
		if(username != null) {
			textUsername.setText(username);
		}
	}
	
	private void setPassword(String password) {
		if(password != null) {
			// The real password is kept as widget data while a blank filler is displayed so its
			// length is not revealed.
			textPassword.setData("password", password); //$NON-NLS-1$
			if (textUsername.getText().length() > 0) {
				textPassword.setText("          "); //$NON-NLS-1$
				hasPasswordChanged = false;
			}
		}
	}

	/**
	 * Helper method computes if we can move to the next page.
	 */
	protected void checkCompletion() {
		// Completion needs a server, a user name and a non-empty password.
		setPageComplete(isServerValid() && isUserNameValid());
	}
	
	/**
	 * Is the server valid?
	 * 
	 * @return true if valid.
	 */
	private boolean isServerValid() {
		
		if(textServer.getText() != null && textServer.getText().length() > 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Is the user information valid?
	 * 
	 * @return true if it is.
	 */
	private boolean isUserNameValid() {
		
		// The password is read without a null check, unlike the other fields.
		if(textUsername.getText() != null && textUsername.getText().length() > 0 &&
				textPassword.getText().length() > 0) {
			return true;
		}
		
		return false;
	}

}
