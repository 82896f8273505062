package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.service.internal.dto.query.impl.ServiceStatusDTOQueryModelImpl;

/**
 * The query model of '<em><b>ServiceStatusDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseServiceStatusDTOQueryModel {
	public BaseStatusDTOQueryModel.StatusDTOQueryModel status();
	public BaseServiceDTOQueryModel.ServiceDTOQueryModel service();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ServiceStatusDTOQueryModel extends BaseServiceStatusDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyServiceStatusDTOQueryModel extends BaseServiceStatusDTOQueryModel, IManyItemQueryModel {
	}
}
