package com.ibm.team.projectmove.internal.projectmove.query;

import com.ibm.team.projectmove.internal.projectmove.query.impl.ProjectMoveComponentDescriptorQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>ProjectMoveComponentDescriptor</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseProjectMoveComponentDescriptorQueryModel extends BaseSimpleItemQueryModel {
	public IStringField componentId();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ProjectMoveComponentDescriptorQueryModel extends BaseProjectMoveComponentDescriptorQueryModel, ISingleItemQueryModel {
		BaseProjectMoveComponentDescriptorQueryModel.ProjectMoveComponentDescriptorQueryModel ROOT = new ProjectMoveComponentDescriptorQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyProjectMoveComponentDescriptorQueryModel extends BaseProjectMoveComponentDescriptorQueryModel, IManyItemQueryModel {
	}
}
