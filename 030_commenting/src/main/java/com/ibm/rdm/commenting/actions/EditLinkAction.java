package com.ibm.rdm.commenting.actions;

import com.ibm.rdm.commenting.ui.Messages;
import com.ibm.rdm.commenting.ui.RDMCommentsPlugin;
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
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An action which edits an existing anchor
 */
public class EditLinkAction extends AbstractLinkAction implements ISelectionChangedListener {
    /**
     * REQUIREMENT
     * 
     * @see MimeTypeRegistry#REQUIREMENT
     */
    private static final String REQUIREMENT = MimeTypeRegistry.REQUIREMENT.getMimeType();

    /**
     * Create an instance of this action.
     * 
     * @param part
     *            the part associated with this action
     */
    public EditLinkAction(IWorkbenchPart part) {
        super(part);
    }

    /**
     * Display the link dialog. This allows subclasses to decide whether or not
     * to display a rational link dialog.
     * 
     * @param uri
     *            the uri for the link to edit
     * @param selectedText
     *            the link text for the link
     * @return the response from the dialog
     */
    protected AnchorDescriptor launchDialog(URI uri, String selectedText) {
        // Stays null for external links and when the lookup throws IOException, so both cases fall
        // back to the plain link dialog.
        IContentType type = null;
        try {
            if (!isExternalURI(uri)) {
                type = DocumentUtil.getContentType(uri);
            }
        } catch (IOException e) {
            // the content type stays unknown and the plain link dialog is used
        }
        // Only a resource whose content type id matches the requirement MIME type gets the
        // requirement dialog; every other case gets the generic link dialog.
        if (type != null && type.getId().equals(REQUIREMENT))
            return editRequirement(uri, selectedText);
        else
            return editLink(uri, selectedText);
    }

    /**
     * Display the link dialog for editing a link.
     * 
     * @param uri
     * @param selectedText
     * @return the reponse from the dialog
     */
    protected AnchorDescriptor editLink(URI uri, String selectedText) {
        CreateLinkDialog dialog = new CreateLinkDialog(getShell());
        // The dialog is given an empty description instead of null, and the later equals check
        // compares against this substituted value.
        if (selectedText == null)
            selectedText = ""; //$NON-NLS-1$
        dialog.setDefaultLinkDescription(selectedText);
        if (isExternalURI(uri)) {
            dialog.setDefaultCreateType(CreateLinkDialog.LinkCreateType.EXTERNAL);
            // The URI is decoded so the dialog shows readable characters rather than percent
            // escapes.
            dialog.setDefaultExternalLinkTarget(URI.decode(uri.toString()));
        }
        else { // we are a link to an RDM resource
            dialog.setDefaultCreateType(CreateLinkDialog.LinkCreateType.EXISTING);
            URL currentURL = null;
            try {
                // If parsing fails, currentURL stays null and the repository and folder defaults
                // are skipped, but the existing target is still set.
                currentURL = new URL(uri.toString());
            } catch (MalformedURLException e) {
                // this shouldn't happen. the uri.isExternalURI should return
                // false in this case
            }
            if (currentURL != null) {
                //current repo
                Repository repository = RepositoryList.getInstance().findRepositoryForResource(currentURL);
                dialog.setDefaultRepository(repository);

                // Without a repository for the URL, no project or folder default is set.
                if (repository != null) {
                    String projectName = ProjectUtil.getInstance().getProjectName(currentURL);
                    Project project = repository.getProject(projectName);
                    FolderTag folder = FolderUtil.getParentFolder(project, currentURL);
                    dialog.setDefaultFolder(folder);
                }
            }
            dialog.setDefaultExistingLinkTarget(uri);
        }
        if (dialog.open() == Window.OK) {
            String text = dialog.getLinkDescription();
            // An unchanged description is returned as null so the caller can tell that only the
            // target changed.
            if (text.equals(selectedText))
                text = null;
            return new AnchorDescriptor(dialog.getLinkTargetURI(), text);
        }
        // A descriptor with both values null means the dialog was cancelled.
        return new AnchorDescriptor(null, null);
    }

