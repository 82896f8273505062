package com.ibm.team.links.internal.links.query.impl;

import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.BooleanField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.impl.AuditableQueryModelImpl;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>AuditableLink</b></em>'.
 * @generated
 */
public class AuditableLinkQueryModelImpl extends AuditableQueryModelImpl implements BaseAuditableLinkQueryModel.ManyAuditableLinkQueryModel, BaseAuditableLinkQueryModel.AuditableLinkQueryModel {

	private StringField name;
	private ReferenceQueryModelImpl sourceRef;
	private ReferenceQueryModelImpl targetRef;
	private BooleanField archived;

	/**
	 * @generated
	 */
	public AuditableLinkQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("AuditableLink", "com.ibm.team.links"); //$NON-NLS-1$ //$NON-NLS-2$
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
	public ReferenceQueryModelImpl sourceRef() {
		synchronized (this) {
			if (sourceRef == null) {
				this.sourceRef = new ReferenceQueryModelImpl(this._implementation, "sourceRef"); //$NON-NLS-1$
			}
			return this.sourceRef;
		}
	}

	/**
	 * @generated
	 */
	public ReferenceQueryModelImpl targetRef() {
		synchronized (this) {
			if (targetRef == null) {
				this.targetRef = new ReferenceQueryModelImpl(this._implementation, "targetRef"); //$NON-NLS-1$
			}
			return this.targetRef;
		}
	}

	/**
	 * @generated
	 */
	public BooleanField archived() {
		return this.archived;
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
		allReferenceNames.add("sourceRef"); //$NON-NLS-1$
		allReferenceNames.add("targetRef"); //$NON-NLS-1$
		this.archived = new BooleanField(_implementation, "archived"); //$NON-NLS-1$
		allFieldNames.add("archived"); //$NON-NLS-1$
		allFields.put("archived", this.archived); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("sourceRef".equals(name)) //$NON-NLS-1$
			return this.sourceRef();
		if ("targetRef".equals(name)) //$NON-NLS-1$
			return this.targetRef();
		return super.getReference(name);
	}
}
