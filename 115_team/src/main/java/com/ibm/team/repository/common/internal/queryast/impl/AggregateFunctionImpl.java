package com.ibm.team.repository.common.internal.queryast.impl;

import com.ibm.team.repository.common.internal.queryast.AggregateFunction;
import com.ibm.team.repository.common.internal.queryast.AggregateFunctionType;
import com.ibm.team.repository.common.internal.queryast.QueryDataElement;
import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import com.ibm.team.repository.common.query.ast.IAggregateFunction;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>AggregateFunction</b></em>'.
 * @generated
 */
public class AggregateFunctionImpl extends QueryDataElementImpl implements AggregateFunction {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = QueryastPackage.Literals.AGGREGATE_FUNCTION.getFeatureID(QueryastPackage.Literals.AGGREGATE_FUNCTION__FUNCTION) - 0;

	/**
	 * The default value of the '{@link #getFunction() <em>Function</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final AggregateFunctionType FUNCTION_EDEFAULT = AggregateFunctionType.COUNT_LITERAL;

	/**
	 * The cached value of the '{@link #getFunction() <em>Function</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected AggregateFunctionType function = FUNCTION_EDEFAULT;

	/**
	 * The flag representing whether the Function attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int FUNCTION_ESETFLAG = 1 << 0;

	/**
	 * The cached value of the '{@link #getField() <em>Field</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected QueryDataElement field;

	/**
	 * The flag representing whether the Field reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int FIELD_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #isDistinct() <em>Distinct</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean DISTINCT_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isDistinct() <em>Distinct</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int DISTINCT_EFLAG = 1 << 2;

	/**
	 * The flag representing whether the Distinct attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int DISTINCT_ESETFLAG = 1 << 3;

	/**
	 * @generated
	 */
	protected AggregateFunctionImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return QueryastPackage.Literals.AGGREGATE_FUNCTION;
	}

	/**
	 * @generated
	 */
	public AggregateFunctionType getFunction() {
		return function;
	}

	/**
	 * @generated
	 */
	public void setFunction(AggregateFunctionType newFunction) {
		AggregateFunctionType oldFunction = function;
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
		AggregateFunctionType oldFunction = function;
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
	public QueryDataElement getField() {
		return field;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetField(QueryDataElement newField, NotificationChain msgs) {
		QueryDataElement oldField = field;
		field = newField;
		boolean oldFieldESet = (ALL_FLAGS & FIELD_ESETFLAG) != 0;
		ALL_FLAGS |= FIELD_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldField, newField, !oldFieldESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setField(QueryDataElement newField) {
		if (newField != field) {
			NotificationChain msgs = null;
			if (field != null)
				msgs = ((InternalEObject)field).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (1 + EOFFSET_CORRECTION), null, msgs);
			if (newField != null)
				msgs = ((InternalEObject)newField).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (1 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetField(newField, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldFieldESet = (ALL_FLAGS & FIELD_ESETFLAG) != 0;
			ALL_FLAGS |= FIELD_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, newField, newField, !oldFieldESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetField(NotificationChain msgs) {
		QueryDataElement oldField = field;
		field = null;
		boolean oldFieldESet = (ALL_FLAGS & FIELD_ESETFLAG) != 0;
		ALL_FLAGS &= ~FIELD_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldField, null, oldFieldESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetField() {
		if (field != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)field).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (1 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetField(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldFieldESet = (ALL_FLAGS & FIELD_ESETFLAG) != 0;
			ALL_FLAGS &= ~FIELD_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, null, null, oldFieldESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetField() {
		return (ALL_FLAGS & FIELD_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public boolean isDistinct() {
		return (ALL_FLAGS & DISTINCT_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setDistinct(boolean newDistinct) {
		boolean oldDistinct = (ALL_FLAGS & DISTINCT_EFLAG) != 0;
		if (newDistinct) ALL_FLAGS |= DISTINCT_EFLAG; else ALL_FLAGS &= ~DISTINCT_EFLAG;
		boolean oldDistinctESet = (ALL_FLAGS & DISTINCT_ESETFLAG) != 0;
		ALL_FLAGS |= DISTINCT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldDistinct, newDistinct, !oldDistinctESet));
	}

	/**
	 * @generated
	 */
	public void unsetDistinct() {
		boolean oldDistinct = (ALL_FLAGS & DISTINCT_EFLAG) != 0;
		boolean oldDistinctESet = (ALL_FLAGS & DISTINCT_ESETFLAG) != 0;
		if (DISTINCT_EDEFAULT) ALL_FLAGS |= DISTINCT_EFLAG; else ALL_FLAGS &= ~DISTINCT_EFLAG;
		ALL_FLAGS &= ~DISTINCT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldDistinct, DISTINCT_EDEFAULT, oldDistinctESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetDistinct() {
		return (ALL_FLAGS & DISTINCT_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return basicUnsetField(msgs);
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
				return getField();
			case 2:
				return isDistinct() ? Boolean.TRUE : Boolean.FALSE;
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
				setFunction((AggregateFunctionType)newValue);
				return;
			case 1:
				setField((QueryDataElement)newValue);
				return;
			case 2:
				setDistinct(((Boolean)newValue).booleanValue());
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
				unsetField();
				return;
			case 2:
				unsetDistinct();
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
				return isSetField();
			case 2:
				return isSetDistinct();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IAggregateFunction.class) {
			return -1;
		}
		if (baseClass == AggregateFunction.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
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
		result.append(" (function: ");
		if ((ALL_FLAGS & FUNCTION_ESETFLAG) != 0) result.append(function); else result.append("<unset>");
		result.append(", distinct: ");
		if ((ALL_FLAGS & DISTINCT_ESETFLAG) != 0) result.append((ALL_FLAGS & DISTINCT_EFLAG) != 0); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * @generated NOT
	 */
	@Override
	public String toSelectionNameString() {
		return getFunction().getName() + '(' + (isDistinct() ? "distinct " : "") + (getField() == null ? "*" : getField().toSelectionNameString()) + ')'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
} //AggregateFunctionImpl
