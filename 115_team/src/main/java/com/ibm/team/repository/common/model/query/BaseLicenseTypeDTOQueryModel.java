package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.LicenseTypeDTOQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>LicenseTypeDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseLicenseTypeDTOQueryModel extends BaseHelperQueryModel {

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface LicenseTypeDTOQueryModel extends BaseLicenseTypeDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyLicenseTypeDTOQueryModel extends BaseLicenseTypeDTOQueryModel, IManyItemQueryModel {
	}
}
