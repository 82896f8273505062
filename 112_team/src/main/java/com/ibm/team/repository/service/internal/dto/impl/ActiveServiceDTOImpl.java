package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.dto.ActiveServiceDTO;
import com.ibm.team.repository.service.internal.dto.DtoPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Active Service DTO</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.ActiveServiceDTOImpl#getService <em>Service</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.ActiveServiceDTOImpl#getMethod <em>Method</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.ActiveServiceDTOImpl#getStartTime <em>Start Time</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.ActiveServiceDTOImpl#getStacktrace <em>Stacktrace</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.ActiveServiceDTOImpl#getUserId <em>User Id</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.ActiveServiceDTOImpl#getThreadId <em>Thread Id</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.ActiveServiceDTOImpl#getServiceId <em>Service Id</em>}</li>
 * </ul>
 * </p>
 */
public class ActiveServiceDTOImpl extends EObjectImpl implements ActiveServiceDTO {
	/**
	 * The default value of the '{@link #getService() <em>Service</em>}' attribute.
	 * @see #getService()
	 */
	protected static final String SERVICE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getService() <em>Service</em>}' attribute.
	 * @see #getService()
	 */
	protected String service = SERVICE_EDEFAULT;

	/**
	 * The default value of the '{@link #getMethod() <em>Method</em>}' attribute.
	 * @see #getMethod()
	 */
	protected static final String METHOD_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getMethod() <em>Method</em>}' attribute.
	 * @see #getMethod()
	 */
	protected String method = METHOD_EDEFAULT;

	/**
	 * The default value of the '{@link #getStartTime() <em>Start Time</em>}' attribute.
	 * @see #getStartTime()
	 */
	protected static final long START_TIME_EDEFAULT = 0L;

	/**
	 * The cached value of the '{@link #getStartTime() <em>Start Time</em>}' attribute.
	 * @see #getStartTime()
	 */
	protected long startTime = START_TIME_EDEFAULT;

	/**
	 * This is true if the Start Time attribute has been set.
	 */
	protected static final int START_TIME_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #getStacktrace() <em>Stacktrace</em>}' attribute.
	 * @see #getStacktrace()
	 */
	protected static final String STACKTRACE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getStacktrace() <em>Stacktrace</em>}' attribute.
	 * @see #getStacktrace()
	 */
	protected String stacktrace = STACKTRACE_EDEFAULT;

	/**
	 * The default value of the '{@link #getUserId() <em>User Id</em>}' attribute.
	 * @see #getUserId()
	 */
	protected static final String USER_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getUserId() <em>User Id</em>}' attribute.
	 * @see #getUserId()
	 */
	protected String userId = USER_ID_EDEFAULT;

	/**
	 * The default value of the '{@link #getThreadId() <em>Thread Id</em>}' attribute.
	 * @see #getThreadId()
	 */
	protected static final long THREAD_ID_EDEFAULT = 0L;

	/**
	 * The cached value of the '{@link #getThreadId() <em>Thread Id</em>}' attribute.
	 * @see #getThreadId()
	 */
	protected long threadId = THREAD_ID_EDEFAULT;

	/**
	 * The default value of the '{@link #getServiceId() <em>Service Id</em>}' attribute.
	 * @see #getServiceId()
	 */
	protected static final UUID SERVICE_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getServiceId() <em>Service Id</em>}' attribute.
	 * @see #getServiceId()
	 */
	protected UUID serviceId = SERVICE_ID_EDEFAULT;

	/**
	 * The default value of the '{@link #getThreadName() <em>Thread Name</em>}' attribute.
	 * @see #getThreadName()
	 */
	protected static final String THREAD_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getThreadName() <em>Thread Name</em>}' attribute.
	 * @see #getThreadName()
	 */
	protected String threadName = THREAD_NAME_EDEFAULT;

	/**
	 * The default value of the '{@link #getUserName() <em>User Name</em>}' attribute.
	 * @see #getUserName()
	 */
	protected static final String USER_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getUserName() <em>User Name</em>}' attribute.
	 * @see #getUserName()
	 */
	protected String userName = USER_NAME_EDEFAULT;

	/**
	 * The default value of the '{@link #getItemId() <em>Item Id</em>}' attribute.
	 * @see #getItemId()
	 */
	protected static final String ITEM_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getItemId() <em>Item Id</em>}' attribute.
	 * @see #getItemId()
	 */
	protected String itemId = ITEM_ID_EDEFAULT;

	/**
	 * The default value of the '{@link #getScenarioID() <em>Scenario ID</em>}' attribute.
	 * @see #getScenarioID()
	 */
	protected static final String SCENARIO_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getScenarioID() <em>Scenario ID</em>}' attribute.
	 * @see #getScenarioID()
	 */
	protected String scenarioID = SCENARIO_ID_EDEFAULT;

	/**
	 * The default value of the '{@link #getScenarioName() <em>Scenario Name</em>}' attribute.
	 * @see #getScenarioName()
	 */
	protected static final String SCENARIO_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getScenarioName() <em>Scenario Name</em>}' attribute.
	 * @see #getScenarioName()
	 */
	protected String scenarioName = SCENARIO_NAME_EDEFAULT;

	/**
	 * Bit set recording which attributes have been explicitly set.
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * This is true if the Service attribute has been set.
	 */
	protected static final int SERVICE_ESETFLAG = 1 << 0;

	/**
	 * This is true if the Method attribute has been set.
	 */
	protected static final int METHOD_ESETFLAG = 1 << 1;

	/**
	 * This is true if the Stacktrace attribute has been set.
	 */
	protected static final int STACKTRACE_ESETFLAG = 1 << 3;

	/**
	 * This is true if the User Id attribute has been set.
	 */
	protected static final int USER_ID_ESETFLAG = 1 << 4;

	/**
	 * This is true if the Thread Id attribute has been set.
	 */
	protected static final int THREAD_ID_ESETFLAG = 1 << 5;

	/**
	 * This is true if the Service Id attribute has been set.
	 */
	protected static final int SERVICE_ID_ESETFLAG = 1 << 6;

	/**
	 * This is true if the Thread Name attribute has been set.
	 */
	protected static final int THREAD_NAME_ESETFLAG = 1 << 7;

	/**
	 * This is true if the User Name attribute has been set.
	 */
	protected static final int USER_NAME_ESETFLAG = 1 << 8;

	/**
	 * This is true if the Item Id attribute has been set.
	 */
	protected static final int ITEM_ID_ESETFLAG = 1 << 9;

	/**
	 * This is true if the Scenario ID attribute has been set.
	 */
	protected static final int SCENARIO_ID_ESETFLAG = 1 << 10;

	/**
	 * This is true if the Scenario Name attribute has been set.
	 */
	protected static final int SCENARIO_NAME_ESETFLAG = 1 << 11;

	/**
	 * Instances are created through the package factory rather than directly, so the constructor
	 * stays protected; every attribute starts at its default value with no set flag raised.
	 */
	protected ActiveServiceDTOImpl() {
		super();
	}

	/**
	 * Feature IDs 0 to 6 used in the notifications and reflective switches below follow the order
	 * of this class's features; if that order changes, every literal index here must change with
	 * it.
	 */
	protected EClass eStaticClass() {
		return DtoPackage.Literals.ACTIVE_SERVICE_DTO;
	}

	public String getService() {
		return service;
	}

	/**
	 * The value is stored before the flag is raised, and the notification carries true as its last
	 * argument only when the attribute was unset before, so listeners can tell a first set from a
	 * plain change.
	 */
	public void setService(String newService) {
		String oldService = service;
		service = newService;
		// The old flag must be read before the bit is set, otherwise the "was unset" part of the
		// notification would always be false.
		boolean oldServiceESet = (ALL_FLAGS & SERVICE_ESETFLAG) != 0;
		ALL_FLAGS |= SERVICE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 0, oldService, service, !oldServiceESet));
	}

	/**
	 * Unsetting restores the default and clears the flag; the notification reports whether the
	 * attribute had been set, so unsetting an already unset attribute still fires, with false.
	 */
	public void unsetService() {
		String oldService = service;
		boolean oldServiceESet = (ALL_FLAGS & SERVICE_ESETFLAG) != 0;
		service = SERVICE_EDEFAULT;
		ALL_FLAGS &= ~SERVICE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 0, oldService, SERVICE_EDEFAULT, oldServiceESet));
	}

	/**
	 * Set state comes from the flag, not the value: setService(null) leaves the value equal to the
	 * default but still reports true here.
	 */
	public boolean isSetService() {
		return (ALL_FLAGS & SERVICE_ESETFLAG) != 0;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String newMethod) {
		String oldMethod = method;
		method = newMethod;
		boolean oldMethodESet = (ALL_FLAGS & METHOD_ESETFLAG) != 0;
		ALL_FLAGS |= METHOD_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 1, oldMethod, method, !oldMethodESet));
	}

	public void unsetMethod() {
		String oldMethod = method;
		boolean oldMethodESet = (ALL_FLAGS & METHOD_ESETFLAG) != 0;
		method = METHOD_EDEFAULT;
		ALL_FLAGS &= ~METHOD_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 1, oldMethod, METHOD_EDEFAULT, oldMethodESet));
	}

	public boolean isSetMethod() {
		return (ALL_FLAGS & METHOD_ESETFLAG) != 0;
	}

	/**
	 * Zero is both the default and a legal value, so only isSetStartTime() tells an explicit 0
	 * apart from an untouched attribute.
	 */
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long newStartTime) {
		long oldStartTime = startTime;
		startTime = newStartTime;
		boolean oldStartTimeESet = (ALL_FLAGS & START_TIME_ESETFLAG) != 0;
		// The start time flag is bit 2 (value 4), after service (1) and method (2); all seven
		// flags fit in the low 7 bits of ALL_FLAGS, giving 127 when everything is set.
		ALL_FLAGS |= START_TIME_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 2, oldStartTime, startTime, !oldStartTimeESet));
	}

	public void unsetStartTime() {
		long oldStartTime = startTime;
		boolean oldStartTimeESet = (ALL_FLAGS & START_TIME_ESETFLAG) != 0;
		startTime = START_TIME_EDEFAULT;
		ALL_FLAGS &= ~START_TIME_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 2, oldStartTime, START_TIME_EDEFAULT, oldStartTimeESet));
	}

	public boolean isSetStartTime() {
		return (ALL_FLAGS & START_TIME_ESETFLAG) != 0;
	}

	public String getStacktrace() {
		return stacktrace;
	}

	public void setStacktrace(String newStacktrace) {
		String oldStacktrace = stacktrace;
		stacktrace = newStacktrace;
		boolean oldStacktraceESet = (ALL_FLAGS & STACKTRACE_ESETFLAG) != 0;
		ALL_FLAGS |= STACKTRACE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 3, oldStacktrace, stacktrace, !oldStacktraceESet));
	}

	public void unsetStacktrace() {
		String oldStacktrace = stacktrace;
		boolean oldStacktraceESet = (ALL_FLAGS & STACKTRACE_ESETFLAG) != 0;
		stacktrace = STACKTRACE_EDEFAULT;
		ALL_FLAGS &= ~STACKTRACE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 3, oldStacktrace, STACKTRACE_EDEFAULT, oldStacktraceESet));
	}

	public boolean isSetStacktrace() {
		return (ALL_FLAGS & STACKTRACE_ESETFLAG) != 0;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String newUserId) {
		String oldUserId = userId;
		userId = newUserId;
		boolean oldUserIdESet = (ALL_FLAGS & USER_ID_ESETFLAG) != 0;
		ALL_FLAGS |= USER_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 4, oldUserId, userId, !oldUserIdESet));
	}

	public void unsetUserId() {
		String oldUserId = userId;
		boolean oldUserIdESet = (ALL_FLAGS & USER_ID_ESETFLAG) != 0;
		userId = USER_ID_EDEFAULT;
		ALL_FLAGS &= ~USER_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 4, oldUserId, USER_ID_EDEFAULT, oldUserIdESet));
	}

	public boolean isSetUserId() {
		return (ALL_FLAGS & USER_ID_ESETFLAG) != 0;
	}

	/**
	 * As with the start time, a thread id of 0 cannot be told from the default without
	 * isSetThreadId().
	 */
	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long newThreadId) {
		long oldThreadId = threadId;
		threadId = newThreadId;
		boolean oldThreadIdESet = (ALL_FLAGS & THREAD_ID_ESETFLAG) != 0;
		ALL_FLAGS |= THREAD_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 5, oldThreadId, threadId, !oldThreadIdESet));
	}

	public void unsetThreadId() {
		long oldThreadId = threadId;
		boolean oldThreadIdESet = (ALL_FLAGS & THREAD_ID_ESETFLAG) != 0;
		threadId = THREAD_ID_EDEFAULT;
		ALL_FLAGS &= ~THREAD_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 5, oldThreadId, THREAD_ID_EDEFAULT, oldThreadIdESet));
	}

	public boolean isSetThreadId() {
		return (ALL_FLAGS & THREAD_ID_ESETFLAG) != 0;
	}

	public UUID getServiceId() {
		return serviceId;
	}

	public void setServiceId(UUID newServiceId) {
		UUID oldServiceId = serviceId;
		serviceId = newServiceId;
		boolean oldServiceIdESet = (ALL_FLAGS & SERVICE_ID_ESETFLAG) != 0;
		ALL_FLAGS |= SERVICE_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 6, oldServiceId, serviceId, !oldServiceIdESet));
	}

	public void unsetServiceId() {
		UUID oldServiceId = serviceId;
		boolean oldServiceIdESet = (ALL_FLAGS & SERVICE_ID_ESETFLAG) != 0;
		serviceId = SERVICE_ID_EDEFAULT;
		ALL_FLAGS &= ~SERVICE_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 6, oldServiceId, SERVICE_ID_EDEFAULT, oldServiceIdESet));
	}

	public boolean isSetServiceId() {
		return (ALL_FLAGS & SERVICE_ID_ESETFLAG) != 0;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String newThreadName) {
		String oldThreadName = threadName;
		threadName = newThreadName;
		boolean oldThreadNameESet = (ALL_FLAGS & THREAD_NAME_ESETFLAG) != 0;
		ALL_FLAGS |= THREAD_NAME_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 7, oldThreadName, threadName, !oldThreadNameESet));
	}

	public void unsetThreadName() {
		String oldThreadName = threadName;
		boolean oldThreadNameESet = (ALL_FLAGS & THREAD_NAME_ESETFLAG) != 0;
		threadName = THREAD_NAME_EDEFAULT;
		ALL_FLAGS &= ~THREAD_NAME_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 7, oldThreadName, THREAD_NAME_EDEFAULT, oldThreadNameESet));
	}

	public boolean isSetThreadName() {
		return (ALL_FLAGS & THREAD_NAME_ESETFLAG) != 0;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String newUserName) {
		String oldUserName = userName;
		userName = newUserName;
		boolean oldUserNameESet = (ALL_FLAGS & USER_NAME_ESETFLAG) != 0;
		ALL_FLAGS |= USER_NAME_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 8, oldUserName, userName, !oldUserNameESet));
	}

	public void unsetUserName() {
		String oldUserName = userName;
		boolean oldUserNameESet = (ALL_FLAGS & USER_NAME_ESETFLAG) != 0;
		userName = USER_NAME_EDEFAULT;
		ALL_FLAGS &= ~USER_NAME_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 8, oldUserName, USER_NAME_EDEFAULT, oldUserNameESet));
	}

	public boolean isSetUserName() {
		return (ALL_FLAGS & USER_NAME_ESETFLAG) != 0;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String newItemId) {
		String oldItemId = itemId;
		itemId = newItemId;
		boolean oldItemIdESet = (ALL_FLAGS & ITEM_ID_ESETFLAG) != 0;
		ALL_FLAGS |= ITEM_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 9, oldItemId, itemId, !oldItemIdESet));
	}

	public void unsetItemId() {
		String oldItemId = itemId;
		boolean oldItemIdESet = (ALL_FLAGS & ITEM_ID_ESETFLAG) != 0;
		itemId = ITEM_ID_EDEFAULT;
		ALL_FLAGS &= ~ITEM_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 9, oldItemId, ITEM_ID_EDEFAULT, oldItemIdESet));
	}

	public boolean isSetItemId() {
		return (ALL_FLAGS & ITEM_ID_ESETFLAG) != 0;
	}

	public String getScenarioID() {
		return scenarioID;
	}

	public void setScenarioID(String newScenarioID) {
		String oldScenarioID = scenarioID;
		scenarioID = newScenarioID;
		boolean oldScenarioIDESet = (ALL_FLAGS & SCENARIO_ID_ESETFLAG) != 0;
		ALL_FLAGS |= SCENARIO_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 10, oldScenarioID, scenarioID, !oldScenarioIDESet));
	}

	public void unsetScenarioID() {
		String oldScenarioID = scenarioID;
		boolean oldScenarioIDESet = (ALL_FLAGS & SCENARIO_ID_ESETFLAG) != 0;
		scenarioID = SCENARIO_ID_EDEFAULT;
		ALL_FLAGS &= ~SCENARIO_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 10, oldScenarioID, SCENARIO_ID_EDEFAULT, oldScenarioIDESet));
	}

	public boolean isSetScenarioID() {
		return (ALL_FLAGS & SCENARIO_ID_ESETFLAG) != 0;
	}

	public String getScenarioName() {
		return scenarioName;
	}

	public void setScenarioName(String newScenarioName) {
		String oldScenarioName = scenarioName;
		scenarioName = newScenarioName;
		boolean oldScenarioNameESet = (ALL_FLAGS & SCENARIO_NAME_ESETFLAG) != 0;
		ALL_FLAGS |= SCENARIO_NAME_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 11, oldScenarioName, scenarioName, !oldScenarioNameESet));
	}

	public void unsetScenarioName() {
		String oldScenarioName = scenarioName;
		boolean oldScenarioNameESet = (ALL_FLAGS & SCENARIO_NAME_ESETFLAG) != 0;
		scenarioName = SCENARIO_NAME_EDEFAULT;
		ALL_FLAGS &= ~SCENARIO_NAME_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 11, oldScenarioName, SCENARIO_NAME_EDEFAULT, oldScenarioNameESet));
	}

	public boolean isSetScenarioName() {
		return (ALL_FLAGS & SCENARIO_NAME_ESETFLAG) != 0;
	}

	/**
	 * Long attributes are boxed on the way out, so reflective callers receive a Long, never a
	 * primitive; IDs outside 0 to 6 fall through to the superclass.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getService();
			case 1:
				return getMethod();
			case 2:
				return new Long(getStartTime());
			case 3:
				return getStacktrace();
			case 4:
				return getUserId();
			case 5:
				return new Long(getThreadId());
			case 6:
				return getServiceId();
			case 7:
				return getThreadName();
			case 8:
				return getUserName();
			case 9:
				return getItemId();
			case 10:
				return getScenarioID();
			case 11:
				return getScenarioName();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * The two long features expect a Long; passing null there throws NullPointerException when
	 * unboxing, while the string features accept null and still count as set.
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				setService((String)newValue);
				return;
			case 1:
				setMethod((String)newValue);
				return;
			case 2:
				setStartTime(((Long)newValue).longValue());
				return;
			case 3:
				setStacktrace((String)newValue);
				return;
			case 4:
				setUserId((String)newValue);
				return;
			case 5:
				setThreadId(((Long)newValue).longValue());
				return;
			case 6:
				setServiceId((UUID)newValue);
				return;
			case 7:
				setThreadName((String)newValue);
				return;
			case 8:
				setUserName((String)newValue);
				return;
			case 9:
				setItemId((String)newValue);
				return;
			case 10:
				setScenarioID((String)newValue);
				return;
			case 11:
				setScenarioName((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * A reflective unset goes through the same methods as the typed API, so flags and
	 * notifications stay consistent whichever path is used.
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				unsetService();
				return;
			case 1:
				unsetMethod();
				return;
			case 2:
				unsetStartTime();
				return;
			case 3:
				unsetStacktrace();
				return;
			case 4:
				unsetUserId();
				return;
			case 5:
				unsetThreadId();
				return;
			case 6:
				unsetServiceId();
				return;
			case 7:
				unsetThreadName();
				return;
			case 8:
				unsetUserName();
				return;
			case 9:
				unsetItemId();
				return;
			case 10:
				unsetScenarioID();
				return;
			case 11:
				unsetScenarioName();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				return isSetService();
			case 1:
				return isSetMethod();
			case 2:
				return isSetStartTime();
			case 3:
				return isSetStacktrace();
			case 4:
				return isSetUserId();
			case 5:
				return isSetThreadId();
			case 6:
				return isSetServiceId();
			case 7:
				return isSetThreadName();
			case 8:
				return isSetUserName();
			case 9:
				return isSetItemId();
			case 10:
				return isSetScenarioID();
			case 11:
				return isSetScenarioName();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * Proxies print only the superclass form because their attribute values are not loaded;
	 * otherwise each attribute prints as "<unset>" when its flag is clear, even if the field holds
	 * a value.
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (service: ");
		if ((ALL_FLAGS & SERVICE_ESETFLAG) != 0) result.append(service); else result.append("<unset>");
		result.append(", method: ");
		if ((ALL_FLAGS & METHOD_ESETFLAG) != 0) result.append(method); else result.append("<unset>");
		result.append(", startTime: ");
		if ((ALL_FLAGS & START_TIME_ESETFLAG) != 0) result.append(startTime); else result.append("<unset>");
		result.append(", stacktrace: ");
		if ((ALL_FLAGS & STACKTRACE_ESETFLAG) != 0) result.append(stacktrace); else result.append("<unset>");
		result.append(", userId: ");
		if ((ALL_FLAGS & USER_ID_ESETFLAG) != 0) result.append(userId); else result.append("<unset>");
		result.append(", threadId: ");
		if ((ALL_FLAGS & THREAD_ID_ESETFLAG) != 0) result.append(threadId); else result.append("<unset>");
		result.append(", serviceId: ");
		if ((ALL_FLAGS & SERVICE_ID_ESETFLAG) != 0) result.append(serviceId); else result.append("<unset>");
		result.append(", threadName: ");
		if ((ALL_FLAGS & THREAD_NAME_ESETFLAG) != 0) result.append(threadName); else result.append("<unset>");
		result.append(", userName: ");
		if ((ALL_FLAGS & USER_NAME_ESETFLAG) != 0) result.append(userName); else result.append("<unset>");
		result.append(", itemId: ");
		if ((ALL_FLAGS & ITEM_ID_ESETFLAG) != 0) result.append(itemId); else result.append("<unset>");
		result.append(", scenarioID: ");
		if ((ALL_FLAGS & SCENARIO_ID_ESETFLAG) != 0) result.append(scenarioID); else result.append("<unset>");
		result.append(", scenarioName: ");
		if ((ALL_FLAGS & SCENARIO_NAME_ESETFLAG) != 0) result.append(scenarioName); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

} //ActiveServiceDTOImpl
