package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.ActiveServiceDTOQueryModelImpl;

/**
 * The query model of '<em><b>ActiveServiceDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseActiveServiceDTOQueryModel {
	public IStringField service();
	public IStringField method();
	public INumericField startTime();
	public IStringField stacktrace();
	public IStringField userId();
	public INumericField threadId();
	public IStringField serviceId();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ActiveServiceDTOQueryModel extends BaseActiveServiceDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyActiveServiceDTOQueryModel extends BaseActiveServiceDTOQueryModel, IManyItemQueryModel {
	}
}
