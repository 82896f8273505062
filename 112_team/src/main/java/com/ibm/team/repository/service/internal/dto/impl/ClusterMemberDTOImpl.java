package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.ClusterMemberDTO;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Cluster Member DTO</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.ClusterMemberDTOImpl#getNodeId <em>Node Id</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.ClusterMemberDTOImpl#getNodeURL <em>Node URL</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.ClusterMemberDTOImpl#getLastHeartbeat <em>Last Heartbeat</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.ClusterMemberDTOImpl#getNodeStatus <em>Node Status</em>}</li>
 * </ul>
 * </p>
 */
public class ClusterMemberDTOImpl extends EObjectImpl implements ClusterMemberDTO {
	/**
	 * The default value of the '{@link #getNodeId() <em>Node Id</em>}' attribute.
	 * @see #getNodeId()
	 */
	protected static final String NODE_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getNodeId() <em>Node Id</em>}' attribute.
	 * @see #getNodeId()
	 */
	protected String nodeId = NODE_ID_EDEFAULT;

	/**
	 * The default value of the '{@link #getNodeURL() <em>Node URL</em>}' attribute.
	 * @see #getNodeURL()
	 */
	protected static final String NODE_URL_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getNodeURL() <em>Node URL</em>}' attribute.
	 * @see #getNodeURL()
	 */
	protected String nodeURL = NODE_URL_EDEFAULT;

	/**
	 * The default value of the '{@link #getLastHeartbeat() <em>Last Heartbeat</em>}' attribute.
	 * @see #getLastHeartbeat()
	 */
	protected static final long LAST_HEARTBEAT_EDEFAULT = 0L;

	/**
	 * The cached value of the '{@link #getLastHeartbeat() <em>Last Heartbeat</em>}' attribute.
	 * @see #getLastHeartbeat()
	 */
	protected long lastHeartbeat = LAST_HEARTBEAT_EDEFAULT;

	/**
	 * The default value of the '{@link #getNodeStatus() <em>Node Status</em>}' attribute.
	 * @see #getNodeStatus()
	 */
	protected static final int NODE_STATUS_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getNodeStatus() <em>Node Status</em>}' attribute.
	 * @see #getNodeStatus()
	 */
	protected int nodeStatus = NODE_STATUS_EDEFAULT;

	/**
	 * Bit set recording which attributes have been explicitly set.
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * This is true if the Node Id attribute has been set.
	 */
	protected static final int NODE_ID_ESETFLAG = 1 << 0;

	/**
	 * This is true if the Node URL attribute has been set.
	 */
	protected static final int NODE_URL_ESETFLAG = 1 << 1;

	/**
	 * This is true if the Last Heartbeat attribute has been set.
	 */
	protected static final int LAST_HEARTBEAT_ESETFLAG = 1 << 2;

	/**
	 * This is true if the Node Status attribute has been set.
	 */
	protected static final int NODE_STATUS_ESETFLAG = 1 << 3;

	protected ClusterMemberDTOImpl() {
		super();
	}

	protected EClass eStaticClass() {
		return DtoPackage.Literals.CLUSTER_MEMBER_DTO;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String newNodeId) {
		String oldNodeId = nodeId;
		nodeId = newNodeId;
		// The previous set flag is read before the bit is raised, so the notification can report
		// whether this call moved Node Id from unset to set. Setting null still counts as set.
		boolean oldNodeIdESet = (ALL_FLAGS & NODE_ID_ESETFLAG) != 0;
		ALL_FLAGS |= NODE_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 0, oldNodeId, nodeId, !oldNodeIdESet));
	}

	public void unsetNodeId() {
		String oldNodeId = nodeId;
		// The flag is captured before it is cleared so the UNSET notification shows whether
		// anything was set. The notification is still sent when the attribute was already unset.
		boolean oldNodeIdESet = (ALL_FLAGS & NODE_ID_ESETFLAG) != 0;
		nodeId = NODE_ID_EDEFAULT;
		ALL_FLAGS &= ~NODE_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 0, oldNodeId, NODE_ID_EDEFAULT, oldNodeIdESet));
	}

	public boolean isSetNodeId() {
		return (ALL_FLAGS & NODE_ID_ESETFLAG) != 0;
	}

	public String getNodeURL() {
		return nodeURL;
	}

	public void setNodeURL(String newNodeURL) {
		String oldNodeURL = nodeURL;
		nodeURL = newNodeURL;
		boolean oldNodeURLESet = (ALL_FLAGS & NODE_URL_ESETFLAG) != 0;
		ALL_FLAGS |= NODE_URL_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 1, oldNodeURL, nodeURL, !oldNodeURLESet));
	}

	public void unsetNodeURL() {
		String oldNodeURL = nodeURL;
		boolean oldNodeURLESet = (ALL_FLAGS & NODE_URL_ESETFLAG) != 0;
		nodeURL = NODE_URL_EDEFAULT;
		ALL_FLAGS &= ~NODE_URL_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 1, oldNodeURL, NODE_URL_EDEFAULT, oldNodeURLESet));
	}

	public boolean isSetNodeURL() {
		return (ALL_FLAGS & NODE_URL_ESETFLAG) != 0;
	}

	public long getLastHeartbeat() {
		return lastHeartbeat;
	}

	public void setLastHeartbeat(long newLastHeartbeat) {
		long oldLastHeartbeat = lastHeartbeat;
		lastHeartbeat = newLastHeartbeat;
		boolean oldLastHeartbeatESet = (ALL_FLAGS & LAST_HEARTBEAT_ESETFLAG) != 0;
		ALL_FLAGS |= LAST_HEARTBEAT_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 2, oldLastHeartbeat, lastHeartbeat, !oldLastHeartbeatESet));
	}

	public void unsetLastHeartbeat() {
		long oldLastHeartbeat = lastHeartbeat;
		boolean oldLastHeartbeatESet = (ALL_FLAGS & LAST_HEARTBEAT_ESETFLAG) != 0;
		lastHeartbeat = LAST_HEARTBEAT_EDEFAULT;
		ALL_FLAGS &= ~LAST_HEARTBEAT_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 2, oldLastHeartbeat, LAST_HEARTBEAT_EDEFAULT, oldLastHeartbeatESet));
	}

	public boolean isSetLastHeartbeat() {
		return (ALL_FLAGS & LAST_HEARTBEAT_ESETFLAG) != 0;
	}

	public int getNodeStatus() {
		return nodeStatus;
	}

	/**
	 * Setting 0 still raises NODE_STATUS_ESETFLAG (value 8), so isSetNodeStatus() becomes true
	 * even though the value equals NODE_STATUS_EDEFAULT. Only the flag tells an explicit 0 from an
	 * untouched field.
	 */
	public void setNodeStatus(int newNodeStatus) {
		int oldNodeStatus = nodeStatus;
		nodeStatus = newNodeStatus;
		boolean oldNodeStatusESet = (ALL_FLAGS & NODE_STATUS_ESETFLAG) != 0;
		ALL_FLAGS |= NODE_STATUS_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 3, oldNodeStatus, nodeStatus, !oldNodeStatusESet));
	}

	public void unsetNodeStatus() {
		int oldNodeStatus = nodeStatus;
		boolean oldNodeStatusESet = (ALL_FLAGS & NODE_STATUS_ESETFLAG) != 0;
		nodeStatus = NODE_STATUS_EDEFAULT;
		ALL_FLAGS &= ~NODE_STATUS_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 3, oldNodeStatus, NODE_STATUS_EDEFAULT, oldNodeStatusESet));
	}

	public boolean isSetNodeStatus() {
		return (ALL_FLAGS & NODE_STATUS_ESETFLAG) != 0;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		// Feature IDs 0 to 3 are used directly, with no offset, and follow the order nodeId,
		// nodeURL, lastHeartbeat, nodeStatus. eSet, eUnset, eIsSet and the notifications in the
		// setters use the same numbers, so all of them must change together. IDs outside 0 to 3 go
		// to the superclass.
		switch (featureID) {
			case 0:
				return getNodeId();
			case 1:
				return getNodeURL();
			case 2:
				// Primitive attributes are returned boxed, because the reflective API works with
				// Object.
				return new Long(getLastHeartbeat());
			case 3:
				return new Integer(getNodeStatus());
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		// Reflective set goes through the typed setters, so the set flag and notifications behave
		// exactly as with direct calls.
		switch (featureID) {
			case 0:
				setNodeId((String)newValue);
				return;
			case 1:
				setNodeURL((String)newValue);
				return;
			case 2:
				// A null value fails on unboxing, and a value of the wrong type fails the cast.
				// Neither case changes the value or the set flag.
				setLastHeartbeat(((Long)newValue).longValue());
				return;
			case 3:
				setNodeStatus(((Integer)newValue).intValue());
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		// Reflective unset restores the default value and clears the flag, the same as calling the
		// typed unset methods.
		switch (featureID) {
			case 0:
				unsetNodeId();
				return;
			case 1:
				unsetNodeURL();
				return;
			case 2:
				unsetLastHeartbeat();
				return;
			case 3:
				unsetNodeStatus();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				return isSetNodeId();
			case 1:
				return isSetNodeURL();
			case 2:
				return isSetLastHeartbeat();
			case 3:
				return isSetNodeStatus();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// A proxy prints only the base form, without attribute values.
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (nodeId: ");
		// Unset attributes print as "<unset>" instead of their default. For example, an untouched
		// nodeStatus shows "<unset>", while an explicit setNodeStatus(0) shows "0".
		if ((ALL_FLAGS & NODE_ID_ESETFLAG) != 0) result.append(nodeId); else result.append("<unset>");
		result.append(", nodeURL: ");
		if ((ALL_FLAGS & NODE_URL_ESETFLAG) != 0) result.append(nodeURL); else result.append("<unset>");
		result.append(", lastHeartbeat: ");
		if ((ALL_FLAGS & LAST_HEARTBEAT_ESETFLAG) != 0) result.append(lastHeartbeat); else result.append("<unset>");
		result.append(", nodeStatus: ");
		if ((ALL_FLAGS & NODE_STATUS_ESETFLAG) != 0) result.append(nodeStatus); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

} //ClusterMemberDTOImpl
