/*
 * Removes one tag from the artifact shown by a header, after the user confirms. The figure's tag
 * is taken out of the header's tag list. The remaining list is written back as the artifact's
 * bookmark tags using a repository-relative URI, and the header is then refreshed to match.
 */
package com.ibm.rdm.ui.tag.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.BookmarkUtil;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.tag.TagUIPlugin;
import com.ibm.rdm.ui.tag.figures.CommonHeaderTagsFigure;
import com.ibm.rdm.ui.tag.figures.TagFigure;

import java.net.URI;
import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

public class RemoveTagFromArtifactAction extends Action {

	protected TagFigure fig;
	
	public RemoveTagFromArtifactAction(TagFigure fig) {
		super(TagUIMessages.RemoveTagAction_ContextMenu_Title);
		this.fig = fig;
	}

	public void run() {
		boolean confirm = MessageDialog.openQuestion(Display.getDefault().getActiveShell(),
							TagUIMessages.RemoveTagAction_Confirmation_Title,
							NLS.bind(TagUIMessages.RemoveTagAction_Confirmation_Text, fig.getTag().getName()));
		// The confirmation is shown even when the parent is not a header; in that case nothing
		// further happens.
		if(confirm && fig.getParent() instanceof CommonHeaderTagsFigure) {
			try{
				CommonHeaderTagsFigure temp = (CommonHeaderTagsFigure) fig.getParent();  
				Resource resource = temp.getResource();
				String uri = ResourceUtil.getInstance().getRelativeURI(resource.getURL());
				Project project = ProjectUtil.getInstance().getProject(resource.getURL());
				ArrayList<Tag> tags = temp.getTags();
				tags.remove(fig.getTag());
				BookmarkUtil.getInstance().updateBookmarkWithTags(project, tags, URI.create(uri));
				temp.updateTags(); 
			}
			catch(Exception e) {
				RDMPlatform.log(TagUIPlugin.getPluginId(), e);
			}
			
		}
	}
}
