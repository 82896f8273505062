package com.ibm.team.repository.service.internal.rdbmap;

import org.eclipse.emf.common.util.EList;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import java.util.List;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

/**
 * A representation of the model object '<em><b>SchemaMap</b></em>'.
 * @generated
 */
public interface SchemaMap extends AbstractORMap {
	/**
	 * Returns the value of the '<em><b>Schema</b></em>' reference.
	 * @generated
	 */
	Schema getSchema();

	/**
	 * Sets the value of the '{@link #getSchema() <em>Schema</em>}' reference.
	 * @generated
	 */
	void setSchema(Schema value);

	/**
	 * @generated
	 */
	void unsetSchema();

	/**
	 * @generated
	 */
	boolean isSetSchema();

	/**
	 * Returns the value of the '<em><b>EPackage</b></em>' reference.
	 * @generated
	 */
	EPackage getEPackage();

	/**
	 * Sets the value of the '{@link #getEPackage() <em>EPackage</em>}' reference.
	 * @generated
	 */
	void setEPackage(EPackage value);

	/**
	 * @generated
	 */
	void unsetEPackage();

	/**
	 * @generated
	 */
	boolean isSetEPackage();

	/**
	 * Returns the value of the '<em><b>Roots</b></em>' reference.
	 * @generated
	 */
	EList<ItemTableMap> getRoots();

	/**
	 * @generated
	 */
	void unsetRoots();

	/**
	 * @generated
	 */
	boolean isSetRoots();

	/** @generated NOT */
	ItemTableMap getTableMap(EClass itemClass);
} // SchemaMap
