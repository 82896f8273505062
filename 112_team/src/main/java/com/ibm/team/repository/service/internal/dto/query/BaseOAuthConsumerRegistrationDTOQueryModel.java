package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.OAuthConsumerRegistrationDTOQueryModelImpl;

/**
 * The query model of '<em><b>OAuthConsumerRegistrationDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseOAuthConsumerRegistrationDTOQueryModel extends BaseHelperQueryModel {
	public IStringField key();
	public IBooleanField trusted();
	public IStringField name();
	public IStringField userId();
	public IEnumField secretType();
	public IStringField secret();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface OAuthConsumerRegistrationDTOQueryModel extends BaseOAuthConsumerRegistrationDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyOAuthConsumerRegistrationDTOQueryModel extends BaseOAuthConsumerRegistrationDTOQueryModel, IManyItemQueryModel {
	}
}
