package com.ibm.team.projectmove.internal.projectmovedto.query;

import com.ibm.team.projectmove.internal.projectmovedto.query.impl.LinkCopyStatusQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>LinkCopyStatus</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseLinkCopyStatusQueryModel extends BaseHelperQueryModel {
	public IEnumField statusCode();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface LinkCopyStatusQueryModel extends BaseLinkCopyStatusQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyLinkCopyStatusQueryModel extends BaseLinkCopyStatusQueryModel, IManyItemQueryModel {
	}
}
