package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.CounterFacetDTOQueryModelImpl;

/**
 * The query model of '<em><b>CounterFacetDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseCounterFacetDTOQueryModel {
	public IStringField name();
	public INumericField count();
	public INumericField min();
	public INumericField max();
	public INumericField stdv();
	public INumericField total();
	public IEnumField counterType();
	public INumericField average();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface CounterFacetDTOQueryModel extends BaseCounterFacetDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyCounterFacetDTOQueryModel extends BaseCounterFacetDTOQueryModel, IManyItemQueryModel {
	}
}
