package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.service.internal.dto.query.impl.CountersInfoDTOQueryModelImpl;

/**
 * The query model of '<em><b>CountersInfoDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseCountersInfoDTOQueryModel {
	public BaseCounterGroupDTOQueryModel.ManyCounterGroupDTOQueryModel groups();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface CountersInfoDTOQueryModel extends BaseCountersInfoDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyCountersInfoDTOQueryModel extends BaseCountersInfoDTOQueryModel, IManyItemQueryModel {
	}
}
