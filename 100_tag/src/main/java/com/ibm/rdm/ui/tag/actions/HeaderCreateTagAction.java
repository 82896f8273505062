/*
 * Creates a new general tag from a header's context menu and applies it at once to the artifact
 * that the header shows. The action does anything only when the tag figure sits inside a
 * CommonHeaderTagsFigure, which supplies the resource. The project is looked up from that
 * resource's URL, and the dialog collects the tag's name, description and scope. The header is
 * refreshed after the command runs.
 */
package com.ibm.rdm.ui.tag.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.tag.TagUIPlugin;
import com.ibm.rdm.ui.tag.commands.ApplyTagsCommand;
import com.ibm.rdm.ui.tag.dialogs.NewGeneralTagDialog;
import com.ibm.rdm.ui.tag.figures.CommonHeaderTagsFigure;
import com.ibm.rdm.ui.tag.figures.TagFigure;

import java.io.IOException;

import org.eclipse.gef.commands.Command;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class HeaderCreateTagAction extends Action {

	protected TagFigure fig;
	
	public HeaderCreateTagAction(TagFigure fig) {
		super(TagUIMessages.HeaderCreateTagAction_Title);
		this.fig = fig;
	}

	public void run() {
		if(fig.getParent() instanceof  CommonHeaderTagsFigure) {
			CommonHeaderTagsFigure temp = (CommonHeaderTagsFigure) fig.getParent();
			Resource resource = temp.getResource();
			Project project = ProjectUtil.getInstance().getProject(resource.getURL());
			NewGeneralTagDialog dialog = new NewGeneralTagDialog(Display.getDefault().getActiveShell(), project);
			int result = dialog.open();
			if(result == Window.OK) {
			    try {
			    		// The id and the last field are left null. The tag returned by createTag
			    		// replaces this local one before it is applied.
			    		Tag tag = new Tag(null, Tag.Term.TAG, project.getName(), dialog.getTagName(), dialog.getTagDescription(), dialog.getTagScope(), null);
			    		tag = TagUtil.getInstance().createTag(project, tag);  	
			    		Command command = new ApplyTagsCommand(resource.getURL(), tag);
			    		command.execute();
			    		temp.updateTags();
				} catch (IOException e) {
					RDMPlatform.log(TagUIPlugin.getPluginId(),e);
				}	   
			} 
		}
	}
}
