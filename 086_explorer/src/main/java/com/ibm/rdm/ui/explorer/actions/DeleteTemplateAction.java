/*
 * Removes a template shown as a graphical edit part from its project after the user confirms, then
 * redraws the surrounding template list. The template URL comes from the part's model, and the
 * project is resolved from that URL. The composite that gets refreshed is the parent control of
 * the part's viewer.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.template.util.TemplateUtil;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.explorer.projectdashboard.TemplateComposite;
import com.ibm.rdm.ui.explorer.projectdashboard.TemplateEditPart;

import java.net.URL;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class DeleteTemplateAction extends Action {
	private GraphicalEditPart part;
	
	public DeleteTemplateAction(GraphicalEditPart part) {
		this.part = part;
				
		setText(ExplorerMessages.Delete_Action);
		setImageDescriptor(com.ibm.rdm.ui.explorer.icons.Icons.DELETE_USER);
	}
	
	public void run() {		
		if (MessageDialog.openConfirm(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ExplorerMessages.TemplateEditPart_0, ExplorerMessages.TemplateEditPart_1)) {
			URL url = ((TemplateEditPart)part).getModel().getUrl();
			Project proj = ProjectUtil.getInstance().getProject(url);
			TemplateUtil.getInstance().removeTemplate(proj, url);
			// The viewer's control sits directly inside the TemplateComposite, so refreshing that
			// parent drops the removed template from view.
			TemplateComposite composite = (TemplateComposite)part.getViewer().getControl().getParent();
			composite.refresh();					
		}		
	}

}
