package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

/**
 * A representation of the model object '<em><b>Component</b></em>'.
 * @generated
 */
public interface Component extends Auditable, ComponentHandle, IComponent {
	/**
	 * Returns the value of the '<em><b>Id</b></em>' attribute.
	 * @generated
	 */
	String getId();

	/**
	 * Sets the value of the '{@link #getId() <em>Id</em>}' attribute.
	 * @generated
	 */
	void setId(String value);

	/**
	 * @generated
	 */
	void unsetId();

	/**
	 * @generated
	 */
	boolean isSetId();

	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 * @generated
	 */
	String getName();

	/**
	 * Sets the value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 */
	void setName(String value);

	/**
	 * @generated
	 */
	void unsetName();

	/**
	 * @generated
	 */
	boolean isSetName();

	/**
	 * Returns the value of the '<em><b>Description</b></em>' attribute.
	 * @generated
	 */
	String getDescription();

	/**
	 * Sets the value of the '{@link #getDescription() <em>Description</em>}' attribute.
	 * @generated
	 */
	void setDescription(String value);

	/**
	 * @generated
	 */
	void unsetDescription();

	/**
	 * @generated
	 */
	boolean isSetDescription();

	/**
	 * Returns the value of the '<em><b>ProjectAreaId</b></em>' attribute.
	 * @generated
	 */
	UUID getProjectAreaId();

	/**
	 * Sets the value of the '{@link #getProjectAreaId() <em>ProjectAreaId</em>}' attribute.
	 * @generated
	 */
	void setProjectAreaId(UUID value);

	/**
	 * @generated
	 */
	void unsetProjectAreaId();

	/**
	 * @generated
	 */
	boolean isSetProjectAreaId();

	/**
	 * Returns the value of the '<em><b>Archived</b></em>' attribute.
	 * @generated
	 */
	boolean isArchived();

	/**
	 * Sets the value of the '{@link #isArchived() <em>Archived</em>}' attribute.
	 * @generated
	 */
	void setArchived(boolean value);

	/**
	 * @generated
	 */
	void unsetArchived();

	/**
	 * @generated
	 */
	boolean isSetArchived();

	/**
	 * Returns the value of the '<em><b>FirstRootStream</b></em>' reference.
	 * @generated
	 */
	IConfigurationHandle getFirstRootStream();

	/**
	 * Sets the value of the '{@link #getFirstRootStream() <em>FirstRootStream</em>}' reference.
	 * @generated
	 */
	void setFirstRootStream(IConfigurationHandle value);

	/**
	 * @generated
	 */
	void unsetFirstRootStream();

	/**
	 * @generated
	 */
	boolean isSetFirstRootStream();
} // Component
