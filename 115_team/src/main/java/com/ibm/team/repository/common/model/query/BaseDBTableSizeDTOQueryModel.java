package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.DBTableSizeDTOQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>DBTableSizeDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseDBTableSizeDTOQueryModel extends BaseHelperQueryModel {
	public IStringField component();
	public IStringField typeName();
	public INumericField itemCount();
	public INumericField stateCount();
	public INumericField contentSize();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface DBTableSizeDTOQueryModel extends BaseDBTableSizeDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyDBTableSizeDTOQueryModel extends BaseDBTableSizeDTOQueryModel, IManyItemQueryModel {
	}
}
