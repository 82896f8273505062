package com.ibm.sid.ui.screenflow.editparts;

import com.ibm.sid.model.flow.FlowDiagram;

/**
 * The layer of a screen flow that holds its activities: the model of an
 * {@link ActivitiesLayerEditPart}.
 */
public class ActivitiesLayer {

	private final FlowDiagram diagram;

	public ActivitiesLayer(FlowDiagram diagram) {
		this.diagram = diagram;
	}

	public FlowDiagram getDiagram() {
		return diagram;
	}

	/**
	 * Equal when both wrap the same diagram instance, so each fresh wrapper keeps the existing
	 * layer edit part on refresh.
	 */
	public boolean equals(Object obj) {
		return obj instanceof ActivitiesLayer && ((ActivitiesLayer) obj).diagram == diagram;
	}

	public int hashCode() {
		return diagram.hashCode();
	}
}
