package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO;
import com.ibm.team.repository.service.internal.dto.DtoPackage;

import java.sql.Timestamp;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * Data Transfer Object for result of system diagnostic test.
 */
public class DiagnosticTestResultDTOImpl extends HelperImpl implements DiagnosticTestResultDTO {
    /**
     * Bit field holding the boolean attribute values and the "is set" flags of all attributes.
     */
    protected int ALL_FLAGS = 0;

    /**
     * Offset that maps this class's feature IDs onto the local numbering starting at 1 for the Id attribute.
     */
    private static final int EOFFSET_CORRECTION = DtoPackage.Literals.DIAGNOSTIC_TEST_RESULT_DTO.getFeatureID(DtoPackage.Literals.DIAGNOSTIC_TEST_RESULT_DTO__ID) - 1;

    /**
     * Instances are meant to come through the package's factory rather than direct construction,
     * so this constructor is protected.
     */
    protected DiagnosticTestResultDTOImpl() {
        super();
    }
    
    /**
     * Ties this implementation to its EClass. EOFFSET_CORRECTION and the feature switches assume
     * that class's feature order.
     */
    protected EClass eStaticClass() {
        return DtoPackage.Literals.DIAGNOSTIC_TEST_RESULT_DTO;
    }

    
    /**
     * The default value of the '{@link #getId() <em>Id</em>}' attribute.
     */
    protected static final String ID_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getId() <em>Id</em>}' attribute.
     */
    protected String id = ID_EDEFAULT;

    /**
     * The flag representing whether the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getId <em>Id</em>}' attribute has been set.
     */
    protected static final int ID_ESETFLAG = 1 << 1;

    /**
     * Returns the value of the '<em><b>Id</b></em>' attribute.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getId <em>Id</em>}' attribute.
     */
    public void setId(String newId) {
        String oldId = id;
        id = newId;
        // The previous "is set" state is read before the flag is raised, because the
        // notification's last argument must say whether the attribute was unset before this call.
        // Reading it after line 66 would always give true.
        boolean oldIdESet = (ALL_FLAGS & ID_ESETFLAG) != 0;
        ALL_FLAGS |= ID_ESETFLAG;
        // Listeners are notified only when any are attached. The feature ID passed is the global
        // one, 1 plus the offset, so that it matches what eGet and eSet receive.
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldId, id, !oldIdESet));
    }

    /**
     * Set bit flag of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getId <em>Id</em>}' attribute back to its default value.
     */
    public void unsetId() {
        String oldId = id;
        // The old set state is captured before line 78 clears the flag. The notification reports
        // it as is, so unsetting an attribute that was never set sends false.
        boolean oldIdESet = (ALL_FLAGS & ID_ESETFLAG) != 0;
        // Unset resets the value to the default and clears the flag. For a String attribute,
        // setId(null) and unsetId() both leave getId() null, but only the unset makes isSetId()
        // false.
        id = ID_EDEFAULT;
        ALL_FLAGS &= ~ID_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldId, ID_EDEFAULT, oldIdESet));
    }

    /**
     * Returns whether the bit flag of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getId <em>Id</em>}' attribute is set.
     */
    public boolean isSetId() {
        // True after any set call, even with null or the default value, until the matching unset.
        return (ALL_FLAGS & ID_ESETFLAG) != 0;
    }

    /**
     * The default value of the '{@link #getTitle() <em>Title</em>}' attribute.
     */
    protected static final String TITLE_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getTitle() <em>Title</em>}' attribute.
     */
    protected String title = TITLE_EDEFAULT;

    /**
     * The flag representing whether the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getTitle <em>Title</em>}' attribute has been set.
     */
    protected static final int TITLE_ESETFLAG = 1 << 2;

    /**
     * Returns the value of the '<em><b>Title</b></em>' attribute.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the value of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getTitle <em>Title</em>}' attribute.
     */
     public void setTitle(String newTitle) {
        String oldTitle = title;
        title = newTitle;
        boolean oldTitleESet = (ALL_FLAGS & TITLE_ESETFLAG) != 0;
        // The set flag is raised on every call, including repeated ones. The notification marks
        // the attribute as newly set only on the first call after construction or an unset.
        ALL_FLAGS |= TITLE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldTitle, title, !oldTitleESet));
    }

    /**
     * Set bit flag of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getTitle <em>Title</em>}' attribute back to its default value.
     */
    public void unsetTitle() {
        String oldTitle = title;
        boolean oldTitleESet = (ALL_FLAGS & TITLE_ESETFLAG) != 0;
        title = TITLE_EDEFAULT;
        ALL_FLAGS &= ~TITLE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldTitle, TITLE_EDEFAULT, oldTitleESet));
    }

    /**
     * Returns whether the bit flag of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getTitle <em>Title</em>}' attribute is set.
     */
    public boolean isSetTitle() {
        return (ALL_FLAGS & TITLE_ESETFLAG) != 0;
    }

    /**
     * The default value of the '{@link #getDescription() <em>Description</em>}' attribute.
     */
    protected static final String DESCRIPTION_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getDescription() <em>Description</em>}' attribute.
     */
    protected String description = DESCRIPTION_EDEFAULT;

    /**
     * The flag representing whether the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getDescription <em>Description</em>}' attribute has been set.
     */
    protected static final int DESCRIPTION_ESETFLAG = 1 << 3;

    /**
     * Returns the value of the '<em><b>Description</b></em>' attribute.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getDescription <em>Description</em>}' attribute.
     */
    public void setDescription(String newDescription) {
        String oldDescription = description;
        description = newDescription;
        boolean oldDescriptionESet = (ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0;
        // Same pattern as setId: the flag is read first so the notification can tell a first set
        // from a repeat.
        ALL_FLAGS |= DESCRIPTION_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldDescription, description, !oldDescriptionESet));
    }

    /**
     * Set bit flag of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getDescription <em>Description</em>}' attribute back to its default value.
     */
    public void unsetDescription() {
        String oldDescription = description;
        boolean oldDescriptionESet = (ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0;
        description = DESCRIPTION_EDEFAULT;
        ALL_FLAGS &= ~DESCRIPTION_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldDescription, DESCRIPTION_EDEFAULT, oldDescriptionESet));
    }

    /**
     * Returns whether the bit flag of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getDescription <em>Description</em>}' attribute is set.
     */
    public boolean isSetDescription() {
        return (ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0;
    }

    /**
     * The default value for the '{@link #isError() <em>Error</em>}' attribute.
     */
    protected static final boolean ERROR_EDEFAULT = false;

    /**
     * The flag representing the value of the '{@link #isError() <em>Error</em>}' attribute.
     */
    protected static final int ERROR_EFLAG = 1 << 4;

    /**
     * The flag representing whether the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#isError <em>Error</em>}' attribute has been set.
     */
    protected static final int ERROR_ESETFLAG = 1 << 5;

    /**
     * Returns the value of the '<em><b>Error</b></em>' attribute.
     */
    public boolean isError() {
        return (ALL_FLAGS & ERROR_EFLAG) != 0;
    }

    /**
     * Sets the value of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#isError <em>Error</em>}' attribute.
     */
    public void setError(boolean newError) {
        // The old boolean value has to be taken from ALL_FLAGS before line 223 overwrites the
        // ERROR_EFLAG bit, since the value lives only in that bit and has no field of its own.
        boolean oldError = (ALL_FLAGS & ERROR_EFLAG) != 0;
        // The value bit and the "is set" bit are separate: ERROR_EFLAG holds true/false and
        // ERROR_ESETFLAG records that a value was given. Setting false still marks the attribute
        // as set, so isSetError() becomes true while isError() stays false.
        if (newError) ALL_FLAGS |= ERROR_EFLAG; else ALL_FLAGS &= ~ERROR_EFLAG;
        boolean oldErrorESet = (ALL_FLAGS & ERROR_ESETFLAG) != 0;
        // The set bit is read before it is raised, so the notification reports whether Error had
        // been set before this call.
        ALL_FLAGS |= ERROR_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldError, newError, !oldErrorESet));
    }

    /**
     * Set bit flag of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#isError <em>Error</em>}' attribute back to its default value.
     */
    public void unsetError() {
        boolean oldError = (ALL_FLAGS & ERROR_EFLAG) != 0;
        boolean oldErrorESet = (ALL_FLAGS & ERROR_ESETFLAG) != 0;
        // Clearing ERROR_EFLAG restores the default false, which is what ERROR_EDEFAULT holds.
        // Clearing only the set flag would leave isError() returning a stale true.
        ALL_FLAGS &= ~ERROR_EFLAG;
        ALL_FLAGS &= ~ERROR_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldError, ERROR_EDEFAULT, oldErrorESet));
    }

    /**
     * Returns whether the bit flag of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#isError <em>Error</em>}' attribute is set.
     */
    public boolean isSetError() {
        return (ALL_FLAGS & ERROR_ESETFLAG) != 0;
    }

    /**
     * The default value for the '{@link #isWarning() <em>Warning</em>}' attribute.
     */
    protected static final boolean WARNING_EDEFAULT = false;

    /**
     * The flag representing the value of the '{@link #isWarning() <em>Warning</em>}' attribute.
     */
    protected static final int WARNING_EFLAG = 1 << 6;

    /**
     * The flag representing whether the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#isWarning <em>Warning</em>}' attribute has been set.
     */
    protected static final int WARNING_ESETFLAG = 1 << 7;

    /**
     * Returns the value of the '<em><b>Warning</b></em>' attribute.
     */
    public boolean isWarning() {
        return (ALL_FLAGS & WARNING_EFLAG) != 0;
    }

    /**
     * Sets the value of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#isWarning <em>Warning</em>}' attribute.
     */
    public void setWarning(boolean newWarning) {
        boolean oldWarning = (ALL_FLAGS & WARNING_EFLAG) != 0;
        // Same split as for Error: WARNING_EFLAG carries the value and WARNING_ESETFLAG carries
        // the "is set" state, so setWarning(false) still counts as set.
        if (newWarning) ALL_FLAGS |= WARNING_EFLAG; else ALL_FLAGS &= ~WARNING_EFLAG;
        boolean oldWarningESet = (ALL_FLAGS & WARNING_ESETFLAG) != 0;
        // Same ordering as setError for the Warning set bit.
        ALL_FLAGS |= WARNING_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 5 + EOFFSET_CORRECTION, oldWarning, newWarning, !oldWarningESet));
    }

    /**
     * Set bit flag of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#isWarning <em>Warning</em>}' attribute back to its default value.
     */
    public void unsetWarning() {
        boolean oldWarning = (ALL_FLAGS & WARNING_EFLAG) != 0;
        boolean oldWarningESet = (ALL_FLAGS & WARNING_ESETFLAG) != 0;
        // Both bits are cleared so isWarning() returns the default false after the unset, matching
        // WARNING_EDEFAULT in the notification.
        ALL_FLAGS &= ~WARNING_EFLAG;
        ALL_FLAGS &= ~WARNING_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 5 + EOFFSET_CORRECTION, oldWarning, WARNING_EDEFAULT, oldWarningESet));
    }

    /**
     * Returns whether the bit flag of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#isWarning <em>Warning</em>}' attribute is set.
     */
    public boolean isSetWarning() {
        return (ALL_FLAGS & WARNING_ESETFLAG) != 0;
    }

    /**
     * The default value of the '{@link #getExecutionTime() <em>Execution Time</em>}' attribute.
     */
    protected static final Timestamp EXECUTION_TIME_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getExecutionTime() <em>Execution Time</em>}' attribute.
     */
    protected Timestamp executionTime = EXECUTION_TIME_EDEFAULT;

    /**
     * The flag representing whether the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getExecutionTime <em>Execution Time</em>}' attribute has been set.
     */
    protected static final int EXECUTION_TIME_ESETFLAG = 1 << 8;

    /**
     * Returns the value of the '<em><b>Execution Time</b></em>' attribute.
     */
    public Timestamp getExecutionTime() {
        return executionTime;
    }

    /**
     * Sets the value of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getExecutionTime <em>Execution Time</em>}' attribute.
     */
    public void setExecutionTime(Timestamp newExecutionTime) {
        Timestamp oldExecutionTime = executionTime;
        executionTime = newExecutionTime;
        boolean oldExecutionTimeESet = (ALL_FLAGS & EXECUTION_TIME_ESETFLAG) != 0;
        // The timestamp reference is stored as passed. Changing it from outside afterwards changes
        // this attribute without any notification.
        ALL_FLAGS |= EXECUTION_TIME_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 6 + EOFFSET_CORRECTION, oldExecutionTime, executionTime, !oldExecutionTimeESet));
    }

    /**
     * Set bit flag of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getExecutionTime <em>Execution Time</em>}' attribute back to its default value.
     */
    public void unsetExecutionTime() {
        Timestamp oldExecutionTime = executionTime;
        boolean oldExecutionTimeESet = (ALL_FLAGS & EXECUTION_TIME_ESETFLAG) != 0;
        executionTime = EXECUTION_TIME_EDEFAULT;
        ALL_FLAGS &= ~EXECUTION_TIME_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 6 + EOFFSET_CORRECTION, oldExecutionTime, EXECUTION_TIME_EDEFAULT, oldExecutionTimeESet));
    }

    /**
     * Returns whether the bit flag of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getExecutionTime <em>Execution Time</em>}' attribute is set.
     */
    public boolean isSetExecutionTime() {
        return (ALL_FLAGS & EXECUTION_TIME_ESETFLAG) != 0;
    }

    /**
     * The default value of the '{@link #getExecutionDuration() <em>Execution Duration</em>}' attribute.
     */
    protected static final int EXECUTION_DURATION_EDEFAULT = 0;

    /**
     * The cached value of the '{@link #getExecutionDuration() <em>Execution Duration</em>}' attribute.
     */
    protected int executionDuration = EXECUTION_DURATION_EDEFAULT;

    /**
     * The flag representing whether the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getExecutionDuration <em>Execution Duration</em>}' attribute has been set.
     */
    protected static final int EXECUTION_DURATION_ESETFLAG = 1 << 9;

    /**
     * Returns the value of the '<em><b>Execution Duration</b></em>' attribute.
     */
    public int getExecutionDuration() {
        return executionDuration;
    }

    /**
     * Sets the value of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getExecutionDuration <em>Execution Duration</em>}' attribute.
     */
    public void setExecutionDuration(int newExecutionDuration) {
        int oldExecutionDuration = executionDuration;
        executionDuration = newExecutionDuration;
        boolean oldExecutionDurationESet = (ALL_FLAGS & EXECUTION_DURATION_ESETFLAG) != 0;
        ALL_FLAGS |= EXECUTION_DURATION_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 7 + EOFFSET_CORRECTION, oldExecutionDuration, executionDuration, !oldExecutionDurationESet));
    }

    /**
     * Set bit flag of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getExecutionDuration <em>Execution Duration</em>}' attribute back to its default value.
     */
    public void unsetExecutionDuration() {
        int oldExecutionDuration = executionDuration;
        boolean oldExecutionDurationESet = (ALL_FLAGS & EXECUTION_DURATION_ESETFLAG) != 0;
        // Because the default is 0, setExecutionDuration(0) and unsetExecutionDuration() both give
        // getExecutionDuration() 0. Only isSetExecutionDuration() tells them apart.
        executionDuration = EXECUTION_DURATION_EDEFAULT;
        ALL_FLAGS &= ~EXECUTION_DURATION_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 7 + EOFFSET_CORRECTION, oldExecutionDuration, EXECUTION_DURATION_EDEFAULT, oldExecutionDurationESet));
    }

    /**
     * Returns whether the bit flag of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getExecutionDuration <em>Execution Duration</em>}' attribute is set.
     */
    public boolean isSetExecutionDuration() {
        return (ALL_FLAGS & EXECUTION_DURATION_ESETFLAG) != 0;
    }

    /**
     * The default value of the '{@link #getStatus() <em>Status</em>}' attribute.
     */
    protected static final String STATUS_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getStatus() <em>Status</em>}' attribute.
     */
    protected String status = STATUS_EDEFAULT;

    /**
     * The flag representing whether the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getStatus <em>Status</em>}' attribute has been set.
     */
    protected static final int STATUS_ESETFLAG = 1 << 10;

    /**
     * Returns the value of the '<em><b>Status</b></em>' attribute.
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the value of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getStatus <em>Status</em>}' attribute.
     */
    public void setStatus(String newStatus) {
        String oldStatus = status;
        status = newStatus;
        boolean oldStatusESet = (ALL_FLAGS & STATUS_ESETFLAG) != 0;
        // Status is free text here; no validation or normalisation is applied before storing.
        ALL_FLAGS |= STATUS_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 8 + EOFFSET_CORRECTION, oldStatus, status, !oldStatusESet));
    }

    /**
     * Set bit flag of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getStatus <em>Status</em>}' attribute back to its default value.
     */
    public void unsetStatus() {
        String oldStatus = status;
        boolean oldStatusESet = (ALL_FLAGS & STATUS_ESETFLAG) != 0;
        status = STATUS_EDEFAULT;
        ALL_FLAGS &= ~STATUS_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 8 + EOFFSET_CORRECTION, oldStatus, STATUS_EDEFAULT, oldStatusESet));
    }

    /**
     * Returns whether the bit flag of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getStatus <em>Status</em>}' attribute is set.
     */
    public boolean isSetStatus() {
        return (ALL_FLAGS & STATUS_ESETFLAG) != 0;
    }

    /**
     * The default value of the '{@link #getCurrentProgress() <em>Current Progress</em>}' attribute.
     */
    protected static final int CURRENT_PROGRESS_EDEFAULT = 0;

    /**
     * The cached value of the '{@link #getCurrentProgress() <em>Current Progress</em>}' attribute.
     */
    protected int currentProgress = CURRENT_PROGRESS_EDEFAULT;

    /**
     * The flag representing whether the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getCurrentProgress <em>Current Progress</em>}' attribute has been set.
     */
    protected static final int CURRENT_PROGRESS_ESETFLAG = 1 << 11;

    /**
     * Returns the value of the '<em><b>Current Progress</b></em>' attribute.
     */
    public int getCurrentProgress() {
        return currentProgress;
    }

    /**
     * Sets the value of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getCurrentProgress <em>Current Progress</em>}' attribute.
     */
    public void setCurrentProgress(int newCurrentProgress) {
        int oldCurrentProgress = currentProgress;
        currentProgress = newCurrentProgress;
        boolean oldCurrentProgressESet = (ALL_FLAGS & CURRENT_PROGRESS_ESETFLAG) != 0;
        // No range check is applied, so any int, including negative values, is accepted as
        // progress.
        ALL_FLAGS |= CURRENT_PROGRESS_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 9 + EOFFSET_CORRECTION, oldCurrentProgress, currentProgress, !oldCurrentProgressESet));
    }

    /**
     * Set bit flag of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getCurrentProgress <em>Current Progress</em>}' attribute back to its default value.
     */
    public void unsetCurrentProgress() {
        int oldCurrentProgress = currentProgress;
        boolean oldCurrentProgressESet = (ALL_FLAGS & CURRENT_PROGRESS_ESETFLAG) != 0;
        // As with execution duration, the default is 0, so the set flag is the only thing that
        // tells an explicit 0 progress from an unset one.
        currentProgress = CURRENT_PROGRESS_EDEFAULT;
        ALL_FLAGS &= ~CURRENT_PROGRESS_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 9 + EOFFSET_CORRECTION, oldCurrentProgress, CURRENT_PROGRESS_EDEFAULT, oldCurrentProgressESet));
    }

    /**
     * Returns whether the bit flag of the '{@link com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO#getCurrentProgress <em>Current Progress</em>}' attribute is set.
     */
    public boolean isSetCurrentProgress() {
        return (ALL_FLAGS & CURRENT_PROGRESS_ESETFLAG) != 0;
    }

    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        // Feature IDs arrive in the class's global numbering; subtracting EOFFSET_CORRECTION maps
        // them to the local range 1..9, so Id lands on 1. For example, if Id's global feature ID
        // were 5, the offset would be 4 and Title's ID 6 would map to case 2. Any ID outside 1..9
        // after the shift belongs to the superclass and falls through.
        switch (featureID - EOFFSET_CORRECTION) {
            case 1:
                return getId();
            case 2:
                return getTitle();
            case 3:
                return getDescription();
            case 4:
                // Primitive booleans are boxed through the Boolean constants so eGet returns an
                // Object; eSet expects a Boolean back for features 4 and 5.
                return isError() ? Boolean.TRUE : Boolean.FALSE;
            case 5:
                return isWarning() ? Boolean.TRUE : Boolean.FALSE;
            case 6:
                return getExecutionTime();
            case 7:
                // The int is boxed for the Object-typed eGet. eSet casts features 7 and 9 back
                // with (Integer), so any other Number type there throws ClassCastException.
                return new Integer(getExecutionDuration());
            case 8:
                return getStatus();
            case 9:
                return new Integer(getCurrentProgress());
        }
        return super.eGet(featureID, resolve, coreType);
    }

    public void eSet(int featureID, Object newValue) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 1:
                setId((String)newValue);
                return;
            case 2:
                setTitle((String)newValue);
                return;
            case 3:
                setDescription((String)newValue);
                return;
            case 4:
                // A null newValue throws NullPointerException on unboxing. To return a boolean
                // attribute to its default, use eUnset instead.
                setError(((Boolean)newValue).booleanValue());
                return;
            case 5:
                setWarning(((Boolean)newValue).booleanValue());
                return;
            case 6:
                setExecutionTime((Timestamp)newValue);
                return;
            case 7:
                // As with the boolean cases, a null value fails on unboxing, so callers clear
                // integer attributes through eUnset.
                setExecutionDuration(((Integer)newValue).intValue());
                return;
            case 8:
                setStatus((String)newValue);
                return;
            case 9:
                setCurrentProgress(((Integer)newValue).intValue());
                return;
        }
        // IDs outside this class's local range are handed to HelperImpl, so features inherited
        // from the superclass keep working.
        super.eSet(featureID, newValue);
        return;
    }

    public void eUnset(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 1:
                unsetId();
                return;
            case 2:
                unsetTitle();
                return;
            case 3:
                unsetDescription();
                return;
            case 4:
                unsetError();
                return;
            case 5:
                unsetWarning();
                return;
            case 6:
                unsetExecutionTime();
                return;
            case 7:
                unsetExecutionDuration();
                return;
            case 8:
                unsetStatus();
                return;
            case 9:
                unsetCurrentProgress();
                return;
        }
        // Unknown IDs are delegated to the superclass, the same way as in eGet and eSet.
        super.eUnset(featureID);
    }

    public boolean eIsSet(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 1:
                return isSetId();
            case 2:
                return isSetTitle();
            case 3:
                return isSetDescription();
            case 4:
                return isSetError();
            case 5:
                return isSetWarning();
            case 6:
                return isSetExecutionTime();
            case 7:
                return isSetExecutionDuration();
            case 8:
                return isSetStatus();
            case 9:
                return isSetCurrentProgress();
        }
        // Set state for inherited features is answered by the superclass.
        return super.eIsSet(featureID);
    }

    /**
     * Translates a feature ID declared on DiagnosticTestResultDTO into this class's numbering.
     * Both sides use the same offset, so every case maps an ID to itself; an ID of that interface
     * outside 1..9 yields -1, meaning no such feature here.
     */
    public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
        if (baseClass == DiagnosticTestResultDTO.class) {
            switch (baseFeatureID - EOFFSET_CORRECTION) {
                case 1: return 1 + EOFFSET_CORRECTION;
                case 2: return 2 + EOFFSET_CORRECTION;
                case 3: return 3 + EOFFSET_CORRECTION;
                case 4: return 4 + EOFFSET_CORRECTION;
                case 5: return 5 + EOFFSET_CORRECTION;
                case 6: return 6 + EOFFSET_CORRECTION;
                case 7: return 7 + EOFFSET_CORRECTION;
                case 8: return 8 + EOFFSET_CORRECTION;
                case 9: return 9 + EOFFSET_CORRECTION;
                default: return -1;
            }
        }
        return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
    }

    public String toString() {
        // A proxy shows only the superclass form, without the attribute list.
        if (eIsProxy()) return super.toString();

        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (id: ");
        // Each attribute prints "<unset>" when its flag is clear, even if the field holds a value.
        // A value set to null, by contrast, prints "null".
        if ((ALL_FLAGS & ID_ESETFLAG) != 0) result.append(id); else result.append("<unset>");
        result.append(", title: ");
        if ((ALL_FLAGS & TITLE_ESETFLAG) != 0) result.append(title); else result.append("<unset>");
        result.append(", description: ");
        if ((ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0) result.append(description); else result.append("<unset>");
        result.append(", error: ");
        // Boolean attributes print the value bit only when their set bit is present; otherwise
        // "<unset>" is shown whatever ERROR_EFLAG holds.
        if ((ALL_FLAGS & ERROR_ESETFLAG) != 0) result.append((ALL_FLAGS & ERROR_EFLAG) != 0); else result.append("<unset>");
        result.append(", warning: ");
        if ((ALL_FLAGS & WARNING_ESETFLAG) != 0) result.append((ALL_FLAGS & WARNING_EFLAG) != 0); else result.append("<unset>");
        result.append(", executionTime: ");
        if ((ALL_FLAGS & EXECUTION_TIME_ESETFLAG) != 0) result.append(executionTime); else result.append("<unset>");
        result.append(", executionDuration: ");
        if ((ALL_FLAGS & EXECUTION_DURATION_ESETFLAG) != 0) result.append(executionDuration); else result.append("<unset>");
        result.append(", status: ");
        if ((ALL_FLAGS & STATUS_ESETFLAG) != 0) result.append(status); else result.append("<unset>");
        result.append(", currentProgress: ");
        if ((ALL_FLAGS & CURRENT_PROGRESS_ESETFLAG) != 0) result.append(currentProgress); else result.append("<unset>");
        result.append(')');
        return result.toString();
    }

}
