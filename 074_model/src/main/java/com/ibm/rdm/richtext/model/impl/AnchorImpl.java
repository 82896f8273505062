/*
 * Models an inline hyperlink node whose target is held in two forms: an absolute href and a
 * persisted href made relative to the URI of the containing resource. Each getter derives its own
 * form from the other when its own field is null and the object is in a resource, then caches the
 * result. Because setHref clears persistedHref, the persisted form is recomputed on the next read.
 * The reflective switches route feature IDs 4, 5 and 6 to href, persisted href and relationship,
 * and the base/derived ID maps translate these to Hyperlink's IDs 0, 1 and 2.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Hyperlink;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.util.Messages;
import com.ibm.rdm.richtext.model.util.RelativeUriUtil;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public class AnchorImpl extends InlineMixedContainerImpl implements Anchor {

	protected static final URI HREF_EDEFAULT = null;

	/**
	 * Absolute target, or null; setHref refuses relative URIs.
	 */
	protected URI href;

	/**
	 * Relative-or-absolute form of the target, filled lazily by getPersistedHref; only setHref and
	 * setPersistedHref reset it.
	 */
	protected URI persistedHref;

	protected static final URI PERSISTED_HREF_EDEFAULT = null;

	protected static final String RELATIONSHIP_EDEFAULT = null;

	protected String relationship = RELATIONSHIP_EDEFAULT;

	protected AnchorImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.ANCHOR;
	}

	/**
	 * Once computed, the value stays cached until setHref or setPersistedHref replaces it, so it
	 * is not refreshed if the resource URI later differs; with no resource and nothing stored this
	 * returns null.
	 */
	public URI getPersistedHref() {

		// if there is no saved persisted HREF but there is an href AND there is
		// a resource, go ahead and calculate it
		if (persistedHref == null && href != null && eResource() != null) {
			URI absoluteURI = href;
			URI relativeURI = RelativeUriUtil.deresolve(absoluteURI, this
					.eResource().getURI());
			// When deresolve cannot produce a relative URI, the absolute href is kept as the
			// persisted form.
			if (relativeURI.isRelative()) {
				persistedHref = relativeURI;
			} else {
				persistedHref = absoluteURI;
			}
		}

		return persistedHref;
	}

	/**
	 * Stores the value without notification and leaves href alone; an href already cached is not
	 * re-derived from it, because getHref only resolves when href is null.
	 */
	public void setPersistedHref(URI newPersistedHref) {
		persistedHref = newPersistedHref;
	}

	@Deprecated
	public String getRel() {
		return getRelationship();
	}

	public String getRelationship() {
		return relationship;
	}

	/**
	 * @deprecated use the setRelationship() method instead
	 */
	@Deprecated
	public void setRel(String newRel) {
		setRelationship(newRel);
	}

	/**
	 * Notifies with feature ID 6, the same ID that eGet and eSet use for relationship.
	 */
	public void setRelationship(String newRelationship) {
		String oldRelationship = relationship;
		relationship = newRelationship;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 6, oldRelationship, relationship));
	}

	/**
	 * Resolves the persisted URI against the resource URI and caches the result in href, so later
	 * reads skip the resolution.
	 */
	public URI getHref() {
		// if no absolute HREF saved BUT we have a persisted HREF and a resource,
		// calculate it
		if (href == null && persistedHref != null && eResource() != null) {
			URI relativeURI = persistedHref;
			URI absoluteURI = relativeURI.resolve(eResource().getURI());
			href = absoluteURI;
		}
		return href;
	}

	public void setHref(URI newHref) {
		// Only absolute URIs or null are accepted; a relative one throws before any field changes.
		if (newHref != null && newHref.isRelative())
			throw new IllegalArgumentException();
		URI oldHref = href;
		href = newHref;
		// we've been asked to set a new HREF, invalidate the old persisted HREF
		// rather than try to calculate it now if there is no resource or allow
		// an exception to be thrown. We'll calculate the new persisted HREF in
		// the getter lazily
		persistedHref = null;
		// The old value is the raw field, so an href that could have been derived but was never
		// read is reported as null.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4, oldHref, href));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case 4:
			return getHref();
		case 5:
			return getPersistedHref();
		case 6:
			return getRelationship();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case 4:
			setHref((URI) newValue);
			return;
		case 5:
			setPersistedHref((URI) newValue);
			return;
		case 6:
			setRelationship((String) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case 4:
			setHref(HREF_EDEFAULT);
			return;
		case 5:
			setPersistedHref(PERSISTED_HREF_EDEFAULT);
			return;
		case 6:
			setRelationship(RELATIONSHIP_EDEFAULT);
			return;
		}
		super.eUnset(featureID);
	}

	/**
	 * Features 4 and 5 go through the getters, so asking whether one is set can trigger the lazy
	 * derivation and report true when only the other form was stored.
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case 4:
			return HREF_EDEFAULT == null ? getHref() != null : !HREF_EDEFAULT
					.equals(getHref());
		case 5:
			return PERSISTED_HREF_EDEFAULT == null ? getPersistedHref() != null
					: !PERSISTED_HREF_EDEFAULT.equals(getPersistedHref());
		case 6:
			return RELATIONSHIP_EDEFAULT == null ? relationship != null
					: !RELATIONSHIP_EDEFAULT.equals(relationship);
		}
		return super.eIsSet(featureID);
	}

	/**
	 * For Hyperlink this maps 4→0, 5→1 and 6→2; any other ID yields -1.
	 */
	@Override
	public int eBaseStructuralFeatureID(int derivedFeatureID, Class<?> baseClass) {
		if (baseClass == Hyperlink.class) {
			switch (derivedFeatureID) {
			case 4:
				return 0;
			case 5:
				return 1;
			case 6:
				return 2;
			default:
				return -1;
			}
		}
		return super.eBaseStructuralFeatureID(derivedFeatureID, baseClass);
	}

	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		if (baseClass == Hyperlink.class) {
			switch (baseFeatureID) {
			case 0:
				return 4;
			case 1:
				return 5;
			case 2:
				return 6;
			default:
				return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	@Override
	public String toString() {
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (relationship: ");
		result.append(relationship);
		result.append(')');
		return result.toString();
	}

	/**
	 * The split-off anchor gets the same absolute href; the relationship value is not carried
	 * over.
	 */
	@Override
	protected FlowContainer createSplitNode() {
		Anchor newNode = RichtextFactory.eINSTANCE.createAnchor();
		newNode.setHref(getHref());
		return newNode;
	}

	/**
	 * Anchors cannot be nested, whatever the inherited rule allows.
	 */
	@Override
	public boolean acceptsChild(FlowType child) {
		return super.acceptsChild(child) && !(child instanceof Anchor);
	}
	
	/**
	 * Returns "" for empty content; otherwise copies the whole range 0..length into a builder
	 * through the ranged getText.
	 */
	public String getText() {
		int length = getTextLength();
		if( length == 0) return ""; //$NON-NLS-1$
		StringBuilder buffer = new StringBuilder();
		getText(buffer, 0, length);
		return buffer.toString();
	}

	public String getDisplayName() {
		return Messages.Hyperlink;
	}
}
