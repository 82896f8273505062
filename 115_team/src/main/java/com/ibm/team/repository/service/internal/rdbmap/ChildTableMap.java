package com.ibm.team.repository.service.internal.rdbmap;



/**
 * A representation of the model object '<em><b>ChildTableMap</b></em>'.
 * @generated
 */
public interface ChildTableMap extends TableMap {
	/** @generated NOT */
	MultivaluedFeatureMap getFeatureMap();
	/** @generated NOT */
	ColumnMap getParentKeyColumn();
	/** @generated NOT */
	ColumnMap getRootKeyColumn();
	/** @generated NOT */
	ColumnMap getPositionColumn();
	/** @generated NOT */
	boolean isReferenceCollection();
} // ChildTableMap
