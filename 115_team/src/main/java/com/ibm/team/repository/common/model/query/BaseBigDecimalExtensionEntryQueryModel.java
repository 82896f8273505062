package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.BigDecimalExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>BigDecimalExtensionEntry</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseBigDecimalExtensionEntryQueryModel extends BaseHelperQueryModel {
	public IStringField key();
	public INumericField value();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface BigDecimalExtensionEntryQueryModel extends BaseBigDecimalExtensionEntryQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyBigDecimalExtensionEntryQueryModel extends BaseBigDecimalExtensionEntryQueryModel, IManyItemQueryModel {
	}
}
