package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.PropertyStatusDTOQueryModelImpl;

/**
 * The query model of '<em><b>PropertyStatusDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BasePropertyStatusDTOQueryModel {
	public IStringField message();
	public IStringField name();
	public IEnumField code();
	public IStringField implementationClassName();
	public INumericField id();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface PropertyStatusDTOQueryModel extends BasePropertyStatusDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyPropertyStatusDTOQueryModel extends BasePropertyStatusDTOQueryModel, IManyItemQueryModel {
	}
}
