package com.ibm.team.repository.common.internal.queryast.impl;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.queryast.Exists;
import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.common.internal.queryast.Predicate;
import com.ibm.team.repository.common.internal.queryast.QueryastFactory;
import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Exists</b></em>'.
 * @generated
 */
public class ExistsImpl extends SimplePredicateImpl implements Exists {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = QueryastPackage.Literals.EXISTS.getFeatureID(QueryastPackage.Literals.EXISTS__SUBQUERY_ROOT_ITEM_TYPE) - 1;

	/**
	 * The default value of the '{@link #getSubqueryRootItemType() <em>SubqueryRootItemType</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final IItemType SUBQUERY_ROOT_ITEM_TYPE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getSubqueryRootItemType() <em>SubqueryRootItemType</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected IItemType subqueryRootItemType = SUBQUERY_ROOT_ITEM_TYPE_EDEFAULT;

	/**
	 * The flag representing whether the SubqueryRootItemType attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int SUBQUERY_ROOT_ITEM_TYPE_ESETFLAG = 1 << 2;

	/**
	 * The cached value of the '{@link #getLhsPath() <em>LhsPath</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected FeaturePath lhsPath;

	/**
	 * The flag representing whether the LhsPath reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int LHS_PATH_ESETFLAG = 1 << 3;

	/**
	 * The cached value of the '{@link #getRhsPath() <em>RhsPath</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected FeaturePath rhsPath;

	/**
	 * The flag representing whether the RhsPath reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int RHS_PATH_ESETFLAG = 1 << 4;

	/**
	 * The cached value of the '{@link #getSubqueryFilter() <em>SubqueryFilter</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected Predicate subqueryFilter;

	/**
	 * The flag representing whether the SubqueryFilter reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int SUBQUERY_FILTER_ESETFLAG = 1 << 5;

	/**
	 * @generated
	 */
	protected ExistsImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return QueryastPackage.Literals.EXISTS;
	}

	/**
	 * @generated
	 */
	public IItemType getSubqueryRootItemType() {
		return subqueryRootItemType;
	}

	/**
	 * @generated
	 */
	public void setSubqueryRootItemType(IItemType newSubqueryRootItemType) {
		IItemType oldSubqueryRootItemType = subqueryRootItemType;
		subqueryRootItemType = newSubqueryRootItemType;
		boolean oldSubqueryRootItemTypeESet = (ALL_FLAGS & SUBQUERY_ROOT_ITEM_TYPE_ESETFLAG) != 0;
		ALL_FLAGS |= SUBQUERY_ROOT_ITEM_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldSubqueryRootItemType, subqueryRootItemType, !oldSubqueryRootItemTypeESet));
	}

	/**
	 * @generated
	 */
	public void unsetSubqueryRootItemType() {
		IItemType oldSubqueryRootItemType = subqueryRootItemType;
		boolean oldSubqueryRootItemTypeESet = (ALL_FLAGS & SUBQUERY_ROOT_ITEM_TYPE_ESETFLAG) != 0;
		subqueryRootItemType = SUBQUERY_ROOT_ITEM_TYPE_EDEFAULT;
		ALL_FLAGS &= ~SUBQUERY_ROOT_ITEM_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldSubqueryRootItemType, SUBQUERY_ROOT_ITEM_TYPE_EDEFAULT, oldSubqueryRootItemTypeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetSubqueryRootItemType() {
		return (ALL_FLAGS & SUBQUERY_ROOT_ITEM_TYPE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public FeaturePath getLhsPath() {
		return lhsPath;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetLhsPath(FeaturePath newLhsPath, NotificationChain msgs) {
		FeaturePath oldLhsPath = lhsPath;
		lhsPath = newLhsPath;
		boolean oldLhsPathESet = (ALL_FLAGS & LHS_PATH_ESETFLAG) != 0;
		ALL_FLAGS |= LHS_PATH_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldLhsPath, newLhsPath, !oldLhsPathESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setLhsPath(FeaturePath newLhsPath) {
		if (newLhsPath != lhsPath) {
			NotificationChain msgs = null;
			if (lhsPath != null)
				msgs = ((InternalEObject)lhsPath).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (2 + EOFFSET_CORRECTION), null, msgs);
			if (newLhsPath != null)
				msgs = ((InternalEObject)newLhsPath).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (2 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetLhsPath(newLhsPath, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldLhsPathESet = (ALL_FLAGS & LHS_PATH_ESETFLAG) != 0;
			ALL_FLAGS |= LHS_PATH_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, newLhsPath, newLhsPath, !oldLhsPathESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetLhsPath(NotificationChain msgs) {
		FeaturePath oldLhsPath = lhsPath;
		lhsPath = null;
		boolean oldLhsPathESet = (ALL_FLAGS & LHS_PATH_ESETFLAG) != 0;
		ALL_FLAGS &= ~LHS_PATH_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldLhsPath, null, oldLhsPathESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetLhsPath() {
		if (lhsPath != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)lhsPath).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (2 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetLhsPath(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldLhsPathESet = (ALL_FLAGS & LHS_PATH_ESETFLAG) != 0;
			ALL_FLAGS &= ~LHS_PATH_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, null, null, oldLhsPathESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetLhsPath() {
		return (ALL_FLAGS & LHS_PATH_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public FeaturePath getRhsPath() {
		return rhsPath;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetRhsPath(FeaturePath newRhsPath, NotificationChain msgs) {
		FeaturePath oldRhsPath = rhsPath;
		rhsPath = newRhsPath;
		boolean oldRhsPathESet = (ALL_FLAGS & RHS_PATH_ESETFLAG) != 0;
		ALL_FLAGS |= RHS_PATH_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldRhsPath, newRhsPath, !oldRhsPathESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setRhsPath(FeaturePath newRhsPath) {
		if (newRhsPath != rhsPath) {
			NotificationChain msgs = null;
			if (rhsPath != null)
				msgs = ((InternalEObject)rhsPath).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (3 + EOFFSET_CORRECTION), null, msgs);
			if (newRhsPath != null)
				msgs = ((InternalEObject)newRhsPath).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (3 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetRhsPath(newRhsPath, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldRhsPathESet = (ALL_FLAGS & RHS_PATH_ESETFLAG) != 0;
			ALL_FLAGS |= RHS_PATH_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, newRhsPath, newRhsPath, !oldRhsPathESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetRhsPath(NotificationChain msgs) {
		FeaturePath oldRhsPath = rhsPath;
		rhsPath = null;
		boolean oldRhsPathESet = (ALL_FLAGS & RHS_PATH_ESETFLAG) != 0;
		ALL_FLAGS &= ~RHS_PATH_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldRhsPath, null, oldRhsPathESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetRhsPath() {
		if (rhsPath != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)rhsPath).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (3 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetRhsPath(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldRhsPathESet = (ALL_FLAGS & RHS_PATH_ESETFLAG) != 0;
			ALL_FLAGS &= ~RHS_PATH_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, null, null, oldRhsPathESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetRhsPath() {
		return (ALL_FLAGS & RHS_PATH_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public Predicate getSubqueryFilter() {
		return subqueryFilter;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetSubqueryFilter(Predicate newSubqueryFilter, NotificationChain msgs) {
		Predicate oldSubqueryFilter = subqueryFilter;
		subqueryFilter = newSubqueryFilter;
		boolean oldSubqueryFilterESet = (ALL_FLAGS & SUBQUERY_FILTER_ESETFLAG) != 0;
		ALL_FLAGS |= SUBQUERY_FILTER_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldSubqueryFilter, newSubqueryFilter, !oldSubqueryFilterESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setSubqueryFilter(Predicate newSubqueryFilter) {
		if (newSubqueryFilter != subqueryFilter) {
			NotificationChain msgs = null;
			if (subqueryFilter != null)
				msgs = ((InternalEObject)subqueryFilter).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (4 + EOFFSET_CORRECTION), null, msgs);
			if (newSubqueryFilter != null)
				msgs = ((InternalEObject)newSubqueryFilter).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (4 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetSubqueryFilter(newSubqueryFilter, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldSubqueryFilterESet = (ALL_FLAGS & SUBQUERY_FILTER_ESETFLAG) != 0;
			ALL_FLAGS |= SUBQUERY_FILTER_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, newSubqueryFilter, newSubqueryFilter, !oldSubqueryFilterESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetSubqueryFilter(NotificationChain msgs) {
		Predicate oldSubqueryFilter = subqueryFilter;
		subqueryFilter = null;
		boolean oldSubqueryFilterESet = (ALL_FLAGS & SUBQUERY_FILTER_ESETFLAG) != 0;
		ALL_FLAGS &= ~SUBQUERY_FILTER_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldSubqueryFilter, null, oldSubqueryFilterESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetSubqueryFilter() {
		if (subqueryFilter != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)subqueryFilter).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (4 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetSubqueryFilter(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldSubqueryFilterESet = (ALL_FLAGS & SUBQUERY_FILTER_ESETFLAG) != 0;
			ALL_FLAGS &= ~SUBQUERY_FILTER_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, null, null, oldSubqueryFilterESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetSubqueryFilter() {
		return (ALL_FLAGS & SUBQUERY_FILTER_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 2:
				return basicUnsetLhsPath(msgs);
			case 3:
				return basicUnsetRhsPath(msgs);
			case 4:
				return basicUnsetSubqueryFilter(msgs);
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
				return getSubqueryRootItemType();
			case 2:
				return getLhsPath();
			case 3:
				return getRhsPath();
			case 4:
				return getSubqueryFilter();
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
				setSubqueryRootItemType((IItemType)newValue);
				return;
			case 2:
				setLhsPath((FeaturePath)newValue);
				return;
			case 3:
				setRhsPath((FeaturePath)newValue);
				return;
			case 4:
				setSubqueryFilter((Predicate)newValue);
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
				unsetSubqueryRootItemType();
				return;
			case 2:
				unsetLhsPath();
				return;
			case 3:
				unsetRhsPath();
				return;
			case 4:
				unsetSubqueryFilter();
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
				return isSetSubqueryRootItemType();
			case 2:
				return isSetLhsPath();
			case 3:
				return isSetRhsPath();
			case 4:
				return isSetSubqueryFilter();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == Exists.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
				case 4: return 4 + EOFFSET_CORRECTION;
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
		result.append(" (subqueryRootItemType: ");
		if ((ALL_FLAGS & SUBQUERY_ROOT_ITEM_TYPE_ESETFLAG) != 0) result.append(subqueryRootItemType); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * The path of the outer query that the sub-query joins on.
	 * @generated NOT
	 */
	public FeaturePath joinLHS() {
		return getLhsPath();
	}

	/**
	 * The path of the sub-query's items that must match the outer path.
	 * @generated NOT
	 */
	public FeaturePath joinRHS() {
		return getRhsPath();
	}

	/**
	 * Returns a new query over the items the sub-query ranges over.
	 * @generated NOT
	 */
	public AstQuery createQuery() {
		AstQuery q = QueryastFactory.eINSTANCE.createAstQuery();
		IItemType type = getSubqueryRootItemType();
		q.setRootItemType(type);
		q.setReturnItemType(type);
		q.setRootName(type == null ? null : type.getName());
		return q;
	}

	/**
	 * The condition on the sub-query's items.
	 * @generated NOT
	 */
	public Predicate filter() {
		return getSubqueryFilter();
	}
} //ExistsImpl
