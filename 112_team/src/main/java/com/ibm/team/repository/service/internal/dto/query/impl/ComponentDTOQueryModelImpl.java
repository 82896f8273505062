package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.service.internal.dto.query.BaseComponentDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ComponentDTO</b></em>'.
 * @generated
 */
public class ComponentDTOQueryModelImpl extends AbstractQueryPathModel implements BaseComponentDTOQueryModel.ManyComponentDTOQueryModel, BaseComponentDTOQueryModel.ComponentDTOQueryModel {

	private ServiceDTOQueryModelImpl services;
	private StringField id;
	private StringField name;
	private StringField modelURI;
	private ExtensionServiceDTOQueryModelImpl extensionServices;

	/**
	 * @generated
	 */
	public ComponentDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public ServiceDTOQueryModelImpl services() {
		synchronized (this) {
			if (services == null) {
				this.services = new ServiceDTOQueryModelImpl(this._implementation, "services"); //$NON-NLS-1$
				getImplementation(this.services).setSingleValueRef(false);
			}
			return this.services;
		}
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
	public StringField modelURI() {
		return this.modelURI;
	}

	/**
	 * @generated
	 */
	public ExtensionServiceDTOQueryModelImpl extensionServices() {
		synchronized (this) {
			if (extensionServices == null) {
				this.extensionServices = new ExtensionServiceDTOQueryModelImpl(this._implementation, "extensionServices"); //$NON-NLS-1$
				getImplementation(this.extensionServices).setSingleValueRef(false);
			}
			return this.extensionServices;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("services"); //$NON-NLS-1$
		this.id = new StringField(_implementation, "id"); //$NON-NLS-1$
		allFieldNames.add("id"); //$NON-NLS-1$
		allFields.put("id", this.id); //$NON-NLS-1$
		this.name = new StringField(_implementation, "name"); //$NON-NLS-1$
		allFieldNames.add("name"); //$NON-NLS-1$
		allFields.put("name", this.name); //$NON-NLS-1$
		this.modelURI = new StringField(_implementation, "modelURI"); //$NON-NLS-1$
		allFieldNames.add("modelURI"); //$NON-NLS-1$
		allFields.put("modelURI", this.modelURI); //$NON-NLS-1$
		allReferenceNames.add("extensionServices"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("services".equals(name)) //$NON-NLS-1$
			return this.services();
		if ("extensionServices".equals(name)) //$NON-NLS-1$
			return this.extensionServices();
		return super.getReference(name);
	}
}
