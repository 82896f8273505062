package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.CounterFacetDTO;
import com.ibm.team.repository.service.internal.dto.CounterType;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>CounterFacetDTO</b></em>'.
 * @generated
 */
public class CounterFacetDTOImpl extends EObjectImpl implements CounterFacetDTO {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.COUNTER_FACET_DTO.getFeatureID(DtoPackage.Literals.COUNTER_FACET_DTO__NAME) - 0;

	/**
	 * The default value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String name = NAME_EDEFAULT;

	/**
	 * The flag representing whether the Name attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int NAME_ESETFLAG = 1 << 0;

	/**
	 * The default value of the '{@link #getCount() <em>Count</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final long COUNT_EDEFAULT = 0L;

	/**
	 * The cached value of the '{@link #getCount() <em>Count</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected long count = COUNT_EDEFAULT;

	/**
	 * The flag representing whether the Count attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int COUNT_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getMin() <em>Min</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final double MIN_EDEFAULT = 0.0;

	/**
	 * The cached value of the '{@link #getMin() <em>Min</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected double min = MIN_EDEFAULT;

	/**
	 * The flag representing whether the Min attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int MIN_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #getMax() <em>Max</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final double MAX_EDEFAULT = 0.0;

	/**
	 * The cached value of the '{@link #getMax() <em>Max</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected double max = MAX_EDEFAULT;

	/**
	 * The flag representing whether the Max attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int MAX_ESETFLAG = 1 << 3;

	/**
	 * The default value of the '{@link #getStdv() <em>Stdv</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final double STDV_EDEFAULT = 0.0;

	/**
	 * The cached value of the '{@link #getStdv() <em>Stdv</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected double stdv = STDV_EDEFAULT;

	/**
	 * The flag representing whether the Stdv attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int STDV_ESETFLAG = 1 << 4;

	/**
	 * The default value of the '{@link #getTotal() <em>Total</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final double TOTAL_EDEFAULT = 0.0;

	/**
	 * The cached value of the '{@link #getTotal() <em>Total</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected double total = TOTAL_EDEFAULT;

	/**
	 * The flag representing whether the Total attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int TOTAL_ESETFLAG = 1 << 5;

	/**
	 * The default value of the '{@link #getCounterType() <em>CounterType</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final CounterType COUNTER_TYPE_EDEFAULT = CounterType.RANGE_LITERAL;

	/**
	 * The cached value of the '{@link #getCounterType() <em>CounterType</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected CounterType counterType = COUNTER_TYPE_EDEFAULT;

	/**
	 * The flag representing whether the CounterType attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int COUNTER_TYPE_ESETFLAG = 1 << 6;

	/**
	 * The default value of the '{@link #getAverage() <em>Average</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final double AVERAGE_EDEFAULT = 0.0;

	/**
	 * The cached value of the '{@link #getAverage() <em>Average</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected double average = AVERAGE_EDEFAULT;

	/**
	 * The flag representing whether the Average attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int AVERAGE_ESETFLAG = 1 << 7;

	/**
	 * @generated
	 */
	protected CounterFacetDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.COUNTER_FACET_DTO;
	}

	/**
	 * @generated
	 */
	public String getName() {
		return name;
	}

	/**
	 * @generated
	 */
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		boolean oldNameESet = (ALL_FLAGS & NAME_ESETFLAG) != 0;
		ALL_FLAGS |= NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldName, name, !oldNameESet));
	}

	/**
	 * @generated
	 */
	public void unsetName() {
		String oldName = name;
		boolean oldNameESet = (ALL_FLAGS & NAME_ESETFLAG) != 0;
		name = NAME_EDEFAULT;
		ALL_FLAGS &= ~NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldName, NAME_EDEFAULT, oldNameESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetName() {
		return (ALL_FLAGS & NAME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public long getCount() {
		return count;
	}

	/**
	 * @generated
	 */
	public void setCount(long newCount) {
		long oldCount = count;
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
		long oldCount = count;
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
	public double getMin() {
		return min;
	}

	/**
	 * @generated
	 */
	public void setMin(double newMin) {
		double oldMin = min;
		min = newMin;
		boolean oldMinESet = (ALL_FLAGS & MIN_ESETFLAG) != 0;
		ALL_FLAGS |= MIN_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldMin, min, !oldMinESet));
	}

	/**
	 * @generated
	 */
	public void unsetMin() {
		double oldMin = min;
		boolean oldMinESet = (ALL_FLAGS & MIN_ESETFLAG) != 0;
		min = MIN_EDEFAULT;
		ALL_FLAGS &= ~MIN_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldMin, MIN_EDEFAULT, oldMinESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetMin() {
		return (ALL_FLAGS & MIN_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public double getMax() {
		return max;
	}

	/**
	 * @generated
	 */
	public void setMax(double newMax) {
		double oldMax = max;
		max = newMax;
		boolean oldMaxESet = (ALL_FLAGS & MAX_ESETFLAG) != 0;
		ALL_FLAGS |= MAX_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldMax, max, !oldMaxESet));
	}

	/**
	 * @generated
	 */
	public void unsetMax() {
		double oldMax = max;
		boolean oldMaxESet = (ALL_FLAGS & MAX_ESETFLAG) != 0;
		max = MAX_EDEFAULT;
		ALL_FLAGS &= ~MAX_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldMax, MAX_EDEFAULT, oldMaxESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetMax() {
		return (ALL_FLAGS & MAX_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public double getStdv() {
		return stdv;
	}

	/**
	 * @generated
	 */
	public void setStdv(double newStdv) {
		double oldStdv = stdv;
		stdv = newStdv;
		boolean oldStdvESet = (ALL_FLAGS & STDV_ESETFLAG) != 0;
		ALL_FLAGS |= STDV_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldStdv, stdv, !oldStdvESet));
	}

	/**
	 * @generated
	 */
	public void unsetStdv() {
		double oldStdv = stdv;
		boolean oldStdvESet = (ALL_FLAGS & STDV_ESETFLAG) != 0;
		stdv = STDV_EDEFAULT;
		ALL_FLAGS &= ~STDV_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldStdv, STDV_EDEFAULT, oldStdvESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetStdv() {
		return (ALL_FLAGS & STDV_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public double getTotal() {
		return total;
	}

	/**
	 * @generated
	 */
	public void setTotal(double newTotal) {
		double oldTotal = total;
		total = newTotal;
		boolean oldTotalESet = (ALL_FLAGS & TOTAL_ESETFLAG) != 0;
		ALL_FLAGS |= TOTAL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5 + EOFFSET_CORRECTION, oldTotal, total, !oldTotalESet));
	}

	/**
	 * @generated
	 */
	public void unsetTotal() {
		double oldTotal = total;
		boolean oldTotalESet = (ALL_FLAGS & TOTAL_ESETFLAG) != 0;
		total = TOTAL_EDEFAULT;
		ALL_FLAGS &= ~TOTAL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 5 + EOFFSET_CORRECTION, oldTotal, TOTAL_EDEFAULT, oldTotalESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetTotal() {
		return (ALL_FLAGS & TOTAL_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public CounterType getCounterType() {
		return counterType;
	}

	/**
	 * @generated
	 */
	public void setCounterType(CounterType newCounterType) {
		CounterType oldCounterType = counterType;
		counterType = newCounterType == null ? COUNTER_TYPE_EDEFAULT : newCounterType;
		boolean oldCounterTypeESet = (ALL_FLAGS & COUNTER_TYPE_ESETFLAG) != 0;
		ALL_FLAGS |= COUNTER_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 6 + EOFFSET_CORRECTION, oldCounterType, counterType, !oldCounterTypeESet));
	}

	/**
	 * @generated
	 */
	public void unsetCounterType() {
		CounterType oldCounterType = counterType;
		boolean oldCounterTypeESet = (ALL_FLAGS & COUNTER_TYPE_ESETFLAG) != 0;
		counterType = COUNTER_TYPE_EDEFAULT;
		ALL_FLAGS &= ~COUNTER_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 6 + EOFFSET_CORRECTION, oldCounterType, COUNTER_TYPE_EDEFAULT, oldCounterTypeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetCounterType() {
		return (ALL_FLAGS & COUNTER_TYPE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public double getAverage() {
		return average;
	}

	/**
	 * @generated
	 */
	public void setAverage(double newAverage) {
		double oldAverage = average;
		average = newAverage;
		boolean oldAverageESet = (ALL_FLAGS & AVERAGE_ESETFLAG) != 0;
		ALL_FLAGS |= AVERAGE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 7 + EOFFSET_CORRECTION, oldAverage, average, !oldAverageESet));
	}

	/**
	 * @generated
	 */
	public void unsetAverage() {
		double oldAverage = average;
		boolean oldAverageESet = (ALL_FLAGS & AVERAGE_ESETFLAG) != 0;
		average = AVERAGE_EDEFAULT;
		ALL_FLAGS &= ~AVERAGE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 7 + EOFFSET_CORRECTION, oldAverage, AVERAGE_EDEFAULT, oldAverageESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetAverage() {
		return (ALL_FLAGS & AVERAGE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getName();
			case 1:
				return Long.valueOf(getCount());
			case 2:
				return Double.valueOf(getMin());
			case 3:
				return Double.valueOf(getMax());
			case 4:
				return Double.valueOf(getStdv());
			case 5:
				return Double.valueOf(getTotal());
			case 6:
				return getCounterType();
			case 7:
				return Double.valueOf(getAverage());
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
				setName((String)newValue);
				return;
			case 1:
				setCount(((Long)newValue).longValue());
				return;
			case 2:
				setMin(((Double)newValue).doubleValue());
				return;
			case 3:
				setMax(((Double)newValue).doubleValue());
				return;
			case 4:
				setStdv(((Double)newValue).doubleValue());
				return;
			case 5:
				setTotal(((Double)newValue).doubleValue());
				return;
			case 6:
				setCounterType((CounterType)newValue);
				return;
			case 7:
				setAverage(((Double)newValue).doubleValue());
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
				unsetName();
				return;
			case 1:
				unsetCount();
				return;
			case 2:
				unsetMin();
				return;
			case 3:
				unsetMax();
				return;
			case 4:
				unsetStdv();
				return;
			case 5:
				unsetTotal();
				return;
			case 6:
				unsetCounterType();
				return;
			case 7:
				unsetAverage();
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
				return isSetName();
			case 1:
				return isSetCount();
			case 2:
				return isSetMin();
			case 3:
				return isSetMax();
			case 4:
				return isSetStdv();
			case 5:
				return isSetTotal();
			case 6:
				return isSetCounterType();
			case 7:
				return isSetAverage();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == CounterFacetDTO.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
				case 4: return 4 + EOFFSET_CORRECTION;
				case 5: return 5 + EOFFSET_CORRECTION;
				case 6: return 6 + EOFFSET_CORRECTION;
				case 7: return 7 + EOFFSET_CORRECTION;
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
		result.append(" (name: ");
		if ((ALL_FLAGS & NAME_ESETFLAG) != 0) result.append(name); else result.append("<unset>");
		result.append(", count: ");
		if ((ALL_FLAGS & COUNT_ESETFLAG) != 0) result.append(count); else result.append("<unset>");
		result.append(", min: ");
		if ((ALL_FLAGS & MIN_ESETFLAG) != 0) result.append(min); else result.append("<unset>");
		result.append(", max: ");
		if ((ALL_FLAGS & MAX_ESETFLAG) != 0) result.append(max); else result.append("<unset>");
		result.append(", stdv: ");
		if ((ALL_FLAGS & STDV_ESETFLAG) != 0) result.append(stdv); else result.append("<unset>");
		result.append(", total: ");
		if ((ALL_FLAGS & TOTAL_ESETFLAG) != 0) result.append(total); else result.append("<unset>");
		result.append(", counterType: ");
		if ((ALL_FLAGS & COUNTER_TYPE_ESETFLAG) != 0) result.append(counterType); else result.append("<unset>");
		result.append(", average: ");
		if ((ALL_FLAGS & AVERAGE_ESETFLAG) != 0) result.append(average); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //CounterFacetDTOImpl
