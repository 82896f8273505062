package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.ActiveServiceDTO;
import com.ibm.team.repository.service.internal.dto.ActiveServiceInfoDTO;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>ActiveServiceInfoDTO</b></em>'.
 * @generated
 */
public class ActiveServiceInfoDTOImpl extends EObjectImpl implements ActiveServiceInfoDTO {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.ACTIVE_SERVICE_INFO_DTO.getFeatureID(DtoPackage.Literals.ACTIVE_SERVICE_INFO_DTO__SERVICES) - 0;

	/**
	 * The cached value of the '{@link #getServices() <em>Services</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList services;

	/**
	 * The default value of the '{@link #getCurrentTime() <em>CurrentTime</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final long CURRENT_TIME_EDEFAULT = 0L;

	/**
	 * The cached value of the '{@link #getCurrentTime() <em>CurrentTime</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected long currentTime = CURRENT_TIME_EDEFAULT;

	/**
	 * The flag representing whether the CurrentTime attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CURRENT_TIME_ESETFLAG = 1 << 0;

	/**
	 * @generated
	 */
	protected ActiveServiceInfoDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.ACTIVE_SERVICE_INFO_DTO;
	}

	/**
	 * @generated
	 */
	public List getServices() {
		if (services == null) {
			services = new EObjectContainmentEList.Unsettable(ActiveServiceDTO.class, this, 0 + EOFFSET_CORRECTION);
		}
		return services;
	}

	/**
	 * @generated
	 */
	public void unsetServices() {
		if (services != null) ((InternalEList.Unsettable)services).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetServices() {
		return services != null && ((InternalEList.Unsettable)services).isSet();
	}

	/**
	 * @generated
	 */
	public long getCurrentTime() {
		return currentTime;
	}

	/**
	 * @generated
	 */
	public void setCurrentTime(long newCurrentTime) {
		long oldCurrentTime = currentTime;
		currentTime = newCurrentTime;
		boolean oldCurrentTimeESet = (ALL_FLAGS & CURRENT_TIME_ESETFLAG) != 0;
		ALL_FLAGS |= CURRENT_TIME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldCurrentTime, currentTime, !oldCurrentTimeESet));
	}

	/**
	 * @generated
	 */
	public void unsetCurrentTime() {
		long oldCurrentTime = currentTime;
		boolean oldCurrentTimeESet = (ALL_FLAGS & CURRENT_TIME_ESETFLAG) != 0;
		currentTime = CURRENT_TIME_EDEFAULT;
		ALL_FLAGS &= ~CURRENT_TIME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldCurrentTime, CURRENT_TIME_EDEFAULT, oldCurrentTimeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetCurrentTime() {
		return (ALL_FLAGS & CURRENT_TIME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return ((InternalEList)getServices()).basicRemove(otherEnd, msgs);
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
				return getServices();
			case 1:
				return Long.valueOf(getCurrentTime());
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
				getServices().clear();
				getServices().addAll((Collection)newValue);
				return;
			case 1:
				setCurrentTime(((Long)newValue).longValue());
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
				unsetServices();
				return;
			case 1:
				unsetCurrentTime();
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
				return isSetServices();
			case 1:
				return isSetCurrentTime();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ActiveServiceInfoDTO.class) {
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
		result.append(" (currentTime: ");
		if ((ALL_FLAGS & CURRENT_TIME_ESETFLAG) != 0) result.append(currentTime); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //ActiveServiceInfoDTOImpl
