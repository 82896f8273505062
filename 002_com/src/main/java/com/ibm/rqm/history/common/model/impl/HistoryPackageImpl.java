/*
 * Defines the Ecore metadata for a history model with four item kinds: AuditEvent, TrsChangeEvent,
 * TrsBase and TrsBasePage. Each kind is paired with a handle class and two facade interface
 * classes, and the model also has one change-event-type enum. The static init() drives the build:
 * it loads dependency packages, calls createPackageContents() to allocate classes and features by
 * ID, then initializePackageContents() to set names, supertypes, types, bounds and annotations,
 * then freezes the package and registers it under its namespace URI. The EClass fields are the
 * shared state, and each feature getter reads its feature by list position, so the creation order
 * fixes what every getter returns.
 */
package com.ibm.rqm.history.common.model.impl;

import com.ibm.rqm.history.common.IAuditEvent;
import com.ibm.rqm.history.common.IAuditEventHandle;
import com.ibm.rqm.history.common.ITrsBase;
import com.ibm.rqm.history.common.ITrsBaseHandle;
import com.ibm.rqm.history.common.ITrsBasePage;
import com.ibm.rqm.history.common.ITrsBasePageHandle;
import com.ibm.rqm.history.common.ITrsChangeEvent;
import com.ibm.rqm.history.common.ITrsChangeEventHandle;
import com.ibm.rqm.history.common.model.AuditEvent;
import com.ibm.rqm.history.common.model.AuditEventHandle;
import com.ibm.rqm.history.common.model.ChangeEventType;
import com.ibm.rqm.history.common.model.HistoryFactory;
import com.ibm.rqm.history.common.model.HistoryPackage;
import com.ibm.rqm.history.common.model.TrsBase;
import com.ibm.rqm.history.common.model.TrsBaseHandle;
import com.ibm.rqm.history.common.model.TrsBasePage;
import com.ibm.rqm.history.common.model.TrsBasePageHandle;
import com.ibm.rqm.history.common.model.TrsChangeEvent;
import com.ibm.rqm.history.common.model.TrsChangeEventHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 */
public class HistoryPackageImpl extends EPackageImpl implements HistoryPackage {
	/**
	 * Holds the metadata object for the AuditEvent class. Like every EClass field here it is null
	 * until createPackageContents() runs, so before that the class getters return null and the
	 * feature getters throw.
	 */
	private EClass auditEventEClass = null;

	private EClass auditEventHandleEClass = null;

	/**
	 * Facade classes are created as separate EClasses and are later marked as abstract interfaces
	 * bound to IAuditEventHandle and the other I-prefixed interfaces, not to generated classes.
	 */
	private EClass auditEventHandleFacadeEClass = null;

	private EClass auditEventFacadeEClass = null;

	private EClass trsChangeEventEClass = null;

	private EClass trsChangeEventHandleEClass = null;

	private EClass trsChangeEventHandleFacadeEClass = null;

	private EClass trsChangeEventFacadeEClass = null;

	/**
	 * TrsBase metadata; its two references and three attributes are created with IDs 17 to 21.
	 */
	private EClass trsBaseEClass = null;

	private EClass trsBaseHandleEClass = null;

	private EClass trsBaseHandleFacadeEClass = null;

	private EClass trsBaseFacadeEClass = null;

	private EClass trsBasePageEClass = null;

	private EClass trsBasePageHandleEClass = null;

	private EClass trsBasePageHandleFacadeEClass = null;

	private EClass trsBasePageFacadeEClass = null;

