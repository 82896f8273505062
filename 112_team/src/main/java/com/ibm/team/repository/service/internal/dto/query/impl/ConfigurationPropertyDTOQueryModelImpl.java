package com.ibm.team.repository.service.internal.dto.query.impl;

import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.internal.querypath.EnumField;
import com.ibm.team.repository.common.internal.querypath.IQueryPath;
import com.ibm.team.repository.common.internal.querypath.StringField;
import com.ibm.team.repository.service.internal.dto.query.BaseConfigurationPropertyDTOQueryModel;
import java.util.List;
import java.util.Map;

/**
 * The query model implementation of '<em><b>ConfigurationPropertyDTO</b></em>'.
 * @generated
 */
public class ConfigurationPropertyDTOQueryModelImpl extends AbstractQueryPathModel implements BaseConfigurationPropertyDTOQueryModel.ManyConfigurationPropertyDTOQueryModel, BaseConfigurationPropertyDTOQueryModel.ConfigurationPropertyDTOQueryModel {

	private StringField displayName;
	private StringField name;
	private StringField defaultValue;
	private StringField overrideValue;
	private StringField description;
	private EnumField accessPolicy;
	private EnumField updatePolicy;
	private EnumField propertyType;

	/**
	 * @generated
	 */
	public ConfigurationPropertyDTOQueryModelImpl(IQueryPath anExtent, String aField) {
		super(anExtent, aField);
	}

	/**
	 * @generated
	 */
	public StringField displayName() {
		return this.displayName;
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
	public StringField defaultValue() {
		return this.defaultValue;
	}

	/**
	 * @generated
	 */
	public StringField overrideValue() {
		return this.overrideValue;
	}

	/**
	 * @generated
	 */
	public StringField description() {
		return this.description;
	}

	/**
	 * @generated
	 */
	public EnumField accessPolicy() {
		return this.accessPolicy;
	}

	/**
	 * @generated
	 */
	public EnumField updatePolicy() {
		return this.updatePolicy;
	}

	/**
	 * @generated
	 */
	public EnumField propertyType() {
		return this.propertyType;
	}

	/**
	 * @generated
	 */
	@Override
	protected void initProperties(List allFieldNames, List allReferenceNames, Map allFields) {
		super.initProperties(allFieldNames, allReferenceNames, allFields);
		this.displayName = new StringField(_implementation, "displayName"); //$NON-NLS-1$
		allFieldNames.add("displayName"); //$NON-NLS-1$
		allFields.put("displayName", this.displayName); //$NON-NLS-1$
		this.name = new StringField(_implementation, "name"); //$NON-NLS-1$
		allFieldNames.add("name"); //$NON-NLS-1$
		allFields.put("name", this.name); //$NON-NLS-1$
		this.defaultValue = new StringField(_implementation, "defaultValue"); //$NON-NLS-1$
		allFieldNames.add("defaultValue"); //$NON-NLS-1$
		allFields.put("defaultValue", this.defaultValue); //$NON-NLS-1$
		this.overrideValue = new StringField(_implementation, "overrideValue"); //$NON-NLS-1$
		allFieldNames.add("overrideValue"); //$NON-NLS-1$
		allFields.put("overrideValue", this.overrideValue); //$NON-NLS-1$
		this.description = new StringField(_implementation, "description"); //$NON-NLS-1$
		allFieldNames.add("description"); //$NON-NLS-1$
		allFields.put("description", this.description); //$NON-NLS-1$
		this.accessPolicy = new EnumField(_implementation, "accessPolicy"); //$NON-NLS-1$
		allFieldNames.add("accessPolicy"); //$NON-NLS-1$
		allFields.put("accessPolicy", this.accessPolicy); //$NON-NLS-1$
		this.updatePolicy = new EnumField(_implementation, "updatePolicy"); //$NON-NLS-1$
		allFieldNames.add("updatePolicy"); //$NON-NLS-1$
		allFields.put("updatePolicy", this.updatePolicy); //$NON-NLS-1$
		this.propertyType = new EnumField(_implementation, "propertyType"); //$NON-NLS-1$
		allFieldNames.add("propertyType"); //$NON-NLS-1$
		allFields.put("propertyType", this.propertyType); //$NON-NLS-1$
	}

	/**
	 * @generated
	 */
	@Override
	protected AbstractQueryPathModel getReference(String name) {
		return super.getReference(name);
	}
}
