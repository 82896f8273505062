package com.ibm.team.repository.service.internal.vvc.vvcmodel.query;

import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl.VersionQueryModelImpl;

/**
 * The query model of '<em><b>Version</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseVersionQueryModel extends BaseSimpleItemQueryModel {
	public BaseConfigurationQueryModel.ConfigurationQueryModel configuration();
	public IStringField concept();
	public IStringField version();
	public IStringField storage();
	public IBooleanField current();
	public IBooleanField deleted();
	public IBooleanField unreferenced();
	public IDateTimeField creationTime();
	public IBooleanField internal();
	public BaseChangeSetQueryModel.ChangeSetQueryModel changeSet();
	public BaseContributorQueryModel.ContributorQueryModel creator();
	public BaseVersionQueryModel.VersionQueryModel previousVersion();
	public IBooleanField ignored();
	public BaseVersionQueryModel.VersionQueryModel previousMergeVersion();
	public IUUIDField currentUuid();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface VersionQueryModel extends BaseVersionQueryModel, ISingleItemQueryModel {
		BaseVersionQueryModel.VersionQueryModel ROOT = new VersionQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyVersionQueryModel extends BaseVersionQueryModel, IManyItemQueryModel {
	}
}
