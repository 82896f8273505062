package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.LongExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>LongExtensionEntry</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseLongExtensionEntryQueryModel extends BaseHelperQueryModel {
	public IStringField key();
	public INumericField value();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface LongExtensionEntryQueryModel extends BaseLongExtensionEntryQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyLongExtensionEntryQueryModel extends BaseLongExtensionEntryQueryModel, IManyItemQueryModel {
	}
}
