package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ContributorDetailsQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>ContributorDetails</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseContributorDetailsQueryModel extends BaseAuditableQueryModel {
	public BaseContentQueryModel.ContentQueryModel photo();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ContributorDetailsQueryModel extends BaseContributorDetailsQueryModel, ISingleItemQueryModel {
		BaseContributorDetailsQueryModel.ContributorDetailsQueryModel ROOT = new ContributorDetailsQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyContributorDetailsQueryModel extends BaseContributorDetailsQueryModel, IManyItemQueryModel {
	}
}
