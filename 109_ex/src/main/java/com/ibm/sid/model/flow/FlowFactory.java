package com.ibm.sid.model.flow;

import com.ibm.sid.model.flow.internal.FlowFactoryImpl;
import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 * @generated
 */
public interface FlowFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	FlowFactory eINSTANCE = FlowFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>ScreenFlowDocument</em>'.
	 * @generated
	 */
	ScreenFlowDocument createScreenFlowDocument();

	/**
	 * Returns a new object of class '<em>FlowDiagram</em>'.
	 * @generated
	 */
	FlowDiagram createFlowDiagram();

	/**
	 * Returns a new object of class '<em>UIActivity</em>'.
	 * @generated
	 */
	UIActivity createUIActivity();

	/**
	 * Returns a new object of class '<em>Transition</em>'.
	 * @generated
	 */
	Transition createTransition();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	FlowPackage getFlowPackage();
} //FlowFactory
