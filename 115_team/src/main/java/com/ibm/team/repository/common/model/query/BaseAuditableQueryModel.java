package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.AuditableQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IUUIDField;

/**
 * The query model of '<em><b>Auditable</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseAuditableQueryModel extends BaseManagedItemQueryModel {
	public IUUIDField predecessor();
	public IUUIDField mergePredecessor();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface AuditableQueryModel extends BaseAuditableQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyAuditableQueryModel extends BaseAuditableQueryModel, IManyItemQueryModel {
	}
}
