package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.PostOutermostTransactionTaskDTO;
import com.ibm.team.repository.service.internal.dto.TaskStates;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>PostOutermostTransactionTaskDTO</b></em>'.
 * @generated
 */
public class PostOutermostTransactionTaskDTOImpl extends EObjectImpl implements PostOutermostTransactionTaskDTO {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.POST_OUTERMOST_TRANSACTION_TASK_DTO.getFeatureID(DtoPackage.Literals.POST_OUTERMOST_TRANSACTION_TASK_DTO__TASK_ID) - 0;

	/**
	 * The default value of the '{@link #getTaskId() <em>TaskId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String TASK_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getTaskId() <em>TaskId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String TaskId = TASK_ID_EDEFAULT;

	/**
	 * The flag representing whether the TaskId attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int TASK_ID_ESETFLAG = 1 << 0;

	/**
	 * The default value of the '{@link #getState() <em>State</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final TaskStates STATE_EDEFAULT = TaskStates.CREATED_LITERAL;

	/**
	 * The cached value of the '{@link #getState() <em>State</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected TaskStates State = STATE_EDEFAULT;

	/**
	 * The flag representing whether the State attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int STATE_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getStackTrace() <em>StackTrace</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String STACK_TRACE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getStackTrace() <em>StackTrace</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String StackTrace = STACK_TRACE_EDEFAULT;

	/**
	 * The flag representing whether the StackTrace attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int STACK_TRACE_ESETFLAG = 1 << 2;

	/**
	 * @generated
	 */
	protected PostOutermostTransactionTaskDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.POST_OUTERMOST_TRANSACTION_TASK_DTO;
	}

	/**
	 * @generated
	 */
	public String getTaskId() {
		return TaskId;
	}

	/**
	 * @generated
	 */
	public void setTaskId(String newTaskId) {
		String oldTaskId = TaskId;
		TaskId = newTaskId;
		boolean oldTaskIdESet = (ALL_FLAGS & TASK_ID_ESETFLAG) != 0;
		ALL_FLAGS |= TASK_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldTaskId, TaskId, !oldTaskIdESet));
	}

	/**
	 * @generated
	 */
	public void unsetTaskId() {
		String oldTaskId = TaskId;
		boolean oldTaskIdESet = (ALL_FLAGS & TASK_ID_ESETFLAG) != 0;
		TaskId = TASK_ID_EDEFAULT;
		ALL_FLAGS &= ~TASK_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldTaskId, TASK_ID_EDEFAULT, oldTaskIdESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetTaskId() {
		return (ALL_FLAGS & TASK_ID_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public TaskStates getState() {
		return State;
	}

	/**
	 * @generated
	 */
	public void setState(TaskStates newState) {
		TaskStates oldState = State;
		State = newState == null ? STATE_EDEFAULT : newState;
		boolean oldStateESet = (ALL_FLAGS & STATE_ESETFLAG) != 0;
		ALL_FLAGS |= STATE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldState, State, !oldStateESet));
	}

	/**
	 * @generated
	 */
	public void unsetState() {
		TaskStates oldState = State;
		boolean oldStateESet = (ALL_FLAGS & STATE_ESETFLAG) != 0;
		State = STATE_EDEFAULT;
		ALL_FLAGS &= ~STATE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldState, STATE_EDEFAULT, oldStateESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetState() {
		return (ALL_FLAGS & STATE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getStackTrace() {
		return StackTrace;
	}

	/**
	 * @generated
	 */
	public void setStackTrace(String newStackTrace) {
		String oldStackTrace = StackTrace;
		StackTrace = newStackTrace;
		boolean oldStackTraceESet = (ALL_FLAGS & STACK_TRACE_ESETFLAG) != 0;
		ALL_FLAGS |= STACK_TRACE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldStackTrace, StackTrace, !oldStackTraceESet));
	}

	/**
	 * @generated
	 */
	public void unsetStackTrace() {
		String oldStackTrace = StackTrace;
		boolean oldStackTraceESet = (ALL_FLAGS & STACK_TRACE_ESETFLAG) != 0;
		StackTrace = STACK_TRACE_EDEFAULT;
		ALL_FLAGS &= ~STACK_TRACE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldStackTrace, STACK_TRACE_EDEFAULT, oldStackTraceESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetStackTrace() {
		return (ALL_FLAGS & STACK_TRACE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getTaskId();
			case 1:
				return getState();
			case 2:
				return getStackTrace();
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
				setTaskId((String)newValue);
				return;
			case 1:
				setState((TaskStates)newValue);
				return;
			case 2:
				setStackTrace((String)newValue);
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
				unsetTaskId();
				return;
			case 1:
				unsetState();
				return;
			case 2:
				unsetStackTrace();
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
				return isSetTaskId();
			case 1:
				return isSetState();
			case 2:
				return isSetStackTrace();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == PostOutermostTransactionTaskDTO.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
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
		result.append(" (TaskId: ");
		if ((ALL_FLAGS & TASK_ID_ESETFLAG) != 0) result.append(TaskId); else result.append("<unset>");
		result.append(", State: ");
		if ((ALL_FLAGS & STATE_ESETFLAG) != 0) result.append(State); else result.append("<unset>");
		result.append(", StackTrace: ");
		if ((ALL_FLAGS & STACK_TRACE_ESETFLAG) != 0) result.append(StackTrace); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //PostOutermostTransactionTaskDTOImpl
