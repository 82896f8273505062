package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.DataFieldQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>DataField</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseDataFieldQueryModel extends BaseHelperQueryModel {
	public IStringField name();
	public INumericField fieldType();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface DataFieldQueryModel extends BaseDataFieldQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyDataFieldQueryModel extends BaseDataFieldQueryModel, IManyItemQueryModel {
	}
}
