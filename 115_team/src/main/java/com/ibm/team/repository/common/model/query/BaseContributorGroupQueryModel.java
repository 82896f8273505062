package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ContributorGroupQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>ContributorGroup</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseContributorGroupQueryModel extends BaseAuditableQueryModel {
	public IStringField internalName();
	public IStringField summary();
	public IStringField description();
	public BaseContributorQueryModel.ManyContributorQueryModel contributors();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ContributorGroupQueryModel extends BaseContributorGroupQueryModel, ISingleItemQueryModel {
		BaseContributorGroupQueryModel.ContributorGroupQueryModel ROOT = new ContributorGroupQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyContributorGroupQueryModel extends BaseContributorGroupQueryModel, IManyItemQueryModel {
	}
}
