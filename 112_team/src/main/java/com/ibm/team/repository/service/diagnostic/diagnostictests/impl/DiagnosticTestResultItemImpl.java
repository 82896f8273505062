package com.ibm.team.repository.service.diagnostic.diagnostictests.impl;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResultHandle;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItemHandle;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnostictestsPackage;

import java.sql.Timestamp;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * Model object for one diagnostic test result; each feature keeps a value plus an "is set" bit in
 * ALL_FLAGS, so a feature explicitly set to its default still counts as set.
 */
public class DiagnosticTestResultItemImpl extends SimpleItemImpl implements DiagnosticTestResultItem
{
	/**
	 * Holds the "is set" bits for this class's features in bits 11 to 18; the lower bits are left
	 * to the superclass's flags.
	 */
	protected int ALL_FLAGS = 0;

	protected static final String TEST_ID_EDEFAULT = null;

	protected String testId = TEST_ID_EDEFAULT;

	protected static final int TEST_ID_ESETFLAG = 1 << 11;

	protected static final String STATUS_EDEFAULT = null;

	protected String status = STATUS_EDEFAULT;

	protected static final int STATUS_ESETFLAG = 1 << 12;

	protected static final String SHORT_STATUS_DESCRIPTION_EDEFAULT = null;

	protected String shortStatusDescription = SHORT_STATUS_DESCRIPTION_EDEFAULT;

	protected static final int SHORT_STATUS_DESCRIPTION_ESETFLAG = 1 << 13;

	protected static final String LONG_STATUS_DESCRIPTION_EDEFAULT = null;

	protected String longStatusDescription = LONG_STATUS_DESCRIPTION_EDEFAULT;

	protected static final int LONG_STATUS_DESCRIPTION_ESETFLAG = 1 << 14;

	protected IContent serviceFileOutput;

	protected static final int SERVICE_FILE_OUTPUT_ESETFLAG = 1 << 15;

	protected static final Timestamp EXECUTION_TIME_EDEFAULT = null;

	protected Timestamp executionTime = EXECUTION_TIME_EDEFAULT;

	protected static final int EXECUTION_TIME_ESETFLAG = 1 << 16;

	protected static final int EXECUTION_DURATION_EDEFAULT = 0;

	protected int executionDuration = EXECUTION_DURATION_EDEFAULT;

	protected static final int EXECUTION_DURATION_ESETFLAG = 1 << 17;

	protected static final String NODE_ID_EDEFAULT = null;

	protected String nodeId = NODE_ID_EDEFAULT;

	protected static final int NODE_ID_ESETFLAG = 1 << 18;

	/**
	 * Maps the local feature numbers 17 to 23 onto the real feature IDs; if TEST_ID's actual ID in
	 * the EClass is 17 this is 0, and if it is 20 every local number shifts up by 3.
	 */
	private static final int EOFFSET_CORRECTION = DiagnostictestsPackage.Literals.DIAGNOSTIC_TEST_RESULT_ITEM
			.getFeatureID(DiagnostictestsPackage.Literals.DIAGNOSTIC_TEST_RESULT_ITEM__TEST_ID)
			- 17;

	protected DiagnosticTestResultItemImpl()
	{
		super();
	}

	@Override
	protected EClass eStaticClass()
	{
		return DiagnostictestsPackage.Literals.DIAGNOSTIC_TEST_RESULT_ITEM;
	}

	/** @generated NOT */
	public String getNodeId()
	{
		return nodeId;
	}

