/*
 * Implements an EMF model object that holds one containment reference to a rich-text Link as
 * feature ID 5. setActor keeps both ends in step: it detaches the old Link, attaches the new one,
 * records the field change through basicSetActor, and then dispatches all the collected
 * notifications together. eInverseRemove is the callback EMF uses when the contained Link is
 * detached elsewhere, and it clears the field without touching the other end again. The reflective
 * eGet, eSet, eUnset and eIsSet send ID 5 to these methods and every other ID to
 * ElementWithIDImpl.
 */
package com.ibm.rdm.ba.usecasecontext.impl;

import com.ibm.rdm.ba.usecasecontext.ActorRef;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;
import com.ibm.rdm.base.impl.ElementWithIDImpl;
import com.ibm.rdm.richtext.model.Link;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * <!-- begin-user-doc --> An implementation of the model object '<em><b>Actor Ref</b></em>'. <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 * <li>{@link com.ibm.rdm.ba.usecasecontext.impl.ActorRefImpl#getActor <em>Actor</em>}</li>
 * </ul>
 * </p>
 */
public class ActorRefImpl extends ElementWithIDImpl implements ActorRef {
	/**
	 * The cached value of the '{@link #getActor() <em>Actor</em>}' reference.
	 * @see #getActor()
	 */
	protected Link actor;

	protected ActorRefImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return UsecasecontextPackage.Literals.ACTOR_REF;
	}

	public Link getActor() {
		return actor;
	}

	/**
	 * Only swaps the field and queues a SET notification onto msgs, or starts a new chain when
	 * msgs is null; it does not change the Link's container, so the caller must handle that and
	 * dispatch the returned chain.
	 */
	public NotificationChain basicSetActor(Link newActor, NotificationChain msgs) {
		Link oldActor = actor;
		actor = newActor;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 5, oldActor, newActor);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	public void setActor(Link newActor) {
		// Passing the Link already held skips the detach and reattach, and only fires a SET whose
		// old and new values are the same object.
		if (newActor != actor) {
			NotificationChain msgs = null;
			// EOPPOSITE_FEATURE_BASE minus the feature ID is EMF's form for a containment with no
			// opposite; the old Link is released from this container before the new one is
			// adopted.
			if (actor != null)
				msgs = ((InternalEObject)actor).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 5, null, msgs);
			if (newActor != null)
				msgs = ((InternalEObject)newActor).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 5, null, msgs);
			msgs = basicSetActor(newActor, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5, newActor, newActor));
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 5:
				return basicSetActor(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 5:
				return getActor();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 5:
				setActor((Link)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 5:
				setActor((Link)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 5:
				// Unset means null, and eUnset goes through setActor(null), so the old Link is
				// also detached from this container.
				return actor != null;
		}
		return super.eIsSet(featureID);
	}

} //ActorRefImpl
