package com.ibm.rdm.richtext.model.ex;

import com.ibm.rdm.richtext.model.ex.impl.RichExtensionsPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * <!-- begin-user-doc --> The <b>Package</b> for the model. It contains accessors
 * for the meta objects to represent
 * <ul>
 * <li>each class,</li>
 * <li>each feature of each class,</li>
 * <li>each enum,</li>
 * <li>and each data type</li>
 * </ul>
 * <!-- end-user-doc -->
 * 
 * @see com.ibm.rdm.richtext.model.ex.RichExtensionsFactory
 * @model kind="package" extendedMetaData="qualified='false'"
 * @generated
 */
public interface RichExtensionsPackage extends EPackage {
	/**
	 * The package name.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	String eNAME = "ex"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	String eNS_URI = "http://galbenia.net/xmlns/alm/rm/RichText/v0.1"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	String eNS_PREFIX = "rte"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	RichExtensionsPackage eINSTANCE = RichExtensionsPackageImpl
			.init();

	/**
	 * The meta object id for the '{@link com.ibm.rdm.richtext.model.ex.impl.DocumentRootImpl <em>Document Root</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.rdm.richtext.model.ex.impl.DocumentRootImpl
	 * @see com.ibm.rdm.richtext.model.ex.impl.RichExtensionsPackageImpl#getDocumentRoot()
	 * @generated
	 */
	int DOCUMENT_ROOT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.richtext.model.ex.impl.EmbedImpl <em>Embed</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.rdm.richtext.model.ex.impl.EmbedImpl
	 * @see com.ibm.rdm.richtext.model.ex.impl.RichExtensionsPackageImpl#getEmbed()
	 * @generated
	 */
	int EMBED = 1;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.richtext.model.ex.impl.EmbeddedRichtextImpl <em>Embedded Richtext</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.rdm.richtext.model.ex.impl.EmbeddedRichtextImpl
	 * @see com.ibm.rdm.richtext.model.ex.impl.RichExtensionsPackageImpl#getEmbeddedRichtext()
	 * @generated
	 */
	int EMBEDDED_RICHTEXT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.richtext.model.ex.impl.EmbeddedCollectionImpl <em>Embedded Collection</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.rdm.richtext.model.ex.impl.EmbeddedCollectionImpl
	 * @see com.ibm.rdm.richtext.model.ex.impl.RichExtensionsPackageImpl#getEmbeddedCollection()
	 * @generated
	 */
	int EMBEDDED_COLLECTION = 2;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.richtext.model.ex.impl.EmbeddedDiagramImpl <em>Embedded Diagram</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.rdm.richtext.model.ex.impl.EmbeddedDiagramImpl
	 * @see com.ibm.rdm.richtext.model.ex.impl.RichExtensionsPackageImpl#getEmbeddedDiagram()
	 * @generated
	 */
	int EMBEDDED_DIAGRAM = 3;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.richtext.model.ex.impl.EmbeddedStoryImpl <em>Embedded Story</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.rdm.richtext.model.ex.impl.EmbeddedStoryImpl
	 * @see com.ibm.rdm.richtext.model.ex.impl.RichExtensionsPackageImpl#getEmbeddedStory()
	 * @generated
	 */
	int EMBEDDED_STORY = 5;

	/**
	 * The meta object id for the '{@link com.ibm.rdm.richtext.model.ex.impl.TextImpl <em>Text</em>}' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see com.ibm.rdm.richtext.model.ex.impl.TextImpl
	 * @see com.ibm.rdm.richtext.model.ex.impl.RichExtensionsPackageImpl#getText()
	 * @generated
	 */
	int TEXT = 6;

