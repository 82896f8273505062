package com.ibm.rdm.integration.ui.widget;

import com.ibm.rdm.integration.common.ReqProConnection;
import com.ibm.rdm.integration.doors.DoorsConnection;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;

/**
 * The EditPart for the integration connection
 * 
 * 
 */
public class IntegrationConnectionEditPart extends AbstractGraphicalEditPart {

	/**
	 * The resource manager associated with the EditPart. This is used to manage fonts, colors, icons, etc.
	 */
	private LocalResourceManager localResourceManager;
	/**
	 * Kept so createFigure can build the figure from both connections.
	 */
	protected ReqProConnection reqProCon;
	protected DoorsConnection doorsCon;
	
	/**
	 * Creates the EditPart with the given DOORS connection and the ReqPro connection
	 * 
	 * @param reqProCon the ReqPro connection
	 * @param doorsCon the DOORS connection
	 */
	public IntegrationConnectionEditPart(ReqProConnection reqProCon, DoorsConnection doorsCon) {
		this.reqProCon = reqProCon;
		this.doorsCon = doorsCon;
		// Resources created for this part's figures are owned here and released when the part is
		// removed.
		localResourceManager = new LocalResourceManager(JFaceResources.getResources());
	}

	@Override
	protected void createEditPolicies() {
		// No edit policies should be associated with this EditPart
	}

	@Override
	protected IFigure createFigure() {
		return new IntegrationConnectionFigure(reqProCon, doorsCon, localResourceManager);
	}
	
	@Override
	public void removeNotify() {
		super.removeNotify();
		// Disposed after super.removeNotify has unhooked the part from its parent and viewer.
		localResourceManager.dispose();
	}
}
