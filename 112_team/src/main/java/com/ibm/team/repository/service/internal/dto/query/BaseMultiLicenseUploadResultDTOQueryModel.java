package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.service.internal.dto.query.impl.MultiLicenseUploadResultDTOQueryModelImpl;

/**
 * The query model of '<em><b>MultiLicenseUploadResultDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseMultiLicenseUploadResultDTOQueryModel extends BaseHelperQueryModel {
	public BaseLicenseUploadResultDTOQueryModel.ManyLicenseUploadResultDTOQueryModel licenses();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface MultiLicenseUploadResultDTOQueryModel extends BaseMultiLicenseUploadResultDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyMultiLicenseUploadResultDTOQueryModel extends BaseMultiLicenseUploadResultDTOQueryModel, IManyItemQueryModel {
	}
}
