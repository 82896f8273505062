package com.ibm.team.repository.service.internal.rdbmap;

import org.eclipse.emf.common.util.EList;
import java.util.List;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * A representation of the model object '<em><b>AbstractORMap</b></em>'.
 * @generated
 */
public interface AbstractORMap extends MapElement {
	/**
	 * Returns the value of the '<em><b>FeatureMaps</b></em>' reference.
	 * @generated
	 */
	EList<FeatureMap> getFeatureMaps();

	/**
	 * @generated
	 */
	void unsetFeatureMaps();

	/**
	 * @generated
	 */
	boolean isSetFeatureMaps();

	/**
	 * Returns the value of the '<em><b>ColumnMaps</b></em>' reference.
	 * @generated
	 */
	EList<ColumnMap> getColumnMaps();

	/**
	 * @generated
	 */
	void unsetColumnMaps();

	/**
	 * @generated
	 */
	boolean isSetColumnMaps();

	/** @generated NOT */
	TableMap getTableMap();
	/** @generated NOT */
	FeatureMap getFeatureMap(EStructuralFeature feature);
	/** @generated NOT */
	ColumnMap findColumnByKind(int kind);
	/** @generated NOT */
	boolean isInlined();
	/** @generated NOT */
	boolean isRequiredInTable();
	/**
	 * The feature maps that apply to objects of the given class: this map's own, and in a table
	 * map also those contributed by the subclasses the class is (or extends).
	 * @generated NOT
	 */
	List<FeatureMap> getFeatureMaps(EClass eClass);
} // AbstractORMap
