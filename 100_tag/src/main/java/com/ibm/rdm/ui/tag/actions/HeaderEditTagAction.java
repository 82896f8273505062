/*
 * Edits the tag shown by a header TagFigure through EditTagAction's dialog and update flow. The
 * tag comes from the figure, and the project from the resource of its parent
 * CommonHeaderLabelFigure.
 */
package com.ibm.rdm.ui.tag.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.tag.figures.CommonHeaderActionTagsFigure;
import com.ibm.rdm.ui.tag.figures.CommonHeaderLabelFigure;
import com.ibm.rdm.ui.tag.figures.TagFigure;

public class HeaderEditTagAction extends EditTagAction {
	
	public HeaderEditTagAction(TagFigure fig) {
		// Uses the name-only constructor, so no tag viewer is set.
		super(TagUIMessages.Header_EditTagAction_Name);
		this.fig = fig;
	}
	
	public Project getProject() {
		Project retVal = null;
		if(fig.getParent() instanceof CommonHeaderLabelFigure){
			CommonHeaderLabelFigure temp = (CommonHeaderLabelFigure)fig.getParent();
			Entry resource = temp.getResource();
			retVal = ProjectUtil.getInstance().getProject(resource);
		}
		return retVal;
	}

	public Tag getSelectedTag() {
		// EditTagAction.runWithEvent copies this tag before it opens the dialog.
		return fig.getTag();
	}

	/**
	 * Overrides the base refresh, which would refresh the focused TagPart in a viewer.
	 */
	public void refreshView() {
		if(fig.getParent() instanceof CommonHeaderActionTagsFigure){
			CommonHeaderActionTagsFigure parent = (CommonHeaderActionTagsFigure)fig.getParent();
		}
	}
}
