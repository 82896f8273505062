package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;
import java.util.List;

/**
 * A representation of the model object '<em><b>Configuration</b></em>'.
 * @generated
 */
public interface Configuration extends SimpleItem, ConfigurationHandle, IConfiguration {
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
	 * Returns the value of the '<em><b>Parent</b></em>' reference.
	 * @generated
	 */
	IConfigurationHandle getParent();

	/**
	 * Sets the value of the '{@link #getParent() <em>Parent</em>}' reference.
	 * @generated
	 */
	void setParent(IConfigurationHandle value);

	/**
	 * @generated
	 */
	void unsetParent();

	/**
	 * @generated
	 */
	boolean isSetParent();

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
	 * Returns the value of the '<em><b>Type</b></em>' attribute.
	 * @generated
	 */
	ConfigurationType getType();

	/**
	 * Sets the value of the '{@link #getType() <em>Type</em>}' attribute.
	 * @generated
	 */
	void setType(ConfigurationType value);

	/**
	 * @generated
	 */
	void unsetType();

	/**
	 * @generated
	 */
	boolean isSetType();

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
	 * Returns the value of the '<em><b>Context</b></em>' attribute.
	 * @generated
	 */
	UUID getContext();

	/**
	 * Sets the value of the '{@link #getContext() <em>Context</em>}' attribute.
	 * @generated
	 */
	void setContext(UUID value);

	/**
	 * @generated
	 */
	void unsetContext();

	/**
	 * @generated
	 */
	boolean isSetContext();

	/**
	 * Returns the value of the '<em><b>Component</b></em>' reference.
	 * @generated
	 */
	IComponentHandle getComponent();

	/**
	 * Sets the value of the '{@link #getComponent() <em>Component</em>}' reference.
	 * @generated
	 */
	void setComponent(IComponentHandle value);

	/**
	 * @generated
	 */
	void unsetComponent();

	/**
	 * @generated
	 */
	boolean isSetComponent();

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

	/**
	 * Returns the value of the '<em><b>Subconfigurations</b></em>' reference.
	 * @generated
	 */
	List getSubconfigurations();

	/**
	 * @generated
	 */
	void unsetSubconfigurations();

	/**
	 * @generated
	 */
	boolean isSetSubconfigurations();

	/**
	 * Tells whether this is a stream.
	 * @generated NOT
	 */
	boolean isStream();

	/**
	 * Tells whether this is a baseline.
	 * @generated NOT
	 */
	boolean isBaseline();

	/**
	 * Tells whether this is the configuration of a change set, open or not.
	 * @generated NOT
	 */
	boolean isChangeSet();

	/**
	 * Tells whether this is the configuration of a change set that can still change.
	 * @generated NOT
	 */
	boolean isMutableChangeSet();

	/**
	 * Tells whether this is an aggregate stream.
	 * @generated NOT
	 */
	boolean isAggregateStream();

	/**
	 * Tells whether this is an aggregate baseline.
	 * @generated NOT
	 */
	boolean isAggregateBaseline();

	/**
	 * Tells whether this is a baseline or an aggregate baseline.
	 * @generated NOT
	 */
	boolean isBaselineOrAggregateBaseline();

	/**
	 * Tells whether the versions of this configuration can no longer change: baselines and
	 * change sets that are no longer open.
	 * @generated NOT
	 */
	boolean isImmutableConfiguration();

	/**
	 * Returns the handle of the parent configuration, for looking the parent up in the
	 * configuration caches.
	 * @generated NOT
	 */
	ConfigurationHandle getFullParent();
} // Configuration
