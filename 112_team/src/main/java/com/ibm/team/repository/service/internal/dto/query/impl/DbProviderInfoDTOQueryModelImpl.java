package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.service.internal.dto.query.BaseDbProviderInfoDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>DbProviderInfoDTO</b></em>'.
 * @generated
 */
public class DbProviderInfoDTOQueryModelImpl extends AbstractQueryPathModel implements BaseDbProviderInfoDTOQueryModel.ManyDbProviderInfoDTOQueryModel, BaseDbProviderInfoDTOQueryModel.DbProviderInfoDTOQueryModel {

	private StringField id;
	private StringField implementationClass;

	/**
	 * @generated
	 */
	public DbProviderInfoDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField id() {
		return this.id;
	}

	/**
	 * @generated
	 */
	public StringField implementationClass() {
		return this.implementationClass;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.id = new StringField(_implementation, "id"); //$NON-NLS-1$
		allFieldNames.add("id"); //$NON-NLS-1$
		allFields.put("id", this.id); //$NON-NLS-1$
		this.implementationClass = new StringField(_implementation, "implementationClass"); //$NON-NLS-1$
		allFieldNames.add("implementationClass"); //$NON-NLS-1$
		allFields.put("implementationClass", this.implementationClass); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}
