package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ContributorRecordQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>ContributorRecord</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseContributorRecordQueryModel extends BaseAuditableQueryModel {
	public IStringField name();
	public IStringField emailAddress();
	public IBooleanField archived();
	public BaseContributorDetailsQueryModel.ContributorDetailsQueryModel details();
	public BaseContributorUserIdQueryModel.ManyContributorUserIdQueryModel userIds();
	public BaseContributorIdentityQueryModel.ManyContributorIdentityQueryModel identities();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ContributorRecordQueryModel extends BaseContributorRecordQueryModel, ISingleItemQueryModel {
		BaseContributorRecordQueryModel.ContributorRecordQueryModel ROOT = new ContributorRecordQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyContributorRecordQueryModel extends BaseContributorRecordQueryModel, IManyItemQueryModel {
	}
}
