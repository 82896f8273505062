package com.ibm.rdm.ba.term.impl;

import com.ibm.rdm.ba.term.DocumentRoot;
import com.ibm.rdm.ba.term.Status;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.TermFactory;
import com.ibm.rdm.ba.term.TermPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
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
public class TermFactoryImpl extends EFactoryImpl implements TermFactory {
	/**
	 * Creates the default factory implementation.
	 * @generated
	 */
	public static TermFactory init() {
		try {
			TermFactory theTermFactory = (TermFactory)EPackage.Registry.INSTANCE.getEFactory("http://galbenia.net/xmlns/alm/rm/Term/v0.1"); //$NON-NLS-1$
			if (theTermFactory != null) {
				return theTermFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new TermFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 * @generated
	 */
	public TermFactoryImpl() {
		super();
	}

	/** @generated */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case TermPackage.DOCUMENT_ROOT: return createDocumentRoot();
			case TermPackage.TERM: return createTerm();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** @generated */
	@Override
	public Object createFromString(EDataType eDataType, String initialValue) {
		switch (eDataType.getClassifierID()) {
			case TermPackage.STATUS:
				return createStatusFromString(eDataType, initialValue);
			case TermPackage.STATUS_OBJECT:
				return createStatusObjectFromString(eDataType, initialValue);
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** @generated */
	@Override
	public String convertToString(EDataType eDataType, Object instanceValue) {
		switch (eDataType.getClassifierID()) {
			case TermPackage.STATUS:
				return convertStatusToString(eDataType, instanceValue);
			case TermPackage.STATUS_OBJECT:
				return convertStatusObjectToString(eDataType, instanceValue);
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** @generated */
	public DocumentRoot createDocumentRoot() {
		DocumentRootImpl documentRoot = new DocumentRootImpl();
		return documentRoot;
	}

	/** @generated */
	public Term createTerm() {
		TermImpl term = new TermImpl();
		return term;
	}

	/** @generated */
	public Status createStatusFromString(EDataType eDataType, String initialValue) {
		Status result = Status.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return result;
	}

	/** @generated */
	public String convertStatusToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/** @generated */
	public Status createStatusObjectFromString(EDataType eDataType, String initialValue) {
		return createStatusFromString(TermPackage.Literals.STATUS, initialValue);
	}

	/** @generated */
	public String convertStatusObjectToString(EDataType eDataType, Object instanceValue) {
		return convertStatusToString(TermPackage.Literals.STATUS, instanceValue);
	}

	/** @generated */
	public TermPackage getTermPackage() {
		return (TermPackage)getEPackage();
	}

	/**
	 * @deprecated
	 * @generated
	 */
	@Deprecated
	public static TermPackage getPackage() {
		return TermPackage.eINSTANCE;
	}

} //TermFactoryImpl
