package com.ibm.team.projectmove.internal.projectmove.query;

import com.ibm.team.projectmove.internal.projectmove.query.impl.ItemStatesCopiedQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IUUIDField;

/**
 * The query model of '<em><b>ItemStatesCopied</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseItemStatesCopiedQueryModel extends BaseSimpleItemQueryModel {
	public INumericField id();
	public IUUIDField copiedItemId();
	public IUUIDField copiedStateId();
	public BaseProjectMoveStatusQueryModel.ProjectMoveStatusQueryModel projectMoveStatus();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ItemStatesCopiedQueryModel extends BaseItemStatesCopiedQueryModel, ISingleItemQueryModel {
		BaseItemStatesCopiedQueryModel.ItemStatesCopiedQueryModel ROOT = new ItemStatesCopiedQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyItemStatesCopiedQueryModel extends BaseItemStatesCopiedQueryModel, IManyItemQueryModel {
	}
}
