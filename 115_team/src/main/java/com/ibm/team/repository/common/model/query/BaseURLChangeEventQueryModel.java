package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.URLChangeEventQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>URLChangeEvent</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseURLChangeEventQueryModel extends BaseHelperQueryModel {
	public IStringField oldURL();
	public IStringField newURL();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface URLChangeEventQueryModel extends BaseURLChangeEventQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyURLChangeEventQueryModel extends BaseURLChangeEventQueryModel, IManyItemQueryModel {
	}
}
