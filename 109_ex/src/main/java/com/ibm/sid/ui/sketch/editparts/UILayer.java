package com.ibm.sid.ui.sketch.editparts;

import com.ibm.sid.model.widgets.UIDiagram;

/**
 * The layer of a sketched screen that holds its widgets: the model of a {@link UILayerEditPart}.
 */
public class UILayer {

	private final UIDiagram diagram;

	public UILayer(UIDiagram diagram) {
		this.diagram = diagram;
	}

	public UIDiagram getDiagram() {
		return diagram;
	}

	public boolean equals(Object obj) {
		// Equal when they hold the same diagram, so every new layer for a diagram matches the same
		// edit part.
		return obj instanceof UILayer && ((UILayer) obj).diagram == diagram;
	}

	public int hashCode() {
		// Agrees with equals: the same diagram gives the same hash.
		return diagram.hashCode();
	}
}
