package com.ibm.team.repository.migration.internal.blackboard.impl;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.migration.blackboard.IArbitraryProperties;
import com.ibm.team.repository.migration.blackboard.IDynamicElement;
import com.ibm.team.repository.migration.blackboard.IDynamicItem;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.migration.internal.blackboard.ArbitraryProperties;
import com.ibm.team.repository.migration.internal.blackboard.BlackboardFactory;
import com.ibm.team.repository.migration.internal.blackboard.BlackboardPackage;
import com.ibm.team.repository.migration.internal.blackboard.DynamicElement;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItem;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.DynamicProperty;
import com.ibm.team.repository.migration.internal.blackboard.UnknownProperties;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 * @generated
 */
public class BlackboardPackageImpl extends EPackageImpl implements BlackboardPackage {
	/**
	 * @generated
	 */
	private EClass idynamicelementfacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass idynamicitemhandlefacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass idynamicitemfacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass iarbitrarypropertiesfacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass iunknownpropertiesfacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass dynamicPropertyEClass = null;

	/**
	 * @generated
	 */
	private EClass dynamicElementEClass = null;

	/**
	 * @generated
	 */
	private EClass dynamicItemHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass dynamicItemEClass = null;

	/**
	 * @generated
	 */
	private EClass arbitraryPropertiesEClass = null;

	/**
	 * @generated
	 */
	private EClass unknownPropertiesEClass = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with the package registry.
	 * @generated
	 */
	private BlackboardPackageImpl() {
		super(eNS_URI, BlackboardFactory.eINSTANCE);
	}

	/**
	 * @generated
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model.
	 * @generated
	 */
	public static BlackboardPackage init() {
		if (isInited) return (BlackboardPackage)EPackage.Registry.INSTANCE.getEPackage(BlackboardPackage.eNS_URI);

		BlackboardPackageImpl theBlackboardPackage = (BlackboardPackageImpl)(EPackage.Registry.INSTANCE.get(eNS_URI) instanceof BlackboardPackageImpl ? EPackage.Registry.INSTANCE.get(eNS_URI) : new BlackboardPackageImpl());

		isInited = true;

		theBlackboardPackage.createPackageContents();
		theBlackboardPackage.initializePackageContents();
		theBlackboardPackage.freeze();

		EPackage.Registry.INSTANCE.put(BlackboardPackage.eNS_URI, theBlackboardPackage);
		return theBlackboardPackage;
	}

