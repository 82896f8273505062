package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.UUIDField;
import com.ibm.team.repository.service.internal.dto.query.BaseExternalUserRegistryUpdateResponseDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ExternalUserRegistryUpdateResponseDTO</b></em>'.
 * @generated
 */
public class ExternalUserRegistryUpdateResponseDTOQueryModelImpl extends AbstractQueryPathModel implements BaseExternalUserRegistryUpdateResponseDTOQueryModel.ManyExternalUserRegistryUpdateResponseDTOQueryModel, BaseExternalUserRegistryUpdateResponseDTOQueryModel.ExternalUserRegistryUpdateResponseDTOQueryModel {

	private UUIDField oldContributorState;
	private UUIDField newContributorState;
	private UUIDField contributor;

	/**
	 * @generated
	 */
	public ExternalUserRegistryUpdateResponseDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public UUIDField oldContributorState() {
		return this.oldContributorState;
	}

	/**
	 * @generated
	 */
	public UUIDField newContributorState() {
		return this.newContributorState;
	}

	/**
	 * @generated
	 */
	public UUIDField contributor() {
		return this.contributor;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.oldContributorState = new UUIDField(_implementation, "oldContributorState"); //$NON-NLS-1$
		allFieldNames.add("oldContributorState"); //$NON-NLS-1$
		allFields.put("oldContributorState", this.oldContributorState); //$NON-NLS-1$
		this.newContributorState = new UUIDField(_implementation, "newContributorState"); //$NON-NLS-1$
		allFieldNames.add("newContributorState"); //$NON-NLS-1$
		allFields.put("newContributorState", this.newContributorState); //$NON-NLS-1$
		this.contributor = new UUIDField(_implementation, "contributor"); //$NON-NLS-1$
		allFieldNames.add("contributor"); //$NON-NLS-1$
		allFields.put("contributor", this.contributor); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}
