package com.ibm.team.repository.service.internal.vvc.vvcmodel.query;

import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl.ConfigurationQueryModelImpl;

/**
 * The query model of '<em><b>Configuration</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseConfigurationQueryModel extends BaseSimpleItemQueryModel {
	public IStringField id();
	public IStringField name();
	public IStringField description();
	public BaseConfigurationQueryModel.ConfigurationQueryModel parent();
	public IDateTimeField creationTime();
	public IEnumField type();
	public IBooleanField archived();
	public BaseConfigurationQueryModel.ManyConfigurationQueryModel dependents();
	public IUUIDField context();
	public BaseComponentQueryModel.ComponentQueryModel component();
	public BaseContributorQueryModel.ContributorQueryModel creator();
	public BaseChangeSetQueryModel.ChangeSetQueryModel changeSet();
	public BaseConfigurationQueryModel.ManyConfigurationQueryModel subconfigurations();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ConfigurationQueryModel extends BaseConfigurationQueryModel, ISingleItemQueryModel {
		BaseConfigurationQueryModel.ConfigurationQueryModel ROOT = new ConfigurationQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyConfigurationQueryModel extends BaseConfigurationQueryModel, IManyItemQueryModel {
	}
}
