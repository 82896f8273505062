package com.ibm.team.projectmove.internal.projectmovedto;

import com.ibm.team.projectmove.internal.projectmove.ProjectMoveEndPoint;
import com.ibm.team.projectmove.internal.projectmove.ProjectMovePhase;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveState;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Helper;
import java.util.List;

/**
 * A representation of the model object '<em><b>ProjectMoveStatusDTO</b></em>'.
 * @generated
 */
public interface ProjectMoveStatusDTO extends Helper {
	/**
	 * Returns the value of the '<em><b>Id</b></em>' attribute.
	 * @generated
	 */
	int getId();

	/**
	 * Sets the value of the '{@link #getId() <em>Id</em>}' attribute.
	 * @generated
	 */
	void setId(int value);

	/**
	 * @generated
	 */
	void unsetId();

	/**
	 * @generated
	 */
	boolean isSetId();

	/**
	 * Returns the value of the '<em><b>StatusItemId</b></em>' attribute.
	 * @generated
	 */
	UUID getStatusItemId();

	/**
	 * Sets the value of the '{@link #getStatusItemId() <em>StatusItemId</em>}' attribute.
	 * @generated
	 */
	void setStatusItemId(UUID value);

	/**
	 * @generated
	 */
	void unsetStatusItemId();

	/**
	 * @generated
	 */
	boolean isSetStatusItemId();

	/**
	 * Returns the value of the '<em><b>State</b></em>' attribute.
	 * @generated
	 */
	ProjectMoveState getState();

	/**
	 * Sets the value of the '{@link #getState() <em>State</em>}' attribute.
	 * @generated
	 */
	void setState(ProjectMoveState value);

	/**
	 * @generated
	 */
	void unsetState();

	/**
	 * @generated
	 */
	boolean isSetState();

	/**
	 * Returns the value of the '<em><b>SourceRepository</b></em>' attribute.
	 * @generated
	 */
	String getSourceRepository();

	/**
	 * Sets the value of the '{@link #getSourceRepository() <em>SourceRepository</em>}' attribute.
	 * @generated
	 */
	void setSourceRepository(String value);

	/**
	 * @generated
	 */
	void unsetSourceRepository();

	/**
	 * @generated
	 */
	boolean isSetSourceRepository();

	/**
	 * Returns the value of the '<em><b>TargetRepository</b></em>' attribute.
	 * @generated
	 */
	String getTargetRepository();

	/**
	 * Sets the value of the '{@link #getTargetRepository() <em>TargetRepository</em>}' attribute.
	 * @generated
	 */
	void setTargetRepository(String value);

	/**
	 * @generated
	 */
	void unsetTargetRepository();

	/**
	 * @generated
	 */
	boolean isSetTargetRepository();

	/**
	 * Returns the value of the '<em><b>EndPoint</b></em>' attribute.
	 * @generated
	 */
	ProjectMoveEndPoint getEndPoint();

	/**
	 * Sets the value of the '{@link #getEndPoint() <em>EndPoint</em>}' attribute.
	 * @generated
	 */
	void setEndPoint(ProjectMoveEndPoint value);

	/**
	 * @generated
	 */
	void unsetEndPoint();

	/**
	 * @generated
	 */
	boolean isSetEndPoint();

	/**
	 * Returns the value of the '<em><b>ProjectAreasMoved</b></em>' reference.
	 * @generated
	 */
	List getProjectAreasMoved();

	/**
	 * @generated
	 */
	void unsetProjectAreasMoved();

	/**
	 * @generated
	 */
	boolean isSetProjectAreasMoved();

	/**
	 * Returns the value of the '<em><b>Phase</b></em>' attribute.
	 * @generated
	 */
	ProjectMovePhase getPhase();

	/**
	 * Sets the value of the '{@link #getPhase() <em>Phase</em>}' attribute.
	 * @generated
	 */
	void setPhase(ProjectMovePhase value);

	/**
	 * @generated
	 */
	void unsetPhase();

	/**
	 * @generated
	 */
	boolean isSetPhase();

	/**
	 * Returns the value of the '<em><b>StackTrace</b></em>' attribute.
	 * @generated
	 */
	String getStackTrace();

	/**
	 * Sets the value of the '{@link #getStackTrace() <em>StackTrace</em>}' attribute.
	 * @generated
	 */
	void setStackTrace(String value);

	/**
	 * @generated
	 */
	void unsetStackTrace();

	/**
	 * @generated
	 */
	boolean isSetStackTrace();

	/**
	 * Returns the value of the '<em><b>Type</b></em>' attribute.
	 * @generated
	 */
	ProjectMoveType getType();

	/**
	 * Sets the value of the '{@link #getType() <em>Type</em>}' attribute.
	 * @generated
	 */
	void setType(ProjectMoveType value);

	/**
	 * @generated
	 */
	void unsetType();

	/**
	 * @generated
	 */
	boolean isSetType();
} // ProjectMoveStatusDTO
