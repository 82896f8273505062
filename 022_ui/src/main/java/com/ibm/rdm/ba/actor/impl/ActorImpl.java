package com.ibm.rdm.ba.actor.impl;

import com.ibm.rdm.ba.actor.Actor;
import com.ibm.rdm.ba.actor.ActorPackage;
import com.ibm.rdm.base.impl.ArtifactRootImpl;
import com.ibm.rdm.richtext.model.Body;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Actor</b></em>'.
 * @generated
 */
public class ActorImpl extends ArtifactRootImpl implements Actor {
	/**
	 * The cached value of the '{@link #getDetails() <em>Details</em>}' containment reference.
	 * @see #getDetails()
	 * @generated
	 * @ordered
	 */
	protected Body details;

	/**
	 * @generated
	 */
	protected ActorImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return ActorPackage.Literals.ACTOR;
	}

	/**
	 * @generated
	 */
	public Body getDetails() {
		return details;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetDetails(Body newDetails, NotificationChain msgs) {
		Body oldDetails = details;
		details = newDetails;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, ActorPackage.ACTOR__DETAILS, oldDetails, newDetails);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setDetails(Body newDetails) {
		if (newDetails != details) {
			NotificationChain msgs = null;
			if (details != null)
				msgs = ((InternalEObject)details).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - ActorPackage.ACTOR__DETAILS, null, msgs);
			if (newDetails != null)
				msgs = ((InternalEObject)newDetails).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - ActorPackage.ACTOR__DETAILS, null, msgs);
			msgs = basicSetDetails(newDetails, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ActorPackage.ACTOR__DETAILS, newDetails, newDetails));
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case ActorPackage.ACTOR__DETAILS:
				return basicSetDetails(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case ActorPackage.ACTOR__DETAILS:
				return getDetails();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case ActorPackage.ACTOR__DETAILS:
				setDetails((Body)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case ActorPackage.ACTOR__DETAILS:
				setDetails((Body)null);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case ActorPackage.ACTOR__DETAILS:
				return details != null;
		}
		return super.eIsSet(featureID);
	}

} //ActorImpl
