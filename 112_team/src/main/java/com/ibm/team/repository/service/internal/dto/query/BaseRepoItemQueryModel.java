package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.RepoItemQueryModelImpl;

/**
 * The query model of '<em><b>RepoItem</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseRepoItemQueryModel extends BaseHelperQueryModel {
	public IStringField itemId();
	public IStringField stateId();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface RepoItemQueryModel extends BaseRepoItemQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyRepoItemQueryModel extends BaseRepoItemQueryModel, IManyItemQueryModel {
	}
}
