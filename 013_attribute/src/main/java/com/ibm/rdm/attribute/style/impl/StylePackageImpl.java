/*
 * Builds and registers the Ecore metamodel for the style model: seven classes with their
 * attributes and references, one enum, one data type, and the ExtendedMetaData annotations that
 * map them to XML elements and attributes. Callers go through init(), which reuses or creates the
 * single registered instance and loads the base and XML type packages. It then runs two phases for
 * this package and the attribute package: createPackageContents makes bare classes and features,
 * and initializePackageContents wires supertypes, types, bounds, opposites and annotations. The
 * feature getters read each class's own feature list by position, so they depend on the order in
 * which createPackageContents adds features.
 */
package com.ibm.rdm.attribute.style.impl;

import com.ibm.rdm.attribute.AttributePackage;
import com.ibm.rdm.attribute.impl.AttributePackageImpl;
import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.attribute.style.BaseAttributeStyle;
import com.ibm.rdm.attribute.style.DocumentRoot;
import com.ibm.rdm.attribute.style.EnumerationAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationLiteralStyle;
import com.ibm.rdm.attribute.style.StyleFactory;
import com.ibm.rdm.attribute.style.StylePackage;
import com.ibm.rdm.attribute.style.ValidContentType;
import com.ibm.rdm.base.BasePackage;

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
public class StylePackageImpl extends EPackageImpl implements StylePackage {
	/**
	 * Filled by createPackageContents; this and the other classifier fields stay null until then,
	 * so the getters return null if called earlier.
	 */
	private EClass attributeGroupStyleEClass = null;

	private EClass attributeStyleEClass = null;

	private EClass baseAttributeStyleEClass = null;

	private EClass documentRootEClass = null;

	private EClass enumerationAttributeStyleEClass = null;

	private EClass enumerationLiteralStyleEClass = null;

	private EClass validContentTypeEClass = null;

	/**
	 * Enum classifier whose literals are added in initializePackageContents from the AttributeType
	 * constants.
	 */
	private EEnum attributeTypeEEnum = null;

