package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

/**
 * A representation of the model object '<em><b>JPIMapping</b></em>'.
 * @generated
 */
public interface JPIMapping extends SimpleItem, JPIMappingHandle {
	/**
	 * The item type of this class.
	 * @generated NOT
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getJPIMapping().getName(), RepositoryPackage.eNS_URI);

	/**
	 * Returns the value of the '<em><b>Url</b></em>' attribute.
	 * @generated
	 */
	String getUrl();

	/**
	 * Sets the value of the '{@link #getUrl() <em>Url</em>}' attribute.
	 * @generated
	 */
	void setUrl(String value);

	/**
	 * @generated
	 */
	void unsetUrl();

	/**
	 * @generated
	 */
	boolean isSetUrl();

	/**
	 * Returns the value of the '<em><b>Jpi</b></em>' attribute.
	 * @generated
	 */
	String getJpi();

	/**
	 * Sets the value of the '{@link #getJpi() <em>Jpi</em>}' attribute.
	 * @generated
	 */
	void setJpi(String value);

	/**
	 * @generated
	 */
	void unsetJpi();

	/**
	 * @generated
	 */
	boolean isSetJpi();

	/**
	 * Returns the value of the '<em><b>MappingEventId</b></em>' attribute.
	 * @generated
	 */
	UUID getMappingEventId();

	/**
	 * Sets the value of the '{@link #getMappingEventId() <em>MappingEventId</em>}' attribute.
	 * @generated
	 */
	void setMappingEventId(UUID value);

	/**
	 * @generated
	 */
	void unsetMappingEventId();

	/**
	 * @generated
	 */
	boolean isSetMappingEventId();
} // JPIMapping
