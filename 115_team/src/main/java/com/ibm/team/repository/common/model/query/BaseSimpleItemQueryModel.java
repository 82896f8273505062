package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>SimpleItem</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseSimpleItemQueryModel extends BaseManagedItemQueryModel {

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface SimpleItemQueryModel extends BaseSimpleItemQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManySimpleItemQueryModel extends BaseSimpleItemQueryModel, IManyItemQueryModel {
	}
}
