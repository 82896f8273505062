package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.AppRenameStatus;
import com.ibm.team.repository.common.model.MappingEvent;
import com.ibm.team.repository.common.model.MappingEventHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.URLChangeEvent;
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
 * An implementation of the model object '<em><b>MappingEvent</b></em>'.
 * @generated
 */
public class MappingEventImpl extends SimpleItemImpl implements MappingEvent {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.MAPPING_EVENT.getFeatureID(RepositoryPackage.Literals.MAPPING_EVENT__U_RL_CHANGES) - 17;

	/**
	 * The cached value of the '{@link #getURLChanges() <em>URLChanges</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList uRLChanges;

	/**
	 * The default value of the '{@link #getAppRenameStatus() <em>AppRenameStatus</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final AppRenameStatus APP_RENAME_STATUS_EDEFAULT = AppRenameStatus.NOT_STARTED_LITERAL;

	/**
	 * The cached value of the '{@link #getAppRenameStatus() <em>AppRenameStatus</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected AppRenameStatus appRenameStatus = APP_RENAME_STATUS_EDEFAULT;

	/**
	 * The flag representing whether the AppRenameStatus attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int APP_RENAME_STATUS_ESETFLAG = 1 << 10;

	/**
	 * @generated
	 */
	protected MappingEventImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.MAPPING_EVENT;
	}

	/**
	 * @generated
	 */
	public List getURLChanges() {
		if (uRLChanges == null) {
			uRLChanges = new EObjectContainmentEList.Unsettable(URLChangeEvent.class, this, 17 + EOFFSET_CORRECTION);
		}
		return uRLChanges;
	}

	/**
	 * @generated
	 */
	public void unsetURLChanges() {
		if (uRLChanges != null) ((InternalEList.Unsettable)uRLChanges).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetURLChanges() {
		return uRLChanges != null && ((InternalEList.Unsettable)uRLChanges).isSet();
	}

	/**
	 * @generated
	 */
	public AppRenameStatus getAppRenameStatus() {
		return appRenameStatus;
	}

	/**
	 * @generated
	 */
	public void setAppRenameStatus(AppRenameStatus newAppRenameStatus) {
		AppRenameStatus oldAppRenameStatus = appRenameStatus;
		appRenameStatus = newAppRenameStatus == null ? APP_RENAME_STATUS_EDEFAULT : newAppRenameStatus;
		boolean oldAppRenameStatusESet = (ALL_FLAGS & APP_RENAME_STATUS_ESETFLAG) != 0;
		ALL_FLAGS |= APP_RENAME_STATUS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 18 + EOFFSET_CORRECTION, oldAppRenameStatus, appRenameStatus, !oldAppRenameStatusESet));
	}

	/**
	 * @generated
	 */
	public void unsetAppRenameStatus() {
		AppRenameStatus oldAppRenameStatus = appRenameStatus;
		boolean oldAppRenameStatusESet = (ALL_FLAGS & APP_RENAME_STATUS_ESETFLAG) != 0;
		appRenameStatus = APP_RENAME_STATUS_EDEFAULT;
		ALL_FLAGS &= ~APP_RENAME_STATUS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 18 + EOFFSET_CORRECTION, oldAppRenameStatus, APP_RENAME_STATUS_EDEFAULT, oldAppRenameStatusESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetAppRenameStatus() {
		return (ALL_FLAGS & APP_RENAME_STATUS_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				return ((InternalEList)getURLChanges()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				return getURLChanges();
			case 18:
				return getAppRenameStatus();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				getURLChanges().clear();
				getURLChanges().addAll((Collection)newValue);
				return;
			case 18:
				setAppRenameStatus((AppRenameStatus)newValue);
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
			case 17:
				unsetURLChanges();
				return;
			case 18:
				unsetAppRenameStatus();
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
			case 17:
				return isSetURLChanges();
			case 18:
				return isSetAppRenameStatus();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == MappingEventHandle.class) {
			return -1;
		}
		if (baseClass == MappingEvent.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 17: return 17 + EOFFSET_CORRECTION;
				case 18: return 18 + EOFFSET_CORRECTION;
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
		result.append(" (appRenameStatus: ");
		if ((ALL_FLAGS & APP_RENAME_STATUS_ESETFLAG) != 0) result.append(appRenameStatus); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //MappingEventImpl
