package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.BaseURLChangeEventQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>URLChangeEvent</b></em>'.
 * @generated
 */
public class URLChangeEventQueryModelImpl extends HelperQueryModelImpl implements BaseURLChangeEventQueryModel.ManyURLChangeEventQueryModel, BaseURLChangeEventQueryModel.URLChangeEventQueryModel {

	private StringField oldURL;
	private StringField newURL;

	/**
	 * @generated
	 */
	public URLChangeEventQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField oldURL() {
		return this.oldURL;
	}

	/**
	 * @generated
	 */
	public StringField newURL() {
		return this.newURL;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.oldURL = new StringField(_implementation, "oldURL"); //$NON-NLS-1$
		allFieldNames.add("oldURL"); //$NON-NLS-1$
		allFields.put("oldURL", this.oldURL); //$NON-NLS-1$
		this.newURL = new StringField(_implementation, "newURL"); //$NON-NLS-1$
		allFieldNames.add("newURL"); //$NON-NLS-1$
		allFields.put("newURL", this.newURL); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}
