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
 * A horizontal toolbar of action buttons and separators shown beside an edit part, placed by a
 * connection or shape locator.
 */
public class HandleDecorationContainer extends Figure {
	
	/**
	 * a mapping from IActions to their UI representation 
	 */
	protected HashMap<IAction, HighlightActionButton> buttonRegistry = new HashMap<IAction, HighlightActionButton>();
	
	/**
	 * the decorator action IDs provided by the editor's ExtendedActions
	 */
	protected List<String> decorationTypes;
	
	/**
	 * the EditPart this is being shown for
	 */
	protected GraphicalEditPart owner;
	
	/**
	 * spatial locator for this container
	 */
	protected Locator locator;
	
	private static final Color STROKE_COLOR = new Color(null, 173, 173, 173);
	private static final Color BACKGROUND_COLOR = new Color(null, 247, 247, 247);
	private static final Color DARK_DROP_SHADOW = new Color(null, 227, 227, 227);

	private static final Color LIGHT_DROP_SHADOW = new Color(null, 245, 245, 245);
	
	/**
	 * Creates a figure decorator to add interactive widgets around the edges of
	 * the given owner.
	 * 
	 * @param owner  the EditPart that owns this decoration container
	 */
	public HandleDecorationContainer(GraphicalEditPart owner) {
		setOwner(owner);
		
		// Assumes the viewer's edit domain is a DefaultEditDomain and that the editor adapts to
		// ExtendedActions; otherwise this throws.
		IEditorPart editor = ((DefaultEditDomain) owner.getViewer().getEditDomain()).getEditorPart();
		ExtendedActions extendedActions = editor.getAdapter(ExtendedActions.class);
		decorationTypes = extendedActions.getDecoratorActionIds();
		
		// Children follow the order of the decorator IDs, which the separator logic in
		// HighlightActionButton depends on.
		for (String id : decorationTypes) {
			
			// The separator ID is a marker, not an action, so it gets a separator figure and no
			// registry entry.
			if (id.equals("com.ibm.rdm.ui.gef.actions.SeparatorID")) {
				add(new HandleDecorationSeparator());
				continue;
			}
			
			IAction action = getAction(id);
			// IDs with no registered action are skipped silently, so the toolbar may hold fewer
			// buttons than IDs.
			if (action != null) {
				HighlightActionButton actionButton = new HighlightActionButton(action, owner);
				add(actionButton);
				buttonRegistry.put(action, actionButton);
			} 
		}
		setLayoutManager(new ToolbarLayout(true));
		setBorder(new ToolbarBorder());
		
		// Connections get a ConnectionDecorationLocator with alignment 4; any other figure gets a
		// ShapeDecorationLocator.
		setLocator(owner.getFigure() instanceof Connection ? new ConnectionDecorationLocator((Connection) owner.getFigure(), 4) : new ShapeDecorationLocator((owner.getFigure())));
	}
	
	/**
	 * Safely gets the action. Will return null if one is not accessable for
	 * the given id.
	 * 
	 * @param type  the action ID
	 * @return the action, or null
	 */
	protected IAction getAction(String type) {
		IAction toReturn = null;
		ActionRegistry registry = getActionRegistry();
		if (registry != null)
			toReturn = registry.getAction(type);
		return toReturn;
	}
	
	/**
	 * @return the EditPart for which this container is offering decorations
	 */
	protected GraphicalEditPart getOwner() {
		return owner;
	}
	
	/**
	 * @return the owning editor's global actions
	 */
	protected ActionRegistry getActionRegistry() {
		IEditorPart editor = ((DefaultEditDomain) owner.getViewer().getEditDomain()).getEditorPart();
		return editor.getAdapter(ActionRegistry.class);
	}

	protected void setOwner(GraphicalEditPart owner) {
		this.owner = owner;
	}
	
