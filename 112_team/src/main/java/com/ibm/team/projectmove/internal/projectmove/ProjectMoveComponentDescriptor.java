package com.ibm.team.projectmove.internal.projectmove;

import com.ibm.team.projectmove.common.IProjectMoveStatusHandle;
import com.ibm.team.repository.common.model.SimpleItem;

/**
 * A representation of the model object '<em><b>ProjectMoveComponentDescriptor</b></em>'.
 * @generated
 */
public interface ProjectMoveComponentDescriptor extends SimpleItem, ProjectMoveComponentDescriptorHandle {
	/**
	 * Returns the value of the '<em><b>ComponentId</b></em>' attribute.
	 * @generated
	 */
	String getComponentId();

	/**
	 * Sets the value of the '{@link #getComponentId() <em>ComponentId</em>}' attribute.
	 * @generated
	 */
	void setComponentId(String value);

	/**
	 * @generated
	 */
	void unsetComponentId();

	/**
	 * @generated
	 */
	boolean isSetComponentId();

	/**
	 * Returns the value of the '<em><b>ProjectMoveStatus</b></em>' reference.
	 * @generated
	 */
	IProjectMoveStatusHandle getProjectMoveStatus();

	/**
	 * Sets the value of the '{@link #getProjectMoveStatus() <em>ProjectMoveStatus</em>}' reference.
	 * @generated
	 */
	void setProjectMoveStatus(IProjectMoveStatusHandle value);

	/**
	 * @generated
	 */
	void unsetProjectMoveStatus();

	/**
	 * @generated
	 */
	boolean isSetProjectMoveStatus();
} // ProjectMoveComponentDescriptor
