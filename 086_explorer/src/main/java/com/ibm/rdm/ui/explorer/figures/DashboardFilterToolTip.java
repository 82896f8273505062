/*
 * Tooltip figure that shows a filter's full value in one label, inside a vertical toolbar layout
 * with 2-pixel side margins.
 */
package com.ibm.rdm.ui.explorer.figures;

import com.ibm.rdm.ui.explorer.model.DashboardFilter;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;

/**
 * Tooltip that shows the full value for a filter
 *
 */
public class DashboardFilterToolTip extends Figure {
    Label name;
    
	public DashboardFilterToolTip(DashboardFilter dashboardFilter) {
	    ToolbarLayout layout = new ToolbarLayout(false);
	    setLayoutManager(layout);
	    
	    setBorder(new MarginBorder(0, 2, 0, 2));

	    name = new Label(dashboardFilter.getDashboardFilterValue());
	    add(name);
	}
	
	/**
	 * Replaces the label text with the filter's current value.
	 */
	public void refresh(DashboardFilter dashboardFilter) {
	    name.setText(dashboardFilter.getDashboardFilterValue());
	}
}