	/**
	 * The feature id for the '<em><b>Mixed</b></em>' attribute list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__MIXED = 0;

	/**
	 * The feature id for the '<em><b>XMLNS Prefix Map</b></em>' map.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__XMLNS_PREFIX_MAP = 1;

	/**
	 * The feature id for the '<em><b>XSI Schema Location</b></em>' map.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = 2;

	/**
	 * The feature id for the '<em><b>Collection</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__COLLECTION = 3;

	/**
	 * The feature id for the '<em><b>Diagram</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__DIAGRAM = 4;

	/**
	 * The feature id for the '<em><b>Richtext</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__RICHTEXT = 5;

	/**
	 * The feature id for the '<em><b>Story</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__STORY = 6;

	/**
	 * The feature id for the '<em><b>Text</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
    int DOCUMENT_ROOT__TEXT = 7;

    /**
	 * The number of structural features of the '<em>Document Root</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
    int DOCUMENT_ROOT_FEATURE_COUNT = 8;


    /**
	 * The number of structural features of the '<em>Embed</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
    int EMBED_FEATURE_COUNT = 0;

    /**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_RICHTEXT__ID = 0;

	/**
	 * The feature id for the '<em><b>Style</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_RICHTEXT__STYLE = 1;

	/**
	 * The feature id for the '<em><b>Alignment</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_RICHTEXT__ALIGNMENT = 2;

	/**
	 * The feature id for the '<em><b>Uri</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_RICHTEXT__URI = 3;

	/**
	 * The feature id for the '<em><b>Relative Uri</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_RICHTEXT__RELATIVE_URI = 4;

	/**
	 * The number of structural features of the '<em>Embedded Richtext</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_RICHTEXT_FEATURE_COUNT = 5;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_COLLECTION__ID = 0;

	/**
	 * The feature id for the '<em><b>Style</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_COLLECTION__STYLE = 1;

	/**
	 * The feature id for the '<em><b>Alignment</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_COLLECTION__ALIGNMENT = 2;

	/**
	 * The feature id for the '<em><b>Uri</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_COLLECTION__URI = 3;

	/**
	 * The feature id for the '<em><b>Relative Uri</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_COLLECTION__RELATIVE_URI = 4;

	/**
	 * The number of structural features of the '<em>Embedded Collection</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_COLLECTION_FEATURE_COUNT = EMBEDDED_RICHTEXT_FEATURE_COUNT + 0;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_DIAGRAM__ID = 0;

	/**
	 * The feature id for the '<em><b>Alt</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_DIAGRAM__ALT = 1;

	/**
	 * The feature id for the '<em><b>Border</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_DIAGRAM__BORDER = 2;

	/**
	 * The feature id for the '<em><b>Height</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_DIAGRAM__HEIGHT = 3;

	/**
	 * The feature id for the '<em><b>Relative Path</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_DIAGRAM__RELATIVE_PATH = 4;

	/**
	 * The feature id for the '<em><b>Uri</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_DIAGRAM__URI = 5;

	/**
	 * The feature id for the '<em><b>Width</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_DIAGRAM__WIDTH = 6;

	/**
	 * The number of structural features of the '<em>Embedded Diagram</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_DIAGRAM_FEATURE_COUNT = 7;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_STORY__ID = 0;

	/**
	 * The feature id for the '<em><b>Alt</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_STORY__ALT = 1;

	/**
	 * The feature id for the '<em><b>Border</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_STORY__BORDER = 2;

	/**
	 * The feature id for the '<em><b>Height</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_STORY__HEIGHT = 3;

	/**
	 * The feature id for the '<em><b>Relative Path</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_STORY__RELATIVE_PATH = 4;

	/**
	 * The feature id for the '<em><b>Uri</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_STORY__URI = 5;

	/**
	 * The feature id for the '<em><b>Width</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_STORY__WIDTH = 6;

	/**
	 * The feature id for the '<em><b>Frame Id</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_STORY__FRAME_ID = 7;

	/**
	 * The number of structural features of the '<em>Embedded Story</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int EMBEDDED_STORY_FEATURE_COUNT = 8;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int TEXT__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int TEXT__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int TEXT__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int TEXT__NAME = 3;

	/**
	 * The feature id for the '<em><b>Synopsis</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int TEXT__SYNOPSIS = 4;

	/**
	 * The feature id for the '<em><b>Identifier</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int TEXT__IDENTIFIER = 5;

	/**
	 * The feature id for the '<em><b>Title</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int TEXT__TITLE = 6;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	int TEXT__ID = 7;

	/**
	 * The feature id for the '<em><b>Body</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
    int TEXT__BODY = 8;

    /**
	 * The number of structural features of the '<em>Text</em>' class.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
    int TEXT_FEATURE_COUNT = 9;


	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.richtext.model.ex.DocumentRoot <em>Document Root</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Document Root</em>'.
	 * @see com.ibm.rdm.richtext.model.ex.DocumentRoot
	 * @generated
	 */
 EClass getDocumentRoot();

