package com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.impl;

import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.GlobalConfiguration;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.GlobalConfigurationHandle;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.GlobalConfigurationModelFactory;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.GlobalConfigurationModelPackage;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.UriPair;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.UriPairHandle;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 * @generated
 */
public class GlobalConfigurationModelFactoryImpl extends EFactoryImpl implements GlobalConfigurationModelFactory {
	/**
	 * Creates the default factory implementation.
	 * @generated
	 */
	public static GlobalConfigurationModelFactory init() {
		try {
			GlobalConfigurationModelFactory theGlobalConfigurationModelFactory = (GlobalConfigurationModelFactory)EPackage.Registry.INSTANCE.getEFactory("com.ibm.team.globalconfiguration"); //$NON-NLS-1$
			if (theGlobalConfigurationModelFactory != null) {
				return theGlobalConfigurationModelFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new GlobalConfigurationModelFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 * @generated
	 */
	public GlobalConfigurationModelFactoryImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case GlobalConfigurationModelPackage.GLOBAL_CONFIGURATION: return (EObject)createGlobalConfiguration();
			case GlobalConfigurationModelPackage.GLOBAL_CONFIGURATION_HANDLE: return (EObject)createGlobalConfigurationHandle();
			case GlobalConfigurationModelPackage.URI_PAIR: return (EObject)createUriPair();
			case GlobalConfigurationModelPackage.URI_PAIR_HANDLE: return (EObject)createUriPairHandle();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @generated
	 */
	public GlobalConfiguration createGlobalConfiguration() {
		GlobalConfigurationImpl globalConfiguration = new GlobalConfigurationImpl();
		return globalConfiguration;
	}

	/**
	 * @generated
	 */
	public GlobalConfigurationHandle createGlobalConfigurationHandle() {
		GlobalConfigurationHandleImpl globalConfigurationHandle = new GlobalConfigurationHandleImpl();
		return globalConfigurationHandle;
	}

	/**
	 * @generated
	 */
	public UriPair createUriPair() {
		UriPairImpl uriPair = new UriPairImpl();
		return uriPair;
	}

	/**
	 * @generated
	 */
	public UriPairHandle createUriPairHandle() {
		UriPairHandleImpl uriPairHandle = new UriPairHandleImpl();
		return uriPairHandle;
	}

	/**
	 * @generated
	 */
	public GlobalConfigurationModelPackage getGlobalConfigurationModelPackage() {
		return (GlobalConfigurationModelPackage)getEPackage();
	}
} //GlobalConfigurationModelFactoryImpl
