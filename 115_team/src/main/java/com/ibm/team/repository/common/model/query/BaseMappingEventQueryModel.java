package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.MappingEventQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;

/**
 * The query model of '<em><b>MappingEvent</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseMappingEventQueryModel extends BaseSimpleItemQueryModel {
	public BaseURLChangeEventQueryModel.ManyURLChangeEventQueryModel uRLChanges();
	public IEnumField appRenameStatus();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface MappingEventQueryModel extends BaseMappingEventQueryModel, ISingleItemQueryModel {
		BaseMappingEventQueryModel.MappingEventQueryModel ROOT = new MappingEventQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyMappingEventQueryModel extends BaseMappingEventQueryModel, IManyItemQueryModel {
	}
}
