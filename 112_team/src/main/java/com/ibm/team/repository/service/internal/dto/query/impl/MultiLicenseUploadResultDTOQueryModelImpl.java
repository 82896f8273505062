package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.model.query.impl.HelperQueryModelImpl;
import com.ibm.team.repository.service.internal.dto.query.BaseMultiLicenseUploadResultDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>MultiLicenseUploadResultDTO</b></em>'.
 * @generated
 */
public class MultiLicenseUploadResultDTOQueryModelImpl extends HelperQueryModelImpl implements BaseMultiLicenseUploadResultDTOQueryModel.ManyMultiLicenseUploadResultDTOQueryModel, BaseMultiLicenseUploadResultDTOQueryModel.MultiLicenseUploadResultDTOQueryModel {

	private LicenseUploadResultDTOQueryModelImpl licenses;

	/**
	 * @generated
	 */
	public MultiLicenseUploadResultDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public LicenseUploadResultDTOQueryModelImpl licenses() {
		synchronized (this) {
			if (licenses == null) {
				this.licenses = new LicenseUploadResultDTOQueryModelImpl(this._implementation, "licenses"); //$NON-NLS-1$
				getImplementation(this.licenses).setSingleValueRef(false);
			}
			return this.licenses;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("licenses"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("licenses".equals(name)) //$NON-NLS-1$
			return this.licenses();
		return super.getReference(name);
	}
}
