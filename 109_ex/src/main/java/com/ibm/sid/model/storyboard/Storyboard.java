package com.ibm.sid.model.storyboard;

import com.ibm.sid.model.diagram.ModelElement;
import com.ibm.sid.model.flow.FlowDiagram;
import org.eclipse.emf.common.util.EList;

/**
 * A representation of the model object '<em><b>Storyboard</b></em>'.
 * @generated
 */
public interface Storyboard extends ModelElement {
	/**
	 * Returns the value of the '<em><b>Frames</b></em>' reference.
	 * @generated
	 */
	EList<Frame> getFrames();

	/**
	 * Returns the value of the '<em><b>Diagram</b></em>' reference.
	 * @generated
	 */
	FlowDiagram getDiagram();

	/**
	 * Sets the value of the '{@link #getDiagram() <em>Diagram</em>}' reference.
	 * @generated
	 */
	void setDiagram(FlowDiagram value);

	/**
	 * The frame with the given id, or null.
	 * @generated NOT
	 */
	Frame getFrameById(String id);

	/**
	 * The position (from 1) of the frame with the given id, or 0 if there is none.
	 * @generated NOT
	 */
	int getFrameNumberById(String id);
} // Storyboard
