package com.ibm.rdm.ba.term.impl;

import com.ibm.rdm.ba.term.DocumentRoot;
import com.ibm.rdm.ba.term.Status;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.TermFactory;
import com.ibm.rdm.ba.term.TermPackage;
import com.ibm.rdm.base.BasePackage;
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
public class TermPackageImpl extends EPackageImpl implements TermPackage {
	private EClass documentRootEClass = null;

	private EClass termEClass = null;

	private EEnum statusEEnum = null;

	private EDataType statusObjectEDataType = null;

	/**
	 * Creates an instance of the model <b>Package</b> for the package
	 * namespace URI.
	 * <p>Note: the correct way to create the package is via the static
	 * factory method {@link #init init()}, which also performs
	 * initialization of the package, or returns the registered package,
	 * if one already exists.
	 * @see org.eclipse.emf.ecore.EPackage.Registry
	 * @see #init()
	 */
	private TermPackageImpl() {
		// The namespace URI passed here must match the one used for the registry lookups in init()
		// and the one set in initializePackageContents(), or a second instance would be created
		// instead of the registered one.
		super("http://galbenia.net/xmlns/alm/rm/Term/v0.1", TermFactory.eINSTANCE);
	}

	private static boolean isInited = false;

	/**
	 * Creates and initializes the <b>Package</b> for this model.  Simple
	 * dependencies are satisfied by initializing all dependent packages
	 * before doing anything else.
	 * <p>The package is initialized in two steps: its meta-model objects
	 * are created first and initialized afterwards.
	 * <p>Invocation of this method will not affect a package that has
	 * already been initialized.
	 * @see #createPackageContents()
	 * @see #initializePackageContents()
	 */
	public static TermPackage init() {
		// Later calls return whatever is registered under the namespace URI rather than rebuilding
		// the package; the flag is static, so this holds for the whole class loader.
		if (isInited)
			return (TermPackage) EPackage.Registry.INSTANCE
					.getEPackage("http://galbenia.net/xmlns/alm/rm/Term/v0.1");

		// Obtain or create package
		TermPackageImpl theTermPackage = (TermPackageImpl) (EPackage.Registry.INSTANCE
				.getEPackage("http://galbenia.net/xmlns/alm/rm/Term/v0.1") instanceof TermPackageImpl ? EPackage.Registry.INSTANCE
				.getEPackage("http://galbenia.net/xmlns/alm/rm/Term/v0.1") : new TermPackageImpl());

		// The flag is set before dependent packages are initialized, so a dependency that calls
		// back into init() gets the registered package instead of recursing.
		isInited = true;

		// Initialize simple dependencies
		BasePackage.eINSTANCE.eClass();
		RichtextPackage.eINSTANCE.eClass();
		// Touching each dependency's eINSTANCE forces its own initialization, so the lookups in
		// initializePackageContents() find them in the registry.
		XMLTypePackage.eINSTANCE.eClass();

		// Create package meta-data objects
		theTermPackage.createPackageContents();

		// Initialize created meta-data
		theTermPackage.initializePackageContents();

		// Mark meta-data to indicate it can't be changed
		theTermPackage.freeze();

		// After freeze() the meta-model must not be changed by callers.
		return theTermPackage;
	}

	public EClass getDocumentRoot() {
		return documentRootEClass;
	}

	public EAttribute getDocumentRoot_Mixed() {
		// Feature accessors index into the feature list by position, so the order of the create
		// calls in createPackageContents() must stay in step with these indices: mixed 0,
		// xMLNSPrefixMap 1, xSISchemaLocation 2, term 3.
		return (EAttribute) documentRootEClass.getEStructuralFeatures().get(0);
	}

	public EReference getDocumentRoot_XMLNSPrefixMap() {
		return (EReference) documentRootEClass.getEStructuralFeatures().get(1);
	}

	public EReference getDocumentRoot_XSISchemaLocation() {
		return (EReference) documentRootEClass.getEStructuralFeatures().get(2);
	}

	public EReference getDocumentRoot_Term() {
		return (EReference) documentRootEClass.getEStructuralFeatures().get(3);
	}

	public EClass getTerm() {
		return termEClass;
	}

	public EReference getTerm_Synonyms() {
		// Positions follow creation order: synonyms 0, relatedTerms 1, definition 2, abbreviation
		// 3, status 4.
		return (EReference) termEClass.getEStructuralFeatures().get(0);
	}

	public EReference getTerm_RelatedTerms() {
		return (EReference) termEClass.getEStructuralFeatures().get(1);
	}

