package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import com.ibm.team.repository.common.model.query.BaseLicenseTypeDTOQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.LicenseUploadResultDTOQueryModelImpl;

/**
 * The query model of '<em><b>LicenseUploadResultDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseLicenseUploadResultDTOQueryModel extends BaseHelperQueryModel {
	public IStringField fileName();
	public IStringField keyType();
	public BaseLicenseTypeDTOQueryModel.LicenseTypeDTOQueryModel policy();
	public IStringField agreement();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface LicenseUploadResultDTOQueryModel extends BaseLicenseUploadResultDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyLicenseUploadResultDTOQueryModel extends BaseLicenseUploadResultDTOQueryModel, IManyItemQueryModel {
	}
}
