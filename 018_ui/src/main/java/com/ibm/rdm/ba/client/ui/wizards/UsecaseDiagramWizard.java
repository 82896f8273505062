/*
 * Configures a new-document wizard for use case diagrams. init sets the banner image from the use
 * case UI plugin after the superclass has initialised. getMainPage supplies a page whose content
 * type is the use case diagram MIME type. createResource passes the editing domain, URI and
 * extension to UsecaseDiagramResourceUtil.
 */
package com.ibm.rdm.ba.client.ui.wizards;

import com.ibm.rdm.ba.client.ui.RDMClientUIMessages;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.usecase.ui.UseCaseUIPlugin;
import com.ibm.rdm.ba.usecase.ui.util.UsecaseDiagramResourceUtil;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.wizards.NewDocumentWizardPage;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbench;

public class UsecaseDiagramWizard extends ClientNewWizard {

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		super.init(workbench, selection);
		setDefaultPageImageDescriptor( UseCaseUIPlugin.imageDescriptorFromPlugin(
		    UseCaseUIPlugin.getInstance().getBundle().getSymbolicName(), "icons/wizban/NewUseCaseWizard.gif")); //$NON-NLS-1$
	}
	
	protected IWizardPage getMainPage() {
		// Overriding getContentType here is what ties this page to use case diagrams.
		NewDocumentWizardPage page = new NewDocumentWizardPage(
				RDMClientUIMessages.UseCaseWizard_Wizard_title) {
			protected String getContentType() {
				return MimeTypeRegistry.USECASE_DIAGRAM.getMimeType();
			}
		};

		page.setTitle(RDMClientUIMessages.UseCaseWizard_Wizard_title);
		page.setDescription(RDMClientUIMessages.UseCaseWizard_Wizard_Description);
		
		return page;
	}
	
	@Override
	public String getWindowTitle() {
		return RDMClientUIMessages.UseCaseWizard_Window_title;
	}

	@Override
	protected Resource createResource(URI uri, String defaultExtension, TransactionalEditingDomainImpl editingDomain) {
		// Arguments are passed in the order the utility expects: domain first, then URI and
		// extension.
		return UsecaseDiagramResourceUtil.createResource(editingDomain, uri, defaultExtension);
	}
	
}
