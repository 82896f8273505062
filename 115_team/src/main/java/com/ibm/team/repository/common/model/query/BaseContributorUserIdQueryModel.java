package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ContributorUserIdQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>ContributorUserId</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseContributorUserIdQueryModel extends BaseHelperQueryModel {
	public IStringField userId();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ContributorUserIdQueryModel extends BaseContributorUserIdQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyContributorUserIdQueryModel extends BaseContributorUserIdQueryModel, IManyItemQueryModel {
	}
}
