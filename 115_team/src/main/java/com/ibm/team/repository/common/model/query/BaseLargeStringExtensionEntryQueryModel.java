package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.LargeStringExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>LargeStringExtensionEntry</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseLargeStringExtensionEntryQueryModel extends BaseHelperQueryModel {
	public IStringField key();
	public IStringField value();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface LargeStringExtensionEntryQueryModel extends BaseLargeStringExtensionEntryQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyLargeStringExtensionEntryQueryModel extends BaseLargeStringExtensionEntryQueryModel, IManyItemQueryModel {
	}
}
