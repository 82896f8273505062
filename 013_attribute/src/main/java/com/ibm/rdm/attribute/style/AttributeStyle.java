package com.ibm.rdm.attribute.style;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>AttributeStyle</b></em>'.
 * <!-- end-user-doc -->
 * @see com.ibm.rdm.attribute.style.StylePackage#getAttributeStyle()
 * @model extendedMetaData="name='AttributeStyle' kind='empty'"
 * @generated
 */
public interface AttributeStyle extends BaseAttributeStyle {
    /**
     * Returns the value of the '<em><b>CollectionQuery</b></em>' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>CollectionQuery</em>' attribute.
     * @see com.ibm.rdm.attribute.style.StylePackage#getAttributeStyle_CollectionQuery()
     * @generated
     */
    String getCollectionQuery();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.style.AttributeStyle#getCollectionQuery <em>CollectionQuery</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>CollectionQuery</em>' attribute.
     * @see #getCollectionQuery()
     * @generated
     */
    void setCollectionQuery(String value);

    /**
     * Returns the value of the '<em><b>DefaultValue</b></em>' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>DefaultValue</em>' attribute.
     * @see com.ibm.rdm.attribute.style.StylePackage#getAttributeStyle_DefaultValue()
     * @generated
     */
    String getDefaultValue();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.style.AttributeStyle#getDefaultValue <em>DefaultValue</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>DefaultValue</em>' attribute.
     * @see #getDefaultValue()
     * @generated
     */
    void setDefaultValue(String value);

    /**
     * Returns the value of the '<em><b>Required</b></em>' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>Required</em>' attribute.
     * @see com.ibm.rdm.attribute.style.StylePackage#getAttributeStyle_Required()
     * @generated
     */
    boolean isRequired();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.style.AttributeStyle#isRequired <em>Required</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>Required</em>' attribute.
     * @see #isRequired()
     * @generated
     */
    void setRequired(boolean value);

    /**
     * Unsets the value of the '{@link com.ibm.rdm.attribute.style.AttributeStyle#isRequired <em>Required</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #isSetRequired()
     * @generated
     */
    void unsetRequired();

    /**
     * Returns whether the value of the '{@link com.ibm.rdm.attribute.style.AttributeStyle#isRequired <em>Required</em>}' attribute is set.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #unsetRequired()
     * @generated
     */
    boolean isSetRequired();

    /**
     * Returns the value of the '<em><b>Type</b></em>' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>Type</em>' attribute.
     * @see com.ibm.rdm.attribute.style.StylePackage#getAttributeStyle_Type()
     * @generated
     */
    AttributeType getType();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.style.AttributeStyle#getType <em>Type</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>Type</em>' attribute.
     * @see #getType()
     * @generated
     */
    void setType(AttributeType value);

    /**
     * Unsets the value of the '{@link com.ibm.rdm.attribute.style.AttributeStyle#getType <em>Type</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #isSetType()
     * @generated
     */
    void unsetType();

    /**
     * Returns whether the value of the '{@link com.ibm.rdm.attribute.style.AttributeStyle#getType <em>Type</em>}' attribute is set.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #unsetType()
     * @generated
     */
    boolean isSetType();

    /**
     * Returns the value of the '<em><b>Group</b></em>' container reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>Group</em>' container reference.
     * @see com.ibm.rdm.attribute.style.StylePackage#getAttributeStyle_Group()
     * @generated
     */
    AttributeGroupStyle getGroup();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.style.AttributeStyle#getGroup <em>Group</em>}' container reference.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>Group</em>' container reference.
     * @see #getGroup()
     * @generated
     */
    void setGroup(AttributeGroupStyle value);

    /**
     * <!-- begin-user-doc --> Returns the key under which attribute values of this style are
     * stored: the namespace of its group, '#' and its id. <!-- end-user-doc -->
     * @model kind="operation"
     * @generated
     */
    String getKey();

} // AttributeStyle
