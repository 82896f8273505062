package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ManagedItemQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>ManagedItem</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseManagedItemQueryModel extends BaseItemQueryModel {

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ManagedItemQueryModel extends BaseManagedItemQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyManagedItemQueryModel extends BaseManagedItemQueryModel, IManyItemQueryModel {
	}
}
