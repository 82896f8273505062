package com.ibm.rdm.ui.richtext.ex.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.requirements.ui.CreateRequirementDialog;
import com.ibm.rdm.linking.ui.CreateLinkDialog;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.richtext.actions.AbstractLinkAction;
import com.ibm.rdm.ui.richtext.actions.RichTextActionIds;
import com.ibm.rdm.ui.richtext.ex.Messages;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Edits an existing link. Links to requirements open the requirement dialog; all other links open
 * the general link dialog.
 */
public class EditLinkAction extends  AbstractLinkAction {

	/** Document content type for Requirements */
	private static final String REQUIREMENT = MimeTypeRegistry.REQUIREMENT.getMimeType();

	public EditLinkAction(IWorkbenchPart part) {
		super(part);
	}

	protected AnchorDescriptor launchDialog(URI uri,
			String selectedText) {

		IContentType type = null;

		/*-
		 * If we cannot determine the content type then we
		 * just get a link editor without the option to change to
		 * a Requirement. Otherwise, we launch a Requirement editor
		 * if the resource is a Requirement.
		 */
		try {
			// External links are never asked for a content type; they keep type null and go to the
			// plain link editor.
			if (!isExternalURI(uri)) {
				type = DocumentUtil.getContentType(uri);
			}
		} catch (IOException e) {
			// Cannot tell the type and therefore cannot launch
			// a Requirement editor.
		}

		if (type != null && type.getId().equals(REQUIREMENT)) {
			return editRequirement(uri, selectedText);
		} else {
			return editLink(uri, selectedText);
		}

	}

	protected AnchorDescriptor editLink(URI uri, String selectedText) {
		CreateLinkDialog dialog = new CreateLinkDialog(getShell());

		if (selectedText == null) {
			selectedText = ""; //$NON-NLS-1$
		}

		dialog.setDefaultLinkDescription(selectedText);

		// An external link opens on the external tab with its decoded URI prefilled.
		if (isExternalURI(uri)) {
			dialog.setDefaultCreateType(CreateLinkDialog.LinkCreateType.EXTERNAL);
			dialog.setDefaultExternalLinkTarget(URI.decode(uri.toString()));

		} else {

			dialog.setDefaultCreateType(CreateLinkDialog.LinkCreateType.EXISTING);

			URL currentURL = null;
			try {
				currentURL = new URL(uri.toString());
			} catch (MalformedURLException e) {
			}
			// The repository and parent folder of the current target are preselected so the dialog
			// opens where the linked artifact lives.
			if (currentURL != null) {
				Repository repository = RepositoryList.getInstance().findRepositoryForResource(currentURL);
				dialog.setDefaultRepository(repository);
				if (repository != null) {
					String projectName = ProjectUtil.getInstance().getProjectName(currentURL);
					Project project = repository.getProject(projectName);
					FolderTag folder = FolderUtil.getParentFolder(project, currentURL);
					dialog.setDefaultFolder(folder);
				}
			}

			dialog.setDefaultExistingLinkTarget(uri);
		}

		if (dialog.open() == IDialogConstants.OK_ID) {
			String text = dialog.getLinkDescription();
			// Null text means the link keeps its current displayed text.
			if (text.equals(selectedText))
				text = null;
			return new AnchorDescriptor(dialog.getLinkTargetURI(), text);
		}

		return new AnchorDescriptor((URI) null,
				(String) null);
	}

	/**
	 * Opens the requirement dialog on the existing requirement with creation turned off. A target
	 * that is not a valid URL is logged and handled as a cancel.
	 */
	protected AnchorDescriptor editRequirement(URI uri, String selectedText) {
		try {
			URL currentURL = new URL(uri.toString());
			Repository repository = RepositoryList.getInstance().findRepositoryForResource(currentURL);

			if (selectedText == null) {
				selectedText = ""; //$NON-NLS-1$
			}
			CreateRequirementDialog dialog = new CreateRequirementDialog(
				getShell(), 		// parent shell
				selectedText, 		// linkDescription
				null,				// defaultURI 
				uri, 				// existingRequirementURI 
				repository, 		// defaultRepository
				CreateLinkDialog.LinkCreateType.EXISTING, 
				uri, 				// documentBeingEdited 
				false, 				// dataInitialized 
				true);				// disableCreate
		
			
			if (dialog.open() == IDialogConstants.OK_ID) {
				CreateRequirementDialog.FinalStateInfo finalStateInfo = dialog.getFinalStateInfo();

				if (finalStateInfo != null) {
					String text = finalStateInfo.linkDescription;
					if (text.equals(selectedText))
						text = null;
					// The "reqArtifact" tag marks the anchor as a link to a requirement.
					return new
						AnchorDescriptor(finalStateInfo.requirementURI,
						 text, "reqArtifact"); //$NON-NLS-1$
				}
			}
		} catch (MalformedURLException e) {
			RDMPlatform.log("com.ibm.rdm.ui.richtext.ex", e); //$NON-NLS-1$
		}
		return new
			AnchorDescriptor((URI) null,
			(String) null);
	}
	
	protected boolean calculateEnabled() {

		if (!super.calculateEnabled())
			return false;

		// Only enabled when the selection is on an existing link.
		if (findSelectedAnchor(getContractedRange()) == null)
			return false;

		return true;
	}

	/**
	 * Sets id and labels on this instance; the static init sets the command binding and icons for
	 * any action.
	 */
	protected void init() {
		setId("com.ibm.rdm.richtext.editlink"); //$NON-NLS-1$
		setText(Messages.EditLinkAction_Edit_Link_Action);
		setToolTipText(Messages.EditLinkAction_Edit_Link_Tooltip);
	}
	
	static public IAction init(IAction action){
		action.setId("com.ibm.rdm.richtext.editlink"); //$NON-NLS-1$
		action.setActionDefinitionId("com.ibm.rdm.richtext.editlink"); //$NON-NLS-1$
		action.setImageDescriptor(RichTextActionIds.ICON_HYPERLINK);
		action.setDisabledImageDescriptor(RichTextActionIds.ICON_DISABLED_HYPERLINK);
		return action;
	}

	/**
	 * Checks to see if the link being edited is linking to an external resource or not
	 */
	protected boolean isExternalURI(URI uri) {
		 
		//a link without an absolute path is treated as an external resource
		if (!uri.hasAbsolutePath())
			return true;
		
		// A link is internal only when its authority equals the authority of a known repository,
		// compared without case. For example, any host other than a repository server counts as
		// external.
		String authority = uri.authority();
		List<Repository> reposList = RepositoryList.getInstance().getRepositories();
		
		for (int i=0; i<reposList.size(); i++) {
			Repository currRepo = reposList.get(i);
			URL serverURL = currRepo.getUrl();
			//if the authority of the link is the same as the repository, then it isn't an external resource
			if (serverURL.getAuthority() != null && serverURL.getAuthority().equalsIgnoreCase(authority))
				return false;
		}
		
		//the link is an external resource
		return true;
	}
	
}
