package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.LicenseTypeQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>LicenseType</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseLicenseTypeQueryModel extends BaseSimpleItemQueryModel {

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface LicenseTypeQueryModel extends BaseLicenseTypeQueryModel, ISingleItemQueryModel {
		BaseLicenseTypeQueryModel.LicenseTypeQueryModel ROOT = new LicenseTypeQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyLicenseTypeQueryModel extends BaseLicenseTypeQueryModel, IManyItemQueryModel {
	}
}
