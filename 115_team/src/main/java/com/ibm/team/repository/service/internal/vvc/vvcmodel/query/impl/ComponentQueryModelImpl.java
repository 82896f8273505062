package com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.BooleanField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.internal.querypath.UUIDField;
import com.ibm.team.repository.common.model.query.impl.AuditableQueryModelImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseComponentQueryModel;
import com.ibm.team.repository.service.vvc.query.IBaseComponentQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>Component</b></em>'.
 * @generated
 */
public class ComponentQueryModelImpl extends AuditableQueryModelImpl implements BaseComponentQueryModel.ManyComponentQueryModel, BaseComponentQueryModel.ComponentQueryModel, IBaseComponentQueryModel.IManyComponentQueryModel, IBaseComponentQueryModel.IComponentQueryModel {

	private StringField id;
	private StringField name;
	private StringField description;
	private UUIDField projectAreaId;
	private BooleanField archived;
	private ConfigurationQueryModelImpl firstRootStream;

	/**
	 * @generated
	 */
	public ComponentQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("Component", "com.ibm.team.vvc"); //$NON-NLS-1$ //$NON-NLS-2$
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
	public StringField name() {
		return this.name;
	}

	/**
	 * @generated
	 */
	public StringField description() {
		return this.description;
	}

	/**
	 * @generated
	 */
	public UUIDField projectAreaId() {
		return this.projectAreaId;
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
	public ConfigurationQueryModelImpl firstRootStream() {
		synchronized (this) {
			if (firstRootStream == null) {
				this.firstRootStream = new ConfigurationQueryModelImpl(this._implementation, "firstRootStream"); //$NON-NLS-1$
			}
			return this.firstRootStream;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.id = new StringField(_implementation, "id"); //$NON-NLS-1$
		allFieldNames.add("id"); //$NON-NLS-1$
		allFields.put("id", this.id); //$NON-NLS-1$
		this.name = new StringField(_implementation, "name"); //$NON-NLS-1$
		allFieldNames.add("name"); //$NON-NLS-1$
		allFields.put("name", this.name); //$NON-NLS-1$
		this.description = new StringField(_implementation, "description"); //$NON-NLS-1$
		allFieldNames.add("description"); //$NON-NLS-1$
		allFields.put("description", this.description); //$NON-NLS-1$
		this.projectAreaId = new UUIDField(_implementation, "projectAreaId"); //$NON-NLS-1$
		allFieldNames.add("projectAreaId"); //$NON-NLS-1$
		allFields.put("projectAreaId", this.projectAreaId); //$NON-NLS-1$
		this.archived = new BooleanField(_implementation, "archived"); //$NON-NLS-1$
		allFieldNames.add("archived"); //$NON-NLS-1$
		allFields.put("archived", this.archived); //$NON-NLS-1$
		allReferenceNames.add("firstRootStream"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("firstRootStream".equals(name)) //$NON-NLS-1$
			return this.firstRootStream();
		return super.getReference(name);
	}
}
