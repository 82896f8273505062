package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.BooleanField;
import com.ibm.team.repository.common.internal.querypath.EnumField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;
import com.ibm.team.repository.service.internal.dto.query.BaseOAuthConsumerRegistrationDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>OAuthConsumerRegistrationDTO</b></em>'.
 * @generated
 */
public class OAuthConsumerRegistrationDTOQueryModelImpl extends HelperQueryModelImpl implements BaseOAuthConsumerRegistrationDTOQueryModel.ManyOAuthConsumerRegistrationDTOQueryModel, BaseOAuthConsumerRegistrationDTOQueryModel.OAuthConsumerRegistrationDTOQueryModel {

	private StringField key;
	private BooleanField trusted;
	private StringField name;
	private StringField userId;
	private EnumField secretType;
	private StringField secret;

	/**
	 * @generated
	 */
	public OAuthConsumerRegistrationDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField key() {
		return this.key;
	}

	/**
	 * @generated
	 */
	public BooleanField trusted() {
		return this.trusted;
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
	public StringField userId() {
		return this.userId;
	}

	/**
	 * @generated
	 */
	public EnumField secretType() {
		return this.secretType;
	}

	/**
	 * @generated
	 */
	public StringField secret() {
		return this.secret;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.key = new StringField(_implementation, "key"); //$NON-NLS-1$
		allFieldNames.add("key"); //$NON-NLS-1$
		allFields.put("key", this.key); //$NON-NLS-1$
		this.trusted = new BooleanField(_implementation, "trusted"); //$NON-NLS-1$
		allFieldNames.add("trusted"); //$NON-NLS-1$
		allFields.put("trusted", this.trusted); //$NON-NLS-1$
		this.name = new StringField(_implementation, "name"); //$NON-NLS-1$
		allFieldNames.add("name"); //$NON-NLS-1$
		allFields.put("name", this.name); //$NON-NLS-1$
		this.userId = new StringField(_implementation, "userId"); //$NON-NLS-1$
		allFieldNames.add("userId"); //$NON-NLS-1$
		allFields.put("userId", this.userId); //$NON-NLS-1$
		this.secretType = new EnumField(_implementation, "secretType"); //$NON-NLS-1$
		allFieldNames.add("secretType"); //$NON-NLS-1$
		allFields.put("secretType", this.secretType); //$NON-NLS-1$
		this.secret = new StringField(_implementation, "secret"); //$NON-NLS-1$
		allFieldNames.add("secret"); //$NON-NLS-1$
		allFields.put("secret", this.secret); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}
