package com.ibm.team.repository.migration.internal.blackboard;

import com.ibm.team.repository.migration.blackboard.IUnknownProperties;

/**
 * A representation of the model object '<em><b>UnknownProperties</b></em>'.
 * @generated
 */
public interface UnknownProperties extends ArbitraryProperties, IUnknownProperties {
} // UnknownProperties
