/*
 * Scroll pane that scrolls only horizontally and also serves as a GEF layer manager. init replaces
 * the viewport, scroll bar and layout, then installs a LayeredPane whose layers are stacked in the
 * order placeholder, primary, feedback. getLayer maps any requested key onto one of these three,
 * and getContentPane hands out the primary layer so callers add their content there.
 */
package com.ibm.rdm.ui.history.figures;

import com.ibm.rdm.ui.history.OverlayScrollPaneLayout;
import org.eclipse.gef.internal.ui.palette.editparts.PaletteScrollBar;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.LayerManager;

/**
 * A modified implementation of ScrollPane whose contents track the viewport height and whose vertical scroll bar is hidden.
 * The horizontal scrollbar uses a thinner PaletteScrollBar.
 */
public class ScrollingFigure extends ScrollPane implements LayerManager, LayerConstants
{
	/** Constructs a new ScrollingFigure with a horizontal scroll bar and no vertical scroll bar. */
	public ScrollingFigure() {
		super();
		init();
	}

	private static final Insets AUTOEXPOSE_THRESHOLD = new Insets(0, 18, 0, 18);
	private static final String PLACEHOLDER_LAYER = "placeholder";

	/**
	 * Contents track the viewport height, so the content is as tall as the visible area and the
	 * hidden vertical bar is not needed.
	 */
	protected void init() {
		Viewport viewport = new Viewport(true);
		viewport.setContentsTracksHeight(true);
		setViewport(viewport);
        setVerticalScrollBarVisibility(ScrollPane.NEVER);

		// change the scroll bar a bit
		PaletteScrollBar horizontalBar = new PaletteScrollBar();
		horizontalBar.setOrientation(0);
		// Each arrow click on the horizontal bar scrolls 100 pixels.
		horizontalBar.setStepIncrement(100);
		setHorizontalScrollBar(horizontalBar);
		setLayoutManager(new OverlayScrollPaneLayout());

		
		// The actual primary content pane.
		LayeredPane view = new LayeredPane();
		// Invisible, zero-sized layer that receives every layer request this pane has no real
		// layer for (see getLayer), so those callers get a figure that never shows.
		Layer placeholder = new Layer();
		placeholder.setVisible(false);
		placeholder.setPreferredSize(0, 0);
		view.addLayerAfter(placeholder, PLACEHOLDER_LAYER, null);

		Layer primary = new Layer();
		primary.setLayoutManager(new StackLayout());
		view.addLayerAfter(primary, LayerConstants.PRIMARY_LAYER, PLACEHOLDER_LAYER);

		Layer feedback = new Layer() {
			// Sizes the feedback layer by starting from an empty rectangle and taking the union
			// with each child's bounds, so with no children it reports 0x0.
			public Dimension getPreferredSize(int wHint, int hHint) {
				Rectangle rect = new Rectangle();
				for (int i = 0; i < getChildren().size(); i++)
					rect.union(((IFigure)getChildren().get(i)).getBounds());
				return rect.getSize();
			}
		};
		feedback.setEnabled(false);
		view.addLayerAfter(feedback, LayerConstants.FEEDBACK_LAYER, LayerConstants.PRIMARY_LAYER);

		setContents(view);
	}
	
	public IFigure getLayer(Object key) {
		// Keys are compared by identity. SCALED_FEEDBACK_LAYER is served by the feedback layer,
		// and PRIMARY_LAYER and FEEDBACK_LAYER by their own layers. Any other key, such as
		// HANDLE_LAYER, falls back to the hidden placeholder layer.
		LayeredPane pane = (LayeredPane)getContents();
		if (key == LayerConstants.SCALED_FEEDBACK_LAYER)
			key = LayerConstants.FEEDBACK_LAYER;
		else if (key != LayerConstants.PRIMARY_LAYER && key != LayerConstants.FEEDBACK_LAYER)
			key = PLACEHOLDER_LAYER;
		return pane.getLayer(key);
	}
	
	public IFigure getContentPane() {
		return getLayer(PRIMARY_LAYER);
	}
}
