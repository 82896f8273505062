/*
 * Provides the shared flow for wizards that create a new repository document. addPages builds the
 * subclass's main page plus an attribute-group page. createDocument runs a transactional EMF
 * operation that closes editors on any already loaded resource at the URI, asks the subclass to
 * build the resource, then populates and saves it. Subclasses supply only getMainPage and
 * createResource. Failures are logged and shown on the current page or in a dialog, and
 * createDocument then returns false; a successful save records the URI for getCreatedResourceURI.
 */
package com.ibm.rdm.ba.client.ui.wizards;

import com.ibm.rdm.attribute.AttributeGroup;
import com.ibm.rdm.ba.client.ui.RDMClientPlugin;
import com.ibm.rdm.ba.client.ui.RDMClientUIMessages;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.workspace.AbstractEMFOperation;
import com.ibm.rdm.ba.ui.domain.WorkbenchEditingDomainRegistry;
import com.ibm.rdm.ba.ui.saveables.SaveablesUtil;
import com.ibm.rdm.base.Annotation;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.emf.resource.common.CommonResource;
import com.ibm.rdm.repository.client.ResourceCreationException;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.wizards.AttributeGroupStyleSelectionPage;
import com.ibm.rdm.ui.wizards.NewDocumentWizard;
import com.ibm.rdm.ui.wizards.NewDocumentWizardPage;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public abstract class ClientNewWizard extends NewDocumentWizard {
	URI createdResourceURI = null;

	public void addPages() {
		super.addPages(); 

		// getMainPage is called here, so subclasses that keep the page in a field have it set from
		// this point on; the result must be a NewDocumentWizardPage or the cast throws.
		NewDocumentWizardPage docWizardPage = (NewDocumentWizardPage)getMainPage();
		addPage(docWizardPage);
		// The page is added first, then initialised with the selection and the inherited defaults
		// for folder, tags, project and resource name.
		docWizardPage.init(selection); 
		docWizardPage.setDefaultFolder(defaultFolder); 
		docWizardPage.setDefaultTags(defaultTags);
		docWizardPage.setDefaultProject(defaultProject);
		docWizardPage.setDefaultResourceName(defaultResourceName); 

		// Added after the main page, so it is the second page shown; postCreateDocument later uses
		// its helper to populate the new resource.
		AttributeGroupStyleSelectionPage page = new AttributeGroupStyleSelectionPage();
		addPage(page);

		page.init();
	}
	
	protected URI getCreatedResourceURI() {
		// Holds a value only after postCreateDocument has saved a resource, because that is where
		// the URI is recorded.
		return createdURI;
	}

	/**
	 * Returns true only when postCreateDocument succeeds; a missing editing domain, a cancelled
	 * creation or any exception leaves the result false.
	 */
	protected final boolean createDocument(final URI uri, final String name) {
		final TransactionalEditingDomainImpl editingDomain = WorkbenchEditingDomainRegistry.INSTANCE.getEditingDomain(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		// Without an editing domain for the active window no operation can run, so creation fails
		// at once.
		if (editingDomain == null) {
			return false;
		}
		// A one-element array lets the anonymous operation hand its boolean back to this method;
		// it stays false unless postCreateDocument returns true.
		final boolean[] returnValue = new boolean[1];
		IRunnableWithProgress operation = new IRunnableWithProgress() {
			public void run(final IProgressMonitor progressMonitor) {
				AbstractEMFOperation command = new AbstractEMFOperation(editingDomain, "Creating document", null) {
					@SuppressWarnings("restriction")
					protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
						try{
							// Looks for an already loaded resource at the same URI without loading
							// one. If it exists, its primary editors in the active page are closed
							// before the new resource is created at that URI.
							Resource oldResource = editingDomain.getResourceSet().getResource(uri, false);
							if (oldResource != null) {
								IWorkbenchWindow w = workbench.getActiveWorkbenchWindow();
								if (w != null) {
									IWorkbenchPage page = w.getActivePage();
									if (page != null) {
										SaveablesUtil.closePrimaryEditors(oldResource.getURI(), page);
									}
								}
							}

							// Subclass hook; a null result means the user cancelled, which ends
							// the operation with a cancel status and leaves the result false.
							Resource resource = createResource(uri, name, editingDomain);

							//A null Resource indicates the operation was cancelled
							if (resource == null)
								return Status.CANCEL_STATUS; 

							assert  resource instanceof CommonResource;

							returnValue[0] = postCreateDocument(resource, editingDomain);
						}
						catch(Exception exception){
							// Any failure during creation or post-processing is only logged; the
							// operation still reports OK and the result stays false.
							RDMClientPlugin.INSTANCE.log(exception);
						}
						finally{
							monitor.done();
						}
						return Status.OK_STATUS;
					}
				};
				try{
					command.execute(progressMonitor, null);
				}catch (ExecutionException e){
					RDMClientPlugin.INSTANCE.log(e);
				}
			}
		};

		try {
			// Runs the operation directly on the calling thread with no progress monitor, so
			// returnValue is final when run returns.
			operation.run(null);
		} catch (InvocationTargetException e) {
			RDMClientPlugin.INSTANCE.log(e);
		} catch (InterruptedException e) {
			RDMClientPlugin.INSTANCE.log(e);
		}
		return returnValue[0];
	}

	protected abstract Resource createResource(URI uri, String name, TransactionalEditingDomainImpl editingDomain);

	protected AttributeGroupStyleSelectionPage getAttributeGroupSelectionPage() {
		// Looks the page up by name; null comes back if no page has that name or it is of another
		// type.
		IWizardPage page = getPage("Attribute Group Selection Page");
		if(page instanceof AttributeGroupStyleSelectionPage)
			return (AttributeGroupStyleSelectionPage)page;
		return null;
	}

	protected void addAttributeGroup(Resource r, AttributeGroup selectedAttributGroup){
		// Adds the group to the annotations of the first root object, and only when that object is
		// an Element; a resource with no contents makes get(0) throw.
		EObject eObject = r.getContents().get(0);
		if(eObject instanceof Element){
			EList<Annotation> attributeGroups = ((Element)eObject).getAnnotations();
			attributeGroups.add(selectedAttributGroup);
		}
	}

    protected boolean postCreateDocument(final Resource resource, TransactionalEditingDomainImpl editingDomain) {
		try {
			// Populates the resource through the attribute-group page's helper before saving. Any
			// exception here aborts without saving and puts the message on the current page.
			AttributeGroupStyleSelectionPage attributeGroupStyleSelectionPage = getAttributeGroupSelectionPage();
			attributeGroupStyleSelectionPage.getCreateResourceOperationHelper().populateResource(resource);
		} catch (Exception e) {
			String message = NLS.bind(RDMClientUIMessages.ClientNewWizard_DoctypesError_Message, e.getMessage());
			((WizardPage)getContainer().getCurrentPage()).setErrorMessage(message);
			RDMClientPlugin.INSTANCE.log(e);
			return false;
		} 
		
		try {
			// Saves with default options; only a successful save records the URI for
			// getCreatedResourceURI.
			resource.save(null);
			createdURI = resource.getURI();
			return true;
		} catch (java.net.UnknownHostException e) {
			String message = RDMClientUIMessages.bind(RDMClientUIMessages.ClientNewWizard_Server_NotFound_Msg, resource.getURI());
			((WizardPage)getContainer().getCurrentPage()).setErrorMessage(message);
			RDMClientPlugin.INSTANCE.log ("404 Server not found: "+resource.getURI());
			return false;
		} catch (java.io.IOException e) {
			String message = RDMClientUIMessages.bind(RDMClientUIMessages.ClientNewWizard_IO_Exception_Msg, new String[] {resource.getURI().toString(), e.getMessage()});
			((WizardPage)getContainer().getCurrentPage()).setErrorMessage(message);
			RDMClientPlugin.INSTANCE.log(e);
			return false;
		} catch (ResourceCreationException e) {
			// Permission failures get a modal error dialog on the active window's shell instead of
			// a page message.
			MessageDialog.openError(workbench.getActiveWorkbenchWindow().getShell(), RDMUIMessages.DocumentUtil_Error_title, NLS.bind(RDMUIMessages.NewDocumentWizard_no_perms, (Object [])null));
			RDMClientPlugin.INSTANCE.log(e);
			return false;
		}
	}
	
	abstract protected IWizardPage getMainPage();
}
