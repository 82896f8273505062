package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.service.vvc.model.IChangeSet;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;
import java.util.List;

/**
 * A representation of the model object '<em><b>ChangeSet</b></em>'.
 * @generated
 */
public interface ChangeSet extends SimpleItem, ChangeSetHandle, IChangeSet {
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
	 * Returns the value of the '<em><b>State</b></em>' attribute.
	 * @generated
	 */
	ChangeSetState getState();

	/**
	 * Sets the value of the '{@link #getState() <em>State</em>}' attribute.
	 * @generated
	 */
	void setState(ChangeSetState value);

	/**
	 * @generated
	 */
	void unsetState();

	/**
	 * @generated
	 */
	boolean isSetState();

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
	 * Returns the value of the '<em><b>ParentStream</b></em>' reference.
	 * @generated
	 */
	IConfigurationHandle getParentStream();

	/**
	 * Sets the value of the '{@link #getParentStream() <em>ParentStream</em>}' reference.
	 * @generated
	 */
	void setParentStream(IConfigurationHandle value);

	/**
	 * @generated
	 */
	void unsetParentStream();

	/**
	 * @generated
	 */
	boolean isSetParentStream();

	/**
	 * Returns the value of the '<em><b>Dependents</b></em>' reference.
	 * @generated
	 */
	List getDependents();

	/**
	 * @generated
	 */
	void unsetDependents();

	/**
	 * @generated
	 */
	boolean isSetDependents();

	/**
	 * Returns the value of the '<em><b>MergedFrom</b></em>' reference.
	 * @generated
	 */
	List getMergedFrom();

	/**
	 * @generated
	 */
	void unsetMergedFrom();

	/**
	 * @generated
	 */
	boolean isSetMergedFrom();

	/**
	 * Returns the value of the '<em><b>UserCreated</b></em>' attribute.
	 * @generated
	 */
	boolean isUserCreated();

	/**
	 * Sets the value of the '{@link #isUserCreated() <em>UserCreated</em>}' attribute.
	 * @generated
	 */
	void setUserCreated(boolean value);

	/**
	 * @generated
	 */
	void unsetUserCreated();

	/**
	 * @generated
	 */
	boolean isSetUserCreated();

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
	 * Returns the value of the '<em><b>DependenciesComputed</b></em>' attribute.
	 * @generated
	 */
	boolean isDependenciesComputed();

	/**
	 * Sets the value of the '{@link #isDependenciesComputed() <em>DependenciesComputed</em>}' attribute.
	 * @generated
	 */
	void setDependenciesComputed(boolean value);

	/**
	 * @generated
	 */
	void unsetDependenciesComputed();

	/**
	 * @generated
	 */
	boolean isSetDependenciesComputed();

	/**
	 * Returns the value of the '<em><b>Configuration</b></em>' reference.
	 * @generated
	 */
	IConfigurationHandle getConfiguration();

	/**
	 * Sets the value of the '{@link #getConfiguration() <em>Configuration</em>}' reference.
	 * @generated
	 */
	void setConfiguration(IConfigurationHandle value);

	/**
	 * @generated
	 */
	void unsetConfiguration();

	/**
	 * @generated
	 */
	boolean isSetConfiguration();
} // ChangeSet
