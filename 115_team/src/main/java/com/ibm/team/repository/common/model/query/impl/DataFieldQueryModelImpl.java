package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.NumericField;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.BaseDataFieldQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>DataField</b></em>'.
 * @generated
 */
public class DataFieldQueryModelImpl extends HelperQueryModelImpl implements BaseDataFieldQueryModel.ManyDataFieldQueryModel, BaseDataFieldQueryModel.DataFieldQueryModel {

	private StringField name;
	private NumericField fieldType;

	/**
	 * @generated
	 */
	public DataFieldQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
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
	public NumericField fieldType() {
		return this.fieldType;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.name = new StringField(_implementation, "name"); //$NON-NLS-1$
		allFieldNames.add("name"); //$NON-NLS-1$
		allFields.put("name", this.name); //$NON-NLS-1$
		this.fieldType = new NumericField(_implementation, "fieldType"); //$NON-NLS-1$
		allFieldNames.add("fieldType"); //$NON-NLS-1$
		allFields.put("fieldType", this.fieldType); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}
