package com.ibm.rdm.ba.infra.ui.resources;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;

/**
 * Keeps the inverse of the references among the objects of a resource set (added to the resource
 * set, it follows all its resources and their contents).
 */
public class CrossReferenceAdapter extends ECrossReferenceAdapter {

	/**
	 * Returned by resolve(), so the base adapter either resolves proxies or leaves them as proxies
	 * while following references.
	 */
	private final boolean resolve;

	/**
	 * @param resolve whether proxies are resolved when the references are followed
	 */
	public CrossReferenceAdapter(boolean resolve) {
		this.resolve = resolve;
	}

	@Override
	protected boolean resolve() {
		return resolve;
	}

	/**
	 * The cross reference adapter following the object: one attached to the object, its resource
	 * or its resource set; null if none.
	 */
	public static CrossReferenceAdapter getExistingCrossReferenceAdapter(EObject eObject) {
		if (eObject == null) {
			return null;
		}
		// The search goes nearest first: the object, then its resource, then the resource set. The
		// first adapter found wins.
		CrossReferenceAdapter result = find(eObject.eAdapters());
		if (result != null) {
			return result;
		}
		Resource resource = eObject.eResource();
		if (resource != null) {
			result = find(resource.eAdapters());
			if (result != null) {
				return result;
			}
			ResourceSet resourceSet = resource.getResourceSet();
			if (resourceSet != null) {
				result = find(resourceSet.eAdapters());
			}
		}
		// Still null when the object has no resource, or when no resource set holds the resource.
		return result;
	}

	private static CrossReferenceAdapter find(java.util.List<Adapter> adapters) {
		for (Adapter adapter : adapters) {
			if (adapter instanceof CrossReferenceAdapter) {
				return (CrossReferenceAdapter) adapter;
			}
		}
		return null;
	}
}
