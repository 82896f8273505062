package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.UnmanagedItemQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>UnmanagedItem</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseUnmanagedItemQueryModel extends BaseItemQueryModel {

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface UnmanagedItemQueryModel extends BaseUnmanagedItemQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyUnmanagedItemQueryModel extends BaseUnmanagedItemQueryModel, IManyItemQueryModel {
	}
}
