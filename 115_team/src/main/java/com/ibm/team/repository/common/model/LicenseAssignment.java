package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItemType;

/**
 * A representation of the model object '<em><b>LicenseAssignment</b></em>'.
 * @generated
 */
public interface LicenseAssignment extends SimpleItem, LicenseAssignmentHandle {
	/**
	 * The item type of this class.
	 * @generated NOT
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getLicenseAssignment().getName(), RepositoryPackage.eNS_URI);
} // LicenseAssignment
