package com.ibm.team.repository.common.model.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.BasePackageDescriptionQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>PackageDescription</b></em>'.
 * @generated
 */
public class PackageDescriptionQueryModelImpl extends HelperQueryModelImpl implements BasePackageDescriptionQueryModel.ManyPackageDescriptionQueryModel, BasePackageDescriptionQueryModel.PackageDescriptionQueryModel {

	private StringField nsURI;
	private StringField javaURI;
	private StringField version;

	/**
	 * @generated
	 */
	public PackageDescriptionQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField nsURI() {
		return this.nsURI;
	}

	/**
	 * @generated
	 */
	public StringField javaURI() {
		return this.javaURI;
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
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.nsURI = new StringField(_implementation, "nsURI"); //$NON-NLS-1$
		allFieldNames.add("nsURI"); //$NON-NLS-1$
		allFields.put("nsURI", this.nsURI); //$NON-NLS-1$
		this.javaURI = new StringField(_implementation, "javaURI"); //$NON-NLS-1$
		allFieldNames.add("javaURI"); //$NON-NLS-1$
		allFields.put("javaURI", this.javaURI); //$NON-NLS-1$
		this.version = new StringField(_implementation, "version"); //$NON-NLS-1$
		allFieldNames.add("version"); //$NON-NLS-1$
		allFields.put("version", this.version); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}
