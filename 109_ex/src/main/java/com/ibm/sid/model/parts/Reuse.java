package com.ibm.sid.model.parts;

import com.ibm.sid.model.widgets.Widget;

/**
 * A representation of the model object '<em><b>Reuse</b></em>'.
 * @generated
 */
public interface Reuse extends Widget {
	/**
	 * Returns the value of the '<em><b>Part</b></em>' reference.
	 * @generated
	 */
	PartDiagram getPart();

	/**
	 * Sets the value of the '{@link #getPart() <em>Part</em>}' reference.
	 * @generated
	 */
	void setPart(PartDiagram value);
} // Reuse
