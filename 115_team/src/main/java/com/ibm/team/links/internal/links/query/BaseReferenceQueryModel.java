package com.ibm.team.links.internal.links.query;

import com.ibm.team.links.internal.links.query.impl.ReferenceQueryModelImpl;
import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import com.ibm.team.repository.common.model.query.BaseItemHandleQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>Reference</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseReferenceQueryModel extends BaseHelperQueryModel {
	public BaseItemHandleQueryModel.ItemHandleQueryModel referencedItem();
	public IStringField uri();
	public IStringField comment();
	public IStringField extraInfo();
	public IStringField contentType();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ReferenceQueryModel extends BaseReferenceQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyReferenceQueryModel extends BaseReferenceQueryModel, IManyItemQueryModel {
	}
}
