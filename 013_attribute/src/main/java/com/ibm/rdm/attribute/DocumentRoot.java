package com.ibm.rdm.attribute;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>Document Root</b></em>'.
 * <!-- end-user-doc -->
 * @see com.ibm.rdm.attribute.AttributePackage#getDocumentRoot()
 * @model extendedMetaData="name='' kind='mixed'"
 * @generated
 */
public interface DocumentRoot extends EObject {
    /**
     * Returns the value of the '<em><b>Mixed</b></em>' attribute list.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see com.ibm.rdm.attribute.AttributePackage#getDocumentRoot_Mixed()
     * @model unique="false" dataType="org.eclipse.emf.ecore.EFeatureMapEntry" many="true"
     *        extendedMetaData="kind='elementWildcard' name=':mixed'"
     * @generated
     */
    FeatureMap getMixed();

    /**
     * Returns the value of the '<em><b>XMLNS Prefix Map</b></em>' map.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see com.ibm.rdm.attribute.AttributePackage#getDocumentRoot_XMLNSPrefixMap()
     * @model mapType="org.eclipse.emf.ecore.EStringToStringMapEntry<org.eclipse.emf.ecore.EString, org.eclipse.emf.ecore.EString>" transient="true"
     *        extendedMetaData="kind='attribute' name='xmlns:prefix'"
     * @generated
     */
    EMap<String, String> getXMLNSPrefixMap();

    /**
     * Returns the value of the '<em><b>XSI Schema Location</b></em>' map.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see com.ibm.rdm.attribute.AttributePackage#getDocumentRoot_XSISchemaLocation()
     * @model mapType="org.eclipse.emf.ecore.EStringToStringMapEntry<org.eclipse.emf.ecore.EString, org.eclipse.emf.ecore.EString>" transient="true"
     *        extendedMetaData="kind='attribute' name='xsi:schemaLocation'"
     * @generated
     */
    EMap<String, String> getXSISchemaLocation();

    /**
     * Returns the value of the '<em><b>AttributeGroup</b></em>' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #setAttributeGroup(AttributeGroup)
     * @see com.ibm.rdm.attribute.AttributePackage#getDocumentRoot_AttributeGroup()
     * @model containment="true" upper="-2" transient="true" volatile="true" derived="true"
     *        extendedMetaData="kind='element' name='attributeGroup' namespace='##targetNamespace' affiliation='http://galbenia.net/xmlns/alm/rm/Base/v0.1#annotation'"
     * @generated
     */
    AttributeGroup getAttributeGroup();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.DocumentRoot#getAttributeGroup <em>AttributeGroup</em>}' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getAttributeGroup()
     * @generated
     */
    void setAttributeGroup(AttributeGroup value);

    /**
     * Returns the value of the '<em><b>BooleanAttribute</b></em>' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #setBooleanAttribute(BooleanAttribute)
     * @see com.ibm.rdm.attribute.AttributePackage#getDocumentRoot_BooleanAttribute()
     * @model containment="true" upper="-2" transient="true" volatile="true" derived="true"
     *        extendedMetaData="kind='element' name='booleanAttribute' namespace='##targetNamespace' affiliation='http://galbenia.net/xmlns/alm/rm/Base/v0.1#annotation'"
     * @generated
     */
    BooleanAttribute getBooleanAttribute();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.DocumentRoot#getBooleanAttribute <em>BooleanAttribute</em>}' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getBooleanAttribute()
     * @generated
     */
    void setBooleanAttribute(BooleanAttribute value);

    /**
     * Returns the value of the '<em><b>CollectionAttribute</b></em>' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #setCollectionAttribute(CollectionAttribute)
     * @see com.ibm.rdm.attribute.AttributePackage#getDocumentRoot_CollectionAttribute()
     * @model containment="true" upper="-2" transient="true" volatile="true" derived="true"
     *        extendedMetaData="kind='element' name='CollectionAttribute' namespace='##targetNamespace' affiliation='http://galbenia.net/xmlns/alm/rm/Base/v0.1#annotation'"
     * @generated
     */
    CollectionAttribute getCollectionAttribute();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.DocumentRoot#getCollectionAttribute <em>CollectionAttribute</em>}' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getCollectionAttribute()
     * @generated
     */
    void setCollectionAttribute(CollectionAttribute value);

    /**
     * Returns the value of the '<em><b>DateAttribute</b></em>' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #setDateAttribute(DateAttribute)
     * @see com.ibm.rdm.attribute.AttributePackage#getDocumentRoot_DateAttribute()
     * @model containment="true" upper="-2" transient="true" volatile="true" derived="true"
     *        extendedMetaData="kind='element' name='dateAttribute' namespace='##targetNamespace' affiliation='http://galbenia.net/xmlns/alm/rm/Base/v0.1#annotation'"
     * @generated
     */
    DateAttribute getDateAttribute();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.DocumentRoot#getDateAttribute <em>DateAttribute</em>}' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getDateAttribute()
     * @generated
     */
    void setDateAttribute(DateAttribute value);

