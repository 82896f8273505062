package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ExternalRegistryConfigurationDTOQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>ExternalRegistryConfigurationDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseExternalRegistryConfigurationDTOQueryModel extends BaseHelperQueryModel {

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ExternalRegistryConfigurationDTOQueryModel extends BaseExternalRegistryConfigurationDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyExternalRegistryConfigurationDTOQueryModel extends BaseExternalRegistryConfigurationDTOQueryModel, IManyItemQueryModel {
	}
}
