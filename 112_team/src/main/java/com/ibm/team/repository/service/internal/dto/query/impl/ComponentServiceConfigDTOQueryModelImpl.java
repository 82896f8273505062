package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;
import com.ibm.team.repository.service.internal.dto.query.BaseComponentServiceConfigDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ComponentServiceConfigDTO</b></em>'.
 * @generated
 */
public class ComponentServiceConfigDTOQueryModelImpl extends HelperQueryModelImpl implements BaseComponentServiceConfigDTOQueryModel.ManyComponentServiceConfigDTOQueryModel, BaseComponentServiceConfigDTOQueryModel.ComponentServiceConfigDTOQueryModel {

	private ServiceDTOQueryModelImpl service;
	private ServiceConfigurationDTOQueryModelImpl config;

	/**
	 * @generated
	 */
	public ComponentServiceConfigDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public ServiceDTOQueryModelImpl service() {
		synchronized (this) {
			if (service == null) {
				this.service = new ServiceDTOQueryModelImpl(this._implementation, "service"); //$NON-NLS-1$
			}
			return this.service;
		}
	}

	/**
	 * @generated
	 */
	public ServiceConfigurationDTOQueryModelImpl config() {
		synchronized (this) {
			if (config == null) {
				this.config = new ServiceConfigurationDTOQueryModelImpl(this._implementation, "config"); //$NON-NLS-1$
			}
			return this.config;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("service"); //$NON-NLS-1$
		allReferenceNames.add("config"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("service".equals(name)) //$NON-NLS-1$
			return this.service();
		if ("config".equals(name)) //$NON-NLS-1$
			return this.config();
		return super.getReference(name);
	}
}
