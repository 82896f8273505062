package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.PostOutermostTransactionTaskDTOQueryModelImpl;

/**
 * The query model of '<em><b>PostOutermostTransactionTaskDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BasePostOutermostTransactionTaskDTOQueryModel {
	public IStringField TaskId();
	public IEnumField State();
	public IStringField StackTrace();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface PostOutermostTransactionTaskDTOQueryModel extends BasePostOutermostTransactionTaskDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyPostOutermostTransactionTaskDTOQueryModel extends BasePostOutermostTransactionTaskDTOQueryModel, IManyItemQueryModel {
	}
}
