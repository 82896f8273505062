package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.service.internal.dto.query.BaseRoleAssignmentDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>RoleAssignmentDTO</b></em>'.
 * @generated
 */
public class RoleAssignmentDTOQueryModelImpl extends AbstractQueryPathModel implements BaseRoleAssignmentDTOQueryModel.ManyRoleAssignmentDTOQueryModel, BaseRoleAssignmentDTOQueryModel.RoleAssignmentDTOQueryModel {

	private StringField contributorItemId;
	private StringField contributorName;

	/**
	 * @generated
	 */
	public RoleAssignmentDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField contributorItemId() {
		return this.contributorItemId;
	}

	/**
	 * @generated
	 */
	public StringField contributorName() {
		return this.contributorName;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.contributorItemId = new StringField(_implementation, "contributorItemId"); //$NON-NLS-1$
		allFieldNames.add("contributorItemId"); //$NON-NLS-1$
		allFields.put("contributorItemId", this.contributorItemId); //$NON-NLS-1$
		this.contributorName = new StringField(_implementation, "contributorName"); //$NON-NLS-1$
		allFieldNames.add("contributorName"); //$NON-NLS-1$
		allFields.put("contributorName", this.contributorName); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}
