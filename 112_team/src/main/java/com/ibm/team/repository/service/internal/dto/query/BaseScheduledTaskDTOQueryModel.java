package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.ScheduledTaskDTOQueryModelImpl;

/**
 * The query model of '<em><b>ScheduledTaskDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseScheduledTaskDTOQueryModel {
	public IStringField TaskId();
	public IEnumField State();
	public IStringField StackTrace();
	public INumericField FixedDelay();
	public IStringField RunAsUserId();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ScheduledTaskDTOQueryModel extends BaseScheduledTaskDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyScheduledTaskDTOQueryModel extends BaseScheduledTaskDTOQueryModel, IManyItemQueryModel {
	}
}
