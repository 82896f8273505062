package com.ibm.team.repository.service.internal.vvc.vvcmodel.query;

import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl.ImplicitArchiveQueryModelImpl;

/**
 * The query model of '<em><b>ImplicitArchive</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseImplicitArchiveQueryModel extends BaseSimpleItemQueryModel {
	public BaseItemQueryModel.ItemQueryModel archivedItem();
	public BaseItemQueryModel.ManyItemQueryModel implicitlyArchivedItems();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ImplicitArchiveQueryModel extends BaseImplicitArchiveQueryModel, ISingleItemQueryModel {
		BaseImplicitArchiveQueryModel.ImplicitArchiveQueryModel ROOT = new ImplicitArchiveQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyImplicitArchiveQueryModel extends BaseImplicitArchiveQueryModel, IManyItemQueryModel {
	}
}
