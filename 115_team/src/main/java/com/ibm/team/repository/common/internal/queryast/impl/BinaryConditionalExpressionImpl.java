package com.ibm.team.repository.common.internal.queryast.impl;

import com.ibm.team.repository.common.internal.queryast.BinaryConditionalExpression;
import com.ibm.team.repository.common.internal.queryast.BinaryOp;
import com.ibm.team.repository.common.internal.queryast.Predicate;
import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>BinaryConditionalExpression</b></em>'.
 * @generated
 */
public class BinaryConditionalExpressionImpl extends PredicateImpl implements BinaryConditionalExpression {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = QueryastPackage.Literals.BINARY_CONDITIONAL_EXPRESSION.getFeatureID(QueryastPackage.Literals.BINARY_CONDITIONAL_EXPRESSION__LHS) - 1;

	/**
	 * The cached value of the '{@link #getLhs() <em>Lhs</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected Predicate lhs;

	/**
	 * The flag representing whether the Lhs reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int LHS_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #getOperator() <em>Operator</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final BinaryOp OPERATOR_EDEFAULT = BinaryOp.AND_LITERAL;

	/**
	 * The cached value of the '{@link #getOperator() <em>Operator</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected BinaryOp operator = OPERATOR_EDEFAULT;

	/**
	 * The flag representing whether the Operator attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int OPERATOR_ESETFLAG = 1 << 3;

	/**
	 * The cached value of the '{@link #getRhs() <em>Rhs</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected Predicate rhs;

	/**
	 * The flag representing whether the Rhs reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int RHS_ESETFLAG = 1 << 4;

	/**
	 * @generated
	 */
	protected BinaryConditionalExpressionImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return QueryastPackage.Literals.BINARY_CONDITIONAL_EXPRESSION;
	}

	/**
	 * @generated
	 */
	public Predicate getLhs() {
		return lhs;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetLhs(Predicate newLhs, NotificationChain msgs) {
		Predicate oldLhs = lhs;
		lhs = newLhs;
		boolean oldLhsESet = (ALL_FLAGS & LHS_ESETFLAG) != 0;
		ALL_FLAGS |= LHS_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldLhs, newLhs, !oldLhsESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setLhs(Predicate newLhs) {
		if (newLhs != lhs) {
			NotificationChain msgs = null;
			if (lhs != null)
				msgs = ((InternalEObject)lhs).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (1 + EOFFSET_CORRECTION), null, msgs);
			if (newLhs != null)
				msgs = ((InternalEObject)newLhs).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (1 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetLhs(newLhs, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldLhsESet = (ALL_FLAGS & LHS_ESETFLAG) != 0;
			ALL_FLAGS |= LHS_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, newLhs, newLhs, !oldLhsESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetLhs(NotificationChain msgs) {
		Predicate oldLhs = lhs;
		lhs = null;
		boolean oldLhsESet = (ALL_FLAGS & LHS_ESETFLAG) != 0;
		ALL_FLAGS &= ~LHS_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldLhs, null, oldLhsESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetLhs() {
		if (lhs != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)lhs).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (1 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetLhs(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldLhsESet = (ALL_FLAGS & LHS_ESETFLAG) != 0;
			ALL_FLAGS &= ~LHS_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, null, null, oldLhsESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetLhs() {
		return (ALL_FLAGS & LHS_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public BinaryOp getOperator() {
		return operator;
	}

	/**
	 * @generated
	 */
	public void setOperator(BinaryOp newOperator) {
		BinaryOp oldOperator = operator;
		operator = newOperator == null ? OPERATOR_EDEFAULT : newOperator;
		boolean oldOperatorESet = (ALL_FLAGS & OPERATOR_ESETFLAG) != 0;
		ALL_FLAGS |= OPERATOR_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldOperator, operator, !oldOperatorESet));
	}

	/**
	 * @generated
	 */
	public void unsetOperator() {
		BinaryOp oldOperator = operator;
		boolean oldOperatorESet = (ALL_FLAGS & OPERATOR_ESETFLAG) != 0;
		operator = OPERATOR_EDEFAULT;
		ALL_FLAGS &= ~OPERATOR_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldOperator, OPERATOR_EDEFAULT, oldOperatorESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetOperator() {
		return (ALL_FLAGS & OPERATOR_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public Predicate getRhs() {
		return rhs;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetRhs(Predicate newRhs, NotificationChain msgs) {
		Predicate oldRhs = rhs;
		rhs = newRhs;
		boolean oldRhsESet = (ALL_FLAGS & RHS_ESETFLAG) != 0;
		ALL_FLAGS |= RHS_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldRhs, newRhs, !oldRhsESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setRhs(Predicate newRhs) {
		if (newRhs != rhs) {
			NotificationChain msgs = null;
			if (rhs != null)
				msgs = ((InternalEObject)rhs).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (3 + EOFFSET_CORRECTION), null, msgs);
			if (newRhs != null)
				msgs = ((InternalEObject)newRhs).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (3 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetRhs(newRhs, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldRhsESet = (ALL_FLAGS & RHS_ESETFLAG) != 0;
			ALL_FLAGS |= RHS_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, newRhs, newRhs, !oldRhsESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetRhs(NotificationChain msgs) {
		Predicate oldRhs = rhs;
		rhs = null;
		boolean oldRhsESet = (ALL_FLAGS & RHS_ESETFLAG) != 0;
		ALL_FLAGS &= ~RHS_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldRhs, null, oldRhsESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetRhs() {
		if (rhs != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)rhs).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (3 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetRhs(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldRhsESet = (ALL_FLAGS & RHS_ESETFLAG) != 0;
			ALL_FLAGS &= ~RHS_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, null, null, oldRhsESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetRhs() {
		return (ALL_FLAGS & RHS_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return basicUnsetLhs(msgs);
			case 3:
				return basicUnsetRhs(msgs);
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
				return getLhs();
			case 2:
				return getOperator();
			case 3:
				return getRhs();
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
				setLhs((Predicate)newValue);
				return;
			case 2:
				setOperator((BinaryOp)newValue);
				return;
			case 3:
				setRhs((Predicate)newValue);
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
				unsetLhs();
				return;
			case 2:
				unsetOperator();
				return;
			case 3:
				unsetRhs();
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
				return isSetLhs();
			case 2:
				return isSetOperator();
			case 3:
				return isSetRhs();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == BinaryConditionalExpression.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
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
		result.append(" (operator: ");
		if ((ALL_FLAGS & OPERATOR_ESETFLAG) != 0) result.append(operator); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //BinaryConditionalExpressionImpl
