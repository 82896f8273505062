package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.service.internal.dto.query.BaseExtensionServiceDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ExtensionServiceDTO</b></em>'.
 * @generated
 */
public class ExtensionServiceDTOQueryModelImpl extends AbstractQueryPathModel implements BaseExtensionServiceDTOQueryModel.ManyExtensionServiceDTOQueryModel, BaseExtensionServiceDTOQueryModel.ExtensionServiceDTOQueryModel {

	private StringField implementationClassName;

	/**
	 * @generated
	 */
	public ExtensionServiceDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField implementationClassName() {
		return this.implementationClassName;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.implementationClassName = new StringField(_implementation, "implementationClassName"); //$NON-NLS-1$
		allFieldNames.add("implementationClassName"); //$NON-NLS-1$
		allFields.put("implementationClassName", this.implementationClassName); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}
