package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.IntExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>IntExtensionEntry</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseIntExtensionEntryQueryModel extends BaseHelperQueryModel {
	public IStringField key();
	public INumericField value();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface IntExtensionEntryQueryModel extends BaseIntExtensionEntryQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyIntExtensionEntryQueryModel extends BaseIntExtensionEntryQueryModel, IManyItemQueryModel {
	}
}
