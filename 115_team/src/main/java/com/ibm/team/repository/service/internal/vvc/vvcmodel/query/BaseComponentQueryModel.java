package com.ibm.team.repository.service.internal.vvc.vvcmodel.query;

import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl.ComponentQueryModelImpl;

/**
 * The query model of '<em><b>Component</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseComponentQueryModel extends BaseAuditableQueryModel {
	public IStringField id();
	public IStringField name();
	public IStringField description();
	public IUUIDField projectAreaId();
	public IBooleanField archived();
	public BaseConfigurationQueryModel.ConfigurationQueryModel firstRootStream();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ComponentQueryModel extends BaseComponentQueryModel, ISingleItemQueryModel {
		BaseComponentQueryModel.ComponentQueryModel ROOT = new ComponentQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyComponentQueryModel extends BaseComponentQueryModel, IManyItemQueryModel {
	}
}
