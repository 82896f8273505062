package com.ibm.rdm.ba.actor.impl;

import com.ibm.rdm.ba.actor.Actor;
import com.ibm.rdm.ba.actor.ActorFactory;
import com.ibm.rdm.ba.actor.ActorPackage;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.richtext.model.RichtextPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 * @generated
 */
public class ActorPackageImpl extends EPackageImpl implements ActorPackage {
	/**
	 * @generated
	 */
	private EClass actorEClass = null;

	/**
	 * @generated
	 */
	private ActorPackageImpl() {
		super(eNS_URI, ActorFactory.eINSTANCE);
	}

	/**
	 * @generated
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model, and for any others upon which it depends.
	 * @generated
	 */
	public static ActorPackage init() {
		if (isInited) return (ActorPackage)EPackage.Registry.INSTANCE.getEPackage(ActorPackage.eNS_URI);

		// Obtain or create and register package
		Object registeredActorPackage = EPackage.Registry.INSTANCE.get(eNS_URI);
		ActorPackageImpl theActorPackage = registeredActorPackage instanceof ActorPackageImpl ? (ActorPackageImpl)registeredActorPackage : new ActorPackageImpl();

		isInited = true;

		// Initialize simple dependencies
		BasePackage.eINSTANCE.eClass();
		RichtextPackage.eINSTANCE.eClass();

		// Create package meta-data objects
		theActorPackage.createPackageContents();

		// Initialize created meta-data
		theActorPackage.initializePackageContents();

		// Mark meta-data to indicate it can't be changed
		theActorPackage.freeze();

		// Update the registry and return the package
		EPackage.Registry.INSTANCE.put(ActorPackage.eNS_URI, theActorPackage);
		return theActorPackage;
	}

	/**
	 * @generated
	 */
	public EClass getActor() {
		return actorEClass;
	}

	/**
	 * @generated
	 */
	public EReference getActor_Details() {
		return (EReference)actorEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public ActorFactory getActorFactory() {
		return (ActorFactory)getEFactoryInstance();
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

		// Create classes and their features
		actorEClass = createEClass(ACTOR);
		createEReference(actorEClass, ACTOR__DETAILS);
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

		// Initialize package
		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		// Obtain other dependent packages
		BasePackage theBasePackage = (BasePackage)EPackage.Registry.INSTANCE.getEPackage(BasePackage.eNS_URI);
		RichtextPackage theRichtextPackage = (RichtextPackage)EPackage.Registry.INSTANCE.getEPackage(RichtextPackage.eNS_URI);

		// Add supertypes to classes
		actorEClass.getESuperTypes().add(theBasePackage.getArtifactRoot());

		// Initialize classes and features; add operations and parameters
		initEClass(actorEClass, Actor.class, "Actor", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEReference(getActor_Details(), theRichtextPackage.getBody(), null, "details", null, 0, 1, Actor.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$

		// Create resource
		createResource(eNS_URI);

		// Create annotations
		// http:///org/eclipse/emf/ecore/util/ExtendedMetaData
		createExtendedMetaDataAnnotations();
	}

	/**
	 * Initializes the annotations for <b>http:///org/eclipse/emf/ecore/util/ExtendedMetaData</b>.
	 * @generated
	 */
	protected void createExtendedMetaDataAnnotations() {
		String source = "http:///org/eclipse/emf/ecore/util/ExtendedMetaData"; //$NON-NLS-1$
		addAnnotation
		  (actorEClass,
		   source,
		   new String[] {
			 "name", "Actor", //$NON-NLS-1$ //$NON-NLS-2$
			 "kind", "elementOnly" //$NON-NLS-1$ //$NON-NLS-2$
		   });
		addAnnotation
		  (getActor_Details(),
		   source,
		   new String[] {
			 "kind", "element", //$NON-NLS-1$ //$NON-NLS-2$
			 "name", "details", //$NON-NLS-1$ //$NON-NLS-2$
			 "namespace", "##targetNamespace" //$NON-NLS-1$ //$NON-NLS-2$
		   });
	}

} //ActorPackageImpl
