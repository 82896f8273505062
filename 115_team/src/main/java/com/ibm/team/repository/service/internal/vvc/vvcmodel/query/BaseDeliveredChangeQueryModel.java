package com.ibm.team.repository.service.internal.vvc.vvcmodel.query;

import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl.DeliveredChangeQueryModelImpl;

/**
 * The query model of '<em><b>DeliveredChange</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseDeliveredChangeQueryModel extends BaseSimpleItemQueryModel {
	public IDateTimeField creationTime();
	public BaseConfigurationQueryModel.ConfigurationQueryModel targetStream();
	public BaseChangeSetQueryModel.ChangeSetQueryModel changeSet();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface DeliveredChangeQueryModel extends BaseDeliveredChangeQueryModel, ISingleItemQueryModel {
		BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel ROOT = new DeliveredChangeQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyDeliveredChangeQueryModel extends BaseDeliveredChangeQueryModel, IManyItemQueryModel {
	}
}
