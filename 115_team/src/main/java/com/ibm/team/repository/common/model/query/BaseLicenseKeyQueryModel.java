package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.LicenseKeyQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>LicenseKey</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseLicenseKeyQueryModel extends BaseSimpleItemQueryModel {

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface LicenseKeyQueryModel extends BaseLicenseKeyQueryModel, ISingleItemQueryModel {
		BaseLicenseKeyQueryModel.LicenseKeyQueryModel ROOT = new LicenseKeyQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyLicenseKeyQueryModel extends BaseLicenseKeyQueryModel, IManyItemQueryModel {
	}
}
