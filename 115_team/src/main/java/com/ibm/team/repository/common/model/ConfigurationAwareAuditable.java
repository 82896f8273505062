package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IConfigurationAwareItem;
import com.ibm.team.repository.common.UUID;

/**
 * A representation of the model object '<em><b>ConfigurationAwareAuditable</b></em>'.
 * @generated
 */
public interface ConfigurationAwareAuditable extends Auditable, ConfigurationAwareAuditableHandle, IConfigurationAwareItem {
	/**
	 * Returns the value of the '<em><b>ChangeSetId</b></em>' attribute.
	 * @generated
	 */
	UUID getChangeSetId();

	/**
	 * Sets the value of the '{@link #getChangeSetId() <em>ChangeSetId</em>}' attribute.
	 * @generated
	 */
	void setChangeSetId(UUID value);

	/**
	 * @generated
	 */
	void unsetChangeSetId();

	/**
	 * @generated
	 */
	boolean isSetChangeSetId();

	/**
	 * Returns the value of the '<em><b>Internal</b></em>' attribute.
	 * @generated
	 */
	boolean isInternal();

	/**
	 * Sets the value of the '{@link #isInternal() <em>Internal</em>}' attribute.
	 * @generated
	 */
	void setInternal(boolean value);

	/**
	 * @generated
	 */
	void unsetInternal();

	/**
	 * @generated
	 */
	boolean isSetInternal();

	/**
	 * Returns the value of the '<em><b>Ignored</b></em>' attribute.
	 * @generated
	 */
	boolean isIgnored();

	/**
	 * Sets the value of the '{@link #isIgnored() <em>Ignored</em>}' attribute.
	 * @generated
	 */
	void setIgnored(boolean value);

	/**
	 * @generated
	 */
	void unsetIgnored();

	/**
	 * @generated
	 */
	boolean isSetIgnored();
} // ConfigurationAwareAuditable
