/*
 * Wizard for editing an existing ReqPro connection over a server page and a sync-options page.
 * addPages creates both pages, then init loads the given connection into the server page and
 * attaches context help. performFinish takes the server page's connection, copies the push and
 * pull flags from the sync page, saves it and returns true. Pages are found by the ids
 * "Credentials" and "SyncOptions".
 */
package com.ibm.rdm.integration.ui.wizards;

import com.ibm.rdm.integration.common.ReqProConnection;
import com.ibm.rdm.integration.ui.Activator;
import com.ibm.rdm.integration.ui.Messages;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.PlatformUI;

public class EditConnectionWizard extends RequirementsWizard 
{
	
	private ReqProConnection connection;
	
	public EditConnectionWizard(ReqProConnection connection)
	{
		setWindowTitle(Messages.EditWizard_title);
	    setNeedsProgressMonitor(true);
	    this.connection = connection;
	    setDefaultPageImageDescriptor(getImageDescriptor());
	}

	public void addPages() {
		addPage(new ServerPage());
		addPage(new SyncOptionsPage());	

		// Must follow addPage, because init looks the server page up by its id.
		init();
	}
	
	private void init()
	{
	       getServerPage().setDescription(Messages.ServerPage_sync_description);
	       getServerPage().setIsConnectionEditable();
	       getServerPage().setConnection(connection);
	       
	       PlatformUI.getWorkbench().getHelpSystem().setHelp(
					getShell(), Activator.EDIT_REQPRO_CONNECTION_CSH);
	}
	
    public boolean performFinish() {
    	
        ServerPage serverPage = getServerPage();
        
        // Replaces the constructor's connection with the object the server page now holds, so the
        // edits made on that page are what gets saved.
        connection = serverPage.getConnection();
        
        SyncOptionsPage syncOptionsPage = getSyncOptionsPage();
        connection.setPushToReqPro(syncOptionsPage.getPushToReqPro());
        connection.setPullFromReqPro(syncOptionsPage.getPullFromReqPro());
        connection.setRepositoryAddress(connection.getRepositoryAddress());
        
        connection.save(); 
    	
        return true;
  	}
	
	@Override
	public ReqProConnection getConnection()
	{
		ServerPage serverPage = getServerPage();
		return serverPage.getConnection();
	}
	
    private ServerPage getServerPage() {
    	// getPage returns null when no page has this id, so the id must match the one the page
    	// registers.
    	return (ServerPage) getPage("Credentials");
    }

    private SyncOptionsPage getSyncOptionsPage() {
    	return (SyncOptionsPage) getPage("SyncOptions");
    }
	
    
    private ImageDescriptor getImageDescriptor()
    {
    	ImageDescriptor imageDescriptor = null;
    	// Banner image from this bundle; when the file is not found, the missing-image descriptor
    	// is used instead.
    	URL url = FileLocator.find(Activator.getDefault().getBundle(),
		new Path(
				  "icons/full/wizban/cnnct-reqpro-projct.png"), null);
		if (url != null)
			imageDescriptor = ImageDescriptor.createFromURL(url);
	
		else {
			imageDescriptor = ImageDescriptor.getMissingImageDescriptor();
		}
    	
    	return imageDescriptor;
    }
    

	
}
