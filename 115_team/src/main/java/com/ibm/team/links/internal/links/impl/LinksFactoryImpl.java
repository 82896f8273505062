package com.ibm.team.links.internal.links.impl;

import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.AuditableLinkHandle;
import com.ibm.team.links.internal.links.LinksFactory;
import com.ibm.team.links.internal.links.LinksPackage;
import com.ibm.team.links.internal.links.Reference;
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
public class LinksFactoryImpl extends EFactoryImpl implements LinksFactory {
	/**
	 * Creates the default factory implementation.
	 * @generated
	 */
	public static LinksFactory init() {
		try {
			LinksFactory theLinksFactory = (LinksFactory)EPackage.Registry.INSTANCE.getEFactory("com.ibm.team.links"); //$NON-NLS-1$
			if (theLinksFactory != null) {
				return theLinksFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new LinksFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 * @generated
	 */
	public LinksFactoryImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case LinksPackage.AUDITABLE_LINK_HANDLE: return (EObject)createAuditableLinkHandle();
			case LinksPackage.AUDITABLE_LINK: return (EObject)createAuditableLink();
			case LinksPackage.REFERENCE: return (EObject)createReference();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @generated
	 */
	public AuditableLinkHandle createAuditableLinkHandle() {
		AuditableLinkHandleImpl auditableLinkHandle = new AuditableLinkHandleImpl();
		return auditableLinkHandle;
	}

	/**
	 * @generated
	 */
	public AuditableLink createAuditableLink() {
		AuditableLinkImpl auditableLink = new AuditableLinkImpl();
		return auditableLink;
	}

	/**
	 * @generated
	 */
	public Reference createReference() {
		ReferenceImpl reference = new ReferenceImpl();
		return reference;
	}

	/**
	 * @generated
	 */
	public LinksPackage getLinksPackage() {
		return (LinksPackage)getEPackage();
	}
} //LinksFactoryImpl
