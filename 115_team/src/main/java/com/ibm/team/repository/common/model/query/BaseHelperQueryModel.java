package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IUUIDField;

/**
 * The query model of '<em><b>Helper</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseHelperQueryModel {
	public IUUIDField internalId();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface HelperQueryModel extends BaseHelperQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyHelperQueryModel extends BaseHelperQueryModel, IManyItemQueryModel {
	}
}
