package com.ibm.rdm.attribute.style.impl;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.StylePackage;
import com.ibm.rdm.attribute.style.ValidContentType;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Attribute Group Style</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.AttributeGroupStyleImpl#getValidContentTypes <em>Valid Content Types</em>}</li>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.AttributeGroupStyleImpl#getAttributeStyles <em>Attribute Styles</em>}</li>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.AttributeGroupStyleImpl#getNamespace <em>Namespace</em>}</li>
 * </ul>
 *
 * @generated
 */
public class AttributeGroupStyleImpl extends BaseAttributeStyleImpl implements AttributeGroupStyle {
	/**
	 * The default value of the '{@link #getNamespace() <em>Namespace</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getNamespace()
	 * @generated
	 * @ordered
	 */
	protected static final String NAMESPACE_EDEFAULT = null;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected AttributeGroupStyleImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return StylePackage.Literals.ATTRIBUTE_GROUP_STYLE;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EList<ValidContentType> getValidContentTypes() {
		EList<ValidContentType> validContentTypes = (EList<ValidContentType>)eVirtualGet(3);
		if (validContentTypes == null) {
			eVirtualSet(3, validContentTypes = new EObjectContainmentEList<ValidContentType>(ValidContentType.class, this, 3));
		}
		return validContentTypes;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EList<AttributeStyle> getAttributeStyles() {
		EList<AttributeStyle> attributeStyles = (EList<AttributeStyle>)eVirtualGet(4);
		if (attributeStyles == null) {
			eVirtualSet(4, attributeStyles = new EObjectContainmentWithInverseEList<AttributeStyle>(AttributeStyle.class, this, 4, 7));
		}
		return attributeStyles;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getNamespace() {
		return (String)eVirtualGet(5, NAMESPACE_EDEFAULT);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setNamespace(String newNamespace) {
		String namespace = newNamespace;
		Object oldNamespace = eVirtualSet(5, namespace);
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5, oldNamespace == EVIRTUAL_NO_VALUE ? NAMESPACE_EDEFAULT : oldNamespace, namespace));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 4:
				return ((InternalEList<InternalEObject>)(InternalEList<?>)getAttributeStyles()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 3:
				return ((InternalEList<?>)getValidContentTypes()).basicRemove(otherEnd, msgs);
			case 4:
				return ((InternalEList<?>)getAttributeStyles()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 3:
				return getValidContentTypes();
			case 4:
				return getAttributeStyles();
			case 5:
				return getNamespace();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 3:
				getValidContentTypes().clear();
				getValidContentTypes().addAll((Collection<? extends ValidContentType>)newValue);
				return;
			case 4:
				getAttributeStyles().clear();
				getAttributeStyles().addAll((Collection<? extends AttributeStyle>)newValue);
				return;
			case 5:
				setNamespace((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 3:
				getValidContentTypes().clear();
				return;
			case 4:
				getAttributeStyles().clear();
				return;
			case 5:
				setNamespace(NAMESPACE_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 3:
				EList<ValidContentType> validContentTypes = (EList<ValidContentType>)eVirtualGet(3);
				return validContentTypes != null && !validContentTypes.isEmpty();
			case 4:
				EList<AttributeStyle> attributeStyles = (EList<AttributeStyle>)eVirtualGet(4);
				return attributeStyles != null && !attributeStyles.isEmpty();
			case 5:
				String namespace = (String)eVirtualGet(5, NAMESPACE_EDEFAULT);
				return NAMESPACE_EDEFAULT == null ? namespace != null : !NAMESPACE_EDEFAULT.equals(namespace);
		}
		return super.eIsSet(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (namespace: ");
		result.append(eVirtualGet(5, NAMESPACE_EDEFAULT));
		result.append(')');
		return result.toString();
	}

} //AttributeGroupStyleImpl
