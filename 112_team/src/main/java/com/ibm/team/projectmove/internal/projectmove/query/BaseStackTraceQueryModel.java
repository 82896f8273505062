package com.ibm.team.projectmove.internal.projectmove.query;

import com.ibm.team.projectmove.internal.projectmove.query.impl.StackTraceQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>StackTrace</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseStackTraceQueryModel extends BaseHelperQueryModel {
	public IStringField flattened();
	public IStringField component();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface StackTraceQueryModel extends BaseStackTraceQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyStackTraceQueryModel extends BaseStackTraceQueryModel, IManyItemQueryModel {
	}
}
