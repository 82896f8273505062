/*
 * Builds and holds the Ecore metadata for the requirement model: the DocumentRoot,
 * ManagedRequirement and Requirement classes, the State enum and the StateObject data type that
 * wraps it. The static init method reuses a registered instance or creates one, touches the
 * packages it depends on, then calls createPackageContents to allocate classes and features and
 * initializePackageContents to name, type and bound them, and finally freezes the result. The
 * feature getters reach each feature by its position in its class's own feature list, so they
 * depend on the creation order in createPackageContents. Boolean flags make each of those three
 * steps run its body at most once.
 */
package com.ibm.rdm.requirement.impl;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.requirement.DocumentRoot;
import com.ibm.rdm.requirement.ManagedRequirement;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.RequirementFactory;
import com.ibm.rdm.requirement.RequirementPackage;
import com.ibm.rdm.requirement.State;
import com.ibm.rdm.richtext.model.RichtextPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;

/**
 * An implementation of the model <b>Package</b>.
 */
public class RequirementPackageImpl extends EPackageImpl implements
		RequirementPackage {
	/**
	 * Null until createPackageContents runs; every getter and the initialization step read these
	 * classifier fields, so they must not be called before creation.
	 */
	private EClass documentRootEClass = null;

	private EClass managedRequirementEClass = null;

	private EClass requirementEClass = null;

	private EEnum stateEEnum = null;

	private EDataType stateObjectEDataType = null;

	/**
	 * Creates an instance of the model <b>Package</b>.
	 * <p>
	 * Note: the package should be obtained via the static factory method
	 * {@link #init init()}, which also performs initialization of the
	 * package, or returns the registered package, if one already exists.
	 * @see #init()
	 */
	private RequirementPackageImpl() {
		// Private so that callers go through init; the namespace URI and the factory singleton are
		// handed to the base class, and getRequirementFactory later reads that factory back.
		super("http://galbenia.net/xmlns/alm/rm/Requirement/v0.1", RequirementFactory.eINSTANCE);
	}

	/**
	 * Static, so it guards initialization for the whole class rather than for one instance.
	 */
	private static boolean isInited = false;

	/**
	 * Creates and initializes the <b>Package</b> for this model, after
	 * initializing the packages it depends on, or returns the registered
	 * package if initialization has already been done.
	 * @see #createPackageContents()
	 * @see #initializePackageContents()
	 */
	public static RequirementPackage init() {
		// After the first call, later calls skip all setup and answer from the global package
		// registry by namespace URI.
		if (isInited)
			return (RequirementPackage) EPackage.Registry.INSTANCE
					.getEPackage("http://galbenia.net/xmlns/alm/rm/Requirement/v0.1");

		// Obtain or create package.
		RequirementPackageImpl theRequirementPackage = (RequirementPackageImpl) (EPackage.Registry.INSTANCE
				.getEPackage("http://galbenia.net/xmlns/alm/rm/Requirement/v0.1") instanceof RequirementPackageImpl
				? EPackage.Registry.INSTANCE
						.getEPackage("http://galbenia.net/xmlns/alm/rm/Requirement/v0.1")
				: new RequirementPackageImpl());

		// Set before the dependency packages are touched, so a reentrant call made while they
		// initialize takes the early return instead of building a second instance.
		isInited = true;

		// Initialize simple dependencies
		BasePackage.eINSTANCE.eClass();
		// Reading eINSTANCE forces the Base and XML type packages to load first, because
		// initializePackageContents later looks them up in the registry and casts the results.
		XMLTypePackage.eINSTANCE.eClass();

		// Create package meta-data objects
		theRequirementPackage.createPackageContents();

		// Initialize created meta-data
		theRequirementPackage.initializePackageContents();

		// Mark meta-data to indicate it can't be changed
		theRequirementPackage.freeze();

		// Creation must come before initialization, since initialization fills in the features
		// that creation allocated; freezing last marks the finished metadata as unchangeable.
		return theRequirementPackage;
	}

	public EClass getDocumentRoot() {
		return documentRootEClass;
	}

	public EAttribute getDocumentRoot_Mixed() {
		// Position 0 holds the only attribute created for DocumentRoot; positions 1 to 4 are
		// references, so reordering the create calls would make these casts fail.
		return (EAttribute) documentRootEClass.getEStructuralFeatures().get(0);
	}

	public EReference getDocumentRoot_XMLNSPrefixMap() {
		return (EReference) documentRootEClass.getEStructuralFeatures().get(1);
	}

	public EReference getDocumentRoot_XSISchemaLocation() {
		return (EReference) documentRootEClass.getEStructuralFeatures().get(2);
	}

	public EReference getDocumentRoot_ManagedRequirement() {
		return (EReference) documentRootEClass.getEStructuralFeatures().get(3);
	}

	public EReference getDocumentRoot_Requirement() {
		return (EReference) documentRootEClass.getEStructuralFeatures().get(4);
	}

	public EClass getManagedRequirement() {
		return managedRequirementEClass;
	}

	/**
	 * The five ManagedRequirement attributes sit at positions 0 to 4 in the order they are
	 * created.
	 */
	public EAttribute getManagedRequirement_DocBased() {
		return (EAttribute) managedRequirementEClass.getEStructuralFeatures()
				.get(0);
	}

	public EAttribute getManagedRequirement_LinkToReqPro() {
		return (EAttribute) managedRequirementEClass.getEStructuralFeatures()
				.get(1);
	}

	public EAttribute getManagedRequirement_ReqProId() {
		return (EAttribute) managedRequirementEClass.getEStructuralFeatures()
				.get(2);
	}

	public EAttribute getManagedRequirement_ReqProTag() {
		return (EAttribute) managedRequirementEClass.getEStructuralFeatures()
				.get(3);
	}

	public EAttribute getManagedRequirement_State() {
		return (EAttribute) managedRequirementEClass.getEStructuralFeatures()
				.get(4);
	}

	public EClass getRequirement() {
		return requirementEClass;
	}

	/**
	 * Positions 0 to 3 here are the class's own features, even though their feature ids are 8 to
	 * 11, because the local feature list does not contain inherited features.
	 */
	public EReference getRequirement_ParentRequirement() {
		return (EReference) requirementEClass.getEStructuralFeatures().get(0);
	}

	public EReference getRequirement_RelatedRequirements() {
		return (EReference) requirementEClass.getEStructuralFeatures().get(1);
	}

	public EReference getRequirement_RichTextBody() {
		return (EReference) requirementEClass.getEStructuralFeatures().get(2);
	}

	public EReference getRequirement_ManagedRequirement() {
		return (EReference) requirementEClass.getEStructuralFeatures().get(3);
	}

	public EEnum getState() {
		return stateEEnum;
	}

	public EDataType getStateObject() {
		return stateObjectEDataType;
	}

	public RequirementFactory getRequirementFactory() {
		// Casts the factory given to the constructor back to its model-specific interface.
		return (RequirementFactory) getEFactoryInstance();
	}

	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package. Has no effect if it is
	 * invoked more than once.
	 */
	public void createPackageContents() {
		// A second call returns at once, keeping the classifier fields and feature lists from
		// being rebuilt.
		if (isCreated)
			return;
		isCreated = true;

		// Create classes and their features
		documentRootEClass = createEClass(0);
		createEAttribute(documentRootEClass, 0);
		createEReference(documentRootEClass, 1);
		createEReference(documentRootEClass, 2);
		createEReference(documentRootEClass, 3);
		createEReference(documentRootEClass, 4);

		managedRequirementEClass = createEClass(1);
		createEAttribute(managedRequirementEClass, 0);
		createEAttribute(managedRequirementEClass, 1);
		createEAttribute(managedRequirementEClass, 2);
		createEAttribute(managedRequirementEClass, 3);
		createEAttribute(managedRequirementEClass, 4);

		// Feature ids continue after the features inherited from the supertype
		requirementEClass = createEClass(2);
		createEReference(requirementEClass, 8);
		createEReference(requirementEClass, 9);
		createEReference(requirementEClass, 10);
		createEReference(requirementEClass, 11);

		// Create enums
		stateEEnum = createEEnum(3);

		// Create data types
		stateObjectEDataType = createEDataType(4);
	}

	/**
	 * Separate from isCreated so that creation and initialization each keep their own run-once
	 * guard.
	 */
	private boolean isInitialized = false;

	/**
	 * Completes the initialization of the package and its meta-model. Has no
	 * effect if it is invoked more than once.
	 */
	public void initializePackageContents() {
		if (isInitialized)
			return;
		isInitialized = true;

		// Initialize package
		setName("requirement");
		setNsPrefix("requirement");
		// The same URI the constructor and init use, so registry lookups and the stored namespace
		// agree.
		setNsURI("http://galbenia.net/xmlns/alm/rm/Requirement/v0.1");

		// Obtain other dependent packages
		XMLTypePackage theXMLTypePackage = (XMLTypePackage) EPackage.Registry.INSTANCE
				.getEPackage(XMLTypePackage.eNS_URI);
		BasePackage theBasePackage = (BasePackage) EPackage.Registry.INSTANCE
				.getEPackage("http://galbenia.net/xmlns/alm/rm/Base/v0.1");
		RichtextPackage theRichtextPackage = (RichtextPackage) EPackage.Registry.INSTANCE
				.getEPackage("http://www.w3.org/TR/REC-html40");

		// Add supertypes to classes
		requirementEClass.getESuperTypes().add(theBasePackage.getArtifactRoot());

		// Initialize classes and features; add operations and parameters
		initEClass(
				documentRootEClass,
				DocumentRoot.class,
				"DocumentRoot",
				!IS_ABSTRACT,
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// A feature-map entry list with lower bound 0 and upper bound -1 (unbounded), marked not
		// unique, so the same entry may occur more than once.
		initEAttribute(
				getDocumentRoot_Mixed(),
				ecorePackage.getEFeatureMapEntry(),
				"mixed",
				null,
				0,
				-1,
				null, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Transient and composite: the prefix map is owned by the root but is not saved as
		// ordinary feature content.
		initEReference(
				getDocumentRoot_XMLNSPrefixMap(),
				ecorePackage.getEStringToStringMapEntry(),
				null,
				"xMLNSPrefixMap",
				null,
				0,
				-1,
				null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(
				getDocumentRoot_XSISchemaLocation(),
				ecorePackage.getEStringToStringMapEntry(),
				null,
				"xSISchemaLocation",
				null,
				0,
				-1,
				null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Upper bound -2 means the multiplicity is left unspecified; transient, volatile and
		// derived, so this reference keeps no storage field of its own.
		initEReference(
				getDocumentRoot_ManagedRequirement(),
				this.getManagedRequirement(),
				null,
				"managedRequirement",
				null,
				0,
				-2,
				null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(
				getDocumentRoot_Requirement(),
				this.getRequirement(),
				null,
				"requirement",
				null,
				0,
				-2,
				null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

		initEClass(managedRequirementEClass, ManagedRequirement.class,
				"ManagedRequirement", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		// The only unsettable attribute here, so an explicit false can be told apart from a value
		// that was never set.
		initEAttribute(getManagedRequirement_DocBased(), theXMLTypePackage
				.getBoolean(), "docBased", null, 0, 1, ManagedRequirement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getManagedRequirement_LinkToReqPro(), theXMLTypePackage
				.getString(), "linkToReqPro", null, 0, 1,
				ManagedRequirement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getManagedRequirement_ReqProId(), theXMLTypePackage
				.getString(), "reqProId", null, 0, 1, ManagedRequirement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getManagedRequirement_ReqProTag(), theXMLTypePackage
				.getString(), "reqProTag", null, 0, 1,
				ManagedRequirement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Defaults to the literal named NOT_MANAGED when no value is given.
		initEAttribute(getManagedRequirement_State(), this.getState(), "state",
				"NOT_MANAGED", 0, 1, ManagedRequirement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(requirementEClass, Requirement.class, "Requirement",
				!IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getRequirement_ParentRequirement(), theRichtextPackage
				.getLink(), null, "parentRequirement", null, 0, 1,
				Requirement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Unbounded and the only reference here marked not ordered, so list order carries no
		// meaning.
		initEReference(getRequirement_RelatedRequirements(),
				theRichtextPackage.getLink(), null, "relatedRequirements", null, 0,
				-1, Requirement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// Lower bound 1 makes the body a required child of every Requirement.
		initEReference(getRequirement_RichTextBody(), theRichtextPackage
				.getBody(), null, "richTextBody", null, 1, 1,
				Requirement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Contains at most one ManagedRequirement, the same class the document root can hold at
		// top level.
		initEReference(getRequirement_ManagedRequirement(),
				this.getManagedRequirement(), null, "managedRequirement",
				null, 0, 1, Requirement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// Initialize enums and add enum literals
		initEEnum(stateEEnum, State.class, "State");
		// Literals are added in this order, which fixes their order within the enum.
		addEEnumLiteral(stateEEnum, State.NOTMANAGED);
		addEEnumLiteral(stateEEnum, State.PUBLISHED);
		addEEnumLiteral(stateEEnum, State.IMPORTED);

		// Initialize data types
		initEDataType(stateObjectEDataType, State.class, "StateObject",
				IS_SERIALIZABLE, IS_GENERATED_INSTANCE_CLASS);

		// Create resource
		createResource("http://galbenia.net/xmlns/alm/rm/Requirement/v0.1");

		// Create annotations
		// http:///org/eclipse/emf/ecore/util/ExtendedMetaData
		createExtendedMetaDataAnnotations();
	}

	/**
	 * Initializes the annotations for <b>http:///org/eclipse/emf/ecore/util/ExtendedMetaData</b>.
	 */
	protected void createExtendedMetaDataAnnotations() {
		// Source key for the XML mapping annotations that drive how each class and feature is read
		// from and written to XML.
		String source = "http:///org/eclipse/emf/ecore/util/ExtendedMetaData";
		// An empty name with kind mixed marks this class as the document root, holding top-level
		// elements alongside text.
		addAnnotation(documentRootEClass, source, new String[] { "name", "",
				"kind", "mixed" });
		addAnnotation(getDocumentRoot_Mixed(), source, new String[] { "kind",
				"elementWildcard", "name", ":mixed" });
		addAnnotation(getDocumentRoot_XMLNSPrefixMap(), source, new String[] {
				"kind", "attribute", "name", "xmlns:prefix" });
		// These two references map onto the xmlns prefix declarations and the xsi schema location
		// attribute.
		addAnnotation(getDocumentRoot_XSISchemaLocation(), source, new String[] {
				"kind", "attribute", "name", "xsi:schemaLocation" });
		// Each top-level element is qualified with the package's own target namespace.
		addAnnotation(getDocumentRoot_ManagedRequirement(), source,
				new String[] { "kind", "element", "name",
						"managedRequirement", "namespace", "##targetNamespace" });
		addAnnotation(getDocumentRoot_Requirement(), source, new String[] {
				"kind", "element", "name", "requirement", "namespace",
				"##targetNamespace" });
		// Kind empty means the element carries only attributes and no child content.
		addAnnotation(managedRequirementEClass, source, new String[] { "name",
				"ManagedRequirement", "kind", "empty" });
		// Serialized as isDocBased, so the XML attribute name differs from the feature name
		// docBased.
		addAnnotation(getManagedRequirement_DocBased(), source, new String[] {
				"kind", "attribute", "name", "isDocBased", "namespace",
				"##targetNamespace" });
		addAnnotation(getManagedRequirement_LinkToReqPro(), source,
				new String[] { "kind", "attribute", "name", "linkToReqPro",
						"namespace", "##targetNamespace" });
		addAnnotation(getManagedRequirement_ReqProId(), source, new String[] {
				"kind", "attribute", "name", "reqProId", "namespace",
				"##targetNamespace" });
		addAnnotation(getManagedRequirement_ReqProTag(), source, new String[] {
				"kind", "attribute", "name", "reqProTag", "namespace",
				"##targetNamespace" });
		addAnnotation(getManagedRequirement_State(), source, new String[] {
				"kind", "attribute", "name", "state", "namespace",
				"##targetNamespace" });
		// Kind elementOnly means child elements with no mixed text between them.
		addAnnotation(requirementEClass, source, new String[] { "name",
				"Requirement", "kind", "elementOnly" });
		addAnnotation(getRequirement_ParentRequirement(), source,
				new String[] { "kind", "element", "name",
						"parentRequirement", "namespace", "##targetNamespace" });
		addAnnotation(getRequirement_RelatedRequirements(), source,
				new String[] { "kind", "element", "name",
						"relatedRequirements", "namespace", "##targetNamespace" });
		addAnnotation(getRequirement_RichTextBody(), source, new String[] {
				"kind", "element", "name", "richTextBody", "namespace",
				"##targetNamespace" });
		addAnnotation(getRequirement_ManagedRequirement(), source,
				new String[] { "kind", "element", "name",
						"managedRequirement", "namespace", "##targetNamespace" });
		addAnnotation(stateEEnum, source, new String[] { "name", "State" });
		// The object form of State, with State as its base type.
		addAnnotation(stateObjectEDataType, source, new String[] { "name",
				"State:Object", "baseType", "State" });
	}

}
