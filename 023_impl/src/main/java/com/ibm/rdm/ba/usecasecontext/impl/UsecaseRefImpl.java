/*
 * Holds one use case reference: an element with an ID whose feature 5 contains a single Link. The
 * Link is detached and attached the same way as the diagram in the use case context, and any other
 * feature ID falls through to ElementWithIDImpl.
 */
package com.ibm.rdm.ba.usecasecontext.impl;

import com.ibm.rdm.ba.usecasecontext.UsecaseRef;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;
import com.ibm.rdm.base.impl.ElementWithIDImpl;
import com.ibm.rdm.richtext.model.Link;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Usecase Ref</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.rdm.ba.usecasecontext.impl.UsecaseRefImpl#getUsecase <em>Usecase</em>}</li>
 * </ul>
 */
public class UsecaseRefImpl extends ElementWithIDImpl implements UsecaseRef {
	/**
	 * The cached value of the '{@link #getUsecase() <em>Usecase</em>}' containment reference.
	 * @see #getUsecase()
	 */
	protected Link usecase;

	protected UsecaseRefImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return UsecasecontextPackage.Literals.USECASE_REF;
	}

	public Link getUsecase() {
		return usecase;
	}

	/**
	 * Stores the link and queues a SET notification for feature 5 without touching the link's
	 * container. setUsecase and eInverseRemove handle that part.
	 */
	public NotificationChain basicSetUsecase(Link newUsecase, NotificationChain msgs) {
		Link oldUsecase = usecase;
		usecase = newUsecase;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 5, oldUsecase, newUsecase);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * Replacing L1 with L2 detaches L1, attaches L2, stores L2 and then dispatches the
	 * notifications once. Setting the same link again only emits a SET with equal old and new
	 * values.
	 */
	public void setUsecase(Link newUsecase) {
		if (newUsecase != usecase) {
			NotificationChain msgs = null;
			if (usecase != null)
				msgs = ((InternalEObject)usecase).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 5, null, msgs);
			if (newUsecase != null)
				msgs = ((InternalEObject)newUsecase).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 5, null, msgs);
			msgs = basicSetUsecase(newUsecase, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5, newUsecase, newUsecase));
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// Reached when the contained link leaves this reference; the field is cleared without
		// calling back into the link.
		switch (featureID) {
			case 5:
				return basicSetUsecase(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 5:
				return getUsecase();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 5:
				setUsecase((Link)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 5:
				setUsecase((Link)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 5:
				// Unset means no link at all; eUnset goes through setUsecase(null), so the old
				// link is also detached.
				return usecase != null;
		}
		return super.eIsSet(featureID);
	}

} //UsecaseRefImpl
