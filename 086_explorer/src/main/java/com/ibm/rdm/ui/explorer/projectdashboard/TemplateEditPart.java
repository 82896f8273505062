/*
 * Provides the GEF edit part for one template entry. createFigure builds a TemplateFigure with an
 * icon chosen by MIME type and enables its link only if the project grants the save-template
 * permission. Releasing the mouse on the link opens a TemplateActionMenu just below the figure.
 * The menu manager is disposed after the menu hides.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.UserOperationsUtil;
import com.ibm.rdm.template.TemplateEntry;
import com.ibm.rdm.ui.utils.DocumentUtil;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;

public class TemplateEditPart extends AbstractGraphicalEditPart {

	/**
	 * Holds this edit part so the anonymous mouse listener can pass it to the menu.
	 */
	private TemplateEditPart self;
	private Project project;

	public TemplateEditPart(Project project, TemplateEntry template) {
		this.project = project;
		self = this;
		this.setModel(template);
	}

	protected IFigure createFigure() {
		final TemplateFigure tempFig = new TemplateFigure(getModel());
		tempFig.setImage(getIconForMimeType());
				
		// The link is enabled only when this permission's getIsAllowed() is true.
		final UserOperationsUtil.Permission p = project.getPermission("com.ibm.rrs.saveTemplate"); //$NON-NLS-1$
		tempFig.getLink().setEnabled(p.getIsAllowed());
		tempFig.getLink().addMouseListener(new MouseListener() {
			// Press and double-click are consumed so that they are not handled further than the
			// link.
			public void mouseDoubleClicked(MouseEvent me) {
				me.consume();
			}

			public void mousePressed(MouseEvent me) {
				me.consume();
			}

			public void mouseReleased(MouseEvent me) {
				// The menu is anchored at the figure's bottom-left corner, shifted 18 px right. A
				// corner at (10, 40) becomes (28, 40), then is turned into absolute figure
				// coordinates and then into display coordinates.
				Point pt = new Point(getFigure().getBounds().getBottomLeft());
				pt.translate(18, 0);
				figure.translateToAbsolute(pt);
				Canvas canvas = ((Canvas)getViewer().getControl());
				org.eclipse.swt.graphics.Point point =  canvas.toDisplay(pt.x, pt.y);
				final MenuManager manager = new TemplateActionMenu(tempFig.getLink(), self);
				manager.createContextMenu(canvas);
				manager.getMenu().setLocation(point);
				manager.getMenu().setVisible(true);
				manager.getMenu().addMenuListener(new MenuAdapter() {
					public void menuHidden(MenuEvent e) {
						// Disposal is deferred with asyncExec so that it runs after the current
						// SWT event has been handled, instead of inside the hide notification.
						Display.getCurrent().asyncExec(new Runnable() {
							public void run() {
								manager.dispose();
							}
						});
					}
				});
				me.consume();
			}

		});
		return tempFig;
	}

	/**
	 * The descriptor is looked up from the entry's MIME type and short name and turned into an
	 * image by the viewer's resource manager, which owns that image.
	 */
	private Image getIconForMimeType() {
		ImageDescriptor icon = DocumentUtil.lookupImageDescriptor(getModel().getMimeType(), getModel().getShortName());
		return getViewer().getResourceManager().createImage(icon);
	}

	protected void createEditPolicies() {
	}

	/**
	 * The cast holds because createFigure always returns a TemplateFigure.
	 */
	TemplateFigure getEntryFigure() {
		return (TemplateFigure)getFigure();
	}

	/**
	 * Return the template model
	 */
	public TemplateEntry getModel() {
		return (TemplateEntry)super.getModel();
	}
}
