package com.ibm.rdm.richtext.model.ex.impl;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.ex.DocumentRoot;
import com.ibm.rdm.richtext.model.ex.Embed;
import com.ibm.rdm.richtext.model.ex.EmbeddedCollection;
import com.ibm.rdm.richtext.model.ex.EmbeddedDiagram;
import com.ibm.rdm.richtext.model.ex.EmbeddedRichtext;
import com.ibm.rdm.richtext.model.ex.EmbeddedStory;
import com.ibm.rdm.richtext.model.ex.RichExtensionsFactory;
import com.ibm.rdm.richtext.model.ex.RichExtensionsPackage;
import com.ibm.rdm.richtext.model.ex.Text;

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
 * @generated
 */
public class RichExtensionsPackageImpl extends EPackageImpl implements
		RichExtensionsPackage {
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private EClass documentRootEClass = null;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private EClass embedEClass = null;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private EClass embeddedCollectionEClass = null;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private EClass embeddedDiagramEClass = null;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private EClass embeddedRichtextEClass = null;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private EClass embeddedStoryEClass = null;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private EClass textEClass = null;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private RichExtensionsPackageImpl() {
		super("http://galbenia.net/xmlns/alm/rm/RichText/v0.1", RichExtensionsFactory.eINSTANCE);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private static boolean isInited = false;

	/**
	 * <!-- begin-user-doc -->
	 * This method is used to initialize {@link RichExtensionsPackage#eINSTANCE} when that field is accessed.
	 * Clients should not invoke it directly. Instead, they should simply access that field to obtain the package.
	 * <!-- end-user-doc -->
	 * @see #createPackageContents()
	 * @see #initializePackageContents()
	 * @generated
	 */
	public static RichExtensionsPackage init() {
		if (isInited)
			return (RichExtensionsPackage) EPackage.Registry.INSTANCE
					.getEPackage("http://galbenia.net/xmlns/alm/rm/RichText/v0.1");

		// Obtain or create and register package
		RichExtensionsPackageImpl theRichExtensionsPackage = (RichExtensionsPackageImpl) (EPackage.Registry.INSTANCE
				.getEPackage("http://galbenia.net/xmlns/alm/rm/RichText/v0.1") instanceof RichExtensionsPackageImpl ? EPackage.Registry.INSTANCE
				.getEPackage("http://galbenia.net/xmlns/alm/rm/RichText/v0.1")
				: new RichExtensionsPackageImpl());

		isInited = true;

		// Initialize simple dependencies
		BasePackage.eINSTANCE.eClass();
		XMLTypePackage.eINSTANCE.eClass();

		// Create package meta-data objects
		theRichExtensionsPackage.createPackageContents();

		// Initialize created meta-data
		theRichExtensionsPackage.initializePackageContents();

		// Mark meta-data to indicate it can't be changed
		theRichExtensionsPackage.freeze();

		return (RichExtensionsPackage) theRichExtensionsPackage;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EClass getDocumentRoot() {
		return documentRootEClass;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EAttribute getDocumentRoot_Mixed() {
		return (EAttribute) documentRootEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EReference getDocumentRoot_XMLNSPrefixMap() {
		return (EReference) documentRootEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EReference getDocumentRoot_XSISchemaLocation() {
		return (EReference) documentRootEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EReference getDocumentRoot_Collection() {
		return (EReference) documentRootEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EReference getDocumentRoot_Diagram() {
		return (EReference) documentRootEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EReference getDocumentRoot_Richtext() {
		return (EReference) documentRootEClass.getEStructuralFeatures().get(5);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EReference getDocumentRoot_Story() {
		return (EReference) documentRootEClass.getEStructuralFeatures().get(6);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EReference getDocumentRoot_Text() {
		return (EReference) documentRootEClass.getEStructuralFeatures().get(7);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EClass getEmbed() {
		return embedEClass;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EClass getEmbeddedCollection() {
		return embeddedCollectionEClass;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EClass getEmbeddedDiagram() {
		return embeddedDiagramEClass;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EClass getEmbeddedRichtext() {
		return embeddedRichtextEClass;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EAttribute getEmbeddedRichtext_Uri() {
		return (EAttribute) embeddedRichtextEClass.getEStructuralFeatures()
				.get(0);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EAttribute getEmbeddedRichtext_RelativeUri() {
		return (EAttribute) embeddedRichtextEClass.getEStructuralFeatures()
				.get(1);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EClass getEmbeddedStory() {
		return embeddedStoryEClass;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EAttribute getEmbeddedStory_FrameId() {
		return (EAttribute) embeddedStoryEClass.getEStructuralFeatures()
				.get(0);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EClass getText() {
		return textEClass;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public RichExtensionsFactory getRichExtensionsFactory() {
		return (RichExtensionsFactory) getEFactoryInstance();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private boolean isCreated = false;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void createPackageContents() {
		if (isCreated)
			return;
		isCreated = true;

		// Create classes and their features
		documentRootEClass = createEClass(0);
		createEAttribute(documentRootEClass, 0);
		createEReference(documentRootEClass, 1);
		createEReference(documentRootEClass,
				2);
		createEReference(documentRootEClass, 3);
		createEReference(documentRootEClass, 4);
		createEReference(documentRootEClass, 5);
		createEReference(documentRootEClass, 6);
		createEReference(documentRootEClass, 7);

		embedEClass = createEClass(1);

		embeddedCollectionEClass = createEClass(2);

		embeddedDiagramEClass = createEClass(3);

		embeddedRichtextEClass = createEClass(4);
		createEAttribute(embeddedRichtextEClass, 3);
		createEAttribute(embeddedRichtextEClass,
				4);

		embeddedStoryEClass = createEClass(5);
		createEAttribute(embeddedStoryEClass, 7);

		textEClass = createEClass(6);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	private boolean isInitialized = false;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void initializePackageContents() {
		if (isInitialized)
			return;
		isInitialized = true;

		// Initialize package
		setName("ex");
		setNsPrefix("rte");
		setNsURI("http://galbenia.net/xmlns/alm/rm/RichText/v0.1");

		// Obtain other dependent packages
		RichtextPackage theRichtextPackage = (RichtextPackage) EPackage.Registry.INSTANCE
				.getEPackage("http://www.w3.org/TR/REC-html40");
		XMLTypePackage theXMLTypePackage = (XMLTypePackage) EPackage.Registry.INSTANCE
				.getEPackage(XMLTypePackage.eNS_URI);
		BasePackage theBasePackage = (BasePackage) EPackage.Registry.INSTANCE
				.getEPackage("http://galbenia.net/xmlns/alm/rm/Base/v0.1");

		// Add supertypes to classes
		embeddedCollectionEClass.getESuperTypes().add(this.getEmbeddedRichtext());
		embeddedDiagramEClass.getESuperTypes().add(theRichtextPackage.getImageType());
		embeddedDiagramEClass.getESuperTypes().add(this.getEmbed());
		embeddedRichtextEClass.getESuperTypes().add(theRichtextPackage.getFlowContainer());
		embeddedRichtextEClass.getESuperTypes().add(theRichtextPackage.getBlockEntity());
		embeddedRichtextEClass.getESuperTypes().add(this.getEmbed());
		embeddedStoryEClass.getESuperTypes().add(theRichtextPackage.getImageType());
		embeddedStoryEClass.getESuperTypes().add(this.getEmbed());
		textEClass.getESuperTypes().add(theBasePackage.getArtifactRoot());
		textEClass.getESuperTypes().add(theRichtextPackage.getRoot());

		// Initialize classes and features; add operations and parameters
		initEClass(documentRootEClass, DocumentRoot.class, "DocumentRoot",
				!IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDocumentRoot_Mixed(), ecorePackage
				.getEFeatureMapEntry(), "mixed", null, 0, -1, null,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE,
				!IS_ID, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_XMLNSPrefixMap(), ecorePackage
				.getEStringToStringMapEntry(), null, "xMLNSPrefixMap", null, 0,
				-1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_XSISchemaLocation(), ecorePackage
				.getEStringToStringMapEntry(), null, "xSISchemaLocation", null,
				0, -1, null, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Collection(), this
				.getEmbeddedCollection(), null, "collection", null, 0, -2, null,
				IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE,
				!IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED,
				IS_ORDERED);
		initEReference(getDocumentRoot_Diagram(), this.getEmbeddedDiagram(),
				null, "diagram", null, 0, -2, null, IS_TRANSIENT,
				IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES,
				!IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Richtext(), this
				.getEmbeddedRichtext(), null, "richtext", null, 0, -2, null,
				IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE,
				!IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED,
				IS_ORDERED);
		initEReference(getDocumentRoot_Story(), this.getEmbeddedStory(), null,
				"story", null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE,
				IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES,
				!IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		initEReference(getDocumentRoot_Text(), this.getText(), null, "text",
				null, 0, -2, null, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE,
				IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				IS_DERIVED, IS_ORDERED);

		initEClass(embedEClass, Embed.class, "Embed", IS_ABSTRACT,
				IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(embeddedCollectionEClass, EmbeddedCollection.class,
				"EmbeddedCollection", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);

		initEClass(embeddedDiagramEClass, EmbeddedDiagram.class,
				"EmbeddedDiagram", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);

		initEClass(embeddedRichtextEClass, EmbeddedRichtext.class,
				"EmbeddedRichtext", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getEmbeddedRichtext_Uri(), theRichtextPackage.getURI(),
				"uri", null, 0, 1, EmbeddedRichtext.class, IS_TRANSIENT,
				IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
				!IS_DERIVED, IS_ORDERED);
		initEAttribute(getEmbeddedRichtext_RelativeUri(), theRichtextPackage
				.getURI(), "relativeUri", null, 0, 1, EmbeddedRichtext.class,
				!IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE,
				!IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

		initEClass(embeddedStoryEClass, EmbeddedStory.class,
				"EmbeddedStory", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getEmbeddedStory_FrameId(), theXMLTypePackage
				.getString(), "frameId", null, 0, 1, EmbeddedStory.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE,
				!IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(textEClass, Text.class, "Text", !IS_ABSTRACT,
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		// Create resource
		createResource("http://galbenia.net/xmlns/alm/rm/RichText/v0.1");

		// Create annotations
		// http:///org/eclipse/emf/ecore/util/ExtendedMetaData
		createExtendedMetaDataAnnotations();
	}

	/**
	 * Initializes the annotations for <b>http:///org/eclipse/emf/ecore/util/ExtendedMetaData</b>.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected void createExtendedMetaDataAnnotations() {
		String source = "http:///org/eclipse/emf/ecore/util/ExtendedMetaData";
		addAnnotation(documentRootEClass, source, new String[] { "name", "",
				"kind", "mixed" });
		addAnnotation(getDocumentRoot_Mixed(), source, new String[] { "kind",
				"elementWildcard", "name", ":mixed" });
		addAnnotation(getDocumentRoot_XMLNSPrefixMap(), source, new String[] {
				"kind", "attribute", "name", "xmlns:prefix" });
		addAnnotation(getDocumentRoot_XSISchemaLocation(), source, new String[] {
				"kind", "attribute", "name", "xsi:schemaLocation" });
		addAnnotation(getDocumentRoot_Collection(), source, new String[] {
				"kind", "element", "name", "collection", "namespace",
				"##targetNamespace", "affiliation",
				"http://www.w3.org/TR/REC-html40#FlowElement" });
		addAnnotation(getDocumentRoot_Diagram(), source, new String[] { "kind",
				"element", "name", "diagram", "namespace", "##targetNamespace",
				"affiliation", "http://www.w3.org/TR/REC-html40#FlowElement" });
		addAnnotation(getDocumentRoot_Richtext(), source, new String[] { "kind",
				"element", "name", "richtext", "namespace", "##targetNamespace",
				"affiliation", "http://www.w3.org/TR/REC-html40#FlowElement" });
		addAnnotation(getDocumentRoot_Story(), source, new String[] { "kind",
				"element", "name", "story", "namespace", "##targetNamespace",
				"affiliation", "http://www.w3.org/TR/REC-html40#FlowElement" });
		addAnnotation(getDocumentRoot_Text(), source, new String[] { "kind",
				"element", "name", "text", "namespace", "##targetNamespace" });
		addAnnotation(embedEClass, source, new String[] { "name", "Embed",
				"kind", "empty" });
		addAnnotation(embeddedCollectionEClass, source, new String[] { "name",
				"EmbeddedCollection", "kind", "empty" });
		addAnnotation(embeddedDiagramEClass, source, new String[] { "name",
				"EmbeddedDiagram", "kind", "empty" });
		addAnnotation(embeddedRichtextEClass, source, new String[] { "name",
				"EmbeddedRichtext", "kind", "empty" });
		addAnnotation(getEmbeddedRichtext_Uri(), source, new String[] { "kind",
				"attribute", "name", "absoluteHref" });
		addAnnotation(getEmbeddedRichtext_RelativeUri(), source,
				new String[] { "kind", "attribute", "name", "src" });
		addAnnotation(embeddedStoryEClass, source, new String[] { "name",
				"EmbeddedStory", "kind", "empty" });
		addAnnotation(getEmbeddedStory_FrameId(), source, new String[] { "kind",
				"attribute", "name", "frameId" });
		addAnnotation(textEClass, source, new String[] { "name", "Text",
				"kind", "elementOnly" });
	}

} //RichExtensionsPackageImpl
