/*
 * Builds the root figure for a GEF viewer: a viewport whose contents are a layered pane with a
 * primary layer and a feedback layer, looked up by key. The primary layer is the content pane, so
 * child figures go there, and the viewport stretches the layers to its own width and height.
 */
package com.ibm.rdm.ui.header;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.Viewport;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.gef.editparts.SimpleRootEditPart;

public class CustomRootEditPart extends SimpleRootEditPart implements LayerManager {
	
	private LayeredPane innerLayers;

	@Override
	protected IFigure createFigure() {
		Viewport container =  new Viewport(true);
		
		innerLayers = new LayeredPane();
		Layer primaryLayer = new Layer();
		// StackLayout gives each child figure the layer's full bounds.
		primaryLayer.setLayoutManager(new StackLayout());
		innerLayers.add(primaryLayer, "Primary Layer"); //$NON-NLS-1$
		innerLayers.add(new FeedbackLayer(), "Feedback Layer"); //$NON-NLS-1$
		
		container.setContents(innerLayers);
		container.setContentsTracksHeight(true);
		container.setContentsTracksWidth(true);
		return container;
	}

	
	@Override
	public IFigure getContentPane() {
		return getLayer("Primary Layer"); //$NON-NLS-1$
	}
	
	public Object getModel() {
		return LayerManager.ID;
	}

	public IFigure getLayer(Object key) {
		// Before createFigure has run, no layers exist, so every lookup returns null.
		if (innerLayers == null) return null;
		return innerLayers.getLayer(key);
	}
}
