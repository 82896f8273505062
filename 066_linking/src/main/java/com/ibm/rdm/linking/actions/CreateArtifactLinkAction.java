/*
 * Lets the user choose a link target in CreateLinkDialog and adds the link to the open editor's
 * document through the editor's AbstractLinksHelper adapter. createLinkDialog presets the dialog
 * from the document's own location, and isEnabled caches whether the editor input is editable.
 */
package com.ibm.rdm.linking.actions;

import com.ibm.rdm.linking.ui.CreateLinkDialog;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public class CreateArtifactLinkAction extends Action {
    
    private IEditorPart part;
	private AbstractLinksHelper linksHelper;
	private Boolean enabled;

    /**
     * Creates a non-requirement oslc link
     * @param part
     */
	public CreateArtifactLinkAction(IWorkbenchPart part) {
		// With assertions disabled, a part that is not an editor fails at the cast below instead.
		assert part instanceof IEditorPart;
		this.part = (IEditorPart) part;
	}

	/**
	 * A helper once found is kept; a null result is looked up again on the next call.
	 */
	private AbstractLinksHelper getLinksHelper() {
		if (linksHelper == null)
			linksHelper = part.getAdapter(AbstractLinksHelper.class);
		return linksHelper;
	}
	
	public void run() {
		// Without a helper, or when the dialog is not confirmed with OK, no link is created.
		if (getLinksHelper() == null)
			return;
		
        CreateLinkDialog dlg = createLinkDialog();
		if (dlg.open() != Dialog.OK)
			return;

		URI targetURI = dlg.getLinkTargetURI();
		// A description typed by the user takes precedence over the one the dialog generates.
		String title = null;
		if (dlg.isLinkDescriptionDefined())
			title = dlg.getLinkDescription();
		else
			title = dlg.getGeneratedLinkDescription();
		// Only the target href and the title are passed; createLink then notifies the editor's
		// outgoing helper.
		Map<Object, Object> options = new HashMap<Object, Object>();
		options.put(RichtextPackage.Literals.LINK__HREF, targetURI.toString());
		options.put(RichtextPackage.Literals.LINK__TITLE, title);


		// Create the new link in the document model
		getLinksHelper().createLink(options);
	}

	protected CreateLinkDialog createLinkDialog() {

        CreateLinkDialog dlg = new CreateLinkDialog(part.getSite().getShell());
        FolderTag sourceFolder = null;
        
		// Select the default target repo based on whether the source URL has been determined.
        Repository targetRepo = RepositoryList.getInstance().getDefaultRepository();
        // When the document URL is known, the dialog defaults to that URL's repository and parent
        // folder; otherwise it uses the default repository and no folder.
        URL repliesURL = getLinksHelper().getSourceURL();
        if(repliesURL != null) {
        	targetRepo = RepositoryList.getInstance().findRepositoryForResource(repliesURL);
        	
        	sourceFolder = FolderUtil.getParentFolder(ProjectUtil.getInstance().getProject(repliesURL), repliesURL);
        }
		
        dlg.setDefaultFolder(sourceFolder);
		dlg.setDefaultRepository(targetRepo);
        dlg.setDefaultCreateType(CreateLinkDialog.LinkCreateType.EXISTING);
				
		return dlg;
	}
	
    public boolean isEnabled() {
    	// Computed only once: a missing helper caches false, and later changes in editability are
    	// not picked up.
    	if (enabled == null)
    	{
    		if(getLinksHelper() == null) {
    			enabled = Boolean.FALSE;
    		} else {
    			enabled = EditorUtil.calculateEditable(EditorInputHelper.getURI(part.getEditorInput()));
    		}
		}
    	
        return enabled;
    }
}
