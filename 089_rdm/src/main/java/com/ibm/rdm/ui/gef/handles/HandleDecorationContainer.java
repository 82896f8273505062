package com.ibm.rdm.ui.gef.handles;

import com.ibm.rdm.ui.gef.actions.ExtendedActions;

import java.util.HashMap;
import java.util.List;

import org.eclipse.draw2d.AbstractBackground;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.IEditorPart;

/**
 * A toolbar-like figure holding one button per decorator action of the owner's editor, positioned next to the owner
 * figure by a {@link Locator}.
 */

public class HandleDecorationContainer extends Figure {
	/**
	 * Draws a rounded, shaded frame with a gradient fill behind the toolbar buttons.
	 */
	static class ToolbarBorder extends AbstractBackground {
		private static final Color LIGHT_EDGE = new Color(null, 220, 220, 221);
		private static final Color DARK_EDGE = new Color(null, 192, 192, 194);
		private static final Color GRADIENT_TOP = new Color(null, 255, 255, 255);
		private static final Color GRADIENT_BOTTOM = new Color(null, 215, 215, 215);


		@Override
		public Insets getInsets(IFigure figure) {

			// Room for the border lines and the four-pixel downward shift of the frame.
			return new Insets(6, 2, 1, 5);
		}

		@Override
		public void paintBackground(IFigure figure, Graphics graphics, Insets insets) {
			Rectangle r = figure.getBounds().getCopy();

			// Too short to draw the frame shapes, so nothing is painted.
			if (r.height < 10)
				return;
			r.expand(-1, -1);
			r.resize(-3, -4);
			r.translate(0, 4);

			graphics.setForegroundColor(LIGHT_EDGE);
			graphics.drawLine(r.getTopLeft().x, r.getTopLeft().y + 1, r.getBottomLeft().x, r.getBottomLeft().y - 3);
			graphics.drawLine(r.getTopLeft().x + 1, r.getTopLeft().y, r.getTopRight().x - 2, r.getTopRight().y);
			graphics.drawPoint(r.getTopRight().x - 1, r.getTopRight().y + 1);

			graphics.setForegroundColor(DARK_EDGE);

			graphics.drawLine(r.getBottomLeft().x + 1, r.getBottomLeft().y - 1, r.getBottomRight().x - 2, r
					.getBottomRight().y - 1);
			graphics.drawLine(r.getBottomRight().x - 1, r.getBottomRight().y - 2, r.getTopRight().x - 1, r
					.getTopRight().y + 2);
			graphics.drawPoint(r.getBottomLeft().x, r.getBottomLeft().y - 2);

			r.expand(-2, -1);
			r.resize(2, 0);
			r.translate(-1, 0);

			graphics.setForegroundColor(GRADIENT_TOP);
			graphics.setBackgroundColor(GRADIENT_BOTTOM);
			graphics.fillGradient(r.x, r.y, r.width, r.height, true);

			r.resize(-1, -1);

			graphics.setForegroundColor(LIGHT_EDGE);
			graphics.drawPoint(r.getTopLeft().x, r.getTopLeft().y);
			graphics.drawPoint(r.getTopRight().x, r.getTopRight().y);

			graphics.setForegroundColor(DARK_EDGE);
			graphics.drawPoint(r.getBottomLeft().x, r.getBottomLeft().y);
			graphics.drawPoint(r.getBottomRight().x, r.getBottomRight().y);
		}

	}
	/** a list of all buttons added to this decorator */
	protected HashMap<IAction, HighlightActionButton> buttonRegistry = new HashMap<IAction, HighlightActionButton>();
	/** the ids of the decorator actions of the editor */
	protected List<String> decorationTypes;

	protected GraphicalEditPart owner;
	protected Locator locator;

	@SuppressWarnings("unchecked")
	public HandleDecorationContainer(GraphicalEditPart owner) {

		setOwner(owner);

		// Requires a DefaultEditDomain whose editor adapts to ExtendedActions.
		IEditorPart editor = ((DefaultEditDomain) owner.getViewer().getEditDomain()).getEditorPart();
		ExtendedActions extendedActions = (ExtendedActions) editor.getAdapter(ExtendedActions.class);
		decorationTypes = extendedActions.getDecoratorActionIds();
		for (String id : decorationTypes) {
			IAction action = getAction(id);

			// Ids with no registered action get no button.
			if (action != null) {
				HighlightActionButton actionButton = new HighlightActionButton(action, owner);
				add(actionButton);

				buttonRegistry.put(action, actionButton);
			}
		}

		setLayoutManager(new ToolbarLayout(true));
		setBorder(new ToolbarBorder());

		// Connections are decorated at a point along the line; other figures relative to their
		// shape.
		setLocator(owner.getFigure() instanceof Connection ? new ConnectionDecorationLocator((Connection) owner
				.getFigure(), 4) : new ShapeDecorationLocator(owner.getFigure()));

	}

	protected IAction getAction(String type) {
		IAction toReturn = null;
		ActionRegistry registry = getActionRegistry();

		if (registry != null) {
			toReturn = registry.getAction(type);
		}

		return toReturn;
	}

	/**
	 * the owner of this decorator
	 * 
	 * @return the GraphicalEditPart
	 */
	protected GraphicalEditPart getOwner() {
		return owner;
	}

	/**
	 * a convenience method to get the action registry
	 * 
	 * @return the ActionRegistry from the current editor
	 */
	protected ActionRegistry getActionRegistry() {
		IEditorPart editor = ((DefaultEditDomain) owner.getViewer().getEditDomain()).getEditorPart();
		return (ActionRegistry) editor.getAdapter(ActionRegistry.class);
	}

	protected void setOwner(GraphicalEditPart owner) {
		this.owner = owner;
	}

	/**
	 * set the locator to be used on this decorator figure
	 * 
	 * @param loc
	 */
	public void setLocator(Locator loc) {
		this.locator = loc;

		revalidate();
	}

	/**
	 * Relocate the decorator figure in the event this is invalidate
	 */
	public void validate() {
		// The figure repositions itself against the owner before laying out its children.
		if (locator != null) {
			locator.relocate(this);
		}
		super.validate();
	}

	/**
	 * get the location of a specific action button
	 * 
	 * @param id -
	 *            Action Id for the button in question
	 * @return the bottom left point of the specified button, or null if the id is not a decorator action
	 */
	public Point getButtonLocation(String id) {
		// A decorator id whose action had no button still passes this check; the lookup then
		// finds no button and null is returned.
		if (!decorationTypes.contains(id)) {
			return null;
		}
		HighlightActionButton button = buttonRegistry.get(getAction(id));
		if (button == null) {
			return null;
		}
		return button.getBounds().getBottomLeft();
	}
}
