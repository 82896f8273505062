package com.ibm.rdm.richtext.model.ex;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>Document 
 * Root</b></em>'. <!-- end-user-doc -->
 * 
 * <p>
 * The following features are supported:
 * <ul>
 * <li>{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getMixed <em>Mixed</em>}</li>
 * <li>{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}</li>
 * <li>{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getXSISchemaLocation <em>XSI Schema Location</em>}</li>
 * <li>{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getCollection <em>Collection</em>}</li>
 * <li>{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getDiagram <em>Diagram</em>}</li>
 * <li>{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getRichtext <em>Richtext</em>}</li>
 * <li>{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getStory <em>Story</em>}</li>
 * <li>{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getText <em>Text</em>}</li>
 * </ul>
 * </p>
 * 
 * @see com.ibm.rdm.richtext.model.ex.RichExtensionsPackage#getDocumentRoot()
 * @model extendedMetaData="name='' kind='mixed'"
 * @generated
 */
public interface DocumentRoot extends EObject {
	/**
	 * Returns the value of the '<em><b>Mixed</b></em>' attribute list.
	 * The list contents are of type {@link org.eclipse.emf.ecore.util.FeatureMap.Entry}.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Mixed</em>' attribute list isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Mixed</em>' attribute list.
	 * @see com.ibm.rdm.richtext.model.ex.RichExtensionsPackage#getDocumentRoot_Mixed()
	 * @model unique="false" dataType="org.eclipse.emf.ecore.EFeatureMapEntry" many="true"
	 *        extendedMetaData="kind='elementWildcard' name=':mixed'"
	 * @generated
	 */
    FeatureMap getMixed();

    /**
	 * Returns the value of the '<em><b>XMLNS Prefix Map</b></em>' map.
	 * The key is of type {@link java.lang.String},
	 * and the value is of type {@link java.lang.String},
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>XMLNS Prefix Map</em>' map.
	 * @see com.ibm.rdm.richtext.model.ex.RichExtensionsPackage#getDocumentRoot_XMLNSPrefixMap()
	 * @model mapType="org.eclipse.emf.ecore.EStringToStringMapEntry<org.eclipse.emf.ecore.EString, org.eclipse.emf.ecore.EString>" transient="true"
	 *        extendedMetaData="kind='attribute' name='xmlns:prefix'"
	 * @generated
	 */
    EMap<String, String> getXMLNSPrefixMap();

    /**
	 * Returns the value of the '<em><b>XSI Schema Location</b></em>' map.
	 * The key is of type {@link java.lang.String},
	 * and the value is of type {@link java.lang.String},
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>XSI Schema Location</em>' map.
	 * @see com.ibm.rdm.richtext.model.ex.RichExtensionsPackage#getDocumentRoot_XSISchemaLocation()
	 * @model mapType="org.eclipse.emf.ecore.EStringToStringMapEntry<org.eclipse.emf.ecore.EString, org.eclipse.emf.ecore.EString>" transient="true"
	 *        extendedMetaData="kind='attribute' name='xsi:schemaLocation'"
	 * @generated
	 */
    EMap<String, String> getXSISchemaLocation();

    /**
	 * Returns the value of the '<em><b>Collection</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Collection</em>' containment reference.
	 * @see #setCollection(EmbeddedCollection)
	 * @see com.ibm.rdm.richtext.model.ex.RichExtensionsPackage#getDocumentRoot_Collection()
	 * @model containment="true"
	 *        extendedMetaData="kind='element' name='collection' namespace='##targetNamespace' group='#group:0'"
	 * @generated
	 */
    EmbeddedCollection getCollection();

    /**
	 * Sets the value of the '{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getCollection <em>Collection</em>}' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Collection</em>' containment reference.
	 * @see #getCollection()
	 * @generated
	 */
    void setCollection(EmbeddedCollection value);

    /**
	 * Returns the value of the '<em><b>Diagram</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Diagram</em>' containment reference.
	 * @see #setDiagram(EmbeddedDiagram)
	 * @see com.ibm.rdm.richtext.model.ex.RichExtensionsPackage#getDocumentRoot_Diagram()
	 * @model containment="true"
	 *        extendedMetaData="kind='element' name='diagram' namespace='##targetNamespace' group='#group:0'"
	 * @generated
	 */
    EmbeddedDiagram getDiagram();

    /**
	 * Sets the value of the '{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getDiagram <em>Diagram</em>}' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Diagram</em>' containment reference.
	 * @see #getDiagram()
	 * @generated
	 */
    void setDiagram(EmbeddedDiagram value);

    /**
	 * Returns the value of the '<em><b>Richtext</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Richtext</em>' containment reference.
	 * @see #setRichtext(EmbeddedRichtext)
	 * @see com.ibm.rdm.richtext.model.ex.RichExtensionsPackage#getDocumentRoot_Richtext()
	 * @model containment="true"
	 *        extendedMetaData="kind='element' name='richtext' namespace='##targetNamespace' group='#group:0'"
	 * @generated
	 */
    EmbeddedRichtext getRichtext();

    /**
	 * Sets the value of the '{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getRichtext <em>Richtext</em>}' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Richtext</em>' containment reference.
	 * @see #getRichtext()
	 * @generated
	 */
    void setRichtext(EmbeddedRichtext value);

    /**
	 * Returns the value of the '<em><b>Story</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Story</em>' containment reference.
	 * @see #setStory(EmbeddedStory)
	 * @see com.ibm.rdm.richtext.model.ex.RichExtensionsPackage#getDocumentRoot_Story()
	 * @model containment="true"
	 *        extendedMetaData="kind='element' name='story' namespace='##targetNamespace' group='#group:0'"
	 * @generated
	 */
    EmbeddedStory getStory();

    /**
	 * Sets the value of the '{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getStory <em>Story</em>}' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Story</em>' containment reference.
	 * @see #getStory()
	 * @generated
	 */
    void setStory(EmbeddedStory value);

    /**
	 * Returns the value of the '<em><b>Text</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Text</em>' containment reference.
	 * @see #setText(Text)
	 * @see com.ibm.rdm.richtext.model.ex.RichExtensionsPackage#getDocumentRoot_Text()
	 * @model containment="true"
	 *        extendedMetaData="kind='element' name='text' namespace='##targetNamespace' group='#group:0'"
	 * @generated
	 */
    Text getText();

    /**
	 * Sets the value of the '{@link com.ibm.rdm.richtext.model.ex.DocumentRoot#getText <em>Text</em>}' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Text</em>' containment reference.
	 * @see #getText()
	 * @generated
	 */
    void setText(Text value);

} // DocumentRoot
