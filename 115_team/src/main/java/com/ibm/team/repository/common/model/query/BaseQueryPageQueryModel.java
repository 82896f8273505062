package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.QueryPageQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IUUIDField;

/**
 * The query model of '<em><b>QueryPage</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseQueryPageQueryModel extends BaseHelperQueryModel {
	public IUUIDField token();
	public INumericField startPosition();
	public INumericField size();
	public INumericField resultSize();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface QueryPageQueryModel extends BaseQueryPageQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyQueryPageQueryModel extends BaseQueryPageQueryModel, IManyItemQueryModel {
	}
}
