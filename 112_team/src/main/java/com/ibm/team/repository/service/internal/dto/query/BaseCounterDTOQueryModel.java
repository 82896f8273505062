package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.CounterDTOQueryModelImpl;

/**
 * The query model of '<em><b>CounterDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseCounterDTOQueryModel {
	public IStringField name();
	public BaseCounterFacetDTOQueryModel.ManyCounterFacetDTOQueryModel facets();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface CounterDTOQueryModel extends BaseCounterDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyCounterDTOQueryModel extends BaseCounterDTOQueryModel, IManyItemQueryModel {
	}
}
