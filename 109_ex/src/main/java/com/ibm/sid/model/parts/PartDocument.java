package com.ibm.sid.model.parts;

import com.ibm.sid.model.diagram.ModelElement;

/**
 * A representation of the model object '<em><b>PartDocument</b></em>'.
 * @generated
 */
public interface PartDocument extends ModelElement {
	/**
	 * Returns the value of the '<em><b>Diagram</b></em>' reference.
	 * @generated
	 */
	PartDiagram getDiagram();

	/**
	 * Sets the value of the '{@link #getDiagram() <em>Diagram</em>}' reference.
	 * @generated
	 */
	void setDiagram(PartDiagram value);
} // PartDocument
