/*
 * Shows one attribute group entry in a GEF viewer and turns a mouse release on the entry's name
 * into a popup menu of entry actions. createFigure builds an EntryFigure, gives it an icon from
 * the viewer's resource manager and wires the name's mouse listener, and removeNotify releases
 * that same icon. openAttributeGroupDialog runs the edit dialog later on the UI thread. After an
 * accepted writable edit, it asks the enclosing AttributeGroupsComposite to repopulate its
 * results.
 */
package com.ibm.rdm.ui.attributegrouplist.editparts;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.StyleEntry;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.attributegrouplist.AttributeGroupsComposite;
import com.ibm.rdm.ui.attributegrouplist.figures.EntryFigure;
import com.ibm.rdm.ui.dialogs.AttributeGroupDialog;

import java.net.URL;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class EntryPart extends AbstractGraphicalEditPart {

    private Project project;

	/**
	 * Holds this part so that the anonymous mouse listener can hand it to the menu.
	 */
	private EntryPart self;
	
	public EntryPart(Entry entry, Project project){
        this.project = project;
        self = this;
		setModel(entry);
	}

	@Override
	protected IFigure createFigure() {
		EntryFigure result = new EntryFigure(getModel(), project);

		result.setImage(getViewer().getResourceManager().createImage(getIcon()));
        // The save permission is read once, when the figure is built, so whether delete is offered
        // follows the permission as it stood at that moment.
        final boolean canModify = project.getPermission("com.ibm.rrs.saveAttributeGroup").getIsAllowed();
		result.getResourceNameFigure().addMouseListener(new MouseListener() {

			public void mouseDoubleClicked(MouseEvent me) {
				me.consume();
			}

			public void mousePressed(MouseEvent me) {
			    me.consume();
			}

			public void mouseReleased(MouseEvent me) {
				//Context menu
			    Point pt = new Point(getFigure().getBounds().getBottomLeft());
				pt.translate(18, 0); //moved off of the edge of the figures bounds

				// The point goes from figure coordinates to canvas coordinates here, and to screen
				// coordinates next, because Menu.setLocation takes display coordinates.
				getFigure().translateToAbsolute(pt);
				Canvas canvas = (Canvas)getViewer().getControl();
				org.eclipse.swt.graphics.Point p = canvas.toDisplay(pt.x, pt.y);

		        final MenuManager manager = new AttributeActionMenu(self, canModify);
				manager.createContextMenu(canvas);
				manager.getMenu().setLocation(p);
				manager.getMenu().setVisible(true);

				//Dispose the manager after the menu closes
				manager.getMenu().addMenuListener(new MenuAdapter() {
					@Override
					public void menuHidden(MenuEvent e) {
						// Disposal waits for a later event-loop pass rather than running in the
						// hide event itself, so the menu is not torn down while SWT is still
						// delivering its events.
						Display.getCurrent().asyncExec(new Runnable() {
							public void run() {
								manager.dispose();
							}});
					}
				});
				me.consume();
			}
		});
		
		return result;
	}
	
	private ImageDescriptor getIcon() {
		return Icons.ATTRIBUTE;
	}

	@Override
	protected void createEditPolicies()
	{}

	EntryFigure getEntryFigure() {
		return (EntryFigure)getFigure();
	}

	@Override
	public Entry getModel() {
		return (Entry)super.getModel();
    }
    
    public void openAttributeGroupDialog(final boolean isWritable) {
    	PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
    		public void run() {
    	        AttributeGroupDialog dialog = new AttributeGroupDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), project, isWritable);
    	        dialog.create();
    	        // The model must be a StyleEntry here, or this cast fails inside the async
    	        // runnable.
    	        dialog.init((StyleEntry)getModel());
    	        // A refresh happens only when the user pressed OK and the dialog was opened
    	        // writable. Cancel or read-only viewing leaves the list as it is.
    	        boolean updated = dialog.open() == Window.OK && isWritable;
   	        
    	        if (updated){
            		// This cast holds only if the viewer's control sits directly inside an
            		// AttributeGroupsComposite.
            		AttributeGroupsComposite composite = (AttributeGroupsComposite)getViewer().getControl().getParent();
            		composite.populateResults();
				}
    		}
        });
	}
	
	@Override
	public void removeNotify() {
		// Releases the image made from the same descriptor in createFigure, which keeps the
		// resource manager's create and destroy calls paired.
		getViewer().getResourceManager().destroy(getIcon());
		super.removeNotify();
	}

	@Override
	public Object getAdapter(Class key) {
		// Callers can adapt the part to the entry's URL or to the Entry itself. Any other key goes
		// to the default lookup.
		if (key == URL.class)
			return getModel().getUrl();
		if (key == Entry.class)
			return getModel();
		
		return super.getAdapter(key);
	}
}
