package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItemType;

/**
 * A representation of the model object '<em><b>LicenseKey</b></em>'.
 * @generated
 */
public interface LicenseKey extends SimpleItem, LicenseKeyHandle {
	/**
	 * The item type of this class.
	 * @generated NOT
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getLicenseKey().getName(), RepositoryPackage.eNS_URI);
} // LicenseKey
