package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.StatusDTOQueryModelImpl;

/**
 * The query model of '<em><b>StatusDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseStatusDTOQueryModel {
	public IStringField message();
	public IEnumField code();
	public IStringField interfaceName();
	public IStringField stacktrace();
	public INumericField id();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface StatusDTOQueryModel extends BaseStatusDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyStatusDTOQueryModel extends BaseStatusDTOQueryModel, IManyItemQueryModel {
	}
}
