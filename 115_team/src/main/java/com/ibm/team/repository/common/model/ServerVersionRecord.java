package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItemType;

/**
 * A representation of the model object '<em><b>ServerVersionRecord</b></em>'.
 * @generated
 */
public interface ServerVersionRecord extends SimpleItem, ServerVersionRecordHandle {
	/**
	 * The item type of this class.
	 * @generated NOT
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getServerVersionRecord().getName(), RepositoryPackage.eNS_URI);

	/**
	 * Returns the value of the '<em><b>VerticalId</b></em>' attribute.
	 * @generated
	 */
	String getVerticalId();

	/**
	 * Sets the value of the '{@link #getVerticalId() <em>VerticalId</em>}' attribute.
	 * @generated
	 */
	void setVerticalId(String value);

	/**
	 * @generated
	 */
	void unsetVerticalId();

	/**
	 * @generated
	 */
	boolean isSetVerticalId();

	/**
	 * Returns the value of the '<em><b>VerticalVersion</b></em>' attribute.
	 * @generated
	 */
	String getVerticalVersion();

	/**
	 * Sets the value of the '{@link #getVerticalVersion() <em>VerticalVersion</em>}' attribute.
	 * @generated
	 */
	void setVerticalVersion(String value);

	/**
	 * @generated
	 */
	void unsetVerticalVersion();

	/**
	 * @generated
	 */
	boolean isSetVerticalVersion();
} // ServerVersionRecord
