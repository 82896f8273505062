package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ContributorIdentityQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IUUIDField;

/**
 * The query model of '<em><b>ContributorIdentity</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseContributorIdentityQueryModel extends BaseHelperQueryModel {
	public IUUIDField id();
	public IUUIDField stateId();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ContributorIdentityQueryModel extends BaseContributorIdentityQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyContributorIdentityQueryModel extends BaseContributorIdentityQueryModel, IManyItemQueryModel {
	}
}
