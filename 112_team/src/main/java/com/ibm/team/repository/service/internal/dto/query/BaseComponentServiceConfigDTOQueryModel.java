package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.service.internal.dto.query.impl.ComponentServiceConfigDTOQueryModelImpl;

/**
 * The query model of '<em><b>ComponentServiceConfigDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseComponentServiceConfigDTOQueryModel extends BaseHelperQueryModel {
	public BaseServiceDTOQueryModel.ServiceDTOQueryModel service();
	public BaseServiceConfigurationDTOQueryModel.ServiceConfigurationDTOQueryModel config();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ComponentServiceConfigDTOQueryModel extends BaseComponentServiceConfigDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyComponentServiceConfigDTOQueryModel extends BaseComponentServiceConfigDTOQueryModel, IManyItemQueryModel {
	}
}
