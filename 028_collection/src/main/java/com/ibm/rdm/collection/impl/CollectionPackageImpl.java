package com.ibm.rdm.collection.impl;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.CollectionFactory;
import com.ibm.rdm.collection.CollectionPackage;
import com.ibm.rdm.collection.DocumentRoot;
import com.ibm.rdm.collection.rrm.RrmPackage;
import com.ibm.rdm.collection.rrm.impl.RrmPackageImpl;
import com.ibm.rdm.dublincore.elements.DCElementsPackage;
import com.ibm.rdm.richtext.model.RichtextPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model <b>Package</b>.
 * <!-- end-user-doc -->
 * @see com.ibm.rdm.collection.CollectionFactory
 * @generated
 */
public class CollectionPackageImpl extends EPackageImpl implements CollectionPackage {
	/** @generated */
	private EClass artifactEClass = null;

	/** @generated */
	private EClass artifactCollectionEClass = null;

	/** @generated */
	private EClass documentRootEClass = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with
	 * {@link org.eclipse.emf.ecore.EPackage.Registry EPackage.Registry} by the package
	 * package URI value.
	 * <p>Note: the correct way to create the package is via the static
	 * factory method {@link #init init()}, which also performs
	 * initialization of the package, or returns the registered package,
	 * if one already exists.
	 * @see org.eclipse.emf.ecore.EPackage.Registry
	 * @see com.ibm.rdm.collection.CollectionPackage#eNS_URI
	 * @see #init()
	 * @generated
	 */
	private CollectionPackageImpl() {
		super(eNS_URI, CollectionFactory.eINSTANCE);
	}

	/** @generated */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model, and for any others upon which it depends.
	 * Simple dependencies are satisfied by calling this method on all dependent packages before doing anything else.
	 * This method drives initialization for interdependent packages directly, in parallel with this package, itself.
	 * <p>Of this package and its interdependencies, all packages which have not yet been registered by their URI values
	 * are first created and registered.  The packages are then initialized in two steps:
	 * meta-model objects for all of the packages are created before any are initialized, since one package's meta-model
	 * objects may refer to those of another.
	 * <p>Invocation of this method will not affect any packages that have already been initialized.
	 * @see #eNS_URI
	 * @see #createPackageContents()
	 * @see #initializePackageContents()
	 * @generated
	 */
	public static CollectionPackage init() {
		if (isInited) return (CollectionPackage)EPackage.Registry.INSTANCE.getEPackage(CollectionPackage.eNS_URI);

		// Obtain or create and register package
		CollectionPackageImpl theCollectionPackage = (CollectionPackageImpl)(EPackage.Registry.INSTANCE.getEPackage(eNS_URI) instanceof CollectionPackageImpl ? EPackage.Registry.INSTANCE.getEPackage(eNS_URI) : new CollectionPackageImpl());

		isInited = true;

		// Initialize simple dependencies
		BasePackage.eINSTANCE.eClass();
		RichtextPackage.eINSTANCE.eClass();
		DCElementsPackage.eINSTANCE.eClass();
		XMLTypePackage.eINSTANCE.eClass();

		// Obtain or create and register interdependencies
		RrmPackageImpl theRrmPackage = (RrmPackageImpl)(EPackage.Registry.INSTANCE.getEPackage(RrmPackage.eNS_URI) instanceof RrmPackageImpl ? EPackage.Registry.INSTANCE.getEPackage(RrmPackage.eNS_URI) : RrmPackage.eINSTANCE);

		// Create package meta-data objects
		theCollectionPackage.createPackageContents();
		theRrmPackage.createPackageContents();

		// Initialize created meta-data
		theCollectionPackage.initializePackageContents();
		theRrmPackage.initializePackageContents();

		// Mark meta-data to indicate it can't be changed
		theCollectionPackage.freeze();

		return theCollectionPackage;
	}

	/** @generated */
	public EClass getArtifact() {
		return artifactEClass;
	}

	/** @generated */
	public EAttribute getArtifact_Resource() {
		return (EAttribute)artifactEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EAttribute getArtifact_Uri() {
		return (EAttribute)artifactEClass.getEStructuralFeatures().get(1);
	}

	/** @generated */
	public EClass getArtifactCollection() {
		return artifactCollectionEClass;
	}

	/** @generated */
	public EAttribute getArtifactCollection_TitleGroup() {
		return (EAttribute)artifactCollectionEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EReference getArtifactCollection_Title() {
		return (EReference)artifactCollectionEClass.getEStructuralFeatures().get(1);
	}

	/** @generated */
	public EAttribute getArtifactCollection_DcDescriptionGroup() {
		return (EAttribute)artifactCollectionEClass.getEStructuralFeatures().get(2);
	}

	/** @generated */
	public EReference getArtifactCollection_DcDescription() {
		return (EReference)artifactCollectionEClass.getEStructuralFeatures().get(3);
	}

	/** @generated */
	public EReference getArtifactCollection_Artifacts() {
		return (EReference)artifactCollectionEClass.getEStructuralFeatures().get(4);
	}

	/** @generated */
	public EReference getArtifactCollection_HasLinks() {
		return (EReference)artifactCollectionEClass.getEStructuralFeatures().get(5);
	}

	/** @generated */
	public EReference getArtifactCollection_ProjectSnapshot() {
		return (EReference)artifactCollectionEClass.getEStructuralFeatures().get(6);
	}

	/** @generated */
	public EReference getArtifactCollection_HasAttributeGroups() {
		return (EReference)artifactCollectionEClass.getEStructuralFeatures().get(7);
	}

	/** @generated */
	public EReference getArtifactCollection_HasAttributes() {
		return (EReference)artifactCollectionEClass.getEStructuralFeatures().get(8);
	}

	/** @generated */
	public EAttribute getArtifactCollection_About() {
		return (EAttribute)artifactCollectionEClass.getEStructuralFeatures().get(9);
	}

	/** @generated */
	public EClass getDocumentRoot() {
		return documentRootEClass;
	}

	/** @generated */
	public EAttribute getDocumentRoot_Mixed() {
		return (EAttribute)documentRootEClass.getEStructuralFeatures().get(0);
	}

	/** @generated */
	public EReference getDocumentRoot_XMLNSPrefixMap() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(1);
	}

	/** @generated */
	public EReference getDocumentRoot_XSISchemaLocation() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(2);
	}

	/** @generated */
	public EReference getDocumentRoot_Artifact() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(3);
	}