	/**
	 * The only enum in the package; it is created with ID 16, after the sixteen classes that take
	 * IDs 0 through 15.
	 */
	private EEnum changeEventTypeEEnum = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with
	 * {@link org.eclipse.emf.ecore.EPackage.Registry EPackage.Registry} by the package
	 * package URI value.
	 * <p>Note: the correct way to create the package is via the static
	 * factory method {@link #init init()}, which also performs
	 * initialization of the package, or returns the registered package,
	 * if one already exists.
	 * @see org.eclipse.emf.ecore.EPackage.Registry
	 * @see #init()
	 */
	private HistoryPackageImpl() {
		// Passes the namespace URI and the shared factory instance; getHistoryFactory() later
		// casts this factory back to HistoryFactory.
		super("com.ibm.rqm.history", HistoryFactory.eINSTANCE);
	}

	/**
	 * Static, so it guards across all instances: once set, init() no longer builds anything and
	 * only looks the package up.
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this
	 * model, after making sure the packages it depends on are loaded.
	 * <p>Invocation of this method will not affect a package that has
	 * already been initialized; the registered package is returned instead.
	 * @see #createPackageContents()
	 * @see #initializePackageContents()
	 */
	public static HistoryPackage init() {
		// Returns whatever the global registry holds under the namespace URI. This is the path for
		// every call after the first, including a call made while the first one is still loading
		// dependencies.
		if (isInited) return (HistoryPackage)EPackage.Registry.INSTANCE.getEPackage("com.ibm.rqm.history");

		// Obtain or create and register package
		HistoryPackageImpl theHistoryPackage = (HistoryPackageImpl)(EPackage.Registry.INSTANCE.get("com.ibm.rqm.history") instanceof HistoryPackageImpl ? EPackage.Registry.INSTANCE.get("com.ibm.rqm.history") : new HistoryPackageImpl());

		// Set before the dependency packages load and before this package's contents exist, so a
		// nested init() triggered during that work takes the early return above instead of
		// starting a second build.
		isInited = true;

		// Initialize simple dependencies
		VvcmodelPackage.eINSTANCE.eClass();
		// Touching eINSTANCE on this package and on the Vvcmodel package just above forces both to
		// initialize and register. initializePackageContents() relies on that when it looks them
		// up by URI. The repository package is only looked up later, not touched here.
		ProcessPackage.eINSTANCE.eClass();

		// Create package meta-data objects
		theHistoryPackage.createPackageContents();

		// Initialize created meta-data
		theHistoryPackage.initializePackageContents();

		// Mark meta-data to indicate it can't be changed
		theHistoryPackage.freeze();

		// Update the registry and return the package
		EPackage.Registry.INSTANCE.put("com.ibm.rqm.history", theHistoryPackage);
		// The put happens only after freeze(), so the registry entry is a complete, frozen
		// package. Before this the registry may hold no entry or some other object under the URI,
		// which is why the earlier lookup checked instanceof.
		return theHistoryPackage;
	}


	/**
	 * Class getters like this one return the field directly; the feature getters below index into
	 * the class's feature list instead.
	 */
	public EClass getAuditEvent() {
		return auditEventEClass;
	}

	/**
	 * Index 0 is the first feature created on auditEventEClass in createPackageContents(), the
	 * attribute with ID 17. The cast to EAttribute holds because that call was createEAttribute.
	 */
	public EAttribute getAuditEvent_Description() {
		return (EAttribute)auditEventEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Index 1 is the reference created with ID 18. If the create calls were reordered, this cast
	 * would fail with ClassCastException or return a different feature.
	 */
	public EReference getAuditEvent_EventItem() {
		return (EReference)auditEventEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getAuditEvent_EventType() {
		return (EAttribute)auditEventEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getAuditEvent_EventStateId() {
		return (EAttribute)auditEventEClass.getEStructuralFeatures().get(3);
	}

	public EReference getAuditEvent_EventConfiguration() {
		// Index 4 is the last of the five AuditEvent features, created with ID 21.
		return (EReference)auditEventEClass.getEStructuralFeatures().get(4);
	}

	public EClass getAuditEventHandle() {
		return auditEventHandleEClass;
	}

	public EClass getAuditEventHandleFacade() {
		return auditEventHandleFacadeEClass;
	}

	public EClass getAuditEventFacade() {
		return auditEventFacadeEClass;
	}

	public EClass getTrsChangeEvent() {
		return trsChangeEventEClass;
	}

	/**
	 * TrsChangeEvent features follow the same scheme: index n is the feature created with ID 17 +
	 * n. So this reference at index 0 has ID 17, and the trsType attribute at index 7 has ID 24.
	 */
	public EReference getTrsChangeEvent_EventItem() {
		return (EReference)trsChangeEventEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getTrsChangeEvent_ChangeType() {
		return (EAttribute)trsChangeEventEClass.getEStructuralFeatures().get(1);
	}

	public EReference getTrsChangeEvent_ProjectArea() {
		return (EReference)trsChangeEventEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * Index 3 is the required long order attribute, created with ID 20.
	 */
	public EAttribute getTrsChangeEvent_Order() {
		return (EAttribute)trsChangeEventEClass.getEStructuralFeatures().get(3);
	}

	public EReference getTrsChangeEvent_Configuration() {
		return (EReference)trsChangeEventEClass.getEStructuralFeatures().get(4);
	}

	public EAttribute getTrsChangeEvent_EventStateId() {
		return (EAttribute)trsChangeEventEClass.getEStructuralFeatures().get(5);
	}

	public EAttribute getTrsChangeEvent_BeforeEtag() {
		// Index 6; this long attribute is the only feature in the package given a default value,
		// "-1", in initializePackageContents().
		return (EAttribute)trsChangeEventEClass.getEStructuralFeatures().get(6);
	}

	public EAttribute getTrsChangeEvent_TrsType() {
		return (EAttribute)trsChangeEventEClass.getEStructuralFeatures().get(7);
	}

	public EClass getTrsChangeEventHandle() {
		return trsChangeEventHandleEClass;
	}

	public EClass getTrsChangeEventHandleFacade() {
		return trsChangeEventHandleFacadeEClass;
	}

	public EClass getTrsChangeEventFacade() {
		return trsChangeEventFacadeEClass;
	}

	public EClass getTrsBase() {
		return trsBaseEClass;
	}

	public EReference getTrsBase_BasePages() {
		// Index 0 of TrsBase is a many-valued reference whose element type is this package's
		// TrsBasePageHandleFacade class.
		return (EReference)trsBaseEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getTrsBase_PageSize() {
		return (EAttribute)trsBaseEClass.getEStructuralFeatures().get(1);
	}

	public EReference getTrsBase_CutoffEntry() {
		return (EReference)trsBaseEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * Index 3 is the attribute created with ID 20.
	 */
	public EAttribute getTrsBase_TotalItems() {
		return (EAttribute)trsBaseEClass.getEStructuralFeatures().get(3);
	}

	public EAttribute getTrsBase_TrsType() {
		return (EAttribute)trsBaseEClass.getEStructuralFeatures().get(4);
	}

	public EClass getTrsBaseHandle() {
		return trsBaseHandleEClass;
	}

	public EClass getTrsBaseHandleFacade() {
		return trsBaseHandleFacadeEClass;
	}

	public EClass getTrsBaseFacade() {
		return trsBaseFacadeEClass;
	}

	public EClass getTrsBasePage() {
		return trsBasePageEClass;
	}

	public EReference getTrsBasePage_Items() {
		// TrsBasePage has three features, created with IDs 17 to 19 and read here at indexes 0 to
		// 2.
		return (EReference)trsBasePageEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getTrsBasePage_ProjectAreaIds() {
		return (EAttribute)trsBasePageEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getTrsBasePage_Configurations() {
		return (EAttribute)trsBasePageEClass.getEStructuralFeatures().get(2);
	}

	public EClass getTrsBasePageHandle() {
		return trsBasePageHandleEClass;
	}

	public EClass getTrsBasePageHandleFacade() {
		return trsBasePageHandleFacadeEClass;
	}

	public EClass getTrsBasePageFacade() {
		return trsBasePageFacadeEClass;
	}

	public EEnum getChangeEventType() {
		// Null until createPackageContents() creates the enum with ID 16; its literals are added
		// in initializePackageContents().
		return changeEventTypeEEnum;
	}

	public HistoryFactory getHistoryFactory() {
		// Returns the factory that was handed to the superclass constructor, cast back to
		// HistoryFactory.
		return (HistoryFactory)getEFactoryInstance();
	}

	/**
	 * Instance flag, separate from the static isInited, so calling createPackageContents() again
	 * on the same instance does nothing.
	 */
	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.  This method is
	 * guarded to have no affect on any invocation but its first.
	 */
	public void createPackageContents() {
		// A second call returns here, keeping the existing EClass objects instead of replacing the
		// ones the getters and later initialization already hold.
		if (isCreated) return;
		isCreated = true;

		// Create classes and their features
		auditEventEClass = createEClass(0);
		// The second argument is the feature ID. For each class the IDs start at 17 and rise by
		// one in creation order, and that same order sets the list positions the feature getters
		// read.
		createEAttribute(auditEventEClass, 17);
		createEReference(auditEventEClass, 18);
		createEAttribute(auditEventEClass, 19);
		createEAttribute(auditEventEClass, 20);
		createEReference(auditEventEClass, 21);

		// Handle classes get no features of their own here; they are built up only through the
		// supertypes added in initializePackageContents().
		auditEventHandleEClass = createEClass(1);

		auditEventHandleFacadeEClass = createEClass(2);

		auditEventFacadeEClass = createEClass(3);

		// Class IDs follow a fixed cycle of four per item kind: the item class, its handle, the
		// handle facade, then the facade. So TrsChangeEvent is 4 and TrsBase is 8.
		trsChangeEventEClass = createEClass(4);
		createEReference(trsChangeEventEClass, 17);
		createEAttribute(trsChangeEventEClass, 18);
		createEReference(trsChangeEventEClass, 19);
		createEAttribute(trsChangeEventEClass, 20);
		createEReference(trsChangeEventEClass, 21);
		createEAttribute(trsChangeEventEClass, 22);
		createEAttribute(trsChangeEventEClass, 23);
		// The last of eight TrsChangeEvent features, ID 24, read back by
		// getTrsChangeEvent_TrsType() at index 7.
		createEAttribute(trsChangeEventEClass, 24);

		trsChangeEventHandleEClass = createEClass(5);

		trsChangeEventHandleFacadeEClass = createEClass(6);

		trsChangeEventFacadeEClass = createEClass(7);

		trsBaseEClass = createEClass(8);
		createEReference(trsBaseEClass, 17);
		createEAttribute(trsBaseEClass, 18);
		createEReference(trsBaseEClass, 19);
		createEAttribute(trsBaseEClass, 20);
		createEAttribute(trsBaseEClass, 21);

		trsBaseHandleEClass = createEClass(9);

		trsBaseHandleFacadeEClass = createEClass(10);

		trsBaseFacadeEClass = createEClass(11);

		trsBasePageEClass = createEClass(12);
		createEReference(trsBasePageEClass, 17);
		createEAttribute(trsBasePageEClass, 18);
		// TrsBasePage ends with two attributes, IDs 18 and 19, both later typed as UUID lists.
		createEAttribute(trsBasePageEClass, 19);

		trsBasePageHandleEClass = createEClass(13);

		trsBasePageHandleFacadeEClass = createEClass(14);

		trsBasePageFacadeEClass = createEClass(15);

		// Create enums
		changeEventTypeEEnum = createEEnum(16);
	}

	/**
	 * Separate guard for the second phase, so initialization runs once per instance even if this
	 * method is invoked directly rather than through init().
	 */
	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model.  This
	 * method is guarded to have no affect on any invocation but its first.
	 */
	public void initializePackageContents() {
		// Precondition: createPackageContents() must already have run on this instance, because
		// every step below reads the EClass fields and the feature lists it filled.
		if (isInitialized) return;
		isInitialized = true;

		// Initialize package
		setName("history");
		setNsPrefix("history");
		// The namespace URI is the same string init() uses as the registry key, so lookups by this
		// URI find this package.
		setNsURI("com.ibm.rqm.history");

		// Obtain other dependent packages
		RepositoryPackage theRepositoryPackage = (RepositoryPackage)EPackage.Registry.INSTANCE.getEPackage("com.ibm.team.repository");
		// Each lookup returns null if that package is not registered, and the supertype and type
		// steps below would then throw NullPointerException. init() loads the Vvcmodel and process
		// packages first so these lookups find them.
		VvcmodelPackage theVvcmodelPackage = (VvcmodelPackage)EPackage.Registry.INSTANCE.getEPackage("com.ibm.team.vvc");
		// Like the two lookups above, the result must be a ProcessPackage or the cast throws
		// ClassCastException.
		ProcessPackage theProcessPackage = (ProcessPackage)EPackage.Registry.INSTANCE.getEPackage("com.ibm.team.process");

		// Add supertypes
		auditEventEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
		// Each concrete item class gets three supertypes in this order: the repository SimpleItem
		// class, its own handle class and its own facade class. So an AuditEvent is also an
		// AuditEventHandle.
		auditEventEClass.getESuperTypes().add(getAuditEventHandle());
		auditEventEClass.getESuperTypes().add(getAuditEventFacade());
		// Each handle class gets two supertypes: the repository SimpleItemHandle class and its own
		// handle facade. The facade classes get none.
		auditEventHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
		auditEventHandleEClass.getESuperTypes().add(getAuditEventHandleFacade());
		trsChangeEventEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
		trsChangeEventEClass.getESuperTypes().add(getTrsChangeEventHandle());
		trsChangeEventEClass.getESuperTypes().add(getTrsChangeEventFacade());
		trsChangeEventHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
		trsChangeEventHandleEClass.getESuperTypes().add(getTrsChangeEventHandleFacade());
		trsBaseEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
		trsBaseEClass.getESuperTypes().add(getTrsBaseHandle());
		trsBaseEClass.getESuperTypes().add(getTrsBaseFacade());
		trsBaseHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
		trsBaseHandleEClass.getESuperTypes().add(getTrsBaseHandleFacade());
		trsBasePageEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
		trsBasePageEClass.getESuperTypes().add(getTrsBasePageHandle());
		trsBasePageEClass.getESuperTypes().add(getTrsBasePageFacade());
		trsBasePageHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
		trsBasePageHandleEClass.getESuperTypes().add(getTrsBasePageHandleFacade());

		// Initialize classes and features; add operations and parameters
		initEClass(auditEventEClass, AuditEvent.class, "AuditEvent", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// After the type come the name, default value, lower bound, upper bound and owning class,
		// then the flags. Here the description is an optional single string, unsettable and not an
		// ID.
		initEAttribute(getAuditEvent_Description(), ecorePackage.getEString(), "description", null, 0, 1, AuditEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// A reference to the repository's item handle facade: optional, not containment, resolving
		// proxies. The null after the type means there is no opposite reference.
		initEReference(getAuditEvent_EventItem(), theRepositoryPackage.getItemHandleFacade(), null, "eventItem", null, 0, 1, AuditEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Typed by this package's own enum, which createPackageContents() has already allocated,
		// so it can be used here before its literals are added further down.
		initEAttribute(getAuditEvent_EventType(), this.getChangeEventType(), "eventType", null, 0, 1, AuditEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Unlike the attributes before it, this UUID attribute is marked not unique.
		initEAttribute(getAuditEvent_EventStateId(), theRepositoryPackage.getUUID(), "eventStateId", null, 0, 1, AuditEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getAuditEvent_EventConfiguration(), theVvcmodelPackage.getConfigurationHandleFacade(), null, "eventConfiguration", null, 0, 1, AuditEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(auditEventHandleEClass, AuditEventHandle.class, "AuditEventHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		// Facade classes are abstract interfaces mapped to the I-prefixed interfaces rather than
		// to generated classes, so the factory creates no instances of them.
		initEClass(auditEventHandleFacadeEClass, IAuditEventHandle.class, "AuditEventHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		initEClass(auditEventFacadeEClass, IAuditEvent.class, "AuditEventFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		initEClass(trsChangeEventEClass, TrsChangeEvent.class, "TrsChangeEvent", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Lower bound 1 makes the event item required; on AuditEvent the same feature is optional
		// with lower bound 0.
		initEReference(getTrsChangeEvent_EventItem(), theRepositoryPackage.getItemHandleFacade(), null, "eventItem", null, 1, 1, TrsChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getTrsChangeEvent_ChangeType(), ecorePackage.getEInt(), "changeType", null, 1, 1, TrsChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getTrsChangeEvent_ProjectArea(), theProcessPackage.getProjectAreaHandleFacade(), null, "projectArea", null, 1, 1, TrsChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// This required long order attribute is later the only feature annotated with id true and
		// unique true.
		initEAttribute(getTrsChangeEvent_Order(), ecorePackage.getELong(), "order", null, 1, 1, TrsChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Unlike the event item and project area references, the configuration is optional.
		initEReference(getTrsChangeEvent_Configuration(), theVvcmodelPackage.getConfigurationHandleFacade(), null, "configuration", null, 0, 1, TrsChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getTrsChangeEvent_EventStateId(), theRepositoryPackage.getUUID(), "eventStateId", null, 0, 1, TrsChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// The only default literal in the package; -1 is the value the feature carries while it
		// has not been set.
		initEAttribute(getTrsChangeEvent_BeforeEtag(), ecorePackage.getELong(), "beforeEtag", "-1", 0, 1, TrsChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getTrsChangeEvent_TrsType(), ecorePackage.getEInt(), "trsType", null, 1, 1, TrsChangeEvent.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(trsChangeEventHandleEClass, TrsChangeEventHandle.class, "TrsChangeEventHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(trsChangeEventHandleFacadeEClass, ITrsChangeEventHandle.class, "TrsChangeEventHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		initEClass(trsChangeEventFacadeEClass, ITrsChangeEvent.class, "TrsChangeEventFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		initEClass(trsBaseEClass, TrsBase.class, "TrsBase", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Upper bound -1 makes the feature many-valued with no limit, so basePages is an ordered
		// list of page handle facades with no duplicates.
		initEReference(getTrsBase_BasePages(), this.getTrsBasePageHandleFacade(), null, "basePages", null, 0, -1, TrsBase.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// pageSize, totalItems and trsType on TrsBase are all required ints with lower bound 1.
		initEAttribute(getTrsBase_PageSize(), ecorePackage.getEInt(), "pageSize", null, 1, 1, TrsBase.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// A single optional reference to a change event handle facade from this same package.
		initEReference(getTrsBase_CutoffEntry(), this.getTrsChangeEventHandleFacade(), null, "cutoffEntry", null, 0, 1, TrsBase.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getTrsBase_TotalItems(), ecorePackage.getEInt(), "totalItems", null, 1, 1, TrsBase.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getTrsBase_TrsType(), ecorePackage.getEInt(), "trsType", null, 1, 1, TrsBase.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(trsBaseHandleEClass, TrsBaseHandle.class, "TrsBaseHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(trsBaseHandleFacadeEClass, ITrsBaseHandle.class, "TrsBaseHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		initEClass(trsBaseFacadeEClass, ITrsBase.class, "TrsBaseFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		initEClass(trsBasePageEClass, TrsBasePage.class, "TrsBasePage", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Many-valued and not unique, so the same item handle can appear in the list more than
		// once, unlike basePages.
		initEReference(getTrsBasePage_Items(), theRepositoryPackage.getItemHandleFacade(), null, "items", null, 0, -1, TrsBasePage.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// This attribute and the next one are unbounded lists of UUIDs that allow duplicates.
		initEAttribute(getTrsBasePage_ProjectAreaIds(), theRepositoryPackage.getUUID(), "projectAreaIds", null, 0, -1, TrsBasePage.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getTrsBasePage_Configurations(), theRepositoryPackage.getUUID(), "configurations", null, 0, -1, TrsBasePage.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(trsBasePageHandleEClass, TrsBasePageHandle.class, "TrsBasePageHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(trsBasePageHandleFacadeEClass, ITrsBasePageHandle.class, "TrsBasePageHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		initEClass(trsBasePageFacadeEClass, ITrsBasePage.class, "TrsBasePageFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		// Initialize enums and add enum literals
		initEEnum(changeEventTypeEEnum, ChangeEventType.class, "ChangeEventType");
		// The order of these calls sets the order of the enum's literal list, from OTHER first to
		// ITEM_RESTORED last.
		addEEnumLiteral(changeEventTypeEEnum, ChangeEventType.OTHER_LITERAL);
		addEEnumLiteral(changeEventTypeEEnum, ChangeEventType.ITEM_ARCHIVED_LITERAL);
		addEEnumLiteral(changeEventTypeEEnum, ChangeEventType.ITEM_DELETED_LITERAL);
		addEEnumLiteral(changeEventTypeEEnum, ChangeEventType.SIGNATURE_LITERAL);
		addEEnumLiteral(changeEventTypeEEnum, ChangeEventType.ITEM_RESTORED_LITERAL);

		// Create resource
		createResource("com.ibm.rqm.history");

		// Create annotations
		// teamPackage
		createTeamPackageAnnotations();
		// teamAttribute
		createTeamAttributeAnnotations();
		// queryableProperty
		createQueryablePropertyAnnotations();
		// teamClass
		createTeamClassAnnotations();
	}

	/**
	 * Initializes the annotations for <b>teamPackage</b>.
	 */
	protected void createTeamPackageAnnotations() {
		// The source string names the annotation. addAnnotation takes the details as alternating
		// key and value strings.
		String source = "teamPackage";		
		// Annotates the package itself, not a class or a feature.
		addAnnotation
		(this, 
		 source, 
		 new String[] {
			 "clientBasePackage", "com.ibm.rqm",
			 "clientPackageSuffix", "common.model",
			 "dbMapQueryablePropertiesOnly", "true",
			 "readAccessPolicy", "PUBLIC"
		 });
	}

	/**
	 * Initializes the annotations for <b>teamAttribute</b>.
	 */
	protected void createTeamAttributeAnnotations() {
		String source = "teamAttribute";		
		// Only some features get a teamAttribute annotation, and each carries the same four keys.
		// This description attribute is the only one given dbStringSize MEDIUM rather than SMALL.
		addAnnotation
		  (getAuditEvent_Description(), 
		   source, 
		   new String[] {
			 "belongsToHandle", "false",
			 "dbStringSize", "MEDIUM",
			 "id", "false",
			 "minRetrievalProfile", "DEFAULT"
		   });		
		addAnnotation
		  (getAuditEvent_EventItem(), 
		   source, 
		   new String[] {
			 "belongsToHandle", "false",
			 "dbStringSize", "SMALL",
			 "id", "false",
			 "minRetrievalProfile", "DEFAULT"
		   });		
		addAnnotation
		  (getAuditEvent_EventType(), 
		   source, 
		   new String[] {
			 "belongsToHandle", "false",
			 "dbStringSize", "SMALL",
			 "id", "false",
			 "minRetrievalProfile", "DEFAULT"
		   });		
		addAnnotation
		  (getTrsChangeEvent_EventItem(), 
		   source, 
		   new String[] {
			 "belongsToHandle", "false",
			 "dbStringSize", "SMALL",
			 "id", "false",
			 "minRetrievalProfile", "DEFAULT"
		   });		
		addAnnotation
		  (getTrsChangeEvent_ChangeType(), 
		   source, 
		   new String[] {
			 "belongsToHandle", "false",
			 "dbStringSize", "SMALL",
			 "id", "false",
			 "minRetrievalProfile", "DEFAULT"
		   });		
		addAnnotation
		  (getTrsChangeEvent_ProjectArea(), 
		   source, 
		   new String[] {
			 "belongsToHandle", "false",
			 "dbStringSize", "SMALL",
			 "id", "false",
			 "minRetrievalProfile", "DEFAULT"
		   });		
		// The only teamAttribute entry with id set to true.
		addAnnotation
		  (getTrsChangeEvent_Order(), 
		   source, 
		   new String[] {
			 "belongsToHandle", "false",
			 "dbStringSize", "SMALL",
			 "id", "true",
			 "minRetrievalProfile", "DEFAULT"
		   });		
		addAnnotation
		  (getTrsChangeEvent_Configuration(), 
		   source, 
		   new String[] {
			 "belongsToHandle", "false",
			 "dbStringSize", "SMALL",
			 "id", "false",
			 "minRetrievalProfile", "DEFAULT"
		   });		
		addAnnotation
		  (getTrsChangeEvent_TrsType(), 
		   source, 
		   new String[] {
			 "belongsToHandle", "false",
			 "dbStringSize", "SMALL",
			 "id", "false",
			 "minRetrievalProfile", "DEFAULT"
		   });		
		// TrsBase gets this annotation only on its trsType attribute, and no TrsBasePage feature
		// gets one.
		addAnnotation
		  (getTrsBase_TrsType(), 
		   source, 
		   new String[] {
			 "belongsToHandle", "false",
			 "dbStringSize", "SMALL",
			 "id", "false",
			 "minRetrievalProfile", "DEFAULT"
		   });
	}

	/**
	 * Initializes the annotations for <b>queryableProperty</b>.
	 */
	protected void createQueryablePropertyAnnotations() {
		// Each entry here has two keys, unique and visibility, and every entry uses visibility
		// DEFAULT.
		String source = "queryableProperty";		
		addAnnotation
		  (getAuditEvent_EventItem(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "DEFAULT"
		   });		
		addAnnotation
		  (getAuditEvent_EventType(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "DEFAULT"
		   });		
		// eventStateId and eventConfiguration are queryable on AuditEvent even though neither has
		// a teamAttribute annotation.
		addAnnotation
		  (getAuditEvent_EventStateId(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "DEFAULT"
		   });		
		addAnnotation
		  (getAuditEvent_EventConfiguration(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "DEFAULT"
		   });		
		addAnnotation
		  (getTrsChangeEvent_EventItem(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "DEFAULT"
		   });		
		addAnnotation
		  (getTrsChangeEvent_ChangeType(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "DEFAULT"
		   });		
		// The only queryable property with unique true, matching the id true entry in
		// createTeamAttributeAnnotations().
		addAnnotation
		  (getTrsChangeEvent_Order(), 
		   source, 
		   new String[] {
			 "unique", "true",
			 "visibility", "DEFAULT"
		   });		
		addAnnotation
		  (getTrsChangeEvent_Configuration(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "DEFAULT"
		   });		
		addAnnotation
		  (getTrsChangeEvent_TrsType(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "DEFAULT"
		   });		
		// Besides trsType, cutoffEntry is the only TrsBase feature listed here.
		addAnnotation
		  (getTrsBase_CutoffEntry(), 
		   source, 
		   new String[] { 
			"unique", "false",
			"visibility", "DEFAULT"
		   });		
		addAnnotation
		  (getTrsBase_TrsType(), 
		   source, 
		   new String[] {
			 "unique", "false",
			 "visibility", "DEFAULT"
		   });
	}

	/**
	 * Initializes the annotations for <b>teamClass</b>.
	 */
	protected void createTeamClassAnnotations() {
		// There are two kinds of entry. Each facade class names the class it stands for through
		// facadeForClass, and the TrsBase and TrsBasePage classes and their handles get
		// allowsStateExtensions true.
		String source = "teamClass";		
		addAnnotation
		  (auditEventHandleFacadeEClass, 
		   source, 
		   new String[] {
			 "facadeForClass", "AuditEventHandle"
		   });		
		// The facade names its class by the model name given to initEClass, not by the Java
		// interface name.
		addAnnotation
		  (auditEventFacadeEClass, 
		   source, 
		   new String[] {
			 "facadeForClass", "AuditEvent"
		   });		
		addAnnotation
		  (trsChangeEventHandleFacadeEClass, 
		   source, 
		   new String[] {
 			 "facadeForClass", "TrsChangeEventHandle"
		   });		
		addAnnotation
		  (trsChangeEventFacadeEClass, 
		   source, 
		   new String[] {
			 "facadeForClass", "TrsChangeEvent"
		   });		
		// The AuditEvent and TrsChangeEvent classes and their handles get no teamClass entry; only
		// the TrsBase and TrsBasePage pairs do.
		addAnnotation
		  (trsBaseEClass, 
		   source, 
		   new String[] { 
			"allowsStateExtensions", "true"
		   });		
		addAnnotation
		  (trsBaseHandleEClass, 
		   source, 
		   new String[] { 
			"allowsStateExtensions", "true"
		   });		
		addAnnotation
		  (trsBaseHandleFacadeEClass, 
		   source, 
		   new String[] {
			 "facadeForClass", "TrsBaseHandle"
		   });		
		addAnnotation
		  (trsBaseFacadeEClass, 
		   source, 
		   new String[] {
			 "facadeForClass", "TrsBase"
		   });		
		addAnnotation
		  (trsBasePageEClass, 
		   source, 
		   new String[] { 
			"allowsStateExtensions", "true"
		   });		
		addAnnotation
		  (trsBasePageHandleEClass, 
		   source, 
		   new String[] { 
			"allowsStateExtensions", "true"
		   });		
		addAnnotation
		  (trsBasePageHandleFacadeEClass, 
		   source, 
		   new String[] {
			 "facadeForClass", "TrsBasePageHandle"
		   });		
		// Last entry; by this point each of the eight facade EClasses has a facadeForClass
		// annotation.
		addAnnotation
		  (trsBasePageFacadeEClass, 
		   source, 
		   new String[] {
			 "facadeForClass", "TrsBasePage"
		   });
	}

} // HistoryPackageImpl
