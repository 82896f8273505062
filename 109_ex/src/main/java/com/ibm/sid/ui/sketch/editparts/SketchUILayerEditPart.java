package com.ibm.sid.ui.sketch.editparts;

/**
 * The widget layer of a sketch, a part or a storyboard frame.
 */
public class SketchUILayerEditPart extends UILayerEditPart {

	/**
	 * Made by the factory for each UILayer in a sketch viewer.
	 */
	public SketchUILayerEditPart(UILayer layer) {
		super(layer);
	}
}
