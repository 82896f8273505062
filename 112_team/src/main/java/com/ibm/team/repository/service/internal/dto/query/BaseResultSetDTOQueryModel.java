package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.service.internal.dto.query.impl.ResultSetDTOQueryModelImpl;

/**
 * The query model of '<em><b>ResultSetDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseResultSetDTOQueryModel extends BaseHelperQueryModel {
	public INumericField count();
	public BaseRepoItemQueryModel.ManyRepoItemQueryModel elements();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ResultSetDTOQueryModel extends BaseResultSetDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyResultSetDTOQueryModel extends BaseResultSetDTOQueryModel, IManyItemQueryModel {
	}
}
