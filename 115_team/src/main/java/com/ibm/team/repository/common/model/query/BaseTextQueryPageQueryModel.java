package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.TextQueryPageQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>TextQueryPage</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseTextQueryPageQueryModel extends BaseQueryPageQueryModel {
	public BaseScoredQueryModel.ManyScoredQueryModel scoredResults();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface TextQueryPageQueryModel extends BaseTextQueryPageQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyTextQueryPageQueryModel extends BaseTextQueryPageQueryModel, IManyItemQueryModel {
	}
}
