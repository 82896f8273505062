package com.ibm.team.links.internal.links.query.impl;

import com.ibm.team.links.internal.links.query.BaseReferenceQueryModel;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.ItemHandleQueryModelImpl;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>Reference</b></em>'.
 * @generated
 */
public class ReferenceQueryModelImpl extends HelperQueryModelImpl implements BaseReferenceQueryModel.ManyReferenceQueryModel, BaseReferenceQueryModel.ReferenceQueryModel {

	private ItemHandleQueryModelImpl referencedItem;
	private StringField uri;
	private StringField comment;
	private StringField extraInfo;
	private StringField contentType;

	/**
	 * @generated
	 */
	public ReferenceQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public ItemHandleQueryModelImpl referencedItem() {
		synchronized (this) {
			if (referencedItem == null) {
				this.referencedItem = new ItemHandleQueryModelImpl(this._implementation, "referencedItem"); //$NON-NLS-1$
			}
			return this.referencedItem;
		}
	}

	/**
	 * @generated
	 */
	public StringField uri() {
		return this.uri;
	}

	/**
	 * @generated
	 */
	public StringField comment() {
		return this.comment;
	}

	/**
	 * @generated
	 */
	public StringField extraInfo() {
		return this.extraInfo;
	}

	/**
	 * @generated
	 */
	public StringField contentType() {
		return this.contentType;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("referencedItem"); //$NON-NLS-1$
		this.uri = new StringField(_implementation, "uri"); //$NON-NLS-1$
		allFieldNames.add("uri"); //$NON-NLS-1$
		allFields.put("uri", this.uri); //$NON-NLS-1$
		this.comment = new StringField(_implementation, "comment"); //$NON-NLS-1$
		allFieldNames.add("comment"); //$NON-NLS-1$
		allFields.put("comment", this.comment); //$NON-NLS-1$
		this.extraInfo = new StringField(_implementation, "extraInfo"); //$NON-NLS-1$
		allFieldNames.add("extraInfo"); //$NON-NLS-1$
		allFields.put("extraInfo", this.extraInfo); //$NON-NLS-1$
		this.contentType = new StringField(_implementation, "contentType"); //$NON-NLS-1$
		allFieldNames.add("contentType"); //$NON-NLS-1$
		allFields.put("contentType", this.contentType); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("referencedItem".equals(name)) //$NON-NLS-1$
			return this.referencedItem();
		return super.getReference(name);
	}
}
