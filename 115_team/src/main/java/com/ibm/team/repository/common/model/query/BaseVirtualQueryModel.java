package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.VirtualQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>Virtual</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseVirtualQueryModel {

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface VirtualQueryModel extends BaseVirtualQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyVirtualQueryModel extends BaseVirtualQueryModel, IManyItemQueryModel {
	}
}
