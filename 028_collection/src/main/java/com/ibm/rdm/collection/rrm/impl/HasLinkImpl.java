/*
 * Holds one contained Link for an EMF model object and keeps the containment consistent at both
 * ends. setLink detaches the old link and attaches the new one through inverse calls, then adds
 * the field change from basicSetLink to the same notification chain and dispatches it once. The
 * reflective eGet, eSet, eUnset and eIsSet methods send feature ID 0 to the same getter and
 * setter, so generic EMF code and typed callers share one path.
 */
package com.ibm.rdm.collection.rrm.impl;

import com.ibm.rdm.collection.rrm.HasLink;
import com.ibm.rdm.collection.rrm.Link;
import com.ibm.rdm.collection.rrm.RrmPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

public class HasLinkImpl extends EObjectImpl implements HasLink {
	/**
	 * The cached value of the '{@link #getLink() <em>Link</em>}' containment reference.
	 */
	protected Link link;

	protected HasLinkImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RrmPackage.Literals.HAS_LINK;
	}

	public Link getLink() {
		return link;
	}
	
	/**
	 * Swaps the field without touching either link's container; use setLink when containment must
	 * be kept in step. The SET notification is appended to msgs, or becomes the chain when msgs is
	 * null, and the caller must dispatch it.
	 */
	public NotificationChain basicSetLink(Link newLink, NotificationChain msgs) {
		Link oldLink = link;
		link = newLink;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 0, oldLink, newLink);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	public void setLink(Link newLink) {
		// Setting the same instance again changes no containment, but listeners still receive a
		// SET whose old and new values are equal.
		if (newLink != link) {
			NotificationChain msgs = null;
			if (link != null)
				msgs = ((InternalEObject)link).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 0, null, msgs);
			if (newLink != null)
				msgs = ((InternalEObject)newLink).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 0, null, msgs);
			msgs = basicSetLink(newLink, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, newLink, newLink));
	}
	
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 0:
				// Runs when the contained link leaves this container from the other side; only the
				// field is cleared, so no inverse call goes back to the link.
				return basicSetLink(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getLink();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				setLink((Link)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				setLink((Link)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				// Unset means null; eUnset goes through setLink, so containment is undone as well.
				return link != null;
		}
		return super.eIsSet(featureID);
	}

} //HasLinkImpl
