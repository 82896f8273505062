package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItemType;
import java.util.List;

/**
 * A representation of the model object '<em><b>MappingEvent</b></em>'.
 * @generated
 */
public interface MappingEvent extends SimpleItem, MappingEventHandle {
	/**
	 * The item type of this class.
	 * @generated NOT
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getMappingEvent().getName(), RepositoryPackage.eNS_URI);

	/**
	 * Returns the value of the '<em><b>URLChanges</b></em>' reference.
	 * @generated
	 */
	List getURLChanges();

	/**
	 * @generated
	 */
	void unsetURLChanges();

	/**
	 * @generated
	 */
	boolean isSetURLChanges();

	/**
	 * Returns the value of the '<em><b>AppRenameStatus</b></em>' attribute.
	 * @generated
	 */
	AppRenameStatus getAppRenameStatus();

	/**
	 * Sets the value of the '{@link #getAppRenameStatus() <em>AppRenameStatus</em>}' attribute.
	 * @generated
	 */
	void setAppRenameStatus(AppRenameStatus value);

	/**
	 * @generated
	 */
	void unsetAppRenameStatus();

	/**
	 * @generated
	 */
	boolean isSetAppRenameStatus();
} // MappingEvent