	/**
	 * @generated
	 */
	public EClass getIDynamicElementFacade() {
		return idynamicelementfacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getIDynamicItemHandleFacade() {
		return idynamicitemhandlefacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getIDynamicItemFacade() {
		return idynamicitemfacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getIArbitraryPropertiesFacade() {
		return iarbitrarypropertiesfacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getIUnknownPropertiesFacade() {
		return iunknownpropertiesfacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getDynamicProperty() {
		return dynamicPropertyEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getDynamicProperty_Name() {
		return (EAttribute)dynamicPropertyEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getDynamicProperty_Value() {
		return (EAttribute)dynamicPropertyEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EReference getDynamicProperty_Values() {
		return (EReference)dynamicPropertyEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EClass getDynamicElement() {
		return dynamicElementEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getDynamicElement_NamespaceURI() {
		return (EAttribute)dynamicElementEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getDynamicElement_TypeName() {
		return (EAttribute)dynamicElementEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EReference getDynamicElement_Properties() {
		return (EReference)dynamicElementEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EClass getDynamicItemHandle() {
		return dynamicItemHandleEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getDynamicItemHandle_ItemId() {
		return (EAttribute)dynamicItemHandleEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getDynamicItemHandle_StateId() {
		return (EAttribute)dynamicItemHandleEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getDynamicItem() {
		return dynamicItemEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getDynamicItem_ContextId() {
		return (EAttribute)dynamicItemEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getArbitraryProperties() {
		return arbitraryPropertiesEClass;
	}

	/**
	 * @generated
	 */
	public EClass getUnknownProperties() {
		return unknownPropertiesEClass;
	}

	/**
	 * @generated
	 */
	public BlackboardFactory getBlackboardFactory() {
		return (BlackboardFactory)getEFactoryInstance();
	}

	/**
	 * @generated
	 */
	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.
	 * @generated
	 */
	public void createPackageContents() {
		if (isCreated) return;
		isCreated = true;

		idynamicelementfacadeEClass = createEClass(I_DYNAMIC_ELEMENT_FACADE);
		idynamicitemhandlefacadeEClass = createEClass(I_DYNAMIC_ITEM_HANDLE_FACADE);
		idynamicitemfacadeEClass = createEClass(I_DYNAMIC_ITEM_FACADE);
		iarbitrarypropertiesfacadeEClass = createEClass(I_ARBITRARY_PROPERTIES_FACADE);
		iunknownpropertiesfacadeEClass = createEClass(I_UNKNOWN_PROPERTIES_FACADE);
		dynamicPropertyEClass = createEClass(DYNAMIC_PROPERTY);
		createEAttribute(dynamicPropertyEClass, DYNAMIC_PROPERTY__NAME);
		createEAttribute(dynamicPropertyEClass, DYNAMIC_PROPERTY__VALUE);
		createEReference(dynamicPropertyEClass, DYNAMIC_PROPERTY__VALUES);
		dynamicElementEClass = createEClass(DYNAMIC_ELEMENT);
		createEAttribute(dynamicElementEClass, DYNAMIC_ELEMENT__NAMESPACE_URI);
		createEAttribute(dynamicElementEClass, DYNAMIC_ELEMENT__TYPE_NAME);
		createEReference(dynamicElementEClass, DYNAMIC_ELEMENT__PROPERTIES);
		dynamicItemHandleEClass = createEClass(DYNAMIC_ITEM_HANDLE);
		createEAttribute(dynamicItemHandleEClass, DYNAMIC_ITEM_HANDLE__ITEM_ID);
		createEAttribute(dynamicItemHandleEClass, DYNAMIC_ITEM_HANDLE__STATE_ID);
		dynamicItemEClass = createEClass(DYNAMIC_ITEM);
		createEAttribute(dynamicItemEClass, DYNAMIC_ITEM__CONTEXT_ID);
		arbitraryPropertiesEClass = createEClass(ARBITRARY_PROPERTIES);
		unknownPropertiesEClass = createEClass(UNKNOWN_PROPERTIES);
	}

	/**
	 * @generated
	 */
	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model.
	 * @generated
	 */
	public void initializePackageContents() {
		if (isInitialized) return;
		isInitialized = true;

		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		// Obtain other dependent packages
		RepositoryPackage theRepositoryPackage = (RepositoryPackage)EPackage.Registry.INSTANCE.getEPackage(RepositoryPackage.eNS_URI);

		dynamicElementEClass.getESuperTypes().add(this.getIDynamicElementFacade());
		dynamicItemHandleEClass.getESuperTypes().add(this.getDynamicElement());
		dynamicItemHandleEClass.getESuperTypes().add(this.getIDynamicItemHandleFacade());
		dynamicItemEClass.getESuperTypes().add(this.getDynamicItemHandle());
		dynamicItemEClass.getESuperTypes().add(this.getIDynamicItemFacade());
		arbitraryPropertiesEClass.getESuperTypes().add(this.getDynamicElement());
		arbitraryPropertiesEClass.getESuperTypes().add(this.getIArbitraryPropertiesFacade());
		unknownPropertiesEClass.getESuperTypes().add(this.getArbitraryProperties());
		unknownPropertiesEClass.getESuperTypes().add(this.getIUnknownPropertiesFacade());

		initEClass(idynamicelementfacadeEClass, IDynamicElement.class, "IDynamicElementFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(idynamicitemhandlefacadeEClass, IDynamicItemHandle.class, "IDynamicItemHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(idynamicitemfacadeEClass, IDynamicItem.class, "IDynamicItemFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(iarbitrarypropertiesfacadeEClass, IArbitraryProperties.class, "IArbitraryPropertiesFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(iunknownpropertiesfacadeEClass, IUnknownProperties.class, "IUnknownPropertiesFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(dynamicPropertyEClass, DynamicProperty.class, "DynamicProperty", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDynamicProperty_Name(), ecorePackage.getEString(), "name", null, 0, 1, DynamicProperty.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDynamicProperty_Value(), ecorePackage.getEString(), "value", null, 0, 1, DynamicProperty.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDynamicProperty_Values(), ecorePackage.getEObject(), null, "values", null, 0, -1, DynamicProperty.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(dynamicElementEClass, DynamicElement.class, "DynamicElement", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDynamicElement_NamespaceURI(), ecorePackage.getEString(), "namespaceURI", null, 0, 1, DynamicElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDynamicElement_TypeName(), ecorePackage.getEString(), "typeName", null, 0, 1, DynamicElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDynamicElement_Properties(), this.getDynamicProperty(), null, "properties", null, 0, -1, DynamicElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(dynamicItemHandleEClass, DynamicItemHandle.class, "DynamicItemHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDynamicItemHandle_ItemId(), theRepositoryPackage.getUUID(), "itemId", null, 0, 1, DynamicItemHandle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDynamicItemHandle_StateId(), theRepositoryPackage.getUUID(), "stateId", null, 0, 1, DynamicItemHandle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(dynamicItemEClass, DynamicItem.class, "DynamicItem", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDynamicItem_ContextId(), theRepositoryPackage.getUUID(), "contextId", null, 0, 1, DynamicItem.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(arbitraryPropertiesEClass, ArbitraryProperties.class, "ArbitraryProperties", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(unknownPropertiesEClass, UnknownProperties.class, "UnknownProperties", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		createResource(eNS_URI);
	}

} //BlackboardPackageImpl
