package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.LicenseAssignmentQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>LicenseAssignment</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseLicenseAssignmentQueryModel extends BaseSimpleItemQueryModel {

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface LicenseAssignmentQueryModel extends BaseLicenseAssignmentQueryModel, ISingleItemQueryModel {
		BaseLicenseAssignmentQueryModel.LicenseAssignmentQueryModel ROOT = new LicenseAssignmentQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyLicenseAssignmentQueryModel extends BaseLicenseAssignmentQueryModel, IManyItemQueryModel {
	}
}
