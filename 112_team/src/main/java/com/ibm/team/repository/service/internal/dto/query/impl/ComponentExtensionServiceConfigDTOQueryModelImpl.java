package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;
import com.ibm.team.repository.service.internal.dto.query.BaseComponentExtensionServiceConfigDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ComponentExtensionServiceConfigDTO</b></em>'.
 * @generated
 */
public class ComponentExtensionServiceConfigDTOQueryModelImpl extends HelperQueryModelImpl implements BaseComponentExtensionServiceConfigDTOQueryModel.ManyComponentExtensionServiceConfigDTOQueryModel, BaseComponentExtensionServiceConfigDTOQueryModel.ComponentExtensionServiceConfigDTOQueryModel {

	private ExtensionServiceDTOQueryModelImpl service;
	private ServiceConfigurationDTOQueryModelImpl config;

	/**
	 * @generated
	 */
	public ComponentExtensionServiceConfigDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public ExtensionServiceDTOQueryModelImpl service() {
		synchronized (this) {
			if (service == null) {
				this.service = new ExtensionServiceDTOQueryModelImpl(this._implementation, "service"); //$NON-NLS-1$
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
