package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.service.internal.dto.query.impl.ActiveServiceInfoDTOQueryModelImpl;

/**
 * The query model of '<em><b>ActiveServiceInfoDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseActiveServiceInfoDTOQueryModel {
	public BaseActiveServiceDTOQueryModel.ManyActiveServiceDTOQueryModel services();
	public INumericField currentTime();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ActiveServiceInfoDTOQueryModel extends BaseActiveServiceInfoDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyActiveServiceInfoDTOQueryModel extends BaseActiveServiceInfoDTOQueryModel, IManyItemQueryModel {
	}
}
