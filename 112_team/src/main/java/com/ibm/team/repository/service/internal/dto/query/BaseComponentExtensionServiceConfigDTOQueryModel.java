package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.service.internal.dto.query.impl.ComponentExtensionServiceConfigDTOQueryModelImpl;

/**
 * The query model of '<em><b>ComponentExtensionServiceConfigDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseComponentExtensionServiceConfigDTOQueryModel extends BaseHelperQueryModel {
	public BaseExtensionServiceDTOQueryModel.ExtensionServiceDTOQueryModel service();
	public BaseServiceConfigurationDTOQueryModel.ServiceConfigurationDTOQueryModel config();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ComponentExtensionServiceConfigDTOQueryModel extends BaseComponentExtensionServiceConfigDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyComponentExtensionServiceConfigDTOQueryModel extends BaseComponentExtensionServiceConfigDTOQueryModel, IManyItemQueryModel {
	}
}
