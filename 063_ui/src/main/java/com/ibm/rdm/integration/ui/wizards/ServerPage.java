package com.ibm.rdm.integration.ui.wizards;

import com.ibm.rdm.integration.common.ReqProConnection;
import com.ibm.rdm.integration.ui.Messages;
import com.ibm.rdm.integration.ui.widget.LoginPanel;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * First wizard page: collects server, project and credentials, validates them and asks before
 * changes that would rewrite or remove existing links.
 */
public class ServerPage extends WizardPage implements PanelChangeListener {
	public static final String PAGE_NAME = "Credentials"; //$NON-NLS-1$
	private ReqProConnection connection;
	private LoginPanel loginPanel;
	private boolean isConnectionEditable;
	private boolean hasServerChanged;
	private boolean hasProjectChanged;
	
	public ServerPage() {
		super(PAGE_NAME, Messages.ServerPage_title, null);
		hasServerChanged = false;
		hasProjectChanged = false;
		setDescription(Messages.ServerPage_description);
	}

	public ReqProConnection getConnection() {
		return connection;
	}
	
	/**
	 * Runs only when the panel is dirty or the schema is unvalidated; on failure it re-marks the
	 * panel dirty and rethrows so getNextPage stays on this page.
	 */
	public ReqProConnection updateConnection() throws Exception{
		
		
		final String removeProjectMsg = "The project field is empty.  All links related to this connection will be removed from the Rational Requirements Composer and Rational RequisitePro projects.  Do you want to proceed?";
		final String changeProjectMsg = "The project field has changed.  All links related to the current connection will be removed from the Rational Requirements Composer and Rational RequisitePro projects.  Do you want to proceed?";
		final String serverChangedMsg = "The server field has changed.  All links to Rational RequisitePro requirements will be updated to use the new server value.  Do you want to proceed?";
		
	// Only update the connection if credential information or project
	// has changed, or the schema has not been validated yet.
	// If a schema validation exception occurs, the connection will still
	// be updated even though isConnectionDirty will be set to true
	if (loginPanel.getIsConnectionDirty() || !loginPanel.getHasSchemaValidated()){
		
		connection.setReqProServer(loginPanel.getServer());
		connection.setReqProProject(loginPanel.getProject());
		
		// Only need to validate project GUID and ReqPro schema if the
		// user has entered a project
		if (!"".equals(connection.getReqProProject()))
		{
			// Check if ReqPro Schema is Valid and Retrieve Project GUID
			try
			{
				connection.setIsReqProSchemaValid(loginPanel.checkReqProSchemaValid(loginPanel.getUsername(),loginPanel.getPassword()));
				
				if (!connection.getIsReqProSchemaValid())
				{
					throw new Exception(Messages.Schema_changes);
				}
				
				// The GUID is looked up with the credentials typed into the panel.
				connection.setProjectGuid(loginPanel.getReqProProjectGUID(loginPanel.getUsername(),loginPanel.getPassword()));
			}
			catch (Exception e)
			{
				connection.setReqProProject(loginPanel.getProject());
				// Mark connection as dirty again so subsequent next presses can be handled
				loginPanel.setIsConnectionDirty(true);
				throw e;
				
			}
		}
		// Save only when the connection is not editable
		if(!isConnectionEditable){
			connection.save();
		}
		
		// Reset isConnectionDirty flag once connection details
		// saved.  Schema validation and project GUID validation
		// are considered part of the save opportunity
		
		// Mark connection as not dirty again so subsequent next presses can be handled
		loginPanel.setIsConnectionDirty(false);
		
		// Check that user has not changed either the server or project of an existing connection
		
		// Only need to check if the connection has changed if previous connection 
		// information existed
		if (!"".equals(connection.getReqProOldProject()))
		{
			// The project has been deleted.  Notify user that all links related
			// to this connection will be deleted.
			if ("".equals(connection.getReqProProject()))
			{
				// Each question is asked only once; after the user agrees, the changed flag stays
				// set and further Next presses skip the dialog.
				if (!hasProjectChanged)
				{
					// Project removed - allow user to decide if sync should continue
					// If not, reset loginPanel's clean value
	            	boolean action = MessageDialog.openQuestion(getShell(), "Warning", removeProjectMsg);
		            
	            	if (action)
	            	{
	              	  // Set dirty flag
	              	  hasProjectChanged = true;
	            	}
	            	else
	            	{
	            	  // Declining leaves the panel dirty, which keeps the wizard on this page.
	            	  hasProjectChanged = false;
	              	  // Reset isConnectionDirty for the loginPanel
	              	  loginPanel.setIsConnectionDirty(true);
	            	}
				}
			}
			else
		    {
				// The project is the same now as it was previously
				if (connection.getProjectGuid().equals(connection.getReqProOldGuid()))
				{
					hasProjectChanged = false;
            	  
					if (connection.getReqProServer().equals(connection.getReqProOldServer()))
					{
						// Nothing has changed - reset server changed flag for completeness
        		  		hasServerChanged = false;
					}
					else
					{
						if (!hasServerChanged)
						{
							// Server changed - allow user to decide if sync should continue
							// If not, reset loginPanel's clean value
	        		  		boolean action = MessageDialog.openQuestion(getShell(), "Warning", serverChangedMsg);
        	  
	        		  		if (action)
	        		  		{
	        		  			// Set dirty flag
	        		  			hasServerChanged = true;
	        		  		}
	        		  		else
	        		  		{
	        		  			hasServerChanged = false;
	                	  
        		  				// Reset isConnectionDirty for the loginPanel
        		  				loginPanel.setIsConnectionDirty(true);
	        		  		}
						}
					}
				}
				else
				{
					// User changed the project.  Ask if user wants to continue
					if (!hasProjectChanged)
					{
						boolean action = MessageDialog.openQuestion(getShell(), "Warning", changeProjectMsg);
					    // If not, reset loginPanel's clean value
					    if (action)
					    {
					      // Set dirty flag
					    	hasProjectChanged = true;
					    }
					    else
					    {
					    	hasProjectChanged = false;
					    	// Reset isConnectionDirty for the loginPanel
					    	loginPanel.setIsConnectionDirty(true);
					    }
					}
				}
			}
		}
	
	}
	
		// Only an editable connection keeps the typed credentials; the session credentials are
		// always updated.
		if(isConnectionEditable)
		{
			connection.setReqProUserName(loginPanel.getUsername());
			connection.setReqProPassword(loginPanel.getPassword());
		}
			
		// Update the session username and password regardless of sync type.
		connection.setSessionReqProUserName(loginPanel.getUsername());
		connection.setSessionReqProPassword(loginPanel.getPassword());
		
		return connection;
		
	}
	
