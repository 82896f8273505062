package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.FetchUserDTOQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>FetchUserDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseFetchUserDTOQueryModel extends BaseHelperQueryModel {

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface FetchUserDTOQueryModel extends BaseFetchUserDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyFetchUserDTOQueryModel extends BaseFetchUserDTOQueryModel, IManyItemQueryModel {
	}
}
