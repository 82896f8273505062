package com.ibm.team.projectmove.internal.projectmove.query;

import com.ibm.team.projectmove.internal.projectmove.query.impl.URLMappingQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>URLMapping</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseURLMappingQueryModel extends BaseSimpleItemQueryModel {
	public IStringField targetURL();
	public IStringField sourceURL();
	public BaseProjectMoveStatusQueryModel.ProjectMoveStatusQueryModel projectMoveStatus();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface URLMappingQueryModel extends BaseURLMappingQueryModel, ISingleItemQueryModel {
		BaseURLMappingQueryModel.URLMappingQueryModel ROOT = new URLMappingQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyURLMappingQueryModel extends BaseURLMappingQueryModel, IManyItemQueryModel {
	}
}
