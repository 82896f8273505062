package com.ibm.team.projectmove.internal.projectmovedto.query;

import com.ibm.team.projectmove.internal.projectmovedto.query.impl.ItemCopyStatusQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>ItemCopyStatus</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseItemCopyStatusQueryModel extends BaseHelperQueryModel {
	public IEnumField copyStatus();
	public BaseItemQueryModel.ItemQueryModel copiedItem();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ItemCopyStatusQueryModel extends BaseItemCopyStatusQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyItemCopyStatusQueryModel extends BaseItemCopyStatusQueryModel, IManyItemQueryModel {
	}
}
