package com.ibm.team.repository.common.internal.queryast.impl;

import com.ibm.team.repository.common.internal.queryast.Like;
import com.ibm.team.repository.common.internal.queryast.QueryDataElement;
import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Like</b></em>'.
 * @generated
 */
public class LikeImpl extends SimplePredicateImpl implements Like {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = QueryastPackage.Literals.LIKE.getFeatureID(QueryastPackage.Literals.LIKE__EXPRESSION) - 1;

	/**
	 * The cached value of the '{@link #getExpression() <em>Expression</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected QueryDataElement expression;

	/**
	 * The flag representing whether the Expression reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int EXPRESSION_ESETFLAG = 1 << 2;

	/**
	 * The cached value of the '{@link #getPattern() <em>Pattern</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected QueryDataElement pattern;

	/**
	 * The flag representing whether the Pattern reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int PATTERN_ESETFLAG = 1 << 3;

	/**
	 * The cached value of the '{@link #getEscape() <em>Escape</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected QueryDataElement escape;

	/**
	 * The flag representing whether the Escape reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ESCAPE_ESETFLAG = 1 << 4;

	/**
	 * The default value of the '{@link #isIgnoreCase() <em>IgnoreCase</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean IGNORE_CASE_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isIgnoreCase() <em>IgnoreCase</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int IGNORE_CASE_EFLAG = 1 << 5;

	/**
	 * The flag representing whether the IgnoreCase attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int IGNORE_CASE_ESETFLAG = 1 << 6;

	/**
	 * @generated
	 */
	protected LikeImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return QueryastPackage.Literals.LIKE;
	}

	/**
	 * @generated
	 */
	public QueryDataElement getExpression() {
		return expression;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetExpression(QueryDataElement newExpression, NotificationChain msgs) {
		QueryDataElement oldExpression = expression;
		expression = newExpression;
		boolean oldExpressionESet = (ALL_FLAGS & EXPRESSION_ESETFLAG) != 0;
		ALL_FLAGS |= EXPRESSION_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldExpression, newExpression, !oldExpressionESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setExpression(QueryDataElement newExpression) {
		if (newExpression != expression) {
			NotificationChain msgs = null;
			if (expression != null)
				msgs = ((InternalEObject)expression).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (1 + EOFFSET_CORRECTION), null, msgs);
			if (newExpression != null)
				msgs = ((InternalEObject)newExpression).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (1 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetExpression(newExpression, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldExpressionESet = (ALL_FLAGS & EXPRESSION_ESETFLAG) != 0;
			ALL_FLAGS |= EXPRESSION_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, newExpression, newExpression, !oldExpressionESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetExpression(NotificationChain msgs) {
		QueryDataElement oldExpression = expression;
		expression = null;
		boolean oldExpressionESet = (ALL_FLAGS & EXPRESSION_ESETFLAG) != 0;
		ALL_FLAGS &= ~EXPRESSION_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldExpression, null, oldExpressionESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetExpression() {
		if (expression != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)expression).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (1 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetExpression(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldExpressionESet = (ALL_FLAGS & EXPRESSION_ESETFLAG) != 0;
			ALL_FLAGS &= ~EXPRESSION_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, null, null, oldExpressionESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetExpression() {
		return (ALL_FLAGS & EXPRESSION_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public QueryDataElement getPattern() {
		return pattern;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetPattern(QueryDataElement newPattern, NotificationChain msgs) {
		QueryDataElement oldPattern = pattern;
		pattern = newPattern;
		boolean oldPatternESet = (ALL_FLAGS & PATTERN_ESETFLAG) != 0;
		ALL_FLAGS |= PATTERN_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldPattern, newPattern, !oldPatternESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setPattern(QueryDataElement newPattern) {
		if (newPattern != pattern) {
			NotificationChain msgs = null;
			if (pattern != null)
				msgs = ((InternalEObject)pattern).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (2 + EOFFSET_CORRECTION), null, msgs);
			if (newPattern != null)
				msgs = ((InternalEObject)newPattern).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (2 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetPattern(newPattern, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldPatternESet = (ALL_FLAGS & PATTERN_ESETFLAG) != 0;
			ALL_FLAGS |= PATTERN_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, newPattern, newPattern, !oldPatternESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetPattern(NotificationChain msgs) {
		QueryDataElement oldPattern = pattern;
		pattern = null;
		boolean oldPatternESet = (ALL_FLAGS & PATTERN_ESETFLAG) != 0;
		ALL_FLAGS &= ~PATTERN_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldPattern, null, oldPatternESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetPattern() {
		if (pattern != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)pattern).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (2 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetPattern(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldPatternESet = (ALL_FLAGS & PATTERN_ESETFLAG) != 0;
			ALL_FLAGS &= ~PATTERN_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, null, null, oldPatternESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetPattern() {
		return (ALL_FLAGS & PATTERN_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public QueryDataElement getEscape() {
		return escape;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetEscape(QueryDataElement newEscape, NotificationChain msgs) {
		QueryDataElement oldEscape = escape;
		escape = newEscape;
		boolean oldEscapeESet = (ALL_FLAGS & ESCAPE_ESETFLAG) != 0;
		ALL_FLAGS |= ESCAPE_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldEscape, newEscape, !oldEscapeESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setEscape(QueryDataElement newEscape) {
		if (newEscape != escape) {
			NotificationChain msgs = null;
			if (escape != null)
				msgs = ((InternalEObject)escape).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (3 + EOFFSET_CORRECTION), null, msgs);
			if (newEscape != null)
				msgs = ((InternalEObject)newEscape).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (3 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetEscape(newEscape, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldEscapeESet = (ALL_FLAGS & ESCAPE_ESETFLAG) != 0;
			ALL_FLAGS |= ESCAPE_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, newEscape, newEscape, !oldEscapeESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetEscape(NotificationChain msgs) {
		QueryDataElement oldEscape = escape;
		escape = null;
		boolean oldEscapeESet = (ALL_FLAGS & ESCAPE_ESETFLAG) != 0;
		ALL_FLAGS &= ~ESCAPE_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldEscape, null, oldEscapeESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetEscape() {
		if (escape != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)escape).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (3 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetEscape(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldEscapeESet = (ALL_FLAGS & ESCAPE_ESETFLAG) != 0;
			ALL_FLAGS &= ~ESCAPE_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, null, null, oldEscapeESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetEscape() {
		return (ALL_FLAGS & ESCAPE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public boolean isIgnoreCase() {
		return (ALL_FLAGS & IGNORE_CASE_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setIgnoreCase(boolean newIgnoreCase) {
		boolean oldIgnoreCase = (ALL_FLAGS & IGNORE_CASE_EFLAG) != 0;
		if (newIgnoreCase) ALL_FLAGS |= IGNORE_CASE_EFLAG; else ALL_FLAGS &= ~IGNORE_CASE_EFLAG;
		boolean oldIgnoreCaseESet = (ALL_FLAGS & IGNORE_CASE_ESETFLAG) != 0;
		ALL_FLAGS |= IGNORE_CASE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldIgnoreCase, newIgnoreCase, !oldIgnoreCaseESet));
	}

	/**
	 * @generated
	 */
	public void unsetIgnoreCase() {
		boolean oldIgnoreCase = (ALL_FLAGS & IGNORE_CASE_EFLAG) != 0;
		boolean oldIgnoreCaseESet = (ALL_FLAGS & IGNORE_CASE_ESETFLAG) != 0;
		if (IGNORE_CASE_EDEFAULT) ALL_FLAGS |= IGNORE_CASE_EFLAG; else ALL_FLAGS &= ~IGNORE_CASE_EFLAG;
		ALL_FLAGS &= ~IGNORE_CASE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldIgnoreCase, IGNORE_CASE_EDEFAULT, oldIgnoreCaseESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetIgnoreCase() {
		return (ALL_FLAGS & IGNORE_CASE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return basicUnsetExpression(msgs);
			case 2:
				return basicUnsetPattern(msgs);
			case 3:
				return basicUnsetEscape(msgs);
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
				return getExpression();
			case 2:
				return getPattern();
			case 3:
				return getEscape();
			case 4:
				return isIgnoreCase() ? Boolean.TRUE : Boolean.FALSE;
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
				setExpression((QueryDataElement)newValue);
				return;
			case 2:
				setPattern((QueryDataElement)newValue);
				return;
			case 3:
				setEscape((QueryDataElement)newValue);
				return;
			case 4:
				setIgnoreCase(((Boolean)newValue).booleanValue());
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
				unsetExpression();
				return;
			case 2:
				unsetPattern();
				return;
			case 3:
				unsetEscape();
				return;
			case 4:
				unsetIgnoreCase();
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
				return isSetExpression();
			case 2:
				return isSetPattern();
			case 3:
				return isSetEscape();
			case 4:
				return isSetIgnoreCase();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == Like.class) {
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
		result.append(" (ignoreCase: ");
		if ((ALL_FLAGS & IGNORE_CASE_ESETFLAG) != 0) result.append((ALL_FLAGS & IGNORE_CASE_EFLAG) != 0); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //LikeImpl
