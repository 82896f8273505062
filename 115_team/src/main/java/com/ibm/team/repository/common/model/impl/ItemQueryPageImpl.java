package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.ItemQueryPage;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.query.IItemQueryPage;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>ItemQueryPage</b></em>'.
 * @generated
 */
public class ItemQueryPageImpl extends QueryPageImpl implements ItemQueryPage {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.ITEM_QUERY_PAGE.getFeatureID(RepositoryPackage.Literals.ITEM_QUERY_PAGE__ITEM_HANDLES) - 5;

	/**
	 * The cached value of the '{@link #getItemHandles() <em>ItemHandles</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList itemHandles;

	/**
	 * @generated
	 */
	protected ItemQueryPageImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.ITEM_QUERY_PAGE;
	}

	/**
	 * @generated
	 */
	public List getItemHandles() {
		if (itemHandles == null) {
			itemHandles = new EObjectResolvingEList.Unsettable(IItemHandle.class, this, 5 + EOFFSET_CORRECTION);
		}
		return itemHandles;
	}

	/**
	 * @generated
	 */
	public void unsetItemHandles() {
		if (itemHandles != null) ((InternalEList.Unsettable)itemHandles).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetItemHandles() {
		return itemHandles != null && ((InternalEList.Unsettable)itemHandles).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 5:
				return getItemHandles();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 5:
				getItemHandles().clear();
				getItemHandles().addAll((Collection)newValue);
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
			case 5:
				unsetItemHandles();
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
			case 5:
				return isSetItemHandles();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IItemQueryPage.class) {
			return -1;
		}
		if (baseClass == ItemQueryPage.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 5: return 5 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * @generated NOT
	 */
	public IItemHandle[] handlesAsArray() {
		return (IItemHandle[])getItemHandles().toArray(new IItemHandle[getItemHandles().size()]);
	}
} //ItemQueryPageImpl
