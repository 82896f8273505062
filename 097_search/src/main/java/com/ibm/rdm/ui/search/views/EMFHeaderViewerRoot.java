/*
 * Supplies the root edit part for a GEF header viewer, whose figure is a LayeredPane with a hidden
 * zero-size placeholder layer, a primary layer with StackLayout and a feedback layer stacked after
 * it in that order. The class acts as its own LayerManager, so getLayer looks layers up by key in
 * the pane that createFigure built.
 */
package com.ibm.rdm.ui.search.views;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.editparts.SimpleRootEditPart;

public class EMFHeaderViewerRoot extends SimpleRootEditPart implements LayerManager {
	/**
	 * Key of the first layer; the primary layer is inserted after it and the feedback layer after
	 * the primary, which fixes their order.
	 */
	private static final String PLACEHOLDER_LAYER = "placeholder";
	
	private LayeredPane view;
	
	protected IFigure createFigure() {
		view = new LayeredPane();
		
		Layer placeholder = new Layer();
		placeholder.setVisible(false);
		placeholder.setPreferredSize(0, 0);
		view.addLayerAfter(placeholder, PLACEHOLDER_LAYER, null);
			
		Layer primary = new Layer();
		primary.setLayoutManager(new StackLayout());
		view.addLayerAfter(primary, LayerConstants.PRIMARY_LAYER, PLACEHOLDER_LAYER);
	    
	    // The preferred size is the union of the children's bounds, so the layer is sized to the
	    // feedback figures it holds.
	    Layer feedback = new Layer() {
	        public Dimension getPreferredSize(int wHint, int hHint) {
	            Rectangle rect = new Rectangle();
	            for (int i = 0; i < getChildren().size(); i++) {
	                rect.union(((IFigure)getChildren().get(i)).getBounds());
	            }
	            return rect.getSize();
	        }
	    };
	    feedback.setEnabled(false);
	    view.addLayerAfter(feedback, LayerConstants.FEEDBACK_LAYER, LayerConstants.PRIMARY_LAYER);
	    
		return view;
	}

	@Override
	public Object getModel() {
		// The model is the fixed LayerManager.ID constant rather than a domain object.
		return LayerManager.ID;
	}
	
	/**
	 * getFigure builds the figure through createFigure on first use, so the cast to LayeredPane
	 * holds.
	 */
	public IFigure getLayer(Object key) {
		LayeredPane pane = (LayeredPane) getFigure();
		return pane.getLayer(key);
	}
}
