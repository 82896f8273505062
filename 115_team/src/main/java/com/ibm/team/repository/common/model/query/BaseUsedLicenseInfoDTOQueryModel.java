package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.UsedLicenseInfoDTOQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>UsedLicenseInfoDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseUsedLicenseInfoDTOQueryModel extends BaseHelperQueryModel {

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface UsedLicenseInfoDTOQueryModel extends BaseUsedLicenseInfoDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyUsedLicenseInfoDTOQueryModel extends BaseUsedLicenseInfoDTOQueryModel, IManyItemQueryModel {
	}
}
