package com.ibm.sid.model.flow;

import com.ibm.sid.model.diagram.ModelElement;
import org.eclipse.emf.common.util.EList;

/**
 * A representation of the model object '<em><b>FlowDiagram</b></em>'.
 * @generated
 */
public interface FlowDiagram extends ModelElement {
	/**
	 * Returns the value of the '<em><b>Activities</b></em>' reference.
	 * @generated
	 */
	EList<UIActivity> getActivities();

	/**
	 * Returns the value of the '<em><b>Transitions</b></em>' reference.
	 * @generated
	 */
	EList<Transition> getTransitions();
} // FlowDiagram
