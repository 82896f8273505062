package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.ServerRenameState;
import com.ibm.team.repository.service.internal.dto.StatusCode;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.ServerRenameStatusDTO;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Server Rename Status DTO</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.ServerRenameStatusDTOImpl#getName <em>Name</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.ServerRenameStatusDTOImpl#getState <em>State</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.ServerRenameStatusDTOImpl#getPercentComplete <em>Percent Complete</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.ServerRenameStatusDTOImpl#getResult <em>Result</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.ServerRenameStatusDTOImpl#getResultMessage <em>Result Message</em>}</li>
 * </ul>
 * </p>
 */
public class ServerRenameStatusDTOImpl extends EObjectImpl implements ServerRenameStatusDTO {
	/**
	 * The default value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @see #getName()
	 */
	protected static final String NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @see #getName()
	 */
	protected String name = NAME_EDEFAULT;

	/**
	 * The default value of the '{@link #getState() <em>State</em>}' attribute.
	 * @see #getState()
	 */
	protected static final ServerRenameState STATE_EDEFAULT = ServerRenameState.NOT_STARTED_LITERAL;

	/**
	 * The cached value of the '{@link #getState() <em>State</em>}' attribute.
	 * @see #getState()
	 */
	protected ServerRenameState state = STATE_EDEFAULT;

