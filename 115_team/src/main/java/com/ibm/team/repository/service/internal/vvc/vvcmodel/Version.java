package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;

/**
 * A representation of the model object '<em><b>Version</b></em>'.
 * @generated
 */
public interface Version extends SimpleItem, VersionHandle {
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

	/**
	 * Returns the value of the '<em><b>Concept</b></em>' attribute.
	 * @generated
	 */
	String getConcept();

	/**
	 * Sets the value of the '{@link #getConcept() <em>Concept</em>}' attribute.
	 * @generated
	 */
	void setConcept(String value);

	/**
	 * @generated
	 */
	void unsetConcept();

	/**
	 * @generated
	 */
	boolean isSetConcept();

	/**
	 * Returns the value of the '<em><b>Version</b></em>' attribute.
	 * @generated
	 */
	String getVersion();

	/**
	 * Sets the value of the '{@link #getVersion() <em>Version</em>}' attribute.
	 * @generated
	 */
	void setVersion(String value);

	/**
	 * @generated
	 */
	void unsetVersion();

	/**
	 * @generated
	 */
	boolean isSetVersion();

	/**
	 * Returns the value of the '<em><b>Storage</b></em>' attribute.
	 * @generated
	 */
	String getStorage();

	/**
	 * Sets the value of the '{@link #getStorage() <em>Storage</em>}' attribute.
	 * @generated
	 */
	void setStorage(String value);

	/**
	 * @generated
	 */
	void unsetStorage();

	/**
	 * @generated
	 */
	boolean isSetStorage();

	/**
	 * Returns the value of the '<em><b>Current</b></em>' attribute.
	 * @generated
	 */
	boolean isCurrent();

	/**
	 * Sets the value of the '{@link #isCurrent() <em>Current</em>}' attribute.
	 * @generated
	 */
	void setCurrent(boolean value);

	/**
	 * @generated
	 */
	void unsetCurrent();

	/**
	 * @generated
	 */
	boolean isSetCurrent();

	/**
	 * Returns the value of the '<em><b>Deleted</b></em>' attribute.
	 * @generated
	 */
	boolean isDeleted();

	/**
	 * Sets the value of the '{@link #isDeleted() <em>Deleted</em>}' attribute.
	 * @generated
	 */
	void setDeleted(boolean value);

	/**
	 * @generated
	 */
	void unsetDeleted();

	/**
	 * @generated
	 */
	boolean isSetDeleted();

	/**
	 * Returns the value of the '<em><b>Unreferenced</b></em>' attribute.
	 * @generated
	 */
	boolean isUnreferenced();

	/**
	 * Sets the value of the '{@link #isUnreferenced() <em>Unreferenced</em>}' attribute.
	 * @generated
	 */
	void setUnreferenced(boolean value);

	/**
	 * @generated
	 */
	void unsetUnreferenced();

	/**
	 * @generated
	 */
	boolean isSetUnreferenced();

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
	 * Returns the value of the '<em><b>PreviousVersion</b></em>' reference.
	 * @generated
	 */
	VersionHandle getPreviousVersion();

	/**
	 * Sets the value of the '{@link #getPreviousVersion() <em>PreviousVersion</em>}' reference.
	 * @generated
	 */
	void setPreviousVersion(VersionHandle value);

	/**
	 * @generated
	 */
	void unsetPreviousVersion();

	/**
	 * @generated
	 */
	boolean isSetPreviousVersion();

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

	/**
	 * Returns the value of the '<em><b>PreviousMergeVersion</b></em>' reference.
	 * @generated
	 */
	VersionHandle getPreviousMergeVersion();

	/**
	 * Sets the value of the '{@link #getPreviousMergeVersion() <em>PreviousMergeVersion</em>}' reference.
	 * @generated
	 */
	void setPreviousMergeVersion(VersionHandle value);

	/**
	 * @generated
	 */
	void unsetPreviousMergeVersion();

	/**
	 * @generated
	 */
	boolean isSetPreviousMergeVersion();

	/**
	 * Returns the value of the '<em><b>CurrentUuid</b></em>' attribute.
	 * @generated
	 */
	String getCurrentUuid();

	/**
	 * Sets the value of the '{@link #getCurrentUuid() <em>CurrentUuid</em>}' attribute.
	 * @generated
	 */
	void setCurrentUuid(String value);

	/**
	 * @generated
	 */
	void unsetCurrentUuid();

	/**
	 * @generated
	 */
	boolean isSetCurrentUuid();

	/**
	 * Sets the current UUID from the current flag: a current version gets the shared current
	 * marker, so (with configuration and concept being unique) the database refuses a second current
	 * version of a concept in a configuration; a version that is not current gets its own item id.
	 * @generated NOT
	 */
	void setCurrentUuid();
} // Version
