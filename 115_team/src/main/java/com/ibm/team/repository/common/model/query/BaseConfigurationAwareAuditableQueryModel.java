package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ConfigurationAwareAuditableQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>ConfigurationAwareAuditable</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseConfigurationAwareAuditableQueryModel extends BaseAuditableQueryModel {

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ConfigurationAwareAuditableQueryModel extends BaseConfigurationAwareAuditableQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyConfigurationAwareAuditableQueryModel extends BaseConfigurationAwareAuditableQueryModel, IManyItemQueryModel {
	}
}
