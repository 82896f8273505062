/*
 * Supplies the Actor-specific parts of the shared new-document wizard flow: a banner image, a main
 * page whose content type is the actor MIME type, and resource creation through ActorResourceUtil.
 * Optional flow contents given at construction are held until createResource passes them on. When
 * contents are present, the page's template field is hidden.
 */
package com.ibm.rdm.ba.client.ui.wizards;

import com.ibm.rdm.ba.client.ui.RDMClientUIMessages;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.usecase.ui.UseCaseUIPlugin;
import com.ibm.rdm.ba.usecase.ui.util.ActorResourceUtil;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.ui.wizards.NewDocumentWizardPage;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard for creating a top-level Actor document.
 */
public class ActorWizard extends ClientNewWizard {
	//file content - could be null
	private List<FlowType> contents;
	
	/**
	 * Create new ActorWizard with no content and call init later.
	 */
	public ActorWizard() {
		// Delegates with an explicit null, so the wizard starts with no seed contents; the cast
		// picks the List constructor.
		this((List<FlowType>) null);
	}

	/**
	 * Create new ActorWizard with contents and call init later.
	 * 
	 * @param contents file contents (could be null)
	 */
	public ActorWizard(List<FlowType> contents) {
		this.contents = contents;
	}
	
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		super.init(workbench, selection);

		// Runs after the inherited init and loads the actor banner image from the use-case UI
		// plugin's own bundle.
		setDefaultPageImageDescriptor(UseCaseUIPlugin.imageDescriptorFromPlugin(UseCaseUIPlugin.getInstance().getBundle().getSymbolicName(), "icons/wizban/actor_wizban.png"));
	}
	
	@Override
	protected IWizardPage getMainPage() {
		NewDocumentWizardPage page = new NewDocumentWizardPage(RDMClientUIMessages.ActorWizard_Wizard_title) {
			@Override
			protected String getContentType() {
				return MimeTypeRegistry.ACTOR.getMimeType();
			}
		};

		page.setTitle(RDMClientUIMessages.ActorWizard_Wizard_title);
		page.setDescription(RDMClientUIMessages.ActorWizard_Wizard_Description);
		// The template field stays visible only if the page already allows it and no contents were
		// supplied; for example, a wizard built with a non-null list hides it, because
		// createResource seeds the document from that list.
		page.setShowTemplateField(page.isShowTemplateField() && contents == null);
		return page;
	}

	public String getWindowTitle() {
		return RDMClientUIMessages.ActorWizard_Window_title;
	}
	
	@Override
	protected Resource createResource(URI uri, String name, TransactionalEditingDomainImpl editingDomain) {
		// Passes contents through unchanged, so it is null when the wizard was built with the
		// no-argument constructor.
		return ActorResourceUtil.createResource(editingDomain, uri, name, contents);
	}
}
