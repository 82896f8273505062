package com.ibm.rdm.attribute.style.impl;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.attribute.style.StylePackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Attribute Style</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.AttributeStyleImpl#getCollectionQuery <em>Collection Query</em>}</li>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.AttributeStyleImpl#getDefaultValue <em>Default Value</em>}</li>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.AttributeStyleImpl#isRequired <em>Required</em>}</li>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.AttributeStyleImpl#getType <em>Type</em>}</li>
 *   <li>{@link com.ibm.rdm.attribute.style.impl.AttributeStyleImpl#getGroup <em>Group</em>}</li>
 * </ul>
 *
 * @generated
 */
public class AttributeStyleImpl extends BaseAttributeStyleImpl implements AttributeStyle {
	/**
	 * The default value of the '{@link #getCollectionQuery() <em>Collection Query</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getCollectionQuery()
	 * @generated
	 * @ordered
	 */
	protected static final String COLLECTION_QUERY_EDEFAULT = null;

	/**
	 * The default value of the '{@link #getDefaultValue() <em>Default Value</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getDefaultValue()
	 * @generated
	 * @ordered
	 */
	protected static final String DEFAULT_VALUE_EDEFAULT = null;

	/**
	 * The default value of the '{@link #isRequired() <em>Required</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isRequired()
	 * @generated
	 * @ordered
	 */
	protected static final boolean REQUIRED_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isRequired() <em>Required</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isRequired()
	 * @generated
	 * @ordered
	 */
	protected static final int REQUIRED_EFLAG = 1 << 8;

	/**
	 * The flag representing whether the Required attribute has been set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	protected static final int REQUIRED_ESETFLAG = 1 << 9;

	/**
	 * The default value of the '{@link #getType() <em>Type</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getType()
	 * @generated
	 * @ordered
	 */
	protected static final AttributeType TYPE_EDEFAULT = AttributeType.ENUM;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected AttributeStyleImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return StylePackage.Literals.ATTRIBUTE_STYLE;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getCollectionQuery() {
		return (String)eVirtualGet(3, COLLECTION_QUERY_EDEFAULT);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setCollectionQuery(String newCollectionQuery) {
		String collectionQuery = newCollectionQuery;
		Object oldCollectionQuery = eVirtualSet(3, collectionQuery);
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3, oldCollectionQuery == EVIRTUAL_NO_VALUE ? COLLECTION_QUERY_EDEFAULT : oldCollectionQuery, collectionQuery));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getDefaultValue() {
		return (String)eVirtualGet(4, DEFAULT_VALUE_EDEFAULT);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setDefaultValue(String newDefaultValue) {
		String defaultValue = newDefaultValue;
		Object oldDefaultValue = eVirtualSet(4, defaultValue);
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4, oldDefaultValue == EVIRTUAL_NO_VALUE ? DEFAULT_VALUE_EDEFAULT : oldDefaultValue, defaultValue));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isRequired() {
		return (eFlags & REQUIRED_EFLAG) != 0;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setRequired(boolean newRequired) {
		boolean oldRequired = (eFlags & REQUIRED_EFLAG) != 0;
		if (newRequired) eFlags |= REQUIRED_EFLAG; else eFlags &= ~REQUIRED_EFLAG;
		boolean oldRequiredESet = (eFlags & REQUIRED_ESETFLAG) != 0;
		eFlags |= REQUIRED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5, oldRequired, newRequired, !oldRequiredESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void unsetRequired() {
		boolean oldRequired = (eFlags & REQUIRED_EFLAG) != 0;
		boolean oldRequiredESet = (eFlags & REQUIRED_ESETFLAG) != 0;
		eFlags &= ~REQUIRED_EFLAG;
		eFlags &= ~REQUIRED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 5, oldRequired, REQUIRED_EDEFAULT, oldRequiredESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isSetRequired() {
		return (eFlags & REQUIRED_ESETFLAG) != 0;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public AttributeType getType() {
		return (AttributeType)eVirtualGet(6, TYPE_EDEFAULT);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setType(AttributeType newType) {
		AttributeType type = newType == null ? TYPE_EDEFAULT : newType;
		Object oldType = eVirtualSet(6, type);
		boolean isSetChange = oldType == EVIRTUAL_NO_VALUE;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 6, isSetChange ? TYPE_EDEFAULT : oldType, type, isSetChange));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void unsetType() {
		Object oldType = eVirtualUnset(6);
		boolean isSetChange = oldType != EVIRTUAL_NO_VALUE;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 6, isSetChange ? oldType : TYPE_EDEFAULT, TYPE_EDEFAULT, isSetChange));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isSetType() {
		return eVirtualIsSet(6);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public AttributeGroupStyle getGroup() {
		if (eContainerFeatureID() != 7) return null;
		return (AttributeGroupStyle)eContainer();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public NotificationChain basicSetGroup(AttributeGroupStyle newGroup, NotificationChain msgs) {
		msgs = eBasicSetContainer((InternalEObject)newGroup, 7, msgs);
		return msgs;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setGroup(AttributeGroupStyle newGroup) {
		if (newGroup != eInternalContainer() || (eContainerFeatureID() != 7 && newGroup != null)) {
			if (EcoreUtil.isAncestor(this, newGroup))
				throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
			NotificationChain msgs = null;
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			if (newGroup != null)
				msgs = ((InternalEObject)newGroup).eInverseAdd(this, 4, AttributeGroupStyle.class, msgs);
			msgs = basicSetGroup(newGroup, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 7, newGroup, newGroup));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 7:
				if (eInternalContainer() != null)
					msgs = eBasicRemoveFromContainer(msgs);
				return basicSetGroup((AttributeGroupStyle)otherEnd, msgs);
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
			case 7:
				return basicSetGroup(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
			case 7:
				return eInternalContainer().eInverseRemove(this, 4, AttributeGroupStyle.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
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
				return getCollectionQuery();
			case 4:
				return getDefaultValue();
			case 5:
				return isRequired() ? Boolean.TRUE : Boolean.FALSE;
			case 6:
				return getType();
			case 7:
				return getGroup();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 3:
				setCollectionQuery((String)newValue);
				return;
			case 4:
				setDefaultValue((String)newValue);
				return;
			case 5:
				setRequired((Boolean)newValue);
				return;
			case 6:
				setType((AttributeType)newValue);
				return;
			case 7:
				setGroup((AttributeGroupStyle)newValue);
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
				setCollectionQuery(COLLECTION_QUERY_EDEFAULT);
				return;
			case 4:
				setDefaultValue(DEFAULT_VALUE_EDEFAULT);
				return;
			case 5:
				unsetRequired();
				return;
			case 6:
				unsetType();
				return;
			case 7:
				setGroup((AttributeGroupStyle)null);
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
				String collectionQuery = (String)eVirtualGet(3, COLLECTION_QUERY_EDEFAULT);
				return COLLECTION_QUERY_EDEFAULT == null ? collectionQuery != null : !COLLECTION_QUERY_EDEFAULT.equals(collectionQuery);
			case 4:
				String defaultValue = (String)eVirtualGet(4, DEFAULT_VALUE_EDEFAULT);
				return DEFAULT_VALUE_EDEFAULT == null ? defaultValue != null : !DEFAULT_VALUE_EDEFAULT.equals(defaultValue);
			case 5:
				return isSetRequired();
			case 6:
				return isSetType();
			case 7:
				return getGroup() != null;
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
		result.append(" (collectionQuery: ");
		result.append(eVirtualGet(3, COLLECTION_QUERY_EDEFAULT));
		result.append(", defaultValue: ");
		result.append(eVirtualGet(4, DEFAULT_VALUE_EDEFAULT));
		result.append(", required: ");
		if ((eFlags & REQUIRED_ESETFLAG) != 0) result.append((eFlags & REQUIRED_EFLAG) != 0); else result.append("<unset>");
		result.append(", type: ");
		if (eVirtualIsSet(6)) result.append(eVirtualGet(6)); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated not
	 */
	public String getKey() {
		AttributeGroupStyle group = getGroup();
		return (group != null ? group.getNamespace() : null) + "#" + getId();
	}

} //AttributeStyleImpl
