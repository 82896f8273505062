package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.RepoItem;
import com.ibm.team.repository.service.internal.dto.ResultSetDTO;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>ResultSetDTO</b></em>'.
 * @generated
 */
public class ResultSetDTOImpl extends HelperImpl implements ResultSetDTO {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.RESULT_SET_DTO.getFeatureID(DtoPackage.Literals.RESULT_SET_DTO__COUNT) - 1;

	/**
	 * The default value of the '{@link #getCount() <em>Count</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int COUNT_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getCount() <em>Count</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected int count = COUNT_EDEFAULT;

	/**
	 * The flag representing whether the Count attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int COUNT_ESETFLAG = 1 << 1;

	/**
	 * The cached value of the '{@link #getElements() <em>Elements</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList elements;

	/**
	 * @generated
	 */
	protected ResultSetDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.RESULT_SET_DTO;
	}

	/**
	 * @generated
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @generated
	 */
	public void setCount(int newCount) {
		int oldCount = count;
		count = newCount;
		boolean oldCountESet = (ALL_FLAGS & COUNT_ESETFLAG) != 0;
		ALL_FLAGS |= COUNT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldCount, count, !oldCountESet));
	}

	/**
	 * @generated
	 */
	public void unsetCount() {
		int oldCount = count;
		boolean oldCountESet = (ALL_FLAGS & COUNT_ESETFLAG) != 0;
		count = COUNT_EDEFAULT;
		ALL_FLAGS &= ~COUNT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldCount, COUNT_EDEFAULT, oldCountESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetCount() {
		return (ALL_FLAGS & COUNT_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public List getElements() {
		if (elements == null) {
			elements = new EObjectResolvingEList.Unsettable(RepoItem.class, this, 2 + EOFFSET_CORRECTION);
		}
		return elements;
	}

	/**
	 * @generated
	 */
	public void unsetElements() {
		if (elements != null) ((InternalEList.Unsettable)elements).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetElements() {
		return elements != null && ((InternalEList.Unsettable)elements).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return Integer.valueOf(getCount());
			case 2:
				return getElements();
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
				setCount(((Integer)newValue).intValue());
				return;
			case 2:
				getElements().clear();
				getElements().addAll((Collection)newValue);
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
				unsetCount();
				return;
			case 2:
				unsetElements();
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
				return isSetCount();
			case 2:
				return isSetElements();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ResultSetDTO.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (count: ");
		if ((ALL_FLAGS & COUNT_ESETFLAG) != 0) result.append(count); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //ResultSetDTOImpl
