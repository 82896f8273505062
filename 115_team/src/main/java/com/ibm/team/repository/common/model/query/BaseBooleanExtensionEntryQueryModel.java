package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.BooleanExtensionEntryQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>BooleanExtensionEntry</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseBooleanExtensionEntryQueryModel extends BaseHelperQueryModel {
	public IStringField key();
	public IBooleanField value();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface BooleanExtensionEntryQueryModel extends BaseBooleanExtensionEntryQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyBooleanExtensionEntryQueryModel extends BaseBooleanExtensionEntryQueryModel, IManyItemQueryModel {
	}
}
