package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.service.internal.dto.query.BaseServiceStatusDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ServiceStatusDTO</b></em>'.
 * @generated
 */
public class ServiceStatusDTOQueryModelImpl extends AbstractQueryPathModel implements BaseServiceStatusDTOQueryModel.ManyServiceStatusDTOQueryModel, BaseServiceStatusDTOQueryModel.ServiceStatusDTOQueryModel {

	private StatusDTOQueryModelImpl status;
	private ServiceDTOQueryModelImpl service;

	/**
	 * @generated
	 */
	public ServiceStatusDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StatusDTOQueryModelImpl status() {
		synchronized (this) {
			if (status == null) {
				this.status = new StatusDTOQueryModelImpl(this._implementation, "status"); //$NON-NLS-1$
			}
			return this.status;
		}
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
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("status"); //$NON-NLS-1$
		allReferenceNames.add("service"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("status".equals(name)) //$NON-NLS-1$
			return this.status();
		if ("service".equals(name)) //$NON-NLS-1$
			return this.service();
		return super.getReference(name);
	}
}
