/*
 * Container that lays out its children with PatchedToolbarLayout, 3 pixels apart.
 */
package com.ibm.rdm.ui.forms.figures;

import com.ibm.rdm.draw2d.PatchedToolbarLayout;

import org.eclipse.draw2d.Figure;

public class GroupFigure extends Figure
{
	public GroupFigure()
	{
		PatchedToolbarLayout layout = new PatchedToolbarLayout();
		layout.setSpacing(3);
		setLayoutManager(layout);
	}

}