	/** @generated NOT */
	public void setNodeId(String newNodeId)
	{
		String oldNodeId = nodeId;
		nodeId = newNodeId;
		boolean oldNodeIdESet = (ALL_FLAGS & NODE_ID_ESETFLAG) != 0;
		ALL_FLAGS |= NODE_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					24 + EOFFSET_CORRECTION, oldNodeId, nodeId,
					!oldNodeIdESet));
	}

	/** @generated NOT */
	public void unsetNodeId()
	{
		String oldNodeId = nodeId;
		boolean oldNodeIdESet = (ALL_FLAGS & NODE_ID_ESETFLAG) != 0;
		nodeId = NODE_ID_EDEFAULT;
		ALL_FLAGS &= ~NODE_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET,
					24 + EOFFSET_CORRECTION, oldNodeId,
					NODE_ID_EDEFAULT, oldNodeIdESet));
	}

	/** @generated NOT */
	public boolean isSetNodeId()
	{
		return (ALL_FLAGS & NODE_ID_ESETFLAG) != 0;
	}

	public String getTestId()
	{
		return testId;
	}

	public void setTestId(String newTestId)
	{
		// The old value and the old set bit are read before the update so the notification reports
		// the true previous state.
		String oldTestId = testId;
		testId = newTestId;
		boolean oldTestIdESet = (ALL_FLAGS & TEST_ID_ESETFLAG) != 0;
		ALL_FLAGS |= TEST_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					17 + EOFFSET_CORRECTION, oldTestId, testId,
					!oldTestIdESet));
	}

	public void unsetTestId()
	{
		String oldTestId = testId;
		// The set bit is captured before clearing so the UNSET notification says whether the
		// feature had been set.
		boolean oldTestIdESet = (ALL_FLAGS & TEST_ID_ESETFLAG) != 0;
		testId = TEST_ID_EDEFAULT;
		ALL_FLAGS &= ~TEST_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET,
					17 + EOFFSET_CORRECTION, oldTestId,
					TEST_ID_EDEFAULT, oldTestIdESet));
	}

	public boolean isSetTestId()
	{
		if ((ALL_FLAGS & TEST_ID_ESETFLAG) != 0)
			return true;
		else
			return false;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String newStatus)
	{
		String oldStatus = status;
		status = newStatus;
		boolean oldStatusESet = (ALL_FLAGS & STATUS_ESETFLAG) != 0;
		ALL_FLAGS |= STATUS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					18 + EOFFSET_CORRECTION, oldStatus, status,
					!oldStatusESet));
	}

	public void unsetStatus()
	{
		String oldStatus = status;
		boolean oldStatusESet = (ALL_FLAGS & STATUS_ESETFLAG) != 0;
		status = STATUS_EDEFAULT;
		ALL_FLAGS &= ~STATUS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET,
					18 + EOFFSET_CORRECTION, oldStatus,
					STATUS_EDEFAULT, oldStatusESet));
	}

	public boolean isSetStatus()
	{
		if ((ALL_FLAGS & STATUS_ESETFLAG) != 0)
			return true;
		else
			return false;
	}

	public String getShortStatusDescription()
	{
		return shortStatusDescription;
	}

	public void setShortStatusDescription(String newShortStatusDescription)
	{
		String oldShortStatusDescription = shortStatusDescription;
		shortStatusDescription = newShortStatusDescription;
		boolean oldShortStatusDescriptionESet = (ALL_FLAGS & SHORT_STATUS_DESCRIPTION_ESETFLAG) != 0;
		ALL_FLAGS |= SHORT_STATUS_DESCRIPTION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					19 + EOFFSET_CORRECTION,
					oldShortStatusDescription, shortStatusDescription, !oldShortStatusDescriptionESet));
	}

	public void unsetShortStatusDescription()
	{
		String oldShortStatusDescription = shortStatusDescription;
		boolean oldShortStatusDescriptionESet = (ALL_FLAGS & SHORT_STATUS_DESCRIPTION_ESETFLAG) != 0;
		shortStatusDescription = SHORT_STATUS_DESCRIPTION_EDEFAULT;
		ALL_FLAGS &= ~SHORT_STATUS_DESCRIPTION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET,
					19 + EOFFSET_CORRECTION,
					oldShortStatusDescription, SHORT_STATUS_DESCRIPTION_EDEFAULT, oldShortStatusDescriptionESet));
	}

	public boolean isSetShortStatusDescription()
	{
		if ((ALL_FLAGS & SHORT_STATUS_DESCRIPTION_ESETFLAG) != 0)
			return true;
		else
			return false;
	}

	public String getLongStatusDescription()
	{
		return longStatusDescription;
	}

	public void setLongStatusDescription(String newLongStatusDescription)
	{
		String oldLongStatusDescription = longStatusDescription;
		longStatusDescription = newLongStatusDescription;
		boolean oldLongStatusDescriptionESet = (ALL_FLAGS & LONG_STATUS_DESCRIPTION_ESETFLAG) != 0;
		ALL_FLAGS |= LONG_STATUS_DESCRIPTION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					20 + EOFFSET_CORRECTION,
					oldLongStatusDescription, longStatusDescription, !oldLongStatusDescriptionESet));
	}

	public void unsetLongStatusDescription()
	{
		String oldLongStatusDescription = longStatusDescription;
		boolean oldLongStatusDescriptionESet = (ALL_FLAGS & LONG_STATUS_DESCRIPTION_ESETFLAG) != 0;
		longStatusDescription = LONG_STATUS_DESCRIPTION_EDEFAULT;
		ALL_FLAGS &= ~LONG_STATUS_DESCRIPTION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET,
					20 + EOFFSET_CORRECTION,
					oldLongStatusDescription, LONG_STATUS_DESCRIPTION_EDEFAULT, oldLongStatusDescriptionESet));
	}

	public boolean isSetLongStatusDescription()
	{
		if ((ALL_FLAGS & LONG_STATUS_DESCRIPTION_ESETFLAG) != 0)
			return true;
		else
			return false;
	}

	public IContent getServiceFileOutput()
	{
		return serviceFileOutput;
	}

	/**
	 * Assigns the field and sets its bit without touching the inverse side; the notification is
	 * appended to msgs so the caller can dispatch everything in one batch.
	 */
	public NotificationChain basicSetServiceFileOutput(IContent newServiceFileOutput, NotificationChain msgs)
	{
		IContent oldServiceFileOutput = serviceFileOutput;
		serviceFileOutput = newServiceFileOutput;
		boolean oldServiceFileOutputESet = (ALL_FLAGS & SERVICE_FILE_OUTPUT_ESETFLAG) != 0;
		ALL_FLAGS |= SERVICE_FILE_OUTPUT_ESETFLAG;
		if (eNotificationRequired())
		{
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET,
					21 + EOFFSET_CORRECTION,
					oldServiceFileOutput, newServiceFileOutput, !oldServiceFileOutputESet);
			// With no existing chain the notification itself starts the chain.
			if (msgs == null)
				msgs = notification;
			else
				msgs.add(notification);
		}
		return msgs;
	}

	public void setServiceFileOutput(IContent newServiceFileOutput)
	{
		// A different reference means the old content must be detached and the new one attached on
		// the inverse side before the field changes.
		if (newServiceFileOutput != serviceFileOutput)
		{
			NotificationChain msgs = null;
			if (serviceFileOutput != null)
				msgs = ((InternalEObject) serviceFileOutput).eInverseRemove(this, EOPPOSITE_FEATURE_BASE
						- 21
						- EOFFSET_CORRECTION, null, msgs);
			if (newServiceFileOutput != null)
				msgs = ((InternalEObject) newServiceFileOutput).eInverseAdd(this, EOPPOSITE_FEATURE_BASE
						- 21
						- EOFFSET_CORRECTION, null, msgs);
			// The field is updated only after both inverse calls, and all queued notifications go
			// out together in one dispatch.
			msgs = basicSetServiceFileOutput(newServiceFileOutput, msgs);
			if (msgs != null)
				msgs.dispatch();
		}
		else
		{
			// Setting the same reference again only marks the feature as set, and notifies with
			// equal old and new values so an unset-to-set change is still reported.
			boolean oldServiceFileOutputESet = (ALL_FLAGS & SERVICE_FILE_OUTPUT_ESETFLAG) != 0;
			ALL_FLAGS |= SERVICE_FILE_OUTPUT_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET,
						21 + EOFFSET_CORRECTION,
						newServiceFileOutput, newServiceFileOutput, !oldServiceFileOutputESet));
		}
	}

	/**
	 * Clears the field to null and its set bit without touching the inverse side; used both by
	 * unsetServiceFileOutput and by eInverseRemove when the other end lets go.
	 */
	public NotificationChain basicUnsetServiceFileOutput(NotificationChain msgs)
	{
		IContent oldServiceFileOutput = serviceFileOutput;
		serviceFileOutput = null;
		boolean oldServiceFileOutputESet = (ALL_FLAGS & SERVICE_FILE_OUTPUT_ESETFLAG) != 0;
		ALL_FLAGS &= ~SERVICE_FILE_OUTPUT_ESETFLAG;
		if (eNotificationRequired())
		{
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET,
					21 + EOFFSET_CORRECTION,
					oldServiceFileOutput, null, oldServiceFileOutputESet);
			if (msgs == null)
				msgs = notification;
			else
				msgs.add(notification);
		}
		return msgs;
	}

	public void unsetServiceFileOutput()
	{
		// Only a non-null content needs its inverse side detached; with null there is nothing to
		// remove, and only the set bit is cleared.
		if (serviceFileOutput != null)
		{
			NotificationChain msgs = null;
			msgs = ((InternalEObject) serviceFileOutput).eInverseRemove(this, EOPPOSITE_FEATURE_BASE
					- 21 - EOFFSET_CORRECTION,
					null, msgs);
			msgs = basicUnsetServiceFileOutput(msgs);
			if (msgs != null)
				msgs.dispatch();
		}
		else
		{
			boolean oldServiceFileOutputESet = (ALL_FLAGS & SERVICE_FILE_OUTPUT_ESETFLAG) != 0;
			ALL_FLAGS &= ~SERVICE_FILE_OUTPUT_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET,
						21 + EOFFSET_CORRECTION,
						null, null, oldServiceFileOutputESet));
		}
	}

	public boolean isSetServiceFileOutput()
	{
		if ((ALL_FLAGS & SERVICE_FILE_OUTPUT_ESETFLAG) != 0)
			return true;
		else
			return false;
	}

	public Timestamp getExecutionTime()
	{
		return executionTime;
	}

	public void setExecutionTime(Timestamp newExecutionTime)
	{
		Timestamp oldExecutionTime = executionTime;
		executionTime = newExecutionTime;
		boolean oldExecutionTimeESet = (ALL_FLAGS & EXECUTION_TIME_ESETFLAG) != 0;
		ALL_FLAGS |= EXECUTION_TIME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					22 + EOFFSET_CORRECTION,
					oldExecutionTime, executionTime, !oldExecutionTimeESet));
	}

	public void unsetExecutionTime()
	{
		Timestamp oldExecutionTime = executionTime;
		boolean oldExecutionTimeESet = (ALL_FLAGS & EXECUTION_TIME_ESETFLAG) != 0;
		executionTime = EXECUTION_TIME_EDEFAULT;
		ALL_FLAGS &= ~EXECUTION_TIME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET,
					22 + EOFFSET_CORRECTION,
					oldExecutionTime, EXECUTION_TIME_EDEFAULT, oldExecutionTimeESet));
	}

	public boolean isSetExecutionTime()
	{
		if ((ALL_FLAGS & EXECUTION_TIME_ESETFLAG) != 0)
			return true;
		else
			return false;
	}

	public int getExecutionDuration()
	{
		return executionDuration;
	}

	public void setExecutionDuration(int newExecutionDuration)
	{
		int oldExecutionDuration = executionDuration;
		executionDuration = newExecutionDuration;
		boolean oldExecutionDurationESet = (ALL_FLAGS & EXECUTION_DURATION_ESETFLAG) != 0;
		ALL_FLAGS |= EXECUTION_DURATION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET,
					23 + EOFFSET_CORRECTION,
					oldExecutionDuration, executionDuration, !oldExecutionDurationESet));
	}

	public void unsetExecutionDuration()
	{
		int oldExecutionDuration = executionDuration;
		boolean oldExecutionDurationESet = (ALL_FLAGS & EXECUTION_DURATION_ESETFLAG) != 0;
		executionDuration = EXECUTION_DURATION_EDEFAULT;
		ALL_FLAGS &= ~EXECUTION_DURATION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET,
					23 + EOFFSET_CORRECTION,
					oldExecutionDuration, EXECUTION_DURATION_EDEFAULT, oldExecutionDurationESet));
	}

	public boolean isSetExecutionDuration()
	{
		if ((ALL_FLAGS & EXECUTION_DURATION_ESETFLAG) != 0)
			return true;
		else
			return false;
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs)
	{
		// Feature IDs are shifted back to local numbers so the cases match whatever
		// EOFFSET_CORRECTION is; any other ID goes to the superclass.
		switch (featureID - EOFFSET_CORRECTION)
		{
		// The content side is dropping this object, so only the local reference is cleared;
		// calling unsetServiceFileOutput here would send the removal back to the other end.
		case 21:
			return basicUnsetServiceFileOutput(msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType)
	{
		switch (featureID - EOFFSET_CORRECTION)
		{
		case 17:
			return getTestId();
		case 18:
			return getStatus();
		case 19:
			return getShortStatusDescription();
		case 20:
			return getLongStatusDescription();
		case 21:
			return getServiceFileOutput();
		case 22:
			return getExecutionTime();
		case 23:
			// The int is boxed because eGet returns Object.
			return new Integer(getExecutionDuration());
		case 24:
			return getNodeId();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue)
	{
		switch (featureID - EOFFSET_CORRECTION)
		{
		case 17:
			setTestId((String) newValue);
			return;
		case 18:
			setStatus((String) newValue);
			return;
		case 19:
			setShortStatusDescription((String) newValue);
			return;
		case 20:
			setLongStatusDescription((String) newValue);
			return;
		case 21:
			setServiceFileOutput((IContent) newValue);
			return;
		case 22:
			setExecutionTime((Timestamp) newValue);
			return;
		case 23:
			// newValue must be a non-null Integer; null throws NullPointerException and any other
			// type throws ClassCastException.
			setExecutionDuration(((Integer) newValue).intValue());
			return;
		case 24:
			setNodeId((String) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID)
	{
		switch (featureID - EOFFSET_CORRECTION)
		{
		case 17:
			unsetTestId();
			return;
		case 18:
			unsetStatus();
			return;
		case 19:
			unsetShortStatusDescription();
			return;
		case 20:
			unsetLongStatusDescription();
			return;
		case 21:
			unsetServiceFileOutput();
			return;
		case 22:
			unsetExecutionTime();
			return;
		case 23:
			unsetExecutionDuration();
			return;
		case 24:
			unsetNodeId();
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID)
	{
		switch (featureID - EOFFSET_CORRECTION)
		{
		case 17:
			return isSetTestId();
		case 18:
			return isSetStatus();
		case 19:
			return isSetShortStatusDescription();
		case 20:
			return isSetLongStatusDescription();
		case 21:
			return isSetServiceFileOutput();
		case 22:
			return isSetExecutionTime();
		case 23:
			return isSetExecutionDuration();
		case 24:
			return isSetNodeId();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * Maps feature IDs from interfaces this class implements to its own IDs; the three interfaces
	 * with no features of their own always give -1.
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass)
	{
		if (baseClass == IDiagnosticTestResultHandle.class)
		{
			switch (baseFeatureID)
			{
			default:
				return -1;
			}
		}
		if (baseClass == DiagnosticTestResultItemHandle.class)
		{
			switch (baseFeatureID)
			{
			default:
				return -1;
			}
		}
		if (baseClass == IDiagnosticTestResult.class)
		{
			switch (baseFeatureID)
			{
			default:
				return -1;
			}
		}
		if (baseClass == DiagnosticTestResultItem.class)
		{
			// This class's own interface uses the same numbering, so every known ID maps to itself
			// and any other gives -1.
			switch (baseFeatureID - EOFFSET_CORRECTION)
			{
			case 17:
				return 17 + EOFFSET_CORRECTION;
			case 18:
				return 18 + EOFFSET_CORRECTION;
			case 19:
				return 19 + EOFFSET_CORRECTION;
			case 20:
				return 20 + EOFFSET_CORRECTION;
			case 21:
				return 21 + EOFFSET_CORRECTION;
			case 22:
				return 22 + EOFFSET_CORRECTION;
			case 23:
				return 23 + EOFFSET_CORRECTION;
			case 24:
				return 24 + EOFFSET_CORRECTION;
			default:
				return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	@Override
	public String toString()
	{
		// A proxy has no loaded values, so only the superclass text is shown.
		if (eIsProxy())
			return super.toString();

		// Unset features print as "<unset>" rather than their default, keeping an unset feature
		// apart from one set to null or 0; serviceFileOutput is not printed.
		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (testId: ");
		if ((ALL_FLAGS & TEST_ID_ESETFLAG) != 0)
			result.append(testId);
		else
			result.append("<unset>");
		result.append(", status: ");
		if ((ALL_FLAGS & STATUS_ESETFLAG) != 0)
			result.append(status);
		else
			result.append("<unset>");
		result.append(", shortStatusDescription: ");
		if ((ALL_FLAGS & SHORT_STATUS_DESCRIPTION_ESETFLAG) != 0)
			result.append(shortStatusDescription);
		else
			result.append("<unset>");
		result.append(", longStatusDescription: ");
		if ((ALL_FLAGS & LONG_STATUS_DESCRIPTION_ESETFLAG) != 0)
			result.append(longStatusDescription);
		else
			result.append("<unset>");
		result.append(", executionTime: ");
		if ((ALL_FLAGS & EXECUTION_TIME_ESETFLAG) != 0)
			result.append(executionTime);
		else
			result.append("<unset>");
		result.append(", executionDuration: ");
		if ((ALL_FLAGS & EXECUTION_DURATION_ESETFLAG) != 0)
			result.append(executionDuration);
		else
			result.append("<unset>");
		result.append(", nodeId: ");
		if ((ALL_FLAGS & NODE_ID_ESETFLAG) != 0)
			result.append(nodeId);
		else
			result.append("<unset>");
		result.append(')');
		return result.toString();
	}
}
