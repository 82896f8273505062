package com.ibm.rdm.ba.infra.ui.transaction.util;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;

/**
 * Finds the editing domain of a model object, resource or resource set.
 */
public final class TransactionUtil {

	private TransactionUtil() {
	}

	/**
	 * The editing domain of the resource set holding the object, or null.
	 */
	public static TransactionalEditingDomainImpl getEditingDomain(EObject object) {
		if (object == null) {
			return null;
		}
		Resource resource = object.eResource();
		// An object that is not yet in a resource, such as a new one not yet added, gives null.
		return resource == null ? null : getEditingDomain(resource);
	}

	/**
	 * The editing domain of the resource set holding the resource, or null.
	 */
	public static TransactionalEditingDomainImpl getEditingDomain(Resource resource) {
		if (resource == null) {
			return null;
		}
		return getEditingDomain(resource.getResourceSet());
	}

	/**
	 * The editing domain of the resource set, or null.
	 */
	public static TransactionalEditingDomainImpl getEditingDomain(ResourceSet resourceSet) {
		if (resourceSet == null) {
			return null;
		}
		TransactionalEditingDomainImpl domain = TransactionalEditingDomainImpl.getDomainFor(resourceSet);
		// The adapter link is tried first. A set that provides its own domain is used only when no
		// link is found, and only if that domain is of this type.
		if (domain == null && resourceSet instanceof IEditingDomainProvider) {
			EditingDomain provided = ((IEditingDomainProvider) resourceSet).getEditingDomain();
			if (provided instanceof TransactionalEditingDomainImpl) {
				domain = (TransactionalEditingDomainImpl) provided;
			}
		}
		return domain;
	}

	/**
	 * The editing domain of an object, resource or resource set, or null.
	 */
	public static TransactionalEditingDomainImpl getEditingDomain(Object object) {
		// Checked in this order: an EObject, resource or resource set that also provides a domain
		// is looked up through its resource set first.
		if (object instanceof EObject) {
			return getEditingDomain((EObject) object);
		}
		if (object instanceof Resource) {
			return getEditingDomain((Resource) object);
		}
		if (object instanceof ResourceSet) {
			return getEditingDomain((ResourceSet) object);
		}
		if (object instanceof IEditingDomainProvider) {
			EditingDomain provided = ((IEditingDomainProvider) object).getEditingDomain();
			if (provided instanceof TransactionalEditingDomainImpl) {
				return (TransactionalEditingDomainImpl) provided;
			}
		}
		return null;
	}
}
