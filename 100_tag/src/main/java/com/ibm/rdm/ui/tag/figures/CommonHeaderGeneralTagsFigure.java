/*
 * Lays out a resource's folder figure and its tag figure side by side in a horizontal toolbar
 * layout, with 10 pixels between them. The width it asks for is computed from the two children
 * rather than taken from the layout. updateGeneralTags passes a refresh request on to both
 * children.
 */
package com.ibm.rdm.ui.tag.figures;

import com.ibm.rdm.repository.client.Resource;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;

/**
 * Header figure showing the folder and the tags of a resource
 *
 */
public class CommonHeaderGeneralTagsFigure extends Figure {
	
	CommonHeaderFolderFigure folderFigure;
	CommonHeaderTagsFigure tagsFigure;
	ResourceManager rsrcMgr;

	Resource resource;
	GraphicalEditPart parentEditPart;
	
	public CommonHeaderGeneralTagsFigure(Resource resource, GraphicalEditPart parentEditPart) {
		this.resource = resource;
		this.parentEditPart = parentEditPart;
		this.rsrcMgr = parentEditPart.getViewer().getResourceManager();
		setForegroundColor(new Color(null, 46, 106, 194));

		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setSpacing(10);
		layout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
		setLayoutManager(layout);

		createSections();
	}

	/**
	 * Height comes from the layout, but width is the children's widths plus 10, and a sum above
	 * 125 gets 20 more: a folder of 60 and tags of 80 give 150, then 170.
	 */
	public Dimension getPreferredSize(int w, int h) {
		Dimension size = super.getPreferredSize(w, h);
		size.width = folderFigure.getPreferredSize(w, h).width;
		size.width += tagsFigure.getPreferredSize(w, h).width;
		size.width += 10;
		if (size.width > 125) {
			size.width += 20;
		}
		return size;
	}

	protected void createSections() {
		
		folderFigure = new CommonHeaderFolderFigure(resource, parentEditPart) {
			// Keeps the layout from squeezing the folder figure, so any shrinking falls on the tag
			// figure.
			public Dimension getMinimumSize(int wHint, int hHint) {
				// never shrink the folder figure below its preferred size
				return getPreferredSize();
			}
		};
		add(folderFigure);
		
		tagsFigure = new CommonHeaderActionTagsFigure(resource, parentEditPart);
		add(tagsFigure);
	}

	public void updateGeneralTags() {
		if (folderFigure != null) {
			folderFigure.updateTags();
		}

		if (tagsFigure != null) {
			tagsFigure.updateTags();
		}
	}
}
