package com.ibm.team.repository.common.internal.queryast.impl;

import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.common.internal.queryast.IsMemberOf;
import com.ibm.team.repository.common.internal.queryast.QueryDataElement;
import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>IsMemberOf</b></em>'.
 * @generated
 */
public class IsMemberOfImpl extends SimplePredicateImpl implements IsMemberOf {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = QueryastPackage.Literals.IS_MEMBER_OF.getFeatureID(QueryastPackage.Literals.IS_MEMBER_OF__COLLECTION_PATH) - 1;

	/**
	 * The cached value of the '{@link #getCollectionPath() <em>CollectionPath</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected FeaturePath collectionPath;

	/**
	 * The flag representing whether the CollectionPath reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int COLLECTION_PATH_ESETFLAG = 1 << 2;

	/**
	 * The cached value of the '{@link #getElementPath() <em>ElementPath</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected QueryDataElement elementPath;

	/**
	 * The flag representing whether the ElementPath reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ELEMENT_PATH_ESETFLAG = 1 << 3;

	/**
	 * @generated
	 */
	protected IsMemberOfImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return QueryastPackage.Literals.IS_MEMBER_OF;
	}

	/**
	 * @generated
	 */
	public FeaturePath getCollectionPath() {
		return collectionPath;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetCollectionPath(FeaturePath newCollectionPath, NotificationChain msgs) {
		FeaturePath oldCollectionPath = collectionPath;
		collectionPath = newCollectionPath;
		boolean oldCollectionPathESet = (ALL_FLAGS & COLLECTION_PATH_ESETFLAG) != 0;
		ALL_FLAGS |= COLLECTION_PATH_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldCollectionPath, newCollectionPath, !oldCollectionPathESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setCollectionPath(FeaturePath newCollectionPath) {
		if (newCollectionPath != collectionPath) {
			NotificationChain msgs = null;
			if (collectionPath != null)
				msgs = ((InternalEObject)collectionPath).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (1 + EOFFSET_CORRECTION), null, msgs);
			if (newCollectionPath != null)
				msgs = ((InternalEObject)newCollectionPath).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (1 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetCollectionPath(newCollectionPath, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldCollectionPathESet = (ALL_FLAGS & COLLECTION_PATH_ESETFLAG) != 0;
			ALL_FLAGS |= COLLECTION_PATH_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, newCollectionPath, newCollectionPath, !oldCollectionPathESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetCollectionPath(NotificationChain msgs) {
		FeaturePath oldCollectionPath = collectionPath;
		collectionPath = null;
		boolean oldCollectionPathESet = (ALL_FLAGS & COLLECTION_PATH_ESETFLAG) != 0;
		ALL_FLAGS &= ~COLLECTION_PATH_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldCollectionPath, null, oldCollectionPathESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetCollectionPath() {
		if (collectionPath != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)collectionPath).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (1 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetCollectionPath(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldCollectionPathESet = (ALL_FLAGS & COLLECTION_PATH_ESETFLAG) != 0;
			ALL_FLAGS &= ~COLLECTION_PATH_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, null, null, oldCollectionPathESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetCollectionPath() {
		return (ALL_FLAGS & COLLECTION_PATH_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public QueryDataElement getElementPath() {
		return elementPath;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetElementPath(QueryDataElement newElementPath, NotificationChain msgs) {
		QueryDataElement oldElementPath = elementPath;
		elementPath = newElementPath;
		boolean oldElementPathESet = (ALL_FLAGS & ELEMENT_PATH_ESETFLAG) != 0;
		ALL_FLAGS |= ELEMENT_PATH_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldElementPath, newElementPath, !oldElementPathESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setElementPath(QueryDataElement newElementPath) {
		if (newElementPath != elementPath) {
			NotificationChain msgs = null;
			if (elementPath != null)
				msgs = ((InternalEObject)elementPath).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (2 + EOFFSET_CORRECTION), null, msgs);
			if (newElementPath != null)
				msgs = ((InternalEObject)newElementPath).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (2 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetElementPath(newElementPath, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldElementPathESet = (ALL_FLAGS & ELEMENT_PATH_ESETFLAG) != 0;
			ALL_FLAGS |= ELEMENT_PATH_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, newElementPath, newElementPath, !oldElementPathESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetElementPath(NotificationChain msgs) {
		QueryDataElement oldElementPath = elementPath;
		elementPath = null;
		boolean oldElementPathESet = (ALL_FLAGS & ELEMENT_PATH_ESETFLAG) != 0;
		ALL_FLAGS &= ~ELEMENT_PATH_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldElementPath, null, oldElementPathESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetElementPath() {
		if (elementPath != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)elementPath).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (2 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetElementPath(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldElementPathESet = (ALL_FLAGS & ELEMENT_PATH_ESETFLAG) != 0;
			ALL_FLAGS &= ~ELEMENT_PATH_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, null, null, oldElementPathESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetElementPath() {
		return (ALL_FLAGS & ELEMENT_PATH_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return basicUnsetCollectionPath(msgs);
			case 2:
				return basicUnsetElementPath(msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return getCollectionPath();
			case 2:
				return getElementPath();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				setCollectionPath((FeaturePath)newValue);
				return;
			case 2:
				setElementPath((QueryDataElement)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				unsetCollectionPath();
				return;
			case 2:
				unsetElementPath();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return isSetCollectionPath();
			case 2:
				return isSetElementPath();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IsMemberOf.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
} //IsMemberOfImpl
