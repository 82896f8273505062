package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;
import com.ibm.team.repository.service.internal.dto.query.BaseProductInfoDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ProductInfoDTO</b></em>'.
 * @generated
 */
public class ProductInfoDTOQueryModelImpl extends HelperQueryModelImpl implements BaseProductInfoDTOQueryModel.ManyProductInfoDTOQueryModel, BaseProductInfoDTOQueryModel.ProductInfoDTOQueryModel {

	private StringField id;
	private StringField buildId;
	private StringField name;
	private StringField version;
	private PatchInfoDTOQueryModelImpl patches;

	/**
	 * @generated
	 */
	public ProductInfoDTOQueryModelImpl(IQueryPath anExtent, String aField) {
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
	public StringField buildId() {
		return this.buildId;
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
	public StringField version() {
		return this.version;
	}

	/**
	 * @generated
	 */
	public PatchInfoDTOQueryModelImpl patches() {
		synchronized (this) {
			if (patches == null) {
				this.patches = new PatchInfoDTOQueryModelImpl(this._implementation, "patches"); //$NON-NLS-1$
				getImplementation(this.patches).setSingleValueRef(false);
			}
			return this.patches;
		}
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
		this.buildId = new StringField(_implementation, "buildId"); //$NON-NLS-1$
		allFieldNames.add("buildId"); //$NON-NLS-1$
		allFields.put("buildId", this.buildId); //$NON-NLS-1$
		this.name = new StringField(_implementation, "name"); //$NON-NLS-1$
		allFieldNames.add("name"); //$NON-NLS-1$
		allFields.put("name", this.name); //$NON-NLS-1$
		this.version = new StringField(_implementation, "version"); //$NON-NLS-1$
		allFieldNames.add("version"); //$NON-NLS-1$
		allFields.put("version", this.version); //$NON-NLS-1$
		allReferenceNames.add("patches"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("patches".equals(name)) //$NON-NLS-1$
			return this.patches();
		return super.getReference(name);
	}
}
