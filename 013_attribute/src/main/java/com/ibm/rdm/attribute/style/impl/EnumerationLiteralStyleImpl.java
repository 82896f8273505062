/*
 * Models one literal of an enumeration style: a display name and an id kept as virtual values, and
 * a container link back to the owning enumeration. The container side is the inverse of the
 * enumeration's literals list. setEnumeration, eInverseAdd, eInverseRemove and
 * eBasicRemoveFromContainerFeature together keep both ends in agreement: moving a literal removes
 * it from its old list, adds it to the new one and updates the container, with the collected
 * notifications dispatched at the end. getKey builds a string from the containing enumeration and
 * its group.
 */
package com.ibm.rdm.attribute.style.impl;

import com.ibm.rdm.attribute.style.EnumerationAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationLiteralStyle;
import com.ibm.rdm.attribute.style.StylePackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.FlatEObjectImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Enumeration Literal Style</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.EnumerationLiteralStyleImpl#getDisplayName <em>Display Name</em>}</li>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.EnumerationLiteralStyleImpl#getId <em>Id</em>}</li>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.EnumerationLiteralStyleImpl#getEnumeration <em>Enumeration</em>}</li>
 * </ul>
 * </p>
 */
public class EnumerationLiteralStyleImpl extends FlatEObjectImpl
		implements EnumerationLiteralStyle {
	/**
	 * The "eVirtual" Object array
	 */
	protected Object[] eVirtualValues;

	/**
	 * The "eVirtual" integer bit mask "isSet"
	 */
	protected int eVirtualIndexBits0;

	/**
	 * The default value of the '{@link #getDisplayName() <em>Display Name</em>}' attribute.
	 * @see #getDisplayName()
	 */
	protected static final String DISPLAY_NAME_EDEFAULT = null;

	/**
	 * The default value of the '{@link #getId() <em>Id</em>}' attribute.
	 * @see #getId()
	 */
	protected static final String ID_EDEFAULT = null;

	protected EnumerationLiteralStyleImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return StylePackage.Literals.ENUMERATION_LITERAL_STYLE;
	}

	public String getDisplayName() {
		// Returns DISPLAY_NAME_EDEFAULT, which is null, when the slot was never set.
		return (String)eVirtualGet(StylePackage.ENUMERATION_LITERAL_STYLE__DISPLAY_NAME, DISPLAY_NAME_EDEFAULT);
	}

	public void setDisplayName(String newDisplayName) {
		String displayName = newDisplayName;
		// An empty previous slot comes back as EVIRTUAL_NO_VALUE and is reported as the null
		// default. For example, setting "Low" first notifies old null and new "Low"; setId below
		// follows the same pattern.
		Object oldDisplayName = eVirtualSet(StylePackage.ENUMERATION_LITERAL_STYLE__DISPLAY_NAME, newDisplayName);
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, StylePackage.ENUMERATION_LITERAL_STYLE__DISPLAY_NAME, oldDisplayName == EVIRTUAL_NO_VALUE ? DISPLAY_NAME_EDEFAULT : oldDisplayName, displayName));
	}

	public String getId() {
		return (String)eVirtualGet(StylePackage.ENUMERATION_LITERAL_STYLE__ID, ID_EDEFAULT);
	}

	public void setId(String newId) {
		String id = newId;
		Object oldId = eVirtualSet(StylePackage.ENUMERATION_LITERAL_STYLE__ID, newId);
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, StylePackage.ENUMERATION_LITERAL_STYLE__ID, oldId == EVIRTUAL_NO_VALUE ? ID_EDEFAULT : oldId, id));
	}

	public EnumerationAttributeStyle getEnumeration() {
		// The container counts as the enumeration only while it holds this literal through the
		// enumeration's literals feature; any other container yields null.
		if (eContainerFeatureID() != StylePackage.ENUMERATION_LITERAL_STYLE__ENUMERATION) return null;
		return (EnumerationAttributeStyle)eContainer();
	}

	public NotificationChain basicSetEnumeration(
			EnumerationAttributeStyle newEnumeration, NotificationChain msgs) {
		// Only records the new container and feature ID, chaining notifications into msgs;
		// updating the enumeration's list is the caller's job.
		msgs = eBasicSetContainer((InternalEObject)newEnumeration, StylePackage.ENUMERATION_LITERAL_STYLE__ENUMERATION, msgs);
		return msgs;
	}

	public void setEnumeration(EnumerationAttributeStyle newEnumeration) {
		// A change is needed when the container object differs, or when it is the same object
		// reached through another feature and the new value is non-null. Otherwise only a touch
		// notification with equal old and new values is sent.
		if (newEnumeration != eInternalContainer() || (eContainerFeatureID() != StylePackage.ENUMERATION_LITERAL_STYLE__ENUMERATION && newEnumeration != null)) {
			// Rejects the move when this literal is an ancestor of the new enumeration, since
			// containment would then form a cycle.
			if (EcoreUtil.isAncestor(this, newEnumeration))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			// The order matters: leave the old container first, then join the new enumeration's
			// list, then record the container, and dispatch all collected notifications together
			// at the end.
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			// eInverseAdd on the enumeration inserts this literal into its literals list without
			// calling back into setEnumeration.
			if (newEnumeration != null)
				msgs = ((InternalEObject)newEnumeration).eInverseAdd(this, StylePackage.ENUMERATION_ATTRIBUTE_STYLE__LITERALS, EnumerationAttributeStyle.class, msgs);
			msgs = basicSetEnumeration(newEnumeration, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, StylePackage.ENUMERATION_LITERAL_STYLE__ENUMERATION, newEnumeration, newEnumeration));
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case StylePackage.ENUMERATION_LITERAL_STYLE__ENUMERATION:
				// Entered when an enumeration's literals list adds this literal. Dropping the
				// previous container first keeps the literal in only one list at a time.
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetEnumeration((EnumerationAttributeStyle)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case StylePackage.ENUMERATION_LITERAL_STYLE__ENUMERATION:
				// Called when the enumeration's list removes this literal, so only the container
				// link is cleared here.
				return basicSetEnumeration(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(
			NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case StylePackage.ENUMERATION_LITERAL_STYLE__ENUMERATION:
				// When leaving an enumeration, that enumeration must drop this literal from its
				// literals list; other container features go to the superclass.
				return eInternalContainer().eInverseRemove(this, StylePackage.ENUMERATION_ATTRIBUTE_STYLE__LITERALS, EnumerationAttributeStyle.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case StylePackage.ENUMERATION_LITERAL_STYLE__DISPLAY_NAME:
				return getDisplayName();
			case StylePackage.ENUMERATION_LITERAL_STYLE__ID:
				return getId();
			case StylePackage.ENUMERATION_LITERAL_STYLE__ENUMERATION:
				return getEnumeration();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case StylePackage.ENUMERATION_LITERAL_STYLE__DISPLAY_NAME:
				setDisplayName((String)newValue);
				return;
			case StylePackage.ENUMERATION_LITERAL_STYLE__ID:
				setId((String)newValue);
				return;
			case StylePackage.ENUMERATION_LITERAL_STYLE__ENUMERATION:
				setEnumeration((EnumerationAttributeStyle)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case StylePackage.ENUMERATION_LITERAL_STYLE__DISPLAY_NAME:
				// Unsetting writes the null default through the setter, so a notification is still
				// sent and eIsSet reports false afterwards.
				setDisplayName(DISPLAY_NAME_EDEFAULT);
				return;
			case StylePackage.ENUMERATION_LITERAL_STYLE__ID:
				setId(ID_EDEFAULT);
				return;
			case StylePackage.ENUMERATION_LITERAL_STYLE__ENUMERATION:
				setEnumeration((EnumerationAttributeStyle)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case StylePackage.ENUMERATION_LITERAL_STYLE__DISPLAY_NAME:
				String displayName = (String)eVirtualGet(StylePackage.ENUMERATION_LITERAL_STYLE__DISPLAY_NAME, DISPLAY_NAME_EDEFAULT);
				// With a null default this reduces to displayName != null: an empty string counts
				// as set and null does not. The id check below works the same way.
				return DISPLAY_NAME_EDEFAULT == null ? displayName != null : !DISPLAY_NAME_EDEFAULT.equals(displayName);
			case StylePackage.ENUMERATION_LITERAL_STYLE__ID:
				String id = (String)eVirtualGet(StylePackage.ENUMERATION_LITERAL_STYLE__ID, ID_EDEFAULT);
				return ID_EDEFAULT == null ? id != null : !ID_EDEFAULT.equals(id);
			case StylePackage.ENUMERATION_LITERAL_STYLE__ENUMERATION:
				return getEnumeration() != null;
		}
		return super.eIsSet(featureID);
	}

	protected Object[] eVirtualValues() {
		return eVirtualValues;
	}
	protected void eSetVirtualValues(Object[] newValues) {
		this.eVirtualValues = newValues;
	}
	/**
	 * Only one bit-mask word exists, so offset 0 is the only valid index and any other offset
	 * throws IndexOutOfBoundsException.
	 */
	protected int eVirtualIndexBits(int offset) {
		switch (offset) {
			case 0: return eVirtualIndexBits0;
			default: throw new IndexOutOfBoundsException();
		}
	}
	protected void eSetVirtualIndexBits(int offset, int newIndexBits) {
		switch (offset) {
			case 0:
				this.eVirtualIndexBits0 = newIndexBits;
				break;
			default:
				throw new IndexOutOfBoundsException();
		}
	}

	@Override
	public String toString() {
		// A proxy prints only the base form. Otherwise the display name and id are appended, shown
		// as null when they were never set.
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (displayName: ");
		result.append(eVirtualGet(StylePackage.ENUMERATION_LITERAL_STYLE__DISPLAY_NAME, DISPLAY_NAME_EDEFAULT));
		result.append(", id: ");
		result.append(eVirtualGet(StylePackage.ENUMERATION_LITERAL_STYLE__ID, ID_EDEFAULT));
		result.append(')');
		return result.toString();
	}

	/**
	 * Key made of the group namespace and the id of the containing enumeration.
	 */
	public String getKey() {
		// Both getEnumeration() calls need this literal to currently sit in an enumeration's
		// literals list; otherwise getEnumeration() returns null and the chained calls cannot
		// proceed.
		return getEnumeration().getGroup().getNamespace() + "#" + getEnumeration().getId(); //$NON-NLS-1$
	}

} //EnumerationLiteralStyleImpl