    /**
     * Returns the value of the '<em><b>DecimalAttribute</b></em>' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #setDecimalAttribute(DecimalAttribute)
     * @see com.ibm.rdm.attribute.AttributePackage#getDocumentRoot_DecimalAttribute()
     * @model containment="true" upper="-2" transient="true" volatile="true" derived="true"
     *        extendedMetaData="kind='element' name='decimalAttribute' namespace='##targetNamespace' affiliation='http://galbenia.net/xmlns/alm/rm/Base/v0.1#annotation'"
     * @generated
     */
    DecimalAttribute getDecimalAttribute();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.DocumentRoot#getDecimalAttribute <em>DecimalAttribute</em>}' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getDecimalAttribute()
     * @generated
     */
    void setDecimalAttribute(DecimalAttribute value);

    /**
     * Returns the value of the '<em><b>EnumerationAttribute</b></em>' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #setEnumerationAttribute(EnumerationAttribute)
     * @see com.ibm.rdm.attribute.AttributePackage#getDocumentRoot_EnumerationAttribute()
     * @model containment="true" upper="-2" transient="true" volatile="true" derived="true"
     *        extendedMetaData="kind='element' name='enumerationAttribute' namespace='##targetNamespace' affiliation='http://galbenia.net/xmlns/alm/rm/Base/v0.1#annotation'"
     * @generated
     */
    EnumerationAttribute getEnumerationAttribute();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.DocumentRoot#getEnumerationAttribute <em>EnumerationAttribute</em>}' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getEnumerationAttribute()
     * @generated
     */
    void setEnumerationAttribute(EnumerationAttribute value);

    /**
     * Returns the value of the '<em><b>FloatAttribute</b></em>' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #setFloatAttribute(FloatAttribute)
     * @see com.ibm.rdm.attribute.AttributePackage#getDocumentRoot_FloatAttribute()
     * @model containment="true" upper="-2" transient="true" volatile="true" derived="true"
     *        extendedMetaData="kind='element' name='floatAttribute' namespace='##targetNamespace' affiliation='http://galbenia.net/xmlns/alm/rm/Base/v0.1#annotation'"
     * @generated
     */
    FloatAttribute getFloatAttribute();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.DocumentRoot#getFloatAttribute <em>FloatAttribute</em>}' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getFloatAttribute()
     * @generated
     */
    void setFloatAttribute(FloatAttribute value);

    /**
     * Returns the value of the '<em><b>IntegerAttribute</b></em>' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #setIntegerAttribute(IntegerAttribute)
     * @see com.ibm.rdm.attribute.AttributePackage#getDocumentRoot_IntegerAttribute()
     * @model containment="true" upper="-2" transient="true" volatile="true" derived="true"
     *        extendedMetaData="kind='element' name='integerAttribute' namespace='##targetNamespace' affiliation='http://galbenia.net/xmlns/alm/rm/Base/v0.1#annotation'"
     * @generated
     */
    IntegerAttribute getIntegerAttribute();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.DocumentRoot#getIntegerAttribute <em>IntegerAttribute</em>}' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getIntegerAttribute()
     * @generated
     */
    void setIntegerAttribute(IntegerAttribute value);

    /**
     * Returns the value of the '<em><b>StringAttribute</b></em>' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #setStringAttribute(StringAttribute)
     * @see com.ibm.rdm.attribute.AttributePackage#getDocumentRoot_StringAttribute()
     * @model containment="true" upper="-2" transient="true" volatile="true" derived="true"
     *        extendedMetaData="kind='element' name='stringAttribute' namespace='##targetNamespace' affiliation='http://galbenia.net/xmlns/alm/rm/Base/v0.1#annotation'"
     * @generated
     */
    StringAttribute getStringAttribute();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.DocumentRoot#getStringAttribute <em>StringAttribute</em>}' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getStringAttribute()
     * @generated
     */
    void setStringAttribute(StringAttribute value);

    /**
     * Returns the value of the '<em><b>URIAttribute</b></em>' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #setURIAttribute(URIAttribute)
     * @see com.ibm.rdm.attribute.AttributePackage#getDocumentRoot_URIAttribute()
     * @model containment="true" upper="-2" transient="true" volatile="true" derived="true"
     *        extendedMetaData="kind='element' name='URIAttribute' namespace='##targetNamespace' affiliation='http://galbenia.net/xmlns/alm/rm/Base/v0.1#annotation'"
     * @generated
     */
    URIAttribute getURIAttribute();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.DocumentRoot#getURIAttribute <em>URIAttribute</em>}' containment reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getURIAttribute()
     * @generated
     */
    void setURIAttribute(URIAttribute value);

} // DocumentRoot
