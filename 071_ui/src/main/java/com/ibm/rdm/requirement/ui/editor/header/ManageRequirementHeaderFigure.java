/*
 * Draw2d header figure that shows a captioned requirement-type dropdown for a requirement. The
 * constructor loads resources first, because the menu built next needs the resource manager and
 * the shared arrow icon. It then builds a container holding a menu row (caption label plus
 * ReqTypeMenu with the arrow appended) and a second row that has a layout but no children.
 * updateReqTypeManagement forwards to the menu so its label follows annotation changes.
 */
package com.ibm.rdm.requirement.ui.editor.header;

import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.ui.Messages;
import com.ibm.rdm.requirement.ui.RequirementUIPlugin;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ManageRequirementHeaderFigure extends Figure {
	private LocalResourceManager headerFigureResourceManager;
	/**
	 * Static, so the first instance loads the icon and every later instance reuses it.
	 */
	private static Image arrowImage;
	private Requirement req;
	private GraphicalEditPart parentEditPart;
	private ReqTypeMenu reqTypeMenu;
	private boolean conserveHorizontalSpace;

	/**
	 * Fixed RGB colour created with no device and shared by all instances for the caption text.
	 */
	private static final Color LABEL_FG_COLOUR= new Color(null, 0x3c, 0x72, 0xc8);
	
	public ManageRequirementHeaderFigure(Requirement req, GraphicalEditPart parentEditPart, boolean conserveHorizontalSpace) {
		this.req = req;
		this.parentEditPart = parentEditPart;
		this.conserveHorizontalSpace = conserveHorizontalSpace;
		setLayoutManager(new FlowLayout(true));
		// Must come before the toolbar is built, since that step passes
		// headerFigureResourceManager to the menu and sets arrowImage on a label.
		loadResources();
		
		add(createBottomToolbarFigure(), BorderLayout.CENTER);
	}

	private IFigure createBottomToolbarFigure() {
		
		// Container Figure
		Figure figure = new Figure();
		ToolbarLayout toolbarLayout = null;
		// In tight spaces the rows stack vertically; otherwise they sit side by side, 30 pixels
		// apart.
		if (conserveHorizontalSpace) {
			toolbarLayout = new ToolbarLayout(false); // false because we want it to be arranged vertically for tight spaces
			
		} else {
			toolbarLayout = new ToolbarLayout(true);// true so it's horizontally arranged
			toolbarLayout.setSpacing(30);
		}
		figure.setLayoutManager(toolbarLayout);
		
		// Req Type Label and Menu
		Figure menuFigure = new Figure();
		toolbarLayout = new ToolbarLayout(true);
		toolbarLayout.setStretchMinorAxis(true);
		toolbarLayout.setMinorAlignment(2);         
		toolbarLayout.setSpacing(2);
		menuFigure.setLayoutManager(toolbarLayout);
		figure.add(menuFigure);
		
		Label label = new Label();	
		menuFigure.add(label);
		label.setText(Messages.ManageRequirementHeaderFigure_0);
		label.setForegroundColor(LABEL_FG_COLOUR);
		
		
		// The menu starts its own asynchronous type fetch as soon as it is constructed.
		reqTypeMenu = new ReqTypeMenu(parentEditPart, req, headerFigureResourceManager);
		Label arrowLabel = new Label();
		arrowLabel.setIcon(arrowImage);
		// Appending the arrow lets the icon appear inside the button next to its label.
		reqTypeMenu.appendFigure(arrowLabel);
					
		reqTypeMenu.setUnderline(false);
		menuFigure.add(reqTypeMenu);			

		// Managed Req Label
		Figure managedReqFigure = new Figure();
		toolbarLayout = new ToolbarLayout(true);
		toolbarLayout.setStretchMinorAxis(true);
		toolbarLayout.setMinorAlignment(2);         
		toolbarLayout.setSpacing(2);
		managedReqFigure.setLayoutManager(toolbarLayout);
		figure.add(managedReqFigure);			

		return figure;
	}
	
    protected void loadResources() {
    	// Each instance gets its own manager over the global JFace registry, but the icon is
    	// created only while the static field is still null.
    	headerFigureResourceManager= new LocalResourceManager(JFaceResources.getResources());    	
    	if (arrowImage == null) {
    		arrowImage = headerFigureResourceManager.createImage(AbstractUIPlugin.imageDescriptorFromPlugin(RequirementUIPlugin.getDefault().getBundle().getSymbolicName(), "icons/arrow.gif")); //$NON-NLS-1$
    	}
    }

    public void updateReqTypeManagement() {
    	reqTypeMenu.updateReqTypeManagement();
    }
}
