package com.ibm.team.repository.service.internal.rdbmap;

import com.ibm.team.repository.service.internal.rdbmap.impl.RdbmapFactoryImpl;
import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 * @generated
 */
public interface RdbmapFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	RdbmapFactory eINSTANCE = RdbmapFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>SchemaMap</em>'.
	 * @generated
	 */
	SchemaMap createSchemaMap();

	/**
	 * Returns a new object of class '<em>ItemTableMap</em>'.
	 * @generated
	 */
	ItemTableMap createItemTableMap();

	/**
	 * Returns a new object of class '<em>ChildTableMap</em>'.
	 * @generated
	 */
	ChildTableMap createChildTableMap();

	/**
	 * Returns a new object of class '<em>SingleValuedFeatureMap</em>'.
	 * @generated
	 */
	SingleValuedFeatureMap createSingleValuedFeatureMap();

	/**
	 * Returns a new object of class '<em>MultivaluedFeatureMap</em>'.
	 * @generated
	 */
	MultivaluedFeatureMap createMultivaluedFeatureMap();

	/**
	 * Returns a new object of class '<em>SubclassContributionMap</em>'.
	 * @generated
	 */
	SubclassContributionMap createSubclassContributionMap();

	/**
	 * Returns a new object of class '<em>ColumnMap</em>'.
	 * @generated
	 */
	ColumnMap createColumnMap();

	/**
	 * Returns a new object of class '<em>Relationship</em>'.
	 * @generated
	 */
	Relationship createRelationship();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	RdbmapPackage getRdbmapPackage();
} //RdbmapFactory
