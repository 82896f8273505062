package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.EnumField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.NumericField;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.service.internal.dto.query.BasePropertyStatusDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>PropertyStatusDTO</b></em>'.
 * @generated
 */
public class PropertyStatusDTOQueryModelImpl extends AbstractQueryPathModel implements BasePropertyStatusDTOQueryModel.ManyPropertyStatusDTOQueryModel, BasePropertyStatusDTOQueryModel.PropertyStatusDTOQueryModel {

	private StringField message;
	private StringField name;
	private EnumField code;
	private StringField implementationClassName;
	private NumericField id;

	/**
	 * @generated
	 */
	public PropertyStatusDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField message() {
		return this.message;
	}

	/**
	 * @generated
	 */
	public StringField name() {
		return this.name;
	}

	/**
	 * @generated
	 */
	public EnumField code() {
		return this.code;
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
	public NumericField id() {
		return this.id;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.message = new StringField(_implementation, "message"); //$NON-NLS-1$
		allFieldNames.add("message"); //$NON-NLS-1$
		allFields.put("message", this.message); //$NON-NLS-1$
		this.name = new StringField(_implementation, "name"); //$NON-NLS-1$
		allFieldNames.add("name"); //$NON-NLS-1$
		allFields.put("name", this.name); //$NON-NLS-1$
		this.code = new EnumField(_implementation, "code"); //$NON-NLS-1$
		allFieldNames.add("code"); //$NON-NLS-1$
		allFields.put("code", this.code); //$NON-NLS-1$
		this.implementationClassName = new StringField(_implementation, "implementationClassName"); //$NON-NLS-1$
		allFieldNames.add("implementationClassName"); //$NON-NLS-1$
		allFields.put("implementationClassName", this.implementationClassName); //$NON-NLS-1$
		this.id = new NumericField(_implementation, "id"); //$NON-NLS-1$
		allFieldNames.add("id"); //$NON-NLS-1$
		allFields.put("id", this.id); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}
