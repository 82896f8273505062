/*
 * A GEF selection action that works on one selected graphical edit part and the model Element
 * behind its notation view. If that Element already has a link whose relationship equals the
 * subclass keyword, the action opens the linked document; otherwise it runs a new-document wizard
 * and adds such a link to the created document. calculateEnabled chooses the mode, sets the
 * matching label and stores the choice in doesElaborationLinkExist, which run then reads.
 * Subclasses supply the wizard, the relationship keyword and the two labels.
 */
package com.ibm.rdm.ba.client.ui.actions;

import com.ibm.rdm.ba.infra.ui.editparts.GraphicalEditPart;
import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.wizards.NewDocumentWizard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractElaborateWithNewAction extends SelectionAction {

	public AbstractElaborateWithNewAction(IWorkbenchPart part) {
		super(part);
	}
	
	/**
	 * May return null, for example when a registry lookup fails; createElaborationLink then only
	 * logs an error.
	 */
	protected abstract NewDocumentWizard getNewDocumentWizard();
	protected abstract String getElaborationRelationKeyword();
	protected abstract String getNavigateElaborationLinkText();
	protected abstract String getCreateElaborationLinkText();


	/**
	 * Written only by calculateEnabled and read by run, so run acts on the state from the last
	 * enablement check.
	 */
	private boolean doesElaborationLinkExist = false;

	/**
	 * Returns null both for an empty selection and for a selection of two or more objects.
	 */
	protected Object getSingleSelection() {

		List selectedObjects = getSelectedObjects();
		if ((selectedObjects != null) && (selectedObjects.size() == 1)) {
			return selectedObjects.get(0);
		}
		return null;
	}

	/**
	 * Enabled for any selection that resolves to an Element. Whether a link with the keyword
	 * exists only switches the label and the mode; it never disables the action.
	 */
	@Override
	protected boolean calculateEnabled() {

		EObject element = getElement();
		if (element instanceof Element) {
			Link link = getLink((Element) element, getElaborationRelationKeyword());
			if (link != null) {
				doesElaborationLinkExist = true;
				setText(getNavigateElaborationLinkText());
			}
			else {
				doesElaborationLinkExist = false;
				setText(getCreateElaborationLinkText());
			}
			return true;
		}
		return false;
	}

	protected GraphicalEditPart getGraphicalEditPart() {
		
		// The cast assumes the selection provider hands out a StructuredSelection.
		StructuredSelection sel = (StructuredSelection) getSelection();
		if (sel != null && sel.size() == 1) {
			Object selObj = sel.getFirstElement();
			if (selObj instanceof GraphicalEditPart) {
				return (GraphicalEditPart)selObj;
			}
		}
		return null;
	}

	protected EObject getElement() {
		
		GraphicalEditPart ep = getGraphicalEditPart();
		if (ep != null) {
			return ep.getNotationView().getElement();
		}
		return null;
	}

	public void run() {
		if (doesElaborationLinkExist) {
			navigateElaborationLink();
		} else {
			createElaborationLink();
		}
	}
	/**
	 * Looks the link up again instead of reusing the result from calculateEnabled, so a link
	 * removed since then leaves the method with nothing to do.
	 */
	protected void navigateElaborationLink() {
		EObject element = getElement();
		if (element instanceof Element) {
			Element bindable = (Element) element;
			Link link = getLink(bindable, getElaborationRelationKeyword());
			if (link != null) {
				URI resourceURI = link.getHref();
				if (resourceURI == null)
					return;

				// A relative href is resolved against the URI of the resource that holds the link.
				// For example, "doc2#x" next to ".../a/doc1" becomes ".../a/doc2#x", and
				// trimFragment then drops "#x" so that the whole document opens.
				if (resourceURI.isRelative()) {
					Resource resource = link.eResource();
					if (resource == null)
						// Should never happen, but just in case
						return;

					resourceURI = resourceURI
							.resolve(resource.getURI());
				}

				if (resourceURI != null) {
					URI resourceUri = resourceURI.trimFragment();
					EditorInputHelper.openEditor(resourceUri);
				}
			}

		}

	}
	
	/**
	 * Returns the first link, in list order, whose relationship equals handler; a null handler
	 * matches nothing.
	 */
	public Link getLink(Element bindable, String handler) {
		if (handler == null) {
			return null;
		}
		for (Link link:bindable.getLinks()) {
			if (handler.equals(link.getRelationship())) {
				return link;
			}
		}
		return null;
	}

	protected void createElaborationLink() {

		NewDocumentWizard wiz = getNewDocumentWizard();
		if (wiz != null) {
			wiz.init(getWorkbenchPart().getSite().getWorkbenchWindow()
					.getWorkbench(), (StructuredSelection) getSelection());

			// Instantiate the wizard container with the wizard and make it the dialog
			// child of the active workbench window
			WizardDialog dialog = new WizardDialog(getWorkbenchPart().getSite()
					.getShell(), wiz);

			GraphicalEditPart ep = getGraphicalEditPart();
			// The links helper comes from the edit part's adapter. Without one, the dialog is
			// never opened, even though the wizard was already initialized.
			AbstractLinksHelper helper = (AbstractLinksHelper) ep
			.getAdapter(AbstractLinksHelper.class);
			if (helper != null) {
				if (dialog.open() == Window.OK) {
					URI uri = wiz.getCreatedURI();
					Map <Object, Object> options = new HashMap<Object, Object>();
					options.put(RichtextPackage.Literals.HYPERLINK__HREF,
							uri.toString());
					options
							.put(
									RichtextPackage.Literals.HYPERLINK__RELATIONSHIP,
									getElaborationRelationKeyword());

					String name = null;
					URI newURI = uri;
					// Uses the last segment of the created URI as the fallback title; the
					// repository NAME property replaces it when present.
					name = newURI.trimFragment().lastSegment();
					Repository repository = RepositoryList.getInstance()
							.findRepositoryForResource(uri.toString()).getJFSRepository();
					if (repository != null) {
						Entry newEntry = FetchProperties.fetch(repository,
								uri.toString());
						String prop = newEntry
								.getProperty(ResourceProperties.NAME);
						if (prop != null) {
							// prop is the resource name - the title of the document
							name = prop;
						}
					}
					// The title gets no space before the keyword, for example
					// "Checkout(storyboard-elaboration)".
					options.put(RichtextPackage.Literals.LINK__TITLE, name
							+ "(" + getElaborationRelationKeyword() + ")");

					helper.createLink(options);
				}
			}
		}
		else {
			// Reached only when the subclass returned no wizard; the log records the concrete
			// action class.
			RDMPlatform.log(CommonUIPlugin.getPluginId(),new Exception("Could not find wizard to execute elaborate action: "+this.getClass().getName()));
		}
		
	}

}
