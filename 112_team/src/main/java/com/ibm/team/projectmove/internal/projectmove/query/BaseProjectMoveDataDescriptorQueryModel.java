package com.ibm.team.projectmove.internal.projectmove.query;

import com.ibm.team.projectmove.internal.projectmove.query.impl.ProjectMoveDataDescriptorQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>ProjectMoveDataDescriptor</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseProjectMoveDataDescriptorQueryModel extends BaseSimpleItemQueryModel {
	public IStringField componentId();
	public IStringField marker();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ProjectMoveDataDescriptorQueryModel extends BaseProjectMoveDataDescriptorQueryModel, ISingleItemQueryModel {
		BaseProjectMoveDataDescriptorQueryModel.ProjectMoveDataDescriptorQueryModel ROOT = new ProjectMoveDataDescriptorQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyProjectMoveDataDescriptorQueryModel extends BaseProjectMoveDataDescriptorQueryModel, IManyItemQueryModel {
	}
}
