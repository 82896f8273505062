package com.ibm.team.repository.migration.internal.blackboard;

import com.ibm.team.repository.migration.blackboard.IArbitraryProperties;

/**
 * A representation of the model object '<em><b>ArbitraryProperties</b></em>'.
 * @generated
 */
public interface ArbitraryProperties extends DynamicElement, IArbitraryProperties {
} // ArbitraryProperties
