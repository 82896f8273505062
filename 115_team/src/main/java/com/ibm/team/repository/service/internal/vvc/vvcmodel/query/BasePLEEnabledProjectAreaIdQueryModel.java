package com.ibm.team.repository.service.internal.vvc.vvcmodel.query;

import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl.PLEEnabledProjectAreaIdQueryModelImpl;

/**
 * The query model of '<em><b>PLEEnabledProjectAreaId</b></em>': its queryable properties and references.
 * @generated
 */
public interface BasePLEEnabledProjectAreaIdQueryModel extends BaseSimpleItemQueryModel {
	public IUUIDField projectAreaId();
	public IEnumField enablementState();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface PLEEnabledProjectAreaIdQueryModel extends BasePLEEnabledProjectAreaIdQueryModel, ISingleItemQueryModel {
		BasePLEEnabledProjectAreaIdQueryModel.PLEEnabledProjectAreaIdQueryModel ROOT = new PLEEnabledProjectAreaIdQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyPLEEnabledProjectAreaIdQueryModel extends BasePLEEnabledProjectAreaIdQueryModel, IManyItemQueryModel {
	}
}
