package com.ibm.sid.model.storyboard;

import com.ibm.sid.model.widgets.UIDiagram;

/**
 * A representation of the model object '<em><b>Frame</b></em>'.
 * @generated
 */
public interface Frame extends UIDiagram {
	/**
	 * The storyboard that holds this frame.
	 * @generated NOT
	 */
	Storyboard getStoryboard();
} // Frame