	/**
	 * The default value of the '{@link #getPercentComplete() <em>Percent Complete</em>}' attribute.
	 * @see #getPercentComplete()
	 */
	protected static final int PERCENT_COMPLETE_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getPercentComplete() <em>Percent Complete</em>}' attribute.
	 * @see #getPercentComplete()
	 */
	protected int percentComplete = PERCENT_COMPLETE_EDEFAULT;

	/**
	 * The default value of the '{@link #getResult() <em>Result</em>}' attribute.
	 * @see #getResult()
	 */
	protected static final StatusCode RESULT_EDEFAULT = StatusCode.ERROR_LITERAL;

	/**
	 * The cached value of the '{@link #getResult() <em>Result</em>}' attribute.
	 * @see #getResult()
	 */
	protected StatusCode result = RESULT_EDEFAULT;

	/**
	 * The default value of the '{@link #getResultMessage() <em>Result Message</em>}' attribute.
	 * @see #getResultMessage()
	 */
	protected static final String RESULT_MESSAGE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getResultMessage() <em>Result Message</em>}' attribute.
	 * @see #getResultMessage()
	 */
	protected String resultMessage = RESULT_MESSAGE_EDEFAULT;

	/**
	 * Bit set recording which attributes have been explicitly set.
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * This is true if the Name attribute has been set.
	 */
	protected static final int NAME_ESETFLAG = 1 << 0;

	/**
	 * This is true if the State attribute has been set.
	 */
	protected static final int STATE_ESETFLAG = 1 << 1;

	/**
	 * This is true if the Percent Complete attribute has been set.
	 */
	protected static final int PERCENT_COMPLETE_ESETFLAG = 1 << 2;

	/**
	 * This is true if the Result attribute has been set.
	 */
	protected static final int RESULT_ESETFLAG = 1 << 3;

	/**
	 * This is true if the Result Message attribute has been set.
	 */
	protected static final int RESULT_MESSAGE_ESETFLAG = 1 << 4;

	/**
	 * The constructor is protected, so instances are created through a subclass or from within
	 * this package.
	 */
	protected ServerRenameStatusDTOImpl() {
		super();
	}

	/**
	 * The returned class supplies the feature list that the reflective methods below index into.
	 */
	protected EClass eStaticClass() {
		return DtoPackage.Literals.SERVER_RENAME_STATUS_DTO;
	}

	public String getName() {
		return name;
	}

	/**
	 * Null is stored as given and still marks the attribute as set. isSetName() then returns true
	 * while getName() returns null.
	 */
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		// The old set bit must be read before the flag is raised. Otherwise the notification could
		// not report that this call was the first set.
		boolean oldNameESet = (ALL_FLAGS & NAME_ESETFLAG) != 0;
		ALL_FLAGS |= NAME_ESETFLAG;
		// The last argument is true only when this call moves the attribute from unset to set,
		// which lets listeners tell a first set from a plain value change.
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 0, oldName, name, !oldNameESet));
	}

	public void unsetName() {
		String oldName = name;
		// The flag is read before it is cleared, so the UNSET notification reports whether
		// anything was actually set before.
		boolean oldNameESet = (ALL_FLAGS & NAME_ESETFLAG) != 0;
		name = NAME_EDEFAULT;
		ALL_FLAGS &= ~NAME_ESETFLAG;
		// An UNSET notification always reports the default as the new value, here null.
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 0, oldName, NAME_EDEFAULT, oldNameESet));
	}

	/**
	 * This reports the flag, not the value, so an attribute explicitly set to its default still
	 * counts as set.
	 */
	public boolean isSetName() {
		return (ALL_FLAGS & NAME_ESETFLAG) != 0;
	}

	public ServerRenameState getState() {
		return state;
	}

	/**
	 * A null argument is stored as NOT_STARTED_LITERAL, so state is never null, yet the attribute
	 * still counts as set. A later isSetState() returns true even though the value equals the
	 * default.
	 */
	public void setState(ServerRenameState newState) {
		ServerRenameState oldState = state;
		state = newState == null ? STATE_EDEFAULT : newState;
		boolean oldStateESet = (ALL_FLAGS & STATE_ESETFLAG) != 0;
		ALL_FLAGS |= STATE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 1, oldState, state, !oldStateESet));
	}

	public void unsetState() {
		ServerRenameState oldState = state;
		boolean oldStateESet = (ALL_FLAGS & STATE_ESETFLAG) != 0;
		state = STATE_EDEFAULT;
		ALL_FLAGS &= ~STATE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 1, oldState, STATE_EDEFAULT, oldStateESet));
	}

	public boolean isSetState() {
		return (ALL_FLAGS & STATE_ESETFLAG) != 0;
	}

	public int getPercentComplete() {
		return percentComplete;
	}

	/**
	 * No range check is made, so values outside 0 to 100 are stored as given.
	 */
	public void setPercentComplete(int newPercentComplete) {
		int oldPercentComplete = percentComplete;
		percentComplete = newPercentComplete;
		boolean oldPercentCompleteESet = (ALL_FLAGS & PERCENT_COMPLETE_ESETFLAG) != 0;
		ALL_FLAGS |= PERCENT_COMPLETE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 2, oldPercentComplete, percentComplete, !oldPercentCompleteESet));
	}

	public void unsetPercentComplete() {
		int oldPercentComplete = percentComplete;
		boolean oldPercentCompleteESet = (ALL_FLAGS & PERCENT_COMPLETE_ESETFLAG) != 0;
		percentComplete = PERCENT_COMPLETE_EDEFAULT;
		ALL_FLAGS &= ~PERCENT_COMPLETE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 2, oldPercentComplete, PERCENT_COMPLETE_EDEFAULT, oldPercentCompleteESet));
	}

	public boolean isSetPercentComplete() {
		return (ALL_FLAGS & PERCENT_COMPLETE_ESETFLAG) != 0;
	}

	public StatusCode getResult() {
		return result;
	}

	/**
	 * A null argument is stored as ERROR_LITERAL, so result is never null, and the attribute is
	 * still marked as set.
	 */
	public void setResult(StatusCode newResult) {
		StatusCode oldResult = result;
		result = newResult == null ? RESULT_EDEFAULT : newResult;
		boolean oldResultESet = (ALL_FLAGS & RESULT_ESETFLAG) != 0;
		ALL_FLAGS |= RESULT_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 3, oldResult, result, !oldResultESet));
	}

	public void unsetResult() {
		StatusCode oldResult = result;
		boolean oldResultESet = (ALL_FLAGS & RESULT_ESETFLAG) != 0;
		result = RESULT_EDEFAULT;
		ALL_FLAGS &= ~RESULT_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 3, oldResult, RESULT_EDEFAULT, oldResultESet));
	}

	public boolean isSetResult() {
		return (ALL_FLAGS & RESULT_ESETFLAG) != 0;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public void setResultMessage(String newResultMessage) {
		String oldResultMessage = resultMessage;
		resultMessage = newResultMessage;
		boolean oldResultMessageESet = (ALL_FLAGS & RESULT_MESSAGE_ESETFLAG) != 0;
		ALL_FLAGS |= RESULT_MESSAGE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 4, oldResultMessage, resultMessage, !oldResultMessageESet));
	}

	public void unsetResultMessage() {
		String oldResultMessage = resultMessage;
		boolean oldResultMessageESet = (ALL_FLAGS & RESULT_MESSAGE_ESETFLAG) != 0;
		resultMessage = RESULT_MESSAGE_EDEFAULT;
		ALL_FLAGS &= ~RESULT_MESSAGE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 4, oldResultMessage, RESULT_MESSAGE_EDEFAULT, oldResultMessageESet));
	}

	public boolean isSetResultMessage() {
		return (ALL_FLAGS & RESULT_MESSAGE_ESETFLAG) != 0;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		// Feature IDs 0 to 4 must match the numbers passed in each notification and the feature
		// order of SERVER_RENAME_STATUS_DTO. Any other ID falls through to the superclass.
		switch (featureID) {
			case 0:
				return getName();
			case 1:
				return getState();
			case 2:
				// The primitive is boxed because the reflective API returns Object.
				return new Integer(getPercentComplete());
			case 3:
				return getResult();
			case 4:
				return getResultMessage();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				setName((String)newValue);
				return;
			case 1:
				setState((ServerRenameState)newValue);
				return;
			case 2:
				// A null or non-Integer value throws here, unlike setState and setResult, which
				// map null to their defaults.
				setPercentComplete(((Integer)newValue).intValue());
				return;
			case 3:
				setResult((StatusCode)newValue);
				return;
			case 4:
				setResultMessage((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				unsetName();
				return;
			case 1:
				unsetState();
				return;
			case 2:
				unsetPercentComplete();
				return;
			case 3:
				unsetResult();
				return;
			case 4:
				unsetResultMessage();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				return isSetName();
			case 1:
				return isSetState();
			case 2:
				return isSetPercentComplete();
			case 3:
				return isSetResult();
			case 4:
				return isSetResultMessage();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// A proxy prints only the superclass text, so none of its attribute values are read.
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (name: ");
		// Each unset attribute prints as "<unset>" even if its field holds the default. A set
		// attribute prints its value, which may be null.
		if ((ALL_FLAGS & NAME_ESETFLAG) != 0) result.append(name); else result.append("<unset>");
		result.append(", state: ");
		if ((ALL_FLAGS & STATE_ESETFLAG) != 0) result.append(state); else result.append("<unset>");
		result.append(", percentComplete: ");
		if ((ALL_FLAGS & PERCENT_COMPLETE_ESETFLAG) != 0) result.append(percentComplete); else result.append("<unset>");
		result.append(", result: ");
		if ((ALL_FLAGS & RESULT_ESETFLAG) != 0) result.append(result); else result.append("<unset>");
		result.append(", resultMessage: ");
		if ((ALL_FLAGS & RESULT_MESSAGE_ESETFLAG) != 0) result.append(resultMessage); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

} //ServerRenameStatusDTOImpl
