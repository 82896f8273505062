package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.PatchInfoDTOQueryModelImpl;

/**
 * The query model of '<em><b>PatchInfoDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BasePatchInfoDTOQueryModel extends BaseProductInfoDTOQueryModel {
	public IStringField parentVersion();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface PatchInfoDTOQueryModel extends BasePatchInfoDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyPatchInfoDTOQueryModel extends BasePatchInfoDTOQueryModel, IManyItemQueryModel {
	}
}