	/** @generated */
	public EReference getDocumentRoot_Collection() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(4);
	}

	/** @generated */
	public EReference getDocumentRoot_Snapshot() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(5);
	}

	/** @generated */
	public CollectionFactory getCollectionFactory() {
		return (CollectionFactory)getEFactoryInstance();
	}

	/** @generated */
	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.  This method is
	 * guarded to have no affect on any invocation but its first.
	 * @generated
	 */
	public void createPackageContents() {
		if (isCreated) return;
		isCreated = true;

		// Create classes and their features
		artifactEClass = createEClass(ARTIFACT);
		createEAttribute(artifactEClass, ARTIFACT__RESOURCE);
		createEAttribute(artifactEClass, ARTIFACT__URI);

		artifactCollectionEClass = createEClass(ARTIFACT_COLLECTION);
		createEAttribute(artifactCollectionEClass, ARTIFACT_COLLECTION__TITLE_GROUP);
		createEReference(artifactCollectionEClass, ARTIFACT_COLLECTION__TITLE);
		createEAttribute(artifactCollectionEClass, ARTIFACT_COLLECTION__DC_DESCRIPTION_GROUP);
		createEReference(artifactCollectionEClass, ARTIFACT_COLLECTION__DC_DESCRIPTION);
		createEReference(artifactCollectionEClass, ARTIFACT_COLLECTION__ARTIFACTS);
		createEReference(artifactCollectionEClass, ARTIFACT_COLLECTION__HAS_LINKS);
		createEReference(artifactCollectionEClass, ARTIFACT_COLLECTION__PROJECT_SNAPSHOT);
		createEReference(artifactCollectionEClass, ARTIFACT_COLLECTION__HAS_ATTRIBUTE_GROUPS);
		createEReference(artifactCollectionEClass, ARTIFACT_COLLECTION__HAS_ATTRIBUTES);
		createEAttribute(artifactCollectionEClass, ARTIFACT_COLLECTION__ABOUT);

		documentRootEClass = createEClass(DOCUMENT_ROOT);
		createEAttribute(documentRootEClass, DOCUMENT_ROOT__MIXED);
		createEReference(documentRootEClass, DOCUMENT_ROOT__XMLNS_PREFIX_MAP);
		createEReference(documentRootEClass, DOCUMENT_ROOT__XSI_SCHEMA_LOCATION);
		createEReference(documentRootEClass, DOCUMENT_ROOT__ARTIFACT);
		createEReference(documentRootEClass, DOCUMENT_ROOT__COLLECTION);
		createEReference(documentRootEClass, DOCUMENT_ROOT__SNAPSHOT);
	}

	/** @generated */
	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model.  This
	 * method is guarded to have no affect on any invocation but its first.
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
		RichtextPackage theRichtextPackage = (RichtextPackage)EPackage.Registry.INSTANCE.getEPackage(RichtextPackage.eNS_URI);
		BasePackage theBasePackage = (BasePackage)EPackage.Registry.INSTANCE.getEPackage(BasePackage.eNS_URI);
		DCElementsPackage theDCElementsPackage = (DCElementsPackage)EPackage.Registry.INSTANCE.getEPackage(DCElementsPackage.eNS_URI);
		RrmPackage theRrmPackage = (RrmPackage)EPackage.Registry.INSTANCE.getEPackage(RrmPackage.eNS_URI);

		// Add supertypes to classes
		artifactCollectionEClass.getESuperTypes().add(theBasePackage.getElementWithID());

		// Initialize classes and features; add operations and parameters
		initEClass(artifactEClass, Artifact.class, "Artifact", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEAttribute(getArtifact_Resource(), theRichtextPackage.getURI(), "resource", null, 0, 1, Artifact.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		initEAttribute(getArtifact_Uri(), theRichtextPackage.getURI(), "uri", null, 0, 1, Artifact.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED); //$NON-NLS-1$

		initEClass(artifactCollectionEClass, ArtifactCollection.class, "ArtifactCollection", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEAttribute(getArtifactCollection_TitleGroup(), ecorePackage.getEFeatureMapEntry(), "titleGroup", null, 0, 1, ArtifactCollection.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		initEReference(getArtifactCollection_Title(), theDCElementsPackage.getSimpleLiteral(), null, "title", null, 0, 1, ArtifactCollection.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		initEAttribute(getArtifactCollection_DcDescriptionGroup(), ecorePackage.getEFeatureMapEntry(), "dcDescriptionGroup", null, 0, 1, ArtifactCollection.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		initEReference(getArtifactCollection_DcDescription(), theDCElementsPackage.getSimpleLiteral(), null, "dcDescription", null, 0, 1, ArtifactCollection.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		initEReference(getArtifactCollection_Artifacts(), this.getArtifact(), null, "artifacts", null, 0, -1, ArtifactCollection.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		initEReference(getArtifactCollection_HasLinks(), theRrmPackage.getHasLink(), null, "hasLinks", null, 0, -1, ArtifactCollection.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		initEReference(getArtifactCollection_ProjectSnapshot(), this.getArtifact(), null, "projectSnapshot", null, 0, 1, ArtifactCollection.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		initEReference(getArtifactCollection_HasAttributeGroups(), theRrmPackage.getHasAttributeGroup(), null, "hasAttributeGroups", null, 0, -1, ArtifactCollection.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		initEReference(getArtifactCollection_HasAttributes(), theRrmPackage.getHasAttribute(), null, "hasAttributes", null, 0, -1, ArtifactCollection.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		initEAttribute(getArtifactCollection_About(), theRichtextPackage.getURI(), "about", null, 0, 1, ArtifactCollection.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$

		initEClass(documentRootEClass, DocumentRoot.class, "DocumentRoot", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEAttribute(getDocumentRoot_Mixed(), ecorePackage.getEFeatureMapEntry(), "mixed", null, 0, -1, null, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		initEReference(getDocumentRoot_XMLNSPrefixMap(), ecorePackage.getEStringToStringMapEntry(), null, "xMLNSPrefixMap", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		initEReference(getDocumentRoot_XSISchemaLocation(), ecorePackage.getEStringToStringMapEntry(), null, "xSISchemaLocation", null, 0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		initEReference(getDocumentRoot_Artifact(), this.getArtifact(), null, "artifact", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		initEReference(getDocumentRoot_Collection(), this.getArtifactCollection(), null, "collection", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED); //$NON-NLS-1$
		initEReference(getDocumentRoot_Snapshot(), this.getArtifact(), null, "snapshot", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED); //$NON-NLS-1$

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
		  (artifactEClass,
		   source,
		   new String[] {
			 "name", "Artifact", //$NON-NLS-1$ //$NON-NLS-2$
			 "kind", "empty" //$NON-NLS-1$ //$NON-NLS-2$
		   });
		addAnnotation
		  (getArtifact_Resource(),
		   source,
		   new String[] {
			 "kind", "attribute", //$NON-NLS-1$ //$NON-NLS-2$
			 "name", "resource", //$NON-NLS-1$ //$NON-NLS-2$
			 "namespace", "http://www.w3.org/1999/02/22-rdf-syntax-ns#" //$NON-NLS-1$ //$NON-NLS-2$
		   });
		addAnnotation
		  (artifactCollectionEClass,
		   source,
		   new String[] {
			 "name", "ArtifactCollection", //$NON-NLS-1$ //$NON-NLS-2$
			 "kind", "elementOnly" //$NON-NLS-1$ //$NON-NLS-2$
		   });
		addAnnotation
		  (getArtifactCollection_TitleGroup(),
		   source,
		   new String[] {
			 "kind", "group", //$NON-NLS-1$ //$NON-NLS-2$
			 "name", "title:group", //$NON-NLS-1$ //$NON-NLS-2$
			 "namespace", "http://purl.org/dc/elements/1.1/" //$NON-NLS-1$ //$NON-NLS-2$
		   });
		addAnnotation
		  (getArtifactCollection_Title(),
		   source,
		   new String[] {
			 "kind", "element", //$NON-NLS-1$ //$NON-NLS-2$
			 "name", "title", //$NON-NLS-1$ //$NON-NLS-2$
			 "namespace", "http://purl.org/dc/elements/1.1/", //$NON-NLS-1$ //$NON-NLS-2$
			 "group", "http://purl.org/dc/elements/1.1/#title:group" //$NON-NLS-1$ //$NON-NLS-2$
		   });
		addAnnotation
		  (getArtifactCollection_DcDescriptionGroup(),
		   source,
		   new String[] {
			 "kind", "group", //$NON-NLS-1$ //$NON-NLS-2$
			 "name", "description:group", //$NON-NLS-1$ //$NON-NLS-2$
			 "namespace", "http://purl.org/dc/elements/1.1/" //$NON-NLS-1$ //$NON-NLS-2$
		   });
		addAnnotation
		  (getArtifactCollection_DcDescription(),
		   source,
		   new String[] {
			 "kind", "element", //$NON-NLS-1$ //$NON-NLS-2$
			 "name", "description", //$NON-NLS-1$ //$NON-NLS-2$
			 "namespace", "http://purl.org/dc/elements/1.1/", //$NON-NLS-1$ //$NON-NLS-2$
			 "group", "http://purl.org/dc/elements/1.1/#description:group" //$NON-NLS-1$ //$NON-NLS-2$
		   });
		addAnnotation
		  (getArtifactCollection_Artifacts(),
		   source,
		   new String[] {
			 "kind", "element", //$NON-NLS-1$ //$NON-NLS-2$
			 "name", "artifact", //$NON-NLS-1$ //$NON-NLS-2$
			 "namespace", "##targetNamespace" //$NON-NLS-1$ //$NON-NLS-2$
		   });
		addAnnotation
		  (getArtifactCollection_HasLinks(),
		   source,
		   new String[] {
			 "kind", "element", //$NON-NLS-1$ //$NON-NLS-2$
			 "name", "hasLink", //$NON-NLS-1$ //$NON-NLS-2$
			 "namespace", "http://www.ibm.com/xmlns/rrm/1.0/" //$NON-NLS-1$ //$NON-NLS-2$
		   });
		addAnnotation
		  (getArtifactCollection_ProjectSnapshot(),
		   source,
		   new String[] {
			 "kind", "element", //$NON-NLS-1$ //$NON-NLS-2$
			 "name", "snapshot", //$NON-NLS-1$ //$NON-NLS-2$
			 "namespace", "##targetNamespace" //$NON-NLS-1$ //$NON-NLS-2$
		   });
		addAnnotation
		  (getArtifactCollection_HasAttributeGroups(),
		   source,
		   new String[] {
			 "kind", "element", //$NON-NLS-1$ //$NON-NLS-2$
			 "name", "hasAttributeGroup", //$NON-NLS-1$ //$NON-NLS-2$
			 "namespace", "http://www.ibm.com/xmlns/rrm/1.0/" //$NON-NLS-1$ //$NON-NLS-2$
		   });
		addAnnotation
		  (getArtifactCollection_HasAttributes(),
		   source,
		   new String[] {
			 "kind", "element", //$NON-NLS-1$ //$NON-NLS-2$
			 "name", "hasAttribute", //$NON-NLS-1$ //$NON-NLS-2$
			 "namespace", "http://www.ibm.com/xmlns/rrm/1.0/" //$NON-NLS-1$ //$NON-NLS-2$
		   });
		addAnnotation
		  (getArtifactCollection_About(),
		   source,
		   new String[] {
			 "kind", "attribute", //$NON-NLS-1$ //$NON-NLS-2$
			 "name", "about", //$NON-NLS-1$ //$NON-NLS-2$
			 "namespace", "http://www.w3.org/1999/02/22-rdf-syntax-ns#" //$NON-NLS-1$ //$NON-NLS-2$
		   });
		addAnnotation
		  (documentRootEClass,
		   source,
		   new String[] {
			 "name", "", //$NON-NLS-1$ //$NON-NLS-2$
			 "kind", "mixed" //$NON-NLS-1$ //$NON-NLS-2$
		   });
		addAnnotation
		  (getDocumentRoot_Mixed(),
		   source,
		   new String[] {
			 "kind", "elementWildcard", //$NON-NLS-1$ //$NON-NLS-2$
			 "name", ":mixed" //$NON-NLS-1$ //$NON-NLS-2$
		   });
		addAnnotation
		  (getDocumentRoot_XMLNSPrefixMap(),
		   source,
		   new String[] {
			 "kind", "attribute", //$NON-NLS-1$ //$NON-NLS-2$
			 "name", "xmlns:prefix" //$NON-NLS-1$ //$NON-NLS-2$
		   });
		addAnnotation
		  (getDocumentRoot_XSISchemaLocation(),
		   source,
		   new String[] {
			 "kind", "attribute", //$NON-NLS-1$ //$NON-NLS-2$
			 "name", "xsi:schemaLocation" //$NON-NLS-1$ //$NON-NLS-2$
		   });
		addAnnotation
		  (getDocumentRoot_Artifact(),
		   source,
		   new String[] {
			 "kind", "element", //$NON-NLS-1$ //$NON-NLS-2$
			 "name", "artifact", //$NON-NLS-1$ //$NON-NLS-2$
			 "namespace", "##targetNamespace" //$NON-NLS-1$ //$NON-NLS-2$
		   });
		addAnnotation
		  (getDocumentRoot_Collection(),
		   source,
		   new String[] {
			 "kind", "element", //$NON-NLS-1$ //$NON-NLS-2$
			 "name", "collection", //$NON-NLS-1$ //$NON-NLS-2$
			 "namespace", "##targetNamespace" //$NON-NLS-1$ //$NON-NLS-2$
		   });
		addAnnotation
		  (getDocumentRoot_Snapshot(),
		   source,
		   new String[] {
			 "kind", "element", //$NON-NLS-1$ //$NON-NLS-2$
			 "name", "snapshot", //$NON-NLS-1$ //$NON-NLS-2$
			 "namespace", "##targetNamespace" //$NON-NLS-1$ //$NON-NLS-2$
		   });
	}

} //CollectionPackageImpl
