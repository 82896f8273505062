package com.ibm.team.links.internal.links.query;

import com.ibm.team.links.internal.links.query.impl.AuditableLinkQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>AuditableLink</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseAuditableLinkQueryModel extends BaseAuditableQueryModel {
	public IStringField name();
	public BaseReferenceQueryModel.ReferenceQueryModel sourceRef();
	public BaseReferenceQueryModel.ReferenceQueryModel targetRef();
	public IBooleanField archived();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface AuditableLinkQueryModel extends BaseAuditableLinkQueryModel, ISingleItemQueryModel {
		BaseAuditableLinkQueryModel.AuditableLinkQueryModel ROOT = new AuditableLinkQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyAuditableLinkQueryModel extends BaseAuditableLinkQueryModel, IManyItemQueryModel {
	}
}
