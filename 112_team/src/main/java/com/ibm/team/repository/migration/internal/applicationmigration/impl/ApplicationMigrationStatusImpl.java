/*
 * An EMF-style repository item holding five optional attributes, each with get, set, unset and
 * isSet methods. Whether an attribute counts as set is kept as one bit per attribute in ALL_FLAGS,
 * separate from its value, so a set attribute can still equal its default. Setters and unsetters
 * record the old value and old flag, update both, and send a notification only when one is
 * required. The reflective eGet, eSet, eUnset and eIsSet methods subtract EOFFSET_CORRECTION from
 * a feature ID, route local IDs 17 to 21 to those accessors, and pass any other ID to
 * SimpleItemImpl.
 */
package com.ibm.team.repository.migration.internal.applicationmigration.impl;

import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.repository.migration.IApplicationMigrationStatus;
import com.ibm.team.repository.migration.internal.applicationmigration.ApplicationMigrationStatus;
import com.ibm.team.repository.migration.internal.applicationmigration.ApplicationMigrationStatusHandle;
import com.ibm.team.repository.migration.internal.applicationmigration.ApplicationmigrationPackage;
import com.ibm.team.repository.migration.internal.applicationmigration.IApplicationMigrationStatusHandle;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;

import java.sql.Timestamp;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public class ApplicationMigrationStatusImpl extends SimpleItemImpl implements ApplicationMigrationStatus
  {
	
	/**
	 * Bitmask of explicitly set attributes; this class uses only bits 11 to 15, one per attribute,
	 * and a cleared bit makes toString print "<unset>".
	 */
	protected int ALL_FLAGS = 0;

	
	protected static final String APPLICATION_ID_EDEFAULT = null;

	
	protected String applicationId = APPLICATION_ID_EDEFAULT;

	
	protected static final int APPLICATION_ID_ESETFLAG = 1 << 11;

	
	protected static final String APPLICATION_NAME_EDEFAULT = null;

	
	protected String applicationName = APPLICATION_NAME_EDEFAULT;

	
	protected static final int APPLICATION_NAME_ESETFLAG = 1 << 12;

	
	/**
	 * Default for migrationState; both unsetMigrationState and setMigrationState(null) store this
	 * value.
	 */
	protected static final MigrationState MIGRATION_STATE_EDEFAULT = MigrationState.ONLINE_MIGRATION_PENDING_LITERAL;

	
	protected MigrationState migrationState = MIGRATION_STATE_EDEFAULT;

	
	protected static final int MIGRATION_STATE_ESETFLAG = 1 << 13;

	
	protected static final String ERRORS_EDEFAULT = null;

	
	protected String errors = ERRORS_EDEFAULT;

	
	protected static final int ERRORS_ESETFLAG = 1 << 14;

	
	/**
	 * Default start time, built from the fixed string through the repository factory;
	 * unsetStartTime restores this value rather than null.
	 */
	protected static final Timestamp START_TIME_EDEFAULT = (Timestamp)RepositoryFactory.eINSTANCE.createFromString(RepositoryPackage.eINSTANCE.getTimestamp(), "2000-01-01 12:00:00.000");

	
	protected Timestamp startTime = START_TIME_EDEFAULT;

	
	protected static final int START_TIME_ESETFLAG = 1 << 15;

	
	/**
	 * Protected, so instances are made through
	 * ApplicationmigrationFactoryImpl.createApplicationMigrationStatus.
	 */
	protected ApplicationMigrationStatusImpl()
	  {
	    super();
	  }

	
	@Override
	protected EClass eStaticClass()
	  {
	    return ApplicationmigrationPackage.Literals.APPLICATION_MIGRATION_STATUS;
	  }

	
	public String getApplicationId()
	  {
	    return applicationId;
	  }

	
	public void setApplicationId(String newApplicationId)
	  {
	    String oldApplicationId = applicationId;
	    applicationId = newApplicationId;
	    // The flag is read before it is set so the notification can say whether this call changed
	    // the attribute from unset to set.
	    boolean oldApplicationIdESet = (ALL_FLAGS & APPLICATION_ID_ESETFLAG) != 0;
	    ALL_FLAGS |= APPLICATION_ID_ESETFLAG;
	    // Building the notification is skipped when nothing needs it, so setting with no listeners
	    // costs only the field and flag writes.
	    if (eNotificationRequired())
	      eNotify(new ENotificationImpl(this, Notification.SET, 17 + EOFFSET_CORRECTION, oldApplicationId, applicationId, !oldApplicationIdESet));
	  }

	
	public void unsetApplicationId()
	  {
	    String oldApplicationId = applicationId;
	    boolean oldApplicationIdESet = (ALL_FLAGS & APPLICATION_ID_ESETFLAG) != 0;
	    // Unset puts back the default value and clears the flag; the notification's last argument
	    // is true only if the attribute had been set.
	    applicationId = APPLICATION_ID_EDEFAULT;
	    ALL_FLAGS &= ~APPLICATION_ID_ESETFLAG;
	    if (eNotificationRequired())
	      eNotify(new ENotificationImpl(this, Notification.UNSET, 17 + EOFFSET_CORRECTION, oldApplicationId, APPLICATION_ID_EDEFAULT, oldApplicationIdESet));
	  }

	
	public boolean isSetApplicationId()
	  {
	    return (ALL_FLAGS & APPLICATION_ID_ESETFLAG) != 0;
	  }

	
	public String getApplicationName()
	  {
	    return applicationName;
	  }

	
	public void setApplicationName(String newApplicationName)
	  {
	    String oldApplicationName = applicationName;
	    applicationName = newApplicationName;
	    boolean oldApplicationNameESet = (ALL_FLAGS & APPLICATION_NAME_ESETFLAG) != 0;
	    ALL_FLAGS |= APPLICATION_NAME_ESETFLAG;
	    if (eNotificationRequired())
	      eNotify(new ENotificationImpl(this, Notification.SET, 18 + EOFFSET_CORRECTION, oldApplicationName, applicationName, !oldApplicationNameESet));
	  }

	
	public void unsetApplicationName()
	  {
	    String oldApplicationName = applicationName;
	    boolean oldApplicationNameESet = (ALL_FLAGS & APPLICATION_NAME_ESETFLAG) != 0;
	    applicationName = APPLICATION_NAME_EDEFAULT;
	    ALL_FLAGS &= ~APPLICATION_NAME_ESETFLAG;
	    if (eNotificationRequired())
	      eNotify(new ENotificationImpl(this, Notification.UNSET, 18 + EOFFSET_CORRECTION, oldApplicationName, APPLICATION_NAME_EDEFAULT, oldApplicationNameESet));
	  }

	
	public boolean isSetApplicationName()
	  {
	    return (ALL_FLAGS & APPLICATION_NAME_ESETFLAG) != 0;
	  }

	
	public MigrationState getMigrationState()
	  {
	    return migrationState;
	  }

	
	public void setMigrationState(MigrationState newMigrationState)
	  {
	    MigrationState oldMigrationState = migrationState;
	    // Unlike the other setters, null is replaced by the default, so getMigrationState never
	    // returns null; the flag is still set, so isSetMigrationState is true afterwards.
	    migrationState = newMigrationState == null ? MIGRATION_STATE_EDEFAULT : newMigrationState;
	    boolean oldMigrationStateESet = (ALL_FLAGS & MIGRATION_STATE_ESETFLAG) != 0;
	    ALL_FLAGS |= MIGRATION_STATE_ESETFLAG;
	    if (eNotificationRequired())
	      eNotify(new ENotificationImpl(this, Notification.SET, 19 + EOFFSET_CORRECTION, oldMigrationState, migrationState, !oldMigrationStateESet));
	  }

	
	public void unsetMigrationState()
	  {
	    MigrationState oldMigrationState = migrationState;
	    boolean oldMigrationStateESet = (ALL_FLAGS & MIGRATION_STATE_ESETFLAG) != 0;
	    migrationState = MIGRATION_STATE_EDEFAULT;
	    ALL_FLAGS &= ~MIGRATION_STATE_ESETFLAG;
	    if (eNotificationRequired())
	      eNotify(new ENotificationImpl(this, Notification.UNSET, 19 + EOFFSET_CORRECTION, oldMigrationState, MIGRATION_STATE_EDEFAULT, oldMigrationStateESet));
	  }

	
	public boolean isSetMigrationState()
	  {
	    return (ALL_FLAGS & MIGRATION_STATE_ESETFLAG) != 0;
	  }

	
	public String getErrors()
	  {
	    return errors;
	  }

	
	public void setErrors(String newErrors)
	  {
	    String oldErrors = errors;
	    errors = newErrors;
	    boolean oldErrorsESet = (ALL_FLAGS & ERRORS_ESETFLAG) != 0;
	    ALL_FLAGS |= ERRORS_ESETFLAG;
	    if (eNotificationRequired())
	      eNotify(new ENotificationImpl(this, Notification.SET, 20 + EOFFSET_CORRECTION, oldErrors, errors, !oldErrorsESet));
	  }

	
	public void unsetErrors()
	  {
	    String oldErrors = errors;
	    boolean oldErrorsESet = (ALL_FLAGS & ERRORS_ESETFLAG) != 0;
	    errors = ERRORS_EDEFAULT;
	    ALL_FLAGS &= ~ERRORS_ESETFLAG;
	    if (eNotificationRequired())
	      eNotify(new ENotificationImpl(this, Notification.UNSET, 20 + EOFFSET_CORRECTION, oldErrors, ERRORS_EDEFAULT, oldErrorsESet));
	  }

	
	public boolean isSetErrors()
	  {
	    return (ALL_FLAGS & ERRORS_ESETFLAG) != 0;
	  }

	
	public Timestamp getStartTime()
	  {
	    return startTime;
	  }

	
	public void setStartTime(Timestamp newStartTime)
	  {
	    Timestamp oldStartTime = startTime;
	    // No null replacement here: setStartTime(null) stores null and marks the attribute set,
	    // while unsetStartTime stores the default timestamp instead.
	    startTime = newStartTime;
	    boolean oldStartTimeESet = (ALL_FLAGS & START_TIME_ESETFLAG) != 0;
	    ALL_FLAGS |= START_TIME_ESETFLAG;
	    if (eNotificationRequired())
	      eNotify(new ENotificationImpl(this, Notification.SET, 21 + EOFFSET_CORRECTION, oldStartTime, startTime, !oldStartTimeESet));
	  }

	
	public void unsetStartTime()
	  {
	    Timestamp oldStartTime = startTime;
	    boolean oldStartTimeESet = (ALL_FLAGS & START_TIME_ESETFLAG) != 0;
	    startTime = START_TIME_EDEFAULT;
	    ALL_FLAGS &= ~START_TIME_ESETFLAG;
	    if (eNotificationRequired())
	      eNotify(new ENotificationImpl(this, Notification.UNSET, 21 + EOFFSET_CORRECTION, oldStartTime, START_TIME_EDEFAULT, oldStartTimeESet));
	  }

	
	public boolean isSetStartTime()
	  {
	    return (ALL_FLAGS & START_TIME_ESETFLAG) != 0;
	  }

	
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType)
	  {
	    // Feature IDs arrive in model numbering; subtracting the correction gives the local case
	    // number. For example, if the model gives the application id feature ID 20, the correction
	    // is 3 and an incoming ID 22 maps to case 19, the migration state.
	    switch (featureID-EOFFSET_CORRECTION)
	      {
	        case 17:
	          return getApplicationId();
	        case 18:
	          return getApplicationName();
	        case 19:
	          return getMigrationState();
	        case 20:
	          return getErrors();
	        case 21:
	          return getStartTime();
	      }
	    // IDs outside 17 to 21 belong to inherited features and are handled by SimpleItemImpl.
	    return super.eGet(featureID, resolve, coreType);
	  }

	
	@Override
	public void eSet(int featureID, Object newValue)
	  {
	    switch (featureID-EOFFSET_CORRECTION)
	      {
	        case 17:
	          // The casts throw ClassCastException if a caller passes a value of the wrong type
	          // for the feature.
	          setApplicationId((String)newValue);
	          return;
	        case 18:
	          setApplicationName((String)newValue);
	          return;
	        case 19:
	          setMigrationState((MigrationState)newValue);
	          return;
	        case 20:
	          setErrors((String)newValue);
	          return;
	        case 21:
	          setStartTime((Timestamp)newValue);
	          return;
	      }
	    // Inherited features are set by the superclass.
	    super.eSet(featureID, newValue);
	  }

	
	@Override
	public void eUnset(int featureID)
	  {
	    switch (featureID-EOFFSET_CORRECTION)
	      {
	        case 17:
	          unsetApplicationId();
	          return;
	        case 18:
	          unsetApplicationName();
	          return;
	        case 19:
	          unsetMigrationState();
	          return;
	        case 20:
	          unsetErrors();
	          return;
	        case 21:
	          unsetStartTime();
	          return;
	      }
	    // Inherited features are unset by the superclass.
	    super.eUnset(featureID);
	  }

	
	@Override
	public boolean eIsSet(int featureID)
	  {
	    switch (featureID-EOFFSET_CORRECTION)
	      {
	        case 17:
	          return isSetApplicationId();
	        case 18:
	          return isSetApplicationName();
	        case 19:
	          return isSetMigrationState();
	        case 20:
	          return isSetErrors();
	        case 21:
	          return isSetStartTime();
	      }
	    // Inherited features report their set state from the superclass.
	    return super.eIsSet(featureID);
	  }

	
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, @SuppressWarnings("rawtypes") Class baseClass) {
	    // The two handle types and IApplicationMigrationStatus have no features mapped here, so
	    // each gives -1.
	    if (baseClass == IApplicationMigrationStatusHandle.class) {
	        return -1;
	    }
	    if (baseClass == ApplicationMigrationStatusHandle.class) {
	        return -1;
	    }
	    if (baseClass == IApplicationMigrationStatus.class) {
	        return -1;
	    }
	    if (baseClass == ApplicationMigrationStatus.class) {
	        // For ApplicationMigrationStatus, IDs in the local range 17 to 21 map to the same
	        // corrected ID in this class; any other ID gives -1 without asking the superclass.
	        switch (baseFeatureID-EOFFSET_CORRECTION) {
	            case 17: return 17 + EOFFSET_CORRECTION;
	            case 18: return 18 + EOFFSET_CORRECTION;
	            case 19: return 19 + EOFFSET_CORRECTION;
	            case 20: return 20 + EOFFSET_CORRECTION;
	            case 21: return 21 + EOFFSET_CORRECTION;
	            default: return -1;
	        }
	    }
	    return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	
	@Override
	public String toString()
	  {
	    // A proxy is printed with the superclass text only, without reading its attributes.
	    if (eIsProxy()) return super.toString();

	    StringBuffer result = new StringBuffer(super.toString());
	    result.append(" (applicationId: ");
	    // Output follows the flags, not the values: a set null prints "null" and an unset
	    // attribute prints "<unset>" even though its field holds the default.
	    if ((ALL_FLAGS & APPLICATION_ID_ESETFLAG) != 0) result.append(applicationId); else result.append("<unset>");
	    result.append(", applicationName: ");
	    if ((ALL_FLAGS & APPLICATION_NAME_ESETFLAG) != 0) result.append(applicationName); else result.append("<unset>");
	    result.append(", migrationState: ");
	    if ((ALL_FLAGS & MIGRATION_STATE_ESETFLAG) != 0) result.append(migrationState); else result.append("<unset>");
	    result.append(", errors: ");
	    if ((ALL_FLAGS & ERRORS_ESETFLAG) != 0) result.append(errors); else result.append("<unset>");
	    result.append(", startTime: ");
	    if ((ALL_FLAGS & START_TIME_ESETFLAG) != 0) result.append(startTime); else result.append("<unset>");
	    result.append(')');
	    return result.toString();
	  }
  
  /**
   * Shifts the hard-coded local numbers 17 to 21 onto the IDs the model actually assigns; when the
   * model gives the application id ID 17, the correction is 0.
   */
  private static final int EOFFSET_CORRECTION = ApplicationmigrationPackage.Literals.APPLICATION_MIGRATION_STATUS.getFeatureID(ApplicationmigrationPackage.Literals.APPLICATION_MIGRATION_STATUS__APPLICATION_ID) - 17;

 }
