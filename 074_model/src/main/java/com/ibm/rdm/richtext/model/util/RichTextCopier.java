package com.ibm.rdm.richtext.model.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.FeatureMapUtil;

/**
 * A copier for rich text and the models that embed it. The rich text containers keep their
 * children both in feature maps ('mixed', 'childrenGroup') and, as a derived view of the same
 * list, in the 'children' containment; by default the feature maps are skipped and the children
 * are copied as the objects they are (a text run stays a text run, with its styles), instead of
 * through the feature map entries. Features can be excluded from the copy, and list values can be
 * checked so that an object is added to a copied list only once.
 */
public class RichTextCopier extends EcoreUtil.Copier {

	private static final long serialVersionUID = 1L;

	/**
	 * The features that are not copied.
	 */
	private final Set<EStructuralFeature> exclusions = new HashSet<EStructuralFeature>();

	/**
	 * When true (the default), feature map attributes are not copied; the derived containments
	 * they back are copied instead.
	 */
	private boolean ignoreFeatureMapAttributes = true;

	/**
	 * When true, a value already in a copied list is not added to it again.
	 */
	private boolean checkListUniqueness = false;

	public RichTextCopier() {
		super();
	}

	public Set<EStructuralFeature> getExclusions() {
		return exclusions;
	}

	public boolean isIgnoreFeatureMapAttributes() {
		return ignoreFeatureMapAttributes;
	}

	public void setIgnoreFeatureMapAttributes(boolean ignoreFeatureMapAttributes) {
		this.ignoreFeatureMapAttributes = ignoreFeatureMapAttributes;
	}

	public boolean isCheckListUniqueness() {
		return checkListUniqueness;
	}

	public void setCheckListUniqueness(boolean checkListUniqueness) {
		this.checkListUniqueness = checkListUniqueness;
	}

	@Override
	public EObject copy(EObject eObject) {
		if (eObject == null)
			return null;
		EObject copyEObject = createCopy(eObject);
		if (copyEObject != null) {
			// Registered before any feature is copied, so references met later, including cycles
			// back to this object, map to this copy.
			put(eObject, copyEObject);
			EClass eClass = eObject.eClass();
			for (int i = 0, size = eClass.getFeatureCount(); i < size; ++i) {
				EStructuralFeature feature = eClass.getEStructuralFeature(i);
				// Unchangeable features cannot be set on the copy.
				if (!feature.isChangeable() || exclusions.contains(feature))
					continue;
				if (feature instanceof EAttribute) {
					if (feature.isDerived())
						continue;
					if (ignoreFeatureMapAttributes && FeatureMapUtil.isFeatureMap(feature))
						continue;
					copyAttribute((EAttribute)feature, eObject, copyEObject);
				}
				else {
					EReference reference = (EReference)feature;
					// A derived containment is copied only in place of the feature maps that
					// back it, when those are skipped.
					if (reference.isContainment()
							&& (!reference.isDerived() || (ignoreFeatureMapAttributes && isBackedByFeatureMap(eClass, reference))))
						copyContainment(reference, eObject, copyEObject);
				}
			}
			copyProxyURI(eObject, copyEObject);
		}
		return copyEObject;
	}

	/**
	 * Whether the class has a feature map attribute, so that the derived containment is a view of
	 * it.
	 */
	private boolean isBackedByFeatureMap(EClass eClass, EReference reference) {
		// Any non-derived feature map in the class counts; it is not matched to this particular
		// reference.
		for (EAttribute attribute : eClass.getEAllAttributes()) {
			if (!attribute.isDerived() && FeatureMapUtil.isFeatureMap(attribute))
				return true;
		}
		return false;
	}

	@Override
	protected void copyReference(EReference eReference, EObject eObject, EObject copyEObject) {
		// Checked again here because copyReferences handles references outside copy().
		if (exclusions.contains(eReference))
			return;
		// An unset list on the source leaves the copy's list untouched.
		if (checkListUniqueness && eReference.isMany() && eObject.eIsSet(eReference)) {
			@SuppressWarnings("unchecked")
			List<EObject> target = (List<EObject>)copyEObject.eGet(getTarget(eReference));
			@SuppressWarnings("unchecked")
			Collection<EObject> source = (Collection<EObject>)eObject.eGet(eReference, resolveProxies);
			for (EObject value : source) {
				EObject copied = get(value);
				// A value that was not copied is kept only when original references are allowed
				// and the reference has no opposite, since adding it would otherwise change the
				// opposite end on the original; otherwise it is dropped.
				EObject newValue = copied != null ? copied : (useOriginalReferences && eReference.getEOpposite() == null ? value : null);
				// The contains test is linear, so a list of n values costs up to n squared
				// comparisons.
				if (newValue != null && !target.contains(newValue))
					target.add(newValue);
			}
			return;
		}
		super.copyReference(eReference, eObject, copyEObject);
	}
}
