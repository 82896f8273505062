package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;

/**
 * A representation of the model object '<em><b>DeliveredChange</b></em>'.
 * @generated
 */
public interface DeliveredChange extends SimpleItem, DeliveredChangeHandle {
	/**
	 * Returns the value of the '<em><b>CreationTime</b></em>' attribute.
	 * @generated
	 */
	Timestamp getCreationTime();

	/**
	 * Sets the value of the '{@link #getCreationTime() <em>CreationTime</em>}' attribute.
	 * @generated
	 */
	void setCreationTime(Timestamp value);

	/**
	 * @generated
	 */
	void unsetCreationTime();

	/**
	 * @generated
	 */
	boolean isSetCreationTime();

	/**
	 * Returns the value of the '<em><b>TargetStream</b></em>' reference.
	 * @generated
	 */
	IConfigurationHandle getTargetStream();

	/**
	 * Sets the value of the '{@link #getTargetStream() <em>TargetStream</em>}' reference.
	 * @generated
	 */
	void setTargetStream(IConfigurationHandle value);

	/**
	 * @generated
	 */
	void unsetTargetStream();

	/**
	 * @generated
	 */
	boolean isSetTargetStream();

	/**
	 * Returns the value of the '<em><b>ChangeSet</b></em>' reference.
	 * @generated
	 */
	IChangeSetHandle getChangeSet();

	/**
	 * Sets the value of the '{@link #getChangeSet() <em>ChangeSet</em>}' reference.
	 * @generated
	 */
	void setChangeSet(IChangeSetHandle value);

	/**
	 * @generated
	 */
	void unsetChangeSet();

	/**
	 * @generated
	 */
	boolean isSetChangeSet();
} // DeliveredChange
