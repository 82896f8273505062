/*
 * Feature map whose size, indexed reads and value adds go to a supplied EObject list instead of
 * the map's own storage. Each read wraps the list element in a new LazyFeatureMapEntry. That entry
 * finds its feature by searching the package's DocumentRoot for a feature typed by the element's
 * class. Adds keep only the value and drop any feature passed in. iterator, set and add(Entry) are
 * left to BasicFeatureMap.
 */
package com.ibm.rdm.richtext.model.impl;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.BasicFeatureMap;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * Specialisation of BasicFeatureMap that uses a given list for its underlying
 * storage. As this list must be of type EObject the model content for this
 * feature map is exposed as LazyFeatureMapEntry objects created on access,
 * whose structural feature is looked up in the package's DocumentRoot.
 */
public class ForwardingBasicFeatureMap extends BasicFeatureMap {
	/**
	 * Holds all content; size() and get() read from here.
	 */
	List<EObject> forwardList;

	int forwardFeatureID;

	public ForwardingBasicFeatureMap(InternalEObject owner, int featureID,
			List<? extends EObject> list) {
		super(owner, featureID);
		// Unchecked cast; the list is only written with EObjects through the add methods below.
		forwardList = (List<EObject>) list;
	}

	@Override
	public boolean add(Entry object) {
		return super.add(object);
	}

	@Override
	public Entry basicGet(int index) {
		// Each call builds a new entry, so two reads of the same index give distinct objects.
		return get(index);
	}

	@Override
	public Entry get(int index) {
		return new LazyFeatureMapEntry(forwardList.get(index));
	}

	@Override
	public Iterator<Entry> iterator() {
		return super.iterator();
	}

	@Override
	public Iterator<Object> iterator(EStructuralFeature feature) {
		return super.iterator(feature);
	}

	@Override
	public Object set(EStructuralFeature feature, int index, Object object) {
		return super.set(feature, index, object);
	}

	@Override
	public int size() {
		// Size comes from the forward list, not from BasicFeatureMap's own storage.
		return forwardList.size();
	}

	@Override
	public boolean add(EStructuralFeature feature, Object object) {
		// The feature argument is ignored, the object must be an EObject, and the result is always
		// true.
		forwardList.add((EObject) object);
		return true;
	}

	@Override
	public boolean addAll(Collection collection) {
		// Each element must be a FeatureMap.Entry whose value is an EObject; only the values are
		// stored.
		Iterator iter = collection.iterator();
		while (iter.hasNext()) {
			Entry entry = (Entry) iter.next();
			forwardList.add((EObject) entry.getValue());
		}
		return true;
	}

	static EClass getDocRoot(EPackage ePackage) {
		return (EClass) ePackage.getEClassifier("DocumentRoot"); //$NON-NLS-1$
	}

	/**
	 * Linear search that matches the type by identity, so a feature typed by a superclass does not
	 * match. Returns null if nothing matches.
	 */
	static EStructuralFeature getStructuralFeature(EClass docRoot, EClass eClass) {
		EList features = docRoot.getEAllStructuralFeatures();
		ListIterator<EStructuralFeature> iter = features.listIterator();
		while (iter.hasNext()) {
			EStructuralFeature feature = iter.next();
			if (feature.getEType() == eClass)
				return feature;
		}
		return null;
	}

	/**
	 * Carries only a value. The create and inverse methods return null and validate does nothing,
	 * so only getValue and getEStructuralFeature hold data.
	 */
	static class LazyFeatureMapEntry implements Entry.Internal {

		EObject value;

		LazyFeatureMapEntry(EObject value_) {
			value = value_;
		}

		public org.eclipse.emf.ecore.util.FeatureMap.Entry.Internal createEntry(
				Object value) {
			return null;
		}

		public org.eclipse.emf.ecore.util.FeatureMap.Entry.Internal createEntry(
				InternalEObject value) {
			return null;
		}

		public NotificationChain inverseAdd(InternalEObject object,
				int featureID, NotificationChain notifications) {
			return null;
		}

		public NotificationChain inverseAdd(InternalEObject object,
				Object otherEnd, int featureID, NotificationChain notifications) {
			return null;
		}

		public NotificationChain inverseRemove(InternalEObject object,
				int featureID, NotificationChain notifications) {
			return null;
		}

		public NotificationChain inverseRemove(InternalEObject object,
				Object otherEnd, int featureID, NotificationChain notifications) {
			return null;
		}

		public void validate(Object value_) {
		}

		public EStructuralFeature getEStructuralFeature() {

			// The feature is looked up again on every call; nothing is cached.
			EClass meEClass = value.eClass();
			EClass docRoot = getDocRoot(meEClass.getEPackage());

			return getStructuralFeature(docRoot, meEClass);
		}

		public Object getValue() {
			return value;
		}
	}
}
