/*
 * Recenters a label whose layout constraint has an unset width (-1) while its text is
 * direct-edited, and saves the shifted location on commit. storeOldEditValue records the label's
 * bounds when the edit starts. showCurrentEditValue then moves the figure on each edit update and
 * passes the new constraint on through the request's extended data. getDirectEditCommand chains a
 * bounds update onto the text change, and revertOldEditValue drops the recorded bounds and
 * refreshes the part.
 */
package com.ibm.rdm.ba.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.commands.SetBoundsCommand;
import com.ibm.rdm.ba.infra.ui.editparts.GraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editparts.IPrimaryEditPart;
import com.ibm.rdm.ba.infra.ui.editpolicies.LabelDirectEditPolicy;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.DirectEditRequest;

/**
 * Keeps a label with unset width centered on its old position while it is
 * being edited, and stores the moved location when the edit is committed.
 */
public class CenterAlignedLabelDirectEditPolicy extends LabelDirectEditPolicy {

	/**
	 * Extended-data key that carries the recentred constraint from the edit updates to the commit
	 * command.
	 */
	private static final Object KEY_NEW_CONSTRAINT = "new-constraint";

	/**
	 * Bounds captured when the edit starts; stays null for labels with a fixed width, which turns
	 * off recentering in showCurrentEditValue.
	 */
	protected Rectangle oldFigureBounds;

	@Override
	protected Command getDirectEditCommand(DirectEditRequest edit) {
		Command parent = super.getDirectEditCommand(edit);
		if (parent != null) {
			GraphicalEditPart pep = getPrimaryEditPart(getHost());
			Rectangle newConstraint = (Rectangle) edit.getExtendedData().get(KEY_NEW_CONSTRAINT);
			if (pep != null && newConstraint != null) {
				// Only the location is stored, so the constraint's width and height stay unset and
				// the label keeps sizing to its text.
				return parent.chain(new RDCommandProxy(new SetBoundsCommand(pep.getEditingDomain(), null,
						pep.getNotationView(), newConstraint.getLocation())));
			}
		}
		return parent;
	}

	@Override
	protected void showCurrentEditValue(DirectEditRequest request) {
		super.showCurrentEditValue(request);
		if (oldFigureBounds != null) {
			GraphicalEditPart pep = getPrimaryEditPart(getHost());
			IFigure figure = pep.getFigure();
			int preferredWidth = figure.getPreferredSize().width;
			// Half the change in width, e.g. an old width of 100 and a preferred width of 140 give
			// an offset of -20, moving x 20 to the left so the centre stays put.
			int offset = (oldFigureBounds.width - preferredWidth) / 2;
			Rectangle newConstraint = new Rectangle(oldFigureBounds.x + offset, oldFigureBounds.y, -1, -1);
			// Clamped so that a label growing near the left edge never gets a negative x.
			if (newConstraint.x < 0) {
				newConstraint.x = 0;
			}
			figure.getParent().setConstraint(figure, newConstraint);
			// With no offset there is nothing to save, and removing the key keeps a constraint
			// left over from an earlier keystroke out of the command.
			if (offset != 0) {
				request.getExtendedData().put(KEY_NEW_CONSTRAINT, newConstraint);
			} else {
				request.getExtendedData().remove(KEY_NEW_CONSTRAINT);
			}

			/*
			 * in case the label figure is anchored to a parent child, and it's
			 * static position would cause it to flow off the side of the parent
			 */
			pep.getViewer().reveal(pep);
		}
	}

	@Override
	protected void storeOldEditValue(DirectEditRequest request) {
		super.storeOldEditValue(request);
		GraphicalEditPart pep = getPrimaryEditPart(getHost());
		if (pep != null) {
			IFigure figure = pep.getFigure();
			Object constraint = figure.getParent().getLayoutManager().getConstraint(figure);
			if (constraint instanceof Rectangle && ((Rectangle) constraint).width == -1) {
				oldFigureBounds = pep.getFigure().getBounds().getCopy();
			}
		}
	}

	@Override
	protected void revertOldEditValue(DirectEditRequest request) {
		GraphicalEditPart pep = getPrimaryEditPart(getHost());
		if (pep != null) {
			// Cleared so that later edit updates do not recenter from stale bounds.
			oldFigureBounds = null;
			pep.refresh();
		}
		super.revertOldEditValue(request);
	}

	private GraphicalEditPart getPrimaryEditPart(EditPart host) {
		// Walks up from the host, which may be a nested part, to the nearest primary part; the
		// result is null if there is none or if it is not graphical.
		while (host != null && !(host instanceof IPrimaryEditPart)) {
			host = host.getParent();
		}
		return host instanceof GraphicalEditPart ? (GraphicalEditPart) host : null;
	}
}
