package com.ibm.team.repository.common.internal.queryast.impl;

import com.ibm.team.repository.common.internal.queryast.BinaryConditionalExpression;
import com.ibm.team.repository.common.internal.queryast.BinaryOp;
import com.ibm.team.repository.common.internal.queryast.Not;
import com.ibm.team.repository.common.internal.queryast.Predicate;
import com.ibm.team.repository.common.internal.queryast.QueryastFactory;
import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An implementation of the model object '<em><b>Predicate</b></em>'.
 * @generated
 */
public abstract class PredicateImpl extends FilterElementImpl implements Predicate {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = QueryastPackage.Literals.PREDICATE.getFeatureID(QueryastPackage.Literals.PREDICATE__NOT) - 0;

	/**
	 * The default value of the '{@link #isNot() <em>Not</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean NOT_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isNot() <em>Not</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int NOT_EFLAG = 1 << 0;

	/**
	 * The flag representing whether the Not attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int NOT_ESETFLAG = 1 << 1;

	/**
	 * @generated
	 */
	protected PredicateImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return QueryastPackage.Literals.PREDICATE;
	}

	/**
	 * @generated
	 */
	public boolean isNot() {
		return (ALL_FLAGS & NOT_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setNot(boolean newNot) {
		boolean oldNot = (ALL_FLAGS & NOT_EFLAG) != 0;
		if (newNot) ALL_FLAGS |= NOT_EFLAG; else ALL_FLAGS &= ~NOT_EFLAG;
		boolean oldNotESet = (ALL_FLAGS & NOT_ESETFLAG) != 0;
		ALL_FLAGS |= NOT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldNot, newNot, !oldNotESet));
	}

	/**
	 * @generated
	 */
	public void unsetNot() {
		boolean oldNot = (ALL_FLAGS & NOT_EFLAG) != 0;
		boolean oldNotESet = (ALL_FLAGS & NOT_ESETFLAG) != 0;
		if (NOT_EDEFAULT) ALL_FLAGS |= NOT_EFLAG; else ALL_FLAGS &= ~NOT_EFLAG;
		ALL_FLAGS &= ~NOT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldNot, NOT_EDEFAULT, oldNotESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetNot() {
		return (ALL_FLAGS & NOT_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return isNot() ? Boolean.TRUE : Boolean.FALSE;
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
				setNot(((Boolean)newValue).booleanValue());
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
				unsetNot();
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
				return isSetNot();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IPredicate.class) {
			return -1;
		}
		if (baseClass == Predicate.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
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
		result.append(" (not: ");
		if ((ALL_FLAGS & NOT_ESETFLAG) != 0) result.append((ALL_FLAGS & NOT_EFLAG) != 0); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * Returns the predicate itself when it stands alone, else a copy, so that the receiver of a
	 * combination is never taken out of another condition.
	 * @generated NOT
	 */
	protected static Predicate detached(IPredicate p) {
		Predicate predicate = (Predicate)p;
		return predicate.eContainer() == null ? predicate : EcoreUtil.copy(predicate);
	}

	/** @generated NOT */
	public IPredicate _and(IPredicate other) {
		return combine(BinaryOp.AND_LITERAL, other);
	}

	/** @generated NOT */
	public IPredicate _or(IPredicate other) {
		return combine(BinaryOp.OR_LITERAL, other);
	}

	/** @generated NOT */
	private IPredicate combine(BinaryOp op, IPredicate other) {
		BinaryConditionalExpression e = QueryastFactory.eINSTANCE.createBinaryConditionalExpression();
		e.setLhs(detached(this));
		e.setOperator(op);
		e.setRhs(detached(other));
		return e;
	}

	/** @generated NOT */
	public IPredicate _not() {
		Not n = QueryastFactory.eINSTANCE.createNot();
		n.setPredicate(detached(this));
		return n;
	}
} //PredicateImpl
