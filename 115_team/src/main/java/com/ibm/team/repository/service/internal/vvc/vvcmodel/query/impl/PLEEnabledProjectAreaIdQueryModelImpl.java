package com.ibm.team.repository.service.internal.vvc.vvcmodel.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.EnumField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.UUIDField;
import com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BasePLEEnabledProjectAreaIdQueryModel;
import com.ibm.team.repository.service.vvc.query.IBasePLEEnabledProjectAreaIdQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>PLEEnabledProjectAreaId</b></em>'.
 * @generated
 */
public class PLEEnabledProjectAreaIdQueryModelImpl extends SimpleItemQueryModelImpl implements BasePLEEnabledProjectAreaIdQueryModel.ManyPLEEnabledProjectAreaIdQueryModel, BasePLEEnabledProjectAreaIdQueryModel.PLEEnabledProjectAreaIdQueryModel, IBasePLEEnabledProjectAreaIdQueryModel.IManyPLEEnabledProjectAreaIdQueryModel, IBasePLEEnabledProjectAreaIdQueryModel.IPLEEnabledProjectAreaIdQueryModel {

	private UUIDField projectAreaId;
	private EnumField enablementState;

	/**
	 * @generated
	 */
	public PLEEnabledProjectAreaIdQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("PLEEnabledProjectAreaId", "com.ibm.team.vvc"); //$NON-NLS-1$ //$NON-NLS-2$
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
	public EnumField enablementState() {
		return this.enablementState;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.projectAreaId = new UUIDField(_implementation, "projectAreaId"); //$NON-NLS-1$
		allFieldNames.add("projectAreaId"); //$NON-NLS-1$
		allFields.put("projectAreaId", this.projectAreaId); //$NON-NLS-1$
		this.enablementState = new EnumField(_implementation, "enablementState"); //$NON-NLS-1$
		allFieldNames.add("enablementState"); //$NON-NLS-1$
		allFields.put("enablementState", this.enablementState); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}
