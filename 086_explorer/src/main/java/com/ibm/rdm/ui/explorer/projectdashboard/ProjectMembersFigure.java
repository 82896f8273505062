/*
 * A filled, borderless container for the project members dashboard. It holds a white contents
 * figure whose adaptive grid layout uses the same base width that each member figure starts from:
 * the widest role name or the 40-pixel image width.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.ui.figures.AdaptiveGridLayout;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.swt.widgets.Control;

public class ProjectMembersFigure extends RectangleFigure
{
	
	RectangleFigure contents;
    public ProjectMembersFigure(Control control){
    	
        setBackgroundColor(ColorConstants.listBackground);
        setFill(true);
        setOpaque(true);
        setOutline(false);
        ToolbarLayout layout = new ToolbarLayout();
        layout.setStretchMinorAxis(true);
        setLayoutManager(layout);

        contents = new RectangleFigure();
        contents.setBackgroundColor(ColorConstants.white);
        contents.setFill(true);
        contents.setOpaque(true);
        contents.setOutline(false);
        // Set Adaptive Grid Layout
        AdaptiveGridLayout manager = new AdaptiveGridLayout(contents, control, Math.max(ProjectMemberFigure.calculateLongestRoleLength(), ProjectMemberFigure.MAX_USER_IMAGE_WIDTH));
        manager.marginWidth = 0;
        manager.marginHeight = 0;
        manager.verticalSpacing = 8;
        contents.setLayoutManager(manager);
        add(contents);
    }
    
}
