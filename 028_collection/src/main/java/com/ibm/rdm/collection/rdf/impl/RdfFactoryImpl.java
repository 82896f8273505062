package com.ibm.rdm.collection.rdf.impl;

import com.ibm.rdm.collection.rdf.DocumentRoot;
import com.ibm.rdm.collection.rdf.RDFType;
import com.ibm.rdm.collection.rdf.RdfFactory;
import com.ibm.rdm.collection.rdf.RdfPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model <b>Factory</b>.
 * <!-- end-user-doc -->
 * @generated
 */
public class RdfFactoryImpl extends EFactoryImpl implements RdfFactory {
	/**
	 * Creates the default factory implementation.
	 * @generated
	 */
	public static RdfFactory init() {
		try {
			RdfFactory theRdfFactory = (RdfFactory)EPackage.Registry.INSTANCE.getEFactory("http://www.w3.org/1999/02/22-rdf-syntax-ns#"); //$NON-NLS-1$
			if (theRdfFactory != null) {
				return theRdfFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new RdfFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 * @generated
	 */
	public RdfFactoryImpl() {
		super();
	}

	/** @generated */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case RdfPackage.DOCUMENT_ROOT: return createDocumentRoot();
			case RdfPackage.RDF_TYPE: return createRDFType();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** @generated */
	public DocumentRoot createDocumentRoot() {
		DocumentRootImpl documentRoot = new DocumentRootImpl();
		return documentRoot;
	}

	/** @generated */
	public RDFType createRDFType() {
		RDFTypeImpl rdfType = new RDFTypeImpl();
		return rdfType;
	}

	/** @generated */
	public RdfPackage getRdfPackage() {
		return (RdfPackage)getEPackage();
	}

	/**
	 * @deprecated
	 * @generated
	 */
	@Deprecated
	public static RdfPackage getPackage() {
		return RdfPackage.eINSTANCE;
	}

} //RdfFactoryImpl
