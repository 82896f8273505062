package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.service.internal.dto.query.impl.RoleInfoDTOQueryModelImpl;

/**
 * The query model of '<em><b>RoleInfoDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseRoleInfoDTOQueryModel {
	public BaseRoleDTOQueryModel.ManyRoleDTOQueryModel roleDTOs();
	public BaseRoleAssignmentDTOQueryModel.ManyRoleAssignmentDTOQueryModel roleAssignmentDTOs();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface RoleInfoDTOQueryModel extends BaseRoleInfoDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyRoleInfoDTOQueryModel extends BaseRoleInfoDTOQueryModel, IManyItemQueryModel {
	}
}
