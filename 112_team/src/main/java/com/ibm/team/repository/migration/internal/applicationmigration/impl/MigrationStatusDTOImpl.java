package com.ibm.team.repository.migration.internal.applicationmigration.impl;

import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.repository.migration.internal.applicationmigration.ApplicationmigrationPackage;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationStatusDTO;

import java.sql.Timestamp;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Migration Status DTO</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.team.repository.migration.internal.applicationmigration.impl.MigrationStatusDTOImpl#getApplicationName <em>Application Name</em>}</li>
 *   <li>{@link com.ibm.team.repository.migration.internal.applicationmigration.impl.MigrationStatusDTOImpl#getState <em>State</em>}</li>
 *   <li>{@link com.ibm.team.repository.migration.internal.applicationmigration.impl.MigrationStatusDTOImpl#getErrors <em>Errors</em>}</li>
 *   <li>{@link com.ibm.team.repository.migration.internal.applicationmigration.impl.MigrationStatusDTOImpl#getStartTime <em>Start Time</em>}</li>
 * </ul>
 *
 * @generated
 */
public class MigrationStatusDTOImpl extends HelperImpl implements MigrationStatusDTO {
    /**
     * The flag representing whether the set-flag for the cached state of the derived features are set or not.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     * @ordered
     */
	protected int ALL_FLAGS = 0;

    /**
     * The default value of the '{@link #getApplicationName() <em>Application Name</em>}' feature.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getApplicationName()
     * @generated
     * @ordered
     */
    protected static final String APPLICATION_NAME_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getApplicationName() <em>Application Name</em>}' feature.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getApplicationName()
     * @generated
     * @ordered
     */
    protected String applicationName = APPLICATION_NAME_EDEFAULT;

    /**
     * The set-flag constant for the '{@link #getApplicationName() <em>Application Name</em>}' feature.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getApplicationName()
     * @generated
     */
    protected static final int APPLICATION_NAME_ESETFLAG = 1 << 1;

    /**
     * The default value of the '{@link #getState() <em>State</em>}' feature.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getState()
     * @generated
     * @ordered
     */
    protected static final String STATE_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getState() <em>State</em>}' feature.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getState()
     * @generated
     * @ordered
     */
    protected String state = STATE_EDEFAULT;

    /**
     * The set-flag constant for the '{@link #getState() <em>State</em>}' feature.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getState()
     * @generated
     */
    protected static final int STATE_ESETFLAG = 1 << 2;

    /**
     * The default value of the '{@link #getErrors() <em>Errors</em>}' feature.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getErrors()
     * @generated
     * @ordered
     */
    protected static final String ERRORS_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getErrors() <em>Errors</em>}' feature.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getErrors()
     * @generated
     * @ordered
     */
    protected String errors = ERRORS_EDEFAULT;

    /**
     * The set-flag constant for the '{@link #getErrors() <em>Errors</em>}' feature.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getErrors()
     * @generated
     */
    protected static final int ERRORS_ESETFLAG = 1 << 3;

    /**
     * The default value of the '{@link #getStartTime() <em>Start Time</em>}' feature.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getStartTime()
     * @generated
     * @ordered
     */
    protected static final Timestamp START_TIME_EDEFAULT = (Timestamp)RepositoryFactory.eINSTANCE.createFromString(RepositoryPackage.eINSTANCE.getTimestamp(), "2000-01-01 12:00:00.000");

    /**
     * The cached value of the '{@link #getStartTime() <em>Start Time</em>}' feature.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getStartTime()
     * @generated
     * @ordered
     */
    protected Timestamp startTime = START_TIME_EDEFAULT;

    /**
     * The set-flag constant for the '{@link #getStartTime() <em>Start Time</em>}' feature.
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @see #getStartTime()
     * @generated
     */
    protected static final int START_TIME_ESETFLAG = 1 << 4;

    private static final int EOFFSET_CORRECTION = ApplicationmigrationPackage.Literals.MIGRATION_STATUS_DTO.getFeatureID(ApplicationmigrationPackage.Literals.MIGRATION_STATUS_DTO__APPLICATION_NAME) - 1;
    
	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
	protected MigrationStatusDTOImpl() {
        super();
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
	@Override
	protected EClass eStaticClass() {
        return ApplicationmigrationPackage.Literals.MIGRATION_STATUS_DTO;
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
	public String getApplicationName() {
        return applicationName;
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
	public void setApplicationName(String newApplicationName) {
        String oldApplicationName = applicationName;
        applicationName = newApplicationName;
        boolean oldApplicationNameESet = (ALL_FLAGS & APPLICATION_NAME_ESETFLAG) != 0;
        ALL_FLAGS |= APPLICATION_NAME_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldApplicationName, applicationName, !oldApplicationNameESet));
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
	public void unsetApplicationName() {
        String oldApplicationName = applicationName;
        boolean oldApplicationNameESet = (ALL_FLAGS & APPLICATION_NAME_ESETFLAG) != 0;
        applicationName = APPLICATION_NAME_EDEFAULT;
        ALL_FLAGS &= ~APPLICATION_NAME_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldApplicationName, APPLICATION_NAME_EDEFAULT, oldApplicationNameESet));
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
	public boolean isSetApplicationName() {
        if ((ALL_FLAGS & APPLICATION_NAME_ESETFLAG) != 0)
            return true;
        return false;
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
	public String getState() {
        return state;
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
	public void setState(String newState) {
        String oldState = state;
        state = newState;
        boolean oldStateESet = (ALL_FLAGS & STATE_ESETFLAG) != 0;
        ALL_FLAGS |= STATE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldState, state, !oldStateESet));
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
	public void unsetState() {
        String oldState = state;
        boolean oldStateESet = (ALL_FLAGS & STATE_ESETFLAG) != 0;
        state = STATE_EDEFAULT;
        ALL_FLAGS &= ~STATE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldState, STATE_EDEFAULT, oldStateESet));
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
	public boolean isSetState() {
        if ((ALL_FLAGS & STATE_ESETFLAG) != 0)
            return true;
        return false;
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
	public String getErrors() {
        return errors;
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
	public void setErrors(String newErrors) {
        String oldErrors = errors;
        errors = newErrors;
        boolean oldErrorsESet = (ALL_FLAGS & ERRORS_ESETFLAG) != 0;
        ALL_FLAGS |= ERRORS_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldErrors, errors, !oldErrorsESet));
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
	public void unsetErrors() {
        String oldErrors = errors;
        boolean oldErrorsESet = (ALL_FLAGS & ERRORS_ESETFLAG) != 0;
        errors = ERRORS_EDEFAULT;
        ALL_FLAGS &= ~ERRORS_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldErrors, ERRORS_EDEFAULT, oldErrorsESet));
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
	public boolean isSetErrors() {
        if ((ALL_FLAGS & ERRORS_ESETFLAG) != 0)
            return true;
        return false;
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
	public Timestamp getStartTime() {
        return startTime;
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
	public void setStartTime(Timestamp newStartTime) {
        Timestamp oldStartTime = startTime;
        startTime = newStartTime;
        boolean oldStartTimeESet = (ALL_FLAGS & START_TIME_ESETFLAG) != 0;
        ALL_FLAGS |= START_TIME_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldStartTime, startTime, !oldStartTimeESet));
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
	public void unsetStartTime() {
        Timestamp oldStartTime = startTime;
        boolean oldStartTimeESet = (ALL_FLAGS & START_TIME_ESETFLAG) != 0;
        startTime = START_TIME_EDEFAULT;
        ALL_FLAGS &= ~START_TIME_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldStartTime, START_TIME_EDEFAULT, oldStartTimeESet));
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
	public boolean isSetStartTime() {
        if ((ALL_FLAGS & START_TIME_ESETFLAG) != 0)
            return true;
        return false;
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated NOT
     */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 1:
                return getApplicationName();
            case 2:
                return getState();
            case 3:
                return getErrors();
            case 4:
                return getStartTime();
        }
        return super.eGet(featureID, resolve, coreType);
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated NOT
     */
	@Override
	public void eSet(int featureID, Object newValue) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 1:
                setApplicationName((String)newValue);
                return;
            case 2:
                setState((String)newValue);
                return;
            case 3:
                setErrors((String)newValue);
                return;
            case 4:
                setStartTime((Timestamp)newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated NOT
     */
	@Override
	public void eUnset(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 1:
                unsetApplicationName();
                return;
            case 2:
                unsetState();
                return;
            case 3:
                unsetErrors();
                return;
            case 4:
                unsetStartTime();
                return;
        }
        super.eUnset(featureID);
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated NOT
     */
	@Override
	public boolean eIsSet(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 1:
                return isSetApplicationName();
            case 2:
                return isSetState();
            case 3:
                return isSetErrors();
            case 4:
                return isSetStartTime();
        }
        return super.eIsSet(featureID);
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
        if (baseClass == MigrationStatusDTO.class) {
            switch (baseFeatureID - EOFFSET_CORRECTION) {
                case 1:
                    return 1 + EOFFSET_CORRECTION;
                case 2:
                    return 2 + EOFFSET_CORRECTION;
                case 3:
                    return 3 + EOFFSET_CORRECTION;
                case 4:
                    return 4 + EOFFSET_CORRECTION;
                default:
                    return -1;
            }
        }
        return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
    }

	/**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
	@Override
	public String toString() {
        if (eIsProxy())
            return super.toString();

        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (applicationName: "); //$NON-NLS-1$
        if ((ALL_FLAGS & APPLICATION_NAME_ESETFLAG) != 0) result.append(applicationName); else result.append("<unset>"); //$NON-NLS-1$
        result.append(", state: "); //$NON-NLS-1$
        if ((ALL_FLAGS & STATE_ESETFLAG) != 0) result.append(state); else result.append("<unset>"); //$NON-NLS-1$
        result.append(", errors: "); //$NON-NLS-1$
        if ((ALL_FLAGS & ERRORS_ESETFLAG) != 0) result.append(errors); else result.append("<unset>"); //$NON-NLS-1$
        result.append(", startTime: "); //$NON-NLS-1$
        if ((ALL_FLAGS & START_TIME_ESETFLAG) != 0) result.append(startTime); else result.append("<unset>");
        result.append(')');
        return result.toString();
    }

} //MigrationStatusDTOImpl
