/*
 * Collects the server, project, user name and password for a ReqPro connection in a three-column
 * grid, and talks to the server through ReqProIntegrationHandler to test it, read a project's
 * schema sync flag and read the project's GUID. Modify listeners on the text fields mark the
 * connection dirty or the password as edited, then call checkCompletion, which notifies panel
 * listeners so a host can ask isComplete. Callers fill the fields through setServer, setProject
 * and setCredentials, then read them back through the getters. A project recorded in
 * oldProjectText and later cleared counts as a removal, which relaxes the completeness rules.
 */
package com.ibm.rdm.integration.ui.widget;

import com.ibm.rdm.integration.ReqProIntegrationHandler;
import com.ibm.rdm.integration.common.ResourceUtils;
import com.ibm.rdm.integration.ui.Messages;
import com.ibm.rdm.integration.ui.dialogs.ProjectDialog;
import com.ibm.rdm.ui.widget.Panel;

import java.io.InputStream;
import java.net.ConnectException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoginPanel extends Panel {

	/**
	 * Path handed to ResourceUtils.findNodes to select Schema elements anywhere in the schema
	 * response; only the first match is read.
	 */
	private static final String Project_schema = "//Schema";
	
	private static final String RRMSyncValid_attribute = "isRRMSyncValid";

	private static final String GUID = "GUID";
	
	private Text textUsername;

	private Text textPassword;

	private Text textServer;

	private Text textProject;

	/**
	 * Project text before the latest setProject or browse. When it is non-empty and the project
	 * field is now empty, isProjectRemoved reports a removal, and an empty server and user name
	 * are then also accepted.
	 */
	private String oldProjectText;

	private Button testServer;

	private Button browseProject;

	/**
	 * Set by any edit of the password field. Until then, getPassword returns the value stored by
	 * setCredentials rather than the placeholder text.
	 */
	private boolean hasPasswordChanged;
	
	/**
	 * Set by edits to the server or project field. setProject and the editable branch of setServer
	 * clear it after their setText call, because SWT's setText fires the modify listener that sets
	 * it.
	 */
	private boolean isConnectionDirty;
	
	/**
	 * Outcome of the last checkReqProSchemaValid call: true after a successful parse, false after
	 * a connection, 403 or message-less failure; callers can also set it.
	 */
	private boolean hasSchemaValidated;

	public LoginPanel( Composite parent ) {
		super( parent, SWT.NONE );
		createControl();
	}

	public void setServer( String server ) {
		setServer(server, false);
	}

	/**
	 * A non-empty server with isEditable false keeps the connection fields read-only and focuses
	 * the user name. An empty server or isEditable true unlocks server and project editing and the
	 * Test and Browse buttons. For example, setServer("", false) still takes the editable branch
	 * because the length is 0.
	 */
	public void setServer( String server, boolean isEditable ) {
		if (server == null) return;

		// set the server information
		textServer.setText( server );

		// Focus the user name for a known server, otherwise allow editing the connection fields.
		if ( !isEditable && server.length() != 0 ) {
			textUsername.setFocus();
		} else {
			browseProject.setEnabled(true);
			testServer.setEnabled(true);
			textServer.setEditable(true);
			textProject.setEditable(true);
			isConnectionDirty = false;
			textServer.setFocus();
		}
	}

	public void setProject( String project ) {
		if (project == null) return;
		textProject.setText( project );
		isConnectionDirty = false;
		oldProjectText = project;
	}

	public void setCredentials( String username, String password ) {
		if (username != null) {
			textUsername.setText( username );
		}
		if (password != null) {
			// The real password is kept as widget data and a fixed run of spaces is shown instead,
			// but only when a non-empty user name accompanies it.
			textPassword.setData( "password", password ); //$NON-NLS-1$
			if (username != null && username.length() > 0) {
				textPassword.setText( "          " ); //$NON-NLS-1$
				// Cleared after setText, whose modify listener has just set it; left true,
				// getPassword would return the spaces.
				hasPasswordChanged = false;
			}
		}
	}

	public void createControl() {
		setLayout( new GridLayout( 3, false ) );
		setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );

		// This one GridData instance is shared by both buttons.
		GridData buttonLayout = new GridData();

		new Label( this, SWT.CENTER ).setText( Messages.Login_serverLabel );
		textServer = new Text( this, SWT.BORDER | SWT.SINGLE );
		textServer.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		// The server and project fields start read-only; only the editable branch of setServer
		// unlocks them.
		textServer.setEditable( false );
		textServer.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				isConnectionDirty = true;
				checkCompletion();
			}
		});
		
		testServer = new Button( this, SWT.CENTER );
		testServer.setLayoutData( buttonLayout );
		testServer.setText( Messages.Login_test_text );
		testServer.setEnabled( false );
		testServer.addSelectionListener( new SelectionListener() {

			public void widgetSelected( SelectionEvent e ) {
				testServer();
			}

			public void widgetDefaultSelected( SelectionEvent e ) {
				widgetSelected( e );
			}
			
			private void testServer() {
				// Shows a wait cursor during the synchronous request; the finally block restores
				// the default cursor on both success and failure.
				getShell().setCursor(  new Cursor (getShell().getDisplay(), SWT.CURSOR_WAIT));
				ReqProIntegrationHandler integration = ReqProIntegrationHandler.getInstance();
				try {
					// The response is discarded: reaching the servlet URL counts as valid, and any
					// exception is reported as an invalid server.
					integration.get(ResourceUtils.buildServletUrl(getServer()), null, null);
					MessageDialog.openInformation(getShell(), Messages.Information, Messages.Valid_server);
				} catch (Exception e) {
					MessageDialog.openError(getShell(), Messages.Error, Messages.Invalid_server);
				} finally {
					getShell().setCursor(null);
				}
				
			}
		} );

		new Label( this, SWT.CENTER ).setText( Messages.Login_projectLabel );
		textProject = new Text( this, SWT.BORDER | SWT.SINGLE );
		textProject.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		textProject.setEditable( false );
		textProject.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				isConnectionDirty = true;
				checkCompletion();
			}
		});
		
		browseProject = new Button( this, SWT.CENTER );
		browseProject.setLayoutData( buttonLayout );
		browseProject.setText( Messages.Login_browse_text);
		browseProject.setEnabled( false );
		browseProject.addSelectionListener( new SelectionListener() {

			public void widgetSelected( SelectionEvent e ) {
				browseForProject();
			}

			public void widgetDefaultSelected( SelectionEvent e ) {
				widgetSelected( e );
			}

			private void browseForProject() {
				ProjectDialog projectDialog = new ProjectDialog( getShell(),
						getServer() );
				if ( projectDialog.open() == Window.OK ) {
					// Records the previous project before replacing it; the setText below fires
					// the modify listener, which marks the connection dirty.
					oldProjectText = textProject.getText();
					textProject.setText(projectDialog.getProject());
				}
			}
		} );

		// Username, Password Group.
		GridData spanGridData = new GridData();
		spanGridData.horizontalAlignment = GridData.FILL;
		// User name and password span the two right-hand columns because they have no button; this
		// GridData is shared by both fields.
		spanGridData.horizontalSpan = 2;
		
		new Label( this, SWT.CENTER ).setText( Messages.Login_usernameLabel );
		textUsername = new Text( this, SWT.BORDER | SWT.SINGLE );
		textUsername.setLayoutData( spanGridData );
		textUsername.addModifyListener( new ModifyListener() {
			public void modifyText( ModifyEvent e ) {
				checkCompletion();
			}
		} );

		new Label( this, SWT.CENTER ).setText( Messages.Login_passwordLabel );
		textPassword = new Text( this, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD );
		textPassword.setLayoutData( spanGridData );
		textPassword.addModifyListener( new ModifyListener() {
			public void modifyText( ModifyEvent e ) {
				hasPasswordChanged = true;
				checkCompletion();
			}
		} );
	}

	public boolean getIsConnectionDirty() {
		return isConnectionDirty;
	}
	
	public void setIsConnectionDirty(boolean dirty) {
		this.isConnectionDirty = dirty;
	}
	
	public String getServer() {
		String url = textServer.getText();
		// Strips a single trailing slash so URL builders can append paths, e.g. "srv/rp/" becomes
		// "srv/rp".
		if ( url.endsWith("/") )
			  url = url.substring(0, url.length()-1);
		return url;
	}

	public String getProject() {
		return textProject.getText();
	}
	
	public String getOldProjectText(){
		return oldProjectText;
	}

	public String getUsername() {
		return textUsername.getText();
	}

	/**
	 * Returns the typed text once the field was edited, otherwise the value stored by
	 * setCredentials, which is null if none was given.
	 */
	public String getPassword() {
		if ( hasPasswordChanged ) {
			return textPassword.getText();
		}
		return (String) textPassword.getData( "password" ); //$NON-NLS-1$
	}

	protected void checkCompletion() {
		notifyListeners();
	}

	/**
	 * Complete when the server, project and user name each pass their check; the password is not
	 * checked. After a project removal, empty fields pass: with old project "A" and all three
	 * fields empty, each check returns true.
	 */
	public boolean isComplete() {
		if (!isServerValid()){
			return false;
		}
		if (!isProjectValid()){
			return false;
		}
		if (!isUserNameValid()) {
			return false;
		}
		return true;
	}
	
	private boolean isServerValid(){
		if ((isProjectRemoved()) && ((textServer.getText() == null || textServer.getText().length() == 0))){
			return true;
		}
		if ((textServer.getText() != null && textServer.getText().length() > 0)){
			return true;
		}
		return false;
	}

	private boolean isProjectValid(){
		if ((isProjectRemoved())){
			return true;
		}
		if ((textProject.getText() != null && textProject.getText().length() > 0)){
			return true;
		}
		return false;
	}
	
	/**
	 * True only when a project was recorded by setProject or a browse and the project field is now
	 * empty.
	 */
	private boolean isProjectRemoved(){
		if ((oldProjectText != null && oldProjectText.length() > 0) && (textProject.getText() == null  || textProject.getText().length() == 0 )){
			return true;
		}
		return false;
	}
	
	private boolean isUserNameValid(){
		if ((isProjectRemoved()) && ((textUsername.getText() == null || textUsername.getText().length() == 0))){
			return true;
		}
		if ((textUsername.getText() != null && textUsername.getText().length() > 0)){
			return true;
		}
		return false;
	}
	
	/**
	 * Fetches the schema document for the current server and project and returns the
	 * isRRMSyncValid attribute of the first Schema element. Boolean.valueOf yields true only for
	 * "true" ignoring case, so an absent attribute (empty string) gives false.
	 */
	public boolean checkReqProSchemaValid(String reqprouser, String reqpropass) throws Exception {
		ReqProIntegrationHandler integration = ReqProIntegrationHandler.getInstance();
		// An empty given user name, or a password edited in this panel, makes the request use the
		// panel's own user name and password instead of the arguments.
		if (reqprouser.equalsIgnoreCase("") || hasPasswordChanged) {
			reqprouser = this.getUsername();
			reqpropass = this.getPassword();
		}

		Document xmlDoc;
		String schema = "false";
		InputStream inputStream;

		try {
			inputStream = integration.get(
					ResourceUtils.buildSchemaUrl( getServer(),
							getProject() ),reqprouser,reqpropass);
		} catch (ConnectException e) {
			setHasSchemaValidated(false);
			// Connection failures are rethrown with a localized message; the original cause is not
			// attached.
			throw new ConnectException(Messages.Tlog_map_error);
		} catch (Exception e) {
			if(e.getMessage() != null){
				// A failure whose message is exactly "403", ignoring case, is reported as a bad
				// user name or password; failures with other messages are wrapped and rethrown.
				if(e.getMessage().equalsIgnoreCase("403")){
					setHasSchemaValidated(false);
					throw new Exception(Messages.Reqpro_badUserPass);
				} else {
					throw new Exception(e);
				}
			}else{
				setHasSchemaValidated(false);
				throw new Exception("Unexpected error", e);
			}
		}
		DocumentBuilderFactory dFactory = createDocumentBuilderFactory();
		xmlDoc = dFactory.newDocumentBuilder().parse( inputStream );
		NodeList nodes = ResourceUtils.findNodes( Project_schema, xmlDoc );
		// Only the first Schema element in the response is consulted.
		Element element = (Element) nodes.item( 0 );
		schema = element.getAttribute( RRMSyncValid_attribute);
		setHasSchemaValidated(true);
		return Boolean.valueOf(schema);
	}
	
	public void setHasSchemaValidated(boolean validation){
		this.hasSchemaValidated = validation;
	}
	
	public boolean getHasSchemaValidated(){
		return hasSchemaValidated;
	}
	
	/**
	 * Reads the GUID attribute of the first Project element in the project document, choosing
	 * credentials by the same rule as checkReqProSchemaValid. Any failure of the request itself
	 * returns an empty string, while parser errors propagate to the caller.
	 */
	public String getReqProProjectGUID(String reqprouser, String reqpropass) throws Exception {
		ReqProIntegrationHandler integration = ReqProIntegrationHandler.getInstance();
		if (reqprouser.equalsIgnoreCase("") || hasPasswordChanged) {
			reqprouser = this.getUsername();
			reqpropass = this.getPassword();
		}

		Document xmlDoc;
		InputStream inputStream;

		try {
			inputStream = integration.get(
					ResourceUtils.buildProjectURL( getServer(),
							getProject() ),reqprouser,reqpropass);
		} catch (Exception e) {
			return "";
		}
		DocumentBuilderFactory dFactory = createDocumentBuilderFactory();
		xmlDoc = dFactory.newDocumentBuilder().parse( inputStream );
		NodeList nodes = ResourceUtils.findNodes( "//Project", xmlDoc );
		Element element = (Element) nodes.item( 0 );
		return element.getAttribute(GUID);
	}

	// Server responses are parsed without resolving external entities.
	private static DocumentBuilderFactory createDocumentBuilderFactory() throws ParserConfigurationException {
		DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
		dFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		dFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		dFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		return dFactory;
	}
	
}
