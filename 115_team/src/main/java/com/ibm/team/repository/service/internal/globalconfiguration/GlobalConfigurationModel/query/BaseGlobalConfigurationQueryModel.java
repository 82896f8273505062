package com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.query;

import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.query.impl.GlobalConfigurationQueryModelImpl;

/**
 * The query model of '<em><b>GlobalConfiguration</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseGlobalConfigurationQueryModel extends BaseSimpleItemQueryModel {
	public IStringField etag();
	public IStringField configurationURI();
	public BaseUriPairQueryModel.ManyUriPairQueryModel children();
	public IBooleanField mutable();
	public IStringField componentURI();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface GlobalConfigurationQueryModel extends BaseGlobalConfigurationQueryModel, ISingleItemQueryModel {
		BaseGlobalConfigurationQueryModel.GlobalConfigurationQueryModel ROOT = new GlobalConfigurationQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyGlobalConfigurationQueryModel extends BaseGlobalConfigurationQueryModel, IManyItemQueryModel {
	}
}
