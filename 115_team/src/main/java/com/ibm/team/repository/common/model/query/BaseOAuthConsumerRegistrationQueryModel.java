package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.OAuthConsumerRegistrationQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>OAuthConsumerRegistration</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseOAuthConsumerRegistrationQueryModel extends BaseSimpleItemQueryModel {
	public IStringField name();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface OAuthConsumerRegistrationQueryModel extends BaseOAuthConsumerRegistrationQueryModel, ISingleItemQueryModel {
		BaseOAuthConsumerRegistrationQueryModel.OAuthConsumerRegistrationQueryModel ROOT = new OAuthConsumerRegistrationQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyOAuthConsumerRegistrationQueryModel extends BaseOAuthConsumerRegistrationQueryModel, IManyItemQueryModel {
	}
}
