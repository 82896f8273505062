package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;
import com.ibm.team.repository.service.internal.dto.query.BaseComponentConfigDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ComponentConfigDTO</b></em>'.
 * @generated
 */
public class ComponentConfigDTOQueryModelImpl extends HelperQueryModelImpl implements BaseComponentConfigDTOQueryModel.ManyComponentConfigDTOQueryModel, BaseComponentConfigDTOQueryModel.ComponentConfigDTOQueryModel {

	private ComponentExtensionServiceConfigDTOQueryModelImpl extensionServices;
	private ComponentServiceConfigDTOQueryModelImpl services;
	private ComponentDTOQueryModelImpl componentInfo;

	/**
	 * @generated
	 */
	public ComponentConfigDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public ComponentExtensionServiceConfigDTOQueryModelImpl extensionServices() {
		synchronized (this) {
			if (extensionServices == null) {
				this.extensionServices = new ComponentExtensionServiceConfigDTOQueryModelImpl(this._implementation, "extensionServices"); //$NON-NLS-1$
				getImplementation(this.extensionServices).setSingleValueRef(false);
			}
			return this.extensionServices;
		}
	}

	/**
	 * @generated
	 */
	public ComponentServiceConfigDTOQueryModelImpl services() {
		synchronized (this) {
			if (services == null) {
				this.services = new ComponentServiceConfigDTOQueryModelImpl(this._implementation, "services"); //$NON-NLS-1$
				getImplementation(this.services).setSingleValueRef(false);
			}
			return this.services;
		}
	}

	/**
	 * @generated
	 */
	public ComponentDTOQueryModelImpl componentInfo() {
		synchronized (this) {
			if (componentInfo == null) {
				this.componentInfo = new ComponentDTOQueryModelImpl(this._implementation, "componentInfo"); //$NON-NLS-1$
			}
			return this.componentInfo;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("extensionServices"); //$NON-NLS-1$
		allReferenceNames.add("services"); //$NON-NLS-1$
		allReferenceNames.add("componentInfo"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("extensionServices".equals(name)) //$NON-NLS-1$
			return this.extensionServices();
		if ("services".equals(name)) //$NON-NLS-1$
			return this.services();
		if ("componentInfo".equals(name)) //$NON-NLS-1$
			return this.componentInfo();
		return super.getReference(name);
	}
}
