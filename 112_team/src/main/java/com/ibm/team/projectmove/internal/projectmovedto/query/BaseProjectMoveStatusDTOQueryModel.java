package com.ibm.team.projectmove.internal.projectmovedto.query;

import com.ibm.team.projectmove.internal.projectmovedto.query.impl.ProjectMoveStatusDTOQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;

/**
 * The query model of '<em><b>ProjectMoveStatusDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseProjectMoveStatusDTOQueryModel extends BaseHelperQueryModel {
	public INumericField id();
	public IUUIDField statusItemId();
	public IEnumField state();
	public IStringField sourceRepository();
	public IStringField targetRepository();
	public IEnumField endPoint();
	public BaseItemQueryModel.ManyItemQueryModel projectAreasMoved();
	public IEnumField phase();
	public IStringField stackTrace();
	public IEnumField type();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ProjectMoveStatusDTOQueryModel extends BaseProjectMoveStatusDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyProjectMoveStatusDTOQueryModel extends BaseProjectMoveStatusDTOQueryModel, IManyItemQueryModel {
	}
}
