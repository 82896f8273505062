/*
 * Shows one dashboard filter as a two-column row: a label whose text is shortened to fit the
 * viewer's control, and a remove icon that swaps to a hover image while the mouse is over it. A
 * tooltip holds the full filter value. refresh() recomputes the shortened text, updates the
 * tooltip and resets the label's width hint from an ancestor figure, then lays the row out again.
 * Both icons come from the viewer's resource manager, so the parent edit part must already have a
 * viewer when this figure is built.
 */
package com.ibm.rdm.ui.explorer.figures;

import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.explorer.model.DashboardFilter;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

public class DashboardFilterFigure extends Figure {
	
	protected ResourceManager resourceManager;

	protected DashboardFilter dashboardFilter;

	protected Label label;
    
    protected ImageFigure remover;
    
    protected GraphicalEditPart parent;
    
    Image removeFilterImage;
    Image removeFilterHoverImage;

	private static final Color TEXT_COLOR = new Color(null, 16, 78, 139);
	
	protected GridData labelDataLayout;

	public DashboardFilterFigure(DashboardFilter dashboardFilter, GraphicalEditPart parent) {
        this.dashboardFilter = dashboardFilter;
		this.parent = parent;

		resourceManager = parent.getViewer().getResourceManager();
		removeFilterImage = resourceManager.createImage(Icons.REMOVE);
		removeFilterHoverImage =  resourceManager.createImage(Icons.REMOVE_HOVER);

		setOpaque(true);
		setBorder(new MarginBorder(0, 0, 0, 0));

		// Two columns: the label takes the first cell and the remover the second.
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginHeight = 2;
		gl.marginWidth = 2;

		// Width hint 32 and height hint 16, and the cell grabs extra horizontal space; refresh()
		// later overwrites widthHint.
		labelDataLayout = new GridData(32, 16, true, false);

		// With visibility observed, a hidden child does not take up a grid cell.
		gl.setObserveVisibility(true);

	    labelDataLayout.horizontalIndent = 5;
	    setLayoutManager(gl);

		label = new Label();
	    label.setText(calculateLabelText(label, "dummy")); //$NON-NLS-1$
	    
		label.setForegroundColor(TEXT_COLOR);
		label.setBorder(new MarginBorder(0, 0, 0, 0));
		add(label, labelDataLayout);

		//add remover link
		remover = new ImageFigure(removeFilterImage);
		remover.setBorder(new MarginBorder(0,0,0,0));
		GridData gd = new GridData(128, 16, true, false);
		gd.horizontalIndent = 15;
		add(remover, gd);
		
		// add listener for mouse hovers over link
		remover.addMouseMotionListener(new MouseMotionListener() {

			public void mouseDragged(MouseEvent me) {}

			public void mouseEntered(MouseEvent me) {
				remover.setImage(removeFilterHoverImage);
				remover.repaint();
			}

			public void mouseExited(MouseEvent me) {
				remover.setImage(removeFilterImage);
				remover.repaint();
			}

			public void mouseHover(MouseEvent me) {}

			public void mouseMoved(MouseEvent me) {}
		});
		// refresh() and getToolTip() rely on this tooltip being a DashboardFilterToolTip.
		setToolTip(new DashboardFilterToolTip(dashboardFilter));
	}

	/**
	 * Returns the value unchanged when there is no viewer, no control, or a control that has no
	 * width yet.
	 */
	private String calculateLabelText(Label label, String value) {
		
	    EditPartViewer viewer = parent.getViewer();
	    if (null == viewer) {
	    	return value;
	    }
	    
	    Control control = viewer.getControl();
	    if (null == control) {
	    	return value;
	    }
	    
	    // Nothing to fit against while the control has no width yet
	    int parentWidth = control.getSize().x;
	    if (parentWidth == 0) {
	    	return value;
	    }

	    // Use only 85% of the size
	    parentWidth = (int) (parentWidth - ((.15)*parentWidth));

	    // The GC measures text in the label's font and is disposed before returning.
	    GC gc = new GC(control.getShell());
	    gc.setFont(label.getFont());
	    
	    String displayName = value;
	    int i=1;
	    // Each pass drops one more trailing character and appends "...". For "abcdef" this gives
	    // "abcde...", then "abcd...", and so on. The loop stops once the text is narrower than the
	    // limit, or after i passes the value's length, when only "..." remains.
	    while(gc.textExtent(displayName).x >= parentWidth && i <= value.length()) {
	    	displayName = value.substring(0, value.length() - i++).concat("..."); //$NON-NLS-1$
	    }
	    
	    gc.dispose();	    
	    return displayName;
	}
	
	public void refresh(DashboardFilter dashboardFilter) {
	    label.setText(calculateLabelText(label, dashboardFilter.toString()));
	    getToolTip().refresh(dashboardFilter);
	    
	    //resize the width accordingly
	    IFigure parentFig = parent.getFigure();
		if (parentFig != null) {
			parentFig = parentFig.getParent();
		}
		if (parentFig != null) {
			parentFig = parentFig.getParent();
		}
		if (parentFig != null) {
			labelDataLayout.widthHint = parentFig.getSize().width - 50;
		}
	    
	    // Lays the row out again so the new text and width hint take effect.
	    layout();
	}
	
	public DashboardFilterToolTip getToolTip() {
		// The cast holds while the tooltip remains the DashboardFilterToolTip set in the
		// constructor.
		return (DashboardFilterToolTip)super.getToolTip();
	}
}
