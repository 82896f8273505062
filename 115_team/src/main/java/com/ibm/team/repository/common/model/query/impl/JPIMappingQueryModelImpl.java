package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.internal.querypath.UUIDField;
import com.ibm.team.repository.common.model.query.BaseJPIMappingQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>JPIMapping</b></em>'.
 * @generated
 */
public class JPIMappingQueryModelImpl extends SimpleItemQueryModelImpl implements BaseJPIMappingQueryModel.ManyJPIMappingQueryModel, BaseJPIMappingQueryModel.JPIMappingQueryModel {

	private StringField url;
	private StringField jpi;
	private UUIDField mappingEventId;

	/**
	 * @generated
	 */
	public JPIMappingQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("JPIMapping", "com.ibm.team.repository"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @generated
	 */
	public StringField url() {
		return this.url;
	}

	/**
	 * @generated
	 */
	public StringField jpi() {
		return this.jpi;
	}

	/**
	 * @generated
	 */
	public UUIDField mappingEventId() {
		return this.mappingEventId;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.url = new StringField(_implementation, "url"); //$NON-NLS-1$
		allFieldNames.add("url"); //$NON-NLS-1$
		allFields.put("url", this.url); //$NON-NLS-1$
		this.jpi = new StringField(_implementation, "jpi"); //$NON-NLS-1$
		allFieldNames.add("jpi"); //$NON-NLS-1$
		allFields.put("jpi", this.jpi); //$NON-NLS-1$
		this.mappingEventId = new UUIDField(_implementation, "mappingEventId"); //$NON-NLS-1$
		allFieldNames.add("mappingEventId"); //$NON-NLS-1$
		allFields.put("mappingEventId", this.mappingEventId); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}
