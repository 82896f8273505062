package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ConfigurationAwareSimpleItemQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>ConfigurationAwareSimpleItem</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseConfigurationAwareSimpleItemQueryModel extends BaseSimpleItemQueryModel {

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ConfigurationAwareSimpleItemQueryModel extends BaseConfigurationAwareSimpleItemQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyConfigurationAwareSimpleItemQueryModel extends BaseConfigurationAwareSimpleItemQueryModel, IManyItemQueryModel {
	}
}
