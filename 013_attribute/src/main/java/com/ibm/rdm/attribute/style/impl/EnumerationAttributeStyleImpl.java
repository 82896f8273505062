/*
 * Adds to an attribute style an ordered list of enumeration literals that this object contains,
 * plus a separate reference naming one of them as the default. The literals list is a containment
 * list with an inverse, so adding a literal here sets that literal's container and removing it
 * clears it. The literal side cooperates through eInverseAdd and eInverseRemove. Both values are
 * kept through eVirtualGet and eVirtualSet, and reflective calls for any other feature ID go to
 * the superclass.
 */
package com.ibm.rdm.attribute.style.impl;

import com.ibm.rdm.attribute.style.EnumerationAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationLiteralStyle;
import com.ibm.rdm.attribute.style.StylePackage;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Enumeration Attribute Style</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.EnumerationAttributeStyleImpl#getLiterals <em>Literals</em>}</li>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.EnumerationAttributeStyleImpl#getDefault <em>Default</em>}</li>
 * </ul>
 * </p>
 */
public class EnumerationAttributeStyleImpl extends AttributeStyleImpl
		implements EnumerationAttributeStyle {
	protected EnumerationAttributeStyleImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return StylePackage.Literals.ENUMERATION_ATTRIBUTE_STYLE;
	}

	/**
	 * The list is created on the first call. Its last constructor argument is the literal's
	 * ENUMERATION feature ID, which the list uses to update each added or removed literal's
	 * container link, so a literal sits in at most one enumeration at a time.
	 */
	public EList<EnumerationLiteralStyle> getLiterals() {
		EList<EnumerationLiteralStyle> literals = (EList<EnumerationLiteralStyle>)eVirtualGet(StylePackage.ENUMERATION_ATTRIBUTE_STYLE__LITERALS);
		if ( literals == null ) {
			eVirtualSet(StylePackage.ENUMERATION_ATTRIBUTE_STYLE__LITERALS, literals = new EObjectContainmentWithInverseEList<EnumerationLiteralStyle>(EnumerationLiteralStyle.class, this, StylePackage.ENUMERATION_ATTRIBUTE_STYLE__LITERALS, StylePackage.ENUMERATION_LITERAL_STYLE__ENUMERATION));
		}
		return literals;
	}

	public EnumerationLiteralStyle getDefault() {
		// Returns whatever was last stored, or null if nothing was stored; no proxy resolution is
		// done here.
		return (EnumerationLiteralStyle)eVirtualGet(StylePackage.ENUMERATION_ATTRIBUTE_STYLE__DEFAULT);
	}

	public void setDefault(EnumerationLiteralStyle newDefault) {
		EnumerationLiteralStyle default_ = newDefault;
		// eVirtualSet returns the previous value, or EVIRTUAL_NO_VALUE when the slot was empty,
		// and the notification reports that sentinel as null. For example, the first setDefault(x)
		// notifies old null and new x.
		Object oldDefault = eVirtualSet(StylePackage.ENUMERATION_ATTRIBUTE_STYLE__DEFAULT, newDefault);
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, StylePackage.ENUMERATION_ATTRIBUTE_STYLE__DEFAULT, oldDefault == EVIRTUAL_NO_VALUE ? null : oldDefault, default_));
	}

	@SuppressWarnings("unchecked")
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case StylePackage.ENUMERATION_ATTRIBUTE_STYLE__LITERALS:
				// Reached when a literal calls back while joining this enumeration. basicAdd
				// inserts it without calling the literal again, so the two ends do not keep
				// calling each other.
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getLiterals()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case StylePackage.ENUMERATION_ATTRIBUTE_STYLE__LITERALS:
				return ((InternalEList<?>)getLiterals()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case StylePackage.ENUMERATION_ATTRIBUTE_STYLE__LITERALS:
				return getLiterals();
			case StylePackage.ENUMERATION_ATTRIBUTE_STYLE__DEFAULT:
				return getDefault();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case StylePackage.ENUMERATION_ATTRIBUTE_STYLE__LITERALS:
				// Replacing the literals empties the list first, which detaches every current
				// literal, and then adds the elements of newValue in their order.
				getLiterals().clear();
				getLiterals().addAll((Collection<? extends EnumerationLiteralStyle>)newValue);
				return;
			case StylePackage.ENUMERATION_ATTRIBUTE_STYLE__DEFAULT:
				setDefault((EnumerationLiteralStyle)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case StylePackage.ENUMERATION_ATTRIBUTE_STYLE__LITERALS:
				getLiterals().clear();
				return;
			case StylePackage.ENUMERATION_ATTRIBUTE_STYLE__DEFAULT:
				setDefault((EnumerationLiteralStyle)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case StylePackage.ENUMERATION_ATTRIBUTE_STYLE__LITERALS:
				// Reads the slot directly, so asking isSet does not create an empty list; an
				// absent list and an empty list are both unset.
				EList<EnumerationLiteralStyle> literals = (EList<EnumerationLiteralStyle>)eVirtualGet(StylePackage.ENUMERATION_ATTRIBUTE_STYLE__LITERALS);
				return literals != null && !literals.isEmpty();
			case StylePackage.ENUMERATION_ATTRIBUTE_STYLE__DEFAULT:
				return eVirtualGet(StylePackage.ENUMERATION_ATTRIBUTE_STYLE__DEFAULT) != null;
		}
		return super.eIsSet(featureID);
	}

} //EnumerationAttributeStyleImpl
