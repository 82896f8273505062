package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.CounterGroupDTOQueryModelImpl;

/**
 * The query model of '<em><b>CounterGroupDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseCounterGroupDTOQueryModel {
	public IStringField name();
	public BaseCounterDTOQueryModel.ManyCounterDTOQueryModel counters();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface CounterGroupDTOQueryModel extends BaseCounterGroupDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyCounterGroupDTOQueryModel extends BaseCounterGroupDTOQueryModel, IManyItemQueryModel {
	}
}
