package com.ibm.rdm.attribute;

import com.ibm.rdm.base.Annotation;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>Attribute</b></em>': an
 * annotation of an element that carries a value under a key. <!-- end-user-doc -->
 * <p>
 * The following features are supported:
 * <ul>
 * <li>{@link com.ibm.rdm.attribute.Attribute#getKey <em>Key</em>}</li>
 * </ul>
 * </p>
 * @see com.ibm.rdm.attribute.AttributePackage#getAttribute()
 * @model abstract="true" extendedMetaData="name='Attribute' kind='empty'"
 * @generated
 */
public interface Attribute extends Annotation {
    /**
     * Returns the value of the '<em><b>Key</b></em>' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @return the value of the '<em>Key</em>' attribute.
     * @see #setKey(String)
     * @see com.ibm.rdm.attribute.AttributePackage#getAttribute_Key()
     * @model dataType="org.eclipse.emf.ecore.xml.type.String"
     *        extendedMetaData="kind='attribute' name='key'"
     * @generated
     */
    String getKey();

    /**
     * Sets the value of the '{@link com.ibm.rdm.attribute.Attribute#getKey <em>Key</em>}' attribute.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @param value the new value of the '<em>Key</em>' attribute.
     * @see #getKey()
     * @generated
     */
    void setKey(String value);

} // Attribute
