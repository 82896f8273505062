package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;
import com.ibm.team.repository.common.model.query.impl.LicenseTypeDTOQueryModelImpl;
import com.ibm.team.repository.service.internal.dto.query.BaseLicenseUploadResultDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>LicenseUploadResultDTO</b></em>'.
 * @generated
 */
public class LicenseUploadResultDTOQueryModelImpl extends HelperQueryModelImpl implements BaseLicenseUploadResultDTOQueryModel.ManyLicenseUploadResultDTOQueryModel, BaseLicenseUploadResultDTOQueryModel.LicenseUploadResultDTOQueryModel {

	private StringField fileName;
	private StringField keyType;
	private LicenseTypeDTOQueryModelImpl policy;
	private StringField agreement;

	/**
	 * @generated
	 */
	public LicenseUploadResultDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField fileName() {
		return this.fileName;
	}

	/**
	 * @generated
	 */
	public StringField keyType() {
		return this.keyType;
	}

	/**
	 * @generated
	 */
	public LicenseTypeDTOQueryModelImpl policy() {
		synchronized (this) {
			if (policy == null) {
				this.policy = new LicenseTypeDTOQueryModelImpl(this._implementation, "policy"); //$NON-NLS-1$
			}
			return this.policy;
		}
	}

	/**
	 * @generated
	 */
	public StringField agreement() {
		return this.agreement;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.fileName = new StringField(_implementation, "fileName"); //$NON-NLS-1$
		allFieldNames.add("fileName"); //$NON-NLS-1$
		allFields.put("fileName", this.fileName); //$NON-NLS-1$
		this.keyType = new StringField(_implementation, "keyType"); //$NON-NLS-1$
		allFieldNames.add("keyType"); //$NON-NLS-1$
		allFields.put("keyType", this.keyType); //$NON-NLS-1$
		allReferenceNames.add("policy"); //$NON-NLS-1$
		this.agreement = new StringField(_implementation, "agreement"); //$NON-NLS-1$
		allFieldNames.add("agreement"); //$NON-NLS-1$
		allFields.put("agreement", this.agreement); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("policy".equals(name)) //$NON-NLS-1$
			return this.policy();
		return super.getReference(name);
	}
}
