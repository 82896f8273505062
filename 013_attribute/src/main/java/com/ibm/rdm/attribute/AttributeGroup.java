package com.ibm.rdm.attribute;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>Group</b></em>': names,
 * by its key, the attribute group an element belongs to. <!-- end-user-doc -->
 * @see com.ibm.rdm.attribute.AttributePackage#getAttributeGroup()
 * @model extendedMetaData="name='AttributeGroup' kind='empty'"
 * @generated
 */
public interface AttributeGroup extends Attribute {
} // AttributeGroup
