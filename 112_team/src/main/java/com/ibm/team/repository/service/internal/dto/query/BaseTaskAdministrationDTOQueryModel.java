package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.service.internal.dto.query.impl.TaskAdministrationDTOQueryModelImpl;

/**
 * The query model of '<em><b>TaskAdministrationDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseTaskAdministrationDTOQueryModel {
	public BaseScheduledTaskDTOQueryModel.ManyScheduledTaskDTOQueryModel scheduledTaskDTOs();
	public BasePostOutermostTransactionTaskDTOQueryModel.ManyPostOutermostTransactionTaskDTOQueryModel postOutermostTransactionTaskDTOs();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface TaskAdministrationDTOQueryModel extends BaseTaskAdministrationDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyTaskAdministrationDTOQueryModel extends BaseTaskAdministrationDTOQueryModel, IManyItemQueryModel {
	}
}
