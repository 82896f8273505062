package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.DataQueryPageQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>DataQueryPage</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseDataQueryPageQueryModel extends BaseQueryPageQueryModel {

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface DataQueryPageQueryModel extends BaseDataQueryPageQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyDataQueryPageQueryModel extends BaseDataQueryPageQueryModel, IManyItemQueryModel {
	}
}
