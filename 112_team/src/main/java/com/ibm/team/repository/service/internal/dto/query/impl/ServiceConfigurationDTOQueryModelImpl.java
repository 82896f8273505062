package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.service.internal.dto.query.BaseServiceConfigurationDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ServiceConfigurationDTO</b></em>'.
 * @generated
 */
public class ServiceConfigurationDTOQueryModelImpl extends AbstractQueryPathModel implements BaseServiceConfigurationDTOQueryModel.ManyServiceConfigurationDTOQueryModel, BaseServiceConfigurationDTOQueryModel.ServiceConfigurationDTOQueryModel {

	private StringField service;
	private ConfigurationPropertyDTOQueryModelImpl properties;
	private StringField implementationClassName;

	/**
	 * @generated
	 */
	public ServiceConfigurationDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField service() {
		return this.service;
	}

	/**
	 * @generated
	 */
	public ConfigurationPropertyDTOQueryModelImpl properties() {
		synchronized (this) {
			if (properties == null) {
				this.properties = new ConfigurationPropertyDTOQueryModelImpl(this._implementation, "properties"); //$NON-NLS-1$
				getImplementation(this.properties).setSingleValueRef(false);
			}
			return this.properties;
		}
	}

	/**
	 * @generated
	 */
	public StringField implementationClassName() {
		return this.implementationClassName;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.service = new StringField(_implementation, "service"); //$NON-NLS-1$
		allFieldNames.add("service"); //$NON-NLS-1$
		allFields.put("service", this.service); //$NON-NLS-1$
		allReferenceNames.add("properties"); //$NON-NLS-1$
		this.implementationClassName = new StringField(_implementation, "implementationClassName"); //$NON-NLS-1$
		allFieldNames.add("implementationClassName"); //$NON-NLS-1$
		allFields.put("implementationClassName", this.implementationClassName); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("properties".equals(name)) //$NON-NLS-1$
			return this.properties();
		return super.getReference(name);
	}
}
