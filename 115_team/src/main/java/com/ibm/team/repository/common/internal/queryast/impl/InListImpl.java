package com.ibm.team.repository.common.internal.queryast.impl;

import com.ibm.team.repository.common.internal.queryast.InList;
import com.ibm.team.repository.common.internal.queryast.QueryDataElement;
import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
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
 * An implementation of the model object '<em><b>InList</b></em>'.
 * @generated
 */
public class InListImpl extends SimplePredicateImpl implements InList {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = QueryastPackage.Literals.IN_LIST.getFeatureID(QueryastPackage.Literals.IN_LIST__FIELD) - 1;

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
	protected static final int FIELD_ESETFLAG = 1 << 2;

	/**
	 * The cached value of the '{@link #getValues() <em>Values</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList values;

	/**
	 * The default value of the '{@link #getInputValueSource() <em>InputValueSource</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final IInListValueSource INPUT_VALUE_SOURCE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getInputValueSource() <em>InputValueSource</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected IInListValueSource inputValueSource = INPUT_VALUE_SOURCE_EDEFAULT;

	/**
	 * The flag representing whether the InputValueSource attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int INPUT_VALUE_SOURCE_ESETFLAG = 1 << 3;

	/**
	 * @generated
	 */
	protected InListImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return QueryastPackage.Literals.IN_LIST;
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
	public List getValues() {
		if (values == null) {
			values = new EObjectContainmentEList.Unsettable(QueryDataElement.class, this, 2 + EOFFSET_CORRECTION);
		}
		return values;
	}

	/**
	 * @generated
	 */
	public void unsetValues() {
		if (values != null) ((InternalEList.Unsettable)values).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetValues() {
		return values != null && ((InternalEList.Unsettable)values).isSet();
	}

	/**
	 * @generated
	 */
	public IInListValueSource getInputValueSource() {
		return inputValueSource;
	}

	/**
	 * @generated
	 */
	public void setInputValueSource(IInListValueSource newInputValueSource) {
		IInListValueSource oldInputValueSource = inputValueSource;
		inputValueSource = newInputValueSource;
		boolean oldInputValueSourceESet = (ALL_FLAGS & INPUT_VALUE_SOURCE_ESETFLAG) != 0;
		ALL_FLAGS |= INPUT_VALUE_SOURCE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldInputValueSource, inputValueSource, !oldInputValueSourceESet));
	}

	/**
	 * @generated
	 */
	public void unsetInputValueSource() {
		IInListValueSource oldInputValueSource = inputValueSource;
		boolean oldInputValueSourceESet = (ALL_FLAGS & INPUT_VALUE_SOURCE_ESETFLAG) != 0;
		inputValueSource = INPUT_VALUE_SOURCE_EDEFAULT;
		ALL_FLAGS &= ~INPUT_VALUE_SOURCE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldInputValueSource, INPUT_VALUE_SOURCE_EDEFAULT, oldInputValueSourceESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetInputValueSource() {
		return (ALL_FLAGS & INPUT_VALUE_SOURCE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return basicUnsetField(msgs);
			case 2:
				return ((InternalEList)getValues()).basicRemove(otherEnd, msgs);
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
				return getField();
			case 2:
				return getValues();
			case 3:
				return getInputValueSource();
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
				setField((QueryDataElement)newValue);
				return;
			case 2:
				getValues().clear();
				getValues().addAll((Collection)newValue);
				return;
			case 3:
				setInputValueSource((IInListValueSource)newValue);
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
				unsetField();
				return;
			case 2:
				unsetValues();
				return;
			case 3:
				unsetInputValueSource();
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
				return isSetField();
			case 2:
				return isSetValues();
			case 3:
				return isSetInputValueSource();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == InList.class) {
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
		result.append(" (inputValueSource: ");
		if ((ALL_FLAGS & INPUT_VALUE_SOURCE_ESETFLAG) != 0) result.append(inputValueSource); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //InListImpl
