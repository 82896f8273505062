/*
 * Holds a requirement's content as four containment features: a parent link, a lazily created list
 * of related links, a rich text body and a managed requirement. Each single-valued feature follows
 * one pattern: the public setter detaches the old child and attaches the new one through
 * eInverseRemove and eInverseAdd. basicSet then stores the field and queues a SET notification,
 * and the whole chain is dispatched once at the end. The reflective eGet, eSet, eUnset and eIsSet
 * methods map feature IDs onto these accessors and pass unknown IDs to the inherited artifact
 * class. getAdapter exposes the body to adapter lookups.
 */
package com.ibm.rdm.requirement.impl;

import com.ibm.rdm.base.impl.ArtifactRootImpl;
import com.ibm.rdm.requirement.ManagedRequirement;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.RequirementPackage;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Link;

import java.util.Collection;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Requirement</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 * <li>{@link com.ibm.rdm.requirement.impl.RequirementImpl#getParentRequirement
 * <em>Parent Requirement</em>}</li>
 * <li>{@link com.ibm.rdm.requirement.impl.RequirementImpl#getRelatedRequirements
 * <em>Related Requirements</em>}</li>
 * <li>{@link com.ibm.rdm.requirement.impl.RequirementImpl#getRichTextBody
 * <em>Rich Text Body</em>}</li>
 * <li>{@link com.ibm.rdm.requirement.impl.RequirementImpl#getManagedRequirement
 * <em>Managed Requirement</em>}</li>
 * </ul>
 * </p>
 */
public class RequirementImpl extends ArtifactRootImpl implements Requirement, IAdaptable {
	/**
	 * The cached value of the '{@link #getParentRequirement()
	 * <em>Parent Requirement</em>}' containment reference.
	 * 
	 * @see #getParentRequirement()
	 */
	protected Link parentRequirement;

	/**
	 * The cached value of the '{@link #getRelatedRequirements()
	 * <em>Related Requirements</em>}' containment reference list.
	 * 
	 * @see #getRelatedRequirements()
	 */
	protected EList<Link> relatedRequirements;

	/**
	 * The cached value of the '{@link #getRichTextBody()
	 * <em>Rich Text Body</em>}' containment reference.
	 * 
	 * @see #getRichTextBody()
	 */
	protected Body richTextBody;

	/**
	 * The cached value of the '{@link #getManagedRequirement()
	 * <em>Managed Requirement</em>}' containment reference.
	 * 
	 * @see #getManagedRequirement()
	 */
	protected ManagedRequirement managedRequirement;

	/**
	 * Protected, so instances are made through RequirementFactoryImpl.createRequirement in the
	 * same package or by subclasses.
	 */
	protected RequirementImpl() {
		super();
	}

	/**
	 * Binds this class to the REQUIREMENT EClass, whose feature IDs the reflective switches below
	 * use.
	 */
	protected EClass eStaticClass() {
		return RequirementPackage.Literals.REQUIREMENT;
	}

	public Link getParentRequirement() {
		return parentRequirement;
	}

