package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.model.query.BaseServerDescriptionQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ServerDescription</b></em>'.
 * @generated
 */
public class ServerDescriptionQueryModelImpl extends HelperQueryModelImpl implements BaseServerDescriptionQueryModel.ManyServerDescriptionQueryModel, BaseServerDescriptionQueryModel.ServerDescriptionQueryModel {

	private PackageDescriptionQueryModelImpl packageDescriptions;

	/**
	 * @generated
	 */
	public ServerDescriptionQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public PackageDescriptionQueryModelImpl packageDescriptions() {
		synchronized (this) {
			if (packageDescriptions == null) {
				this.packageDescriptions = new PackageDescriptionQueryModelImpl(this._implementation, "packageDescriptions"); //$NON-NLS-1$
				getImplementation(this.packageDescriptions).setSingleValueRef(false);
			}
			return this.packageDescriptions;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		allReferenceNames.add("packageDescriptions"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("packageDescriptions".equals(name)) //$NON-NLS-1$
			return this.packageDescriptions();
		return super.getReference(name);
	}
}
