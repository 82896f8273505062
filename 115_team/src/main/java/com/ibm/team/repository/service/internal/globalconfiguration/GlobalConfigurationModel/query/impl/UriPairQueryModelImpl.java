package com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.common.model.query.impl.SimpleItemQueryModelImpl;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.query.BaseUriPairQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>UriPair</b></em>'.
 * @generated
 */
public class UriPairQueryModelImpl extends SimpleItemQueryModelImpl implements BaseUriPairQueryModel.ManyUriPairQueryModel, BaseUriPairQueryModel.UriPairQueryModel {

	private StringField componentURI;
	private StringField configurationURI;
	private UriPairQueryModelImpl children;

	/**
	 * @generated
	 */
	public UriPairQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
		_implementation.setItemType("UriPair", "com.ibm.team.globalconfiguration"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @generated
	 */
	public StringField componentURI() {
		return this.componentURI;
	}

	/**
	 * @generated
	 */
	public StringField configurationURI() {
		return this.configurationURI;
	}

	/**
	 * @generated
	 */
	public UriPairQueryModelImpl children() {
		synchronized (this) {
			if (children == null) {
				this.children = new UriPairQueryModelImpl(this._implementation, "children"); //$NON-NLS-1$
				getImplementation(this.children).setSingleValueRef(false);
			}
			return this.children;
		}
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.componentURI = new StringField(_implementation, "componentURI"); //$NON-NLS-1$
		allFieldNames.add("componentURI"); //$NON-NLS-1$
		allFields.put("componentURI", this.componentURI); //$NON-NLS-1$
		this.configurationURI = new StringField(_implementation, "configurationURI"); //$NON-NLS-1$
		allFieldNames.add("configurationURI"); //$NON-NLS-1$
		allFields.put("configurationURI", this.configurationURI); //$NON-NLS-1$
		allReferenceNames.add("children"); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		if ("children".equals(name)) //$NON-NLS-1$
			return this.children();
		return super.getReference(name);
	}
}
