package com.ibm.sid.model.flow;

import com.ibm.sid.model.diagram.ModelElement;

/**
 * A representation of the model object '<em><b>ScreenFlowDocument</b></em>'.
 * @generated
 */
public interface ScreenFlowDocument extends ModelElement {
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
} // ScreenFlowDocument
