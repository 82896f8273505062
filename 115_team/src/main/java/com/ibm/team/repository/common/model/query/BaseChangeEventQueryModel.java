package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.model.query.impl.ChangeEventQueryModelImpl;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * The query model of '<em><b>ChangeEvent</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseChangeEventQueryModel extends BaseSimpleItemQueryModel {
	public IStringField eventCategory();
	public BaseItemQueryModel.ItemQueryModel item();
	public IStringField eventTitle();
	public IStringField eventDescription();
	public BaseContributorQueryModel.ContributorQueryModel eventAuthor();
	public BaseItemQueryModel.ItemQueryModel eventProcessArea();
	public IDateTimeField eventTime();
	public IDateTimeField eventExpiration();
	public IStringField ownerNamespace();
	public BaseContributorQueryModel.ManyContributorQueryModel contributors();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ChangeEventQueryModel extends BaseChangeEventQueryModel, ISingleItemQueryModel {
		BaseChangeEventQueryModel.ChangeEventQueryModel ROOT = new ChangeEventQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyChangeEventQueryModel extends BaseChangeEventQueryModel, IManyItemQueryModel {
	}
}
