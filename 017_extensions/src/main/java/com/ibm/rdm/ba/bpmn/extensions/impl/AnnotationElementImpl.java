/*
 * Implements a model object that is both an element with an ID, through ElementWithIDImpl, and an
 * EAnnotation, adding the annotation features with ids 5 to 10 on top of the inherited ids 0 to 4.
 * The lists and the details map are created lazily on first access and cached in fields. The
 * reflective eGet, eSet, eUnset and eIsSet methods handle ids 5 to 10 and pass all other ids to
 * the superclass. The link to an owning EModelElement is kept on both sides through the inverse
 * add and remove methods. The two feature-id mapping methods translate between these ids and the
 * EcorePackage ids for EModelElement and EAnnotation.
 */
package com.ibm.rdm.ba.bpmn.extensions.impl;

import com.ibm.rdm.ba.bpmn.extensions.AnnotationElement;
import com.ibm.rdm.ba.bpmn.extensions.ExtensionsPackage;
import com.ibm.rdm.base.impl.ElementWithIDImpl;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EStringToStringMapEntryImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * 
 * Implementation of the Annotation Element model object: an element with an
 * ID that also carries the EAnnotation features.
 * <p>
 * The following features are implemented:
 * <ul>
 * <li>EAnnotations</li>
 * <li>Source</li>
 * <li>Details</li>
 * <li>EModel Element</li>
 * <li>Contents</li>
 * <li>References</li>
 * </ul>
 * </p>
 *
 * 
 */
