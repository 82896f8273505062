/*
 * Runs a new-document wizard for glossary terms: the main page reports the term MIME type, and
 * createResource builds the resource through TermResourceUtil. When the inherited openEditor flag
 * is set as addPages runs, a second page lets the user pick a glossary. After the document exists,
 * postCreateDocument reads that page's selected entry, resolves the entry's repository from its
 * URL and adds the new document's URI to that glossary.
 */
package com.ibm.rdm.ba.client.ui.wizards;

import com.ibm.rdm.ba.client.ui.RDMClientPlugin;
import com.ibm.rdm.ba.client.ui.RDMClientUIMessages;
import com.ibm.rdm.ba.glossary.client.api.GlossaryClient;
import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.term.ui.TermResourceUtil;
import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.wizards.NewDocumentWizardPage;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbench;

public class TermWizard extends ClientNewWizard {

	/**
	 * Stays null unless addPages added the glossary page, and postCreateDocument checks for that
	 * before reading a selection.
	 */
	private GlossarySelectionPage page;

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		super.init(workbench, selection);
		setDefaultPageImageDescriptor( GlossaryUIFormPlugin.imageDescriptorFromPlugin(
		    GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName(), "icons/full/wizban/glossary-term_wiz.png")); //$NON-NLS-1$
	}
	
	protected IWizardPage getMainPage() {
		// The anonymous subclass overrides getContentType so this page creates term documents
		// rather than another type.
		NewDocumentWizardPage page = new NewDocumentWizardPage(
				RDMClientUIMessages.TermWizard_Wizard_title) {
			protected String getContentType() {
				return MimeTypeRegistry.TERM.getMimeType();
			}
		};

		page.setTitle(RDMClientUIMessages.TermWizard_Wizard_title);
		page.setDescription(RDMClientUIMessages.TermWizard_Wizard_Description);
		
		return page;
	}
	
	@Override
	public void addPages() {
		super.addPages();
		// The glossary page is added only after the pages from super.addPages(), and only when
		// openEditor is true; otherwise page stays null and no glossary link is made.
		if(openEditor) {
			page = new GlossarySelectionPage(RDMClientUIMessages.TermWizard_Wizard_GlossarySelectionPage_title);
			page.setTitle( RDMClientUIMessages.TermWizard_Wizard_title );
			page.setDescription( RDMClientUIMessages.TermWizard_Wizard_SelectGlossaryDescription );
			addPage(page);
		}
	}
	
	@Override
	public String getWindowTitle() {
		return RDMClientUIMessages.TermWizard_Window_title;
	}

	@Override
	protected Resource createResource(URI uri, String defaultExtension, TransactionalEditingDomainImpl editingDomain) {
		return TermResourceUtil.createResource(editingDomain, uri, defaultExtension);
	}
	
	@Override
	protected boolean postCreateDocument(Resource resource,
			TransactionalEditingDomainImpl editingDomain) {
		super.postCreateDocument(resource, editingDomain);
		
		// With no glossary page or no selected entry, the method skips the glossary step and still
		// returns true.
		if( page != null ) {
			Entry entry = page.getSelection();
			if( entry != null ) {
				// Add the term
				String glossaryURL = entry.getUrl().toString();
				IRequirementsRepository repo;
				// The entry URL string is parsed again as a java.net.URL to find its repository;
				// if parsing fails, the error is logged and false is returned without adding the
				// term.
				try {
					repo = GlossaryUtil.getRequirementsRepository(new URL(glossaryURL));
				} catch (MalformedURLException e) {
					RDMClientPlugin.INSTANCE.log(e);
					return false;
				}
				// createdURI is inherited from the superclass and names the document just created,
				// which is registered under the chosen glossary URL.
				GlossaryClient.addTermToGlossary(repo, glossaryURL, createdURI.toString());
			}
		}
		return true;
	}

}