	/**
	 * Updates the spatial locator of this Figure
	 * @param locator  any spatial locator used to locate the decorator
	 */
	public void setLocator(Locator locator) {
		this.locator = locator;
		// Revalidation makes validate() run again, which is where the new locator positions this
		// figure.
		revalidate();
	}
	
	@Override
	public void validate() {
		// Positioning happens before laying out the children, so the layout sees the new bounds.
		if (locator != null) {
			locator.relocate(this);
		}
		super.validate();
	}

	/**
	 * Get the figure related to the button for the given ID.
	 * 
	 * @param id
	 *            the IAction ID to get the button for
	 * @return the button, or null
	 */
	public HighlightActionButton getButton(String id) {
		// IDs outside the decorator list return null without consulting the action registry.
		if (!decorationTypes.contains(id)) {
			return null;
		}
		return buttonRegistry.get(getAction(id));
	}

	/**
	 * Get the location of the button related to the given ID.
	 * 
	 * @param id
	 *            the IAction ID to get the location for
	 * @return the location, or null
	 */
	public Point getButtonLocation(String id) {
		// Null for IDs outside the decorator list and for listed IDs with no registered action or
		// button.
		HighlightActionButton button = getButton(id);
		return button == null ? null : button.getBounds().getBottomLeft();
	}
	
	static class ToolbarBorder extends AbstractBackground {
		/**
		 * @see org.eclipse.draw2d.Border#getInsets(IFigure)
		 */
		@Override
		public Insets getInsets(IFigure figure) {
			// The larger bottom and right insets leave room for the drop shadow drawn in
			// paintBackground.
			return new Insets(3, 3, 5, 5);
		}

  		/**
		 * Paints the toolbar background with a border and a drop shadow.
		 * 
		 * @see org.eclipse.draw2d.AbstractBackground#paintBackground(IFigure, Graphics, Insets)
		 */
		@Override
		public void paintBackground(IFigure figure, Graphics graphics, Insets insets) {
			Rectangle r = figure.getBounds().getCopy();
			// Figures under 10 pixels tall get no background.
			if (r.height < 10)
				return;
			Color[] shadowColors = new Color[] { DARK_DROP_SHADOW, LIGHT_DROP_SHADOW, LIGHT_DROP_SHADOW };
			// Shrinks by the right/bottom insets plus one pixel per shadow line, so the shadow
			// fits inside the bounds.
			r.resize(-(insets.right + shadowColors.length), -(insets.bottom + shadowColors.length));
			graphics.setBackgroundColor(BACKGROUND_COLOR);
			graphics.fillRectangle(r);
			graphics.setForegroundColor(STROKE_COLOR);
			graphics.drawLine(r.getTopLeft().x, r.getTopLeft().y, r.getBottomLeft().x, r.getBottomLeft().y);
			graphics.drawLine(r.getTopLeft().x, r.getTopLeft().y, r.getTopRight().x, r.getTopRight().y);
			graphics.drawLine(r.getBottomLeft().x, r.getBottomLeft().y, r.getBottomRight().x, r.getBottomRight().y);
			graphics.drawLine(r.getBottomRight().x, r.getBottomRight().y, r.getTopRight().x, r.getTopRight().y);
			for (int i = 0; i < shadowColors.length; i++) {
				// Each pass offsets one more pixel, giving a three-pixel stepped shadow on the
				// right and bottom edges.
				graphics.translate(1, 1);
				graphics.setForegroundColor(shadowColors[i]);
				graphics.drawLine(r.getTopRight(), r.getBottomRight());
				graphics.drawLine(r.getBottomLeft(), r.getBottomRight());
			}
	   }
	}
	
	/**
	 * Removing each button triggers its removeNotify, which also disposes it; the registry is then
	 * replaced, not cleared.
	 */
	public void dispose() {
		for (HighlightActionButton button : buttonRegistry.values()) {
			remove(button);
			button.dispose();
		}
		buttonRegistry = new HashMap<IAction, HighlightActionButton>();
		
		owner = null;
		locator = null;
	}
	
}
