package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.FetchResult;
import com.ibm.team.repository.common.model.RepositoryPackage;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>FetchResult</b></em>'.
 * @generated
 */
public class FetchResultImpl extends HelperImpl implements FetchResult {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.FETCH_RESULT.getFeatureID(RepositoryPackage.Literals.FETCH_RESULT__RETRIEVED_ITEMS) - 1;

	/**
	 * The cached value of the '{@link #getRetrievedItems() <em>RetrievedItems</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList retrievedItems;

	/**
	 * The cached value of the '{@link #getNotFoundItems() <em>NotFoundItems</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList notFoundItems;

	/**
	 * The cached value of the '{@link #getPermissionDeniedItems() <em>PermissionDeniedItems</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList permissionDeniedItems;

	/**
	 * @generated
	 */
	protected FetchResultImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.FETCH_RESULT;
	}

	/**
	 * @generated
	 */
	public List getRetrievedItems() {
		if (retrievedItems == null) {
			retrievedItems = new EObjectResolvingEList.Unsettable(IItem.class, this, 1 + EOFFSET_CORRECTION);
		}
		return retrievedItems;
	}

	/**
	 * @generated
	 */
	public void unsetRetrievedItems() {
		if (retrievedItems != null) ((InternalEList.Unsettable)retrievedItems).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetRetrievedItems() {
		return retrievedItems != null && ((InternalEList.Unsettable)retrievedItems).isSet();
	}

	/**
	 * @generated
	 */
	public List getNotFoundItems() {
		if (notFoundItems == null) {
			notFoundItems = new EObjectResolvingEList.Unsettable(IItemHandle.class, this, 2 + EOFFSET_CORRECTION);
		}
		return notFoundItems;
	}

	/**
	 * @generated
	 */
	public void unsetNotFoundItems() {
		if (notFoundItems != null) ((InternalEList.Unsettable)notFoundItems).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetNotFoundItems() {
		return notFoundItems != null && ((InternalEList.Unsettable)notFoundItems).isSet();
	}

	/**
	 * @generated
	 */
	public List getPermissionDeniedItems() {
		if (permissionDeniedItems == null) {
			permissionDeniedItems = new EObjectResolvingEList.Unsettable(IItemHandle.class, this, 3 + EOFFSET_CORRECTION);
		}
		return permissionDeniedItems;
	}

	/**
	 * @generated
	 */
	public void unsetPermissionDeniedItems() {
		if (permissionDeniedItems != null) ((InternalEList.Unsettable)permissionDeniedItems).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetPermissionDeniedItems() {
		return permissionDeniedItems != null && ((InternalEList.Unsettable)permissionDeniedItems).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return getRetrievedItems();
			case 2:
				return getNotFoundItems();
			case 3:
				return getPermissionDeniedItems();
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
				getRetrievedItems().clear();
				getRetrievedItems().addAll((Collection)newValue);
				return;
			case 2:
				getNotFoundItems().clear();
				getNotFoundItems().addAll((Collection)newValue);
				return;
			case 3:
				getPermissionDeniedItems().clear();
				getPermissionDeniedItems().addAll((Collection)newValue);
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
				unsetRetrievedItems();
				return;
			case 2:
				unsetNotFoundItems();
				return;
			case 3:
				unsetPermissionDeniedItems();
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
				return isSetRetrievedItems();
			case 2:
				return isSetNotFoundItems();
			case 3:
				return isSetPermissionDeniedItems();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IFetchResult.class) {
			return -1;
		}
		if (baseClass == FetchResult.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
} //FetchResultImpl
