package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.JPIMappingQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;

/**
 * The query model of '<em><b>JPIMapping</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseJPIMappingQueryModel extends BaseSimpleItemQueryModel {
	public IStringField url();
	public IStringField jpi();
	public IUUIDField mappingEventId();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface JPIMappingQueryModel extends BaseJPIMappingQueryModel, ISingleItemQueryModel {
		BaseJPIMappingQueryModel.JPIMappingQueryModel ROOT = new JPIMappingQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyJPIMappingQueryModel extends BaseJPIMappingQueryModel, IManyItemQueryModel {
	}
}
