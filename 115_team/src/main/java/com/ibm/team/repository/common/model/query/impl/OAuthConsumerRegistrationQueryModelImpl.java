package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.BaseOAuthConsumerRegistrationQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>OAuthConsumerRegistration</b></em>'.
 * @generated
 */
public class OAuthConsumerRegistrationQueryModelImpl extends SimpleItemQueryModelImpl implements BaseOAuthConsumerRegistrationQueryModel.ManyOAuthConsumerRegistrationQueryModel, BaseOAuthConsumerRegistrationQueryModel.OAuthConsumerRegistrationQueryModel {

	private StringField name;

	/**
	 * @generated
	 */
	public OAuthConsumerRegistrationQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("OAuthConsumerRegistration", "com.ibm.team.repository"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @generated
	 */
	public StringField name() {
		return this.name;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.name = new StringField(_implementation, "name"); //$NON-NLS-1$
		allFieldNames.add("name"); //$NON-NLS-1$
		allFields.put("name", this.name); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}
