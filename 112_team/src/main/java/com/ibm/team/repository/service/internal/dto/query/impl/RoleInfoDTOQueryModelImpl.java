package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.service.internal.dto.query.BaseRoleInfoDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>RoleInfoDTO</b></em>'.
 * @generated
 */
public class RoleInfoDTOQueryModelImpl extends AbstractQueryPathModel implements BaseRoleInfoDTOQueryModel.ManyRoleInfoDTOQueryModel, BaseRoleInfoDTOQueryModel.RoleInfoDTOQueryModel {

	private RoleDTOQueryModelImpl roleDTOs;
	private RoleAssignmentDTOQueryModelImpl roleAssignmentDTOs;

	/**
	 * @generated
	 */
	public RoleInfoDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public RoleDTOQueryModelImpl roleDTOs() {
		synchronized (this) {
			if (roleDTOs == null) {
				this.roleDTOs = new RoleDTOQueryModelImpl(this._implementation, "roleDTOs"); //$NON-NLS-1$
				getImplementation(this.roleDTOs).setSingleValueRef(false);
			}
			return this.roleDTOs;
		}
	}

	/**
	 * @generated
	 */
	public RoleAssignmentDTOQueryModelImpl roleAssignmentDTOs() {
		synchronized (this) {
			if (roleAssignmentDTOs == null) {
				this.roleAssignmentDTOs = new RoleAssignmentDTOQueryModelImpl(this._implementation, "roleAssignmentDTOs"); //$NON-NLS-1$
				getImplementation(this.roleAssignmentDTOs).setSingleValueRef(false);
			}
			return this.roleAssignmentDTOs;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("roleDTOs"); //$NON-NLS-1$
		allReferenceNames.add("roleAssignmentDTOs"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("roleDTOs".equals(name)) //$NON-NLS-1$
			return this.roleDTOs();
		if ("roleAssignmentDTOs".equals(name)) //$NON-NLS-1$
			return this.roleAssignmentDTOs();
		return super.getReference(name);
	}
}
