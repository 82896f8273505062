package com.ibm.rdm.ba.process.ui.diagram.edit.policies;

import com.ibm.rdm.ba.ui.diagram.edit.policies.BAResizableShapeEditPolicy;

/**
 * The resize and move policy of the shapes that hold compartments of other shapes (pools and
 * lanes); the container restricts the directions it may be resized in.
 */
public class CompartmentContainerResizableEditPolicy extends BAResizableShapeEditPolicy {

	/**
	 * This works as the shape policy; any limit on resize directions is set by the container using
	 * it.
	 */
	public CompartmentContainerResizableEditPolicy() {
		super();
	}

}
