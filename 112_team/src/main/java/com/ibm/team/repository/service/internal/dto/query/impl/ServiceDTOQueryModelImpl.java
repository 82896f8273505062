package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.EnumField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.service.internal.dto.query.BaseServiceDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ServiceDTO</b></em>'.
 * @generated
 */
public class ServiceDTOQueryModelImpl extends AbstractQueryPathModel implements BaseServiceDTOQueryModel.ManyServiceDTOQueryModel, BaseServiceDTOQueryModel.ServiceDTOQueryModel {

	private StringField interfaceName;
	private EnumField visibililty;
	private StringField implementationClassName;
	private StringField aliasName;

	/**
	 * @generated
	 */
	public ServiceDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField interfaceName() {
		return this.interfaceName;
	}

	/**
	 * @generated
	 */
	public EnumField visibililty() {
		return this.visibililty;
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
	public StringField aliasName() {
		return this.aliasName;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.interfaceName = new StringField(_implementation, "interfaceName"); //$NON-NLS-1$
		allFieldNames.add("interfaceName"); //$NON-NLS-1$
		allFields.put("interfaceName", this.interfaceName); //$NON-NLS-1$
		this.visibililty = new EnumField(_implementation, "visibililty"); //$NON-NLS-1$
		allFieldNames.add("visibililty"); //$NON-NLS-1$
		allFields.put("visibililty", this.visibililty); //$NON-NLS-1$
		this.implementationClassName = new StringField(_implementation, "implementationClassName"); //$NON-NLS-1$
		allFieldNames.add("implementationClassName"); //$NON-NLS-1$
		allFields.put("implementationClassName", this.implementationClassName); //$NON-NLS-1$
		this.aliasName = new StringField(_implementation, "aliasName"); //$NON-NLS-1$
		allFieldNames.add("aliasName"); //$NON-NLS-1$
		allFields.put("aliasName", this.aliasName); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}
