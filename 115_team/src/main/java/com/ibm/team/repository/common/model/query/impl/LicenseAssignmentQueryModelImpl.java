package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.model.query.BaseLicenseAssignmentQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>LicenseAssignment</b></em>'.
 * @generated
 */
public class LicenseAssignmentQueryModelImpl extends SimpleItemQueryModelImpl implements BaseLicenseAssignmentQueryModel.ManyLicenseAssignmentQueryModel, BaseLicenseAssignmentQueryModel.LicenseAssignmentQueryModel {


	/**
	 * @generated
	 */
	public LicenseAssignmentQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("LicenseAssignment", "com.ibm.team.repository"); //$NON-NLS-1$ //$NON-NLS-2$
	}


	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}
