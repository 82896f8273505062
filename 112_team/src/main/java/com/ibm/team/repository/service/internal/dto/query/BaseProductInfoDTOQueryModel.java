package com.ibm.team.repository.service.internal.dto.query;

import com.ibm.team.repository.common.model.query.BaseHelperQueryModel;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.dto.query.impl.ProductInfoDTOQueryModelImpl;

/**
 * The query model of '<em><b>ProductInfoDTO</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseProductInfoDTOQueryModel extends BaseHelperQueryModel {
	public IStringField id();
	public IStringField buildId();
	public IStringField name();
	public IStringField version();
	public BasePatchInfoDTOQueryModel.ManyPatchInfoDTOQueryModel patches();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ProductInfoDTOQueryModel extends BaseProductInfoDTOQueryModel, ISingleItemQueryModel {
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyProductInfoDTOQueryModel extends BaseProductInfoDTOQueryModel, IManyItemQueryModel {
	}
}
