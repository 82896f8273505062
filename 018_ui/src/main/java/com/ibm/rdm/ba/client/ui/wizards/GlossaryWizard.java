/*
 * Configures the shared new-document wizard flow for glossary documents. It provides a glossary
 * banner image, a main page typed with the glossary MIME type and no template field, and resource
 * creation through GlossaryResourceUtil from the URI and name alone.
 */
package com.ibm.rdm.ba.client.ui.wizards;

import com.ibm.rdm.ba.client.ui.RDMClientUIMessages;
import com.ibm.rdm.ba.glossary.ui.GlossaryResourceUtil;
import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.wizards.NewDocumentWizardPage;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard for creating a top-level glossary document
 */
public class GlossaryWizard extends ClientNewWizard {
	/**
	 * Holds the main page built by getMainPage and is replaced each time that method runs.
	 */
	private NewDocumentWizardPage page;

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		super.init(workbench, selection);
		setDefaultPageImageDescriptor(GlossaryUIFormPlugin.imageDescriptorFromPlugin(GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName(), "icons/full/wizban/NewGlossary.png")); //$NON-NLS-1$ 
	}
	
	@Override
	protected IWizardPage getMainPage() {
		page = new NewDocumentWizardPage(RDMClientUIMessages.GlossaryWizard_Wizard_title) {
			@Override
			protected String getContentType() {
				return MimeTypeRegistry.GLOSSARY.getMimeType();
			}
		};

		page.setTitle(RDMClientUIMessages.GlossaryWizard_Wizard_title);
		page.setDescription(RDMClientUIMessages.GlossaryWizard_Wizard_Description);
		// Templates are never offered for glossaries, whatever the page's default.
		page.setShowTemplateField(false);
		return page;
	}

	public String getWindowTitle() {
		return RDMClientUIMessages.GlossaryWizard_Window_title;
	}
	/* (non-Javadoc)
	 * @see com.ibm.rdm.ba.client.ui.wizards.ClientNewWizard#createResource(org.eclipse.emf.common.util.URI, java.lang.String, com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl)
	 */
	@Override
	protected Resource createResource(URI uri, String name, TransactionalEditingDomainImpl editingDomain) {
		// Unlike the actor wizard, no seed contents are passed; the glossary is built from the URI
		// and name only.
		return GlossaryResourceUtil.createResource(editingDomain, uri, name);
	}
}
