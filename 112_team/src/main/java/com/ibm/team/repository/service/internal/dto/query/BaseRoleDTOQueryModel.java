package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.RoleDTOQueryModelImpl;

/**
 * The query model of '<em><b>RoleDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseRoleDTOQueryModel {
	public IStringField itemId();
	public IStringField name();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface RoleDTOQueryModel extends BaseRoleDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyRoleDTOQueryModel extends BaseRoleDTOQueryModel, IManyItemQueryModel {
	}
}
