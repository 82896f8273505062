/*
 * Configures a new-document wizard for use case documents that can be seeded with a list of
 * FlowType contents given to the constructor. The list is kept in a field and later passed to
 * UseCaseResourceUtil.createResource together with the editing domain, URI and extension. Whether
 * contents were supplied also decides, in getMainPage, whether the page may show its template
 * field.
 */
package com.ibm.rdm.ba.client.ui.wizards;

import com.ibm.rdm.ba.client.ui.RDMClientUIMessages;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.usecase.ui.UseCaseUIPlugin;
import com.ibm.rdm.ba.usecase.ui.util.UseCaseResourceUtil;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.ui.wizards.NewDocumentWizardPage;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbench;

public class UsecaseResourceWizard extends ClientNewWizard {

	/**
	 * Null when the no-argument constructor is used.
	 */
	private List<FlowType> contents;
	
	public UsecaseResourceWizard() {
		// Delegates with null, so the template field keeps the page's own setting.
		this(null);
	}
	
	public UsecaseResourceWizard(List<FlowType> contents) {
		this.contents = contents;
	}
	
	@Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        super.init(workbench, selection);
		setDefaultPageImageDescriptor( UseCaseUIPlugin.imageDescriptorFromPlugin(
		    UseCaseUIPlugin.getInstance().getBundle().getSymbolicName(), "icons/wizban/usecase_wizban.png")); //$NON-NLS-1$
    }
    
    protected IWizardPage getMainPage() {
    	NewDocumentWizardPage page = new NewDocumentWizardPage(RDMClientUIMessages.UsecaseResourceWizard_Wizard_title) {
			protected String getContentType() {
				return MimeTypeRegistry.USECASE.getMimeType();
			}
		};

		page.setTitle(RDMClientUIMessages.UsecaseResourceWizard_Wizard_title);
		page.setDescription(RDMClientUIMessages.UsecaseResourceWizard_Wizard_Description);
		
		// The template field stays visible only if the page already showed it and no contents were
		// supplied; a non-null list, even an empty one, hides it.
		page.setShowTemplateField(page.isShowTemplateField() && (contents==null));
		
		return page;
    }
    
    @Override
    public String getWindowTitle() {
    	return RDMClientUIMessages.UsecaseResourceWizard_Window_title;
    }
    
    @Override
    protected Resource createResource(URI uri, String defaultExtension, TransactionalEditingDomainImpl editingDomain) {
    	// Hands the possibly null contents list to the utility along with the domain, URI and
    	// extension.
    	return UseCaseResourceUtil.createResource(editingDomain, uri, defaultExtension, contents);
    }
    
}
