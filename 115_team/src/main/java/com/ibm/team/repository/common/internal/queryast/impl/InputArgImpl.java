package com.ibm.team.repository.common.internal.queryast.impl;

import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.queryast.InputArg;
import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import com.ibm.team.repository.common.query.ast.IBooleanInputArg;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IEnumInputArg;
import com.ibm.team.repository.common.query.ast.IInputArg;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IItemTypeInputArg;
import com.ibm.team.repository.common.query.ast.INumericInputArg;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>InputArg</b></em>'.
 * @generated
 */
public class InputArgImpl extends QueryDataElementImpl implements InputArg {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = QueryastPackage.Literals.INPUT_ARG.getFeatureID(QueryastPackage.Literals.INPUT_ARG__NUM) - 0;

	/**
	 * The default value of the '{@link #getNum() <em>Num</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int NUM_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getNum() <em>Num</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected int num = NUM_EDEFAULT;

	/**
	 * The flag representing whether the Num attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int NUM_ESETFLAG = 1 << 0;

	/**
	 * The default value of the '{@link #getKind() <em>Kind</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final ElementType KIND_EDEFAULT = ElementType.INT_LITERAL;

	/**
	 * The cached value of the '{@link #getKind() <em>Kind</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected ElementType kind = KIND_EDEFAULT;

	/**
	 * The flag representing whether the Kind attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int KIND_ESETFLAG = 1 << 1;

	/**
	 * @generated
	 */
	protected InputArgImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return QueryastPackage.Literals.INPUT_ARG;
	}

	/**
	 * @generated
	 */
	public int getNum() {
		return num;
	}

	/**
	 * @generated
	 */
	public void setNum(int newNum) {
		int oldNum = num;
		num = newNum;
		boolean oldNumESet = (ALL_FLAGS & NUM_ESETFLAG) != 0;
		ALL_FLAGS |= NUM_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldNum, num, !oldNumESet));
	}

	/**
	 * @generated
	 */
	public void unsetNum() {
		int oldNum = num;
		boolean oldNumESet = (ALL_FLAGS & NUM_ESETFLAG) != 0;
		num = NUM_EDEFAULT;
		ALL_FLAGS &= ~NUM_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldNum, NUM_EDEFAULT, oldNumESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetNum() {
		return (ALL_FLAGS & NUM_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public ElementType getKind() {
		return kind;
	}

	/**
	 * @generated
	 */
	public void setKind(ElementType newKind) {
		ElementType oldKind = kind;
		kind = newKind == null ? KIND_EDEFAULT : newKind;
		boolean oldKindESet = (ALL_FLAGS & KIND_ESETFLAG) != 0;
		ALL_FLAGS |= KIND_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldKind, kind, !oldKindESet));
	}

	/**
	 * @generated
	 */
	public void unsetKind() {
		ElementType oldKind = kind;
		boolean oldKindESet = (ALL_FLAGS & KIND_ESETFLAG) != 0;
		kind = KIND_EDEFAULT;
		ALL_FLAGS &= ~KIND_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldKind, KIND_EDEFAULT, oldKindESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetKind() {
		return (ALL_FLAGS & KIND_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return Integer.valueOf(getNum());
			case 1:
				return getKind();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				setNum(((Integer)newValue).intValue());
				return;
			case 1:
				setKind((ElementType)newValue);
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
			case 0:
				unsetNum();
				return;
			case 1:
				unsetKind();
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
			case 0:
				return isSetNum();
			case 1:
				return isSetKind();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IInputArg.class) {
			return -1;
		}
		if (baseClass == IStringInputArg.class) {
			return -1;
		}
		if (baseClass == IUUIDInputArg.class) {
			return -1;
		}
		if (baseClass == IBooleanInputArg.class) {
			return -1;
		}
		if (baseClass == IDateTimeInputArg.class) {
			return -1;
		}
		if (baseClass == INumericInputArg.class) {
			return -1;
		}
		if (baseClass == IEnumInputArg.class) {
			return -1;
		}
		if (baseClass == IItemHandleInputArg.class) {
			return -1;
		}
		if (baseClass == IItemTypeInputArg.class) {
			return -1;
		}
		if (baseClass == InputArg.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
				case 1: return 1 + EOFFSET_CORRECTION;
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
		result.append(" (num: ");
		if ((ALL_FLAGS & NUM_ESETFLAG) != 0) result.append(num); else result.append("<unset>");
		result.append(", kind: ");
		if ((ALL_FLAGS & KIND_ESETFLAG) != 0) result.append(kind); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * @generated NOT
	 */
	public boolean isStringArg() {
		return getKind() == ElementType.STRING_LITERAL;
	}

	/**
	 * @generated NOT
	 */
	@Override
	public String toSelectionNameString() {
		return "?" + getNum(); //$NON-NLS-1$
	}
} //InputArgImpl