public class AnnotationElementImpl
	extends ElementWithIDImpl
	implements AnnotationElement {

	public final static String copyright = "Licensed Materials - Property of Example Vendor\r\nCopyright Example Vendor 2008.  All Rights Reserved.\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure\r\nrestricted by GSA ADP Schedule Contract with Example Vendor.\r\n";

	/**
	 * The cached value of the '{@link #getEAnnotations() <em>EAnnotations</em>}
	 * ' containment reference list.
	 * 
	 * @see #getEAnnotations()
	 */
	protected EList<EAnnotation> eAnnotations;

	/**
	 * The default value of the '{@link #getSource() <em>Source</em>}'
	 * attribute.
	 * 
	 * @see com.ibm.rdm.ba.bpmn.extensions.impl.AnnotationElementImpl#getSource()
	 */
	protected static final String SOURCE_EDEFAULT = "com.ibm.rdm.ba.bpmn.extensions.AnnotationElement";

	/**
	 * The cached value of the '{@link #getSource() <em>Source</em>}' attribute.
	 * 
	 * @see com.ibm.rdm.ba.bpmn.extensions.impl.AnnotationElementImpl#getSource()
	 */
	protected String source = SOURCE_EDEFAULT;

	/**
	 * The cached value of the '{@link #getDetails() <em>Details</em>}' map.
	 * 
	 * @see #getDetails()
	 */
	protected EMap<String, String> details;

	/**
	 * The cached value of the '{@link #getContents() <em>Contents</em>}'
	 * containment reference list.
	 * 
	 * @see #getContents()
	 */
	protected EList<EObject> contents;

	/**
	 * The cached value of the '{@link #getReferences() <em>References</em>}'
	 * reference list.
	 * 
	 * @see #getReferences()
	 */
	protected EList<EObject> references;

	/**
	 * Protected, so only this package and subclasses can call it directly.
	 */
	protected AnnotationElementImpl() {
		super();
	}

	/**
	 * Reflective calls resolve their features against this EClass. Reading the Literals field
	 * first initializes ExtensionsPackage.eINSTANCE if nothing has done so yet.
	 */
	@Override
	protected EClass eStaticClass() {
		return ExtensionsPackage.Literals.ANNOTATION_ELEMENT;
	}

	/**
	 * The list is built on first call and then reused. Its inverse id EANNOTATION__EMODEL_ELEMENT
	 * makes each added annotation point back to this object as its model element, and removal
	 * clears that link.
	 */
	public EList<EAnnotation> getEAnnotations() {
		if (eAnnotations == null) {
			eAnnotations = (EList<EAnnotation>) new EObjectContainmentWithInverseEList<EAnnotation>(
				EAnnotation.class, this,
				ExtensionsPackage.ANNOTATION_ELEMENT__EANNOTATIONS,
				EcorePackage.EANNOTATION__EMODEL_ELEMENT);
		}
		return eAnnotations;
	}

	public String getSource() {
		return source;
	}

	/**
	 * The old value is saved before assignment so the notification carries both values. A
	 * notification is built only when listeners are attached. Null is stored as given.
	 */
	public void setSource(String newSource) {
		String oldSource = source;
		source = newSource;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET,
				ExtensionsPackage.ANNOTATION_ELEMENT__SOURCE, oldSource,
				source));
		}
	}

	/**
	 * Entries are EStringToStringMapEntry objects owned by this map, created lazily like the
	 * lists.
	 */
	public EMap<String, String> getDetails() {
		if (details == null) {
			details = (EMap<String, String>) new EcoreEMap<String, String>(
				EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY,
				EStringToStringMapEntryImpl.class, this,
				ExtensionsPackage.ANNOTATION_ELEMENT__DETAILS);
		}
		return details;
	}

	/**
	 * Yields the container only when this object is held through the EModelElement feature. If
	 * another feature of some container holds it, the result is null even though eContainer() is
	 * not.
	 */
	public EModelElement getEModelElement() {
		if (eContainerFeatureID != ExtensionsPackage.ANNOTATION_ELEMENT__EMODEL_ELEMENT)
			return null;
		return (EModelElement) eContainer();
	}

	/**
	 * Only moves this side's container pointer and adds its notification to msgs. The container's
	 * eAnnotations list is not updated here, so callers must handle the inverse side.
	 */
	public NotificationChain basicSetEModelElement(
		EModelElement newEModelElement, NotificationChain msgs) {
		msgs = eBasicSetContainer(
			(InternalEObject) newEModelElement,
			ExtensionsPackage.ANNOTATION_ELEMENT__EMODEL_ELEMENT, msgs);
		return msgs;
	}

	/**
	 * A real change happens when the container differs, or when it is the same object but holds
	 * this through another feature. The steps run in order: reject a new owner that lies inside
	 * this object, detach from the old container, add this to the new owner's eAnnotations, set
	 * the pointer, then dispatch the collected notifications in one go. With the same owner and
	 * feature, only a SET notification with equal old and new values is sent.
	 */
	public void setEModelElement(EModelElement newEModelElement) {
		if (newEModelElement != eInternalContainer()
			|| (eContainerFeatureID != ExtensionsPackage.ANNOTATION_ELEMENT__EMODEL_ELEMENT && newEModelElement != null)) {
			if (EcoreUtil.isAncestor(this, newEModelElement))
				throw new IllegalArgumentException(
					"Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newEModelElement != null)
				msgs = ((InternalEObject) newEModelElement).eInverseAdd(this,
					EcorePackage.EMODEL_ELEMENT__EANNOTATIONS,
					EModelElement.class, msgs);
			msgs = basicSetEModelElement(newEModelElement, msgs);
			if (msgs != null)
				msgs.dispatch();
		} else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
				ExtensionsPackage.ANNOTATION_ELEMENT__EMODEL_ELEMENT,
				newEModelElement, newEModelElement));
	}

	/**
	 * Containment list with no inverse feature. Adding an object here makes this object its
	 * container.
	 */
	public EList<EObject> getContents() {
		if (contents == null) {
			contents = (EList<EObject>) new EObjectContainmentEList<EObject>(
				EObject.class, this,
				ExtensionsPackage.ANNOTATION_ELEMENT__CONTENTS);
		}
		return contents;
	}

	/**
	 * Plain, non-containment references. Proxies in the list are resolved when they are read.
	 */
	public EList<EObject> getReferences() {
		if (references == null) {
			references = (EList<EObject>) new EObjectResolvingEList<EObject>(
				EObject.class, this,
				ExtensionsPackage.ANNOTATION_ELEMENT__REFERENCES);
		}
		return references;
	}

	/**
	 * Not supported for Annotation Elements.
	 */
	public EAnnotation getEAnnotation(String source) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Called by the other end of a bidirectional link, so it uses basicAdd and basicSet to avoid
	 * calling back. For the container feature, this object first leaves any current container, so
	 * it never sits in two containers.
	 */
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd,
			int featureID, NotificationChain msgs) {
		switch (featureID) {
			case ExtensionsPackage.ANNOTATION_ELEMENT__EANNOTATIONS:
				return ((InternalEList<InternalEObject>) (InternalEList<?>) getEAnnotations())
					.basicAdd(otherEnd, msgs);
			case ExtensionsPackage.ANNOTATION_ELEMENT__EMODEL_ELEMENT:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetEModelElement((EModelElement) otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	/**
	 * Details and Contents appear here because they own their elements. References is absent
	 * because it is not a containment list. Removal from the container simply clears the pointer.
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd,
			int featureID, NotificationChain msgs) {
		switch (featureID) {
			case ExtensionsPackage.ANNOTATION_ELEMENT__EANNOTATIONS:
				return ((InternalEList<?>) getEAnnotations()).basicRemove(
					otherEnd, msgs);
			case ExtensionsPackage.ANNOTATION_ELEMENT__DETAILS:
				return ((InternalEList<?>) getDetails()).basicRemove(otherEnd,
					msgs);
			case ExtensionsPackage.ANNOTATION_ELEMENT__EMODEL_ELEMENT:
				return basicSetEModelElement(null, msgs);
			case ExtensionsPackage.ANNOTATION_ELEMENT__CONTENTS:
				return ((InternalEList<?>) getContents()).basicRemove(otherEnd,
					msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * When held as an annotation, the container is asked to drop this object from its eAnnotations
	 * list. Other container features are left to the superclass.
	 */
	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(
			NotificationChain msgs) {
		switch (eContainerFeatureID) {
			case ExtensionsPackage.ANNOTATION_ELEMENT__EMODEL_ELEMENT:
				return eInternalContainer().eInverseRemove(
					this,
					EcorePackage.EMODEL_ELEMENT__EANNOTATIONS,
					EModelElement.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	/**
	 * For Details, coreType true returns the EMap itself, and false returns its java.util.Map
	 * view. The resolve flag is not used by these cases.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case ExtensionsPackage.ANNOTATION_ELEMENT__EANNOTATIONS:
				return getEAnnotations();
			case ExtensionsPackage.ANNOTATION_ELEMENT__SOURCE:
				return getSource();
			case ExtensionsPackage.ANNOTATION_ELEMENT__DETAILS:
				if (coreType)
					return getDetails();
				else
					return getDetails().map();
			case ExtensionsPackage.ANNOTATION_ELEMENT__EMODEL_ELEMENT:
				return getEModelElement();
			case ExtensionsPackage.ANNOTATION_ELEMENT__CONTENTS:
				return getContents();
			case ExtensionsPackage.ANNOTATION_ELEMENT__REFERENCES:
				return getReferences();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * List features are replaced as a whole by clearing and then adding every element of the given
	 * collection, which must be a Collection of the right element type or a ClassCastException
	 * follows. Details take a map through the Setting interface.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case ExtensionsPackage.ANNOTATION_ELEMENT__EANNOTATIONS:
				getEAnnotations().clear();
				getEAnnotations().addAll(
					(Collection<? extends EAnnotation>) newValue);
				return;
			case ExtensionsPackage.ANNOTATION_ELEMENT__SOURCE:
				setSource((String) newValue);
				return;
			case ExtensionsPackage.ANNOTATION_ELEMENT__DETAILS:
				((EStructuralFeature.Setting) getDetails()).set(newValue);
				return;
			case ExtensionsPackage.ANNOTATION_ELEMENT__EMODEL_ELEMENT:
				setEModelElement((EModelElement) newValue);
				return;
			case ExtensionsPackage.ANNOTATION_ELEMENT__CONTENTS:
				getContents().clear();
				getContents().addAll((Collection<? extends EObject>) newValue);
				return;
			case ExtensionsPackage.ANNOTATION_ELEMENT__REFERENCES:
				getReferences().clear();
				getReferences().addAll(
					(Collection<? extends EObject>) newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * Unsetting Source restores SOURCE_EDEFAULT instead of null, so the notification is fired
	 * through setSource. The list and map features are cleared, and the container link is dropped
	 * through setEModelElement(null).
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case ExtensionsPackage.ANNOTATION_ELEMENT__EANNOTATIONS:
				getEAnnotations().clear();
				return;
			case ExtensionsPackage.ANNOTATION_ELEMENT__SOURCE:
				setSource(SOURCE_EDEFAULT);
				return;
			case ExtensionsPackage.ANNOTATION_ELEMENT__DETAILS:
				getDetails().clear();
				return;
			case ExtensionsPackage.ANNOTATION_ELEMENT__EMODEL_ELEMENT:
				setEModelElement((EModelElement) null);
				return;
			case ExtensionsPackage.ANNOTATION_ELEMENT__CONTENTS:
				getContents().clear();
				return;
			case ExtensionsPackage.ANNOTATION_ELEMENT__REFERENCES:
				getReferences().clear();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * The fields are read directly so this check never creates the lazy lists. Source counts as
	 * set only when it differs from the default, so a freshly built object reports false. A null
	 * source reports true.
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case ExtensionsPackage.ANNOTATION_ELEMENT__EANNOTATIONS:
				return eAnnotations != null && !eAnnotations.isEmpty();
			case ExtensionsPackage.ANNOTATION_ELEMENT__SOURCE:
				return AnnotationElementImpl.SOURCE_EDEFAULT == null ? source != null : !AnnotationElementImpl.SOURCE_EDEFAULT
					.equals(source);
			case ExtensionsPackage.ANNOTATION_ELEMENT__DETAILS:
				return details != null && !details.isEmpty();
			case ExtensionsPackage.ANNOTATION_ELEMENT__EMODEL_ELEMENT:
				return getEModelElement() != null;
			case ExtensionsPackage.ANNOTATION_ELEMENT__CONTENTS:
				return contents != null && !contents.isEmpty();
			case ExtensionsPackage.ANNOTATION_ELEMENT__REFERENCES:
				return references != null && !references.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * Maps this class's ids to the ids of a base type. For example, id 6 with EAnnotation.class
	 * gives EcorePackage.EANNOTATION__SOURCE, and id 5 gives an EModelElement id, but with
	 * EAnnotation.class id 5 gives -1. EObject has no features, so it always gives -1.
	 */
	@Override
	public int eBaseStructuralFeatureID(int derivedFeatureID, Class<?> baseClass) {
		if (baseClass == EObject.class) {
			switch (derivedFeatureID) {
				default:
					return -1;
			}
		}
		if (baseClass == EModelElement.class) {
			switch (derivedFeatureID) {

				case ExtensionsPackage.ANNOTATION_ELEMENT__EANNOTATIONS:
					return EcorePackage.EMODEL_ELEMENT__EANNOTATIONS;
				default:
					return -1;
			}
		}
		if (baseClass == EAnnotation.class) {
			switch (derivedFeatureID) {
				case ExtensionsPackage.ANNOTATION_ELEMENT__SOURCE:
					return EcorePackage.EANNOTATION__SOURCE;
				case ExtensionsPackage.ANNOTATION_ELEMENT__DETAILS:
					return EcorePackage.EANNOTATION__DETAILS;
				case ExtensionsPackage.ANNOTATION_ELEMENT__EMODEL_ELEMENT:
					return EcorePackage.EANNOTATION__EMODEL_ELEMENT;
				case ExtensionsPackage.ANNOTATION_ELEMENT__CONTENTS:
					return EcorePackage.EANNOTATION__CONTENTS;
				case ExtensionsPackage.ANNOTATION_ELEMENT__REFERENCES:
					return EcorePackage.EANNOTATION__REFERENCES;
				default:
					return -1;
			}
		}
		return super.eBaseStructuralFeatureID(derivedFeatureID, baseClass);
	}

	/**
	 * Reverse of the previous mapping. For example, EcorePackage.EANNOTATION__CONTENTS with
	 * EAnnotation.class gives id 9, and any base id not listed gives -1.
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		if (baseClass == EObject.class) {
			switch (baseFeatureID) {
				default:
					return -1;
			}
		}
		if (baseClass == EModelElement.class) {
			switch (baseFeatureID) {
				case EcorePackage.EMODEL_ELEMENT__EANNOTATIONS:
					return ExtensionsPackage.ANNOTATION_ELEMENT__EANNOTATIONS;
				default:
					return -1;
			}
		}
		if (baseClass == EAnnotation.class) {
			switch (baseFeatureID) {
				case EcorePackage.EANNOTATION__SOURCE:
					return ExtensionsPackage.ANNOTATION_ELEMENT__SOURCE;
				case EcorePackage.EANNOTATION__DETAILS:
					return ExtensionsPackage.ANNOTATION_ELEMENT__DETAILS;
				case EcorePackage.EANNOTATION__EMODEL_ELEMENT:
					return ExtensionsPackage.ANNOTATION_ELEMENT__EMODEL_ELEMENT;
				case EcorePackage.EANNOTATION__CONTENTS:
					return ExtensionsPackage.ANNOTATION_ELEMENT__CONTENTS;
				case EcorePackage.EANNOTATION__REFERENCES:
					return ExtensionsPackage.ANNOTATION_ELEMENT__REFERENCES;
				default:
					return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * Proxies show only the superclass text. Otherwise the source is appended, so a new object
	 * prints the superclass text followed by " (source:
	 * com.ibm.rdm.ba.bpmn.extensions.AnnotationElement)".
	 */
	@Override
	public String toString() {
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (source: ");
		result.append(source);
		result.append(')');
		return result.toString();
	}

} //AnnotationElementImpl
