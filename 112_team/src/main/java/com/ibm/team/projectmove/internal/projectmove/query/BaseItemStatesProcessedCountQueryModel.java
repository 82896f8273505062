package com.ibm.team.projectmove.internal.projectmove.query;

import com.ibm.team.projectmove.internal.projectmove.query.impl.ItemStatesProcessedCountQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>ItemStatesProcessedCount</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseItemStatesProcessedCountQueryModel extends BaseSimpleItemQueryModel {
	public INumericField processedItemCount();
	public BaseProjectMoveStatusQueryModel.ProjectMoveStatusQueryModel projectMoveStatus();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ItemStatesProcessedCountQueryModel extends BaseItemStatesProcessedCountQueryModel, ISingleItemQueryModel {
		BaseItemStatesProcessedCountQueryModel.ItemStatesProcessedCountQueryModel ROOT = new ItemStatesProcessedCountQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyItemStatesProcessedCountQueryModel extends BaseItemStatesProcessedCountQueryModel, IManyItemQueryModel {
	}
}
