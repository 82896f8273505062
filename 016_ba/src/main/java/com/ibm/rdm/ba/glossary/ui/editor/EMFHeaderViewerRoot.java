/*
 * Supplies the root figure of a header viewer as a three-layer pane and lets callers look layers
 * up by key. createFigure stacks three layers in this order: an invisible zero-sized placeholder,
 * the primary layer and the feedback layer. Each is inserted after the previous key, so feedback
 * figures paint over primary content. getLayer then resolves keys against that pane.
 */
package com.ibm.rdm.ba.glossary.ui.editor;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.editparts.SimpleRootEditPart;

/**
 * The root for the EMFHeaderViewer
 */
public class EMFHeaderViewerRoot extends SimpleRootEditPart implements
		LayerManager {
	private static final String PLACEHOLDER_LAYER = "placeholder";  //$NON-NLS-1$

	private LayeredPane view;

	/**
	 * Constructor
	 */
	public EMFHeaderViewerRoot(){
	}
	
	protected IFigure createFigure() {
	    view = new LayeredPane();
	    
	    // Invisible, zero-sized layer beneath the primary layer.
        Layer layer = new Layer();
        layer.setVisible(false);
        layer.setPreferredSize(0,0);
        // With a null 'after' key the pane inserts at index 0, so this layer sits beneath every
        // later one.
        view.addLayerAfter(layer, PLACEHOLDER_LAYER, null);
        
	    layer = new Layer();
	    layer.setLayoutManager(new StackLayout());
	    view.addLayerAfter(layer, "Primary Layer", PLACEHOLDER_LAYER); //$NON-NLS-1$
	    // Feedback layer sized to the union of its children's bounds
	    layer = new Layer() { 
	        public Dimension getPreferredSize(int wHint, int hHint) {
	            // The rectangle starts empty at the origin, so a single child at (10,10) sized
	            // 20x20 yields 30x30, and no children yield 0x0.
	            Rectangle rect = new Rectangle();
	            for (int i = 0; i < getChildren().size(); i++)
	                rect.union(((IFigure)getChildren().get(i)).getBounds());
	            return rect.getSize();
	        }
	    };
	    layer.setEnabled(false);
	    view.addLayerAfter(layer, "Feedback Layer", "Primary Layer"); //$NON-NLS-1$ //$NON-NLS-2$
	    return view;
	}

	public Object getModel() {
		return LayerManager.ID;
	}

	public IFigure getLayer(Object key) {
	    LayeredPane pane = ((LayeredPane) getFigure());
		return pane.getLayer(key);
	}

}
