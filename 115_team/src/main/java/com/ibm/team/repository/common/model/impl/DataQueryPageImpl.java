package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.DataQueryPage;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.query.IDataQueryPage;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EDataTypeUniqueEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>DataQueryPage</b></em>'.
 * @generated
 */
public class DataQueryPageImpl extends QueryPageImpl implements DataQueryPage {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.DATA_QUERY_PAGE.getFeatureID(RepositoryPackage.Literals.DATA_QUERY_PAGE__ROWS) - 5;

	/**
	 * The cached value of the '{@link #getRows() <em>Rows</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList rows;

	/**
	 * @generated
	 */
	protected DataQueryPageImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.DATA_QUERY_PAGE;
	}

	/**
	 * @generated
	 */
	public List getRows() {
		if (rows == null) {
			rows = new EDataTypeUniqueEList.Unsettable(Object.class, this, 5 + EOFFSET_CORRECTION);
		}
		return rows;
	}

	/**
	 * @generated
	 */
	public void unsetRows() {
		if (rows != null) ((InternalEList.Unsettable)rows).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetRows() {
		return rows != null && ((InternalEList.Unsettable)rows).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 5:
				return getRows();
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
				getRows().clear();
				getRows().addAll((Collection)newValue);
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
				unsetRows();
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
				return isSetRows();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IDataQueryPage.class) {
			return -1;
		}
		if (baseClass == DataQueryPage.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 5: return 5 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
} //DataQueryPageImpl
