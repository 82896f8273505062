package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.OAuthServiceProviderInfoQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>OAuthServiceProviderInfo</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseOAuthServiceProviderInfoQueryModel extends BaseHelperQueryModel {
	public IStringField realm();
	public IStringField consumerKey();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface OAuthServiceProviderInfoQueryModel extends BaseOAuthServiceProviderInfoQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyOAuthServiceProviderInfoQueryModel extends BaseOAuthServiceProviderInfoQueryModel, IManyItemQueryModel {
	}
}
