package com.ibm.team.repository.common.internal.queryast.impl;

import com.ibm.team.repository.common.internal.queryast.QueryDataElement;
import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import com.ibm.team.repository.common.internal.queryast.ScalarFunction;
import com.ibm.team.repository.common.internal.queryast.ScalarFunctionType;
import com.ibm.team.repository.common.query.ast.IScalarFunction;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>ScalarFunction</b></em>'.
 * @generated
 */
public class ScalarFunctionImpl extends QueryDataElementImpl implements ScalarFunction {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = QueryastPackage.Literals.SCALAR_FUNCTION.getFeatureID(QueryastPackage.Literals.SCALAR_FUNCTION__FUNCTION) - 0;

	/**
	 * The default value of the '{@link #getFunction() <em>Function</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final ScalarFunctionType FUNCTION_EDEFAULT = ScalarFunctionType.ABS_LITERAL;

	/**
	 * The cached value of the '{@link #getFunction() <em>Function</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected ScalarFunctionType function = FUNCTION_EDEFAULT;

	/**
	 * The flag representing whether the Function attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int FUNCTION_ESETFLAG = 1 << 0;

	/**
	 * The cached value of the '{@link #getArgs() <em>Args</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList args;

	/**
	 * @generated
	 */
	protected ScalarFunctionImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return QueryastPackage.Literals.SCALAR_FUNCTION;
	}

	/**
	 * @generated
	 */
	public ScalarFunctionType getFunction() {
		return function;
	}

	/**
	 * @generated
	 */
	public void setFunction(ScalarFunctionType newFunction) {
		ScalarFunctionType oldFunction = function;
		function = newFunction == null ? FUNCTION_EDEFAULT : newFunction;
		boolean oldFunctionESet = (ALL_FLAGS & FUNCTION_ESETFLAG) != 0;
		ALL_FLAGS |= FUNCTION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldFunction, function, !oldFunctionESet));
	}

	/**
	 * @generated
	 */
	public void unsetFunction() {
		ScalarFunctionType oldFunction = function;
		boolean oldFunctionESet = (ALL_FLAGS & FUNCTION_ESETFLAG) != 0;
		function = FUNCTION_EDEFAULT;
		ALL_FLAGS &= ~FUNCTION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldFunction, FUNCTION_EDEFAULT, oldFunctionESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetFunction() {
		return (ALL_FLAGS & FUNCTION_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public List getArgs() {
		if (args == null) {
			args = new EObjectContainmentEList.Unsettable(QueryDataElement.class, this, 1 + EOFFSET_CORRECTION);
		}
		return args;
	}

	/**
	 * @generated
	 */
	public void unsetArgs() {
		if (args != null) ((InternalEList.Unsettable)args).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetArgs() {
		return args != null && ((InternalEList.Unsettable)args).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return ((InternalEList)getArgs()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getFunction();
			case 1:
				return getArgs();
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
				setFunction((ScalarFunctionType)newValue);
				return;
			case 1:
				getArgs().clear();
				getArgs().addAll((Collection)newValue);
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
				unsetFunction();
				return;
			case 1:
				unsetArgs();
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
				return isSetFunction();
			case 1:
				return isSetArgs();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IScalarFunction.class) {
			return -1;
		}
		if (baseClass == ScalarFunction.class) {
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
		result.append(" (function: ");
		if ((ALL_FLAGS & FUNCTION_ESETFLAG) != 0) result.append(function); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/** @generated NOT */
	public boolean isLocate() {
		return getFunction() == ScalarFunctionType.LOCATE_LITERAL || getFunction() == ScalarFunctionType.INDEXOF_LITERAL;
	}
	/** @generated NOT */
	public boolean isConcat() {
		return getFunction() == ScalarFunctionType.CONCAT_LITERAL;
	}
	/** @generated NOT */
	public boolean isMod() {
		return getFunction() == ScalarFunctionType.MOD_LITERAL;
	}
	/** @generated NOT */
	public boolean isUpperOrLower() {
		return getFunction() == ScalarFunctionType.UPPER_LITERAL || getFunction() == ScalarFunctionType.LOWER_LITERAL;
	}
	/** @generated NOT */
	public boolean isSubstring() {
		return getFunction() == ScalarFunctionType.SUBSTRING_LITERAL;
	}
	/**
	 * @generated NOT
	 */
	@Override
	public String toSelectionNameString() {
		StringBuilder b = new StringBuilder(getFunction().getFunctionName()).append('(');
		for (int i = 0; i < getArgs().size(); i++) {
			if (i > 0) b.append(", "); //$NON-NLS-1$
			b.append(((QueryDataElement)getArgs().get(i)).toSelectionNameString());
		}
		return b.append(')').toString();
	}
} //ScalarFunctionImpl
