/*
 * Opens the new-project wizard for a selected repository. It is enabled when the first selected
 * element adapts to Repository. On run it stores that repository in the repo field, then uses
 * RepositoryConnectionRunner to send a HEAD request to the repository's service document and ask
 * whether project creation is allowed. A true result creates the wizard from the workbench's
 * new-wizard registry and opens it in a dialog; a false result shows a permission error.
 */
package com.ibm.rdm.ui.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.gef.utils.RepositoryConnectionRunner;
import com.ibm.rdm.ui.wizards.NewProjectWizard;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.eclipse.ui.wizards.IWizardRegistry;

public class NewProjectAction extends SelectionAction {
	public static final String ID = "rdm.explorer.newproject"; //$NON-NLS-1$
	public static final String TEXT = RDMUIMessages.NewProjectAction_project;
	/**
	 * Filled by initRepo at the start of each run and read by the connection runnable, so it must
	 * be set before execute is called.
	 */
	private Repository repo = null;

	public NewProjectAction(IWorkbenchPart part, ISelectionProvider selectionProvider) {
		super(part);
		setText(TEXT);
		setImageDescriptor(loadImage(RDMUIPlugin.getDefault(), "icons/full/etool16/new_project.gif")); //$NON-NLS-1$
		setId(ID);
		setSelectionProvider(selectionProvider);
	}


	/**
	 * Finds the wizard by its id in the new-wizard registry. A CoreException while creating it is
	 * logged and null is returned, which run treats as nothing to open.
	 */
	public static NewProjectWizard getNewProjectWizard(IWorkbenchWindow window) {
		IWizardRegistry registry = window.getWorkbench().getNewWizardRegistry();
		// find in root
		IWizardDescriptor descriptor = registry.findWizard(NewProjectWizard.ID);
		NewProjectWizard wizard = null;
		try {
			wizard = (NewProjectWizard)descriptor.createWizard();
		} catch (CoreException e) {
			RDMPlatform.log( "com.ibm.rdm.ui", e ); //$NON-NLS-1$
		}
		return wizard;
	}

    /* (non-Javadoc)
     * @see org.eclipse.ui.actions.Action#run()
     */
    public void run(){
		initRepo();
		// execute receives a progress message naming the repository URL and a runnable bound to
		// the stored repository.
		Boolean bContinue = false;
		bContinue = RepositoryConnectionRunner.execute(
			NLS.bind(RDMUIMessages.RepositoryDialog_Connection_Progress, repo.getUrl().toString()),
			new RepositoryConnectionRunner.RepositoryRunnable.Stub<Boolean>() {

				protected com.ibm.rdm.repository.client.Repository doGetRepository() {
					return repo;
				}
		
				public Boolean run() throws Exception {
					// A failed HEAD request throws; once it completes, the project-creation
					// permission alone decides the result.
					if (selectedRepositoryIsAccessible() && RepositoryUtil.isAllowedProjectCreation(repo))
						return true;
					return false;
				}
			}
		);
		// A null result, unlike false, neither opens the wizard nor shows the permission error.
		if(bContinue!=null){
			if (bContinue) {			
				IWorkbenchWindow window = getWorkbenchPart().getSite().getWorkbenchWindow();
				NewProjectWizard  wizard = getNewProjectWizard(window);
				if (wizard != null) {
					// The wizard is initialized with the workbench and the current selection, so
					// it receives the selected repository element.
					wizard.init(getWorkbenchPart().getSite().getWorkbenchWindow().getWorkbench(), (IStructuredSelection)getSelection());
					WizardDialog wizardDialog = new WizardDialog(getWorkbenchPart()
							.getSite().getShell(), wizard);
					wizardDialog.open();
				}			
			}
			else {
				MessageDialog.openError(
						PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getShell(),
						RDMUIMessages.NewProjectWizard_not_allowed,
						RDMUIMessages.NewProjectWizard_no_permissions);		
			}						
		}		
    }

	private void initRepo() {
		// Mirrors calculateEnabled: only the first element of a StructuredSelection is used. The
		// field is left unchanged when that element is not IAdaptable.
		ISelection selection = getSelection();
		if (selection != null && selection instanceof StructuredSelection){
			Object firstElement = ((StructuredSelection) selection).getFirstElement();
			if (firstElement instanceof IAdaptable){
				com.ibm.rdm.repository.client.Repository repo = 
					((IAdaptable)firstElement).getAdapter(com.ibm.rdm.repository.client.Repository.class);
				this.repo = repo;
			}
		}
	}

	
	/**
	 * Pings the selected repository
	 * @return - true if the selected repository can be accessed
	 * @throws IOException 
	 */
	private boolean selectedRepositoryIsAccessible() throws IOException{
		// With no repository nothing is sent. In either case the method returns true, so
		// reachability shows only as an exception from performHead.
		if (repo != null){
			CachingRRCRestClient.INSTANCE.performHead(repo.getJFSRepository(),
					repo.getJFSRepository().getServiceDocumentUrl().toString());
		}
		return true;
	}
	
	private void showErrorMessage(String title, String message){
		MessageBox messageBox = new MessageBox(getWorkbenchPart().getSite().getWorkbenchWindow().getShell(), SWT.ICON_ERROR | SWT.OK);
        messageBox.setMessage(message);
        messageBox.setText(title);
        messageBox.open();
	}
	
	static ImageDescriptor loadImage(Plugin plugin, String path) {
		// FileLocator resolves the path inside the plug-in bundle. When the icon is not found, the
		// missing-image descriptor is returned instead of null.
		URL url = FileLocator.find(plugin.getBundle(), new Path(path), null);
		if (url != null)
			return ImageDescriptor.createFromURL(url);
		else
			return ImageDescriptor.getMissingImageDescriptor();
	}


	/* (non-Javadoc)
	 * @see org.eclipse.gef.ui.actions.SelectionAction#calculateEnabled()
	 */
	protected boolean calculateEnabled() {
		// Returns false in three cases: the selection is not a StructuredSelection, the selection
		// is empty (first element null), or the first element lacks a Repository adapter. Elements
		// after the first are ignored.
		ISelection selection = getSelection();
		if (selection == null){
			return false;
		}
		if (selection instanceof StructuredSelection){
			Object firstElement = ((StructuredSelection) selection).getFirstElement();
			if (firstElement instanceof IAdaptable){
				com.ibm.rdm.repository.client.Repository repo = 
					((IAdaptable)firstElement).getAdapter(com.ibm.rdm.repository.client.Repository.class);
				if (repo == null){
					return false;
				}				
				return true;
			}
		}
		return false;
	}
}