    /**
     * Display the link dialog for editing a requirement link.
     * 
     * @param uri
     * @param selectedText
     * @return the reponse from the dialog
     */
    protected AnchorDescriptor editRequirement(URI uri, String selectedText) {
        try {
            URL currentURL = new URL(uri.toString());

            // this will bring up the edit the Req
            Repository repository = RepositoryList.getInstance().findRepositoryForResource(currentURL);
            if (selectedText == null)
                selectedText = ""; //$NON-NLS-1$            

            // The URI is passed both as the initial target and as the existing link, and the
            // create type is EXISTING, so the dialog edits the current requirement rather than
            // creating one.
            CreateRequirementDialog dialog = new CreateRequirementDialog(getShell(), selectedText, null, uri, repository, CreateLinkDialog.LinkCreateType.EXISTING,
                    uri, false, true);
            if (dialog.open() == Window.OK) {
                CreateRequirementDialog.FinalStateInfo finalStateInfo = dialog.getFinalStateInfo();
                // An OK with no final state is treated like a cancel and falls through to the
                // empty descriptor.
                if (finalStateInfo != null) {
                    String text = finalStateInfo.linkDescription;
                    if (text.equals(selectedText))
                        text = null;
                    // The extra "reqArtifact" marker tells this descriptor apart from a plain link
                    // edit.
                    return new AnchorDescriptor(finalStateInfo.requirementURI, text, "reqArtifact");
                }
            }
        } catch (MalformedURLException e) {
            // A malformed requirement URL is logged and reported as a cancel instead of being
            // thrown.
            RDMPlatform.log(RDMCommentsPlugin.getPluginId(), e);
        }
        return new AnchorDescriptor(null, null);
    }

    @Override
    protected boolean calculateEnabled() {
        if (!super.calculateEnabled())
            return false;
        // Enabled only when the contracted selection range lies inside an existing anchor, since
        // there is nothing to edit otherwise.
        if (findSelectedAnchor(getContractedRange()) != null)
            return true;
        return false;
    }

    @Override
    protected void init() {
        setId("com.ibm.rdm.richtext.editlink");
        setText(Messages.EditLinkAction_EditLink);
        setToolTipText(Messages.EditLinkAction_EditToolTip);
    }

    /**
     * Initialize the action so we don't have to create a class and associate
     * it. Used for toolbars.
     * 
     * @param action
     * @return the input action, initialized
     */
    public static IAction init(IAction action) {
        // Id and command definition id match the id used in init(), so the toolbar action and the
        // editor action share one command.
        action.setId("com.ibm.rdm.richtext.editlink");
        action.setActionDefinitionId("com.ibm.rdm.richtext.editlink");
        action.setImageDescriptor(RichTextActionIds.ICON_HYPERLINK);
        action.setDisabledImageDescriptor(RichTextActionIds.ICON_DISABLED_HYPERLINK);
        return action;
    }

    /**
     * @param uri
     * @return <code>false</code> if the uri points to a known RM repository
     *         authority, <code>true</code> otherwise
     */
    protected boolean isExternalURI(URI uri) {
        //relative so outside
        if (!uri.hasAbsolutePath())
            return true;

        // The authority is compared without case against every known repository URL; a relative
        // URI has already been treated as external above.
        String authority = uri.authority();
        List<Repository> repositories = RepositoryList.getInstance().getRepositories();
        for (int i = 0; i < repositories.size(); i++) {
            Repository repository = repositories.get(i);
            URL repoURL = repository.getUrl();
            // Repository URLs with no authority are skipped and never match.
            if (repoURL.getAuthority() != null && repoURL.getAuthority().equalsIgnoreCase(authority)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determines whether this action should be enabled.
     * 
     * @param event
     */
    public void selectionChanged(SelectionChangedEvent event) {
        // Recomputes enablement through calculateEnabled whenever the selection moves.
        update();
    }
}
