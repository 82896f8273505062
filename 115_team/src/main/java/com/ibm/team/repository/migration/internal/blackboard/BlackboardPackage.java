package com.ibm.team.repository.migration.internal.blackboard;

import com.ibm.team.repository.migration.internal.blackboard.impl.BlackboardPackageImpl;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model.
 * @see BlackboardFactory
 * @generated
 */
public interface BlackboardPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "blackboard"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "com.ibm.team.repository.migration.blackboard"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "blackboard"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	BlackboardPackage eINSTANCE = BlackboardPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.blackboard.IDynamicElement <em>IDynamicElementFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int I_DYNAMIC_ELEMENT_FACADE = 0;

	/**
	 * The number of structural features of the '<em>IDynamicElementFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int I_DYNAMIC_ELEMENT_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.blackboard.IDynamicItemHandle <em>IDynamicItemHandleFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int I_DYNAMIC_ITEM_HANDLE_FACADE = 1;

	/**
	 * The number of structural features of the '<em>IDynamicItemHandleFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int I_DYNAMIC_ITEM_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.blackboard.IDynamicItem <em>IDynamicItemFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int I_DYNAMIC_ITEM_FACADE = 2;

	/**
	 * The number of structural features of the '<em>IDynamicItemFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int I_DYNAMIC_ITEM_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.blackboard.IArbitraryProperties <em>IArbitraryPropertiesFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int I_ARBITRARY_PROPERTIES_FACADE = 3;

	/**
	 * The number of structural features of the '<em>IArbitraryPropertiesFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int I_ARBITRARY_PROPERTIES_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.blackboard.IUnknownProperties <em>IUnknownPropertiesFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int I_UNKNOWN_PROPERTIES_FACADE = 4;

	/**
	 * The number of structural features of the '<em>IUnknownPropertiesFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int I_UNKNOWN_PROPERTIES_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.internal.blackboard.DynamicProperty <em>DynamicProperty</em>}' class.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_PROPERTY = 5;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_PROPERTY__NAME = 0;

	/**
	 * The feature id for the '<em><b>Value</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_PROPERTY__VALUE = 1;

	/**
	 * The feature id for the '<em><b>Values</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_PROPERTY__VALUES = 2;

	/**
	 * The number of structural features of the '<em>DynamicProperty</em>' class.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_PROPERTY_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.internal.blackboard.DynamicElement <em>DynamicElement</em>}' class.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_ELEMENT = 6;

	/**
	 * The feature id for the '<em><b>NamespaceURI</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_ELEMENT__NAMESPACE_URI = 0;

	/**
	 * The feature id for the '<em><b>TypeName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_ELEMENT__TYPE_NAME = 1;

	/**
	 * The feature id for the '<em><b>Properties</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_ELEMENT__PROPERTIES = 2;

	/**
	 * The number of structural features of the '<em>DynamicElement</em>' class.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_ELEMENT_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.internal.blackboard.DynamicItemHandle <em>DynamicItemHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_ITEM_HANDLE = 7;

	/**
	 * The feature id for the '<em><b>NamespaceURI</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_ITEM_HANDLE__NAMESPACE_URI = 0;

	/**
	 * The feature id for the '<em><b>TypeName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_ITEM_HANDLE__TYPE_NAME = 1;

	/**
	 * The feature id for the '<em><b>Properties</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_ITEM_HANDLE__PROPERTIES = 2;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_ITEM_HANDLE__ITEM_ID = 3;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_ITEM_HANDLE__STATE_ID = 4;

	/**
	 * The number of structural features of the '<em>DynamicItemHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_ITEM_HANDLE_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.internal.blackboard.DynamicItem <em>DynamicItem</em>}' class.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_ITEM = 8;

	/**
	 * The feature id for the '<em><b>NamespaceURI</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_ITEM__NAMESPACE_URI = 0;

	/**
	 * The feature id for the '<em><b>TypeName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_ITEM__TYPE_NAME = 1;

	/**
	 * The feature id for the '<em><b>Properties</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_ITEM__PROPERTIES = 2;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_ITEM__ITEM_ID = 3;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_ITEM__STATE_ID = 4;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_ITEM__CONTEXT_ID = 5;

	/**
	 * The number of structural features of the '<em>DynamicItem</em>' class.
	 * @generated
	 * @ordered
	 */
	int DYNAMIC_ITEM_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.internal.blackboard.ArbitraryProperties <em>ArbitraryProperties</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ARBITRARY_PROPERTIES = 9;

	/**
	 * The feature id for the '<em><b>NamespaceURI</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ARBITRARY_PROPERTIES__NAMESPACE_URI = 0;

	/**
	 * The feature id for the '<em><b>TypeName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ARBITRARY_PROPERTIES__TYPE_NAME = 1;

	/**
	 * The feature id for the '<em><b>Properties</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ARBITRARY_PROPERTIES__PROPERTIES = 2;

	/**
	 * The number of structural features of the '<em>ArbitraryProperties</em>' class.
	 * @generated
	 * @ordered
	 */
	int ARBITRARY_PROPERTIES_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.internal.blackboard.UnknownProperties <em>UnknownProperties</em>}' class.
	 * @generated
	 * @ordered
	 */
	int UNKNOWN_PROPERTIES = 10;

	/**
	 * The feature id for the '<em><b>NamespaceURI</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int UNKNOWN_PROPERTIES__NAMESPACE_URI = 0;

	/**
	 * The feature id for the '<em><b>TypeName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int UNKNOWN_PROPERTIES__TYPE_NAME = 1;

	/**
	 * The feature id for the '<em><b>Properties</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int UNKNOWN_PROPERTIES__PROPERTIES = 2;

	/**
	 * The number of structural features of the '<em>UnknownProperties</em>' class.
	 * @generated
	 * @ordered
	 */
	int UNKNOWN_PROPERTIES_FEATURE_COUNT = 3;

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.migration.blackboard.IDynamicElement <em>IDynamicElementFacade</em>}'.
	 * @generated
	 */
	EClass getIDynamicElementFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.migration.blackboard.IDynamicItemHandle <em>IDynamicItemHandleFacade</em>}'.
	 * @generated
	 */
	EClass getIDynamicItemHandleFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.migration.blackboard.IDynamicItem <em>IDynamicItemFacade</em>}'.
	 * @generated
	 */
	EClass getIDynamicItemFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.migration.blackboard.IArbitraryProperties <em>IArbitraryPropertiesFacade</em>}'.
	 * @generated
	 */
	EClass getIArbitraryPropertiesFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.migration.blackboard.IUnknownProperties <em>IUnknownPropertiesFacade</em>}'.
	 * @generated
	 */
	EClass getIUnknownPropertiesFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.migration.internal.blackboard.DynamicProperty <em>DynamicProperty</em>}'.
	 * @generated
	 */
	EClass getDynamicProperty();

	/**
	 * Returns the meta object for the EAttribute '<em>name</em>'.
	 * @generated
	 */
	EAttribute getDynamicProperty_Name();

	/**
	 * Returns the meta object for the EAttribute '<em>value</em>'.
	 * @generated
	 */
	EAttribute getDynamicProperty_Value();

	/**
	 * Returns the meta object for the EReference '<em>values</em>'.
	 * @generated
	 */
	EReference getDynamicProperty_Values();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.migration.internal.blackboard.DynamicElement <em>DynamicElement</em>}'.
	 * @generated
	 */
	EClass getDynamicElement();

	/**
	 * Returns the meta object for the EAttribute '<em>namespaceURI</em>'.
	 * @generated
	 */
	EAttribute getDynamicElement_NamespaceURI();

	/**
	 * Returns the meta object for the EAttribute '<em>typeName</em>'.
	 * @generated
	 */
	EAttribute getDynamicElement_TypeName();

	/**
	 * Returns the meta object for the EReference '<em>properties</em>'.
	 * @generated
	 */
	EReference getDynamicElement_Properties();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.migration.internal.blackboard.DynamicItemHandle <em>DynamicItemHandle</em>}'.
	 * @generated
	 */
	EClass getDynamicItemHandle();

	/**
	 * Returns the meta object for the EAttribute '<em>itemId</em>'.
	 * @generated
	 */
	EAttribute getDynamicItemHandle_ItemId();

	/**
	 * Returns the meta object for the EAttribute '<em>stateId</em>'.
	 * @generated
	 */
	EAttribute getDynamicItemHandle_StateId();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.migration.internal.blackboard.DynamicItem <em>DynamicItem</em>}'.
	 * @generated
	 */
	EClass getDynamicItem();

	/**
	 * Returns the meta object for the EAttribute '<em>contextId</em>'.
	 * @generated
	 */
	EAttribute getDynamicItem_ContextId();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.migration.internal.blackboard.ArbitraryProperties <em>ArbitraryProperties</em>}'.
	 * @generated
	 */
	EClass getArbitraryProperties();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.migration.internal.blackboard.UnknownProperties <em>UnknownProperties</em>}'.
	 * @generated
	 */
	EClass getUnknownProperties();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	BlackboardFactory getBlackboardFactory();

	/**
	 * Defines literals for the meta objects that represent each class, feature and enum.
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.blackboard.IDynamicElement <em>IDynamicElementFacade</em>}' EClass.
		 * @generated
		 */
		EClass I_DYNAMIC_ELEMENT_FACADE = eINSTANCE.getIDynamicElementFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.blackboard.IDynamicItemHandle <em>IDynamicItemHandleFacade</em>}' EClass.
		 * @generated
		 */
		EClass I_DYNAMIC_ITEM_HANDLE_FACADE = eINSTANCE.getIDynamicItemHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.blackboard.IDynamicItem <em>IDynamicItemFacade</em>}' EClass.
		 * @generated
		 */
		EClass I_DYNAMIC_ITEM_FACADE = eINSTANCE.getIDynamicItemFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.blackboard.IArbitraryProperties <em>IArbitraryPropertiesFacade</em>}' EClass.
		 * @generated
		 */
		EClass I_ARBITRARY_PROPERTIES_FACADE = eINSTANCE.getIArbitraryPropertiesFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.blackboard.IUnknownProperties <em>IUnknownPropertiesFacade</em>}' EClass.
		 * @generated
		 */
		EClass I_UNKNOWN_PROPERTIES_FACADE = eINSTANCE.getIUnknownPropertiesFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.internal.blackboard.DynamicProperty <em>DynamicProperty</em>}' EClass.
		 * @generated
		 */
		EClass DYNAMIC_PROPERTY = eINSTANCE.getDynamicProperty();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>' feature.
		 * @generated
		 */
		EAttribute DYNAMIC_PROPERTY__NAME = eINSTANCE.getDynamicProperty_Name();

		/**
		 * The meta object literal for the '<em><b>Value</b></em>' feature.
		 * @generated
		 */
		EAttribute DYNAMIC_PROPERTY__VALUE = eINSTANCE.getDynamicProperty_Value();

		/**
		 * The meta object literal for the '<em><b>Values</b></em>' feature.
		 * @generated
		 */
		EReference DYNAMIC_PROPERTY__VALUES = eINSTANCE.getDynamicProperty_Values();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.internal.blackboard.DynamicElement <em>DynamicElement</em>}' EClass.
		 * @generated
		 */
		EClass DYNAMIC_ELEMENT = eINSTANCE.getDynamicElement();

		/**
		 * The meta object literal for the '<em><b>NamespaceURI</b></em>' feature.
		 * @generated
		 */
		EAttribute DYNAMIC_ELEMENT__NAMESPACE_URI = eINSTANCE.getDynamicElement_NamespaceURI();

		/**
		 * The meta object literal for the '<em><b>TypeName</b></em>' feature.
		 * @generated
		 */
		EAttribute DYNAMIC_ELEMENT__TYPE_NAME = eINSTANCE.getDynamicElement_TypeName();

		/**
		 * The meta object literal for the '<em><b>Properties</b></em>' feature.
		 * @generated
		 */
		EReference DYNAMIC_ELEMENT__PROPERTIES = eINSTANCE.getDynamicElement_Properties();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.internal.blackboard.DynamicItemHandle <em>DynamicItemHandle</em>}' EClass.
		 * @generated
		 */
		EClass DYNAMIC_ITEM_HANDLE = eINSTANCE.getDynamicItemHandle();

		/**
		 * The meta object literal for the '<em><b>ItemId</b></em>' feature.
		 * @generated
		 */
		EAttribute DYNAMIC_ITEM_HANDLE__ITEM_ID = eINSTANCE.getDynamicItemHandle_ItemId();

		/**
		 * The meta object literal for the '<em><b>StateId</b></em>' feature.
		 * @generated
		 */
		EAttribute DYNAMIC_ITEM_HANDLE__STATE_ID = eINSTANCE.getDynamicItemHandle_StateId();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.internal.blackboard.DynamicItem <em>DynamicItem</em>}' EClass.
		 * @generated
		 */
		EClass DYNAMIC_ITEM = eINSTANCE.getDynamicItem();

		/**
		 * The meta object literal for the '<em><b>ContextId</b></em>' feature.
		 * @generated
		 */
		EAttribute DYNAMIC_ITEM__CONTEXT_ID = eINSTANCE.getDynamicItem_ContextId();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.internal.blackboard.ArbitraryProperties <em>ArbitraryProperties</em>}' EClass.
		 * @generated
		 */
		EClass ARBITRARY_PROPERTIES = eINSTANCE.getArbitraryProperties();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.internal.blackboard.UnknownProperties <em>UnknownProperties</em>}' EClass.
		 * @generated
		 */
		EClass UNKNOWN_PROPERTIES = eINSTANCE.getUnknownProperties();
	}

} //BlackboardPackage
