package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ItemQueryPageQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>ItemQueryPage</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseItemQueryPageQueryModel extends BaseQueryPageQueryModel {
	public BaseItemQueryModel.ManyItemQueryModel itemHandles();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ItemQueryPageQueryModel extends BaseItemQueryPageQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyItemQueryPageQueryModel extends BaseItemQueryPageQueryModel, IManyItemQueryModel {
	}
}
