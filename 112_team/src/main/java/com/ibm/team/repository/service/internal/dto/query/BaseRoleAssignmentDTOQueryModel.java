package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.RoleAssignmentDTOQueryModelImpl;

/**
 * The query model of '<em><b>RoleAssignmentDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseRoleAssignmentDTOQueryModel {
	public IStringField contributorItemId();
	public IStringField contributorName();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface RoleAssignmentDTOQueryModel extends BaseRoleAssignmentDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyRoleAssignmentDTOQueryModel extends BaseRoleAssignmentDTOQueryModel, IManyItemQueryModel {
	}
}
