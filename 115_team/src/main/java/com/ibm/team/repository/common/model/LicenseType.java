package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItemType;

/**
 * A representation of the model object '<em><b>LicenseType</b></em>'.
 * @generated
 */
public interface LicenseType extends SimpleItem, LicenseTypeHandle {
	/**
	 * The item type of this class.
	 * @generated NOT
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getLicenseType().getName(), RepositoryPackage.eNS_URI);
} // LicenseType
