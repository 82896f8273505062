package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>ConfigurationAwareSimpleItem</b></em>'.
 * @generated
 */
public interface ConfigurationAwareSimpleItem extends SimpleItem, ConfigurationAwareSimpleItemHandle {
} // ConfigurationAwareSimpleItem
