package com.ibm.team.projectmove.internal.projectmove.query;

import com.ibm.team.projectmove.internal.projectmove.query.impl.ProjectMoveStatusQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>ProjectMoveStatus</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseProjectMoveStatusQueryModel extends BaseSimpleItemQueryModel {
	public IStringField sourceRepositoryURL();
	public IStringField targetRepositoryURL();
	public IEnumField endPoint();
	public IEnumField type();
	public IEnumField phase();
	public IEnumField state();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ProjectMoveStatusQueryModel extends BaseProjectMoveStatusQueryModel, ISingleItemQueryModel {
		BaseProjectMoveStatusQueryModel.ProjectMoveStatusQueryModel ROOT = new ProjectMoveStatusQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyProjectMoveStatusQueryModel extends BaseProjectMoveStatusQueryModel, IManyItemQueryModel {
	}
}
