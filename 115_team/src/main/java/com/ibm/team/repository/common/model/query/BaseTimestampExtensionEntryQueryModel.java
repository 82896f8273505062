package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.TimestampExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>TimestampExtensionEntry</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseTimestampExtensionEntryQueryModel extends BaseHelperQueryModel {
	public IStringField key();
	public IDateTimeField value();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface TimestampExtensionEntryQueryModel extends BaseTimestampExtensionEntryQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyTimestampExtensionEntryQueryModel extends BaseTimestampExtensionEntryQueryModel, IManyItemQueryModel {
	}
}
