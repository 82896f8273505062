package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.service.internal.dto.query.impl.ComponentStatusDTOQueryModelImpl;

/**
 * The query model of '<em><b>ComponentStatusDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseComponentStatusDTOQueryModel {
	public BaseServiceStatusDTOQueryModel.ManyServiceStatusDTOQueryModel serviceStatuses();
	public BaseComponentDTOQueryModel.ComponentDTOQueryModel component();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ComponentStatusDTOQueryModel extends BaseComponentStatusDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyComponentStatusDTOQueryModel extends BaseComponentStatusDTOQueryModel, IManyItemQueryModel {
	}
}
