package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.service.internal.dto.query.BaseComponentStatusDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ComponentStatusDTO</b></em>'.
 * @generated
 */
public class ComponentStatusDTOQueryModelImpl extends AbstractQueryPathModel implements BaseComponentStatusDTOQueryModel.ManyComponentStatusDTOQueryModel, BaseComponentStatusDTOQueryModel.ComponentStatusDTOQueryModel {

	private ServiceStatusDTOQueryModelImpl serviceStatuses;
	private ComponentDTOQueryModelImpl component;

	/**
	 * @generated
	 */
	public ComponentStatusDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public ServiceStatusDTOQueryModelImpl serviceStatuses() {
		synchronized (this) {
			if (serviceStatuses == null) {
				this.serviceStatuses = new ServiceStatusDTOQueryModelImpl(this._implementation, "serviceStatuses"); //$NON-NLS-1$
				getImplementation(this.serviceStatuses).setSingleValueRef(false);
			}
			return this.serviceStatuses;
		}
	}

	/**
	 * @generated
	 */
	public ComponentDTOQueryModelImpl component() {
		synchronized (this) {
			if (component == null) {
				this.component = new ComponentDTOQueryModelImpl(this._implementation, "component"); //$NON-NLS-1$
			}
			return this.component;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("serviceStatuses"); //$NON-NLS-1$
		allReferenceNames.add("component"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("serviceStatuses".equals(name)) //$NON-NLS-1$
			return this.serviceStatuses();
		if ("component".equals(name)) //$NON-NLS-1$
			return this.component();
		return super.getReference(name);
	}
}
