package com.ibm.sid.ui.sketch.editparts;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;

/**
 * Edit parts an edit part keeps beside its children (a table's header, a tree row's sub-rows):
 * made by the viewer's factory, with the owner as parent and their figures in a figure of the
 * owner's choice, and activated and deactivated with the owner.
 */
class SecondaryChildren {

	private final GraphicalEditPart owner;
	private final List<GraphicalEditPart> parts = new ArrayList<GraphicalEditPart>();

	SecondaryChildren(GraphicalEditPart owner) {
		this.owner = owner;
	}

	/**
	 * Makes the edit parts of the given models, their figures added to the given figure.
	 */
	void create(List<?> models, IFigure container) {
		for (Object model : models) {
			// The viewer's factory gives these the same edit part types as ordinary children. The
			// owner must already be in a viewer.
			GraphicalEditPart part = (GraphicalEditPart) owner.getViewer().getEditPartFactory().createEditPart(owner, model);
			// The parent is set before addNotify, which may use it, as RowEditPart does for its
			// depth.
			part.setParent(owner);
			container.add(part.getFigure());
			// The parts are not in the owner's children list, so GEF's refresh neither makes nor
			// removes them. The owner must do both.
			part.addNotify();
			parts.add(part);
		}
	}

	void activate() {
		for (EditPart part : parts)
			part.activate();
	}

	void deactivate() {
		for (EditPart part : parts)
			part.deactivate();
	}

	void removeNotify() {
		for (GraphicalEditPart part : parts) {
			part.removeNotify();
			IFigure figure = part.getFigure();
			if (figure.getParent() != null)
				figure.getParent().remove(figure);
		}
		// Clearing lets a later create start from an empty list instead of keeping removed parts.
		parts.clear();
	}

	List<GraphicalEditPart> getParts() {
		return parts;
	}
}
