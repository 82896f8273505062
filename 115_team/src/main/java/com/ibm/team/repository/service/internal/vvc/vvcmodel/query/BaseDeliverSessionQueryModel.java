package com.ibm.team.repository.service.internal.vvc.vvcmodel.query;

import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl.DeliverSessionQueryModelImpl;

/**
 * The query model of '<em><b>DeliverSession</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseDeliverSessionQueryModel extends BaseSimpleItemQueryModel {
	public IEnumField state();
	public BaseConfigurationQueryModel.ConfigurationQueryModel source();
	public BaseChangeSetQueryModel.ManyChangeSetQueryModel selectedChangeSets();
	public BaseConfigurationQueryModel.ConfigurationQueryModel target();
	public IDateTimeField creationTime();
	public BaseContributorQueryModel.ContributorQueryModel creator();
	public IEnumField type();
	public IStringField changeId();
	public IStringField title();
	public BaseChangeSetQueryModel.ChangeSetQueryModel targetChangeSet();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface DeliverSessionQueryModel extends BaseDeliverSessionQueryModel, ISingleItemQueryModel {
		BaseDeliverSessionQueryModel.DeliverSessionQueryModel ROOT = new DeliverSessionQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyDeliverSessionQueryModel extends BaseDeliverSessionQueryModel, IManyItemQueryModel {
	}
}
