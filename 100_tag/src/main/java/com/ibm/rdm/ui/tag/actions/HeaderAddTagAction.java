/*
 * Creates a tag from a header tag figure and applies it at once to the resource shown in the
 * enclosing header label. The project and resource come from the figure's parent
 * CommonHeaderLabelFigure. run opens NewGeneralTagDialog, creates the tag through TagUtil, and
 * then runs an ApplyTagsCommand that adds the new tag to that single resource URL.
 */
package com.ibm.rdm.ui.tag.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.tag.TagUIPlugin;
import com.ibm.rdm.ui.tag.commands.ApplyTagsCommand;
import com.ibm.rdm.ui.tag.dialogs.NewGeneralTagDialog;
import com.ibm.rdm.ui.tag.figures.CommonHeaderLabelFigure;
import com.ibm.rdm.ui.tag.figures.TagFigure;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.eclipse.swt.widgets.Display;

public class HeaderAddTagAction extends TagViewerAction {

	protected TagFigure fig;
	
	public HeaderAddTagAction(TagFigure fig) {
		super(null, TagUIMessages.HeaderCreateTagAction_Title);
		this.fig = fig;
	}
	
	/**
	 * Disabled only when the project denies both permissions; for example, with saveResource
	 * denied but savePrivateTag allowed, the action stays enabled.
	 */
	public boolean isEnabled() {
		if(!(getProject().getPermission("com.ibm.rrs.saveResource").getIsAllowed()) //$NON-NLS-1$
		   && !(getProject().getPermission("com.ibm.rrs.savePrivateTag").getIsAllowed())){ //$NON-NLS-1$
			return false;
		}
		return true;
	}
	
	public Tag getSelectedTag() {
		return fig.getTag();
	}
	
	public Project getProject() {
		Project retVal = null;
		// Returns null unless the figure sits directly inside a CommonHeaderLabelFigure.
		if(fig.getParent() instanceof CommonHeaderLabelFigure){
			CommonHeaderLabelFigure temp = (CommonHeaderLabelFigure)fig.getParent();
			Entry resource = temp.getResource();
			retVal = ProjectUtil.getInstance().getProject(resource);
		}
		return retVal;
	}

	public void run() {
		
		// Nothing happens when the parent is not a header label figure, because no resource is
		// known.
		if(fig.getParent() instanceof CommonHeaderLabelFigure){
			CommonHeaderLabelFigure temp = (CommonHeaderLabelFigure)fig.getParent();
			Entry resource = temp.getResource();
			
			URL url = null;
			try {
				url = new URL(resource.getResourceUrl());
			} catch (MalformedURLException e) {
				//ignore
			} 
			
			
		Project project = getProject();
		NewGeneralTagDialog dialog = new NewGeneralTagDialog(Display.getDefault().getActiveShell(), project);
		int result = dialog.open();
		if (result == 0) {
			try {
				//Create the tag:
				Tag tag = 
					new Tag(
							null, 
							Tag.Term.TAG, 
							project.getName(), 
							dialog.getTagName(), 
							dialog.getTagDescription(), 
							dialog.getTagScope(),
							null);
				tag = TagUtil.getInstance().createTag(project, tag);
				
				//Apply the tag to the resource:
				ApplyTagsCommand command = new ApplyTagsCommand(project, 
						Arrays.asList(
							new URL[] { 
								url
							})
					);
				command.setTagsToAdd(Arrays.asList(new Tag[]{ 
					tag
				}));
				command.execute();
			} catch (Exception e) {
				// Failures in creating or applying the tag are logged, and no error is shown to
				// the user.
				RDMPlatform.log(TagUIPlugin.getPluginId(), e);
			}
		}
		}
	}

}
