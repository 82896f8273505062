package com.ibm.team.repository.migration.internal.blackboard.impl;

import com.ibm.team.repository.migration.internal.blackboard.ArbitraryProperties;
import com.ibm.team.repository.migration.internal.blackboard.BlackboardFactory;
import com.ibm.team.repository.migration.internal.blackboard.BlackboardPackage;
import com.ibm.team.repository.migration.internal.blackboard.DynamicElement;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItem;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.DynamicProperty;
import com.ibm.team.repository.migration.internal.blackboard.UnknownProperties;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 * @generated
 */
public class BlackboardFactoryImpl extends EFactoryImpl implements BlackboardFactory {
	/**
	 * Creates the default factory implementation.
	 * @generated
	 */
	public static BlackboardFactory init() {
		try {
			BlackboardFactory theBlackboardFactory = (BlackboardFactory)EPackage.Registry.INSTANCE.getEFactory("com.ibm.team.repository.migration.blackboard"); //$NON-NLS-1$
			if (theBlackboardFactory != null) {
				return theBlackboardFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new BlackboardFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 * @generated
	 */
	public BlackboardFactoryImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case BlackboardPackage.DYNAMIC_PROPERTY: return (EObject)createDynamicProperty();
			case BlackboardPackage.DYNAMIC_ELEMENT: return (EObject)createDynamicElement();
			case BlackboardPackage.DYNAMIC_ITEM_HANDLE: return (EObject)createDynamicItemHandle();
			case BlackboardPackage.DYNAMIC_ITEM: return (EObject)createDynamicItem();
			case BlackboardPackage.ARBITRARY_PROPERTIES: return (EObject)createArbitraryProperties();
			case BlackboardPackage.UNKNOWN_PROPERTIES: return (EObject)createUnknownProperties();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @generated
	 */
	public DynamicProperty createDynamicProperty() {
		DynamicPropertyImpl dynamicProperty = new DynamicPropertyImpl();
		return dynamicProperty;
	}

	/**
	 * @generated
	 */
	public DynamicElement createDynamicElement() {
		DynamicElementImpl dynamicElement = new DynamicElementImpl();
		return dynamicElement;
	}

	/**
	 * @generated
	 */
	public DynamicItemHandle createDynamicItemHandle() {
		DynamicItemHandleImpl dynamicItemHandle = new DynamicItemHandleImpl();
		return dynamicItemHandle;
	}

	/**
	 * @generated
	 */
	public DynamicItem createDynamicItem() {
		DynamicItemImpl dynamicItem = new DynamicItemImpl();
		return dynamicItem;
	}

	/**
	 * @generated
	 */
	public ArbitraryProperties createArbitraryProperties() {
		ArbitraryPropertiesImpl arbitraryProperties = new ArbitraryPropertiesImpl();
		return arbitraryProperties;
	}

	/**
	 * @generated
	 */
	public UnknownProperties createUnknownProperties() {
		UnknownPropertiesImpl unknownProperties = new UnknownPropertiesImpl();
		return unknownProperties;
	}

	/**
	 * @generated NOT
	 */
	public DynamicItemHandle createDynamicItemHandle(String namespaceURI, String typeName, String itemId, String stateId) {
		DynamicItemHandle handle = createDynamicItemHandle();
		handle.setNamespaceURI(namespaceURI);
		handle.setTypeName(typeName);
		handle.setItemId(UUID.valueOf(itemId));
		if (stateId != null) handle.setStateId(UUID.valueOf(stateId));
		return handle;
	}

	/**
	 * @generated NOT
	 */
	public DynamicItem createDynamicItem(IItem item) {
		DynamicItem dynamicItem = createDynamicItem();
		dynamicItem.setItemId(item.getItemId());
		if (item.getStateId() != null) dynamicItem.setStateId(item.getStateId());
		dynamicItem.setNamespaceURI(item.getItemType().getNamespaceURI());
		dynamicItem.setTypeName(item.getItemType().getName());
		if (item.getContextId() != null) dynamicItem.setContextId(item.getContextId());
		return dynamicItem;
	}

	/**
	 * @generated
	 */
	public BlackboardPackage getBlackboardPackage() {
		return (BlackboardPackage)getEPackage();
	}
} //BlackboardFactoryImpl