	public void setConnection(ReqProConnection connection) {
		this.connection = connection;
		
		// An empty server means no mapping exists yet, so a different description is shown.
		if (connection.getReqProServer().length() == 0) {
			setDescription(Messages.ServerPage_no_mapping_description);
		}
	}
	
	/**
	 * Must be called before createControl, because createLoginPanel reads the flag to decide
	 * whether the server is editable and which credentials to show.
	 */
	public void setIsConnectionEditable(){
		this.isConnectionEditable = true;
	}
	
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		
		createLoginPanel(composite);
		
		setControl(composite);
		
		setPageComplete(false);
	}
	
	protected void createLoginPanel(Composite composite) {
		loginPanel = new LoginPanel(composite);
		loginPanel.addPanelListener(this);
		loginPanel.setServer(connection.getReqProServer(), isConnectionEditable);
		loginPanel.setProject(connection.getReqProProject());
		
		if(isConnectionEditable){
			loginPanel.setCredentials(connection.getReqProUserName(), connection.getReqProPassword());
		}else{
			loginPanel.setCredentials(connection.getSessionReqProUserName(), connection.getSessionReqProPassword());
		}
	}
	
	public void panelChanged(PanelChangeEvent event) {
		setPageComplete(event.isComplete());
	}
	
	public void dispose() {
		loginPanel.removePanelListener(this);
		super.dispose();
	}
	
	/**
	 * Next validates and saves; errors are shown, and the page returns itself while the connection
	 * stays dirty.
	 */
	public IWizardPage getNextPage() {
		
	    // Force the schema to be validated again on each attempt.
		loginPanel.setHasSchemaValidated(false);
		
		try{
			updateConnection();
        }
        catch (Exception e) {
    		MessageDialog.openError(this.getShell(), Messages.Error, e.getMessage());
        }
        
        // Stay on this page while the connection is still dirty so that
        // subsequent next button clicks can be handled.
        if (loginPanel.getIsConnectionDirty()) 
        {
          return this;
        }
		
		return super.getNextPage();
	}
	
	/**
	 * Always true so Next stays enabled and validation runs from getNextPage.
	 */
	public boolean canFlipToNextPage() {
		return true;
	}
	
	public boolean hasServerChanged(){
		return hasServerChanged;
	}
	
	public boolean hasProjectChanged(){
		return hasProjectChanged;
	}
}