	/**
	 * Returns the meta object for the attribute list '{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getMixed <em>Mixed</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute list '<em>Mixed</em>'.
	 * @see com.ibm.rdm.richtext.model.ex.DocumentRoot#getMixed()
	 * @see #getDocumentRoot()
	 * @generated
	 */
 EAttribute getDocumentRoot_Mixed();

	/**
	 * Returns the meta object for the map '{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the map '<em>XMLNS Prefix Map</em>'.
	 * @see com.ibm.rdm.richtext.model.ex.DocumentRoot#getXMLNSPrefixMap()
	 * @see #getDocumentRoot()
	 * @generated
	 */
 EReference getDocumentRoot_XMLNSPrefixMap();

	/**
	 * Returns the meta object for the map '{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getXSISchemaLocation <em>XSI Schema Location</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the map '<em>XSI Schema Location</em>'.
	 * @see com.ibm.rdm.richtext.model.ex.DocumentRoot#getXSISchemaLocation()
	 * @see #getDocumentRoot()
	 * @generated
	 */
 EReference getDocumentRoot_XSISchemaLocation();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getCollection <em>Collection</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference '<em>Collection</em>'.
	 * @see com.ibm.rdm.richtext.model.ex.DocumentRoot#getCollection()
	 * @see #getDocumentRoot()
	 * @generated
	 */
 EReference getDocumentRoot_Collection();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getDiagram <em>Diagram</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference '<em>Diagram</em>'.
	 * @see com.ibm.rdm.richtext.model.ex.DocumentRoot#getDiagram()
	 * @see #getDocumentRoot()
	 * @generated
	 */
 EReference getDocumentRoot_Diagram();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getRichtext <em>Richtext</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference '<em>Richtext</em>'.
	 * @see com.ibm.rdm.richtext.model.ex.DocumentRoot#getRichtext()
	 * @see #getDocumentRoot()
	 * @generated
	 */
 EReference getDocumentRoot_Richtext();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getStory <em>Story</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference '<em>Story</em>'.
	 * @see com.ibm.rdm.richtext.model.ex.DocumentRoot#getStory()
	 * @see #getDocumentRoot()
	 * @generated
	 */
 EReference getDocumentRoot_Story();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getText <em>Text</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the containment reference '<em>Text</em>'.
	 * @see com.ibm.rdm.richtext.model.ex.DocumentRoot#getText()
	 * @see #getDocumentRoot()
	 * @generated
	 */
 EReference getDocumentRoot_Text();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.richtext.model.ex.Embed <em>Embed</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Embed</em>'.
	 * @see com.ibm.rdm.richtext.model.ex.Embed
	 * @generated
	 */
 EClass getEmbed();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.richtext.model.ex.EmbeddedCollection <em>Embedded Collection</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Embedded Collection</em>'.
	 * @see com.ibm.rdm.richtext.model.ex.EmbeddedCollection
	 * @generated
	 */
 EClass getEmbeddedCollection();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.richtext.model.ex.EmbeddedDiagram <em>Embedded Diagram</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Embedded Diagram</em>'.
	 * @see com.ibm.rdm.richtext.model.ex.EmbeddedDiagram
	 * @generated
	 */
 EClass getEmbeddedDiagram();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.richtext.model.ex.EmbeddedRichtext <em>Embedded Richtext</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Embedded Richtext</em>'.
	 * @see com.ibm.rdm.richtext.model.ex.EmbeddedRichtext
	 * @generated
	 */
	EClass getEmbeddedRichtext();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.richtext.model.ex.EmbeddedRichtext#getUri <em>Uri</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Uri</em>'.
	 * @see com.ibm.rdm.richtext.model.ex.EmbeddedRichtext#getUri()
	 * @see #getEmbeddedRichtext()
	 * @generated
	 */
	EAttribute getEmbeddedRichtext_Uri();

