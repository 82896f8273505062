package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ExternalUsersDTOQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>ExternalUsersDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseExternalUsersDTOQueryModel extends BaseHelperQueryModel {

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ExternalUsersDTOQueryModel extends BaseExternalUsersDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyExternalUsersDTOQueryModel extends BaseExternalUsersDTOQueryModel, IManyItemQueryModel {
	}
}
