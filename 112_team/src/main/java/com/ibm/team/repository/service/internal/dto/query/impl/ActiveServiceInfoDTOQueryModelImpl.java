package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.NumericField;
import com.ibm.team.repository.service.internal.dto.query.BaseActiveServiceInfoDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ActiveServiceInfoDTO</b></em>'.
 * @generated
 */
public class ActiveServiceInfoDTOQueryModelImpl extends AbstractQueryPathModel implements BaseActiveServiceInfoDTOQueryModel.ManyActiveServiceInfoDTOQueryModel, BaseActiveServiceInfoDTOQueryModel.ActiveServiceInfoDTOQueryModel {

	private ActiveServiceDTOQueryModelImpl services;
	private NumericField currentTime;

	/**
	 * @generated
	 */
	public ActiveServiceInfoDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public ActiveServiceDTOQueryModelImpl services() {
		synchronized (this) {
			if (services == null) {
				this.services = new ActiveServiceDTOQueryModelImpl(this._implementation, "services"); //$NON-NLS-1$
				getImplementation(this.services).setSingleValueRef(false);
			}
			return this.services;
		}
	}

	/**
	 * @generated
	 */
	public NumericField currentTime() {
		return this.currentTime;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("services"); //$NON-NLS-1$
		this.currentTime = new NumericField(_implementation, "currentTime"); //$NON-NLS-1$
		allFieldNames.add("currentTime"); //$NON-NLS-1$
		allFields.put("currentTime", this.currentTime); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("services".equals(name)) //$NON-NLS-1$
			return this.services();
		return super.getReference(name);
	}
}
