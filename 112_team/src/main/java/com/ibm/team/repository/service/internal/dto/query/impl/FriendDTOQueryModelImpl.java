package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.BooleanField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;
import com.ibm.team.repository.service.internal.dto.query.BaseFriendDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>FriendDTO</b></em>'.
 * @generated
 */
public class FriendDTOQueryModelImpl extends HelperQueryModelImpl implements BaseFriendDTOQueryModel.ManyFriendDTOQueryModel, BaseFriendDTOQueryModel.FriendDTOQueryModel {

	private StringField title;
	private StringField rootServicesURL;
	private StringField oAuthConsumerKey;
	private BooleanField internal;
	private StringField id;
	private StringField oAuthConsumerSecret;
	private StringField scrURL;

	/**
	 * @generated
	 */
	public FriendDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField title() {
		return this.title;
	}

	/**
	 * @generated
	 */
	public StringField rootServicesURL() {
		return this.rootServicesURL;
	}

	/**
	 * @generated
	 */
	public StringField oAuthConsumerKey() {
		return this.oAuthConsumerKey;
	}

	/**
	 * @generated
	 */
	public BooleanField internal() {
		return this.internal;
	}

	/**
	 * @generated
	 */
	public StringField id() {
		return this.id;
	}

	/**
	 * @generated
	 */
	public StringField oAuthConsumerSecret() {
		return this.oAuthConsumerSecret;
	}

	/**
	 * @generated
	 */
	public StringField scrURL() {
		return this.scrURL;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.title = new StringField(_implementation, "title"); //$NON-NLS-1$
		allFieldNames.add("title"); //$NON-NLS-1$
		allFields.put("title", this.title); //$NON-NLS-1$
		this.rootServicesURL = new StringField(_implementation, "rootServicesURL"); //$NON-NLS-1$
		allFieldNames.add("rootServicesURL"); //$NON-NLS-1$
		allFields.put("rootServicesURL", this.rootServicesURL); //$NON-NLS-1$
		this.oAuthConsumerKey = new StringField(_implementation, "oAuthConsumerKey"); //$NON-NLS-1$
		allFieldNames.add("oAuthConsumerKey"); //$NON-NLS-1$
		allFields.put("oAuthConsumerKey", this.oAuthConsumerKey); //$NON-NLS-1$
		this.internal = new BooleanField(_implementation, "internal"); //$NON-NLS-1$
		allFieldNames.add("internal"); //$NON-NLS-1$
		allFields.put("internal", this.internal); //$NON-NLS-1$
		this.id = new StringField(_implementation, "id"); //$NON-NLS-1$
		allFieldNames.add("id"); //$NON-NLS-1$
		allFields.put("id", this.id); //$NON-NLS-1$
		this.oAuthConsumerSecret = new StringField(_implementation, "oAuthConsumerSecret"); //$NON-NLS-1$
		allFieldNames.add("oAuthConsumerSecret"); //$NON-NLS-1$
		allFields.put("oAuthConsumerSecret", this.oAuthConsumerSecret); //$NON-NLS-1$
		this.scrURL = new StringField(_implementation, "scrURL"); //$NON-NLS-1$
		allFieldNames.add("scrURL"); //$NON-NLS-1$
		allFields.put("scrURL", this.scrURL); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}
