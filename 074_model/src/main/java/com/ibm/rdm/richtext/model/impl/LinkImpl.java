/*
 * Holds a hyperlink's target in two forms, plus an optional relationship and title; the setters
 * for the target, relationship and title send change notifications. The absolute href and the
 * persisted, usually relative, href are each derived lazily from the other once the link is in a
 * resource, using that resource's URI as the base, and the derived value is cached in its field.
 * Setting href discards the persisted form so that it is recomputed from the new target. The
 * reflective eGet, eSet, eUnset and eIsSet methods go through the same accessors, so they get the
 * same derivation.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.util.RelativeUriUtil;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

public class LinkImpl extends EObjectImpl implements Link {

	protected LinkImpl() {
		super();
	}

	protected EClass eStaticClass() {
		return RichtextPackage.Literals.LINK;
	}

	/**
	 * The link's target, always represented as an absolute URI.
	 */
	protected URI href = HREF_EDEFAULT;

	/**
	 * Resolves only when href is absent, a persisted form exists and the link has a resource; a
	 * link outside a resource returns null here even if persistedHref is set.
	 */
	public URI getHref() {
		// resolve the persisted URI that's relative to the container resource
		if (href == null && persistedHref != null && eResource() != null) {
			// The resolved value is cached, so a later change of the resource URI is not reflected
			// until href is cleared.
			href = persistedHref.resolve(eResource().getURI());
		}
		return href;
	}

	/**
	 * @throws IllegalArgumentException if href is relative
	 */
	public void setHref(URI newHref) {
		// Null is allowed and clears the target; only relative URIs are refused, so a relative
		// persisted form must go through setPersistedHref instead.
		if (newHref != null && newHref.isRelative()) {
			throw new IllegalArgumentException();
		}

		URI oldHref = href;
		href = newHref;
		// Dropping the persisted form makes getPersistedHref deresolve the new target on its next
		// call; with a null target, both forms end up null.
		persistedHref = null;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, RichtextPackage.LINK__HREF, oldHref, href));
	}

	protected static final URI HREF_EDEFAULT = null;

	/**
	 * The link's persisted form of target, which will usually be a relative
	 * URI deresolved to the container resource
	 */
	protected URI persistedHref = PERSISTED_HREF_EDEFAULT;

	public URI getPersistedHref() {
		if (persistedHref == null && href != null && eResource() != null) {
			// If the deresolved result is still absolute, the absolute href itself is kept as the
			// persisted form.
			URI uri = RelativeUriUtil.deresolve(href, eResource().getURI());
			if (uri.isRelative())
				persistedHref = uri;
			else
				persistedHref = href;
		}
		return persistedHref;
	}

	public void setPersistedHref(URI newPersistedHref) {
		// Leaves href untouched and sends no notification, so an href cached earlier is not
		// re-resolved against the new value.
		persistedHref = newPersistedHref;
	}

	protected static final URI PERSISTED_HREF_EDEFAULT = null;

	/**
	 * @deprecated Use {@link #getRelationship()} instead
	 */
	@Deprecated
	public String getRelation() {
		return getRelationship();
	}

	/**
	 * @deprecated Use {@link #setRelationship(String)} instead
	 */
	@Deprecated
	public void setRelation(String rel) {
		setRelationship(rel);
	}

	/**
	 * The relationship that the link has to the containing document.
	 */
	protected String relationship = RELATIONSHIP_EDEFAULT;

	public String getRelationship() {
		return relationship;
	}

	public void setRelationship(String newRelationship) {
		String oldRelationship = relationship;
		relationship = newRelationship;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, RichtextPackage.LINK__RELATIONSHIP, oldRelationship,
					relationship));
	}

	protected static final String RELATIONSHIP_EDEFAULT = null;

	/**
	 * The title of the link
	 */
	protected String title = TITLE_EDEFAULT;

	public String getTitle() {
		return title;
	}

	public void setTitle(String newTitle) {
		String oldTitle = title;
		title = newTitle;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, RichtextPackage.LINK__TITLE, oldTitle, title));
	}

	protected static final String TITLE_EDEFAULT = null;

	//
	// From here down, it's just MOF Runtime implementation code
	//

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case RichtextPackage.LINK__HREF:
			return getHref();
		case RichtextPackage.LINK__PERSISTED_HREF:
			return getPersistedHref();
		case RichtextPackage.LINK__RELATIONSHIP:
			return getRelationship();
		case RichtextPackage.LINK__TITLE:
			return getTitle();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case RichtextPackage.LINK__HREF:
			setHref((URI) newValue);
			return;
		case RichtextPackage.LINK__PERSISTED_HREF:
			setPersistedHref((URI) newValue);
			return;
		case RichtextPackage.LINK__RELATIONSHIP:
			setRelationship((String) newValue);
			return;
		case RichtextPackage.LINK__TITLE:
			setTitle((String) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case RichtextPackage.LINK__HREF:
			setHref(HREF_EDEFAULT);
			return;
		case RichtextPackage.LINK__PERSISTED_HREF:
			setPersistedHref(PERSISTED_HREF_EDEFAULT);
			return;
		case RichtextPackage.LINK__RELATIONSHIP:
			setRelationship(RELATIONSHIP_EDEFAULT);
			return;
		case RichtextPackage.LINK__TITLE:
			setTitle(TITLE_EDEFAULT);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case RichtextPackage.LINK__HREF:
			// Calls getHref rather than reading the field, so a link whose target exists only in
			// persisted form counts as set once it can be resolved, and the check may cache the
			// resolved href.
			return HREF_EDEFAULT == null ? getHref() != null : !HREF_EDEFAULT.equals(getHref());
		case RichtextPackage.LINK__PERSISTED_HREF:
			// Likewise may compute and cache the persisted form from href as a side effect.
			return PERSISTED_HREF_EDEFAULT == null ? getPersistedHref() != null : !PERSISTED_HREF_EDEFAULT
					.equals(getPersistedHref());
		case RichtextPackage.LINK__RELATIONSHIP:
			return RELATIONSHIP_EDEFAULT == null ? relationship != null : !RELATIONSHIP_EDEFAULT.equals(relationship);
		case RichtextPackage.LINK__TITLE:
			return TITLE_EDEFAULT == null ? title != null : !TITLE_EDEFAULT.equals(title);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// Only relationship and title are printed; neither href form appears.
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (relationship: "); //$NON-NLS-1$
		result.append(relationship);
		result.append(", title: "); //$NON-NLS-1$
		result.append(title);
		result.append(')');
		return result.toString();
	}

} //LinkImpl
