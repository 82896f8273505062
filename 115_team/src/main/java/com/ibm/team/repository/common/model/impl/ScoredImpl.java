package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.Scored;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Scored</b></em>'.
 * @generated
 */
public class ScoredImpl extends HelperImpl implements Scored {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.SCORED.getFeatureID(RepositoryPackage.Literals.SCORED__ITEM) - 1;

	/**
	 * The cached value of the '{@link #getItem() <em>Item</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected IItemHandle item;

	/**
	 * The flag representing whether the Item reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ITEM_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getScore() <em>Score</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final double SCORE_EDEFAULT = 0.0;

	/**
	 * The cached value of the '{@link #getScore() <em>Score</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected double score = SCORE_EDEFAULT;

	/**
	 * The flag representing whether the Score attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int SCORE_ESETFLAG = 1 << 2;

	/**
	 * @generated
	 */
	protected ScoredImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.SCORED;
	}

	/**
	 * @generated
	 */
	public IItemHandle getItem() {
		if (item != null && ((EObject)item).eIsProxy()) {
			InternalEObject oldItem = (InternalEObject)item;
			item = (IItemHandle)eResolveProxy(oldItem);
			if (item != oldItem) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 1 + EOFFSET_CORRECTION, oldItem, item));
			}
		}
		return item;
	}

	/**
	 * @generated
	 */
	public IItemHandle basicGetItem() {
		return item;
	}

	/**
	 * @generated
	 */
	public void setItem(IItemHandle newItem) {
		IItemHandle oldItem = item;
		item = newItem;
		boolean oldItemESet = (ALL_FLAGS & ITEM_ESETFLAG) != 0;
		ALL_FLAGS |= ITEM_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldItem, item, !oldItemESet));
	}

	/**
	 * @generated
	 */
	public void unsetItem() {
		IItemHandle oldItem = item;
		boolean oldItemESet = (ALL_FLAGS & ITEM_ESETFLAG) != 0;
		item = null;
		ALL_FLAGS &= ~ITEM_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldItem, null, oldItemESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetItem() {
		return (ALL_FLAGS & ITEM_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public double getScore() {
		return score;
	}

	/**
	 * @generated
	 */
	public void setScore(double newScore) {
		double oldScore = score;
		score = newScore;
		boolean oldScoreESet = (ALL_FLAGS & SCORE_ESETFLAG) != 0;
		ALL_FLAGS |= SCORE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldScore, score, !oldScoreESet));
	}

	/**
	 * @generated
	 */
	public void unsetScore() {
		double oldScore = score;
		boolean oldScoreESet = (ALL_FLAGS & SCORE_ESETFLAG) != 0;
		score = SCORE_EDEFAULT;
		ALL_FLAGS &= ~SCORE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldScore, SCORE_EDEFAULT, oldScoreESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetScore() {
		return (ALL_FLAGS & SCORE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				if (resolve) return getItem();
				return basicGetItem();
			case 2:
				return Double.valueOf(getScore());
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
				setItem((IItemHandle)newValue);
				return;
			case 2:
				setScore(((Double)newValue).doubleValue());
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
				unsetItem();
				return;
			case 2:
				unsetScore();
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
				return isSetItem();
			case 2:
				return isSetScore();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == Scored.class) {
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
		result.append(" (score: ");
		if ((ALL_FLAGS & SCORE_ESETFLAG) != 0) result.append(score); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //ScoredImpl
