package com.ibm.team.repository.service.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>ClusterMemberDTO</b></em>'.
 * @generated
 */
public interface ClusterMemberDTO extends EObject {
	/**
	 * Returns the value of the '<em><b>NodeId</b></em>' attribute.
	 * @generated
	 */
	String getNodeId();

	/**
	 * Sets the value of the '{@link #getNodeId() <em>NodeId</em>}' attribute.
	 * @generated
	 */
	void setNodeId(String value);

	/**
	 * @generated
	 */
	void unsetNodeId();

	/**
	 * @generated
	 */
	boolean isSetNodeId();

	/**
	 * Returns the value of the '<em><b>NodeURL</b></em>' attribute.
	 * @generated
	 */
	String getNodeURL();

	/**
	 * Sets the value of the '{@link #getNodeURL() <em>NodeURL</em>}' attribute.
	 * @generated
	 */
	void setNodeURL(String value);

	/**
	 * @generated
	 */
	void unsetNodeURL();

	/**
	 * @generated
	 */
	boolean isSetNodeURL();

	/**
	 * Returns the value of the '<em><b>LastHeartbeat</b></em>' attribute.
	 * @generated
	 */
	long getLastHeartbeat();

	/**
	 * Sets the value of the '{@link #getLastHeartbeat() <em>LastHeartbeat</em>}' attribute.
	 * @generated
	 */
	void setLastHeartbeat(long value);

	/**
	 * @generated
	 */
	void unsetLastHeartbeat();

	/**
	 * @generated
	 */
	boolean isSetLastHeartbeat();

	/**
	 * Returns the value of the '<em><b>NodeStatus</b></em>' attribute.
	 * @generated
	 */
	int getNodeStatus();

	/**
	 * Sets the value of the '{@link #getNodeStatus() <em>NodeStatus</em>}' attribute.
	 * @generated
	 */
	void setNodeStatus(int value);

	/**
	 * @generated
	 */
	void unsetNodeStatus();

	/**
	 * @generated
	 */
	boolean isSetNodeStatus();
} // ClusterMemberDTO
