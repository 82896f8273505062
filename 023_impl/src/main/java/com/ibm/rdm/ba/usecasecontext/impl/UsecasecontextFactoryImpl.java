/*
 * Creates the objects of the use case context model by classifier ID and supplies a factory
 * through init, preferring one already registered for the package namespace. Most create methods
 * return a new implementation object as is. Use case contexts are instead passed through a
 * document proxy. Before the first proxy is built, every package feature's setting delegate is
 * wrapped and the base links feature is marked as an XML element. A static flag, shared by all
 * factory instances, makes that setup run once.
 */
package com.ibm.rdm.ba.usecasecontext.impl;

import com.ibm.rdm.ba.proxy.UseCaseDocumentAPIHandler;
import com.ibm.rdm.ba.proxy.DocumentProxyUtil;
import com.ibm.rdm.ba.usecasecontext.ActorRef;
import com.ibm.rdm.ba.usecasecontext.Association;
import com.ibm.rdm.ba.usecasecontext.DocumentRoot;
import com.ibm.rdm.ba.usecasecontext.SystemBoundary;
import com.ibm.rdm.ba.usecasecontext.UseCaseContext;
import com.ibm.rdm.ba.usecasecontext.UsecaseRef;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextFactory;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.emf.base.proxy.SettingDelegateWrapper;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.eclipse.emf.ecore.util.ExtendedMetaData;

/**
 * An implementation of the model <b>Factory</b>.
 */
public class UsecasecontextFactoryImpl extends EFactoryImpl implements UsecasecontextFactory {
	/**
	 * Creates the default factory implementation.
	 */
	public static UsecasecontextFactory init() {
		try {
			// A registered factory is returned when present, so callers share it; lookup errors
			// are logged and a new unregistered factory is returned instead.
			UsecasecontextFactory theUsecasecontextFactory = (UsecasecontextFactory)EPackage.Registry.INSTANCE.getEFactory("http://galbenia.net/xmlns/alm/rm/UseCaseDiagram/v0.1"); 
			if (theUsecasecontextFactory != null) {
				return theUsecasecontextFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new UsecasecontextFactoryImpl();
	}

	/**
	 * Never reset once set, so later factories skip the setup loop.
	 */
	private static boolean configured = false;

	/**
	 * Wraps the setting delegate of every feature of the package once and
	 * marks the element links feature as an element feature.
	 */
	private void configurePackages() {
		if (!configured) {
			for (EClassifier classifier : UsecasecontextPackage.eINSTANCE
					.getEClassifiers()) {
				if (classifier instanceof EClass) {
					for (EStructuralFeature feature : ((EClass) classifier)
							.getEStructuralFeatures()) {
						EStructuralFeature.Internal.SettingDelegate delegate = ((EStructuralFeature.Internal) feature)
								.getSettingDelegate();
						// Features already wrapped are left alone, so a wrapper is never nested
						// inside another wrapper.
						if (!(delegate instanceof SettingDelegateWrapper)) {
							((EStructuralFeature.Internal) feature)
									.setSettingDelegate(new SettingDelegateWrapper(
											delegate));
						}

					}
				}
			}

			// Makes the links feature of the base package be saved as an XML element. This changes
			// the global extended metadata, not only this package.
			ExtendedMetaData.INSTANCE.setFeatureKind(BasePackage.Literals.ELEMENT__LINKS, ExtendedMetaData.ELEMENT_FEATURE);
			configured = true;
		}
	}

	@SuppressWarnings("unchecked")
	private <T extends EObject> T createDocumentProxy(T delegate) {
		
		// Setup must run before the proxy is built so the wrapped delegates are in place.
		configurePackages();
		EObject o = DocumentProxyUtil.INSTANCE.getElementProxy(delegate, UseCaseDocumentAPIHandler.INSTANCE,
				true);
		return (T)o;

	}

	/**
	 * Creates an instance of the factory.
	 */
	public UsecasecontextFactoryImpl() {
		super();
	}

	@Override
	public EObject create(EClass eClass) {
		// Cases must match the package's classifier IDs 0 to 5; any other ID raises an error
		// naming the class.
		switch (eClass.getClassifierID()) {
			case 0: return createActorRef();
			case 1: return createAssociation();
			case 2: return createDocumentRoot();
			case 3: return createSystemBoundary();
			case 4: return createUseCaseContext();
			case 5: return createUsecaseRef();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	public ActorRef createActorRef() {
		ActorRefImpl actorRef = new ActorRefImpl();
		return actorRef;
	}

	public Association createAssociation() {
		AssociationImpl association = new AssociationImpl();
		return association;
	}

	public DocumentRoot createDocumentRoot() {
		DocumentRootImpl documentRoot = new DocumentRootImpl();
		return documentRoot;
	}

	public SystemBoundary createSystemBoundary() {
		SystemBoundaryImpl systemBoundary = new SystemBoundaryImpl();
		return systemBoundary;
	}

	/**
	 * Creates a use case context wrapped in a document proxy.
	 */
	public UseCaseContext createUseCaseContext() {
		UseCaseContextImpl useCaseContext = new UseCaseContextImpl();
		// Unlike the other create methods, this returns whatever the proxy utility builds around
		// the new context, not the bare context.
		return createDocumentProxy(useCaseContext);
	}

	public UsecaseRef createUsecaseRef() {
		UsecaseRefImpl usecaseRef = new UsecaseRefImpl();
		return usecaseRef;
	}

	public UsecasecontextPackage getUsecasecontextPackage() {
		return (UsecasecontextPackage)getEPackage();
	}

	@Deprecated
	public static UsecasecontextPackage getPackage() {
		return UsecasecontextPackage.eINSTANCE;
	}

} //UsecasecontextFactoryImpl