	/**
	 * Data type with AttributeType as its instance class, annotated as having the enum as its base
	 * type.
	 */
	private EDataType attributeTypeObjectEDataType = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with
	 * {@link org.eclipse.emf.ecore.EPackage.Registry EPackage.Registry} by the package
	 * package URI value.
	 * <p>Note: the correct way to create the package is via the static
	 * factory method {@link #init init()}, which also performs
	 * initialization of the package, or returns the registered package,
	 * if one already exists.
	 * @see org.eclipse.emf.ecore.EPackage.Registry
	 * @see com.ibm.rdm.attribute.style.StylePackage#eNS_URI
	 * @see #init()
	 */
	private StylePackageImpl() {
		// The factory given here is what getEFactoryInstance returns, which is why getStyleFactory
		// can cast it back to StyleFactory.
		super(eNS_URI, StyleFactory.eINSTANCE);
	}

	/**
	 * Static, so it holds for the whole class and not per instance; once set, every later init
	 * call returns the registry entry instead of building anything.
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this
	 * model, and for any others upon which it depends.  Simple
	 * dependencies are satisfied by calling this method on all
	 * dependent packages before doing anything else.  This method drives
	 * initialization for interdependent packages directly, in parallel
	 * with this package, itself.
	 * <p>Of this package and its interdependencies, all packages which
	 * have not yet been registered by their URI values are first created
	 * and registered.  The packages are then initialized in two steps:
	 * meta-model objects for all of the packages are created before any
	 * are initialized, since one package's meta-model objects may refer to
	 * those of another.
	 * <p>Invocation of this method will not affect any packages that have
	 * already been initialized.
	 * @see #eNS_URI
	 * @see #createPackageContents()
	 * @see #initializePackageContents()
	 */
	public static StylePackage init() {
		// Returns the registry lookup rather than a field, so the result is whatever instance is
		// registered under eNS_URI at that moment.
		if (isInited) return (StylePackage)EPackage.Registry.INSTANCE.getEPackage(StylePackage.eNS_URI);

		// Obtain or create and register package
		StylePackageImpl theStylePackage = (StylePackageImpl)(EPackage.Registry.INSTANCE.getEPackage(StylePackage.eNS_URI) instanceof StylePackageImpl ? EPackage.Registry.INSTANCE.getEPackage(StylePackage.eNS_URI) : new StylePackageImpl());

		// Set after the instance exists but before any contents are built, so an init call made
		// while the dependent packages load returns this partly built instance instead of starting
		// a second build.
		isInited = true;

		// Obtain or create and register interdependencies
		BasePackage.eINSTANCE.eClass();
		// Calling eClass() on each eINSTANCE forces that package to load and register; the XML
		// type package has to be registered here because initializePackageContents looks it up
		// from the registry.
		XMLTypePackage.eINSTANCE.eClass();
		// Reuses a registered AttributePackageImpl when there is one, otherwise takes
		// AttributePackage.eINSTANCE; the cast to the impl class is what lets this method drive
		// that package's two phases directly.
		AttributePackageImpl theAttributePackage = (AttributePackageImpl)(EPackage.Registry.INSTANCE.getEPackage(AttributePackage.eNS_URI) instanceof AttributePackageImpl ? EPackage.Registry.INSTANCE.getEPackage(AttributePackage.eNS_URI) : AttributePackage.eINSTANCE);

		// Create package meta-data objects
		theStylePackage.createPackageContents();
		// Both create phases run before either initialize phase, so each package's initialization
		// can look up classes of the other that already exist.
		theAttributePackage.createPackageContents();

		// Initialize created meta-data
		theStylePackage.initializePackageContents();
		// Both phases are guarded by instance flags, so if the attribute package already ran them
		// these calls return at once.
		theAttributePackage.initializePackageContents();

		// Mark meta-data to indicate it can't be changed
		theStylePackage.freeze();

		// freeze is called only on this package here; the attribute package is left as its own
		// code leaves it.
		return theStylePackage;
	}

	/**
	 * This getter and the other classifier getters return the field set in createPackageContents,
	 * so they return null before that method has run.
	 */
	public EClass getAttributeGroupStyle() {
		return attributeGroupStyleEClass;
	}

	public EReference getAttributeGroupStyle_ValidContentTypes() {
		// getEStructuralFeatures lists only the features declared on this class, not those
		// inherited from BaseAttributeStyle, so index 0 is the first createEReference call for
		// this class.
		return (EReference)attributeGroupStyleEClass.getEStructuralFeatures().get(0);
	}

	public EReference getAttributeGroupStyle_AttributeStyles() {
		// Index 1 is the second feature created for AttributeGroupStyle; the cast is correct only
		// while that call stays a createEReference.
		return (EReference)attributeGroupStyleEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getAttributeGroupStyle_Namespace() {
		// Index 2 is the third feature created, the only attribute declared on this class.
		return (EAttribute)attributeGroupStyleEClass.getEStructuralFeatures().get(2);
	}

	public EClass getAttributeStyle() {
		return attributeStyleEClass;
	}

	public EAttribute getAttributeStyle_CollectionQuery() {
		// AttributeStyle's own features run 0 to 4 in creation order: four attributes, then the
		// group reference last.
		return (EAttribute)attributeStyleEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getAttributeStyle_DefaultValue() {
		return (EAttribute)attributeStyleEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getAttributeStyle_Required() {
		return (EAttribute)attributeStyleEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getAttributeStyle_Type() {
		// Index 3 is the enum-typed attribute; its type and default are set later in
		// initializePackageContents.
		return (EAttribute)attributeStyleEClass.getEStructuralFeatures().get(3);
	}

	public EReference getAttributeStyle_Group() {
		// Index 4 is the reference back to the owning group, the opposite of
		// getAttributeGroupStyle_AttributeStyles.
		return (EReference)attributeStyleEClass.getEStructuralFeatures().get(4);
	}

	public EClass getBaseAttributeStyle() {
		return baseAttributeStyleEClass;
	}

	public EAttribute getBaseAttributeStyle_Description() {
		// BaseAttributeStyle declares three attributes, indices 0 to 2, which its subclasses
		// inherit but do not hold in their own lists.
		return (EAttribute)baseAttributeStyleEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getBaseAttributeStyle_DisplayName() {
		return (EAttribute)baseAttributeStyleEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getBaseAttributeStyle_Id() {
		return (EAttribute)baseAttributeStyleEClass.getEStructuralFeatures().get(2);
	}

	public EClass getDocumentRoot() {
		return documentRootEClass;
	}

	public EAttribute getDocumentRoot_Mixed() {
		// DocumentRoot's features are indexed 0 to 7 in creation order: mixed content first, then
		// the two map references, then one reference per top-level element.
		return (EAttribute)documentRootEClass.getEStructuralFeatures().get(0);
	}

	public EReference getDocumentRoot_XMLNSPrefixMap() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(1);
	}

	public EReference getDocumentRoot_XSISchemaLocation() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(2);
	}

	public EReference getDocumentRoot_AttributeGroupStyle() {
		// Indices 3 to 7 follow the element references in the same order as createPackageContents
		// creates them.
		return (EReference)documentRootEClass.getEStructuralFeatures().get(3);
	}

	public EReference getDocumentRoot_AttributeStyle() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(4);
	}

	public EReference getDocumentRoot_EnumerationAttributeStyle() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(5);
	}

	public EReference getDocumentRoot_EnumerationLiteralStyle() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(6);
	}

	public EReference getDocumentRoot_ValidContentType() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(7);
	}

	public EClass getEnumerationAttributeStyle() {
		return enumerationAttributeStyleEClass;
	}

	public EReference getEnumerationAttributeStyle_Literals() {
		// Index 0 is the containment list of literals, the opposite of
		// getEnumerationLiteralStyle_Enumeration.
		return (EReference)enumerationAttributeStyleEClass.getEStructuralFeatures().get(0);
	}

	public EReference getEnumerationAttributeStyle_Default() {
		// Index 1 is the non-containment reference to one of the literals.
		return (EReference)enumerationAttributeStyleEClass.getEStructuralFeatures().get(1);
	}

	public EClass getEnumerationLiteralStyle() {
		return enumerationLiteralStyleEClass;
	}

	public EAttribute getEnumerationLiteralStyle_DisplayName() {
		// EnumerationLiteralStyle has no supertype, so its own list holds displayName and id
		// itself at indices 0 and 1.
		return (EAttribute)enumerationLiteralStyleEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getEnumerationLiteralStyle_Id() {
		return (EAttribute)enumerationLiteralStyleEClass.getEStructuralFeatures().get(1);
	}

	public EReference getEnumerationLiteralStyle_Enumeration() {
		// Index 2 is the reference back to the owning enumeration style.
		return (EReference)enumerationLiteralStyleEClass.getEStructuralFeatures().get(2);
	}

	public EClass getValidContentType() {
		return validContentTypeEClass;
	}

	public EAttribute getValidContentType_Default() {
		// ValidContentType has two attributes: default at 0 and name at 1.
		return (EAttribute)validContentTypeEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getValidContentType_Name() {
		return (EAttribute)validContentTypeEClass.getEStructuralFeatures().get(1);
	}

	public EEnum getAttributeType() {
		return attributeTypeEEnum;
	}

	public EDataType getAttributeTypeObject() {
		// Classifier set up as the object form of the AttributeType enum.
		return attributeTypeObjectEDataType;
	}

	public StyleFactory getStyleFactory() {
		// Casts the factory passed to the constructor; works only while that factory is a
		// StyleFactory.
		return (StyleFactory)getEFactoryInstance();
	}

	/**
	 * Per-instance guard, unlike the static isInited, so each package object builds its contents
	 * once.
	 */
	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.  This method is
	 * guarded to have no affect on any invocation but its first.
	 */
	public void createPackageContents() {
		// Returns early on repeat calls, such as when init and another package's setup both drive
		// this instance.
		if (isCreated) return;
		isCreated = true;

		// Create classes and their features
		attributeGroupStyleEClass = createEClass(ATTRIBUTE_GROUP_STYLE);
		// Features are appended in call order, and the getters read them back by that position, so
		// reordering these calls means changing the getter indices too.
		createEReference(attributeGroupStyleEClass, ATTRIBUTE_GROUP_STYLE__VALID_CONTENT_TYPES);
		createEReference(attributeGroupStyleEClass, ATTRIBUTE_GROUP_STYLE__ATTRIBUTE_STYLES);
		createEAttribute(attributeGroupStyleEClass, ATTRIBUTE_GROUP_STYLE__NAMESPACE);

		// The group reference made here has no type or opposite yet; those are assigned in
		// initializePackageContents once every class exists.
		attributeStyleEClass = createEClass(ATTRIBUTE_STYLE);
		createEAttribute(attributeStyleEClass, ATTRIBUTE_STYLE__COLLECTION_QUERY);
		createEAttribute(attributeStyleEClass, ATTRIBUTE_STYLE__DEFAULT_VALUE);
		createEAttribute(attributeStyleEClass, ATTRIBUTE_STYLE__REQUIRED);
		createEAttribute(attributeStyleEClass, ATTRIBUTE_STYLE__TYPE);
		createEReference(attributeStyleEClass, ATTRIBUTE_STYLE__GROUP);

		// Created after the classes that extend it, which works because supertypes are attached
		// only in the initialize phase.
		baseAttributeStyleEClass = createEClass(BASE_ATTRIBUTE_STYLE);
		createEAttribute(baseAttributeStyleEClass, BASE_ATTRIBUTE_STYLE__DESCRIPTION);
		createEAttribute(baseAttributeStyleEClass, BASE_ATTRIBUTE_STYLE__DISPLAY_NAME);
		createEAttribute(baseAttributeStyleEClass, BASE_ATTRIBUTE_STYLE__ID);

		// DocumentRoot collects the mixed content, namespace maps and one reference per top-level
		// element.
		documentRootEClass = createEClass(DOCUMENT_ROOT);
		// Mixed content is created first, so it takes index 0 in the getters.
		createEAttribute(documentRootEClass, DOCUMENT_ROOT__MIXED);
		createEReference(documentRootEClass, DOCUMENT_ROOT__XMLNS_PREFIX_MAP);
		createEReference(documentRootEClass, DOCUMENT_ROOT__XSI_SCHEMA_LOCATION);
		createEReference(documentRootEClass, DOCUMENT_ROOT__ATTRIBUTE_GROUP_STYLE);
		createEReference(documentRootEClass, DOCUMENT_ROOT__ATTRIBUTE_STYLE);
		createEReference(documentRootEClass, DOCUMENT_ROOT__ENUMERATION_ATTRIBUTE_STYLE);
		createEReference(documentRootEClass, DOCUMENT_ROOT__ENUMERATION_LITERAL_STYLE);
		createEReference(documentRootEClass, DOCUMENT_ROOT__VALID_CONTENT_TYPE);

		// Its two references are indices 0 and 1; the features it inherits from AttributeStyle are
		// not in this list.
		enumerationAttributeStyleEClass = createEClass(ENUMERATION_ATTRIBUTE_STYLE);
		createEReference(enumerationAttributeStyleEClass, ENUMERATION_ATTRIBUTE_STYLE__LITERALS);
		createEReference(enumerationAttributeStyleEClass, ENUMERATION_ATTRIBUTE_STYLE__DEFAULT);

		// The displayName and id attributes come before the enumeration back-reference, matching
		// the getter indices 0, 1 and 2.
		enumerationLiteralStyleEClass = createEClass(ENUMERATION_LITERAL_STYLE);
		createEAttribute(enumerationLiteralStyleEClass, ENUMERATION_LITERAL_STYLE__DISPLAY_NAME);
		createEAttribute(enumerationLiteralStyleEClass, ENUMERATION_LITERAL_STYLE__ID);
		createEReference(enumerationLiteralStyleEClass, ENUMERATION_LITERAL_STYLE__ENUMERATION);

		// Both features are attributes, created default first and name second.
		validContentTypeEClass = createEClass(VALID_CONTENT_TYPE);
		createEAttribute(validContentTypeEClass, VALID_CONTENT_TYPE__DEFAULT);
		createEAttribute(validContentTypeEClass, VALID_CONTENT_TYPE__NAME);

		// Create enums
		attributeTypeEEnum = createEEnum(ATTRIBUTE_TYPE);

		// Create data types
		attributeTypeObjectEDataType = createEDataType(ATTRIBUTE_TYPE_OBJECT);
	}

	/**
	 * Per-instance guard for the second phase, separate from isCreated, so each phase runs at most
	 * once on its own.
	 */
	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model.  This
	 * method is guarded to have no affect on any invocation but its first.
	 */
	public void initializePackageContents() {
		// Repeat calls return at once, leaving the first initialization in place.
		if (isInitialized) return;
		isInitialized = true;

		// Initialize package
		setName(eNAME);
		// Name, prefix and URI are set here from the interface constants.
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		// Obtain other dependent packages
		XMLTypePackage theXMLTypePackage = (XMLTypePackage)EPackage.Registry.INSTANCE.getEPackage(XMLTypePackage.eNS_URI);

		// Add supertypes to classes
		attributeGroupStyleEClass.getESuperTypes().add(this.getBaseAttributeStyle());
		// AttributeGroupStyle and AttributeStyle both extend BaseAttributeStyle, and
		// EnumerationAttributeStyle extends AttributeStyle, so it gets description, displayName,
		// id and the five AttributeStyle features.
		attributeStyleEClass.getESuperTypes().add(this.getBaseAttributeStyle());
		enumerationAttributeStyleEClass.getESuperTypes().add(this.getAttributeStyle());

		// Initialize classes, features, and operations; add parameters
		initEClass(attributeGroupStyleEClass, AttributeGroupStyle.class, "AttributeGroupStyle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Containment list with bounds 0 to -1, meaning any number, and no opposite.
		initEReference(getAttributeGroupStyle_ValidContentTypes(), this.getValidContentType(), null, "validContentTypes", null, 0, -1, AttributeGroupStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Containment with opposite group: adding a style to this list makes the group its
		// container and sets the style's group to it.
		initEReference(getAttributeGroupStyle_AttributeStyles(), this.getAttributeStyle(), this.getAttributeStyle_Group(), "attributeStyles", null, 0, -1, AttributeGroupStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Single optional namespace, typed as an XML anyURI.
		initEAttribute(getAttributeGroupStyle_Namespace(), theXMLTypePackage.getAnyURI(), "namespace", null, 0, 1, AttributeGroupStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(attributeStyleEClass, AttributeStyle.class, "AttributeStyle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getAttributeStyle_CollectionQuery(), theXMLTypePackage.getString(), "collectionQuery", null, 0, 1, AttributeStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAttributeStyle_DefaultValue(), theXMLTypePackage.getString(), "defaultValue", null, 0, 1, AttributeStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Unsettable, so an unset required flag can be told apart from one set to false.
		initEAttribute(getAttributeStyle_Required(), theXMLTypePackage.getBoolean(), "required", null, 0, 1, AttributeStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// The only attribute here with lower bound 1; it is unsettable and carries the default
		// literal string "Enum".
		initEAttribute(getAttributeStyle_Type(), this.getAttributeType(), "type", "Enum", 1, 1, AttributeStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Transient and non-containment: the container side of the attributeStyles containment, so
		// it is not saved and follows that list.
		initEReference(getAttributeStyle_Group(), this.getAttributeGroupStyle(), this.getAttributeGroupStyle_AttributeStyles(), "group", null, 0, 1, AttributeStyle.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// Marked abstract, so it exists only as the shared supertype.
		initEClass(baseAttributeStyleEClass, BaseAttributeStyle.class, "BaseAttributeStyle", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getBaseAttributeStyle_Description(), theXMLTypePackage.getString(), "description", null, 0, 1, BaseAttributeStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getBaseAttributeStyle_DisplayName(), theXMLTypePackage.getString(), "displayName", null, 0, 1, BaseAttributeStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Typed as an XML ID and flagged IS_ID, so this attribute serves as the object's
		// identifier.
		initEAttribute(getBaseAttributeStyle_Id(), theXMLTypePackage.getID(), "id", null, 0, 1, BaseAttributeStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(documentRootEClass, DocumentRoot.class, "DocumentRoot", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Feature-map attribute with no containing class; it is not unique, so the same entry can
		// occur more than once.
		initEAttribute(getDocumentRoot_Mixed(), ecorePackage.getEFeatureMapEntry(), "mixed", null, 0, -1, null, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Transient string-to-string map entries, so these references are not saved as ordinary
		// features.
		initEReference(getDocumentRoot_XMLNSPrefixMap(), ecorePackage.getEStringToStringMapEntry(), null, "xMLNSPrefixMap", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_XSISchemaLocation(), ecorePackage.getEStringToStringMapEntry(), null, "xSISchemaLocation", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Upper bound -2 is the unspecified multiplicity; these element references are transient,
		// volatile and derived, so their values are computed rather than stored.
		initEReference(getDocumentRoot_AttributeGroupStyle(), this.getAttributeGroupStyle(), null, "attributeGroupStyle", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_AttributeStyle(), this.getAttributeStyle(), null, "attributeStyle", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_EnumerationAttributeStyle(), this.getEnumerationAttributeStyle(), null, "enumerationAttributeStyle", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_EnumerationLiteralStyle(), this.getEnumerationLiteralStyle(), null, "enumerationLiteralStyle", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_ValidContentType(), this.getValidContentType(), null, "validContentType", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

		initEClass(enumerationAttributeStyleEClass, EnumerationAttributeStyle.class, "EnumerationAttributeStyle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Lower bound 1 requires at least one literal; the opposite enumeration points each
		// literal back at its owner.
		initEReference(getEnumerationAttributeStyle_Literals(), this.getEnumerationLiteralStyle(), this.getEnumerationLiteralStyle_Enumeration(), "literals", null, 1, -1, EnumerationAttributeStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Non-containment, so the default must be a literal held elsewhere, normally in this
		// style's literals list.
		initEReference(getEnumerationAttributeStyle_Default(), this.getEnumerationLiteralStyle(), null, "default", null, 0, 1, EnumerationAttributeStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(enumerationLiteralStyleEClass, EnumerationLiteralStyle.class, "EnumerationLiteralStyle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getEnumerationLiteralStyle_DisplayName(), theXMLTypePackage.getString(), "displayName", null, 0, 1, EnumerationLiteralStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getEnumerationLiteralStyle_Id(), theXMLTypePackage.getID(), "id", null, 0, 1, EnumerationLiteralStyle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Transient container side of literals; it is set through containment and not saved
		// separately.
		initEReference(getEnumerationLiteralStyle_Enumeration(), this.getEnumerationAttributeStyle(), this.getEnumerationAttributeStyle_Literals(), "enumeration", null, 0, 1, EnumerationLiteralStyle.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(validContentTypeEClass, ValidContentType.class, "ValidContentType", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Unsettable boolean, so a missing default differs from an explicit false.
		initEAttribute(getValidContentType_Default(), theXMLTypePackage.getBoolean(), "default", null, 0, 1, ValidContentType.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getValidContentType_Name(), theXMLTypePackage.getString(), "name", null, 0, 1, ValidContentType.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// Initialize enums and add enum literals
		initEEnum(attributeTypeEEnum, AttributeType.class, "AttributeType");
		// Literals are added in call order, which gives their order in the enum's literal list.
		addEEnumLiteral(attributeTypeEEnum, AttributeType.ENUM);
		addEEnumLiteral(attributeTypeEEnum, AttributeType.STRING);
		addEEnumLiteral(attributeTypeEEnum, AttributeType.DATE);
		addEEnumLiteral(attributeTypeEEnum, AttributeType.INTEGER);
		addEEnumLiteral(attributeTypeEEnum, AttributeType.BOOLEAN);
		addEEnumLiteral(attributeTypeEEnum, AttributeType.DECIMAL);
		addEEnumLiteral(attributeTypeEEnum, AttributeType.FLOAT);
		addEEnumLiteral(attributeTypeEEnum, AttributeType.URI);
		// COLLECTION is the last of the nine literals.
		addEEnumLiteral(attributeTypeEEnum, AttributeType.COLLECTION);

		// Initialize data types
		initEDataType(attributeTypeObjectEDataType, AttributeType.class, "AttributeTypeObject", IS_SERIALIZABLE, IS_GENERATED_INSTANCE_CLASS);

		// Create resource
		createResource(eNS_URI);

		// Create annotations
		// http:///org/eclipse/emf/ecore/util/ExtendedMetaData
		createExtendedMetaDataAnnotations();
	}

	/**
	 * Initializes the annotations for <b>http:///org/eclipse/emf/ecore/util/ExtendedMetaData</b>.
	 */
	protected void createExtendedMetaDataAnnotations() {
		// Each addAnnotation call pairs this source with a flat key/value array; EMF's XML
		// handling reads these to map classes and features to XML names and kinds.
		String source = "http:///org/eclipse/emf/ecore/util/ExtendedMetaData";			
		// elementOnly means instances hold child elements and no text content.
		addAnnotation
		  (attributeGroupStyleEClass, 
		   source, 
		   new String[] {
			 "name", "AttributeGroupStyle",
			 "kind", "elementOnly"
		   });			
		// The list is read and written as repeated validContentType child elements in the
		// package's own namespace.
		addAnnotation
		  (getAttributeGroupStyle_ValidContentTypes(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "validContentType",
			 "namespace", "##targetNamespace"
		   });			
		addAnnotation
		  (getAttributeGroupStyle_AttributeStyles(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "attributeStyle",
			 "namespace", "##targetNamespace"
		   });			
		// Written as a plain XML attribute rather than a child element.
		addAnnotation
		  (getAttributeGroupStyle_Namespace(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "namespace"
		   });			
		// Kind empty means no content, so every AttributeStyle feature below is mapped to an
		// attribute.
		addAnnotation
		  (attributeStyleEClass, 
		   source, 
		   new String[] {
			 "name", "AttributeStyle",
			 "kind", "empty"
		   });			
		addAnnotation
		  (getAttributeStyle_CollectionQuery(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "collectionQuery"
		   });			
		addAnnotation
		  (getAttributeStyle_DefaultValue(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "defaultValue"
		   });			
		addAnnotation
		  (getAttributeStyle_Required(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "required"
		   });			
		addAnnotation
		  (getAttributeStyle_Type(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "type"
		   });			
		// The enum keeps its own name when mapped to XML.
		addAnnotation
		  (attributeTypeEEnum, 
		   source, 
		   new String[] {
			 "name", "AttributeType"
		   });			
		// Links the object data type to the enum as its base type.
		addAnnotation
		  (attributeTypeObjectEDataType, 
		   source, 
		   new String[] {
			 "name", "AttributeType:Object",
			 "baseType", "AttributeType"
		   });			
		// BaseAttributeStyle's three attributes are all mapped to XML attributes.
		addAnnotation
		  (baseAttributeStyleEClass, 
		   source, 
		   new String[] {
			 "name", "BaseAttributeStyle",
			 "kind", "empty"
		   });			
		addAnnotation
		  (getBaseAttributeStyle_Description(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "description"
		   });			
		addAnnotation
		  (getBaseAttributeStyle_DisplayName(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "displayName"
		   });			
		addAnnotation
		  (getBaseAttributeStyle_Id(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "id"
		   });			
		// An empty name with kind mixed marks this class as the document root, whose features
		// stand for the top-level elements.
		addAnnotation
		  (documentRootEClass, 
		   source, 
		   new String[] {
			 "name", "",
			 "kind", "mixed"
		   });			
		// Element wildcard under the mixed name, holding the mixed content of the root.
		addAnnotation
		  (getDocumentRoot_Mixed(), 
		   source, 
		   new String[] {
			 "kind", "elementWildcard",
			 "name", ":mixed"
		   });			
		// Maps namespace prefix declarations to the xmlns attributes.
		addAnnotation
		  (getDocumentRoot_XMLNSPrefixMap(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "xmlns:prefix"
		   });			
		// Maps the xsi:schemaLocation attribute.
		addAnnotation
		  (getDocumentRoot_XSISchemaLocation(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "xsi:schemaLocation"
		   });			
		// Each element reference below names one top-level element in the target namespace.
		addAnnotation
		  (getDocumentRoot_AttributeGroupStyle(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "attributeGroupStyle",
			 "namespace", "##targetNamespace"
		   });			
		addAnnotation
		  (getDocumentRoot_AttributeStyle(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "attributeStyle",
			 "namespace", "##targetNamespace"
		   });			
		// The affiliation ties this element to attributeStyle, so an enumerationAttributeStyle
		// element can appear where an attributeStyle element is allowed.
		addAnnotation
		  (getDocumentRoot_EnumerationAttributeStyle(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "enumerationAttributeStyle",
			 "namespace", "##targetNamespace",
			 "affiliation", "attributeStyle"
		   });			
		addAnnotation
		  (getDocumentRoot_EnumerationLiteralStyle(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "enumerationLiteralStyle",
			 "namespace", "##targetNamespace"
		   });			
		addAnnotation
		  (getDocumentRoot_ValidContentType(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "validContentType",
			 "namespace", "##targetNamespace"
		   });			
		// Element-only content, because the literals are written as child elements.
		addAnnotation
		  (enumerationAttributeStyleEClass, 
		   source, 
		   new String[] {
			 "name", "EnumerationAttributeStyle",
			 "kind", "elementOnly"
		   });			
		// Each literal is written as an enumerationLiteralStyle child element.
		addAnnotation
		  (getEnumerationAttributeStyle_Literals(), 
		   source, 
		   new String[] {
			 "kind", "element",
			 "name", "enumerationLiteralStyle",
			 "namespace", "##targetNamespace"
		   });			
		// The non-containment default is written as an attribute that refers to a literal.
		addAnnotation
		  (getEnumerationAttributeStyle_Default(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "default"
		   });			
		// Kind empty, so a literal style carries only attributes.
		addAnnotation
		  (enumerationLiteralStyleEClass, 
		   source, 
		   new String[] {
			 "name", "EnumerationLiteralStyle",
			 "kind", "empty"
		   });			
		addAnnotation
		  (getEnumerationLiteralStyle_DisplayName(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "displayName"
		   });			
		// Maps the identifier attribute to the id XML attribute.
		addAnnotation
		  (getEnumerationLiteralStyle_Id(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "id"
		   });			
		// A valid content type is an empty element with default and name attributes.
		addAnnotation
		  (validContentTypeEClass, 
		   source, 
		   new String[] {
			 "name", "ValidContentType",
			 "kind", "empty"
		   });			
		addAnnotation
		  (getValidContentType_Default(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "default"
		   });			
		// The last mapping; every class, enum, data type and declared feature above now has an
		// ExtendedMetaData annotation.
		addAnnotation
		  (getValidContentType_Name(), 
		   source, 
		   new String[] {
			 "kind", "attribute",
			 "name", "name"
		   });
	}

} //StylePackageImpl
