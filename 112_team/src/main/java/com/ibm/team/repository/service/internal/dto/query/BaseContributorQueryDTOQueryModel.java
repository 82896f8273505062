package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.model.query.BaseVirtualQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.ContributorQueryDTOQueryModelImpl;

/**
 * The query model of '<em><b>ContributorQueryDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseContributorQueryDTOQueryModel extends BaseVirtualQueryModel {
	public BaseContributorDTOQueryModel.ManyContributorDTOQueryModel contributors();
	public INumericField totalResults();
	public INumericField startIndex();
	public IStringField token();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ContributorQueryDTOQueryModel extends BaseContributorQueryDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyContributorQueryDTOQueryModel extends BaseContributorQueryDTOQueryModel, IManyItemQueryModel {
	}
}
