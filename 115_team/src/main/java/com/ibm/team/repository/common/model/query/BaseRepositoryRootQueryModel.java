package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.RepositoryRootQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>RepositoryRoot</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseRepositoryRootQueryModel extends BaseAuditableQueryModel {
	public IStringField name();
	public IBooleanField resetRequired();
	public IStringField licenseState();
	public IStringField mode();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface RepositoryRootQueryModel extends BaseRepositoryRootQueryModel, ISingleItemQueryModel {
		BaseRepositoryRootQueryModel.RepositoryRootQueryModel ROOT = new RepositoryRootQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyRepositoryRootQueryModel extends BaseRepositoryRootQueryModel, IManyItemQueryModel {
	}
}
