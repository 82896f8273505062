package com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.query;

import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.query.impl.UriPairQueryModelImpl;

/**
 * The query model of '<em><b>UriPair</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseUriPairQueryModel extends BaseSimpleItemQueryModel {
	public IStringField componentURI();
	public IStringField configurationURI();
	public BaseUriPairQueryModel.ManyUriPairQueryModel children();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface UriPairQueryModel extends BaseUriPairQueryModel, ISingleItemQueryModel {
		BaseUriPairQueryModel.UriPairQueryModel ROOT = new UriPairQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyUriPairQueryModel extends BaseUriPairQueryModel, IManyItemQueryModel {
	}
}