	/**
	 * Returns the meta object for the attribute '<em>Relative Uri</em>' of '{@link com.ibm.rdm.richtext.model.ex.EmbeddedRichtext <em>Embedded Richtext</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Relative Uri</em>'.
	 * @see #getEmbeddedRichtext()
	 * @generated
	 */
	EAttribute getEmbeddedRichtext_RelativeUri();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.richtext.model.ex.EmbeddedStory <em>Embedded Story</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Embedded Story</em>'.
	 * @see com.ibm.rdm.richtext.model.ex.EmbeddedStory
	 * @generated
	 */
 EClass getEmbeddedStory();

	/**
	 * Returns the meta object for the attribute '{@link com.ibm.rdm.richtext.model.ex.EmbeddedStory#getFrameId <em>Frame Id</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for the attribute '<em>Frame Id</em>'.
	 * @see com.ibm.rdm.richtext.model.ex.EmbeddedStory#getFrameId()
	 * @see #getEmbeddedStory()
	 * @generated
	 */
 EAttribute getEmbeddedStory_FrameId();

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.richtext.model.ex.Text <em>Text</em>}'.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the meta object for class '<em>Text</em>'.
	 * @see com.ibm.rdm.richtext.model.ex.Text
	 * @generated
	 */
 EClass getText();

	/**
	 * Returns the factory that creates the instances of the model.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the factory that creates the instances of the model.
	 * @generated
	 */
 RichExtensionsFactory getRichExtensionsFactory();

	/**
	 * <!-- begin-user-doc -->
	 * Defines literals for the meta objects that represent
	 * <ul>
	 * <li>each class,</li>
	 * <li>each feature of each class,</li>
	 * <li>each enum,</li>
	 * <li>and each data type</li>
	 * </ul>
	 * <!-- end-user-doc -->
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.rdm.richtext.model.ex.impl.DocumentRootImpl <em>Document Root</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.rdm.richtext.model.ex.impl.DocumentRootImpl
		 * @see com.ibm.rdm.richtext.model.ex.impl.RichExtensionsPackageImpl#getDocumentRoot()
		 * @generated
		 */
		EClass DOCUMENT_ROOT = eINSTANCE.getDocumentRoot();

		/**
		 * The meta object literal for the '<em><b>Mixed</b></em>' attribute list feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute DOCUMENT_ROOT__MIXED = eINSTANCE.getDocumentRoot_Mixed();

		/**
		 * The meta object literal for the '<em><b>XMLNS Prefix Map</b></em>' map feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference DOCUMENT_ROOT__XMLNS_PREFIX_MAP = eINSTANCE.getDocumentRoot_XMLNSPrefixMap();

		/**
		 * The meta object literal for the '<em><b>XSI Schema Location</b></em>' map feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference DOCUMENT_ROOT__XSI_SCHEMA_LOCATION = eINSTANCE.getDocumentRoot_XSISchemaLocation();

		/**
		 * The meta object literal for the '<em><b>Collection</b></em>' containment reference feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference DOCUMENT_ROOT__COLLECTION = eINSTANCE.getDocumentRoot_Collection();

		/**
		 * The meta object literal for the '<em><b>Diagram</b></em>' containment reference feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference DOCUMENT_ROOT__DIAGRAM = eINSTANCE.getDocumentRoot_Diagram();

		/**
		 * The meta object literal for the '<em><b>Richtext</b></em>' containment reference feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference DOCUMENT_ROOT__RICHTEXT = eINSTANCE.getDocumentRoot_Richtext();

		/**
		 * The meta object literal for the '<em><b>Story</b></em>' containment reference feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference DOCUMENT_ROOT__STORY = eINSTANCE.getDocumentRoot_Story();

		/**
		 * The meta object literal for the '<em><b>Text</b></em>' containment reference feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EReference DOCUMENT_ROOT__TEXT = eINSTANCE.getDocumentRoot_Text();

		/**
		 * The meta object literal for the '{@link com.ibm.rdm.richtext.model.ex.impl.EmbedImpl <em>Embed</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.rdm.richtext.model.ex.impl.EmbedImpl
		 * @see com.ibm.rdm.richtext.model.ex.impl.RichExtensionsPackageImpl#getEmbed()
		 * @generated
		 */
		EClass EMBED = eINSTANCE.getEmbed();

		/**
		 * The meta object literal for the '{@link com.ibm.rdm.richtext.model.ex.impl.EmbeddedCollectionImpl <em>Embedded Collection</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.rdm.richtext.model.ex.impl.EmbeddedCollectionImpl
		 * @see com.ibm.rdm.richtext.model.ex.impl.RichExtensionsPackageImpl#getEmbeddedCollection()
		 * @generated
		 */
		EClass EMBEDDED_COLLECTION = eINSTANCE.getEmbeddedCollection();

		/**
		 * The meta object literal for the '{@link com.ibm.rdm.richtext.model.ex.impl.EmbeddedDiagramImpl <em>Embedded Diagram</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.rdm.richtext.model.ex.impl.EmbeddedDiagramImpl
		 * @see com.ibm.rdm.richtext.model.ex.impl.RichExtensionsPackageImpl#getEmbeddedDiagram()
		 * @generated
		 */
		EClass EMBEDDED_DIAGRAM = eINSTANCE.getEmbeddedDiagram();

		/**
		 * The meta object literal for the '{@link com.ibm.rdm.richtext.model.ex.impl.EmbeddedRichtextImpl <em>Embedded Richtext</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.rdm.richtext.model.ex.impl.EmbeddedRichtextImpl
		 * @see com.ibm.rdm.richtext.model.ex.impl.RichExtensionsPackageImpl#getEmbeddedRichtext()
		 * @generated
		 */
		EClass EMBEDDED_RICHTEXT = eINSTANCE.getEmbeddedRichtext();

		/**
		 * The meta object literal for the '<em><b>Uri</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute EMBEDDED_RICHTEXT__URI = eINSTANCE.getEmbeddedRichtext_Uri();

		/**
		 * The meta object literal for the '<em><b>Relative Uri</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute EMBEDDED_RICHTEXT__RELATIVE_URI = eINSTANCE.getEmbeddedRichtext_RelativeUri();

		/**
		 * The meta object literal for the '{@link com.ibm.rdm.richtext.model.ex.impl.EmbeddedStoryImpl <em>Embedded Story</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.rdm.richtext.model.ex.impl.EmbeddedStoryImpl
		 * @see com.ibm.rdm.richtext.model.ex.impl.RichExtensionsPackageImpl#getEmbeddedStory()
		 * @generated
		 */
		EClass EMBEDDED_STORY = eINSTANCE.getEmbeddedStory();

		/**
		 * The meta object literal for the '<em><b>Frame Id</b></em>' attribute feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		EAttribute EMBEDDED_STORY__FRAME_ID = eINSTANCE.getEmbeddedStory_FrameId();

		/**
		 * The meta object literal for the '{@link com.ibm.rdm.richtext.model.ex.impl.TextImpl <em>Text</em>}' class.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see com.ibm.rdm.richtext.model.ex.impl.TextImpl
		 * @see com.ibm.rdm.richtext.model.ex.impl.RichExtensionsPackageImpl#getText()
		 * @generated
		 */
		EClass TEXT = eINSTANCE.getText();

	}

} //RichExtensionsPackage
