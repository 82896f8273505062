package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.StringExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>StringExtensionEntry</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseStringExtensionEntryQueryModel extends BaseHelperQueryModel {
	public IStringField key();
	public IStringField value();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface StringExtensionEntryQueryModel extends BaseStringExtensionEntryQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyStringExtensionEntryQueryModel extends BaseStringExtensionEntryQueryModel, IManyItemQueryModel {
	}
}
