package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.ContributorDTOQueryModelImpl;

/**
 * The query model of '<em><b>ContributorDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseContributorDTOQueryModel extends BaseRepoItemQueryModel {
	public IBooleanField archived();
	public IStringField emailAddress();
	public IStringField name();
	public IBooleanField photoExists();
	public IStringField uri();
	public IStringField userId();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ContributorDTOQueryModel extends BaseContributorDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyContributorDTOQueryModel extends BaseContributorDTOQueryModel, IManyItemQueryModel {
	}
}
