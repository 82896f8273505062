/*
 * Dashboard button figure showing the restore-baseline icon and label. It passes its constructor
 * arguments unchanged to DashboardButtonFigure and overrides showNewMenu with an empty body.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.baseline.ui.Icons;
import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.ui.explorer.dashboard.common.DashboardButtonFigure;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Font;

public class RestoreBaselineFigure extends DashboardButtonFigure {
	IAction newRequirementsAction;

	public RestoreBaselineFigure(ResourceManager resMgr,
			GraphicalEditPart part, Font boldLabelFont, boolean canEdit) {
		super(resMgr, part, boldLabelFont, canEdit);
	}

	protected void showNewMenu() {
		
	}

	@Override
	protected ImageDescriptor getImageDescriptor() {
		return Icons.RESTORE_BASELINE;
	}

	@Override
	protected String getLabelText() {
		return Messages.RestoreBaseline;
	}


}
