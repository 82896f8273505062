package com.ibm.team.repository.service.internal.vvc.vvcmodel.query;

import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl.ChangeSetQueryModelImpl;

/**
 * The query model of '<em><b>ChangeSet</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseChangeSetQueryModel extends BaseSimpleItemQueryModel {
	public IStringField id();
	public IEnumField state();
	public IStringField name();
	public BaseConfigurationQueryModel.ConfigurationQueryModel parentStream();
	public BaseChangeSetQueryModel.ManyChangeSetQueryModel dependents();
	public BaseChangeSetQueryModel.ManyChangeSetQueryModel mergedFrom();
	public IBooleanField userCreated();
	public IDateTimeField creationTime();
	public BaseContributorQueryModel.ContributorQueryModel creator();
	public IBooleanField dependenciesComputed();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ChangeSetQueryModel extends BaseChangeSetQueryModel, ISingleItemQueryModel {
		BaseChangeSetQueryModel.ChangeSetQueryModel ROOT = new ChangeSetQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyChangeSetQueryModel extends BaseChangeSetQueryModel, IManyItemQueryModel {
	}
}
