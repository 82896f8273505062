/*
 * Draws the folder page header: a HeaderFigure that shows a folder icon and holds a path part in
 * its header area. The path part and the icon are created only on the first refreshChildren, and
 * the path is refreshed on every call.
 */
package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.explorer.figures.HeaderFigure;
import com.ibm.rdm.ui.search.SearchBrowser;
import com.ibm.rdm.ui.search.icons.Icons;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.ui.IWorkbenchPart;

public class HeaderEditPart extends AbstractGraphicalEditPart
{
	private PathEditPart pathEditPart;
	
	/**
	 * The parent is set at construction because createFigure reads it to build the HeaderFigure.
	 */
	public HeaderEditPart(FolderTag folder, GraphicalEditPart parent) { 
		setParent(parent);
		setModel(folder);
	}
	
	boolean isProject() { return false; }
	
	protected IFigure createFigure() {
		GraphicalEditPart parent = (GraphicalEditPart)getParent();
		// The search browser is looked up from a viewer property keyed by the string form of the
		// IWorkbenchPart class.
		SearchBrowser browser = (SearchBrowser)getViewer().getProperty(IWorkbenchPart.class.toString());
		ResourceManager manager = getViewer().getResourceManager();
		return new HeaderFigure(parent, browser, manager);
	}
	
	public HeaderFigure getFigure() {
		return (HeaderFigure)super.getFigure();
	}

	@Override
	protected void createEditPolicies() {
		
	}

	ImageDescriptor getIcon()
	{
		ImageDescriptor desc = null;
		
		desc = Icons.FOLDER_HEADER;
		
		return desc;
	
	}
	
	protected void refreshChildren()
	{
		if (pathEditPart == null) {
			pathEditPart = new PathEditPart((FolderTag)getModel());
			getFigure().getHeaderArea().add(pathEditPart.getContentPane());
			pathEditPart.setParent(this);
			
			// The image comes from the viewer's resource manager and is created once, together
			// with the path part.
			getFigure().setHeaderImage(getViewer().getResourceManager().createImage(getIcon()));
		}
		pathEditPart.refresh();
	}
}
