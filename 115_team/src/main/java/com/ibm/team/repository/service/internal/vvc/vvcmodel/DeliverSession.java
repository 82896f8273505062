package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;
import java.util.List;

/**
 * A representation of the model object '<em><b>DeliverSession</b></em>'.
 * @generated
 */
public interface DeliverSession extends SimpleItem, DeliverSessionHandle {
	/**
	 * Returns the value of the '<em><b>State</b></em>' attribute.
	 * @generated
	 */
	DeliverSessionState getState();

	/**
	 * Sets the value of the '{@link #getState() <em>State</em>}' attribute.
	 * @generated
	 */
	void setState(DeliverSessionState value);

	/**
	 * @generated
	 */
	void unsetState();

	/**
	 * @generated
	 */
	boolean isSetState();

	/**
	 * Returns the value of the '<em><b>Source</b></em>' reference.
	 * @generated
	 */
	IConfigurationHandle getSource();

	/**
	 * Sets the value of the '{@link #getSource() <em>Source</em>}' reference.
	 * @generated
	 */
	void setSource(IConfigurationHandle value);

	/**
	 * @generated
	 */
	void unsetSource();

	/**
	 * @generated
	 */
	boolean isSetSource();

	/**
	 * Returns the value of the '<em><b>SelectedChangeSets</b></em>' reference.
	 * @generated
	 */
	List getSelectedChangeSets();

	/**
	 * @generated
	 */
	void unsetSelectedChangeSets();

	/**
	 * @generated
	 */
	boolean isSetSelectedChangeSets();

	/**
	 * Returns the value of the '<em><b>Target</b></em>' reference.
	 * @generated
	 */
	IConfigurationHandle getTarget();

	/**
	 * Sets the value of the '{@link #getTarget() <em>Target</em>}' reference.
	 * @generated
	 */
	void setTarget(IConfigurationHandle value);

	/**
	 * @generated
	 */
	void unsetTarget();

	/**
	 * @generated
	 */
	boolean isSetTarget();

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
	 * Returns the value of the '<em><b>Creator</b></em>' reference.
	 * @generated
	 */
	IContributorHandle getCreator();

	/**
	 * Sets the value of the '{@link #getCreator() <em>Creator</em>}' reference.
	 * @generated
	 */
	void setCreator(IContributorHandle value);

	/**
	 * @generated
	 */
	void unsetCreator();

	/**
	 * @generated
	 */
	boolean isSetCreator();

	/**
	 * Returns the value of the '<em><b>Type</b></em>' attribute.
	 * @generated
	 */
	DeliverOperationType getType();

	/**
	 * Sets the value of the '{@link #getType() <em>Type</em>}' attribute.
	 * @generated
	 */
	void setType(DeliverOperationType value);

	/**
	 * @generated
	 */
	void unsetType();

	/**
	 * @generated
	 */
	boolean isSetType();

	/**
	 * Returns the value of the '<em><b>ChangeId</b></em>' attribute.
	 * @generated
	 */
	String getChangeId();

	/**
	 * Sets the value of the '{@link #getChangeId() <em>ChangeId</em>}' attribute.
	 * @generated
	 */
	void setChangeId(String value);

	/**
	 * @generated
	 */
	void unsetChangeId();

	/**
	 * @generated
	 */
	boolean isSetChangeId();

	/**
	 * Returns the value of the '<em><b>Title</b></em>' attribute.
	 * @generated
	 */
	String getTitle();

	/**
	 * Sets the value of the '{@link #getTitle() <em>Title</em>}' attribute.
	 * @generated
	 */
	void setTitle(String value);

	/**
	 * @generated
	 */
	void unsetTitle();

	/**
	 * @generated
	 */
	boolean isSetTitle();

	/**
	 * Returns the value of the '<em><b>TargetChangeSet</b></em>' reference.
	 * @generated
	 */
	IChangeSetHandle getTargetChangeSet();

	/**
	 * Sets the value of the '{@link #getTargetChangeSet() <em>TargetChangeSet</em>}' reference.
	 * @generated
	 */
	void setTargetChangeSet(IChangeSetHandle value);

	/**
	 * @generated
	 */
	void unsetTargetChangeSet();

	/**
	 * @generated
	 */
	boolean isSetTargetChangeSet();
} // DeliverSession
