package com.ibm.sid.model.sketch;

import com.ibm.sid.model.diagram.ModelElement;

/**
 * A representation of the model object '<em><b>SketchDocument</b></em>'.
 * @generated
 */
public interface SketchDocument extends ModelElement {
	/**
	 * Returns the value of the '<em><b>Diagram</b></em>' reference.
	 * @generated
	 */
	SketchDiagram getDiagram();

	/**
	 * Sets the value of the '{@link #getDiagram() <em>Diagram</em>}' reference.
	 * @generated
	 */
	void setDiagram(SketchDiagram value);
} // SketchDocument
