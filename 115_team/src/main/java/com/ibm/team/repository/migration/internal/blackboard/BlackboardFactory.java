package com.ibm.team.repository.migration.internal.blackboard;

import com.ibm.team.repository.migration.internal.blackboard.impl.BlackboardFactoryImpl;
import com.ibm.team.repository.common.IItem;
import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 * @generated
 */
public interface BlackboardFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	BlackboardFactory eINSTANCE = BlackboardFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>DynamicProperty</em>'.
	 * @generated
	 */
	DynamicProperty createDynamicProperty();

	/**
	 * Returns a new object of class '<em>DynamicElement</em>'.
	 * @generated
	 */
	DynamicElement createDynamicElement();

	/**
	 * Returns a new object of class '<em>DynamicItemHandle</em>'.
	 * @generated
	 */
	DynamicItemHandle createDynamicItemHandle();

	/**
	 * Returns a new object of class '<em>DynamicItem</em>'.
	 * @generated
	 */
	DynamicItem createDynamicItem();

	/**
	 * Returns a new object of class '<em>ArbitraryProperties</em>'.
	 * @generated
	 */
	ArbitraryProperties createArbitraryProperties();

	/**
	 * Returns a new object of class '<em>UnknownProperties</em>'.
	 * @generated
	 */
	UnknownProperties createUnknownProperties();

	/**
	 * Returns a new handle with the given type, item id and (optional) state id.
	 * @generated NOT
	 */
	DynamicItemHandle createDynamicItemHandle(String namespaceURI, String typeName, String itemId, String stateId);

	/**
	 * Returns a new dynamic item with the identity and type of the given item (no properties).
	 * @generated NOT
	 */
	DynamicItem createDynamicItem(IItem item);

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	BlackboardPackage getBlackboardPackage();
} //BlackboardFactory
