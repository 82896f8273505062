package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.NumericField;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.BaseDBTableSizeDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>DBTableSizeDTO</b></em>'.
 * @generated
 */
public class DBTableSizeDTOQueryModelImpl extends HelperQueryModelImpl implements BaseDBTableSizeDTOQueryModel.ManyDBTableSizeDTOQueryModel, BaseDBTableSizeDTOQueryModel.DBTableSizeDTOQueryModel {

	private StringField component;
	private StringField typeName;
	private NumericField itemCount;
	private NumericField stateCount;
	private NumericField contentSize;

	/**
	 * @generated
	 */
	public DBTableSizeDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField component() {
		return this.component;
	}

	/**
	 * @generated
	 */
	public StringField typeName() {
		return this.typeName;
	}

	/**
	 * @generated
	 */
	public NumericField itemCount() {
		return this.itemCount;
	}

	/**
	 * @generated
	 */
	public NumericField stateCount() {
		return this.stateCount;
	}

	/**
	 * @generated
	 */
	public NumericField contentSize() {
		return this.contentSize;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.component = new StringField(_implementation, "component"); //$NON-NLS-1$
		allFieldNames.add("component"); //$NON-NLS-1$
		allFields.put("component", this.component); //$NON-NLS-1$
		this.typeName = new StringField(_implementation, "typeName"); //$NON-NLS-1$
		allFieldNames.add("typeName"); //$NON-NLS-1$
		allFields.put("typeName", this.typeName); //$NON-NLS-1$
		this.itemCount = new NumericField(_implementation, "itemCount"); //$NON-NLS-1$
		allFieldNames.add("itemCount"); //$NON-NLS-1$
		allFields.put("itemCount", this.itemCount); //$NON-NLS-1$
		this.stateCount = new NumericField(_implementation, "stateCount"); //$NON-NLS-1$
		allFieldNames.add("stateCount"); //$NON-NLS-1$
		allFields.put("stateCount", this.stateCount); //$NON-NLS-1$
		this.contentSize = new NumericField(_implementation, "contentSize"); //$NON-NLS-1$
		allFieldNames.add("contentSize"); //$NON-NLS-1$
		allFields.put("contentSize", this.contentSize); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}
