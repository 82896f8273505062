package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ExternalUserQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>ExternalUser</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseExternalUserQueryModel extends BaseHelperQueryModel {
	public BaseExternalUserStatusQueryModel.ExternalUserStatusQueryModel status();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ExternalUserQueryModel extends BaseExternalUserQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyExternalUserQueryModel extends BaseExternalUserQueryModel, IManyItemQueryModel {
	}
}