	/**
	 * Stores the new link without touching either end's container; it is used directly by callers
	 * that have already handled the child side, such as setParentRequirement and eInverseRemove.
	 */
	public NotificationChain basicSetParentRequirement(
			Link newParentRequirement, NotificationChain msgs) {
		// The old value is captured before overwriting so the notification can report both old and
		// new.
		Object oldParentRequirement = parentRequirement;
		parentRequirement = newParentRequirement;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this,
					Notification.SET,
					RequirementPackage.REQUIREMENT__PARENT_REQUIREMENT,
					oldParentRequirement, newParentRequirement);
			// The notification is added to the caller's chain instead of being fired at once, so
			// one dispatch covers the detach, the attach and the set.
			if (msgs == null)
				msgs = notification;
			else
				msgs.add(notification);
		}
		// Returns null when no listener needs a notification and no chain was passed in.
		return msgs;
	}

	public void setParentRequirement(Link newParentRequirement) {
		// Identity comparison: setting the same object again skips all containment work, but the
		// else branch still emits a SET notification whose old and new values are equal.
		if (newParentRequirement != parentRequirement) {
			NotificationChain msgs = null;
			// The old child is released first; the offset from EOPPOSITE_FEATURE_BASE tells it
			// that its container reference, not an opposite feature, is being cleared.
			if (parentRequirement != null)
				msgs = ((InternalEObject) parentRequirement).eInverseRemove(
						this,
						EOPPOSITE_FEATURE_BASE
								- RequirementPackage.REQUIREMENT__PARENT_REQUIREMENT,
						null, msgs);
			// Attaching the new child also removes it from any previous container, and those
			// notifications join the same chain.
			if (newParentRequirement != null)
				msgs = ((InternalEObject) newParentRequirement).eInverseAdd(
						this,
						EOPPOSITE_FEATURE_BASE
								- RequirementPackage.REQUIREMENT__PARENT_REQUIREMENT,
						null, msgs);
			// Done after both inverse calls, so the field change is notified after the container
			// changes.
			msgs = basicSetParentRequirement(newParentRequirement, msgs);
			if (msgs != null)
				msgs.dispatch();
		} else if (eNotificationRequired())
			eNotify(new ENotificationImpl(
					this,
					Notification.SET,
					RequirementPackage.REQUIREMENT__PARENT_REQUIREMENT,
					newParentRequirement, newParentRequirement));
	}

	/**
	 * Created on first access, which is why eIsSet reads the field instead of calling this getter;
	 * as a containment list it makes this object the container of every Link added.
	 */
	public EList<Link> getRelatedRequirements() {
		if (relatedRequirements == null) {
			relatedRequirements = new EObjectContainmentEList<Link>(
					Link.class,
					this,
					RequirementPackage.REQUIREMENT__RELATED_REQUIREMENTS);
		}
		return relatedRequirements;
	}

	public Body getRichTextBody() {
		return richTextBody;
	}

	public NotificationChain basicSetRichTextBody(
			Body newRichTextBody, NotificationChain msgs) {
		Object oldRichTextBody = richTextBody;
		richTextBody = newRichTextBody;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this,
					Notification.SET,
					RequirementPackage.REQUIREMENT__RICH_TEXT_BODY,
					oldRichTextBody, newRichTextBody);
			if (msgs == null)
				msgs = notification;
			else
				msgs.add(notification);
		}
		return msgs;
	}

	public void setRichTextBody(Body newRichTextBody) {
		// Same detach, attach, store and dispatch order as setParentRequirement, applied to the
		// body.
		if (newRichTextBody != richTextBody) {
			NotificationChain msgs = null;
			if (richTextBody != null)
				msgs = ((InternalEObject) richTextBody).eInverseRemove(
						this,
						EOPPOSITE_FEATURE_BASE
								- RequirementPackage.REQUIREMENT__RICH_TEXT_BODY,
						null, msgs);
			if (newRichTextBody != null)
				msgs = ((InternalEObject) newRichTextBody).eInverseAdd(
						this,
						EOPPOSITE_FEATURE_BASE
								- RequirementPackage.REQUIREMENT__RICH_TEXT_BODY,
						null, msgs);
			msgs = basicSetRichTextBody(newRichTextBody, msgs);
			if (msgs != null)
				msgs.dispatch();
		} else if (eNotificationRequired())
			eNotify(new ENotificationImpl(
					this,
					Notification.SET,
					RequirementPackage.REQUIREMENT__RICH_TEXT_BODY,
					newRichTextBody, newRichTextBody));
	}

	public ManagedRequirement getManagedRequirement() {
		return managedRequirement;
	}

	public NotificationChain basicSetManagedRequirement(
			ManagedRequirement newManagedRequirement, NotificationChain msgs) {
		Object oldManagedRequirement = managedRequirement;
		managedRequirement = newManagedRequirement;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this,
					Notification.SET,
					RequirementPackage.REQUIREMENT__MANAGED_REQUIREMENT,
					oldManagedRequirement, newManagedRequirement);
			if (msgs == null)
				msgs = notification;
			else
				msgs.add(notification);
		}
		return msgs;
	}

	public void setManagedRequirement(ManagedRequirement newManagedRequirement) {
		// Same order as setParentRequirement, applied to the managed requirement.
		if (newManagedRequirement != managedRequirement) {
			NotificationChain msgs = null;
			if (managedRequirement != null)
				msgs = ((InternalEObject) managedRequirement).eInverseRemove(
						this,
						EOPPOSITE_FEATURE_BASE
								- RequirementPackage.REQUIREMENT__MANAGED_REQUIREMENT,
						null, msgs);
			if (newManagedRequirement != null)
				msgs = ((InternalEObject) newManagedRequirement).eInverseAdd(
						this,
						EOPPOSITE_FEATURE_BASE
								- RequirementPackage.REQUIREMENT__MANAGED_REQUIREMENT,
						null, msgs);
			msgs = basicSetManagedRequirement(newManagedRequirement, msgs);
			if (msgs != null)
				msgs.dispatch();
		} else if (eNotificationRequired())
			eNotify(new ENotificationImpl(
					this,
					Notification.SET,
					RequirementPackage.REQUIREMENT__MANAGED_REQUIREMENT,
					newManagedRequirement, newManagedRequirement));
	}

	/**
	 * Called when a child leaves this object; each case clears only this side, without calling
	 * back into the child.
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd,
			int featureID, NotificationChain msgs) {
		switch (featureID) {
		case RequirementPackage.REQUIREMENT__PARENT_REQUIREMENT:
			return basicSetParentRequirement(null, msgs);
		case RequirementPackage.REQUIREMENT__RELATED_REQUIREMENTS:
			// For the list, only the given link is removed, and no inverse call is made on it.
			return ((InternalEList<?>) getRelatedRequirements()).basicRemove(
					otherEnd, msgs);
		case RequirementPackage.REQUIREMENT__RICH_TEXT_BODY:
			return basicSetRichTextBody(null, msgs);
		case RequirementPackage.REQUIREMENT__MANAGED_REQUIREMENT:
			return basicSetManagedRequirement(null, msgs);
		}
		// IDs not handled here belong to the inherited artifact features.
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * The resolve and coreType flags are ignored for the four local features and are passed on
	 * only to the base class.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case RequirementPackage.REQUIREMENT__PARENT_REQUIREMENT:
			return getParentRequirement();
		case RequirementPackage.REQUIREMENT__RELATED_REQUIREMENTS:
			return getRelatedRequirements();
		case RequirementPackage.REQUIREMENT__RICH_TEXT_BODY:
			return getRichTextBody();
		case RequirementPackage.REQUIREMENT__MANAGED_REQUIREMENT:
			return getManagedRequirement();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		// Single references go through the public setters, so reflective sets keep containment and
		// notifications the same as direct calls.
		case RequirementPackage.REQUIREMENT__PARENT_REQUIREMENT:
			setParentRequirement((Link) newValue);
			return;
		case RequirementPackage.REQUIREMENT__RELATED_REQUIREMENTS:
			// Replaces the list contents by clearing and then adding the whole collection; a value
			// that is not a Collection fails the cast with ClassCastException.
			getRelatedRequirements().clear();
			getRelatedRequirements().addAll(
					(Collection<? extends Link>) newValue);
			return;
		case RequirementPackage.REQUIREMENT__RICH_TEXT_BODY:
			setRichTextBody((Body) newValue);
			return;
		case RequirementPackage.REQUIREMENT__MANAGED_REQUIREMENT:
			setManagedRequirement((ManagedRequirement) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * Unsetting means null for the single references and an empty list for the related links,
	 * matching what eIsSet reports as unset.
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case RequirementPackage.REQUIREMENT__PARENT_REQUIREMENT:
			setParentRequirement((Link) null);
			return;
		case RequirementPackage.REQUIREMENT__RELATED_REQUIREMENTS:
			getRelatedRequirements().clear();
			return;
		case RequirementPackage.REQUIREMENT__RICH_TEXT_BODY:
			setRichTextBody((Body) null);
			return;
		case RequirementPackage.REQUIREMENT__MANAGED_REQUIREMENT:
			setManagedRequirement((ManagedRequirement) null);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case RequirementPackage.REQUIREMENT__PARENT_REQUIREMENT:
			return parentRequirement != null;
		// A list that was never created, or is empty, counts as unset.
		case RequirementPackage.REQUIREMENT__RELATED_REQUIREMENTS:
			return relatedRequirements != null
					&& !relatedRequirements.isEmpty();
		case RequirementPackage.REQUIREMENT__RICH_TEXT_BODY:
			return richTextBody != null;
		case RequirementPackage.REQUIREMENT__MANAGED_REQUIREMENT:
			return managedRequirement != null;
		}
		return super.eIsSet(featureID);
	}

	/**
	 * Only Body is supported; any other adapter class, or a requirement without a body, yields
	 * null.
	 */
	public Object getAdapter(Class adapter) {
		Object retObject = null;
		if (adapter == Body.class) {
			retObject = getRichTextBody();
		}
		return retObject;
	} // getAdapter

} // RequirementImpl
