package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ContributorQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>Contributor</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseContributorQueryModel extends BaseAuditableQueryModel {
	public IStringField userId();
	public IStringField name();
	public IStringField emailAddress();
	public IBooleanField archived();
	public BaseContributorDetailsQueryModel.ContributorDetailsQueryModel details();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ContributorQueryModel extends BaseContributorQueryModel, ISingleItemQueryModel {
		BaseContributorQueryModel.ContributorQueryModel ROOT = new ContributorQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyContributorQueryModel extends BaseContributorQueryModel, IManyItemQueryModel {
	}
}
