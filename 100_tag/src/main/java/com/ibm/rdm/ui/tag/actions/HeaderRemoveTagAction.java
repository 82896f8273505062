/*
 * Takes a tag off the resource shown in a header, without deleting the tag itself. After the user
 * confirms, run builds an ApplyTagsCommand for the resource's URL with the figure's tag as the
 * only tag to remove. The project and resource both come from the figure's parent.
 */
package com.ibm.rdm.ui.tag.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.tag.TagUIPlugin;
import com.ibm.rdm.ui.tag.commands.ApplyTagsCommand;
import com.ibm.rdm.ui.tag.figures.CommonHeaderActionTagsFigure;
import com.ibm.rdm.ui.tag.figures.CommonHeaderLabelFigure;
import com.ibm.rdm.ui.tag.figures.TagFigure;

import java.net.URL;
import java.util.Arrays;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

public class HeaderRemoveTagAction extends TagViewerAction {

	protected TagFigure fig;
	
	public HeaderRemoveTagAction(TagFigure fig) {
		super(null, TagUIMessages.RemoveTagAction_ContextMenu_Title);
		this.fig = fig;
	}

	public Tag getSelectedTag() {
		return fig.getTag();
	}
	
	/**
	 * Returns null when the parent is not a CommonHeaderLabelFigure.
	 */
	public Project getProject() {
		Project retVal = null;
		if(fig.getParent() instanceof CommonHeaderLabelFigure){
			CommonHeaderLabelFigure temp = (CommonHeaderLabelFigure)fig.getParent();
			Entry resource = temp.getResource();
			retVal = ProjectUtil.getInstance().getProject(resource);
		}
		return retVal;
	}

	@Override
	public void run() {
		// The confirmation text is bound with the tag's name as its argument.
		boolean confirm = MessageDialog.openQuestion(
				Display.getDefault().getActiveShell(), 
		        TagUIMessages.RemoveTagAction_Confirmation_Title, 
		        NLS.bind(TagUIMessages.RemoveTagAction_Confirmation_Text, fig.getTag().getName()));
		if(confirm){
			if(fig.getParent() instanceof CommonHeaderLabelFigure){
				try {
					CommonHeaderActionTagsFigure temp = (CommonHeaderActionTagsFigure)fig.getParent();
					Entry resource = temp.getResource();
					
					resource.getUrl();
					
					ApplyTagsCommand command = new ApplyTagsCommand(
							getProject(), 
							Arrays.asList(
								new URL[] { 
									resource.getUrl()
								})
						);
					// The tag list holds only this figure's tag, and no tags are added, so other
					// tags on the resource stay as they are.
					command.setTagsToRemove(Arrays.asList(new Tag[]{ 
						fig.getTag()
					}));
					command.execute();
				
				} catch (Exception e) {
					// Failures are logged, and no message is shown to the user.
					RDMPlatform.log(TagUIPlugin.getPluginId(), e);
				}
			}
		}
	}

}
