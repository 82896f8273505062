package com.ibm.team.repository.service.internal.rdbmap;



/**
 * A representation of the model object '<em><b>SingleValuedFeatureMap</b></em>'.
 * @generated
 */
public interface SingleValuedFeatureMap extends FeatureMap {
} // SingleValuedFeatureMap
