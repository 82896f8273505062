package com.ibm.team.projectmove.internal.projectmove.query.impl;

import com.ibm.team.projectmove.internal.projectmove.query.BaseStackTraceQueryModel;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>StackTrace</b></em>'.
 * @generated
 */
public class StackTraceQueryModelImpl extends HelperQueryModelImpl implements BaseStackTraceQueryModel.ManyStackTraceQueryModel, BaseStackTraceQueryModel.StackTraceQueryModel {

	private StringField flattened;
	private StringField component;

	/**
	 * @generated
	 */
	public StackTraceQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField flattened() {
		return this.flattened;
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
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.flattened = new StringField(_implementation, "flattened"); //$NON-NLS-1$
		allFieldNames.add("flattened"); //$NON-NLS-1$
		allFields.put("flattened", this.flattened); //$NON-NLS-1$
		this.component = new StringField(_implementation, "component"); //$NON-NLS-1$
		allFieldNames.add("component"); //$NON-NLS-1$
		allFields.put("component", this.component); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}
