package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.BaseOAuthServiceProviderInfoQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>OAuthServiceProviderInfo</b></em>'.
 * @generated
 */
public class OAuthServiceProviderInfoQueryModelImpl extends HelperQueryModelImpl implements BaseOAuthServiceProviderInfoQueryModel.ManyOAuthServiceProviderInfoQueryModel, BaseOAuthServiceProviderInfoQueryModel.OAuthServiceProviderInfoQueryModel {

	private StringField realm;
	private StringField consumerKey;

	/**
	 * @generated
	 */
	public OAuthServiceProviderInfoQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField realm() {
		return this.realm;
	}

	/**
	 * @generated
	 */
	public StringField consumerKey() {
		return this.consumerKey;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.realm = new StringField(_implementation, "realm"); //$NON-NLS-1$
		allFieldNames.add("realm"); //$NON-NLS-1$
		allFields.put("realm", this.realm); //$NON-NLS-1$
		this.consumerKey = new StringField(_implementation, "consumerKey"); //$NON-NLS-1$
		allFieldNames.add("consumerKey"); //$NON-NLS-1$
		allFields.put("consumerKey", this.consumerKey); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}
