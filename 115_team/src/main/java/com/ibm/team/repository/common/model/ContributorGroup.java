package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorGroup;
import com.ibm.team.repository.common.IItemType;
import java.util.List;

/**
 * A representation of the model object '<em><b>ContributorGroup</b></em>'.
 * @generated
 */
public interface ContributorGroup extends Auditable, ContributorGroupHandle, IContributorGroup {
	/**
	 * The item type of this class.
	 * @generated NOT
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getContributorGroup().getName(), RepositoryPackage.eNS_URI);

	/**
	 * Returns the value of the '<em><b>InternalName</b></em>' attribute.
	 * @generated
	 */
	String getInternalName();

	/**
	 * Sets the value of the '{@link #getInternalName() <em>InternalName</em>}' attribute.
	 * @generated
	 */
	void setInternalName(String value);

	/**
	 * @generated
	 */
	void unsetInternalName();

	/**
	 * @generated
	 */
	boolean isSetInternalName();

	/**
	 * Returns the value of the '<em><b>Summary</b></em>' attribute.
	 * @generated
	 */
	String getSummary();

	/**
	 * Sets the value of the '{@link #getSummary() <em>Summary</em>}' attribute.
	 * @generated
	 */
	void setSummary(String value);

	/**
	 * @generated
	 */
	void unsetSummary();

	/**
	 * @generated
	 */
	boolean isSetSummary();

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
	 * Returns the value of the '<em><b>Contributors</b></em>' reference.
	 * @generated
	 */
	List getContributors();

	/**
	 * @generated
	 */
	void unsetContributors();

	/**
	 * @generated
	 */
	boolean isSetContributors();
} // ContributorGroup
