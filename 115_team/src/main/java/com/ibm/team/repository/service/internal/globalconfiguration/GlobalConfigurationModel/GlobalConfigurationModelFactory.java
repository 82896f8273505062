package com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel;

import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.impl.GlobalConfigurationModelFactoryImpl;
import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 * @generated
 */
public interface GlobalConfigurationModelFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	GlobalConfigurationModelFactory eINSTANCE = GlobalConfigurationModelFactoryImpl.init();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	/**
	 * Returns a new object of class '<em>Global Configuration</em>'.
	 * @generated
	 */
	GlobalConfiguration createGlobalConfiguration();

	/**
	 * Returns a new object of class '<em>Global Configuration Handle</em>'.
	 * @generated
	 */
	GlobalConfigurationHandle createGlobalConfigurationHandle();

	/**
	 * Returns a new object of class '<em>Uri Pair</em>'.
	 * @generated
	 */
	UriPair createUriPair();

	/**
	 * Returns a new object of class '<em>Uri Pair Handle</em>'.
	 * @generated
	 */
	UriPairHandle createUriPairHandle();

	GlobalConfigurationModelPackage getGlobalConfigurationModelPackage();
} //GlobalConfigurationModelFactory