	public EReference getTerm_Definition() {
		return (EReference) termEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getTerm_Abbreviation() {
		return (EAttribute) termEClass.getEStructuralFeatures().get(3);
	}

	public EAttribute getTerm_Status() {
		return (EAttribute) termEClass.getEStructuralFeatures().get(4);
	}

	public EEnum getStatus() {
		return statusEEnum;
	}

	public EDataType getStatusObject() {
		return statusObjectEDataType;
	}

	public TermFactory getTermFactory() {
		return (TermFactory) getEFactoryInstance();
	}

	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.  This method is
	 * guarded to have no affect on any invocation but its first.
	 */
	public void createPackageContents() {
		if (isCreated)
			return;
		// The guard is set first so a repeated or re-entrant call creates nothing twice.
		isCreated = true;

		// Create classes and their features
		documentRootEClass = createEClass(0);
		// The numeric arguments are feature IDs, numbered in the order the features are created.
		createEAttribute(documentRootEClass, 0);
		createEReference(documentRootEClass, 1);
		createEReference(documentRootEClass, 2);
		createEReference(documentRootEClass, 3);

		termEClass = createEClass(1);
		// Term's feature IDs start at 8 rather than 0; the lower IDs are left to the features it
		// gains from the ArtifactRoot supertype added in initializePackageContents().
		createEReference(termEClass, 8);
		createEReference(termEClass, 9);
		createEReference(termEClass, 10);
		createEAttribute(termEClass, 11);
		createEAttribute(termEClass, 12);

		// Create enums
		statusEEnum = createEEnum(2);

		// Create data types
		statusObjectEDataType = createEDataType(3);
	}

	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model.  This
	 * method is guarded to have no affect on any invocation but its first.
	 */
	public void initializePackageContents() {
		if (isInitialized)
			return;
		// Like createPackageContents(), this runs once; it relies on that method having already
		// filled in the class, enum and data type fields.
		isInitialized = true;

		// Initialize package
		setName("term");
		setNsPrefix("term");
		setNsURI("http://galbenia.net/xmlns/alm/rm/Term/v0.1");

		// Obtain other dependent packages
		BasePackage theBasePackage = (BasePackage) EPackage.Registry.INSTANCE
				.getEPackage("http://galbenia.net/xmlns/alm/rm/Base/v0.1");
		// These casts assume init() has already registered the dependent packages; if one is
		// missing the lookup gives null and the later supertype or type calls fail.
		RichtextPackage theRichtextPackage = (RichtextPackage) EPackage.Registry.INSTANCE
				.getEPackage("http://www.w3.org/TR/REC-html40");
		XMLTypePackage theXMLTypePackage = (XMLTypePackage) EPackage.Registry.INSTANCE
				.getEPackage(XMLTypePackage.eNS_URI);

		// Add supertypes to classes
		termEClass.getESuperTypes().add(theBasePackage.getArtifactRoot());

		// Initialize classes, features, and operations; add parameters
		initEClass(documentRootEClass, DocumentRoot.class, "DocumentRoot", //$NON-NLS-1$
				!IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// An upper bound of -1 means unbounded; the mixed feature map holds the document's text
		// and elements in their original order.
		initEAttribute(getDocumentRoot_Mixed(), ecorePackage.getEFeatureMapEntry(),
				"mixed", null, 0, -1, null, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_XMLNSPrefixMap(), ecorePackage.getEStringToStringMapEntry(), null,
				"xMLNSPrefixMap", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		initEReference(getDocumentRoot_XSISchemaLocation(), ecorePackage.getEStringToStringMapEntry(), null,
				"xSISchemaLocation", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		// Bound -2 marks an unspecified upper bound; the reference is transient, volatile and
		// derived, so its value is computed from the mixed feature map and is not stored
		// separately.
		initEReference(getDocumentRoot_Term(), this.getTerm(), null, "term", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED); //$NON-NLS-1$

		initEClass(termEClass, Term.class, "Term", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getTerm_Synonyms(), theRichtextPackage.getLink(), null,
				"synonyms", null, 0, -1, Term.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		initEReference(getTerm_RelatedTerms(), theRichtextPackage.getLink(), null,
				"relatedTerms", null, 0, -1, Term.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		// Definition is required, with exactly one rich text body.
		initEReference(getTerm_Definition(), theRichtextPackage.getBody(), null,
				"definition", null, 1, 1, Term.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		initEAttribute(getTerm_Abbreviation(), theXMLTypePackage.getString(),
				"abbreviation", null, 0, 1, Term.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		// Status is required and unsettable, so an explicitly set value can be told apart from the
		// enum default.
		initEAttribute(getTerm_Status(), this.getStatus(),
				"status", null, 1, 1, Term.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$

		// Initialize enums and add enum literals
		initEEnum(statusEEnum, Status.class, "Status"); //$NON-NLS-1$
		// The literals are added in this order, which fixes their position in the enum.
		addEEnumLiteral(statusEEnum, Status.DRAFT);
		addEEnumLiteral(statusEEnum, Status.PUBLISHED);
		addEEnumLiteral(statusEEnum, Status.DEPRECATED);

		// Initialize data types
		initEDataType(statusObjectEDataType, Status.class, "StatusObject", //$NON-NLS-1$
				IS_SERIALIZABLE, IS_GENERATED_INSTANCE_CLASS);

		// Create resource
		createResource("http://galbenia.net/xmlns/alm/rm/Term/v0.1");

		// Create annotations
		// http:///org/eclipse/emf/ecore/util/ExtendedMetaData
		createExtendedMetaDataAnnotations();
	}

	/**
	 * Initializes the annotations for <b>http:///org/eclipse/emf/ecore/util/ExtendedMetaData</b>.
	 * @see #initializePackageContents()
	 */
	protected void createExtendedMetaDataAnnotations() {
		String source = "http:///org/eclipse/emf/ecore/util/ExtendedMetaData"; //$NON-NLS-1$				
		// These annotations drive XML mapping: an empty name with kind mixed marks the document
		// root type.
		addAnnotation(documentRootEClass, source, new String[] {
			"name", "", //$NON-NLS-1$ //$NON-NLS-2$
			"kind", "mixed" //$NON-NLS-1$ //$NON-NLS-2$
		});
		addAnnotation(getDocumentRoot_Mixed(), source, new String[] {
			"kind", "elementWildcard", //$NON-NLS-1$ //$NON-NLS-2$
			"name", ":mixed" //$NON-NLS-1$ //$NON-NLS-2$
		});
		addAnnotation(getDocumentRoot_XMLNSPrefixMap(), source, new String[] {
			"kind", "attribute", //$NON-NLS-1$ //$NON-NLS-2$
			"name", "xmlns:prefix" //$NON-NLS-1$ //$NON-NLS-2$
		});
		addAnnotation(getDocumentRoot_XSISchemaLocation(), source, new String[] {
			"kind", "attribute", //$NON-NLS-1$ //$NON-NLS-2$
			"name", "xsi:schemaLocation" //$NON-NLS-1$ //$NON-NLS-2$
		});
		addAnnotation(getDocumentRoot_Term(), source, new String[] {
			"kind", "element", //$NON-NLS-1$ //$NON-NLS-2$
			"name", "term", //$NON-NLS-1$ //$NON-NLS-2$
			"namespace", "##targetNamespace" //$NON-NLS-1$ //$NON-NLS-2$
		});
		addAnnotation(statusEEnum, source, new String[] {
			"name", "Status" //$NON-NLS-1$ //$NON-NLS-2$
		});
		// The object wrapper data type is based on the Status enum, so a status can also be held
		// as an object.
		addAnnotation(statusObjectEDataType, source, new String[] {
			"name", "Status:Object", //$NON-NLS-1$ //$NON-NLS-2$
			"baseType", "Status" //$NON-NLS-1$ //$NON-NLS-2$
		});
		addAnnotation(termEClass, source, new String[] {
			"name", "Term", //$NON-NLS-1$ //$NON-NLS-2$
			"kind", "elementOnly" //$NON-NLS-1$ //$NON-NLS-2$
		});
		addAnnotation(getTerm_Synonyms(), source, new String[] {
			"kind", "element", //$NON-NLS-1$ //$NON-NLS-2$
			"name", "synonym", //$NON-NLS-1$ //$NON-NLS-2$
			"namespace", "##targetNamespace" //$NON-NLS-1$ //$NON-NLS-2$
		});
		addAnnotation(getTerm_RelatedTerms(), source, new String[] {
			"kind", "element", //$NON-NLS-1$ //$NON-NLS-2$
			"name", "relatedTerm", //$NON-NLS-1$ //$NON-NLS-2$
			"namespace", "##targetNamespace" //$NON-NLS-1$ //$NON-NLS-2$
		});
		addAnnotation(getTerm_Definition(), source, new String[] {
			"kind", "element", //$NON-NLS-1$ //$NON-NLS-2$
			"name", "definition", //$NON-NLS-1$ //$NON-NLS-2$
			"namespace", "##targetNamespace" //$NON-NLS-1$ //$NON-NLS-2$
		});
		addAnnotation(getTerm_Abbreviation(), source, new String[] {
			"kind", "attribute", //$NON-NLS-1$ //$NON-NLS-2$
			"name", "abbreviation", //$NON-NLS-1$ //$NON-NLS-2$
			"namespace", "##targetNamespace" //$NON-NLS-1$ //$NON-NLS-2$
		});
		addAnnotation(getTerm_Status(), source, new String[] {
			"kind", "attribute", //$NON-NLS-1$ //$NON-NLS-2$
			"name", "status", //$NON-NLS-1$ //$NON-NLS-2$
			"namespace", "##targetNamespace" //$NON-NLS-1$ //$NON-NLS-2$
		});
	}

} //TermPackageImpl
