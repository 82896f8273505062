/*
 * Inserts a new hyperlink over the selected rich text. launchDialog opens a link dialog preset
 * with the selection as the description and, when it can be found, the repository that holds the
 * edited document. It then turns the user's choice into an AnchorDescriptor. The action is enabled
 * only where the superclass allows it and the selection contains no existing anchor.
 */
package com.ibm.rdm.ui.richtext.ex.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.ui.CreateLinkDialog;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.richtext.actions.AbstractLinkAction;
import com.ibm.rdm.ui.richtext.actions.RichTextActionIds;
import com.ibm.rdm.ui.richtext.ex.Messages;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.IWorkbenchPart;

public class CreateLinkAction extends AbstractLinkAction {

	public CreateLinkAction(IWorkbenchPart part) {
		super(part);
	}

	protected AnchorDescriptor launchDialog(
			URI uri, String selectedText) {
		CreateLinkDialog dialog = new CreateLinkDialog(getShell());
		
		// A null selection becomes an empty string, so the equals checks below cannot throw.
		if (selectedText == null){
			selectedText = ""; //$NON-NLS-1$
		}
		
		dialog.setDefaultLinkDescription(selectedText);
		dialog.setDefaultCreateType(CreateLinkDialog.LinkCreateType.EXISTING);
		
		URI documentURI = ((EObject)getSelectionRange().begin.part.getModel()).eResource().getURI();
		URL currentURL = null;
		// A document URI that is not a valid URL leaves currentURL null, and the dialog then opens
		// without a default repository.
		try {
			currentURL = new URL(documentURI.toString());
		} catch (MalformedURLException e) {
		}
    	if (currentURL != null) {
    		Repository repository = RepositoryList.getInstance().findRepositoryForResource(currentURL);
    		if (repository != null) {
    			dialog.setDefaultRepository(repository);
    			String projectName = ProjectUtil.getInstance().getProjectName(currentURL);
    			repository.getProject(projectName);
    		}
    	}
		
		if (dialog.open() == IDialogConstants.OK_ID) {
			String text = dialog.getLinkDescription();
			// An empty description falls back to the short name of the target's repository entry.
			// If no known repository holds the target, the text stays empty, and a malformed
			// target URL is logged.
			if (text.equals("")){  //$NON-NLS-1$
				try {
					URL url = new URL(dialog.getLinkTargetURI().toString());
					Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
					if (repo != null){
						Entry entry = FetchProperties.fetch(repo.getJFSRepository(), dialog.getLinkTargetURI().toString(), Entry.class);
						text = entry.getShortName();	
					}
				} catch (MalformedURLException e) {
					RDMPlatform.log("com.ibm.rdm.ui.richtext.ex", e);				 //$NON-NLS-1$
				}
			}
			
			// A description equal to the selected text is returned as null. For example, keeping
			// "spec" for a selection of "spec" yields null text, while changing it to "spec 2"
			// keeps the new text.
			if (text.equals(selectedText))
				text = null;
			return new AnchorDescriptor(dialog.getLinkTargetURI(), text);
		}
		// Cancel yields a descriptor with a null target and null text; the casts choose the
		// constructor overload.
		return new AnchorDescriptor((URI)null, (String)null);
	}

	protected void init() {
		init(this);
	}

	protected boolean calculateEnabled() {
		
		if (!super.calculateEnabled())
			return false;

		if (findSelectedAnchor(getContractedRange()) != null)
			return false;
		
		return true;
	}
	
    /**
     * Static so other actions can be given the same id, command id, icons and texts. The id and
     * definition id share one string, and the action passed in is returned for chaining.
     */
    static public IAction init(IAction action){
    	action.setId("com.ibm.rdm.richtext.link"); //$NON-NLS-1$
		action.setActionDefinitionId("com.ibm.rdm.richtext.link"); //$NON-NLS-1$
		action.setImageDescriptor(RichTextActionIds.ICON_HYPERLINK);
		action.setDisabledImageDescriptor(RichTextActionIds.ICON_DISABLED_HYPERLINK);
		action.setToolTipText(Messages.CreateLinkAction_Create_Link);
		action.setText(Messages.CreateLinkAction_Create_Link_Action);
		return action;
    }
}
