package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ExternalUserStatusQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>ExternalUserStatus</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseExternalUserStatusQueryModel extends BaseHelperQueryModel {
	public IBooleanField valid();
	public IStringField message();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ExternalUserStatusQueryModel extends BaseExternalUserStatusQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyExternalUserStatusQueryModel extends BaseExternalUserStatusQueryModel, IManyItemQueryModel {
	}
}
