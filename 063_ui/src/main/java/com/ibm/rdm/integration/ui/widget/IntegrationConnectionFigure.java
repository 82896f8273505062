/*
 * Stacks the ReqPro connection figure above the DOORS connection figure inside an inner filled
 * rectangle, using the content color. ConnectionPanel's edit part factory uses the two getters to
 * reach these child figures and wire their links.
 */
package com.ibm.rdm.integration.ui.widget;

import com.ibm.rdm.integration.common.ReqProConnection;
import com.ibm.rdm.integration.doors.DoorsConnection;
import com.ibm.rdm.integration.ui.RequisiteProConnectionSection;

import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.jface.resource.ResourceManager;

/**
 * The programmatic definition of the IntegrationConnectionFigure.
 * 
 * 
 */
public class IntegrationConnectionFigure extends RectangleFigure {
	
	protected RectangleFigure contentsFigure;
	protected ReqProConnectionFigure reqPro;
	protected DoorsConnectionFigure doors;
	
	public IntegrationConnectionFigure(ReqProConnection reqProCon, DoorsConnection doorsCon, ResourceManager resourceManager) {
	
		super();
		
		setFill(true);
		setOpaque(true);
		setOutline(false);
		
		// The same ToolbarLayout instance is set on both this figure and contentsFigure.
		// Stretching the minor axis makes the children full width, and 25 is the spacing between
		// stacked children.
		ToolbarLayout layout = new ToolbarLayout();
		layout.setStretchMinorAxis(true);
		layout.setSpacing(25);
		setLayoutManager(layout);
		
		contentsFigure = new RectangleFigure();
		contentsFigure.setBackgroundColor(RequisiteProConnectionSection.CONTENT_COLOR);
		contentsFigure.setFill(true);
		contentsFigure.setOpaque(true);
		contentsFigure.setOutline(false);
		contentsFigure.setLayoutManager(layout);
		
		// Adding ReqPro first places it above DOORS, and both figures share the edit part's
		// resource manager.
		reqPro = new ReqProConnectionFigure(reqProCon, resourceManager);
    	contentsFigure.add(reqPro);
    	
    	doors = new DoorsConnectionFigure(doorsCon, resourceManager);
    	contentsFigure.add(doors);
    	
    	this.add(contentsFigure, 0);
	}
	
	public DoorsConnectionFigure getDoorsConnectionFigure() {
		return doors;
	}
	
	public ReqProConnectionFigure getReqProConnectionFigure() {
		return reqPro;
	}
	
}
