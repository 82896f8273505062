/*
 * Renames the template shown by a LinkedTemplateFigure. run finds the project that owns the
 * template URL, opens RenameTemplateDialog seeded with the short name and passes the new name back
 * to the figure.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.ui.dialogs.RenameTemplateDialog;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.figures.LinkedTemplateFigure;

import java.net.URL;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;

public class RenameTemplateAction extends Action {
	
	private LinkedTemplateFigure link;
	
	public RenameTemplateAction(LinkedTemplateFigure link){
		this.link = link;
		setText(ExplorerMessages.Rename_Action);
	}

	@Override
	public void run() {
		URL url = link.getTemplate().getUrl();
		Project project = ProjectUtil.getInstance().getProject(url);
		RenameTemplateDialog dialog = new RenameTemplateDialog(project,link.getTemplate());
		int ok = dialog.openDialog(link.getTemplate().getShortName());
		// Any result other than OK_ID, such as cancel, leaves the template unchanged.
		if(ok == IDialogConstants.OK_ID)
		{
			link.rename(dialog.getNewName());
		}
	}
}
