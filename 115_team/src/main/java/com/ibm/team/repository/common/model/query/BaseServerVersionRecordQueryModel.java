package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ServerVersionRecordQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>ServerVersionRecord</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseServerVersionRecordQueryModel extends BaseSimpleItemQueryModel {
	public IStringField verticalId();
	public IStringField verticalVersion();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ServerVersionRecordQueryModel extends BaseServerVersionRecordQueryModel, ISingleItemQueryModel {
		BaseServerVersionRecordQueryModel.ServerVersionRecordQueryModel ROOT = new ServerVersionRecordQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyServerVersionRecordQueryModel extends BaseServerVersionRecordQueryModel, IManyItemQueryModel {
	}
}
